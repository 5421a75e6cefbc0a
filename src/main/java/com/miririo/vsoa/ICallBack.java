/*
 * Empty marker interface implemented by CBCall, CBOnCall, CBPing and CBSubscribe.
 */
package com.miririo.vsoa;

public interface ICallBack {
}
