/*
 * Unchecked exception whose reason, held in the inherited field, identifies the alert; the
 * constants list reason values from 1 to 26. getMessage joins a fixed prefix with the reason in
 * decimal. In these files reason 1 is thrown for rejected arguments, records or modes and reason 2
 * for a buffer the parser cannot read.
 */
package com.ibm.sslite;

public class SslAlertException extends SslBaseException
{
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_20 = 20;
    public static final int CODE_21 = 21;
    public static final int CODE_22 = 22;
    public static final int CODE_23 = 23;
    public static final int CODE_24 = 24;
    public static final int CODE_25 = 25;
    public static final int CODE_26 = 26;

    public String getMessage()
    {
        // Overrides the base message, so here the reason prints in decimal through
        // StringBuffer.append(int) instead of as unsigned hex.
        return (new StringBuffer()).append(unscramble2("z\001\036`=E7 4p\011 7!/F<r")).append(reason).toString();
    }

    // Decodes an obfuscated string literal with a repeating five-key XOR.
    private static String unscramble2(String s)
    {
        char[] chars = s.toCharArray();
        for(int i=0, n=chars.length; i < n; i++) {
            switch(i%5) {
            case 0: chars[i] = (char)(((int)chars[i]) ^ 0x29); break;
            case 1: chars[i] = (char)(((int)chars[i]) ^ 0x52); break;
            case 2: chars[i] = (char)(((int)chars[i]) ^ 0x52); break;
            case 3: chars[i] = (char)(((int)chars[i]) ^ 0x40); break;
            default: chars[i] = (char)(((int)chars[i]) ^ 0x5c); break;
            }
        }
        return new String(chars);
    }

    /**
     * Leaves reason at its default of 0.
     */
    public SslAlertException()
    {
    }

    public SslAlertException(int reason)
    {
        this.reason = reason;
    }
}
