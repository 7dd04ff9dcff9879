/*
 * Runs a fragment-index search over a list of spectral files and then post-processes each file's
 * results. The constructor builds one FragmentIndex and walks its slices in order. For each slice
 * it loads the slice, searches every file that lacks a valid fragtmp for it, writes that file's
 * fragtmp and releases the slice, so each file is revisited once per slice. Within a file, spectra
 * are split into contiguous ranges submitted to the shared executor, while the calling thread
 * polls their futures and per-task counters to print progress. After all slices,
 * writeSearchResults runs for every file and can fill a shared PeptideHit table returned by
 * getResults.
 */
package edu.umich.andykong.msfragger;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * The main class responsible for searching raw files. Allocates threads, delegates works to each thread and spawns
 * new workers before each file, and also calls the output generation operations.
 * 
 */
public class SearchRunner {

    /**
     * Stays null unless keep is true; the single table is passed to every file's
     * writeSearchResults call, and getResults returns this same reference.
     */
    private Table<String, Integer, PeptideHit> results = null;

    /**
     * Main constructor that unrolls the entire search procedure.
     *
     * @param threads Executor on which the index building and the spectrum searches are run.
     * @param params  Search parameters provided by the input/params.
     * @param files   All the spectral files to be searched.
     * @param keep    Setting this to TRUE creates the {@link #results} table, which is handed to the post-processing
     *                and can then be accessed through {@link #getResults()} method.
     * @param lowmem  Set this to true to skip printing the search parameters.
     */
    SearchRunner(ExecutorService threads, SearchParams params, ArrayList<SpectrumFile> files, boolean keep, boolean lowmem, boolean saveFullHits, boolean filterActivation) {
        // print the search parameters
        if (!lowmem) {
            printParameters(params);
        }

        // With checkSpectralFiles off, no file is inspected, rawFileLoaded stays false and 100000
        // scans are assumed.
        int maxScanCount = 0;
        boolean rawFileLoaded = false;

        // find the largest scan count and whether any input is a .raw file
        if (params.checkSpectralFiles) {
            for (SpectrumFile file : files) {
                maxScanCount = Math.max(maxScanCount, file.scanCount);
                // The suffix test is case sensitive, so only names ending exactly in ".raw" select
                // the larger estimate.
                if (file.file.getName().endsWith(".raw")) {
                    rawFileLoaded = true;
                }
            }
        } else {
            maxScanCount = 100000;
        }

        // index the fragment ions
        FragmentIndex ionIndex = new FragmentIndex(params);
        // Example: a largest file of 64000 scans gives 1024 + 64000 / 32 = 3024, or 1024 + 64000 /
        // 16 = 5024 when a .raw file is present. With checks off, 1024 + 100000 / 32 = 4149 under
        // integer division.
        int estimation;
        if (rawFileLoaded) {
            estimation = 1024 + maxScanCount / 16;
        } else {
            estimation = 1024 + maxScanCount / 32;
        }
        ionIndex.buildIndex(threads, estimation);

        // initialize the results table if necessary
        if (keep) {
            this.results = HashBasedTable.create();
        }

        // Only one slice is loaded at a time. A slice is skipped entirely when every file already
        // has a valid fragtmp for it; with an empty file list every slice is skipped.
        for (int indexSlice = 0; indexSlice < ionIndex.pieceCount; ++indexSlice) {

            // check if we've done all the searches for this slice
            boolean searchDone = true;
            // Filled by the probe loop and read by the search loop, so a file done for this slice
            // is reported and skipped while the others are searched.
            boolean[] searchDonePerFile = new boolean[files.size()];

            for (int fraggerID = 0; fraggerID < files.size(); ++fraggerID) {
                // The processor is built only to test for an existing fragtmp for this slice; the
                // file number passed is 1-based, matching the search loop.
                SpectrumFileProcessor processor = new SpectrumFileProcessor(files.get(fraggerID), params, ionIndex, fraggerID + 1, keep, saveFullHits, filterActivation);
                if (processor.isFragTmpValid(indexSlice)) {
                    searchDonePerFile[fraggerID] = true;
                } else {
                    searchDone = false;
                }
            }

            // if not, then do the search
            if (!searchDone) {
                System.out.printf("Operating on slice %d of %d: \n", indexSlice + 1, ionIndex.pieceCount);
                long indexSliceInitTime = System.currentTimeMillis();
                // The slice stays loaded across the whole file loop and is freed only by
                // releaseBins after it.
                ionIndex.loadPiece(threads, indexSlice);
                System.out.printf("\tFragment index slice generated in %.2f s\n", (System.currentTimeMillis() - indexSliceInitTime) / 1000.0);
                // One scorer per slice, built after the slice is loaded and shared by every task
                // of every file in this pass.
                ScoreFactory expectScorer = new ScoreFactory(ionIndex, params);

                // The first slice skips this call; from the second slice on, useExistingMzBin is
                // run on all files before they are processed again.
                if (indexSlice > 0) {
                    MSFragger.useExistingMzBin(files, params.numThreads, false);
                }

                for (int fileID = 0; fileID < files.size(); ++fileID) {
                    // read and prepare the file for search
                    SpectrumFileProcessor processor = new SpectrumFileProcessor(files.get(fileID), params, ionIndex, fileID + 1, keep, saveFullHits, filterActivation);
                    // A processor is still constructed for a skipped file, but nothing is loaded
                    // or written for it.
                    if (searchDonePerFile[fileID]) {
                        System.out.printf("\t%03d. %s has fragtmp, skip\n", fileID + 1, files.get(fileID).file.getName());
                    } else {
                        ArrayList<Future> futures = new ArrayList<>();
                        long fileLoadingTime = System.currentTimeMillis();
                        System.out.printf("\t%03d. %s ", fileID + 1, files.get(fileID).file.getName());

                        // The second argument is true when mass calibration is enabled with
                        // calibrateMass 1 or 2, when uncalibrated mzML is to be written for a file
                        // lacking centroid scans, or when mzBIN_all is to be written for a file
                        // lacking profile scans.
                        boolean loadSuccess = processor.process(
                                threads,
                                (params.calibrationEnabled && (params.calibrateMass == 1 || params.calibrateMass == 2))
                                        || (params.writeUncalibratedMzml && !files.get(fileID).hasCentroidScans)
                                        || (params.writeMzbinAll && !files.get(fileID).hasProfileScans),
                                true
                        );
                        if (loadSuccess) {
                            // Milliseconds times 0.001 gives seconds, for example 4500 ms printed
                            // as 4.5 s before the deisotoping time is subtracted.
                            float fileLoadingTimeElapsed = (System.currentTimeMillis() - fileLoadingTime) * 0.001F;
                            // deisotopingTime holds the deisotoping seconds, which are subtracted
                            // so they are not counted as loading time. Math.max keeps a negative
                            // value from inflating the figure.
                            System.out.printf("%.1f s", fileLoadingTimeElapsed - Math.max(0.0F, processor.deisotopingTime));
                            // The deisotoping time is shown separately only when it is positive.
                            if (processor.deisotopingTime > 0) {
                                System.out.printf(" | deisotoping %.1f s", processor.deisotopingTime);
                            }
                            System.out.println();

                            long searchTime = System.currentTimeMillis();


                            // spawn threads for all ranges to search in
                            processor.progressCounts = new int[params.numThreads * Math.max(4, 64 / params.numThreads)];

                            // At least 4 tasks per thread, and about 64 tasks in total while
                            // numThreads is 16 or less, so faster ranges free threads for slower
                            // ones.
                            final int tasksPerThread = Math.max(4, 64 / params.numThreads);
                            for (int i = 0; i < params.numThreads * tasksPerThread; ++i) {
                                final int finalI = i;
                                // The long cast keeps i times the spectrum count from overflowing
                                // int. Ranges are contiguous, and together they cover every index
                                // from 0 to size exactly once. Example: 1000 spectra and 64 tasks
                                // give task 0 the range [0, 15) and task 1 the range [15, 31).
                                // With fewer spectra than tasks, some ranges are empty.
                                final int start = (int) (((long) i) * processor.spectra.size() / (params.numThreads * tasksPerThread));
                                final int end = (int) (((long) i + 1) * processor.spectra.size() / (params.numThreads * tasksPerThread));

                                futures.add(
                                        threads.submit(
                                                () -> {
                                                    for (int i1 = start; i1 < end; ++i1) {
                                                        // Each task increments only its own slot, and it
                                                        // does so before scoring, so the counter tracks
                                                        // spectra started rather than finished.
                                                        processor.progressCounts[finalI]++;
                                                        try {
                                                            processor.prepareResult(i1, expectScorer);
                                                        } catch (Exception e) {
                                                            System.err.println("There was an error in analyzing spectrum.");
                                                            System.err.println(e.getMessage());
                                                            // A failure on any spectrum prints only the
                                                            // exception message and ends the JVM with status 1;
                                                            // the remaining tasks and the fragtmp write never
                                                            // run.
                                                            System.exit(1);
                                                        }
                                                    }
                                                }
                                        )
                                );
                            }

                            // wait for all to be done and print progress
                            int doneCount, progressSum;
                            boolean firstTime = true;
                            long lastTime = System.currentTimeMillis();

                            // The calling thread polls every 100 ms instead of blocking on one
                            // future, so it can report progress from all tasks.
                            do {
                                progressSum = doneCount = 0;
                                for (int i = 0; i < futures.size(); ++i) {
                                    if (futures.get(i).isDone()) {
                                        try {
                                            // On a completed future, get rethrows a task failure
                                            // wrapped in ExecutionException; sneakyThrow lets it
                                            // leave the constructor unchecked.
                                            futures.get(i).get();
                                        } catch (Throwable t) {
                                            throw sneakyThrow(t);
                                        }
                                        doneCount++;
                                    }
                                    // Futures were added in task order, so future i and counter i
                                    // belong to the same task. This needs futures.size() to equal
                                    // progressCounts.length.
                                    progressSum += processor.progressCounts[i];
                                }

                                // Progress prints at most about every 10 s, and always once when
                                // all tasks are done. The first print starts the line, and later
                                // prints use a carriage return to overwrite it.
                                if (System.currentTimeMillis() - lastTime > 10000 || doneCount == futures.size()) {
                                    // Example: 50000 spectra counted after 20 s gives 2500
                                    // spectra/s.
                                    double speed = progressSum / ((System.currentTimeMillis() - searchTime) * 0.001);
                                    // With zero spectra this is 0 / 0 = NaN, and Math.round of NaN
                                    // prints 0%.
                                    double percentage = (double) progressSum / processor.spectra.size();

                                    if (firstTime) {
                                        System.out.printf("\t\t[progress: %d/%d (%d%%) - %d spectra/s]", progressSum, processor.spectra.size(), Math.round(100 * percentage), Math.round(speed));
                                        firstTime = false;
                                    } else {
                                        System.out.printf("\r\t\t[progress: %d/%d (%d%%) - %d spectra/s]", progressSum, processor.spectra.size(), Math.round(100 * percentage), Math.round(speed));
                                    }

                                    lastTime = System.currentTimeMillis();
                                }

                                // The final progress line was printed in this same iteration,
                                // because doneCount equalled futures.size() above.
                                if (doneCount == futures.size()) {
                                    System.out.printf(" %.1fs", (System.currentTimeMillis() - searchTime) * 0.001);
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Throwable t) {
                                        throw sneakyThrow(t);
                                    }
                                }
                            } while (true);

                            // This is written only after every task for this file has finished; a
                            // file whose loading failed gets no fragtmp for this slice.
                            processor.writeFragTmp(indexSlice);
                            System.out.println();
                        } else {
                            // The failed file is still post-processed after the slice loop, like
                            // every other file.
                            System.out.println("Loading failed. Skip this run.");
                        }
                    }
                }

                // deallocate the index slice memory
                ionIndex.releaseBins();
            } else {
                System.out.printf("All searches done with slice %d of %d: skipping\n", indexSlice + 1, ionIndex.pieceCount);
            }
        }

