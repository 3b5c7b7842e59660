/*
 * Signs the user in through a web page. onCreate builds the page URL, adding the stored user id
 * and token when already logged in, and loads it in a WebView with JavaScript on and AuthBridge
 * exposed as webViewBridge. When the page calls authenticated with JSON, the bridge moves to the
 * main thread, stores userId, name and token in UserState and through MainActivity.saveAccount,
 * and then opens MainActivity.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import fm.wars.shogiquest.R;

import java.util.HashMap;
import java.util.Map;

public class QuestAuth extends AppCompatActivity {
    final Context context = this;
    private Gson gson;

    class AuthBridge {
        /**
         * Methods with this annotation are called from page JavaScript on a thread other than the
         * UI thread, which is why the work is posted to the main looper. A key missing from the
         * JSON gives a null value, which is stored as it is.
         */
        @JavascriptInterface
        public void authenticated(final String json) {
            // UIのスレッドにポストする
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> payload = gson.fromJson(json, HashMap.class);
                    Intent intent = new Intent(context, MainActivity.class);
                    String userid = payload.get("userId");
                    String name = payload.get("name");
                    String token = payload.get("token");
                    UserState.getInstance().setAccount(userid, name, token, true);
                    MainActivity.saveAccount(context, userid, name, token);
                    startActivity(intent);
                }
            });
        }
    }

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quest_auth);

        // gson must exist before the bridge is registered below, because the bridge reads it.
        gson = new Gson();

        String ssoUrl = "https://quest.example";

        String userId = UserState.getInstance().userId;
        String userToken = UserState.getInstance().token;


        String locale = getString(R.string.locale);
        String url;
        // Both URL forms also carry the locale from resources and fixed game-type and OS values.
        if (UserState.getInstance().isLoggedIn()) {
            url = String.format("%s/#/quest_auth?userId=%s&token=%s&locale=%s&gtype=%s&os=%s", ssoUrl,
                    userId, userToken, locale, "shogi", "android");
        }
        else {
            url = String.format("%s/#/quest_auth?locale=%s&gtype=%s&os=%s", ssoUrl, locale, "shogi", "android");
        }

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the log-in site's pages load here, since they reach the bridge.
                return !Uri.parse(ssoUrl).getHost().equals(Uri.parse(url).getHost());
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on before the first load, or the page could not call webViewBridge.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AuthBridge(), "webViewBridge");

        webView.loadUrl(url);
    }

}
