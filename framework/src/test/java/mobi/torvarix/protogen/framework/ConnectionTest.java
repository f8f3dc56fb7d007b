/*
 * Runs the example Hello server and client against each other over loopback sockets to check the
 * connection framework. It covers matching answers to requests, registering a server connection
 * under the name a client sends, skipping an empty frame, reconnecting after the server drops a
 * connection, and ending threads on shutdown. Each test starts a new server and client on a newly
 * chosen port and stops both afterwards.
 */
package mobi.torvarix.protogen.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mobi.torvarix.protogen.framework.example.Example;
import mobi.torvarix.protogen.framework.example.Example.Hello;
import mobi.torvarix.protogen.framework.example.Example.HelloClient;
import mobi.torvarix.protogen.framework.example.Example.HelloServer;

public class ConnectionTest
{
    Properties config;
    HelloServer server;
    HelloClient client;

    @Before
    public void start() throws Exception {
        // A reconnect delay of 200 keeps the reconnect test short.
        config = Example.config(200);
        server = new HelloServer("example.server", config);
        client = new HelloClient();
        client.init("example.client", config);
        // The client's onConnect releases a permit, so this waits for its first connection before
        // any test sends.
        assertTrue(client.connects.tryAcquire(5, TimeUnit.SECONDS));
    }

    @After
    public void stop() {
        server.shutdown();
        client.shutdown();
    }

    /**
     * Sends a request with count 21 and checks the answer: the same sequence number, the greeting,
     * and 42, twice the count. It returns the request so callers can see the sequence number that
     * send left in it.
     */
    Hello ask(String name, int seqNum) throws Exception {
        Hello request = new Hello(Hello.REQUEST, seqNum, name, 21);
        client.send(request);
        Hello answer = client.answers.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer for " + name, answer);
        assertEquals(request.getSeqNum(), answer.getSeqNum());
        assertEquals("Hello, " + name, answer.name);
        assertEquals(42, answer.count);
        return request;
    }

    /**
     * A send on a connection that has ended is expected to throw IOException.
     */
    static void assertSendFails(Connection con) {
        try {
            con.send(new Hello(Hello.REQUEST, 0, "nobody", 1));
            fail("sent on closed " + con.getName());
        } catch (IOException expected) {
        }
    }

    @Test
    public void requestIsAnsweredAndConnectionRegisteredByName() throws Exception {
        // A request created with sequence number 0 is expected to get a nonzero one, while 777 is
        // kept as given.
        assertTrue(ask("bob", 0).getSeqNum() != 0);
        assertEquals(777, ask("bob", 777).getSeqNum());
        // The server connection renamed itself to the name in the request.
        assertEquals("bob", server.getConnection("bob").getName());
    }

    @Test
    public void zeroLengthFrameIsSkipped() throws Exception {
        Socket sock = new Socket("127.0.0.1", Integer.parseInt(config.getProperty("example.server.port")));
        try {
            // Four zero bytes make a frame whose length is 0; the server must pass over it and
            // still answer the frame that follows.
            sock.getOutputStream().write(new byte[4]);
            BufferWriter out = new BufferWriter();
            Example.frame(out, new Hello(Hello.REQUEST, 5, "eve", 1));
            out.writeBuffer(sock.getOutputStream());

            BufferReader in = new BufferReader();
            // Reads the answer's four-byte length, then exactly that many payload bytes, so
            // unframe sees one PDU.
            in.fillFully(sock.getInputStream(), 4);
            in.fillFully(sock.getInputStream(), in.removeInt());
            Hello answer = Example.unframe(in);
            assertEquals(5, answer.getSeqNum());
            assertEquals("Hello, eve", answer.name);
        } finally {
            sock.close();
        }
    }

    @Test
    public void clientReconnectsWhenServerDropsConnection() throws Exception {
        ask("carol", 0);
        // Ends the server side of carol's connection; when the client reconnects, its onConnect
        // releases another permit.
        server.getConnection("carol").shutdown();
        assertTrue(client.connects.tryAcquire(5, TimeUnit.SECONDS));
        ask("carol", 0);
    }

    @Test
    public void connectionEndsWhenClientLeaves() throws Exception {
        ask("dan", 0);
        ServerConnection con = server.getConnection("dan");
        final Throwable[] died = new Throwable[1];
        // The handler records any exception that ends the connection thread, so the test can tell
        // a quiet exit from a crash.
        con.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                died[0] = e;
            }
        });
        client.shutdown();
        client.join(5000);
        assertFalse(client.isAlive());
        con.join(5000);
        assertFalse(con.isAlive());
        assertNull(died[0]);
        // The ended connection is no longer registered under its name.
        assertNull(server.getConnection("dan"));
        assertSendFails(con);
        assertSendFails(client);
    }

    @Test
    public void shutdownEndsServerItsConnectionsAndClient() throws Exception {
        ask("dave", 0);
        ServerConnection con = server.getConnection("dave");
        // Shutting the server down is expected to end its connection threads as well as the server
        // thread.
        server.shutdown();
        con.join(5000);
        assertFalse(con.isAlive());
        server.join(5000);
        assertFalse(server.isAlive());
        client.shutdown();
        client.join(5000);
        assertFalse(client.isAlive());
    }
}
