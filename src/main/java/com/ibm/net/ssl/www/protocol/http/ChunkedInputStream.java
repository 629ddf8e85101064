package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.ResponseHeaders;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class extends the InputStream class to provide a Chunked transfer encoding
 * decoder, that is accessible using the read methods. 
 * <p>
 * The caller need not know the sizes of the individual chunks that should
 * be read. Each chunk is read as required from the origin stream.
 * <p>
 * This class contains its own internal buffering.
 * <p>
 * Trailer headers are added to the response headers given to the constructor.
 */
 
public class ChunkedInputStream extends InputStream implements KeepAliveStream {
  
  // origin stream
  private InputStream source;

  // owner connection
  private HttpConnection owner;
  
  // trailing headers after stream
  private ResponseHeaders trailers;

  // chunked byte buffer - contains bytes remaining for read
  private byte[] buffer = new byte[4096];
    private int bufferStart;
    private int bufferEnd;

  // Raw data buffer
  private byte[] rawBuffer = new byte[32];
    private int rawStart;
    private int rawEnd;
  
  // Current chunk size & available bytes
  private int chunkSize;
    private int chunkRead;
  
  // Flags to control the read state
  private boolean failed;
    private boolean closed;
      
  // states of the chunk decoder
  static final int STATE_SIZE = 1;      // reading size of chunk
  static final int STATE_DATA = 2;      // reading actual chunk data
  static final int STATE_CRLF = 3;      // reading CRLF at the end of a chunk
  static final int STATE_TRAILER = 4;   // reading header line
  static final int STATE_DONE = 5;       // reached end of all chunks and trailer

  // current decoder state
  private int state;

  /**
   * Throws an IOException if the stream has been closed by the caller.
   */
  private void checkOpen() throws IOException {
    if (closed)
      throw new IOException(decode("D\"W1\031zvL'Xt:J'\035s"));
  }

  /**
   * Ensures capacity for raw data items
   */
  private void ensureCapacity(int n) {
    if (rawEnd+n > rawBuffer.length) {
      int validRemaining = (rawEnd-rawStart);

      if (validRemaining+n > rawBuffer.length) {
        // Expand the rawBuffer, copying across the valid bits
        byte[] b = new byte[validRemaining+n];
        if (validRemaining>0) {
          System.arraycopy(rawBuffer,rawStart,b,0,validRemaining);
        }
        rawBuffer = b;
      } else {
        // Move up the raw bytes
        if (validRemaining>0) {
          System.arraycopy(rawBuffer,rawStart,rawBuffer,0,validRemaining);
        }
      }
      rawEnd = validRemaining;
      rawStart = 0;
    }
  }
  
  /**
   * close the origin stream, if required
   */
  private void closeSource() throws IOException {
    if (source == null)
      return;
      
    if (!failed && state == STATE_DONE) {
      // Release the connection for keep-alive
      owner.release();
    } else {
      // disconnect / reset source otherwise
      if (!buffer()) {
        owner.close();
      }
    }

    source = null;
  }

  /**
   * Read data from the source stream
   */
  private int readSource(byte[] buffer,int start,int len) throws IOException {
    int nr = 0;
    int av = (chunkSize-chunkRead);
    len = (av<len)?av:len;
      
    if (len > 0) {
      try {
        nr = source.read(buffer,start,len);
      } catch (IOException ioe) {
        failed = true;
        throw ioe;
      }
      if (nr > 0) {
        chunkRead += nr;
        if (chunkRead >= chunkSize) {
          state = STATE_CRLF;
        }
      } else {
        failed = true;
        throw new IOException(decode("G$@9\031c#W1Xr8At\027qvF<\015y=@0Xd\"W1\031z"));
      }
    }
    return nr;
  }
  
