/*
 * The app is signed in as Carol, who has no account on the server, while setup pairs Alice and
 * Bob, on raw connections, for a shogi game. The main test lists that live game and watches it as
 * moves and Bob's resignation arrive. It then reopens the game from Alice's recent games to step
 * through the record, play a hint as a branch and share the result. The second test parses game
 * rows straight from their slash-separated text.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import fm.wars.shogiquest.R;
import standin.GameServer;

/** Watching a game between two other players, then reviewing it once it is over. */
@RunWith(RobolectricTestRunner.class)
public class WatchAndReviewTest {
  GameServer server;
  RawClient alice, bob;
  /**
   * The game id from Bob's pairing reply, used by every move.
   */
  String id;

  @Before
  public void start() throws Exception {
    server = Loopback.startServer();
    server.addPlayer("alice", "Alice", "ta");
    server.addPlayer("bob", "Bob", "tb");
    UserState.getInstance().init(RuntimeEnvironment.getApplication());
    UserState.getInstance().setAccount("carol", "Carol", "tc", true);
    alice = new RawClient();
    bob = new RawClient();
    // Alice's reply is read before Bob sends his request, so Bob's reply names the game between
    // the two of them.
    alice.send("MlDk9", OnlineGameTest.map("gtype", "shogi", "userId", "alice", "token", "ta", "phrase", ""));
    alice.next("MlDk9");
    bob.send("MlDk9", OnlineGameTest.map("gtype", "shogi", "userId", "bob", "token", "tb", "phrase", ""));
    id = bob.next("MlDk9").get("id").getAsString();
  }

  @After
  public void stop() throws Exception {
    alice.close();
    bob.close();
    Loopback.stop(server);
  }

  /**
   * Sends one ply through the given client; a null move with a status ends the game, as Bob's
   * resignation does below.
   */
  void move(RawClient who, String player, int ply, String move, String status) throws Exception {
    who.send("MI0A", OnlineGameTest.map("game_id", id, "player_id", player, "ply", ply, "m", move, "s", status, "t", 2000));
  }

