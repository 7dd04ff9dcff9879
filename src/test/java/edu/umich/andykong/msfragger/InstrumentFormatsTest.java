/*
 * Runs the program on inputs other than a plain mzML: a .raw file, a .d folder with ion mobility,
 * FAIMS scans with two compensation voltages, and a database split over two partial runs. Each
 * test checks exit code 0 and reads the TSV columns that carry the tested value, using the hits
 * helper.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Thermo .raw and Bruker .d inputs through their stand-ins, FAIMS compensation voltages, and
 * split-database runs.
 */
class InstrumentFormatsTest {
    @TempDir
    Path dir;

    /**
     * Joins the given columns of each data row, each followed by ':'. One column gives
     * "LVNELTEFAK:", and an empty cell gives ":" alone.
     */
    private static List<String> hits(Path tsv, int... columns) throws Exception {
        List<String> hits = new ArrayList<>();
        for (String[] row : TestData.table(tsv).subList(1, TestData.table(tsv).size())) {
            StringBuilder hit = new StringBuilder();
            for (int column : columns) {
                hit.append(row[column]).append(':');
            }
            hits.add(hit.toString());
        }
        return hits;
    }

    @Test
    void rawInputWritesItsUncalibratedMzMl() throws Exception {
        // The .raw file holds mzML text; the run must search it and write b_uncalibrated.mzML.
        Files.writeString(dir.resolve("b.raw"), TestData.mzml(TestData.PEPTIDES, ""));
        Path params = TestData.params(dir, "output_format", "tsv", "write_uncalibrated_mzml", "1");
        Object[] result = TestData.run(dir, params.toString(), "b.raw");
        assertEquals(0, result[0], (String) result[1]);
        ScanLoader loader = new ScanLoader(dir.resolve("b_uncalibrated.mzML").toFile(), true, SearchParams.IsolationType.SELECTED, 2, false, false);
        loader.load(new ArrayList<>(), new ArrayList<>(), false);
        // The written file must hold 3 MS2 and 3 MS1 spectra.
        assertEquals(3, loader.spectra.length);
        assertEquals(3, loader.getMs1Spectra().length);
    }

    @Test
    void timsTofFolderIsSearchedWithItsIonMobility() throws Exception {
        Path folder = Files.createDirectory(dir.resolve("run.d"));
        // Adds an inverse reduced ion mobility of 0.95 after every centroid-spectrum marker, so
        // each scan carries it.
        Files.writeString(folder.resolve("analysis.mzML"), TestData.mzml(TestData.PEPTIDES, "").replace("name=\"centroid spectrum\"/>",
                "name=\"centroid spectrum\"/><cvParam cvRef=\"MS\" accession=\"MS:1002815\" name=\"inverse reduced ion mobility\" value=\"0.95\"/>"));
        Object[] result = TestData.run(dir, TestData.params(dir).toString(), "run.d");
        assertEquals(0, result[0], (String) result[1]);
        assertTrue(Files.exists(dir.resolve("run.mzBIN")));
        String pepXml = Files.readString(dir.resolve("run.pepXML"));
        assertTrue(pepXml.contains("ion_mobility=\"0.95\""));
        assertEquals(List.of("LVNELTEFAK:", "HLVDEPQNLIK:", "EAMTGLLDK:"), hits(dir.resolve("run.tsv"), 7));
        // Column 27 must be non-empty in every row; an empty cell would give ":" alone.
        assertTrue(hits(dir.resolve("run.tsv"), 27).stream().noneMatch(":"::equals));
        // A rerun on the same folder with data_type 3 must give the same top peptides.
        Object[] traced = TestData.run(dir, TestData.params(dir, "data_type", "3").toString(), "run.d");
        assertEquals(0, traced[0], (String) traced[1]);
        assertEquals(List.of("LVNELTEFAK:", "HLVDEPQNLIK:", "EAMTGLLDK:"), hits(dir.resolve("run.tsv"), 7));
    }

    @Test
    void faimsScansKeepTheirCompensationVoltage() throws Exception {
        String cv = "<cvParam cvRef=\"MS\" accession=\"MS:1001581\" name=\"FAIMS compensation voltage\" value=\"-45\"/>";
        String mzml = TestData.mzml(TestData.PEPTIDES, cv);
        // Finds the second copy of the voltage tag and sets it to -60, so only scan 4 differs, as
        // the expected list shows.
        int second = mzml.indexOf(cv, mzml.indexOf(cv) + 1);
        mzml = mzml.substring(0, second) + cv.replace("-45", "-60") + mzml.substring(second + cv.length());
        Files.writeString(dir.resolve("faims.mzML"), mzml);
        Object[] result = TestData.run(dir, TestData.params(dir, "output_format", "tsv").toString(), "faims.mzML");
        assertEquals(0, result[0], (String) result[1]);
        assertEquals(List.of("2:-45:", "4:-60:", "6:-45:"), hits(dir.resolve("faims.tsv"), 0, 5));
    }

    @Test
    void partialRunsWriteScoreHistogramsInTheWorkingFolder() throws Exception {
        // Splits the FASTA just before the P68871 entry, and each partial run gets one half as
        // db.fasta.
        String[] halves = TestData.FASTA.split("(?=>sp\\|P68871)");
        for (int half = 0; half < 2; half++) {
            Path work = Files.createDirectory(dir.resolve("part" + half));
            Files.writeString(work.resolve("run.mzML"), TestData.mzml(TestData.PEPTIDES, ""));
            Path params = TestData.params(work, "output_format", "tsv");
            Files.writeString(work.resolve("db.fasta"), halves[half]);
            // Running with --partial 1 or 2 must write run_scores_histogram.tsv in the working
            // folder, with 3 rows each ScanResult.SCORE_BINS wide.
            Object[] result = TestData.run(work, "--partial", String.valueOf(half + 1), params.toString(), work.resolve("run.mzML").toString());
            assertEquals(0, result[0], (String) result[1]);
            List<String[]> histogram = TestData.table(work.resolve("run_scores_histogram.tsv"));
            assertEquals(3, histogram.size());
            assertTrue(histogram.stream().allMatch(row -> row.length == ScanResult.SCORE_BINS));
        }
        // After part0's histogram is deleted, a run without --partial must not write it again.
        Files.delete(dir.resolve("part0").resolve("run_scores_histogram.tsv"));
        Object[] whole = TestData.run(dir.resolve("part0"), TestData.params(dir.resolve("part0"), "output_format", "tsv").toString(), "run.mzML");
        assertEquals(0, whole[0], (String) whole[1]);
        assertTrue(Files.notExists(dir.resolve("part0").resolve("run_scores_histogram.tsv")));
    }
}
