package mobi.torvarix.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Growable byte buffer: bytes are appended at its end and removed from its start.
 * Multi-byte values are big-endian. Removing more bytes than it holds throws EOFException.
 */
public class ByteBuffer
{
    /**
     * The bytes held are data[start, end). Removals advance start, and appends advance end.
     */
    private byte[] data;
    private int start;
    private int end;

    public ByteBuffer() {
        this(256);
    }

    public ByteBuffer(int initialCapacity) {
        data = new byte[initialCapacity];
    }

    public ByteBuffer(byte[] data, int offset, int len) {
        this.data = Arrays.copyOfRange(data, offset, offset + len);
        end = len;
    }

    /** @return the number of bytes held */
    public int size() {
        return end - start;
    }

    public void clear() {
        start = 0;
        end = 0;
    }

    /**
     * Held bytes are first moved to index 0 to reuse the space freed by removals, and the array
     * grows only if it is still too small, to at least double its length. For example, with length
     * 8, start 6, end 8 and n 4, the bytes move to 0..2 and 4 more fit with no growth.
     */
    private void ensureRoom(int n) {
        if (end + n <= data.length) {
            return;
        }
        System.arraycopy(data, start, data, 0, end - start);
        end -= start;
        start = 0;
        if (end + n > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, end + n));
        }
    }

    private void ensureHeld(int n) throws EOFException {
        if (size() < n) {
            throw new EOFException("Need " + n + " bytes, " + size() + " held");
        }
    }

    /** Appends the low byte of value. */
    public void append(int value) {
        ensureRoom(1);
        data[end++] = (byte) value;
    }

    public void appendShort(int value) {
        append(value >>> 8);
        append(value);
    }

    public void appendInt(int value) {
        appendShort(value >>> 16);
        appendShort(value);
    }

    public void appendLong(long value) {
        appendInt((int) (value >>> 32));
        appendInt((int) value);
    }

    public void appendBytes(byte[] bytes) {
        ensureRoom(bytes.length);
        System.arraycopy(bytes, 0, data, end, bytes.length);
        end += bytes.length;
    }

    /** Replaces the byte at pos, counted from the first byte held. */
    public void replaceByte(byte value, int pos) {
        if (pos < 0 || pos >= size()) {
            throw new IndexOutOfBoundsException("Position " + pos + " of " + size() + " bytes held");
        }
        data[start + pos] = value;
    }

    /** @return the first byte held, 0..255 */
    public int remove() throws EOFException {
        ensureHeld(1);
        return data[start++] & 0xff;
    }

    public byte removeByte() throws EOFException {
        return (byte) remove();
    }

    public short removeShort() throws EOFException {
        ensureHeld(2);
        // Java evaluates operands left to right, so the first byte removed becomes the high byte.
        return (short) ((remove() << 8) | remove());
    }

    public int removeInt() throws EOFException {
        ensureHeld(4);
        // The low half is masked so that its sign extension does not wipe out the high 16 bits.
        // For 0x0001FFFF, the halves are 1 and -1, and without the mask the result would be -1.
        return (removeShort() << 16) | (removeShort() & 0xffff);
    }

    public long removeLong() throws EOFException {
        ensureHeld(8);
        // Same masking as removeInt, applied to the low 32 bits.
        return ((long) removeInt() << 32) | (removeInt() & 0xffffffffL);
    }

    public byte[] removeBytes(int n) throws EOFException {
        ensureHeld(n);
        byte[] bytes = Arrays.copyOfRange(data, start, start + n);
        start += n;
        return bytes;
    }

    /** Reads exactly n bytes from the stream and appends them. */
    public void fillFully(InputStream is, int n) throws IOException {
        // Room is reserved up front so reads go straight into data. A read may return fewer bytes
        // than asked, hence the loop.
        ensureRoom(n);
        while (n > 0) {
            int read = is.read(data, end, n);
            if (read < 0) {
                throw new EOFException("Stream ended " + n + " bytes short");
            }
            end += read;
            n -= read;
        }
    }

    /** Writes the bytes held, which stay held. */
    public void writeBuffer(OutputStream os) throws IOException {
        os.write(data, start, size());
    }
}
