/*
 * Stand-in for the ad-consent library (com.google.android.ads.consent:consent-library), which no
 * registry here serves. Ad consent is part of the ad service and is not rebuilt: the user's answer.
 */
package com.google.ads.consent;

public enum ConsentStatus {
  UNKNOWN,
  NON_PERSONALIZED,
  PERSONALIZED
}
