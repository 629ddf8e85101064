package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.sslite.FileReference;
import com.ibm.sslite.PasswordStore;
import com.ibm.sslite.PathReference;
import com.ibm.sslite.SessionCodec;

/**
 * This class defines the delegation of the
 * javax.net.ssl.SSLContext to the internal JsseSslContext
 * 
 */
public class IbmSSLContextSpi extends JsseContextBase {
    /*
     * List of the various types of initial keying material
     */
    protected static final int TYPE_DEFAULT            = 0;

    protected static final int TYPE_BYTES              = 20;

    protected static final int TYPE_PASSWORD           = 30;

    protected static final int TYPE_PASSWORD_FILE      = 31;

    protected static final int TYPE_FILE               = 10;
    /*
     * JsseSslContext instance for this <code>JsseContextBase</code> object
     */
    JsseSslContext             config;

    /*
     * Flag indicating whether debug mode is enabled
     */
    private static boolean     debug                   = false;

    static {
        String dbg = (String) AccessController
                .doPrivileged(new ContextSpiDebugAction());
        if (dbg != null)
            debug = dbg.equalsIgnoreCase(decodeString("E?$U"));
    }

    /**
     * Constructor for this <code>JsseContextBase</code> object.
     */
    public IbmSSLContextSpi() {
        super();
        config = new JsseSslContext();
    }

    /**
     * Constructor for this <code>JsseContextBase</code> object.
     * 
     * @param variant variant passed to the underlying JsseSslContext
     */
    public IbmSSLContextSpi(int variant) {
        super();
        config = new JsseSslContext(variant);
    }

    /**
     * Initializes this SSL context with the specified key source, trust source,
     * and random provider. If the trust source is null, the trust managers of a
     * default-initialized TrustManagerFactory are used.
     * 
     * @param keyManagerSource key source for this key/certificate source for
     *            this <code>JsseContextBase</code> object
     * @param trustedCA trust source for this key/certificate source of this
     *            <code>JsseContextBase</code> object
     * @param rng SecureRandom object used during sensitive operations in this
     *            session
     */
    protected void engineInit(KeyManager[] keyManagerSource,
            TrustManager[] trustedCA, SecureRandom rng)
            throws KeyManagementException {
        if (trustedCA == null) {
            try {
                TrustManagerFactory trustFactory = 
                    TrustManagerFactory.getInstance(decodeString("f?4^S\004}h"));
                trustFactory.init((KeyStore) null);
                trustedCA = trustFactory.getTrustManagers();
            } catch (Exception e) {
            }
        }
        config.init(keyManagerSource, trustedCA, rng);
    }

