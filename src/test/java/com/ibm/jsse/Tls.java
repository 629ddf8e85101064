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

    public static KeyManager[] keys(String store) throws Exception {
        if (store == null)
            return null;
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("WrenX509", "WrenTLS");
        kmf.init(Pki.store(store), Pki.PASSWORD.toCharArray());
        return kmf.getKeyManagers();
    }

    public static TrustManager[] trust(String store) throws Exception {
        if (store == null)
            return null;
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("WrenX509", "WrenTLS");
        tmf.init((KeyStore) Pki.store(store));
        return tmf.getTrustManagers();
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
