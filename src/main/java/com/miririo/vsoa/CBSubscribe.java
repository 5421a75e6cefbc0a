/*
 * Abstract callback that receives only an Error, for subclasses to implement.
 */
package com.miririo.vsoa;

abstract public class CBSubscribe implements ICallBack {
    public abstract void callback(Error ec);
}
