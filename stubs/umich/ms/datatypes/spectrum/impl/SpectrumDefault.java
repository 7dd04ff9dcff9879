// Stand-in for the outside MS file toolkit (umich.ms.datatypes.spectrum.impl), written for this project.
package umich.ms.datatypes.spectrum.impl;

import umich.ms.datatypes.spectrum.ISpectrum;

/**
 * Peak arrays of one scan. The intensity summary that ScanRecord.toScan passes is not kept;
 * nothing reads it.
 */
public class SpectrumDefault implements ISpectrum {
    private final double[] mzs;
    private final double[] intensities;
    private final double[] ims;

    public SpectrumDefault(double[] mzs, double[] intensities, double[] ims, double minInt, double minIntNonZero,
                           double maxInt, double maxIntMz, double sumInt) {
        this.mzs = mzs;
        this.intensities = intensities;
        this.ims = ims;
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
