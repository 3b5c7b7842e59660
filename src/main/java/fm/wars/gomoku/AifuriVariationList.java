/*
 * Fills the aifuri list with 18 variations in a fixed order. First come sixteen generated
 * variations, one for each pairing of four reply moves with four opening codes. Then come two
 * hand-written seven-move variations for the codes 2878HI and 2888HI.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class AifuriVariationList extends ArrayList<OpeningBook.Variation> {

    AifuriVariationList(AifuriOpening aifuri) {
        for (final String rookMove : new String[] { "22hi", "32hi", "42hi", "52hi" }) {
            for (final String aifuriMove : new String[] { "2858HI", "2868HI", "2878HI", "2888HI" }) {
                // The argument order matters: aifuriMove becomes the code and rookMove becomes the
                // reply. For example, rookMove 22hi with aifuriMove 2858HI gives a variation coded
                // 2858HI whose moves end in 22hi.
                add(new AifuriVariation(this, aifuriMove, rookMove));
            }
        }
        for (final String lastMove : new String[] { "2878HI", "2888HI" }) {
            // The anonymous initializer captures the final loop variable lastMove, so each of the
            // two extra entries keeps its own code.
            add(new OpeningBook.Variation() {{
                moves = new ArrayList<String>() {{
                    add("59OU");
                    add("35fu");
                    add("82hi");
                    add("72_");
                    add("62_");
                    add("52_");
                    add("42_");
                }};
                code = lastMove;
            }});
        }
    }
}
