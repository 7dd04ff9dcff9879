/*
 * Builds the peptide database and the fragment index from the test params without running a
 * search, then inspects what they hold. The checks cover peptide masses and order, variable-mod
 * forms, missed cleavages, reversed decoy text, piece bounds, and the packed entries of each bin.
 */
package edu.umich.andykong.msfragger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FragmentIndexTest {
    @TempDir
    Path dir;
    private final ExecutorService pool = Executors.newFixedThreadPool(2);

    @AfterEach
    void stop() {
        pool.shutdown();
    }

    @Test
    void digestionGivesPeptidesModFormsAndDecoys() throws Exception {
        SearchParams params = SearchParams.load(TestData.params(dir));
        PeptideDatabase peptides = new PeptideDatabase(params);
        peptides.load(pool);
        int found = -1;
        int oxidised = -1;
        Set<String> sequences = new HashSet<>();
        // Walks every peptide in index order and records LVNELTEFAK and the variable-mod form of
        // EAMTGLLDK. Masses must never decrease from one index to the next.
        for (int k = 0; k < peptides.masses.length; k++) {
            String sequence = peptides.sequenceOf(k);
            sequences.add(sequence);
            if (sequence.equals("LVNELTEFAK")) {
                found = k;
            } else if (sequence.equals("EAMTGLLDK") && peptides.hasVariableMods[k]) {
                oxidised = k;
            }
            assertTrue(k == 0 || peptides.masses[k - 1] <= peptides.masses[k]);
        }
        assertEquals(1144.613, peptides.masses[found], 0.01);
        // The variable-mod EAMTGLLDK must weigh 15.9949 more than 958.4794.
        assertEquals(15.9949, peptides.masses[oxidised] - 958.4794, 0.01);
        // allowed_missed_cleavage_1 = 1: one missed cleavage, not two
        assertTrue(sequences.contains("LVNELTEFAKTCVADESHAGCEK"));
        assertFalse(sequences.contains("LVNELTEFAKTCVADESHAGCEKSLHTLFGDELCK"));
        // The reversed protein text must appear in the concatenated protein string.
        assertTrue(peptides.proteins.concatenated.contains(new StringBuilder("MSTKEAMTGLLDKRPQSAGWRTTPEKLLAGR").reverse()));
    }

    @Test
    void indexIsBuiltFoundAgainAndItsEntriesUnpack() throws Exception {
        SearchParams params = SearchParams.load(TestData.params(dir));
        // A small piece limit makes findExistingIndex split the index. The pieces must start at
        // peptide 0 and end at the peptide count.
        params.maxPieceGb = 0.03;
        FragmentIndex index = new FragmentIndex(params);
        index.findExistingIndex(pool, 0);
        assertTrue(index.pieceCount > 1);
        assertEquals(0, index.pieceStarts[0]);
        assertEquals(index.peptides.masses.length, index.pieceEnds[index.pieceCount - 1]);
        long built = index.totalLength;
        assertTrue(built > 0);

        // A second FragmentIndex on the same params finds the files just written and must report
        // the same total length.
        FragmentIndex again = new FragmentIndex(params);
        again.findExistingIndex(pool, 0);
        assertEquals(built, again.totalLength);
        again.loadPiece(pool, 0);
        int entries = 0;
        for (int bin = 0; bin < again.binData.size(); bin++) {
            // Each bin is a byte array read as consecutive 8-byte longs, and each long is unpacked
            // into one entry.
            ByteBuffer buffer = ByteBuffer.wrap(again.binData.get(bin));
            while (buffer.hasRemaining()) {
                FragmentIndex.IonEntry entry = FragmentIndex.unpackEntry(buffer.getLong());
                assertEquals(1, entry.charge);
                // With these params every entry has charge 1 and ion code 1 or 6, and its peptide
                // index lies within piece 0.
                assertTrue(entry.ionCode == 1 || entry.ionCode == 6, "ion code " + entry.ionCode);
                assertTrue(entry.peptideIndex >= again.pieceStarts[0] && entry.peptideIndex < again.pieceEnds[0]);
                assertTrue(entry.fraction >= 0);
                entries++;
            }
        }
        assertTrue(entries > 0);
        // Every bin size must be zero or more.
        assertEquals(again.binSizes.length, Arrays.stream(again.binSizes).filter(s -> s >= 0).count());
    }
}
