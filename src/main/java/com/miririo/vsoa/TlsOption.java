/*
 * Holds the file names and passwords of an optional JKS key store and trust store, and turns them
 * into key and trust managers for an SSLContext. Stream.wrapTls calls both getters. Each getter
 * returns null when its file is unset, letting SSLContext use its default. Any load error,
 * including a missing password, is rethrown as KeyManagementException.
 */
package com.miririo.vsoa;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TlsOption {
    public String name;
    
    public String tmFile;
    public String tmStorePasswd;
    
    public String kmFile;
    public String kmStorePasswd;
    public String keyPasswd;
    
    /**
     * Sets no files, so both getters return null and the TLS context uses the default key and
     * trust managers.
     */
    public TlsOption(String name) {
        this.name = name;
    }
    
    public TlsOption(String name, String kmFile, String kmStorePasswd, String keyPasswd, String tmFile, String tmStorePasswd) {
        this.name = name;
        this.kmFile = kmFile;
        this.kmStorePasswd = kmStorePasswd;
        this.keyPasswd = keyPasswd;
        this.tmFile = tmFile;
        this.tmStorePasswd = tmStorePasswd;
    }
     
    /**
     * Key store only, for example a server certificate; trust falls back to the default.
     */
    public TlsOption(String name, String kmFile, String kmStorePasswd, String keyPasswd) {
        this.name = name;
        this.kmFile = kmFile;
        this.kmStorePasswd = kmStorePasswd;
        this.keyPasswd = keyPasswd;
    }

    /**
     * Trust store only, for example for a client that presents no certificate of its own.
     */
    public TlsOption(String name, String tmFile, String tmStorePasswd) {
        this.name = name;
        this.tmFile = tmFile;
        this.tmStorePasswd = tmStorePasswd;
    }

    /**
     * Loads kmFile as a JKS key store. Returns null when kmFile is unset, and throws when loading
     * fails, including a null password.
     */
    protected KeyManager[] getKeyManagers() throws KeyManagementException {
        if (kmFile == null) return null;
        
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The finally block closes the stream whether load succeeds or throws; a failed open
            // throws before it, so in is never null there.
            InputStream in = new FileInputStream(kmFile);
            try {
                 keyStore.load(in, kmStorePasswd.toCharArray());

            } finally {
                if(in != null) {
                    in.close();
                }
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            // keyPasswd unlocks the private key entries and may differ from kmStorePasswd, which
            // opens the store itself.
            kmf.init(keyStore, keyPasswd.toCharArray());

            return kmf.getKeyManagers();
            
        } catch (Exception e) {
            throw new KeyManagementException(e);
        }
    }

    /**
     * Returns null when tmFile is unset; SSLContext.init then uses its default trust managers.
     * Throws when loading fails, so that a store that does not load is never replaced by them.
     */
    protected TrustManager[] getTrustManagers() throws KeyManagementException {
        if (tmFile == null) return null;
        
        try {
            KeyStore trustKeyStore = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(tmFile);
            try {
                trustKeyStore.load(in, tmStorePasswd.toCharArray());
            } finally {
                if(in != null) {
                    in.close();
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            // The certificate entries in the loaded store serve as the trust anchors.
            tmf.init(trustKeyStore);

            return tmf.getTrustManagers();
        } catch (Exception e) {
            throw new KeyManagementException(e);
        }
    }
}
