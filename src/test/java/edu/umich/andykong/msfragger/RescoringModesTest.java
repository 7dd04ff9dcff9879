/*
 * Runs the whole program in its own JVM on generated DIA and MS1-traced inputs, then reads back
 * the pepXML, TSV, PIN and library files it writes. Each run gets a params file from
 * TestData.params with a few keys overridden, and its exit code must be 0. The helper column turns
 * one header-named column of a parsed table into a set, so checks do not depend on row order. The
 * last scenario removes every MS1 scan and expects the DDA+ mode to refuse the input.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DIA modes (PsmPicker) and the MS1-traced DDA+ mode (SpectrumMatcher), run from the start.
 */
class RescoringModesTest {
    @TempDir
    Path dir;

    /**
     * Finds the column by its name in the header row and collects that column from every later
     * row. If the name is absent, indexOf gives -1 and any data row then throws.
     */
    private static Set<String> column(List<String[]> rows, String name) {
        int column = List.of(rows.get(0)).indexOf(name);
        Set<String> values = new HashSet<>();
        rows.subList(1, rows.size()).forEach(row -> values.add(row[column]));
        return values;
    }

    @Test
    void diaModesReportBothCoIsolatedPeptides() throws Exception {
        // Both DIA modes get the same checks. The file names carry the mode, so the outputs of the
        // two runs sit side by side in the temp dir.
        for (String mode : new String[]{"1", "2"}) {
            Files.writeString(dir.resolve("dia" + mode + ".mzML"), TestData.diaMzml());
            // With two reported ranks, the program writes rank1 and rank2 pepXML files. The two
            // co-isolated peptides may land at either rank, so both files are joined before
            // searching the text.
            Path params = TestData.params(dir, "data_type", mode, "output_report_topN", "2");
            Object[] result = TestData.run(dir, params.toString(), "dia" + mode + ".mzML");
            // result[0] is the exit code and result[1] is the captured console text, which serves
            // as the failure message.
            assertEquals(0, result[0], (String) result[1]);
            String ranks = Files.readString(dir.resolve("dia" + mode + "_rank1.pepXML")) + Files.readString(dir.resolve("dia" + mode + "_rank2.pepXML"));
            assertTrue(ranks.contains("peptide=\"AEFVEVTK\"") && ranks.contains("peptide=\"YLYEIAR\""), mode);
            List<String[]> tsv = TestData.table(dir.resolve("dia" + mode + ".tsv"));
            assertTrue(column(tsv, "peptide").containsAll(List.of("AEFVEVTK", "YLYEIAR", "LVNELTEFAK")), mode);
            List<String[]> pin = TestData.table(dir.resolve("dia" + mode + ".pin"));
            // Every PIN row must have the header's field count. TestData.table keeps trailing
            // empty fields, so a short row really is short.
            assertTrue(pin.stream().allMatch(row -> row.length == pin.get(0).length));
            // The flanking K and L are the residues around AEFVEVTK in the albumin entry of the
            // test FASTA.
            assertTrue(column(pin, "Peptide").contains("K.AEFVEVTK2.L"));
            // The DIA feature columns are checked only for mode 1.
            if (mode.equals("1")) {
                // The DIA features sit under their own columns: ion counts, then deviations below 0.1.
                for (String ions : column(pin, "complementary_ions")) {
                    assertTrue(Double.parseDouble(ions) >= 3, ions);
                }
                for (String deviation : column(pin, "precursor_rt_deviation")) {
                    assertTrue(Double.parseDouble(deviation) <= 0.1, deviation);
                }
            }
        }
    }

    @Test
    void libraryHoldsEachPeptidesMatchedFragments() throws Exception {
        Files.writeString(dir.resolve("dia.mzML"), TestData.diaMzml());
        Object[] result = TestData.run(dir, TestData.params(dir, "data_type", "1", "output_format", "lib").toString(), "dia.mzML");
        assertEquals(0, result[0], (String) result[1]);
        List<String[]> library = TestData.table(dir.resolve("dia_library.tsv"));
        // An unmodified charge-2 copy of the peptide gives the expected precursor and fragment m/z
        // values.
        TestData.Peptide peptide = new TestData.Peptide("AEFVEVTK", 2);
        int fragments = 0;
        // Skips the header. Column 5 holds the plain sequence, column 0 the precursor m/z and
        // column 1 the fragment m/z.
        for (String[] row : library.subList(1, library.size())) {
            if (row[5].equals("AEFVEVTK")) {
                assertEquals(peptide.precursorMz(), Double.parseDouble(row[0]), 1e-3);
                double mz = Double.parseDouble(row[1]);
                // An unseeded Random is enough here, because fragments moves each ion by at most 2
                // mDa, well inside the 0.01 tolerance.
                assertTrue(peptide.fragments(new java.util.Random()).stream().anyMatch(f -> Math.abs(f - mz) < 0.01), row[1]);
                assertEquals(row[2], row[11] + row[13] + "^" + row[12]);
                fragments++;
            }
        }
        // AEFVEVTK has 8 residues, so fragments gives 7 b and 7 y ions: 14 rows.
        assertEquals(14, fragments);
        // Column 6 must show the oxidation mass in parentheses after the M.
        assertTrue(library.stream().anyMatch(row -> row[5].equals("EAMTGLLDK") && row[6].equals("EAM(15.9949)TGLLDK")));
    }

    @Test
    void ms1TracedSearchReportsTheTracedMassError() throws Exception {
        // Five MS1 scans before each MS2 scan, with every m/z raised by 4 ppm.
        Files.writeString(dir.resolve("traced.mzML"), TestData.mzml(TestData.MORE_PEPTIDES, "", 5, 4));
        Object[] result = TestData.run(dir, TestData.params(dir, "data_type", "3").toString(), "traced.mzML");
        assertEquals(0, result[0], (String) result[1]);
        List<String[]> pin = TestData.table(dir.resolve("traced.pin"));
        // One PIN row for each of the seven peptides (the row count minus the header).
        assertEquals(TestData.MORE_PEPTIDES.size(), pin.size() - 1);
        int ppm = List.of(pin.get(0)).indexOf("abs_ppm");
        for (String[] row : pin.subList(1, pin.size())) {
            assertEquals("1", row[5]);
            // The traced mass error must be within 1 ppm of the 4 ppm shift written into the file.
            assertEquals(4, Double.parseDouble(row[ppm]), 1);
        }
        assertTrue(column(TestData.table(dir.resolve("traced.tsv")), "peptide").contains("EAMTGLLDK"));

        // Each generated spectrum sits on one line, so the lazy match without DOTALL stays inside
        // one spectrum. Only spectra whose first cvParam has value "1" are dropped, which leaves
        // only the MS2 scans.
        Files.writeString(dir.resolve("noms1.mzML"), TestData.mzml(TestData.PEPTIDES, "").replaceAll("<spectrum [^>]*><cvParam [^>]*value=\"1\"/>.*?</spectrum>\n", ""));
        Object[] noMs1 = TestData.run(dir, TestData.params(dir, "data_type", "3").toString(), "noms1.mzML");
        // Without MS1 scans the program must exit with code 1 and print the DDA+ message.
        assertEquals(1, noMs1[0]);
        assertTrue(((String) noMs1[1]).contains("DDA+ data search requires MS1 data"), (String) noMs1[1]);
    }
}
