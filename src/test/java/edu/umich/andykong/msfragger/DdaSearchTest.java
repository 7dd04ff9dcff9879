/*
 * Runs the whole program on small synthetic spectra of known peptides and checks what it writes.
 * The tests cover TSV, pin and pepXML rows, and agreement between mzML, mzXML and MGF inputs. They
 * also cover open-search delta masses, delta-mass localisation, reuse and piecewise building of
 * the fragment index, scan exclusion, and the exit code and message on bad input. Each test writes
 * its inputs into a fresh temporary folder and calls TestData.run with a params file from
 * TestData.params. It then reads the output files written beside the input.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's main job, run from its start on spectra of known peptides.
 */
class DdaSearchTest {
    @TempDir
    Path dir;

    /**
     * Finds the peptide column by its header name rather than by a fixed index. Returns one
     * "scan:peptide:column 3" string per data row.
     */
    private static List<String> topPeptides(Path tsv) throws Exception {
        List<String> peptides = new ArrayList<>();
        List<String[]> rows = TestData.table(tsv);
        int column = List.of(rows.get(0)).indexOf("peptide");
        for (String[] row : rows.subList(1, rows.size())) {
            peptides.add(row[0] + ":" + row[column] + ":" + row[3]);
        }
        return peptides;
    }

    @Test
    void searchReportsEachPeptideInPepXmlTsvAndPin() throws Exception {
        Files.writeString(dir.resolve("run.mzML"), TestData.mzml(TestData.PEPTIDES, ""));
        Object[] result = TestData.run(dir, TestData.params(dir).toString(), "run.mzML");
        assertEquals(0, result[0], (String) result[1]);

        // One hit per peptide at scans 2, 4 and 6, each with 2 in column 3.
        assertEquals(List.of("2:LVNELTEFAK:2", "4:HLVDEPQNLIK:2", "6:EAMTGLLDK:2"), topPeptides(dir.resolve("run.tsv")));
        List<String[]> tsv = TestData.table(dir.resolve("run.tsv"));
        // Every row, the header included, must have as many cells as the header, so no field is
        // missing or split by a stray tab.
        assertTrue(tsv.stream().allMatch(row -> row.length == tsv.get(0).length));
        // Row 3 is the EAMTGLLDK hit; its column 17 must show 15.99 on residue 3, the M.
        assertTrue(tsv.get(3)[17].contains("3M(15.99"), tsv.get(3)[17]);
        assertTrue(tsv.get(1)[10].startsWith("sp|P02769|ALBU_BOVIN"));

        List<String[]> pin = TestData.table(dir.resolve("run.pin"));
        assertTrue(pin.stream().allMatch(row -> row.length == pin.get(0).length));
        // The second-to-last pin column holds the peptide with its flanking residues, in the form
        // the expected value shows.
        assertEquals("K.LVNELTEFAK2.T", pin.get(1)[pin.get(0).length - 2]);
        assertEquals("1", pin.get(1)[1]);

        String pepXml = Files.readString(dir.resolve("run.pepXML"));
        // The JDK DOM parser throws on a pepXML that is not well-formed XML; this line checks
        // nothing else.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("run.pepXML").toFile());
        assertTrue(pepXml.contains("peptide=\"EAMTGLLDK\""));
        assertTrue(pepXml.contains("<mod_aminoacid_mass"));
    }

    @Test
    void mzXmlAndMgfGiveTheSameTopHitsAsMzMl() throws Exception {
        Files.writeString(dir.resolve("a.mzML"), TestData.mzml(TestData.PEPTIDES, ""));
        Files.writeString(dir.resolve("b.mzXML"), TestData.mzxml(TestData.PEPTIDES));
        Files.writeString(dir.resolve("c.mgf"), TestData.mgf(TestData.PEPTIDES));
        // All three files are searched in one run, and each writes its own TSV named after its
        // input.
        Object[] result = TestData.run(dir, TestData.params(dir, "output_format", "tsv").toString(), "a.mzML", "b.mzXML", "c.mgf");
        assertEquals(0, result[0], (String) result[1]);
        assertEquals(topPeptides(dir.resolve("a.tsv")), topPeptides(dir.resolve("b.tsv")));
        assertEquals(topPeptides(dir.resolve("a.tsv")), topPeptides(dir.resolve("c.tsv")));
    }

