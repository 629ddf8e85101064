/*
 * Checks two PKCS11 behaviours on a library built from fixed PKCS11Info and a given slot array.
 * getFirstTokenSlot returns the first slot in array order whose token is present, or null if none
 * is. toString renders the versions, text fields and flag bits.
 */
package com.ibm.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PKCS11Test {

    /**
     * Only the flags and slots vary, while the versions and text stay fixed, so toString output
     * can be compared exactly.
     */
    private static PKCS11 library(int flags, PKCS11Slot... slots) {
        return new StandInPKCS11(new PKCS11Info(0x0214, "Maker", flags, "Soft token", 0x0105), slots);
    }

    @Test
    void firstTokenSlotIsTheFirstSlotHoldingAToken() throws Exception {
        PKCS11Slot empty = new PKCS11Slot(0, false);
        PKCS11Slot withToken = new PKCS11Slot(1, true);
        PKCS11Slot another = new PKCS11Slot(2, true);
        // The slot another also holds a token but comes later, so it is not returned.
        assertSame(withToken, library(0, empty, withToken, another).getFirstTokenSlot());
    }

    @Test
    void firstTokenSlotIsNullWithoutAnyToken() throws Exception {
        assertNull(library(0, new PKCS11Slot(0, false), new PKCS11Slot(1, false)).getFirstTokenSlot());
        // A library with no slots at all also yields null.
        assertNull(library(0).getFirstTokenSlot());
    }

    @Test
    void toStringRendersVersionsAndFlags() {
        String text = library(PKCS11Info.OS_LOCKING_OK | PKCS11Info.LIBRARY_CANT_CREATE_OS_THREADS).toString();
        assertEquals("Cryptoki version: 2.2\nManufacturer: Maker\n"
                + "Flags: LIBRARY_CANT_CREATE_OS_THREADS | OS_LOCKING_OK\n"
                + "Library: Soft token\nLibrary version: 1.05", text);
    }

    @Test
    void toStringNamesNoFlagsAndUnknownBits() {
        assertTrue(library(0).toString().contains("\nFlags: none\n"));
        // 0x82 is OS_LOCKING_OK plus the unnamed bit 0x80, which is printed in hex after the
        // names.
        assertTrue(library(0x82).toString().contains("\nFlags: OS_LOCKING_OK | 0x80\n"));
        assertTrue(library(0x40).toString().contains("\nFlags: 0x40\n"));
    }
}
