/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. Ads are a service and are not rebuilt: the error a load reports.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
  public LoadAdError(int code, String message) {
    super(code, message);
  }
}
