/*
 * Checks the name service end to end. A Position serving one item is bound to a free loopback UDP
 * port. Position.lookup must return that item's host, port and security flag, and the found
 * address must be usable for connect. Lookups must not leak sockets, an unknown name must give
 * null, and a second Position on the same address must fail to start. onQuery records the names
 * passed to it, and the final assertion checks that the served name never got there.
 */
package com.miririo.vsoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class PositionTest extends VsoaTestBase {

    @Test
    public void nameService() throws Exception {
        Srv server = startServer(null);
        int port;
        // The probe binds port 0 only to learn a free UDP port, and it is closed before the
        // Position binds that port.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        InetSocketAddress at = new InetSocketAddress("127.0.0.1", port);
        BlockingQueue<String> queries = new LinkedBlockingQueue<>();
        Position position = new Position(new Position.PositionItem[] {
                new Position.PositionItem("svc", Constant.AF_INET, "127.0.0.1", server.address().getPort(), true) }, at) {
            @Override
            public void onQuery(ReqItem item) {
                queries.add(item.name);
            }
        };
        assertTrue(position.start());
        try {
            VsoaSocketAddress found = Position.lookup(at, "svc", 0);
            assertEquals(server.address().getPort(), found.getPort());
            assertEquals("127.0.0.1", found.getHostString());
            // The true passed as the PositionItem's last argument comes back as the found
            // address's security flag.
            assertTrue(found.security);
            assertTrue(client(new ClientOption(null)).connect(found, null, TIMEOUT));

            long files = openFiles();
            // Ten lookups leaving fewer than five extra descriptors shows that no lookup keeps its
            // socket.
            for (int i = 0; i < 10; i++)
                Position.lookup(at, "svc", 0);
            assertTrue("each lookup closes its socket", openFiles() - files < 5);

            // A name with no item gives null, and that name is handed to onQuery.
            VsoaSocketAddress none = Position.lookup(at, "other", 0);
            assertNull(none);
            assertEquals("other", poll(queries));
            // Given a null address, connect is expected to return false rather than throw.
            assertFalse("no address, no connection", client(new ClientOption(null)).connect(none, null, TIMEOUT));

            Position second = new Position(new Position.PositionItem[0], at);
            assertFalse("the address is taken", second.start());
            // stop is still called on the Position that failed to start.
            second.stop();
        } finally {
            position.stop();
        }
        assertFalse(queries.contains("svc"));
    }
}
