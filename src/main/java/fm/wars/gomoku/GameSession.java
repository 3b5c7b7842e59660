/*
 * Keeps the current game state for the app, sends game requests over the shared server connection
 * and tells registered listeners about loaded, updated, ended and failed games. Incoming JSON is
 * parsed into GameState; a successful update replaces currentGame, and finished games are cached
 * by id so fetchGame can answer them without a send. The first addListener takes the connection
 * and registers this session, and removing the last listener unregisters and releases it, so a
 * listener must be added before any request is sent. Methods that read currentGame._id need a game
 * to be loaded first.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameSession implements ServerConnection.ConnectionListener {
    public static GameSession getInstance() {
        return GameSession.SingletonHolder.INSTANCE;
    }

    /**
     * Gson fills this from the server's game JSON; a non-null error makes handleGameUpdate report
     * it instead of loading the game.
     */
    class GameState {
        public int ptype;

        public String pdata;
        public int limit;
        public boolean live;
        public String _id;
        public String userId;
        public String gtype;
        public float oldUR;
        public float newUR;
        public int ploss;
        public int pwin;
        public int newUWin;
        public String pId;
        public float oldPR;
        public float newPR;
        public float rdiff;
        public int result;
        public int ago;
        public String error;
        public int isotope;
    }

    public interface GameListener {
        void onGameUpdated(GameSession self);

        void onGameError(GameSession self, String error);
        void onGameEnded(GameSession self, String reason);
        void onGameLoaded(GameSession self);
    }

    class ReasonResponse {
        String reason;
    }

    private ArrayList<GameListener> listeners = new ArrayList<>();

    private ServerConnection socket;
    private Gson gson = new Gson();

    /**
     * Every notify loop runs from the last listener to the first, so a listener that removes
     * itself in its callback only shifts entries already visited, and none is skipped.
     */
    private synchronized void notifyEnded(String reason) {
        for(int i = listeners.size()-1; i>=0; i--) {
            GameListener l = listeners.get(i);
            l.onGameEnded(this, reason);
        }
    }

    @Override
    public synchronized void onConnectionChanged(int connectedClients) {
    }

    @Override
    public synchronized void onConnectionClosed() {

    }

    private synchronized void notifyError(String s) {
        for(int i = listeners.size()-1; i>=0; i--) {
            GameListener l = listeners.get(i);
            l.onGameError(this, s);
        }
    }

    private synchronized void notifyUpdated() {
        for(int i = listeners.size()-1; i>=0; i--) {
            GameListener l = listeners.get(i);
            l.onGameUpdated(this);
        }
    }

    public synchronized void addListener(GameListener socketListener) {
        if(!listeners.contains(socketListener)) {
            listeners.add(socketListener);
            // Only the first listener takes and registers the connection; later listeners share
            // it.
            if(listeners.size() == 1) {
                socket = ServerConnection.getInstance();
                socket.registerGameSession(this);
            }
        }
    }

    public synchronized void createGame(String gtype) {
        // Without a login nothing is sent and currentGame is kept.
        if(!UserState.getInstance().isLoggedIn()) {
            return;
        }
        // The old game is dropped first, so currentGame stays null until a reply is handled.
        clearCurrentGame();
        Map<String, String> params = new HashMap<>();

        params.put("gtype", gtype);
        params.put("userId", UserState.getInstance().userId);
        params.put("token", UserState.getInstance().token);

        socket.send("wIQ04iJvMlDk9", params);
    }

    /**
     * Unlike createGame, this checks no login and keeps currentGame.
     */
    public synchronized void requestGame(String gtype) {
        Map<String, String> params = new HashMap<>();
        params.put("gtype", gtype);
        params.put("userId", UserState.getInstance().userId);
        params.put("token", UserState.getInstance().token);

        socket.send("wIQ04iJvMlDk9" +
                "FklikAQ", params);

    }

    public GameState currentGame;

    public void clearCurrentGame() {
        currentGame = null;
    }

    public synchronized void abortGame(String reason) {
        // Nothing is sent when the game has no id; otherwise live is cleared locally before the
        // abort message with the reason goes out.
        if(currentGame._id != null) {
            currentGame.live = false;
            Map<String, String> params = new HashMap<>();
            params.put("_id", currentGame._id);
            params.put("s", reason);
            socket.send("wIQ04iJvgl4QAn", params);
        }
    }

    public synchronized void fetchGame(String gameId) {
        // A cached game is handled through handleGameUpdate at once, so onGameLoaded fires before
        // fetchGame returns.
        String g = cache.get(gameId);
        if(g != null) {
            handleGameUpdate(g);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("_id", gameId);
        socket.send("wIQ04iJvJlMA", params);
    }

    ExpiringCache cache = new ExpiringCache(100, 50);

    public synchronized void handleEndReason(String json) {
        ReasonResponse resp = gson.fromJson(json, ReasonResponse.class);

        notifyEnded(resp.reason);
    }

    public synchronized void handleGameUpdate(String json) {

        GameState g = gson.fromJson(json, GameState.class);

        if(g.error != null) {
            notifyError(g.error);

        } else {
            if (!g.live) {
                // cache the non-live games
                cache.put(g._id, json);
            }
            // currentGame is replaced only on success; an error leaves the previous game in place.
            currentGame = g;

            for(int i = listeners.size()-1; i>=0; i--) {
                GameListener l = listeners.get(i);
                l.onGameLoaded(this);
            }
        }
    }

    public synchronized void setGame(String g) {
        // Unlike handleGameUpdate, this skips the error check and the cache, and notifies
        // onGameUpdated instead of onGameLoaded.
        currentGame = gson.fromJson(g, GameState.class);

        notifyUpdated();
    }

    public synchronized void refreshGame() {
        if(currentGame._id != null) {
            Map<String, String> params = new HashMap<>();
            params.put("_id", currentGame._id);
            socket.send("wIQ04iJva4iJ", params);
        }
    }

    public synchronized void removeListener(GameListener socketListener) {
        // Returning early on an empty list keeps the connection from being released twice.
        if(listeners.size() == 0) return;
        listeners.remove(socketListener);
        if(listeners.size() == 0) {
            socket.unregisterGameSession();
            socket.release();
        }
    }

    public synchronized void leaveGame() {
        if(currentGame._id != null) {
            currentGame.live = false;
            Map<String, String> params = new HashMap<>();
            params.put("_id", currentGame._id);
            socket.send("wIQ04iJvwIQ0An", params);
        }
    }

    private GameSession() {}

    private static class SingletonHolder {
        public static final GameSession INSTANCE = new GameSession();
    }
}
