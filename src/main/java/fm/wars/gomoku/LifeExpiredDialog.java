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

/**
 * Fullscreen dialog offering to wait or to show rewardedAd. The activity must implement
 * RewardListener, or the cast in the reward callback throws.
 */
public class LifeExpiredDialog
{
    public interface RewardListener
    {
        void onRewarded();
    }

    Dialog dialog;
    Activity activity;
    com.google.android.gms.ads.e0.c rewardedAd;

    LifeExpiredDialog(Activity activity, int nextMin)
    {
        this.activity = activity;
        dialog = new Dialog(this.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.life_expied);
        TextView messageLabel = (TextView) dialog.findViewById(R.id.message_label);
        // nextMin fills the format string's argument.
        messageLabel.setText(this.activity.getString(R.string.study_acquire_solving_life_format, nextMin));
        Button watchVideoButton = (Button) dialog.findViewById(R.id.watch_video_button);
        Button waitButton = (Button) dialog.findViewById(R.id.wait_button);
        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Dismissed first so the dialog does not stay on screen behind whatever
                // showRewardedAd brings up, including the not-ready message.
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
        com.google.android.gms.ads.f adRequest = new com.google.android.gms.ads.f.a().c();
        // Loading starts in the constructor so rewardedAd may be ready by the time the button is
        // pressed. On failure it stays null.
        com.google.android.gms.ads.e0.c.b(activity, activity.getString(R.string.admob_solving_reward), adRequest, new com.google.android.gms.ads.e0.d() {
            @Override
            public void a(com.google.android.gms.ads.l loadAdError)
            {
                loadAdError.c();
                rewardedAd = null;
            }

            @Override
            public void b(com.google.android.gms.ads.e0.c rewardedAd)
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
            rewardedAd.c(new com.google.android.gms.ads.k() {
                @Override
                public void e()
                {
                    // The field is cleared here without a reload; only b() starts a new load.
                    rewardedAd = null;
                }

                @Override
                public void c(com.google.android.gms.ads.a adError)
                {
                }

                // Drop the used ad and load the next one
                @Override
                public void b()
                {
                    rewardedAd = null;
                    loadRewardedAd();
                }
            });
        }
        // When rewardedAd is null (not yet loaded, load failed, or already used), the not-ready
        // message is shown instead.
        if(rewardedAd != null) {
            rewardedAd.d(activity, new com.google.android.gms.ads.o() {
                @Override
                public void a(com.google.android.gms.ads.e0.b reward)
                {
                    // Handle the reward.
                    ((RewardListener)activity).onRewarded();
                }
            });
        } else {
            Utils.showMessage(activity, R.string.solving_video_not_ready);
        }
    }
}
