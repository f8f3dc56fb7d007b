/*
 * A per-client server thread. Server passes an accepted socket to init, which opens the streams,
 * names the connection, registers it in the shared map and starts the read loop. run reads
 * length-prefixed PDUs and hands each to the subclass. On an unexpected error it closes and
 * unregisters itself. send can be called from any thread and writes whole frames under a lock on
 * the output stream. shutdown and run meet on this object's monitor: run's final block closes the
 * connection and notifies, which releases a caller waiting in shutdown.
 */
package mobi.torvarix.protogen.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public abstract class ServerConnection extends Thread implements Connection
{
    private static Logger logger = Logger.getLogger(ServerConnection.class);

    protected Socket sock;
    protected InputStream is;
    protected OutputStream os;

    protected int bufferSize;
    protected int bufferDelta;

    /**
     * Each instance takes the next number from a class-wide counter, starting at 1; it also
     * becomes part of the connection's name.
     */
    protected Integer instanceId = instanceGenerator.incrementAndGet();



    HashMap<String, ServerConnection> conMap;
    private static AtomicInteger instanceGenerator = new AtomicInteger(0);

    protected ServerConnection() {

    }

    /**
     * The streams are opened before anything else is registered. If that fails, the socket is
     * closed and the exception rethrown, so nothing is added to the map and no thread starts.
     */
    public void init(String configPrefix, Properties config, Socket sock, HashMap<String, ServerConnection> conMap) throws IOException {
        this.sock = sock;
        bufferSize = Integer.parseInt(config.getProperty(configPrefix + ".bufferSize", "4096"));
        bufferDelta = Integer.parseInt(config.getProperty(configPrefix + ".bufferDelta", "1024"));
        try {
            is = sock.getInputStream();
            os = sock.getOutputStream();
        } catch (IOException e) {
            close();
            throw e;
        }

        int pos = configPrefix.lastIndexOf('.');
        if (pos != -1) {
            // e.g. prefix "srv.gw" with instance 7 gives the name "gw7", which stays unique among
            // live connections.
            setName(configPrefix.substring(pos + 1) + instanceId);
        } else {
            setName(configPrefix + instanceId);
        }

        this.conMap = conMap;
        // Locks the map because Server.getConnection, rename and Server.shutdown use it as their
        // lock.
        synchronized (this.conMap) {
            conMap.put(getName(), this);
        }
        start();
    }

    /**
     * Moves this connection's map entry to newName under the map lock. If the entry under the
     * current name is not this instance, it throws IllegalAccessError. An entry already under
     * newName is replaced.
     */
    protected void rename(String newName) {
        synchronized (conMap) {
            ServerConnection con = conMap.remove(getName());
            if (con != this) {
                throw new IllegalAccessError("Could not rename connection, " +
                    "because different instance registered on name " + getName());
            }
            setName(newName);
            conMap.put(newName, this);
        }
    }

    protected abstract void onSend(BufferWriter buffer, PDU pdu) throws IOException;
    protected abstract PDU onReceive(BufferReader buffer) throws IOException;
    protected abstract void handle(PDU pdu);

    public Integer getInstanceId() {
        return instanceId;
    }

    /**
     * Same framing and locking as the client send: number assigned if zero, encode into a fresh
     * buffer, write under the stream lock.
     */
    public void send(PDU pdu) throws IOException {
        if (pdu.getSeqNum() == 0) {
            pdu.assignSeqNum();
        }
        pdu.setConnection(this);
        BufferWriter buffer = new BufferWriter(bufferSize);
        onSend(buffer, pdu);
        OutputStream out = os;
        if (out == null) {
            throw new IOException("Connection " + getName() + " is not open");
        }
        synchronized (out) {
            buffer.writeBuffer(out);
            out.flush();
        }
    }

    /**
     * shutdown holds the monitor while it interrupts and closes, and wait() then releases it.
     * run's final block needs that monitor, so its notifyAll cannot fire before this thread is
     * waiting.
     */
    public void shutdown() {
        synchronized (this) {
            if (isAlive()) {
                interrupt();
                close();
                try {
                    wait();
                }catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Reads a four-byte length and then that many bytes; a length of zero or less returns null
     * without reading a payload.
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
        logger.info("New client connected " + sock.getRemoteSocketAddress());
        BufferReader buffer = new BufferReader(bufferSize);
        while (!isInterrupted()) {
            try {
                PDU pdu = doReceive(buffer);
                if (pdu != null) {
                    pdu.setConnection(this);
                    handle(pdu);
                }
            } catch (IOException e) {
                // A read that fails because shutdown closed the socket ends the loop without
                // touching the map.
                if (isInterrupted()) {
                    break;
                }
                // On a real failure the connection closes and removes its own name, so
                // Server.shutdown will not see it afterwards.
                close();                
                logger.error("Could not receive PDU, connection " + getName() + " will be closed", e);
                synchronized (conMap) {
                    conMap.remove(getName());
                }
                break;
            }
        }
        // Runs on every exit and wakes a caller blocked in shutdown.
        synchronized (this) {
            close();
            notifyAll();
        }
    }

    /**
     * Called both from run and from shutdown while it holds the monitor. It is idempotent because
     * each field is nulled after it is closed.
     */
    protected void close() {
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


}
