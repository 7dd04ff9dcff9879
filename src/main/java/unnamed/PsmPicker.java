/*
 * Loads one LC-MS run into filtered MS1 and MS2 ScanRecords. It builds a FaimsSpectrumIndex over
 * the MS1 spectra and one over each MS2 isolation window, then reworks per-scan lists of
 * PeptideMatch in place. refineMatches rescores each match against MS1 isotope evidence and
 * resampled window peaks, trying allowed mass offsets and modification sites. scoreMatches only
 * annotates matches with precursor evidence. resolveConflicts greedily shares fragment peaks among
 * a scan's candidates, and selectBestPerPrecursor keeps the best match per precursor m/z and
 * mobility. Every pass slices its array into contiguous ranges, runs one executor task per range,
 * and finds spectra through the map the constructor fills.
 */
package unnamed;

import com.google.common.collect.TreeBasedTable;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Floats;

import edu.umich.andykong.msfragger.FragmentCounter;
import edu.umich.andykong.msfragger.SearchRunner;
import edu.umich.andykong.msfragger.ResultWriter;
import edu.umich.andykong.msfragger.MSFragger;
import edu.umich.andykong.msfragger.PeakProcessor;
import edu.umich.andykong.msfragger.PeptideMatch;
import edu.umich.andykong.msfragger.ScanResult;
import edu.umich.andykong.msfragger.ScoreFactory;
import edu.umich.andykong.msfragger.SearchParams;
import edu.umich.andykong.msfragger.SpectrumFileProcessor;
import edu.umich.andykong.msfragger.ScanRecord;
import edu.umich.andykong.msfragger.ToleranceCalibrator;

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
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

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

import unnamed.FaimsSpectrumIndex.MatchResult;

public class PsmPicker {

    private final SearchParams settings;
    /**
     * Fragment ion mass shifts from settings.massShifts(true) and massShifts(false); every
     * ScoreResult fragment call below receives them as the prefix and suffix shift lists, in that
     * order.
     */
    private final double[] prefixIonShifts, suffixIonShifts;
    /**
     * One ScanResult per match slot: each pass calls scorers[j].expect with the same j that
     * indexes the match array, so this array must be at least as long as any array handed to
     * refineMatches or resolveConflicts.
     */
    private final ScanResult[] scorers;
    /**
     * precursorTolerance is toPpm(precursorTol) when precursorTolUnits is 0 and precursorTol
     * otherwise; fragmentTolerance is toPpm(fragTolValue) when fragTolUnit is 0 and fragTolValue
     * otherwise. The index queries receive these values, while the per-peak fragment checks in
     * this class read settings.fragTolValue directly.
     */
    private final double precursorTolerance, fragmentTolerance;
    /**
     * MS2 spectra keyed by scan number, holding the objects built with new ScanRecord(s) rather
     * than the ms2Spectra entries. Records whose peakMz is null are left out, and when two records
     * share a scan number the one put last stays.
     */
    private final Map<Integer, ScanRecord> spectraById;
    /**
     * Isolation windows sorted by start m/z, with starts within 0.05 of each other treated as one
     * window (see MzWindow). findWindow returns positions in this array, and indexByWindow uses
     * the same positions.
     */
    private final MzWindow[] windows;
    /**
     * Set only for _calibrated input when the matching .ms1bin file can be read; otherwise null.
     * When it is null, calibratedMass is simply the uncorrected precursor mass.
     */
    private final MassCalibrator.CalibrationData calibration;

    /**
     * MS1 index used by every precursor lookup in refineMatches and scoreMatches; it is null when
     * no MS1 spectrum was kept, which includes every run built with getMs1 false.
     */
    public final FaimsSpectrumIndex index; 
    /**
     * MS2 indexes aligned with windows. The whole array is null unless buildIndex was set, and a
     * slot stays null when no spectrum was assigned to that window.
     */
    public final FaimsSpectrumIndex[] indexByWindow;
    
