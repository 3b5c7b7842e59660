/*
 * Turns keys for game types, openings, castles, handicaps and report reasons into display text.
 * Most lookups join a prefix and the key into a resource name, look it up by name in the app
 * package, and fall back to the key itself when nothing is found; getPrefixedString and
 * getLabelByKey return "?" instead. Game types are converted to and from indexes through
 * GAME_TYPES, while their long and short names come from fixed branches. getResultReason picks a
 * text from the suffix of a result string.
 */
package fm.wars.gomoku;

import android.content.Context;

import fm.wars.shogiquest.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class GameTypeStrings {
    /**
     * A game type's position in this array is the index used by getGameTypeId and indexOfGameType;
     * "shogi10_30s", which is named further down, is not in it.
     */
    public static final String GAME_TYPES[] = {
        "shogi10",
        "shogi",
        "shogi2",
        "tsuitate",
    };


    /**
     * Holds the same ids as GAME_TYPES, in the same order.
     */
    public static final String GAME_TYPE_IDS[] = {
        "shogi10",
        "shogi",
        "shogi2",
        "tsuitate",
    };

    public static final String[] NO_STRINGS = {
    };

    public static String getListTitle(Context context, String type, String key, int count) {
        // Only "senkei" and "kakoi" have a title format, and both take the key and the count; any
        // other type gives "".
        if (type.equals("senkei")) {
            return context.getString(R.string.openings_list_title_format, key, count);
        }
        else if (type.equals("kakoi")) {
            return context.getString(R.string.castles_list_title_format, key, count);
        }
        return "";
    }

    public static String getOpeningOrCastleName(Context context, String type, String key) {
        if (type.equals("senkei")) {
            return getOpeningName(context, key);
        }
        else if (type.equals("kakoi")) {
            return getCastleName(context, key);
        }
        else {
            return "";
        }
    }

    public static String getCastleDescription(Context context, String key) {
        // Looks up "Castle_" + key + "_desc"; when no such string exists, the bare key is shown.
        int strId = context.getResources().getIdentifier("Castle_" + key + "_desc", "string",
                context.getPackageName());
        if (strId == 0) {
            return key;
        }
        else {
            return context.getString(strId);
        }
    }

    public static String getCastleName(Context context, String key) {
        int strId = context.getResources().getIdentifier("Castle_" + key, "string",
                context.getPackageName());
        if (strId == 0) {
            return key;
        }
        else {
            return context.getString(strId);
        }
    }

    public static String getHandicapName(Context context, String key) {
        // Looks up "handicap_" + key and falls back to the key; getPrefixedString with prefix
        // "handicap" finds the same string but falls back to "?".
        int strId = context.getResources().getIdentifier("handicap_" + key, "string",
                context.getPackageName());
        if (strId == 0) {
            return key;
        }
        else {
            return context.getString(strId);
        }
    }

    /**
     * Unlike the neighbouring lookups, a missing resource gives "?" rather than the key. For
     * example, prefix "handicap" with key "x" looks up "handicap_x".
     */
    public static String getPrefixedString(Context context, String key, String prefix) {
        int strId = context.getResources().getIdentifier(prefix + "_" + key, "string",
                context.getPackageName());
        if (strId == 0) {
            return "?";
        }
        else {
            return context.getString(strId);
        }
    }

    public static String getOpeningDescription(Context context, String key) {
        int strId = context.getResources().getIdentifier("Opening_" + key + "_desc", "string",
                context.getPackageName());
        if (strId == 0) {
            return key;
        }
        else {
            return context.getString(strId);
        }
    }

    public static String getOpeningName(Context context, String key) {
        int strId = context.getResources().getIdentifier("Opening_" + key, "string",
                context.getPackageName());
        if (strId == 0) {
            return key;
        }
        else {
            return context.getString(strId);
        }
    }

    public static String getLabelByKey(Context context, String key) {
        String[] parts = key.split(":");
        // The key must be exactly "type:name". "senkei:x" gives the opening name of x, while
        // "a:b:c" gives "?", and so does "senkei:", because split drops the trailing empty part.
        if (parts == null || parts[0] == null || parts.length != 2) {
            return "?";
        }
        if (parts[0].equals("senkei")) {
            return getOpeningName(context, parts[1]);
        }
        else if (parts[0].equals("kakoi")) {
            return getCastleName(context, parts[1]);
        }
        else {
            return "?";
        }
    }

    public static String getGameTypeId(int idx) {
        // -1 gives null; any other value is used directly as an index into GAME_TYPES.
        if (idx < 0) {
            return null;
        }
        return GAME_TYPES[idx];
    }

    public static String getGameTypeLongName(Context context, String gameType) {
        if (gameType.equals("shogi")) {
            return context.getString(R.string.gtype_shogi_long);
        }
        else if (gameType.equals("shogi2")) {
            return context.getString(R.string.gtype_shogi2_long);
        }
        else if (gameType.equals("shogi10")) {
            return context.getString(R.string.gtype_shogi10_long);
        }
        else if (gameType.equals("shogi10_30s")) {
            return context.getString(R.string.gtype_shogi10_30s_long);
        }
        else if (gameType.equals("tsuitate")) {
            return context.getString(R.string.gtype_tsuitate_long);
        }
        else {
            return "";
        }
    }

    public static String getGameTypeShortName(Context context, String gameType) {
        if (gameType.equals("shogi")) {
            return context.getString(R.string.gtype_shogi_short);
        }
        else if (gameType.equals("shogi2")) {
            return context.getString(R.string.gtype_shogi2_short);
        }
        else if (gameType.equals("shogi10")) {
            return context.getString(R.string.gtype_shogi10_short);
        }
        else if (gameType.equals("shogi10_30s")) {
            return context.getString(R.string.gtype_shogi10_30s_short);
        }
        else if (gameType.equals("tsuitate")) {
            return context.getString(R.string.gtype_tsuitate_short);
        }
        else {
            return "";
        }
    }

    public static int indexOfGameType(String gameType) {
        for (int i = 0; i < GAME_TYPES.length; ++i) {
            if (GAME_TYPES[i].equals(gameType)) {
                return i;
            }
        }
        // An unknown id, "shogi10_30s" included, maps to index 0, which is "shogi10".
        return 0; // safe default
    }

    public static String[] getReportReasons(Context context) {
        String keys[] = getReportReasonKeys();
        List<String> v = new ArrayList<>();
        for (String key : keys) {
            // The label falls back to the key when no "report_" string exists, so the result has
            // one entry per key, in the same order, and index i matches getReportReasonKeys()[i].
            String s = key;
            int strId = context.getResources().getIdentifier("report_" + key, "string",
                    context.getPackageName());
            if (strId != 0) {
                s = context.getString(strId);
            }
            v.add(s);
        }
        String[] r = new String[v.size()];
        v.<String>toArray(r);
        return r;
    }

    public static String[] getReportReasonKeys() {
        // A new array is built on each call, so callers may change it.
        return new String[] {"disconnect", "left", "sandbagger", "soft", "etc"};
    }

    public static String getResultReason(Context context, String s) {
        if (s == null) {
            return "";
        }
        // Pattern.matches must match the whole string, so each test means "ends with :SUFFIX", as
        // in "x:RESIGN". The first suffix that matches wins, and no match gives "".
        if (Pattern.matches(".*:RESIGN", s)) return context.getString(R.string.resign_s);
        if (Pattern.matches(".*:TIMEUP", s)) return context.getString(R.string.time_s);
        if (Pattern.matches(".*:DISCONNECT", s)) return context.getString(R.string.disconnect_s);
        if (Pattern.matches(".*:PERPETUAL_CHECK", s)) return context.getString(R.string.perpetual_check_s);
        if (Pattern.matches(".*:TRY", s)) return context.getString(R.string.try_s);
        if (Pattern.matches(".*:ILLEGAL", s)) return context.getString(R.string.illegal_s);
        return "";
    }


}
