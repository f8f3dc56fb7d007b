/*
 * A client thread that connects to a configured host and port and reads length-prefixed PDUs in a
 * loop, handing each one to the subclass. After a failure it reconnects, with attempts spaced by a
 * delay. init reads the settings and starts the thread. run owns the socket: it calls connect
 * while none is open and doReceive once one is. send may be called from other threads and writes
 * through the current output stream under a lock on that stream. shutdown interrupts the thread
 * and closes the socket to unblock the read, then joins.
 */
package mobi.torvarix.protogen.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class ClientConnection extends Thread implements Connection
{
    private static Logger logger = Logger.getLogger(ClientConnection.class);

    /**
     * Settings are looked up as configPrefix plus a suffix such as ".port" or ".host".
     */
    Properties config;
    String configPrefix;

    protected Socket sock;
    protected InputStream is;
    protected OutputStream os;

    protected int bufferSize;
    protected int bufferDelta;
    /**
     * Minimum time in milliseconds between connection attempts, enforced in connect.
     */
    protected long reconnectDelay;

    protected ClientConnection() {
    }

    /**
     * Call once after construction; it ends by starting the thread. The thread name is the part
     * after the last dot, e.g. prefix "net.gw" names the thread "gw".
     */
    public void init(String configPrefix, Properties config) {
        this.configPrefix = configPrefix;
        this.config = config;

        int pos = configPrefix.lastIndexOf('.');
        if (pos != -1) {
            setName(configPrefix.substring(pos + 1));
        } else {
            setName(configPrefix);
        }

        // A malformed number throws NumberFormatException; missing keys default to 4096, 1024 and
        // 5000.
        bufferSize = Integer.parseInt(config.getProperty(configPrefix + ".bufferSize", "4096"));
        bufferDelta = Integer.parseInt(config.getProperty(configPrefix + ".bufferDelta", "1024"));
        reconnectDelay = Integer.parseInt(config.getProperty(configPrefix + ".reconnectDelay", "5000"));

        start();
    }

    protected abstract void onConnect() throws IOException;
    
    protected abstract void onSend(BufferWriter buffer, PDU pdu) throws IOException;
    protected abstract PDU onReceive(BufferReader buffer) throws IOException;
    protected abstract void handle(PDU pdu);

    /**
     * Client connections carry no instance number.
     */
    public Integer getInstanceId() {
        return null;
    }

    /**
     * Sends a pdu to remote side.
     * Automatically assigns serial number, if it was zero.
     * @param pdu
     * @throws IOException if some communication error occurs
     */
    public void send(PDU pdu) throws IOException {
        // Zero means no sequence number yet, so a caller-set number is kept.
        if (pdu.getSeqNum() == 0) {
            pdu.assignSeqNum();
        }
        pdu.setConnection(this);
        // A fresh buffer per call keeps concurrent senders from sharing encoding state.
        BufferWriter buffer = new BufferWriter(bufferSize);
        onSend(buffer, pdu);
        // os is read once into a local, so a concurrent close() that nulls the field cannot take
        // effect between the check and the write. Locking on the stream keeps frames from
        // different threads from interleaving.
        OutputStream out = os;
        if (out == null) {
            throw new IOException("Connection " + getName() + " is not open");
        }
        synchronized (out) {
            buffer.writeBuffer(out);
            out.flush();
        }
    }

    public void shutdown() {
        if (isAlive()) {
            // Interrupting alone does not unblock a socket read. close() makes the blocked read
            // fail, and run then sees the interrupt flag and exits before join returns.
            interrupt();
            close();
            try {
                join();
            }catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Each frame is a four-byte length followed by that many bytes. The buffer is cleared first,
     * so nothing from the previous frame remains. A length of zero or less returns null without
     * reading a payload.
     */
    protected PDU doReceive(BufferReader buffer) throws IOException {
        buffer.clear();
        buffer.fillFully(is, 4);
        int len = buffer.removeInt();
        if (len <= 0) {
            // no payload to decode
            return null;
        }
        buffer.fillFully(is, len);
        return onReceive(buffer);
    }


    public void run() {
        BufferReader buffer = new BufferReader(bufferSize);
        while (!isInterrupted()) {
            try {
                // connect leaves sock null when it fails, and the loop retries until it succeeds
                // or the thread is interrupted.
                if (sock == null) {
                    connect();
                }
            } catch (InterruptedException ignored) {
                // The wait inside connect was interrupted, which is how shutdown stops a thread
                // that is between attempts.
                break;
            }
            if (sock == null) {
                continue;
            }

            try {
                PDU pdu = doReceive(buffer);
                if (pdu != null) {
                    pdu.setConnection(this);
                    handle(pdu);
                }
            } catch (InterruptedIOException ignored) {
                // Interrupted I/O ends the thread instead of reconnecting.
                break;
            } catch (IOException e) {
                // shutdown closes the socket, which surfaces here as an IOException. The flag
                // tells that apart from a real failure, which closes the socket so the next pass
                // reconnects.
                if (isInterrupted()) {
                    break;
                }
                close();
                logger.error("Could not receive PDU, connection will be reconnected", e);
            }
        }
        // Runs on every exit path, so the socket is released when the thread ends.
        close();
    }

    /**
     * Safe to call repeatedly because each field is nulled after it is closed; close errors are
     * ignored. It synchronizes on the same monitor that connect waits on.
     */
    protected synchronized void close() {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {}
            is = null;
        }
        if (os != null) {
            try {
                os.close();
            }catch (IOException ignored) {}
            os = null;
        }
        if (sock != null) {
            try {
                sock.close();
            }catch (IOException ignored){}
            sock = null;
        }
    }

    /**
     * Starts at zero, so the first attempt does not wait.
     */
    private long lastConnectTime = 0;

    protected void connect() throws InterruptedException {
        // If the previous attempt began less than reconnectDelay ago, the thread waits a full
        // reconnectDelay, not the remainder. e.g. with 5000 ms and a failure 1000 ms after the
        // last start, the next attempt begins about 5000 ms later.
        if (System.currentTimeMillis() - lastConnectTime < reconnectDelay) {
            synchronized (this) {
                wait(reconnectDelay);
            }
        }
        lastConnectTime = System.currentTimeMillis();
        // Unlike Server, there is no default port here, so the port must be configured.
        int port = Integer.parseInt( config.getProperty(configPrefix + ".port"));
        String host = config.getProperty(configPrefix + ".host");
        try {
            // If opening the socket or its streams fails, the partial state is closed and sock is
            // left null, so run retries later.
            sock = new Socket(host, port);
            is = sock.getInputStream();
            os = sock.getOutputStream();
        } catch (IOException e) {
            logger.warn("Could not connect client " + configPrefix + " to " + host + ':' + port, e);
            close();
            return;
        }
        logger.info("Connected to " + sock.getRemoteSocketAddress());
        try {
            // Runs on the reader thread before any PDU is received. If it fails, the socket is
            // closed and run reconnects.
            onConnect();
        }
        catch (IOException e) {
            logger.warn("Could not connect client " + configPrefix + " to " + host + ':' + port, e);
            close();
        }
    }

}
