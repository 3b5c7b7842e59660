/*
 * Builds five moves, four fixed ones followed by the variation's move, for example 78OU, 69KI,
 * 58KI, 88KA, 22hi.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class TaifuriKyusenVariationMoves extends ArrayList<String> {

    final TaifuriKyusenVariation variation;

    TaifuriKyusenVariationMoves(TaifuriKyusenVariation variation) {
        this.variation = variation;
        add("78OU");
        add("69KI");
        add("58KI");
        add("88KA");
        add(variation.move);
    }
}
