/*
 * Loads one spectrum file (MGF, mzML, mzXML, RAW, mzBIN or a timsTOF .d folder) into ScanRecord
 * lists, prepares its peaks, and later merges the per-piece search results stored in fragtmp files
 * into outputs. process must run first: it fills spectra, ms1Spectra and numSpectra, sorts peaks
 * by m/z, optionally writes mzML or mzBIN copies, and runs deisotoping and tolerance calibration.
 * After the search, writeFragTmp stores the results for one index piece. writeSearchResults checks
 * every piece through isFragTmpValid, merges them per spectrum, and then either fills a shared hit
 * table or writes result files. The static minMzGap is shared by every instance in the JVM.
 */
package edu.umich.andykong.msfragger;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import org.eclipse.collections.api.tuple.primitive.LongObjectPair;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;
import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;
import umich.ms.msfiletoolbox.MsftbxInfo;

import unnamed.MassCalibrator;
import unnamed.PsmPicker;
import unnamed.SpectrumMatcher;

public class SpectrumFileProcessor {
	/**
	 * Smallest positive isolation-window width seen by updateMinGap in any file of this run; it
	 * stays NaN until a window wider than zero is found.
	 */
	public static float minMzGap = Float.NaN;
	final SearchRunner.SpectrumFile inputFile;
	final int fileIndex;
	/**
	 * Spectrum count, set by the loaders; isFragTmpValid also overwrites it from a fragtmp header,
	 * and writeSearchResults sizes its results by that value.
	 */
	int numSpectra;
	int[] progressCounts;
	ArrayList<ScanRecord> spectra;
	/**
	 * Filled by copyPeaks and keyed by scan number; index 0 holds the m/z values and index 1 the
	 * intensities.
	 */
	Map<Integer, float[][]> originalPeaks = new HashMap<>();
	/**
	 * Handed to PeakProcessor.processAllMapped when process runs deisotoping.
	 */
	Map<Integer, float[][]> peakMap = new HashMap<>();
	/**
	 * Holds one slot per entry of spectra, in the same order. The loaders allocate it only when
	 * loadTimsTof is set, prepareResult fills it, and writeSearchResults replaces it wholesale.
	 */
	ScanResult[] results;
	/**
	 * Holds -1 until process runs deisotoping and stores the value that PeakProcessor returns.
	 */
	float deisotopingTime = -1f;
	/**
	 * Its getDir decides where fragtmp files live; the constructor chooses it once.
	 */
	private final DatabaseInfo tempDirProvider;
	private final String baseName;
	private final boolean keepResults;
	private final boolean saveFullHits;
	/**
	 * MS1 scans from the standard and mzBIN loaders; it stays null for MGF and timsTOF input.
	 */
	private ScanRecord[] ms1Spectra;
	/**
	 * True only when the file name itself ends with _calibrated; process then skips mzBIN writing,
	 * deisotoping and tolerance calibration.
	 */
	private final boolean isCalibrated;
	private final boolean filterActivation;
	private final SearchParams params;
	private final FragmentIndex fragmentIndex;
	
	
	/**
	 * Stores settings only; no file is read until process is called.
	 */
	public SpectrumFileProcessor(SearchRunner.SpectrumFile inputFile, SearchParams params, FragmentIndex index, int fileIndex,
			boolean keepResults, boolean saveFullHits, boolean filterActivation) {
		this.inputFile = inputFile;
		this.fileIndex = fileIndex;
		// With a partial index the directory is the empty relative path, so fragtmp names resolve
		// against the working directory. Otherwise an empty tempDir puts them next to the input
		// file, and any other value is used as given.
		this.tempDirProvider = MSFragger.partialIndex != null ?
				() -> Paths.get("") :
				params.tempDir.equals("") ?
						() -> Paths.get(inputFile.file.getAbsolutePath()).getParent() :
						() -> Paths.get(params.tempDir);
		this.params = params;
		this.fragmentIndex = index;
		// The stem of the input name tags every ScanRecord loaded here and is the row key in the
		// hit table.
		this.baseName = MSFragger.splitNameAndExtension(inputFile.file.getName(), false)[0];
		this.keepResults = keepResults;
		this.saveFullHits = saveFullHits;
		this.isCalibrated = inputFile.file.getName().endsWith("_calibrated");
		this.filterActivation = filterActivation;
	}

	public ScanRecord[] getMs1Spectra() {
		return ms1Spectra;
	}

	/**
	 * Snapshots the peaks of every spectrum. The arrays are copied so that later in-place sorting
	 * or deisotoping does not change the snapshot. Must run after process has filled spectra.
	 */
	public void copyPeaks() {
		for (ScanRecord spectrum : this.spectra) {
			float[] peakMz = Arrays.copyOf(spectrum.peakMz, spectrum.peakMz.length);
			float[] peakIntensities = Arrays.copyOf(spectrum.peakIntensities, spectrum.peakIntensities.length);
			originalPeaks.put(spectrum.scanNum, new float[][]{peakMz, peakIntensities});
		}
	}
	
	/**
	 * Picks a loader from the lowercased extension, then applies exclusions, rejects duplicate
	 * scan numbers, sorts peaks and runs the optional export, deisotoping and calibration steps.
	 * Any exception in these steps prints a message and ends the JVM with status 1, so a return
	 * from this method is always true.
	 */
	public boolean process(ExecutorService service, boolean loadMs1, boolean loadTimsTof) {
		
		try {
			String extension = MSFragger.splitNameAndExtension(inputFile.file.getName(), false)[1].toLowerCase();

			if (extension.contentEquals("mgf")) {

				loadMgfSpectra(service,loadTimsTof);

			} else if (extension.contentEquals("mzxml") || extension.contentEquals("mzml") || extension.contentEquals("raw")){

				loadStandardSpectra(loadMs1, loadTimsTof);

			} else if (extension.contains("mzbin")){

				// Matched with contains rather than equality, so any extension holding mzbin, such
				// as the mzBIN_all files this method writes, takes this branch.
				loadMzBinSpectra(loadMs1, loadTimsTof);

			} else if (extension.contentEquals("d")){
				
				loadTimsTofSpectra(params.isolationType,loadTimsTof,service);

			} else {
				throw new Exception("Unsupported file format: " + inputFile.file.getName());
			}

			// Removing spectra shifts the indexes, so results, when it exists, is reallocated
			// empty at the new size, and numSpectra follows.
			if (!params.excludedKeys.isEmpty()) {
				spectra.removeIf(spec -> params.excludedKeys.contains(spec.spectrumKey));
				if (results != null) {
					results = new ScanResult[spectra.size()];
				}
				numSpectra = spectra.size();
			}
			
			// Scan numbers serve as map keys later (originalPeaks, spectrumMap and hitMap), so two
			// spectra that share one number end the run here.
			Set<Integer> uniqueKeys = new HashSet<>(spectra.size());
			for (ScanRecord spec : spectra) {
				uniqueKeys.add(spec.scanNum);
			}
			
			if (uniqueKeys.size() != spectra.size()) {
				System.err.println("There are scans with duplicated scan numbers. Please double check " + inputFile.file.getAbsolutePath());
				System.exit(1);
			}
			
			// The loaders keep peaks in source order; the deisotoping, calibration and export
			// steps below get them in ascending m/z.
			sortPeaksByMz(spectra, service, params.numThreads);
			
			// The uncalibrated mzML is attempted once per SpectrumFile. hasCentroidScans is set
			// after the attempt even when writing failed, so later process calls on the same input
			// skip this block.
			if (params.writeUncalibratedMzml && !inputFile.hasCentroidScans) {
				if (inputFile.name.equalsIgnoreCase("d") || inputFile.name.equalsIgnoreCase("raw")) {
					try {
						// MS2 and MS1 records are merged and sorted by ScanRecord's natural order
						// before export.
						List<ScanRecord> allSpectra = new ArrayList<>(spectra.size() + (ms1Spectra == null ? 0 : ms1Spectra.length));
						allSpectra.addAll(spectra);
						if (ms1Spectra != null) {
							allSpectra.addAll(Arrays.asList(ms1Spectra));
						}
						Collections.sort(allSpectra);

						// The source path for instrument lookup and for the writer is rebuilt from
						// this path stem plus inputFile.name.
						String[] outName = MSFragger.splitNameAndExtension(this.inputFile.file.getAbsolutePath(), true);
						Map<String, Instrument> instruments = getInstruments(outName[0] + "." + inputFile.name);
						MassCalibrator.writeMzml(outName[0] + "." + inputFile.name,
								baseName,
								MSFragger.splitNameAndExtension(this.inputFile.file.getAbsolutePath(), true)[0] + "_uncalibrated.mzML"
								, allSpectra, params.numThreads, false, false, false, false, instruments);
					} catch(Exception e){
						e.printStackTrace();
						System.err.println(e.getMessage());
						System.err.println(
								"Could not write " + MSFragger.splitNameAndExtension(this.inputFile.file.getAbsolutePath(), true)[0] + "_uncalibrated.mzML"
								+ ". It will not affect MSFragger's result.");
					}
					inputFile.hasCentroidScans = true;
				}
			}
			
			if (!isCalibrated) {
				// The full mzBIN holds the MS2 records plus any MS1 records, sorted, and is
				// written only in mzbinMode 0. hasProfileScans then marks it as done for this
				// SpectrumFile.
				if (params.mzbinMode == 0 && params.writeMzbinAll && !inputFile.hasProfileScans) {
					List<MZBINFile.MZBINSpectrum> mzbinSpecs = spectra.stream().map(ScanRecord::toBinSpectrum)
							.collect(Collectors.toList());

					if(ms1Spectra != null){
						mzbinSpecs.addAll(Arrays.stream(ms1Spectra).map(ScanRecord::toBinSpectrum).collect(Collectors.toList()));
					}
					
					Collections.sort(mzbinSpecs);
					MZBINFile mzbinWritable = new MZBINFile(
							MSFragger.splitNameAndExtension(inputFile.file.getAbsolutePath(), true)[0] + ".mzBIN_all",
							mzbinSpecs,
							MsftbxInfo.getVersion(),
							Timsdata.getLoadedLibName());
					mzbinWritable.writeMZBIN();
					inputFile.hasProfileScans = true;
				}
				
				// The tolerance is passed on unchanged when fragTolUnit is 1 and is otherwise
				// converted through toPpm. The calibration block below converts the other way,
				// through toDalton, when fragTolUnit is 1.
				if (params.deisotope > 0) {
					double traceTolerance;
					if (params.fragTolUnit == 1) {
						traceTolerance = params.fragTolValue;
					} else {
						traceTolerance = SearchParams.toPpm(params.fragTolValue);
					}

					this.deisotopingTime = PeakProcessor.processAllMapped(service, params.numThreads, spectra, peakMap, params.deisotope,
							(float) traceTolerance, (byte) 6, new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f},
							new float[]{0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f},
							5.0, params.useMs2Trace, params.dataType > 0 ? 3000 : 1000,
							true, params.keepPeaks);
				}
				
				// The calibrator gets half the fragment tolerance but never less than 0.005. For
				// example, 0.02 gives 0.01, while 0.006 gives 0.003, which is raised to 0.005.
				if (params.calibrateTolerance) {
					double calibTolerance;
					if (params.fragTolUnit == 1) {
						calibTolerance = SearchParams.toDalton(params.fragTolValue);
					} else {
						calibTolerance = params.fragTolValue;
					}
					// Constructed only for its effect on spectra; the object is not kept.
					new ToleranceCalibrator(service, params.numThreads, (float) Math.max(0.005, 0.5*calibTolerance), spectra);
				}
			}
			
		} catch(Exception e) {
			System.err.println("\nCould not load file " + inputFile.file.getAbsolutePath() + ". The file may be corrupted.");
			e.printStackTrace();
			System.exit(1);
		}
		
