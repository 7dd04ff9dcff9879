package edu.umich.andykong.msfragger;

/**
 * Unpacks a peptide code (length in the low seven bits, mod combination above them) and counts
 * flag bits.
 */
public class FragmentCounter {
    static int encode(int length, int modIndex) {
        return length | modIndex << 7;
    }

    public static byte lengthOf(int code) {
        return (byte) (code & 0x7f);
    }

    public static int modIndexOf(int code) {
        return code >>> 7;
    }

    public static int countBits(int bits) {
        return Integer.bitCount(bits);
    }

    /**
     * A non-negative score's float bits in the upper 32 bits, leaving the low 32 bits free for a
     * count (PsmPicker ORs the matched ion count in). Packed values order by score, then count.
     */
    public static long encodeScore(float score) {
        return (long) Float.floatToIntBits(score) << 32;
    }

    /**
     * The score of a packed value; the low 32 bits are ignored.
     */
    public static float decodeScore(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }
}
