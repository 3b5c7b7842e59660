/*
 * A variation whose code is always 4756GI and whose move list ends in the given king move, which
 * must be set before the list is built.
 */
package fm.wars.gomoku;

class KakugawariKoshikakeVariation extends OpeningBook.Variation {

    final String kingMove;

    KakugawariKoshikakeVariation(KakugawariKoshikakeVariationList list, String kingMove) {
        this.kingMove = kingMove;
        moves = new KakugawariKoshikakeVariationMoves(this);
        code = "4756GI";
    }
}
