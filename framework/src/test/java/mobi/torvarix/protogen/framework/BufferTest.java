/*
 * Checks the wire format that BufferWriter produces and BufferReader consumes. Each test writes
 * fields with a writer, hands its bytes to a new reader through readerOf, and reads them back. The
 * tests cover a round trip of every length-value kind, patching a length after its payload, and
 * the two failures a reader raises: a length that does not fit the requested type, and too few
 * bytes.
 */
package mobi.torvarix.protogen.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class BufferTest
{
    /**
     * Copies the writer's bytes through a byte-array stream, so the reader gets its own array
     * holding exactly the bytes written and the writer can be read again.
     */
    static BufferReader readerOf(BufferWriter writer) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeBuffer(out);
        return new BufferReader(out.toByteArray(), 0, out.size());
    }

    @Test
    public void everyLVPairRoundTrips() throws IOException {
        BufferWriter writer = new BufferWriter(1);
        writer.writeTag(200);
        writer.writeIntLV(0x01020304);
        writer.writeByteLV((byte) -5);
        writer.writeBoolLV(true);
        writer.writeShortLV((short) -2);
        writer.writeLongLV(-1234567890123L);
        writer.writeStringLV("");
        writer.writeStringLV("Grüße, мир");
        writer.writeIntLV(-7);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeBuffer(out);
        // The first eight bytes fix the layout: tag 200 as one byte, the length 4 in three
        // big-endian bytes, then 0x01020304 big-endian.
        assertArrayEquals(new byte[] {(byte) 200, 0, 0, 4, 1, 2, 3, 4}, Arrays.copyOf(out.toByteArray(), 8));

        // This second read of the writer works because the earlier writeBuffer left its bytes
        // held.
        BufferReader reader = readerOf(writer);
        assertEquals(200, reader.readTag());
        assertEquals(0x01020304, reader.readIntLV());
        assertEquals(-5, reader.readByteLV());
        assertEquals(true, reader.readBoolLV());
        assertEquals(-2, reader.readShortLV());
        assertEquals(-1234567890123L, reader.readLongLV());
        assertEquals("", reader.readStringLV());
        assertEquals("Grüße, мир", reader.readStringLV());
        assertEquals(-7, reader.readIntLV());
        // Nothing left over means each read took exactly its tag, length and value.
        assertEquals(0, reader.size());
    }

    @Test
    public void replaceLengthPatchesALengthWrittenBefore() throws IOException {
        BufferWriter writer = new BufferWriter();
        writer.writeTag(7);
        // A zero length serves as a placeholder right after the one-byte tag, at position 1, where
        // replaceLength later puts the real length.
        writer.writeLength(0);
        writer.appendBytes(new byte[70000]);
        // 70000 is above 65535, so the patched length needs more than two bytes.
        writer.replaceLength(70000, 1);
        BufferReader reader = readerOf(writer);
        assertEquals(7, reader.readTag());
        assertEquals(70000, reader.readStringLV().length());
    }

    @Test(expected = InvalidTagLenException.class)
    public void wrongLengthThrows() throws IOException {
        BufferWriter writer = new BufferWriter();
        // A short goes out with length 2, which readIntLV rejects because it expects 4.
        writer.writeShortLV((short) 1);
        readerOf(writer).readIntLV();
    }

    @Test
    public void readingPastTheEndThrows() throws IOException {
        BufferWriter writer = new BufferWriter();
        // The length claims 4 bytes but only the 2 of the short follow, so readIntLV runs out.
        writer.writeLength(4);
        writer.appendShort(1);
        try {
            readerOf(writer).readIntLV();
            fail("read past the end");
        } catch (EOFException expected) {
        }
        try {
            // The stream ends after 3 of the 4 requested bytes, so read returns -1 and fillFully
            // throws.
            new BufferReader().fillFully(new ByteArrayInputStream(new byte[3]), 4);
            fail("stream ended inside fillFully");
        } catch (EOFException expected) {
        }
    }
}
