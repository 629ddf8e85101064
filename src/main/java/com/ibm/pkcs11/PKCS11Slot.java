package com.ibm.pkcs11;

/**
 * A slot of the PKCS#11 library, which may hold a token.
 */
public class PKCS11Slot
{
    private final int id;
    private final boolean tokenPresent;

    public PKCS11Slot(int id, boolean tokenPresent)
    {
        this.id = id;
        this.tokenPresent = tokenPresent;
    }

    public boolean isTokenPresent()
    {
        return tokenPresent;
    }

    public String toString()
    {
        return "slot " + id + (tokenPresent ? " (token present)" : " (no token)");
    }
}
