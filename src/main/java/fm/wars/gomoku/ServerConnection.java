/*
 * Runs a single line-based JSON socket to the server from a singleton. Static methods queue open,
 * close and write tasks on one writer thread; a reader thread per socket parses incoming lines and
 * posts them to the main thread; dispatch routes each message by its type to whichever manager is
 * registered. The registered manager fields also act as holds on the connection, and closeIfUnheld
 * closes only once all of them are null. A generation counter ties each reader to its socket, so
 * only an unexpected loss starts the reconnect countdown and its listener events.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fm.wars.shogiquest.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one connection to the game server, shared by every manager. Each message is one JSON object
 * on a line: the app sends {"cmd": name, "data": payload}; the server answers a command or pushes
 * an event as {"type": command or event, "data": body}, and the body is handed, as JSON text, to
 * the handler of the manager registered for it, on the main thread.
 *
 * The connection opens when a manager first needs it and closes when no manager holds it. A lost
 * connection is retried every second; its loss, the countdown and its return reach the managers'
 * ConnectionListener methods.
 */
public class ServerConnection {

  /** Connection events; each manager overrides the ones it needs. */
  public interface ConnectionListener {
    /** The number of clients connected to the server, from its status push. */
    default void onConnectionChanged(int connectedClients) {}

    /** The connection was lost. */
    default void onConnectionClosed() {}

    /** The connection is back after a loss. */
    default void onReset() {}

    /** Reconnecting: the attempts left. */
    default void onStatus(int status) {}

    /** The connection was lost; the code says why (1: closed by the server, 2: not reachable). */
    default void onConnectionError(int statusCode) {}

    /** The connection is back after a loss. */
    default void onReconnected() {}

    /** Reconnecting: the attempts left. */
    default void onConnectionStatus(int n) {}

    /** The connection was lost. */
    default void onDisconnected() {}

    /** Reconnecting: the attempts left. */
    default void onStatusChange(int status) {}
  }

  /**
   * lost() starts at reconnect(30), and each failed try schedules the next with one less, down to
   * reconnect(0). That is up to 31 connect attempts about a second apart, each able to wait up to
   * its 5 s timeout, before onConnectionError(2).
   */
  static final int RECONNECT_ATTEMPTS = 30;

  private static final ServerConnection INSTANCE = new ServerConnection();

  public static ServerConnection getInstance() {
    return INSTANCE;
  }

  private final Gson gson = new Gson();
  /**
   * Every dispatch and every listener callback goes through this handler, so managers are called
   * only on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so open, close, reconnect and each write run one at a time in submission
   * order; a write queued after a close reopens the socket.
   */
  private final ExecutorService writer = Executors.newSingleThreadExecutor();

  /**
   * Each non-null field both receives its messages in dispatch and keeps the connection open, so a
   * manager that never clears its field keeps the socket alive. Set and cleared under this
   * object's monitor.
   */
  private SessionManager recordListener;
  private GameManager gameListener;
  private LobbyManager lobbyManager;
  private GameListManager gameListListener;
  private SearchManager searchListener;
  private TournamentManager tournamentManager;
  private TournamentListManager tournamentListManager;
  private GameStatusManager gameStatusListener;
  private RatingService ratingListener;
  private ProblemManager problemManager;
  private UserState userState;
  private GameNotifier notifier;
  private GameSession gameSession;
  private EngineClient engineClient;

  // Touched only on the writer thread.
  private Socket socket;
  private Writer out;
  /**
   * Raised on every open and every close. A reader carries the value from its open, and lost()
   * ignores a reader whose value no longer matches.
   */
  private int generation;
  /**
   * Whether the connection should exist: open and write set it, closeIfUnheld clears it, and
   * lost() and reconnect() retry only while it is set.
   */
  private boolean wanted;

  private ServerConnection() {}

  // ---- opening and closing

  public static void connect() {
    // connect and retain are identical and count nothing, so the number of calls does not matter;
    // only the listener fields decide when the connection closes.
    INSTANCE.open();
  }

  public static void retain() {
    INSTANCE.open();
  }

  public static void disconnect() {
    // disconnect and release do not count either: the socket closes only if every listener field
    // is already null when the queued task runs.
    INSTANCE.closeIfUnheld();
  }

  public static void release() {
    INSTANCE.closeIfUnheld();
  }

