/*
 * Bundles a string parameter with a byte array, an offset and a length; the two-argument
 * constructor sets offset and length to 0.
 */
package com.miririo.vsoa;

public class Payload {
	public String param;
	public byte[] data;
	public int offset;
	public int length;
	
	public Payload(String param, byte[] data) {
		this.param = param;
		this.data = data;
		this.offset = 0;
		this.length = 0;
	}
	
	public Payload(String param, byte[] data, int offset, int length) {
		this.param = param;
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
}
