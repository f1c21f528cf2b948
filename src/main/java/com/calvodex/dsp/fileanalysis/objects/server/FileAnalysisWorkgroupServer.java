/*
 * Server object for a workgroup machine: it keeps all behaviour of FileAnalysisServerObject and
 * only reports isDomainServer as false.
 */
package com.calvodex.dsp.fileanalysis.objects.server;

import com.adventnet.persistence.Row;

import java.util.logging.Logger;

public class FileAnalysisWorkgroupServer extends FileAnalysisServerObject {

	private static Logger logger = Logger.getLogger("FileAnalysisLogger");
	
	public FileAnalysisWorkgroupServer(Row computerObjRow){
		super(computerObjRow);
	}
	
	@Override
	public boolean isDomainServer() {
		return Boolean.FALSE;
	}
	
	
}
