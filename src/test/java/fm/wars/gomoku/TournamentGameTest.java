/*
 * Bob, on a raw connection, creates a tournament and both players register in it. Alice's game
 * screen and Bob's request then pair them for shogi. Alice plays one move, Bob resigns, and the
 * test checks the standing that Alice's result dialog reports.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fm.wars.shogiquest.R;

/** During a game between two players of a tournament, the result brings the standing. */
@RunWith(RobolectricTestRunner.class)
public class TournamentGameTest extends TwoPlayers {

  @Test
  public void theScoreDialogShowsTheStandingAfterATournamentGame() throws Exception {
    bob.send("DIfKivkKAlDA", map("gtype", "shogi", "owner", "Bob", "name", "Cup", "start", 0, "end", 3600));
    bob.next("DIfKivkKAlDA");
    // "t1" is the id the first tournament gets on a fresh server, as TournamentsTest also expects.
    bob.send("DIfKivalKDlmA", map("id", "t1", "userName", "Bob"));
    bob.next("DIfKivalKDlmA");
    TournamentManager.getInstance().sendUserRegistration("t1", "Alice");

    GameActivity game = Robolectric.buildActivity(GameActivity.class,
        new Intent().putExtra("gtype", "shogi").putExtra("phrase", "")).setup().get();
    // Alice's request must already be waiting before Bob's is sent, so that Bob's request pairs
    // with hers.
    Loopback.waitFor(() -> "1 waiting".equals(OnlineGameTest.text(game, R.id.waiting_num)));
    bob.send("MlDk9", map("gtype", "shogi", "userId", "bob", "token", "tb", "phrase", ""));
    String id = bob.next("MlDk9").get("id").getAsString();
    Loopback.waitFor(() -> GameManager.getInstance().hasGame() && ((BoardView) game.findViewById(R.id.board)).hasSize());
    CpuGameTest.play(game, 3, 7, 3, 6);
    bob.nextGame(1);
    // Bob's ply 1 carries no move and a resign status, so Alice wins.
    bobMoves(id, 1, null, "LOSE:RESIGN");
    Loopback.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Cup"));
    String standing = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    // One win gives Alice 2 points, shown as her total and its change, and puts her first of the
    // two entrants.
    assertTrue(standing, standing.contains("2(+2.0)") && standing.contains("Rank 1 of 2") && standing.contains("1 W 0 L 0 D"));
  }
}
