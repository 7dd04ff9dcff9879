/*
 * Reduces each spectrum's peak list by finding C13 isotope chains and collapsing each chain onto
 * its first peak, and can also rewrite the kept peaks to singly charged m/z. processAllMapped
 * splits the spectra into chunks and runs keepTopPeaks then reducePeaks on each one in a thread
 * pool, writing the results back into each ScanRecord. reducePeaks pairs peaks whose m/z gap
 * matches NEUTRON divided by a charge, grows those pairs into Link chains, trims each chain with
 * findCutPoint and scoreRange, and picks the longest chain per starting peak. Per-thread pools of
 * Link objects, scratch arrays and index lists are reused across calls, so each call resets them
 * before use.
 */
package edu.umich.andykong.msfragger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import lombok.SneakyThrows;
import org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;

public class PeakProcessor {

    /**
     * Factorials 0! through 10!, so factorial accepts n from 0 to 10 only.
     */
    private static final int[] FACTORIALS = {1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800};

    /**
     * Per-thread scratch for scoreRange holding two doubles per chain position, so twenty slots
     * cover chains of up to ten peaks, and concurrent chunk tasks never share it.
     */
    private static final ThreadLocal<double[]> SCRATCH = ThreadLocal.withInitial(() -> new double[20]);

    /**
     * Per-thread Link pool; reducePeaks resets its count at the start of every call, so Links from
     * an earlier call on the same thread are overwritten.
     */
    private static ThreadLocal<NodePool> NODE_POOL = ThreadLocal.withInitial(NodePool::new);

    /**
     * Per-thread list of packed m/z-and-index longs, shared by applyShifts and the unfiltered
     * branch of reducePeaks; each clears it before use.
     */
    private static final ThreadLocal<LongArrayList> INDEX_LIST_POOL = ThreadLocal.withInitial(() -> new LongArrayList(4000));

    // C13 - C12 mass difference
    private static final float NEUTRON = 1.0033548f;

    private static int factorial(int n) {
        return FACTORIALS[n];
    }

    /**
     * Finds how many leading entries of a chain to keep. mz holds peak indices in chain order, i
     * and j bound the chain, and k is its charge. For each end from 1 upward it scores the first
     * end + 1 peaks and stops at the first prefix whose score exceeds scoreThresholds[end - 1],
     * reusing the last threshold for longer prefixes, and keeps end peaks. Example: if the
     * three-peak prefix of a four-peak chain is the first to exceed scoreThresholds[1], the chain
     * is cut to two; if no prefix exceeds its threshold, all j - i peaks are kept.
     */
    private static byte findCutPoint(short[] mz, byte i, byte j, byte k, float[] scoringMz, float[] peakIntensity, float[] scoreThresholds) {
        for (int end = 1; end < j - i; end++) {
            int i1 = i + end + 1;
            double score = scoreRange(mz, i, (byte) i1, k, scoringMz, peakIntensity);
            if (score > scoreThresholds[Math.min(end - 1, scoreThresholds.length - 1)]) {
                return (byte) end;
            }
        }
        return (byte) (j - i);
    }

