/*
 * Checks server chains by delegating to the platform's default X509 trust manager, built over the
 * keystore given to setTrustStore. After a chain passes, it keeps the first non-null certificate
 * and its subject DN for the getters. setTrustStore should be called before a handshake when a
 * custom store is wanted. With a null keystore, TrustManagerFactory.init falls back to the
 * platform's default trust store.
 */
package com.dranotia.android;

import static com.dranotia.android.MSTCentralManager.ERROR;
import static com.dranotia.android.MSTCentralManager.tag;

import com.dranotia.android.logging.MistLog;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class MistTrustManager implements X509TrustManager {

    /**
     * Subject DN of the last accepted server certificate; null until a server check succeeds.
     */
    private String serverDNInformation;
    private Certificate serverCertificate;
    private KeyStore keystore;
    TrustManagerFactory tmf;
    String tmfAlgorithm;

    public MistTrustManager() {
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        try {
            TrustManagerFactory.getInstance(tmfAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            if (ERROR) {
                MistLog.e(tag, "NoSuchAlgorithmException in Trust Manager construction");
            }
        }

    }

    /**
     * Read by verifyingTrustManager on every check, so a new store takes effect from the next
     * handshake.
     */
    protected void setTrustStore(KeyStore keystore) {
        this.keystore = keystore;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        int length = chain.length;

        for(int i = 0; i < length; ++i) {
            X509Certificate cert = chain[i];
            if (cert != null) {
                // TODO: do whatever validation this authType requires
                break;
            }
        }

    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Delegation runs first: if it throws CertificateException, the stored certificate and DN
        // keep their earlier values.
        verifyingTrustManager().checkServerTrusted(chain, authType);

        int length = chain.length;

        // The loop stops at the first non-null entry, which is normally index 0, the server's own
        // certificate.
        for(int i = 0; i < length; ++i) {
            X509Certificate cert = chain[i];
            if (cert != null) {
                serverDNInformation = cert.getSubjectDN().toString();
                serverCertificate = cert;
                break;
            }
        }

    }

    /*
        Gets the stored server certificate
        @return certificate the SSL certificate
     */
    protected Certificate getServerCertificate() {
        return serverCertificate;
    }

    /*
        Gets the information contained on the server certificate
        @return DNInformation the DN info contained on the certificate
     */
    protected String getServerDNInformation() {
        return serverDNInformation;
    }

    protected KeyStore getKeyStore() {
        return keystore;
    }

    /**
     * Builds a new factory of the default algorithm over keystore and returns its first
     * X509TrustManager; lookup or key store failures are rethrown as CertificateException, so the
     * check fails.
     */
    private X509TrustManager verifyingTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keystore);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory yields no X509TrustManager.
        throw new CertificateException("No X509TrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers(){
        return null;
    }
}
