/*
 * Converts between integers and 2-, 4- or 8-byte runs in a byte array, in either byte order;
 * ProtocolBase uses the big-endian forms for its message header. The read methods return 0 when
 * the field would run past the array's end, while the write methods store only the bytes that fit.
 */
package com.miririo.vsoa;

class ByteUtil {
  /**
   * Big-endian treats the byte at offset as most significant, little-endian the last one: {0x12,
   * 0x34} gives 0x1234 or 0x3412, always within 0 to 65535.
   */
  public static int readShort(byte[] buff, int offset, boolean bigEndian) {
    int value = 0;
	int len = 2;
	
	if (offset + len > buff.length)
	  return 0;
	for (int i = 0; i < len && offset + i < buff.length; i++) {
	  if (!bigEndian) {
		value <<= 8;
		value += buff[offset + len - i - 1] & 0xff;
	  }
	  else {
		value <<= 8;
		value += buff[offset + i] & 0xff;
	  }
	}
	return value;
  }
	  
  /**
   * Each byte is shifted into an int, so a set top bit in the most significant byte yields a
   * negative result; four 0xFF bytes give -1.
   */
  public static int readInt(byte[] buff, int offset, boolean bigEndian) {
    int value = 0;
	int len = 4;
	
	if (offset + len > buff.length)
	  return 0;
	for (int i = 0; i < len && offset + i < buff.length; i++) {
	  if (!bigEndian) {
		value <<= 8;
		value += buff[offset + len - i - 1] & 0xff;
	  }
	  else {
	    value <<= 8;
		value += buff[offset + i] & 0xff;
	  }
	}
	return value;
  }
	  
  public static long readLong(byte[] buff, int offset, boolean bigEndian) {
	long value = 0;
	int len = 8;
	
	if (offset + len > buff.length)
	  return 0;
	for (int i = 0; i < len && offset + i < buff.length; i++) {
	  if (!bigEndian) {
	    value <<= 8;
		value += buff[offset + len - i - 1] & 0xff;
	  }
	  else {
	    value <<= 8;
		value += buff[offset + i] & 0xff;
	  }
	}
	return value;
  }
	  
  /**
   * Stores the least significant byte first, at the last slot for big-endian or at offset
   * otherwise.
   */
  public static void writeLong(byte[] buff, int offset, long value, boolean bigEndian) {
	int len = 8;
	for (int i = 0; i < len && offset + i < buff.length; i++) {
	  if (bigEndian) {
	    buff[offset + len - i - 1] = (byte)(value & 0xff);
	    value >>= 8;
	  }
	  else {
		buff[offset + i] = (byte)(value & 0xff);
	    value >>= 8;
	  }
	}
  }
	  
  public static void writeInt(byte[] buff, int offset, int value, boolean bigEndian) {
	int len = 4;
	for (int i = 0; i < len && offset + i < buff.length; i++) {
	  if (bigEndian) {
		buff[offset + len - i - 1] = (byte)(value & 0xff);
	    value >>= 8;
	  }
	  else {
		buff[offset + i] = (byte)(value & 0xff);
	    value >>= 8;
	  }
	}
  }
	  
  public static void writeShort(byte[] buff, int offset, int value, boolean bigEndian) {
	int len = 2;
	for (int i = 0; i < len && offset + i < buff.length; i++) {
	  if (bigEndian) {
	    buff[offset + len - i - 1] = (byte)(value & 0xff);
	    value >>= 8;
	  }
	  else {
	    buff[offset + i] = (byte)(value & 0xff);
        value >>= 8;
	  }
	}
  }
}
