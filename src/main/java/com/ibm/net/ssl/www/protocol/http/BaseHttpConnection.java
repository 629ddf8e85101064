/*
 * Opens a plain TCP socket and wraps it in an auto-flushing PrintStream for writing and a
 * BufferedInputStream for reading. Before any instance exists, the static initializer settles one
 * shared encoding. It reads a property through SystemPropertyAction and falls back to a masked
 * default when that property is null, fails the isValidEncoding round-trip, or throws. connect
 * closes any earlier socket first, so an instance holds at most one socket.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.Arrays;

/**
 * Plain socket connection with a print stream for output and a buffered
 * input stream for input.
 */
public class BaseHttpConnection {

    static {
      String encoding = (String) AccessController.doPrivileged(new SystemPropertyAction());
      // A null property goes straight to the default; a non-null one must still pass the check
      // below.
      BaseHttpConnection.encoding = (encoding == null) ? decodeString(" 3{#UQU\015#\\") : encoding;    
      try {
          if (!isValidEncoding(BaseHttpConnection.encoding)) {
              BaseHttpConnection.encoding = decodeString(" 3{#UQU\015#\\");
          }
      } catch (Exception e) {
          BaseHttpConnection.encoding = decodeString(" 3{#UQU\015#\\");
      }
    }
    
    /**
     * Encodes a masked constant with CharConverter under the candidate encoding and accepts it
     * only if the bytes equal the fixed array exactly. Any exception is caught by the static
     * initializer and treated as invalid.
     */
    private static boolean isValidEncoding(String encoding) throws Exception {
        String str = decodeString("!4`^BXN\005");
        byte[] expected = { 72, 84, 84, 80, 47, 49, 46, 49 };
        byte[] converted = CharConverter.forEncoding(encoding).convert(str.toCharArray());
        return Arrays.equals(expected, converted);
    }
    
	protected Socket socket = null;
	public PrintStream output;
	public InputStream input;
	
	static protected int port = -1;
	static protected int timeout = -1;
	static protected String encoding;

    public void connect(String host, int port) throws java.io.IOException, 
	    UnknownHostException {
		if (socket != null)
			close();
		socket = createSocket(host, port);
		
		try {
			// The encoding-aware PrintStream constructor is used only when a masked system
			// property compares at or above a masked constant; otherwise the platform default
			// encoding applies.
			if (System.getProperty(decodeString("\003\001BoC\032\020Qm\004\017\011Wo\031\000\017Z \033\014\022Gg\002\007")).compareTo(decodeString("XN\000")) >= 0)
				this.output = new PrintStream(
					new BufferedOutputStream(socket.getOutputStream()), true, 
					BaseHttpConnection.encoding);
			else
				this.output = new PrintStream(
					new BufferedOutputStream(socket.getOutputStream()), true);
		} catch (UnsupportedEncodingException e) {
			throw new InternalError(BaseHttpConnection.encoding + decodeString("I\005Zm\002\015\011ZiM\000\023\024`\002\035@G{\035\031\017Fz\010\015"));
		}
		this.input = new BufferedInputStream(socket.getInputStream());
	}

    /**
     * Overridable factory, so a subclass can supply another Socket type while connect keeps the
     * same stream setup.
     */
    protected Socket createSocket(String host, int port)
		throws IOException, UnknownHostException
	{
	    return new Socket(host, port);
	}

    protected InetAddress getLocalAddress() throws IOException {
        if (socket == null) {
            throw new IOException(decodeString(":\017We\010\035@]}M\007\017@.\016\006\016Zk\016\035\005P"));
        }	
        return socket.getLocalAddress();
    }

	/**
	 * Closing an unconnected instance does nothing; nulling the fields makes isConnected false.
	 */
	public void close() throws IOException {
		if (!isConnected())
			return;		
		this.socket.close();
		this.socket = null;
		this.input = null;	
		this.output = null;
	}

	public boolean isConnected() {
		return this.socket != null;
	}

	public BaseHttpConnection(String host, int port) throws IOException {
		connect(host, port);
	}

	public BaseHttpConnection() {

	}

    // Reverses the XOR masking of string constants; the first character is always processed.
    private static String decodeString(String str) {
        // Each char is XORed with one of five keys picked by index mod 5. For example, index 7
        // uses key 52 because 7 % 5 = 2.
        char[] data=str.toCharArray();
        int length=data.length;
        int i = 0;
        do {
            switch (i%5) {
            case 0: data[i]^=105; break;
            case 1: data[i]^=96; break;
            case 2: data[i]^=52; break;
            case 3: data[i]^=14; break;
            default: data[i]^=109;
            }
            i++;
        } while (i < length);
        return new String(data);
    }

}
