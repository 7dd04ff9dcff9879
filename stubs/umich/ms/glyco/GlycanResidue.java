// Stand-in for the outside glycan library (umich.ms.glyco), written for this project.
package umich.ms.glyco;

/**
 * One monosaccharide (or modified monosaccharide) with its residue mass, the mass it adds to a
 * glycan. One instance per residue; its aliases map to the same instance, so identity is
 * equality. Residues sort in the order they were defined, which is the order compositions print in.
 */
public class GlycanResidue implements Comparable<GlycanResidue> {
    final String name;
    final double mass;
    final int order;

    GlycanResidue(String name, double mass, int order) {
        this.name = name;
        this.mass = mass;
        this.order = order;
    }

    @Override
    public int compareTo(GlycanResidue o) {
        return Integer.compare(order, o.order);
    }

    @Override
    public String toString() {
        return name;
    }
}
