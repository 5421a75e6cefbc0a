/*
 * Holds one request's URL, sequence number and method code, where 0 means GET and 1 means SET.
 */
package com.miririo.vsoa;

public class Request {
    
    public final static int VSOA_METHOD_GET = 0; //GET method
    public final static int VSOA_METHOD_SET = 1; //SET method

    public String url; 
    public int method;
        
    public int seqno;

    public Request(String url, int seqno, int method) {
        this.url = url;
        this.seqno = seqno;
        this.method = method;
    }
 
}
