/*
 * Stateless static helpers for the UI: text labels, rating-to-rank conversion and colors, win
 * rates, time and rating-change formatting, and tournament names. They also cover alert dialogs,
 * including one the user can silence for good through a "never" flag stored in default shared
 * preferences. isNewDayAtHour checks whether a daily reset hour has passed between two timestamps.
 * Two pieces of static state are kept: one lazily created Wi-Fi lock, and the last disconnected
 * toast so that the next one can replace it.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

import fm.wars.shogiquest.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {
    /**
     * Created on the first setWifiLockHeld call when the Wi-Fi service is available, then reused
     * for the life of the process.
     */
    private static WifiManager.WifiLock wifiLock = null;

    /**
     * A name and rating pair produced by parseRankList.
     */
    public static class NameRating {
        public String name;
        int rating;
    }

    /**
     * Null or empty means no label. "freefree" maps to the non-rated string, and any other value
     * is inserted into the friend-match format.
     */
    public static String getFriendMatchLabel(Context context, String type) {
        if (type == null || type.equals(""))
            return "";
        else if (type.equals("freefree"))
            return context.getString(R.string.nonRated);
        else
            return context.getString(R.string.friend_match_format, type);
    }

    /**
     * dan is passed in rather than derived from rating, so the two can disagree; the rank part
     * always uses the short name.
     */
    public static String formatRankWithKyu(Context context, int rating, int dan) {
        return rating + "(" + (getDanName(context, dan, true)) + ")";
    }

    /**
     * Values are truncated to int, and the unknown mark follows the count when unknownCount is
     * positive. For example, 12, 1, 1834.6 gives "12(?) (" + highest label + ":1834)".
     */
    public static String formatStatsLine(Context context, float count, float unknownCount, float highest) {
        String highestStr = context.getString(R.string.highest)+":"+(int)highest;
        return (int) count + (unknownCount > 0 ? getUnknownMark() : "") + " (" + highestStr + ")";
    }

    /**
     * Each entry must look like "name/rating". One without a slash, or with a non-numeric rating,
     * throws. Null input gives an empty list.
     */
    public static List<NameRating> parseRankList(String[] pairs) {
        List<NameRating> list = new ArrayList<>();
        if (pairs != null) {
            for (String nameRate : pairs) {
                String[] parts = nameRate.split("/");
                String name = parts[0];
                int rate = Integer.parseInt(parts[1]);
                NameRating info = new NameRating();
                info.name = name;
                info.rating = rate;
                list.add(info);
            }

            class RatingComparator implements Comparator<NameRating> {
                @Override
                public int compare(NameRating rating1, NameRating rating2) {
                    // The arguments are swapped to sort in descending order; since
                    // Collections.sort is stable, equal ratings keep their input order.
                    return Integer.compare(rating2.rating, rating1.rating);
                }
            }
            Collections.sort(list, new RatingComparator());
        }
        return list;
    }

    /**
     * A draw counts as half a win, and the result is in thousandths without a leading zero. For
     * example, 5 wins, 3 losses and 2 draws give (5000 + 1000) / 10 = 600, shown as ".600". A
     * record with only wins takes its own branch because ".%03d" cannot show 1000.
     */
    public static String formatWinRate(int win, int lose, int draw) {
        int total = win + lose + draw;
        if (total == 0)
            return ".000";
        else if (lose + draw == 0)
            return "1.000";
        else
            return String.format(Locale.ENGLISH, ".%03d", (1000 * win + 500 * draw) / total);
    }


    /**
     * Same as showDialogWithNeverOption with force false, so the "never" choice is respected.
     */
    public static boolean showDismissibleDialog(Context context, String id,
                                                String title, String message,
                                                String okLabel, String neverLabel, String cancelLabel,
                                                final DialogInterface.OnClickListener listener) {
        return showDialogWithNeverOption(context, id, title, message,
                okLabel, neverLabel, cancelLabel, listener, false);
    }

    /**
     * Returns false without showing anything when the user chose "never" for this id and force is
     * false. force shows the dialog anyway, and the "never" button there still sets the flag.
     */
    public static boolean showDialogWithNeverOption(Context context, String id,
                                                    String title, String message,
                                                    String okLabel, String neverLabel, String cancelLabel,
                                                    final DialogInterface.OnClickListener listener,
                                                    boolean force) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Each dialog id gets its own preference key, so silencing one dialog does not affect
        // another.
        final String neverKey = "never:" + id;
        if (prefs.getBoolean(neverKey, false) && !force) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okLabel, listener);
        // The cancel button only closes the dialog and writes nothing.
        builder.setNeutralButton(cancelLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setNegativeButton(neverLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(neverKey, true);
                // commit writes synchronously, so the flag is on disk before the click handler
                // returns.
                edit.commit();
            }
        });

        AlertDialog dialog = builder.create();
        // Not cancelable, so back or an outside tap does not dismiss it; the user has to pick one
        // of the three buttons.
        dialog.setCancelable(false);
        dialog.show();
        return true;
    }

    public static void showMessage(final Context context, int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(id);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.show();
    }

    /**
     * A title_id of 0 means the dialog has no title.
     */
    public static void showTitledMessage(final Context context, int title_id, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title_id != 0) builder.setTitle(title_id);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.show();
    }

    public static void showFinishingMessage(final Activity activity, int title_id, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title_id != 0) builder.setTitle(title_id);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Confirming also finishes the activity, which makes this suitable for errors the
                // screen cannot recover from.
                activity.finish();
            }
        });

        builder.show();
    }

    /**
     * The last disconnected toast, kept so that a new one replaces a toast still showing instead
     * of queueing behind it.
     */
    private static Toast toast;

    public static void showDisconnectedToast(final Context context) {
        if (toast != null && toast.getView().isShown()) {
            toast.cancel();
        }
        toast = Toast.makeText(context, R.string.disconnected, Toast.LENGTH_SHORT);
        int xOffset = 0;
        int yOffset = 0;
        toast.setGravity(Gravity.CENTER, xOffset, yOffset);
        toast.show();
    }

    public static void showReconnectedToast(Context context) {
        // A local toast that is not stored, so showDisconnectedToast cannot cancel it.
        Toast toast = Toast.makeText(context, R.string.reconnected, Toast.LENGTH_SHORT);
        int xOffset = 0;
        int yOffset = 0;
        toast.setGravity(Gravity.CENTER, xOffset, yOffset);
        toast.show();
    }

    public static Boolean isValidId(String text) {
        // matches needs the whole string to match, so only 2 to 8 ASCII letters or digits pass; a
        // null text throws.
        return text.matches("[0-9a-zA-Z]+")
                && 2 <= text.length() && text.length() <= 8;
    }

    /**
     * Any name not listed, including "gray" from getRatingColorName, falls back to the gray value.
     */
    public static String getColorHex(String colorName) {
        if (colorName.equals("red")) {
            return "#EE0000";
        } else if (colorName.equals("yellow")) {
            return "#CCAA00";
        } else if (colorName.equals("blue")) {
            return "#6666FF";
        } else if (colorName.equals("green")) {
            return "#00A900";
        } else {
            return "#999999";
        }
    }

    /**
     * Same mapping as getColorHex, given as an ARGB int with full alpha.
     */
    public static int getColorInt(String colorName) {
        if (colorName.equals("red")) {
            return 0xFFEE0000;
        } else if (colorName.equals("yellow")) {
            return 0xFFCCAA00;
        } else if (colorName.equals("blue")) {
            return 0xFF6666FF;
        } else if (colorName.equals("green")) {
            return 0xFF00A900;
        } else {
            return 0xFF999999;
        }
    }

    public static int ratingToDan(int rating) {
        // Scans from the highest rank down and returns the first rank whose threshold the rating
        // reaches. For example, 1650 misses dan 0 (1700) and meets dan -1 (1600), so it returns
        // -1. Ratings below 550 end the loop and give -20.
        for (int dan = 9; dan >= -20; dan--) {
            if (rating >= getRatingThreshold(dan)) return dan;
        }
        return -20;
    }

    /**
     * Piecewise linear thresholds: 50 points per step from -20 (550) to -3 (1400), then 100 per
     * step from -2 (1500) to 5 (2200), 150 for 6 and 7 (2350, 2500), and 200 from 8 (2700) up. The
     * final 0 is never reached from ratingToDan.
     */
    private static int getRatingThreshold(int dan) {
        if (dan >= 8) {
            return 2700 + 200 * (dan - 8);
        } else if (dan >= 6) {
            return 2350 + 150 * (dan - 6);
        } else if (dan >= -2) {
            return 1500 + 100 * (dan + 2);
        } else if (dan >= -20) {
            return 550 + 50 * (dan + 20);
        } else {
            return 0;
        }
    }

    public static String getDanName(Context context, int dan, boolean short_name) {
        // A negative dan is shown as a kyu rank numbered -dan, so -3 gives the kyu string with 3.
        if (dan < 0) {
            return short_name ?
                    context.getString(R.string.KyuStrShort, -dan)
                    : context.getString(R.string.KyuStr, -dan);
        }
        switch (dan) {
            case 0:
                return context.getString(short_name ? R.string.ShodanStrShort : R.string.ShodanStr);
            case 1:
                return context.getString(short_name ? R.string.NidanStrShort : R.string.NidanStr);
            case 2:
                return context.getString(short_name ? R.string.SandanStrShort : R.string.SandanStr);
            case 3:
                return context.getString(short_name ? R.string.YodanStrShort : R.string.YodanStr);
            case 4:
                return context.getString(short_name ? R.string.GodanStrShort : R.string.GodanStr);
            case 5:
                return context.getString(short_name ? R.string.RokudanStrShort : R.string.RokudanStr);
            case 6:
                return context.getString(short_name ? R.string.NanadanStrShort : R.string.NanadanStr);
            case 7:
                return context.getString(short_name ? R.string.HachidanStrShort : R.string.HachidanStr);
            case 8:
                return context.getString(short_name ? R.string.KudanStrShort : R.string.KudanStr);
            case 9:
                return context.getString(short_name ? R.string.JuudanStrShort : R.string.JuudanStr);
            // dan 0 is the first dan, so ranks above 9 are numbered dan + 1; for example, 10 gives
            // 11.
            default:
                return short_name ?
                        context.getString(R.string.DanStrShort, dan + 1)
                        : context.getString(R.string.DanStr, dan + 1);
        }
    }

    public static String formatDuration(long seconds) {
        // Hours are not wrapped at 24. For example, 3725 gives 1 hour, then 125 seconds left gives
        // 2 minutes and 5 seconds, so "1:02:05".
        long hours = seconds / 3600;
        seconds -= hours * 3600;
        long minutes = seconds / 60;
        seconds -= minutes * 60;
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
    }

    @SuppressWarnings("deprecation") // Html.fromHtml is deprecated on Android N
    public static Spanned fromHtmlCompat(String src) {
        // Legacy mode on Android N and later keeps the same parsing as the one-argument call used
        // on older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(src, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(src);
    }

    public static String getGameTypeName(Context context, String gtype) {
        if (gtype.equals("shogi2"))
            return context.getString(R.string._2m);
        else if (gtype.equals("shogi"))
            return context.getString(R.string._5m);
        else if (gtype.equals("shogi10"))
            return context.getString(R.string._10m);
        else if (gtype.equals("go9"))
            return context.getString(R.string._9x9);
        else if (gtype.equals("go13"))
            return context.getString(R.string._13x13);
        else if (gtype.equals("go19"))
            return context.getString(R.string._19x19);
        else if (gtype.equals("reversi"))
            return context.getString(R.string._5m);
        else if (gtype.equals("reversi1"))
            return context.getString(R.string._1m);
        // Unknown game types give an empty string; a null gtype throws at the first equals.
        return "";
    }


    /**
     * Returns true when the daily boundary at the given hour falls between previousTime and
     * currentTime. Days are cut on epoch-millisecond multiples, so the boundary is in UTC. A
     * previousTime of 0 means no earlier time and gives false.
     */
    public static boolean isNewDayAtHour(int hours, long previousTime, long currentTime) {
        if (previousTime == 0)
            return false;
        long oneDay = 24 * 60 * 60 * 1000;
        // A gap of a full day or more always contains one boundary.
        if (currentTime - previousTime >= oneDay)
            return true;

        // previousTime and current time are within same day or on adjacent days
        long snappedTime = oneDay * (previousTime / oneDay);
        // Both times are measured from the start of previousTime's day, so currentTimeInDay can
        // exceed one day when the two times fall on adjacent days.
        long previousTimeInDay = previousTime - snappedTime;
        long currentTimeInDay = currentTime - snappedTime;
        // The 60L keeps the multiplication in long arithmetic.
        long hourMillis = hours * 60L * 60 * 1000;

        // Current time is still before today's boundary, so none has been crossed.
        if (currentTimeInDay < hourMillis)
            return false;
        else if (hourMillis >= previousTimeInDay)
            return true;
        else if (currentTimeInDay >= hourMillis + oneDay)
            return true;
        return false;
    }


    public static void setWifiLockHeld(Context context, boolean held) {
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "goquest");
                // Reference counting means each acquire needs a matching release before the lock
                // is really freed.
                wifiLock.setReferenceCounted(true);
            }
        }
        if (wifiLock != null) {
            if (held)
                wifiLock.acquire();
            else if (wifiLock.isHeld())
                wifiLock.release();
        }
    }

    public static String formatRankRange(int minR, int maxR, String text) {
        // A bound of zero or less counts as absent. For example, (1500, 0, "R") gives "1500<R",
        // and no bounds at all give "".
        if (minR > 0 || maxR > 0) {
            String str = "";
            if (minR > 0) {
                str += String.format(Locale.ENGLISH, "%d<", minR);
            }
            str += text;
            if (maxR > 0) {
                str += String.format(Locale.ENGLISH, "<%d", maxR);
            }
            return str;
        } else {
            return "";
        }
    }

    public static String formatRatingChange(float oldR, float newR) {
        StringBuilder sb = new StringBuilder();
        sb.append((int) newR);
        sb.append("(");
        float addR = newR - oldR;
        // A gain below 0.1 is raised to 0.1 so it never shows as "+0.0". A zero change still shows
        // "+0.0". For example, 1500 to 1512.34 gives "1512(+12.3)".
        if (0.f < addR && addR < 0.1) {
            addR = 0.1f;
        }
        sb.append((addR >= 0.f) ? '+' : '-');
        sb.append(String.format(Locale.US, "%.1f", Math.abs(addR)));
        sb.append(")");
        return new String(sb);
    }

    public static String formatTimeControl(Context context, int mochiTime, int fischerTime, int byoTime) {
        String tcStr = "";
        if (mochiTime > 0) {
            // mochiTime is divided by 60 before formatting, while the other two are passed
            // unchanged; parts are joined by single spaces, and all zeros give "".
            tcStr += String.format(context.getString(R.string.mochi_format), mochiTime / 60);
        }
        if (fischerTime > 0) {
            if (tcStr.length() > 0) tcStr += " ";
            tcStr += String.format(context.getString(R.string.fischer_format), fischerTime);
        }
        if (byoTime > 0) {
            if (tcStr.length() > 0) tcStr += " ";
            tcStr += String.format(context.getString(R.string.byo_format), byoTime);
        }
        return tcStr;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String getFriendMark(Context context, String type) {
        // Unlike getFriendMatchLabel, an empty type here gets the friend mark; only null gives "".
        if (type != null)
            return type.equals("freefree") ? context.getString(R.string.nonRated_s) : context.getString(R.string.friend_mark);
        else
            return "";
    }

    public static String getUnknownMark() {
        return "(?)";
    }

    public static String getPlaceholder() {
        return "???";
    }

    public static String getRatingColorName(float rating) {
        // Thresholds are inclusive, so 1700 is "yellow" and 1699.9 is "blue".
        if (rating >= 2000) return "red";
        else if (rating >= 1700) return "yellow";
        else if (rating >= 1500) return "blue";
        else if (rating >= 1200) return "green";
        else return "gray";
    }

    public static String formatTournamentName(Context context, String name) {
        // Names that start with ":official_" and digits are official tournaments; the digits
        // become the number in the short format, and any text after them is ignored.
        final Pattern official_pat = Pattern.compile("^:official_([0-9]+)");
        final Matcher official_mat = official_pat.matcher(name);
        if (official_mat.find()) {
            int week = Integer.parseInt(official_mat.group(1));
            return String.format(context.getString(R.string.official_tournament_short_format), week);
        } else {
            return name;
        }
    }

    public static String formatTournamentTitle(Context context, String name, String gtype) {
        final Pattern official_pat = Pattern.compile("^:official_([0-9]+)");
        final Matcher official_mat = official_pat.matcher(name);
        if (official_mat.find()) {
            int week = Integer.parseInt(official_mat.group(1));
            // Same match as formatTournamentName, with the game type's short name added to the
            // title.
            String type = GameTypeStrings.getGameTypeShortName(context, gtype);
            return String.format(context.getString(R.string.official_tournament_format), type, week);
        } else {
            return name;
        }
    }

    public static String formatOfficialName(Context context, String owner) {
        // Only the exact owner ":official" is replaced; other owners are returned unchanged.
        if (owner.equals(":official")) {
            return context.getString(R.string.tournament_official_name);
        }
        return owner;
    }

    public static String formatTournamentError(Context context, String error) {
        // Known error codes map to localized messages, and any other code is returned verbatim; a
        // null error throws.
        if (error.equals("ended")) {
            return context.getString(R.string.tournament_error_ended);
        } else if (error.equals("already")) {
            return context.getString(R.string.tournament_error_already);
        } else if (error.equals("rating_requirement")) {
            return context.getString(R.string.tournament_error_rating_requirement);
        } else {
            return error;
        }
    }
}
