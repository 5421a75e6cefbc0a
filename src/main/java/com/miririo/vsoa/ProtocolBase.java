/*
 * Frames messages as a 20-byte big-endian header followed by name, param and data bytes and 0 to 3
 * pad bytes that bring the length to a multiple of four. A sender fills header and payload through
 * initHeader, setStatus and setParam, then calls encode. A receiver hands bytes to feed or
 * setBuffer and calls decode repeatedly: each true result replaces header and payload with one
 * message, and false means more bytes are needed. feed and decode share the receive buffer and
 * read position, and decode drops consumed bytes itself.
 */
package com.miririo.vsoa;

import java.util.Arrays;

class ProtocolBase {
	protected Header header = new Header();
	protected Payload payload = new Payload(null, null);
	private byte [] buffer;
	/**
	 * Index of the next unread byte; it is 0 whenever decode has returned false, because a fully
	 * consumed buffer is set to null.
	 */
	private int bufferPos;
	
	protected static final int STATE_NONE = 0;
	protected static final int STATE_HEADER = 1;
	protected static final int STATE_PARAM = 2;
	protected static final int STATE_DATA = 3;
	protected static final int STATE_COMPLETE = 4;
	protected static final int STATE_ERROR = 5;
	protected static final int STATE_CLOSED = 6;
	
	protected static final int MASK_BYTE = 255;
	// flags mask
	protected static final int FLAG_REQUEST = 0x01;
	protected static final int FLAG_ACK = 0x02;
	protected static final int FLAG_ENCRYPT = 0x04;
	/**
	 * The top two flag bits hold the pad byte count, 0 to 3.
	 */
	protected static final int PAD_MASK = 0xc0;
	// current version
	protected static final int PROTOCOL_VERSION = 6;
	// kinds
	protected static final int KIND_NONE = 0;
	protected static final int KIND_CALL = 1;
	protected static final int KIND_REPLY = 2;
	protected static final int KIND_EVENT = 3;
	protected static final int KIND_PING = 4;
	protected static final int KIND_PONG = 5;
	protected static final int KIND_ERROR = 6;

	/**
	 * Header layout: magic, kind, flags and version bytes, then request id (4), status (2), name
	 * length (2), param length (4) and data length (4).
	 */
	protected static final int HEADER_SIZE = 20;
	/**
	 * 262144 bytes including the header, so a body is at most 262124.
	 */
	protected static final int MAX_MESSAGE_SIZE = (1<<18);
	protected static final int MAX_BODY_SIZE = (MAX_MESSAGE_SIZE - HEADER_SIZE);
	protected static final int MAX_UDP_PAYLOAD = 65507;

	private static final int RECV_RETRIES = 9;
	private static final int SEND_RETRIES = 2;
		
	//
	// Header
	//
	protected class Header {
		public int magic;
		public int flags;
		public int status;
		public int requestId;
		public int kind;
		public int version;
		public String name;
		
		public Header() {
		}
		
		public Header(Header hdr) {
			this.magic = hdr.magic;
			this.kind = hdr.kind;
			this.flags = hdr.flags;
			this.version = hdr.version;
			this.requestId = hdr.requestId;
			this.name = hdr.name;
			this.status = hdr.status;
		}
	}

	//
	// ParseException
	//
	protected class ParseException extends Exception {
		private static final long serialVersionUID = 2341676210246081290L;

		public ParseException(String message) {
			super(message);
		}
	}
	
	protected ProtocolBase() {
	}
	
	/**
	 * Sets magic 0x29 and status 0 and resets payload to an empty param and empty data; call it
	 * before setParam, since it overwrites the payload.
	 */
	protected void initHeader(int kind, int flags, int version, int requestId) {
		initHeader(kind, flags, version, requestId, null);
	}
	
	protected void initHeader(int kind, int flags, int version, int requestId, String name) {
		this.header.magic = 0x29;
		this.header.kind = kind;
		this.header.flags = flags;
		this.header.version = version;
		this.header.requestId = requestId;
		this.header.name = name;
		this.header.status = 0;
		
		this.payload.param = "";
		this.payload.data = new byte[0];
		this.payload.offset = 0;
		this.payload.length = 0;
	}
	
