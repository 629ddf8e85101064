/*
 * Abstract binding to a cryptographic token library. Subclasses supply the library info, the slot
 * list and the slot-event wait, while this class gives default no-op initialize and finalize
 * hooks. It also adds a first-slot shortcut built on the filtered slot list and static helpers
 * that format flag words and packed version numbers as text. toString goes through getInfo, and
 * garbage collection calls libFinalize.
 */
package com.ibm.pkcs11;

public abstract class PKCS11
{

    protected PKCS11()
    { }

    public void libInitialize()
        throws PKCS11Exception
    { }

    public void libFinalize()
        throws PKCS11Exception
    { }

    public abstract PKCS11Info getInfo()
        throws PKCS11Exception;

    public abstract PKCS11Slot[] getSlotList(boolean filter)
        throws PKCS11Exception;

    /**
     * Takes getSlotList(true) and returns its first entry, or null when that list is empty.
     */
    public PKCS11Slot getFirstTokenSlot()
        throws PKCS11Exception
    {
        PKCS11Slot slotList[] = getSlotList(true);
        if (slotList.length > 0)
            return slotList[0];
        else
            return null;
    }

    public abstract PKCS11Slot waitForSlotEvent(boolean flag)
        throws PKCS11Exception;

    public String toString()
    {
        try
        {
            return getInfo().toString();
        }
        catch (PKCS11Exception pkcs11exception)
        {
            // Rethrows the checked exception as unchecked, because toString cannot declare
            // PKCS11Exception.
            throw new RuntimeException(pkcs11exception.toString());
        }
    }

    protected void finalize()
    {
        try
        {
            // Catches Throwable, so any failure, errors included, is swallowed and never leaves
            // finalization.
            libFinalize();
        }
        catch (Throwable throwable) { }
    }

    /**
     * Joins with separator the label of each mask whose bits appear in flags, clearing those bits
     * as it goes so an overlapping later mask is not matched on the same bits; leftover bits are
     * appended in hex after a fixed prefix. For example flags 0x5, masks {1,4}, labels {"A","B"}
     * and separator "|" give "A|B". labels must be at least as long as masks.
     */
    static String flagsToString(int flags, int masks[], String labels[], String separator)
    {
        // Zero flags return a fixed string instead of an empty result.
        if (flags == 0)
            return unscramble("\000+x:");
        StringBuffer result = new StringBuffer(64);
        String delim = "";
        for (int i = 0; i < masks.length; i++)
            if ((masks[i] & flags) != 0)
            {
                result.append(delim);
                result.append(labels[i]);
                // XOR with all ones is bitwise NOT, so this removes the matched mask's bits from
                // flags.
                flags &= masks[i] ^ 0xffffffff;
                delim = separator;
            }

        if (flags != 0)
        {
            result.append(delim);
            result.append(unscramble("^<"));
            result.append(Integer.toString(flags, 16));
        }
        return result.toString();
    }

    /**
     * Splits the version into a major part above bit 8 and a minor byte, then prints the minor as
     * tenths plus a hundredths digit only when that digit is nonzero. For example 0x0214 (minor
     * 20) gives "2.2" and 0x0215 (minor 21) gives "2.21".
     */
    static String versionString(int version)
    {
        StringBuffer result = new StringBuffer();
        int major = version >> 8;
        int minor = version & 0xff;
        result.append(major);
        result.append(".");
        result.append(minor / 10);
        if (minor % 10 != 0)
            result.append(minor % 10);
        return result.toString();
    }

    // Decodes an obfuscated string literal with a repeating five-key XOR.
    private static String unscramble(String s)
    {
        char[] chars = s.toCharArray();
        for(int i=0, n=chars.length; i < n; i++) {
            switch(i%5) {
            case 0: chars[i] = (char)(((int)chars[i]) ^ 0x6e); break;
            case 1: chars[i] = (char)(((int)chars[i]) ^ 0x44); break;
            case 2: chars[i] = (char)(((int)chars[i]) ^ 0x16); break;
            case 3: chars[i] = (char)(((int)chars[i]) ^ 0x5f); break;
            default: chars[i] = (char)(((int)chars[i]) ^ 0x5d); break;
            }
        }
        return new String(chars);
    }
}
