/*
 * Carries a message and status; the one-argument constructor leaves status 0.
 */
package com.miririo.vsoa;

public class Error {
	public String message;
	public int status;
	
	public Error(String message) {
		this.message = message;
	}
	public Error(String message, int status) {
		this.message = message;
		this.status = status;
	}
}
