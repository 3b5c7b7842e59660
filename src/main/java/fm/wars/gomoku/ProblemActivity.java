/*
 * Runs one board problem: the problem data from the launching intent is loaded into a MoveTree,
 * moveIndex names the current node, and rebuildBoard reloads the shared Position gameState from
 * that node. A touch is screened by checkMove, tested on the position by tryMove and matched to a
 * child of the current node. A match advances, and MoveDelayTask plays the tree's reply 400 ms
 * later. A miss is drawn on the board and then undone. Reaching a node with no reply marks the
 * problem solved and shows the success dialog and ads. Every redraw goes through refreshBoard,
 * which waits until the board view has a size.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;

import fm.wars.shogiquest.R;

import java.util.Timer;
import java.util.TimerTask;

public class ProblemActivity extends BaseActivity implements BoardView.BoardListener {
  private String problemId;
  private int level;
  /**
   * Move tree of the problem, addressed by int node index; index 0 is where play starts (onCreate
   * and onClickKifFirst set it), and child lookups give a positive index when a child exists.
   */
  private MoveTree solver;
  /**
   * Package-visible so MoveApplyRunnable can set it when the delayed reply lands; gameState
   * follows it only when rebuildBoard runs.
   */
  int moveIndex;
  Position gameState;
  ProblemRepository store;
  /**
   * Set when refreshBoard ran before the board had a size; the post queued in initViews then
   * repeats the redraw once layout is done.
   */
  private boolean redrawPending = false;

  private TextView commentView;
  private BoardView boardView;
  private StandView firstStand;
  private StandView secondStand;
  private Button firstButton;
  private Button prevButton;
  private TextView currentMoveView;
  private Dialog promotionDialog;
  private Button promoteButton;
  private Button notPromoteButton;
  private Button cancelButton;
  private SoundPool soundPool;
  private SparseIntArray soundIds;
  private AdView adView;
  private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    store = ProblemRepository.getInstance();
    store.init(this);

    initViews();

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // At most 4 sounds play at once; soundIds maps each raw resource id to the sample id returned
    // by load, which is what playMoveSound and playDecisionSound look up.
    soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
      @Override
      public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
      }
    });

    soundIds = new SparseIntArray();
    soundIds.put(R.raw.koma6, soundPool.load(this, R.raw.koma6, 1));
    soundIds.put(R.raw.decision3, soundPool.load(this, R.raw.decision3, 1));


    // Extras written by ProblemsListActivity.onClickSolve: the serialized problem, its id for
    // markSolved, and the level (0 when absent).
    Intent intent = getIntent();
    String problemBin = intent.getStringExtra("problem");
    problemId = intent.getStringExtra("id");
    level = intent.getIntExtra("level", 0);

    // Tree and position must exist before onStart, whose rebuildBoard reads both.
    solver = new MoveTree();
    solver.loadTree(problemBin);
    moveIndex = 0;
    gameState = new Position();

    setupAds();
    loadInterstitialAd();
  }

  private void setupAds() {
    adView = (AdView) findViewById(R.id.adView);

    // アドサイズの変更
    ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
    // The banner is given the smart-banner height in pixels for this screen before the request is
    // made.
    int adHeight = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
    layoutParams.height = adHeight;
    adView.setLayoutParams(layoutParams);

    // 広告リクエストの作成
    AdConsent adHelper = new AdConsent(this);

    // 広告のロード
    adView.loadAd(adHelper.buildAdRequest());

    // 最初は非表示にしておく
    adView.setVisibility(View.INVISIBLE);
  }

  private void loadInterstitialAd() {
    // Loaded only here, from onCreate; the callbacks clear the field when loading fails, when the
    // ad is dismissed or when it fails to show, so one loaded ad is shown at most once per
    // activity instance and later OK taps in showCorrectDialog show nothing.
    com.google.android.gms.ads.interstitial.InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new com.google.android.gms.ads.AdRequest.Builder().build(),
    new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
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
          }
        });
      }
    });
  }

  void initViews() {
    setContentView(R.layout.activity_problem);

    commentView = (TextView) findViewById(R.id.comment);
    boardView = (BoardView)findViewById(R.id.board);
    firstStand = (StandView) findViewById(R.id.stand0);
    secondStand = (StandView) findViewById(R.id.stand1);
    firstButton = (Button)findViewById(R.id.kif_first);
    prevButton = (Button)findViewById(R.id.kif_prev);
    currentMoveView = (TextView)findViewById(R.id.current_move);

    boardView.setup(firstStand, secondStand, UserState.getInstance().boardAndStones);

    // Posted so it runs after the first layout pass: the content is made fully opaque only here,
    // and a refreshBoard that was deferred meanwhile is replayed.
    boardView.post(new Runnable() {
      @Override
      public void run() {
        boardView.layoutBoard();

        ConstraintLayout contentView = (ConstraintLayout) findViewById(R.id.content);
        contentView.setAlpha(1.0f);

        if (redrawPending) {
          refreshBoard();
        }
      }
    });
  }

  /**
   * Builds a fresh dialog on each onStart, and onStop disposes of it; it is not shown here. The
   * buttons get 12% of the screen width with a 98:106 width-to-height ratio, e.g. a 1000 px wide
   * screen gives 120 x 129 px.
   */
  private void showPromotionDialog() {
    promotionDialog = new Dialog(this);
    promotionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    promotionDialog.setContentView(R.layout.promotion_popup);
    promoteButton = (Button)promotionDialog.findViewById(R.id.promote_button);
    notPromoteButton = (Button)promotionDialog.findViewById(R.id.not_promote_button);
    cancelButton = (Button)promotionDialog.findViewById(R.id.cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        promotionDialog.dismiss();
      }
    });

    float space = MainActivity.getScreenWidth(this) * 0.12f;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)space, (int)(space * 106f / 98f));
    promoteButton.setLayoutParams(params);
    notPromoteButton.setLayoutParams(params);

  }


  /**
   * The null check lets onStop run when no dialog exists, and clearing the field lets the next
   * onStart build a new one.
   */
  private void dismissPromotionDialog() {
    if (promotionDialog != null) {
      promotionDialog.dismiss();
      promotionDialog = null;
    }
  }

  /**
   * Disabled while the delayed reply is pending and enabled again when it lands; refreshBoard
   * later re-derives both buttons from moveIndex.
   */
  void enableNavButtons() {
    firstButton.setEnabled(true);
    prevButton.setEnabled(true);
  }

  void disableNavButtons() {
    firstButton.setEnabled(false);
    prevButton.setEnabled(false);
  }

  void updateNavButtons() {
    firstButton.setEnabled(moveIndex > 0);
    prevButton.setEnabled(moveIndex > 0);
  }

  /**
   * Takes model coordinates, where rows 1–9 are the board and rows 0 and 10 are the two stands.
   * Only side 0 (even ply) may select at all, and its stand is row 0, so row 10 is refused. On a
   * stand row any positive squareAt value allows selection; on the board the piece must belong to
   * the side to move.
   */
  private boolean isSelectable(int row, int col) {
    if (row < 0 || col < 0 || row > 10 || col > 9) {
      return false;
    }
    Position b = gameState;
    int side = b.ply & 1;
    if (side == 1) {
      return false;
    }
    if (side == 0 && row == 10 ||
      side == 1 && row == 0) {
      return false;
    }

    if (row == 0 || row == 10) {
      return b.squareAt(row, col) > 0;
    }
    return (side == Position.sideOf(b.squareAt(row, col)));
  }

  void clearSelection() {

  }

  /**
   * Returns 0 when the move cannot be made, otherwise the code from canDropPiece or attackType.
   * onMoveTo treats 3 as a promotion choice and any other non-zero value mt as promote flag mt -
   * 1.
   */
  private int checkMove(int row0, int col0, int row1, int col1) {
    // 移動元がおかしい
    if (row0 < 0 || row0 > 10) {
      return 0;
    }

    // 移動先がおかしい
    if (row1 < 1 || row1 > 9 || col1 < 1 || col1 > 9) {
      return 0;
    }

    Position b = gameState;
    int side = b.ply & 1;

    // For a drop, col0 names the piece kind in hand (1–7). It must come from the mover's stand
    // (row 0 for side 0, row 10 for side 1), at least one such piece must be in hand, and the
    // target square must be empty.
    if (row0 == 0 || row0 == 10) {
      if (col0 < 1 || col0 > 7) {
        return 0;
      }
      if (side == 0 && row0 == 10 ||
        side == 1 && row0 == 0) {
        return 0;
      }
      if (b.handCount(side, col0) <= 0) {
        return 0;
      }
      if (gameState.squareAt(row1, col1) != 0) {
        return 0;
      }
      return gameState.canDropPiece(side, col0, row1, col1);
    }

    if (row0 < 1 || row0 > 9 || col0 < 1 || col0 > 9) {
      return 0;
    }

    // For a board move the source must hold the mover's piece and the target must not hold another
    // of the mover's pieces; the low 4 bits of the source square are passed to attackType as the
    // piece.
    int sq0 = b.squareAt(row0, col0);

    if (side != Position.sideOf(sq0)) {
      return 0;
    }

    if (side == Position.sideOf(gameState.squareAt(row1, col1))) {
      return 0;
    }

    return gameState.attackType(side, sq0 & 0xf, row0, col0, row1, col1);
  }

  /**
   * With retry, OK undoes two plies, the tree's reply and the player's move, e.g. from the node at
   * ply 2 back to ply 0. Without it moveIndex stays, and rebuildBoard just reloads that node,
   * erasing the wrong move that applyMove drew.
   */
  void showIncorrectDialog(final boolean retry) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.app_name);
    builder.setMessage(R.string.incorrect);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (retry) {
          moveIndex = solver.parentOf(moveIndex);
          moveIndex = solver.parentOf(moveIndex);
        }
        rebuildBoard();
        refreshBoard();
      }
    });
    builder.show();
  }

  void showCorrectDialog(String label, int level) {
    // The Handler is bound to the calling UI thread so the timer's background thread can hand the
    // dialog back to it. The banner shows at once; the sound and the dialog follow 800 ms later.
    final Handler handler = new Handler();
    final ProblemActivity activity = this;
    adView.setVisibility(View.VISIBLE);
    new Timer(false).schedule(new TimerTask() {
      @Override
      public void run() {
        handler.post(new Runnable() {
          @Override
          public void run() {
            playDecisionSound();

            String message = getString(R.string.correct) + "\n\n" +
              label;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (interstitialAd != null) {
                  interstitialAd.show(ProblemActivity.this);
                }
              }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

          }
        });
      }
    }, 800);
  }

  @Override
  protected void showToast(int stringResId) {
    Toast toast = Toast.makeText(this, stringResId, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  /**
   * Runs on the UI thread once the tree's reply is the current node. If the tree has no further
   * player move after that reply, the line ends on the opponent's move, so it counts as wrong and
   * the retry dialog steps back two plies.
   */
  void checkSolved() {
    enableNavButtons();
    rebuildBoard();
    refreshBoard();

    if (solver.firstChild(moveIndex) > 0) {
      // 次の指し手があるならばそのまま続行
      return;
    }

    clearSelection();
    // 不正解
    showIncorrectDialog(true);
  }

  /**
   * The wrong move is drawn on gameState directly, outside the tree; the dialog's OK then rebuilds
   * from the unchanged moveIndex and so removes it again.
   */
  void applyMove(final int row0, final int col0,
                 final int row1, final int col1,
                 final int sq0, final int promote) {
    playMoveSound();
    gameState.makeMoveFor(row0, col0, row1, col1, sq0, promote);
    refreshBoard();
    showIncorrectDialog(false);
  }

  private void playMoveSound() {
    soundPool.play(soundIds.get(R.raw.koma6), 1.0f, 1.0f, 1, 0, 1.0f);
  }

  private void playDecisionSound() {
    soundPool.play(soundIds.get(R.raw.decision3), 1.0f, 1.0f, 1, 0, 1.0f);
  }

  /**
   * Called after moveIndex has been set to the player's correct move. If the tree has a reply,
   * navigation is locked and MoveDelayTask applies it 400 ms later through this thread's handler.
   * Otherwise the player's move ended the line, so the problem is marked solved and the success
   * dialog shows this node's label.
   */
  void advanceMove() {
    rebuildBoard();
    refreshBoard();

    int targetIndex;
    targetIndex = solver.firstChild(moveIndex);

    if (targetIndex > 0) {
      disableNavButtons();

      // 次の指し手まで1テンポ遅らせる
      final Handler handler = new Handler();
      new Timer(false).schedule(new MoveDelayTask(this, handler, targetIndex), 400);

    }
    else {
      store.markSolved(problemId);
      // 解けた
      showCorrectDialog(solver.getLabel(moveIndex), level);
    }
  }

  /**
   * redrawPending makes the post in initViews repeat a redraw that came too early. The comment
   * area always shows the root label, whatever node is current, and the move counter shows the
   * ply.
   */
  void refreshBoard() {
    if (!boardView.hasSize()) {
      redrawPending = true;
      return;
    }
    redrawPending = false;
    updateNavButtons();

    currentMoveView.setText("" + gameState.ply);

    commentView.setText(solver.getRootLabel());
    boardView.updateBoard(gameState);
  }

  /**
   * Reloads gameState from the tree at moveIndex. The move sound plays only when the reload moved
   * exactly one ply forward, e.g. from ply 0 to 1 after a correct move or from 1 to 2 when the
   * reply lands, and not on jumps back.
   */
  void rebuildBoard() {
    int ply = gameState.ply;
    gameState.loadPosition(solver, moveIndex);
    if (gameState.ply == ply + 1) {
      playMoveSound();
    }
  }

  /**
   * Shared by board and stand touch-downs; view row index 10 is ignored before conversion. With a
   * selection, a move that fails checkMove drops it, and a legal one keeps it for onMoveTo;
   * without one, the square is selected if isSelectable allows.
   */
  private void onBoardTap(int rowIndex, int colIndex) {
    if (rowIndex == 10) {
      return;
    }

    Segment.Point position = boardView.toPosition(rowIndex, colIndex);

    if (boardView.hasSelection()) {
      Segment.Point from = boardView.getSelected();
      if (checkMove(from.row, from.col, position.row, position.col) == 0) {
        boardView.clearSelection();
      }
    }
    else {
      if (isSelectable(position.row, position.col)) {
        boardView.select(rowIndex, colIndex);
      }
    }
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
  public void onSelect(int rowIndex, int colIndex) {
    Segment.Point position = boardView.toPosition(rowIndex, colIndex);
    if (isSelectable(position.row, position.col)) {
      boardView.select(rowIndex, colIndex);
    }
  }

  /**
   * An mt of 3 opens the promotion chooser, which tries the move with promote 1 or 0; otherwise mt
   * - 1 is the flag, so 1 gives 0 and 2 gives 1. The selection is cleared in every case, including
   * when checkMove returns 0.
   */
  @Override
  public void onMoveTo(int rowIndex, int colIndex) {
    final Segment.Point position = boardView.toPosition(rowIndex, colIndex);
    final Segment.Point from = boardView.getSelected();
    int mt = checkMove(from.row, from.col, position.row, position.col);

    if (mt != 0) {
      if (mt == 3) {
        // board is indexed [col][row]; the low 3 bits give the piece shown in the chooser.
        int sq0 = gameState.board[from.col][from.row] & 7;
        boardView.showPromotion(sq0, rowIndex, colIndex, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            tryMove(from.row, from.col, position.row, position.col, 1);
          }
        }, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            tryMove(from.row, from.col, position.row, position.col, 0);
          }
        });
      }
      else {
        tryMove(from.row, from.col, position.row, position.col, mt - 1);

      }
    }
    boardView.clearSelection();
  }

  @Override
  public void onMove(int rowIndex, int colIndex) {

  }

  @Override
  public void onDown(int rowIndex, int colIndex) {
    onBoardTap(rowIndex, colIndex);
  }

  @Override
  public void onStandDown(int rowIndex, int colIndex) {
    onBoardTap(rowIndex, colIndex);
  }

  @Override
  public void onStandDrop(int rowIndex, int colIndex) {
    Segment.Point position = boardView.toPosition(rowIndex, colIndex);
    if (isSelectable(position.row, position.col)) {
      boardView.select(rowIndex, colIndex);
    }
  }

  /**
   * A drop is identified by its stand column and a board move by the source square's value, and
   * that same sq0 is matched against the tree. evaluateMove results 2, 3, 5 and 7 refuse the move
   * with a toast and leave everything unchanged; any other result goes on to the tree lookup.
   */
  private void tryMove(final int row0, final int col0,
                       final int row1, final int col1, final int promote) {
    int sq0 = row0 == 0 || row0 == 10 ? col0 : gameState.squareAt(row0, col0);
    int result = gameState.evaluateMove(sq0, row0, col0, row1, col1, promote, 0);

    if (result == 3) {
      showToast(R.string.check_not_resolved);
      return;
    }
    if (result == 2) {
      showToast(R.string.suicide);
      return;
    }
    if (result == 7) {
      showToast(R.string.mate_by_pawn_is_illegal);
      return;
    }

    if (result == 5) {
      showToast(R.string.perpetual_check_is_illegal);
      return;
    }

    // 次の指し手に進む
    int targetIndex = solver.findChildByMove(moveIndex, row0, col0, row1, col1, sq0, promote);
    if (targetIndex > 0) {
      moveIndex = targetIndex;
      advanceMove();
    }
    else {
      // 不正解の動き
      clearSelection();
      applyMove(row0, col0, row1, col1, sq0, promote);
    }
  }

  /**
   * Hints are given only when side 0 is to move. The chosen node becomes current, and advanceMove
   * runs as for a correct move, including the delayed reply or the solved path; a negative index
   * means there is nothing to suggest.
   */
  public void onClickHint(View view) {
    int player = gameState.currentSide();
    if (player != 0) {
      return;
    }
    clearSelection();

    int targetIndex = solver.nextMoveChild(moveIndex);

    if (targetIndex >= 0) {
      moveIndex = targetIndex;
      advanceMove();
    }
    else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.app_name);
      builder.setMessage(R.string.no_correct_moves);
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      builder.create().show();
    }
  }

  public void onClickKifFirst(View view) {
    moveIndex = 0;
    rebuildBoard();
    refreshBoard();
  }

  /**
   * Steps back one node, and one more if that leaves side 1 to move, so the player always lands on
   * their own turn, e.g. from ply 4 to 3, which is odd, and on to 2.
   */
  public void onClickKifPrev(View view) {
    moveIndex = solver.parentOf(moveIndex);
    rebuildBoard();
    if ((gameState.ply & 1) != 0) {
      moveIndex = solver.parentOf(moveIndex);
      rebuildBoard();
    }
    refreshBoard();
  }

  /**
   * Rebuilding here keeps the board in step with moveIndex each time the activity becomes visible;
   * refreshBoard waits if layout is not done yet.
   */
  @Override
  protected void onStart() {
    super.onStart();

    showPromotionDialog();

    rebuildBoard();
    refreshBoard();
  }

  @Override
  protected void onStop() {
    super.onStop();

    dismissPromotionDialog();
  }

  @Override
  protected void onDestroy() {
    // The pool is released before the base teardown, so no sound may be played after this.
    soundPool.release();
    super.onDestroy();
  }

}
