// Stand-in for the outside isotope-distribution library (package "precise"), written for this project.
package precise;

import java.util.HashMap;

/**
 * Theoretical isotope envelope of a peptide from its neutral monoisotopic mass.
 *
 * The elemental composition is the averagine unit (C 4.9384, H 7.7583, N 1.3577, O 1.4773,
 * S 0.0417) scaled to the mass and rounded to whole atoms. The natural isotope abundances of
 * C, H, N, O and S are convolved over those atoms, with peaks binned by extra neutron count
 * (M, M+1, M+2, ...). Not thread safe: callers make one instance per task.
 */
public class IsotopeDistributionApi {

    /** Peaks after the most intense one are dropped once they fall below this fraction of it. */
    private static final double MIN_RELATIVE = 0.01;
    /** Peaks carried through the convolution; enough for peptides of well over 20 kDa. */
    private static final int MAX_PEAKS = 40;

    private static final double[] AVERAGINE = {4.9384, 7.7583, 1.3577, 1.4773, 0.0417}; // C H N O S
    private static final double[] MONO_MASS = {12.0, 1.00782503207, 14.0030740048, 15.99491461956, 31.97207100};
    /** Abundance by extra neutrons: index 0 is the lightest isotope, index k has k more neutrons. */
    private static final double[][] ABUNDANCE = {
            {0.9893, 0.0107},                   // 12C 13C
            {0.999885, 0.000115},               // 1H 2H
            {0.99636, 0.00364},                 // 14N 15N
            {0.99757, 0.00038, 0.00205},        // 16O 17O 18O
            {0.9499, 0.0075, 0.0425, 0.0, 0.0001} // 32S 33S 34S - 36S
    };
    private static final double AVERAGINE_MASS;
    static {
        double m = 0;
        for (int i = 0; i < AVERAGINE.length; i++) m += AVERAGINE[i] * MONO_MASS[i];
        AVERAGINE_MASS = m;
    }

    private final HashMap<Long, double[]> cache = new HashMap<>();

    public IsotopeDistributionApi() {
    }

    /**
     * Relative isotope intensities for a peptide of the given neutral monoisotopic mass,
     * monoisotopic peak first, scaled so that the most intense peak is 1. The array ends at the
     * last peak (after the most intense one) that is still at least 1% of it, so its length
     * grows with mass: 4 peaks at 1000 Da, 8 at 3000 Da, 10 at 5000 Da. A mass of zero or less
     * gives {1}. Results are cached per instance by the mass rounded to 1 Da.
     */
    public double[] getTheoIsotopeDistribution(double neutralMass) {
        long key = Math.round(neutralMass);
        double[] d = cache.get(key);
        if (d == null) {
            d = compute(Math.max(0, key));
            cache.put(key, d);
        }
        return d.clone();
    }

    private static double[] compute(double mass) {
        double units = mass / AVERAGINE_MASS;
        double[] dist = {1.0};
        for (int e = 0; e < AVERAGINE.length; e++) {
            long atoms = Math.round(units * AVERAGINE[e]);
            dist = convolve(dist, power(ABUNDANCE[e], atoms));
        }
        int top = 0;
        for (int i = 1; i < dist.length; i++) if (dist[i] > dist[top]) top = i;
        double max = dist[top];
        int end = top + 1;
        while (end < dist.length && dist[end] >= MIN_RELATIVE * max) end++;
        double[] out = new double[end];
        for (int i = 0; i < end; i++) out[i] = dist[i] / max;
        return out;
    }

    /** p to the n-th power by repeated squaring, truncated to MAX_PEAKS terms. */
    private static double[] power(double[] p, long n) {
        double[] result = {1.0};
        double[] base = p;
        while (n > 0) {
            if ((n & 1) != 0) result = convolve(result, base);
            n >>= 1;
            if (n > 0) base = convolve(base, base);
        }
        return result;
    }

    private static double[] convolve(double[] a, double[] b) {
        double[] c = new double[Math.min(MAX_PEAKS, a.length + b.length - 1)];
        for (int i = 0; i < a.length; i++) {
            if (a[i] == 0) continue;
            for (int j = 0; j < b.length && i + j < c.length; j++) c[i + j] += a[i] * b[j];
        }
        return c;
    }
}
