package com.calvodex.dsp.riskanalysis.classification.objects.filetypes;

/**
 * Constants for file type classification 
 */
public enum FileTypeConstants {
	/**
	 * Reordering these constants changes their ordinal() values and any comparison based on them.
	 */
	PDF,
	XLSX,
	XLS,
	DOC,
	DOCX,
	OTHERS
}
