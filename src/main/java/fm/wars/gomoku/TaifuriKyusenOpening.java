/*
 * Holds the taifuri_kyusen opening, with four generated variations, a limit of 30 and a score set
 * explicitly to 0.
 */
package fm.wars.gomoku;

class TaifuriKyusenOpening extends OpeningBook.Opening {

    TaifuriKyusenOpening(OpeningTable table) {
        variations = new TaifuriKyusenVariationList(this);
        limit = 30;
        score = 0;
    }
}
