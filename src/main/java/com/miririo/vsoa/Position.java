/*
 * Runs a UDP name lookup service and its client. start binds the given address and answers, on its
 * own thread, JSON queries naming a service and optional domain by sending back the matching
 * item's address, domain, port and security flag; unmatched queries go to onQuery. The static
 * lookup asks one given server, or else the servers in the VSOA_POS_SERVER environment variable
 * and then those in a platform config file, and returns the first answer.
 */
package com.miririo.vsoa;

import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Scanner;

public class Position {
	private static final int BUFFER_SIZE = 2048;
	private static final String WINDOWS_POS_PATH = "C:\\Windows\\System32\\drivers\\etc\\vsoa.pos";
	private static final String UNIX_POS_PATH = "/etc/vsoa.pos";
	private PositionItem[] items;
	private SocketAddress address;
	private DatagramSocket socket;
	private Thread thread;
	/**
	 * Volatile so that stop, called from another thread, is seen by the receive loop.
	 */
	private volatile boolean running;
	
	public static class PositionItem {
		public String name;
		public int domain;
		public String address;
		public int port;
		public boolean security;

		public PositionItem(String name, int domain, String address, int port, boolean security) {
			this.name = name;
			this.domain = domain;
			this.address = address;
			this.port = port;
			this.security = security;
		}
	}
	
	public class ReqItem {
		public String name;
		public int domain;
		public String address;
		public int port;

		public ReqItem(String name, int domain, String address, int port) {
			this.name = name;
			this.domain = domain;
			this.address = address;
			this.port = port;
		}
	}
	
	public Position(PositionItem[] items, SocketAddress address) {
		this.items = items;
		this.address = address;
		this.running = false;
	}
	
	/**
	 * Closing the socket makes the blocked receive throw; the loop's catch prints the trace and,
	 * with running now false, ends.
	 */
	public void stop() {
		running = false;
		if (socket != null)
			socket.close();
	}
	
	public boolean start() {
		// Bound before start returns, so that a query sent right after it is answered.
		try {
			this.socket = new DatagramSocket(this.address);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return false;
		}
		this.thread = new Thread() {
			@Override
			public void run() {
				Position.this.recvThread();
			}
		};
		running = true;
		this.thread.start();
		return true;
	}
	
