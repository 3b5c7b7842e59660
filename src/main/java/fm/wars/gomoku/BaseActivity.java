/*
 * Base activity for the app's screens. It locks the screen to portrait and builds a shared
 * indeterminate progress dialog and an analytics handle for subclasses. It also offers centred
 * toasts that can repeat on a timer: scheduleToast runs a BaseToastTask on a background Timer, and
 * that task posts a BaseToastRunnable through a Handler so showToast runs on the thread that
 * called scheduleToast. A go-to-top menu item returns to MainActivity.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import fm.wars.shogiquest.R;

import java.util.Timer;

public class BaseActivity extends AppCompatActivity {
  private Timer timer;
  protected ProgressDialog progressDialog;
  protected FirebaseAnalytics analytics;

  protected void showToast(final int messageId) {
    Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  protected void scheduleToast(final int messageId, long delay) {
    // Stopping any earlier timer first keeps at most one repeating toast running.
    cancelToast();
    // A no-argument Handler binds to the calling thread's looper, which is where the toasts will
    // be shown.
    Handler handler = new Handler();
    timer = new Timer(false);
    // The toast fires at once and then every 4000 ms until cancelToast is called.
    timer.scheduleAtFixedRate(new BaseToastTask(this, handler, messageId), 0, 4000);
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
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    analytics = FirebaseAnalytics.getInstance(this);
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
      // CLEAR_TOP closes the activities above an existing MainActivity instead of stacking a new
      // copy.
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
    // The dialog is dismissed before the activity stops being visible.
    if (progressDialog != null) progressDialog.dismiss();
    super.onStop();
  }
}
