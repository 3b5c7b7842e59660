/*
 * Turns server error codes into user messages, decides after a game whether to show the app rater
 * or an interstitial ad, and asks for confirmation before leaving an unfinished game.
 * Interstitials move through adState: 0 when idle, 1 when pending after scheduling and 2 while
 * showing; the ad callbacks and resetAdState return it to 0. loadInterstitial must have loaded an
 * ad before a scheduled show can happen, and the show fires only if screenLayout is the watch or
 * result layout at that moment. Game and user state come from the GameManager and UserState
 * singletons.
 */
package fm.wars.gomoku;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import fm.wars.shogiquest.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameBaseActivity extends SessionActivity {
    /**
     * Layout currently shown, set by subclasses; a scheduled ad checks it when the timer fires.
     */
    protected int screenLayout;
    private InterstitialAd interstitialAd;
    private int adState;
    private Timer adTimer;
    /**
     * Chance denominators used as Math.random() * odds < 1: players get an interstitial with odds
     * of 1 in 4, spectators 1 in 20.
     */
    private final int shortAdOdds = getShortAdOdds();
    private final int longAdOdds = getLongAdOdds();

    private boolean handleFrozenMessage(String error) {
        // find() lets the code appear anywhere in the string; for example, frozen:3600 shows the
        // formatted duration of 3600 and marks the user frozen.
        Pattern frozenPattern = Pattern.compile("frozen:([0-9]+)");
        Matcher matcher = frozenPattern.matcher(error);
        if (matcher.find()) {
            Utils.showTitledMessage(this, 0, getString(R.string.frozen_for_format, Utils.formatDuration(Integer.parseInt(matcher.group(1)))));
            UserState.getInstance().markFrozen();
            return true;
        }
        return false;
    }

    private boolean handleRequireSolvingWin(String error) {
        Pattern pattern = Pattern.compile("require_solving_win:([0-9]+):([0-9]+)");
        Matcher matcher = pattern.matcher(error);
        // For example, require_solving_win:3:5 shows the message with 3 wins out of 5 required.
        if (matcher.find()) {
            String winsValue = matcher.group(1);
            String requiredWinsValue = matcher.group(2);
            int wins = Integer.parseInt(winsValue);
            int requiredWins = Integer.parseInt(requiredWinsValue);
            Utils.showTitledMessage(this, 0, getString(R.string.require_solving_win_format, wins, requiredWins));
            return true;
        }
        return false;
    }

    private boolean handleRequireSolvingRating(String error) {
        Pattern pattern = Pattern.compile("require_solving_rating:([0-9]+)");
        Matcher matcher = pattern.matcher(error);
        if (matcher.find()) {
            String requiredRatingValue = matcher.group(1);
            int requiredRating = Integer.parseInt(requiredRatingValue);
            Utils.showTitledMessage(this, 0, getString(R.string.require_solving_rating_format, requiredRating));
            return true;
        }
        return false;
    }

    /**
     * Empty hook for errors that no handler matched; subclasses can override it.
     */
    protected void handleUnknownError(String error) {
    }

    /**
     * Returns to idle and cancels any pending timer, so a scheduled show cannot fire later.
     */
    protected void resetAdState() {
        adState = 0;
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }
    }

    /**
     * Exact codes are checked first, then the patterned ones in order. Each pattern handler shows
     * its own message and returns true, so the chain stops at the first match.
     */
    protected void handleGameError(String error) {
        if (error.equals("life")) {
            Utils.showMessage(this, R.string.no_life);
        } else if (error.equals("user")) {
            handleAuthError();
        } else if (error.equals("version")) {
            Utils.showTitledMessage(this, 0, getString(R.string.need_upgrade));
        } else if (error.equals("need_authentication")) {
            Utils.showTitledMessage(this, 0, getString(R.string.game_need_authentication));
        } else if (handleFrozenMessage(error)) {
            // nop
        } else if (handleRequireSolvingWin(error)) {
            // nop
        } else if (handleRequireSolvingRating(error)) {
            // nop
        } else {
            handleUnknownError(error);
        }
    }

    public boolean isAdShowing() {
        return adState == 2;
    }

    private int getShortAdOdds() {
        return 4;
    }

    private int getLongAdOdds() {
        return 20;
    }

    private boolean isAdPending() {
        return adState == 1;
    }

    protected void loadInterstitial() {
        String adId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        AdRequest adRequest = new AdRequest.Builder().build();
        adRequest.isTestDevice(this);
        InterstitialAd.load(this, adId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // This callback does not retry, so interstitialAd stays null and scheduled shows
                // are skipped until another load succeeds.
                interstitialAd = null;
                adState = 0;
            }
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                // Dismissal clears the used ad, returns to idle and loads the next one. Showing
                // clears the reference at once, since an interstitial is shown only once, while
                // adState stays 2 until dismissal or a show failure.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                        adState = 0;
                        loadInterstitial();
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        interstitialAd = null;
                        adState = 0;
                    }
                    @Override
                    public void onAdShowedFullScreenContent() {
                        interstitialAd = null;
                    }
                });
            }
        });
    }

    private void scheduleInterstitial(long delay) {
        markAdPending();
        // The Handler is made on the calling thread, so the timer thread posts the show back there
        // instead of touching the activity itself.
        final Handler handler = new Handler();
        // Only one timer exists at a time; a new schedule cancels the previous one.
        if (adTimer != null) adTimer.cancel();
        adTimer = new Timer(false);
        adTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the delay ends: a state change in between, such as
                        // resetAdState, cancels the show, and nothing shows without a loaded ad or
                        // outside the watch and result layouts.
                        if (isAdPending() &&
                            (screenLayout == R.layout.game_watch || screenLayout == R.layout.game_result) &&
                            interstitialAd != null) {
                            markAdShowing();
                            interstitialAd.show(GameBaseActivity.this);
                        }
                    }
                });
            }
        }, delay);
    }

    private void markAdShowing() {
        adState = 2;
    }

    private void markAdPending() {
        adState = 1;
    }

    /**
     * The rater prompt is blocked when the user is frozen, within 604800000 of Utils.now() after a
     * report (seven days if counted in milliseconds), for ja users with survey result 4 or 5, with
     * no game or as a spectator, and for games under 20 moves.
     */
    private boolean shouldShowAppRater(String locale) {
        if (UserState.getInstance().isFrozen()) {
            return false;
        }

        long lastReportTime = UserState.getInstance().getLastReportTime();
        if (lastReportTime > 0 && Utils.now() - lastReportTime < 604800000L) {
            return false;
        }

        if (locale.equals("ja")) {
            int surveyResult = UserState.getInstance().getSurveyResult();
            if (surveyResult == 4 || surveyResult == 5) {
                return false;
            }
        }

        int playerIndex = GameManager.getInstance().playerIndex;
        if (!GameManager.getInstance().hasGame() || playerIndex < 0) {
            return false;
        }

        int moveCount = GameManager.getInstance().getMoveCount();
        if (moveCount < 20) {
            return false;
        }

        GameManager.Player player = GameManager.getInstance().game.players[playerIndex];
        int resultCode = GameManager.getInstance().getResultCode();
        // Takes the thousands digit of the result code: 23456 becomes 3456 and then 3, which
        // blocks the prompt.
        resultCode = resultCode % 10000 / 1000;
        if (resultCode == 3) {
            return false;
        }

        float oldR = player.oldR;
        float newR = player.newR;
        int oldD = player.oldD;
        int newD = player.newD;
        int oldW = player.oldW;
        int rate = 0;

        // Only a rating gain can prompt. The base rate of 20 needs newR above 1505, oldW a
        // positive multiple of 100, or newD rising to at least -15, otherwise the rate is 0. newD
        // rising to -5 or above lifts it to 50, and an oldW multiple of 100 lifts it to 100, so a
        // gain with oldW 200 prompts for certain once the earlier checks pass.
        if (newR > oldR) {
            rate = 20;
            if (newR > 1505 || (oldW >= 100 && oldW % 100 == 0) || (newD > oldD && newD >= -15)) {
                if (newD > oldD && newD >= -5) {
                    rate = 50;
                }
                if (oldW >= 100 && oldW % 100 == 0) {
                    rate = 100;
                }
            } else {
                rate = 0;
            }
        }

        // The rate is a percentage: (int)(Math.random() * 100) lies in 0 to 99, so a rate of 20
        // prompts about one time in five.
        if (rate > 0 && (int) (Math.random() * 100) < rate) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The rater and the interstitial exclude each other; when the rater is chosen, the call is
     * followed by an analytics event with the user id and game type.
     */
    protected void maybeShowAd() {
        if (shouldShowAppRater(getString(R.string.locale))) {
            j.a.a.a.c(this, 0, 0, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putString("userId", UserState.getInstance().userId);
            bundle.putString("gtype", GameManager.getInstance().game.gtype);
            analytics.logEvent("show_appirater", bundle);
        } else if (GameManager.getInstance().playerIndex >= 0 && Math.random() * shortAdOdds < 1 ||
                GameManager.getInstance().playerIndex < 0 && Math.random() * longAdOdds < 1) {
            // && binds tighter than ||, so players use shortAdOdds and spectators use longAdOdds;
            // a hit schedules the ad 3000 ms later.
            scheduleInterstitial(3000);
        }
    }

    /**
     * Leaving without a prompt is allowed with no game, as a spectator, or once the game has
     * finished.
     */
    private boolean shouldSkipLeaveConfirm() {
        if (!GameManager.getInstance().hasGame()) {
            return true;
        }
        if (GameManager.getInstance().playerIndex < 0) {
            return true;
        }
        if (GameManager.getInstance().game.finished) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (shouldSkipLeaveConfirm()) {
            super.onBackPressed();
        } else {
            // OK finishes the activity; Cancel only closes the dialog, and the game stays open.
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.really_leave_game);
            final GameBaseActivity activity = this;
            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    activity.finish();
                }
            });
            b.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                }
            });
            b.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
