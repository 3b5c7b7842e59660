/*
 * Shows the solving ranking web page in a WebView with JavaScript turned on; the address is built
 * from a fixed base, the game type "shogi" and the app's locale string. RankingWebBridge is
 * exposed to the page as webViewBridge, and when the page reports a tapped user the activity opens
 * UserActivity for that id. The activity listens to SessionManager from onStart to onStop, but
 * onUpdate does nothing.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import fm.wars.shogiquest.R;

public class SolvingRankingActivity extends AppCompatActivity implements SessionManager.RecordListener {
    WebView webView;
    /**
     * Kept for the bridge's runnable, where this would refer to the Runnable rather than the
     * activity.
     */
    final Context context = this;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailbox);
        String url = String.format("%s/#/solving_rating_ranking?gtype=%s&locale=%s",
                "https://ranking.example", "shogi", getString(R.string.locale));
        webView = findViewById(R.id.webview);
        // A plain WebViewClient makes this WebView load followed links itself instead of handing
        // them to a browser.
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new RankingWebBridge(), "webViewBridge");
        webView.loadUrl(url);
    }

    protected void onStart() {
        super.onStart();
        SessionManager.getInstance().addListener(this);
    }

    protected void onStop() {
        SessionManager.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    public void onUpdate(SessionManager sender) {

    }

    // Called from the ranking page's JavaScript when a user entry is tapped.
    class RankingWebBridge {
        @JavascriptInterface
        public void userClicked(String userId) {
            // JavascriptInterface methods run on a WebView background thread, so the activity
            // start is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Intent intent = new Intent(context, UserActivity.class);
                    intent.putExtra("gtype", "shogi10");
                    intent.putExtra("id", userId);
                    startActivity(intent);
                }
            });
        }
    }
}
