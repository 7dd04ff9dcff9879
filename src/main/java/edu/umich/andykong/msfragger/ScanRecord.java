/*
 * Holds one spectrum's metadata together with parallel peak arrays, and reshapes those peaks in
 * place for searching. A record is built from raw scan fields, from a stored MZBIN spectrum, or by
 * copying another record, and can be written back out as an MZBIN spectrum or as an IScan.
 * preprocessPeaks, rankPeaks, filterPeaks and mergeDuplicatePeaks each rewrite peakMz,
 * peakIntensities and peakRanks. filterPeaks also sets passedFilter and groupHits from
 * diagnostic-fragment matches, which matchesFragment adds into groupScores. Static helpers read
 * the activation method and analyzer code from an IScan, mostly through its filter string.
 */
package edu.umich.andykong.msfragger;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;

import edu.umich.andykong.msfragger.SearchParams.ActivationMethod;
import edu.umich.andykong.msfragger.SearchParams.LabileSearchMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.ActivationInfo;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scan.props.ScanType;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;
import umich.ms.util.DoubleRange;
import umich.ms.util.ScanIdNum;

/**
 * Orders records by scan number, then by retention time; the raw Comparable means compareTo
 * accepts any object and casts it.
 */
public class ScanRecord implements Comparable {
    /**
     * Shared by every instance and every thread. parseActivation clears it on the first
     * unrecognised activation term, so only that first failure throws and later ones quietly yield
     * UNKNOWN.
     */
    private static boolean reportActivationFailure = true;

    public final String sourceName; // data file name
    public final String spectrumKey;
    public final int scanNum; // scan index in data file
    public final String scanId; // native scan id
    public final int parentScanNum; // parent scan index in data file
    public final String precursorScanId; // native precursor scan id
    public final byte charge;
    public final byte msLevel;
    public final float retentionTime;
    public final float isolationLow;
    public final float isolationHigh;
    public final int compensationVoltage;
    public final double isolatedMz;
    /**
     * The raw-field constructor picks this with findBestMatch and falls back to isolatedMz when no
     * candidate fits the isolation window.
     */
    public final double selectedMz; // mono or refined mz
    public final float precursorIntensity;
    public final float precursorIonMobility;
    public final ActivationMethod activationMethod;
    /**
     * parseAnalyzerType produces 1, 2 or 3 from the filter string and 0 otherwise. The MZBIN
     * constructor always stores 0.
     */
    public final byte analyzerType;
    public final String filterString;
    public final int frameId;

    public float[] peakMz; // can be null after clearPeaks()
    public float[] peakIntensities; // this and peakMz should be the same size
    /**
     * Null until preprocessPeaks, rankPeaks or filterPeaks fills it, with 100000 for the base
     * peak. mergeDuplicatePeaks leaves it untouched when peaks remain, so its length can then
     * differ from peakMz.
     */
    public int[] peakRanks;

    /**
     * Stays -1 unless a caller or the MZBIN constructor sets it. toScan exports it only when it is
     * positive.
     */
    public float uncalibratedPrecursorMz = -1; // used when dumping to MZBIN

    /**
     * Only filterPeaks sets this, and only when it gets past the charge check.
     */
    public boolean passedFilter;
    public boolean[] groupHits; // only sized when fragment groups are enabled
    /**
     * matchesFragment adds matched intensity here per fragment group with +=, so filterPeaks
     * reallocates it zeroed before each pass.
     */
    private double[] groupScores; // same as groupHits

    /**
     * Charge and precursor intensity are unknown here and stored as 0, and ion mobility as -1. The
     * peak arrays are kept by reference, not copied.
     */
    public ScanRecord(String sourceName, int scan, String scanId, int parentScan, String precursorScanId, byte msLevel,
                      float retentionTime, double isolatedMz,
                      ActivationMethod activationMethod, byte analyzerType, String filterString, int frameId,
                      float[] mz, float[] intensities, float isolationLow, float isolationHigh, int compensationVoltage,
                      double[] monoArray, double[] ionArray) {
        // Assigned first because it depends only on the arguments. monoArray must be sorted
        // ascending, with ionArray parallel to it.
        selectedMz = findBestMatch(isolationLow, isolationHigh, isolatedMz, monoArray, ionArray);
        this.sourceName = sourceName;
        this.scanNum = scan;
        spectrumKey = sourceName + "." + scanNum + "." + scanNum + ".0";
        this.scanId = scanId;
        this.parentScanNum = parentScan;
        this.precursorScanId = precursorScanId;
        this.charge = 0; // unknown
        this.msLevel = msLevel;
        this.retentionTime = retentionTime;
        this.isolatedMz = isolatedMz;
        this.precursorIntensity = 0; // unknown
        this.precursorIonMobility = -1;
        this.activationMethod = activationMethod;
        this.analyzerType = analyzerType;
        this.filterString = filterString;
        this.frameId = frameId;
        this.peakMz = mz;
        this.peakIntensities = intensities;
        this.isolationLow = isolationLow;
        this.isolationHigh = isolationHigh;
        this.compensationVoltage = compensationVoltage;
        this.passedFilter = false;
        this.groupHits = new boolean[0];
        this.groupScores = new double[0];
    }

