/*
 * Keeps the most recent tournament list from the server in one process-wide instance and fans out
 * updates to registered listeners. The first addListener opens the server connection and registers
 * this manager with it. The last removeListener stops list syncing and cancels pending requests.
 * requestList asks for the list of one game type, and onListJson parses a reply into the list
 * field before notifying every listener. Listener bookkeeping and notification run under the
 * instance lock.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TournamentListManager implements ServerConnection.ConnectionListener
{
	public interface TournamentListListener
	{
        void onListUpdated(TournamentListManager manager);
	}

    /**
     * Holder-class idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        public static final TournamentListManager instance = new TournamentListManager();
    }
    static public TournamentListManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Null until the first reply has been parsed, and replaced as a whole on each reply.
     */
    public TournamentList list;

	private ArrayList<TournamentListListener> listeners = new ArrayList<>();
	private Gson gson = new Gson();

    private synchronized void notifyListeners() {
        // Walking backwards lets a listener remove itself during its callback without the loop
        // skipping the listeners that remain.
        for (int i=listeners.size()-1; i>=0; --i) {
            listeners.get(i).onListUpdated(this);
        }
    }

    @Override
    public synchronized void onConnectionStatus(int n) {}
    @Override
    public synchronized void onConnectionClosed() {}

    public synchronized void addListener(TournamentListListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // Only the transition from zero to one listener connects, so adding a second listener
            // or a duplicate does nothing further.
            if (listeners.size()==1) {
                ServerConnection.connect();
                ServerConnection.setTournamentListManager(this);
            }
        }

    }

    public synchronized void requestList(String gtype) {
        Map<String, String> args = new HashMap<>();
        args.put("gtype", gtype);
        ServerConnection.send("DIfKiw", args);
    }

    void onListJson(String jsonStr) {
        // Parsed outside the lock; only the notification that follows is synchronized.
        list = gson.fromJson(jsonStr, TournamentList.class);
        notifyListeners();
    }

    class TournamentList {
        public TournamentManager.Tournament[] tourns;
    }

    public synchronized void removeListener(TournamentListListener listener) {
        // Returns early on an empty list, so stopping sync and cancelling requests happen only on
        // the transition from one listener to zero.
        if (listeners.size()==0) return;
        listeners.remove(listener);
        if (listeners.size()==0) {
            ServerConnection.stopTournamentListSync();
            ServerConnection.cancelPending();
        }
    }

    private TournamentListManager() {}
}
