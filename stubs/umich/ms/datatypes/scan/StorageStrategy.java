// Stand-in for the outside MS file toolkit (umich.ms.datatypes.scan), written for this project.
package umich.ms.datatypes.scan;

/** How loaded spectra are held. Only strong references (kept until the collection is reset). */
public enum StorageStrategy {
    STRONG
}