    /**
     * Loads key material of the given type from the named file into the
     * configuration of this context.
     * 
     * @param type kind of key material to load
     * @param keyFileName file containing the key material
     * @param password password protecting the key material
     */
    protected void loadKeyMaterial(String type, String keyFileName,
            String password) throws KeyManagementException {
        byte[] readContents = null;
        FileInputStream keyin = null;
        try {
            if (type.equals(decodeString("s\024\005uX"))) {
                File keyFile = new File(keyFileName);
                readContents = new byte[(int) keyFile.length()];
                keyin = new FileInputStream(keyFile);
                keyin.read(readContents);
                SessionCodec pk = new SessionCodec();
                pk.loadRecords(readContents);
                config.setSessionCodec(pk);
            } else if (type.equals(decodeString("a\014\002c\\~\037\025"))) {
                File keyFile = new File(keyFileName);
                readContents = new byte[(int) keyFile.length()];
                keyin = new FileInputStream(keyFile);
                keyin.read(readContents);
                PasswordStore pws = new PasswordStore();
                pws.load(
                        readContents, password);
                config.setPasswordStore(pws);
            } else if (type.equals(decodeString("a\014\002c\\~\037\025oMx\001\024"))) {
                FileReference fileRef = new FileReference(
                        keyFileName);
                fileRef.open(password);
                config.setFileReference(fileRef);
            } else if (type.equals(decodeString("w\004\035u"))) {
                PathReference fileRef = new PathReference(
                        keyFileName);
                fileRef.open();
                config.setPathReference(fileRef);
            } else if (type.equals("")) {
                throw new KeyManagementException(decodeString("\177\"q[nHm<Q\177T?8Qg\0219(@n\021*8Fn_"));
            } else {
                throw new KeyManagementException(decodeString("d#:^dF#q[nHm<Q\177T?8Qg\0219(@n\013m")
                        + type);
            }

            if (keyin != null) {
                try {
                    keyin.close();
                } catch (Throwable t) {
                }
            }
        } catch (NullPointerException e) {
            if (e.getMessage() != null)
                throw new KeyManagementException(decodeString("z((\020fP94BbP!qSdD!5\020e^9qRn\021!>QoT)k\020") + e.getMessage()
                        + decodeString("\021e0\020}P!$U+X>q]bB>8^l\030"));
            else
                throw new KeyManagementException(decodeString("z((\020fP94BbP!qSdD!5\020e^9qRn\021!>QoT)}\020j\021;0\\~Tm8C+\\$\"Cb_*"));
        } catch (FileNotFoundException e) {
            if (e.getMessage() != null)
                throw new KeyManagementException(decodeString("z((\020fP94BbP!qVb](q^dEm7_~_)k\020") + e);
            else
                throw new KeyManagementException(
                        decodeString("z((\020fP94BbP!qVb](q") + keyFileName + 
                        decodeString("\021#>D+W\"$^o"));
        } catch (IOException e) {
            if (e.getMessage() != null)
                throw new KeyManagementException(decodeString("z((\020fP94BbP!qSdD!5\020e^9qRn\021?4Qo\013m") + e + decodeString("\021+#_f\021") + keyFileName);
            else
                throw new KeyManagementException(decodeString("z((\020fP94BbP!qSdD!5\020e^9qRn\021?4Qo\021+#_f\021") 
                		+ keyFileName);
        } catch (com.ibm.sslite.SslAlertException e) {
            throw new KeyManagementException(decodeString("z((\020fP94BbP!qSdD!5\020e^9qRn\021\"!UeT)k\020") + e);
        } catch (KeyManagementException e) {
            if (e.getMessage() != null)
                throw new KeyManagementException(decodeString("z((\020fP94BbP!q^dEm=_jU(5\012+") + e.getMessage());
            else
                throw new KeyManagementException(decodeString("z((\020fP94BbP!q^dEm=_jU(5"));
        }
    }

    /**
     * Returns a <code>SocketFactory</code> instance associated with this key
     * and trust material source for the SSL context of this
     * <code>JsseContextBase</code> object.
     * 
     * @return SSLSocketFactory instance to be used to create SSLSockets
     */
    protected SSLSocketFactory engineGetSocketFactory() {
        return new JSSESocketFactory(config.copy());
    }

    /**
     * Returns a <code>SSLServerSocketFactory</code> instance associated with
     * this key and trust material source for the SSL context of this
     * <code>JsseContextBase</code> object.
     * 
     * @return SSLServerSocketFactory to be used to create JSSEServerSocket
     *         instances
     */
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return new JSSEServerSocketFactory(config.copy());
    }

    /**
     * Returns the <code>SSLSessionContext</code> associated with the SSL
     * context for client <code>SSLSocketFactory</code> for this
     * <code>JsseContextBase</code> object.
     * 
     * @return <code>SSLSessionContext</code> associated with client
     *         <code>SSLSocketFactory</code> objects
     */
    protected SSLSessionContext engineGetClientSessionContext() {
        return config.clientSessions;
    }

    /**
     * Returns the <code>SSLSessionContext</code> associated with the SSL
     * context for server <code>SSLSocketFactory</code> objects for this
     * <code>JsseContextBase</code> object.
     * 
     * @return <code>SSLSessionContext</code> associated with server
     *         <code>SSLSocketFactory</code>s
     */
    protected SSLSessionContext engineGetServerSessionContext() {
        return config.serverSessions;
    }
    // Decodes an obfuscated string constant
	private static String decodeString(String string) {
		char[] c = string.toCharArray();
		int length = c.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 49;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 81;
				break;
			case 3:
				key = 48;
				break;
			default:
				key = 11;
				break;
			}
			c[i] = (char) (c[i] ^ key);
			i++;
		} while (i < length);
		return new String(c);
	}
}
