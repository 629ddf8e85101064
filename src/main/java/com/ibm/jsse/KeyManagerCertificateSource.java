/*
 * Serves the protocol engine's key and trust queries from a JSSE X509KeyManager, X509TrustManager
 * and SecureRandom, converting between X509Certificate arrays and linked SslRecord chains. On the
 * key side, getChains and chooseChain pick aliases for a key type chosen from sigAlg, and
 * loadChain turns each alias into a record chain whose head carries the private key. On the trust
 * side, verifyChain converts a record chain back to certificates for the trust manager, and
 * getIssuerBytes collects the accepted issuers. A missing manager or random source yields null or
 * false instead of an exception.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.SslProtocolBase;
import com.ibm.sslite.SslRecord;

final class KeyManagerCertificateSource extends SslProtocolBase {
    
    /**
     * Set only in the constructor; any of the three may be null, and each method checks just the
     * one it needs.
     */
    private X509KeyManager keyManager;
    private X509TrustManager trustManager;
    private SecureRandom rng;
    
    // Constructor. Keeps references to the key manager, trust manager and random source
    KeyManagerCertificateSource(X509KeyManager _keyManager,
            X509TrustManager _trustManager, SecureRandom _rng) {
        keyManager = _keyManager;
        trustManager = _trustManager;
        rng = _rng;
    }

    
    /*
     * Utilities to convert certificate chain into X509Certificate[] 
     */
    X509Certificate[] toX509Chain(SslRecord cs) {
        // Counting starts at 1 for the head and follows getNext until null or a record whose next
        // is itself, so A→B→B counts 2; any parse error during conversion returns null for the
        // whole chain.
        int csLength = 1;
        SslRecord lastCS = cs;
        SslRecord nextCS = null;
        if (cs == null)
            return null;     
        // count the links, stopping at a self-referencing entry
        while (((nextCS = lastCS.getNext()) != null) 
                && (lastCS != nextCS)) {
            csLength++;
            lastCS = nextCS;
        } 
        X509Certificate[] chain = new X509Certificate[csLength];
        try {
            CertificateFactory cf = CertificateFactory.getInstance(decodeString("\030\012\"\022r"));
            for (int i=0; i < csLength; i++) {
                chain[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cs.getEncoded()));
                cs = cs.getNext();
            }
            return chain;
        } catch (Exception e) {
            return null;
        }
    }
    
    /*
     * Utilities to convert certificate chain into Certificate[] 
     */
    Certificate[] toCertificateChain(SslRecord cs) {
        // Same counting as toX509Chain, but only CertificateException is turned into null; other
        // exceptions, such as from getEncoded, propagate to the caller.
        int csLength = 1;
        SslRecord lastCS = cs;
        SslRecord nextCS = null;
        if (cs == null)
            return null;     
        // count the links, stopping at a self-referencing entry
        while (((nextCS = lastCS.getNext()) != null) 
                && (lastCS != nextCS)) {
            csLength++;
            lastCS = nextCS;
        } 
        Certificate[] chain = new Certificate[csLength];
        try {
                for (int i=0; i < csLength; i++) {
                	chain[i] = (X509Certificate) CertificateFactory.getInstance(decodeString("\030\012\"\022r")).generateCertificate(new ByteArrayInputStream(cs.getEncoded()));
                    cs = cs.getNext();
                }
                    return chain;
	        } catch (CertificateException e) {
	            return null;
	        }
    }
    
    SslRecord loadChain(String alias) {
       // The chain and the key come from the same alias; chooseChain may pass a null alias
       // straight through to these calls.
       X509Certificate[] certChain = keyManager.getCertificateChain(alias);
       PrivateKey        key       = keyManager.getPrivateKey(alias);        
       SslRecord currentCS     = null;
       try {
            // Only keys whose getFormat matches a fixed decoded name are accepted; certificate 0
            // carries the key bytes, later ones are appended, a failed append aborts with null,
            // and an empty chain leaves the result null.
            if ((certChain != null) && (key != null)
                && key.getFormat().equals(decodeString("\020oTqhx"))) {
                for (int i = 0; i < certChain.length; i++) {
                    if (i == 0) 
                        currentCS  = new SslRecord(certChain[0].getEncoded(), 
                        								key.getEncoded(), null); 
                    else {
                        SslRecord tempCS = new SslRecord(certChain[i].getEncoded(), null);
                        if (!tempCS.appendTo(currentCS, false))
                            return null;
                    }  
                }                       
                return currentCS; 
            }  
            return null;  
        } catch (Exception e) {
            return null;
        }    
    }
     
    /*
     * Random bytes from the configured SecureRandom
     */
    public byte[] randomBytes(int length) {
        // A negative length fails in the array creation with NegativeArraySizeException.
        if (rng == null)
            return null;
        byte[] bytes = new byte[length];
        rng.nextBytes(bytes);
        return bytes;
    }
    
    /*
     * Method to get chains
     */
    public SslRecord[] getChains(byte[] keyExch, int cipherSpec, int hashAlg,
            int sigAlg, boolean isServerChain) {
               if (keyManager == null)
                   return null; 
               // A sigAlg of 1 selects one key type, and every other value selects the second.
               String keyType = (sigAlg == 1) ? decodeString("\022wV") : 
                                                decodeString("\005g");
               String[] aliases = isServerChain 
                                    ? keyManager.getServerAliases(keyType, null) 
                                    : keyManager.getClientAliases(keyType, null);
               if (aliases == null)
                   return null;
               // realLength advances only on success, so a failed alias's slot is overwritten by
               // the next one: for aliases a, b, c with b failing, tempChains holds A, C, null,
               // with realLength 2 against i 3, and is trimmed to two entries.
               SslRecord[] tempChains = new SslRecord[aliases.length];
               int realLength = 0;
               int i = 0;
               for (; i < aliases.length; i++)
                   if ((tempChains[realLength] = loadChain(aliases[i])) != null) 
                       realLength ++;       
               if (realLength == 0)
                   return null; 
               SslRecord[] chains;      
               if (realLength != i) {
                   chains = new SslRecord[realLength];
                   System.arraycopy(tempChains, 0, chains, 0, realLength);
               } else
                   chains = tempChains;
               return chains;
           }
         

    /*
     * Chooses a single chain through the key manager
     */ 
    public SslRecord chooseChain(int sigAlg, boolean certInList,
                boolean isServerChain) {
            if (keyManager == null)
                return null;
            String keyType = (sigAlg == 1) ? decodeString("\022wV")
                                                : decodeString("\005g");
            // The client call takes an array of key types and the server call a single type; both
            // carry the same value.
            String[] keyTypes = { (sigAlg == 1) ? decodeString("\022wV") : decodeString("\005g") };
            String alias = isServerChain ? keyManager.chooseServerAlias(keyType,
                                        null, null)
                                        : keyManager.chooseClientAlias(keyTypes, 
                                        null, null);
            return loadChain(alias);
        }
    
        
    public boolean verifyChain(SslRecord chain, boolean isServerChain) { 
        if (trustManager == null)
            return false;
        // Any exception from the trust manager, rejection included, becomes false; both directions
        // pass the same fixed authentication type string.
        X509Certificate[] cs = toX509Chain(chain);
        try {
            if (isServerChain) 
                trustManager.checkServerTrusted(cs, decodeString("\022wV"));
            else
                trustManager.checkClientTrusted(cs, decodeString("\022wV"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public byte[] getIssuerBytes() {
        if (trustManager == null)
            return null;
        X509Certificate[] acceptedIssuers = trustManager
                        .getAcceptedIssuers();
        // A scratch SslProtocolBase receives each accepted issuer as a chain with trust level 1,
        // skipping any issuer that fails, and its issuer bytes are returned.
        SslProtocolBase cr = new SslProtocolBase();
                for (int i = 0; i < acceptedIssuers.length; i++) {
                        try {
                                SslRecord cID = new SslRecord(acceptedIssuers[i]
                                                .getEncoded(), null);
                                cr.addChain(cID, null);
                            cr.setTrust(cID, 1);  
                        } catch (Exception e) {
                            // skip issuers that cannot be added
                        }
                }
                return cr.getIssuerBytes();              
    }

    // Decodes an obfuscated string constant
	private static String decodeString(String string) {
		// Same position-modulo-5 XOR scheme as the other classes but with its own keys, e.g.
		// position 6 gives 6 % 5 = 1 and key 36; the argument must be non-empty.
		char[] c = string.toCharArray();
		int length = c.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 64;
				break;
			case 1:
				key = 36;
				break;
			case 2:
				key = 23;
				break;
			case 3:
				key = 34;
				break;
			default:
				key = 75;
				break;
			}
			c[i] = (char) (c[i] ^ key);
			i++;
		} while (i < length);
		return new String(c);
	}

}
