/*
 * Checks the shogi rules in Position through its public calls: the codes evaluateMove returns,
 * promotion options, drop bans, check and mate, repetition, and CSA export of handicap games. A
 * position is built by parsing one record line into a MoveList and loading it. A square's column
 * counts from the left, so the usual file number is 10 minus the column: column 3 is file 7.
 * evaluateMove takes the piece first and then the squares, while makeMoveFor takes the squares
 * first and the piece after them.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the games rest on, through Position. Squares are (column 1..9 from the left, row 1..9 from the top). */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {
  /**
   * The usual starting position, black to move, with empty hands.
   */
  static final String START = "lnsgkgsnl/1r5b1/ppppppppp/9/9/9/PPPPPPPPP/1B5R1/LNSGKGSNL b -";

  /**
   * Parses a single line with zero for both extra arguments and loads it as the whole record.
   */
  static Position position(String line) {
    MoveList record = new MoveList();
    record.parseLine(line, 0, 0);
    Position p = new Position();
    p.loadRecord(record);
    return p;
  }

  @Test
  public void movesCapturesAndTheirNotation() {
    Position p = position(START);
    // 7g7f is column 3, row 7 to row 6
    assertEquals(0, p.evaluateMove(1, 3, 7, 3, 6, 0, 0));
    // Column 3 row 7 to row 6 becomes file 7 from 7 to 6, then the pawn's code FU.
    assertEquals("7776FU", Position.formatMove(3, 7, 3, 6, 1, 0));
    // The Japanese description names the destination, the piece, and the origin in brackets.
    assertEquals("76\u6b69(77)", p.describeMove(RuntimeEnvironment.getApplication(), "7776FU"));
    // makeMoveFor takes the squares, then the piece, then the promotion flag.
    p.makeMoveFor(3, 7, 3, 6, 1, 0);
    // After black's move, side 1 (white) is to move.
    assertEquals(1, p.currentSide());
    // the bishops' exchange: the black bishop takes on 2b and the piece goes to the hand
    p.makeMoveFor(3, 3, 3, 4, 1, 0);
    // The black bishop goes from column 2 row 8 to column 8 row 2 with promotion 1, capturing the
    // white bishop there.
    p.makeMoveFor(2, 8, 8, 2, 6, 1);
    // The square holds the bishop's code 6 with the bit 8 set for the promotion.
    assertEquals(6 | 8, p.squareAt(8, 2));
    // Black's hand now holds one piece of code 6, the captured bishop.
    assertEquals(1, p.handCount(0, 6));
    // A fresh position, so the bishop move is described from the start; the text carries the
    // promotion character.
    assertEquals("22\u89d2\u6210(88)", position(START).describeMove(RuntimeEnvironment.getApplication(), "8822UM"));
  }

  @Test
  public void promotionOptionsDependOnThePieceAndTheZone() {
    // A black pawn on 5d, a black knight on column 3 row 8, and the two kings.
    Position p = position("4k4/9/9/4P4/9/9/9/2N6/4K4 b -");
    // attackType takes the side, the piece, then the squares: 3 is may promote, 2 must, 1 may not,
    // 0 cannot move there.
    assertEquals(3, p.attackType(0, 1, 5, 4, 5, 3)); // a pawn entering the zone may promote
    assertEquals(0, p.attackType(0, 1, 5, 4, 4, 4)); // a pawn cannot step sideways
    assertEquals(2, p.attackType(0, 1, 5, 2, 5, 1)); // on the last rank it must
    assertEquals(1, p.attackType(0, 5, 5, 5, 5, 4)); // a gold never promotes
    assertEquals(0, p.attackType(0, 3, 3, 8, 3, 7)); // a knight cannot step straight
    // The knight's two-up, one-across jump is legal but gives no promotion choice this far from
    // the zone.
    assertEquals(1, p.attackType(0, 3, 3, 8, 4, 6));
  }

  @Test
  public void dropsAreBannedOnDeadSquaresAndOnASecondPawnInAFile() {
    // Black holds a pawn, a lance and a knight; its pawn already stands in column 5.
    Position p = position("4k4/9/9/9/9/9/4P4/9/4K4 b PLN");
    // canDropPiece takes the side, the piece and the square; 0 bans the drop, 1 allows it.
    assertEquals(0, p.canDropPiece(0, 1, 3, 1)); // a pawn on the last rank
    assertEquals(0, p.canDropPiece(0, 1, 5, 4)); // a second pawn in the file
    assertEquals(1, p.canDropPiece(0, 1, 3, 4));
    assertEquals(0, p.canDropPiece(0, 2, 3, 1)); // a lance on the last rank
    assertEquals(0, p.canDropPiece(0, 3, 3, 2)); // a knight on the last two
    // Row 3 still leaves a knight a move, so the drop is allowed.
    assertEquals(1, p.canDropPiece(0, 3, 3, 3));
  }

  @Test
  public void checkAndMateAreJudged() {
    // the white king on 5a is boxed in by its lances; the gold on 5c guards 5b
    Position p = position("3lkl3/9/4G4/9/9/9/9/9/4K4 b GP");
    // A from-column of 0 marks a drop: a pawn on 5b would mate, and is refused with 7.
    assertEquals(7, p.evaluateMove(1, 0, 1, 5, 2, 0, 0)); // mate by a pawn drop is illegal
    assertEquals(8, p.evaluateMove(5, 0, 5, 5, 2, 0, 0)); // a gold drop mates
    // The last argument 1 marks a mate problem; the gold stepping to column 4 row 4 gives no
    // check, so 11.
    assertEquals(11, p.evaluateMove(5, 5, 3, 4, 4, 0, 1)); // in a mate problem every move must check
    // The rook on 5b taking the king itself is scored 10.
    assertEquals(10, position("4k4/4R4/9/9/9/9/9/9/4K4 b -").evaluateMove(7, 5, 2, 5, 1, 0, 0));

    // a black king that walks onto the rook's rank, and one that stays in its check
    Position q = position("4k4/9/9/9/9/9/9/3r5/5K3 b -");
    // The king stepping up to row 8 walks onto the white rook's row: 2.
    assertEquals(2, q.evaluateMove(8, 6, 9, 6, 8, 0, 0));
    q.makeMoveFor(6, 9, 7, 9, 8, 0);
    // The white rook drops to row 9 and checks the king that moved to column 7.
    q.makeMoveFor(4, 8, 4, 9, 7, 0);
    // Staying on row 9 leaves the king in check: 3.
    assertEquals(3, q.evaluateMove(8, 7, 9, 8, 9, 0, 0));
  }

  @Test
  public void repetitionIsADrawAndPerpetualCheckIsLost() {
    // Only the two kings, in opposite corners, shuffling back and forth.
    Position p = position("8k/9/9/9/9/9/9/9/K8 b -");
    int[][] shuffle = {{1, 9, 1, 8}, {9, 1, 9, 2}, {1, 8, 1, 9}, {9, 2, 9, 1}};
    // The position repeats every 4 plies, so after 11 plies the 12th move brings the start
    // position back a fourth time.
    for (int n = 0; n < 11; n++) {
      int[] m = shuffle[n % 4];
      p.makeMoveFor(m[0], m[1], m[2], m[3], 8, 0);
    }
    int[] last = shuffle[11 % 4];
    // A fourth repetition without checks is a draw: 4.
    assertEquals(4, p.evaluateMove(8, last[0], last[1], last[2], last[3], 0, 0));

    // the black rook checks on every move while the white king steps back and forth
    Position q = position("8k/9/9/9/9/9/9/9/4K2R1 b -");
    // Each entry holds from column, from row, to column, to row and piece; every rook move checks
    // along a file.
    int[][] cycle = {{8, 9, 9, 9, 7}, {9, 1, 8, 1, 8}, {9, 9, 8, 9, 7}, {8, 1, 9, 1, 8}};
    for (int n = 0; n < 11; n++) {
      int[] m = cycle[n % 4];
      q.makeMoveFor(m[0], m[1], m[2], m[3], m[4], 0);
    }
    int[] m = cycle[11 % 4];
    // The 12th move is the white king's, completing the fourth repetition for the side in check.
    assertEquals(6, q.evaluateMove(m[4], m[0], m[1], m[2], m[3], 0, 0)); // the checked side repeats: it wins
    q.makeMoveFor(m[0], m[1], m[2], m[3], m[4], 0);
    m = cycle[12 % 4];
    // The 13th move is the checking rook's, and the checking side loses.
    assertEquals(5, q.evaluateMove(m[4], m[0], m[1], m[2], m[3], 0, 0)); // the checking side repeats: it loses
  }

  @Test
  public void theMailedRecordHasEveryRankOfAHandicapGame() {
    // toCsa reads its game from the GameManager singleton, so the game is installed there first.
    GameManager gm = GameManager.getInstance();
    GameManager.Player[] players = {gm.new Player("a", "A"), gm.new Player("b", "B")};
    GameManager.Game game = gm.new Game("shogi", "g1", 0, null, players);
    gm.setGameSilently(game);
    for (String[] c : new String[][] {
        {"8MAI", "P9 *  *  * +KI+OU+KI *  *  * "}, {"RYOKYO", "P9 * +KE+GI+KI+OU+KI+GI+KE * "},
        {"10MAI", "P9 *  *  *  * +OU *  *  *  * "}, {"HADAKA", "P9 *  *  *  * +OU *  *  *  * "}}) {
      // Only the handicap changes; each case names the expected black back-rank line P9.
      game.position.handicap = c[0];
      String csa = Position.toCsa(gm);
      // The trailing newline pins the whole row, not just a prefix of it.
      assertTrue(c[0], csa.contains("P8") && csa.contains(c[1] + "\n"));
      // Every handicap except HADAKA keeps black's pawn row.
      assertEquals(c[0], !c[0].equals("HADAKA"), csa.contains("P7+FU"));
    }
  }
}