    /**
     * Takes every precursor value directly. Peak arrays are kept by reference, as in the other
     * raw-field constructor.
     */
    public ScanRecord(String sourceName, int scan, String scanId, int parentScan, String precursorScanId, byte charge, byte msLevel,
                      float retentionTime, double isolatedMz, double selectedMz, float precursorIntensity, float precursorIonMobility,
                      ActivationMethod activationMethod, byte analyzerType, String filterString, int frameId,
                      float[] mz, float[] intensities, float isolationLow, float isolationHigh, int compensationVoltage) {
        this.sourceName = sourceName;
        this.scanNum = scan;
        spectrumKey = sourceName + "." + scanNum + "." + scanNum + "." + charge;
        this.scanId = scanId;
        this.parentScanNum = parentScan;
        this.precursorScanId = precursorScanId;
        this.charge = charge;
        this.msLevel = msLevel;
        this.retentionTime = retentionTime;
        this.isolatedMz = isolatedMz;
        this.selectedMz = selectedMz;
        this.precursorIntensity = precursorIntensity;
        this.precursorIonMobility = precursorIonMobility;
        this.activationMethod = activationMethod;
        this.analyzerType = analyzerType;
        this.filterString = filterString;
        this.frameId = frameId;
        this.peakMz = mz;
        this.peakIntensities = intensities;
        this.isolationLow = isolationLow;
        this.isolationHigh = isolationHigh;
        this.compensationVoltage = compensationVoltage;
        this.passedFilter = false;
        this.groupHits = new boolean[0];
        this.groupScores = new double[0];
    }

    /**
     * Fields the MZBIN format lacks get placeholders: an empty precursor id, analyzer 0 and an
     * empty filter string.
     */
    public ScanRecord(MZBINFile.MZBINSpectrum spectrum, String sourceName) {
        this.sourceName = sourceName;
        this.scanNum = ScanIdNum.getNumFromId(spectrum.id, spectrum.scanNum);
        spectrumKey = sourceName + "." + scanNum + "." + scanNum + "." + spectrum.charge;
        this.scanId = spectrum.id;
        this.parentScanNum = spectrum.parentScan;
        this.precursorScanId = ""; // unknown
        this.charge = (byte) spectrum.charge;
        this.msLevel = (byte) spectrum.msLevel;
        this.retentionTime = spectrum.retentionTime;
        this.isolationLow = (float) spectrum.isolationWindowLow;
        this.isolationHigh = (float) spectrum.isolationWindowHigh;
        this.isolatedMz = spectrum.isolatedMz;
        this.selectedMz = spectrum.selectedMz;
        this.precursorIntensity = spectrum.precursorInt;
        this.precursorIonMobility = spectrum.precursorIM;
        // Indexes allMethods() with the stored number, which toBinSpectrum writes as
        // activationMethod.ordinal().
        this.activationMethod = ActivationMethod.allMethods()[spectrum.activationMethod];
        this.analyzerType = 0; // unknown
        this.filterString = ""; // unknown
        this.frameId = spectrum.frameId;
        // Rounds to the nearest whole volt, e.g. -45.5 becomes -45.
        this.compensationVoltage = Math.round(spectrum.compensationVoltage);
        // Narrows the stored double m/z values to float, so precision beyond float is lost.
        this.peakMz = Floats.toArray(Doubles.asList(spectrum.peakMZ));
        this.peakIntensities = spectrum.peakInt;
        this.uncalibratedPrecursorMz = spectrum.uncalibratedPrecursorMz;
        this.passedFilter = false;
        this.groupHits = new boolean[0];
        this.groupScores = new double[0];
    }

    /**
     * Deep-copies each peak array that is non-null, so later peak filtering on either record
     * leaves the other alone. groupHits and groupScores are shared by reference until filterPeaks
     * reallocates them on one of the records.
     */
    public ScanRecord (ScanRecord sr) {
        sourceName = sr.sourceName;
        spectrumKey = sr.spectrumKey;
        scanNum = sr.scanNum;
        scanId = sr.scanId;
        parentScanNum = sr.parentScanNum;
        precursorScanId = sr.precursorScanId;
        charge = sr.charge;
        msLevel = sr.msLevel;
        retentionTime = sr.retentionTime;
        isolationLow = sr.isolationLow;
        isolationHigh = sr.isolationHigh;
        compensationVoltage = sr.compensationVoltage;
        isolatedMz = sr.isolatedMz;
        selectedMz = sr.selectedMz;
        precursorIntensity = sr.precursorIntensity;
        precursorIonMobility = sr.precursorIonMobility;
        activationMethod = sr.activationMethod;
        analyzerType = sr.analyzerType;
        filterString = sr.filterString;
        frameId = sr.frameId;
        if (sr.peakMz != null) {
            peakMz = new float[sr.peakMz.length];
            System.arraycopy(sr.peakMz, 0, peakMz, 0, sr.peakMz.length);
        }
        if (sr.peakIntensities != null) {
            peakIntensities = new float[sr.peakIntensities.length];
            System.arraycopy(sr.peakIntensities, 0, peakIntensities, 0, sr.peakIntensities.length);
        }
        if (sr.peakRanks != null) {
            peakRanks = new int[sr.peakRanks.length];
            System.arraycopy(sr.peakRanks, 0, peakRanks, 0, sr.peakRanks.length);
        }
        uncalibratedPrecursorMz = sr.uncalibratedPrecursorMz;
        passedFilter = sr.passedFilter;
        groupHits = sr.groupHits;
        groupScores = sr.groupScores;
    }

