// Stand-in for the outside MS file toolkit's mzML writer (umich.ms.fileio.filetypes.mzml), written for this project.
package umich.ms.fileio.filetypes.mzml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.PeakCodec;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;
import umich.ms.fileio.filetypes.mzml.util.PSIMSCV;

/**
 * Writes scans as mzML 1.1 (not indexed) with 64-bit peak arrays, zlib-compressed or plain.
 * Per spectrum: id, MS level, centroid flag, polarity, base peak, TIC and the scan's extra
 * name/value pairs (as userParams); on the scan: start time (minutes), filter string, FAIMS
 * compensation voltage (when not 0), inverse reduced ion mobility (when above 0) and m/z window;
 * per precursor: spectrumRef, externalSpectrumID, isolation window, selected ion and activation
 * term. Instruments are written as userParams "instrument vendor" and "instrument model" and
 * one component per ","-separated name. Spectra are encoded on numThreads threads.
 */
public class MZMLWriter {
    private static final int BATCH = 1024;

    private final List<MsSoftware> software;
    private final String productName;
    private final List<ProcessingMethodType> processingMethods;
    private final int numThreads;
    private final boolean zlib;

    /** One processingMethod element: order, software and its params. */
    public static class ProcessingMethodType {
        public final int order;
        public final String softwareRef;
        /** {accession or null for a userParam, name, value}. */
        final List<String[]> params = new ArrayList<>();

        ProcessingMethodType(int order, String softwareRef) {
            this.order = order;
            this.softwareRef = softwareRef;
        }
    }

    /** Builds a processing method; the writer takes its processingMethodType. */
    public static class ProcessingMethod {
        public final ProcessingMethodType processingMethodType;

        public ProcessingMethod(int order, String softwareRef) {
            processingMethodType = new ProcessingMethodType(order, softwareRef);
        }

        public void addParams(String name, String value) {
            processingMethodType.params.add(new String[]{null, name, value});
        }

        public void addCvParams(PSIMSCV term) {
            processingMethodType.params.add(new String[]{term.accession, term.cvName, ""});
        }
    }

    public MZMLWriter(List<MsSoftware> software, String productName, List<ProcessingMethodType> processingMethods,
                      int numThreads, boolean zlib) {
        this.software = software;
        this.productName = productName;
        this.processingMethods = processingMethods;
        this.numThreads = Math.max(1, numThreads);
        this.zlib = zlib;
    }

    /**
     * Writes the scans to outputFile. inputFile is the file they were read from (the source
     * file entry, with the native id format accession); the run id is runId, or the file name
     * of inputName when runId is null.
     */
    public void writeMzML(String inputFile, String inputName, String nativeIdFormat, IScan[] scans,
                          String outputFile, String runId, Map<String, Instrument> instruments)
            throws IOException, InterruptedException, ExecutionException {
        Map<String, Instrument> configs = instruments == null || instruments.isEmpty()
                ? Map.of("unknown", new Instrument()) : new LinkedHashMap<>(instruments);
        ExecutorService pool = Executors.newFixedThreadPool(numThreads);
        try (Writer w = new BufferedWriter(Files.newBufferedWriter(new File(outputFile).toPath(), StandardCharsets.UTF_8))) {
            header(w, inputFile, nativeIdFormat, scans, configs);
            w.write("  <run id=\"" + id(runId != null ? runId : new File(inputName).getName())
                    + "\" defaultInstrumentConfigurationRef=\"" + id(configs.keySet().iterator().next())
                    + "\" defaultSourceFileRef=\"SF1\">\n");
            w.write("    <spectrumList count=\"" + scans.length + "\" defaultDataProcessingRef=\""
                    + id(productName + "_processing") + "\">\n");
            for (int from = 0; from < scans.length; from += BATCH) {
                List<Future<String>> parts = new ArrayList<>(BATCH);
                for (int i = from; i < Math.min(scans.length, from + BATCH); i++) {
                    final int index = i;
                    parts.add(pool.submit(() -> spectrum(scans[index], index)));
                }
                for (Future<String> part : parts) {
                    w.write(part.get());
                }
            }
            w.write("    </spectrumList>\n  </run>\n</mzML>\n");
        } finally {
            pool.shutdownNow();
        }
    }

