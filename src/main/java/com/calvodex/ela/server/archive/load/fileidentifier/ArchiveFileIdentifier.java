/*
 * Per-format archive reading rules: flush batch size, whether data is JSON, the field extractor,
 * and which lines count as records.
 */
package com.calvodex.ela.server.archive.load.fileidentifier;

import com.calvodex.ela.server.importlog.parser.field.extractor.BaseFieldExtractor;

public interface ArchiveFileIdentifier {
	public int getFlushRecordsCount();
	public boolean isJsonFormattedData();
	public BaseFieldExtractor getFieldExtractor();
	public boolean isDataMatched(String data); 
}
