// Stand-in for the outside Bruker timsTOF .d (TDF) reader (umich.ms.fileio.filetypes.bruker), written for this project.
// It is a stand-in: the vendor's native library can't be had, so a stand-in .d folder holds one mzML file
// whose scans play the frames.
package umich.ms.fileio.filetypes.bruker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.mzml.MZMLFile;

/**
 * Reads a stand-in .d folder: a folder holding exactly one *.mzML file. Each scan is a frame
 * whose id is the scan number. A frame's scan mode is the userParam "scan mode" of its spectrum,
 * else that of the run element, else 8 (PASEF); e.g. 10 is PRM. An MS2 scan belongs to the MS1
 * frame its precursor spectrumRef names, else to the last MS1 frame before it (and then gets that
 * frame as its parent). Per-peak ion mobility comes from a binary array named as an ion mobility
 * array (e.g. "mean inverse reduced ion mobility array"), else from the scan's inverse reduced
 * ion mobility for every peak. Every MS2 frame holds one isolation window, so both reporting
 * modes give the same scans.
 */
public class BrukerTdfFileBase {
    public enum MS2_REPORTING {
        EACH_PASEF_WINDOW_AS_SEPARATE_SCAN,
        FULL_2D_SPECTRUM_AS_ONE_SCAN
    }

    private static final int PASEF = 8;

    private final TreeMap<Integer, ScanDefault> frames = new TreeMap<>();
    private final Map<Integer, Integer> scanModes = new HashMap<>();
    private final Map<Integer, List<IScan>> ms2ByMs1 = new HashMap<>();

    /** Loads the frames, parsing the mzML on numThreads threads. */
    public BrukerTdfFileBase(String dPath, MS2_REPORTING reporting, int numThreads) throws IOException {
        File[] mzml = new File(dPath).listFiles((dir, name) -> name.toLowerCase().endsWith(".mzml"));
        if (mzml == null || mzml.length != 1) {
            throw new IOException(dPath + " is not a stand-in .d folder (one .mzML file inside). Real timsTOF data "
                    + "need the vendor library, which this build does not have; convert them to mzML first.");
        }
        MZMLFile source = new MZMLFile(mzml[0].getPath());
        source.setNumThreadsForParsing(numThreads);
        String runMode = source.fetchRunInfo().getRunParams().get("scan mode");
        int defaultMode = runMode == null ? PASEF : Integer.parseInt(runMode.trim());
        for (ScanDefault scan : source.loadScans(LCMSDataSubset.WHOLE_RUN, true)) {
            scan.setFrameId(scan.getNum());
            frames.put(scan.getNum(), scan);
            String mode = scan.getMetaExtraInfo().get("scan mode");
            scanModes.put(scan.getNum(), mode == null ? defaultMode : Integer.parseInt(mode.trim()));
        }
        source.close();
        Integer lastMs1 = null;
        for (ScanDefault scan : frames.values()) {
            Integer level = scan.getMsLevel();
            if (level != null && level == 1) {
                lastMs1 = scan.getNum();
                ms2ByMs1.put(lastMs1, new ArrayList<>());
            } else if (level != null && level == 2) {
                PrecursorInfo p = scan.getPrecursor();
                Integer owner = p != null && p.getParentScanNum() != null
                        && ms2ByMs1.containsKey(p.getParentScanNum()) ? p.getParentScanNum() : lastMs1;
                if (owner == null) {
                    continue;
                }
                if (p != null && p.getParentScanNum() == null) {
                    p.setParentScanNum(owner);
                    p.setParentScanRefRaw("scan=" + owner);
                }
                ms2ByMs1.get(owner).add(scan);
            }
        }
    }

    /** All frames in id order; a scan without an MS level counts as level 0. */
    public List<FrameInfo> readFrameInfos() {
        List<FrameInfo> infos = new ArrayList<>(frames.size());
        for (ScanDefault scan : frames.values()) {
            infos.add(new FrameInfo(scan.getNum(), scan.getMsLevel() == null ? 0 : scan.getMsLevel(),
                    scanModes.get(scan.getNum())));
        }
        return infos;
    }

    /** The PASEF MS2 scans that belong to an MS1 frame (empty for other frames). */
    public List<IScan> readMs1AsPasef(int ms1FrameId) {
        return ms2ByMs1.getOrDefault(ms1FrameId, List.of());
    }

    /** The MS2 scan of a PRM frame (empty for other frames). */
    public List<IScan> readPrmCentroidedSpectrumForFrame(int ms2FrameId) {
        ScanDefault scan = frames.get(ms2FrameId);
        return scan != null && scan.getMsLevel() != null && scan.getMsLevel() == 2 ? List.of(scan) : List.of();
    }

    /** The whole frame with per-peak ion mobility. */
    public ISpectrum readRawSpectrum(int frameId) throws IOException {
        ScanDefault scan = frames.get(frameId);
        ISpectrum spectrum = scan == null ? null : scan.fetchSpectrum();
        if (spectrum == null) {
            throw new IOException("No frame " + frameId + " with peaks");
        }
        if (spectrum.getIMs() != null) {
            return spectrum;
        }
        if (scan.getIm() == null) {
            throw new IOException("Frame " + frameId + " has no ion mobility (array or scan value)");
        }
        double[] ims = new double[spectrum.getMZs().length];
        Arrays.fill(ims, scan.getIm());
        return new SpectrumDefault(spectrum.getMZs(), spectrum.getIntensities(), ims, 0, 0, 0, 0, 0);
    }

    /** Releases the frames; nothing can be read afterwards. */
    public void close() {
        frames.clear();
        ms2ByMs1.clear();
    }
}
