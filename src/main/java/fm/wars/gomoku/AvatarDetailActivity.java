/*
 * Shows one avatar's card. The avatar id from the launching intent selects the name, unlock
 * condition, description and card image, all looked up through AvatarResources, and a banner ad is
 * added beneath them. The ad view is built in onCreate and destroyed in onDestroy. The
 * SessionManager listener is registered only between onStart and onStop, and store is null outside
 * that window.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import fm.wars.shogiquest.R;

public class AvatarDetailActivity extends Activity implements SessionManager.RecordListener {

    private SessionManager store;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_avatar_detail);
        Intent intent = getIntent();
        // avatarId is not checked for null; every lookup below, and the startsWith call further
        // down, depend on the caller supplying this extra.
        String avatarId = intent.getStringExtra("avatarId");
        String name = AvatarResources.getAvatarName(this, avatarId);
        TextView nameView = (TextView) findViewById(R.id.name);
        TextView condView = (TextView) findViewById(R.id.condition);
        ImageView cardView = (ImageView) findViewById(R.id.cardImage);
        TextView descView = (TextView) findViewById(R.id.description);
        nameView.setText(name);
        // The requirement text is the localized prefix followed directly by the condition string,
        // with no separator added here.
        condView.setText(getString(R.string.avatar_requirements) + AvatarResources.getAvatarCondition(this, avatarId));
        descView.setText(AvatarResources.getAvatarDescription(this, avatarId));
        cardView.setImageResource(AvatarResources.getCardDrawableId(this, avatarId));

        {
            FrameLayout adBlock = (FrameLayout) findViewById(R.id.ad_block);
            // remove the existing adView if any.
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            // create new adView and append.
            adView = new AdView(this);
            // Avatar ids starting with s_senri pick the first ad unit; every other id gets the
            // second.
            boolean isSenri = avatarId.startsWith("s_senri");
            adView.setAdUnitId(
                isSenri ? "ca-app-pub-0000000000000000/1111111111" : "ca-app-pub-0000000000000000/2222222222"
            );
            adView.setAdSize(AdSize.SMART_BANNER);
            adBlock.addView(adView);

            // The request is built by AdConsent and loaded unconditionally, unlike
            // CurrentTournActivity, which loads only after checking
            // AdConsent.isDefaultPersonalized.
            AdConsent adHelper = new AdConsent(this);
            adView.loadAd(adHelper.buildAdRequest());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        store = SessionManager.getInstance();
        store.addListener(this);
    }

    @Override
    protected void onStop() {
        // The listener is removed before store is cleared, so SessionManager stops calling into a
        // stopped activity; store must not be used again until onStart runs.
        store.removeListener(this);
        store = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The null check and reset make a repeated destroy a no-op.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    // SessionManager.RecordListener /////////////////////////////////////

    @Override
    public void onUpdate(SessionManager store) {

    }
}