    /**
     * Scores how far the observed intensities of chain entries start to end - 1 diverge from a
     * Poisson model. lambda is the first peak's m/z times the charge, divided by 1800, and the
     * i-th expected share is e^-lambda lambda^i / i!. Both distributions are normalised to sum to
     * one, and the score sums each observed share times log10 of observed over model.
     */
    private static double scoreRange(short[] mz, byte start, byte end, byte charge, float[] scoringMz, float[] intensity) {
        final double distance = 1.0 / 1800;
        double lambda = distance * scoringMz[mz[start]] * charge;
        double p0 = Math.exp(-lambda);
        double sum_e = 0f;
        double sum_i = 0f;
        double score = 0f;

        // avoid allocation
        double[] pairs = SCRATCH.get();

        // pow holds lambda^i and is multiplied after each term, so the first term uses lambda^0 =
        // 1.
        double pow = 1f;
        for (int i = 0; i < end - start; i++) {
            int fact = factorial(i);
            double p_ik = (p0 * pow) / fact;
            double inten = intensity[mz[i + start]];
            pairs[2 * i] = p_ik;
            pairs[2 * i + 1] = inten;
            sum_e += p_ik;
            sum_i += inten;
            pow *= lambda;
        }

        // This pass needs the totals sum_e and sum_i from the first pass, which is why the terms
        // are buffered in pairs instead of being scored in one loop.
        for (int i = 0; i < end - start; i++) {
            double p_ik = pairs[2 * i];
            double inten = pairs[2 * i + 1];
            double model = p_ik / sum_e;
            double exp = inten / sum_i;
            score += exp * Math.log10(exp / model);
        }
        // A zero intensity total, or a zero observed share (0 times log10 of 0), makes the score
        // NaN; such chains get a score of 1 instead.
        return Double.isNaN(score) ? 1f : score;
    }

    /**
     * Same as processAllMapped, but with no map to collect the second output per scan.
     */
    public static float processAll(ExecutorService pool, int numThreads, ArrayList<ScanRecord> spectra, int maxAssumedCharge, float tolerance, byte maxChainLength,
                                   float[] scoreThresholds, float[] filterFactor, double intensityThreshold, byte minCharge, int peaks, boolean reduce, boolean prophet) {
        return processAllMapped(pool, numThreads, spectra, null, maxAssumedCharge, tolerance, maxChainLength, scoreThresholds, filterFactor, intensityThreshold,
                                minCharge, peaks, reduce, prophet);
    }

    @SneakyThrows
    public static float processAllMapped(ExecutorService pool, int numThreads, ArrayList<ScanRecord> spectra, Map<Integer, float[][]> peaksResults,
                                         int maxAssumedCharge, float tolerance, byte maxChainLength, float[] scoreThresholds, float[] filterFactor,
                                         double intensityThreshold, byte minCharge, int peaks, boolean reduce, boolean prophet) {
        // The return value is elapsed wall time in seconds: nanoseconds times 10e-10, which equals
        // 1e-9.
        long t1 = System.nanoTime();
        ArrayList<ArrayList<ScanRecord>> chunks = new ArrayList<>();
        chunks.add(new ArrayList<>());
        // Sized so each thread gets about 32 chunks. Example: 1000 spectra on 4 threads gives 1000
        // / 128 + 1 = 8 spectra per chunk, so 125 chunks; the + 1 keeps chunkLen above zero when
        // there are fewer spectra than numThreads * 32.
        int chunkLen = (spectra.size() / (numThreads * 32)) + 1;
        // forEachOrdered fills chunks in list order, so each chunk is a contiguous run of spectra
        // filled to chunkLen before the next one starts.
        spectra.stream().forEachOrdered(scan -> {
            ArrayList<ScanRecord> chunk = chunks.get(chunks.size() - 1);
            if (chunk.size() == chunkLen) {
                chunk = new ArrayList<>();
                chunks.add(chunk);
            }
            chunk.add(scan);
        });
        LongAdder adder = new LongAdder();
        ArrayList<Future<Map<Integer, float[][]>>> futures = new ArrayList<>();
        boolean doMultiOutputStream = peaksResults != null;

        for (final ArrayList<ScanRecord> chunk : chunks) {
            // Each task overwrites peakMz and peakIntensities only on the ScanRecords in its own
            // chunk, and its second-output map is private until it is merged after all tasks
            // finish.
            futures.add(pool.submit(() -> {
                Map<Integer, float[][]> thisPeaksResults = new HashMap<>();
                for (ScanRecord spectrum : chunk) {
                    PeakArrays topK = keepTopPeaks(spectrum.peakMz, spectrum.peakIntensities, peaks);
                    PeakArrays[] peakS = reducePeaks(maxAssumedCharge, topK.mz, topK.intensities, tolerance, maxChainLength, scoreThresholds,
                                                     filterFactor, intensityThreshold, spectrum.charge, minCharge,
                                                     reduce, prophet);
                    spectrum.peakMz = peakS[0].mz;
                    spectrum.peakIntensities = peakS[0].intensities;
                    // The second output exists only when reducePeaks is asked for it (prophet).
                    // Entries are keyed by scan number, so a later spectrum with the same number
                    // replaces an earlier one.
                    if (doMultiOutputStream && peakS[1] != null) {
                        float[][] xy = new float[2][];
                        xy[0] = peakS[1].mz;
                        xy[1] = peakS[1].intensities;
                        thisPeaksResults.put(spectrum.scanNum, xy);
                    }
                }
                adder.add(chunk.size());
                return thisPeaksResults;
            }));
        }
        // Waiting on every future in submission order merges the results and rethrows any task
        // failure, which SneakyThrows lets escape unchecked.
        for (Future<Map<Integer, float[][]>> future : futures) {
            Map<Integer, float[][]> map = future.get();
            if (doMultiOutputStream) {
                peaksResults.putAll(map);
            }
        }
        long t2 = System.nanoTime();
        return (t2 - t1) * 10e-10f;
    }

