/*
 * Holds the kakugawari opening, with four variations, a limit of 13 and the score left at the int
 * default of 0.
 */
package fm.wars.gomoku;

class KakugawariOpening extends OpeningBook.Opening {

    KakugawariOpening(OpeningTable table) {
        variations = new KakugawariVariationList(this);
        limit = 13;
    }
}
