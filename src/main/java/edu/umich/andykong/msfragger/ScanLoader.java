/*
 * Reads an mzML, mzXML or RAW file into ScanRecord arrays: MS2 scans always, and MS1 scans as well
 * when the whole run is requested. load picks a reader by extension, sets a vendor type from the
 * original file names, and closes any reader it opened once loadScans finishes. loadScans filters
 * scans by level, activation and analyzer, then extracts precursor, isolation-window and peak
 * data. It stores MS2 records in spectra and MS1 records in a separate list that getMs1Spectra
 * returns sorted. The process exits when MS2 spectra look non-centroided or, with high-resolution
 * MS2, when an isolation window is missing.
 */
package edu.umich.andykong.msfragger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.lcmsrun.OriginalFile;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

public class ScanLoader {

    private final File file;
    private final boolean wholeRun;
    /**
     * Null until load completes; afterwards it holds only MS2 records, in scan-map iteration
     * order.
     */
    public ScanRecord[] spectra;
    /**
     * Stays null unless a whole-run load happened, in which case getMs1Spectra returns null.
     */
    private ArrayList<ScanRecord> ms1Spectra = null;
    private final SearchParams.IsolationType isolationType;
    private final int threads;
    private final boolean hasHighResMs2;
    private final boolean hasLowResMs2;

    public ScanLoader(File file, boolean wholeRun, SearchParams.IsolationType isolationType, int threads, boolean hasHighResMs2, boolean hasLowResMs2) {
        this.file = file;
        this.wholeRun = wholeRun;
        this.isolationType = isolationType;
        this.threads = threads;
        this.hasHighResMs2 = hasHighResMs2;
        this.hasLowResMs2 = hasLowResMs2;
    }

    /**
     * A scan without a retention time gets 0.
     */
    private static float getRetentionTime(IScan scan) {
        Double rt = scan.getRt();
        return rt == null ? 0.0f : rt.floatValue();
    }

