/*
 * Turns peptide-spectrum search results into output files. matchSpectra scores each spectrum in
 * parallel and keeps the accepted matches per spectrum; when needed, it also maps every matched
 * sequence to all proteins whose text contains it. The other static methods read the resulting
 * SpectrumResults to write a tab-separated PSM table, pin and tsv feature tables, a spectral
 * library table, pepXML (one file, or one file per rank), peak counts and index lines. The writers
 * share selectTopHits and isRejected, so every format reports the same accepted hits in the same
 * best-first order. They also share resolveOpenMod, formatModifiedPeptide and markMatchedMods for
 * the modification columns. matchSpectra has to run first, because every writer reads hitsByScan
 * and several read proteinMap.
 */
package edu.umich.andykong.msfragger;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;

import unnamed.MassFormatter;
import unnamed.ScoreResult;
import unnamed.SpectrumSearcher;

/**
 * Instances are created only by writePepXml and writePepXmlRanks, which use them to build XML tags
 * one at a time. Every other method is static and takes all of its inputs as arguments.
 */
public class ResultWriter {
    
    /**
     * Destination for every tag. writePepXmlHeader also prints the XML declaration and the
     * stylesheet line straight to it, bypassing the tag methods.
     */
    private final PrintWriter out;
    /**
     * 0 for an opening tag, 1 for a closing tag and 2 for a self-closing tag. The begin methods
     * set it and writeTag reads it.
     */
    private int tagType;
    private String tagName;
    /**
     * Attributes of the pending tag. Because this is a HashMap, writeTag emits them in hash order
     * rather than in the order they were put. Each begin method replaces the map, so no attribute
     * carries over to the next tag.
     */
    private HashMap<String, String> attributes;
    
    /**
     * The map is created here so that a putAttribute before the first begin call still has a map
     * to write into.
     */
    private ResultWriter(PrintWriter out) {
        this.out = out;
        this.attributes = new HashMap<>();
    }
    
    /**
     * Writes the tab-separated PSM table: one header line, then one row per reported hit. Each row
     * has the same 29 columns as the header. The all-tab fallbacks for missing localization or a
     * missing spectrum keep that count, so later columns stay aligned.
     */
    private static void writePsmRows(
            PrintWriter out,
            SpectrumFileProcessor sfp,
            SpectrumResults spectrumResults,
            SearchParams sp,
            FragmentIndex fragmentIndex,
            Map<Integer, ScanRecord> spectraTable) {
        
        // Fragment matching below works in daltons. A fragTolUnit of 1 is converted with
        // SearchParams.toDalton; any other unit uses fragTolValue unchanged.
        float fragmentTolForMatching;
        if (sp.fragTolUnit == 1) {
            fragmentTolForMatching = (float) SearchParams.toDalton(sp.fragTolValue);
        } else {
            fragmentTolForMatching = (float) sp.fragTolValue;
        }
        
        // Precompute these once
        double[] nTermIonShifts = sp.massShifts(true);
        double[] cTermIonShifts = sp.massShifts(false);
        out.print("scannum" + "\t" + "precursor_neutral_mass" + "\t" + "retention_time" + "\t" + "charge"
                + "\t" + "ion_mobility" + "\t" + "compensation_voltage" + "\t" + "hit_rank" + "\t" + "peptide" + "\t"
                + "peptide_prev_aa" + "\t" + "peptide_next_aa" + "\t" + "proteins" + "\t"
                + "num_matched_ions" + "\t" + "tot_num_ions" + "\t" + "calc_neutral_pep_mass" + "\t" + "massdiff" + "\t"
                + "num_tol_term" + "\t" + "num_missed_cleavages" + "\t" + "modification_info" + "\t"
                + "hyperscore" + "\t" + "nextscore" + "\t" + "expectscore" + "\t"
                + "best_locs" + "\t" + "score_without_delta_mass" + "\t" + "best_score_with_delta_mass"
                + "\t" + "second_best_score_with_delta_mass" + "\t" + "delta_score" + "\t" + "localization_scores" + "\t"
                + "fragments" + "\t" +  "fragment_intensities" + "\n");
        // Only the first numSpectra entries of hitsByScan are read. A null list means matchSpectra
        // skipped the spectrum, and such spectra, like those with empty lists, get no row.
        for (int i = 0; i < sfp.numSpectra; i++) {
            ArrayList<PeptideMatch> pep_matches = spectrumResults.hitsByScan[i]; // retrieve all peptide matches
            if (pep_matches == null || pep_matches.size() == 0) {
                continue;
            }
            // selectTopHits sorts pep_matches in place and returns indices into that sorted list.
            // It may return topN + 1 indices. The loop stops after topN rows, so the extra index
            // only supplies next_score for the last row.
            ArrayList<Integer> hitsPerScan = selectTopHits(pep_matches, sp.topN, sp.maxExpect, sp.minMatched); // top hyperscore hits for this scan
            int numHitsPerScan = 0;
            for (int k = 0; k < hitsPerScan.size(); k++)     // reporting hits of top hyperscores
            {
                int pepIndex = hitsPerScan.get(k);
                
                PeptideMatch pep = pep_matches.get(pepIndex);
                
                double dres = pep.precursorMass;
                
                // precursor_neutral_mass comes from the match. Scan number, retention time, ion
                // mobility and compensation voltage come from sfp.results[i], the spectrum's
                // ScanResult.
                out.printf("%d\t%f\t%f\t%d\t%f\t%d", 
                        sfp.results[i].scanNum,
                        dres,
                        sfp.results[i].retentionTime,
                        (int) pep.charge,
                        sfp.results[i].ionMobility,
                        sfp.results[i].compVoltage);

                // peptideIndex is handed to the fragment index's numTolTerm and missedCleavages,
                // which turn it into the two values printed further down.
                int num_tol_term = pep.peptideIndex;
                int matched_peaks = pep.matchedIons;
                // The hit_rank printed next is pepIndex + 1, the position in the sorted list
                // counting rejected matches. With a sorted list of one rejected match followed by
                // two accepted ones, the rows get ranks 2 and 3, not 1 and 2.
                float hyperscore = pep.hyperscore;

                // hit rank, peptide and its flanking residues
                out.printf("\t%d\t%s\t%s\t%s",
                        pepIndex + 1,
                        pep.sequence,
                        "" + pep.prevAa,
                        "" + pep.nextAa);
                // A TreeSet keeps the protein names sorted and unique. The main protein is
                // therefore printed only once, even when it also appears among the alternatives
                // from proteinMap.
                Set<String> proteins = new TreeSet<>();
                if (sp.reportAltProteins) {
                    // proteinMap is built also for pin or lib output (see matchSpectra), but the
                    // alternative proteins are listed only under this flag.
                    proteins.addAll(spectrumResults.proteinMap.get(pep.sequence).stream().map((ProteinMatch pm) -> pm.protein).collect(Collectors.toSet()));
                }
                // The protein at proteinIndex is always added, so the proteins column is never
                // empty, even when reportAltProteins is off and proteinMap may be null.
                proteins.add(fragmentIndex.peptides.proteins.nameAt(pep.proteinIndex));
                // Names are joined with ';' in sorted order, so {P2, P1} prints as P1;P2.
                String proteinString = String.join(";", proteins);
                
                out.printf("\t%s\t%d\t%d", 
                        proteinString,
                        matched_peaks,
                        pep.totalIons());
                // calculated neutral peptide mass, precursor difference
                double precursorDiff = dres - (pep.peptideMass + 1.007825F + 17.002739F);
                // The same float sum is written as calc_neutral_pep_mass, so calc_neutral_pep_mass
                // plus massdiff gives back the precursor mass.
                out.printf("\t%f\t%f",
                        pep.peptideMass + 1.007825F + 17.002739F,
                        precursorDiff);
                
                // num_tol_term and number of missed_cleavages
                out.printf("\t%s\t%s",
                        fragmentIndex.peptides.numTolTerm(num_tol_term),
                        fragmentIndex.peptides.missedCleavages(num_tol_term));
                
                // mod infos
                ArrayList<String> infos = new ArrayList<>();
                // modification_info lists the N-term mod, then each modified residue as its
                // 1-based position, its letter and its mass, then the C-term mod, joined by ", ".
                // An example is N-term(42.0106), 4M(15.9949). An unmodified peptide gets an empty
                // field.
                if (pep.nTermMod != 0)
                {
                    infos.add("N-term(" + pep.nTermMod + ")");
                }
                for (int j = 0; j < pep.residueMods.length; j++)
                {
                    if (pep.residueMods[j] != 0)
                    {
                        infos.add("" + (j + 1) + pep.sequence.charAt(j) + "(" + pep.residueMods[j] + ")");
                    }
                }
                if (pep.cTermMod != 0)
                {
                    infos.add("C-term(" + pep.cTermMod + ")");
                }
                out.printf("\t%s", String.join(", ", infos));
                
                // Scores
                out.printf("\t%f", hyperscore);
                // next_score is the hyperscore of the next accepted hit in hitsPerScan, or 0 when
                // none follows. For the topN-th row, the extra index from selectTopHits provides
                // that next hit.
                float next_score = 0;
                if (k + 1 < hitsPerScan.size()) {
                    next_score = pep_matches.get(hitsPerScan.get(k + 1)).hyperscore;
                }
                out.printf("\t%f", next_score);
                
                // expect is recomputed from the spectrum's ScanResult rather than read from
                // pep.expectValue. The call passes whether any modBits are set and the match's
                // unshifted flag.
                float expect = sfp.results[i].expect(hyperscore, FragmentCounter.countBits(pep.modBits) > 0, pep.unshifted);
                out.printf("\t%e", expect);
                
                // Residues flagged in localization.localized are printed in lower case, so PEPTIDE
                // with index 3 flagged becomes PEPtIDE; localized needs one entry per residue.
                // delta_score is the best score minus the second-best score.
                if (pep.localization != null) {
                    boolean[] residueIsModded = pep.localization.localized;
                    float nonZeroDeltaMassScore = pep.localization.scoreUnshifted;
                    float bestScore = pep.localization.scoreBest;
                    float secondBestScore = pep.localization.scoreSecond;
                    out.print("\t");
                    String toPrint = pep.sequence;
                    for (int j = 0; j < toPrint.length(); j++)
                    {
                        char ch = toPrint.charAt(j);
                        if (residueIsModded[j])
                        {
                            out.print(Character.toLowerCase(ch));
                        }
                        else
                        {
                            out.print(ch);
                        }
                    }
                    out.printf("\t%f\t%f\t%f\t%f\t%s",
                            nonZeroDeltaMassScore,
                            bestScore,
                            secondBestScore,
                            bestScore - secondBestScore,
                            formatLocalizationScores(pep.sequence, pep.localization.positionScores));
                } else {
                    // Six tabs stand in for the six localization columns so that the fragment
                    // columns stay aligned.
                    out.print("\t\t\t\t\t\t");
                }
                
                // spectraTable is keyed by the match's spectrumId. When that spectrum is missing,
                // both fragment columns are left empty.
                ScanRecord spectrum = spectraTable.get(pep.spectrumId);
                if (spectrum != null) {
                    // Each fragment takes its m/z from the first array and its intensity from the
                    // second.
                    List<LibraryFragment> fragments = generateFragmentIons(
                            pep.sequence,
                            pep.residueMods,
                            pep.nTermMod,
                            pep.cTermMod,
                            sp.maxFragCharge,
                            nTermIonShifts,
                            cTermIonShifts,
                            spectrum.peakMz,
                            spectrum.peakIntensities,
                            fragmentTolForMatching);
                    // Names and intensities are written in the same order, each followed by ';',
                    // so the nth name pairs with the nth intensity.
                    out.print('\t');
                    out.print(joinFragmentNames(fragments));
                    out.print('\t');
                    out.print(joinIntensities(fragments));
                } else {
                    out.print("\t\t");
                }
                out.print('\n');

                // numHitsPerScan counts written rows. Stopping at topN drops the extra index that
                // selectTopHits may return.
                numHitsPerScan++;
                if (numHitsPerScan >= sp.topN) {
                    break;
                }
            }
        }
    }
    
    /**
     * Joins the annotations, such as nterm3^1 and cterm2^1, with a ';' after each one, giving
     * nterm3^1;cterm2^1;. An empty list gives an empty string.
     */
    private static String joinFragmentNames(List<LibraryFragment> fragments) {
        StringBuilder sb = new StringBuilder();
        for (LibraryFragment fragment : fragments) {
            sb.append(fragment.annotation).append(';');
        }
        return sb.toString();
    }
    
    /**
     * Formats each intensity to two decimals, followed by ';'. For example, 1234.567 becomes
     * 1234.57;.
     */
    private static String joinIntensities(List<LibraryFragment> fragments) {
        StringBuilder sb = new StringBuilder();
        for (LibraryFragment fragment : fragments) {
            sb.append(String.format("%.2f;", fragment.intensity));
        }
        return sb.toString();
    }
    