    private void header(Writer w, String inputFile, String nativeIdFormat, IScan[] scans,
                        Map<String, Instrument> configs) throws IOException {
        w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        w.write("<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\">\n");
        w.write("  <cvList count=\"2\">\n");
        w.write("    <cv id=\"MS\" fullName=\"Proteomics Standards Initiative Mass Spectrometry Ontology\" "
                + "URI=\"https://raw.githubusercontent.com/HUPO-PSI/psi-ms-CV/master/psi-ms.obo\"/>\n");
        w.write("    <cv id=\"UO\" fullName=\"Unit Ontology\" "
                + "URI=\"https://raw.githubusercontent.com/bio-ontology-research-group/unit-ontology/master/unit.obo\"/>\n");
        w.write("  </cvList>\n  <fileDescription>\n    <fileContent>\n");
        boolean ms1 = false, msn = false;
        for (IScan s : scans) {
            ms1 |= s.getMsLevel() != null && s.getMsLevel() == 1;
            msn |= s.getMsLevel() != null && s.getMsLevel() > 1;
        }
        if (ms1) {
            w.write("      " + cv("MS:1000579", "MS1 spectrum", "") + "\n");
        }
        if (msn) {
            w.write("      " + cv("MS:1000580", "MSn spectrum", "") + "\n");
        }
        File input = new File(inputFile).getAbsoluteFile();
        PSIMSCV format = PSIMSCV.byAccession(nativeIdFormat);
        w.write("    </fileContent>\n    <sourceFileList count=\"1\">\n");
        w.write("      <sourceFile id=\"SF1\" name=\"" + esc(input.getName()) + "\" location=\""
                + esc(input.getParentFile().toPath().toUri().toString()) + "\">\n");
        w.write("        " + cv(nativeIdFormat, format != null ? format.cvName : "nativeID format", "") + "\n");
        w.write("      </sourceFile>\n    </sourceFileList>\n  </fileDescription>\n");

        w.write("  <softwareList count=\"" + software.size() + "\">\n");
        for (MsSoftware sw : software) {
            w.write("    <software id=\"" + id(sw.name) + "\" version=\"" + esc(sw.version) + "\">\n");
            w.write("      <userParam name=\"" + esc(sw.name) + "\" value=\"\"/>\n    </software>\n");
        }
        w.write("  </softwareList>\n");

        w.write("  <instrumentConfigurationList count=\"" + configs.size() + "\">\n");
        for (Map.Entry<String, Instrument> e : configs.entrySet()) {
            Instrument in = e.getValue();
            w.write("    <instrumentConfiguration id=\"" + id(e.getKey()) + "\">\n");
            if (in.vendor != null) {
                w.write("      <userParam name=\"instrument vendor\" value=\"" + esc(in.vendor) + "\"/>\n");
            }
            if (in.model != null) {
                w.write("      <userParam name=\"instrument model\" value=\"" + esc(in.model) + "\"/>\n");
            }
            if (in.ionization != null && in.analyzer != null && in.detector != null) {
                StringBuilder parts = new StringBuilder();
                int order = 0;
                for (String[] kind : new String[][]{{"source", in.ionization}, {"analyzer", in.analyzer},
                        {"detector", in.detector}}) {
                    for (String name : kind[1].split(",")) {
                        parts.append("        <").append(kind[0]).append(" order=\"").append(++order).append("\">")
                                .append("<userParam name=\"").append(esc(name.trim())).append("\" value=\"\"/></")
                                .append(kind[0]).append(">\n");
                    }
                }
                w.write("      <componentList count=\"" + order + "\">\n" + parts + "      </componentList>\n");
            }
            w.write("    </instrumentConfiguration>\n");
        }
        w.write("  </instrumentConfigurationList>\n");

        w.write("  <dataProcessingList count=\"1\">\n    <dataProcessing id=\"" + id(productName + "_processing")
                + "\">\n");
        for (ProcessingMethodType m : processingMethods) {
            w.write("      <processingMethod order=\"" + m.order + "\" softwareRef=\"" + id(m.softwareRef) + "\">\n");
            for (String[] p : m.params) {
                if (p[0] != null) {
                    w.write("        " + cv(p[0], p[1], p[2]) + "\n");
                }
            }
            for (String[] p : m.params) {
                if (p[0] == null) {
                    w.write("        <userParam name=\"" + esc(p[1]) + "\" value=\"" + esc(p[2]) + "\"/>\n");
                }
            }
            w.write("      </processingMethod>\n");
        }
        w.write("    </dataProcessing>\n  </dataProcessingList>\n");
    }

