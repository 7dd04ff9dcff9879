// Stand-in for the outside MS file toolkit's mzBIN spectrum cache (umich.ms.fileio.filetypes.mzbin), written for this project.
package umich.ms.fileio.filetypes.mzbin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Binary spectrum cache of this project's own layout (big-endian, java.io.DataOutputStream):
 * <pre>
 * UTF "MZBIN-STANDIN", int layout version (1), UTF toolkit version, UTF tims library name,
 * int spectrum count, then per spectrum: int record length in bytes, followed by the record:
 *   int scanNum, str id, int peakCount, float retentionTime, float uncalibratedPrecursorMz,
 *   int msLevel, int charge, double isolatedMz, float precursorInt, float isolationWindowLow,
 *   float isolationWindowHigh, int parentScan, str precursorScanId, double reserved1,
 *   double reserved2, double reserved3, float reserved4, float compensationVoltage,
 *   double selectedMz, int activationMethod, float precursorIM, int frameId,
 *   int n, double[n] peakMZ, float[n] peakInt
 * </pre>
 * where str is a boolean (present) followed, if true, by a UTF string. Records are decoded on the
 * given number of threads.
 */
public class MZBINFile {
    private static final String MAGIC = "MZBIN-STANDIN";
    private static final int LAYOUT = 1;

    private final String path;
    private final String toolkitVersion;
    private final String timsLibName;
    public final MZBINSpectrum[] specs;

    /** One spectrum of the cache. Ordered by scan number. */
    public static class MZBINSpectrum implements Comparable<MZBINSpectrum> {
        public final int scanNum;
        public final String id;
        public final int peakCount;
        public final float retentionTime;
        public final float uncalibratedPrecursorMz;
        public final int msLevel;
        public final int charge;
        public final double isolatedMz;
        public final float precursorInt;
        public final float isolationWindowLow;
        public final float isolationWindowHigh;
        public final int parentScan;
        public final String precursorScanId;
        /** Values the callers pass as 0; kept so that every argument survives a round trip. */
        public final double reserved1;
        public final double reserved2;
        public final double reserved3;
        public final float reserved4;
        public final float compensationVoltage;
        public final double selectedMz;
        public final int activationMethod;
        public final float precursorIM;
        public final int frameId;
        /** Empty when the file was read without peaks (then peakCount still tells their number). */
        public final double[] peakMZ;
        public final float[] peakInt;

        public MZBINSpectrum(int scanNum, String id, int peakCount, float retentionTime, float uncalibratedPrecursorMz,
                             int msLevel, int charge, double isolatedMz, float precursorInt, float isolationWindowLow,
                             float isolationWindowHigh, int parentScan, String precursorScanId, double reserved1,
                             double reserved2, double reserved3, float reserved4, float compensationVoltage,
                             double selectedMz, int activationMethod, float precursorIM, int frameId,
                             double[] peakMZ, float[] peakInt) {
            this.scanNum = scanNum;
            this.id = id;
            this.peakCount = peakCount;
            this.retentionTime = retentionTime;
            this.uncalibratedPrecursorMz = uncalibratedPrecursorMz;
            this.msLevel = msLevel;
            this.charge = charge;
            this.isolatedMz = isolatedMz;
            this.precursorInt = precursorInt;
            this.isolationWindowLow = isolationWindowLow;
            this.isolationWindowHigh = isolationWindowHigh;
            this.parentScan = parentScan;
            this.precursorScanId = precursorScanId;
            this.reserved1 = reserved1;
            this.reserved2 = reserved2;
            this.reserved3 = reserved3;
            this.reserved4 = reserved4;
            this.compensationVoltage = compensationVoltage;
            this.selectedMz = selectedMz;
            this.activationMethod = activationMethod;
            this.precursorIM = precursorIM;
            this.frameId = frameId;
            this.peakMZ = peakMZ;
            this.peakInt = peakInt;
        }

        @Override
        public int compareTo(MZBINSpectrum o) {
            return Integer.compare(scanNum, o.scanNum);
        }

