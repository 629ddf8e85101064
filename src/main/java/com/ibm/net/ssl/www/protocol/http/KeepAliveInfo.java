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
		this.type = TYPE_4;
		this.contentLength = 0;
		
		classify(urlfile, header);
	}
	public void classify(String urlfile, String header) {
		if (header != null) {
			if (header.startsWith(decodeString("")))
				type = TYPE_1;
			else if (header.startsWith(decodeString("")))
				type = TYPE_3;
			else if (header.equals(decodeString("")))
				type = TYPE_2;
			else if (header.startsWith(decodeString("")))
				type = PROXY;
		}
		if (type == TYPE_4) {
			if (urlfile.endsWith(decodeString("")) 
						|| urlfile.endsWith("") 
						|| urlfile.endsWith(decodeString("")))
				type = PROXY;
			else if (urlfile.endsWith(decodeString("")))
				type = TYPE_2;
			else if (urlfile.endsWith(decodeString(""))
					|| urlfile.endsWith(decodeString(""))
					|| urlfile.endsWith(decodeString(""))
					|| urlfile.endsWith(decodeString(""))
					|| urlfile.endsWith(decodeString("")))
				type = TYPE_1;
			else if (urlfile.endsWith(decodeString("")))
				type = TYPE_3;
		}
	}
	
	public void setRange(int start, int end) {
		if (this.contentLength == 0)
			this.contentLength = end;
		this.offset = start;
	}
	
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
