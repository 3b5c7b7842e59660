/*
 * Counts uses of a limited feature under a given name and keeps the count and the last-use time in
 * the default shared preferences, so both survive restarts. The count resets to zero once
 * Utils.isNewDayAtHour, given period as its first argument, reports a new day since the stored
 * last-use time.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Quota {
    SharedPreferences prefs;
    int used;
    int period;
    int limit;
    long lastUpdate;
    String usedKey;
    String lastUpdateKey;

    public Quota(Context context, String name, int period, int limit) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        this.period = period;
        this.limit = limit;
        usedKey = name + ":used";
        lastUpdateKey = name + ":lastUpdate";
        used = prefs.getInt(usedKey, 0);
        lastUpdate = prefs.getLong(lastUpdateKey, 0);
    }

    void resetIfExpired() {
        long rightNow = Utils.now();
        // if any credits used up, and new day, then reset
        if(used > 0 && Utils.isNewDayAtHour(period, lastUpdate, rightNow)) {
            setUsed(0);
        }
    }

    int getRemaining() {
        if(used > 0) {
            resetIfExpired();
        }
        // Example: a limit of 10 and a stored count of 12 give 0 remaining; the cap changes only
        // the field, not the stored value.
        if(used>limit) {
            used = limit;
        }
        return limit - used;
    }

    void consume(int howMuch) {
        if(used>limit) {
            used = limit;
        }
        setUsed(used-howMuch);
    }

    void setLastUpdate(long l) {
        lastUpdate = l;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(lastUpdateKey, lastUpdate);
        edit.commit();
    }

    void setLimit(int l) {
        limit = l;
    }

    void setUsed(int i) {
        used = i;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(usedKey, used);
        edit.commit();
    }
    void increment() {
        if(used>0) {
            // The reset check runs before setLastUpdate overwrites the last-use time it depends
            // on.
            resetIfExpired();
        }
        setUsed(used+1);
        setLastUpdate(Utils.now());
    }
}
