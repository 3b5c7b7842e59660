/*
 * Builds a three-move or two-move list: 59OU, then 27FU only when the opening move is 2858HI, then
 * the reply. For example, 2868HI with 32hi gives 59OU, 32hi.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class AifuriVariationMoves extends ArrayList<String> {

    final AifuriVariation variation;

    AifuriVariationMoves(AifuriVariation variation) {
        this.variation = variation;
        add("59OU");
        if (variation.openingMove.equals("2858HI")) {
            add("27FU");
        }
        add(variation.reply);
    }
}
