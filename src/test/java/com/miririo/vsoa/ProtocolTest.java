/*
 * Checks the frame codec and the byte and JSON helpers. frame encodes one frame with ProtocolBase.
 * The tests feed those bytes into a second ProtocolBase and call decode, which returns true and
 * sets header and payload once a whole frame is buffered. It returns false when more bytes are
 * needed or none are left, and throws ParseException when the first byte is wrong. The byte-order
 * and JSON helpers are checked against fixed values.
 */
package com.miririo.vsoa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ProtocolTest {

    static byte[] frame(int kind, int id, String name, String param, byte[] data) {
        ProtocolBase out = new ProtocolBase();
        // The second and third header arguments are left at 0. Only kind, request id and name are
        // read back by these tests.
        out.initHeader(kind, 0, 0, id, name);
        out.setParam(param, data);
        return out.encode();
    }

    @Test
    public void frameSurvivesEncodeAndDecode() throws Exception {
        byte[] bytes = frame(1, 42, "/path", "{\"a\":1}", new byte[] { 9, 8, 7 });
        assertEquals("padded to four bytes", 0, bytes.length % 4);
        // 20 header bytes, 5 for "/path", 7 for the param and 3 data bytes make 35, and one pad
        // byte brings the frame to 36.
        assertEquals(20 + 5 + 7 + 3 + 1, bytes.length);

        ProtocolBase in = new ProtocolBase();
        in.feed(bytes);
        assertTrue(in.decode());
        assertEquals(1, in.header.kind);
        assertEquals(42, in.header.requestId);
        assertEquals("/path", in.header.name);
        assertEquals("{\"a\":1}", in.payload.param);
        assertArrayEquals(new byte[] { 9, 8, 7 }, in.payload.data);
        // Once the only buffered frame has been taken, decode returns false instead of handing it
        // out again.
        assertFalse(in.decode());
    }

    @Test
    public void framesSplitAndJoined() throws Exception {
        byte[] one = frame(5, 1, "/one", "x", null);
        byte[] two = frame(4, 2, "/two", null, new byte[] { 1 });
        ProtocolBase in = new ProtocolBase();

        // Ten bytes is less than a frame, so decode must return false and keep those bytes for the
        // rest that follows.
        in.feed(Arrays.copyOfRange(one, 0, 10));
        assertFalse(in.decode());
        in.feed(Arrays.copyOfRange(one, 10, one.length));
        assertTrue(in.decode());
        assertEquals("/one", in.header.name);
        // A frame built with null data decodes to null data, not an empty array.
        assertNull(in.payload.data);

        byte[] both = Arrays.copyOf(one, one.length + two.length);
        System.arraycopy(two, 0, both, one.length, two.length);
        // Feeding two frames at once must yield exactly one frame per decode, in the order they
        // were fed.
        in.feed(both);
        assertTrue(in.decode());
        assertEquals("/one", in.header.name);
        assertTrue(in.decode());
        assertEquals("/two", in.header.name);
        assertNull(in.payload.param);
        assertFalse(in.decode());
    }

    @Test(expected = ProtocolBase.ParseException.class)
    public void wrongFirstByteIsRefused() throws Exception {
        byte[] bytes = frame(1, 1, "/p", null, null);
        // Only the first byte is changed, so the throw comes from that byte and not from the
        // frame's length.
        bytes[0] = 0x30;
        ProtocolBase in = new ProtocolBase();
        in.feed(bytes);
        in.decode();
    }

    @Test
    public void byteOrders() {
        byte[] b = new byte[8];
        // The last argument picks the order: true writes 0x01020304 as 1, 2, 3, 4, and reading
        // those bytes with false gives 0x04030201.
        ByteUtil.writeInt(b, 0, 0x01020304, true);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 0, 0, 0, 0 }, b);
        assertEquals(0x04030201, ByteUtil.readInt(b, 0, false));
        ByteUtil.writeShort(b, 4, 0xABCD, false);
        assertEquals(0xABCD, ByteUtil.readShort(b, 4, false));
        // 0xABCD written with false and read with true comes back swapped as 0xCDAB.
        assertEquals(0xCDAB, ByteUtil.readShort(b, 4, true));
        ByteUtil.writeLong(b, 0, 0x0102030405060708L, false);
        assertEquals(0x0807060504030201L, ByteUtil.readLong(b, 0, true));
        // Four bytes from offset 6 would run past the eight-byte array, and readInt returns 0 for
        // that instead of throwing.
        assertEquals("short of bytes", 0, ByteUtil.readInt(b, 6, true));
    }

    @Test
    public void json() {
        // The boolean decides quoting: "svc" becomes a JSON string and "80" a bare number. A null
        // start string begins a new object.
        String json = JsonUtil.appendJsonField(null, "name", "svc", true);
        json = JsonUtil.appendJsonField(json, "port", "80", false);
        assertEquals("{\"name\":\"svc\",\"port\":80}", json);
        assertEquals("svc", JsonUtil.getJsonValue(json, "name"));
        assertEquals("80", JsonUtil.getJsonValue(json, "port"));
        assertNull(JsonUtil.getJsonValue(json, "none"));

        // Null entries are dropped, so three inputs give a two-element array.
        String array = JsonUtil.toJsonArray(new String[] { "/a", null, "/b" });
        assertEquals("[\"/a\",\"/b\"]", array);
        assertArrayEquals(new String[] { "/a", "/b" }, JsonUtil.parseJsonArray(array));
    }
}