    /**
     * Afterwards, any method that reads peakMz or peakIntensities needs those arrays to be set
     * again first.
     */
    public void clearPeaks() {
        peakMz = null;
        peakIntensities = null;
        peakRanks = null;
    }

    /**
     * Stores uncalibratedPrecursorMz, which is -1 if it was never set, and widens peakMz back to
     * double. It needs non-null peak arrays.
     */
    public MZBINFile.MZBINSpectrum toBinSpectrum() {
        return new MZBINFile.MZBINSpectrum(scanNum, scanId, peakMz.length, retentionTime, uncalibratedPrecursorMz,
            msLevel, charge, isolatedMz, precursorIntensity, isolationLow, isolationHigh, parentScanNum, precursorScanId,
            0.0, 0.0, 0.0, 0.0F, compensationVoltage, selectedMz, activationMethod.ordinal(), precursorIonMobility, frameId,
            Doubles.toArray(Floats.asList(peakMz)), peakIntensities);
    }

    /**
     * Copies the peaks into an IScan with a SpectrumDefault and finds the minimum, base peak and
     * total intensity in a single pass.
     */
    public IScan toScan() {
        double basePeakIntensity = 0;
        double basePeakMz = 0;
        double tic = 0; // total intensity
        // With no peaks this stays at Float.MAX_VALUE, and the base peak stays at 0 intensity and
        // 0 m/z.
        double minIntensity = Float.MAX_VALUE;
        double[] mz = new double[peakMz.length];
        double[] intensities = new double[peakIntensities.length];
        for (int i = 0; i < peakIntensities.length; i++) {
            if (peakIntensities[i] < minIntensity) {
                minIntensity = peakIntensities[i];
            }
            // The strict comparison keeps the first of several equal maxima.
            if (peakIntensities[i] > basePeakIntensity) {
                basePeakIntensity = peakIntensities[i];
                basePeakMz = peakMz[i];
            }
            mz[i] = peakMz[i];
            intensities[i] = peakIntensities[i];
            tic += peakIntensities[i];
        }

        SpectrumDefault spectrum = new SpectrumDefault(mz, intensities, null, minIntensity,
                minIntensity, basePeakIntensity, basePeakMz, tic);
        // Uses a zero-based index and a "scan=N" id, e.g. scanNum 42 gives index 41 and "scan=42".
        ScanDefault scan = new ScanDefault(scanNum-1, "scan=" + scanNum, retentionTime, msLevel, true);
        scan.setExternalSpectrumId(scanId);
        scan.setSpectrum(spectrum);
        scan.setIm((double) precursorIonMobility);
        scan.setScanRange(new DoubleRange((double) scanNum, (double) scanNum));
        scan.setPolarity(Polarity.POSITIVE);
        List<Double> voltageList = new ArrayList<>(1);
        voltageList.add((double) compensationVoltage);
        scan.setCompensationVoltages(voltageList);
        scan.setScanType(ScanType.FULL);
        scan.setBasePeakMz(basePeakMz);
        scan.setBasePeakIntensity(basePeakIntensity);
        scan.setTic(tic);
        // The first and last entries are the m/z bounds only when peakMz is ascending, as the
        // TreeMap-based peak methods leave it.
        scan.setScanMzWindowLower(mz.length > 0 ? mz[0] : 0.0);
        scan.setScanMzWindowUpper(mz.length > 0 ? mz[mz.length-1] : 0.0);
        scan.setFilterString(filterString);

        scan.setStorageStrategy(StorageStrategy.STRONG);

        // The default of -1 keeps this metadata entry out of the scan.
        if (uncalibratedPrecursorMz > 0) {
            Map<String, String> infomap = new HashMap<>();
            infomap.put("uncalibrated precursor mz", "" + uncalibratedPrecursorMz);
            scan.setMetaExtraInfo(infomap);
        }

        // Only MSn scans get precursor details, with the precursor one MS level lower, e.g. 1 for
        // an MS2 scan.
        if (msLevel > 1) {
            PrecursorInfo precursor = new PrecursorInfo();
            precursor.setParentScanNum(parentScanNum);
            precursor.setParentScanRefRaw("scan=" + parentScanNum);
            precursor.setExternalSpectrumId(precursorScanId);
            precursor.setMzRangeStart((double) isolationLow);
            precursor.setMzRangeEnd((double) isolationHigh);
            precursor.setMzTarget(isolatedMz);
            precursor.setMzTargetMono(selectedMz);
            precursor.setCharge((int) charge);
            precursor.setIntensity((double) precursorIntensity);
            precursor.setPrecursorMsLevel(msLevel-1);
            // Ion mobility is a single value, so the isolation range uses it as both the lower and
            // the upper bound.
            PrecursorInfo.IsolationRange2D isoRange = new PrecursorInfo.IsolationRange2D(
                    isolationLow, isolationHigh, precursorIonMobility, precursorIonMobility);
            List<PrecursorInfo.IsolationRange2D> isoRangeList = new ArrayList<>(1);
            isoRangeList.add(isoRange);
            precursor.setIsolationRanges(isoRangeList);
            ActivationInfo activationAll = new ActivationInfo();
            // Maps four activation methods to PSI-MS activation terms. Every other method, UNKNOWN
            // included, gets the MS:1000044 term named "UNKNOWN".
            switch (activationMethod) {
                case CID:
                    activationAll.setActivationMethod(new ActivationCVTerm("MS:1000133", "collision-induced dissociation", ""));
                    break;
                case HCD:
                    activationAll.setActivationMethod(new ActivationCVTerm("MS:1000422", "beam-type collision-induced dissociation", ""));
                    break;
                case ETD:
                    activationAll.setActivationMethod(new ActivationCVTerm("MS:1000598", "electron transfer dissociation", ""));
                    break;
                case ECD:
                    activationAll.setActivationMethod(new ActivationCVTerm("MS:1000250", "electron capture dissociation", ""));
                    break;
                default:
                    activationAll.setActivationMethod(new ActivationCVTerm("MS:1000044", "UNKNOWN", ""));
                    break;
            }
            precursor.setActivationInfo(activationAll);
            scan.addPrecursor(precursor);
        }
        return scan;
    }

