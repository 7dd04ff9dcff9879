// Stand-in for the outside Bruker timsdata native library binding (umich.ms.fileio.filetypes.bruker), written for this project.
// It is a stand-in: no native library is loaded; .d folders are read by the stand-in BrukerTdfFileBase.
package umich.ms.fileio.filetypes.bruker;

/** Names the timsTOF reading library in use. */
public class Timsdata {
    public static String getLoadedLibName() {
        return "none (stand-in .d reader: frames from an mzML file, no native timsdata library)";
    }
}
