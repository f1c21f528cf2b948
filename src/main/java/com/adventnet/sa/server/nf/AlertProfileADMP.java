/*
 * Alert validator that passes an event to ADMP validation only when the event comes from the ADAP
 * log format, an ADMP URL is configured, and its category is one of six values. In that case it
 * copies the URL into the event map and returns the result of ADMPIntegUtil.validateAuditAction.
 * Every other event gets false.
 */
package com.adventnet.sa.server.nf;

import com.adventnet.la.LaUtil;
import com.calvodex.ela.server.alert.AlertValidator;
import com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class AlertProfileADMP implements AlertValidator
{
	private static final List WIN_SEVERITY = JSONCriteriaHandler.WIN_SEVERITY;
	private static final List SYS_SEVERITY = JSONCriteriaHandler.SYS_SEVERITY;
	/**
	 * Looked up on the first call and shared by all instances; while the lookup returns null, it
	 * is retried on each call.
	 */
	private static String formatID = null;	
	private static final ArrayList ALLOWEDCATEGLIST = new ArrayList(Arrays.asList("ObjectCreationReports", "UserMgmtReports", "GroupMgmtReports", "ComputerMgmtReports", "OUMgmtReports", "GPOMgmtReports"));
	
	public boolean checkAlertCriteria(Map log)throws Exception 
	{		
		String admpURL = null;
		if(formatID == null)
		{
			formatID = LaUtil.getappHostFormatId("ADAP");
		}
		if(JSONCriteriaHandler.admpURL != null && !JSONCriteriaHandler.admpURL.isEmpty())
		{
			// Taken from the shared configuration map in JSONCriteriaHandler; an empty or missing
			// map leaves admpURL null, which makes the method return false.
			admpURL = (String) JSONCriteriaHandler.admpURL.get("ADMP_URL");
		}					
		if(log.containsKey("FORMATID") && log.get("FORMATID").equals(formatID) && admpURL != null && log.containsKey("ADAP_CATEGORY"))
		{			
			if(ALLOWEDCATEGLIST.contains(String.valueOf(log.get("ADAP_CATEGORY")))) //Only validate the listed categories with ADMP
			{						
				// This changes the caller's map; the URL is then read by validateAuditAction and
				// also sent along as a request parameter.
				log.put("ADMP_URL", admpURL);
				return ADMPIntegUtil.validateAuditAction(log);		
			}					
		}		
		// Unlike validateAuditAction, which returns true for events it skips, this method returns
		// false for events that fail the checks above.
		return false;		
	}
}
