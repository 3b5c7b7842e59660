/*
 * Draws a 9x9 board of piece ImageViews and two stands of held pieces with counts, turns touches
 * into listener callbacks, and shows a promotion dialog, short-lived labels and a win or loss
 * animation. The host calls setup once to load drawables and build the dialog, then layoutBoard
 * once the view has a size, then updateBoard with each Position. updateBoard compares the Position
 * with the views already placed and adds, replaces or removes only what differs. Screen
 * coordinates run left to right as seen, and flipIndex mirrors them when flipped is set, so
 * updateBoard and toPosition are where screen and position coordinates meet. Touches reach the
 * hosting context, cast to BoardListener, while select and clearSelection keep a highlighted
 * selection in screen coordinates.
 */
package fm.wars.gomoku;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fm.wars.shogiquest.R;

/**
 * Also receives touches from both stand views through onStandTouched, once setup has registered it
 * as their delegate.
 */
public class BoardView extends RelativeLayout implements StandView.TouchDelegate {

    /**
     * Board callbacks get the screen column, then the screen row, each 1 to 9; the stand callbacks
     * get the side times 10 (0 or 10), then the stand slot; onNext and onPrevious fire on any tap
     * released in the right or left area.
     */
    public interface BoardListener {
        public void onSelect(int rank, int file);
        public void onMoveTo(int rank, int file);
        public void onDown(int rank, int file);
        public void onMove(int rank, int file);
        public void onStandDown(int type, int owner);
        public void onStandDrop(int type, int owner);
        public void onAnimationDone();
        public void onNext();
        public void onPrevious();
    }

    // frame cols/rows left to right from frame perspective
    // if view flipped then rectangle rows/cols  are from right to left
    private BoardListener listener;
    /**
     * When true, squares are mirrored through flipIndex, stand rows swap between ownStand and
     * oppStand, and pieces use the other side's image set; it takes effect only on the next
     * updateBoard.
     */
    public boolean flipped = false;
    /**
     * Stays 0 until layoutBoard runs, which is what hasSize reports; all other geometry is derived
     * from it and boardHeight.
     */
    private int boardWidth = 0;
    private int boardHeight;
    /**
     * The grid is 9/9.2 of the view, leaving a margin of 0.1 cell on each side, and
     * originX/originY are that margin in pixels.
     */
    private float originX, originY, gridWidth, gridHeight;
    private float cellWidth, cellHeight;

    /**
     * Stand cells are the same size as board cells, with the origin at the stand view's own
     * top-left corner.
     */
    private float standOriginX, standOriginY, standCellWidth, standCellHeight;
    /**
     * Indexed [row-1][column-1] in screen coordinates; an entry is null for an empty square with
     * no highlight.
     */
    private ImageView[][] boardPieces;
    /**
     * Indexed [shown stand: 0 own, 1 opponent][piece type-1]; the matching standCounts entry
     * exists only while that count is 2 or more.
     */
    private ImageView[][] standPieces;
    private TextView[][] standCounts;

    /**
     * pieceIcons holds one side's images for the promotion dialog, by piece type; pieceDrawables
     * is [image set][piece type].
     */
    private Drawable[] pieceIcons;
    private Drawable[][] pieceDrawables;
    private Drawable standNumBackground;

    /**
     * Cell of the latest ACTION_DOWN on the board or a stand, as (column, row) or (side*10, slot);
     * an ACTION_UP acts only where it matches, so a drag that ends elsewhere is not a tap.
     */
    Segment.Point lastDown;
    /**
     * Held in screen coordinates, with the column or stand marker in row and the row or slot in
     * col; null means nothing is selected.
     */
    Segment.Point selected;

    private TextView topLabel, bottomLabel;
    /**
     * Each handler holds the pending 500 ms removal of its label, so clearLabels can cancel it.
     */
    private Handler topLabelHandler, bottomLabelHandler;
    private int labelWidth, labelHeight;

    private Context context;
    private Dialog promotionDialog;
    private Button promoteButton, notPromoteButton, cancelButton;

    StandView ownStand;
    StandView oppStand;

    /**
     * Both colours have alpha 0x80, so the piece image shows through the tint.
     */
    private final int highlightColor = Color.parseColor("#80006ffd");
    private final int lastMoveColor = Color.parseColor("#80ff4040");

    /**
     * Chooses one of three image sets (0, 1, anything else) and, in setup and updateBoard, the
     * stand and count styling.
     */
    int variant;

