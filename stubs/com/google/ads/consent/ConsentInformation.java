/*
 * Stand-in for the ad-consent library (com.google.android.ads.consent:consent-library), which no
 * registry here serves. Ad consent is part of the ad service and is not rebuilt: the user's location is not known
 * here, so it may be in the EEA and consent is asked for.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
  private static ConsentInformation instance;

  private ConsentInformation() {}

  public static synchronized ConsentInformation getInstance(Context context) {
    if (instance == null) instance = new ConsentInformation();
    return instance;
  }

  /**
   * Always true here; the library answers from its last consent-info update.
   */
  public boolean isRequestLocationInEeaOrUnknown() {
    return true;
  }
}
