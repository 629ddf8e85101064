/*
 * Runs one TLS connection over an SslSocket's raw streams by driving a JDK SSLEngine. The
 * constructor configures the engine from the SslConfig and completes the handshake before it
 * returns; read and writeRecord then move application data through unwrap and wrap, and close
 * sends the closing message. Keys and Trust act as the engine's key and trust managers; they read
 * the current config and set certificateRequested and alert, which handshake and failure consult
 * afterwards. netIn holds received bytes not yet unwrapped and appIn decrypted bytes not yet read,
 * both left in write mode between calls.
 */
package com.ibm.sslite;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * One SSL connection over a socket. The handshake and the record protection
 * are done by the JDK's own TLS engine (an SSLEngine of the SunJSSE
 * provider); the keys it presents come from the certificate sources of the
 * SslConfig, and the peer's chain is decided by the SslConfig's callbacks.
 */
final class SslConnection
{
    /**
     * Zero-length source for wrap calls that only produce handshake or closing records.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    final SslSocket socket;
    final InputStream socketInput;
    final OutputStream socketOutput;
    /** The stream written and flushed for this connection. */
    final OutputStream plainStream;
    /** True when data passes without SSL protection; never set here. */
    boolean plain;
    SSLiteSession session;

    private final boolean keepOpen;
    private final boolean client;
    private SslConfig config;
    private final SSLEngine engine;
    /**
     * Kept in write mode: its position is the count of received bytes that unwrap has not consumed
     * yet.
     */
    private ByteBuffer netIn;
    /**
     * Decrypted data waiting for read; its position is what available reports.
     */
    private ByteBuffer appIn;
    /**
     * Replaced by a buffer of double size whenever wrap reports BUFFER_OVERFLOW.
     */
    private ByteBuffer netOut;
    /**
     * wrap also takes writeLock, so replies sent from read never interleave with writeRecord's or
     * close's records.
     */
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    // the alert this side decided on, 0 for none
    private int alert;
    /**
     * Set by Keys when the server asked this client for a certificate; handshake reads it to
     * decide whether to wait for the server's verdict.
     */
    private boolean certificateRequested;
    /**
     * Set once the engine reports CLOSED or the socket's stream ends; read then returns -1 without
     * touching the socket.
     */
    private boolean inboundDone;
    /**
     * Set under writeLock by close; stops later writeRecord calls and read's replies to the peer.
     */
    private boolean closed;

    /**
     * Blocks until the handshake has completed; if the engine can't be created the constructor
     * fails with SslException(3, 80).
     */
    SslConnection(SslSocket socket, boolean keepOpen, SslConfig config, boolean client, int port)
        throws IOException
    {
        this.socket = socket;
        this.keepOpen = keepOpen;
        this.config = config;
        this.client = client;
        socketInput = socket.rawInputStream();
        socketOutput = socket.rawOutputStream();
        plainStream = socketOutput;
        try
        {
            // The key and trust managers must be given to the context before createSSLEngine,
            // since the engine takes them from it.
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(new KeyManager[] { new Keys() }, new TrustManager[] { new Trust() }, null);
            // getHostString gives the host name if the address has one, or else its literal text,
            // without a reverse lookup; host and port serve the engine as session reuse hints.
            engine = context.createSSLEngine(new InetSocketAddress(socket.getInetAddress(), port).getHostString(), port);
        }
        catch (GeneralSecurityException e)
        {
            throw new SslException(3, 80, e);
        }
        engine.setUseClientMode(client);
        // Suites and protocols must be set before beginHandshake; later changes to the config
        // don't reach this engine.
        engine.setEnabledCipherSuites(config.getCipherSuiteList());
        engine.setEnabledProtocols(config.engineProtocols());
        // In server mode verifyPeerChain decides whether a client without a chain may proceed: if
        // so a certificate is only wanted, otherwise the handshake fails without one.
        if (!client && config.clientAuthRequested)
        {
            if (config.verifyPeerChain(socket.getAttachment()))
                engine.setWantClientAuth(true);
            else
                engine.setNeedClientAuth(true);
        }
        // Buffers start at the engine's own sizes and are replaced by larger ones later when a
        // record needs more room.
        netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        handshake();
    }

