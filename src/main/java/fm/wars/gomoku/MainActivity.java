/*
 * Shows the launcher screen. It restores a stored account into the session and sends the install
 * and startup reports on a fresh creation. While visible, it observes the session and a live game
 * list of the chosen game type, and rebuilds the account label, status line, news ticker and game
 * rows from their callbacks. Observers are added in onStart and removed in onStop, so showAccount
 * and showStatus catch up on changes missed while stopped. The static helpers derive screen and
 * dialog sizes from the display metrics and store the account in the default preferences.
 */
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
public class MainActivity extends SessionActivity implements UserState.StateListener,
    GameListManager.GameListListener {
  private TextView accountLabel;
  private TextView statusLabel;
  private ScrollingTicker ticker;
  private final GameListManager liveGames = new GameListManager();
  /**
   * Parallel to gameRows: both are cleared and filled together, so a tapped row's position picks
   * the same game here.
   */
  private final java.util.List<GameListManager.GameSummary> shownGames = new java.util.ArrayList<>();
  private android.widget.ArrayAdapter<String> gameRows;

  public static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  public static int getScreenHeight(Context context) {
    return context.getResources().getDisplayMetrics().heightPixels;
  }

  /** The shorter side of the screen in dp: the base that text sizes are fractions of. */
  public static float getScreenSize(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Example: 1080 by 1920 pixels at density 3.0 gives min(1080, 1920) / 3 = 360.
    return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
  }

  public static int getDialogWidth(Activity activity) {
    // The cast truncates toward zero: a 1080-pixel width gives 972.
    return (int) (getScreenWidth(activity) * 0.9);
  }

  public static int getDialogHeight(Activity activity) {
    // A 1920-pixel height gives 1152.
    return (int) (getScreenHeight(activity) * 0.6);
  }

  /** Stores the account under the keys that SessionActivity.clearSession removes. */
  public static void saveAccount(Context context, String userId, String name, String token) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("userId", userId);
    editor.putString("userName", name);
    editor.putString("token", token);
    // commit writes synchronously, so the values are on disk before this returns and onCreate
    // reads them back on a later launch.
    editor.commit();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    accountLabel = (TextView) findViewById(R.id.account_label);
    statusLabel = (TextView) findViewById(R.id.status_label);
    ticker = new ScrollingTicker(this, (ViewGroup) findViewById(R.id.news_ticker));
    setUpLiveGames();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String userId = prefs.getString("userId", null);
    // Restores the stored account only when the session has none, so an account already logged in
    // during this process is not overwritten.
    if (userId != null && !sessionManager.isLoggedIn()) {
      sessionManager.setAccount(userId, prefs.getString("userName", ""), prefs.getString("token", ""), true);
    }
    // Runs only on a fresh creation, not when the activity is recreated from saved state, so
    // startup and heartbeat are not reported again on recreation.
    if (savedInstanceState == null) {
      String locale = getString(R.string.locale);
      // The flag lives in preferences, so the install report goes out at most once until the
      // preferences are cleared.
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
    // Refreshed here because changes made while the screen was stopped were not observed.
    showAccount();
    showStatus();
    // Paired with removeListener in onStop, so the list updates only while the screen is visible.
    liveGames.addListener(sessionManager.watchGtype, 0, this);
  }

  @Override
  protected void onStop() {
    liveGames.removeListener(this);
    sessionManager.removeObserver(this);
    super.onStop();
  }

  /** The live games of the chosen game type; a tap watches one. */
  private void setUpLiveGames() {
    android.widget.RadioGroup types = (android.widget.RadioGroup) findViewById(R.id.watch_gtype);
    for (int i = 0; i < GameTypeStrings.GAME_TYPES.length; i++) {
      android.widget.RadioButton type = new android.widget.RadioButton(this);
      // Ids start at 1 so that checkedId - 1 maps back to the GAME_TYPES index; for example, the
      // third type gets id 3 and maps to GAME_TYPES[2].
      type.setId(i + 1);
      type.setText(GameTypeStrings.getGameTypeShortName(this, GameTypeStrings.GAME_TYPES[i]));
      types.addView(type);
      // This check happens before the change listener is set below, so the initial selection sends
      // no request.
      if (GameTypeStrings.GAME_TYPES[i].equals(sessionManager.watchGtype)) types.check(i + 1);
    }
    types.setOnCheckedChangeListener((group, checkedId) -> {
      sessionManager.setWatchGtype(GameTypeStrings.GAME_TYPES[checkedId - 1]);
      // Stores the choice in the session first, then requests the list for the stored type.
      liveGames.requestGameList(sessionManager.watchGtype, 0);
    });
    gameRows = new android.widget.ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    android.widget.ListView list = (android.widget.ListView) findViewById(R.id.live_games);
    list.setAdapter(gameRows);
    list.setOnItemClickListener((parent, view, position, id) -> {
      GameListManager.GameSummary game = shownGames.get(position);
      Intent intent = new Intent(this, GameActivity.class);
      intent.putExtra("gtype", game.gtype);
      intent.putExtra("id", game.id);
      startActivity(intent);
    });
  }

  @Override
  public void onGameListLoaded(GameListManager manager) {
    shownGames.clear();
    gameRows.clear();
    for (String line : manager.gameListPage.games) {
      GameListManager.GameSummary game = new GameListManager.GameSummary(line);
      shownGames.add(game);
      // The (int) casts drop the fractional part of each rating.
      gameRows.add(game.name0 + " (" + (int) game.rating0 + ") - " + game.name1 + " (" + (int) game.rating1 + ")  "
          + game.makeLengthString(this));
    }
  }

  @Override
  public void onReloading(GameListManager manager) {}

  @Override
  public void onError(GameListManager manager) {}

  @Override
  public void onMaintenance(GameListManager manager) {
    // Only maintenance is shown to the user; the reloading and error callbacks do nothing.
    Utils.showMessage(this, R.string.maintenance);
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
    // A null status hides the label instead of leaving an empty line.
    statusLabel.setText(status == null ? "" : sessionManager.getTournamentName() + ": " + status);
    statusLabel.setVisibility(status == null ? View.GONE : View.VISIBLE);
  }

  public void onClickLogin(View view) {
    startActivity(new Intent(this, QuestAuth.class));
  }

  /** Play online: a logged-out user logs in first, as the game screen's Play now does. */
  public void onClickPlay(View view) {
    startActivity(new Intent(this, sessionManager.isLoggedIn() ? TimeSelectActivity.class : QuestAuth.class));
  }

  /** The user's own profile: the way into the study menu, avatars, tournaments and rankings. */
  public void onClickProfile(View view) {
    Intent intent = new Intent(this, UserActivity.class);
    // The profile always opens with gtype shogi, whatever game type is being watched.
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
    // The ticker's articles come from the profile, so news appears only after a profile has
    // arrived.
    ticker.setArticles(state.profile);
  }

  @Override
  public void onRecordsChanged(UserState state) {}

  @Override
  public void onConfigChanged(UserState state) {}

  @Override
  public void onPlayedNumChanged(UserState state) {}
}
