/*
 * Loads generated spectra through ScanLoader and compares the records with the peaks TestData
 * wrote. The mzML and mzXML inputs for the same peptides come from the same seeded peak generator,
 * so both formats must give the same scan numbers, charges, m/z values, intensities and retention
 * times. The second case strips the peak arrays from a scan, then the precursor block from a scan,
 * to show how the loader treats each.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanLoaderTest {
    @TempDir
    Path dir;

    /**
     * The loader goes back to the caller through a one-element array, so the caller can query
     * getMs1Spectra after reading the spectra.
     */
    private static ScanRecord[] load(Path file, boolean wholeRun, ScanLoader[] loader) {
        loader[0] = new ScanLoader(file.toFile(), wholeRun, SearchParams.IsolationType.SELECTED, 2, false, false);
        loader[0].load(new ArrayList<>(), new ArrayList<>(), true);
        return loader[0].spectra;
    }

    @Test
    void mzMlAndMzXmlGiveTheSameScans() throws Exception {
        TestData.Peptide peptide = TestData.PEPTIDES.get(0);
        double[][] peaks = TestData.peaks(peptide, 2);
        ScanLoader[] loader = new ScanLoader[1];
        for (String name : new String[]{"run.mzML", "run.mzXML"}) {
            // The mzML file also holds one MS1 scan per peptide. The mzXML file holds only the
            // three MS2 scans.
            Files.writeString(dir.resolve(name), name.endsWith("mzML") ? TestData.mzml(TestData.PEPTIDES, "") : TestData.mzxml(TestData.PEPTIDES));
            ScanRecord[] spectra = load(dir.resolve(name), name.endsWith("mzML"), loader);
            // Only the three MS2 scans are returned as spectra, in both formats.
            assertEquals(3, spectra.length);
            ScanRecord first = spectra[0];
            // Scan 2 in both formats: mzML numbers the MS1 scan 1 and the MS2 scan 2, and mzXML
            // starts at 2.
            assertEquals(2, first.scanNum);
            assertEquals(2, first.charge);
            assertEquals(peptide.precursorMz(), first.selectedMz, 1e-5);
            assertEquals(SearchParams.ActivationMethod.HCD, first.activationMethod);
            assertEquals(peaks[0].length, first.peakMz.length);
            assertEquals(peaks[0][5], first.peakMz[5], 1e-3);
            assertEquals(peaks[1][5], first.peakIntensities[5], 1e-3);
            // 0.2 minutes in both formats: mzML writes scan 2 at 2 × 0.1 min, and mzXML writes
            // PT12.0S.
            assertEquals(0.2f, first.retentionTime, 1e-4);
        }
        // After the loop the loader is the one for mzXML, which was built with wholeRun false.
        assertNull(loader[0].getMs1Spectra());
        // Reloading the mzML with wholeRun true keeps its three MS1 scans, the first being scan 1.
        load(dir.resolve("run.mzML"), true, loader);
        assertEquals(3, loader[0].getMs1Spectra().length);
        assertEquals(1, loader[0].getMs1Spectra()[0].scanNum);
    }

    @Test
    void scanWithoutPeaksOrPrecursor() throws Exception {
        String mzml = TestData.mzml(TestData.PEPTIDES.subList(0, 1), "");
        // With one peptide, the last spectrum before </spectrumList> is the MS2 scan, so only its
        // binary arrays are removed.
        String empty = mzml.replaceAll("(?s)<binaryDataArrayList count=\"2\">((?!</spectrum>).)*</binaryDataArrayList></spectrum>\\n</spectrumList>",
                "</spectrum>\n</spectrumList>").replace("defaultArrayLength=\"", "defaultArrayLength=\"0");
        Files.writeString(dir.resolve("empty.mzML"), empty);
        ScanLoader[] loader = new ScanLoader[1];
        // A scan with no peaks is still loaded, with an empty m/z array.
        assertEquals(1, load(dir.resolve("empty.mzML"), false, loader).length);
        assertEquals(0, loader[0].spectra[0].peakMz.length);

        Files.writeString(dir.resolve("noprecursor.mzML"), mzml.replaceAll("(?s)<precursorList.*</precursorList>", ""));
        // Removing the precursor block makes load throw instead of skipping the scan.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> load(dir.resolve("noprecursor.mzML"), false, loader));
        assertEquals("No isolated mz information found", e.getMessage());
    }
}
