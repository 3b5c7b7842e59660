/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. Ads are a service and are not rebuilt: the reward a rewarded ad grants.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
  int getAmount();

  String getType();
}
