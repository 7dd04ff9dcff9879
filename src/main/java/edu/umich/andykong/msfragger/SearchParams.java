/*
 * Loads a key = value params file into public fields that the search reads, then fills the parsed
 * forms those fields feed: isotope shifts, mass offsets, residue site tables, ion-type lists, scan
 * filters and an index id. load strips '#' comments, splits each line at its first '=' and passes
 * the pairs to apply. apply sets plain fields through a switch and gathers variable mods, static
 * mods and enzyme parts on the side. Only then does it call derive, because derive reads nearly
 * every field. derive appends to the ion-type and filter lists rather than clearing them, so it
 * runs once per instance. The static helpers convert between ppm and Da at m/z 1000 and test scans
 * against the activation and analyzer filters.
 */
package edu.umich.andykong.msfragger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The parsed params file. Each key of the params file fills one field; the parsed forms of a few
 * keys (mod tables, ion types, filters) are kept beside the raw text that the parameter dumps print.
 */
public class SearchParams {

    /**
     * Which precursor m/z a scan gives: the isolation target (ISOLATED) or the selected,
     * monoisotopic value (SELECTED). Key precursor_mass_mode.
     */
    public enum IsolationType { SELECTED, ISOLATED }

    /**
     * The labile search mode (key labile_search_mode): OFF, N-glycan or any labile mod.
     */
    public enum LabileSearchMode { OFF, NGLYCAN, LABILE }

    /**
     * Fragmentation of a scan. The abbreviation is what follows '@' in a Thermo filter string.
     */
    public enum ActivationMethod {
        CID("cid"), HCD("hcd"), ETD("etd"), ECD("ecd"), UNKNOWN("unk");

        /**
         * values() builds a new array on each call, so it is cached here once. allMethods hands
         * out this same array, so a write into it is seen by every later caller.
         */
        private static final ActivationMethod[] METHODS = values();
        private final String abbreviation;

        ActivationMethod(String abbreviation) {
            this.abbreviation = abbreviation;
        }

        public String abbreviation() {
            return abbreviation;
        }

        /**
         * The constants in ordinal order, indexed by the value that mzBIN files store.
         */
        public static ActivationMethod[] allMethods() {
            // Index 0 is CID and index 4 is UNKNOWN, following the declaration order above;
            // reordering the constants changes how stored values map back.
            return METHODS;
        }
    }

    /**
     * One enzyme: cleaves after (senseC) or before the residues in cut, unless the next (or
     * previous) residue is in noCut.
     */
    public static class Enzyme {
        /**
         * Residue letters at which a cut may happen; a residue found in noCut next to the site
         * blocks it.
         */
        public final String cut;
        public final String noCut;
        /**
         * True when cutting after the residue (C-terminal side); set from a sense value of "C", in
         * any case.
         */
        public final boolean senseC;
        public final int missedCleavages;

        public Enzyme(String cut, String noCut, boolean senseC, int missedCleavages) {
            this.cut = cut;
            this.noCut = noCut;
            this.senseC = senseC;
            this.missedCleavages = missedCleavages;
        }
    }

    /**
     * Used as multiples in baseShifts and candidateOffsets, and by isNearIsotope.
     */
    static final float PROTON = 1.0072764f;
    static final float ISOTOPE_SPACING = 1.0033548f;
    /**
     * The two parts sum to about 18.010564.
     */
    static final float WATER = 1.007825f + 17.002739f;

    // files and threads
    public int numThreads = Runtime.getRuntime().availableProcessors();
    /**
     * num_threads values of zero or below keep the available-processor count set above.
     */
    public String databaseName = "";
    /**
     * An empty decoy_prefix value is stored as null, not as an empty string.
     */
    public String decoyPrefix = null;
    public String tempDir = "";
    public String outputDir = null;
    public boolean checkSpectralFiles = true;
    public String excludedScanListFile = "";
    /**
     * Filled by derive from excludedScanListFile, one trimmed entry per non-blank line.
     */
    public Set<String> excludedKeys = new HashSet<>();
    /**
     * Hash of the raw key/value map. Map.hashCode sums its entry hashes, so the same pairs give
     * the same tag in any order.
     */
    public int runTag;

    // precursor and fragment tolerances
    public float precursorMassLower = -20;
    /**
     * Read with precursorMassUnits: with unit 1, withinMassDiff turns both bounds to Da through
     * toDalton.
     */
    public float precursorMassUpper = 20;
    public int precursorMassUnits = 1;
    public int dataType = 0;
    public float precursorTol = 20;
    public int precursorTolUnits = 1;
    public double fragTolValue = 20;
    public int fragTolUnit = 1;
    public IsolationType isolationType = IsolationType.SELECTED;
    public String isotopeError = "0/1/2";
    /**
     * Rebuilt by derive from isotopeError: "0/1/2" gives {0, 1.0033548, 2.0067096}.
     */
    public float[] baseShifts = {0, ISOTOPE_SPACING, 2 * ISOTOPE_SPACING};
    public String massOffsetStr = "0";
    /**
     * Rebuilt from massOffsetStr, or from the offset file when useDetailedOffsets is set.
     */
    public float[] massOffsets = {0};
    public String massOffsetFile = "";
    public String[] massOffsetsDetailed = new String[0];
    public boolean useDetailedOffsets = false;
    public List<DetailedMod> detailedMods = new ArrayList<>();
    /**
     * Keyed by the offset mass times 10000, rounded; each value is a 256-slot site table from
     * siteTable.
     */
    public Map<Integer, byte[]> offsetTable = new HashMap<>();
    public String restrictDeltaMassTo = "all";
    public boolean hasDeltaMassRestriction = false;
    /**
     * A siteTable of restrictDeltaMassTo, set only when that value is not "all".
     */
    public byte[] offsetSiteMask = new byte[256];
    public boolean useLocalMods = false;
    /**
     * Bit flags of the terminal marks in restrictDeltaMassTo, built in derive.
     */
    public int[] localMods = {0};
    public String deltaMassExcludeRanges = "(-1.5,3.5)";
    public float massDiffThreshold = 0;
    public boolean useMassDiffScore = false;
    public boolean useHistogram = false;
    public boolean localizeDeltaMass = false;

