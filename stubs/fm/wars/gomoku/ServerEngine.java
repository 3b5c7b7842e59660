/*
 * Part of the stand-in game server (stubs/standin): the engine behind its hints and the
 * computer's moves. The server's engine is not rebuilt. This one plays by the app's own rules code
 * (Position): a move that mates when there is one, else the capture of the most valuable piece,
 * else the first legal move it finds; "resign" when there is no legal move.
 */
package fm.wars.gomoku;

public final class ServerEngine {
  private ServerEngine() {}

  static final String START = "lnsgkgsnl/1r5b1/ppppppppp/9/9/9/PPPPPPPPP/1B5R1/LNSGKGSNL b -";
  /** Piece values by kind, for choosing a capture. */
  private static final int[] VALUE = {0, 1, 3, 4, 5, 6, 8, 10, 100, 6, 6, 6, 6, 0, 10, 12};

  /** A chosen move in the record's form ("7776FU", "0055KA"), its engine form ("7776", "55B"), and its score. */
  public static final class Choice {
    public final String move, engineMove;
    public final int score;
    public final boolean mates;

    Choice(String move, String engineMove, int score, boolean mates) {
      this.move = move;
      this.engineMove = engineMove;
      this.score = score;
      this.mates = mates;
    }
  }

  /** The position after the moves of a record ("7776FU/3334FU/..."), played from the start. */
  static Position replay(String record) {
    MoveList start = new MoveList();
    start.parseLine(START, 0, 0);
    Position p = new Position();
    p.loadRecord(start);
    for (String m : record.split("/")) {
      if (m.length() < 6) continue;
      int[] to = Position.parseSquare(Position.toSquare(m));
      int named = Position.parseKind(Position.pieceOf(m)) & 0xf;
      if (Position.fromSquare(m).equals("00")) {
        p.makeMoveFor(p.currentSide() * 10, named, to[0], to[1], named, 0);
      } else {
        int[] from = Position.parseSquare(Position.fromSquare(m));
        int kind = p.squareAt(from[0], from[1]) & 0xf;
        p.makeMoveFor(from[0], from[1], to[0], to[1], kind, named != kind ? 1 : 0);
      }
    }
    return p;
  }

  /** A move for the side to move after the record, or null when it has none. */
  public static Choice choose(String record) {
    return choose(replay(record));
  }

  static Choice choose(Position p) {
    int side = p.currentSide();
    Choice best = null;
    int bestValue = -1;
    for (int fr = 1; fr <= 9; fr++) {
      for (int fc = 1; fc <= 9; fc++) {
        int k = p.squareAt(fc, fr);
        if (k == 0 || Position.sideOf(k) != side) continue;
        for (int tr = 1; tr <= 9; tr++) {
          for (int tc = 1; tc <= 9; tc++) {
            int target = p.squareAt(tc, tr);
            if (target != 0 && Position.sideOf(target) == side) continue;
            int options = p.attackType(side, k & 0xf, fc, fr, tc, tr);
            for (int promote = 0; promote <= 1; promote++) {
              if (options == 0 || options == 1 && promote == 1 || options == 2 && promote == 0) continue;
              int code = p.evaluateMove(k & 0xf, fc, fr, tc, tr, promote, 0);
              if (code == 2 || code == 3 || code == 5 || code == 7) continue;
              int value = code == 8 ? 1000 : VALUE[target & 0xf] * 2 + promote;
              if (value > bestValue) {
                bestValue = value;
                best = new Choice(Position.formatMove(fc, fr, tc, tr, k & 0xf, promote),
                    "" + (10 - fc) + fr + (10 - tc) + tr + (promote == 1 ? "+" : ""), code == 8 ? 99999 : 0, code == 8);
              }
            }
          }
        }
      }
    }
    for (int kind = 1; kind <= 7; kind++) {
      if (p.handCount(side, kind) == 0) continue;
      for (int tr = 1; tr <= 9; tr++) {
        for (int tc = 1; tc <= 9; tc++) {
          if (p.squareAt(tc, tr) != 0 || p.canDropPiece(side, kind, tc, tr) == 0) continue;
          int code = p.evaluateMove(kind, side * 10, kind, tc, tr, 0, 0);
          if (code == 2 || code == 3 || code == 5 || code == 7) continue;
          int value = code == 8 ? 1000 : 0;
          if (value > bestValue) {
            bestValue = value;
            best = new Choice(Position.formatMove(side * 10, kind, tc, tr, kind, 0),
                "" + (10 - tc) + tr + "PLNSGBR".charAt(kind - 1), code == 8 ? 99999 : 0, code == 8);
          }
        }
      }
    }
    return best;
  }
}
