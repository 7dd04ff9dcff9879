package unnamed;

import java.util.Locale;

/**
 * Writes a modification mass for the spectral library's modified sequence, with four decimals,
 * e.g. "15.9949". Sites are residue letters, 'n' for the peptide N-terminus and 'c' for the C-terminus.
 */
public class MassFormatter {
    public String format(float mass, char site) {
        return String.format(Locale.ROOT, "%.4f", mass);
    }
}