  /**
   * Parses chunked data from the rawBuffer into the buffer until
   * more raw data is needed, or until the last chunk and its
   * trailers have been read.
   */
  private void parseChunks() throws IOException {
    while (true) {
    
      // should always maintain this:
      if (state==STATE_DONE) return;
      
      switch (state) {
      
        // STATE SIZE - retrieves the bytes for the chunk size, continuing
        // if a whole line can be read. Returns if the line is not complete yet
        case STATE_SIZE:
          int i = rawStart;
          for (; i<rawEnd; i++) {
            if (rawBuffer[i]=='\n') {
              break;
            }
          }

          // line has whole data
          if (i<rawEnd) {
        
            // parse upto newline
            String line = new String(rawBuffer,rawStart,i-rawStart+1);

            // count the leading hex digits
            int k=0;
            for (k=0; k<line.length(); k++) {
              if ( Character.digit( line.charAt(k), 16) == -1 ) {
                break;
              }
            }
            try {
              chunkSize = Integer.parseInt(line.substring(0,k), 16);
            } catch (NumberFormatException ne) {
              failed = true;
              throw new IOException(decode("U7At\033\177#K?Xd?_1"));
            }
            rawStart=i+1;
            
            chunkRead = 0;
            state = (chunkSize>0 ? STATE_DATA : STATE_TRAILER);  // or next phase
            continue;  // loop may succeed with pipelined chunks
      
          }

          // insufficient data - wait for more
          return;
        
        // STATE DATA - copies as much of the current chunk as the
        // rawBuffer holds into the buffer. If all data from this
        // chunk has been read, set the next state
        case STATE_DATA:
          // buffer and exit
          if (rawStart >= rawEnd) {
            // no data available
            return;
          }
          
          int len = chunkSize-chunkRead;
          int lenRaw = rawEnd-rawStart;
          len = (len<lenRaw)?len:lenRaw;
          
          // ensure buffer space
          if (buffer.length >= bufferEnd+len) {
            // no problem
          } else {
            int bLen = bufferEnd-bufferStart;
            if (buffer.length >= bLen+len) {
              // existing buffer
              // move the remaining bytes to the front
              System.arraycopy(buffer,bufferStart,buffer,0,bLen);
            } else {
              // create a bigger buffer
              byte[] b = new byte[bLen+len];
              System.arraycopy(buffer,bufferStart,b,0,bLen);
              buffer = b;
            }
            bufferStart = 0;
            bufferEnd = bLen;
          }

          System.arraycopy(rawBuffer,rawStart,buffer,bufferEnd,len);
          rawStart += len;
          bufferEnd += len;
          
          chunkRead += len;

          // all data from this chunk?
          if ((chunkSize-chunkRead)<=0) {
            state = STATE_CRLF;
            break;
          }
          return;
          

        // STATE_CRLF - skip the CRLF at the end of the chunk
        case STATE_CRLF:
          // this should be the CRLF
          if (rawStart+1 >= rawEnd) {
            return;
          }
          if (rawBuffer[rawStart+0] != '\r') {
            failed=true;
            throw new IOException(decode("Z?V'\021y1\005\027*77Qt\014\1773\0051\026svJ2XvvF<\015y="));
          }
          if (rawBuffer[rawStart+1] != '\n') {
            failed=true;
            throw new IOException( decode("Z?V'\021y1\005\030>77Qt\014\1773\0051\026svJ2XvvF<\015y="));
          }
          rawStart += 2;
          
          state = STATE_SIZE;
          break;
          
        // STATE_TRAILER - reads trailer header lines until the empty
        // line that ends the stream
        case STATE_TRAILER:
          // look for next line
          i = rawStart;
          for (; i<rawEnd; i++) {
            if (rawBuffer[i]=='\n') {
             break;
            }
          }        
          if (i >= rawEnd)
            return;
          // if will have \r before \n
          if (i == rawStart) {
            failed=true;
            throw new IOException(decode("C$D=\024r$\0058\021y3\005#\021c>J!\0147\025w"));
          }
          if (rawBuffer[i-1]!='\r') {
            failed=true;
            throw new IOException( decode("C$D=\024r$\0058\021y3\005#\021c>J!\0147\025w"));
          }
          
          // if \r\n immediately at start, then this is the last line
          if (i == rawStart+1) {
            state = STATE_DONE;
            closeSource();
            
            // finished in whole data
            return ;
          }
          // line 
          String line0 = new String(rawBuffer,rawStart,i-rawStart);
          int cp0 = line0.indexOf(':');
          if (cp0 == -1) {
            throw new IOException(decode("C$D=\024r$\0058\021y3\005#\021c>J!\01475J8\027y"));
          }
          String key = line0.substring(0, cp0).trim();
          String value = line0.substring(cp0+1, line0.length()).trim();

          
          // accept this
          trailers.add(key,value);
          rawStart = i+1;
      }
    }
  }
  
