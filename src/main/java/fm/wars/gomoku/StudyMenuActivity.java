/*
 * Menu screen for the problem-solving modes: it shows the player's solving rating, win/loss record
 * and two remaining-quota counters, and sends taps on to other screens. The solving and run
 * buttons first send users who are not logged in to QuestAuth. They then check the matching quota
 * (SolvingQuota or SolvingRunQuota), and only when the player confirms in a dialog do they
 * increment that quota and start the activity. onStart registers with RatingService and, when
 * logged in, requests rating info, which onRatingInfoLoaded writes into the rating and record
 * views; onStop unregisters. A LifeExpiredDialog covers an empty solving quota, and its reward
 * callback changes the quota and redraws the counters.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import fm.wars.shogiquest.R;

public class StudyMenuActivity extends BaseActivity implements RatingService.RatingServiceListener, LifeExpiredDialog.RewardListener {

    TextView ratingView;
    TextView recordView;

    TextView quotaView;
    TextView runQuotaView;

    LifeExpiredDialog solvingLimiter;

    /**
     * Sets the solving quota's limit from the user's 'shogi' square limit before reading
     * getRemaining, so the count shown follows the current limit; the run quota is read as it is.
     */
    void updateQuotaViews() {
        SolvingQuota q = SolvingQuota.getInstance();
        q.setLimit(UserState.getInstance().getSquareLimit("shogi"));
        quotaView.setText(getString(R.string.solving_remaining_quota_format, q.getRemaining()));
        runQuotaView.setText(getString(R.string.solving_remaining_quota_format, SolvingRunQuota.getInstance().getRemaining()));
    }

    public void onClickBattleMap(View view) {
        Intent intent = new Intent(this, BattleMapActivity.class);
        startActivity(intent);
    }

    public void onClickPlus(View view) {
        Intent intent = new Intent(this, ProblemsListActivity.class);
        startActivity(intent);
    }

    public void onClickPractice(View view) {
        Intent intent = new Intent(this, PracticeActivity.class);
        startActivity(intent);
    }

    public void onClickRun(View view) {
        if (!UserState.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, QuestAuth.class);
            startActivity(intent);
            return;
        }

        // A run is refused once remaining is zero or below, and a message replaces the
        // confirmation dialog.
        if (SolvingRunQuota.getInstance().getRemaining() <= 0) {
            Utils.showTitledMessage(this, R.string.solving_run_game_title,
                    getString(R.string.see_you_tomorrow));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.solving_run_game_title);
        builder.setMessage(R.string.solving_run_start);

        final StudyMenuActivity activity = this;
        builder.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The run quota is charged only when Start is pressed, not when the dialog opens,
                // so choosing Back costs nothing.
                SolvingRunQuota.getInstance().increment();
                Intent intent = new Intent(activity, SolvingRunActivity.class);
                startActivity(intent);
            }
        });
        // Back has no action of its own; the dialog just closes.
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();

    }

    public void onClickSolving(View view) {
        if (!UserState.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, QuestAuth.class);
            startActivity(intent);
            return;
        }

        // An empty solving quota opens the life-expired dialog instead of the start dialog; a
        // reward from it comes back through onRewarded.
        if (SolvingQuota.getInstance().getRemaining() <= 0) {
            solvingLimiter.show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.solving_game_title);
        builder.setMessage(R.string.solving_start);

        final StudyMenuActivity activity = this;
        builder.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls RatingService.clearCache for this user and 'shogi' before the quota is
                // charged and SolvingActivity starts.
                RatingService.getInstance()
                        .clearCache(UserState.getInstance().userId,
                                "shogi");
                SolvingQuota.getInstance().increment();
                Intent intent = new Intent(activity, SolvingActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();

    }

    public void onClickSolvingHistory(View view) {
        if (!UserState.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, QuestAuth.class);
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(this, SolvingHistoryActivity.class);
        intent.putExtra("id", UserState.getInstance().userId);
        intent.putExtra("gtype", "shogi");
        startActivity(intent);
    }

    public void onClickSolvingLeaderBoard(View view) {
        Intent intent = new Intent(this, SolvingRankingActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_study_menu);

        ratingView = (TextView) findViewById(R.id.solving_rating_view);
        recordView = (TextView) findViewById(R.id.solving_record_view);

        quotaView = (TextView) findViewById(R.id.quota_view);
        runQuotaView = (TextView) findViewById(R.id.run_quota_view);

        solvingLimiter = new LifeExpiredDialog(this, 20);

        AdConsent consent;
        AdView adView = (AdView) findViewById(R.id.adView);
        ViewGroup.LayoutParams layout = adView.getLayoutParams();
        // Sets the ad view's height to the smart-banner height in pixels for this device, before
        // any ad is requested.
        layout.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
        adView.setLayoutParams(layout);
        consent = new AdConsent(this);

        // An ad is requested only when the consent helper reports the personalized default;
        // otherwise the ad view stays empty.
        if (consent.isDefaultPersonalized()) {
            adView.loadAd(consent.buildAdRequest());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is added before loadRatingInfo so the reply can reach onRatingInfoLoaded;
        // the progress dialog shown here is dismissed there or in onStop.
        RatingService.getInstance().addListener(this);
        if (UserState.getInstance().isLoggedIn()) {
            progressDialog.show();
            RatingService.getInstance().loadRatingInfo(UserState.getInstance().userId,
                    "shogi");
        }
        // The counters are refreshed on every start, so coming back from a session shows the quota
        // that was just charged.
        updateQuotaViews();
    }

    @Override
    protected void onStop() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        RatingService.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    public void onGameListLoaded(RatingService service) {

    }

    @Override
    public void onRatingInfoLoaded(RatingService service) {
        // The progress dialog is dismissed even when the load failed; on error the rating and
        // record views keep their previous text.
        progressDialog.dismiss();
        RatingService.RatingInfo info = service.ratingInfo;
        if (info.error != null) {
            return;
        }
        int rating = (int) info.rating;
        int high = (int) info.high;
        float hiddenR = info.hiddenR;
        int win = info.win;
        int loss = info.loss;
        int dan = Utils.ratingToDan(rating);
        String danStr = Utils.getDanName(this, dan, true);
        String highStr;
        if (hiddenR > 0) {
            // Adds half the hidden value, then rounds down to a hundred by integer division:
            // rating 1500 with hiddenR 500 gives (int)1750 / 100 * 100 = 1700.
            int provisionalRating = (int) (rating + hiddenR / 2) / 100 * 100;
            // The projection is shown only after at least 10 wins, with hiddenR at least 400, and
            // only when it is above the current rating; for example, 1500 with hiddenR 400 gives
            // 1700, which is shown once win reaches 10, and otherwise the unknown mark is shown.
            if (win >= 10 && hiddenR >= 400 && provisionalRating > rating) {
                highStr = "(" +
                        getString(R.string.projected_rating_format, provisionalRating) + ")";
            } else {
                highStr = Utils.getUnknownMark();
            }
        } else {
            // With no positive hidden value, the highest rating is shown in parentheses instead,
            // such as "(label:1800)".
            highStr = String.format("(%s:%d)", getString(R.string.highest), high);
        }
        String temp = danStr + " " + rating + " " + highStr;
        ratingView.setText(temp);

        String rate = Utils.formatWinRate(win, loss, 0);
        temp = getString(R.string.win_loss_ratio_format, win, loss, rate);
        recordView.setText(temp);
    }

    @Override
    public void onRewarded() {
        // Runs when the life-expired dialog reports a reward; after consumeSolveCost the counters
        // are redrawn so the new remaining count shows.
        SolvingQuota.getInstance().consumeSolveCost();
        updateQuotaViews();
    }



}
