/*
 * Reading rules for third-version archives: data is always JSON, flushed every 300 records, with
 * no field extractor, and every line is accepted as a record.
 */
package com.calvodex.ela.server.archive.load.fileidentifier;

import com.calvodex.ela.server.archive.formats.ArchiveFormat;
import com.calvodex.ela.server.importlog.parser.field.extractor.BaseFieldExtractor;

import java.io.BufferedReader;

public class ArchiveFileV3Identifier implements ArchiveFileIdentifier {

	public ArchiveFileV3Identifier(ArchiveFormat archiveFormat) {

	}
	public String getData (BufferedReader reader) {
		return null;
	}
	public int getFlushRecordsCount(){
		return 300;
	}

	public boolean isJsonFormattedData(){
		return true;
	}

	/**
	 * Always null, matching the JSON-only format.
	 */
	public BaseFieldExtractor getFieldExtractor()
	{
		return null;
	}


	@Override
	public boolean isDataMatched(String data) {
		return true;
	}


}
