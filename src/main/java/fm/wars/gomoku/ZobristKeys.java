/*
 * Builds each key by packing a table number and three small integers into one long and then
 * scrambling it. The table numbers differ, so piece keys and hand keys come from disjoint inputs,
 * and no stored table is needed.
 */
package fm.wars.gomoku;

/**
 * Position's repetition hash keys: a fixed pseudo-random 64-bit key for each piece on each square
 * and for each count of each piece type in each hand, the same on every run. Bit 1 (value 2) of
 * every key is clear: Position keeps its check flag in that bit of the hash.
 */
final class ZobristKeys {
  private ZobristKeys() {}

  static long pieceKey(int col, int row, int kind) {
    return mix(1, col, row, kind);
  }

  static long handKey(int side, int type, int count) {
    return mix(2, side, type, count);
  }

  /** SplitMix64 over the four numbers: a fixed key for each combination. */
  private static long mix(int table, int a, int b, int c) {
    // table sits from bit 48 up, a in bits 32–47, b in bits 16–31 and c in bits 0–15. Each value
    // is masked to 16 bits, so only values from 0 to 65535 stay distinct, and -1 packs the same as
    // 65535.
    long z = ((long) table << 48) ^ ((long) (a & 0xffff) << 32) ^ ((long) (b & 0xffff) << 16) ^ (c & 0xffff);
    z += 0x9E3779B97F4A7C15L;
    z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
    return (z ^ (z >>> 31)) & ~2L;
  }
}
