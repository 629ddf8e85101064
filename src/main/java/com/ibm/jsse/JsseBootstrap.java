/*
 * Sets up the class-loading chain once, when this class initializes: the static instance builds an
 * ExtensionClassLoader, wraps it in a CheckedClassLoader, makes that the current thread's context
 * loader, and may install a SecurityManager named by a system property. It also holds the helpers
 * the loaders use: parsePath splits a path string into files, toURL canonicalizes a file and
 * converts it with FileURLFactory, and getHandlerFactory returns the shared HandlerFactory.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import com.ibm.net.ssl.www.FileURLFactory;

public class JsseBootstrap {

  /**
   * Must stay declared before instance, because static initializers run in order and the
   * constructor's loaders call getHandlerFactory, which would otherwise still return null.
   */
  private static URLStreamHandlerFactory handlerFactory = new HandlerFactory(null);
  private static JsseBootstrap instance = new JsseBootstrap();
  private ClassLoader classLoader;
  private static URLStreamHandler urlStreamHandler;

  public static JsseBootstrap getInstance() {
    return instance;
  }

  public JsseBootstrap() {

    ClassLoader parent;
    try {
      parent = ExtensionClassLoader.createClassLoader();
    } catch( IOException ioe ) {
      throw new InternalError( decryptString("Ab#\017\013m~#A\035|e(\017\015yk5\\Nye'K\013g*%@\033ynfA\001a*$JNvx#N\032pn") );
    }
    try {
      // The extension loader becomes the parent, so classes it can load are found there before the
      // checked path is searched.
      classLoader = CheckedClassLoader.createClassLoader( parent );
    } catch( IOException ioe ) {
      throw new InternalError( decryptString("Ab#\017\015}o%D\013q*%C\017fyfC\001tn#]Nve3C\0125d)[NwofL\034pk2J\012") );
    }
    // Only the thread that triggers this class's initialization gets its context loader set here.
    Thread.currentThread().setContextClassLoader( classLoader );

    String manager = System.getProperty( decryptString("bx#A@fo%Z\034|~?\001\003td'H\013g") );
    if( manager != null ) {
      SecurityManager sm = null;
      // A property that is set but empty, or equal to the keyword decryptString returns here,
      // installs a default SecurityManager; any other value is loaded as a class name through
      // classLoader.
      if( "".equals( manager ) || decryptString("qo N\033y~") .equals( manager ) ) {
        sm = new SecurityManager();
      } else {
        try {
          // Reflection and cast failures are swallowed and leave sm null, so the check below
          // reports the class name instead.
          sm = ( SecurityManager ) classLoader.loadClass( manager ).newInstance();
        } catch( IllegalAccessException iae ) {
        } catch( InstantiationException ie ) {
        } catch( ClassNotFoundException cnfe ) {
        } catch( ClassCastException cce ) {
        }
      }
      if( sm == null ) {
        throw new InternalError( decryptString("Ab#\017\035pi3]\007asfB\017{k!J\0345i)Z\002q*(@\0325h#\017\015go'[\013q0f") +  manager );
      }
      // When the property is unset, this constructor installs no SecurityManager.
      System.setSecurityManager( sm );
    }
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  private static URL[] convertToURLs(File[] dirs) {
    URL[] urls = new URL[dirs.length];
    for (int i = 0; i < dirs.length; i++) {
      urls[i] = toURL(dirs[i]);
    }
    return urls;
  }

  private static File[] splitPath( String path ) {
    File[] result;
    if( path != null ) {
      // Counts separators plus one, so "a:b" gives 2 and "" gives 1.
      int numdirs = 1;
      for (int pos = 0; (pos = path.indexOf(File.pathSeparator, pos))
                            != -1; pos++) {
        numdirs++;
      }
      result = new File[numdirs];
      int newpos = 0;
      int oldpos = 0;
      int i = 0;
      while ((newpos = path.indexOf(File.pathSeparator, oldpos))
                 != -1) {
        // Adjacent separators produce an empty File instead of being dropped, so "a::b" yields a,
        // "", b.
        if( newpos - oldpos > 0 ) {
          result[i++] = new File( path.substring( oldpos, newpos ) );
        } else {
          result[i++] = new File( "" );
        }
        oldpos = newpos + 1;
      }
      // A trailing separator, or an empty path, adds a final empty File.
      if( oldpos < path.length() ) {
        result[i++] = new File( path.substring( oldpos ) );
      } else {
        result[i++] = new File( "" );
      }
      if( i != numdirs ) {
        File[] temp = new File[ i ];
        System.arraycopy( result, 0, temp, 0, i );
        result = temp;
      }
    } else {
      result = new File[0];
    }
    return result;
  }

  static URL toURL(File file) {
    try {
      // If canonicalization throws IOException, the file is converted as given.
      file = file.getCanonicalFile();
    } catch (IOException e) {
    }

    try {
      return FileURLFactory.fileToURL( file );
    } catch (MalformedURLException e) {
      // A malformed URL is treated as impossible and becomes an InternalError with no message.
      throw new InternalError();
    }
  }

   static URLStreamHandlerFactory getHandlerFactory() {
    return handlerFactory;
  } 
   static File[] parsePath( String path ) {
    return splitPath( path );
  }

   static URL[] toURLs(File[] dirs) {
    return convertToURLs( dirs );
  }
  // XORs each character with a repeating five-value key
  private static String decryptString(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;
    int i = 0;
    do {
      chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 21 : i % 5 == 1 ? 10 : i % 5 == 2 ? 70 : i % 5 == 3 ? 47 : 110));
      i++;
    } while (i < len);
    return new String(chars);
  }
}
