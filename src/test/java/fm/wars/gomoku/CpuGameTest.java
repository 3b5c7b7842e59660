/*
 * Plays a battle against the computer that starts from the battle map, answered by the local
 * GameServer's engine, and then replays it from the map's history; a second test checks how won
 * battles are counted per stage. start opens the server, initialises UserState and registers the
 * map's background music with Robolectric's media player so the map can play it. The map talks to
 * its web page through CommandBridge; calling notifyCommand with JSON stands in for the page and
 * makes the map start the battle or history screen. Each activity is built from the intent the
 * previous one recorded, and server replies are polled with Loopback.waitFor.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebViewClient;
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

import java.util.Arrays;

import fm.wars.shogiquest.R;
import standin.GameServer;

/** A battle from the map against the computer, answered by the stand-in's engine, then replayed. */
@RunWith(RobolectricTestRunner.class)
public class CpuGameTest {
  /**
   * The server opened in start and closed in stop.
   */
  GameServer server;

  @Before
  public void start() throws Exception {
    server = Loopback.startServer();
    // UserState has to be initialised before the map reads the win records or the game saves a CPU
    // game.
    UserState.getInstance().init(RuntimeEnvironment.getApplication());
    // the map's background music, for the media player that Robolectric stands in for
    org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
        org.robolectric.shadows.util.DataSource.toDataSource("android.resource://fm.wars.shogiquest/" + R.raw.cpumap_bg_),
        new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  @After
  public void stop() throws Exception {
    Loopback.stop(server);
  }

  /**
   * Plays one move the way a finger does: press and select the source square, then press the
   * target and move there.
   */
  static void play(GameActivity game, int col, int row, int toCol, int toRow) {
    game.onDown(col, row);
    game.onSelect(col, row);
    game.onDown(toCol, toRow);
    game.onMoveTo(toCol, toRow);
  }

  @Test
  public void aBattleFromTheMapIsPlayedToItsResultAndReplayed() {
    BattleMapActivity map = Robolectric.buildActivity(BattleMapActivity.class).setup().get();
    // Loading the map sends the server a report with this prefix; its arrival shows the map is up
    // and connected.
    Loopback.waitFor(() -> server.reports.stream().anyMatch(r -> r.startsWith("MlavAiDAK")));
    // the page, which reaches the bridge, comes over https, and other sites don't load in its place
    assertTrue(shadowOf(map.webView).getLastLoadedUrl().startsWith("https://cpumap.example/"));
    WebViewClient pages = shadowOf(map.webView).getWebViewClient();
    // Returning true blocks a load from another host, while the map's own pages return false and
    // load in the view.
    assertTrue(pages.shouldOverrideUrlLoading(map.webView, "https://elsewhere.example/"));
    assertFalse(pages.shouldOverrideUrlLoading(map.webView, "https://cpumap.example/index16.html#/stage"));
    // CommandBridge is an inner class, so it is created through the map; the battle command's data
    // names the opponent, level and the messages shown at the end.
    map.new CommandBridge().notifyCommand("{\"command\":\"battle\",\"data\":{\"no\":1,\"level\":\"cpu1\","
        + "\"name\":\"Pawn Master\",\"charDesc\":\"Likes pawns\",\"imgId\":\"bot_1\",\"msg\":\"Hello\","
        + "\"winMsg\":\"I won\",\"loseMsg\":\"You won\",\"drawMsg\":\"A draw\",\"eventIfWin\":0}}");
    // The battle screen is started asynchronously, so the recorded intent is peeked for until it
    // exists.
    Loopback.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
    Intent battle = shadowOf(map).getNextStartedActivity();
    assertEquals("cpu1", battle.getStringExtra("cpuLevel"));

    GameActivity game = Robolectric.buildActivity(GameActivity.class, battle).setup().get();
    GameManager session = GameManager.getInstance();
    // Moves need a game in the session and a measured board, and both arrive after the activity is
    // set up.
    Loopback.waitFor(() -> session.hasGame() && game.findViewById(R.id.board) != null
        && ((BoardView) game.findViewById(R.id.board)).hasSize());
    assertEquals("Pawn Master", session.getOpponent().name);
    // The opponent's introduction dialog is closed before any move is played.
    ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();

    play(game, 3, 7, 3, 6); // 7g7f, answered by the stand-in's engine
    // A count of two means the player's move and the engine's reply are both in; move 2 is the
    // reply.
    Loopback.waitFor(() -> session.getMoveCount() == 2);
    assertEquals("9192KY", session.getMove(2).m);
    play(game, 2, 7, 2, 6); // 2g2f
    Loopback.waitFor(() -> session.getMoveCount() == 4);

    game.onClickResign(null);
    // Resigning asks for confirmation; after it, the result view shows the opponent's name and the
    // winMsg sent in the battle data.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Loopback.waitFor(() -> game.findViewById(R.id.msg_label) != null);
    assertEquals("Pawn Master", OnlineGameTest.text(game, R.id.name_label));
    assertEquals("I won", OnlineGameTest.text(game, R.id.msg_label));
    // The finished game is saved to UserState as the one CPU game on record.
    assertEquals(1, UserState.getInstance().getCpuGames().size());

    // the map's history lists the game, which replays
    map.new CommandBridge().notifyCommand("{\"command\":\"history\"}");
    // The history command also starts its screen asynchronously.
    Loopback.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
    RecentCpuGamesActivity history = Robolectric.buildActivity(RecentCpuGamesActivity.class,
        shadowOf(map).getNextStartedActivity()).setup().get();
    ListView rows = history.findViewById(R.id.games_list);
    // The row's text begins with the opponent's name.
    assertTrue(rows.getAdapter().getItem(0).toString().startsWith("Pawn Master  5"));
    shadowOf(rows).performItemClick(0);
    GameActivity replay = Robolectric.buildActivity(GameActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
    Loopback.waitFor(() -> replay.findViewById(R.id.msg_label) != null);
    // Closing the result view brings in the record controls that the replay moves with.
    replay.onClickCloseResult(null);
    Loopback.waitFor(() -> replay.findViewById(R.id.kif_first) != null);
    replay.kifGoFirst(null);
    replay.kifGoNext(null);
    // Going to the first position and one step on shows move 1 as it was played.
    assertEquals("1. 7776FU", OnlineGameTest.text(replay, R.id.move_notation));
  }

  @Test
  public void wonBattlesAreCountedOnTheMap() {
    UserState state = UserState.getInstance();
    // No stage has been beaten yet, so the win array is empty.
    assertEquals(0, state.getWinArray().length);
    state.recordBeat(1);
    state.recordBeat(1);
    state.recordBeat(2);
    // recordBeat counts wins by stage number from 1: two wins of stage 1 and one of stage 2 give
    // "2,1".
    assertEquals("2,1", state.getBattleMapWinArray());
    state.recordBeat(5); // past the end: counted after the last
    assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(state.getWinArray()));
    // With stage 5, the array grows from [2, 1] to [2, 1, 1] instead of padding out to five
    // entries, while the last stage beaten is kept as 5.
    assertEquals(5, state.getBattleMapLastBeat());
  }
}