    @Override
    public String toString() {
        // Prints scan, charge, level, RT, selected m/z, then isolated m/z with its window and ion
        // mobility, e.g. "42 2 2 31.500 500.2500 500.3000@[499.5000,501.1000] -1.0000".
        return String.format("%d %d %d %.3f %.4f %.4f@[%.4f,%.4f] %.4f", scanNum, charge, msLevel, retentionTime, selectedMz,
            isolatedMz, isolationLow, isolationHigh, precursorIonMobility);
    }

    /**
     * Optionally drops peaks inside the isolation window, then rescales the remaining peaks so the
     * base peak reads 100 and ranks 100000. It keeps peak order and merges nothing.
     */
    public void preprocessPeaks(SearchParams params) {
        // drop peaks inside a narrow isolation window
        List<Long> validProfilePeaks = new ArrayList<>(peakMz.length);
        if (params.removePrecursorPeaks == 1) {
            for (int i = 0; i < peakMz.length; i++) {
                // Peaks are dropped only when the window is at most 20 wide. The bounds are
                // inclusive here, unlike the open bounds in isInPrecursorZone.
                if (isolationHigh - isolationLow > 20 ||
                        peakMz[i] < isolationLow || peakMz[i] > isolationHigh) {
                    // Packs each surviving peak into one long, with the m/z bits in the upper 32
                    // bits and the intensity bits in the lower 32 bits. The loop below splits them
                    // back out.
                    validProfilePeaks.add(((long) Float.floatToRawIntBits(peakMz[i]) << 32) | Float.floatToRawIntBits(peakIntensities[i]));
                }
            }
            peakMz = new float[validProfilePeaks.size()];
            peakIntensities = new float[validProfilePeaks.size()];
            for (int i = 0; i < validProfilePeaks.size(); i++) {
                long entry = validProfilePeaks.get(i);
                peakMz[i] = Float.intBitsToFloat((int) (entry >> 32));
                peakIntensities[i] = Float.intBitsToFloat((int) (entry));
            }

        }

        // The base peak is found after removal, so an excluded precursor peak cannot set the
        // scale.
        float basePeakIntensity = 0;
        for (float intensity : peakIntensities) {
            if (intensity > basePeakIntensity) {
                basePeakIntensity = intensity;
            }
        }
        peakRanks = new int[peakMz.length];
        for (int i = 0; i < peakMz.length; i++) {
            // Example with a base of 100 and a peak of 25: the fraction is 0.25, so the
            // square-root option gives 50 and rank 50000, and the linear option gives 25 and rank
            // 25000.
            if (params.intensityTransform == 1) {
                // make intensities on scale relative to a sqrt of the basepeak
                float basePeakFraction = peakIntensities[i] / basePeakIntensity;
                peakIntensities[i] = (float) (100.0 * Math.sqrt(basePeakFraction));
                peakRanks[i] = (int) (100000.0 * Math.sqrt(basePeakFraction));
            } else {
                // make intensities on scale relative to basepeak
                float basePeakFraction = peakIntensities[i] / basePeakIntensity;
                peakIntensities[i] = 100.0F * basePeakFraction;
                peakRanks[i] = (int) (100000.0F * basePeakFraction);
            }
        }
    }

