/*
 * Loads one spectrum file into MS1 and MS2 scan records, builds a precursor lookup index from the
 * MS1 data, and then refines per-spectrum peptide candidate lists in two parallel passes. The
 * constructor does all the loading, peak sorting, optional deisotoping and tolerance calibration,
 * and keeps the MS2 records in a map keyed by scan number, which both passes read.
 * selectCandidates picks the best fragment-matching candidates for each spectrum in repeated
 * cycles and can remove claimed peaks between cycles. scoreCandidates looks up each candidate's
 * precursor isotope envelope in the index, fills in precursor mass and related values, and prunes
 * lower-scoring matches at nearby m/z. Both passes split the candidate array into contiguous
 * slices run on the given executor and replace each slot in place or set it to null.
 */
package unnamed;

import com.google.common.collect.TreeMultimap;

import edu.umich.andykong.msfragger.FragmentCounter;
import edu.umich.andykong.msfragger.MSFragger;
import edu.umich.andykong.msfragger.PeakProcessor;
import edu.umich.andykong.msfragger.ToleranceCalibrator;
import edu.umich.andykong.msfragger.PeptideMatch;
import edu.umich.andykong.msfragger.ScanRecord;
import edu.umich.andykong.msfragger.ScanResult;
import edu.umich.andykong.msfragger.SearchParams;
import edu.umich.andykong.msfragger.SearchRunner;
import edu.umich.andykong.msfragger.SpectrumFileProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import precise.IsotopeDistributionApi;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

/**
 * Each instance belongs to a single spectrum file and all of its fields are final and set in the
 * constructor. After construction the only writes are record.filterPeaks on stored records and
 * writes into the caller's candidate arrays.
 */
public class SpectrumMatcher {
    private final SearchParams params;
    /**
     * Mass shifts from searchParams.massShifts(true); together with reverseOffsets they are passed
     * to both fragment generators in selectCandidates.
     */
    private final double[] forwardOffsets;
    private final double[] reverseOffsets;
    /**
     * Indexed by the same position as the candidate array, so scorers[cand].expect in
     * selectCandidates turns the raw score for that slot into the value compared with maxExpect.
     */
    private final ScanResult[] scorers;

    /**
     * Built from the sorted MS1 records, or from the sibling .d path when the spectrum file name
     * is d; scoreCandidates queries it once per isotope or once per frame.
     */
    public final FaimsSpectrumIndex index;
    /**
     * precursorTol after the unit handling at the end of the constructor; it is the search window
     * for index lookups and the ppm window in pruneByMass.
     */
    private final double precursorTolerance;
    /**
     * MS2 records keyed by scan number and looked up through PeptideMatch.spectrumId; when two
     * records share a scan number, the one inserted later replaces the earlier one.
     */
    private final Map<Integer, ScanRecord> spectraByNum;
    /**
     * Stays null unless the extension ends with _calibrated and a readable regular .ms1bin file
     * exists next to the input.
     */
    private final MassCalibrator.CalibrationData calibration;

