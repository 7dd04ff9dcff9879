package edu.umich.andykong.msfragger;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;
import unnamed.MassCalibrator;

/**
 * The start: reads the params file and the spectrum files named on the command line, and runs the
 * search.
 */
public class MSFragger {

    static final String BUILD = "4.3";

    /**
     * Set by --partial: the database is one part of a split database, searched on its own.
     */
    static String partialIndex = null;

    /**
     * Set by --write-precursor-intensity: pepXML carries the precursor intensity of each spectrum.
     */
    static boolean writePrecursorIntensity = false;

    public static void main(String[] args) throws Exception {
        System.out.println("Build " + BUILD + " on " + PlatformInfo.getOsName() + " " + PlatformInfo.getOsArch());
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--partial") && i + 1 < args.length) {
                partialIndex = args[++i];
            } else if (args[i].equals("--write-precursor-intensity")) {
                writePrecursorIntensity = true;
            } else {
                paths.add(args[i]);
            }
        }
        if (paths.size() < 2) {
            System.out.println("Usage: java -jar <jar> [--partial <part>] [--write-precursor-intensity] <params file> <spectrum files...>");
            System.exit(1);
        }
        SearchParams params = SearchParams.load(Paths.get(paths.get(0)));
        if (!new File(params.databaseName).isFile()) {
            System.err.println("Could not find the database " + params.databaseName + ".");
            System.exit(1);
        }

        ArrayList<SearchRunner.SpectrumFile> files = new ArrayList<>();
        for (String path : paths.subList(1, paths.size())) {
            File file = new File(path);
            if (!file.exists()) {
                System.err.println("Could not find the spectrum file " + path + ".");
                System.exit(1);
            }
            String extension = splitNameAndExtension(file.getName(), false)[1];
            int scanCount = params.checkSpectralFiles ? countScans(file, extension.toLowerCase(), params.numThreads) : 0;
            files.add(new SearchRunner.SpectrumFile(file, extension, scanCount, false, false, "not available"));
        }

        ExecutorService pool = Executors.newFixedThreadPool(params.numThreads);
        try {
            if (params.calibrationEnabled) {
                calibrate(pool, params, files);
            }
            new SearchRunner(pool, params, files, false, false, false, true);
        } finally {
            pool.shutdown();
        }
        System.exit(0);
    }

    /**
     * The calibration pass: a first search that keeps each scan's best hit, then one
     * MassCalibrator a file, which writes the calibrated .mzBIN_calibrated that the main search
     * reads. calibrate_mass 2 fits an RT by m/z error surface instead of one global shift.
     */
    private static void calibrate(ExecutorService pool, SearchParams params, ArrayList<SearchRunner.SpectrumFile> files) {
        System.out.println("Mass calibration: first search");
        SearchRunner firstSearch = new SearchRunner(pool, params, files, true, true, true, true);
        double precursorPpm = params.precursorTolUnits == 1 ? params.precursorTol : SearchParams.toPpm(params.precursorTol);
        double fragmentPpm = params.fragTolUnit == 1 ? params.fragTolValue : SearchParams.toPpm(params.fragTolValue);
        for (int i = 0; i < files.size(); i++) {
            SearchRunner.SpectrumFile file = files.get(i);
            SpectrumFileProcessor processor = new SpectrumFileProcessor(file, params, null, i + 1, true, true, true);
            processor.process(pool, true, false);
            processor.copyPeaks();
            Map<Integer, ScanRecord> scans = new HashMap<>();
            for (ScanRecord scan : processor.spectra) {
                scans.put(scan.scanNum, scan);
            }
            Map<Integer, SearchRunner.PeptideHit> hits = new HashMap<>(firstSearch.getResults().row(splitNameAndExtension(file.file.getName(), false)[0]));
            System.out.printf("Calibrating %s with %d PSMs\n", file.file.getName(), hits.size());
            MassCalibrator calibrator = new MassCalibrator(pool, file, processor.getMs1Spectra(), scans, processor.originalPeaks,
                    processor.peakMap, hits, params.massShifts(true), params.massShifts(false), precursorPpm, fragmentPpm,
                    params.numThreads, params.writeCalibratedMzml, params.writeMzbinAll, true, params.calibrateMass == 2,
                    params.deisotope > 0, params.deneutralloss, true);
            System.out.printf("\tprecursor error (ppm): %.2f +/- %.2f before, %.2f +/- %.2f after\n",
                    calibrator.calibMean1, calibrator.calibSpread1, calibrator.calibMean3, calibrator.calibSpread3);
            System.out.printf("\tfragment error (ppm): %.2f +/- %.2f before, %.2f +/- %.2f after\n",
                    calibrator.calibMean2, calibrator.calibSpread2, calibrator.calibMean4, calibrator.calibSpread4);
        }
        useExistingMzBin(files, params.numThreads, true);
    }

    /**
     * Number of scans in a spectrum file, used to size the fragment index.
     */
    private static int countScans(File file, String extension, int threads) throws Exception {
        switch (extension) {
            case "mzml":
            case "mzxml":
            case "raw": {
                AbstractLCMSDataSource<?> source = extension.equals("mzml") ? new MZMLFile(file.getAbsolutePath())
                        : extension.equals("mzxml") ? new MZXMLFile(file.getAbsolutePath()) : new ThermoRawFile(file.getAbsolutePath());
                ScanCollectionDefault scans = new ScanCollectionDefault();
                scans.setDataSource(source);
                scans.loadData(LCMSDataSubset.MS2_WITH_SPECTRA);
                int count = scans.getMapNum2scan().size();
                source.close();
                return count;
            }
            case "mzbin":
            case "mzbin_calibrated":
            case "mzbin_all":
                return new MZBINFile(threads, file, false).specs.length;
            case "mgf": {
                int count = 0;
                try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        if (line.trim().equals("BEGIN IONS")) {
                            count++;
                        }
                    }
                }
                return count;
            }
            default:
                return 0;
        }
    }

    /**
     * Splits a path at the last dot of its file name into the stem and the extension without the
     * dot, e.g. "dir/x.mzBIN_calibrated" into "dir/x" and "mzBIN_calibrated". With keepDirectory
     * false the stem is the bare file name.
     */
    public static String[] splitNameAndExtension(String path, boolean keepDirectory) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot + 1) : "";
        if (keepDirectory) {
            stem = path.substring(0, path.length() - name.length()) + stem;
        }
        return new String[]{stem, extension};
    }

    /**
     * True for a usable peak: a positive, finite m/z and intensity.
     */
    public static boolean isValidPeak(double mz, double intensity) {
        return mz > 0 && intensity > 0 && !Double.isInfinite(mz) && !Double.isInfinite(intensity);
    }

    /**
     * Points each file at the mzBIN written beside it by an earlier pass (.mzBIN for a file that
     * is still a .d folder, .mzBIN_calibrated after calibration), so that later passes read the
     * faster cache. The file keeps its name, the type of the original input.
     */
    static void useExistingMzBin(ArrayList<SearchRunner.SpectrumFile> files, int threads, boolean calibrated) {
        for (int i = 0; i < files.size(); i++) {
            SearchRunner.SpectrumFile file = files.get(i);
            String extension = calibrated ? "mzBIN_calibrated" : "mzBIN";
            if (!calibrated && !splitNameAndExtension(file.file.getName(), false)[1].equalsIgnoreCase("d")) {
                continue;
            }
            File mzbin = new File(splitNameAndExtension(file.file.getAbsolutePath(), true)[0] + "." + extension);
            if (mzbin.isFile() && !mzbin.equals(file.file)) {
                SearchRunner.SpectrumFile replacement = new SearchRunner.SpectrumFile(mzbin, file.name, file.scanCount,
                        file.hasCentroidScans, file.hasProfileScans, file.acquisitionInfo);
                files.set(i, replacement);
            }
        }
    }
}
