/*
 * Holds the segments of one record, with a name, opponent, depth and total set from a header line.
 * The list is created on the first add, so size reports 0 before that, while get and removeLast
 * need at least one added segment.
 */
package fm.wars.gomoku;

import java.util.ArrayList;
import java.util.List;

public class MoveList {
    public String name, opponent;
    public int depth;
    List<Segment> segments;
    int cursor, total;

    void parseLine(String line, int depth, int total) {
        // The line needs at least three space-separated tokens; with fewer, indexing the parts
        // array throws.
        String[] parts = line.split(" ", 0);
        name = parts[0];
        parts[1].equals("b");
        opponent = parts[2];
        this.depth = depth;
        cursor = 0;
        this.total = total;
    }

    int size() {
        return segments == null ? 0 : segments.size();
    }

    Segment get(int idx) {
        return segments.get(idx);
    }

    void removeLast() {
        segments.remove(segments.size() - 1);
    }

    int getTotal() {
        return total;
    }

    void add(Segment segment) {
        if (segments == null) {
            segments = new ArrayList<Segment>();
        }
        segments.add(segment);
    }

    int getCursor() {
        return cursor;
    }
}
