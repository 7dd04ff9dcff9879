// Helper of the stand-in MS file classes (decodes and encodes their binary arrays); replaces no outside class. Written for this project.
package umich.ms.fileio.filetypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Base64 number arrays as in mzML and mzXML: optional zlib, 32/64-bit floats or integers. */
public final class PeakCodec {
    private PeakCodec() {
    }

    /**
     * Decodes base64 text (line breaks allowed) into numbers of the given width (4 or 8 bytes),
     * floating point or integer, in the given byte order, after inflating it when zlib is set.
     */
    public static double[] decode(String base64, boolean zlib, int width, boolean isFloat, ByteOrder order)
            throws IOException {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        if (zlib && bytes.length > 0) {
            bytes = inflate(bytes);
        }
        if (bytes.length % width != 0) {
            throw new IOException("Binary array of " + bytes.length + " bytes is not a whole number of "
                    + width + "-byte values");
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(order);
        double[] out = new double[bytes.length / width];
        for (int i = 0; i < out.length; i++) {
            if (width == 8) {
                out[i] = isFloat ? buf.getDouble() : buf.getLong();
            } else {
                out[i] = isFloat ? buf.getFloat() : buf.getInt();
            }
        }
        return out;
    }

    /** Encodes numbers as 64-bit little-endian floats, zlib-compressed when asked, in base64. */
    public static String encode(double[] values, boolean zlib) {
        ByteBuffer buf = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (double v : values) {
            buf.putDouble(v);
        }
        byte[] bytes = buf.array();
        if (zlib) {
            Deflater deflater = new Deflater();
            deflater.setInput(bytes);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 2 + 64);
            byte[] chunk = new byte[8192];
            while (!deflater.finished()) {
                out.write(chunk, 0, deflater.deflate(chunk));
            }
            deflater.end();
            bytes = out.toByteArray();
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] inflate(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
        byte[] chunk = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated or damaged zlib data");
                }
                out.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException("Damaged zlib data: " + e.getMessage(), e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
