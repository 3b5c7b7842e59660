/*
 * Stores string values by key together with the time they were put, returns null for values older
 * than the TTL, and drops the entry with the oldest timestamp once the map grows past maxSize.
 */
package fm.wars.gomoku;

import java.util.HashMap;

// A cache with a TTL for get and put operations
public class ExpiringCache {

	class Entry {
		public String value;
		public long timestampMillis;
	}

	HashMap<String,Entry> entries;
	long ttlMillis;
	int maxSize;

	public ExpiringCache(long ttlSeconds, int maxSize) {
		this.ttlMillis = ttlSeconds * 1000;
		this.maxSize = maxSize;
		entries = new HashMap<String,Entry>();
	}

    public static String makeKey(String a, String b) {
        return a + ":" + b;
    }

	public String get(String key) {
		Entry e = entries.get(key);
		if (e == null) {
			return null;
		}
		long now = Utils.now();
		// Expired entries stay in the map. With a 60 s TTL, a value put at 1000 ms reads as null
		// from 61000 ms on, since 60000 >= 60000.
		if (e.timestampMillis < 0 || now - e.timestampMillis >= ttlMillis) {
			return null;
		}
		return e.value;
	}

	public void remove(String key) {
		entries.remove(key);
	}

	public void put(String key, String value) {
		Entry e = new Entry();
		e.value = value;
		e.timestampMillis = Utils.now();
		entries.put(key, e);
		// One full scan removes one entry, which brings the size back to maxSize.
		if (entries.size() > maxSize) {
			long oldest = -1;
			String oldestKey = null;
			for (String k : entries.keySet()) {
				Entry f = entries.get(k);
				if (oldest == -1 || f.timestampMillis < oldest) {
					oldest = f.timestampMillis;
					oldestKey = k;
				}
			}
			if (oldestKey != null) {
				entries.remove(oldestKey);
			}
		}
	}
}
