/*
 * Moves import files between streams and the shared file store reached through the object
 * factory's file adapter, and extracts a file name from a raw path. The copy and read methods
 * fetch the adapter on each call, so the class keeps no state between calls.
 */
package com.calvodex.itsf.onpremise.logcollection.importlog.utils;

import com.calvodex.ads.fw.common.file.FileAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;

public class ImportFileUtils {

	private static final Logger LOGGER = Logger.getLogger(ImportFileUtils.class.getName());

	/**
	 * Writes the whole input stream to filePath. Both streams are closed on every exit, so the
	 * caller must not reuse inputStream afterwards. Any failure is logged with the path and
	 * rethrown wrapped in an IOException.
	 */
	public static void copyToLocalServer(InputStream inputStream, String filePath) throws IOException {
		OutputStream outputStream = null;

		try {
			FileAdapter fileAdapter = ObjectFactory.getInstance().getFileAdapter();
			outputStream = fileAdapter.writeCommonFile(filePath);
			IOUtils.copy(inputStream, outputStream);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while processing file : {0}", filePath);
			LOGGER.log(Level.SEVERE, "Exception : ", ex);
			throw new IOException(ex);
		} finally {
			IOUtils.closeQuietly(outputStream);
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Returns null when the adapter throws, so callers must check the result before reading from
	 * it.
	 */
	public static InputStream readFromPath(String path) {
		InputStream inputStream = null;
		try {
			inputStream = ObjectFactory.getInstance().getFileAdapter().readCommonFile(path);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while reading from path :", ex);
		}

		return inputStream;
	}

	public static String getFileName(String path) {
		String filePath = path;

		// collapse doubled backslashes into single separators
		filePath = filePath.contains("\\\\") ? filePath.replace("\\\\", "\\") : filePath;
		// Colons become '$' and forward slashes become the platform separator before matching. For
		// example, "C:/logs/a.log" is matched as "C$\logs\a.log" on Windows.
		filePath = filePath.replace(":", "$").replace("/", File.separator);
		Matcher fileNameMatcher = ImportConstants.FILE_NAME_PATTERN.matcher(filePath);

		// Only the first match counts. Its FILENAME group is returned, or null when the pattern
		// finds nothing.
		if (fileNameMatcher.find()) {
			return fileNameMatcher.group("FILENAME");
		}
		return null;
	}
}
