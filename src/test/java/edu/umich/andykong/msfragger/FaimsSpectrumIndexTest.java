/*
 * Builds FaimsSpectrumIndex objects directly and checks that precursor lookups find peaks and
 * report their ppm error with the right sign. One test uses in-memory MS1 ScanRecords and the
 * other a .d folder holding an analysis.mzML. Both tests use one two-thread pool, which is shut
 * down after each test.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unnamed.FaimsSpectrumIndex;

/**
 * The MS1 index that the rescoring modes and calibration trace precursors in.
 */
class FaimsSpectrumIndexTest {
    @TempDir
    Path dir;
    private final ExecutorService pool = Executors.newFixedThreadPool(2);

    @AfterEach
    void stop() {
        pool.shutdown();
    }

    @Test
    void highMzPeaksKeepTheSignOfTheirError() {
        // Ten MS1 scans whose peak heights follow a Gaussian over scan index, with its peak at
        // scan index 5. The first two peaks sit 8 ppm above 500 and 1500, and the third stays
        // small at 2000.
        ScanRecord[] ms1 = new ScanRecord[10];
        for (int i = 0; i < ms1.length; i++) {
            float height = (float) (1000 * Math.exp(-Math.pow(i - 5, 2) / 4.0));
            ms1[i] = new ScanRecord("run", i + 1, "scan=" + (i + 1), 0, "", (byte) 0, (byte) 1, i * 0.1f, 0, 0, 0, -1,
                    SearchParams.ActivationMethod.UNKNOWN, (byte) 0, "", 0,
                    new float[]{(float) (500 * (1 + 8e-6)), (float) (1500 * (1 + 8e-6)), 2000}, new float[]{height, height, 10}, 0, 0, 0);
        }
        FaimsSpectrumIndex index = new FaimsSpectrumIndex(pool, 2, ms1, 10, false);
        // Both lookups must report +8 ppm within 1; a lost sign would give -8 and fail.
        assertEquals(8, index.matchNearest(500, 0.5f, 0, 10, 0.4f, 1).ppmError, 1);
        assertEquals(8, index.matchNearest(1500, 0.5f, 0, 10, 0.4f, 1).ppmError, 1);
    }

    @Test
    void timsTofFramesFindHighMzPeaksAtExactMobility() throws Exception {
        TestData.Peptide heavy = new TestData.Peptide("LVNELTEFAKTCVADESHAGCEKSLHT", 1);
        assertTrue(heavy.precursorMz() > 2684.4);
        // One frame holds peaks on both sides of m/z 2684.35, from which the key sets the sign bit.
        double light = TestData.PEPTIDES.get(0).precursorMz();
        // A one-scan mzML whose frame has inverse reduced ion mobility 1.0 and two peaks, at the
        // light and the heavy precursor m/z, both with intensity 1000.
        String mzml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\">\n<run id=\"run\"><spectrumList count=\"1\">\n"
                + TestData.scan(1, 1, new double[][]{{light, heavy.precursorMz()}, {1000, 1000}}, "",
                "<cvParam cvRef=\"MS\" accession=\"MS:1002815\" name=\"inverse reduced ion mobility\" value=\"1.0\"/>") + "</spectrumList></run></mzML>\n";
        Files.createDirectory(dir.resolve("run.d"));
        Files.writeString(dir.resolve("run.d").resolve("analysis.mzML"), mzml);
        FaimsSpectrumIndex index = new FaimsSpectrumIndex(pool, dir.resolve("run.d").toString(), 2);
        // Each peak, one above and one below 2684.35, must be found with positive intensity at the
        // mobility 1.0 written in the frame.
        assertTrue(index.matchFrame(1, heavy.precursorMz(), 1.0f, 1, 10, 0.001f, 1)[0].peakIntensity > 0);
        assertTrue(index.matchFrame(1, light, 1.0f, 2, 10, 0.001f, 1)[0].peakIntensity > 0);
    }
}