    // calibration and converted files
    public int calibrateMass = 0;
    /**
     * calibrationEnabled, calibrateTolerance and keepPeaks are all derived from calibrateMass and
     * are not read from keys.
     */
    public boolean calibrationEnabled = false;
    public boolean calibrateTolerance = false;
    public boolean keepPeaks = false;
    public boolean useAllModsInFirstSearch = false;
    public boolean writeCalibratedMzml = false;
    public boolean writeUncalibratedMzml = false;
    public boolean writeMzbinAll = false;
    public int mzbinMode = 0;

    // ion series and labile search
    public String fragmentIonSeries = "b,y";
    public String ionSeriesDefinitions = "";
    /**
     * The N-terminal series; with a labile mode on, derive also appends one "b~" type per
     * remainder mass.
     */
    public ArrayList<FragmentIndex.IonType> prefixIonTypes = new ArrayList<>();
    public ArrayList<FragmentIndex.IonType> suffixIonTypes = new ArrayList<>();
    /**
     * Filled only in labile mode, one "Y" type per Y-type mass.
     */
    public ArrayList<FragmentIndex.IonType> precursorIonTypes = new ArrayList<>();
    public boolean useExtraIons = false;
    /**
     * Same values as the Y-type masses, widened to double.
     */
    public double[] extraMasses = new double[0];
    public LabileSearchMode labileSearchMode = LabileSearchMode.OFF;
    public double diagnosticIntensityFilter = 0;
    public String yTypeMasses = "";
    public boolean hasYType = false;
    public String diagnosticFragments = "";
    public double[] diagnosticFragmentMasses = new double[0];
    public String remainderFragmentMasses = "";
    public boolean hasRemainderMasses = false;
    public boolean fragmentGroupsEnabled = false;
    public FragmentGroup[] fragmentGroups = new FragmentGroup[0];
    public boolean glycoRts = false;
    public String glycanDatabase = "";
    public String glycoResiduesPath = "";
    public String glycoModsPath = "";
    public String glycoOxoniumPath = "";

    // digestion and modifications
    public String enzymeName = "stricttrypsin";
    /**
     * Filled by apply in enzyme number order (1 before 2), or with one default enzyme when no
     * enzyme key is given.
     */
    public List<Enzyme> enzymes = new ArrayList<>();
    public int numEnzymeTermini = 2;
    public boolean clipNTermM = true;
    public int digestMinLength = 7;
    public int digestMaxLength = 50;
    public float digestMassRangeLow = 500;
    public float digestMassRangeHigh = 5000;
    public boolean allowMultipleVariableModsOnResidue = false;
    public int maxVariableModsPerPeptide = 3;
    /**
     * Holds the max_variable_mods_combinations value plus one, so the default 5001 stands for a
     * key value of 5000.
     */
    public int maxVariableModsCombinations = 5001;
    /**
     * A TreeMap, so mods come out in string order of their keys: variable_mod_10 sorts before
     * variable_mod_2. modTables, modTableMasses and modTableMaxCounts follow that order.
     */
    public Map<String, String> variableModParams = new TreeMap<>();
    /**
     * Keeps file order; derive reads each key with its "add_" prefix removed.
     */
    public Map<String, String> staticMods = new LinkedHashMap<>();
    /**
     * Indexed by the character code of the residue letter, so 'C' lands at 67.
     */
    public float[] aaDiffs = new float[128];
    public float nTermMass = 0;
    public float cTermMass = 0;
    public float nProtTermMass = 0;
    public float cProtTermMass = 0;
    /**
     * Parallel to modTableMasses and modTableMaxCounts: entry i of all three describes one
     * variable mod.
     */
    public List<byte[]> modTables = new ArrayList<>();
    public float[] modTableMasses = new float[0];
    public int[] modTableMaxCounts = new int[0];
    /**
     * Keyed by the site string, so two mods on the same sites keep only the later mass.
     */
    public TreeMap<String, Float> modMassMap = new TreeMap<>();

