// Stand-in for the outside MS file toolkit's mzXML reader (umich.ms.fileio.filetypes.mzxml), written for this project.
package umich.ms.fileio.filetypes.mzxml;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.lcmsrun.LCMSRunInfo;
import umich.ms.datatypes.lcmsrun.OriginalFile;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.ActivationInfo;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.PeakCodec;
import umich.ms.fileio.filetypes.XmlNode;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;

/**
 * mzXML reader. Per scan: num (id "scan=num"), msLevel, retentionTime (xs:duration, given in
 * minutes), centroided, filterLine, compensationVoltage, precursorMz (with precursorScanNum, else
 * the enclosing scan; precursorCharge, precursorIntensity, activationMethod, windowWideness) and
 * peaks (precision 32/64, byteOrder, compressionType zlib or none, m/z-intensity pairs). Nested
 * scans are read too. The header gives parentFile names and msInstrument entries.
 */
public class MZXMLFile extends AbstractLCMSDataSource<ScanDefault> {
    public MZXMLFile(String path) {
        super(path);
    }

    @Override
    protected LCMSRunInfo parseRunInfo() throws IOException {
        LCMSRunInfo info = new LCMSRunInfo();
        stream(info, null);
        return info;
    }

    @Override
    protected void parseScans(LCMSDataSubset subset, boolean withSpectra, Consumer<Callable<ScanDefault>> sink)
            throws IOException {
        stream(new LCMSRunInfo(), scan -> addScans(scan, null, subset, withSpectra, sink));
    }

    /** Hands over a scan and the scans nested in it, in file order. */
    private void addScans(XmlNode scan, Integer enclosing, LCMSDataSubset subset, boolean withSpectra,
                          Consumer<Callable<ScanDefault>> sink) {
        sink.accept(() -> toScan(scan, enclosing, subset, withSpectra));
        for (XmlNode inner : scan.children("scan")) {
            addScans(inner, Integer.valueOf(scan.attr("num").trim()), subset, withSpectra, sink);
        }
    }

