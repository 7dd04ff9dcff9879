// Stand-in for the outside MS file toolkit (umich.ms.datatypes.lcmsrun), written for this project.
package umich.ms.datatypes.lcmsrun;

/** A software entry for the mzML softwareList. */
public class MsSoftware {
    public final String name;
    public final String version;

    public MsSoftware(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
