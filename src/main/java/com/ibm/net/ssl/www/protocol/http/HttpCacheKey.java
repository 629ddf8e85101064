package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;

abstract class HttpCacheKey implements Cloneable {
  static final char SECURE_CHAR = 's';
  static final char PLAIN_CHAR = 'p';

  char   protocolType;
  char   authType;
  String protocol;
  String host;
  int    port;
  String realm;
  String path; // directory prefix, null for host-based keys

  private static KeyedCache cache = new KeyedCache();

  static String jdkProperty = System.getProperty(decode("&#uAo?2fC(*+`A5%-m\0167)0pI.\""));

  /**
   * Constructor for keys built from a host and port.
   */
  HttpCacheKey(char protocolType, char authType,
               String host, int port, String realm)
  {
    this.protocolType = protocolType;
    this.authType = authType;
    this.protocol = "";
    this.host = host.toLowerCase();
    this.port = port;
    this.realm = realm;
    this.path = null;    // only used for request-specific keys
  }


  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException cnse) {
      return null;  // shouldn't happen
    }
  }


  HttpCacheKey(char protocolType, char authType, URL url, String realm) {

    int urlPort;
    this.protocolType = protocolType;
    this.authType = authType;
    this.protocol = url.getProtocol().toLowerCase();
    this.host = url.getHost().toLowerCase();

    urlPort = url.getPort();
    if ( (urlPort == -1) && (jdkProperty.compareTo(decode("}l7")) >= 0) ) {
     urlPort = url.getDefaultPort();
    }
    this.port = urlPort;    
    this.realm = realm;

    // Generate the prefix path (i.e. the directory containing
    // the resource in question) for this key

    String url_path = null;

    if ( jdkProperty.compareTo(decode("}l7")) >= 0 ) {
      url_path = url.getPath();
    } else {
      url_path = stripQueryAndFragment(url.getFile());
    }

    if ( url_path.length() == 0 ) {
      path = url_path;
    } else {
      path = truncateToDirectory(url_path);
    }
  } 


  /**
   * Assumes URL path has had the query & ref parts stripped off
   * and contains at least 1 char.
   */
  static String truncateToDirectory(String path) {
    int slashPos = path.lastIndexOf('/');
    int dotPos = path.lastIndexOf('.');
    // Is the last portion of the path is not a directory name?
    if ( (slashPos != -1) && (slashPos < dotPos) ) {
      // yes
      return path.substring(0, slashPos+1);
    } else {
      // no
      return path;
    }
  }


  static HttpCacheKey keyFor(URL url) {
    int urlPort = url.getPort();

    if ((urlPort == -1) && (jdkProperty.compareTo(decode("}l7")) >= 0) ) {
      urlPort = url.getDefaultPort();  // use the protocol's default port
    }
    String key = decode("?x")+url.getProtocol().toLowerCase()+decode("v")+url.getHost().toLowerCase()+decode("v")+urlPort;
    return lookup(key, url);
  }


  static HttpCacheKey keyForWithType(URL url, String realm, char type) {
    int urlPort = url.getPort();

    if ((urlPort == -1) && (jdkProperty.compareTo(decode("}l7")) >= 0) ) {
      urlPort = url.getDefaultPort();  // use the protocol's default port
    }
    String key = decode("?x")+type+decode("v")+url.getProtocol().toLowerCase()+decode("v")+url.getHost().toLowerCase()+decode("v")+urlPort+decode("v")+realm;
    return lookup(key, null);
  }


  static HttpCacheKey lookup(String lowerKey, URL url) {

    if ( url == null ) {
      return cache.get(lowerKey, (String)null);
    }
    else {
      String url_path = null;

      if ( jdkProperty.compareTo(decode("}l7")) >= 0 ) {
        url_path = url.getPath();
      } else {
        url_path = stripQueryAndFragment(url.getFile());
      }
      return cache.get(lowerKey, url_path);
    }
  }


  private static String stripQueryAndFragment(String url_file) {
    String pathWithoutQuery, noFrag;
    
    int hashPos = url_file.indexOf('#');
    
    if (hashPos < 0) {
      noFrag = url_file;
    } else {
      noFrag = url_file.substring(0, hashPos);
    }
    
    int queryPos = noFrag.lastIndexOf('?');
    
    if (queryPos != -1) {
      pathWithoutQuery = noFrag.substring(0, queryPos);
    } else {
      pathWithoutQuery = noFrag;
    }
    return pathWithoutQuery;
  }


  /**
   * Looks up a key by host and port only.
   */
  static HttpCacheKey keyForHostPort(String host, int port) {
    String key = decode("<x9")+host.toLowerCase()+decode("v")+port;
    return cache.get(key, (String)null);
  }


  /**
   * Looks up a key by protocol type, host, port and realm.
   */
  static HttpCacheKey keyForFull(String host, int port, String realm,
                                 char protocolType)
  {
    String key = decode("<x")+protocolType+decode("v")+decode("v")+host.toLowerCase()+decode("v")+port+decode("v")+realm;
    return cache.get(key, (String)null);
  }


  void addToCache() {
    cache.put(getCacheKey(true), this);
    if ( hasSecondaryKey() ) {
      cache.put(getCacheKey(false), this);
    }
  }


  void removeFromCache() {
    cache.remove(getCacheKey(true), this);
    if ( hasSecondaryKey() ) {
      cache.remove(getCacheKey(false), this);
    }
  }


  /**
   * Checks the authentication details of a response (its
   * Authentication-Info header, or null); nothing for most schemes.
   */
  void checkResponse(String header, String method, URL url) throws IOException {
  }


  abstract boolean hasSecondaryKey();

  abstract String getAuthScheme();
  
  abstract String getAuthHeader(URL url, String method);

  abstract boolean addAuthHeader(SecureHttpURLConnection conn,
                                 AuthHeaderParser parser);

  abstract boolean supportsPath(String path);

  abstract void parseChallenge(String method, String resource, URL context)
    throws IOException;



  String getCacheKey(boolean mainKey) {
    if (mainKey)
      return ""+protocolType+decode("v")+authType+decode("v")+protocol+decode("v")
        +host+decode("v")+port+decode("v")+realm;
    else
      return ""+protocolType+decode("v")+protocol+decode("v")+host+decode("v")+port;
  }

  private static String decode(String string) {
    char[] chars = string.toCharArray();
    final int length = chars.length;
    int i = 0;
    // xor each character with a five-value key
    do {
      int key;
      switch (i % 5) {
      case 0:    key = 76; break;
      case 1:    key = 66; break;
      case 2:    key = 3; break;
      case 3:    key = 32; break;
      default:   key = 65; break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < length);
    return new String(chars);
  }


}
