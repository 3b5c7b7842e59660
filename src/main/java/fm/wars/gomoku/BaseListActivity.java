/*
 * List-based counterpart of BaseActivity. It offers the same centred and repeating toasts, the
 * same cancelable indeterminate progress dialog, and the go-to-top menu item. Repeating toasts go
 * through BaseListToastTask and BaseListToastRunnable, reaching showToast on the thread that
 * scheduled them. Unlike BaseActivity, it does not lock the screen orientation or keep the
 * analytics instance in a field.
 */
package fm.wars.gomoku;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import fm.wars.shogiquest.R;

import java.util.Timer;

public class BaseListActivity extends ListActivity {
  private Timer timer;
  protected ProgressDialog progressDialog;

  protected void showToast(final int messageId) {
    Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  protected void scheduleToast(final int messageId, long delay) {
    // Cancelling first means a new schedule replaces any toast that is already repeating.
    cancelToast();
    Handler handler = new Handler();
    timer = new Timer(false);
    // The toast shows immediately and then every 4000 ms, until cancelToast stops the timer.
    timer.scheduleAtFixedRate(new BaseListToastTask(this, handler, messageId), 0, 4000);
  }

  protected void cancelToast() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FirebaseAnalytics.getInstance(this);
    progressDialog = new ProgressDialog(this, R.style.MyTheme);
    progressDialog.setCancelable(true);
    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
    progressDialog.setIndeterminate(true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.base, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    int id = item.getItemId();
    if (id == R.id.action_go_to_top) {
      Intent intent = new Intent(this, MainActivity.class);
      // An existing MainActivity is brought forward and the activities above it are closed.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onStop() {
    // The dialog is dismissed here, so it does not stay on screen after the activity stops.
    if (progressDialog != null) progressDialog.dismiss();
    super.onStop();
  }
}
