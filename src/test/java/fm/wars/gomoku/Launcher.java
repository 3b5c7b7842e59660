/*
 * Starts the app from its launcher intent under Robolectric and prints the visible text of the
 * first screen, as a way of running the program from the test runner. An optional account system
 * property is saved before launch, so the screen shows a logged-in state; the main looper is then
 * run for about a second so that server replies, when a server is running, reach the screen before
 * the view tree is printed depth-first.
 */
package fm.wars.gomoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program as a user would, from its launcher intent, with Robolectric as its host,
 * and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void start() throws InterruptedException {
    // -Daccount=id:name:token stands for an account saved by an earlier log-in
    String account = System.getProperty("account");
    if (account != null) {
      // The value must split into at least three parts, id, name and token; a name that contains a
      // colon would shift them.
      String[] parts = account.split(":");
      MainActivity.saveAccount(RuntimeEnvironment.getApplication(), parts[0], parts[1], parts[2]);
    }
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // lets the server's answers arrive (when a server runs)
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    System.out.println("== " + activity.getTitle() + " ==");
    print(activity.getWindow().getDecorView());
  }

  /**
   * Walks the tree depth-first, skipping any view that is not visible together with all its
   * children, and prints each TextView (Buttons included, as they extend it) with non-empty text
   * after its class name.
   */
  static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
  }
}
