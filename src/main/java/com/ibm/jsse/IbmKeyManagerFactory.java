/*
 * Builds the single X509KeyManager that a JSSE KeyManagerFactory hands out, either from a KeyStore
 * the caller supplies or, when none is given, from a key store file found through system
 * properties and two fallback paths. Both engineInit variants end in initKeyManager, which is the
 * only writer of the keyManager field, and engineGetKeyManagers wraps that field in a one-element
 * array, so an init call must come first. The debug flag is set once, when the class loads, and
 * only controls console tracing.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

/**
 * Implementation of the JSSE KeyManagerFactory service provider interface.
 */
public final class IbmKeyManagerFactory extends KeyManagerFactorySpi {
   
    /*
     * Instance of X509KeyManager returned by <code>engineGetKeyManagers()</code>
     */
    private X509KeyManager keyManager;
    /*
     * Flag indicating whether debug mode is enabled
     */
    private static boolean debug = false;
    
    static {
        // Whatever string the privileged action returns is compared case-insensitively with a
        // decoded constant; a null result leaves debug false.
        String dbg = (String) AccessController.doPrivileged(
                new KeyManagerFactoryDebugAction());
        if (dbg != null) 
            debug = dbg.equalsIgnoreCase(decodeString("\023K\177Q"));
    }

