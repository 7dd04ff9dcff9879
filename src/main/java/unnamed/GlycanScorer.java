package unnamed;

import edu.umich.andykong.msfragger.SearchParams;
import edu.umich.andykong.msfragger.ScanRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import umich.ms.glyco.Glycan;
import umich.ms.glyco.GlycanCandidate;
import umich.ms.glyco.GlycanFragment;
import umich.ms.glyco.GlycanParser;
import umich.ms.glyco.GlycanResidue;

public class GlycanScorer {

    /**
     * Class for storing data about glycans that match MS2 spectra
     */
    public static class GlycanMatch {
        public String name;
        public float mass;
        public float score;

        public GlycanMatch(String name_, float mass_, float score_) {
            name = name_;
            mass = mass_;
            score = score_;
        }
    }

    private final SearchParams settings;
    private final ArrayList<GlycanCandidate> candidates;
    private final HashMap<String, GlycanResidue> residueMap;
    private final HashMap<GlycanResidue, ArrayList<GlycanFragment>> oxoniumFragmentMap;
    private final Random random;
    private final float massTolerance;

    // offsets, in C13 isotope spacings, tried around each precursor
    private static final Integer[] isotopeOffsets = new Integer[]{0, 1, 2};


    /**
     * Initialize PSM scorer with search settings
     *
     * @param settings
     * Search settings/parameters
     */
    public GlycanScorer(SearchParams settings) {
        this.settings = settings;

        // Read in glycan residues and modifications
        residueMap = GlycanParser.parseGlycanResiduesAndMods(settings.glycoResiduesPath, settings.glycoModsPath);

        // Read in list of glycans to consider
        ArrayList<Glycan> glycans = GlycanParser.parseGlycanDatabaseString(settings.glycanDatabase, residueMap);

        // Unseeded, and passed to both parseOxoDB and candidate building.
        random = new Random();

        // Read in glycan B-ions to consider
        oxoniumFragmentMap = GlycanParser.parseOxoDB(settings.glycoOxoniumPath, residueMap, random);

        // Must follow the residue, random and oxonium assignments, since buildCandidates reads
        // those fields.
        candidates = buildCandidates(glycans, settings.labileSearchMode == SearchParams.LabileSearchMode.NGLYCAN);

        // Define mass tolerance for spectrum processing
        if (settings.fragTolUnit == 1) {
            massTolerance = (float) SearchParams.toDalton(settings.fragTolValue);
        } else {
            massTolerance = (float) settings.fragTolValue;
        }
    }


