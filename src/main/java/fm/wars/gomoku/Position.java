/*
 * Holds a shogi position as an int grid, replays game records or stored move trees onto it, and
 * judges and labels moves. A position is filled by reset or initBoard and then by makeMove for
 * each move; makeMove keeps a per-ply hash history, the king squares and a check flag up to date.
 * tryMove and evaluateMove pair makeMove with undoMove, so a trial leaves the position as it was.
 * analyze replays a game from its handicap start and matches one side's positions against castle
 * and opening books, storing the new matches in analysis. The hidden-piece variant goes through
 * replayTsuitate instead, which edits the grid directly without hashes, and static helpers parse
 * and format move strings, CSA text and placement strings.
 */
package fm.wars.gomoku;

import android.content.Context;

import fm.wars.shogiquest.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Piece kinds are ints: 1 to 8 are the unpromoted pieces in pieceLetters order, with 8 the king.
 * Adding 8 promotes (9 to 12, 14, 15), bit 0x80 marks side 1, and 0 is an empty square.
 */
class Position {
	/**
	 * Indexed by the unpromoted kind, so pieceLetters[1] is the pawn letter and index 0 is a blank
	 * for an empty square.
	 */
	static final char[] pieceLetters = {
		' ', 'P', 'L', 'N', 'S', 'G', 'B', 'R', 'K',
    };
	/**
	 * Indexed board[row][column], with rows and columns 1 to 9 for squares; column 1 is file 9
	 * because squares map through 10 minus the file. Columns 0 and 10 hold the hand counts of side
	 * 0 and side 1, with the piece type as the row, so board[3][10] counts side 1's knights in
	 * hand.
	 */
	public int[][] board;
	/**
	 * One hash per ply, each slot written by makeMove from the previous one; bit value 2 of each
	 * entry is the check flag rather than hash data, and 600 slots bound the ply to 599.
	 */
	private long[] hashes;
	/**
	 * Count of moves applied; its low bit is the side to move, and side 0 moves on even plies.
	 */
	public int ply;
	public int turn;
	/**
	 * Target square of the latest replayed move, with the column given as the first point
	 * argument.
	 */
	public Segment.Point lastTo;
	/**
	 * King squares per side, moved by makeMove and undoMove; isInCheck and isCheckmate read a
	 * point's row field as the column and its col field as the row.
	 */
	private Segment.Point[] kings;
	/**
	 * Illegal-move allowance left for each side; only replayTsuitate sets it.
	 */
	public int[] remainingIllegal;
	public boolean flagged;
    public Analysis analysis;
	/** The side whose openings and castles analyze looked for: the side that made the shown move. */
	public int analyzedSide;

	/**
	 * Letter case picks the side: an all-upper-case name gives a side 0 kind, and anything else
	 * gives the side 1 kind of the upper-cased name, so "FU" is 1 and "fu" is 129; null gives 0,
	 * the empty square.
	 */
	public static int parseKind(String s) {
		if (s == null) return 0;
		String t = s.toUpperCase();
		return pieceCode(t, s.equals(t)?0:1);
	}
	/**
	 * Masks with 0xF so a side 1 kind gets the same two-letter name; 0 and 13 map to an empty
	 * string.
	 */
	private static String pieceName(int kind) {
		String[] names = {"", "FU", "KY", "KE", "GI", "KI", "KA", "HI", "OU", "TO", "NY", "NK", "NG", "", "UM", "RY" };
		return names[0xF & kind];
	}

