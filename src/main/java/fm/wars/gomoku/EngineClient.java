/*
 * Requests analysis of an SFEN position over the shared server connection and passes each parsed
 * reply to every registered listener. Replies without an error are cached by SFEN, so a repeated
 * request is answered without a send. Delivery is held back until a minimum delay after the latest
 * request has passed. The connection is taken when the first listener is added and released when
 * the last is removed, so addListener must come before requestAnalysis.
 */
package fm.wars.gomoku;

import android.os.Handler;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EngineClient implements ServerConnection.ConnectionListener {
    public static EngineClient getInstance() {
        return EngineClient.SingletonHolder.INSTANCE;
    }

    /**
     * Gson fills this from the reply JSON; a non-null error keeps the reply out of the cache.
     */
    class AnalysisResponse {
        public String sfen;
        public int score;
        public String move;
        public String error;

    }

    public interface AnalysisListener {
        void onAnalysisResult(EngineClient self, AnalysisResponse resp);
    }

    private ArrayList<AnalysisListener> listeners = new ArrayList<>();

    private ServerConnection connection;
    private Gson gson = new Gson();

    @Override
    public synchronized void onConnectionChanged(int connectedClients) {
    }

    @Override
    public synchronized void onConnectionClosed() {

    }

    public synchronized void addListener(AnalysisListener t) {
        if(!listeners.contains(t)) {
            listeners.add(t);
            if(listeners.size() == 1) {
                connection = ServerConnection.getInstance();
                connection.registerEngineClient(this);
            }
        }
    }

    /**
     * Time of the latest requestAnalysis, which deliverResult uses to work out how much longer to
     * wait.
     */
    long lastRequestTime;

    public synchronized void requestAnalysis(String sfen, String id) {
        lastRequestTime = Utils.now();
        // A cache hit still goes through deliverResult, so it gets the same delay as a server
        // reply.
        String result = cache.get(sfen);
        if(result != null) {
            deliverResult(result);
            return;
        }
        Map<String, String> params = new HashMap<>();

        params.put("sfen", sfen);
        // _id is optional and is left out when null.
        if(id != null) params.put("_id", id);
        connection.send("AiJ4iAvlwm", params);

    }

    ExpiringCache cache = new ExpiringCache(100, 50);

    public synchronized void onResponse(String s) {
        AnalysisResponse resp = gson.fromJson(s, AnalysisResponse.class);

        if(resp.error == null) {
            cache.put(resp.sfen, s);
        }
        deliverResult(s);
    }

    synchronized void deliverResult(String s) {
        final EngineClient client = this;
        final AnalysisResponse resp = gson.fromJson(s, AnalysisResponse.class);

        long now = Utils.now();
        long diff = now - lastRequestTime;
        // answer no sooner than 300 ms after the request
        long remaining = Math.max(0L, 300L - Math.max(0L, diff));
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The list is read when the runnable runs, so listeners removed during the delay
                // get nothing. It is walked from the end under the client's lock, so a listener
                // may remove itself in its callback.
                synchronized (client) {
                    for(int i = listeners.size() - 1; i >= 0; --i) {
                        listeners.get(i).onAnalysisResult(client, resp);
                    }
                }
            }
        }, remaining);
    }

    public synchronized void removeListener(AnalysisListener t) {
        if(listeners.size() == 0) return;
        listeners.remove(t);
        if(listeners.size() == 0) {
            connection.unregisterEngineClient();
            connection.release();
        }
    }

    private EngineClient() {}

    private static class SingletonHolder {
        public static final EngineClient INSTANCE = new EngineClient();
    }
}
