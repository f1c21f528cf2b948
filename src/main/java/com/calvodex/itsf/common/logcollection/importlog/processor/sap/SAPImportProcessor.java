/*
 * Supplies one lazily created, process-wide import processor that differs from the default
 * processor in a single way: it reads logs with the fixed-width SAP log builder.
 */
package com.calvodex.itsf.common.logcollection.importlog.processor.sap;

import com.calvodex.itsf.common.logcollection.importlog.processor.DefaultImportProcessor;
import com.calvodex.itsf.common.logcollection.importlog.processor.LogBuilder;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;

public class SAPImportProcessor extends DefaultImportProcessor {

	private static SAPImportProcessor instance = null;
	
	/**
	 * Synchronized so that two threads making the first call at the same time cannot create two
	 * instances.
	 */
	public synchronized static DefaultImportProcessor getInstance() {
		
		if(instance == null){
			instance = new SAPImportProcessor();
		}
		return instance;
		
	}

	@Override
	protected LogBuilder getLogBuilder(DefaultImportLogProperties logproperties) {
		return new SAPLogBuilder(logproperties);
	}
	
}
