/*
 * Checks two scoring rules in-process, without starting the program. ScanResult is filled with a
 * score histogram, then finalizeScores must run before expect values are asked for.
 * ToleranceCalibrator is handed spectra whose peaks are all shifted by +20 ppm, and it must
 * correct them in place.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the search rests on: the expect model and fragment calibration.
 */
class ScoringRulesTest {
    @TempDir
    Path dir;

    @Test
    void expectFallsWithScoreAndZeroBinFactorAppliesToPlainUnshiftedMatches() throws Exception {
        SearchParams params = SearchParams.load(TestData.params(dir, "zero_bin_mult_expect", "0.5"));
        ScanResult result = new ScanResult(params);
        // Score s is counted 40 − s times: 35 times at score 5, falling to once at score 39. This
        // gives the falling histogram the expect model fits.
        for (int score = 5; score < 40; score++) {
            for (int n = 0; n < 40 - score; n++) {
                result.count(score);
            }
        }
        result.finalizeScores();
        assertTrue(result.expect(30, false, false) < result.expect(20, false, false));
        // With the first flag false, setting the second flag multiplies the expect value by
        // zero_bin_mult_expect (0.5).
        assertEquals(result.expect(30, false, false) * 0.5, result.expect(30, false, true), 1e-6);
        // With the first flag true, the 0.5 factor is not applied even when the second flag is
        // set.
        assertEquals(result.expect(30, false, false), result.expect(30, true, true), 1e-6);
    }

    @Test
    void fragmentCalibrationTakesOutAShift() {
        List<TestData.Peptide> peptides = TestData.MORE_PEPTIDES;
        ArrayList<ScanRecord> spectra = new ArrayList<>();
        for (int i = 0; i < peptides.size(); i++) {
            double[][] peaks = TestData.peaks(peptides.get(i), i);
            float[] mzs = new float[peaks[0].length];
            float[] intensities = new float[mzs.length];
            for (int p = 0; p < mzs.length; p++) {
                // Every fragment m/z is scaled by 1 + 20e-6, a +20 ppm error.
                mzs[p] = (float) (peaks[0][p] * (1 + 20e-6));
                intensities[p] = (float) peaks[1][p];
            }
            spectra.add(new ScanRecord("run", i + 1, "", 0, "", (byte) 2, (byte) 2, 0, 500, 500, 0, -1,
                    SearchParams.ActivationMethod.HCD, (byte) 0, "", 0, mzs, intensities, 0, 0, 0));
        }
        // Records one peak before calibration; the constructor changes the arrays in place.
        float before = spectra.get(0).peakMz[10];
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // The constructor alone performs the calibration, using the pool's threads.
        new ToleranceCalibrator(pool, 2, 0.02f, spectra);
        pool.shutdown();
        // The peak must be back within 3 ppm of its unshifted value.
        assertEquals(before / (1 + 20e-6), spectra.get(0).peakMz[10], before * 3e-6);
    }
}
