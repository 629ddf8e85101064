/*
 * Holds a PKCS#11 library's general information and formats it as labelled lines through the
 * PKCS11 version and flag helpers.
 */
package com.ibm.pkcs11;

/**
 * General information about a PKCS#11 library: the Cryptoki version it
 * implements, its manufacturer, flags, description and own version.
 */
public class PKCS11Info
{
    public static final int LIBRARY_CANT_CREATE_OS_THREADS = 0x1;
    public static final int OS_LOCKING_OK = 0x2;

    /**
     * Parallel arrays: the label at each index names the bit at the same index, so flags 0x3 has
     * both bits set and 0x2 only OS_LOCKING_OK.
     */
    private static final int[] FLAG_MASKS = { LIBRARY_CANT_CREATE_OS_THREADS, OS_LOCKING_OK };
    private static final String[] FLAG_LABELS = { "LIBRARY_CANT_CREATE_OS_THREADS", "OS_LOCKING_OK" };

    private final int cryptokiVersion;
    private final String manufacturerID;
    private final int flags;
    private final String libraryDescription;
    private final int libraryVersion;

    /**
     * Versions are encoded as major << 8 | minor.
     */
    public PKCS11Info(int cryptokiVersion, String manufacturerID, int flags,
                      String libraryDescription, int libraryVersion)
    {
        this.cryptokiVersion = cryptokiVersion;
        this.manufacturerID = manufacturerID;
        this.flags = flags;
        this.libraryDescription = libraryDescription;
        this.libraryVersion = libraryVersion;
    }

    public String toString()
    {
        // Both versions go through the same helper; Cryptoki 2.40, for example, arrives as (2 <<
        // 8) | 40 = 552.
        return "Cryptoki version: " + PKCS11.versionString(cryptokiVersion)
            + "\nManufacturer: " + manufacturerID
            + "\nFlags: " + PKCS11.flagsToString(flags, FLAG_MASKS, FLAG_LABELS, " | ")
            + "\nLibrary: " + libraryDescription
            + "\nLibrary version: " + PKCS11.versionString(libraryVersion);
    }
}
