/*
 * Plays both ends of the framework with one message type, Hello. encode and decode turn a Hello
 * into tagged length-value fields, frame and unframe wrap that payload with a four-byte length,
 * and the server and client connection classes plug those into the framework's onSend and
 * onReceive hooks. The server side answers each request with a greeting and twice the count, while
 * the client side puts every answer on a queue that tests and main poll. config picks a free
 * loopback port that both sides read under their prefixes.
 */
package mobi.torvarix.protogen.framework.example;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.BasicConfigurator;

import mobi.torvarix.protogen.framework.BufferReader;
import mobi.torvarix.protogen.framework.BufferWriter;
import mobi.torvarix.protogen.framework.ClientConnection;
import mobi.torvarix.protogen.framework.Connection;
import mobi.torvarix.protogen.framework.InvalidMessageTypeException;
import mobi.torvarix.protogen.framework.PDU;
import mobi.torvarix.protogen.framework.Server;
import mobi.torvarix.protogen.framework.ServerConnection;

/**
 * Plays the framework's caller, the generated code: a Hello PDU, a server whose
 * connections answer each request, and a client that sends a few requests.
 */
public class Example
{
    /**
     * Carries its message type in tag, REQUEST or ANSWER, plus three fields; the connection field
     * is only set and read through the PDU accessors.
     */
    public static class Hello implements PDU
    {
        public static final int REQUEST = 1;
        public static final int ANSWER = 2;

        int tag;
        int seqNum;
        public String name;
        public int count;
        Connection connection;

        public Hello() {}

        public Hello(int tag, int seqNum, String name, int count) {
            this.tag = tag;
            this.seqNum = seqNum;
            this.name = name;
            this.count = count;
        }

        /**
         * Writes the message type as a tag, then each field as its own tag followed by a
         * length-value pair: 1 for seqNum, 2 for name, 3 for count.
         */
        public void encode(BufferWriter buffer) {
            buffer.writeTag(tag);
            buffer.writeTag(1);
            buffer.writeIntLV(seqNum);
            buffer.writeTag(2);
            buffer.writeStringLV(name);
            buffer.writeTag(3);
            buffer.writeIntLV(count);
        }

        public void decode(BufferReader buffer) throws IOException {
            tag = buffer.readTag();
            // Only the two message types are accepted; anything else stops decoding before any
            // field is read.
            if (tag != REQUEST && tag != ANSWER) {
                throw new InvalidMessageTypeException("Unknown message type " + tag);
            }
            // Reads fields until the buffer is empty, so the buffer must hold exactly one payload;
            // fields may come in any order, and a repeated field keeps its last value.
            while (buffer.size() > 0) {
                switch (buffer.readTag()) {
                case 1: seqNum = buffer.readIntLV(); break;
                case 2: name = buffer.readStringLV(); break;
                case 3: count = buffer.readIntLV(); break;
                // An unknown field tag is skipped by reading its length and dropping that many
                // bytes, so the fields after it still decode.
                default: buffer.removeBytes(buffer.readLength());
                }
            }
        }

        public int getSeqNum() { return seqNum; }
        public void setSeqNum(int seqNum) { this.seqNum = seqNum; }
        /**
         * Overwrites seqNum with the next value of seqGenerator and returns it.
         */
        public int assignSeqNum() { return seqNum = seqGenerator.incrementAndGet(); }
        public Connection getConnection() { return connection; }
        public void setConnection(Connection connection) { this.connection = connection; }
        public int getTag() { return tag; }

        public String toString() {
            return "#" + seqNum + " " + name + " x" + count;
        }
    }

    /** Frames a PDU into an empty buffer as the connections read it: a 4-byte length, then the payload. */
    public static void frame(BufferWriter buffer, PDU pdu) throws IOException {
        // Reserves four bytes for the frame length; the buffer must start empty for the offsets
        // below to hold.
        buffer.appendInt(0);
        pdu.encode(buffer);
        // Patches the payload length, the size minus the four reserved bytes, into the length
        // field starting at position 1, the place BufferTest also patches after a one-byte tag.
        // With byte 0 still zero, the frame begins with a four-byte length, which is how
        // ConnectionTest reads it with removeInt. A 20-byte payload gives size 24 and length 20.
        buffer.replaceLength(buffer.size() - 4, 1);
    }

