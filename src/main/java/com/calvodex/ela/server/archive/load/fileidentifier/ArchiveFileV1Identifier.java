/*
 * Reading rules for first-version archives, which are never JSON and flush every 6000 records. The
 * field extractor is looked up from the format's parser ID.
 */
package com.calvodex.ela.server.archive.load.fileidentifier;

import com.calvodex.ela.server.archive.formats.ArchiveFormat;
import com.calvodex.ela.server.common.io.file.parser.ExtractedResultListener;
import com.calvodex.ela.server.importlog.parser.field.extractor.BaseFieldExtractor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArchiveFileV1Identifier implements ArchiveFileIdentifier {
	private BaseFieldExtractor bfe;
	private String formatName;
	public ArchiveFileV1Identifier(ArchiveFormat archFormat) {
		try {
			bfe=ExtractedResultListener.getFieldExtractor(archFormat.getParserFormatID(), null);
			formatName=archFormat.getFormatName();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public int getFlushRecordsCount(){
		return 6000;
	}
	
	@Override
	public boolean isJsonFormattedData(){
		return false;
	}
	
	public BaseFieldExtractor getFieldExtractor()
	{
		return bfe;
	}


	@Override
	public boolean isDataMatched(String data) {
		// For win_archive, a line counts only if it ends in a single or double quote, an optional
		// comma, a space, then "}. For example, x', "} matches but x'"} does not.
		Pattern pattern = Pattern.compile("('|\"),? \"}$");
		Matcher matcher = pattern.matcher("");
		if(formatName.equals("win_archive"))
		{
			matcher.reset(data);
			if(matcher.find()){
				return true;
			}
			else{
				return false;
			}
		}else if(data.matches("^\\s*$")){
			return false;
		}else{
			return true;
		}
	}

}
