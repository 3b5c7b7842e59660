/*
 * Holds the aifuri opening, with variations built by AifuriVariationList, a limit of 22 and a
 * score of 1.
 */
package fm.wars.gomoku;

class AifuriOpening extends OpeningBook.Opening {

    AifuriOpening(OpeningTable table) {
        variations = new AifuriVariationList(this);
        limit = 22;
        score = 1;
    }
}
