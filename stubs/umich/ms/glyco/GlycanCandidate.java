// Stand-in for the outside glycan library (umich.ms.glyco), written for this project.
package umich.ms.glyco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A glycan composition to be scored against spectra, with the Y ions and oxonium ions it is
 * expected to give. Fragment maps are keyed by the fragment's label and keep insertion order.
 *
 * Y ions:
 * <ul>
 * <li>N-glycan mode: the core ladder HexNAc(1), HexNAc(2), HexNAc(2)Hex(1..3), each also with one
 * Fuc, as far as the composition holds them; then the whole composition.</li>
 * <li>Otherwise: every non-empty part of the composition, the whole one last.</li>
 * </ul>
 * So Yfragments is never empty. All Y ions share the rule probabilities of the mode
 * ({@link #NGLYCAN_Y_RULES} or {@link #OTHER_Y_RULES}). Oxonium ions come from the oxonium
 * database entries listed under any residue of the composition whose own residues the
 * composition holds.
 *
 * A decoy keeps the target's mass but every fragment mass is moved: Y ions by a random 2 to 10 Da
 * (either sign), oxonium ions by the shift drawn for that ion when the database was read.
 */
public class GlycanCandidate {
    /** Y ion factors in N-glycan mode: {found, missing}. */
    static final double[] NGLYCAN_Y_RULES = {3.0, 0.5};
    /** Y ion factors in other modes, where Y ions are less certain: {found, missing}. */
    static final double[] OTHER_Y_RULES = {2.0, 0.8};

    public final Map<GlycanResidue, Integer> composition;
    public final double mass;
    public final boolean isDecoy;
    public final LinkedHashMap<String, GlycanFragment> Yfragments = new LinkedHashMap<>();
    public final LinkedHashMap<String, GlycanFragment> oxoniumFragments = new LinkedHashMap<>();

    private GlycanCandidate(Map<GlycanResidue, Integer> composition, double mass, boolean isDecoy) {
        this.composition = composition;
        this.mass = mass;
        this.isDecoy = isDecoy;
    }

    /**
     * Builds a candidate.
     *
     * @param composition  residue counts
     * @param massShift    added to the composition's mass (0 for an ordinary candidate)
     * @param isDecoy      shift all fragment masses so they do not match real ions
     * @param residueMap   residues by name, for the N-glycan core residues HexNAc, Hex and Fuc
     * @param isNglycan    N-glycan core ladder Y ions instead of all parts
     * @param random       source of decoy Y ion shifts (only read for decoys)
     * @param oxoniumMap   oxonium ions by residue, from GlycanParser.parseOxoDB
     */
    public static GlycanCandidate initGlycanCandidate(Map<GlycanResidue, Integer> composition, double massShift,
                                                      boolean isDecoy, HashMap<String, GlycanResidue> residueMap,
                                                      boolean isNglycan, Random random,
                                                      HashMap<GlycanResidue, ArrayList<GlycanFragment>> oxoniumMap) {
        GlycanCandidate c = new GlycanCandidate(composition, Glycan.mass(composition) + massShift, isDecoy);
        double[] rules = isNglycan ? NGLYCAN_Y_RULES : OTHER_Y_RULES;
        List<TreeMap<GlycanResidue, Integer>> parts = isNglycan ? coreLadder(residueMap) : allParts(composition);
        parts.add(new TreeMap<>(composition));
        for (TreeMap<GlycanResidue, Integer> part : parts) {
            if (!Glycan.contains(composition, part)) continue;
            String label = Glycan.toGlycanString(part);
            if (label.isEmpty() || c.Yfragments.containsKey(label)) continue;
            double m = Glycan.mass(part);
            if (isDecoy) m += decoyShift(random);
            c.Yfragments.put(label, new GlycanFragment(label, part, m, 0, rules.clone()));
        }
        for (GlycanResidue r : composition.keySet()) {
            for (GlycanFragment f : oxoniumMap.getOrDefault(r, new ArrayList<>())) {
                if (!f.isAllowedFragment(c, residueMap) || c.oxoniumFragments.containsKey(f.label)) continue;
                GlycanFragment copy = new GlycanFragment(f);
                if (isDecoy) copy.neutralMass += f.decoyShift;
                c.oxoniumFragments.put(f.label, copy);
            }
        }
        return c;
    }

    /**
     * Copy of candidate whose fragments are new objects with foundIntensity 0, so one spectrum's
     * matches do not carry over to the next. The composition is shared (it is never changed).
     * residueMap is not needed for the copy.
     */
    public static GlycanCandidate copyCandidate(GlycanCandidate candidate, HashMap<String, GlycanResidue> residueMap) {
        GlycanCandidate c = new GlycanCandidate(candidate.composition, candidate.mass, candidate.isDecoy);
        for (Map.Entry<String, GlycanFragment> e : candidate.Yfragments.entrySet())
            c.Yfragments.put(e.getKey(), new GlycanFragment(e.getValue()));
        for (Map.Entry<String, GlycanFragment> e : candidate.oxoniumFragments.entrySet())
            c.oxoniumFragments.put(e.getKey(), new GlycanFragment(e.getValue()));
        return c;
    }

    /** The composition, with a "DECOY_" prefix for decoys, e.g. "HexNAc(2)Hex(5)". */
    @Override
    public String toString() {
        return (isDecoy ? "DECOY_" : "") + Glycan.toGlycanString(composition);
    }

    /** A random shift of 2 to 10 Da, either sign. */
    static double decoyShift(Random random) {
        double d = 2 + 8 * random.nextDouble();
        return random.nextBoolean() ? d : -d;
    }

    /** HexNAc(1), HexNAc(2), HexNAc(2)Hex(1..3), each also with Fuc(1); empty if HexNAc is undefined. */
    private static List<TreeMap<GlycanResidue, Integer>> coreLadder(HashMap<String, GlycanResidue> residueMap) {
        List<TreeMap<GlycanResidue, Integer>> ladder = new ArrayList<>();
        GlycanResidue hexNAc = GlycanParser.find(residueMap, "HexNAc");
        GlycanResidue hex = GlycanParser.find(residueMap, "Hex");
        GlycanResidue fuc = GlycanParser.find(residueMap, "Fuc");
        if (hexNAc == null) return ladder;
        int[][] steps = {{1, 0}, {2, 0}, {2, 1}, {2, 2}, {2, 3}};
        for (int fucose = 0; fucose <= (fuc == null ? 0 : 1); fucose++) {
            for (int[] s : steps) {
                if (s[1] > 0 && hex == null) continue;
                TreeMap<GlycanResidue, Integer> part = new TreeMap<>();
                part.put(hexNAc, s[0]);
                if (s[1] > 0) part.put(hex, s[1]);
                if (fucose > 0) part.put(fuc, 1);
                ladder.add(part);
            }
        }
        return ladder;
    }

    /** Every sub-composition, the empty one included (it is dropped by the caller). */
    private static List<TreeMap<GlycanResidue, Integer>> allParts(Map<GlycanResidue, Integer> composition) {
        List<TreeMap<GlycanResidue, Integer>> parts = new ArrayList<>();
        parts.add(new TreeMap<>());
        for (Map.Entry<GlycanResidue, Integer> e : composition.entrySet()) {
            List<TreeMap<GlycanResidue, Integer>> next = new ArrayList<>();
            for (TreeMap<GlycanResidue, Integer> p : parts) {
                for (int n = 0; n <= e.getValue(); n++) {
                    TreeMap<GlycanResidue, Integer> q = new TreeMap<>(p);
                    if (n > 0) q.put(e.getKey(), n);
                    next.add(q);
                }
            }
            parts = next;
        }
        return parts;
    }
}
