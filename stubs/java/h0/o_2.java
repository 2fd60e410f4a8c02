package h0;

import java.nio.charset.Charset;

/**
 * Stand-in for the media library's byte reader over an array; each read moves the position on.
 */
public final class o_2 {
    private final byte[] data;
    private int position;

    public o_2(byte[] data) {
        this.data = data;
    }

    /** Reads a big-endian int. */
    public int g() {
        int value = (data[position] & 0xFF) << 24
                | (data[position + 1] & 0xFF) << 16
                | (data[position + 2] & 0xFF) << 8
                | (data[position + 3] & 0xFF);
        position += 4;
        return value;
    }

    /** Reads a string of length bytes in the given charset. */
    public String r(int length, Charset charset) {
        String value = new String(data, position, length, charset);
        position += length;
        return value;
    }

    /** Copies length bytes into buffer at offset. */
    public void e(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }
}
