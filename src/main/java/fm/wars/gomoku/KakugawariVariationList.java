/*
 * Builds four kakugawari variations in order. The first two are hand-written, with their own codes
 * 8877GIka and 3948GI. Then one generated variation is added for each of 42gi and 22gi, and both
 * are coded 8833UMka.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

class KakugawariVariationList extends ArrayList<OpeningBook.Variation> {

    KakugawariVariationList(KakugawariOpening kakugawari) {
        // The fixed entries are anonymous Variation subclasses whose instance initializers set
        // moves and code directly.
        add(new OpeningBook.Variation() {{
            moves = new ArrayList<String>() {{
                add("85fu");
                add("26FU");
                add("28HI");
            }};
            code = "8877GIka";
        }});
        add(new OpeningBook.Variation() {{
            moves = new ArrayList<String>() {{
                add("00KA");
                add("00ka");
                add("59OU");
                add("82hi");
            }};
            code = "3948GI";
        }});
        for (final String silverMove : new String[] { "42gi", "22gi" }) {
            add(new KakugawariVariation(this, silverMove));
        }
    }
}
