/*
 * Maintains one client session with a VSOA server over TCP (optionally wrapped in TLS) plus a
 * connected UDP socket, sending calls, subscriptions, datagrams and pings and routing replies and
 * published messages to overridable hooks. connect opens the sockets, the executor, the timeout
 * timer and the TCP reader thread, registers a pending connect request and blocks until its reply
 * handler or close wakes it; a successful reply starts the UDP reader and the ping timer. Each
 * request takes the shared lock, stores a PendingCall under an id in pendingCalls, encodes through
 * the single shared outgoing encoder and writes it. Reader threads decode frames and hand them to
 * the executor, where dispatch removes the matching pending entry and runs its handler.
 * checkTimeouts expires entries by counting down timeoutLeft, and close tears everything down and
 * wakes the connect waiter.
 */
package com.miririo.vsoa;

import com.miririo.vsoa.ProtocolBase.Header;
import com.miririo.vsoa.ProtocolBase.ParseException;
import tlschannel.ClientTlsChannel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;

import sun.net.util.IPAddressUtil;

public class Client {
	/**
	 * Per-request record kept in pendingCalls under its call id; timeoutLeft is counted down by
	 * checkTimeouts, and mode decides what close does: KIND_QUICK entries are dropped silently,
	 * KIND_CALL entries get handle(null, null).
	 */
	abstract class PendingCall {
		public int mode;
		public long timeoutLeft;
		public ICallBack callback;
		public static final int KIND_CALL = 0;
		public static final int KIND_QUICK = 1;

		public PendingCall(int timeout, int mode, ICallBack callback) {
			timeoutLeft = timeout;
			this.callback = callback;
			this.mode = mode;
		}
		
		/**
		 * A null header means the request timed out or the connection closed; toError turns it
		 * into "no responding".
		 */
		public abstract void handle(Header response, Payload payload);
	}
	
	/**
	 * Carries either one decoded frame from a reader thread or one expired pending call from
	 * checkTimeouts into the executor.
	 */
	protected abstract class DispatchTask implements Runnable {
		public Header response;
		public Payload payload;
		public PendingCall pending;
		
		public DispatchTask(Header response, Payload payload){
			this.response = response;
			this.payload = payload;
		}
		
		public DispatchTask(PendingCall pending) {
			this.pending = pending;
		}
	}
	
	/**
	 * Taken from the first four bytes of the connect reply and used as the request id of quick
	 * datagrams.
	 */
	int quickId;
	boolean quickSupported;
	/**
	 * The channel all TCP traffic goes through, either tcpChannel itself or its TLS wrapper; null
	 * means closed, and reader loops stop once it no longer equals the channel they captured.
	 */
	ByteChannel channel;
	private SocketChannel tcpChannel;
	private String peerHost;
	private int peerPort;
	private int localPort;
	DatagramSocket udpSocket;
	private TlsOption tls;
	private ClientOption options;
	private Timer timeoutTimer;
	private Timer pingTimer;
	private TimerTask pingTask;
	private TimerTask timeoutTask;
	private Thread tcpReader;
	Thread udpReader;
	/**
	 * One encoder reused by every request; it is only filled and sent while the lock is held,
	 * which keeps requests from interleaving.
	 */
	private ProtocolBase outgoing;
	/**
	 * Next candidate for allocCallId, kept within 0..65535.
	 */
	private int callIdCursor;
	/**
	 * Source of ids for requests sent without a callback; nextSeqId shifts them above the 16-bit
	 * call id range.
	 */
	private int seqCounter;
	private static final int MAX_CALL_ID = 65535;
	private static final int SEQ_SHIFT = 16;
	boolean connected;
	/**
	 * Count of consecutive failed pings, reset to zero by any successful ping.
	 */
	private int lostPings;
	/**
	 * Guards channel, pendingCalls, outgoing, executor and the id counters; it must be reentrant
	 * because close locks it again when called from paths already holding it.
	 */
	private ReentrantLock lock;
	private ExecutorService executor;
	private PendingCall connectCall;
	private Map<Integer, PendingCall> pendingCalls;

	/**
	 * Only stores options; sockets, timers, the executor and pendingCalls are created by connect.
	 */
	public Client(ClientOption options) {
		this.options = options;
		connected = false;
		lostPings = 0;
		lock = new ReentrantLock();
		quickId = 0;
		quickSupported = false;
	}

