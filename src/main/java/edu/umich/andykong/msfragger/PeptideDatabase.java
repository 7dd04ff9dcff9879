/*
 * Builds the peptide search space from the FASTA named in the params. load reads the proteins and
 * may add reversed decoys, then ProteinTable joins them into one text and marks the enzyme
 * cleavage sites. Parallel tasks digest ranges of proteins, and expand adds each peptide's allowed
 * variable-mod combinations, registering their patterns in the shared, synchronized ModTable. load
 * then merges duplicates, sorts by mass and unpacks the result into parallel arrays indexed by
 * peptide number, with all residues in one byte array. The span and residue methods answer
 * questions about positions in the protein text, such as whether another occurrence of a peptide
 * is enzymatic.
 */
package edu.umich.andykong.msfragger;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * The digested protein database: every peptide and variable-mod form, sorted by mass. A peptide's
 * residues are stored upper case, except that the first (last) residue is lower case when the
 * peptide starts (ends) at a protein terminus.
 */
public class PeptideDatabase {
    /**
     * These are the slot codes for the peptide N- and C-terminus in a mod pattern. Each pattern
     * entry is slot << 8 | mod index, and residue slots stay below these values.
     */
    private static final int N_TERM = 254;
    private static final int C_TERM = 255;

    private final SearchParams params;
    /**
     * The largest missedCleavages of any enzyme, or 0 when there are none.
     */
    private final int maxMissed;
    public ProteinTable proteins;
    public ModTable modMasses;
    /**
     * masses through missed are parallel arrays indexed by peptide number in ascending mass order.
     * masses excludes water, offsets is where a peptide starts in residues, and codes packs length
     * and mod code as FragmentCounter unpacks them.
     */
    public float[] masses;
    public int[] offsets;
    public int[] codes;
    public byte[] residues;
    public boolean[] hasVariableMods;
    public int[] boundaries;
    /**
     * The start offset, in the protein text, of the occurrence kept for each peptide.
     */
    public int[] proteinOffsets;
    /**
     * Filled only when hasDeltaMassRestriction is set; otherwise every row stays null.
     */
    public boolean[][] localizable;
    /**
     * Bits 0-1 hold the number of enzymatic termini, bit 2 the protein N-terminus and bit 3 the
     * protein C-terminus.
     */
    byte[] termini;
    private byte[] missed;

    public PeptideDatabase(SearchParams params) {
        this.params = params;
        int most = 0;
        for (SearchParams.Enzyme enzyme : params.enzymes) {
            most = Math.max(most, enzyme.missedCleavages);
        }
        this.maxMissed = most;
    }

    /**
     * The proteins joined into one text, one '.' between them, with the cleavage sites of the
     * enzymes. Positions are offsets into concatenated.
     */
    public class ProteinTable {
        public final String concatenated;
        private final String[] names;
        private final int[] starts;
        /**
         * Bit pos is set when some enzyme cuts between positions pos - 1 and pos.
         */
        private final BitSet sites = new BitSet();

        ProteinTable(List<String> headers, List<String> sequences) {
            names = headers.toArray(new String[0]);
            // starts[i] is the offset of protein i, and the extra last entry is the text length,
            // so protein i's '.' sits at starts[i + 1] - 1.
            starts = new int[names.length + 1];
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                starts[i] = text.length();
                text.append(sequences.get(i)).append('.');
            }
            starts[names.length] = text.length();
            concatenated = text.toString();
            for (int pos = 1; pos < concatenated.length(); pos++) {
                char before = concatenated.charAt(pos - 1);
                char after = concatenated.charAt(pos);
                for (SearchParams.Enzyme enzyme : params.enzymes) {
                    // With senseC an enzyme cuts after a cut residue unless the next residue is in
                    // noCut; otherwise it cuts before a cut residue unless the previous one is in
                    // noCut. For cut "KR", noCut "P" and senseC, "AKPG" has no site between K and
                    // P.
                    boolean cleaves = enzyme.senseC
                            ? enzyme.cut.indexOf(before) >= 0 && enzyme.noCut.indexOf(after) < 0
                            : enzyme.cut.indexOf(after) >= 0 && enzyme.noCut.indexOf(before) < 0;
                    // No site is ever set next to a '.', so protein starts and ends are found by
                    // the position checks instead.
                    if (cleaves && after != '.' && before != '.') {
                        sites.set(pos);
                    }
                }
            }
        }

