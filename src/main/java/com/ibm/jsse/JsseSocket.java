/*
 * Implements SSLSocket by wrapping a plain Socket and creating an SslSocket connection lazily;
 * until it exists, socket option calls and address queries go to the plain socket, and afterwards
 * to the connection. initConnection builds the connection from the socket, the JsseSslContext and
 * the client or server mode, and maps SslException reasons to SSLHandshakeException or
 * SSLProtocolException. Cipher suite, protocol and client-auth settings read and write the
 * JsseSslContext directly, so they affect every socket sharing it. notifyHandshakeCompleted takes
 * the finished SSLiteSession, picks the matching session from the context's client or server cache
 * and tells registered listeners.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import com.ibm.sslite.SSLiteSession;
import com.ibm.sslite.SslException;
import com.ibm.sslite.SslSocket;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

final class JsseSocket extends SSLSocket {

  // Data members

  SslSocket connection;
  /**
   * The transport under the SSL layer; the context-only constructor leaves it null.
   */
  Socket socket;
  private JsseSslContext config;
  private SslInputStream inputStream;
  private SslOutputStream outputStream;
  private Vector listeners;
  /**
   * Defaults to client mode; setUseClientMode ignores changes once the connection exists.
   */
  boolean useClientMode = true;
  boolean enableSessionCreation = true;
  /**
   * When true, close() closes the plain socket itself if no connection exists; the value is passed
   * inverted to SslSocket.
   */
  boolean ownsSocket = true;
  SslSession session;
  static final byte STATE_NEW = 0;
  static final byte STATE_ACTIVE = 1;
  static final byte STATE_DONE = 2;
  private byte state;
  /**
   * Indexed by alert code minus one, so alert n reads alertMessages[n - 1]; a null slot gives an
   * exception with a null message.
   */
  static final String[] alertMessages = {
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    decryptString("86#:\000(;2'\024m5#1\003,?#"),
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    decryptString("/9\"b\002(;)0\024m\025\007\001"),
    decryptString(")=%0\011=,/-\036m>'+\034(<"),
    decryptString("?=%-\002)x)4\025?>*-\007"),
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    decryptString(")=%-\035=*#1\003$7(b\026,1*7\002("),
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    decryptString("%9(&\003%9-'P+9/.\005?="),
    decryptString("#7f!\025?,/$\031.92'"),
    decryptString("/9\"b\023(*2+\026$;'6\025"),
    decryptString("8657\000=746\025)x%'\00291 +\023,,#"),
    decryptString(".=46\031+1%#\004(x4'\006\"3#&"),
    decryptString(".=46\031+1%#\004(x#:\000$*#&"),
    decryptString(".=46\031+1%#\004(x3,\033#71,"),
    decryptString("$4*'\027,4f2\021?9+'\004(*"),
    decryptString("86-,\037:6f\0011"),
    decryptString(",;%'\003>x\"'\036$=\""),
    decryptString(")=%-\024(x#0\002\"*"),
    decryptString(")=%0\011=,f'\002?74"),
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    decryptString("( 6-\0029x4'\0039*/!\004$7("),
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    decryptString("=*)6\037.7*b\006(*5+\037#"),
    decryptString("$657\026+1%+\025#,f1\025.-4+\0044"),
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    decryptString("$62'\002#9*b\025?*)0"),
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    decryptString("8+#0P.9(!\025!=\"")
  };

  boolean notifyHandshakeCompleted(SSLiteSession liteSession) {
    int i;
    // The cached session is reused unless none exists or it wraps a different SSLiteSession; mode
    // selects the client or server cache.
    if (session == null || session.sslSession != liteSession)
      session = (useClientMode ? config.clientSessions
          : config.serverSessions).obtainSession(liteSession, config);
    if (listeners != null && (i = listeners.size()) > 0) {
      // One event is shared by all listeners, which are called on this thread in registration
      // order; the method always returns true.
      HandshakeCompletedEvent event = new HandshakeCompletedEvent(
          this, session);
      for (int j = 0; j < i; j++)
        ((HandshakeCompletedListener) listeners.elementAt(j))
            .handshakeCompleted(event);

    }
    return true;
  }

  /**
   * Leaves ownsSocket true, so close() before a connection exists closes sock.
   */
  JsseSocket(Socket sock, JsseSslContext context, boolean clientMode,
      boolean createSessions) throws IOException {
    socket = sock;
    config = context;
    useClientMode = clientMode;
    enableSessionCreation = createSessions;
  }

  /**
   * host and port are not stored; autoClose alone decides whether close() may close sock.
   */
  JsseSocket(Socket sock, String host, int port, JsseSslContext context,
      boolean autoClose) throws IOException {
    socket = sock;
    config = context;
    ownsSocket = autoClose;
  }

  /**
   * Opens the TCP connection at once; mode, session creation and ownership keep their defaults.
   */
  JsseSocket(String host, int port, JsseSslContext context) throws IOException,
      UnknownHostException {
    socket = new Socket(host, port);
    config = context;
  }

  JsseSocket(InetAddress address, int port, JsseSslContext context)
      throws IOException, UnknownHostException {
    socket = new Socket(address, port);
    config = context;
  }

  JsseSocket(String host, int port, InetAddress localAddress, int localPort,
      JsseSslContext context) throws IOException, UnknownHostException {
    socket = new Socket(host, port, localAddress, localPort);
    config = context;
  }

  JsseSocket(InetAddress address, int port, InetAddress localAddress, int localPort,
      JsseSslContext context) throws IOException, UnknownHostException {
    socket = new Socket(address, port, localAddress, localPort);
    config = context;
  }

  JsseSocket(JsseSslContext context) {
    config = context;
  }

  synchronized void initConnection() throws IOException {
    // The method is synchronized and checks for null, so the SslSocket is built at most once; a
    // failed attempt leaves connection null and a later call tries again.
    if (connection == null)
      try {
        connection = new SslSocket(socket, !ownsSocket, config, !useClientMode,
            this);
      } catch (SslException e) {
        // Reasons 1 and 2 are handshake failures whose alert code picks the message, with a
        // generic text when it is below 1 or past the table; reason 4 and each other reason become
        // SSLProtocolException with their own fixed messages.
        if (e.reason == 1 || e.reason == 2)
          throw new SSLHandshakeException(e.alert < 1
              || e.alert > alertMessages.length ? decryptString("\036\013\012b\030,6\"1\030,3#b\026,1*'\024")
              : alertMessages[e.alert - 1]);
        else if (e.reason == 4)
          throw new SSLProtocolException(decryptString("\036\013\012b\000?72-\023\"4f'\002?74"));
        else
          throw new SSLProtocolException(decryptString("\036\013\012b\023\"6('\02391),P+9/.\025)"));
      }
  }

  /**
   * Closes the connection if one exists; otherwise closes the plain socket only when this object
   * owns it.
   */
  public synchronized void close() throws IOException {
    if (connection != null)
      connection.close();
    else if (ownsSocket)
      socket.close();
  }

  public String[] getSupportedCipherSuites() {
    return config.getSupportedCipherSuites();
  }

  public String[] getEnabledCipherSuites() {
    return config.getEnabledCipherSuites();
  }

  /**
   * Changes the shared context, not only this socket.
   */
  public void setEnabledCipherSuites(String suites[]) {
    config.setEnabledCipherSuites(suites);
  }

  public String[] getSupportedProtocols() {
    return config.getSupportedProtocols();
  }

  public String[] getEnabledProtocols() {
    return config.getEnabledProtocols();
  }

  public void setEnabledProtocols(String protocols[]) {
    config.setEnabledProtocols(protocols);
  }

  public void setWantClientAuth(boolean want) {
    config.setWantClientAuth(want);
  }

  public boolean getWantClientAuth() {
    return config.getWantClientAuth();
  }

  public synchronized SSLSession getSession() {
    try {
      // Creates the connection if needed; an IOException is ignored, so the result is null when no
      // session was obtained.
      initConnection();
    } catch (IOException e) {

    }
    return session;
  }

  public void addHandshakeCompletedListener(
      HandshakeCompletedListener listener) {
    // Not synchronized; the Vector starts with room for one listener and grows by two.
    if (listeners == null)
      listeners = new Vector(1, 2);
    listeners.addElement(listener);
  }

  public void removeHandshakeCompletedListener(
      HandshakeCompletedListener listener) {
    // Throws IllegalArgumentException when nothing is registered or the listener is absent; the
    // Vector is dropped once empty, so notification skips building an event.
    if (listeners == null)
      throw new IllegalArgumentException(
          decryptString("#7f*\021#<5*\021&=f!\037 (*'\004(<f.\031>,#,\025?x/1P?=!+\0039=4'\024"));
    if (!listeners.removeElement(listener))
      throw new IllegalArgumentException(
          decryptString("90#b\034$+2'\036(*f+\003m6)6P?=!+\0039=4'\024"));
    if (listeners.isEmpty())
      listeners = null;
  }

  public synchronized void startHandshake() throws IOException {
    if (connection == null)
      initConnection();
    else
      connection.setConfig(config);
  }

  public synchronized void setUseClientMode(boolean clientMode) {
    // Ignored once the connection exists.
    if (connection == null)
      useClientMode = clientMode;
  }

  public synchronized boolean getUseClientMode() {
    return useClientMode;
  }

  public synchronized void setNeedClientAuth(boolean need) {
    config.setNeedClientAuth(need);
  }

  public synchronized boolean getNeedClientAuth() {
    return config.getNeedClientAuth();
  }

  public synchronized void setEnableSessionCreation(boolean enable) {
    enableSessionCreation = enable;
  }

  public synchronized boolean getEnableSessionCreation() {
    return enableSessionCreation;
  }

  public synchronized InputStream getInputStream() throws IOException {
    // Built once and cached, so every call returns the same stream.
    return inputStream != null ? inputStream : (inputStream = new SslInputStream(
        this));
  }

  public synchronized OutputStream getOutputStream() throws IOException {
    return outputStream != null ? outputStream
        : (outputStream = new SslOutputStream(this));
  }

  /**
   * This and the option methods below all follow one rule: use the connection once it exists, the
   * plain socket before that.
   */
  public synchronized void setSoTimeout(int timeout) throws SocketException {
    if (connection != null)
      connection.setSoTimeout(timeout);
    else
      socket.setSoTimeout(timeout);
  }

  public synchronized int getSoTimeout() throws SocketException {
    return connection != null ? connection.getSoTimeout() : socket
        .getSoTimeout();
  }

  public boolean getTcpNoDelay() throws SocketException {
    return connection != null ? connection.getTcpNoDelay() : socket
        .getTcpNoDelay();
  }

  public void setTcpNoDelay(boolean on) throws SocketException {
    if (connection != null)
      connection.setTcpNoDelay(on);
    else
      socket.setTcpNoDelay(on);
  }

  public void setSoLinger(boolean on, int linger) throws SocketException {
    if (connection != null)
      connection.setSoLinger(on, linger);
    else
      socket.setSoLinger(on, linger);
  }

  public int getSoLinger() throws SocketException {
    return connection != null ? connection.getSoLinger() : socket.getSoLinger();
  }

  public InetAddress getInetAddress() {
    return connection != null ? connection.getInetAddress() : socket
        .getInetAddress();
  }

  public InetAddress getLocalAddress() {
    return connection != null ? connection.getLocalAddress() : socket
        .getLocalAddress();
  }

  public int getPort() {
    return connection != null ? connection.getPort() : socket.getPort();
  }

  public int getLocalPort() {
    return connection != null ? connection.getLocalPort() : socket
        .getLocalPort();
  }

  public boolean getKeepAlive() throws SocketException {
    return connection != null ? connection.getKeepAlive() : socket
        .getKeepAlive();
  }

  public int getReceiveBufferSize() throws SocketException {
    return connection != null ? connection.getReceiveBufferSize() : socket
        .getReceiveBufferSize();
  }

  public int getSendBufferSize() throws SocketException {
    return connection != null ? connection.getSendBufferSize() : socket
        .getSendBufferSize();
  }

  public void setKeepAlive(boolean on) throws SocketException {
    if (connection != null)
      connection.setKeepAlive(on);
    else
      socket.setKeepAlive(on);
  }

  public void setReceiveBufferSize(int size) throws SocketException {
    if (connection != null)
      connection.setReceiveBufferSize(size);
    else
      socket.setReceiveBufferSize(size);
  }

  public void setSendBufferSize(int size) throws SocketException {
    if (connection != null)
      connection.setSendBufferSize(size);
    else
      socket.setSendBufferSize(size);
  }

  public void shutdownInput() throws IOException {
    if (connection != null)
      connection.shutdownInput();
    else
      socket.shutdownInput();
  }

  public void shutdownOutput() throws IOException {
    if (connection != null)
      connection.shutdownOutput();
    else
      socket.shutdownOutput();
  }

  public String toString() {
    return connection != null ? connection.toString() : socket.toString();
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;
    int i = 0;
    do {
      chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 77 : i % 5 == 1 ? 88 : i % 5 == 2 ? 70 : i % 5 == 3 ? 66 : 112));
      i++;
    } while (i < len);
    return new String(chars);
  }
}
