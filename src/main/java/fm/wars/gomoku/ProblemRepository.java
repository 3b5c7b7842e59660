/*
 * Keeps the problem list downloaded from a configured URL, plus a solved record for each problem
 * in default shared preferences. init must be called before the solved-state methods, because they
 * read prefs, which stays null until then. fetchProblems downloads and parses the list off the
 * main thread, stores it with its fetch time, and passes it to every registered listener;
 * getCachedProblems returns the stored list only while it is recent. Solved entries are keyed
 * "solved:" plus the number and hold the time of solving.
 */
package fm.wars.gomoku;

import android.content.Context;

import fm.wars.shogiquest.R;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class ProblemRepository  {
    private SharedPreferences prefs;
    private ArrayList<ProblemListener> listeners = new ArrayList<>();
    private Problem[] problems;
    private long lastFetchMillis;

    /**
     * readLine drops line breaks, so the returned text contains none; closing the reader closes
     * the stream as well.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader in =
                new BufferedReader(
                    new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        while (true) {
            String s = in.readLine();
            if (s == null) {
                break;
            }
            sb.append(s);
        }
        in.close();
        return sb.toString();
    }

    private ProblemRepository() {

    }

    private void setup() {
    }

    public interface ProblemListener {
        public void onProblemsLoaded(Problem[] problems);
    }

    /**
     * Gson fills these from the JSON array by matching JSON keys to the field names.
     */
    class Problem {
        String _id;
        int number;
        int level;
        int etc;
        String data;
    }

    private static class InstanceHolder {
        public static final ProblemRepository INSTANCE = new ProblemRepository();
    }

    private void pruneOldSolved() {
        long now = nowMillis();
        Map<String,?> keys = prefs.getAll();
        for(String k : keys.keySet()) {
            if (k.matches("solved:.*")) {
                long t = (Long)keys.get(k);
                // 72 hours is 259,200,000 ms. Older solved marks are removed, while numSolved is
                // not lowered.
                if (now - t > 72*3600*1000L) {
                    prefs.edit().remove(k).apply();
                }
            }
        }
    }

    public static ProblemRepository getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static long nowMillis() {
        Time t = new Time();
        // The same instant as setToNow, which Robolectric, this app's host here, leaves at 0.
        t.set(System.currentTimeMillis());
        return t.toMillis(false);
    }

    private static String solvedKey(String num) {
        return "solved:" + num;
    }

    public synchronized void addListener(ProblemListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
            // Only the first listener triggers a request; later listeners are simply added.
            if (listeners.size() == 1) {
                ServerConnection.requestProblems();
            }
        }
    }

    /**
     * Pairs with addListener, so a finished screen is no longer held.
     */
    public synchronized void removeListener(ProblemListener l) {
        listeners.remove(l);
    }

    void setProblems(Problem[] p) {
        problems = p;
        lastFetchMillis = nowMillis();
    }

    Problem[] getCachedProblems() {
        long now = nowMillis();
        // 0 means the list was never fetched; otherwise it is returned only for 3 minutes (180,000
        // ms) after setProblems.
        if (lastFetchMillis == 0 || now - lastFetchMillis > 3*60*1000L) {
            return null;
        }
        else {
            return problems;
        }
    }

    public void fetchProblems() {
        new AsyncTask<Void,String,Problem[]>() {
            protected Problem[] doInBackground(Void... zero) {
                Problem[] problems = null;
                try {
                    URL url = new URL(MyApplication.getContext().getString(R.string.problems_url));
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    String json;
                    try {
                        // The finally block disconnects even when reading fails.
                        json = readStream(conn.getInputStream());
                    } finally {
                        conn.disconnect();
                    }
                    Gson gson = new Gson();
                    problems = gson.fromJson(json, Problem[].class);
                }
                catch (Exception e) {
                    // Any network or parse error is printed and leaves problems null.
                    System.out.println(e);
                }
                return problems;
            }

            protected void onPostExecute(Problem[] problems) {
                // Runs on the main thread. A null or empty result is dropped, which leaves the
                // stored list and its fetch time unchanged and notifies no one.
                int countNonNull = problems == null ? 0 : problems.length;
                if (countNonNull > 0) {
                    ProblemRepository.this.setProblems(problems);
                    // Walks from the end, so a listener that removes itself during the callback
                    // does not cause another to be skipped.
                    for (int i = listeners.size() - 1; i >= 0; --i) {
                        listeners.get(i).onProblemsLoaded(problems);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public boolean isSolved(String number) {
        if (Math.random() * 10 < 1.0) {
            // 10% chance of cleaning up old solved entries
            pruneOldSolved();
        }
        String key = solvedKey(number);
        // Any stored time above 0 counts as solved; a missing key reads as 0.
        return prefs.getLong(key, 0) > 0;
    }

    public int getSolvedCount() {
        return prefs.getInt("numSolved", 0);
    }


    public boolean markSolved(String number) {
        String key = solvedKey(number);
        long millis = prefs.getLong(key, 0);
        if (millis > 0) {
            return false; // already solved
        }
        millis = nowMillis();

        // The time and the incremented count are written in one commit, which blocks until the
        // write is done.
        SharedPreferences.Editor edit = prefs.edit();
        int n = prefs.getInt("numSolved", 0);
        edit.putLong(key, millis);
        edit.putInt("numSolved", n + 1);
        edit.commit();
        return true;
    }

    public void init(Context appContext) {
        // Later calls do nothing, so the preferences from the first context are kept.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
            setup();
        }
    }
}