    /**
     * Ranks the current peaks on filterPeaks' scale (100000 for the base peak, square root with
     * intensity_transform 1), dropping and reordering none.
     */
    public void rankPeaks(SearchParams params) {
        float basePeakIntensity = 0;
        for (float intensity : peakIntensities) {
            basePeakIntensity = Math.max(basePeakIntensity, intensity);
        }
        peakRanks = new int[peakMz.length];
        for (int i = 0; i < peakMz.length; i++) {
            // Guards against a zero base peak, so every rank is 0 when no intensity is positive.
            float basePeakFraction = basePeakIntensity > 0 ? peakIntensities[i] / basePeakIntensity : 0;
            // Example: a fraction of 0.04 gives rank 20000 with the square root, or 4000 linearly.
            peakRanks[i] = (int) (100000.0 * (params.intensityTransform == 1 ? Math.sqrt(basePeakFraction) : basePeakFraction));
        }
    }

    /**
     * Removes excluded and diagnostic peaks and merges equal m/z values, then keeps the strongest
     * peaks globally or per 100 m/z bin. It rescales the kept peaks against the base peak and
     * records the diagnostic results in passedFilter and groupHits.
     */
    public void filterPeaks(SearchParams params) {
        // The early return empties all three arrays but leaves passedFilter and groupHits as they
        // were.
        if (charge > 7) { // skip charges 8+
            peakMz = new float[0];
            peakIntensities = new float[0];
            peakRanks = new int[0];
            return;
        }

        // merge duplicated peaks into the same m/z bin
        TreeMap<Float, Float> mzBins = new TreeMap<>();
        double intensityGroupGlyco = 0; // total intensity of peaks matching the fragment masses
        double maxintensity = 0;
        // Fresh zeroed arrays are needed because matchesFragment accumulates into groupScores.
        if (params.fragmentGroupsEnabled) {
            groupScores = new double[params.fragmentGroups.length];
            groupHits = new boolean[params.fragmentGroups.length];
        }
        for (int i = 0; i < peakMz.length; i++) {
            if (!MSFragger.isValidPeak(peakMz[i], peakIntensities[i])) {
                continue;
            }
            // A peak survives only if it lies strictly outside [clearMzLow, clearMzHigh], so a
            // peak exactly on either bound is dropped, and only if it is outside the precursor
            // zone.
            if (!(peakMz[i] > params.clearMzHigh || peakMz[i] < params.clearMzLow) || isInPrecursorZone(i, params)) {
                continue; // precursor exclusion filter
            }
            // In labile mode with a diagnostic filter, the maximum is taken over every peak that
            // reached this point. Diagnostic matches count toward the matched total and are left
            // out of the spectrum. Outside this branch the maximum stays 0.
            if (params.diagnosticIntensityFilter > 0 && params.labileSearchMode != LabileSearchMode.OFF) {
                if (peakIntensities[i] > maxintensity) {
                    maxintensity = peakIntensities[i];
                }
                if (!matchesFragment(i, params)) {
                    // Identical float m/z keys collapse to one entry holding the larger intensity;
                    // intensities are not summed.
                    mzBins.put(peakMz[i], Math.max(peakIntensities[i],
                        mzBins.getOrDefault(peakMz[i], 0f)));
                } else {
                    intensityGroupGlyco += peakIntensities[i];
                }
            } else {
                mzBins.put(peakMz[i], Math.max(peakIntensities[i],
                    mzBins.getOrDefault(peakMz[i], 0f)));
            }

        }

        // Example: a maximum of 1000, a filter of 0.1 and a matched total of 150 pass, since 150 >
        // 100. If the filter is 0, both totals stay 0, so the scan passes only when no diagnostic
        // masses are configured.
        passedFilter = params.labileSearchMode != LabileSearchMode.OFF &&
                (intensityGroupGlyco > maxintensity * params.diagnosticIntensityFilter || params.diagnosticFragmentMasses.length == 0);
        if (params.fragmentGroupsEnabled) {
            for (int i = 0; i < params.fragmentGroups.length; i++) {
                // A group with no masses always hits. Outside the labile branch the scores and the
                // maximum stay 0, so only those empty groups hit.
                groupHits[i] = params.fragmentGroups[i].fragmentMasses.length == 0 || groupScores[i] > maxintensity * params.diagnosticIntensityFilter;
            }
        }

        // Counts distinct m/z values after exclusion, not the raw input peaks.
        if (mzBins.size() < params.minimumPeaks) { // not enough valid peaks
            peakMz = new float[0];
            peakIntensities = new float[0];
            peakRanks = new int[0];
            return;
        }

        float basePeakIntensity = 0;
        // Sorting descending puts the global base peak first, and it is used for normalising in
        // both filter modes.
        List<Float> rankList = new ArrayList<>(mzBins.values());
        rankList.sort(Comparator.reverseOrder());
        basePeakIntensity = rankList.get(0);

        // keep the top N peaks above the minimum ratio
        TreeMap<Float, Float> keptPeaks = new TreeMap<>();
        if (params.binnedPeakFilter) { // filter per 100 m/z bin
            // Bins start at 0 and are 100 wide, e.g. a last m/z of 1195 gives ceil(1205 / 100) =
            // 13 bins covering 0 to 1300. The per-bin quota is the integer useTopNPeaks / 15, e.g.
            // 150 gives 10.
            int binCount = (int) Math.ceil((mzBins.lastKey() + 10) / 100f);
            int binPeakSize = params.useTopNPeaks / 15;
            for (int i = 0; i < binCount; i++) {
                // The half-open range puts each peak into exactly one bin.
                NavigableMap<Float, Float> clippedMap = mzBins.subMap(100f * i, true, 100f * (i+1), false);
                if (clippedMap.isEmpty()) {
                    continue; // no peaks in this region, do not filter
                }
                if (clippedMap.size() <= binPeakSize) {
                    keptPeaks.putAll(clippedMap);
                } else {
                    List<Float> binIntensities = new ArrayList<>(clippedMap.values());
                    binIntensities.sort(Comparator.reverseOrder());
                    float maxBinIntensity = binIntensities.get(0);
                    // The cutoff is the larger of the N-th strongest intensity and maxBin times
                    // minimumRatio, and ties are all kept. Example: intensities 90, 80, 80, 70
                    // with N = 2 give a cutoff of 80 and keep three peaks.
                    float intensityCutoff = Math.max(binIntensities.get(Math.min(binIntensities.size() - 1, binPeakSize - 1)),
                            (float) (maxBinIntensity * params.minimumRatio));
                    for (Map.Entry<Float,Float> pk : clippedMap.entrySet()) {
                        if (pk.getValue() >= intensityCutoff) {
                            keptPeaks.put(pk.getKey(), pk.getValue());
                        }
                    }
                }
            }
        } else { // filter over the whole spectrum
            // Same rule over the whole spectrum. Capping the index at size - 1 covers spectra with
            // fewer peaks than useTopNPeaks, where the cutoff becomes the weakest peak or the
            // ratio floor.
            float intensityCutoff = Math.max(rankList.get(Math.min(rankList.size()-1,params.useTopNPeaks-1)),
                (float) (basePeakIntensity * params.minimumRatio));
            for (Map.Entry<Float,Float> pk : mzBins.entrySet()) {
                if (pk.getValue() >= intensityCutoff) {
                    keptPeaks.put(pk.getKey(), pk.getValue());
                }
            }
        }

        // normalize the kept peaks
        if (keptPeaks.isEmpty()) {
            peakMz = new float[0];
            peakIntensities = new float[0];
            peakRanks = new int[0];
        } else {
            peakRanks = new int[keptPeaks.size()];
            peakMz = new float[keptPeaks.size()];
            peakIntensities = new float[keptPeaks.size()];

            int j = 0;
            // TreeMap iteration leaves the output arrays in ascending m/z order.
            for (Map.Entry<Float, Float> entry : keptPeaks.entrySet()) {
                peakMz[j] = entry.getKey();
                if (params.intensityTransform == 1) {
                    // square root transformation
                    float basePeakFraction = entry.getValue() / basePeakIntensity;
                    peakIntensities[j] = (float) (100.0 * Math.sqrt(basePeakFraction));
                    peakRanks[j] = (int) (100000.0 * Math.sqrt(basePeakFraction));
                } else {
                    // standard rank and normalize
                    float basePeakFraction = entry.getValue() / basePeakIntensity;
                    peakIntensities[j] = 100.0F * basePeakFraction;
                    peakRanks[j] = (int) (100000.0F * basePeakFraction);
                }
                j++;

            }
        }
    }

