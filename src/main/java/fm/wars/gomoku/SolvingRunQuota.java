/*
 * Single Quota for solving runs, stored under solving_run_quota with 19 as the reset argument and
 * a limit of 2.
 */
package fm.wars.gomoku;

import android.content.Context;

public class SolvingRunQuota extends Quota {
    public static SolvingRunQuota getInstance() {
        return SolvingRunQuota.SingletonHolder.INSTANCE;
    }

    private SolvingRunQuota(Context context) {
        super(context, "solving_run_quota", 19, 2);
    }

    private static class SingletonHolder {
        public static final SolvingRunQuota INSTANCE = new SolvingRunQuota(MyApplication.getInstance().getApplicationContext());
    }

}
