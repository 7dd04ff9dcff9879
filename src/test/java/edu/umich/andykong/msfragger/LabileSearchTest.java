/*
 * Runs the N-glycan labile search on synthetic glycopeptide spectra from TestData.glycopeptide and
 * checks the reported peptide, the glycan delta mass and the matched-ion count. The settings come
 * from params(): Y-ion masses, a diagnostic-ion filter and an N-terminal acetyl variable mod. A
 * last test compares matched ions with and without a custom ion series on ordinary peptides.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The labile (N-glycan) search: Y ions, the diagnostic-ion filter and custom ion series.
 */
class LabileSearchTest {
    @TempDir
    Path dir;

    /**
     * Shared by the first two tests: offsets 0 and the glycan mass, three Y-ion masses, two
     * diagnostic fragments with a filter of 0.1, and an N-terminal variable mod of 42.01057.
     */
    private Path params() throws Exception {
        return TestData.params(dir, "labile_search_mode", "nglycan", "mass_offsets", "0/" + TestData.GLYCAN,
                "Y_type_masses", "0/203.07937/406.15874", "diagnostic_fragments", "204.08667/366.1395",
                "diagnostic_intensity_filter", "0.1", "output_format", "tsv", "variable_mod_02", "42.01057 n^ 1");
    }

    /**
     * The N-terminally acetylated copy, a peptide with a variable mod, counts its Y ions once too.
     */
    @Test
    void glycopeptideIsReportedWithTheGlycanAsDeltaMass() throws Exception {
        // Two spectra: the glycopeptide, and a copy with 42.01057 on position 0.
        Files.writeString(dir.resolve("glyco.mzML"), TestData.mzml(List.of(TestData.glycopeptide(true), TestData.glycopeptide(true, Map.of(0, 42.01057))), ""));
        Object[] result = TestData.run(dir, params().toString(), "glyco.mzML");
        assertEquals(0, result[0], (String) result[1]);
        List<String[]> rows = TestData.table(dir.resolve("glyco.tsv"));
        for (String[] row : rows.subList(1, 3)) {
            assertEquals("EEQYNSTYR", row[7]);
            assertEquals(TestData.GLYCAN, Double.parseDouble(row[14]), 0.01);
            // Column 11 must be 22 in both rows.
            assertEquals(16 + 6, Integer.parseInt(row[11]), String.join(" ", row));
        }
        assertTrue(rows.get(2)[17].contains("N-term(42.01"), rows.get(2)[17]);
    }

    @Test
    void spectrumWithoutDiagnosticIonsIsFilteredOut() throws Exception {
        Files.writeString(dir.resolve("plain.mzML"), TestData.mzml(List.of(TestData.glycopeptide(false)), ""));
        Object[] result = TestData.run(dir, params().toString(), "plain.mzML");
        assertEquals(0, result[0], (String) result[1]);
        // Only the header remains, because the filter drops the spectrum built without diagnostic
        // ions. The same spectrum searched without the filter params gives EEQYNSTYR.
        assertEquals(1, TestData.table(dir.resolve("plain.tsv")).size());
        Path unfiltered = TestData.params(dir, "labile_search_mode", "nglycan", "mass_offsets", "0/" + TestData.GLYCAN, "output_format", "tsv");
        assertEquals(0, TestData.run(dir, unfiltered.toString(), "plain.mzML")[0]);
        assertEquals("EEQYNSTYR", TestData.table(dir.resolve("plain.tsv")).get(1)[7]);
    }

    @Test
    void customIonSeriesAddsItsMatchedIons() throws Exception {
        Files.writeString(dir.resolve("run.mzML"), TestData.mzml(TestData.PEPTIDES, ""));
        int[] matched = new int[2];
        for (int custom = 0; custom < 2; custom++) {
            // Run 0 uses b ions alone; run 1 adds the series myy given in ion_series_definitions.
            Path params = TestData.params(dir, "fragment_ion_series", custom == 0 ? "b" : "b,myy",
                    "ion_series_definitions", "myy C 18.010565", "output_format", "tsv");
            assertEquals(0, TestData.run(dir, params.toString(), "run.mzML")[0]);
            matched[custom] = Integer.parseInt(TestData.table(dir.resolve("run.tsv")).get(1)[11]);
        }
        // Adding myy must raise the first hit's column-11 count by at least 5.
        assertTrue(matched[1] >= matched[0] + 5, matched[0] + " " + matched[1]);
    }
}
