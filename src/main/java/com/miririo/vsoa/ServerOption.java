/*
 * Groups the settings of a server: an info string, a password, a synchronous-callback flag and a
 * thread pool size.
 */
package com.miririo.vsoa;

public class ServerOption {
    public String info;
    public String passwd;
    public boolean syncCB;
    public int poolSize;
    
    /**
     * Defaults syncCB to false and the pool size to Constant.VSOA_DEF_THD_POOLSIZE; the next
     * constructor keeps only the pool default.
     */
    public ServerOption(String info, String passwd) {
        this.info = info;
        this.passwd = passwd;
        this.syncCB = false;
        this.poolSize = Constant.VSOA_DEF_THD_POOLSIZE;
    }
    
    public ServerOption(String info, String passwd, boolean syncCB) {
        this.info = info;
        this.passwd = passwd;
        this.syncCB = syncCB;
        this.poolSize = Constant.VSOA_DEF_THD_POOLSIZE;
    }
    
    public ServerOption(String info, String passwd, boolean syncCB, int poolSize) {
        this.info = info;
        this.passwd = passwd;
        this.syncCB = syncCB;
        this.poolSize = poolSize;
    }
}
