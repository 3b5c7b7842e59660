/*
 * Checks the app's link to the local GameServer: restoring a saved account at launch, the profile
 * and status the server pushes, and the record SessionManager fetches. It also checks that loss
 * and return of the connection reach GameListManager listeners in that order. The listener lists
 * of UserState, GameSession and EngineClient must still call the other listeners when one removes
 * itself during its callback. ServerConnection.dispatch hands MlDk9 replies on by which keys they
 * carry.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import fm.wars.shogiquest.R;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
  GameServer server;

  @Before
  public void start() throws Exception {
    server = Loopback.startServer();
    server.addPlayer("alice", "Alice", "t1");
    // One news item and an official tournament that starts ten minutes from now and lasts an hour.
    server.news.add("Opening day");
    server.officialTournament = "weekly/shogi/Weekly/Every week";
    server.officialStart = System.currentTimeMillis() + 600_000L;
    server.officialEnd = server.officialStart + 3600_000L;
  }

  @After
  public void stop() throws Exception {
    Loopback.stop(server);
  }

  @Test
  public void launcherRestoresTheAccountAndShowsWhatTheServerPushes() {
    // The saved account is what MainActivity restores on launch.
    MainActivity.saveAccount(RuntimeEnvironment.getApplication(), "alice", "Alice", "t1");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    TextView account = activity.findViewById(R.id.account_label);
    assertEquals("Logged in as Alice", account.getText().toString());

    UserState state = UserState.getInstance();
    // Both the connection and the pushed profile must have arrived before the server's values are
    // read.
    Loopback.waitFor(() -> state.connected > 0 && state.profile != null);
    // The square limit for shogi comes from the server's profile.
    assertEquals(10, state.getSquareLimit("shogi"));
    TextView status = activity.findViewById(R.id.status_label);
    // The 600 000 ms offset in setup appears as 10 minutes.
    assertEquals("weekly: The official tournament starts in 10 minutes", status.getText().toString());
    assertTrue(server.reports.get(0).startsWith("iAswvfiwfxwkK4xA"));

    // the record the stand-in computes reaches SessionManager
    List<SessionManager> heard = new ArrayList<>();
    // A method reference serves as the listener; it records the manager it is handed.
    SessionManager.RecordListener listener = heard::add;
    SessionManager.getInstance().addListener(listener);
    // The fetch runs asynchronously, so the test waits for the listener instead of reading stats
    // at once.
    SessionManager.getInstance().fetch("shogi", "alice", "t1");
    Loopback.waitFor(() -> !heard.isEmpty());
    SessionManager.RecordData stats = SessionManager.getInstance().stats;
    assertEquals("Alice", stats.name);
    assertEquals(1500f, stats.rating, 0f);
    assertEquals(0, stats.among); // she has played no game of the type
    SessionManager.getInstance().removeListener(listener);
  }

  @Test
  public void lossAndReturnOfTheConnectionReachTheListeners() {
    List<String> events = new ArrayList<>();
    GameListManager games = new GameListManager();
    GameListManager.GameListListener listener = new GameListManager.GameListListener() {
      @Override public void onGameListLoaded(GameListManager m) {}
      @Override public void onReloading(GameListManager m) { events.add("back"); }
      @Override public void onError(GameListManager m) { events.add("lost"); }
      @Override public void onMaintenance(GameListManager m) {}
    };
    // The listener registers for shogi with 0 as the second argument.
    games.addListener("shogi", 0, listener);
    // dropped until the app sees it: the server may not have taken the new connection in yet
    Loopback.waitFor(() -> {
      if (events.contains("lost")) return true;
      // waitFor runs the lambda repeatedly, so the connections are dropped again on every try
      // until the app reports the loss.
      server.dropConnections();
      return false;
    });
    Loopback.waitFor(() -> events.contains("back"));
    // The loss is reported once and before the return, with nothing repeated.
    assertEquals(List.of("lost", "back"), events);
    games.removeListener(listener);
  }

  @Test
  public void aListenerMayLeaveInItsCallbackAndTheOthersStillHear() {
    List<Object> left = new ArrayList<>();
    UserState state = UserState.getInstance();
    // Two listeners each get the remove call for their own owner; expecting both entries shows
    // that one leaving does not skip the other.
    for (int i = 0; i < 2; i++) state.addObserver(Loopback.leaving(UserState.StateListener.class, "onProfileChanged", left, state::removeObserver));
    state.handleProfileResponse("{\"articles\":[{\"body\":\"Opening day\"}]}");
    assertEquals(2, left.size());

    GameSession session = GameSession.getInstance();
    for (int i = 0; i < 2; i++) session.addListener(Loopback.leaving(GameSession.GameListener.class, "onGameLoaded", left, session::removeListener));
    // With the game already cached, fetchGame answers at once, so the count is checked without
    // waiting.
    session.cache.put("g0", "{\"_id\":\"g0\"}");
    session.fetchGame("g0");
    assertEquals(4, left.size());

    EngineClient engine = EngineClient.getInstance();
    for (int i = 0; i < 2; i++) engine.addListener(Loopback.leaving(EngineClient.AnalysisListener.class, "onAnalysisResult", left, engine::removeListener));
    // The engine result reaches its listeners asynchronously, hence the wait for the total of 6.
    engine.deliverResult("{\"sfen\":\"x\"}");
    Loopback.waitFor(() -> left.size() == 6);
  }

  @Test
  public void aReplyIsHandedOnByItsShape() {
    List<String> heard = new ArrayList<>();
    // A proxy implements the listener, recording only two callbacks and returning null for the
    // rest.
    GameManager.GameListener listener = (GameManager.GameListener) java.lang.reflect.Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {GameManager.GameListener.class}, (proxy, method, args) -> {
          if (method.getName().equals("onWaitingChanged")) heard.add("waiting " + args[2]);
          if (method.getName().equals("onResultReason")) heard.add("reason " + args[1]);
          // equals compares identity, so removeListener can find this proxy again.
          return method.getName().equals("equals") ? proxy == args[0] : null;
        });
    GameManager.getInstance().addListener(listener);
    // Both replies use the same command; a "waiting" key reaches onWaitingChanged with 3 as its
    // third argument.
    ServerConnection.getInstance().dispatch("MlDk9", com.google.gson.JsonParser.parseString("{\"gtype\":\"shogi\",\"waiting\":3}"));
    // A "reason" key instead reaches onResultReason.
    ServerConnection.getInstance().dispatch("MlDk9", com.google.gson.JsonParser.parseString("{\"reason\":\"life\"}"));
    assertEquals(List.of("waiting 3", "reason life"), heard);
    GameManager.getInstance().removeListener(listener);
  }
}
