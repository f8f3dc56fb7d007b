/*
 * Common contract of ClientConnection and ServerConnection: sending a PDU, a name, and an instance
 * number that clients report as null.
 */
package mobi.torvarix.protogen.framework;

import java.io.IOException;

public interface Connection
{
    void send(PDU pdu) throws IOException;
    String getName();

    Integer getInstanceId();
}
