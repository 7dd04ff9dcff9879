// Stand-in for the outside MS file toolkit (umich.ms.datatypes.spectrum.impl), written for this project.
package umich.ms.datatypes.spectrum.impl;

import umich.ms.datatypes.spectrum.ISpectrum;

/** Peak arrays of one scan with their intensity summary. */
public class SpectrumDefault implements ISpectrum {
    private final double[] mzs;
    private final double[] intensities;
    private final double[] ims;
    public final double minInt;
    public final double minIntNonZero;
    public final double maxInt;
    public final double maxIntMz;
    public final double sumInt;

    public SpectrumDefault(double[] mzs, double[] intensities, double[] ims, double minInt, double minIntNonZero,
                           double maxInt, double maxIntMz, double sumInt) {
        this.mzs = mzs;
        this.intensities = intensities;
        this.ims = ims;
        this.minInt = minInt;
        this.minIntNonZero = minIntNonZero;
        this.maxInt = maxInt;
        this.maxIntMz = maxIntMz;
        this.sumInt = sumInt;
    }

    /** Builds a spectrum and works out the summary from the arrays (all 0 when empty). */
    public static SpectrumDefault of(double[] mzs, double[] intensities, double[] ims) {
        double min = Double.POSITIVE_INFINITY, minNonZero = Double.POSITIVE_INFINITY, max = 0, maxMz = 0, sum = 0;
        for (int i = 0; i < intensities.length; i++) {
            double v = intensities[i];
            min = Math.min(min, v);
            if (v > 0) {
                minNonZero = Math.min(minNonZero, v);
            }
            if (v > max) {
                max = v;
                maxMz = mzs[i];
            }
            sum += v;
        }
        return new SpectrumDefault(mzs, intensities, ims, Double.isInfinite(min) ? 0 : min,
                Double.isInfinite(minNonZero) ? 0 : minNonZero, max, maxMz, sum);
    }

    @Override
    public double[] getMZs() {
        return mzs;
    }

    @Override
    public double[] getIntensities() {
        return intensities;
    }

    @Override
    public double[] getIMs() {
        return ims;
    }
}
