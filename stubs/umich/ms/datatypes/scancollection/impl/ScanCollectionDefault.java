// Stand-in for the outside MS file toolkit (umich.ms.datatypes.scancollection.impl), written for this project.
package umich.ms.datatypes.scancollection.impl;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;

/** The scans loaded from one data source, by scan number. */
public class ScanCollectionDefault {
    private final TreeMap<Integer, IScan> num2scan = new TreeMap<>();
    private boolean autoloadSpectra;
    private AbstractLCMSDataSource<?> source;

    /** Not kept; nothing reads it. */
    public void setDefaultStorageStrategy(StorageStrategy storageStrategy) {
    }

    /** When set, loadData decodes the peaks with the scans; otherwise each scan decodes them on first fetch. */
    public void isAutoloadSpectra(boolean autoloadSpectra) {
        this.autoloadSpectra = autoloadSpectra;
    }

    public void setDataSource(AbstractLCMSDataSource<?> source) {
        this.source = source;
    }

    /** Adds the scans of the subset; a later scan with the same number replaces an earlier one. */
    public void loadData(LCMSDataSubset subset) throws IOException {
        if (source == null) {
            throw new IllegalStateException("No data source set");
        }
        for (ScanDefault scan : source.loadScans(subset, autoloadSpectra)) {
            num2scan.put(scan.getNum(), scan);
        }
    }

    /** Loaded scans in ascending scan number. */
    public Map<Integer, IScan> getMapNum2scan() {
        return num2scan;
    }

    /** Drops all loaded scans. */
    public void reset() {
        num2scan.clear();
    }
}