    @Test
    void openSearchReportsTheDeltaMass() throws Exception {
        // LVNELTEFAK at charge 2, with 79.96633 added to the precursor and no site mods. The
        // window of -150 to +500 Da (units 0) must let it match as unmodified, with that mass left
        // as a delta.
        TestData.Peptide phospho = new TestData.Peptide("LVNELTEFAK", Map.of(), 2, 79.96633);
        Files.writeString(dir.resolve("open.mzML"), TestData.mzml(List.of(phospho), ""));
        Path params = TestData.params(dir, "precursor_mass_lower", "-150", "precursor_mass_upper", "500",
                "precursor_mass_units", "0", "output_format", "tsv");
        Object[] result = TestData.run(dir, params.toString(), "open.mzML");
        assertEquals(0, result[0], (String) result[1]);
        String[] row = TestData.table(dir.resolve("open.tsv")).get(1);
        assertEquals("LVNELTEFAK", row[7]);
        // Column 14 must hold the delta mass within 0.01 of 79.966.
        assertEquals(79.966, Double.parseDouble(row[14]), 0.01);
    }

    /**
     * Phospho on S6 of DAFLGSFLYEYSR is localised to S6, or to Y9 where restrict_deltamass_to or a
     * mass_offset_file allows Y alone; the pepXML header then names Y alone for that offset.
     */
    @Test
    void deltaMassIsLocalisedToItsAllowedSites() throws Exception {
        // Map key 5 is the zero-based position of S6.
        Files.writeString(dir.resolve("sites.mzML"), TestData.mzml(List.of(new TestData.Peptide("DAFLGSFLYEYSR", Map.of(5, 79.96633), 2, 0)), ""));
        Files.writeString(dir.resolve("offsets.txt"), "0\n79.96633 Y\n");
        // Each run gives a parameter name, its value and the expected column 21. The lowercase
        // residue in that column marks where the delta mass was put: s at position 6 or y at
        // position 9.
        String[][] runs = {{"restrict_deltamass_to", "all", "DAFLGsFLYEYSR"}, {"restrict_deltamass_to", "Y", "DAFLGSFLyEYSR"},
                {"use_detailed_offsets", "1", "DAFLGSFLyEYSR"}};
        for (String[] run : runs) {
            Path params = TestData.params(dir, "mass_offsets", "0/79.96633", "localize_delta_mass", "1",
                    "mass_offset_file", dir.resolve("offsets.txt").toString(), run[0], run[1]);
            Object[] result = TestData.run(dir, params.toString(), "sites.mzML");
            assertEquals(0, result[0], (String) result[1]);
            assertEquals(run[2], TestData.table(dir.resolve("sites.tsv")).get(1)[21]);
            // Counts the pepXML aminoacid_modification tags with the phospho massdiff by splitting
            // on them. The -1 limit keeps trailing empty pieces, so a match at the end of the text
            // is still counted. With "all", 26 tags are expected; where Y alone is allowed, one.
            long phosphoSites = Files.readString(dir.resolve("sites.pepXML")).split("<aminoacid_modification aminoacid=\"[A-Z]\" massdiff=\"79.96633\"", -1).length - 1;
            assertEquals(run[1].equals("all") ? 26 : 1, phosphoSites, run[0]);
        }
    }

