// Stand-in for the outside MS file toolkit (umich.ms.datatypes.scan.props), written for this project.
package umich.ms.datatypes.scan.props;

/** Scan polarity with its PSI-MS term, as the mzML writer puts it out. */
public enum Polarity {
    POSITIVE("MS:1000130", "positive scan");

    public final String accession;
    public final String cvName;

    Polarity(String accession, String cvName) {
        this.accession = accession;
        this.cvName = cvName;
    }
}
