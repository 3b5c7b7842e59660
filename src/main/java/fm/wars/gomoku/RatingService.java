/*
 * Loads a user's rating summary and game history for a game type. Each JSON reply is cached per
 * type and user in its own ExpiringCache, so repeat loads skip the server. Cached and live replies
 * go through the same handler, which stores the parsed result in a public field and notifies
 * listeners. The singleton holds the connection while it has listeners.
 */
package fm.wars.gomoku;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RatingService extends JsonBase implements ServerConnection.ConnectionListener {
	ExpiringCache infoCache;
	ExpiringCache gameListCache;
	private ArrayList<RatingServiceListener> listeners = new ArrayList<RatingServiceListener>();

	public static RatingService getInstance() {
		return SingletonHolder.instance;
	}

	private static class SingletonHolder {
		public static final RatingService instance = new RatingService();
	}

	/**
	 * Duplicate listeners are ignored, and only the first registration retains the connection and
	 * registers this service.
	 */
	public synchronized void addListener(RatingServiceListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
			if (listeners.size() == 1) {
				ServerConnection.retain();

				ServerConnection.setRatingListener(this);
			}
		}
	}

	/**
	 * A null or empty userId returns silently with no callback.
	 */
	public void loadGameList(String userId, String gtype) {
		if (userId == null || userId.length() == 0) { return; }

		String resp = gameListCache.get(ExpiringCache.makeKey(gtype, userId));

		if (resp != null) {
			handleGameList(resp);
			return;
		}

		Map<String, String> req = new HashMap<String, String>();

		req.put("gtype", gtype);
		req.put("userId", userId);

		ServerConnection.send("wIQ04iJv94wDIKH", req);
	}

	public void loadRatingInfo(String userId, String gtype) {
		if (userId == null || userId.length() == 0) { return; }

		String resp = infoCache.get(ExpiringCache.makeKey(gtype, userId));

		if (resp != null) {
			handleRatingInfo(resp);
			return;
		}

		Map<String, String> req = new HashMap<String, String>();

		req.put("gtype", gtype);
		req.put("userId", userId);

		ServerConnection.send("wIQ04iJvfwAK", req);
	}

	/**
	 * Drops both cached replies for the user so that the next loads go to the server.
	 */
	void clearCache(String userId, String gtype) {
		final String key = ExpiringCache.makeKey(gtype, userId);
		infoCache.remove(key);
		gameListCache.remove(key);
	}

	public void handleGameList(String json) {
		// gson is inherited from JsonBase, and game-list replies are cached unconditionally.
		GameListResponse rsp = gson.fromJson(json, GameListResponse.class);

		gameListCache.put(ExpiringCache.makeKey(rsp.gtype, rsp.userId), json);

		gameList = rsp;

		for (RatingServiceListener listener : listeners) {
			listener.onGameListLoaded(this);
		}
	}

	/**
	 * Gson fills these fields by name from the reply JSON.
	 */
	public class RatingInfo {
		float rating;
		float hiddenR;
		float high;
		int win;
		int loss;
		int streak;
		String userId;
		String gtype;
		String error;
	}
	public RatingInfo ratingInfo;

	/**
	 * A reply carrying an error still reaches listeners but is not cached, so the next load asks
	 * the server again.
	 */
	public void handleRatingInfo(String json) {
		ratingInfo = gson.fromJson(json, RatingInfo.class);
		if (ratingInfo.error == null)
			infoCache.put(ExpiringCache.makeKey(ratingInfo.gtype, ratingInfo.userId), json);
		for (RatingServiceListener l : listeners) {
			l.onRatingInfoLoaded(this);
		}
	}

	public class GameRecord {
		long ago;
		int result;
		String _id;
		float newPR;
		int isotope;
		int pwin;
		int ploss;
		String pdata;
	}
	
	public class GameListResponse {
		String gtype;
		String userId;
		GameRecord[] games;
	}
	public GameListResponse gameList;

	@Override
	public void onConnectionError(int statusCode) {
	}

	@Override
	public void onReconnected() {
	}

	private RatingService()	{
		infoCache = new ExpiringCache(60 * 3, 1);
		gameListCache = new ExpiringCache(60 * 3, 1);
	}

	/**
	 * The early return keeps an unmatched remove from releasing the connection.
	 */
	public synchronized void removeListener(RatingServiceListener c) {
		if (listeners.size() == 0) return;
		listeners.remove(c);

		if (listeners.size() == 0) {

			ServerConnection.clearRatingListener();
			ServerConnection.release();
		}
	}

	public interface RatingServiceListener {
		public void onRatingInfoLoaded(RatingService service);
		public void onGameListLoaded(RatingService service);
	}
}
