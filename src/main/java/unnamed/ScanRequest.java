package unnamed;

import edu.umich.andykong.msfragger.ScanRecord;

/**
 * One scan sent to the real-time worker (SpectrumSearcher). The worker may replace the scan's
 * peak arrays while it searches.
 */
public class ScanRequest {
	public ScanRecord scan;

	public ScanRequest(ScanRecord scan) {
		this.scan = scan;
	}
}
