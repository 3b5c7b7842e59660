/*
 * Builds a one-entry list from the variation's move, which must already be set when this runs.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class TaifuriVariationMoves extends ArrayList<String> {

    final TaifuriVariation variation;

    TaifuriVariationMoves(TaifuriVariation variation) {
        this.variation = variation;
        add(variation.move);
    }
}
