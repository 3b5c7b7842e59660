package fm.wars.gomoku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.wars.shogiquest.R;

/**
 * The launcher screen: the account, the server's status line and news, and the way into every
 * screen that no other screen starts. Also the screen-size and account helpers other screens use.
 */
public class MainActivity extends SessionActivity implements UserState.StateListener {
  private TextView accountLabel;
  private TextView statusLabel;
  private ScrollingTicker ticker;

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
    accountLabel = (TextView) findViewById(R.id.account_label);
    statusLabel = (TextView) findViewById(R.id.status_label);
    ticker = new ScrollingTicker(this, (ViewGroup) findViewById(R.id.news_ticker));

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String userId = prefs.getString("userId", null);
    if (userId != null && !sessionManager.isLoggedIn()) {
      sessionManager.setAccount(userId, prefs.getString("userName", ""), prefs.getString("token", ""), true);
    }
    if (savedInstanceState == null) {
      String locale = getString(R.string.locale);
      if (!prefs.getBoolean("installReported", false)) {
        sessionManager.reportInstall(locale);
        prefs.edit().putBoolean("installReported", true).apply();
      }
      sessionManager.reportStartup(locale);
      sessionManager.reportHeartbeat();
      if (sessionManager.shouldShowSurvey(locale)) {
        startActivity(new Intent(this, SurveyActivity.class));
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    sessionManager.addObserver(this);
    showAccount();
    showStatus();
  }

  @Override
  protected void onStop() {
    sessionManager.removeObserver(this);
    super.onStop();
  }

  private void showAccount() {
    boolean in = sessionManager.isLoggedIn();
    accountLabel.setText(in ? getString(R.string.logged_in_as_format, sessionManager.userName)
        : getString(R.string.not_logged_in));
    findViewById(R.id.login_button).setVisibility(in ? View.GONE : View.VISIBLE);
    findViewById(R.id.profile_button).setVisibility(in ? View.VISIBLE : View.GONE);
  }

  private void showStatus() {
    String status = sessionManager.getTournamentStatus(this);
    statusLabel.setText(status == null ? "" : sessionManager.getTournamentName() + ": " + status);
    statusLabel.setVisibility(status == null ? View.GONE : View.VISIBLE);
  }

  public void onClickLogin(View view) {
    startActivity(new Intent(this, QuestAuth.class));
  }

  public void onClickPlay(View view) {
    startActivity(new Intent(this, TimeSelectActivity.class));
  }

  /** The user's own profile: the way into the study menu, avatars, tournaments and rankings. */
  public void onClickProfile(View view) {
    Intent intent = new Intent(this, UserActivity.class);
    intent.putExtra("gtype", "shogi");
    intent.putExtra("id", sessionManager.userId);
    intent.putExtra("token", sessionManager.token);
    startActivity(intent);
  }

  public void onClickSearch(View view) {
    startActivity(new Intent(this, SearchActivity.class));
  }

  public void onClickSettings(View view) {
    startActivity(new Intent(this, SetupActivity.class));
  }

  public void onClickForum(View view) {
    startActivity(new Intent(this, ForumActivity.class));
  }

  @Override
  public void onAccountChanged(UserState state) {
    showAccount();
  }

  @Override
  public void onStatsChanged(UserState state) {
    showStatus();
  }

  @Override
  public void onLoginFailed(UserState state, String error) {}

  @Override
  public void onRegisterFailed(UserState state, String error) {}

  @Override
  public void onAccountError(UserState state, String error) {}

  @Override
  public void onProfileChanged(UserState state) {
    ticker.setArticles(state.profile);
  }

  @Override
  public void onRecordsChanged(UserState state) {}

  @Override
  public void onConfigChanged(UserState state) {}

  @Override
  public void onPlayedNumChanged(UserState state) {}
}