    /**
     * Drops peaks that fail isValidPeak, merges equal m/z values by keeping the larger intensity,
     * and leaves the peaks sorted ascending by m/z. peakRanks is reset to empty only when nothing
     * remains.
     */
    public void mergeDuplicatePeaks() {
        // merge duplicated peaks into the same m/z bin
        TreeMap<Float, Float> mzBins = new TreeMap<>();
        for (int i = 0; i < peakMz.length; i++) {
            float currentPeak = peakMz[i];
            float currentPeakIntensity = peakIntensities[i];
            if (!MSFragger.isValidPeak(currentPeak, currentPeakIntensity)) {
                continue;
            }
            mzBins.put(currentPeak, Math.max(currentPeakIntensity,
                    mzBins.getOrDefault(currentPeak, 0f)));
        }
        if (!mzBins.isEmpty()) {
            peakMz = new float[mzBins.size()];
            peakIntensities = new float[mzBins.size()];
            int i = 0;
            for (Map.Entry<Float, Float> entry : mzBins.entrySet()) {
                peakMz[i] = entry.getKey();
                peakIntensities[i] = entry.getValue();
                i++;
            }
        } else {
            peakMz = new float[0];
            peakIntensities = new float[0];
            peakRanks = new int[0];
        }
    }

    /**
     * Example: scans 5 and 7 compare negative, and two records with the same scan number are
     * ordered by retention time.
     */
    public int compareScan(ScanRecord that) {
        int valueint = Integer.compare(this.scanNum, that.scanNum);
        if (valueint != 0) return valueint;
        return Float.compare(this.retentionTime, that.retentionTime);
    }

