/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. Ads are a service and are not rebuilt: a plain view in the place of a banner; no ad is ever shown in it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  private String adUnitId;
  private AdSize adSize;
  private AdListener adListener;

  public AdView(Context context) {
    super(context);
  }

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  /** No ad can be served here, so the listener hears that none loaded. */
  public void loadAd(AdRequest request) {
    // Nothing is checked here, unlike the library, which throws IllegalStateException if the ad
    // size or unit id is unset.
    if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(3, "No ad to show"));
  }

  public void pause() {}

  public void resume() {}

  public void destroy() {
    adListener = null;
  }
}
