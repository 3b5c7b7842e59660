/*
 * A variation coded 8833UMka whose three moves surround the given move, which is assigned before
 * the move list reads it.
 */
package fm.wars.gomoku;

class KakugawariVariation extends OpeningBook.Variation {

    final String move;

    KakugawariVariation(KakugawariVariationList list, String move) {
        this.move = move;
        moves = new KakugawariVariationMoves(this);
        code = "8833UMka";
    }
}
