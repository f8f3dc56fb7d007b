/*
 * A listening thread that accepts sockets on a configured address and passes each one to a new
 * connection from onAccept. init on that connection registers it in the shared name map and starts
 * its own thread. The constructor binds and starts the thread, so a bind failure throws from
 * construction. shutdown closes the listener and then stops every registered connection.
 */
package mobi.torvarix.protogen.framework;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class Server<T extends ServerConnection> extends Thread
{
    private static Logger logger = Logger.getLogger(Server.class);

    /**
     * Keyed by connection name and shared with every accepted connection. All access synchronizes
     * on the map itself.
     */
    HashMap<String, T> conMap = new HashMap<String, T> (10);
    Properties config;
    String configPrefix;

    ServerSocket ssock;
    
    protected Server(String configPrefix, Properties config) throws IOException {
        this.configPrefix = configPrefix;
        this.config = config;
        int pos = configPrefix.lastIndexOf('.');
        if (pos != -1) {
            setName(configPrefix.substring(pos + 1));
        } else {
            setName(configPrefix);
        }
        // Defaults are port 1234, backlog 50 and all interfaces.
        ssock = new ServerSocket(
            Integer.parseInt(config.getProperty(configPrefix + ".port", "1234")),
            Integer.parseInt(config.getProperty(configPrefix + ".backlog", "50")),
            InetAddress.getByName(config.getProperty(configPrefix + ".host", "0.0.0.0"))
        );

        start();
    }

    protected abstract T onAccept();

    public T getConnection(String name) {
        synchronized (conMap) {
            return conMap.get(name);
        }
    }

    public void run() {
        logger.info("Created server " + configPrefix + " at " + ssock.getLocalSocketAddress());
        while (!isInterrupted()) {
            try {
                Socket sock = ssock.accept();
                T t = onAccept();
                // The raw cast lets the T-typed map be passed where init expects ServerConnection
                // values. If init fails to open the streams, the IOException is logged below and
                // the loop keeps accepting.
                t.init(configPrefix, config, sock, (HashMap) conMap);
            } catch (IOException e) {
                // shutdown closes the listener, so a blocked accept throws; the interrupt flag
                // tells that apart from a failed accept.
                if (isInterrupted()) {
                    break;
                }
                logger.error("Failed to accept", e);
            }
        }
        // Closes the listener and wakes any thread waiting on this server's monitor.
        synchronized (this) {
            close();
            notifyAll();
        }
    }

    protected void close() {
        if (ssock != null) {
            try {
                ssock.close();
            }catch (IOException ignored) { }
            ssock = null;
        }
    }

    public void shutdown() {
        synchronized (this) {
            interrupt();
            close();
        }
        // The connections are copied under the lock and stopped outside it. Each connection's
        // shutdown waits for its thread, and those threads lock the map to remove themselves on
        // error. Holding the lock during that wait could block them.
        ArrayList<ServerConnection> cons;
        synchronized (conMap) {
            cons = new ArrayList<ServerConnection>(conMap.values());
        }
        for(ServerConnection con : cons) {
            con.shutdown();
        }
    }

}
