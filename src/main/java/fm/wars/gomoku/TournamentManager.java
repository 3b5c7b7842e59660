/*
 * Tracks one tournament on the server and relays changes to registered listeners. It uses the same
 * listener-driven connection lifecycle as the list manager: the first listener connects and
 * registers this manager, and the last one stops tournament sync and cancels pending requests.
 * Outgoing calls send request objects or string maps through ServerConnection: create, fetch or
 * join, and user registration. Incoming JSON arrives on two paths. onTournamentJson parses a
 * tournament and passes it to onUpdated without storing it. setTournamentFromJson replaces the
 * stored tournament field and fires onRefreshed, so listeners read the new state from the manager.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TournamentManager implements ServerConnection.ConnectionListener
{
	public interface TournamentListener
	{
        void onUpdated(TournamentManager manager, Tournament tournament);
        void onRefreshed(TournamentManager manager);
	}

    private static class InstanceHolder {
        public static final TournamentManager instance = new TournamentManager();
    }
    static public TournamentManager getInstance() {
        return TournamentManager.InstanceHolder.instance;
    }

    /**
     * Changed only by setTournamentFromJson; the tournaments passed to onUpdated are not stored
     * here.
     */
    public Tournament tournament;

	private ArrayList<TournamentListener> listeners = new ArrayList<>();
	private Gson gson = new Gson();

    private synchronized void notifyUpdated(Tournament tourn) {
        // Iterated backwards so that a listener removing itself during the callback does not cause
        // others to be skipped.
        for (int i=listeners.size()-1; i>=0; --i) {
            listeners.get(i).onUpdated(this, tourn);
        }
    }

    private synchronized void notifyRefreshed() {
        for (int i=listeners.size()-1; i>=0; --i) {
            listeners.get(i).onRefreshed(this);
        }
    }

    @Override
    public synchronized void onConnectionStatus(int n) {}
    @Override
    public synchronized void onConnectionClosed() {}

    public synchronized void addListener(TournamentListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // Connects only on the transition from zero to one listener; duplicates are ignored.
            if (listeners.size()==1) {
                ServerConnection.connect();
                ServerConnection.setTournamentManager(this);
            }
        }

    }

    /**
     * A plain value holder whose fields form the payload of a create request.
     */
    class CreateRequest {
        String gtype;
        String owner;
        String name;
        long start;
        long end;

        public CreateRequest(String gtype, String owner, String name, long start, long end) {
            this.gtype = gtype;
            this.owner = owner;
            this.name = name;
            this.start = start;
            this.end = end;
        }
    }

    public synchronized void createTournament(String gtype, String owner, String name, long start, long end) {
        // Both times are scaled by 60, and the end sent is start plus end, so end is a length
        // measured from start. For example, start 10 and end 30 send start 600 and end 2400.
        ServerConnection.send("DIfKivkKAlDA", new CreateRequest(gtype, owner, name, start * 60, (start + end) * 60));
    }

    /**
     * Payload for fetching a tournament: the id plus the from offset.
     */
    class GetRequest {
        String id;
        int from;

        public GetRequest(String id, int from) {
            this.id = id;
            this.from = from;
        }
    }

    /**
     * Same as GetRequest plus a user name; it is sent under the same message code.
     */
    class JoinRequest {
        String id;
        int from;
        String userName;

        public JoinRequest(String id, int from, String userName) {
            this.id = id;
            this.from = from;
            this.userName = userName;
        }
    }

    public synchronized void requestTournament(String id, int from, String userName) {
        // A null userName selects a plain fetch, and any other value makes it a join request.
        ServerConnection.send("DIfKi", userName==null ? new GetRequest(id, from) : new JoinRequest(id, from, userName));
    }

    void onTournamentJson(String jsonStr) {
        // The parsed tournament goes only to listeners; the stored tournament field is left as it
        // is.
        notifyUpdated(gson.fromJson(jsonStr, Tournament.class));
    }

    void setTournamentFromJson(String jsonStr) {
        // Replaces the stored tournament before notifying, so onRefreshed callbacks see the new
        // value.
        tournament = gson.fromJson(jsonStr, Tournament.class);
        notifyRefreshed();
    }

    // field names match the JSON keys read by Gson
    class Tournament {
        String id;
        String name;
        String gtype;
        String owner;
        String userName;
        String error;
        long start;
        long end;
        String score;
        int from;
        int rank;
        int style;
        int minR;
        int maxR;
        int n;
        String[] users;
        int to;
    }

    /**
     * Registration uses a string map rather than a request class, with the keys id and userName.
     */
    public synchronized void sendUserRegistration(String id, String userName) {
        Map<String, String> args = new HashMap<>();
        args.put("id", id);
        args.put("userName", userName);
        ServerConnection.send("DIfKivalKDlmA", args);
    }

    public synchronized void removeListener(TournamentListener listener) {
        // The early return makes stop and cancel happen only when the last listener leaves.
        if (listeners.size()==0) return;
        listeners.remove(listener);
        if (listeners.size()==0) {
            ServerConnection.stopTournamentSync();
            ServerConnection.cancelPending();
        }
    }

    private TournamentManager() {}
}
