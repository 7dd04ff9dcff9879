/*
 * Holds one peptide-spectrum match. The constructor unpacks the hyperscore, matched ion count,
 * charge and peptide index from a ScanResult candidate key and derives the observed neutral
 * precursor mass. prepare() must run next to fill in the sequence, modification masses, delta
 * mass, flanking residues and localisation entry from the fragment index's peptide database. The
 * copy constructor lets rescoring change a copy while the arrays stay shared. compareTo sorts
 * lists best first by expect value, while compareScore ranks on fragment evidence alone.
 */
package edu.umich.andykong.msfragger;

import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

/**
 * One peptide-spectrum match, decoded from a candidate key (see ScanResult) against the fragment
 * index's peptides. Lists of matches sort best first.
 */
public class PeptideMatch implements Comparable<PeptideMatch> {

    /**
     * Kept so prepare() can decode the peptide after construction; resultsByKey is null when no
     * localisation map was built, which leaves localization null.
     */
    private final SearchParams params;
    private final FragmentIndex fragmentIndex;
    private final LongObjectHashMap<ScanResult.ResultData> resultsByKey;
    /**
     * prepare() adds the shift back to the observed m/z to rebuild the uncalibrated mass.
     */
    private final float precursorMzObserved;
    private final float mzShift;

    public long key;
    public int spectrumId;
    public float retentionTime;
    public byte charge;
    public int peptideIndex;
    public float hyperscore;
    public int matchedIons;
    public double expectValue;
    public String sequence;
    public float[] residueMods;
    public float nTermMod;
    public float cTermMod;
    public float peptideMass;
    public float precursorMass;
    public float uncalibratedMass;
    /**
     * The precursor delta mass: observed neutral mass minus the peptide's.
     */
    public float deltaMass;
    public int proteinIndex;
    public char prevAa;
    public char nextAa;
    public char nTermRes;
    public char cTermRes;
    public int modBits;
    /**
     * Set by prepare() when deltaMass lies within the precursor tolerance of any base shift.
     */
    public boolean unshifted;
    /**
     * Per residue: 1 where its modification mass differs from params.aaDiffs for that amino acid
     * by more than 1e-4, else 0.
     */
    public int[] residueFree;
    public ScanResult.ResultData localization;

    // MS1 evidence and rescoring features, set by the rescoring passes
    public float peakIntensity;
    public double ppmError;
    public float mobility;
    public int count;
    public double expectA = 1;
    // MS1 tracing (SpectrumMatcher, PsmPicker): the other two isotope fit values (default 1), the
    // retention-time bounds of the traced precursor peak, and the observed neutral mass after the
    // .ms1bin calibration (precursorMass when there is none)
    public double expectB = 1;
    public double expectC = 1;
    public float mobilityLow;
    public float mobilityHigh;
    public float calibratedMass;
    public float weightedAbsPpm;
    public float weightedRtDev;
    public float precursorRtDev;
    public float ionSeriesA;
    public float ionSeriesB;

    public PeptideMatch(int scanNum, float precursorMz, int charge, long key, float retentionTime, float mzShift,
                        boolean fromPrecursorPeak, SearchParams params, FragmentIndex fragmentIndex,
                        LongObjectHashMap<ScanResult.ResultData> resultsByKey, int scanIndex, float intensity) {
        this.params = params;
        this.fragmentIndex = fragmentIndex;
        this.resultsByKey = resultsByKey;
        this.precursorMzObserved = precursorMz;
        this.mzShift = mzShift;
        this.key = key;
        this.spectrumId = scanNum;
        this.retentionTime = retentionTime;
        // The key keeps three charge bits; a stored 0 falls back to the charge argument.
        int keyCharge = ScanResult.chargeOf(key);
        this.charge = (byte) (keyCharge > 0 ? keyCharge : charge);
        this.peptideIndex = ScanResult.peptideOf(key);
        this.hyperscore = ScanResult.scoreOf(key);
        this.matchedIons = ScanResult.matchedIonsOf(key);
        // Neutral mass is (m/z minus a proton) times the charge, so m/z 500 at charge 2 gives 2 ×
        // (500 − PROTON).
        this.precursorMass = (precursorMz - SearchParams.PROTON) * this.charge;
    }

    /**
     * A copy of other with every field (PsmPicker rescores copies); the arrays are shared.
     */
    public PeptideMatch(PeptideMatch other) {
        this.params = other.params;
        this.fragmentIndex = other.fragmentIndex;
        this.resultsByKey = other.resultsByKey;
        this.precursorMzObserved = other.precursorMzObserved;
        this.mzShift = other.mzShift;
        key = other.key;
        spectrumId = other.spectrumId;
        retentionTime = other.retentionTime;
        charge = other.charge;
        peptideIndex = other.peptideIndex;
        hyperscore = other.hyperscore;
        matchedIons = other.matchedIons;
        expectValue = other.expectValue;
        sequence = other.sequence;
        residueMods = other.residueMods;
        nTermMod = other.nTermMod;
        cTermMod = other.cTermMod;
        peptideMass = other.peptideMass;
        precursorMass = other.precursorMass;
        uncalibratedMass = other.uncalibratedMass;
        deltaMass = other.deltaMass;
        proteinIndex = other.proteinIndex;
        prevAa = other.prevAa;
        nextAa = other.nextAa;
        nTermRes = other.nTermRes;
        cTermRes = other.cTermRes;
        modBits = other.modBits;
        unshifted = other.unshifted;
        residueFree = other.residueFree;
        localization = other.localization;
        peakIntensity = other.peakIntensity;
        ppmError = other.ppmError;
        mobility = other.mobility;
        count = other.count;
        expectA = other.expectA;
        expectB = other.expectB;
        expectC = other.expectC;
        mobilityLow = other.mobilityLow;
        mobilityHigh = other.mobilityHigh;
        calibratedMass = other.calibratedMass;
        weightedAbsPpm = other.weightedAbsPpm;
        weightedRtDev = other.weightedRtDev;
        precursorRtDev = other.precursorRtDev;
        ionSeriesA = other.ionSeriesA;
        ionSeriesB = other.ionSeriesB;
    }

