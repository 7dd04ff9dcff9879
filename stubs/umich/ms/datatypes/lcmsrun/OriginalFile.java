// Stand-in for the outside MS file toolkit (umich.ms.datatypes.lcmsrun), written for this project.
package umich.ms.datatypes.lcmsrun;

/** A file the run was converted from (mzML sourceFile, mzXML parentFile). */
public class OriginalFile {
    /** File name without its folder, e.g. "sample01.raw" or "sample01.d". */
    public final String name;

    public OriginalFile(String name) {
        this.name = name;
    }
}
