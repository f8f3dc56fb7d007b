/*
 * Decodes tag-length-value fields from a byte buffer: a tag read by remove(), then a three-byte
 * length with the most significant byte first, then the value bytes. The fixed-size readers check
 * the declared length against their type's size before reading the value. A mismatch throws
 * InvalidTagLenException rather than reading a value of the wrong width. Strings take whatever
 * length was declared and decode it as UTF-8.
 */
package mobi.torvarix.protogen.framework;

import java.io.IOException;
import java.nio.charset.Charset;

import mobi.torvarix.utils.ByteBuffer;

public class BufferReader extends ByteBuffer
{
    /**
     * One shared charset instance, used by every string decode.
     */
    static Charset utf8 = Charset.forName("UTF-8");

    public BufferReader()  {
        super();
    }

    public BufferReader(int initial_capacity) {
        super(initial_capacity);
    }

    public BufferReader(byte[] data, int offset, int len) {
        super(data, offset, len);
    }

    public int readTag() throws IOException {
        return remove();
    }

    /**
     * Java evaluates the three remove() calls left to right, so the first byte read is the most
     * significant; e.g. 0x00, 0x01, 0x02 gives 256 + 2 = 258. The sum is correct only if remove()
     * returns each byte as a non-negative value.
     */
    public int readLength() throws IOException {
        return
            (remove() << 16) +
            (remove() << 8) +
            remove();
    }

    public int readIntLV() throws IOException {
        int sz = readLength();
        if (sz != 4) {
            throw new InvalidTagLenException("Invalid length " + sz + " for Integer parameter");
        }
        return removeInt();
    }

    /**
     * Any non-zero byte reads as true, not just 1.
     */
    public boolean readBoolLV() throws IOException {
        int sz = readLength();
        if (sz != 1) {
            throw new InvalidTagLenException("Invalid length " + sz + " for Boolean parameter");
        }
        return remove() != 0;
    }

    public byte readByteLV() throws IOException {
        int sz = readLength();
        if (sz != 1) {
            throw new InvalidTagLenException("Invalid length " + sz + " for Byte parameter");
        }
        return removeByte();
    }

    public short readShortLV() throws IOException {
        int sz = readLength();
        if (sz != 2) {
            throw new InvalidTagLenException("Invalid length " + sz + " for Short parameter");
        }
        return removeShort();
    }

    public long readLongLV() throws IOException {
        int sz = readLength();
        if (sz != 8) {
            throw new InvalidTagLenException("Invalid length " + sz + " for Long parameter");
        }
        return removeLong();
    }


    /**
     * A declared length of zero returns "" without reading more. Otherwise exactly sz bytes are
     * taken and decoded as UTF-8, with no upper bound checked here.
     */
    public String readStringLV() throws IOException {
        int sz = readLength();
        if (sz == 0) {
            return "";
        }
        byte[] buf = removeBytes(sz);
        return new String(buf, utf8);
    }

}