	/**
	 * Joins the first moveno moves with "/" (moveno of -1 means every move), taking moves from
	 * startMove onward from candidates when startMove is non-negative. It stops at a null move or
	 * when candidates run out, and empty strings add nothing; stored moves 7776FU, 3334FU, 2726FU
	 * with moveno 3, startMove 2 and candidates [8822UM] give "7776FU/3334FU/8822UM".
	 */
	public static String buildMoveList(GameManager gm, int moveno, int startMove, ArrayList<String> candidates) {
		GameManager.Move[] moves = gm.game.position.moves;
		int plen = moves.length;
		if (moveno == -1) moveno = plen;
		String mlist = "";
		for (int n = 0; n < moveno; ++n) {
			String m;
			if (startMove >= 0 && n >= startMove) {
				int i = n - startMove;
				if (i < candidates.size()) {
					m = candidates.get(i);
				} else {
					break;
				}
			} else {
			  m = moves[n].m;
			}
			if (m == null) break;
			if (m.length() > 0) {
				if (mlist.length() > 0) {
					mlist += "/";
				}
				mlist += m;
			}
		}
		return mlist;
	}
	/**
	 * Rebuilds the hidden-piece board by writing the grid directly rather than through makeMove,
	 * so hashes, kings and turn stay as they were while ply is set to moveno. While the game runs
	 * the grid starts with only the viewing player's pieces; once it has finished it starts full.
	 */
	private void replayTsuitate(GameManager gm, int moveno) {
		GameManager.Game g = gm.game;
		GameManager.Position pos = g.position;
		GameManager.Move[] moves = pos.moves;
		int plen = moves==null?0:moves.length;
		if (moveno == -1) moveno = plen;
		ply = moveno;
		initBoard(pos.handicap, g.finished?-1:gm.playerIndex);
		// Each side starts at maxIllegal, or at remIllegal when the game supplies both values, and
		// then loses one for every illegal attempt logged at a ply that side moved.
		remainingIllegal = new int[2];
		for (int i = 0; i < 2; ++i) remainingIllegal[i] = g.maxIllegal;
		if (g.remIllegal != null && g.remIllegal.length == 2) {
			for (int i = 0; i < 2; ++i) {
				remainingIllegal[i] = g.remIllegal[i];
			}
		}
		for (int n = 0; n < moveno; ++n) {
			Map m = g.position.illegal;
			if (m != null) {
				GameManager.Move[] ins = (GameManager.Move[]) m.get(n);
				if (ins != null && ins.length > 0) {
					remainingIllegal[n&1] -= ins.length;
				}
			}
			GameManager.Move mv = moves[n];
			if (mv == null) break;
			String m2 = mv.m;
			if (m2 == null) break;
			String captured = mv.capture;
			int kind = captured == null ? 0 : pieceCode(captured, 0);
			String from = fromSquare(m2);
			String to = toSquare(m2);
			int[] toc = parseSquare(to);
			lastTo = new Segment.Point(toc[0], toc[1]);
			// A from square of XX clears the target square, unless that is XX too, and skips the
			// rest of the step, so no hand changes.
			if (from.equals("XX")) {
				if (!to.equals("XX")) {
					board[toc[1]][toc[0]] = 0; // remove
				}
				continue;
			}
			String ks = pieceOf(m2);
			int side = n & 1;
			int movingkind = pieceCode(ks, side);
			// A drop takes one piece from the mover's hand; movingkind&7 removes the side bit, so
			// a side 1 pawn (129) still indexes row 1.
			if (from.equals("00")) {
				// drop
				--board[movingkind&7][side*10];
			} else {
				int fromc[] = parseSquare(from);
				board[fromc[1]][fromc[0]] = 0; // remove
			}
			// The record's capture field is used first, since the target square may not show the
			// opponent's piece on a one-sided grid; without it, the square's content counts as the
			// capture.
			if (kind == 0) {
				kind = board[toc[1]][toc[0]];
			}
			board[toc[1]][toc[0]] = movingkind;
			// kind&7 folds a promoted capture to its base row, so a captured dragon (15) adds a
			// rook to row 7.
			if (kind != 0) {
				++board[kind&7][side*10];
			}
		}
	}
	/**
	 * Applies a move already known to be legal: fc of 0 or 10 means a drop of type kind; otherwise
	 * kind is written to the target as given, promotion bit included, with its side bit forced to
	 * color. The new hash starts as a copy of the previous ply's and is updated by each square and
	 * hand change; the last step records whether the move leaves the opponent in check.
	 */
	private void makeMove(int color, int fc, int fr, int tc, int tr, int kind) {
		// 既に妥当であることがわかっている前提
		++ply;
		turn = ply & 1;
		int kindm;
		if (color == 0) {
			kindm = kind & ~0x80;
		} else {
			kindm = kind | 0x80;
		}
		hashes[ply] = hashes[ply-1];
		if (fc == 0 || fc == 10) {
			removeFromHand(color, pieceType(kindm));
		} else {
			// The king's square has to follow the king so that the isInCheck call at the end of
			// this method tests the right square.
			if (kings[color].matches(fc,fr)) {
				kings[color].set(tc, tr);
			}
			setSquare(fc, fr, 0);
			// A capture goes to the mover's hand by base type, so a promoted piece returns
			// unpromoted.
			int kind2 = board[tr][tc];
			if (kind2 != 0) {
				addToHand(color, pieceType(kind2));
			}
		}
		setSquare(tc, tr, kindm);
		setCheckFlag(ply, isInCheck(1-color));
	}
	public static boolean isRanged(int kind) {
		int basic = pieceType(kind);
		return basic == 7 || basic == 6 || basic == 1;
	}
	/**
	 * Side 1 adds 128, the side bit. Unknown names stay -1.
	 */
	private static int pieceCode(String ks, int side) {
		int kind = -1;
		if (ks.equals("FU")) kind = 1;
		else if (ks.equals("KY")) kind = 2;
		else if (ks.equals("KE")) kind = 3;
		else if (ks.equals("GI")) kind = 4;
		else if (ks.equals("KI")) kind = 5;
		else if (ks.equals("KA")) kind = 6;
		else if (ks.equals("HI")) kind = 7;
		else if (ks.equals("OU")) kind = 8;
		else if (ks.equals("TO")) kind = 9;
		else if (ks.equals("NY")) kind = 10;
		else if (ks.equals("NK")) kind = 11;
		else if (ks.equals("NG")) kind = 12;
		else if (ks.equals("UM")) kind = 14;
		else if (ks.equals("RY")) kind = 15;
		else if (ks.equals("_")) kind = 0;
		if (side == 1 && kind >= 0) kind += 128;
		return kind;
	}
	/**
	 * Turns a two-digit file-rank square into {column, row}: "76" gives column 10 - 7 = 3 and row
	 * 6. XX gives {-1, -1}, and other non-numeric text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static int[] parseSquare(String s) {
		int[] pos = new int[2];
		if (s.equals("XX")) {
			pos[1] = -1;
			pos[0] = -1;
		} else {
			int n = Integer.parseInt(s);
			pos[0] = 10 - n / 10;
			pos[1] = n % 10;
		}
		return pos;
	}
	/**
	 * True when some non-king piece of color that attacks (c, r) can move there without leaving
	 * its own king in check; isCheckmate uses this to capture a checker or to interpose, and it
	 * tries king steps separately.
	 */
	private boolean hasLegalMoveTo(int color, int c, int r) {
		ArrayList<Integer> sources = attackersOf(color, c, r);
		for (int i = 0; i < sources.size(); ++i) {
			// attackersOf packs each square as row*16 + column, with the column below 16, so 55
			// unpacks to column 7, row 3.
			int fc = sources.get(i) & 0xf;
			int fr = sources.get(i) / 16;
			if (kings[color].matches(fc,fr)) continue;
			if (tryMove(color, fc, fr, c, r)) return true;
		}
		return false;
	}
	/**
	 * Plays the move on the real position, asks whether the mover's king is attacked, then undoes
	 * it, so board, hands, hashes, kings and ply end as they began. A fc of 0 means a drop, with
	 * fr carrying the piece type.
	 */
	private boolean tryMove(int color, int fc, int fr, int tc, int tr) {
		if (fc == 0) {
			makeMove(color, 0, 0, tc, tr, fr);
			boolean incheck = isInCheck(color);
			undoMove(color, 0, 0, tc, tr, fr, 0);
			return !incheck;
		} else {
			// The moving and captured contents are read before makeMove overwrites them, because
			// undoMove needs both to restore the squares.
			int kind_ = board[fr][fc];
			int kind2 = board[tr][tc];
			makeMove(color, fc, fr, tc, tr, board[fr][fc]);
			boolean incheck = isInCheck(color);
			undoMove(color, fc, fr, tc, tr, kind_, kind2);
			return !incheck;
		}
	}
	/**
	 * Builds the position from a move tree's stored setup and then plays the tree's path up to
	 * moveno through makeMove, so hashes and kings are maintained.
	 */
	public void loadPosition(MoveTree tree, int moveno) {
		reset();
		Map<String, Integer> map = tree.getBoard();
		kings = new Segment.Point[2];
		for (int i = 0; i < 2; ++i) {
			kings[i] = new Segment.Point();
		}
		if (map != null) {
			for (Map.Entry<String,Integer> en: map.entrySet()) {
				// c,r
				int n = Integer.parseInt(en.getKey());
				int c = n / 11;
				int r = n % 11;
				int v = en.getValue();
				if (1 <= c && c <= 9) { // fighter
					// Stored values mark side 1 with 0x10 instead of 0x80, so 0x18 becomes 0x88
					// (136), side 1's king; hand counts are copied unchanged.
					if (v >= 0x10) v = 0x80 + (v - 0x10);
				    board[r][c] = v;
				    if (board[r][c] == 8) {
				    	// The row field takes the column and col the row, matching how isInCheck
				    	// reads kings.
				    	kings[0].row = c;
				    	kings[0].col = r;
				    } else if (board[r][c] == 136) {
				    	kings[1].row = c;
				    	kings[1].col = r;
				    }
				} else { // supplies
					board[r][c] = v;
				}
			}
		}
		// Sides alternate starting with side 0, since reset leaves ply at 0.
		for (String s: tree.getMovePath(moveno)) {
			String fs = MoveNotation.getFirstField(s);
			String ts = MoveNotation.getSecondField(s);
			int tc = MoveNotation.getFile(ts);
			int tr = MoveNotation.getRank(ts);
			int kind = MoveNotation.toPieceCode(MoveNotation.getThirdField(s), ply&1);
			if (!fs.equals("00")) {
				int fc = MoveNotation.getFile(fs);
				int fr = MoveNotation.getRank(fs);
				makeMove(ply&1, fc, fr, tc, tr, kind);
			} else {
				makeMove(ply&1, 0, 0, tc, tr, kind);
			}
		}
	}
	/**
	 * Loads a problem record: name holds a rank-by-rank placement in the layout toSfen writes,
	 * opponent holds the pieces in hand, and the record's segments are then played through
	 * makeMove.
	 */
	public void loadRecord(MoveList record) {
		reset();
		// A side with no king on the board (a mate problem's attacker) keeps an unset square.
		for (int i = 0; i < 2; ++i) {
			kings[i] = new Segment.Point();
		}
		String place = record.name;
		int n = 0;
		int c = 1;
		int r = 1;
		// place
		for (n = 0; n < place.length(); ++n) {
			char ch = place.charAt(n);
			if (Character.isDigit(ch)) {
				int m = ch - '0';
				c += m;
			} else if (ch == '/') {
				c = 1;
				++r;
			} else {
				boolean promote = false;
				if (ch == '+') {
					promote = true;
					++n;
					ch = place.charAt(n);
				}
				int side = Character.isLowerCase(ch)?1:0;
				int piece = charToPiece(ch, promote, side);
				int mirror_col;
				// An odd depth flips the placement left to right, so column 2 becomes column 8.
				if ((record.depth&1)!=0) {
					mirror_col = 10 - c;
				} else {
					mirror_col = c;
				}
				board[r][mirror_col] = piece;
			    if (board[r][mirror_col] == 8) {
			    	kings[0] = new Segment.Point(mirror_col, r);
			    } else if (board[r][mirror_col] == 136) {
			    	kings[1] = new Segment.Point(mirror_col, r);
				}
			    ++c;
			}
		}
		// supplies
		String sup = record.opponent;
		int count = 0;
		// Digits before a letter form a count, so "2Pb" gives side 0 two pawns and side 1 one
		// bishop; a letter with no count adds one.
		for (n = 0; n < sup.length(); ++n) {
			char ch = sup.charAt(n);
			if (Character.isDigit(ch)) {
				count = count * 10 + ch - '0';
				continue;
			}
			int color = Character.isUpperCase(ch) ? 0 : 1;
			int kind = charToPiece(ch, false, color);
			if (kind > 0) {
				for (int m = 0; m < (count == 0 ? 1 : count); ++m) {
					addToHand(color, pieceType(kind));
				}
			}
			count = 0;
		}
		// Moves alternate from side 0 whatever the placement. A segment whose start row field is 0
		// or 10 is a drop, with the piece type in its col field, and finished marks a promotion,
		// just as parseMove builds them.
		int plen = record.size();
		for (int m = 0; m < plen; ++m) {
			Segment mv = record.get(m);
			Segment.Point fs = mv.start;
			Segment.Point ts = mv.end;
			lastTo = ts;
			int kind = fs.row==0||fs.row==10 ? fs.col : board[fs.col][fs.row];
			if (mv.finished) {
				kind |= 8;
			}
			makeMove(m&1, fs.row, fs.col, ts.row, ts.col, kind);
		}
	}
	/**
	 * Maps a piece letter of either case to a kind: promotion adds 8 and color 1 adds 128, so a
	 * promoted 'b' for color 1 gives 6 + 8 + 128 = 142.
	 */
	static int charToPiece(char ch, boolean promoted, int color) {
		int kind;
		switch (Character.toUpperCase(ch)) {
		case 'P': kind = 1; break;
		case 'L': kind = 2; break;
		case 'N': kind = 3; break;
		case 'S': kind = 4; break;
		case 'G': kind = 5; break;
		case 'B': kind = 6; break;
		case 'R': kind = 7; break;
		case 'K': kind = 8; break;
		default: kind = 0; break;
		}
		if (promoted) kind += 8;
		if (color == 1) kind += 128;
		return kind;
	}

