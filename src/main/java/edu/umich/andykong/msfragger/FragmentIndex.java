/*
 * Builds, finds and loads a fragment-ion index for the peptides of a PeptideDatabase, stored as
 * piece files that each cover a contiguous peptide range. Each fragment mass divided by binWidth
 * picks a bin by its integer part, and the peptide index, ion code, position, charge and
 * fractional part go into one packed long in that bin. findExistingIndex loads peptides, sizes the
 * bins and gathers matching .fragindex headers, calling buildIndex when a piece is absent.
 * loadPiece reads one piece's bins into memory and releaseBins drops them. Building counts entries
 * per bin before filling, so each bin array has exact size.
 */
package edu.umich.andykong.msfragger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Holds the layout of all pieces but the bins of only one: pieceFiles, pieceStarts and pieceEnds
 * come from findExistingIndex or buildIndex, while binSizes and binData belong to whichever piece
 * loadPiece read last.
 */
@SuppressWarnings("Duplicates")
public class FragmentIndex {
    // objects

    public static class IonType {
        /**
         * Tag written into the ion byte of every packed entry; the name-only constructor assigns 0
         * to 10, the terminal-offset constructor 11 or 12, and the other constructors take it from
         * the caller.
         */
        byte code;
        /**
         * Starting value of the running mass: prefix and suffix fills begin their sum here, and
         * fillPrecursorIons adds it to the peptide-based mass.
         */
        double massOffset;
        boolean isNTerminal;
        boolean isImmonium;
        boolean hasNeutralAdduct;
        boolean isInternal;
        boolean isTilde;
        /**
         * Only the full-argument constructor changes this; withShift passes true.
         */
        boolean isShifted = false;
        String name;

        /**
         * Maps a fixed set of names to their code, terminal side, flags and offset; a name outside
         * the switch throws, so no half-initialised type is returned.
         */
        public IonType(String name) {
            switch (name) {
                case "a":
                    code = 0;
                    isNTerminal = true;
                    isImmonium = false;
                    hasNeutralAdduct = false;
                    isInternal = false;
                    massOffset = -27.99591562;
                    this.name = name;
                    isTilde = false;
                    break;
                case "b":
                    code = 1;
                    isNTerminal = true;
                    isImmonium = false;
                    hasNeutralAdduct = true;
                    isInternal = false;
                    massOffset = 0;
                    this.name = name;
                    isTilde = false;
                    break;
                case "c":
                    code = 2;
                    isNTerminal = true;
                    isImmonium = false;
                    hasNeutralAdduct = false;
                    isInternal = false;
                    massOffset = 17.0265491;
                    this.name = name;
                    isTilde = false;
                    break;
                case "b-18":
                    code = 3;
                    isNTerminal = true;
                    isImmonium = false;
                    hasNeutralAdduct = true;
                    isInternal = false;
                    massOffset = -18.01056480407715;
                    this.name = name;
                    isTilde = false;
                    break;
                case "b~":
                    code = 4;
                    isNTerminal = true;
                    isImmonium = false;
                    hasNeutralAdduct = false;
                    isInternal = true;
                    massOffset = 203.07937;
                    this.name = name;
                    isTilde = true;
                    break;
                case "x":
                    code = 5;
                    isNTerminal = false;
                    isImmonium = false;
                    hasNeutralAdduct = false;
                    isInternal = false;
                    massOffset = 43.98982924;
                    this.name = name;
                    isTilde = false;
                    break;
                case "y":
                    code = 6;
                    isNTerminal = false;
                    isImmonium = false;
                    hasNeutralAdduct = true;
                    isInternal = false;
                    massOffset = 18.01056480407715;
                    this.name = name;
                    isTilde = false;
                    break;
                case "z":
                    code = 7;
                    isNTerminal = false;
                    isImmonium = false;
                    hasNeutralAdduct = false;
                    isInternal = false;
                    massOffset = 1.991840615;
                    this.name = name;
                    isTilde = false;
                    break;
                case "y-18":
                    code = 8;
                    isNTerminal = false;
                    isImmonium = false;
                    hasNeutralAdduct = true;
                    isInternal = false;
                    massOffset = 0;
                    this.name = name;
                    isTilde = false;
                    break;
                case "y~":
                    code = 9;
                    isNTerminal = false;
                    isImmonium = false;
                    hasNeutralAdduct = false;
                    isInternal = true;
                    massOffset = 221.08993396961213;
                    this.name = name;
                    isTilde = true;
                    break;
                case "Y":
                    code = 10;
                    isNTerminal = false;
                    isImmonium = true;
                    hasNeutralAdduct = false;
                    isInternal = true;
                    massOffset = 0;
                    this.name = name;
                    isTilde = false;
                    break;
                default:
                    throw new NullPointerException("Could not recognize the ion type " + name + ".");
            }
        }

        /**
         * Builds "b~", "y~" or "Y" with an offset and code chosen by the caller instead of the
         * fixed ones used by the name-only constructor.
         */
        public IonType(String name, double massOffset, int code) {
            // The int is narrowed to a byte, so codes above 127 wrap to negative values; packEntry
            // needs them in 0 to 127.
            byte c = (byte) code;
            switch(name) {
                case "b~":
                    this.code = c;
                    isNTerminal = true;
                    isImmonium = false;
                    hasNeutralAdduct = false;
                    isInternal = true;
                    this.massOffset = massOffset;
                    this.name = name;
                    isTilde = true;
                    break;
                case "y~":
                    this.code = c;
                    isNTerminal = false;
                    isImmonium = false;
                    hasNeutralAdduct = false;
                    isInternal = true;
                    // Only "y~" adds 18.01056480407715 to the supplied offset; "b~" and "Y" keep
                    // it unchanged.
                    this.massOffset = massOffset + 18.01056480407715;
                    this.name = name;
                    isTilde = true;
                    break;
                case "Y":
                    this.code = c;
                    isNTerminal = false;
                    isImmonium = true;
                    hasNeutralAdduct = false;
                    isInternal = true;
                    this.massOffset = massOffset;
                    this.name = name;
                    isTilde = false;
                    break;
            }
        }

