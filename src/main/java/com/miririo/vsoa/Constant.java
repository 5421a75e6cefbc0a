/*
 * Holds shared values: timings in milliseconds, a default pool size, status codes, address family
 * numbers and a call queue limit.
 */
package com.miririo.vsoa;

public class Constant {
    public final static int VSOA_DEF_CONN_TIMEOUT = 10000; // in ms
    public final static int VSOA_TIMER_PERIOD = 200; // in ms
    public final static int VSOA_DEF_TIMEOUT = 60000; // in ms
    public final static int VSOA_DEF_THD_POOLSIZE = 10;

    /**
     * Status codes run from 0 for SUCCESS up to 6.
     */
    public final static int	SUCCESS = 0;
    public final static int	PASSWORD = 1;
    public final static int	ARGUMENTS = 2;
    public final static int	INVALID_URL = 3;
    public final static int	NO_RESPONDING = 4;
    public final static int	NO_PERMISSIONS = 5;
    public final static int	NO_MEMORY = 6;

    /**
     * Position.lookup replaces a domain of 0 with AF_INET, that is 2.
     */
    public final static int AF_UNIX = 1;
    public final static int AF_INET = 2;
    public final static int AF_INET6 = 10;

    public final static int VSOA_MAX_QUEUED_CALLS = 0xFFFF;
}
