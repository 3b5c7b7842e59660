/*
 * Adds four variations, one per move 22hi, 32hi, 42hi and 52hi in that order, all coded 596*OU.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class TaifuriVariationList extends ArrayList<OpeningBook.Variation> {

    TaifuriVariationList(TaifuriOpening taifuri) {
        for (final String rookMove : new String[] { "22hi", "32hi", "42hi", "52hi" }) {
            add(new TaifuriVariation(this, rookMove));
        }
    }
}
