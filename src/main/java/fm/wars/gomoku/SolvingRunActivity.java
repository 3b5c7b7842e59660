/*
 * Runs a timed shogi problem-solving session: the player moves on a BoardView, a remote engine
 * answers, and each problem ends as solved, failed or timed out. startSolving asks ProblemManager
 * for problems, and onStarted calls startProblem, which rebuilds moveRecord from the last problem
 * entry and starts the clock. applyMove checks the player's move and sends the new position to
 * EngineClient; the engine's reply in onAnalysisResult is appended to moveRecord the same way.
 * Both paths end in finishTurn, which redraws the board from moveRecord and submits any result,
 * while awaitingMove and problemsPending hold the next problem until the result animation ends. A
 * banner appears when time runs out, and an interstitial follows the result dialog.
 */
package fm.wars.gomoku;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;

import fm.wars.shogiquest.R;

import java.util.Timer;
import java.util.TimerTask;

public class SolvingRunActivity extends SessionActivity implements ProblemManager.ProblemListener,
        EngineClient.AnalysisListener, BoardView.BoardListener, LifeExpiredDialog.RewardListener {
    int layoutId;
    SharedPreferences preferences2;
    TextView titleBar;
    Position board;
    MoveList moveRecord;
    BoardView boardView;
    StandView stand0;
    StandView stand1;
    TextView clockView;
    TextView numCorrectView;
    /**
     * Counts the moves added to moveRecord in the current problem, both the player's and the
     * engine's; startProblem resets it.
     */
    int solvedCount;
    /**
     * Milliseconds left for the current problem, reduced by the elapsed time whenever the player's
     * move stops the clock.
     */
    int remainingTime;
    /**
     * Set when finishTurn runs before the board has a size; the runnable posted in setupLayout
     * replays the turn.
     */
    boolean pendingResult = false;
    /**
     * True from the submission of an answer until onAnimationDone; while it is true, a newly
     * started problem set waits in problemsPending.
     */
    boolean awaitingMove = false;
    boolean problemsPending = false;
    /**
     * Index of the entry being solved, which is always the last one in the current game's list; it
     * is sent with submitAnswer.
     */
    int problemIndex;
    int numCorrect;
    ElapsedTimer clockTimer;
    AdView adView;
    private Timer interstitialTimer;
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;

    // Whether the piece on the board or in hand at (a, b) may be picked up by the side to move.
    private boolean canSelect(int a, int b) {
        // Rows 0 and 10 are the stands, where b picks the piece; only even plies may pick anything
        // up, and only from stand row 0 or the player's own board pieces.
        if (a < 0 || b < 0 || a > 10 || b > 9) return false;
        int ply = board.ply;
        int side = ply & 1;
        if (side == 1) return false;
        if (side == 0 && a == 10 || side == 1 && a == 0) return false;
        if (a == 0 || a == 10) {
            return board.squareAt(a, b) > 0;
        }
        return side == Position.sideOf(board.squareAt(a, b));
    }

    // Returns 0 for an illegal move, otherwise the move kind reported by the position.
    private int checkMove(int a, int b, int c, int d) {
        // Targets must lie on the 9x9 board; a source in row 0 or 10 is a drop of piece kind b
        // from 1 to 7, which needs that piece in hand and an empty target square.
        if (a < 0 || a > 10 || c < 1 || c > 9 || d < 1 || d > 9) {
            return 0;
        }
        int ply = board.ply;
        int side = ply & 1;
        int ret = 0;
        if (a == 0 || a == 10) {
            if (b < 1 || b > 7) {
                return 0;
            }
            if (side == 0 && a == 10 || side == 1 && a == 0) {
                return 0;
            }
            if (board.handCount(side, b) <= 0) {
                return 0;
            }
            if (board.squareAt(c, d) != 0) {
                return 0;
            }
            ret = board.canDropPiece(side, b, c, d);
        } else {
            // A board move must start from the mover's own piece and must not land on another of
            // its pieces; attackType receives the piece's low four bits.
            if (a < 1 || a > 9 || b < 1 || b > 9) {
                return 0;
            }
            int p = board.squareAt(a, b);
            if (side != Position.sideOf(p)) {
                return 0;
            }
            if (side == Position.sideOf(board.squareAt(c, d))) {
                return 0;
            }
            ret = board.attackType(side, p & 0xf, a, b, c, d);
        }
        return ret;
    }

    @Override
    public void onStandDown(int a, int b) {

    }

    private void showCorrectCount(int numCorrect) {
        numCorrectView.setText("" + numCorrect);
    }

    @Override
    public void onPrevious() {

    }

    private void applyMove(Segment.Point a, Segment.Point b, int promote) {
        final int ai = a.row;
        final int aj = a.col;
        final int bi = b.row;
        final int bj = b.col;
        // For a drop the piece is the stand column itself; otherwise it is read from the board.
        int p = ai == 0 || ai == 10 ? aj : board.squareAt(ai, aj);
        // evaluateMove codes 3, 2, 7, 4, 5 and 11 show a toast and leave the move unplayed; 8 and
        // 6 mark the problem solved; any other code keeps the move as a normal one.
        int code = board.evaluateMove(p, ai, aj, bi, bj, promote, 1);
        boolean u = false;
        if (code == 3) {
            showToast(R.string.check_not_resolved);
            return;
        } else if (code == 2) {
            showToast(R.string.suicide);
            return;
        } else if (code == 7) {
            showToast(R.string.mate_by_pawn_is_illegal);
            return;
        } else if (code == 8) {
            u = true;
        } else if (code == 4) {
            showToast(R.string.draw_repetition);
            return;
        } else if (code == 5) {
            showToast(R.string.perpetual_check_is_illegal);
            return;
        } else if (code == 6) {
            showToast(R.string.you_win_perpetual_check);
            u = true;
        } else if (code == 11) {
            showToast(R.string.please_make_check);
            return;
        }

        Segment m = new Segment(a, b);
        // finished records whether this move promoted.
        m.finished = promote != 0;
        moveRecord.add(m);
        solvedCount++;
        // stopTimer's return value is subtracted as elapsed time; e.g. 30000 ms left and 4200
        // returned leaves 25800.
        remainingTime -= stopTimer();
        showClock(remainingTime);
        finishTurn(u ? 1 : 0);

        // Only an unsolved position goes to the engine, and onAnalysisResult matches the reply
        // against this SFEN.
        if (!u) {
            String sfen = board.toSfen();
            EngineClient.getInstance().requestAnalysis(sfen, null);
        }
    }

    private void playMoveSound() {
        // Sound effects stay on when the gameSFX preference has never been set.
        if (!preferences2.getBoolean("gameSFX", true)) return;
        SoundManager.getInstance().playPieceSound();
    }

    private void onBoardTap(int row, int column) {
        if (row == 10) return;
        Segment.Point t = boardView.toPosition(row, column);
        // With a piece already selected, a tap only clears the selection when the move would be
        // illegal; legal moves are made through onMoveTo.
        if (boardView.hasSelection()) {
            Segment.Point s = boardView.getSelected();
            int code = checkMove(s.row, s.col, t.row, t.col);
            if (code == 0) {
                boardView.clearSelection();
            }
        } else {
            if (canSelect(t.row, t.col)) {
                boardView.select(row, column);
            }
        }
    }

    private void scheduleInterstitial(long delay) {
        // The Handler belongs to the calling thread, so the Timer's own thread posts the show back
        // to it; cancelling any earlier timer leaves only the latest schedule pending.
        final Handler handler = new Handler();
        if (interstitialTimer != null) interstitialTimer.cancel();
        interstitialTimer = new Timer(false);
        interstitialTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // interstitialAd is null until a load succeeds and becomes null again once
                        // the ad is shown, dismissed or fails to show, so it is shown at most once
                        // per load.
                        if (interstitialAd != null) {
                            interstitialAd.show(SolvingRunActivity.this);
                        }
                    }
                });
            }
        }, delay);
    }

    @Override
    public void onAborted(ProblemManager sender, String e) {
        progressDialog.dismiss();
        Utils.showMessage(SolvingRunActivity.this, R.string.solving_load_error);
    }

    @Override
    public void onStarted(ProblemManager sender) {
        progressDialog.dismiss();
        // While a result animation is still running, the new problem waits for onAnimationDone.
        if (awaitingMove) {
            problemsPending = true;
        } else {
            startProblem();
        }
    }

    @Override
    public void onDown(int row, int column) {
        onBoardTap(row, column);
    }

    @Override
    public void onMove(int row, int column) {
        onBoardTap(row, column);
    }

    @Override
    public void onAnimationDone() {
        awaitingMove = false;
        if (problemsPending) {
            startProblem();
        }
    }

    @Override
    public void onAnalysisResult(EngineClient sender, EngineClient.AnalysisResponse reply) {
        // An engine error shows the cancelled message through showFinishingMessage, and the reply
        // is not used.
        if (reply.error != null) {
            Utils.showFinishingMessage(this, R.string.app_name, getString(R.string.cancelled));
            return;
        }
        // A reply for any position other than the current board is stale and is dropped.
        if (!board.toSfen().equals(reply.sfen)) {
            return;
        }
        String bestMove = reply.move;
        int score = reply.score;
        // An engine resignation counts as solved; otherwise the engine's move is appended, a score
        // of 100000 or more fails the problem, and a lower score restarts the clock for the
        // player's next move.
        if (bestMove.equals("resign")) {
            finishTurn(1);
        } else {
            Segment m = Position.parseMove(bestMove);
            moveRecord.add(m);
            solvedCount++;
            int code = score >= 100000 ? -1 : 0;
            if (code == 0) {
                if (ProblemManager.getInstance().isBusy()) {
                    startTimer(remainingTime);
                }
            }
            finishTurn(code);
        }
    }

    @Override
    public void onSelect(int row, int column) {
        Segment.Point t = boardView.toPosition(row, column);
        if (canSelect(t.row, t.col)) {
            boardView.select(row, column);
        }
    }

    @Override
    public void onNext() {

    }

    @Override
    public void onResult(ProblemManager sender, ProblemManager.ProblemResult result) {
        showResultDialog(result);
    }

    /**
     * rem is in milliseconds and is shown as seconds with one truncated decimal: 12345 gives 123
     * tenths, shown as "12.3", and zero or a negative value shows "0.0".
     */
    void showClock(long rem) {
        if (rem <= 0) rem = 0;
        long ms = rem / 100;
        long sc = ms / 10;
        long decisec = ms % 10;
        clockView.setText(sc + "." + decisec);
    }

    @Override
    public void onStandDrop(int a, int b) {
        Segment.Point t = boardView.toPosition(a, b);
        if (canSelect(t.row, t.col)) {
            boardView.select(a, b);
        }
    }

    /**
     * Inflates the layout only when it differs from the current one, so repeated calls keep the
     * existing views.
     */
    void setupLayout() {
        int nextLayoutId = R.layout.activity_solving_run;

        if (layoutId != nextLayoutId) {
            layoutId = nextLayoutId;
            setContentView(layoutId);

            setupAd();
            titleBar = (TextView) findViewById(R.id.titleBar);
            boardView = (BoardView) findViewById(R.id.board);
            stand0 = (StandView) findViewById(R.id.stand0);
            stand1 = (StandView) findViewById(R.id.stand1);
            boardView.setup(stand0, stand1, sessionManager.boardAndStones);
            clockView = (TextView) findViewById(R.id.clock_view);
            numCorrectView = (TextView) findViewById(R.id.num_correct_view);

            // Posted so the board is measured before layoutBoard runs; a finishTurn deferred
            // through pendingResult is replayed here.
            boardView.post(new Runnable() {
                @Override
                public void run() {
                    boardView.layoutBoard();
                    ConstraintLayout content_wrapper = (ConstraintLayout) findViewById(R.id.content);
                    // The content is made fully opaque only after the board has been laid out.
                    content_wrapper.setAlpha(1.0f);
                    if (pendingResult) {
                        finishTurn(0);
                    }
                }
            });
            titleBar.setText(getString(R.string.solving_run_game_title));
        }
    }


    // code: 1 = solved, -1 = failed, 0 = still in progress.
    boolean finishTurn(int code) {
        // Without a measured board the turn is deferred through pendingResult, and setupLayout's
        // posted runnable replays it with code 0.
        if (!boardView.hasSize()) {
            pendingResult = true;
            return false;
        }
        pendingResult = false;
        int prevPly = board != null ? board.ply : 0;
        // The board is rebuilt from the whole move record, so the move sound plays only when the
        // rebuild added plies.
        board.loadRecord(moveRecord);
        boardView.updateBoard(board);
        if (board.ply > prevPly) {
            playMoveSound();
        }

        // A failed problem flags the position; a solved one adds to numCorrect.
        if (code == -1) {
            board.flagged = true;
        }
        if (code == 1) {
            numCorrect++;
        }
        showCorrectCount(numCorrect);
        // A final result is submitted only while ProblemManager is busy; awaitingMove then holds
        // any next problem until onAnimationDone.
        if (code != 0) {
            if (ProblemManager.getInstance().isBusy()) {
                // Only code 1 is sent as correct; -1 is sent as 0.
                ProblemManager.getInstance().submitAnswer(problemIndex, code == 1 ? 1 : 0, remainingTime);
                awaitingMove = true;
                if (code == 1) {
                    SoundManager.getInstance().playCorrect();
                } else {
                    SoundManager.getInstance().playIncorrect();
                }
                boardView.animateResult(code, true);
            }
        }
        return false;
    }

    /**
     * Always works on the last entry of the current game's problem list, with that entry's data
     * and remaining time; the correct count starts from the game's win total.
     */
    void startProblem() {
        problemsPending = false;
        hideAd();
        ProblemManager.ProblemSet.ProblemEntry[] list = ProblemManager.getInstance().currentGame.problems;
        ProblemManager.ProblemSet.ProblemEntry p = list[list.length - 1];
        problemIndex = list.length - 1;
        moveRecord = new MoveList();
        moveRecord.parseLine(p.data, p.isotope, 0);
        numCorrect = ProblemManager.getInstance().currentGame.win;
        solvedCount = 0;
        remainingTime = list[list.length - 1].remTime;
        // A problem with no time left is timed out at once and the banner is shown, and the clock
        // is not started.
        if (remainingTime <= 0) {
            stopTimer();
            showClock(0);
            onTimeUp();
            showAd();
        } else {
            startTimer(remainingTime);
            finishTurn(0);
        }
    }

    void showResultDialog(ProblemManager.ProblemResult result) {
        SoundManager.getInstance().playFinish();
        int score = result.win;
        int ranking = result.rank;
        // estimated is truncated to an integer level, which Utils maps to a dan and its display
        // name.
        int lv = (int) result.estimated;
        int dan = Utils.ratingToDan(lv);
        String style = Utils.getDanName(this, dan, true);

        final Dialog dialog = new Dialog(this);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.solving_run_result);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button bm = (Button) dialog.findViewById(R.id.close_button);
        bm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = MainActivity.getDialogWidth(this);
        layoutParams.height = MainActivity.getDialogHeight(this);
        dialog.getWindow().setAttributes(layoutParams);
        TextView nameView = (TextView) dialog.findViewById(R.id.name_view);
        TextView correctView = (TextView) dialog.findViewById(R.id.correct_view);
        TextView levelView = (TextView) dialog.findViewById(R.id.level_view);
        TextView dailyView = (TextView) dialog.findViewById(R.id.daily_view);
        TextView adviceView = (TextView) dialog.findViewById(R.id.advice_view);

        nameView.setText(String.format(getString(R.string.solving_run_score_of_format), UserState.getInstance().userName));
        correctView.setText(String.format(getString(R.string.num_problems_format), score));
        levelView.setText(String.format("%d (%s)", lv, style));
        dailyView.setText(String.format(getString(R.string.rank_format), ranking));
        adviceView.setText(getAdviceText(score));
        dialog.show();

        // An interstitial, if one has loaded, appears two seconds after the dialog.
        scheduleInterstitial(2000);
    }

    @Override
    public void onMoveTo(int r, int c) {
        Segment.Point t = boardView.toPosition(r, c);
        final Segment.Point s = boardView.getSelected();
        int code = checkMove(s.row, s.col, t.row, t.col);
        if (code == 3) {
            // The move may promote: let the player choose.
            int p = board.board[s.col][s.row] & 7;
            boardView.showPromotion(p, r, c, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyMove(s, t, 1);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyMove(s, t, 0);
                }
            });
        } else if (code != 0) {
            // Other non-zero codes fix the promote flag as code - 1: code 1 plays the move
            // unpromoted and code 2 promoted.
            applyMove(s, t, code - 1);
        }
        // The selection is cleared in every case, even while the promotion picker is open.
        boardView.clearSelection();
    }

    String getAdviceText(int score) {
        // Thresholds on the number solved: e.g. 15 gives advice 1 and 25 gives advice 3.
        if (score < 10) {
            return getString(R.string.solving_run_advice_0);
        } else if (score < 16) {
            return getString(R.string.solving_run_advice_1);
        } else if (score < 25) {
            return getString(R.string.solving_run_advice_2);
        } else {
            return getString(R.string.solving_run_advice_3);
        }
    }

    void hideAd() {
        adView.setVisibility(View.INVISIBLE);
    }

    void setupAd() {
        // The banner is sized to the smart banner height, and an ad is requested only when
        // AdConsent reports default personalized consent.
        adView = (AdView) findViewById(R.id.adView);
        ViewGroup.LayoutParams params = adView.getLayoutParams();
        params.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
        adView.setLayoutParams(params);
        AdConsent adHelper = new AdConsent(this);
        if (adHelper.isDefaultPersonalized()) {
            com.google.android.gms.ads.AdRequest adRequest = adHelper.buildAdRequest();
            adView.loadAd(adRequest);
        }
    }

    protected void loadInterstitial() {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adRequest.isTestDevice(this);
        // Called from onCreate only when the run quota is used up; the callbacks below keep
        // interstitialAd set only from a successful load until the first attempt to show it.
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                interstitialAd = null;
                            }
                        });
                    }
                });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before startSolving shows the progress dialog, so the views exist
        // before any callback arrives.
        setupLayout();
        board = new Position();
        startSolving();
        if (SolvingRunQuota.getInstance().getRemaining() <= 0) {
            loadInterstitial();
        }
    }

    public void onPause() {
        AdView adView = this.adView;
        if (adView != null) {
            adView.pause();
        }
        // Sounds are released while paused and loaded again in onResume.
        SoundManager.getInstance().release();
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        AdView adView = this.adView;
        if (adView != null) {
            adView.resume();
        }
        SoundManager.getInstance().load(this);
    }

    protected void onStart() {
        super.onStart();
        preferences2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ProblemManager.getInstance().addListener(this);
        EngineClient.getInstance().addListener(this);
    }

    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stopping closes the problem and detaches both listeners; onStart registers them again
        // but does not request new problems.
        ProblemManager.getInstance().closeProblem();
        ProblemManager.getInstance().removeListener(this);
        EngineClient.getInstance().removeListener(this);
        stopTimer();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (interstitialTimer != null) interstitialTimer.cancel();
        super.onDestroy();
    }

    void showAd() {
        adView.setVisibility(View.VISIBLE);
    }

    void startSolving() {
        // The progress dialog stays up until onStarted or onAborted dismisses it.
        progressDialog.show();
        stopTimer();
        ProblemManager.getInstance().requestProblems("shogi", "easy");
    }

    void startTimer(final long remaining) {
        // The clock runs only while ProblemManager is busy with a game.
        if (!ProblemManager.getInstance().isBusy()) {
            return;
        }
        stopTimer();
        long begin = System.currentTimeMillis();
        // Each tick recomputes the time left from the fixed start, so the display does not drift;
        // the null check skips ticks that arrive after stopTimer.
        clockTimer = new ElapsedTimer(begin, new Runnable() {
            public void run() {
                if (clockTimer == null) {
                    return;
                }
                final long diff = clockTimer.getElapsedMillis();
                final long got = remaining - diff;
                showClock(got);
                if (got <= 0) {
                    stopTimer();
                    onTimeUp();
                    showAd();
                }
            }
        }, 700, 50);
    }

    /**
     * Returns what stop() reports for a running clock, or 0 when no clock is running, and clears
     * clockTimer in the running case.
     */
    long stopTimer() {
        long diff = 0;
        if (clockTimer != null) {
            diff = clockTimer.stop();
            clockTimer = null;
            return diff;
        } else {
            return 0;
        }
    }

    @Override
    public void onRewarded() {
        // A rewarded ad pays the solve cost through SolvingQuota.
        SolvingQuota.getInstance().consumeSolveCost();
    }

    void onTimeUp() {
        ProblemManager pm = ProblemManager.getInstance();
        // Reports the time-out to ProblemManager, then closes any selection or open promotion
        // picker on the board.
        pm.finishProblem("timeup");
        boardView.clearSelection();
        boardView.dismissPromotion();
    }

    @Override
    public void onError(ProblemManager sender, String message) {

    }
}
