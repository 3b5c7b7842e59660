/*
 * Plays a five-minute online game from matching to the opponent's resignation, with bob, a raw
 * connection from TwoPlayers, on the other side. Alice acts through GameActivity's touch methods,
 * while bob sends requests and waits for the server's game state with nextGame before each reply.
 * The test then checks the result text, the rating changes, the first-win achievement dialog and
 * its posting intent, and the castle that Alice's profile shows. text is shared with the other
 * tests for reading a view's text.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import fm.wars.shogiquest.R;

/** Play online against another phone (a raw connection to the stand-in), from matching to the result. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest extends TwoPlayers {
  @Test
  public void aQuickMatchIsPlayedToTheOpponentsResignation() throws Exception {
    TimeSelectActivity select = Robolectric.buildActivity(TimeSelectActivity.class).setup().get();
    // The five-minute button gives a bank of 300,000 ms.
    select.findViewById(R.id.button_5min).performClick();
    Intent intent = shadowOf(select).getNextStartedActivity();
    GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    // "1 waiting" shows Alice's request is queued on the server before bob asks.
    Loopback.waitFor(() -> "1 waiting".equals(text(game, R.id.waiting_num)));

    // An empty phrase with the same game type pairs bob with the waiting request.
    bob.send("MlDk9", map("gtype", "shogi", "userId", "bob", "token", "tb", "phrase", ""));
    String id = bob.next("MlDk9").get("id").getAsString();
    GameManager session = GameManager.getInstance();
    Loopback.waitFor(() -> session.hasGame() && game.findViewById(R.id.board) != null);
    // Index 0 means Alice holds the first seat and moves first.
    assertEquals(0, session.indexOfPlayer("alice"));
    assertEquals(300000, session.game.tcb);

    // Alice plays 7g7f on her board: column 3, row 7 to row 6
    Loopback.waitFor(() -> ((BoardView) game.findViewById(R.id.board)).hasSize());
    game.onDown(3, 7);
    game.onSelect(3, 7);
    game.onDown(3, 6);
    game.onMoveTo(3, 6);
    // Bob waits until the server's game has reached ply 1, then reads Alice's move from it.
    JsonObject afterAlice = bob.nextGame(1);
    assertEquals("7776FU", afterAlice.getAsJsonObject("position").getAsJsonArray("moves").get(0)
        .getAsJsonObject().get("m").getAsString());

    bobMoves(id, 1, "3334FU", null);
    Loopback.waitFor(() -> session.getMoveCount() == 2);
    // The reply redraws the board asynchronously, so the test waits until the square at 7,4 shows
    // the value the reply produces.
    Loopback.waitFor(() -> BoardViewTest.shown((BoardView) game.findViewById(R.id.board), 7, 4) == (1 | 0x80));

    // then her king to 5h, a castle (nakazumai) the app reports with the move
    game.onDown(5, 9);
    game.onSelect(5, 9);
    game.onDown(5, 8);
    game.onMoveTo(5, 8);
    // Bob waits for Alice's move at ply 3 and resigns there with no time used.
    bob.nextGame(3);
    bob.send("MI0A", map("game_id", id, "player_id", "bob", "ply", 3, "s", "LOSE:RESIGN", "t", 0));
    Loopback.waitFor(() -> game.findViewById(R.id.result_str) != null);
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.you_win_resign), text(game, R.id.result_str));
    // Both players started from 1500, and the winner gains the 16 points the loser drops.
    assertEquals("1516(+16.0)", text(game, R.id.sente_rating));
    assertEquals("1484(-16.0)", text(game, R.id.gote_rating));

    // her first win is an achievement, which she may post
    android.app.Dialog achievement = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    // The achievement dialog's posting button starts the posting activity with a text counting one
    // online win.
    achievement.findViewById(R.id.tweet_button).performClick();
    Intent tweet = shadowOf(game).getNextStartedActivity();
    assertEquals(TwitterClientActivity.class.getName(), tweet.getComponent().getClassName());
    assertEquals("I have won 1 games online!", tweet.getStringExtra("tweet"));

    // the castle stands on her profile
    UserActivity profile = Robolectric.buildActivity(UserActivity.class,
        new Intent().putExtra("gtype", "shogi").putExtra("id", "alice")).setup().get();
    // The profile loads from the server, so its castle text is polled until it is filled.
    Loopback.waitFor(() -> text(profile, R.id.fav_castle).length() > 0);
    assertEquals(GameTypeStrings.getCastleName(profile, "nakazumai") + " R1516", text(profile, R.id.fav_castle));
  }

  /**
   * Returns null when the view is absent, so callers can poll for a view that has not appeared yet
   * without failing.
   */
  static String text(android.app.Activity a, int id) {
    TextView v = a.findViewById(id);
    return v == null ? null : v.getText().toString();
  }
}
