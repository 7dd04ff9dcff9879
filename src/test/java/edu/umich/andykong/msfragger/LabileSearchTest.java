package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
                "diagnostic_intensity_filter", "0.1", "output_format", "tsv", "variable_mod_02", "42.01057 n^ 1");
    }

    /**
     * The N-terminally acetylated copy, a peptide with a variable mod, counts its Y ions once too.
     */
    @Test
    void glycopeptideIsReportedWithTheGlycanAsDeltaMass() throws Exception {
        Files.writeString(dir.resolve("glyco.mzML"), TestData.mzml(List.of(TestData.glycopeptide(true), TestData.glycopeptide(true, Map.of(0, 42.01057))), ""));
        Object[] result = TestData.run(dir, params().toString(), "glyco.mzML");
        assertEquals(0, result[0], (String) result[1]);
        List<String[]> rows = TestData.table(dir.resolve("glyco.tsv"));
        for (String[] row : rows.subList(1, 3)) {
            assertEquals("EEQYNSTYR", row[7]);
            assertEquals(TestData.GLYCAN, Double.parseDouble(row[14]), 0.01);
            assertEquals(16 + 6, Integer.parseInt(row[11]), String.join(" ", row));
        }
        assertTrue(rows.get(2)[17].contains("N-term(42.01"), rows.get(2)[17]);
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
    void customIonSeriesIsIndexed() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        for (boolean custom : new boolean[]{false, true}) {
            SearchParams params = SearchParams.load(custom
                    ? TestData.params(dir, "fragment_ion_series", "b,y,myc", "ion_series_definitions", "myc N 17.02655")
                    : TestData.params(dir));
            FragmentIndex index = new FragmentIndex(params);
            index.findExistingIndex(pool, 0);
            index.loadPiece(pool, 0);
            boolean found = false;
            for (byte[] bin : index.binData) {
                ByteBuffer buffer = ByteBuffer.wrap(bin);
                while (buffer.hasRemaining()) {
                    found |= FragmentIndex.unpackEntry(buffer.getLong()).ionCode == 11;
                }
            }
            assertEquals(custom, found);
        }
        pool.shutdown();
    }
}
