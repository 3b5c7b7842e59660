package fm.wars.gomoku;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import fm.wars.shogiquest.R;

/**
 * The launcher screen, and the screen-size and account helpers that other screens use.
 */
public class MainActivity extends BaseActivity {

  public static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  public static int getScreenHeight(Context context) {
    return context.getResources().getDisplayMetrics().heightPixels;
  }

  /** The shorter side of the screen in dp: the base that text sizes are fractions of. */
  public static float getScreenSize(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
  }

  public static int getDialogWidth(Activity activity) {
    return (int) (getScreenWidth(activity) * 0.9);
  }

  public static int getDialogHeight(Activity activity) {
    return (int) (getScreenHeight(activity) * 0.6);
  }

  /** Stores the account under the keys that SessionActivity.clearSession removes. */
  public static void saveAccount(Context context, String userId, String name, String token) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("userId", userId);
    editor.putString("userName", name);
    editor.putString("token", token);
    editor.commit();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
  }
}
