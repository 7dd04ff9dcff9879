/*
 * Reads an MGF file in two steps that must run in order: parse collects the trimmed, non-empty
 * lines of each closed BEGIN IONS / END IONS block, then loadSpectra turns those blocks into
 * ScanRecords on the pool, one contiguous range of blocks per task, filling spectra in file order.
 * Inside a block, any line with a letter first and an '=' after it is a key line, and every other
 * line is read as a peak.
 */
package edu.umich.andykong.msfragger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Reads an MGF file: BEGIN IONS / END IONS blocks with TITLE, PEPMASS, CHARGE, RTINSECONDS and
 * SCANS lines and one "m/z intensity" line a peak.
 */
public class MgfReader {
    private final File file;
    /**
     * Holds one entry per closed block, in file order. parse fills it and loadSpectra reads it, so
     * without parse loadSpectra yields no spectra.
     */
    private final List<List<String>> blocks = new ArrayList<>();
    public ScanRecord[] spectra;

    public MgfReader(File file) {
        this.file = file;
    }

    /**
     * Splits the file into its spectrum blocks.
     */
    public void parse() {
        try {
            // Stays null outside a block, so lines there are ignored. A second BEGIN IONS drops
            // the open block, and a block still open at the end of the file is never added.
            List<String> block = null;
            for (String line : Files.readAllLines(file.toPath())) {
                line = line.trim();
                if (line.equals("BEGIN IONS")) {
                    block = new ArrayList<>();
                } else if (line.equals("END IONS") && block != null) {
                    blocks.add(block);
                    block = null;
                } else if (block != null && !line.isEmpty()) {
                    block.add(line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Turns the blocks into MS2 spectra named after baseName. A spectrum's scan number is its SCANS
     * value, else the number in a "name.scan.scan.charge" title, else its position.
     */
    public void loadSpectra(ExecutorService service, String baseName, int threads) {
        spectra = new ScanRecord[blocks.size()];
        try {
            List<Future<?>> futures = new ArrayList<>();
            // There is at least one task even for zero blocks, where its range is empty, and never
            // more tasks than blocks.
            int tasks = Math.max(1, Math.min(blocks.size(), threads));
            for (int t = 0; t < tasks; t++) {
                // Bounds are t * n / tasks in long arithmetic so the product cannot overflow; 10
                // blocks on 4 tasks give [0,2), [2,5), [5,7) and [7,10). Because the ranges are
                // disjoint, each task writes only its own slots of spectra.
                final int from = (int) ((long) t * blocks.size() / tasks);
                final int to = (int) ((long) (t + 1) * blocks.size() / tasks);
                futures.add(service.submit(() -> {
                    for (int i = from; i < to; i++) {
                        spectra[i] = toSpectrum(blocks.get(i), baseName, i + 1);
                    }
                }));
            }
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read " + file + ": " + e.getMessage(), e);
        }
    }

    private static ScanRecord toSpectrum(List<String> block, String baseName, int position) {
        String title = "";
        double mz = 0;
        float precursorIntensity = 0;
        byte charge = 0;
        float rt = 0;
        int scan = -1;
        float[] mzs = new float[block.size()];
        float[] intensities = new float[block.size()];
        int peaks = 0;
        for (String line : block) {
            int eq = line.indexOf('=');
            // The letter-first test keeps peak lines, which start with a digit, from being read as
            // keys.
            if (eq > 0 && Character.isLetter(line.charAt(0))) {
                String key = line.substring(0, eq).toUpperCase();
                String value = line.substring(eq + 1).trim();
                switch (key) {
                    case "TITLE": title = value; break;
                    case "PEPMASS": {
                        String[] parts = value.split("\\s+");
                        mz = Double.parseDouble(parts[0]);
                        precursorIntensity = parts.length > 1 ? Float.parseFloat(parts[1]) : 0;
                        break;
                    }
                    // Strips '+' and spaces and keeps the first of several charges: "2+ and 3+"
                    // becomes "2and3", whose first part is 2.
                    case "CHARGE": charge = Byte.parseByte(value.replaceAll("[+\\s]", "").split("and|,")[0]); break;
                    case "RTINSECONDS": rt = Float.parseFloat(value) / 60; break;
                    // A range or list keeps its first scan, so "100-102" gives 100.
                    case "SCANS": scan = Integer.parseInt(value.split("[-,]")[0].trim()); break;
                    default: break;
                }
            } else {
                String[] parts = line.split("\\s+");
                double peakMz = Double.parseDouble(parts[0]);
                // A peak line without an intensity gets 0, which isValidPeak then rejects.
                double peakIntensity = parts.length > 1 ? Double.parseDouble(parts[1]) : 0;
                if (MSFragger.isValidPeak(peakMz, peakIntensity)) {
                    mzs[peaks] = (float) peakMz;
                    intensities[peaks++] = (float) peakIntensity;
                }
            }
        }
        // Without SCANS, a title such as "name.123.123.2" splits into four parts and parts[length
        // - 3] gives 123. Any other title falls back to the 1-based position.
        if (scan < 0) {
            String[] parts = title.split("\\.");
            scan = parts.length >= 4 && parts[parts.length - 3].matches("\\d+") ? Integer.parseInt(parts[parts.length - 3]) : position;
        }
        return new ScanRecord(baseName, scan, "index=" + (position - 1), 0, "", charge, (byte) 2, rt, mz, mz,
                precursorIntensity, -1, SearchParams.ActivationMethod.UNKNOWN, (byte) 0, "", 0,
                SpectrumFileProcessor.truncateArray(mzs, peaks), SpectrumFileProcessor.truncateArray(intensities, peaks), 0, 0, 0);
    }
}
