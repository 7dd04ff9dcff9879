package edu.umich.andykong.msfragger;

/**
 * A modified peptide's boundary code: the index of its first variable mod in the low byte and the
 * number of residues after its last variable mod in the next byte.
 */
public class ModBounds {
    static int encode(int firstModified, int residuesAfterLast) {
        return firstModified | residuesAfterLast << 8;
    }

    /**
     * From the N-terminus (true): the first modified residue. From the C-terminus (false): the
     * unmodified residues after the last modified one.
     */
    public static int boundFor(int boundary, boolean nTerminal) {
        return nTerminal ? boundary & 0xff : (boundary >>> 8) & 0xff;
    }
}
