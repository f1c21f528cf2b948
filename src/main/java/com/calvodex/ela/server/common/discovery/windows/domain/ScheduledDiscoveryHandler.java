/*
 * Stores and runs scheduled Active Directory object discoveries. createScheduledDiscovery saves a
 * schedule config row and one criteria row as data dependent on an ELASchedule, and can start the
 * schedule at once. beginScheduledDiscovery reads such a config and builds common domain discovery
 * parameters. It then saves a history row with the start time and creates the configured listener
 * by reflection. Next it runs a Windows custom discovery for each criteria row, once per base
 * context when contexts are given. Last, it reports the outcome to the listener and stores the end
 * time.
 */
package com.calvodex.ela.server.common.discovery.windows.domain;

import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.discovery.listener.ScheduleObjectDiscoveryListener;
import com.calvodex.ela.server.common.schedule.config.ELASchedule;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.itsf.common.discovery.DiscoveryHandler;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.discovery.windows.ldap.ADQueryBase;
import com.calvodex.itsf.common.discovery.windows.ldap.BasicLdapQuery;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduledDiscoveryHandler {

	private static final Logger LOGGER = Logger.getLogger(ScheduledDiscoveryHandler.class.getName());
	
	public static void beginScheduledDiscovery(DataObject scheduleConfig) throws Exception {
		long startTime = System.currentTimeMillis();
		Row scheduleConfigRow =  scheduleConfig.getFirstRow("ELADiscoveryScheduleConfig");
		Iterator<?> itr = scheduleConfig.getRows("ELADiscoveryCriteriaConfig");
		Integer categoryID = (Integer) scheduleConfigRow.get("CATEGORY_ID");
		JSONObject domainDetails = ADSDomainHandler.getDomainDetailsFromID((Long) scheduleConfigRow.get("DOMAIN_ID"));
		DiscoveryParameters params = DiscoveryHandler.getCommonDomainDiscoveryParams(domainDetails, false, categoryID);
		params.setDiscoveryUniqueOption(500);
		params.setConfigureDefaultFileDump(false);
		// The history row is saved before any discovery runs. If a later step throws, the row
		// keeps its start time but no END_TIME is set.
		DataObject historyInfo = createScheduledImportHistory(scheduleConfigRow, startTime);
		Row historyRow= historyInfo.getFirstRow("ELADiscoveryScheduleHistory");
		String listnerclass = (String) scheduleConfigRow.get("LISTNER_CLASS");
		JSONObject additionalInput = null;
		if(scheduleConfigRow.get("ADDITIONAL_INPUT") != null) {
			additionalInput =  new JSONObject((String) scheduleConfigRow.get("ADDITIONAL_INPUT"));
		}
		// The named class must have a public constructor taking (JSONObject, JSONObject, Row) and
		// must implement ScheduleObjectDiscoveryListener. Otherwise this fails before any
		// discovery. additionalInput is null when the column is empty.
		Constructor<?> cons = Class.forName(listnerclass).getConstructor(JSONObject.class,JSONObject.class,Row.class);
		ScheduleObjectDiscoveryListener scheduledDiscoveryListner = (ScheduleObjectDiscoveryListener) cons.newInstance(domainDetails,additionalInput,historyRow);
		params.setListner(scheduledDiscoveryListner);
		scheduledDiscoveryListner.preDiscovery();
		
		BasicLdapQuery ldapQuery =params.getLdapQuery();
	WHILE1:	while(itr.hasNext()) {
			Row criteria = (Row) itr.next();
			String inbuiltCriteria = (String) criteria.get("INBUILT_CRITERIA");
			
			// One criteria row without INBUILT_CRITERIA aborts the whole run. This happens after
			// preDiscovery and skips postDiscovery and the end time.
			if(inbuiltCriteria == null) {
				LOGGER.info("All condns cannot be null ");
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			JSONObject inbuiltCriteriaJSON = new JSONObject(inbuiltCriteria);
			
			// A GROUP_DN array that is present but empty adds no group filter.
			if(inbuiltCriteriaJSON.has("GROUP_DN") && inbuiltCriteriaJSON.getJSONArray("GROUP_DN").length() != 0) {
				JSONArray domainGroups = TechnicianUtil.findScheduledInformation(inbuiltCriteriaJSON.getJSONArray("GROUP_DN"));
				ldapQuery.andQuery(ADQueryBase.getLDAPwithGroupCriteria(domainGroups));
			}
			// Each row gets its own query built from the current query string. The
			// ADDITIONAL_CRITERIA ANDed on below go onto this copy, not onto ldapQuery.
			BasicLdapQuery query = new BasicLdapQuery(ldapQuery.getQueryString());
			
			if(inbuiltCriteriaJSON.has("ADDITIONAL_CRITERIA")) {
				for(int index=0;index<inbuiltCriteriaJSON.getJSONArray("ADDITIONAL_CRITERIA").length();index++) {
					BasicLdapQuery childQuery = new BasicLdapQuery(inbuiltCriteriaJSON.getJSONArray("ADDITIONAL_CRITERIA").optString(index,null));
					query.andQuery(childQuery);
				}
			}
			// With BASE_CONTEXT, discovery runs once per listed context using the same query
			// object. The continue skips the single run below. An empty list runs nothing for this
			// row.
			if(inbuiltCriteriaJSON.has("BASE_CONTEXT")) {
				JSONArray baseContextList = inbuiltCriteriaJSON.getJSONArray("BASE_CONTEXT");
				
				for(int index=0;index<baseContextList.length();index++) {
					query.setBaseContext(baseContextList.optString(index,null));
					params.setLdapQuery(query);
					DiscoveryHandler.startWindowsCustomDiscovery(params,false);
				}
				continue WHILE1;
			}
			params.setLdapQuery(query);
			DiscoveryHandler.startWindowsCustomDiscovery(params,false);
		}

		// Success is reported only if no status code was recorded across all the runs above.
		scheduledDiscoveryListner.postDiscovery(params.getStatusHolder().getStatusCode() == null);
		historyRow.set("END_TIME", System.currentTimeMillis());
		historyInfo.updateRow(historyRow);
		PersistenceDBUtil.getPersistence().update(historyInfo);
	}
	
	/**
	 * Returns the DataObject given back by add. Its history row is later updated with END_TIME.
	 */
	private static DataObject createScheduledImportHistory(Row scheduleConfig, long startTime) throws DataAccessException {
		DataObject dobj = PersistenceDBUtil.getPersistence().constructDataObject();
		Row row = new Row("ELADiscoveryScheduleHistory");
		row.set("SCHEDULE_CONFIG_ID",scheduleConfig.get("SCHEDULE_CONFIG_ID"));
		row.set("START_TIME", startTime);
		dobj.addRow(row);
		return PersistenceDBUtil.getPersistence().add(dobj);
	}
	
	public static void createScheduledDiscovery(ScheduledDiscoveryParams params) throws DataAccessException, BaseStatusCode {
		
		ELASchedule scheduleInfo = params.getScheduleInfo();
		DataObject dobj = PersistenceDBUtil.getPersistence().constructDataObject();
		Row row = new Row("ELADiscoveryScheduleConfig");
		row.set("SCHEDULE_ID", scheduleInfo.getScheduleId());
		row.set("DOMAIN_ID", params.getDomainID());
		row.set("CATEGORY_ID", 101);
		row.set("TYPE_ID", 1);
		row.set("LISTNER_CLASS", params.getDiscoveryListner());
		row.set("ADDITIONAL_INPUT", params.getAdditionalInput().toString());
		row.set("STATUS_CODE", 0);
		dobj.addRow(row);
		Row criteriaRow = new Row("ELADiscoveryCriteriaConfig");
		// The criteria row takes its link value from the config row before either is saved. Both
		// go into one DataObject, which is saved together with the schedule.
		criteriaRow.set("SCHEDULE_CONFIG_ID", row.get("SCHEDULE_CONFIG_ID"));
		criteriaRow.set("INBUILT_CRITERIA", params.getInbuiltCriteria().toString());
		dobj.addRow(criteriaRow);
		scheduleInfo.addDependentDO(dobj);
		// dobj is replaced by the result of createSchedule. That result supplies the Task_Input
		// INSTANCE_ID used to start the schedule at once.
		dobj = scheduleInfo.createSchedule();
		
		if(params.startNow()) {
			ScheduleUtil.startScheduleNow((Long) dobj.getFirstValue("Task_Input", "INSTANCE_ID"));
		}
	}
}
