// Stand-in for the outside MS file toolkit (umich.ms.datatypes.scan.props), written for this project.
package umich.ms.datatypes.scan.props;

/** Kind of scan. Only full scans are made by the program. */
public enum ScanType {
    FULL
}
