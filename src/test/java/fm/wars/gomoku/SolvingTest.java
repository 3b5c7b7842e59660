/*
 * Drives the study menu, rated mate problems, the solving history and the timed run against the
 * local GameServer, which answers each move with its defence. play imitates taps on a
 * BoardListener, including the promotion dialog, and mate picks the mating move from
 * ServerEngine's legal moves. startRated opens a rated problem from the menu and returns once its
 * board and game are loaded. Tests that change the server's static time limits set them back at
 * the end.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import fm.wars.shogiquest.R;
import standin.GameServer;

/** The study menu, a rated mate problem against the stand-in's defence, its history, and the timed run. */
@RunWith(RobolectricTestRunner.class)
public class SolvingTest {
  GameServer server;

  @Before
  public void start() throws Exception {
    server = Loopback.startServer();
    server.addPlayer("alice", "Alice", "t");
    UserState.getInstance().init(RuntimeEnvironment.getApplication());
    UserState.getInstance().setAccount("alice", "Alice", "t", true);
    SolvingQuota.getInstance().setUsed(0); // the quota is the process's: each test starts with a full day's
  }

  @After
  public void stop() throws Exception {
    Loopback.stop(server);
  }

  /** Plays a move on a problem screen as taps would: a drop comes from the own stand. */
  static void play(BoardView.BoardListener screen, int fc, int fr, int tc, int tr) {
    // No promotion: 0 picks the not-promote button if the dialog shows.
    play(screen, fc, fr, tc, tr, 0);
  }

  /**
   * A from-column of 0 means a drop, with the from-row as the piece to take from the own stand.
   */
  static void play(BoardView.BoardListener screen, int fc, int fr, int tc, int tr, int promote) {
    if (fc == 0) {
      screen.onStandDown(0, fr);
      screen.onStandDrop(0, fr);
    } else {
      screen.onDown(fc, fr);
      screen.onSelect(fc, fr);
    }
    screen.onDown(tc, tr);
    screen.onMoveTo(tc, tr);
    // The promotion dialog shows only for some moves, so a missing or closed dialog is skipped.
    Dialog choice = ShadowDialog.getLatestDialog();
    if (choice != null && choice.isShowing() && choice.findViewById(R.id.promote_button) != null) {
      choice.findViewById(promote == 1 ? R.id.promote_button : R.id.not_promote_button).performClick();
    }
  }

  /** The mating move the position offers, played. */
  static void mate(BoardView.BoardListener screen, Position p) {
    // The 1 and the code 8 match those evaluateMove uses for a mating move; the first such move
    // found is played.
    for (ServerEngine.Move m : ServerEngine.legalMoves(p, 1)) {
      if (m.code == 8) {
        play(screen, m.fc, m.fr, m.tc, m.tr, m.promote);
        return;
      }
    }
    // A position with no mating move fails the test.
    throw new AssertionError("no mate");
  }

