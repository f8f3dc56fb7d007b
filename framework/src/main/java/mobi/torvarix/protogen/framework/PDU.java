/*
 * Contract for a message that encodes and decodes itself with the tag-length-value buffers. It
 * carries a sequence number, a tag and the connection it travels on. Both send methods assign a
 * number when it is zero and then set the connection.
 */
package mobi.torvarix.protogen.framework;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public interface PDU
{
    /**
     * A static interface constant, so every implementation shares this single counter.
     */
    public static final AtomicInteger seqGenerator = new AtomicInteger(0);

    public void encode(BufferWriter buffer) throws IOException;

    public void decode(BufferReader buffer) throws IOException;

    public int getSeqNum();

    public void setSeqNum(int seqNum);

    public int assignSeqNum();

    Connection getConnection();

    void setConnection(Connection connection);

    int getTag();
}
