package unnamed;

import edu.umich.andykong.msfragger.AminoAcidMasses;

import java.util.List;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;

/**
 * Static helpers for rescoring: theoretical fragment m/z, fragment matching against a spectrum,
 * isotope envelope fits, simple statistics, and resampling and smoothing of intensity traces.
 * <p>
 * Fragments follow ResultWriter.generateFragmentIons: a prefix of k residues has the mass nTerm +
 * shift + the sum of residue mass + residueMods[i] for i &lt; k, a suffix likewise from the
 * C-terminus with cTerm, and k runs from 1 to length - 1. Prefixes of at most skipN residues and
 * suffixes of at most skipC residues are left out (as minPrefixLength and minSuffixLength do in the
 * fragment index). The m/z at charge z is mass / z + 1.0072764.
 */
public class ScoreResult {
    private static final double PROTON = 1.0072764;

    /**
     * The fragment counts and the error of one scored peptide. matchedIons counts the N-terminal
     * fragments found, modIons the C-terminal ones, and expect is the intensity-weighted mean
     * absolute ppm error of the matched fragments (0 when none matched).
     */
    public static class Result {
        public final int matchedIons;
        public final int modIons;
        public final double expect;

        Result(int matchedIons, int modIons, double expect) {
            this.matchedIons = matchedIons;
            this.modIons = modIons;
            this.expect = expect;
        }
    }

    /**
     * Fragment m/z of the N-terminal series in [0] and of the C-terminal series in [1], for every
     * shift of nShifts (cShifts), every fragment length and every charge from 1 to maxCharge.
     */
    public static double[][] fragmentMassPairs(String seq, float[] residueMods, float nTerm, float cTerm, int maxCharge,
                                               double[] nShifts, double[] cShifts, int skipN, int skipC) {
        int n = seq.length();
        double[] prefix = new double[n];
        for (int i = 0; i < n; i++) {
            prefix[i] = (i > 0 ? prefix[i - 1] : 0) + AminoAcidMasses.residueMasses[seq.charAt(i) - 'A'] + residueMods[i];
        }
        double[][] pairs = new double[2][];
        pairs[0] = ladder(prefix, nTerm, nShifts, maxCharge, skipN, true);
        pairs[1] = ladder(prefix, cTerm, cShifts, maxCharge, skipC, false);
        return pairs;
    }

    /**
     * prefix[i] is the summed mass of residues 0..i. A suffix of k residues is the full mass minus
     * the prefix of length - k residues.
     */
    private static double[] ladder(double[] prefix, float term, double[] shifts, int maxCharge, int skip, boolean nTerminal) {
        int n = prefix.length;
        int lengths = Math.max(0, n - 1 - skip);
        double[] mzs = new double[shifts.length * lengths * maxCharge];
        int p = 0;
        for (double shift : shifts) {
            for (int k = skip + 1; k < n; k++) {
                double mass = term + shift + (nTerminal ? prefix[k - 1] : prefix[n - 1] - prefix[n - 1 - k]);
                for (int z = 1; z <= maxCharge; z++) {
                    mzs[p++] = mass / z + PROTON;
                }
            }
        }
        return mzs;
    }

    /**
     * fragmentMassPairs with the extra mass shift added to the residue at site.
     */
    public static double[][] fragmentMassPairsAt(String seq, float[] residueMods, float nTerm, float cTerm, int maxCharge,
                                                 double[] nShifts, double[] cShifts, int skipN, int skipC, float shift, int site) {
        float[] mods = residueMods.clone();
        mods[site] += shift;
        return fragmentMassPairs(seq, mods, nTerm, cTerm, maxCharge, nShifts, cShifts, skipN, skipC);
    }

    /**
     * Every fragment m/z of fragmentMassPairs in one array, N-terminal ones first.
     */
    public static double[] theoreticalFragmentMzs(String seq, float[] residueMods, float nTerm, float cTerm, int maxCharge,
                                                  double[] nShifts, double[] cShifts, int skipN, int skipC) {
        return concat(fragmentMassPairs(seq, residueMods, nTerm, cTerm, maxCharge, nShifts, cShifts, skipN, skipC));
    }

    /**
     * theoreticalFragmentMzs with the extra mass shift added to the residue at site.
     */
    public static double[] fragmentMassesAt(String seq, float[] residueMods, float nTerm, float cTerm, int maxCharge,
                                            double[] nShifts, double[] cShifts, int skipN, int skipC, float shift, int site) {
        return concat(fragmentMassPairsAt(seq, residueMods, nTerm, cTerm, maxCharge, nShifts, cShifts, skipN, skipC, shift, site));
    }

    private static double[] concat(double[][] pairs) {
        double[] all = new double[pairs[0].length + pairs[1].length];
        System.arraycopy(pairs[0], 0, all, 0, pairs[0].length);
        System.arraycopy(pairs[1], 0, all, pairs[0].length, pairs[1].length);
        return all;
    }

