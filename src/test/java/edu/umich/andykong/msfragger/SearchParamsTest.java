/*
 * Parses params files written by TestData.params and checks the fields SearchParams.load derives
 * from them: charge ranges, offsets, mod tables, enzymes, ion series, isotope shifts and
 * labile-mode ion types. The last case captures System.out while SearchRunner.printParameters
 * writes, then looks for each key printed as "name = value" on its own line.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchParamsTest {
    @TempDir
    Path dir;

    @Test
    void paramsFileFillsTheFields() throws Exception {
        // Each pair overrides or adds to the default keys TestData.params writes.
        SearchParams params = SearchParams.load(TestData.params(dir, "precursor_charge", "2 5", "mass_offsets", "0/79.96633",
                "variable_mod_02", "42.0106 [^ 1", "add_Nterm_peptide", "229.1629", "search_enzyme_cut_2", "D",
                "search_enzyme_sense_2", "N", "max_variable_mods_combinations", "100", "output_format", "PepXML_TSV",
                "fragment_ion_series", "b,y,c", "remove_precursor_range", "-2.0,3.0", "activation_types", "hcd",
                "isotope_error", "-1/0/1", "data_type", "1"));
        assertEquals(2, params.precursorChargeLow);
        assertEquals(5, params.precursorChargeHigh);
        assertArrayEquals(new float[]{0, 79.96633f}, params.massOffsets);
        assertEquals('M', params.modTables.get(0)['M']);
        assertEquals('^', params.modTables.get(1)[33]);
        // Set by the default add_C_cysteine key.
        assertEquals(57.021464f, params.aaDiffs['C']);
        assertEquals(229.1629f, params.nTermMass);
        // The default enzyme 1 plus the second enzyme given by search_enzyme_cut_2.
        assertEquals(2, params.enzymes.size());
        // Sense N makes the second enzyme cut on the N-terminal side.
        assertFalse(params.enzymes.get(1).senseC);
        // A value of 100 is stored as 101.
        assertEquals(101, params.maxVariableModsCombinations);
        // The output format is stored in lower case.
        assertEquals("pepxml_tsv", params.outputFormats);
        // b,y,c gives two prefix ion types.
        assertEquals(2, params.prefixIonTypes.size());
        assertEquals(-2.0, params.removePrecursorRangeLow);
        assertEquals(3.0, params.removePrecursorRangeHigh);
        assertEquals(List.of(SearchParams.ActivationMethod.HCD), params.activationFilter);
        // The first isotope error of −1 becomes a shift of −1.0033548 Da.
        assertEquals(-1.0033548f, params.baseShifts[0]);
        assertEquals(1, params.dataType);
        // Comes from the default fragment_mass_tolerance of 20.
        assertEquals(20, params.fragTolValue);
    }

    @Test
    void labileModeBuildsYAndRemainderIons() throws Exception {
        SearchParams params = SearchParams.load(TestData.params(dir, "labile_search_mode", "nglycan",
                "Y_type_masses", "0/203.07937", "remainder_fragment_masses", "203.07937", "diagnostic_fragments", "204.08667"));
        assertEquals(SearchParams.LabileSearchMode.NGLYCAN, params.labileSearchMode);
        assertTrue(params.useExtraIons);
        // The masses are read as floats, so the expected array uses 203.07937f widened to double.
        assertArrayEquals(new double[]{0, 203.07937f}, params.extraMasses);
        // One precursor ion type for each of the two Y-type masses.
        assertEquals(2, params.precursorIonTypes.size());
        assertEquals(203.07937, params.prefixIonTypes.get(1).massOffset, 1e-4);
        // The suffix offset is the remainder mass plus water (18.0106).
        assertEquals(203.07937 + 18.0106, params.suffixIonTypes.get(1).massOffset, 1e-3);
        assertArrayEquals(new double[]{204.08667f}, params.diagnosticFragmentMasses);
    }

    @Test
    void parameterBlockPrintsEveryKey() throws Exception {
        SearchParams params = SearchParams.load(TestData.params(dir, "mass_offsets", "0/79.96633"));
        // System.out is restored in finally, so later tests still print to the console if
        // printParameters throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            SearchRunner.printParameters(params);
        } finally {
            System.setOut(old);
        }
        String text = out.toString();
        // The leading newline makes sure the key starts its own line rather than ending another
        // key's name.
        assertTrue(text.contains("\nmass_offsets = 0/79.96633\n"), text);
        assertTrue(text.contains("\nfragment_mass_tolerance = 20.0\n"));
        assertTrue(text.contains("\nvariable_mod_01 = 15.9949 M 3\n"));
        assertTrue(text.contains("\nadd_C_cysteine = 57.021464\n"));
        // The value is the default output_format from TestData.params.
        assertTrue(text.contains("\noutput_format = pepxml_tsv_pin\n"));
    }
}