	/**
	 * Hooks for subclasses; with options.syncCB they run inside synchronized(this) so no two of
	 * them overlap, otherwise concurrently on executor threads.
	 */
	protected void onError(Error error) {}

	protected void onMessage(String path, Payload msg, boolean quickReceived) {}

	protected void onConnected(String param) {}

	protected void onUnsubscribe(String[] paths) {}

	protected void onSubscribe(String[] paths) {}

	protected void onDatagram(String path, Payload payload, boolean quickReceived) {}

	public boolean connect(String url, TlsOption tls, int timeout) {
		String u = url.trim().toLowerCase();
		if (!u.startsWith("vsoa://"))
			return false;
		try {
            // Finds the end of the host part; the path is ignored here.
            int e = u.indexOf('/', "vsoa://".length());
			if (e < 0)
				e = u.length();
			String host = u.substring("vsoa://".length(), e).trim();

			if (host.contains(":")) {
				try {
					// lastIndexOf keeps the colons of an IPv6 address in the ip part.
					String ip = host.substring(0, host.lastIndexOf(':')).trim();
					if (ip.startsWith("[") && ip.endsWith("]"))
						ip = ip.substring(1, ip.length() - 1);
					String sp = host.substring(host.lastIndexOf(':') + 1).trim();
					int port = Integer.valueOf(sp);
					// Rewritten to the IPv4 loopback so it passes the literal-address check below.
					if (ip.equals("localhost"))
						ip = "127.0.0.1";
					if (IPAddressUtil.isIPv4LiteralAddress(ip) || IPAddressUtil.isIPv6LiteralAddress(ip)) {
						return connect(new InetSocketAddress(ip, port), tls, timeout);
					}
				} catch (Exception e2) {
				}
			}
			// A null result from the lookup makes the address overload return false.
			return connect(Position.lookup(null, host, 0), tls, timeout);
		} catch (Exception err) {
			return false;
		}
    }

