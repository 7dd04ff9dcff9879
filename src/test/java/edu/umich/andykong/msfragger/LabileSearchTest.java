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

    private Path params() throws Exception {
        return TestData.params(dir, "labile_search_mode", "nglycan", "mass_offsets", "0/" + TestData.GLYCAN,
                "Y_type_masses", "0/203.07937/406.15874", "diagnostic_fragments", "204.08667/366.1395",
                "diagnostic_intensity_filter", "0.1", "output_format", "tsv");
    }

    @Test
    void glycopeptideIsReportedWithTheGlycanAsDeltaMass() throws Exception {
        Files.writeString(dir.resolve("glyco.mzML"), TestData.mzml(List.of(TestData.glycopeptide(true)), ""));
        Object[] result = TestData.run(dir, params().toString(), "glyco.mzML");
        assertEquals(0, result[0], (String) result[1]);
        String[] row = TestData.table(dir.resolve("glyco.tsv")).get(1);
        assertEquals("EEQYNSTYR", row[7]);
        assertEquals(TestData.GLYCAN, Double.parseDouble(row[14]), 0.01);
    }

    @Test
    void spectrumWithoutDiagnosticIonsIsFilteredOut() throws Exception {
        Files.writeString(dir.resolve("plain.mzML"), TestData.mzml(List.of(TestData.glycopeptide(false)), ""));
        Object[] result = TestData.run(dir, params().toString(), "plain.mzML");
        assertEquals(0, result[0], (String) result[1]);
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
            Path params = TestData.params(dir, "fragment_ion_series", custom == 0 ? "b" : "b,myy",
                    "ion_series_definitions", "myy C 18.010565", "output_format", "tsv");
            assertEquals(0, TestData.run(dir, params.toString(), "run.mzML")[0]);
            matched[custom] = Integer.parseInt(TestData.table(dir.resolve("run.tsv")).get(1)[11]);
        }
        assertTrue(matched[1] >= matched[0] + 5, matched[0] + " " + matched[1]);
    }
}
