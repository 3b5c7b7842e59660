/*
 * A segment is a pair of board points plus a finished flag. Each Point holds a row and column,
 * starts at -1,-1 when built without arguments, and matches compares both coordinates at once.
 */
package fm.wars.gomoku;

public class Segment {
    public boolean finished;
    public Point start, end;

    public Segment(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    public static class Point {
        public int row, col;

        public Point() {
            set(-1, -1);
        }

        public boolean matches(int rowOrCol, int rowOrCol2) {
            return row == rowOrCol && col == rowOrCol2;
        }

        public void set(int newRow, int newCol) {
            row = newRow;
            col = newCol;
        }

        public Point(int row, int col) {
            set(row, col);
        }
    }
}
