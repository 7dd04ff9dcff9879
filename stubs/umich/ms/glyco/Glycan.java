// Stand-in for the outside glycan library (umich.ms.glyco), written for this project.
package umich.ms.glyco;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/** One glycan composition from the glycan database: residue to count, counts above zero. */
public class Glycan {
    public final Map<GlycanResidue, Integer> composition;

    Glycan(TreeMap<GlycanResidue, Integer> composition) {
        this.composition = composition;
    }

    /**
     * Composition as text, residues in definition order, e.g. "HexNAc(4)Hex(5)Fuc(1)". Zero counts
     * are left out, so an empty composition gives "".
     */
    public static String toGlycanString(Map<GlycanResidue, Integer> composition) {
        ArrayList<GlycanResidue> residues = new ArrayList<>(composition.keySet());
        residues.sort(null);
        StringBuilder sb = new StringBuilder();
        for (GlycanResidue r : residues) {
            int n = composition.get(r);
            if (n > 0) sb.append(r.name).append('(').append(n).append(')');
        }
        return sb.toString();
    }

    /** Sum of residue masses times counts. */
    static double mass(Map<GlycanResidue, Integer> composition) {
        double m = 0;
        for (Map.Entry<GlycanResidue, Integer> e : composition.entrySet()) m += e.getKey().mass * e.getValue();
        return m;
    }

    /** True if every residue count of part is at most its count in whole. */
    static boolean contains(Map<GlycanResidue, Integer> whole, Map<GlycanResidue, Integer> part) {
        for (Map.Entry<GlycanResidue, Integer> e : part.entrySet())
            if (e.getValue() > whole.getOrDefault(e.getKey(), 0)) return false;
        return true;
    }
}