        /**
         * Makes a plain terminal ion with a caller-chosen offset and name: code 11 for the
         * N-terminal side, 12 otherwise, with every other flag false.
         */
        public IonType(String name, double offset, boolean nTerminal) {
            if (nTerminal) {
                code = 11;
                isNTerminal = true;
            } else {
                code = 12;
                isNTerminal = false;
            }
            isImmonium = false;
            hasNeutralAdduct = false;
            isInternal = false;
            isTilde = false;
            massOffset = offset;
            this.name = name;
        }

        /**
         * Sets every field directly without checks; withShift uses it to copy an existing type.
         */
        public IonType(byte code, String name, double massOffset,
                       boolean isNTerminal, boolean isImmonium, boolean hasNeutralAdduct, boolean isInternal,
                       boolean isTilde, boolean isShifted) {
            this.code = code;
            this.name = name;
            this.massOffset = massOffset;
            this.isNTerminal = isNTerminal;
            this.isImmonium = isImmonium;
            this.hasNeutralAdduct = hasNeutralAdduct;
            this.isInternal = isInternal;
            this.isTilde = isTilde;
            this.isShifted = isShifted;
        }

        /**
         * Copies offset and all flags of type under the given code and the name with "-shift"
         * appended, marking it shifted; since entries store only the code, it must differ from
         * type's own code for the two to be told apart.
         */
        public static IonType withShift(IonType type, byte code) {
            String name = type.name + "-shift";
            return new IonType(code, name, type.massOffset, type.isNTerminal,
                    type.isImmonium, type.hasNeutralAdduct,
                    type.isInternal, type.isTilde, true);
        }
    }

    /**
     * Unpacked form of one index long: peptideIndex is the low 32 bits and each byte field is one
     * of the higher bytes laid out by packEntry.
     */
    static class IonEntry {
        final int peptideIndex;
        final byte ionCode;
        final byte position;
        final byte charge;
        /**
         * Fractional bin position times 128, truncated; rawBin fractions lie in [0, 1), so this
         * stays in 0 to 127, and 0.5 is stored as 64.
         */
        final byte fraction;

        IonEntry(int pi, byte ic, byte p, byte c, byte f) {
            peptideIndex = pi;
            ionCode = ic;
            position = p;
            charge = c;
            fraction = f;
        }
    }

    // attributes

    // parameters
    private final SearchParams params;
    /**
     * Set by findExistingIndex; every count and fill method reads offsets, codes, residues and
     * masses from it, so it must be loaded before bins are sized or built.
     */
    public PeptideDatabase peptides;

    // fragment index
    int pieceCount;
    int currentPeptide;
    /**
     * Mass units per bin: a fragment of mass m goes to bin (int) (m / binWidth), and
     * readPieceHeader and loadPiece overwrite it with the value stored in the file.
     */
    double binWidth;
    /**
     * Bins per piece; findExistingIndex derives it from the largest peptide mass, and loadPiece
     * replaces it with the count in the piece header.
     */
    int binCount;
    /**
     * Sum of the piece file sizes in bytes, filled at the end of findExistingIndex.
     */
    long totalLength;

    /**
     * Indexed by piece number; readPieceHeader creates these three arrays from the first matching
     * file and fills one slot per file, so a null slot means that piece was not found.
     */
    File[] pieceFiles;
    /**
     * Piece i covers peptides from pieceStarts[i] inclusive to pieceEnds[i] exclusive, and each
     * start equals the previous piece's end.
     */
    int[] pieceStarts;
    int[] pieceEnds;

    /**
     * Entry count per bin of the loaded piece; binData.get(b) holds 8 * binSizes[b] bytes.
     */
    int[] binSizes;
    int[] binOffsets;
    ArrayList<byte[]> binData;

    public FragmentIndex(SearchParams params) {
        this.params = params;
    }

    /**
     * Falls back to 0 when tryReadInt fails, so an unreadable file reads as id 0.
     */
    private static int readFileInt(String path) {
        Integer i = tryReadInt(path);
        return i != null ? i : 0;
    }

