package com.calvodex.ela.server.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.onpremise.export.schedule.ClientTableExportScheduleHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.export.utils.TableExportUtil;
import com.calvodex.ela.server.common.schedule.export.CorrelationExportSchedule;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.util.JSONUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Helpers for correlation rule names, report exports, export schedules and the action and field lists
// of correlation rules.
public class CorrelationUtil {
	
	 /**
	  * System-generated rules store a bundle key as RULE_DISPLAY_NAME, which is resolved through
	  * ProductBundle. Other rules return the stored name as is.
	  */
	 public static String getRuleName(Long ruleID) throws DataAccessException {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
			selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0));
			Row row = PersistenceDBUtil.getPersistence().get(selectQuery).getRow("CorrRuleInfo");
			String displayName = (String) row.get("RULE_DISPLAY_NAME");
			if ((Boolean) row.get("IS_SYSTEMGENERATED")) {
				displayName = ProductBundle.getInstance().getString(displayName);
			}
			return displayName ;
	   }

	  public static void raiseReportExportRequest(JSONObject request, String format) throws BaseStatusCode {
            try {
                String category = null;
                String displayName = null;
                // RULE_ID takes precedence over PROVIDER_ID. With neither present, the export
                // still runs with a null display name and category.
                if (request.has("RULE_ID")) {									  
                    displayName = CorrelationUtil.getRuleName(request.getLong("RULE_ID"));
					category = "Correlation";
                }
                else if(request.has("PROVIDER_ID")) {
                    displayName = ActivityUtil.getActivityNameForRequest(request);
					category = "ActivityMonitoring";
                }
                // Marks the request as an on-demand export; the caller's request object itself is
                // changed.
                request.put("IS_SCHEDULED", false);
                String operation;
                // Format matching is exact and case-sensitive. A null format throws
                // NullPointerException from the switch, which the catch below does not convert.
                switch (format) {
                    case "CSV":
                        TableExportUtil.exportToCSV(displayName, request);
                        operation="Export_CSV";
                        break;
                    case "PDF":
                        TableExportUtil.exportToPDF(displayName, request);
                        operation="Export_PDF";
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
				// Reached only after the export call returned, so an export call that throws is
				// not counted.
				updateCorrelationExportScheduleMETrackerCount(category,displayName,operation);
            } catch (JSONException | DataAccessException e) {
                e.printStackTrace();
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }

    public static Long addUpdateSchedule(JSONObject request, Long userID, Locale locale) throws Exception {
        try {
            Long ruleID = null;
            // optString yields null when OPERATION is absent, so the equals call throws and the
            // request ends as status 7429. Only CREATE reads RULE_ID; any other operation passes a
            // null rule ID.
            if (request.optString("OPERATION", null).equals("CREATE")) {
                ruleID = request.getLong("RULE_ID");
            }
            String exportHandlerClass = CorrelationExportSchedule.class.getCanonicalName();
            request.put("TABLE_NAME", "CORRELATION_HISTORY");
            // Rule type 1 selects the correlation-rule path in configureSchedule.
            return configureSchedule(request, userID, 1, ruleID, exportHandlerClass, locale);
        }
        catch (BaseStatusCode statusCode){
            statusCode.printStackTrace();
            throw statusCode;
        }
        catch (JSONException je) {
            je.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        catch (Exception dae) {
            dae.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7429);
        }

    }
    public static Long configureSchedule(JSONObject request, Long userID, Integer ruleType, Long ruleID, String exportHandlerClass, Locale locale) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Set before either branch so the schedule handler always receives the export handler
        // class.
        request.put("SCHEDULE_CLASS", exportHandlerClass);
        Long exportID;
        if (request.optString("OPERATION", null).equals("CREATE")) {
            String ruleName;
            String defaultSubject;
            if (ruleType.intValue() == 1){
                ruleName = getRuleName(ruleID);
                defaultSubject = ProductBundle.getInstance().getString(locale,"ela.schedule.defaultCorrMailSubject");
            } else {
                ruleName = ActivityUtil.getProviderName(request.getLong("PROVIDER_ID"));
                defaultSubject = ProductBundle.getInstance().getString(locale,"ela.schedule.defaultActivityMailSubject");
            }

            // A missing or empty subject becomes "<localized default> : <name>", for example
            // "<default subject> : Rule A" for a rule named Rule A.
            if (request.optString("EMAIL_SUBJECT", "").isEmpty()) {
                request.put("EMAIL_SUBJECT", defaultSubject + " : " + ruleName);
            }
            ClientTableExportScheduleHandler.addOrUpdateSchedule(userID, request, locale, responseBuilder);

            if (responseBuilder.getResponseJson() == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            // The link between the new EXPORT_ID and RULE_ID is written only after the handler has
            // assigned the ID, and only on creation. The update branch writes no row.
            Row row = new Row("CorrScheduledReports");
            exportID = responseBuilder.getResponseJson().getJSONObject("response").getLong("EXPORT_ID");
            row.set("EXPORT_ID", exportID);
            row.set("RULE_ID", ruleID);
            DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();
            dataObject.addRow(row);
            PersistenceDBUtil.getPersistence().add(dataObject);
			
			// The operation reads "Schedule_PDF" for FORMAT PDF. A missing FORMAT gives
			// "Schedule_null".
			updateCorrelationExportScheduleMETrackerCount(((ruleType.intValue() == 1)?"Correlation":"ActivityMonitoring"),ruleName,"Schedule_"+(request.optString("FORMAT", null)));
			
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.ADD,
                    "AUDIT_ADD_SCHEDULE", request.optString("SCHEDULE_DISPLAY_NAME", null),
                    "ads.technician_audit.success.message").commitEntry();
        }
        else {
            ClientTableExportScheduleHandler.addOrUpdateSchedule(userID, request, locale, responseBuilder);
            exportID = responseBuilder.getResponseJson().getJSONObject("response").getLong("EXPORT_ID");
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.UPDATE,
                    "AUDIT_UPDATE_SCHEDULE", request.optString("SCHEDULE_DISPLAY_NAME", null),
                    "ads.technician_audit.success.message").commitEntry();
        }
        return exportID;
    }
    public static void removeSchedulesForRule(Long ruleID) throws BaseStatusCode {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CorrScheduledReports","RULE_ID"), ruleID, 0);
            DataObject dobj = PersistenceDBUtil.getPersistence().get("CorrScheduledReports",criteria);
			
			// Every schedule linked to the rule is gathered and deleted in one call as the default
			// admin user, whoever created it. With no linked rows, an empty EXPORT_IDS array is
			// still sent.
			Iterator iter = dobj.getRows("CorrScheduledReports");
			JSONArray exportIDs=new JSONArray();
			
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				exportIDs.put(row.get("EXPORT_ID"));
			}
			
			ResponseBuilder responseBuilder = new ResponseBuilder();
			JSONObject request=new JSONObject();
			request.put("EXPORT_IDS",exportIDs);
			ClientTableExportScheduleHandler.deleteSchedule(TechnicianUtil.getDefaultAdminUserID(), request,responseBuilder);
        } catch (DataAccessException | JSONException | BaseStatusCode dae) {
            // Failures from the delete handler are reported as 7427, the same as lookup failures.
            dae.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Returns one name per matching configuration row; IDs with no row add nothing. A missing
     * EXPORT_IDS array throws JSONException.
     */
    public static java.util.ArrayList<String> getScheduleNameForExportID(JSONObject reqJSONObject) throws Exception {
        java.lang.Long[] exportIDs = JSONUtil.toLongArray(reqJSONObject.getJSONArray("EXPORT_IDS"));
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ExportScheduleConfigurations"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ExportScheduleConfigurations","*"));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ExportScheduleConfigurations","EXPORT_ID"), exportIDs, 8));
        com.adventnet.persistence.DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
        java.util.ArrayList<String> ScheduleName = new java.util.ArrayList<>();
		java.util.Iterator iter = dobj.getRows("ExportScheduleConfigurations");
        while(iter.hasNext()){
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) iter.next();
				ScheduleName.add((String)row.get("SCHEDULE_DISPLAY_NAME"));
        }
		return ScheduleName;
    }
    /**
     * Reads only rows already held in fieldConditionDobj, which must contain the CorrActionInfo,
     * CorrActionCondnFields, NoSqlIndexFields and NoSqlIndexCriteria rows involved. Any failure,
     * including a missing row, yields false, so absent configuration rejects the operation.
     */
    public static boolean isValidOperation(DataObject fieldConditionDobj,int type,int operation,long fieldID, Long actionID)
    {
        try { 
                Row actionRow = fieldConditionDobj.getRow("CorrActionInfo",new Criteria(Column.getColumn("CorrActionInfo", "ACTION_ID"), actionID, 0));            
                Criteria criteria = null;
                boolean specialCondition = true;
                
                // System-generated actions take the special-comparison permission from their
                // per-field setting, where shared or unique allowed is enough. Other actions take
                // it from the field's CUSTOM_COMPARISON_ALLOWED.
                if ((boolean)actionRow.get("IS_SYSTEMGENERATED")) {
                    criteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"),actionID, 0).and(new Criteria(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"),fieldID,0));
                    Row row = fieldConditionDobj.getRow("CorrActionCondnFields",criteria);
                    specialCondition = (boolean) row.get("SHAREDACTION_ALLOWED") || (boolean) row.get("UNIQUEACTION_ALLOWED");
                }
                else {
                    criteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"),fieldID,0);
                    Row row = fieldConditionDobj.getRow("NoSqlIndexFields",criteria);
                    specialCondition = (boolean) row.get("CUSTOM_COMPARISON_ALLOWED");
                }

                // Operations above 100 need a field or action that allows special comparisons
                if(operation > 100 && specialCondition == false) {
                    return false;
                }
                                
                criteria = new Criteria(Column.getColumn("NoSqlIndexCriteriaFields", "FIELD_ID"),fieldID,0);
                Iterator<?> constantItr = fieldConditionDobj.getRows("NoSqlIndexCriteria",criteria); 
                
                // Even when the special check passes, the pair of type and operation must match a
                // criteria row for this field. No match means false.
                while(constantItr.hasNext()) {
                    Row constant = (Row) constantItr.next();
                    // Calling toString before parsing accepts the column value whether it is
                    // stored as a number or as text.
                    int oprationCheck = Integer.parseInt(constant.get("OPERATION").toString());
                    int typeCheck = Integer.parseInt(constant.get("TYPE").toString());
                    if(typeCheck == type && oprationCheck == operation) {
                        return true;
                   }
                }
                return false;
        } catch(Exception exp) {
            exp.printStackTrace();
            return false;
        
        }
    }

    public static JSONArray getCorrelationActionsAndFieldsList(Long notifId,Locale locale, boolean excludeMessage) throws BaseStatusCode {
		JSONArray actionsFieldsInfo = new JSONArray();
		ProductBundle rb = ProductBundle.getInstance() ;
		try {
			// Only the rule tables are filtered by notification. CorrActionCondnFields and
			// NoSqlIndexFields are merged in whole, so every field lookup below runs against this
			// in-memory object without further queries.
			List<String> tableList = Arrays.asList(new String[]{"CorrNotificationMapping","CorrRuleInfo","CorrConfiguredActions","CorrActionInfo"});
			Criteria notifCriteria = new Criteria(Column.getColumn("CorrNotificationMapping", "NOTIFID"),notifId,0);
			com.adventnet.persistence.DataObject dobj = PersistenceDBUtil.getPersistence().get(tableList,notifCriteria);
			dobj.merge(PersistenceDBUtil.getPersistence().get("CorrActionCondnFields",(Criteria)null));
			dobj.merge(PersistenceDBUtil.getPersistence().get("NoSqlIndexFields",(Criteria)null));
			
			if(dobj != null) {
				// Actions are numbered from 1 in CONFIG_ORDER. The second configured action
				// therefore gets the tooltip "<Action label> 2 : <name>" and ACTION_INDEX 2 on
				// each of its fields.
				SortColumn sortByConfigOrder = new SortColumn("CorrConfiguredActions", "CONFIG_ORDER", true);
				dobj.sortRows("CorrConfiguredActions", new SortColumn[] {sortByConfigOrder});
				
				SortColumn sortByFieldID= new SortColumn("CorrActionCondnFields","CONDN_FIELD_ID", true);
				dobj.sortRows("CorrActionCondnFields", new SortColumn[] {sortByFieldID});
				
				Iterator<?> configActionItr = dobj.getRows("CorrConfiguredActions");
				int i=1;
				while(configActionItr.hasNext()) {
					Row configActionRow = (Row) configActionItr.next();
					Row actionInfo = dobj.getRow("CorrActionInfo",configActionRow);
					JSONObject action = new JSONObject();
					action.put("ACTION_CONFIG_ID", (Long) configActionRow.get("CONFIG_ID"));
					String description = ((actionInfo.get("DESCRIPTION") == null) ? (String) actionInfo.get("DISPLAY_NAME") : (String) actionInfo.get("DESCRIPTION")) ;
					action.put("NAME", rb.getString(locale, description));
					action.put("HASCHILD", true);
					action.put("TOOLTIP", (rb.getString(locale,"Action"))+" "+i+" : "+(action.optString("NAME", null)));
					Iterator fieldIterator = null; 
					String fieldColumnName = "CONDN_FIELD_ID";
					
					Boolean isCustomAction = (Boolean) actionInfo.get("IS_SYSTEMGENERATED");
					// The flag holds IS_SYSTEMGENERATED. When true, the action offers only its own
					// condition fields from CorrActionCondnFields. When false, every
					// NoSqlIndexFields row is offered and FIELD_ID is read instead of
					// CONDN_FIELD_ID.
					if(isCustomAction) {
						Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), (Long)configActionRow.get("ACTION_ID"), 0);
						fieldIterator = dobj.getRows("CorrActionCondnFields", actionCriteria);
					}
					else {
						fieldIterator = dobj.getRows("NoSqlIndexFields");
						fieldColumnName = "FIELD_ID";
					}
						
					JSONArray fields = new JSONArray();
					
					while(fieldIterator.hasNext()) {
						Row fieldRow = (Row) fieldIterator.next();
						JSONObject field = new JSONObject();
						field.put("ACTION_CONFIG_ID", configActionRow.get("CONFIG_ID"));
						field.put("ACTION_INDEX", i);
						field.put("FIELD_ID", fieldRow.get(fieldColumnName));
						if(isCustomAction) {
							// Condition rows carry only the field ID, so the row is swapped for
							// its NoSqlIndexFields row to reach the index and display names.
							Criteria fieldCrit = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), fieldRow.get("CONDN_FIELD_ID"), 0 );
							fieldRow = dobj.getRow("NoSqlIndexFields",fieldCrit);
						}
						
						// MESSAGE is dropped after ID values were already set, but the object is
						// discarded, so an excluded field leaves no entry in the list.
						if(fieldRow.get("FIELD_INDEX_NAME").toString().equals("MESSAGE") && excludeMessage ){
							continue;
						}

						field.put("FIELD_INDEX_NAME", fieldRow.get("FIELD_INDEX_NAME"));
						field.put("NAME", rb.getString(locale, fieldRow.get("FIELD_DISPLAY_NAME").toString()));
						fields.put(field);
					}
					// Three synthetic columns are appended to every action after its real fields.
					// They carry no FIELD_ID or ACTION_CONFIG_ID, and their labels use the bundle
					// lookup without the caller's locale.
					JSONObject actionNameField = new JSONObject();
					actionNameField.put("NAME", rb.getString("DESCRIPTION"));
					actionNameField.put("FIELD_INDEX_NAME", "ACTNDESC");
					actionNameField.put("ACTION_INDEX", i);
					fields.put(actionNameField);

					actionNameField = new JSONObject();
					actionNameField.put("NAME", rb.getString("TIME"));
					actionNameField.put("FIELD_INDEX_NAME", "ACTNTIME");
					actionNameField.put("ACTION_INDEX", i);
					fields.put(actionNameField);

					actionNameField = new JSONObject();
					actionNameField.put("NAME", rb.getString("DATE"));
					actionNameField.put("FIELD_INDEX_NAME", "ACTNDATE");
					actionNameField.put("ACTION_INDEX", i);
					fields.put(actionNameField);
					action.put("LIST", fields);
					actionsFieldsInfo.put(action);
					i++;
				}
			}
			return actionsFieldsInfo;
		}
		catch(Exception exp) {
			exp.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

    
    public static java.util.List<String> getAssociatedFields(Long actionConfigId, String fieldName) throws BaseStatusCode {
		java.util.List<String> associatedFields = new ArrayList<>();
		try {
			com.adventnet.ds.query.SelectQuery selectQuery = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("CorrConfiguredActions"));
			selectQuery.addJoin(new com.adventnet.ds.query.Join("CorrConfiguredActions", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
			selectQuery.addJoin(new com.adventnet.ds.query.Join("CorrActionInfo", "CorrActionCondnFields", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
			selectQuery.addJoin(new com.adventnet.ds.query.Join("CorrActionCondnFields", "NoSqlIndexFields", new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, 2));
			selectQuery.addJoin(new com.adventnet.ds.query.Join("CorrActionCondnFields", "CorrAssociatedFieldsInfo", new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, 2));
			selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("NoSqlIndexFields","*"));
			selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CorrAssociatedFieldsInfo","*"));
			selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CorrConfiguredActions","*"));
			selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CorrActionInfo","*"));
			selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CorrActionCondnFields","*"));
			// Restricts the joined rows to one configured action and the field named fieldName.
			com.adventnet.ds.query.Criteria actionCriteria = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigId, 0);
			actionCriteria = actionCriteria.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), fieldName, 0));
			selectQuery.setCriteria(actionCriteria);
			com.adventnet.persistence.DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
			if(dobj != null) {
				Iterator<?> conditions = dobj.getRows("CorrActionCondnFields");
				while(conditions.hasNext()) {
					Row field = (Row) conditions.next();
					// Each condition field's associated field IDs are mapped to index names. IDs
					// without a NoSqlIndexFields row in the result are skipped.
					Iterator<?> assFieldsIterator = dobj.getRows("CorrAssociatedFieldsInfo", new Criteria(Column.getColumn("CorrAssociatedFieldsInfo", "FIELD_CONFIG_ID"), field.get("FIELD_CONFIG_ID"),0));
					while(assFieldsIterator.hasNext()) {
						Row r = (Row) assFieldsIterator.next();
						Row assField = dobj.getRow("NoSqlIndexFields", new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), r.get("FIELD_ID"), 0));
						if(assField != null) {
							associatedFields.add((String) assField.get("FIELD_INDEX_NAME"));
						}
					}
				}
			}
		} catch(Exception e) {
			// Errors are printed and swallowed, so the caller gets whatever was collected,
			// possibly an empty list.
			e.printStackTrace();
		}
		return associatedFields;
	}
    
    public static JSONArray getActionsAndFields(Long ruleId) {
        JSONArray actionsAndFields = new JSONArray();
        try {
            List<String> tableList = Arrays.asList(new String[] { "CorrRuleInfo", "CorrConfiguredActions", "CorrActionDynamics", "CorrActionInfo", "CorrActionCondnFields", "NoSqlIndexFields" });
            com.adventnet.ds.query.SelectQuery selectQuery = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("CorrRuleInfo"));
            selectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn(null, "*"));

            List<?> joinList = QueryConstructor.getJoins(tableList);
            for(Object join:joinList)
            {
                selectQuery.addJoin((Join) join);
            }
            selectQuery.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleId, 0));
            selectQuery.addSortColumn(new com.adventnet.ds.query.SortColumn(com.adventnet.ds.query.Column.getColumn("CorrConfiguredActions", "CONFIG_ORDER"),true));
            com.adventnet.persistence.DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if(dataObject != null) {
                Iterator<?> actions = dataObject.getRows("CorrConfiguredActions");
                while(actions.hasNext()) {
                    Row action = (Row) actions.next();
                    Row actionInfo = dataObject.getRow("CorrActionInfo", action);
                    Row actionDynamics = dataObject.getRow("CorrActionDynamics", action);
                    JSONObject actn = new JSONObject();
                    actn.put("ACTION_CONFIG_ID", action.get("CONFIG_ID"));
                    actn.put("ACTION_ID", actionInfo.get("ACTION_ID"));
                    if(actionInfo.get("DESCRIPTION") != null)
                    {
                        actn.put("DESCRIPTION", ProductBundle.getInstance().getString((String) actionInfo.get("DESCRIPTION")));
                    }
                    else
                    {
                        actn.put("DESCRIPTION", ProductBundle.getInstance().getString((String) actionInfo.get("DISPLAY_NAME")));
                    }
                    // A null THRESHOLD_HITS is reported as 1.
                    actn.put("HITS", actionDynamics.get("THRESHOLD_HITS") != null ? (Object) actionDynamics.get("THRESHOLD_HITS")  : (Object) Integer.valueOf(1));
                    // Unlike getCorrelationActionsAndFieldsList, only the action's own condition
                    // fields are listed, whatever IS_SYSTEMGENERATED holds.
                    Iterator<?> conditionFields = dataObject.getRows("CorrActionCondnFields",actionInfo);
                    JSONArray fields = new JSONArray();
                    while(conditionFields.hasNext()) {
                        Row conditionField = (Row) conditionFields.next();
                        Row field = dataObject.getRow("NoSqlIndexFields",conditionField);
                        JSONObject fieldObj = new JSONObject();
                        fieldObj.put("NAME", ProductBundle.getInstance().getString(field.get("FIELD_DISPLAY_NAME").toString()));
                        fieldObj.put("FIELD_INDEX_NAME", field.get("FIELD_INDEX_NAME"));
                        fields.put(fieldObj);
                    }
                    actn.put("FIELDS", fields);
                    actionsAndFields.put(actn);
                }
            }
        }
        catch(Exception e) {
            // Errors are printed and swallowed; the caller receives the actions built so far.
            e.printStackTrace();
        }
        return actionsAndFields;
    }
}
