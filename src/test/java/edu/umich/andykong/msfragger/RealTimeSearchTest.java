/*
 * Drives SpectrumSearcher the way an instrument would. The search helper loads piece 0 of the
 * index and starts the searcher on its own thread. It then feeds one ScanRequest per MS2 scan
 * through one concurrent queue and collects SpectrumResults from another, keyed by scan number.
 * The tests check ranked hits, hit fields, status codes and glycan assignment.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unnamed.PsmHit;
import unnamed.ScanRequest;
import unnamed.SpectrumResult;
import unnamed.SpectrumSearcher;

/**
 * The real-time worker, fed as an instrument would feed it.
 */
class RealTimeSearchTest {
    @TempDir
    Path dir;

    /**
     * Searches each MS2 scan of an mzML with the worker on its own thread; results by scan number.
     */
    private static Map<Integer, SpectrumResult> search(Path params, Path mzml) throws Exception {
        SearchParams searchParams = SearchParams.load(params);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        FragmentIndex index = new FragmentIndex(searchParams);
        index.findExistingIndex(pool, 0);
        // findExistingIndex must run before loadPiece; only piece 0 is loaded.
        index.loadPiece(pool, 0);
        ConcurrentLinkedQueue<ScanRequest> requests = new ConcurrentLinkedQueue<>();
        ConcurrentLinkedQueue<SpectrumResult> results = new ConcurrentLinkedQueue<>();
        // The worker takes from requests and adds to results. Both queues are concurrent, so this
        // thread can offer and poll while the worker runs.
        SpectrumSearcher searcher = new SpectrumSearcher(searchParams, new ScoreFactory(index, searchParams), requests, results);
        Thread worker = new Thread(searcher);
        worker.start();
        ScanLoader loader = new ScanLoader(mzml.toFile(), false, searchParams.isolationType, 2, false, false);
        loader.load(new ArrayList<>(), new ArrayList<>(), false);
        for (ScanRecord scan : loader.spectra) {
            requests.offer(new ScanRequest(scan));
        }
        Map<Integer, SpectrumResult> byScan = new HashMap<>();
        // Polls up to 3000 times and sleeps 10 ms on each empty poll, for at most about 30 s plus
        // search time. It stops early once every scan has a result. A later result for a scan
        // number replaces an earlier one.
        for (int wait = 0; wait < 3000 && byScan.size() < loader.spectra.length; wait++) {
            SpectrumResult result = results.poll();
            if (result == null) {
                Thread.sleep(10);
            } else {
                byScan.put(result.getScanNumber(), result);
            }
        }
        // After stop(), the worker gets 5 s to end; the assertion fails if it is still alive.
        searcher.stop();
        worker.join(5000);
        pool.shutdown();
        assertFalse(worker.isAlive());
        return byScan;
    }

    @Test
    void workerReturnsRankedHitsWithFragmentIons() throws Exception {
        List<TestData.Peptide> peptides = new ArrayList<>(TestData.PEPTIDES);
        // Adds a fourth spectrum at scan 8, for which the worker must return status 2, not the 0
        // of scan 2.
        peptides.add(new TestData.Peptide("WWWWWWWK", 2));
        Files.writeString(dir.resolve("run.mzML"), TestData.mzml(peptides, ""));
        Map<Integer, SpectrumResult> results = search(TestData.params(dir), dir.resolve("run.mzML"));
        PsmHit hit = results.get(2).getHit(0);
        assertEquals(0, results.get(2).getStatus());
        assertEquals("LVNELTEFAK", hit.getPeptide());
        assertEquals(1, hit.getRank());
        assertEquals(2, hit.getCharge());
        // getCalcMass is compared with the peptide's precursor m/z at charge 2, within 0.001.
        assertEquals(TestData.PEPTIDES.get(0).precursorMz(), hit.getCalcMass(), 0.001);
        assertTrue(hit.getIonCount() >= 10);
        assertEquals("EAMTGLLDK", results.get(6).getHit(0).getPeptide());
        assertEquals(2, results.get(8).getStatus());
    }

    @Test
    void glycopeptideGetsItsGlycan() throws Exception {
        // A glycan database of two compositions; the spectrum must be given the first.
        Files.writeString(dir.resolve("glycans.txt"), "HexNAc(2)Hex(5)\nHexNAc(4)Hex(5)Fuc(1)\n");
        Files.writeString(dir.resolve("glyco.mzML"), TestData.mzml(List.of(TestData.glycopeptide(true)), ""));
        // The precursor window in ppm, then in Da with the lower bound given negative.
        for (String[] window : new String[][]{{"1", "-20", "20"}, {"0", "-0.05", "0.05"}}) {
            Path params = TestData.params(dir, "glyco_rts", "1", "labile_search_mode", "nglycan", "mass_offsets", "0/" + TestData.GLYCAN,
                    "glycan_db", dir.resolve("glycans.txt").toString(), "precursor_mass_units", window[0],
                    "precursor_mass_lower", window[1], "precursor_mass_upper", window[2]);
            PsmHit hit = search(params, dir.resolve("glyco.mzML")).get(2).getHit(0);
            assertEquals("EEQYNSTYR", hit.getPeptide());
            assertEquals("HexNAc(2)Hex(5)", hit.getGlycanName());
            assertEquals(TestData.GLYCAN, hit.getGlycanMass(), 0.01);
            // The glycan score must be above zero in both windows.
            assertTrue(hit.getGlycanScore() > 0);
        }
    }

}
