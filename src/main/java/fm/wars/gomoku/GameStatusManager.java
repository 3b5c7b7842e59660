/*
 * Fetches per-user game status lists for one instance shared through getInstance and fans each
 * result out to registered listeners. A status request first consults an ExpiringCache keyed by
 * game type and user, and a cached JSON reply is replayed through the same handler as a live one.
 * Only replies without an attr are cached. The connection is retained when the first listener
 * registers and released when the last one leaves.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameStatusManager implements ServerConnection.ConnectionListener {
    
    private ArrayList<GameStatusListener> listeners = new ArrayList<GameStatusListener>();
    private Gson gson = new Gson();
    ExpiringCache cache = new ExpiringCache(60 * 3, 10);
    
    public interface GameStatusListener {
        public void onStatusUpdated(GameStatusManager manager);
    }
    
	public static class GameDetails {
		/**
		 * Parses the same slash-separated layout as a game summary line, plus game type, final
		 * status and ago at fields 17 to 19, so the line needs at least 20 fields.
		 */
		public GameDetails(String line) {
			String[] parts = line.split("/", -1);

			this.id = parts[0];
			this.length = Integer.parseInt(parts[1]);
			this.phrase = parts[3];
			this.handicap = parts[4];
			this.name0 = parts[5];
			this.id0 = parts[5].toLowerCase();
			this.dan0 = Integer.parseInt(parts[7]);
			this.rating0 = Float.parseFloat(parts[8]);
			this.avatar0 = parts[10];
			this.name1 = parts[11];
			this.id1 = parts[11].toLowerCase();
			this.dan1 = Integer.parseInt(parts[13]);
			this.rating1 = Float.parseFloat(parts[14]);
			this.avatar1 = parts[16];
			
			this.gtype = parts[17];
			this.finalStatus = parts[18];
			this.ago = Integer.parseInt(parts[19]);
		}
		
		public GameDetails(String id, int length, String phrase, String handicap,
				String gtype,
				String name0, String id0, int dan0, float rating0, String avatar0,
				String name1, String id1, int dan1, float rating1, String avatar1,
				String finalStatus, int ago) {
			super();
			this.id = id;
			this.length = length;
			this.phrase = phrase;
			this.handicap = handicap;
			this.gtype = gtype;
			this.name0 = name0;
			this.id0 = id0;
			this.dan0 = dan0;
			this.rating0 = rating0;
			this.avatar0 = avatar0;
			this.name1 = name1;
			this.id1 = id1;
			this.dan1 = dan1;
			this.rating1 = rating1;
			this.avatar1 = avatar1;
			
			this.finalStatus = finalStatus;
			this.ago = ago;
		}

		public String id;
		public int length;
		public String phrase;
		public String handicap; // 4
		public String gtype, finalStatus;
		public int ago;
		
		public String name0; // 5
		public String id0;
		public int dan0; // 7
		public float rating0; // 8
		public String avatar0; // 10

		public String name1; // 11
		public String id1;
		public int dan1; // 13
		public float rating1; // 14
		public String avatar1; // 16
	}
	
	class GameStatusResponse {
	    public String gtype;
	    public String userId;
	    public String attr;
	    public String[] games;
	}
	
	public GameStatusResponse status;

	GameStatusManager() { }

	public static GameStatusManager getInstance() {
		return SingletonHolder.instance;
	}

	private static class SingletonHolder {
		public static final GameStatusManager instance = new GameStatusManager();
	}

	/**
	 * Walking backwards lets a listener remove itself while being notified.
	 */
	private synchronized void notifyListeners() {
		for (int i = listeners.size() - 1; i >= 0; --i) {
			final GameStatusListener l = listeners.get(i);
			l.onStatusUpdated(this);
		}
	}
	
	/**
	 * Connection errors and reconnects are ignored here, and no request is resent.
	 */
	@Override
	public synchronized void onConnectionError(int statusCode) {
	}

	@Override
	public synchronized void onReconnected() {
	}
	
	/**
	 * Only the first registration retains the connection, so each addListener must be paired with
	 * a removeListener.
	 */
	public synchronized void addListener(GameStatusListener l) {
		listeners.add(l);

		if (listeners.size() == 1) {

			ServerConnection.retain();

			ServerConnection.setGameStatusListener(this);
		}
	}
	
	/**
	 * On a cache hit, listeners are notified synchronously from this call and no request goes out.
	 */
	public void loadGameStatus(String gtype, String userId) {
	    String resp = cache.get(ExpiringCache.makeKey(gtype, userId));
	    
	    if (resp != null) {
	        handleStatusResponse(resp);
	        return;
	    }
	    
	    Map<String, String> req = new HashMap<String, String>();
	    
	    req.put("gtype", gtype);
	    req.put("userId", userId);
	    
	    ServerConnection.send("JlMAw", req);
	}
	
	public void requestByAttribute(String attr) {
	    Map<String, String> req = new HashMap<String, String>();
	    
	    req.put("attr", attr);
	    ServerConnection.send("JlMAw", req);
	}
	
	/**
	 * Takes userId first but builds the key with gtype first, the same order used when caching.
	 */
	public void clearCache(String userId, String gtype) {
	    cache.remove(ExpiringCache.makeKey(gtype, userId));
	}
	
	public void handleStatusResponse(String json) {
        status = gson.fromJson(json, GameStatusResponse.class);
        // Replies to attribute queries carry attr and are never cached, so requestByAttribute
        // always reaches the server.
        if (status.attr == null)
            cache.put(ExpiringCache.makeKey(status.gtype, status.userId), json);
        notifyListeners();
	}
	
	public synchronized void removeListener(GameStatusListener listener) {
		// The early return stops an extra remove from releasing the connection a second time.
		if (listeners.size() == 0) return;
		listeners.remove(listener);

		if (listeners.size() == 0) {

			ServerConnection.clearGameStatusListener();
			ServerConnection.release();
		}
	}
}
