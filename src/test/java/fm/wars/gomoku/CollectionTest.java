/*
 * Exercises the practice-mate, problem-collection and opening-collection screens under Robolectric
 * against a local GameServer, then checks the solved-problem records and MoveTree lookups
 * directly. Before every test, start opens the server and then initialises the UserState and
 * ProblemRepository singletons on the Robolectric application; after every test, stop closes the
 * server and waits for the app to see its connection drop. Screens are chained the way the app
 * chains them: a click only records an intent, and the next activity is built from that intent.
 * Anything that lands asynchronously (loaded positions, list adapters, solved flags, reset counts)
 * is polled with Loopback.waitFor rather than asserted at once.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fm.wars.shogiquest.R;
import standin.GameServer;

/** Practice mates, the problem collection, and the collection of openings and castles. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
  /**
   * Kept between start and stop so the same server that was opened is the one closed.
   */
  GameServer server;

  @Before
  public void start() throws Exception {
    server = Loopback.startServer();
    // Both singletons are initialised on the same application context the activities use, after
    // the server is listening.
    UserState.getInstance().init(RuntimeEnvironment.getApplication());
    ProblemRepository.getInstance().init(RuntimeEnvironment.getApplication());
  }

  @After
  public void stop() throws Exception {
    Loopback.stop(server);
  }

  @Test
  public void aPracticeMateIsSolvedCountedAndReset() {
    PracticeActivity practice = Robolectric.buildActivity(PracticeActivity.class).setup().get();
    // The counters read solved/total; both sets start with none of their three problems solved.
    assertEquals("0/3", OnlineGameTest.text(practice, R.id.solved1_view));
    assertEquals("0/3", OnlineGameTest.text(practice, R.id.solved3_view));
    practice.onClickPlay(practice.findViewById(R.id.mate1_button));
    // onClickPlay only records the intent; the SolvingActivity has to be built from it by hand.
    SolvingActivity solving = Robolectric.buildActivity(SolvingActivity.class, shadowOf(practice).getNextStartedActivity()).setup().get();
    // SolvingTest.mate plays by board coordinates, so both the loaded position and a measured
    // board are needed first.
    Loopback.waitFor(() -> solving.position != null && solving.boardView.hasSize());
    SolvingTest.mate(solving, solving.position);
    // The solved mark arrives asynchronously; advancing before it lands could leave problem 1
    // unrecorded.
    Loopback.waitFor(() -> EndgameProblems.getInstance().isCurrentSolved());
    solving.onClickNextProblem(null);
    assertEquals("No. 2/3", OnlineGameTest.text(solving, R.id.problem_number_label).replace("No. ", "No. "));

    // A fresh PracticeActivity reads the counts again, so the single solve now shows as one of
    // three.
    PracticeActivity again = Robolectric.buildActivity(PracticeActivity.class).setup().get();
    assertEquals("1/3", OnlineGameTest.text(again, R.id.solved1_view));
    again.onClickResetPractice(again.findViewById(R.id.reset1_button));
    // Reset asks for confirmation first, and only the positive button clears the count, which then
    // has to be polled for.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Loopback.waitFor(() -> "0/3".equals(OnlineGameTest.text(again, R.id.solved1_view)));
  }

  @Test
  public void aCollectionProblemIsSolvedThroughItsTreeAndAWrongMoveRefused() {
    ProblemsListActivity list = Robolectric.buildActivity(ProblemsListActivity.class).setup().get();
    ListView rows = list.getListView();
    // The adapter is set once the problems arrive, so both its presence and its count of two are
    // awaited.
    Loopback.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
    // A null convertView makes the adapter inflate row 0, which gives a solve button that can be
    // clicked directly.
    android.view.View row = rows.getAdapter().getView(0, null, rows);
    list.onClickSolve(row.findViewById(R.id.solveButton));
    ProblemActivity problem = Robolectric.buildActivity(ProblemActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    // Moves are played by square, so the board must have a size before the first one.
    Loopback.waitFor(() -> ((BoardView) problem.findViewById(R.id.board)).hasSize());
    assertEquals("Mate in one", OnlineGameTest.text(problem, R.id.comment));
    SolvingTest.play(problem, 5, 3, 5, 2); // the gold steps up: not the answer
    // A move outside the tree brings up the incorrect dialog; confirming it rewinds the position
    // to ply 0.
    assertEquals(problem.getString(R.string.incorrect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Loopback.waitFor(() -> problem.gameState.ply == 0);
    SolvingTest.play(problem, 0, 5, 5, 2); // G*5b
    // Once the answer is played the success dialog appears asynchronously, and its message is
    // matched by its ending.
    Loopback.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
        && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("the king"));
    // Only the problem just solved is recorded; the other problem in the list stays unsolved.
    assertTrue(ProblemRepository.getInstance().isSolved("p1"));
    assertFalse(ProblemRepository.getInstance().isSolved("p2"));
  }

  @Test
  public void theOpeningCollectionNamesOpeningsAndCastlesAndOpensTheirRanking() {
    OpeningCollectionActivity openings = Robolectric.buildActivity(OpeningCollectionActivity.class).setup().get();
    ListView rows = openings.getListView();
    // The list opens on openings, fifty of them.
    assertEquals(50, rows.getAdapter().getCount());
    android.view.View row = rows.getAdapter().getView(1, null, rows);
    assertEquals("Yagura", ((android.widget.TextView) row.findViewById(R.id.name)).getText().toString());
    openings.onClickRanking(row.findViewById(R.id.button_ranking));
    Intent ranking = shadowOf(openings).getNextStartedActivity();
    // The ranking intent carries the category and the lower-case key of the row, not its shown
    // name.
    assertEquals("senkei", ranking.getStringExtra("category"));
    assertEquals("yagura", ranking.getStringExtra("name"));
    ((RadioGroup) openings.findViewById(R.id.opening_castle)).check(R.id.radiobutton_castles);
    // Checking the castles radio button swaps the adapter's contents for the twenty-nine castles.
    assertEquals(29, rows.getAdapter().getCount());
  }

  @Test
  public void theRecordsOfSolvedProblemsAndTheTreesAnswer() {
    Context c = RuntimeEnvironment.getApplication();
    EndgameProblems practice = EndgameProblems.getInstance();
    // Marking the problem reached by seek(2) as solved counts one for mate3; after seek(-2) the
    // current problem is a different one, and it is not solved.
    practice.loadProblemSet(c, "mate3");
    practice.seek(2);
    practice.markCurrentSolved();
    assertEquals(1, practice.countSolved(c, "mate3"));
    practice.seek(-2);
    assertFalse(practice.isCurrentSolved());

    MoveTree tree = new MoveTree();
    // In this tree the root has node 1 as its child, and node 1 and node 2 are alternatives at the
    // same level; node 3 hangs under node 1 as the defender's reply.
    tree.loadTree("{\"board\":{},\"nodes\":[{\"c\":\"root\",\"k\":1},{\"c\":\"a\",\"m\":\"0052KI\",\"k\":3,\"s\":2},"
        + "{\"c\":\"b\",\"m\":\"5352KI\",\"s\":0},{\"c\":\"reply\",\"m\":\"5152OU\",\"k\":0}]}");
    // Source square 5,3 and target 5,2 match the move string of node 2, which begins 5352, so the
    // search has to pass node 1 to find it.
    assertEquals(2, tree.findChildByMove(0, 5, 3, 5, 2, 5, 0)); // found among the siblings
    // No child starts from square 4,3, so the lookup returns -1.
    assertEquals(-1, tree.findChildByMove(0, 4, 3, 4, 2, 5, 0));
    assertEquals(-1, tree.nextMoveChild(1)); // the defender's turn
    MoveTree mate = new MoveTree();
    // A tree whose only answer node has no reply beneath it.
    mate.loadTree("{\"board\":{},\"nodes\":[{\"c\":\"root\",\"k\":1},{\"c\":\"a\",\"m\":\"0052KI\",\"k\":0}]}");
    assertEquals(1, mate.nextMoveChild(0)); // the answer, as the hint plays it
  }
}