    /**
     * SneakyThrows rethrows checked exceptions from the readers as unchecked. Records are first
     * gathered into two lists and post-processed, then split between the MS1 index and the MS2
     * map. Several failure cases end the process with System.exit(1) instead of throwing.
     */
    @SneakyThrows
    public SpectrumMatcher(ExecutorService executor, SearchRunner.SpectrumFile
            spectrumFile, SearchParams searchParams, ScanResult[] scorers) {
        this.params = searchParams;
        this.scorers = scorers;
        this.forwardOffsets = searchParams.massShifts(true);
        this.reverseOffsets = searchParams.massShifts(false);

        // Load precursor lists and possibly MS/MS spectra from raw file
        String ext = MSFragger.splitNameAndExtension(spectrumFile.file.getAbsolutePath(),
                false)[1].toLowerCase();
        // baseName is the absolute path with its extension removed, and every ScanRecord built
        // below stores it.
        String baseName = MSFragger.splitNameAndExtension(spectrumFile.file
                .getAbsolutePath(), false)[0];
        ArrayList<ScanRecord> ms1Recs = new ArrayList<>();
        ArrayList<ScanRecord> ms2Recs = new ArrayList<>();

        // Only these three extensions go through the generic scan collection reader, and a name
        // containing mzbin uses the binary reader below. Any other extension leaves both lists
        // empty, which later ends the process at the MS1 check unless the file name is d.
        if (ext.contentEquals("mzml")
                || ext.contentEquals("mzxml")
                || ext.contentEquals("raw")) {
            ScanCollectionDefault scans = new ScanCollectionDefault();
            // Strong storage and spectrum autoloading are set before loadData so that the spectra
            // of the whole run are available to fetchSpectrum in the loop below.
            scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
            scans.isAutoloadSpectra(true);
            AbstractLCMSDataSource<?> dataSource;
            switch (ext) {
                case "mzml":
                    dataSource = new MZMLFile(spectrumFile.file.getAbsolutePath());
                    break;
                case "mzxml":
                    dataSource = new MZXMLFile(spectrumFile.file.getAbsolutePath());
                    break;
                case "raw":
                    dataSource = new ThermoRawFile(spectrumFile.file.getAbsolutePath());
                    break;
                default:
                    throw new RuntimeException("Unrecognized file extension: " + ext);
            }
            dataSource.setExcludeEmptyScans(false);
            dataSource.setNumThreadsForParsing(searchParams.numThreads);
            scans.setDataSource(dataSource);
            scans.loadData(LCMSDataSubset.WHOLE_RUN);

            // A scan of level 1 becomes an MS1 record, and any other level below 3 becomes an
            // MS2-type record, but only after passing the spectrum, activation, analyzer and
            // retention time checks in that order.
            for (IScan scan : scans.getMapNum2scan().values()) {
                if (scan == null
                        || scan.getMsLevel() == null) {
                    // skipping scans without an MS level

                } else {
                    // checking filter string

                    String filterString = ScanRecord.getFilterString(scan);
                    // skipping scans whose filter string contains " Z "
                    if (filterString.contains(" Z ")) {
                        continue;
                    }
                    // checking which level of spectrum we have
                    else if (scan.getMsLevel() < 3) {
                        // retrieving data
                        ISpectrum spectrum = scan.fetchSpectrum();
                        // A scan whose spectrum cannot be fetched, or that has no m/z array, is
                        // dropped before any filter runs.
                        if (spectrum == null || spectrum.getMZs() == null) {
                            continue;
                        }

                        // checking fragmentation and analyzer of ms2 scans
                        SearchParams.ActivationMethod act = ScanRecord.parseActivation(scan);
                        // The activation and analyzer filters are also given the MS level, so
                        // these same calls decide whether MS1 scans are kept.
                        if (!SearchParams.isActivationAllowed(searchParams.activationFilter, act, scan.getMsLevel())) {
                            continue;
                        }

                        byte analyzer = ScanRecord.parseAnalyzerType(scan);
                        if (!SearchParams.isAnalyzerAllowed(searchParams.analyzerFilter, analyzer, scan.getMsLevel())) {
                            continue;
                        }

                        // checking peaks
                        int size2 = 0;
                        // Both buffers are allocated at full length and filled from the front with
                        // only the peaks that pass isValidPeak, in their original order; size2
                        // counts the kept peaks.
                        float[] peakMz_ = new float[spectrum.getMZs().length];
                        float[] peakInten_ = new float[peakMz_.length];

                        for (int i2 = 0; i2 < spectrum.getMZs().length; i2++) {
                            double mz2 = spectrum.getMZs()[i2];
                            double inten2 = spectrum.getIntensities()[i2];

                            if (MSFragger.isValidPeak(mz2, inten2)) {
                                peakMz_[size2] = (float) mz2;
                                peakInten_[size2] = (float) inten2;
                                size2++;
                            }
                        }

                        float[] peakMz, peakInten;
                        // The arrays are copied down only when some peak was rejected, otherwise
                        // the full buffers are used as they are. Example: 5 raw peaks with 2
                        // rejected give size2 3 and arrays of length 3.
                        if (size2 < spectrum.getMZs().length) {
                            peakMz = SpectrumFileProcessor.truncateArray(peakMz_, size2);
                            peakInten = SpectrumFileProcessor.truncateArray(peakInten_, size2);
                        } else {
                            peakMz = peakMz_;
                            peakInten = peakInten_;
                        }

                        Double scanRt = scan.getRt();
                        if (scanRt == null) {
                            // scans without a retention time are skipped
                            continue;
                        }

                        // Extracting the compensation voltage, though taking only first of the available voltages (if present)
                        int cv = ((scan.getCompensationVoltages()!=null) && !scan.getCompensationVoltages().isEmpty())
                                ? (int)Math.round( scan.getCompensationVoltages().get(0) )
                                : 0;
                        // MS1 records carry only identity, retention time, filter string, frame,
                        // peaks and CV; the other constructor slots get constants.
                        if (scan.getMsLevel() == 1) {
                            // taking and storing ms1 scans
                            ms1Recs.add(new ScanRecord(
                                    baseName,
                                    scan.getNum(),
                                    scan.getId(),
                                    0, // irrelevant
                                    "", // file id not set
                                    (byte) 0,
                                    (byte) 1, // ms1
                                    scanRt.floatValue(),
                                    0, // irrelevant
                                    0, // irrelevant
                                    0f, // irrelevant
                                    -1f, // irrelevant
                                    SearchParams.ActivationMethod.UNKNOWN, // irrelevant
                                    (byte) 0, // irrelevant
                                    ScanRecord.getFilterString(scan), // irrelevant
                                    scan.getFrameId(),
                                    peakMz, peakInten, 0, 0, cv
                            ));
                        } else {
                            // fetching parent scan number
                            int parentScan;
                            // A missing precursor and a precursor without a parent scan number
                            // both give parent scan 0.
                            if (scan.getPrecursor() != null) {
                                if (scan.getPrecursor().getParentScanNum() != null) {
                                    parentScan = scan.getPrecursor().getParentScanNum();
                                } else {
                                    parentScan = 0;
                                }
                            } else {
                                parentScan = 0;
                            }

                            // fetching the isolated m/z
                            // (taking target if exists, else taking the monoisotopic target)
                            double isolatedMz;
                            // The target m/z wins over the monoisotopic target. An MS2 scan with
                            // neither aborts the whole constructor with IllegalStateException.
                            if (scan.getPrecursor() != null && scan.getPrecursor().getMzTarget() != null ) {
                                isolatedMz = scan.getPrecursor().getMzTarget();
                            } else if (scan.getPrecursor() != null && scan.getPrecursor().getMzTargetMono() != null ) {
                                isolatedMz = scan.getPrecursor().getMzTargetMono();
                            } else {
                                throw new IllegalStateException("No isolated mz information found");
                            }

                            // getting the isolation window
                            float minIsolated = 0;
                            float maxIsolated = 0;
                            // Without window bounds the window stays 0 to 0 unless
                            // dataType is positive, in which case the process exits.
                            if ((scan.getPrecursor() != null)
                                    && (scan.getPrecursor().getMzRangeStart() != null)
                                    && (scan.getPrecursor().getMzRangeEnd() != null)) {
                                // Both window bounds are rounded to two decimals with
                                // SearchParams.roundTo before they are stored.
                                minIsolated = SearchParams.roundTo(scan.getPrecursor().getMzRangeStart(), 2);
                                maxIsolated = SearchParams.roundTo(scan.getPrecursor().getMzRangeEnd(), 2);
                            } else if (searchParams.dataType > 0) {
                                System.err.println("Could not get isolation window info from scan " + scan.getNum() + '.');
                                System.exit(1);
                            }
                            // Called for every MS2 scan that reaches this point, including windows
                            // left at 0 to 0, with the upper bound passed first.
                            SpectrumFileProcessor.updateMinGap(maxIsolated, minIsolated);

                            // storing the ms2 spectrum
                            ms2Recs.add(new ScanRecord(
                                    baseName,
                                    scan.getNum(),
                                    scan.getId(),
                                    parentScan,
                                    "", // file id not set
                                    (byte) 0,
                                    (byte) 2, // ms2
                                    scanRt.floatValue(),
                                    isolatedMz,
                                    0, // irrelevant
                                    0f, // irrelevant
                                    -1f, // irrelevant
                                    act,
                                    analyzer,
                                    ScanRecord.getFilterString(scan), // irrelevant
                                    scan.getFrameId(),
                                    peakMz, peakInten, minIsolated, maxIsolated, cv
                            ));
                        }
                    }
                }
            }
            // The data source is closed only after every scan has been copied; each record holds
            // the peak arrays allocated in the loop above.
            dataSource.close();

        } else if (ext.contains("mzbin")) {
            // Unlike the branch above, this path applies no retention time, peak validity, filter
            // string or compensation voltage handling; each stored spectrum is handed whole to the
            // ScanRecord constructor.
            MZBINFile mzbinFile = new MZBINFile(searchParams.numThreads,
                    spectrumFile.file.getAbsolutePath(), true);

            for (MZBINFile.MZBINSpectrum spec : mzbinFile.specs) {
                // From mzbin only levels 1 and 2 are kept. MS2 is filtered by activation alone,
                // and activationMethod must be a valid index into allMethods().
                if (spec.msLevel == 2) {
                    if (SearchParams.isActivationAllowed(searchParams.activationFilter,
                            SearchParams.ActivationMethod.allMethods()[spec.activationMethod], spec.msLevel)) {
                        ms2Recs.add(new ScanRecord(
                                spec, baseName
                        ));
                    }
                } else if (spec.msLevel == 1) {
                    ms1Recs.add(new ScanRecord(
                            spec, baseName
                    ));
                }
            }
        }

        // ext was split off with false, while the .ms1bin path is split with true. For a
        // _calibrated file the records are used as loaded, with no peak sorting, deisotoping or
        // tolerance calibration; only the calibration data may be loaded.
        if (ext.endsWith("_calibrated")) {
            String ms1binPath = MSFragger.splitNameAndExtension(spectrumFile.file
                    .getAbsolutePath(), true)[0] + ".ms1bin";
            Path ms1binFile = Paths.get(ms1binPath);
            // If any of the three file checks fails, calibration is left null instead of throwing.
            if (Files.exists(ms1binFile) && Files.isReadable(ms1binFile) && Files.isRegularFile(ms1binFile)) {
                calibration = MassCalibrator.loadCalibration(ms1binFile);
            } else {
                calibration = null;
            }
        } else {
            if (!ms1Recs.isEmpty()) {
                // Peaks are sorted by m/z before the MS2 records go to the processing steps below;
                // MS1 sorting is skipped when there are no MS1 records.
                SpectrumFileProcessor.sortPeaksByMz(ms1Recs, executor, searchParams.numThreads);
            }
            SpectrumFileProcessor.sortPeaksByMz(ms2Recs, executor, searchParams.numThreads);
            if (searchParams.deisotope > 0) {
                final double tol;
                // PeakProcessor gets fragTolValue unchanged when fragTolUnit is 1 and toPpm of it
                // otherwise. ToleranceCalibrator below uses the opposite conversion, toDalton.
                if (searchParams.fragTolUnit == 1) {
                    tol = searchParams.fragTolValue;
                } else {
                    tol = SearchParams.toPpm(searchParams.fragTolValue);
                }
                PeakProcessor.processAll(executor, searchParams.numThreads, ms2Recs, searchParams.deisotope, (float) tol, (byte) 6,
                        new float[]{0.05f, 0.10f, 0.20f, 0.40f, 0.60f},
                        new float[]{0.00005f, 0.00010f, 0.00030f, 0.00060f, 0.001f},
                        5.0, searchParams.useMs2Trace, 3000, true, searchParams.keepPeaks);
            }
            if (searchParams.calibrateTolerance) {
                final double tol;
                if (searchParams.fragTolUnit == 1) {
                    tol = SearchParams.toDalton(searchParams.fragTolValue);
                } else {
                    tol = searchParams.fragTolValue;
                }
                // The calibrator tolerance is half the converted tolerance but never below 0.005:
                // 0.02 gives 0.01 and 0.008 gives 0.005. The constructed object is not stored; it
                // only receives ms2Recs.
                new ToleranceCalibrator(executor, searchParams.numThreads, (float)Math.max(0.005, tol*0.5), ms2Recs);
            }
            this.calibration = null;
        }

        // precursorTolUnits 0 converts precursorTol through toPpm; any other unit uses it
        // unchanged. pruneByMass later applies this value as a relative factor times 1e-6.
        if (searchParams.precursorTolUnits == 0) {
            this.precursorTolerance = SearchParams.toPpm(searchParams.precursorTol);
        } else {
            this.precursorTolerance = searchParams.precursorTol;
        }

        // A spectrum file named d takes its index from the .d path and needs no MS1 records; any
        // other file without MS1 records ends the process.
        if (spectrumFile.name.contentEquals("d")) {
            this.index = new FaimsSpectrumIndex(
                    executor, MSFragger.splitNameAndExtension(spectrumFile.file.getAbsolutePath(), true)[0] + ".d", searchParams.numThreads);
        } else if (ms1Recs.isEmpty()) {
            this.index = null;
            System.err.println("There is no MS1 in " + spectrumFile.file.getAbsolutePath() + ". DDA+ data search requires MS1 data.");
            System.exit(1);
        } else {
            // MS1 records are put in ScanRecord's natural order before the index is built from
            // them.
            ScanRecord[] ms1Arr = ms1Recs.toArray(new ScanRecord[0]);
            Arrays.parallelSort(ms1Arr);
            this.index = new FaimsSpectrumIndex(
                    executor, searchParams.numThreads, ms1Arr, this.precursorTolerance, true);
        }

        // The map is filled after deisotoping and calibration, so it holds processed peaks. Each
        // entry is a new ScanRecord made from the loaded one, and records whose peakMz is null are
        // left out.
        this.spectraByNum = new HashMap<>(ms2Recs.size());
        for (ScanRecord rec : ms2Recs) {
            ScanRecord copy = new ScanRecord(rec);
            if (copy.peakMz != null) {
                spectraByNum.put(copy.scanNum, copy);
            }
        }
    }

