/*
 * Opens jar: URLs whose jar part is a local file. The connection opens that file as a JarFile on
 * its first connect and serves one entry's stream from it. Closing that stream also closes the
 * JarFile, so each connection's file stays open until its entry stream is closed.
 */
package com.ibm.net.ssl.www.protocol.jar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The jar URL handler of the class loaders: hands jar:file: URLs on to the
 * platform's jar files (java.util.jar).
 */
public class Handler extends URLStreamHandler {
    protected URLConnection openConnection(URL url) throws IOException {
        return new JarURLConnection(url) {
            // Opened once by connect; getJarFile and getInputStream both use this same instance.
            private JarFile jar;

            public void connect() throws IOException {
                if (!connected) {
                    try {
                        // Only file: URLs convert to a File; another scheme or a malformed URI
                        // becomes an IOException naming the URL.
                        jar = new JarFile(new File(getJarFileURL().toURI()));
                    } catch (URISyntaxException | IllegalArgumentException e) {
                        throw new IOException("not a jar file URL: " + getJarFileURL(), e);
                    }
                    connected = true;
                }
            }

            public JarFile getJarFile() throws IOException {
                connect();
                return jar;
            }

            public Permission getPermission() throws IOException {
                // The permission asked for is the one needed to open the jar file's own URL.
                return getJarFileURL().openConnection().getPermission();
            }

            public InputStream getInputStream() throws IOException {
                // getJarEntry reaches the jar through getJarFile, so jar is opened before use; a
                // URL without an entry name, or a name not in the jar, gives null and so
                // FileNotFoundException.
                JarEntry entry = getJarEntry();
                if (entry == null)
                    throw new FileNotFoundException(getEntryName() + " is not in " + getJarFileURL());
                return new FilterInputStream(jar.getInputStream(entry)) {
                    public void close() throws IOException {
                        super.close();
                        jar.close();
                    }
                };
            }
        };
    }
}
