/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. Ads are a service and are not rebuilt: no interstitial can be served here, so every load reports that none is available.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
  public static void load(Context context, String adUnitId, AdRequest request,
      InterstitialAdLoadCallback callback) {
    // Fails at once, inside load; the library reports only after its network request.
    callback.onAdFailedToLoad(new LoadAdError(3, "No ad to show"));
  }

  public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

  public abstract void show(Activity activity);
}
