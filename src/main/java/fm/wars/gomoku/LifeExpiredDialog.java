/*
 * Shows a full-screen dialog telling the user how many minutes remain until the next life, and
 * offers either to watch a rewarded video or to wait. The constructor starts loading a rewarded ad
 * at once, so one may be ready by the time the user taps. The loaded ad is kept in rewardedAd,
 * which is cleared when loading fails, when the ad appears and when it is dismissed; dismissal
 * also starts the next load. When the user earns the reward, the activity passed in is cast to
 * RewardListener and notified, so that activity must implement the interface.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import fm.wars.shogiquest.R;

public class LifeExpiredDialog
{
    /**
     * Implemented by the hosting activity and called from onUserEarnedReward after a completed
     * video.
     */
    public interface RewardListener
    {
        void onRewarded();
    }

    Dialog dialog;
    Activity activity;
    /**
     * Null until an asynchronous load succeeds, and null again once an ad has been shown or has
     * failed to load.
     */
    com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;

    LifeExpiredDialog(Activity activity, int nextMin)
    {
        this.activity = activity;
        // The full-screen theme together with a transparent window background lets the layout's
        // own drawing fill the screen.
        dialog = new Dialog(this.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.life_expied);
        TextView messageLabel = (TextView) dialog.findViewById(R.id.message_label);
        messageLabel.setText(this.activity.getString(R.string.study_acquire_solving_life_format, nextMin));
        Button watchVideoButton = (Button) dialog.findViewById(R.id.watch_video_button);
        Button waitButton = (Button) dialog.findViewById(R.id.wait_button);
        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The dialog is dismissed first so it does not stay on top of the ad or the
                // not-ready message.
                dialog.dismiss();
                showRewardedAd();
            }
        });
        waitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        // 動画広告読み込み
        loadRewardedAd();
    }

    private void loadRewardedAd()
    {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        // The load runs asynchronously, and only the callback assigns the field, so a tap right
        // after construction can still find no ad.
        com.google.android.gms.ads.rewarded.RewardedAd.load(activity, activity.getString(R.string.admob_solving_reward), adRequest, new com.google.android.gms.ads.rewarded.RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError)
            {
                rewardedAd = null;
            }

            @Override
            public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd rewardedAd)
            {
                LifeExpiredDialog.this.rewardedAd = rewardedAd;
            }
        });
    }

    public void show()
    {
        dialog.show();
    }

    void showRewardedAd()
    {
        if(rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent()
                {
                    // The ad is dropped as soon as it appears, so a second call while it plays
                    // takes the not-ready branch instead of showing the same ad again.
                    rewardedAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError)
                {
                }

                // Drop the used ad and load the next one
                @Override
                public void onAdDismissedFullScreenContent()
                {
                    rewardedAd = null;
                    loadRewardedAd();
                }
            });
        }
        if(rewardedAd != null) {
            rewardedAd.show(activity, new com.google.android.gms.ads.OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem reward)
                {
                    // Handle the reward.
                    ((RewardListener)activity).onRewarded();
                }
            });
        } else {
            // This runs when no ad has loaded yet or loading failed; no new load is started here.
            Utils.showMessage(activity, R.string.solving_video_not_ready);
        }
    }
}
