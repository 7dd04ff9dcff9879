package unnamed;

import java.util.Locale;

/**
 * Writes a modification mass for the spectral library's modified sequence. A mass that matches a
 * common modification of that site within 0.001 Da is written as its UniMod accession, for example
 * "UniMod:35" for 15.9949 on M; any other mass is written with four decimals, e.g. "12.3457".
 * Sites are residue letters, 'n' for the peptide N-terminus and 'c' for the C-terminus.
 */
public class MassFormatter {
    private static final double TOLERANCE = 0.001;

    /**
     * Sites, mass and UniMod accession of each known modification.
     */
    private static final String[] SITES = {"C", "M", "n", "STY", "NQ", "Kn", "K", "Q", "E", "C", "Kn"};
    private static final double[] MASSES = {57.021464, 15.994915, 42.010565, 79.966331, 0.984016, 229.162932,
            114.042927, -17.026549, -18.010565, -17.026549, 304.207146};
    private static final int[] ACCESSIONS = {4, 35, 1, 21, 7, 737, 121, 28, 27, 385, 2016};

    public String format(float mass, char site) {
        for (int i = 0; i < MASSES.length; i++) {
            if (SITES[i].indexOf(site) >= 0 && Math.abs(mass - MASSES[i]) < TOLERANCE) {
                return "UniMod:" + ACCESSIONS[i];
            }
        }
        return String.format(Locale.ROOT, "%.4f", mass);
    }
}