  /** The account's listener lets go of the connection, which closes unless another holds it. */
  public static void shutdown() {
    synchronized (INSTANCE) {
      // Cleared before the close is queued, so held() on the writer thread no longer sees the
      // account's listener.
      INSTANCE.userState = null;
    }
    INSTANCE.closeIfUnheld();
  }

  public static boolean isConnected() {
    synchronized (INSTANCE) {
      // True from a successful connect until the socket is closed; during reconnection it reads
      // false.
      return INSTANCE.socket != null;
    }
  }

  /** Drops the requests that have not gone out yet. */
  public static void cancelPending() {
    synchronized (INSTANCE) {
      // Each write took the value of pending as its ticket when called, so raising it makes every
      // still-queued write return. Example: a write gets ticket 4, cancelPending makes pending 5,
      // that write is skipped, and the next write gets 5 and goes out.
      INSTANCE.pending++;
    }
  }

  public static void stopTournamentSync() {
    synchronized (INSTANCE) {
      INSTANCE.tournamentManager = null;
    }
    INSTANCE.closeIfUnheld();
  }

  public static void stopTournamentListSync() {
    synchronized (INSTANCE) {
      INSTANCE.tournamentListManager = null;
    }
    INSTANCE.closeIfUnheld();
  }

  /** The problem list comes over HTTP (ProblemRepository); this only makes sure the server is up. */
  public static void requestProblems() {
    INSTANCE.open();
  }

  // ---- sending

  public static void send(String command, Object payload) {
    // send, request and sendRequest all perform the same write; none waits for a reply, which
    // arrives later through dispatch.
    INSTANCE.write(command, payload);
  }

  public static void request(String command, Object payload) {
    INSTANCE.write(command, payload);
  }

  public static void sendRequest(String command, Map<String, String> payload) {
    INSTANCE.write(command, payload);
  }

  // ---- who receives what

  public static void setRecordListener(SessionManager m) { synchronized (INSTANCE) { INSTANCE.recordListener = m; } }
  public static void clearRecordListener() { synchronized (INSTANCE) { INSTANCE.recordListener = null; } }
  public static void setListener(GameManager m) { synchronized (INSTANCE) { INSTANCE.gameListener = m; } }
  public static void clearListener() { synchronized (INSTANCE) { INSTANCE.gameListener = null; } }
  public static void registerLobbyManager(LobbyManager m) { synchronized (INSTANCE) { INSTANCE.lobbyManager = m; } }
  public static void unregisterLobbyManager() { synchronized (INSTANCE) { INSTANCE.lobbyManager = null; } }
  public static void setGameListListener(GameListManager m) { synchronized (INSTANCE) { INSTANCE.gameListListener = m; } }
  public static void clearGameListListener() { synchronized (INSTANCE) { INSTANCE.gameListListener = null; } }
  public static void setSearchListener(SearchManager m) { synchronized (INSTANCE) { INSTANCE.searchListener = m; } }
  public static void clearSearchListener() { synchronized (INSTANCE) { INSTANCE.searchListener = null; } }
  public static void setTournamentManager(TournamentManager m) { synchronized (INSTANCE) { INSTANCE.tournamentManager = m; } }
  public static void setTournamentListManager(TournamentListManager m) { synchronized (INSTANCE) { INSTANCE.tournamentListManager = m; } }
  public static void setGameStatusListener(GameStatusManager m) { synchronized (INSTANCE) { INSTANCE.gameStatusListener = m; } }
  public static void clearGameStatusListener() { synchronized (INSTANCE) { INSTANCE.gameStatusListener = null; } }
  public static void setRatingListener(RatingService m) { synchronized (INSTANCE) { INSTANCE.ratingListener = m; } }
  public static void clearRatingListener() { synchronized (INSTANCE) { INSTANCE.ratingListener = null; } }
  public static void registerProblemManager(ProblemManager m) { synchronized (INSTANCE) { INSTANCE.problemManager = m; } }
  public static void unregisterProblemManager() { synchronized (INSTANCE) { INSTANCE.problemManager = null; } }
  public static void setConnectionListener(UserState m) { synchronized (INSTANCE) { INSTANCE.userState = m; } }
  public static void setConnectionListener(GameNotifier m) { synchronized (INSTANCE) { INSTANCE.notifier = m; } }
  public static void clearConnectionListener() { synchronized (INSTANCE) { INSTANCE.notifier = null; } }
  public synchronized void registerGameSession(GameSession m) { gameSession = m; }
  public synchronized void unregisterGameSession() { gameSession = null; }
  public synchronized void registerEngineClient(EngineClient m) { engineClient = m; }
  public synchronized void unregisterEngineClient() { engineClient = null; }

