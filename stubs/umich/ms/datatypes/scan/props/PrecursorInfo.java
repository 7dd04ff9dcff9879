// Stand-in for the outside MS file toolkit (umich.ms.datatypes.scan.props), written for this project.
package umich.ms.datatypes.scan.props;

import java.util.List;

/**
 * Precursor of an MSn scan. mzTarget is the isolation window target m/z, mzTargetMono the selected
 * ion m/z; mzRangeStart and mzRangeEnd are the absolute isolation window bounds. Unknown values
 * are null.
 */
public class PrecursorInfo {
    private Integer parentScanNum;
    private String parentScanRefRaw;
    private String externalSpectrumId;
    private Double mzRangeStart;
    private Double mzRangeEnd;
    private Double mzTarget;
    private Double mzTargetMono;
    private Integer charge;
    private Double intensity;
    private List<IsolationRange2D> isolationRanges;
    private ActivationInfo activationInfo;

    /** An isolation window; only its m/z bounds are read, so the mobility bounds are not kept. */
    public static class IsolationRange2D {
        public final double mzLo;
        public final double mzHi;

        public IsolationRange2D(double mzLo, double mzHi, double imLo, double imHi) {
            this.mzLo = mzLo;
            this.mzHi = mzHi;
        }
    }

    public Integer getParentScanNum() {
        return parentScanNum;
    }

    public void setParentScanNum(Integer parentScanNum) {
        this.parentScanNum = parentScanNum;
    }

    /** Native id of the parent scan, as in the mzML spectrumRef. */
    public String getParentScanRefRaw() {
        return parentScanRefRaw;
    }

    public void setParentScanRefRaw(String parentScanRefRaw) {
        this.parentScanRefRaw = parentScanRefRaw;
    }

    /** Native id of the precursor scan in the original file (mzML externalSpectrumID). */
    public String getExternalSpectrumId() {
        return externalSpectrumId;
    }

    public void setExternalSpectrumId(String externalSpectrumId) {
        this.externalSpectrumId = externalSpectrumId;
    }

    public Double getMzRangeStart() {
        return mzRangeStart;
    }

    public void setMzRangeStart(Double mzRangeStart) {
        this.mzRangeStart = mzRangeStart;
    }

    public Double getMzRangeEnd() {
        return mzRangeEnd;
    }

    public void setMzRangeEnd(Double mzRangeEnd) {
        this.mzRangeEnd = mzRangeEnd;
    }

    public Double getMzTarget() {
        return mzTarget;
    }

    public void setMzTarget(Double mzTarget) {
        this.mzTarget = mzTarget;
    }

    public Double getMzTargetMono() {
        return mzTargetMono;
    }

    public void setMzTargetMono(Double mzTargetMono) {
        this.mzTargetMono = mzTargetMono;
    }

    public Integer getCharge() {
        return charge;
    }

    public void setCharge(Integer charge) {
        this.charge = charge;
    }

    public Double getIntensity() {
        return intensity;
    }

    public void setIntensity(Double intensity) {
        this.intensity = intensity;
    }

    /** Nothing reads the precursor's MS level, so it is not kept. */
    public void setPrecursorMsLevel(Integer precursorMsLevel) {
    }

    public List<IsolationRange2D> getIsolationRanges() {
        return isolationRanges;
    }

    public void setIsolationRanges(List<IsolationRange2D> isolationRanges) {
        this.isolationRanges = isolationRanges;
    }

    public ActivationInfo getActivationInfo() {
        return activationInfo;
    }

    public void setActivationInfo(ActivationInfo activationInfo) {
        this.activationInfo = activationInfo;
    }
}