  @Test
  public void aLiveGameIsListedWatchedAndThenReviewedFromThePlayersGames() throws Exception {
    // Alice's ply 0 is sent before the main screen is built, so the game is already live when it
    // is listed.
    move(alice, "alice", 0, "7776FU", null);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView live = main.findViewById(R.id.live_games);
    Loopback.waitFor(() -> live.getAdapter().getCount() == 1);
    assertTrue(live.getAdapter().getItem(0).toString().startsWith("Alice (1500) - Bob (1500)"));
    shadowOf(live).performItemClick(0);
    Intent watch = shadowOf(main).getNextStartedActivity();
    assertEquals(id, watch.getStringExtra("id"));

    GameActivity game = Robolectric.buildActivity(GameActivity.class, watch).setup().get();
    GameManager session = GameManager.getInstance();
    Loopback.waitFor(() -> session.hasGame() && game.findViewById(R.id.kif_first) != null);
    // Carol has no seat in this game, so the screen only watches it.
    assertEquals(-1, session.indexOfPlayer("carol"));
    move(bob, "bob", 1, "3334FU", null);
    // After Bob's ply 1 the session holds two moves; the board view is waited on separately, since
    // it can lag behind the session.
    Loopback.waitFor(() -> session.getMoveCount() == 2);
    Loopback.waitFor(() -> BoardViewTest.shown((BoardView) game.findViewById(R.id.board), 7, 4) == (1 | 0x80));
    move(alice, "alice", 2, "2726FU", null);
    bob.nextGame(3);
    // The plies run Alice, Bob, Alice, then Bob's resignation, so the first player wins by
    // resignation.
    move(bob, "bob", 3, null, "LOSE:RESIGN");
    Loopback.waitFor(() -> game.findViewById(R.id.result_str) != null);
    assertEquals(game.getString(R.string.sente_wins_resign), OnlineGameTest.text(game, R.id.result_str));

    // the finished game, from Alice's recent games
    RecentGamesActivity recent = Robolectric.buildActivity(RecentGamesActivity.class,
        new Intent().putExtra("gtype", "shogi").putExtra("id", "alice").putExtra("name", "Alice")).setup().get();
    ListView rows = recent.findViewById(R.id.games_list);
    // Alice's history holds only this one finished game.
    Loopback.waitFor(() -> rows.getAdapter().getCount() == 1);
    shadowOf(rows).performItemClick(0);
    GameActivity review = Robolectric.buildActivity(GameActivity.class, shadowOf(recent).getNextStartedActivity()).setup().get();
    // the game is still held from watching it, so its board shows at once (else its result first)
    Loopback.waitFor(() -> review.findViewById(R.id.kif_first) != null || review.findViewById(R.id.result_str) != null);
    // If the result shows first, it is closed so that the board and record controls appear.
    if (review.findViewById(R.id.result_str) != null) review.onClickCloseResult(null);
    Loopback.waitFor(() -> review.findViewById(R.id.kif_first) != null
        && ((BoardView) review.findViewById(R.id.board)).hasSize());
    review.kifGoFirst(null);
    // Position 0 has no move, and the next step shows Alice's opening move. The last step is ply
    // 4, the resignation with no move, so both "null" and "--" are accepted there.
    assertEquals("0. --", OnlineGameTest.text(review, R.id.move_notation));
    review.kifGoNext(null);
    assertEquals("1. 7776FU", OnlineGameTest.text(review, R.id.move_notation));
    review.kifGoLast(null);
    assertEquals("4. --", OnlineGameTest.text(review, R.id.move_notation).replace("null", "--"));

    // a hint from the start, played as a branch of edit mode
    review.kifGoFirst(null);
    review.onClickMenuButton(review.findViewById(R.id.kif_first));
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    review.onMenuItemClick(menu.getMenu().findItem(R.id.action_hint));
    // Runs the pending fragment transaction at once, so the hint dialog can be found by its tag.
    review.getFragmentManager().executePendingTransactions();
    HintDialogFragment hint = (HintDialogFragment) review.getFragmentManager().findFragmentByTag("hintwindow");
    // The hint arrives asynchronously, so the test waits until its move is set.
    Loopback.waitFor(() -> hint.move != null);
    assertEquals("9796FU", hint.move);
    hint.getDialog().findViewById(R.id.play_button).performClick();
    // Playing from the start of a finished game asks for confirmation; accepting starts the
    // branch, whose first move then shows as move 1.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Loopback.waitFor(() -> "1. 9796FU".equals(OnlineGameTest.text(review, R.id.move_notation)));
    assertEquals(1, BoardViewTest.shown((BoardView) review.findViewById(R.id.board), 1, 6));

    // the result, shared
    review.onMenuItemClick(menu.getMenu().findItem(R.id.action_tweet));
    Intent share = shadowOf(review).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Alice (1500) vs Bob (1500)"));
  }

  @Test
  public void gameRowsAreParsedFieldByField() {
    // After id, length, game type and phrase come two runs of player fields, Alice's and then
    // Bob's.
    GameListManager.GameSummary s = new GameListManager.GameSummary(
        "g1/12/shogi/abc12/KAKU/Alice/alice/-2/1432.5/-/no_a/Bob/bob/1/1890/-/no_b");
    assertEquals("g1", s.id);
    assertEquals(12, s.length);
    assertEquals("abc12", s.phrase);
    // A negative dan and a fractional rating are parsed as an int and a float.
    assertEquals(-2, s.dan0);
    assertEquals(1432.5f, s.rating0, 0f);
    assertEquals("no_b", s.avatar1);
    // Bob is the second player, so his teban is 1; someone not in the game gets -1.
    assertEquals(1, s.tebanOfPlayer("bob"));
    assertEquals(-1, s.tebanOfPlayer("carol"));
    // The two empty fields after the game type keep their places. So the handicap comes back as an
    // empty string, and the trailing type, status and age still parse.
    GameStatusManager.GameDetails d = new GameStatusManager.GameDetails(
        "g2/40/shogi10//" + "/Alice/alice/0/1500/-/no_a/Bob/bob/0/1510/-/no_b/shogi10/LOSE:TIMEUP/35");
    assertEquals("shogi10", d.gtype);
    assertEquals("LOSE:TIMEUP", d.finalStatus);
    assertEquals(35, d.ago);
    assertEquals("", d.handicap);
  }
}
