/*
 * Stand-in for the ad-consent library (com.google.android.ads.consent:consent-library), which no
 * registry here serves. Ad consent is part of the ad service and is not rebuilt: the form's callbacks.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {
  public void onConsentFormLoaded() {}

  public void onConsentFormOpened() {}

  public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {}

  public void onConsentFormError(String reason) {}
}