    /**
     * Reads the first four bytes as a big-endian int, as DataInputStream does, and returns null on
     * any exception, such as a missing or too-short file.
     */
    static Integer tryReadInt(String path) {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            int i = dis.readInt();
            return i;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Bits 0 to 31 hold the peptide index, 32 to 39 the ion code, 40 to 47 the position, 48 to 55
     * the charge and 56 to 63 the fraction times 128. Every field must be non-negative: the int
     * and each byte widen to long with sign extension, so a negative value would set all higher
     * bits. Example: peptide 5, ion 6, position 3, charge 1, fraction 0.5 gives
     * 0x4001030600000005.
     */
    private static long packEntry(int peptideIndex, int ionCode, int position, int charge, double fractionalMass) {
        return  peptideIndex |
                ((long) (byte) ionCode << 32) |
                ((long) (byte) position << 40) |
                ((long) (byte) charge << 48) |
                ((long) (byte) (fractionalMass * 128) << 56);
    }

    /**
     * Reverses packEntry: the int cast keeps the low 32 bits and each byte cast keeps the eight
     * bits brought down by the unsigned shift, so 0x4001030600000005 yields peptide 5, ion 6,
     * position 3, charge 1, fraction 64.
     */
    public static IonEntry unpackEntry(long l) {
        return new IonEntry(
                (int) l, // peptide
                (byte) (l >>> 32),
                (byte) (l >>> 40),
                (byte) (l >>> 48),
                (byte) (l >>> 56));
    }

    /**
     * Walks the residues from the C-terminal end, adding residue and modification mass, and writes
     * one entry per suffix cut, recording the index of the suffix's first residue. Example: length
     * 5 and minSuffixLength 1 write i = 1, 2, 3 at positions 3, 2, 1. data[bin] must already have
     * room, which holds only when the counting pass used the same ions and parameters.
     */
    static void fillSuffixIons(double base, FragmentIndex.IonType ion, long[][] data, int[] sizes,
                               int peptideNumber, int length,
                               float[] modMasses, byte[] residues, SearchParams params, double binWidth) {
        double mass = base;
        // Stops after length - 1 residues, so no fragment spans the whole peptide.
        for (int i = 0; i < length - 1; i++) {
            // After flipTerminalCase, residues hold uppercase letters, so subtracting 'A' indexes
            // the mass table; modMasses is aligned with residues by position.
            mass += AminoAcidMasses.residueMasses[residues[length - 1 - i] - 'A'] + modMasses[length - 1 - i];
            // i counts from 0, so the suffix has i + 1 residues; the mass > 0 test drops cuts
            // whose offset brings the running mass to zero or below.
            if (i >= params.minSuffixLength && mass > 0) {
                double rawBin = mass / binWidth;
                // Example: mass 500.3 with binWidth 0.5 gives rawBin 1000.6, bin 1000 and fraction
                // 0.6, stored as 76.
                int bin = (int) rawBin;
                double fraction = rawBin - bin;
                byte position = (byte) (length - 1 - i);
                byte charge = (byte) 1;
                // sizes[bin] is the next free slot; it must stay below the count allocated for
                // that bin, or the store throws.
                data[bin][sizes[bin]++] = packEntry(peptideNumber, ion.code, position, charge, fraction);
            }
        }
    }

    /**
     * Same walk as fillSuffixIons, but only for peptides flagged with variable mods, and only for
     * the cuts up to the bound that ModBounds.boundFor returns for the peptide's boundary with
     * false; other peptides add nothing.
     */
    static void fillSuffixWithBound(double base, FragmentIndex.IonType ion, long[][] data, int[] sizes,
                                    int peptideNumber, int length,
                                    float[] modMasses, byte[] residues, SearchParams params, double binWidth, PeptideDatabase peptides) {
        double mass = base;
        int floor = -1;
        if (peptides.hasVariableMods[peptideNumber]) {
            floor = ModBounds.boundFor(peptides.boundaries[peptideNumber], false);
        } else {
            return;
        }
        // Inclusive bound: floor 2 covers suffixes of 1, 2 and 3 residues before the
        // minSuffixLength and mass checks.
        for (int i = 0; i <= floor; i++) {
            mass += AminoAcidMasses.residueMasses[residues[length - 1 - i] - 'A'] + modMasses[length - 1 - i];
            if (i >= params.minSuffixLength && mass > 0) {
                double rawBin = mass / binWidth;
                int bin = (int) rawBin;
                double fraction = rawBin - bin;
                byte position = (byte) (length - i - 1);
                byte charge = (byte) 1;
                data[bin][sizes[bin]++] = packEntry(peptideNumber, ion.code, position, charge, fraction);
            }
        }
    }

    /**
     * N-terminal mirror of fillSuffixIons: cut i sums residues 0 to i and records position i.
     */
    static void fillPrefixIons(double base, FragmentIndex.IonType ion, long[][] data, int[] sizes,
                               int peptideNumber, int length,
                               float[] modMasses, byte[] residues, SearchParams params, double binWidth) {
        double mass = base;
        for (int i = 0; i < length - 1; i++) {
            mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
            if (i >= params.minPrefixLength && mass > 0) {
                double rawBin = mass / binWidth;
                int bin = (int) rawBin;
                double fraction = rawBin - bin;
                byte position = (byte) i;
                byte charge = (byte) 1;
                data[bin][sizes[bin]++] = packEntry(peptideNumber, ion.code, position, charge, fraction);
            }
        }
    }

    /**
     * For variable-mod peptides only, adds the first floor residues without writing, then writes
     * prefix cuts from index floor onward, so prefixes shorter than floor + 1 residues are left
     * out.
     */
    static void fillPrefixWithBound(double base, FragmentIndex.IonType ion, long[][] data, int[] sizes,
                                    int peptideNumber, int length,
                                    float[] modMasses, byte[] residues, SearchParams params, double binWidth, PeptideDatabase peptides) {
        double mass = base;
        int floor = -1;
        if (peptides.hasVariableMods[peptideNumber]) {
            floor = ModBounds.boundFor(peptides.boundaries[peptideNumber], true);
        } else {
            return;
        }
        // Pre-summing makes the first written mass include residues 0 to floor - 1; with floor 2
        // the first entry is the three-residue prefix.
        for (int i = 0; i < floor; i++) {
            mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
        }
        for (int i = floor; i < length - 1; i++) {
            mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
            if (i >= params.minPrefixLength && mass > 0) {
                double rawBin = mass / binWidth;
                int bin = (int) rawBin;
                double fraction = rawBin - bin;
                byte position = (byte) i;
                byte charge = (byte) 1;
                data[bin][sizes[bin]++] = packEntry(peptideNumber, ion.code, position, charge, fraction);
            }
        }
    }

    /**
     * For variable-mod peptides, writes one entry per type in params.precursorIonTypes at the
     * peptide mass plus 1.007825 and 17.002739 plus the type's offset. Position is fixed at 127,
     * which cut entries never reach because lengths are bytes and cut positions are at most length
     * - 1. countBoundedFragments sizes these bins from params.extraMasses, so both lists must lead
     * to the same bins.
     */
    static void fillPrecursorIons(PeptideDatabase peptides, long[][] data, int[] sizes,
                                  int peptideNumber, SearchParams params, double binWidth) {
        if (!peptides.hasVariableMods[peptideNumber]) {
            return;
        }
        double mass = peptides.masses[peptideNumber] + 1.007825F + 17.002739F;
        for (FragmentIndex.IonType ionType : params.precursorIonTypes) {
            double rawBin = (mass + ionType.massOffset) / binWidth;
            int bin = (int) rawBin;
            double fraction = rawBin - bin;
            byte position = (byte) 127;
            byte charge = (byte) 1;
            data[bin][sizes[bin]++] = packEntry(peptideNumber, ionType.code, position, charge, fraction);
        }
    }

    /**
     * Counting pass for fillPrefixIons and fillSuffixIons over peptides from (inclusive) to to
     * (exclusive): same walk, length and mass checks, but it only increments counts[bin], so the
     * fill pass can allocate exact arrays.
     */
    static void countFragments(
            ArrayList<FragmentIndex.IonType> prefixIons,
            ArrayList<IonType> suffixIons,
            int from, int to, int[] counts,
            PeptideDatabase peptides, SearchParams params, double binWidth) {
        for (int k = from; k < to; k++) {
            final int offset = peptides.offsets[k];
            // FragmentCounter derives the length and the index handed to residueMassesFor from
            // codes[k].
            final byte length = FragmentCounter.lengthOf(peptides.codes[k]);
            int modCode = FragmentCounter.modIndexOf(peptides.codes[k]);
            final float[] modMasses = peptides.modMasses.residueMassesFor(offset, length, peptides.residues, modCode);
            // A copy, so flipTerminalCase changes only this peptide's bytes and not the shared
            // residue array.
            byte[] residues = Arrays.copyOfRange(peptides.residues, offset, offset + length);
            flipTerminalCase(residues);

            for (IonType ion : prefixIons) {
                double mass = ion.massOffset;
                for (int i = 0; i < length - 1; i++) {
                    mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
                    if (i >= params.minPrefixLength && mass > 0) {
                        counts[(int) (mass / binWidth)]++;
                    }
                }
            }

            for (IonType ion : suffixIons) {
                double mass = ion.massOffset;
                for (int i = 0; i < length - 1; i++) {
                    mass += AminoAcidMasses.residueMasses[residues[length - 1 - i] - 'A'] + modMasses[length - 1 - i];
                    if (i >= params.minSuffixLength && mass > 0) {
                        counts[(int) (mass / binWidth)]++;
                    }
                }
            }
        }
    }

    /**
     * Counting pass for buildFragmentRange: counts plain prefix and suffix cuts for every peptide,
     * bounded cuts for variable-mod peptides, and one bin per extra mass when useExtraIons is set.
     * Each loop mirrors one fill method; if one changes without the other, a later store overruns
     * its bin.
     */
    static void countBoundedFragments(
            ArrayList<IonType> prefixes,
            ArrayList<IonType> suffixes,
            ArrayList<IonType> prefixBounds,
            ArrayList<IonType> suffixBounds,
            int from, int to, int[] counts,
            PeptideDatabase peptides, SearchParams params, double binWidth) {
        for (int k = from; k < to; k++) {
            final int offset = peptides.offsets[k];
            final byte length = FragmentCounter.lengthOf(peptides.codes[k]);
            int modCode = FragmentCounter.modIndexOf(peptides.codes[k]);
            final float[] modMasses = peptides.modMasses.residueMassesFor(offset, length, peptides.residues, modCode);
            byte[] residues = Arrays.copyOfRange(peptides.residues, offset, offset + length);
            flipTerminalCase(residues);

            for (IonType ion : prefixes) {
                double mass = ion.massOffset;
                for (int i = 0; i < length - 1; i++) {
                    mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
                    if (i >= params.minPrefixLength && mass > 0) {
                        counts[(int) (mass / binWidth)]++;
                    }
                }
            }

            for (IonType ion : suffixes) {
                double mass = ion.massOffset;
                for (int i = 0; i < length - 1; i++) {
                    mass += AminoAcidMasses.residueMasses[residues[length - 1 - i] - 'A'] + modMasses[length - 1 - i];
                    if (i >= params.minSuffixLength && mass > 0) {
                        counts[(int) (mass / binWidth)]++;
                    }
                }
            }

            // Each stays -1 until the first bounded ion of a variable-mod peptide sets it;
            // unmodified peptides leave both bounded loops through continue.
            int floorPrefix = -1;
            int floorSuffix = -1;
            for (IonType ion : prefixBounds) {
                double mass = ion.massOffset;
                if (peptides.hasVariableMods[k]) {
                    floorPrefix = ModBounds.boundFor(peptides.boundaries[k], true);
                } else {
                    continue;
                }
                // Matches fillPrefixWithBound: the first floorPrefix residues are summed without
                // counting.
                for (int i = 0; i < floorPrefix; i++) {
                    mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
                }
                for (int i = floorPrefix; i < length - 1; i++) {
                    mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
                    if (i >= params.minPrefixLength && mass > 0) {
                        counts[(int) (mass / binWidth)]++;
                    }
                }
            }

            for (IonType ion : suffixBounds) {
                double mass = ion.massOffset;
                if (peptides.hasVariableMods[k]) {
                    floorSuffix = ModBounds.boundFor(peptides.boundaries[k], false);
                } else {
                    continue;
                }
                // Inclusive like fillSuffixWithBound, so floorSuffix + 1 suffixes are tried.
                for (int i = 0; i <= floorSuffix; i++) {
                    mass += AminoAcidMasses.residueMasses[residues[length - 1 - i] - 'A'] + modMasses[length - 1 - i];
                    if (i >= params.minSuffixLength && mass > 0) {
                        counts[(int) (mass / binWidth)]++;
                    }
                }
            }

            // Counts the entries fillPrecursorIons writes: same base mass, with params.extraMasses
            // in place of the precursor types' offsets.
            if (params.useExtraIons && peptides.hasVariableMods[k]) {
                double mass = peptides.masses[k] + 1.007825F + 17.002739F;
                for (double extraMass : params.extraMasses) {
                    counts[(int) ((mass + extraMass)/ binWidth)]++;
                }
            }
        }
    }

    /**
     * Adds 18.01056480407715 to the sum of every residue and modification mass; params is not
     * read. The complement methods bin this total minus a cut's mass.
     */
    private static double computeFullMass(byte[] residues, float[] modMasses, SearchParams params) {
        double mass = 18.01056480407715;
        for (int i = 0; i < residues.length; i++) {
            mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
        }
        return mass;
    }

    /**
     * For variable-mod peptides, walks prefix cuts as fillPrefixIons does but bins the total minus
     * the prefix mass, while still recording prefix position i. Example: total 1000.0, prefix mass
     * 300.0 and binWidth 1.0 give bin 700.
     */
    static void fillComplementIons(double base, FragmentIndex.IonType ion, long[][] data, int[] sizes,
                                   int peptideNumber, int length,
                                   float[] modMasses, byte[] residues, SearchParams params, double binWidth, PeptideDatabase peptides) {
        if (!peptides.hasVariableMods[peptideNumber]) {
            return;
        }
        double total = computeFullMass(residues, modMasses, params);
        double mass = base;
        for (int i = 0; i < length - 1; i++) {
            mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
            if (i >= params.minPrefixLength && mass > 0) {
                // The mass > 0 test covers the prefix alone; total - mass must itself be
                // non-negative and fall below binCount * binWidth to index a bin.
                double rawBin = (total - mass) / binWidth;
                int bin = (int) rawBin;
                double fraction = rawBin - bin;
                byte position = (byte) i;
                byte charge = (byte) 1;
                data[bin][sizes[bin]++] = packEntry(peptideNumber, ion.code, position, charge, fraction);
            }
        }
    }

    /**
     * Same as fillComplementIons without the variable-mod check, so it writes for every peptide
     * passed in; its counts come from countComplementFragments, not the checked counter.
     */
    static void fillComplementIonsUnchecked(double base, FragmentIndex.IonType ion, long[][] data, int[] sizes,
                                   int peptideNumber, int length,
                                   float[] modMasses, byte[] residues, SearchParams params, double binWidth) {
        double total = computeFullMass(residues, modMasses, params);
        double mass = base;
        for (int i = 0; i < length - 1; i++) {
            mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
            if (i >= params.minPrefixLength && mass > 0) {
                double rawBin = (total - mass) / binWidth;
                int bin = (int) rawBin;
                double fraction = rawBin - bin;
                byte position = (byte) i;
                byte charge = (byte) 1;
                data[bin][sizes[bin]++] = packEntry(peptideNumber, ion.code, position, charge, fraction);
            }
        }
    }

    /**
     * Suffix-side counterpart for every peptide: walks suffix cuts from the C-terminal end, bins
     * the total minus the suffix mass and records the suffix's first residue index.
     */
    static void fillReverseComplementIonsUnchecked(double base, FragmentIndex.IonType ion, long[][] data, int[] sizes,
                                           int peptideNumber, int length,
                                           float[] modMasses, byte[] residues, SearchParams params, double binWidth) {
        double total = computeFullMass(residues, modMasses, params);
        double mass = base;
        for (int i = 0; i < length - 1; i++) {
            mass += AminoAcidMasses.residueMasses[residues[length - 1 - i] - 'A'] + modMasses[length - 1 - i];
            if (i >= params.minSuffixLength && mass > 0) {
                double rawBin = (total - mass) / binWidth;
                int bin = (int) rawBin;
                double fraction = rawBin - bin;
                byte position = (byte) (length - 1 - i);
                byte charge = (byte) 1;
                data[bin][sizes[bin]++] = packEntry(peptideNumber, ion.code, position, charge, fraction);
            }
        }
    }

    /**
     * Checked form of fillReverseComplementIonsUnchecked: peptides without variable mods write
     * nothing.
     */
    static void fillReverseComplementIons(double base, FragmentIndex.IonType ion, long[][] data, int[] sizes,
                                           int peptideNumber, int length,
                                           float[] modMasses, byte[] residues, SearchParams params, double binWidth, PeptideDatabase peptides) {
        if (!peptides.hasVariableMods[peptideNumber]) {
            return;
        }
        double total = computeFullMass(residues, modMasses, params);
        double mass = base;
        for (int i = 0; i < length - 1; i++) {
            mass += AminoAcidMasses.residueMasses[residues[length - 1 - i] - 'A'] + modMasses[length - 1 - i];
            if (i >= params.minSuffixLength && mass > 0) {
                double rawBin = (total - mass) / binWidth;
                int bin = (int) rawBin;
                double fraction = rawBin - bin;
                byte position = (byte) (length - 1 - i);
                byte charge = (byte) 1;
                data[bin][sizes[bin]++] = packEntry(peptideNumber, ion.code, position, charge, fraction);
            }
        }
    }

    /**
     * Counting pass for the unchecked complement fills: for every peptide in [from, to), counts
     * the bins of total minus each prefix and each suffix mass.
     */
    static void countComplementFragments(
            ArrayList<FragmentIndex.IonType> prefixIons,
            ArrayList<IonType> suffixIons,
            int from, int to, int[] counts,
            PeptideDatabase peptides, SearchParams params, double binWidth) {
        for (int k = from; k < to; k++) {
            final int offset = peptides.offsets[k];
            final byte length = FragmentCounter.lengthOf(peptides.codes[k]);
            int modCode = FragmentCounter.modIndexOf(peptides.codes[k]);
            final float[] modMasses = peptides.modMasses.residueMassesFor(offset, length, peptides.residues, modCode);
            byte[] residues = Arrays.copyOfRange(peptides.residues, offset, offset + length);
            flipTerminalCase(residues);

            // Compute total.
            double total = computeFullMass(residues, modMasses, params);

            // Compute complementary ions.
            for (IonType ion : prefixIons) {
                double mass = ion.massOffset;
                for (int i = 0; i < length - 1; i++) {
                    mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
                    if (i >= params.minPrefixLength && mass > 0) {
                        double m = (total - mass) / binWidth;
                        counts[(int) m]++;
                    }
                }
            }

            for (IonType ion : suffixIons) {
                double mass = ion.massOffset;
                for (int i = 0; i < length - 1; i++) {
                    mass += AminoAcidMasses.residueMasses[residues[length - 1 - i] - 'A'] + modMasses[length - 1 - i];
                    if (i >= params.minSuffixLength && mass > 0) {
                        double m = (total - mass) / binWidth;
                        counts[(int) m]++;
                    }
                }
            }
        }
    }

    /**
     * Same counts as countComplementFragments, limited to variable-mod peptides to match
     * fillComplementIons and fillReverseComplementIons.
     */
    static void countComplementFragmentsChecked(
            ArrayList<FragmentIndex.IonType> prefixIons,
            ArrayList<IonType> suffixIons,
            int from, int to, int[] counts,
            PeptideDatabase peptides, SearchParams params, double binWidth) {
        for (int k = from; k < to; k++) {
            if (!peptides.hasVariableMods[k]) {
                continue;
            }
            final int offset = peptides.offsets[k];
            final byte length = FragmentCounter.lengthOf(peptides.codes[k]);
            int modCode = FragmentCounter.modIndexOf(peptides.codes[k]);
            final float[] modMasses = peptides.modMasses.residueMassesFor(offset, length, peptides.residues, modCode);
            byte[] residues = Arrays.copyOfRange(peptides.residues, offset, offset + length);
            flipTerminalCase(residues);

            // Compute total.
            double total = computeFullMass(residues, modMasses, params);

            // Compute complementary ions.

            for (IonType ion : prefixIons) {
                double mass = ion.massOffset;
                for (int i = 0; i < length - 1; i++) {
                    mass += AminoAcidMasses.residueMasses[residues[i] - 'A'] + modMasses[i];
                    if (i >= params.minPrefixLength && mass > 0) {
                        double m = (total - mass) / binWidth;
                        counts[(int) m]++;
                    }
                }
            }

            for (IonType ion : suffixIons) {
                double mass = ion.massOffset;
                for (int i = 0; i < length - 1; i++) {
                    mass += AminoAcidMasses.residueMasses[residues[length - 1 - i] - 'A'] + modMasses[length - 1 - i];
                    if (i >= params.minSuffixLength && mass > 0) {
                        double m = (total - mass) / binWidth;
                        counts[(int) m]++;
                    }
                }
            }
        }
    }

    /**
     * Changes only the first and last bytes: a byte above 'Z' loses 32, a byte below 'A' gains 32,
     * and uppercase letters stay, so lowercase terminals become uppercase before mass lookups
     * subtract 'A'. For a one-byte array both checks hit the same byte, and the second leaves what
     * the first produced. The array must be non-empty.
     */
    static void flipTerminalCase(byte[] residues) {
        // flip first residue case
        if (residues[0] < 'A') {
            residues[0] += 'a' - 'A';
        } else if (residues[0] > 'Z') {
            residues[0] -= 'a' - 'A';
        }
        // flip last residue case
        if (residues[residues.length - 1] < 'A') {
            residues[residues.length - 1] += 'a' - 'A';
        } else if (residues[residues.length - 1] > 'Z') {
            residues[residues.length - 1] -= 'a' - 'A';
        }
    }

    /**
     * Reads the header buildIndex writes (id, bin width, piece count, piece number, peptide range)
     * and stores the file and range in the slot for its piece number. The arrays are sized from
     * the first file read, so every matching file must carry the same pieceCount.
     */
    private void readPieceHeader(File file) {
        try (DataInputStream dis =
                    new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            dis.readInt(); // indexId
            binWidth = dis.readDouble();
            pieceCount = dis.readInt();
            int piece = dis.readInt();
            int from = dis.readInt();
            int to = dis.readInt();
            if (pieceFiles == null) {
                pieceFiles = new File[pieceCount];
                pieceStarts = new int[pieceCount];
                pieceEnds = new int[pieceCount];
            }
            pieceFiles[piece] = file;
            pieceStarts[piece] = from;
            pieceEnds[piece] = to;
        } catch (Throwable t) {
            // Rethrows IO and other failures unchanged without wrapping them.
            throw sneakyThrow(t);
        }
    }

    // operations
    public void findExistingIndex(ExecutorService service, int attemptNumber) {
        // attemptNumber is not read here.
        currentPeptide = -1;
        // Load peptides into memory.
        this.peptides = new PeptideDatabase(params);
        // Peptides must be loaded first, because binCount reads the last entry of peptides.masses.
        this.peptides.load(service);

        // Configure bins.
        this.binWidth = params.binWidth;
        // Relies on the last mass being the largest. For example, 4000.2 plus an ion offset of
        // 18.0 with binWidth 0.5 gives 8036 + 1 = 8037 bins.
        this.binCount = (int) ((peptides.masses[peptides.masses.length - 1] + largestIonOffset()) /
                binWidth) + 1;

        // Determine location of files.
        String databasePath = new File(params.databaseName).getAbsolutePath();
        // Keeps the path up to and including the last separator, so the search runs in the
        // database's own directory.
        String indexDirectory = databasePath.substring(0,
                databasePath.lastIndexOf(FileSystems.getDefault().getSeparator()) + 1);
        // Only files ending in .fragindex whose leading int equals params.indexId contribute a
        // header; the rest are ignored.
        for (File file : new File(indexDirectory).listFiles()) {
            if (file.getName().endsWith(".fragindex")) {
                int indexState = readFileInt(file.getAbsolutePath());
                if (indexState == params.indexId) {
                    readPieceHeader(file);
                }
            }
        }

        // Verify index pieces. If any are missing, rebuild the index.
        boolean missingPieces = pieceFiles == null;
        long filesSize = 0;
        // Any empty slot means a piece number from 0 to pieceCount - 1 had no matching file.
        if (!missingPieces) {
            for (int i = 0; i < pieceCount; i++) {
                if (pieceFiles[i] == null) {
                    missingPieces = true;
                } else {
                    filesSize += pieceFiles[i].length();
                }
            }
        }

        if (!missingPieces) {
            System.out.printf("Fragment index pieces located: %.2f GB\n",
                    (double) filesSize / 1024 / 1024 / 1024);
        } else {
            System.out.println("No appropriate fragment index found!");
            // buildIndex recomputes pieceCount and replaces pieceFiles, pieceStarts and pieceEnds,
            // so the loop below sizes the newly written files.
            buildIndex(service);
        }
        totalLength = 0;
        for (File pieceFile : pieceFiles) {
            totalLength += pieceFile.length();
        }
    }

    /**
     * The largest mass an ion adds beyond the residues: water, a Y-type mass, or an ion series
     * offset. It keeps every fragment inside the bins.
     */
    private double largestIonOffset() {
        // Starts at 0, so negative offsets never lower the result; extra masses {0, 203.08} and
        // offsets {0, 18.01} give 203.08 + 18.01056480407715.
        double largest = 0;
        for (double extra : params.extraMasses) {
            largest = Math.max(largest, extra);
        }
        for (IonType ion : params.prefixIonTypes) {
            largest = Math.max(largest, ion.massOffset);
        }
        for (IonType ion : params.suffixIonTypes) {
            largest = Math.max(largest, ion.massOffset);
        }
        return 18.01056480407715 + largest;
    }

    /**
     * Loads one piece into binSizes and binData, replacing whatever piece was loaded before;
     * pieceFiles must already be filled by findExistingIndex. Header fields are read in the order
     * buildIndex writes them.
     */
    public void loadPiece(ExecutorService service, int piece) {
        try {
            // Load index file.
            File indexFile = pieceFiles[piece];
            DataInputStream dataStream =
                    new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile)));