	protected void setStatus(int status) {
		this.header.status = status;
		if (status != 0)
			this.header.flags |= FLAG_ACK;
		else
			this.header.flags &= ~FLAG_ACK;
	}

	protected boolean setParam(String param) {
		return setParam(param, null, 0, 0);
	}
	
	protected boolean setParam(String param, byte[] data) {
		return setParam(param, data, 0, 0);
	}
	
	/**
	 * Trims by copying: offset drops leading bytes, then length keeps that many of the rest, so 10
	 * bytes with offset 2 and length 5 keep bytes 2 to 6. payload.offset and payload.length are
	 * not touched, and out-of-range values return false after param and data are already assigned.
	 */
	protected boolean setParam(String param, byte[] data, int offset, int length) {
		this.payload.param = param;
		this.payload.data = data;
		if (offset > 0) {
			if (offset > this.payload.data.length)
				return false;
			this.payload.data = Arrays.copyOfRange(this.payload.data, offset, 
					this.payload.data.length);
		}
		if (length > 0) {
			if (length > this.payload.data.length)
				return false;
			this.payload.data = Arrays.copyOfRange(this.payload.data, 0, length);
		}
		return true;
	}
	
	protected byte[] encode() {
		int offset = 0;
		int contSize = HEADER_SIZE;
		byte[] nameBytes = new byte[0];
		byte[] paramBytes = new byte[0];
		byte[] dataBytes = new byte[0];

		if (this.header.name != null) {
			nameBytes = this.header.name.getBytes();
			contSize += nameBytes.length;
		}
		if (this.payload.param != null) {
			paramBytes = this.payload.param.getBytes();
			contSize += paramBytes.length;
		}
		if (this.payload.data != null) {
			dataBytes = this.payload.data;
			contSize += dataBytes.length;
		}
		// padding 
		int pad = contSize & 0x03;
		if (pad != 0) {
			pad = 3 - pad + 1;
			this.header.flags |= ((pad << 6) & PAD_MASK);
			contSize += pad;
		}
		// An oversize message yields an empty array instead of an exception.
		if (contSize > MAX_MESSAGE_SIZE) {
			return new byte[0];
		}
		byte[] buff = new byte[contSize];
		buff[offset++] = (byte)(this.header.magic & MASK_BYTE);
		buff[offset++] = (byte)(this.header.kind & MASK_BYTE);
		buff[offset++] = (byte)(this.header.flags & MASK_BYTE);
		buff[offset++] = (byte)(this.header.version & MASK_BYTE);
		ByteUtil.writeInt(buff, offset, this.header.requestId, true);
		offset += 4;
		ByteUtil.writeShort(buff, offset, this.header.status, true);
		offset += 2;
		// Lengths are byte counts of the strings encoded in the platform default charset, not
		// character counts.
		ByteUtil.writeShort(buff, offset, this.header.name == null ? 0 : nameBytes.length, true);
		offset += 2;
		ByteUtil.writeInt(buff, offset, this.payload.param == null ? 0 : paramBytes.length, true);
		offset += 4;
		ByteUtil.writeInt(buff, offset, this.payload.data == null ? 0 : this.payload.data.length, true);
		offset += 4;
		if (this.header.name != null) {
			System.arraycopy(nameBytes, 0, buff, offset, nameBytes.length);
			offset += nameBytes.length;
		}
		if (this.payload.param != null) {
			System.arraycopy(paramBytes, 0, buff, offset, paramBytes.length);
			offset += paramBytes.length;
		}
		if (this.payload.data != null) {
			System.arraycopy(dataBytes, 0, buff, offset, dataBytes.length);
			offset += dataBytes.length;
		}
		return buff;
	}
	