    /**
     * Blocks until the connect reply is handled and returns whether it succeeded. The address must
     * be an InetSocketAddress, and timeout serves as socket timeout, connect timeout and
     * connect-reply timeout. The lock is held through setup and released just before waiting; each
     * early return releases it first.
     */
    public boolean connect(SocketAddress address, TlsOption tls, int timeout) {
        if (address == null) {
            Console.print("Invalid param!");
            return false;
        }
        lock.lock();
        // Refuses a second connect while a channel exists or the session is up.
        if (channel == null && !connected) {
            try {
                this.tls = tls;
                peerHost = ((InetSocketAddress)address).getHostString();
				peerPort = ((InetSocketAddress)address).getPort();
                tcpChannel = SocketChannel.open();
                tcpChannel.socket().setSoTimeout(timeout);
                tcpChannel.socket().setTcpNoDelay(true);
                tcpChannel.socket().connect(address, timeout);
                if (tls != null) {
                    channel = createTlsChannel(tcpChannel);
					if (channel == null) {
						tcpChannel.close();
						lock.unlock();
						Console.print("Get tls channel failed! server :" + address.toString());
						return false;
					}
                } else {
					channel = tcpChannel;
				}
				// The UDP socket's port is reported to the server in the connect request, and the
				// socket is aimed at the server address until the reply names another port.
				udpSocket = new DatagramSocket();
                localPort = udpSocket.getLocalPort();
                udpSocket.connect(address);
            } catch (IOException err) {
				close();
				lock.unlock();
				Console.print("Client connect failed! server :" + address.toString());
				reportError(new Error("no network"));
                return false;
            }
            // A fresh executor per connection; readers capture it and stop submitting once close
            // replaces it.
            executor = Executors.newFixedThreadPool(options.poolSize);
            timeoutTask = new TimerTask() {

                @Override
                public void run() {
                    checkTimeouts();
                }

            };
            timeoutTimer = new Timer();
            timeoutTimer.schedule(timeoutTask, Constant.VSOA_TIMER_PERIOD, Constant.VSOA_TIMER_PERIOD);
            tcpReader = new Thread() {

                @Override
                public void run() {
                    readTcp();
                }

            };
            tcpReader.start();
            // Created here but started only after a successful connect reply, when the UDP target
            // is final.
            udpReader = new Thread() {

                @Override
                public void run() {
                    readUdp();
                }

            };
			// Per-connection state is reset so a reconnect starts with empty ids and no quick
			// support.
			pendingCalls = new HashMap<Integer, PendingCall>();
			callIdCursor = 0;
			seqCounter = 0;
            lostPings = 0;
			quickId = 0;
			quickSupported = false;
			connected = false;
			// KIND_QUICK so close does not run this handler but notifies it instead. If no reply
			// comes, checkTimeouts calls handle(null, null), which closes. startChannel is
			// compared so a late reply for an earlier connection cannot close a newer one.
			connectCall = new PendingCall(timeout, PendingCall.KIND_QUICK, null) {
				ByteChannel startChannel = channel;

				@Override
				public void handle(Header response, Payload payload) {
                    Error error = toError(response);
                    if (error != null) {
						if (channel == startChannel)
                        	close();
						Console.print(error.message);
						reportError(error);
                    } else {
                        connected = true;
                        if (payload.data != null) {
                            // Reply payload layout: bytes 0-3 hold quickId and, when present,
                            // bytes 4-5 the server's UDP port. If that port differs from the TCP
                            // port, e.g. 3002 against 3001, the UDP socket is re-aimed at it.
                            quickId = ByteUtil.readInt(payload.data, 0, true);
                            quickSupported = true;
                            if (payload.data.length >= 6) {
                                int port = ByteUtil.readShort(payload.data, 4, true);
                                if (port != ((InetSocketAddress)address).getPort()) {
                                    InetSocketAddress target = new InetSocketAddress(
                                            ((InetSocketAddress)address).getHostString(), port);
                                    try {
										udpSocket.connect(target);
                                    }
                                    catch (SocketException err) {
										if (channel == startChannel)
											close();
										reportError(new Error("no network"));
										return;
                                    }
                                }
                            }
                        }
                        udpReader.start();
                        onConnected(payload.param);
                        startPingTimer();
                    }
                    // Wakes the thread waiting in connect on both success and error; the early
                    // return above skips this and leaves the wake-up to close.
                    synchronized (this) {
                        notify();
					}
                }
			};
			int cid = 0;
            try {
                cid = allocCallId();
            }
            catch (Exception e) {
                close();
                e.printStackTrace();
				return false;
			}
			pendingCalls.put(cid, connectCall);
			outgoing = new ProtocolBase();
			// connect request
            outgoing.initHeader(0, 0, 0, cid);
			// The status field carries the local UDP port.
			outgoing.setStatus(localPort);
			if (options.passwd != null) {
				// Backslashes are escaped before quotes so the backslashes added for quotes are
				// not doubled; a"b becomes {"passwd":"a\"b"}.
				String passwd = options.passwd.replace("\\", "\\\\").replace("\"", "\\\"");
				outgoing.setParam("{\"passwd\":\"" + passwd + "\"}");
            }
			// The monitor is taken before the request is sent, so that its reply cannot notify
			// before the wait.
			synchronized (connectCall) {
				if (!sendTcp(outgoing)) {
					close();
					lock.unlock();
					Console.print("Send data error!");
					reportError(new Error("send timeout"));
					return false;
				}
				// Released before waiting so reader and executor threads can take the lock to
				// dispatch the reply.
				lock.unlock();
				try {
					connectCall.wait();
				}
				catch (InterruptedException e) {
					return false;
				}
			}
            // Set by the reply handler; stays false after an error reply, a timeout or close.
            return connected;
        } else {
			lock.unlock();
			Console.print("Client is connectted");
			return false;
        }
	}
	
	protected Client self(){
		return this;
	}

