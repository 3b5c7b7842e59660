/*
 * A variation coded 788*OU whose only move is the given one, which is assigned before the move
 * list reads it.
 */
package fm.wars.gomoku;

class TaifuriJikyusenVariation extends OpeningBook.Variation {

    final String move;

    TaifuriJikyusenVariation(TaifuriJikyusenVariationList list, String move) {
        this.move = move;
        moves = new TaifuriJikyusenVariationMoves(this);
        code = "788*OU";
    }
}
