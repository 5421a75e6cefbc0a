/*
 * Extends InetSocketAddress, built from a host name and port, with a public security flag set at
 * construction.
 */
package com.miririo.vsoa;

import java.net.InetSocketAddress;

public class VsoaSocketAddress extends InetSocketAddress {

    private static final long serialVersionUID = 7635154094106633398L;
    public boolean security;
    
    public VsoaSocketAddress(String hostname, int port, boolean security) {
        super(hostname, port);      
        this.security = security;
    }
  
}
