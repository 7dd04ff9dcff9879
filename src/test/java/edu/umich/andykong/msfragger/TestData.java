/*
 * Builds synthetic inputs from monoisotopic residue masses: Peptide computes precursor and b/y
 * fragment m/z, peaks adds noise peaks and intensities from a seeded Random, and the mzml,
 * diaMzml, mzxml and mgf writers turn those peaks into text in each format. Because peaks is
 * seeded by the MS2 scan number, writers that use the same scan numbers produce the same peaks.
 * The params method writes the FASTA and a params file to the given directory, run starts the
 * program's main class in a child JVM there, and table reads back its tab-separated outputs.
 */
package edu.umich.andykong.msfragger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Writes the small inputs the tests search: a FASTA, spectra of known peptides (b/y ions from
 * residue masses with a little noise) as mzML, mzXML or MGF, and params files. Runs the program
 * as its users do, in its own JVM.
 */
final class TestData {
    /**
     * Proton mass, used to turn neutral masses into m/z.
     */
    static final double PROTON = 1.0072764;
    /**
     * Monoisotopic mass of water, the mass of the peptide termini.
     */
    static final double WATER = 18.010565;
    private static final Map<Character, Double> MASSES = new HashMap<>();

    static {
        String letters = "GASPVTCLINDQKEMHFRYW";
        double[] masses = {57.02146, 71.03711, 87.03203, 97.05276, 99.06841, 101.04768, 103.00919, 113.08406, 113.08406,
                114.04293, 115.02694, 128.05858, 128.09496, 129.04259, 131.04049, 137.05891, 147.06841, 156.10111,
                163.06333, 186.07931};
        for (int i = 0; i < letters.length(); i++) {
            MASSES.put(letters.charAt(i), masses[i]);
        }
    }

    /**
     * Every peptide in PEPTIDES, MORE_PEPTIDES and glycopeptide occurs in one of these four
     * entries, with a K or R before it.
     */
    static final String FASTA = ">sp|P02769|ALBU_BOVIN Serum albumin\n"
            + "MKWVTFISLLLLFSSAYSRGVFRRDTHKSEIAHRFKDLGEEHFKGLVLIAFSQYLQQCPFDEHVKLVNELTEFAKTCVADESHAGCEKSLHTLFGDELCKVASLR\n"
            + "ETYGDMADCCEKQEPERNECFLSHKDDSPDLPKLKPDPNTLCDEFKADEKKFWGKYLYEIARRHPYFYAPELLYYANKYNGVFQECCQAEDKGACLLPKIETMR\n"
            + "EKVLASSARQRLRCASIQKFGERALKAWSVARLSQKFPKAEFVEVTKLVTDLTKVHKECCHGDLLECADDRADLAKYICDNQDTISSKLKECCDKPLLEKSHCIAEVEK\n"
            + "DAIPENLPPLTADFAEDKDVCKNYQEAKDAFLGSFLYEYSRRHPEYAVSVLLRLAKEYEATLEECCAKDDPHACYSTVFDKLKHLVDEPQNLIKQNCDQFEKLGEYGFQ\n"
            + ">sp|P68871|HBB_HUMAN Hemoglobin subunit beta\n"
            + "MVHLTPEEKSAVTALWGKVNVDEVGGEALGRLLVVYPWTQRFFESFGDLSTPDAVMGNPKVKAHGKKVLGAFSDGLAHLDNLKGTFATLSELHCDKLHVDPENFRLLGNV\n"
            + ">sp|P99998|GLYC_TEST Glycoprotein test\n"
            + "MKNGTLVDEPQSKEEQYNSTYRVVSVLTVLHQDWLNGKEYK\n"
            + ">sp|P99999|TEST_EAM Test protein\n"
            + "MSTKEAMTGLLDKRPQSAGWRTTPEKLLAGR\n";

    /**
     * One precursor: a peptide, its mods by residue index, its charge and an extra precursor mass.
     */
    static final class Peptide {
        final String sequence;
        /**
         * Zero-based residue index mapped to a mass added to that residue; used for both precursor
         * and fragment masses.
         */
        final Map<Integer, Double> mods;
        final int charge;
        /**
         * Added to the precursor mass only, not to any fragment.
         */
        final double extraMass;
        /**
         * Extra m/z values added as peaks by peaks, with their own intensities.
         */
        final double[] extraPeaks;