    /**
     * Keys and Trust read the config at each call, so a new one takes effect at the engine's next
     * key or trust decision.
     */
    void setConfig(SslConfig config)
    {
        this.config = config;
    }

    /**
     * Loops on the engine's handshake status until FINISHED or NOT_HANDSHAKING, then caches the
     * session and hands its id to processHandshakeData.
     */
    private void handshake() throws IOException
    {
        try
        {
            engine.beginHandshake();
            HandshakeStatus status = engine.getHandshakeStatus();
            while (status != HandshakeStatus.FINISHED && status != HandshakeStatus.NOT_HANDSHAKING)
            {
                // NEED_WRAP sends the next flight and NEED_TASK runs delegated work; any other
                // status, such as NEED_UNWRAP, reads and unwraps a record, where end of stream
                // (null) or the peer's close aborts the handshake.
                if (status == HandshakeStatus.NEED_WRAP)
                    status = wrap(EMPTY);
                else if (status == HandshakeStatus.NEED_TASK)
                    status = runTasks();
                else if ((status = unwrap()) == null || inboundDone)
                    throw new EOFException("connection closed during the handshake");
            }
            // Only a TLS 1.3 client that was asked for a certificate waits, because there the
            // client finishes before the server has judged that certificate.
            if (client && certificateRequested && "TLSv1.3".equals(engine.getSession().getProtocol()))
                awaitServerVerdict();
        }
        catch (SSLException e)
        {
            // sendAlert goes first so an alert the engine still owes reaches the peer before
            // failure maps the exception.
            sendAlert();
            throw failure(e);
        }
        catch (IOException e)
        {
            // Socket errors, timeouts and end of stream during the handshake become
            // SslException(3, 0), with no alert code.
            throw new SslException(3, 0, e);
        }
        // Built only after success, so a failed handshake never enters the session cache.
        session = new SSLiteSession(config, engine.getSession(), client);
        session.cache();
        config.processHandshakeData(socket.getAttachment(), session, session.getId());
    }

    /**
     * In TLS 1.3 a client that was asked for a certificate has finished
     * before the server decides on it: the server's next record (its session
     * ticket, or an alert) tells, if it comes within the handshake's socket
     * timeout.
     */
    private void awaitServerVerdict() throws IOException
    {
        try
        {
            // Bytes already buffered after the handshake are unwrapped first; otherwise one raw
            // read fills netIn, and the socket's timeout bounds the wait.
            if (netIn.position() == 0)
            {
                int n = socketInput.read(netIn.array(), 0, netIn.capacity());
                if (n < 0)
                    throw new SSLHandshakeException("the server closed the connection");
                netIn.position(n);
            }
            // A fatal alert from the server makes unwrap throw an SSLException, which handshake
            // turns into a failure; a session ticket just returns.
            unwrap();
        }
        catch (SocketTimeoutException e)
        {
            // nothing came: the certificate was accepted
        }
    }

    /**
     * Sends the alert the engine has for a failed handshake.
     */
    private void sendAlert()
    {
        try
        {
            // After a failure the engine may still ask to wrap its fatal alert; wrapping while it
            // reports NEED_WRAP sends it.
            while (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP)
                wrap(EMPTY);
        }
        catch (IOException e)
        {
            // the peer may have gone already
        }
    }

    /**
     * An alert set here by Trust wins, giving SslException(1, alert); a received alert gives first
     * argument 2 with its code; other handshake errors give (1, 40) and other SSL errors (4, 10).
     */
    private SslException failure(SSLException e)
    {
        if (alert != 0)
            return new SslException(1, alert, e);
        // String.valueOf turns a null message into the text null, so startsWith can't fail on it.
        String message = String.valueOf(e.getMessage());
        String received = "Received fatal alert: ";
        // Example: "Received fatal alert: bad_certificate" yields SslException(2, 42).
        if (message.startsWith(received))
            return new SslException(2, alertCode(message.substring(received.length())), e);
        return e instanceof SSLHandshakeException ? new SslException(1, 40, e) : new SslException(4, 10, e);
    }

