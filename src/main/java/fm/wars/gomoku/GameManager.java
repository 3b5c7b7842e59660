/*
 * Runs one game session at a time as a process-wide singleton, between the network layer and the
 * screens. Server messages arrive through ServerConnection callbacks and the on*Json/handle*Json
 * methods, are decoded with Gson into the shared `game` and `playerIndex`, and are passed on to
 * the registered GameListener objects. User actions such as creating rooms, matching, moves,
 * resigning and timeouts go out through ServerConnection requests and sends. CPU games are built
 * on the device, and after each human move the manager asks the server for a CPU reply. The
 * manager also derives clock readings and a numeric result code from the move list, and caches the
 * JSON of finished games by id.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;

import fm.wars.shogiquest.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class GameManager implements ServerConnection.ConnectionListener {
  /**
   * The game being shown, or null when there is none; setGame, resumeGame, loadGame, restoreGame
   * and onGameJson each replace it whole. hasGame also requires exactly two players.
   */
  public Game game;
  /**
   * Seat of the logged-in user in `game`: 0 or 1, or -1 when the user is only watching. Only
   * setGame recomputes it, so setGameSilently, resumeGame and restoreGame leave it as it was for
   * the earlier game.
   */
  public int playerIndex;
  private ArrayList<GameListener> listeners = new ArrayList<>();
  private UserState user = UserState.getInstance();
  private Gson gson = new Gson();
  /**
   * Holds the raw JSON of finished games keyed by game id. loadGame fills it and findMatch reads
   * it, so reopening a finished game needs no server request.
   */
  ExpiringCache cache = new ExpiringCache(60 * 60 * 6L, 30);

  /**
   * Private, so the only instance is the one getInstance returns.
   */
  private GameManager() {
  }

  public static GameManager getInstance() {
    return SingletonHolder.instance;
  }

  /**
   * The class loader initializes this holder on the first getInstance call, so the instance is
   * created once and only when first needed.
   */
  private static class SingletonHolder {
    public static final GameManager instance = new GameManager();
  }

  public interface GameListener {
    void onGameOver(GameManager g);

    void onGameStarted(GameManager g);

    void onPlayerUpdated(Map<String, String> map);

    void onResultReason(GameManager g, String reason);

    void onTurnChanged(GameManager g);

    void onCountdown(GameManager g, int countdown);

    void onIllegalMove(GameManager g);

    void onSynced(GameManager g);

    void onWatchersChanged(GameManager g, int count);

    void onRoomUpdated(GameManager g, Map<String, String> map);

    void onMoveReceived(GameManager g, MoveMessage moveMessage);

    void onAborted(GameManager g);

    void onError(GameManager g, String str);

    void onRestarted(GameManager g);

    void onInvalidState(GameManager g);

    void onWaitingChanged(GameManager g, String gtype, int count);
  }

  /**
   * A listener that is already registered is ignored. Adding the first listener attaches this
   * manager to ServerConnection, so server callbacks are only routed here while someone is
   * listening.
   */
  public synchronized void addListener(GameListener l) {
    if (!this.listeners.contains(l)) {
      this.listeners.add(l);
      if (this.listeners.size() == 1) {
        ServerConnection.setListener(this);
      }
    }
  }

  /**
   * Every notify method walks the list from last to first, so the newest listener hears first. A
   * listener that removes itself from inside its callback does not make the loop skip the
   * listeners still to come, because only entries already visited shift.
   */
  private synchronized void notifyReason(String reason) {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onResultReason(this, reason);
    }
  }

  private synchronized void notifySynced() {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onSynced(this);
    }
  }

  private synchronized void notifyGameJoined() {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onGameStarted(this);
    }
  }

  private synchronized void notifyMoveReceived(MoveMessage move) {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onMoveReceived(this, move);
    }
  }

  private synchronized void notifyInvalidState() {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onInvalidState(this);
    }
  }

  private synchronized void notifyPlayerUpdated(Map<String, String> message) {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onPlayerUpdated(message);
    }
  }

  private synchronized void notifyError(String error) {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onError(this, error);
    }
  }

  private synchronized void notifyIllegalMove() {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onIllegalMove(this);
    }
  }

  private synchronized void notifyAborted() {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onAborted(this);
    }
  }

  private synchronized void notifyTurnChanged() {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onTurnChanged(this);
    }
  }

  private synchronized void notifyGameOver() {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onGameOver(this);
    }
  }

  private synchronized void notifyCountdown(int countdown) {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onCountdown(this, countdown);
    }
  }

  private synchronized void notifyRestarted() {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onRestarted(this);
    }
  }

  private synchronized void notifyRoomUpdated(Map<String, String> room) {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onRoomUpdated(this, room);
    }
  }

  private synchronized void notifyWaiting(String gtype, int count) {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onWaitingChanged(this, gtype, count);
    }
  }

  private synchronized void notifyWatchersChanged(int count) {
    for (int i = this.listeners.size() - 1; i >= 0; i--) {
      this.listeners.get(i).onWatchersChanged(this, count);
    }
  }

  /**
   * Removing the last listener detaches this manager from ServerConnection and disconnects. When
   * the list is already empty, nothing happens.
   */
  public synchronized void removeListener(GameListener l) {
    if (this.listeners.size() != 0) {
      this.listeners.remove(l);
      if (this.listeners.size() == 0) {
        ServerConnection.clearListener();
        ServerConnection.disconnect();
      }
    }
  }

  public synchronized void createRoom(
      String gtype,
      String phrase,
      int timeBase,
      int timeIncrement,
      int timeLeft,
      String handicap,
      String rule
  ) {
    // Does nothing when the user is not logged in. The three privacy flags are packed as bits:
    // stats 1, name 2, watchers 4. Hiding stats and watchers therefore gives 1 + 4 = 5.
    if (user.isLoggedIn()) {
      int hide = (user.hideOpponentStats ? 1 : 0)
              + 2 * (user.hideOpponentName ? 1 : 0)
              + 4 * (user.hideWatchers ? 1 : 0);
      // Drops the previous game so hasGame is false until the server's reply installs the new one.
      clearGame();
      ServerConnection.request("MlDk9", new RoomRequest(
          user.userId,
          user.token,
          gtype,
          phrase,
          timeBase,
          timeIncrement,
          timeLeft,
          handicap,
          rule,
          hide,
          user.boardAndStones
      ));
    }
  }

  /**
   * Returns false when the user is only watching, when the game has a non-empty phrase, or when
   * the other seat's id starts with ":". `playerIndex ^ 1` flips the seat: 0 gives 1 and 1 gives
   * 0.
   */
  public boolean isOpponentHuman() {
    if (playerIndex < 0)
      return false;
    if (game.phrase != null && game.phrase.length() > 0)
      return false;
    return !getPlayer(playerIndex ^ 1).id.startsWith(":");
  }

  public synchronized void startDelayedGame(
      String gtype,
      String myName,
      int cpuNumber,
      String cpuLevel,
      String opponentName,
      String opponentAvatar,
      String opponentDesc,
      String opponentMessage,
      String opponentWinMessage,
      String opponentDrawMessage,
      String opponentLossMessage,
      int myTeban
  ) {
    // The game is built now but installed later. It is final so that the posted Runnable can
    // capture it.
    final Game game = buildGame(
        gtype,
        myName,
        cpuNumber,
        cpuLevel,
        opponentName,
        opponentAvatar,
        opponentDesc,
        opponentMessage,
        opponentWinMessage,
        opponentDrawMessage,
        opponentLossMessage,
        myTeban
    );
    // Hand the new game to the listeners after a short delay.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // setGame fires onGameStarted, and resumeGame then fires onTurnChanged. This order lets
        // listeners set up the board before the first turn. `new Handler()` binds to the calling
        // thread's Looper, so this runs on that thread after the current call returns.
        GameManager.this.setGame(game);
        GameManager.this.resumeGame(game);
      }
    }, 1L);
  }

  private Game buildGame(
      String gtype,
      String myName,
      int cpuNumber,
      String cpuLevel,
      String opponentName,
      String opponentAvatar,
      String opponentDesc,
      String opponentMessage,
      String opponentWinMessage,
      String opponentDrawMessage,
      String opponentLossMessage,
      int myTeban
  ) {
    // A random UUID gives each local game an id that cannot match a server game or a cached entry.
    String gameId = UUID.randomUUID().toString();
    // "[you]" marks the local human. getOpponent finds the CPU by looking for this marker.
    Player self = new Player("[you]", myName);
    // The CPU level doubles as the opponent's player id.
    Player opponent = new Player(
        cpuLevel,
        opponentName,
        opponentAvatar,
        opponentDesc,
        opponentMessage,
        opponentWinMessage,
        opponentDrawMessage,
        opponentLossMessage
    );
    self.avatar = user.getAvatarId();
    // Seat 0 moves first, because currentTurn is the move count's parity. myTeban 0 puts the user
    // in seat 0, and any other value puts the CPU there.
    Player[] players = {myTeban == 0 ? self : opponent, myTeban == 0 ? opponent : self};
    Game game = new Game(gtype, gameId, cpuNumber, cpuLevel, players);
    return game;
  }

  public synchronized void onWaitingJson(String json) {
    // Passes on the waiting count for one game type. It does not touch `game`.
    WaitingMessage waitingMessage = gson.fromJson(json, WaitingMessage.class);
    notifyWaiting(waitingMessage.gtype, waitingMessage.waiting);
  }

  public synchronized void onTimeJson(String json) {
    TimeUpdate message = gson.fromJson(json, TimeUpdate.class);
    // Watcher counts for any game other than the current one are dropped.
    if (!this.hasGame() || !this.game.id.equals(message.id))
      return;
    notifyWatchersChanged(message.num);
  }

  public synchronized void onRoomJson(String json) {
    Map<String, String> map = gson.fromJson(json, HashMap.class);
    notifyRoomUpdated(map);
  }

  @Override
  public synchronized void onReset() {
    notifyRestarted();
  }

  /**
   * Despite its name, opponentId is compared with game.id and sent as the "id" of a game request.
   * When it names the finished game already held, that game is announced again with no request.
   */
  public synchronized void findMatch(String gtype, String opponentId, String phrase) {
    if (opponentId != null && isFinishedGame(opponentId)) {
      this.notifyGameJoined();
      this.notifyTurnChanged();
      return;
    }

    Map<String, String> request = new HashMap<>();
    this.clearGame();

    // A null id means matchmaking. It is sent only when logged in; otherwise the game is just
    // cleared.
    if (opponentId == null) {
      if (user.isLoggedIn()) {
        this.clearGame();
        ServerConnection.request("MlDk9", new MatchRequest(
            gtype,
            user.userId,
            user.token,
            phrase,
            user.hideOpponentStats ? 1 : 0
        ));
      }
      return;
    }
    // A cache hit installs the finished game at once through loadGame, with no network round trip.
    String json = cache.get(opponentId);
    if (json != null) {
      this.loadGame(json);
      return;
    }

    // Credentials are attached only when logged in, so a logged-out user can still ask for a game
    // by id.
    request.put("id", opponentId);
    if (user.isLoggedIn()) {
      request.put("user_id", user.userId);
      request.put("token", user.token);
    }
    ServerConnection.request("JlMA", request);
  }

  private synchronized boolean isFinishedGame(String opponentId) {
    return hasGame()
        && opponentId.equals(game.id)
        && game.finished;
  }

  public synchronized void loadGame(String json) {
    Game g = this.gson.fromJson(json, Game.class);
    // When the decoded game carries an error, setGame only notifies the error. After findMatch,
    // `game` then stays null.
    this.setGame(g);
    // A finished game no longer changes, so its JSON can be reused for later requests for the same
    // id. A game refused with an error is neither held nor cached.
    if (g.error == null && g.finished)
      this.cache.put(g.id, json);
  }

  public synchronized void onSyncJson(String json) {
    // The payload is ignored; only the fact that a sync arrived is passed on.
    notifySynced();
  }

  /**
   * Replaces the game with no notification and without recomputing playerIndex.
   */
  public void setGameSilently(Game g) {
    this.game = g;
  }

  public void setGame(Game g) {
    // An error reply leaves both `game` and `playerIndex` as they were.
    if (g.error != null) {
      notifyError(g.error);
    } else {
      this.game = g;
      // Any user id that matches neither seat leaves -1, the watcher value.
      this.playerIndex = -1;
      if (g.players[0].id.equals(user.userId))
        this.playerIndex = 0;
      else if (this.game.players[1].id.equals(user.userId))
        this.playerIndex = 1;
      this.notifyGameJoined();
    }
  }

  public void resumeGame(Game g) {
    // A missing move array becomes empty, so that currentTurn, computeClocks and addMove can read
    // `moves.length`.
    if (g.position.moves == null) {
      g.position.moves = new Move[0];
    }
    game = g;
    notifyTurnChanged();
  }

  public synchronized void resumeGameJson(String json) {
    Game g = gson.fromJson(json, Game.class);
    resumeGame(g);
  }

  /**
   * Installs a finished game and fires onGameOver. It then evicts per-player entries, keyed by
   * player id and game type, from SessionManager and GameStatusManager.
   */
  public synchronized void restoreGame(String json) {
    Game g = gson.fromJson(json, Game.class);
    game = g;
    notifyGameOver();
    for (Player p : g.players) {
      SessionManager.getInstance().evict(p.id, g.gtype);
      GameStatusManager.getInstance().clearCache(p.id, g.gtype);
    }
  }

  @Override
  public synchronized void onStatus(int countdown) {
    notifyCountdown(countdown);
  }

  public void onGameJson(String msg) {
    // Takes the server's copy of the game whole and reports an illegal move. playerIndex is left
    // unchanged.
    game = gson.fromJson(msg, Game.class);
    notifyIllegalMove();
  }

  /**
   * Rebuilds both clocks by replaying the moves. moveCount -1 means all moves; any other value
   * must not exceed the number of moves. With no game, both array entries are null. Each side
   * starts with tcb extra and tcs remaining. Every move without a status adds tci extra. A move's
   * t + delay is taken from a fresh tcs, and any overrun comes out of extra.
   */
  public synchronized PlayerClock[] computeClocks(int moveCount) {
    PlayerClock clocks[] = new PlayerClock[2];

    if (!hasGame())
      return clocks;

    int extraTime[] = new int[2];
    extraTime[0] = extraTime[1] = game.tcb;
    int remainingTime[] = new int[2];
    remainingTime[0] = remainingTime[1] = game.tcs;

    if (moveCount == -1) {
      moveCount = game.position.moves.length;
    }
    for (int i = 0; i < moveCount; i++) {
      int who = i & 1;
      // Worked example with tcb=600, tcs=30, tci=10. Move 0 has no status and t=40, so extra[0]
      // becomes 610. remaining[0] is 30-40 = -10, so 10 is taken from extra, leaving extra 600 and
      // remaining 0.
      if (game.position.moves[i].s == null) {
        extraTime[who] += game.tci;
      }
      long totalTime = game.position.moves[i].t + game.position.moves[i].delay;
      remainingTime[who] = game.tcs;
      remainingTime[who] -= totalTime;
      if (remainingTime[who] < 0) {
        extraTime[who] += remainingTime[who];
        remainingTime[who] = 0;
      }
      // A move timed out on empties that side's clock completely.
      if ("LOSE:TIMEUP".equals(game.position.moves[i].s)) {
        extraTime[who] = 0;
        remainingTime[who] = 0;
      }
    }
    // The side to move at moveCount sees a full tcs. When the position is the latest one, the
    // pending game.delay is charged too. For example, tcs=30 and delay=5 show 25 remaining.
    int who = moveCount & 1;
    remainingTime[who] = game.tcs;
    if (moveCount == game.position.moves.length) {
      if (game.tcs > 0) {
        remainingTime[who] -= game.delay;
        if (remainingTime[who] < 0) {
          extraTime[who] += remainingTime[who];
          remainingTime[who] = 0;
        }
      } else {
        // With no per-move time (tcs 0), the pending delay comes straight out of the extra time.
        extraTime[who] -= game.delay;
      }
    }
    for (int i = 0; i < 2; i++) {
      PlayerClock clock = new PlayerClock();
      clock.extraTime = extraTime[i];
      clock.remainingTime = remainingTime[i];
      clocks[i] = clock;
    }
    return clocks;
  }

  public void clearGame() {
    this.game = null;
  }

  /**
   * The two-player check protects every later `players[0]` / `players[1]` access.
   */
  public synchronized boolean hasGame() {
    return this.game != null
        && this.game.players != null
        && this.game.players.length == 2;
  }

  public synchronized int currentTurn() {
    if (!this.hasGame())
      return -1;
    // Parity of the move count: with 3 moves, seat 1 is to move. -1 means there is no game.
    return this.game.position.moves.length & 1;
  }

  public synchronized void onTimeout(int i, int num) {
    // Only the side to move can lose on time. A finished game is left alone. The ply sent is the
    // current move count, which is the index the timeout move takes.
    if (i != this.currentTurn())
      return;
    if (this.game == null || this.game.finished)
      return;
    ServerConnection.send("MI0A", new MoveRequest(game.id, this.user.userId, this.game.position.moves.length, null, "LOSE:TIMEUP", num));
  }

  public synchronized void resign(int num) {
    if (this.game != null && !this.game.finished) {
      // Marks the user's resignation as a status-only move with no move text at the next ply. A
      // finished game is left alone.
      ServerConnection.send("MI0A", new MoveRequest(game.id, this.user.userId, this.game.position.moves.length, null, "LOSE:RESIGN", num));
    }
  }

  // Result code: 10000 / 20000 name the winning side (30000 when unknown),
  // the thousands digit names the reason.
  public synchronized int getResultCode() {
    // Seat 0 winning gives 10000 and seat 1 winning gives 20000. WIN means the last mover won, and
    // the last mover is seat 0 when the length is odd. For example, 5 moves ending "LOSE:TIMEUP"
    // gives 20000 + 2000 = 22000. Games that are unfinished or empty, or whose last move has no
    // status, give 30000.
    if (hasGame()) {
      Position position = game.position;
      if (position != null) {
        Move[] moves = position.moves;
        if (moves != null && moves.length != 0 && game.finished) {
          String status = moves[moves.length - 1].s;
          if (status == null) {
            return 30000;
          }
          int code = 0;
          // A draw leaves the side digit at 0. Repetition gives 1000, too-long gives 2000, and any
          // other draw gives 0.
          if (Pattern.matches("^DRAW.*", status)) {
            if (Pattern.matches("^DRAW:REPETITION", status)) {
              code = 1000;
            } else if (Pattern.matches("^DRAW:TOO_LONG", status)) {
              code = 2000;
            }
          } else {
            if (Pattern.matches("^WIN.*", status)) {
              if ((moves.length & 1) == 0) {
                code = 1;
              }
              code = (code + 1) * 10000;
            } else if (Pattern.matches("^LOSE.*", status)) {
              if ((moves.length & 1) != 0) {
                code = 1;
              }
              code = (code + 1) * 10000;
            }
            // Pattern.matches tests the whole string. RESIGN and TIMEUP may sit anywhere after a
            // colon, but the later reasons must end the status.
            if (Pattern.matches(".*:RESIGN.*", status)) {
              code += 1000;
            } else if (Pattern.matches(".*:TIMEUP.*", status)) {
              code += 2000;
            } else if (Pattern.matches(".*:DISCONNECT", status)) {
              code += 3000;
            } else if (Pattern.matches(".*:PERPETUAL_CHECK", status)) {
              code += 4000;
            } else if (Pattern.matches(".*:TRY", status)) {
              code += 5000;
            } else if (Pattern.matches(".*:ILLEGAL", status)) {
              code += 7000;
            }
          }
          return code;
        }
      }
    }
    return 30000;
  }

  public void onMoveJson(String json) {
    // Only passes the move on. The game's move list is not changed here.
    MoveMessage move = gson.fromJson(json, MoveMessage.class);
    this.notifyMoveReceived(move);
  }

  public void resignLocal(int num) {
    // Finished is set before the move is appended, so an onLocalMove that follows is refused.
    game.finished = true;
    addLocalMove(null, "LOSE:RESIGN", num);
    notifyGameOver();
  }

  /**
   * Records a move in a local game. A missing or finished game triggers onInvalidState and records
   * nothing. A status ends the game; otherwise the turn passes and the CPU's reply is requested.
   */
  public synchronized void onLocalMove(String stoneList, String status, int num) {
    if (this.game == null || this.game.finished)
      notifyInvalidState();
    else {
      addLocalMove(stoneList, status, num);
      if (status != null) {
        game.finished = true;
        this.notifyGameOver();
      } else {
        this.notifyTurnChanged();
        requestCpuMove();
      }
    }
  }

  public synchronized void onAbortJson(String msg) {
    notifyAborted();
  }

  public String buildMailSubject(Context context) {
    String subject = context.getString(R.string.kif_mail_subject_format, Utils.getGameTypeName(context, game.gtype));
    for (int i = 0; i < 2; i++) {
      // The rating is truncated to an int, and 0 falls back to oldR. With players A at 1500 and B
      // at 1480, the result is the format text + " A(1500) VS B(1480)".
      int left = (int)game.players[i].rating;
      if (left == 0)
        left = (int)game.players[i].oldR;
      subject += i == 0 ? " " : " VS ";
      subject += game.players[i].name;
      subject += "(" + left + ")";
    }
    return subject;
  }

  public String getKifText() {
    // The fully qualified name reaches the top-level fm.wars.gomoku.Position, which the nested
    // GameManager.Position would otherwise hide.
    return fm.wars.gomoku.Position.toCsa(this);
  }

  public synchronized void submitMove(String move, String status, int num) {
    if (this.game == null || this.game.finished) {
      notifyInvalidState();
    } else {
      // The ply is captured before the move is appended, so it equals the index the new move
      // takes.
      int moveNo = this.game.position.moves.length;
      addLocalMove(move, status, num);
      notifyTurnChanged();
      fm.wars.gomoku.Position sb = new fm.wars.gomoku.Position();
      // The analysis runs on the game after the move is added. Its title, when present, replaces
      // the status that is sent.
      sb.analyze(this, -1, -1, null);
      String title = status;
      if (sb.analysis != null && sb.analysis.title != null)
        title = sb.analysis.title;
      // When the analysis produced move attributes, they travel as `attrs` in an
      // AttributedMoveMessage; otherwise a plain MoveRequest is sent.
      if (sb.analysis == null || sb.analysis.moves == null || sb.analysis.moves.size() <= 0) {
        ServerConnection.send("MI0A", new MoveRequest(this.game.id, this.user.userId, moveNo, move, title, num));
      } else {
        ServerConnection.send("MI0A", new AttributedMoveMessage(this.game.id, this.user.userId, moveNo, move, title, num, sb.analysis.moves));
      }
    }
  }

  private void addLocalMove(String move, String status, int num) {
    // `num` becomes the move's time `t`, which computeClocks charges to the mover.
    Move m = new Move(move, num, status);
    game.addMove(m);
    // Flags that the game was changed on the device.
    game.local = true;
  }

  public synchronized int getMoveCount() {
    if (!this.hasGame())
      return 0;
    if (this.game.position.moves == null)
      return 0;
    return this.game.position.moves.length;
  }

  /**
   * i is 1-based: -1 means the last move, 0 or an empty game gives null, and values past the end
   * are clamped. With 5 moves, getMove(7) returns moves[4].
   */
  public synchronized Move getMove(int i) {
    if (i == -1)
      i = this.getMoveCount();
    if (i == 0)
      return null;
    if (i > this.getMoveCount())
      i = this.getMoveCount();
    return this.game.position.moves[i - 1];
  }

  /**
   * team must be 0 or 1; it is not range-checked.
   */
  public synchronized Player getPlayer(int team) {
    if (!this.hasGame())
      return null;
    return this.game.players[team];
  }

  /**
   * Finds the seat opposite the "[you]" marker that buildGame sets. It returns null when no seat
   * has that marker, as in server games.
   */
  public Player getOpponent() {
    for (int i = 0; i < game.players.length; i++)
      if ("[you]".equals(game.players[i].id))
        return game.players[1 - i];
    return null;
  }

  public Boolean isCpuGame() {
    // cpuLevel is set by buildGame for local games.
    return game != null && game.cpuLevel != null;
  }

  public void requestCpuMove() {
    // Sends the full current move list with the game's type and CPU level. The checksum is fixed.
    String board = fm.wars.gomoku.Position.buildMoveList(this, this.getMoveCount(), -1, null);
    String checksum = "aiueo";
    Map<String, String> request = new HashMap<>();
    request.put("gtype", game.gtype);
    request.put("board", board);
    request.put("checksum", checksum);
    request.put("level", this.getCpuLevel());
    ServerConnection.send("kafJlMAvlwm", request);
  }

  public String getCpuLevel() {
    return game.cpuLevel;
  }

  public void sendBoard(String board, String checksum) {
    Map<String, String> request = new HashMap<>();
    request.put("gtype", "shogi");
    request.put("board", board);
    request.put("checksum", checksum);
    // "-" stands in for the user id when nobody is logged in.
    request.put("userId", this.user.isLoggedIn() ? this.user.userId : "-");
    ServerConnection.send("JlMAv94iD", request);
  }

  public synchronized void leave(String gameId, String userId, String token) {
    // A null game id sends the user's own id, but only when no game is held. A held game makes the
    // call a no-op.
    if (gameId == null) {
      if (this.hasGame())
        return;
      Map<String, String> request = new HashMap<>();
      request.put("id", this.user.userId);
      ServerConnection.send("MlDk9FklikAQ", request);
      return;
    }
    // A finished game that is already held needs no leave request.
    if (this.hasGame() && this.game.id.equals(gameId) && this.game.finished) {
      return;
    }
    Map<String, String> request = new HashMap<>();
    request.put("id", gameId);
    if (userId != null)
      request.put("userId", userId);
    ServerConnection.send("JlMAFwDIa", request);
  }

  public synchronized boolean isPlayersTurn(String userId) {
    // True only for an unfinished game in which the given id holds the seat whose turn it is.
    // Watchers and a null id never match.
    boolean haveActiveGame =
        hasGame() &&
        !game.finished;
    if (!haveActiveGame) {
      return false;
    }
    int turn = this.currentTurn();
    if (turn == -1)
      return false;

    return turn == indexOfPlayer(userId);
  }

  public synchronized boolean containsPlayer(String id) {
    return indexOfPlayer(id) != -1;
  }

  public synchronized void onPlayerJson(String json) {
    Map<String, String> message = gson.fromJson(json, HashMap.class);
    String id = message.get("id");
    // The "id" key is compared with the game id, so updates for any other game are dropped.
    if (id == null || !hasGame() || !id.equals(game.id))
      return;
    notifyPlayerUpdated(message);
  }

  public synchronized int indexOfPlayer(String userId) {
    if (!this.hasGame()) {
      return -1;
    }
    if (userId == null) {
      return -1;
    }
    // Matches on player id, not name; -1 covers a missing game, a null id and no match.
    for (int i = 0; i < this.game.players.length; i++)
      if (game.players[i].id.equals(userId))
        return i;
    return -1;
  }

  public void handleMoveJson(String json) {
    Map<String, String> message = gson.fromJson(json, HashMap.class);
    String entry = message.get("move");
    String status = message.get("finalStatus");
    // A final status with a missing or empty move is treated as a resignation. For example, a
    // finalStatus with move "" becomes "LOSE:RESIGN".
    if (status != null && (entry == null || entry.isEmpty())) {
      status = "LOSE:RESIGN";
    }
    if ("LOSE:RESIGN".equals(status)) {
      game.finished = true;
      // Received moves are recorded with time 0.
      addLocalMove(null, status, 0);
      notifyGameOver();
    } else {
      addLocalMove(entry, status, 0);
      // Any other status still records the accompanying move before ending the game.
      if (status != null) {
        game.finished = true;
        notifyGameOver();
      } else {
        notifyTurnChanged();
      }
    }
  }

  public synchronized void handleReasonJson(String json) {
    ReasonMessage message = gson.fromJson(json, ReasonMessage.class);
    notifyReason(message.reason);
  }

  static String formatWinText(Context context, Achievement achievement) {
    String type = achievement.key;
    int value = achievement.v;
    // Keys containing "_num" use the count format; all others use the win format.
    if (type.contains("_num")) {
      return context.getString(R.string.num_format, value);
    }
    return context.getString(R.string.win_format, value);
  }

  static String achievementTweetText(Context context, Achievement achievement) {
    String packageName = context.getPackageName();
    String achievementFormatId = "achievementTweetFormat_" + achievement.key;
    // Looks up the string resource named "achievementTweetFormat_" + key. An identifier of 0 means
    // no such resource, and "?" is returned instead.
    int achievementFormatIdentifier = context.getResources().getIdentifier(achievementFormatId, "string", packageName);
    if (achievementFormatIdentifier == 0)
      return "?";
    return context.getString(achievementFormatIdentifier, achievement.v);
  }

  static String achievementTypeText(Context context, Achievement achievement) {
    String packageName = context.getPackageName();
    String achievementFormatId = "achievementType_" + achievement.key;
    // The same lookup under "achievementType_" + key, but the resource is used without a format
    // argument.
    int achievementFormatIdentifier = context.getResources().getIdentifier(achievementFormatId, "string", packageName);
    if (achievementFormatIdentifier == 0)
      return "?";
    return context.getString(achievementFormatIdentifier);
  }

  class Player {
    public String id;
    public String name;
    public float rating;
    public float oldR;
    public float newR;
    public int dan;
    public int oldD;
    public int newD;
    public int oldW;
    public int left;
    public String avatar;
    public String description;
    public String message;
    public String winMessage;
    public String drawMessage;
    public String lossMessage;
    public Achievement achieve;

    public Player(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public Player(
        String id,
        String name,
        String avatar,
        String description,
        String message,
        String winMessage,
        String drawMessage,
        String lossMessage
    ) {
      this.id = id;
      this.name = name;
      this.avatar = avatar;
      this.description = description;
      this.message = message;
      this.winMessage = winMessage;
      this.drawMessage = drawMessage;
      this.lossMessage = lossMessage;
    }
  }

  class Achievement {
    public String key;
    public int v;
    public String avatar;
  }

  /**
   * A new Position starts with an empty move array, so a locally built game begins at move 0.
   */
  class Position {
    public String startPos;
    public Move[] moves;
    public String handicap;
    public String rule;
    public Map<Integer, Move[]> illegal;

    public Position() {
      this.moves = new Move[0];
    }
  }

  /**
   * RoomRequest fills tcb, tci and tcs from the base time, increment and time left. computeClocks
   * reads them together with `delay`.
   */
  class Game {
    public String id;
    public String gtype;
    public int cpuNumber;
    public String cpuLevel;
    public Player[] players;
    public Position position;
    public String frozen;
    public boolean finished;
    public String handicap;
    public String phrase;
    public int tcb;
    public int tcs;
    public int delay;
    public int tci;
    public int maxIllegal;
    public int[] remIllegal;
    public boolean local;
    public long startTime;
    public String error;

    public Game(String gtype, String id, int cpuNumber, String cpuLevel, Player[] players) {
      this.gtype = gtype;
      this.id = id;
      this.cpuNumber = cpuNumber;
      this.cpuLevel = cpuLevel;
      this.players = players;
      this.position = new Position();
      // startTime is stamped when a game is built on the device.
      this.startTime = Utils.now();
    }

    /**
     * Copies the moves into an array one longer. The whole array is replaced, so references to the
     * old array do not see the new move.
     */
    public void addMove(Move m) {
      Move[] moves = this.position.moves;
      int moveNo = moves.length;
      Move[] newMoves = new Move[moveNo + 1];
      for (int i = 0; i < moveNo; i++)
        newMoves[i] = this.position.moves[i];
      newMoves[moveNo] = m;
      this.position.moves = newMoves;
    }

    /**
     * Only the player's name is lower-cased, so `username` must already be lower case to match.
     * Null seats are skipped.
     */
    public int tebanOfPlayer(String username) {
      for (int i = 0; i < 2; i++) {
        if (this.players[i] != null && this.players[i].name.toLowerCase().equals(username)) {
          return i;
        }
      }
      return -1;
    }
  }

  // Field names are the server's JSON keys.
  class Move {
    public String m;
    public int t;
    public int delay;
    public boolean check;
    public String s;
    public String capture;

    /**
     * delay, check and capture keep their defaults (0, false, null).
     */
    public Move(String move, int time, String status) {
      this.m = move;
      this.t = time;
      this.s = status;
    }
  }

  class ReasonMessage {
    String reason;

    ReasonMessage() {
    }
  }

  class MoveMessage {
    String move;
    String checksum;
    int score;

    MoveMessage() {
    }
  }

  class RoomRequest {
    public String id;
    public String token;
    public String gtype;
    public String phrase;
    public int tcb;
    public int tci;
    public int tcs;
    public String rule;
    public String handicap;
    public int auth;
    public int hide;
    public int avatarL;
    public int board;

    public RoomRequest(String id, String token, String gtype, String phrase, int timeBase, int timeIncrement, int timeLeft, String handicap, String rule, int hide, int board) {
      this.id = id;
      this.token = token;
      this.gtype = gtype;
      this.phrase = phrase;
      this.tcb = timeBase;
      this.tci = timeIncrement;
      this.tcs = timeLeft;
      // An empty rule or handicap is sent as null; null and non-empty values pass through
      // unchanged.
      this.rule = (rule == null || rule.length() != 0) ? rule : null;
      this.handicap = (handicap == null || handicap.length() != 0) ? handicap : null;
      this.avatarL = 0;
      this.hide = hide;
      this.board = board;
      // auth is always sent as 1, and avatarL ends up as 2.
      this.auth = 1;
      this.avatarL = 2;
    }
  }

  class MatchRequest {
    public String gtype;
    public String userId;
    public String token;
    public String phrase;
    public int hideStats;
    public MatchRequest(String gtype, String userId, String token, String phrase, int hideStats) {
      this.gtype = gtype;
      this.userId = userId;
      this.token = token;
      this.phrase = phrase;
      this.hideStats = hideStats;
    }
  }

  // Field names are the server's JSON keys.
  class MoveRequest {
    public String game_id;
    public String player_id;
    public int ply;
    public String m;
    public String s;
    public int t;

    public MoveRequest(String gameId, String playerId, int length, String move, String status, int num) {
      this.game_id = gameId;
      this.player_id = playerId;
      this.ply = length;
      this.m = move;
      this.s = status;
      this.t = num;
    }
  }

  /**
   * Same fields as MoveRequest plus `attrs`, the move attributes from the analysis in submitMove.
   */
  class AttributedMoveMessage extends MoveRequest {
    public List<String> attrs;
    public AttributedMoveMessage(String gameId, String playerId, int length, String move, String status, int num, List<String> attrs) {
      super(gameId, playerId, length, move, status, num);
      this.attrs = attrs;
    }
  }

  class WaitingMessage {
    public String gtype;
    public int waiting;
  }

  class TimeUpdate {
    public String id;
    public int num;
  }
}