        private int proteinAt(int pos) {
            int i = Arrays.binarySearch(starts, pos);
            // On a miss, binarySearch returns -(insertion point) - 1, so -i - 2 is the protein
            // whose start lies before pos. With starts {0, 5, 9}, pos 7 gives -3 and so protein 1,
            // and the '.' at 4 gives protein 0.
            return i >= 0 ? i : -i - 2;
        }

        /**
         * The header line (name and description) of the protein holding this offset.
         */
        public String nameAt(int pos) {
            return names[proteinAt(pos)];
        }

        private boolean isProteinStart(int pos) {
            int start = starts[proteinAt(pos)];
            // With clipNTermM, the residue after an initial M also counts as a protein start.
            return pos == start || (params.clipNTermM && pos == start + 1 && concatenated.charAt(start) == 'M');
        }

        private boolean isProteinEnd(int end) {
            // end is exclusive, so a peptide reaches the protein end when the character after it
            // is the separator.
            return concatenated.charAt(end) == '.';
        }
    }

    /**
     * Variable-mod combinations: each code names a list of (slot, mod) pairs, where slot is a
     * residue index, or N_TERM or C_TERM.
     */
    public class ModTable {
        private final List<long[]> patterns = new ArrayList<>();
        private final Map<String, Integer> index = new HashMap<>();

        /**
         * Synchronized because parallel digest tasks register patterns here. Equal patterns,
         * compared by content through their string form, share one code, and codes are list
         * indexes handed out in first-come order.
         */
        synchronized int codeFor(long[] pattern) {
            return index.computeIfAbsent(Arrays.toString(pattern), k -> {
                patterns.add(pattern);
                return patterns.size() - 1;
            });
        }

        /**
         * The mass added to each residue: fixed and variable mods, with the terminal mods on the
         * first and last residue.
         */
        public float[] residueMassesFor(int offset, byte length, byte[] residues, int modCode) {
            float[] mods = new float[length];
            for (int i = 0; i < length; i++) {
                // aaDiffs is indexed by the upper-case letter because protein-terminal residues
                // are stored in lower case.
                mods[i] = params.aaDiffs[Character.toUpperCase(residues[offset + i])];
            }
            float[] ends = terminalMods(offset, length, residues, modCode);
            // For a one-residue peptide, both terminal sums land on mods[0].
            mods[0] += ends[0];
            mods[length - 1] += ends[1];
            for (long pair : patterns.get(modCode)) {
                int slot = (int) (pair >>> 8);
                // Terminal slots are skipped here because terminalMods has already added them to
                // the ends.
                if (slot < N_TERM) {
                    mods[slot] += params.modTableMasses[(int) (pair & 0xff)];
                }
            }
            return mods;
        }

        /**
         * The N- and C-terminal mod masses, fixed and variable.
         */
        float[] terminalMods(int offset, byte length, byte[] residues, int modCode) {
            // A lower-case end residue marks a protein terminus, which adds the protein-terminal
            // fixed mass.
            float nTerm = params.nTermMass + (Character.isLowerCase(residues[offset]) ? params.nProtTermMass : 0);
            float cTerm = params.cTermMass + (Character.isLowerCase(residues[offset + length - 1]) ? params.cProtTermMass : 0);
            for (long pair : patterns.get(modCode)) {
                int slot = (int) (pair >>> 8);
                if (slot == N_TERM) {
                    nTerm += params.modTableMasses[(int) (pair & 0xff)];
                } else if (slot == C_TERM) {
                    cTerm += params.modTableMasses[(int) (pair & 0xff)];
                }
            }
            return new float[]{nTerm, cTerm};
        }

        /**
         * Bit k is set when the combination holds variable mod k.
         */
        int modBits(int modCode) {
            int bits = 0;
            for (long pair : patterns.get(modCode)) {
                // Several pairs with the same mod set the same bit, so the result tells which mods
                // occur but not how often.
                bits |= 1 << (int) (pair & 0xff);
            }
            return bits;
        }
    }

    /**
     * One peptide form before sorting.
     */
    private static class Entry {
        final String sequence;
        final int proteinOffset;
        final int modCode;
        final float mass;
        final byte termini;
        final byte missed;
        final int boundary;

        Entry(String sequence, int proteinOffset, int modCode, float mass, byte termini, byte missed, int boundary) {
            this.sequence = sequence;
            this.proteinOffset = proteinOffset;
            this.modCode = modCode;
            this.mass = mass;
            this.termini = termini;
            this.missed = missed;
            this.boundary = boundary;
        }
    }

    /**
     * Reads the FASTA (adding reversed decoys when decoy_prefix is set and the file has none),
     * digests it and expands the variable mods.
     */
    public void load(ExecutorService service) {
        try {
            List<String> headers = new ArrayList<>();
            List<String> sequences = new ArrayList<>();
            StringBuilder sequence = null;
            try (BufferedReader reader = Files.newBufferedReader(Paths.get(params.databaseName))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.startsWith(">")) {
                        headers.add(line.substring(1).trim());
                        sequence = new StringBuilder();
                        sequences.add("");
                    } else if (sequence != null) {
                        sequence.append(line.trim().toUpperCase());
                        sequences.set(sequences.size() - 1, sequence.toString());
                    }
                }
            }
            // Decoys are added only when no header already carries the prefix. Each target then
            // gets a copy with the prefixed header and the reversed sequence, placed after all
            // targets.
            if (params.decoyPrefix != null && headers.stream().noneMatch(h -> h.startsWith(params.decoyPrefix))) {
                int targets = headers.size();
                for (int i = 0; i < targets; i++) {
                    headers.add(params.decoyPrefix + headers.get(i));
                    sequences.add(new StringBuilder(sequences.get(i)).reverse().toString());
                }
            }
            proteins = new ProteinTable(headers, sequences);
            modMasses = new ModTable();
            // Registered first so that the empty pattern gets code 0, the value that
            // hasVariableMods treats as unmodified.
            modMasses.codeFor(new long[0]);

            // When protein-terminal masses or sites exist, the same sequence can weigh differently
            // at a protein terminus, so the dedup key below keeps those forms apart.
            boolean proteinTermMods = params.nProtTermMass != 0 || params.cProtTermMass != 0
                    || params.modTables.stream().anyMatch(PeptideDatabase::hasProteinSites);
            Map<String, Entry> unique = new LinkedHashMap<>();
            List<Future<List<Entry>>> futures = new ArrayList<>();
            // Allows up to four ranges per thread, never more than the protein count and at least
            // one.
            int tasks = Math.max(1, Math.min(headers.size(), 4 * params.numThreads));
            for (int t = 0; t < tasks; t++) {
                final int from = (int) ((long) t * headers.size() / tasks);
                final int to = (int) ((long) (t + 1) * headers.size() / tasks);
                futures.add(service.submit(() -> digest(from, to)));
            }
            for (Future<List<Entry>> future : futures) {
                for (Entry entry : future.get()) {
                    // The key is the sequence, the protein-terminus bits (or 0), ':' and the mod
                    // code, e.g. "PEPTIDE4:0" for an unmodified peptide at a protein N-terminus.
                    // Among duplicates, the form with more enzymatic termini wins. On ties the
                    // first one seen stays, and since futures are read in task order, that is the
                    // earliest protein.
                    String key = entry.sequence + (proteinTermMods ? entry.termini & 12 : 0) + ":" + entry.modCode;
                    Entry old = unique.get(key);
                    if (old == null || (entry.termini & 3) > (old.termini & 3)) {
                        unique.put(key, entry);
                    }
                }
            }
            Entry[] entries = unique.values().toArray(new Entry[0]);
            // Equal masses are ordered by sequence. Arrays.sort on objects is stable, so forms
            // that still tie keep their merge order.
            Arrays.sort(entries, (a, b) -> a.mass != b.mass ? Float.compare(a.mass, b.mass) : a.sequence.compareTo(b.sequence));

            int n = entries.length;
            masses = new float[n];
            offsets = new int[n];
            codes = new int[n];
            hasVariableMods = new boolean[n];
            boundaries = new int[n];
            proteinOffsets = new int[n];
            termini = new byte[n];
            missed = new byte[n];
            localizable = new boolean[n][];
            int total = 0;
            for (Entry entry : entries) {
                total += entry.sequence.length();
            }
            residues = new byte[total];
            int offset = 0;
            for (int k = 0; k < n; k++) {
                Entry entry = entries[k];
                masses[k] = entry.mass;
                offsets[k] = offset;
                // The length occupies the low seven bits, so it must stay below 128 for lengthOf
                // to read it back.
                codes[k] = FragmentCounter.encode(entry.sequence.length(), entry.modCode);
                hasVariableMods[k] = entry.modCode != 0;
                boundaries[k] = entry.boundary;
                proteinOffsets[k] = entry.proteinOffset;
                termini[k] = entry.termini;
                missed[k] = entry.missed;
                for (int i = 0; i < entry.sequence.length(); i++) {
                    residues[offset + i] = (byte) entry.sequence.charAt(i);
                }
                // Protein-terminal residues are lowered so that later code, such as terminalMods,
                // can spot them from residues alone.
                if ((entry.termini & 4) != 0) {
                    residues[offset] = (byte) Character.toLowerCase(residues[offset]);
                }
                if ((entry.termini & 8) != 0) {
                    residues[offset + entry.sequence.length() - 1] = (byte) Character.toLowerCase(residues[offset + entry.sequence.length() - 1]);
                }
                if (params.hasDeltaMassRestriction) {
                    localizable[k] = localizableResidues(entry.sequence, entry.termini);
                }
                offset += entry.sequence.length();
            }
            System.out.printf("%d proteins, %d peptide forms\n", headers.size(), n);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the database " + params.databaseName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Digests proteins [from, to). termini holds the number of enzymatic termini in bits 0-1 and
     * the protein N- and C-terminus flags in bits 2 and 3.
     */
    private List<Entry> digest(int from, int to) {
        List<Entry> entries = new ArrayList<>();
        String text = proteins.concatenated;
        for (int p = from; p < to; p++) {
            int start = proteins.starts[p];
            // end is the index of the protein's '.', which is also the largest exclusive end a
            // peptide can have.
            int end = proteins.starts[p + 1] - 1;
            for (int s = start; s < end; s++) {
                // Every position is tried as a start. The site and terminus tests only decide how
                // many enzymatic termini a peptide has, and numEnzymeTermini below decides whether
                // it is kept.
                boolean enzymaticStart = s == start || proteins.sites.get(s) || proteins.isProteinStart(s);
                int missedCount = 0;
                // e is the exclusive end, so e - s is the peptide length, capped by
                // digestMaxLength.
                for (int e = s + 1; e <= end && e - s <= params.digestMaxLength; e++) {
                    boolean enzymaticEnd = e == end || proteins.sites.get(e);
                    int ntt = (enzymaticStart ? 1 : 0) + (enzymaticEnd ? 1 : 0);
                    // missedCount holds the sites strictly inside the peptide, because a site at e
                    // is counted only after the peptide ending at e is handled. With sites at 3
                    // and 6, s 0 and maxMissed 1, ends 3 through 6 pass and the loop stops at e 7
                    // with a count of 2.
                    if (missedCount > maxMissed) {
                        break;
                    }
                    if (ntt >= params.numEnzymeTermini && e - s >= params.digestMinLength) {
                        String sequence = text.substring(s, e);
                        // Bit 3 is set only for a peptide that runs up to the '.'.
                        byte termini = (byte) (ntt | (proteins.isProteinStart(s) ? 4 : 0) | (e == end ? 8 : 0));
                        expand(sequence, s, termini, (byte) missedCount, entries);
                    }
                    if (proteins.sites.get(e)) {
                        missedCount++;
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Adds the unmodified form and every variable-mod combination of one peptide.
     */
    private void expand(String sequence, int proteinOffset, byte termini, byte missedCount, List<Entry> entries) {
        // Any letter outside A-Z or without a residue mass drops the whole peptide, modified forms
        // included.
        if (sequence.chars().anyMatch(c -> c < 'A' || c > 'Z' || AminoAcidMasses.residueMasses[c - 'A'] == 0)) {
            return;
        }
        int length = sequence.length();
        // base is the full neutral mass, with water, fixed residue deltas and fixed terminal
        // masses. The water is subtracted again when the entry is stored.
        double base = SearchParams.WATER + params.nTermMass + params.cTermMass
                + ((termini & 4) != 0 ? params.nProtTermMass : 0) + ((termini & 8) != 0 ? params.cProtTermMass : 0);
        for (int i = 0; i < length; i++) {
            base += AminoAcidMasses.residueMasses[sequence.charAt(i) - 'A'] + params.aaDiffs[sequence.charAt(i)];
        }
        List<long[]> options = new ArrayList<>();
        for (int mod = 0; mod < params.modTables.size(); mod++) {
            byte[] table = params.modTables.get(mod);
            // Slots 0 to length - 1 are residues, length is the N-terminus and length + 1 the
            // C-terminus, which are mapped to N_TERM and C_TERM. Options come out mod by mod, then
            // slot by slot.
            for (int slot = 0; slot < length + 2; slot++) {
                if (allows(table, sequence, slot, termini)) {
                    options.add(new long[]{slot < length ? slot : slot == length ? N_TERM : C_TERM, mod});
                }
            }
        }
        List<long[]> combos = new ArrayList<>();
        combos.add(new long[0]);
        // combos starts with the empty combination for the unmodified form; every other
        // combination lists option indexes.
        combine(options, 0, new ArrayList<>(), new int[params.modTables.size()], combos);
        for (long[] combo : combos) {
            double mass = base;
            int first = length;
            int last = -1;
            long[] pattern = new long[combo.length];
            for (int i = 0; i < combo.length; i++) {
                long[] option = options.get((int) combo[i]);
                pattern[i] = option[0] << 8 | option[1];
                mass += params.modTableMasses[(int) option[1]];
                // A terminal mod counts as sitting on the first or last residue when the modified
                // span is measured.
                int residue = option[0] == N_TERM ? 0 : option[0] == C_TERM ? length - 1 : (int) option[0];
                first = Math.min(first, residue);
                last = Math.max(last, residue);
            }
            // The range is checked per form on the mass with water, so an unmodified peptide out
            // of range can still have modified forms kept.
            if (mass < params.digestMassRangeLow || mass > params.digestMassRangeHigh) {
                continue;
            }
            int code = modMasses.codeFor(pattern);
            // For example, length 8 with mods on residues 2 and 5 gives first 2 and 8 - 1 - 5 = 2
            // residues after the last, so 2 | 2 << 8 = 514.
            int boundary = combo.length == 0 ? 0 : ModBounds.encode(first, length - 1 - last);
            entries.add(new Entry(sequence, proteinOffset, code, (float) (mass - SearchParams.WATER), termini, missedCount, boundary));
        }
    }

    /**
     * Chooses combinations of mod options in slot order, within the per-mod and per-peptide limits.
     */
    private void combine(List<long[]> options, int next, List<Integer> chosen, int[] perMod, List<long[]> combos) {
        // Depth-first over options in index order: every extension is recorded at once, so each
        // allowed subset appears exactly once. Adding stops once the list holds
        // maxVariableModsCombinations - 1 entries, the unmodified form included.
        for (int i = next; i < options.size() && combos.size() < params.maxVariableModsCombinations - 1; i++) {
            long[] option = options.get(i);
            int mod = (int) option[1];
            if (chosen.size() >= params.maxVariableModsPerPeptide || perMod[mod] >= params.modTableMaxCounts[mod]) {
                continue;
            }
            boolean taken = false;
            for (int c : chosen) {
                long[] other = options.get(c);
                // With allowMultipleVariableModsOnResidue off, a residue slot that already holds
                // any chosen mod is skipped. Terminal slots can always take several mods.
                taken |= other[0] == option[0] && (other[1] == option[1] || (!params.allowMultipleVariableModsOnResidue && option[0] < N_TERM));
            }
            if (taken) {
                continue;
            }
            chosen.add(i);
            perMod[mod]++;
            long[] combo = new long[chosen.size()];
            for (int j = 0; j < combo.length; j++) {
                combo[j] = chosen.get(j);
            }
            combos.add(combo);
            combine(options, i + 1, chosen, perMod, combos);
            // Undoes this choice so that chosen and perMod, which are shared down the recursion,
            // are correct for the next sibling option.
            perMod[mod]--;
            chosen.remove(chosen.size() - 1);
        }
    }

    /**
     * Whether a site table lets a mod sit on this slot: a residue index, or the peptide length
     * for the N-terminus and length + 1 for the C-terminus.
     */
    static boolean allows(byte[] table, String sequence, int slot, byte termini) {
        int length = sequence.length();
        boolean proteinN = (termini & 4) != 0;
        boolean proteinC = (termini & 8) != 0;
        // Terminal slots read fixed entries for '^': 161 and 225 for any peptide N- and
        // C-terminus, 33 and 97 only at a protein terminus. These are the 'A' indexes ('A' + 96,
        // 'A' + 160, 'A' - 32, 'A' + 32) of the bands the residue checks below use.
        if (slot == length) {
            return table[161] == '^' || (proteinN && table[33] == '^');
        }
        if (slot == length + 1) {
            return table[225] == '^' || (proteinC && table[97] == '^');
        }
        char aa = sequence.charAt(slot);
        // A letter matches at its own index in any slot, at +96 only as the first residue, at +160
        // only as the last, and at -32 or +32 only as the first or last residue at a protein N- or
        // C-terminus. The highest index read is 'Z' + 160 = 250, so the table needs at least 251
        // entries.
        return table[aa] == aa
                || (slot == 0 && table[aa + 96] == aa)
                || (slot == length - 1 && table[aa + 160] == aa)
                || (slot == 0 && proteinN && table[aa - 32] == aa)
                || (slot == length - 1 && proteinC && table[aa + 32] == aa);
    }

    private static boolean hasProteinSites(byte[] table) {
        for (char aa = 'A'; aa <= 'Z'; aa++) {
            // Any non-zero entry in the protein-terminal bands counts, not only an entry holding a
            // matching letter.
            if (table[aa - 32] != 0 || table[aa + 32] != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean[] localizableResidues(String sequence, byte termini) {
        boolean[] result = new boolean[sequence.length()];
        for (int i = 0; i < result.length; i++) {
            // Only residue slots are checked; terminal slots get no entry.
            result[i] = allows(params.offsetSiteMask, sequence, i, termini);
        }
        return result;
    }

    /**
     * The number of enzymatic termini of the peptide, as text.
     */
    public String numTolTerm(int peptide) {
        // Reads the low two bits of termini, which hold 0, 1 or 2.
        return String.valueOf(termini[peptide] & 3);
    }

    public int missedCleavages(int peptide) {
        return missed[peptide];
    }

    /**
     * The residues of a peptide in upper case.
     */
    String sequenceOf(int peptide) {
        int length = FragmentCounter.lengthOf(codes[peptide]);
        StringBuilder sequence = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Upper case removes the protein-terminus marking.
            sequence.append(Character.toUpperCase((char) residues[offsets[peptide] + i]));
        }
        return sequence.toString();
    }

    /**
     * True when a match of a peptide in the protein text has enough enzymatic termini and few
     * enough missed cleavages.
     */
    public boolean isValidSpan(int start, int end) {
        // start is the offset of the first residue in the protein text and end is exclusive, as in
        // digest.
        return spanNumTolTerm(start, end) >= params.numEnzymeTermini && spanMissed(start, end) <= maxMissed;
    }

    public int spanNumTolTerm(int start, int end) {
        // Counted from the text around this occurrence, so a sequence shared by two proteins can
        // get different counts in each.
        boolean enzymaticStart = proteins.isProteinStart(start) || proteins.sites.get(start);
        boolean enzymaticEnd = proteins.isProteinEnd(end) || proteins.sites.get(end);
        return (enzymaticStart ? 1 : 0) + (enzymaticEnd ? 1 : 0);
    }

    public int spanMissed(int start, int end) {
        int count = 0;
        // Counts the sites strictly inside the span, as digest's missedCount does.
        for (int pos = start + 1; pos < end; pos++) {
            count += proteins.sites.get(pos) ? 1 : 0;
        }
        return count;
    }

    /**
     * The residue before a match that starts here: '-' at a protein start, 'm' after a clipped
     * initiator methionine.
     */
    public char residueBefore(int start) {
        int proteinStart = proteins.starts[proteins.proteinAt(start)];
        if (start == proteinStart) {
            return '-';
        }
        // The clipped methionine is reported in lower case so it can be told apart from a retained
        // one.
        if (start == proteinStart + 1 && params.clipNTermM && proteins.concatenated.charAt(proteinStart) == 'M') {
            return 'm';
        }
        return proteins.concatenated.charAt(start - 1);
    }

    /**
     * The residue after a match that ends here, '-' at a protein end.
     */
    public char nextAt(int end) {
        return proteins.isProteinEnd(end) ? '-' : proteins.concatenated.charAt(end);
    }
}
