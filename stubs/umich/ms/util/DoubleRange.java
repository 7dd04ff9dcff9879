// Stand-in for the outside MS file toolkit (umich.ms.util), written for this project.
package umich.ms.util;

/** A closed range of doubles. Nothing reads its bounds, so they are not kept. */
public class DoubleRange {
    public DoubleRange(double lo, double hi) {
    }
}