    private void stream(LCMSRunInfo info, Consumer<XmlNode> scans) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path), 1 << 16)) {
            XMLStreamReader r = XmlNode.reader(in);
            r.nextTag();
            if (!r.getLocalName().equals("mzXML")) {
                throw new IOException(path + " is not an mzXML file (root element " + r.getLocalName() + ")");
            }
            while (r.hasNext()) {
                if (r.next() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                switch (r.getLocalName()) {
                    case "parentFile":
                        String name = XmlNode.read(r).attr("fileName");
                        info.getOriginalFiles().add(new OriginalFile(name.substring(
                                Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)));
                        break;
                    case "msInstrument":
                        XmlNode inst = XmlNode.read(r);
                        String key = inst.attr("msInstrumentID") != null ? inst.attr("msInstrumentID")
                                : String.valueOf(info.getInstruments().size() + 1);
                        info.getInstruments().put(key, new Instrument(value(inst, "msManufacturer"),
                                value(inst, "msModel"), value(inst, "msIonisation"), value(inst, "msMassAnalyzer"),
                                value(inst, "msDetector")));
                        break;
                    case "scan":
                        if (scans == null) {
                            return;
                        }
                        scans.accept(XmlNode.read(r));
                        break;
                    case "index":
                        return;
                    default:
                }
            }
        } catch (XMLStreamException | RuntimeException e) {
            throw new IOException("Could not read " + path + " as mzXML: " + e.getMessage(), e);
        }
    }

    /** The value attributes of an msInstrument child kind, joined with ","; null if none. */
    private static String value(XmlNode inst, String kind) {
        List<String> values = new ArrayList<>();
        for (XmlNode c : inst.children(kind)) {
            values.add(c.attr("value"));
        }
        return values.isEmpty() ? null : String.join(",", values);
    }

    private ScanDefault toScan(XmlNode s, Integer enclosing, LCMSDataSubset subset, boolean withSpectra)
            throws IOException {
        int num = Integer.parseInt(s.attr("num").trim());
        Integer level = s.attr("msLevel") == null ? null : Integer.valueOf(s.attr("msLevel").trim());
        if (!subset.accepts(level)) {
            return null;
        }
        String count = s.attr("peaksCount");
        XmlNode peaks = s.child("peaks");
        if (excludeEmptyScans && (peaks == null || count == null || Integer.parseInt(count.trim()) == 0)) {
            return null;
        }
        String rt = s.attr("retentionTime");
        String centroided = s.attr("centroided");
        ScanDefault scan = ScanDefault.create(num, "scan=" + num,
                rt == null ? null : Duration.parse(rt.trim()).toNanos() / 6e10,
                level, centroided == null ? null : centroided.equals("1") || centroided.equals("true"));
        scan.setFilterString(s.attr("filterLine"));
        if (s.attr("compensationVoltage") != null) {
            scan.setCompensationVoltages(List.of(Double.parseDouble(s.attr("compensationVoltage"))));
        }
        for (XmlNode p : s.children("precursorMz")) {
            scan.addPrecursor(precursor(p, enclosing));
        }
        if (withSpectra) {
            scan.setSpectrum(peaks == null ? null : peaks(peaks));
        } else if (peaks != null) {
            scan.setSpectrumLoader(() -> {
                try {
                    return peaks(peaks);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        return scan;
    }

    private static PrecursorInfo precursor(XmlNode p, Integer enclosing) {
        PrecursorInfo info = new PrecursorInfo();
        double mz = Double.parseDouble(p.text());
        info.setMzTarget(mz);
        info.setMzTargetMono(mz);
        Integer parent = p.attr("precursorScanNum") != null ? Integer.valueOf(p.attr("precursorScanNum").trim())
                : enclosing;
        if (parent != null) {
            info.setParentScanNum(parent);
            info.setParentScanRefRaw("scan=" + parent);
        }
        if (p.attr("precursorCharge") != null) {
            info.setCharge(Integer.valueOf(p.attr("precursorCharge").trim()));
        }
        if (p.attr("precursorIntensity") != null) {
            info.setIntensity(Double.valueOf(p.attr("precursorIntensity")));
        }
        if (p.attr("windowWideness") != null) {
            double half = Double.parseDouble(p.attr("windowWideness")) / 2;
            info.setMzRangeStart(mz - half);
            info.setMzRangeEnd(mz + half);
            info.setIsolationRanges(List.of(new PrecursorInfo.IsolationRange2D(mz - half, mz + half,
                    Double.NaN, Double.NaN)));
        }
        String method = p.attr("activationMethod");
        if (method != null) {
            ActivationInfo act = new ActivationInfo();
            act.setActivationMethod(activationTerm(method.trim()));
            info.setActivationInfo(act);
        }
        return info;
    }

    /** PSI-MS term for an mzXML activationMethod code; other codes keep their own text as the name. */
    private static ActivationCVTerm activationTerm(String code) {
        switch (code.toUpperCase()) {
            case "CID":
                return new ActivationCVTerm("MS:1000133", "collision-induced dissociation", "");
            case "HCD":
                return new ActivationCVTerm("MS:1000422", "beam-type collision-induced dissociation", "");
            case "ETD":
                return new ActivationCVTerm("MS:1000598", "electron transfer dissociation", "");
            case "ECD":
                return new ActivationCVTerm("MS:1000250", "electron capture dissociation", "");
            default:
                return new ActivationCVTerm("MS:1000044", code, "");
        }
    }

    private static SpectrumDefault peaks(XmlNode peaks) throws IOException {
        int width = "64".equals(peaks.attr("precision")) ? 8 : 4;
        ByteOrder order = "little".equals(peaks.attr("byteOrder")) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        double[] pairs = PeakCodec.decode(peaks.text(), "zlib".equals(peaks.attr("compressionType")), width, true,
                order);
        double[] mz = new double[pairs.length / 2];
        double[] intensity = new double[mz.length];
        for (int i = 0; i < mz.length; i++) {
            mz[i] = pairs[2 * i];
            intensity[i] = pairs[2 * i + 1];
        }
        return new SpectrumDefault(mz, intensity, null, 0, 0, 0, 0, 0);
    }
}
