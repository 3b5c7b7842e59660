/*
 * Checks the clock arithmetic, the rebuilding of clocks from recorded moves, the game result
 * codes, the report screen's rules, and how a refused join reaches listeners. The game helper puts
 * a built game straight into the GameManager singleton, so every later call in a test reads the
 * game most recently installed. The report test runs its own server in try-with-resources and uses
 * up the day's report quota through GameNotifier to reach the quota-zero screen.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fm.wars.shogiquest.R;
import standin.GameServer;

/** The clocks, the result codes and the report screen's checks that online play rests on. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

  /**
   * Installs a two-player game in the singleton with one 10-second move for each status: a null
   * status gives a plain move 7776FU, and any other gives a move with no move string that carries
   * the status. Callers change clocks or finished on the game it returns.
   */
  static GameManager.Game game(String... statuses) {
    GameManager gm = GameManager.getInstance();
    GameManager.Game g = gm.new Game("shogi", "g", 0, null,
        new GameManager.Player[] {gm.new Player("a", "A"), gm.new Player("b", "B")});
    for (String s : statuses) g.addMove(gm.new Move(s == null ? "7776FU" : null, 10_000, s));
    gm.setGameSilently(g);
    return g;
  }

  @Test
  public void aClockSpendsTheMoveAllowanceFirstThenTheBank() {
    PlayerClock c = new PlayerClock();
    c.extraTime = 30_000;
    c.remainingTime = 5_000;
    // The 5,000 ms allowance covers the first 5,000 of the 8,000 spent; the other 3,000 come out
    // of the 30,000 bank, leaving 27,000.
    PlayerClock after = c.spend(8_000);
    assertEquals(0, after.remainingTime);
    assertEquals(27_000, after.extraTime);
    assertFalse(after.isOutOfTime());
    // Spending the whole remaining bank leaves the clock out of time.
    assertTrue(after.spend(27_000).isOutOfTime());
    assertEquals(5_000, c.remainingTime); // the clock spent from is left as it was
  }

  @Test
  public void theClocksAreRebuiltFromTheMoves() {
    // Moves alternate starting with player 0, so of three moves player 0 made two and player 1
    // made one.
    GameManager.Game g = game(null, null, null);
    g.tcb = 60_000;
    g.tci = 2_000;
    g.tcs = 0;
    PlayerClock[] clocks = GameManager.getInstance().computeClocks(-1);
    assertEquals(60_000 - 20_000 + 4_000, clocks[0].extraTime); // two moves of 10 s, two increments
    assertEquals(60_000 - 10_000 + 2_000, clocks[1].extraTime);
    g.tcs = 30_000; // byoyomi: each move is charged to a fresh allowance first
    clocks = GameManager.getInstance().computeClocks(-1);
    // Each 10-second move fits inside the 30-second allowance, so the bank only gains increments:
    // 60,000 plus two of 2,000 is 64,000. Player 1's allowance shows full.
    assertEquals(64_000, clocks[0].extraTime);
    assertEquals(30_000, clocks[1].remainingTime);
    // Move 2, made by player 1, carries the timeout, which leaves that player's bank at zero.
    game(null, "LOSE:TIMEUP").tcb = 60_000;
    clocks = GameManager.getInstance().computeClocks(-1);
    assertEquals(0, clocks[1].extraTime);
    GameManager.getInstance().clearGame(); // no game held: two nulls
    assertNull(GameManager.getInstance().computeClocks(-1)[1]);
  }

  @Test
  public void theResultCodeNamesTheWinnerAndTheReason() {
    GameManager gm = GameManager.getInstance();
    game(null, null);
    // The code depends on which move holds the status and on what the status says: a resignation
    // on move 2 gives 11000, while a timeout on move 3 gives 22000.
    assertEquals(30000, gm.getResultCode()); // unfinished
    game(null, "LOSE:RESIGN").finished = true;
    assertEquals(11000, gm.getResultCode());
    game(null, null, "WIN:MATE").finished = true;
    assertEquals(10000, gm.getResultCode());
    game(null, null, "LOSE:TIMEUP").finished = true;
    assertEquals(22000, gm.getResultCode());
    game(null, "WIN:PERPETUAL_CHECK").finished = true;
    assertEquals(24000, gm.getResultCode());
    game(null, "DRAW:REPETITION").finished = true;
    assertEquals(1000, gm.getResultCode());
  }

  @Test
  public void aReportNeedsQuotaAndADetailForSomeReasons() throws Exception {
    // try-with-resources closes the server even when an assertion fails.
    try (GameServer server = Loopback.startServer()) {
      server.addPlayer("alice", "Alice", "ta");
      UserState.getInstance().init(RuntimeEnvironment.getApplication());
      UserState.getInstance().setAccount("alice", "Alice", "ta", true);
      Intent intent = new Intent().putExtra("opponentId", "bob").putExtra("opponentName", "Bob")
          .putExtra("gtype", "shogi").putExtra("gameId", "g1");
      ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
      Spinner reasons = report.findViewById(R.id.reason_spinner);
      // The spinner is positioned by the key's index in the reason keys, which assumes the spinner
      // lists them in that same order.
      reasons.setSelection(java.util.Arrays.asList(GameTypeStrings.getReportReasonKeys()).indexOf("etc"));
      // The "etc" reason with an empty detail is refused with a dialog, and nothing is sent.
      report.onClickSubmit(null);
      assertEquals(report.getString(R.string.report_need_detail),
          shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
      ((EditText) report.findViewById(R.id.detail_edit_view)).setText("he never moved");
      report.onClickSubmit(null);
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // With a detail filled in, confirming sends the report and the screen closes itself.
      Loopback.waitFor(report::isFinishing);
      // One report has already been sent, so DAILY_REPORTS minus one more sends use up the day's
      // quota.
      for (int i = 1; i < GameServer.DAILY_REPORTS; i++) {
        GameNotifier.getInstance().sendReport("alice", "ta", "bob", "shogi", "g" + i, "left", "");
      }
      // the day's reports are used up: the screen says so and closes
      ReportActivity again = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
      // A new report screen checks the quota when it opens, and the quota-zero dialog arrives
      // asynchronously.
      Loopback.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
          && report.getString(R.string.report_quota_zero).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      Loopback.waitFor(again::isFinishing);
    }
  }

  @Test
  public void aJoinRefusedWithAnErrorIsReportedAndNotCached() {
    GameManager gm = GameManager.getInstance();
    java.util.List<String> errors = new java.util.ArrayList<>();
    // A Proxy listener records the message argument of onError and answers equals by identity, so
    // removeListener can find it again.
    GameManager.GameListener listener = (GameManager.GameListener) java.lang.reflect.Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {GameManager.GameListener.class}, (proxy, method, args) -> {
          if (method.getName().equals("onError")) errors.add((String) args[1]);
          return method.getName().equals("equals") ? proxy == args[0] : null;
        });
    gm.addListener(listener);
    gm.clearGame();
    gm.onPlayerJson("{\"id\":\"g9\"}"); // a player update with no game held is ignored
    // With no game held, the error reaches the listener.
    gm.loadGame("{\"id\":\"g9\",\"error\":\"gone\"}");
    assertEquals(java.util.List.of("gone"), errors);
    game("WIN:MATE").finished = true; // an older finished game is held
    gm.loadGame("{\"id\":\"g9\",\"error\":\"gone\"}");
    // With an older finished game held, loading the error keeps that game in place.
    assertEquals("g", gm.game.id);
    gm.findMatch("shogi", "g", null); // the held game is served again, not the error
    // Across the second load and findMatch, exactly one more error is reported.
    assertEquals(2, errors.size());
    gm.removeListener(listener);
  }
}
