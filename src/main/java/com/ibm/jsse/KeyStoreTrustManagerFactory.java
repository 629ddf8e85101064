/*
 * Builds the X509 trust manager for this factory. When engineInit gets no KeyStore, it loads one
 * from a file whose location, type and password come from system properties, falling back to two
 * default files. The resulting store is passed to a CertificateTrustManager, which
 * engineGetTrustManagers then returns as its only element. All literal strings are kept encoded
 * and turned into text at run time by decode.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

final public class KeyStoreTrustManagerFactory extends TrustManagerFactorySpi {

   private X509TrustManager trustManager;
   /**
    * Set once in the static initializer and afterwards only read; it switches on the console trace
    * lines in engineInit.
    */
   private static boolean debug = false;

   static {
      // The debug property is read inside a privileged action, and debug is enabled only when the
      // decoded value matches it ignoring case.
      String tmp = (String) AccessController.doPrivileged(new TrustManagerFactoryDebugAction());
      if (tmp != null) {
		  debug = tmp.equalsIgnoreCase(decode("jw7q"));
      }
   }

   /**
    * Creates the trust manager for the given KeyStore. If no KeyStore is
    * given, one is loaded from the location, type and password named by
    * system properties; without a configured location two default files
    * are tried in turn.
    *
    * @param store the KeyStore holding the trusted certificates, or null
    */
   protected void engineInit(KeyStore store) throws KeyStoreException {

      if (store == null) {
         String fileSep = File.separator;
         FileInputStream inStream = null;

         try 
         {
		// An empty default means "not configured", which triggers the fallback search below.
		String trustStoreLocation = System.getProperty(decode("td4u\0330k'`Mmv.:\027lp1`0jj0q"), "");
		
		if (trustStoreLocation.length() == 0)
		{
		   // no location configured: fall back to the first default file that exists
		   trustStoreLocation = "";
		   File trustStoreFile = new File( System.getProperty(decode("td4uMvj/q"))
							              + fileSep + decode("rl ")
							              + fileSep + decode("m`!a\021wq;")
							              + fileSep + decode("tv1q\000\177f'f\027m"));
		   if (trustStoreFile.exists())
		   {
		      trustStoreLocation = trustStoreFile.getPath();
		   }
		   else
		   {
		      // Tried only when the first default file is missing; if neither exists the location
		      // stays empty.
		      trustStoreFile = new File(System.getProperty(decode("td4uMvj/q"))
		                                   + fileSep + decode("rl ")
							               + fileSep + decode("m`!a\021wq;")
							               + fileSep + decode("}d!q\021jv"));
		      if (trustStoreFile.exists())
		      {
		         trustStoreLocation = trustStoreFile.getPath();
		      }
		   }
		}

         // Falls back to the platform default KeyStore type when the property is unset.
         String trustStoreType = System.getProperty(decode("td4u\0330k'`Mmv.:\027lp1`0jj0q7gu'"), KeyStore.getDefaultType());
         String trustStorePassword = System.getProperty(decode("td4u\0330k'`Mmv.:\027lp1`0jj0q3\177v1c\014la"), "");
		 if (debug) 
		 {

		     System.out.println(decode("jw7g\027Mq-f\006>l1.C") + trustStoreLocation);
			 System.out.println(decode("jw7g\027Mq-f\006>q;d\006>l1.C") + trustStoreType);
          }

		// With no location found, the method returns here without loading a store or creating a
		// trust manager.
		if (trustStoreLocation.length() == 0)
		{
			return;
		}
		
		inStream = new FileInputStream(trustStoreLocation);

		if(trustStoreType.length() != 0) 
		{
			if(debug) 
			{
				System.out.println(decode("wk+`Cjw7g\027mq-f\006"));
			}

			store = KeyStore.getInstance(trustStoreType);
			   
			// An empty password property is passed to load as null rather than as an empty array.
			char[] pwd = null;

			if (trustStorePassword.length() != 0) 
			{
			   pwd = trustStorePassword.toCharArray();
			}

			store.load(inStream, pwd);
		} else {
			// Reached only when the type property was explicitly set to an empty string; a fixed
			// decoded type is used instead.
			store = KeyStore.getInstance(decode("TN\021"));
			store.load(inStream, null);
		}
		if (inStream != null)
			inStream.close();      
      } catch (Exception e) {
           if (debug) System.out.println(decode("Xd+x\006z%6{Crj#pCjm'4\027lp1`Cmq-f\006$%") + e.getMessage());
	   // Any failure while loading is rethrown unchecked, carrying only the original message.
	   throw new RuntimeException(e.getMessage());
      }
      }
      trustManager = new CertificateTrustManager(store);
   }

   protected void engineInit(ManagerFactoryParameters mgrParams) 
   throws InvalidAlgorithmParameterException {
		// Parameter-based initialization is never supported; this overload always throws.
		throw new InvalidAlgorithmParameterException(decode("Sd,u\004{w\004u\000jj0m3\177w#y\006j`0gC\177w'4\015qqbg\026nu-f\027{a"));
   }

   protected TrustManager[] engineGetTrustManagers() {
         // Returns whatever trust manager the last engineInit produced.
         return new TrustManager[] {trustManager};
   }
 
   /**
    * The following method does simple decoding on all strings such that they don't show up in
    * their plain text form in this class file.
    */
   private static String decode(String fragment)
   {
       char [] arr = fragment.toCharArray();
       int x = 0;
       // Each character is XOR-ed with a mask chosen by its index modulo 5, so the key repeats
       // every five characters; applying it twice restores the text. For example, 'A' (0x41) at
       // index 0 becomes 0x41 ^ 0x1e = 0x5f.
       int len = arr.length;
       boolean loop1 = (len <= 1 ? false : true);
       boolean loop2=false;
       while (true)
       {
			if (loop1)
			{
				if (x >= len) return new String(arr);
				loop1 = false;
			}
	   		 else if (loop2)
			{
				if (x >= len)
				{
					return new String(arr);
				}
				loop2=false;
			}
	   		else
	   		{
					char target = arr[x];
					int mask = 0;
					switch (x % 5)
					{
						case 0 : { mask = 0x1e; break; }
						case 1 : { mask = 0x5; break; }
						case 2 : { mask = 0x42; break; }
						case 3 : { mask = 0x14; break; }
						default : { mask = 0x63; break; }
					}
					arr[x] = (char) (target ^ mask);
					x++;
					// After each character, the loop1 flag sends control to the length check,
					// which returns once every character has been processed.
					if (len == 0) loop2 = true;
					else loop1 = true;
						continue;
				}
					
			}
   }
}
