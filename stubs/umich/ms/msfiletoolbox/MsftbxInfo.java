// Stand-in for the outside MS file toolkit's version info (umich.ms.msfiletoolbox), written for this project.
package umich.ms.msfiletoolbox;

/** Identifies the stand-in MS file classes in this project's stubs/ folder. */
public class MsftbxInfo {
    public static String getVersion() {
        return "stubs-1.0 (project stand-in MS file classes)";
    }
}