    /**
     * Keeps, in original order, only peaks whose intensity is strictly greater than the peaks-th
     * largest intensity, found from a sorted copy. If peaks is 0, or at least the peak count, the
     * input arrays themselves are returned without copying.
     */
    public static PeakArrays keepTopPeaks(float[] peakMz, float[] peakIntensities, int peaks) {
        if (peaks != 0 && peaks < peakIntensities.length) {
            float[] sorted = Arrays.copyOf(peakIntensities, peakIntensities.length);
            Arrays.sort(sorted);
            FloatArrayList mz = new FloatArrayList(peakIntensities.length);
            FloatArrayList intensities = new FloatArrayList(peakIntensities.length);
            for (int i = 0; i < peakIntensities.length; i++) {
                if (sorted[sorted.length - peaks] < peakIntensities[i]) {
                    mz.add(peakMz[i]);
                    intensities.add(peakIntensities[i]);
                }
            }

            return new PeakArrays(mz.toArray(), intensities.toArray());
        } else {
            return new PeakArrays(peakMz, peakIntensities);
        }
    }

    // returns an array. [0] = filtered, [1] = unfiltered or null
    public static PeakArrays[] reducePeaks(int maxAssumedCharge, float[] peakMz, float[] peakIntensities, float tolerance, byte maxChainLength,
                                           float[] scoreThresholds, float[] filterFactor, double intensityThreshold, byte charge, byte minCharge,
                                           boolean reduce, boolean prophet) {
        NodePool pool = NODE_POOL.get();
        pool.count = 0;

        // Fragment charge is capped at one less than the precursor charge, and never below 1; an
        // unknown precursor charge (0) uses minCharge - 1 instead. Example: charge 3 allows
        // fragment charges up to 2.
        byte maxFragmentCharge = (byte) Math.max(1, charge == 0 ? minCharge - 1 : charge - 1);
        // Fewer than two peaks cannot form a pair, so the input arrays are returned unchanged in
        // both slots.
        if (peakMz.length < 2) {
            return new PeakArrays[]{new PeakArrays(peakMz, peakIntensities), prophet ? new PeakArrays(peakMz, peakIntensities) : null};
        }

        // smallest = leftmost
        // biggest = rightmost
        // potential expand = add a new rightmost
        // potential merge = existing leftmost merges with this one (rightmost)
        ArrayList<Link> nodes = new ArrayList<>();
        // tolerance is in ppm and is scaled by the heavier peak's m/z below. Example: 10 ppm at
        // m/z 1000 allows a gap error of 0.01.
        float tol = tolerance * 1e-6f;
        for (int i = 0; i < peakMz.length; i++) {
            // The early break assumes peakMz is sorted ascending, so every later j lies even
            // farther from i.
            for (int j = i + 1; j < peakMz.length; j++) {
                double mzDiff = peakMz[j] - peakMz[i];
                double tolValue = tol * peakMz[j];
                // no need to try any more, too far apart
                if (mzDiff > NEUTRON + tolValue) {
                    break;
                }

                // could this be C13?
                long subCharge = (long) (NEUTRON / mzDiff + 0.5d);
                if (subCharge > maxFragmentCharge || Math.abs((NEUTRON / subCharge) - mzDiff) >= tolValue) {
                    continue;
                }

                // see if we can expand
                for (Link link : nodes) {
                    if (subCharge == link.charge && link.count < maxChainLength && i == link.indices[link.count - 1]) {
                        link.add((short) j);
                    }
                }
                nodes.add(Link.create(pool, (byte) subCharge, (short) i, (short) j));
            }
        }

        // skip marks peaks absorbed into a chain, merged records the first chain start that
        // absorbed each peak, cuts holds the longest chain per start peak, and charges holds that
        // chain's charge.
        boolean[] skip = new boolean[peakMz.length];
        short[] merged = new short[peakMz.length];
        Arrays.fill(merged, (short) -1);
        Link[] cuts = new Link[peakMz.length];
        short[] charges = new short[peakMz.length];
        // Chains are ordered by start index, then longest first, then lowest charge. After
        // cutting, a later chain replaces the stored one for its start peak only if it is strictly
        // longer.
        nodes.sort(Comparator.comparingInt((Link c) -> c.indices[0]).thenComparing(Comparator.comparingInt((Link c) -> c.count).reversed()).thenComparingInt(c -> c.charge));

        for (Link link : nodes) {
            // findCutPoint's result replaces count, so the chain is shortened in place.
            link.count = findCutPoint(link.indices, (byte) 0, link.count, link.charge, peakMz, peakIntensities, scoreThresholds);

            // pick a reduce, not above threshold
            if (peakIntensities[link.indices[0]] <= intensityThreshold || link.count <= 1) {
                continue;
            }

            for (int i = 1; i < link.count; i++) {
                skip[link.indices[i]] = true;
                if (merged[link.indices[i]] == -1) {
                    merged[link.indices[i]] = link.indices[0];
                }
            }
            // pick biggest reduce
            if (cuts[link.indices[0]] != null && cuts[link.indices[0]].count >= link.count) {
                continue;
            }
            cuts[link.indices[0]] = link;
            charges[link.indices[0]] = (short) link.charge;
        }

        // Each peak recorded in merged as a chain start is kept, even if another chain absorbed
        // it.
        for (short i : merged) {
            if (i != -1) {
                skip[i] = false;
            }
        }
        PeakArrays filtered = null;
        PeakArrays unfiltered = null;
        // applyShifts runs first and copies its result out of INDEX_LIST_POOL before the
        // unfiltered branch clears that same list.
        if (reduce) {
            filtered = applyShifts(maxAssumedCharge, skip, charges, peakMz, peakIntensities);
        }
        if (!reduce || prophet) {
            LongArrayList peakList = INDEX_LIST_POOL.get();
            peakList.clear();
            for (int i = 0; i < peakMz.length; i++) {
                if (!skip[i]) {
                    // Packs the raw float bits of the m/z into the high 32 bits and the peak index
                    // into the low 32. For positive m/z the bit patterns order like the values, so
                    // sortThis orders by m/z, and the index recovers the intensity.
                    peakList.add(((long) Float.floatToRawIntBits(peakMz[i])) << 32 | i);
                }
            }
            peakList.sortThis();
            float[] mz = new float[peakList.size()];
            float[] inten = new float[peakList.size()];
            for (int i = 0; i < peakList.size(); i++) {
                long bothHalves = peakList.get(i);
                mz[i] = Float.intBitsToFloat((int) (bothHalves >> 32));
                inten[i] = peakIntensities[(int) (bothHalves)];
            }
            unfiltered = new PeakArrays(mz, inten);
        }
        // With reduce off, slot 0 holds the unshifted kept peaks; slot 1 holds them only when
        // prophet is set.
        return new PeakArrays[]{reduce ? filtered : unfiltered, prophet ? unfiltered : null};
    }

