import edu.umich.andykong.msfragger.FragmentIndex;
import edu.umich.andykong.msfragger.ScanLoader;
import edu.umich.andykong.msfragger.ScanRecord;
import edu.umich.andykong.msfragger.ScoreFactory;
import edu.umich.andykong.msfragger.SearchParams;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ScanRequest;
import unnamed.SpectrumResult;
import unnamed.SpectrumSearcher;

/**
 * Plays the instrument for the real-time worker (SpectrumSearcher): it offers the MS2 scans of an
 * mzML file as ScanRequests and prints each SpectrumResult the worker returns.
 *
 * java -cp target/peptide-search-1.0.jar examples/RealTimeSearch.java <params file> <mzML file>
 *
 * The fragment index is found or built beside the params' database; only its first piece is
 * loaded, so keep the database small enough for one piece. The params must set decoy_prefix (the
 * worker labels decoy hits by it).
 */
public class RealTimeSearch {
	public static void main(String[] args) throws Exception {
		SearchParams params = SearchParams.load(Paths.get(args[0]));
		ExecutorService pool = Executors.newFixedThreadPool(params.numThreads);
		SpectrumSearcher searcher = null;
		// The worker is stopped and the pool shut down on an error too, so the JVM ends after the
		// message.
		try {
			FragmentIndex index = new FragmentIndex(params);
			index.findExistingIndex(pool, 0);
			index.loadPiece(pool, 0);
			ScoreFactory scoreFactory = new ScoreFactory(index, params);

			ConcurrentLinkedQueue<ScanRequest> requests = new ConcurrentLinkedQueue<>();
			ConcurrentLinkedQueue<SpectrumResult> results = new ConcurrentLinkedQueue<>();
			searcher = new SpectrumSearcher(params, scoreFactory, requests, results);
			new Thread(searcher).start();

			ScanLoader loader = new ScanLoader(new File(args[1]), false, params.isolationType, params.numThreads, false, false);
			loader.load(params.activationFilter, params.analyzerFilter, true);
			for (ScanRecord scan : loader.spectra)
				requests.offer(new ScanRequest(scan));

			// One result comes back per searched scan; a scan whose search fails gets none (the
			// worker prints why), so stop once the queue is drained and nothing more arrives.
			int printed = 0;
			long lastResult = System.currentTimeMillis();
			while (printed < loader.spectra.length && (!requests.isEmpty() || System.currentTimeMillis() - lastResult < 2000)) {
				SpectrumResult result = results.poll();
				if (result == null) {
					Thread.sleep(10);
					continue;
				}
				System.out.println(result);
				printed++;
				lastResult = System.currentTimeMillis();
			}
		} finally {
			if (searcher != null)
				searcher.stop();
			pool.shutdown();
		}
	}
}
