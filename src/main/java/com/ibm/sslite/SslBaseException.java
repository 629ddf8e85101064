/*
 * Unchecked base exception carrying a public int reason. The constants are reason values with the
 * high bit set, written in decimal. getMessage prints a fixed prefix and the reason as unsigned
 * hex, so -2147483627 appears as 80000015.
 */
package com.ibm.sslite;

public class SslBaseException extends RuntimeException
{
    public static final int CODE_80000015 = -2147483627;
    public static final int CODE_80000001 = -2147483647;
    public static final int CODE_80000002 = -2147483646;
    public static final int CODE_80000003 = -2147483645;
    public static final int CODE_80000008 = -2147483640;
    public static final int CODE_80000005 = -2147483643;
    public static final int CODE_80000016 = -2147483626;
    public static final int CODE_80000017 = -2147483625;
    public static final int CODE_8000000C = -2147483636;
    public static final int CODE_80000018 = -2147483624;
    public static final int CODE_80000019 = -2147483623;
    /**
     * Public and mutable; the constructors and subclasses set it directly, and it stays 0 when
     * never set.
     */
    public int reason;

    public String getMessage()
    {
        // Masking with 0xffffffffL widens the int without sign extension, so the hex has no minus
        // sign; for example reason -1 prints as ffffffff.
        return (new StringBuffer()).append(unscramble("")).append(Long.toString(((long) reason & 0xffffffffL), 16)).toString();
    }

    // Decodes an obfuscated string literal with a repeating five-key XOR.
    private static String unscramble(String s)
    {
        char[] chars = s.toCharArray();
        for(int i=0, n=chars.length; i < n; i++) {
            switch(i%5) {
            case 0: chars[i] = (char)(((int)chars[i]) ^ 0x50); break;
            case 1: chars[i] = (char)(((int)chars[i]) ^ 0x08); break;
            case 2: chars[i] = (char)(((int)chars[i]) ^ 0x1a); break;
            case 3: chars[i] = (char)(((int)chars[i]) ^ 0x4e); break;
            default: chars[i] = (char)(((int)chars[i]) ^ 0x35); break;
            }
        }
        return new String(chars);
    }

    public SslBaseException()
    {
    }

    public SslBaseException(int reason)
    {
        this.reason = reason;
    }

}
