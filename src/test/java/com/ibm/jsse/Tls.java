package com.ibm.jsse;

import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Contexts of the provider over the test key stores, and a loopback server
 * that serves one connection.
 */
public final class Tls {
    static {
        IBMJSSEProvider.install();
    }

    private Tls() {}

    public interface Handler {
        Object serve(SSLSocket socket) throws Exception;
    }

    /** The key manager of the provider's factory for the key store (the password's). */
    public static X509KeyManager keyManager(KeyStore ks) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("WrenX509", "WrenTLS");
        kmf.init(ks, Pki.PASSWORD.toCharArray());
        return (X509KeyManager) kmf.getKeyManagers()[0];
    }

    /** The trust manager of the provider's factory for the key store. */
    public static X509TrustManager trustManager(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("WrenX509", "WrenTLS");
        tmf.init(ks);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    public static KeyManager[] keys(String store) throws Exception {
        return store == null ? null : new KeyManager[] {keyManager(Pki.store(store))};
    }

    public static TrustManager[] trust(String store) throws Exception {
        return store == null ? null : new TrustManager[] {trustManager(Pki.store(store))};
    }

    public static SSLContext context(String keyStore, String trustStore) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS", "WrenTLS");
        context.init(keys(keyStore), trust(trustStore), null);
        return context;
    }

    /**
     * Accepts one connection on the server socket and hands it to the
     * handler; the future gives what the handler returned or threw.
     */
    public static CompletableFuture<Object> serve(SSLServerSocket server, Handler handler) {
        CompletableFuture<Object> result = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                result.complete(handler.serve(socket));
            } catch (Throwable e) {
                result.completeExceptionally(e);
            } finally {
                try {
                    server.close();
                } catch (Exception ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return result;
    }

    public static Object await(CompletableFuture<Object> future) throws Exception {
        return future.get(30, TimeUnit.SECONDS);
    }
}
