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
      super(decode("7C\005+^,b"), 1.41, decode("7C\005+^,b@5x\017G\011!o\022\013@\026Y,\0364\011Y@R\017+~\005I\0246&@Z\005<*\001_\004e~\022D\0231*\015P\016$m\005C@#k\003E\0177c\005B"));
      put(decode("3b,\006e\016E\005=~Ne,\026"), decode("\003^\015kc\002\\N/y\023TN\014h\015b3\011I\017_\024 r\024b\020,"));
      put(decode("3b,\006e\016E\005=~Nb3\011"), decode("\003^\015kc\002\\N/y\023TN\014h\015b3\011I\017_\024 r\024b\020,"));
      put(decode("3b,\006e\016E\005=~Ne,\026|Q\037R"), decode("\003^\015kc\002\\N/y\023TN\014h\015b3\011I\017_\024 r\024b\020,"));
      put(decode("3b,\006e\016E\005=~Ne,\026|Q\037S"), decode("\003^\015kc\002\\N/y\023TN\014h\015b3\011I\017_\024 r\024b\020,"));
      put(decode("+T\031\010k\016P\007 x&P\0031e\022HN\022x\005_8p:Y"), decode("\003^\015kc\002\\N/y\023TN\014h\015z\005<G\001_\001\"o\022w\001&~\017C\031"));
      put(decode("+T\031\010k\016P\007 x&P\0031e\022HN\022x\005_8p:Y\021)(z\014T\015 d\024T\004\014d"), decode("3^\0061}\001C\005"));
      put(decode("4C\0256~-P\016$m\005C&$i\024^\022<$7C\005+RU\001Y"), decode("\003^\015kc\002\\N/y\023TN\016o\031b\024*x\005e\0220y\024|\001+k\007T\022\003k\003E\0177s"));
      put(decode("4C\0256~-P\016$m\005C&$i\024^\022<$7C\005+RU\001YeC\015A\014 g\005_\024 n)_"), decode("3^\0061}\001C\005"));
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
