/*
 * Posts a toast runnable for one message id to a handler each time the timer fires.
 */
package fm.wars.gomoku;

import android.os.Handler;

import java.util.TimerTask;

/**
 * BaseListActivity's twin of BaseToastTask: runs on the Timer's thread and only posts to the
 * handler, which shows the toast on its own thread.
 */
class BaseListToastTask extends TimerTask {

    final int messageId;
    final BaseListActivity activity;
    final Handler handler;

    BaseListToastTask(BaseListActivity activity, Handler handler, final int messageId) {
      this.activity = activity;
      this.handler = handler;
      this.messageId = messageId;
    }

    @Override
    public void run() {
      // Hands the whole task to the runnable, so activity and messageId reach it through this
      // object.
      handler.post(new BaseListToastRunnable(this));
    }
}
