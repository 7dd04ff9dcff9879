package edu.umich.andykong.msfragger;

/**
 * Monoisotopic residue masses without modifications, indexed by letter - 'A'. Ambiguous letters
 * (B, J, X, Z) have no mass.
 */
public class AminoAcidMasses {
    public static final double[] residueMasses = new double[26];

    static {
        String letters = "ARNDCEQGHILKMFPSTWYVUO";
        double[] masses = {71.03711, 156.10111, 114.04293, 115.02694, 103.00919, 129.04259, 128.05858, 57.02146,
                137.05891, 113.08406, 113.08406, 128.09496, 131.04049, 147.06841, 97.05276, 87.03203, 101.04768,
                186.07931, 163.06333, 99.06841, 150.95364, 237.14773};
        for (int i = 0; i < letters.length(); i++) {
            residueMasses[letters.charAt(i) - 'A'] = masses[i];
        }
    }
}