            // Every header field is read, used or not, so the stream is positioned at the bin
            // sizes.
            int indexId = dataStream.readInt();
            binWidth = dataStream.readDouble();
            pieceCount = dataStream.readInt();
            int pieceNumber = dataStream.readInt();
            int peptideStart = dataStream.readInt();
            int peptideEnd = dataStream.readInt();
            binCount = dataStream.readInt();

            // Read bins.
            binData = new ArrayList<>();
            binSizes = new int[binCount];
            for (int i = 0; i < binCount; i++) {
                binSizes[i] = dataStream.readInt();
            }
            for (int i = 0; i < binCount; i++) {
                // Each entry is one packed long, hence 8 bytes; readFully fills the whole bin or
                // throws at end of file.
                byte[] binBytes = new byte[8 * binSizes[i]];
                binData.add(binBytes);
                dataStream.readFully(binBytes);
            }
            dataStream.close();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Nulls every bin and both bin fields so their memory can be collected before the next
     * loadPiece; binData must be non-null, so it follows a loadPiece.
     */
    public void releaseBins() {
        for (int i = 0; i < binData.size(); i++) {
            binData.set(i, null);
        }
        binData = null;
        binSizes = null;
        System.gc();
    }

    /**
     * Packs the prefix, suffix and labile precursor ions of peptides [from, to) into one byte array
     * per bin, 8 bytes an entry, in peptide order.
     */
    private ArrayList<byte[]> buildFragmentRange(int from, int to) {
        // Two passes: count each bin with the same walks the fills use, then allocate exact arrays
        // and fill them.
        int[] counts = new int[binCount];
        // Empty bound lists switch off bounded counting, matching the fill loop below, which calls
        // no bounded fill.
        ArrayList<IonType> none = new ArrayList<>();
        countBoundedFragments(params.prefixIonTypes, params.suffixIonTypes, none, none, from, to, counts, peptides, params, binWidth);
        long[][] data = new long[binCount][];
        for (int bin = 0; bin < binCount; bin++) {
            data[bin] = new long[counts[bin]];
        }
        int[] sizes = new int[binCount];
        for (int k = from; k < to; k++) {
            final int offset = peptides.offsets[k];
            final byte length = FragmentCounter.lengthOf(peptides.codes[k]);
            // The residue mass lookups depend on this matching the counting pass, which derives
            // modMasses the same way.
            final float[] modMasses = peptides.modMasses.residueMassesFor(offset, length, peptides.residues, FragmentCounter.modIndexOf(peptides.codes[k]));
            byte[] residues = Arrays.copyOfRange(peptides.residues, offset, offset + length);
            // Same terminal adjustment as the counting pass, so both compute identical masses and
            // bins.
            flipTerminalCase(residues);
            for (IonType ion : params.prefixIonTypes) {
                fillPrefixIons(ion.massOffset, ion, data, sizes, k, length, modMasses, residues, params, binWidth);
            }
            for (IonType ion : params.suffixIonTypes) {
                fillSuffixIons(ion.massOffset, ion, data, sizes, k, length, modMasses, residues, params, binWidth);
            }
            if (params.useExtraIons) {
                fillPrecursorIons(peptides, data, sizes, k, params, binWidth);
            }
        }
        ArrayList<byte[]> bins = new ArrayList<>(binCount);
        for (int bin = 0; bin < binCount; bin++) {
            // ByteBuffer writes big-endian, the order DataInputStream uses when these longs are
            // read back.
            ByteBuffer buffer = ByteBuffer.allocate(8 * sizes[bin]);
            for (int i = 0; i < sizes[bin]; i++) {
                buffer.putLong(data[bin][i]);
            }
            bins.add(buffer.array());
        }
        return bins;
    }

