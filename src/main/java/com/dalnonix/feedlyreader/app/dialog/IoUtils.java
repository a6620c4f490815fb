/*
 * Closes streams without throwing and copies character data from a stream to a writer in 4096-char
 * chunks while counting chars. None of the copy methods close the streams they are given.
 */
package com.dalnonix.feedlyreader.app.dialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class IoUtils {
	
	/**
	 * Null is ignored and a failing close is swallowed, so a call in a finally block cannot
	 * replace an earlier exception.
	 */
	public static void closeQuietly(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				//ignore
			}
		}
	}
	
	public static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				//ignore
			}
		}
	}
	
	public static String readToString(InputStream in, String encoding) throws IOException {
		StringWriter w = new StringWriter();
		copy(in, w, encoding);
		
		return w.toString();
	}
	
	/**
	 * Copies everything, then returns -1 instead of a wrapped int when more than Integer.MAX_VALUE
	 * chars were copied.
	 */
	public static int copyCount(Reader in, Writer out) throws IOException {
        long count = copyLarge(in, out);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }
	
	public static void copy(InputStream in, Writer out, String charsetName) throws IOException {
		// A null charset name decodes with the platform default; an unknown name throws
		// UnsupportedEncodingException from InputStreamReader.
		if (charsetName == null) {
			copy(in, out);
		} else {
			InputStreamReader instr = new InputStreamReader(in, charsetName);
			copyCount(instr, out);
		}
		
        
    }
	
	public static void copy(InputStream in, Writer out) throws IOException {
		InputStreamReader instr = new InputStreamReader(in);
		copyCount(instr, out);
    }
	
	public static long copyLarge(Reader input, Writer output) throws IOException {
        char[] buffer = new char[4096];
        long count = 0;
        int n = 0;
        // read returns -1 only at end of stream, and each pass writes exactly the n chars just
        // read.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
