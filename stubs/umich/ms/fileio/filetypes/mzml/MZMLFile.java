// Stand-in for the outside MS file toolkit's mzML reader (umich.ms.fileio.filetypes.mzml), written for this project.
package umich.ms.fileio.filetypes.mzml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.PeakCodec;
import umich.ms.fileio.filetypes.XmlNode;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;
import umich.ms.util.ScanIdNum;

/**
 * mzML reader (plain or indexed). Per spectrum it reads: scan number (native id "scan=N", else the
 * 1-based position), MS level, RT (scan start time, seconds or minutes by its unit, given in
 * minutes), centroid/profile, filter string, FAIMS compensation voltage, inverse reduced ion
 * mobility (on the scan, else on the selected ion), frame id ("frame=N" in the native id),
 * userParams, precursors (selected ion m/z, charge and intensity; isolation window; parent
 * spectrumRef; dissociation term) and the m/z, intensity and ion mobility arrays (32/64-bit,
 * zlib or none). The header gives the source files, instruments and the run's userParams.
 * referenceableParamGroupRefs are followed.
 */
public class MZMLFile extends AbstractLCMSDataSource<ScanDefault> {
    private static final Pattern FRAME = Pattern.compile("(?:^|\\s)frame=(\\d+)");

    /** Scan number of every spectrum id, filled while streaming the spectra. */
    private final Map<String, Integer> idToNum = new HashMap<>();

    public MZMLFile(String path) {
        super(path);
    }

    /** Opens the file; subclasses check what they accept. */
    protected InputStream open() throws IOException {
        return new BufferedInputStream(new FileInputStream(path), 1 << 16);
    }

    @Override
    protected LCMSRunInfo parseRunInfo() throws IOException {
        LCMSRunInfo info = new LCMSRunInfo();
        stream(info, null);
        return info;
    }

    @Override
    public List<ScanDefault> loadScans(LCMSDataSubset subset, boolean withSpectra) throws IOException {
        List<ScanDefault> scans = super.loadScans(subset, withSpectra);
        // parent refs without "scan=N" are looked up among all spectrum ids of the file
        for (ScanDefault scan : scans) {
            for (PrecursorInfo p : scan.getPrecursors()) {
                if (p.getParentScanNum() == null && p.getParentScanRefRaw() != null) {
                    p.setParentScanNum(idToNum.get(p.getParentScanRefRaw()));
                }
            }
        }
        idToNum.clear();
        return scans;
    }

    @Override
    protected void parseScans(LCMSDataSubset subset, boolean withSpectra, Consumer<Callable<ScanDefault>> sink)
            throws IOException {
        idToNum.clear();
        int[] index = {0};
        stream(new LCMSRunInfo(), (spectrum, groups) -> {
            String id = spectrum.attr("id");
            int num = ScanIdNum.getNumFromId(id, ++index[0]);
            idToNum.put(id, num);
            sink.accept(() -> toScan(spectrum, num, groups, subset, withSpectra));
        });
    }

