/*
 * Runs a VSOA server with a TCP listener, optionally wrapped in TLS, and a UDP socket on the same
 * bind address, each served by its own thread. The accept thread uses one selector for the
 * listener and every client channel. It feeds the bytes it reads into each client's own packet
 * decoder and passes each decoded packet to CliHandle.onRecv. onRecv handles login, subscriptions,
 * pings and datagrams, and hands calls to call(), which runs the registered handler for the path
 * or a parent path on a thread pool. publish sends to subscribed clients over TCP or UDP. The
 * server lock guards the client collections, and each client's lock guards its write packet and
 * state.
 */
package com.miririo.vsoa;

import tlschannel.NeedsReadException;
import tlschannel.NeedsWriteException;
import tlschannel.ServerTlsChannel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;

public class Server {
    /**
     * Delay after accept before the client's idle timer closes it. The login case of onRecv
     * cancels the timer, so a client must log in within this time.
     */
    private static final int   AUTH_TIMEOUT_MS    = 5000;
    /**
     * Initial value of timeout, which each new CliHandle copies and sets as its socket read
     * timeout in milliseconds.
     */
    private static final int   DEFAULT_TIMEOUT    = 100;

    /**
     * Supplies passwd for the login check, info for the login reply and poolSize for the call
     * executor. It also supplies syncCB, which makes each application callback run synchronized on
     * this server so callbacks do not run at the same time.
     */
    ServerOption options;

    private SocketAddress          bindAddress;
    private TlsOption              tls;
    private SSLContext             sslContext;

    private Selector               selector;
    private ServerSocketChannel    serverChannel;
    private Thread                 acceptThread;
    private Thread                 datagramThread;
    /**
     * Shared by all TCP reads, which happen only on the accept thread. readChannel copies out the
     * bytes read before the next iteration clears it.
     */
    private ByteBuffer             readBuffer;
    /**
     * Set true just before the threads start and false in close. Both loops and most public
     * methods test it.
     */
    private boolean                running;
    /**
     * Reentrant so that acceptClient, which holds it, can call nextClientId and findClient, which
     * take it again. It guards the client list and iteration over clientsByChannel.
     */
    private ReentrantLock          lock;
    private ExecutorService        executor;
    private DatagramSocket         datagramSocket;
    /**
     * Keyed by the channel that readChannel reads from: the TLS wrapper when tls is set, otherwise
     * the raw SocketChannel.
     */
    private Map<ByteChannel, CliHandle> clientsByChannel;   // for decoding
    /**
     * publish walks this list in order, and setPriority reorders it.
     */
    private List<CliHandle>        clients;                 // for traversing
    /**
     * Maps a path to its handler and is filled by on(). It is concurrent because on() takes no
     * lock while the accept thread looks up paths in call.
     */
    private Map<String, CBOnCall>   services;
    /**
     * Counter behind nextClientId. It only grows, and nextClientId skips any id still in use.
     */
    private int                    nextId;
    private int                    timeout = DEFAULT_TIMEOUT;

    /**
     * Only stores the options and creates the service map; nothing is opened until start.
     */
    public Server(ServerOption option) throws Exception {
        if (option == null) {
            throw new Exception("Invalid param!");
        }

        options = option;
        running = false;
        services = new ConcurrentHashMap<>();
    }

    // ========================================================
    // base functions

