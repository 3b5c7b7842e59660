/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. Ads are a service and are not rebuilt: the result of an interstitial load.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Unlike the SDK's, this extends no AdLoadCallback.
 */
public abstract class InterstitialAdLoadCallback {
  public void onAdLoaded(InterstitialAd ad) {}

  public void onAdFailedToLoad(LoadAdError error) {}
}