    private String spectrum(IScan s, int index) {
        ISpectrum peaks = s.fetchSpectrum();
        int n = peaks == null ? 0 : peaks.getMZs().length;
        StringBuilder b = new StringBuilder(256 + n * 24);
        b.append("      <spectrum index=\"").append(index).append("\" id=\"").append(esc(s.getId()))
                .append("\" defaultArrayLength=\"").append(n).append("\">\n");
        Integer level = s.getMsLevel();
        if (level != null) {
            line(b, 8, cv("MS:1000511", "ms level", "" + level));
            line(b, 8, level == 1 ? cv("MS:1000579", "MS1 spectrum", "") : cv("MS:1000580", "MSn spectrum", ""));
        }
        if (s.isCentroided() != null) {
            line(b, 8, s.isCentroided() ? cv("MS:1000127", "centroid spectrum", "")
                    : cv("MS:1000128", "profile spectrum", ""));
        }
        if (s.getPolarity() != null) {
            line(b, 8, cv(s.getPolarity().accession, s.getPolarity().cvName, ""));
        }
        if (s.getBasePeakMz() != null) {
            line(b, 8, cv("MS:1000504", "base peak m/z", "" + s.getBasePeakMz(), "MS:1000040", "m/z"));
        }
        if (s.getBasePeakIntensity() != null) {
            line(b, 8, cv("MS:1000505", "base peak intensity", "" + s.getBasePeakIntensity(), "MS:1000131",
                    "number of detector counts"));
        }
        if (s.getTic() != null) {
            line(b, 8, cv("MS:1000285", "total ion current", "" + s.getTic()));
        }
        if (s.getMetaExtraInfo() != null) {
            for (Map.Entry<String, String> e : s.getMetaExtraInfo().entrySet()) {
                line(b, 8, "<userParam name=\"" + esc(e.getKey()) + "\" value=\"" + esc(e.getValue()) + "\"/>");
            }
        }

        line(b, 8, "<scanList count=\"1\">");
        line(b, 10, cv("MS:1000795", "no combination", ""));
        line(b, 10, "<scan>");
        if (s.getRt() != null) {
            line(b, 12, cv("MS:1000016", "scan start time", "" + s.getRt(), "UO:0000031", "minute"));
        }
        if (s.getFilterString() != null && !s.getFilterString().isEmpty()) {
            line(b, 12, cv("MS:1000512", "filter string", s.getFilterString()));
        }
        if (s.getCompensationVoltages() != null) {
            for (Double v : s.getCompensationVoltages()) {
                if (v != 0) {
                    line(b, 12, cv("MS:1001581", "FAIMS compensation voltage", "" + v, "UO:0000218", "volt"));
                }
            }
        }
        if (s.getIm() != null && s.getIm() > 0) {
            line(b, 12, cv("MS:1002815", "inverse reduced ion mobility", "" + s.getIm(), "MS:1002814",
                    "volt-second per square centimeter"));
        }
        if (s.getScanMzWindowLower() != null && s.getScanMzWindowUpper() != null) {
            line(b, 12, "<scanWindowList count=\"1\">");
            line(b, 14, "<scanWindow>");
            line(b, 16, cv("MS:1000501", "scan window lower limit", "" + s.getScanMzWindowLower(), "MS:1000040", "m/z"));
            line(b, 16, cv("MS:1000500", "scan window upper limit", "" + s.getScanMzWindowUpper(), "MS:1000040", "m/z"));
            line(b, 14, "</scanWindow>");
            line(b, 12, "</scanWindowList>");
        }
        line(b, 10, "</scan>");
        line(b, 8, "</scanList>");

        if (!s.getPrecursors().isEmpty()) {
            line(b, 8, "<precursorList count=\"" + s.getPrecursors().size() + "\">");
            for (PrecursorInfo p : s.getPrecursors()) {
                precursor(b, p);
            }
            line(b, 8, "</precursorList>");
        }

        if (peaks != null) {
            line(b, 8, "<binaryDataArrayList count=\"2\">");
            array(b, peaks.getMZs(), cv("MS:1000514", "m/z array", "", "MS:1000040", "m/z"));
            array(b, peaks.getIntensities(), cv("MS:1000515", "intensity array", "", "MS:1000131",
                    "number of detector counts"));
            line(b, 8, "</binaryDataArrayList>");
        }
        line(b, 6, "</spectrum>");
        return b.toString();
    }

