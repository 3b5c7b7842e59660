/*
 * Checks that the launcher intent opens MainActivity and that each of its buttons starts the
 * expected screen, first logged out and then logged in, and that a player on the Japanese locale
 * with twenty games played is sent to the survey. Clicks only record intents, which are read and
 * used up with getNextStartedActivity, so each check sees the intent its own click produced.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fm.wars.shogiquest.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void theLauncherOpensEachScreenThatNothingElseStarts() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // The manifest has to declare a launcher entry, or there is no intent to start from.
    assertNotNull(launch);
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // logged out: log in, no profile
    assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.profile_button).getVisibility());
    // Buttons and screens are parallel arrays; logged out, both log in and play lead to QuestAuth.
    int[] buttons = {R.id.login_button, R.id.play_button, R.id.search_button, R.id.settings_button, R.id.forum_button};
    Class<?>[] screens = {QuestAuth.class, QuestAuth.class, SearchActivity.class, SetupActivity.class, ForumActivity.class};
    for (int i = 0; i < buttons.length; i++) {
      activity.findViewById(buttons[i]).performClick();
      assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
    // Once an account is set, the same screen sends play to time selection instead of QuestAuth.
    UserState.getInstance().setAccount("ann", "Ann", "t", false);
    activity.findViewById(R.id.play_button).performClick(); // logged in: play online
    assertEquals(TimeSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    activity.findViewById(R.id.profile_button).performClick();
    Intent profile = shadowOf(activity).getNextStartedActivity();
    assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
    // The profile screen receives the account's id and token as extras.
    assertEquals("ann", profile.getStringExtra("id"));
    assertEquals("t", profile.getStringExtra("token"));
  }

  @Test
  @Config(qualifiers = "ja")
  public void aJapanesePlayerWithTwentyGamesIsAskedTheSurvey() {
    UserState.getInstance().init(RuntimeEnvironment.getApplication());
    UserState.getInstance().setAccount("ann", "Ann", "t", true);
    for (int i = 0; i < 20; i++) UserState.getInstance().incrementPlayedNum();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // With twenty games recorded, the survey is started while MainActivity is being set up.
    assertEquals(SurveyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
