/*
 * Runs as a worker thread that takes scan requests from a shared queue, searches each spectrum and
 * appends a SpectrumResult to a second shared queue. search optionally reduces and calibrates the
 * peaks, scores candidates through ScoreFactory and builds PeptideMatch objects from reverse and
 * forward scores, skipping forward states already seen in reverse. It then computes expect values,
 * drops duplicate peptides, filters rejected matches and emits up to topN ranked hits. Each hit
 * carries fragment ions that generateTags finds by walking cumulative prefix and suffix masses and
 * picking peaks with findMaxIndex. run keeps polling until another thread calls stop.
 */
package unnamed;

import edu.umich.andykong.msfragger.AminoAcidMasses;
import edu.umich.andykong.msfragger.FragmentCounter;
import edu.umich.andykong.msfragger.PeakProcessor;
import edu.umich.andykong.msfragger.PeptideMatch;
import edu.umich.andykong.msfragger.ResultWriter;
import edu.umich.andykong.msfragger.ScanResult;
import edu.umich.andykong.msfragger.ScoreFactory;
import edu.umich.andykong.msfragger.SearchParams;
import edu.umich.andykong.msfragger.SpectrumFileProcessor;
import edu.umich.andykong.msfragger.ToleranceCalibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SpectrumSearcher implements Runnable {
	private final SearchParams params;
	private final ScoreFactory scoreFactory;
	private final ConcurrentLinkedQueue<ScanRequest> requests;
	private final ConcurrentLinkedQueue<SpectrumResult> results;
	/**
	 * Both tolerances come from the single fragTolValue: fragTolUnit 1 treats it as ppm and
	 * converts it to Dalton, and any other unit treats it as Dalton and converts it to ppm.
	 */
	private final float fragmentTolPpm, fragmentTolDa;
	private final double[] prefixIonShifts, suffixIonShifts;
	private final GlycanScorer scorer;
	/**
	 * Volatile, so that a stop() call from another thread is seen by the polling loop in run.
	 */
	private volatile boolean stopped = false;

	public SpectrumSearcher(SearchParams params, ScoreFactory scoreFactory, ConcurrentLinkedQueue<ScanRequest> requests,
			ConcurrentLinkedQueue<SpectrumResult> results) {
		this.params = params;
		this.scoreFactory = scoreFactory;
		this.requests = requests;
		this.results = results;
		// Each shift in these arrays starts one prefix or suffix ion series in generateTags.
		prefixIonShifts = params.massShifts(true);
		suffixIonShifts = params.massShifts(false);
		// Built only when glycoRts is set, and search calls it only under the same flag, so a null
		// scorer is never used.
		scorer = params.glycoRts ? new GlycanScorer(params) : null;
		if (params.fragTolUnit == 1)
			fragmentTolPpm = (float) params.fragTolValue;
		else
			fragmentTolPpm = (float) SearchParams.toPpm(params.fragTolValue);
		if (params.fragTolUnit == 1)
			fragmentTolDa = (float) SearchParams.toDalton(params.fragTolValue);
		else
			fragmentTolDa = (float) params.fragTolValue;
	}

	public SpectrumResult search(ScanRequest request) {
		if (params.deisotope > 0) {
			// Keeps the 3000 most intense peaks when precursorMode is positive and 1000 otherwise
			// before reducing them.
			PeakProcessor.PeakArrays trace = PeakProcessor.keepTopPeaks(request.scan.peakMz, request.scan.peakIntensities, params.precursorMode > 0 ? 3000 : 1000);
			PeakProcessor.PeakArrays[] traces = PeakProcessor.reducePeaks(params.deisotope, trace.mz, trace.intensities, fragmentTolPpm, (byte) 6,
					new float[] {
							0.05f, 0.1f, 0.2f, 0.4f, 0.6f
					},
					new float[] {
							0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f
					}, 5.0, request.scan.charge, params.useMs2Trace, true, false);
			// Overwrites the request's peak arrays, so calibration, glycan matching and ion
			// generation later in search all see the reduced peaks.
			request.scan.peakMz = traces[0].mz;
			request.scan.peakIntensities = traces[0].intensities;
		}
		if (params.calibrateTolerance)
			ToleranceCalibrator.calibrate(request.scan, (float) Math.max(0.005, 0.5 * fragmentTolDa));
		ScanResult scan = SpectrumFileProcessor.createResult(params, scoreFactory, request.scan);
		if (scan.topScores.size == 0) // no candidates
			return SpectrumResult.newBuilder().setScanNumber(request.scan.scanNum).setStatus(2).build();
		// The integer division truncates, so a high word of 100 gives 0 and returns status 2,
		// while 256 gives 2 and continues.
		if ((int) (scan.topScores.bestKey() >> 32) / 128 < 1.0f) // best candidate below threshold
			return SpectrumResult.newBuilder().setScanNumber(request.scan.scanNum).setStatus(2).build();
		scan.finalizeScores();

		ArrayList<PeptideMatch> results = new ArrayList<PeptideMatch>();
		HashSet<Long> reverseMatches = new HashSet<Long>(); // ignore forward matches that are already matched in reverse
		if (scan.secondaryScores != null)
			while (scan.secondaryScores.size > 0) {
				// Reverse matches come first so their states are recorded before the forward queue
				// is drained.
				long state = scan.secondaryScores.poll();
				results.add(new PeptideMatch(scan.scanNum, scan.precursorMz, scan.charge, state, scan.retentionTime, scan.mzShift, true, params,
						scoreFactory.index, scan.resultsByKey,
						0, 0));
				reverseMatches.add(state);
			}
		while (scan.topScores.size > 0) {
			long state = scan.topScores.poll();
			if (reverseMatches.contains(state))
				continue; // omit forward match
			results.add(new PeptideMatch(scan.scanNum, scan.precursorMz, scan.charge, state, scan.retentionTime, scan.mzShift, false, params,
					scoreFactory.index,
					scan.resultsByKey, 0, 0));
		}
		for (PeptideMatch result : results) {
			result.prepare();
			// The expect value depends on whether any modification bit is set on the match.
			result.expectValue = scan.expect(result.hyperscore, FragmentCounter.countBits(result.modBits) > 0, result.unshifted);
		}

		// drop duplicate peptides when reporting multiple peptides
		if (params.topN > 1 && results.size() > 1) {
			ArrayList<PeptideMatch> forRemoval = new ArrayList<PeptideMatch>(results.size() - 1);
			// Sorting first means that of two equal matches, the one that sorts earlier is kept
			// and the later one is removed.
			Collections.sort(results); // sort results
			for (int i = 1; i < results.size(); i++) {
				PeptideMatch p = results.get(i);
				for (int j = 0; j < i; j++) {
					// for all earlier matches, check peptide and error vector
					PeptideMatch o = results.get(j);
					boolean eq = false;
					// Matches count as equal only when matched ions, charge, peptide mass (within
					// 0.0001), hyperscore (within 1e-06) and sequence agree, and then every
					// residue modification must agree within 0.0001.
					if (p.matchedIons == o.matchedIons && p.charge == o.charge && Math.abs(p.peptideMass - o.peptideMass) < 0.0001
							&& Math.abs(p.hyperscore - o.hyperscore) < 1e-06 && p.sequence.contentEquals(o.sequence)) {
						eq = true;
						for (int k = 0; k < p.residueMods.length; k++) {
							if (Math.abs(p.residueMods[k] - o.residueMods[k]) > 0.0001f) {
								eq = false;
								break;
							}
						}
					}
					// if we have the same peptide and error vector as some result, remove it (weak duplicate)
					// only once, i.e. break cycle -- duplicates are possible
					if (eq) {
						forRemoval.add(p);
						break;
					}
				}
			}
			// Removing after the scan keeps the indices used by the loops above stable.
			results.removeAll(forRemoval); // this time we remove all at once
		}

		// final postfilter for rejecting bad results
		ArrayList<PeptideMatch> res = new ArrayList<PeptideMatch>();
		for (PeptideMatch result : results) {
			if (ResultWriter.isRejected(result, params.maxExpect, params.minMatched)) {
				// do not report some of the badest results
			} else
				res.add(result);
		}
		Collections.sort(res);
		SpectrumResult.Builder sr = SpectrumResult.newBuilder();
		// Rank is one-based and the list stops at topN even when more matches pass the filter.
		for (int i = 0; i < res.size() && i < params.topN; i++) {
			PeptideMatch result = res.get(i);
			float score = scan.expect(result.hyperscore, FragmentCounter.countBits(result.modBits) > 0, result.unshifted);
			// The index mass plus hydrogen and hydroxyl masses gives the neutral peptide mass.
			float peptideMass = scoreFactory.index.peptides.masses[result.peptideIndex] + 1.007825f + 17.002739f;
			// The mass error is NaN, not a number, whenever precursorMode is positive.
			float massError = params.precursorMode > 0 ? Float.NaN : result.precursorMass - peptideMass;
			String protein = scoreFactory.index.peptides.proteins.nameAt(result.proteinIndex);
			GlycanScorer.GlycanMatch glycan = null;
			if (params.glycoRts)
				glycan = scorer.matchSpectrum(request.scan, peptideMass, massError);
			float nextScore = 0;
			// nextScore is the hyperscore of the next ranked match, and stays 0 for the last one.
			if (i < res.size() - 1) {
				PeptideMatch o = res.get(i + 1);
				if (o != null)
					nextScore = o.hyperscore;
			}
			PsmHit.Builder psm = PsmHit.newBuilder()
					.setRank(i + 1)
					.setMass(result.hyperscore)
					.setScore(score)
					.setPeptide(result.sequence)
					.setDeltaMass(massError)
					.setStart(result.nTermMod)
					.setEnd(result.cTermMod)
					.setCharge(result.charge)
					.setCalcMass((result.peptideMass + 1.007825f + 17.002739f) / result.charge + 1.0072764f)
					.setDecoy(protein.startsWith(params.decoyPrefix))
					.setProtein(protein)
					.setNextScore(nextScore)
					.setIsotope(result.matchedIons)
					.setGlycanCount(result.totalIons());
			for (float me : result.residueMods)
				psm = psm.addMassError(me);
			// create ions from resulted peptide
			for (FragmentIon ion : generateTags(result.sequence, result.residueMods, result.nTermMod, result.cTermMod, params.maxFragCharge,
					request.scan.peakMz, request.scan.peakIntensities))
				psm = psm.addIon(ion);
			if (glycan != null)
				psm = psm.setGlycanName(glycan.name).setGlycanMass(glycan.mass).setGlycanScore(glycan.score);
			sr = sr.addHit(psm.build());
		}
		// Status 0 is set even when every match was rejected, in which case the result has no
		// hits.
		sr = sr.setStatus(0).setScanNumber(request.scan.scanNum);
		return sr.build();
	}

	@Override
	public void run() {
		ScanRequest r;
		while (!stopped) {
			r = requests.poll();
			if (r == null) {
				try {
					// Sleeping 1 ms on an empty queue keeps the loop from spinning at full CPU.
					Thread.sleep(1);
				} catch (Exception e) {
					System.err.println("Something was wrong in waiting for the scan requests: " + e.getMessage());
				}
			} else {
				try {
					SpectrumResult result = search(r);
					results.add(result);
				} catch (Exception e) {
					System.err.println(
							"Something was wrong in search spectrum " + r.scan.scanNum + " in real time: " + e.getMessage());
				}
			}
		}
	}

	public void stop() {
		stopped = true;
	}

	private List<FragmentIon> generateTags(String peptide, float[] modifications, float startMass, float endMass, int maxCharge, float[] spectrumMzs,
			float[] spectrumIntensities) {
		char[] acids = peptide.toCharArray();
		List<FragmentIon> ions = new ArrayList<FragmentIon>(peptide.length() * 2);
		// For each prefix shift, the mass grows one residue at a time over all but the last
		// residue, so ion index i + 1 covers the first i + 1 residues.
		for (double start : prefixIonShifts) {
			float current = (float) (startMass + start);
			for (int i = 0; i < acids.length - 1; i++) {
				// Residue masses are looked up by letter offset from 'A', and modifications needs
				// an entry for every residue.
				current += AminoAcidMasses.residueMasses[acids[i] - 'A'] + modifications[i];
				for (int charge = 1; charge <= maxCharge; charge++) {
					// Each charge state is searched at current / charge plus one proton mass.
					int top = findMaxIndex(spectrumMzs, spectrumIntensities, current / charge + 1.0072764f, fragmentTolDa);
					if (top >= 0) {
						FragmentIon.Builder ion = FragmentIon.newBuilder()
								.setMz(spectrumMzs[top])
								.setIntensity(spectrumIntensities[top])
								.setType(1)
								.setIndex(i + 1)
								.setCharge(charge);
						// The first residue's mass shift also includes the terminal mass, so a
						// terminal modification shows on ion 1.
						if (i == 0)
							ion = ion.setHasMod(startMass + modifications[i] > 0).setMassShift(startMass + modifications[i]);
						else
							ion = ion.setHasMod(modifications[i] > 0).setMassShift(modifications[i]);
						ions.add(ion.build());
					}
				}
			}
		}
		for (double start : suffixIonShifts) {
			float current = (float) (endMass + start);
			// Suffix ions grow from the last residue down to index 1, so for a 5-residue peptide i
			// = 4 gives ion index 1.
			for (int i = acids.length - 1; i > 0; i--) {
				current += AminoAcidMasses.residueMasses[acids[i] - 'A'] + modifications[i];
				for (int charge = 1; charge <= maxCharge; charge++) {
					int top = findMaxIndex(spectrumMzs, spectrumIntensities,
							current / charge + 1.0072764f, fragmentTolDa);
					if (top >= 0) {
						FragmentIon.Builder ion = FragmentIon.newBuilder()
								.setMz(spectrumMzs[top])
								.setIntensity(spectrumIntensities[top])
								.setType(2)
								.setIndex(acids.length - i)
								.setCharge(charge);
						// The last residue carries the C-terminal mass in its reported shift, as
						// the first residue does for prefix ions.
						if (i == acids.length - 1)
							ion = ion.setHasMod(endMass + modifications[i] > 0).setMassShift(endMass + modifications[i]);
						else
							ion = ion.setHasMod(modifications[i] > 0).setMassShift(modifications[i]);
						ions.add(ion.build());
					}
				}
			}
		}
		return ions;
	}

	/**
	 * values must be sorted ascending for the binary searches. It returns the most intense index
	 * in [i1, i2), or -1 when no peak in that range has positive intensity.
	 */
	public static int findMaxIndex(float[] values, float[] intensities, float v, float tolerance) {
		int i1 = java.util.Arrays.binarySearch(values, v - tolerance);
		int i2 = java.util.Arrays.binarySearch(values, v + tolerance);
		// A negative result encodes the insertion point, so -i1 - 1 is the first value above v -
		// tolerance.
		if (i1 < 0) // find the index of first mass in tolerance range
			i1 = -i1 - 1;
		// For values {99, 100, 101}, v 100 and tolerance 0.5, searching 100.5 returns -3, so i2 =
		// 2 and the range is [1, 2).
		if (i2 < 0)
			i2 = Math.min(values.length, -i2 - 1);
		// Starting at 0 means zero-intensity peaks are never chosen.
		float maxi = 0; // search for the most intensive peak
		int maxii = -1;
		for (int i = i1; i < i2; i++)
			if (intensities[i] > maxi) {
				maxi = intensities[i];
				maxii = i;
			}
		return maxii;
	}
}
