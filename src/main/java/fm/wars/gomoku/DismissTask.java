/*
 * Timer task that passes dialog dismissal to a Handler, so the dismiss runs on that handler's
 * thread rather than the timer thread.
 */
package fm.wars.gomoku;

import android.app.Dialog;
import android.os.Handler;

import java.util.TimerTask;

class DismissTask extends TimerTask {
    final Handler handler;
    final Dialog dialog;
    DismissTask(GameActivity activity, Handler handler, Dialog dialog) {
        super();
        this.handler = handler;
        this.dialog = dialog;
    }
    @Override
    public void run() {
        handler.post(new DismissRunnable(this));
    }
}
