/*
 * Checks streams and TLS. serveTunnel registers a handler that creates a server stream and replies
 * with its tunid. On a new thread the handler waits for a client, reads once, queues what it read
 * and writes it back prefixed with "re:". throughTunnel makes that call, opens a client stream
 * with the tunid, writes "hello" and checks both the echo and what the server read. tls runs the
 * same steps over a TLS connection, with key and trust stores loaded from test resources.
 */
package com.miririo.vsoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class StreamTlsTest extends VsoaTestBase {

    /**
     * Made once with:
     * keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=localhost"
     *   -keystore server.jks -storetype JKS -storepass changeit -keypass changeit
     * keytool -exportcert -alias server -keystore server.jks -storepass changeit -file server.cer
     * keytool -importcert -noprompt -alias server -file server.cer -keystore trust.jks -storetype JKS
     *   -storepass changeit
     */
    static String store(String name) {
        // The store is found at the class path root, and its file path is what TlsOption is given.
        return StreamTlsTest.class.getResource("/" + name).getPath();
    }

    /** Opens a stream for each call, hands its tunid back in the reply and echoes what it reads. */
    static void serveTunnel(Server server, BlockingQueue<String> read) {
        server.on("/tunnel", new CBOnCall() {
            @Override
            public boolean Callback(String url, Server.CliHandle cid, Request request, Payload payload) {
                // The stream is created before the reply so that its tunid can be sent in the
                // reply. The stream's own work happens on the new thread, which keeps the handler
                // from blocking.
                Stream stream = server.createStream(TIMEOUT);
                new Thread(() -> {
                    if (stream.waitForConnect()) {
                        byte[] in = stream.read();
                        read.add(new String(in));
                        stream.write(("re:" + new String(in)).getBytes());
                    }
                    // The stream is closed whether or not a client connected.
                    stream.close();
                }).start();
                return cid.reply(0, request.seqno, new Payload(Integer.toString(stream.getTunid()), null));
            }
        });
    }

    static void throughTunnel(Client client, BlockingQueue<String> read) throws Exception {
        Results results = new Results();
        assertTrue(client.call("/tunnel", 0, null, results, TIMEOUT));
        // The reply's param carries the tunid as decimal text.
        int tunid = Integer.parseInt(results.take().payload.param);
        Stream stream = client.createStream(tunid, TIMEOUT);
        assertNotNull(stream);
        // write returns the number of bytes written, 5 for "hello".
        assertEquals(5, stream.write("hello".getBytes()));
        assertEquals("re:hello", new String(stream.read()));
        // The server thread queued what it read, which shows the bytes travelled through the
        // stream and not through the call.
        assertEquals("hello", poll(read));
        stream.close();
    }

    @Test
    public void stream() throws Exception {
        Srv server = startServer(null);
        BlockingQueue<String> read = new LinkedBlockingQueue<>();
        serveTunnel(server, read);
        throughTunnel(connect(server), read);
    }

    @Test
    public void streamWithoutClientTimesOut() throws Exception {
        Srv server = startServer(null);
        // With a 20 ms timeout and no client, every waitForConnect returns false.
        Stream stream = server.createStream(20);
        long files = openFiles();
        for (int i = 0; i < 10; i++)
            assertFalse(stream.waitForConnect());
        assertTrue("each wait closes its selector", openFiles() - files < 10);
        stream.close();
    }

    @Test
    public void tls() throws Exception {
        // The arguments name the key alias, the key store, and the store and key passwords.
        TlsOption serverTls = new TlsOption("server", store("server.jks"), "changeit", "changeit");
        Srv server = startServer(new ServerOption("secure", null), serverTls);
        // getTls hands back the very TlsOption given to start.
        assertSame(serverTls, server.getTls());
        server.on("/echo", ServerClientTest.ECHO);
        BlockingQueue<String> read = new LinkedBlockingQueue<>();
        serveTunnel(server, read);

        Srv refused = new Srv(new ServerOption("secure", null));
        servers.add(refused);
        // A wrong store password makes start return false rather than throw.
        assertFalse("a key store that does not load", refused.start(new InetSocketAddress("127.0.0.1", 0),
                new TlsOption("server", store("server.jks"), "wrong", "changeit")));

        // a trust store that does not load trusts nothing, not even what the platform trusts
        System.setProperty("javax.net.ssl.trustStore", store("trust.jks"));
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            // The system properties name a store that would load. The client's own option, with a
            // wrong password, must still make connect fail.
            assertFalse(client(new ClientOption(null)).connect(url(server), new TlsOption("client", store("trust.jks"), "wrong"), TIMEOUT));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }

        TlsOption clientTls = new TlsOption("client", store("trust.jks"), "changeit");
        Cli client = client(new ClientOption(null));
        // With the matching trust store the handshake succeeds, and the info string arrives as it
        // does over plain TCP.
        assertTrue(client.connect(url(server), clientTls, TIMEOUT));
        assertEquals("secure", client.info);
        assertSame(clientTls, client.getTls());

        Results results = new Results();
        assertTrue(client.call("/echo", 1, new Payload("tls", null), results, TIMEOUT));
        assertEquals("/echo /echo 1 tls", results.take().payload.param);
        throughTunnel(client, read);
    }
}
