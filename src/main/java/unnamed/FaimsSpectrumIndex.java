package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Ints;
import com.google.common.primitives.UnsignedLongs;

import edu.umich.andykong.msfragger.ScanRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.collections.api.tuple.primitive.IntFloatPair;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;

import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;

public class FaimsSpectrumIndex {

	// bins per m/z unit, derived from the ppm tolerance and the largest m/z
	private final double binScale;

	private final ScanRecord[][] spectraByCv;
	private final int threadCount;
	private final long[][][] binIndex;
	private double maxMz;

	public final int[] cvs;
	public final long[][] frameSpectra;
	private final int[] ms1FrameIds;

	/**
	 * binScale comes from the largest m/z over all spectra and is shared by every CV. Each CV gets
	 * its own bin index.
	 */
	public FaimsSpectrumIndex(
			ExecutorService executorService,
			int threadCount,
			ScanRecord[] spectra,
			double ppmTolerance,
			boolean disposeSpectraAfterIndexing) {
		
		this.threadCount = threadCount;
		NavigableSet<Integer> cvSet = new TreeSet<>();
		Multimap<Integer, ScanRecord> multimap = TreeMultimap.create();
		for (ScanRecord s : spectra) {
			for (float j : s.peakMz)
				if (j > maxMz)
					maxMz = j;
			cvSet.add(s.compensationVoltage);
			multimap.put(s.compensationVoltage, s);
		}
		// The bin width in m/z is ppmTolerance * maxMz * 1e-6 * 2.02, so one bin spans more than
		// twice the tolerance even at the largest m/z, and an m/z offset within tolerance, in 1/256
		// of a bin, stays within +-127 and fits a signed byte. For example, 10 ppm with maxMz 2000
		// gives a width of 0.0404, so binScale is about 24.75.
		this.binScale = (float) (1.0 / (ppmTolerance * maxMz * 1e-6 * 2.02));

		this.cvs = Ints.toArray(cvSet);
		// The match methods find a CV with binarySearch on cvs, so it must stay sorted.
		Arrays.sort(this.cvs);
		this.binIndex = new long[this.cvs.length][][];
		this.spectraByCv = new ScanRecord[this.cvs.length][];
		for (int i = 0; i < this.cvs.length; i++) {
			this.spectraByCv[i] = multimap
					.get(this.cvs[i])
					.toArray(new ScanRecord[] {});
			buildIndex(executorService, i, disposeSpectraAfterIndexing);
		}
		
		this.frameSpectra = null;
		this.ms1FrameIds = null;
	}


	/**
	 * This constructor fills only frameSpectra and ms1FrameIds. All per-CV structures stay null,
	 * so only matchFrame can be used on such an instance.
	 */
	public FaimsSpectrumIndex(ExecutorService executorService, String dPath, int threadCount) {
		this.binScale = 0;
		this.spectraByCv = null;
		this.threadCount = threadCount;
		this.binIndex = null;
		this.cvs = null;
		
		// Read in frame infos first
		BrukerTdfFileBase btf;
		try {
			btf = new BrukerTdfFileBase(dPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_AS_ONE_SCAN, 1);
			List<FrameInfo> frameInfos = btf.readFrameInfos();
			btf.close();
			// Record all the frame ids for MS1 runs
			List<Integer> lis = new ArrayList<>();
			for (FrameInfo fi : frameInfos) {
				if (fi.getMsLevel() == 1)
					lis.add(fi.getFrameId());
			}
			this.ms1FrameIds = Ints.toArray(lis);
			Arrays.parallelSort(this.ms1FrameIds);
			// Read MS1 spectra			
			this.frameSpectra = readSpectra(executorService, dPath, frameInfos, this.ms1FrameIds);
			
		} catch (Throwable e) {
			throw sneakyThrow(e);
		} 
	}
		
