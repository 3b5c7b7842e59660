/*
 * Timer callback that runs on the timer's background thread and only posts a MoveApplyRunnable to
 * the handler, so the node change and the redraw happen on the handler's thread.
 */
package fm.wars.gomoku;

import android.os.Handler;

import java.util.TimerTask;

class MoveDelayTask extends TimerTask {
    final ProblemActivity activity;
    final Handler handler;
    final int targetIndex;

    MoveDelayTask(ProblemActivity activity, Handler handler, int targetIndex) {
      this.activity = activity;
      this.handler = handler;
      this.targetIndex = targetIndex;
    }

    @Override
    public void run() {
      handler.post(new MoveApplyRunnable(this));
    }
  }
