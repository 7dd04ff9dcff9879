// Stand-in for the outside glycan library (umich.ms.glyco), written for this project.
package umich.ms.glyco;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the glycan definition files. All are plain text: one entry a line, fields separated by
 * spaces or tabs, '#' starts a comment, blank lines are skipped. Residue names are matched exactly,
 * or failing that ignoring case. Errors throw IllegalArgumentException naming the file and line.
 *
 * <pre>
 * residues  (glyco_residues_path):  name  mass  [alias ...]
 *     HexNAc  203.07937  HN
 * mods      (glyco_mods_path):      name  base-residue  mass-delta  [alias ...]
 *     Phospho-Hex  Hex  79.96633
 * glycans   (glycan_db):            one composition a line, Name(count)...
 *     HexNAc(2)Hex(5)
 * oxonium   (glyco_oxonium_path):   residue  composition  mass-offset  found-factor  missing-factor  expected-intensity
 *     NeuAc  NeuAc(1)  -18.010565  5.0  0.3  0
 * </pre>
 * A mod defines a new residue of mass base + delta; it may build on an earlier mod. The glycan
 * database may also be given inline in place of a path: compositions separated by newlines, commas
 * or semicolons. An oxonium ion's m/z is its residue masses + offset + proton; it is expected for
 * candidates holding the listed residue and all residues of its composition. Expected intensity
 * is in the spectrum's intensity units (percent of base peak), 0 when unknown.
 *
 * A blank residues path means the built-in residues {@link #DEFAULT_RESIDUES}; a blank mods,
 * glycan or oxonium entry means none.
 */
public class GlycanParser {

    /** Used when no residue file is given. */
    static final String DEFAULT_RESIDUES =
            "HexNAc 203.07937 HN\n" +
            "Hex    162.05282 H\n" +
            "Fuc    146.05791 dHex F\n" +
            "NeuAc  291.09542 NA\n" +
            "NeuGc  307.09033 NG\n";

    private static final Pattern PART = Pattern.compile("([^\\s(),;#]+)\\((\\d+)\\)");
    private static final Pattern COMPOSITION = Pattern.compile("(?:[^\\s(),;#]+\\(\\d+\\))+");

    /** Residues and modified residues, by name and by alias. */
    public static HashMap<String, GlycanResidue> parseGlycanResiduesAndMods(String residuesPath, String modsPath) {
        HashMap<String, GlycanResidue> map = new HashMap<>();
        boolean builtIn = isBlank(residuesPath);
        List<String> lines = builtIn ? Arrays.asList(DEFAULT_RESIDUES.split("\n")) : readLines(residuesPath);
        String source = builtIn ? "built-in residues" : residuesPath;
        int order = 0;
        for (int i = 0; i < lines.size(); i++) {
            String[] f = fields(lines.get(i));
            if (f.length == 0) continue;
            if (f.length < 2) throw error(source, i, "expected: name mass [alias ...]");
            GlycanResidue r = new GlycanResidue(f[0], number(f[1], source, i), order++);
            register(map, r, f, 2, source, i);
        }
        if (!isBlank(modsPath)) {
            lines = readLines(modsPath);
            for (int i = 0; i < lines.size(); i++) {
                String[] f = fields(lines.get(i));
                if (f.length == 0) continue;
                if (f.length < 3) throw error(modsPath, i, "expected: name base-residue mass-delta [alias ...]");
                GlycanResidue base = find(map, f[1]);
                if (base == null) throw error(modsPath, i, "unknown residue " + f[1]);
                GlycanResidue r = new GlycanResidue(f[0], base.mass + number(f[2], modsPath, i), order++);
                register(map, r, f, 3, modsPath, i);
            }
        }
        return map;
    }

    /**
     * Glycan compositions, from a file if the string names one, otherwise from the string itself.
     * Entries whose counts are all zero come back with an empty composition.
     */
    public static ArrayList<Glycan> parseGlycanDatabaseString(String database, HashMap<String, GlycanResidue> residues) {
        ArrayList<Glycan> glycans = new ArrayList<>();
        if (isBlank(database)) return glycans;
        boolean isFile = new File(database.trim()).isFile();
        String source = isFile ? database.trim() : "inline glycan list (not a file; entries count as lines)";
        List<String> lines = isFile ? readLines(source) : Arrays.asList(database.split("[\\n,;]"));
        for (int i = 0; i < lines.size(); i++) {
            String entry = stripComment(lines.get(i)).replaceAll("\\s+", "");
            if (entry.isEmpty()) continue;
            glycans.add(new Glycan(parseComposition(entry, residues, source, i)));
        }
        return glycans;
    }

    /**
     * Oxonium ions by residue. Each ion gets a random decoy mass shift (see GlycanCandidate),
     * drawn from random, so every decoy uses the same shifted ion.
     */
    public static HashMap<GlycanResidue, ArrayList<GlycanFragment>> parseOxoDB(
            String oxoniumPath, HashMap<String, GlycanResidue> residues, Random random) {
        HashMap<GlycanResidue, ArrayList<GlycanFragment>> map = new HashMap<>();
        if (isBlank(oxoniumPath)) return map;
        List<String> lines = readLines(oxoniumPath);
        for (int i = 0; i < lines.size(); i++) {
            String[] f = fields(lines.get(i));
            if (f.length == 0) continue;
            if (f.length != 6) throw error(oxoniumPath, i,
                    "expected: residue composition mass-offset found-factor missing-factor expected-intensity");
            GlycanResidue r = find(residues, f[0]);
            if (r == null) throw error(oxoniumPath, i, "unknown residue " + f[0]);
            TreeMap<GlycanResidue, Integer> composition = parseComposition(f[1], residues, oxoniumPath, i);
            double offset = number(f[2], oxoniumPath, i);
            double found = number(f[3], oxoniumPath, i);
            double missing = number(f[4], oxoniumPath, i);
            if (found <= 0 || missing <= 0) throw error(oxoniumPath, i, "factors must be above 0");
            String label = Glycan.toGlycanString(composition) + String.format("%+.4f", offset);
            GlycanFragment ion = new GlycanFragment(label, composition, Glycan.mass(composition) + offset,
                    number(f[5], oxoniumPath, i), new double[]{found, missing});
            ion.decoyShift = GlycanCandidate.decoyShift(random);
            map.computeIfAbsent(r, k -> new ArrayList<>()).add(ion);
        }
        return map;
    }

    /** Residue by exact name or alias, else ignoring case; null if none. */
    static GlycanResidue find(Map<String, GlycanResidue> residues, String name) {
        GlycanResidue r = residues.get(name);
        if (r != null) return r;
        for (Map.Entry<String, GlycanResidue> e : residues.entrySet())
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        return null;
    }

    private static TreeMap<GlycanResidue, Integer> parseComposition(String text, Map<String, GlycanResidue> residues,
                                                                    String source, int line) {
        if (!COMPOSITION.matcher(text).matches())
            throw error(source, line, "not a composition like HexNAc(2)Hex(5): " + text);
        TreeMap<GlycanResidue, Integer> composition = new TreeMap<>();
        Matcher m = PART.matcher(text);
        while (m.find()) {
            GlycanResidue r = find(residues, m.group(1));
            if (r == null) throw error(source, line, "unknown residue " + m.group(1));
            int n = Integer.parseInt(m.group(2));
            if (n > 0) composition.merge(r, n, Integer::sum);
        }
        return composition;
    }

    /** Adds r under its name (f[0]) and its aliases (f[aliasesFrom] on). */
    private static void register(HashMap<String, GlycanResidue> map, GlycanResidue r, String[] f, int aliasesFrom,
                                 String source, int line) {
        put(map, f[0], r, source, line);
        for (int k = aliasesFrom; k < f.length; k++) put(map, f[k], r, source, line);
    }

    private static void put(HashMap<String, GlycanResidue> map, String name, GlycanResidue r, String source, int line) {
        if (map.putIfAbsent(name, r) != null) throw error(source, line, "name defined twice: " + name);
    }

    private static List<String> readLines(String path) {
        try {
            return Files.readAllLines(new File(path.trim()).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read glycan file " + path, e);
        }
    }

    private static String stripComment(String line) {
        int hash = line.indexOf('#');
        return hash < 0 ? line : line.substring(0, hash);
    }

    private static String[] fields(String line) {
        String s = stripComment(line).trim();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    private static double number(String s, String source, int line) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw error(source, line, "not a number: " + s);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static IllegalArgumentException error(String source, int line, String message) {
        return new IllegalArgumentException(source + " line " + (line + 1) + ": " + message);
    }
}
