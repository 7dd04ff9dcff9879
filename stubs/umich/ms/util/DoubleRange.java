// Stand-in for the outside MS file toolkit (umich.ms.util), written for this project.
package umich.ms.util;

/** A closed range of doubles. */
public class DoubleRange {
    public final double lo;
    public final double hi;

    public DoubleRange(double lo, double hi) {
        this.lo = lo;
        this.hi = hi;
    }
}
