/*
 * Turns one spectrum into a ScanResult. search() copies the spectrum's metadata and, for each
 * precursor charge, uses candidates() to map the precursor mass to sorted, merged ranges of
 * mass-ordered peptide indices. It then tallies fragment hits per peptide in dense slot arrays and
 * offers packed keys to the result's heaps, adding every qualifying score to its histogram. When
 * localisation is asked for and the result has a results map, the highest keys are rescored by
 * localize(), which shifts the fragment ladders by the delta mass residue by residue. hyperscore
 * and compressScores are static helpers that other scoring code calls.
 */
package edu.umich.andykong.msfragger;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.SpectrumSearcher;

/**
 * Searches one spectrum against the loaded slice of the fragment index. Every peak, at each
 * fragment charge, looks up the bins within the fragment tolerance and credits the entries of the
 * peptides whose mass fits the precursor; each candidate then gets a hyperscore,
 * ln(N-terminal ions!) + ln(C-terminal ions!) + ln(1 + matched intensity).
 */
public class ScoreFactory {
    /**
     * At least this many of the highest keys are localised, more when topN is larger.
     */
    private static final int LOCALIZED_CANDIDATES = 10;

    public final FragmentIndex index;
    private final SearchParams params;
    private final PeptideDatabase peptides;
    private final LongBuffer[] bins;
    /**
     * Indexed by ion type code; true for prefix series. Every other code counts as a C-terminal
     * hit in searchCharge.
     */
    private final boolean[] nTerminalCodes = new boolean[16];

    public ScoreFactory(FragmentIndex index, SearchParams params) {
        this.index = index;
        this.params = params;
        this.peptides = index.peptides;
        this.bins = new LongBuffer[index.binSizes.length];
        for (int i = 0; i < bins.length; i++) {
            // ByteBuffer.wrap reads big-endian by default, so each bin's bytes are read as
            // big-endian longs, one entry per indexed fragment.
            bins[i] = ByteBuffer.wrap(index.binData.get(i)).asLongBuffer();
        }
        for (FragmentIndex.IonType ion : params.prefixIonTypes) {
            nTerminalCodes[ion.code] = true;
        }
    }

    /**
     * The three create methods differ only in the localize flag; whether Y ions are scored depends
     * on ScanResult allocating secondaryScores, which the labile search mode decides.
     */
    public ScanResult createLight(ScanRecord spectrum, int capacity) {
        return search(spectrum, capacity, false);
    }

    /**
     * Also scores the labile Y ions of each candidate; candidates with Y-ion evidence go to the
     * secondary queue.
     */
    public ScanResult createStandard(ScanRecord spectrum, int capacity) {
        return search(spectrum, capacity, false);
    }

    /**
     * Also localises the delta mass of the best candidates.
     */
    public ScanResult createExtended(ScanRecord spectrum, int capacity) {
        return search(spectrum, capacity, true);
    }

    /**
     * A contiguous run of candidate peptides for one precursor charge.
     */
    private static class Range {
        /**
         * from is inclusive and to exclusive in the mass-sorted peptide array; base is the slot of
         * from in the dense per-charge arrays, so successive ranges use consecutive slots.
         */
        final int from;
        int to;
        final int base;

        Range(int from, int to, int base) {
            this.from = from;
            this.to = to;
            this.base = base;
        }
    }