	/**
	 * Builds a TLSv1.2 context from the TlsOption key and trust managers; null on algorithm or key
	 * errors, which connect treats as failure.
	 */
	private ByteChannel createTlsChannel(SocketChannel channelToWrap) {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(tls.getKeyManagers(), tls.getTrustManagers(), null);
			return ClientTlsChannel.newBuilder(channelToWrap, sslContext).build();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null header stands for no reply; any nonzero version field is reported as a status error,
	 * e.g. version 3 gives an Error with status 3. Null means success.
	 */
	protected Error toError(Header head) {
		Error e = null;
		if (head == null) {
            e = new Error("no responding");
		} else if (head.version != 0) {
            e = new Error("status");
			e.status = head.version;
		}
		return e;
	}

	/**
	 * Fills unset values into the shared options: pingTimeout 0 becomes half the interval (4000
	 * gives 2000), pingMaxLost 0 becomes 3. The first ping fires one interval after connect.
	 */
	protected void startPingTimer() {
		if (options.pingInterval > 0) {
			if (options.pingTimeout > options.pingInterval)
				Console.print("VSOA ping interval less than ping timeout!");
			if (options.pingTimeout == 0)
				options.pingTimeout = options.pingInterval / 2;
			if (options.pingMaxLost == 0)
				options.pingMaxLost = 3;
			pingTask = new TimerTask() {
				@Override
				public void run() {
					// A ping that cannot be sent counts as lost directly; once the count reaches
					// pingMaxLost every further loss reports an error again.
					if (!ping(new CBPing() {
						@Override
						public void callback(Error err) {
							if (err != null) {
								lostPings++;
								if (lostPings >= options.pingMaxLost) {
									reportError(err);
								}
							} else {
								lostPings = 0;
							}
						}
					}, options.pingTimeout)) {
						lostPings++;
						if (lostPings >= options.pingMaxLost) {
							reportError(new Error("ping timeout"));
						}
					}
				}
            };
            pingTimer = new Timer();
			pingTimer.schedule(pingTask, options.pingInterval, options.pingInterval);
		}
	}

	/**
	 * Ping is request kind 255 and needs a callback, which receives null on success or the error
	 * from toError, including a timeout.
	 */
	public boolean ping(CBPing callback, int timeout) {
		if (callback == null)
			return false;
		lock.lock();
        if (channel == null || !connected) {
			lock.unlock();
			callback.callback(new Error("no connection"));
            return false;
		}

		int cid = 0;
		try {
			cid = allocCallId();
		} catch (Exception e) {
			lock.unlock();
			e.printStackTrace();
			return false;
		}

		// KIND_QUICK, so close drops it without calling back.
		pendingCalls.put(cid, new PendingCall(timeout, PendingCall.KIND_QUICK, callback) {
			@Override
			public void handle(Header head, Payload payload) {
				((CBPing) callback).callback(toError(head));
			}
		});
		// ping request
		outgoing.initHeader(255, 0, 0, cid, null);
		if (!sendTcp(outgoing)) {
			lock.unlock();
			reportError(new Error("send timeout"));
			return false;
		}
		lock.unlock();
		return true;
	}

	/**
	 * Does nothing if already closed. channel is cleared first so reader loops see the change, and
	 * closing the sockets breaks their blocking reads. Pending KIND_CALL handlers run here, in the
	 * closing thread, with a null header while the lock is held.
	 */
	public void close() {
		lock.lock();
		if (channel == null) {
			lock.unlock();
			return;
		}
		ByteChannel ch = channel;
		channel = null;

		try {
			if (tcpChannel != null) {
				tcpChannel.close();
				tcpChannel = null;
			}
			ch.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		if (pingTimer != null) {
			pingTask.cancel();
			pingTimer.cancel();
			pingTimer = null;
			pingTask = null;
		}
		if (timeoutTimer != null) {
			timeoutTask.cancel();
			timeoutTimer.cancel();
			timeoutTimer = null;
			timeoutTask = null;
		}
		Set<Map.Entry<Integer, PendingCall>> set = pendingCalls.entrySet();
		Iterator<Map.Entry<Integer, PendingCall>> iterator = set.iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, PendingCall> entry = iterator.next();
			PendingCall pending = entry.getValue();
			// Removed before its handler runs so nothing else can deliver to it again.
			iterator.remove();
			if (pending.mode == PendingCall.KIND_QUICK)
				continue;
			try {
				pending.handle(null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
		// Wakes a thread still waiting in connect, which then returns false.
		if (connectCall != null) {
			synchronized (connectCall) {
				connectCall.notify();
			}
		}
		connected = false;
		lock.unlock();
	}

	/**
	 * Datagrams (kind 5) expect no reply. Quick ones go over UDP with quickId as request id and
	 * need quickSupported; others go over TCP with id 0. A failed UDP send returns false without
	 * reporting an error.
	 */
	public boolean datagram(String path, Payload payload, boolean quick) {
        if (path == null || payload == null) {
			Console.print("Arguments error!");
			return false;
		}
		if (!path.startsWith("/")) {
			Console.print("URL path must start with \"/\"!");
			return false;
        }

		lock.lock();
        if (channel == null || !connected) {
			lock.unlock();
			return false;
		}
		// datagram request
		if (quick) {
			if (!quickSupported) {
				Console.print("Server does not support quick datagram!");
				lock.unlock();
				return false;
            }
            outgoing.initHeader(5, 0, 0, quickId, path);
        } else
            outgoing.initHeader(5, 0, 0, 0, path);
        // Fails if the encoder rejects the payload.
        if (!outgoing.setParam(payload.param, payload.data, payload.offset, payload.length)) {
			lock.unlock();
			return false;
        }
        if (quick) {
		    if (!sendQuick(outgoing)) {
                lock.unlock();
				return false;
			}
		} else {
			if (!sendTcp(outgoing)) {
                lock.unlock();
                reportError(new Error("send timeout"));
				return false;
			}
		}
		lock.unlock();
        return true;
	}

	public boolean datagram(String path, Payload payload) {
        return datagram(path, payload, false);
	}

	/**
	 * The encoded frame must fit in one UDP payload; an empty encoding is rejected as well.
	 */
	private boolean sendQuick(ProtocolBase head) {
		try {
			byte[] data = head.encode();
            // MAX_UDP_PAYLOAD is 65507, the largest UDP payload over IPv4 (65535 minus 20 IP and 8
            // UDP header bytes).
            if (data.length == 0 || data.length > ProtocolBase.MAX_UDP_PAYLOAD) {
				Console.print("Quick package length cannot exceed 65507 bytes!");
				return false;
            }
            DatagramPacket packet = new DatagramPacket(data, data.length);
			udpSocket.send(packet);
		} catch (IOException e) {
			return false;
		}
		return true;
    }

    /**
     * Writes until the buffer is drained; a zero-byte write counts as failure. On failure the
     * channel is closed with SO_LINGER 0, so the connection is reset, and connected is cleared;
     * the channel field stays set, so the reader's failing read leads to close and the full
     * teardown.
     */
    private boolean sendTcp(ProtocolBase head) {
        boolean result = true;
        try {
            ByteBuffer buf = ByteBuffer.wrap(head.encode());
			while (buf.hasRemaining()) {
                int r = channel.write(buf);
                if (r == 0) {
                    result = false;
                    break;
                }
            }
        } catch (IOException err) {
            result = false;
        }
        if (!result) {
            try {
                tcpChannel.socket().setSoLinger(true, 0);
				channel.close();
				connected = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
	}

    /**
     * Subscribe is kind 2 and unsubscribe kind 3; one path goes in the header name, several go as
     * a JSON array parameter. With a callback the reply runs onSubscribe or onUnsubscribe only on
     * success, then the callback; without one a sequence id is used and nothing awaits a reply.
     */
    protected boolean sendSubscription(String[] paths, CBSubscribe callback, int timeout, boolean isSubscribe) {
        if (paths == null) {
			Console.print("Arguments error!");
			return false;
        }
        if (paths.length == 0) {
			Console.print("No url is setted!");
			return false;
        }
        for (String p : paths) {
            if (!p.startsWith("/")) {
				Console.print("URL path must start with \"/\"!");
				return false;
            }
        }
		lock.lock();
        if (channel == null || !connected) {
			lock.unlock();
            if (callback != null)
                callback.callback(new Error("no connection"));
            return false;
        }
		int cid = 0;
        if (callback != null) {
            try {
                cid = allocCallId();
            }
            catch (Exception e) {
				lock.unlock();
				return false;
            }
            pendingCalls.put(cid, new PendingCall(timeout, PendingCall.KIND_QUICK, callback) {
                @Override
                public void handle(Header head, Payload payload) {
					Error err = toError(head);
					if (err == null) {
                        if (isSubscribe)
                            onSubscribe(paths);
                        else
                            onUnsubscribe(paths);
                    }
					if (callback != null)
                    	((CBSubscribe) callback).callback(err);
                }
			});
        } else
            cid = nextSeqId();
        // subscribe or unsubscribe request
        int code = isSubscribe ? 2 : 3;
        if (paths.length == 1) {
            outgoing.initHeader(code, 0, 0, cid, paths[0]);
        } else {
            outgoing.initHeader(code, 0, 0, cid, null);
            outgoing.setParam(JsonUtil.toJsonArray(paths));
        }
        if (!sendTcp(outgoing)) {
            lock.unlock();
            reportError(new Error("send timeout"));
            return false;
        }
        lock.unlock();
        return true;
    }

    public boolean subscribe(String path, CBSubscribe callback) {
        return sendSubscription(new String[] { path }, callback, Constant.VSOA_DEF_TIMEOUT, true);
    }

    public boolean subscribe(String path, CBSubscribe callback, int timeout) {
        return sendSubscription(new String[] { path }, callback, timeout, true);
    }

    public boolean unsubscribe(String path, CBSubscribe callback) {
        return sendSubscription(new String[] { path }, callback, Constant.VSOA_DEF_TIMEOUT, false);
    }

    public boolean unsubscribe(String path, CBSubscribe callback, int timeout) {
        return sendSubscription(new String[] { path }, callback, timeout, false);
    }

    public boolean subscribe(String[] paths, CBSubscribe callback) {
        return sendSubscription(paths, callback, Constant.VSOA_DEF_TIMEOUT, true);
    }

    public boolean subscribe(String[] paths, CBSubscribe callback, int timeout) {
        return sendSubscription(paths, callback, timeout, true);
    }

    public boolean unsubscribe(String[] paths, CBSubscribe callback) {
        return sendSubscription(paths, callback, Constant.VSOA_DEF_TIMEOUT, false);
    }

    public boolean unsubscribe(String[] paths, CBSubscribe callback, int timeout) {
        return sendSubscription(paths, callback, timeout, false);
    }

	/**
	 * Yields 1, 2, 3 ... shifted into the upper 16 bits, e.g. the first call returns 0x10000 and
	 * the second 0x20000. After 0xffff the counter wraps to 0, which restarts at 1, so the low 16
	 * bits are always zero and the result is never 0.
	 */
	private int nextSeqId() {
		int seq = 0;
		if (seqCounter == 0) {
			seq = 1;
			seqCounter = 2;
		} else {
			seq = seqCounter++;
			seqCounter &= 0xffff;
		}
		return seq << SEQ_SHIFT;
	}

	/**
	 * Scans at most 65535 ids starting at the cursor, wrapping 0xffff to 0, and returns the first
	 * not in pendingCalls; a cursor of 65535 gives 65535 and moves to 0. If none of the scanned
	 * ids is free it throws.
	 */
	private int allocCallId() throws Exception {
		int cid = 0;
		for (int i = 0; i < MAX_CALL_ID; i++){
			cid = callIdCursor++;
			callIdCursor &= 0xffff;
			if (!pendingCalls.containsKey(cid))
				return cid;
		}
		throw new Exception("Too many queued calls!");
	}

	/**
	 * Call is request kind 1. With a callback the entry is KIND_CALL, so close calls back with a
	 * null header; the status passed on is read from the reply only when its ACK flag is set,
	 * otherwise 0.
	 */
	public boolean call(String path, int method, Payload payload, CBCall callback, int timeout) {
		if (path == null){
			Console.print("Arguments error!");
			return false;
		}
		if (!path.startsWith("/")){
			Console.print("URL path must start with \"/\"!");
			return false;
		}
		lock.lock();
		if (channel == null || !connected) {
			lock.unlock();
			Console.print("No connection");
			return false;
		}

		int flags = 0;
		// Flag bit 0x4 marks the SET method.
		if (method == Request.VSOA_METHOD_SET)
			flags |= 4;
		int cid = 0;
		if (callback != null) {
			try {
				cid = allocCallId();
			} catch (Exception e) {
				lock.unlock();
				return false;
			}
			pendingCalls.put(cid, new PendingCall(timeout, PendingCall.KIND_CALL, callback) {
				@Override
				public void handle(Header head, Payload payload) {
					int stat = 0;
					Error err = toError(head);
					if (err == null && (head.flags & ProtocolBase.FLAG_ACK) != 0)
						stat = head.status;
					((CBCall) callback).callback(err, payload, stat);
				}
			});
		} else
			cid = nextSeqId();
		// call request
		outgoing.initHeader(1, flags, 0, cid, path);
		// The payload is optional for calls.
		if (payload != null) {
			if (!outgoing.setParam(payload.param, payload.data, payload.offset, payload.length)) {
				lock.unlock();
				return false;
			}
		}
		if (!sendTcp(outgoing)) {
			lock.unlock();
			reportError(new Error("send timeout"));
			return false;
		}
		lock.unlock();
		return true;
	}

	/**
	 * Opens a new connection to peerHost at port tunid, which the server's Stream reports by
	 * getTunid, using this client's TLS options.
	 */
	public Stream createStream(int tunid, int timeout) {
		lock.lock();
		if (channel == null || !connected) {
			lock.unlock();
			return null;
		}
		// The address is read under the lock; the stream is opened outside it because that may
		// block for up to timeout.
		InetSocketAddress addr = new InetSocketAddress(peerHost, tunid);
		lock.unlock();
		try {
			return new Stream(addr, tls, timeout, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the host text kept by connect, without a lookup.
	 */
	public String getPeerName() {
		if (channel == null || !connected)
			return null;
		return peerHost;
	}

	public TlsOption getTls() {
		return tls;
	}

	public boolean isConnected() {
		return channel == null ? false : connected;
	}

	/**
	 * Exceptions from onError are caught so they cannot end reader, timer or executor threads.
	 */
	private void reportError(Error error) {
		try {
			if (!options.syncCB) {
				onError(error);
			} else {
				synchronized (this) {
					onError(error);
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Does not catch exceptions; its callers do.
	 */
	private void invokeCallback(PendingCall pending, Header response, Payload payload){
		if (!options.syncCB) {
			pending.handle(response, payload);
		} else {
			synchronized (this) {
				pending.handle(response, payload);
			}
		}
	}

	/**
	 * Runs on executor threads. Kinds 4 and 5 are server pushes, 6 sets QoS, and everything else
	 * is a reply matched by requestId.
	 */
	private void dispatch(Header head, Payload payload, boolean quickReceived){
		switch (head.kind) {
			// published message
			case 4:
				try {
					if (!options.syncCB) {
						onMessage(head.name, payload, quickReceived);
					} else {
						synchronized (this) {
							onMessage(head.name, payload, quickReceived);
						}
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
				break;
			// datagram
			case 5:
				try {
					if (!options.syncCB) {
						onDatagram(head.name, payload, quickReceived);
					} else {
						synchronized (this) {
							onDatagram(head.name, payload, quickReceived);
						}
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
				break;
			// QoS setting, applied as the socket's IP_TOS
			case 6: {
				// Levels 0 to 7 are accepted; a nonzero level is ORed with 0x24, so level 3 sets
				// IP_TOS to 0x27 and level 0 sets 0. Other values are ignored.
				int dscp = head.version;
				if (head.version < 0 || head.version > 7)
					break;
				if (head.version > 0)
					dscp |= 0x24;
				try {
					tcpChannel.setOption(StandardSocketOptions.IP_TOS, dscp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
			default: {
				// Removal happens under the lock, so a reply racing a timeout or close runs the
				// handler at most once; unknown or expired ids are dropped.
				lock.lock();
				PendingCall pending = pendingCalls.get(head.requestId);
				if (pending == null) {
					lock.unlock();
					break;
				}
				pendingCalls.remove(head.requestId);
				lock.unlock();
				try {
					invokeCallback(pending, head, payload);
				} catch (Exception err) {
					err.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * One reader per connection. It captures channel and executor under the lock and loops while
	 * the channel is unchanged, feeding bytes into a stream decoder; frames are submitted only
	 * while the executor is the captured one.
	 */
	private void readTcp() {
		ByteBuffer buf = ByteBuffer.allocate(ProtocolBase.MAX_MESSAGE_SIZE);
		ProtocolBase proto = new ProtocolBase();
		int r = -1;
		lock.lock();
		if (channel == null) {
			lock.unlock();
			return;
		}
		ByteChannel ch = channel;
		ExecutorService exec = executor;
		lock.unlock();
		while (channel == ch) {
			try {
				r = ch.read(buf);
				// End of stream: before login, the connect request's reply or timeout ends it.
				if (r <= 0 && !connected)
					break;
				if (r <= 0)
					throw new IOException("closed");
				buf.flip();
				// Copies only the r bytes read; the buffer is then reset for the next read.
				proto.feed(Arrays.copyOfRange(buf.array(), 0, r));
				buf.clear();
				// One read may hold several frames or part of one; decode returns true once per
				// complete frame.
				while (proto.decode()) {
					lock.lock();
					if (executor == exec) {
						exec.submit(new DispatchTask(proto.header, proto.payload) {
							@Override
							public void run() {
								dispatch(response, payload, false);
							}
						});
					}
					lock.unlock();
				}
			} catch (IOException e) {
				// Only the reader that still owns the channel closes and reports, so a close
				// started elsewhere does not add a "closed" error.
				lock.lock();
				if (channel == ch) {
					close();
					lock.unlock();
					reportError(new Error("closed"));
				} else
					lock.unlock();
				break;
			} catch (ParseException e) {
				// Undecodable stream data ends the connection.
				Console.print(e.getMessage());
				close();
				reportError(new Error("parser error"));
				break;
			}
		}
	}

	/**
	 * Each datagram is decoded on its own. Parse errors are reported and the loop continues; after
	 * close the changed channel ends the loop.
	 */
	private void readUdp() {
		byte[] buf = new byte[ProtocolBase.MAX_UDP_PAYLOAD];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		ProtocolBase proto = new ProtocolBase();
		lock.lock();
		if (channel == null) {
			lock.unlock();
			return;
		}
		DatagramSocket sock = udpSocket;
		ByteChannel ch = channel;
		ExecutorService exec = executor;
		lock.unlock();
		while (channel == ch) {
			try {
				sock.receive(packet);
				proto.setBuffer(packet.getData());
				if (proto.decode()) {
					lock.lock();
					if (executor == exec) {
						exec.submit(new DispatchTask(proto.header, proto.payload) {
							@Override
							public void run() {
								dispatch(response, payload, true);
							}
						});
					}
					lock.unlock();
				}
			} catch (IOException e) {
				lock.lock();
				if (channel == ch) {
					close();
					lock.unlock();
					reportError(new Error("closed"));
				} else
					lock.unlock();
			} catch (ParseException e) {
				Console.print(e.getMessage());
				reportError(new Error("parser error"));
			}
		}
	}

	/**
	 * Runs on the timer thread each VSOA_TIMER_PERIOD. A timeout of 2.5 periods has half a period
	 * left after two ticks and expires on the third. Expired entries are removed under the lock
	 * and their handlers run on the executor with a null header.
	 */
	protected void checkTimeouts() {
		lock.lock();
		Set<Map.Entry<Integer, PendingCall>> set = pendingCalls.entrySet();
		Iterator<Map.Entry<Integer, PendingCall>> iterator = set.iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, PendingCall> entry = iterator.next();
			PendingCall pending = entry.getValue();
			if (pending.timeoutLeft > Constant.VSOA_TIMER_PERIOD) {
				pending.timeoutLeft -= Constant.VSOA_TIMER_PERIOD;
				continue;
			}
			iterator.remove();

			executor.submit(new DispatchTask(pending) {
				@Override
				public void run() {
					try {
						invokeCallback(pending, null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		lock.unlock();
	}

	public static boolean fetch(String url, ClientOption option, TlsOption tls, int method, Payload payload, CBCall callback, int timeout) {
		if (url == null) {
			Console.print("Arguments error!");
			return false;
		}
		int pathStart = url.indexOf('/', "vsoa://".length());
		String u = pathStart < 0 ? "" : url.substring(pathStart);
		if (!u.startsWith("/")) {
			Console.print("URL path must start with \"/\"!");
			return false;
		}
		Client client = new Client(option);
		if (!client.connect(url, tls, timeout)) {
			Console.print("Connect server failed!");
			return false;
		}
		boolean sent = client.call(u, method, payload, new CBCall() {

			@Override
			public void callback(Error error, Payload ret, int status) {
				callback.callback(error, ret, status);
				// Runs on an executor thread after the user callback, ending the temporary
				// session.
				client.close();
			}

		}, timeout);
		if (!sent)
			client.close();
		return sent;
	}

}