    // Generalized scoring method
    private Object[] matchPeaks(final double[][] fragments, final float[] peakMz, final int[] peakInten,
                                final Set<Integer> filter) {

        // Goes through each fragment in fragments[0] and then each in fragments[1]. Among the peak
        // indices in filter, it picks the peak within tolerance that has the highest intensity,
        // counts it and adds its intensity to that series' totals. The result array holds, in
        // order, the matched peak set, count and intensity sum for the first series, then count
        // and sum for the second, and callers cast it by position.
        final Set<Integer> matchedPeaks = new HashSet<>();
        int matchCount = 0;
        int matchCountAlt = 0;
        int matchIntens = 0;
        int matchIntensAlt = 0;

        // Example: with an absolute tolerance of 0.02 and a fragment at 500.25, filter peaks at
        // 500.24 (intensity 300) and 500.26 (intensity 800) give the second peak, and matchIntens
        // grows by 800. A peak chosen by several fragments is counted once per fragment but
        // appears once in matchedPeaks.
        for (double f : fragments[0]) {
            final double tol;
            if (params.fragTolUnit == 1) {
                // fragTolUnit 1 treats the value as ppm of the fragment m/z. 20 ppm at m/z 1000
                // gives a window of 0.02; the comparison is strict.
                tol = params.fragTolValue * 1e-6 * f;
            } else {
                tol = params.fragTolValue;
            }
            float matchV = 0;
            int matchPos = -1;
            for (int x : filter) {
                if (Math.abs(f - peakMz[x]) < tol) {

                    // Keep higher-intensity match
                    if (peakInten[x] > matchV) {
                        matchV = peakInten[x];
                        matchPos = x;
                    }
                }
            }
            // Only count matches with positive intensities
            if (matchV > 0) {
                matchCount++;
                matchIntens += matchV;
                matchedPeaks.add(matchPos);
            }
        }
        // Same rule as the first series, but counted into the Alt totals; matchedPeaks collects
        // peaks from both series.
        for (double f : fragments[1]) {
            final double tol;
            if (params.fragTolUnit == 1) {
                tol = params.fragTolValue * 1e-6 * f;
            } else {
                tol = params.fragTolValue;
            }
            float matchV = 0;
            int matchPos = -1;
            for (int x : filter) {
                if (Math.abs(f - peakMz[x]) < tol) {

                    // Keep higher-intensity match
                    if (peakInten[x] > matchV) {
                        matchV = peakInten[x];
                        matchPos = x;
                    }
                }
            }

            // Only count matches with positive intensities
            if (matchV > 0) {
                matchCountAlt++;
                matchIntensAlt += matchV;
                matchedPeaks.add(matchPos);
            }
        }
        return new Object[]{matchedPeaks, matchCount, matchCountAlt, matchIntens, matchIntensAlt};
    }