    private ScanResult search(ScanRecord spectrum, int capacity, boolean localize) {
        ScanResult result = new ScanResult(params, capacity);
        result.scanNum = spectrum.scanNum;
        result.spectrumTitle = spectrum.spectrumKey;
        result.spectrumId = spectrum.scanId == null ? "" : spectrum.scanId;
        result.precursorMz = (float) spectrum.selectedMz;
        result.retentionTime = spectrum.retentionTime;
        result.ionMobility = spectrum.precursorIonMobility;
        result.intensity = spectrum.precursorIntensity;
        // 0 when the spectrum has no uncalibrated m/z.
        result.mzShift = spectrum.uncalibratedPrecursorMz > 0 ? spectrum.uncalibratedPrecursorMz - (float) spectrum.selectedMz : 0;
        result.charge = spectrum.charge;
        result.compVoltage = spectrum.compensationVoltage;
        // In labile mode with a diagnostic intensity filter, only spectra that show the diagnostic
        // ions are searched.
        boolean filtered = params.labileSearchMode != SearchParams.LabileSearchMode.OFF && params.diagnosticIntensityFilter > 0 && !spectrum.passedFilter;
        // An empty or filtered spectrum returns a result with no keys and an all-zero histogram.
        if (spectrum.peakMz == null || spectrum.peakMz.length == 0 || filtered) {
            return result;
        }
        // A known charge is searched alone unless overrideCharge is set; charge 0 with a range of
        // 2 to 4 searches 2, 3 and 4.
        int low = spectrum.charge > 0 && !params.overrideCharge ? spectrum.charge : params.precursorChargeLow;
        int high = spectrum.charge > 0 && !params.overrideCharge ? spectrum.charge : params.precursorChargeHigh;
        for (int charge = low; charge <= high; charge++) {
            searchCharge(spectrum, charge, result);
        }
        if (localize && result.resultsByKey != null) {
            // Sorted ascending, so the loop walks down from the highest key; with 500 keys and
            // topN 5 it localises indices 499 down to 490.
            long[] keys = Arrays.copyOf(result.topScores.values, result.topScores.size);
            Arrays.sort(keys);
            for (int i = keys.length - 1; i >= Math.max(0, keys.length - Math.max(LOCALIZED_CANDIDATES, params.topN)); i--) {
                result.resultsByKey.put(keys[i], localize(spectrum, keys[i]));
            }
        }
        return result;
    }

    /**
     * Candidate peptide ranges for one precursor charge: the isolation window for wide-window data,
     * otherwise the precursor window around each mass offset and isotope error.
     */
    private List<Range> candidates(ScanRecord spectrum, int charge) {
        double mass = (spectrum.selectedMz - SearchParams.PROTON) * charge;
        List<double[]> windows = new ArrayList<>();
        // Wide-window data takes the whole isolation window as neutral peptide mass, with water
        // removed because index masses exclude it.
        if (params.dataType != 0 && spectrum.isolationHigh > spectrum.isolationLow) {
            windows.add(new double[]{(spectrum.isolationLow - SearchParams.PROTON) * charge - SearchParams.WATER,
                    (spectrum.isolationHigh - SearchParams.PROTON) * charge - SearchParams.WATER});
        } else {
            // A peptide of mass m qualifies when mass − offset − shift − water − m lies in [lower,
            // upper]; with ppm units, 20 at 2000 Da gives 0.04 Da.
            double lower = params.precursorMassUnits == 1 ? mass * params.precursorMassLower * 1e-6 : params.precursorMassLower;
            double upper = params.precursorMassUnits == 1 ? mass * params.precursorMassUpper * 1e-6 : params.precursorMassUpper;
            for (float offset : params.massOffsets) {
                for (float shift : params.baseShifts) {
                    double center = mass - offset - shift - SearchParams.WATER;
                    windows.add(new double[]{center - upper, center - lower});
                }
            }
        }
        // Sorting by start lets overlapping windows merge in one pass, since each from is then at
        // least the previous one.
        windows.sort((a, b) -> Double.compare(a[0], b[0]));
        List<Range> ranges = new ArrayList<>();
        int base = 0;
        for (double[] window : windows) {
            int from = firstAtLeast(window[0]);
            // nextUp makes the window end inclusive: to is the first peptide heavier than the end.
            int to = firstAtLeast(Math.nextUp(window[1]));
            if (from >= to) {
                continue;
            }
            Range last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
            // Touching or overlapping windows extend the last range, and base grows only by the
            // new peptides; [10,20) then [15,25) gives one range [10,25) and 15 slots.
            if (last != null && from <= last.to) {
                base += Math.max(0, to - last.to);
                last.to = Math.max(last.to, to);
            } else {
                ranges.add(new Range(from, to, base));
                base += to - from;
            }
        }
        return ranges;
    }

