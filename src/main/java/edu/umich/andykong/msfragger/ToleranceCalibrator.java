package edu.umich.andykong.msfragger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;

/**
 * Calibrates fragment m/z without identifications: pairs of peaks whose gap is within the
 * tolerance of a residue mass show the spectrum's relative m/z error, and the peaks are rescaled by
 * the median of those errors.
 */
public class ToleranceCalibrator {

    /**
     * Calibrates all spectra with one scale, from the residue gaps of every spectrum.
     */
    public ToleranceCalibrator(ExecutorService service, int threads, float toleranceDa, ArrayList<ScanRecord> spectra) {
        try {
            List<Future<DoubleArrayList>> futures = new ArrayList<>();
            int tasks = Math.max(1, Math.min(spectra.size(), 4 * threads));
            for (int t = 0; t < tasks; t++) {
                final int from = (int) ((long) t * spectra.size() / tasks);
                final int to = (int) ((long) (t + 1) * spectra.size() / tasks);
                futures.add(service.submit(() -> {
                    DoubleArrayList errors = new DoubleArrayList();
                    for (int i = from; i < to; i++) {
                        collectErrors(spectra.get(i), toleranceDa, errors);
                    }
                    return errors;
                }));
            }
            DoubleArrayList errors = new DoubleArrayList();
            for (Future<DoubleArrayList> future : futures) {
                errors.addAll(future.get());
            }
            if (!errors.isEmpty()) {
                double scale = 1 + errors.median();
                for (ScanRecord spectrum : spectra) {
                    rescale(spectrum, scale);
                }
                System.out.printf("\tFragment m/z calibrated by %.2f ppm from %d residue gaps\n", (scale - 1) * 1e6, errors.size());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Fragment calibration failed: " + e.getMessage(), e);
        }
    }

    /**
     * Calibrates one spectrum by its own residue gaps.
     */
    public static void calibrate(ScanRecord spectrum, float toleranceDa) {
        DoubleArrayList errors = new DoubleArrayList();
        collectErrors(spectrum, toleranceDa, errors);
        if (!errors.isEmpty()) {
            rescale(spectrum, 1 + errors.median());
        }
    }

    /**
     * Adds the relative error (observed gap / residue mass - 1) of every peak pair whose gap lies
     * within the tolerance of a residue mass.
     */
    private static void collectErrors(ScanRecord spectrum, float toleranceDa, DoubleArrayList errors) {
        float[] mzs = spectrum.peakMz;
        if (mzs == null || spectrum.msLevel < 2) {
            return;
        }
        for (int i = 0; i < mzs.length; i++) {
            for (int j = i + 1; j < mzs.length && mzs[j] - mzs[i] < 190; j++) {
                double gap = mzs[j] - mzs[i];
                for (double residue : AminoAcidMasses.residueMasses) {
                    if (residue > 0 && Math.abs(gap - residue) < toleranceDa) {
                        errors.add(gap / residue - 1);
                    }
                }
            }
        }
    }

    private static void rescale(ScanRecord spectrum, double scale) {
        if (spectrum.peakMz == null || spectrum.msLevel < 2) {
            return;
        }
        for (int i = 0; i < spectrum.peakMz.length; i++) {
            spectrum.peakMz[i] = (float) (spectrum.peakMz[i] / scale);
        }
    }
}