    @SneakyThrows
    public void load(ArrayList<SearchParams.ActivationMethod> fragmentInformation,
                     //TODO: should this really work on Bytes???
                     List<Byte> analyzers, boolean filter) {
        // In the splitNameAndExtension result, index 1 is the extension, lower-cased here, and
        // index 0 is the experiment name stamped on every record.
        String extension = MSFragger.splitNameAndExtension(file.getName(), false)[1].toLowerCase();
        String experimentName = MSFragger.splitNameAndExtension(file.getName(), false)[0];
        final ScanCollectionDefault scans = new ScanCollectionDefault();
        scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
        scans.isAutoloadSpectra(true);
        AbstractLCMSDataSource<?> source = null;
        String path = file.getAbsolutePath();
        try {
            switch (extension.toLowerCase()) {
                case "raw":
                    source = new ThermoRawFile(path);
                    break;
                case "mzxml":
                    source = new MZXMLFile(path);
                    break;
                case "mzml":
                    source = new MZMLFile(path);
                    break;
                default:
                    throw new RuntimeException("Unrecognized file extension: " + extension);
            }
            // Stays "unknown" if no original file name has a matching suffix; only "timstof"
            // changes behaviour, by skipping the centroid check.
            String type = "unknown";
            // detect the instrument vendor from the original file names
            if (!extension.equalsIgnoreCase("raw")) {
                // The labelled breaks stop at the first original file name with a recognised
                // suffix, so that file decides the type.
                check_timstof:
                for (OriginalFile original : source.fetchRunInfo().getOriginalFiles()) {
                    if (original.name.toLowerCase().endsWith(".d")) {
                        type = "timstof";
                        break check_timstof;
                    } else if (original.name.toLowerCase().endsWith(".raw")) {
                        type = "thermo";
                        break check_timstof;
                    } else if (original.name.toLowerCase().endsWith(".wiff")) {
                        type = "abi";
                        break check_timstof;
                    }
                }
            } else {
                type = "thermo";
            }
            loadScans(experimentName, scans, source, type, fragmentInformation, analyzers, filter);
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }

    @SneakyThrows
    private void loadScans(String experimentName, ScanCollectionDefault scans, AbstractLCMSDataSource<?> source, String type,
                           ArrayList<SearchParams.ActivationMethod> fragmentInformation,
                           List<Byte> analyzers, boolean filter) {
        // Empty scans are not excluded; if they pass the filters, they yield records with zero
        // peaks.
        source.setExcludeEmptyScans(false);
        source.setNumThreadsForParsing(threads);
        source.setParsingTimeout(Integer.MAX_VALUE);
        scans.setDataSource(source);
        // Whole-run loading also creates the MS1 list, and it is the only case in which MS1 scans
        // reach the record building below.
        if (wholeRun) {
            scans.loadData(LCMSDataSubset.WHOLE_RUN);
            ms1Spectra = new ArrayList<>();
        } else {
            scans.loadData(LCMSDataSubset.MS2_WITH_SPECTRA);
        }
        ArrayList<ScanRecord> holders = new ArrayList<>();
        Map<Integer, ? extends IScan> scanMap = scans.getMapNum2scan();
        for (IScan scan : scanMap.values()) {
            // Scans with no MS level, or whose filter string contains " Z ", are dropped before
            // any other check.
            if (scan == null || scan.getMsLevel() == null || ScanRecord.getFilterString(scan).contains(" Z ")) {
                continue;
            }
            int scanNumber = scan.getNum();
            // Admits MS1 and MS2 in whole-run mode and MS2 only otherwise; MS3 and higher never
            // pass.
            if ((wholeRun && scan.getMsLevel() <= 2) || (!wholeRun && scan.getMsLevel() == 2)) {
                // With either the high- or low-resolution MS2 flag set, the charge is forced to 0;
                // otherwise the precursor charge is used, or 0 if it is absent.
                byte charge = (hasHighResMs2 || hasLowResMs2) ? 0 : scan.getPrecursor() != null && scan.getPrecursor().getCharge() != null ? scan.getPrecursor().getCharge().byteValue() : 0;
                SearchParams.ActivationMethod activationMethod = ScanRecord.parseActivation(scan);

                // Activation is checked only when filter is set, but the analyzer check below
                // always runs.
                if (filter) {
                    if (!SearchParams.isActivationAllowed(fragmentInformation, activationMethod, scan.getMsLevel())) {
                        continue;
                    }
                }
                byte analyzerType = ScanRecord.parseAnalyzerType(scan);
                if (!SearchParams.isAnalyzerAllowed(analyzers, analyzerType, scan.getMsLevel())) {
                    continue;
                }
                ISpectrum peaks = scan.fetchSpectrum();
                // A missing spectrum or m/z array gives zero peaks, so the copy loop below never
                // reads from peaks.
                int length = (peaks != null && peaks.getMZs() != null) ? peaks.getMZs().length : 0;
                float recordPrecursorIntensity = scan.getPrecursor() != null && scan.getPrecursor().getIntensity() != null ? scan.getPrecursor().getIntensity().floatValue() : 0;
                // Missing ion mobility is stored as -1, a missing parent scan number as 0, and a
                // missing parent reference as an empty string.
                float recordIm = scan.getIm() == null ? -1f : scan.getIm().floatValue();
                int recordParentScanNum = scan.getPrecursor() != null && scan.getPrecursor().getParentScanNum() != null ? scan.getPrecursor().getParentScanNum() : 0;
                String recordParentScanRefRaw = scan.getPrecursor() != null && scan.getPrecursor().getParentScanRefRaw() != null ? scan.getPrecursor().getParentScanRefRaw() : "";
                float recordRetentionTime = getRetentionTime(scan);
                double recordIsolatedMz = 0;
                double recordSelectedMz = 0;

                // Only MS2 scans get precursor m/z, and MS1 records keep 0 for both values; an MS2
                // scan with neither a target nor a monoisotopic m/z aborts loading with an
                // exception.
                if (scan.getMsLevel() == 2) {
                    if (scan.getPrecursor() != null && scan.getPrecursor().getMzTarget() != null) {
                        recordIsolatedMz = scan.getPrecursor().getMzTarget();
                    } else if (scan.getPrecursor() != null && scan.getPrecursor().getMzTargetMono() != null) {
                        recordIsolatedMz = scan.getPrecursor().getMzTargetMono();
                    } else {
                        throw new IllegalStateException("No isolated mz information found");
                    }

                    // recordSelectedMz uses the same order for isolated searches, and the reverse order
                    // (monoisotopic first) otherwise.
                    if (isolationType == SearchParams.IsolationType.ISOLATED) {
                        if (scan.getPrecursor().getMzTarget() != null) {
                            recordSelectedMz = scan.getPrecursor().getMzTarget();
                        } else if (scan.getPrecursor().getMzTargetMono() != null) {
                            recordSelectedMz = scan.getPrecursor().getMzTargetMono();
                        } else {
                            throw new IllegalStateException("No precursor mz information found");
                        }
                    } else {
                        if (scan.getPrecursor().getMzTargetMono() != null) {
                            recordSelectedMz = scan.getPrecursor().getMzTargetMono();
                        } else if (scan.getPrecursor().getMzTarget() != null) {
                            recordSelectedMz = scan.getPrecursor().getMzTarget();
                        } else {
                            throw new IllegalStateException("No precursor mz information found");
                        }
                    }
                }

                // Peaks failing isValidPeak are dropped, and the rest are shifted left by the
                // number rejected so far. Example: five peaks with the second rejected put peak 3
                // at index 1 and leave four peaks after truncation.
                int rejectedPeaks = 0;
                float[] tempMz = new float[length];
                // coerce to float
                float[] tempInt = new float[tempMz.length];
                for (int j = 0; j < length; j++) {
                    double peak = peaks.getMZs()[j];
                    double inten = peaks.getIntensities()[j];
                    if (!MSFragger.isValidPeak(peak, inten)) {
                        rejectedPeaks++;
                        continue;
                    }
                    tempMz[j - rejectedPeaks] = (float) peak;
                    tempInt[j - rejectedPeaks] = (float) inten;
                }
                if (rejectedPeaks > 0) {
                    tempMz = SpectrumFileProcessor.truncateArray(tempMz, tempMz.length - rejectedPeaks);
                    tempInt = SpectrumFileProcessor.truncateArray(tempInt, tempInt.length - rejectedPeaks);
                }
                // Only MS2 spectra of a type other than "timstof" are checked. The run exits if
                // the scan says it is not centroided or, when the scan does not say, if
                // hasLargeMassError on the kept m/z values returns false.
                if (scan.getMsLevel() == 2) {
                    if (!type.contentEquals("timstof")) {
                        if ((scan.isCentroided() != null && !scan.isCentroided()) || (scan.isCentroided() == null && !SpectrumFileProcessor.hasLargeMassError(tempMz))) {
                            System.err.println("\nThere are non-centroid MS2 spectra. Please prepare the spectral file with peak picking.");
                            System.exit(1);
                        }
                    }
                }

                float isoStart = 0;
                float isoEnd = 0;
                if (scan.getMsLevel() == 2) {
                    // Without a complete isolation window, high-resolution MS2 runs exit; other
                    // runs keep start and end at 0 and still pass them to updateMinGap.
                    if (scan.getPrecursor() == null || scan.getPrecursor().getMzRangeStart() == null || scan.getPrecursor().getMzRangeEnd() == null) {
                        if (hasHighResMs2) {
                            System.err.println("Could not get isolation window info from scan " + scanNumber + ".");
                            System.exit(1);
                        }
                    } else {
                        // Both bounds are rounded to two decimals by roundTo before being stored.
                        isoStart = SearchParams.roundTo(scan.getPrecursor().getMzRangeStart().doubleValue(), 2);
                        isoEnd = SearchParams.roundTo(scan.getPrecursor().getMzRangeEnd().doubleValue(), 2);
                    }

                    SpectrumFileProcessor.updateMinGap(isoEnd, isoStart);
                }
                // Only the first compensation voltage is used, rounded to an int; a scan with none
                // gets 0.
                int cv = scan.getCompensationVoltages() != null && !scan.getCompensationVoltages().isEmpty() ?
                        (int) Math.round(scan.getCompensationVoltages().get(0)) :
                        0;
                // ms1Spectra is non-null here, because MS1 scans pass the level check only in
                // whole-run mode.
                if (scan.getMsLevel() == 1) {
                    ScanRecord rawRecord = new ScanRecord(experimentName, scanNumber, scan.getId(), recordParentScanNum, recordParentScanRefRaw, charge,
                            scan.getMsLevel().byteValue(), recordRetentionTime, recordIsolatedMz, recordSelectedMz, recordPrecursorIntensity, recordIm, activationMethod, analyzerType, ScanRecord.getFilterString(scan), scan.getFrameId(), tempMz, tempInt, isoStart, isoEnd, cv);
                    ms1Spectra.add(rawRecord);
                } else {
                    ScanRecord rawRecord;

                    // Low-resolution MS2 records use a constructor without charge, selected m/z,
                    // precursor intensity or ion mobility, and instead carry the m/z and intensity
                    // arrays of the nearest earlier MS1 scan.
                    if (hasLowResMs2) {
                        double[] prevMzMs1 = null;
                        double[] prevIntensity = null;
                        // Walks scan numbers downward from scanNumber - 1 to 0 and stops at the
                        // first MS1 scan, passing over missing numbers; if none is found, both
                        // arrays stay null. Example: for MS2 scan 105 after MS1 scan 100, it
                        // checks 104 down to 101 and then takes 100.
                        for (int i = scanNumber - 1; i >= 0; i--) {
                            IScan prevScan = scanMap.get(i);
                            if (prevScan != null && prevScan.getMsLevel() != null && prevScan.getMsLevel() == 1) {
                                ISpectrum ms1Spec = prevScan.fetchSpectrum();
                                // These arrays are taken from the spectrum as they are, without
                                // the float conversion or isValidPeak filtering applied to the
                                // scan's own peaks.
                                prevMzMs1 = ms1Spec.getMZs();
                                prevIntensity = ms1Spec.getIntensities();
                                break;
                            }
                        }
                        rawRecord = new ScanRecord(experimentName, scanNumber, scan.getId(), recordParentScanNum, recordParentScanRefRaw, scan.getMsLevel().byteValue(), recordRetentionTime, recordIsolatedMz,
                                activationMethod, analyzerType, ScanRecord.getFilterString(scan), scan.getFrameId(), tempMz, tempInt, isoStart, isoEnd, cv,
                                prevMzMs1, prevIntensity);
                    } else {
                        rawRecord = new ScanRecord(experimentName, scanNumber, scan.getId(), recordParentScanNum, recordParentScanRefRaw, charge,
                                scan.getMsLevel().byteValue(), recordRetentionTime, recordIsolatedMz, recordSelectedMz, recordPrecursorIntensity, recordIm, activationMethod, analyzerType, ScanRecord.getFilterString(scan), scan.getFrameId(), tempMz, tempInt, isoStart, isoEnd, cv);
                    }
                    holders.add(rawRecord);
                }
            }
        }
        spectra = new ScanRecord[holders.size()];
        holders.toArray(spectra);
        if (ms1Spectra != null) {
            ms1Spectra.trimToSize();
        }
        // The scan collection is reset only after every record is built, because the previous-MS1
        // lookup reads from it during the loop.
        scans.reset();
    }

    /**
     * Builds a new array on each call and sorts it with parallelSort, which uses ScanRecord's
     * natural ordering; returns null unless a whole-run load happened.
     */
    public ScanRecord[] getMs1Spectra() {
        if (ms1Spectra != null) {
            ScanRecord[] spectra = ms1Spectra.toArray(new ScanRecord[0]);
            Arrays.parallelSort(spectra);
            return spectra;
        } else {
            return null;
        }
    }
}
