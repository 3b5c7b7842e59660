/*
 * Posted by a BaseListToastTask, it shows that task's message on the task's list activity.
 */
package fm.wars.gomoku;

class BaseListToastRunnable implements Runnable {

    final BaseListToastTask task;

    BaseListToastRunnable(BaseListToastTask task) {
      this.task = task;
    }

    @Override
    public void run() {
      this.task.activity.showToast(this.task.messageId);
    }
}
