package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * A javax.net.ssl.SSLServerSocket that delegates its cipher suite, protocol
 * and client authentication settings to a JsseSslContext.
 */
public final class ConfiguredSSLServerSocket extends SSLServerSocket {

   // configuration shared with the sockets created by accept()
   private JsseSslContext config;

   // internal properties
   private boolean useClientMode = false;

   private boolean enableSessionCreation = true;

   /**
    * Creates a server socket with the specified configuration context held internally.
    * @param port the port
    * @param backlog the number of connections
    * @param c the configuration to use
    * @throws IOException if an I/O problem occurs
    */
   ConfiguredSSLServerSocket(int port, int backlog, JsseSslContext c) throws IOException {
      super(port, backlog);
      config = c;
   }

   /**
    * Creates a server socket bound to the given address with the specified configuration context held internally.
    * @param port the port
    * @param backlog the number of connections
    * @param address bind to a specific InetAddress
    * @param c context containing the configuration
    * @throws IOException if an I/O problem occurs
    */
   ConfiguredSSLServerSocket(int port, int backlog, InetAddress address, JsseSslContext c) throws IOException {
      super(port, backlog, address);
      config = c;
   }

   /**
    * Listens for a connection to be made to this socket and accepts it.  
    * @throws IOException if an I/O problem occurs
    */
   public Socket accept() throws IOException {
      return new JsseSocket(super.accept(), config, useClientMode, enableSessionCreation);
   }
   
   /**
    * Returns a list of cipher suites that are approved for
    * use on this server.
    * @return an array of unique Strings representing cipher suites
    */
   public String[] getEnabledCipherSuites() {
      return config.getEnabledCipherSuites(); 
   }
      
   /**
    * Sets the cipher suites enabled for this server.
    * @throws IllegalArgumentException if suites is null
    */
   public void setEnabledCipherSuites(String[] suites)
   throws IllegalArgumentException {
      if (suites == null)
         throw new IllegalArgumentException(decode("%cv\013'\024*u\026+\022o&\017+\025~&\0121Fds\017."));
      config.setEnabledCipherSuites(suites);
   }
   
   /**
    * Returns the list of cipher suites which this server supports.
    * @return an array of unique Strings representing cipher suites
    */
   public String[] getSupportedCipherSuites() {
      return config.getSupportedCipherSuites();
   }

   /**
    * Returns the names protocols supported on this server.
    * @return protocol names
    */
   public String[] getSupportedProtocols() {
      return config.getSupportedProtocols();
   }


   /**
    * Returns the protocol names currently enabled for
    * this server; this is the same list as the supported protocols.
    * @return protocol names
    */
   public String[] getEnabledProtocols() {
      return config.getEnabledProtocols();
   }

   /**
    * Sets the protocols enabled for this server.
    * @throws IllegalArgumentException if protocols is null
    */
   public void setEnabledProtocols(String[] protocols)
   throws IllegalArgumentException {
     if (protocols == null)
        throw new IllegalArgumentException(decode("6xi\027-\005ejC.\017yrC+\025*h\026.\012"));
      config.setEnabledProtocols(protocols);
   }

   /**
    * Specifies whether to force the clients to authenticate themselves
    * @param need true if the clients must authenticate themselves
    */
   public void setNeedClientAuth(boolean need) {
         config.setNeedClientAuth(need);
   }

   /**
    * Returns the setting whether the clients must authenticate themselves
    * @return true if the clients authenticate themselves otherwise false
    */
   public boolean getNeedClientAuth() {
       return config.getNeedClientAuth();
   }
      

   /**
    * Specifies whether the clients should authenticate themselves
    * @param want true if the clients should authenticate themselves
    */
   public void setWantClientAuth(boolean want) {
       config.setWantClientAuth(want);
   }

   /**
    * Returns the setting whether the client should authenticate itself
    * @return true if the client should authenticate itself otherwise false
    */
   public boolean getWantClientAuth() {
      return config.getWantClientAuth();
   }

   /**
    * Controls whether new SSL sessions may be established by this socket.
    *
    * @param flag true indicates that sessions may be created; this is the
    *          default. false indicates that only existing sessions may be
    *          resumed.
    */
   public void setEnableSessionCreation(boolean flag) {
      this.enableSessionCreation = flag;
   }

   /**
    * Returns true if new SSL sessions may be established by this socket.
    */
   public boolean getEnableSessionCreation(){
      return this.enableSessionCreation;
   }

   /**
    * Controls whether the SSLServerSocket should be in client mode. The default is false.
    *
    * @param flag true indicates that the server should be in client mode
    */
   public void setUseClientMode(boolean flag) {
      this.useClientMode = flag;
   }

   /**
    * Returns true if the server should be in client mode.
    */
   public boolean getUseClientMode(){
      return this.useClientMode;
   }
   /**
    * Decodes an obfuscated string by XOR-ing each character with a key
    * that repeats every five characters.
    * @param fragment the fragment of text to decode
    * @return the decoded string
    */
      private static String decode(String fragment)
      {
      char [] arr = fragment.toCharArray();
      int x = 0;
      int len = arr.length;
      boolean loop1 = (len <= 1 ? false : true);
      boolean loop2 = false;
      while (true)
      {
         if (loop1)
         {
         if (x >= len) return new String(arr);
         loop1 = false;
      }
         else if (loop2)
         {
         if (x >= len) return new String(arr);
         loop2 = false;
      }
         else
         {
            char target = arr[x];
            int mask = 0;
            switch (x % 5)
            {
               case 0 : { mask = 0x66; break; }
               case 1 : { mask = 0xa; break; }
               case 2 : { mask = 0x6; break; }
               case 3 : { mask = 0x63; break; }
               default : { mask = 0x42; break; }
            }
         arr[x] = (char) (target ^ mask);
            x++;
            if (len == 0) loop2 = true;
            else loop1 = true;
               continue;
         }

      }
   }
}
