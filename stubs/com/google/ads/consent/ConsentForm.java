/*
 * Stand-in for the ad-consent library (com.google.android.ads.consent:consent-library), which no
 * registry here serves. Ad consent is part of the ad service and is not rebuilt: the form is a plain dialog that
 * offers the options it was built with and reports the user's choice to its listener.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
  private final Context context;
  private final ConsentFormListener listener;
  private final List<ConsentStatus> options;

  private ConsentForm(Builder builder) {
    this.context = builder.context;
    this.listener = builder.listener;
    this.options = builder.options;
  }

  /**
   * Answers synchronously, from the options alone; the library first loads its form page and
   * reports later.
   */
  public void load() {
    if (options.isEmpty()) {
      listener.onConsentFormError("No option to offer");
    } else {
      listener.onConsentFormLoaded();
    }
  }

  public void show() {
    String[] labels = new String[options.size()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = options.get(i) == ConsentStatus.PERSONALIZED
          ? "Show ads that are relevant to me" : "Show ads that are less relevant";
    }
    // A plain list dialog with userPrefersAdFree always false, where the library shows its web
    // form.
    new AlertDialog.Builder(context)
        .setTitle("Ads")
        .setItems(labels, (dialog, which) -> listener.onConsentFormClosed(options.get(which), false))
        .setOnCancelListener(dialog -> listener.onConsentFormClosed(ConsentStatus.UNKNOWN, false))
        .show();
    listener.onConsentFormOpened();
  }

  public static class Builder {
    private final Context context;
    private ConsentFormListener listener = new ConsentFormListener() {};
    private final List<ConsentStatus> options = new ArrayList<>();

    public Builder(Context context, URL privacyUrl) {
      if (privacyUrl == null) throw new IllegalArgumentException("Must provide valid app privacy policy url");
      this.context = context;
    }

    public Builder withListener(ConsentFormListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder withPersonalizedAdsOption() {
      options.add(ConsentStatus.PERSONALIZED);
      return this;
    }

    public Builder withNonPersonalizedAdsOption() {
      options.add(ConsentStatus.NON_PERSONALIZED);
      return this;
    }

    public ConsentForm build() {
      return new ConsentForm(this);
    }
  }
}