  /**
   * Reads data from the source stream into rawBuffer, then chunks
   * that data into buffer
   */
  private int readAvailable() throws IOException {
    int avail = source.available();

    if (avail > 0) {
      // read whatever is available from the source
      ensureCapacity(avail);
      int nr = 0;
      try {
        nr = source.read(rawBuffer,rawEnd,avail);
      } catch (IOException ioe) {
        failed = true;
        throw ioe;
      }
      if (nr < 0) {
        failed = true;
        return -1;
      }
      
      rawEnd += nr;
      
      // convert these raw bytes into the buffer
      parseChunks();
    }
    return (bufferEnd-bufferStart);
  }

  /**
   * Blocks reading the source stream into rawBuffer until chunked
   * data is in the buffer or the stream is done
   */
  private int readBlocking() throws IOException {
    do {
      if (state == STATE_DONE) {
        return -1;
      }          

      // make room for at least 32 bytes
      ensureCapacity(32);
      int nr = 0;
      try {
        nr = source.read(rawBuffer,rawEnd,rawBuffer.length-rawEnd);
      } catch (IOException ioe) {
        failed = true;
        throw ioe;
      }
      
      // source end encountered without last chunk
      if (nr < 0) {
        failed = true;
        throw new IOException(decode("G$@9\031c#W1Xr8At\027qvF<\015y=@0Xd\"W1\031z"));
      }
            
      rawEnd += nr;
      
      // convert these raw bytes into the buffer
      parseChunks();
    } while (bufferEnd <= 0);
    return (bufferEnd-bufferStart);
  }
  
  /**
   * Reads from the source stream, and chunks for available data
   * into the byte stream
   */
  private int fill(boolean all) throws IOException {
    if ( state == STATE_DONE )
      return -1;

    if (bufferStart >= bufferEnd) {
      bufferEnd = bufferStart = 0;
    }
    
    if (all) {
      // block until data arrives
      return readBlocking();
    } else {
      // read all available
      return readAvailable();
    }
  }

  // ---------- InputStream Overrides -----------
  
  /**
   * Constructor - sets up the chunk decoder. No initial data is read.
   *
   * @param source  the origin stream for decoding
   * @param owner  the owner connection
   * @param trailers  the headers that trailer lines are added to
   */
  public ChunkedInputStream(InputStream source, HttpConnection owner, ResponseHeaders trailers) throws IOException {
    this.source = source;
    this.trailers = trailers;
    this.owner = owner;
    
    // prepare the state for reading
    state = STATE_SIZE;
  }

  /**
   * Reads the next byte of data from the input stream.
   * Blocks if no data is available. Returns -1 at the end of the stream.
   *
   * @return the next byte of data, or <code>-1</code> if the end of the
   *         stream is reached.
   * @exception IOException  if the stream has been closed.
   *			     If the source stream fails, or the chunked data is 
   *                         mal-formed published exceptions are propogated.
   */
  public synchronized int read() throws IOException {
    // read a single byte, trying to get it from the buffer
    checkOpen();

    if (bufferStart >= bufferEnd) {
      // try to fill buffer
      int fv = fill(true);
      
      // check for connection problems
      if (fv <= 0) 
        return -1;
    }
    // there is data in the buffer - return this
    return buffer[bufferStart++] & 0xff;
  }

