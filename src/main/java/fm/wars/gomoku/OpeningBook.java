/*
 * Defines the data model: a variation is a move list plus a code string, and an opening is a list
 * of variations plus a limit and a score. It also holds one static map of openings, built once
 * when OpeningBook is initialized and shared by every caller.
 */
package fm.wars.gomoku;

import java.util.List;
import java.util.Map;

class OpeningBook {

    static class Variation {
        public List<String> moves;
        public String code;
    }

    static class Opening {
        public List<Variation> variations;
        public int limit;
        public int score;
    }

    public static Map<String, Opening> openings = new OpeningTable();
}
