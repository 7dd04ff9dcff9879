// Stand-in for the outside MS file toolkit (umich.ms.datatypes.scan.props), written for this project.
package umich.ms.datatypes.scan.props;

/**
 * One instrument configuration. The component fields hold term names; several components of one
 * kind are joined with "," (e.g. "quadrupole,time-of-flight"). The no-argument form is an unknown
 * instrument with every field null.
 */
public class Instrument {
    public final String vendor;
    public final String model;
    public final String ionization;
    public final String analyzer;
    public final String detector;

    public Instrument() {
        this(null, null, null, null, null);
    }

    public Instrument(String vendor, String model, String ionization, String analyzer, String detector) {
        this.vendor = vendor;
        this.model = model;
        this.ionization = ionization;
        this.analyzer = analyzer;
        this.detector = detector;
    }
}
