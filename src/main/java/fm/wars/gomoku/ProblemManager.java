/*
 * Runs timed problem sets against the server. It requests a set for a game type and level, submits
 * answers, and closes or finishes the set, telling listeners when a set starts, is aborted, fails
 * or returns a result. currentGame holds the set from the latest successful start and supplies the
 * id for each later message, so those sends do nothing until a set has started. busy is raised
 * when a start reply is handled and cleared by finishProblem. The first added listener registers
 * with the connection; removing the last one unregisters and releases it.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProblemManager implements ServerConnection.ConnectionListener {
    public static ProblemManager getInstance() {
        return ProblemManager.SingletonHolder.INSTANCE;
    }

    /**
     * Gson fills this from the start reply; a non-null error means the set did not start, and
     * currentGame is left as it was.
     */
    class ProblemSet {
        class ProblemEntry {
            public String data;
            public int isotope;
            public int remTime;
        }
        public String id;
        public ProblemEntry problems[];
        public int win;
        public String error;
    }

    class ProblemResult {
        public int rank;
        public int win;
        public float estimated;
    }


    public interface ProblemListener {
        void onStarted(ProblemManager self);
        void onAborted(ProblemManager problemManager, String reason);

        void onResult(ProblemManager self, ProblemResult result);
        void onError(ProblemManager self, String error);
    }

    class ReasonResponse {
        String reason;
    }

    private ArrayList<ProblemListener> listeners = new ArrayList<>();

    private boolean busy;

    private Gson gson = new Gson();


    @Override
    public synchronized void onConnectionChanged(int connectedClients) {
    }

    @Override
    public synchronized void onConnectionClosed() {

    }

    public synchronized void addListener(ProblemListener socketListener) {
        if(!listeners.contains(socketListener)) {
            listeners.add(socketListener);
            if(listeners.size() == 1) {
                ServerConnection.registerProblemManager(this);
            }
        }
    }

    public synchronized void requestProblems(String gtype, String level) {
        // Without a login nothing is sent and the current set is kept.
        if(!UserState.getInstance().isLoggedIn()) {
            return;
        }
        // Clearing first makes later submit, close and finish calls do nothing until a new set is
        // handled.
        clearCurrent();
        Map<String, String> params = new HashMap<>();

        params.put("gtype", gtype);
        params.put("userId", UserState.getInstance().userId);
        params.put("token", UserState.getInstance().token);
        params.put("level", level);

        ServerConnection.send("wIQ04iJFKfivMlDk9", params);
    }

    /**
     * Sent as an object rather than a parameter map; n carries the move number and remTime carries
     * the time passed to submitAnswer.
     */
    class AnswerRequest {
        public String gameId;
        public int n;
        public int result;
        public int remTime;
        public AnswerRequest(String gameId, int n, int result, int remTime) {
            this.gameId = gameId;
            this.n = n;
            this.result = result;
            this.remTime = remTime;
        }
    }


    public ProblemSet currentGame;

    public synchronized void submitAnswer(int moveNumber, int result, int time) {
        if(currentGame != null) {
            ServerConnection.send("wIQ04iJFKfiviAYD", new AnswerRequest(currentGame.id, moveNumber, result, time));
        }
    }

    public synchronized void closeProblem() {
        if(currentGame != null) {
            Map<String, String> params = new HashMap<>();
            params.put("gameId", currentGame.id);
            ServerConnection.send("wIQ04iJFKfivklikAQ", params);
        }
    }

    public void clearCurrent() {
        currentGame = null;
    }

    public synchronized void finishProblem(String reason) {
        if(currentGame != null) {
            // busy is cleared only when a set is current; with no set, this call changes nothing.
            busy = false;
            Map<String, String> params = new HashMap<>();
            params.put("gameId", currentGame.id);
            params.put("s", reason);
            ServerConnection.send("wIQ04iJFKfivg4i4w9", params);
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public synchronized void handleAbort(String s) {
        ReasonResponse resp = gson.fromJson(s, ReasonResponse.class);
        // Listeners are called in insertion order here, unlike the reverse walks in the other
        // managers.
        for(ProblemListener l : listeners) {
            l.onAborted(this, resp.reason);
        }
    }
    public synchronized void handleStarted(String msg) {
        // busy is set before the reply is checked, so it is true even when the start reply carries
        // an error.
        busy = true;

        ProblemSet pg = gson.fromJson(msg, ProblemSet.class);
        if(pg.error != null) {
            for(ProblemListener l : listeners) {
                l.onError(this, pg.error);
            }

        } else {
            currentGame = pg;
            for (ProblemListener l : listeners) {
                l.onStarted(this);
            }
        }
    }

    public synchronized void handleResult(String s) {
        ProblemResult resp = gson.fromJson(s, ProblemResult.class);

        for(ProblemListener l : listeners) {
            l.onResult(this, resp);
        }
    }

    public synchronized void removeListener(ProblemListener socketListener) {
        // An empty list returns early, so release is not repeated.
        if(listeners.size() == 0) return;
        listeners.remove(socketListener);
        if(listeners.size() == 0) {
            ServerConnection.unregisterProblemManager();
            ServerConnection.release();
        }
    }

    private ProblemManager() {
        new ExpiringCache(1000 * 100, 50);
    }

    private static class SingletonHolder {
        public static final ProblemManager INSTANCE = new ProblemManager();
    }
}
