package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Exception sub-class used to communicate an SSL error. Carries a reason code, an alert code, the
 * causing exception and the peer address.
 */
public class SslException extends IOException {
  public static final int ERROR_CODE_1 = 1;

  public static final int ERROR_CODE_2 = 2;

  public static final int ERROR_CODE_3 = 3;

  public static final int ERROR_CODE_4 = 4;

  public static final int ERROR_CODE_10 = 10;

  public static final int ERROR_CODE_20 = 20;

  public static final int ERROR_CODE_21 = 21;

  public static final int ERROR_CODE_22 = 22;

  public static final int ERROR_CODE_30 = 30;

  public static final int ERROR_CODE_40 = 40;

  public static final int ERROR_CODE_41 = 41;

  public static final int ERROR_CODE_42 = 42;

  public static final int ERROR_CODE_43 = 43;

  public static final int ERROR_CODE_44 = 44;

  public static final int ERROR_CODE_45 = 45;

  public static final int ERROR_CODE_46 = 46;

  public static final int ERROR_CODE_47 = 47;

  public static final int ERROR_CODE_48 = 48;

  public static final int ERROR_CODE_49 = 49;

  public static final int ERROR_CODE_50 = 50;

  public static final int ERROR_CODE_51 = 51;

  public static final int ERROR_CODE_60 = 60;

  public static final int ERROR_CODE_70 = 70;

  public static final int ERROR_CODE_71 = 71;

  public static final int ERROR_CODE_80 = 80;

  public static final int ERROR_CODE_90 = 90;

  /** The reason code for the failure. */
  public int reason;

  /** The alert code. */
  public int alert;

  /** The exception that caused the error, if there was one. */
  public Exception exception;

  public Object correlator;

  /** This is the IP address of the peer (if known). */
  public InetAddress peer;

  public SslException() {}

  SslException(int r, int a, Exception x) {
    this.reason = r;
    this.alert = a;
    this.exception = x;
  }

  public String getMessage() {
    return new StringBuffer()
        .append(decryptString("Jl\0209%xV0l1|\023|k&xL3wc"))
        .append(reason)
        .append(decryptString("5\037=u&kK|"))
        .append(alert)
        .append(decryptString("5\037?x6jZ89!`\037"))
        .append(exception)
        .toString();
  }

  /** Reverses the repeating five-key XOR applied to this class's string literals. */
  static private String decryptString(String enc) {
    char c[] = enc.toCharArray();
    int len = c.length;
    int pos = 0;
    do {
      int key;
      switch (pos % 5) {
        case 0:
          key = 25;
          break;
        case 1:
          key = 63;
          break;
        case 2:
          key = 92;
          break;
        case 3:
          key = 25;
          break;
        default:
          key = 67;
          break;
      }
      c[pos] = (char) (c[pos] ^ key);
      pos++;
    } while (pos < len);
    return new String(c);
  }
}
