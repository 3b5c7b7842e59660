/*
 * Holds the taifuri_jikyusen opening, with four generated variations, a limit of 30 and a score
 * set explicitly to 0.
 */
package fm.wars.gomoku;

class TaifuriJikyusenOpening extends OpeningBook.Opening {

    TaifuriJikyusenOpening(OpeningTable table) {
        variations = new TaifuriJikyusenVariationList(this);
        limit = 30;
        score = 0;
    }
}
