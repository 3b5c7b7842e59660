/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here
 * serves. Analytics is a service and is not rebuilt: this keeps the events it is given in memory.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
  private static FirebaseAnalytics instance;

  /** The events logged so far, each as its name and its parameters. */
  public final List<String> names = new ArrayList<>();
  public final List<Bundle> params = new ArrayList<>();

  private FirebaseAnalytics() {}

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) instance = new FirebaseAnalytics();
    return instance;
  }

  /**
   * Firebase Analytics sends logged events on to its service; this stub sends nothing.
   */
  public synchronized void logEvent(String name, Bundle bundle) {
    names.add(name);
    params.add(bundle);
  }
}