        Peptide(String sequence, Map<Integer, Double> mods, int charge, double extraMass, double... extraPeaks) {
            this.sequence = sequence;
            this.mods = mods;
            this.charge = charge;
            this.extraMass = extraMass;
            this.extraPeaks = extraPeaks;
        }

        Peptide(String sequence, int charge) {
            this(sequence, new HashMap<>(), charge, 0);
        }

        /**
         * Only letters in the mass table are allowed; any other letter makes the lookup return
         * null, which fails on unboxing.
         */
        double residue(int i) {
            return MASSES.get(sequence.charAt(i)) + mods.getOrDefault(i, 0.0);
        }

        /**
         * For example, AEFVEVTK: the residues sum to 903.47016, and with water the mass is
         * 921.48073.
         */
        double neutralMass() {
            double mass = WATER + extraMass;
            for (int i = 0; i < sequence.length(); i++) {
                mass += residue(i);
            }
            return mass;
        }

        double precursorMz() {
            // AEFVEVTK at charge 2: (921.48073 + 2 × 1.0072764) / 2 = 461.748.
            return (neutralMass() + charge * PROTON) / charge;
        }

        /**
         * Singly charged b and y ions, shifted by up to 2 mDa.
         */
        List<Double> fragments(Random random) {
            // Ions come in alternating b, y order and are not sorted. Each call uses 2(n − 1)
            // random numbers.
            List<Double> ions = new ArrayList<>();
            double b = 0;
            double y = WATER;
            // The b ion grows from the N-terminus and the y ion from the C-terminus. Each starts
            // with one residue and stops one short of the full peptide.
            for (int i = 0; i < sequence.length() - 1; i++) {
                b += residue(i);
                y += residue(sequence.length() - 1 - i);
                ions.add(b + PROTON + (random.nextDouble() - 0.5) * 0.004);
                ions.add(y + PROTON + (random.nextDouble() - 0.5) * 0.004);
            }
            return ions;
        }
    }

    static final List<Peptide> PEPTIDES = List.of(
            new Peptide("LVNELTEFAK", 2),
            new Peptide("HLVDEPQNLIK", 2),
            new Peptide("EAMTGLLDK", Map.of(2, 15.9949), 2, 0));

    /**
     * The first three peptides plus four more tryptic albumin peptides: seven in all.
     */
    static final List<Peptide> MORE_PEPTIDES = List.of(TestData.PEPTIDES.get(0), TestData.PEPTIDES.get(1), TestData.PEPTIDES.get(2),
            new Peptide("YLYEIAR", 2), new Peptide("AEFVEVTK", 2), new Peptide("LVTDLTK", 2), new Peptide("VLASSAR", 2));

    /**
     * Two HexNAc (203.07937) and five Hex (162.05282): 406.15874 + 810.2641 = 1216.42284 Da.
     */
    static final double GLYCAN = 2 * 203.07937 + 5 * 162.05282;

    /**
     * EEQYNSTYR carrying HexNAc(2)Hex(5), with its Y0-Y2 ions at charges 1 and 2 and, when asked,
     * the HexNAc and HexNAc-Hex oxonium ions.
     */
    static Peptide glycopeptide(boolean oxonium) {
        return glycopeptide(oxonium, Map.of());
    }

    static Peptide glycopeptide(boolean oxonium, Map<Integer, Double> mods) {
        // The bare peptide's neutral mass, without the glycan.
        double peptide = new Peptide("EEQYNSTYR", mods, 3, 0).neutralMass();
        double[] ions = new double[oxonium ? 8 : 6];
        for (int i = 0; i < 3; i++) {
            for (int z = 1; z <= 2; z++) {
                // Y0 to Y2 add 0 to 2 HexNAc to the peptide. Charge z goes in slot 2i + z − 1, so
                // slots 0–5 hold Y0+, Y0 2+, Y1+, Y1 2+, Y2+, Y2 2+.
                ions[2 * i + z - 1] = (peptide + i * 203.07937) / z + PROTON;
            }
        }
        if (oxonium) {
            ions[6] = 204.08667;
            ions[7] = 366.13950;
        }
        // The full glycan goes in extraMass, so the precursor is the intact glycopeptide at charge
        // 3.
        return new Peptide("EEQYNSTYR", mods, 3, GLYCAN, ions);
    }