    // spectrum processing
    public int precursorChargeLow = 1;
    public int precursorChargeHigh = 4;
    public boolean overrideCharge = false;
    public int maxFragCharge = 2;
    public int deisotope = 0;
    public byte useMs2Trace = 1;
    public int precursorMode = 0;
    public boolean filterByAnalyzer = false;
    public boolean deneutralloss = false;
    public int minimumPeaks = 15;
    public int useTopNPeaks = 150;
    public boolean binnedPeakFilter = false;
    public double minimumRatio = 0.01;
    public int intensityTransform = 0;
    public int removePrecursorPeaks = 1;
    public String removePrecursorRange = "-1.5,1.5";
    /**
     * Parsed from removePrecursorRange in derive: "-1.5,1.5" gives -1.5 and 1.5.
     */
    public double removePrecursorRangeLow = -1.5;
    public double removePrecursorRangeHigh = 1.5;
    public float clearMzLow = 0;
    public float clearMzHigh = 0;
    public String activationTypes = "all";
    /**
     * Empty means every activation type is allowed; see isActivationAllowed.
     */
    public ArrayList<ActivationMethod> activationFilter = new ArrayList<>();
    public String analyzerTypes = "all";
    /**
     * Each entry is a name's index in {"", FTMS, ITMS, ASTMS}, so FTMS is 1; a name outside the
     * list is stored as -1.
     */
    public List<Byte> analyzerFilter = new ArrayList<>();

    // scoring and output
    public int minFragModelling = 2;
    public int minMatched = 4;
    public int minSequenceMatches = 2;
    public int trackZeroTopN = 0;
    public double zeroBinAcceptExpect = 0;
    public double zeroBinMultExpect = 1;
    public String outputFormats = "pepxml_tsv";
    public int topN = 1;
    public double maxExpect = 50;
    public boolean reportAltProteins = true;
    public int groupVariable = 0;
    public boolean requirePrecursor = true;
    public boolean reuseDiaFragmentPeaks = false;
    public int massDiffToVarMod = 0;
    public boolean skipPositiveMasses = false;
    public boolean skipNegativeMasses = false;

    // fragment index
    public double binWidth = 0.02;
    /**
     * Derived in derive from the settings that shape the fragment index; unrelated keys such as
     * output_report_topN do not change it.
     */
    public int indexId;
    public double maxPieceGb = 1024;
    /**
     * True when more than two ion series are searched; derive sets it before any labile b~ or y~
     * types are added.
     */
    public boolean doubleFragments = false;
    public int minPrefixLength = 0;
    public int minSuffixLength = 0;

    // DIA rescoring (PsmPicker): with useIsotopeShift, a match whose precursor lies outside the
    // isolation window is retried with the candidateOffsets that bring it inside
    public boolean useIsotopeShift = false;
    /**
     * Minus and plus one and two isotope spacings, leaving out a zero shift.
     */
    public float[] candidateOffsets = {-2 * ISOTOPE_SPACING, -ISOTOPE_SPACING, ISOTOPE_SPACING, 2 * ISOTOPE_SPACING};

    /**
     * One named group of diagnostic fragment masses.
     */
    public static class FragmentGroup {
        public final float[] fragmentMasses;

        FragmentGroup(float[] fragmentMasses) {
            this.fragmentMasses = fragmentMasses;
        }
    }

