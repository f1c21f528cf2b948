/*
 * Turns a gzip-compressed import file into a single reader for the shared file-source structure.
 * The compressed file named by the log properties is expanded into a folder under imported_files
 * on this server. The expanded copy is then read fully into memory, and one reader over those
 * bytes is registered with its byte count and extract path. If expansion fails, the file source is
 * filled with no readers and size zero. The passed-in stream is never read; it is replaced by the
 * in-memory copy.
 */
package com.calvodex.itsf.onpremise.logcollection.importlog.filesource;

import com.calvodex.itsf.common.logcollection.importlog.datasource.FileSource;
import com.calvodex.itsf.common.logcollection.importlog.datasource.GetDefaultFileSource;
import com.calvodex.itsf.common.logcollection.importlog.file.reader.ImportBufferedReader;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.onpremise.logcollection.importlog.utils.ImportFileUtils;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class GetGzFileSource extends GetDefaultFileSource {
	private static final Logger LOGGER = Logger.getLogger(GetGzFileSource.class.getName());

	private static GetGzFileSource getFileSource = null;

	/**
	 * The instance is created lazily: the first call builds it and later calls return the same
	 * object.
	 */
	public static GetGzFileSource getInstance() {
		if (getFileSource == null) {
			getFileSource = new GetGzFileSource();
		}
		return getFileSource;
	}

	@Override
	public FileSource getBufferReaderFromInputStream(InputStream inputStream, DefaultImportLogProperties logProperties) throws IOException {
		String localFilePath = logProperties.getCompleteFilePath();

		ArrayList<BufferedReader> bufferedReaders = new ArrayList<BufferedReader>();
		HashMap<BufferedReader, String> filePathMap = new HashMap<BufferedReader, String>();
		FileSource fileSource = new FileSource();

		long size = 0L;
		// Example: source id 7 gives imported_files, a separator, IMP_7_gz_unzipped and then a
		// random number from 0 to 99.
		String extractLocation = "imported_files" + File.separator + "IMP_" + logProperties.getSourceId() + "_gz_unzipped"
				+ new SecureRandom().nextInt(100);
		BufferedReader bufferedReader = null;
		if(extractGZIPFile(localFilePath, extractLocation)) {
			
			InputStream in = ImportFileUtils.readFromPath(extractLocation);
			// Because the whole expanded file is buffered, size is its exact uncompressed byte
			// length.
			byte[] bytes = IOUtils.toByteArray(in);
			size = bytes.length;
			inputStream = new ByteArrayInputStream(bytes);
			bufferedReader = new ImportBufferedReader(new InputStreamReader(inputStream, logProperties.getEncoding()));
			bufferedReaders.add(bufferedReader);
			filePathMap.put(bufferedReader, extractLocation);
		}

		updateFileSource(fileSource, size, bufferedReaders, filePathMap);
		return fileSource;
	}
	

	
	/**
	 * Returns true once the decompressed stream has been copied to outputFile. Returns false if
	 * reading or copying throws an IOException, after printing its stack trace.
	 */
	private static boolean extractGZIPFile(String inputGZFile, String outputFile) {
		GZIPInputStream in = null;
		try {
			InputStream inputStream = ImportFileUtils.readFromPath(inputGZFile);
			ZipInputStreamWrapper zipFileIn = new ZipInputStreamWrapper(inputStream);
			ImportFileUtils.copyToLocalServer(zipFileIn.getStream(), outputFile);

			LOGGER.info("IMPORT: Compressed Gzip File(" + outputFile + ") Extracted to server folder");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
}
