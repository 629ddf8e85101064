package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A certificate source read from a password protected key store file.
 */
public class FileReference extends PasswordStore
{
    private final String fileName;

    public FileReference(String fileName)
    {
        this.fileName = fileName;
    }

    public void open(String password) throws IOException, SslAlertException
    {
        try (InputStream in = new FileInputStream(fileName))
        {
            load(in, password);
        }
    }
}
