/*
 * Contract for crunching gateway report tables over a time range and building dashboard report
 * graphs, plus two static switches that gate crunch or purge runs. canRunCrunchOrPurge reads a
 * database system parameter, and canRunCrunchOrPurgeGlobally reads a server property with default
 * "true".
 */
package com.calvodex.dsp.casb.zcp.impl.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.casb.constants.enumeration.CasbSystemParams;
import com.calvodex.dsp.casb.framework.dashboard.CasbFWDashboardReportView;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface AdapterCpCrunchUtilBase {
	
	static final Logger LOGGER = Logger.getLogger("CPLogger");
	
    void crunch(Long gatewayId, List<String> tableNames, String crunchStartTime, String crunchEndTime, String portalTimeZone, Long crunchType, Long userList, Long dateFrom, Long dateTo) throws Exception;
    
    HashMap<String, Object> getReportGraph(CasbFWDashboardReportView dashboardReportView, HashMap<String, Object> resultMap, GraphObject gObj) throws Exception;
    
    public static Boolean canRunCrunchOrPurge(){
    	// Default kept if the lookup throws, for example when no matching row exists, so a failed
    	// read permits running.
    	String paramValue = "true";
    	try {
			// Fetches CasbSystemParams rows whose PARAM_NAME matches RUN_CRUNCH_OR_PURGE.
			DataObject systemParamDo = DBUtils.getCommonDBPersistence().get(
					"CasbSystemParams",
					new Criteria(Column.getColumn("CasbSystemParams",
							"PARAM_NAME"),
							CasbSystemParams.RUN_CRUNCH_OR_PURGE,
							0));
			// Only the first matching row is read; a null PARAM_VALUE parses as false at the
			// return.
			paramValue = (String) systemParamDo.getFirstRow(
					"CasbSystemParams").get(
					"PARAM_VALUE");
		} catch (Exception e) {
			// Errors are logged at INFO, not rethrown, leaving the default in place.
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
    	
    	// Case-insensitive: "TRUE" gives true, while "yes" or "1" gives false.
    	return Boolean.parseBoolean(paramValue);
    }
    
    public static Boolean canRunCrunchOrPurgeGlobally(){
    	// Server-wide switch, read separately from the per-database parameter above.
    	String canRunCrunch = ServerUtils.getProperty("com.zoho.casb.crunch.can_run_crunch","true");
    	
    	return Boolean.parseBoolean(canRunCrunch);
    }
}
