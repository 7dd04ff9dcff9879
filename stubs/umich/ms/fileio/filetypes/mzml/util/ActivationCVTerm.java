// Stand-in for the outside MS file toolkit (umich.ms.fileio.filetypes.mzml.util), written for this project.
package umich.ms.fileio.filetypes.mzml.util;

/** A dissociation method as an mzML cvParam, e.g. MS:1000422 "beam-type collision-induced dissociation". */
public class ActivationCVTerm {
    public final String accession;
    public final String name;
    /** The cvParam value; empty for dissociation terms. */
    public final String value;

    public ActivationCVTerm(String accession, String name, String value) {
        this.accession = accession;
        this.name = name;
        this.value = value;
    }
}
