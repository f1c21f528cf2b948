package com.calvodex.ela.server.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.METrackerUtil;
import com.adventnet.sa.server.lc.FieldRepository;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.notification.CorrNFProfile;
import com.calvodex.ela.server.correlation.notification.CorrNFProfileHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class CorrelationUtil {
	
	private static final Logger LOGGER = Logger.getLogger(CorrelationUtil.class.getName());

	public static void removeCorrelationSuccessHistories(Long ruleID) {
		try {
			Client client = Node.getClient();
			DeleteByQueryRequestBuilder deleteByQueryRequestBuilder = new DeleteByQueryRequestBuilder(client, DeleteByQueryAction.INSTANCE);
			HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
			// Both clauses are must, so a document is deleted only when RULE_ID matches and
			// DOC_TYPE is CorrRuleSuccessHistory, across every index whose name starts with
			// "corr_".
			deleteByQueryRequestBuilder.source(corrIndicesSet.toArray(new String[corrIndicesSet.size()])).filter(new BoolQueryBuilder().must(QueryBuilders.matchQuery("RULE_ID", ruleID)).must(QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory")));
			BulkByScrollResponse response = deleteByQueryRequestBuilder.get();
		} catch (Exception ex) {
			// Failures are logged and swallowed, so callers never learn whether the histories were
			// removed.
			LOGGER.log(Level.INFO, "Error occurred during removal of activity success histories from ES");
		}
	}
	
    public static DataObject getNoSqlIndexFieldsDobj() throws DataAccessException {
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NoSqlIndexFields"));
        selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "*"));
        return PersistenceDBUtil.getPersistence().get(selectQuery);
    }
   
    public static JSONObject validateCorrRules(JSONArray ruleIDs) throws Exception {
		JSONObject resultObject = new JSONObject();
		boolean isDefaultRule = false;
		int totalIds = ruleIDs.length();
		StringBuilder notifIDs = new StringBuilder();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
		selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "*"));
        // The whole CorrRuleInfo table is read once, and each ID is then looked up in memory
        // instead of queried one by one.
        DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
		for (int index = 0; index < totalIds; index++) {
			Row corrRuleRow = dobj.getRow("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleIDs.getLong(index), 0));
			// Stops at the first system-generated rule. The result then carries only
			// isDefault=true, without hasCustomFields or exportUrl.
			if ((boolean) corrRuleRow.get("IS_SYSTEMGENERATED")) {
				isDefaultRule = true;
				break;
			}
			CorrNFProfile profile = null;
			profile = CorrNFProfileHandler.getNotificationProfile(ruleIDs.getLong(index));
			// Rules without a notification profile add nothing to selIds.
			if(profile != null) {
				notifIDs.append(profile.getNfID()).append(",");
			}
		}
		resultObject.put("isDefault", isDefaultRule);
		if(!isDefaultRule) {
			resultObject.put("hasCustomFields", checkCorrRuleHasCustomFields(JSONUtil.toLongArray(ruleIDs)));
			// The trailing comma is dropped. For profile IDs 5 and 7 the list becomes
			// "selIds=5,7".
			resultObject.put("exportUrl", "/event/servlet/ExportDownload?selIds="+notifIDs.deleteCharAt(notifIDs.length()-1).toString()+"&exportData=CorrelationRule");
		}
		return resultObject;
	}
	
    public static boolean checkCorrRuleHasCustomFields(Long[] ruleIDs) throws Exception{
        Criteria ruleCriteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleIDs, 8);
        
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("CorrRuleInfo","CorrConfiguredActions",new String[]{"RULE_ID"},new String[]{"RULE_ID"},1));
		selectQuery.addJoin(new Join("CorrConfiguredActions","CorrActionInfo",new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},1));
		selectQuery.addJoin(new Join("CorrConfiguredActions","CorrActionGroups",new String[]{"CONFIG_ID"},new String[]{"ACTION_CONFIG_ID"},1));
		selectQuery.addJoin(new Join("CorrActionGroups","CorrActionConditions",new String[]{"GROUP_ID"},new String[]{"GROUP_ID"},1));
		selectQuery.addJoin(new Join("CorrActionConditions","NoSqlIndexFields",new String[]{"FIELD_ID"},new String[]{"FIELD_ID"},1));
		selectQuery.addJoin(new Join("CorrRuleInfo","CorrTableViewConfig",new String[]{"RULE_ID"},new String[]{"RULE_ID"},1));
		selectQuery.addJoin(new Join("CorrTableViewConfig","CorrActionCondnFields",new String[]{"FIELD_CONFIG_ID"},new String[]{"FIELD_CONFIG_ID"},1));
		selectQuery.setCriteria(ruleCriteria);
        DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
        
        // The checks run in a fixed order and the first custom field found returns true. This one
        // covers fields reached through the action condition joins.
        Iterator fieldItr = dobj.getRows("NoSqlIndexFields", new Criteria(Column.getColumn("NoSqlIndexFields", "IS_SYSTEMGENERATED"), false, 0));
        if(fieldItr.hasNext()){
        	return true;
        }
        
        // The whole field table is loaded once so the lookups in both loops below stay in memory.
        DataObject fieldsDobj = getNoSqlIndexFieldsDobj();
        Iterator actionItr = dobj.getRows("CorrActionInfo", new Criteria(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"), false, 0));
        while(actionItr.hasNext()){
            Row customActionRow = (Row) actionItr.next();
            JSONObject customActionData = getCustomActionInfo((Long) customActionRow.get("ACTION_ID"));
            // Keys named in the criteria of non-system actions are matched by FIELD_INDEX_NAME.
            // Keys with no matching field row are ignored.
            HashSet keys = getKeysFromAlertCriteria(customActionData.optString("ACTION_CRITERIA", null));
            Iterator actionFieldIter = keys.iterator();
            while (actionFieldIter.hasNext()){
                String fieldKey = (String) actionFieldIter.next();
                Criteria fieldCriteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), fieldKey, 0);
                Row fieldRow = fieldsDobj.getRow("NoSqlIndexFields", fieldCriteria);
                if(fieldRow != null && !(Boolean) fieldRow.get("IS_SYSTEMGENERATED")){
                    return true;
                }
            }
        }
        // Last check: condition fields configured on the rules' table views.
        Iterator condFieldItr = dobj.getRows("CorrActionCondnFields");
        while(condFieldItr.hasNext()){
            Row condFieldRow = (Row) condFieldItr.next();
            Criteria fieldCri = new Criteria(Column.getColumn("NoSqlIndexFields","FIELD_ID"), (Long) condFieldRow.get("CONDN_FIELD_ID"), 0);
            Row fieldRow = fieldsDobj.getRow("NoSqlIndexFields", fieldCri);
            if(!(Boolean)fieldRow.get("IS_SYSTEMGENERATED")){
            	return true;
            }
        }
        return false;
    }
    
    public static boolean checkIsAlertProfile(String colName, String value){
    	try {
    		long[] typesToExclude = {-1001L, -1002L, -1003L};
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NotificationType"));
			selectQuery.addSelectColumn(Column.getColumn("NotificationType", "*"));
			Criteria cri = new Criteria(Column.getColumn("NotificationType", colName), value, 0); 
			cri = cri.and(new Criteria(Column.getColumn("NotificationType", "TYPE"),typesToExclude,9));
			selectQuery.setCriteria(cri);
			DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
			if(dobj.isEmpty()) {
				return false;
			}
			return true;
		} catch (Exception ee) {
			// Any failure counts as a match, so a failed lookup reads the same as an existing
			// alert profile.
			return true;
		}
    }
    
    public static void updateCorrelationExportScheduleMETrackerCount(String category, String report, String operation) {
        HashMap<String, String> data = new HashMap<>();
        data.put("REPORT_CATEGORY", category);
        data.put("REPORT_NAME", report);
        data.put("OPERATION_TYPE", operation);
        // Adds to the COUNT column for this category, report and operation combination.
        METrackerUtil.getInstance().updateCount(data, "METrackerCorrelationExportScheduleReports", "COUNT");
    }
    
	public static String getCorrelationMailBody(String exportName) {
		ProductBundle instance = ProductBundle.getInstance();
		// The body is the localized label, ": ", the export name and a newline.
		StringBuilder mailBody = new StringBuilder(instance.getString("ela.exportmail.body.rule_name"));
		mailBody.append(": ").append(exportName).append("\n");
		return mailBody.toString();
	}

    public static boolean hasCorrReportViewAccess(UserAccessResource accessResource) {
		try {
			return accessResource.isValidAction("VIEW_CORRELATION_REPORTS");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to check corr report access for user {0}", accessResource.getUserID());
			return false;
		}
    }

    public static boolean hasCorrReportViewAccess(Long userId) {
		try {
			return hasCorrReportViewAccess(UserAccessResource.getUserAccessResource(userId));
		} catch (BaseStatusCode baseStatusCode) {
			LOGGER.log(Level.WARNING, "Unable to check corr report access for user {0}", userId);
			return false;
		}
    }
    
    public static List<String> getFieldListForRule (Criteria criteria) {
    	List<String> fieldList = new ArrayList<String>();
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
    		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
    		selectQuery.addJoin(new Join("CorrRuleInfo", "CorrConfiguredActions", new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, 2));
    		selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionCondnFields", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 2));
    		selectQuery.addJoin(new Join("CorrActionCondnFields", "NoSqlIndexFields", new String[] {"CONDN_FIELD_ID"}, new String[] {"FIELD_ID"}, 2));
    		// A null criteria leaves the query unfiltered, returning fields for all rules.
    		if(criteria != null) {
    			selectQuery.setCriteria(criteria);
    		}
    		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
    		if(!dataObject.isEmpty()) {
    			Iterator it = dataObject.getRows("NoSqlIndexFields");
    			while(it.hasNext()) {
    				Row row = (Row) it.next();
    				fieldList.add(row.get("FIELD_INDEX_NAME").toString());
    			}
    		}
    	} catch (DataAccessException e) {
    		// A database failure yields an empty list, which looks the same as a rule with no
    		// condition fields.
    		LOGGER.log(Level.INFO, "Unable to get field list. "+e.getMessage());
    	}
    	return fieldList;
    }
    
	public static boolean isAdminOrOwner(Long userId, Long ruleId) {
		// Administrators pass without the ownership query.
		return TechnicianUtil.isAdministrator(userId) || isOwner(userId, ruleId);
	}
	
	public static boolean isOwner(Long userId, Long ruleId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "AUTHOR"), userId, 0)
					.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleId, 0));
			DataObject dataObject = PersistenceDBUtil.getPersistence().get("CorrRuleInfo", criteria);
			// True only when the rule exists and its AUTHOR is this user. A database error returns
			// false.
			return !dataObject.isEmpty();
		} catch (DataAccessException baseStatusCode) {
			LOGGER.log(Level.WARNING, "Unable to check ownership of {0} for ruleId {1}", new Object[]{userId, ruleId});
			return false;
		}
	}
	
	public static List<Long> getRuleListForField (String fieldName) {
		List<Long> correlationRuleList = new ArrayList<Long>();
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join("CorrRuleInfo", "CorrConfiguredActions", new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, 2));
		selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionCondnFields", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 2));
		selectQuery.addJoin(new Join("CorrActionCondnFields", "NoSqlIndexFields", new String[] {"CONDN_FIELD_ID"}, new String[] {"FIELD_ID"}, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), fieldName, 0));
		try {
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("CorrRuleInfo");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					correlationRuleList.add(Long.parseLong(row.get("RULE_ID").toString()));
				}

			}
		}catch(DataAccessException dae) {
			LOGGER.log(Level.INFO, "Error occurred while getting rule list for field");
			dae.printStackTrace();
		}
    	return correlationRuleList;
    }
	
	public static JSONObject getAllFields(JSONObject reqJsonObject, ResponseBuilder responseBuilder, Boolean forSummaryReport) throws Exception {
		ProductBundle i18n = ProductBundle.getInstance();
		FieldRepository fr = FieldRepository.get_instance();
		JSONArray groups = new JSONArray(), options = null;
		JSONObject eachgroup = null;
		eachgroup = new JSONObject();
		eachgroup.put("value", i18n.getString("reports.addreport.allfields"));
		eachgroup.put("title", i18n.getString("reports.addreport.allfields"));
		options = new JSONArray();
		List <String> allFields = new ArrayList<String>();
		JSONObject eachoption = null;
		List<?> fieldsList = fr.getAllIndexedFields();
		Map<String,String> nameToDisplayNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
		for(int j = 0; j < fieldsList.size(); j++) {
			String field = (String) fieldsList.get(j);
			// Summary reports leave out MESSAGE and RAWLOG, other reports leave out TIME, HOSTID
			// and DEVICENAME, and LDIST_ fields are always left out. forSummaryReport must not be
			// null because it is unboxed here.
			if((forSummaryReport && (field.equals("MESSAGE") || field.equals("RAWLOG"))) || (!forSummaryReport && (field.equals("TIME") || field.equals("HOSTID") || field.equals("DEVICENAME"))) || field.startsWith("LDIST_")) {
				continue;
			}
			// Repeated names are dropped, keeping the first occurrence and its order.
			if(allFields.contains(field)) {
				continue;
			} else {
				allFields.add(field);
			}
			eachoption = new JSONObject();
			eachoption.put("id", field);
			// A custom display name wins; otherwise the bundle string keyed by the field name is
			// used.
			eachoption.put("title", nameToDisplayNameMap.getOrDefault(field, i18n.getString(field)));
			options.put(eachoption);
		}
		eachgroup.put("options", options);
		// The result always holds exactly one group, listing all the fields.
		groups.put(eachgroup);
		JSONObject criteriaFields = new JSONObject();
		criteriaFields.put("groups", groups);
		return criteriaFields;
	}
	
	public static JSONObject getThresholdView(JSONArray historyDetails, JSONObject alertDetails) {
		JSONObject correlationData = new JSONObject();
		JSONArray events = new JSONArray();
		ProductBundle productBundle = ProductBundle.getInstance();
		for(int i =0;i < historyDetails.length();i++)
		{
			JSONObject processedData = new JSONObject();
			processedData.put("time", historyDetails.getJSONObject(i).optString("TIME"));
			processedData.put("title", historyDetails.getJSONObject(i).optString("ACTION_NAME"));
			processedData.put("message", historyDetails.getJSONObject(i).optString("DISPLAY_TEXT"));
			// alertId is the entry's position in historyDetails, not a stored identifier.
			processedData.put("alertId", i);
			// Every entry must carry a COMPLETE_DATA array. Each NAME in it is shown through the
			// resource bundle.
			JSONArray completeData = historyDetails.getJSONObject(i).optJSONArray("COMPLETE_DATA");
			JSONArray alertData = new JSONArray();
			for(int j=0;j < completeData.length();j++)
			{
				alertData.put(new JSONObject().put("key", productBundle.getString(completeData.getJSONObject(j).optString("NAME"))).put("value",completeData.getJSONObject(j).optString("VALUE")));
			}
			processedData.put("alertData", new JSONObject().put("ALERT_DETAILS", alertData ));
			events.put(processedData);
		}
		// Times come from the first and last entries, so history is expected in time order and
		// must hold at least one entry.
		correlationData.put("START_TIME", events.getJSONObject(0).getString("time"));
		correlationData.put("END_TIME", events.getJSONObject(events.length()-1).getString("time"));
		correlationData.put("ALERT_SEVERITY", alertDetails.optString("ALERT_SEVERITY"));
		correlationData.put("ALERT_SEVERITY_ICON", alertDetails.optString("ALERT_SEVERITY_ICON"));
		correlationData.put("ALERT_STATUS", alertDetails.optString("ALERT_STATUS"));
		correlationData.put("THRESHOLD_DATA", events);
		return correlationData;
	}
	
	public static void getcustomStructure(String displayname, JSONObject request) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "DISPLAY_NAME"), displayname, 0));
	 	selectQuery.addSelectColumn(Column.getColumn(null, "*"));
	 	DataObject tableDoj;
	 	JSONObject custom_structure=new JSONObject();
	 	try {
	 		tableDoj = PersistenceDBUtil.getPersistence().get(selectQuery);
	 		if (!tableDoj.isEmpty()) {
			 	Iterator itr=tableDoj.getRows("ActivityRuleProviders");
		 		// Only the first provider with this display name is used.
		 		if(itr.hasNext())
		 		{
			        Row row = (Row) itr.next();
			        request.put("PROVIDER_ID",row.get("PROVIDER_ID"));
			        custom_structure.put("REQUEST_PARAMS",new JSONObject().put("PROVIDER_ID",row.get("PROVIDER_ID")));
			        // For provider 12 this gives "Table:204_Rule:12_FIELD_1".
			        custom_structure.put("UNIQUE_ID","Table"+":"+"204_Rule:"+row.get("PROVIDER_ID")+"_"+"FIELD_1");
		 		}
	 			}
	 		// CUSTOM_STRUCTURE is set even when no provider matches, as an empty object. After a
	 		// database error it is not set at all.
	 		request.put("CUSTOM_STRUCTURE",custom_structure);
	 		
	 	}catch(DataAccessException e ){
	 		LOGGER.log(Level.INFO, "Error occurred while getting provider id for tableuniqueidentifier");
	 	}	 	
	}
	
	public static JSONArray getCorrelationRulesContainsOperation(Object[] operations) throws DataAccessException {
		JSONArray correlationRules = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
		selectQuery.addJoin(new Join("CorrRuleInfo", "CorrConfiguredActions", new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, 2));
		selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionGroups", new String[] {"CONFIG_ID"}, new String[] {"ACTION_CONFIG_ID"}, 2));
		selectQuery.addJoin(new Join("CorrActionGroups", "CorrActionConditions", new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, 2));
		selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));

		Criteria criteria = new Criteria(Column.getColumn("CorrActionConditions", "OPERATION"), operations, 8);
		// Only enabled rules are returned.
		criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "STATUS"), CorrelationStatus.ENABLE.getValue(), 0));
		selectQuery.setCriteria(criteria);

		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		// Returns null, not an empty array, when no enabled rule uses any of the operations.
		if(!dataObject.isEmpty()) {
			correlationRules = new JSONArray();
			Iterator ruleInfos = dataObject.getRows("CorrRuleInfo");
			while(ruleInfos.hasNext()) {
				Row ruleInfo = (Row) ruleInfos.next();
				correlationRules.put(ruleInfo.get("RULE_ID"));
			}
		}
		return correlationRules;
	}
}
