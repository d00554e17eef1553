/*
 * Wraps the socket factory of a TLSv1.2 SSLContext so that each SSL socket it creates has TLSv1.2
 * among its enabled protocols, and installs that wrapper on an OkHttp builder. apply builds a
 * trust manager from the default trust store, creates the context with it, and hands OkHttp both
 * the wrapper and the trust manager. Each createSocket overload delegates and passes the new
 * socket through enableTls12. If any step of apply throws, the error is logged and the builder is
 * returned without the factory set, since sslSocketFactory is its last step.
 */
package com.zenrirex.web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.util.ErrorLogger;

import okhttp3.OkHttpClient;

/**
 * Enables TLS 1.2 on the sockets it creates: KitKat supports it but leaves it off by default.
 */
public class KitKatTls12SocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    private KitKatTls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public static OkHttpClient.Builder apply(OkHttpClient.Builder builder) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the platform's default trusted
            // certificates.
            factory.init((KeyStore) null);
            // Assumes the first trust manager is an X509TrustManager; OkHttp takes it together
            // with the socket factory.
            X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(new KitKatTls12SocketFactory(context.getSocketFactory()), trustManager);
        } catch (Exception e) {
            ErrorLogger.error("KitKatTls12SocketFactory", "Could not enable TLS 1.2", e);
        }
        return builder;
    }

    /**
     * Appends TLSv1.2 after the protocols already enabled, only when it is missing, so a socket
     * with {TLSv1} ends with {TLSv1, TLSv1.2}; sockets that are not SSLSockets come back
     * unchanged.
     */
    private Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            if (!Arrays.asList(sslSocket.getEnabledProtocols()).contains("TLSv1.2")) {
                String[] protocols = Arrays.copyOf(sslSocket.getEnabledProtocols(), sslSocket.getEnabledProtocols().length + 1);
                protocols[protocols.length - 1] = "TLSv1.2";
                sslSocket.setEnabledProtocols(protocols);
            }
        }
        return socket;
    }

    /**
     * Cipher suites come straight from the delegate; only the enabled protocols are changed.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Every overload below creates the socket through the delegate first and then enables TLS
        // 1.2 on it before returning it.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
