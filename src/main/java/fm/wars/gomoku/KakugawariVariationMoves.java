/*
 * Builds three moves with the variation's move in the middle, for example 25FU, 42gi, 82hi.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class KakugawariVariationMoves extends ArrayList<String> {

    final KakugawariVariation variation;

    KakugawariVariationMoves(KakugawariVariation variation) {
        this.variation = variation;
        add("25FU");
        add(variation.move);
        add("82hi");
    }
}
