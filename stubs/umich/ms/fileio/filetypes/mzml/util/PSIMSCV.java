// Stand-in for the outside MS file toolkit (umich.ms.fileio.filetypes.mzml.util), written for this project.
package umich.ms.fileio.filetypes.mzml.util;

/** PSI-MS terms that the mzML writer puts out for data processing and the native id format. */
public enum PSIMSCV {
    /** The spectra were recalibrated. */
    MS_CALIBRATION_SPECTRUM("MS:1001485", "m/z calibration"),
    MS_DEISOTOPE("MS:1000033", "deisotoping"),
    MS_DECHARGING("MS:1000034", "charge deconvolution"),
    MS_SCAN_NUMBER_ONLY_NATIVEID_FORMAT("MS:1000776", "scan number only nativeID format");

    public final String accession;
    public final String cvName;

    PSIMSCV(String accession, String cvName) {
        this.accession = accession;
        this.cvName = cvName;
    }

    /** The term with this accession, or null. */
    public static PSIMSCV byAccession(String accession) {
        for (PSIMSCV term : values()) {
            if (term.accession.equals(accession)) {
                return term;
            }
        }
        return null;
    }
}
