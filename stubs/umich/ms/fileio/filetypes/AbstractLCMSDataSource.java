// Stand-in for the outside MS file toolkit (umich.ms.fileio.filetypes), written for this project.
package umich.ms.fileio.filetypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.lcmsrun.LCMSRunInfo;
import umich.ms.datatypes.scan.impl.ScanDefault;

/**
 * A run file read into scans. The file is streamed on the calling thread; each scan is handed
 * over as a job (decode its values and peaks) that runs on a pool of setNumThreadsForParsing
 * threads. Scans come back in file order.
 *
 * @param <T> the scan class the source makes
 */
public abstract class AbstractLCMSDataSource<T extends ScanDefault> {
    protected final String path;
    /** When set, jobs drop scans that have no peaks. */
    protected boolean excludeEmptyScans = false;
    private int numThreads = 1;
    private long parsingTimeoutSeconds = Long.MAX_VALUE;
    private LCMSRunInfo runInfo;
    private boolean closed;

    protected AbstractLCMSDataSource(String path) {
        this.path = path;
    }

    public void setExcludeEmptyScans(boolean excludeEmptyScans) {
        this.excludeEmptyScans = excludeEmptyScans;
    }

    public void setNumThreadsForParsing(int numThreads) {
        this.numThreads = Math.max(1, numThreads);
    }

    /** Longest time one load may take, in seconds; a slower load fails with an IOException. */
    public void setParsingTimeout(long seconds) {
        this.parsingTimeoutSeconds = seconds;
    }

    /** The file header (original files, instruments), read once. */
    public synchronized LCMSRunInfo fetchRunInfo() throws IOException {
        checkOpen();
        if (runInfo == null) {
            runInfo = parseRunInfo();
        }
        return runInfo;
    }

    /** Reads the scans of the subset in file order; with withSpectra unset, peaks are decoded on first fetch. */
    public List<T> loadScans(LCMSDataSubset subset, boolean withSpectra) throws IOException {
        checkOpen();
        long start = System.nanoTime();
        long timeout = TimeUnit.SECONDS.toNanos(parsingTimeoutSeconds);
        ExecutorService pool = Executors.newFixedThreadPool(numThreads, r -> {
            Thread t = new Thread(r, "scan-parser");
            t.setDaemon(true);
            return t;
        });
        List<Future<T>> jobs = new ArrayList<>();
        try {
            parseScans(subset, withSpectra, job -> jobs.add(pool.submit(job)));
            if (System.nanoTime() - start > timeout) {
                throw new TimeoutException();
            }
            List<T> scans = new ArrayList<>(jobs.size());
            for (Future<T> job : jobs) {
                T scan = job.get(Math.max(0, timeout - (System.nanoTime() - start)), TimeUnit.NANOSECONDS);
                if (scan != null) {
                    scans.add(scan);
                }
            }
            return scans;
        } catch (TimeoutException e) {
            throw new IOException("Parsing " + path + " took longer than " + parsingTimeoutSeconds + " s");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while parsing " + path, e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IOException("Could not parse " + path + ": " + cause, cause);
        } finally {
            pool.shutdownNow();
        }
    }

    /** After close, the source reads nothing more. */
    public void close() {
        closed = true;
    }

    protected abstract LCMSRunInfo parseRunInfo() throws IOException;

    /** Streams the file and passes one job per scan to the sink; a job returns null for a scan left out. */
    protected abstract void parseScans(LCMSDataSubset subset, boolean withSpectra, Consumer<Callable<T>> sink)
            throws IOException;

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException(path + " is closed");
        }
    }
}
