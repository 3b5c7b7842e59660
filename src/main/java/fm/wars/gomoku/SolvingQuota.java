/*
 * Single Quota for solving, stored under solving_quota with 19 as the reset argument and a limit
 * of 10; consumeSolveCost passes 20 to consume.
 */
package fm.wars.gomoku;

import android.content.Context;

public class SolvingQuota extends Quota {
    public static SolvingQuota getInstance() {
        return SolvingQuota.SingletonHolder.INSTANCE;
    }

    public void consumeSolveCost() {
        consume(20);
    }

    private SolvingQuota(Context context) {
        super(context, "solving_quota", 19, 10);
    }

    private static class SingletonHolder {
        public static final SolvingQuota INSTANCE = new SolvingQuota(MyApplication.getInstance().getApplicationContext());
    }


}
