/*
 * Turns an evaluation score into display text: beyond ±90000 it shows a win or loss format,
 * otherwise a signed number.
 */
package fm.wars.gomoku;

import android.content.Context;

import fm.wars.shogiquest.R;

public final class ScoreFormatter {

    public static String formatScore(Context context, int score) {
        if (score > 90000) {
          // Example: a score of 99995 passes 100000 - 99995 = 5 to the win format.
          return context.getString(R.string.win_in_format, 100000 - score);
        }
        if (score < -90000) {
          return context.getString(R.string.lose_in_format, 100000 + score);
        }
        StringBuilder sb = new StringBuilder();
        // Zero gets no sign, and negative numbers already carry their own minus.
        if (score > 0) sb.append("+");
        sb.append(score);
        return sb.toString();
    }
}