  static SolvingActivity startRated(StudyMenuActivity menu) {
    menu.onClickSolving(null);
    // Confirming the start charges one problem, which the first test reads as 9 left.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Loopback.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
    SolvingActivity solving = Robolectric.buildActivity(SolvingActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    // The board must be laid out and the game loaded before taps can be played.
    Loopback.waitFor(() -> solving.position != null && solving.boardView.hasSize() && GameSession.getInstance().currentGame != null);
    return solving;
  }

  @Test
  public void aRatedProblemIsSolvedAgainstTheDefenceThenReviewedFromTheHistory() {
    StudyMenuActivity menu = Robolectric.buildActivity(StudyMenuActivity.class).setup().get();
    // The menu shows the starting rating of 1500 once the server replies.
    Loopback.waitFor(() -> OnlineGameTest.text(menu, R.id.solving_rating_view).contains("1500"));
    assertEquals(menu.getString(R.string.solving_remaining_quota_format, 10), OnlineGameTest.text(menu, R.id.quota_view));
    // A full day gives 10 problems and 2 timed runs.
    assertEquals(menu.getString(R.string.solving_remaining_quota_format, 2), OnlineGameTest.text(menu, R.id.run_quota_view));

    SolvingActivity solving = startRated(menu);
    assertEquals(9, SolvingQuota.getInstance().getRemaining());
    play(solving, 0, 7, 3, 2); // R*7b, a mate in three
    // Ply 2 means the defence has replied to the drop.
    Loopback.waitFor(() -> solving.position.ply == 2);
    mate(solving, solving.position);
    Loopback.waitFor(() -> solving.findViewById(R.id.update_label) != null);
    // Solving moves the rating from 1500 to 1520.
    assertTrue(OnlineGameTest.text(solving, R.id.update_label).endsWith("1520"));
    assertEquals("Solved a problem of difficulty 1579", OnlineGameTest.text(solving, R.id.solved_label));

    SolvingHistoryActivity history = Robolectric.buildActivity(SolvingHistoryActivity.class,
        new Intent().putExtra("id", "alice").putExtra("gtype", "shogi")).setup().get();
    ListView rows = history.getListView();
    // The solved problem is the only row in the history.
    Loopback.waitFor(() -> rows.getAdapter().getCount() == 1);
    android.view.View row = rows.getAdapter().getView(0, null, rows);
    history.onClickView(row.findViewById(R.id.view_button));
    SolvingActivity review = Robolectric.buildActivity(SolvingActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
    Loopback.waitFor(() -> "Difficulty 1579".equals(OnlineGameTest.text(review, R.id.difficulty_label)));
  }

  @Test
  public void aProblemNotSolvedInTimeIsLost() {
    // The limit is a static field of the server, so it is set back to 60 at the end.
    GameServer.SOLVING_LIMIT = 1;
    StudyMenuActivity menu = Robolectric.buildActivity(StudyMenuActivity.class).setup().get();
    SolvingActivity solving = startRated(menu);
    Loopback.waitFor(() -> solving.findViewById(R.id.update_label) != null);
    assertEquals("Failed a problem of difficulty 1611", OnlineGameTest.text(solving, R.id.solved_label));
    // Restores the limit the other tests expect.
    GameServer.SOLVING_LIMIT = 60;
  }

  @Test
  public void aWrongLineIsRefutedAndTheProblemFailed() {
    StudyMenuActivity menu = Robolectric.buildActivity(StudyMenuActivity.class).setup().get();
    SolvingActivity solving = startRated(menu);
    // Each wrong move waits for the defence's reply before the next one.
    play(solving, 0, 7, 4, 1); // R*6a: the king takes it
    Loopback.waitFor(() -> solving.position.ply == 2);
    play(solving, 5, 4, 5, 1); // the rook to 5a: taken too
    Loopback.waitFor(() -> solving.position.ply == 4);
    play(solving, 0, 1, 5, 2); // P*5b: taken, and no check is left
    Loopback.waitFor(() -> solving.findViewById(R.id.update_label) != null);
    // The format is filled with 0 and every "0" is removed to leave the text around the number,
    // which is compared as a prefix.
    assertTrue(OnlineGameTest.text(solving, R.id.solved_label).startsWith(
        solving.getString(R.string.failed_to_solve_problem_difficulty_format, 0).replace("0", "")));
  }

  @Test
  public void theTimedRunIsAnsweredAndFinished() {
    // A four-second run ends soon after one problem; the usual 180 000 ms is restored at the end.
    GameServer.RUN_TIME = 4000;
    StudyMenuActivity menu = Robolectric.buildActivity(StudyMenuActivity.class).setup().get();
    menu.onClickRun(null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Loopback.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
    // Starting the run spends one of the day's 2.
    assertEquals(1, SolvingRunQuota.getInstance().getRemaining());
    SolvingRunActivity run = Robolectric.buildActivity(SolvingRunActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    Loopback.waitFor(() -> run.board != null && run.boardView.hasSize());
    play(run, 0, 7, 3, 2);
    Loopback.waitFor(() -> run.board.ply == 2);
    mate(run, run.board);
    // The result dialog appears once the run time is over.
    Loopback.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.correct_view) != null);
    Dialog result = ShadowDialog.getLatestDialog();
    // One correct answer is counted.
    assertEquals("1 problems", ((android.widget.TextView) result.findViewById(R.id.correct_view)).getText().toString());
    GameServer.RUN_TIME = 180_000;
  }

  @Test
  public void aPlayerPickedOnTheRankingPageOpensTheirProfile() {
    SolvingRankingActivity ranking = Robolectric.buildActivity(SolvingRankingActivity.class).setup().get();
    // The bridge is an inner class and its click method is called directly, as the ranking page
    // would.
    ranking.new RankingWebBridge().userClicked("bob");
    Loopback.waitFor(() -> shadowOf(ranking).peekNextStartedActivity() != null);
    Intent profile = shadowOf(ranking).getNextStartedActivity();
    assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
    // The profile intent carries the clicked id.
    assertEquals("bob", profile.getStringExtra("id"));
  }
}
