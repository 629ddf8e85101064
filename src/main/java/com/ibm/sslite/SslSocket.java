/*
 * Socket that either connects itself or wraps an existing Socket as its delegate, and hands stream
 * access, close and the session queries to an engine picked in init. The engine is a
 * SecureSocketEngine when secured and a PlainSocketEngine otherwise. The address, port and option
 * methods forward to the delegate, or to the superclass when this socket is its own delegate. The
 * engine reaches the real streams and socket through rawInputStream, rawOutputStream and
 * closeSocket. Cipher and buffer getters return a fixed string or null once the engine state is
 * STATE_CLOSED.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SslSocket extends Socket
{
    public static final boolean FLAG_ON = true;
    public static final boolean FLAG_OFF = false;
    public static final int MODE_DEFAULT = 1;
    /**
     * This object for the connecting constructors, or the wrapped socket, in which case the
     * superclass socket is never connected.
     */
    private Socket delegate;
    private SslEngine engine;
    private boolean secured;
    private boolean blocking;
    /**
     * Value supplied by the caller, returned by getAttachment.
     */
    Object attachment;
    /**
     * Last timeout given to setSoTimeout, which updates this itself.
     */
    int savedTimeout;
    /**
     * Timeout the socket had before init forced 500 ms; closeSocket(true) puts it back.
     */
    int originalTimeout;

    /**
     * Sets delegate first, because getSoTimeout and setSoTimeout forward through it; a null config
     * throws reason 1 before any field is set.
     */
    private void init(Socket socket, boolean server, SslConfig config, boolean secured,
                      int port, Object attachment)
        throws IOException, SslAlertException
    {
        if (config == null)
            throw new SslAlertException(1);
        this.secured = secured;
        delegate = socket;
        this.attachment = attachment;
        blocking = config.blocking;
        originalTimeout = getSoTimeout();
        setSoTimeout(500);
        // setSoTimeout(500) has just stored 500 here, so the original value is put back.
        savedTimeout = originalTimeout;
        // Blocking is passed inverted; plain engines also get the port, while secure engines get
        // the server flag.
        engine = !secured ? new PlainSocketEngine(this, server, config, port,
                !blocking) : new SecureSocketEngine(this, server, config, !blocking);
    }

    /**
     * With true, only the original timeout is restored and the socket stays open; with false, the
     * real socket is closed through the superclass or the delegate.
     */
    final void closeSocket(boolean restoreTimeout)
        throws IOException
    {
        if (restoreTimeout)
            setSoTimeout(originalTimeout);
        else if (this == delegate)
            super.close();
        else
            delegate.close();
    }

    final OutputStream rawOutputStream()
        throws IOException
    {
        // Gives the raw stream and bypasses the engine's stream.
        return this != delegate ? delegate.getOutputStream() : super.getOutputStream();
    }

    final InputStream rawInputStream()
        throws IOException
    {
        return this != delegate ? delegate.getInputStream() : super.getInputStream();
    }

    /**
     * Each connecting constructor connects the superclass socket, then runs init with itself as
     * delegate and server false.
     */
    public SslSocket(String host, int port, SslConfig config, boolean secured, Object attachment)
        throws UnknownHostException, IOException, SslException
    {
        super(host, port);
        init(this, false, config, secured, port, attachment);
    }

    public SslSocket(InetAddress address, int port, SslConfig config, boolean secured, Object attachment)
        throws IOException, UnknownHostException, SslException
    {
        super(address, port);
        init(this, false, config, secured, port, attachment);
    }

    public SslSocket(String host, int port, InetAddress localAddress, int localPort,
                     SslConfig config, boolean secured, Object attachment)
        throws IOException, UnknownHostException, SslException
    {
        super(host, port, localAddress, localPort);
        init(this, false, config, secured, port, attachment);
    }

    public SslSocket(InetAddress address, int port, InetAddress localAddress, int localPort,
                     SslConfig config, boolean secured, Object attachment)
        throws IOException, UnknownHostException, SslException
    {
        super(address, port, localAddress, localPort);
        init(this, false, config, secured, port, attachment);
    }

    public SslSocket(Socket socket, boolean server, SslConfig config, boolean secured, Object attachment)
        throws IOException, SslException
    {
        // The peer port is taken from the wrapped socket.
        init(socket, server, config, secured, socket.getPort(), attachment);
    }

    public void setConfig(SslConfig config)
        throws IOException
    {
        // A null config throws reason 1; otherwise it replaces the config on the engine's protocol
        // object.
        if (config == null)
            throw new SslAlertException(1);
        engine.protocol.setConfig(config);
    }

    public void close()
        throws IOException
    {
        // Does nothing when no engine is set; a closed engine leads to closing the real socket,
        // otherwise the engine's shutdown runs instead.
        if (engine == null)
            return;
        if (engine.state == SslEngine.STATE_CLOSED)
        {
            if (delegate == this)
                super.close();
            else
                delegate.close();
        } else
        {
            engine.shutdown();
        }
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        // Both stream getters come from the engine, not the raw socket.
        return engine.outputStream();
    }

    public InputStream getInputStream()
        throws IOException
    {
        return engine.inputStream();
    }

    public boolean isSecured()
    {
        return secured;
    }

    public InetAddress getInetAddress()
    {
        return delegate != this ? delegate.getInetAddress() : super.getInetAddress();
    }

    public InetAddress getLocalAddress()
    {
        return delegate != this ? delegate.getLocalAddress() : super.getLocalAddress();
    }

    public int getPort()
    {
        return delegate != this ? delegate.getPort() : super.getPort();
    }

    public int getLocalPort()
    {
        return delegate != this ? delegate.getLocalPort() : super.getLocalPort();
    }

    public synchronized void setSoTimeout(int timeout)
        throws SocketException
    {
        // Applies the timeout to the real socket and records it in savedTimeout.
        if (delegate == this)
            super.setSoTimeout(timeout);
        else
            delegate.setSoTimeout(timeout);
        savedTimeout = timeout;
    }

    public synchronized int getSoTimeout()
        throws SocketException
    {
        return delegate != this ? delegate.getSoTimeout() : super.getSoTimeout();
    }

    public void setSoLinger(boolean on, int linger)
        throws SocketException
    {
        if (delegate == this)
            super.setSoLinger(on, linger);
        else
            delegate.setSoLinger(on, linger);
    }

    public int getSoLinger()
        throws SocketException
    {
        return delegate != this ? delegate.getSoLinger() : super.getSoLinger();
    }

    public void setTcpNoDelay(boolean on)
        throws SocketException
    {
        if (delegate == this)
            super.setTcpNoDelay(on);
        else
            delegate.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay()
        throws SocketException
    {
        return delegate != this ? delegate.getTcpNoDelay() : super.getTcpNoDelay();
    }

    public String toString()
    {
        return (new StringBuffer()).append(unscramble("")).append(delegate != this ? delegate.toString() : super.toString()).append("").toString();
    }

    public SSLiteSession getSession()
    {
        return engine.session();
    }

    public String getCipherSuite()
    {
        // After close a fixed string replaces the cipher name looked up from the session's
        // cipherId.
        return engine.state != SslEngine.STATE_CLOSED ? SslConfig.cipherName(engine.session().cipherId) : unscramble("");
    }

    public String getProtocolName()
    {
        return unscramble("");
    }

    public SslRecord getOutboundBuffer()
    {
        // Null after close; otherwise the session's outbound buffer, as the inbound getter below
        // does for inbound.
        return engine.state != SslEngine.STATE_CLOSED ? engine.session().outbound : null;
    }

    public SslRecord getInboundBuffer()
    {
        return engine.state != SslEngine.STATE_CLOSED ? engine.session().inbound : null;
    }

    public Object getAttachment()
    {
        return attachment;
    }

    public void setMode(int mode)
    {
        // Only bit 0 may be set, so valid modes are 0 and 1; any other bit, or bit 0 on a
        // restricted engine, throws reason 1.
        if ((mode & -2) != 0 || engine.restricted && (mode & 1) != 0)
            throw new SslAlertException(1);
        engine.mode = mode;
    }

    public int getMode()
    {
        return engine.mode;
    }

    // Decodes an obfuscated string literal with a repeating five-key XOR.
    private static String unscramble(String s)
    {
        char[] chars = s.toCharArray();
        for(int i=0, n=chars.length; i < n; i++) {
            switch(i%5) {
            case 0: chars[i] = (char)(((int)chars[i]) ^ 0x03); break;
            case 1: chars[i] = (char)(((int)chars[i]) ^ 0x50); break;
            case 2: chars[i] = (char)(((int)chars[i]) ^ 0x21); break;
            case 3: chars[i] = (char)(((int)chars[i]) ^ 0x34); break;
            default: chars[i] = (char)(((int)chars[i]) ^ 0x32); break;
            }
        }
        return new String(chars);
    }

}