  private synchronized ConnectionListener[] holders() {
    // A snapshot taken under the lock. Callers iterate it without the lock in this fixed order, so
    // a listener set or cleared during a callback is not seen by that pass.
    return new ConnectionListener[] {recordListener, gameListener, lobbyManager, gameListListener,
        searchListener, tournamentManager, tournamentListManager, gameStatusListener, ratingListener,
        problemManager, userState, notifier, gameSession, engineClient};
  }

  /**
   * True while at least one manager is registered; it reads the same fields as holders(), so a new
   * listener field must be added there to hold the connection.
   */
  private boolean held() {
    for (ConnectionListener l : holders()) {
      if (l != null) return true;
    }
    return false;
  }

  // ---- the socket, on the writer thread

  private int pending;

  private void open() {
    writer.execute(() -> {
      // A failed connect here is not retried: ensureOpen returns false and the socket stays null
      // until the next open or write.
      wanted = true;
      ensureOpen();
    });
  }

  private void closeIfUnheld() {
    writer.execute(() -> {
      // Checked when the task runs on the writer thread, so a manager registered before then still
      // keeps the connection.
      if (held()) return;
      // Clearing wanted makes a later lost() skip its events and the reconnect.
      wanted = false;
      closeSocket();
    });
  }

  private void write(String command, Object payload) {
    final int ticket;
    synchronized (this) {
      // The ticket is taken at call time, before queueing, so a cancelPending between the call and
      // the run drops this message.
      ticket = pending;
    }
    JsonObject message = new JsonObject();
    message.addProperty("cmd", command);
    // The payload is converted on the caller's thread, and a null payload becomes JSON null; the
    // sent line is one object holding cmd and data.
    message.add("data", gson.toJsonTree(payload));
    final String line = message.toString();
    writer.execute(() -> {
      synchronized (this) {
        if (ticket != pending) return;
      }
      wanted = true;
      // A write reopens the connection if needed; if that connect fails, the message is dropped
      // and the caller is not told.
      if (!ensureOpen()) return;
      try {
        out.write(line);
        // The newline ends the message, the same one-object-per-line framing read() uses for
        // incoming messages.
        out.write('\n');
        out.flush();
      } catch (IOException e) {
        // Reported with the current generation, so lost() accepts it, closes the socket and starts
        // retrying.
        lost(generation);
      }
    });
  }

  private boolean ensureOpen() {
    if (socket != null) return true;
    // Requires MyApplication.onCreate to have run, since getContext dereferences its static
    // instance.
    Context context = MyApplication.getContext();
    String host = context.getString(R.string.server_host);
    int port = context.getResources().getInteger(R.integer.server_port);
    try {
      Socket s = new Socket();
      // Blocks the writer thread for up to 5000 ms, and every queued write waits behind it.
      s.connect(new InetSocketAddress(host, port), 5000);
      socket = s;
      out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
      // This socket's reader captures the new generation, so a later loss is matched against the
      // socket it read from.
      final int gen = ++generation;
      Thread reader = new Thread(() -> read(s, gen), "server-reader");
      // As a daemon, the reader does not keep the process alive while it blocks in readLine.
      reader.setDaemon(true);
      reader.start();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private void closeSocket() {
    if (socket == null) return;
    // Raised before the close, so the reader, which ends as the socket closes, reports an old
    // generation and lost() ignores it. Example: the reader holds 3, this makes generation 4, and
    // the reader's lost(3) returns at once.
    generation++;
    try {
      socket.close();
    } catch (IOException ignored) {
      // closing anyway
    }
    socket = null;
    out = null;
  }

  private void read(Socket s, int gen) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      String line;
      while ((line = in.readLine()) != null) {
        // Blank lines are skipped rather than parsed.
        if (line.isEmpty()) continue;
        // A line that is not a JSON object throws here, and the catch below treats it like a
        // dropped connection.
        final JsonObject message = JsonParser.parseString(line).getAsJsonObject();
        // Parsing happens on the reader thread and only the routing is posted, so dispatch runs on
        // the main thread in arrival order.
        main.post(() -> dispatch(message.get("type").getAsString(), message.get("data")));
      }
    } catch (IOException | RuntimeException e) {
      // the connection is gone
    }
    // Handed to the writer thread, the one thread that touches the socket fields.
    writer.execute(() -> lost(gen));
  }

