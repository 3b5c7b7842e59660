/*
 * Builds a nine-move list of eight fixed moves in a set order followed by the variation's king
 * move. The first generated variation, for example, ends 89KE, 68OU.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class KakugawariKoshikakeVariationMoves extends ArrayList<String> {

    final KakugawariKoshikakeVariation variation;

    KakugawariKoshikakeVariationMoves(KakugawariKoshikakeVariation variation) {
        this.variation = variation;
        add("00KA");
        add("00ka");
        add("78KI");
        add("58KI");
        add("28HI");
        add("76FU");
        add("57FU");
        add("89KE");
        add(variation.kingMove);
    }
}
