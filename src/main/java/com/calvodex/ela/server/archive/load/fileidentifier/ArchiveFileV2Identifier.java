/*
 * Reading rules for second-version archives. Non-syslog formats are treated as JSON and flushed
 * every 300 records, syslog formats every 6000, and every line counts as a record.
 */
package com.calvodex.ela.server.archive.load.fileidentifier;

import com.calvodex.ela.server.archive.formats.ArchiveFormat;
import com.calvodex.ela.server.common.io.file.parser.ExtractedResultListener;
import com.calvodex.ela.server.importlog.parser.field.extractor.BaseFieldExtractor;

import java.io.BufferedReader;

public class ArchiveFileV2Identifier implements ArchiveFileIdentifier {
	private boolean isJsonFormatted;
	private BaseFieldExtractor bfe=null;

	public ArchiveFileV2Identifier(ArchiveFormat archFormat) {
		try {
			isJsonFormatted = !archFormat.isSyslogFormat();
			// The extractor is only built for syslog formats that have a parser ID; otherwise
			// getFieldExtractor returns null.
			if(archFormat.isSyslogFormat() && (archFormat.getParserFormatID()!=null))
				bfe=ExtractedResultListener.getFieldExtractor(archFormat.getParserFormatID(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getData (BufferedReader reader) {
		return null;
	}

	@Override
	public int getFlushRecordsCount(){
		if( isJsonFormatted )
			return 300;
		else 
			return 6000;
	}

	@Override
	public boolean isJsonFormattedData(){
		return isJsonFormatted;
	}
	
	public BaseFieldExtractor getFieldExtractor()
	{
		return bfe;
	}


	@Override
	public boolean isDataMatched(String data) {
		return true;
	}


}