    /**
    * Initialize this factory with the specified source of key material.
    * @param ks The key material source
    * @param password The password protecting the key material
    */
    protected void engineInit(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        // A null provider makes initKeyManager use the two-argument KeyStoreKeyManager
        // constructor, and a null ks sends it down the file-based lookup, whose failures surface
        // here as unchecked RuntimeExceptions.
        initKeyManager(ks, password, null);
    }
    /**
     * Initialize this factory with a source of provider-specific key material.
     * @param spec The key material specification.
     */
    protected void engineInit(ManagerFactoryParameters spec)
            throws InvalidAlgorithmParameterException {

        KeyStore keyStore = null;
        char[] pwd = null;
        String jceProvider = null;

        // A null spec is rejected with a message, while a spec of any type other than
        // KeyManagerFactoryParametersSpec is rejected below with no message.
        if (spec == null) {
            throw new InvalidAlgorithmParameterException(decodeString(",\\syt\011XmQg!Xi@z\025@*Dt\025XgQa\002Ky\024x\022J~\024{\010M*VpGW\177Xy"));
        }

        if (spec instanceof KeyManagerFactoryParametersSpec) {
            jceProvider = ((KeyManagerFactoryParametersSpec) spec)
                    .getKeyManagerJCEProvider();
            keyStore = ((KeyManagerFactoryParametersSpec) spec)
                    .getKeyManagerKS();
            pwd = ((KeyManagerFactoryParametersSpec) spec)
                    .getKeyManagerPWD();
        } else {
            throw new InvalidAlgorithmParameterException();
        }

        // Any failure inside initKeyManager, including its RuntimeException from the file path, is
        // rethrown as InvalidAlgorithmParameterException carrying only the original message text.
        try {
            initKeyManager(keyStore, pwd, jceProvider);
        } catch (Exception e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
        if (debug) {
            System.out.println(decodeString(",\\s\024x\006WkSp\025\031eDp\011J*]a\024\031aQl\024\031~\\g\010Lm\\5\023Qo\024_$|*Dg\010OcPp\025\031")
                    + jceProvider);
        }
    }
    /**
    * Return the key manager of this factory.
    * @return Array (array with length 1) of X509KeyManager.
    */
    protected KeyManager[] engineGetKeyManagers() {
        // Always length one; before any engineInit the single element is null.
        return new KeyManager[] { keyManager };
    }
    
    /*
    * Instantiate a key manager instance with the given parameter.
    */
    private void initKeyManager(KeyStore ks, char[] pwd, String jceProvider) 
        throws KeyStoreException, NoSuchAlgorithmException, 
                    UnrecoverableKeyException {
            String filesep = File.separator;
            String defaultPassword = decodeString("\004QkZr\002P~");

            FileInputStream keyfis = null;

            if (ks == null) {
                try {
                    // The file name property defaults to empty, and empty triggers a search of two
                    // fixed locations built from two other system properties, the first existing
                    // file winning; if neither exists, fileName stays empty.
                    String fileName = System.getProperty(decodeString("\015X|UmIWo@;\024Jf\032~\002@Y@z\025\\"), "");
                    if (fileName.length() == 0) {
                        fileName = "";
                        // fall back to the known key file locations
                        File keyFile = new File(System.getProperty(decodeString("\022JoF;\017VgQ"))
                                + filesep + decodeString("ISkBt") + filesep
                                + decodeString("\024\\iAg\016Ms") + filesep
                                + decodeString("\014\\sGa\010Ko"));
                        if (keyFile.exists()) {
                                fileName = keyFile.getPath();
                        } else {
                                keyFile = new File(System.getProperty(decodeString("\015X|U;\017VgQ"))
                                        + filesep + decodeString("\013Ph") + filesep
                                        + decodeString("\024\\iAg\016Ms") + filesep
                                        + decodeString("\014\\sGa\010Ko"));
                                if (keyFile.exists()) {
                                        fileName = keyFile.getPath();
                                }
                        }
                    }

                    // The store type falls back to KeyStore.getDefaultType() and the password to
                    // the decoded default password when their properties are unset.
                    String storeType = System.getProperty(decodeString("\015X|UmIWo@;\024Jf\032~\002@Y@z\025\\^Me\002"),
                            KeyStore.getDefaultType());
                    String storeFilePwd = System.getProperty(decodeString("\015X|UmIWo@;\024Jf\032~\002@Y@z\025\\ZUf\024NeFq"),
                            defaultPassword);

                    if (debug) {
                        System.out.println(decodeString("\014\\sga\010Ko\024|\024\003*")
                                + fileName);
                        System.out.println(decodeString("\014\\sga\010Ko\024a\036Io\024|\024\003*")
                                + storeType);
                    }

                    // With no file name the stream stays null, and KeyStore.load with a null
                    // stream initializes an empty store instead of reading one.
                    if (fileName.length() != 0) {
                        keyfis = new FileInputStream(fileName);
                    }

                    KeyStore myKeyStore = null;
                    // A type property set to an empty string falls back to a fixed decoded type
                    // name rather than reaching getInstance with an empty name.
                    if (storeType.length() != 0) {
                        if (debug) {
                            System.out.println(decodeString("\016Wc@5\014\\sGa\010Ko"));
                        }
                        myKeyStore = KeyStore.getInstance(storeType);
                    } else {
                        if (debug) {
                            System.out.println(decodeString("\016Wc@5\014\\sGa\010Ko\024z\001\031~\\pG_kXy\005Xi_5\023@zQ"));
                        }
                        myKeyStore = KeyStore.getInstance(decodeString("-rY"));
                    }
                    char[] password = null;
                    // An empty password string becomes a null password for both the store load and
                    // the key manager.
                    if (storeFilePwd.length() != 0) {
                        password = storeFilePwd.toCharArray();
                    }
                    myKeyStore.load(keyfis, password);

                    if (debug) {
                        System.out.println(decodeString("\016Wc@5\014\\sYt\011XmQg"));
                    }

                    // The same password that unlocked the store file is handed to the key manager
                    // to recover private keys from it.
                    if (jceProvider == null) {
                        keyManager = new KeyStoreKeyManager(myKeyStore, password);
                    } else {
                        keyManager = new KeyStoreKeyManager(myKeyStore, password,
                                jceProvider);
                    }

                    if (keyfis != null)
                            keyfis.close();
                } catch (Exception e) {
                    if (debug)
                        System.out.println(e.getMessage());
                    throw new RuntimeException(decodeString("!XcXp\003\031~[5\013VkP5\023Qo\024~\002@*Ga\010Ko\0165") + e.getMessage());
                }
            } else {
                    // construct the key manager with the given ks and password
                    if (jceProvider == null) {
                            // A caller-supplied store and password are used as given; no system
                            // property or file is consulted.
                            keyManager = new KeyStoreKeyManager(ks, pwd);
                    } else {
                            keyManager = new KeyStoreKeyManager(ks, pwd, jceProvider);
                    }
            }
    }
    // Decodes an obfuscated string constant
    private static String decodeString(String string) {
   		// Each character is XORed with one of five fixed keys picked by its position modulo 5,
   		// e.g. position 7 gives 7 % 5 = 2 and key 10; the do-while touches index 0 before testing
   		// the length, so the argument must be non-empty.
   		char[] c = string.toCharArray();
   		int length = c.length;
   		int i = 0;
   		do {
   			int key;
   			switch (i % 5) {
   			case 0:
   				key = 103;
   				break;
   			case 1:
   				key = 57;
   				break;
   			case 2:
   				key = 10;
   				break;
   			case 3:
   				key = 52;
   				break;
   			default:
   				key = 21;
   				break;
   			}
   			c[i] = (char) (c[i] ^ key);
   			i++;
   		} while (i < length);
   		return new String(c);
   }
}