    @Test
    void secondRunReusesTheIndexAndSlicesGiveTheSameHits() throws Exception {
        Files.writeString(dir.resolve("run.mzML"), TestData.mzml(TestData.PEPTIDES, ""));
        Path params = TestData.params(dir, "output_format", "tsv");
        // The first run finds no index and reports it; the second must find the pieces written by
        // the first and give the same hits.
        Object[] first = TestData.run(dir, params.toString(), "run.mzML");
        assertTrue(((String) first[1]).contains("No appropriate fragment index found!"));
        List<String> hits = topPeptides(dir.resolve("run.tsv"));
        Object[] second = TestData.run(dir, params.toString(), "run.mzML");
        assertTrue(((String) second[1]).contains("Fragment index pieces located"), (String) second[1]);
        assertEquals(hits, topPeptides(dir.resolve("run.tsv")));

        // Three slices, from a params object whose piece size is set small.
        SearchParams sliced = SearchParams.load(params);
        // A piece limit of 0.02 GB makes the index build in several pieces, as the count below
        // checks. The old .fragindex files are deleted so that the new limit takes effect.
        sliced.maxPieceGb = 0.02;
        for (File index : dir.toFile().listFiles((d, name) -> name.endsWith(".fragindex"))) {
            index.delete();
        }
        ArrayList<SearchRunner.SpectrumFile> files = new ArrayList<>();
        files.add(new SearchRunner.SpectrumFile(dir.resolve("run.mzML").toFile(), "mzML", 6, false, false, ""));
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(2);
        // Constructing the runner performs the search and writes run.tsv; the pool is shut down
        // only after the constructor returns.
        new SearchRunner(pool, sliced, files, false, true, false, true);
        pool.shutdown();
        try (Stream<Path> pieces = Files.list(dir)) {
            assertTrue(pieces.filter(p -> p.toString().endsWith(".fragindex")).count() > 1);
        }
        assertEquals(hits, topPeptides(dir.resolve("run.tsv")));
    }

    @Test
    void excludedScansAndNoAlternativeProteins() throws Exception {
        Files.writeString(dir.resolve("run.mzML"), TestData.mzml(TestData.PEPTIDES, ""));
        // Excludes the scan named run.4.4.2, so the scan-4 hit (HLVDEPQNLIK) is dropped from the
        // expected list.
        Files.writeString(dir.resolve("excluded.txt"), "run.4.4.2\n");
        Path params = TestData.params(dir, "report_alternative_proteins", "0", "output_format", "tsv_pin",
                "excluded_scan_list_file", dir.resolve("excluded.txt").toString());
        Object[] result = TestData.run(dir, params.toString(), "run.mzML");
        assertEquals(0, result[0], (String) result[1]);
        assertEquals(List.of("2:LVNELTEFAK:2", "6:EAMTGLLDK:2"), topPeptides(dir.resolve("run.tsv")));
        // A header row plus the two remaining hits.
        assertEquals(3, TestData.table(dir.resolve("run.pin")).size());

        // An empty decoy_prefix makes the program skip the pin file with a message, yet it still
        // exits with 0.
        Object[] noDecoys = TestData.run(dir, TestData.params(dir, "decoy_prefix", "", "output_format", "pin").toString(), "run.mzML");
        assertEquals(0, noDecoys[0], (String) noDecoys[1]);
        assertTrue(((String) noDecoys[1]).contains("There is no decoy_prefix parameter. Won't write pin file."));
    }

    @Test
    void missingDatabaseAndUnsupportedFileEndWithAMessage() throws Exception {
        Files.writeString(dir.resolve("run.txt"), "not spectra");
        // A missing database ends the run with exit code 1. With check_spectral_files 0, the .txt
        // file gets as far as the reader and fails with its own message.
        Object[] missing = TestData.run(dir, TestData.params(dir, "database_name", "none.fasta").toString(), "run.txt");
        assertEquals(1, missing[0]);
        assertTrue(((String) missing[1]).contains("Could not find the database none.fasta"), (String) missing[1]);
        Object[] unsupported = TestData.run(dir, TestData.params(dir, "check_spectral_files", "0").toString(), "run.txt");
        assertEquals(1, unsupported[0]);
        assertTrue(((String) unsupported[1]).contains("Unsupported file format: run.txt"), (String) unsupported[1]);
    }
}
