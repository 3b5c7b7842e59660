/*
 * A variation coded 7968GI whose move list ends with the given move, which is assigned before the
 * list reads it.
 */
package fm.wars.gomoku;

class TaifuriKyusenVariation extends OpeningBook.Variation {

    final String move;

    TaifuriKyusenVariation(TaifuriKyusenVariationList list, String move) {
        this.move = move;
        moves = new TaifuriKyusenVariationMoves(this);
        code = "7968GI";
    }
}
