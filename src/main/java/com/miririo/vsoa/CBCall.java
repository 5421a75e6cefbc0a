/*
 * Abstract callback receiving an Error, a Payload and an integer index.
 */
package com.miririo.vsoa;

abstract public class CBCall implements ICallBack {
	public abstract void callback(Error ec, Payload payload, int index);
}
