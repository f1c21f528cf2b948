/*
 * Contract for the pluggable implementation that XMLImportProcessHandler loads and forwards its
 * static calls to.
 */
package com.calvodex.itsf.common.factory;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Hashtable;

public interface XMLImportProcessAdapter {

	public void postProcessLogAndIndex(Hashtable<String, Object> log,
			Long parserformatId) throws DataAccessException, BaseStatusCode;

	public void clearObjects();
}
