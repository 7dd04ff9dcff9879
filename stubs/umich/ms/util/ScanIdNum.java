// Stand-in for the outside MS file toolkit (umich.ms.util), written for this project.
package umich.ms.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Scan numbers from native spectrum ids. */
public class ScanIdNum {
    private static final Pattern SCAN = Pattern.compile("(?:^|\\s)scan=(\\d+)");

    /** The N of a "scan=N" token in the id (e.g. "controllerType=0 controllerNumber=1 scan=17"), else fallback. */
    public static int getNumFromId(String id, int fallback) {
        if (id == null) {
            return fallback;
        }
        Matcher m = SCAN.matcher(id);
        return m.find() ? Integer.parseInt(m.group(1)) : fallback;
    }
}
