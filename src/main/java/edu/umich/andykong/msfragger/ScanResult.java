package edu.umich.andykong.msfragger;

import java.util.Arrays;

import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

/**
 * One spectrum's search state across the index slices: its best candidate keys, the histogram of
 * all candidate scores, and the expect model fitted to that histogram.
 * <p>
 * A candidate key holds the hyperscore times 128 in its upper 32 bits, then the matched ion count
 * (6 bits), the precursor charge (3 bits) and the peptide index (23 bits).
 */
public class ScanResult {
    static final int CAPACITY = 1024;
    static final int SCORE_BINS = 256;

    public int scanNum;
    public String spectrumTitle = "";
    public String spectrumId = "";
    public float precursorMz;
    public float retentionTime;
    public float ionMobility = -1;
    public float intensity;
    public float mzShift;
    public int charge;
    public int scanIndex;
    public int compVoltage;
    public float mzLow;
    public float mzHigh;
    public TopScores topScores;
    public TopScores secondaryScores;
    public int[] counts = new int[SCORE_BINS];
    public LongObjectHashMap<ResultData> resultsByKey;

    private final SearchParams params;
    private double intercept;
    private double slope;

    public ScanResult(SearchParams params) {
        this(params, CAPACITY);
    }

    ScanResult(SearchParams params, int capacity) {
        this.params = params;
        topScores = new TopScores(capacity);
        if (params.labileSearchMode != SearchParams.LabileSearchMode.OFF) {
            secondaryScores = new TopScores(capacity);
        }
        if (params.localizeDeltaMass) {
            resultsByKey = new LongObjectHashMap<>();
        }
    }

    static long packKey(float hyperscore, int matchedIons, int charge, int peptide) {
        return ((long) (hyperscore * 128) << 32) | ((long) Math.min(matchedIons, 63) << 26) | ((long) (charge & 7) << 23) | peptide;
    }

    static float scoreOf(long key) {
        return (int) (key >>> 32) / 128f;
    }

    static int matchedIonsOf(long key) {
        return (int) (key >>> 26) & 63;
    }

    static int chargeOf(long key) {
        return (int) (key >>> 23) & 7;
    }

    static int peptideOf(long key) {
        return (int) key & 0x7fffff;
    }

    /**
     * Adds a candidate's score to the histogram.
     */
    void count(float hyperscore) {
        counts[Math.max(0, Math.min(SCORE_BINS - 1, (int) hyperscore))]++;
    }

    /**
     * Fits log10 of the survival counts of the score histogram, the best candidate left out, to a
     * line from the histogram's mode up. Fewer than three points leave a default decay of one order
     * of magnitude per 8 score units from the mode.
     */
    public void finalizeScores() {
        int[] others = Arrays.copyOf(counts, SCORE_BINS);
        for (int i = SCORE_BINS - 1; i >= 0; i--) {
            if (others[i] > 0) {
                others[i]--;
                break;
            }
        }
        int total = 0;
        int mode = 0;
        int top = 0;
        for (int i = 0; i < SCORE_BINS; i++) {
            total += others[i];
            if (others[i] > others[mode]) {
                mode = i;
            }
            if (others[i] > 0) {
                top = i;
            }
        }
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        int n = 0;
        int survival = total;
        for (int i = 0; i <= top; i++) {
            if (i >= mode && survival > 0) {
                double y = Math.log10(survival);
                sx += i;
                sy += y;
                sxx += (double) i * i;
                sxy += i * y;
                n++;
            }
            survival -= others[i];
        }
        double fitted = n >= 3 ? (n * sxy - sx * sy) / (n * sxx - sx * sx) : 0;
        if (n >= 3 && fitted < 0) {
            slope = fitted;
            intercept = (sy - slope * sx) / n;
        } else {
            slope = -1 / 8.0;
            intercept = Math.log10(Math.max(1, total)) - slope * mode;
        }
        double window = params.precursorMassUnits == 1 ? SearchParams.toDalton(params.precursorMassUpper - params.precursorMassLower) : params.precursorMassUpper - params.precursorMassLower;
        mzLow = precursorMz - (float) window / 2 / Math.max(1, charge);
        mzHigh = precursorMz + (float) window / 2 / Math.max(1, charge);
    }