    /**
     * Finds or builds the index with slices small enough to leave reserveMb of the heap for the
     * spectra of the largest file.
     */
    void buildIndex(ExecutorService service, int reserveMb) {
        // Caps maxPieceGb at the heap left after reserveMb, but at least 1; heapMb 8192 and
        // reserveMb 2048 cap it at 6144. findExistingIndex builds with that cap only when pieces
        // are missing.
        long heapMb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        params.maxPieceGb = Math.min(params.maxPieceGb, Math.max(1, heapMb - reserveMb));
        System.out.printf("%d MB of %d MB heap kept for spectra\n", reserveMb, heapMb);
        findExistingIndex(service, 0);
    }

    /**
     * Splits peptides into pieces of roughly equal fragment count, then builds and writes each
     * piece file in turn. cutoffs[p] holds the running fragment total after the p-th thousandth of
     * the peptide list, so a binary search over it turns a fragment target into a peptide
     * boundary.
     */
    void buildIndex(ExecutorService service) {
        try {
            // Compute piece sizes and total file size.
            long[] cutoffs = new long[1000];
            long totalFragments = 0;
            // totalFragments counts fragments, not bytes: 2 * (length - 1) per peptide, doubled when
            // doubleFragments is set. Each fragment takes 8 bytes once packed.
            for (int i = 0; i < peptides.codes.length; i++) {
                totalFragments += 2 * (FragmentCounter.lengthOf(peptides.codes[i]) - 1) *
                        (params.doubleFragments ? 2 : 1); // fragment pair weight
                // True only for the last peptide of each thousandth: with 5000 peptides, peptide 4
                // closes bucket 0, so cutoffs[0] holds the total after five peptides.
                if (1000L * (i + 1) / peptides.codes.length != 1000L * i / peptides.codes.length) {
                    cutoffs[(int) (1000L * i / peptides.codes.length)] = totalFragments;
                }
            }
            // With fewer than 1000 peptides some buckets are never set and stay 0; carrying the
            // previous value forward keeps cutoffs non-decreasing, which binarySearch needs.
            for (int p = 1; p < cutoffs.length; p++) {
                cutoffs[p] = Math.max(cutoffs[p], cutoffs[p - 1]);
            }
            // 8 bytes per packed entry.
            double totalSize = 8 * totalFragments;
            double totalMem = totalSize / 1024 / 1024; // in MB

            // Example: 3000 MB of entries with maxPieceGb 1024 gives ceil(2.93) = 3 pieces.
            pieceCount = (int) Math.ceil(totalMem / params.maxPieceGb);
            pieceFiles = new File[pieceCount];
            pieceStarts = new int[pieceCount];
            pieceEnds = new int[pieceCount];
            for (int i = 1; i <= pieceCount; i++) {
                // The target is the i-th equal share of fragments. An exact hit ends the piece
                // after that bucket; a miss returns -(insertion point) - 1, and the piece ends
                // after the last bucket below the target. With 5000 peptides and insertion point
                // 10, the piece ends at peptide 50.
                int pos = Arrays.binarySearch(cutoffs, i * totalFragments / pieceCount);
                if (pos < 0) {
                    pieceEnds[i - 1] = (int) ((long) (-pos - 1) * peptides.codes.length / 1000);
                } else {
                    pieceEnds[i - 1] = (int) ((long) (pos + 1) * peptides.codes.length / 1000);
                }
            }
            // Forces the last piece to end at the final peptide, whatever rounding gave.
            pieceEnds[pieceCount - 1] = peptides.codes.length;
            if (pieceCount - 1 >= 0) {
                // Each piece starts where the previous one ends; piece 0 starts at 0 from array
                // initialisation.
                System.arraycopy(pieceEnds, 0, pieceStarts, 1, pieceCount - 1);
            }
            System.out.printf("%d fragments to be indexed in %d files (%.2f GB total)\n",
                    totalFragments, pieceCount, totalMem / 1024);

            // Determine index file path.
            File file = new File(params.databaseName);
            String base = file.getAbsolutePath();
            // Takes the first version number whose part1 file for this piece count does not exist,
            // so files already on disk are not overwritten.
            int version = 1;
            while (new File(base + "." + version + ".part1of" +
                    pieceCount + ".fragindex").exists()) {
                version++;
            }
            String pieceStem = base + "." + version + ".part";
            // Create each piece file.
            pieceFiles = new File[pieceCount];
            for (int i = 0; i < pieceCount; i++) {
                System.out.printf("Generating fragments file %d/%d...", i + 1, pieceCount);
                // A long, so piecePeptides * j below is computed without int overflow.
                long piecePeptides = pieceEnds[i] - pieceStarts[i];

                // Compute bins for all fragments in this piece.
                ArrayList<Future<ArrayList<byte[]>>> futures = new ArrayList<>();
                // Splits the piece's peptides into 4 * numThreads ranges by peptide count. With
                // peptides 0..10000 and 2 threads, that gives 8 ranges of 1250.
                for (int j = 0; j < 4 * params.numThreads; j++) {
                    int from = pieceStarts[i] + (int) (piecePeptides * j /
                            (4 * params.numThreads));
                    int to = pieceStarts[i] + (int) (piecePeptides * (j + 1) /
                            (4 * params.numThreads));
                    // from and to are fresh locals per iteration, which the lambda needs; each
                    // task returns its own bin arrays for its peptide range.
                    futures.add(service.submit(() -> buildFragmentRange(from, to)));
                }

                // Waits for every range; a task failure comes out here as ExecutionException and
                // passes through sneakyThrow.
                for (Future<ArrayList<byte[]>> future : futures) {
                    future.get();
                }

                // Per-bin totals over all ranges, written ahead of the bin data.
                int[] sizes = new int[binCount];
                for (Future<ArrayList<byte[]>> future : futures) {
                    for (int j = 0; j < binCount; j++) {
                        // get returns at once here, since every task has already finished.
                        sizes[j] += future.get().get(j).length / 8;
                    }
                }

                // Write the current piece to disk.
                File fragmentFile = new File(pieceStem + (i + 1) + "of" + pieceCount + ".fragindex");
                pieceFiles[i] = fragmentFile;
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(fragmentFile), 64 * 1024 * 1024)); // 64MB buffer
                // This order is what readPieceHeader and loadPiece read back, and the leading
                // indexId is what findExistingIndex matches.
                dos.writeInt(params.indexId);
                dos.writeDouble(params.binWidth);
                dos.writeInt(pieceCount);
                dos.writeInt(i);
                dos.writeInt(pieceStarts[i]);
                dos.writeInt(pieceEnds[i]);
                dos.writeInt(binCount);

                for (int j = 0; j < binCount; j++) {
                    dos.writeInt(sizes[j]);
                }
                // Bin-major order: for each bin, the ranges in submission order, so entries in a
                // bin stay in ascending peptide order.
                for (int j = 0; j < binCount; j++) {
                    for (Future<ArrayList<byte[]>> future : futures) {
                        dos.write(future.get().get(j));
                    }
                }
                dos.close();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Casts t to the inferred unchecked type and throws it, so checked exceptions leave methods
     * that don't declare them; the RuntimeException return lets callers write throw
     * sneakyThrow(t), though it never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