    /**
     * Each non-empty list is replaced by its passing matches, sorted and pruned by pruneByMass, or
     * by null when its spectrum is not in spectraByNum. An exception in a worker prints its trace
     * and exits the process.
     */
    @SneakyThrows
    public void scoreCandidates(final ExecutorService executor,
                                final List<PeptideMatch>[] candidates) {
        // Partition p covers indices from p·n/P up to (p+1)·n/P, computed in long so the product
        // cannot overflow. Example: 100 lists in 32 partitions gives partition 0 indices 0 to 2
        // and partition 1 indices 3 to 5. An empty array submits no task, and because slices are
        // disjoint each task writes only its own slots.
        final int partitions = Math.min(params.numThreads*8, candidates.length);
        final List<Future<?>> todo = new ArrayList<>(partitions);
        for (int p=0; p<partitions; ++p) {
            final int partition = p;
            todo.add(executor.submit(() -> {
                try {
                    final int start = (int)((long)partition * (long)candidates.length / (long)partitions);
                    final int end = (int)((long)(partition + 1) * (long)candidates.length / (long)partitions);
                    // Each task creates its own IsotopeDistributionApi and uses it for every
                    // candidate in its slice.
                    final IsotopeDistributionApi isotopeApi = new IsotopeDistributionApi();

                    for (int cand=start; cand<end; ++cand) {
                        final List<PeptideMatch> list = candidates[cand];
                        if ((list == null) || list.isEmpty()) {
                            continue;
                        }
                        // CV, frame and ion mobility come from this matcher's own record of the
                        // spectrum; a list whose spectrum it did not load is dropped, as in
                        // selectCandidates.
                        final ScanRecord spectrum = spectraByNum.get(list.get(0).spectrumId);
                        if (spectrum == null) {
                            candidates[cand] = null;
                            continue;
                        }
                        final ArrayList<PeptideMatch> matches = new ArrayList<>(list.size());
                        for (PeptideMatch pm : list) {
                            FaimsSpectrumIndex.MatchResult res = null;
                            // theoMass is peptideMass plus 1.007825 and 17.002739 (18.010564 in
                            // all); theoMz divides that by charge and adds 1.0072764. Example:
                            // peptideMass 1000 at charge 2 gives theoMass 1018.010564 and theoMz
                            // 510.0125584.
                            final double theoMass = pm.peptideMass + 1.007825F + 17.002739F;
                            final double theoMz = theoMass / pm.charge + 1.0072764158248901;
                            final double[] theoInts = isotopeApi.getTheoIsotopeDistribution(theoMass);
                            // Observations and match results have the same length as the
                            // theoretical distribution, and slot i holds isotope i.
                            final double[] observations = new double[theoInts.length];
                            FaimsSpectrumIndex.MatchResult[] matchResultList = new FaimsSpectrumIndex.MatchResult[observations.length];

                            // Without frame spectra, each isotope is looked up on its own at
                            // theoMz + i·1.0033548/charge using the record's CV, so at charge 2
                            // the spacing is 0.5016774. With frames, a single matchFrame call by
                            // frame id and ion mobility returns every isotope.
                            if (index.frameSpectra == null) {
                                for (int i=0; i<observations.length; ++i) {
                                    matchResultList[i] = index.matchNearest(theoMz + i * 1.0033548F / pm.charge, pm.retentionTime, spectrum.compensationVoltage, this.precursorTolerance, 0.4f, 1);
                                    observations[i] = matchResultList[i].peakIntensity;
                                }
                            } else {
                                matchResultList = index.matchFrame(spectrum.frameId, theoMz, spectrum.precursorIonMobility, pm.charge, this.precursorTolerance, 0.01f, theoInts.length);
                                for (int i=0; i<observations.length; ++i) {
                                    observations[i] = matchResultList[i].peakIntensity;
                                }
                            }

                            int matchCount = 0;
                            double bestVal = 0;
                            int bestI = 0;

                            // counting stops at the first isotope without a positive intensity
                            for (int i=0; i<observations.length; ++i) {
                                // Example: observations 200, 900, 300, 0, 50 give matchCount 3,
                                // bestI 1 and res taken from isotope 1; the trailing 50 is never
                                // looked at in this loop.
                                final double v = observations[i];
                                if (v > 0) {
                                    ++matchCount;
                                    if (v > bestVal) {
                                        res = matchResultList[i];
                                        bestVal = v;
                                        bestI = i;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // When nothing matched, res is a fresh MatchResult and none of the
                            // fields below are set on it. Otherwise intensityWeight compares the
                            // whole observation array, trailing values included, with theoInts,
                            // and monoisotopicMz steps back bestI spacings: mz 510.514 at bestI 1
                            // and charge 2 gives about 510.0123.
                            if (res == null) {
                                res = new FaimsSpectrumIndex.MatchResult();
                            } else {
                                res.intensityWeight = ScoreResult.weight(observations, 0, observations.length, theoInts);
                                res.count = matchCount;
                                res.monoisotopicMz = res.mz - bestI * 1.0033548F / pm.charge;
                            }
                            // flagged is set only when some isotope matched, which is exactly the
                            // case where res came from a lookup.
                            if (matchCount > 0) {
                                res.flagged = true;
                            }

                            // Without requirePrecursor, a candidate with no precursor signal still
                            // passes. With it, it needs a positive intensity that was
                            // flagged.
                            if (passesThreshold(params.requirePrecursor, res.peakIntensity, res.flagged)) {
                                final double precursorMass;
                                // With a positive intensity the mass comes back from
                                // monoisotopicMz: (510.0125584 − 1.0072764) × 2 ≈ 1018.0106.
                                if (res.peakIntensity > 0) {
                                    precursorMass = (res.monoisotopicMz - 1.0072764158248901) * pm.charge;
                                } else if (params.precursorTolUnits == 1) {
                                    // Without a hit the mass is the theoretical one shifted by
                                    // precursorTol: as ppm when precursorTolUnits is 1,
                                    // otherwise added as an absolute value.
                                    precursorMass = (pm.peptideMass + 1.007825F + 17.002739F) * (1d + 1e-6 * params.precursorTol);
                                } else {
                                    // Example: a theoretical 1018.010564 with precursorTol 10
                                    // gives 1018.020744 in the ppm branch and 1028.010564 here.
                                    precursorMass = pm.peptideMass + 1.007825F + 17.002739F + params.precursorTol;
                                }

                                pm.precursorMass = (float)precursorMass;
                                // deltaMass subtracts the same 18.010564 that was added above, so
                                // it is the precursor mass minus theoMass; in the two fallback
                                // branches it is just the precursorTol shift.
                                pm.deltaMass = (float) (precursorMass - pm.peptideMass - 1.0078250169754028 - 17.00273895263672);
                                pm.expectA = res.intensityWeight;
                                pm.expectB = res.qualityWeight;
                                pm.expectC = res.reliability;
                                pm.ppmError = res.ppmError;
                                pm.peakIntensity = res.peakIntensity;
                                // A non-positive mobility from the match falls back to the
                                // candidate's retentionTime.
                                pm.mobility = (res.mobility > 0) ? res.mobility : pm.retentionTime;
                                pm.mobilityLow = res.mobilityLow;
                                pm.mobilityHigh = res.mobilityHigh;
                                pm.count = res.count;

                                // Applying the calibration if present
                                if (calibration==null) {
                                    pm.calibratedMass = (float)precursorMass;
                                } else {
                                    pm.calibratedMass = (float)((MassCalibrator.applyMzCorrection(pm.mobility, precursorMass / pm.charge + 1.0072764158248901, pm.spectrumId,
                                            calibration.enabled, calibration.grid, calibration.offsets) - 1.0072764158248901) * pm.charge);
                                }

                                matches.add(pm);
                            }
                        }
                        // Sorting uses PeptideMatch's natural order. pruneByMass then drops
                        // matches that are out-scored inside the precursor window, and the slot
                        // gets this new list even when it is empty.
                        Collections.sort(matches);
                        pruneByMass(matches);
                        matches.trimToSize();
                        candidates[cand] = matches;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }));
        }

        // Waiting on each future in turn means every slice is done before the method returns.
        for (Future<?> fut : todo) {
            fut.get();
        }
    }

    /**
     * For each spectrum's list, matches are picked one cycle at a time: every unused candidate is
     * scored against the spectrum's peaks and the top raw score is taken. Cycles repeat until more
     * than topN matches are chosen, nothing scores, too few peaks remain, or the list runs out.
     */
    @SneakyThrows
    public void selectCandidates(final ExecutorService executor,
                                 final List<PeptideMatch>[] candidates) {
        // Slicing works the same way as in scoreCandidates, with disjoint index ranges per task.
        final int partitions = Math.min(params.numThreads*8, candidates.length);
        final List<Future<?>> todo = new ArrayList<>(partitions);
        for (int p=0; p<partitions; ++p) {
            final int partition = p;
            todo.add(executor.submit(() -> {
                try {
                    final int start = (int)((long)partition * (long)candidates.length / (long)partitions);
                    final int end = (int)((long)(partition + 1) * (long)candidates.length / (long)partitions);
                    // Per-task state reused across spectra. usedIndexes is cleared for each list
                    // and holds list positions that were either chosen or failed a threshold, so
                    // those positions are skipped in every later cycle.
                    final Set<Integer> usedIndexes = new HashSet<>(Math.max(128, params.topN*4));
                    int[] peakInten;
                    double[][] fragments;
                    int matchCount;
                    int matchCountAlt;
                    int partialMC = -1;
                    int matchIntens;
                    int matchIntensAlt;

                    for (int cand=start; cand<end; ++cand) {
                        final List<PeptideMatch> list = candidates[cand];
                        if ((list == null) || list.isEmpty()) {
                            continue;
                        }

                        ScanRecord record = spectraByNum.get(list.get(0).spectrumId);
                        // A missing record, or one with no peaks, sets the slot to null, so the
                        // list is dropped without scoring.
                        if (record == null || record.peakMz == null || record.peakMz.length == 0) {
                            candidates[cand] = null;
                            continue;
                        }
                        // filterPeaks is called on the record shared through the map every time
                        // one of its lists is handled.
                        record.filterPeaks(params);

                        final ArrayList<PeptideMatch> matches = new ArrayList<>(list.size());
                        usedIndexes.clear();
                        // peakMz is a private copy, so zeroing claimed peaks later does not touch
                        // the record. peakInten is a scratch array sized from peakRanks and
                        // rewritten for each candidate.
                        final float[] peakMz = new float[record.peakMz.length];
                        peakInten = new int[record.peakRanks.length];
                        System.arraycopy(record.peakMz, 0, peakMz, 0, peakMz.length);

                        boolean stopped = false;
                        // At most list.size() cycles run, because each completed cycle marks one
                        // more position as used.
                        for (int cycle=0; cycle<list.size(); ++cycle) {
                            final TreeMultimap<Float, Candidate> scores = TreeMultimap.create();

                            for (int j=0; j<list.size(); ++j) {
                                if (usedIndexes.contains(j)) {
                                    continue;
                                }
                                PeptideMatch pm = list.get(j);


                                // Counting fragments ions
                                final double[] ions = ScoreResult.theoreticalFragmentMzs(
                                        pm.sequence,
                                        pm.residueMods,
                                        pm.nTermMod,
                                        pm.cTermMod,
                                        1,
                                        forwardOffsets, reverseOffsets,
                                        params.minPrefixLength,
                                        params.minSuffixLength);

                                // First pass: every peak within tolerance of any theoretical ion
                                // is collected, with no per-ion limit; a peak near several ions is
                                // in the set once.
                                Set<Integer> matchedPeaks = new HashSet<>();

                                for (double f : ions) {
                                    final double tol;
                                    if (params.fragTolUnit == 1) {
                                        tol = params.fragTolValue * 1e-6 * f;
                                    } else {
                                        tol = params.fragTolValue;
                                    }
                                    for (int pI = 0; pI<peakMz.length; ++pI) {
                                        if (Math.abs(f - peakMz[pI]) < tol) {
                                            matchedPeaks.add(pI);
                                        }
                                    }
                                }

                                // A candidate below minMatched is excluded from every later cycle
                                // of this list, not just the current one.
                                if (matchedPeaks.size() < params.minMatched) {
                                    usedIndexes.add(j);
                                    continue;
                                }

                                int max = 0;

                                // Unmatched peaks get 0 and matched ones their rank, scaled so the
                                // largest becomes 100000 and truncated to int: ranks 2, 5 and 10
                                // become 20000, 50000 and 100000, and rank 3 of 7 becomes 42857.
                                // Because matchPeaks needs a positive intensity, these values
                                // decide which peak each fragment takes.
                                for(int i=0; i<peakInten.length; i++){
                                    peakInten[i] = 0;
                                }
                                for(int id: matchedPeaks){
                                    peakInten[id] = record.peakRanks[id];
                                    if(peakInten[id]>max) max = peakInten[id];
                                }
                                for(int pp=0;pp<peakInten.length;pp++){
                                    peakInten[pp] = (int) (100000.0 * peakInten[pp] / max);
                                }

                                matchCount = 0;
                                matchCountAlt = 0;
                                matchIntens = 0;
                                matchIntensAlt = 0;

                                // Second pass: fragmentMassPairs gives the two series that
                                // matchPeaks counts separately, limited to the peaks found in the
                                // first pass.
                                fragments = ScoreResult.fragmentMassPairs(
                                        pm.sequence,
                                        pm.residueMods,
                                        pm.nTermMod,
                                        pm.cTermMod,
                                        1,
                                        forwardOffsets, reverseOffsets,
                                        params.minPrefixLength,
                                        params.minSuffixLength);

                                Object[] scoreOut = matchPeaks(
                                        fragments,
                                        peakMz, peakInten,
                                        matchedPeaks);

                                // The unchecked casts depend on the element order of the array
                                // returned by matchPeaks.
                                matchedPeaks = (Set<Integer>)scoreOut[0];
                                matchCount = (int)scoreOut[1];
                                matchCountAlt = (int)scoreOut[2];
                                matchIntens = (int)scoreOut[3];
                                matchIntensAlt = (int)scoreOut[4];

                                // The second pass counts at most one peak per fragment, so it can
                                // fall under minMatched even when the first pass did not.
                                if (matchCount + matchCountAlt < params.minMatched) {
                                    usedIndexes.add(j);
                                    continue;
                                }

                                // partialMC is the number of set bits in modBits, and only whether
                                // it is above zero reaches expect.
                                partialMC = FragmentCounter.countBits(pm.modBits);
                                float score = ScanResult.computeScore(matchCount, matchCountAlt, matchIntens, matchIntensAlt);
                                // scorers is indexed in step with candidates. The adjusted score
                                // is used for the maxExpect cut and kept as expectValue, while
                                // ranking uses the raw score.
                                float expect = scorers[cand].expect(score, partialMC > 0, pm.unshifted);

                                if (expect > params.maxExpect) {
                                    usedIndexes.add(j);
                                    continue;
                                }
                                // The multimap groups candidates by raw score, and under each
                                // score the values are ordered by Candidate's comparison.
                                scores.put(score, new Candidate(j, matchCount + matchCountAlt, matchedPeaks, expect));
                            }

                            //Mark best candidate for top-N
                            if (scores.isEmpty()) {
                                stopped = true;
                                break;
                            }
                            // The highest raw score wins the cycle; among tied scores the
                            // candidate with the most matched peaks wins. The adjusted score is
                            // kept only as expectValue.
                            float bestScore = scores.keySet().last();
                            Candidate bestCandidate = scores.get(bestScore).first();
                            int idx = bestCandidate.index;
                            final int matchc = bestCandidate.matchCount;
                            PeptideMatch pm = list.get(idx);

                            // From high bits to low, the key packs the score times 1000 (truncated
                            // and capped at 0x3FFFF, 18 bits from bit 45), the matched ion count
                            // capped at 127 (7 bits from bit 38), the charge from bit 32, and
                            // peptideIndex in the low bits. Example: score 25.5, 12 ions and
                            // charge 2 give 25500<<45 | 12<<38 | 2<<32 | peptideIndex.
                            pm.key = (Math.min((long)(bestScore * 1000), 0x3FFFF) << 45)
                                    | (Math.min((long)matchc, 0x7F) << 38)
                                    | ((long)pm.charge << 32)
                                    | pm.peptideIndex;
                            pm.hyperscore = bestScore;
                            pm.matchedIons = matchc;
                            pm.expectValue = bestCandidate.expectValue;
                            matches.add(pm);

                            // The check runs after the add, so a list stopped here holds
                            // topN + 1 matches; with topN 5 it stops once the sixth is
                            // added.
                            if (matches.size() > params.topN) {
                                stopped = true;
                                break;
                            }
                            usedIndexes.add(idx);

                            // Remove matched peaks
                            if (!params.reuseDiaFragmentPeaks) {
                                // Peaks claimed by the chosen candidate get m/z 0 so later cycles
                                // cannot match them again. This happens only when reuseDiaFragmentPeaks
                                // is false. Selection ends once fewer than minMatched peaks remain
                                // non-zero.
                                bestCandidate.matchedPeaks.forEach(x -> peakMz[x] = 0);
                                int nonZer = 0;
                                for (float peakMz1 : peakMz) {
                                    if (peakMz1 > 0) {
                                        ++nonZer;
                                    }
                                }
                                if (nonZer < params.minMatched) {
                                    stopped = true;
                                    break;
                                }
                            }
                        }

                        // a selection that ran through every cycle leaves the list unchanged
                        if (stopped) {
                            // A stopped list is put in PeptideMatch's natural order before it
                            // replaces the slot.
                            matches.trimToSize();
                            Collections.sort(matches);
                            candidates[cand] = matches;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }));
        }

        // Waiting on each future in turn means every slice is done before the method returns.
        for (Future<?> fut : todo) {
            fut.get();
        }
   }

    /**
     * With requirePrecursor, only a positive intensity that was flagged passes. Without it,
     * everything passes except a positive intensity that was not flagged, so intensity 0 passes
     * only when requirePrecursor is false.
     */
    private static boolean passesThreshold(boolean requirePrecursor, float peakIntensity, boolean flagged) {
        if (requirePrecursor) {
            return peakIntensity > 0 && flagged;
        } else {
            return peakIntensity <= 0 || peakIntensity > 0 && flagged;
        }
    }

    /**
     * Each match's value is precursorMass/charge plus a proton, an m/z. bestByMass keeps the
     * highest hyperscore at each exact m/z, and a match is removed when any m/z within
     * ±precursorTolerance ppm holds a strictly higher score, so ties survive. Example: at 10 ppm
     * around 500.000 the window is 499.995 to 500.005; a match at 500.003 scoring 15 is removed
     * and one at 500.000 scoring 20 stays.
     */
    private void pruneByMass(List<PeptideMatch> matches) {
        if (matches.isEmpty()) {
            return;
        }

        TreeMap<Double, Float> bestByMass = new TreeMap<>();
        for (PeptideMatch pm : matches) {
            final double mass = pm.precursorMass / pm.charge + 1.0072764F;
            final Float val = bestByMass.get(mass);
            if (val == null || val < pm.hyperscore) {
                bestByMass.put(mass, pm.hyperscore);
            }
        }

        // Matches to remove are collected first and removed after the loop, so every match is
        // judged against the same table.
        List<PeptideMatch> toRemove = new ArrayList<>();
        for (PeptideMatch pm : matches) {
            final double mass = pm.precursorMass / pm.charge + 1.0072764F;
            float val = 0;
            for (Float v : bestByMass.subMap(
                    mass*(1-precursorTolerance*1e-6), true,
                    mass*(1+precursorTolerance*1e-6), true
            ).values()) {
                if (v > val) {
                    val = v;
                }
            }
            if (pm.hyperscore < val) {
                toRemove.add(pm);
            }
        }
        matches.removeAll(toRemove);
    }

    /**
     * Holds one scored candidate during a cycle: its position in the list, the combined match
     * count, the matched peak indices that are zeroed if it is chosen, and the adjusted expect
     * value.
     */
    private static class Candidate implements Comparable {
        final int index;
        final int matchCount;
        final Set<Integer> matchedPeaks;
        final double expectValue;

        /**
         * Orders by descending match count only; equals and compareTo ignore expectValue and index.
         */
        private static final Comparator<Candidate> MATCH_ORDER = Comparator.comparingInt(a -> -1 * a.matchCount);

        public Candidate(final int index, final int matchCount, final Set<Integer> matchedPeaks, final double expectValue) {
            this.index = index;
            this.matchCount = matchCount;
            this.matchedPeaks = matchedPeaks;
            this.expectValue = expectValue;
        }

        /**
         * Negating the count puts larger counts first, so a candidate with 12 matches comes before
         * one with 8.
         */
        public int compareCandidates(final Candidate another) {
            return MATCH_ORDER.compare(this, another);
        }

        @Override
        public boolean equals(Object another) {
            // Equality follows the ordering, so two candidates with the same match count are equal
            // here whatever their index or expect value.
            if (another instanceof Candidate) {
                return compareCandidates((Candidate)another) == 0;
            }
            return false;
        }

        @Override
        public int compareTo(Object o) {
            return compareCandidates((Candidate)o);
        }
    }
}
