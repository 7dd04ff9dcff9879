// Stand-in for the outside MS file toolkit (umich.ms.datatypes.scan), written for this project.
package umich.ms.datatypes.scan;

import java.util.List;
import java.util.Map;

import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;

/** One scan of a run. Values a file does not give are null. */
public interface IScan {
    /** Scan number (from the native id "scan=N", else the 1-based position in the file). */
    int getNum();

    /** Native spectrum id, e.g. "scan=17". */
    String getId();

    Integer getMsLevel();

    /** Retention time in minutes. */
    Double getRt();

    Boolean isCentroided();

    String getFilterString();

    /** Inverse reduced ion mobility (1/K0) of the scan. */
    Double getIm();

    /** FAIMS compensation voltages in volts. */
    List<Double> getCompensationVoltages();

    /** timsTOF frame id, or 0 when the scan does not come from a frame. */
    int getFrameId();

    /** The first precursor, or null for MS1 scans. */
    PrecursorInfo getPrecursor();

    List<PrecursorInfo> getPrecursors();

    /** The peaks, or null when the scan has no peak arrays. */
    ISpectrum fetchSpectrum();

    Polarity getPolarity();

    Double getBasePeakMz();

    Double getBasePeakIntensity();

    Double getTic();

    Double getScanMzWindowLower();

    Double getScanMzWindowUpper();

    /** Extra name/value pairs (mzML spectrum userParams), e.g. "uncalibrated precursor mz". */
    Map<String, String> getMetaExtraInfo();
}
