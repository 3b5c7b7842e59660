/*
 * Keeps a static reference to the running Application, so code that has no screen can reach an
 * application context.
 */
package fm.wars.gomoku;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps itself reachable for the singletons (the quotas, EndgameProblems) that
 * need a context before any screen hands them one.
 */
public class MyApplication extends Application {
  private static MyApplication instance;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  public static MyApplication getInstance() {
    return instance;
  }

  public static Context getContext() {
    // Valid only after onCreate has run; before that, instance is null and this throws.
    return instance.getApplicationContext();
  }
}
