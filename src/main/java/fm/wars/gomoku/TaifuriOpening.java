/*
 * Holds the taifuri opening, with four generated variations, a limit of 30 and a score of -1.
 */
package fm.wars.gomoku;

class TaifuriOpening extends OpeningBook.Opening {

    TaifuriOpening(OpeningTable table) {
        variations = new TaifuriVariationList(this);
        limit = 30;
        score = -1;
    }
}