  /**
   * Reads up to <code>len</code> bytes of data from the input stream into
   * an array of bytes. An attempt is made to read as many as <code>len</code>
   * bytes, but a smaller number may be read, possibly zero.
   * The number of bytes actually read is returned as an integer.
   * <p>
   * 
   * If the length <code>len</code> is zero, then no bytes are read and
   * <code>0</code> is returned; otherwise, there is an attempt to read at
   * least one byte. If no byte is available because the stream is at the
   * end of the stream, the value <code>-1</code> is returned; otherwise,
   * at least one byte is read and stored into <code>b</code>.
   * <p>
   * The first byte read is stored into element <code>b[off]</code>, the
   * next one into <code>b[off+1]</code>, and so on. The number of bytes read
   * is, at most, equal to <code>len</code>. Let <i>k</i> be the number of 
   * bytes actually read; these bytes will be stored in elements
   * <code>b[off]</code> through <code>b[off+</code><i>k</i><code>-1]</code>,
   * leaving elements <code>b[off+</code><i>k</i><code>]</code> through
   * <code>b[off+len-1]</code> unaffected.
   * <p>
   * In every case, elements <code>b[0]</code> through
   * <code>b[off]</code> and elements <code>b[off+len]</code> through
   * <code>b[b.length-1]</code> are unaffected.
   * <p>
   * If the first read on the stream returns <code>-1</code> to 
   * indicate end-of-stream then <code>-1</code> is returned immediately.
   *
   * @param      b     the buffer into which the data is read.
   * @param      off   the start offset of the data.
   * @param      len   the maximum number of bytes read.
   * @return     the total number of bytes read into the buffer, or
   *             <code>-1</code> if there is no more data because the end of
   *             the stream has been reached.
   * @exception  IOException  the stream has been closed.
   *			      If the source stream fails, or the chunked data is 
   *                          mal-formed published exceptions are propogated.
   */
  public synchronized int read(byte b[], int off, int len) throws IOException {
    checkOpen();
    
    if (off < 0 || off > b.length ||
	len < 0 || off + len > b.length || off + len < 0) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return 0;
    }
    
    // check if there is anything in the buffer
    int nb = (bufferEnd-bufferStart);
    
    if (nb <= 0) {
      // no buffered data
      if (state == STATE_DATA) {
        // in the middle of a chunk - read straight from the source
        return readSource(b,off,len);
      }
      // try to fill the buffer
      nb = fill(true);
      
      // check if anything was read - return eof if not
      if (nb < 0) {
        return -1;
      }
    }
    
    // copy whatever is in the buffer
    nb = (nb<len)?nb:len;
    System.arraycopy(buffer,bufferStart,b,off,nb);
    bufferStart += nb;
    return nb;
  }

  /**
   * Returns the number of bytes that can be read from this input
   * stream without blocking. If there is any problem with the 
   * source stream, an IOException is propogated. If there is no
   * chunked data available, zero is returned.
   *
   * @return     the number of bytes that can be read from the input stream
   *             without blocking, or 0 if there is no available data.
   * @exception  IOException  the stream has been closed.
   *			      If the source stream fails, or the chunked data is 
   *                          mal-formed published exceptions are propogated.
   */
  public synchronized int available() throws IOException {
    checkOpen();
    
    int n = fill(false);

    // no chunked data available
    if (n<0) 
      return 0;
    return n;
  }

  /**
   * Closes this input stream and releases any system resources
   * associated with the stream. This causes the source stream
   * chunk decoder to close recursively.
   *
   * @exception  IOException  if the source stream close fails
   */
  public synchronized void close() throws IOException {
    // check if closed
    if (closed)
      return;
      
    // close the origin
    closeSource();
    
    closed = true;
  }

  /**
   * Reads the data that is available from the source without
   * blocking and adds it to the buffer, so that subsequent reads
   * return the remaining chunks from the buffer.
   *
   * @return true if the chunks were read to completion,
   *         otherwise false.
   */
  public synchronized boolean buffer() {

    if ( source == null )
      return false;

    if ( failed )
      return false;

    try {
      fill (false);
    } catch ( Exception e ) {
      return false;
    }

    if ( failed )
      return false;

    return ( state == STATE_DONE );
  }

  /** 
   * Decrypter for letters
   */
  private static String decode(String string) {
    char[] chars = string.toCharArray();
    final int length = chars.length;
    int i = 0;
    // xor each character with a five-value key
    do {
      int key;
      switch (i % 5) {
      case 0:    key = 23; break;
      case 1:    key = 86; break;
      case 2:    key = 37; break;
      case 3:    key = 84; break;
      default:   key = 120; break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < length);
    return new String(chars);
  }


}
