/*
 * Exercises servers and clients over loopback TCP through the Srv and Cli subclasses, whose queues
 * record joins, leaves, errors and events. Most tests start a server on a free port, connect
 * clients, act on one side, and then poll the other side's queue, each poll waiting up to TIMEOUT
 * ms. Call, ping and subscribe results go to a Results object, which queues them for the test
 * thread to take in arrival order. Every server and client made through startServer and client is
 * closed after each test.
 */
package com.miririo.vsoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ServerClientTest extends VsoaTestBase {

    /** Replies with the request's method, param and data, and the path it was served under. */
    static final CBOnCall ECHO = new CBOnCall() {
        @Override
        public boolean Callback(String url, Server.CliHandle cid, Request request, Payload payload) {
            // url is the path the handler was registered under and request.url is the path that
            // was called. They differ for a prefix handler, and the trailing 7 is the code the
            // caller receives.
            String param = url + " " + request.url + " " + request.method + " " + payload.param;
            return cid.reply(0, request.seqno, new Payload(param, payload.data), 7);
        }
    };

    @Test
    public void serveAndConnect() throws Exception {
        Srv server = startServer(null);
        assertEquals("info", server.getInfo());
        assertNull(server.getTls());
        assertEquals("127.0.0.1", server.address().getHostString());

        Cli client = client(new ClientOption(null));
        // connect accepts a path after host and port. The server's info string arrives through
        // onConnected.
        assertTrue(client.connect(url(server) + "/some/path", null, TIMEOUT));
        assertEquals("info", client.info);
        assertNotNull(poll(server.joined));
        assertTrue(client.isConnected());
        assertEquals("127.0.0.1", client.getPeerName());
        assertNull(client.getTls());
        // A second connect on a connected client returns false and leaves the first connection
        // standing.
        assertFalse("a connected client does not connect again", client.connect(url(server), null, TIMEOUT));

        Cli byName = client(new ClientOption(null));
        assertTrue(byName.connect("vsoa://localhost:" + server.address().getPort(), null, TIMEOUT));
        Cli byAddress = client(new ClientOption(null));
        assertTrue(byAddress.connect(server.address(), null, TIMEOUT));
        // The first client's join was taken above, so these two polls take the joins of byName and
        // byAddress.
        assertNotNull(poll(server.joined));
        assertNotNull(poll(server.joined));
        assertEquals(3, server.count());

        client.close();
        assertFalse(client.isConnected());
        assertNotNull(poll(server.left));
        server.close();
        // After close, address returns null and count drops to 0.
        assertNull(server.address());
        assertEquals(0, server.count());

        Srv v6 = new Srv(new ServerOption("six", null));
        servers.add(v6);
        // An IPv6 loopback server, whose address goes in square brackets in the client's URL.
        assertTrue(v6.start(new InetSocketAddress("::1", 0), null));
        Cli c6 = client(new ClientOption(null));
        assertTrue(c6.connect("vsoa://[::1]:" + v6.address().getPort(), null, TIMEOUT));
        assertEquals("six", c6.info);
    }

    @Test
    public void password() throws Exception {
        Srv server = startServer("secret");
        assertTrue(client(new ClientOption("secret")).connect(url(server), null, TIMEOUT));

        // A wrong password and no password are both refused. connect returns false and onError
        // gets an error with status 1.
        for (String wrong : new String[] { "other", null }) {
            Cli client = client(new ClientOption(wrong));
            assertFalse(client.connect(url(server), null, TIMEOUT));
            Error error = poll(client.errors);
            assertEquals(1, error.status);
            assertFalse(client.isConnected());
        }
        // Only the client that gave the right password is counted.
        assertEquals(1, server.count());
    }

    @Test
    public void call() throws Exception {
        Srv server = startServer(null);
        server.on("/echo", ECHO);
        Cli client = connect(server);

        Results results = new Results();
        assertTrue(client.call("/echo", Request.VSOA_METHOD_SET, new Payload("p", new byte[] { 1, 2, 3 }), results, TIMEOUT));
        Result r = results.take();
        assertNull(r.error);
        // The echo shows VSOA_METHOD_SET arriving as method 1. The call below shows GET as 0 and a
        // null payload as a null param.
        assertEquals("/echo /echo 1 p", r.payload.param);
        assertEquals(3, r.payload.data.length);
        assertEquals("the reply's code comes with the ACK flag", 7, r.code);

        assertTrue(client.call("/echo", Request.VSOA_METHOD_GET, null, results, TIMEOUT));
        assertEquals("/echo /echo 0 null", results.take().payload.param);
    }

    @Test
    public void callErrors() throws Exception {
        Srv server = startServer(null);
        // A path with a trailing slash serves the paths below it, so "/a/b/c" is handled with url
        // "/a/".
        server.on("/a/", ECHO);
        server.on("/no", new CBOnCall() {
            @Override
            public boolean Callback(String url, Server.CliHandle cid, Request request, Payload payload) {
                return false;
            }
        });
        server.on("/silent", new CBOnCall() {
            @Override
            public boolean Callback(String url, Server.CliHandle cid, Request request, Payload payload) {
                return true;
            }
        });
        Cli client = connect(server);
        Results results = new Results();

        assertTrue(client.call("/a/b/c", 0, new Payload("x", null), results, TIMEOUT));
        assertEquals("/a/ /a/b/c 0 x", results.take().payload.param);

        // An unregistered path and a handler that returns false both reach the callback as error
        // status 3.
        for (String path : new String[] { "/missing", "/no" }) {
            assertTrue(client.call(path, 0, null, results, TIMEOUT));
            Result r = results.take();
            assertEquals(path, 3, r.error.status);
        }

        // A path without a leading slash makes call return false at once.
        assertFalse(client.call("relative", 0, null, results, TIMEOUT));

        // A handler that returns true but never replies leaves the call pending. After 300 ms the
        // callback gets "no responding".
        assertTrue(client.call("/silent", 0, null, results, 300));
        assertEquals("no responding", results.take().error.message);

        // The 60-second timeouts keep these calls pending, and the loop adds more until call
        // returns false.
        assertTrue(client.call("/silent", 0, null, results, 60000));
        // with every call id pending, call, ping and subscribe refuse and leave the client's lock free
        while (client.call("/silent", 0, null, results, 60000)) {
        }
        assertFalse(client.ping(results.ping(), TIMEOUT));
        assertFalse(client.subscribe("/t", results.subscription()));
        Thread closer = new Thread(client::close);
        closer.start();
        closer.join(TIMEOUT);
        assertFalse("another thread can close the client", closer.isAlive());
        // close must already have called back the pending calls, so a result arrives within 100
        // ms.
        assertEquals("close hands pending calls on", "no responding", results.take(100).error.message);
        // A closed client refuses new calls.
        assertFalse(client.call("/a/", 0, null, results, TIMEOUT));
    }

    @Test
    public void fetch() throws Exception {
        Srv server = startServer(null);
        server.on("/echo", ECHO);
        Results results = new Results();
        // fetch connects, makes one call and disconnects. The server sees the client leave, and
        // its count returns to 0.
        assertTrue(Client.fetch(url(server) + "/echo", new ClientOption(null), null, 1, new Payload("f", null), results, TIMEOUT));
        assertEquals("/echo /echo 1 f", results.take().payload.param);
        assertNotNull(poll(server.left));
        assertEquals(0, server.count());
    }

    @Test
    public void subscribeAndPublish() throws Exception {
        Srv server = startServer(null);
        Cli client = connect(server);
        Results results = new Results();

        assertTrue(client.subscribe("/t", results.subscription()));
        assertNull(results.take().error);
        // One subscribe is seen on both sides, through the client's onSubscribe and the server's
        // onSubscribe.
        assertEquals("sub /t", poll(client.events));
        assertEquals("sub /t", poll(server.events));
        assertTrue(server.isSubscribed("/t"));
        assertFalse(server.isSubscribed("/u"));

        // Publishing a topic nobody subscribed to still returns true. The isEmpty check at the end
        // shows nothing reached the client.
        assertTrue(server.publish("/u", new Payload("no", null)));
        assertTrue(server.publish("/t", new Payload("tcp", null)));
        assertEquals("message /t tcp false", poll(client.events));
        // The extra true sends the message quick, and it arrives with quick true. The plain
        // overload arrives with false.
        assertTrue(server.publish("/t", new Payload("udp", null), true));
        assertEquals("message /t udp true", poll(client.events));
        assertTrue(client.events.isEmpty());
    }

    @Test
    public void subscriptionRules() throws Exception {
        Srv server = startServer(null);
        Cli client = connect(server);
        Results results = new Results();

        // Several topics can go in one subscribe, and both sides report them joined in order.
        assertTrue(client.subscribe(new String[] { "/x", "/tree/" }, results.subscription()));
        assertNull(results.take().error);
        assertEquals("sub /x,/tree/", poll(server.events));
        assertEquals("sub /x,/tree/", poll(client.events));
        // A topic ending in a slash covers the paths below it and the same path without the slash,
        // but not a longer name that merely shares the letters.
        assertTrue(server.isSubscribed("/tree/leaf"));
        assertTrue(server.isSubscribed("/tree"));
        assertFalse(server.isSubscribed("/treetop"));

        server.publish("/tree/leaf", new Payload("leaf", null));
        assertEquals("message /tree/leaf leaf false", poll(client.events));

        // Of /x and /y, only /x was subscribed, and only /x reaches the server's onUnsubscribe.
        assertTrue(client.unsubscribe(new String[] { "/x", "/y" }, results.subscription()));
        assertNull(results.take().error);
        assertEquals("unsub /x", poll(server.events));
        assertFalse(server.isSubscribed("/x"));
        assertTrue(client.unsubscribe("/tree/", results.subscription()));
        assertNull(results.take().error);
        assertFalse(server.isSubscribed("/tree/leaf"));

        // A topic without a leading slash makes subscribe return false.
        assertFalse(client.subscribe("nopath", null));
    }

    @Test
    public void datagrams() throws Exception {
        Srv server = startServer(null);
        Cli client = connect(server);
        // The handle is the server's side of this client, used below to send datagrams to it.
        Server.CliHandle handle = poll(server.joined);

        assertTrue(client.datagram("/d", new Payload("tcp", null)));
        assertEquals("data /d tcp false", poll(server.events));
        assertTrue(client.datagram("/d", new Payload("udp", null), true));
        assertEquals("data /d udp true", poll(server.events));

        assertTrue(handle.datagram("/c", new Payload("tcp", null)));
        assertEquals("datagram /c tcp false", poll(client.events));
        assertTrue(handle.datagram("/c", new Payload("udp", null), true));
        assertEquals("datagram /c udp true", poll(client.events));

        // a client that logs in and reads nothing: once a send to it fails, it is gone
        try (Socket raw = new Socket("127.0.0.1", server.address().getPort())) {
            // A frame of kind 0 with no name or payload is enough for the server to report this
            // socket as joined.
            raw.getOutputStream().write(ProtocolTest.frame(0, 1, null, null, null));
            Server.CliHandle stuck = poll(server.joined);
            // Up to 5000 datagrams of 60000 bytes are sent. The socket is never read, so sending
            // eventually fails, datagram returns false and the loop ends.
            for (int i = 0; i < 5000 && stuck.datagram("/big", new Payload(null, new byte[60000])); i++) {
            }
            assertSame(stuck, poll(server.left));
            // Only the client made by connect remains counted.
            assertEquals(1, server.count());
        }
    }

    @Test
    public void ping() throws Exception {
        Results results = new Results();
        Cli idle = client(new ClientOption(null));
        // ping on a client that never connected returns false and still calls back with "no
        // connection".
        assertFalse(idle.ping(results.ping(), TIMEOUT));
        assertEquals("no connection", results.take().error.message);

        CountDownLatch release = new CountDownLatch(1);
        Srv server = new Srv(new ServerOption("info", null)) {
            @Override
            public void onData(CliHandle client, String path, Payload payload, boolean quick) {
                try {
                    release.await(); // holds the server's reader, so pings go unanswered
                } catch (InterruptedException e) {
                }
            }
        };
        servers.add(server);
        server.start(new InetSocketAddress("127.0.0.1", 0), null);
        Cli client = client(new ClientOption(null, 200, 100, 2));
        assertTrue(client.connect(url(server), null, TIMEOUT));
        assertTrue(client.ping(results.ping(), TIMEOUT));
        assertNull(results.take().error);

        // The datagram reaches onData, which blocks until release. Pings then go unanswered until
        // the client reports "no responding" through onError.
        client.datagram("/block", new Payload("", null));
        try {
            assertEquals("no responding", poll(client.errors).message);
        } finally {
            // Counting down in finally frees the server's blocked reader even when the assertion
            // fails, so the server can still be closed.
            release.countDown();
        }
    }

    @Test
    public void priority() throws Exception {
        Srv server = startServer(null);
        Cli client = client(new ClientOption(null, false, 1)); // one thread: frames in order
        assertTrue(client.connect(url(server), null, TIMEOUT));
        Server.CliHandle handle = poll(server.joined);
        // Reflection reaches the private tcpChannel so the test can read the socket's IP_TOS,
        // which starts at 0.
        Field field = Client.class.getDeclaredField("tcpChannel");
        field.setAccessible(true);
        SocketChannel socket = (SocketChannel) field.get(client);
        assertEquals(0, (int) socket.getOption(StandardSocketOptions.IP_TOS));

        // 8 and -1 are refused, while 5 is accepted and read back through getPriority.
        assertFalse(handle.priority(8));
        assertFalse(handle.priority(-1));
        assertTrue(handle.priority(5));
        assertEquals(5, handle.getPriority());
        // the client applies it when the QoS message comes; a ping's reply comes after it
        Results results = new Results();
        client.ping(results.ping(), TIMEOUT);
        results.take();
        // Only a nonzero IP_TOS is checked, not how 5 maps onto it.
        assertTrue((int) socket.getOption(StandardSocketOptions.IP_TOS) != 0);

        // changing the priority while publishing: neither waits on the other for ever
        Thread changer = new Thread(() -> {
            for (int i = 0; i < 2000; i++)
                handle.priority(1 + i % 2);
        });
        Thread publisher = new Thread(() -> {
            for (int i = 0; i < 2000; i++)
                server.publish("/t", new Payload("p", null));
        });
        // Daemon threads cannot keep the JVM alive if the two lock each other for ever.
        changer.setDaemon(true);
        publisher.setDaemon(true);
        changer.start();
        publisher.start();
        changer.join(TIMEOUT);
        publisher.join(TIMEOUT);
        if (changer.isAlive() || publisher.isAlive()) {
            servers.clear(); // its lock is held for ever: closing it would wait too
            fail("priority and publish deadlock");
        }
    }

    @Test
    public void clientHandles() throws Exception {
        Srv server = startServer(null);
        Cli client = connect(server);
        Results results = new Results();
        client.subscribe("/t", results.subscription());
        results.take();
        Server.CliHandle handle = poll(server.joined);

        // A freshly connected client counts as authed.
        assertTrue(handle.getAuthed());
        handle.setKeepAlive(true);
        handle.setTimeout(500);
        server.sendTimeout(500);
        // Clearing authed takes the client out of publishing, so isSubscribed turns false even
        // though the subscription was made.
        assertTrue(handle.setAuthed(false));
        assertFalse(handle.getAuthed());
        assertFalse("an unauthed client gets no publish", server.isSubscribed("/t"));

        // A close from the server's side reaches the client as an onError "closed" and the
        // server's onClient as a leave with the same handle.
        handle.close();
        assertEquals("closed", poll(client.errors).message);
        assertFalse(client.isConnected());
        assertSame(handle, poll(server.left));
        assertEquals(0, server.count());
    }

    @Test
    public void connectionWithoutLoginIsClosed() throws Exception {
        Srv server = startServer(null);
        // The raw socket never logs in. read blocks until the server closes it and then returns
        // -1, and the eight-second timeout bounds the wait.
        try (Socket raw = new Socket("127.0.0.1", server.address().getPort())) {
            raw.setSoTimeout(8000);
            InputStream in = raw.getInputStream();
            long start = System.nanoTime();
            assertEquals(-1, in.read());
            // The close comes more than four seconds after connecting, so it is a timeout on the
            // missing login and not an immediate refusal.
            assertTrue(System.nanoTime() - start > TimeUnit.SECONDS.toNanos(4));
        }
        assertEquals(0, server.count());
    }

    @Test
    public void options() throws Exception {
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        // With the third argument true, four slow calls sent together must never overlap, so the
        // most ever running at once stays 1.
        Srv synced = startServer(new ServerOption("info", null, true, 4), null);
        synced.on("/slow", new CBOnCall() {
            @Override
            public boolean Callback(String url, Server.CliHandle cid, Request request, Payload payload) {
                // most keeps the highest count of handlers that were running at the same moment.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                running.decrementAndGet();
                return cid.reply(0, request.seqno, null);
            }
        });
        Cli client = connect(synced);
        Results results = new Results();
        for (int i = 0; i < 4; i++)
            client.call("/slow", 0, null, results, TIMEOUT);
        for (int i = 0; i < 4; i++)
            assertNull(results.take().error);
        assertEquals("syncCB runs one callback at a time", 1, most.get());

        CyclicBarrier both = new CyclicBarrier(2);
        // With false and 2, both /meet handlers must be inside await at once. Otherwise the
        // barrier times out, the handler returns false, and the call reports an error.
        Srv pooled = startServer(new ServerOption("info", null, false, 2), null);
        pooled.on("/meet", new CBOnCall() {
            @Override
            public boolean Callback(String url, Server.CliHandle cid, Request request, Payload payload) {
                try {
                    both.await(TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    return false;
                }
                return cid.reply(0, request.seqno, null);
            }
        });
        Cli second = client(new ClientOption(null, true, 2));
        assertTrue(second.connect(url(pooled), null, TIMEOUT));
        second.call("/meet", 0, null, results, TIMEOUT);
        second.call("/meet", 0, null, results, TIMEOUT);
        assertNull("a pool of two runs two handlers at once", results.take().error);
        assertNull(results.take().error);
    }
}
