/*
 * Checks the daily counters SolvingQuota and SolvingRunQuota, how a server status sets the solving
 * limit, and what happens on the study menu once the quota is spent. Both counters are
 * process-wide singletons, so each test resets them before it starts. A spent quota shows a dialog
 * whose video button lifts it only once a rewarded ad is available. The cheer test reads which
 * drawable SolvingActivity picks for a given result.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import fm.wars.shogiquest.R;

/** The daily limits on rated problems and timed runs, and what lifts them. */
@RunWith(RobolectricTestRunner.class)
public class QuotaTest {

  @Before
  public void logIn() {
    UserState.getInstance().init(RuntimeEnvironment.getApplication());
    UserState.getInstance().setAccount("alice", "Alice", "t", true);
    // The counters outlive each test, so both start from zero used.
    SolvingQuota.getInstance().setUsed(0);
    SolvingRunQuota.getInstance().setUsed(0);
  }

  @Test
  public void theQuotasAreChargedAndResetOnlyByTheNextDay() {
    SolvingRunQuota run = SolvingRunQuota.getInstance();
    run.increment();
    run.increment();
    // Two runs use up the daily allowance of 2.
    assertEquals(0, run.getRemaining());
    // Back-dating the last update is how the test moves the clock.
    run.setLastUpdate(Utils.now() - 3600_000L);
    assertEquals(0, run.getRemaining()); // an hour ago is still today, unless the day turned
    // Twenty-five hours back is always the previous day, so the full 2 return.
    run.setLastUpdate(Utils.now() - 25 * 3600_000L);
    assertEquals(2, run.getRemaining());
  }

  @Test
  public void theSolvingLimitComesFromTheServerStatus() {
    // The "sq" map gives a limit per game type; shogi's becomes 3.
    UserState.getInstance().handleStatusResponse("{\"sq\":{\"shogi\":3}}");
    StudyMenuActivity menu = Robolectric.buildActivity(StudyMenuActivity.class).setup().get();
    assertEquals("3 left today", OnlineGameTest.text(menu, R.id.quota_view));
  }

  @Test
  public void aUsedUpQuotaShowsTheLifeDialogAndOnlyARewardLiftsIt() {
    SolvingQuota quota = SolvingQuota.getInstance();
    // Ten uses spend the default daily limit of 10.
    for (int i = 0; i < 10; i++) quota.increment();
    StudyMenuActivity menu = Robolectric.buildActivity(StudyMenuActivity.class).setup().get();
    menu.onClickSolving(null);
    Dialog life = ShadowDialog.getLatestDialog();
    assertNotNull(life.findViewById(R.id.watch_video_button));
    // With no ad loaded, the button only shows a not-ready alert.
    life.findViewById(R.id.watch_video_button).performClick();
    assertEquals(menu.getString(R.string.solving_video_not_ready),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals(0, quota.getRemaining());
    // The quota stays at 0 and no problem screen is opened.
    assertEquals(null, shadowOf(menu).getNextStartedActivity());

    // One ad is made available, so the next tap on the button completes.
    RewardedAd.offerOneForTest();
    StudyMenuActivity again = Robolectric.buildActivity(StudyMenuActivity.class).setup().get();
    again.onClickSolving(null);
    ShadowDialog.getLatestDialog().findViewById(R.id.watch_video_button).performClick();
    // A watched ad leaves 20 problems for the day, and a fresh menu shows that count.
    assertEquals(20, quota.getRemaining());
    assertEquals("20 left today", OnlineGameTest.text(again, R.id.quota_view));
  }

  @Test
  public void theCheerFollowsTheRatingChange() {
    SolvingActivity solving = Robolectric.buildActivity(SolvingActivity.class,
        new Intent().putExtra("loadGameId", "none")).setup().get();
    // Each row holds the three getCheerDrawable arguments and the expected drawable; a change of 0
    // at rating 2600 gives agenius, a change of -200 gives fgood, and a first argument of 0 gives
    // hnicetry.
    int[][] cases = {{1, 0, 2600, R.drawable.agenius}, {1, 60, 1500, R.drawable.bmarvelous}, {1, -40, 1500, R.drawable.camazing},
        {1, -90, 1500, R.drawable.dexcellent}, {1, -140, 1500, R.drawable.egreat}, {1, -200, 1500, R.drawable.fgood},
        {0, 0, 1500, R.drawable.hnicetry}};
    // The start time is now, so the failing row counts as within the minute.
    solving.startTime = Utils.now(); // a failure within the minute
    for (int[] c : cases) {
      assertEquals(c[3], shadowOf(solving.getCheerDrawable(c[0], c[1], c[2])).getCreatedFromResId());
    }
  }
}
