/*
 * Records one response body for connection handling: the file, a type code, offset, length and a
 * used flag. classify sets the type from a header value's prefix and, while the type is still
 * TYPE_4, from the file name's ending. HttpConnection calls it again with a response header once a
 * positive length is known, then calls setRange.
 */
package com.ibm.net.ssl.www.protocol.http;

public class KeepAliveInfo
{
	public static final int PROXY = 0;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public String file;
	public int type;
	public int offset = 0;
	public int contentLength = 0;
	
    public int start, end;	

	public boolean used = false;

	public KeepAliveInfo(String urlfile, String header) {
		
		this.file = urlfile;
		// Starting at TYPE_4 lets classify's suffix checks run when the header is null or matches
		// nothing.
		this.type = TYPE_4;
		this.contentLength = 0;
		
		classify(urlfile, header);
	}
	/**
	 * Header tests run in order and the first match wins. type is never reset here, so a later
	 * call changes it only on a header match or while it is still TYPE_4.
	 */
	public void classify(String urlfile, String header) {
		if (header != null) {
			if (header.startsWith(decodeString("\031Q\032\012^_")))
				type = TYPE_1;
			else if (header.startsWith(decodeString("\021I\037\004T_")))
				type = TYPE_3;
			else if (header.equals(decodeString("\004Y\003\031\024\030H\026\001")))
				type = TYPE_2;
			else if (header.startsWith(decodeString("\021L\013\001R\023]\017\004T\036\023")))
				type = PROXY;
		}
		if (type == TYPE_4) {
			if (urlfile.endsWith(decodeString("^V\032\037")) 
						|| urlfile.endsWith("") 
						|| urlfile.endsWith(decodeString("^F\022\035")))
				type = PROXY;
			else if (urlfile.endsWith(decodeString("^T\017\000W")))
				type = TYPE_2;
			else if (urlfile.endsWith(decodeString("^[\022\013"))
					|| urlfile.endsWith(decodeString("^V\013\012"))
					|| urlfile.endsWith(decodeString("^V\013\010\\"))
					|| urlfile.endsWith(decodeString("^L\025\012"))
					|| urlfile.endsWith(decodeString("^^\026\035")))
				type = TYPE_1;
			else if (urlfile.endsWith(decodeString("^K\032\033")))
				type = TYPE_3;
		}
	}
	
	/**
	 * Only a call made while contentLength is 0 stores end; later calls move just the offset. For
	 * example, setRange(0, 512) then setRange(100, 900) leaves a length of 512 and an offset of
	 * 100.
	 */
	public void setRange(int start, int end) {
		if (this.contentLength == 0)
			this.contentLength = end;
		this.offset = start;
	}
	
	/**
	 * Synchronized so exactly one caller gets false, which also marks the record used; every later
	 * call returns true.
	 */
	public synchronized boolean tryAcquire() {
		if (!used) {
			used = true;
			return false;
		} else
			return true;
	}

    // Reverses the XOR masking of string constants; the first character is always processed.
    private static String decodeString(String str) {
        char[] data=str.toCharArray();
        int length=data.length;
        int i = 0;
        do {
            switch (i%5) {
            case 0: data[i]^=112; break;
            case 1: data[i]^=60; break;
            case 2: data[i]^=123; break;
            case 3: data[i]^=109; break;
            default: data[i]^=59;
            }
            i++;
        } while (i < length);
        return new String(data);
    }
    
}
