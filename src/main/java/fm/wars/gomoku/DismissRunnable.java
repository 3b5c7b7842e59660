/*
 * Closes the dialog held by the given DismissTask, on whatever thread runs it.
 */
package fm.wars.gomoku;

class DismissRunnable implements Runnable {
    final DismissTask task;
    DismissRunnable(DismissTask runnable) {
        task = runnable;
    }
    @Override
    public void run() {
        task.dialog.dismiss();
    }
}
