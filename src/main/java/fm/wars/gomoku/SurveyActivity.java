/*
 * Shows a web survey in a WebView, loading a page whose fragment query carries the user's id,
 * token and the game type 'shogi'. The page reports back through a JavaScript bridge registered as
 * webViewBridge. Each callback is parsed on the main thread, and its integer 'val' is stored
 * through saveSurveyResult. Opening the screen also resets the user's played count.
 */
package fm.wars.gomoku;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import fm.wars.shogiquest.R;

import java.util.HashMap;

public class SurveyActivity extends androidx.appcompat.app.AppCompatActivity {
    private Gson gson;
    WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        gson = new Gson();

        String uri = "https://survey.example";
        String index = String.format("%s/#/survey?userId=%s&token=%s&gtype=%s",
                uri,
                UserState.getInstance().userId,
                UserState.getInstance().token,
                "shogi"
                );

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are loaded in this same WebView rather than handed to another app.
                view.loadUrl(url);
                return false;
            }
        });
        webSettings.setJavaScriptEnabled(true);
        // The bridge is added before loadUrl so the survey page can call
        // webViewBridge.callbackHandler as soon as it runs.
        webView.addJavascriptInterface(new WebBridge(), "webViewBridge");
        webView.loadUrl(index);
        UserState.getInstance().resetPlayedNum();
    }

    class WebBridge {
        @JavascriptInterface
        public void callbackHandler(final String json) {
            // JavaScript interface methods are called on a WebView background thread, so the
            // parsing and saving are posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> map = gson.fromJson(json, HashMap.class);
                    // The JSON must hold 'val' as a string containing an integer; a missing key or
                    // any other text makes parseInt throw.
                    int val = Integer.parseInt(map.get("val"));
                    UserState.getInstance().saveSurveyResult(val);
                }
            });
        }
    }
}
