/*
 * Calibrates the precursor and fragment m/z values of one spectrum file against confident peptide
 * hits, then writes the corrected spectra. The constructor runs four thread-pool phases in a fixed
 * order, each over contiguous chunks of keys. First it matches each scan's selected m/z to isotope
 * peaks in an index built from the scans array, giving a per-scan ppm offset and an optional
 * isotope shift. Next it builds weighted ppm-error grids from half of the hits, rewrites scans
 * through those grids and writes output files. Last, it measures errors before and after
 * calibration on the other half of the hits.
 */
package unnamed;

import edu.umich.andykong.msfragger.SearchRunner.PeptideHit;
import edu.umich.andykong.msfragger.SearchRunner.SpectrumFile;
import edu.umich.andykong.msfragger.MSFragger;
import edu.umich.andykong.msfragger.ScanRecord;
import edu.umich.andykong.msfragger.SpectrumFileProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.eclipse.collections.api.block.procedure.primitive.IntDoubleProcedure;
import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.DoubleDoubleHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntByteHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntDoubleHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntObjectHashMap;

import precise.IsotopeDistributionApi;

import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLWriter;
import umich.ms.fileio.filetypes.mzml.util.PSIMSCV;
import umich.ms.msfiletoolbox.MsftbxInfo;

import unnamed.FaimsSpectrumIndex.MatchResult;

/**
 * Holds, once constructed, the error statistics of the evaluation phase. All of the work,
 * including file output, happens inside the constructor, so constructing an instance has side
 * effects on disk and on the ScanRecord objects passed in.
 */
public class MassCalibrator
{
    /**
     * Mean ppm error of precursor m/z on the evaluation hits before calibration, using the raw
     * selected m/z minus the isotope shift.
     */
    public final double calibMean1;
    /**
     * Standard deviation around calibMean1, computed by ScoreResult.standardDeviation from the
     * same list.
     */
    public final double calibSpread1;
    /**
     * Mean ppm error of matched fragment peaks before calibration, one value per theoretical
     * fragment that found a peak in the uncalibrated spectrum.
     */
    public final double calibMean2;
    /**
     * Standard deviation around calibMean2.
     */
    public final double calibSpread2;
    /**
     * Mean precursor ppm error after calibration, taken from the selected m/z of the rewritten MS2
     * record.
     */
    public final double calibMean3;
    /**
     * Standard deviation around calibMean3.
     */
    public final double calibSpread3;
    /**
     * Mean fragment ppm error after calibration, measured on the rewritten peak arrays of the
     * calibrated MS2 records.
     */
    public final double calibMean4;
    /**
     * Standard deviation around calibMean4.
     */
    public final double calibSpread4;