    /**
     * Streams the file. Header entries go into info; each spectrum goes to spectra with the
     * param groups. Without a spectrum consumer the stream stops at the spectrum list.
     */
    private void stream(LCMSRunInfo info, BiConsumer<XmlNode, Map<String, XmlNode>> spectra) throws IOException {
        Map<String, XmlNode> groups = new HashMap<>();
        Deque<String> open = new ArrayDeque<>();
        try (InputStream in = open()) {
            XMLStreamReader r = XmlNode.reader(in);
            r.nextTag();
            if (!r.getLocalName().equals("mzML") && !r.getLocalName().equals("indexedmzML")) {
                throw new IOException(path + " is not an mzML file (root element " + r.getLocalName() + ")");
            }
            while (r.hasNext()) {
                int event = r.next();
                if (event == XMLStreamConstants.END_ELEMENT) {
                    open.poll();
                }
                if (event != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                String name = r.getLocalName();
                switch (name) {
                    case "referenceableParamGroup":
                        XmlNode group = XmlNode.read(r);
                        groups.put(group.attr("id"), group);
                        break;
                    case "sourceFile":
                        info.getOriginalFiles().add(new OriginalFile(new File(XmlNode.read(r).attr("name")).getName()));
                        break;
                    case "instrumentConfiguration":
                        XmlNode ic = XmlNode.read(r);
                        info.getInstruments().put(ic.attr("id"), instrument(ic, groups));
                        break;
                    case "userParam":
                        XmlNode param = XmlNode.read(r);
                        if ("run".equals(open.peek())) {
                            info.getRunParams().put(param.attr("name"), param.attr("value"));
                        }
                        break;
                    case "spectrumList":
                        if (spectra == null) {
                            return;
                        }
                        open.push(name);
                        break;
                    case "spectrum":
                        spectra.accept(XmlNode.read(r), groups);
                        break;
                    case "chromatogramList":
                        return;
                    default:
                        open.push(name);
                }
            }
        } catch (XMLStreamException | RuntimeException e) {
            throw new IOException("Could not read " + path + " as mzML: " + e.getMessage(), e);
        }
    }

    private ScanDefault toScan(XmlNode sp, int num, Map<String, XmlNode> groups, LCMSDataSubset subset,
                               boolean withSpectra) throws IOException {
        List<XmlNode> params = params(sp, groups);
        XmlNode scanList = sp.child("scanList");
        XmlNode scanEl = scanList == null ? null : scanList.child("scan");
        List<XmlNode> all = new ArrayList<>(params);
        if (scanEl != null) {
            all.addAll(params(scanEl, groups));
        }
        Integer level = intValue(find(all, "MS:1000511"));
        if (level == null && find(all, "MS:1000579") != null) {
            level = 1;
        }
        if (!subset.accepts(level)) {
            return null;
        }
        String length = sp.attr("defaultArrayLength");
        XmlNode arrays = sp.child("binaryDataArrayList");
        if (excludeEmptyScans && (arrays == null || length == null || Integer.parseInt(length) == 0)) {
            return null;
        }
        Boolean centroided = find(all, "MS:1000127") != null ? Boolean.TRUE
                : find(all, "MS:1000128") != null ? Boolean.FALSE : null;
        String id = sp.attr("id");
        ScanDefault scan = ScanDefault.create(num, id, minutes(find(all, "MS:1000016")), level, centroided);
        XmlNode filter = find(all, "MS:1000512");
        scan.setFilterString(filter == null ? null : filter.attr("value"));
        List<Double> cvs = new ArrayList<>(1);
        for (XmlNode p : all) {
            if ("MS:1001581".equals(p.attr("accession"))) {
                cvs.add(Double.parseDouble(p.attr("value")));
            }
        }
        scan.setCompensationVoltages(cvs.isEmpty() ? null : cvs);
        Matcher frame = FRAME.matcher(id == null ? "" : id);
        if (frame.find()) {
            scan.setFrameId(Integer.parseInt(frame.group(1)));
        }
        Map<String, String> extra = new LinkedHashMap<>();
        for (XmlNode p : params) {
            if (p.name.equals("userParam")) {
                extra.put(p.attr("name"), p.attr("value"));
            }
        }
        scan.setMetaExtraInfo(extra.isEmpty() ? Collections.emptyMap() : extra);

        Double im = doubleValue(find(all, "MS:1002815"));
        XmlNode precursorList = sp.child("precursorList");
        List<XmlNode> precursors = precursorList == null ? List.of() : precursorList.children("precursor");
        for (XmlNode p : precursors) {
            XmlNode ion = p.child("selectedIonList") == null ? null : p.child("selectedIonList").child("selectedIon");
            if (im == null && ion != null) {
                im = doubleValue(find(params(ion, groups), "MS:1002815"));
            }
        }
        scan.setIm(im);
        for (XmlNode p : precursors) {
            scan.addPrecursor(precursor(p, groups));
        }

        if (withSpectra) {
            scan.setSpectrum(peaks(arrays, groups));
        } else {
            scan.setSpectrumLoader(() -> {
                try {
                    return peaks(arrays, groups);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        return scan;
    }

    private static PrecursorInfo precursor(XmlNode p, Map<String, XmlNode> groups) {
        PrecursorInfo info = new PrecursorInfo();
        String ref = p.attr("spectrumRef");
        if (ref != null) {
            info.setParentScanRefRaw(ref);
            int parent = ScanIdNum.getNumFromId(ref, -1);
            info.setParentScanNum(parent < 0 ? null : parent);
        }
        info.setExternalSpectrumId(p.attr("externalSpectrumID"));
        XmlNode window = p.child("isolationWindow");
        List<XmlNode> windowParams = window == null ? List.of() : params(window, groups);
        Double target = doubleValue(find(windowParams, "MS:1000827"));
        Double lower = doubleValue(find(windowParams, "MS:1000828"));
        Double upper = doubleValue(find(windowParams, "MS:1000829"));
        XmlNode ion = p.child("selectedIonList") == null ? null : p.child("selectedIonList").child("selectedIon");
        List<XmlNode> ionParams = ion == null ? List.of() : params(ion, groups);
        Double selected = doubleValue(find(ionParams, "MS:1000744"));
        info.setMzTarget(target);
        info.setMzTargetMono(selected);
        info.setCharge(intValue(find(ionParams, "MS:1000041")));
        info.setIntensity(doubleValue(find(ionParams, "MS:1000042")));
        Double center = target != null ? target : selected;
        if (center != null && lower != null && upper != null) {
            info.setMzRangeStart(center - lower);
            info.setMzRangeEnd(center + upper);
            info.setIsolationRanges(List.of(new PrecursorInfo.IsolationRange2D(center - lower, center + upper,
                    Double.NaN, Double.NaN)));
        }
        XmlNode activation = p.child("activation");
        if (activation != null) {
            XmlNode method = null;
            for (XmlNode a : params(activation, groups)) {
                String value = a.attr("value");
                boolean noValue = value == null || value.isEmpty();
                if (a.name.equals("cvParam") && a.attr("name").contains("dissociation")) {
                    method = a;
                    break;
                }
                if (method == null && a.name.equals("cvParam") && noValue) {
                    method = a;
                }
            }
            if (method != null) {
                ActivationInfo act = new ActivationInfo();
                act.setActivationMethod(new ActivationCVTerm(method.attr("accession"), method.attr("name"),
                        method.attr("value") == null ? "" : method.attr("value")));
                info.setActivationInfo(act);
            }
        }
        return info;
    }

    /** m/z, intensity and optional ion mobility arrays; null without an m/z or intensity array. */
    private static ISpectrum peaks(XmlNode list, Map<String, XmlNode> groups) throws IOException {
        if (list == null) {
            return null;
        }
        double[] mz = null, intensity = null, mobility = null;
        for (XmlNode array : list.children("binaryDataArray")) {
            List<XmlNode> ps = params(array, groups);
            int width;
            boolean isFloat;
            if (find(ps, "MS:1000523") != null) {
                width = 8;
                isFloat = true;
            } else if (find(ps, "MS:1000521") != null) {
                width = 4;
                isFloat = true;
            } else if (find(ps, "MS:1000522") != null) {
                width = 8;
                isFloat = false;
            } else if (find(ps, "MS:1000519") != null) {
                width = 4;
                isFloat = false;
            } else {
                throw new IOException("Binary array without a supported number type (32/64-bit float or integer)");
            }
            boolean zlib = find(ps, "MS:1000574") != null;
            if (!zlib && find(ps, "MS:1000576") == null) {
                throw new IOException("Binary array with unsupported compression (only zlib or none)");
            }
            XmlNode binary = array.child("binary");
            double[] values = PeakCodec.decode(binary == null ? "" : binary.text(), zlib, width, isFloat,
                    ByteOrder.LITTLE_ENDIAN);
            if (find(ps, "MS:1000514") != null) {
                mz = values;
            } else if (find(ps, "MS:1000515") != null) {
                intensity = values;
            } else if (isMobilityArray(ps)) {
                mobility = values;
            }
        }
        if (mz == null || intensity == null) {
            return null;
        }
        if (mz.length != intensity.length || (mobility != null && mobility.length != mz.length)) {
            throw new IOException("Peak arrays of different lengths");
        }
        return new SpectrumDefault(mz, intensity, mobility, 0, 0, 0, 0, 0);
    }

    /** An array whose term (or non-standard array name) speaks of an ion mobility array. */
    private static boolean isMobilityArray(List<XmlNode> ps) {
        for (XmlNode p : ps) {
            String name = p.attr("name") == null ? "" : p.attr("name");
            String value = p.attr("value") == null ? "" : p.attr("value");
            if (name.contains("ion mobility array") || value.contains("ion mobility")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vendor and model come from userParams "instrument vendor" / "instrument model" (as the
     * writer puts them) or, for the model, from the first param without a value; components
     * give the names of their params, joined with ",".
     */
    private static Instrument instrument(XmlNode ic, Map<String, XmlNode> groups) {
        String vendor = null, model = null;
        for (XmlNode p : params(ic, groups)) {
            String name = p.attr("name"), value = p.attr("value");
            boolean noValue = value == null || value.isEmpty();
            if ("instrument vendor".equals(name)) {
                vendor = value;
            } else if ("instrument model".equals(name) && !noValue) {
                model = value;
            } else if (model == null && noValue) {
                model = name;
            }
        }
        XmlNode components = ic.child("componentList");
        return new Instrument(vendor, model, componentNames(components, "source", groups),
                componentNames(components, "analyzer", groups), componentNames(components, "detector", groups));
    }

    private static String componentNames(XmlNode components, String kind, Map<String, XmlNode> groups) {
        if (components == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (XmlNode c : components.children(kind)) {
            for (XmlNode p : params(c, groups)) {
                names.add(p.attr("name"));
            }
        }
        return names.isEmpty() ? null : String.join(",", names);
    }

    /** cvParams and userParams of an element, with those of referenced param groups in place. */
    private static List<XmlNode> params(XmlNode el, Map<String, XmlNode> groups) {
        List<XmlNode> out = new ArrayList<>();
        for (XmlNode c : el.children()) {
            if (c.name.equals("cvParam") || c.name.equals("userParam")) {
                out.add(c);
            } else if (c.name.equals("referenceableParamGroupRef") && groups.containsKey(c.attr("ref"))) {
                out.addAll(params(groups.get(c.attr("ref")), groups));
            }
        }
        return out;
    }

    private static XmlNode find(List<XmlNode> params, String accession) {
        for (XmlNode p : params) {
            if (accession.equals(p.attr("accession"))) {
                return p;
            }
        }
        return null;
    }

    private static Double doubleValue(XmlNode p) {
        String v = p == null ? null : p.attr("value");
        return v == null || v.isEmpty() ? null : Double.valueOf(v);
    }

    private static Integer intValue(XmlNode p) {
        String v = p == null ? null : p.attr("value");
        return v == null || v.isEmpty() ? null : Integer.valueOf(v.trim());
    }

    /** Scan start time in minutes; the unit may be minutes (UO:0000031, also the default) or seconds. */
    private static Double minutes(XmlNode p) {
        Double v = doubleValue(p);
        if (v == null) {
            return null;
        }
        String unit = p.attr("unitAccession") != null ? p.attr("unitAccession") : "";
        String unitName = p.attr("unitName") != null ? p.attr("unitName") : "";
        if (unit.equals("UO:0000010") || unitName.equals("second")) {
            return v / 60;
        }
        if (unit.equals("UO:0000028") || unitName.equals("millisecond")) {
            return v / 60000;
        }
        return v;
    }
}