		return true;
	}

	/**
	 * Measures the gap between each pair of neighbouring peaks, in ppm of the higher m/z, and
	 * returns true when the middle gap exceeds 100 ppm. Example: peaks 500.0 and 500.1 give one
	 * gap of 0.1e6/500.1, about 200 ppm, so the result is true. Zero or one peak also returns
	 * true.
	 */
	static boolean hasLargeMassError(float[] mzs) {
		if (mzs.length > 1) {
			float[] diffs = new float[mzs.length - 1];
			for (int p=0; p<mzs.length-1; p++) {
				diffs[p] = (mzs[p] - mzs[p+1]) * -1e6f / mzs[p+1]; // assume m/z in peaks are ascending
			}
			// After sorting, index length/2 is the median for an odd count and the upper of the
			// two middle values for an even count; with two gaps it is index 1, the larger one.
			Arrays.parallelSort(diffs);
			if (diffs[diffs.length / 2] > 100f) {
				// If there is a m/z error of 100 ppm in more than half of the peaks, this is obviously a problem.
				return true;
			}
			return false;
		}
		// fewer than two peaks
		return true;
	}

	/**
	 * Returns a new array holding the first len values. len must not exceed arr.length, or
	 * arraycopy throws.
	 */
	public static float[] truncateArray(float[] arr, int len) {
		float[] truncated = new float[len];
		System.arraycopy(arr,0, truncated,0, len);
		return truncated;
	}

	/**
	 * Sorts the peak pairs of each spectrum by m/z in place. Spectra are spread over
	 * multiplier*threads tasks, and the method waits for all of them; a failure inside a task
	 * surfaces from future.get and is rethrown unchanged.
	 */
	public static void sortPeaksByMz(ArrayList<ScanRecord> spectra, ExecutorService service, int threads) {
		try {
			// With 8 threads, max(4, 8) = 8 gives 64 segments; with 32 threads, max(4, 2) = 4
			// gives 128 segments.
			int multiplier = Math.max(4, 64 / threads); // run in more segments if threads are few
			List<Future<?>> futures = new ArrayList<>(multiplier * threads);
			for (int t = 0; t < multiplier * threads; t++) {
				// Bounds are computed in long to avoid overflow. With 1000 spectra and 64
				// segments, segment 0 covers [0,15) and segment 1 covers [15,31), and the last
				// segment ends exactly at size.
				final int from = (int) ((long) spectra.size() * t / (multiplier * threads));
				final int to = (int) ((long) spectra.size() * (t + 1) / (multiplier * threads));
				futures.add(service.submit(() -> {
					for (int f = from; f < to; f++) {
						ScanRecord spec = spectra.get(f);
						if (spec == null || spec.peakMz == null) {
							continue;
						}

						// pack m/z (high bits) and intensity (low bits) so that sorting orders by m/z
						long[] sequenced = new long[spec.peakMz.length];
						// Positive floats compare like their raw bit patterns, so sorting the
						// packed longs orders peaks by m/z, with ties broken by the intensity
						// bits. Each intensity stays with its m/z. peakIntensities must be at
						// least as long as peakMz.
						for (int i = 0; i < spec.peakMz.length; i++) {
							sequenced[i] = (((long) Float.floatToRawIntBits(spec.peakMz[i])) << 32)
									| Float.floatToRawIntBits(spec.peakIntensities[i]);
						}
						Arrays.sort(sequenced);
						for (int i = 0; i < sequenced.length; i++) {
							long item = sequenced[i];
							// Unpacks the high 32 bits as the m/z and the low 32 bits as the
							// intensity.
							spec.peakMz[i] = Float.intBitsToFloat((int) (item >> 32));
							spec.peakIntensities[i] = Float.intBitsToFloat((int) (item & 0xffffffffL));
						}
					}
				}));
			}
			for (Future<?> future : futures) {
				future.get();
			}
		}catch(Throwable e){
			throw rethrow(e);
		}
	}

	/**
	 * ScanLoader reads mzML, mzXML or RAW. The fifth argument is true for dataType 1 or 2, and the
	 * sixth is true only when analyzer filtering is on with precursorMode 1 or 2.
	 */
	private void loadStandardSpectra(boolean loadMs1, boolean loadTimsTof) {
		ScanLoader loader = new ScanLoader(
				inputFile.file,
				loadMs1,
				params.isolationType,
				params.numThreads,
				params.dataType == 1 || params.dataType == 2,
				params.filterByAnalyzer && (params.precursorMode == 1 || params.precursorMode == 2));

		// The activation and analyzer filters are handed to load together with filterActivation.
		loader.load(params.activationFilter,params.analyzerFilter,filterActivation);

		// Wrapped in a fresh ArrayList so process can remove excluded spectra from it.
		spectra = new ArrayList<>(Arrays.asList(loader.spectra));
		if (loadTimsTof) {
			results = new ScanResult[spectra.size()];
		}
		numSpectra = spectra.size();
		ms1Spectra = loader.getMs1Spectra();
	}

	/**
	 * Reads every spectrum of an mzBIN file. MS2 spectra go to spectra, and MS1 spectra go to
	 * ms1Spectra only when loadMs1 is set. Every other level is dropped. ms1Spectra ends up as an
	 * empty array, not null, when no MS1 spectrum is kept.
	 */
	private void loadMzBinSpectra(boolean loadMs1, boolean loadTimsTof) {
		try{
			spectra = new ArrayList<>();
			List<ScanRecord> ms1Specs = new ArrayList<>();
			MZBINFile.MZBINSpectrum[] specs = new MZBINFile(
					params.numThreads,
					inputFile.file,
					true).specs;
			for (MZBINFile.MZBINSpectrum spec : specs) {
				// activationMethod is an index into ActivationMethod.allMethods(). MS2 spectra are
				// filtered only when filterActivation is set.
				if (spec.msLevel == 2 && (!filterActivation || SearchParams.isActivationAllowed(params.activationFilter,SearchParams.ActivationMethod.allMethods()[spec.activationMethod],spec.msLevel))) {
					spectra.add(new ScanRecord(spec,baseName));
				} else if (loadMs1 && spec.msLevel == 1) {
					ms1Specs.add(new ScanRecord(spec,baseName));
				}
			}
			if (loadTimsTof) {
				results = new ScanResult[spectra.size()];
			}
			numSpectra = spectra.size();
			ms1Spectra = ms1Specs.toArray(new ScanRecord[0]);
		}catch(Throwable e){
			throw rethrow(e);
		}
	}

	/**
	 * Reads PASEF (mode 8) or PRM (mode 10) frames from a timsTOF .d folder in parallel, numbers
	 * the resulting MS2 scans across the whole file, writes them as an mzBIN next to the input and
	 * stores them in spectra. Activation and analyzer filters are only warned about, not applied.
	 * Any failure, including one thrown inside a task and surfaced by future.get, is rethrown
	 * unchanged.
	 */
	private void loadTimsTofSpectra(SearchParams.IsolationType isolationType, boolean loadTimsTof, ExecutorService service) {
		try {
			if (!params.activationFilter.isEmpty()) {
				System.out.println("WARNING: activation type filtering has not been implemented for timsTOF data. No filtering will be performed. Contact the developers if you need this feature.");
			}
			if (!params.analyzerFilter.isEmpty()) {
				System.out.println("WARNING: analyzer type filtering has not been implemented for timsTOF data. No filtering will be performed. Contact the developers if you need this feature.");
			}
			spectra = new ArrayList<>();
			int scanMode;
			List<FrameInfo> frameInfos;

			{ // getting scan mode 
				// This reader is opened only to fetch frame metadata and is closed before the
				// parallel read, which opens its own readers.
				BrukerTdfFileBase fb = new BrukerTdfFileBase(inputFile.file.getAbsolutePath(), BrukerTdfFileBase.MS2_REPORTING.EACH_PASEF_WINDOW_AS_SEPARATE_SCAN, 1);
				frameInfos = fb.readFrameInfos();
				fb.close();
				scanMode = SpectrumFileProcessor.resolveScanMode(frameInfos);
			}
			
			// Only modes 8 and 10 continue. Any other mode, including the -1 returned for an empty
			// frame list, is named from this table and ends the JVM.
			if( scanMode != 8 && scanMode != 10) {
				String modeName;
				switch(scanMode) {
				case 0:
					modeName = "MS";
					break;
				case 1:
					modeName = "AutoMSMS";
					break;
				case 2:
					modeName = "MRM";
					break;
				case 3:
					modeName = "in-source CID";
					break;
				case 4:
					modeName = "broadband CID";
					break;
				case 8:
					modeName = "PASEF";
					break;
				case 9:
					modeName = "DIA";
					break;
				case 10:
					modeName = "PRM";
					break;
				case 20:
					modeName = "Maldi";
					break;
				default:
					modeName = "NA";
					break;
				}
				System.err.println("Does not support scan modes: " + scanMode + " ("+modeName+") from " + inputFile.file.getAbsolutePath());
				System.exit(1);
			}

			List<Future<ScanChunk>> futures = new ArrayList<>();
			LongAdder progressSteps = new LongAdder();
			// Holds one reader per worker thread: computeIfAbsent opens a reader the first time a
			// thread runs a task and reuses it for later partitions on that thread. All readers
			// are closed after every future has been collected.
			final ConcurrentHashMap<Thread, BrukerTdfFileBase> reusableReaders = new ConcurrentHashMap<>();

			// Each partition of 512 frames becomes one task. futures keeps partition order, and
			// the merge below relies on that order for numbering.
			for(List<FrameInfo> frameInfoPartition : Lists.partition(frameInfos, 512)) {
				futures.add(service.submit(() -> {
					BrukerTdfFileBase fb = reusableReaders.computeIfAbsent(Thread.currentThread(), thread -> {
						try {
							return new BrukerTdfFileBase(inputFile.file.getAbsolutePath(),
									BrukerTdfFileBase.MS2_REPORTING.EACH_PASEF_WINDOW_AS_SEPARATE_SCAN, 1);
						} catch (Exception e) {
							synchronized (System.out) {
								System.err.println("Could not load " + inputFile.file.getAbsolutePath());
								e.printStackTrace(System.out);
								System.exit(1);
							}
						}
						return null;
					});

					ArrayList<ScanRecord> threadSpectra = new ArrayList<>();
					// A local counter that starts at 0 in each task. It advances for every scan
					// returned, including scans whose spectrum is null, so local numbers can skip
					// values.
					int scanNum = 0;

					for (FrameInfo frameInfo : frameInfoPartition) {

						// Counted before the mode check, so that frames of other modes still count
						// toward the progress total.
						progressSteps.increment();

						if (frameInfo.getScanMode() != scanMode) {
							continue;
						}

						List<? extends IScan> scans = null;
						try {
							// In mode 8 only MS1 frames are read, through readMs1AsPasef; in mode
							// 10 only MS2 frames are read. Any other frame leaves scans null and
							// adds nothing.
							if (scanMode == 8 && frameInfo.getMsLevel() == 1) {
								scans = fb.readMs1AsPasef(frameInfo.getFrameId());
							} else if (scanMode == 10 && frameInfo.getMsLevel() == 2) {
								scans = fb.readPrmCentroidedSpectrumForFrame(frameInfo.getFrameId());
							}
						} catch (Exception e) {
							// A frame that fails to read is reported and skipped, and the task
							// goes on with the next frame.
							synchronized (System.err) {
								System.err.println("Error loading frame " + frameInfo.getFrameId() + ".");
								continue;
							}
						}
						if (scans != null && !scans.isEmpty()) {
							for (IScan scan : scans) {
								scanNum++;

								// Every returned scan must be MS2; any other level ends the JVM.
								if (scan.getMsLevel() != 2) {
									System.err.println("Something was wrong in reading " + inputFile.file.toString());
									System.exit(1);
								}

								byte charge;

								if (scan.getPrecursor() != null && scan.getPrecursor().getCharge() != null) {
									charge = scan.getPrecursor().getCharge().byteValue();
								} else {
									charge = 0;
								}

								ISpectrum ms2Spec = scan.fetchSpectrum();

								if (ms2Spec != null) {

									float prec_intensity;
									if (scan.getPrecursor() != null && scan.getPrecursor().getIntensity() != null) {
										prec_intensity = scan.getPrecursor().getIntensity().floatValue();
									} else {
										prec_intensity = 0;
									}

									float ionMobility;

									// A missing ion mobility is stored as -1, and a missing
									// retention time below is stored as 0.
									if (scan.getIm() == null) {
										ionMobility = (float) -1.0;
									} else {
										ionMobility = scan.getIm().floatValue();
									}

									float RT;

									if (scan.getRt() == null) {
										RT = 0;
									} else {
										RT = scan.getRt().floatValue();
									}

									int parentScanNum;
									String parentScanRefRaw;

									if (scan.getPrecursor() != null && scan.getPrecursor().getParentScanNum() != null) {
										parentScanNum = scan.getPrecursor().getParentScanNum();
										parentScanRefRaw = scan.getPrecursor().getParentScanRefRaw();
									} else {
										parentScanNum = 0;
										parentScanRefRaw = "";
									}

									// Prefers the target m/z and falls back to the monoisotopic
									// target; the value stays 0 if neither is set.
									double isolatedPrecursorMz = 0;
									double precursorMz;

									if (scan.getPrecursor() != null) {
										if (scan.getPrecursor().getMzTarget() != null) {
											isolatedPrecursorMz = scan.getPrecursor().getMzTarget();
										} else if (scan.getPrecursor().getMzTargetMono() != null) {
											isolatedPrecursorMz = scan.getPrecursor().getMzTargetMono();
										}
									} else {
										System.err.println("No isolated mz information found");
									}

									// ISOLATED prefers the target m/z over the monoisotopic one,
									// and every other isolation type reverses that order. If
									// neither is present, the IllegalStateException aborts the
									// whole load.
									switch(isolationType) {
										case ISOLATED:
											if (scan.getPrecursor().getMzTarget() != null) {
												precursorMz = scan.getPrecursor().getMzTarget();
											} else if (scan.getPrecursor().getMzTargetMono() != null) {
												precursorMz = scan.getPrecursor().getMzTargetMono();
											} else {
												throw new IllegalStateException("No precursor mz information found");
											}
											break;
										default:
											if (scan.getPrecursor().getMzTargetMono() != null) {
												precursorMz = scan.getPrecursor().getMzTargetMono();
											} else if (scan.getPrecursor().getMzTarget() != null) {
												precursorMz = scan.getPrecursor().getMzTarget();
											} else {
												throw new IllegalStateException("No precursor mz information found");
											}
											break;
									}

									int peakCount = 0;
									float[] peakMz = new float[ms2Spec.getMZs().length];
									float[] peakIntensities = new float[peakMz.length];

									for (int i = 0; i < ms2Spec.getMZs().length; i++) {
										double dVal1 = ms2Spec.getMZs()[i];
										double dVal2 = ms2Spec.getIntensities()[i];
										// Peaks failing isValidPeak are dropped, and the
										// arrays are shortened only when something was dropped.
										if (MSFragger.isValidPeak(dVal1, dVal2)) {
											peakMz[peakCount] = (float) dVal1;
											peakIntensities[peakCount] = (float) dVal2;
											peakCount++;
										}
									}

									if (peakCount < peakMz.length) {
										peakMz = truncateArray(peakMz, peakCount);
										peakIntensities = truncateArray(peakIntensities, peakCount);
									}

									float isoLow = 0;
									float isoHi = 0;

									// Window bounds come from the precursor's range start and end
									// when both exist, and otherwise from its isolation ranges;
									// both are rounded to two decimals. With no window information
									// the bounds stay 0, which is fatal only when dataType is
									// above 1.
									if (scan.getMsLevel() == 2) {
										if (scan.getPrecursor() != null && scan.getPrecursor().getMzRangeStart() != null && scan.getPrecursor().getMzRangeEnd() != null) {
											isoLow = SearchParams.roundTo(scan.getPrecursor().getMzRangeStart(), 2);
											isoHi = SearchParams.roundTo(scan.getPrecursor().getMzRangeEnd(), 2);
										} else {
											if (scan.getPrecursor() != null && scan.getPrecursor().getIsolationRanges() != null && !scan.getPrecursor().getIsolationRanges().isEmpty()) {
												// only a single isolation window is accepted
												if (scan.getPrecursor().getIsolationRanges().size() == 1) {
													Iterator<PrecursorInfo.IsolationRange2D> iterator = scan.getPrecursor().getIsolationRanges().iterator();
													PrecursorInfo.IsolationRange2D next = iterator.next();
													if (next != null) {
														isoLow = SearchParams.roundTo(next.mzLo, 2);
														isoHi = SearchParams.roundTo(next.mzHi, 2);
													} else {
														System.err.println("Could not get isolation window info from scan " + scanNum + ".");
														System.exit(1);
													}
												} else {
													System.err.println("There are more than one isolation window from scan " + scanNum + ".");
													System.exit(1);
												}
											} else {
												if (params.dataType > 1) {
													System.err.println("Could not get isolation window info from scan " + scanNum + ".");
													System.exit(1);
												}
											}
										}
									}

									// Both bounds are 0 when no window was found, and updateMinGap
									// ignores widths that are not positive.
									SpectrumFileProcessor.updateMinGap(isoHi, isoLow);

									// The scan id is null here, and the scan number is local to
									// the chunk; both are replaced in the merge below.
									ScanRecord spec = new ScanRecord(
											baseName,
											scanNum,
											null,
											parentScanNum,
											parentScanRefRaw,
											charge,
											scan.getMsLevel().byteValue(),
											RT,
											isolatedPrecursorMz,
											precursorMz,
											prec_intensity,
											ionMobility,
											ScanRecord.parseActivation(scan),
											ScanRecord.parseAnalyzerType(scan),
											ScanRecord.getFilterString(scan),
											frameInfo.getFrameId(),
											peakMz,
											peakIntensities,
											isoLow,
											isoHi,
											0 // compensation voltage
									);

									threadSpectra.add(spec);
								}
							}
						}
					}

					// Releases spare capacity, since the list is held until the merge.
					if (!threadSpectra.isEmpty()) {
						threadSpectra.trimToSize();
					}

					// Passes the local counter as well as the list, so the merge can reserve the
					// numbers of scans that produced no record.
					return new ScanChunk(threadSpectra, scanNum);
				}));
			}

			// Polls the frame counter every half second and prints the percentage only when it
			// rises. The thread exits once every frame has been counted.
			Thread progressThread = new Thread(() -> {
				int percentage = 0;
				while(progressSteps.sum() != frameInfos.size()) {
					int newPercentage = (int) (progressSteps.sum() * 100 / frameInfos.size());
					if (newPercentage > percentage) {
						System.out.printf("\r\t%03d. %s loading %d%% ", fileIndex, inputFile.file.getName(), newPercentage);
						percentage = newPercentage;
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

			ArrayList<ScanRecord> allScans = new ArrayList<>();
			int totalScans = 0;

			// future.get waits in partition order. Each chunk's local numbers are offset by the
			// scans counted in earlier chunks: if chunk 0 counted 300 scans, chunk 1's scan 1
			// becomes 301. The id string is that same number as text.
			for (Future<ScanChunk> future : futures) {
				ScanChunk result = future.get();
				for (ScanRecord spec : result.scans) {
					allScans.add(new ScanRecord(
							spec.sourceName,
							spec.scanNum + totalScans,
							"" + (spec.scanNum + totalScans),
							spec.parentScanNum,
							spec.precursorScanId,
							spec.charge,
							spec.msLevel,
							spec.retentionTime,
							spec.isolatedMz,
							spec.selectedMz,
							spec.precursorIntensity,
							spec.precursorIonMobility,
							spec.activationMethod,
							spec.analyzerType,
							spec.filterString,
							spec.frameId,
							spec.peakMz,
							spec.peakIntensities,
							spec.isolationLow,
							spec.isolationHigh,
							spec.compensationVoltage
					));
				}
				// Uses scanCount rather than scans.size(), so skipped numbers stay reserved and
				// numbers remain unique across chunks.
				totalScans += result.scanCount;
			}

			// Safe to close here because every task has finished by the time the last future
			// returns.
			for(BrukerTdfFileBase fb: reusableReaders.values()) {
				fb.close();
			}

			// All loaded MS2 records are converted and written as the input stem plus .mzBIN,
			// beside the input.
			List<MZBINFile.MZBINSpectrum> allBinScans = new ArrayList<>(allScans.size());
			for (ScanRecord spec : allScans) {
				allBinScans.add(spec.toBinSpectrum());
			}

			MZBINFile mzbinWritable = new MZBINFile(
					MSFragger.splitNameAndExtension(inputFile.file.getAbsolutePath(), true)[0] + ".mzBIN",
					allBinScans,
					MsftbxInfo.getVersion(),
					Timsdata.getLoadedLibName());

			mzbinWritable.writeMZBIN();

			spectra = allScans;

			if (loadTimsTof) {
				results = new ScanResult[spectra.size()];
			}
			numSpectra = spectra.size();

			// By now every task has finished, so the counter has reached the frame total, and the
			// join returns once the thread's current sleep ends.
			progressThread.join();
		}catch(Throwable e){
			throw rethrow(e);
		}
	}

	/**
	 * Lowers the shared minMzGap to hi - lo when that width is positive and either smaller than
	 * the stored value or nothing is stored yet. Example: windows 400.00–425.00 and then
	 * 500.00–512.50 leave 12.5.
	 */
	public static void updateMinGap(float hi, float lo) {
		float dif = (hi - lo);
		if (dif > 0 && (Float.isNaN(SpectrumFileProcessor.minMzGap) || dif < SpectrumFileProcessor.minMzGap)) {
			SpectrumFileProcessor.minMzGap = dif;
		}
	}

	/**
	 * Collects the distinct scan modes of all frames. A single mode is returned as is, even an
	 * unsupported one, and the caller rejects it. With several modes, PASEF (8) wins when PRM (10)
	 * is absent and vice versa, while having both or neither ends the JVM. An empty list yields
	 * -1.
	 */
	public static int resolveScanMode(List<FrameInfo> frameInfos) {
		// check if all scans are of the same type
		Set<Integer> scanModes = new HashSet<>();
		for(FrameInfo frameInfo : frameInfos) {
			scanModes.add(frameInfo.getScanMode());
		}

		if(scanModes.size() == 1) {
			// return the only scan mode;
			return scanModes.iterator().next();
		}

		if(scanModes.size() > 1) {
			if(scanModes.contains(8) && !scanModes.contains(10)) {
				System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". Will only use the scans with mode 8 (PASEF).");
				// return only PASEF
				return 8;
			}
			if(!scanModes.contains(8) && scanModes.contains(10)) {
				System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". Will only use the scans with mode 10 (PRM).");
				// return only PRM
				return 10;
			}
			if(scanModes.contains(8) && scanModes.contains(10)){
				System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". MSFragger cannot process the data with both 8 (PASEF) and 10 (PRM).");
				System.exit(1);
			} else {
				System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". None of them is 8 (PASEF) or 10 (PRM).");
				System.exit(1);
			}
		}

		return -1;
	}


	/**
	 * Parses the MGF file and loads its spectra with at most four threads. Activation and analyzer
	 * filters are only warned about, and ms1Spectra stays null for MGF input.
	 */
	private void loadMgfSpectra(ExecutorService service,boolean loadTimsTof) {

		if (!params.activationFilter.isEmpty()) {
			System.out.println("WARNING: activation type filtering has not been implemented for MGF. No filtering will be performed. Contact the developers if you need this feature.");
		}
		if (!params.analyzerFilter.isEmpty()) {
			System.out.println("WARNING: analyzer type filtering has not been implemented for MGF. No filtering will be performed. Contact the developers if you need this feature.");
		}

		MgfReader mgf = new MgfReader(inputFile.file);
		mgf.parse();
		mgf.loadSpectra(service, baseName, Math.min(4, params.numThreads));

		spectra = new ArrayList<>(Arrays.asList(mgf.spectra));

		if (loadTimsTof) {
			results = new ScanResult[spectra.size()];
		}
	}
	
	
	/**
	 * The name is the stem from splitNameAndExtension(srcName, true), then the run tag, then the
	 * piece number; stem run1, tag 7 and piece 2 give run1.7.2.fragtmp inside dir. writeFragTmp,
	 * isFragTmpValid and writeSearchResults all build names through this method, so they agree.
	 */
	private String buildFragTmpPath(Path dir, String srcName, int tag, int segNo) {
		return dir.resolve(MSFragger.splitNameAndExtension(srcName, true)[0] + "." + tag + "." + segNo + ".fragtmp").toString();
	}
	
	/**
	 * Merges the fragtmp files of all index pieces for this input into one ScanResult per
	 * spectrum. It then either records best hits in hitMap (keepResults) or writes the configured
	 * output files. Temp files are deleted at the end, and a deletion failure is only logged.
	 */
	public void writeSearchResults(ExecutorService service, Table<String, Integer, SearchRunner.PeptideHit> hitMap) {
		try {
		
			// The absolute run tag is the header value of every fragtmp file, and its negation is
			// the footer.
			int tag = Math.abs(params.runTag);
			Path[] tempFiles = new Path[fragmentIndex.pieceCount];
			String srcPath;
			// With a partial index, outputs go under the bare file name, relative to the working
			// directory. Otherwise they go into outputDir when it is set, and next to the input
			// when it is not. srcPrefix drops the last extension.
			if (MSFragger.partialIndex != null) {
				srcPath = inputFile.file.toPath().getFileName().toString();
			} else {
				srcPath = params.outputDir == null ? inputFile.file.getAbsolutePath() : Paths.get(params.outputDir.toString(), inputFile.file.toPath().getFileName().toString()).toString();
			}
			String srcPrefix = srcPath.substring(0, srcPath.lastIndexOf("."));
			
			List<String> invalidFiles = new ArrayList<>(1);
			// isFragTmpValid deletes any bad file it finds and sets numSpectra from each good
			// header, which sizes results below.
			for (int i=0; i<tempFiles.length; i++) {
				if (!this.isFragTmpValid(i)) {
					invalidFiles.add(buildFragTmpPath(this.tempDirProvider.getDir(), this.inputFile.file.getName(), tag, i));
				} else {
					tempFiles[i] = Paths.get(buildFragTmpPath(this.tempDirProvider.getDir(), this.inputFile.file.getName(), tag, i));
				}
			}
			
			// No valid piece at all means there is nothing to merge, and the method returns
			// quietly. Some valid and some invalid pieces is fatal after the bad names are listed.
			if (invalidFiles.size() == tempFiles.length) {
				return;
			} else if (invalidFiles.size() > 0) {
				System.err.println("\nThere are corrupted fragtmp files:");
				for (String invalidFile : invalidFiles) {
					System.err.println(invalidFile);
				}
				System.exit(1);
			}
			
			// Fresh results, one per spectrum, replace whatever slots prepareResult filled during
			// the search.
			results = new ScanResult[this.numSpectra];
			for (int i = 0; i < results.length; i++) {
				results[i] = new ScanResult(this.params);
			}
			
			for (int tempFileNum = 0; tempFileNum < tempFiles.length; tempFileNum++) {
				DataInputStream tempDataStream = new DataInputStream(new BufferedInputStream(Files.newInputStream(tempFiles[tempFileNum]), 1024 * 1024));

				// Read only to advance the stream; the tag was already checked by isFragTmpValid.
				int headerInt = tempDataStream.readInt();
				long indexLength = tempDataStream.readLong();
				if (indexLength != fragmentIndex.totalLength) {
					System.err.println("Invalid results file! Fragment index does not mismatch. Please delete all .fragtmp files.");
					System.exit(1);
				}
				int headerTempNo = tempDataStream.readInt();
				if (headerTempNo != tempFileNum) {
					System.err.println("Mislabelled results file! " + headerTempNo + " results in file " + tempFiles[tempFileNum].getFileName());
					System.exit(1);
				}
				// Every piece must carry one record per spectrum in the same order, because
				// records are merged by position.
				int resultCount = tempDataStream.readInt();
				if (resultCount != results.length) {
					System.err.printf(Locale.US, "The number of results in slice %d is different from the total number of the spectra.%n", tempFileNum+1);
					System.exit(1);
				}

				for (ScanResult result : results) {

					// The comparison below applies only when the number held before this read is
					// positive, as it is once an earlier slice has stored a positive scan number;
					// slices written in different spectrum orders are then rejected.
					int lastScanNum = result.scanNum;
					
					// Title and id are length-prefixed byte runs, decoded with the platform
					// default charset.
					byte[] scanName = new byte[tempDataStream.readInt()];
					tempDataStream.readFully(scanName);
					result.spectrumTitle = new String(scanName);
					
					byte[] scanId = new byte[tempDataStream.readInt()];
					tempDataStream.readFully(scanId);
					result.spectrumId = new String(scanId);
	
					result.precursorMz = tempDataStream.readFloat();
					result.retentionTime = tempDataStream.readFloat();
					result.ionMobility = tempDataStream.readFloat();
					result.intensity = tempDataStream.readFloat();
					result.mzShift = tempDataStream.readFloat();
					result.charge = tempDataStream.readInt();
					tempDataStream.readByte(); // skipped byte
					result.scanNum = tempDataStream.readInt();
					result.scanIndex = tempDataStream.readInt();
					result.compVoltage = tempDataStream.readInt();
					
					
					if (lastScanNum > 0 && lastScanNum != result.scanNum) {
						System.err.printf(Locale.US, "The scan numbers are different (%d VS %d) between slice %d and the previous slices%n", lastScanNum, result.scanNum, tempFileNum+1);
						System.exit(1);
					}
					
					int numHits = tempDataStream.readInt();
					// Keeps at most capacity scores. While the list is not full, each value is
					// offered; once full, a value replaces the one peek returns only if it is
					// greater.
					for (int i=0; i<numHits; i++) {
						long value = tempDataStream.readLong();
						if (result.topScores.size < result.topScores.capacity) {
							result.topScores.offer(value);
						} else {
							if (result.topScores.peek() < value) {
								result.topScores.poll();
								result.topScores.offer(value);
							}
						}
					}
					
					// The secondary list is read only if this fresh ScanResult has one. Its
					// presence must therefore match the ScanResult the writer used, or the stream
					// falls out of step.
					if (result.secondaryScores != null) {
						numHits = tempDataStream.readInt();
						for (int i=0; i<numHits; i++) {
							long value = tempDataStream.readLong();
							if (result.secondaryScores.size < result.secondaryScores.capacity) {
								result.secondaryScores.offer(value);
							} else {
								if (result.secondaryScores.peek() < value) {
									result.secondaryScores.poll();
									result.secondaryScores.offer(value);
								}
							}
						}
					}
					
					// Sparse (index, count) pairs end at -1, and the counts from every slice are
					// summed per index.
					while (true) {
						int index = tempDataStream.readInt();
						if (index == -1) {
							break;
						}
						int value = tempDataStream.readInt();
						result.counts[index] += value;
					}
	
					if (params.localizeDeltaMass) {
						// Entries from later slices overwrite entries with the same key from
						// earlier slices.
						LongObjectHashMap<ScanResult.ResultData> srcMap = readIndexMap(tempDataStream);
						if (result.resultsByKey != null && !result.resultsByKey.isEmpty()) {
							result.resultsByKey.putAll(srcMap);
						} else {
							result.resultsByKey = srcMap;
						}
					}
				}

				// The footer must equal -tag; with tag 5, a footer of -5 passes.
				if (tempDataStream.readInt() + tag != 0) {
					System.err.println("The intermediate file " + tempFiles[tempFileNum].toAbsolutePath() + " was corrupted.");
					System.exit(1);
				}

				tempDataStream.close();
			}
			
			// In keepResults mode only the best score of each spectrum becomes a PeptideMatch, and
			// its localFDR must be below 10 for the hit to be recorded.
			if (this.keepResults) {
				for (ScanResult result : results) {
					if (result.topScores.size > 0) {
						long topScore = result.topScores.bestKey();
						PeptideMatch hit = new PeptideMatch(result.scanNum, result.precursorMz, result.charge, topScore, result.retentionTime, result.mzShift, false, this.params, this.fragmentIndex, result.resultsByKey, result.scanIndex, result.intensity);
						hit.prepare();
						result.finalizeScores();
						float localFDR = result.expect(hit.hyperscore, FragmentCounter.countBits(hit.modBits) > 0, hit.unshifted);

						if (localFDR < 10f) {
							String proteinNames = fragmentIndex.peptides.proteins.nameAt(hit.proteinIndex);
							// The theoretical precursor mass is the peptide mass plus 1.007825 +
							// 17.002739. A peptide of 1000.0 gives about 1018.0106, and the shift
							// is the observed precursor mass minus that value.
							float precursorTheoMass = fragmentIndex.peptides.masses[hit.peptideIndex] + 1.007825f + 17.002739f;
							float precursorMassShift = hit.precursorMass - precursorTheoMass;
							String foundPeptide = hit.sequence;
							
							// Per (baseName, scanNum), the stored hit is replaced only when the
							// new localFDR is below the value it holds in localFdr.
							if (hitMap.contains(baseName, result.scanNum)) {
								if (localFDR < hitMap.get(baseName, result.scanNum).localFdr) {
									// The decoy flag is null when no decoyPrefix is set, and
									// otherwise tells whether the protein name starts with that
									// prefix.
									hitMap.put(baseName, result.scanNum, new SearchRunner.PeptideHit(baseName, result.scanNum, hit.charge, localFDR, foundPeptide, hit.residueMods, hit.nTermMod, hit.cTermMod, precursorTheoMass, precursorMassShift, this.params.decoyPrefix == null? null : proteinNames.startsWith(this.params.decoyPrefix), this.saveFullHits));
								}
							} else {
								hitMap.put(baseName, result.scanNum, new SearchRunner.PeptideHit(baseName, result.scanNum, hit.charge, localFDR, foundPeptide, hit.residueMods, hit.nTermMod, hit.cTermMod, precursorTheoMass, precursorMassShift, this.params.decoyPrefix == null? null : proteinNames.startsWith(this.params.decoyPrefix), this.saveFullHits));
							}
						}
					}
				}
			} else {
				// With a partial index, a scores histogram is written and maxExpect is raised to
				// infinity on the shared params object, which affects every later reader of
				// params.
				if (MSFragger.partialIndex != null) {
					ResultWriter.writeIndexLines(results, Paths.get(srcPrefix + "_scores_histogram.tsv"));
					params.maxExpect = Double.POSITIVE_INFINITY;
				}
				Map<Integer, ScanRecord> spectrumMap = new HashMap<>();
				// Spectra are reloaded from the source only when pin (mode 0), tsv or lib output
				// needs peaks.
				if ((params.dataType == 0 && params.outputFormats.contains("pin")) || params.outputFormats.contains("tsv") || params.outputFormats.contains("lib")) {
					// spectra is null when this processor never loaded them, so they are reloaded
					// and prepared again from the source file.
					if (spectra == null) {
						loadSpectraFromSource(service);
					}
					for (ScanRecord spec : spectra) {
						if (spec != null && spec.peakMz != null) {
							spectrumMap.put(spec.scanNum, spec);
						}
					}
				}
				
				// dataType 0 writes pepXML, tsv, pin (through writeTsvFile, with peaks) and
				// auxscores. dataType 1 and 2 run PsmPicker unless lib output is requested, and
				// dataType 3 uses SpectrumMatcher.
				if (params.dataType == 0) {
					ResultWriter.SpectrumResults spectrumResults = ResultWriter.matchSpectra(service, results, params, fragmentIndex);
					if (params.outputFormats.contains("pepxml")) {
						ResultWriter.writePepXml(this, new File(srcPrefix + ".pepXML"), spectrumResults, params, fragmentIndex);
					}
					if (params.outputFormats.contains("tsv")) {
						ResultWriter.writePsmFile(this, new File(srcPrefix + ".tsv"), spectrumResults, params, fragmentIndex, spectrumMap);
					}
					if (params.outputFormats.contains("pin")) {
						if (params.decoyPrefix == null) {
							System.out.println("There is no decoy_prefix parameter. Won't write pin file.");
						} else {
							ResultWriter.writeTsvFile(service, srcPrefix + ".pin", this, spectrumResults, params, fragmentIndex, spectrumMap);
						}
					}
					if (params.outputFormats.contains("aux")) {
						ResultWriter.writePeakCounts(results, new File(srcPrefix + ".auxscores"));
					}
				} else if (params.dataType == 1 || params.dataType == 2) {
					long t0 = System.currentTimeMillis();
					ResultWriter.SpectrumResults spectrumResults;

					// When lib output is requested, PSMs are matched directly and the picker steps
					// are skipped.
					if (params.outputFormats.contains("lib")) {
						System.out.print("\tPreparing the PSMs ");
						spectrumResults = ResultWriter.matchSpectra(service, results, params, fragmentIndex);
						System.out.printf("%.1f s\n", (System.currentTimeMillis() - t0) * .001);
					} else {
						System.out.print("\tBuilding spectral index for the " + MSFragger.splitNameAndExtension(this.inputFile.file.getAbsolutePath(), false)[1] + " file: ");
						PsmPicker picker = new PsmPicker(service, inputFile, params, results, !params.skipPositiveMasses, !params.skipNegativeMasses && params.dataType == 1);
						System.out.printf("%.1f s\n", (System.currentTimeMillis() - t0) * .001);

						System.out.print("\tPreparing the PSMs ");
						spectrumResults = ResultWriter.matchSpectra(service, results, params, fragmentIndex);
						System.out.printf("%.1f s\n", (System.currentTimeMillis() - t0) * .001);

						// With dataType 1 and both picker indexes present, matches are refined and
						// then the best per precursor is kept. Otherwise, if an index exists,
						// matches are scored by MS1 tracing. resolveConflicts runs in every
						// non-lib case.
						if (params.dataType == 1 && picker.index != null && picker.indexByWindow != null) {
							long tRefine = System.currentTimeMillis();
							System.out.print("\tRescoring with peak tracing ");
							picker.refineMatches(service, spectrumResults.hitsByScan);
							System.out.printf("%.1f s\n", (System.currentTimeMillis() - tRefine) * .001);

							long tPick = System.currentTimeMillis();
							System.out.print("\tPicking top PSMs for each precursor ");
							picker.selectBestPerPrecursor(service, spectrumResults.hitsByScan);
							System.out.printf("%.1f s\n", (System.currentTimeMillis() - tPick) * .001);
						} else if (picker.index != null) {
							long tTrace = System.currentTimeMillis();
							System.out.print("\tTracing MS1 ");
							picker.scoreMatches(service, spectrumResults.hitsByScan);
							System.out.printf("%.1f s\n", (System.currentTimeMillis() - tTrace) * .001);
						}

						long tRescore = System.currentTimeMillis();
						System.out.print("\tRescoring ");
						picker.resolveConflicts(service, spectrumResults.hitsByScan);
						System.out.printf("%.1f s\n", (System.currentTimeMillis() - tRescore) * .001);
					}

					long tWrite = System.currentTimeMillis();
					System.out.print("\tWriting results ");
					if (params.outputFormats.contains("pepxml")) {
						ResultWriter.writePepXmlRanks(this, srcPrefix, params.topN, spectrumResults, params, fragmentIndex);
					}
					if (params.outputFormats.contains("tsv")) {
						ResultWriter.writePsmFile(this, new File(srcPrefix + ".tsv"), spectrumResults, params, fragmentIndex, spectrumMap);
					}
					if (params.outputFormats.contains("pin")) {
						if (params.decoyPrefix == null) {
							System.out.println("There is no decoy_prefix parameter. Won't write pin file.");
						} else {
							ResultWriter.writePinFile(service, srcPrefix + ".pin", this, spectrumResults, params, fragmentIndex);
						}
					}
					if (params.outputFormats.contains("lib")) {
						ResultWriter.writeLibraryFile(srcPrefix + "_library.tsv", this, spectrumResults, params, spectrumMap);
					}
					System.out.printf("%.1f s\n", (System.currentTimeMillis() - tWrite) * .001);
				} else if (params.dataType == 3) {
					long t0 = System.currentTimeMillis();
					System.out.print("\tBuilding spectral index for " + inputFile.file.getName() + " ");
					SpectrumMatcher spectralIndex = new SpectrumMatcher(service, inputFile, params, results);
					System.out.printf("%.1f s\n", (System.currentTimeMillis() - t0) * .001);

					long t1;
					System.out.print("\tPreparing the PSMs ");
					ResultWriter.SpectrumResults spectrumResults = ResultWriter.matchSpectra(service, results, params, fragmentIndex);
					System.out.printf("%.1f s\n", (System.currentTimeMillis() - t0) * .001);

					t1 = System.currentTimeMillis();
					System.out.print("\tTracing MS1 ");
					spectralIndex.scoreCandidates(service, spectrumResults.hitsByScan);
					System.out.printf("%.1f s\n", (System.currentTimeMillis() - t1) * .001);
					
					t1 = System.currentTimeMillis();
					System.out.print("\tRescoring ");
					spectralIndex.selectCandidates(service, spectrumResults.hitsByScan);
					System.out.printf("%.1f s\n", (System.currentTimeMillis() - t1) * .001);
					
					t1 = System.currentTimeMillis();
					System.out.print("\tWriting results ");
					if (params.outputFormats.contains("pepxml")) {
						ResultWriter.writePepXmlRanks(this, srcPrefix, params.topN, spectrumResults, params, fragmentIndex);
					}
					if (params.outputFormats.contains("tsv")) {
						ResultWriter.writePsmFile(this, new File(srcPrefix + ".tsv"), spectrumResults, params, fragmentIndex, spectrumMap);
					}
					if (params.outputFormats.contains("pin")) {
						if (params.decoyPrefix == null) {
							System.out.println("There is no decoy_prefix parameter. Won't write pin file.");
						} else {
							ResultWriter.writePinFile(service, srcPrefix + ".pin", this, spectrumResults, params, fragmentIndex);
						}
					}
					
					System.out.printf("%.1f s\n", (System.currentTimeMillis() - t1) * .001);
				}
			}

			// Runs on both the keepResults path and the output path; the early return above skips
			// it.
			for (Path temp : tempFiles) {
				try {
					Files.delete(temp);
				} catch (Exception e) {
					System.err.println("There was an error in delete file " + temp);
					System.err.println(e.getMessage());
				}
			}
		}catch(Throwable e){
			throw rethrow(e);
		}
	}
	
	/**
	 * Rebuilds spectra from the original file when results are written without loaded spectra. For
	 * mzML, mzXML and RAW it keeps MS2 scans that have a spectrum and whose activation and
	 * analyzer pass the filters. For mzBIN it keeps MS2 spectra that pass the activation filter,
	 * and any other type leaves spectra empty. It then repeats the sorting, deisotoping and
	 * calibration of process and filters the peaks of every record.
	 */
	private void loadSpectraFromSource(ExecutorService service) {
		try{
			String type = MSFragger.splitNameAndExtension(inputFile.file.getAbsolutePath(), false)[1].toLowerCase();
			// This local baseName is the stem of the absolute path and hides the field of the same
			// name, so records built here carry it as their source name.
			String baseName = MSFragger.splitNameAndExtension(inputFile.file.getAbsolutePath(), false)[0];
			spectra = new ArrayList<>();
			if (type.contentEquals("mzml") || type.contentEquals("mzxml") || type.contentEquals("raw")) {
				ScanCollectionDefault scans = new ScanCollectionDefault();
				// Strong storage with autoload keeps every MS2 spectrum in memory while the loop
				// below reads it.
				scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
				scans.isAutoloadSpectra(true);
				AbstractLCMSDataSource<?> source;
				switch (type) {
					case "mzml":
						source = new MZMLFile(this.inputFile.file.getAbsolutePath());
						break;
					case "mzxml":
						source = new MZXMLFile(this.inputFile.file.getAbsolutePath());
						break;
					case "raw":
						source = new ThermoRawFile(this.inputFile.file.getAbsolutePath());
						break;
					default:
						throw new RuntimeException("Unrecognized file extension: " + type);
				}
				source.setExcludeEmptyScans(false);
				source.setNumThreadsForParsing(params.numThreads);
				scans.setDataSource(source);
				scans.loadData(LCMSDataSubset.MS2_WITH_SPECTRA);

				for (IScan scan : scans.getMapNum2scan().values()) {
					// Skips null scans, scans with no MS level, and scans whose filter string
					// contains " Z ".
					if (scan == null || scan.getMsLevel() == null || ScanRecord.getFilterString(scan).contains(" Z ")) {
						continue;
					}
					if (scan.getMsLevel() == 2) {
						ISpectrum scanRaw = scan.fetchSpectrum();
						
						if (scanRaw == null || scanRaw.getMZs() == null) {
							continue;
						}

						SearchParams.ActivationMethod activationMethod = ScanRecord.parseActivation(scan);
						if (!SearchParams.isActivationAllowed(this.params.activationFilter,activationMethod,scan.getMsLevel())) {
							continue;
						}

						byte analyzerType = ScanRecord.parseAnalyzerType(scan);
						if (!SearchParams.isAnalyzerAllowed(this.params.analyzerFilter,analyzerType,scan.getMsLevel())) {
							continue;
						}

						byte charge;

						if (scan.getPrecursor() != null && scan.getPrecursor().getCharge() != null) {
							charge = scan.getPrecursor().getCharge().byteValue();
						} else {
							charge = 0;
						}
						
						int peakCount = 0;
						float[] peakMz = new float[scanRaw.getMZs().length];
						float[] peakIntensities = new float[peakMz.length];

						for (int i = 0; i < scanRaw.getMZs().length; i++) {
							double dVal1 = scanRaw.getMZs()[i];
							double dVal2 = scanRaw.getIntensities()[i];
							// Applies the same peak validity rule and truncation as the timsTOF
							// loader.
							if (MSFragger.isValidPeak(dVal1, dVal2)) {
								peakMz[peakCount] = (float) dVal1;
								peakIntensities[peakCount] = (float) dVal2;
								peakCount++;
							}
						}

						if (peakCount < peakMz.length) {
							peakMz = truncateArray(peakMz, peakCount);
							peakIntensities = truncateArray(peakIntensities, peakCount);
						}
						
						float RT = scan.getRt() == null ? 0 : scan.getRt().floatValue();
						
						int compensationVoltage;
						// Only the first compensation voltage is kept, rounded to the nearest
						// integer, so -45.6 becomes -46.
						if (scan.getCompensationVoltages() != null && !scan.getCompensationVoltages().isEmpty()) {
							compensationVoltage = (int) Math.round(scan.getCompensationVoltages().get(0));
						} else {
							compensationVoltage = 0;
						}
						
						float precursorIntensity;
						if (scan.getPrecursor() != null && scan.getPrecursor().getIntensity() != null) {
							precursorIntensity = scan.getPrecursor().getIntensity().floatValue();
						} else {
							precursorIntensity = 0;
						}
						
						float precursorIonMobility;
						if (scan.getIm() == null) {
							precursorIonMobility = (float) -1.0;
						} else {
							precursorIonMobility = scan.getIm().floatValue();
						}
						
						int parentScanNum;
						String parentScanRefRaw;
						if (scan.getPrecursor() != null && scan.getPrecursor().getParentScanNum() != null) {
							parentScanNum = scan.getPrecursor().getParentScanNum();
							parentScanRefRaw = scan.getPrecursor().getParentScanRefRaw();
						} else {
							parentScanNum = 0;
							parentScanRefRaw = "";
						}

						// Unlike the timsTOF loader, which defaults to 0 here, a missing target
						// throws and aborts the reload.
						double isolatedPrecursorMz;
						if (scan.getPrecursor().getMzTarget() != null) {
							isolatedPrecursorMz = scan.getPrecursor().getMzTarget();
						} else if (scan.getPrecursor().getMzTargetMono() != null) {
							isolatedPrecursorMz = scan.getPrecursor().getMzTargetMono();
						} else {
							throw new IllegalStateException("No isolated mz information found");
						}

						double precursorMz;
						if (params.isolationType == SearchParams.IsolationType.ISOLATED) {
							if (scan.getPrecursor().getMzTarget() != null) {
								precursorMz = scan.getPrecursor().getMzTarget();
							} else if (scan.getPrecursor().getMzTargetMono() != null) {
								precursorMz = scan.getPrecursor().getMzTargetMono();
							} else {
								throw new IllegalStateException("No precursor mz information found");
							}
						} else {
							if (scan.getPrecursor().getMzTargetMono() != null) {
								precursorMz = scan.getPrecursor().getMzTargetMono();
							} else if (scan.getPrecursor().getMzTarget() != null) {
								precursorMz = scan.getPrecursor().getMzTarget();
							} else {
								throw new IllegalStateException("No precursor mz information found");
							}
						}

						float isoLow = 0;
						float isoHi = 0;
						if (scan.getPrecursor() != null && scan.getPrecursor().getMzRangeStart() != null && scan.getPrecursor().getMzRangeEnd() != null) {
							isoLow = SearchParams.roundTo(scan.getPrecursor().getMzRangeStart(), 2);
							isoHi = SearchParams.roundTo(scan.getPrecursor().getMzRangeEnd(), 2);
						}
						SpectrumFileProcessor.updateMinGap(isoHi, isoLow);
						ScanRecord spec = new ScanRecord(
								baseName,
								scan.getNum(),
								scan.getId(),
								parentScanNum,
								parentScanRefRaw,
								charge,
								(byte)2,
								RT,
								isolatedPrecursorMz,
								precursorMz,
								precursorIntensity,
								precursorIonMobility,
								activationMethod,
								analyzerType,
								ScanRecord.getFilterString(scan),
								scan.getFrameId(),
								peakMz,
								peakIntensities,
								isoLow,
								isoHi,
								compensationVoltage);
						spectra.add(spec);
					}
				}

				// The source is closed only after every record has copied its peaks into new
				// arrays.
				source.close();
			} else if(type.contains("mzbin")){
				MZBINFile.MZBINSpectrum[] specs = new MZBINFile(
						params.numThreads,
						inputFile.file.getAbsolutePath(),
						true).specs;
				for (MZBINFile.MZBINSpectrum spec : specs) {
					if (spec.msLevel == 2 && SearchParams.isActivationAllowed(this.params.activationFilter,SearchParams.ActivationMethod.allMethods()[spec.activationMethod],spec.msLevel)) {
						spectra.add(new ScanRecord(spec,baseName));
					}
				}
			}
			// type is the lowercased extension; when it ends with _calibrated, the peaks are left
			// as stored.
			if (!type.endsWith("_calibrated")) {
				sortPeaksByMz(spectra, service, params.numThreads);

				if (params.deisotope > 0) {
					double traceTolerance;
					if (params.fragTolUnit == 1) {
						traceTolerance = params.fragTolValue;
					} else {
						traceTolerance = SearchParams.toPpm(params.fragTolValue);
					}
		
					// Uses processAll, so no peak map is filled on this path.
					PeakProcessor.processAll(service, params.numThreads, spectra, params.deisotope, (float) traceTolerance,
							(byte) 6, new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f},
							new float[]{0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f},
							5.0, params.useMs2Trace, params.dataType > 0 ? 3000 : 1000,
							true, params.keepPeaks);
				}
	
				if (params.calibrateTolerance) {
					double calibTolerance;
					if (params.fragTolUnit == 1) {
						calibTolerance = SearchParams.toDalton(params.fragTolValue);
					} else {
						calibTolerance = params.fragTolValue;
					}
					new ToleranceCalibrator(service, params.numThreads,
							(float) Math.max(0.005, 0.5 * calibTolerance), spectra);
				}
			}

			// Uses the same segmenting as sortPeaksByMz; every record here is MS2, so filterPeaks
			// runs on all of them.
			int multiplier = Math.max(4, 64 / params.numThreads); // run in more segments if threads are few
			List<Future<?>> futures = new ArrayList<>(params.numThreads * multiplier);
			for (int t=0; t<params.numThreads * multiplier; t++) {
				final int from = (int) ((long) t * spectra.size() / (params.numThreads * multiplier));
				final int to = (int) ((long) (t + 1) * spectra.size() / (params.numThreads * multiplier));
				futures.add(service.submit(() -> {
					for (int f=from; f<to; f++) {
						if (spectra.get(f).msLevel == 2) {
							spectra.get(f).filterPeaks(params);
						}
					}
				}));
			}
			
			for (Future<?> future : futures) {
				future.get();
			}
		}catch(Throwable e){
			throw rethrow(e);
		}
	}
	
	/**
	 * A fragtmp piece is valid only when its header tag equals the absolute run tag, its stored
	 * segment number equals index, its footer is -tag, and its stored index length matches the
	 * current fragment index. Invalid or unreadable files are deleted, while a missing file gives
	 * false and nothing is deleted. As a side effect, numSpectra takes the file's result count,
	 * even for a file that is then rejected.
	 */
	public boolean isFragTmpValid(int index) {
		try {
			int tag = Math.abs(this.params.runTag);
			Path filePath = Paths.get(buildFragTmpPath(this.tempDirProvider.getDir(), inputFile.file.getName(), tag, index));
			if (Files.exists(filePath)) {
				DataInputStream tempDataStream = null;
				FileInputStream inputStream = null;
				DataInputStream indexStream = null;
				try {
					inputStream = new FileInputStream(filePath.toFile());
					tempDataStream = new DataInputStream(new BufferedInputStream(inputStream));
					int headerInt = tempDataStream.readInt();
					long indexLength = tempDataStream.readLong();
					int headerTempNo = tempDataStream.readInt();
					if (headerTempNo != index) {
						// A wrong segment number is folded into the tag check by setting headerInt
						// to -1, which never equals a non-negative tag.
						headerInt = -1;
					}
					numSpectra = tempDataStream.readInt();
					// Moves the underlying file channel to the last four bytes. The buffered
					// stream is abandoned, and a fresh unbuffered stream reads the footer from
					// there.
					inputStream.getChannel().position(Files.size(filePath) - 4);
					indexStream = new DataInputStream(inputStream);
					int finishingIndexInt = indexStream.readInt();
					indexStream.close();
					tempDataStream.close();
					inputStream.close();
					if (headerInt != tag || finishingIndexInt != -tag || indexLength != fragmentIndex.totalLength) {
						Files.delete(filePath);
						return false;
					}
					return true;
				} catch (Exception e) {
					if (indexStream != null) {
						indexStream.close();
					}
					if (tempDataStream != null) {
						tempDataStream.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
					Files.deleteIfExists(filePath);
				}
			}
			return false;
		}catch(Throwable e){
			throw rethrow(e);
		}
	}

	/**
	 * Filters the spectrum's peaks and creates its result slot: extended when localizeDeltaMass is
	 * set, light when labile search is off, and standard otherwise. results must already be
	 * allocated at this index.
	 */
	public void prepareResult(int spectrumIndex, ScoreFactory scoreFactory) {
		spectra.get(spectrumIndex).filterPeaks(this.params);
		if (this.params.localizeDeltaMass) {
			this.results[spectrumIndex] = scoreFactory.createExtended(spectra.get(spectrumIndex), 1024);
		} else if (this.params.labileSearchMode == SearchParams.LabileSearchMode.OFF) {
			this.results[spectrumIndex] = scoreFactory.createLight(spectra.get(spectrumIndex), 1024);
		} else {
			this.results[spectrumIndex] = scoreFactory.createStandard(spectra.get(spectrumIndex), 1024);
		}
	}

	/**
	 * Makes the same choice as prepareResult but returns the result instead of storing it.
	 */
	public static ScanResult createResult(SearchParams params, ScoreFactory factory, ScanRecord spectrum) {
		spectrum.filterPeaks(params);
		if (params.localizeDeltaMass) {
			return factory.createExtended(spectrum, 1024);
		} else if (params.labileSearchMode == SearchParams.LabileSearchMode.OFF) {
			return factory.createLight(spectrum, 1024);
		} else {
			return factory.createStandard(spectrum, 1024);
		}
	}

	/**
	 * Writes the aux map as its size, then for each entry the key and the ResultData fields in a
	 * fixed order that readIndexMap follows. A null shiftedOnlyScores or shiftedOnlyIons is
	 * written as length 0, and readIndexMap turns length 0 back into null, so an empty array comes
	 * back as null.
	 */
	static void writeIndexMap(LongObjectHashMap<ScanResult.ResultData> srcMap, DataOutputStream tempDataStream) {
		try {
			tempDataStream.writeInt(srcMap.size());
			for (LongObjectPair<ScanResult.ResultData> entry : srcMap.keyValuesView()) {
				tempDataStream.writeLong(entry.getOne());
				ScanResult.ResultData res = entry.getTwo();
				tempDataStream.writeInt(res.localized.length);
				for (boolean flag : res.localized) {
					tempDataStream.writeBoolean(flag);
				}
				tempDataStream.writeFloat(res.scoreShiftedAll);
				tempDataStream.writeFloat(res.scoreUnshifted);
				tempDataStream.writeFloat(res.scoreBest);
				tempDataStream.writeFloat(res.scoreSecond);
				tempDataStream.writeFloat(res.ptmMass);
				tempDataStream.writeInt(res.positionScores.length);
				for (float ionScore : res.positionScores) {
					tempDataStream.writeFloat(ionScore);
				}
				tempDataStream.writeFloat(res.mzError);
				tempDataStream.writeInt(res.ionsUnshifted);
				tempDataStream.writeInt(res.ionsBest);
				tempDataStream.writeInt(res.ionsSecond);
				tempDataStream.writeInt(res.ionsShiftedAll);
				tempDataStream.writeFloat(res.scoreShiftedBest);
				tempDataStream.writeInt(res.ionsShiftedBest);
				if (res.shiftedOnlyScores == null) {
					tempDataStream.writeInt(0);
				} else {
					tempDataStream.writeInt(res.shiftedOnlyScores.length);
					for (float score : res.shiftedOnlyScores) {
						tempDataStream.writeFloat(score);
					}
				}
				if (res.shiftedOnlyIons == null) {
					tempDataStream.writeInt(0);
				} else {
					tempDataStream.writeInt(res.shiftedOnlyIons.length);
					for (int rank : res.shiftedOnlyIons) {
						tempDataStream.writeInt(rank);
					}
				}
			}
		}catch(Throwable e){
			throw rethrow(e);
		}
	}

	/**
	 * Reads entries in exactly the order writeIndexMap wrote them and passes the values to the
	 * ResultData constructor in that same order. The localized flags are always rebuilt as an
	 * array, possibly empty, and never as null.
	 */
	static LongObjectHashMap<ScanResult.ResultData> readIndexMap(DataInput tempDataInput) {
		try {
			int size = tempDataInput.readInt();
			// Presized to the stored entry count.
			LongObjectHashMap<ScanResult.ResultData> holder = new LongObjectHashMap<>(size);
			for (int i = 0; i < size; i++) {
				long key = tempDataInput.readLong();

				boolean[] boolFlags = new boolean[tempDataInput.readInt()];
				for (int j = 0; j < boolFlags.length; j++) {
					boolFlags[j] = tempDataInput.readBoolean();
				}
				float expect = tempDataInput.readFloat();
				float hyperscore = tempDataInput.readFloat();
				float logScore = tempDataInput.readFloat();
				float deltaMass = tempDataInput.readFloat();
				float ionFraction = tempDataInput.readFloat();
				float[] ionScores = new float[tempDataInput.readInt()];
				for (int j=0; j<ionScores.length; j++) {
					ionScores[j] = tempDataInput.readFloat();
				}
				float mzError = tempDataInput.readFloat();
				int matchedPeaks = tempDataInput.readInt();
				int totalPeaks = tempDataInput.readInt();
				int sumIntensity = tempDataInput.readInt();
				int maxRank = tempDataInput.readInt();
				float intensityScore = tempDataInput.readFloat();
				int numRanks = tempDataInput.readInt();
				int numExtra = tempDataInput.readInt();
				float[] extraScores;
				if (numExtra == 0) {
					extraScores = null;
				} else {
					extraScores = new float[numExtra];
					for (int j = 0; j < extraScores.length; j++) {
						extraScores[j] = tempDataInput.readFloat();
					}
				}
				int numRankArray = tempDataInput.readInt();
				int[] ranks;
				if (numRankArray == 0) {
					ranks = null;
				} else {
					ranks = new int[numRankArray];
					for (int j = 0; j < ranks.length; j++) {
						ranks[j] = tempDataInput.readInt();
					}
				}

				holder.put(key, new ScanResult.ResultData(
						boolFlags,
						expect,
						hyperscore,
						logScore,
						deltaMass,
						ionFraction,
						ionScores,
						mzError,
						matchedPeaks,
						totalPeaks,
						sumIntensity,
						maxRank,
						intensityScore,
						numRanks,
						extraScores,
						ranks
				));
			}
			return holder;
		}catch(Throwable e){
			throw rethrow(e);
		}
	}
	
	/**
	 * Writes the results for index piece segNo and must be called after results is filled. The
	 * parent directory is created first. Closing the stream flushes the 16 MiB buffer, so a file
	 * cut short before close fails the footer check in isFragTmpValid.
	 */
	public void writeFragTmp(int segNo) {
		try {
			int tag = Math.abs(this.params.runTag);
			Path dir = this.tempDirProvider.getDir();
			Path path = Paths.get(buildFragTmpPath(dir, inputFile.file.getName(), tag, segNo));
			Files.createDirectories(path.toAbsolutePath().getParent());
			BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(path), 16 * 1024 * 1024);
			DataOutputStream tempDataStream = new DataOutputStream(out);
			// Layout of a fragtmp file. Header: tag, fragment index length, segment number, result
			// count. Each result: title and id (length-prefixed), five floats, the charge int, one
			// charge byte, scanNum, scanIndex and the compensation voltage. Then the top-score longs, the secondary-score
			// longs when present, (index, count) pairs ended by -1, and the aux map when
			// storeAuxiliary is on. Footer: -tag. writeSearchResults and isFragTmpValid read this
			// exact order, so any change must be made in all three.
			tempDataStream.writeInt(tag);
			tempDataStream.writeLong(fragmentIndex.totalLength);
			tempDataStream.writeInt(segNo);
			tempDataStream.writeInt(results.length);
			for (ScanResult result : results) {
				// Built only so that hit.charge can be written as the single byte after the charge
				// int.
				PeptideMatch hit = new PeptideMatch(result.scanNum, result.precursorMz, result.charge, result.topScores.bestKey(), result.retentionTime, result.mzShift, false, this.params, this.fragmentIndex, result.resultsByKey, result.scanIndex, result.intensity);
				// The length prefix is the char count, while the bytes are US-ASCII, so the prefix
				// and the bytes agree only for ASCII titles and ids.
				tempDataStream.writeInt(result.spectrumTitle.length());
				tempDataStream.write(result.spectrumTitle.getBytes(StandardCharsets.US_ASCII));
				tempDataStream.writeInt(result.spectrumId.length());
				tempDataStream.write(result.spectrumId.getBytes(StandardCharsets.US_ASCII));
				tempDataStream.writeFloat(result.precursorMz);
				tempDataStream.writeFloat(result.retentionTime);
				tempDataStream.writeFloat(result.ionMobility);
				tempDataStream.writeFloat(result.intensity);
				tempDataStream.writeFloat(result.mzShift);
				tempDataStream.writeInt(result.charge);
				tempDataStream.writeByte(hit.charge);
				tempDataStream.writeInt(result.scanNum);
				tempDataStream.writeInt(result.scanIndex);
				tempDataStream.writeInt(result.compVoltage);
				
				tempDataStream.writeInt(result.topScores.size);
				for (int i=0; i<result.topScores.size; i++) {
					tempDataStream.writeLong(result.topScores.values[i]);
				}
				if (result.secondaryScores != null) {
					tempDataStream.writeInt(result.secondaryScores.size);
					for (int i=0; i<result.secondaryScores.size; i++) {
						tempDataStream.writeLong(result.secondaryScores.values[i]);
					}
				}
				// Only positive counts are written, as sparse pairs, and the -1 below ends the
				// list.
				for (int i = 0; i < result.counts.length; i++) {
					if (result.counts[i] > 0) {
						tempDataStream.writeInt(i);
						tempDataStream.writeInt(result.counts[i]);
					}
				}
				tempDataStream.writeInt(-1);
				
				if (params.localizeDeltaMass) {
					writeIndexMap(result.resultsByKey, tempDataStream);
				}
			}
			// The negated tag closes the file; isFragTmpValid and writeSearchResults both check
			// it.
			tempDataStream.writeInt(-tag);
			tempDataStream.close();
		}catch(Throwable e){
			throw rethrow(e);
		}
	}
	
	
	
	/**
	 * Returns instruments keyed by id. For mzML, mzXML and RAW they are read from the run info; a
	 * .d folder gets a fixed timsTOF description under IC1; any other extension gets a blank
	 * Instrument under unknown.
	 */
	public static Map<String, Instrument> getInstruments(String path){
		try {

			Map<String, Instrument> instruments = new HashMap<>(1);

			String ext = MSFragger.splitNameAndExtension(path, false)[1].toLowerCase();
			if (ext.contentEquals("mzxml") || ext.contentEquals("mzml") || ext.contentEquals("raw")) {
				AbstractLCMSDataSource<?> source;
				switch (ext.toLowerCase()) {
				case "mzml":
					source = new MZMLFile(path);
					break;
				case "mzxml":
					source = new MZXMLFile(path);
					break;
				case "raw":
					source = new ThermoRawFile(path);
					break;
				default:
					throw new RuntimeException("Unrecognized file extension: " + ext);
				}
				// The source is opened just for the run info and is closed right after.
				instruments.putAll(source.fetchRunInfo().getInstruments());
				source.close();
			} else if (ext.contentEquals("d")) {
				Instrument instrument = new Instrument(
						"Bruker", // vendor
						"Bruker Daltonics timsTOF series", // model
						"nanoelectrospray", // ionization
						"quadrupole,time-of-flight", // analyser
						"microchannel plate detector,photomultiplier"); // detector
				instruments.put("IC1", instrument);
			} else {
				// just make unknown instrument
				instruments.put("unknown", new Instrument());
			}
			return instruments;
		}catch(Throwable e){
			throw rethrow(e);
		}
	}

	// rethrows any throwable without wrapping it or declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// This works because the cast to T is erased and never checked at run time. Returning
		// RuntimeException lets callers write throw rethrow(e), so the compiler sees every path
		// end.
		throw (T) thrown;
	}

	/**
	 * Spectra loaded by one task and the number of scans it read.
	 */
	private static class ScanChunk {
		final ArrayList<ScanRecord> scans;
		/**
		 * Counts every scan the task read, including scans without a spectrum, so it can exceed
		 * scans.size(); the merge uses it as the numbering offset for the next chunk.
		 */
		final int scanCount;

		ScanChunk(ArrayList<ScanRecord> scans, int scanCount) {
			this.scans = scans;
			this.scanCount = scanCount;
		}
	}
}