    /**
     * Lower-bound binary search over ascending peptide masses; it returns masses.length when every
     * mass is below the target.
     */
    private int firstAtLeast(double mass) {
        float[] masses = peptides.masses;
        int lo = 0;
        int hi = masses.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (masses[mid] < mass) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Fragment charge is capped at the precursor charge minus one and at maxFragCharge, never
     * below 1: precursor 3 with a cap of 2 gives 2, precursor 1 gives 1.
     */
    private int maxFragmentCharge(int charge) {
        return Math.max(1, Math.min(params.maxFragCharge, charge - 1));
    }

    /**
     * With unit 1 the tolerance is ppm of the given m/z, otherwise absolute.
     */
    private double fragmentTolerance(double mz) {
        return params.fragTolUnit == 1 ? mz * params.fragTolValue * 1e-6 : params.fragTolValue;
    }

    private void searchCharge(ScanRecord spectrum, int charge, ScanResult result) {
        List<Range> ranges = candidates(spectrum, charge);
        if (ranges.isEmpty()) {
            return;
        }
        Range lastRange = ranges.get(ranges.size() - 1);
        // Total slots across all ranges, since each range's base counts the slots before it.
        int total = lastRange.base + lastRange.to - lastRange.from;
        int[] nIons = new int[total];
        int[] cIons = new int[total];
        float[] matchedIntensity = new float[total];
        float[] mzs = spectrum.peakMz;
        float[] intensities = spectrum.peakIntensities;
        double binWidth = index.binWidth;
        for (int p = 0; p < mzs.length; p++) {
            for (int z = 1; z <= maxFragmentCharge(charge); z++) {
                // The peak becomes a neutral fragment mass at charge z, and the m/z tolerance
                // scales with z; mass 500, tolerance 0.02 and bin width 0.02 scan bins 24999 to
                // 25001.
                double mass = (mzs[p] - SearchParams.PROTON) * z;
                double tolerance = fragmentTolerance(mzs[p]) * z;
                int firstBin = Math.max(0, (int) ((mass - tolerance) / binWidth));
                int lastBin = Math.min(bins.length - 1, (int) ((mass + tolerance) / binWidth));
                for (int b = firstBin; b <= lastBin; b++) {
                    LongBuffer bin = bins[b];
                    for (Range range : ranges) {
                        // Entries are in peptide order, so the scan jumps to the range's first
                        // peptide and stops at its end.
                        for (int e = firstEntry(bin, range.from); e < bin.limit(); e++) {
                            long entry = bin.get(e);
                            int peptide = (int) entry;
                            if (peptide >= range.to) {
                                break;
                            }
                            // The top byte is a signed fraction of a bin in 128ths; byte 64 in bin
                            // 25000 places the fragment at 25000.5 bin widths, and the tolerance
                            // gets one such step of slack.
                            double entryMass = (b + (byte) (entry >>> 56) / 128.0) * binWidth;
                            if (Math.abs(entryMass - mass) > tolerance + binWidth / 128) {
                                continue;
                            }
                            int slot = range.base + peptide - range.from;
                            int code = (int) (entry >>> 32) & 0xff;
                            // The index holds the Y ions of peptides with variable mods too;
                            // matchPrecursorIons counts them once, for every peptide.
                            if (code == 10) {
                                continue;
                            }
                            // An entry matched by several peaks or fragment charges is counted
                            // once per match.
                            if (nTerminalCodes[code]) {
                                nIons[slot]++;
                            } else {
                                cIons[slot]++;
                            }
                            matchedIntensity[slot] += intensities[p];
                        }
                    }
                }
            }
        }
        for (Range range : ranges) {
            for (int peptide = range.from; peptide < range.to; peptide++) {
                int slot = range.base + peptide - range.from;
                int yIons = 0;
                // Y ions are matched only when the result has a secondary queue.
                if (result.secondaryScores != null) {
                    float[] yMatch = matchPrecursorIons(spectrum, charge, peptide);
                    yIons = (int) yMatch[0];
                    matchedIntensity[slot] += yMatch[1];
                }
                int matched = nIons[slot] + cIons[slot] + yIons;
                if (matched == 0) {
                    continue;
                }
                // Y ions join the C-terminal factorial term.
                float hyperscore = hyperscore(nIons[slot], cIons[slot] + yIons, matchedIntensity[slot]);
                // Only candidates with at least minFragModelling ions feed the histogram behind
                // the expect model.
                if (matched >= params.minFragModelling) {
                    result.count(hyperscore);
                }
                // The key stores the score times 128 as an integer, so a score below 1/128 (0.005
                // gives 0.64) would pack to zero and is skipped.
                if (hyperscore * 128 >= 1) {
                    long key = ScanResult.packKey(hyperscore, matched, charge, peptide);
                    result.topScores.offer(key);
                    if (yIons > 0) {
                        // Keys with Y-ion evidence also enter the secondary queue.
                        result.secondaryScores.offer(key);
                    }
                }
            }
        }
    }

    /**
     * The first entry of a bin whose peptide index is at least the given one. Entries of a bin are
     * in peptide order.
     */
    private static int firstEntry(LongBuffer bin, int peptide) {
        int lo = 0;
        int hi = bin.limit();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // The cast keeps the low 32 bits, where each entry holds its peptide index.
            if ((int) bin.get(mid) < peptide) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Summarises the site placements of one delta mass (PsmPicker). packed holds one
     * FragmentCounter.encodeScore(score) | ion count per residue and, in the last slot, the
     * unshifted peptide. Returns three such values, as combineScores reads them: the highest of all
     * slots, unshifted included (the score with the delta on any residue); the best placement; and
     * the best placement scoring below it (0 where there is none). Sets includes[j] for the
     * placements that hold the best score and beat the unshifted peptide.
     */
    public static long[] compressScores(long[] packed, boolean[] includes) {
        // Packed values are compared as longs; the last slot, the unshifted peptide, counts only
        // for top[0].
        long[] top = new long[3];
        for (long value : packed) {
            top[0] = Math.max(top[0], value);
        }
        for (int k = 1; k < 3; k++) {
            for (int j = 0; j < packed.length - 1; j++) {
                // For k = 2 a placement must decode below the best placement's score, so ties with
                // the best are not taken as second.
                if (packed[j] > top[k] && (k == 1 || FragmentCounter.decodeScore(packed[j]) < FragmentCounter.decodeScore(top[k - 1]))) {
                    top[k] = packed[j];
                }
            }
        }
        float best = FragmentCounter.decodeScore(top[1]);
        for (int j = 0; j < packed.length - 1; j++) {
            // All false when no placement is nonzero or when the best placement does not beat the
            // unshifted slot.
            includes[j] = top[1] != 0 && FragmentCounter.decodeScore(packed[j]) == best && best > FragmentCounter.decodeScore(packed[packed.length - 1]);
        }
        return top;
    }

    /**
     * 3 N-terminal ions, 2 C-terminal ions and intensity 99 give ln 6 + ln 2 + ln 100, about 7.09.
     */
    static float hyperscore(int nIons, int cIons, double intensity) {
        return (float) (lnFactorial(nIons) + lnFactorial(cIons) + Math.log1p(intensity));
    }

    /**
     * 0 for n at most 1; the sum is rebuilt on each call.
     */
    private static double lnFactorial(int n) {
        double sum = 0;
        for (int i = 2; i <= n; i++) {
            sum += Math.log(i);
        }
        return sum;
    }

    /**
     * Matches the labile Y ions of a peptide (peptide + water + each Y_type mass) at precursor
     * charges 1 to the spectrum's charge. Returns the count and the summed intensity.
     */
    private float[] matchPrecursorIons(ScanRecord spectrum, int charge, int peptide) {
        float[] found = new float[2];
        // Each Y mass at each charge counts as its own ion.
        for (double yMass : params.extraMasses) {
            for (int z = 1; z <= charge; z++) {
                // A 1000 Da peptide with a Y mass of 0 at charge 2 is looked for at (1000 + water)
                // / 2 + PROTON.
                double mz = (peptides.masses[peptide] + SearchParams.WATER + yMass) / z + SearchParams.PROTON;
                int peak = SpectrumSearcher.findMaxIndex(spectrum.peakMz, spectrum.peakIntensities, (float) mz, (float) fragmentTolerance(mz));
                // A negative index means no peak lies within tolerance.
                if (peak >= 0) {
                    found[0]++;
                    found[1] += spectrum.peakIntensities[peak];
                }
            }
        }
        return found;
    }

    /**
     * Places the candidate's delta mass on each residue in turn and scores the fragment ladders:
     * the ions that carry the delta are shifted by it.
     */
    private ScanResult.ResultData localize(ScanRecord spectrum, long key) {
        int peptide = ScanResult.peptideOf(key);
        int charge = ScanResult.chargeOf(key);
        int offset = peptides.offsets[peptide];
        byte length = FragmentCounter.lengthOf(peptides.codes[peptide]);
        float[] mods = peptides.modMasses.residueMassesFor(offset, length, peptides.residues, FragmentCounter.modIndexOf(peptides.codes[peptide]));
        // Observed neutral mass minus peptide mass and water, the same delta PeptideMatch.prepare
        // computes.
        float delta = (float) ((spectrum.selectedMz - SearchParams.PROTON) * charge - peptides.masses[peptide] - SearchParams.WATER);
        double[] prefix = new double[length - 1];
        double sum = 0;
        for (int i = 0; i < length - 1; i++) {
            // Residues are upper-cased before indexing by letter, and each cumulative prefix
            // includes that residue's mod mass.
            sum += AminoAcidMasses.residueMasses[Character.toUpperCase(peptides.residues[offset + i]) - 'A'] + mods[i];
            prefix[i] = sum;
        }
        // Suffix masses are taken as the full peptide mass minus the matching prefix.
        double full = peptides.masses[peptide];
        int fragmentCharge = maxFragmentCharge(charge);
        // Per ion: matched unshifted, matched shifted, and their intensities.
        int ions = length - 1;
        int series = params.prefixIonTypes.size() + params.suffixIonTypes.size();
        boolean[][] plain = new boolean[series][ions];
        boolean[][] shifted = new boolean[series][ions];
        float[][] plainIntensity = new float[series][ions];
        float[][] shiftedIntensity = new float[series][ions];
        double errorSum = 0;
        int errorCount = 0;
        for (int s = 0; s < series; s++) {
            boolean nTerm = s < params.prefixIonTypes.size();
            double ionOffset = nTerm ? params.prefixIonTypes.get(s).massOffset : params.suffixIonTypes.get(s - params.prefixIonTypes.size()).massOffset;
            for (int i = 0; i < ions; i++) {
                double mass = (nTerm ? prefix[i] : full - prefix[i]) + ionOffset;
                for (int z = 1; z <= fragmentCharge; z++) {
                    double mz = mass / z + SearchParams.PROTON;
                    int peak = SpectrumSearcher.findMaxIndex(spectrum.peakMz, spectrum.peakIntensities, (float) mz, (float) fragmentTolerance(mz));
                    // The first fragment charge that matches sets the flag, so the stored
                    // intensity comes from the lowest matching charge; mass error is averaged over
                    // unshifted matches only.
                    if (peak >= 0 && !plain[s][i]) {
                        plain[s][i] = true;
                        plainIntensity[s][i] = spectrum.peakIntensities[peak];
                        errorSum += Math.abs(spectrum.peakMz[peak] - mz);
                        errorCount++;
                    }
                    double shiftedMz = (mass + delta) / z + SearchParams.PROTON;
                    peak = SpectrumSearcher.findMaxIndex(spectrum.peakMz, spectrum.peakIntensities, (float) shiftedMz, (float) fragmentTolerance(shiftedMz));
                    if (peak >= 0 && !shifted[s][i]) {
                        shifted[s][i] = true;
                        shiftedIntensity[s][i] = spectrum.peakIntensities[peak];
                    }
                }
            }
        }
        float[] positionScores = new float[length + 1];
        float[] shiftedOnlyScores = new float[length + 1];
        int[] positionIons = new int[length + 1];
        int[] shiftedOnlyIons = new int[length + 1];
        // Slots 0 to length − 1 place the delta on that residue; slot length carries nothing and
        // scores the unshifted peptide.
        for (int j = 0; j <= length; j++) {
            int[] counts = new int[4];
            float[] intensity = new float[2];
            for (int s = 0; s < series; s++) {
                boolean nTerm = s < params.prefixIonTypes.size();
                for (int i = 0; i < ions; i++) {
                    // The ion carries residue j: prefixes ending at or after j, suffixes starting at or before j.
                    boolean carries = j < length && (nTerm ? i >= j : i < j);
                    // For length 5 and j = 2, prefix ions i = 2 and 3 and suffix ions i = 0 and 1
                    // carry the shift.
                    boolean hit = carries ? shifted[s][i] : plain[s][i];
                    if (hit) {
                        // counts[0] and counts[1] hold all hits for the placement; counts[2] and
                        // counts[3] only the shifted ones.
                        counts[nTerm ? 0 : 1]++;
                        intensity[0] += carries ? shiftedIntensity[s][i] : plainIntensity[s][i];
                        if (carries) {
                            counts[nTerm ? 2 : 3]++;
                            intensity[1] += shiftedIntensity[s][i];
                        }
                    }
                }
            }
            positionScores[j] = hyperscore(counts[0], counts[1], intensity[0]);
            positionIons[j] = counts[0] + counts[1];
            shiftedOnlyScores[j] = hyperscore(counts[2], counts[3], intensity[1]);
            shiftedOnlyIons[j] = counts[2] + counts[3];
        }
        // A residue that restrict_deltamass_to or the sites of the nearest detailed offset exclude gets no site.
        // With detailed offsets the PTM mass is that offset, the key ResultWriter reads offsetTable with.
        byte[] sites = null;
        float ptmMass = delta;
        double nearest = Double.MAX_VALUE;
        // Picks the offset and shift nearest to delta, the first on ties; offsetTable is keyed by
        // the offset times 10000, rounded.
        for (float massOffset : params.massOffsets) {
            for (float shift : params.baseShifts) {
                if (Math.abs(delta - massOffset - shift) < nearest) {
                    nearest = Math.abs(delta - massOffset - shift);
                    sites = params.offsetTable.get(Math.round(massOffset * 10000));
                    ptmMass = sites == null ? delta : massOffset;
                }
            }
        }
        String sequence = peptides.sequenceOf(peptide);
        // Excluded residues get a score of 0 so they cannot beat an allowed residue.
        for (int j = 0; j < length; j++) {
            if (params.hasDeltaMassRestriction && !peptides.localizable[peptide][j]
                    || sites != null && !PeptideDatabase.allows(sites, sequence, j, peptides.termini[peptide])) {
                positionScores[j] = 0;
            }
        }
        // The first highest placement wins; if all scores are zero it is residue 0.
        int best = -1;
        for (int j = 0; j < length; j++) {
            if (best < 0 || positionScores[j] > positionScores[best]) {
                best = j;
            }
        }
        // The highest placement strictly below the best, or 0 when none is lower.
        float second = 0;
        int secondIons = 0;
        for (int j = 0; j < length; j++) {
            if (positionScores[j] < positionScores[best] && positionScores[j] > second) {
                second = positionScores[j];
                secondIons = positionIons[j];
            }
        }
        boolean[] localized = new boolean[length + 1];
        for (int j = 0; j < length; j++) {
            // Marks every residue tied with the best, and only when the best beats the unshifted
            // slot; the last slot stays false.
            localized[j] = positionScores[j] == positionScores[best] && positionScores[best] > positionScores[length];
        }
        int allN = 0;
        int allC = 0;
        float allIntensity = 0;
        for (int s = 0; s < series; s++) {
            for (int i = 0; i < ions; i++) {
                // For the shifted-all score an ion counts if matched either way, taking the larger
                // of its two intensities.
                if (plain[s][i] || shifted[s][i]) {
                    if (s < params.prefixIonTypes.size()) {
                        allN++;
                    } else {
                        allC++;
                    }
                    allIntensity += Math.max(plainIntensity[s][i], shiftedIntensity[s][i]);
                }
            }
        }
        // mzError is the mean absolute m/z error of unshifted matches, or 0 when there were none.
        return new ScanResult.ResultData(localized, hyperscore(allN, allC, allIntensity), positionScores[length],
                positionScores[best], second, ptmMass, positionScores, errorCount == 0 ? 0 : (float) (errorSum / errorCount),
                positionIons[length], positionIons[best], secondIons, allN + allC, shiftedOnlyScores[best], shiftedOnlyIons[best],
                shiftedOnlyScores, shiftedOnlyIons);
    }
}