    /**
     * Decodes one Hello from a buffer holding only its payload.
     */
    public static Hello unframe(BufferReader buffer) throws IOException {
        Hello hello = new Hello();
        hello.decode(buffer);
        return hello;
    }

    /** Greets by name, answering with twice the count, and registers the connection under that name. */
    public static class HelloServerConnection extends ServerConnection
    {
        protected void onSend(BufferWriter buffer, PDU pdu) throws IOException {
            frame(buffer, pdu);
        }

        protected PDU onReceive(BufferReader buffer) throws IOException {
            return unframe(buffer);
        }

        /**
         * Registers the connection under the request's name whenever the name differs, then
         * answers with the same sequence number so the client can match the answer to its request;
         * if the send fails, the connection is closed.
         */
        protected void handle(PDU pdu) {
            Hello request = (Hello) pdu;
            if (!getName().equals(request.name)) {
                rename(request.name);
            }
            try {
                send(new Hello(Hello.ANSWER, request.seqNum, "Hello, " + request.name, request.count * 2));
            } catch (IOException e) {
                close();
            }
        }
    }

    public static class HelloServer extends Server<HelloServerConnection>
    {
        public HelloServer(String configPrefix, Properties config) throws IOException {
            super(configPrefix, config);
        }

        /**
         * Called for each accepted socket, giving each one its own connection object.
         */
        protected HelloServerConnection onAccept() {
            return new HelloServerConnection();
        }
    }

    public static class HelloClient extends ClientConnection
    {
        /**
         * Released once per connection, including each reconnect, so a caller can wait for the
         * first connect and for later ones.
         */
        public final Semaphore connects = new Semaphore(0);
        public final BlockingQueue<Hello> answers = new LinkedBlockingQueue<Hello>();

        protected void onConnect() {
            connects.release();
        }

        protected void onSend(BufferWriter buffer, PDU pdu) throws IOException {
            frame(buffer, pdu);
        }

        protected PDU onReceive(BufferReader buffer) throws IOException {
            return unframe(buffer);
        }

        protected void handle(PDU pdu) {
            // Queues every answer for a caller to poll.
            answers.add((Hello) pdu);
        }
    }

    /** Settings for a server "example.server" and a client "example.client" on a free port of 127.0.0.1. */
    public static Properties config(long reconnectDelay) throws IOException {
        // Port 0 lets the system choose a free port; the probe is closed so the server can then
        // bind that same port.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String port = String.valueOf(probe.getLocalPort());
        probe.close();
        Properties config = new Properties();
        for (String prefix : new String[] {"example.server", "example.client"}) {
            config.setProperty(prefix + ".host", "127.0.0.1");
            config.setProperty(prefix + ".port", port);
        }
        // Only the client gets a reconnect delay.
        config.setProperty("example.client.reconnectDelay", String.valueOf(reconnectDelay));
        return config;
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Properties config = config(500);
        HelloServer server = new HelloServer("example.server", config);
        HelloClient client = new HelloClient();
        client.init("example.client", config);
        // Waits up to five seconds for the first connection before sending.
        if (!client.connects.tryAcquire(5, TimeUnit.SECONDS)) {
            throw new IOException("Client did not connect");
        }
        for (int i = 1; i <= 3; i++) {
            // Counts 1 to 3, so the answers carry counts 2, 4 and 6.
            client.send(new Hello(Hello.REQUEST, 0, "alice", i));
        }
        for (int i = 1; i <= 3; i++) {
            // poll returns null after five seconds without an answer, and that null is printed as
            // is.
            System.out.println("Answer " + client.answers.poll(5, TimeUnit.SECONDS));
        }
        client.shutdown();
        server.shutdown();
    }
}
