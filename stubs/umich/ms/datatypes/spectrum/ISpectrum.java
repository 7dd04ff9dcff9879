// Stand-in for the outside MS file toolkit (umich.ms.datatypes.spectrum), written for this project.
package umich.ms.datatypes.spectrum;

/** Peaks of one scan: equal-length m/z and intensity arrays, and per-peak ion mobility when known. */
public interface ISpectrum {
    double[] getMZs();

    double[] getIntensities();

    /** Per-peak inverse reduced ion mobility (1/K0), or null when the scan has none per peak. */
    double[] getIMs();
}