	protected boolean decode() throws ParseException {
		int offset = 0;
		int rem;
		int nameLen;
		int paramLen;
		int dataLen;
		int msgLen = 0;

		if (this.buffer == null || this.buffer.length == 0)
			return false;
		// A first unread byte other than the 0x29 magic is rejected with ParseException, leaving
		// the buffer as it was.
		if (this.buffer[this.bufferPos] != (byte)0x29)
			throw new ParseException("parser failed");
		rem = this.buffer.length - this.bufferPos;
		// With too few bytes for a header, consumed bytes are dropped so that the next feed
		// appends only to unread data, and decode waits.
		if (rem < HEADER_SIZE) {
			if (this.bufferPos > 0) {
				this.buffer = Arrays.copyOfRange(this.buffer, this.bufferPos, this.buffer.length);
				this.bufferPos = 0;
			}
			return false;
		}
		// New Header and Payload objects are made for each message, so objects from an earlier
		// decode keep their values.
		this.header = new Header();
		offset = this.bufferPos;
		this.header.magic = this.buffer[offset++] & MASK_BYTE;
		this.header.kind = this.buffer[offset++] & MASK_BYTE;
		this.header.flags = this.buffer[offset++] & MASK_BYTE;
		this.header.version = this.buffer[offset++] & MASK_BYTE;
		this.header.requestId = ByteUtil.readInt(this.buffer, offset, true);
		offset += 4;
		this.header.status = ByteUtil.readShort(this.buffer, offset, true);
		offset += 2;
		nameLen = ByteUtil.readShort(this.buffer, offset, true);
		offset += 2;
		paramLen = ByteUtil.readInt(this.buffer, offset, true);
		offset += 4;
		dataLen = ByteUtil.readInt(this.buffer, offset, true);
		offset += 4;
		// A length field with its top bit set reads as negative and is rejected here, as is one
		// above 262124.
		if (paramLen < 0 || paramLen > MAX_BODY_SIZE || dataLen < 0 || dataLen > MAX_BODY_SIZE)
			throw new ParseException("parser failed");
		// For example, name 4, param 0, data 10 and pad 2 give 20 + 4 + 0 + 10 + 2 = 36 bytes.
		msgLen = HEADER_SIZE + nameLen + paramLen + dataLen + ((this.header.flags & PAD_MASK) >> 6);
		if (msgLen > MAX_MESSAGE_SIZE)
			throw new ParseException("parser failed");
		// If the body has not fully arrived, decode compacts the buffer in the same way and
		// returns false without consuming the header.
		if ((this.buffer.length - this.bufferPos) < msgLen) {	
			if (this.bufferPos > 0) {
				this.buffer = Arrays.copyOfRange(this.buffer, this.bufferPos, this.buffer.length);
				this.bufferPos = 0;
			}
			return false;
		}	
		// get method/event/error name
		if (nameLen != 0) {
			this.header.name = new String(Arrays.copyOfRange(this.buffer, offset, offset + nameLen));
			offset += nameLen;
		}
		else
			this.header.name = null;
		this.payload = new Payload(null, null);
		// get param
		if (paramLen != 0) {
			byte[] bs = Arrays.copyOfRange(this.buffer, offset, offset + paramLen);
			offset += paramLen;
			this.payload.param = new String(bs);
		}
		else
			this.payload.param = null;
		// get data
		if (dataLen != 0) {
			this.payload.data = Arrays.copyOfRange(this.buffer, offset, offset + dataLen);
			offset += dataLen;
		}
		else
			this.payload.data = null;
		if ((this.header.flags & PAD_MASK) != 0) {
			offset += (this.header.flags & PAD_MASK) >> 6;
		}
		this.payload.offset = 0;
		this.payload.length = 0;
		this.bufferPos = offset;
		// All bytes are used, so the buffer is released and the next feed starts fresh.
		if (this.bufferPos >= this.buffer.length) {
			this.buffer = null;
			this.bufferPos = 0;
		}
		return true;
	}
	
	/**
	 * Keeps the first array without copying; later arrays are joined to the whole stored buffer
	 * and reading restarts at index 0. This relies on decode having returned false, which removes
	 * consumed bytes, before more bytes are fed.
	 */
	protected void feed(byte[] bytes) {
		if (this.buffer == null) {
			this.buffer = bytes;
			this.bufferPos = 0;
		}
		else {
			byte[] buff = new byte[this.buffer.length + bytes.length];
			System.arraycopy(this.buffer, 0, buff, 0, this.buffer.length);
			System.arraycopy(bytes, 0, buff, this.buffer.length, bytes.length);
			this.buffer = buff;
			this.bufferPos = 0;
		}
	}
	
	/**
	 * Replaces any pending bytes outright and reads from the start.
	 */
	protected void setBuffer(byte[] bytes) {
		this.buffer = bytes;
		this.bufferPos = 0;
	}
}
