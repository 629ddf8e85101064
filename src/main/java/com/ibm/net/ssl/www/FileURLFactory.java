package com.ibm.net.ssl.www;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes file URLs; a directory's URL ends with a slash.
 */
public final class FileURLFactory {
    private FileURLFactory() {
    }

    public static URL fileToURL(File file) throws MalformedURLException {
        return file.toURI().toURL();
    }
}
