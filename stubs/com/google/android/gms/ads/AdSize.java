/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. Ads are a service and are not rebuilt: banner sizes, with the height a banner takes on the screen.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
  /** A full-width banner: 32 dp high on short screens, 50 dp up to 720 dp, 90 dp above. */
  public static final AdSize SMART_BANNER = new AdSize(-1, -2);

  private final int width;
  private final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getHeightInPixels(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int dp = height;
    if (height == -2) {
      float screenDp = metrics.heightPixels / metrics.density;
      dp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
    }
    return Math.round(dp * metrics.density);
  }
}
