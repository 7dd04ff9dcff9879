// Stand-in for the outside glycan library (umich.ms.glyco), written for this project.
package umich.ms.glyco;

import java.util.HashMap;
import java.util.Map;

/**
 * An ion that a glycan candidate is expected to give.
 * <ul>
 * <li>Y ion: the peptide carrying part of the glycan. neutralMass is the mass of that glycan
 * part only (the sum of its residue masses); the caller adds the peptide's neutral mass and the
 * protons.</li>
 * <li>Oxonium (B) ion: a glycan piece released on its own. neutralMass is its residue masses plus
 * the offset from the oxonium file, so that neutralMass + proton is the observed singly charged
 * m/z (HexNAc: 203.07937 + 1.00728 = 204.0867).</li>
 * </ul>
 * ruleProbabilities[0] is the likelihood factor applied when the ion is found, [1] the one applied
 * when it is missing. foundIntensity is filled in by the scorer for one spectrum;
 * expectedIntensity is in the spectrum's intensity units, 0 when unknown.
 */
public class GlycanFragment {
    public double neutralMass;
    public double foundIntensity;
    public double expectedIntensity;
    public double[] ruleProbabilities;

    /** Key in a candidate's fragment map: "HexNAc(2)Hex(1)" (Y) or "NeuAc(1)-18.0106" (oxonium). */
    final String label;
    /** Residues the ion holds; an ion fits a candidate whose composition contains them. */
    final Map<GlycanResidue, Integer> composition;
    /** Mass shift used when the ion is put on a decoy candidate (oxonium ions only). */
    double decoyShift;

    GlycanFragment(String label, Map<GlycanResidue, Integer> composition, double neutralMass,
                   double expectedIntensity, double[] ruleProbabilities) {
        this.label = label;
        this.composition = composition;
        this.neutralMass = neutralMass;
        this.expectedIntensity = expectedIntensity;
        this.ruleProbabilities = ruleProbabilities;
    }

    /** Copy with foundIntensity back at 0 and its own ruleProbabilities array. */
    GlycanFragment(GlycanFragment f) {
        this(f.label, f.composition, f.neutralMass, f.expectedIntensity, f.ruleProbabilities.clone());
        decoyShift = f.decoyShift;
    }

    /**
     * True if candidate could give this ion, i.e. its composition holds at least this ion's
     * residues. Decoy shifts are not considered. residueMap is not needed for this test.
     */
    public boolean isAllowedFragment(GlycanCandidate candidate, HashMap<String, GlycanResidue> residueMap) {
        return Glycan.contains(candidate.composition, composition);
    }
}
