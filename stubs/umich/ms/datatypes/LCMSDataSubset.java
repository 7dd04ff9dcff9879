// Stand-in for the outside MS file toolkit (umich.ms.datatypes), written for this project.
package umich.ms.datatypes;

/** Which scans a data source loads: every MS level, or MS2 scans only (both with their peaks). */
public enum LCMSDataSubset {
    WHOLE_RUN(null),
    MS2_WITH_SPECTRA(2);

    private final Integer msLevel;

    LCMSDataSubset(Integer msLevel) {
        this.msLevel = msLevel;
    }

    /** True if a scan of this MS level (null when unknown) belongs to the subset. */
    public boolean accepts(Integer level) {
        return msLevel == null || msLevel.equals(level);
    }
}
