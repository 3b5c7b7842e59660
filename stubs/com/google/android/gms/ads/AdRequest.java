/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. Ads are a service and are not rebuilt: a request carries the network extras it was built with.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
  private final Map<String, Bundle> networkExtras;

  private AdRequest(Map<String, Bundle> networkExtras) {
    this.networkExtras = networkExtras;
  }

  public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
    return networkExtras.get(adapterClass.getName());
  }

  /** No device here is registered as a test device. */
  public boolean isTestDevice(Context context) {
    return false;
  }

  public static class Builder {
    private final Map<String, Bundle> networkExtras = new HashMap<>();

    public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
      networkExtras.put(adapterClass.getName(), extras);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(new HashMap<>(networkExtras));
    }
  }
}
