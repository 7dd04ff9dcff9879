/*
 * Writes an mzML whose precursor m/z are all 15 ppm high, runs the whole program with calibration
 * and calibrated-file output on, and checks three things in turn: the ppm error printed before and
 * after calibration, the top hit of each scan in the TSV, and the precursor m/z in the written
 * calibrated mzML. It then deletes the TSV and reruns on the written mzBIN_all file, which must
 * give the same hits as the first run.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calibration pass on spectra whose m/z are all 15 ppm high.
 */
class CalibrationTest {
    @TempDir
    Path dir;

    /**
     * Reads the TSV, skips the header row, and joins column 0 (scan number) and column 7 (peptide)
     * as "scan:peptide", so two runs can be compared by list equality.
     */
    private static List<String> hits(Path tsv) throws Exception {
        List<String> hits = new ArrayList<>();
        for (String[] row : TestData.table(tsv).subList(1, TestData.table(tsv).size())) {
            hits.add(row[0] + ":" + row[7]);
        }
        return hits;
    }

    @Test
    void calibrationTakesOutTheShiftAndWritesTheCalibratedFiles() throws Exception {
        Files.writeString(dir.resolve("run.mzML"), TestData.mzml(TestData.MORE_PEPTIDES, "", 5, 15));
        Path params = TestData.params(dir, "calibrate_mass", "1", "write_calibrated_mzml", "1", "write_mzbin_all", "1",
                "output_format", "tsv");
        Object[] result = TestData.run(dir, params.toString(), "run.mzML");
        String output = (String) result[1];
        assertEquals(0, result[0], output);
        // Group 1 is the mean error before calibration and group 2 the mean after; they are
        // checked against 15 and 0, each within 2 ppm.
        Matcher stats = Pattern.compile("precursor error \\(ppm\\): (\\S+) \\+/- \\S+ before, (\\S+) \\+/- \\S+ after").matcher(output);
        assertTrue(stats.find(), output);
        assertEquals(15, Double.parseDouble(stats.group(1)), 2);
        assertEquals(0, Double.parseDouble(stats.group(2)), 2);

        List<String> hits = hits(dir.resolve("run.tsv"));
        assertEquals(TestData.MORE_PEPTIDES.size(), hits.size());
        for (int i = 0; i < hits.size(); i++) {
            // Hits are expected at scans 6, 12, 18 and so on, one per peptide, in list order.
            assertEquals(6 * (i + 1) + ":" + TestData.MORE_PEPTIDES.get(i).sequence, hits.get(i));
        }

        ScanLoader loader = new ScanLoader(dir.resolve("run_calibrated.mzML").toFile(), false, SearchParams.IsolationType.SELECTED, 2, false, false);
        loader.load(new ArrayList<>(), new ArrayList<>(), false);
        assertEquals(TestData.MORE_PEPTIDES.size(), loader.spectra.length);
        for (int i = 0; i < loader.spectra.length; i++) {
            double theoretical = TestData.MORE_PEPTIDES.get(i).precursorMz();
            // Each calibrated precursor must lie within 2 ppm of theory; an uncorrected 15 ppm
            // shift would miss by 13 ppm.
            assertEquals(0, (loader.spectra[i].selectedMz - theoretical) / theoretical * 1e6, 2);
        }

        // The TSV is removed first, so the last assertion reads the file written by the mzBIN_all
        // rerun and not the one left from the first run.
        Files.delete(dir.resolve("run.tsv"));
        Object[] again = TestData.run(dir, TestData.params(dir, "output_format", "tsv").toString(), "run.mzBIN_all");
        assertEquals(0, again[0], (String) again[1]);
        assertEquals(hits, hits(dir.resolve("run.tsv")));
    }
}
