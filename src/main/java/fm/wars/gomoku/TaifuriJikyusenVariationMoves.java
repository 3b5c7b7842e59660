/*
 * Builds a one-move list holding just the variation's move, so the variation must set that move
 * first.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class TaifuriJikyusenVariationMoves extends ArrayList<String> {

    final TaifuriJikyusenVariation variation;

    TaifuriJikyusenVariationMoves(TaifuriJikyusenVariation variation) {
        this.variation = variation;
        add(variation.move);
    }
}
