/*
 * Supplies TLS sockets to the Apache HttpClient from its own SSLContext, whose single trust
 * manager wraps the platform's default one with extra checks. A server chain must be non-empty,
 * use one of four key-exchange names and have a currently valid leaf certificate before the
 * platform validates it. Layered sockets are also checked by the hostname verifier set on this
 * factory.
 */
package com.evlalio.leamos.utils.Network;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

@SuppressWarnings("deprecation")
public class CustomSSLSocketFactory extends SSLSocketFactory {
    /**
     * Created before the constructor body runs; getInstance can throw NoSuchAlgorithmException,
     * which the constructor declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public CustomSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The truststore goes only to the superclass. Both createSocket overrides below build
        // sockets from sslContext, so its trust manager decides trust for them.
        super(truststore);

        // The platform trust manager validates the certificate chain
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initializing with a null KeyStore makes the factory use the platform's default trusted
        // certificates.
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager platformTrustManager = null;
        for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                platformTrustManager = (X509TrustManager) manager;
                break;
            }
        }
        // Without an X509 manager there is nothing to delegate to, so construction fails.
        if (platformTrustManager == null) {
            throw new KeyStoreException("No X509TrustManager available");
        }
        final X509TrustManager defaultTrustManager = platformTrustManager;

        // This is the implementation of our Custom Trust Manager
        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Client certificates are not checked
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                // These two checks throw IllegalArgumentException rather than
                // CertificateException.
                if ((chain == null) || (chain.length == 0)) {
                    throw new IllegalArgumentException("Certificate is null or empty");
                }

                if ((authType == null) || (authType.length() == 0)) {
                    throw new IllegalArgumentException("Authtype is null or empty");
                }

                // Only these four names pass, ignoring case; for example, "DHE_RSA" is rejected.
                if (authType.equalsIgnoreCase("ECDHE_RSA") ||
                        authType.equalsIgnoreCase("ECDHE_ECDSA") ||
                        authType.equalsIgnoreCase("RSA") ||
                        authType.equalsIgnoreCase("ECDSA")) {

                    try {
                        // Only the leaf certificate's validity dates are checked here; the
                        // platform manager then validates the full chain.
                        chain[0].checkValidity();
                    } catch (Exception e) {
                        throw new CertificateException("Certificate is not valid or trusted");
                    }
                    defaultTrustManager.checkServerTrusted(chain, authType);

                } else {
                    throw new CertificateException("Certificate is not trust");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return defaultTrustManager.getAcceptedIssuers();
            }
        };

        sslContext.init(null, new TrustManager[]{tm}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The verifier throws an IOException subtype when the host does not match the certificate,
        // so the socket is returned only for a matching host.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