        private void write(DataOutputStream out) throws IOException {
            out.writeInt(scanNum);
            writeString(out, id);
            out.writeInt(peakCount);
            out.writeFloat(retentionTime);
            out.writeFloat(uncalibratedPrecursorMz);
            out.writeInt(msLevel);
            out.writeInt(charge);
            out.writeDouble(isolatedMz);
            out.writeFloat(precursorInt);
            out.writeFloat(isolationWindowLow);
            out.writeFloat(isolationWindowHigh);
            out.writeInt(parentScan);
            writeString(out, precursorScanId);
            out.writeDouble(reserved1);
            out.writeDouble(reserved2);
            out.writeDouble(reserved3);
            out.writeFloat(reserved4);
            out.writeFloat(compensationVoltage);
            out.writeDouble(selectedMz);
            out.writeInt(activationMethod);
            out.writeFloat(precursorIM);
            out.writeInt(frameId);
            out.writeInt(peakMZ.length);
            for (double mz : peakMZ) {
                out.writeDouble(mz);
            }
            for (float intensity : peakInt) {
                out.writeFloat(intensity);
            }
        }

        private static MZBINSpectrum read(DataInputStream in, boolean withPeaks) throws IOException {
            int scanNum = in.readInt();
            String id = readString(in);
            int peakCount = in.readInt();
            float rt = in.readFloat();
            float uncalibrated = in.readFloat();
            int msLevel = in.readInt();
            int charge = in.readInt();
            double isolatedMz = in.readDouble();
            float precursorInt = in.readFloat();
            float low = in.readFloat();
            float high = in.readFloat();
            int parentScan = in.readInt();
            String precursorScanId = readString(in);
            double r1 = in.readDouble();
            double r2 = in.readDouble();
            double r3 = in.readDouble();
            float r4 = in.readFloat();
            float cv = in.readFloat();
            double selectedMz = in.readDouble();
            int activation = in.readInt();
            float im = in.readFloat();
            int frameId = in.readInt();
            int n = withPeaks ? in.readInt() : 0;
            double[] mz = new double[n];
            float[] intensity = new float[n];
            for (int i = 0; i < n; i++) {
                mz[i] = in.readDouble();
            }
            for (int i = 0; i < n; i++) {
                intensity[i] = in.readFloat();
            }
            return new MZBINSpectrum(scanNum, id, peakCount, rt, uncalibrated, msLevel, charge, isolatedMz,
                    precursorInt, low, high, parentScan, precursorScanId, r1, r2, r3, r4, cv, selectedMz, activation,
                    im, frameId, mz, intensity);
        }
    }

    /** For writing: the spectra go to path with writeMZBIN, under the given version and library names. */
    public MZBINFile(String path, List<MZBINSpectrum> spectra, String toolkitVersion, String timsLibName) {
        this.path = path;
        this.specs = spectra.toArray(new MZBINSpectrum[0]);
        this.toolkitVersion = toolkitVersion;
        this.timsLibName = timsLibName;
    }

    /** Reads a cache, decoding its records on threads threads; without withPeaks the peak arrays stay empty. */
    public MZBINFile(int threads, File file, boolean withPeaks) throws IOException {
        this.path = file.getPath();
        List<byte[]> records = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 1 << 16))) {
            if (!MAGIC.equals(in.readUTF()) || in.readInt() != LAYOUT) {
                throw new IOException(file + " is not an mzBIN file of this program's layout");
            }
            toolkitVersion = in.readUTF();
            timsLibName = in.readUTF();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                byte[] record = new byte[in.readInt()];
                in.readFully(record);
                records.add(record);
            }
        } catch (EOFException e) {
            throw new IOException(file + " is truncated", e);
        }
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threads));
        try {
            List<Future<MZBINSpectrum>> jobs = new ArrayList<>(records.size());
            for (byte[] record : records) {
                jobs.add(pool.submit(() -> MZBINSpectrum.read(
                        new DataInputStream(new ByteArrayInputStream(record)), withPeaks)));
            }
            specs = new MZBINSpectrum[jobs.size()];
            for (int i = 0; i < specs.length; i++) {
                specs[i] = jobs.get(i).get();
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException("Could not read " + file + ": " + e, e);
        } finally {
            pool.shutdownNow();
        }
    }

    public MZBINFile(int threads, String path, boolean withPeaks) throws IOException {
        this(threads, new File(path), withPeaks);
    }

    public void writeMZBIN() throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path),
                1 << 16))) {
            out.writeUTF(MAGIC);
            out.writeInt(LAYOUT);
            out.writeUTF(toolkitVersion);
            out.writeUTF(timsLibName);
            out.writeInt(specs.length);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            for (MZBINSpectrum spec : specs) {
                record.reset();
                spec.write(new DataOutputStream(record));
                out.writeInt(record.size());
                record.writeTo(out);
            }
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