    /**
     * Every key of pepHitsForCalibration must also be a key of scansMap, and its scan must be MS2,
     * because the evaluation phase dereferences both lookups without null checks. Each MS2 scan in
     * scansMap needs an entry in priMassPeaks, whose element 0 holds m/z values and element 1
     * holds intensities. Any Throwable is rethrown unchanged through sneakyThrow.
     */
    public MassCalibrator(ExecutorService executorService,
                          SpectrumFile spectrumFile,
                          ScanRecord[] scans,
                          Map<Integer, ScanRecord> scansMap,
                          Map<Integer, float[][]> priMassPeaks,
                          Map<Integer, float[][]> secMassPeaks,
                          Map<Integer, PeptideHit> pepHitsForCalibration,
                          double[] massTableA,
                          double[] massTableB,
                          double precursorTol,
                          double fragmentTol,
                          int numThreads,
                          boolean writeMZML,
                          boolean writeBIN_ALL,
                          boolean deisotopeTransferSelectedPrecursorMZ,
                          boolean createCalibrationSurfaceBetween3DPoints,
                          boolean deisotopeMS,
                          boolean deneutralloss,
                          boolean writeCalibratedOnly)
    {
        try
        {
            // The index stays null when scans is null or empty; every later step then skips
            // per-scan offsets and isotope shifts and relies only on the grids.
            FaimsSpectrumIndex faimsIndex = null;
            if (scans != null && scans.length > 0)
            {
                // The index is built once and is then only read by the worker tasks of the first
                // phase.
                faimsIndex = new FaimsSpectrumIndex(executorService, numThreads, scans, precursorTol, false);
            }

            // Sorting the hit keys makes the odd/even split below deterministic. Adjacent scan
            // numbers go to different halves, so the two halves cover the run evenly.
            Integer[] keys = pepHitsForCalibration.keySet().toArray(new Integer[0]);
            Arrays.parallelSort(keys);

            // Even positions feed evaluation and odd positions feed grid building. With an odd
            // count the last key is dropped: for 5 keys both arrays hold 2, and the key at
            // position 4 is used by neither.
            final int[] keysOdd = new int[keys.length / 2];
            final int[] keysEven = new int[keys.length / 2];
            for (int i = 0; i < keysOdd.length; i++)
            {
                keysOdd[i] = keys[i * 2 + 1];
                keysEven[i] = keys[i * 2];
            }
            // keysAll covers every scan in scansMap, hit or not. The first and third phases split
            // this array, so the order of the map's key set fixes the chunk contents.
            Integer[] keysAll = scansMap.keySet().toArray(new Integer[0]);

            // Up to eight chunks per thread, never more chunks than scans. With no scans, m is 0
            // and no task is submitted.
            final int m = Math.min(numThreads * 8, keysAll.length);
            List<Future<Object[]>> futures = new ArrayList<>(m);

            for (int i = 0; i < m; i++)
            {
                final int iThread = i;
                final FaimsSpectrumIndex finalFaimsIndex = faimsIndex;
                futures.add(executorService.submit(() -> {
                    float maxRTTotal = 0;
                    double maxMzTotal = 0;
                    double maxPeakMzTotal = 0;
                    IntDoubleHashMap partialFaimsIndexOffsetMap = new IntDoubleHashMap();
                    IntByteHashMap partialFaimsIndexDeconvoluteMap = new IntByteHashMap();
                    // The long cast keeps length times index from overflowing int. For 10 keys and
                    // m = 4, the bounds are 0, 2, 5, 7 and 10, so chunks never overlap and
                    // together cover every key.
                    int startPos = (int) (((long) keysAll.length) * iThread / m);
                    int endPos = (int) (((long) keysAll.length) * (iThread + 1) / m);
                    // A separate IsotopeDistributionApi per task, so tasks share none of its
                    // state.
                    IsotopeDistributionApi isotopeDistributionApi = new IsotopeDistributionApi();
                    try
                    {
                        for (int i1 = startPos; i1 < endPos; i1++)
                        {
                            int scanNum = keysAll[i1];
                            ScanRecord scan = scansMap.get(scanNum);
                            double scanMzSelected = scan.selectedMz;
                            // Slot 8 is the selected m/z; slot 8 + k lies k isotope spacings above
                            // it and slot 8 - k lies k spacings below. That gives eight slots on
                            // each side. Empty MatchResult objects stand for peaks not found,
                            // which keeps the intensity comparisons below free of null checks.
                            MatchResult[] matchResults = new MatchResult[17];
                            for (int j = 0; j < matchResults.length; j++)
                            {
                                matchResults[j] = new MatchResult();
                            }
                            // The hit's charge takes priority over the charge recorded in the
                            // scan. Scans with no positive charge are skipped entirely and do not
                            // raise the maxima below.
                            byte scanCharge = pepHitsForCalibration.containsKey(scanNum) ? pepHitsForCalibration.get(scanNum).charge : scan.charge;
                            if (scanCharge > 0)
                            {
                                if (finalFaimsIndex != null)
                                {
                                    // trend is -1 once intensity has fallen by more than 5% from
                                    // one slot to the next, and 1 once it has risen by more than
                                    // 5%. Changes within the 5% band leave it unchanged.
                                    int trend = 0;
                                    for (int j = 8; j < 11; j++)
                                    {
                                        // Each step adds 1.0033548 / charge to the m/z. At charge
                                        // 2 with selected m/z 600.0, slots 8, 9 and 10 look near
                                        // 600.0, 600.50168 and 601.00335 at the scan's retention
                                        // time and compensation voltage.
                                        matchResults[j] = finalFaimsIndex.matchRange(scanMzSelected + (j - 8) * 1.0033548F / scanCharge, scan.retentionTime, scan.compensationVoltage, precursorTol, 4, 3);
                                        if (matchResults[j].peakIntensity > 0)
                                        {
                                            if (j > 8)
                                            {
                                                // The slot 9 and 10 peaks are always searched. A
                                                // rise that follows a fall is taken as the start of
                                                // another cluster, so that peak is cleared and the
                                                // search stops.
                                                if (matchResults[j - 1].peakIntensity > matchResults[j].peakIntensity * 1.05)
                                                {
                                                    trend = -1;
                                                } else if (matchResults[j - 1].peakIntensity < matchResults[j].peakIntensity * 0.95)
                                                {
                                                    if (trend < 0)
                                                    {
                                                        matchResults[j] = new MatchResult();
                                                        break;
                                                    }
                                                    trend = 1;
                                                }
                                            }
                                        } else break;
                                    }

                                    // Only when isotope transfer is on is the cluster extended,
                                    // downward to slot 0 and upward to slot 16.
                                    if (deisotopeTransferSelectedPrecursorMZ)
                                    {
                                        if (matchResults[8].peakIntensity > 0)
                                        {
                                            trend = 0;
                                            // The starting trend comes from slots 8 and 9. Reading
                                            // downward, a slot 8 peak above slot 9 means intensity
                                            // is rising. If slot 9 is empty, its 0 intensity makes
                                            // this trend 1.
                                            if (matchResults[8].peakIntensity > matchResults[8 + 1].peakIntensity * 1.05) trend = 1;
                                            else if (matchResults[8].peakIntensity < matchResults[8 + 1].peakIntensity * 0.95) trend = -1;
                                            // Walks below the selected m/z. A lower slot more than
                                            // 5% larger than the slot above it counts as a rise;
                                            // if intensity had already been falling, the new rise
                                            // belongs to another cluster and the slot is cleared.
                                            for (int j = 8 - 1; j >= 0; j--)
                                            {
                                                matchResults[j] = finalFaimsIndex.matchRange(scanMzSelected + (j - 8) * 1.0033548F / scanCharge, scan.retentionTime, scan.compensationVoltage, precursorTol, 4, 3);
                                                if (matchResults[j].peakIntensity > 0)
                                                {
                                                    if (matchResults[j].peakIntensity > matchResults[j + 1].peakIntensity * 1.05)
                                                    {
                                                        if (trend < 0)
                                                        {
                                                            matchResults[j] = new MatchResult();
                                                            break;
                                                        }
                                                        trend = 1;
                                                    } else if (matchResults[j].peakIntensity < matchResults[j + 1].peakIntensity * 0.95)
                                                    {
                                                        trend = -1;
                                                    }
                                                } else break;
                                            }
                                        }
                                        // The upward extension runs only if all three first slots
                                        // matched. Its starting trend comes from the slot 9 to
                                        // slot 10 step, with the same meaning as in the first
                                        // loop.
                                        if (matchResults[10].peakIntensity > 0)
                                        {
                                            trend = 0;
                                            if (matchResults[8 + 1].peakIntensity > matchResults[8 + 2].peakIntensity * 1.05) trend = -1;
                                            else if (matchResults[8 + 1].peakIntensity < matchResults[8 + 2].peakIntensity * 0.95) trend = 1;
                                            // Slots 11 to 16 use the same rule as the first loop:
                                            // a rise after a fall clears the slot and ends the
                                            // search. Any empty slot also ends it.
                                            for (int j = 8 + 3; j < matchResults.length; j++)
                                            {
                                                matchResults[j] = finalFaimsIndex.matchRange(scanMzSelected + (j - 8) * 1.0033548F / scanCharge, scan.retentionTime, scan.compensationVoltage, precursorTol, 4, 3);
                                                if (matchResults[j].peakIntensity > 0)
                                                {
                                                    if (matchResults[j - 1].peakIntensity > matchResults[j].peakIntensity * 1.05)
                                                    {
                                                        trend = -1;
                                                    } else if (matchResults[j - 1].peakIntensity < matchResults[j].peakIntensity * 0.95)
                                                    {
                                                        if (trend < 0)
                                                        {
                                                            matchResults[j] = new MatchResult();
                                                            break;
                                                        }
                                                        trend = 1;
                                                    }
                                                } else break;
                                            }
                                        }
                                    }

                                    // deisotopeValue counts how many isotope spacings the selected
                                    // m/z is judged to lie above the cluster's first peak. It
                                    // stays 0 unless a shift is scored and accepted.
                                    int deisotopeValue = 0;

                                    if (deisotopeTransferSelectedPrecursorMZ)
                                    {
                                        // Counts consecutive matched slots from 8 upward. A
                                        // cluster of only the selected peak (count 1) is not
                                        // scored.
                                        int deisotopeCheckNum = 0;
                                        for (int j = 8; j < matchResults.length; j++)
                                        {
                                            if (matchResults[j].peakIntensity > 0) deisotopeCheckNum++;
                                            else break;
                                        }
                                        if (deisotopeCheckNum > 1)
                                        {
                                            // (m/z - 1.0072764) * charge gives the mass handed to
                                            // the isotope model. For 600.0 at charge 2 that is
                                            // 1197.9855.
                                            double[] isotopeDistributionTheo = isotopeDistributionApi.getTheoIsotopeDistribution((scanMzSelected - 1.0072764158248901) * scanCharge);
                                            int checkNum = Math.min(isotopeDistributionTheo.length, deisotopeCheckNum);
                                            // The theoretical pattern is cut to the observed
                                            // length. With 3 observed peaks and 5 theoretical
                                            // values, only the first 3 are compared.
                                            if (checkNum < isotopeDistributionTheo.length)
                                            {
                                                isotopeDistributionTheo = Arrays.copyOf(isotopeDistributionTheo, checkNum);
                                            }
                                            double score;
                                            // scores[j] rates the window that starts j slots below
                                            // slot 8. Windows never scored keep -2, so they can
                                            // never beat the 0 start of the maximum search.
                                            double[] scores = new double[9];
                                            Arrays.fill(scores, -2.0);
                                            for (int j = 0; j < scores.length; j++)
                                            {
                                                // Scoring stops at the first empty slot below the
                                                // selected peak, because a shift can only move onto
                                                // a matched peak.
                                                if (matchResults[8 - j].peakIntensity <= 0) break;
                                                score = ScoreResult.scoreIsotopeCluster(matchResults, 8 - j, 8 + checkNum - j, isotopeDistributionTheo);
                                                scores[j] = score;
                                            }
                                            // Only strictly positive scores count, and ties keep
                                            // the smaller shift because later equal scores do not
                                            // replace it.
                                            double maxScore = 0;
                                            for (int j = 0; j < scores.length; j++)
                                            {
                                                if (scores[j] > maxScore)
                                                {
                                                    maxScore = scores[j];
                                                    deisotopeValue = j;
                                                }
                                            }
                                            // A shift is kept only when it is nonzero and its
                                            // score is above 0.5; anything else falls back to 0
                                            // and is left out of the shift map.
                                            if (!(deisotopeValue == 0 || scores[deisotopeValue] <= 0.5))
                                            {
                                                partialFaimsIndexDeconvoluteMap.put(scanNum, (byte) deisotopeValue);
                                            } else
                                            {
                                                deisotopeValue = 0;
                                            }
                                        }
                                    }
                                    // The offset is taken at the chosen first peak, slot 8 -
                                    // deisotopeValue. With a shift of 1 that is slot 7.
                                    if (matchResults[8 - deisotopeValue].peakIntensity > 0)
                                    {
                                        int count = 1;
                                        double sum = matchResults[8 - deisotopeValue].ppmError;
                                        // Up to two following peaks join the average while each
                                        // stays within 5 ppm of the first. Errors 3.0, 4.0 and 9.5
                                        // give (3.0 + 4.0) / 2 = 3.5, because 9.5 is 6.5 ppm off
                                        // and ends the loop.
                                        for (int j = 1; j < 3; j++)
                                        {
                                            if (matchResults[8 - deisotopeValue + j].peakIntensity > 0 && Math.abs((matchResults[8 - deisotopeValue + j].ppmError) - matchResults[8 - deisotopeValue].ppmError) < 5)
                                            {
                                                count++;
                                                sum += matchResults[8 - deisotopeValue + j].ppmError;
                                            } else break;
                                        }
                                        // Chunks hold disjoint scan numbers, so these per-task
                                        // maps can later be merged with putAll without collisions.
                                        partialFaimsIndexOffsetMap.put(scanNum, sum / count);
                                    }
                                }
                                // Maxima of selected m/z and retention time size the grids later.
                                // Only scans with a positive charge count.
                                if (scanMzSelected > maxMzTotal)
                                {
                                    maxMzTotal = scanMzSelected;
                                }
                                if (scan.retentionTime > maxRTTotal)
                                {
                                    maxRTTotal = scan.retentionTime;
                                }
                                double maxPeakMzThisScan = 0;
                                float[] peakMz = scansMap.get(scanNum).peakMz;
                                // Only the last element is read, which takes peakMz as sorted
                                // ascending. An empty or null array contributes 0.
                                if (peakMz != null && peakMz.length != 0) maxPeakMzThisScan = peakMz[peakMz.length - 1];
                                maxPeakMzTotal = Math.max(maxPeakMzTotal, maxPeakMzThisScan);
                            }
                        }
                    } catch (Exception e)
                    {
                        // Any failure in a chunk ends the whole process with exit status 1 rather
                        // than passing the error to future.get.
                        System.err.println("There was an error in mass calibration.");
                        System.err.println(e.getMessage());
                        System.exit(1);
                    }
                    // Results travel as an untyped array: offset map, shift map, then the three
                    // maxima. The merge loop below casts by these positions.
                    return new Object[]{partialFaimsIndexOffsetMap, partialFaimsIndexDeconvoluteMap, maxRTTotal, maxMzTotal, maxPeakMzTotal};
                }));
            }
            // Merging happens on the calling thread, and future.get waits for each task in turn.
            // So the maps and maxima are complete before any grid task is submitted.
            IntDoubleHashMap faimsIndexOffsetMap = new IntDoubleHashMap();
            IntByteHashMap faimsIndexDeconvoluteMap = new IntByteHashMap();
            double maxRetentionTimeCoefficient = 0, maxMzCoefficient = 0, maxPeakMzCoefficient = 0;
            Object[] o;
            for (Future<Object[]> future : futures)
            {
                o = future.get();
                // Without an index the per-task maps are empty anyway. The shift map is merged
                // only when transfer is enabled, so it stays empty otherwise and every later
                // lookup yields shift 0.
                if (faimsIndex != null)
                {
                    faimsIndexOffsetMap.putAll((IntDoubleHashMap) o[0]);
                    if (deisotopeTransferSelectedPrecursorMZ)
                    {
                        faimsIndexDeconvoluteMap.putAll((IntByteHashMap) o[1]);
                    }
                }
                if ((float) o[2] > maxRetentionTimeCoefficient)
                {
                    maxRetentionTimeCoefficient = (float) o[2];
                }
                if ((double) o[3] > maxMzCoefficient)
                {
                    maxMzCoefficient = (double) o[3];
                }
                if ((double) o[4] > maxPeakMzCoefficient)
                {
                    maxPeakMzCoefficient = (double) o[4];
                }
            }

            // Grid building splits only the odd-position hits. As in the first phase, each task
            // gets at most one eighth of a thread's share.
            final int m2 = Math.min(numThreads * 8, keysOdd.length);
            List<Future<double[][][]>> surfaceFutures = new ArrayList<>(m);
            for (int i = 0; i < m2; i++)
            {
                final double finalMaxRetentionTimeCoefficient = maxRetentionTimeCoefficient;
                final double finalMaxMzCoefficient = maxMzCoefficient;
                final double finalMaxPeakMzCoefficient = maxPeakMzCoefficient;
                final int iThread = i;
                final FaimsSpectrumIndex finalFaimsIndex = faimsIndex;
                surfaceFutures.add(executorService.submit(() -> {
                    double[][] mzSurfaceForMass;
                    double[][] mzSurfaceForMassWeight;
                    // In surface mode the precursor grid has one row per 5 retention time units
                    // and one column per 200 m/z, plus 2 so that the upper neighbour of the last
                    // cell exists. Otherwise a single cell holds one global mean.
                    if (createCalibrationSurfaceBetween3DPoints)
                    {
                        // Example: maximum retention time 100 and maximum selected m/z 1200 give
                        // 22 rows and 8 columns. A point at time 100 writes rows 20 and 21, which
                        // both exist.
                        mzSurfaceForMass = new double[(int) (finalMaxRetentionTimeCoefficient * 0.2) + 2][(int) (finalMaxMzCoefficient * 0.005) + 2];
                        mzSurfaceForMassWeight = new double[mzSurfaceForMass.length][mzSurfaceForMass[0].length];
                    } else
                    {
                        mzSurfaceForMass = new double[1][1];
                        mzSurfaceForMassWeight = new double[1][1];
                    }
                    // The fragment grid is always two-dimensional. Its m/z axis is sized from the
                    // largest peak m/z instead of the largest selected m/z.
                    double[][] mzSurfaceForPeak = new double[(int) (finalMaxRetentionTimeCoefficient * 0.2) + 2][(int) (finalMaxPeakMzCoefficient * 0.005) + 2];
                    double[][] mzSurfaceForPeakWeight = new double[mzSurfaceForPeak.length][mzSurfaceForPeak[0].length];
                    int startPos, endPos;
                    int scanNum;
                    ScanRecord scan;
                    PeptideHit pepHit;
                    byte deisotopeValue;
                    byte scanCharge;
                    double[] theoMzs;
                    double mzShift;
                    double ppmError;
                    // Each task fills its own grids, so no writes are shared between threads; the
                    // results are summed after all tasks finish.
                    startPos = (int) (((long) keysOdd.length) * iThread / m2);
                    endPos = (int) (((long) keysOdd.length) * (iThread + 1) / m2);
                    for (int j = startPos; j < endPos; j++)
                    {
                        scanNum = keysOdd[j];
                        scan = scansMap.get(scanNum);
                        pepHit = pepHitsForCalibration.get(scanNum);
                        // Scans absent from the shift map get shift 0, and so do all scans when
                        // transfer is off.
                        deisotopeValue = deisotopeTransferSelectedPrecursorMZ ? faimsIndexDeconvoluteMap.getIfAbsent(scanNum, (byte) 0) : 0;
                        double singleDeisotopeMz = 0;
                        // singleDeisotopeMz is the shift as a mass, deisotopeValue times
                        // 1.0033548. mzShift is the same shift divided by charge, in m/z. With a
                        // shift of 1 at charge 3, they are 1.0033548 and 0.3344516.
                        scanCharge = pepHitsForCalibration.containsKey(scanNum) ? pepHitsForCalibration.get(scanNum).charge : scan.charge;
                        if (scanCharge > 0)
                        {
                            singleDeisotopeMz = deisotopeValue * 1.0033548F;
                            mzShift = singleDeisotopeMz / scanCharge;
                        } else
                        {
                            mzShift = 0;
                        }

                        // With an index present, hits whose scan got no offset in the first phase
                        // are skipped. They add nothing to the precursor grid.
                        if (finalFaimsIndex != null)
                        {
                            if (faimsIndexOffsetMap.containsKey(scanNum))
                            {
                                double offset = faimsIndexOffsetMap.get(scanNum);
                                // The mass difference of the hit, less its delta mass and the
                                // isotope shift, is turned into ppm of the precursor mass, and
                                // then the scan's offset is added. A 0.01 difference at precursor
                                // mass 2000 gives 5 ppm before the offset.
                                ppmError = 1E06 * ((pepHit.getMassShift() - pepHit.getDeltaMass() - singleDeisotopeMz) / pepHit.getPrecursorMass().floatValue()) + offset;
                                // Two gates apply: the ppm error must be within the precursor
                                // tolerance, and the raw mass difference must be under 0.5.
                                if (Math.abs(ppmError) < precursorTol && Math.abs(pepHit.getMassShift().floatValue() - pepHit.getDeltaMass() - singleDeisotopeMz) < 0.5)
                                {
                                    if (createCalibrationSurfaceBetween3DPoints)
                                    {
                                        // The point is placed at the selected m/z moved down by
                                        // the isotope shift. The grid therefore learns errors at
                                        // the m/z of the cluster's first peak.
                                        addBilinearPoint(scan.retentionTime, scan.selectedMz - mzShift, ppmError, mzSurfaceForMass, mzSurfaceForMassWeight);
                                    } else
                                    {
                                        // Single-cell mode only sums the error and counts it.
                                        // After division the cell holds the plain mean.
                                        addPoint(ppmError, mzSurfaceForMass, mzSurfaceForMassWeight);
                                    }
                                }
                            }
                        } else
                        {
                            // without an MS1 index no per-scan offset is applied
                            ppmError = 1E06 * ((pepHit.getMassShift() - pepHit.getDeltaMass() - singleDeisotopeMz) / pepHit.getPrecursorMass().floatValue());
                            if (Math.abs(ppmError) < precursorTol && Math.abs(pepHit.getMassShift().floatValue() - pepHit.getDeltaMass() - singleDeisotopeMz) < 0.5)
                            {
                                if (createCalibrationSurfaceBetween3DPoints)
                                {
                                    addBilinearPoint(scan.retentionTime, scan.selectedMz - mzShift, ppmError, mzSurfaceForMass, mzSurfaceForMassWeight);
                                } else
                                {
                                    addPoint(ppmError, mzSurfaceForMass, mzSurfaceForMassWeight);
                                }
                            }
                        }

                        // The fragment points use a gate without the MS1 offset. The tolerance is
                        // ppm of getPrecursorMass(): 20 ppm of 2000 is 0.04.
                        if (Math.abs(pepHit.getMassShift().floatValue() - pepHit.getDeltaMass() - singleDeisotopeMz) < precursorTol * 1E-6 * pepHit.getPrecursorMass().floatValue() && Math.abs(pepHit.getMassShift().floatValue() - pepHit.getDeltaMass() - singleDeisotopeMz) < 0.5)
                        {
                            // Fragment points come from the uncalibrated peak list of the scan
                            // record.
                            float[] spectrumMzs = scan.peakMz;
                            // Theoretical fragment m/z values are built from the hit's sequence,
                            // residue modifications and terminal modifications with the two mass
                            // tables, using the constant arguments shown.
                            theoMzs = ScoreResult.theoreticalFragmentMzs(pepHit.getSequence(), pepHit.getResidueMods(), pepHit.getNTermMod().floatValue(), pepHit.getCTermMod().floatValue(), 1, massTableA, massTableB, 0, 0);
                            for (double theoMz : theoMzs)
                            {
                                for (float fSpecMz : spectrumMzs)
                                {
                                    double specMz = fSpecMz;
                                    // Every spectrum peak within tolerance adds a point, so one
                                    // theoretical fragment may contribute several. matchPeaks,
                                    // used in evaluation, keeps only the closest.
                                    if (Math.abs(specMz - theoMz) < fragmentTol * 1E-6 * theoMz && Math.abs(specMz - theoMz) < 0.5)
                                    {
                                        // Here the error is taken relative to the observed m/z,
                                        // while matchPeaks divides by the theoretical m/z.
                                        ppmError = (specMz - theoMz) * 1E06 / specMz;
                                        addBilinearPoint(scan.retentionTime, specMz, ppmError, mzSurfaceForPeak, mzSurfaceForPeakWeight);
                                    }
                                }
                            }
                        }
                    }
                    // Positions 0 to 3 are precursor sum, precursor weight, fragment sum and
                    // fragment weight. The summing loop below reads them by these positions.
                    return new double[][][]{mzSurfaceForMass, mzSurfaceForMassWeight, mzSurfaceForPeak, mzSurfaceForPeakWeight};
                }));
            }
            // The merged grids are built with the same size formulas as in the tasks, so every
            // per-task grid adds cell by cell.
            double[][] mzSurfaceForMass;
            double[][] mzSurfaceForMassWeight;
            if (createCalibrationSurfaceBetween3DPoints)
            {
                mzSurfaceForMass = new double[(int) (maxRetentionTimeCoefficient * 0.2) + 2][(int) (maxMzCoefficient * 0.005) + 2];
                mzSurfaceForMassWeight = new double[mzSurfaceForMass.length][mzSurfaceForMass[0].length];
            } else
            {
                mzSurfaceForMass = new double[1][1];
                mzSurfaceForMassWeight = new double[1][1];
            }
            double[][] mzSurfaceForPeak = new double[(int) (maxRetentionTimeCoefficient * 0.2) + 2][(int) (maxPeakMzCoefficient * 0.005) + 2];
            double[][] mzSurfaceForPeakWeight = new double[mzSurfaceForPeak.length][mzSurfaceForPeak[0].length];
            // Summing happens before any division, so each cell is a weighted mean over all tasks,
            // not a mean of per-task means.
            for (Future<double[][][]> future : surfaceFutures)
            {
                double[][][] oo = future.get();
                for (int k = 0; k < mzSurfaceForMass.length; k++)
                {
                    for (int l = 0; l < mzSurfaceForMass[0].length; l++)
                    {
                        mzSurfaceForMass[k][l] += oo[0][k][l];
                        mzSurfaceForMassWeight[k][l] += oo[1][k][l];
                    }
                }
                for (int k = 0; k < mzSurfaceForPeak.length; k++)
                {
                    for (int l = 0; l < mzSurfaceForPeak[0].length; l++)
                    {
                        mzSurfaceForPeak[k][l] += oo[2][k][l];
                        mzSurfaceForPeakWeight[k][l] += oo[3][k][l];
                    }
                }
            }
            // After division each touched cell holds a weighted mean ppm error, and untouched
            // cells stay 0. The precursor grid is then fixed and shared read-only by the next two
            // phases.
            divideGrids(mzSurfaceForMass, mzSurfaceForMassWeight);
            divideGrids(mzSurfaceForPeak, mzSurfaceForPeakWeight);


            // The spectrum file's absolute path is split and element 0 kept; it is stored as the
            // source name in every rewritten record.
            String parentPath = MSFragger.splitNameAndExtension(spectrumFile.file.getAbsolutePath(), false)[0];
            // The rewrite phase reuses m and the keysAll chunking of the first phase.
            futures = new ArrayList<>(m);
            for (int i = 0; i < m; i++)
            {
                final int iThread = i;
                futures.add(executorService.submit(() -> {
                    // Per-task collections again avoid shared writes; they are concatenated in
                    // future order afterwards.
                    IntObjectHashMap<ScanRecord> calibratedScans = new IntObjectHashMap<>();
                    List<ScanRecord> priNewSpectrum = new ArrayList<>();
                    List<ScanRecord> secNewSpectrum = new ArrayList<>();
                    ScanRecord scan;
                    ScanRecord scan2;
                    float[][] tmp;
                    byte deisotopeValue;
                    byte scanCharge;
                    int startPos = (int) (((long) keysAll.length) * iThread / m);
                    int endPos = (int) (((long) keysAll.length) * (iThread + 1) / m);
                    double mzShift;
                    for (int j = startPos; j < endPos; j++)
                    {
                        scan = scansMap.get(keysAll[j]);
                        // The shift lookup here matches the grid phase, so a scan gets the same
                        // mzShift in both phases.
                        deisotopeValue = deisotopeTransferSelectedPrecursorMZ ? faimsIndexDeconvoluteMap.getIfAbsent(keysAll[j], (byte) 0) : 0;
                        scanCharge = pepHitsForCalibration.containsKey(keysAll[j]) ? pepHitsForCalibration.get(keysAll[j]).charge : scan.charge;
                        if (scanCharge > 0)
                        {
                            mzShift = deisotopeValue * 1.0033548F / scanCharge;
                        } else
                        {
                            mzShift = 0;
                        }
                        // Only MS2 scans are corrected and emitted. Other levels are absent from
                        // calibratedScanMap and from both new spectrum lists.
                        if (scan.msLevel == 2)
                        {
                            // The selected m/z is first lowered by mzShift, then divided by 1 plus
                            // the ppm offset. The offset is the grid value at the original
                            // selected m/z less the scan's own offset.
                            double newSelectedMz = correctMz(scan.retentionTime, scan.selectedMz, scan.scanNum, mzShift, mzSurfaceForMass,
                                    faimsIndexOffsetMap, createCalibrationSurfaceBetween3DPoints);
                            // Peaks go through the fragment grid only, with no per-scan offset and
                            // no shift.
                            float[] mzArray = new float[scan.peakMz.length];
                            for (int l = 0; l < scan.peakMz.length; l++)
                            {
                                mzArray[l] = correctMzFloat(scan.retentionTime, scan.peakMz[l], mzSurfaceForPeak);
                            }
                            // This record is what the evaluation phase compares against. It keeps
                            // the original peak intensities array and the original charge.
                            calibratedScans.put(scan.scanNum, new ScanRecord(parentPath, scan.scanNum, scan.scanId, scan.parentScanNum, scan.precursorScanId, scan.charge, scan.msLevel, scan.retentionTime, scan.isolatedMz, newSelectedMz, scan.precursorIntensity, scan.precursorIonMobility, scan.activationMethod, scan.analyzerType, scan.filterString, scan.frameId, mzArray, scan.peakIntensities, scan.isolationLow, scan.isolationHigh, scan.compensationVoltage));

                            // The primary peak list must exist for every MS2 scan; its intensities
                            // are copied so the new record owns them.
                            tmp = priMassPeaks.get(scan.scanNum);
                            mzArray = new float[tmp[0].length];
                            for (int l = 0; l < tmp[0].length; l++)
                            {
                                mzArray[l] = correctMzFloat(scan.retentionTime, tmp[0][l], mzSurfaceForPeak);
                            }
                            scan2 = new ScanRecord(parentPath, scan.scanNum, scan.scanId, scan.parentScanNum, scan.precursorScanId, scan.charge, scan.msLevel, scan.retentionTime, scan.isolatedMz, newSelectedMz, scan.precursorIntensity, scan.precursorIonMobility, scan.activationMethod, scan.analyzerType, scan.filterString, scan.frameId, mzArray, Arrays.copyOf(tmp[1], tmp[1].length), scan.isolationLow, scan.isolationHigh, scan.compensationVoltage);
                            // The pre-calibration precursor keeps the isotope shift but not the
                            // ppm correction. It is narrowed to float.
                            scan2.uncalibratedPrecursorMz = (float) (scan.selectedMz - mzShift);
                            priNewSpectrum.add(scan2);

                            // The secondary peak list is optional. A missing entry only leaves the
                            // scan out of secNewSpectrum.
                            tmp = secMassPeaks.get(scan.scanNum);
                            if (tmp != null)
                            {
                                mzArray = new float[tmp[0].length];
                                for (int l = 0; l < tmp[0].length; l++)
                                {
                                    mzArray[l] = correctMzFloat(scan.retentionTime, tmp[0][l], mzSurfaceForPeak);
                                }
                                scan2 = new ScanRecord(parentPath, scan.scanNum, scan.scanId, scan.parentScanNum, scan.precursorScanId, scan.charge, scan.msLevel, scan.retentionTime, scan.isolatedMz, newSelectedMz, scan.precursorIntensity, scan.precursorIonMobility, scan.activationMethod, scan.analyzerType, scan.filterString, scan.frameId, mzArray, Arrays.copyOf(tmp[1], tmp[1].length), scan.isolationLow, scan.isolationHigh, scan.compensationVoltage);
                                scan2.uncalibratedPrecursorMz = (float) (scan.selectedMz - mzShift);
                                secNewSpectrum.add(scan2);
                            }

                        }
                    }
                    return new Object[]{calibratedScans, priNewSpectrum, secNewSpectrum};
                }));
            }
            // Chunks cover disjoint scans, so putAll merges without overwriting.
            IntObjectHashMap<ScanRecord> calibratedScanMap = new IntObjectHashMap<>();
            List<ScanRecord> priNewSpectra = new ArrayList<>();
            List<ScanRecord> secNewSpectra = new ArrayList<>();
            Object[] chunkResult;
            for (Future<Object[]> future: futures)
            {
                chunkResult = future.get();
                calibratedScanMap.putAll((IntObjectHashMap<ScanRecord>) chunkResult[0]);
                priNewSpectra.addAll((List<ScanRecord>) chunkResult[1]);
                secNewSpectra.addAll((List<ScanRecord>) chunkResult[2]);
            }
            // The source peak maps are emptied here. The caller's maps are cleared as well, and
            // the MS2 records built above now hold their only corrected copy.
            priMassPeaks.clear();
            secMassPeaks.clear();
            System.gc();

            // Records from the scans array are corrected only when some output needs them.
            // Otherwise the list stays empty and the array is untouched.
            List<ScanRecord> ms2Records = new ArrayList<>(scans != null ? scans.length : 0);
            if (scans != null && (writeCalibratedOnly || writeBIN_ALL || writeMZML))
            {
                for (ScanRecord scan : scans)
                {
                    // Each peak goes through the precursor grid with zero shift. The offset lookup
                    // uses scanNum + 1 as its key, so it reads the offset stored under the next
                    // scan number, or 0 if none.
                    float[] mz = new float[scan.peakMz.length];
                    for (int i = 0; i < scan.peakMz.length; i++)
                    {
                        mz[i] = (float) correctMz(scan.retentionTime, scan.peakMz[i], scan.scanNum + 1, 0, mzSurfaceForMass,
                                faimsIndexOffsetMap, createCalibrationSurfaceBetween3DPoints);
                    }
                    // The corrected array replaces peakMz inside the caller's ScanRecord objects,
                    // so the caller also sees the change.
                    scan.peakMz = mz;
                    ms2Records.add(scan);
                }
            }

            // Primary MS2 spectra always go into the list. The scans-array records are appended
            // only for the BIN outputs below.
            List binSpectrumList = new ArrayList<>(priNewSpectra.size() + ms2Records.size());
            for (ScanRecord scan : priNewSpectra)
            {
                binSpectrumList.add(scan.toBinSpectrum());
            }

            // When either BIN flag is set, the list gets the scans-array records and is sorted in
            // place.
            if (writeCalibratedOnly || writeBIN_ALL)
            {
                for (ScanRecord scan : ms2Records)
                {
                    binSpectrumList.add(scan.toBinSpectrum());
                }
                Collections.sort(binSpectrumList);
                // With writeCalibratedOnly set, the calibrated file is written here with the extra
                // records included, and the later write is skipped.
                if (writeCalibratedOnly)
                {
                    new MZBINFile(MSFragger.splitNameAndExtension(spectrumFile.file.getAbsolutePath(), true)[0] + ".mzBIN_calibrated", binSpectrumList, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName()).writeMZBIN();
                }
                if (writeBIN_ALL)
                {
                    new MZBINFile(MSFragger.splitNameAndExtension(spectrumFile.file.getAbsolutePath(), true)[0] + ".mzBIN_all", binSpectrumList, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName()).writeMZBIN();
                }
            }
            // Without writeCalibratedOnly the calibrated file holds whatever the list holds at
            // this point. If writeBIN_ALL was set it already includes the scans-array records and
            // is sorted; if not, it holds only primary spectra in chunk order.
            if (!writeCalibratedOnly)
            {
                new MZBINFile(MSFragger.splitNameAndExtension(spectrumFile.file.getAbsolutePath(), true)[0] + ".mzBIN_calibrated", binSpectrumList, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName()).writeMZBIN();
            }

            // mzML output uses one peak list per MS2 scan: the secondary lists if any exist, the
            // primary lists otherwise.
            if (writeMZML)
            {
                List<ScanRecord> mzmlScanRecords = new ArrayList<>(secNewSpectra.size() + ms2Records.size());
                if (!secNewSpectra.isEmpty())
                {
                    mzmlScanRecords.addAll(secNewSpectra);
                    // The primary records are released only on the secondary branch.
                    // binSpectrumList already holds their converted form.
                    priNewSpectra.clear();
                    priNewSpectra = null;
                    System.gc();
                } else
                {
                    mzmlScanRecords.addAll(priNewSpectra);
                }
                // The scans-array records join either choice. The merged list is then sorted
                // before writing.
                mzmlScanRecords.addAll(ms2Records);
                Collections.sort(mzmlScanRecords);
                String filename = MSFragger.splitNameAndExtension(spectrumFile.file.getAbsolutePath(), true)[0];
                // The instrument map is looked up from the path without extension joined with the
                // spectrum file's name.
                Map<String, Instrument> instrumentMap = SpectrumFileProcessor.getInstruments(filename + "." + spectrumFile.name);
                // The call marks the output as a calibration spectrum, passes the MS deisotoping
                // and neutral loss flags through, and always passes false for the charge flag.
                writeMzml(filename + "." + spectrumFile.name, parentPath, filename + "_calibrated.mzML", mzmlScanRecords, numThreads, true, deisotopeMS, false, deneutralloss, instrumentMap);
            }

            // Evaluation splits the even-position hits the same way as before. Its tasks are
            // submitted before the calibration file is saved, so saving overlaps with their work.
            int m3 = Math.min(numThreads * 8, keysEven.length);
            futures = new ArrayList<>(m3);
            for (int i = 0; i < m3; i++)
            {
                final int i1 = i;
                futures.add(executorService.submit(() -> {
                    int startPos = (int) (((long) keysEven.length) * i1 / m3);
                    int endPos = (int) (((long) keysEven.length) * (i1 + 1) / m3);
                    int scanNum;
                    ScanRecord scan;
                    PeptideHit pepHit;
                    double ppmError;
                    byte deisotopeValue;
                    byte scanCharge;
                    double singleDeisotopeMz;
                    double mzShift;
                    // Four lists per task: precursor errors before, fragment errors before,
                    // precursor errors after, fragment errors after. The factor 100 only presizes
                    // the fragment lists.
                    DoubleArrayList mlist = new DoubleArrayList(endPos - startPos);
                    DoubleArrayList mlist2 = new DoubleArrayList((endPos - startPos) * 100);
                    DoubleArrayList mlist3 = new DoubleArrayList(endPos - startPos);
                    DoubleArrayList mlist4 = new DoubleArrayList((endPos - startPos) * 100);
                    ScanRecord scan2;
                    double precursorIonMZ;
                    for (int j = startPos; j < endPos; j++)
                    {
                        scanNum = keysEven[j];
                        scan = scansMap.get(scanNum);
                        deisotopeValue = deisotopeTransferSelectedPrecursorMZ ? faimsIndexDeconvoluteMap.getIfAbsent(scanNum, (byte) 0) : 0;
                        scanCharge = pepHitsForCalibration.containsKey(scanNum) ? pepHitsForCalibration.get(scanNum).charge : scan.charge;
                        if (scanCharge > 0)
                        {
                            singleDeisotopeMz = deisotopeValue * 1.0033548F;
                            mzShift = singleDeisotopeMz / scanCharge;
                        } else
                        {
                            singleDeisotopeMz = 0;
                            mzShift = 0;
                        }
                        // Hits are gated exactly as the fragment points of the grid phase were, so
                        // both phases select hits by the same rule.
                        pepHit = pepHitsForCalibration.get(scanNum);
                        if (Math.abs(pepHit.getMassShift().floatValue() - pepHit.getDeltaMass() - singleDeisotopeMz) < precursorTol * 1E-6 * pepHit.getPrecursorMass().floatValue() &&
                                Math.abs(pepHit.getMassShift().floatValue() - pepHit.getDeltaMass() - singleDeisotopeMz) < 0.5)
                        {
                            // calibratedScanMap only holds MS2 scans, so every evaluated hit must belong to
                            // one.
                            scan2 = calibratedScanMap.get(scanNum);
                            // The theoretical precursor m/z is the precursor mass per charge plus
                            // 1.0072764. Mass 2000 at charge 2 gives 1001.0072764.
                            precursorIonMZ = pepHit.getPrecursorMass() / pepHit.charge + 1.0072764F;
                            // The uncalibrated error removes the delta mass per charge and the
                            // isotope shift from the raw selected m/z.
                            ppmError = (scan.selectedMz - pepHit.getDeltaMass() / pepHit.charge - mzShift - precursorIonMZ) * 1E06 / precursorIonMZ;
                            mlist.add(ppmError);

                            // mzShift is not subtracted here, because correctMz already removed it
                            // from the calibrated selected m/z.
                            ppmError = (scan2.selectedMz - pepHit.getDeltaMass() / pepHit.charge - precursorIonMZ) * 1E06 / precursorIonMZ;
                            mlist3.add(ppmError);

                            // The same theoretical fragments are matched against both peak arrays,
                            // so the before and after lists cover one set of fragments.
                            double[] theoMzs = ScoreResult.theoreticalFragmentMzs(pepHit.getSequence(), pepHit.getResidueMods(), pepHit.getNTermMod().floatValue(), pepHit.getCTermMod().floatValue(), 1, massTableA, massTableB, 0, 0);
                            // Only the closest peak per theoretical m/z is kept, and its ppm is
                            // relative to the theoretical value.
                            DoubleDoubleHashMap tempList = matchPeaks(theoMzs, scan.peakMz, fragmentTol);
                            DoubleDoubleHashMap tempList2 = matchPeaks(theoMzs, scan2.peakMz, fragmentTol);

                            mlist2.addAll(tempList.values());
                            mlist4.addAll(tempList2.values());
                        }
                    }
                    return new Object[]{mlist, mlist2, mlist3, mlist4};
                }));
            }

            // The precursor calibration goes next to the spectrum file, with the extension
            // replaced, and is marked for deletion when the JVM exits.
            String tempBinFile = MSFragger.splitNameAndExtension(spectrumFile.file.getAbsolutePath(), true)[0] + ".ms1bin";
            new File(tempBinFile).deleteOnExit();
            // Written on the calling thread while the evaluation tasks run; it uses the final
            // precursor grid and the merged offset map.
            saveCalibration(mzSurfaceForMass, faimsIndexOffsetMap, createCalibrationSurfaceBetween3DPoints, tempBinFile);

            // These lists are presized from the hit count only; the fragment lists assume about
            // 100 values per hit.
            DoubleArrayList tempList = new DoubleArrayList(pepHitsForCalibration.size());
            DoubleArrayList tempList2 = new DoubleArrayList(pepHitsForCalibration.size() * 100);
            DoubleArrayList tempList3 = new DoubleArrayList(pepHitsForCalibration.size());
            DoubleArrayList tempList4 = new DoubleArrayList(pepHitsForCalibration.size() * 100);
            Object[] oo;
            for (Future<Object[]> future : futures)
            {
                oo = future.get();
                tempList.addAll((DoubleArrayList) oo[0]);
                tempList2.addAll((DoubleArrayList) oo[1]);
                tempList3.addAll((DoubleArrayList) oo[2]);
                tempList4.addAll((DoubleArrayList) oo[3]);
            }
            // The four pairs are computed from the merged lists in the order the tasks filled
            // them. What ScoreResult returns for an empty list decides the result when no hit
            // passes the gate.
            double mean;
            mean = ScoreResult.mean(tempList);
            calibMean1 = mean;
            calibSpread1 = ScoreResult.standardDeviation(tempList, mean);
            mean = ScoreResult.mean(tempList2);
            calibMean2 = mean;
            calibSpread2 = ScoreResult.standardDeviation(tempList2, mean);


            mean = ScoreResult.mean(tempList3);
            calibMean3 = mean;
            calibSpread3 = ScoreResult.standardDeviation(tempList3, mean);
            mean = ScoreResult.mean(tempList4);
            calibMean4 = mean;
            calibSpread4 = ScoreResult.standardDeviation(tempList4, mean);
        } catch (Throwable t)
        {
            // The Throwable passes through unchanged, so checked exceptions from future.get and
            // the file writers reach the caller undeclared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Layout: one boolean, then row and column counts, then all cells row by row, then marker 123,
     * then the pair count and the (int key, double offset) pairs, then marker 321. A 22 by 5 grid
     * with 3 offsets takes 937 bytes.
     */
    private static void saveCalibration(double[][] mzSurfaceForMass, IntDoubleHashMap faimsIndexMap, boolean createCalibrationSurfaceBetween3DPoints, String tempBinFile)
    {
        // The 16 MiB buffer batches the many small writes. Closing it at the end of the try block
        // writes out everything the data stream passed through.
        try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(Paths.get(tempBinFile)), 1024 * 1024 * 16))
        {
            // The data stream is not closed itself. It holds no buffer of its own, so closing bos
            // is enough.
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(createCalibrationSurfaceBetween3DPoints);
            dos.writeInt(mzSurfaceForMass.length);
            dos.writeInt(mzSurfaceForMass[0].length);
            for (double[] doubles : mzSurfaceForMass)
            {
                for (double d : doubles)
                {
                    dos.writeDouble(d);
                }
            }
            // 123 and 321 bracket the offset section; loadCalibration checks both and exits on any
            // mismatch.
            dos.writeInt(123);
            dos.writeInt(faimsIndexMap.size());
            // The anonymous procedure cannot throw IOException, so a write failure inside it
            // prints the trace and ends the process instead of propagating.
            faimsIndexMap.forEachKeyValue(new IntDoubleProcedure()
            {
                @Override
                public void value(int key, double value)
                {
                    try
                    {
                        dos.writeInt(key);
                        dos.writeDouble(value);
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        System.exit(1);
                    }
                }
            });
            dos.writeInt(321);
        } catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the layout written by saveCalibration in the same order and returns it for use with
     * applyMzCorrection.
     */
    public static CalibrationData loadCalibration(Path tempBinFile)
    {
        try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(tempBinFile), 1024 * 1024 * 16))
        {
            DataInputStream dis = new DataInputStream(bis);
            boolean createCalibrationSurfaceBetween3DPoints = dis.readBoolean();
            int indexSize1 = dis.readInt();
            int indexSize2 = dis.readInt();
            double[][] mzSurfaceForMass = new double[indexSize1][indexSize2];
            for (int i = 0; i < indexSize1; i++)
            {
                for (int j = 0; j < indexSize2; j++)
                {
                    mzSurfaceForMass[i][j] = dis.readDouble();
                }
            }
            // A wrong marker after the grid means the counts or cells were read out of step. The
            // process exits with status 1 rather than returning partial data.
            if (dis.readInt() != 123)
            {
                System.err.println("The file is corrupted.");
                System.exit(1);
            }
            // The map is presized to the stored count, then filled with one put per stored pair.
            int mapSize = dis.readInt();
            IntDoubleHashMap faimsIndexMap = new IntDoubleHashMap(mapSize);
            for (int i = 0; i < mapSize; i++)
            {
                faimsIndexMap.put(dis.readInt(), dis.readDouble());
            }
            if (dis.readInt() != 321)
            {
                System.err.println("The file is corrupted.");
                System.exit(1);
            }
            return new CalibrationData(createCalibrationSurfaceBetween3DPoints, mzSurfaceForMass, faimsIndexMap);
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    /**
     * Computes the same offset as correctMz, grid value less the scan's offset, but multiplies
     * instead of dividing and applies no shift. At 500.0 with offset 4 ppm it returns 500.002.
     */
    public static double applyMzCorrection(float retentionTime, double mz, int scanNum, boolean createCalibrationSurfaceBetween3DPoints, double[][] mzSurfaceForMass, IntDoubleHashMap faimsIndexOffsetMap)
    {
        // In single-cell mode the global mean at [0][0] applies to every m/z. In surface mode
        // positions outside the grid interpolate to 0.
        double offset = createCalibrationSurfaceBetween3DPoints ? interpolateGrid(retentionTime, mz, mzSurfaceForMass) : mzSurfaceForMass[0][0];
        offset -= faimsIndexOffsetMap.getIfAbsent(scanNum, 0);
        return mz * (1 + offset * 1e-06);
    }

    /**
     * Applies the fragment grid alone: the m/z is divided by 1 plus the interpolated ppm. At
     * 1000.0 with 10 ppm the result is about 999.99, rounded back to float.
     */
    private static float correctMzFloat(float retentionTime, float fMz, double[][] mzSurfaceForMass)
    {
        return (float) (fMz / (1 + interpolateGrid(retentionTime, fMz, mzSurfaceForMass) * 1e-06));
    }

    /**
     * Despite its name, deisotopeValue receives an m/z shift, which is subtracted before the ppm
     * division. The grid is read at the unshifted m/z.
     */
    private static double correctMz(float retentionTime, double mz, int scanNum, double deisotopeValue,
                                    double[][] mzSurfaceForMass,
                                    IntDoubleHashMap faimsIndexOffsetMap,
                                    boolean createCalibrationSurfaceBetween3DPoints)
    {
        double offset = createCalibrationSurfaceBetween3DPoints ? interpolateGrid(retentionTime, mz, mzSurfaceForMass) : mzSurfaceForMass[0][0];
        offset -= faimsIndexOffsetMap.getIfAbsent(scanNum, 0);
        // With m/z 600.5, shift 0.5016774 and offset 5 ppm the result is 599.9983226 / 1.000005,
        // about 599.995.
        return (mz - deisotopeValue) / (1 + offset * 1e-06);
    }

    /**
     * Spreads one error over the four cells around (rt * 0.2, mz * 0.005), weighting each cell by
     * its closeness, so the four weights sum to 1. For time 12.5 and m/z 650 the position is (2.5,
     * 3.25), giving weights 0.375 for [2][3] and [3][3] and 0.125 for [2][4] and [3][4].
     */
    private static void addBilinearPoint(double rt, double mz, double diff, double[][] mzSurface, double[][] mzSurfaceWeight)
    {
        // The casts truncate, so the cell pairs rtIndex, rtIndex + 1 and mzIndex, mzIndex + 1 must
        // exist. The +2 in the grid sizes ensures this for values up to the maxima used to size
        // them.
        int rtIndex = (int) (rt * 0.2);
        int mzIndex = (int) (mz * 0.005);
        double rtDistance = rt * 0.2 - rtIndex;
        double mzDistance = mz * 0.005 - mzIndex;
        double[] rtCoef = new double[]{1 - rtDistance, rtDistance};
        double[] mzCoef = new double[]{1 - mzDistance, mzDistance};
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 2; j++)
            {
                // The surface gets weight times error and the weight grid gets the weight alone;
                // divideGrids later turns each cell into a weighted mean.
                mzSurface[rtIndex + i][mzIndex + j] += rtCoef[i] * mzCoef[j] * diff;
                mzSurfaceWeight[rtIndex + i][mzIndex + j] += rtCoef[i] * mzCoef[j];
            }
        }
    }

    /**
     * Single-cell counterpart of addBilinearPoint, used when the precursor grid is 1 by 1.
     */
    private static void addPoint(double diff, double[][] mzSurface, double[][] mzSurfaceWeight)
    {
        mzSurface[0][0] += diff;
        mzSurfaceWeight[0][0]++;
    }

    /**
     * Reads a grid with the same cell mapping and weights as addBilinearPoint. For time 12.5 and
     * m/z 650, cells [2][3] = 4 and [3][3] = 8 with the [*][4] cells at 0 give 0.375 * 4 + 0.375 *
     * 8 = 4.5.
     */
    private static double interpolateGrid(double rt, double mz, double[][] mzSurface)
    {
        int rtIndex = (int) (rt * 0.2);
        int mzIndex = (int) (mz * 0.005);
        // Positions past the last full cell pair return 0 ppm, so m/z values or times beyond the
        // grid are left uncorrected.
        if (rtIndex > mzSurface.length - 2 || mzIndex > mzSurface[0].length - 2) return 0;
        double rtDistance = rt * 0.2 - rtIndex;
        double mzDistance = mz * 0.005 - mzIndex;
        double[] rtCoef = new double[]{1 - rtDistance, rtDistance};
        double[] mzCoef = new double[]{1 - mzDistance, mzDistance};
        double val = 0;
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 2; j++)
            {
                val += rtCoef[i] * mzCoef[j] * mzSurface[rtIndex + i][mzIndex + j];
            }
        }
        return val;
    }

    /**
     * Returns, for each theoretical m/z with a peak inside both fragmentTol ppm and 0.5, the ppm
     * error of the closest peak. Duplicate theoretical values share one key and keep one error
     * between them.
     */
    private static DoubleDoubleHashMap matchPeaks(double[] theoMzs, float[] spectrumMzs, double fragmentTol)
    {
        DoubleDoubleHashMap tempList = new DoubleDoubleHashMap();
        double ppmErr;
        for (double theoMz : theoMzs)
        {
            for (float fMz : spectrumMzs)
            {
                double mz = fMz;
                // Here fragmentTol is compared with ppm relative to the theoretical m/z. The grid
                // phase compares absolute differences against ppm of the same theoretical value.
                ppmErr = (mz - theoMz) * 1E06 / theoMz;
                if (Math.abs(ppmErr) < fragmentTol && Math.abs(mz - theoMz) < 0.5)
                {
                    // A later peak replaces the stored one only if strictly closer, so on equal
                    // distance the earlier peak in the array stays.
                    if (tempList.containsKey(theoMz))
                    {
                        if (Math.abs(ppmErr) < Math.abs(tempList.get(theoMz))) tempList.put(theoMz, ppmErr);
                    } else
                    {
                        tempList.put(theoMz, ppmErr);
                    }
                }
            }
        }
        return tempList;
    }

    /**
     * Turns weighted sums into weighted means in place. Cells with zero weight keep their value,
     * which is 0 when no point touched them.
     */
    private static void divideGrids(double[][] primaryGrid, double[][] weightGrid)
    {
        for (int i = 0; i < primaryGrid.length; i++)
        {
            for (int j = 0; j < primaryGrid[0].length; j++)
            {
                if (weightGrid[i][j] != 0) primaryGrid[i][j] /= weightGrid[i][j];
            }

        }
    }

    /**
     * Converts each record with toScan and writes them as mzML with a single software entry and a
     * single processing method. The flags only add processing parameters; they do not change the
     * spectra.
     */
    public static void writeMzml(String inputFile,
                          String inputName,
                          String outputMzmlFile,
                          Collection<ScanRecord> scans,
                          int numThreads,
                          boolean calibrationSpectrum,
                          boolean deisotope,
                          boolean decharge,
                          boolean deneutralloss,
                          Map<String, Instrument> instrumentMap
                          )
    {
        try
        {
            /*write to mzml*/
            List<IScan> iScans = new ArrayList<>(scans.size());
            // Conversion keeps the collection's iteration order, which the constructor sorts
            // beforehand.
            scans.forEach(scanRecord -> iScans.add(scanRecord.toScan()));
            String productName = "MSFragger";
            String productVersion = "4.3";

            List<MsSoftware> softwareList = new ArrayList<>(1);
            softwareList.add(new MsSoftware(productName, productVersion));

            // The processing method always carries the conversion parameter. Each enabled flag
            // then adds one more entry.
            MZMLWriter.ProcessingMethod processingMethod = new MZMLWriter.ProcessingMethod(0, productName);
            processingMethod.addParams(productName + " conversion", "");
            // Deisotoping and decharging use PSI-MS CV terms, while neutral-loss removal is added
            // as a plain named parameter.
            if (calibrationSpectrum) processingMethod.addCvParams(PSIMSCV.MS_CALIBRATION_SPECTRUM);
            if (deisotope) processingMethod.addCvParams(PSIMSCV.MS_DEISOTOPE);
            if (decharge) processingMethod.addCvParams(PSIMSCV.MS_DECHARGING);
            if (deneutralloss) processingMethod.addParams("deneutrallossing", "");

            List processingMethods = new ArrayList<>(1);
            processingMethods.add(processingMethod.processingMethodType);

            // The writer takes the thread count passed to this method, and the input file, name
            // and instrument map are passed through unchanged.
            MZMLWriter mzmlWriter = new MZMLWriter(softwareList, productName, processingMethods, numThreads, true);
            mzmlWriter.writeMzML(inputFile, inputName, "MS:1000776", iScans.toArray(new IScan[0]), outputMzmlFile, null, instrumentMap);
        } catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable unchanged, checked ones included
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call site, so the compiler accepts rethrowing
        // a checked Throwable without a throws clause. The declared return type lets callers write
        // throw sneakyThrow(t) so the compiler sees the path end.
        throw (T) thrown;
    }


    /**
     * Carries what loadCalibration read back: the surface-mode flag, the precursor grid and the
     * per-scan offsets, which are the inputs applyMzCorrection needs besides the retention time,
     * m/z and scan number.
     */
    public static class CalibrationData
    {
        public final boolean enabled;
        public final double[][] grid;
        public final IntDoubleHashMap offsets;

        public CalibrationData(boolean enabled, double[][] grid, IntDoubleHashMap offsets)
        {
            this.enabled = enabled;
            this.grid = grid;
            this.offsets = offsets;
        }
    }
}
