/*
 * Process-wide singleton that relays report messages from the server to registered listeners. The
 * first listener added opens the ServerConnection and registers this object for connection events.
 * Removing the last listener clears that registration and disconnects, so the listener count
 * controls how long the connection lives. The dispatch methods parse JSON with Gson and pass the
 * error text or quota count to every listener. sendReport and requestReportQuota send their string
 * parameter maps as requests.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameNotifier implements ServerConnection.ConnectionListener {

    public interface GameEventListener {
      void onReportQuota(int quota);
      void onReportResult(String error);
    }

    // Field names match the JSON keys read by Gson.
    class GameMessage {
      public String userId;
      public String gtype;
      public int n;
    }

    private GameNotifier() {
    }

    private ArrayList<GameEventListener> listeners = new ArrayList<GameEventListener>();
    private Gson gson = new Gson();

    /**
     * The holder class defers building the instance until getInstance first runs, and class
     * initialisation creates it exactly once.
     */
    private static class SingletonHolder {
      public static final GameNotifier instance = new GameNotifier();
    }

    public static GameNotifier getInstance() {
      return SingletonHolder.instance;
    }

    public synchronized void addListener(GameEventListener l) {
      // Duplicates are ignored, so a listener added twice is notified once and the size-1 connect
      // check cannot fire again.
      if (!this.listeners.contains(l)) {
        this.listeners.add(l);
        if (listeners.size() == 1) {
          ServerConnection.connect();
          ServerConnection.setConnectionListener(this);
        }
      }
    }

    public synchronized void dispatchReportResult(String message) {
      // The message is parsed as a raw map; if the "error" key is absent, listeners receive null.
      Map<String, String> map = gson.fromJson(message, HashMap.class);
      for (GameEventListener l : this.listeners) {
        l.onReportResult(map.get("error"));
      }
    }

    public synchronized void dispatchReportQuota(String message) {
      // If the message has no "n" field, the int keeps its default of 0 and listeners receive
      // quota 0.
      GameMessage m = gson.fromJson(message, GameMessage.class);
      for (GameEventListener l : this.listeners) {
        l.onReportQuota(m.n);
      }
    }

    @Override
    public synchronized void onDisconnected() {
    }

    public synchronized void removeListener(GameEventListener l) {
      // The early return on an empty list stops a removal with nothing registered from
      // disconnecting again.
      if (this.listeners.size() == 0) {
        return;
      }
      this.listeners.remove(l);
      // Only the step down to zero listeners tears the connection down, and the connection
      // listener is cleared before disconnecting.
      if (this.listeners.size() == 0) {
        ServerConnection.clearConnectionListener();
        ServerConnection.disconnect();
      }
    }

    @Override
    public synchronized void onStatusChange(int status) {
    }

    void sendReport(String userId, String token, String opponentId, String gtype, String gameId, String reason, String detail) {
      Map<String, String> params = new HashMap();
      params.put("userId", userId);
      params.put("token", token);
      params.put("opponent", opponentId);
      params.put("gtype", gtype);
      params.put("gameId", gameId);
      params.put("reason", reason);
      params.put("detail", detail);
      ServerConnection.sendRequest("KAaIKD", params);
    }

    void requestReportQuota(String userId, String token, String gtype) {
      Map<String, String> params = new HashMap();
      params.put("userId", userId);
      params.put("token", token);
      params.put("gtype", gtype);
      ServerConnection.sendRequest("KAaIKDvPfIDl", params);
    }

}
