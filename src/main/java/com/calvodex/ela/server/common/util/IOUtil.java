package com.calvodex.ela.server.common.util;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * The close helpers log IO failures instead of throwing, so a cleanup step never fails its caller.
 */
public class IOUtil {

	private static final Logger LOGGER = Logger.getLogger(IOUtil.class.getName());

	/**
	 * Closes the given streams, logging any failure.
	 * @param instream
	 * @param outStream
	 */
	public static void closeIOStream(InputStream instream, OutputStream outStream) 
	{
		try 
		{
			if (instream != null) 
			{
				instream.close();
			}
		} 
		catch (IOException e) 
		{
			LOGGER.info(BaseStatusCode.getBaseStatusCode(6663).toString());
		}
		// This is a separate try block, so a failed input close still lets the output stream
		// close.
		try 
		{
			if (outStream != null) 
			{
				outStream.close();
			}
		} 
		catch (IOException e) 
		{
			LOGGER.info(BaseStatusCode.getBaseStatusCode(6663).toString());
		}
	}

	/**
	 * Same contract as closeIOStream for character streams. Nulls are skipped, and the writer is
	 * closed even if the reader fails.
	 */
	public static void closeReaderWriter(Reader reader, Writer writer) 
	{
		try
		{
			if (reader != null) 
			{
				reader.close();
			}
		} 
		catch (IOException e) 
		{
			LOGGER.info(BaseStatusCode.getBaseStatusCode(6663).toString());		
		}
		try 
		{
			if (writer != null) 
			{
				writer.close();
			}
		} 
		catch (IOException e) 
		{
			LOGGER.info(BaseStatusCode.getBaseStatusCode(6663).toString());		
		}
	}

	/**
	 * Closes the given socket, if any.
	 * @param sock
	 */
	public static void closeSocket(Socket sock) {
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	    Get string from InputStream
	    @param  inputStream   stream to read from
	    @return String   contains input stream contents or null when inputStream is null
	    @throws IOException when reading the stream fails
	*/

	public static String getString(InputStream inputStream) throws IOException {
		if(inputStream == null)	{
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		// Try-with-resources closes the reader and, through it, the given stream. The caller
		// cannot read that stream afterwards.
		try( BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)) ) {
			String line;
			// readLine drops line terminators, so "a\nb" comes back as "ab".
			while( (line = br.readLine()) != null ) {
				sb.append(line);
			}
		}
		return sb.toString();
	}
}
