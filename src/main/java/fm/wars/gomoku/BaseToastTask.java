/*
 * Timer task that, on each tick of the timer thread, posts a BaseToastRunnable to its Handler. The
 * toast is therefore shown on the handler's thread rather than on the timer thread.
 */
package fm.wars.gomoku;

import android.os.Handler;

import java.util.TimerTask;

class BaseToastTask extends TimerTask {

    final int messageId;
    final BaseActivity activity;
    final Handler handler;

    BaseToastTask(BaseActivity activity, Handler handler, final int messageId) {
      this.activity = activity;
      this.handler = handler;
      this.messageId = messageId;
    }

    @Override
    public void run() {
      handler.post(new BaseToastRunnable(this));
    }
}
