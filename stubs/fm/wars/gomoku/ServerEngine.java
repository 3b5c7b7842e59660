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

  /** A legal move: from (column, row; a drop from column 0 or 10, row = kind), to, kind, promotion, and the rules' code. */
  static final class Move {
    final int fc, fr, tc, tr, kind, promote, code, captured;

    Move(int fc, int fr, int tc, int tr, int kind, int promote, int code, int captured) {
      this.fc = fc;
      this.fr = fr;
      this.tc = tc;
      this.tr = tr;
      this.kind = kind;
      this.promote = promote;
      this.code = code;
      this.captured = captured;
    }
  }

  /** The legal moves of the side to move (gameVariety 1: only checks, as in mate problems). */
  static java.util.List<Move> legalMoves(Position p, int gameVariety) {
    java.util.List<Move> moves = new java.util.ArrayList<>();
    int side = p.currentSide();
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
              int code = p.evaluateMove(k & 0xf, fc, fr, tc, tr, promote, gameVariety);
              if (code == 2 || code == 3 || code == 5 || code == 7 || code == 11) continue;
              moves.add(new Move(fc, fr, tc, tr, k & 0xf, promote, code, target & 0xf));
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
          int code = p.evaluateMove(kind, side * 10, kind, tc, tr, 0, gameVariety);
          if (code == 2 || code == 3 || code == 5 || code == 7 || code == 11) continue;
          moves.add(new Move(side * 10, kind, tc, tr, kind, 0, code, 0));
        }
      }
    }
    return moves;
  }

  static Choice choose(Position p) {
    Choice best = null;
    int bestValue = -1;
    for (Move m : legalMoves(p, 0)) {
      int value = m.code == 8 ? 1000 : VALUE[m.captured] * 2 + m.promote;
      if (value > bestValue) {
        bestValue = value;
        boolean drop = m.fc == 0 || m.fc == 10;
        best = new Choice(Position.formatMove(m.fc, m.fr, m.tc, m.tr, m.kind, m.promote),
            drop ? "" + (10 - m.tc) + m.tr + "PLNSGBR".charAt(m.kind - 1)
                : "" + (10 - m.fc) + m.fr + (10 - m.tc) + m.tr + (m.promote == 1 ? "+" : ""),
            m.code == 8 ? 99999 : 0, m.code == 8);
      }
    }
    return best;
  }

  /**
   * A move for the side to move in an SFEN position (the problems' defender, side 1), in the
   * engine's form and the position's own squares; null when it has no legal move. The position is
   * turned round so that the defender moves first, as Position loads it. The score is above 100000
   * when the attacker is left without a check, which fails the problem.
   */
  public static Choice defend(String sfen) {
    String[] parts = sfen.trim().split(" ");
    String[][] cells = new String[10][10];
    String[] rows = parts[0].split("/");
    for (int r = 1; r <= 9; r++) {
      int c = 1;
      String row = rows[r - 1];
      for (int i = 0; i < row.length(); i++) {
        char ch = row.charAt(i);
        if (Character.isDigit(ch)) {
          c += ch - '0';
        } else if (ch == '+') {
          cells[r][c++] = "+" + swapCase(row.charAt(++i));
        } else {
          cells[r][c++] = "" + swapCase(ch);
        }
      }
    }
    StringBuilder placement = new StringBuilder();
    for (int r = 9; r >= 1; r--) {
      int empty = 0;
      for (int c = 9; c >= 1; c--) {
        if (cells[r][c] == null) {
          empty++;
          continue;
        }
        if (empty > 0) placement.append(empty);
        empty = 0;
        placement.append(cells[r][c]);
      }
      if (empty > 0) placement.append(empty);
      if (r > 1) placement.append('/');
    }
    StringBuilder hands = new StringBuilder();
    if (parts.length > 2) for (char ch : parts[2].toCharArray()) hands.append(swapCase(ch));
    MoveList record = new MoveList();
    record.parseLine(placement + " b " + (hands.length() == 0 ? "-" : hands), 0, 0);
    Position p = new Position();
    p.loadRecord(record);
    java.util.List<Move> moves = legalMoves(p, 0);
    if (moves.isEmpty()) return null;
    // a move after which the attacker has no check left refutes the line; else the best capture
    Move m = moves.get(0);
    boolean refutes = false;
    for (Move candidate : moves) {
      boolean r = refutes(record, candidate);
      if (r && !refutes || r == refutes && VALUE[candidate.captured] > VALUE[m.captured]) m = candidate;
      refutes |= r;
    }
    // turned back: column c is file c, row r is rank 10 - r
    String engineMove = m.fc == 0 || m.fc == 10
        ? "" + m.tc + (10 - m.tr) + "PLNSGBR".charAt(m.kind - 1)
        : "" + m.fc + (10 - m.fr) + m.tc + (10 - m.tr) + (m.promote == 1 ? "+" : "");
    // a mate of the attacker leaves it no check either, so it scores as a refutation
    return new Choice(null, engineMove, refutes ? 100001 : 0, m.code == 8);
  }

  /** Whether the attacker, after the defender's move in the turned position, has no checking move. */
  private static boolean refutes(MoveList record, Move m) {
    Position p = new Position();
    p.loadRecord(record);
    p.makeMoveFor(m.fc, m.fr, m.tc, m.tr, m.kind, m.promote);
    return legalMoves(p, 1).isEmpty();
  }

  private static char swapCase(char ch) {
    return Character.isUpperCase(ch) ? Character.toLowerCase(ch) : Character.toUpperCase(ch);
  }
}