  /** On the writer thread: the socket of generation gen is gone, unless it was closed on purpose. */
  private void lost(int gen) {
    // An old generation means the socket was closed on purpose or replaced; a null socket means
    // the loss was already handled.
    if (gen != generation || socket == null) return;
    closeSocket();
    // After closeIfUnheld, the loss is silent and no reconnect starts.
    if (!wanted) return;
    main.post(() -> {
      for (ConnectionListener l : holders()) {
        if (l == null) continue;
        // Each loss calls all three loss methods on every registered listener, so a manager may
        // override whichever one it uses.
        l.onConnectionClosed();
        l.onDisconnected();
        l.onConnectionError(1);
      }
    });
    // The first attempt runs right away on the writer thread; later attempts come through the
    // delayed post in reconnect.
    reconnect(RECONNECT_ATTEMPTS);
  }

  private void reconnect(final int left) {
    // Stops when the connection is no longer wanted, or when a write has already reopened it in
    // the meantime.
    if (!wanted || socket != null) return;
    if (ensureOpen()) {
      main.post(() -> {
        for (ConnectionListener l : holders()) {
          if (l == null) continue;
          l.onReset();
          l.onReconnected();
        }
      });
      return;
    }
    main.post(() -> {
      for (ConnectionListener l : holders()) {
        if (l == null) continue;
        // Example: a failing try at 30 reports 30, the next a second later reports 29, and so on;
        // the try at 0 reports onConnectionError(2) and schedules nothing more.
        if (left > 0) {
          l.onStatus(left);
          l.onConnectionStatus(left);
          l.onStatusChange(left);
        } else {
          l.onConnectionError(2);
        }
      }
    });
    if (left > 0) {
      // The delay runs on the main looper and the retry hops back to the writer thread, keeping
      // socket work off the main thread.
      main.postDelayed(() -> writer.execute(() -> reconnect(left - 1)), 1000);
    }
  }

  // ---- handing replies and pushes on, on the main thread

  private static boolean has(JsonElement data, String key) {
    // False for non-object data, a missing key or an explicit JSON null, so callers can read the
    // value right after a true result.
    return data.isJsonObject() && data.getAsJsonObject().has(key)
        && !data.getAsJsonObject().get(key).isJsonNull();
  }

