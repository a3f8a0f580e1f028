/* Stand-in for the maker's outside library com.fenvetro.io: compact encodings for hand-written serialization. */
package com.fenvetro.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Variable-length, self-delimiting encodings. Ints and longs are zig-zag mapped (so -1 is as short
 * as 1) and written 7 bits a byte, low bits first, the high bit marking that more bytes follow.
 * A string is its UTF-8 byte count plus one (0 for null) followed by the bytes.
 */
public final class IOUtil {

    private IOUtil() {
    }

    public static void writeCompactInt(DataOutput out, int v) throws IOException {
        writeCompactLong(out, v);
    }

    public static int readCompactInt(DataInput in) throws IOException {
        long v = readCompactLong(in);
        if (v != (int) v)
            throw new IOException("compact int out of range: " + v);
        return (int) v;
    }

    public static void writeCompactLong(DataOutput out, long v) throws IOException {
        long z = (v << 1) ^ (v >> 63);
        while ((z & ~0x7FL) != 0) {
            out.writeByte((int) (z & 0x7F) | 0x80);
            z >>>= 7;
        }
        out.writeByte((int) z);
    }

    public static long readCompactLong(DataInput in) throws IOException {
        long z = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.readUnsignedByte();
            z |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                return (z >>> 1) ^ -(z & 1);
        }
        throw new IOException("malformed compact long");
    }

    public static void writeUTFString(DataOutput out, String s) throws IOException {
        if (s == null) {
            writeCompactInt(out, 0);
            return;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeCompactInt(out, bytes.length + 1);
        out.write(bytes);
    }

    public static String readUTFString(DataInput in) throws IOException {
        int n = readCompactInt(in);
        if (n == 0)
            return null;
        if (n < 0)
            throw new IOException("malformed string length: " + n);
        byte[] bytes = new byte[n - 1];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
