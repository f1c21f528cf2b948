package com.calvodex.itsf.common.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Closes streams in cleanup code: nulls are skipped and a failure is logged, never thrown, so the
 * second stream is closed even when the first fails.
 */
public class IOUtil {

	private static final Logger LOGGER = Logger.getLogger(IOUtil.class.getName());

	public static void closeIOStream(InputStream instream, OutputStream outStream) {
		close(instream);
		close(outStream);
	}

	public static void closeReaderWriter(Reader reader, Writer writer) {
		close(reader);
		close(writer);
	}

	private static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException exp) {
			LOGGER.log(Level.INFO, "Unable to close stream : {0}", exp.getMessage());
		}
	}
}
