/*
 * Requests a room for a game type and user name through static ServerConnection calls, and keeps
 * the latest parsed room reply in info for listeners to read. The first listener registers this
 * manager with the connection; removing the last one unregisters it and releases the connection.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LobbyManager implements ServerConnection.ConnectionListener {
    public static LobbyManager getInstance() {
        return LobbyManager.SingletonHolder.INSTANCE;
    }

    /**
     * Gson fills this from the room JSON; each reply replaces the whole object, so fields missing
     * from a reply come back as null or zero.
     */
    class RoomInfo {
        String userName;
        String id;
        long start;
        long end;
        String gtype;
        String owner;
        String name;
        int rank;
        int n;
        String score;
        String error;
    }

    public interface LobbyListener {
        void onLobbyUpdated(LobbyManager self);
    }

    private ArrayList<LobbyListener> listeners = new ArrayList<>();

    private Gson gson = new Gson();
    public RoomInfo info;


    private synchronized void notifyUpdated() {
        for(int i = listeners.size()-1; i>=0; i--) {
            LobbyListener l = listeners.get(i);
            l.onLobbyUpdated(this);
        }
    }

    @Override
    public synchronized void onConnectionChanged(int connectedClients) {
    }

    @Override
    public synchronized void onConnectionClosed() {

    }

    public synchronized void addListener(LobbyListener socketListener) {
        if(!listeners.contains(socketListener)) {
            listeners.add(socketListener);
            if(listeners.size() == 1) {
                ServerConnection.registerLobbyManager(this);
            }
        }
    }

    public synchronized void requestRoom(String gtype, String userName) {
        Map<String, String> params = new HashMap<>();
        params.put("gtype", gtype);
        params.put("userName", userName);

        ServerConnection.send("DIfKivkfK", params);
    }

    void handleResponse(String s) {
        // info is replaced before listeners are told, so onLobbyUpdated callbacks read the new
        // reply.
        info = gson.fromJson(s, RoomInfo.class);

        notifyUpdated();
    }

    public synchronized void removeListener(LobbyListener socketListener) {
        // An empty list returns early, so release is not called without a matching register.
        if(listeners.size() == 0) return;
        listeners.remove(socketListener);
        if(listeners.size() == 0) {
            ServerConnection.unregisterLobbyManager();
            ServerConnection.release();
        }
    }

    private LobbyManager() {}

    private static class SingletonHolder {
        public static final LobbyManager INSTANCE = new LobbyManager();
    }
}