    /**
     * The expected number of candidates scoring this well by chance. An unshifted match of a
     * peptide without variable mods is multiplied by zero_bin_mult_expect.
     */
    public float expect(float hyperscore, boolean modified, boolean unshifted) {
        double e = Math.pow(10, intercept + slope * hyperscore);
        if (unshifted && !modified) {
            e *= params.zeroBinMultExpect;
        }
        return (float) Math.min(e, Float.MAX_VALUE);
    }

    /**
     * The hyperscore of a rescored match from the ions matched in its two ion series and their
     * summed peak ranks. Ranks are 1000 times the normalised peak intensities that the index
     * search sums, so the score is on the scale that expect() was fitted to.
     */
    public static float computeScore(int ions, int ionsAlt, int ranks, int ranksAlt) {
        return ScoreFactory.hyperscore(ions, ionsAlt, ((double) ranks + ranksAlt) / 1000);
    }

    /**
     * The candidate keys with the highest values, at most capacity of them, as a min-heap.
     */
    public static class TopScores {
        public final int capacity;
        public int size;
        public final long[] values;

        TopScores(int capacity) {
            this.capacity = capacity;
            this.values = new long[capacity];
        }

        public void offer(long value) {
            if (size == capacity) {
                if (value <= values[0]) {
                    return;
                }
                poll();
            }
            int i = size++;
            values[i] = value;
            while (i > 0 && values[(i - 1) / 2] > values[i]) {
                swap(i, (i - 1) / 2);
                i = (i - 1) / 2;
            }
        }

        /**
         * The smallest key.
         */
        public long peek() {
            return values[0];
        }

        /**
         * Removes and returns the smallest key.
         */
        public long poll() {
            long head = values[0];
            values[0] = values[--size];
            int i = 0;
            while (true) {
                int smallest = i;
                for (int child = 2 * i + 1; child <= 2 * i + 2 && child < size; child++) {
                    if (values[child] < values[smallest]) {
                        smallest = child;
                    }
                }
                if (smallest == i) {
                    return head;
                }
                swap(i, smallest);
                i = smallest;
            }
        }

        /**
         * The largest key, that of the best candidate.
         */
        public long bestKey() {
            long best = Long.MIN_VALUE;
            for (int i = 0; i < size; i++) {
                best = Math.max(best, values[i]);
            }
            return best;
        }

        private void swap(int a, int b) {
            long t = values[a];
            values[a] = values[b];
            values[b] = t;
        }
    }

    /**
     * Localisation of a candidate's delta mass: the score and ion count of the unshifted peptide
     * and of the delta mass placed on each residue. positionScores and shiftedOnlyScores hold one
     * slot per residue and a last slot for the unshifted peptide.
     */
    public static class ResultData {
        public final boolean[] localized;
        public final float scoreUnshifted;
        public final float scoreBest;
        public final float scoreSecond;
        public final float ptmMass;
        public final float scoreShiftedAll;
        public final float[] positionScores;
        public final float mzError;
        public final int ionsUnshifted;
        public final int ionsBest;
        public final int ionsSecond;
        public final int ionsShiftedAll;
        public final float scoreShiftedBest;
        public final int ionsShiftedBest;
        public final float[] shiftedOnlyScores;
        public final int[] shiftedOnlyIons;

        public ResultData(boolean[] localized, float scoreShiftedAll, float scoreUnshifted, float scoreBest, float scoreSecond,
                          float ptmMass, float[] positionScores, float mzError, int ionsUnshifted, int ionsBest,
                          int ionsSecond, int ionsShiftedAll, float scoreShiftedBest, int ionsShiftedBest,
                          float[] shiftedOnlyScores, int[] shiftedOnlyIons) {
            this.localized = localized;
            this.scoreUnshifted = scoreUnshifted;
            this.scoreBest = scoreBest;
            this.scoreSecond = scoreSecond;
            this.ptmMass = ptmMass;
            this.scoreShiftedAll = scoreShiftedAll;
            this.positionScores = positionScores;
            this.mzError = mzError;
            this.ionsUnshifted = ionsUnshifted;
            this.ionsBest = ionsBest;
            this.ionsSecond = ionsSecond;
            this.ionsShiftedAll = ionsShiftedAll;
            this.scoreShiftedBest = scoreShiftedBest;
            this.ionsShiftedBest = ionsShiftedBest;
            this.shiftedOnlyScores = shiftedOnlyScores;
            this.shiftedOnlyIons = shiftedOnlyIons;
        }
    }
}