    /**
     * Opens outputFile and writes the PSM table; try-with-resources closes the writer on every
     * path. A file that cannot be opened surfaces as a RuntimeException wrapping
     * FileNotFoundException.
     */
    static void writePsmFile(
            SpectrumFileProcessor sfp,
            File outputFile,
            SpectrumResults spectrumResults,
            SearchParams sp,
            FragmentIndex fragmentIndex,
            Map<Integer, ScanRecord> spectraTable) {
        try (PrintWriter out = new PrintWriter(outputFile)) {
            writePsmRows(out, sfp, spectrumResults, sp, fragmentIndex, spectraTable);
        } catch (FileNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Writes the pin feature table. Rows are built in parallel chunks, collected in chunk order,
     * then written after a header. The header's optional columns (the DIA-only features,
     * mass_diff_score and one column per filtered modification) follow the same flags as the row
     * builder, so header and rows have to change together.
     */
    static void writePinFile(ExecutorService executorService, String pinputfile, SpectrumFileProcessor sfp, SpectrumResults spectrumResults, SearchParams sp, FragmentIndex fragmentIndex) {
        try {
            float[] massShiftsPSM;
            int[] offsetHitCounts;
            
            // With useMassDiffScore, every spectrum's confident top match is counted against its
            // nearest mass offset before any row is built, because each row's mass_diff_score is
            // that count.
            if (sp.useMassDiffScore) {
                // The copy is sorted so sp.massOffsets keeps its order; resolveMassOffset still
                // indexes the unsorted array.
                massShiftsPSM = Arrays.copyOf(sp.massOffsets, sp.massOffsets.length);
                Arrays.sort(massShiftsPSM);
                // offsetHitCounts[k] counts confident top PSMs nearest to massShiftsPSM[k].
                offsetHitCounts = new int[massShiftsPSM.length];
                
                // countTopHitsPerOffset sorts every hit list in place; the chunk jobs later sort
                // their own spectra again through selectTopHits.
                countTopHitsPerOffset(sp, spectrumResults, sp.baseShifts, massShiftsPSM, offsetHitCounts, sp.dataType);
            } else {
                offsetHitCounts = null;
                massShiftsPSM = null;
            }
            
            // Only need this conversion for writing PSM features
            final float precursorTolForMatching;
            // A precursorTolUnits of 0 converts precursorTol with SearchParams.toPpm; any other
            // unit uses it unchanged. The value is written only as the abs_ppm placeholder for
            // matches without a detected precursor peak.
            if (sp.precursorTolUnits == 0) {
                precursorTolForMatching = (float) SearchParams.toPpm(sp.precursorTol);
            } else {
                precursorTolForMatching = (float) sp.precursorTol;
            }
            
            // modMassMapS is a TreeMap, so its key order fixes both the mod header columns and the
            // order of the markMatchedMods flags.
            TreeMap<String, Float> modMassMapS = filterModMasses(sp.modMassMap);
            
            // jobCount is used as the number of chunks: at most eight per thread and never more
            // than the number of spectra, so no chunk is empty. With zero spectra no job is
            // submitted and only the header is written.
            int jobCount = Math.min(sp.numThreads * 8, sfp.numSpectra);
            
            // One Future per chunk, kept in submission order so that the joined rows follow
            // spectrum order whichever chunk finishes first.
            List<Future<List<String>>> jobs = new ArrayList<>(jobCount);
            
            for (int t = 0; t < jobCount; t++) {
                final int th = t;
                jobs.add(executorService.submit(() -> {
                    // Chunk bounds use long arithmetic so that th * numSpectra cannot overflow an
                    // int. With 10 spectra and 4 chunks, the bounds are 0, 2, 5, 7 and 10, so the
                    // chunks hold 2, 3, 2 and 3 spectra.
                    int firstSpectrum = (int) ((long) th * sfp.numSpectra / jobCount);
                    int lastSpectrum = (int) ((long) (th + 1) * sfp.numSpectra / jobCount);

                    // Each job fills its own list of finished rows and hands it back only through
                    // its Future.
                    List<String> result = new ArrayList<>();

                    for (int i = firstSpectrum; i < lastSpectrum; i++) {
                        ArrayList<PeptideMatch> pep_matches = spectrumResults.hitsByScan[i]; // retrieve all peptide matches

                        if (pep_matches == null || pep_matches.size() == 0) {
                            continue;
                        }

                        ArrayList<Integer> hitsPerScan = selectTopHits(pep_matches, sp.topN, sp.maxExpect, sp.minMatched); // top hyperscore hits for this scan

                        int numHitsPerScan = 0;
                        for (int k = 0; k < hitsPerScan.size(); k++)     // reporting hits of top hyperscores
                        {
                            int pepIndex = hitsPerScan.get(k);
                            PeptideMatch pep = pep_matches.get(pepIndex);

                            float curScore = pep.hyperscore;
                            int num_matched_ions = pep.matchedIons;
                            int num_tol_term = pep.peptideIndex;

                            // Construct open search modified peptide
                            Float openModMass = null;
                            Integer openModPos = null;
                            // When massDiffToVarMod is above 0, resolveOpenMod picks a mass and
                            // position for the precursor delta mass. It returns {mass, position}
                            // or {null, null}, and both values go into formatModifiedPeptide.
                            if (sp.massDiffToVarMod > 0) {
                                Object[] results = resolveOpenMod(sp, pep.localization, pep_matches, pepIndex, fragmentIndex, num_tol_term);
                                openModMass = (Float)results[0];
                                openModPos = (Integer) results[1];
                            }
                            // modifiedPeptide is both the text of the Peptide column and the input
                            // that markMatchedMods parses for the mod flag columns.
                            String modifiedPeptide = formatModifiedPeptide(pep.sequence.toCharArray(), pep.residueMods, pep.nTermMod, pep.cTermMod, openModMass, openModPos);

                            // 1 for a target PSM, -1 for a decoy
                            int label = spectrumResults.proteinMap.get(pep.sequence).stream().anyMatch(prot -> !prot.protein.startsWith(sp.decoyPrefix)) ? 1 : -1;

                            StringBuilder sb = new StringBuilder();
                            // SpecId is the file base name, the scan number twice, the charge and
                            // the 1-based rank. The best hit of a charge-2 spectrum at scan 1234
                            // in run1.mzML gives run1.1234.1234.2_1.
                            sb.append(MSFragger.splitNameAndExtension(sfp.inputFile.file.getName(), false)[0]).append(".").append(sfp.results[i].scanNum)
                                    .append(".").append(sfp.results[i].scanNum).append(".").append(pep.charge).append("_")
                                    .append(numHitsPerScan + 1);
                            sb.append("\t");
                            // A PSM is a target (1) when any protein mapped to its sequence lacks
                            // decoyPrefix. A sequence with no mapped proteins counts as a decoy,
                            // since TreeMultimap.get returns an empty collection for it. The
                            // lookup needs proteinMap, which matchSpectra builds for pin output.
                            sb.append(label);
                            sb.append("\t");
                            sb.append(sfp.results[i].scanNum);
                            sb.append("\t");
                            sb.append(pep.precursorMass);
                            sb.append("\t");
                            sb.append(sfp.results[i].retentionTime);
                            sb.append("\t");
                            sb.append(numHitsPerScan + 1);
                            sb.append("\t");
                            // A positive peakIntensity counts as a detected precursor:
                            // precursor_detected is 1, abs_ppm is the absolute ppmError and
                            // abs_rt_diff comes from the match. Otherwise precursor_detected is 0,
                            // the converted precursor tolerance fills abs_ppm and 0.4 fills
                            // abs_rt_diff.
                            if (pep.peakIntensity > 0) {
                                sb.append(1);
                                sb.append("\t");
                                sb.append(Math.abs(pep.ppmError));
                                sb.append("\t");
                                sb.append(Math.abs(sfp.results[i].retentionTime - pep.mobility));
                            } else {
                                sb.append(0);
                                sb.append("\t");
                                sb.append(precursorTolForMatching);
                                sb.append("\t");
                                sb.append(0.4F);
                            }
                            sb.append("\t");
                            // Adds five DIA-only features in header order: complementary_ions,
                            // ion_series, weighted_average_abs_fragment_ppm,
                            // weighted_average_fragment_rt_deviation and precursor_rt_deviation.
                            // The header lists the same five names only when dataType is 1.
                            if (sp.dataType == 1) {                            // DIA
                                sb.append(pep.ionSeriesA);
                                sb.append("\t");
                                sb.append(pep.ionSeriesB);
                                sb.append("\t");
                                sb.append(pep.weightedAbsPpm);
                                sb.append("\t");
                                sb.append(pep.weightedRtDev);
                                sb.append("\t");
                                sb.append(pep.precursorRtDev);
                                sb.append("\t");
                            }
                            // massOffset stays 0 without useMassDiffScore, so the isotope shift
                            // below is then searched on the raw deltaMass.
                            float massOffset = 0;
                            if (sp.useMassDiffScore) {
                                // resolveMassOffset returns the offset value, not an index, so
                                // countForOffset finds the same entry again in the sorted copy.
                                // Both helpers end the process with exit code 1 when nothing lies
                                // within 0.5.
                                massOffset = resolveMassOffset(sp.massOffsets, sp.baseShifts, (float) pep.deltaMass, true, sp.dataType);
                                sb.append(countForOffset(massShiftsPSM, offsetHitCounts, massOffset));
                                sb.append("\t");
                            }
                            // The isotope tolerance is 1.1 times the precursor tolerance in
                            // daltons. precursorTolUnits 0 uses precursorTol as is; otherwise ppm
                            // is converted with the precursor mass, e.g. 20 ppm at 2000 gives
                            // 0.04, and 0.044 after the factor. massOffset is 0 unless
                            // useMassDiffScore is set.
                            sb.append(isotopeColumns(nearestIsotopeShift(pep.deltaMass - massOffset,
                                    (sp.precursorTolUnits == 0 ? sp.precursorTol : sp.precursorTol * pep.precursorMass * 1e-06) * 1.1,
                                    pep.peakIntensity)));
                            // The five isotope_error columns above come from isotopeColumns.
                            // pep.peakIntensity is passed there as the calibration flag, so a
                            // match whose peak intensity is below 1e-6 always lands in
                            // isotope_error_0. pep.count then fills isotopes, and the log10 of
                            // expectA fills log10_kl.
                            sb.append("\t");
                            sb.append(pep.count);
                            sb.append("\t");
                            // An expectA of 0.001 gives -3, and an expectA of 0 gives negative
                            // infinity.
                            sb.append(Math.log10(pep.expectA));
                            sb.append("\t");
                            sb.append(curScore);                                   // hyperscore
                            sb.append("\t");
                            sb.append(num_matched_ions);
                            // Length one-hot for length_7, length_8, length_9_30 and length_31: 7
                            // residues or fewer, exactly 8, 9 to 30, and 31 or more.
                            if (pep.sequence.length() < 8) {
                                sb.append("\t1\t0\t0\t0");
                            } else if (pep.sequence.length() == 8) {
                                sb.append("\t0\t1\t0\t0");
                            } else if (pep.sequence.length() < 31) {
                                sb.append("\t0\t0\t1\t0");
                            } else {
                                sb.append("\t0\t0\t0\t1");
                            }
                            sb.append("\t");
                            sb.append(fragmentIndex.peptides.numTolTerm(num_tol_term));         // number of enzymatic termini: ntt
                            sb.append("\t");
                            sb.append(fragmentIndex.peptides.missedCleavages(num_tol_term));    // number of missed cleavage: nmc
                            // charge_1 .. charge_7_or_more
                            for (int c = 0; c < 7; c++) {
                                sb.append("\t");
                                // Column c is 1 when the charge equals c + 1. The last column (c
                                // == 6) is also 1 for any charge above 7. So charge 9 sets only
                                // charge_7_or_more, and a charge of 0 sets no column.
                                if (pep.charge != c + 1 && (c != 6 || pep.charge <= 7)) {
                                    sb.append("0");
                                } else {
                                    sb.append("1");
                                }
                            }
                            // A null from computeGroup sets all four group columns to 0. Groups 1
                            // to 3 are one-hot, and any other value, such as Integer.MAX_VALUE
                            // when no protein carries PE=, goes to group_other.
                            Integer group = computeGroup(sp, fragmentIndex.peptides.numTolTerm(num_tol_term), spectrumResults.proteinMap, pep.sequence);
                            if (group == null) {
                                sb.append("\t0\t0\t0\t0");
                            } else if (group == 1) {
                                sb.append("\t1\t0\t0\t0");
                            } else if (group == 2) {
                                sb.append("\t0\t1\t0\t0");
                            } else if (group == 3) {
                                sb.append("\t0\t0\t1\t0");
                            } else {
                                sb.append("\t0\t0\t0\t1");
                            }
                                            
                            // mark matched modification
                            for (int mark : markMatchedMods(modifiedPeptide, modMassMapS, sp.nTermMass, sp.cTermMass, sp.nProtTermMass, sp.cProtTermMass, sp.aaDiffs)) {
                                // One 0/1 flag per modMassMapS key, in key order, matching the mod
                                // header columns written later.
                                sb.append("\t").append(mark);
                            }
                            sb.append("\t");
                            // The Peptide column is the previous residue, the modified peptide
                            // with the charge appended, and the next residue, for example
                            // K.PEPTIDE2.A.
                            sb.append(pep.prevAa).append(".").append(modifiedPeptide).append(pep.charge).append(".").append(pep.nextAa);
                            sb.append("\t");

                            // The Proteins column holds the first whitespace-separated token of
                            // each mapped protein name, each followed by ';', in ProteinMatch
                            // order, which is by name.
                            for (ProteinMatch pro : spectrumResults.proteinMap.get(pep.sequence)) {
                                sb.append(pro.protein.split("\\s")[0]);
                                sb.append(";");
                            }
                            result.add(sb.toString());

                            numHitsPerScan++;
                            if (numHitsPerScan >= sp.topN) {
                                break;
                            }
                        }
                    }
                    
                    return result;
                }));
            }
            
            // future.get blocks until each chunk ends. A failing chunk throws ExecutionException
            // here, and the catch passes it on unchanged through rethrow.
            List<String> collected = new ArrayList<>();
            for (Future<List<String>> future : jobs) {
                collected.addAll(future.get());
            }
            
            // The file is opened only after every row exists, so a failing chunk stops this call
            // before it creates the file. FileWriter uses the platform default charset.
            BufferedWriter out = new BufferedWriter(new FileWriter(pinputfile));
            
            if (sp.dataType == 1) {  // for DIA
                out.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tprecursor_detected\tabs_ppm\tabs_rt_diff\tcomplementary_ions\tion_series\tweighted_average_abs_fragment_ppm\tweighted_average_fragment_rt_deviation\tprecursor_rt_deviation"
                        + (sp.useMassDiffScore ? "\tmass_diff_score" : "")
                        + "\tisotope_error_negative\tisotope_error_0\tisotope_error_1\tisotope_error_2\tisotope_error_3_more\tisotopes\tlog10_kl\thyperscore\tmatched_ion_num"
                        + "\tlength_7\tlength_8\tlength_9_30\tlength_31\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more"
                        + "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
            } else {
                out.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tprecursor_detected\tabs_ppm\tabs_rt_diff"
                        + (sp.useMassDiffScore ? "\tmass_diff_score" : "")
                        + "\tisotope_error_negative\tisotope_error_0\tisotope_error_1\tisotope_error_2\tisotope_error_3_more\tisotopes\tlog10_kl\thyperscore\tmatched_ion_num"
                        + "\tlength_7\tlength_8\tlength_9_30\tlength_31\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more"
                        + "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
            }
            
            // Mod columns come after group_other and before Peptide, in modMassMapS key order,
            // matching markMatchedMods.
            for (Map.Entry<String, Float> entry : modMassMapS.entrySet()) {
                out.write("\t" + entry.getKey());
            }
            // The header ends with Peptide and Proteins, the last two fields of every row.
            out.write("\tPeptide\tProteins\n");
            
            for (String line : collected) {
                out.write(line + "\n");
            }
            
            out.close();
        } catch (Throwable ex) {
            // Any Throwable, checked or not, is rethrown as it is, so the method need not declare
            // IOException, InterruptedException or ExecutionException.
            throw rethrow(ex);
        }
    }

    /**
     * Writes the tsv feature table in one of three layouts, chosen by the same flags for rows and
     * header. useHistogram gives a smoothed mass-difference histogram value. useMassDiffScore
     * gives abs_ppm, isotope columns and offset counts. Neither gives abs_ppm, isotope columns and
     * three fragment-scoring features from ScoreResult. useHistogram wins when both flags are set.
     */
    static void writeTsvFile(
            ExecutorService executorService,
            String tsvFilePath,
            SpectrumFileProcessor sfp,
            SpectrumResults spectrumResults,
            SearchParams sp,
            FragmentIndex fragmentIndex,
            Map<Integer, ScanRecord> spectraTable) {
        try {
            float[] massShiftsPSM;
            int[] offsetHitCounts;
            double[] massBins;
            double minPrecMassBins;
            double binWidth;

            // Histogram mode builds smoothed counts over deltaMass bins. The start mass and bin
            // width are kept so that each row can find its match's bin.
            if (sp.useHistogram) {
                offsetHitCounts = null;
                massShiftsPSM = null;
                final ScoreHistogram scoreHistogram = buildScoreHistogram(sp, spectrumResults);
                massBins = scoreHistogram.bins;
                minPrecMassBins = scoreHistogram.startMass;
                binWidth = scoreHistogram.binWidth;
            } else if (sp.useMassDiffScore) {
                massBins = null;
                minPrecMassBins = 0;
                binWidth = 0;
                massShiftsPSM = Arrays.copyOf(sp.massOffsets, sp.massOffsets.length);
                Arrays.sort(massShiftsPSM);
                offsetHitCounts = new int[massShiftsPSM.length];

                countTopHitsPerOffset(sp, spectrumResults, sp.baseShifts, massShiftsPSM, offsetHitCounts, sp.dataType);
            } else {
                massBins = null;
                minPrecMassBins = 0;
                binWidth = 0;
                offsetHitCounts = null;
                massShiftsPSM = null;
            }

            // With massDiffToVarMod 1 the counts are cleared, so every mass_diff_score value is 0.
            // countTopHitsPerOffset has still run and sorted the lists.
            if (sp.massDiffToVarMod == 1) {
                if (massBins != null) {
                    Arrays.fill(massBins, 0);
                }
                if (offsetHitCounts != null) {
                    Arrays.fill(offsetHitCounts, 0);
                }
            }

            // Ion shift arrays for ScoreResult.score, built once and shared by all chunks.
            double[] nTermIonShifts = sp.massShifts(true);
            double[] cTermIonShifts = sp.massShifts(false);

            // The same filtered, key-ordered mod map that the header loops use, so the row flags
            // and the header names line up.
            TreeMap<String, Float> modMassMapS = filterModMasses(sp.modMassMap);

            // Chunking works as in writePinFile: at most eight chunks per thread, no empty chunk,
            // and no job at all when there are no spectra.
            int jobCount = Math.min(sp.numThreads * 8, sfp.numSpectra);

            List<Future<List<String>>> jobs = new ArrayList<>(jobCount);

            for (int t = 0; t < jobCount; t++) {
                final int th = t;
                jobs.add(executorService.submit(() -> {
                    int firstSpectrum = (int)((long)th * sfp.numSpectra / jobCount);
                    int lastSpectrum = (int)((long)(th + 1) * sfp.numSpectra / jobCount);

                    List<String> result = new ArrayList<>();

                    for (int i = firstSpectrum; i < lastSpectrum; i++) {
                        ArrayList<PeptideMatch> pep_matches = spectrumResults.hitsByScan[i]; // retrieve all peptide matches

                        if (pep_matches == null || pep_matches.size() == 0)
                            continue;

                        ArrayList<Integer> hitsPerScan = selectTopHits(pep_matches, sp.topN, sp.maxExpect, sp.minMatched); // top hyperscore hits for this scan

                        int numHitsPerScan = 0;
                        for (int k = 0; k < hitsPerScan.size(); k++)     // reporting hits of top hyperscores
                        {
                            int pepIndex = hitsPerScan.get(k);
                            PeptideMatch pep = pep_matches.get(pepIndex);

                            // calcnmass is peptideMass + 1.007825 + 17.002739. It is the
                            // denominator of the abs_ppm values below.
                            float calcnmass = pep.peptideMass + 1.007825F + 17.002739F;
                            float precursorMass = pep.precursorMass;
                            float curScore = pep.hyperscore;
                            // The expect value is recomputed from the ScanResult as in
                            // writePsmRows; its log10 fills log10_evalue.
                            float expect = sfp.results[i].expect(curScore, FragmentCounter.countBits(pep.modBits) > 0, pep.unshifted);
                            int num_matched_ions = pep.matchedIons;
                            int num_tol_term = pep.peptideIndex;

                            // Construct open search modified peptide
                            Float openModMass = null;
                            Integer openModPos = null;
                            if (sp.massDiffToVarMod > 0) {
                                Object[] results = resolveOpenMod(sp, pep.localization, pep_matches, pepIndex, fragmentIndex, num_tol_term);
                                openModMass = (Float)results[0];
                                openModPos = (Integer) results[1];
                            }
                            char[] seq = pep.sequence.toCharArray();
                            String modifiedPeptide = formatModifiedPeptide(seq, pep.residueMods, pep.nTermMod, pep.cTermMod, openModMass, openModPos);

                            // These three values stay 0 when spectraTable has no entry for
                            // spectrumId. They are written only in the layout with neither
                            // useMassDiffScore nor useHistogram.
                            int fragmentFoundNInternal = 0;
                            int fragmentFoundCInternal = 0;
                            double fragMassDiff = 0.0;
                            ScanRecord spectrum = spectraTable.get(pep.spectrumId);
                            if (spectrum != null) {
                                // Scores the peptide against its spectrum at charge 1, with the
                                // raw fragment tolerance and its unit. The result's matchedIons,
                                // modIons and expect fill complementary_ions, ion_series and
                                // weighted_average_abs_fragment_ppm.
                                ScoreResult.Result fragScores = ScoreResult.score(
                                        seq,
                                        pep.residueMods,
                                        pep.nTermMod,
                                        pep.cTermMod,
                                        1,
                                        nTermIonShifts,
                                        cTermIonShifts,
                                        spectrum.peakMz,
                                        spectrum.peakIntensities,
                                        sp.fragTolValue,
                                        sp.fragTolUnit,
                                        0,
                                        0
                                );
                                fragmentFoundNInternal = fragScores.matchedIons;
                                fragmentFoundCInternal = fragScores.modIons;
                                fragMassDiff = fragScores.expect;
                            }

                            // 1 for a target PSM, -1 for a decoy
                            int label = spectrumResults.proteinMap.get(pep.sequence).stream().anyMatch(prot -> !prot.protein.startsWith(sp.decoyPrefix)) ? 1 : -1;

                            StringBuilder sb = new StringBuilder();
                            sb.append(MSFragger.splitNameAndExtension(sfp.inputFile.file.getName(), false)[0]).append(".").append(sfp.results[i].scanNum)
                                    .append(".").append(sfp.results[i].scanNum).append(".").append(pep.charge).append("_")
                                    .append(numHitsPerScan + 1);
                            sb.append("\t");
                            sb.append(label);
                            sb.append("\t");
                            sb.append(sfp.results[i].scanNum);
                            sb.append("\t");
                            sb.append(precursorMass);
                            sb.append("\t");
                            sb.append(sfp.results[i].retentionTime);
                            sb.append("\t");
                            sb.append(numHitsPerScan + 1);
                            sb.append("\t");
                            // In the mass-diff layout, resolveMassOffset gives the offset nearest
                            // deltaMass, or ends the process. The isotope shift is then found on
                            // what remains, and abs_ppm is the leftover error over calcnmass +
                            // offset. With deltaMass 16.0, offset 15.9949 and shift 0, the
                            // leftover 0.0051 over 1000 gives about 5.1 ppm.
                            if (sp.useMassDiffScore && !sp.useHistogram) {
                                float massOffset = resolveMassOffset(sp.massOffsets, sp.baseShifts, (float) pep.deltaMass, true, sp.dataType);
                                int isotopeShift = nearestIsotopeShift(pep.deltaMass - massOffset,
                                        (sp.precursorTolUnits == 0 ? sp.precursorTol : sp.precursorTol * precursorMass * 1e-06) * 1.1, null);
                                sb.append(Math.abs((pep.deltaMass - massOffset - SearchParams.ISOTOPE_SPACING * isotopeShift) * 1E06 / (calcnmass + massOffset)));
                                sb.append("\t");
                                sb.append(isotopeColumns(isotopeShift));
                                sb.append("\t");
                                sb.append(countForOffset(massShiftsPSM, offsetHitCounts, massOffset));
                            } else if (sp.useHistogram) {
                                // The bin index truncates toward zero, so a value less than one
                                // bin below startMass still gives bin 0; values further out are
                                // clamped to the first or last bin. Both end bins stay 0 after
                                // smoothing, so those matches score 0. With startMass -151.5 and
                                // deltaMass 15.99, the bin is (int) 167.49 = 167.
                                int bin = (int) ((pep.deltaMass - minPrecMassBins) / binWidth);
                                if (bin < 0) {
                                    sb.append(massBins[0]);
                                } else if (bin > massBins.length - 1) {
                                    sb.append(massBins[massBins.length - 1]);
                                } else {
                                    sb.append(massBins[bin]);
                                }
                            } else {
                                // In the plain layout no offset is removed. abs_ppm is the error
                                // left after the nearest isotope multiple, divided by calcnmass
                                // and scaled by 1e6.
                                int isotopeShift = nearestIsotopeShift(pep.deltaMass,
                                        (sp.precursorTolUnits == 0 ? sp.precursorTol : sp.precursorTol * precursorMass * 1e-06) * 1.1, null);
                                sb.append(Math.abs((pep.deltaMass - SearchParams.ISOTOPE_SPACING * isotopeShift) * 1E06 / calcnmass));
                                sb.append("\t");
                                sb.append(isotopeColumns(isotopeShift));
                            }
                            sb.append("\t");
                            sb.append(Math.log10(expect));
                            sb.append("\t");
                            sb.append(curScore);                                   // hyperscore
                            sb.append("\t");

                            // delta hyperscore against the next accepted match that is not a sub- or super-sequence of the top one
                            float nextScore = 0;
                            // The search starts after this hit's own index but compares sequences
                            // with pep_matches.get(0), the list's best match, and takes the first
                            // accepted match that passes. With a best match of PEPTIDEK, a
                            // following PEPTIDE is skipped as a sub-sequence. If nothing
                            // qualifies, nextScore stays 0 and delta_hyperscore equals the
                            // hyperscore.
                            if (pepIndex < pep_matches.size() - 1) {
                                for (int j = pepIndex + 1; j < pep_matches.size(); j++) {
                                    PeptideMatch match = pep_matches.get(j);
                                    if (!isRejected(match, sp.maxExpect, sp.minMatched) && !match.sequence.contains(pep_matches.get(0).sequence)
                                            && !pep_matches.get(0).sequence.contains(match.sequence)) {
                                        nextScore = match.hyperscore;
                                        break;
                                    }
                                }
                            }
                            sb.append(curScore - nextScore);
                            sb.append("\t");
                            sb.append(num_matched_ions);

                            // Written only in the plain layout, matching that header's
                            // complementary_ions, ion_series and
                            // weighted_average_abs_fragment_ppm.
                            if (!sp.useMassDiffScore && !sp.useHistogram) {
                                sb.append("\t");
                                sb.append(fragmentFoundNInternal);
                                sb.append("\t");
                                sb.append(fragmentFoundCInternal);
                                sb.append("\t");
                                sb.append(fragMassDiff);
                            }

                            if (pep.sequence.length() < 8) {
                                sb.append("\t1\t0\t0\t0");
                            } else if (pep.sequence.length() == 8) {
                                sb.append("\t0\t1\t0\t0");
                            } else if (pep.sequence.length() < 31) {
                                sb.append("\t0\t0\t1\t0");
                            } else {
                                sb.append("\t0\t0\t0\t1");
                            }
                            sb.append("\t");
                            sb.append(fragmentIndex.peptides.numTolTerm(num_tol_term));         // number of enzymatic termini: ntt
                            sb.append("\t");
                            sb.append(fragmentIndex.peptides.missedCleavages(num_tol_term));    // number of missed cleavage: nmc
                            // charge_1 .. charge_7_or_more
                            for (int c = 0; c < 7; c++) {
                                sb.append("\t");
                                // The same one-hot as in writePinFile. The two conditions are in
                                // the other order but select the same columns.
                                if (pep.charge != c + 1 && (pep.charge <= 7 || c != 6)) {
                                    sb.append("0");
                                } else {
                                    sb.append("1");
                                }
                            }
                            Integer group = computeGroup(sp, fragmentIndex.peptides.numTolTerm(num_tol_term), spectrumResults.proteinMap, pep.sequence);
                            if (group == null) {
                                sb.append("\t0\t0\t0\t0");
                            } else if (group == 1) {
                                sb.append("\t1\t0\t0\t0");
                            } else if (group == 2) {
                                sb.append("\t0\t1\t0\t0");
                            } else if (group == 3) {
                                sb.append("\t0\t0\t1\t0");
                            } else {
                                sb.append("\t0\t0\t0\t1");
                            }

                            // mark matched modification
                            for (int mark : markMatchedMods(modifiedPeptide, modMassMapS, sp.nTermMass, sp.cTermMass, sp.nProtTermMass, sp.cProtTermMass, sp.aaDiffs)) {
                                sb.append("\t").append(mark);
                            }
                            sb.append("\t");
                            sb.append(pep.prevAa).append(".").append(modifiedPeptide).append(pep.charge).append(".").append(pep.nextAa);
                            sb.append("\t");

                            for (ProteinMatch pro : spectrumResults.proteinMap.get(pep.sequence)) {
                                sb.append(pro.protein.split("\\s")[0]);
                                sb.append(";");
                            }
                            result.add(sb.toString());

                            numHitsPerScan++;
                            if (numHitsPerScan >= sp.topN) {
                                break;
                            }
                        }
                    }

                    return result;
                }));
            }

            List<String> collected = new ArrayList<>();
            for (Future<List<String>> future : jobs) {
                collected.addAll(future.get());
            }
            
            BufferedWriter out = new BufferedWriter(new FileWriter(tsvFilePath));
            
            // Each header names exactly the columns its row layout writes. Histogram has
            // mass_diff_score and no abs_ppm or isotope columns. Mass-diff has abs_ppm, then the
            // isotope columns, then mass_diff_score. Plain adds three fragment features after
            // matched_ion_num.
            if (sp.useHistogram) {
                out.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank"
                        + "\tmass_diff_score\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num"
                        + "\tlength_7\tlength_8\tlength_9_30\tlength_31\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more"
                        + "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
                for (Map.Entry<String, Float> entry : modMassMapS.entrySet()) {
                    out.write("\t" + entry.getKey());
                }
                out.write("\tPeptide\tProteins\n");
            } else if (sp.useMassDiffScore) {
                out.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tabs_ppm"
                        + "\tisotope_error_negative\tisotope_error_0\tisotope_error_1\tisotope_error_2\tisotope_error_3_more"
                        + "\tmass_diff_score\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num"
                        + "\tlength_7\tlength_8\tlength_9_30\tlength_31\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more"
                        + "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
                for (Map.Entry<String, Float> entry : modMassMapS.entrySet()) {
                    out.write("\t" + entry.getKey());
                }
                out.write("\tPeptide\tProteins\n");
            } else {
                out.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime"
                        + "\trank\tabs_ppm\tisotope_error_negative\tisotope_error_0\tisotope_error_1\tisotope_error_2\tisotope_error_3_more"
                        + "\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num"
                        + "\tcomplementary_ions\tion_series\tweighted_average_abs_fragment_ppm"
                        + "\tlength_7\tlength_8\tlength_9_30\tlength_31\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more"
                        + "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
                for (Map.Entry<String, Float> entry : modMassMapS.entrySet()) {
                    out.write("\t" + entry.getKey());
                }
                out.write("\tPeptide\tProteins\n");
            }
            
            for (String line : collected) {
                out.write(line + "\n");
            }
            
            out.close();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    
    /**
     * Builds prefix and suffix ion ladders for the peptide. For every ladder step and every charge
     * from 1 to maxCharge, it keeps the peak that SpectrumSearcher.findMaxIndex returns within
     * tolerance. Each fragment stores the observed peak's m/z and intensity, not the computed m/z,
     * and one peak can be kept for several steps or charges.
     */
    public static List<LibraryFragment> generateFragmentIons(
            String sequence,
            float[] residueMods,
            float nTermMod,
            float cTermMod,
            int maxCharge,
            double[] nTermShifts,
            double[] cTermShifts,
            float[] peakMz,
            float[] peakIntensities,
            float tolerance) {
        char[] seq = sequence.toCharArray();
        List<LibraryFragment> frags = new ArrayList<>(2 * sequence.length());
        // For each N-terminal shift, the mass grows one residue at a time over prefixes of length
        // 1 to length - 1; the full-length ion is never tried. Residue masses are indexed by
        // letter minus 'A', so sequence letters must be upper case A to Z.
        for (double nShift : nTermShifts) {
            float mass = (float) (nTermMod + nShift);
            for (int i = 0; i < seq.length - 1; i++) {
                mass += AminoAcidMasses.residueMasses[seq[i] - 'A'] + residueMods[i];
                for (int charge = 1; charge <= maxCharge; charge++) {
                    // The target m/z is mass / charge + PROTON. A negative index means no peak
                    // matched, and nothing is added.
                    final int maxIndex = SpectrumSearcher.findMaxIndex(peakMz, peakIntensities, mass / charge + SearchParams.PROTON, tolerance);
                    if (maxIndex >= 0) {
                        // The annotation is nterm, the prefix length, '^' and the charge, so the
                        // third prefix at charge 2 is nterm3^2. writeLibraryFile parses this form
                        // with FRAGMENT_ANNOTATION_PATTERN.
                        frags.add(new LibraryFragment(peakMz[maxIndex], "nterm" + (i + 1) + '^' + charge, peakIntensities[maxIndex], charge));
                    }
                }
            }
        }
        // C-terminal ladders run from the last residue backwards over suffixes of length 1 to
        // length - 1. The number in the annotation is the suffix length, so cterm2 covers the last
        // two residues.
        for (double shift : cTermShifts) {
            float mass = (float) (cTermMod + shift);
            for (int i = seq.length - 1; i > 0; i--) {
                mass += AminoAcidMasses.residueMasses[seq[i] - 'A'] + residueMods[i];
                for (int charge = 1; charge <= maxCharge; charge++) {
                    final int maxIndex = SpectrumSearcher.findMaxIndex(peakMz, peakIntensities, mass / charge + SearchParams.PROTON, tolerance);
                    if (maxIndex >= 0) {
                        frags.add(new LibraryFragment(peakMz[maxIndex], "cterm" + (seq.length - i) + '^' + charge, peakIntensities[maxIndex], charge));
                    }
                }
            }
        }
        return frags;
    }
    
    /**
     * One-hot for the five isotope_error columns. Any negative shift goes to the first column and
     * any shift of 3 or more to the last, so -1 gives 1 0 0 0 0 and 4 gives 0 0 0 0 1.
     */
    private static String isotopeColumns(int k) {
        if (k < 0) {
            return "1\t0\t0\t0\t0";
        } else if (k == 0) {
            return "0\t1\t0\t0\t0";
        } else if (k == 1) {
            return "0\t0\t1\t0\t0";
        } else if (k == 2) {
            return "0\t0\t0\t1\t0";
        } else {
            return "0\t0\t0\t0\t1";
        }
    }
    
    /**
     * Smoothed deltaMass counts. The bin of a mass m is (int) ((m - startMass) / binWidth),
     * clamped to the array.
     */
    static class ScoreHistogram {
        
        final double[] bins;
        final double startMass;
        final double binWidth;
        
        ScoreHistogram(double[] bins, double startMass, double binWidth) {
            this.bins = bins;
            this.startMass = startMass;
            this.binWidth = binWidth;
        }
    }
    
    /**
     * Counts the top match of every spectrum that passes fixed filters (expect at most 0.01,
     * enough matched ions, positive hyperscore), binned by deltaMass. The counts are then
     * smoothed with a five-bin kernel.
     */
    private static ScoreHistogram buildScoreHistogram(SearchParams sp, SpectrumResults spectrumResults) {
        // Convolve mass diff histogram
        double[] convScore = {0.25, 0.5, 1, 0.5, 0.25};
        // convN is 2, half the kernel width. The first and last two bins never get a full window,
        // so they stay 0.
        int convN = convScore.length / 2;

        // Get limits
        double binWidth = 1;
        // The limits span all of massOffsets. The maximum starts at -100, so when every offset is
        // below -100 the upper offset used is still -100.
        float maxPBeforeCalc = -100;
        float minPBeforeCalc = Float.MAX_VALUE;
        for (float m : sp.massOffsets) {
            if (m < minPBeforeCalc) {
                minPBeforeCalc = m;
            }
            if (m > maxPBeforeCalc) {
                maxPBeforeCalc = m;
            }
        }
        double startMass;
        double endMass;
        // The range is the precursor mass window widened by the extreme offsets and 1 on each
        // side, then rounded outward and shifted by half a bin. With lower -150, upper 500 and
        // only offset 0, startMass is floor(-151) - 0.5 = -151.5 and endMass is ceil(501) + 0.5 =
        // 501.5. A precursorMassUnits other than 0 converts the limits with toDalton first.
        if (sp.precursorMassUnits == 0) { // Dalton
            startMass = Math.floor((sp.precursorMassLower + minPBeforeCalc - 1) / binWidth) * binWidth - .5f * binWidth;
            endMass = Math.ceil((sp.precursorMassUpper + maxPBeforeCalc + 1) / binWidth) * binWidth + .5f * binWidth;
        } else {
            startMass = Math.floor((SearchParams.toDalton(sp.precursorMassLower) + minPBeforeCalc - 1) / binWidth) * binWidth - .5f * binWidth;
            endMass = Math.ceil((SearchParams.toDalton(sp.precursorMassUpper) + maxPBeforeCalc + 1) / binWidth) * binWidth + .5f * binWidth;
        }
        
        // The bin count is ceil((end - start) / width) + 1, so the example range of 653 gives 654
        // bins.
        int[] preBins = new int[(int) Math.ceil((endMass - startMass) / binWidth) + 1];

        // Count top user-selected PSMs
        for (ArrayList<PeptideMatch> psms : spectrumResults.hitsByScan) {
            if (psms == null || psms.isEmpty()) {
                continue;
            }
            // Sorting each list in place also reorders hitsByScan for every later writer; they
            // sort again before reading.
            Collections.sort(psms);
            if (psms.get(0).expectValue > 0.01) {
                continue;
            }
            if (psms.get(0).matchedIons < sp.minMatched) {
                continue;
            }
            if (psms.get(0).hyperscore <= 0) {
                continue;
            }
            // Out-of-range indices are clamped into the first or last bin, and the smoothing below
            // then leaves those bins at 0.
            int bin = (int) ((psms.get(0).deltaMass - startMass) / binWidth);
            if (bin < 0) {
                preBins[0]++;
            } else if (bin > preBins.length - 1) {
                preBins[preBins.length - 1]++;
            } else {
                preBins[bin]++;
            }
        }

        // Convolve to smooth
        double[] massBins = new double[preBins.length];
        // Each inner bin gets the weighted sum of its five neighbours. A single count in bin i
        // adds 1 to bin i, 0.5 to i ± 1 and 0.25 to i ± 2.
        for (int i = convN; i < massBins.length - convN; i++) {
            for (int j = 0; j < convScore.length; j++) {
                massBins[i] += preBins[i + j - convN] * convScore[j];
            }
        }
        return new ScoreHistogram(massBins, startMass, binWidth);
    }
    
    /**
     * For each spectrum's top match that passes the same filters as buildScoreHistogram,
     * increments the count of the nearest massShiftsPSM entry. The value compared is deltaMass.
     * The lists are sorted in place.
     */
    private static void countTopHitsPerOffset(
            SearchParams sp,
            SpectrumResults spectrumResults,
            float[] baseShifts,
            float[] massShiftsPSM,
            int[] offsetHitCounts,
            int dataType) {
        
        // The allowed shifts are baseShifts for dataType 0 and otherwise zero, one and two times
        // ISOTOPE_SPACING. resolveMassOffset uses the same rule, so counting and lookup agree.
        float[] initShiftsPSM = baseShifts;
        if (dataType > 0) {
            initShiftsPSM = new float[] {0, SearchParams.ISOTOPE_SPACING, 2 * SearchParams.ISOTOPE_SPACING};
        }
        for (ArrayList<PeptideMatch> psms : spectrumResults.hitsByScan) {
            if (psms == null || psms.isEmpty()) {
                continue;
            }
            Collections.sort(psms);
            if (psms.get(0).expectValue > 0.01) {
                continue;
            }
            if (psms.get(0).matchedIons < sp.minMatched) {
                continue;
            }
            if (psms.get(0).hyperscore <= 0) {
                continue;
            }
            // The count goes to the sorted offset whose value plus some allowed shift is nearest
            // deltaMass. The process exits when no pair lies within 0.5.
            offsetHitCounts[nearestOffsetIndex(massShiftsPSM, initShiftsPSM, (float) psms.get(0).deltaMass)]++;
        }
    }
    
    /**
     * Returns the count of the sorted offset nearest massM. The writers pass the value
     * resolveMassOffset returned, which is itself an offset, so the distance is 0 and its slot is
     * found. With duplicate offsets, both here and in counting, the first slot wins.
     */
    private static int countForOffset(float[] massShifts, int[] offsetHitCounts, float massM) {
        return offsetHitCounts[nearestValueIndex(massShifts, massM)];
    }
    
    /**
     * Tries every site-and-shift pair, looking for the smallest |val - site - shift|, and returns
     * that site's index; ties keep the earlier index because the comparison is strict. With sites
     * {0, 15.9949} and shifts {0}, val 16.0 gives index 1. A best distance above 0.5 prints both
     * arrays to standard error and ends the process with exit code 1.
     */
    private static int nearestOffsetIndex(float[] sites, float[] shifts, float val) {
        float min = Float.MAX_VALUE;
        int minIndex = 0;
        for (int i = 0; i < sites.length; i++) {
            for (float shift : shifts) {
                float diff = Math.abs((float) (val - sites[i] - shift));
                if (diff < min) {
                    min = diff;
                    minIndex = i;
                }
            }
        }
        if (min > .5) {
            System.err.println("Could not find " + val + " in the list: " + Arrays.toString(sites) + " and " + Arrays.toString(shifts));
            System.exit(1);
        }
        return minIndex;
    }
    
    /**
     * The same search without shifts: sites {-1, 0, 79.97} and val 0.2 give index 1. An empty
     * sites array also exits, since min stays at Float.MAX_VALUE.
     */
    private static int nearestValueIndex(float[] sites, float val) {
        float min = Float.MAX_VALUE;
        int minIndex = 0;
        for (int i = 0; i < sites.length; i++) {
            float diff = Math.abs((float) (val - sites[i]));
            if (diff < min) {
                min = diff;
                minIndex = i;
            }
        }
        if (min > .5) {
            System.err.println("Could not find " + val + " in the list: " + Arrays.toString(sites));
            System.exit(1);
        }
        return minIndex;
    }
    
    /**
     * Builds one library entry per modified peptide and charge, keeping the best-ranked PSM across
     * all spectra, then writes one row per kept fragment. Entries come out of a HashMap, so their
     * order in the file follows hash order. The fragments of one entry keep the order
     * generateFragmentIons produced.
     */
    static void writeLibraryFile(
            String libFilePath,
            SpectrumFileProcessor sfp,
            SpectrumResults spectrumResults,
            SearchParams sp,
            Map<Integer, ScanRecord> spectraTable) {
        try {
            MassFormatter massFormat = new MassFormatter();
            Map<String, LibraryEntry> libraryMap = new HashMap<>();
            // Walks the whole hitsByScan array rather than only the first numSpectra entries as
            // the PSM writers do.
            for (int i = 0; i < spectrumResults.hitsByScan.length; i++) {
                ArrayList<PeptideMatch> pep_matches = spectrumResults.hitsByScan[i]; // retrieve all peptide matches

                if (pep_matches == null || pep_matches.size() == 0) {
                    continue;
                }

                ArrayList<Integer> hitsPerScan = selectTopHits(pep_matches, sp.topN, sp.maxExpect, sp.minMatched); // top hyperscore hits for this scan

                int numHitsPerScan = 0;
                for (Integer topIndex : hitsPerScan) {
                    PeptideMatch pep = pep_matches.get(topIndex);
                    
                    // The neutral mass is peptideMass + 1.007825 + 17.002739, and the precursor
                    // m/z is neutral / charge + PROTON. A neutral mass of 1000.0 at charge 2 gives
                    // 500.0 + PROTON.
                    float neutral = pep.peptideMass + 1.007825F + 17.002739F;
                    float precmz = (neutral / pep.charge) + SearchParams.PROTON;
                    float curScore = pep.hyperscore;
                    String peptide = formatModifiedPeptideDetailed(pep.sequence.toCharArray(), pep.residueMods, pep.nTermMod, pep.cTermMod, massFormat);
                    // isDecoy is true when no mapped protein lacks decoyPrefix, which includes a
                    // sequence with no mapped proteins. This needs proteinMap, which matchSpectra
                    // builds when the output formats contain lib.
                    boolean isDecoy = !spectrumResults.proteinMap.get(pep.sequence).stream().anyMatch(prot -> !prot.protein.startsWith(sp.decoyPrefix));
                    List<String> proteins = new ArrayList<>(1);
                    List<String> genes = new ArrayList<>(1);
                    // Proteins and genes are collected in ProteinMatch order, one gene per
                    // protein. A protein without GN= adds an empty gene, so the two ';'-joined
                    // lists stay parallel, for example P1;P2 with ;G2.
                    for (ProteinMatch protein : spectrumResults.proteinMap.get(pep.sequence)) {
                        proteins.add(protein.protein.split("\\s")[0]);
                        genes.add(extractGeneName(protein.protein));
                    }
                    // The fragments are the peaks of the matched spectrum that the peptide's ion ladders explain.
                    ScanRecord spectrum = spectraTable.get(pep.spectrumId);
                    // Uses the same tolerance conversion as writePsmRows. A missing spectrum gives
                    // an entry with no fragments, and such an entry writes no rows.
                    List<LibraryFragment> fragments = spectrum == null ? new ArrayList<>() : generateFragmentIons(pep.sequence, pep.residueMods,
                            pep.nTermMod, pep.cTermMod, sp.maxFragCharge, sp.massShifts(true), sp.massShifts(false), spectrum.peakMz,
                            spectrum.peakIntensities, (float) (sp.fragTolUnit == 1 ? SearchParams.toDalton(sp.fragTolValue) : sp.fragTolValue));

                    LibraryEntry newEntry = new LibraryEntry(
                            precmz,
                            fragments,
                            String.join(";", proteins),
                            String.join(";", genes),
                            peptide,
                            pep.charge,
                            sfp.results[i].retentionTime,
                            sfp.results[i].ionMobility,
                            curScore,
                            isDecoy);

                    // The key is the modified peptide text with the charge appended.
                    // compareByScore below 0 means the new entry ranks first: higher score, or an
                    // equal score with earlier retention time, then lower ion mobility, then key.
                    // Scores 30 and then 35 for one key keep the 35 entry.
                    final String key = peptide + pep.charge;
                    LibraryEntry oldEntry = libraryMap.get(key);
                    if (oldEntry == null || newEntry.compareByScore(oldEntry) < 0) {
                        libraryMap.put(key, newEntry);
                    }

                    numHitsPerScan++;
                    if (numHitsPerScan >= sp.topN) {
                        break;
                    }
                }
            }

            // Seventeen columns. FragmentLossType is always empty; it is written as the bare tab
            // before Score.
            BufferedWriter out = new BufferedWriter(new FileWriter(libFilePath));
            out.write("PrecursorMz"
                    + "\tProductMz"
                    + "\tAnnotation"
                    + "\tProteinId"
                    + "\tGeneName"
                    + "\tPeptideSequence"
                    + "\tModifiedPeptideSequence"
                    + "\tPrecursorCharge"
                    + "\tLibraryIntensity"
                    + "\tNormalizedRetentionTime"
                    + "\tPrecursorIonMobility"
                    + "\tFragmentType"
                    + "\tFragmentCharge"
                    + "\tFragmentSeriesNumber"
                    + "\tFragmentLossType"
                    + "\tScore"
                    + "\tDecoy\n");

            for (LibraryEntry entry : libraryMap.values()) {
                for (LibraryFragment fragment : entry.fragments) {
                    String fragmentType = "";
                    String fragmentNumber = "0";
                    String fragmentCharge = "0";
                    // Annotations of the form terminus, number and ^charge, e.g. "cterm7^2", fill
                    // FragmentType, FragmentSeriesNumber and FragmentCharge. Any other annotation is
                    // written as type y, number 0, charge 3.
                    Matcher matcher = FRAGMENT_ANNOTATION_PATTERN.matcher(fragment.annotation);
                    if (matcher.matches()) {
                        fragmentType = matcher.group(1);
                        fragmentNumber = matcher.group(2);
                        fragmentCharge = matcher.group(3);
                    } else {
                        fragmentType = "y";
                        fragmentCharge = "3";
                    }
                    // ProductMz is the observed peak m/z. PeptideSequence keeps only the letters A
                    // to Z of the modified text, and a non-positive ion mobility is written as 0.
                    // The value order must stay in step with the header above.
                    out.write(entry.precursorMz
                            + "\t" + fragment.mass
                            + "\t" + fragment.annotation
                            + "\t" + entry.proteinIds
                            + "\t" + entry.geneNames
                            + "\t" + stripNonUppercase(entry.peptide)
                            + "\t" + entry.peptide
                            + "\t" + entry.charge
                            + "\t" + fragment.intensity
                            + "\t" + entry.retentionTime
                            + "\t" + (entry.ionMobility > 0 ? entry.ionMobility : 0)
                            + "\t" + fragmentType
                            + "\t" + fragmentCharge
                            + "\t" + fragmentNumber
                            + "\t"
                            + "\t" + entry.score
                            + "\t" + entry.decoy
                            + "\n"
                    );
                }
            }
            out.close();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    
    // Adjusted position
    private static int adjustOpenModPosition(
            int pos,
            SearchParams sp,
            PeptideMatch pep,
            float openModMass) {
        // N-terminal residue
        if (pos == 0) {
            if (sp.useDetailedOffsets) {
                // Can't localize to n-term if already an added at that position
                if (sp.offsetTable.get(Math.round(openModMass * 10000))[pep.sequence.charAt(pos) - 32] > 0 && (pep.nTermRes == '-' || pep.nTermRes == 'm')) {
                    return -1;
                }
                // Can't localize to n-term if already an added at the n-term of peptide
                if (sp.offsetTable.get(Math.round(openModMass * 10000))[pep.sequence.charAt(pos) + 128 - 32] == '^') {
                    return -1;
                }
            } else {
                if (!sp.useLocalMods) {
                    return pos;
                }
                // No mod at n-term
                if ((sp.localMods[0] & 0x4) > 0) {
                    return -1;
                }
                // No mod at peptide n term
                if ((sp.localMods[0] & 0x1) > 0 && (pep.nTermRes == '-' || pep.nTermRes == 'm')) {
                    return -1;
                }
            }
        } else if (pos == pep.sequence.length() - 1) { // C-terminal residue
            if (sp.useDetailedOffsets) {
                // Can't localize to c-term if already an added at that position
                if (sp.offsetTable.get(Math.round(openModMass * 10000))[pep.sequence.charAt(pos) + 32] > 0 && pep.cTermRes == '-') {
                    return -2;
                }
                // Can't localize to c-term if already an added at the c-term of peptide
                if (sp.offsetTable.get(Math.round(openModMass * 10000))[pep.sequence.charAt(pos) + 128 + 32] == '^') {
                    return -2;
                }
            } else {
                if (!sp.useLocalMods) {
                    return pos;
                }
                // No mod at c-term
                if ((sp.localMods[0] & 0x8) > 0) {
                    return -2;
                }
                // No mod at peptide c term
                if ((sp.localMods[0] & 0x2) > 0 && pep.cTermRes == '-') {
                    return -2;
                }
            }
        }
        return pos;
    }
    
    /**
     * Picks the open modification for one match. results[0] is the mass and results[1] the
     * position (a residue index, -1 or -2). Both are null when no mass was chosen or its magnitude
     * is 0.1 or less. num_tol_term is the match's peptideIndex, used here to read its localizable
     * residues.
     */
    private static Object[] resolveOpenMod(
            SearchParams sp,
            ScanResult.ResultData localization,
            ArrayList<PeptideMatch> pep_matches,
            int index,
            FragmentIndex indexData,
            int num_tol_term) {
        
        Integer openModPos = null;
        Float openModMass = null;
        
        PeptideMatch pep = pep_matches.get(index);
        
        // With localization, the mass is localization.ptmMass, placed at the residue with the
        // highest positive position score among residues whose residueFree entry is 0. The last
        // entry of positionScores is never considered, and ties keep the earlier residue because
        // the test is strict.
        if (localization != null) {
            float bestVal = 0;
            float[] delta = localization.positionScores;
            for (int j = 0; j < delta.length - 1; j++) {
                if (delta[j] > bestVal && pep.residueFree[j] == 0) {
                    openModMass = localization.ptmMass;
                    openModPos = adjustOpenModPosition(j, sp, pep, openModMass);
                    bestVal = delta[j];
                }
            }
            // If no residue qualified, a large enough delta mass is still placed: one beyond
            // massDiffThreshold + 0.1 under useMassDiffScore, or one for which withinMassDiff is
            // false under useHistogram. It goes on the first free residue, or the first free
            // localizable one when hasDeltaMassRestriction is set. With useMassDiffScore the mass
            // is snapped to the nearest offset; otherwise the raw delta is used.
            if (openModPos == null && (sp.useMassDiffScore && Math.abs(pep.precursorMass - (pep.peptideMass + 1.007825F + 17.002739F)) > sp.massDiffThreshold + 0.1
                    || sp.useHistogram && !sp.withinMassDiff(pep.precursorMass - (pep.peptideMass + 1.007825F + 17.002739F)))) {
                if (sp.hasDeltaMassRestriction) {
                    boolean[] isLocalizable = indexData.peptides.localizable[num_tol_term];
                    for (int j = 0; j < isLocalizable.length; j++) {
                        if (isLocalizable[j] && pep.residueFree[j] == 0) {
                            openModMass = resolveMassOffset(sp.massOffsets, sp.baseShifts, pep.precursorMass - (pep.peptideMass + 1.007825F + 17.002739F), sp.useMassDiffScore, sp.dataType);
                            openModPos = adjustOpenModPosition(j, sp, pep, openModMass);
                            break;
                        }
                    }
                } else {
                    for (int j = 0; j < pep.residueFree.length; j++) {
                        if (pep.residueFree[j] == 0) {
                            openModMass = resolveMassOffset(sp.massOffsets, sp.baseShifts, pep.precursorMass - (pep.peptideMass + 1.007825F + 17.002739F), sp.useMassDiffScore, sp.dataType);
                            openModPos = adjustOpenModPosition(j, sp, pep, openModMass);
                            break;
                        }
                    }
                }
            }
        } else if (sp.useMassDiffScore && Math.abs(pep.precursorMass - (pep.peptideMass + 1.007825F + 17.002739F)) > sp.massDiffThreshold + 0.1
                || sp.useHistogram && !sp.withinMassDiff(pep.precursorMass - (pep.peptideMass + 1.007825F + 17.002739F))) {
            if (sp.hasDeltaMassRestriction) {
                boolean[] isLocalizable = indexData.peptides.localizable[num_tol_term];
                for (int j = 0; j < isLocalizable.length; j++) {
                    if (isLocalizable[j] && pep.residueFree[j] == 0) {
                        openModMass = resolveMassOffset(sp.massOffsets, sp.baseShifts, pep.precursorMass - (pep.peptideMass + 1.007825F + 17.002739F), sp.useMassDiffScore, sp.dataType);
                        openModPos = adjustOpenModPosition(j, sp, pep, openModMass);
                        break;
                    }
                }
            } else {
                for (int j = 0; j < pep.residueFree.length; j++) {
                    if (pep.residueFree[j] == 0) {
                        openModMass = resolveMassOffset(sp.massOffsets, sp.baseShifts, pep.precursorMass - (pep.peptideMass + 1.007825F + 17.002739F), sp.useMassDiffScore, sp.dataType);
                        openModPos = adjustOpenModPosition(j, sp, pep, openModMass);
                        break;
                    }
                }
            }
        }
        Object[] results = new Object[2];
        // A mass within ±0.1 is dropped together with its position, so a delta of 0.05 yields
        // {null, null} and no open modification appears in any output.
        if (openModMass != null && Math.abs(openModMass) > .1) {
            results[0] = openModMass;
            results[1] = openModPos;
        } else {
            results[0] = null;
            results[1] = null;
        }
        return results;
    }
    
    /**
     * Returns a key-sorted copy of modMassMap in which every '[' or ']' is removed together with
     * the character after it, so ab[cd becomes abd. Only keys that still contain n, c, an
     * upper-case letter, a bracket, '^' or '*' are kept. When two keys clean to the same text, the
     * one later in modMassMap's key order supplies the value.
     */
    private static TreeMap<String, Float> filterModMasses(TreeMap<String, Float> modMassMap)
    {
        TreeMap<String, Float> modMassMapS = new TreeMap<>();
        for (Map.Entry<String, Float> entry : modMassMap.entrySet())
        {
            String cleanedMod = BRACKET_PATTERN.matcher(entry.getKey()).replaceAll("");
            if (RESIDUE_PATTERN.matcher(cleanedMod).find())
            {
                modMassMapS.put(cleanedMod, entry.getValue());
            }
        }
        return modMassMapS;
    }
    
    /**
     * Returns one 0/1 flag per modMassMapS key, in key order. A flag is set when some bracketed
     * mass in curPep equals that key's mass plus the matching fixed shift, within 0.01. curPep
     * must be formatModifiedPeptide output, whose n[...], c[...] and residue[...] entries
     * MOD_ENTRY_PATTERN reads.
     */
    private static int[] markMatchedMods(
            String curPep,
            TreeMap<String, Float> modMassMapS,
            float nTermShiftOffset,
            float cTermShiftOffset,
            float nTermProtShift,
            float cTermProtShift,
            float[] aaDiffs)
    {
        String[] keys = modMassMapS.keySet().toArray(new String[0]);
        Float[] values = modMassMapS.values().toArray(new Float[0]);
        int[] isMatchedVector = new int[modMassMapS.size()];
        Matcher matcher = MOD_ENTRY_PATTERN.matcher(curPep);
        while (matcher.find()) {
            char mod = matcher.group(1).charAt(0);
            float modSum = Float.parseFloat(matcher.group(2));
            // An 'n' entry is compared with keys containing n^ (value + nTermShiftOffset) and with
            // keys containing [^ (also adding nTermProtShift). A value of 42.0106 with zero shifts
            // matches n[42.0106].
            if (mod == 'n') {
                for (int i = 0; i < values.length; i++) {
                    if (keys[i].contains("n^") && Math.abs(values[i] + nTermShiftOffset - modSum) < 0.01) {
                        isMatchedVector[i] = 1;
                    }
                    if (keys[i].contains("[^") && Math.abs(values[i] + nTermShiftOffset + nTermProtShift - modSum) < 0.01) {
                        isMatchedVector[i] = 1;
                    }
                }
            } else if (mod == 'c') {
                for (int i = 0; i < values.length; i++) {
                    if (keys[i].contains("c^") && Math.abs(values[i] + cTermShiftOffset - modSum) < 0.01) {
                        isMatchedVector[i] = 1;
                    }
                    if (keys[i].contains("]^") && Math.abs(values[i] + cTermShiftOffset + cTermProtShift - modSum) < 0.01) {
                        isMatchedVector[i] = 1;
                    }
                }
            } else {
                // Residue entries match keys that contain the letter when value + aaDiffs[letter]
                // is within 0.01 of the parsed mass; aaDiffs is indexed by character code. A key M
                // with value 15.9949, aaDiffs['M'] 0 and the entry M[15.9949] gives 1. An open
                // mass added at a residue changes the parsed sum, so that entry matches a key only
                // when the sum itself equals one.
                for (int i = 0; i < values.length; i++) {
                    if (keys[i].contains(String.valueOf(mod)) && Math.abs(values[i] + aaDiffs[mod] - modSum) < 0.01) {
                        isMatchedVector[i] = 1;
                    }
                }
            }
        }
        return isMatchedVector;
    }
    
    /**
     * Writes the pepXML modification definitions. First come fixed residue and terminal mods from
     * aaDiffs and the terminal masses, then variable mods from every mod table. Mass offsets
     * follow, either from the detailed offsets or from a '/'-separated massOffsetStr. Offsets
     * within 1e-4 of zero are skipped.
     */
    private static void writeModifications(ResultWriter writer, SearchParams sp) {
        for (int i = 0; i < 26; i++) {
            // aaDiffs is indexed by letter code, AminoAcidMasses.residueMasses by letter - 'A'.
            if (sp.aaDiffs[i + 'A'] != 0) {
                writer.beginEmptyTag("aminoacid_modification");
                writer.putAttribute("aminoacid", "" + (char) (i + 'A'));
                writer.putAttribute("massdiff", String.valueOf(sp.aaDiffs[i + 'A']));
                writer.putAttribute("mass", String.valueOf(AminoAcidMasses.residueMasses[i] + sp.aaDiffs[i + 'A']));
                writer.putAttribute("variable", "N");
                writer.writeTag();
            }
        }
        // Fixed N-terminal masses add 1.007825 to massdiff; C-terminal ones add 17.002739 and
        // 1.0072764.
        if (sp.nTermMass != 0) {
            writer.beginEmptyTag("terminal_modification");
            writer.putAttribute("terminus", "N");
            writer.putAttribute("protein_terminus", "N");
            writer.putAttribute("massdiff", String.valueOf(sp.nTermMass));
            writer.putAttribute("mass", String.valueOf(sp.nTermMass + 1.007825F));
            writer.putAttribute("variable", "N");
            writer.writeTag();
        }
        if (sp.cTermMass != 0) {
            writer.beginEmptyTag("terminal_modification");
            writer.putAttribute("terminus", "C");
            writer.putAttribute("protein_terminus", "N");
            writer.putAttribute("massdiff", String.valueOf(sp.cTermMass));
            writer.putAttribute("mass", String.valueOf(sp.cTermMass + 17.002739F + 1.0072764F));
            writer.putAttribute("variable", "N");
            writer.writeTag();
        }
        if (sp.nProtTermMass != 0) {
            writer.beginEmptyTag("terminal_modification");
            writer.putAttribute("terminus", "N");
            writer.putAttribute("protein_terminus", "Y");
            writer.putAttribute("massdiff", String.valueOf(sp.nProtTermMass));
            writer.putAttribute("mass", String.valueOf(sp.nProtTermMass + 1.007825F));
            writer.putAttribute("variable", "N");
            writer.writeTag();
        }
        if (sp.cProtTermMass != 0) {
            writer.beginEmptyTag("terminal_modification");
            writer.putAttribute("terminus", "C");
            writer.putAttribute("protein_terminus", "Y");
            writer.putAttribute("massdiff", String.valueOf(sp.cProtTermMass));
            writer.putAttribute("mass", String.valueOf(sp.cProtTermMass + 17.002739F + 1.0072764F));
            writer.putAttribute("variable", "N");
            writer.writeTag();
        }
        // Each variable mod table is written with its own mass through writeTerminalMods, so
        // modTableMasses needs one entry per table.
        for (int table = 0; table < sp.modTables.size(); table++) {
            writeTerminalMods(writer, sp, sp.modTables.get(table), sp.modTableMasses[table]);
        }
        if (sp.useDetailedOffsets) {
            for (DetailedMod offset : sp.detailedMods) {
                if (Math.abs(offset.mass) > 1e-4) {
                    // An offset without sites is listed for all 26 letters; with sites,
                    // writeTerminalMods lists only the marked ones.
                    if (!offset.hasSites) {
                        for (char aa : new char[] {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' }) {
                            writer.beginEmptyTag("aminoacid_modification");
                            writer.putAttribute("aminoacid", String.valueOf(aa));
                            writer.putAttribute("massdiff", String.valueOf(offset.mass));
                            writer.putAttribute("mass", String.valueOf(AminoAcidMasses.residueMasses[aa - 'A'] + sp.aaDiffs[aa] + offset.mass));
                            writer.putAttribute("variable", "Y");
                            writer.writeTag();
                        }
                    } else {
                        writeTerminalMods(writer, sp, offset.sites, offset.mass);
                    }
                }
            }
        } else if (sp.massOffsetStr.contains("/")) {
            // Only a massOffsetStr containing '/' is split; a single offset writes no definition
            // here. Each token goes through Float.parseFloat, so a malformed token throws
            // NumberFormatException, which the pepXML writers pass on.
            String[] offsets = sp.massOffsetStr.split("/");
            for (String massOffsetS : offsets) {
                if (Math.abs(Float.parseFloat(massOffsetS)) > 1e-4) {
                    // Without useLocalMods each offset is listed for all 26 letters; with it,
                    // offsetSiteMask selects the sites.
                    if (!sp.useLocalMods) {
                        for (char aa : new char[] {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' }) {
                            writer.beginEmptyTag("aminoacid_modification");
                            writer.putAttribute("aminoacid", String.valueOf(aa));
                            writer.putAttribute("massdiff", massOffsetS);
                            writer.putAttribute("mass", String.valueOf(AminoAcidMasses.residueMasses[aa - 'A'] + sp.aaDiffs[aa] + Float.parseFloat(massOffsetS)));
                            writer.putAttribute("variable", "Y");
                            writer.writeTag();
                        }
                    } else {
                        writeTerminalMods(writer, sp, sp.offsetSiteMask, Float.parseFloat(massOffsetS));
                    }
                }
            }
        }
    }
    
    /**
     * Writes the variable-mod definitions marked in mods for one mass. First come up to four
     * terminal entries, each present when a fixed index holds '^'. Then each letter gets one
     * aminoacid_modification when its marked positions give a nonzero mask. mods must be indexable
     * at 'Z' + 192 (282), the largest index that OFFSETS produces.
     */
    private static void writeTerminalMods(ResultWriter writer, SearchParams sp, byte[] mods, float variable) {
        if (mods[161] == '^') {
            writer.beginEmptyTag("terminal_modification");
            writer.putAttribute("terminus", "N");
            writer.putAttribute("protein_terminus", "N");
            writer.putAttribute("massdiff", String.valueOf(variable));
            // Variable terminal masses add the fixed mass of the same terminus as well as the
            // constants, e.g. variable + 1.007825 + sp.nTermMass here.
            writer.putAttribute("mass", String.valueOf(variable + 1.007825F + sp.nTermMass));
            writer.putAttribute("variable", "Y");
            writer.writeTag();
        }
        if (mods[225] == '^') {
            writer.beginEmptyTag("terminal_modification");
            writer.putAttribute("terminus", "C");
            writer.putAttribute("protein_terminus", "N");
            writer.putAttribute("massdiff", String.valueOf(variable));
            writer.putAttribute("mass", String.valueOf(variable + 17.002739F + 1.0072764F + sp.cTermMass));
            writer.putAttribute("variable", "Y");
            writer.writeTag();
        }
        if (mods[33] == '^') {
            writer.beginEmptyTag("terminal_modification");
            writer.putAttribute("terminus", "N");
            writer.putAttribute("protein_terminus", "Y");
            writer.putAttribute("massdiff", String.valueOf(variable));
            writer.putAttribute("mass", String.valueOf(variable + 1.007825F + sp.nProtTermMass));
            writer.putAttribute("variable", "Y");
            writer.writeTag();
        }
        if (mods[97] == '^') {
            writer.beginEmptyTag("terminal_modification");
            writer.putAttribute("terminus", "C");
            writer.putAttribute("protein_terminus", "Y");
            writer.putAttribute("massdiff", String.valueOf(variable));
            writer.putAttribute("mass", String.valueOf(variable + 17.002739F + 1.0072764F + sp.cProtTermMass));
            writer.putAttribute("variable", "Y");
            writer.writeTag();
        }
        for (int i = 0; i < 26; i++) {
            // Letters with zero residue mass and no fixed difference get no entry.
            if (AminoAcidMasses.residueMasses[i] == 0 && sp.aaDiffs[i + 'A'] == 0) {
                continue;
            }
            int pos = 0;
            // Bit j of pos is set when mods holds the letter itself at letter + OFFSETS[j]. A
            // match only at OFFSETS[4], which is 0, gives pos 0x10.
            for (int j = 0; j < ResultWriter.OFFSETS.length; j++) {
                if (mods['A' + i + ResultWriter.OFFSETS[j]] == 'A' + i) {
                    pos |= (1 << j);
                }
            }
            if (pos > 0) {
                writer.beginEmptyTag("aminoacid_modification");
                writer.putAttribute("aminoacid", "" + (char) (i + 'A'));
                writer.putAttribute("massdiff", String.valueOf(variable));
                writer.putAttribute("mass", String.valueOf(AminoAcidMasses.residueMasses[i] + sp.aaDiffs[i + 'A'] + variable));
                writer.putAttribute("variable", "Y");
                // With bit 0x10 set, no terminus attribute is written. Otherwise bits 0x4 and 0x8
                // give peptide_terminus n, c or nc. Only when both are clear do bits 0x1 and 0x2
                // give protein_terminus. So pos 0x5 gives peptide_terminus n, and pos 0x3 gives
                // protein_terminus nc.
                if ((pos & 0x10) == 0) {
                    if ((pos & 0xc) > 0) {
                        writer.putAttribute("peptide_terminus", (((pos & 0x4) > 0) ? "n" : "") + (((pos & 0x8) > 0) ? "c" : ""));
                    } else {
                        writer.putAttribute("protein_terminus", (((pos & 0x1) > 0) ? "n" : "") + (((pos & 0x2) > 0) ? "c" : ""));
                    }
                }
                writer.writeTag();
            }
        }
    }
    
    /**
     * The factorials 0! through 10!, indexed by j in computeExpect.
     */
    private static final int[] FACTORIALS = new int[]{1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800};
    
    /**
     * Compares the experimental means expmean[scoreRange] to expmean[i - 1] with theoretical
     * values emass * mass^j / j!, where mass scales scoreRatio[scoreRange] by the interval and the
     * charge. Both lists are normalized to sum 1, and the result is the sum of p * log10(p / q),
     * with p experimental and q theoretical; identical shapes give 0. i - scoreRange must be at
     * most 11, the length of FACTORIALS, and i equal to scoreRange gives 0.
     */
    public static double computeExpect(byte charge, int scoreRange, int i, double[] scoreRatio, float[] expmean) {
        double interval = 0.0005555555555555556d;
        double mass = (interval * scoreRatio[scoreRange]) * charge;
        double emass = Math.exp(-mass);
        
        double theorySum = 0;
        double expSum = 0;
        double sumklog = 0;
        double[] dekl = new double[2 * (i - scoreRange)];
        
        double f = 1;
        // f holds mass^j: it starts at 1 and is multiplied by mass after each step, so step j
        // divides mass^j by j!.
        for (int j = 0; j < i - scoreRange; j++) {
            double th_mean = emass * f / FACTORIALS[j];
            double ex_mean = expmean[j + scoreRange];
            // Any experimental mean below 0.00001 returns 1 at once, so no zero ever reaches the
            // logarithm.
            if (ex_mean < 0.00001f) {
                return 1;
            }
            dekl[2 * j] = th_mean;
            dekl[2 * j + 1] = ex_mean;
            
            theorySum += th_mean;
            expSum += ex_mean;
            f *= mass;
        }
        for (int j = 0; j < i - scoreRange; j++) {
            double val = dekl[2 * j] / theorySum;
            double val2 = dekl[2 * j + 1] / expSum;
            sumklog += val2 * Math.log10(val2 / val);
        }
        // A NaN result, for example from a theoretical sum that underflows to 0, is also reported
        // as 1.
        return Double.isNaN(sumklog) ? 1 : sumklog;
    }
    
    /**
     * Writes one empty parameter tag per search setting, in a fixed order, into search_summary.
     * Some entries appear only with their flag: decoy_prefix when non-null, offset-file details
     * with useDetailedOffsets, Y_type_masses, remainder masses, the diagnostic settings and the
     * second enzyme.
     */
    private static void writeParameters(ResultWriter writer, SearchParams sp) {
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "# MSFragger.build");
        writer.putAttribute("value", "MSFragger-4.3");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "database_name");
        writer.putAttribute("value", sp.databaseName);
        writer.writeTag();
        if (sp.decoyPrefix != null) {
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", "decoy_prefix");
            writer.putAttribute("value", sp.decoyPrefix);
            writer.writeTag();
        }
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "num_threads");
        writer.putAttribute("value", String.valueOf(sp.numThreads));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "precursor_mass_lower");
        writer.putAttribute("value", String.valueOf(sp.precursorMassLower));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "precursor_mass_upper");
        writer.putAttribute("value", String.valueOf(sp.precursorMassUpper));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "precursor_mass_units");
        writer.putAttribute("value", String.valueOf(sp.precursorMassUnits));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "precursor_true_tolerance");
        writer.putAttribute("value", String.valueOf(sp.precursorTol));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "data_type");
        writer.putAttribute("value", String.valueOf(sp.dataType));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "precursor_true_units");
        writer.putAttribute("value", String.valueOf(sp.precursorTolUnits));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "fragment_mass_tolerance");
        writer.putAttribute("value", String.valueOf(sp.fragTolValue));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "fragment_mass_units");
        writer.putAttribute("value", String.valueOf(sp.fragTolUnit));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "calibrate_mass");
        writer.putAttribute("value", String.valueOf(sp.calibrateMass));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "use_all_mods_in_first_search");
        writer.putAttribute("value", sp.useAllModsInFirstSearch ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "write_calibrated_mzml");
        writer.putAttribute("value", sp.writeCalibratedMzml ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "write_uncalibrated_mzml");
        writer.putAttribute("value", sp.writeUncalibratedMzml ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "write_mzbin_all");
        writer.putAttribute("value", sp.writeMzbinAll ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "isotope_error");
        writer.putAttribute("value", sp.isotopeError);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "mass_offsets");
        writer.putAttribute("value", sp.massOffsetStr);
        writer.writeTag();
        if (sp.useDetailedOffsets) {
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", "mass_offset_file");
            writer.putAttribute("value", sp.massOffsetFile);
            writer.writeTag();
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", "mass_offsets_detailed");
            writer.putAttribute("value", String.join(" / ", sp.massOffsetsDetailed));
            writer.writeTag();
        }
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "use_detailed_offsets");
        writer.putAttribute("value", sp.useDetailedOffsets ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "labile_search_mode");
        writer.putAttribute("value", String.valueOf(sp.labileSearchMode));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "restrict_deltamass_to");
        writer.putAttribute("value", sp.restrictDeltaMassTo);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "precursor_mass_mode");
        writer.putAttribute("value", String.valueOf(sp.isolationType));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "intensity_transform");
        writer.putAttribute("value", String.valueOf(sp.intensityTransform));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "activation_types");
        writer.putAttribute("value", sp.activationTypes);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "analyzer_types");
        writer.putAttribute("value", sp.analyzerTypes);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "group_variable");
        writer.putAttribute("value", "" + sp.groupVariable);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "require_precursor");
        writer.putAttribute("value", sp.requirePrecursor ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "reuse_dia_fragment_peaks");
        writer.putAttribute("value", sp.reuseDiaFragmentPeaks ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "remove_precursor_peak");
        writer.putAttribute("value", String.valueOf(sp.removePrecursorPeaks));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "remove_precursor_range");
        // With a dataType other than 0, the range is written as the text isolation window instead
        // of removePrecursorRange.
        writer.putAttribute("value", sp.dataType == 0 ? sp.removePrecursorRange : "isolation window");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "localize_delta_mass");
        writer.putAttribute("value", sp.localizeDeltaMass ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "delta_mass_exclude_ranges");
        writer.putAttribute("value", sp.deltaMassExcludeRanges);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "fragment_ion_series");
        writer.putAttribute("value", sp.fragmentIonSeries);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "ion_series_definitions");
        writer.putAttribute("value", sp.ionSeriesDefinitions);
        writer.writeTag();
        if (sp.hasYType) {
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", "Y_type_masses");
            writer.putAttribute("value", sp.yTypeMasses);
            writer.writeTag();
        }
        if (sp.hasRemainderMasses) {
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", "remainder_fragment_masses");
            writer.putAttribute("value", sp.remainderFragmentMasses);
            writer.writeTag();
        }
        if (sp.labileSearchMode != SearchParams.LabileSearchMode.OFF) {
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", "diagnostic_intensity_filter");
            writer.putAttribute("value", String.valueOf(sp.diagnosticIntensityFilter));
            writer.writeTag();
        }
        if (sp.diagnosticIntensityFilter > 0) {
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", "diagnostic_fragments");
            writer.putAttribute("value", sp.diagnosticFragments);
            writer.writeTag();
        }
        // The second enzyme's parameters are written only when exactly two enzymes are configured.
        SearchParams.Enzyme nextEnzyme = (sp.enzymes.size() == 2) ? sp.enzymes.get(1) : null;
        
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "search_enzyme_name");
        writer.putAttribute("value", sp.enzymeName);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "min_sequence_matches");
        writer.putAttribute("value", String.valueOf(sp.minSequenceMatches));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "check_spectral_files");
        writer.putAttribute("value", sp.checkSpectralFiles ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "search_enzyme_cut_1");
        writer.putAttribute("value", sp.enzymes.get(0).cut);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "search_enzyme_nocut_1");
        writer.putAttribute("value", sp.enzymes.get(0).noCut);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "num_enzyme_termini");
        writer.putAttribute("value", String.valueOf(sp.numEnzymeTermini));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "allowed_missed_cleavage_1");
        writer.putAttribute("value", String.valueOf(sp.enzymes.get(0).missedCleavages));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "search_enzyme_sense_1");
        writer.putAttribute("value", sp.enzymes.get(0).senseC ? "C" : "N");
        writer.writeTag();
        if (nextEnzyme != null) {
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", "search_enzyme_cut_2");
            writer.putAttribute("value", nextEnzyme.cut);
            writer.writeTag();
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", "search_enzyme_nocut_2");
            writer.putAttribute("value", nextEnzyme.noCut);
            writer.writeTag();
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", "allowed_missed_cleavage_2");
            writer.putAttribute("value", String.valueOf(nextEnzyme.missedCleavages));
            writer.writeTag();
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", "search_enzyme_sense_2");
            writer.putAttribute("value", nextEnzyme.senseC ? "C" : "N");
            writer.writeTag();
        }
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "clip_nTerm_M");
        writer.putAttribute("value", sp.clipNTermM ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "allow_multiple_variable_mods_on_residue");
        writer.putAttribute("value", sp.allowMultipleVariableModsOnResidue ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "max_variable_mods_per_peptide");
        writer.putAttribute("value", String.valueOf(sp.maxVariableModsPerPeptide));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "max_variable_mods_combinations");
        // maxVariableModsCombinations is written minus 1.
        writer.putAttribute("value", String.valueOf(sp.maxVariableModsCombinations - 1));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "mass_diff_to_variable_mod");
        writer.putAttribute("value", String.valueOf(sp.massDiffToVarMod));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "output_format");
        writer.putAttribute("value", sp.outputFormats);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "output_report_topN");
        writer.putAttribute("value", String.valueOf(sp.topN));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "output_max_expect");
        writer.putAttribute("value", String.valueOf(sp.maxExpect));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "report_alternative_proteins");
        writer.putAttribute("value", sp.reportAltProteins ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "override_charge");
        writer.putAttribute("value", sp.overrideCharge ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "precursor_charge");
        writer.putAttribute("value", sp.precursorChargeLow + " " + sp.precursorChargeHigh);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "digest_min_length");
        writer.putAttribute("value", String.valueOf(sp.digestMinLength));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "digest_max_length");
        writer.putAttribute("value", String.valueOf(sp.digestMaxLength));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "digest_mass_range");
        writer.putAttribute("value", sp.digestMassRangeLow + " " + sp.digestMassRangeHigh);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "max_fragment_charge");
        writer.putAttribute("value", String.valueOf(sp.maxFragCharge));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "deisotope");
        writer.putAttribute("value", String.valueOf(sp.deisotope));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "deneutralloss");
        writer.putAttribute("value", sp.deneutralloss ? "1" : "0");
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "track_zero_topN");
        writer.putAttribute("value", String.valueOf(sp.trackZeroTopN));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "zero_bin_accept_expect");
        writer.putAttribute("value", String.valueOf(sp.zeroBinAcceptExpect));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "zero_bin_mult_expect");
        writer.putAttribute("value", String.valueOf(sp.zeroBinMultExpect));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "minimum_peaks");
        writer.putAttribute("value", String.valueOf(sp.minimumPeaks));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "use_topN_peaks");
        writer.putAttribute("value", String.valueOf(sp.useTopNPeaks));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "min_fragments_modelling");
        writer.putAttribute("value", String.valueOf(sp.minFragModelling));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "min_matched_fragments");
        writer.putAttribute("value", String.valueOf(sp.minMatched));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "minimum_ratio");
        writer.putAttribute("value", String.valueOf(sp.minimumRatio));
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "clear_mz_range");
        writer.putAttribute("value", sp.clearMzLow + " " + sp.clearMzHigh);
        writer.writeTag();
        writer.beginEmptyTag("parameter");
        writer.putAttribute("name", "excluded_scan_list_file");
        writer.putAttribute("value", sp.excludedScanListFile);
        writer.writeTag();
        // Only entries whose key starts with variable_mod_ are copied. All staticMods entries are
        // written below.
        for (Map.Entry<String, String> entry : sp.variableModParams.entrySet()) {
            if (entry.getKey().startsWith("variable_mod_")) {
                writer.beginEmptyTag("parameter");
                writer.putAttribute("name", entry.getKey());
                writer.putAttribute("value", entry.getValue());
                writer.writeTag();
            }
        }
        for (Map.Entry<String, String> entry : sp.staticMods.entrySet()) {
            writer.beginEmptyTag("parameter");
            writer.putAttribute("name", entry.getKey());
            writer.putAttribute("value", entry.getValue());
            writer.writeTag();
        }
    }
    
    /**
     * Writes one line per ScanResult: scan number, mzLow, mzHigh and every count, separated by
     * spaces, through a buffer of 1 << 24 characters. try-with-resources closes the file, and
     * failures are rethrown unchanged.
     */
    static void writePeakCounts(ScanResult[] results, File outFile) {
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outFile), 1 << 24))) {
            for (ScanResult result : results) {
                out.printf("%d %f %f", result.scanNum, result.mzLow, result.mzHigh);
                for (int j = 0; j < result.counts.length; j++) {
                    out.printf(" %d", result.counts[j]);
                }
                out.print('\n');
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    
    /**
     * Scores every spectrum in parallel and keeps the accepted matches per spectrum. If
     * reportAltProteins is set, or the output formats contain pin or lib, it then maps every
     * matched sequence to all proteins containing it. hitsByScan[i] stays null for skipped
     * spectra, and proteinMap stays null otherwise.
     */
    static SpectrumResults matchSpectra(
            ExecutorService executorService,
            ScanResult[] results,
            SearchParams sp,
            FragmentIndex fragmentIndex) {
        try {
            // Match all spectra
            @SuppressWarnings("unchecked")
            ArrayList<PeptideMatch>[] hitsByScan = new ArrayList[results.length];
            List<Future<?>> jobs = new ArrayList<>(results.length);
            for (int i = 0; i < results.length; i++) {
                final int spectrumStart = i;
                // Spectra with no top scores get no job and keep a null entry. So do spectra whose
                // best key's upper 32 bits, divided by 128 in integer arithmetic, give 0, that is,
                // fall below 128.
                if (results[spectrumStart].topScores.size == 0 || (int) (results[spectrumStart].topScores.bestKey() >> 32) / 128 < 1.0F) {
                    continue;
                }
                // Each job writes only hitsByScan[spectrumStart], so no two jobs touch the same
                // array slot.
                jobs.add(executorService.submit(() -> {

                        // Load all data for the spectrum
                        results[spectrumStart].finalizeScores();

                    // Construct spectral peptide objects
                    HashSet<Long> spectralPeaks = new HashSet<Long>();
                        ArrayList<PeptideMatch> matchesPerScan = new ArrayList<PeptideMatch>();

                        // Secondary scores become matches first, with true as the seventh
                        // constructor argument. Their keys are recorded so that the same key in
                        // topScores is not added a second time.
                        if (results[spectrumStart].secondaryScores != null) {
                            while (results[spectrumStart].secondaryScores.size > 0) {
                                long key = results[spectrumStart].secondaryScores.poll();
                                matchesPerScan.add(new PeptideMatch(results[spectrumStart].scanNum,
                                        results[spectrumStart].precursorMz,
                                        results[spectrumStart].charge,
                                        key,
                                    results[spectrumStart].retentionTime,
                                    results[spectrumStart].mzShift,
                                        true,
                                        sp,
                                        fragmentIndex,
                                    results[spectrumStart].resultsByKey,
                                    results[spectrumStart].scanIndex,
                                    results[spectrumStart].intensity));
                                spectralPeaks.add(key);
                            }
                        }
                        // Both queues are drained with poll, so the ScanResult's score queues are
                        // empty afterwards.
                        while (results[spectrumStart].topScores.size > 0) {
                            long key = results[spectrumStart].topScores.poll();
                            if (!spectralPeaks.contains(key)) {
                                matchesPerScan.add(new PeptideMatch(results[spectrumStart].scanNum,
                                        results[spectrumStart].precursorMz,
                                        results[spectrumStart].charge,
                                        key,
                                    results[spectrumStart].retentionTime,
                                    results[spectrumStart].mzShift,
                                        false,
                                        sp,
                                        fragmentIndex,
                                    results[spectrumStart].resultsByKey,
                                    results[spectrumStart].scanIndex,
                                    results[spectrumStart].intensity));
                            }
                        }

                    ArrayList<Float> scores = new ArrayList<Float>();
                        for (PeptideMatch pep: matchesPerScan)
                        {
                            // prepare runs before expectValue is derived from the match's
                            // hyperscore, modBits and unshifted flag.
                            pep.prepare();
                            pep.expectValue = results[spectrumStart].expect(pep.hyperscore, FragmentCounter.countBits(pep.modBits) > 0, pep.unshifted);
                        }
                        // if we have multiple matches with the same mass and
                        // sequence, only use one
                        if (sp.topN > 1 && matchesPerScan.size() > 1) {
                            // Duplicate removal runs only when topN is above 1. After sorting,
                            // each match is compared with every earlier one. It is dropped when
                            // charge, matched ions, sequence and every residue mod agree, and
                            // peptide mass and hyperscore differ by less than 1e-4 and 1e-6. The
                            // earlier match, which sorts first, is kept.
                            ArrayList<PeptideMatch> toBeRemoved = new ArrayList<>(matchesPerScan.size() - 1);

                            Collections.sort(matchesPerScan);
                            for (int aa = 1; aa < matchesPerScan.size(); ++aa) {
                                PeptideMatch firstone = matchesPerScan.get(aa);
                                for (int a = 0; a < aa; ++a) {
                                    PeptideMatch compareToMe = matchesPerScan.get(a);

                                    boolean duplicate = false;
                                    if (firstone.matchedIons == compareToMe.matchedIons
                                            && firstone.charge == compareToMe.charge
                                            && Math.abs(firstone.peptideMass - compareToMe.peptideMass) < .0001
                                            && Math.abs(firstone.hyperscore - compareToMe.hyperscore) < .000001
                                            && firstone.sequence.contentEquals(compareToMe.sequence)) {
                                        duplicate = true;
                                        // they are not duplicates if any residue mod differs
                                        for (int jk = 0; jk < firstone.residueMods.length; ++jk) {
                                            if (Math.abs(firstone.residueMods[jk] - compareToMe.residueMods[jk]) > .0001F) {
                                                duplicate = false;
                                                break;
                                            }
                                        }
                                    }

                                    // if this is a duplicate, stop comparing it to
                                    // others and move to the next
                                    if (duplicate) {
                                        toBeRemoved.add(firstone);
                                        break;
                                    }
                                }
                            }

                            matchesPerScan.removeAll(toBeRemoved);
                        }

                        // Matches that fail isRejected are dropped here, so hitsByScan holds only
                        // accepted matches, sorted best first.
                        ArrayList<PeptideMatch> filteredPeptideMatches = new ArrayList<PeptideMatch>();
                        for (PeptideMatch pep : matchesPerScan) {
                            if (!isRejected(pep, sp.maxExpect, sp.minMatched)) {
                                filteredPeptideMatches.add(pep);
                                scores.add(pep.hyperscore);
                            }
                        }

                        Collections.sort(scores);
                        Collections.sort(filteredPeptideMatches);

                    hitsByScan[spectrumStart] = filteredPeptideMatches;
                }));
            }
            // Waits for every spectrum job. A failed job's ExecutionException leaves through
            // rethrow.
            for (Future<?> job : jobs) {
                job.get();
            }
            // Match to Proteins
            TreeMultimap<String, ProteinMatch> proteinMap = null;
            if (sp.reportAltProteins || sp.outputFormats.contains("pin") || sp.outputFormats.contains("lib")) {
                Multimap<String, String> map = TreeMultimap.create();
                Arrays.stream(hitsByScan)
                        .filter(Objects::nonNull)
                        .flatMap(ArrayList::stream)
                        .forEach((PeptideMatch pep) -> {
                            map.put(pep.sequence.replace('I', 'L'), pep.sequence);
                        });

                // Match positions in this string are what isValidSpan, nameAt, residueBefore and
                // nextAt take.
                String proteinSequences = fragmentIndex.peptides.proteins.concatenated.replace('I', 'L');

                // Peptides are split into chunks the same way as spectra, at most two per thread.
                // An empty key set submits no job and leaves proteinMap empty rather than null.
                String[] peptides = map.keySet().toArray(new String[0]);
                final int targets = peptides.length;
                final int jobCount = Math.min(sp.numThreads * 2, targets);
                List<Future<TreeMultimap<String, ProteinMatch>>> futures = new ArrayList<>(jobCount);
                for (int c = 0; c < jobCount; c++) {
                    final int chunk = c;
                    futures.add(executorService.submit(() -> {
                        // Long arithmetic keeps chunk * targets from overflowing an int. 10
                        // peptides in 4 chunks give bounds 0, 2, 5, 7 and 10.
                        int chunkLow = (int) ((long) chunk * targets / jobCount);
                        int chunkHigh = (int) ((long) (chunk + 1) * targets / jobCount);
                        
                        // Each chunk builds its own Aho-Corasick trie from its peptides and scans
                        // the whole protein text once, getting every occurrence of every keyword.
                        Trie.TrieBuilder trieBuilder = Trie.builder();
                        for (int i = chunkLow; i < chunkHigh; i++) {
                            trieBuilder.addKeyword(peptides[i]);
                        }
                        Trie trie = trieBuilder.build();
                        TreeMultimap<String, ProteinMatch> localProteinMap = TreeMultimap.create();
                        
                        trie.parseText(proteinSequences, (Emit match) -> {
                            int start = match.getStart();
                            // getEnd is the index of the keyword's last character, so 1 is added
                            // to get an exclusive end.
                            int end = match.getEnd() + 1;
                            // Only count peptide matches with acceptable termini
                            if (fragmentIndex.peptides.isValidSpan(start, end)) {
                                // prevAa is residueBefore(start), with 'm' turned into 'M'. nextAa
                                // is nextAt(end). Spans that fail isValidSpan produce no
                                // ProteinMatch.
                                final ProteinMatch protmatch = new ProteinMatch(
                                        fragmentIndex.peptides.proteins.nameAt(start),
                                        start,
                                        end,
                                        fragmentIndex.peptides.spanNumTolTerm(start, end),
                                        fragmentIndex.peptides.spanMissed(start, end),
                                        fragmentIndex.peptides.residueBefore(start) == 'm' ? 'M' : fragmentIndex.peptides.residueBefore(start),
                                        fragmentIndex.peptides.nextAt(end)
                                );
                                // The match is filed under every original sequence that shares the
                                // key. TreeMultimap keeps each key's values as a sorted set
                                // ordered by ProteinMatch.compareTo, which compares names only, so
                                // a sequence found twice in one protein keeps only the first
                                // ProteinMatch.
                                for (String seq : map.get(match.getKeyword())) {
                                    localProteinMap.put(seq, protmatch);
                                }
                            }
                            return true;
                        });
                        return localProteinMap;
                    }));
                }
                // Chunk maps are merged in submission order. Each key belongs to exactly one
                // chunk, so no merge replaces a value from another chunk.
                proteinMap = TreeMultimap.create();
                for (Future<TreeMultimap<String, ProteinMatch>> future : futures) {
                    proteinMap.putAll(future.get());
                }
            }
            SpectrumResults spectrumResults = new SpectrumResults(hitsByScan, proteinMap);
            return spectrumResults;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    
    /**
     * Writes each ScanResult's counts as one tab-separated line in US-ASCII. An IOException is
     * wrapped in UncheckedIOException.
     */
    static void writeIndexLines(ScanResult[] results, Path lineFilePath) {
        try (BufferedWriter out = Files.newBufferedWriter(lineFilePath, StandardCharsets.US_ASCII)) {
            for (ScanResult result : results) {
                out.write(Arrays.stream(result.counts)
                        .mapToObj(String::valueOf)
                        .collect(Collectors.joining("\t")) + '\n');
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
    
    /**
     * Writes the pepXML preamble: the XML declaration and stylesheet line, then the opening
     * msms_pipeline_analysis and msms_run_summary tags. It also writes the sample_enzyme block and
     * the complete search_summary with database, constraints, modifications and parameters.
     * msms_run_summary and msms_pipeline_analysis stay open; the caller closes them after the
     * spectrum queries.
     */
    private static void writePepXmlHeader(
            ResultWriter writer,
            String rawName,
            String rawType,
            String pepXmlFilename,
            SearchParams sp) {
        String baseName = MSFragger.splitNameAndExtension(rawName, true)[0];
        PrintWriter out = writer.out;
        out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.print("<?xml-stylesheet type=\"text/xsl\" href=\"pepXML_std.xsl\"?>\n");
        writer.beginTag("msms_pipeline_analysis");
        // The date is local time with no zone, formatted to whole seconds with a literal T between
        // date and time.
        writer.putAttribute("date", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(LocalDateTime.now()));
        writer.putAttribute("summary_xml", pepXmlFilename);
        writer.putAttribute("xmlns", "http://regis-web.systemsbiology.net/pepXML");
        writer.putAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.putAttribute("xsi:schemaLocation", "http://sashimi.sourceforge.net/schema_revision/pepXML/pepXML_v122.xsd");
        writer.writeTag();
        writer.beginTag("msms_run_summary");
        writer.putAttribute("base_name", baseName);
        writer.putAttribute("raw_data_type", rawType);
        writer.putAttribute("raw_data", rawType);
        // The comment is added only when the extension is exactly mzBIN_calibrated.
        if (MSFragger.splitNameAndExtension(rawName, true)[1].contentEquals("mzBIN_calibrated")) {
            writer.putAttribute("comment", "This pepXML was from calibrated spectra.");
        }
        writer.writeTag();
        writer.beginTag("sample_enzyme");
        writer.putAttribute("name", sp.enzymeName);
        writer.writeTag();
        writer.beginEmptyTag("specificity");
        SearchParams.Enzyme mainEnzyme = sp.enzymes.get(0);
        writer.putAttribute("cut", mainEnzyme.cut);
        writer.putAttribute("no_cut", mainEnzyme.noCut);
        writer.putAttribute("sense", mainEnzyme.senseC ? "C" : "N");
        writer.writeTag();
        if (sp.enzymes.size() > 1) {
            SearchParams.Enzyme nextEnzyme = sp.enzymes.get(1);
            writer.beginEmptyTag("specificity");
            writer.putAttribute("cut", nextEnzyme.cut);
            writer.putAttribute("no_cut", nextEnzyme.noCut);
            writer.putAttribute("sense", nextEnzyme.senseC ? "C" : "N");
            writer.writeTag();
        }
        // sample_enzyme was opened with beginTag, so it is closed here after its one or two
        // specificity entries.
        writer.beginClosingTag("sample_enzyme");
        writer.writeTag();
        writer.beginTag("search_summary");
        writer.putAttribute("base_name", baseName);
        writer.putAttribute("search_engine", "X! Tandem");
        writer.putAttribute("search_engine_version", "MSFragger-4.3");
        writer.putAttribute("precursor_mass_type", "monoisotopic");
        writer.putAttribute("fragment_mass_type", "monoisotopic");
        writer.putAttribute("search_id", "1");
        writer.writeTag();
        writer.beginEmptyTag("search_database");
        writer.putAttribute("local_path", sp.databaseName);
        writer.putAttribute("type", "AA");
        writer.writeTag();
        writer.beginEmptyTag("enzymatic_search_constraint");
        writer.putAttribute("enzyme", "default");
        writer.putAttribute("max_num_internal_cleavages", "" + sp.enzymes.get(0).missedCleavages);
        writer.putAttribute("min_number_termini", "" + sp.numEnzymeTermini);
        writer.writeTag();
        if (sp.enzymes.size() > 1) {
            writer.beginEmptyTag("enzymatic_search_constraint");
            writer.putAttribute("enzyme", "default2");
            writer.putAttribute("max_num_internal_cleavages", "" + sp.enzymes.get(1).missedCleavages);
            writer.putAttribute("min_number_termini", "" + sp.numEnzymeTermini);
            writer.writeTag();
        }
        // Modification definitions and parameters go inside search_summary, before its closing
        // tag.
        writeModifications(writer, sp);
        writeParameters(writer, sp);
        writer.beginClosingTag("search_summary");
        writer.writeTag();
    }
    
    /**
     * Replaces & first so that the entities added by the later replacements are not escaped again;
     * a<b & c becomes a&lt;b &amp; c. Newlines and carriage returns become spaces.
     */
    private static String escapeXml(String str) {
        return str
                .replace("&", "&amp;")
                .replace(">", "&gt;")
                .replace("<", "&lt;")
                .replace("\"", "&quot;")
                .replace("\'", "&apos;")
                .replace("\n", " ")
                .replace("\r", " ");
    }
    
    /**
     * Normalizes a protein description for pepXML. Newlines and '|' become spaces, everything from
     * the first 0x01 character on is cut, and one leading '>' is dropped. For the first
     * \ModResPsi=, \ModRes=, \VariantSimple= and \VariantComplex=, the text after the '=' up to
     * the next backslash (or the end) is replaced by a short bracketed label.
     */
    private static String cleanProteinDescription(String desc) {
        desc = desc
                .replace("\n", " ")
                .replace("|", " ");
        
        int soh = desc.indexOf(0x01);
        if (soh >= 0) {
            desc = desc.substring(0, soh);
        }
        // drop a leading '>'
        if (desc.startsWith(">")) {
            desc = desc.substring(1);
        }
        
        int pos = desc.indexOf("\\ModResPsi=");
        if (pos >= 0) {
            pos += 11;
            int endpos = desc.indexOf("\\", pos);
            // The offset 11 is the length of \ModResPsi=, so abc \ModResPsi=xyz\GN=Q becomes abc
            // \ModResPsi=[PSI Mods] \GN=Q. The labels contain no backslash, so the later searches
            // still find their own end markers.
            desc = new StringBuilder(desc).replace(pos, endpos < 0 ? desc.length() : endpos, "[PSI Mods] ").toString();
        }
        
        pos = desc.indexOf("\\ModRes=");
        if (pos >= 0) {
            pos += 8;
            int endpos = desc.indexOf("\\", pos);
            desc = new StringBuilder(desc).replace(pos, endpos < 0 ? desc.length() : endpos, "[Mods] ").toString();
        }
        
        pos = desc.indexOf("\\VariantSimple=");
        if (pos >= 0) {
            pos += 15;
            int endpos = desc.indexOf("\\", pos);
            desc = new StringBuilder(desc).replace(pos, endpos < 0 ? desc.length() : endpos, "[PEFF Variants] ").toString();
        }
        
        pos = desc.indexOf("\\VariantComplex=");
        if (pos >= 0) {
            pos += 16;
            int endpos = desc.indexOf("\\", pos);
            desc = new StringBuilder(desc).replace(pos, endpos < 0 ? desc.length() : endpos, "[PEFF Variants] ").toString();
        }
        
        return desc;
    }
    
    /**
     * Writes one pepXML file: the header, then one spectrum_query per spectrum with accepted hits.
     * Each query holds a search_result with up to topN search_hit elements in best-first order.
     * The closing run and pipeline tags come last.
     */
    static void writePepXml(
            SpectrumFileProcessor sfp,
            File pepXmlFile,
            SpectrumResults spectrumResults,
            SearchParams sp,
            FragmentIndex fragmentIndex) {
        try {
            // Print results
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(pepXmlFile), 1 << 24));
            ResultWriter writer = new ResultWriter(out);
            
            writePepXmlHeader(writer, sfp.inputFile.file.getAbsolutePath(), sfp.inputFile.name, pepXmlFile.getAbsolutePath(), sp);
            
            ScanResult[] results = sfp.results;
            for (int i = 0; i < sfp.numSpectra; i++) {
                ArrayList<PeptideMatch> pep_matches = spectrumResults.hitsByScan[i]; // retrieve all peptide matches
                
                if (pep_matches == null || pep_matches.size() == 0) {
                    continue;
                }
                
                // Sorted so that index 0 is the best match. The query's precursor mass, charge and
                // uncalibrated mass come from that match and apply to every hit of the spectrum.
                Collections.sort(pep_matches);
                writer.beginTag("spectrum_query");
                writer.putAttribute("spectrum", results[i].spectrumTitle);
                // retention_time_sec is retentionTime multiplied by 60.
                writer.putAttribute("retention_time_sec", "" + (results[i].retentionTime * 60));
                writer.putAttribute("start_scan", "" + results[i].scanNum);
                writer.putAttribute("end_scan", "" + results[i].scanNum);
                if (MSFragger.writePrecursorIntensity) {
                    writer.putAttribute("precursor_intensity", String.valueOf(results[i].intensity));
                }
                if (results[i].ionMobility > 0) {
                    writer.putAttribute("ion_mobility", String.valueOf(results[i].ionMobility));
                }
                if (pep_matches.get(0).uncalibratedMass > 0) {
                    writer.putAttribute("uncalibrated_precursor_neutral_mass", String.valueOf(pep_matches.get(0).uncalibratedMass));
                }
                writer.putAttribute("spectrumNativeID", results[i].spectrumId);
                if (results[i].compVoltage != 0) {
                    writer.putAttribute("compensation_voltage", "" + results[i].compVoltage);
                }
                writer.putAttribute("precursor_neutral_mass", "" + pep_matches.get(0).precursorMass);
                writer.putAttribute("assumed_charge", "" + pep_matches.get(0).charge);
                // index is the 1-based spectrum position i + 1, not the scan number.
                writer.putAttribute("index", "" + (i + 1));
                
                writer.writeTag();
                writer.beginTag("search_result");
                writer.writeTag();
                int m;
                int hitRank = 0;
                // hitRank counts written hits, so ranks run 1, 2, 3 without gaps, unlike hit_rank
                // in the PSM table.
                ArrayList<Integer> hitsPerScan = selectTopHits(pep_matches, sp.topN, sp.maxExpect, sp.minMatched);
                for (m = 0; m < hitsPerScan.size(); m++) {
                    int matchIndex = hitsPerScan.get(m);
                    PeptideMatch pep_match = pep_matches.get(matchIndex);
                    
                    int num_tol_term = pep_match.peptideIndex;
                    int num_matched_ions = pep_match.matchedIons;
                    float hyperscore = pep_match.hyperscore;
                    
                    writer.beginTag("search_hit");
                    writer.putAttribute("hit_rank", "" + (hitRank + 1));
                    writer.putAttribute("peptide", pep_match.sequence);
                    writer.putAttribute("peptide_prev_aa", "" + pep_match.prevAa);
                    writer.putAttribute("peptide_next_aa", "" + pep_match.nextAa);
                    
                    // The main protein line is split into a name and a description at its
                    // whitespace; both are escaped before output.
                    String[] splitProtein = splitProteinLine(fragmentIndex.peptides.proteins.nameAt(pep_match.proteinIndex));
                    writer.putAttribute("protein", escapeXml(splitProtein[0]));
                    writer.putAttribute("protein_descr", escapeXml(cleanProteinDescription(splitProtein[1])));
                    
                    // Alternatives are every mapped protein except the one at proteinIndex, sorted
                    // by name. With reportAltProteins off there are none, and num_tot_proteins is
                    // 1.
                    final List<ProteinMatch> alts = sp.reportAltProteins
                            ? spectrumResults.proteinMap.get(pep_match.sequence).stream()
                            .filter(pm -> !pm.protein.equals(fragmentIndex.peptides.proteins.nameAt(pep_match.proteinIndex)))
                            .sorted()
                            .collect(Collectors.toList())
                            : new ArrayList<>(0);
                    writer.putAttribute("num_tot_proteins", String.valueOf(1 + alts.size()));
                    writer.putAttribute("num_matched_ions", "" + num_matched_ions);
                    writer.putAttribute("tot_num_ions", String.valueOf(pep_match.totalIons()));
                    
                    // Construct open search modified peptide
                    Float openModMass = null;
                    Integer openModPos = null;
                    if (sp.massDiffToVarMod > 0) {
                        Object[] values = resolveOpenMod(sp, pep_match.localization, pep_matches, matchIndex, fragmentIndex, num_tol_term);
                        openModMass = (Float)values[0];
                        openModPos = (Integer) values[1];
                    }
                    
                    // Output depending on delta mass mode
                    if (sp.massDiffToVarMod == 1 && openModMass != null) {
                        writer.putAttribute("calc_neutral_pep_mass", "" + (pep_match.peptideMass + 1.007825F + 17.002739F + openModMass));
                        double massDiff = pep_matches.get(0).precursorMass - (pep_match.peptideMass + 1.007825F + 17.002739F + openModMass);
                        writer.putAttribute("massdiff", "" + massDiff);
                    } else if (sp.massDiffToVarMod == 2 && openModMass != null) {
                        writer.putAttribute("calc_neutral_pep_mass", "" + (pep_match.peptideMass + 1.007825F + 17.002739F + openModMass));
                        double massDiff = pep_matches.get(0).precursorMass - (pep_match.peptideMass + 1.007825F + 17.002739F);
                        writer.putAttribute("massdiff", "" + massDiff);
                    } else {
                        writer.putAttribute("calc_neutral_pep_mass", "" + (pep_match.peptideMass + 1.007825F + 17.002739F));
                        double massDiff = pep_matches.get(0).precursorMass - (pep_match.peptideMass + 1.007825F + 17.002739F);
                        writer.putAttribute("massdiff", "" + massDiff);
                    }
                    
                    writer.putAttribute("num_tol_term", "" + fragmentIndex.peptides.numTolTerm(num_tol_term));
                    writer.putAttribute("num_missed_cleavages", "" + fragmentIndex.peptides.missedCleavages(num_tol_term));
                    
                    // group is written only when computeGroup returns a value.
                    Integer group = computeGroup(sp, fragmentIndex.peptides.numTolTerm(num_tol_term), spectrumResults.proteinMap, pep_match.sequence);
                    if (group != null) {
                        writer.putAttribute("group", "" + group);
                    }
                    
                    // Every hit written here passed isRejected, so is_rejected is always 0.
                    writer.putAttribute("is_rejected", "0");
                    writer.writeTag();
                    
                    for (ProteinMatch protein : alts) {
                        writer.beginEmptyTag("alternative_protein");
                        String[] altProteinSplit = splitProteinLine(protein.protein);
                        writer.putAttribute("protein", escapeXml(altProteinSplit[0]));
                        writer.putAttribute("protein_descr", escapeXml(cleanProteinDescription((altProteinSplit[1]))));
                        writer.putAttribute("num_tol_term", "" + protein.numTolTerm);
                        writer.putAttribute("peptide_prev_aa", "" + protein.prevAa);
                        writer.putAttribute("peptide_next_aa", "" + protein.nextAa);
                        writer.writeTag();
                    }
                    
                    // Any terminal mod, open modification or nonzero residue mod makes
                    // hasModifications true. Without one, no modification_info element is written.
                    boolean hasModifications = pep_match.nTermMod != 0 || pep_match.cTermMod != 0 || (sp.massDiffToVarMod > 0 && openModMass != null);
                    if (!hasModifications) {
                        for (int j = 0; j < pep_match.residueMods.length; j++) {
                            if (pep_match.residueMods[j] != 0) {
                                hasModifications = true;
                                break;
                            }
                        }
                    }
                    if (hasModifications) {
                        StringBuilder modpep = new StringBuilder();
                        if (pep_match.nTermMod != 0) {
                            // modified_peptide uses whole-number masses. An N-terminal mod adds
                            // 1.007825 before rounding, so 42.0106 gives n[43].
                            modpep.append(String.format("n[%d]", Math.round(pep_match.nTermMod + 1.007825F)));
                        }
                        if (openModMass != null && openModPos == -1) {
                            modpep.append(String.format("n[%d]", Math.round(openModMass + 1.007825F)));
                        }
                        // A residue gets brackets when its mod differs from the fixed aaDiffs
                        // value by more than 1e-4, or when it carries the open mod. A residue with
                        // only its fixed mod stays a bare letter. The bracketed value is residue
                        // mass plus residueMods, plus the open mass at openModPos, rounded to a
                        // whole number.
                        for (int j = 0; j < pep_match.residueMods.length; j++) {
                            float diff = pep_match.residueMods[j] - sp.aaDiffs[pep_match.sequence.charAt(j)];
                            if (Math.abs(diff) > 1e-4f && openModMass != null && openModPos == j) {
                                modpep.append(String.format("%c[%d]", pep_match.sequence.charAt(j), Math.round(openModMass + pep_match.residueMods[j] + AminoAcidMasses.residueMasses[pep_match.sequence.charAt(j) - 'A'])));
                            } else if (Math.abs(diff) > 1e-4f) {
                                modpep.append(String.format("%c[%d]", pep_match.sequence.charAt(j), Math.round(pep_match.residueMods[j] + AminoAcidMasses.residueMasses[pep_match.sequence.charAt(j) - 'A'])));
                            } else if (openModMass != null && openModPos == j) {
                                modpep.append(String.format("%c[%d]", pep_match.sequence.charAt(j), Math.round(openModMass + pep_match.residueMods[j] + AminoAcidMasses.residueMasses[pep_match.sequence.charAt(j) - 'A'])));
                            } else {
                                modpep.append(pep_match.sequence.charAt(j));
                            }
                        }
                        if (pep_match.cTermMod != 0) {
                            // C-terminal entries add 17.002739 and 1.0072764 before rounding.
                            modpep.append(String.format("c[%d]", Math.round(pep_match.cTermMod + 17.002739F + 1.0072764F)));
                        }
                        if (openModMass != null && openModPos == -2) {
                            modpep.append(String.format("c[%d]", Math.round(openModMass + 17.002739F + 1.0072764F)));
                        }
                        
                        writer.beginTag("modification_info");
                        if (pep_match.nTermMod != 0) {
                            // When nTermMod and an N-terminal open mod are both present, the
                            // second putAttribute replaces the first value of mod_nterm_mass. The
                            // same applies to mod_cterm_mass.
                            writer.putAttribute("mod_nterm_mass", String.valueOf(pep_match.nTermMod + 1.007825F));
                        }
                        if (openModMass != null && openModPos == -1) {
                            writer.putAttribute("mod_nterm_mass", String.valueOf(openModMass + 1.007825F));
                        }
                        if (pep_match.cTermMod != 0) {
                            writer.putAttribute("mod_cterm_mass", String.valueOf(pep_match.cTermMod + 17.002739F + 1.0072764F));
                        }
                        if (openModMass != null && openModPos == -2) {
                            writer.putAttribute("mod_cterm_mass", String.valueOf(openModMass + 17.002739F + 1.0072764F));
                        }
                        
                        writer.putAttribute("modified_peptide", modpep.toString());
                        writer.writeTag();
                        
                        // Each residue with a nonzero mod gets a mod_aminoacid_mass element. The
                        // open-mod residue gets a second element marked open search, whose mass
                        // uses aaDiffs instead of residueMods, so one position can appear twice.
                        for (int j = 0; j < pep_match.residueMods.length; j++) {
                            if (pep_match.residueMods[j] != 0) {
                                writer.beginEmptyTag("mod_aminoacid_mass");
                                writer.putAttribute("position", String.valueOf(j + 1));
                                writer.putAttribute("mass", String.valueOf(pep_match.residueMods[j] + AminoAcidMasses.residueMasses[pep_match.sequence.charAt(j) - 'A']));
                                writer.writeTag();
                            }
                            if (openModMass != null && openModPos == j) {
                                writer.beginEmptyTag("mod_aminoacid_mass");
                                writer.putAttribute("position", String.valueOf(j + 1));
                                writer.putAttribute("mass", String.valueOf(openModMass + sp.aaDiffs[pep_match.sequence.charAt(j)] + AminoAcidMasses.residueMasses[pep_match.sequence.charAt(j) - 'A']));
                                writer.putAttribute("source", "open search");
                                writer.writeTag();
                            }
                        }
                        writer.beginClosingTag("modification_info");
                        writer.writeTag();
                    }
                    
                    writer.beginEmptyTag("search_score");
                    writer.putAttribute("name", "hyperscore");
                    writer.putAttribute("value", "" + hyperscore);
                    writer.writeTag();
                    
                    writer.beginEmptyTag("search_score");
                    writer.putAttribute("name", "nextscore");
                    float next_score = 0;
                    // As in the PSM table, nextscore is the next accepted hit's hyperscore, or 0
                    // when none follows.
                    if (m + 1 < hitsPerScan.size()) {
                        next_score = pep_matches.get(hitsPerScan.get(m + 1)).hyperscore;
                    }
                    writer.putAttribute("value", "" + next_score);
                    writer.writeTag();
                    
                    // expect is recomputed from the ScanResult rather than copied from
                    // expectValue, and written in %e form, e.g. 1.234000e-05.
                    float expect = results[i].expect(hyperscore, FragmentCounter.countBits(pep_match.modBits) > 0, pep_match.unshifted);
                    writer.beginEmptyTag("search_score");
                    writer.putAttribute("name", "expect");
                    writer.putAttribute("value", String.format("%e", expect));
                    writer.writeTag();
                    
                    if (pep_match.localization != null) {
                        boolean[] residueIsModded = pep_match.localization.localized;
                        float nonZeroDeltaMassScore = pep_match.localization.scoreUnshifted;
                        float bestScore = pep_match.localization.scoreBest;
                        float secondBestScore = pep_match.localization.scoreSecond;
                        float bestLocsDeltaMass = pep_match.localization.ptmMass;
                        
                        // bestLocs lists each localized residue as its letter and 1-based
                        // position, such as M4. number_best_positions is the size of that list.
                        List<String> bestLocs = listLocalizedSites(pep_match.sequence, residueIsModded);
                        
                        writer.beginEmptyTag("ptm_result");
                        writer.putAttribute("ptm_mass", String.valueOf(bestLocsDeltaMass));
                        writer.putAttribute("localization_peptide", formatLocalizedPeptide(pep_match.sequence, residueIsModded));
                        writer.putAttribute("best_positions", String.join(";", bestLocs));
                        writer.putAttribute("number_best_positions", "" + bestLocs.size());
                        writer.putAttribute("score_all_unshifted", String.valueOf(nonZeroDeltaMassScore));
                        writer.putAttribute("score_best_position", String.valueOf(bestScore));
                        writer.putAttribute("score_second_best_position", String.valueOf(secondBestScore));
                        writer.putAttribute("score_shifted_all_positions", String.valueOf(pep_match.localization.scoreShiftedAll));
                        writer.putAttribute("position_scores", formatLocalizationScores(pep_match.sequence, pep_match.localization.positionScores));
                        writer.putAttribute("ions_all_unshifted", String.valueOf(pep_match.localization.ionsUnshifted));
                        writer.putAttribute("ions_best_position", String.valueOf(pep_match.localization.ionsBest));
                        writer.putAttribute("ions_second_best_position", String.valueOf(pep_match.localization.ionsSecond));
                        writer.putAttribute("ions_shifted_all_positions", String.valueOf(pep_match.localization.ionsShiftedAll));
                        writer.putAttribute("score_shifted_best_position", String.valueOf(pep_match.localization.scoreShiftedBest));
                        writer.putAttribute("ions_shifted_best_position", String.valueOf(pep_match.localization.ionsShiftedBest));
                        writer.putAttribute("shifted_only_position_scores", formatLocalizationScores(pep_match.sequence, pep_match.localization.shiftedOnlyScores));
                        writer.putAttribute("shifted_only_position_ions", formatPositionIons(pep_match.sequence, pep_match.localization.shiftedOnlyIons));
                        writer.writeTag();
                    }
                    
                    writer.beginClosingTag("search_hit");
                    writer.writeTag();
                    hitRank++;
                    // Stops once topN hits are written, so the extra index from selectTopHits
                    // serves only nextscore.
                    if (hitRank >= sp.topN) {
                        break;
                    }
                }
                writer.beginClosingTag("search_result");
                writer.writeTag();
                writer.beginClosingTag("spectrum_query");
                writer.writeTag();
            }
            
            // After the last spectrum, closes the two tags that writePepXmlHeader left open.
            writer.beginClosingTag("msms_run_summary");
            writer.writeTag();
            writer.beginClosingTag("msms_pipeline_analysis");
            writer.writeTag();
            
            out.close();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    
    /**
     * Writes numResults pepXML files named prefix_rank1.pepXML, prefix_rank2.pepXML and so on. The
     * k-th accepted hit of each spectrum goes to file k, in its own spectrum_query with hit_rank
     * 1. m reaches min(topN, accepted hits) - 1 and indexes writer directly, so numResults must
     * cover that range.
     */
    static void writePepXmlRanks(
            SpectrumFileProcessor sfp,
            String pepXmlFilePrefix,
            int numResults,
            SpectrumResults spectrumResults,
            SearchParams sp,
            FragmentIndex fragmentIndex) {
        try {
            // Print results
            PrintWriter[] out = new PrintWriter[numResults];
            ResultWriter[] writer = new ResultWriter[numResults];
            for (int rank = 0; rank < numResults; rank++) {
                String pepXmlFilePath = pepXmlFilePrefix + "_rank" + (rank + 1) + ".pepXML";
                out[rank] = new PrintWriter(new BufferedWriter(new FileWriter(pepXmlFilePath), 1 << 24));
                writer[rank] = new ResultWriter(out[rank]);
                writePepXmlHeader(writer[rank], sfp.inputFile.file.getAbsolutePath(), sfp.inputFile.name, pepXmlFilePath, sp);
            }
            ScanResult[] results = sfp.results;
            
            for (int i = 0; i < sfp.numSpectra; i++) {
                ArrayList<PeptideMatch> pep_matches = spectrumResults.hitsByScan[i]; // retrieve all peptide matches

                if (pep_matches == null || pep_matches.size() == 0) {
                    continue;
                }

                ArrayList<Integer> hitsPerScan = selectTopHits(pep_matches, sp.topN, sp.maxExpect, sp.minMatched);
                int m = 0;
                for (int k = 0; k < hitsPerScan.size(); k++) {
                    int matchIndex = hitsPerScan.get(k);
                    PeptideMatch pep_match = pep_matches.get(matchIndex);
                    ResultWriter w = writer[m];
                    
                    w.beginTag("spectrum_query");
                    w.putAttribute("spectrum", results[i].spectrumTitle);
                    w.putAttribute("retention_time_sec", "" + (results[i].retentionTime * 60));
                    w.putAttribute("start_scan", "" + results[i].scanNum);
                    w.putAttribute("end_scan", "" + results[i].scanNum);
                    if (MSFragger.writePrecursorIntensity) {
                        w.putAttribute("precursor_intensity", String.valueOf(results[i].intensity));
                    }
                    if (results[i].ionMobility > 0) {
                        w.putAttribute("ion_mobility", String.valueOf(results[i].ionMobility));
                    }
                    // Unlike writePepXml, precursor values, charge and uncalibrated mass come from
                    // this hit rather than from the spectrum's best match.
                    if (pep_match.uncalibratedMass > 0) {
                        w.putAttribute("uncalibrated_precursor_neutral_mass", String.valueOf(pep_match.uncalibratedMass));
                    }
                    w.putAttribute("spectrumNativeID", results[i].spectrumId);
                    if (results[i].compVoltage != 0) {
                        w.putAttribute("compensation_voltage", "" + results[i].compVoltage);
                    }
                    w.putAttribute("precursor_neutral_mass", "" + pep_match.precursorMass);
                    w.putAttribute("assumed_charge", "" + pep_match.charge);
                    w.putAttribute("index", "" + (i + 1));
                    
                    w.writeTag();
                    w.beginTag("search_result");
                    w.writeTag();
                    
                    int num_tol_term = pep_match.peptideIndex;
                    int num_matched_ions = pep_match.matchedIons;
                    float hyperscore = pep_match.hyperscore;
                    
                    w.beginTag("search_hit");
                    w.putAttribute("hit_rank", "1");
                    w.putAttribute("peptide", pep_match.sequence);
                    w.putAttribute("peptide_prev_aa", "" + pep_match.prevAa);
                    w.putAttribute("peptide_next_aa", "" + pep_match.nextAa);
                    
                    String[] splitProtein = splitProteinLine(fragmentIndex.peptides.proteins.nameAt(pep_match.proteinIndex));
                    w.putAttribute("protein", escapeXml(splitProtein[0]));
                    w.putAttribute("protein_descr", escapeXml(cleanProteinDescription(splitProtein[1])));
                    
                    final List<ProteinMatch> alts = sp.reportAltProteins
                            ? 
                            spectrumResults.proteinMap.get(pep_match.sequence).stream()
                                    .filter(pm -> !pm.protein.equals(fragmentIndex.peptides.proteins.nameAt(pep_match.proteinIndex)))
                                    .sorted()
                                    .collect(Collectors.toList())
                            : 
                            new ArrayList<>(0);
                    w.putAttribute("num_tot_proteins", String.valueOf(1 + alts.size()));
                    w.putAttribute("num_matched_ions", "" + num_matched_ions);
                    w.putAttribute("tot_num_ions", String.valueOf(pep_match.totalIons()));
                    
                    // Construct open search modified peptide
                    Float openModMass = null;
                    Integer openModPos = null;
                    if (sp.massDiffToVarMod > 0) {
                        Object[] values = resolveOpenMod(sp, pep_match.localization, pep_matches, matchIndex, fragmentIndex, num_tol_term);
                        openModMass = (Float)values[0];
                        openModPos = (Integer) values[1];
                    }
                    
                    if (sp.massDiffToVarMod == 1 && openModMass != null) {
                        w.putAttribute("calc_neutral_pep_mass", "" + (pep_match.peptideMass + 1.007825F + 17.002739F + openModMass));
                        double massDiff = pep_match.precursorMass - (pep_match.peptideMass + 1.007825F + 17.002739F + openModMass);
                        w.putAttribute("massdiff", "" + massDiff);
                    } else if (sp.massDiffToVarMod == 2 && openModMass != null) {
                        w.putAttribute("calc_neutral_pep_mass", "" + (pep_match.peptideMass + 1.007825F + 17.002739F + openModMass));
                        double massDiff = pep_match.precursorMass - (pep_match.peptideMass + 1.007825F + 17.002739F);
                        w.putAttribute("massdiff", "" + massDiff);
                    } else {
                        w.putAttribute("calc_neutral_pep_mass", "" + (pep_match.peptideMass + 1.007825F + 17.002739F));
                        double massDiff = pep_match.precursorMass - (pep_match.peptideMass + 1.007825F + 17.002739F);
                        w.putAttribute("massdiff", "" + massDiff);
                    }
                    
                    w.putAttribute("num_tol_term", "" + fragmentIndex.peptides.numTolTerm(num_tol_term));
                    w.putAttribute("num_missed_cleavages", "" + fragmentIndex.peptides.missedCleavages(num_tol_term));
                    
                    Integer group = computeGroup(sp, fragmentIndex.peptides.numTolTerm(num_tol_term), spectrumResults.proteinMap, pep_match.sequence);
                    if (group != null) {
                        w.putAttribute("group", "" + group);
                    }
                    
                    w.putAttribute("is_rejected", 0 + "");
                    w.writeTag();
                    
                    for (ProteinMatch p : alts) {
                        w.beginEmptyTag("alternative_protein");
                        String[] altProteinSplit = splitProteinLine(p.protein);
                        w.putAttribute("protein", escapeXml(altProteinSplit[0]));
                        w.putAttribute("protein_descr", escapeXml(cleanProteinDescription(altProteinSplit[1])));
                        w.putAttribute("num_tol_term", "" + p.numTolTerm);
                        w.putAttribute("peptide_prev_aa", "" + p.prevAa);
                        w.putAttribute("peptide_next_aa", "" + p.nextAa);
                        w.writeTag();
                    }
                    
                    boolean isModified = pep_match.nTermMod != 0 || pep_match.cTermMod != 0 || (sp.massDiffToVarMod > 0 && openModMass != null);
                    if (!isModified) {
                        for (int j = 0; j < pep_match.residueMods.length; j++) {
                            if (pep_match.residueMods[j] != 0) {
                                isModified = true;
                                break;
                            }
                        }
                    }
                    if (isModified) {
                        StringBuilder modpep = new StringBuilder();
                        if (pep_match.nTermMod != 0) {
                            modpep.append(String.format("n[%d]", Math.round(pep_match.nTermMod + 1.007825F)));
                        }
                        if (openModMass != null && openModPos == -1) {
                            modpep.append(String.format("n[%d]", Math.round(openModMass + 1.007825F)));
                        }
                        for (int j = 0; j < pep_match.residueMods.length; j++) {
                            float diff = pep_match.residueMods[j] - sp.aaDiffs[pep_match.sequence.charAt(j)];
                            if (Math.abs(diff) > 1e-4f && openModMass != null && openModPos == j) {
                                modpep.append(String.format("%c[%d]", pep_match.sequence.charAt(j), Math.round(openModMass + pep_match.residueMods[j] + AminoAcidMasses.residueMasses[pep_match.sequence.charAt(j) - 'A'])));
                            } else if (Math.abs(diff) > 1e-4f) {
                                modpep.append(String.format("%c[%d]", pep_match.sequence.charAt(j), Math.round(pep_match.residueMods[j] + AminoAcidMasses.residueMasses[pep_match.sequence.charAt(j) - 'A'])));
                            } else if (openModMass != null && openModPos == j) {
                                modpep.append(String.format("%c[%d]", pep_match.sequence.charAt(j), Math.round(openModMass + pep_match.residueMods[j] + AminoAcidMasses.residueMasses[pep_match.sequence.charAt(j) - 'A'])));
                            } else {
                                modpep.append(pep_match.sequence.charAt(j));
                            }
                        }
                        if (pep_match.cTermMod != 0) {
                            modpep.append(String.format("c[%d]", Math.round(pep_match.cTermMod + 17.002739F + 1.0072764F)));
                        }
                        if (openModMass != null && openModPos == -2) {
                            modpep.append(String.format("c[%d]", Math.round(openModMass + 17.002739F + 1.0072764F)));
                        }
                        
                        w.beginTag("modification_info");
                        if (pep_match.nTermMod != 0) {
                            w.putAttribute("mod_nterm_mass", String.valueOf(pep_match.nTermMod + 1.007825F));
                        }
                        if (openModMass != null && openModPos == -1) {
                            w.putAttribute("mod_nterm_mass", String.valueOf(openModMass + 1.007825F));
                        }
                        if (pep_match.cTermMod != 0) {
                            w.putAttribute("mod_cterm_mass", String.valueOf(pep_match.cTermMod + 17.002739F + 1.0072764F));
                        }
                        if (openModMass != null && openModPos == -2) {
                            w.putAttribute("mod_cterm_mass", String.valueOf(openModMass + 17.002739F + 1.0072764F));
                        }
                        
                        
                        w.putAttribute("modified_peptide", modpep.toString());
                        w.writeTag();
                        for (int j = 0; j < pep_match.residueMods.length; j++) {
                            if (pep_match.residueMods[j] != 0) {
                                w.beginEmptyTag("mod_aminoacid_mass");
                                w.putAttribute("position", j + 1 + "");
                                w.putAttribute("mass", pep_match.residueMods[j] + AminoAcidMasses.residueMasses[pep_match.sequence.charAt(j) - 'A'] + "");
                                w.writeTag();
                            }
                            if (openModMass != null && openModPos == j) {
                                w.beginEmptyTag("mod_aminoacid_mass");
                                w.putAttribute("position", j + 1 + "");
                                w.putAttribute("mass", (openModMass + sp.aaDiffs[pep_match.sequence.charAt(j)] + AminoAcidMasses.residueMasses[pep_match.sequence.charAt(j) - 'A']) + "");
                                w.putAttribute("source", "open search");
                                w.writeTag();
                            }
                        }
                        w.beginClosingTag("modification_info");
                        w.writeTag();
                    }
                    
                    w.beginEmptyTag("search_score");
                    w.putAttribute("name", "hyperscore");
                    w.putAttribute("value", "" + hyperscore);
                    w.writeTag();
                    
                    w.beginEmptyTag("search_score");
                    w.putAttribute("name", "nextscore");
                    // nextscore here is the hyperscore at index min(16, size - 1) of the sorted
                    // list. For a list of 5 matches that is the last one.
                    float next_score = pep_matches.get(Math.min(16, pep_matches.size() - 1)).hyperscore;
                    w.putAttribute("value", "" + next_score);
                    w.writeTag();
                    
                    float expect = results[i].expect(hyperscore, FragmentCounter.countBits(pep_match.modBits) > 0, pep_match.unshifted);
                    w.beginEmptyTag("search_score");
                    w.putAttribute("name", "expect");
                    w.putAttribute("value", String.format("%e", expect));
                    w.writeTag();
                    
                    if (pep_match.localization != null) {
                        boolean[] residueIsModded = pep_match.localization.localized;
                        float nonZeroDeltaMassScore = pep_match.localization.scoreUnshifted;
                        float bestScore = pep_match.localization.scoreBest;
                        float secondBestScore = pep_match.localization.scoreSecond;
                        float bestLocsDeltaMass = pep_match.localization.ptmMass;
                        
                        // This ptm_result omits best_positions and number_best_positions, which
                        // writePepXml includes.
                        w.beginEmptyTag("ptm_result");
                        w.putAttribute("ptm_mass", String.valueOf(bestLocsDeltaMass));
                        w.putAttribute("localization_peptide", formatLocalizedPeptide(pep_match.sequence, residueIsModded));
                        w.putAttribute("score_all_unshifted", String.valueOf(nonZeroDeltaMassScore));
                        w.putAttribute("score_best_position", String.valueOf(bestScore));
                        w.putAttribute("score_second_best_position", String.valueOf(secondBestScore));
                        w.putAttribute("score_shifted_all_positions", String.valueOf(pep_match.localization.scoreShiftedAll));
                        w.putAttribute("position_scores", formatLocalizationScores(pep_match.sequence, pep_match.localization.positionScores));
                        w.putAttribute("ions_all_unshifted", String.valueOf(pep_match.localization.ionsUnshifted));
                        w.putAttribute("ions_best_position", String.valueOf(pep_match.localization.ionsBest));
                        w.putAttribute("ions_second_best_position", String.valueOf(pep_match.localization.ionsSecond));
                        w.putAttribute("ions_shifted_all_positions", String.valueOf(pep_match.localization.ionsShiftedAll));
                        w.putAttribute("score_shifted_best_position", String.valueOf(pep_match.localization.scoreShiftedBest));
                        w.putAttribute("ions_shifted_best_position", String.valueOf(pep_match.localization.ionsShiftedBest));
                        w.putAttribute("shifted_only_position_scores", formatLocalizationScores(pep_match.sequence, pep_match.localization.shiftedOnlyScores));
                        w.putAttribute("shifted_only_position_ions", formatPositionIons(pep_match.sequence, pep_match.localization.shiftedOnlyIons));
                        w.writeTag();
                    }
                    
                    w.beginClosingTag("search_hit");
                    w.writeTag();
                    w.beginClosingTag("search_result");
                    w.writeTag();
                    w.beginClosingTag("spectrum_query");
                    w.writeTag();
                    
                    m++;
                    if (m >= sp.topN) {
                        break;
                    }
                }
            }
            // Every file gets its closing tags and is closed, including files that received no
            // spectrum_query.
            for (int rank = 0; rank < numResults; rank++) {
                writer[rank].beginClosingTag("msms_run_summary");
                writer[rank].writeTag();
                writer[rank].beginClosingTag("msms_pipeline_analysis");
                writer[rank].writeTag();
                out[rank].close();
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    
    /**
     * Matches one whitespace character, so splitting on it turns a run of whitespace into empty
     * tokens.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");
    
    // Automatically trims each element
    private static String[] splitProteinLine(String proteinLine) {
        // The first token is the name, and the rest, rejoined with spaces and trimmed, is the
        // description. P1  alpha beta gives P1 and alpha beta, because the empty token from the
        // double space only adds a space that the trim removes. A line with no whitespace gives
        // the whole line and an empty description.
        String[] tmp = WHITESPACE_PATTERN.split(proteinLine.trim());
        if (tmp.length < 2) {
            return new String[] {proteinLine.trim(), ""};
        }
        StringBuilder proteinDescription = new StringBuilder();
        for (int i = 1; i < tmp.length; i++) {
            proteinDescription.append(tmp[i].trim()).append(" ");
        }
        return new String[] {tmp[0].trim(), proteinDescription.toString().trim()};
    }
    
    /**
     * With useMassDiffScore, returns the massOffsets entry nearest massM after allowing
     * each shift in baseShifts (or 0, 1 and 2 times 1.0033548 for dataType above 0). It exits
     * the process when none is within 0.5. Otherwise massM comes back unchanged.
     */
    private static float resolveMassOffset(
            float[] massOffsets,
            float[] baseShifts,
            float massM,
            boolean useMassDiffScore,
            int dataType) {
        if (useMassDiffScore) {
            float[] initShiftsPSM = baseShifts;
            if (dataType > 0) {
                initShiftsPSM = new float[] {0, SearchParams.ISOTOPE_SPACING, 2 * SearchParams.ISOTOPE_SPACING};
            }
            return massOffsets[nearestOffsetIndex(massOffsets, initShiftsPSM, massM)];
        } else {
            return massM;
        }
    }
    
    /**
     * Returns the k from -6 to 6 whose k * ISOTOPE_SPACING is nearest massDiff, but only when that
     * distance is below isotopeError; otherwise it returns 0. Ties keep the smaller k. A non-null
     * calibrationFlag below 1e-6 returns 0 without searching, while null never does. A massDiff of
     * 2 * ISOTOPE_SPACING + 0.01 with isotopeError 0.044 gives 2.
     */
    private static int nearestIsotopeShift(double massDiff, double isotopeError, Float calibrationFlag) {
        if (calibrationFlag != null && calibrationFlag < 1e-6f) {
            return 0;
        } else {
            double minDist = Float.MAX_VALUE;
            int minDistIndex = 0;
            for (int i = -6; i < 7; i++) {
                double diff = Math.abs(massDiff - SearchParams.ISOTOPE_SPACING * i);
                if (diff < minDist) {
                    minDist = diff;
                    minDistIndex = i;
                }
            }
            if (minDist < isotopeError) {
                return minDistIndex;
            } else {
                return 0;
            }
        }
    }
    
    /**
     * beginTag, beginClosingTag and beginEmptyTag differ only in tagType. Each one discards the
     * attributes of the previous tag, so that tag must be written before the next begin call.
     */
    private void beginTag(String name) {
        tagType = 0;
        attributes = new HashMap<>();
        tagName = name;
    }
    
    private void beginClosingTag(String name) {
        tagType = 1;
        attributes = new HashMap<>();
        tagName = name;
    }
    
    private void beginEmptyTag(String name) {
        tagType = 2;
        attributes = new HashMap<>();
        tagName = name;
    }
    
    /**
     * Putting the same key twice keeps the last value.
     */
    private void putAttribute(String key, String val) {
        attributes.put(key, val);
    }
    
    /**
     * Prints <name a="v"> for tagType 0, </name> for 1 and <name a="v"/> for 2, each followed by a
     * newline. Values are printed as given, without escaping.
     */
    private void writeTag() {
        out.print("<");
        if (tagType == 1) {
            out.print("/");
        }
        out.print(tagName);
        for (Map.Entry<String, String> attr : attributes.entrySet()) {
            out.print(" " + attr.getKey() + "=\"" + attr.getValue() + "\"");
        }
        if (tagType == 2) {
            out.print("/");
        }
        out.print(">\n");
    }
    
    /**
     * Sorts pep_matches in place and returns the indices of at most topNCutoff + 1 accepted
     * matches, in order. The extra index lets callers read the next accepted hyperscore for their
     * last reported hit. With topN 2 and the sorted list [accepted, rejected, accepted, accepted],
     * the result is 0, 2, 3.
     */
    private static ArrayList<Integer> selectTopHits(ArrayList<PeptideMatch> pep_matches,
            int topNCutoff, double maxExpect, int minMatchPeaks) {
        Collections.sort(pep_matches);
        
        ArrayList<Integer> results = new ArrayList<>(topNCutoff + 1);
        for (int i = 0; i < pep_matches.size(); i++) {
            if (isRejected(pep_matches.get(i), maxExpect, minMatchPeaks)) {
                continue;
            }

            results.add(i);

            if (results.size() > topNCutoff) {
                break;
            }
        }
        return results;
    }
    
    /**
     * Rejects a match whose expect exceeds maxExpect, that has fewer than minMatchPeaks matched
     * ions, or whose hyperscore is 0 or less.
     */
    public static boolean isRejected(PeptideMatch pep, double maxExpect, int minMatchPeaks) {
        return pep.expectValue > maxExpect || pep.matchedIons < minMatchPeaks || pep.hyperscore <= 0;
    }
    
    /**
     * groupVariable 0 gives null. 1 gives ntt + 1, so ntt 0, 1 and 2 give groups 1, 2 and 3; ntt
     * must then parse as an integer. 2 gives the smallest PE= value among the peptide's proteins,
     * Integer.MAX_VALUE when none has one, or null when there is no proteinMap. Any other value
     * gives null.
     */
    private static Integer computeGroup(SearchParams sp, String ntt, TreeMultimap<String, ProteinMatch> proteinMap, String peptide) {
        if (sp.groupVariable == 0 || (sp.groupVariable == 2 && proteinMap == null)) {
            return null;
        } else if (sp.groupVariable == 1) {
            return Integer.parseInt(ntt) + 1;
        } else if (sp.groupVariable == 2) {
            Collection<ProteinMatch> prots = proteinMap.get(peptide);
            int min = Integer.MAX_VALUE;
            for (ProteinMatch pro : prots) {
                Matcher m = PE_PATTERN.matcher(pro.protein);
                if (m.find()) {
                    int score = Integer.parseInt(m.group(1));
                    if (score < min) {
                        min = score;
                    }
                }
            }
            return min;
        } else {
            return null;
        }
    }
    
    /**
     * MOD_ENTRY_PATTERN splits entries such as M[15.9949] or n[42.0106] into a letter and a mass.
     * filterModMasses uses the other two patterns.
     */
    private static final Pattern MOD_ENTRY_PATTERN = Pattern.compile("([ncA-Z])\\[([0-9.-]+)\\]");
    private static final Pattern BRACKET_PATTERN = Pattern.compile("[\\[\\]].");
    private static final Pattern RESIDUE_PATTERN = Pattern.compile("[ncA-Z\\[\\]^*]");
    
    /**
     * Writes the sequence with each nonzero mod as a bracketed value to four decimals: n-terminal
     * entries first, then residues, then c-terminal entries. The open mod is placed at -1, -2 or
     * its residue index; at a residue that already has a mod, the bracket holds the sum. PEPMK
     * with 15.9949 on M and no open mod gives PEPM[15.9949]K.
     */
    public static String formatModifiedPeptide(char[] seq, float[] residueMods, float nTermMod, float cTermMod, Float openModMass, Integer openModPos) {
        StringBuilder modifiedPeptide = new StringBuilder(seq.length * 2);
        if (nTermMod != 0) {
            modifiedPeptide.append(String.format("n[%.4f]", nTermMod));
        }
        if (openModMass != null && openModPos == -1) {
            modifiedPeptide.append(String.format("n[%.4f]", openModMass));
        }
        for (int j = 0; j < seq.length; j++) {
            if (residueMods[j] != 0) {
                if (openModMass != null && openModPos == j) {
                    modifiedPeptide.append(String.format("%c[%.4f]", seq[j], residueMods[j] + openModMass));
                } else {
                    modifiedPeptide.append(String.format("%c[%.4f]", seq[j], residueMods[j]));
                }
            } else {
                if (openModMass != null && openModPos == j) {
                    modifiedPeptide.append(String.format("%c[%.4f]", seq[j], openModMass));
                } else {
                    modifiedPeptide.append(seq[j]);
                }
            }
        }
        if (cTermMod != 0) {
            modifiedPeptide.append(String.format("c[%.4f]", cTermMod));
        }
        if (openModMass != null && openModPos == -2) {
            modifiedPeptide.append(String.format("c[%.4f]", openModMass));
        }
        return modifiedPeptide.toString();
    }
    
    /**
     * The same layout with parentheses and masses as formatted by MassFormatter, with no open mod.
     * writeLibraryFile uses this text as the library's modified peptide and key.
     */
    public static String formatModifiedPeptideDetailed(char[] seq, float[] residueMods, float nTermMod, float cTermMod, MassFormatter massFormat) {
        StringBuilder modifiedPeptide = new StringBuilder(seq.length * 2);
        if (nTermMod != 0) {
            modifiedPeptide.append(String.format("n(%s)", massFormat.format(nTermMod, 'n')));
        }
        for (int j = 0; j < seq.length; j++) {
            if (residueMods[j] != 0) {
                modifiedPeptide.append(String.format("%c(%s)", seq[j], massFormat.format(residueMods[j], seq[j])));
            } else {
                modifiedPeptide.append(seq[j]);
            }
        }
        if (cTermMod != 0) {
            modifiedPeptide.append(String.format("c(%s)", massFormat.format(cTermMod, 'c')));
        }
        return modifiedPeptide.toString();
    }
    
    /**
     * Reads the digits after " PE=". The leading space means a name that starts with PE= does not
     * match.
     */
    private static final Pattern PE_PATTERN = Pattern.compile(" PE=(\\d+)");
    
    /**
     * Reads the token after " GN=" up to the next whitespace.
     */
    private static final Pattern GENE_PATTERN = Pattern.compile(" GN=([^\\s]+)");
    
    private static final Pattern NON_UPPERCASE_PATTERN = Pattern.compile("[^A-Z]+");
    /**
     * Drops every character outside A to Z, so n(42.0106)PEPM(15.9949)K gives PEPMK.
     */
    private static String stripNonUppercase(String seq) {
        return NON_UPPERCASE_PATTERN.matcher(seq).replaceAll("");
    }
    
    /**
     * type, number and ^charge, e.g. "cterm7^2" gives cterm, 7 and 2.
     */
    private static final Pattern FRAGMENT_ANNOTATION_PATTERN = Pattern.compile("([a-z]+)(\\d+)\\^(\\d+)");
    
    /**
     * Returns the first GN= token, or an empty string when there is none.
     */
    private static String extractGeneName(String protein) {
        Matcher matcher = GENE_PATTERN.matcher(protein);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }
    
    /**
     * Writes each residue with its score to two decimals, so PEK with scores 0, 1.5 and 0.25 gives
     * P(0.00)E(1.50)K(0.25). positionScores needs at least one entry per residue, and any extra
     * entries are ignored. null gives an empty string.
     */
    private static String formatLocalizationScores(String peptide, float[] positionScores) {
        if (positionScores == null) {
            return "";
        }
        char[] seq = peptide.toCharArray();
        StringBuilder sb = new StringBuilder(seq.length * 2);
        for (int i = 0; i < seq.length; i++) {
            sb.append(String.format("%c(%.2f)", seq[i], positionScores[i]));
        }
        return sb.toString();
    }
    
    /**
     * The same layout with whole-number ion counts, such as P(0)E(3)K(1).
     */
    private static String formatPositionIons(String peptide, int[] ions) {
        if (ions == null) {
            return "";
        }
        char[] seq = peptide.toCharArray();
        StringBuilder sb = new StringBuilder(seq.length * 2);
        for (int i = 0; i < seq.length; i++) {
            sb.append(String.format("%c(%d)", seq[i], ions[i]));
        }
        return sb.toString();
    }
    
    /**
     * Returns an empty string unless some flag other than the last one is set. Otherwise it
     * lower-cases each flagged residue, so PEPTIDE with index 3 flagged gives PEPtIDE.
     */
    private static String formatLocalizedPeptide(String peptide, boolean[] residueIsModded) {
        boolean hasAny = false;
        for (int j = 0; j < residueIsModded.length - 1; j++) {
            if (residueIsModded[j]) {
                hasAny = true;
                break;
            }
        }
        if (!hasAny) {
            return "";
        }
        StringBuilder localizationPeptideSB = new StringBuilder();
        for (int j = 0; j < peptide.length(); j++) {
            char ch = peptide.charAt(j);
            localizationPeptideSB.append(residueIsModded[j] ? Character.toLowerCase(ch) : ch);
        }
        return localizationPeptideSB.toString();
    }
    
    /**
     * Uses the same test as formatLocalizedPeptide, then lists each flagged residue as its letter
     * and 1-based position; index 3 of PEPMK gives M4.
     */
    private static List<String> listLocalizedSites(String peptide, boolean[] residueIsModded) {
        boolean hasAny = false;
        for (int j = 0; j < residueIsModded.length - 1; j++) {
            if (residueIsModded[j]) {
                hasAny = true;
                break;
            }
        }
        if (!hasAny) {
            return new ArrayList<>(0);
        }
        List<String> bestLocs = new ArrayList<>(peptide.length());
        for (int j = 0; j < peptide.length(); j++) {
            char ch = peptide.charAt(j);
            if (residueIsModded[j]) {
                bestLocs.add(ch + String.valueOf(j + 1));
            }
        }
        return bestLocs;
    }
    
    /**
     * Throws the given Throwable unchanged. The cast to T is erased, so checked exceptions pass
     * through without being declared or wrapped. The RuntimeException return type lets callers
     * write throw rethrow(ex), so the compiler sees the branch end; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    /**
     * One occurrence of a peptide in a protein. Ordering and equality use only the protein name,
     * so TreeMultimap keeps one match per protein for a sequence and lists the proteins by name.
     */
    static class ProteinMatch implements Comparable {
        
        final String protein;
        /**
         * start and end index the I-to-L concatenated protein text; end is exclusive.
         */
        final int start;
        final int end;
        final int numTolTerm;
        final int missedCleavages;
        /**
         * The residues before and after the occurrence, taken from residueBefore and nextAt.
         */
        final char prevAa;
        final char nextAa;
        
        public ProteinMatch(String protein, int start, int end, int numTolTerm, int missedCleavages, char prevAa, char nextAa) {
            this.protein = protein;
            this.start = start;
            this.end = end;
            this.numTolTerm = numTolTerm;
            this.missedCleavages = missedCleavages;
            this.prevAa = prevAa;
            this.nextAa = nextAa;
        }
        
        public int compareByProtein(ProteinMatch pro) {
            return this.protein.compareTo(pro.protein);
        }
        
        @Override
        public boolean equals(Object other) {
            if (other instanceof ProteinMatch) {
                return this.protein.contentEquals(((ProteinMatch) other).protein);
            }
            return false;
        }
        
        @Override
        public int compareTo(Object not) {
            return this.compareByProtein((ProteinMatch) not);
        }
    }
    
    /**
     * Index offsets added to a letter's character code in writeTerminalMods. A hit at OFFSETS[j]
     * sets bit j of the position mask.
     */
    private static final int[] OFFSETS = {-32, 32, 32 + 64, 32 + 64 + 64, 0};
    
    /**
     * One library precursor with its fragments, proteins, genes, modified peptide, charge,
     * retention time, ion mobility, score and decoy flag. Ordering, equality and hashCode all use
     * score, retentionTime, ionMobility and key(), so entries that tie on all four are equal.
     */
    private static class LibraryEntry implements Comparable {
        
        final double precursorMz;
        final List<LibraryFragment> fragments;
        final String proteinIds;
        final String geneNames;
        final String peptide;
        final int charge;
        final float retentionTime;
        final float ionMobility;
        final float score;
        final boolean decoy;
        
        LibraryEntry(
                double precursorMz,
                List<LibraryFragment> fragments,
                String proteinIds,
                String geneNames,
                String peptide,
                int charge,
                float retentionTime,
                float ionMobility,
                float score,
                boolean decoy) {
            this.precursorMz = precursorMz;
            this.fragments = fragments;
            this.proteinIds = proteinIds;
            this.geneNames = geneNames;
            this.peptide = peptide;
            this.charge = charge;
            this.retentionTime = retentionTime;
            this.ionMobility = ionMobility;
            this.score = score;
            this.decoy = decoy;
        }
        
        /**
         * The peptide text with the charge appended, the same key that writeLibraryFile uses for
         * its map.
         */
        String key() {
            return peptide + charge;
        }
        
        /**
         * Negative when this entry ranks first: higher score, then lower retentionTime, then lower
         * ionMobility, then key in string order. Scores of 35 and 30 give a negative result for
         * the 35 entry.
         */
        public int compareByScore(LibraryEntry anotherEntry) {
            return ComparisonChain.start()
                    .compare(score, anotherEntry.score, Comparator.reverseOrder())
                    .compare(retentionTime, anotherEntry.retentionTime)
                    .compare(ionMobility, anotherEntry.ionMobility)
                    .compare(key(), anotherEntry.key())
                    .result();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LibraryEntry) {
                final LibraryEntry other = (LibraryEntry) obj;
                return compareByScore(other) == 0;
            } else {
                return false;
            }
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(score, retentionTime, ionMobility, key());
        }
        
        @Override
        public int compareTo(Object not) {
            return this.compareByScore((LibraryEntry) not);
        }
    }
    
    /**
     * A matched fragment peak. mass is the observed peak m/z, annotation an ion name such as
     * nterm3^2, intensity the peak intensity and charge the ion charge.
     */
    private static class LibraryFragment {
        
        final double mass;
        final String annotation;
        final double intensity;
        final int charge;

        LibraryFragment(double mass, String annotation, double intensity, int chargeState) {
            this.mass = mass;
            this.annotation = annotation;
            this.intensity = intensity;
            this.charge = chargeState;
        }

        LibraryFragment() {
            mass = 0;
            annotation = "";
            intensity = 0;
            charge = 0;
        }
    }
    
    /**
     * hitsByScan[i] holds spectrum i's accepted matches, best first, or null when the spectrum was
     * skipped. proteinMap maps each matched sequence to its proteins, or is null when
     * reportAltProteins is off and the output formats contain neither pin nor lib.
     */
    static class SpectrumResults {
        
        final ArrayList<PeptideMatch>[] hitsByScan;
        final TreeMultimap<String, ProteinMatch> proteinMap;
        
        SpectrumResults(ArrayList<PeptideMatch>[] hitsByScan, TreeMultimap<String, ProteinMatch> proteinMap) {
            this.hitsByScan = hitsByScan;
            this.proteinMap = proteinMap;
        }
    }
}
