/*
 * Encodes the tag-length-value layout that BufferReader decodes: each writeXxxLV writes a
 * three-byte length and then the value bytes. replaceLength lets a caller write a placeholder
 * length, append content, and patch the real length at the saved position.
 */
package mobi.torvarix.protogen.framework;

import java.nio.charset.Charset;

import mobi.torvarix.utils.ByteBuffer;

public class BufferWriter extends ByteBuffer
{
    static Charset utf8 = Charset.forName("UTF-8");

    public BufferWriter()  {
        super();
    }

    public BufferWriter(int initial_capacity) {
        super(initial_capacity);
    }

    public BufferWriter(byte[] data, int offset, int len) {
        super(data, offset, len);
    }

    /**
     * Overwrites the three bytes starting at pos with the low 24 bits of len. The casts to byte
     * keep only those bits, so 16777216 (1 << 24) is stored as zero.
     */
    public void replaceLength(int len, int pos) {
        replaceByte((byte)(len >>> 16), pos);
        replaceByte((byte)(len >>> 8), pos + 1);
        replaceByte((byte)len, pos + 2);        
    }
    
    public void writeTag(int value) {
        append(value);
    }

    /**
     * Masking keeps 24 bits; a value like 0x1000005 is written as 0x000005, which the reader would
     * see as 5.
     */
    public void writeLength(int value) {
        append(value >>> 16 & 0xff);
        append(value >>> 8 & 0xff);
        append(value & 0xff);
    }

    public void writeByteLV(byte value) {
        writeLength(1);
        append(value);
    }    

    /**
     * Booleans are written as 1 or 0; the reader accepts any non-zero byte as true.
     */
    public void writeBoolLV(boolean value) {
        writeLength(1);
        append(value ? 1 : 0);
    }    

    public void writeShortLV(short value) {
        writeLength(2);
        appendShort(value);
    }

    public void writeIntLV(int value) {
        writeLength(4);
        appendInt(value);
    }

    public void writeLongLV(long value) {
        writeLength(8);
        appendLong(value);
    }

    /**
     * Null and the empty string both encode as length zero, so the reader returns "" for either.
     * The length counts UTF-8 bytes, not chars: "é" is one char but writes length 2.
     */
    public void writeStringLV(String value) {
        if (value == null || value.length() == 0) {
            writeLength(0);
            return;
        }
        byte[] buf = value.getBytes(utf8);
        writeLength(buf.length);
        appendBytes(buf);
    }

}