    /**
     * Converts kept peaks to singly charged m/z via (m/z - proton) * z + proton. Peaks without a
     * charge are emitted once for each z from 1 to maxAssumedCharge. Example: 500.5 at z = 2 becomes
     * 999.9927.
     */
    private static PeakArrays applyShifts(int maxAssumedCharge, boolean[] skip, short[] charges, float[] peakMz, float[] peakIntensities) {
        LongArrayList peakList = INDEX_LIST_POOL.get();
        peakList.clear();
        // add all except merds
        for (int i = 0; i < peakMz.length; i++) {
            if (!skip[i]) {
                if (charges[i] == 0) {
                    for (int j = 1; j <= maxAssumedCharge; j++) {
                        peakList.add(((long) Float.floatToRawIntBits((peakMz[i] - SearchParams.PROTON) * j + SearchParams.PROTON)) << 32 | i);
                    }
                } else {
                    peakList.add(((long) Float.floatToRawIntBits((peakMz[i] - SearchParams.PROTON) * charges[i] + SearchParams.PROTON)) << 32 | i);
                }
            }
        }
        // Sorting the packed longs orders the output by shifted m/z, for positive values.
        peakList.sortThis();

        float[] mz = new float[peakList.size()];
        float[] inten = new float[peakList.size()];
        for (int i = 0; i < peakList.size(); i++) {
            long indexAndMz = peakList.get(i);
            mz[i] = Float.intBitsToFloat((int) (indexAndMz >> 32));
            inten[i] = peakIntensities[(int) indexAndMz];
        }
        return new PeakArrays(mz, inten);
    }