    /**
     * Check if glycans on this spectrum might match a known, potential glycan on this peptide.
     * Takes the spectrum being processed and the masses of the candidate PSM.
     *
     * @param spec Spectrum to match
     * @param peptideMass Mass added to each Y-fragment neutral mass
     * @param deltaMass Mass delta that glycan candidates are matched against
     * @return Glycan match with name, mass and score, or null if none
     */
    public GlycanMatch matchSpectrum(ScanRecord spec, double peptideMass, double deltaMass) {
        // Deltas strictly between -1.5 and 3.5 are not searched and return null; the bounds
        // themselves are.
        if (deltaMass < 3.5 && deltaMass > -1.5) return null;
        GlycanMatch glycanMatch = null;

        // Check if there are plausible glycan candidates for the precursor mass
        // within the defined mass tolerance
        ArrayList<GlycanCandidate> topGlycans = findCandidates(peptideMass, deltaMass, candidates, isotopeOffsets);

        // Find best match if any glycan candidates were found
        if (!topGlycans.isEmpty()) {

            // Look for glycan fragments and oxonium fragments in each of the plausible candidates
            for (GlycanCandidate g : topGlycans) {
                // Normal glycan Y-fragments, intensities summed over fragment charge states
                for (GlycanFragment f : g.Yfragments.values()) {
                    // Charges 1 through spec.charge - 1; a charge-1 spectrum checks no
                    // Y-fragments.
                    for (int j = 1; j < spec.charge; j++) {
                        // Proton mass added per charge, e.g. neutralMass 1000, peptideMass 1500,
                        // j = 2: (2500 + 2.0145528) / 2 = 1251.0072764.
                        double fragmentMZ = (f.neutralMass + peptideMass + (j * 1.0072764f)) / j;
                        int index = SpectrumSearcher.findMaxIndex(spec.peakMz, spec.peakIntensities, (float) fragmentMZ, massTolerance);
                        // Adds, so intensity builds up across charge states and on top of any
                        // earlier value.
                        if (index > -1) f.foundIntensity += spec.peakIntensities[index];
                    }
                }

                // Oxonium fragments at charge 1
                for (GlycanFragment f : g.oxoniumFragments.values()) {
                    int index = SpectrumSearcher.findMaxIndex(spec.peakMz, spec.peakIntensities, (float) (f.neutralMass + 1.0072764158248901), massTolerance);
                    // Assigns rather than adds, so only the last lookup for a fragment counts.
                    if (index > -1) f.foundIntensity = spec.peakIntensities[index];
                }
            }

            // A single pass: each candidate is scored against the current champion, and a negative
            // score means it wins. Pair scores need not be transitive, so the winner can depend on
            // list order.
            int champion = 0;
            double[] pairScores = new double[topGlycans.size()];

            // Find best glycan match using pairwise log odds scoring;
            // champion is best match by pairwise score
            for (int i = 1; i < topGlycans.size(); i++) {
                double pairScore = pairScore(topGlycans.get(champion), topGlycans.get(i), deltaMass);
                if (pairScore < 0) {
                    champion = i;
                    // Stored as a magnitude, so pairScores holds margins, not signs.
                    pairScores[i] = -1D * pairScore;
                } else {
                    pairScores[i] = pairScore;
                }
            }

            // Candidates before the final champion are rescored against it; those after it keep
            // the score against whichever champion they met.
            for (int i = 0; i < champion; i++) {
                pairScores[i] = pairScore(topGlycans.get(champion), topGlycans.get(i), deltaMass);
            }

            // Walk pairwise scores in ascending order
            double minScore = -1000D;
            for (int i = 0; i < pairScores.length; i++) {
                double nextScore = 1000D;
                int nextIndex = 0;
                for (int j = 0; j < pairScores.length; j++) {
                    if (pairScores[j] < nextScore && pairScores[j] > minScore) {
                        nextScore = pairScores[j];
                        nextIndex = j;
                    }
                }
                minScore = pairScores[nextIndex];
            }

            // Calculate single-composition glycan match score
            double matchScore = singleScore(topGlycans.get(champion), deltaMass, 0.005D, 0D);

            // Save glycan match to record for potential inclusion with search results
            GlycanCandidate g = topGlycans.get(champion);
            // Decoys keep their composition string under a DECOY_ prefix.
            String glycanName = g.isDecoy ? "DECOY_" + Glycan.toGlycanString(g.composition) : Glycan.toGlycanString(g.composition);
            glycanMatch = new GlycanMatch(glycanName, (float)g.mass, (float)matchScore);
        }

        return glycanMatch;
    }


    /**
     * Find glycan candidates in precursor tolerance window
     *
     * @param peptideMass Mass added to the delta to get the full precursor mass
     * @param deltaMass Mass delta to match
     * @param candidates Full glycan candidate list to search
     * @param isotopeOffsets Array of isotope offsets to consider
     * @return ArrayList of GlycanCandidate objects in designated mass window
     */
    private ArrayList<GlycanCandidate> findCandidates(double peptideMass, double deltaMass, ArrayList<GlycanCandidate> candidates, Integer[] isotopeOffsets) {
        ArrayList<GlycanCandidate> sublist = new ArrayList<>();

        for (int isotopeOffset : isotopeOffsets) {
            // Worked example in ppm: delta 2000, added mass 1000, offset 0 and bounds of 20 ppm
            // give neutral 3000 and a window of ±0.06, so candidate masses 1999.94 to 2000.06
            // pass. Offset 1 shifts the window down by 1.0033548.
            double neutralMass = deltaMass - (1.0033548f * isotopeOffset) + peptideMass;
            double minMass, maxMass;

            if (settings.precursorMassUnits == 1) {
                // The lower bound is taken as an absolute value in both units, so -20 and 20 give
                // the same window; the Dalton upper bound is applied as given.
                minMass = (neutralMass - neutralMass * 0.000001D * Math.abs(settings.precursorMassLower)) - peptideMass;
                maxMass = (neutralMass + neutralMass * 0.000001D * Math.abs(settings.precursorMassUpper)) - peptideMass;
            } else {
                minMass = (neutralMass - Math.abs(settings.precursorMassLower)) - peptideMass;
                maxMass = (neutralMass + settings.precursorMassUpper) - peptideMass;
            }

            for (GlycanCandidate candidate : candidates) {
                if (candidate.mass >= minMass && candidate.mass <= maxMass) {
                    // A candidate inside several offset windows is added once per window.
                    sublist.add(GlycanCandidate.copyCandidate(candidate, residueMap));
                }
            }
        }

        return sublist;
    }