    /**
     * Reads a params file: key = value lines, with '#' starting a comment.
     */
    public static SearchParams load(Path path) throws IOException {
        // Keys are read as written, case included; a key that matches nothing gets a warning in
        // apply.
        SearchParams params = new SearchParams();
        Map<String, String> entries = new LinkedHashMap<>();
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            // A '#' anywhere cuts off the rest of the line, including any part of a value after
            // it.
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
            int eq = text.indexOf('=');
            // Requiring eq > 0 drops lines with no '=' and lines with an empty key. Splitting at
            // the first '=' lets a value hold further '=' signs.
            if (eq > 0) {
                // A repeated key keeps its first position in the map but takes its last value.
                entries.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
            }
        }
        params.apply(entries);
        return params;
    }

    /**
     * Sets the fields from key and value pairs, then derives the parsed forms.
     */
    private void apply(Map<String, String> entries) {
        // Keyed 0 for suffix _1 and 1 for suffix _2. The TreeMap makes enzyme 1 come first
        // whatever order the keys appear in.
        Map<Integer, String[]> enzymeParts = new TreeMap<>();
        for (Map.Entry<String, String> e : entries.entrySet()) {
            String key = e.getKey();
            String v = e.getValue();
            if (key.startsWith("variable_mod_")) {
                variableModParams.put(key, v);
                continue;
            }
            if (key.startsWith("add_")) {
                staticMods.put(key, v);
                continue;
            }
            // Only the suffixes _1 and _2 match. A key such as search_enzyme_cut_3 reaches the
            // switch and gets the unknown-parameter warning.
            if (key.matches("(search_enzyme_cut|search_enzyme_nocut|search_enzyme_sense|allowed_missed_cleavage)_[12]")) {
                int n = key.charAt(key.length() - 1) - '1';
                // Parts not given take these defaults. A file with only search_enzyme_cut_2 = DE
                // gives an enzyme cutting after D and E, blocked by P, with 2 missed cleavages.
                String[] part = enzymeParts.computeIfAbsent(n, k -> new String[]{"KR", "P", "C", "2"});
                // Slot order is cut, noCut, sense, missed cleavages. The nocut key does not start
                // with "search_enzyme_cut", so the tests cannot confuse the two.
                part[key.startsWith("search_enzyme_cut") ? 0 : key.startsWith("search_enzyme_nocut") ? 1 : key.startsWith("search_enzyme_sense") ? 2 : 3] = v;
                continue;
            }
            switch (key) {
                // Parses twice; a non-number throws NumberFormatException here, as it does for
                // every numeric key.
                case "num_threads": numThreads = Integer.parseInt(v) > 0 ? Integer.parseInt(v) : numThreads; break;
                case "database_name": databaseName = v; break;
                case "decoy_prefix": decoyPrefix = v.isEmpty() ? null : v; break;
                case "precursor_mass_lower": precursorMassLower = Float.parseFloat(v); break;
                case "precursor_mass_upper": precursorMassUpper = Float.parseFloat(v); break;
                case "precursor_mass_units": precursorMassUnits = Integer.parseInt(v); break;
                case "data_type": dataType = Integer.parseInt(v); break;
                case "precursor_true_tolerance": precursorTol = Float.parseFloat(v); break;
                case "precursor_true_units": precursorTolUnits = Integer.parseInt(v); break;
                case "fragment_mass_tolerance": fragTolValue = Double.parseDouble(v); break;
                case "fragment_mass_units": fragTolUnit = Integer.parseInt(v); break;
                case "calibrate_mass": calibrateMass = Integer.parseInt(v); break;
                case "use_all_mods_in_first_search": useAllModsInFirstSearch = flag(v); break;
                case "write_calibrated_mzml": writeCalibratedMzml = flag(v); break;
                case "write_uncalibrated_mzml": writeUncalibratedMzml = flag(v); break;
                case "write_mzbin_all": writeMzbinAll = flag(v); break;
                case "isotope_error": isotopeError = v; break;
                case "mass_offsets": massOffsetStr = v; break;
                case "mass_offset_file": massOffsetFile = v; break;
                case "use_detailed_offsets": useDetailedOffsets = flag(v); break;
                // valueOf takes only an exact constant name after upper-casing, so "nglycan" works
                // and any other word throws IllegalArgumentException.
                case "labile_search_mode": labileSearchMode = LabileSearchMode.valueOf(v.toUpperCase(Locale.ROOT)); break;
                case "restrict_deltamass_to": restrictDeltaMassTo = v; break;
                case "precursor_mass_mode": isolationType = IsolationType.valueOf(v.toUpperCase(Locale.ROOT)); break;
                case "localize_delta_mass": localizeDeltaMass = flag(v); break;
                case "delta_mass_exclude_ranges": deltaMassExcludeRanges = v; break;
                case "fragment_ion_series": fragmentIonSeries = v; break;
                case "ion_series_definitions": ionSeriesDefinitions = v; break;
                case "diagnostic_intensity_filter": diagnosticIntensityFilter = Double.parseDouble(v); break;
                case "Y_type_masses": yTypeMasses = v; break;
                case "diagnostic_fragments": diagnosticFragments = v; break;
                case "remainder_fragment_masses": remainderFragmentMasses = v; break;
                case "glyco_rts": glycoRts = flag(v); break;
                case "glycan_db": glycanDatabase = v; break;
                case "glyco_residues_path": glycoResiduesPath = v; break;
                case "glyco_mods_path": glycoModsPath = v; break;
                case "glyco_oxonium_path": glycoOxoniumPath = v; break;
                case "search_enzyme_name": enzymeName = v; break;
                case "num_enzyme_termini": numEnzymeTermini = Integer.parseInt(v); break;
                case "clip_nTerm_M": clipNTermM = flag(v); break;
                case "allow_multiple_variable_mods_on_residue": allowMultipleVariableModsOnResidue = flag(v); break;
                case "max_variable_mods_per_peptide": maxVariableModsPerPeptide = Integer.parseInt(v); break;
                // Stores one more than the given number; see the field.
                case "max_variable_mods_combinations": maxVariableModsCombinations = Integer.parseInt(v) + 1; break;
                case "output_format": outputFormats = v.toLowerCase(Locale.ROOT); break;
                case "output_report_topN": topN = Integer.parseInt(v); break;
                case "output_max_expect": maxExpect = Double.parseDouble(v); break;
                case "report_alternative_proteins": reportAltProteins = flag(v); break;
                case "override_charge": overrideCharge = flag(v); break;
                // Takes the first and last numbers of a list split on commas or spaces: "1 4" and
                // "1,4" both give 1 to 4, and a single "2" gives 2 to 2.
                case "precursor_charge": {
                    String[] range = v.split("[\\s,]+");
                    precursorChargeLow = Integer.parseInt(range[0]);
                    precursorChargeHigh = Integer.parseInt(range[range.length - 1]);
                    break;
                }
                case "precursor_charge_low": precursorChargeLow = Integer.parseInt(v); break;
                case "precursor_charge_high": precursorChargeHigh = Integer.parseInt(v); break;
                case "digest_min_length": digestMinLength = Integer.parseInt(v); break;
                case "digest_max_length": digestMaxLength = Integer.parseInt(v); break;
                // Same first-and-last rule as precursor_charge: "500 5000" sets both bounds.
                case "digest_mass_range": {
                    String[] range = v.split("[\\s,]+");
                    digestMassRangeLow = Float.parseFloat(range[0]);
                    digestMassRangeHigh = Float.parseFloat(range[range.length - 1]);
                    break;
                }
                case "digest_mass_range_low": digestMassRangeLow = Float.parseFloat(v); break;
                case "digest_mass_range_high": digestMassRangeHigh = Float.parseFloat(v); break;
                case "max_fragment_charge": maxFragCharge = Integer.parseInt(v); break;
                case "deisotope": deisotope = Integer.parseInt(v); break;
                case "deneutralloss": deneutralloss = flag(v); break;
                case "track_zero_topN": trackZeroTopN = Integer.parseInt(v); break;
                case "zero_bin_accept_expect": zeroBinAcceptExpect = Double.parseDouble(v); break;
                case "zero_bin_mult_expect": zeroBinMultExpect = Double.parseDouble(v); break;
                case "minimum_peaks": minimumPeaks = Integer.parseInt(v); break;
                case "use_topN_peaks": useTopNPeaks = Integer.parseInt(v); break;
                // Both key names set the same field; when both are present, whichever appears
                // later in the file wins.
                case "min_fragments_modelling":
                case "minIonsScoring": minFragModelling = Integer.parseInt(v); break;
                case "min_matched_fragments": minMatched = Integer.parseInt(v); break;
                case "minimum_ratio": minimumRatio = Double.parseDouble(v); break;
                case "intensity_transform": intensityTransform = Integer.parseInt(v); break;
                case "activation_types": activationTypes = v; break;
                case "analyzer_types": analyzerTypes = v; break;
                case "group_variable": groupVariable = Integer.parseInt(v); break;
                case "require_precursor": requirePrecursor = flag(v); break;
                case "reuse_dia_fragment_peaks": reuseDiaFragmentPeaks = flag(v); break;
                case "remove_precursor_peak": removePrecursorPeaks = Integer.parseInt(v); break;
                case "remove_precursor_range": removePrecursorRange = v; break;
                // Same first-and-last rule; the separate _low and _high keys can also set each
                // bound.
                case "clear_mz_range": {
                    String[] range = v.split("[\\s,]+");
                    clearMzLow = Float.parseFloat(range[0]);
                    clearMzHigh = Float.parseFloat(range[range.length - 1]);
                    break;
                }
                case "clear_mz_range_low": clearMzLow = Float.parseFloat(v); break;
                case "clear_mz_range_high": clearMzHigh = Float.parseFloat(v); break;
                case "excluded_scan_list_file": excludedScanListFile = v; break;
                case "mass_diff_to_variable_mod": massDiffToVarMod = Integer.parseInt(v); break;
                case "min_sequence_matches": minSequenceMatches = Integer.parseInt(v); break;
                case "check_spectral_files": checkSpectralFiles = flag(v); break;
                // Matching is case-sensitive, so a key with different case lands here and its
                // value is dropped.
                default:
                    System.out.println("WARNING: unknown parameter " + key + " is ignored.");
            }
        }
        for (String[] part : enzymeParts.values()) {
            // A noCut of "-" means no blocking residues. A sense other than "C" gives an
            // N-terminal enzyme.
            enzymes.add(new Enzyme(part[0], part[1].equals("-") ? "" : part[1], part[2].equalsIgnoreCase("C"), Integer.parseInt(part[3])));
        }
        if (enzymes.isEmpty()) {
            // Unlike the per-part defaults above, this fallback has no noCut residues, so it also
            // cuts before P.
            enzymes.add(new Enzyme("KR", "", true, 2));
        }
        // Must come after the loop, since derive reads fields that any key may have set.
        derive();
        runTag = entries.hashCode();
    }

    private static boolean flag(String value) {
        // Only "0" and "false", in any case, give false; "no", "off" or an empty value all give
        // true.
        return !value.equals("0") && !value.equalsIgnoreCase("false");
    }

    private static float[] parseFloats(String text, String separator) {
        // Empty text or "none" gives an empty array, which callers then treat as absent or replace
        // with a default.
        if (text.trim().isEmpty() || text.trim().equalsIgnoreCase("none")) {
            return new float[0];
        }
        // separator is a regex; a piece that is empty after trimming, such as the middle of
        // "1//2", makes Float.parseFloat throw NumberFormatException.
        String[] parts = text.trim().split(separator);
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Float.parseFloat(parts[i].trim());
        }
        return values;
    }

    private static double[] toDoubles(float[] values) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    /**
     * Builds the parsed forms of the keys: mods, ion types, filters, tolerances and the index id.
     */
    private void derive() {
        // calibrate_mass 0 turns calibration off, 1 turns it on, and 2 turns it on and also tunes
        // the tolerance.
        calibrationEnabled = calibrateMass > 0;
        calibrateTolerance = calibrateMass == 2;
        keepPeaks = calibrationEnabled;

        float[] isotopes = parseFloats(isotopeError, "/");
        // Always at least one slot, so "none" or an empty isotope_error leaves baseShifts = {0}.
        // "-1/0/1" gives {-1.0033548, 0, 1.0033548}.
        baseShifts = new float[Math.max(1, isotopes.length)];
        for (int i = 0; i < isotopes.length; i++) {
            baseShifts[i] = isotopes[i] * ISOTOPE_SPACING;
        }
        // Slashes or whitespace separate offsets: "0 79.96633" gives two. An empty result falls
        // back to {0} below.
        massOffsets = parseFloats(massOffsetStr, "[/\\s]+");
        if (massOffsets.length == 0) {
            massOffsets = new float[]{0};
        }
        // Runs after the fallback above, so offsets from the file replace massOffsetStr entirely.
        if (useDetailedOffsets) {
            loadDetailedOffsets();
        }
        if (!restrictDeltaMassTo.equalsIgnoreCase("all")) {
            hasDeltaMassRestriction = true;
            offsetSiteMask = siteTable(restrictDeltaMassTo);
            // ResultWriter's terminal bits: 0x1 protein N-, 0x2 protein C-, 0x4 peptide N-, 0x8 peptide C-terminus.
            useLocalMods = true;
            // siteTable puts each mark's '^' at 'A' (65) plus the terminal offset: 65-32=33,
            // 65+32=97, 65+96=161, 65+160=225. "n^" therefore sets bit 0x4.
            localMods[0] = (offsetSiteMask[33] == '^' ? 0x1 : 0) | (offsetSiteMask[97] == '^' ? 0x2 : 0)
                    | (offsetSiteMask[161] == '^' ? 0x4 : 0) | (offsetSiteMask[225] == '^' ? 0x8 : 0);
        }

        for (Map.Entry<String, String> mod : staticMods.entrySet()) {
            // Drops the four-character "add_" prefix: "add_C_cysteine" gives "C_cysteine".
            String name = mod.getKey().substring(4);
            float mass = Float.parseFloat(mod.getValue().trim());
            // The terminal names are tested before the residue branch because they also begin with
            // capital N or C and would otherwise land in aaDiffs['N'] or aaDiffs['C'].
            if (name.startsWith("Nterm_peptide")) {
                nTermMass = mass;
            } else if (name.startsWith("Cterm_peptide")) {
                cTermMass = mass;
            } else if (name.startsWith("Nterm_protein")) {
                nProtTermMass = mass;
            } else if (name.startsWith("Cterm_protein")) {
                cProtTermMass = mass;
            } else if (name.length() > 0 && Character.isUpperCase(name.charAt(0))) {
                aaDiffs[name.charAt(0)] = mass;
            }
        }

        List<Float> masses = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (String text : variableModParams.values()) {
            // Format "mass sites [max count]": "15.9949 M 3" gives mass 15.9949, a table for M and
            // a cap of 3.
            String[] parts = text.trim().split("\\s+");
            if (parts.length < 2) {
                continue;
            }
            float mass = Float.parseFloat(parts[0]);
            // A zero mass adds nothing, so that entry gets no table, mass or count.
            if (mass == 0) {
                continue;
            }
            modTables.add(siteTable(parts[1]));
            masses.add(mass);
            // With no third token the cap is maxVariableModsPerPeptide; apply has already set that
            // field from its key.
            counts.add(parts.length > 2 ? Integer.parseInt(parts[2]) : maxVariableModsPerPeptide);
            modMassMap.put(parts[1], mass);
        }
        modTableMasses = new float[masses.size()];
        modTableMaxCounts = new int[masses.size()];
        for (int i = 0; i < masses.size(); i++) {
            modTableMasses[i] = masses.get(i);
            modTableMaxCounts[i] = counts.get(i);
        }

        // Each name is first looked up in ionSeriesDefinitions; only names not defined there go to
        // the IonType constructor.
        for (String series : fragmentIonSeries.split("[,\\s]+")) {
            if (series.isEmpty()) {
                continue;
            }
            FragmentIndex.IonType ion = customIonType(series);
            if (ion == null) {
                ion = new FragmentIndex.IonType(series);
            }
            // Code 10 is the code that the labile Y types below get; a series with this code is
            // put in neither terminal list.
            if (ion.code == 10) {
                continue;
            }
            (ion.isNTerminal ? prefixIonTypes : suffixIonTypes).add(ion);
        }
        // "b,y" gives false and "b,y,c" gives true.
        doubleFragments = prefixIonTypes.size() + suffixIonTypes.size() > 2;

        diagnosticFragmentMasses = toDoubles(parseFloats(diagnosticFragments, "[/,\\s]+"));
        double[] remainderMasses = toDoubles(parseFloats(remainderFragmentMasses, "[/,\\s]+"));
        // Set whatever the labile mode, but the remainder masses become ion types only when the
        // mode is not OFF.
        hasRemainderMasses = remainderMasses.length > 0;
        if (labileSearchMode != LabileSearchMode.OFF) {
            float[] yMasses = parseFloats(yTypeMasses, "[/,\\s]+");
            hasYType = yMasses.length > 0;
            extraMasses = toDoubles(yMasses);
            for (float yMass : yMasses) {
                // Each Y-type mass becomes one precursor ion type with code 10.
                precursorIonTypes.add(new FragmentIndex.IonType("Y", yMass, 10));
            }
            useExtraIons = !precursorIonTypes.isEmpty();
            for (double remainder : remainderMasses) {
                // Each remainder mass adds a "b~" type (code 4) to the prefix list and a "y~" type
                // (code 9) to the suffix list.
                prefixIonTypes.add(new FragmentIndex.IonType("b~", remainder, 4));
                suffixIonTypes.add(new FragmentIndex.IonType("y~", remainder, 9));
            }
        }

        if (!activationTypes.equalsIgnoreCase("all")) {
            for (String name : activationTypes.split("[,\\s]+")) {
                // Names must match a constant name in any case, such as "HCD,ETD". An unknown name
                // throws IllegalArgumentException.
                activationFilter.add(ActivationMethod.valueOf(name.toUpperCase(Locale.ROOT)));
            }
        }
        if (!analyzerTypes.equalsIgnoreCase("all")) {
            List<String> names = Arrays.asList("", "FTMS", "ITMS", "ASTMS");
            for (String name : analyzerTypes.split("[,\\s]+")) {
                // indexOf gives 1 for FTMS, 2 for ITMS and 3 for ASTMS; an unknown name gives -1.
                analyzerFilter.add((byte) names.indexOf(name.toUpperCase(Locale.ROOT)));
            }
        }

        // The value must hold at least one number: "none" or an empty value leaves the array
        // empty, and range[0] then throws ArrayIndexOutOfBoundsException.
        float[] range = parseFloats(removePrecursorRange, ",");
        removePrecursorRangeLow = range[0];
        removePrecursorRangeHigh = range[range.length - 1];

        if (!excludedScanListFile.isEmpty()) {
            try {
                // Read as UTF-8, one key per line; duplicate lines collapse in the set.
                for (String line : Files.readAllLines(Paths.get(excludedScanListFile))) {
                    if (!line.trim().isEmpty()) {
                        excludedKeys.add(line.trim());
                    }
                }
            } catch (IOException e) {
                // Turns the checked IOException into an unchecked exception, so load fails rather
                // than searching with no exclusions.
                throw new IllegalArgumentException("Could not read excluded_scan_list_file " + excludedScanListFile, e);
            }
        }

        // With unit 1, the tolerance is converted as ppm at m/z 1000: 20 gives a bin width of 0.02
        // Da. With any other unit the value is used as is.
        binWidth = fragTolUnit == 1 ? toDalton(fragTolValue) : fragTolValue;
        // The list's toString includes the maps in their own order: sorted for variableModParams
        // and file order for staticMods. Reordering add_ lines therefore changes the id. The
        // enzyme fields are hashed on top of the enzyme count.
        indexId = Arrays.asList(databaseName, decoyPrefix, fragmentIonSeries, ionSeriesDefinitions, yTypeMasses,
                remainderFragmentMasses, labileSearchMode, enzymes.size(), enzymeName, numEnzymeTermini, clipNTermM,
                digestMinLength, digestMaxLength, digestMassRangeLow, digestMassRangeHigh, maxVariableModsPerPeptide,
                maxVariableModsCombinations, allowMultipleVariableModsOnResidue, binWidth, variableModParams,
                staticMods, minPrefixLength, minSuffixLength).toString().hashCode()
                + Arrays.deepHashCode(enzymes.stream().map(z -> new Object[]{z.cut, z.noCut, z.senseC, z.missedCleavages}).toArray());
    }

    /**
     * The custom ion types of ion_series_definitions, "name terminus offset" entries separated by
     * ';', for example "b1 N 17.0265".
     */
    private FragmentIndex.IonType customIonType(String series) {
        // Re-split on each call. The first definition with exactly three tokens whose name
        // matches, case-sensitively, wins; any terminus other than "N" gives a C-terminal type.
        for (String definition : ionSeriesDefinitions.split(";")) {
            String[] parts = definition.trim().split("\\s+");
            if (parts.length == 3 && parts[0].equals(series)) {
                return new FragmentIndex.IonType(parts[0], Double.parseDouble(parts[2]), parts[1].equalsIgnoreCase("N"));
            }
        }
        // No match, including when ionSeriesDefinitions is empty, because "" splits into one
        // token.
        return null;
    }

    /**
     * A 256-slot site table: a residue letter X anywhere is stored at X, at the protein N- and
     * C-terminus at X - 32 and X + 32, at the peptide N- and C-terminus at X + 96 and X + 160. The
     * marks "[^", "]^", "n^" and "c^" put '^' at the slots 33, 97, 161 and 225.
     */
    static byte[] siteTable(String sites) {
        // Unmarked slots stay 0, so a nonzero byte means the residue or mark is allowed there.
        byte[] table = new byte[256];
        for (int i = 0; i < sites.length(); i++) {
            char c = sites.charAt(i);
            int offset;
            // A terminal mark applies only to the one character after it: "nQ" sets slot 'Q'+96 =
            // 177.
            if (c == '[' || c == ']' || c == 'n' || c == 'c') {
                offset = c == '[' ? -32 : c == ']' ? 32 : c == 'n' ? 96 : 160;
                if (++i >= sites.length()) {
                    // A mark at the very end of the string has nothing to apply to and is dropped.
                    break;
                }
                c = sites.charAt(i);
            } else {
                offset = 0;
            }
            if (c == '^') {
                // '^' shares the slot of residue A at that terminus, so "n^" and "nA" both write
                // slot 161. The later one in the string decides whether the slot holds '^' or 'A'.
                table['A' + offset] = '^';
            } else if (c == '*') {
                // '*' allows every capital letter at the current offset: "c*" fills slots 225 to
                // 250, within the 256-slot table.
                for (char aa = 'A'; aa <= 'Z'; aa++) {
                    table[aa + offset] = (byte) aa;
                }
            } else if (c >= 'A' && c <= 'Z') {
                // Lowercase letters other than the four marks, digits and other characters are
                // ignored.
                table[c + offset] = (byte) c;
            }
        }
        return table;
    }

    /**
     * mass_offset_file: one offset a line, "mass sites", where sites use the variable-mod notation
     * and may be left out to allow every residue.
     */
    private void loadDetailedOffsets() {
        List<String> names = new ArrayList<>();
        List<Float> masses = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(massOffsetFile))) {
                // A blank line splits to one empty token and is skipped below, as is a line
                // starting with '#'. Tokens after the second are ignored.
                String[] parts = line.trim().split("\\s+");
                if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                    continue;
                }
                float mass = Float.parseFloat(parts[0]);
                // No site token leaves sites null in the DetailedMod, while offsetTable gets the
                // all-residue table from "*".
                byte[] sites = parts.length > 1 ? siteTable(parts[1]) : null;
                detailedMods.add(new DetailedMod(mass, sites));
                // Key example: 79.96633 times 10000 rounds to 799663. Two lines with the same
                // rounded mass keep only the later table, but both stay in the lists.
                offsetTable.put(Math.round(mass * 10000), sites != null ? sites : siteTable("*"));
                // Keeps the whole trimmed line, sites included.
                names.add(line.trim());
                masses.add(mass);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read mass_offset_file " + massOffsetFile, e);
        }
        massOffsetsDetailed = names.toArray(new String[0]);
        // Replaces massOffsets in file order. A file with no entries leaves an empty array, and
        // withinMassDiff then never matches.
        massOffsets = new float[masses.size()];
        for (int i = 0; i < masses.size(); i++) {
            massOffsets[i] = masses.get(i);
        }
    }

    /**
     * The mass shifts of the N-terminal (true) or C-terminal (false) ion series that are searched.
     */
    public double[] massShifts(boolean nTerm) {
        // In labile mode these lists also hold the added b~ or y~ types.
        List<FragmentIndex.IonType> ions = nTerm ? prefixIonTypes : suffixIonTypes;
        double[] shifts = new double[ions.size()];
        for (int i = 0; i < shifts.length; i++) {
            shifts[i] = ions.get(i).massOffset;
        }
        return shifts;
    }

    /**
     * True when a delta mass lies inside the precursor window around one of the mass offsets and
     * isotope shifts.
     */
    public boolean withinMassDiff(float deltaMass) {
        // With unit 1 the bounds are ppm at m/z 1000, whatever the precursor mass: -20 and 20 give
        // a fixed window of -0.02 to 0.02 Da.
        float low = precursorMassUnits == 1 ? (float) toDalton(precursorMassLower) : precursorMassLower;
        float high = precursorMassUnits == 1 ? (float) toDalton(precursorMassUpper) : precursorMassUpper;
        for (float offset : massOffsets) {
            for (float shift : baseShifts) {
                // Tries every offset with every isotope shift and stops at the first hit. Example:
                // deltaMass 1.01 with offset 0 and shift 1.0033548 gives diff 0.0066, which is
                // inside ±0.02, so the result is true.
                float diff = deltaMass - offset - shift;
                if (diff >= low && diff <= high) {
                    return true;
                }
            }
        }
        return false;
    }

    public static float roundTo(double value, int decimals) {
        // Example: roundTo(1.23456, 2) scales to 123.456, Math.round gives 123, and the result is
        // 1.23. Halves round up.
        double scale = Math.pow(10, decimals);
        return (float) (Math.round(value * scale) / scale);
    }

    /**
     * A tolerance in Da as ppm at m/z 1000.
     */
    public static double toPpm(double dalton) {
        // The inverse of toDalton: 0.02 Da gives 20.
        return dalton * 1000;
    }

    /**
     * A tolerance in ppm as Da at m/z 1000.
     */
    public static double toDalton(double ppm) {
        // 20 ppm gives 0.02 Da.
        return ppm / 1000;
    }

    /**
     * MS1 scans and empty filters let everything through.
     */
    public static boolean isActivationAllowed(List<ActivationMethod> allowed, ActivationMethod method, int msLevel) {
        // An empty allowed list means no filter; see activationFilter.
        return msLevel < 2 || allowed.isEmpty() || allowed.contains(method);
    }

    public static boolean isAnalyzerAllowed(List<Byte> allowed, byte analyzer, int msLevel) {
        // Same rule as isActivationAllowed, for the analyzer indices in analyzerFilter; the byte
        // is boxed to Byte for contains.
        return msLevel < 2 || allowed.isEmpty() || allowed.contains(analyzer);
    }

    /**
     * True when a mass lies within 0.01 Da of a whole number of isotope spacings (PsmPicker).
     */
    public boolean isNearIsotope(float mass) {
        // Divides by the spacing and rounds to the nearest whole count. 2.0067 gives a count of 2
        // and a remainder near 0, so true. 0.5 gives a count of 0, leaving 0.5, so false. A mass
        // of 0 is true.
        return Math.abs(mass - Math.round(mass / ISOTOPE_SPACING) * ISOTOPE_SPACING) < 0.01f;
    }
}
