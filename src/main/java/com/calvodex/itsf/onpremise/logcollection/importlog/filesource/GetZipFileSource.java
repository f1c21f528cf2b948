/*
 * Opens a zip import file and gives each non-directory entry its own reader, keyed by the entry
 * name, with the summed entry sizes as the total. The zip wrapper is kept in a static field.
 * closeFiles therefore closes the stream opened by the most recent getBufferReaderFromInputStream
 * call. The passed-in stream is ignored.
 */
package com.calvodex.itsf.onpremise.logcollection.importlog.filesource;

import com.calvodex.ads.fw.onpremise.file.OnPremFileImpl;
import com.calvodex.itsf.common.logcollection.importlog.datasource.FileSource;
import com.calvodex.itsf.common.logcollection.importlog.datasource.GetDefaultFileSource;
import com.calvodex.itsf.common.logcollection.importlog.file.reader.ImportBufferedReader;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class GetZipFileSource extends GetDefaultFileSource {

	
	private static GetZipFileSource getFileSource = null;

	public static GetZipFileSource getInstance() {
		if (getFileSource == null) {
			getFileSource = new GetZipFileSource();
		}
		return getFileSource;
	}
	
	private static ZipInputStreamWrapper zipFileIn = null;
	@Override
	public FileSource getBufferReaderFromInputStream(InputStream inputStream, DefaultImportLogProperties logProperties) throws IOException {
		String localFilePath = logProperties.getCompleteFilePath();

		ArrayList<BufferedReader> bufferedReaders = new ArrayList<BufferedReader>();
		HashMap<BufferedReader, String> filePathMap = new HashMap<BufferedReader, String>();
		FileSource fileSource = new FileSource();

		long fileSize = 0L;

		// The path from the log properties is resolved through the on-premise file layer before
		// the file is opened.
		String filepath = OnPremFileImpl.buildFilePath(null,localFilePath);
		zipFileIn = new  ZipInputStreamWrapper(new FileInputStream(filepath));
		ZSecZipEntry entry;
		BufferedReader bufferedReader = null;

		// Each reader wraps the stream that the wrapper returns while it is positioned on the
		// current entry.
		while ((entry = zipFileIn.getNextEntry()) != null) {
			// Directory entries are skipped, so only files add readers and size.
			if (!entry.isDirectory()) {

				bufferedReader = new ImportBufferedReader(new InputStreamReader(zipFileIn.getStream(), logProperties.getEncoding()));
				bufferedReaders.add(bufferedReader);
				filePathMap.put(bufferedReader, entry.getName());
				fileSize += entry.getSize();
			}
		}

		updateFileSource(fileSource, fileSize, bufferedReaders, filePathMap);
		return fileSource;
	}
	
	@Override
	public void closeFiles() throws IOException {
		// Must follow getBufferReaderFromInputStream, since zipFileIn stays null until that method
		// runs.
		zipFileIn.close();
	}

}
