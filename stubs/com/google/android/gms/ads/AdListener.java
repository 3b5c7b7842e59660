/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. Ads are a service and are not rebuilt: the banner's callbacks.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdClicked() {}

  public void onAdClosed() {}

  public void onAdFailedToLoad(LoadAdError error) {}

  public void onAdLoaded() {}

  public void onAdOpened() {}
}
