package com.ibm.pkcs11;

/*
 * STAND-IN, not the real thing: replaces the native PKCS#11 library and its
 * token device, which are not rebuilt here. It holds the library information
 * and the slots it is given; getSlotList(true) keeps only the slots that
 * hold a token. No slot events ever happen.
 */
public class StandInPKCS11 extends PKCS11
{
    private final PKCS11Info info;
    private final PKCS11Slot[] slots;

    public StandInPKCS11(PKCS11Info info, PKCS11Slot[] slots)
    {
        this.info = info;
        this.slots = slots;
    }

    public PKCS11Info getInfo()
    {
        return info;
    }

    public PKCS11Slot[] getSlotList(boolean tokenPresent)
    {
        java.util.List<PKCS11Slot> list = new java.util.ArrayList<>();
        for (PKCS11Slot slot : slots)
            if (!tokenPresent || slot.isTokenPresent())
                list.add(slot);
        return list.toArray(new PKCS11Slot[0]);
    }

    public PKCS11Slot waitForSlotEvent(boolean dontBlock)
        throws PKCS11Exception
    {
        throw new PKCS11Exception("the stand-in device has no slot events");
    }
}
