/*
 * Keeps the account, server status, per-game settings and locally saved history in one
 * process-wide object reached through getInstance. Server replies come in as JSON strings to the
 * handle methods, which parse them with Gson into public fields and pass changes on to the
 * registered StateListeners. The report, update and request methods send commands through
 * ServerConnection. init must run before any method that reads or writes preferences, since prefs
 * stays null until then and loadPreferences fills the cached fields from it. The first addObserver
 * binds this object as the connection listener, and removing the last observer disconnects and
 * shuts the connection down.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fm.wars.shogiquest.R;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserState implements ServerConnection.ConnectionListener {
	/**
	 * The holder class is loaded, and the single instance built, only on the first getInstance
	 * call; JVM class initialization makes that creation happen once even across threads.
	 */
	private static class Holder {
		public final static UserState instance = new UserState();
	}

	public static UserState getInstance() {
		return Holder.instance;
	}

	/**
	 * Each callback receives this shared instance, so listeners read the updated public fields
	 * from it rather than from arguments.
	 */
	public interface StateListener {
		public void onAccountChanged(UserState state);
		public void onStatsChanged(UserState state);
		public void onLoginFailed(UserState state, String error);
		public void onRegisterFailed(UserState state, String error);
		public void onAccountError(UserState state, String error);
		public void onProfileChanged(UserState state);
		public void onRecordsChanged(UserState state);
		public void onConfigChanged(UserState state);
		public void onPlayedNumChanged(UserState state);
	}

	/**
	 * Kept in registration order; notifications walk it from the end, so the listener registered
	 * last hears first.
	 */
	private ArrayList<StateListener> observers = new ArrayList<StateListener>();
	private SharedPreferences prefs;
	private Gson gson = new Gson();
    /**
     * Time of the last heartbeat sent, in milliseconds; 0 means none yet, which lets the next
     * reportHeartbeat go out at once.
     */
    public long lastHeartbeat = 0;
	public String
		userId,
		userName,
		token,
		mode,
		tourn,
		pass,
		url,
		watchGtype;
	public int
		connected,
		games,
		solving,
		run,
		playedNum=0,
		boardAndStones,
		komaoto;
	public boolean
		hideOpponentStats,
		hideOpponentName,
		hideWatchers;
	public int[] botPrefs,
		handiPrefs;
	/**
	 * Per-game-type limits taken from the latest status reply and read by getSquareLimit; null
	 * until a status reply arrives.
	 */
	Map<String, Integer> sq;
	public Map<String, Integer> down;
	public CpuGameRecord profile;
	public List<GameManager.Game> cpuGames;
	public List<String> searchHistory;

	private UserState() {}

	/**
	 * Gson fills these reply classes by field name, so a field must match its JSON key to receive
	 * a value.
	 */
	class ErrorResponse { String error; }
	public class ConfigResponse {
		public String url, id, pass;
		public RecordEntry[] records;
	}
	public class RecordEntry {
		public String gtype;
		public int botpref;
		public int handiPref;
	}
	class LoginResponse { String id, name, token, pass, error; }
	class StatusResponse {
		int connected, games, solving, run;
		boolean maintenance;
		Map<String,Integer> sq, down;
		String mode;
		String tourn;
	}
	class BotPrefRequest {
		public String gtype, userId, token;
		public int botpref;
		public BotPrefRequest(String gtype, String userId, String token, int botpref) {
			this.gtype = gtype;
			this.userId = userId;
			this.token = token;
			this.botpref = botpref;
		}
	}
	class HandiPrefRequest {
		public String gtype, userId, token;
		public int handiPref;
		public HandiPrefRequest(String gtype, String userId, String token, int handiPref) {
			this.gtype = gtype;
			this.userId = userId;
			this.token = token;
			this.handiPref = handiPref;
		}
	}

	class GtypeRequest {
		public String id, token;
		public String[] gtypes;
		public GtypeRequest(String id, String token) {
			this.id = id;
			this.token = token;
			// Cloning gives each request its own array, so changes to the request's gtypes do not
			// reach GAME_TYPES.
			this.gtypes = GameTypeStrings.GAME_TYPES.clone();
		}
	}

	// Nesting count of map start/end reports, kept between 0 and 2
	int mapRequestCount = 0;

	class AvatarRequest {
		public String id, token, avatar;
		public AvatarRequest(String id, String token, String avatar) {
			this.id = id;
			this.token = token;
			this.avatar = avatar;
		}
	}

	class UrlRequest {
		public String id, token, url;
		public UrlRequest(String id, String token, String url) {
			this.id = id;
			this.token = token;
			this.url = url;
		}
	}

	public class PlayedNumResponse {
		public String userId, gtype, os;
		public int num;
	}

	public class CpuGameRecord {
		public Article[] articles;
		public class Article {
			String body;
		}
	}

	/**
	 * Walking from the end means a listener that removes itself during its callback only shifts
	 * entries that were already called, so none is skipped; Java monitors are reentrant, so that
	 * removeObserver call does not block.
	 */
	private synchronized void notifyAccountChanged() {
		for (int i = observers.size() - 1; i >= 0; --i)
			observers.get(i).onAccountChanged(this);
	}

	private synchronized void notifyStatsChanged() {
		for (int i = observers.size() - 1; i >= 0; --i)
			observers.get(i).onStatsChanged(this);
	}

	private synchronized void notifyLoginFailed(String error) {
		for (int i = observers.size() - 1; i >= 0; --i)
			observers.get(i).onLoginFailed(this, error);
	}

	private synchronized void notifyRegisterFailed(String error) {
		for (int i = observers.size() - 1; i >= 0; --i)
			observers.get(i).onRegisterFailed(this, error);
	}

	private synchronized void notifyAccountError(String error) {
		for (int i = observers.size() - 1; i >= 0; --i)
			observers.get(i).onAccountError(this, error);
	}

	/**
	 * Set by the first addObserver; isConnected reports false while it is still null.
	 */
	private ServerConnection sessionHandle;

	private void loadPreferences() {
		boardAndStones = prefs.getInt("boardAndStones", 2);
		komaoto = prefs.getInt("komaoto", 0);
		hideOpponentStats = prefs.getBoolean("hideOpponentStats", true);
		hideOpponentName = prefs.getBoolean("hideOpponentName", false);
		hideWatchers = prefs.getBoolean("hideWatchers", false);
		watchGtype = prefs.getString("watchGtype", "shogi");
		String str = prefs.getString("searchHistory", "");
		// The check is needed because splitting an empty string yields one empty element, which
		// would give a history of [""] instead of an empty list.
		if(str.length() == 0) {
			searchHistory = new ArrayList<String>();
		} else {
			searchHistory = new ArrayList<String>(Arrays.asList(str.split("\\+")));
		}
		String json = prefs.getString("cpuGames", "");
		if(json.equals("")) {
			cpuGames = new ArrayList<GameManager.Game>();
		} else {
			// The TypeToken carries the element type that erasure would lose, so Gson rebuilds
			// Game objects rather than generic maps.
			Type type = new TypeToken<Collection<GameManager.Game>>(){}.getType();
			cpuGames = gson.fromJson(json, type);
		}
	}

	private static String sha1Hex(String target) {
		MessageDigest sha1 = null;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		sha1.reset();
		byte[] hash = sha1.digest(target.getBytes());
		// A 20-byte hash gives a width of 40 hex digits. BigInteger(1, hash) reads the bytes as a
		// positive number, and the zero padding puts back leading zero digits the number alone
		// would drop, so a hash that begins with byte 0x0A prints as "0A…" rather than "A…".
		return String.format("%0" + (hash.length * 2) + "X", new BigInteger(1, hash));
	}

	private static String checksum(String str) {
		// A fixed suffix is appended before hashing; reportGameName sends the result along with
		// the name.
		return sha1Hex(str + "<checksum-salt>");
	}

	public boolean isLoggedIn() {
		// Both null and "" count as signed out; the session-check and account-error paths sign out
		// through setAccount("", "", "", …).
		return userId != null && !userId.equals("");
	}

	public long getLastReportTime() {
		return prefs.getLong("last_report_time", 0);
	}

	public void reportMapEnded(String gtype) {
		// The counter never drops below 0, and the end message goes out only when it reaches 0.
		// After two starts (count 2), the first end leaves 1 and sends nothing, and the second
		// reaches 0 and sends.
		if(--mapRequestCount < 0)
			mapRequestCount = 0;
		if(mapRequestCount == 0) {
			Map m = new HashMap();
			m.put("map", gtype);
			ServerConnection.send("MlavQAl0A",
					m);
		}
	}

	public void reportPass(String pass) {
		Map m = new HashMap();
		m.put("gtype", "shogi");
		m.put("pass", pass);
		ServerConnection.send("QIJ4i",
				m);
	}

	public void clearAccount() {
		userId = null;
		userName = null;
		token = null;
	}

	public int getPlayedNum() {
		return prefs.getInt("played_num", 0);
	}

	public void handleLoginResponse(String json) {
		LoginResponse res = gson.fromJson(json, LoginResponse.class);
		// On an error reply the stored account is left untouched.
		if(res.error != null) {
			notifyLoginFailed(res.error);
			return;
		}
		// setAccount notifies listeners before pass is assigned, so onAccountChanged still sees
		// the previous pass.
		setAccount(res.id, res.name, res.token, false);
		pass = res.pass;
	}

	public void handlePlayedNumResponse(String json) {
		// Stored only in this field; getPlayedNum and incrementPlayedNum use the separate
		// played_num preference.
		playedNum = gson.fromJson(json, PlayedNumResponse.class).num;
		for (int i = observers.size() - 1; i >= 0; --i)
			observers.get(i).onPlayedNumChanged(this);
	}

	public void handleProfileResponse(String json) {
		profile = gson.fromJson(json, CpuGameRecord.class);
		for (int i = observers.size() - 1; i >= 0; --i)
			observers.get(i).onProfileChanged(this);
	}

	public void handleStatusResponse(String json) {
		StatusResponse res = gson.fromJson(json, StatusResponse.class);
		// Each status reply replaces all of these fields, and a key missing from the JSON leaves
		// its field at 0 or null.
		connected = res.connected;
		games = res.games;
		solving = res.solving;
		run = res.run;
		down = res.down;
		tourn = res.tourn;
		sq = res.sq;
		mode = res.mode;
		notifyStatsChanged();
	}

	public void handleRegisterResponse(String json) {
		LoginResponse res = gson.fromJson(json, LoginResponse.class);
		if(res.error != null) {
            notifyRegisterFailed(res.error);
		} else {
			setAccount(res.id, res.name, res.token, false);
		}
	}

	public void handleSessionCheck(String json) {
		SessionManager.RecordData res = gson.fromJson(json, SessionManager.RecordData.class);
		// Only a reply for the current user counts; if it carries an error, the account is cleared
		// to empty strings and listeners are notified.
		if(res.id.equals(userId)) {
			if(res.error != null) {
				setAccount("", "", "", false);
			}
		}
	}

	public void handleAccountErrorResponse(String json) {
		ErrorResponse res = gson.fromJson(json, ErrorResponse.class);
		// Listeners hear about the error first, even when it is null; only a null error then
		// clears the account, quietly.
		notifyAccountError(res.error);
		if(res.error == null) {
			// clear out the account state
			setAccount("", "", "", true);
		}
	}

	public void handleConfigResponse(String json) {
		ConfigResponse res = gson.fromJson(json, ConfigResponse.class);
		pass = res.pass;
		url = res.url;
		// Fresh arrays on every reply mean a game type absent from records reads 0. The slots are
		// 0 shogi10, 1 shogi, 2 shogi2 and 3 tsuitate; tsuitate sets only botPrefs, so
		// handiPrefs[3] stays 0.
		botPrefs = new int[4];
		handiPrefs = new int[4];
		for(RecordEntry e: res.records) {
			if(e.gtype.equals("shogi10")) {
				botPrefs[0] = e.botpref;
				handiPrefs[0] = e.handiPref;
			} else if(e.gtype.equals("shogi")) {
				botPrefs[1] = e.botpref;
				handiPrefs[1] = e.handiPref;
			} else if(e.gtype.equals("shogi2")) {
				botPrefs[2] = e.botpref;
				handiPrefs[2] = e.handiPref;
			} else if(e.gtype.equals("tsuitate")) {
				botPrefs[3] = e.botpref;
			}
		}
		for (int i = observers.size() - 1; i >= 0; --i)
			observers.get(i).onConfigChanged(this);
	}

	public void handleRecordsResponse(String json) {
		// The payload is not read; listeners are only told that records changed.
		for (int i = observers.size() - 1; i >= 0; --i)
			observers.get(i).onRecordsChanged(this);
	}

	public synchronized void removeObserver(StateListener observer) {
		// Returning early on an empty list keeps the disconnect and shutdown from running again
		// when nothing is registered.
		if(observers.size() == 0) return;
		observers.remove(observer);
		// Only the removal that empties the list closes the connection, first disconnecting and
		// then shutting it down.
		if(observers.size() == 0) {
			ServerConnection.disconnect();
			ServerConnection.shutdown();
		}
	}

    @Override
    public void onConnectionError(int errorType) {

    }

    @Override
    public void onConnectionClosed() {

    }

	public void resetRequestTime() {
		lastHeartbeat = 0;
	}

	public void addCpuGame(GameManager.Game game) {
		// Newest games go first. Adding the 101st entry drops the oldest one from the end, and the
		// whole list is serialized and saved on every add.
		cpuGames.add(0, game);
		int size = cpuGames.size();
		if(size > 100) {
			cpuGames.remove(size - 1);
		}
		SharedPreferences.Editor editor = prefs.edit();
		String json = gson.toJson(cpuGames);
		editor.putString("cpuGames", json);
		editor.apply();
	}

	void saveAvatarId(String id) {
		// Null or empty ids are ignored, so a stored avatar id is never overwritten with nothing.
		if(id != null && id.length() > 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("avatar_id", id);
			editor.apply();
		}
	}

	/**
	 * Moves entry to the front and keeps at most 50 entries, dropping the last one when full.
	 * Entries are saved joined by '+', so an entry must not contain '+'. Adding b to [a,b,c] gives
	 * [b,a,c]; adding d gives [d,a,b,c].
	 */
	public void addSearchHistory(String entry) {
		int n = searchHistory.size();
		int index = -1;
		for (int i = 0; i < n; ++i) {
			if (entry.equals(searchHistory.get(i))) {
				index = i;
				break;
			}
		}
		// if the entry exists, shift the items before it back by one,
		// else grow the list (up to 50 entries) and shift it back by one
		if (index >= 0) {
			for (int i = index; i > 0; --i) {
				searchHistory.set(i, searchHistory.get(i - 1));
			}
		} else {
			if (searchHistory.size() < 50) {
				searchHistory.add("");
			}
			// When the list already holds 50 entries no slot is added, so the shift overwrites the
			// last entry and it is lost.
			for (int i = searchHistory.size() - 1; i > 0; --i) {
				searchHistory.set(i, searchHistory.get(i - 1));
			}
		}
		searchHistory.set(0, entry);
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < searchHistory.size(); ++i) {
			if(i > 0) sb.append("+");
			sb.append(searchHistory.get(i));
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("searchHistory", sb.toString());
		editor.apply();
	}

	public void setAccount(String userId, String userName, String token, boolean quiet) {
		// A null argument leaves its field unchanged, while "" sets it; an empty userId signs the
		// user out.
		if (userId != null)
			this.userId = new String(userId);
		if (userName != null)
			this.userName = new String(userName);
		if (token != null)
			this.token = new String(token);
		// quiet suppresses the notification; handleAccountErrorResponse uses it, having already
		// notified listeners of the error.
		if (!quiet)
			notifyAccountChanged();
	}

	public synchronized void addObserver(StateListener observer) {
		// Duplicates are ignored, so a listener is never called twice for one event.
		if(observers.contains(observer)) return;
		observers.add(observer);
		// Only the first observer attaches the connection; later ones just join the list.
		if(observers.size() == 1) {
			sessionHandle = ServerConnection.getInstance();
			ServerConnection.setConnectionListener(this);
		}
	}

	public boolean shouldShowSurvey(String lang) {
		if(!isLoggedIn()) return false;
		if(!lang.equals("ja")) return false;
		if(prefs.getInt("played_num", 0) < 20) return false;
		long now = Utils.now();
		// 180 days in milliseconds is 15,552,000,000, beyond the int range, so the L suffix keeps
		// the product from overflowing.
		long diff = 180*86400000L;
		long time = prefs.getLong("last_answered_survey_time", 0);
		// The survey is shown if it was never answered (time 0) or was last answered more than 180
		// days ago.
		if(time == 0 || now - time > diff) return true;
		return false;
	}

	public void recordBeat(int beat) {
		// beat is a 1-based index into the stored win counts, so it must be at least 1.
		List<Integer> list = new ArrayList<Integer>(Arrays.asList(getWinArray()));

		// A beat beyond the current size appends a single 1, so [2,1] with beat 2 becomes [2,2],
		// and with beat 3 becomes [2,1,1].
		if(list.size() < beat) {
			list.add(1);
		} else {
			list.set(beat - 1, list.get(beat - 1) + 1);
		}
		String winsString = "";
        // The counts are joined with commas in the format getWinArray splits, so [2,2] is saved as
        // "2,2".
        for (Integer num : list) {
            winsString += (winsString.length() > 0 ? "," : "") + num;
        }

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("battleMapWinArray", winsString);
		editor.putInt("battleMapLastBeat", beat);
		editor.apply();
	}

	int getSquareLimit(String gtype) {
		if(sq != null && sq.containsKey(gtype)) {
			return sq.get(gtype);
		}
		// Falls back to 10 when no status has arrived yet or when the status has no entry for this
		// game type.
		return 10;
	}

	public void clearBattleMapBeat() {
		SharedPreferences.Editor editor = prefs.edit();
		// -1 matches the default that getBattleMapLastBeat reads, so a cleared beat looks the same
		// as one never recorded.
		editor.putInt("battleMapLastBeat", -1);
		editor.apply();
	}

	public void reportStartup(String locale) {
		Map m = new HashMap();
		m.put("locale", locale);
		m.put("os", "android");
		ServerConnection.send("iAswvwfxwkK4xA",
				m);
	}

	public int getBattleMapLastBeat() {
		return prefs.getInt("battleMapLastBeat", -1);
	}

	public void reportInstall(String locale) {
		Map m = new HashMap();
		m.put("locale", locale);
		m.put("os", "android");
		ServerConnection.send("iAswvfiwfxwkK4xA",
				m);
	}

	public String getBattleMapWinArray() {
		return prefs.getString("battleMapWinArray", "");
	}

	public void updateAvatar(String avatarId) {
		if(isLoggedIn()) {
			ServerConnection.send("fwAKvfanlDA",
					new AvatarRequest(userId, token, avatarId));
		}
	}

	public void reportHeartbeat() {
		long now = Utils.now();
		// Heartbeats are limited to one per 30 minutes (1,800,000 ms); a lastHeartbeat of 0,
		// including one set by resetRequestTime, lets the next call send at once.
		if(lastHeartbeat > 0 && now - lastHeartbeat < 30*60*1000) return;
		lastHeartbeat = now;
		Map m = new HashMap();
		m.put("gtype", "shogi");
		m.put("os", "android");
		// Both branches send the same command; only a signed-in user's message also carries
		// userId.
		if(isLoggedIn()) {
			m.put("userId", userId);
			ServerConnection.send("Ml4QxIYvfiKAln",
					m);
		} else {
			ServerConnection.send("Ml4QxIYvfiKAln",
					m);
		}
	}

	public void init(Context context) {
		// Only the first call loads preferences; later calls, with any context, return without
		// rereading the stored values.
		if(prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context
					.getApplicationContext());
			loadPreferences();
		}
	}

	public void setBoardAndStones(int boardAndStones) {
		this.boardAndStones = boardAndStones;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("boardAndStones", boardAndStones);
		editor.apply();
	}

	public boolean isConnected() {
		return sessionHandle != null && ServerConnection.isConnected();
	}

	public void updateBotPref(String gtype, int botPref) {
		if(isLoggedIn()) {
			// updateBotPref and updateHandiPref send the same command; only the payload's botpref
			// or handiPref field differs.
			ServerConnection.send("KAkIKnvfanlDA",
					new BotPrefRequest(gtype, userId, token, botPref));
		}
	}

	public void reportGameName(String gameName, String locale) {
		Map m = new HashMap();
		m.put("gtype", "shogi");
		m.put("name", gameName);
		m.put("checksum", checksum(gameName));
		m.put("locale", locale);
		ServerConnection.send("w4Jifa",
				m);
	}

	public void updateHandiPref(String gtype, int handiPref) {
		if(isLoggedIn()) {
			ServerConnection.send("KAkIKnvfanlDA",
					new HandiPrefRequest(gtype, userId, token, handiPref));
		}
	}

	/**
	 * tourn is '/'-separated. Part 0 is returned here; getTournamentStatus reads parts 4 and 5 and
	 * needs at least six parts, with 4 and 5 numeric seconds.
	 */
	public String getTournamentName() {
		if(tourn == null || tourn.equals("")) return null;
		String[] parts = tourn.split("/", -1);
		return parts[0];
	}

	public void setHideOpponentName(boolean hide) {
		hideOpponentName = hide;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("hideOpponentName", hide);
		editor.apply();
	}

	public String getTournamentStatus(Context context) {
		if(tourn == null || tourn.equals("")) return null;
		String[] parts = tourn.split("/", -1);
		int startsInSec = Integer.parseInt(parts[4]);
		int endsInSec = Integer.parseInt(parts[5]);
		// The start time rounds up and the end time rounds down: 61 seconds to start gives
		// (61+59)/60 = 2 minutes, while 119 seconds to the end gives 1.
		int minutes = (startsInSec + 59) / 60;
		int minutes2 = endsInSec / 60;
		// The branches are checked in order. Any time still to start shows the starts-in text;
		// more than 10 seconds left shows underway; 1 to 10 seconds left shows the ends-in text,
		// where endsInSec/60 is 0; anything else shows ended.
		if(startsInSec > 0) {
			return String.format(context.getString(R.string.official_tournament_starts_in_format), minutes);
		} else if(endsInSec > 10) {
			return context.getString(R.string.official_tournament_underway);
		} else if(endsInSec > 0) {
			return String.format(context.getString(R.string.official_tournament_ends_in_format), minutes2);
		} else {
			return context.getString(R.string.official_tournament_ended);
		}
	}

	public void setHideOpponentStats(boolean hideOpponentStats) {
		this.hideOpponentStats = hideOpponentStats;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("hideOpponentStats", hideOpponentStats);
		editor.apply();
	}

	public void resetPlayedNum() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("played_num", 0);
		editor.apply();
	}

	public void setHideWatchers(boolean hide) {
		hideWatchers = hide;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("hideWatchers", hide);
		editor.apply();
	}

	public void reportMapStarted(String gtype) {
		// The count is capped at 2, and only the step from 0 to 1 sends the start message, so two
		// starts in a row send it once.
		++mapRequestCount;
		if(mapRequestCount > 2) mapRequestCount = 2;
		if(mapRequestCount == 1) {
			Map m = new HashMap();
			m.put("map", gtype);
			ServerConnection.send("MlavAiDAK",
					m);
		}
	}

	public void setKomaoto(int komaoto) {
		this.komaoto = komaoto;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("komaoto", komaoto);
		editor.apply();
	}

	public void markFrozen() {
		SharedPreferences.Editor editor = prefs.edit();
		// The flag is read by isFrozen; nothing in this class sets it back to false.
		editor.putBoolean("frz", true);
		editor.apply();
	}

	public void updateSessionUrl(String url) {
		if(isLoggedIn()) {
			// Avatar and session-URL updates share one command and differ only in the payload
			// class.
			ServerConnection.send("fwAKvfanlDA",
					new UrlRequest(userId, token, url));
		}
	}

	public void setWatchGtype(String gtype) {
		watchGtype = gtype;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("watchGtype", watchGtype);
		editor.apply();
	}

	public Integer[] getWinArray() {
		String winsString = getBattleMapWinArray();
		if(winsString.equals(""))
			return new Integer[]{};
		// Each comma-separated piece must be an integer, as recordBeat writes them; any other text
		// makes parseInt throw.
		String[] strings = winsString.split(",");
		Integer[] ret = new Integer[strings.length];
		for(int i = 0; i < strings.length; ++i) {
			ret[i] = Integer.parseInt(strings[i]);
		}
		return ret;
	}


	public GameManager.Game getCpuGame(int position) {
		// Position 0 is the most recent game, since addCpuGame inserts at the front; a position
		// outside the list throws.
		return cpuGames.get(position);
	}

	public void saveSurveyResult(int result) {
		SharedPreferences.Editor editor = prefs.edit();
		// shouldShowSurvey measures its 180-day gap from this timestamp.
		editor.putLong("last_answered_survey_time", Utils.now());
		editor.putInt("survey_result", result);
		editor.apply();
	}

	public List<GameManager.Game> getCpuGames () {
		// Returns the live list, so a caller's changes reach this state but are saved only on the
		// next addCpuGame.
		return cpuGames;
	}

	public void incrementPlayedNum() {
		// The new value is read back from preferences, which apply has already updated in memory,
		// so two quick calls raise the count by two.
		int counter = getPlayedNum();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("played_num", counter + 1);
		editor.apply();
	}

	String getAvatarId() {
		return prefs.getString("avatar_id", "");
	}

	public List<String> getSearchHistory() {
		return searchHistory;
	}

	public int getSurveyResult() {
		return prefs.getInt("survey_result", 0);
	}

	public void requestGtypes() {
		if(isLoggedIn()) {
			// Sent only when signed in, with the id, the token and a copy of every known game
			// type.
			ServerConnection.send("fwAKvwADD4iJw",
					new GtypeRequest(userId, token));
		}
	}

	public boolean isFrozen() {
		return prefs.getBoolean("frz", false);
	}

	public void updateLastReportTime() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("last_report_time", Utils.now());
		editor.apply();
	}
}
