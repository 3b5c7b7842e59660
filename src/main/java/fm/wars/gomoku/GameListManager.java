/*
 * Keeps one page of a server-side game list for a set of listeners, and holds the ServerConnection
 * only while at least one listener is registered. The first addListener retains the connection,
 * registers this object and requests a page. Each reply is parsed into gameListPage but is
 * announced only if it matches the last requested type and page. A reconnect re-requests that
 * page, and removing the last listener unsubscribes, unregisters and releases the connection.
 */
package fm.wars.gomoku;

import android.content.Context;

import com.google.gson.Gson;

import fm.wars.shogiquest.R;

import java.util.ArrayList;

public class GameListManager implements ServerConnection.ConnectionListener {
	private ArrayList<GameListListener> listeners;
	private Gson gson;

	private String gameType;
	private int pageNumber;

	public interface GameListListener {
		public void onGameListLoaded(GameListManager manager);
		public void onReloading(GameListManager manager);
		public void onError(GameListManager manager);
		public void onMaintenance(GameListManager manager);
	}

	class PageRequest {
		public String gtype; // the game type
		public int page; // the page number to fetch

		public PageRequest(String gtype, int page) {
			this.gtype = gtype;
			this.page = page;
		}
	}

	public static class GameSummary {
		public String id;
		public int length;
		public String gtype;
		public String phrase;
		public String handicap; // 4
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

		/**
		 * Returns 0 or 1 for the seat the id holds, else -1; the stored ids are lowercased, so
		 * only a lowercase id can match.
		 */
		public int tebanOfPlayer(String id) {
			if (id.equals(id0)) { return 0; }
			if (id.equals(id1)) { return 1; }
			return -1;
		}

		public String makeLengthString(Context c) {
			String length = c.getString(R.string.moves_played, this.length);
			if (phrase != null && phrase.length() > 0) {
				length += " " + Utils.getFriendMark(c, phrase);
			}
			return length;
		}

		/**
		 * Splitting with limit -1 keeps empty trailing fields at their indices. Fields 6, 9, 12
		 * and 15 are skipped, and each id is its name field lowercased. A non-numeric count, dan
		 * or rating, or fewer than 17 fields, throws.
		 */
		public GameSummary(String line) {
			String[] parts = line.split("/", -1);

			id = parts[0];
			length = Integer.parseInt(parts[1]);
			gtype = parts[2];
			phrase = parts[3];
			handicap = parts[4];
			name0 = parts[5];
			id0 = parts[5].toLowerCase();
			dan0 = Integer.parseInt(parts[7]);
			rating0 = Float.parseFloat(parts[8]);
			avatar0 = parts[10];

			name1 = parts[11];
			id1 = parts[11].toLowerCase();
			dan1 = Integer.parseInt(parts[13]);
			rating1 = Float.parseFloat(parts[14]);
			avatar1 = parts[16];
		}

	}

	class GameListPage {
		public String gtype;
		public String range;
		public int length;
		public int page;
		public String[] games;
	}

	public GameListPage gameListPage;

	/**
	 * Iterating from the end lets a listener remove itself during its callback without the loop
	 * skipping or overrunning an entry.
	 */
	private synchronized void notifyGameListLoaded() {
		for (int i = listeners.size() - 1; i >= 0; --i) {
			final GameListListener l = listeners.get(i);
			l.onGameListLoaded(this);
		}
	}

	private synchronized void notifyMaintenance() {
		for (int i = listeners.size() - 1; i >= 0; --i) {
			final GameListListener l = listeners.get(i);
			l.onMaintenance(this);
		}
	}

	/**
	 * The status code is not passed on; each listener only receives onError.
	 */
	private synchronized void notifyError(int statusCode) {
		for (int i = listeners.size() - 1; i >= 0; --i) {
			final GameListListener l = listeners.get(i);
			l.onError(this);
		}
	}

	private synchronized void notifyBeforeReload() {
		for (int i = listeners.size() - 1; i >= 0; --i) {
			final GameListListener l = listeners.get(i);
			l.onReloading(this);
		}
	}

	public GameListManager() {
		listeners = new ArrayList<GameListListener>();
		gson = new Gson();
	}

	@Override
	public synchronized void onConnectionError(int statusCode) {
		notifyError(statusCode);
	}

	@Override
	public synchronized void onReconnected() {
		// Listeners hear about the reload first, and the request is skipped when nobody is
		// registered.
		notifyBeforeReload();
		if (listeners.size() > 0) {
			requestGameList(gameType, pageNumber);
		}
	}

	public synchronized void addListener(String gameType, int pageNumber, GameListListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);

			if (listeners.size() == 1) {

				ServerConnection.retain();

				ServerConnection.setGameListListener(this);

				requestGameList(gameType, pageNumber);
			}
		}
	}

	/**
	 * The type and page are recorded before sending so that the reply check, a reconnect and
	 * unsubscribe all use them.
	 */
	public void requestGameList(String gameType, int pageNumber) {
		final PageRequest req = new PageRequest(gameType, pageNumber);

		this.gameType = gameType;
		this.pageNumber = pageNumber;

		ServerConnection.send("JlMAw", req);
	}

	public boolean isPlayerInGame(String myId, String gameId) {
		if (gameListPage == null || gameListPage.games == null) {
			return false;
		}
		for (int i = 0; i < gameListPage.games.length; ++i) {
			// Each game line is parsed again on every call.
			final GameSummary summ = new GameSummary(gameListPage.games[i]);
			if (summ.id.equals(gameId) && summ.tebanOfPlayer(myId) >= 0) {
				return true;
			}
		}
		return false;
	}

	public void handleGameListResponse(String msg) {
		// A reply for another type or page still replaces gameListPage, but it fires no callback.
		gameListPage = gson.fromJson(msg, GameListPage.class);

		if (gameListPage.gtype.equals(gameType)
				&& gameListPage.page == pageNumber)
			notifyGameListLoaded();
	}
	public void handleMaintenanceResponse(String msg) {
		final UserState.StatusResponse resp = gson.fromJson(msg, UserState.StatusResponse.class);

		if (resp.maintenance) {
			notifyMaintenance();
		}
	}

	public synchronized void removeListener(GameListListener listener) {
		listeners.remove(listener);

		if (listeners.size() == 0) {
			unsubscribe();

			ServerConnection.clearGameListListener();
			ServerConnection.release();
		}
	}

	/**
	 * Sends the unsubscribe only while a page is active, then clears gameType so that a second
	 * call sends nothing.
	 */
	public void unsubscribe() {
		if (this.gameType != null) {
			final PageRequest req = new PageRequest(gameType, pageNumber);

			ServerConnection.send("JlMAwFwDIa", req);

		}
		gameType = null;
	}
}