	private long[][] readSpectra(ExecutorService executorService, String dPath, List<FrameInfo> frameInfos, int[] ms1FrameIds) {
		try {
		// The result is indexed directly by frame id, so its length is the largest MS1 id + 1.
		// This needs ms1FrameIds sorted and non-empty. Frames with no kept peaks stay null.
		long[][] result = new long[ms1FrameIds[ms1FrameIds.length-1]+1][];
		
		LongAdder progress = new LongAdder();
		List<Future<Map<Integer, long[]>>> futures = new ArrayList<>();
		
		// Read in all spectra
		int batchSize = 512;
		// Each worker thread opens its own reader, keyed by Thread. All readers are closed only
		// after every future has completed.
		ConcurrentHashMap<Thread, BrukerTdfFileBase> bases = new ConcurrentHashMap<>();
		
		// Break up the parsing in to multiple batches for multi-threaded reading
		for (List<FrameInfo> items : Lists.partition(frameInfos, batchSize)) {
			futures.add(executorService.submit(() -> {
				BrukerTdfFileBase btfThr = bases.computeIfAbsent(Thread.currentThread(), (thread) -> {
					BrukerTdfFileBase threadBase;
					try {
						threadBase = new BrukerTdfFileBase(dPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_AS_ONE_SCAN, 1);
					} catch (Exception e) {
						synchronized (System.out) {
							System.err.println("Could not load " + dPath);
							e.printStackTrace(System.out);
							System.exit(1);
						}
						return null;
					}
					return threadBase;
				});
				// prep the frame id -> peaks map
				Map<Integer, long[]> frameSpecMap = new HashMap<>();
				for (FrameInfo fi : items) {
					if (fi.getMsLevel() != 1)
						continue;
					
					progress.increment();
					ISpectrum spec;
					try {
						spec = btfThr.readRawSpectrum(fi.getFrameId());
						// Check contents
						if (spec.getMZs().length != spec.getIntensities().length
								|| spec.getIntensities().length != spec.getIMs().length
								|| spec.getMZs().length != spec.getIMs().length) {
							throw new Exception(
									String.format("The lengths of mz, intensity, or im are different: %d, %d, %d.",
											spec.getMZs().length, spec.getIntensities().length,
											spec.getIMs().length));
						}

						LongArrayList peaks = new LongArrayList((int) (spec.getMZs().length * 1.2));
						for (int i = 0; i < spec.getMZs().length; i++) {
							// Reduce the effect of noise peaks
							double mz = spec.getMZs()[i];
							double im = spec.getIMs()[i];
							double intensity = spec.getIntensities()[i];
							// Intensities below 1e-5 are dropped before packing, so they never
							// reach the frame arrays.
							if (intensity < 1e-5)
								continue;
							// Generate long map centroided mz, im, and intensities
							// The limit of mz is (2^29 - 1) * 1e-5 = 5368.70911;
							// the limit of im is (2^11 - 1) * 0.002 = 4.094;
							// the limit of intensity is (2^23 - 1) = 8388607;
							int centMobility = mobilityToIndex((float) im);
							long centMz = mzToKey(mz);
							// sanity checks
							if (centMobility > 2047)
								throw new Exception("ion mobility ("+im+") is larger than the maximum allowed value "+indexToMobility(2047)+".");
							if (centMz > 536870911)
								throw new Exception("mz ("+mz+") is larger than the maximum allowed value 5368.709110000001.");
							if (intensity > 8388607)
								throw new Exception("intensity ("+(int) Math.round(intensity)+") is larger than the maximum allowed value 8388607.");
							// The frame peak layout is m/z key in bits 35-63 (29 bits), mobility
							// index from bit 23, and rounded intensity in bits 0-22. The checks
							// above keep each field inside its bits; keys from m/z 2684.35456 set the
							// sign bit, so sorting the longs unsigned orders peaks by m/z key, which
							// lowerBoundMz depends on. For example, m/z 500.0 becomes key
							// 50000000.
							peaks.add(
									(centMz << 35) |
									((long) centMobility << 23) | 
									(int) Math.round(intensity));
						}

						if (!peaks.isEmpty()) {
							long[] lisArr = peaks.toArray();
							UnsignedLongs.sort(lisArr);
							frameSpecMap.put(fi.getFrameId(), lisArr);
						}
					} catch (Exception e) {
						System.err.println("Failed in reading frame " + fi.getFrameId() + ": " + e.getMessage());
						System.exit(1);
					}
				}
				return frameSpecMap;
			}));
		}
		
		System.out.print("\n\t\t");
		// Start a thread to show progress on reading
		final int total = ms1FrameIds.length;
		Thread progressThread = new Thread(()-> {
			long lastPct = 0;
			while (progress.sum() != total) {
				// Progress is measured in fifths, so this prints 20%, 40% and so on. The loop ends
				// when every MS1 frame has been counted.
				long pct = progress.sum() * 5 / total;
				if (pct > lastPct) {
					System.out.print(pct*2 + "0%...");
					lastPct = pct;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					System.err.println(e.getMessage());
					System.exit(1);
				}
			}
		});
		progressThread.start();
		
		// Wait for the parsing threads to finish; retrieve the finished spectra
		for (Future<Map<Integer, long[]>> f : futures) {
			Map<Integer, long[]> fInt = f.get();
			for (Map.Entry<Integer, long[]> entry : fInt.entrySet())
				result[entry.getKey()] = entry.getValue();
		}
		
		// Close all btf reader and their buffers
		for (BrukerTdfFileBase btf : bases.values())
			btf.close();
		
		// Wait for the progress meter thread
		progressThread.join();
		System.out.print("100% ");
		
		// ask for garbage collection
		System.gc();
		
		return result;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * This is a two-pass counting sort of all peaks of one CV into m/z bins. The first pass counts
	 * per task, the second pass writes into exactly sized arrays, so no locking is needed.
	 */
	private void buildIndex(final ExecutorService executorService, final int cvIndex, boolean disposeSpectrumAfterIndexing) {
		try {

		// The +1 keeps a peak at exactly maxMz inside the array, because floor(maxMz * binScale)
		// is the last bin.
		final int nBins = (int) (this.maxMz * this.binScale) + 1;

		// The task count is capped by the number of spectra, so every task gets at least one
		// spectrum.
		final int nt = Math.min(this.threadCount * 8, this.spectraByCv[cvIndex].length);

		final int[] totalCount = new int[nBins];
		final int[][] count = new int[nt][nBins];

		final List<Future<?>> countFuture = new ArrayList<>(nt);
		for (int n = 0; n < nt; n++) {
			final int nFin = n;
			Future<?> f = executorService.submit(() -> {
				// The multiplication is done in long so that nFin * length cannot overflow int.
				final int sta = (int) ((long) nFin * this.spectraByCv[cvIndex].length / nt);
				final int end = (int) ((long) (1 + nFin) * this.spectraByCv[cvIndex].length / nt);

				for (int i = sta; i < end; i++) {
					for (int j = 0; j < this.spectraByCv[cvIndex][i].peakMz.length; j++) {
						count[nFin][(int) (this.spectraByCv[cvIndex][i].peakMz[j] * this.binScale)]++;
					}
				}
			});
			countFuture.add(f);
		}
		for (Future<?> f : countFuture)
			f.get();

		// pref sum
		for (int i = 0; i < nBins; i++) {
			int cnt = 0;
			for (int n = 0; n < nt; n++) {
				int tmp = count[n][i];
				count[n][i] = cnt;
				cnt += tmp;
			}
			totalCount[i] = cnt;
		}

		// prepare binIndex containers
		this.binIndex[cvIndex] = new long[nBins][];
		for (int i = 0; i < nBins; i++) {
			// Empty bins stay null, and every lookup checks for null before reading.
			if (totalCount[i] == 0)
				this.binIndex[cvIndex][i] = null;
			else
				this.binIndex[cvIndex][i] = new long[totalCount[i]];
		}

		// actually fill in
		List<Future<?>> fillFuture = new ArrayList<>(nt);
		for (int n = 0; n < nt; n++) {
			final int nFin = n;
			Future<?> f = executorService.submit(() -> {
				
				final int sta = (int) ((long) nFin * this.spectraByCv[cvIndex].length / nt);
				final int end = (int) ((long) (1 + nFin) * this.spectraByCv[cvIndex].length / nt);

				for (int i = sta; i < end; i++) {
					for (int j = 0; j < this.spectraByCv[cvIndex][i].peakMz.length; j++) {
						final double mz = this.spectraByCv[cvIndex][i].peakMz[j];
						final int b = (int) (mz * this.binScale);
						final double remainder = (mz * this.binScale - b);
						// Each bin entry packs three fields: the top byte is the position inside
						// the bin in 1/256 steps, shifted by -128 so it fits a signed byte; bits
						// 32-55 are the spectrum index (at most 2^24 spectra per CV); the low 32
						// bits are the raw float intensity. For example, a remainder of 0.75 is
						// stored as 64.
						this.binIndex[cvIndex][b][count[nFin][b]] = (long) (remainder * 256 - 128) << 56 // 1 signed byte
								| (long) i << 32 // 3 unsigned bytes
								| Float.floatToRawIntBits(this.spectraByCv[cvIndex][i].peakIntensities[j]); // 4 bytes

						count[nFin][b]++;
					}
					// Only this task touches spectrum i, so its peaks can be cleared once its
					// entries are written. retentionTime is still needed afterwards by
					// lowerBoundIm.
					if (disposeSpectrumAfterIndexing)
						this.spectraByCv[cvIndex][i].clearPeaks(); // we don't need peaks anymore
				}
			});
			fillFuture.add(f);
		}
		for (Future<?> f : fillFuture)
			f.get();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * This searches retentionTime, which here holds the mobility value. It requires
	 * spectraByCv[cvIndex] to be ascending in that field, and that order comes from the
	 * TreeMultimap value ordering.
	 */
	private int lowerBoundIm(float im, int cvIndex) {
		int lo = 0, hi = this.spectraByCv[cvIndex].length;
		while (lo < hi) {
			int m = (lo+hi)/2;
			if (this.spectraByCv[cvIndex][m].retentionTime < im)
				lo = m+1;
			else
				hi = m;
		}
		return lo;
	}
	
	/**
	 * This is a lower bound on the spectrum index held in bits 32-55. It is valid only because bin
	 * entries are sorted by that index.
	 */
	private int lowerBoundPacked(long[] ll, int idx) {
		int lo = 0, hi = ll.length;
		while (lo < hi) {
			int m = (lo+hi)/2;
			if (((int) ((ll[m] >> 32) & 0xffffff)) < idx)
				lo = m+1;
			else
				hi = m;
		}
		return lo;
	}

	/**
	 * @param mzTol in ppm
	 * @param immTol in 1/K0
	 */
	private long[] gatherPeaks(double mzVal, float immVal, int cvIndex, double mzTol, float immTol) {
		int start = Math.max(0, lowerBoundIm(immVal - immTol, cvIndex));
		int end = Math.min(this.spectraByCv[cvIndex].length - 1, lowerBoundIm(immVal + immTol, cvIndex));
		int immIdx = lowerBoundIm(immVal, cvIndex);
		
		if (start >= end)
			return new long[0];
		
		// There is one slot per spectrum index, centred on immIdx. Slot (end-start) holds immIdx
		// itself.
		int arrLen = 2 * (end - start) + 1;
		long[] result = new long[arrLen];

		int minB = (int) (mzVal * (1 - mzTol * 1e-6) * this.binScale);
		int maxB = (int) (mzVal * (1 + mzTol * 1e-6) * this.binScale);
		
		// This is the tolerance in the same 1/256-bin units as mzOffset. For example, m/z 500 at
		// 10 ppm with binScale 50 gives 64.
		int mzRadius = (int) Math.ceil(mzVal * mzTol * 256 * 1e-6 * this.binScale);

		for (int b = minB; b <= maxB; b++) {

			if (b >= this.binIndex[cvIndex].length || this.binIndex[cvIndex][b] == null)
				continue;
			
			int remainder = (int) (256d * (mzVal * this.binScale - b));

			int range = lowerBoundPacked(this.binIndex[cvIndex][b], immIdx);
			int upper = range, lower = upper;
			int pos = upper-1; int pns = lower;
			while (pos >= 0) {
				if (pos >= binIndex[cvIndex][b].length) // skip if position is out of bound
					pos--;
				else {
					int specIdx = ((int) ((this.binIndex[cvIndex][b][pos] >> 32) & 0xffffff));

					if (specIdx > immIdx) { // if exceeded the spec idx range, then skip
						if (pos != 0) pos--; else break;
					} else if (Math.abs(specIdx - immIdx) > end - start) // if exceeded the im range, then break
						break;
					else {
						// Adding 128 back gives the stored position in 0..255. Subtracting the
						// query's position gives the distance in 1/256 of a bin, which can be
						// negative for a neighbouring bin.
						int mzOffset = ((int) (this.binIndex[cvIndex][b][pos] >> 56)) + 128 - remainder;
						
						// place a peak at mzOffset
						int pos0 = (end-start)-(immIdx-specIdx);
						if (Math.abs(mzOffset) <= mzRadius) {
							// An empty slot reads as 0.0f, so any positive intensity fills it.
							// After that, only a more intense peak from another bin replaces it.
							if (Float.intBitsToFloat((int) result[pos0]) < Float.intBitsToFloat((int) this.binIndex[cvIndex][b][pos]))
								result[pos0] = ((long) mzOffset << 56) | ((long) specIdx << 32) | ((int) (this.binIndex[cvIndex][b][pos]));
						}
						
						pos--;
					}
				}
			}
			while (pns < this.binIndex[cvIndex][b].length) {
				int specIdx = ((int) ((this.binIndex[cvIndex][b][pns] >> 32) & 0xffffff));

				if (specIdx < immIdx) { // if exceeded the spec idx range, then skip
					if (pns == binIndex[cvIndex][b].length-1) break; else pns++;
				} else if (specIdx - immIdx > end - start) // if exceeded the im range, then break
					break;
				else {
					int mzOffset = ((int) (this.binIndex[cvIndex][b][pns] >> 56)) + 128 - remainder;
					
					// place a peak at mzOffset
					int pos0 = (end-start)+(specIdx-immIdx);
					if (Math.abs(mzOffset) <= mzRadius) {
						if (Float.intBitsToFloat((int) result[pos0]) < Float.intBitsToFloat((int) this.binIndex[cvIndex][b][pns]))
							result[pos0] = ((long) mzOffset << 56) | ((long) specIdx << 32) | ((int) (this.binIndex[cvIndex][b][pns]));
					}
					
					pns++;
				}
			}
		}

		// prune the array size a bit
		int lower = 0, upper = result.length-1;
		for (int i = 0; i < result.length; i++) {
				// A slot counts as empty only when both its offset byte and its index bits are
				// zero. Empty slots get their spectrum index written in, so later mobility lookups
				// still have a position. Slots before index 0 move lower up, and the first slot
				// past the last spectrum sets upper.
				if (result[i] >> 56 != 0 || (int) (result[i] >> 32 & 0xffffff) != 0)
					continue;
				
				int rangeIdx = immIdx - (end - start) + i;
				
				// This is a trick to insert IM range information to the empty frames within the possible range.
				
				if (rangeIdx >= 0 && rangeIdx < spectraByCv[cvIndex].length) 
					result[i] = (result[i] & ~0xffffff00000000L) | (((rangeIdx & 0xffffffl) << 32));
				else if (rangeIdx >= 0) {
					upper = i-1;
					break;
				} else {
					lower = Math.max(i + 1, lower);
				}
		}
		
		if ((lower > 0 || upper < result.length) && lower < upper)
			result = Arrays.copyOfRange(result, lower, upper + 1);

		return result;
	}

	private PeakRange buildRange(double mzVal, float immVal, int cvIndex, 
			int immRadius, double mzTol, float immTol, int minNbrPeaks) {		

		// find the lower bound of this mz frame
		int immIdx = lowerBoundIm(immVal, cvIndex);
		
		int arrLen = 2*immRadius+1;
		long[] result = new long[arrLen];
		
		// find the start and end bins to search for.
		int minB = (int) (mzVal * (1 - mzTol * 1e-6) * this.binScale);
		int maxB = (int) (mzVal * (1 + mzTol * 1e-6) * this.binScale);
		
		int mzRadius = (int) Math.ceil(mzVal * mzTol * 256 * 1e-6 * this.binScale);

		for (int b = minB; b <= maxB; b++) {

			if (b >= this.binIndex[cvIndex].length || this.binIndex[cvIndex][b] == null)
				continue;
			
			// remainder is the decimal part
			int remainder = (int) (256d * (mzVal * this.binScale - b));

			int range = lowerBoundPacked(this.binIndex[cvIndex][b], immIdx);
			int upper = range, lower = upper;
			int pos = upper-1; int pns = lower;
			while (pos >= 0) {
				if (pos >= binIndex[cvIndex][b].length) // skip if position is out of bound
					pos--;
				else {
					int specIdx = ((int) ((this.binIndex[cvIndex][b][pos] >> 32) & 0xffffff));

					if (specIdx > immIdx) { // if exceeded the spec idx range, then skip
						if (pos != 0) pos--; else break;
					} else {
						if (immIdx - specIdx > immRadius) // if exceeded the im range, then break
							break;
						
						int mzOffset = ((int) (this.binIndex[cvIndex][b][pos] >> 56)) + 128 - remainder;
						
						// place a peak at mzOffset
						int pos0 = immRadius-(immIdx-specIdx);
						if (Math.abs(mzOffset) <= mzRadius) {
							if (Float.intBitsToFloat((int) result[pos0]) < Float.intBitsToFloat((int) this.binIndex[cvIndex][b][pos]))
								result[pos0] = ((long) mzOffset << 56) | ((long) specIdx << 32) | ((int) (this.binIndex[cvIndex][b][pos]));
						}
						
						pos--;
					}
				}
			}
			while (pns < this.binIndex[cvIndex][b].length) {
				int specIdx = ((int) ((this.binIndex[cvIndex][b][pns] >> 32) & 0xffffff));

				if (specIdx < immIdx) { // if exceeded the spec idx range, then skip
					if (pns == binIndex[cvIndex][b].length-1) break; else pns++;
				} else {
					if (specIdx - immIdx > immRadius) // if exceeded the im range, then break
						break;
					
					int mzOffset = ((int) (this.binIndex[cvIndex][b][pns] >> 56)) + 128 - remainder;
					
					// place a peak at mzOffset
					int pos0 = immRadius+(specIdx-immIdx);
					if (Math.abs(mzOffset) <= mzRadius) {
						if (Float.intBitsToFloat((int) result[pos0]) < Float.intBitsToFloat((int) this.binIndex[cvIndex][b][pns]))
							result[pos0] = ((long) mzOffset << 56) | ((long) specIdx << 32) | ((int) (this.binIndex[cvIndex][b][pns]));
					}
					
					pns++;
				}
			}
		}

		// prune the array size a bit
		int lower = 0, upper = result.length-1;
		for (int i = 0; i < result.length; i++) {
				if (result[i] >> 56 != 0 || (int) (result[i] >> 32 & 0xffffff) != 0)
					continue;
				
				int rangeIdx = immIdx - immRadius + i;
				if (rangeIdx >= 0 && rangeIdx < spectraByCv[cvIndex].length) 
					result[i] = (result[i] & ~0xffffff00000000L) | (((rangeIdx & 0xffffffl) << 32));
				else if (rangeIdx >= 0) {
					upper = i-1;
					break;
				} else {
					lower = Math.max(i + 1, lower);
				}
		}
		if (lower != 0 || upper != result.length)
			result = Arrays.copyOfRange(result, lower, upper + 1);
				
		if (result.length < minNbrPeaks)
			return null;

		// convert results to frames
		float[] acc = new float[result.length];
		float[] smo = new float[result.length];
		for (int i = 0; i < result.length; i++) {
			acc[i] = spectraByCv[cvIndex][(int) ((result[i] >> 32) & 0xffffff)].retentionTime;
			smo[i] = Float.intBitsToFloat((int) result[i]);
		}

		// interpolate the mobility values to have a smooth trace
		float[] acc2 = new float[acc.length];
		float[] smo2 = new float[acc.length];
		ScoreResult.interpolate(acc, smo, acc2, smo2);
		
		// smooth again
		smo2 = ScoreResult.smoothProfile(smo2);

		for (int i = 0; i < smo2.length; i++) {
			if (smo2[i] < 0f)
				smo2[i] = 0;
		}

		// locate the anchor and the tolerance window on the interpolated grid
		int anchorIdx = Arrays.binarySearch(acc2, immVal);
		if (anchorIdx < 0)
			anchorIdx = -1 * anchorIdx - 1;
		int anchor = Math.min(smo2.length - 1, anchorIdx);
		int lowIdx = Arrays.binarySearch(acc2, immVal - immTol);
		if (lowIdx < 0)
			lowIdx = -1 * lowIdx - 2;
		int highIdx = Arrays.binarySearch(acc2, immVal + immTol);
		if (highIdx < 0)
			highIdx = -1 * highIdx - 1;

		int[] bounds = findPeakBounds(smo2, anchor, lowIdx, highIdx);
		if (bounds == null)
			return null;

		// widen the mobility radius if the peak may extend beyond the gathered frames
		int[] specRange = mzRange(minB, maxB, this.binIndex[cvIndex]);
		// The search is retried with double the radius when the found peak reaches the edge of the
		// gathered frames but more indexed spectra exist past it. The radius runs 8, 16 and so on
		// up to 512, and a radius of 512 is never widened.
		if ((bounds[0] == -1 && ((int) (result[bounds[1]] >> 32) & 0xffffff) > specRange[0]
				&& ((int) (result[bounds[2] - 1] >> 32) & 0xffffff) < specRange[1]
				|| bounds[1] == 0 && ((int) (result[bounds[1]] >> 32) & 0xffffff) > specRange[0]
				|| bounds[2] == smo.length && ((int) (result[bounds[2] - 1] >> 32) & 0xffffff) < specRange[1])
				&& immRadius < 512)
			return buildRange(mzVal, immVal, cvIndex, 2 * immRadius, mzTol, immTol, minNbrPeaks);
		
		return new PeakRange(
				bounds[1],
				bounds[2]-1,
				result,
				acc,
				acc2,
				smo,
				smo2);
	}

	/**
	 * This returns {apex index, lower, upper exclusive}, or {-1, 0, length} when no local maximum
	 * was seen. It returns null when no apex lies strictly inside (lowerBound, upperBound), when
	 * the peak is at most two points wide, or when the anchor falls outside it.
	 */
	private static int[] findPeakBounds(float[] sig, int anchor, int lowerBound, int upperBound) {

		float[] derivative = new float[sig.length-1];
		for (int i = 0; i < sig.length-1; i++)
			derivative[i] = sig[i+1] - sig[i];
		
		int start = -1; int end = -1;
		IntFloatHashMap peakPos = new IntFloatHashMap();
		if (sig[anchor] > 0)
			peakPos.put(anchor, sig[anchor]);
		double lastPeak = sig[anchor];
		if (anchor <= derivative.length-4) {
		for (int i = anchor+1; i < derivative.length-1; i++) {
			if ((derivative[i-1] < 0 && derivative[i] >= 0)
					|| (derivative[i-1] <= 0 && derivative[i] > 0)) {
				
				// find the first minimum after this peak
				for (int j = i+1; j < derivative.length; j++) {
					if ((derivative[j-1] > 0 && derivative[j] <= 0)
								|| (derivative[j-1] >= 0 && derivative[j] < 0)) {
						// A valley splits off the region only when it is below half the smaller of
						// the two neighbouring maxima. Shallower dips are treated as part of one
						// peak.
						if (sig[i] < 0.5 * Math.min(lastPeak, sig[j]))
							end = i;
							
						break;
					}
				}
			} else if ((derivative[i-1] > 0 && derivative[i] <= 0)
					|| (derivative[i-1] >= 0 && derivative[i] < 0)){
				peakPos.put(i, sig[i]);
				lastPeak = sig[i];
			}
			if (end >= 0)
				break;
		}
		if (end < 0)
			end = sig.length-1;
		} else end = sig.length-1;
		
		if (anchor >= 4) {
			for (int i = anchor-1; i > 1; i--) {
				if ((derivative[i-1] < 0 && derivative[i] >= 0)
						|| (derivative[i-1] <= 0 && derivative[i] > 0)) {
					
					// find the first minimum behind this peak
					for (int j = i-1; j > 0; j--) {
						if ((derivative[j-1] > 0 && derivative[j] <= 0)
									|| (derivative[j-1] >= 0 && derivative[j] < 0)) {
							if (sig[i] < 0.5 * Math.min(lastPeak, sig[j]))
								start = i;
								
							break;
						}
					}
				} else if ((derivative[i-1] > 0 && derivative[i] <= 0)
						|| (derivative[i-1] >= 0 && derivative[i] < 0)){
					peakPos.put(i, sig[i]);
					lastPeak = sig[i];
				}
				if (start >= 0)
					break;
			}
			if (start < 0)
				start = 0;
		} else start = 0;
		
		// find the highest peak within the window
		int startIdx = -1; double startPeak = -1;
		if (!peakPos.isEmpty()) {
			for (IntFloatPair peak : peakPos.keyValuesView()) {
				if (peak.getTwo() > startPeak && peak.getOne() > lowerBound && peak.getOne() < upperBound) {
					startIdx = peak.getOne();
					startPeak = peak.getTwo();
				}
			}
			if (startIdx < 0)
				return null;

			// walk outwards from the apex until the signal drops below 1% of it
			double min = Math.min(startPeak * 1e-2, 1);
			
			int lower = start;
			int upper = end;
			for (int i = startIdx; i < end; i++) {
				if (sig[i] < min) {
					upper = i; break;
				}
			}
			for (int i = startIdx; i > start; i--)
				if (sig[i] < min) {
					lower = i; break;
				}

			lower = Math.max(lower, start);
			upper = Math.min(upper, end);

			if (upper - lower <= 1)
				return null;
			
			if (anchor < lower || anchor > upper) // anchor must lie within the peak
				return null;

			return new int[] {startIdx, lower, upper+1};
		}
		else
			return new int[] {-1, 0, sig.length};
	}

	/**
	 * Bins are ordered by spectrum index, so the first and last entry give the smallest and
	 * largest index. With no non-empty bin, the result stays {Integer.MAX_VALUE, -1}.
	 */
	private static int[] mzRange(int minB, int maxB, long[][] binIndex) {
		int minIndex = Integer.MAX_VALUE; int maxIndex = -1;
		for (int b = minB; b <= maxB; b++) {

			if (b >= binIndex.length || binIndex[b] == null)
				continue;
			
			if ((((int) (binIndex[b][0] >> 32)) & 0xffffff) < minIndex)
				minIndex = (((int) (binIndex[b][0] >> 32)) & 0xffffff);
			if ((((int) (binIndex[b][binIndex[b].length-1] >> 32)) & 0xffffff) > maxIndex)
				maxIndex = (((int) (binIndex[b][binIndex[b].length-1] >> 32)) & 0xffffff);
		}
		return new int[] {minIndex, maxIndex};
	}

	/**
	 * @param mz            mz value of interest
	 * @param im            initial 1/k0 value of interest
	 * @param cv            compensation voltage
	 * @param mzTol         tolerance of mz
	 * @param immTol        tolerance of 1/k0
	 * @param nbrPeaks      minimum number of MS1 peaks expected to be found
	 * @return score result
	 */
	public MatchResult matchResampled(
			double mz,
			float im,
			int cv,
			double mzTol,
			float immTol,
			int nbrPeaks) {
		
		// compute ion mobility range to look for
		// Based on the initial IM, generate a +- immTol window.
		// Then use binary search to find the peaks within this window.
		// Finally, pull out the various information

		int cvIndex = Arrays.binarySearch(this.cvs, cv);
		if (cvIndex < 0)	{
			System.err.println("\nCould not find the MS2 FAIMS CV "+cv+" from the MS1 or MS2 scans. Please check your data.");
			System.exit(1);
		}

		MatchResult result = new MatchResult();

		long[] packedPeaks = gatherPeaks(mz, im, cvIndex, mzTol, immTol);
		if (packedPeaks.length < nbrPeaks)
			return result;
		
		float[] imList = new float[packedPeaks.length];
		float[] intensityList = new float[packedPeaks.length];
		
		for (int i = 0; i < packedPeaks.length; i++) {
			imList[i] = this.spectraByCv[cvIndex][(int) ((packedPeaks[i]>>32) & 0xffffff)].retentionTime;
			intensityList[i] = Float.intBitsToFloat((int) packedPeaks[i]);
		}

		float[] acc = new float[imList.length];
		float[] smo = new float[intensityList.length];
		ScoreResult.interpolate(imList, intensityList, acc, smo);

		// filter the profile to try to find the peak borders
	    smo = ScoreResult.smooth(smo);
		for (int i = 0; i < smo.length; i++)
			if (smo[i] < 0)
				smo[i] = 0;

		// highest smoothed intensity within the window and lowest overall
		float absMax = -1;
		float absMin = Float.MAX_VALUE;

		// now that we have a reasonable estimate of the ion mobility values,
		// we can compute the conversion to/from index backwards
		final double slope = (acc.length-1) / (acc[acc.length-1] - acc[0]);
		
		int indexAnchor = Math.min(acc.length - 1, Math.max(0, (int) ((im-acc[0]) * slope)));
		int indexBottom = Math.max(0, (int) ((im-immTol-acc[0]) * slope));
		int indexTop = Math.min(acc.length - 1, (int) ((im+immTol-acc[0]) * slope));

		for (int i = indexBottom; i <= indexTop; i++)
			if (smo[i] > absMax)
				absMax = smo[i];

		for (int i = 0; i < smo.length; i++)
			if (smo[i] < absMin)
				absMin = smo[i];

		if (absMax < 0 || absMin < 0)
			return result;

		float absRel = 0.3f;

		// The valley threshold is 30% of the way from the lowest to the highest smoothed value.
		// For example, a minimum of 10 and a maximum of 100 give 37.
		float midMin = (absMax - absMin) * absRel + absMin;

		// idx_begin and idx_end are the index values for the peak boundaries
		float[] derivative = new float[smo.length - 1];
		for (int i = 0; i < smo.length - 1; i++)
			derivative[i] = smo[i + 1] - smo[i];

		int idx_begin = 0;
		int idx_end = smo.length - 1;
		// first local minimum below midMin after the anchor
		for (int i = indexAnchor; i < derivative.length - 1; i ++) {
			if (((derivative[i] <= 0 && derivative[i + 1] > 0)
					|| (derivative[i] < 0 && derivative[i + 1] >= 0))
					&& smo[i + 1] < midMin) {
				idx_end = i + 1;
				break;
			}
		}
		// last local minimum below midMin before the anchor
		for (int i = Math.min(derivative.length - 2, indexAnchor - 1); i >= 0; i --) {
			if (((derivative[i] <= 0 && derivative[i + 1] > 0)
					|| (derivative[i] < 0 && derivative[i + 1] >= 0))
					&& smo[i + 1] < midMin) {
				idx_begin = i + 1;
				break;
			}
		}

		if (idx_end - idx_begin + 1 < nbrPeaks) {
			return new MatchResult();
		}

		float myMax = -1; float myMaxImm = -1;
		for (int i = idx_begin; i <= idx_end; i++) {
			if (smo[i] > myMax) {
				myMax = smo[i];
				myMaxImm = acc[i];
			}
		}
		
		if (myMax <= 0 || Math.abs(myMaxImm-im) > immTol)
			return new MatchResult();

		// compute intensity-weighted ppm error
		double myMassErrorFactor = 256 * mz * binScale;
		double massErrorRaw = 0;
		double totalIntensity = 0;
		double totalIntensityNi = 0;
		for (int i = 0; i < intensityList.length; i ++) {
			// Continue if outside of the mobility range
			if (imList[i] < acc[idx_begin] || imList[i] > acc[idx_end])
				continue;
			
			totalIntensity += intensityList[i];
			massErrorRaw += (packedPeaks[i] >> 56) * intensityList[i];
			if (intensityList[i] > 1e-3)
				totalIntensityNi += 1;
		}
		
		if (totalIntensityNi < nbrPeaks)
			return new MatchResult();
		
		if (totalIntensity > 1e-5) {
			massErrorRaw /= totalIntensity;
			double myMassError = 1e6 * massErrorRaw / myMassErrorFactor;
			double myMass = mz * (1 + myMassError * 1e-6);
			return new MatchResult(
					(float) (myMax - (smo[idx_begin] + smo[idx_end]) * 0.5),
					myMass,
					myMassError,
					myMaxImm,
					acc[idx_begin],
					acc[idx_end]
					);
		} else
			return new MatchResult();
	}
	

	public MatchResult matchNearest(
			double mz,
			float im,
			int cv,
			double mzTol,
			float immTol,
			int nbrPeaks) {
		int cvIndex = Arrays.binarySearch(cvs, cv);
		if (cvIndex < 0)	{
			System.err.println("\nCould not find the MS2 FAIMS CV "+cv+" from the MS1 or MS2 scans. Please check your data.");
			System.exit(1);
		}

		long[] sig = gatherPeaks(mz, im, cvIndex, mzTol, immTol);
		
		if (sig.length < nbrPeaks)
			return new MatchResult();
				
		// convert to float arrays
		float[] ims = new float[sig.length];
		float[] ins = new float[sig.length];
		for (int i = 0; i < sig.length; i++) {
			ims[i] = this.spectraByCv[cvIndex][(int) ((sig[i] >> 32) & 0xffffff)].retentionTime;
			ins[i] = Float.intBitsToFloat((int) sig[i]);
		}
		
		int result = Arrays.binarySearch(ims, im);		
		if (result < 0)
			result = Math.min(ims.length-1, -1 * result - 1);
		
		if (Math.abs(ims[result]-im) > immTol)
			return new MatchResult();
		
		int lowerBound = 0;
		int upperBound = ims.length-1;
		for (int i = result; i < ims.length-1; i++) {
			if (ims[i] < im)
				continue;
			
			if (ims[i]-im >= immTol) {
				upperBound = i; break;
			}
			
			if (ins[i] < 1e-3 && ins[i+1] < 1e-3) {
				upperBound = i; break;
			}
		}
		
		for (int i = result-1; i > 0; i--) {
			if (ims[i] > im)
				continue;
			
			if (im-ims[i] >= immTol) {
				lowerBound = i; break;
			}
			
			if (ins[i] < 1e-3 && ins[i-1] < 1e-3) {
				lowerBound = i; break;
			}
		}
		
		double totalIntensity = 0;
		double massError = 0;
		int nN = 0;
		float maxIntensity = 0;
		float thatIm = 0;
		for (int i = lowerBound; i <= upperBound; i++) {
			if (ins[i] > 1e-3f) {
				totalIntensity += ins[i];
				massError += (sig[i] >> 56) * ins[i];
				nN += 1;
				if (ins[i] > maxIntensity) {
					maxIntensity = ins[i];
					thatIm = ims[i];
				}
			}
		}

		if (nN < nbrPeaks)
			return new MatchResult();
		
		if (totalIntensity > 1e-3) {
			massError /= totalIntensity;
			massError = 1e6 * massError / (256 * mz * binScale);
			double  myMass = mz * (1 + massError * 1e-6);
			return new MatchResult(
					maxIntensity,
					myMass,
					massError,
					thatIm,
					ims[lowerBound],
					ims[upperBound]
					);
		} else
			return new MatchResult();
	}

	public MatchResult matchRange(
			double mz,
			float im,
			int cv,
			double mzTol,
			float immTol,
			int nbrPeaks) {
		int cvIndex = Arrays.binarySearch(this.cvs, cv);
		if (cvIndex < 0)	{
			System.err.println("\nCould not find the MS2 FAIMS CV "+cv+" from the MS1 or MS2 scans. Please check your data.");
			System.exit(1);
		}

		int radius = 8; // magic number
		PeakRange pr = buildRange(mz, im, cvIndex, radius, mzTol, immTol, nbrPeaks);
		
		if (pr == null)
			return new MatchResult();
					
		float maxIntensity = -1; float maxIm = -1;
		for (int i = pr.lo; i <= pr.hi; i++) {
			if (pr.smoothed[i] > maxIntensity) {
				maxIntensity = pr.smoothed[i];
				maxIm = pr.grid[i];
			}
		}

		if (maxIntensity <= 0 || Math.abs(maxIm-im) > immTol)
			return new MatchResult();

		// compute intensity-weighted ppm error
		double massErrorRaw = 0;
		double totalIntensity = 0;
		int nN = 0;
		for (int i = 0; i < pr.intensities.length; i ++) {
			// Continue if outside of the mobility range
			if (pr.mobilities[i] < pr.grid[pr.lo] || pr.mobilities[i] > pr.grid[pr.hi])
				continue;
			
			totalIntensity += pr.intensities[i];
			massErrorRaw += (pr.packed[i] >> 56) * pr.intensities[i];
			if (pr.intensities[i] > 1e-3)
				nN++;
		}
		
		if (nN < nbrPeaks)
			return new MatchResult();
		
		massErrorRaw /= totalIntensity;
		if (totalIntensity > 1e-5) {
			double myMassError = 1e6 * massErrorRaw / (256 * mz * binScale);
			double myMass = mz * (1 + myMassError * 1e-6);
			return new MatchResult(
					(float) (maxIntensity - (pr.smoothed[pr.lo] + pr.smoothed[pr.hi]) * 0.5),
					myMass,
					myMassError,
					maxIm,
					pr.grid[pr.lo],
					pr.grid[pr.hi]
					);
		} else
			return new MatchResult();
	}
	
	public MatchResult[] matchFrame(int frameId, double mz, float im, int charge, double mzTol, float immTol, int number) {
		int midFrame = Arrays.binarySearch(ms1FrameIds, frameId);
		if (midFrame < 0) {
			System.err.println("Frame "+frameId+" is not found in the MS1 scans. Please check your data.");
			System.exit(1);
		}
		
		// Peaks are gathered from the MS1 frame itself and from one neighbouring MS1 frame on each
		// side.
		int radius = 1; // magic number
		List<long[]> frames = new ArrayList<>(2*radius+1);
		for (int i = -1*radius; i <= radius; i++) {
			if (midFrame+i >= 0 && midFrame+i < ms1FrameIds.length) {
				long[] peaks = this.frameSpectra[ms1FrameIds[midFrame+i]];
				if (peaks != null && peaks.length > 0)
					frames.add(peaks);
			}
		}
		
		double massTol = mz * mzTol * 1e-6;
		double[] mzs = new double[number];
		double[] intensity = new double[number];
		double[] deviation = new double[number];
		for (int i = 0; i < number; i++) {
			// Successive isotopes are spaced by the 13C-12C mass difference divided by the charge.
			double thatMz = mz + i * 1.0033548f / charge;
			mzs[i] = thatMz;
			for (long[] frame : frames) {
				// Keys never exceed 536870911, so the cast to int cannot overflow.
				int sta = (int) mzToKey(thatMz-massTol);
				int end = (int) mzToKey(thatMz+massTol);

				// Gather the peaks
				int lo = lowerBoundMz(frame, sta, 0);
				int hi = Math.min(lowerBoundMz(frame, end, lo), frame.length-1);
				double bestIntensity = 0;
				double bestPpm = 0;
				for (int j = lo; j <= hi; j++) {
					// For each frame only the most intense peak passing both the mobility and m/z
					// tolerance counts. Its ppm deviation is weighted by that intensity across
					// frames.
					if (Math.abs(indexToMobility((int) ((frame[j] >>> 23) & 0xfff))-im) < immTol &&
							Math.abs(keyToMz((int) ((frame[j] >>> 35) & 0x1fffffff))-thatMz) < massTol &&
							(frame[j] & 0x7fffff) > bestIntensity) {
						bestIntensity = frame[j] & 0x7fffff;
						bestPpm = 1e6 * (keyToMz((int) ((frame[j] >>> 35) & 0x1fffffff))-thatMz) / thatMz; 
					}
				}
				intensity[i] += bestIntensity;
				deviation[i] += bestPpm * bestIntensity;
			}
		}
		
		MatchResult[] results = new MatchResult[number];
		for (int i = 0; i < number; i++) {
			if (intensity[i] > 1e-3) {
				// deviation / intensity is the intensity-weighted mean ppm deviation across the
				// gathered frames.
				results[i] = new MatchResult(
					(float) intensity[i],
					mzs[i], 
					deviation[i] / intensity[i],
					0, 0, 0);
			} else
				results[i] = new MatchResult();
		}
		
		return results;
	}

	// lower bound on the m/z key stored in the top bits, searching from fromIdx
	private int lowerBoundMz(long[] frame, int mzKey, int fromIdx) {
		int lo = fromIdx, hi = frame.length;
		while (lo < hi) {
			int m = (lo+hi)/2;
			// The unsigned shift leaves exactly the 29-bit m/z key.
			if ((int) (frame[m] >>> 35) < mzKey)
				lo = m+1;
			else
				hi = m;
		}
		return lo;
	}
	
	// The max allowed value of this mapping is 0x1FFFFFFF = 536870911
	private static long mzToKey(double mz) {
		return Math.round(mz * 1e5);
	}
	private static double keyToMz(int mzKey) {
		return mzKey * 1e-5;
	}
	
	// The max allowed value of this mapping is 2047 (which equals a value of 4.094)
	private static int mobilityToIndex(float im) {
		// factor is 1 / 0.002 = 500, so for example a mobility of 4.094 maps to index 2047.
		float factor = 1/indexToMobility(1);
		return Math.round(im * factor);
		
	}
	public static float indexToMobility(int index) {
		return index * 0.002f;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}


	private static class PeakRange {
		final int lo, hi;
		final long[] packed;
		final float[] mobilities, grid, intensities, smoothed;

		public PeakRange(int lo, int hi, long[] packed, float[] mobilities, float[] grid, float[] intensities, float[] smoothed) {
			this.lo = lo;
			this.hi = hi;
			this.packed = packed;
			this.mobilities = mobilities;
			this.grid = grid;
			this.intensities = intensities;
			this.smoothed = smoothed;
		}
	}

	public static class MatchResult implements Comparable {
		public final double mz, ppmError;
		public final float peakIntensity, mobility, mobilityLow, mobilityHigh;
		public double intensityWeight = 1, qualityWeight = 1, reliability = 1, monoisotopicMz;
		public boolean flagged = false;
		public int count = 0;

		public MatchResult(float peakIntensity, double mz, double ppm, float mobility, float mobilityLow, float mobilityHigh) {
			this.peakIntensity = peakIntensity;
			this.mz = mz;
			this.ppmError = ppm;
			this.mobility = mobility;
			this.mobilityLow = mobilityLow;
			this.mobilityHigh = mobilityHigh;
		}
		/**
		 * All zeros is the "no match" result that every match method returns on failure.
		 */
		public MatchResult() {
			this.mz = 0;
			this.ppmError = 0;
			this.peakIntensity = 0;
			this.mobility = 0;
			this.mobilityLow = 0;
			this.mobilityHigh = 0;
		}

		@Override
		public String toString() {
			return this.mz + "\t" + this.peakIntensity + "\t" + this.mobility + "\t" + this.mobilityLow + "\t"
					+ this.mobilityHigh;
		}

		public int compareMz(MatchResult o) {
			if (this.mz - o.mz > 1e-3)
				return 1;
			else if (this.mz - o.mz < -1e-3)
				return -1;
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof MatchResult))
				return false;
			MatchResult mObj = (MatchResult) o;
			// Two results are equal when their m/z values lie within 1e-3 of each other, matching
			// compareMz.
			return (Math.abs(this.mz - mObj.mz) <= 1e-3);
		}

		@Override
		public int compareTo(Object another) {
			return compareMz((MatchResult) another);
		}
	}
}
