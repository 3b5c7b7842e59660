/*
 * Shows a web forum inside a WebView, with a banner ad below it. onCreate builds the forum URL
 * from the user's credentials, loads it and sets up ads, then reads saved content URIs from the
 * "MyINI" preferences into tempUris, which onDestroy deletes. When the page asks for a file, the
 * chrome client stores the WebView's callback in filePathCallback and opens an image chooser.
 * onActivityResult answers that callback with the picked URI or null and clears it, so each
 * chooser must be answered before the next one can be tracked.
 */
package fm.wars.gomoku;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import fm.wars.shogiquest.R;

import java.util.ArrayList;

public class ForumActivity extends AppCompatActivity {
    AdView adView;
    WebView webView;
    /**
     * Pending WebView file-chooser callback; it is set in onShowFileChooser and cleared once
     * onActivityResult has answered it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private String cameraUriText;
    /**
     * Content URIs read from preferences in onCreate and deleted through the ContentResolver in
     * onDestroy.
     */
    private ArrayList<Uri> tempUris = new ArrayList<Uri>();

    private void loadForum(String url) {
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> valueCallback,
                                             FileChooserParams fileChooserParams) {
                // Asks for storage read permission but does not wait for the answer; the chooser
                // opens whatever the result is.
                requestPermission(ForumActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE, 1000);
                // A request that is still open is answered with null first, so the earlier file
                // input is not left waiting when its callback is replaced.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = valueCallback;
                cameraUriText = null;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                chooser.putExtra(Intent.EXTRA_INTENT, i);
                chooser.putExtra(Intent.EXTRA_TITLE, "選択");

                // Request code 1 is what onActivityResult checks to route the result back to
                // filePathCallback.
                startActivityForResult(chooser, 1);
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        webView.loadUrl(url);
    }

    private void setupAds() {
        adView = (AdView) findViewById(R.id.adView);
        ViewGroup.LayoutParams lp = adView.getLayoutParams();
        // Sizes the banner to this device's smart-banner height in pixels before any ad loads.
        lp.height = AdSize.SMART_BANNER.getHeightInPixels(this);
        adView.setLayoutParams(lp);
        AdConsent adHelper = new AdConsent(this);
        // Ads are requested only when AdConsent reports personalized ads as the default; otherwise
        // the view stays empty.
        if (adHelper.isDefaultPersonalized()) {
            adView.loadAd(adHelper.buildAdRequest());
        }
    }

    /**
     * Returns true only if the permission is already held; otherwise starts the system request and
     * returns false, and the user's answer arrives later through the permission callback.
     */
    public boolean requestPermission(final Activity activity, String permission, int requestCode) {
        boolean granted = false;
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        return granted;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && filePathCallback != null) {
            // Stays null on cancel or when no URI is found, which the WebView takes as no file
            // chosen; with RESULT_OK the returned data string is used first and cameraUriText is
            // the fallback.
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    if (cameraUriText != null) {
                        results = new Uri[]{Uri.parse(cameraUriText)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else if (cameraUriText != null) {
                        results = new Uri[]{Uri.parse(cameraUriText)};
                    }
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared after answering, so the next chooser starts fresh and a later result with
            // code 1 falls through to super.
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        Intent intent = getIntent();
        int testMode = intent.getIntExtra("test", 0);
        String userId = "", token = "";
        // Test extra 1 opens the forum with empty credentials and 2 with a fixed test account; any
        // other value uses the logged-in user, or empty strings when logged out.
        switch (testMode) {
            case 1:
                break;
            case 2:
                userId = "520";
                token = "TEST_TOKEN";
                break;
            default:
                if (UserState.getInstance().isLoggedIn()) {
                    userId = UserState.getInstance().userId;
                    token = UserState.getInstance().token;
                }
                break;
        }
        String locale = getString(R.string.locale);
        String osType = "android";
        String urlFormat = "%s/#/forums/%s/threads?userId=%s&token=%s&locale=%s&os=%s";
        // For example, userId 520 and token TEST_TOKEN give a path ending in
        // /#/forums/shogi/threads?userId=520&token=TEST_TOKEN&locale=...&os=android; String.format
        // inserts the values as they are.
        String url = String.format(urlFormat, "https://board.example", "shogi", userId, token, locale, osType);
        loadForum(url);
        setupAds();

        SharedPreferences prefs = getSharedPreferences("MyINI", Context.MODE_PRIVATE);
        prefs.edit();
        int count = prefs.getInt("count", 0);
        // Reads keys uri0 to uri(count-1). A missing key yields an empty string, and an entry that
        // throws is logged and skipped without stopping the loop.
        for (int i = 0; i < count; i++) {
            try {
                String uriText = prefs.getString("uri" + i, "");
                Uri uri = Uri.parse(uriText);
                tempUris.add(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (Uri uri : tempUris) {
            try {
                // Each delete is tried separately, and failures are swallowed so one bad URI
                // cannot block the rest or the destroy.
                getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
                // ignore
            }
        }
        super.onDestroy();
    }
}