    /**
     * Convert list of glycans to GlycanCandidate objects, skipping duplicates
     *
     * @param glycanList ArrayList of glycans to convert
     * @param isNglycan True if searching in N-glycan mode
     * @return ArrayList of GlycanCandidate objects for scoring
     */
    private ArrayList<GlycanCandidate> buildCandidates(ArrayList<Glycan> glycanList, boolean isNglycan) {
        HashMap<String, Boolean> seenCompositions = new HashMap<>();
        ArrayList<GlycanCandidate> candidates = new ArrayList<>();

        // convert each glycan to an actual glycan candidate object
        for (Glycan glycanComposition : glycanList) {
            // Glycans with an empty composition are skipped.
            if (glycanComposition.composition.isEmpty()) continue;

            GlycanCandidate n = GlycanCandidate.initGlycanCandidate(
                    glycanComposition.composition, 0.0D, false, residueMap, isNglycan, random, oxoniumFragmentMap);

            // Duplicates are detected by toString(); the first glycan with a given string is kept.
            String seenSequence = n.toString();

            if (!seenCompositions.containsKey(seenSequence)) {
                candidates.add(n);
                seenCompositions.put(seenSequence, true);
            }
        }

        return candidates;
    }


    /**
     * Calculate pairwise score for a given glycan against another candidate,
     * including mass error, oxonium ion, and Y-ion match evidence, as a sum of log odds ratios.
     *
     * @param a Candidate to score
     * @param b Candidate to score against
     * @param mz Mass delta being matched
     * @return Pairwise glycan match score
     */
    private double pairScore(GlycanCandidate a, GlycanCandidate b, double mz) {
        double score = 0D; // log, so 0 = 1

        // Score all Y-ions that *one* of the candidates should have but the other one doesn't
        score += fragmentPairScore(a, b);

        // Score all oxonium/B-ions that *one* of the candidates should have but the other one doesn't
        score += oxoniumPairScore(a, b);

        score += massErrorPairScore(a, b, mz);

        return score;
    }


    /**
     * Checks if one or the other glycan should have good Y-ion support while the other should not.
     * Counts the number of found/missing fragments for each, then calculates a log odds score
     * from the rule probabilities of found and missing ions.
     *
     * @param a First glycan candidate to compare
     * @param b Second glycan candidate to compare
     * @return Pairwise Y-fragment score for candidate a, promoting alternative b
     */
    private double fragmentPairScore(GlycanCandidate a, GlycanCandidate b) {
        double score = 0D;  // Log, so 0 = 1
        int foundInA = 0;
        int unfoundInA = 0;
        int foundInB = 0;
        int unfoundInB = 0;

        // check diff ions for candidate compound A / alternative B
        for (GlycanFragment f : a.Yfragments.values()) {
            // Only fragments the other candidate does not allow are counted.
            if (!f.isAllowedFragment(b, residueMap)) {
                if (f.foundIntensity > 0) {
                    foundInA++;
                } else {
                    unfoundInA++;
                }
            }
        }

        // check diff ions for alternative compound B/ candidate A
        for (GlycanFragment f : b.Yfragments.values()) {
            if (!f.isAllowedFragment(a, residueMap)) {
                if (f.foundIntensity > 0) {
                    foundInB++;
                } else {
                    unfoundInB++;
                }
            }
        }

        // score = sqrt(n)*log(probability) for found and unfound ions of a, minus the same for b
        double unfoundA = (a.Yfragments.values().iterator().next()).ruleProbabilities[1];
        double unfoundB = (b.Yfragments.values().iterator().next()).ruleProbabilities[1];
        double foundA = (a.Yfragments.values().iterator().next()).ruleProbabilities[0];
        double foundB = (b.Yfragments.values().iterator().next()).ruleProbabilities[0];
        // Counts are damped by a square root: 4 found ions at probability 2 add 2 × ln 2 ≈ 1.386.
        // A positive total favours a.
        score += (Math.sqrt(foundInA) * Math.log(foundA)) - (Math.sqrt(foundInB) * Math.log(foundB)) +
                (Math.sqrt(unfoundInA) * Math.log(unfoundA)) - (Math.sqrt(unfoundInB) * Math.log(unfoundB));

        return score;
    }
    

