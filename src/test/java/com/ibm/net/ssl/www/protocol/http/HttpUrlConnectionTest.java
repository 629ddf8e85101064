/*
 * Drives SecureHttpURLConnection through the shared Handler against an in-process HttpServer in
 * which each context provokes one behaviour: status and header access, chunked and trailer bodies,
 * error codes, request bodies, keep-alive, redirects, Basic and Digest credentials for servers and
 * proxies, and proxy selection. One default Authenticator, installed before all tests, counts
 * every prompt in asked, so tests prove that credentials are cached by comparing counts. The proxy
 * system properties and the proxy auth handler are global, so they are reset after each test.
 */
package com.ibm.net.ssl.www.protocol.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.net.ssl.www.protocol.https.CredentialHandler;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class HttpUrlConnectionTest {
    /**
     * Passing this handler to the URL constructor makes these URLs use it instead of the JDK's
     * default http handler.
     */
    static final Handler HANDLER = new Handler();
    /**
     * Shared by every test, so tests compare the count before and after rather than its absolute
     * value.
     */
    static final AtomicInteger asked = new AtomicInteger();
    static HttpServer server;
    static int port;

    static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer, -1 means no body, whereas 0 would start a chunked body.
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /**
     * Hex MD5 of the ISO-8859-1 bytes, two lowercase digits per byte, 32 characters in all.
     */
    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses the Authorization parameters and recomputes the qop=auth response using the fixed
     * nonce from digestChallenge. The method and URI come from the request itself. A missing
     * "response" makes equals fail.
     */
    static boolean digestOk(String header, String method, String realm, String credentials) {
        Map<String, String> p = new HashMap<>();
        // Group 2 holds a quoted value such as uri="/digest", and group 3 a bare token such as
        // nc=00000001.
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        while (m.find())
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        // With a single colon, "user:pass" becomes "user:digest:pass" for the realm "digest".
        String ha1 = md5(credentials.replace(":", ":" + realm + ":"));
        String ha2 = md5(method + ":" + p.get("uri"));
        return md5(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
    }

    static String digestChallenge(String realm) {
        return "Digest realm=\"" + realm + "\", nonce=\"n0nce\", qop=\"auth\", opaque=\"op\"";
    }

    /**
     * Accepts only user/pass. The realm given here is what the Authenticator later sees as the
     * prompt.
     */
    static BasicAuthenticator basic(String realm) {
        return new BasicAuthenticator(realm) {
            public boolean checkCredentials(String user, String password) {
                return user.equals("user") && password.equals("pass");
            }
        };
    }

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/text", x -> {
            x.getResponseHeaders().add("X-Test", "yes");
            reply(x, 200, "hello");
        });
        server.createContext("/chunked", x -> {
            // A length of 0 makes the server send the body chunked.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("chunky".getBytes());
            x.close();
        });
        server.createContext("/missing", x -> reply(x, 404, "not here"));
        server.createContext("/error", x -> reply(x, 500, "broken"));
        server.createContext("/empty", x -> reply(x, 204, ""));
        server.createContext("/notmodified", x ->
                reply(x, x.getRequestHeaders().containsKey("If-Modified-Since") ? 304 : 200, "modified"));
        server.createContext("/echo", x -> reply(x, 200, x.getRequestMethod() + " "
                + x.getRequestHeaders().getFirst("Content-Length") + " " + new String(x.getRequestBody().readAllBytes())
                + " " + x.getRequestHeaders().getFirst("X-Custom")));
        // Replies with the client's source port, so two requests on one kept-alive connection
        // return the same number.
        server.createContext("/port", x -> reply(x, 200, "" + x.getRemoteAddress().getPort()));
        server.createContext("/redirect", x -> {
            x.getResponseHeaders().add("Location", "http://localhost:" + port + "/text");
            reply(x, 302, "");
        });
        // A path-only Location that leads to /redirect, so /relative takes two hops to reach
        // /text.
        server.createContext("/relative", x -> {
            x.getResponseHeaders().add("Location", "/redirect");
            reply(x, 302, "");
        });
        server.createContext("/away", x -> {
            x.getResponseHeaders().add("Location", "http://127.0.0.1:" + port + "/heard");
            reply(x, 302, "");
        }).setAuthenticator(basic("basic"));
        server.createContext("/heard", x -> reply(x, 200, "" + x.getRequestHeaders().getFirst("Authorization")));
        // Promises 10 bytes but sends 5 and closes, which leaves a truncated body.
        server.createContext("/short", x -> {
            x.sendResponseHeaders(200, 10);
            x.getResponseBody().write("12345".getBytes());
            x.getResponseBody().flush();
            x.close();
        });
        server.createContext("/basic", x -> reply(x, 200, "basic ok")).setAuthenticator(basic("basic"));
        // Uses the realm "handler", for which the Authenticator returns null.
        server.createContext("/handler", x -> reply(x, 200, "handler ok")).setAuthenticator(basic("handler"));
        server.createContext("/digest", x -> {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth != null && digestOk(auth, x.getRequestMethod(), "digest", "user:pass")) {
                reply(x, 200, "digest ok");
                return;
            }
            x.getResponseHeaders().add("WWW-Authenticate", digestChallenge("digest"));
            reply(x, 401, "");
        });
        server.start();
        port = server.getAddress().getPort();
        // The prompt is the realm. "handler" gets null so that the CredentialHandler must answer,
        // "proxy" gets the proxy credentials, and every other realm gets user/pass.
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                asked.incrementAndGet();
                if (getRequestingPrompt().equals("handler"))
                    return null;
                return getRequestingPrompt().equals("proxy") ? new PasswordAuthentication("puser", "ppass".toCharArray())
                        : new PasswordAuthentication("user", "pass".toCharArray());
            }
        });
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        Authenticator.setDefault(null);
    }

    @AfterEach
    void clearProxy() {
        // Clears the proxy settings so they do not leak into tests that expect direct connections.
        for (String p : new String[] {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"})
            System.clearProperty(p);
        SecureHttpURLConnection.setProxyAuthHandler(null);
    }

    static HttpURLConnection open(String host, String path) throws IOException {
        // The host need not resolve: behind a ForwardingProxy, only the port in the URL picks the
        // target.
        return (HttpURLConnection) new URL(null, "http://" + host + ":" + port + path, HANDLER).openConnection();
    }

    static HttpURLConnection open(String path) throws IOException {
        return open("localhost", path);
    }

    static String body(URLConnection c) throws IOException {
        try (var in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void proxy(ForwardingProxy proxy) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + proxy.port());
    }

    @Test
    void getReadsStatusHeadersAndBodies() throws Exception {
        HttpURLConnection c = open("/text");
        assertTrue(c instanceof SecureHttpURLConnection);
        assertEquals(200, c.getResponseCode());
        assertEquals("OK", c.getResponseMessage());
        assertEquals("yes", c.getHeaderField("x-test"));
        // Index 0 has no key and holds the status line as its value.
        assertNull(c.getHeaderFieldKey(0));
        assertEquals("HTTP/1.1 200 OK", c.getHeaderField(0));
        int i = 1;
        while (!"X-test".equalsIgnoreCase(c.getHeaderFieldKey(i)))
            i++;
        assertEquals("yes", c.getHeaderField(i));
        assertEquals("hello", body(c));
        assertEquals("chunky", body(open("/chunked")));
        // Closing a truncated body stream twice must not throw.
        InputStream cut = open("/short").getInputStream();
        cut.close();
        cut.close();

        try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Writes one chunked response with two chunks ("hello", then " world") and an
            // X-Trailer trailer. It then blocks on read until the client closes, so the socket
            // stays open while the body is read.
            Thread t = new Thread(() -> {
                try (Socket s = raw.accept()) {
                    ForwardingProxy.readHead(s.getInputStream());
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "5\r\nhello\r\n6\r\n world\r\n0\r\nX-Trailer: done\r\n\r\n").getBytes());
                    s.getInputStream().read();
                } catch (IOException ignored) {
                }
            });
            t.start();
            URLConnection trailed = new URL(null, "http://localhost:" + raw.getLocalPort() + "/", HANDLER).openConnection();
            assertEquals("hello world", body(trailed));
            // The trailer is only readable as a header field after the body has been read.
            assertEquals("done", trailed.getHeaderField("X-Trailer"));
        }
    }

    @Test
    void handlerPackagePropertyOpensTheConnections() throws Exception {
        // The child JVM opens the URL through the java.protocol.handler.pkgs lookup, with no
        // handler passed, and prints the connection's class name and body.
        String out = com.ibm.jsse.Jvm.run(PackageMain.class, "-Djava.protocol.handler.pkgs=com.ibm.net.ssl.www.protocol",
                "http://localhost:" + port + "/text");
        assertEquals("SecureHttpURLConnection hello", out.trim());
    }

    public static class PackageMain {
        public static void main(String[] args) throws Exception {
            URLConnection c = new URL(args[0]).openConnection();
            System.out.println(c.getClass().getSimpleName() + " " + body(c));
        }
    }

    @Test
    void errorsAndResponsesWithoutBody() throws Exception {
        assertThrows(FileNotFoundException.class, () -> open("/missing").getInputStream());
        IOException e = assertThrows(IOException.class, () -> open("/error").getInputStream());
        // A 404 surfaces as FileNotFoundException, and a 500 as an IOException with the status in
        // its message.
        assertTrue(e.getMessage().startsWith("Server returned HTTP response code: 500 for URL: "), e.getMessage());
        HttpURLConnection head = open("/text");
        // HEAD, 204 and 304 responses are each read as an empty body even where the handler wrote
        // one.
        head.setRequestMethod("HEAD");
        assertEquals("", body(head));
        assertEquals(200, head.getResponseCode());
        HttpURLConnection empty = open("/empty");
        assertEquals("", body(empty));
        assertEquals(204, empty.getResponseCode());
        HttpURLConnection unchanged = open("/notmodified");
        unchanged.setIfModifiedSince(1000);
        assertEquals("", body(unchanged));
        assertEquals(304, unchanged.getResponseCode());
    }

    @Test
    void postAndPutSendTheirBodiesAndRequestProperties() throws Exception {
        for (String method : new String[] {"POST", "PUT"}) {
            HttpURLConnection c = open("/echo");
            c.setRequestMethod(method);
            c.setDoOutput(true);
            c.setRequestProperty("X-Custom", "v1");
            c.setRequestProperty("Authorization", "secret");
            assertEquals("v1", c.getRequestProperty("X-Custom"));
            // An Authorization set by the caller is hidden both from getRequestProperty and from
            // the filtered header map.
            assertNull(c.getRequestProperty("Authorization"));
            Map<?, ?> filtered = ((SecureHttpURLConnection) c).getFilteredRequestHeaders();
            assertTrue(filtered.containsKey("X-Custom") && !filtered.containsKey("Authorization"));
            assertThrows(IllegalArgumentException.class, () -> c.setRequestProperty("Bad\nKey", "v"));
            try (OutputStream out = c.getOutputStream()) {
                out.write("data".getBytes());
            }
            // Once the output stream has been taken, request properties can no longer change.
            assertThrows(IllegalStateException.class, () -> c.setRequestProperty("Late", "v"));
            // For example, "POST 4 data v1": the 4 is the Content-Length of "data".
            assertEquals(method + " 4 data v1", body(c));
        }
        // getOutputStream without setDoOutput(true) throws ProtocolException.
        assertThrows(ProtocolException.class, () -> open("/echo").getOutputStream());
    }

    @Test
    void keepAliveReusesTheConnection() throws Exception {
        assertEquals(body(open("/port")), body(open("/port")));
    }

    @Test
    void redirectsAreFollowedUnlessTurnedOff() throws Exception {
        assertEquals("hello", body(open("/relative")));
        assertEquals("null", body(open("/away")));
        HttpURLConnection stay = open("/redirect");
        stay.setInstanceFollowRedirects(false);
        assertEquals(302, stay.getResponseCode());
        // followRedirects returns the body stream after following the 302 itself.
        assertEquals("hello", new String(SecureHttpURLConnection.followRedirects(open("/redirect")).readAllBytes()));
    }

    @Test
    void basicAndDigestCredentialsAreAskedOnceAndReused() throws Exception {
        for (String path : new String[] {"/basic", "/digest"}) {
            int before = asked.get();
            String expected = path.substring(1) + " ok";
            assertEquals(expected, body(open(path)));
            assertEquals(expected, body(open(path)));
            // Only the first of the two requests prompts; the second reuses the cached
            // credentials.
            assertEquals(before + 1, asked.get());
        }
    }

    @Test
    void proxyCredentialsAreAskedOnceAndReused() throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString("puser:ppass".getBytes());
        // One proxy checks Basic against the exact encoded value, and the other checks Digest
        // through digestOk with the realm "proxy".
        ForwardingProxy[] proxies = {new ForwardingProxy("Basic realm=\"proxy\"", basic::equals),
                new ForwardingProxy(digestChallenge("proxy"), v -> digestOk(v, "GET", "proxy", "puser:ppass"))};
        for (ForwardingProxy proxy : proxies) {
            try (proxy) {
                proxy(proxy);
                int before = asked.get();
                // The .invalid hosts never resolve, so success shows the request went through the
                // proxy.
                assertEquals("hello", body(open("auth-" + proxy.port() + ".invalid", "/text")));
                assertEquals("hello", body(open("again-" + proxy.port() + ".invalid", "/text")));
                assertEquals(before + 1, asked.get());
                // Three lines: the first request refused with 407, its retry with credentials, and
                // the second request sending cached credentials at once.
                assertEquals(3, proxy.requestLines.size());
            }
        }
    }

    @Test
    void credentialHandlerAnswersWhenTheAuthenticatorDoesNot() throws Exception {
        // Supports only Basic and returns base64 of user:pass, which answers the "handler" realm
        // that the Authenticator declines.
        SecureHttpURLConnection.setProxyAuthHandler(new CredentialHandler() {
            public boolean supportsScheme(String scheme) {
                return scheme.equals("Basic");
            }

            public String getCredentials(URL url, String scheme, String realm) {
                return Base64.getEncoder().encodeToString("user:pass".getBytes());
            }
        });
        assertEquals("handler ok", body(open("/handler")));
    }

    @Test
    void proxySettingsSendRequestsThroughTheProxyButNotForLocalOrExcludedHosts() throws Exception {
        try (ForwardingProxy proxy = new ForwardingProxy()) {
            proxy(proxy);
            assertEquals("hello", body(open("proxied.invalid", "/text")));
            // The request line carries the absolute URL with the unresolvable host.
            assertEquals("GET http://proxied.invalid:" + port + "/text HTTP/1.1", proxy.requestLines.get(0));
            assertEquals("hello", body(open("localhost", "/text")));
            // Hosts in nonProxyHosts are separated by "|". Both localhost and the listed 127.0.1
            // bypass the proxy, so it records only the first request.
            System.setProperty("http.nonProxyHosts", "other.invalid|127.0.1");
            assertEquals("hello", body(open("127.0.1", "/text")));
            assertEquals(1, proxy.requestLines.size());
        }
    }
}
