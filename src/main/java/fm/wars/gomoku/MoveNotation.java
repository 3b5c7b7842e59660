package fm.wars.gomoku;

/**
 * A move string holds three two-character fields: from square, to square, then piece name.
 */
public class MoveNotation {
  public static String getFirstField(String move) {
    return move.substring(0, 2);
  }

  public static String getSecondField(String move) {
    return move.substring(2, 4);
  }

  public static String getThirdField(String move) {
    return move.substring(4, 6);
  }

  private static String pieceName(int code) {
    String [] pieceNames = {
        "",
        "FU",  // 1 : Pawn
        "KY",  // 2 : Lance
        "KE",  // 3 : Knight
        "GI",  // 4 : Silver
        "KI",  // 5 : Gold
        "KA",  // 6 : Bishop
        "HI",  // 7 : Rook
        "OU",  // 8 : King
        "TO",  // 9 : Promoted Pawn
        "NY",  // 10 : Promoted Lance
        "NK",  // 11 : Promoted Knight
        "NG",  // 12 : Promoted Silver
        "",    // 13 : unused
        "UM",  // 14 : Promoted Bishop (horse)
        "RY",  // 15 : Promoted Rook (dragon)
    };
    // Only the low four bits pick the name, so the side bit 128 is ignored. Codes 0 and 13
    // give an empty string.
    return pieceNames[code & 0x0f];
  }

  public static int toPieceCode(String pieceName, int side) {
    // Any unrecognised name falls through to 15.
    int pieceCode = 15;
    if (pieceName.equals("FU")) pieceCode = 1;
    else if (pieceName.equals("KY")) pieceCode = 2;
    else if (pieceName.equals("KE")) pieceCode = 3;
    else if (pieceName.equals("GI")) pieceCode = 4;
    else if (pieceName.equals("KI")) pieceCode = 5;
    else if (pieceName.equals("KA")) pieceCode = 6;
    else if (pieceName.equals("HI")) pieceCode = 7;
    else if (pieceName.equals("OU")) pieceCode = 8;
    else if (pieceName.equals("TO")) pieceCode = 9;
    else if (pieceName.equals("NY")) pieceCode = 10;
    else if (pieceName.equals("NK")) pieceCode = 11;
    else if (pieceName.equals("NG")) pieceCode = 12;
    else if (pieceName.equals("UM")) pieceCode = 14;
    else if (pieceName.equals("RY")) pieceCode = 15;
    // Side 1 is stored in the high bit of the code.
    if (side == 1) {
      // Example: "FU" with side 1 gives 1 + 128 = 129.
      return pieceCode + 128;
    }
    return pieceCode;
  }

  public static int getFile(String move) {
    // The file digit is mirrored: "74" gives file 3. A non-digit throws NumberFormatException.
    return 10 - Integer.parseInt(move.substring(0, 1));
  }

  public static int getRank(String move) {
    return Integer.parseInt(move.substring(1, 2));
  }

  public static String toMoveString(int fromFile, int fromRank, int toFile, int toRank, int movingPieceCode, int promote) {
    StringBuilder sb = new StringBuilder();
    // From-file 0 or 10 means no source square on the board, written as "00".
    if (fromFile == 0 || fromFile == 10) {
      sb.append("00");  // No moving piece on the board.
    } else {
      // Same mirroring as getFile: file 3, rank 4 gives "74".
      sb.append(10 - fromFile);
      sb.append(fromRank);
    }
    sb.append(10 - toFile);
    sb.append(toRank);
    // promote is shifted into bit 3. For example, code 4 with promote 1 gives 12, "NG".
    int pieceCode = movingPieceCode | (promote << 3);
    sb.append(pieceName(pieceCode));
    return new String(sb);
  }
}