    /**
     * Scores oxonium ions that only one of the two glycans allows: log likelihood of found/missing
     * ions of candidate a, minus the same for candidate b.
     *
     * @param a Candidate A to compare
     * @param b Candidate B to compare
     * @return Log-scaled ratio indicating how much a is favored/disfavored relative to b
     */
    private double oxoniumPairScore(GlycanCandidate a, GlycanCandidate b) {
        double possibleSetScore = 0D;

        for (GlycanFragment f : a.oxoniumFragments.values()) {
            if (!f.isAllowedFragment(b, residueMap)) {
                if (f.foundIntensity > 0) {
                    double c = intensityRatio(f);
                    // With the floor in intensityRatio, this term is never below log(1) = 0.
                    possibleSetScore += Math.log(f.ruleProbabilities[0] * c);
                } else {
                    possibleSetScore += Math.log(f.ruleProbabilities[1]);
                }
            }
        }

        for (GlycanFragment f : b.oxoniumFragments.values()) {
            if (!f.isAllowedFragment(a, residueMap)) {
                if (f.foundIntensity > 0) {
                    double c = intensityRatio(f);
                    possibleSetScore -= Math.log(f.ruleProbabilities[0] * c);
                } else {
                    possibleSetScore -= Math.log(f.ruleProbabilities[1]);
                }
            }
        }

        return possibleSetScore;
    }


    // Log ratio of isotope-error penalties plus log ratio of mass errors of b versus a
    private double massErrorPairScore(GlycanCandidate a, GlycanCandidate b, double mz) {
        int a_errorrounded = Math.round((float) (mz - a.mass));
        int b_errorrounded = Math.round((float) (mz - b.mass));
        // Positive when b's rounded isotope error has the smaller factor: a at 0 and b at 1 give
        // ln(1 / 0.95) ≈ 0.051. Only rounded errors -2 to 4 have an entry.
        double poissonRatio = rulePenalties.get(a_errorrounded) / rulePenalties.get(b_errorrounded);

        // Floor on the residual error so a near-exact match does not make the ratio explode:
        // massTolerance 20 and mz 2000 give 20 × 0.01 × 2000 × 1e-6 = 0.0004.
        double minError = (massTolerance * .01D) * mz * 0.000001;
        double a_mzerror = mz - a.mass - (a_errorrounded * 1.0033548f);
        // Clamping replaces the sign as well; only the magnitude matters in the ratio below.
        if (Math.abs(a_mzerror) < minError) a_mzerror = minError;

        double b_mzerror = mz - b.mass - (b_errorrounded * 1.0033548f);
        if (Math.abs(b_mzerror) < minError) b_mzerror = minError;

        // Larger when b's residual is bigger, so a positive log favours a.
        double mzgaussScore = Math.abs(b_mzerror / a_mzerror);

        return (Math.log(poissonRatio) + Math.log(mzgaussScore));
    }


