/*
 * A variation coded 596*OU whose single move is the given one, set before the move list reads it.
 */
package fm.wars.gomoku;

class TaifuriVariation extends OpeningBook.Variation {

    final String move;

    TaifuriVariation(TaifuriVariationList list, String move) {
        this.move = move;
        moves = new TaifuriVariationMoves(this);
        code = "596*OU";
    }
}
