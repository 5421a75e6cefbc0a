/*
 * Prints one message followed by a line break to standard output.
 */
package com.miririo.vsoa;

class Console {
	protected static void print(String message) {
		System.out.println(message);
	}
}