    /**
     * MS2 peaks of a peptide: its fragments with intensities 20-100 and 15 noise peaks, sorted.
     */
    static double[][] peaks(Peptide peptide, long seed) {
        // The seed fixes every value. Random numbers are used in order: fragment jitter, then 15
        // noise m/z values, then one intensity per sorted peak.
        Random random = new Random(seed);
        List<Double> mzs = peptide.fragments(random);
        for (double extra : peptide.extraPeaks) {
            mzs.add(extra);
        }
        for (int i = 0; i < 15; i++) {
            mzs.add(150 + random.nextDouble() * 1000);
        }
        // Passing null sorts by natural Double order.
        mzs.sort(null);
        double[][] peaks = new double[2][mzs.size()];
        for (int i = 0; i < mzs.size(); i++) {
            peaks[0][i] = mzs.get(i);
            // Intensities are drawn after sorting, so each position gets a value from 20 to 100
            // whatever its kind of peak.
            peaks[1][i] = 20 + random.nextDouble() * 80;
        }
        return peaks;
    }

    private static String encode(double[] values) {
        // Little-endian 64-bit doubles, to match the "64-bit float" and "no compression" cvParams
        // written by array.
        ByteBuffer buffer = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (double value : values) {
            buffer.putDouble(value);
        }
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    private static String array(String accession, String name, double[] values) {
        return "<binaryDataArray encodedLength=\"0\"><cvParam cvRef=\"MS\" accession=\"MS:1000523\" name=\"64-bit float\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"MS:1000576\" name=\"no compression\"/>"
                + "<cvParam cvRef=\"MS\" accession=\"" + accession + "\" name=\"" + name + "\"/><binary>" + encode(values) + "</binary></binaryDataArray>";
    }

    /**
     * An mzML with, for each peptide, an MS1 scan holding its isotope envelope and an MS2 scan
     * (numbers 2, 4, ...). extraParams is added to each MS2 scan element.
     */
    static String mzml(List<Peptide> peptides, String extraParams) {
        return mzml(peptides, extraParams, 1, 0);
    }

    /**
     * As above, with ms1Scans MS1 scans (a rising and falling trace) before each MS2 scan, and
     * every m/z shifted by ppmShift.
     */
    static String mzml(List<Peptide> peptides, String extraParams, int ms1Scans, double ppmShift) {
        // A shift of 4 ppm gives a scale of 1.000004 on every m/z.
        double scale = 1 + ppmShift * 1e-6;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\">\n"
                + "<run id=\"run\"><spectrumList count=\"" + (ms1Scans + 1) * peptides.size() + "\">\n");
        int scan = 1;
        for (Peptide peptide : peptides) {
            double mz = peptide.precursorMz() * scale;
            // Spacing between isotope peaks at this charge, shifted like the rest.
            double step = 1.0033548 / peptide.charge * scale;
            for (int i = 0; i < ms1Scans; i++) {
                // Gaussian in scan units with its peak in the middle of the block. With 5 scans
                // the heights are 0.135, 0.607, 1, 0.607, 0.135.
                double height = Math.exp(-Math.pow(i - (ms1Scans - 1) / 2.0, 2) / 2);
                xml.append(scan(scan, 1, new double[][]{{mz, mz + step, mz + 2 * step}, {1e6 * height, 6e5 * height, 2e5 * height}}, "", ""));
                scan++;
            }
            String precursor = String.format(Locale.ROOT, "<precursorList count=\"1\"><precursor spectrumRef=\"scan=%d\"><isolationWindow>"
                    + "<cvParam cvRef=\"MS\" accession=\"MS:1000827\" name=\"isolation window target m/z\" value=\"%.6f\"/>"
                    + "<cvParam cvRef=\"MS\" accession=\"MS:1000828\" name=\"isolation window lower offset\" value=\"0.7\"/>"
                    + "<cvParam cvRef=\"MS\" accession=\"MS:1000829\" name=\"isolation window upper offset\" value=\"0.7\"/></isolationWindow>"
                    + "<selectedIonList count=\"1\"><selectedIon><cvParam cvRef=\"MS\" accession=\"MS:1000744\" name=\"selected ion m/z\" value=\"%.6f\"/>"
                    + "<cvParam cvRef=\"MS\" accession=\"MS:1000041\" name=\"charge state\" value=\"%d\"/>"
                    + "<cvParam cvRef=\"MS\" accession=\"MS:1000042\" name=\"peak intensity\" value=\"1000\"/></selectedIon></selectedIonList>"
                    + "<activation><cvParam cvRef=\"MS\" accession=\"MS:1000422\" name=\"beam-type collision-induced dissociation\"/></activation>"
                    + "</precursor></precursorList>", scan - 1 - ms1Scans / 2, mz, mz, peptide.charge);
            // Seeded with the MS2 scan number. Only with one MS1 scan per peptide do these numbers
            // (2, 4, ...) match mzxml and mgf.
            double[][] peaks = peaks(peptide, scan);
            for (int i = 0; i < peaks[0].length; i++) {
                // Only m/z values are shifted; intensities stay as drawn.
                peaks[0][i] *= scale;
            }
            xml.append(scan(scan, 2, peaks, precursor, extraParams));
            scan++;
        }
        return xml.append("</spectrumList></run></mzML>\n").toString();
    }

