/*
 * Adds one variation per move 22hi, 32hi, 42hi and 52hi, giving four variations in that order, all
 * coded 788*OU.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class TaifuriJikyusenVariationList extends ArrayList<OpeningBook.Variation> {

    TaifuriJikyusenVariationList(TaifuriJikyusenOpening taifuriJikyusen) {
        for (final String rookMove : new String[] { "22hi", "32hi", "42hi", "52hi" }) {
            add(new TaifuriJikyusenVariation(this, rookMove));
        }
    }
}
