/*
 * Shared fixtures for the tests. Srv and Cli override the library's callbacks to push what they
 * see into blocking queues. Results turns call, ping and subscribe callbacks into queued Result
 * objects. The helpers start servers on free loopback ports and create clients, keeping each one
 * in a list that closeAll empties after every test, clients first. Tests read the queues with
 * poll, which returns null after TIMEOUT ms, or with take, which fails the test instead.
 */
package com.miririo.vsoa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * Servers and clients as a user joins them, recording what their on… methods see.
 */
public abstract class VsoaTestBase {
    /**
     * Milliseconds, used both as the timeout handed to connect and call and as the wait on every
     * queue.
     */
    static final int TIMEOUT = 3000;

    /**
     * Filled by startServer and client. Tests that build a server directly add it here so that
     * closeAll reaches it.
     */
    final List<Server> servers = new ArrayList<>();
    final List<Client> clients = new ArrayList<>();

    static class Srv extends Server {
        /**
         * onClient puts each handle in joined on connect and in left on disconnect, so tests can
         * compare the two with assertSame.
         */
        final BlockingQueue<Server.CliHandle> joined = new LinkedBlockingQueue<>();
        final BlockingQueue<Server.CliHandle> left = new LinkedBlockingQueue<>();
        /**
         * Each entry is one line such as "data /d tcp false", which tests compare as a whole
         * string.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        Srv(ServerOption option) throws Exception {
            super(option);
        }

        @Override
        public void onClient(CliHandle client, boolean connected) {
            (connected ? joined : left).add(client);
        }

        @Override
        public void onData(CliHandle client, String path, Payload payload, boolean quick) {
            events.add("data " + path + " " + payload.param + " " + quick);
        }

        @Override
        public void onSubscribe(String[] topics) {
            events.add("sub " + String.join(",", topics));
        }

        @Override
        public void onUnsubscribe(String[] topics) {
            events.add("unsub " + String.join(",", topics));
        }
    }

    static class Cli extends Client {
        final BlockingQueue<Error> errors = new LinkedBlockingQueue<>();
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * volatile so a value set in onConnected is seen by the test thread that reads it after
         * connect returns.
         */
        volatile String info;

        Cli(ClientOption option) {
            super(option);
        }

        @Override
        protected void onError(Error error) {
            errors.add(error);
        }

        @Override
        protected void onConnected(String param) {
            info = param;
        }

        @Override
        protected void onMessage(String path, Payload msg, boolean quick) {
            events.add("message " + path + " " + msg.param + " " + quick);
        }

        @Override
        protected void onDatagram(String path, Payload payload, boolean quick) {
            events.add("datagram " + path + " " + payload.param + " " + quick);
        }

        @Override
        protected void onSubscribe(String[] paths) {
            events.add("sub " + String.join(",", paths));
        }

        @Override
        protected void onUnsubscribe(String[] paths) {
            events.add("unsub " + String.join(",", paths));
        }
    }

    /** What a CBCall, CBPing or CBSubscribe was handed. */
    static class Result {
        Error error;
        Payload payload;
        int code;
    }

    /**
     * Ping and subscribe callbacks are routed into the same queue with a null payload and code 0,
     * so one Results collects mixed results in arrival order.
     */
    static class Results extends CBCall {
        final BlockingQueue<Result> queue = new LinkedBlockingQueue<>();

        @Override
        public void callback(Error error, Payload payload, int code) {
            Result r = new Result();
            r.error = error;
            r.payload = payload;
            r.code = code;
            queue.add(r);
        }

        CBPing ping() {
            return new CBPing() {
                @Override
                public void callback(Error error) {
                    Results.this.callback(error, null, 0);
                }
            };
        }

        CBSubscribe subscription() {
            return new CBSubscribe() {
                @Override
                public void callback(Error error) {
                    Results.this.callback(error, null, 0);
                }
            };
        }

        Result take() throws InterruptedException {
            return take(TIMEOUT);
        }

        Result take(int ms) throws InterruptedException {
            // take fails the test with "no callback" when nothing arrives in time, unlike poll,
            // which returns null.
            Result r = queue.poll(ms, TimeUnit.MILLISECONDS);
            assertNotNull("no callback", r);
            return r;
        }
    }

    Srv startServer(ServerOption option, TlsOption tls) throws Exception {
        Srv server = new Srv(option);
        servers.add(server);
        // Binding port 0 picks a free port, and url reads it back through address().
        assertTrue(server.start(new InetSocketAddress("127.0.0.1", 0), tls));
        return server;
    }

    Srv startServer(String passwd) throws Exception {
        // Every plain server sends "info" as its info string, which tests compare with the
        // client's info.
        return startServer(new ServerOption("info", passwd), null);
    }

    static String url(Server server) {
        return "vsoa://127.0.0.1:" + server.address().getPort();
    }

    Cli client(ClientOption option) {
        Cli client = new Cli(option);
        clients.add(client);
        return client;
    }

    Cli connect(Server server) {
        Cli client = client(new ClientOption(null));
        assertTrue(client.connect(url(server), null, TIMEOUT));
        return client;
    }

    static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        // Returns null once TIMEOUT ms pass with nothing queued, leaving the check to the caller.
        return queue.poll(TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /** The descriptors this process holds open. */
    static long openFiles() {
        // The cast needs a JVM whose operating system bean is the Unix one. Tests compare counts
        // before and after a loop to see whether descriptors are kept open.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    @After
    public void closeAll() {
        // Clients are closed before servers.
        for (Client client : clients)
            client.close();
        for (Server server : servers)
            server.close();
    }
}