    /**
     * DIA data: 20 cycles of an MS1 scan and three 25-m/z-wide MS2 windows, [450, 475] holding
     * two co-isolated peptides (AEFVEVTK, YLYEIAR), [475, 500] holding EAM[+15.9949]TGLLDK and
     * [575, 600] holding LVNELTEFAK, each eluting as a Gaussian.
     */
    static String diaMzml() {
        // AEFVEVTK (461.75) and YLYEIAR (464.25) both fall in the 450–475 window, so they are
        // isolated together.
        List<Peptide> peptides = List.of(new Peptide("AEFVEVTK", 2), new Peptide("YLYEIAR", 2), new Peptide("LVNELTEFAK", 2), PEPTIDES.get(2));
        // Apex retention times in minutes. The 20 cycles run from 0.2 to 0.77 min in steps of
        // 0.03.
        double[] apex = {0.45, 0.5, 0.55, 0.5};
        // The fixed seed makes the DIA file the same on every call.
        Random random = new Random(7);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\">\n"
                + "<run id=\"run\"><spectrumList count=\"80\">\n");
        int scan = 1;
        for (int cycle = 0; cycle < 20; cycle++) {
            double rt = 0.2 + cycle * 0.03;
            List<double[]> ms1 = new ArrayList<>();
            for (int p = 0; p < peptides.size(); p++) {
                // Gaussian width of 0.05 min. At 0.5 min, AEFVEVTK (apex 0.45) has height e^−1 ≈
                // 0.37. The +1 keeps every intensity positive.
                double height = Math.exp(-Math.pow((rt - apex[p]) / 0.05, 2));
                double mz = peptides.get(p).precursorMz();
                ms1.add(new double[]{mz, 1e6 * height + 1});
                ms1.add(new double[]{mz + 1.0033548 / 2, 6e5 * height + 1});
                ms1.add(new double[]{mz + 2 * 1.0033548 / 2, 2e5 * height + 1});
            }
            xml.append(scanAt(scan++, 1, rt, sorted(ms1), "", ""));
            // Every MS2 scan in the cycle refers back to this MS1 scan.
            int parent = scan - 1;
            for (double low : new double[]{450, 475, 575}) {
                List<double[]> ms2 = new ArrayList<>();
                for (int p = 0; p < peptides.size(); p++) {
                    double mz = peptides.get(p).precursorMz();
                    // Windows are half-open, so a precursor exactly at low + 25 falls in the next
                    // window.
                    if (mz >= low && mz < low + 25) {
                        double height = Math.exp(-Math.pow((rt - apex[p]) / 0.05, 2));
                        for (double fragment : peptides.get(p).fragments(random)) {
                            ms2.add(new double[]{fragment, 1e5 * height * (0.3 + 0.7 * random.nextDouble()) + 1});
                        }
                    }
                }
                for (int i = 0; i < 30; i++) {
                    ms2.add(new double[]{150 + random.nextDouble() * 1000, 10 + random.nextDouble() * 290});
                }
                // Centre low + 12.5 with offsets of 12.5 on each side spans the whole window; no
                // charge state is written.
                String precursor = String.format(Locale.ROOT, "<precursorList count=\"1\"><precursor spectrumRef=\"scan=%d\"><isolationWindow>"
                        + "<cvParam cvRef=\"MS\" accession=\"MS:1000827\" name=\"isolation window target m/z\" value=\"%.2f\"/>"
                        + "<cvParam cvRef=\"MS\" accession=\"MS:1000828\" name=\"isolation window lower offset\" value=\"12.5\"/>"
                        + "<cvParam cvRef=\"MS\" accession=\"MS:1000829\" name=\"isolation window upper offset\" value=\"12.5\"/></isolationWindow>"
                        + "<selectedIonList count=\"1\"><selectedIon><cvParam cvRef=\"MS\" accession=\"MS:1000744\" name=\"selected ion m/z\" value=\"%.2f\"/>"
                        + "</selectedIon></selectedIonList><activation><cvParam cvRef=\"MS\" accession=\"MS:1000422\" name=\"beam-type collision-induced dissociation\"/>"
                        + "</activation></precursor></precursorList>", parent, low + 12.5, low + 12.5);
                // The MS2 scans sit 0.001 min after their MS1 scan.
                xml.append(scanAt(scan++, 2, rt + 0.001, sorted(ms2), precursor, ""));
            }
        }
        return xml.append("</spectrumList></run></mzML>\n").toString();
    }

    private static double[][] sorted(List<double[]> peaks) {
        // Sorts the list in place by m/z, then splits it into parallel m/z and intensity arrays.
        peaks.sort((a, b) -> Double.compare(a[0], b[0]));
        double[][] arrays = new double[2][peaks.size()];
        for (int i = 0; i < peaks.size(); i++) {
            arrays[0][i] = peaks.get(i)[0];
            arrays[1][i] = peaks.get(i)[1];
        }
        return arrays;
    }

    static String scan(int scan, int level, double[][] peaks, String precursor, String extraParams) {
        // Retention time is scan × 0.1 min, so scan 2 elutes at 0.2 min.
        return scanAt(scan, level, scan * 0.1, peaks, precursor, extraParams);
    }

    private static String scanAt(int scan, int level, double rt, double[][] peaks, String precursor, String extraParams) {
        // The index is zero-based (scan − 1). extraParams follows the centroid cvParam, and the
        // precursor block follows the scan list.
        return String.format(Locale.ROOT, "<spectrum index=\"%d\" id=\"scan=%d\" defaultArrayLength=\"%d\">"
                        + "<cvParam cvRef=\"MS\" accession=\"MS:1000511\" name=\"ms level\" value=\"%d\"/>"
                        + "<cvParam cvRef=\"MS\" accession=\"MS:1000127\" name=\"centroid spectrum\"/>%s"
                        + "<scanList count=\"1\"><scan><cvParam cvRef=\"MS\" accession=\"MS:1000016\" name=\"scan start time\" value=\"%.3f\" unitCvRef=\"UO\" unitAccession=\"UO:0000031\" unitName=\"minute\"/></scan></scanList>%s"
                        + "<binaryDataArrayList count=\"2\">%s%s</binaryDataArrayList></spectrum>\n",
                scan - 1, scan, peaks[0].length, level, extraParams, rt, precursor,
                array("MS:1000514", "m/z array", peaks[0]), array("MS:1000515", "intensity array", peaks[1]));
    }

    /**
     * The same MS2 scans as mzXML (32-bit network order).
     */
    static String mzxml(List<Peptide> peptides) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<mzXML xmlns=\"http://sashimi.sourceforge.net/schema_revision/mzXML_3.2\"><msRun scanCount=\"" + peptides.size() + "\">\n");
        // Uses the same scan numbers as mzml with one MS1 scan per peptide, so peaks gives the
        // same values.
        int scan = 2;
        for (Peptide peptide : peptides) {
            double[][] peaks = peaks(peptide, scan);
            // The ByteBuffer keeps its default big-endian order, which the peaks element declares
            // as network order. Each m/z and intensity pair is interleaved as 32-bit floats.
            ByteBuffer buffer = ByteBuffer.allocate(8 * peaks[0].length);
            for (int i = 0; i < peaks[0].length; i++) {
                buffer.putFloat((float) peaks[0][i]).putFloat((float) peaks[1][i]);
            }
            // Retention time in seconds is scan × 6, the same 0.1 min per scan that mzML uses.
            xml.append(String.format(Locale.ROOT, "<scan num=\"%d\" msLevel=\"2\" peaksCount=\"%d\" centroided=\"1\" retentionTime=\"PT%.1fS\">"
                            + "<precursorMz precursorIntensity=\"1000\" precursorCharge=\"%d\" activationMethod=\"HCD\">%.6f</precursorMz>"
                            + "<peaks precision=\"32\" byteOrder=\"network\" contentType=\"m/z-int\" compressionType=\"none\">%s</peaks></scan>\n",
                    scan, peaks[0].length, scan * 6.0, peptide.charge, peptide.precursorMz(), Base64.getEncoder().encodeToString(buffer.array())));
            scan += 2;
        }
        return xml.append("</msRun></mzXML>\n").toString();
    }

    /**
     * The same MS2 scans as MGF.
     */
    static String mgf(List<Peptide> peptides) {
        StringBuilder text = new StringBuilder();
        int scan = 2;
        for (Peptide peptide : peptides) {
            double[][] peaks = peaks(peptide, scan);
            // The title repeats the scan number as start and end, then gives the charge.
            text.append(String.format(Locale.ROOT, "BEGIN IONS\nTITLE=run.%d.%d.%d\nPEPMASS=%.6f\nCHARGE=%d+\nRTINSECONDS=%.1f\nSCANS=%d\n",
                    scan, scan, peptide.charge, peptide.precursorMz(), peptide.charge, scan * 6.0, scan));
            for (int i = 0; i < peaks[0].length; i++) {
                text.append(String.format(Locale.ROOT, "%.5f %.2f\n", peaks[0][i], peaks[1][i]));
            }
            text.append("END IONS\n");
            scan += 2;
        }
        return text.toString();
    }

    /**
     * A closed search of the test FASTA with trypsin, oxidised M and carbamidomethyl C; entries
     * replace or add keys.
     */
    static Path params(Path dir, String... entries) throws IOException {
        // Defaults come first in insertion order; an entry with an existing key replaces its value
        // in place, and a new key is appended. entries must come in key-value pairs, or the last
        // lookup runs past the end.
        Map<String, String> keys = new LinkedHashMap<>();
        String[] defaults = {"database_name", dir.resolve("db.fasta").toString(), "decoy_prefix", "rev_", "num_threads", "2",
                "precursor_mass_lower", "-20", "precursor_mass_upper", "20", "precursor_mass_units", "1",
                "precursor_true_tolerance", "20", "precursor_true_units", "1", "fragment_mass_tolerance", "20",
                "fragment_mass_units", "1", "isotope_error", "0/1", "search_enzyme_cut_1", "KR", "search_enzyme_nocut_1", "P",
                "allowed_missed_cleavage_1", "1", "digest_min_length", "7", "digest_max_length", "40",
                "variable_mod_01", "15.9949 M 3", "add_C_cysteine", "57.021464", "output_format", "pepxml_tsv_pin",
                "minimum_peaks", "5", "min_matched_fragments", "3"};
        for (int i = 0; i < defaults.length; i += 2) {
            keys.put(defaults[i], defaults[i + 1]);
        }
        for (int i = 0; i < entries.length; i += 2) {
            keys.put(entries[i], entries[i + 1]);
        }
        // Writes db.fasta and search.params into dir, replacing any earlier copies, so each call
        // reflects only its own entries.
        Files.writeString(dir.resolve("db.fasta"), FASTA);
        StringBuilder text = new StringBuilder("# test search\n");
        keys.forEach((k, v) -> text.append(k).append(" = ").append(v).append('\n'));
        return Files.writeString(dir.resolve("search.params"), text.toString());
    }

    /**
     * Runs the program's start in a new JVM; returns the exit code and its output.
     */
    static Object[] run(Path dir, String... args) throws Exception {
        // Starts the same java binary with the test class path (the surefire property if set,
        // otherwise java.class.path) and the program's main class.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), MSFragger.class.getName()));
        command.addAll(List.of(args));
        // Runs in dir, so relative output files land there. stderr is merged into stdout.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is read to the end before waiting, so a full pipe cannot block the child.
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        process.waitFor(120, TimeUnit.SECONDS);
        // If the child is still running after 120 s, exitValue throws instead of returning a code.
        return new Object[]{process.exitValue(), output.toString(StandardCharsets.UTF_8)};
    }

    /**
     * The rows of a tab-separated file, header first.
     */
    static List<String[]> table(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            // A limit of −1 keeps trailing empty fields, so each row has as many fields as its
            // line has columns.
            rows.add(line.split("\t", -1));
        }
        return rows;
    }
}
