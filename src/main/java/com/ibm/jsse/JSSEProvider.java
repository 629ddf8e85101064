package com.ibm.jsse;

import java.security.Provider;
import java.security.Security;

/**
 * A security provider whose name, description and service entries are
 * stored as obfuscated strings and decoded at construction time.
 *
 * @see Provider
 */
public final class JSSEProvider extends Provider {

   // set once an instance has been constructed
   private static boolean initialized = false;

   /**
    * The constructor required by the Provider class.
    */
   public JSSEProvider() {
      super(decode("vbvCCmC"), 1.41, decode("vbvCCmC3]eNfzIrS*3~Dm?GaD\001s|CcDhg^;\001{vT7@~w\015cSe`Y7Lq}LpDb3KvBd|_~Dc"));

      put(decode("rC_nxOdvUc\017D_~"), decode("B\177~\003~C}=GdRu=duLC@aTN~gHoUCcD"));
		
      put(decode("rC_nxOdvUc\017C@a"), decode("B\177~\003~C}=GdRu=duLC@aTN~gHoUCcD"));


      put(decode("rC_nxOdvUc\017D_~a\020>!"), decode("B\177~\003~C}=GdRu=duLC@aTN~gHoUCcD"));
      put(decode("rC_nxOdvUc\017D_~a\020> "), decode("B\177~\003~C}=GdRu=duLC@aTN~gHoUCcD"));
      put(decode("juj`vOqtHegqpYxSi=zeD~K\030'\030"), decode("B\177~\003~C}=GdRu=duL[vTZ@~rJrSVrNcNbj"));

      put(decode("juj`vOqtHegqpYxSi=zeD~K\030'\0300Z@gMu~HyUuwdy"), decode("r\177uY`@bv"));
      put(decode("ubf^clq}LpDbULtU\177aT9vbvCO\024 *"), decode("B\177~\003~C}=GdRu=frXCgBeDDaXdU]rCvFuakvBd|_n"));


      put(decode("ubf^clq}LpDbULtU\177aT9vbvCO\024 *\015^L`\177HzD~gHsh~"), decode("r\177uY`@bv"));

      initialized = true;
   }

    /**
     * Inserts a new provider instance at the first position unless an
     * instance has already been constructed.
     */
    public static synchronized void install() {

       if (!initialized) {
           Security.insertProviderAt(new JSSEProvider(), 1);
	}

    }

   /**
    * Decodes an obfuscated string by XOR-ing each character with a key
    * that repeats every five characters.
    * @param fragment the fragment of text to decode
    * @return a decoded string used to register the services
    */
   private static String decode(String fragment) {
      char [] arr = fragment.toCharArray();
      int x = 0;
      int len = arr.length;
      boolean loop1 = ((len <= 1) ? false : true);
      boolean loop2 = false;
      while (true) {
         if (loop1) {
            if (x >= len)
               return new String(arr);
            loop1 = false;
            continue;
         }
         if (loop2)
         {
            if (x >= len)
               return new String(arr);
            loop2 = false;
           continue;
         }
         char target = arr[x];
         int mask = 0;
         switch (x % 5) {
         case 0:
            mask = 33;
            break;
         case 1:
            mask = 16;
            break;
         case 2:
            mask = 19;
            break;
         case 3:
            mask = 45;
            break;
         default:
            mask = 23;
            break;
         }
         arr[x] = (char) (target ^ mask);
         x++;
         if (len == 0)
            loop2 = true;
         else
            loop1 = true;
      }
   }
}