    private void precursor(StringBuilder b, PrecursorInfo p) {
        StringBuilder open = new StringBuilder("<precursor");
        if (p.getParentScanRefRaw() != null) {
            open.append(" spectrumRef=\"").append(esc(p.getParentScanRefRaw())).append('"');
        }
        if (p.getExternalSpectrumId() != null && !p.getExternalSpectrumId().isEmpty()) {
            open.append(" sourceFileRef=\"SF1\" externalSpectrumID=\"").append(esc(p.getExternalSpectrumId()))
                    .append('"');
        }
        line(b, 10, open.append('>').toString());
        // offsets are taken from the target, else from the selected ion m/z, as the reader does
        Double center = p.getMzTarget() != null ? p.getMzTarget() : p.getMzTargetMono();
        boolean range = center != null && p.getMzRangeStart() != null && p.getMzRangeEnd() != null;
        if (p.getMzTarget() != null || range) {
            line(b, 12, "<isolationWindow>");
            if (p.getMzTarget() != null) {
                line(b, 14, cv("MS:1000827", "isolation window target m/z", "" + p.getMzTarget(), "MS:1000040", "m/z"));
            }
            if (range) {
                line(b, 14, cv("MS:1000828", "isolation window lower offset", "" + (center - p.getMzRangeStart()),
                        "MS:1000040", "m/z"));
                line(b, 14, cv("MS:1000829", "isolation window upper offset", "" + (p.getMzRangeEnd() - center),
                        "MS:1000040", "m/z"));
            }
            line(b, 12, "</isolationWindow>");
        }
        line(b, 12, "<selectedIonList count=\"1\">");
        line(b, 14, "<selectedIon>");
        if (p.getMzTargetMono() != null) {
            line(b, 16, cv("MS:1000744", "selected ion m/z", "" + p.getMzTargetMono(), "MS:1000040", "m/z"));
        }
        if (p.getCharge() != null && p.getCharge() > 0) {
            line(b, 16, cv("MS:1000041", "charge state", "" + p.getCharge()));
        }
        if (p.getIntensity() != null) {
            line(b, 16, cv("MS:1000042", "peak intensity", "" + p.getIntensity(), "MS:1000131",
                    "number of detector counts"));
        }
        line(b, 14, "</selectedIon>");
        line(b, 12, "</selectedIonList>");
        ActivationCVTerm term = p.getActivationInfo() == null ? null : p.getActivationInfo().getActivationMethod();
        if (term != null) {
            line(b, 12, "<activation>");
            line(b, 14, cv(term.accession, term.name, term.value == null ? "" : term.value));
            line(b, 12, "</activation>");
        } else {
            line(b, 12, "<activation/>");
        }
        line(b, 10, "</precursor>");
    }

    private void array(StringBuilder b, double[] values, String kind) {
        String data = PeakCodec.encode(values, zlib);
        line(b, 10, "<binaryDataArray encodedLength=\"" + data.length() + "\">");
        line(b, 12, cv("MS:1000523", "64-bit float", ""));
        line(b, 12, zlib ? cv("MS:1000574", "zlib compression", "") : cv("MS:1000576", "no compression", ""));
        line(b, 12, kind);
        line(b, 12, "<binary>" + data + "</binary>");
        line(b, 10, "</binaryDataArray>");
    }

    private static void line(StringBuilder b, int indent, String text) {
        b.append(" ".repeat(indent)).append(text).append('\n');
    }

    private static String cv(String accession, String name, String value) {
        return "<cvParam cvRef=\"" + accession.substring(0, accession.indexOf(':')) + "\" accession=\"" + accession
                + "\" name=\"" + esc(name) + "\" value=\"" + esc(value) + "\"/>";
    }

    private static String cv(String accession, String name, String value, String unitAccession, String unitName) {
        String plain = cv(accession, name, value);
        return plain.substring(0, plain.length() - 2) + " unitCvRef=\""
                + unitAccession.substring(0, unitAccession.indexOf(':')) + "\" unitAccession=\"" + unitAccession
                + "\" unitName=\"" + unitName + "\"/>";
    }

    /** An xs:ID-safe form of a name: letters, digits, '_', '-' and '.', not starting with a digit. */
    private static String id(String name) {
        String safe = name.replaceAll("[^A-Za-z0-9_.-]", "_");
        return safe.isEmpty() || !Character.isLetter(safe.charAt(0)) && safe.charAt(0) != '_' ? "_" + safe : safe;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
