// Stand-in for the outside Thermo .raw reader (umich.ms.fileio.filetypes.thermo), written for this project.
// It is a stand-in: the vendor's native reader can't be had, so a stand-in .raw file holds mzML text.
package umich.ms.fileio.filetypes.thermo;

import java.io.IOException;
import java.io.InputStream;

import umich.ms.fileio.filetypes.mzml.MZMLFile;

/**
 * Reads a stand-in Thermo .raw file: a file with a .raw name whose content is mzML text, read
 * with the mzML reader. A real (binary) Thermo file is refused with a message.
 */
public class ThermoRawFile extends MZMLFile {
    public ThermoRawFile(String path) {
        super(path);
    }

    @Override
    protected InputStream open() throws IOException {
        InputStream in = super.open();
        in.mark(4096);
        int c;
        do {
            c = in.read();
        } while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0xEF || c == 0xBB || c == 0xBF);
        in.reset();
        if (c != '<') {
            in.close();
            throw new IOException(path + " is not a stand-in .raw file (mzML text). Real Thermo .raw files need "
                    + "the vendor reader, which this build does not have; convert them to mzML first.");
        }
        return in;
    }
}
