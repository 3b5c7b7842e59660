/*
 * Holds the kakugawari_koshikake opening, with four generated variations, a limit of 44 and the
 * score left at the int default of 0.
 */
package fm.wars.gomoku;

class KakugawariKoshikakeOpening extends OpeningBook.Opening {

    KakugawariKoshikakeOpening(OpeningTable table) {
        variations = new KakugawariKoshikakeVariationList(this);
        limit = 44;
    }
}