    /**
     * Matches each theoretical fragment to the most intense peak within the fragment tolerance
     * (ppm of the fragment m/z when fragTolUnit is 1, else Da). peakMz must be ascending.
     */
    public static Result score(char[] seq, float[] residueMods, float nTerm, float cTerm, int maxCharge, double[] nShifts,
                               double[] cShifts, float[] peakMz, float[] peakIntensities, double fragTol, int fragTolUnit,
                               int skipN, int skipC) {
        double[][] pairs = fragmentMassPairs(new String(seq), residueMods, nTerm, cTerm, maxCharge, nShifts, cShifts, skipN, skipC);
        int[] found = new int[2];
        double errorSum = 0;
        double weightSum = 0;
        for (int s = 0; s < 2; s++) {
            for (double mz : pairs[s]) {
                double tol = fragTolUnit == 1 ? fragTol * 1e-6 * mz : fragTol;
                int best = SpectrumSearcher.findMaxIndex(peakMz, peakIntensities, (float) mz, (float) tol);
                if (best >= 0) {
                    found[s]++;
                    errorSum += peakIntensities[best] * Math.abs(peakMz[best] - mz) * 1e6 / mz;
                    weightSum += peakIntensities[best];
                }
            }
        }
        return new Result(found[0], found[1], weightSum > 0 ? errorSum / weightSum : 0);
    }

    /**
     * Kullback-Leibler divergence sum(q log10(q / p)) of the observed envelope obs[from..to) from
     * the theoretical one theo[0..to-from), both normalised to sum 1. Lower is a better fit; 1 means
     * no usable evidence (no observed intensity, or a non-finite result).
     */
    public static double weight(double[] obs, int from, int to, double[] theo) {
        double obsSum = 0;
        double theoSum = 0;
        for (int i = from; i < to; i++) {
            obsSum += obs[i];
            theoSum += theo[i - from];
        }
        if (obsSum <= 0 || theoSum <= 0) {
            return 1;
        }
        double kl = 0;
        for (int i = from; i < to; i++) {
            double q = obs[i] / obsSum;
            if (q > 0) {
                kl += q * Math.log10(q / (theo[i - from] / theoSum));
            }
        }
        return Double.isNaN(kl) || Double.isInfinite(kl) ? 1 : kl;
    }

    /**
     * Pearson correlation, in [-1, 1], between the peak intensities of obs[from..to) and
     * theo[0..to-from). Higher is a better fit; 0 when either side is flat.
     */
    public static double scoreIsotopeCluster(FaimsSpectrumIndex.MatchResult[] obs, int from, int to, double[] theo) {
        int n = to - from;
        double meanObs = 0;
        double meanTheo = 0;
        for (int i = 0; i < n; i++) {
            meanObs += obs[from + i].peakIntensity;
            meanTheo += theo[i];
        }
        meanObs /= n;
        meanTheo /= n;
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < n; i++) {
            double x = obs[from + i].peakIntensity - meanObs;
            double y = theo[i] - meanTheo;
            sxy += x * y;
            sxx += x * x;
            syy += y * y;
        }
        return sxx > 0 && syy > 0 ? sxy / Math.sqrt(sxx * syy) : 0;
    }

    /**
     * Arithmetic mean; 0 for an empty list.
     */
    public static double mean(List<Float> values) {
        double sum = 0;
        for (float v : values) {
            sum += v;
        }
        return values.isEmpty() ? 0 : sum / values.size();
    }

    /**
     * Arithmetic mean; 0 for an empty list.
     */
    public static double mean(DoubleArrayList values) {
        return values.isEmpty() ? 0 : values.sum() / values.size();
    }

    /**
     * Sample standard deviation about the given mean; 0 for fewer than two values.
     */
    public static double standardDeviation(DoubleArrayList values, double mean) {
        if (values.size() < 2) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < values.size(); i++) {
            double d = values.get(i) - mean;
            sum += d * d;
        }
        return Math.sqrt(sum / (values.size() - 1));
    }

    /**
     * Resamples the trace (x ascending, unevenly spaced) by linear interpolation onto the same
     * number of evenly spaced points from x[0] to x[n-1]; the grid goes to xOut and the values to
     * yOut.
     */
    public static void interpolate(float[] x, float[] y, float[] xOut, float[] yOut) {
        int n = x.length;
        int j = 0;
        for (int i = 0; i < n; i++) {
            xOut[i] = i == n - 1 ? x[n - 1] : x[0] + (x[n - 1] - x[0]) * i / (n - 1);
            if (x[n - 1] == x[0]) {
                yOut[i] = y[i];
                continue;
            }
            while (j < n - 2 && x[j + 1] < xOut[i]) {
                j++;
            }
            float t = x[j + 1] > x[j] ? Math.max(0f, Math.min(1f, (xOut[i] - x[j]) / (x[j + 1] - x[j]))) : 0f;
            yOut[i] = y[j] + t * (y[j + 1] - y[j]);
        }
    }

    /**
     * Seven-point quadratic Savitzky-Golay smoothing; the three points at each end, where the
     * window does not fit, keep their values. The result may go below 0.
     */
    public static float[] smoothProfile(float[] y) {
        return savitzkyGolay(y, new int[]{-2, 3, 6, 7, 6, 3, -2}, 21);
    }

    /**
     * Five-point quadratic Savitzky-Golay smoothing; the two points at each end keep their values.
     * The result may go below 0.
     */
    public static float[] smooth(float[] y) {
        return savitzkyGolay(y, new int[]{-3, 12, 17, 12, -3}, 35);
    }

    private static float[] savitzkyGolay(float[] y, int[] weights, int norm) {
        int half = weights.length / 2;
        float[] out = y.clone();
        for (int i = half; i < y.length - half; i++) {
            double sum = 0;
            for (int k = -half; k <= half; k++) {
                sum += weights[k + half] * y[i + k];
            }
            out[i] = (float) (sum / norm);
        }
        return out;
    }
}