	/**
	 * Writes the game as CSA text: a comment line, both players with their rating (oldR when
	 * rating is 0), the nine position rows with the handicap applied to the + side's rows 7 to 9,
	 * "+" to move, and then each move with its time.
	 */
	public static String toCsa(GameManager gm) {
		String csa = "'Shogi Quest\n";
		for (int i = 0; i < 2; ++i) {
			GameManager.Player p = gm.game.players[i];
			int rating = (int) p.rating;
			if (rating == 0) {
				rating = (int) p.oldR;
			}
			csa += "N" + (i == 0 ? "+" : "-") + p.name + "(" + rating + ")\n";
		}
		csa += "P1-KY-KE-GI-KI-OU-KI-GI-KE-KY\n";
		csa += "P2 * -HI *  *  *  *  * -KA * \n";
		csa += "P3-FU-FU-FU-FU-FU-FU-FU-FU-FU\n";
		csa += "P4 *  *  *  *  *  *  *  *  * \n";
		csa += "P5 *  *  *  *  *  *  *  *  * \n";
		csa += "P6 *  *  *  *  *  *  *  *  * \n";
		String handicap = gm.game.position.handicap;
		// A naked king's handicap has no pawns either.
		csa += "HADAKA".equals(handicap) ? "P7 *  *  *  *  *  *  *  *  * \n" : "P7+FU+FU+FU+FU+FU+FU+FU+FU+FU\n";
		if (handicap != null && !handicap.equals("")) {
			if (handicap.equals("6MAI")) {
				csa += "P8 *  *  *  *  *  *  *  *  * \n";
				csa += "P9 *  * +GI+KI+OU+KI+GI *  * \n";
			} else if (handicap.equals("4MAI")) {
				csa += "P8 *  *  *  *  *  *  *  *  * \n";
				csa += "P9 * +KE+GI+KI+OU+KI+GI+KE * \n";
			} else if (handicap.equals("2MAI")) {
				csa += "P8 *  *  *  *  *  *  *  *  * \n";
				csa += "P9+KY+KE+GI+KI+OU+KI+GI+KE+KY\n";
			} else if (handicap.equals("HIKYO")) {
				csa += "P8 * +KA *  *  *  *  *  *  * \n";
				csa += "P9 * +KE+GI+KI+OU+KI+GI+KE+KY\n";
			} else if (handicap.equals("HISHA")) {
				csa += "P8 * +KA *  *  *  *  *  *  * \n";
				csa += "P9+KY+KE+GI+KI+OU+KI+GI+KE+KY\n";
			} else if (handicap.equals("KAKU")) {
				csa += "P8 *  *  *  *  *  *  * +HI * \n";
				csa += "P9+KY+KE+GI+KI+OU+KI+GI+KE+KY\n";
			} else if (handicap.equals("KYO")) {
				csa += "P8 * +KA *  *  *  *  * +HI * \n";
				csa += "P9 * +KE+GI+KI+OU+KI+GI+KE+KY\n";
			} else if (handicap.equals("RYOKYO")) {
				csa += "P8 * +KA *  *  *  *  * +HI * \n";
				csa += "P9 * +KE+GI+KI+OU+KI+GI+KE * \n";
			} else if (handicap.equals("8MAI")) {
				csa += "P8 *  *  *  *  *  *  *  *  * \n";
				csa += "P9 *  *  * +KI+OU+KI *  *  * \n";
			} else if (handicap.equals("10MAI") || handicap.equals("HADAKA")) {
				csa += "P8 *  *  *  *  *  *  *  *  * \n";
				csa += "P9 *  *  *  * +OU *  *  *  * \n";
			}
		} else {
			csa += "P8 * +KA *  *  *  *  * +HI * \n";
			csa += "P9+KY+KE+GI+KI+OU+KI+GI+KE+KY\n";
		}
		csa += "+\n";
		GameManager.Move[] moves = gm.game.position.moves;
		// Even moves get "+" and odd ones "-", and the time line is t divided by 1000 with integer
		// truncation. In the hidden-piece variant, the illegal attempts logged at that ply follow
		// "#illegal:", each ending in a comma.
		for (int n = 0; n < moves.length; ++n) {
			if (moves[n].m != null) {
				String line = csa + (n % 2 == 0 ? "+" : "-") + moves[n].m;
				if (gm.game.gtype.equals("tsuitate")) {
					GameManager.Move[] ins = gm.game.position.illegal.get(n);
					String illegal = "";
					if (ins != null && ins.length > 0) {
						for (int k = 0; k < ins.length; ++k) {
							illegal += ins[k].m + ",";
						}
					}
					if (illegal.length() > 0) {
						line += " #illegal:" + illegal;
					}
				}
				csa = line + "\n" + "T" + moves[n].t / 1000 + "\n";
			} else {
				String stat = moves[n].s;
				if (stat != null) {
					if (Pattern.matches(".*:RESIGN", stat)) {
						csa += "%TORYO\n";
					} else if (Pattern.matches(".*:TIMEUP", stat)) {
						csa += "%TIME_UP\n";
					}
				}
			}
		}
		return csa;
	}

	/**
	 * Formats a move as from square, to square and two-letter piece name, writing each file as 10
	 * minus the column; fc of 0 or 10 writes "00" for a drop. Column 3 row 7 to column 3 row 6
	 * with kind 1 and promote 1 gives "7776TO", as 1<<3 | 1 is 9; promote must be 0 or 1 and kind
	 * unpromoted.
	 */
	public static String formatMove(int fc, int fr, int tc, int tr, int kind, int promote) {
		StringBuilder sb = new StringBuilder();
		if (fc != 0 && fc != 10) {
			sb.append(10 - fc);
			sb.append(fr);
		} else {
			sb.append("00");
		}
		sb.append(10 - tc).append(tr).append(pieceName(promote << 3 | kind));
		return sb.toString();
	}

	/**
	 * Parses an all-digit move: "7776" or "7776+" becomes a segment from (3, 7) to (3, 6), column
	 * first, with finished set by the "+". When the third character is not a digit, the move is a
	 * drop written target first: "55g" gives start (0, 5), where column 0 marks a drop and 5 is
	 * the gold's type, and target (5, 5).
	 */
	public static Segment parseMove(String s) {
		boolean digit = Character.isDigit(s.charAt(2));
		boolean promote = false;
		int fc;
		int fr;
		int tc;
		int tr;
		if (digit) {
			fc = s.charAt(0) - '0';
			fr = s.charAt(1) - '0';
			tc = s.charAt(2) - '0';
			tr = s.charAt(3) - '0';
			if (s.length() == 5 && s.charAt(4) == '+') {
				promote = true;
			}
		} else {
			// drop: the piece letter stands in third place
			fr = 0;
			for (int k = 1; k <= 7; ++k) {
				// & ~0x20 upper-cases an ASCII letter; the king is not searched, and a letter with
				// no match leaves the type at 0.
				if (pieceLetters[k] == (char) (s.charAt(2) & ~0x20)) {
					fr = k;
				}
			}
			tc = s.charAt(0) - '0';
			tr = s.charAt(1) - '0';
			fc = 10;
		}
		Segment mv = new Segment(new Segment.Point(10 - fc, fr), new Segment.Point(10 - tc, tr));
		mv.finished = promote;
		return mv;
	}

