// Stand-in for the outside Bruker timsTOF frame table entry (umich.ms.fileio.filetypes.bruker), written for this project.
// It is a stand-in: a frame here is one scan of the mzML file in a stand-in .d folder (see BrukerTdfFileBase).
package umich.ms.fileio.filetypes.bruker;

/** One frame: its id, MS level and acquisition scan mode (8 = PASEF, 10 = PRM, ...). */
public class FrameInfo {
    private final int frameId;
    private final int msLevel;
    private final int scanMode;

    public FrameInfo(int frameId, int msLevel, int scanMode) {
        this.frameId = frameId;
        this.msLevel = msLevel;
        this.scanMode = scanMode;
    }

    public int getFrameId() {
        return frameId;
    }

    public int getMsLevel() {
        return msLevel;
    }

    public int getScanMode() {
        return scanMode;
    }
}
