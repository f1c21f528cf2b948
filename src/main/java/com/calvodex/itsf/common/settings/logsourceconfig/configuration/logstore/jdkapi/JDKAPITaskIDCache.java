/*
 * Looks up the task ID for a log format by querying ELACommonJDKAPIInstanceInfo on FORMAT_ID. Each
 * call runs a fresh query, and no result is kept between calls. getAPI wraps the TASK_ID of the
 * first matching row in a JDKAPIInfo.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.jdkapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.util.PersistenceHandler;

public final class JDKAPITaskIDCache
{

	private JDKAPITaskIDCache()
	{

	}
	
	public static JDKAPIInfo getAPI(Long formatID) throws DataAccessException
	{
		JDKAPIInfo api = getNewAPIInfo(formatID);
		return api;
	}

	private static JDKAPIInfo getNewAPIInfo(Long formatID) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("ELACommonJDKAPIInstanceInfo","FORMAT_ID"), formatID, QueryConstants.EQUAL);
		DataObject dobj = PersistenceHandler.getPersistence().get("ELACommonJDKAPIInstanceInfo", criteria);
		// If several rows share the format ID, only the first row's TASK_ID is used.
		return new JDKAPIInfo((Long) dobj.getFirstValue("ELACommonJDKAPIInstanceInfo","TASK_ID"));
	}
}