    public boolean start(SocketAddress address, TlsOption option) {
        // Rejects a null address or a second start. On success, the TLS context when requested,
        // the selector, listener, UDP socket, pool and both threads all exist.
        if (address == null) {
            Console.print("Invalid param!");
            return false;
        }

        if (running) {
            Console.print("Server already started!");
            return false;
        }

        bindAddress = address;
        tls = option;

        // A non-null TlsOption enables TLS with a TLSv1.2 context built from its key and trust
        // managers; wrapTls uses this context for each accepted channel.
        if (option != null) {
            try {
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(option.getKeyManagers(), option.getTrustManagers(), null);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return false;
            } catch (KeyManagementException e) {
                e.printStackTrace();
                return false;
            }
        }

        // The listener is non-blocking and registered for accepts. The UDP socket binds the same
        // address, so with port 0 the two may get different ports, which the login reply then
        // reports.
        try {
            selector = Selector.open();
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            serverChannel.socket().setReuseAddress(true);
            serverChannel.socket().bind(bindAddress);
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);

            // create udp socket
            datagramSocket = new DatagramSocket(bindAddress);
        } catch (Exception e) {
            // Closes whatever was opened before the failure. The UDP socket is created last, so it
            // is never assigned at this point.
            try {
                if (serverChannel != null)
                    serverChannel.close();
                if (selector != null)
                    selector.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        // Created only after the sockets succeed; these fields keep their previous values if start
        // fails.
        clientsByChannel = new ConcurrentHashMap<>();
        clients = new ArrayList<>();
        readBuffer = ByteBuffer.allocate(ProtocolBase.MAX_MESSAGE_SIZE);
        lock = new ReentrantLock();
        executor = Executors.newFixedThreadPool(options.poolSize);

        acceptThread = new Thread() {
            public void run() {
                acceptLoop();
            }
        };

        // Must be true before the threads start, because both loops exit at once while it is
        // false.
        running = true;
        acceptThread.start();

        // create thread for udp
        datagramThread = new Thread(){
            public void run(){
                datagramLoop();
            }
        };
        datagramThread.start();

        return true;
    }

    /**
     * Moves the client to just before the first client whose priority is equal or higher, or to
     * the end if there is none. For example, priorities [0,2,5] and a client set to 2 give [0, new
     * 2, 2, 5].
     */
    public void setPriority(CliHandle client, int priority) {
        if (!running) {
            return;
        }
        lock.lock();

        // Removing first keeps the search from finding the client itself and leaves it in the list
        // exactly once.
        clients.remove(client);
        for (int i = 0; i < clients.size(); ++i) {
            if (clients.get(i).getPriority() >= priority) {
                clients.add(i, client);
                lock.unlock();

                return;
            }
        }

        clients.add(client);
        lock.unlock();
    }

    /**
     * Called from CliHandle.close after that method has nulled the channel. Removes the client
     * from both collections, then reports the disconnect only for a client that logged in.
     */
    public void closeClient(CliHandle client) {
        if (client == null || !running)
            return;

        lock.lock();

        clients.remove(client);
        // The handle's channel field is already null when close calls this, so the map entry is
        // found by value.
        for (Iterator<Map.Entry<ByteChannel, CliHandle>> iterator = clientsByChannel.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<ByteChannel, CliHandle> entry = iterator.next();
            if (entry.getValue() == client) {
                iterator.remove();
            }
        }

        lock.unlock();

        // welcomed is set only at the first successful login, so a client dropped before login
        // produces no onClient(false).
        if (client.welcomed) {
            try {
                if(!options.syncCB) {
                    onClient(client, false);
                } else {
                    synchronized (this) {
                        onClient(client, false);
                    }
                }
            } catch (Exception e) {
                Console.print(e.getMessage());
            }
        }
    }

    /**
     * Runs on the accept thread from onRecv. Submits the handler for the path or a parent path to
     * the pool and returns true. It replies with status 3 and returns false when the path is
     * invalid or nothing matches.
     */
    public boolean call(final CliHandle client, ProtocolBase.Header header, final Payload payload) {
        if (!running)
            return false;

        // flag 4 marks the SET method
        final Request req = new Request(header.name, header.requestId, (header.flags & 4) != 0 ? Request.VSOA_METHOD_SET : Request.VSOA_METHOD_GET);

        String url = header.name;
        if (url == null || !url.startsWith("/")) {
            client.reply(3, header.requestId, null);
            return false;
        } 

        // Lookup order for /a/b/c is /a/b/c, /a/b/c/, /a/b/, /a/, /. After that, stripping the
        // slash from / leaves an empty string, which ends the loop.
        while (url.length() > 0) {
            final CBOnCall onCall = services.get(url);
            if (onCall != null) {
                // Inside run, url, client, req, payload and onCall resolve to the ServerRunnable
                // fields set by its constructor. The handler therefore sees the path that matched.
                // A false return makes the pool thread reply with status 3. An exception is
                // printed, and no reply is sent.
                executor.submit(new ServerRunnable(client, url, onCall, req, payload) {
                    @Override
                    public void run() {
                        try {
                            if(!options.syncCB){
                                if(!onCall.Callback(url, client, req, payload)) {
                                    client.reply(3, req.seqno, null);
                                }
                            } else {
                                synchronized (Server.this) {
                                    if(!onCall.Callback(url, client, req, payload)) {
                                        client.reply(3, req.seqno, null);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                return true;
            }
    
            // fall back to the parent path
            if (!url.endsWith("/")) {
                url += "/";
            } else {
                url = url.substring(0, url.length() - 1);
                if (url.length() > 1) {
                    url = url.substring(0, url.lastIndexOf('/') + 1);
                }
            }
        }

        client.reply(3, header.requestId, null);
        return false;
    }

    public String getInfo() {
        return options.info;
    }

    // ========================================================
    // private functions

    protected void acceptLoop() {
        // Reads selector under the lock and exits if start never set it. The loop runs while
        // running is true and the selector is unchanged, so close, which nulls selector, ends this
        // thread.
        lock.lock();
        if (selector == null) {
            lock.unlock();
            return;
        }
        Selector s = selector;
        lock.unlock();

        while (running && s == selector) {
            try {
                // Blocks until a key is ready. Closing the selector in close wakes this call, and
                // the loop test then fails.
                s.select();
                Iterator<SelectionKey> i = s.selectedKeys().iterator();
                while (i.hasNext()) {
                    SelectionKey key = i.next();
                    // The key must be removed from the selected set, or the next select would
                    // report it again.
                    i.remove();

                    try {
                        if (!key.isValid()) {
                            continue;
                        }

                        if (key.isAcceptable()) {
                            acceptClient(key);
                        } else if (key.isReadable() || key.isWritable()) {
                            // Write readiness is requested only by readChannel when the TLS
                            // channel needs to write; the read is then retried.
                            readChannel(key);
                        }
                    } catch (Exception e) {
                        Console.print(e.getMessage());

                        if (!running)
                            break;
                    }
                }
            } catch (Exception e) {
                Console.print(e.getMessage());
            }
        }
    }

    //
    // Runs in own thread
    //
    private void datagramLoop() {
        // One buffer, packet and decoder are reused for every datagram on this thread.
        byte[] buf = new byte[ProtocolBase.MAX_UDP_PAYLOAD];
        DatagramPacket rdp = new DatagramPacket(buf, buf.length);
        ProtocolBase packet = new ProtocolBase();

        lock.lock();
        if (datagramSocket == null){
            lock.unlock();
            return;
        }

        DatagramSocket ds = datagramSocket;
        lock.unlock();

        // Ends when close sets running false and closes the socket, which makes the blocked
        // receive throw.
        while (running && ds == datagramSocket){
            try {
                ds.receive(rdp);
                packet.setBuffer(rdp.getData());

                if (packet.decode()) {
                    // A packet goes on if its reply flag is set, or if its requestId names a
                    // client in clientsByChannel whose TCP peer has the sender's IP. For UDP
                    // packets the requestId field carries the client id sent at login.
                    if ((packet.header.flags & 1) != 0 || isFromClient(packet.header.requestId, rdp.getAddress())) {
                        handleQuick(packet.header, packet.payload);
                    }
                }
            }
            catch (ProtocolBase.ParseException e) {
                Console.print(e.getMessage());
            }
            catch (Exception e) {
                Console.print(e.getMessage());
            }
        }
    }

    private boolean isFromClient(int id, InetAddress source) {
        // Compares the IP address only; the sender's port is not checked.
        CliHandle client = findClient(id);
        if (client == null || source == null) {
            return false;
        }
        InetSocketAddress remote = client.address();
        return remote != null && source.equals(remote.getAddress());
    }

    private void handleQuick(ProtocolBase.Header header, Payload payload){
        // flag 1 marks a reply packet
        if ((header.flags & 1) != 0) {
            Console.print("VSOA reply packet received from quick.");
            return;
        }

        // only datagram packets are accepted
        if (header.kind != 5)
            return;

        // The requestId field is taken as the client id. onData gets datagram true to mark arrival
        // by UDP.
        CliHandle client = findClient(header.requestId);
        if (client != null) {
            if(!options.syncCB) {
                onData(client, header.name, payload, true);
            } else {
                synchronized (this) {
                    onData(client, header.name, payload, true);
                }
            }
        }
    }

    private void readChannel(SelectionKey key) {
        // With TLS, the key's attachment is the TLS wrapper, which is also the clientsByChannel
        // key. Without TLS, the raw channel serves as both.
        ByteChannel sc;
        if (tls != null) {
            sc = (ByteChannel) key.attachment();
        } else {
            sc = (ByteChannel) key.channel();
        }

        CliHandle client = clientsByChannel.get(sc);
        boolean close = false;
        boolean error = false;
        int rc;

        try {
            // Reads until no bytes are left (rc 0), the peer closes (rc -1), a packet is rejected,
            // or a handler throws.
            while (!close && !error) {
                readBuffer.clear();
                rc = sc.read(readBuffer);
                if (rc == 0) {
                    return;
                }

                // channel is closed
                if (rc == -1) {
                    client.close();
                    key.cancel();
                    return;
                }

                // Each client keeps its own decoder, so a packet split across reads is completed
                // by later feeds. The copy keeps the bytes apart from readBuffer, which the next
                // iteration clears.
                ProtocolBase pp = client.getReadPacket();
                pp.feed(Arrays.copyOfRange(readBuffer.array(), 0, rc));

                // Handles every complete packet now buffered; a false return from decode means
                // more bytes are needed.
                while (true) {
                    if (pp.decode()) {
                        try {
                            // onRecv returns false for a rejected login or a failed send. The key
                            // is cancelled so the selector stops reporting the closed client.
                            if(!client.onRecv(pp.header, pp.payload)) {
                                client.close();
                                key.cancel();
                                close = true;

                                break;
                            }
                        } catch (Exception e) {
                            // The remaining decoded packets are still handled, then reading stops
                            // until the next select. The client stays open.
                            error = true;
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (NeedsReadException e) {
            // tlschannel needs the socket readable or writable before it can make progress.
            // Interest is switched, and the read is retried on the next select.
            key.interestOps(SelectionKey.OP_READ);
        } catch (NeedsWriteException e) {
            key.interestOps(SelectionKey.OP_WRITE);
        } catch (IOException | ProtocolBase.ParseException e) {
            // Any read or parse failure drops the client.
            Console.print(e.getMessage());
            client.close();
            key.cancel();
        }
    }

    private void acceptClient(SelectionKey key) {
        // Holds the server lock so that choosing the id and adding the client to both collections
        // happen as one step for findClient.
        try {
            lock.lock();

            ServerSocketChannel sobj = (ServerSocketChannel) key.channel();
            SocketChannel chan = sobj.accept();
            ByteChannel sc = null;
            // No-delay sends small protocol packets at once. Non-blocking mode is required before
            // registering with the selector.
            chan.socket().setTcpNoDelay(true);
            chan.configureBlocking(false);

            // The key is registered for reads at once. With TLS, the wrapper is attached so
            // readChannel reads through it.
            SelectionKey newKey = chan.register(selector, SelectionKey.OP_READ);
            if (tls != null) {
                sc = wrapTls(chan);
                newKey.attach(sc);
            } else {
                sc = chan;
            }

            int id = nextClientId();
            // The handle keeps the raw SocketChannel for the address and socket options, and the
            // channel it reads and writes through.
            CliHandle client = new CliHandle(id, this, chan, sc);

            clientsByChannel.put(sc, client);
            clients.add(client);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    private CliHandle findClient(int id) {
        // Scans all clients by id under the lock; returns null when none matches.
        lock.lock();

        for (Iterator<CliHandle> iterator = clientsByChannel.values().iterator(); iterator.hasNext();) {
            CliHandle client = iterator.next();
            if (client.id == id) {
                lock.unlock();

                return client;
            }
        }

        lock.unlock();
        return null;
    }

    private int nextClientId() {
        // Takes the next counter value and skips ids still held. For example, with ids 0 and 1 in
        // use and nextId at 0, it tries 0, then 1, and returns 2, leaving nextId at 3.
        int i = 0;

        do {
            // Find unused client ID
            i = nextId++;
            if (findClient(i) == null)
                return i;
        } while(true);
    }

    protected ByteChannel wrapTls(SocketChannel sc) {
        // Builds a server-side TLS channel over the socket using the context created in start.
        return ServerTlsChannel.newBuilder(sc, sslContext).build();
    }

    /**
     * Empty hook for subclasses. It is called with true after the first login reply and with false
     * when a logged-in client closes, synchronized on the server when syncCB is set.
     */
    public void onClient(CliHandle client, boolean connected) {
    }

    /**
     * Empty hook that receives datagrams with the packet's path name: from TCP with datagram
     * false, and from UDP with datagram true.
     */
    public void onData(CliHandle client, String path, Payload payload, boolean datagram) {
    }

    /**
     * Empty hook that gets a single topic only when it was newly added, or every name from a valid
     * JSON array even if already subscribed.
     */
    public void onSubscribe(String[] topics) {
    }

    /**
     * Empty hook that gets the topics an unsubscribe packet removed. It gets null when all
     * subscriptions were cleared because the packet had no usable path and no param list.
     */
    public void onUnsubscribe(String[] topics) {
    }

    public void on(String url, CBOnCall call) {
        // Registers or replaces the handler for an exact path. call also tries parent paths, so a
        // handler on /a/ serves /a/x when /a/x has none.
        if (url == null || !url.startsWith("/") || call == null) {
            Console.print("Service registering function param error.");
            return;
        }

        services.put(url, call);
    }

    public boolean publish(String topic, Payload payload) {
        // Encodes one packet and gives it to every client in list order. Each client sends it over
        // TCP only if one of its subscriptions matches.
        if (topic == null || !topic.startsWith("/")) {
            return false;
        }

        if (!running) {
            return false;
        }

        // build publish packet
        ProtocolBase packet = new ProtocolBase();

        packet.initHeader(4, 0, 0, 0, topic);
        if (payload != null && !packet.setParam(payload.param, payload.data, payload.offset, payload.length)) {
            return false;
        }

        lock.lock();
        for (CliHandle client: clients) {
            client.publish(topic, packet);
        }
        lock.unlock();

        return true;
    }

    public boolean publish(String topic, Payload payload, boolean quick) {
        // With quick false, this is the TCP publish. Otherwise the packet is encoded once and sent
        // from the server's UDP socket to each subscribed client's TCP peer host, at the port that
        // client gave at login.
        if (topic == null || !topic.startsWith("/")) {
            return false;
        }

        if (!running) {
            return false;
        }

        if (!quick)
            return publish(topic, payload);

        // build publish packet
        ProtocolBase packet = new ProtocolBase();

        packet.initHeader(4, 0, 0, 0, topic);
        if (payload != null && !packet.setParam(payload.param, payload.data, payload.offset, payload.length)) {
            return false;
        }

        byte[] buf =  packet.encode();
        // Refuses an empty encoding or one larger than a single UDP payload.
        if (buf.length == 0 || buf.length > ProtocolBase.MAX_UDP_PAYLOAD) {
            Console.print("Quick publish package length cannot exceed 65507 bytes!");
            return false;
        }

        // One DatagramPacket is reused; only its destination changes for each client.
        DatagramPacket udpPacket = new DatagramPacket(buf, buf.length);

        lock.lock();
        for (CliHandle client: clients) {
            if (client.isSubscribed(topic)) {
                try {      
                    InetSocketAddress address = new InetSocketAddress(client.address().getHostString(), client.getQpubPort());
                    udpPacket.setSocketAddress(address);
                    datagramSocket.send(udpPacket);
                } catch (IOException e) {
                    Console.print(e.getMessage());
                }
            }
        }
        lock.unlock();

        return true;
    }

    public boolean isSubscribed(String topic) {
        // True when any client in the list matches topic under CliHandle.isSubscribed's rules.
        if (topic == null || !topic.startsWith("/")) {
            return false;
        }

        if (!running) {
            return false;
        }

        lock.lock();
        for (CliHandle client: clients) {
            if (client.isSubscribed(topic)) {
                lock.unlock();
                return true;
            }
        }
        lock.unlock();

        return false;
    }

    public InetSocketAddress address() {
        if (!running) {
            return null;
        }
        // The actual bound TCP address, which differs from the one passed to start when that used
        // port 0.
        return (InetSocketAddress) serverChannel.socket().getLocalSocketAddress();
    }

    public TlsOption getTls() {
        if (!running)
            return null;

        return tls;
    }

    public int count() {
        if (!running) {
            return 0;
        }
        // Counts every accepted client, whether or not it has logged in.
        return clientsByChannel.size();
    }

    public void close() {
        // Closes all clients, then the listener, selector, UDP socket and pool under the lock.
        // Afterwards it waits for both threads unless it runs on one of them.
        if (!running)
            return;

        lock.lock();
        // Each client's close calls back into closeClient on this thread, which retakes this
        // reentrant lock and removes the entry from the map being iterated. ConcurrentHashMap's
        // iterator tolerates that removal.
        for (Iterator<Map.Entry<ByteChannel, CliHandle>> iterator = clientsByChannel.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<ByteChannel, CliHandle> entry = iterator.next();
            entry.getValue().close();
        }
        // Cleared after the client loop, because closeClient returns early once running is false.
        running = false;

        try {
            if (serverChannel != null) {
                serverChannel.close();
                serverChannel = null;
            }

            if (selector != null) {
                selector.close();
                selector = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (datagramSocket != null) {
            datagramSocket.close();
            datagramSocket = null;
        }

        if (executor != null) {
            // shutdown lets handlers already submitted finish but accepts no new ones.
            executor.shutdown();
            executor = null;
        }

        lock.unlock();

        try {
            // A thread joining itself would never return, so the calling thread is skipped.
            if (Thread.currentThread() != acceptThread && acceptThread.isAlive()) {
                acceptThread.join();
            }

            if (Thread.currentThread() != datagramThread && datagramThread.isAlive()) {
                datagramThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    } 

    public Stream createStream(int timeout) {
        // Creates a Stream on the server's host at an ephemeral port with the server's TLS
        // setting. Returns null when not running or on an I/O failure.
        if (!running)
            return null;

        InetSocketAddress address = new InetSocketAddress(((InetSocketAddress)bindAddress).getHostString(), 0);
        try {
            return new Stream(address, tls, timeout, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void sendTimeout(int ms, boolean broadcast) {
        // Stores ms for clients accepted later. With broadcast, it also applies ms to current
        // clients, although CliHandle.setTimeout skips clients that are not logged in or are
        // closed.
        if (!running) {
            return;
        }

        timeout = ms;
        if (broadcast) {
            lock.lock();
            for (CliHandle client: clientsByChannel.values()) {
                client.setTimeout(ms);
            }    
            lock.unlock();
        }
    }

    public void sendTimeout(int ms) {
        sendTimeout(ms, true);
    }

    /**
     * Carries a call's arguments as public fields, which the anonymous subclass in call reads in
     * run.
     */
    public abstract class ServerRunnable implements Runnable {
        public CliHandle client;
        public String     url;
        public CBOnCall   onCall;
        public Request    req;
        public Payload    payload;

        public ServerRunnable(CliHandle client, String url, CBOnCall call, Request req, Payload payload) {
            this.url = url;
            onCall = call;
            this.req = req;
            this.payload = new Payload(payload.param, payload.data);
            this.client = client;
        }
    }

    /**
     * Per-connection state: the decoder used by the accept thread, a write packet shared by all
     * senders under lock, login and subscription state, priority and the client's UDP port.
     */
    public class CliHandle {
        private int                id;
        private Server             server;
        private ByteChannel        channel;
        private SocketChannel      socket;
        private ProtocolBase       readPacket;
        private ProtocolBase       writePacket;
        /**
         * True from the first accepted login until close or a failed send. Most send paths refuse
         * while it is false.
         */
        private boolean            connected;
        /**
         * Starts true when the server has no password. Login sets it true, setAuthed can change
         * it, and isSubscribed requires it.
         */
        private boolean            authed;
        /**
         * Changed only under lock. Entries are topic paths, and a trailing slash covers the path
         * and everything below it.
         */
        private HashSet<String>    subscriptions;
        private int                priority;
        /**
         * Taken from the status field of the first login packet and used as the UDP destination
         * port.
         */
        private int                qpubPort;
        private ReentrantLock      lock;
        /**
         * Makes onClient(true) run once even if the client logs in again, and gates
         * onClient(false).
         */
        private boolean            welcomed;
        private Timer              idleTimer;
        private int                timeout;

        public CliHandle(int id, Server server, SocketChannel sc, ByteChannel channel) {
            this.id = id;
            this.server = server;
            this.channel = channel;
            this.socket = sc;
            
            readPacket = new ProtocolBase();
            writePacket = new ProtocolBase();
            subscriptions = new HashSet<>();
            lock = new ReentrantLock();
            welcomed = false;

            priority = 0;
            connected = false;
            // With no server password, no credential is needed, so authed starts true.
            authed = server.options.passwd == null;

            timeout = server.timeout;
            try {
                sc.socket().setSoTimeout(timeout);
            } catch (SocketException se) {
                se.printStackTrace();
            }

            // close the client if it does not log in in time
            idleTimer = new Timer();
            // Each client gets its own Timer; both login and close cancel it.
            idleTimer.schedule(new TimerTask(){
                public void run(){
                    close();
                }
            }, AUTH_TIMEOUT_MS);
        }

        public InetSocketAddress address() {
            // The TCP peer, used as the host for UDP sends to this client.
            return (InetSocketAddress) socket.socket().getRemoteSocketAddress();
        }

        public boolean datagram(String topic, Payload payload, boolean quick) {
            // Sends kind 5 over TCP, or over UDP when quick, in which case the request id field
            // carries this client's id. Fails if the client is not logged in, if the param does
            // not fit, or if the send fails.
            if (topic == null || payload == null) {
                return false;
            }

            lock.lock();

            if (channel == null || !connected) {
                lock.unlock();
                return false;
            }

            writePacket.initHeader(5, 0, 0, quick ? id : 0, topic);
            if (!writePacket.setParam(payload.param, payload.data, payload.offset, payload.length)) {
                lock.unlock();
                return false;
            }

            if (quick) {
                if (!sendQuick(writePacket)) {
                    lock.unlock();
                    return false;
                }
            } else {
                if (!sendTcp(writePacket)) {
                    lock.unlock();
                    return false;
                }
            }
    
            lock.unlock();
            return true;
        }

        public boolean datagram(String topic, Payload payload) {
            return datagram(topic, payload, false);
        }

        public boolean reply(int status, int seqno, Payload payload) {
            // Convenience form with no error code.
            return reply(status, seqno, payload, 0);
        }

        public boolean reply(int status, int seqno, Payload payload, int errorCode) {
            // Can be called from handlers on pool threads, so the client lock orders these writes
            // with the accept thread's writes to writePacket. A non-zero errorCode is set as the
            // status after the header.
            lock.lock();

            if (channel == null || !connected) {
                lock.unlock();
                return false;
            }

            writePacket.initHeader(1, 1, status, seqno);
            if (errorCode != 0) {
                writePacket.setStatus(errorCode);
            }

            if (payload != null && !writePacket.setParam(payload.param, payload.data, payload.offset, payload.length)) {
                lock.unlock();
                return false;
            }

            if (!sendTcp(writePacket)) {
                lock.unlock();
                return false;
            }

            lock.unlock();
            return true;
        }

        private boolean sendQuick(ProtocolBase pp) {
            // Sends to the TCP peer's IP at qpubPort through the server's UDP socket. An I/O error
            // returns false without closing the client.
            try {
                byte[] buf =  pp.encode();
                if (buf.length == 0 || buf.length > ProtocolBase.MAX_UDP_PAYLOAD) {
                    Console.print("Quick package length cannot exceed 65507 bytes!");
                    return false;
                }

                DatagramPacket packet = new DatagramPacket(buf, buf.length, socket.socket().getInetAddress(), this.qpubPort);
                server.datagramSocket.send(packet);
            } catch (IOException e) {
                return false;
            }

            return true;
        }

        private boolean sendTcp(ProtocolBase pp) {
            // Writes the whole encoding. A zero-byte write, which means the non-blocking socket
            // buffer is full, counts as failure.
            boolean res = true;

            do { 
                try {
                    ByteBuffer buf = ByteBuffer.wrap(pp.encode());
                    while (buf.hasRemaining()) {
                        int n = channel.write(buf);
                        if (n == 0) {
                            res = false;
                            break;
                        }
                    }
                } catch (IOException e) {
                    res = false;
                    break;
                }
            } while (false);

            // On failure the connection is reset, since linger 0 makes close send a reset instead
            // of a normal shutdown. connected is cleared so later sends stop at once.
            if (!res) {
                try {
                    socket.socket().setSoLinger(true, 0);
                    channel.close();
                    connected = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // close() takes the server's lock, which a caller may hold while it waits for
                // this client's, so the client leaves the server's lists on another thread.
                new Thread(this::close).start();
            }

            return res;
        }

        public boolean onRecv(ProtocolBase.Header header, Payload payload) {
            // Called on the accept thread for each decoded packet; returning false makes
            // readChannel close the client. The client lock is released around each application
            // callback and around call, so handlers on other threads can take it.
            if ((header.flags & 1) != 0) {
                // skip receiving server response
            } else {
                lock.lock();

                if (channel == null) {
                    lock.unlock();
                    return false;
                }

                if (!connected) {
                    // the first packet must be a login
                    if (header.kind != 0) {
                        // A first packet that is not a login gets status 1, and the connection is
                        // dropped.
                        writePacket.initHeader(header.kind, 1, 1, header.requestId);
                        sendTcp(writePacket);
                        lock.unlock();
                        return false;
                    } else {
                        // With a password set, the login param must be JSON whose passwd field
                        // equals it; otherwise the reply has status 1 and false is returned.
                        if (server.options.passwd != null) {
                            if (payload == null || payload.param == null ) {
                                writePacket.initHeader(header.kind, 1, 1, header.requestId);
                                sendTcp(writePacket);
                                lock.unlock();
                                return false;
                            } else {
                                String passwd = JsonUtil.getJsonValue(payload.param, "passwd");
                                if (server.options.passwd != null && (passwd == null || !passwd.equals(server.options.passwd))) {
                                    writePacket.initHeader(header.kind, 1, 1, header.requestId);
                                    sendTcp(writePacket);
                                    lock.unlock();
                                    return false;                                     
                                }
                            }
                        }
                    }

                    // Once connected, later packets skip these checks, and a later login only
                    // repeats the reply.
                    connected = true;
                    authed = true;
                } 

                switch (header.kind) {
                    case 0: {                  // login
                            byte[] param;
                            // The reply param holds the client id in 4 bytes. When the UDP port
                            // differs from the TCP port, it also holds that UDP port in 2 more
                            // bytes.
                            if (server.datagramSocket.getLocalPort() != server.serverChannel.socket().getLocalPort()) {
                                param = new byte[6];
                                ByteUtil.writeInt(param, 0, id, true);
                                ByteUtil.writeShort(param, 4, server.datagramSocket.getLocalPort(), true);
                            } else {
                                param = new byte[4];
                                ByteUtil.writeInt(param, 0, id, true);
                            }
                            writePacket.initHeader(header.kind, 1, 0, header.requestId);
                            // The server info string goes as the param text and the id bytes as
                            // the data.
                            writePacket.setParam(server.getInfo(), param);
                            if (!sendTcp(writePacket)) {
                                lock.unlock();
                                return false;
                            }

                            if (idleTimer != null) {
                                idleTimer.cancel();
                                idleTimer = null;
                            }

                            if (!welcomed) {
                                welcomed = true;
                                // The login packet's status field carries the client's UDP port
                                // for quick sends.
                                this.qpubPort = header.status;
                                lock.unlock();
                                if(!server.options.syncCB) {
                                    server.onClient(this, true);
                                } else {
                                    synchronized (server) {
                                        server.onClient(this, true);
                                    }
                                }
                                lock.lock();
                            }

                            break;
                            
                        }
                    case 1: {                  // call
                            // An invalid path gets status 2 here, while call answers unknown paths
                            // with 3.
                            if (header.name == null || !header.name.startsWith("/")) {
                                writePacket.initHeader(header.kind, 1, 2, header.requestId);
                                if (!sendTcp(writePacket)) {
                                    lock.unlock();
                                    return false;
                                }
                            } else {        // dispatch to application layer
                                lock.unlock();
                                server.call(this, header, payload);
                                lock.lock();
                            }

                            break;
                        }
                    case 2: {                  // subscribe
                            String[] topics = null;

                            // A single path in the name is added. Only a new path is reported to
                            // onSubscribe, but the reply status is 0 either way.
                            if (header.name != null && header.name.startsWith("/")) {
                                if (!subscriptions.contains(header.name)) {
                                    subscriptions.add(header.name);
                                    topics = new String[]{header.name};
                                }
                                writePacket.initHeader(header.kind, 1, 0, header.requestId);                            
                            } else if ((header.name == null) && payload.param != null) {
                                // With no name, the param must be a JSON array of paths that start
                                // with a slash. One bad entry rejects all with status 2 and adds
                                // none, as with the list "/a","b".
                                int status = 0;
                                // json array
                                String[] names = JsonUtil.parseJsonArray(payload.param);
                                if (names != null) {
                                    for (String name: names) {
                                        if (name == null || !name.startsWith("/")) {
                                            status = 2;
                                            break;
                                        }
                                    }
                                } else {
                                    status = 2;
                                }

                                if (status == 0) {
                                    topics = names;

                                    for (String name: names) {
                                        if (!subscriptions.contains(name)) {
                                            subscriptions.add(name);
                                        }
                                    }
                                }

                                writePacket.initHeader(header.kind, 1, status, header.requestId);
                            } else {
                                // A name not starting with a slash, or no name and no param, gets
                                // status 2.
                                writePacket.initHeader(header.kind, 1, 2, header.requestId);
                            }

                            if (!sendTcp(writePacket)) {
                                lock.unlock();
                                return false;
                            }

                            // dispatch to application layer
                            if (topics != null && topics.length > 0) {
                                lock.unlock();
                                if(!server.options.syncCB) {
                                    server.onSubscribe(topics);
                                } else {
                                    synchronized (server) {
                                        server.onSubscribe(topics);
                                    }
                                }
                                lock.lock();
                            }

                            break;
                        }
                    case 3: {                  // unsubscribe
                            // An empty array by default, so unsubscribing a path that was not
                            // subscribed triggers no callback.
                            String[] topics = new String[0];

                            List<String> unsubTopics = new ArrayList<>();

                            if (header.name != null && header.name.startsWith("/")) {
                                if (subscriptions.contains(header.name)) {
                                    subscriptions.remove(header.name);
                                    topics = new String[]{header.name};
                                }
                            } else if ((header.name == null) && payload.param != null) {
                                // json array
                                String[] names = JsonUtil.parseJsonArray(payload.param);
                                if (names != null) {
                                    for (String name: names) {
                                        // Names that are unknown or invalid in the list are
                                        // skipped; only names actually removed are reported.
                                        if (!subscriptions.contains(name) || !name.startsWith("/")) {
                                            continue;
                                        }

                                        subscriptions.remove(name);
                                        unsubTopics.add(name);
                                    }                                
                                    topics = unsubTopics.toArray(new String[unsubTopics.size()]);
                                }
                            } else { // unsubscribe all
                                subscriptions.clear();
                                topics = null;
                            }

                            // The reply status is always 0, even when nothing was removed.
                            writePacket.initHeader(header.kind, 1, 0, header.requestId);
                            if (!sendTcp(writePacket)) {
                                lock.unlock();
                                return false;
                            }

                            // Calls onUnsubscribe with the removed topics, or with null after
                            // clearing all; an empty array skips the callback.
                            if ((topics != null && topics.length > 0) || topics == null) {
                                lock.unlock();
                                if(!server.options.syncCB) {
                                    server.onUnsubscribe(topics);
                                } else {
                                    synchronized (server) {
                                        server.onUnsubscribe(topics);
                                    }
                                }
                                lock.lock();
                            }

                            break;
                        }
                    case 5: {                  // datagram
                            lock.unlock();
                            if(!server.options.syncCB) {
                                server.onData(this, header.name, payload, false);
                            } else {
                                synchronized (server) {
                                    server.onData(this, header.name, payload, false);
                                }
                            }
                            lock.lock();

                            break;
                        }
                    case 255: {                // ping
                            // Ping is answered with a reply of the same kind and request id and no
                            // param.
                            writePacket.initHeader(header.kind, 1, 0, header.requestId);
                            if (!sendTcp(writePacket)) {
                                lock.unlock();
                                return false;
                            }
                            
                            break;
                        }
                    // Unknown kinds are logged, and the connection stays open.
                    default: {
                            try {
                                System.out.println("VSOA client: " + socket.getRemoteAddress().toString() + " unknown VSOA packet received.");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                }

                lock.unlock();
            }

            return true;
        }

        public void close() {
            // Cancels the login timer, closes the channel and clears connected under the client
            // lock. It then calls closeClient after releasing that lock. A call after the channel
            // is already null returns early without reaching closeClient.
            lock.lock();

            if (idleTimer != null) {
                idleTimer.cancel();
                idleTimer = null;
            }

            if (channel == null) {
                lock.unlock();
                return;
            }

            try {
                if (channel != null)
                    channel.close();

                channel = null;
             } catch (IOException e) {
                e.printStackTrace();
            }

            connected = false;

            lock.unlock();

            server.closeClient(this);
        }

        public boolean isSubscribed(String topic) {
            // A one-character subscription such as / matches every topic, and an exact match
            // matches. A subscription ending in a slash matches that path and anything under it:
            // /a/ matches /a, /a/b and /a/b/c but not /ab.
            lock.lock();
            if (channel == null || !connected || !authed) {
                lock.unlock();
                return false;
            }

            for (Iterator<String> i = subscriptions.iterator(); i.hasNext();) {
                String item = i.next();

                if (item.length() == 1) {
                    lock.unlock();
                    return true;
                }

                if (item.equals(topic)) {
                    lock.unlock();
                    return true;
                } else if (item.charAt(item.length() - 1) == '/') {
                    String subTopic = item.substring(0, item.length() - 1);
                    if (topic.startsWith(subTopic)) {
                        int len = topic.length();
                        int len1 = subTopic.length();

                        if (len == len1 || (len > len1 && topic.charAt(len1) == '/')) {
                            lock.unlock();
                            return true;
                        }
                    }
                }
            }

            lock.unlock();
            return false;
        }

        public void publish(String topic, ProtocolBase pp) {
            // The subscription check and the send take the lock separately, so the connection is
            // checked again before sending.
            if (isSubscribed(topic)) {
                lock.lock();
                if (channel == null || !connected) {
                    lock.unlock();
                    return;
                }
                sendTcp(pp);
                lock.unlock();
            }
        }

        private ProtocolBase getReadPacket() {
            return readPacket;
        }

        //
        // APIs for Server
        //

        public boolean priority(int priority) {
            // Accepts 0 to 7 and sends kind 6 with the new priority in the status field. It then
            // records the value and reorders the server's list. Passing the current value returns
            // true without sending.
            if (this.priority == priority)
                return true;

            if (priority < 0 || priority > 7) {
                return false;
            }

            lock.lock();

            if (channel == null || !connected) {
                lock.unlock();
                return false;
            }

            writePacket.initHeader(6, 1, priority, 0);
            if (!sendTcp(writePacket)) {
                lock.unlock();
                return false;
            }

            this.priority = priority;

            lock.unlock();
            // outside this client's lock: publish takes the server's lock first, then this one
            server.setPriority(this, priority);
            return true;
        }

        public void setTimeout(int ms) {
            // Ignored unless the client is logged in and open.
            lock.lock();

            if (channel == null || !connected) {
                lock.unlock();
                return;
            }

            timeout = ms;
            try {
                socket.socket().setSoTimeout(ms);
            } catch (SocketException se) {
                se.printStackTrace();
            }
    
            lock.unlock();
        }

        public void setKeepAlive(boolean on) {
            lock.lock();

            if (channel == null || !connected) {
                lock.unlock();
                return;
            }

            try {
                socket.socket().setKeepAlive(on);
            } catch (SocketException se) {
                se.printStackTrace();
            }
    
            lock.unlock();
        }

        public boolean setAuthed(boolean authed) {
            // Lets the application revoke or grant authorization after login; a client that is not
            // authed matches no subscription in isSubscribed.
            lock.lock();

            if (channel == null || !connected) {
                lock.unlock();
                return false;
            }

            this.authed = authed;
    
            lock.unlock();

            return true;
        }

        public boolean getAuthed() {
            // False for a closed or not yet logged-in client, whatever authed holds.
            boolean res;

            lock.lock();

            if (channel == null || !connected) {
                res = false;
            } else {
                res = authed;
            }
    
            lock.unlock();

            return res;
        }

        public int getPriority() {
            // Read without the lock; setPriority compares it to order the server's list.
            return priority;
        }

        public boolean isConnected() {
            return channel != null && connected;
        }

        public int getQpubPort() {
            return qpubPort;
        }
    }
}
