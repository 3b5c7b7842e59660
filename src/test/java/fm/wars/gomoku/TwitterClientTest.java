/*
 * A token and secret already saved in the default preferences let the tweet screen open with the
 * given text, show the characters left, and post on a tap. It then confirms without asking for
 * authorization again.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fm.wars.shogiquest.R;

@RunWith(RobolectricTestRunner.class)
public class TwitterClientTest {

  @Test
  public void savedTokensPostWithoutAskingForAuthorizationAgain() {
    // commit() writes at once, so the saved tokens are in place before the activity is built.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("twtr_token", "tok").putString("twtr_token_secret", "sec").commit();
    TwitterClientActivity client = Robolectric.buildActivity(TwitterClientActivity.class,
        new Intent().putExtra("tweet", "I have won 1 games online!")).setup().get();
    assertEquals("I have won 1 games online!", ((EditText) client.findViewById(R.id.txtStatus)).getText().toString());
    // The text has 26 characters, and 140 − 26 = 114.
    assertEquals("114", ((TextView) client.findViewById(R.id.lblCount)).getText().toString());
    client.onClickTweet(null);
    assertEquals(client.getString(R.string.tweet_has_been_sent),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }
}
