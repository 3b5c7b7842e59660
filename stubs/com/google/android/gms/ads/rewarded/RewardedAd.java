/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. Ads are a service and are not rebuilt: no rewarded ad can be served here: a load reports that none is
 * available, so no reward is ever granted, unless a test's own call to offerOneForTest makes one
 * ad available; that ad grants its reward when it is shown.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
  private static int offered;
  private FullScreenContentCallback callback;

  private RewardedAd() {}

  /** For tests only: the next load delivers one ad that grants a reward. */
  public static synchronized void offerOneForTest() {
    offered++;
  }

  public static void load(Context context, String adUnitId, AdRequest request,
      RewardedAdLoadCallback loadCallback) {
    boolean available;
    synchronized (RewardedAd.class) {
      available = offered > 0;
      if (available) offered--;
    }
    // Unlike the SDK, which loads over the network and answers later, this answers before load
    // returns.
    if (available) {
      loadCallback.onAdLoaded(new RewardedAd());
    } else {
      loadCallback.onAdFailedToLoad(new LoadAdError(3, "No ad to show"));
    }
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    if (callback != null) callback.onAdShowedFullScreenContent();
    // The SDK's reward comes from the ad unit; here it is always 1 "life".
    listener.onUserEarnedReward(new RewardItem() {
      @Override
      public int getAmount() {
        return 1;
      }

      @Override
      public String getType() {
        return "life";
      }
    });
    if (callback != null) callback.onAdDismissedFullScreenContent();
  }
}
