/*
 * Runs a mate-solving board screen in two modes. In practice mode, problems come from a problem
 * set and are browsed locally; in rated mode, a timed game is created or fetched through
 * GameSession. Player taps are checked by checkMove and canSelect, and applyMove appends them to
 * practiceRecord. The resulting position goes to EngineClient, and onAnalysisResult appends the
 * reply the same way. updateBoardDisplay rebuilds position from practiceRecord after each change,
 * and pendingMoves counts the moves added since the record was loaded so undo and navigation can
 * strip them. A game update swaps to the result layout, where showResult fills in rating details.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;

import fm.wars.shogiquest.R;

public class SolvingActivity extends BaseGameActivity implements GameSession.GameListener, EngineClient.AnalysisListener, BoardView.BoardListener, LifeExpiredDialog.RewardListener {
    /**
     * Milliseconds left in a rated game: set from the game limit in onGameLoaded and reduced by
     * the player's thinking time in applyMove.
     */
    int remainingTime;
    /**
     * Number of moves appended to practiceRecord since it was last loaded or replaced;
     * undoPendingMoves removes exactly this many from the end.
     */
    int pendingMoves;
    /**
     * Last whole-second value handled by onCountdownTick, so a notice sound plays at most once per
     * second rather than on every timer callback.
     */
    long lastDisplayedSecond;
    /**
     * Set when a redraw was asked for before the board had a size; the runnable posted by the
     * current layout replays that redraw.
     */
    boolean pendingUpdate = false;
    TextView titleBar;
    BoardView boardView;
    StandView ownStand;
    StandView oppStand;
    /**
     * Running timer, or null when none runs; stopCountdown stops it and clears the reference.
     */
    ElapsedTimer countdown;
    SharedPreferences prefs;
    /**
     * Time a live game was loaded; getCheerDrawable compares it with now to pick the image shown
     * after a failed attempt.
     */
    long startTime;
    Button undoButton;
    TextView difficultyLabel;
    TextView correctRatioLabel;
    TextView clockView;

    AdView adView;

    Position position;
    /**
     * Move list that position is rebuilt from: a problem from EndgameProblems, or the game's pdata
     * parsed, plus any moves added during play.
     */
    MoveList practiceRecord;
    boolean practiceMode;
    String problemSet;
    String practiceTitle;
    String loadGameId;
    int problemCount;

    // Practice control
    ConstraintLayout practiceControlView;
    ImageView solvedMark;
    TextView problemNumberLabel;

    /**
     * Dialog shown when SolvingQuota has no solves left; this activity is its RewardListener.
     */
    LifeExpiredDialog timerTask;
    /**
     * Layout resource currently set, so showSolvingLayout and showResultLayout skip setContentView
     * when the layout is already showing.
     */
    int currentLayout;

    /**
     * Rating prompts are suppressed when the survey result is 4 or 5; any other value allows them.
     */
    private boolean isRatingAllowed() {
        int survey = UserState.getInstance().getSurveyResult();
        return survey != 4 && survey != 5;
    }

    /**
     * Returns 0 for anything out of range or illegal. Otherwise it returns the value from
     * canDropPiece or attackType, which onMoveTo reads: 3 offers a promotion choice, and any other
     * non-zero value becomes the flag moveType - 1. Sources may be rows 0 to 10; destinations must
     * be on the 9x9 board.
     */
    private int checkMove(int oi, int oj, int ni, int nj) {
        if (!(0 <= oi && oi <= 10) || !(1 <= ni && ni <= 9) || !(1 <= nj && nj <= 9)) {
            return 0;
        }
        // The side to move follows ply parity: even ply is side 0, odd ply is side 1.
        int side = position.ply & 1;
        // Rows 0 and 10 are the piece stands, so this is a drop
        if (oi == 0 || oi == 10) {
            // For a drop, oj is a hand piece index from 1 to 7, not a board column.
            if (!(1 <= oj && oj <= 7)) return 0;
            // Each side may drop only from its own stand: side 0 from row 0, side 1 from row 10.
            if ((side == 0 && oi == 10) || (side == 1 && oi == 0)) {
                return 0;
            }
            if (position.handCount(side, oj) <= 0) return 0;
            // A drop needs an empty destination square.
            if (position.squareAt(ni, nj) != 0) return 0;
            return position.canDropPiece(side, oj, ni, nj);
        }
        if (!(1 <= oi && oi <= 9) || !(1 <= oj && oj <= 9)) {
            return 0;
        }
        int type = position.squareAt(oi, oj);
        // The mover must own the piece on the source square and may not land on one of its own
        // pieces.
        if (side != Position.sideOf(type)) return 0;
        if (side == Position.sideOf(position.squareAt(ni, nj))) return 0;
        // Only the low four bits of the square value are passed on as the piece type.
        return position.attackType(side, type & 15, oi, oj, ni, nj);
    }

    /**
     * Only side 0 can select anything; when ply is odd, the move belongs to the reply that arrives
     * in onAnalysisResult, so every tap is refused.
     */
    private boolean canSelect(int i, int j) {
        if (!(0 <= i && 0 <= j && i <= 10 && j <= 9)) {
            return false;
        }
        int side = position.ply & 1;
        if (side == 1) return false;
        // Row 10 is the other side's stand, so it is refused. A square on the player's stand is
        // selectable when its value is positive.
        if ((side == 0 && i == 10) || (side == 1 && i == 0)) return false;
        if (i == 0 || i == 10) {
            return position.squareAt(i, j) > 0;
        } else {
            // Board squares are selectable only when they hold a piece of the side to move.
            return side == Position.sideOf(position.squareAt(i, j));
        }
    }

    @Override
    public void onRewarded() {
        // Reached after the reward in the expired dialog; it charges one solve cost to
        // SolvingQuota.
        SolvingQuota.getInstance().consumeSolveCost();
    }

    /**
     * Shows a dialog only when the rating rose. A new dan takes priority over a win-count
     * milestone. Milestones are every 10 wins below 100 and every 100 after that; for example 30
     * and 200 qualify, while 150 does not. Returning true lets checkAchievements skip the rating
     * prompt.
     */
    private boolean showAchievement(float ur, float pur, int uwin) {
        if (ur <= pur) {
            return false;
        }
        String message = null;
        int dan = Utils.ratingToDan((int) ur);
        int odan = Utils.ratingToDan((int) pur);
        if (odan < dan) {
            message = getString(R.string.solving_achievement_dan_format, Utils.getDanName(this, dan, false));
        } else if ((uwin < 100 && uwin % 10 == 0) || uwin % 100 == 0) {
            message = getString(R.string.solving_achievement_win_format, uwin);
        }
        if (message != null) {
            AchievementDialog dialog = new AchievementDialog(this, getString(R.string.solving_achieved_following), message, UserState.getInstance().userName, "");
            dialog.show();
            return true;
        }
        return false;
    }

    private void applyMove(Segment.Point os, Segment.Point ns, int flag) {
        int oi = os.row, oj = os.col, ni = ns.row, nj = ns.col;
        int oc = 0;
        // For a drop, the piece value passed on is the hand index oj; for a board move, it is the
        // contents of the source square.
        if (oi == 0 || oi == 10) {
            oc = oj;
        } else {
            oc = position.squareAt(oi, oj);
        }
        // Results 3, 2, 7, 4, 5 and 11 show a toast and return without recording anything. Results
        // 8 and 6 record the move and mark the problem solved. Any other value records an ordinary
        // move and asks for a reply.
        int moveType = position.evaluateMove(oc, oi, oj, ni, nj, flag, 1);
        boolean moved = false;
        if (moveType == 3) {
            showToast(R.string.check_not_resolved);
            return;
        } else if (moveType == 2) {
            showToast(R.string.suicide);
            return;
        } else if (moveType == 7) {
            showToast(R.string.mate_by_pawn_is_illegal);
            return;
        } else if (moveType == 8) {
            moved = true;
        } else if (moveType == 4) {
            showToast(R.string.draw_repetition);
            return;
        } else if (moveType == 5) {
            showToast(R.string.perpetual_check_is_illegal);
            return;
        } else if (moveType == 6) {
            moved = true;
            showToast(R.string.you_win_perpetual_check);
        } else if (moveType == 11) {
            showToast(R.string.please_make_check);
            return;
        } else {
            moved = false;
        }
        Segment move = new Segment(os, ns);
        // flag is 1 when the player accepted promotion in onMoveTo, 0 when they declined, and
        // moveType - 1 for other check results.
        move.finished = (flag != 0);
        practiceRecord.add(move);
        pendingMoves++;
        // In rated play the player's thinking time is charged to remainingTime; onAnalysisResult
        // restarts the countdown when the reply arrives.
        if (!practiceMode) {
            long elapsed = stopCountdown();
            remainingTime -= elapsed;
        }
        // Situation 1 tells updateBoardDisplay the problem is solved; 0 means play continues.
        int situation = moved ? 1 : 0;
        // updateBoardDisplay rebuilds the position from practiceRecord, so the move must be added
        // first.
        updateBoardDisplay(situation);
        if (!practiceMode && GameSession.getInstance().currentGame.live) {
            GameSession.getInstance().refreshGame();
        }
        // When play continues, the new position is sent for analysis. It is tagged with the game
        // id only in live rated play. onAnalysisResult drops the reply if the position has changed
        // by then.
        if (situation == 0) {
            String sfen = position.toSfen();
            String gameId = null;
            if (!practiceMode && GameSession.getInstance().currentGame.live) {
                gameId = GameSession.getInstance().currentGame._id;
            }
            EngineClient.getInstance().requestAnalysis(sfen, gameId);
        }
    }

    @Override
    public void onSelect(int i, int j) {
        // Converts view coordinates to board coordinates and selects only when canSelect allows
        // it.
        Segment.Point s = boardView.toPosition(i, j);
        if (canSelect(s.row, s.col)) {
            boardView.select(i, j);
        }
    }

    @Override
    public void onMoveTo(int i, int j) {
        // The target is checked against the earlier selection. The selection is cleared in every
        // case, including when the promotion choice is shown, because the choice callbacks keep
        // their own copies of os and s.
        Segment.Point s = boardView.toPosition(i, j);
        Segment.Point os = boardView.getSelected();
        int moveType = checkMove(os.row, os.col, s.row, s.col);
        if (moveType != 0) {
            // 3 means promotion is optional, so let the player choose
            if (moveType == 3) {
                int type0 = position.board[os.col][os.row] & 7;
                boardView.showPromotion(type0, i, j, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyMove(os, s, 1);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyMove(os, s, 0);
                    }
                });
            } else {
                // Every other check result maps to a flag one lower; for example, a result of 2
                // gives flag 1.
                applyMove(os, s, moveType - 1);
            }
        }
        boardView.clearSelection();
    }

    @Override
    public void onDown(int i, int j) {
        // Taps on the board go through the same selection logic as taps on the stands.
        handleBoardTap(i, j);
    }

    @Override
    public void onMove(int i, int j) {
    }

    @Override
    public void onAnimationDone() {

    }

    @Override
    public void onNext() {
    }

    @Override
    public void onPrevious() {
    }

    @Override
    public void onStandDrop(int i, int j) {
        // A drop onto a stand square behaves like a selection tap, going through canSelect.
        Segment.Point s = boardView.toPosition(i, j);
        if (canSelect(s.row, s.col)) {
            boardView.select(i, j);
        }
    }

    @Override
    public void onStandDown(int i, int j) {
        handleBoardTap(i, j);
    }

    @Override
    protected boolean canLeaveWithoutConfirm() {
        // Confirmation is needed only while a live rated game that was created here, not loaded by
        // id, is in progress.
        return (position == null) || practiceMode || !(GameSession.getInstance().currentGame.live) || (loadGameId != null);
    }

    private void playNoticeSound() {
        // Sound effects are on when the "gameSFX" preference has never been set.
        if (prefs.getBoolean("gameSFX", true)) {
            SoundManager.getInstance().playNotice();
        }
    }

    private void playNotice2Sound() {
        if (prefs.getBoolean("gameSFX", true)) {
            SoundManager.getInstance().playNotice2();
        }
    }

    private void playPieceSound() {
        if (prefs.getBoolean("gameSFX", true)) {
            SoundManager.getInstance().playPieceSound();
        }
    }

    /**
     * Views are looked up again only on an actual layout change, because setContentView replaces
     * them. The posted runnable runs after layout, once the board has a size, and replays any
     * updateBoardDisplay that was deferred.
     */
    void showSolvingLayout(boolean solving) {
        if (currentLayout != R.layout.activity_solving) {
            currentLayout = R.layout.activity_solving;
            setContentView(R.layout.activity_solving);
            setupAd();
            titleBar = (TextView) findViewById(R.id.titleBar);
            boardView = (BoardView) findViewById(R.id.board);
            ownStand = (StandView) findViewById(R.id.stand0);
            oppStand = (StandView) findViewById(R.id.stand1);

            boardView.setup(ownStand, oppStand, UserState.getInstance().boardAndStones);
            undoButton = (Button) findViewById(R.id.undoButton);
            difficultyLabel = (TextView) findViewById(R.id.difficulty_label);
            correctRatioLabel = (TextView) findViewById(R.id.correct_ratio_label);
            clockView = (TextView) findViewById(R.id.clock_view);
            practiceControlView = (ConstraintLayout) findViewById(R.id.practice_control_view);
            solvedMark = (ImageView) findViewById(R.id.solved_mark);
            problemNumberLabel = (TextView) findViewById(R.id.problem_number_label);

            boardView.post(new Runnable() {
                @Override
                public void run() {
                    boardView.layoutBoard();
                    ConstraintLayout content = (ConstraintLayout) findViewById(R.id.content);
                    // The content is made fully opaque only after the board has been laid out.
                    content.setAlpha(1f);
                    if (pendingUpdate) {
                        updateBoardDisplay(0);
                    }
                }
            });
            // The title uses the practice title in practice mode. Undo starts hidden;
            // updateBoardDisplay shows it once at least one ply has been played.
            titleBar.setText(solving ? practiceTitle : getString(R.string.solving_game_title));
            undoButton.setVisibility(View.INVISIBLE);
            // Practice mode hides the rated labels and the clock; rated mode hides the practice
            // controls and shows the clock.
            if (solving) {
                difficultyLabel.setVisibility(View.INVISIBLE);
                correctRatioLabel.setVisibility(View.INVISIBLE);
                clockView.setVisibility(View.INVISIBLE);
            } else {
                practiceControlView.setVisibility(View.INVISIBLE);
                clockView.setVisibility(View.VISIBLE);
            }
        }
    }

    void hideAd() {
        // Called when a live game loads, so no banner shows during the timed attempt.
        adView.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the banner height to the smart-banner height for this device, and loads an ad only when
     * AdConsent reports the default personalized setting.
     */
    void setupAd() {
        adView = (AdView) findViewById(R.id.adView);
        ViewGroup.LayoutParams params = adView.getLayoutParams();
        params.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
        adView.setLayoutParams(params);
        AdConsent adHelper = new AdConsent(this);
        boolean shouldLoad = adHelper.isDefaultPersonalized();
        if (shouldLoad) {
            adView.loadAd(adHelper.buildAdRequest());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Sounds are loaded on resume and released on pause, so the sound helpers only play while
        // the screen is in the foreground.
        SoundManager.getInstance().load(this);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        SoundManager.getInstance().release();
        super.onPause();
    }

    void showRemainingTime(long remaining) {
        // Rounds up to whole seconds: 1001 ms shows 2, 1000 ms shows 1, and anything from -999 to
        // 0 shows 0.
        long seconds = (remaining + 999) / 1000;
        clockView.setText("" + seconds);
    }

    void onTimeUp() {
        // The game is aborted with the "timeup" result before the message appears.
        endGame("timeup");

        Utils.showMessage(this, R.string.solving_timeup);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // prefs is set here, before any sound helper reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        GameSession.getInstance().addListener(this);
        EngineClient.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Leaving the screen requests a new game and, if the current game is still live, resigns
        // it, so a running problem is forfeited.
        GameSession.getInstance().requestGame("shogi");
        GameSession.getInstance().removeListener(this);
        EngineClient.getInstance().removeListener(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (GameSession.getInstance().currentGame != null) {
            if (GameSession.getInstance().currentGame.live) {
                endGame("resign");
            }
        }
        super.onStop();
    }

    void endGame(String result) {
        // Shows progress, stops the timer, hides undo and aborts the game with the given result;
        // GameSession's update callback then leads to the result screen.
        progressDialog.show();
        stopCountdown();
        undoButton.setVisibility(View.INVISIBLE);
        GameSession.getInstance().abortGame(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameSession.getInstance().addListener(this);

        practiceMode = false;
        Intent intent = getIntent();
        loadGameId = intent.getStringExtra("loadGameId");
        problemSet = intent.getStringExtra("problemsSet");
        // A "problemsSet" extra switches to practice mode; the title shows 1 for "mate1" and 3 for
        // any other set.
        if (problemSet != null) {
            EndgameProblems.getInstance().loadProblemSet(this, problemSet);
            EndgameProblems.getInstance().currentProblem();
            practiceMode = true;

            int n = problemSet.equals("mate1") ? 1 : 3;
            practiceTitle = String.format(getString(R.string.maten_practice_format), n);
        }
        // The layout must be set before practiceControlView can be used on the next line.
        showSolvingLayout(practiceMode);
        practiceControlView.setVisibility(practiceMode ? View.VISIBLE : View.INVISIBLE);
        position = new Position();
        if (practiceMode) {
            problemCount = EndgameProblems.getInstance().getProblemCount();
            practiceRecord = EndgameProblems.getInstance().currentProblem();
            pendingMoves = 0;
            practiceRecord.getCursor();
            updateBoardDisplay(0);
        } else {
            if (loadGameId != null) {
                loadGame(loadGameId);
            } else {
                createNewGame();
            }
        }

        timerTask = new LifeExpiredDialog(this, 20);
    }

    void createNewGame() {
        // Shows progress and stops any timer; the new game arrives through onGameLoaded.
        progressDialog.show();
        stopCountdown();
        GameSession.getInstance().createGame("shogi");
    }

    void loadGame(String gameId) {
        progressDialog.show();
        GameSession.getInstance().fetchGame(gameId);
    }

    void leaveOngoingGame() {
        // Used when a live problem is solved; GameSession's update then leads to the result
        // screen.
        progressDialog.show();
        stopCountdown();
        GameSession.getInstance().leaveGame();
    }

    /**
     * Redraws the board from practiceRecord. situation is 1 for solved, -1 for failed and 0 for
     * ongoing. If the board has no size yet, it only records pendingUpdate and the layout's posted
     * runnable calls it again. Both paths return false.
     */
    boolean updateBoardDisplay(int situation) {
        if (!boardView.hasSize()) {
            pendingUpdate = true;
            return false;
        }
        pendingUpdate = false;

        if (practiceMode) {
            problemNumberLabel.setText("No. " + (practiceRecord.getTotal() + 1) + "/" + problemCount);
            solvedMark.setVisibility(EndgameProblems.getInstance().isCurrentSolved() ? View.VISIBLE : View.INVISIBLE);

            if (situation == 1) {
                // Counting solved problems before and after markCurrentSolved detects a first-time
                // solve; solving an already-solved problem leaves the count unchanged, so no
                // milestone fires.
                int solvedBefore = EndgameProblems.getInstance().countSolved(this, problemSet);
                EndgameProblems.getInstance().markCurrentSolved();
                int solvedAfter = EndgameProblems.getInstance().countSolved(this, problemSet);
                solvedMark.setVisibility(View.VISIBLE);

                // Milestones are 10, 20 and each multiple of 50; for example 19 to 20 shows the
                // dialog, 150 shows it, and 30 does not.
                if (solvedAfter > solvedBefore && (solvedAfter == 10 || solvedAfter == 20 || solvedAfter % 50 == 0)) {
                    String message = getString(R.string.solving_achievement_win_format, solvedAfter);
                    String following = String.format(getString(R.string.achieved_following_format), practiceTitle);
                    // "????" stands in for the name when no user is logged in.
                    String node = UserState.getInstance().isLoggedIn() ? UserState.getInstance().userName : "????";
                    AchievementDialog dialog = new AchievementDialog(this, following, message, node, "");
                    dialog.show();
                } else if (shouldShowPracticeRating(solvedAfter, solvedBefore)) {
                    j.a.a.a.c(this, 0, 0, 0, 0);
                    analytics.logEvent("show_appirater_practice", null);
                }
                // Analytics records the first solve, every 10th solve below 100 and every 50th;
                // for example 30 and 150 are logged, 110 is not.
                if (solvedAfter > solvedBefore && (solvedAfter == 1 || solvedAfter % 50 == 0 || (solvedAfter < 100 && solvedAfter % 10 == 0))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("achievement_id", "mate1_solved_" + solvedAfter);
                    analytics.logEvent("level_end", bundle);
                }
            }
        } else {
            // The difficulty and ratio labels stay hidden while the game is live and appear once
            // it is over.
            difficultyLabel.setVisibility(GameSession.getInstance().currentGame.live ? View.INVISIBLE : View.VISIBLE);
            correctRatioLabel.setVisibility(GameSession.getInstance().currentGame.live ? View.INVISIBLE : View.VISIBLE);
            if (GameSession.getInstance().currentGame.live == false) {
                int newPR = (int) GameSession.getInstance().currentGame.newPR;
                difficultyLabel.setText(getString(R.string.solving_difficulty_format, newPR));
                int pw = GameSession.getInstance().currentGame.pwin;
                int pl = GameSession.getInstance().currentGame.ploss;
                int total = pw + pl;
                float ratio = 0;
                if (total != 0) {
                    // The ratio is ploss as a percentage of pwin plus ploss; for example pwin 3
                    // and ploss 1 give 25. A zero total leaves it at 0.
                    ratio = 100f * pl / total;
                }
                correctRatioLabel.setText(getString(R.string.correct_ratio_format, ratio, pl, total));
            }
        }
        // In a live rated game the undo button reads as resign; otherwise it reads as retry.
        if (practiceMode == false && GameSession.getInstance().currentGame.live) {
            undoButton.setText(R.string.resign_s);
        } else {
            undoButton.setText(R.string.solving_retry);
        }

        // The previous ply is kept so the piece sound plays only when the rebuilt position has
        // moved forward.
        int ply0 = position != null ? position.ply : 0;

        // The position is always rebuilt from the whole record, which is why callers change
        // practiceRecord first.
        position.loadRecord(practiceRecord);
        boardView.updateBoard(position);
        undoButton.setVisibility(position.ply >= 1 ? View.VISIBLE : View.INVISIBLE);

        if (position.ply > ply0) {
            playPieceSound();
        }
        // A live game ends by leaving it when solved, or by ending it with "dead" when failed.
        if (situation == 1) {
            if (practiceMode == false && GameSession.getInstance().currentGame.live) {
                leaveOngoingGame();
            }
        } else if (situation == -1) {
            if (practiceMode == false && GameSession.getInstance().currentGame.live) {
                endGame("dead");
            }
        }
        if (situation != 0) {
            // Any finished situation, solved or failed, plays the result animation.
            boardView.animateResult(situation, true);
        }
        return false;
    }

    /**
     * The practice rating prompt appears only when a new solve brings the count to exactly 295.
     */
    private boolean shouldShowPracticeRating(int numWins, int numWinsPrev) {
        if (!isRatingAllowed()) return false;
        if (UserState.getInstance().isFrozen()) return false;
        return (numWins > numWinsPrev) && (numWins == 295);
    }

    private boolean shouldShowRating(float ur, float pur, int uwin) {
        if (!isRatingAllowed()) return false;
        if (UserState.getInstance().isFrozen()) return false;
        if (ur <= pur) return false;
        // Needs at least 1000 wins and a remainder of 10 modulo 200; for example 1010 and 1210
        // qualify, while 1000 and 1200 do not.
        return (uwin >= 1000) && (uwin % 200 == 10);
    }

    private void checkAchievements(float ur, float pur, int uwin) {
        // The achievement dialog takes priority; the rating prompt appears only if no dialog was
        // shown.
        if (showAchievement(ur, pur, uwin)) {
            return;
        }
        if (shouldShowRating(ur, pur, uwin)) {
            j.a.a.a.c(this, 0, 0, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putString("userId", UserState.getInstance().userId);
            analytics.logEvent("show_appirater_solving", bundle);
        }
    }

    /**
     * For a failure (result 0), the image depends on whether more than 60 seconds passed since
     * startTime. For a success, an old rating of 2500 or more wins outright; otherwise rdiff picks
     * a band. For example, rdiff -75 fails the -50 test but passes the -100 test, giving
     * dexcellent.
     */
    Drawable getCheerDrawable(int result, float rdiff, float pur) {
        int resId = 0;
        if (result == 0) {
            long elapsed = Utils.now() - startTime;
            resId = (elapsed > 60 * 1000) ? R.drawable.galmost : R.drawable.hnicetry;
        } else {
            if (pur >= 2500) {
                resId = R.drawable.agenius;
            } else if (rdiff >= 50) {
                resId = R.drawable.bmarvelous;
            } else if (rdiff >= -50) {
                resId = R.drawable.camazing;
            } else if (rdiff >= -100) {
                resId = R.drawable.dexcellent;
            } else if (rdiff >= -150) {
                resId = R.drawable.egreat;
            } else {
                resId = R.drawable.fgood;
            }
        }
        return getResources().getDrawable(resId);
    }

    /**
     * Defers like updateBoardDisplay. The result layout's posted runnable calls this again.
     */
    boolean showResult() {
        if (!boardView.hasSize()) {
            pendingUpdate = true;
            return false;
        }
        pendingUpdate = false;

        // newUR is compared with oldUR; the up image and the solved wording appear only when the
        // rating rose.
        float ur = GameSession.getInstance().currentGame.newUR;
        float pur = GameSession.getInstance().currentGame.oldUR;
        int rating = (int) ur;
        String danName = Utils.getDanName(this, Utils.ratingToDan(rating), true);
        int newPR = (int) GameSession.getInstance().currentGame.newPR;
        int pw = GameSession.getInstance().currentGame.pwin;
        int pl = GameSession.getInstance().currentGame.ploss;
        float rdiff = GameSession.getInstance().currentGame.rdiff;
        int result = GameSession.getInstance().currentGame.result;
        TextView updateLabel = (TextView) findViewById(R.id.update_label);
        updateLabel.setText(danName + " " + rating);
        ImageView upImage = (ImageView) findViewById(R.id.up_image);
        upImage.setVisibility((ur > pur) ? View.VISIBLE : View.INVISIBLE);
        ImageView cheerImage = (ImageView) findViewById(R.id.cheer_image);
        cheerImage.setImageDrawable(getCheerDrawable(result, rdiff, pur));

        checkAchievements(ur, pur, GameSession.getInstance().currentGame.newUWin);

        // The board is replaced by the game's stored record, and pendingMoves is reset so undo
        // cannot remove any of it.
        practiceRecord = new MoveList();
        practiceRecord.parseLine(GameSession.getInstance().currentGame.pdata, GameSession.getInstance().currentGame.isotope, 0);
        pendingMoves = 0;

        position.loadRecord(practiceRecord);
        boardView.updateBoard(position);

        int total = pw + pl;
        float ratio = 0;
        if (total != 0) {
            ratio = 100f * pl / total;
        }

        TextView solvedLabel = (TextView) findViewById(R.id.solved_label);
        // In the result layout this id refers to the overall correct-ratio text.
        TextView correctRatioLabelResult = (TextView) findViewById(R.id.correct_ratio_label);
        if (ur > pur) {
            solvedLabel.setText(getString(R.string.solved_problem_difficulty_format, newPR));
        } else {
            solvedLabel.setText(getString(R.string.failed_to_solve_problem_difficulty_format, newPR));
        }
        correctRatioLabelResult.setText(getString(R.string.total_correct_ratio_format, ratio, pl, total));
        return true;
    }

    /**
     * Does nothing unless the current game is live, and replaces any running timer. Each callback
     * measures wall-clock time since startMillis, treating a clock that moved backwards as zero
     * elapsed time.
     */
    void startCountdown(final long limit) {
        if (GameSession.getInstance().currentGame.live == false) return;
        stopCountdown();
        final long startMillis = System.currentTimeMillis();
        countdown = new ElapsedTimer(startMillis, new Runnable() {
            @Override
            public void run() {
                long diff = System.currentTimeMillis() - startMillis;
                if (diff < 0) {
                    diff = 0;
                }
                long remaining = limit - diff;
                showRemainingTime(remaining);
                if (remaining <= 0) {
                    // The timer is stopped before onTimeUp so the timeout fires only once.
                    stopCountdown();
                    onTimeUp();
                } else {
                    // Rounded up to whole seconds in the same way as showRemainingTime.
                    long remainingSeconds = (remaining + 999) / 1000;
                    onCountdownTick(remainingSeconds);
                }
            }
        });
    }

    /**
     * Each second is handled once. A sound plays on every multiple of 10 and on each of the last
     * 10 seconds, and the last 2 seconds use the second sound; for example 30 and 7 play a notice,
     * 25 is silent, and 2 plays the second notice.
     */
    void onCountdownTick(long remaining) {
        if (remaining == lastDisplayedSecond) {
            return;
        }
        lastDisplayedSecond = remaining;
        boolean ring = (remaining <= 10) || (remaining % 10 == 0);
        if (ring) {
            if (remaining <= 2) {
                playNotice2Sound();
            } else if (3 <= remaining && remaining <= 10) {
                playNoticeSound();
            } else {
                playNoticeSound();
            }
        }
    }

    /**
     * Returns the value from ElapsedTimer.stop, or 0 when no timer was running; applyMove charges
     * this to remainingTime.
     */
    long stopCountdown() {
        long diff = 0;
        if (countdown != null) {
            diff = countdown.stop();
            countdown = null;
        }
        return diff;
    }

    /**
     * Before seeking, the moves played on the current problem are removed, so the problem's record
     * goes back to how it was loaded. Seeking steps back 10 problems here.
     */
    public void onClickBackwardProblem(View v) {
        undoPendingMoves();
        practiceRecord = EndgameProblems.getInstance().seek(-10);
        updateBoardDisplay(0);
    }
    public void onClickNextProblem(View v) {
        undoPendingMoves();
        // Steps forward one problem, clearing played moves first.
        practiceRecord = EndgameProblems.getInstance().seek(1);
        updateBoardDisplay(0);
    }
    public void onClickPrevProblem(View v) {
        undoPendingMoves();
        // Steps back one problem, clearing played moves first.
        practiceRecord = EndgameProblems.getInstance().seek(-1);
        updateBoardDisplay(0);
    }
    public void onClickForwardProblem(View v) {
        undoPendingMoves();
        // Steps forward 10 problems, clearing played moves first.
        practiceRecord = EndgameProblems.getInstance().seek(10);
        updateBoardDisplay(0);
    }

    /**
     * Removes moves from the end of practiceRecord until the counter reaches 0, covering both the
     * player's moves and the replies.
     */
    void undoPendingMoves() {
        while (pendingMoves > 0) {
            practiceRecord.removeLast();
            pendingMoves--;
        }
    }

    /**
     * The quota limit is refreshed from user state on each tap. With none left, the reward dialog
     * opens; otherwise the screen switches to the solving layout, one solve is counted and a new
     * game is requested.
     */
    public void onClickContinueSolving(View v) {
        SolvingQuota sessionStore = SolvingQuota.getInstance();
        sessionStore.setLimit(UserState.getInstance().getSquareLimit("shogi"));
        if (sessionStore.getRemaining() <= 0) {
            timerTask.show();
        } else {
            showSolvingLayout(false);
            sessionStore.increment();
            createNewGame();
        }
    }

    public void onClickUndo(View v) {
        // With no game, or a finished one, undo works as a retry that clears all played moves; in
        // a live game it asks whether to resign.
        if (GameSession.getInstance().currentGame == null) {
            undoPendingMoves();
            updateBoardDisplay(0);
        } else if (!GameSession.getInstance().currentGame.live) {
            undoPendingMoves();
            updateBoardDisplay(0);
        } else {
            confirmResign();
        }
    }

    public void onClickQuit(View v) {
        // Returns from the result layout to the solving layout for the current mode and redraws.
        showSolvingLayout(practiceMode);
        updateBoardDisplay(0);
    }

    void confirmResign() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.are_you_sure_resign);
        // Only Yes resigns; No just closes the dialog.
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                endGame("resign");
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    @Override
    public void onGameLoaded(GameSession gameSession) {
        // Keeps the screen on during play. A live game hides the ad, refreshes and records its
        // start time.
        progressDialog.dismiss();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (GameSession.getInstance().currentGame.live) {
            hideAd();
            GameSession.getInstance().refreshGame();
            startTime = Utils.now();
        }
        practiceRecord = new MoveList();
        practiceRecord.parseLine(GameSession.getInstance().currentGame.pdata, GameSession.getInstance().currentGame.isotope, 0);
        pendingMoves = 0;
        // The limit is in seconds. Seeding lastDisplayedSecond with it means the first tick, which
        // rounds up to the full limit (for example 30000 ms to 30), plays no sound.
        remainingTime = GameSession.getInstance().currentGame.limit * 1000;
        lastDisplayedSecond = GameSession.getInstance().currentGame.limit;
        // startCountdown does nothing for a game that is no longer live, so a loaded finished game
        // shows no running clock.
        startCountdown(remainingTime);
        updateBoardDisplay(0);
    }

    @Override
    public void onGameUpdated(GameSession gameSession) {
        // Pending selection and promotion choices are dropped. The result screen appears after 300
        // ms, and only if the update carries no error.
        progressDialog.dismiss();
        boardView.clearSelection();
        boardView.dismissPromotion();
        if (GameSession.getInstance().currentGame.error == null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showResultLayout();
                    showResult();
                }
            }, 300);
        }
    }

    /**
     * Follows the same deferral pattern as showSolvingLayout, but its posted runnable replays
     * showResult. adView is reassigned to the result banner, so onPause and onResume act on the
     * banner that is showing.
     */
    void showResultLayout() {
        if (currentLayout != R.layout.solving_result) {
            currentLayout = R.layout.solving_result;
            setContentView(R.layout.solving_result);

            adView = (AdView) findViewById(R.id.solving_result_banner);
            ViewGroup.LayoutParams params = adView.getLayoutParams();
            params.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
            adView.setLayoutParams(params);
            AdConsent adHelper = new AdConsent(this);
            boolean shouldLoad = adHelper.isDefaultPersonalized();
            if (shouldLoad) {
                adView.loadAd(adHelper.buildAdRequest());
            }
            boardView = (BoardView) findViewById(R.id.board);
            ownStand = (StandView) findViewById(R.id.stand0);
            oppStand = (StandView) findViewById(R.id.stand1);

            boardView.setup(ownStand, oppStand, UserState.getInstance().boardAndStones);

            boardView.post(new Runnable() {
                @Override
                public void run() {
                    boardView.layoutBoard();
                    ConstraintLayout content = (ConstraintLayout) findViewById(R.id.content);
                    content.setAlpha(1f);
                    if (pendingUpdate) {
                        showResult();
                    }
                }
            });
        }
    }

    @Override
    public void onGameError(GameSession gameSession, String errorMessage) {
    }

    @Override
    public void onGameEnded(GameSession gameSession, String result) {
        progressDialog.dismiss();
        Utils.showMessage(this, R.string.solving_load_error);
    }

    @Override
    public void onAnalysisResult(EngineClient engineClient, EngineClient.AnalysisResponse engineReply) {
        if (engineReply.error != null) {
            Utils.showFinishingMessage(this, R.string.app_name, getString(R.string.cancelled));
        } else {
            if (!position.toSfen().equals(engineReply.sfen)) {
                return;
            }
            String move = engineReply.move;
            int eval = engineReply.score;
            if (move.equals("resign")) {
                updateBoardDisplay(1);
            } else {
                Segment move1 = Position.parseMove(move);
                practiceRecord.add(move1);
                pendingMoves++;
                if (!practiceMode) {
                    startCountdown(remainingTime < 5000 ? 5000 : remainingTime);
                }
                int evaluation = (eval > 100000) ? -1 : 0;
                updateBoardDisplay(evaluation);
            }
        }
    }

    /**
     * Taps in view row 10 are ignored. With a selection, a target that checkMove rejects clears
     * the selection, while a legal target is left for onMoveTo. Without a selection, the square is
     * selected if canSelect allows it.
     */
    private void handleBoardTap(int i, int j) {
        if (i == 10) return;
        Segment.Point s = boardView.toPosition(i, j);
        if (boardView.hasSelection()) {
            Segment.Point os = boardView.getSelected();
            int moveType = checkMove(os.row, os.col, s.row, s.col);
            if (moveType == 0) {
                boardView.clearSelection();
            }
        } else {
            if (canSelect(s.row, s.col)) {
                boardView.select(i, j);
            }
        }
    }
}
