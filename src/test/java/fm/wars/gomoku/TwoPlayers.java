/*
 * Base for tests where the app, signed in as Alice, plays Bob on a raw connection. Each test gets
 * a fresh server holding both accounts and a new connection for Bob. Bob's connection is closed
 * before the server stops.
 */
package fm.wars.gomoku;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.GameServer;

/** Alice on this phone and Bob on another (a raw connection), both with accounts on the stand-in. */
abstract class TwoPlayers {
  GameServer server;
  RawClient bob;

  @Before
  public void start() throws Exception {
    server = Loopback.startServer();
    server.addPlayer("alice", "Alice", "ta");
    server.addPlayer("bob", "Bob", "tb");
    UserState.getInstance().init(RuntimeEnvironment.getApplication());
    UserState.getInstance().setAccount("alice", "Alice", "ta", true);
    bob = new RawClient();
  }

  @After
  public void stop() throws Exception {
    bob.close();
    Loopback.stop(server);
  }

  /**
   * Takes keys and values in turn. Keys must be strings, a later duplicate key replaces the
   * earlier one, and an odd count throws at the last key.
   */
  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  /** Bob moves; the move is appended to what the server holds. */
  void bobMoves(String gameId, int ply, String move, String status) throws Exception {
    bob.send("MI0A", map("game_id", gameId, "player_id", "bob", "ply", ply, "m", move, "s", status, "t", 1000));
  }
}
