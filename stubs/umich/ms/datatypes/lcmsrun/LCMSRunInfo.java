// Stand-in for the run-info type that the outside MS file toolkit's fetchRunInfo() returns (umich.ms.datatypes.lcmsrun), written for this project.
package umich.ms.datatypes.lcmsrun;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import umich.ms.datatypes.scan.props.Instrument;

/** Header of a run file: its original files, its instruments by id and the run's userParams. */
public class LCMSRunInfo {
    private final List<OriginalFile> originalFiles = new ArrayList<>();
    private final Map<String, Instrument> instruments = new LinkedHashMap<>();
    private final Map<String, String> runParams = new LinkedHashMap<>();

    public List<OriginalFile> getOriginalFiles() {
        return originalFiles;
    }

    public Map<String, Instrument> getInstruments() {
        return instruments;
    }

    /** userParams (name to value) given directly on the mzML run element. */
    public Map<String, String> getRunParams() {
        return runParams;
    }
}
