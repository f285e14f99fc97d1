/*
 * Reads HTTP message pieces from a raw InputStream: header blocks up to the blank line,
 * fixed-length bodies, chunked bodies, and whatever remains until EOF. The header and readToEnd
 * text maps each byte to one char, while body text is decoded with the platform default charset.
 * readChunkedBody calls readChunkSize and readByte in turn and relies on readChunkSize to skip the
 * CRLF left after each chunk's data. No method closes the stream it is given.
 */
package com.jalrora.starkreloaded.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamReader {
    
    public static String readBody(InputStream is, int len) throws IOException {

	        byte r[] = readByte(is, len);
	        
	        return new String(r, 0, r.length);
    }
    
	
    public static byte[] readByte(InputStream is, int len) throws IOException {
    	
      	if (len < 0)
      		throw new IOException("Invalid length: " + len);
      	
      	ByteArrayOutputStream buffer = new ByteArrayOutputStream(8192 > len ? len : 8192);
      	// reads go through a separate chunk buffer of at most 8192 bytes
      	byte chunk[] = new byte[8192 > len ? len : 8192];

        int recvSize = 0;
        int recvCurrent = 0;
      	int restbuf = len;
      	
        // Each read asks for at most 8192 bytes and never more than remain, so bytes past len stay
        // in the stream. A len of 0 skips the loop and returns an empty array. On early EOF the
        // array is shorter, so asking for 10000 with 6000 bytes left yields 6000.
        while(restbuf > 0 && (recvCurrent = is.read(chunk, 0, (8192 > restbuf ? restbuf : 8192))) != -1) {
   
            buffer.write(chunk, 0, recvCurrent);
            
            recvSize += recvCurrent;
            restbuf -= recvCurrent;
            
            if(recvSize == len)
            	break;
           
        }
        return buffer.toByteArray();
    }
    
    /**
     * Returns the hex size from one chunk line without its ";" extension, so "1a;x\r\n" gives 26.
     * A bare leading CRLF is discarded. EOF, blank, unparsable or negative input gives 0; a read
     * error is thrown.
     */
    public static int readChunkSize(InputStream is) throws IOException {
    	String str      = "";
    	
		try {
			for(int c = -1; (c = is.read()) != -1;){
				str += (char)c;
				
				if(str.equals("\r\n"))
					str = "";
				
				// On the last-chunk line the next two bytes are consumed as well; when there are
				// no trailers these are the CRLF that closes the chunked message.
				if( str.equals("0\r\n")){
					readBody(is, 2);
				}
				
				if(str.indexOf("\r\n") != -1)
					break;
			} 
					
			str = str.trim();
			if(str.equals(""))
				return 0;
			
			int semiPos = str.indexOf(";");
			if( semiPos !=   -1)
				str = str.substring(0, semiPos);
			
			int size = Integer.parseInt(str, 16);
			if(size < 0)
				return 0;
			return size;					
		} catch (NumberFormatException e ) {
			return 0;
		
		}
	}
	
	
	public static String readChunkedBody(InputStream is) throws IOException {
		
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int    csize = 0;
		
		while(true) {
			
			csize = readChunkSize(is);
			
			// A size of 0 comes from the last chunk, EOF or an unreadable size line, and each of
			// these ends the body.
			if(csize == 0)
				break;
			
			body.write(readByte(is, csize));
		}

		
		// Decoded once, with the platform default charset as readBody, so a character split
		// across two chunks stays whole.
		return body.toString();
	} 
	
	public static String readHeader(InputStream is) throws IOException {
		
		StringBuilder sb = new StringBuilder();
	      
		for(int c = -1; (c = is.read()) != -1;) {
			sb.append( (char) c);
			// Stops at the first blank line, in either CRLF or bare LF style, so body bytes stay
			// unread; at EOF it returns whatever was read.
			if((sb.indexOf("\r\n\r\n") != -1) || (sb.indexOf("\n\n") != -1))
				break;
		}

        return sb.toString();
	}
	 
	public static void readIntoByte(InputStream in, byte[] buff, int off, int len) throws IOException {
	    // Loops over short reads until exactly len bytes fill buff from off. EOF before that
	    // throws, and the bytes already read stay in buff.
	    do {
	      int br = in.read(buff, off, len);
	      if (br < 0)
	        throw new IOException("EOF");
	      off += br;
	      len -= br;
	    } while (len > 0);
	    
	  }
	 
	public static String readProxyResponse(InputStream is) throws IOException  {
	
	  	String header = readHeader(is); 
		  
	  	try {
		
		  	String phrase = header.split("\r\n")[0];
			int    begin  = phrase.indexOf(' ') + 1;
			int    end    = phrase.indexOf(' ', begin);
			int    sc     = Integer.parseInt(phrase.substring(begin, end));
		  
	  	} catch(Exception ex) {}
		  
	    return header;
	   
	}
	
	public static int readProxyResponseCode(InputStream is) throws IOException  {
		
	  	String header = readHeader(is); 
	  	int    sc = -1;
	  	try {
			// For "HTTP/1.1 200 Connection established", begin is 9 and end is 12, giving 200. A
			// status line without a second space or a numeric code leaves -1.
			String phrase = header.split("\r\n")[0];
			int    begin  = phrase.indexOf(' ') + 1;
			int    end    = phrase.indexOf(' ', begin);
			sc     = Integer.parseInt(phrase.substring(begin, end));
		  
	  	} catch(Exception ex) {}
		  
	    return sc;
	   
	}    

	public static String readToEnd(InputStream is) throws IOException {
		
		StringBuilder sb = new StringBuilder();
	      
		// Reads until the peer closes the stream, so it blocks for as long as the connection stays
		// open.
		for(int c = -1; (c = is.read()) != -1;) 
			sb.append( (char) c);
	
        return sb.toString();
	}

	

}
