/*
 * Runs on the handler's thread to set the activity's current tree node and then re-check whether
 * the problem is solved.
 */
package fm.wars.gomoku;

class MoveApplyRunnable implements Runnable {
    final MoveDelayTask task;

    MoveApplyRunnable(MoveDelayTask task) {
      this.task = task;
    }

    @Override
    public void run() {
      task.activity.moveIndex = task.targetIndex;
      task.activity.checkSolved();
    }
  }
