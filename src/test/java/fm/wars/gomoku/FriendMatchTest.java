/*
 * Plays a friend match set up with its own clock and handicap against a second player, bob, whom
 * TwoPlayers provides as a raw connection together with the map and bobMoves helpers. The settings
 * screen turns the phrase, clock bars and handicap choice into extras on a GameActivity intent.
 * Bob then joins with the same phrase, clock and the mirror handicap, and the test checks that the
 * session holds that handicap and clock before bob's mating claim ends the game in a loss.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import fm.wars.shogiquest.R;

/** A friend match with its own time control and handicap, against another phone. */
@RunWith(RobolectricTestRunner.class)
public class FriendMatchTest extends TwoPlayers {
  @Test
  public void aFriendMatchKeepsItsTimeControlAndHandicapAndEndsByMate() throws Exception {
    FriendMatchSetting setting = Robolectric.buildActivity(FriendMatchSetting.class,
        new Intent().putExtra("phrase", "abc12")).setup().get();
    ((android.widget.EditText) setting.findViewById(R.id.phrase_input)).setText("abc12");
    ((android.widget.SeekBar) setting.findViewById(R.id.mochi_bar)).setProgress(3);
    ((android.widget.SeekBar) setting.findViewById(R.id.byo_bar)).setProgress(0);
    android.widget.Spinner handicap = setting.findViewById(R.id.handicap_select);
    // The handicap is chosen by its label rather than its position, so a change in the spinner's
    // order does not change the choice.
    for (int i = 0; i < handicap.getCount(); i++) {
      if (handicap.getItemAtPosition(i).toString().equals(RuntimeEnvironment.getApplication().getString(R.string.uwate_KAKU))) {
        handicap.setSelection(i);
      }
    }
    // The play click only records the intent that GameActivity is built from next.
    setting.onClickPlay(setting.findViewById(R.id.phrase_input));
    Intent intent = shadowOf(setting).getNextStartedActivity();
    assertEquals(180, intent.getIntExtra("customTcb", 0));
    assertEquals("uwate:KAKU", intent.getStringExtra("customHandicap"));
    GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    // "1 waiting" shows that the request is queued on the server before bob joins.
    Loopback.waitFor(() -> "1 waiting".equals(OnlineGameTest.text(game, R.id.waiting_num)));

    // Bob's request matches on the phrase, clock and the other side of the same handicap, so the
    // two are paired.
    bob.send("MlDk9", map("gtype", "shogi10", "userId", "bob", "token", "tb", "phrase", "abc12", "tcb", 180,
        "handicap", "shitate:KAKU"));
    String id = bob.next("MlDk9").get("id").getAsString();
    GameManager session = GameManager.getInstance();
    Loopback.waitFor(() -> session.hasGame() && session.getMoveCount() == 0 && game.findViewById(R.id.board) != null);
    // The 180-second bank from the intent is held in milliseconds.
    assertEquals("KAKU", session.game.position.handicap);
    assertEquals(180000, session.game.tcb);
    assertEquals(0, session.indexOfPlayer("alice")); // the handicap's giver moves first

    // Bob's mate ends it
    game.onDown(3, 7);
    game.onSelect(3, 7);
    game.onDown(3, 6);
    game.onMoveTo(3, 6);
    // Bob waits until the server's game has Alice's move at ply 1, then replies and claims the win
    // by mate.
    bob.nextGame(1);
    bobMoves(id, 1, "3334FU", "WIN:MATE");
    Loopback.waitFor(() -> game.findViewById(R.id.result_str) != null);
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.you_lose), OnlineGameTest.text(game, R.id.result_str));
  }

}
