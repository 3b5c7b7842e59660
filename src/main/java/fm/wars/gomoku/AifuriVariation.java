/*
 * Pairs an opening move, which also becomes the variation's code, with a reply. Both fields are
 * assigned before AifuriVariationMoves is built, because that constructor reads them and would see
 * null otherwise.
 */
package fm.wars.gomoku;

class AifuriVariation extends OpeningBook.Variation {

    final String openingMove;
    final String reply;

    AifuriVariation(AifuriVariationList list, String openingMove, String reply) {
        this.openingMove = openingMove;
        this.reply = reply;
        moves = new AifuriVariationMoves(this);
        code = openingMove;
    }
}
