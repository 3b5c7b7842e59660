/*
 * A singleton that fetches a player's record data for a game type, reuses cached JSON responses,
 * and notifies listeners when new stats are set. As in the search singleton, the first listener
 * connects and registers this object, and removing the last one disconnects. fetch first looks in
 * ExpiringCache under a key built from gtype and id: a hit is parsed at once on the calling
 * thread, and a miss sends a request whose answer later reaches parseResponse. getSortedRecords
 * then filters and orders the stored srecords.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionManager implements ServerConnection.ConnectionListener
{
    private ArrayList<RecordListener> listeners = new ArrayList<>();
    public interface RecordListener
    {
        void onUpdate(SessionManager session);
    }
    private Gson gson = new Gson();
    /**
     * Written by parseResponse, read by fetch and cleared per key by evict.
     */
    ExpiringCache cache = new ExpiringCache(60L, 20);

    private SessionManager()
    {
    }

    private synchronized void notifyListeners()
    {
        for(int i = listeners.size() - 1;i >= 0;i--) {
            listeners.get(i).onUpdate(this);
        }
    }

    public synchronized void addListener(RecordListener l)
    {
        // Ignoring an already registered listener keeps the count right, so one removeListener
        // call balances it.
        if(!listeners.contains(l)) {
            listeners.add(l);
            if(listeners.size() == 1) {
                ServerConnection.connect();
                ServerConnection.setRecordListener(this);
            }
        }
    }

    public synchronized void removeListener(RecordListener l)
    {
        if(listeners.size() == 0)
            return;
        listeners.remove(l);
        if(listeners.size() == 0) {
            ServerConnection.clearRecordListener();
            ServerConnection.disconnect();
        }
    }

    private static class InstanceHolder
    {
        public static final SessionManager instance = new SessionManager();
    }

    public static SessionManager getInstance()
    {
        return InstanceHolder.instance;
    }

    public RecordData stats;

    /**
     * Each record is a slash-separated string whose field 0 is the game type and field 2 an
     * integer. Matching records are sorted by that integer in descending order with a pairwise
     * swap. Example: "g/a/5" and "g/b/9" come back as "g/b/9", "g/a/5". With no stats yet the
     * result is an empty array.
     */
    public String[] getSortedRecords(String gtype)
    {
        List<String> sorted = new ArrayList<>();
        if(stats != null) {
            for(String record : stats.srecords) {
                String[] next = record.split("/");
                if(gtype.equals(next[0]))
                    sorted.add(record);
            }
            if(sorted.size() > 1) {
                for(int i = 0;i < sorted.size();i++) {
                    for(int j = i + 1;j < sorted.size();j++) {
                        String	one = sorted.get(i);
                        String two = sorted.get(j);
                        String[] r1 = one.split("/");
                        String[] r2 = two.split("/");
                        // A record with fewer than three fields, or a non-numeric third field,
                        // throws here.
                        int l1 = Integer.parseInt(r1[2]);
                        int l2 = Integer.parseInt(r2[2]);
                        if(l1 < l2) {
                            sorted.set(j, one);
                            sorted.set(i, two);
                        }
                    }
                }
            }
        }
        return sorted.toArray(new String[sorted.size()]);
    }

    public void fetch(String gtype, String id, String token)
    {
        // A missing id does nothing: no request is sent and no listener is called.
        if(id == null || id.length() == 0)
            return;
        String json = cache.get(ExpiringCache.makeKey(gtype, id));
        if(json != null) {
            // On a cache hit, listeners are notified synchronously inside fetch.
            parseResponse(json);
        } else {
            Map<String, String> data = new HashMap<>();
            data.put("gtype", gtype);
            data.put("id", id);
            data.put("token", token);
            data.put("avatar", "1");
            ServerConnection.send("fwAK", data);
        }
    }

    public void evict(String id, String gtype)
    {
        // The parameters come in the order id, gtype, but the key is built from gtype, id, as
        // fetch builds it, so the same pair removes what fetch cached.
        cache.remove(ExpiringCache.makeKey(gtype, id));
    }

    @Override
    public void onReset()
    {

    }

    @Override
    public void onStatus(int status)
    {
    }

    class Conditions
    {
        public int rating;
        public int streak;
        public int win;
    }

    /**
     * Gson fills these fields by matching JSON keys; keys missing from a response leave 0 or null.
     */
    class RecordData
    {
        public String[] records;
        public String[] srecords;
        public String error;
        public int win;
        public int loss;
        public int draw;
        public int streak;
        public int among;
        public int upper;
        public int dan;
        public float rating;
        public float hiddenR;
        public float solvingR;
        public float solvingHiddenR;
        public int totalScore;
        public int totalNum;
        public int totalRank;
        public float high;
        public String lastGame;
        public String name;
        public String id;
        public String pass;
        public String gtype;
        public String token;
        public int streakSince;
        public int winSince;
        public int maxStreak;
        public String avatar;
        public String url;
        public String[] avatars;
        public Conditions conditions;
    }

    void parseResponse(String rsp)
    {
        RecordData recordData = gson.fromJson(rsp, RecordData.class);
        // Only responses without an error are cached, keyed by the gtype and id the response
        // itself carries.
        if(recordData.error == null)
            cache.put(ExpiringCache.makeKey(recordData.gtype, recordData.id), rsp);
        // Stats are replaced and listeners notified even when error is set, so listeners must
        // check error themselves.
        stats = recordData;
        notifyListeners();
    }
}