    Drawable winDrawable, lossDrawable;
    /**
     * Bitmap pixel sizes, used only for the aspect ratio of the result image in animateResult.
     */
    int winWidth, winHeight, lossWidth, lossHeight;

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // The hosting context must implement BoardListener, otherwise this cast throws
        // ClassCastException when the view is inflated.
        listener = (BoardListener) context;
	}

    // convert frame (left-to-right) column to rectangle column
    private int flipIndex(int i) {
        // Maps 1..9 to 9..1 and swaps 0 with 10 when flipped, e.g. 1 becomes 9 and 0 becomes 10;
        // otherwise the index is returned unchanged.
        return flipped ? (10-i) : i;
    }

    // squares from frame perspective (left to right index)
    private boolean updateBoardCell(int rank, int file, int value, boolean highlight) {

        // Brings one square's view in line with value, with rank as screen column (x) and file as
        // screen row (y); returns true only when a view was added, so removing a piece alone
        // returns false.
        boolean redraw = false;
        ImageView piece = boardPieces[file-1][rank-1];
        int owner = Position.sideOf(value);
        // The tag and the image type come from the side-toggled value when flipped, so the same
        // piece gets a different tag after flipping.
        int tagValue = flipped ? Position.toggleSide(value) : value;
        int t = Position.stripFlag(tagValue);

        // An empty square drops any existing view, whether a piece or an earlier highlight-only
        // view.
        if (value == 0) {
            // if no piece on square, remove view
            if (piece != null) {
                removeView(piece);
                boardPieces[file-1][rank-1] = null;
            }
            // and if highlight then add dummy piece
            if (highlight) {
                // Highlight-only view tagged 0; the next update for this square removes it if the
                // square is still empty, or compares tag 0 with the new piece's tag.
                ImageView lastMove = new ImageView(context);
                lastMove.setBackground(new ColorDrawable(lastMoveColor));
                lastMove.setTag(0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)cellWidth, (int)cellHeight);
                // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. originX 10,
                // cellWidth 100, rank 3: 10.5 + 200 = 210.5, giving 210.
                layoutParams.leftMargin = (int) (0.5 + originX + (rank - 1) * cellWidth);
                layoutParams.topMargin = (int) (0.5 + originY + (file - 1) * cellHeight);
                addView(lastMove, layoutParams);
                boardPieces[file-1][rank-1] = lastMove;
                redraw = true;
            }
        } else {
            // a piece tag is the flipped piece type, ie. as viewed from 0 side of board
            if (piece == null || ((Integer) piece.getTag()) != tagValue) {
                // if piece view not equal piece on square
                // remove existing piece and add piece view representing new value
                if (piece != null) {
                    removeView(piece);
                    boardPieces[file-1][rank-1] = null;
                    redraw = true;
                }
                // Reached only when the tag differs, so an unchanged piece keeps its view and only
                // its background is updated below.
                piece = new ImageView(context);
                // When flipped, each piece is drawn with the opposite owner's image set, so the
                // side at the bottom of the screen always uses set 0.
                piece.setImageDrawable(pieceDrawables[(flipped ? (1 - owner) : owner)][t]);
                piece.setTag(tagValue);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)cellWidth, (int)cellHeight);
                layoutParams.leftMargin = (int)(0.5 + originX + (rank - 1) * cellWidth);
                layoutParams.topMargin = (int)(0.5 + originY + (file - 1) * cellHeight);
                addView(piece, layoutParams);
                boardPieces[file-1][rank-1] = piece;
                redraw = true;
            }
            // and if highlight then set background for view representing piece on square
            // or if not highlight clear background
            if (highlight) {
                // Clearing the background in the else branch also removes a selection highlight
                // that select placed on this square.
                piece.setBackground(new ColorDrawable(lastMoveColor));
            } else {
                // On API levels below 16, a transparent ColorDrawable is used instead of a null
                // background.
                if (Build.VERSION.SDK_INT >=16 ) {
                    piece.setBackground(null);
                } else {
                    piece.setBackground(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        }
        return redraw;
    }

    /**
     * Must run before showPromotion, which needs these button fields; setup calls it.
     */
    private void setupPromotionDialog() {
        promotionDialog = new Dialog(context);
        promotionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        promotionDialog.setContentView(R.layout.promotion_popup);
        // Not cancelable, so back and outside touches do nothing and only the three buttons close
        // the dialog.
        promotionDialog.setCancelable(false);
        promotionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(160, 243, 255, 255)));
        promoteButton = (Button) promotionDialog.findViewById(R.id.promote_button);
        notPromoteButton = (Button) promotionDialog.findViewById(R.id.not_promote_button);
        cancelButton = (Button) promotionDialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog without calling either listener given to showPromotion.
                promotionDialog.dismiss();
            }
        });
    }

    private int columnAt(final float x) {
        // Math.floor keeps touches left of the grid off the board, e.g. originX 10, cellWidth 100:
        // x 255 gives floor(2.45)+1 = 3, while x 5 gives floor(-0.05)+1 = 0, where a plain int
        // cast would give 1.
        return (int) Math.floor((x - originX) / cellWidth) + 1;
    }
    private int rowAt(final float y) {
        // Same mapping as columnAt on the vertical axis, with originY and cellHeight.
        return (int) Math.floor((y - originY) / cellHeight) + 1;
    }

    private boolean isLeftArea(final float x) {
        // Measured against the whole view width, so it overlaps the first board columns, e.g.
        // width 920 means x below 10 + 276 = 286.
        return (x - originX < boardWidth * 0.3);
    }
    private boolean isRightArea(final float x) {
        // With width 920, x above 10 + 644 = 654 counts as the right area.
        return (x - originX > boardWidth * 0.7);
    }

    /**
     * Creates new label views each call; for a 920x920 board, labels are 511 wide (920/1.8) and 92
     * high.
     */
    private void initLabels(int boardWidth, int boardHeight) {
        topLabel = new TextView(context);
        bottomLabel = new TextView(context);
        topLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        bottomLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        topLabel.setTextColor(Color.WHITE);
        bottomLabel.setTextColor(Color.WHITE);
        topLabel.setShadowLayer(1.5f, 2.0f, 2.0f, Color.BLACK);
        bottomLabel.setShadowLayer(1.5f, 2.0f, 2.0f, Color.BLACK);
        topLabel.setGravity(Gravity.CENTER);
        bottomLabel.setGravity(Gravity.CENTER);
        labelWidth = (int) (boardWidth / 1.8);
        labelHeight = boardHeight / 10;
        topLabel.setWidth(labelWidth);
        topLabel.setHeight(labelHeight);
        // Both label backgrounds are translucent, alpha 0x4d for the top label and 0x33 for the
        // bottom one.
        topLabel.setBackground(new ColorDrawable(0x4d008080));
        bottomLabel.setWidth(labelWidth);
        bottomLabel.setHeight(labelHeight);
        bottomLabel.setBackground(new ColorDrawable(0x33800000));
    }

    private void setStands(StandView own, StandView opp) {
        ownStand = own;
        oppStand = opp;
        // After this, touches on either stand arrive in onStandTouched.
        ownStand.setDelegate(this);
        oppStand.setDelegate(this);
    }

    public void clearSelection() {
        // A row of 0 or 10 marks a stand slot, where row/10 picks the stand and col the slot; any
        // other row is a board square.
        if (selected != null) {
            ImageView p;
            if (selected.row == 0 || selected.row == 10) {
                // drop
                p = standPieces[selected.row / 10][selected.col - 1];
            } else {
                // move
                p = boardPieces[selected.col - 1][selected.row - 1];
            }
                if (p != null) {
                    if (Build.VERSION.SDK_INT >= 16) {
                        p.setBackground(null);
                    } else {
                        p.setBackground(new ColorDrawable(Color.TRANSPARENT));
                    }
                }
        }
        selected = null;
    }

    public boolean updateBoard(Position position) {
        // Must follow setup, which allocates the view arrays, and layoutBoard, which sets cell
        // sizes; otherwise the arrays are null or every view has zero size.
        boolean redraw = false;
        ImageView p;
        TextView t_tv;
        // process board pieces
        for(int i=1; i<=9; i++) {
            for(int j=1; j<=9; j++) {
                // lastTo is compared in position coordinates, so the screen indices are passed
                // through flipIndex first.
                boolean highlight = (position.lastTo != null) && position.lastTo.matches(flipIndex(j), flipIndex(i));
                int value = position.board[flipIndex(i)][flipIndex(j)];
                // The loops run i over rows and j over columns, so j goes in as updateBoardCell's
                // rank (x) and i as its file (y).
                redraw |= updateBoardCell(j, i, value, highlight);
            }
        }
        // process stand pieces
        for(int i=0; i<2; i++) {
            // i is the position side; o is the stand shown on screen, swapped when flipped.
            int o = (flipped) ? (i^1) : i;
            RelativeLayout stand = (o==0) ? ownStand : oppStand;
            for(int j=1; j<=7; j++) {
                // The Position keeps held counts in second index 0 or 10 (side times 10), with the
                // piece type 1..7 as the first index.
                int n = position.board[j][i*10];
                p = standPieces[o][j-1];
                t_tv = standCounts[o][j-1];
                if (n > 0) {
                    // need to add a piece view
                    if (p == null) {
                        // A stand piece view is created once and keeps the image set it was made
                        // with; later passes only change its presence and count.
                        p = new ImageView(context);
                        p.setImageDrawable(pieceDrawables[o][j]);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) standCellWidth, (int) standCellHeight);
                        layoutParams.leftMargin = (int) (0.5 + standOriginX + (j - 1) * standCellWidth);
                        layoutParams.topMargin = (int) (standOriginY);
                        stand.addView(p, layoutParams);
                        standPieces[o][j-1] = p;
                    }
                    // A single piece shows no number, so a count label exists only from 2 upward.
                    if (n == 1) {
                        if (t_tv != null) {
                            stand.removeView(t_tv);
                            standCounts[o][j-1] = null;
                        }
                    } else {
                        if (t_tv == null) {
                            t_tv = new TextView(context);
                            // With 100-pixel stand cells and variant 0 or 2: width 45, text 25,
                            // and the label is max(45, 32) = 45 square; in other variants text 35
                            // gives max(45, 45) = 45.
                            int labelWidth = (int) (standCellWidth * 0.45); // at least wide enough for two figure number
                            int textSize =  (int)(standCellHeight * 0.25);
                            if (variant == 0 || variant == 2) {
                                t_tv.setTextColor(Color.WHITE);
                                t_tv.setBackground(standNumBackground);
                            } else {
                                t_tv.setTextColor(Color.WHITE);
                                t_tv.setBackground(new ColorDrawable(0x66ff0000));
                                textSize = (int)(standCellHeight * 0.35);
                            }
                            t_tv.setGravity(Gravity.CENTER);
                            t_tv.setTypeface(null, Typeface.BOLD);
                            t_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Math.max(labelWidth,(int)(textSize*1.3)),Math.max(labelWidth,(int)(textSize*1.3)));
                            // Places the label 0.45 cell right and half a cell down, so it
                            // overlaps the lower right of the piece.
                            layoutParams.leftMargin = (int) (0.5 + standOriginX + (j - 1) * standCellWidth + standCellWidth * 0.45 );
                            layoutParams.topMargin = (int) (standOriginY + standCellHeight * 0.5 );
                            stand.addView(t_tv, layoutParams);
                            standCounts[o][j-1] = t_tv;
                        }
                        // The text is set on every pass, so a changed count shows even when the
                        // label already exists.
                        t_tv.setText("" + n);
                    }
                } else {
                    // need to remove piece view if it exists, otherwise nop
                    if (p != null) {
                        // A count of 0 (or below) removes both the piece view and its count label
                        // from that stand.
                        stand.removeView(p);
                        standPieces[o][j-1] = null;
                    }
                    if (t_tv != null) {
                        stand.removeView(t_tv);
                        standCounts[o][j-1] = null;
                    }
                }
            }
        }

        // Reflects board squares only; stand changes never set redraw.
        return redraw;
    }

    // convert display coordinate into position coordinate (flipping if viewing opposite side)
    public Segment.Point toPosition(int rank, int file) {
        // The stand marker 0 or 10 swaps sides when flipped, but its slot is kept, e.g. flipped
        // (0, 3) becomes (10, 3) while square (2, 7) becomes (8, 3).
        int r = flipIndex(rank);
        int f = (rank == 0 || rank == 10) ? file : flipIndex(file);
        return new Segment.Point(r, f);
    }

    // implement StandView delegate
    @Override
    public void onStandTouched(int side, MotionEvent event) {
        // side*10 makes stand touches use the same 0/10 row marker as select and clearSelection.
        float x = event.getX();
        int r = side*10;
        // Same floor mapping as columnAt, with origin 0; the slot is not range-checked here.
        int f = (int)Math.floor((x - standOriginX) / standCellWidth) + 1;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onStandDown(r, f);
                lastDown = new Segment.Point(r, f);
                break;
            case MotionEvent.ACTION_UP:
                // A drop is offered only on a release in the pressed slot while nothing is
                // selected.
                if (lastDown.matches(r, f) && selected == null) {
                    listener.onStandDrop(r, f);
                }
                break;
        }
    }

    public void showLabel(int side, String text) {
        // Cancels pending removals and detaches both labels first; adding a view that still has a
        // parent throws, and an old timer could remove the new label early.
        clearLabels();
        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
        mParams.leftMargin = (boardWidth - labelWidth)/2;
        if (side == 0) {
            topLabel.setText(text);
            // For height 920 and labelHeight 92, the top label starts at 460 - 184 = 276 and the
            // bottom one at 460 + 92 = 552, both centred horizontally.
            mParams.topMargin = boardHeight / 2 - labelHeight * 2;
            addView(topLabel, mParams);
            // Removes the label after 500 ms unless clearLabels runs first.
            topLabelHandler = new Handler();
            topLabelHandler.postDelayed(new Runnable() {
                public void run() {
                    removeView(topLabel);
                }
            }, 500);
        } else {
            bottomLabel.setText(text);
            mParams.topMargin = boardHeight/2 + labelHeight;
            addView(bottomLabel, mParams);
            bottomLabelHandler = new Handler();
            bottomLabelHandler.postDelayed(new Runnable() {
                public void run() {
                    removeView(bottomLabel);
                }
            }, 500);
        }
    }

    public void showPromotion(int piece, int rank, int file, final OnClickListener promotionListener, final OnClickListener notPromotionListener) {
        // Types 1, 2, 3, 4 and 6 map to icon t and promoted icon t+8, e.g. silver 4 gives icons 4
        // and 12; any other type falls back to icons 7 and 15.
        int t = piece;
        Drawable pDrawable = pieceIcons[7];
        Drawable tDrawable = pieceIcons[15];
        switch(t) {
            case 1: // pawn
                pDrawable = pieceIcons[1];
                tDrawable = pieceIcons[9];
                break;
            case 2: // lance
                pDrawable = pieceIcons[2];
                tDrawable = pieceIcons[10];
                break;
            case 3: // knight
                pDrawable = pieceIcons[3];
                tDrawable = pieceIcons[11];
                break;
            case 4: // silver
                pDrawable = pieceIcons[4];
                tDrawable = pieceIcons[12];
                break;
            case 6: // bishop
                pDrawable = pieceIcons[6];
                tDrawable = pieceIcons[14];
                break;
        }
        // Clears the last call's background before the new drawable is set.
        promoteButton.setBackgroundResource(0);
        notPromoteButton.setBackgroundResource(0);
        if (Build.VERSION.SDK_INT >= 16) {
            promoteButton.setBackground(tDrawable);
            notPromoteButton.setBackground(pDrawable);
        } else {
            promoteButton.setBackgroundDrawable(tDrawable);
            notPromoteButton.setBackgroundDrawable(pDrawable);
        }

        promoteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller's listener runs before the backgrounds are cleared and the dialog
                // closes.
                promotionListener.onClick(view);
                promoteButton.setBackgroundResource(0);
                notPromoteButton.setBackgroundResource(0);
                promotionDialog.dismiss();
            }
        });

        notPromoteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                notPromotionListener.onClick(view);
                promoteButton.setBackgroundResource(0);
                notPromoteButton.setBackgroundResource(0);
                promotionDialog.dismiss();
            }
        });

        WindowManager.LayoutParams params = promotionDialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // With CENTER gravity, x and y are offsets from the window centre, so column 5 gives
        // originX and column 1 gives originX - 4*cellWidth.
        params.x = (int) (originX + (rank-5)*cellWidth);
        params.y = (int) (originY + (file-5)*cellHeight);
        promotionDialog.show();
    }

    // select a piece for moving
    public void select(int rank, int file) {
        // Clears the previous highlight first, so an out-of-range request leaves nothing selected.
        clearSelection();
        // Stand slots are 1..7 with row 0 or 10; board squares need both values in 1..9.
        if (rank == 0 || rank == 10) {
            if (file < 1 || file > 7) return;
        } else if (rank < 1 || rank > 9 || file < 1 || file > 9) return;
        selected = new Segment.Point( rank,  file);
        ImageView p;
        if (rank == 0 || rank == 10) {
            // drop
            p = standPieces[rank/10][file-1];
        } else {
            // move
            p = boardPieces[file - 1][rank - 1];
        }
        // The selection is kept even when no view exists there; only the highlight is skipped.
        if (p != null) {
            p.setBackground(new ColorDrawable(highlightColor));
        }
    }

    public Segment.Point getSelected() {
        // Needs a selection; with none, selected.row dereferences null, so check hasSelection
        // first.
        return toPosition(selected.row, selected.col);
    }

    public boolean hasSelection() {
        return selected != null;
    }

    public void setup(StandView own, StandView opp, int v) {
        // Must run before layoutBoard's results are used by updateBoard, and before showPromotion,
        // since it allocates the view arrays and builds the dialog.
        setStands(own, opp);
        variant = v;
        boardPieces = new ImageView[9][9];
        standPieces = new ImageView[2][7];
        standCounts = new TextView[2][7];
        Resources resources = context.getResources();
        winDrawable = resources.getDrawable(R.drawable.win);
        lossDrawable = resources.getDrawable(R.drawable.loss);
        // These casts need the win and loss resources to be bitmap drawables.
        winWidth = ((BitmapDrawable)winDrawable).getBitmap().getWidth();
        winHeight = ((BitmapDrawable)winDrawable).getBitmap().getHeight();
        lossWidth = ((BitmapDrawable)lossDrawable).getBitmap().getWidth();
        lossHeight = ((BitmapDrawable)lossDrawable).getBitmap().getHeight();
        standNumBackground = resources.getDrawable(R.drawable.stand_num_bg);
        // Indexed by piece type, so slots 0 and 13 are never loaded and stay null.
        pieceDrawables = new Drawable[2][16];
        pieceIcons = new Drawable[16];
        if (variant == 0) {
            pieceDrawables[0][1] = resources.getDrawable(R.drawable.kmb1); // pawn
            pieceDrawables[0][2] = resources.getDrawable(R.drawable.kmb2); // lance
            pieceDrawables[0][3] = resources.getDrawable(R.drawable.kmb3); // knight
            pieceDrawables[0][4] = resources.getDrawable(R.drawable.kmb4); // silver
            pieceDrawables[0][5] = resources.getDrawable(R.drawable.kmb5); // gold 
            pieceDrawables[0][6] = resources.getDrawable(R.drawable.kmb6); // bishop
            pieceDrawables[0][7] = resources.getDrawable(R.drawable.kmb7); // rook
            pieceDrawables[0][8] = resources.getDrawable(R.drawable.kmb8); // king

            pieceDrawables[0][9] = resources.getDrawable(R.drawable.kmb9); // promoted pawn
            pieceDrawables[0][10] = resources.getDrawable(R.drawable.kmb10); // promoted lance
            pieceDrawables[0][11] = resources.getDrawable(R.drawable.kmb11); // promoted knight
            pieceDrawables[0][12] = resources.getDrawable(R.drawable.kmb12); // promoted silver
            pieceDrawables[0][14] = resources.getDrawable(R.drawable.kmb14); // promoted bishop
            pieceDrawables[0][15] = resources.getDrawable(R.drawable.kmb15); // promoted rook

            pieceDrawables[1][1] = resources.getDrawable(R.drawable.kmw1); // pawn
            pieceDrawables[1][2] = resources.getDrawable(R.drawable.kmw2); // lance
            pieceDrawables[1][3] = resources.getDrawable(R.drawable.kmw3); // knight
            pieceDrawables[1][4] = resources.getDrawable(R.drawable.kmw4); // silver
            pieceDrawables[1][5] = resources.getDrawable(R.drawable.kmw5); // gold
            pieceDrawables[1][6] = resources.getDrawable(R.drawable.kmw6); // bishop
            pieceDrawables[1][7] = resources.getDrawable(R.drawable.kmw7); // rook
            pieceDrawables[1][8] = resources.getDrawable(R.drawable.kmw8); // king

            pieceDrawables[1][9] = resources.getDrawable(R.drawable.kmw9); // promoted pawn
            pieceDrawables[1][10] = resources.getDrawable(R.drawable.kmw10); // promoted lance
            pieceDrawables[1][11] = resources.getDrawable(R.drawable.kmw11); // promoted knight
            pieceDrawables[1][12] = resources.getDrawable(R.drawable.kmw12); // promoted silver
            pieceDrawables[1][14] = resources.getDrawable(R.drawable.kmw14); // promoted bishop
            pieceDrawables[1][15] = resources.getDrawable(R.drawable.kmw15); // promoted rook

            // Only set 0 images are loaded, and gold (5) and king (8) are skipped, covering the
            // types showPromotion uses.
            pieceIcons[1] = resources.getDrawable(R.drawable.kmb1); // pawn
            pieceIcons[2] = resources.getDrawable(R.drawable.kmb2); // lance
            pieceIcons[3] = resources.getDrawable(R.drawable.kmb3); // knight
            pieceIcons[4] = resources.getDrawable(R.drawable.kmb4); // silver
            pieceIcons[6] = resources.getDrawable(R.drawable.kmb6); // bishop
            pieceIcons[7] = resources.getDrawable(R.drawable.kmb7); // rook

            pieceIcons[9] = resources.getDrawable(R.drawable.kmb9); // promoted pawn
            pieceIcons[10] = resources.getDrawable(R.drawable.kmb10); // promoted lance
            pieceIcons[11] = resources.getDrawable(R.drawable.kmb11); // promoted knight
            pieceIcons[12] = resources.getDrawable(R.drawable.kmb12); // promoted silver
            pieceIcons[14] = resources.getDrawable(R.drawable.kmb14); // promoted bishop
            pieceIcons[15] = resources.getDrawable(R.drawable.kmb15); // promoted rook
        } else if (variant == 1) {
            pieceDrawables[0][1] = resources.getDrawable(R.drawable.kmb1s); // pawn
            pieceDrawables[0][2] = resources.getDrawable(R.drawable.kmb2s); // lance
            pieceDrawables[0][3] = resources.getDrawable(R.drawable.kmb3s); // knight
            pieceDrawables[0][4] = resources.getDrawable(R.drawable.kmb4s); // silver
            pieceDrawables[0][5] = resources.getDrawable(R.drawable.kmb5s); // gold
            pieceDrawables[0][6] = resources.getDrawable(R.drawable.kmb6s); // bishop
            pieceDrawables[0][7] = resources.getDrawable(R.drawable.kmb7s); // rook
            pieceDrawables[0][8] = resources.getDrawable(R.drawable.kmb8s); // king

            pieceDrawables[0][9] = resources.getDrawable(R.drawable.kmb9s); // promoted pawn
            pieceDrawables[0][10] = resources.getDrawable(R.drawable.kmb10s); // promoted lance
            pieceDrawables[0][11] = resources.getDrawable(R.drawable.kmb11s); // promoted knight
            pieceDrawables[0][12] = resources.getDrawable(R.drawable.kmb12s); // promoted silver
            pieceDrawables[0][14] = resources.getDrawable(R.drawable.kmb14s); // promoted bishop
            pieceDrawables[0][15] = resources.getDrawable(R.drawable.kmb15s); // promoted rook

            pieceDrawables[1][1] = resources.getDrawable(R.drawable.kmw1s); // pawn
            pieceDrawables[1][2] = resources.getDrawable(R.drawable.kmw2s); // lance
            pieceDrawables[1][3] = resources.getDrawable(R.drawable.kmw3s); // knight
            pieceDrawables[1][4] = resources.getDrawable(R.drawable.kmw4s); // silver
            pieceDrawables[1][5] = resources.getDrawable(R.drawable.kmw5s); // gold
            pieceDrawables[1][6] = resources.getDrawable(R.drawable.kmw6s); // bishop
            pieceDrawables[1][7] = resources.getDrawable(R.drawable.kmw7s); // rook
            pieceDrawables[1][8] = resources.getDrawable(R.drawable.kmw8s); // king

            pieceDrawables[1][9] = resources.getDrawable(R.drawable.kmw9s); // promoted pawn
            pieceDrawables[1][10] = resources.getDrawable(R.drawable.kmw10s); // promoted lance
            pieceDrawables[1][11] = resources.getDrawable(R.drawable.kmw11s); // promoted knight
            pieceDrawables[1][12] = resources.getDrawable(R.drawable.kmw12s); // promoted silver
            pieceDrawables[1][14] = resources.getDrawable(R.drawable.kmw14s); // promoted bishop
            pieceDrawables[1][15] = resources.getDrawable(R.drawable.kmw15s); // promoted rook

            pieceIcons[1] = resources.getDrawable(R.drawable.kmb1s); // pawn
            pieceIcons[2] = resources.getDrawable(R.drawable.kmb2s); // lance
            pieceIcons[3] = resources.getDrawable(R.drawable.kmb3s); // knight
            pieceIcons[4] = resources.getDrawable(R.drawable.kmb4s); // silver
            pieceIcons[6] = resources.getDrawable(R.drawable.kmb6s); // bishop
            pieceIcons[7] = resources.getDrawable(R.drawable.kmb7s); // rook

            pieceIcons[9] = resources.getDrawable(R.drawable.kmb9s); // promoted pawn
            pieceIcons[10] = resources.getDrawable(R.drawable.kmb10s); // promoted lance
            pieceIcons[11] = resources.getDrawable(R.drawable.kmb11s); // promoted knight
            pieceIcons[12] = resources.getDrawable(R.drawable.kmb12s); // promoted silver
            pieceIcons[14] = resources.getDrawable(R.drawable.kmb14s); // promoted bishop
            pieceIcons[15] = resources.getDrawable(R.drawable.kmb15s); // promoted rook
        } else {
            pieceDrawables[0][1] = resources.getDrawable(R.drawable.kmb1o); // pawn
            pieceDrawables[0][2] = resources.getDrawable(R.drawable.kmb2o); // lance
            pieceDrawables[0][3] = resources.getDrawable(R.drawable.kmb3o); // knight
            pieceDrawables[0][4] = resources.getDrawable(R.drawable.kmb4o); // silver
            pieceDrawables[0][5] = resources.getDrawable(R.drawable.kmb5o); // gold
            pieceDrawables[0][6] = resources.getDrawable(R.drawable.kmb6o); // bishop
            pieceDrawables[0][7] = resources.getDrawable(R.drawable.kmb7o); // rook
            pieceDrawables[0][8] = resources.getDrawable(R.drawable.kmb8o); // king

            pieceDrawables[0][9] = resources.getDrawable(R.drawable.kmb9o); // promoted pawn
            pieceDrawables[0][10] = resources.getDrawable(R.drawable.kmb10o); // promoted lance
            pieceDrawables[0][11] = resources.getDrawable(R.drawable.kmb11o); // promoted knight
            pieceDrawables[0][12] = resources.getDrawable(R.drawable.kmb12o); // promoted silver
            pieceDrawables[0][14] = resources.getDrawable(R.drawable.kmb14o); // promoted bishop
            pieceDrawables[0][15] = resources.getDrawable(R.drawable.kmb15o); // promoted rook

            pieceDrawables[1][1] = resources.getDrawable(R.drawable.kmw1o); // pawn
            pieceDrawables[1][2] = resources.getDrawable(R.drawable.kmw2o); // lance
            pieceDrawables[1][3] = resources.getDrawable(R.drawable.kmw3o); // knight
            pieceDrawables[1][4] = resources.getDrawable(R.drawable.kmw4o); // silver
            pieceDrawables[1][5] = resources.getDrawable(R.drawable.kmw5o); // gold
            pieceDrawables[1][6] = resources.getDrawable(R.drawable.kmw6o); // bishop
            pieceDrawables[1][7] = resources.getDrawable(R.drawable.kmw7o); // rook
            pieceDrawables[1][8] = resources.getDrawable(R.drawable.kmw8o); // king

            pieceDrawables[1][9] = resources.getDrawable(R.drawable.kmw9o); // promoted pawn
            pieceDrawables[1][10] = resources.getDrawable(R.drawable.kmw10o); // promoted lance
            pieceDrawables[1][11] = resources.getDrawable(R.drawable.kmw11o); // promoted knight
            pieceDrawables[1][12] = resources.getDrawable(R.drawable.kmw12o); // promoted silver
            pieceDrawables[1][14] = resources.getDrawable(R.drawable.kmw14o); // promoted bishop
            pieceDrawables[1][15] = resources.getDrawable(R.drawable.kmw15o); // promoted rook

            pieceIcons[1] = resources.getDrawable(R.drawable.kmb1o); // pawn
            pieceIcons[2] = resources.getDrawable(R.drawable.kmb2o); // lance
            pieceIcons[3] = resources.getDrawable(R.drawable.kmb3o); // knight
            pieceIcons[4] = resources.getDrawable(R.drawable.kmb4o); // silver
            pieceIcons[6] = resources.getDrawable(R.drawable.kmb6o); // bishop
            pieceIcons[7] = resources.getDrawable(R.drawable.kmb7o); // rook

            pieceIcons[9] = resources.getDrawable(R.drawable.kmb9o); // promoted pawn
            pieceIcons[10] = resources.getDrawable(R.drawable.kmb10o); // promoted lance
            pieceIcons[11] = resources.getDrawable(R.drawable.kmb11o); // promoted knight
            pieceIcons[12] = resources.getDrawable(R.drawable.kmb12o); // promoted silver
            pieceIcons[14] = resources.getDrawable(R.drawable.kmb14o); // promoted bishop
            pieceIcons[15] = resources.getDrawable(R.drawable.kmb15o); // promoted rook
        }
        setupPromotionDialog();
        // Buttons are 12% of the screen width, at a 98:106 ratio, e.g. 1080 gives 129 by 140
        // pixels.
        float s = MainActivity.getScreenWidth(context);
        float w = s * 0.12f;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) w, (int) (w * 106.0f / 98.0f));
        promoteButton.setLayoutParams(layoutParams);
        notPromoteButton.setLayoutParams(layoutParams);

        if (variant == 0 || variant == 2) {
            ownStand.setBackground(new ColorDrawable(Color.TRANSPARENT));
            oppStand.setBackground(new ColorDrawable(Color.TRANSPARENT));
        } else {
            ownStand.setBackground(new ColorDrawable(Color.WHITE));
            oppStand.setBackground(new ColorDrawable(Color.WHITE));
            // Before layout, getWidth() is 0, so this picks the small resource.
            int resource = getWidth() < 150 ? R.drawable.board_s_small : R.drawable.board_s;
            setBackgroundResource(resource);
        }
    }

    @Override
    // touch event in own column(x) and row(y)
    public boolean onTouchEvent(MotionEvent event) {
        // The touch is mapped to a screen column and row; values outside 1..9 mean it is off the
        // board.
        int x = columnAt(event.getX());
        int y = rowAt(event.getY());
        boolean onBoard = (1 <= x && x <= 9 && 1 <= y && y <= 9);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (onBoard) {
                    // A tap is a down and up on the same cell: it selects when nothing is
                    // selected, and moves when it lands on another cell; tapping the selected cell
                    // again sends nothing.
                    if (lastDown != null && lastDown.matches(x, y)) {
                        if (selected == null)  listener.onSelect(x, y);
                        else if (!selected.matches(x, y)) listener.onMoveTo(x, y);
                    }
                }
                // Checked separately from the board tap, so one release can send both a select or
                // move and a next or previous call.
                if (isLeftArea(event.getX())) {
                    listener.onPrevious();
                } else if (isRightArea(event.getX())) {
                    listener.onNext();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (onBoard) {
                    listener.onDown(x, y);
                    lastDown = new Segment.Point( x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (onBoard){
                    listener.onMove(x, y);
                }
                break;
        }
        // Always returns true, so the view keeps receiving the move and up events of every
        // gesture.
        return true;
    }

    public boolean hasSize() {
        return boardWidth > 0;
    }

    public void layoutBoard() {
        // Example with 920x920: origin 10, grid 900, cells 100.
        boardWidth = getWidth();
        boardHeight = getHeight();
        originX = boardWidth*0.1f/9.2f;
        originY = boardHeight*0.1f/9.2f;
        gridWidth = boardWidth*9/9.2f;
        gridHeight = boardHeight*9/9.2f;
        cellWidth = gridWidth/9*1.0f;
        cellHeight = gridHeight/9*1.0f;

        standCellWidth = cellWidth;
        standCellHeight = cellHeight;
        standOriginX = 0.0f;
        standOriginY = 0.0f;

        // Labels are sized from the board, so showLabel works only after this has run.
        initLabels(boardWidth, boardHeight);
    }

    public void dismissPromotion() {
        // Safe to call before setup, when the dialog does not yet exist.
        if (promotionDialog != null) {
            promotionDialog.dismiss();
        }
    }

    public void animateResult(int playerNumber, boolean blackAt9Dan) {
        // The quick timings total 740 ms and the others 1970 ms, over scale, hold and fade.
        long duration1 = (blackAt9Dan) ? 240 : 870;
        long duration2 = (blackAt9Dan) ? 300 : 800;
        long duration3 = (blackAt9Dan) ? 200 : 300;
        final ImageView i = new ImageView(context);
        i.setImageDrawable((playerNumber == 1) ? winDrawable : lossDrawable);
        int w = 10;
        int h = (playerNumber == 1) ? winHeight : lossHeight;
        int rw = (playerNumber == 1) ? winWidth : lossWidth;
        // The image starts 10 pixels wide with its bitmap's aspect ratio, e.g. a 400x200 bitmap
        // gives height 200*10/400 = 5 (integer division).
        int rh = h * w / rw;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, rh);
        layoutParams.leftMargin = (boardWidth-w)/2;
        layoutParams.topMargin = (boardHeight-rh)/2;
        addView(i, layoutParams);
        // A scale factor of half the board width over 10, e.g. width 920 gives 46, so the image
        // grows to 460 pixels.
        float tw = 0.5f * boardWidth / w;
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(i, "scaleX", tw);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(i, "scaleY", tw);
        objectAnimator1.setDuration(duration1);
        objectAnimator2.setDuration(duration1);
        objectAnimator1.setInterpolator(new OvershootInterpolator());
        objectAnimator2.setInterpolator(new OvershootInterpolator());
        AnimatorSet s1 = new AnimatorSet();
        s1.playTogether(objectAnimator1, objectAnimator2);
        // Alpha is already 1, so this step only holds the image for duration2 before the fade.
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(i, "alpha", 1.0f);
        objectAnimator3.setDuration(duration2);
        ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(i, "alpha", 0.0f);
        objectAnimator4.setDuration(duration3);
        AnimatorSet s2 = new AnimatorSet();
        s2.playSequentially(s1, objectAnimator3, objectAnimator4);
        s2.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
            // Also runs if the set is cancelled, since cancel ends the animator; the image is
            // removed before the listener is told.
            @Override public void onAnimationEnd(Animator animation) {
                removeView(i);
                listener.onAnimationDone();
            }
        });
        s2.start();
    }

    public void clearLabels() {
        // Cancels the pending delayed removals so they cannot remove a label shown later.
        if (topLabelHandler != null) {
            topLabelHandler.removeCallbacksAndMessages(null);
            topLabelHandler = null;
        }
        if (bottomLabelHandler != null) {
            bottomLabelHandler.removeCallbacksAndMessages(null);
            bottomLabelHandler = null;
        }
        removeView(topLabel);
        removeView(bottomLabel);
    }
}
