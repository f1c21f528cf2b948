/*
 * Adapts DumpRequestToFile's current file layout to IDumpFileProcessor, delegating writing,
 * reading and name matching.
 */
package com.calvodex.dsp.framework.component.eventcollection;

import java.io.File;
import java.util.HashMap;

public class EvtQDumpFileProcessor implements IDumpFileProcessor {
	@Override
	public String WriteToFile(Object data, File tmpFolder) {
		return DumpRequestToFile.WriteToFileAndReturnOnlyFileName((HashMap) data, tmpFolder);
	}

	@Override
	public Object ReadFromFile(String fileName) {
		return DumpRequestToFile.ReadFromFile(fileName);
	}

	@Override
	public boolean canAcceptFile(String string) {
		return DumpRequestToFile.isDumpedFile(string);
	}
}