	/**
	 * Gives a fresh, empty board, hash history and king array; callers must fill kings before any
	 * move, because makeMove reads them.
	 */
	private void reset() {
		board = new int[10][11];
		hashes = new long[600];
		kings = new Segment.Point[2];
		ply = 0;
		lastTo = new Segment.Point();
	}
	/**
	 * With mirror -1 the full start position is laid out with the handicap removed from side 0's
	 * rows. With 0 or 1 only that side's pieces appear and the handicap is ignored, and that path
	 * returns before hashes and kings are replaced.
	 */
	private void initBoard(String handicap, int mirror) {
		if (mirror != -1) {
			// only the pieces of one side
			int own[][] = new int[][] {
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,1,1,1,1,1,1,1,1,1,0 },
					{ 0,0,6,0,0,0,0,0,7,0,0 },
					{ 0,2,3,4,5,8,5,4,3,2,0 },
			};
			int other[][] = new int[][] {
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,130,131,132,133,136,133,132,131,130,0 },
					{ 0,0,135,0,0,0,0,0,134,0,0 },
					{ 0,129,129,129,129,129,129,129,129,129,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
					{ 0,0,0,0,0,0,0,0,0,0,0 },
			};
			board = new int[10][11];
			for (int r = 0; r < 10; ++r) {
				for (int c = 0; c < 11; ++c) {
					board[r][c] = mirror==0? own[r][c] : other[r][c];
				}
			}
			return;
		}
		int b[][] = new int[][] {
			{ 0,0,0,0,0,0,0,0,0,0,0 },
			{ 0,130,131,132,133,136,133,132,131,130,0 },
			{ 0,0,135,0,0,0,0,0,134,0,0 },
			{ 0,129,129,129,129,129,129,129,129,129,0 },
			{ 0,0,0,0,0,0,0,0,0,0,0 },
			{ 0,0,0,0,0,0,0,0,0,0,0 },
			{ 0,0,0,0,0,0,0,0,0,0,0 },
			{ 0,1,1,1,1,1,1,1,1,1,0 },
			{ 0,0,6,0,0,0,0,0,7,0,0 },
			{ 0,2,3,4,5,8,5,4,3,2,0 },
		};
		// Each handicap clears side 0's squares: row 9 is its back rank, row 8 holds its bishop in
		// column 2 and its rook in column 8, and row 7 its pawns, which only HADAKA clears.
		if (handicap != null) {
			if (handicap.equals("HADAKA")) {
				for (int i = 1; i <= 9; ++i) {
					b[7][i] = 0;
				}
				b[8][2] = 0;
				b[8][8] = 0;
				b[9][1] = 0;
				b[9][9] = 0;
				b[9][2] = 0;
				b[9][8] = 0;
				b[9][3] = 0;
				b[9][7] = 0;
				b[9][4] = 0;
				b[9][6] = 0;
			}
			else if (handicap.equals("10MAI")) {
				b[8][2] = 0;
				b[8][8] = 0;
				b[9][1] = 0;
				b[9][9] = 0;
				b[9][2] = 0;
				b[9][8] = 0;
				b[9][3] = 0;
				b[9][7] = 0;
				b[9][4] = 0;
				b[9][6] = 0;
			}
			else if (handicap.equals("8MAI")) {
				b[8][2] = 0;
				b[8][8] = 0;
				b[9][1] = 0;
				b[9][9] = 0;
				b[9][2] = 0;
				b[9][8] = 0;
				b[9][3] = 0;
				b[9][7] = 0;
			}
			else if (handicap.equals("6MAI")) {
				b[8][2] = 0;
				b[8][8] = 0;
				b[9][1] = 0;
				b[9][9] = 0;
				b[9][2] = 0;
				b[9][8] = 0;
			}
			else if (handicap.equals("4MAI")) {
				b[8][2] = 0;
				b[8][8] = 0;
				b[9][1] = 0;
				b[9][9] = 0;
			}
			else if (handicap.equals("2MAI")) {
				b[8][2] = 0;
				b[8][8] = 0;
			}
			else if (handicap.equals("HIKYO")) { // 飛香落ち
				b[8][8] = 0;
				b[9][1] = 0;
			}
			else if (handicap.equals("HISHA")) {
				b[8][8] = 0;
			}
			else if (handicap.equals("KAKU")) {
				b[8][2] = 0;
			}
			else if (handicap.equals("RYOKYO")) { // 両香落ち
				b[9][1] = 0;
				b[9][9] = 0;
			}
			else if (handicap.equals("KYO")) { // 香落ち
				b[9][1] = 0;
			}
		}
		board = new int[10][11];
		for (int r = 0; r < 10; ++r) {
			for (int c = 0; c < 11; ++c) board[r][c] = b[r][c];
		}
		hashes = new long[600];
		kings = new Segment.Point[2];
		kings[0] = new Segment.Point(5,9);
		kings[1] = new Segment.Point(5,1);
	}
	/**
	 * Lists every piece of color that attacks (tc, tr) according to attackType, whether or not
	 * moving it would expose its own king; each entry is row*16 + column.
	 */
	private ArrayList<Integer> attackersOf(int color, int tc, int tr) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int r = 1; r <= 9; ++r) {
		    for (int c = 1; c <= 9; ++c) {
		    	int kind = board[r][c];
		    	if (sideOf(kind) == color) {
		    		if (attackType(color, kind, c, r, tc, tr) != 0) {
		    			int pos = (r * 16) + c;
		    			list.add(pos);
		    		}
		    	}
		    }
		}
		return list;
	}
	/**
	 * True when any opponent piece attacks color's king square. If that square lies outside 1 to
	 * 9, attackType gives 0 for every piece and no check is reported.
	 */
	private boolean isInCheck(int color) {
		for (int r = 1; r <= 9; ++r) {
		    for (int c = 1; c <= 9; ++c) {
		    	int kind = board[r][c];
		    	if (sideOf(kind) == 1-color) {
		    		if (attackType(1-color, kind, c, r, kings[color].row, kings[color].col) != 0) {
		    			return true;
		    		}
		    	}
		    }
		}
		return false;
	}
	/**
	 * Decides whether the side to move (turn) has no escape from check. It tries king steps to
	 * each neighbouring square not holding its own piece, then follows the eight lines out from
	 * the king to the first piece; if that is an attacking enemy, it tries capturing it and
	 * interposing on each square between, by drop or by move. A checking knight, which no line
	 * reaches, comes last and only its capture is tried.
	 */
	private boolean isCheckmate() {
		int color = turn;
		// forward is -1 for side 0 and +1 for side 1, the row direction in which that side's
		// pieces advance.
		int forward = color * 2 - 1;
		int kc = kings[color].row;
		int kr = kings[color].col;
		int r, c;
		for (r = kr - 1; r <= kr + 1; ++r) {
			if (r <= 0 || 9 < r) continue;
			for (c = kc - 1; c <= kc + 1; ++c) {
				if (r == kr && c == kc) continue;
				if (c <= 0 || 9 < c) continue;
				if (sideOf(board[r][c]) == color) continue;
				if (tryMove(color, kc, kr, c, r)) {
					return false;
				}
			}
		}
		for (r = -1; r <= 1; ++r) {
		    for (c = -1; c <= 1; ++c) {
		    	if (r == 0 && c == 0) continue;
		    	int r2 = kr + r;
		    	int c2 = kc + c;
		        while (0 < r2 && r2 <= 9 && 0 < c2 && c2 <= 9) {
					int kind2 = board[r2][c2];
		            if (kind2 == 0) {
		                r2 += r;
		                c2 += c;
		                continue;
		            }
		            if (sideOf(kind2) == 1-color) {
		                if (attackType(1-color, kind2, c2, r2, kc, kr) != 0) {
		                    // 駒を取って王手を解除
		                	if (hasLegalMoveTo(color, c2, r2)) return false;
		                    // 駒を打って王手を解除
		                	c2 -= c;
		                	r2 -= r;
                            // Walks back from the square next to the checker toward the king; an
                            // adjacent checker leaves no square to try.
                            while (r2 != kr || c2 != kc) {
                            	for (int k = 1; k <= 7; ++k) {
                            		// These are the drop rules canDropPiece also applies: no pawn
                            		// on the last row or in a file holding an own unpromoted pawn,
                            		// no lance on the last row, and no knight on the last two
                            		// rows. Row 5 + 4*forward is row 1 for side 0 and row 9 for
                            		// side 1.
                            		if (handCount(color, k) > 0 && !(k == 1 && (r2 == 5 + 4 * forward || !noPawnInFile(color, c2))) && !(k == 2 && r2 == 5 + 4 * forward) && !(k == 3 && (r2 - 5) * forward >= 3)) {
                            			if (tryMove(color, 0, k, c2, r2)) {
                                        	return false;
                            			}
                            		}
                            	}
                                if (hasLegalMoveTo(color, c2, r2)) return false;
                            	r2 -= r;
                            	c2 -= c;
                            }
		                }
		            }
		            break;
		        }
		    }
		}
		// checking knight
		c = kr + 2 * forward;
		if (1 <= c && c <= 9) {
		    for (r = -1; r <= 1; r += 2) {
		        int r2 = kc + r;
		        if (r2 <= 0 || 9 < r2) continue;
		        if (board[c][r2] == 3 + ((1-color) * 128)) {
		        	if (hasLegalMoveTo(color, r2, c)) return false;
		        }
		    }
		}
		return true;
	}
	/**
	 * Replays a normal game from its handicap start, taking candidates from startMove on as
	 * buildMoveList does. After each move by analyzedSide it checks castle patterns (when moveno
	 * is at most 70) and openings (at most 44). Each name is gathered once, and only names first
	 * found at the final move go into analysis, as "kakoi:" or "senkei:" entries.
	 */
	public void analyze(GameManager gm, int moveno, int startMove, ArrayList<String> candidates) {
		GameManager.Game g = gm.game;
		if (g.gtype.equals("tsuitate")) {
			replayTsuitate(gm, moveno);
			return;
		}
		List<String> bookFull = new ArrayList<String>();
		List<String> candidateFull = new ArrayList<String>();
		List<String> bookLast = new ArrayList<String>();
		List<String> candidateLast = new ArrayList<String>();
		GameManager.Position pos = g.position;
		GameManager.Move[] moves = pos.moves;
		int plen = moves==null?0:moves.length;
		if (moveno == -1) moveno = plen;
		// The side that made move number moveno: for moveno 3 this is side 0, which plays moves 1
		// and 3; moveno 0 gives side 1.
		int mysideToPlay = ((moveno&1) ^ 1);
		analyzedSide = mysideToPlay;
		initBoard(pos.handicap, -1);
		ply = 0;
		for (int n = 0; n < moveno; ++n) {
			String mstr;
			if (startMove >= 0 && n >= startMove) {
				int i = n - startMove;
				if (i < candidates.size()) {
					mstr = candidates.get(i);
				} else {
					break;
				}
			} else {
				GameManager.Move mv = moves[n];
				if (mv == null) break;
			    mstr = mv.m;
			}
			if (mstr == null) break;
			String from = fromSquare(mstr);
			int[] t2 = parseSquare(toSquare(mstr));
			int tc = t2[0];
			int tr = t2[1];
			int color = ply & 1;
			int kind = pieceCode(pieceOf(mstr), color);
			int fc;
			int fr;
			if (!from.equals("00")) {
				int[] f2 = parseSquare(from);
				fc = f2[0];
				fr = f2[1];
			} else {
				fc = 0;
				fr = 0;
			}
			// The target's content is read before the move, because findMatches needs the captured
			// piece.
			int kind2 = board[tr][tc];
			makeMove(color, fc, fr, tc, tr, kind);
			lastTo = new Segment.Point(tc, tr);
			if (color == mysideToPlay) {
				// The limits test the requested move count, not n, so for a longer game the book
				// look-ups are skipped at every move.
				if (moveno <= 70) {
					List<String> fullBook = findKifuMatches(mysideToPlay, n + 1, CastleBook.openings);
					if (fullBook.size() > 0) {
						for (String name: fullBook) {
							if (bookFull.indexOf(name) == -1) {
								bookFull.add(name);
								if (n == moveno - 1) {
									candidateFull.add(name);
								}
							}
						}
					}
				}
				if (moveno <= 44) {
					List<String> lastBook = findMatches(mysideToPlay, n + 1, fc, fr, tc, tr, kind, kind2, OpeningBook.openings);
					if (lastBook.size() > 0) {
						for (String name: lastBook) {
							if (bookLast.indexOf(name) == -1) {
								bookLast.add(name);
								if (n == moveno - 1) {
									candidateLast.add(name);
								}
							}
						}
					}
				}
			}
		}
		turn = ply & 1;
		// A HashMap, so the order of the categories in varlist is not fixed.
		Map<String,List<String>> allCandidate = new HashMap<String,List<String>>();
		if (candidateFull.size() > 0) {
			allCandidate.put("kakoi", candidateFull);
		}
		if (candidateLast.size() > 0) {
			allCandidate.put("senkei", candidateLast);
		}
		List<String> varlist = new ArrayList<String>();
		for (Map.Entry<String,List<String>> a: allCandidate.entrySet()) {
			String head = a.getKey();
			for (String v: a.getValue()) {
				varlist.add(head + ":" + v);
			}
		}
		analysis = new Analysis(null, varlist, allCandidate);
	}
    /**
     * Moves for the side to move; a non-zero promote adds the promotion bit 8 to movingkind.
     */
    public void makeMoveFor(int fc, int fr, int tc, int tr, int movingkind, int promote) {
		int color = currentSide();
		if (promote != 0) {
			movingkind |= 8;
		}
		makeMove(color, fc, fr, tc, tr, movingkind);
    }
	/**
	 * Returns the names of castles whose limit is at least ply and whose board patterns all hold,
	 * highest score first. A pattern set that fails as written is tried mirrored left to right
	 * under op.sym, or the castle's own name when sym is null, unless sym is "-". scores pairs
	 * with candidates by index and has room for 256 entries.
	 */
	private List<String> findKifuMatches(int sideToPlay, int ply, Map<String,CastleBook.Opening> openings) {
		List<String> candidates = new ArrayList<String>();
		int[] scores = new int[256];
		if (openings == null) return candidates;
		for (Map.Entry<String,CastleBook.Opening> oen: openings.entrySet()) {
			String opname = oen.getKey();
			CastleBook.Opening op = oen.getValue();
			if (ply > op.limit) continue;
			for (List<String> bpat: op.moves) {
				boolean flag = true;
				for (String pat: bpat) {
					if (!matchesPattern(pat, sideToPlay, false)) {
						flag = false;
						break;
					}
				}
				if (flag) {
					scores[candidates.size()] = op.score;
					candidates.add(opname);
					break;
				}
				String altname = op.sym == null ? opname : op.sym;
				if (!altname.equals("-")) {
					boolean flag2 = true;
					for (String pat: bpat) {
						if (!matchesPattern(pat, sideToPlay, true)) {
							flag2 = false;
							break;
						}
					}
					if (flag2) {
						scores[candidates.size()] = op.score;
						candidates.add(altname);
					}
				}
			}
		}
		int mysize = candidates.size();
		// Exchange sort: after each inner loop, slot i holds the highest remaining score, and each
		// name moves with its score.
		if (mysize > 1) {
			for (int i = 0; i < mysize; ++i) {
				for (int j = i + 1; j < mysize; ++j) {
					String s1 = candidates.get(i);
					String s2 = candidates.get(j);
					if (scores[i] < scores[j]) {
						int x = scores[i];
						scores[i] = scores[j];
						scores[j] = x;
						candidates.set(j, s1);
						candidates.set(i, s2);
					}
				}
			}
		}
		return candidates;
	}

	/**
	 * Returns, highest score first, the names of openings within their move limit (40 when limit
	 * is 0) that have a variation whose board patterns all hold and whose code matches the last
	 * move. An opening appears once per matching variation, and analyze's indexOf check removes
	 * the repeats.
	 */
	private List<String> findMatches(int sideToPlay, int ply, int fc, int fr, int tc, int tr, int kind, int kind2, Map<String,OpeningBook.Opening> openings) {
		List<String> candidates = new ArrayList<String>();
		int[] scores = new int[256];
		if (openings == null) return candidates;
		for (Map.Entry<String,OpeningBook.Opening> oen: openings.entrySet()) {
			String opname = oen.getKey();
			OpeningBook.Opening op = oen.getValue();
			int limit = op.limit == 0 ? 40 : op.limit;
			if (ply > limit) continue;
			for (OpeningBook.Variation mv: op.variations) {
				if (mv.moves != null) {
					boolean flag = true;
					for (String pat: mv.moves) {
						if (!matchesPattern(pat, sideToPlay, false)) {
							flag = false;
							break;
						}
					}
					if (!flag) {
						continue;
					}
				}
				boolean flag = false;
				// Alternatives are separated by "|", and any one matching is enough.
				String[] codeMoves = mv.code.split("\\|");
				for (String code: codeMoves) {
					// special opening -- an empty code needs no move to match
					if (code.length() == 0 || matchesMoveSpec(code, sideToPlay, fc, fr, tc, tr, kind, kind2)) {
						flag = true;
						break;
					}
				}
				if (flag) {
					scores[candidates.size()] = op.score;
					candidates.add(opname);
					// further variations may match as well
				}
			}
		}
		int mysize = candidates.size();
		if (mysize > 1) {
			for (int i = 0; i < mysize; ++i) {
				for (int j = i + 1; j < mysize; ++j) {
					String s1 = candidates.get(i);
					String s2 = candidates.get(j);
					if (scores[i] < scores[j]) {
						int x = scores[i];
						scores[i] = scores[j];
						scores[j] = x;
						candidates.set(j, s1);
						candidates.set(i, s2);
					}
				}
			}
		}
		return candidates;
	}
	/**
	 * Tests a pattern such as "77FU": a file digit, a rank digit and a piece name, where "*" in
	 * the file or rank means any square along the other, a leading "!" negates, and "_" asks for
	 * an empty square. For side 1 the coordinates turn 180 degrees and the piece's side bit flips,
	 * so "77FU" checks board[7][3] for 1 on side 0 and board[3][7] for 129 on side 1. channel
	 * mirrors the column left to right.
	 */
	private boolean matchesPattern(String pat, int sideToPlay, boolean channel) {
		if (pat.charAt(0) == '!') { // negation
			return !matchesPattern(pat.substring(1, pat.length()), sideToPlay, channel);
		}
		int col = pat.charAt(0);
		int row = pat.charAt(1);
		int kind = Position.parseKind(pat.substring(2, pat.length()));
		if (sideToPlay == 1 && kind > 0) kind ^= 0x80;
		if (col == '*') {
			// any column in the row
			row -= '0';
			row = keepFile(row);
			if (sideToPlay == 1) row = 10 - row;
			for (int c = 1; c <= 9; ++c) {
				if (squareMatches(c, row, kind)) {
					return true;
				}
			}
			return false;
		} else if (row == '*') {
			col -= '0';
			col = mirrorFile(col);
			if (channel && col > 0) col = 10 - col;
			if (sideToPlay == 1) col = 10 - col;
			for (int r = 1; r <= 9; ++r) {
				if (squareMatches(col, r, kind)) {
					return true;
				}
			}
			return false;
		} else {
			col -= '0';
			col = mirrorFile(col);
			row -= '0';
			row = keepFile(row);
			if (channel && col > 0) col = 10 - col;
			if (sideToPlay == 1) {
				col = 10 - col;
				row = 10 - row;
			}
			return squareMatches(col, row, kind);
		}
	}
	/**
	 * Columns 0 and 10 test the hand of the kind's own side instead of a square, and an empty kind
	 * never matches a hand.
	 */
	private boolean squareMatches(int c, int r, int kind) {
		if (c == 0 || c == 10) {
			if (kind == 0) return false;
			return handCount(sideOf(kind), pieceType(kind)) > 0;
		}
		return board[r][c] == kind;
	}
	/**
	 * Matches the last move against a spec of from file, from rank, to file, to rank and piece
	 * name, with "*" as a wildcard and an optional captured piece after the moving one ("_"
	 * meaning no capture). Side 1 turns the coordinates by 180 degrees, so "2726FU" matches side
	 * 0's pawn moving in column 8 from row 7 to 6 and side 1's pawn moving in column 2 from row 3
	 * to 4.
	 */
	private static boolean matchesMoveSpec(String spec, int sideToPlay, int fc, int fr, int tc, int tr, int kind, int kind2) {
		boolean result = true;
		int fc2;
		int fr2;
		int tc2;
		int tr2;
		int col, row;
		col = spec.charAt(0);
		row = spec.charAt(1);
		tc2 = spec.charAt(2);
		tr2 = spec.charAt(3);
		if (col == '*') {
			fc2 = -1;
		} else {
			col -= '0';
			fc2 = mirrorFile(col);
		}
		if (row == '*') {
			fr2 = -1;
		} else {
			row -= '0';
			fr2 = keepFile(row);
		}
		if (tc2 == '*') {
			tc2 = -1;
		} else {
			tc2 -= '0';
			tc2 = mirrorFile(tc2);
		}
		if (tr2 == '*') {
			tr2 = -1;
		} else {
			tr2 -= '0';
			tr2 = keepFile(tr2);
		}
		// A from digit of 0 becomes 10 for the file and 0 for the rank, which matches any drop,
		// since drops arrive with fc and fr of 0; against a board move it fails.
		if (fc2 != -1 && (fc2 != 0 && fc2 != 10 || fc != 0) && (sideToPlay == 1 ? 10 - fc2 : fc2) != fc) {
			return false;
		}
		if (fr2 != -1 && (fr2 != 0 && fr2 != 10 || fr != 0) && (sideToPlay == 1 ? 10 - fr2 : fr2) != fr) {
			return false;
		}
		if (tc2 != -1 && (sideToPlay == 1 ? 10 - tc2 : tc2) != tc) {
			return false;
		}
		if (tr2 != -1 && (sideToPlay == 1 ? 10 - tr2 : tr2) != tr) {
			return false;
		}
		String piece = spec.substring(4, spec.length());
		{
			// captured piece, compared by type
			if (piece.length() > 2) {
				String piece2 = piece.substring(2, piece.length());
				if (piece2.equals("_")) {
					if (kind2 != 0) return false; // forbidden
				} else if (Position.pieceType(kind2) != Position.pieceType(Position.parseKind(piece2))) {
					return false; // not match
				}
				piece = piece.substring(0, 2);
			}
			// The moving piece must match exactly, side and promotion included.
			int kind3 = Position.parseKind(piece);
			if (sideToPlay == 1) kind3 ^= 0x80;
			if (kind3 != kind) {
				return false;
			}
		}
		return result;
	}
	/**
	 * XOR takes the old content's key out of the current ply's hash and puts the new one in, so
	 * writing the same kind back leaves the hash unchanged.
	 */
	private void setSquare(int c, int r, int kind) {
		int oldkind = board[r][c];
		board[r][c] = kind;
		hashes[ply] ^= ZobristKeys.pieceKey(c, r, oldkind);
		hashes[ply] ^= ZobristKeys.pieceKey(c, r, kind);
	}
	/**
	 * Hand hashes key on the count, so going from 1 to 2 pawns swaps count 1's key for count 2's.
	 */
	private void addToHand(int color, int ptype) {
		int count = board[ptype][color * 10];
		++board[ptype][color * 10];
		hashes[ply] ^= ZobristKeys.handKey(color, ptype, count);
		hashes[ply] ^= ZobristKeys.handKey(color, ptype, count + 1);
	}
	private void removeFromHand(int color, int ptype) {
		int count = board[ptype][color * 10];
		--board[ptype][color * 10];
		hashes[ply] ^= ZobristKeys.handKey(color, ptype, count);
		hashes[ply] ^= ZobristKeys.handKey(color, ptype, count - 1);
	}
	/**
	 * Bit value 2 in hashes[n] records whether the move at ply n gave check; hasFlag reads it, and
	 * it is also part of the hashes compared for repetition.
	 */
	private void setCheckFlag(int n, boolean flagged) {
		hashes[n] &= ~2; // reset flag
		if (flagged) {
			hashes[n] |= 2; // set flag
		}
	}
	/**
	 * Reverses makeMove given the moving piece as it stood before the move (kind) and the target's
	 * earlier content (kind2), with both side bits forced from color. Only ply needs resetting for
	 * the hash: makeMove wrote into a fresh slot, so hashes[ply - 1] still holds the earlier hash,
	 * and the edits made here land in the slot being dropped.
	 */
	private void undoMove(int color, int fc, int fr, int tc, int tr, int kind, int kind2) {
		int movingkind;
		if (color == 0) {
			movingkind = kind & ~0x80;
			if (kind2 != 0) kind2 |= 0x80;
		} else {
			movingkind = kind | 0x80;
			if (kind2 != 0) kind2 &= ~0x80;
		}
		if (fc == 0 || fc == 10) {
			addToHand(color, pieceType(movingkind));
			setSquare(tc, tr, 0);
		} else {
			if (kings[color].matches(tc,tr)) {
				kings[color].set(fc, fr);
			}
			setSquare(fc, fr, movingkind);
			setSquare(tc, tr, kind2);
			if (kind2 != 0) {
				removeFromHand(color, pieceType(kind2));
			}
		}
		--ply;
		turn = ply & 1;
	}
	// Returns 0 when the move leads to no special result, otherwise a result code
	private int checkDraw(int color, int fc, int fr, int tc, int tr, int kind, int gameVariety) {
		// 王手宣言 or 王手逃げなし or Checkmate
		// 千日手4
		// 連続王手
		// 打ち歩詰め
		// 入玉
		// 相手が千日手や詰みでないか
		int forward = color * 2 - 1;
		// Runs after makeMove has played color's move. A mover left in check gives 3 when the
		// previous move had given check, and 2 otherwise.
		if (isInCheck(color)) {
			return hasFlag(ply - 1) ? 3 : 2;
		}
		// Code 7 is a pawn dropped on the square just ahead of the enemy king that leaves it
		// mated; isCheckmate examines turn, which makeMove has already passed to the opponent.
		if ((fc == 0 || fc == 10) && pieceType(kind) == 1) {
			int aite = board[tr + forward][tc];
			if (sideOf(aite) == 1 - color && pieceType(aite) == 8) {
				if (isCheckmate()) {
					return 7;
				}
			}
		}
		// With gameVariety 1, a move that gives no check returns 11.
		if (gameVariety == 1) {
			if (!hasFlag(ply)) { // the move gives no check
				return 11;
			}
		}
		if (isInCheck(1-color) && isCheckmate()) {
			return 8;
		}
		// Code 9 is the mover's king reaching column 5 on its far last row, row 1 for side 0 and
		// row 9 for side 1.
		if (pieceType(kind) == 8 && tc == 5 && tr == 5 + (4 * forward)) {
			// 入玉
			return 9;
		}
		{
			// Compares the current hash with every earlier one of the same parity, meaning
			// positions after the same side's moves, flag bit included. Three earlier copies make
			// a fourth occurrence: code 5 when each of the mover's moves from the first copy on
			// gave check, 6 when each opponent move in that stretch did, and otherwise 4.
			int count = 0;
			int sp = -1;
			for (int n = ply & 1; n < ply; n += 2) {
				if (hashes[ply] == hashes[n]) {
					++count;
					if (sp == -1) {
						sp = n;
					}
				}
			}
			if (count >= 3) {
				boolean inf1 = true;
				boolean inf2 = true;
				for (int n = sp; n <= ply; n += 2) {
					if (!hasFlag(n)) inf1 = false;
					if (n > sp && !hasFlag(n - 1)) inf2 = false;
				}
				if (inf1) {
					return 5;
				} else if (inf2) {
					return 6;
				} else {
					return 4;
				}
			}
		}
		return 0;
	}
	/**
	 * Scores a candidate move for the side to move and leaves the position as it found it.
	 * Capturing the enemy king returns 10 at once; otherwise the move is played with any
	 * promotion, checkDraw's code is taken and the move is undone. 0 means nothing special, and a
	 * load must come first since board and hashes are null until then.
	 */
	public int evaluateMove(int movingkind, int fc, int fr, int tc, int tr, int promote, int gameVariety) {
		int color = ply & 1;
	    int tkind = board[tr][tc];
		if (pieceType(tkind) == 8 && sideOf(tkind) == 1 - color) {
            return 10;
        }
		int filid = movingkind;
		if (promote != 0) filid |= 8;
		makeMove(color, fc, fr, tc, tr, filid);
		int judge = checkDraw(color, fc, fr, tc, tr, filid, gameVariety);
	    undoMove(color, fc, fr, tc, tr, movingkind, tkind);
	    return judge;
	}
	
	/**
	 * Result of analyze: title is null there, moves holds "category:name" strings, and categories
	 * maps "kakoi" and "senkei" to their names.
	 */
	final class Analysis {
      	public final String title; 
      	public final List<String> moves;
      	public final Map<String,List<String>> categories;
      	public Analysis(String t, List<String> m, Map<String,List<String>> c) {
      		title = t;
      		moves = m;
      		categories = c;
      	}
   }
	/**
	 * Writes the board row by row from row 1, columns left to right, with runs of empty squares as
	 * digits, "+" before promoted pieces, upper case for side 0 and lower case for side 1. " w "
	 * follows, then side 0's hand and side 1's hand, with counts above 1 written in front. A row
	 * holding only a side 0 pawn in column 3 becomes "2P6".
	 */
	public String toSfen() {
		String s = "";
		for (int r = 1; r <= 9; ++r) {
			if (r >= 2) {
				s += "/";
			}
			int empty = 0;
			for (int c = 1; c <= 9; ++c) {
				int kind = squareAt(c, r);
				if (kind == 0) {
					++empty;
					// Trailing empty squares are counted up and written only at column 9, which
					// ends the row.
					if (c == 9) {
						s += empty;
					}
				} else {
					if (empty > 0) {
						s += empty;
						empty = 0;
					}
					int k = kind & 0xf;
					// The king keeps 8 before masking with 7, because 8 & 7 would print the blank.
					char ch = pieceLetters[k == 8 ? 8 : k & 7];
					if ((kind & 0x80) != 0) {
						ch |= 0x20;
					}
					s += (k != 8 && (k & 8) != 0 ? "+" : "") + ch;
				}
			}
		}
		String sfen = s + " w ";
		for (int color = 0; color < 2; ++color) {
			for (int k = 1; k <= 7; ++k) {
				int count = handCount(color, k);
				if (count > 1) {
					sfen += count;
				}
				if (count > 0) {
					sfen += Character.toString((char) (pieceLetters[k] | (color == 1 ? 32 : 0)));
				}
			}
		}
		return sfen;
	}
	/**
	 * kind is a base type 1 to 7, used as the row of the hand column.
	 */
	public int handCount(int color, int kind) {
		return board[kind][color * 10];
	}
	public int currentSide() {
		return ply & 1;
	}
	public int squareAt(int col, int row) {
		return board[row][col];
	}
	/**
	 * Looks only for an unpromoted pawn of color; a promoted pawn (9) does not count.
	 */
	public boolean noPawnInFile(int color, int col) {
		for (int r = 1; r <= 9; ++r) {
			if (board[r][col] == (1 + 0x80 * color)) return false;
		}
		return true;
	}

	/**
	 * Returns 1 when dropping base type piece on (tc, tr) obeys the pawn, lance and knight row
	 * rules and one pawn per file, and 0 otherwise; it does not check that the square is empty or
	 * whether a pawn drop mates. For side 0 forward is -1, so the last row is 1 and a knight needs
	 * a row above 2.
	 */
	public int canDropPiece(int color, int piece, int tc, int tr) {
		int forward = color * 2 - 1;
			switch (piece) {
		    case 1:
		    	if (tr == 5 + 4 * forward) return 0;
		    	if (!noPawnInFile(color, tc)) return 0;
		    	return 1;
		    case 2:
		        return tr != 5 + 4 * forward ? 1 : 0;
		    case 3:
		        return (tr - 5) * forward < 3 ? 1 : 0;
		    default:
				return 1;
		}
	}

	/**
	 * Converts a file digit to a board column and back as 10 minus it, so file 7 is column 3.
	 */
	public static int mirrorFile(int col) {
		return 10 - col;
	}
	public static int keepFile(int row) {
		return row;
	}

	/**
	 * Move strings lay out from square, to square and piece name, as in "7776FU"; pieceOf needs at
	 * least six characters.
	 */
	public static String fromSquare(String s) {
		return s.substring(0, 2);
	}

	public static String pieceOf(String s) {
		return s.substring(4, 6);
	}

	public static String toSquare(String s) {
		return s.substring(2, 4);
	}

	public static int stripFlag(int kind) {
		return kind & 0x7f;
	}
	/**
	 * 2 stands for an empty square, so it never equals either side.
	 */
	public static int sideOf(int kind) {
		return kind == 0 ? 2 : ((kind >> 7) & 1);
	}
	/**
	 * Drops the side bit and folds promoted kinds onto their base, so a dragon (15) gives 7; the
	 * king keeps 8 because 8 & 7 would be 0.
	 */
	public static int pieceType(int kind) {
	    int k = stripFlag(kind);
	    if (k == 8) return 8;
	    return stripFlag(kind) & 7;
	}
    public static int toggleSide(int kind) {
    	return 0x80 ^ kind;
    }
	private int sign(int n) {
		if (n==0) return 0;
		if (n<0) return -1;
		return 1;
	}
	/**
	 * Returns 0 when a piece of color and kind at (fc, fr) cannot reach (tc, tr) in one move,
	 * otherwise 1 for a plain move, 2 when it must promote there and 3 when it may. Squares off
	 * the 1 to 9 board give 0, and sliding pieces need every square between them empty.
	 */
	public int attackType(int color, int kind, int fc, int fr, int tc, int tr) {
		if (!(1 <= fc && fc <= 9) ||
			!(1 <= fr && fr <= 9) ||
			!(1 <= tc && tc <= 9) ||
			!(1 <= tr && tr <= 9)) return 0;
	    int piece = kind & 0xf;
	    int forward = color * 2 - 1;
	    switch (piece) {
	    case 1: // pawn
	        if (fc == tc && tr == fr + forward) {
	            return straightMoveType(tr, forward);
	        }
	        return 0;
	    case 2: // lance
	        if (fc == tc) {
				int d = tr - fr;
	            if (d * forward > 0) {
	                for (;;) {
	                    fr += forward;
	                    if (fr == tr) return straightMoveType(tr, forward);
	                    if (board[fr][fc] != 0) return 0;
	                }
	            }
	        }
	        return 0;
	    case 3: // knight
	        if ((fc + 1 == tc || fc - 1 == tc) && fr + forward * 2 == tr) {
	            return knightMoveType(tr, forward);
	        }
	        return 0;
	    case 4: // silver
	        {
		        int df = fc - tc;
	        	if ((Math.abs(df) <= 1 && fr + forward == tr) ||
	        		(Math.abs(df) == 1 && fr - forward == tr)) {
	                return silverMoveType(fr, tr, forward);
	        	}
	        	return 0;
	        }
	    case 9:
	    case 10:
	    case 11:
	    case 12:
	    case 5: // gold and promoted minor pieces
	        {
		        int df = fc - tc;
	        	if ((Math.abs(df) <= 1 && fr + forward == tr) ||
	        		(Math.abs(df) == 1 && fr == tr) ||
	        		(fc == tc && fr - forward == tr)) {
	                return 1;
	        	}
	        	return 0;
	        }
	    // A horse that is not adjacent falls through into the bishop case, as a dragon falls into
	    // the rook case below; both return 1 there because they cannot promote again.
	    case 14: // horse
	        if (Math.abs(fc - tc) <= 1 && Math.abs(fr - tr) <= 1) {
	            return 1;
	        }
	    case 6: // bishop
	        if (Math.abs(fc - tc) != Math.abs(fr - tr)) return 0;
			{
				int kakucol = sign(tc - fc);
				int kakurow = sign(tr - fr);
				int c = fc + kakucol;
				int r = fr + kakurow;
			    while (c != tc || r != tr) {
			        if (board[r][c] != 0) return 0;
			        c += kakucol;
			        r += kakurow;
			    }
			}
	        return piece == 14 ? 1 : silverMoveType(fr, tr, forward);
	    case 15: // dragon
	        if (Math.abs(fc - tc) <= 1 && Math.abs(fr - tr) <= 1) {
	            return 1;
	        }
	    case 7: // rook
	        if (fc == tc || fr == tr) {
	            int ifield = sign(tc - fc);
	            int ihield = sign(tr - fr);
	            int c = fc + ifield;
	            int r = fr + ihield;
	            while (c != tc || r != tr) {
	                if (board[r][c] != 0) return 0;
	                c += ifield;
	                r += ihield;
	            }
	            return piece == 15 ? 1 : silverMoveType(fr, tr, forward);
	        }
	        return 0;
	    case 8: // king
	        return Math.abs(fc - tc) <= 1 && Math.abs(fr - tr) <= 1 ? 1 : 0;
	    default:
	        return 0;
	    }
	}
	/**
	 * The promotion zone is rows 1 to 3 for side 0 and 7 to 9 for side 1, and a pawn or lance
	 * reaching the last row must promote.
	 */
	private int straightMoveType(int y, int forward) {
	    if (y == 5 + 2 * forward || y == 5 + 3 * forward) return 3; // may promote
	    if (y == 5 + 4 * forward) return 2; // must promote
	    return 1; // no promotion
	}
	/**
	 * A silver, bishop or rook may promote when either its start or its target lies in the zone.
	 */
	private int silverMoveType(int y0, int y, int forward) {
	    if ((y0 - 5) * forward < 2 && (y - 5) * forward < 2) return 1; // outside the promotion zone
	    return 3; // may promote
	}
	/**
	 * A knight on the last two rows would have no move left, so it must promote there; on the
	 * zone's third row it may.
	 */
	private int knightMoveType(int y, int forward) {
	    if (y == 5 + 3 * forward || y == 5 + 4 * forward) return 2; // must promote
	    if (y == 5 + 2 * forward) return 3; // may promote
	    return 1; // no promotion
	}
	/**
	 * Takes a kind without its side bit; 13 and anything not listed give "?".
	 */
	public static String kanjiName(int kind) {
		if (kind == 1) return "歩";
		if (kind == 2) return "香";
		if (kind == 3) return "桂";
		if (kind == 4) return "銀";
		if (kind == 5) return "金";
		if (kind == 6) return "角";
		if (kind == 7) return "飛";
		if (kind == 8) return "王";
		if (kind == 9) return "と";
		if (kind == 10) return "成香";
		if (kind == 11) return "成桂";
		if (kind == 12) return "成銀";
		if (kind == 14) return "馬";
		if (kind == 15) return "龍";
		return "?";
	}

	/**
	 * Labels m against the current board, so it has to run before m is applied: the target digits,
	 * the piece's kanji, 成 when the string's piece differs from the one on the from square, and
	 * the from square in brackets, as in "76歩(77)". Drops give target, kanji and 打, and an empty
	 * string gives the resign text.
	 */
	public String describeMove(Context ctx, String m) {
			if (m.equals("")) {
                return ctx.getString(R.string.resign_s);
            }
			String from = fromSquare(m);
			String to = toSquare(m);
			int k0 = Position.parseKind(Position.pieceOf(m));
			if (from.equals("00")) {
				return to +
						kanjiName(k0) +
						"\u6253"; // "打"
			}
			int fc, fr;
			int fromk[] = Position.parseSquare(from);
			fc = fromk[0];
			fr = fromk[1];
			int k1a = board[fr][fc] & 0x7f;
			return to +
					kanjiName(k1a) +
					(k0 == k1a ? "" : "\u6210") + // "成"
					"(" + from + ")";
	}
	/**
	 * Negative plies read as no check.
	 */
	private boolean hasFlag(int i) {
		if (i < 0) return false;
			return (hashes[i] & 2) == 2;
	}
}
