// Stand-in for the outside MS file toolkit (umich.ms.datatypes.scan.impl), written for this project.
package umich.ms.datatypes.scan.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scan.props.ScanType;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.util.DoubleRange;

/** A scan built in memory or read from a file. */
public class ScanDefault implements IScan {
    private final int num;
    private final String id;
    private final Double rt;
    private final Integer msLevel;
    private final Boolean centroided;
    private String filterString;
    private Double im;
    private List<Double> compensationVoltages;
    private int frameId;
    private final List<PrecursorInfo> precursors = new ArrayList<>(1);
    private ISpectrum spectrum;
    private Supplier<ISpectrum> spectrumLoader;
    private Polarity polarity;
    private Double basePeakMz;
    private Double basePeakIntensity;
    private Double tic;
    private Double scanMzWindowLower;
    private Double scanMzWindowUpper;
    private Map<String, String> metaExtraInfo = Collections.emptyMap();

    public ScanDefault(int num, String id, double rt, int msLevel, boolean centroided) {
        this(num, id, (Double) rt, (Integer) msLevel, (Boolean) centroided);
    }

    private ScanDefault(int num, String id, Double rt, Integer msLevel, Boolean centroided) {
        this.num = num;
        this.id = id;
        this.rt = rt;
        this.msLevel = msLevel;
        this.centroided = centroided;
    }

    /** For readers: a scan whose RT, MS level or centroid flag may be unknown (null). */
    public static ScanDefault create(int num, String id, Double rt, Integer msLevel, Boolean centroided) {
        return new ScanDefault(num, id, rt, msLevel, centroided);
    }

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Integer getMsLevel() {
        return msLevel;
    }

    @Override
    public Double getRt() {
        return rt;
    }

    @Override
    public Boolean isCentroided() {
        return centroided;
    }

    /** Native id of the scan in the file it came from; nothing reads it, so it is not kept. */
    public void setExternalSpectrumId(String externalSpectrumId) {
    }

    @Override
    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    @Override
    public Double getIm() {
        return im;
    }

    public void setIm(Double im) {
        this.im = im;
    }

    @Override
    public List<Double> getCompensationVoltages() {
        return compensationVoltages;
    }

    public void setCompensationVoltages(List<Double> compensationVoltages) {
        this.compensationVoltages = compensationVoltages;
    }

    @Override
    public int getFrameId() {
        return frameId;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    @Override
    public PrecursorInfo getPrecursor() {
        return precursors.isEmpty() ? null : precursors.get(0);
    }

    @Override
    public List<PrecursorInfo> getPrecursors() {
        return precursors;
    }

    public void addPrecursor(PrecursorInfo precursor) {
        precursors.add(precursor);
    }

    /** Loads the peaks on first use when they were left to a loader, and keeps them. */
    @Override
    public synchronized ISpectrum fetchSpectrum() {
        if (spectrum == null && spectrumLoader != null) {
            spectrum = spectrumLoader.get();
            spectrumLoader = null;
        }
        return spectrum;
    }

    public synchronized void setSpectrum(ISpectrum spectrum) {
        this.spectrum = spectrum;
        this.spectrumLoader = null;
    }

    /** Leaves the peaks to be decoded by fetchSpectrum when first asked for. */
    public synchronized void setSpectrumLoader(Supplier<ISpectrum> spectrumLoader) {
        this.spectrum = null;
        this.spectrumLoader = spectrumLoader;
    }

    /** Not kept; nothing reads it. */
    public void setScanRange(DoubleRange scanRange) {
    }

    @Override
    public Polarity getPolarity() {
        return polarity;
    }

    public void setPolarity(Polarity polarity) {
        this.polarity = polarity;
    }

    /** Not kept; nothing reads it. */
    public void setScanType(ScanType scanType) {
    }

    @Override
    public Double getBasePeakMz() {
        return basePeakMz;
    }

    public void setBasePeakMz(Double basePeakMz) {
        this.basePeakMz = basePeakMz;
    }

    @Override
    public Double getBasePeakIntensity() {
        return basePeakIntensity;
    }

    public void setBasePeakIntensity(Double basePeakIntensity) {
        this.basePeakIntensity = basePeakIntensity;
    }

    @Override
    public Double getTic() {
        return tic;
    }

    public void setTic(Double tic) {
        this.tic = tic;
    }

    @Override
    public Double getScanMzWindowLower() {
        return scanMzWindowLower;
    }

    public void setScanMzWindowLower(Double scanMzWindowLower) {
        this.scanMzWindowLower = scanMzWindowLower;
    }

    @Override
    public Double getScanMzWindowUpper() {
        return scanMzWindowUpper;
    }

    public void setScanMzWindowUpper(Double scanMzWindowUpper) {
        this.scanMzWindowUpper = scanMzWindowUpper;
    }

    /** Not kept; nothing reads it. */
    public void setStorageStrategy(StorageStrategy storageStrategy) {
    }

    @Override
    public Map<String, String> getMetaExtraInfo() {
        return metaExtraInfo;
    }

    public void setMetaExtraInfo(Map<String, String> metaExtraInfo) {
        this.metaExtraInfo = metaExtraInfo;
    }
}
