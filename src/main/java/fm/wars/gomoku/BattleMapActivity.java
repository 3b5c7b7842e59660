/*
 * Hosts the CPU battle map as a web page and turns the page's JSON commands into app navigation.
 * onStart loads the page with the player's map progress in the URL, starts looping background
 * music and reports the map as started. onStop releases the music and reports the map as ended.
 * The page calls notifyCommand through the webViewBridge object, and each call is parsed with Gson
 * on the main thread. A call either launches a game against the chosen CPU, opens the recent-games
 * screen, or records whether a stage modal is open so that Back can close it.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import fm.wars.shogiquest.R;

public class BattleMapActivity extends AppCompatActivity implements UserState.StateListener {

    WebView webView;
    /**
     * True while the page reports an open stage. The bridge sets it and Back clears it, so Back
     * closes the modal instead of the activity.
     */
    boolean inStage;
    final Context context = this;
    MediaPlayer bgMusic;

    /**
     * Gson fills these fields by matching JSON keys to field names; keys the page omits leave the
     * fields null or 0.
     */
    class BattleData {
        int no;
        String level;
        String name;
        String charDesc;
        String imgId;
        String msg;
        String winMsg;
        String loseMsg;
        String drawMsg;
        int eventIfWin;
    }

    class CommandMessage {
        String command;
        BattleData data;
    }

    class CommandBridge {

        @JavascriptInterface
        public void notifyCommand(final String json) {
            // JavascriptInterface methods run on a WebView background thread, so the work is
            // posted to the main looper before it touches fields or starts activities.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Gson gson = new Gson();
                    CommandMessage msg = gson.fromJson(json, CommandMessage.class);
                    // A command the switch does not list is ignored.
                    switch (msg.command) {
                        case "battle":
                            BattleData battleData = msg.data;
                            int level = battleData.no;
                            String strength = battleData.level;
                            String cpuName = battleData.name;
                            String cpuChar = battleData.charDesc;
                            String cpuImg = battleData.imgId;
                            String cpuMsg = battleData.msg;
                            String cpuWinMsg = battleData.winMsg;
                            String cpuLoseMsg = battleData.loseMsg;
                            String cpuDrawMsg = battleData.drawMsg;
                            int eventIfWin = battleData.eventIfWin;

                            // The game always starts as shogi. The page's values travel as extras,
                            // some under new names: charDesc becomes cpuDesc, imgId becomes
                            // cpuImageId and loseMsg becomes cpuLossMessage.
                            Intent intent = new Intent(context, GameActivity.class);
                            intent.putExtra("gtype", "shogi");
                            intent.putExtra("cpuNumber", level);
                            intent.putExtra("cpuLevel", strength);
                            intent.putExtra("cpuName", cpuName);
                            intent.putExtra("cpuDesc", cpuChar);
                            intent.putExtra("cpuImageId", cpuImg);
                            intent.putExtra("cpuMessage", cpuMsg);
                            intent.putExtra("cpuWinMessage", cpuWinMsg);
                            intent.putExtra("cpuLossMessage", cpuLoseMsg);
                            intent.putExtra("cpuDrawMessage", cpuDrawMsg);
                            intent.putExtra("eventIfWin", eventIfWin);
                            startActivity(intent);
                            break;
                        case "enterStage":
                            inStage = true;
                            break;
                        case "leaveStage":
                            inStage = false;
                            break;
                        case "history":
                            // Reuses the intent variable declared in the battle case, which stays
                            // in scope across the whole switch block.
                            intent = new Intent(context, RecentCpuGamesActivity.class);
                            startActivity(intent);
                            break;
                    }
                }
            });
        }
    }

    private void loadMap(String url) {
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setDomStorageEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

        });
        // A URL with no host yields a null host, which also fails the comparison, so that
        // navigation is cancelled too.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the map's own pages load here, since they reach the bridge.
                return !"cpumap.example".equals(Uri.parse(url).getHost());
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches CommandBridge.notifyCommand under the global name webViewBridge.
        webView.addJavascriptInterface(new CommandBridge(), "webViewBridge");
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battle_map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while a stage is open closes the stage's modal in the page
        if ((keyCode == KeyEvent.KEYCODE_BACK) && inStage) {
            inStage = false;
            // evaluateJavascript exists from API 19; older releases run the same call through a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= 19) {
                webView.evaluateJavascript("closeBattlePointModalFromSmartPhone()", null);
            } else {
                webView.loadUrl("javascript:closeBattlePointModalFromSmartPhone()");
            }
            // Returning true consumes the key, so the activity does not finish.
            return true;
        }
        // otherwise use the default behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        UserState.getInstance().init(this);
        UserState.getInstance().addObserver(this);
        UserState.getInstance().reportMapStarted("battle1");
        // The base URL ends in #/, so the whole query lands inside the fragment and only the
        // page's script can read it. The query carries the OS, the win array, the current time
        // from Utils.now, the last beaten enemy and a fixed app_version of 3.
        String url = String.format("%s?os=%s&win=%s&ts=%d&beat_enemy=%d&app_version=%d",
                "https://cpumap.example/index16.html#/",
                "android",
                UserState.getInstance().getBattleMapWinArray(),
                Utils.now(),
                UserState.getInstance().getBattleMapLastBeat(),
                3
        );
        loadMap(url);

        // A new player is created on every start and released on every stop, so the two must stay
        // paired.
        bgMusic = MediaPlayer.create(this, R.raw.cpumap_bg_);
        bgMusic.setLooping(true);
        bgMusic.start();
    }

    @Override
    protected void onStop() {
        bgMusic.release();
        // Sent while this screen still holds the connection, before letting go of it.
        UserState.getInstance().reportMapEnded("battle1");
        UserState.getInstance().removeObserver(this);
        super.onStop();
    }

    // UserState.StateListener ////////////////////////////////

    @Override public void onStatsChanged(UserState state) { }
    @Override public void onPlayedNumChanged(UserState state) { }
    @Override public void onProfileChanged(UserState state)  { }
    @Override public void onRecordsChanged(UserState state)  { }

    @Override public void onAccountChanged(UserState state) { }
    @Override public void onAccountError(UserState state, String msg) { }
    @Override public void onRegisterFailed(UserState state, String msg) { }
    @Override public void onLoginFailed(UserState state, String msg) { }
    @Override public void onConfigChanged(UserState state) { }
}
