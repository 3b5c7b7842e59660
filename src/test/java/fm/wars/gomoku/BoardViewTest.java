/*
 * Checks BoardView inside a small host activity. BoardHost stacks two 50-pixel StandViews around a
 * 460-pixel-square board and records listener calls as strings. The helper shown finds a square's
 * piece by turning each piece image's margins back into a column and row. It assumes a cell of
 * width*9/9.2/9 and an inset of width*0.1/9.2. One test replays moves on a Position and compares
 * what the board shows. The other sends touches at computed points and checks the order of the
 * listener calls.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import fm.wars.shogiquest.R;

/** A game played out on BoardView shows each piece on its square; taps reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class BoardViewTest {

  /** A screen that hosts a board and its two stands, as the game screens do. */
  public static class BoardHost extends Activity implements BoardView.BoardListener {
    /**
     * Calls are appended in order, so a test can compare the whole sequence at once. onMove,
     * onAnimationDone, onNext and onPrevious record nothing.
     */
    final List<String> heard = new ArrayList<>();
    BoardView board;
    StandView own, opp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      opp = new StandView(this, null);
      // The opponent's stand goes above the board and the user's own stand below it.
      opp.setId(R.id.stand1);
      own = new StandView(this, null);
      own.setId(R.id.stand0);
      board = new BoardView(this, null);
      root.addView(opp, new LinearLayout.LayoutParams(460, 50));
      root.addView(board, new LinearLayout.LayoutParams(460, 460));
      root.addView(own, new LinearLayout.LayoutParams(460, 50));
      setContentView(root);
      board.setup(own, opp, 0);
    }

    public void onSelect(int rank, int file) { heard.add("select " + rank + "," + file); }
    public void onMoveTo(int rank, int file) { heard.add("moveTo " + rank + "," + file); }
    public void onDown(int rank, int file) { heard.add("down " + rank + "," + file); }
    public void onMove(int rank, int file) {}
    public void onStandDown(int type, int owner) { heard.add("standDown " + type + "," + owner); }
    public void onStandDrop(int type, int owner) { heard.add("standDrop " + type + "," + owner); }
    public void onAnimationDone() {}
    public void onNext() {}
    public void onPrevious() {}
  }

  /** The piece code shown on a square (column, row), 0 when none. */
  static int shown(BoardView board, int col, int row) {
    // For a 460-pixel board, cell = 460*9/9.2/9 = 50 pixels and origin = 460*0.1/9.2 = 5 pixels.
    float cell = board.getWidth() * 9 / 9.2f / 9, origin = board.getWidth() * 0.1f / 9.2f;
    for (int i = 0; i < board.getChildCount(); i++) {
      View v = board.getChildAt(i);
      // Only image children with RelativeLayout params count as pieces here; other children are
      // skipped.
      if (!(v instanceof ImageView) || !(v.getLayoutParams() instanceof RelativeLayout.LayoutParams)) continue;
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
      // Margins map back to a column and row that count from 1. For example, a leftMargin of 355
      // gives (355-5)/50 = 7, plus 1, which is column 8. The image must also carry an Integer tag
      // to count.
      if (Math.round((lp.leftMargin - origin) / cell) + 1 == col && Math.round((lp.topMargin - origin) / cell) + 1 == row
          && v.getTag() instanceof Integer) {
        return (Integer) v.getTag();
      }
    }
    // No piece image on that square carries an Integer tag.
    return 0;
  }

  @Test
  public void aGamePlayedMoveByMoveShowsTheRightPieces() {
    BoardHost host = Robolectric.buildActivity(BoardHost.class).setup().get();
    // Runs the pending main-looper work before layoutBoard reads the board's width.
    shadowOf(Looper.getMainLooper()).idle();
    host.board.layoutBoard();
    Position p = PositionTest.position(PositionTest.START);
    host.board.updateBoard(p);
    // shown counts columns from the left, so file 2 is column 8 here.
    assertEquals(7, shown(host.board, 8, 8)); // the black rook on 2h
    p.makeMoveFor(3, 7, 3, 6, 1, 0);          // 7g7f
    p.makeMoveFor(7, 3, 7, 4, 1, 0);          // 3c3d
    p.makeMoveFor(2, 8, 8, 2, 6, 1);          // 8h2b+, takes the bishop
    p.makeMoveFor(7, 1, 8, 2, 4, 0);          // 3a2b, takes the horse
    p.makeMoveFor(0, 6, 5, 5, 6, 0);          // B*5e, a drop from the hand
    // A single updateBoard after all five moves must show the final position.
    host.board.updateBoard(p);
    // After 7g7f, code 1 sits on column 3, row 6.
    assertEquals(1, shown(host.board, 3, 6));
    // Column 2, row 8 is empty once the bishop has left it.
    assertEquals(0, shown(host.board, 2, 8));
    assertEquals(4 | 0x80, shown(host.board, 8, 2));
    // The dropped piece appears on column 5, row 5 with code 6.
    assertEquals(6, shown(host.board, 5, 5));
  }

  @Test
  public void tapsOnTheBoardAndOnAStandReachTheListenerWithTheirSquare() {
    BoardHost host = Robolectric.buildActivity(BoardHost.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    host.board.layoutBoard();
    // Uses the same geometry as shown. With a 50-pixel cell and a 5-pixel inset, 6.5 cells in
    // lands at 330 pixels, the middle of the seventh square on each axis.
    float cell = 460 * 9 / 9.2f / 9, origin = 460 * 0.1f / 9.2f;
    float x = origin + cell * 6.5f, y = origin + cell * 6.5f; // column 7, row 7
    host.board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    // A down followed by an up at the same point is heard as "down" and then "select". A tap that
    // does not move produces no "moveTo".
    host.board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    // The stand touches go straight to each StandView at 5.5 and 1.5 cells (275 and 75 pixels),
    // with the y position inside the 50-pixel strip.
    host.own.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell * 5.5f, 10, 0));
    host.opp.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell * 1.5f, 10, 0));
    // The stand taps reach the same listener even though they are sent to the StandViews and not
    // to the board.
    assertEquals(List.of("down 7,7", "select 7,7", "standDown 0,6", "standDown 10,2"), host.heard);
    assertEquals(7, host.board.toPosition(7, 3).row); // a column comes back in .row
  }
}
