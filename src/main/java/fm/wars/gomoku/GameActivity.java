/*
 * Runs one game screen against the shared GameManager: it registers itself as that manager's
 * listener in startGame and reacts to its callbacks by switching between loading, waiting, play,
 * watch and result layouts. Every redraw goes through refreshBoard, which rebuilds a Position from
 * the session together with moveIndex, kifStart and kifMoves and hands it to the BoardView. Taps
 * and drags from the board come back through the BoardListener methods, are checked by
 * checkMoveLegality and end either in playMove, which sends the move to the session, or in
 * applyKifMove, which adds it to the local edit line. Clocks are driven by one ElapsedTimer per
 * side, started in startClocks and stopped by cancelPendingTimer. onStart must run startGame
 * before any callback can arrive, and onStop's leaveGame unregisters and nulls the session so late
 * callbacks and UI handlers find nothing to act on.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;

import fm.wars.gomoku.GameManager.Achievement;
import fm.wars.gomoku.GameManager.Player;
import fm.wars.shogiquest.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Options-menu and popup-menu clicks both reach onMenuAction. Board gestures arrive through the
 * BoardListener methods, and hint replies arrive through onMoveReceived and onHintPlay.
 */
public class GameActivity extends GameBaseActivity implements
		GameManager.GameListener, BoardView.BoardListener,
		PopupMenu.OnMenuItemClickListener, HintDialogFragment.HintListener {

	/**
	 * Milliseconds between connection-error dialogs; with calls at 0, 3000 and 6000 ms only the
	 * first and last show, because only those find more than 5000 ms since the last one shown.
	 */
	private static final int DISCONNECT_ALERT_INTERVAL = 5000;
	/**
	 * Side indexes shared with session.currentTurn(), players[] and the clockTimers slots; even
	 * ply means SENTE to move, as used in edit mode with moveIndex&1.
	 */
	private static final int SENTE = 0;
	private static final int GOTE = 1;
	/**
	 * Built in onResume and released in onPause, so it is null while the activity is paused.
	 */
	private SoundPool soundPool;
	/**
	 * Stream of the last beep; non-zero means stopSfx has something to stop when the next clock
	 * starts.
	 */
	private int streamId;
	/**
	 * Maps a raw resource id to the sample id SoundPool returned for it; rebuilt on every
	 * initSoundPool.
	 */
	private SparseIntArray soundIds;
	/**
	 * Set by the load listener as soon as any one sample finishes, so later samples may still be
	 * loading when it turns true.
	 */
	private boolean soundLoaded = false;
	/**
	 * Null before startGame and after leaveGame; most callbacks and click handlers test it for
	 * that reason.
	 */
	private GameManager session;
	private BoardView board;
	private StandView senteStand;
	private StandView goteStand;
	private LinearLayout byoyomi0Layout;
	private TextView byoyomi0Seconds;
	private TextView byoyomi0Bank;
	private LinearLayout byoyomi1Layout;
	private TextView byoyomi1Seconds;
	private TextView byoyomi1Bank;
	private TextView clock0;
	private TextView clock1;
	private TextView player0Name;
	private TextView player1Name;
	private ImageView player0Color;
	private ImageView player1Color;
	private ImageView player0Avatar;
	private ImageView player1Avatar;
	private SharedPreferences prefs;
	private ProgressDialog loadingDialog;
	private ProgressDialog errorDialog;
	/**
	 * True when side 1 is drawn in display slot 0; mirrored into board.flipped, and updateScreen
	 * forces it to match a participant's own side.
	 */
	private boolean boardFlipped;
	/**
	 * Time the error dialog was last shown; 0 means none since hideWaitDialog, so the next error
	 * shows at once.
	 */
	private long disconnectAlertTime = 0;
	private Drawable senteIcon;
	private Drawable goteIcon;
	private Button resignButton;
	private Button firstButton;
	private Button prevButton;
	private Button nextButton;
	private Button lastButton;
	private TextView statusText;
	/**
	 * Side whose icon each name row shows; -1 after a layout is inflated so updatePlayerViews sets
	 * the icons again.
	 */
	private int player0Side;
	private int player1Side;
	/**
	 * Number of moves shown on the board; -1 means follow the latest move of the live game.
	 */
	private int moveIndex = -1;
	private TextView moveNotation;
	private Dialog avatarDialog;
	private AdView adView;
	private Position position;
	private HintDialogFragment hintDialog;
	/**
	 * Set when a refresh came before the board had a size; the board.post runnable in each layout
	 * replays it after layout.
	 */
	private boolean pendingStateRefresh = false;
	private boolean pendingRedraw = false;
	private int pendingWatchers = -1;
	/**
	 * One slot per side; only the side to move gets a timer, and a null slot means that clock is
	 * stopped.
	 */
	private ElapsedTimer[] clockTimers;
	/**
	 * Time of the previous piece sound, used by refreshBoard to measure the gap between moves.
	 */
	private long lastTickTime=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any setContentView, which here happens later in the layout helpers.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SessionManager.getInstance();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		loadingDialog = new ProgressDialog(this, R.style.MyTheme);
		loadingDialog.setCancelable(true);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setIndeterminate(true);
		errorDialog = new ProgressDialog(this);
		errorDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Indexed by side, filled only by startClocks.
		clockTimers = new ElapsedTimer[2];
		// -1 means not in edit mode; see the kifStart field below.
		kifStart = -1;
		kifMoves = new ArrayList<String>();
		loadInterstitial();
		initState();
	}

	private void initState() {
		Resources res = getResources();
		senteIcon = res.getDrawable(R.drawable.sente);
		goteIcon = res.getDrawable(R.drawable.gote);
		streamId = 0;
		hintDialog = new HintDialogFragment();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports the CPU battle start; endCpuBattle in onStop reports its end with the same key.
		registerCpuLevel();
		// Loaded before startGame because the menu and every sound effect read the gameSFX
		// preference.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		onSetupDone();
		startGame();
	}

	private void onSetupDone() {
	}

	@Override
	protected void onStop() {
		// endCpuBattle still reads the intent here, and leaveGame must stop the timers before the
		// session is dropped.
		super.onStop();
		endCpuBattle();
		dismissDialogs();
		leaveGame();
		dismissAvatarDialog();
	}
	
	/**
	 * Runs at the start of most GameManager callbacks so loading and error dialogs and pending
	 * toasts disappear once new state arrives.
	 */
	private void dismissDialogs() {
		cancelToast();
		loadingDialog.dismiss();
		hideWaitDialog();
		resetAdState();
		onBoardShown();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.game, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// With no game the inflated menu is left as it is.
		if (session.hasGame()) {
			MenuItem item;
			item = menu.findItem(R.id.action_tweet);
			// Sharing is offered only for non-CPU games that are over or being watched (mySide
			// -1).
			item.setVisible(!session.isCpuGame() && (session.game.finished || mySide()==-1));
			item = menu.findItem(R.id.action_send_kif);
			item.setVisible(session.game.finished);
			item = menu.findItem(R.id.action_edit_kif);
			// Edit mode needs a finished or watched game, not the tsuitate type, not the result
			// screen, and not already editing; the same rule is repeated in buildMenu.
			item.setVisible(!session.game.gtype.equals("tsuitate") && screenLayout!=R.layout.game_result && 
					(session.game.finished||mySide()==-1) && kifStart<0);
			item = menu.findItem(R.id.action_stop_edit_kif);
			item.setVisible((session.game.finished||mySide()==-1) && kifStart>=0);
			boolean sfx = prefs.getBoolean("gameSFX", true);
			item = menu.findItem(R.id.action_turn_on_sfx);
			item.setVisible(screenLayout!=R.layout.game_result && !sfx);
			item = menu.findItem(R.id.action_turn_off_sfx);
			item.setVisible(screenLayout!=R.layout.game_result && sfx);
			item = menu.findItem(R.id.action_flip_board);
			item.setVisible(screenLayout==R.layout.game_watch);
			item = menu.findItem(R.id.action_go_to_top);
			item.setVisible(session.game.finished || mySide()==-1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shared by the options menu and the popup; returns false for ids it does not handle so the
	 * framework can try them.
	 */
	private boolean onMenuAction(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_tweet:
			tweetResult();
			return true;
		case R.id.action_hint:
			showHint();
			return true;
		case R.id.action_send_kif:
			// Any exception from building or starting the mail intent becomes a toast instead of a
			// crash.
			try {
				sendKifByMail();
			} catch (Exception e) {
				showToast(R.string.mail_not_supported);
			}
			return true;
		case R.id.action_edit_kif:
			enterEditMode();
			return true;
		case R.id.action_stop_edit_kif:
			exitEditMode();
			return true;
		case R.id.action_turn_on_sfx:
			confirmSfxToggle(true);
			return true;
		case R.id.action_turn_off_sfx:
			confirmSfxToggle(false);
			return true;
		case R.id.action_flip_board:
			flipBoard();
			return true;
		case R.id.action_show_result:
			showResult(0);
			return true;
		case R.id.action_go_to_top:
			Intent intent = new Intent(GameActivity.this, MainActivity.class);
			// CLEAR_TOP removes the activities above an existing MainActivity, so this screen is
			// closed on the way back.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuAction(item);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return onMenuAction(item);
	}

	/**
	 * Only the view is mirrored; the game data is unchanged, and updateScreen resets the flip for
	 * participants.
	 */
	private void flipBoard() {
		boardFlipped = !boardFlipped;
		board.flipped = boardFlipped;
		updatePlayerViews();
		refreshClocks();
		refreshBoard();
	}

	/**
	 * Called when a game is joined or a saved CPU game is loaded; it decides between result and
	 * board through handleGameState.
	 */
	@Override
	public void onGameStarted(GameManager session) {
		dismissDialogs();
		// Reset so the first countdown alert of this game is not swallowed by a value left from an
		// earlier game.
		lastWarnSeconds = 0;
		if (session.hasGame()) {
			// Stores the id in the intent so leaveGame and a later startGame use findMatch for
			// this same game.
			getIntent().putExtra("id", session.game.id);
			if (!session.game.finished)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		handleGameState();
		// After a finished game the user took part in, the avatar the server holds for them is
		// copied into the local session state.
		if (session.game.finished && session.containsPlayer(sessionManager.userId)) {
			int side = session.indexOfPlayer(sessionManager.userId);
			Player player = session.game.players[side];
			sessionManager.updateAvatar(player.avatar);
		}
	}

	/**
	 * remIllegal is read for the side now to move; a negative count means the illegal-move limit
	 * is exceeded.
	 */
	@Override
	public void onIllegalMove(GameManager session) {
		int side = session.currentTurn();
		int remain = session.game.remIllegal[side];
		// The player who made the illegal move gets a modal alert; anyone else gets a toast and
		// status text.
		if (isUserPlaying()) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.app_name);
			if (remain < 0)
				dlg.setMessage(R.string.illegal_exceeded_limit);
			else
				dlg.setMessage(getString(R.string.made_illegal_format, remain));
			dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dlg.create().show();
		} else {
			String msg = getString(R.string.opponent_made_illegal_format, remain);
			showStatusText(msg, true);
		}
		updateScreen(false);
		// The event code passed to onStateChanged only tags the caller; the same refresh runs for
		// every code.
		onStateChanged(8);
	}

	@Override
	public void onTurnChanged(final GameManager session) {
		dismissDialogs();
		updateScreen(false);
		// onStateChanged restarts the clocks for the new side to move.
		onStateChanged(1);
		showTsuitateStatus();
	}

	/**
	 * A player update is treated as a disconnect notice: if the user plays but is not to move, or
	 * only watches, a toast is queued and the running clock is stopped.
	 */
	@Override
	public void onPlayerUpdated(Map<String, String> args) {
		dismissDialogs();
		if (mySide() >= 0 && !isUserPlaying()) {
			scheduleToast(R.string.opponent_is_disconnected, 0);
			cancelPendingTimer(session.currentTurn());
		}
		if (mySide() == -1) {
			scheduleToast(R.string.player_is_disconnected, 0);
			cancelPendingTimer(session.currentTurn());
		}
	}

	/**
	 * Stops both clocks, draws the final position, fades the screen and then swaps in the result
	 * layout.
	 */
	@Override
	public void onGameOver(GameManager session) {
		dismissDialogs();
		matchLocalPlayer();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		for (int side = 0; side < 2; side++)
			cancelPendingTimer(side);
		// A live view (-1) is pinned to the final move count so the board stays on the last move
		// and handleGameState does not show the result twice.
		if (moveIndex == -1)
			moveIndex = session.getMoveCount();
		updateScreen(true);
		onStateChanged(2);
		// The content fades to half opacity over 1200 ms; the Timer fires on a background thread,
		// so the Handler made here on the main thread posts showResult back to the UI thread.
		final long FADE_DURATION = 1200;
		View view = findViewById(android.R.id.content);
		AlphaAnimation alpha = new AlphaAnimation(1f, 0.5f);
		alpha.setDuration(FADE_DURATION);
		view.startAnimation(alpha);
		final Handler handler = new Handler();
		Timer timer = new Timer(false);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showResult(FADE_DURATION);
					}
				});
			}
		};
		timer.schedule(task, FADE_DURATION);
		maybeShowAd();
		// Result codes pack the outcome: result/10000 is the winner plus one (0 draw), and the
		// thousands digit is the finish kind; 21000 gives stype 2, so side 1 won.
		int result = session.getResultCode();
		int stype = result / 10000;
		// CPU games of at least 4 moves are saved; stype equal to mySide()+1 means the user won,
		// which records a beat for that CPU number.
		if (session.isCpuGame() && session.getMoveCount() >= 4) {
			sessionManager.addCpuGame(session.game);
			if (stype == mySide() + 1)
				sessionManager.recordBeat(session.game.cpuNumber);
		}
		if (mySide() >= 0)
			sessionManager.incrementPlayedNum();
	}

	/**
	 * Decides what to announce: a dan value if the dan rose, otherwise a win count when this win
	 * made the total a multiple of 100; -9999 means nothing to announce.
	 */
	private void tweetPromotion() {
		int result = session.getResultCode();
		int winner = result / 10000 - 1;
		Player player = null;
		if (mySide() >= 0)
			player = session.game.players[mySide()];
		int promoted;
		if (player != null) {
			promoted = player.newD;
			if (promoted <= player.oldD) {
				// not promoted: announce every hundredth win instead
				if (winner >= 0 && winner == mySide()
						&& session.game.phrase == null) {
					if (player.oldW > 0) {
						// oldW=199 gives 200, which is announced; oldW=150 gives 151, which is
						// not.
						promoted = player.oldW + 1;
						if (promoted % 100 != 0)
							promoted = -9999;
					} else {
						promoted = -9999;
					}
				} else {
					promoted = -9999;
				}
			}
		} else {
			promoted = -9999;
		}
		if (promoted > -9999) {
			String gcode = GameTypeStrings.getGameTypeShortName(this,
					session.game.gtype);

            String resultStr;
			// Values of 50 or more are formatted as win counts and smaller ones as dan names, so
			// the two kinds share one int.
			if (promoted >= 50) {
                resultStr = getString(R.string.landmark_win_tweet_format,
                        promoted, session.game.gtype,
                        GameTypeStrings.getGameTypeLongName(this,
                                session.game.gtype));
			} else {
                resultStr = getString(R.string.i_have_been_promoted,
						Utils.getDanName(this, promoted, false), session.game.gtype,
						gcode);
			}

            String promotionStr;
			if (promoted>=50) {
                promotionStr = getString(R.string.win_format, promoted);
			}else {
                promotionStr = Utils.getDanName(this, promoted, false);
            }

            String name = getString(R.string.achieved_following_format, gcode);

            new AchievementDialog(this, name, promotionStr, player.name, resultStr).show();
		}
	}

	/**
	 * Any fatal error ends the activity once the user taps OK.
	 */
	@Override
	public void onError(GameManager session, String msg) {
		dismissDialogs();
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.app_name);
		dlg.setMessage(msg);
		final GameActivity activity = this;
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.finish();
			}
		});
		dlg.show();
	}

	@Override
	public void onResultReason(GameManager session, String reason) {
		dismissDialogs();
		handleGameError(reason);
	}

	/**
	 * Shown only while a game is still running; for a finished game countdowns are ignored.
	 */
	@Override
	public void onCountdown(GameManager session, int count) {
		if (session.hasGame() && !session.game.finished)
			showConnectionError(count);
	}

	/**
	 * After a resync the error dialog is shown (subject to the interval) and the same game is
	 * joined again by type and id.
	 */
	@Override
	public void onSynced(GameManager session) {
		if (session.hasGame() && !session.game.finished) {
			showConnectionError(99);
			GameManager.Game e = session.game;
			session.findMatch(e.gtype, e.id, null);
		}
	}

	@Override
	public void onWatchersChanged(GameManager session, int count) {
		if (session.game.finished)
			return;
		// && binds tighter than ||, so the count shows as 0 (blank) when the user plays with
		// hideWatchers on, or when one watcher is present at move 4 or earlier; count=1 at move 3
		// gives 0.
		showWatchers(sessionManager.hideWatchers && isUserInGame() || count == 1 && session.getMoveCount() <= 4 ? 0 : count);
	}

	@Override
	public void onWaitingChanged(GameManager session, String gtype, int waiting) {
		dismissDialogs();
		TextView countLabel = (TextView) findViewById(R.id.waiting_num);
		if (countLabel != null) {
			String str = getString(R.string.waiting_num, waiting);
			countLabel.setText(str);
		}
	}

	/**
	 * Only the player to move can resign; the handler is synchronized on the activity like the
	 * other state-changing methods.
	 */
	public synchronized void onClickResign(View v) {
		if (!isUserPlaying())
			return;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.are_you_sure_resign);
		final GameActivity activity = this;
		dlg.setPositiveButton(R.string.Yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The remaining time from stopping the clock is sent with the resignation.
						int side = session.currentTurn();
						int pendingTime = cancelPendingTimer(side);
						if (session.isCpuGame()) {
							// A CPU game of two moves or fewer is simply closed instead of being
							// resigned and recorded.
							if (session.getMoveCount()<=2){
								activity.finish();
							}else {
                                session.resignLocal(pendingTime);
                            }
						} else
							session.resign(pendingTime);
					}
				});
		dlg.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlg.create().show();
	}

	public synchronized void onClickMenuButton(View view) {
		PopupMenu popup = new PopupMenu(this, view);
		popup.setOnMenuItemClickListener(this);
		buildMenu(popup.getMenu());
		popup.show();
	}

	/**
	 * Builds the popup with the same rules as onPrepareOptionsMenu, plus show-result and hint;
	 * both must change together.
	 */
	private void buildMenu(Menu menu) {
		if (!session.hasGame())
			return;

		if (!session.isCpuGame() && (session.game.finished || mySide()==-1))
			menu.add(0, R.id.action_tweet, 0, R.string.action_tweet);
		if (session.game.finished)
			menu.add(0, R.id.action_send_kif, 0, R.string.action_send_kif);
		if (!session.game.gtype.equals("tsuitate") && screenLayout!=R.layout.game_result && 
				(session.game.finished||mySide()==-1) && kifStart<0)
			menu.add(0, R.id.action_edit_kif, 0, R.string.action_edit_kif);
		if ((session.game.finished||mySide()==-1) && kifStart>=0)
			menu.add(0, R.id.action_stop_edit_kif, 0, R.string.action_stop_edit_kif);
		boolean sfx = prefs.getBoolean("gameSFX", true);
		if (screenLayout!=R.layout.game_result && !sfx)
			menu.add(0, R.id.action_turn_on_sfx, 0, R.string.action_turn_on_sfx);
		if (screenLayout!=R.layout.game_result && sfx)
			menu.add(0, R.id.action_turn_off_sfx, 0, R.string.action_turn_off_sfx);
		if (screenLayout==R.layout.game_watch)
			menu.add(0, R.id.action_flip_board, 0, R.string.action_flip_board);
		if (session.game.finished)
			menu.add(0, R.id.action_show_result, 0, R.string.action_show_result);
		if (session.game.finished || mySide()==-1)
			menu.add(0, R.id.action_go_to_top, 0, R.string.action_go_to_top);
		if (session.game.finished || mySide()==-1)
			menu.add(0, R.id.action_hint, 0, R.string.action_hint);
	}

	/**
	 * For a finished game updateScreen(false) picks the watch layout, so the board comes back for
	 * replay.
	 */
	public void onClickCloseResult(View v) {
		resetAdState();
		updateScreen(false);
		onStateChanged(5);
	}

	/**
	 * Shows the result and records a beat of the current CPU number without waiting for a
	 * game-over callback.
	 */
	public synchronized void onClickForceResign(View v) {
		showResult(0);
		sessionManager.recordBeat(session.game.cpuNumber);
	}

	public void onClickTweetGame(View v) {
		resetAdState();
		tweetResult();
	}

	@Override
	public void onDown(int x, int y) {
		if (session == null || !session.hasGame())
			return;
		// A tap may select a piece or check a target against the current selection.
		handleBoardTap(x, y);
	}

	@Override
	public void onMove(int x, int y) {
		if (session == null || !session.hasGame())
			return;
	}

	/**
	 * End of a drag: checkMoveLegality returns 0 for an illegal move, 3 when promotion is
	 * optional, and otherwise 1 + the promotion option to play.
	 */
	@Override
	public void onMoveTo(int x2, int y2) {
		if (session == null || !session.hasGame())
			return;
		// Point.row is passed as x, where 0 and 10 are the two stands, and col as y.
		Segment.Point sq2 = board.toPosition(x2, y2);
		Segment.Point sq1 = board.getSelected();

		int prom = checkMoveLegality(sq1.row, sq1.col, sq2.row, sq2.col);
		if (prom != 0) {
			if (prom == 3) {
				final Segment.Point from = sq1;
				final Segment.Point to = sq2;
				// The low three bits of the board cell give the piece kind shown in the promotion
				// picker.
				int pieceType = position.board[sq1.col][sq1.row] & 0x7;
				View.OnClickListener promOnClick = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// kifStart is read when the button is pressed, not when the picker was
						// opened.
						if (kifStart >= 0)
							applyKifMove(from.row, from.col, to.row, to.col, 1);
						else
							playMove(from.row, from.col, to.row, to.col, 1);
					}
				};
				View.OnClickListener nonOnClick = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (kifStart >= 0)
							applyKifMove(from.row, from.col, to.row, to.col, 0);
						else
							playMove(from.row, from.col, to.row, to.col, 0);
					}
				};
				board.showPromotion(pieceType, x2, y2, promOnClick, nonOnClick);
			} else {
				// prom 1 becomes option 0 (no promotion) and prom 2 becomes option 1.
				int promOpt = prom - 1;
				if (kifStart >= 0)
					applyKifMove(sq1.row, sq1.col, sq2.row, sq2.col, promOpt);
				else
					playMove(sq1.row, sq1.col, sq2.row, sq2.col, promOpt);
			}
		}
		// The selection is cleared in every case, even while the promotion picker is still open.
		board.clearSelection();
	}

	@Override
	public void onSelect(int x, int y) {
		if (session == null || !session.hasGame())
			return;
		Segment.Point sq = board.toPosition(x, y);
		// Only a piece the user may move now can be selected.
		if (isOwnPiece(sq.row, sq.col))
			board.select(x, y);
	}

	@Override
	public void onNext() {
		// Swipes step through moves only in the watch layout, outside edit mode, for finished or
		// watched games.
		if (kifStart<0 && screenLayout==R.layout.game_watch && (session.game.finished||mySide()==-1))
			kifGoNext(null);
	}

	@Override
	public void onPrevious() {
		if (kifStart<0 && screenLayout==R.layout.game_watch && (session.game.finished||mySide()==-1))
			kifGoPrev(null);
	}

	/**
	 * Handles only hint replies; the checksum must equal the one sent by showHint, so late replies
	 * to earlier requests are dropped.
	 */
	@Override
	public void onMoveReceived(GameManager session, GameManager.MoveMessage m) {
		if (!m.checksum.equals(hintDialog.checksum))
			return;
		// A reply of "resign" closes the hint window and shows a message instead of a move.
		if (m.move.equals("resign")) {
			hintDialog.dismiss();
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.app_name);
			dlg.setMessage(R.string.resign_s);
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dlg.show();
			return;
		}
		String m2 = position.describeMove(this, m.move);
		hintDialog.showHint(m.move, m2, ScoreFormatter.formatScore(this, m.score));
	}

	@Override
	public void onAborted(GameManager session) {
		dismissDialogs();
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.app_name);
		dlg.setMessage(R.string.maintenance);
		final GameActivity activity = this;
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		dlg.create().show();
	}

	/**
	 * Plays the hinted move: if it equals the recorded next move, the board just steps forward;
	 * otherwise the move must go into the edit line.
	 */
	@Override
	public void onHintPlay(HintDialogFragment dlg) {
		dlg.dismiss();
		boolean match = false;
		GameManager.Move[] moves = session.game.position.moves;
		// moves[moveIndex] is the move played from the shown position, so a match needs a fixed
		// index (not -1) and enough recorded moves.
		if (kifStart<0 && moveIndex>=0 && moves!=null && moves.length>=moveIndex+1 &&
				dlg.move.equals(moves[moveIndex].m))
			match = true;
		if (match) {
			goToMove(moveIndex + 1);
		} else if (kifStart<0) {
			AlertDialog.Builder dlg2 = new AlertDialog.Builder(this);
			dlg2.setTitle(R.string.action_hint);
			dlg2.setMessage(R.string.do_you_enter_editting_mode);
			final GameActivity activity = this;
			dlg2.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					enterEditMode();
					// After edit mode is entered kifStart is non-negative, so this second call
					// reaches appendKifMove.
					activity.onHintPlay(dlg);
				}
			});
			dlg2.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dlg2.create().show();
		} else {
			appendKifMove(dlg.move);
		}
	}

	@Override
	public void onStandDown(int x, int y) {
		if (session == null || !session.hasGame())
			return;
		handleBoardTap(x, y);
	}

	/**
	 * Dropping on a stand behaves like selecting there.
	 */
	@Override
	public void onStandDrop(int x, int y) {
		if (session == null || !session.hasGame())
			return;
		Segment.Point sq = board.toPosition(x, y);
		if (isOwnPiece(sq.row, sq.col))
			board.select(x, y);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
		// Wi-Fi lock and sound pool are tied to the visible period and undone in onPause.
		Utils.setWifiLockHeld(this, true);
		initSoundPool();
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		Utils.setWifiLockHeld(this, false);
		// Sounds are released before super.onPause; initSoundPool rebuilds them on resume.
		releaseSounds();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The ad view is destroyed and cleared so releaseAd does not destroy it again.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	/**
	 * Expects score as "total/wins/losses/draws/points" and rank as "ranking/entries", with
	 * ranking counted from 0; a missing field or non-number makes the parsing throw.
	 */
	@Override
	public void onRoomUpdated(GameManager session, Map<String, String> args) {
		String name = Utils.formatTournamentName(this, args.get("name")); 
		String score = args.get("score");
		
		String[] ret = score.split("/");
		int total = Integer.parseInt(ret[0]);
		double points = Double.parseDouble(ret[4]);
		// Points keep an explicit sign and an English decimal point: 3.5 becomes "+3.5", so
		// "12/7/4/1/3.5" shows "12(+3.5)".
		String pt = String.format(Locale.ENGLISH, points>=0?"+%.1f":"%.1f", points);
		score = ""+total+"("+pt+")";
		int wins = Integer.parseInt(ret[1]);
		int losses = Integer.parseInt(ret[2]);
		int draws = Integer.parseInt(ret[3]);
		String rank = args.get("rank");
		String[] ret2 = rank.split("/");
		int ranking = Integer.parseInt(ret2[0]);
		int entries = Integer.parseInt(ret2[1]);
		
		String msg = name +"\n"+score+"\n";
		// Rank "0/30" is shown as place 1 of 30.
		msg += getString(R.string.rankAmongFormat, ranking+1, entries)+"\n";
		msg += getString(R.string.win_loss_format, wins,losses,draws, Utils.formatWinRate(wins,losses,draws));

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.tournament_score_update);
		dlg.setMessage(msg);
		final GameActivity activity = this;
		dlg.setPositiveButton(R.string.View, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(activity, TournActivity.class);
				intent.putExtra("id", args.get("id"));
				startActivity(intent);
			}
		});
		dlg.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		dlg.create().show();
	}

	/**
	 * With an unfinished game it rejoins by id; with no game at all it starts over from the
	 * intent.
	 */
	@Override
	public void onRestarted(GameManager session) {
		dismissDialogs();
		if (session.hasGame()) {
			if (!session.game.finished) {
				Utils.showReconnectedToast(this);
				GameManager.Game e = session.game;
				session.findMatch(e.gtype, e.id, null);
			}
		} else {
			Utils.showReconnectedToast(this);
			startGame();
		}
	}

	@Override
	public void onInvalidState(GameManager session) {
		dismissDialogs();
		showToast(R.string.game_is_finished);
	}

	/**
	 * The pool is kept if it already exists, but the id map is rebuilt and every sample loaded
	 * again on each call.
	 */
	private void initSoundPool() {
		if (soundPool == null) {
			soundLoaded = false;
			// At most two sounds play at once.
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			soundPool
					.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							soundLoaded = true;
						}
					});
		}
		soundIds = new SparseIntArray();
		loadSounds();
	}

	private void releaseSounds() {
		soundPool.release();
		soundPool = null;
	}

	private void loadSounds() {
		soundIds.put(R.raw.notice, soundPool.load(this, R.raw.notice, 1));
		soundIds.put(R.raw.beep2, soundPool.load(this, R.raw.beep2, 1));
		// komaoto 0 uses one piece sound and any other value six variants; playKomaSfx must choose
		// from the same set.
		if (sessionManager.komaoto == 0) {
			soundIds.put(R.raw.koma6, soundPool.load(this, R.raw.koma6, 1));
		} else {
			soundIds.put(R.raw.shogikoma2_, soundPool.load(this, R.raw.shogikoma2_, 1));
			soundIds.put(R.raw.shogikoma3_, soundPool.load(this, R.raw.shogikoma3_, 1));
			soundIds.put(R.raw.shogikoma5_, soundPool.load(this, R.raw.shogikoma5_, 1));
			soundIds.put(R.raw.shogikoma7_, soundPool.load(this, R.raw.shogikoma7_, 1));
			soundIds.put(R.raw.shogikoma8_, soundPool.load(this, R.raw.shogikoma8_, 1));
			soundIds.put(R.raw.shogikoma11_,soundPool.load(this, R.raw.shogikoma11_, 1));
		}
		soundIds.put(R.raw.matched, soundPool.load(this, R.raw.matched, 1));
	}

	/**
	 * Rebuilds the position and reports whether more moves were played than before.
	 */
	private synchronized boolean boardAdvanced() {
		// Compares ply before and after rebuilding, so stepping backwards or staying put reports
		// false and plays no piece sound.
		int last = 0;
		if (position!=null)
			last = position.ply;
		position = new Position();
		position.analyze(session, moveIndex, kifStart, kifMoves);
		return position.ply>last;
	}

	/**
	 * A tap either selects one of the user's pieces or, with a piece selected, checks the tapped
	 * square; a legal target keeps the selection and the move itself is made through onMoveTo.
	 */
	private void handleBoardTap(int x, int y) {
		if (session == null || !session.hasGame())
			return;
		// Taps on column 10 are ignored outside edit mode.
		if (x==10 && kifStart<0)
			return;
		Segment.Point sq = board.toPosition(x, y);
		boolean hasSelected = board.hasSelection();
		if (hasSelected) {
			Segment.Point prevSq = board.getSelected();
			int prom = checkMoveLegality(prevSq.row, prevSq.col, sq.row, sq.col);
			if (prom == 0)
				board.clearSelection();
		} else if (isOwnPiece(sq.row, sq.col)) {
			board.select(x, y);
		}
	}

	/**
	 * x is 0..10 with 0 and 10 the stands, y is 0..9; the side is the one to move live, or
	 * moveIndex&1 in edit mode, so moveIndex 5 means side 1.
	 */
	private boolean isOwnPiece(int x, int y) {
		if (session == null)
			return false;
		if (x < 0 || y < 0 || x > 10 || y > 9)
			return false;
		// Outside edit mode nothing can be picked unless it is the user's turn.
		if (kifStart<0 && !isUserPlaying())
			return false;
		int side;
		if (kifStart<0)
			side = session.currentTurn();
		else
			side = (moveIndex&1);
		// Side 0 may only use the stand at column 0 and side 1 only the one at column 10.
		if (side == SENTE && x == 10)
			return false;
		if (side == GOTE && x == 0)
			return false;
		// A stand cell holds a count, so any positive value means a piece is there to drop.
		if (x == 0 || x == 10)
			return position.board[y][x]>0;
		return side == Position.sideOf(position.board[y][x]);
	}

	/**
	 * Returns 0 for an illegal move, else the promotion option code from Position; only checked on
	 * the user's own turn in a live game or in edit mode, and 0 otherwise.
	 */
	private int checkMoveLegality(int x1, int y1, int x2, int y2) {
		if (!session.game.finished && isUserPlaying() || kifStart>=0) {
			if (x1 < 0 || x1 > 10 || x2 < 1 || x2 > 9 || y2 < 1 || y2 > 9)
				return 0;
			int side;
			if (kifStart<0)
				side = session.currentTurn();
			else
				side = (moveIndex&1);
			// Drops use y1 1..7 as the piece-kind slot, need at least one such piece in hand and
			// an empty target.
			if (x1 == 0 || x1 == 10) {
				if (y1 < 1 || y1 > 7)
					return 0;
				int n = position.handCount(side, y1);
				if (n <= 0)
					return 0;
				if (position.board[y2][x2] != 0)
					return 0;
				int promOpt = position.canDropPiece(side, y1, x2, y2);
				return promOpt;
			}
			if (x1 < 1 || x1 > 9 || y1 < 1 || y1 > 9)
				return 0;
			// A board move needs an own piece at the origin and no own piece at the target;
			// attackType then decides reachability and promotion.
			int from = position.board[y1][x1];
			if (side != Position.sideOf(from))
				return 0;
			if (side == Position.sideOf(position.board[y2][x2]))
				return 0;
			int promOpt = position.attackType(side, from&0xf, x1, y1, x2, y2);
			return promOpt;
		}
		return 0;
	}

	/**
	 * The "cpuGameIndex" extra replays a saved CPU game: it is set without notifying listeners and
	 * onGameStarted is called directly.
	 */
	private boolean loadCpuGame() {
		Intent intent = getIntent();
		int gameIndex = intent.getIntExtra("cpuGameIndex", -1);
		if (gameIndex >= 0) {
			GameManager.Game game = sessionManager.getCpuGame(gameIndex);
			session.setGameSilently(game);
			onGameStarted(session);
			return true;
		}
		return false;
	}

	private void sendKifByMail() {
		String subject = session.buildMailSubject(this);
		String text = session.getKifText();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser is started only if some activity can take the send intent, so no chooser
		// appears with nothing to choose.
		Intent mailer = Intent.createChooser(intent, "");
		PackageManager packageManager = getPackageManager();
		ComponentName cn = intent.resolveActivity(packageManager);
		if (cn != null)
			startActivity(mailer);
	}

	/**
	 * A "cpuLevel" extra marks a CPU game; without it the method returns false and startGame goes
	 * on to other modes.
	 */
	private boolean startCpuGameFromIntent() {
		Intent intent = getIntent();
		final int cpuNumber = intent.getIntExtra("cpuNumber", 0);
		final String cpuLevel = intent.getStringExtra("cpuLevel");
		final String cpuName = intent.getStringExtra("cpuName");
		final String cpuImageId = intent.getStringExtra("cpuImageId");
		final String cpuDesc = intent.getStringExtra("cpuDesc");
		final String cpuMessage = intent.getStringExtra("cpuMessage");
		final String cpuWinMessage = intent.getStringExtra("cpuWinMessage");
		final String cpuDrawMessage = intent.getStringExtra("cpuDrawMessage");
		final String cpuLossMessage = intent.getStringExtra("cpuLossMessage");
		UserState.getInstance().clearBattleMapBeat();
		if (cpuLevel != null) {
			String name = getString(R.string.you);
			int side = cpuSideOf(cpuNumber);
			session.startDelayedGame("shogi", name, cpuNumber, cpuLevel,
					cpuName, cpuImageId, cpuDesc, cpuMessage,
					cpuWinMessage, cpuDrawMessage, cpuLossMessage, side);
			return true;
		}
		return false;
	}

	// side assignment for a CPU game, cycling with the CPU number
	static int cpuSideOf(int cpuNumber) {
		return (cpuNumber + 4) % 5 % 2;
	}

	/**
	 * The layout is inflated only on a change, but the loading dialog is shown on every call.
	 */
	private void showLoadingLayout() {
		if (screenLayout != R.layout.loading) {
			releaseAd();
			screenLayout = R.layout.loading;
			setContentView(R.layout.loading);
			onLoadingShown();
		}
		loadingDialog.show();
	}

	private void showWaitingLayout(String gameType, String phrase, int tcb,
			int tci, int tcs) {
		if (screenLayout != R.layout.game_waiting) {
			releaseAd();
			screenLayout = R.layout.game_waiting;
			setContentView(R.layout.game_waiting);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		TextView gtypeLabel = (TextView) findViewById(R.id.gtype_label);
		TextView phraseLabel = (TextView) findViewById(R.id.phrase_label);
		TextView timeLabel = (TextView) findViewById(R.id.time_label);

		if (phrase != null)
			phraseLabel.setText(Utils.getFriendMatchLabel(this, phrase));

		String gameTypeStr = GameTypeStrings.getGameTypeLongName(this, gameType);
		// With any custom time control, shogi-family types show the plain shogi name and the time
		// label is filled.
		if (tcb > 0 || tci > 0 || tcs > 0) {
			if (gameType.startsWith("shogi"))
				gameTypeStr = getString(R.string.shogi);
			timeLabel.setText(Utils.formatTimeControl(this, tcb, tci, tcs));
		}
		gtypeLabel.setText(gameTypeStr);
	}

	/**
	 * Play layout for participants: binds all views once per switch and defers the first draw
	 * until the board has been measured.
	 */
	private void showPositionLayout() {
		if (screenLayout != R.layout.game_position) {
			releaseAd();
			screenLayout = R.layout.game_position;
			setContentView(R.layout.game_position);
			board = (BoardView) findViewById(R.id.board);
			senteStand = (StandView) findViewById(R.id.stand0);
			goteStand = (StandView) findViewById(R.id.stand1);
			board.setup(senteStand, goteStand, sessionManager.boardAndStones);
			clock0 = (TextView) findViewById(R.id.clock0);
			clock1 = (TextView) findViewById(R.id.clock1);
			byoyomi0Layout = (LinearLayout) findViewById(R.id.byoyomi0);
			byoyomi0Seconds = (TextView) findViewById(R.id.byoyomi0_byo);
			byoyomi0Bank = (TextView) findViewById(R.id.byoyomi0_mochi);
			byoyomi1Layout = (LinearLayout) findViewById(R.id.byoyomi1);
			byoyomi1Seconds = (TextView) findViewById(R.id.byoyomi1_byo);
			byoyomi1Bank = (TextView) findViewById(R.id.byoyomi1_mochi);
			// With a byoyomi time (tcs>0) the byoyomi panels replace the plain clocks.
			byoyomi0Layout.setVisibility(session.game.tcs>0 ? View.VISIBLE : View.INVISIBLE);
			byoyomi1Layout.setVisibility(session.game.tcs>0 ? View.VISIBLE : View.INVISIBLE);
			clock0.setVisibility(session.game.tcs>0 ? View.INVISIBLE : View.VISIBLE);
			clock1.setVisibility(session.game.tcs>0 ? View.INVISIBLE : View.VISIBLE);
			player0Name = (TextView) findViewById(R.id.player0_name);
			player1Name = (TextView) findViewById(R.id.player1_name);
			player0Color = (ImageView) findViewById(R.id.player0_color);
			player1Color = (ImageView) findViewById(R.id.player1_color);
			player0Side = -1;
			player1Side = -1;
			player0Avatar = (ImageView) findViewById(R.id.avatar0);
			player1Avatar = (ImageView) findViewById(R.id.avatar1);

			moveNotation = (TextView) findViewById(R.id.move_notation);
			resignButton = (Button) findViewById(R.id.resign_button);
			statusText = (TextView) findViewById(R.id.status);

			illegalRemaining0 = (TextView) findViewById(R.id.rem_illegal0);
			illegalRemaining1 = (TextView) findViewById(R.id.rem_illegal1);

			// boardAndStones 0 or 2 give transparent stands; other values use white stands and the
			// alternative board background.
			if (sessionManager.boardAndStones == 0 || sessionManager.boardAndStones == 2) {
				senteStand.setBackground(new ColorDrawable(0));
				goteStand.setBackground(new ColorDrawable(0));
			} else {
				senteStand.setBackground(new ColorDrawable(0xffffffff));
				goteStand.setBackground(new ColorDrawable(0xffffffff));
				board.setBackgroundResource(R.drawable.board_s);
			}
			if (session.game.gtype.equals("tsuitate")) {
				illegalRemaining0.setVisibility(View.VISIBLE);
				illegalRemaining1.setVisibility(View.VISIBLE);
			} else {
				illegalRemaining0.setVisibility(View.GONE);
				illegalRemaining1.setVisibility(View.GONE);
			}

			// Runs after layout, when the board has a size; it replays any state refresh, redraw
			// or watcher count that was deferred meanwhile.
			board.post(new Runnable() {
				@Override
				public void run() {
					board.layoutBoard();
					updateClockVisibility();
					if (pendingStateRefresh) {
						updatePlayerViews();
						onStateChanged(7);
					}
					if (pendingRedraw)
						refreshBoard();
					if (pendingWatchers >= 0)
						showWatchers(pendingWatchers);
				}
			});
		}
	}

	/**
	 * Remaining illegal-move counters, visible only for the tsuitate type.
	 */
	private TextView illegalRemaining0;
	private TextView illegalRemaining1;

	/**
	 * Watch and replay layout: like the play layout but with an ad banner, move navigation buttons
	 * and a user-chosen flip.
	 */
	private void showWatchLayout() {
		if (screenLayout != R.layout.game_watch) {
			releaseAd();
			screenLayout = R.layout.game_watch;
			setContentView(R.layout.game_watch);
			setupAdView();
			board = (BoardView) findViewById(R.id.board);
			board.flipped = boardFlipped;
			senteStand = (StandView) findViewById(R.id.stand0);
			goteStand = (StandView) findViewById(R.id.stand1);
			board.setup(senteStand, goteStand, sessionManager.boardAndStones);
			clock0 = (TextView) findViewById(R.id.clock0);
			clock1 = (TextView) findViewById(R.id.clock1);
			byoyomi0Layout = (LinearLayout) findViewById(R.id.byoyomi0);
			byoyomi0Seconds = (TextView) findViewById(R.id.byoyomi0_byo);
			byoyomi0Bank = (TextView) findViewById(R.id.byoyomi0_mochi);
			byoyomi1Layout = (LinearLayout) findViewById(R.id.byoyomi1);
			byoyomi1Seconds = (TextView) findViewById(R.id.byoyomi1_byo);
			byoyomi1Bank = (TextView) findViewById(R.id.byoyomi1_mochi);
			byoyomi0Layout.setVisibility(session.game.tcs>0 ? View.VISIBLE : View.INVISIBLE);
			byoyomi1Layout.setVisibility(session.game.tcs>0 ? View.VISIBLE : View.INVISIBLE);
			clock0.setVisibility(session.game.tcs>0 ? View.INVISIBLE : View.VISIBLE);
			clock1.setVisibility(session.game.tcs>0 ? View.INVISIBLE : View.VISIBLE);
			player0Name = (TextView) findViewById(R.id.player0_name);
			player1Name = (TextView) findViewById(R.id.player1_name);
			player0Color = (ImageView) findViewById(R.id.player0_color);
			player1Color = (ImageView) findViewById(R.id.player1_color);
			player0Side = -1;
			player1Side = -1;

			player0Avatar = (ImageView) findViewById(R.id.avatar0);
			player1Avatar = (ImageView) findViewById(R.id.avatar1);

			moveNotation = (TextView) findViewById(R.id.move_notation);
			statusText = (TextView) findViewById(R.id.status);

			firstButton = (Button) findViewById(R.id.kif_first);
			prevButton = (Button) findViewById(R.id.kif_prev);
			nextButton = (Button) findViewById(R.id.kif_next);
			lastButton = (Button) findViewById(R.id.kif_last);
			// The light-yellow notation background marks edit mode; exitEditMode restores the
			// normal background.
			if (kifStart>=0)
				moveNotation.setBackground(new ColorDrawable(0xffffff80));

			illegalRemaining0 = (TextView) findViewById(R.id.rem_illegal0);
			illegalRemaining1 = (TextView) findViewById(R.id.rem_illegal1);

			if (sessionManager.boardAndStones == 0 || sessionManager.boardAndStones == 2) {
				senteStand.setBackground(new ColorDrawable(0));
				goteStand.setBackground(new ColorDrawable(0));
			} else {
				senteStand.setBackground(new ColorDrawable(0xffffffff));
				goteStand.setBackground(new ColorDrawable(0xffffffff));
				board.setBackgroundResource(R.drawable.board_s);
			}

			ConstraintLayout content = (ConstraintLayout) findViewById(R.id.content);
			// The content stays nearly transparent until the posted runnable has laid out the
			// board, so an unsized board is not seen.
			content.setAlpha(0.15f);

			board.post(new Runnable() {
				@Override
				public void run() {
					board.layoutBoard();
					updateWatchLayout();
					ConstraintLayout content = (ConstraintLayout) findViewById(R.id.content);
					content.setAlpha(1.0f);
					if (pendingStateRefresh) {
						updatePlayerViews();
						onStateChanged(6);
					}
					if (pendingRedraw)
						refreshBoard();
					if (pendingWatchers >= 0)
						showWatchers(pendingWatchers);
				}
			});
		}
	}

	/**
	 * Player views carry a "gtype;id" tag; tags with fewer than two parts are ignored, and
	 * profiles stay closed during the user's own live game.
	 */
	public void onClickPlayer(View v) {
		if (session == null)
			return;
		String userName = (String) v.getTag();
		if (userName == null)
			return;
		String[] ret = userName.split(";", 0);
		if (ret.length<2)
			return;
		String gameType = ret[0];
		String id = ret[1];
		if (session.hasGame() && !session.game.finished && mySide()>=0)
			return;
		openUserProfile(gameType, id);
	}

	private void updateWatchLayout() {
		if (session.game.gtype.equals("tsuitate")) {
			illegalRemaining0.setVisibility(View.VISIBLE);
			illegalRemaining1.setVisibility(View.VISIBLE);
		} else {
			illegalRemaining0.setVisibility(View.GONE);
			illegalRemaining1.setVisibility(View.GONE);
		}
		if (session.isCpuGame())
			hideClocks();
		else
			showClocks();
	}

	/**
	 * Maps a two-letter captured-piece code to its display string, with a fallback for any other
	 * code.
	 */
	private static int komaStringRes(String piece) {
		if (piece.equals("FU"))
			return R.string.FU;
		if (piece.equals("KY"))
			return R.string.KY;
		if (piece.equals("KE"))
			return R.string.KE;
		if (piece.equals("GI"))
			return R.string.GI;
		if (piece.equals("KI"))
			return R.string.KI;
		if (piece.equals("KA"))
			return R.string.KA;
		if (piece.equals("HI"))
			return R.string.HI;
		return R.string.UNKNOWN_KOMA;
	}

	private void hideClocks() {
		clock0.setVisibility(View.INVISIBLE);
		clock1.setVisibility(View.INVISIBLE);
	}

	/**
	 * Stops both clocks and shows the CPU or online result screen; a positive fadeDuration fades
	 * the new layout in over that many milliseconds.
	 */
	private void showResult(long fadeDuration) {
		if (session == null)
			return;
		for (int side = 0; side < 2; side++)
			cancelPendingTimer(side);
		int result = session.getResultCode();
		boolean cpuGame = session.isCpuGame();
		if (cpuGame) {
			if (screenLayout != R.layout.cpugame_result) {
				releaseAd();
				screenLayout = R.layout.cpugame_result;
				if (fadeDuration > 0) {
					LayoutInflater inflater = getLayoutInflater();
					View view = inflater.inflate(R.layout.cpugame_result, null, false);
					AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
					alpha.setDuration(fadeDuration);
					view.startAnimation(alpha);
					setContentView(view);
				} else {
					setContentView(R.layout.cpugame_result);
				}

				int stype = result / 10000;
				int winner = stype - 1;
				int mySide = mySide();

				TextView nameLabel = (TextView) findViewById(R.id.name_label);
				ImageView winLoseImage = (ImageView) findViewById(R.id.win_lose_image_view);
				ImageView avatarImage = (ImageView) findViewById(R.id.avatar_image_view);
				TextView msgLabel = (TextView) findViewById(R.id.msg_label);
				Button retryButton = (Button) findViewById(R.id.retry_button);
				Intent intent = getIntent();
				int num = intent.getIntExtra("cpuNumber", 0);
				int retryEvent = intent.getIntExtra("eventIfWin", 0);
				// Retry needs a non-zero CPU number and is disabled after a win when an
				// "eventIfWin" extra is set.
				boolean retryEnabled = num != 0;
				if (winner == mySide && retryEvent != 0)
					retryEnabled = false;
				retryButton.setEnabled(retryEnabled);
				retryButton.setAlpha(retryEnabled ? 1.0f : 0.5f);
				Player cpu = session.getOpponent();
				nameLabel.setText(cpu.name);
				avatarImage.setImageResource(AvatarResources.getIconResId(this, cpu.avatar));
				// Messages are from the CPU's view: its loss message when the user wins, its win
				// message when it wins, and the draw message otherwise.
				msgLabel.setText(winner == mySide ? cpu.lossMessage : winner == 1 - mySide ? cpu.winMessage : cpu.drawMessage);
				int winLoseImgRes = winner == mySide ? R.drawable.youwin : winner == 1 - mySide ? R.drawable.youlose : R.drawable.gamedraw;
				winLoseImage.setImageDrawable(getResources().getDrawable(winLoseImgRes));

				adView = (AdView) findViewById(R.id.game_result_banner);
				ViewGroup.LayoutParams adParams = adView.getLayoutParams();
				// The banner height is set to the smart-banner height before any ad is requested.
				adParams.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
				adView.setLayoutParams(adParams);
				AdConsent adHelper = new AdConsent(this);
				// An ad is requested only when the consent helper reports personalized ads by
				// default.
				if (adHelper.isDefaultPersonalized())
					adView.loadAd(adHelper.buildAdRequest());
			}
		} else {
			if (screenLayout != R.layout.game_result) {
				releaseAd();
				screenLayout = R.layout.game_result;
				if (fadeDuration > 0) {
					LayoutInflater inflater = getLayoutInflater();
					View view = inflater.inflate(R.layout.game_result, null, false);
					AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
					alpha.setDuration(fadeDuration);
					view.startAnimation(alpha);
					setContentView(view);
				} else {
					setContentView(R.layout.game_result);
				}
			}

			// Unlike the CPU branch, the banner and labels are filled on every call, even when the
			// layout was already shown.
			adView = (AdView) findViewById(R.id.game_result_banner);
			ViewGroup.LayoutParams adParams = adView.getLayoutParams();
			adParams.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
			adView.setLayoutParams(adParams);
			AdConsent adHelper = new AdConsent(this);
			if (adHelper.isDefaultPersonalized())
				adView.loadAd(adHelper.buildAdRequest());
			if (session.game.frozen != null && mySide() != -1 && !session.game.frozen.equals(sessionManager.userId))
				showToast(R.string.opponent_is_frozen);

			Player player1 = session.game.players[0];
			Player player2 = session.game.players[1];

			TextView senteName = (TextView) findViewById(R.id.sente_name);
			TextView goteName = (TextView) findViewById(R.id.gote_name);
			TextView senteDan = (TextView) findViewById(R.id.sente_dan);
			TextView goteDan = (TextView) findViewById(R.id.gote_dan);
			TextView senteRating = (TextView) findViewById(R.id.sente_rating);
			TextView goteRating = (TextView) findViewById(R.id.gote_rating);
			ImageView avatar0 = (ImageView) findViewById(R.id.avatar0);
			ImageView avatar1 = (ImageView) findViewById(R.id.avatar1);
			TextView reportButton = (TextView) findViewById(R.id.report_button);

			senteName.setText(player1.name);
			senteName.setTextColor(Utils.getColorInt(Utils.getRatingColorName(player1.newR)));
			goteName.setText(player2.name);
			goteName.setTextColor(Utils.getColorInt(Utils.getRatingColorName(player2.newR)));
			avatar0.setImageResource(AvatarResources.getIconResId(this, player1.avatar));
			avatar1.setImageResource(AvatarResources.getIconResId(this, player2.avatar));

			String userInfo0 = session.game.gtype + ";" + player1.id;
			String userInfo1 = session.game.gtype + ";" + player2.id;
			senteName.setTag(userInfo0);
			goteName.setTag(userInfo1);
			avatar0.setTag(userInfo0);
			avatar1.setTag(userInfo1);
			// A rank-up makes the dan label blink: 1 s fade to 0.1 after 600 ms, reversed and
			// repeated 100 times.
			if (player1.newD > player1.oldD) {
				Animation a = new AlphaAnimation(1.0f, 0.1f);
				a.setDuration(1000);
				a.setStartOffset(600);
				a.setRepeatMode(Animation.REVERSE);
				a.setRepeatCount(100);
				senteDan.startAnimation(a);
			}
			if (player2.newD > player2.oldD) {
				Animation a = new AlphaAnimation(1.0f, 0.1f);
				a.setDuration(1000);
				a.setStartOffset(600);
				a.setRepeatMode(Animation.REVERSE);
				a.setRepeatCount(100);
				goteDan.startAnimation(a);
			}

			senteDan.setText(Utils.getDanName(this, player1.newD, false));
			goteDan.setText(Utils.getDanName(this, player2.newD, false));
			senteRating.setText(Utils.formatRatingChange(player1.oldR, player1.newR));
			goteRating.setText(Utils.formatRatingChange(player2.oldR, player2.newR));

			TextView resultStr = (TextView) findViewById(R.id.result_str);
			resultStr.setText(resultMessage(this, result, mySide()));
			// A pending achievement takes precedence; tweetPromotion runs only when there is none.
			if (mySide() >= 0 && !showAchievement())
				tweetPromotion();
			reportButton.setVisibility(session.isOpponentHuman()?View.VISIBLE:View.INVISIBLE);
		}
	}

	/**
	 * Returns true when the user's player entry carries an achievement and a dialog was shown for
	 * it.
	 */
	private boolean showAchievement() {
		if (mySide() < 0) return false;
		final Achievement achieve = session.game.players[mySide()].achieve;
		if (achieve == null)
			return false;

        if (achieve.avatar != null) {
			// The avatar dialog is created once and reused; dismissAvatarDialog clears it in
			// onStop.
			if (avatarDialog == null) {
				avatarDialog = new Dialog(this);
				avatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				avatarDialog.setContentView(R.layout.got_avatar);
			}
			TextView name = (TextView) avatarDialog.findViewById(R.id.name);
			ImageView avatarImage = (ImageView) avatarDialog.findViewById(R.id.avatarImage);
			TextView condition = (TextView) avatarDialog.findViewById(R.id.condition);
			name.setText(AvatarResources.getAvatarName(this, achieve.avatar));
			avatarImage.setImageResource(AvatarResources.getIconResId(this, achieve.avatar));
			condition.setText(AvatarResources.getAvatarCondition(this, achieve.avatar));

			Button closeButton = (Button) avatarDialog.findViewById(R.id.close_button);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					avatarDialog.dismiss();
				}
			});
			Button useButton = (Button) avatarDialog.findViewById(R.id.use_this_button);
			useButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sessionManager.updateAvatar(achieve.avatar);
					showToast(R.string.avatar_updated);
				}
			});
			avatarDialog.show();
		} else {
			String resultStr = GameManager.achievementTypeText(this, achieve) + " " + GameManager.formatWinText(this, achieve);
			String tweetMsg = GameManager.achievementTweetText(this, achieve);
			String promotionStr = getString(R.string.achieved_following);

			AchievementDialog adlg = new AchievementDialog(this, promotionStr, resultStr,
					sessionManager.userName, tweetMsg);
			adlg.show();
		}
		return true;
	}

	/**
	 * Decodes a result code for viewer side s: 30000 is a cancel, result/10000 minus 1 is the
	 * winner (-1 draw), the thousands digit the finish kind; 12000 gives side 0 winning with
	 * finish 2.
	 */
	private static String resultMessage(Context context, int result, int s) {
        // Checked first because stype 3 would otherwise read as winner 2.
        if (result == 30000) {
            return context.getString(R.string.Cancel);
        } else {
            int stype = result / 10000;
            int winner = stype - 1;
            int fin = result % 10000 / 1000;
            if (winner==-1){
                return context.getString(drawResultRes(fin));
            }else {
                int mySide = s;
                if (mySide == -1) {
                    return context.getString(senteOrGoteWinRes(winner, fin));
                } else {
                    if (mySide == winner) {
                        return context.getString(winResultRes(fin));
                    } else {
                        return context.getString(loseResultRes(fin));
                    }
                }
            }
        }
    }
	
	private void onBoardShown() {
	}

	/**
	 * Resetting the alert time lets the next connection error show at once.
	 */
	private void hideWaitDialog() {
		disconnectAlertTime = 0;
		errorDialog.dismiss();
	}	

	private void onLoadingShown() {
	}

	/**
	 * Tries three modes in order: a new CPU game from the intent, a saved CPU game, then an online
	 * game by id or a new room.
	 */
	private void startGame() {
		if (session == null) {
			session = GameManager.getInstance();
			session.addListener(this);
		}
		if (startCpuGameFromIntent())
			return;
		if (loadCpuGame())
			return;
		
		Intent intent = getIntent();
		String gameType = intent.getStringExtra("gtype");
		String id = intent.getStringExtra("id");
		String phrase = intent.getStringExtra("phrase");
		int tcb = intent.getIntExtra("customTcb", 0);
		int tci = intent.getIntExtra("customTci", 0);
		int tcs = intent.getIntExtra("customTcs", 0);
		String handicap = intent.getStringExtra("customHandicap");
		// Without type or id in the intent, the current game's type is reused.
		if (id == null && gameType == null && session != null
				&& session.hasGame()) {
			gameType = session.game.gtype;
		}
		// An empty id shows the waiting layout but, being non-null, still goes to findMatch below.
		if (id != null && !id.equals(""))
			showLoadingLayout();
		else
			showWaitingLayout(gameType, phrase, tcb, tci, tcs);

		if (id == null) {
			if (gameType != null)
				session.createRoom(gameType, phrase, tcb, tci, tcs, handicap, null);
		} else {
			session.findMatch(gameType, id, phrase);
		}
	}

	/**
	 * Chooses between result screen, opening dialog and board for a newly joined game.
	 */
	private synchronized void handleGameState() {
		if (session.hasGame()) {
			// A finished game viewed live jumps straight to the result; a pinned moveIndex keeps
			// the board instead.
			if (session.game.finished && moveIndex == -1)
				showResult(0);
			else {
				// A participant in a live game always follows the latest move.
				if (!session.game.finished && mySide()>=0)
					moveIndex = -1;
				if (session.getMoveCount() == 0) {
					if (session.isCpuGame())
						showCpuStartDialog();
					else
						showMatchInfoDialog();
					// Plays even when gameSFX is off.
					soundPool.play(soundIds.get(R.raw.matched), 1f, 1f, 1, 0, 1f);
				} else {
					// Clearing resultShownAt lets startClocks start at once, without the
					// match-dialog delay.
					resultShownAt = 0;
					updateScreen(false);
					updatePlayerViews();
					onStateChanged(3);
				}
			}
		} else {
			resultShownAt = 0;
		}
	}

	/**
	 * Hints work on finished games or in edit mode; otherwise the user is offered edit mode first
	 * and the method runs again.
	 */
	private void showHint() {
		if (session.game.finished || kifStart >= 0) {
			if (session.game.position.handicap != null) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle(R.string.action_hint);
				dlg.setMessage(R.string.hint_not_supported_handicap_mode);
				dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dlg.create().show();
				return;
			}
			hintDialog.show(getFragmentManager(), "hintwindow");
			// A fresh random token up to 9999999 pairs this request with its reply in
			// onMoveReceived.
			String kif = Position.buildMoveList(session, moveIndex, kifStart, kifMoves);
			String checksum = "" + new Random().nextInt(10000000);
			hintDialog.checksum = checksum;
			session.sendBoard(kif, checksum);
		} else {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.action_hint);
			dlg.setMessage(R.string.do_you_enter_editting_mode);
			final GameActivity activity = this;
			dlg.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					enterEditMode();
					activity.showHint();
				}
			});
			dlg.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dlg.create().show();
		}
	}

	/**
	 * Shows the CPU's name, text and avatar; closing it lets the CPU move first when cpuSideOf
	 * gives 1.
	 */
	private void showCpuStartDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		dialog.setContentView(R.layout.cpugame_start);
		TextView nameLabel = (TextView) dialog.findViewById(R.id.name_label);
		TextView descView = (TextView) dialog.findViewById(R.id.desc_view);
		TextView msgView = (TextView) dialog.findViewById(R.id.msg_view);
		ImageView imgView = (ImageView) dialog.findViewById(R.id.avatar);
		Player cpuUser = session.getOpponent();
		nameLabel.setText(cpuUser.name);
		descView.setText(cpuUser.description);
		msgView.setText(cpuUser.message);
		imgView.setImageResource(AvatarResources.getIconResId(this, cpuUser.avatar));
		Button btn = (Button) dialog.findViewById(R.id.close_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if (cpuSideOf(session.game.cpuNumber) == 1)
					session.requestCpuMove();
			}
		});
		dialog.show();
	}

	/**
	 * Retry from the CPU result screen: starts a new CPU game from the same intent and shows the
	 * play layout.
	 */
	public void onClickCpuGamePlayNow(View view) {
		startCpuGameFromIntent();
		showPositionLayout();
	}

	public void onClickCpuGameStartCancel(View view) {
		finish();
	}

	/**
	 * Ignored while an ad shows; a logged-out user is sent to sign-in instead.
	 */
	public void onClickPlayNow(View view) {
		if (isAdShowing())
			return;
		resetAdState();
		if (!sessionManager.isLoggedIn()) {
			Intent intent = new Intent(this, QuestAuth.class);
			startActivity(intent);
		} else {
			// Dropping the id makes startGame create a new room of the same type instead of
			// rejoining the finished game.
			getIntent().removeExtra("id");
			showPositionLayout();
			exitEditMode();
			startGame();
		}
	}

	private void stopSfx() {
		if (streamId != 0) {
			soundPool.stop(streamId);
			streamId = 0;
		}
	}

	/**
	 * In edit mode clocks are shown as at the edit start, because edited moves carry no times.
	 */
	private PlayerClock[] getPlayerTimes() {
		int index = moveIndex;
		if (kifStart>=0 && index>kifStart)
			index = kifStart;
		PlayerClock[] ts = session.computeClocks(index);
		return ts;
	}

	/**
	 * Participants get the play layout while the game runs, or when called from onGameOver with
	 * finished true; everyone else gets the watch layout.
	 */
	private synchronized void updateScreen(boolean finished) {
		if (mySide()!=-1 && (!session.game.finished || finished))
			showPositionLayout();
		else
			showWatchLayout();

		if (mySide()>=0) {
			// A participant always sees their own side at the bottom, so side 1 flips the board.
			boardFlipped = mySide()==GOTE;
			board.flipped = boardFlipped;
		}
	}
	
	private void showClocks() {
		clock0.setVisibility(View.VISIBLE);
		clock1.setVisibility(View.VISIBLE);
	}

	private void updateClockVisibility() {
		if (session.isCpuGame())
			hideClocks();
		else
			showClocks();
	}

	/**
	 * Fills the two name rows by display slot; each label hides the rating or name of the player
	 * opposite the user when those options are set and the game is live (names only outside friend
	 * games).
	 */
	private void updatePlayerViews() {
		int sente = boardFlipped ? 1 : 0;
		int gote = boardFlipped ? 0 : 1;
		Player player0 = session.game.players[sente];
		Player player1 = session.game.players[gote];
		boolean hideRating1 = session.isCpuGame();
		if (sessionManager.hideOpponentStats && !session.game.finished && mySide() == gote)
			hideRating1 = true;
		boolean hideRating0 = session.isCpuGame();
		if (sessionManager.hideOpponentStats && !session.game.finished && mySide() == sente)
			hideRating0 = true;
		boolean hideName1 = false;
		if (sessionManager.hideOpponentName && session.game.phrase==null && !session.game.finished && mySide()==gote)
			hideName1 = true;
		boolean hideName0 = false;
		if (sessionManager.hideOpponentName && session.game.phrase==null && !session.game.finished && mySide()==sente)
			hideName0 = true;
		player0Name.setText(playerLabel(this, player0, hideRating1, hideName1));
		player1Name.setText(playerLabel(this, player1, hideRating0, hideName0));
		player0Avatar.setImageResource(AvatarResources.getIconResId(this, player0.avatar));
		player1Avatar.setImageResource(AvatarResources.getIconResId(this, player1.avatar));

		String tag0 = session.game.gtype + ";" + player0.id;
		String tag1 = session.game.gtype + ";" + player1.id;
		player0Name.setTag(tag0);
		player1Name.setTag(tag1);
		player0Avatar.setTag(tag0);
		player1Avatar.setTag(tag1);
		// Side icons change only when the slot's side changed, such as after a flip or a new
		// layout.
		if (player0Side != sente) {
			player0Color.setImageDrawable(sente == SENTE ? senteIcon : goteIcon);
			player0Side = sente;
		}
		if (player1Side != gote) {
			player1Color.setImageDrawable(gote == SENTE ? senteIcon : goteIcon);
			player1Side = gote;
		}
	}

	/**
	 * Names of N+2 or more characters are cut to N plus "..", with N 8 when the rating is shown
	 * and 20 otherwise; a 12-character name with rating becomes 8 characters and "..".
	 */
	private static String playerLabel(
			Context context, Player player, boolean hideRating, boolean hideName) {
		StringBuilder sb = new StringBuilder();
        int N = 8;
        if (hideRating)
			N = 20;
        String name = player.name;
		if (hideName)
			name = Utils.getPlaceholder();
        else if (name.length()>=N+2) {
            name = name.substring(0, N)+"..";
        }
        sb.append(name);
		if (!hideRating) {
			sb.append("[");
			// The rating shown is player.rating, or newR when rating is 0.
			sb.append((int) (player.rating == 0f ? player.newR : player.rating));
			sb.append("]");
		}
		return new String(sb);
	}


	/**
	 * Looks up the logged-in user first, then the "[you]" entry; callers treat -1 as watching.
	 */
	private int mySide() {
		int s = session.indexOfPlayer(sessionManager.userId);
		if (s >= 0)
			return s;
		return session.indexOfPlayer("[you]");
	}

	private void matchLocalPlayer() {
		if (sessionManager.isLoggedIn() && session.hasGame()) {
			for (int side = 0; side < 2; side++) {
				if (sessionManager.userId.equals(session.game.players[side].id)) {
					return;
				}
			}
		}
	}

	/**
	 * After this the session is null, so late callbacks and UI handlers return early until
	 * startGame runs again.
	 */
	private synchronized void leaveGame() {
		for (int side = 0; side < 2; side++)
			cancelPendingTimer(side);
		String id = getIntent().getStringExtra("id");
		if (session != null) {
			session.leave(id, sessionManager.userId,
					sessionManager.token);
			session.removeListener(this);
			session = null;
		}
	}

	/**
	 * Reported only for CPU battles, matching endCpuBattle in onStop.
	 */
	private void registerCpuLevel() {
		Intent intent = getIntent();
		final String cpuLevel = intent.getStringExtra("cpuLevel");
		if (cpuLevel != null) {
			sessionManager.reportMapStarted("battle1");
		}
	}

	private void endCpuBattle() {
		Intent intent = getIntent();
		String cpuLevel = intent.getStringExtra("cpuLevel");
		if (cpuLevel != null) {
			sessionManager.reportMapEnded("battle1");
		}
	}

	/**
	 * Returns what ElapsedTimer.stop reports, cast to int, or 0 when that side had no timer.
	 */
	private int cancelPendingTimer(int side) {
		int rem = 0;
		if (clockTimers != null && clockTimers[side] != null) {
			rem = (int) clockTimers[side].stop();
			clockTimers[side] = null;
		}
		return rem;
	}

	/**
	 * Static clocks: side values are taken from getPlayerTimes and mapped to display slots by the
	 * flip.
	 */
	private void refreshClocks() {
		PlayerClock[] playerTimes = getPlayerTimes();
		for (int side = 0; side < 2; side++)
			showClock(boardFlipped ? 1 - side : side, playerTimes[side], false);
	}

	/**
	 * Called when the user's own clock runs out; it reports the timeout with the stopped timer's
	 * value, and only on the user's own turn.
	 */
	private synchronized void flushClock(int side) {
		if (session == null || !isUserPlaying())
			return;
		if (side != session.currentTurn())
			return;
		ElapsedTimer timer = clockTimers[side];
		if (timer != null) {
			int rem = cancelPendingTimer(side);
			session.onTimeout(side, rem);
		}
	}

	/**
	 * Time the match dialog was shown; startClocks holds the clocks until 4000 ms after it.
	 */
	private long resultShownAt = 0;
	
	/**
	 * Redraws the board and either starts the live clocks or shows final clocks; before the board
	 * is measured it only sets pendingStateRefresh.
	 */
	private synchronized void onStateChanged(int event) {
		if (session == null)
			return;
		if (!board.hasSize()) {
			pendingStateRefresh = true;
			return;
		}
		pendingStateRefresh = false;
		refreshBoard();
		final boolean finished = session.game.finished;
		if (!finished) {
			startClocks();
		} else {
			refreshClocks();
			// In the watch layout the status line shows the result text.
			if (screenLayout == R.layout.game_watch) {
				int result = session.getResultCode();
				String str = resultMessage(this, result, mySide());
				statusText.setText(str);
			}
		}
	}

	/**
	 * Shows both clocks at their current values, stops old timers and starts a timer for the side
	 * to move only.
	 */
	private synchronized void startClocks() {
		stopSfx();
		final int side = session.currentTurn();
		final long start0 =  System.currentTimeMillis();
		long start = start0;
		// keep clocks still while the match dialog is shown
		if (resultShownAt>0 && start0-resultShownAt<4000)
			start = resultShownAt+4000;
		final long start2 = start;
		final PlayerClock[] clocks = session.computeClocks(-1);
		for (int index = 0; index < 2; index++) {
			int code = boardFlipped ? 1 - index : index;
			showClock(code, clocks[index], false);
			cancelPendingTimer(index);
		}
		Player player = session.getPlayer(side);
		// Local games get no running timer.
		if (session.game.local)
			return;
		// A player who left gets no running clock, only a disconnect toast for the others.
		if (player.left != 0) {
			if (!isUserPlaying()) {
				if (mySide()>=0)
					scheduleToast(R.string.opponent_is_disconnected, 0);
				else
					scheduleToast(R.string.player_is_disconnected, 0);
			}
		} else {
			clockTimers[side] = new ElapsedTimer(start, new Runnable() {
				@Override
				public void run() {
                    if (session==null)
                        return;
					long elapsed =  System.currentTimeMillis() - start2;
					if (elapsed<0) elapsed = 0;

					// When the user plays, the opponent's clock is shown one second behind,
					// clamped at 0.
					if (mySide() >= 0 && !isUserPlaying() && side==session.currentTurn()) {
						elapsed -= 1000;
						if (elapsed < 0) elapsed = 0;
					}

					PlayerClock clock = clocks[side].spend(elapsed);
					showClock(boardFlipped ? 1 - side : side, clock, true);

					if (isUserPlaying() && side==session.currentTurn()) {
						if (clock.isOutOfTime()) {
							flushClock(side);
						}
						// Remaining whole seconds of bank plus byoyomi, rounded down; countdown
						// alerts play only when this clock sits in display slot 0.
						long remain = (clock.extraTime+clock.remainingTime)/1000;
						int code = boardFlipped ? 1 - side : side;
						if (code==0) playCountdownAlert(remain);
					}
				}
			});
		}
	}

	private boolean isUserInGame() {
		return session.containsPlayer(sessionManager.userId) || session.containsPlayer("[you]");
	}

	private boolean isUserPlaying() {
		return session.isPlayersTurn(sessionManager.userId) || session.isPlayersTurn("[you]");
	}

	/**
	 * Only the play and watch layouts have clocks; code is the display slot, not the side.
	 */
	private void showClock(int code, PlayerClock playerClock, boolean flash) {
		if (screenLayout != R.layout.game_position && screenLayout!= R.layout.game_watch)
			return;
		if (session == null || session.game == null)
			return;
		long cs = playerClock.extraTime, ci = playerClock.remainingTime;
		// Milliseconds round up to seconds: 61001 ms becomes 62 s, shown as "01:02" without
		// byoyomi.
		long total = (cs + 999) / 1000;
		long main = total;
		if (main < 0)
			main = 0;
		if (session.game.tcs>0) {
			TextView label1 = (code == 0 ? byoyomi0Seconds : byoyomi1Seconds);
			TextView label2 = (code == 0 ? byoyomi0Bank : byoyomi1Bank);
			if (label1 != null && label2 != null) {
				// In byoyomi mode the first label shows byoyomi seconds and the second the bank.
				int byo = (int) ((ci + 999) / 1000);
				label1.setText(String.format(Locale.ENGLISH, "%d", byo));
				label2.setText(String.format(Locale.ENGLISH, "%d", (int) total));
			}
			if (flash) {
				long toTc;
				toTc = cs + ci;
				int color1 = 0xFFFF0000; // red
				int color3 = 0xFF66CCFF; // light blue
				int color4 = 0xFFFFFFFF; // white
				// With the byoyomi spent (ci 0) the bank label is colored; red once bank plus
				// byoyomi is under 10 s, light blue otherwise.
				if (ci==0) {
					label1.setBackground(new ColorDrawable(color4));
					label2.setBackground(new ColorDrawable(toTc < 10000 ? color1 : color3));
				} else {
					label1.setBackground(new ColorDrawable(toTc < 10000 ? color1 : color3));
					label2.setBackground(new ColorDrawable(color4));
				}
			}
		} else {
			TextView label = (code == 0 ? clock0 : clock1);
			if (label != null) {
				int min = (int) (main / 60);
				int sec = (int) (main % 60);
				String str = String.format(Locale.ENGLISH, "%02d:%02d", min, sec);
				label.setText(str);
			}
		}
	}

	/**
	 * Toasts go to the screen center; the status label exists only in some layouts, hence the null
	 * check.
	 */
	private void showStatusText(String text, boolean toast) {
		if (toast) {
			Toast toast2 = Toast.makeText(this, text, Toast.LENGTH_SHORT);
			toast2.setGravity(Gravity.CENTER, 0, 0);
			toast2.show();
		}
		TextView label = (TextView) findViewById(R.id.tsuitate_status);
		if (label != null)
			label.setText(text);
	}

	private void showStatusRes(int res, boolean toast) {
		String str = getString(res);
		showStatusText(str, toast);
	}

	/**
	 * For live, non-local tsuitate games, says what the last move did: check or capture against
	 * the user when it is their turn, or by the user when it is not.
	 */
	void showTsuitateStatus() {
		GameManager.Move lastMove = session.getMove(-1);
		GameManager.Game e = session.game;
		if (!e.finished && e.gtype.equals("tsuitate") && !e.local) {
			if (isUserPlaying()) {
				if (lastMove != null && lastMove.check)
					showStatusRes(R.string.opponent_checked, true);
				else if (lastMove != null && lastMove.capture != null) {
					String s = getString(komaStringRes(lastMove.capture));
					String str = getString(
							R.string.your_piece_captured, s);
					showStatusText(str, true);
				} else {
					showStatusRes(R.string.its_your_turn, false);
				}
			} else {
				if (lastMove != null && lastMove.check) {
					if (lastMove.capture != null) {
						String s = getString(komaStringRes(lastMove.capture));
						String str = getString(
								R.string.you_checked_and_captured_format, s);
						showStatusText(str, true);
					} else {
						showStatusRes(R.string.you_checked, true);
					}
				} else {
					if (lastMove != null && lastMove.capture != null) {
						String s = getString(komaStringRes(lastMove.capture));
						String str = getString(R.string.you_captured, s);
						showStatusText(str, true);
					} else {
						showStatusRes(R.string.its_opponents_turn, false);
					}
				}
			}
		}
	}

	/**
	 * Last second alerted, so repeated calls for the same second play once.
	 */
	private long lastWarnSeconds;

	/**
	 * With byoyomi or increment: notice at 20 s and 3–10 s, beep at 2 s; otherwise a toast at 30 s
	 * and each whole minute above 10 s (120 gives "2 min") and a notice every second at 10 s or
	 * less.
	 */
	private void playCountdownAlert(long r) {
		if (r==lastWarnSeconds)
			return;
		GameManager.Game e = session.game;
		if (e.tcs>0 || (e.tci>0)) {
			if (r==20 || 3<=r && r<=10) {
				lastWarnSeconds = r;
				playNoticeSfx();
			} else if (r==2) {
				lastWarnSeconds = r;
				playBeepSfx();
			}
		} else {
			boolean playSfx = true;
			String msg = null;
			if (r>10) {
				if (r==30) {
					msg = getString(R.string.remsec_alert_format, r);
				}else if (r%60==0) {
					msg = getString(R.string.remmin_alert_format, r/60);
				} else {
					playSfx = false;
				}
			}
			if (msg!=null) {
				lastWarnSeconds = r;
				Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (playSfx) {
				lastWarnSeconds = r;
				playNoticeSfx();
			}
		}
	}

	/**
	 * Silent when the preference is off or no sample has loaded yet.
	 */
	private void playNoticeSfx() {
		if (!prefs.getBoolean("gameSFX", true))
			return;
		if (soundPool != null && soundIds!=null && soundLoaded) {
			soundPool.play(soundIds.get(R.raw.notice), 1f, 1f, 1, 0, 1f);
		}
	}

	private void playBeepSfx() {
		if (!prefs.getBoolean("gameSFX", true))
			return;
		if (soundPool != null && soundIds!=null && soundLoaded) {
			// The stream id is kept so startClocks can stop this beep through stopSfx.
			streamId = soundPool.play(soundIds.get(R.raw.beep2), 1f, 1f, 1, 0, 1f);
		}
	}

	/**
	 * Shares a text with both players' names and ratings and a game link; the link's form depends
	 * on whether the type is tsuitate.
	 */
	private void tweetResult() {
		String url;
		if (session.game.gtype.equals("tsuitate"))
			url = "http://boardplay.example/" + session.game.gtype + "/game/" + session.game.id;
		else
			url = "http://records.boardplay.example/shogi/games/" + session.game.id;
		Player player1 = session.getPlayer(0);
		Player player2 = session.getPlayer(1);
		// Pre-game ratings are used, falling back to the current rating when oldR is 0.
		int p1 = (int) player1.oldR, p2 = (int) player2.oldR;
		if (p1==0) p1 = (int) player1.rating;
		if (p2==0) p2 = (int) player2.rating;
		String text = getString(R.string.kif_tweet_format,
				player1.name, p1, player2.name, p2, url,
				GameTypeStrings.getGameTypeShortName(this, session.game.gtype));
		androidx.core.app.ShareCompat.IntentBuilder b = androidx.core.app.ShareCompat.IntentBuilder.from(this);
		b.setText(text);
		b.setType("text/plain");
		startActivity(b.getIntent());
	}

	private void confirmSfxToggle(final boolean sfx) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(sfx ? R.string.are_you_sure_turn_on_sfx : R.string.are_you_sure_turn_off_sfx);
		dlg.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("gameSFX", sfx);
				// commit writes synchronously, so the menus see the new value on the next redraw.
				editor.commit();
			}
		});
		dlg.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlg.create().show();
	}

	private void openUserProfile(String gameType, String id) {
		resetAdState();
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("gtype", gameType);
        intent.putExtra("id", id);
	    // The session token is passed only when the profile is the user's own.
	    if (sessionManager.isLoggedIn() && sessionManager.userId.equals(id))
	        intent.putExtra("token", sessionManager.token);
        startActivity(intent);
	}

	/**
	 * The banner height is set before the request; an ad loads only under the same consent check
	 * as showResult.
	 */
	private void setupAdView() {
		adView = (AdView) findViewById(R.id.adView);
		ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
		layoutParams.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
		adView.setLayoutParams(layoutParams);
		AdConsent adHelper = new AdConsent(this);
		if (adHelper.isDefaultPersonalized())
			adView.loadAd(adHelper.buildAdRequest());
	}

	private void dismissAvatarDialog() {
		if (avatarDialog!=null) {
			avatarDialog.dismiss();
			avatarDialog = null;
		}
	}

	/**
	 * Called before each content switch because the banner belongs to the layout being replaced.
	 */
	private void releaseAd() {
		if (adView!=null) {
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void onAnimationDone() {
	}

	/**
	 * Redraws from a rebuilt Position; an unmeasured board only sets pendingRedraw for the layout
	 * runnable.
	 */
	private void refreshBoard() {
		if (!session.hasGame())
			return;
		if (!board.hasSize()) {
			pendingRedraw = true;
			return;
		}
		pendingRedraw = false;
		if (boardAdvanced()) {
			final long newTick = Utils.now();
			// The gap since the previous piece sound counts only in live games, so replays always
			// pass 0.
			long elapse = 0;
			if (!session.game.finished) {
				if (lastTickTime!=0)
					elapse = newTick-lastTickTime;
			}
			playKomaSfx(elapse);
			lastTickTime = newTick;
		}
		boolean replace = board.updateBoard(position);
		if (session.game.gtype.equals("tsuitate")) {
			illegalRemaining0.setText(""+position.remainingIllegal[boardFlipped?1:0]);
			illegalRemaining1.setText(""+position.remainingIllegal[boardFlipped?0:1]);
		}
		Position.Analysis analysis = position.analysis;
		Map<String,List<String>> result = null;
		if (analysis!=null) {
			result = analysis.categories;
		}
		// When updateBoard reports a replaced position, a castle name is labelled first, else an
		// opening name other than the three general ones listed below.
		if (replace) {
			List<String> kakoi = null;
			List<String> senkei = null;
			if (result!=null)
				kakoi = result.get("kakoi");
			if (result!=null)
				senkei = result.get("senkei");
			if (kakoi!=null && kakoi.size()>0) {
				String code = kakoi.get(0);
				String str = GameTypeStrings.getCastleName(this, code);
				int side = position.analyzedSide;
				// XOR maps the analysed side to its display side when the board is flipped.
				if (boardFlipped) side = side^1;
				board.showLabel(side, str);
			} else if (senkei!=null && senkei.size()>0) {
				String[] ret = new String[]{"ibisha","taifuri","furibisha"};
				String code = senkei.get(0);
				if (!Arrays.asList(ret).contains(code)) {
					String str = GameTypeStrings.getOpeningName(this, code);
					int side = position.analyzedSide;
					if (boardFlipped) side = side ^ 1;
					board.showLabel(side, str);
				}
			}
		}
		if (screenLayout == R.layout.game_watch) {
			int last = getLastMoveIndex();
			int index = moveIndex;
			// -1 means the last move; with last 40 and index 40 the next and last buttons are
			// disabled.
			if (index == -1)
				index = last;
			firstButton.setEnabled(index > 0);
			prevButton.setEnabled(index > 0);
			nextButton.setEnabled(index < last);
			lastButton.setEnabled(index < last);
		}
		updateMoveLabel();

		if (screenLayout == R.layout.game_position) {
			// The resign button shows only on the user's own turn.
			resignButton.setVisibility(isUserPlaying() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * In edit mode the last index is the edit start plus the edited moves; otherwise the recorded
	 * move count.
	 */
	private int getLastMoveIndex() {
		if (kifStart>=0)
			return kifStart+kifMoves.size();
		return session.getMoveCount();
	}

	public void kifGoFirst(View v) {
		goToMove(0);
	}

	public void kifGoPrev(View v) {
		if (moveIndex == 0)
			return;
		int last = getLastMoveIndex();
		// From live view (-1) one step back goes to last-1.
		int index = moveIndex == -1 ? last - 1 : moveIndex - 1;
		goToMove(index);
	}

	public void kifGoNext(View v) {
		int last = getLastMoveIndex();
		// Does nothing while following live or already at the end.
		if (moveIndex == -1 || moveIndex >= last)
			return;
		int index = moveIndex + 1;
		// In an unfinished game reaching the last move switches back to live follow (-1).
		if (!session.game.finished && index >= last && kifStart<0)
			index = -1;
		goToMove(index);
	}

	public void kifGoLast(View v) {
		int last = getLastMoveIndex();
		int index = last;
		if (!session.game.finished && kifStart<0)
			index = -1;
		goToMove(index);
	}

	/**
	 * Redraws only when the index changes.
	 */
	private void goToMove(int index) {
		if (moveIndex != index) {
			moveIndex = index;
			refreshBoard();
			refreshClocks();
		}
	}

	/**
	 * Edited moves played after kifStart; kifStart is the number of recorded moves kept before
	 * them, or -1 outside edit mode.
	 */
	ArrayList<String> kifMoves;
	int kifStart;
	
	private String getCurrentNotation() {
		// With kifStart 10 and moveIndex 12 this returns kifMoves[1], the second edited move.
		if (kifStart>=0 && moveIndex-kifStart>0)
			return kifMoves.get(moveIndex-kifStart-1);
		GameManager.Move move = session.getMove(moveIndex);
		if (move==null)
			return null;
		return move.m;
	}
	
	/**
	 * Only for finished or watched games: the edit line starts at the shown position, or at the
	 * final move in live view.
	 */
	private void enterEditMode() {
		if (session.game.finished || mySide()<0) {
			if (moveIndex==-1)
				kifStart = session.getMoveCount();
			else
				kifStart = moveIndex;
			String prevNotation = getCurrentNotation();
			// getCurrentNotation still reads the old moveIndex here; with no notation found and
			// kifStart above 0, the start moves back one move.
			if (prevNotation==null && kifStart>0)
				kifStart--;
			moveIndex = kifStart;
			firstButton.setEnabled(moveIndex>0);
			prevButton.setEnabled(moveIndex>0);
			nextButton.setEnabled(false);
			lastButton.setEnabled(false);
			moveNotation.setBackground(new ColorDrawable(0xffffff80));
		}		
	}
	
	private void updateMoveLabel() {
		if (moveNotation!=null) {
			String notation = getCurrentNotation();
			// The live view shows the move count; no notation shows "--", so index 12 without a
			// move gives "12. --".
			String str = ""+(moveIndex==-1?session.getMoveCount():moveIndex)+". "+
					(notation==null?"--":notation);
			moveNotation.setText(str);
		}
	}

	/**
	 * Codes 2, 3 and 7 reject the move; 4 and 5 only warn, and the move is still added to the edit
	 * line.
	 */
	private void applyKifMove(int x1, int y1, int x2, int y2, int promOpt) {
		int pieceType = 0;
		// For a drop, x1 is the stand column (0 or 10) and y1 the hand slot, which is the piece kind.
		if (x1!=0 && x1!=10)
			pieceType = position.board[y1][x1];
		else
			pieceType = y1;
		int rc = position.evaluateMove(pieceType, x1, y1, x2, y2, promOpt, 0);
		if (rc==3) {
			showToast(R.string.check_not_resolved);
			return;
		} else if (rc==2) {
			showToast(R.string.suicide);
			return;
		} else if (rc==7) {
			showToast(R.string.mate_by_pawn_is_illegal);
			return;
		} else if (rc==4)
			showToast(R.string.draw_repetition);
		else if (rc==5)
			showToast(R.string.perpetual_check_is_illegal);
		String move = Position.formatMove(x1,y1,x2,y2,pieceType,promOpt);
		appendKifMove(move);
	}

	/**
	 * Adding at an earlier point drops the edited moves after it; with kifStart 10, 5 edits and
	 * moveIndex 12, three are removed and the new move becomes the third.
	 */
	private void appendKifMove(String move) {
		if (moveIndex<kifStart) {
			// Stepping back before the edit start begins a new edit line from there.
			kifStart = moveIndex;
			kifMoves.clear();
		} else {
			int size = kifMoves.size()-(moveIndex-kifStart);
			for (int i=0; i<size; i++)
				kifMoves.remove(kifMoves.size()-1);
		}
		kifMoves.add(move);
		moveIndex++;
		refreshBoard();
	}

	/**
	 * Returns to the position where editing began; callers rely on moveNotation existing, as it
	 * does in the watch layout.
	 */
	private void exitEditMode() {
		moveIndex = kifStart;
		kifStart = -1;
		kifMoves.clear();
		refreshBoard();
		moveNotation.setBackgroundResource(R.drawable.rounder_corner);
	}

	/**
	 * Checks the move locally, then sends it with any game-ending notice and the stopped clock's
	 * value to the server or the CPU session.
	 */
	private void playMove(int x1, int y1, int x2, int y2,
			int promOpt) {
		if (session == null)
			return;
		int pieceType = 0;
		if (x1!=0 && x1!=10)
			pieceType = position.board[y1][x1];
		else
			pieceType = y1;
		String notification = null;
		if (!session.game.gtype.equals("tsuitate")) {
			// In the first 50 plies a ranged piece with optional promotion is promoted without
			// asking.
			if (Position.isRanged(pieceType) && position.ply<=50) {
				int r = checkMoveLegality(x1, y1, x2, y2);
				if (r==3)
					promOpt = 1;
			}
			// Codes 2, 3, 5 and 7 reject the move; 4, 6, 8, 9 and 10 attach a notice announcing
			// the outcome the move causes.
			int rc = position.evaluateMove(pieceType, x1, y1, x2, y2, promOpt, 0);
			if (rc==3) {
				showToast(R.string.check_not_resolved);
				return;
			} else if (rc==2) {
				showToast(R.string.suicide);
				return;
			} else if (rc==7) {
				showToast(R.string.mate_by_pawn_is_illegal);
				return;
			} else if (rc==8) {
				notification = "WIN:MATE";
			} else if (rc==4) {
				notification = "DRAW:REPETITION";
			} else if (rc==5) {
				showToast(R.string.perpetual_check_is_illegal);
				return;
			} else if (rc==6) {
				notification = "WIN:PERPETUAL_CHECK";
			} else if (rc==9) {
				if (!session.game.gtype.equals("tsuitate"))
					notification = "WIN:TRY";
			} else if (rc==10) {
				notification = "WIN:KING_CAPTURE";
			}
		}
		// The clock of the side to move is stopped before sending, and its value travels with the
		// move.
		int pendingTime = cancelPendingTimer(session.currentTurn());
		String move = Position.formatMove(x1,y1,x2,y2,pieceType,promOpt);
		if (session.isCpuGame())
			session.onLocalMove(move, notification, pendingTime);
		else
			session.submitMove(move, notification, pendingTime);
	}

	/**
	 * With six sounds, a move at least 1000 ms after the last one picks one at random;
	 * Math.random()*6 lies in [0,6), giving index 0..5; quicker moves use the first.
	 */
	private void playKomaSfx(long elapse) {
		if (!prefs.getBoolean("gameSFX", true))
			return;
		if (soundPool == null || soundIds==null || !soundLoaded)
			return;
		int soundId;
		if (sessionManager.komaoto==0) {
			soundId = R.raw.koma6;
		} else {
			int[] ids = new int[6];
			ids[0] = R.raw.shogikoma2_;
			ids[1] = R.raw.shogikoma3_;
			ids[2] = R.raw.shogikoma5_;
			ids[3] = R.raw.shogikoma7_;
			ids[4] = R.raw.shogikoma8_;
			ids[5] = R.raw.shogikoma11_;
			if (elapse>=1000) {
				int n = ids.length;
				soundId = ids[(int)(Math.random()*n)];
			} else {
				soundId = ids[0];
			}
		}
		soundPool.play(soundIds.get(soundId), 1f, 1f, 1, 0, 1f);
	}

	/**
	 * Deferred until the board has a size; 0 clears the status line.
	 */
	private void showWatchers(int n) {
		if (!board.hasSize()) {
			pendingWatchers = n;
			return;
		}
		pendingWatchers = -1;
		if (screenLayout == R.layout.game_position
				|| screenLayout == R.layout.game_watch) {
			String str = n == 0 ? "" : getString(R.string.watchers, n);
			statusText.setText(str);
		}
	}

	/**
	 * Shows the error code at most once per DISCONNECT_ALERT_INTERVAL and clears any queued toast.
	 */
	private void showConnectionError(int count) {
		long now = Utils.now();
		if (disconnectAlertTime == 0
				|| now - disconnectAlertTime > DISCONNECT_ALERT_INTERVAL) {
			disconnectAlertTime = now;
			String str = getString(R.string.disconnected_errorcode_format, count);
			errorDialog.setMessage(str);
			errorDialog.show();
			cancelToast();
		}
	}

	@Override
	protected void handleUnknownError(String msgBody) {
		// Finds "require_rating:<type>:<digits>" anywhere in the message;
		// "require_rating:abc:1500" gives type "abc" and rating 1500, and messages without it are
		// ignored.
		String pattern = "require_rating:([^:]+):([0-9]+)";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(msgBody);
		if (m.find()) {
			String gtype = m.group(1);
			int rating = Integer.parseInt(m.group(2));
			String gameTypeName = GameTypeStrings.getGameTypeLongName(this, gtype);
			String msg = getString(R.string.require_rating_format, gameTypeName, rating);
			Utils.showTitledMessage(this, 0, msg);
		}
	}

	public void onClickReport(View view) {
		Intent intent = new Intent(this, ReportActivity.class);
		// mySide()^1 is the opponent's index, so this relies on the user being a player.
		Player player = session.game.players[mySide()^1];
		intent.putExtra("opponentId", player.id);
		intent.putExtra("opponentName", player.name);
		intent.putExtra("gtype", session.game.gtype);
		intent.putExtra("gameId", session.game.id);
		startActivity(intent);
	}

	/**
	 * Shows both players before the first move; it closes itself after 3500 ms, and resultShownAt
	 * holds the clocks until 4000 ms after it appeared.
	 */
	private void showMatchInfoDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		dialog.setContentView(R.layout.game_game);

		TextView senteName = (TextView) dialog.findViewById(R.id.sente_name);
		TextView goteName = (TextView) dialog.findViewById(R.id.gote_name);
		TextView senteDan = (TextView) dialog.findViewById(R.id.sente_dan);
		TextView goteDan = (TextView) dialog.findViewById(R.id.gote_dan);
		TextView senteRating = (TextView) dialog.findViewById(R.id.sente_rating);
		TextView goteRating = (TextView) dialog.findViewById(R.id.gote_rating);
		ImageView senteAvatar = (ImageView) dialog.findViewById(R.id.avatar0);
		ImageView goteAvatar = (ImageView) dialog.findViewById(R.id.avatar1);
		TextView handicapLabel = (TextView) dialog.findViewById(R.id.handicap_type_label);
		Button btn = (Button) dialog.findViewById(R.id.close_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// Each side's details are hidden when that side is the user's opponent, the options are
		// set and the game is live; names stay visible in friend games.
		boolean hideRating0 = sessionManager.hideOpponentStats && !session.game.finished && mySide()==GOTE;
		boolean hideRating1 = sessionManager.hideOpponentStats && !session.game.finished && mySide()==SENTE;
		boolean hideName0 = sessionManager.hideOpponentName && session.game.phrase==null && !session.game.finished && mySide()==GOTE;
		boolean hideName1 = sessionManager.hideOpponentName && session.game.phrase==null && !session.game.finished && mySide()==SENTE;
		senteName.setText(hideName0 ? Utils.getPlaceholder() : session.game.players[0].name);
		senteDan.setText(hideRating0 ? "-" : Utils.getDanName(this, session.game.players[0].dan, false));
		senteRating.setText(hideRating0 ? "-" : ""+(int)session.game.players[0].rating);
		senteAvatar.setImageResource(AvatarResources.getIconResId(this, session.game.players[0].avatar));
		if (!hideRating0)
			senteName.setTextColor(Utils.getColorInt(Utils.getRatingColorName(session.game.players[0].rating)));
		goteName.setText(hideName1 ? Utils.getPlaceholder() : session.game.players[1].name);
		goteDan.setText(hideRating1 ? "-" : Utils.getDanName(this, session.game.players[1].dan, false));
		goteRating.setText(hideRating1 ? "-" : ""+(int)session.game.players[1].rating);
		goteAvatar.setImageResource(AvatarResources.getIconResId(this, session.game.players[1].avatar));
		if (!hideRating1)
			goteName.setTextColor(Utils.getColorInt(Utils.getRatingColorName(session.game.players[1].rating)));

		String type = session.game.position.handicap;
		if (type!=null) {
			String typeString = GameTypeStrings.getHandicapName(this, type);
			handicapLabel.setText(typeString);
		} else {
			handicapLabel.setText("");
		}

		dialog.show();
		final Handler handler = new Handler();
		Timer timer = new Timer(false);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
			}
		};
		timer.schedule(task, 3500);
		resultShownAt = System.currentTimeMillis();
	}

	/**
	 * The finish digit picks the text: 1 resign, 2 time-up, 3 disconnect, 4 perpetual check, 5
	 * try, 7 illegal-move limit, anything else plain.
	 */
	private static int winResultRes(int fin) {
		return fin==1 ? R.string.you_win_resign : 
			(fin==2 ? R.string.you_win_timeup : 
				(fin==3 ? R.string.you_win_disconnect : 
					(fin==5 ? R.string.you_win_try : 
						(fin==7 ? R.string.you_win_illegal_limit_exceeded :
							(fin==4 ? R.string.you_win_perpetual_check :
						R.string.you_win)))));
	}

	private static int loseResultRes(int fin) {
		return fin==1 ? R.string.you_lose_resign : 
			(fin==2 ? R.string.you_lose_timeup : 
				(fin==3 ? R.string.you_lose_disconnect : 
					(fin==5 ? R.string.you_lose_try : 
						(fin==7 ? R.string.you_lose_illegal_limit_exceeded :
							(fin==4 ? R.string.you_lose_perpetual_check :
					R.string.you_lose)))));
	}
	/**
	 * Same finish mapping as winResultRes, worded for watchers by winning side: w 0 for side 0,
	 * any other value for side 1.
	 */
	private static int senteOrGoteWinRes(int w, int fin) {
		return w==0 ? (fin==1 ? R.string.sente_wins_resign : 
			(fin==2 ? R.string.sente_wins_timeup : 
				(fin==3 ? R.string.sente_wins_disconnect : 
					(fin==5 ? R.string.sente_wins_try : 
						(fin==7 ? R.string.sente_wins_illegal_limit_exceeded :
						  (fin==4 ? R.string.sente_wins_perpetual_check :
                            R.string.sente_wins))))))
            : (fin==1 ? R.string.gote_wins_resign :
                (fin==2 ? R.string.gote_wins_timeup :
                    (fin==3 ? R.string.gote_wins_disconnect :
                        (fin==5 ? R.string.gote_wins_try :
                            (fin==7 ? R.string.gote_wins_illegal_limit_exceeded :
                              (fin==4 ? R.string.gote_wins_perpetual_check :
					R.string.gote_wins))))));
	}
	/**
	 * Draw finish 1 means repetition, 2 too long, and any other value a plain draw.
	 */
	private static int drawResultRes(int fin) {
		return fin==1 ? R.string.draw_repetition :
            (fin==2 ? R.string.draw_too_long : R.string.draw);
    }    

}
