/*
 * Adds one variation per king move, four in all, in the order 68OU, 69OU, 79OU, 88OU, and
 * ArrayList keeps that order.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class KakugawariKoshikakeVariationList extends ArrayList<OpeningBook.Variation> {

    KakugawariKoshikakeVariationList(KakugawariKoshikakeOpening koshikake) {
        for (final String kingMove : new String[] { "68OU", "69OU", "79OU", "88OU" }) {
            add(new KakugawariKoshikakeVariation(this, kingMove));
        }
    }
}
