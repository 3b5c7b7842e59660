/*
 * Adds one variation per move 22hi, 32hi, 42hi and 52hi, so four variations in that order share
 * the code 7968GI.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class TaifuriKyusenVariationList extends ArrayList<OpeningBook.Variation> {

    TaifuriKyusenVariationList(TaifuriKyusenOpening taifuriKyusen) {
        for (final String rookMove : new String[] { "22hi", "32hi", "42hi", "52hi" }) {
            add(new TaifuriKyusenVariation(this, rookMove));
        }
    }
}