  void dispatch(String type, JsonElement data) {
    // Every handler gets the body as JSON text, not as the parsed tree.
    final String json = data.toString();
    switch (type) {
      // the account
      case "status":
        if (userState != null) userState.handleStatusResponse(json);
        // Only a maintenance flag that is present and true reaches the game list; false or missing
        // is ignored.
        if (gameListListener != null && has(data, "maintenance")
            && data.getAsJsonObject().get("maintenance").getAsBoolean()) {
          gameListListener.handleMaintenanceResponse(json);
        }
        if (has(data, "connected")) {
          // The client count goes to every registered listener, not only the account's.
          int connected = data.getAsJsonObject().get("connected").getAsInt();
          for (ConnectionListener l : holders()) {
            if (l != null) l.onConnectionChanged(connected);
          }
        }
        break;
      case "profile":
        if (userState != null) userState.handleProfileResponse(json);
        break;
      case "playedNum":
        if (userState != null) userState.handlePlayedNumResponse(json);
        break;
      case "accountError":
        if (userState != null) userState.handleAccountErrorResponse(json);
        break;
      case "fwAKvwADD4iJw":
      case "KAkIKnvfanlDA":
        if (userState != null) userState.handleConfigResponse(json);
        break;
      case "fwAKvfanlDA":
        if (userState != null) userState.handleRecordsResponse(json);
        break;
      // players
      case "fwAK":
        if (recordListener != null) recordListener.parseResponse(json);
        break;
      case "fwAKw":
        if (searchListener != null) searchListener.parseResponse(json);
        break;
      case "DIfKivkfK":
        if (lobbyManager != null) lobbyManager.handleResponse(json);
        break;
      // live games, a player's games, games by attribute: one command, told apart by the reply
      case "JlMAw":
        // A reply with a page key goes to the live game list; any other goes to the game status
        // manager.
        if (has(data, "page")) {
          if (gameListListener != null) gameListListener.handleGameListResponse(json);
        } else if (gameStatusListener != null) {
          gameStatusListener.handleStatusResponse(json);
        }
        break;
      // tournaments
      case "DIfKiw":
        if (tournamentListManager != null) tournamentListManager.onListJson(json);
        break;
      case "DIfKi":
        if (tournamentManager != null) tournamentManager.setTournamentFromJson(json);
        break;
      case "DIfKivkKAlDA":
      case "DIfKivalKDlmA":
      case "tournament":
        if (tournamentManager != null) tournamentManager.onTournamentJson(json);
        break;
      // online games
      case "MlDk9":
      case "JlMA":
      case "MI0A":
        if (gameListener == null) break;
        // Checked in this order: reason wins over waiting, and waiting over players; a body with
        // none of these keys is dropped.
        if (has(data, "reason")) {
          gameListener.handleReasonJson(json);
        } else if (has(data, "waiting")) {
          gameListener.onWaitingJson(json);
        } else if (has(data, "players")) {
          gameListener.loadGame(json);
        }
        break;
      case "game":
        if (gameListener == null) break;
        // The game is restored only when the finished flag is present and true; otherwise it is
        // resumed.
        if (has(data, "finished") && data.getAsJsonObject().get("finished").getAsBoolean()) {
          gameListener.restoreGame(json);
        } else {
          gameListener.resumeGameJson(json);
        }
        break;
      case "illegal":
        if (gameListener != null) gameListener.onGameJson(json);
        break;
      case "time":
        if (gameListener != null) gameListener.onTimeJson(json);
        break;
      case "room":
        if (gameListener != null) gameListener.onRoomJson(json);
        break;
      case "player":
        if (gameListener != null) gameListener.onPlayerJson(json);
        break;
      case "abort":
        if (gameListener != null) gameListener.onAbortJson(json);
        break;
      case "sync":
        if (gameListener != null) gameListener.onSyncJson(json);
        break;
      case "kafJlMAvlwm":
        if (gameListener != null) gameListener.handleMoveJson(json);
        break;
      case "JlMAv94iD":
        if (gameListener != null) gameListener.onMoveJson(json);
        break;
      // reports of an opponent
      case "KAaIKDvPfIDl":
        if (notifier != null) notifier.dispatchReportQuota(json);
        break;
      case "KAaIKD":
        if (notifier != null) notifier.dispatchReportResult(json);
        break;
      // rated mate problems
      case "wIQ04iJvMlDk9":
      case "wIQ04iJvJlMA":
        if (gameSession != null) gameSession.handleGameUpdate(json);
        break;
      case "wIQ04iJvgl4QAn":
      case "wIQ04iJvwIQ0An":
      case "wIQ04iJva4iJ":
        if (gameSession == null) break;
        // A reason marks the end of the game; any other body is taken as the game itself.
        if (has(data, "reason")) {
          gameSession.handleEndReason(json);
        } else {
          gameSession.setGame(json);
        }
        break;
      case "wIQ04iJvfwAK":
        if (ratingListener != null) ratingListener.handleRatingInfo(json);
        break;
      case "wIQ04iJv94wDIKH":
        if (ratingListener != null) ratingListener.handleGameList(json);
        break;
      case "AiJ4iAvlwm":
        if (engineClient != null) engineClient.onResponse(json);
        break;
      // the timed run of problems
      case "wIQ04iJFKfivMlDk9":
      case "wIQ04iJFKfiviAYD":
        if (problemManager == null) break;
        // With a reason the run is aborted; otherwise it is taken as started.
        if (has(data, "reason")) {
          problemManager.handleAbort(json);
        } else {
          problemManager.handleStarted(json);
        }
        break;
      case "wIQ04iJFKfivg4i4w9":
        if (problemManager != null) problemManager.handleResult(json);
        break;
      // Unknown types, and types whose manager is not registered, are dropped silently.
      default:
        break;
    }
  }
}
