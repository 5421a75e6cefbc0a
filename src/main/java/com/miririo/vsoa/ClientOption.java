/*
 * Groups the settings a client is configured with: a password, ping interval, timeout and maximum
 * lost count, a syncCB flag and a pool size. Each constructor assigns all six public fields and
 * fills those it does not take with 0 for the ping values, false for syncCB and
 * Constant.VSOA_DEF_THD_POOLSIZE (10) for poolSize. No value is checked, and the fields stay
 * writable after construction.
 */
package com.miririo.vsoa;

public class ClientOption {
    public String passwd;
    public int pingInterval;
    public int pingTimeout;
    public int pingMaxLost;
    public int poolSize;
    public boolean syncCB;


    public ClientOption(String passwd){
        this.passwd = passwd;
        this.pingInterval = 0;
        this.pingTimeout = 0;
        this.pingMaxLost = 0;
        this.syncCB = false;
        this.poolSize = Constant.VSOA_DEF_THD_POOLSIZE;
    }

    public ClientOption(String passwd, boolean syncCB){
        this.passwd = passwd;
        this.pingInterval = 0;
        this.pingTimeout = 0;
        this.pingMaxLost = 0;
        this.syncCB = syncCB;
        this.poolSize = Constant.VSOA_DEF_THD_POOLSIZE;
    }

    /**
     * Besides the six-argument form, this is the only constructor that overrides the default pool
     * size; the ping values stay 0.
     */
    public ClientOption(String passwd, boolean syncCB, int poolSize){
        this.passwd = passwd;
        this.pingInterval = 0;
        this.pingTimeout = 0;
        this.pingMaxLost = 0;
        this.syncCB = syncCB;
        this.poolSize = poolSize;
    }

    public ClientOption(String passwd, int pingInterval, int pingTimeout, int pingMaxLost){
        this.passwd = passwd;
        this.pingInterval = pingInterval;
        this.pingTimeout = pingTimeout;
        this.pingMaxLost = pingMaxLost;
        this.syncCB = false;
        this.poolSize = Constant.VSOA_DEF_THD_POOLSIZE;
    }

    public ClientOption(String passwd, int pingInterval, int pingTimeout, int pingMaxLost, boolean syncCB){
        this.passwd = passwd;
        this.pingInterval = pingInterval;
        this.pingTimeout = pingTimeout;
        this.pingMaxLost = pingMaxLost;
        this.syncCB = syncCB;
        this.poolSize = Constant.VSOA_DEF_THD_POOLSIZE;
    }

    public ClientOption(String passwd, int pingInterval, int pingTimeout, int pingMaxLost, boolean syncCB, int poolSize){
        this.passwd = passwd;
        this.pingInterval = pingInterval;
        this.pingTimeout = pingTimeout;
        this.pingMaxLost = pingMaxLost;
        this.syncCB = syncCB;
        this.poolSize = poolSize;
    }
}
