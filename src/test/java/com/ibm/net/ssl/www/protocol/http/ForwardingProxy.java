/*
 * Runs a loopback proxy in which one accepter thread hands each connection to its own daemon
 * thread. handle reads the request head and records its first line. It answers 407 when a
 * challenge is set and the Proxy-Authorization value is missing or rejected. Otherwise it connects
 * to the port named in the request and pipes bytes both ways until the upstream side closes.
 * requestLines is the one state that handler threads share with the test. close only stops new
 * accepts; connections already open keep running.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * A small forwarding proxy on loopback for the tests: it records each
 * request line, asks for proxy credentials when given a challenge, and
 * forwards requests (full URL in the request line) and CONNECT tunnels to
 * the loopback port that they name, whatever their host.
 */
public final class ForwardingProxy implements Closeable {
    /**
     * Synchronized, because handler threads add to it while the test thread reads its size and
     * entries.
     */
    public final List<String> requestLines = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final String challenge;
    private final Predicate<String> accepts;

    public ForwardingProxy() throws IOException {
        this(null, null);
    }

    /**
     * @param challenge the Proxy-Authenticate value, or null for no authentication
     * @param accepts whether a Proxy-Authorization value is accepted
     */
    public ForwardingProxy(String challenge, Predicate<String> accepts) throws IOException {
        this.challenge = challenge;
        this.accepts = accepts;
        // Port 0 picks a free port, and binding to loopback keeps the proxy off other interfaces.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread accepter = new Thread(() -> {
            try {
                // The loop ends only when close() closes the socket and accept throws.
                while (true) {
                    Socket client = server.accept();
                    Thread t = new Thread(() -> handle(client));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
            }
        });
        accepter.setDaemon(true);
        accepter.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Reads the lines of a request head, up to and with the empty line. */
    public static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        // Reads one byte at a time so that no byte after the blank line is taken from the stream;
        // any request body stays there for the forwarding copy. At end of stream it returns what
        // it has, which is "" if nothing came.
        while ((c = in.read()) >= 0) {
            head.write(c);
            if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
                break;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private void handle(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            // An empty head means the client closed without sending anything.
            if (head.isEmpty())
                return;
            String line = head.substring(0, head.indexOf("\r\n"));
            requestLines.add(line);
            int auth = head.indexOf("\r\nProxy-Authorization: ");
            // 23 is the length of "\r\nProxy-Authorization: ". The search for the line end starts
            // at auth + 2, so it finds the CRLF that ends this header and not the one before it.
            // accepts must be non-null whenever challenge is set.
            if (challenge != null && (auth < 0 || !accepts.test(head.substring(auth + 23, head.indexOf("\r\n", auth + 2))))) {
                // The 407 closes the connection, so the client has to retry on a new one, and each
                // retry adds another request line.
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + challenge + "\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String target = line.split(" ")[1];
            boolean connect = line.startsWith("CONNECT ");
            int port = connect ? Integer.parseInt(target.substring(target.lastIndexOf(':') + 1))
                    : URI.create(target).getPort();
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
                if (connect)
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                else
                    upstream.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
                // Copies client-to-upstream on a second thread while this thread copies
                // upstream-to-client. shutdownOutput tells upstream that the client has stopped
                // sending.
                Thread up = new Thread(() -> {
                    try {
                        in.transferTo(upstream.getOutputStream());
                        upstream.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                });
                up.setDaemon(true);
                up.start();
                // Returns when upstream closes its side; the try blocks then close both sockets.
                upstream.getInputStream().transferTo(out);
            }
        } catch (IOException ignored) {
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