    /**
     * Calculates raw API score for found/not found oxonium/Y ions and mass error,
     * as sum of log-likelihood ratios, for a single candidate.
     *
     * @param c Target composition candidate to score
     * @param mz Mass delta being matched
     * @param tolerance Scale for the mass error
     * @param offset Offset subtracted from the mass error
     * @return Raw API score for a single match
     */
    private double singleScore(GlycanCandidate c, double mz, double tolerance, double offset) {
        double apiScore = 0D;

        // check Y-fragment evidence
        apiScore += fragmentScore(c);

        // check oxonium fragment evidence
        apiScore += oxoniumScore(c);

        // obtain mass error score
        apiScore += massErrorScore(c, mz, tolerance, offset);

        return apiScore;
    }


    // check Y-fragment evidence
    private double fragmentScore(GlycanCandidate c) {
        double matchChance = 0D;
        int found = 0;
        int unfound = 0;
        // Same first-fragment probabilities and non-empty precondition as in fragmentPairScore.
        double foundAmplification = (c.Yfragments.values().iterator().next()).ruleProbabilities[0];
        double unfoundAmplification = (c.Yfragments.values().iterator().next()).ruleProbabilities[1];

        for (GlycanFragment f : c.Yfragments.values()) {
            if (f.foundIntensity > 0) {
                found++;
            } else {
                unfound++;
            }
        }

        matchChance += (Math.sqrt(found) * Math.log(foundAmplification)) +
                (Math.sqrt(unfound) * Math.log(unfoundAmplification));

        return matchChance;
    }


    // check oxonium fragment evidence
    private double oxoniumScore(GlycanCandidate c) {
        double matchChance = 0D;

        for (GlycanFragment f : c.oxoniumFragments.values()) {
            if (f.foundIntensity > 0) {
                double ratio = intensityRatio(f);
                matchChance += Math.log(f.ruleProbabilities[0] * ratio);
            } else {
                matchChance += Math.log(f.ruleProbabilities[1]);
            }
        }

        return matchChance;
    }


    /**
     * Mass error score from the isotope-error penalty and the scaled remaining mass error
     *
     * @param c Glycan candidate to score
     * @param mz Mass delta being matched
     * @param tolerance Scale for the mass error
     * @param offset Offset subtracted from the mass error
     * @return Mass error score
     */
    private double massErrorScore(GlycanCandidate c, double mz, double tolerance, double offset) {
        double matchChance = 0D;

        int errorrounded = Math.round((float) (mz - c.mass));
        // Relative to offset 0, whose factor is the largest, so this term is zero or negative: an
        // offset of 2 gives ln 0.5 ≈ -0.693.
        matchChance += Math.log(rulePenalties.get(errorrounded) / rulePenalties.get(0));

        double actualError = ((mz - c.mass - (errorrounded * 1.0033548f)) - offset) / tolerance;
        // An error of 0.0025 Da at tolerance 0.005 gives 0.5 and ln(5 / 0.5) ≈ 2.303; an exact
        // zero error gives positive infinity.
        matchChance += Math.log(5D / Math.abs((actualError)));

        return matchChance;
    }


    /**
     * return oxonium intensity factor, = found intensity / expected intensity
     * or 1 if no expected intensity is known
     *
     * @param f Oxonium GlycanFragment to check
     * @return Corrective factor to add to likelihood ratio based on observed versus predicted intensity
     */
    private double intensityRatio(GlycanFragment f) {
        double c = 1D;

        // With no expected intensity the factor stays 1.
        if (f.expectedIntensity > 0) {
            c = f.foundIntensity / f.expectedIntensity;
            // Flooring the ratio at 1 / p0 keeps log(p0 × c) at or above zero, so a found oxonium
            // ion never lowers the score.
            double capFact = 1D / f.ruleProbabilities[0];  // lower bound for the ratio
            if (c < capFact) c = capFact;
        }

        return c;
    }


    /**
     *  Scaling factors by rounded mass error.
     */
    private static final HashMap<Integer, Double> rulePenalties = new HashMap<>();
    static {
        // Keys -2 to 4 only; the factor peaks at 0 and falls off faster below it than above.
        rulePenalties.put(-2, 0.125D);
        rulePenalties.put(-1, 0.25D);
        rulePenalties.put(0, 1D);
        rulePenalties.put(1, 0.95D);
        rulePenalties.put(2, 0.5D);
        rulePenalties.put(3, 0.25D);
        rulePenalties.put(4, 0.125D);
    }
}