	/**
	 * The reply body has the form {"addr":"...","domain":2,"port":3000,"security":false} and goes
	 * to the querying host and port taken from reqItem.
	 */
	public boolean replay(ReqItem reqItem, PositionItem item) {
		String json = JsonUtil.appendJsonField(null, "addr", item.address, true);
		json = JsonUtil.appendJsonField(json, "domain", Integer.toString(item.domain), false);
		json = JsonUtil.appendJsonField(json, "port", Integer.toString(item.port), false);
		json = JsonUtil.appendJsonField(json, "security", item.security ? "true" : "false", false);
		DatagramPacket pkt = new DatagramPacket(json.getBytes(), json.getBytes().length);
		pkt.setSocketAddress(new InetSocketAddress(reqItem.address, reqItem.port));
		try {
			this.socket.send(pkt);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void recvThread() {
		byte[] buffer = new byte[BUFFER_SIZE];
		while (this.running) {
			try {
				DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);
				// Each packet is handled on its own; a malformed domain or any other exception is
				// printed and the loop waits for the next packet.
				this.socket.receive(pkt);
				String data = new String(pkt.getData(), pkt.getOffset(), pkt.getLength());

				String name = JsonUtil.getJsonValue(data, "name");
				int domain = 0;
				if (JsonUtil.getJsonValue(data, "domain") != null) {
					domain = Integer.valueOf(JsonUtil.getJsonValue(data, "domain"));
				}
				PositionItem item = null;
				// A query domain of 0 matches any item with that name; the loop does not stop at a
				// match, so the last matching item wins, and a missing name matches nothing.
				for (int i = 0; i < this.items.length; i++) {
					if (this.items[i].name.equals(name)) {
						if (this.items[i].domain == domain || domain == 0)
							item = this.items[i];
					}
				}
				ReqItem req = new ReqItem(name, domain, pkt.getAddress().getHostAddress(), pkt.getPort());
				if (item == null) {
					onQuery(req);
				}
				else {
					replay(req, item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.socket.close();
		this.running = false;
	}
	
	/**
	 * Hook for queries that no item answers; it does nothing here and can be overridden.
	 */
	public void onQuery(ReqItem item) {
		
	}

	public static VsoaSocketAddress lookup(SocketAddress address, String service, int domain) {
		String envvar;
		String cfgpath;
		VsoaSocketAddress addr;

		// For example, domain 0 becomes Constant.AF_INET, so the query carries domain 2.
		domain = domain == 0 ? Constant.AF_INET : domain;
		// An explicit server is the only one tried, and its failure returns null without the
		// fallbacks.
		if (address != null) {
			return Position.queryAddress(address, service, domain);
		}
		envvar = System.getenv("VSOA_POS_SERVER");
		if (envvar != null) {
			// Entries look like host:port or [host]:port; the last colon splits them so an IPv6
			// host keeps its own colons, brackets are removed, and bad entries are skipped.
			String[] servers = envvar.split(",");
			for (int i = 0; i < servers.length; i++) {
				if (servers[i].contains(":")) {
					try {
						String ip = servers[i].substring(0, servers[i].lastIndexOf(':')).trim();
						if (ip.startsWith("[") && ip.endsWith("]"))
							ip = ip.substring(1, ip.length() - 1);
						int port = Integer.valueOf(servers[i].substring(servers[i].lastIndexOf(':') + 1).trim());
						addr = Position.queryAddress(
								new InetSocketAddress(ip, port), service, domain);
						if (addr != null)
							return addr;
					}
					catch (Exception e) {
						continue;
					}
				}
			}
		}
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
			cfgpath = WINDOWS_POS_PATH;
		}
		else {
			cfgpath = UNIX_POS_PATH;
		}
		// Each line holds an address and a port separated by the first space; lines without a
		// space are skipped, while a missing file or an unparsable port ends the scan and returns
		// null.
		try (Scanner scanner = new Scanner(new FileReader(cfgpath))) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine().trim();
				if (line.indexOf(' ') < 0)
					continue;
				String ip = line.substring(0, line.indexOf(' ')).trim();
				int port = Integer.valueOf(line.substring(line.indexOf(' ') + 1).trim());
				addr = Position.queryAddress(new InetSocketAddress(ip, port), service, domain);
				if (addr != null)
					return addr;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Sends {"name":service,"domain":N} from a fresh socket and waits for a reply up to three
	 * times, 2000 ms each, so an absent server costs about six seconds.
	 */
	private static VsoaSocketAddress queryAddress(SocketAddress posAddr, String service, int domain) {
		String data;
		
		try {
			DatagramSocket socket = new DatagramSocket();
			socket.setSoTimeout(2000);
			
			data = JsonUtil.appendJsonField("", "name", service, true);
			data = JsonUtil.appendJsonField(data, "domain", Integer.toString(domain), false);
			
			DatagramPacket pkt = new DatagramPacket(data.getBytes(), data.getBytes().length);
			pkt.setSocketAddress(posAddr);
			socket.send(pkt);

			byte[] buffer = new byte[BUFFER_SIZE];
			DatagramPacket pkt2 = new DatagramPacket(buffer, buffer.length);
			for (int j = 0; j < 3; j++) {
				try {
					socket.receive(pkt2);
					data = new String(pkt2.getData(), pkt2.getOffset(), pkt2.getLength());
					socket.disconnect();
					String addr = JsonUtil.getJsonValue(data, "addr");
					// A reply without port or security throws on this or the next line, which ends
					// the query with null instead of trying again.
					int port = Integer.valueOf(JsonUtil.getJsonValue(data, "port"));
					boolean security = JsonUtil.getJsonValue(data, "security").equals("true");
					// A reply with a null addr or port 0 is ignored, and the next receive is
					// tried.
					if (addr != null && port != 0) {
						socket.close();
						return new VsoaSocketAddress(addr, port, security);
					}
				} catch (SocketTimeoutException ex) {
					continue;
				} catch (Exception e) {
					e.printStackTrace();
					socket.close();
					return null;
				}
			}
			socket.close();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
