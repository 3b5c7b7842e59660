/*
 * Drives the account screens under Robolectric against a local GameServer that starts before each
 * test and stops after it. Each test builds its activities, then polls with Loopback.waitFor until
 * the server's answer shows on screen or in UserState, because replies do not arrive at once.
 * UserState is a shared singleton, so tests that depend on it call init and setAccount themselves.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import fm.wars.shogiquest.R;
import standin.GameServer;

/** Log in, settings, survey: the account's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
  /**
   * Assigned anew in start before each test, and accounts are added to it with addPlayer.
   */
  GameServer server;

  @Before
  public void start() throws Exception {
    server = Loopback.startServer();
  }

  @After
  public void stop() throws Exception {
    Loopback.stop(server);
  }

  @Test
  public void logInThroughTheBridgeShowsTheUserOnTheLauncher() {
    QuestAuth auth = Robolectric.buildActivity(QuestAuth.class).setup().get();
    // only the log-in site's pages load where the bridge is
    WebViewClient pages = shadowOf(auth.webView).getWebViewClient();
    // A true result means the WebView does not load the page itself. Other hosts are kept out,
    // while the log-in site's own fragment routes load normally.
    assertTrue(pages.shouldOverrideUrlLoading(auth.webView, "https://elsewhere.example/"));
    assertFalse(pages.shouldOverrideUrlLoading(auth.webView, "https://quest.example/#/signup"));
    // Calls the bridge the way the page's script would, with a JSON user id, display name and
    // token.
    auth.new AuthBridge().authenticated("{\"userId\":\"bob\",\"name\":\"Bob\",\"token\":\"tk\"}");
    // The launcher starts asynchronously, so the test waits until an activity is queued before
    // taking it.
    Loopback.waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
    Intent next = shadowOf(auth).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    // MainActivity is built from the very intent QuestAuth started, so it sees the account as it
    // was handed on.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    assertEquals("Logged in as Bob", ((TextView) main.findViewById(R.id.account_label)).getText().toString());
    // The log-in also writes the id to the default shared preferences under userId.
    assertEquals("bob", android.preference.PreferenceManager
        .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("userId", null));

    // a new id: My profile signs it up and shows it, and the user stays logged in
    main.onClickProfile(null);
    UserActivity profile = Robolectric.buildActivity(UserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    // The name field fills only after the server answers. The account must still be logged in
    // afterwards, so signing up an unknown id must not clear it.
    Loopback.waitFor(() -> OnlineGameTest.text(profile, R.id.name).length() > 0);
    assertTrue(UserState.getInstance().isLoggedIn());
  }

  @Test
  public void aRejectedTokenLogsTheUserOut() {
    // The server holds dave's token as "right", while the app has "wrong" both in UserState and in
    // the saved preferences.
    server.addPlayer("dave", "Dave", "right");
    UserState.getInstance().init(RuntimeEnvironment.getApplication());
    UserState.getInstance().setAccount("dave", "Dave", "wrong", true);
    MainActivity.saveAccount(RuntimeEnvironment.getApplication(), "dave", "Dave", "wrong");
    Robolectric.buildActivity(UserActivity.class,
        new Intent().putExtra("gtype", "shogi").putExtra("id", "dave").putExtra("token", "wrong")).setup();
    // After the server rejects the token, UserState logs out and the saved userId is removed too.
    Loopback.waitFor(() -> !UserState.getInstance().isLoggedIn());
    assertNull(android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .getString("userId", null));
  }

  @Test
  public void settingsAreSentToTheServerAndShownAgain() {
    server.addPlayer("carol", "Carol", "tc");
    UserState.getInstance().init(RuntimeEnvironment.getApplication());
    UserState.getInstance().setAccount("carol", "Carol", "tc", true);

    // The controller is kept so the screen can be stopped and restarted partway through the test.
    ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
    SetupActivity setup = controller.get();
    RadioGroup shogi = setup.findViewById(R.id.bot_pref_select_shogi);
    // Waits until the radio group shows the preference fetched for carol, which shows the settings
    // have loaded.
    Loopback.waitFor(() -> shogi.getCheckedRadioButtonId() == R.id.radiobutton_shogi_bot_like);

    setup.findViewById(R.id.radiobutton_shogi_bot_no).performClick();
    setup.findViewById(R.id.handicap_checkbox_shogi2).performClick();
    // The clicks are sent to the server. Waiting for handiPrefs[2] to become 3 shows the reply
    // reached UserState, and by then botPrefs[1] holds the "no" choice as -2.
    Loopback.waitFor(() -> UserState.getInstance().handiPrefs[2] == 3);
    assertEquals(-2, UserState.getInstance().botPrefs[1]);

    ((EditText) setup.findViewById(R.id.profileEditText)).setText("http://example.org/carol");
    // Checked right after setText without waiting, so the counter updates locally as the text
    // changes.
    assertEquals("176", ((TextView) setup.findViewById(R.id.numLettersView)).getText().toString());
    // the screen comes back after a stop, and hears the server's answer
    controller.pause().stop();
    controller.restart().resume();
    // Sent after the restart, so the dialog appears only if the restarted screen still receives
    // the server's reply.
    setup.onClickUpdateProfile(null);
    Loopback.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("Profile updated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    controller.pause().stop().destroy();

    // A second screen, built after the first was destroyed, must show the saved URL, the "no" bot
    // choice and the checked handicap box.
    SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
    Loopback.waitFor(() -> "http://example.org/carol".equals(((EditText) again.findViewById(R.id.profileEditText)).getText().toString()));
    RadioGroup shogiAgain = again.findViewById(R.id.bot_pref_select_shogi);
    assertEquals(R.id.radiobutton_shogi_bot_no, shogiAgain.getCheckedRadioButtonId());
    assertTrue(((android.widget.CheckBox) again.findViewById(R.id.handicap_checkbox_shogi2)).isChecked());
  }

  @Test
  public void theAdConsentChoiceReachesTheNextAdRequest() {
    SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
    setup.findViewById(R.id.set_personalized_button).performClick();
    AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
    // Item 1 of the consent dialog is the choice that must reach the next ad request as npa "1".
    shadowOf(form).clickOnItem(1);
    Bundle extras = new AdConsent(setup).buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
    // Read from the extras bundle that AdConsent builds for AdMobAdapter.
    assertEquals("1", extras.getString("npa"));
  }

  @Test
  public void theSurveyAnswerIsStored() {
    UserState state = UserState.getInstance();
    state.init(RuntimeEnvironment.getApplication());
    SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
    // The script's answer arrives as JSON with the value as a string; "4" must be stored as the
    // number 4.
    survey.new WebBridge().callbackHandler("{\"val\":\"4\"}");
    Loopback.waitFor(() -> state.getSurveyResult() == 4);
    // Once any answer is stored, the survey is not offered again.
    assertFalse(state.shouldShowSurvey("ja"));
  }

  @Test
  public void theSurveyIsAskedOfJapaneseUsersWithTwentyGamesEveryHalfYear() {
    UserState state = UserState.getInstance();
    state.init(RuntimeEnvironment.getApplication());
    state.setAccount("dan", "Dan", "td", true);
    for (int i = 0; i < 19; i++) state.incrementPlayedNum();
    // 19 games are one short. The twentieth makes a user with the "ja" language eligible, while
    // "en" stays ineligible.
    assertFalse(state.shouldShowSurvey("ja"));
    state.incrementPlayedNum();
    assertFalse(state.shouldShowSurvey("en"));
    assertTrue(state.shouldShowSurvey("ja"));
    // Saving an answer, here 2, ends eligibility, and a cleared account is never eligible.
    state.saveSurveyResult(2);
    assertFalse(state.shouldShowSurvey("ja"));
    state.clearAccount();
    assertFalse(state.shouldShowSurvey("ja"));
  }

  @Test
  public void theTournamentStatusFollowsItsSchedule() {
    UserState state = UserState.getInstance();
    android.content.Context c = RuntimeEnvironment.getApplication();
    state.tourn = null;
    // A null tourn gives no status at all.
    assertNull(state.getTournamentStatus(c));
    state.tourn = "w/shogi/Weekly/d/61/3600";
    // Across these cases only the last two fields change. The fifth sets how far off the start is;
    // here 61 reads as 2 minutes.
    assertEquals("The official tournament starts in 2 minutes", state.getTournamentStatus(c));
    state.tourn = "w/shogi/Weekly/d/0/3600";
    assertEquals(c.getString(R.string.official_tournament_underway), state.getTournamentStatus(c));
    state.tourn = "w/shogi/Weekly/d/0/10";
    // With little time left, the status changes from underway to an end countdown, here 0 minutes;
    // a sixth field of 0 means it has ended.
    assertEquals("The official tournament ends in 0 minutes", state.getTournamentStatus(c));
    state.tourn = "w/shogi/Weekly/d/0/0";
    assertEquals(c.getString(R.string.official_tournament_ended), state.getTournamentStatus(c));
  }
}