    /**
     * Paired m/z and intensity arrays, held by reference rather than copied.
     */
    public static class PeakArrays {

        public final float[] mz;
        public final float[] intensities;

        PeakArrays(float[] mz, float[] intensities) {
            this.mz = mz;
            this.intensities = intensities;
        }

        @Override
        public String toString() {
            return "mz: " + Arrays.toString(mz) + "\nint:" + Arrays.toString(intensities);
        }
    }

    /**
     * Starts with 200 Links and grows on demand; acquire hands Links out in order and never frees
     * them, so reuse depends on reducePeaks resetting count.
     */
    static class NodePool {

        final ArrayList<Link> pool = new ArrayList<>();
        int count = 0;

        NodePool() {
            for (int i = 0; i < 200; i++) {
                pool.add(new Link());
            }
        }

        /**
         * When every pooled Link has been handed out, one new Link is appended, so count never
         * exceeds pool.size().
         */
        Link acquire() {
            if (count == pool.size()) {
                pool.add(new Link());
            }
            return pool.get(count++);
        }
    }

    /**
     * A chain of peak indices spaced NEUTRON / charge apart. Only the first count entries are
     * meaningful.
     */
    static class Link {

        byte charge;
        byte count = 0;
        short[] indices = new short[6];

        /**
         * Overwrites a pooled Link's charge, count and first two indices; entries past index 1 may
         * still hold values from an earlier use, but they lie beyond count.
         */
        public static Link create(NodePool pool, byte charge, short n1, short n2) {
            Link link = pool.acquire();
            link.charge = charge;
            link.count = 2;
            link.indices[0] = n1;
            link.indices[1] = n2;
            return link;
        }

        /**
         * The index array's six entries cap how far a chain can grow.
         */
        public void add(short node) {
            indices[count++] = node;
        }
    }
}