    /**
     * Reads spectra from mzML, mzXML, Thermo RAW or mzbin input and collects the isolation
     * windows. Unless the input is calibrated it prepares the peaks, then builds an MS1 index when
     * MS1 spectra were read and per-window MS2 indexes when buildIndex is set. refineMatches and
     * scoreMatches need the MS1 index, so getMs1 must be true for them. Missing isolation info
     * under dataType > 0, or an unmatched window, ends the JVM. Other failures are rethrown
     * as is.
     */
    public PsmPicker(
        ExecutorService pool,
        SearchRunner.SpectrumFile file,
        SearchParams settings,
        ScanResult[] scorers,
        boolean getMs1,
        boolean buildIndex
    ) {
        // The whole body sits in one try so that checked exceptions from the file readers can
        // leave a constructor that declares none; every final field is assigned on each path that
        // returns normally, which is why null is written explicitly in the else branches.
        try {
        this.settings = settings;
        this.scorers = scorers;
        prefixIonShifts = settings.massShifts(true);
        suffixIonShifts = settings.massShifts(false);

        TreeSet<MzWindow> isolationWindows = new TreeSet<>();
        // The first element of splitNameAndExtension is used as the label stored in every record
        // and the second, lower-cased, as the extension that selects the reader below; anything
        // other than mzml, mzxml, raw or an extension containing mzbin reads no spectra at all.
        String fileSuffix = MSFragger.splitNameAndExtension(file.file.getAbsolutePath(), false)[1].toLowerCase();
        String spectrumName = MSFragger.splitNameAndExtension(file.file.getAbsolutePath(), false)[0];

        // Read spectra from the given file
        final ArrayList<ScanRecord> ms1Spectra = new ArrayList<>(), ms2Spectra = new ArrayList<>();
        // mzML, mzXML and Thermo RAW files
        if (fileSuffix.contentEquals("mzml") || fileSuffix.contentEquals("mzxml") || fileSuffix.contentEquals("raw")) {
            ScanCollectionDefault scans = new ScanCollectionDefault();
            scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
            scans.isAutoloadSpectra(true);

            AbstractLCMSDataSource<?> parser;
            switch(fileSuffix) {
            case "mzml":
            	parser = new MZMLFile(file.file.getAbsolutePath());
            	break;
            case "mzxml":
            	parser = new MZXMLFile(file.file.getAbsolutePath());
            	break;
            case "raw":
            	parser = new ThermoRawFile(file.file.getAbsolutePath());
            	break;
            default:
            	throw new RuntimeException("Unrecognized file extension: " + fileSuffix);
            }
            // Empty scans are kept by the parser; a scan is dropped below only when fetchSpectrum
            // yields no m/z array, so a spectrum whose peaks are all rejected by isValidPeak still
            // becomes a record with zero-length arrays.
            parser.setExcludeEmptyScans(false);
            parser.setNumThreadsForParsing(settings.numThreads);
            scans.setDataSource(parser);
            scans.loadData(LCMSDataSubset.WHOLE_RUN);

        	for (IScan s : scans.getMapNum2scan().values()) {
        		if (s == null || s.getMsLevel() == null)
        			continue;
	
	            // Skip zoom scans.
	            if (ScanRecord.getFilterString(s).contains(" Z "))
	                continue;
	            if (s.getMsLevel() >= 3)
	                continue; // Skip MS3 and higher.
	
	            
	            ISpectrum specItr = s.fetchSpectrum();
	            if (specItr == null || specItr.getMZs() == null)
	            	continue;
	            
	            // Activation and analyzer filters receive the scan's MS level, so one setting can
	            // admit a method at one level and reject it at another; both checks apply to MS1
	            // and MS2 scans alike.
	            SearchParams.ActivationMethod activation = ScanRecord.parseActivation(s);
	            if (!SearchParams.isActivationAllowed(settings.activationFilter, activation, s.getMsLevel()))
	            	continue;
	            byte analyzerType = ScanRecord.parseAnalyzerType(s);
	            if (!SearchParams.isAnalyzerAllowed(settings.analyzerFilter, analyzerType, s.getMsLevel()))
	            	continue;
	            
	            // Valid peaks are compacted to the front in place: nonZeroPairs is both the count
	            // kept so far and the next write slot. For m/z {100, 150, 200} where isValidPeak
	            // rejects the middle peak, the arrays hold {100, 200} after truncation; when
	            // nothing is rejected the full arrays are kept as allocated.
	            int nonZeroPairs = 0;
	            float[] peakMz = new float[specItr.getMZs().length];
	            float[] peakIntensities = new float[peakMz.length];
	            for (int i = 0; i < specItr.getMZs().length; i++) {
		            double mz = specItr.getMZs()[i];
		            double intensity = specItr.getIntensities()[i];
		            if (!MSFragger.isValidPeak(mz, intensity)) {
	                    continue;
	                }
	                peakMz[nonZeroPairs] = (float)mz;
	                peakIntensities[nonZeroPairs] = (float)intensity;
	                nonZeroPairs++;
	            }
	            if (nonZeroPairs < specItr.getMZs().length) {
	                // no need to clean up if nothing changed
	                peakMz = SpectrumFileProcessor.truncateArray(peakMz, nonZeroPairs);
	                peakIntensities = SpectrumFileProcessor.truncateArray(peakIntensities, nonZeroPairs);
	            }
	            // The retention time is checked after the peak copy, so a scan without one is
	            // still dropped here even though its peaks were already filtered.
	            Double rt = s.getRt();
	            // Skip spectra with no retention time
	            if (rt == null)
	            	continue;
	            
	            // Only the first compensation voltage is used, rounded to an int; scans without
	            // one get 0, so data without CV values all share a single CV of 0 in the index
	            // lookups.
	            int cv;
	            if (s.getCompensationVoltages() == null || s.getCompensationVoltages().isEmpty())
	            	cv = 0;
	            else
	            	cv = (int) Math.round(s.getCompensationVoltages().get(0));
	            
                // MS1 records carry no precursor, charge or isolation window and use the unknown
                // activation method; they are built only when getMs1 is set, after the same zoom,
                // level, activation, analyzer and RT filters as MS2 scans.
                if (s.getMsLevel() == 1) {
                    if (getMs1)
                        ms1Spectra.add(
                        	new ScanRecord(
                                spectrumName, 
                                s.getNum(), 
                                s.getId(), 
                                0, 
                                "", 
                                (byte) 0, 
                                (byte) 1, 
                                rt.floatValue(), 
                                0.0, 
                                0.0, 
                                0.0f, 
                                -1.0f,
                                SearchParams.ActivationMethod.UNKNOWN, 
                                (byte) 0, 
                                ScanRecord.getFilterString(s),
                                s.getFrameId(),
                                peakMz, 
                                peakIntensities, 
                                0.0f,
                                0.0f,
                                cv								
                            ));
                }
                // parsing ms2 spectra
                else if (s.getMsLevel() == 2) {
                	// Parent scan fields fall back to 0 and an empty reference when the precursor
                	// or its parent scan number is absent.
                	int parentScanNum; String parentScanRef;
                    if (s.getPrecursor() == null || s.getPrecursor().getParentScanNum() == null) {
                        parentScanNum = 0;
                        parentScanRef = "";
                    }
                    else {
                        parentScanNum = s.getPrecursor().getParentScanNum();
                        parentScanRef = s.getPrecursor().getParentScanRefRaw();
                    }
                    // Precursor m/z prefers the target m/z, then the monoisotopic target, and
                    // otherwise stays 0.0; a missing precursor only prints a message and the scan
                    // is still kept.
                    double precursorMz = 0.0;
                    if (s.getPrecursor() == null) {
                        System.err.println("No isolated mz information found");
                    }
                    else {
                        if (s.getPrecursor().getMzTarget() != null)
                            precursorMz = s.getPrecursor().getMzTarget();
                        else if (s.getPrecursor().getMzTargetMono() != null)
                            precursorMz = s.getPrecursor().getMzTargetMono();
                    }
                    // isolation window information
                    float low = 0, high = 0;
                    // Without isolation bounds the window is [0, 0]. That is accepted only for
                    // dataType 0; otherwise the JVM exits.
                    if (s.getPrecursor() == null || s.getPrecursor().getMzRangeStart() == null || s.getPrecursor().getMzRangeEnd() == null) {
                        if (settings.dataType > 0) {
                            System.err.println("Could not get isolation window info from scan " + s.getNum() + ".");
                            System.exit(1);
                        }
                    }
                    else {
                        // Bounds are rounded to two decimals with roundTo, and the same rounded
                        // values go into both the window set and the record's isolation fields.
                        low = SearchParams.roundTo(s.getPrecursor().getMzRangeStart().doubleValue(), 2);
                        high = SearchParams.roundTo(s.getPrecursor().getMzRangeEnd().doubleValue(), 2);
                    }
                    // Every MS2 scan's bounds, including the [0, 0] default for dataType 0, are
                    // passed to updateMinGap with high first and then become a window in the set.
                    SpectrumFileProcessor.updateMinGap(high, low);
                    // TreeSet membership uses MzWindow.compareTo, so a window whose start lies
                    // within 0.05 of one already stored is not added; the first window seen for
                    // that start keeps its end value.
                    isolationWindows.add(new MzWindow(low, high));
                    ms2Spectra.add(
                        new ScanRecord(
                            spectrumName, 
                            s.getNum(), 
                            s.getId(), 
                            parentScanNum,
                            parentScanRef, 
                            (byte) 0, 
                            (byte) 2, 
                            rt.floatValue(), 
                            precursorMz,
                            0.0,
                            0.0f,
                            -1.0f,
                            activation,
                            analyzerType,
                            ScanRecord.getFilterString(s),
                            s.getFrameId(), 
                            peakMz,
                            peakIntensities,
                            low,
                            high,
                            cv
                        ));
                }
            }
            parser.close();
            
        }
        // mzbin files
        else if (fileSuffix.contains("mzbin")) {
        	// mzbin input builds records straight from the stored spectra. Only the activation
        	// filter is applied here; the zoom, analyzer, retention-time and invalid-peak checks
        	// of the other readers are not, and MS1 spectra are kept only when getMs1 is set.
        	MZBINFile parser = new MZBINFile(settings.numThreads, file.file.getAbsolutePath(), true);
        	for (MZBINFile.MZBINSpectrum spectrum : parser.specs) {
        		if (spectrum.msLevel == 2) {
        			// activationMethod is used as an index into allMethods(), so it must be a
        			// valid position in that array.
        			if (SearchParams.isActivationAllowed(
        					settings.activationFilter, 
        					SearchParams.ActivationMethod.allMethods()[spectrum.activationMethod], 
        					spectrum.msLevel)) {
    					ScanRecord gpfSpectrum = new ScanRecord(spectrum, spectrumName);
    					ms2Spectra.add(gpfSpectrum);
    					// The window is built from rounded copies of the record's isolation
    					// bounds; the record itself keeps the values it was created with.
    					float low  = SearchParams.roundTo(gpfSpectrum.isolationLow, 2);
    					float high = SearchParams.roundTo(gpfSpectrum.isolationHigh, 2);
    	                isolationWindows.add(new MzWindow(low, high));
        			}    		
        		}
        		else if (spectrum.msLevel == 1 && getMs1) {
        			ms1Spectra.add(new ScanRecord(spectrum, spectrumName));
        		}
        	}
        }
        // convert to array for efficient access
        windows = isolationWindows.toArray(new MzWindow[0]);

        // calibrated input: load the calibration from the matching .ms1bin file
        if (fileSuffix.endsWith("_calibrated")) {
            // Calibrated input skips peak sorting, deisotoping and tolerance calibration and uses
            // the peaks as stored; only the sibling .ms1bin path is derived, from the name part
            // with the flag set to true.
            Path calpath = Paths.get(MSFragger.splitNameAndExtension(file.file.getAbsolutePath(), true)[0] + ".ms1bin");
            // An absent, unreadable or non-regular .ms1bin file leaves calibration null without
            // any message, so masses then go uncorrected.
            if (Files.exists(calpath) && Files.isReadable(calpath) && Files.isRegularFile(calpath)) {
                calibration = MassCalibrator.loadCalibration(calpath);
            }
            else {
                calibration = null;
            }
        }
        else {
            // mz sorting the ms1 spectra
            if (!ms1Spectra.isEmpty())
                SpectrumFileProcessor.sortPeaksByMz(ms1Spectra, pool, settings.numThreads);
            // mz sorting the ms2 spectra
            SpectrumFileProcessor.sortPeaksByMz(ms2Spectra, pool, settings.numThreads);
            // Peaks were put in m/z order just above, ahead of deisotoping and tolerance
            // calibration. Deisotoping runs only when settings.deisotope is positive. The
            // tolerance passed is fragTolValue for fragTolUnit 1, the unit the arithmetic
            // elsewhere treats as parts per million (value × 1e-6 × m/z), and toPpm(fragTolValue)
            // otherwise.
            if (settings.deisotope > 0)
                PeakProcessor.processAll(
                    pool,
                    settings.numThreads,
                    ms2Spectra,
                    settings.deisotope,
                    (float)(settings.fragTolUnit == 1 ? settings.fragTolValue : SearchParams.toPpm(settings.fragTolValue)),
                    (byte)6,
                    new float[] { 0.05f, 0.1f, 0.2f, 0.4f, 0.6f },
                    new float[] { 0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f },
                    5.0,
                    settings.useMs2Trace,
                    3000,
                    true,
                    settings.keepPeaks
                );
            // The new ToleranceCalibrator is not stored, so its effect on ms2Spectra comes from
            // its constructor. Its width is half the fragment tolerance, passed through toDalton
            // for unit 1, with a floor of 0.005: an absolute tolerance of 0.02 gives 0.01, while
            // 0.004 gives 0.005.
            if (settings.calibrateTolerance)
                new ToleranceCalibrator(pool, settings.numThreads, (float)Math.max(0.005, 0.5 * (settings.fragTolUnit == 1 ? SearchParams.toDalton(settings.fragTolValue) : settings.fragTolValue)), ms2Spectra);
            // Uncalibrated input never loads a calibration, so calibratedMass always equals the
            // raw precursor mass in the scoring passes.
            calibration = null;
        }
        // precursor tolerance
        if (settings.precursorTolUnits == 0)
        	precursorTolerance = SearchParams.toPpm(settings.precursorTol);
        else 
        	precursorTolerance = settings.precursorTol;
        // build index of MS1 spectra
        if (ms1Spectra.isEmpty()) {
        	// No MS1 spectra means no MS1 index; refineMatches and scoreMatches query index for
        	// every match and so need this branch not to be taken.
        	index = null;
        }
        else {
            final ScanRecord[] ms1array = ms1Spectra.toArray(new ScanRecord[0]);
            // MS1 spectra are put in ScanRecord's natural order before indexing.
            Arrays.parallelSort(ms1array);
            // The MS1 index is built with the precursor tolerance, and refineMatches and
            // scoreMatches query it by m/z, retention time and compensation voltage.
            index = new FaimsSpectrumIndex(pool, settings.numThreads, ms1array, precursorTolerance, true); 
        }
        // Build spectrum hashmap with ms2 spectra
        spectraById = new HashMap<>(ms2Spectra.size());
        // Only MS2 spectra enter the map; the stored values are the new ScanRecord(s) objects,
        // which are separate from the ms2Spectra entries handed to the window indexes below, and
        // resolveConflicts may rank their peaks later.
        for (ScanRecord s : ms2Spectra) {
            s = new ScanRecord(s);
            if (s.peakMz != null) 
            	spectraById.put(s.scanNum, s);
        }
        // fragment tolerance
        if (settings.fragTolUnit == 0)
        	fragmentTolerance = SearchParams.toPpm(settings.fragTolValue);
        else
        	fragmentTolerance = settings.fragTolValue;
        // Each MS2 spectrum is grouped under the window whose start is nearest its isolationLow.
        // TreeMultimap keeps the groups in window order and each group as a sorted set, so records
        // that compare equal under ScanRecord's ordering end up as one entry.
        if (buildIndex) {
            // build MS2 spectrum indexes for each isolation window
            final TreeMultimap<Integer, ScanRecord> spectraByWindow = TreeMultimap.create();
            for (ScanRecord s : ms2Spectra) {
                int i = findWindow(s.isolationLow);
                if (i < 0) {
                    System.err.println(
                    		"Could not locate the isolation window [" +
                    		s.isolationLow + ", " + 
                    		s.isolationHigh + "]");
                    System.exit(1);
                }
                spectraByWindow.put(i, s);
            }
            // The array has one slot per window, and only windows that received at least one
            // spectrum get an index built with the fragment tolerance.
            indexByWindow = new FaimsSpectrumIndex[windows.length];
            for (int i : spectraByWindow.keySet()) {
                indexByWindow[i] = new FaimsSpectrumIndex(pool, settings.numThreads, spectraByWindow.get(i).toArray(new ScanRecord[0]), fragmentTolerance, true);
            }
        }
        else {
            indexByWindow = null;
        }
        }
        catch (Throwable ex) {
            // sneakyThrow rethrows ex unchanged; writing it after throw only tells the compiler
            // that the statement does not complete.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Scores one site's forward and reverse fragment lists against the peaks in matchedPeaks. For
     * each theoretical m/z it picks, among peaks within tolerance, the one with the highest value
     * in filteredRanks, then counts it, adds its rank to that direction's sum, and weights its ppm
     * error and its mobility distance from mean by that rank. The means divide by the combined
     * rank sum: ranks 100000 and 50000 with errors 2 and 8 ppm give (200000 + 400000) / 150000 = 4
     * ppm.
     */
    private MatchStats computeMatchStats(double[][] fragmentMasses, float[] rawPeaks, int[] filteredRanks, List<Integer> matchedPeaks, double mean, MatchResult[] all) {
        final Set<Integer> unique = new HashSet<>();
        int forwardMatched = 0;
        int reverseMatched = 0;
        int forwardIntensity = 0;
        int reverseIntensity = 0;
        double quantifiedError = 0d;
        double quantifiedDelta = 0d;
        
        // forward fragment mz
        for (double fragmentMz : fragmentMasses[0]) {
            // if we set tolerance as ppm
            double fragmentTol = settings.fragTolUnit == 1 ? (settings.fragTolValue * 0.000001 * fragmentMz) : settings.fragTolValue;
            // keep track of match parameters
            float matchIntensity = 0f;
            // matchedPeakIndex, matchDistance and matchDelta always describe the peak that
            // currently holds the best rank for this fragment. The tolerance above scales with m/z
            // for fragTolUnit 1: a value of 20 at m/z 500 gives 20 × 1e-6 × 500 = 0.01, while
            // other units use fragTolValue as an absolute width.
            int matchedPeakIndex = -1;
            double matchDistance = 0d;
            double matchDelta = 0d;
            for (int i : matchedPeaks) {
                float observedPeakMz = rawPeaks[i];
                int rank = filteredRanks[i];
                // Both tests are strict: a peak whose normalized rank is 0 can never match, and
                // among equal ranks the earliest peak in matchedPeaks' order wins.
                if (Math.abs(fragmentMz - observedPeakMz) < fragmentTol && rank > matchIntensity) {
                    matchIntensity = rank;
                    matchedPeakIndex = i;
                    // The error is recorded in ppm whatever the tolerance unit: a difference of
                    // 0.005 at m/z 500 is 0.005 × 1e6 / 500 = 10 ppm.
                    matchDistance = Math.abs(fragmentMz - observedPeakMz) * 1000000d / fragmentMz;
                    // all is indexed with the same peak index as rawPeaks, so the caller must pass
                    // the MatchResult array whose entries became the rescored spectrum's peaks.
                    matchDelta = Math.abs(mean - all[i].mobility);
                }
            }
            // One peak may serve several fragments, and each fragment that finds a peak counts
            // once toward forwardMatched.
            if (matchIntensity > 0) {
                ++forwardMatched;
                forwardIntensity += matchIntensity;
                unique.add(matchedPeakIndex);
                quantifiedError += matchIntensity * matchDistance;
                quantifiedDelta += matchIntensity * matchDelta;
            }
        }
        // backward fragment mz
        for (double fragmentMz : fragmentMasses[1]) {
            // The second list is searched the same way and counted separately as reverse matches,
            // adding to the same error and mobility sums.
            double fragmentTol = settings.fragTolUnit == 1 ? (settings.fragTolValue * 0.000001 * fragmentMz) : settings.fragTolValue;
            float matchIntensity = 0f;
            int matchedPeakIndex = -1;
            double matchDistance = 0d;
            double matchDelta = 0d;
            for (int i : matchedPeaks) {
                float observedPeakMz = rawPeaks[i];
                int rank = filteredRanks[i];
                if (Math.abs(fragmentMz - observedPeakMz) < fragmentTol && rank > matchIntensity) {
                    matchIntensity = rank;
                    matchedPeakIndex = i;
                    matchDistance = Math.abs(fragmentMz - observedPeakMz) * 1000000d / fragmentMz;
                    matchDelta = Math.abs(mean - all[i].mobility);
                }
            }
            if (matchIntensity > 0) {
                ++reverseMatched;
                reverseIntensity += matchIntensity;
                unique.add(matchedPeakIndex);
                quantifiedError += matchIntensity * matchDistance;
                quantifiedDelta += matchIntensity * matchDelta;
            }
        }
        // Counts and rank sums are reported per direction; both weighted means share the
        // denominator formed by the two rank sums together.
        return new MatchStats(
            forwardMatched,
            reverseMatched,
            forwardIntensity,
            reverseIntensity,
            quantifiedError / (reverseIntensity + forwardIntensity),
            quantifiedDelta / (reverseIntensity + forwardIntensity)
        );
    }

    /**
     * Runs the same per-fragment best-rank search as computeMatchStats over matchedIndices,
     * without error or mobility sums. It returns an Object[] of the chosen peak indexes as a Set,
     * then the forward count, reverse count, forward rank sum and reverse rank sum;
     * resolveConflicts casts the entries back in that order and removes the peak set from its
     * working list when the candidate is selected.
     */
    private Object[] countMatchedPeaks(double[][] fragmentMasses, float[] rawPeaks, int[] filteredRanks, Set<Integer> matchedIndices) {
        Set<Integer> claimedPeaks = new HashSet<>();
        int forwardMatches = 0;
        int forwardIntensity = 0;
        int reverseMatches = 0;
        int reverseIntensity = 0;
        for (double fragmentMz : fragmentMasses[0]) {
            double fragmentTol = settings.fragTolUnit == 1 ? (settings.fragTolValue * 0.000001 * fragmentMz) : settings.fragTolValue;
            float matchIntensity = 0f;
            int index = -1;
            for (int i : matchedIndices) {
                float observedMz = rawPeaks[i];
                int rank = filteredRanks[i];
                // Strict comparison means a rank of 0 never counts, so peaks that resolveConflicts
                // left at a normalized rank of 0 contribute nothing here.
                if (Math.abs(fragmentMz - observedMz) < fragmentTol && rank > matchIntensity) {
                    matchIntensity = rank;
                    index = i;
                }
            }
            if (matchIntensity > 0) {
                ++forwardMatches;
                forwardIntensity += matchIntensity;
                claimedPeaks.add(index);
            }
        }
        for (double fragmentMz : fragmentMasses[1]) {
            double fragmentTol = settings.fragTolUnit == 1 ? (settings.fragTolValue * 0.000001 * fragmentMz) : settings.fragTolValue;
            float matchIntensity = 0f;
            int index = -1;
            for (int i : matchedIndices) {
                float observedMz = rawPeaks[i];
                int rank = filteredRanks[i];
                if (Math.abs(fragmentMz - observedMz) < fragmentTol && rank > matchIntensity) {
                    matchIntensity = rank;
                    index = i;
                }
            }
            if (matchIntensity > 0) {
                ++reverseMatches;
                reverseIntensity += matchIntensity;
                claimedPeaks.add(index);
            }
        }
        return new Object[] { claimedPeaks, forwardMatches, reverseMatches, forwardIntensity, reverseIntensity };
    }

    /**
     * Averages the mobility of the peaks in matchedPointers that have positive intensity, plus
     * precursorMobility when given. Returns 0 when nothing contributes.
     */
    private double averageMobility(Float precursorMobility, MatchResult[] resultTable, Set<Integer> matchedPointers) {
        // resultTable is indexed by the same peak positions as the set, so in refineMatches the
        // peakMap array and the indexes into the rescored spectrum must line up.
        final List<Float> k = new ArrayList<>();
        for (int i : matchedPointers) {
            if (resultTable[i].peakIntensity > 0) {
                k.add(resultTable[i].mobility);
            }
        }
        if (precursorMobility != null) {
            k.add(precursorMobility);
        }
        return k.isEmpty() ? 0d : ScoreResult.mean(k);
    }

    /**
     * Returns, in the set's iteration order, the indexes of peaks with positive intensity whose
     * mobility lies strictly within 0.1 of k. With k = 0.90, mobilities 0.85 and 0.99 qualify and
     * 1.05 does not.
     */
    private List<Integer> findNearbyPeaks(double k, MatchResult[] matchinfo, Set<Integer> matchByPointer) {
        final List<Integer> nearbyPeaks = new ArrayList<>();
        for (int i : matchByPointer) {
            if (matchinfo[i].peakIntensity > 0) {
                float mobility = matchinfo[i].mobility;
                if (Math.abs(mobility - k) < 0.1) {
                    nearbyPeaks.add(i);
                }
            }
        }
        return nearbyPeaks;
    }

    /**
     * Rescores each scan's match list against the window index and MS1 isotope evidence, replacing
     * psmInfo[j] with the new list, or with null when the spectrum lookup fails. For each match it
     * tries every allowed mass offset; a nonzero offset is scored with the shift at each residue
     * and also unshifted, keeping the top site. The best across offsets joins the new list, which
     * is then thinned by filterNeighbors. Needs index and indexByWindow, so the constructor must
     * have read MS1 spectra and had buildIndex set.
     */
    public void refineMatches(ExecutorService executor, final List<PeptideMatch>[] psmInfo) {
        // At most eight ranges per thread and never more ranges than slots; an empty array gives
        // threadNum 0, so no task is submitted and the method returns at once.
        final int threadNum = Math.min(settings.numThreads * 8, psmInfo.length);
        final List<Future<?>> tasks = new ArrayList<>(threadNum);
        for (int i = 0; i < threadNum; i++) {
            final int k = i;
            Future<?> task = executor.submit(() -> {
                try {
                    // Range k covers [k·n/threadNum, (k+1)·n/threadNum): with 10 slots and 4
                    // ranges that is 0–2, 2–5, 5–7 and 7–10, so each slot belongs to exactly one
                    // task. The long cast keeps k·n from overflowing an int.
                    final int start = (int)((long)k * psmInfo.length / threadNum);
                    final int end = (int)((long)(k + 1) * psmInfo.length / threadNum);
                    for (int j = start; j < end; j++) {
                        final List<PeptideMatch> matches = psmInfo[j];
                        if (matches == null || matches.isEmpty()) {
                            continue;
                        }
                        PeptideMatch firstMatch = matches.get(0);
                        // Every match in the list is scored against the spectrum of the first
                        // match's spectrumId, so each list is treated as belonging to one
                        // spectrum.
                        ScanRecord spectrum = spectraById.get(firstMatch.spectrumId);
                        // A missing spectrum or one with no peaks clears the whole slot to null.
                        if (spectrum == null || spectrum.peakMz == null || spectrum.peakMz.length == 0) {
                            psmInfo[j] = null;
                            continue;
                        }
                        final ArrayList<PeptideMatch> updatedMatches = new ArrayList<>(matches.size());
                        for (final PeptideMatch currentMatch : matches) {
                            final TreeSet<Double> fragmentMzs = new TreeSet<>();
                            byte currentCharge = currentMatch.charge;
                            float[] massOffset;
                            // With useIsotopeShift the offsets are the candidateOffsets that fit
                            // the spectrum's isolation window at this charge (see rangeMasses);
                            // otherwise only the unshifted offset 0 is tried.
                            if (settings.useIsotopeShift) {
                                massOffset = rangeMasses(settings.candidateOffsets, (currentMatch.peptideMass + 1.007825F + 17.002739F), spectrum.isolationLow, spectrum.isolationHigh, currentCharge);
                            }
                            else {
                                massOffset = new float[] { 0F };
                            }
                            // When no offset fits, the match is left out of the new list without
                            // any lookup.
                            if (massOffset == null || massOffset.length == 0) {
                                continue;
                            }
                            // precursorMatches[idx] holds the MS1 evidence for offset idx and is
                            // read again in the second offset loop, so both loops must walk
                            // massOffset in the same order.
                            MatchResult[] precursorMatches = new MatchResult[massOffset.length];
                            for (int n = 0; n < precursorMatches.length; n++) {
                                precursorMatches[n] = new MatchResult();
                            }
                            // result has one entry per spectrum peak; an entry stays an empty
                            // MatchResult unless the peak lies near a theoretical fragment and
                            // resamples within its bounds.
                            MatchResult[] result = new MatchResult[spectrum.peakMz.length];
                            for (int n = 0; n < result.length; n++) {
                                result[n] = new MatchResult();
                            }
                            // The unshifted fragment list is added once, by the first offset that
                            // passes requireOrPass; fragmentMzs is a set, so repeats would not
                            // count anyway.
                            boolean addUnshifted = true;
                            for (int idx = 0; idx < massOffset.length; idx++) {
                                // Precursor m/z for this shift is (peptideMass + 1.007825 +
                                // 17.002739 + shift) / charge + 1.0072764158. For peptideMass
                                // 1000, shift 0 and charge 2 that is 1018.010564 / 2 + 1.007276 =
                                // 510.012558.
                                double mz = (double)(currentMatch.peptideMass + 1.007825F + 17.002739F + massOffset[idx]) / currentCharge + 1.0072764158248901;
                                // The precursor m/z from the line above is queried with the
                                // spectrum's retention time and compensation voltage, the
                                // precursor tolerance, 0.4f and 1, the same arguments every MS1
                                // and MS2 lookup in this class uses.
                                MatchResult matchResult = index.matchResampled(mz, spectrum.retentionTime, spectrum.compensationVoltage, precursorTolerance, 0.4f, 1);
                                // With a centre peak, the neighbours at −2, −1, +1 and +2 spacings
                                // of 1.0033548 / charge are queried too. For m/z 510.012558 at
                                // charge 2 they sit near 509.009, 509.511, 510.514 and 511.016.
                                if (matchResult.peakIntensity > 0) {
                                    // retrieving exact neighboring m/z
                                    double[] d = new double[] { 
                                    	mz - 2.0067096f / currentCharge, 
                                    	mz - 1.0033548f / currentCharge, 
                                    	mz,
                                    	mz + 1.0033548f / currentCharge, 
                                    	mz + 2.0067096f / currentCharge };
                                    float[] neighborIntensities = new float[] { 0, 0, matchResult.peakIntensity, 0, 0 };
                                    // updating neighboring intensities
                                    for (int l : new int[] { 0, 1, 3, 4 }) {
                                        MatchResult r = index.matchResampled(d[l], spectrum.retentionTime, spectrum.compensationVoltage, precursorTolerance, 0.4f, 1);
                                        neighborIntensities[l] = r.peakIntensity;
                                    }
                                    // validate isotope peaks
                                    int increasing = 0;
                                    // Walking up from the centre, intensities may rise and then
                                    // fall; a rise of more than 5% after a fall of more than 5%
                                    // zeroes that peak and stops. For 100, 60, 90 the step 100→60
                                    // marks a fall, 60→90 is a rise above 5%, so the +2 intensity
                                    // becomes 0.
                                    for (int l = 2; l < neighborIntensities.length; l++) {
                                        if (neighborIntensities[l] <= 0) {
                                            break;
                                        }
                                        if (l > 2) {
                                            if (neighborIntensities[l - 1] > neighborIntensities[l] * 1.05) {
                                                increasing = -1;
                                            }
                                            else if (neighborIntensities[l - 1] < neighborIntensities[l] * 0.95) {
                                                if (increasing < 0) {
                                                    neighborIntensities[l] = 0;
                                                    break;
                                                }
                                                increasing = 1;
                                            }
                                        }
                                    }
                                    // Walking down applies the mirrored rule, starting from the
                                    // trend between the centre and +1. With centre 100 and +1 =
                                    // 120 the trend is −1, so a −1 peak of 150 (above 105) is
                                    // zeroed; with +1 = 80 the trend is 1 and that same −1 peak is
                                    // kept.
                                    if (neighborIntensities[2] > 0) {
                                        increasing = (neighborIntensities[2] > neighborIntensities[3] * 1.05 ? 1 : (neighborIntensities[2] < neighborIntensities[3] * 0.95 ? -1 : 0));
                                        for (int l = 1; l >= 0; l--) {
                                            if (neighborIntensities[l] <= 0) {
                                                break;
                                            }
                                            if (neighborIntensities[l] > neighborIntensities[l + 1] * 1.05) {
                                                if (increasing < 0) {
                                                    neighborIntensities[l] = 0;
                                                    break;
                                                }
                                                increasing = 1;
                                            }
                                            else if (neighborIntensities[l] < neighborIntensities[l + 1] * 0.95) {
                                                increasing = -1;
                                            }
                                        }
                                    }
                                    // computing raw expect scores
                                    double expectA = 1, expectB = 1, expectC = 1;
                                    // expectA rates the centre with its upward neighbours, expectB
                                    // the −1 peak upward, and expectC the −2 and −1 peaks upward,
                                    // each over the index range passed to computeExpect; a value
                                    // stays 1 when its first two peaks are not both present. count
                                    // is how many consecutive peaks from the centre upward are
                                    // present, 1 to 3.
                                    int count = 0;
                                    if (neighborIntensities[2] > 0) {
                                        if (neighborIntensities[3] > 0) {
                                            if (neighborIntensities[4] > 0) {
                                                expectA = ResultWriter.computeExpect(currentCharge, 2, 5, d, neighborIntensities);
                                                count = 3;
                                            }
                                            else {
                                                expectA = ResultWriter.computeExpect(currentCharge, 2, 4, d, neighborIntensities);
                                                count = 2;
                                            }
                                        }
                                        else {
                                            count = 1;
                                        }
                                    }
                                    if (neighborIntensities[1] > 0 && neighborIntensities[2] > 0) {
                                        expectB = neighborIntensities[3] > 0 ? ResultWriter.computeExpect(currentCharge, 1, 4, d, neighborIntensities) : ResultWriter.computeExpect(currentCharge, 1, 3, d, neighborIntensities);
                                    }
                                    if (neighborIntensities[0] > 0 && neighborIntensities[1] > 0) {
                                        expectC = neighborIntensities[2] > 0 ? ResultWriter.computeExpect(currentCharge, 0, 3, d, neighborIntensities) : ResultWriter.computeExpect(currentCharge, 0, 2, d, neighborIntensities);
                                    }
                                    matchResult.intensityWeight = expectA;
                                    matchResult.qualityWeight = expectB;
                                    matchResult.reliability = expectC;
                                    matchResult.count = count;
                                    // The centre alignment is flagged when its expect is no larger
                                    // than both alternatives; no count or threshold test is added
                                    // here, whereas scoreMatches adds one.
                                    if (expectA <= expectB && expectA <= expectC) {
                                        matchResult.flagged = true;
                                    }
                                }
                                else if (Math.abs(massOffset[idx]) < 1.0E-3f || !settings.isNearIsotope(massOffset[idx] + 1.0033548f)) {
                                    // Reached without a centre peak, only when the offset is 0 or
                                    // offset + 1.0033548 is not near an isotope per isNearIsotope.
                                    // The +1, +2 and +3 spacings are queried instead, and
                                    // matchResult becomes the +1 lookup, so its m/z is that
                                    // neighbour's.
                                    double[] d = new double[] { mz + 1.0033548f / currentCharge, mz + 2.0067096f / currentCharge, (mz + 3.0100644f / currentCharge) };
                                    matchResult = index.matchResampled(d[0], spectrum.retentionTime, spectrum.compensationVoltage, precursorTolerance, 0.4f, 1);
                                    if (matchResult.peakIntensity > 0) {
                                        float[] neighborIntensities = new float[] { matchResult.peakIntensity, 0, 0 };
                                        for (int l : new int[] { 1, 2 }) {
                                            MatchResult r = index.matchResampled(d[l], spectrum.retentionTime, spectrum.compensationVoltage, precursorTolerance, 0.4f, 1);
                                            neighborIntensities[l] = r.peakIntensity;
                                        }
                                        int increasing = 0;
                                        for (int l = 0; l < neighborIntensities.length; l++) {
                                            if (neighborIntensities[l] <= 0) {
                                                break;
                                            }
                                            if (l > 0) {
                                                if (neighborIntensities[l - 1] > neighborIntensities[l] * 1.05) {
                                                    increasing = -1;
                                                }
                                                else if (neighborIntensities[l - 1] < neighborIntensities[l] * 0.95) {
                                                    if (increasing < 0) {
                                                        neighborIntensities[l] = 0;
                                                        break;
                                                    }
                                                    increasing = 1;
                                                }
                                            }
                                        }
                                        // Only the first three peaks upward are rated: expectB
                                        // covers +1 with +2 (and +3 when present), the other two
                                        // weights are fixed at 1, and the result is flagged when
                                        // expectB is below 0.1.
                                        double expectB = 1;
                                        int count = 0;
                                        if (neighborIntensities[0] > 0) {
                                            if (neighborIntensities[1] > 0) {
                                                if (neighborIntensities[2] > 0) {
                                                    expectB = ResultWriter.computeExpect(currentCharge, 0, 3, d, neighborIntensities);
                                                    count = 3;
                                                }
                                                else {
                                                    expectB = ResultWriter.computeExpect(currentCharge, 0, 2, d, neighborIntensities);
                                                    count = 2;
                                                }
                                            }
                                            else {
                                                count = 1;
                                            }
                                        }
                                        matchResult.intensityWeight = expectB;
                                        matchResult.qualityWeight = 1;
                                        matchResult.reliability = 1;
                                        matchResult.count = count;
                                        if (expectB < 0.1) {
                                            matchResult.flagged = true;
                                        }
                                    }
                                }
                                // requireOrPass decides whether this offset adds theoretical
                                // fragments; the offset's precursor evidence is stored in
                                // precursorMatches either way and is read again during scoring.
                                if (!requireOrPass(settings.requirePrecursor, matchResult.peakIntensity, matchResult.flagged)) {
                                    precursorMatches[idx] = matchResult;
                                    continue;
                                }
                                // A nonzero offset adds fragment m/z values with the shift placed
                                // at each residue position in turn, all merged into the same set.
                                if (Math.abs(massOffset[idx]) > 0.001f) {
                                    for (int l = 0; l < currentMatch.sequence.length(); l++) {
                                        double[] shiftedFragments = ScoreResult.fragmentMassesAt(currentMatch.sequence, currentMatch.residueMods, currentMatch.nTermMod, currentMatch.cTermMod, 1, prefixIonShifts, suffixIonShifts, settings.minPrefixLength, settings.minSuffixLength, massOffset[idx], l);
                                        for (double d : shiftedFragments) {
                                            fragmentMzs.add(d);
                                        }
                                    }
                                }
                                if (addUnshifted) {
                                    double[] fragmentMasses = ScoreResult.theoreticalFragmentMzs(currentMatch.sequence, currentMatch.residueMods, currentMatch.nTermMod, currentMatch.cTermMod, 1, prefixIonShifts, suffixIonShifts, settings.minPrefixLength, settings.minSuffixLength);
                                    for (double d : fragmentMasses) {
                                        fragmentMzs.add(d);
                                    }
                                    addUnshifted = false;
                                }
                                precursorMatches[idx] = matchResult;
                            }
                            // fragmentMzs holds distinct theoretical masses, so a mass produced by
                            // several shift sites counts once toward minMatched.
                            if (fragmentMzs.size() < settings.minMatched) {
                                // fragmentMzs holding fewer distinct masses than minMatched drops
                                // the match before any peak resampling.
                                continue;
                            }
                            // isolation window of the spectrum
                            int window = findWindow(spectrum.isolationLow);
                            // match the peaks near theoretical fragments against the window's index
                            for (int n = 0; n < spectrum.peakMz.length; n++) {
                                // Only peaks with a theoretical fragment inside their bounds are
                                // resampled. Ppm bounds divide by 1 ± tolerance: at m/z 500 and 20
                                // ppm they are 500 / 1.00002 ≈ 499.990 and 500 / 0.99998 ≈
                                // 500.010; absolute bounds are m/z ± fragTolValue.
                                double mz = spectrum.peakMz[n];
                                double lowerBound;
                                double upperBound;
                                if (settings.fragTolUnit == 1) {
                                    lowerBound = mz / (1 + settings.fragTolValue * 0.000001);
                                    upperBound = mz / (1 - settings.fragTolValue * 0.000001);
                                }
                                else {
                                    lowerBound = mz - settings.fragTolValue;
                                    upperBound = mz + settings.fragTolValue;
                                }
                                if (!fragmentMzs.subSet(lowerBound, true, upperBound, true).isEmpty()) {
                                    // The window index is chosen from the spectrum's own
                                    // isolationLow, so indexByWindow must hold an index for that
                                    // window.
                                    result[n] = indexByWindow[window].matchResampled(mz, spectrum.retentionTime, spectrum.compensationVoltage, fragmentTolerance, 0.4f, 1);
                                    // A resampled m/z that falls outside the peak's own bounds is
                                    // discarded by resetting the slot to an empty MatchResult.
                                    if (result[n].mz < lowerBound || result[n].mz > upperBound) {
                                        result[n] = new MatchResult();
                                    }
                                }
                            }
                            // collect candidates
                            TreeSet<MatchResult> matchedPeaks = new TreeSet<>();
                            // The TreeSet orders matched peaks by MatchResult's own ordering and
                            // keeps one of any that compare equal; from here on, peak indexes
                            // refer to positions in peakMap, not in spectrum.peakMz.
                            for (MatchResult x : result) {
                                if (x.peakIntensity > 0) {
                                    matchedPeaks.add(x);
                                }
                            }
                            // minMatched is checked twice: once against distinct theoretical
                            // masses and here against resampled peaks with positive intensity.
                            if (matchedPeaks.size() < settings.minMatched) {
                                continue;
                            }
                            MatchResult[] peakMap = matchedPeaks.toArray(new MatchResult[0]);
                            // The spectrum rescored below carries only the matched peaks with
                            // their resampled m/z and intensity. rankPeaks sets the ranks read
                            // from modified.peakRanks.
                            ScanRecord modified = new ScanRecord(spectrum);
                            modified.peakMz = new float[peakMap.length];
                            modified.peakIntensities = new float[peakMap.length];
                            for (int n = 0; n < peakMap.length; n++) {
                                modified.peakMz[n] = (float)peakMap[n].mz;
                                modified.peakIntensities[n] = peakMap[n].peakIntensity;
                            }
                            modified.rankPeaks(settings);
                            float[] currentPeakMz = modified.peakMz;
                            // bestCandidate collects the winner across all offsets of this match;
                            // it stays null when no offset yields a scored candidate.
                            PeptideMatch bestCandidate = null;
                            for (int idx = 0; idx < massOffset.length; idx++) {
                                int[] ranks = new int[modified.peakRanks.length];
                                MatchResult precursorMatch = precursorMatches[idx];
                                // An unshifted offset has a single site; a shifted one has one
                                // site per residue plus a last site, which is scored with the
                                // unshifted fragment pairs.
                                int length = 1;
                                if (Math.abs(massOffset[idx]) > 0.001f) {
                                    length = currentMatch.sequence.length() + 1;
                                }
                                PeptideMatch[] candidates = new PeptideMatch[length];
                                for (int site = 0; site < length; site++) {
                                    double[][] currentFragmentMasses;
                                    if (site < length - 1) {
                                        currentFragmentMasses = ScoreResult.fragmentMassPairsAt(currentMatch.sequence, currentMatch.residueMods, currentMatch.nTermMod, currentMatch.cTermMod, 1, prefixIonShifts, suffixIonShifts, settings.minPrefixLength, settings.minSuffixLength, massOffset[idx], site);
                                    }
                                    else {
                                        currentFragmentMasses = ScoreResult.fragmentMassPairs(currentMatch.sequence, currentMatch.residueMods, currentMatch.nTermMod, currentMatch.cTermMod, 1, prefixIonShifts, suffixIonShifts, settings.minPrefixLength, settings.minSuffixLength);
                                    }
                                    // matchedIndices holds every peak within tolerance of any
                                    // forward or reverse fragment, as positions in the rescored
                                    // spectrum and in peakMap.
                                    Set<Integer> matchedIndices = new HashSet<>();
                                    for (double d : currentFragmentMasses[0]) {
                                        double dsub = settings.fragTolUnit == 1 ? (settings.fragTolValue * 0.000001 * d) : settings.fragTolValue;
                                        for (int p = 0; p < currentPeakMz.length; p++) {
                                            if (Math.abs(d - currentPeakMz[p]) < dsub) {
                                                matchedIndices.add(p);
                                            }
                                        }
                                    }
                                    for (double d : currentFragmentMasses[1]) {
                                        double dsub = settings.fragTolUnit == 1 ? (settings.fragTolValue * 0.000001 * d) : settings.fragTolValue;
                                        for (int p = 0; p < currentPeakMz.length; p++) {
                                            if (Math.abs(d - currentPeakMz[p]) < dsub) {
                                                matchedIndices.add(p);
                                            }
                                        }
                                    }
                                    // nearbyPeaks and precursorMass are always set together, so
                                    // precursorMass.floatValue() below always has a value. With no
                                    // precursor peak and requirePrecursor set, neither is set and
                                    // this site's slot stays null.
                                    List<Integer> nearbyPeaks = null;
                                    Double precursorMass = null;
                                    double avg = 0d;
                                    // With a precursor peak, the site is skipped when the
                                    // precursor's mobility lies 0.1 or more from the mean over the
                                    // matched peaks and the precursor, leaving that candidate slot
                                    // null.
                                    if (precursorMatch.peakIntensity > 0) {
                                        avg = averageMobility(precursorMatch.mobility, peakMap, matchedIndices);
                                        if (Math.abs(precursorMatch.mobility - avg) >= 0.1) {
                                            continue;
                                        }
                                        nearbyPeaks = findNearbyPeaks(avg, peakMap, matchedIndices);
                                        // The mass is rebuilt from the observed m/z: 510.012558 at
                                        // charge 2 gives (510.012558 − 1.0072764) × 2 ≈
                                        // 1018.010564.
                                        precursorMass = (precursorMatch.mz - 1.0072764158248901) * currentCharge;
                                    }
                                    else if (!settings.requirePrecursor) {
                                        avg = averageMobility(null, peakMap, matchedIndices);
                                        nearbyPeaks = findNearbyPeaks(avg, peakMap, matchedIndices);
                                        // With no precursor peak the mass falls back to the upper
                                        // tolerance edge. In ppm mode 1018.010564 × (1 + 20e-6) ≈
                                        // 1018.0309; in Da mode it is mass + precursorTol.
                                        precursorMass = settings.precursorTolUnits == 1 ? (currentMatch.peptideMass + 1.007825F + 17.002739F + massOffset[idx]) * (1 + 0.000001 * settings.precursorTol) : currentMatch.peptideMass + 1.007825F + 17.002739F + massOffset[idx] + settings.precursorTol;
                                    }
                                    if (nearbyPeaks != null) {
                                        // Ranks outside nearbyPeaks are zeroed and the rest scaled
                                        // so the top nearby rank becomes 100000: ranks 50 and 20
                                        // become 100000 and 40000. With nearbyPeaks empty, max
                                        // stays 0, 0.0 / 0 is NaN, and the cast makes every rank
                                        // 0.
                                        int max = 0;
                                        Arrays.fill(ranks, 0);
                                        for (int peak : nearbyPeaks) {
                                            ranks[peak] = modified.peakRanks[peak];
                                            if (ranks[peak] > max)
                                                max = ranks[peak]; 
                                        }
                                        for (int p = 0; p < ranks.length; p++) {
                                            ranks[p] = (int)(100000.0 * ranks[p] / max);
                                        }
                                        MatchStats stats = computeMatchStats(currentFragmentMasses, currentPeakMz, ranks, nearbyPeaks, avg, peakMap);
                                        // The score comes from the match counts and rank sums; the
                                        // expect comes from this slot's ScanResult, given whether
                                        // the match carries modification bits and whether the
                                        // offset is unshifted.
                                        float score = ScanResult.computeScore(stats.forwardMatches, stats.reverseMatches, stats.forwardIntensity, stats.reverseIntensity);
                                        boolean unshifted = Math.abs(massOffset[idx]) <= 0.001f;
                                        float adjusted = scorers[j].expect(score, FragmentCounter.countBits(currentMatch.modBits) > 0, unshifted);
                                        // ScoreResult.score runs on the rescored spectrum's peaks
                                        // and intensities, and its ion counts are stored apart
                                        // from the hyperscore and matchedIons.
                                        ScoreResult.Result peptideScore = ScoreResult.score(currentMatch.sequence.toCharArray(), currentMatch.residueMods,
                                            currentMatch.nTermMod, currentMatch.cTermMod, 1, prefixIonShifts, suffixIonShifts, currentPeakMz,
                                            modified.peakIntensities, settings.fragTolValue, settings.fragTolUnit, settings.minPrefixLength, settings.minSuffixLength);
                                        PeptideMatch candidate = new PeptideMatch(currentMatch);
                                        // key packs, from high bits to low: score × 1000 capped at
                                        // 262143 starting at bit 45, matched ions capped at 127 at
                                        // bit 38, charge at bit 32, and spectrumId in the low
                                        // bits. A score of 25.3 with 12 ions at charge 2 gives
                                        // 25300 << 45 | 12 << 38 | 2 << 32 | spectrumId.
                                        candidate.key = (Math.min((long)(score * 1000), 262143l) << 45 | Math.min(stats.forwardMatches + stats.reverseMatches, 127l) << 38 | (long)currentCharge << 32 | currentMatch.spectrumId);
                                        candidate.hyperscore = score;
                                        candidate.matchedIons = stats.forwardMatches + stats.reverseMatches;
                                        candidate.precursorMass = precursorMass.floatValue();
                                        candidate.unshifted = unshifted;
                                        candidate.expectValue = adjusted;
                                        // These literals are the double values of 1.007825F and
                                        // 17.002739F. That keeps the terms in step with the float
                                        // constants added when precursorMass was built.
                                        candidate.deltaMass = (float) (precursorMass - candidate.peptideMass - 1.0078250169754028 - 17.00273895263672);
                                        candidate.expectA = precursorMatch.intensityWeight;
                                        candidate.expectB = precursorMatch.qualityWeight;
                                        candidate.expectC = precursorMatch.reliability;
                                        candidate.ppmError = precursorMatch.ppmError;
                                        candidate.peakIntensity = precursorMatch.peakIntensity;
                                        // Mobility falls back to the spectrum's retention time
                                        // when the precursor match has no positive mobility.
                                        candidate.mobility = (precursorMatch.mobility > 0 ? precursorMatch.mobility : modified.retentionTime);
                                        candidate.mobilityLow = precursorMatch.mobilityLow;
                                        candidate.mobilityHigh = precursorMatch.mobilityHigh;
                                        candidate.count = precursorMatch.count;
                                        candidate.ionSeriesA = peptideScore.matchedIons;
                                        candidate.ionSeriesB = peptideScore.modIons;
                                        candidate.weightedAbsPpm = (float) stats.meanError;
                                        candidate.weightedRtDev = (float) stats.meanDelta;
                                        // With no precursor peak precursorRtDev is set to 0.1, the same
                                        // limit that rejects sites above.
                                        candidate.precursorRtDev = (float) (precursorMatch.peakIntensity > 0 ? Math.abs(precursorMatch.mobility - avg) : 0.1);
                                        // With a calibration, the precursor mass is turned into
                                        // m/z, corrected by mobility and spectrum id, then turned
                                        // back into a mass with the candidate's charge.
                                        if (calibration == null) {
                                            candidate.calibratedMass = precursorMass.floatValue();
                                        }
                                        else {
                                            candidate.calibratedMass = (float)((MassCalibrator.applyMzCorrection(candidate.mobility, precursorMass.doubleValue() / currentCharge + 1.0072764158248901, candidate.spectrumId, calibration.enabled, calibration.grid, calibration.offsets) - 1.0072764158248901) * candidate.charge);
                                        }
                                        candidates[site] = candidate;
                                    }
                                }
                                // keep the best candidate
                                if (Math.abs(massOffset[idx]) > 0.001f) {
                                    // For a shifted offset the site with the highest hyperscore
                                    // wins; the comparison is strict, so ties keep the earliest
                                    // site and a score of 0 never wins. The winner must still
                                    // reach minMatched ions.
                                    float bestScore = 0;
                                    PeptideMatch bestCandidate1 = null;
                                    for (PeptideMatch val : candidates) {
                                        if (val != null && val.hyperscore > bestScore) {
                                            bestScore = val.hyperscore;
                                            bestCandidate1 = val;
                                        }
                                    }
                                    if (bestCandidate1 == null || bestCandidate1.matchedIons < settings.minMatched) {
                                        continue;
                                    }
                                    // A compareScore above zero means the argument ranks ahead.
                                    // localization from combineScores is attached only when the
                                    // shifted candidate takes the lead.
                                    if (bestCandidate == null || bestCandidate.compareScore(bestCandidate1) > 0) {
                                        bestCandidate1.localization = combineScores(candidates);
                                        bestCandidate = bestCandidate1;
                                    }
                                }
                                else {
                                    // An unshifted offset has only site 0, which must exist and
                                    // reach minMatched ions.
                                    if (candidates[0] == null || candidates[0].matchedIons < settings.minMatched) {
                                        continue;
                                    }
                                    if (bestCandidate == null || bestCandidate.compareScore(candidates[0]) > 0) {
                                        bestCandidate = candidates[0];
                                    }
                                }
                            }
                            // A match contributes at most one candidate, the best across its
                            // offsets; matches with none simply drop out.
                            if (bestCandidate != null) {
                                updatedMatches.add(bestCandidate);
                            }
                        }
                        // filter and sort
                        Collections.sort(updatedMatches);
                        // The list is sorted by PeptideMatch's natural order, thinned by
                        // filterNeighbors, then sorted again before it replaces the slot.
                        filterNeighbors(updatedMatches);
                        updatedMatches.trimToSize();
                        Collections.sort(updatedMatches);
                        psmInfo[j] = updatedMatches;
                    }
                }
                catch(Exception e) {
                    // Any Exception inside a task prints its trace and ends the JVM; only
                    // throwables that are not Exceptions reach the Future.
                    e.printStackTrace();
                    System.exit(1);
                }
            });
            tasks.add(task);
        }
        // Waits for the ranges in submission order; the first failure surfaces from get as an
        // ExecutionException and is rethrown unchanged through sneakyThrow.
        try {
            for (Future<?> task : tasks)
                task.get();
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Annotates each match in place with MS1 precursor evidence for its unshifted mass, without
     * touching fragment scores. Slicing, spectrum lookup, isotope-neighbour queries and trend
     * rules match refineMatches, but the flag rules are stricter and there is no offset check on
     * the fallback path. Each slot is replaced by a sorted list of the same match objects, or by
     * null when its spectrum is missing or has no peaks. Needs the MS1 index.
     */
    public void scoreMatches(ExecutorService executor, final List<PeptideMatch>[] psmList) {
        final int threadNum = Math.min(settings.numThreads * 8, psmList.length);
        final List<Future<?>> tasks = new ArrayList<>(threadNum);
        for (int i = 0; i < threadNum; i++) {
            final int k = i;
            Future<?> task = executor.submit(() -> {
                try {
                    final int start = (int)((long)k * psmList.length / threadNum);
                    final int end = (int)((long)(k + 1) * psmList.length / threadNum);
                    for (int j = start; j < end; j++) {
                        final List<PeptideMatch> matches = psmList[j];
                        if (matches == null || matches.isEmpty()) {
                            continue;
                        }
                        // As in refineMatches, every match in the list is taken to belong to the
                        // first match's spectrum.
                        final PeptideMatch firstMatch = matches.get(0);
                        ScanRecord spectrum = spectraById.get(firstMatch.spectrumId);
                        if (spectrum == null || spectrum.peakMz == null || spectrum.peakMz.length == 0) {
                            psmList[j] = null;
                            continue;
                        }
                        final ArrayList<PeptideMatch> replacement = new ArrayList<>(matches.size());
                        // Matches are modified in place and the same objects go into the
                        // replacement list.
                        for (final PeptideMatch match : matches) {
                        	// The neutral mass uses the same constants as refineMatches, so a
                        	// peptideMass of 1000 at charge 2 queries m/z 510.012558 here as well.
                        	double neutralMass = match.peptideMass + 1.007825F + 17.002739F;
                            double mz = (neutralMass / match.charge) + 1.0072764158248901;
                            MatchResult matchResult = index.matchResampled(mz, spectrum.retentionTime, spectrum.compensationVoltage, precursorTolerance, 0.4f, 1);
                            if (matchResult.peakIntensity > 0) {
                                double[] d = new double[] { mz - 2.0067096f / match.charge, mz - 1.0033548f / match.charge, mz,
                                		mz + 1.0033548f / match.charge, mz + 2.0067096f / match.charge };
                                float[] neighborIntensities = new float[] { 0, 0, matchResult.peakIntensity, 0, 0 };
                                for (int l : new int[] { 0, 1, 3, 4 }) {
                                    MatchResult r = index.matchResampled(d[l], spectrum.retentionTime, spectrum.compensationVoltage, precursorTolerance, 0.4f, 1);
                                    neighborIntensities[l] = r.peakIntensity;
                                }
                                int increasing = 0;
                                for (int l = 2; l < neighborIntensities.length; l++) {
                                    if (neighborIntensities[l] <= 0) {
                                        break;
                                    }
                                    if (l > 2) {
                                        if (neighborIntensities[l - 1] > neighborIntensities[l] * 1.05) {
                                            increasing = -1; 
                                        }
                                        else if (neighborIntensities[l - 1] < neighborIntensities[l] * 0.95) {
                                            if (increasing < 0) {
                                                neighborIntensities[l] = 0;
                                                break;
                                            }
                                            increasing = 1;
                                        }
                                    }
                                }
                                // The downward walk mirrors refineMatches: its trend starts from
                                // the centre compared with +1.
                                if (neighborIntensities[2] > 0) {
                                    increasing = (neighborIntensities[2] > neighborIntensities[3] * 1.05 ? 1 : (neighborIntensities[2] < neighborIntensities[3] * 0.95 ? -1 : 0));
                                    for (int h = 1; h >= 0; h--) {
                                        if (neighborIntensities[h] <= 0) {
                                            break;
                                        }
                                        if (neighborIntensities[h] > neighborIntensities[h + 1] * 1.05) {
                                            if (increasing < 0) {
                                                neighborIntensities[h] = 0;
                                                break;
                                            }
                                            increasing = 1;
                                        }
                                        else if (neighborIntensities[h] < neighborIntensities[h + 1] * 0.95) {
                                            increasing = -1;
                                        }
                                    }
                                }
                                // calculate individual expect score
                                double expectA = 1, expectB = 1, expectC = 1;
                                int countMode = 0;
                                if (neighborIntensities[2] > 0) {
                                    if (neighborIntensities[3] > 0) {
                                        if (neighborIntensities[4] > 0) {
                                            expectA = ResultWriter.computeExpect(match.charge, 2, 5, d, neighborIntensities);
                                            countMode = 3;
                                        }
                                        else {
                                            expectA = ResultWriter.computeExpect(match.charge, 2, 4, d, neighborIntensities);
                                            countMode = 2;
                                        }
                                    }
                                    else {
                                        countMode = 1;
                                    }
                                }
                                if (neighborIntensities[1] > 0 && neighborIntensities[2] > 0) {
                                    expectB = neighborIntensities[3] > 0 ? ResultWriter.computeExpect(match.charge, 1, 4, d, neighborIntensities) : ResultWriter.computeExpect(match.charge, 1, 3, d, neighborIntensities);
                                }
                                if (neighborIntensities[0] > 0 && neighborIntensities[1] > 0) {
                                    expectC = neighborIntensities[2] > 0 ? ResultWriter.computeExpect(match.charge, 0, 3, d, neighborIntensities) : ResultWriter.computeExpect(match.charge, 0, 2, d, neighborIntensities);
                                }
                                matchResult.intensityWeight = expectA;
                                matchResult.qualityWeight = expectB;
                                matchResult.reliability = expectC;
                                matchResult.count = countMode;
                                if (expectA <= expectB && expectA <= expectC) {
                                    // Besides having the lowest of the three expects, the centre
                                    // must stand alone (countMode 1) or have an expect below 0.2
                                    // to be flagged.
                                    if (countMode == 1 || expectA < 0.2) {
                                        matchResult.flagged = true;
                                    }
                                }
                            }
                            else {
                                // Every match without a centre peak tries the +1, +2 and +3
                                // spacings; a lone +1 peak or an expect below 0.1 sets the flag.
                                double[] d = new double[] { mz + 1.0033548f / match.charge, mz + 2.0067096f / match.charge, mz + 3.0100644f / match.charge };
                                matchResult = index.matchResampled(d[0], spectrum.retentionTime, spectrum.compensationVoltage, precursorTolerance, 0.4f, 1);
                                if (matchResult.peakIntensity > 0) {
                                    float[] neighborIntensities = new float[] { matchResult.peakIntensity, 0, 0 };
                                    for (int l : new int[] { 1, 2 }) {
                                        MatchResult r = index.matchResampled(d[l], spectrum.retentionTime, spectrum.compensationVoltage, precursorTolerance, 0.4f, 1);
                                        neighborIntensities[l] = r.peakIntensity;
                                    }
                                    int increasing = 0;
                                    for (int l = 0; l < neighborIntensities.length; l++) {
                                        if (neighborIntensities[l] <= 0) {
                                            break;
                                        }
                                        if (l > 0) {
                                            if (neighborIntensities[l - 1] > neighborIntensities[l] * 1.05) {
                                                increasing = -1;
                                            }
                                            else if (neighborIntensities[l - 1] < neighborIntensities[l] * 0.95) {
                                                if (increasing < 0) {
                                                    neighborIntensities[l] = 0;
                                                    break;
                                                }
                                                increasing = 1;
                                            }
                                        }
                                    }
                                    double expectB = 1;
                                    int countMode = 0;
                                    if (neighborIntensities[0] > 0) {
                                        if (neighborIntensities[1] > 0) {
                                            if (neighborIntensities[2] > 0) {
                                                expectB = ResultWriter.computeExpect(match.charge, 0, 3, d, neighborIntensities);
                                                countMode = 3;
                                            }
                                            else {
                                                expectB = ResultWriter.computeExpect(match.charge, 0, 2, d, neighborIntensities);
                                                countMode = 2;
                                            }
                                        }
                                        else {
                                            countMode = 1;
                                        }
                                    }
                                    matchResult.intensityWeight = expectB;
                                    matchResult.qualityWeight = 1;
                                    matchResult.reliability = 1;
                                    matchResult.count = countMode;
                                    if (countMode == 1 || expectB < 0.1) {
                                        matchResult.flagged = true;
                                    }
                                }
                            }
                            // mass value
                            double massValue;
                            // With a peak found, the mass is rebuilt from its m/z, which after the
                            // fallback is the +1 neighbour's; without one it falls back to the
                            // upper tolerance edge, as in refineMatches.
                            if (matchResult.peakIntensity > 0) {
                                massValue = (matchResult.mz - 1.0072764158248901) * match.charge;
                            }
                            else if (settings.precursorTolUnits == 1) {
                                massValue = (match.peptideMass + 1.007825F + 17.002739F) * (1 + 0.000001 * settings.precursorTol);
                            }
                            else {
                                massValue = match.peptideMass + 1.007825F + 17.002739F + settings.precursorTol;
                            }
                            match.precursorMass = (float)massValue;
                            // deltaMass subtracts the double forms of the same float constants, so
                            // without a precursor peak in absolute-tolerance mode it comes out at
                            // about precursorTol.
                            match.deltaMass = (float) (massValue - match.peptideMass - 1.0078250169754028 - 17.00273895263672);
                            match.expectA = matchResult.intensityWeight;
                            match.expectB = matchResult.qualityWeight;
                            match.expectC = matchResult.reliability;
                            match.ppmError = matchResult.ppmError;
                            match.peakIntensity = matchResult.peakIntensity;
                            // Mobility falls back to the spectrum's retention time when the
                            // precursor match has none.
                            match.mobility = (matchResult.mobility > 0 ? matchResult.mobility : spectrum.retentionTime);
                            match.mobilityLow = matchResult.mobilityLow;
                            match.mobilityHigh = matchResult.mobilityHigh;
                            match.count = matchResult.count;
                            // A loaded calibration corrects the m/z by mobility and spectrum id
                            // before the mass is rebuilt; without one, calibratedMass equals the
                            // raw mass.
                            if (calibration == null) {
                                match.calibratedMass = (float)massValue;
                            }
                            else {
                                match.calibratedMass = (float)((MassCalibrator.applyMzCorrection(match.mobility, massValue / match.charge + 1.0072764158248901, match.spectrumId, calibration.enabled, calibration.grid, calibration.offsets) - 1.0072764158248901) * match.charge);
                            }
                            replacement.add(match);
                        }
                        Collections.sort(replacement);
                        replacement.trimToSize();
                        psmList[j] = replacement;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            });
            tasks.add(task);
        }
        try {
            for (Future<?> task : tasks)
                task.get();
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Greedy assignment of shared peaks. Each round scores the remaining candidates against the
     * peaks still available and drops, for good, those below minMatched or above maxExpect. It takes
     * the candidate with the highest fragment score and, unless reuseDiaFragmentPeaks is set, removes that
     * candidate's peaks before the next round.
     */
    public void resolveConflicts(ExecutorService executor, List<PeptideMatch>[] psmByScan) {
        // Ranges are sliced exactly as in refineMatches; each task owns its slots, so writes to
        // psmByScan[j] never overlap.
        final int threadNum = Math.min(settings.numThreads * 8, psmByScan.length);
        final List<Future<?>> tasks = new ArrayList<>(threadNum);
        for (int i = 0; i < threadNum; i++) {
            final int k = i;
            Future<?> task = executor.submit(() -> {
                try {
                    final int start = (int)((long)k * psmByScan.length / threadNum);
                    final int end = (int)((long)(k + 1) * psmByScan.length / threadNum);
                    // The label lets the all-taken case jump to the next scan without writing
                    // resolvedMatches back.
                    scans:
                    for (int j = start; j < end; j++) {
                        final List<PeptideMatch> candidates = psmByScan[j];
                        if (candidates == null || candidates.isEmpty()) {
                            continue;
                        }
                        final PeptideMatch firstMatch = candidates.get(0);
                        ScanRecord spectrum = spectraById.get(firstMatch.spectrumId);
                        if (spectrum == null || spectrum.peakMz == null || spectrum.peakMz.length == 0) {
                            psmByScan[j] = null;
							continue;
                        }
                        // Ranks are computed on demand and stored on the record held in
                        // spectraById, so a later call finds them already set.
                        if (spectrum.peakRanks == null) {
                            spectrum.rankPeaks(settings);
                        }
                        final ArrayList<PeptideMatch> resolvedMatches = new ArrayList<>(candidates.size());
                        final Set<Integer> resolvedIndexes = new HashSet<Integer>(candidates.size());
                        // t is the working copy of the peak m/z values; peaks claimed by a
                        // selected candidate are set to 0.0 in it so they stop matching later
                        // candidates. ranks is shared by every candidate and refilled for each.
                        final float[] t = new float[spectrum.peakMz.length];
                        final int[] ranks = new int[spectrum.peakRanks.length];
                        System.arraycopy(spectrum.peakMz, 0, t, 0, t.length);
                        
                        // iteration counts completed rounds; each round rescans every unresolved
                        // candidate because the set of available peaks may have changed.
                        int iteration = 0;
                        while (true) {
                        // every candidate has been taken: the list is left as it was
                        if (iteration >= candidates.size()) {
                            continue scans;
                        }
                        final TreeMultimap<Float, Candidate> peakCandidates = TreeMultimap.create();
                        for (int n = 0; n < candidates.size(); n++) {
                            if (resolvedIndexes.contains(n)) {
                                continue;
                            }
                            final PeptideMatch m = candidates.get(n);
                            // The single fragment list decides which peaks count as matched; the
                            // forward and reverse pairs used for counting come from
                            // fragmentMassPairs below.
                            double[] fragmentMasses = ScoreResult.theoreticalFragmentMzs(m.sequence, m.residueMods, m.nTermMod, m.cTermMod, 1, prefixIonShifts, suffixIonShifts, settings.minPrefixLength, settings.minSuffixLength);
                            final Set<Integer> matched = new HashSet<Integer>();
                            for (double d : fragmentMasses) {
                                final double tolerance = settings.fragTolUnit == 1 ? settings.fragTolValue * 0.000001 * d : settings.fragTolValue;
                                for (int p = 0; p < t.length; p++) {
                                    if (Math.abs(d - t[p]) < tolerance) {
                                        matched.add(p);
                                    }
                                }
                            }
                            if (matched.size() < settings.minMatched) {
                                resolvedIndexes.add(n);
                            }
                            else {
                                int max = 0;
                                Arrays.fill(ranks, 0);
                                // dataType 1 normalizes against the matched peaks only, and
                                // mode 2 against every peak. Any other mode leaves all ranks 0,
                                // because 0.0 / 0 is NaN and casts to 0.
                                if (settings.dataType == 1) {
                                    for (int e : matched) {
                                        ranks[e] = spectrum.peakRanks[e];
                                        if (ranks[e] > max) {
                                            max = ranks[e];
                                        }
                                    }
                                }
                                else if (settings.dataType == 2) {
                                    for (int x = 0; x < spectrum.peakRanks.length; x++) {
                                        ranks[x] = spectrum.peakRanks[x];
                                        if (ranks[x] > max) {
                                            max = ranks[x];
                                        }
                                    }
                                }
                                for (int e = 0; e < ranks.length; e++) {
                                    ranks[e] = (int)(100000.0 * ranks[e] / max);
                                }
                                
                                // countMatchedPeaks keeps, per fragment, only the top-ranked
                                // matched peak, so matchedCount can be smaller than the matched
                                // set, and peaks at normalized rank 0 never count.
                                Object[] counted = countMatchedPeaks(ScoreResult.fragmentMassPairs(m.sequence, m.residueMods, m.nTermMod, m.cTermMod, 1, prefixIonShifts, suffixIonShifts, settings.minPrefixLength, settings.minSuffixLength), t, ranks, matched);
                                final Set<Integer> claimedPeaks = (Set<Integer>)counted[0];
                                final int matchedCount = (int)counted[1] + (int)counted[2];
                                
                                if (matchedCount < settings.minMatched) {
                                    resolvedIndexes.add(n);
                                }
                                else {
                                    final float fragmentScore = ScanResult.computeScore((int)counted[1], (int)counted[2], (int)counted[3], (int)counted[4]);
                                    // The expect uses this scan's ScanResult together with the
                                    // match's modification bits and its stored unshifted flag.
                                    final float expect = scorers[j].expect(fragmentScore, FragmentCounter.countBits(m.modBits) > 0, m.unshifted);
                                    if (expect > settings.maxExpect) {
                                        resolvedIndexes.add(n);
                                    }
                                    else {
                                        // peakCandidates orders keys by fragment score ascending.
                                        // Each key's values form a sorted set under Candidate
                                        // ordering, so two candidates with the same score and the
                                        // same match count compare equal and only one is kept.
                                        peakCandidates.put(fragmentScore, new Candidate(n, matchedCount, claimedPeaks, expect));
                                    }
                                }
                            }
                        }
                        if (peakCandidates.isEmpty()) {
                            break;
                        }
                        // The highest score wins, and within that score the candidate with the
                        // most matched ions, because Candidate orders larger counts first.
                        final float selectedScore = peakCandidates.keySet().last();
                        final Candidate selectedCandidate = peakCandidates.get(selectedScore).first();
                        final int selectedIndex = selectedCandidate.index;
                        final int matchCount = selectedCandidate.count;
                        final PeptideMatch selected = candidates.get(selectedIndex);
                        // Same key packing as in refineMatches: capped score × 1000 at bit 45,
                        // capped match count at bit 38, charge at bit 32, spectrumId below.
                        selected.key = (Math.min((long)(selectedScore * 1000), 262143l) << 45 | Math.min(matchCount, 127l) << 38 | (long)selected.charge << 32 | selected.spectrumId);
                        selected.hyperscore = selectedScore;
                        selected.matchedIons = matchCount;
                        // Candidate.score holds the expect value, so expectValue receives the
                        // expect and hyperscore the fragment score.
                        selected.expectValue = selectedCandidate.score;
                        resolvedMatches.add(selected);
                        // The check follows the add, so the loop stops with topN + 1 entries.
                        if (resolvedMatches.size() > settings.topN) {
                            break;
                        }
                        resolvedIndexes.add(selectedIndex);
                        // Without reuseDiaFragmentPeaks the chosen candidate's peaks are removed from t,
                        // so later candidates cannot claim them. Rounds stop once fewer than
                        // minMatched peaks remain. With reuseDiaFragmentPeaks every round sees all peaks.
                        if (!settings.reuseDiaFragmentPeaks) {
                            selectedCandidate.peaks.forEach(e -> {
                                t[e] = 0.0f;
                            });
                            int count = 0;
                            for (float peakMz : t) {
                                if (peakMz > 0.0f) {
                                    ++count;
                                }
                            }
                            if (count < settings.minMatched) {
                                break;
                            }
                        }
                        // Reached only when the round selected a candidate and enough peaks remain
                        // for another round.
                        iteration++;
                    }
                        // The selected matches, sorted by PeptideMatch's natural order, replace
                        // the slot; unselected candidates are dropped.
                        resolvedMatches.trimToSize();
                        Collections.sort(resolvedMatches);
                        psmByScan[j] = resolvedMatches;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            });
            tasks.add(task);
        }
        try {
            for (Future<?> task : tasks) {
                task.get();
            }
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * One candidate's result in a resolveConflicts round: its position in the scan list, matched
     * ion count, claimed peak indexes and expect value, held in score. Ordering and equality look
     * only at count, largest first, which orders the value sets of the TreeMultimap.
     */
    private static class Candidate implements Comparable {

        final int index;
        final int count;
        final Set<Integer> peaks;
        final double score;
        /**
         * Negating the count sorts larger counts first: counts 5 and 3 compare as −5 against −3,
         * so the candidate with 5 comes first.
         */
        private static final Comparator<Candidate> COUNT_ORDER = Comparator.comparingInt(c -> -1 * c.count);

        
        public Candidate(int index, int count, Set<Integer> peaks, double score) {
            this.index = index;
            this.count = count;
            this.peaks = peaks;
            this.score = score;
        }

        public int compareScore(final Candidate that) {
            return COUNT_ORDER.compare(this, that);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Candidate) {
                return this.compareScore((Candidate)obj) == 0;
            }
            return false;
        }

        @Override
        public int compareTo(Object o) {
            return this.compareScore((Candidate)o);
        }
    }

    /**
     * Drops matches beaten by a better match at a nearby precursor. Each range first builds a
     * table keyed by precursor m/z (precursorMass / charge + 1.0072764) and mobility, keeping the
     * better match per exact cell; the tables are merged the same way. Each match is then removed
     * when some table entry within the precursor tolerance and its mobility range ranks ahead of
     * it, or ties it with higher peak intensity; emptied slots become null and survivors are
     * re-sorted.
     */
    public void selectBestPerPrecursor(ExecutorService pool, List<PeptideMatch>[] psmList) {
        final int threadNum = Math.min(settings.numThreads * 8, psmList.length);
        final List<Future<TreeBasedTable<Double, Float, PeptideMatch>>> tasks = new ArrayList<>(threadNum);
        for (int i = 0; i < threadNum; i++) {
            final int k = i;
            Future<TreeBasedTable<Double, Float, PeptideMatch>> task = pool.submit(() -> {
                final int start = (int)((long)k * psmList.length / threadNum);
                final int end = (int)((long)(k + 1) * psmList.length / threadNum);
                final TreeBasedTable<Double, Float, PeptideMatch> workingTable = TreeBasedTable.create();
                for (int j = start; j < end; j++) {
                    final List<PeptideMatch> matches = psmList[j];
                    if (matches != null && !matches.isEmpty()) {
                        for (PeptideMatch pm : matches) {
                            // The key uses the float constant 1.0072764F; two matches share a cell
                            // only when both m/z and mobility are exactly equal.
                            double precMz = pm.precursorMass / pm.charge + 1.0072764F;
                            PeptideMatch x = workingTable.get(precMz, pm.mobility);
                            // The stored match is replaced when it ranks behind pm or ties it with
                            // lower peak intensity; on a full tie the first one seen stays.
                            if (x == null || x.compareScore(pm) > 0) {
                                workingTable.put(precMz, pm.mobility, pm);
                            }
                            else if (x.compareScore(pm) == 0 && x.peakIntensity < pm.peakIntensity) {
                                workingTable.put(precMz, pm.mobility, pm);
                            }
                        }
                    }
                }
                return workingTable;
            });
            tasks.add(task);
        }
        // Per-range tables are merged in submission order with the same replacement rule, giving
        // one table for the whole array.
        final TreeBasedTable<Double, Float, PeptideMatch> bestPSMs = TreeBasedTable.create();
        try {
            for (Future<TreeBasedTable<Double, Float, PeptideMatch>> task : tasks) {
                for (Map.Entry<Double, Map<Float, PeptideMatch>> rowEntry : task.get().rowMap().entrySet()) {
                    final double currentRowMz = rowEntry.getKey();
                    for (Map.Entry<Float, PeptideMatch> columnEntry : rowEntry.getValue().entrySet()) {
                        final float currentColMz = columnEntry.getKey();
                        PeptideMatch currentMatch = bestPSMs.get(currentRowMz, currentColMz);
                        if (currentMatch == null || currentMatch.compareScore(columnEntry.getValue()) > 0) {
                            bestPSMs.put(currentRowMz, currentColMz, columnEntry.getValue());
                        }
                        else if (currentMatch.compareScore(columnEntry.getValue()) == 0 && currentMatch.peakIntensity < columnEntry.getValue().peakIntensity) {
                            bestPSMs.put(currentRowMz, currentColMz, columnEntry.getValue());
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // A failure in any range prints a message and ends the JVM instead of returning
            // partial results.
            System.err.println("Something was wrong in picking PSMs for each precursor.");
            System.err.println(ex.getMessage());
            System.exit(1);
        }
        // The second pass reuses the same ranges; each task only changes its own slots and reads
        // the merged table, which is no longer written.
        final List<Future<?>> processList = new ArrayList<>(threadNum);
        for (int i = 0; i < threadNum; i++) {
            final int k = i;
            Future<?> process = pool.submit(() -> {
                final int start = (int)((long)k * psmList.length / threadNum);
                final int end = (int)((long)(k + 1) * psmList.length / threadNum);
                for (int n = start; n < end; n++) {
                    final List<PeptideMatch> matches = psmList[n];
                    if (matches == null || matches.isEmpty()) {
                        continue;
                    }
                    final List<PeptideMatch> toBeRemoved = new ArrayList<>();
                    for (PeptideMatch currentMatch : matches) {
                        double mz = currentMatch.precursorMass / currentMatch.charge + 1.0072764F;
                        PeptideMatch bestMatch = null;
                        // The m/z window is ±precursorTolerance × 1e-6 around mz with the upper
                        // end exclusive: at m/z 500 and a tolerance of 10 it spans [499.995,
                        // 500.005).
                        for (double sameRowMz : bestPSMs.rowKeySet().subSet(mz * (1 - precursorTolerance * 0.000001), mz * (1 + precursorTolerance * 0.000001))) {
                            final SortedMap<Float, PeptideMatch> row = bestPSMs.row(sameRowMz);
                            // subMap is half-open too, so a table entry exactly at mobilityHigh is
                            // not compared.
                            for (Map.Entry<Float, PeptideMatch> entry : row.subMap(currentMatch.mobilityLow, currentMatch.mobilityHigh).entrySet()) {
                                if (bestMatch == null || bestMatch.compareScore(entry.getValue()) > 0) {
                                    bestMatch = entry.getValue();
                                }
                                else if (bestMatch.compareScore(entry.getValue()) == 0 && bestMatch.peakIntensity < entry.getValue().peakIntensity) {
                                    bestMatch = entry.getValue();
                                }
                            }
                        }
                        // A compareScore below zero means bestMatch ranks ahead of currentMatch; a
                        // tie removes currentMatch only when bestMatch has strictly higher peak
                        // intensity, so the table's own entry for this cell never removes itself.
                        if (bestMatch != null && (bestMatch.compareScore(currentMatch) < 0 || (bestMatch.compareScore(currentMatch) == 0 && bestMatch.peakIntensity > currentMatch.peakIntensity))) {
                            toBeRemoved.add(currentMatch);
                        }
                    }
                    matches.removeAll(toBeRemoved);
                    // A slot emptied by the removals becomes null, matching how the other passes
                    // mark slots with nothing left.
                    if (matches.isEmpty()) {
                        psmList[n] = null;
                    }
                }
            });
            processList.add(process);
        }
        try {
            for (Future<?> process : processList) {
                process.get();
            }
        }
        catch (Exception ex) {
            System.err.println("Something was wrong in picking PSMs for each precursor.");
            System.err.println(ex.getMessage());
            System.exit(1);
        }
        // The final sort runs on the calling thread after every range has finished removing.
        for (List<PeptideMatch> arr : psmList) {
            if (arr != null && !arr.isEmpty()) {
                Collections.sort(arr);
            }
        }
    }

    /**
     * With require set, only a found peak that is flagged passes; without it, a missing peak
     * passes and a found peak passes only when flagged. So a found but unflagged peak fails in
     * both modes, and a missing peak fails only when required.
     */
    private static boolean requireOrPass(boolean require, float peak, boolean exists) {
        return require ? (peak > 0 && exists) : (peak <= 0 || (peak > 0 && exists));
    }

    /**
     * Removes every hit whose hyperscore is below the best hyperscore among hits with precursor
     * m/z within ±precursorTolerance × 1e-6, both ends inclusive. The neighbourhood includes the
     * hit's own m/z, so equal top scores all stay. With a tolerance of 10, hits at 500.000 (score
     * 30) and 500.003 (score 25) lie 0.003 apart, so the 25 hit is removed.
     */
    private void filterNeighbors(List<PeptideMatch> hits) {
        if (hits.isEmpty()) {
            return;
        }
        // Keyed by exact precursor m/z and holding the top hyperscore seen there, so the
        // neighbourhood search below reads one value per distinct m/z.
        final TreeMap<Double, Float> scorePerPrecursor = new TreeMap<>();
        for (PeptideMatch hit : hits) {
            double mz = hit.precursorMass / hit.charge + 1.0072764F;
            Float s = scorePerPrecursor.get(mz);
            if (s == null || s < hit.hyperscore) {
                scorePerPrecursor.put(mz, hit.hyperscore);
            }
        }
        final List<PeptideMatch> toBeRemoved = new ArrayList<>();
        for (PeptideMatch hit : hits) {
            double mz = hit.precursorMass / hit.charge + 1.0072764F;
            float bestScore = 0;
            for (float score : scorePerPrecursor.subMap(mz * (1 - precursorTolerance * 0.000001), true, mz * (1 + precursorTolerance * 0.000001), true).values()) {
                if (score > bestScore) {
                    bestScore = score;
                }
            }
            if (hit.hyperscore < bestScore) {
                toBeRemoved.add(hit);
            }
        }
        hits.removeAll(toBeRemoved);
    }

    /**
     * Returns the window whose start is nearest to value, the first one on a tie. A nearest
     * distance of 0.05 or more, or an empty windows array, prints the known windows and ends the
     * JVM. With windows starting at 400.00 and 425.00, value 425.02 returns 1 and 412.5 exits.
     */
    private int findWindow(float value) {
        float min = Float.MAX_VALUE;
        int minIndex = -1;
        for (int i = 0; i < windows.length; i++) {
            if (Math.abs(value - windows[i].mzStart) < min) {
                min = Math.abs(value - windows[i].mzStart);
                minIndex = i;
            }
        }
        if (min < 0.05f) {
            return minIndex;
        }
        else {
            System.err.print("Could not find " + value + " from");
            for (MzWindow window : windows) {
                System.err.print(", " + window);
            }
            System.err.println(".");
            System.exit(1);
            return -1;
        }
    }

    /**
     * Turns the isolation window into allowed mass offsets: each edge becomes (edge − 1.0072764) ×
     * charge minus candidateMass. For 500–525 at charge 2 and a candidate of 1018.01 that is about
     * −20.02 to 29.98, which contains 0, so {0} comes back. For 520–545 the range is about 19.98
     * to 69.98, and only masses inside it are returned, possibly none.
     */
    private float[] rangeMasses(float[] masses, float candidateMass, float precursorLow, float precursorHigh, int charge) {
        float low = (precursorLow - 1.0072764f) * charge - candidateMass;
        float high = (precursorHigh - 1.0072764f) * charge - candidateMass;
        // When the unshifted mass already fits the window, every other offset is ignored.
        if (low <= 0 && high >= 0) {
            return new float[] { 0 };
        }
        final List<Float> k = new ArrayList<>();
        for (float shift : masses) {
            if (shift >= low && shift <= high) {
                k.add(shift);
            }
        }
        return Floats.toArray(k);
    }

    /**
     * Builds localization data from one shifted offset's per-site candidates. Each non-null site
     * packs encodeScore(hyperscore) with matchedIons into a long, and null sites stay 0. massError
     * is the deltaMass of the last non-null site, while finalScore and matchCount come only from
     * the last slot, the unshifted placement, and stay 0 when it is null. compressScores fills
     * includes and returns three packed values used in the ResultData.
     */
    private static ScanResult.ResultData combineScores(PeptideMatch[] matches) {
        final boolean[] includes = new boolean[matches.length];
        final long[] packed = new long[matches.length];
        float finalScore = 0f;
        float massError = 0f;
        int matchCount = 0;
        for (int j = 0; j < matches.length; j++) {
            PeptideMatch match = matches[j];
            if (match != null) {
                // matchedIons is ORed into the low bits of the encoded score, so decodeScore later
                // reads back the score part.
                packed[j] = (FragmentCounter.encodeScore(match.hyperscore) | match.matchedIons);
                massError = match.deltaMass;
                if (j == matches.length - 1) {
                    finalScore = match.hyperscore;
                    matchCount = match.matchedIons;
                }
            }
        }
        // top[1] and top[2] are both decoded as scores and also cast directly to int for the
        // ResultData.
        final long[] top = ScoreFactory.compressScores(packed, includes);
        final float[] positionScores = new float[packed.length];
        for (int j = 0; j < packed.length; j++) {
            positionScores[j] = (FragmentCounter.decodeScore(packed[j]));
        }
        return new ScanResult.ResultData(includes, FragmentCounter.decodeScore(top[0]), finalScore, FragmentCounter.decodeScore(top[1]), FragmentCounter.decodeScore(top[2]), massError, positionScores, 0.0f, matchCount, (int)top[1], (int)top[2], 0, 0.0f, 0, null, null);
    }

    /**
     * Rethrows any Throwable without declaring it: the cast to T is erased at run time, so checked
     * exceptions pass through unchanged. The RuntimeException return type lets callers write throw
     * sneakyThrow(ex).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Result of computeMatchStats: match counts and rank sums for each direction, plus the
     * rank-weighted mean ppm error and mean mobility distance.
     */
    static class MatchStats {

        final int forwardMatches;
        final int reverseMatches;
        final int forwardIntensity;
        final int reverseIntensity;
        final double meanError;
        final double meanDelta;

        public MatchStats(
            int forwardMatches,
            int reverseMatches,
            int forwardIntensity,
            int reverseIntensity,
            double meanError,
            double meanDelta
        ) {
            this.forwardMatches = forwardMatches;
            this.reverseMatches = reverseMatches;
            this.forwardIntensity = forwardIntensity;
            this.reverseIntensity = reverseIntensity;
            this.meanError = meanError;
            this.meanDelta = meanDelta;
        }
    }

    /**
     * Isolation window identified by its start m/z only. compareTo and equals treat starts within
     * 0.05 as the same window, so the end plays no part in ordering or equality; 400.00 and 400.04
     * are one window, 400.00 and 400.06 are two.
     */
    private static class MzWindow implements Comparable {

        final float mzStart;
        final float mzEnd;

        public MzWindow(float start, float end) {
            this.mzStart = start;
            this.mzEnd = end;
        }

        /**
         * A difference of exactly 0.05 falls into the equal branch, matching the inclusive test in
         * equals.
         */
        public int compareMz(final MzWindow that) {
            if (this.mzStart - that.mzStart > 0.05f) {
                return 1;
            }
            else if (this.mzStart - that.mzStart < -0.05f) {
                return -1;
            }
            else {
                return 0;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MzWindow) {
                MzWindow that = (MzWindow)obj;
                return Math.abs(this.mzStart - that.mzStart) <= 0.05f;
            }
            return false;
        }

        @Override
        public String toString() {
            return String.format("[%f, %f]", mzStart, mzEnd);
        }

        @Override
        public int compareTo(Object obj) {
            return this.compareMz((MzWindow)obj);
        }
    }
}