        // postprocessing reads a .d input from the .mzBIN its search wrote, also with one slice
        MSFragger.useExistingMzBin(files, params.numThreads, false);

        // write out all pephits
        for (int i = 0; i < files.size(); ++i) {
            // For dataType 0 the elapsed time is appended to the same line; otherwise the name
            // ends the line and no time is printed.
            System.out.print("postprocessing " + files.get(i).file.getName() + (params.dataType == 0 ? "" : "\n"));
            long postprocessTime = System.currentTimeMillis();
            SpectrumFileProcessor processor = new SpectrumFileProcessor(files.get(i), params, ionIndex, i, keep, saveFullHits, filterActivation);
            // results is null when keep is false.
            processor.writeSearchResults(threads, results);
            if (params.dataType == 0) {
                System.out.printf(" %.1f s\n", (System.currentTimeMillis() - postprocessTime) * 0.001);
            }
        }
    }

    /**
     * The search results obtained by this class. If the constructor is called with {@code keep} set to TRUE, the
     * search results would be stored in this variable and can be accessed using this method.
     *
     * @return Previous search results in the form of {@link Table} datatype, or null if {@code keep} was FALSE.
     */
    public Table<String, Integer, PeptideHit> getResults() {
        // The live table, not a copy; it is null when keep was false.
        return this.results;
    }

    /**
     * Reports the parameters used in the search so that can be backtracked later.
     *
     * @param params search parameters to print
     */
    public static void printParameters(SearchParams params) {
        // print a list of main parameters
        StringBuilder msg = new StringBuilder();
        // Several values are derived rather than copied. When dataType is not 0, the precursor
        // mass and remove-range lines print "isolation window" text. The second enzyme block
        // appears only when exactly two enzymes exist. max_variable_mods_combinations prints the
        // stored value minus 1. enzymes must hold at least one entry, or get(0) throws
        // IndexOutOfBoundsException.
        msg.append("Parameters:" +
                "\nnum_threads = " + params.numThreads +
                "\ndatabase_name = " + params.databaseName +
                "\n" + (params.decoyPrefix == null ? "" : ("decoy_prefix = " + params.decoyPrefix + "\n")) +
                "precursor_mass_lower = " + (params.dataType == 0 ? params.precursorMassLower : "isolation window lower") +
                "\nprecursor_mass_upper = " + (params.dataType == 0 ? params.precursorMassUpper : "isolation window upper") +
                "\nprecursor_mass_units = " + (params.dataType == 0 ? params.precursorMassUnits : "isolation window") +
                "\ndata_type = " + params.dataType +
                "\nprecursor_true_tolerance = " + params.precursorTol +
                "\nprecursor_true_units = " + params.precursorTolUnits +
                "\nfragment_mass_tolerance = " + params.fragTolValue +
                "\nfragment_mass_units = " + params.fragTolUnit +
                "\ncalibrate_mass = " + params.calibrateMass +
                "\nuse_all_mods_in_first_search = " + (params.useAllModsInFirstSearch ? "1" : "0") +
                "\nwrite_calibrated_mzml = " + (params.writeCalibratedMzml ? "1" : "0") +
                "\nwrite_uncalibrated_mzml = " + (params.writeUncalibratedMzml ? "1" : "0") +
                "\nwrite_mzbin_all = " + (params.writeMzbinAll ? "1" : "0") +
                "\nisotope_error = " + params.isotopeError +
                "\nmass_offsets = " + params.massOffsetStr +
                "\n" + (params.useDetailedOffsets ? ("mass_offset_file = " + params.massOffsetFile + "\n") : "") +
                        (params.useDetailedOffsets ? ("mass_offsets_detailed = " + String.join(" / ", params.massOffsetsDetailed) + "\n") : "") +
                "use_detailed_offsets = " + (params.useDetailedOffsets ? "1" : "0") +
                "\nlabile_search_mode = " + params.labileSearchMode +
                "\nrestrict_deltamass_to = " + params.restrictDeltaMassTo +
                "\nprecursor_mass_mode = " + params.isolationType +
                "\nlocalize_delta_mass = " + (params.localizeDeltaMass ? "1" : "0") +
                "\ndelta_mass_exclude_ranges = " + params.deltaMassExcludeRanges +
                "\nfragment_ion_series = " + params.fragmentIonSeries +
                "\nion_series_definitions = " + params.ionSeriesDefinitions +
                "\n" + (params.labileSearchMode != SearchParams.LabileSearchMode.OFF ? ("diagnostic_intensity_filter = " + params.diagnosticIntensityFilter + "\n") : "") +
                (params.labileSearchMode != SearchParams.LabileSearchMode.OFF ? ("Y_type_masses = " + params.yTypeMasses + "\n") : "") +
                (params.labileSearchMode != SearchParams.LabileSearchMode.OFF ? ("diagnostic_fragments = " + params.diagnosticFragments + "\n") : "") +
                (params.hasRemainderMasses ? ("remainder_fragment_masses = " + params.remainderFragmentMasses + "\n") : "") +
                (params.glycoRts ? ("glyco_rts = " + (params.glycoRts ? "1" : "0") + "\n") : "") +
                (params.glycoRts ? ("glycan_db = " + params.glycanDatabase + "\n") : "") +
                (params.glycoRts ? ("glyco_residues_path = " + params.glycoResiduesPath + "\n") : "") +
                (params.glycoRts ? ("glyco_mods_path = " + params.glycoModsPath + "\n") : "") +
                (params.glycoRts ? ("glyco_oxonium_path = " + params.glycoOxoniumPath + "\n") : "") +
                "search_enzyme_name = " + params.enzymeName +
                "\nsearch_enzyme_sense_1 = " + (params.enzymes.get(0).senseC ? "C" : "N") +
                "\nsearch_enzyme_cut_1 = " + params.enzymes.get(0).cut +
                "\nsearch_enzyme_nocut_1 = " + params.enzymes.get(0).noCut +
                "\nallowed_missed_cleavage_1 = " + params.enzymes.get(0).missedCleavages + "\n" +
                ((params.enzymes.size() == 2) ?
                        "search_enzyme_sense_2 = " + (params.enzymes.get(1).senseC ? "C" : "N") +
                                "\nsearch_enzyme_cut_2 = " + params.enzymes.get(1).cut +
                                "\nsearch_enzyme_nocut_2 = " + params.enzymes.get(1).noCut +
                                "\nallowed_missed_cleavage_2 = " + params.enzymes.get(1).missedCleavages + "\n"
                        : "") +
                "num_enzyme_termini = " + params.numEnzymeTermini +
                "\nclip_nTerm_M = " + (params.clipNTermM ? "1" : "0") +
                "\nallow_multiple_variable_mods_on_residue = " + (params.allowMultipleVariableModsOnResidue ? "1" : "0") +
                "\nmax_variable_mods_per_peptide = " + params.maxVariableModsPerPeptide +
                "\nmax_variable_mods_combinations = " + (params.maxVariableModsCombinations - 1) +
                "\noutput_format = " + params.outputFormats +
                "\noutput_report_topN = " + params.topN +
                "\noutput_max_expect = " + params.maxExpect +
                "\nreport_alternative_proteins = " + (params.reportAltProteins ? "1" : "0") +
                "\noverride_charge = " + (params.overrideCharge ? "1" : "0") +
                "\nprecursor_charge_low = " + params.precursorChargeLow +
                "\nprecursor_charge_high = " + params.precursorChargeHigh +
                "\ndigest_min_length = " + params.digestMinLength +
                "\ndigest_max_length = " + params.digestMaxLength +
                "\ndigest_mass_range_low = " + params.digestMassRangeLow +
                "\ndigest_mass_range_high = " + params.digestMassRangeHigh +
                "\nmax_fragment_charge = " + params.maxFragCharge +
                "\ndeisotope = " + params.deisotope +
                "\ndeneutralloss = " + (params.deneutralloss ? "1" : "0") +
                "\ntrack_zero_topN = " + params.trackZeroTopN +
                "\nzero_bin_accept_expect = " + params.zeroBinAcceptExpect +
                "\nzero_bin_mult_expect = " + params.zeroBinMultExpect +
                "\nminimum_peaks = " + params.minimumPeaks +
                "\nuse_topN_peaks = " + params.useTopNPeaks +
                "\nminIonsScoring = " + params.minFragModelling +
                "\nmin_matched_fragments = " + params.minMatched +
                "\nminimum_ratio = " + params.minimumRatio +
                "\nintensity_transform = " + params.intensityTransform +
                "\nactivation_types = " + params.activationTypes +
                "\nanalyzer_types = " + params.analyzerTypes +
                "\ngroup_variable = " + params.groupVariable +
                "\nrequire_precursor = " + (params.requirePrecursor ? "1" : "0") +
                "\nreuse_dia_fragment_peaks = " + (params.reuseDiaFragmentPeaks ? "1" : "0") +
                "\nremove_precursor_peak = " + params.removePrecursorPeaks +
                "\nremove_precursor_range = " + (params.dataType == 0 ? params.removePrecursorRange : "isolation window") +
                "\nclear_mz_range_low = " + params.clearMzLow +
                "\nclear_mz_range_high = " + params.clearMzHigh +
                "\nexcluded_scan_list_file = " + params.excludedScanListFile +
                "\nmass_diff_to_variable_mod = " + params.massDiffToVarMod +
                "\nmin_sequence_matches = " + params.minSequenceMatches +
                "\ncheck_spectral_files = " + (params.checkSpectralFiles ? "1" : "0") +
                "\n");
        // print variable mods in a readable format
        for (Map.Entry<String, String> mod : params.variableModParams.entrySet()) {
            // Only variableModParams keys starting with variable_mod_ are listed, in its iteration
            // order.
            if (mod.getKey().startsWith("variable_mod_")) {
                msg.append(mod.getKey()).append(" = ").append(mod.getValue()).append("\n");
            }
        }
        // print the static mods in a readable format
        for (Map.Entry<String, String> mod : params.staticMods.entrySet()) {
            // Static mods print in the map's iteration order, one per line.
            msg.append(mod.getKey()).append(" = ");
            // Only keys starting with add_O or add_U get a trailing note naming the residue and
            // its mass.
            if (mod.getKey().startsWith("add_O")) {
                msg.append(mod.getValue()).append("  # O = pyrrolysine (237.14773 Da)");
            } else if (mod.getKey().startsWith("add_U")) {
                msg.append(mod.getValue()).append("  # U = selenocysteine (150.95363 Da)");
            } else {
                msg.append(mod.getValue());
            }
            msg.append("\n");
        }
        // The whole report is built first and printed in one call.
        System.out.print(msg);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast never checks anything and the original throwable is
        // thrown unchanged. Callers infer T as an unchecked type and need no throws clause. The
        // RuntimeException return type lets callers write throw sneakyThrow(t), so the compiler
        // sees that control ends there, although the method never returns.
        throw (T) thrown;
    }

    /**
     * Wrapper data type incorporating information about the peptides.
     */
    public static class PeptideHit implements Comparable {

        public final int scanNum;
        public final byte charge;
        public final float localFdr;
        public final Boolean isTarget;
        /**
         * The only state used by equals and hashCode, so charge, sequence and FDR play no part in
         * identity.
         */
        public final int hashKey;
        private String sequence = null;
        private float[] residueMods = null;
        private Float nTermMod = null, cTermMod = null;
        private Float precursorMass = null;
        private Float massShift = null;
        private Float expect = null;
        /**
         * Set only through setDeltaMass and kept regardless of saveFull; it is 0 until set.
         */
        private float deltaMass = 0;

        /**
         * The float mods and masses are boxed into Float fields here, but only when saveFull is
         * true.
         */
        public PeptideHit(String scanname, int scanNum, byte charge, float localFdr, String sequence, float[] residueMods, float nTermMod, float cTermMod, float precursorMass, float massShift, Boolean isTarget, boolean saveFull) {
            this.scanNum = scanNum;
            this.charge = charge;
            this.localFdr = localFdr;
            this.isTarget = isTarget;

            // Without saveFull, sequence, residue mods, terminal mods, precursor mass and mass shift
            // stay null, and their getters return null.
            if (saveFull) {
                this.sequence = sequence;
                this.residueMods = residueMods;
                this.nTermMod = nTermMod;
                this.cTermMod = cTermMod;
                this.precursorMass = precursorMass;
                this.massShift = massShift;
            }

            // The key hashes the text scanname-scanNum. A scan name containing "-" can therefore
            // produce the same text as a different pair.
            this.hashKey = (scanname + "-" + scanNum).hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof PeptideHit) {
                // Two hits for the same scan name and scan number are equal even with different
                // charges or sequences, so a hash set keeps one hit per scan.
                return ((PeptideHit) other).hashKey == hashKey;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.hashKey;
        }

        /**
         * Orders by localFdr ascending. On a tie, targets come before decoys, then lower absolute
         * massShift comes first. Both hits must agree on whether isTarget and massShift are null, or
         * unboxing throws. Because hashKey is ignored, two hits that equals treats as different
         * can compare as 0.
         */
        public int compareWith(PeptideHit o) {
            if (localFdr < o.localFdr) {
                return -1;
            } else if (localFdr > o.localFdr) {
                return 1;
            } else {
                if (isTarget != null) {
                    if (isTarget && !o.isTarget) {
                        return -1;
                    } else if (!isTarget && o.isTarget) {
                        return 1;
                    } else if (massShift != null) {
                        // Example: shifts of -0.5 and 0.3 compare as 0.5 against 0.3 and return a
                        // positive value, so the 0.3 hit sorts first.
                        return Float.compare(Math.abs(massShift), Math.abs(o.massShift));
                    } else {
                        return 0;
                    }
                } else {
                    if (massShift != null) {
                        return Float.compare(Math.abs(massShift), Math.abs(o.massShift));
                    } else {
                        return 0;
                    }
                }
            }
        }

        public Float getExpect() {
            // Null until setExpect is called, and independent of saveFull.
            return expect;
        }

        public Float getPrecursorMass() {
            return precursorMass;
        }

        public Float getMassShift() {
            return massShift;
        }

        public String getSequence() {
            return sequence;
        }

        public float[] getResidueMods() {
            return residueMods;
        }

        public Float getNTermMod() {
            return nTermMod;
        }

        public Float getCTermMod() {
            return cTermMod;
        }

        public void setExpect(Float expect) {
            this.expect = expect;
        }

        public void setDeltaMass(float deltaMass) {
            this.deltaMass = deltaMass;
        }

        public float getDeltaMass() {
            return this.deltaMass;
        }

        @Override
        public int compareTo(Object o) {
            // Passing anything other than a PeptideHit throws ClassCastException.
            return compareWith((PeptideHit) o);
        }
    }

    public static class SpectrumFile implements Comparable {

        public final File file;
        public final String name;
        /**
         * Read by the search constructor as the largest-scan input to the index estimate when
         * spectral file checks are on.
         */
        public int scanCount;
        public boolean fragmentsReady = false;
        public boolean searched = false;
        public boolean calibrated = false;
        public boolean indexed = false;
        public boolean hasCentroidScans;
        public boolean hasProfileScans;
        /**
         * Null unless the constructor taking a shift was used.
         */
        public Double precursorShift = null;
        /**
         * A TreeSet, so bins are kept in ascending order and duplicate bins collapse into one.
         */
        public Set<Integer> massBins = new TreeSet<>();
        /**
         * Both constructors overwrite this default with their argument, which may be null.
         */
        public String acquisitionInfo = "not available";

        public SpectrumFile(File file, String name, int scanCount, boolean hasCentroidScans, boolean hasProfileScans, String acquisitionInfo) {
            this.file = file;
            this.name = name;
            this.scanCount = scanCount;
            this.hasCentroidScans = hasCentroidScans;
            this.hasProfileScans = hasProfileScans;
            this.acquisitionInfo = acquisitionInfo;
        }

        public SpectrumFile(File file, String name, int scanCount, boolean hasCentroidScans, boolean hasProfileScans, Double shift, String acquisitionInfo) {
            this.file = file;
            this.name = name;
            this.scanCount = scanCount;
            this.hasCentroidScans = hasCentroidScans;
            this.hasProfileScans = hasProfileScans;
            this.precursorShift = shift;
            this.acquisitionInfo = acquisitionInfo;
        }

        public void addMassBin(float expectedPrecursor, float precursorTol) {
            // The difference times 10, rounded to the nearest int. Example: precursorTol 500.37
            // and expectedPrecursor 500.0 give about 3.7, stored as 4.
            this.massBins.add(Math.round((precursorTol - expectedPrecursor) * 10));
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof SpectrumFile) {
                // Files are equal when their absolute path strings match exactly, so two different
                // relative paths to the same location are equal.
                return file.getAbsolutePath().contentEquals(((SpectrumFile) o).file.getAbsolutePath());
            } else {
                return false;
            }
        }

        public int compareWith(SpectrumFile o) {
            // Lexicographic order of absolute path strings, which agrees with equals: a result of
            // 0 means the paths match.
            return file.getAbsolutePath().compareTo(o.file.getAbsolutePath());
        }

        @Override
        public int compareTo(Object o) {
            // Passing anything other than a SpectrumFile throws ClassCastException.
            return compareWith((SpectrumFile) o);
        }
    }
}
