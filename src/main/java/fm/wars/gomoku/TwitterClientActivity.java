package fm.wars.gomoku;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fm.wars.shogiquest.R;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterClientActivity extends Activity {
	/**
	 * Used both to refuse sending and to compute the remaining-characters label.
	 */
	static int MAX_TWEET_LENGTH = 140;

	private String token;
	private String tokenSecret;
	private OAuthAuthorization oAuthAuthorization;

	private AsyncTwitter twitter;
	private Configuration configuration;

	private EditText statusInput;
	private TextView countView;

	/**
	 * Fetching the request token is a blocking network call; any exception makes the method return
	 * quietly, with no browser opened and no message shown.
	 */
	private void startOAuth() {

		ConfigurationBuilder confbuilder = new ConfigurationBuilder();
		confbuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
		confbuilder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
		Configuration configuration = confbuilder.build();

		oAuthAuthorization = new OAuthAuthorization(configuration);
		// Clears any access token so that a fresh request token is requested.
		oAuthAuthorization.setOAuthAccessToken(null);

		String authUrl = null;
		try {
			// This callback URL must share the prefix that onNewIntent checks, or the redirect is
			// ignored.
			RequestToken requestToken = oAuthAuthorization.getOAuthRequestToken("shogiquest://oauth");
			authUrl = requestToken.getAuthorizationURL();
		} catch (Exception e) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
		startActivity(intent);

	}

	/**
	 * Must run after token and tokenSecret are set; onClickTweet relies on twitter being non-null
	 * whenever hasCredentials is true.
	 */
	private void initTwitter() {

		ConfigurationBuilder confbuilder = new ConfigurationBuilder();
		confbuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
		confbuilder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
		confbuilder.setOAuthAccessToken(token);
		confbuilder.setOAuthAccessTokenSecret(tokenSecret);
		configuration = confbuilder.build();

		twitter = new AsyncTwitterFactory(configuration).getInstance();
	}

	/**
	 * Both values must be non-null and non-empty, so an empty saved string still counts as not
	 * logged in.
	 */
	private boolean hasCredentials() {
		return (token != null && token.length() > 0 &&
				tokenSecret != null && tokenSecret.length() > 0);
	}

	public void onClickCopy(View v) {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		String copy = statusInput.getText().toString();
		ClipData cp = ClipData.newPlainText("tweet", copy);
		cm.setPrimaryClip(cp); // set to clipboard
		Utils.showMessage(this, R.string.copied);
	}

	public void onClickTweet(View v) {

		if (!hasCredentials()) {
			startOAuth();

		} else {
			Editable status = statusInput.getText();
			// Counts UTF-16 chars, so for example 141 chars shows the length message and sends
			// nothing.
			if (status.length() > MAX_TWEET_LENGTH) {
				Utils.showTitledMessage(this, R.string.app_name,
						getString(R.string.message_length_exceeds, MAX_TWEET_LENGTH));
				return;
			}

			// Asynchronous; the confirmation below appears as soon as the request is queued,
			// whatever its outcome.
			twitter.updateStatus(status.toString());

			Utils.showTitledMessage(this, R.string.app_name,
					getString(R.string.tweet_has_been_sent));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_client);

		// The tokens saved by an earlier authorization, so that it is not asked for again.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		token = prefs.getString("twtr_token", null);
		tokenSecret = prefs.getString("twtr_token_secret", null);

		// Allows network calls on the UI thread, which the synchronous token requests in
		// startOAuth and onNewIntent make.
		if (Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		statusInput = (EditText) this.findViewById(R.id.txtStatus);
		ViewGroup.LayoutParams layout = statusInput.getLayoutParams();
		// The input box takes a quarter of the screen height.
		layout.height = (int)(MainActivity.getScreenHeight(this) * 0.25);
		countView = (TextView) this.findViewById(R.id.lblCount);
		statusInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Goes negative past the limit, e.g. 150 chars shows -10.
				int leftCount = MAX_TWEET_LENGTH - s.length();
				countView.setText(Integer.toString(leftCount));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		Intent intent = getIntent();
		String tweetText = intent.getStringExtra("tweet");
		// Setting the text also fires the watcher, so the count matches the prefilled tweet.
		statusInput.setText(tweetText);

		if (hasCredentials()) {
			initTwitter();
		} else {
			startOAuth();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Uri uri = intent.getData();
		if (uri != null && uri.toString().startsWith("shogiquest://oauth")) {
			// twitter からのコールバック
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");

			try {
				// ユーザのアクセストークンを取得
				AccessToken accessToken = oAuthAuthorization.getOAuthAccessToken(oauthVerifier);
				token = accessToken.getToken();
				tokenSecret = accessToken.getTokenSecret();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor e = prefs.edit();
				e.putString("twtr_token", token);
				e.putString("twtr_token_secret", tokenSecret);
				// commit writes synchronously, so a later onCreate reads the new tokens and skips
				// authorization.
				e.commit();

				initTwitter();

			} catch (Exception e) {
				return;
			}
		}
	}
}
