/*
 * Wraps one TCP connection as a blocking byte stream, optionally under TLS 1.2 through the
 * tlschannel library. A client connects in the constructor. A server only binds a non-blocking
 * listener there and gets a connection later from waitForConnect. Both then read and write through
 * the channel field. That field stays null until a connection exists, or when TLS setup fails, and
 * then write returns -1 and read returns null.
 */
package com.miririo.vsoa;

import tlschannel.ClientTlsChannel;
import tlschannel.ServerTlsChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class Stream {
    /**
     * In milliseconds, the same unit the timeout argument is used in below.
     */
    public final static int DEF_TIMEOUT = 10000;

    private SocketChannel socketChannel;
    private ServerSocketChannel serverChannel;
    private TlsOption tlsOption;
    /**
     * The stream that is actually read and written: the socket itself, or its TLS wrapper when
     * tlsOption is set; null until connected.
     */
    private ByteChannel channel;
    private int timeout;
    private boolean server;

    /**
     * timeout, in milliseconds, is the SO_TIMEOUT value, a client's connect limit and a server's
     * select wait.
     */
    public Stream(InetSocketAddress sockAddr, TlsOption tlsOption, int timeout, boolean server) throws IOException {
        this.server = server;
        this.tlsOption = tlsOption;
        this.timeout = timeout;
        if (server) {
            serverChannel = ServerSocketChannel.open();
            serverChannel.socket().setSoTimeout(timeout);
            serverChannel.socket().setReuseAddress(true);
            // Non-blocking because the listener is registered with a Selector in waitForConnect,
            // which requires it.
            serverChannel.configureBlocking(false);
            serverChannel.socket().bind(sockAddr);
        }
        else {
            socketChannel = SocketChannel.open();
            socketChannel.socket().setSoTimeout(timeout);//SO_TIMEOUT
            // Blocks at most timeout milliseconds; a failure throws IOException out of the
            // constructor.
            socketChannel.socket().connect(sockAddr, timeout);// CONNECT_TIMEOUT
            if (tlsOption != null) channel = wrapTls(socketChannel);
            else channel = socketChannel;
        }
    }

    /**
     * Builds a TLS 1.2 context from tlsOption's stores and wraps the socket as the server or
     * client side. Null manager arrays make SSLContext.init use its defaults. Returns null on
     * either caught exception, and a store that fails to load surfaces here as
     * KeyManagementException.
     */
    private ByteChannel wrapTls(SocketChannel socketChannel) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            KeyManager[] keyManagers = tlsOption.getKeyManagers();
            TrustManager[] trustManagers = tlsOption.getTrustManagers();
            sslContext.init(keyManagers, trustManagers, null);
            if (server) {
                return ServerTlsChannel.newBuilder(socketChannel, sslContext).build();
            } else {
                return ClientTlsChannel.newBuilder(socketChannel, sslContext).build();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return null;
        }
    }
 
    public int write(byte[] buff) {
        if (channel == null) return -1;
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(buff);
            // A single write may take only part of the buffer, so it loops until the buffer is
            // drained; an empty array writes nothing and returns 0.
            while (byteBuffer.hasRemaining()) {
                channel.write(byteBuffer);
            }
        } catch (IOException e) {
            return -1;
        }

        return buff.length;
    }

   public byte[] read() {
        if (channel == null) return null;
        // Each call allocates a fresh 256 KiB buffer and does one read, so a larger message, or
        // one split across reads, arrives in pieces the caller must join.
        ByteBuffer byteBuffer = ByteBuffer.allocate(256 * 1024);
        try {
            int len = channel.read(byteBuffer);
            if (len < 0) { // end of stream
                channel.close();
                return null;
            }
            // Copies just the bytes read; a read of 0 bytes yields an empty array, not null.
            return Arrays.copyOfRange(byteBuffer.array(), 0, len);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
   }
    
   /**
    * Closes the plain socket and the listener; either may be null, depending on the mode and on
    * whether a connection was accepted.
    */
   public void close() {
        if (socketChannel != null) {
            try {
                socketChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (serverChannel != null) {
            try {
                serverChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * For a server, returns the listening port that clients dial; for a client, the remote port it
     * connected to; -1 if that channel is missing.
     */
    public int getTunid() {
        if (server) {
            if (serverChannel == null) return -1;
            return serverChannel.socket().getLocalPort();
        }
        else {
            if (socketChannel == null) return -1;
            return socketChannel.socket().getPort();
        }
    }

	/**
	 * Waits up to timeout ms for an incoming connection and handles only the first ready key.
	 * Returns true once socketChannel and channel point to the new connection, and each success
	 * replaces the previous ones. Returns false for a client, on timeout, on an invalid or
	 * non-accept key, or on IOException.
	 */
	public boolean waitForConnect() {
	    if (!server) return false; 
	    // Try-with-resources closes the selector, which cancels this registration so a later call
	    // can register the listener again.
	    try (Selector selector = Selector.open()) {
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
            selector.select(timeout);// waits up to timeout
            Set<SelectionKey> selectedKeys = selector.selectedKeys();

            Iterator<SelectionKey> iter = selectedKeys.iterator();

            if (!iter.hasNext()) {
                return false;
            }

            SelectionKey selectionKey = iter.next();
            iter.remove();

            // Validates the key
            if (!selectionKey.isValid()) {
                return false;
            }

            // Checks someone is ready for a connection
            if (!selectionKey.isAcceptable()) {
                return false;
            } 	         
            
            socketChannel = serverChannel.accept(); //socketChannel accept
            socketChannel.socket().setTcpNoDelay(true); //TCP_NODELAY
            socketChannel.socket().setSoTimeout(timeout);//SO_TIMEOUT
            // The listener is non-blocking, but the accepted socket is made blocking so that read
            // and write wait for data, as on the client side.
            socketChannel.configureBlocking(true);
            if (tlsOption != null) channel = wrapTls(socketChannel);
            else channel = socketChannel;
	    } catch (IOException e) {
	        return false;
	    }
	    
	    return true;
	}        
}
