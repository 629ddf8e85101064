/*
 * Supplies URLStreamHandlers by building a class name from a fixed package prefix, the protocol
 * and a fixed suffix, then loading and instantiating that class with Class.forName. A failure to
 * load or instantiate prints the stack trace and ends in an InternalError that names the protocol.
 * JsseBootstrap creates its single instance through the package-private constructor that takes an
 * ExtensionLoaderAction.
 */
package com.ibm.jsse;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

class HandlerFactory implements URLStreamHandlerFactory {

  private static String handlerPackagePrefix = decryptString("$!Az,%#\002: 3`_')i9[#k7<C *$!@z");

  
  private HandlerFactory() {
  }
  

  public URLStreamHandler createURLStreamHandler(String protocol) {
    // For protocol "file" the class name is prefix + "file" + suffix; the empty append adds
    // nothing.
    String s = new StringBuffer().append(handlerPackagePrefix).append("").append(protocol).append( decryptString("i\006M:!++^")).toString();

    try {
      Class mc = Class.forName( s );
      // The handler class needs an accessible no-argument constructor; failures fall into the
      // catches below.
      return (URLStreamHandler) mc.newInstance();
    } catch ( ClassNotFoundException e ) {
      e.printStackTrace();
    } catch ( InstantiationException e ) {
      e.printStackTrace();
    } catch ( IllegalAccessException e ) {
      e.printStackTrace();
    }
    throw new InternalError( decryptString("\011!\014\001\027\013n_ 7\"/At-& H8 5nJ;7g:D1e7<C *$!@t") +  protocol + decryptString("g;B0 5nO;(i'N9k)+Xz64\"\002#20`\\&*3!O;)")); 
  }

  HandlerFactory( ExtensionLoaderAction ela ) {
    this();
  }
  // XORs each character with a repeating five-value key
  private static String decryptString(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;
    int i = 0;
    do {
      chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 71 : i % 5 == 1 ? 78 : i % 5 == 2 ? 44 : i % 5 == 3 ? 84 : 69));
      i++;
    } while (i < len);
    return new String(chars);
  }
}
