/*
 * Abstract handler given method name, client handle, request and payload; returns boolean.
 */
package com.miririo.vsoa;

abstract public class CBOnCall implements ICallBack {
	public abstract boolean Callback(String method, Server.CliHandle cid, Request request, Payload payload);
}