    /**
     * Decodes the peptide: sequence, mods, masses, flanking residues, and the localisation data.
     */
    public void prepare() {
        PeptideDatabase peptides = fragmentIndex.peptides;
        // The peptide code packs the length and the modification-combination index; offset points
        // at the peptide's first residue in the shared residue array.
        int offset = peptides.offsets[peptideIndex];
        byte length = FragmentCounter.lengthOf(peptides.codes[peptideIndex]);
        int modCode = FragmentCounter.modIndexOf(peptides.codes[peptideIndex]);
        sequence = peptides.sequenceOf(peptideIndex);
        residueMods = new float[length];
        residueFree = new int[length];
        float[] allMods = peptides.modMasses.residueMassesFor(offset, length, peptides.residues, modCode);
        float[] ends = peptides.modMasses.terminalMods(offset, length, peptides.residues, modCode);
        nTermMod = ends[0];
        cTermMod = ends[1];
        // Terminal mods are taken off the first and last residue masses, so residueMods holds
        // residue mods only; a one-residue peptide loses both from index 0.
        for (int i = 0; i < length; i++) {
            residueMods[i] = allMods[i] - (i == 0 ? nTermMod : 0) - (i == length - 1 ? cTermMod : 0);
            residueFree[i] = Math.abs(residueMods[i] - params.aaDiffs[sequence.charAt(i)]) > 1e-4 ? 1 : 0;
        }
        peptideMass = peptides.masses[peptideIndex];
        // Peptide masses are stored without water, so a precursor of 1000.0 Da against a peptide
        // mass of 981.99 Da gives a delta near 0.
        deltaMass = precursorMass - (peptideMass + SearchParams.WATER);
        // Stays 0 when there was no m/z shift; otherwise it is the neutral mass at the observed
        // m/z plus the shift.
        uncalibratedMass = mzShift == 0 ? 0 : (precursorMzObserved + mzShift - SearchParams.PROTON) * charge;
        proteinIndex = peptides.proteinOffsets[peptideIndex];
        // A lowercase 'm' before the peptide is kept in nTermRes but reported as 'M' in prevAa.
        nTermRes = peptides.residueBefore(proteinIndex);
        prevAa = nTermRes == 'm' ? 'M' : nTermRes;
        cTermRes = peptides.nextAt(proteinIndex + length);
        nextAa = cTermRes;
        modBits = peptides.modMasses.modBits(modCode);
        // Units 1 means ppm of the precursor mass: 10 ppm at 2000 Da gives 0.02 Da; otherwise
        // precursorTol is in Da.
        double tolerance = params.precursorTolUnits == 1 ? precursorMass * params.precursorTol * 1e-6 : params.precursorTol;
        for (float shift : params.baseShifts) {
            unshifted |= Math.abs(deltaMass - shift) <= tolerance;
        }
        localization = resultsByKey == null ? null : resultsByKey.get(key);
    }

    /**
     * The number of theoretical fragment ions: every cleavage of every searched ion series.
     */
    public int totalIons() {
        // A peptide of length L has L − 1 cleavage sites; length 10 with one prefix and one suffix
        // series gives 9 × 2 = 18. Needs sequence from prepare().
        return (sequence.length() - 1) * (params.prefixIonTypes.size() + params.suffixIonTypes.size());
    }

    /**
     * Ranks by fragment score alone: higher hyperscore, then more matched ions. Above 0 when
     * other ranks ahead, 0 on a tie (PsmPicker).
     */
    public int compareScore(PeptideMatch other) {
        // Arguments are swapped so that the higher score comes out negative and sorts first.
        int c = Float.compare(other.hyperscore, hyperscore);
        return c != 0 ? c : Integer.compare(other.matchedIons, matchedIons);
    }

    /**
     * Best first: lower expect, then higher hyperscore, then sequence.
     */
    @Override
    public int compareTo(PeptideMatch other) {
        // Ties fall to the higher hyperscore, then to sequence order only when both sequences are
        // set; otherwise the tie stays 0.
        int c = Double.compare(expectValue, other.expectValue);
        if (c == 0) {
            c = Float.compare(other.hyperscore, hyperscore);
        }
        if (c == 0 && sequence != null && other.sequence != null) {
            c = sequence.compareTo(other.sequence);
        }
        return c;
    }
}
