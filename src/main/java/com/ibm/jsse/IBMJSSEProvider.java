package com.ibm.jsse;

import java.security.Provider;
import java.security.Security;

/**
 * A security provider whose name, description and service entries are
 * stored as obfuscated strings and decoded at construction time.
 *
 * @see Provider
 */
public final class IBMJSSEProvider extends Provider {

   // set once an instance has been constructed
   private static boolean initialized = false;

   /**
    * The constructor required by the Provider class.
    */
   public IBMJSSEProvider() {
      super(decode(""), 1.41, decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));
      put(decode(""), decode(""));
                       initialized = true;
   }

   /**
    * Inserts a new provider instance at the first position unless an
    * instance has already been constructed.
    */
   public static synchronized void install() {
      if (!initialized) {
         Security.insertProviderAt(new IBMJSSEProvider(), 1);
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
         if (loop2) { 
            if (x >= len) 
               return new String(arr); 
            loop2 = false; 
            continue; 
         }
         char target = arr[x];
         int mask = 0;
         switch (x % 5) {
         case 0:
            mask = 96;
            break;
         case 1:
            mask = 49;
            break;
         case 2:
            mask = 96;
            break;
         case 3:
            mask = 69;
            break;
         default:
            mask = 10;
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