    /**
     * Maps a TLS alert description name to its numeric code in the TLS standard; any other name
     * gives 0.
     */
    private static int alertCode(String name)
    {
        switch (name)
        {
            case "unexpected_message": return 10;
            case "bad_record_mac": return 20;
            case "record_overflow": return 22;
            case "handshake_failure": return 40;
            case "bad_certificate": return 42;
            case "unsupported_certificate": return 43;
            case "certificate_revoked": return 44;
            case "certificate_expired": return 45;
            case "certificate_unknown": return 46;
            case "illegal_parameter": return 47;
            case "unknown_ca": return 48;
            case "access_denied": return 49;
            case "decode_error": return 50;
            case "decrypt_error": return 51;
            case "protocol_version": return 70;
            case "insufficient_security": return 71;
            case "internal_error": return 80;
            case "user_canceled": return 90;
            default: return 0;
        }
    }

    /**
     * Runs every delegated task on this thread, one after another, then reports the status they
     * leave.
     */
    private HandshakeStatus runTasks()
    {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null)
            task.run();
        return engine.getHandshakeStatus();
    }

    /**
     * Reads from the socket into netIn, waiting out the socket's short
     * timeouts up to the timeout set on the SslSocket (none for 0).
     */
    private int readNet() throws IOException
    {
        // A full netIn means one record exceeds the buffer: the held bytes move to a buffer of
        // double capacity, e.g. 100 full bytes become position 100 of a 200-byte buffer.
        if (!netIn.hasRemaining())
        {
            ByteBuffer grown = ByteBuffer.allocate(netIn.capacity() * 2);
            netIn.flip();
            netIn = grown.put(netIn);
        }
        // Taken once, so the time limit covers all retries of this call.
        long start = System.currentTimeMillis();
        for (;;)
        {
            try
            {
                // Reads straight into the backing array after the held bytes; -1 leaves netIn
                // unchanged and passes end of stream on to unwrap.
                int n = socketInput.read(netIn.array(), netIn.position(), netIn.remaining());
                if (n > 0)
                    netIn.position(netIn.position() + n);
                return n;
            }
            catch (SocketTimeoutException e)
            {
                // Each socket timeout is caught and the read retried; with savedTimeout 5000 the
                // timeout passes on once 5000 ms have gone since start, and with 0 the loop
                // retries without end.
                int limit = socket.savedTimeout;
                if (limit > 0 && System.currentTimeMillis() - start >= limit)
                    throw e;
            }
        }
    }

    /**
     * Unwraps one record, reading from the socket as needed.
     *
     * @return the handshake status, null at the end of the socket's stream
     */
    private HandshakeStatus unwrap() throws IOException
    {
        for (;;)
        {
            // flip exposes the received bytes to the engine and compact moves the unconsumed rest
            // to the front, putting netIn back in write mode whatever the result.
            netIn.flip();
            SSLEngineResult result = engine.unwrap(netIn, appIn);
            netIn.compact();
            switch (result.getStatus())
            {
                // No whole record is buffered yet: read more and retry; end of stream gives null.
                case BUFFER_UNDERFLOW:
                    if (readNet() < 0)
                        return null;
                    break;
                case BUFFER_OVERFLOW:
                    // The new appIn keeps the unread data and adds one full application buffer:
                    // 100 unread bytes and buffer size S give 100 + S.
                    ByteBuffer grown = ByteBuffer.allocate(appIn.position()
                        + engine.getSession().getApplicationBufferSize());
                    appIn.flip();
                    appIn = grown.put(appIn);
                    break;
                // The peer has closed its side; the status is still returned so that read can wrap
                // the required reply.
                case CLOSED:
                    inboundDone = true;
                    return result.getHandshakeStatus();
                default:
                    // Delegated tasks run at once, so callers get the status those tasks leave.
                    return result.getHandshakeStatus() == HandshakeStatus.NEED_TASK
                        ? runTasks() : result.getHandshakeStatus();
            }
        }
    }

    /**
     * Wraps the data (or a handshake or closing message) and sends it.
     */
    private HandshakeStatus wrap(ByteBuffer data) throws IOException
    {
        // Under writeLock so records from the handshake, read's replies, writeRecord and close
        // each go out whole and in order.
        synchronized (writeLock)
        {
            for (;;)
            {
                netOut.clear();
                SSLEngineResult result = engine.wrap(data, netOut);
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
                {
                    // On overflow the engine consumed nothing, so the same data is wrapped again
                    // into a buffer of double size.
                    netOut = ByteBuffer.allocate(netOut.capacity() * 2);
                    continue;
                }
                // All that was produced is written and flushed before returning, so no record
                // waits in netOut.
                socketOutput.write(netOut.array(), 0, netOut.position());
                socketOutput.flush();
                return result.getHandshakeStatus() == HandshakeStatus.NEED_TASK
                    ? runTasks() : result.getHandshakeStatus();
            }
        }
    }

    int read(byte[] b, int off, int len) throws IOException
    {
        // A zero-length request returns 0 at once, without reading the socket.
        if (len == 0)
            return 0;
        synchronized (readLock)
        {
            // Records that carry no application data, such as post-handshake messages, leave appIn
            // empty, so unwrapping goes on.
            while (appIn.position() == 0)
            {
                if (inboundDone)
                    return -1;
                HandshakeStatus status = unwrap();
                // End of the socket's stream counts as end of data as well.
                if (status == null)
                {
                    inboundDone = true;
                    return -1;
                }
                // The engine may need to answer the peer, e.g. its closing message; after close
                // this side has sent its own and sends nothing more.
                if (status == HandshakeStatus.NEED_WRAP && !closed)
                    wrap(EMPTY);
            }
            // Copies at most len bytes and keeps the rest: 300 buffered and len 100 return 100 and
            // leave 200.
            appIn.flip();
            int n = Math.min(len, appIn.remaining());
            appIn.get(b, off, n);
            appIn.compact();
            return n;
        }
    }

    int available()
    {
        synchronized (readLock)
        {
            // Counts only decrypted bytes in appIn; bytes in netIn or still on the socket are not
            // included.
            return appIn.position();
        }
    }

    /**
     * Sends application data; 23 is the application data record type.
     */
    void writeRecord(int type, byte[] data, int off, int len, int flags) throws IOException
    {
        // Any type other than application data is refused with SslAlertException(1).
        if (type != 23)
            throw new SslAlertException(1);
        synchronized (writeLock)
        {
            // Checked under writeLock, so no write starts once close has begun.
            if (closed)
                throw new SocketException("SSL connection is closed");
            ByteBuffer src = ByteBuffer.wrap(data, off, len);
            // wrap may consume only part of the data per record, so it repeats until all is sent.
            while (src.hasRemaining())
                wrap(src);
        }
    }

    /**
     * Sends the closing message and closes the socket, or only restores its
     * timeout when the socket is to stay open.
     */
    void close() throws IOException
    {
        synchronized (writeLock)
        {
            // closed is set under writeLock before closeOutbound, so a second call returns at once
            // and writers see it.
            if (closed)
                return;
            closed = true;
            engine.closeOutbound();
            try
            {
                // Wraps until the engine has produced its closing message; send errors are dropped
                // so the socket is still handed on.
                while (!engine.isOutboundDone())
                    wrap(EMPTY);
            }
            catch (IOException e)
            {
                // the peer may have gone already
            }
        }
        socket.closeSocket(keepOpen);
    }

    /** Presents the own chains of the configuration's certificate sources. */
    private final class Keys extends X509ExtendedKeyManager
    {
        /**
         * The last pick of choose; getCertificateChain and getPrivateKey read these, so they
         * follow the engine's alias choice.
         */
        private SslRecord chain;
        private SslProtocolBase source;

        private String choose(String keyType, boolean server)
        {
            // Only RSA and EC keys are served, as sigAlg 1 and 2; any other type returns null and
            // the engine tries another type or none.
            int sigAlg = "RSA".equals(keyType) ? 1 : "EC".equals(keyType) ? 2 : 0;
            if (sigAlg == 0)
                return null;
            // Certificate sources are tried before the loaded key material, in keySources order,
            // and the first chain found wins.
            for (SslProtocolBase candidate : config.keySources())
            {
                SslRecord found = candidate.chooseChain(sigAlg, false, server);
                if (found != null)
                {
                    chain = found;
                    source = candidate;
                    // The key type itself serves as the alias; getCertificateChain and
                    // getPrivateKey ignore it.
                    return keyType;
                }
            }
            return null;
        }

        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine e)
        {
            return choose(keyType, true);
        }

        public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine e)
        {
            // Being called at all means the server asked for a client certificate; handshake reads
            // this flag.
            certificateRequested = true;
            for (String keyType : keyTypes)
            {
                String alias = choose(keyType, false);
                if (alias != null)
                    return alias;
            }
            return null;
        }

        public X509Certificate[] getCertificateChain(String alias)
        {
            int n = 0;
            // Counts links until getNext gives null or the record itself, stopping at 16; a
            // three-link chain gives n = 3.
            for (SslRecord r = chain; r != null && n < 16; r = r.getNext() == r ? null : r.getNext())
                n++;
            X509Certificate[] certificates = new X509Certificate[n];
            SslRecord r = chain;
            // The second pass walks the same links and stops at the counted n.
            for (int i = 0; i < n; i++, r = r.getNext())
                certificates[i] = r.certificate();
            return certificates;
        }

        public PrivateKey getPrivateKey(String alias)
        {
            try
            {
                // A source that can't recover the key makes this return null to the engine.
                return source.privateKey(chain);
            }
            catch (GeneralSecurityException e)
            {
                return null;
            }
        }

        public String[] getClientAliases(String keyType, Principal[] issuers)
        {
            // The socket-based and listing methods return null; an SSLEngine calls the engine
            // choosers above.
            return null;
        }

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
        {
            return null;
        }

        public String[] getServerAliases(String keyType, Principal[] issuers)
        {
            return null;
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
        {
            return null;
        }
    }

    /** Hands the peer's chain to the configuration's callbacks. */
    private final class Trust extends X509ExtendedTrustManager
    {
        private void decide(X509Certificate[] chain, SSLEngine e) throws CertificateException
        {
            // A temporary SSLiteSession from the handshake session is passed to beginHandshake and
            // is never cached.
            Object o = socket.getAttachment();
            SslRecord records = SslRecord.chain(chain, null);
            // Refused when beginHandshake says no, or when the mode's callback rejects the chain
            // and no loaded key material verifies it; client is passed as isServerChain, since a
            // client judges the server's chain.
            if (!config.beginHandshake(o, new SSLiteSession(config, e.getHandshakeSession(), client))
                || !(client ? config.verifyServerCertificate(o, records)
                            : config.verifyCertificateChain(o, records))
                    && !config.materialVerifies(records, client))
            {
                // Alert 46 (certificate_unknown) is kept so failure reports this side's decision
                // rather than the engine's message.
                alert = 46;
                throw new CertificateException("certificate chain refused");
            }
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine e)
            throws CertificateException
        {
            decide(chain, e);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine e)
            throws CertificateException
        {
            decide(chain, e);
        }

        /**
         * Connections run on an SSLEngine, which calls the engine variants; these socket-based and
         * plain variants throw.
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s)
        {
            throw new UnsupportedOperationException();
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s)
        {
            throw new UnsupportedOperationException();
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
            throw new UnsupportedOperationException();
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
            throw new UnsupportedOperationException();
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            // No issuers are named, so a server asking for a client certificate lists no accepted
            // authorities.
            return new X509Certificate[0];
        }
    }
}
