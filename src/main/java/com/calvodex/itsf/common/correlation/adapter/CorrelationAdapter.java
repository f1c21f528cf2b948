/*
 * Serves as the base for correlation adapters: it builds JSON for client-side toolbar and field
 * pickers, records which user a rule's report belongs to, and resolves the rule IDs a user should
 * see. Subclasses must supply left pane data, action validation, the custom rule and action
 * category IDs, and export tracker updates. Several hooks (rule validation, help URL, new-rule
 * enabling, disabled action categories) have default results that subclasses may override.
 * getAllFields relies on getIntegerTypeValue to turn each field's type names into numbers, and
 * database reads go through DBHandler's persistence object.
 */
package com.calvodex.itsf.common.correlation.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldHandler;
import com.calvodex.itsf.common.correlation.constants.CorrelationConstants;
import com.calvodex.itsf.common.correlation.util.CorrelationUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class CorrelationAdapter {

	/**
	 * Public and static, so subclasses that use it log under this class's name rather than their
	 * own.
	 */
	public static final Logger LOGGER = Logger.getLogger(CorrelationAdapter.class.getName());

	/*
	 *  ** CLIENT SIDE COMPONENTS DATA **
	 *
	 */
	public JSONObject getToolbarData(CorrelationConstants.TYPE ruleType, Long generatedCount) {
		// Paths are appended in a fixed order: the date wrapper always, then for any type other
		// than RECENT the export wrapper when at least one report was generated, then the schedule
		// wrapper. A non-RECENT type with generatedCount 0 yields date and schedule only; RECENT
		// yields date only.
		JSONObject toolbarData = new JSONObject();
		try {
			JSONArray toolbarComponents = new JSONArray();
			toolbarComponents.put("correlation/toolbar-components/date-wrapper");
			if (ruleType != CorrelationConstants.TYPE.RECENT) {
				// generatedCount is unboxed here, so it must be non-null for non-RECENT types; a
				// null throws NullPointerException, which the JSONException handler does not
				// catch. For RECENT it is never read.
				if (generatedCount > 0) {
					toolbarComponents.put("correlation/toolbar-components/reportexport-wrapper");
				}
				toolbarComponents.put("correlation/toolbar-components/schedulereport-wrapper");
			}
			toolbarData.put("TOOLBAR_COMPONENTS", toolbarComponents);
		} catch (JSONException ex) {
			LOGGER.info("Unable to construct toolbar data");
		}
		return toolbarData;
	}

	public abstract JSONObject getLeftPaneData(ClientRequestHandler requestHandler) throws Exception;

	public JSONObject getAllFields() {
		try {
			LogtypeFieldHandler logtypeFieldHndlr = new LogtypeFieldHandler();
			List fieldDetails = logtypeFieldHndlr.getAllFieldDetails();
			// The result nests every field as an option of a single group whose value and title
			// are empty strings: {groups:[{value:"",title:"",options:[...]}]}; an empty field list
			// gives an empty options array.
			JSONObject allFieldDetails = new JSONObject();
			JSONArray groups = new JSONArray();
			JSONArray field = new JSONArray();
			JSONObject fieldObj = new JSONObject();
			fieldObj.put("value","");
			fieldObj.put("title","");
			JSONArray groupOption = new JSONArray();
			for (int i = 0; i < fieldDetails.size(); i++) {
				Field f1 = (Field) fieldDetails.get(i);
				field.put(f1.getName());

				JSONObject groupProperties = new JSONObject();
				groupProperties.put("id", f1.getName());
				groupProperties.put("value", f1.getName());
				try {
					// Titles come from the I18N bundle keyed by field name; a missing key falls
					// back to the raw name instead of failing the whole list.
					groupProperties.put("title", I18N.getInstance().getBundle().getString(f1.getName()));
				} catch (MissingResourceException ex) {
					groupProperties.put("title", f1.getName());
				}
				// A null type name would throw inside the switch of getIntegerTypeValue and reach
				// the outer catch, so the whole method would return null.
				groupProperties.put("type", getIntegerTypeValue(f1.getEsType()));
				groupProperties.put("runTimeType",getIntegerTypeValue(f1.getRunTimeType()));
				groupProperties.put("valueOptions",f1.getOptions());
				groupOption.put(groupProperties);
			}
			fieldObj.put("options",groupOption);
			groups.put(fieldObj);
			allFieldDetails.put("groups", groups);
			return allFieldDetails;

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to get ALl Fields : ", e);
			return null;
		}
	}
    
    /**
     * Maps a type name to a code by exact, case-sensitive match: Select gives 103, Number 101, and
     * any other value, e.g. select or Text, gives 102.
     */
    private int getIntegerTypeValue(String type){
        int typeValue;
        switch (type) {
            case "Select":
                typeValue=103;
                break;
            case "Number":
                typeValue = 101;
                break;
            default:
                typeValue = 102;
                break;
        }
        return typeValue;
    }

	/*
	 *  ** RULE INITIALIZATION SERVICE - RULE CONFIGURATION **
	 *
	 */
	public JSONObject validateCorrRules(JSONArray ruleInfo) throws Exception {
		// The default returns no validation result; subclasses that validate rules override it.
		return null;
	}

	public abstract boolean isValidAction(Long aid, String userAppAuthID) throws Exception;

	public void addUserMappingForReport(DataObject dataObject, Long createdAID, Object ruleID) {
		try {
			// The helper runs before the mapping row is built; if it throws DataAccessException,
			// the row is never added and the failure is only logged.
			CorrelationUtil.handleInitialUserReportData(null, createdAID);
			Row reportUser= new Row("CorrelationReportToUserMapping");
			reportUser.set("RULE_ID",ruleID);
			reportUser.set("USER_ID",createdAID);
			// The row only joins the caller's DataObject; this method writes nothing itself, so
			// the caller must persist it.
			dataObject.addRow(reportUser);
		}catch(DataAccessException exp){
			LOGGER.log(Level.INFO,"Unable to exclude User Id for the rules");
		}

	}

	/**
	 * The default lets new rules be enabled; subclasses can override it to refuse.
	 */
	public boolean canEnableNewRule() throws Exception {
		return true;
	}

	public abstract long getCorrelationCustomRuleCategoryID() throws Exception;

	public abstract long getCorrelationCustomActionCategoryID() throws Exception;

	public String[] getUserSpecificRules(Long currentUserIDValue){
		try {
			// A null user yields null, while any failure below yields an empty array; callers must
			// tell the two apart.
			if(currentUserIDValue==null){
				return null;
			}
			Criteria uidCri = new Criteria(new Column("CorrelationReportToUserMapping", "USER_ID"),currentUserIDValue, 0);

			Set<String> selectedRules =  new HashSet<>();
			DataObject dObj = DBHandler.getPersistenceObject().get("CorrelationReportToUserMapping",uidCri);

			int selectedRulesList = dObj.size("CorrelationReportToUserMapping");
			// A user with no mapping rows falls back to every rule flagged IS_SYSTEMGENERATED
			// true.
			if(selectedRulesList <= 0) {

				DataObject dataObject = DBHandler.getPersistenceObject().get("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED"), true, 0));
				Iterator<?> itr = dataObject.getRows("CorrRuleInfo");
				while (itr.hasNext()) {

					Row itrr = (Row) itr.next();
					selectedRules.add(itrr.get("RULE_ID").toString());
				}
			}else {
				Iterator<Row> itr = (Iterator) dObj.getRows("CorrelationReportToUserMapping");
				while(itr.hasNext()) {
					Row itrr = (Row)itr.next();
					selectedRules.add(itrr.get("RULE_ID").toString());
				}
			}
			// IDs are collected as strings in a HashSet, so duplicates collapse and order is
			// unspecified; mappings for rules 5, 7 and 5 give {"5","7"} in any order.
			return selectedRules.toArray(new String[selectedRules.size()]);
		}catch(Exception exp){
			LOGGER.log(Level.SEVERE,"Unable to get the rules excluded for the user");
			return new String[0];
		}
	}

	public JSONObject getRuleConditionHelpURL(ClientRequestHandler requestHandler) throws Exception {
		// The default supplies no help URL.
		return null;
	}

	public abstract void updateCorrelationExportScheduleTrackerCount(String trackID, String trackName, String filePath);

	public String[] getDisabledActionCategories() {

		// The default disables no action categories.
		return new String[0];
	}
}
