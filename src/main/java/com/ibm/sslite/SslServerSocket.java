/*
 * Server socket that wraps each accepted connection in an SslSocket built from the config and
 * attachment given at construction. The three constructors mirror those of ServerSocket and only
 * store these two extra values. A null config is not checked here, but the SslSocket created in
 * accept rejects it with alert reason 1.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SslServerSocket extends ServerSocket
{
    private SslConfig config;
    private Object attachment;

    public SslServerSocket(int port, SslConfig config, Object attachment)
        throws IOException
    {
        super(port);
        this.config = config;
        this.attachment = attachment;
    }

    public SslServerSocket(int port, int backlog, InetAddress address, SslConfig config, Object attachment)
        throws IOException
    {
        super(port, backlog, address);
        this.config = config;
        this.attachment = attachment;
    }

    public SslServerSocket(int port, int backlog, SslConfig config, Object attachment)
        throws IOException
    {
        super(port, backlog);
        this.config = config;
        this.attachment = attachment;
    }

    public Socket accept()
        throws IOException
    {
        // The raw accepted socket becomes the delegate; false is passed as the server argument and
        // true as secured, so each one gets a SecureSocketEngine created with server false.
        return new SslSocket(super.accept(), false, config, true, attachment);
    }

    public SslConfig getConfig()
    {
        return config;
    }

    public Object getAttachment()
    {
        return attachment;
    }

    public String toString()
    {
        // Places the ServerSocket text between fixed strings.
        return (new StringBuffer()).append(unscramble("")).append(super.toString()).append("").toString();
    }

    // Decodes an obfuscated string literal with a repeating five-key XOR.
    private static String unscramble(String s)
    {
        char[] chars = s.toCharArray();
        for(int i=0, n=chars.length; i < n; i++) {
            switch(i%5) {
            case 0: chars[i] = (char)(((int)chars[i]) ^ 0x0a); break;
            case 1: chars[i] = (char)(((int)chars[i]) ^ 0x74); break;
            case 2: chars[i] = (char)(((int)chars[i]) ^ 0x7b); break;
            case 3: chars[i] = (char)(((int)chars[i]) ^ 0x16); break;
            default: chars[i] = (char)(((int)chars[i]) ^ 0x01); break;
            }
        }
        return new String(chars);
    }
}