    /**
     * In group mode it checks every mass of every group with no early exit, adding the peak's
     * intensity to groupScores[i] once per matching mass, so groupScores must already be sized to
     * fragmentGroups. Otherwise it returns at the first diagnostic match and changes no state.
     */
    public boolean matchesFragment(int peakIndex, SearchParams params) {
        // per-group fragment masses, summing matched intensity per group
        if (params.fragmentGroupsEnabled) {
            boolean hit = false;
            for (int i = 0; i < params.fragmentGroups.length; i++) {
                for (float fragmentMass : params.fragmentGroups[i].fragmentMasses) {
                    if (withinTolerance(peakMz[peakIndex], fragmentMass, params.fragTolValue, params.fragTolUnit)) {
                        groupScores[i] += peakIntensities[peakIndex];
                        hit = true;
                    }
                }
            }
            return hit;
        } else { // fixed fragment masses
            for (double fragmentMass : params.diagnosticFragmentMasses) {
                if (withinTolerance(peakMz[peakIndex], fragmentMass, params.fragTolValue, params.fragTolUnit)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Modes: 0 excludes nothing. 1 excludes a window around selectedMz for dataType 0, or the
     * whole isolation window when it is at most 20 wide. 2 also excludes charge-reduced
     * projections, but only for dataType 0. All bounds are open.
     */
    private boolean isInPrecursorZone(int peakIndex, SearchParams params) {
        if (params.removePrecursorPeaks == 0) { // precursor exclusion filter disabled
            return false;
        }
        if (params.removePrecursorPeaks == 1) {
            if (params.dataType == 0) { // using narrow window dda filter
                // Example: selectedMz 500 with range offsets -1.5 and 1.5 excludes peaks in
                // (498.5, 501.5).
                if (peakMz[peakIndex] > selectedMz + params.removePrecursorRangeLow && peakMz[peakIndex] < selectedMz + params.removePrecursorRangeHigh) {
                    return true; // in the isolated peak region
                }
            } else { // using wide-window dia filter
                if (isolationHigh - isolationLow <= 20) { // only filter dia if window is narrow
                    // filter all values in dia isolation window
                    if (peakMz[peakIndex] > isolationLow && peakMz[peakIndex] < isolationHigh) {
                        return true; // in the isolation window
                    }
                }
            }
        } else if (params.removePrecursorPeaks == 2) {
            if (params.dataType == 0) { // using narrow window dda filter
                // Adding charge times PROTON back below gives charge times selectedMz, so
                // projections depend only on selectedMz and charge.
                double neutralMass = (selectedMz - SearchParams.PROTON) * charge;

                // standard precursor exclusion for base isolated peak
                if (peakMz[peakIndex] > selectedMz + params.removePrecursorRangeLow && peakMz[peakIndex] < selectedMz + params.removePrecursorRangeHigh) {
                    return true; // in the isolated peak region
                }

                // exclude the precursor projected to each charge state up to its own
                for (int z = 1; z <= charge; z++) {
                    // Example: charge 3 and selectedMz 500 give (1500 + 2 * 0.00054858) / 1, about
                    // 1500.0011, for z = 1, and about 750.0003 for z = 2.
                    double projectedMz = (neutralMass + charge * SearchParams.PROTON + (charge - z) * 0.00054858F) / z;
                    if (peakMz[peakIndex] > projectedMz + params.removePrecursorRangeLow && peakMz[peakIndex] < projectedMz + params.removePrecursorRangeHigh) {
                        return true; // in the isolated peak region
                    }
                }
            }
        }
        return false;
    }

    /**
     * MS1 scans return UNKNOWN. A filter string containing "@" supplies three letters after the
     * first "@", matched case-insensitively against each method's abbreviation(). Otherwise the
     * precursor's activation term name decides.
     */
    public static ActivationMethod parseActivation(IScan msScan) {
        if (msScan.getMsLevel() > 1) {
            if (!getFilterString(msScan).contains("@")) {
                if (msScan.getPrecursor() == null || msScan.getPrecursor().getActivationInfo() == null ||
                        msScan.getPrecursor().getActivationInfo().getActivationMethod() == null) {
                    return ActivationMethod.UNKNOWN;
                }
                ActivationCVTerm name = null;
                try {
                    name = msScan.getPrecursor().getActivationInfo().getActivationMethod();
                    // Checked before the generic matches below, because this name also contains
                    // "beam-type collision-induced dissociation".
                    if (name.name.equalsIgnoreCase("supplemental beam-type collision-induced dissociation")) {
                        // supplemental activation is treated as ETD
                        return ActivationMethod.ETD;
                    }
                    String cvtermlowercase = msScan.getPrecursor().getActivationInfo().getActivationMethod().name.toLowerCase();
                    // Beam-type must be tested before plain collision-induced, since the latter is
                    // a substring of the former.
                    if (cvtermlowercase.contains("beam-type collision-induced dissociation")) {
                        return ActivationMethod.HCD;
                    } else if (cvtermlowercase.contains("collision-induced dissociation")) {
                        return ActivationMethod.CID;
                    } else if (cvtermlowercase.contains("electron capture dissociation")) {
                        return ActivationMethod.ECD;
                    } else if (cvtermlowercase.contains("electron transfer dissociation")) {
                        return ActivationMethod.ETD;
                    } else {
                        return ActivationMethod.UNKNOWN;
                    }
                } catch (IllegalArgumentException ignore) {
                    // report only the first failure
                    if (!reportActivationFailure) {
                        return ActivationMethod.UNKNOWN;
                    } else {
                        reportActivationFailure = false;
                        if (name != null) {
                            throw new NullPointerException(String.format("Activation type %s not recognized, " +
                                    "activation filtering may be inconsistent! Please contact the developers to fix " +
                                    "and/or disable activation type filtering.", name.name));
                        } else {
                            throw new NullPointerException("Could not get the activation method.");
                        }
                    }
                } catch (NullPointerException nullPointerException) {
                    return ActivationMethod.UNKNOWN;
                }
            } else { // activation taken from the filter string
                // Example: "@cid35.00" yields "cid". A filter string with fewer than three
                // characters after "@" makes substring throw.
                String activationString = getFilterString(msScan).split("@")[1].substring(0, 3);
                for (ActivationMethod method : ActivationMethod.allMethods()) {
                    if (activationString.equalsIgnoreCase(method.abbreviation())) {
                        return method;
                    }
                }
                return ActivationMethod.UNKNOWN;
            }
        } else {
            return ActivationMethod.UNKNOWN; // MS1 has no activation
        }
    }

    /**
     * Checks run in order ITMS, FTMS, ASTMS on the filter string, e.g. "FTMS + p NSI" gives 1. An
     * empty or null filter string gives 0.
     */
    public static byte parseAnalyzerType(IScan msScan) {
        String filterLine = getFilterString(msScan);
        if (!filterLine.isEmpty()) {
            if (filterLine.contains("ITMS")) return 2;
            if (filterLine.contains("FTMS")) return 1;
            if (filterLine.contains("ASTMS")) return 3;
        }

        return 0;
    }

    public static String getFilterString(IScan msScan) {
        return msScan.getFilterString() == null ? "" : msScan.getFilterString();
    }

    /**
     * Open interval around check: ppm when unit is 1, absolute otherwise. Example: check 500 with
     * 10 ppm gives (499.995, 500.005), and an absolute 0.02 gives (499.98, 500.02).
     */
    public static boolean withinTolerance(double mz, double check, double tolerance, int unit){
        // unit 1 is ppm
        double low, high;
        if (unit == 1) {
            low = (1 - tolerance * 1e-6) * check;
            high = (1 + tolerance * 1e-6) * check;
        } else {
            low = check - tolerance;
            high = check + tolerance;
        }

        return mz > low && mz < high;
    }

    private static double findBestMatch(float windowLow, float windowHigh, double isolatedMz,
                                        double[] monoArray, double[] ionArray) {
        if (monoArray == null || ionArray == null) {
            return isolatedMz;
        }
        // A negative result encodes the insertion point as -(point) - 1 and is converted back. An
        // exact hit on windowLow is included, and one on windowHigh is excluded.
        int monoLow = Arrays.binarySearch(monoArray, windowLow);
        if (monoLow < 0) monoLow = -monoLow - 1;
        int monoHigh = Arrays.binarySearch(monoArray, windowHigh);
        if (monoHigh < 0) monoHigh = Math.min(monoArray.length, -monoHigh - 1);

        double base = 0;
        int bestIndex = -1;
        // Picks the candidate in [windowLow, windowHigh) with the highest ion value, keeping the
        // first on ties. Example: mono 400.1, 500.2, 600.3 with ions 5, 9, 2 and a window of 450
        // to 650 gives 500.2.
        for (int i = monoLow; i < monoHigh; i++) {
            if (ionArray[i] > base) {
                base = ionArray[i];
                bestIndex = i;
            }
        }

        // With no candidates, or none with a positive ion value, it falls back to isolatedMz.
        if (bestIndex < 0) {
            return isolatedMz;
        } else {
            return monoArray[bestIndex];
        }
    }
    
    /**
     * Casting means an argument that is not a ScanRecord throws ClassCastException.
     */
    @Override
    public int compareTo(Object o){
        return this.compareScan((ScanRecord) o);
    }
}
