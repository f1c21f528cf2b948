/*
 * Builds the JSON payloads that alert-profile requests need: option lists for creating an alert,
 * the stored settings of one profile for editing, report and compliance choices, and per-log-type
 * field lists with their types and value options. Most methods run persistence queries, translate
 * labels through resource bundles, and either return a JSONObject or JSONArray or hand it to a
 * ResponseBuilder. getDetails calls getEditAlertData for edit requests, which in turn uses
 * getFormatMessagePattern, handleSpecialCharacters and getBlockDataInput. getCustomFields combines
 * getLogTypeMap, logTypeNameVsId, getFormatMessageFields and getSepcialAlertFields, and its field
 * entries are enriched by getFieldTypeAndOptions. The only shared state is the static
 * ProductBundle used for translation.
 */
package com.calvodex.ela.server.common.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.DepartmentUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.EAService;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.nf.incident.workflow.ELAIncidentWFHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.FieldUtils;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.webhook.WebhookTemplate;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.client.adapters.ADSClientIndexTableDataAdapter;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.settings.notification.util.NotificationSettingsUtil;
import com.calvodex.ela.server.compliance.util.ComplianceUtil;
import com.calvodex.ela.server.correlation.notification.CorrelationNotificationHandler;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonDataUtil;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.zoho.za.ela.alerts.AlertUtils;
import com.zoho.za.ela.logsearch.criteria.ConvertToLuceneSyntax;
import com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertProfileDataRetriever {

    /**
     * Shared translator used by getDetails, getEditAlertData and getConfiguredWFTemplateId.
     * getEditAlertData also passes its underlying ResourceBundle, through getBundle(), to
     * getI18NJString, so missing keys fall back to the raw name.
     */
    private static ProductBundle bundle=ProductBundle.getInstance();
    
    /**
     * Key of the field that format-message lists leave out. getFormatMessageFields checks it
     * against both the default columns and the log-type fields when isFormatMsg is true.
     */
    private static final String STATE = "STATE";

    /**
     * Convenience overload that passes isAdmin as false. For the profile access check, the
     * five-argument form looks up administrator status from userID itself.
     */
    public static void getDetails(JSONObject requestJsonObject, ResponseBuilder responseBuilder,Long userID,Locale locale) throws Exception
    {
        getDetails(requestJsonObject, responseBuilder,userID, locale,false);
    }
    
    /**
     * Assembles what is needed to create or edit an alert profile into one JSON response. An edit
     * request first validates access and nests the stored profile under editData, and flags from
     * that data then decide whether AS/400 lists are sent. Requests that come from search add
     * converted criteria and device-group counts. After that come severity names, mail and SMS
     * server settings, workflow templates, hour values, working-hour ranges and mail body choices.
     */
    public static void getDetails(JSONObject requestJsonObject, ResponseBuilder responseBuilder,Long userID,Locale locale,boolean isAdmin) throws Exception
    {
        // Parallel arrays: the message ID at each index pairs with the name at the same index in
        // as400messages, so SI goes with Logons and SV with System Value Changes. Adding to one
        // array without the other shifts every later pair.
        JSONArray as400messageID = new JSONArray();
        as400messageID.put("SI");
        as400messageID.put("EI");
        as400messageID.put("AF");
        as400messageID.put("CA");
        as400messageID.put("CP");
        as400messageID.put("DO");
        as400messageID.put("JS");
        as400messageID.put("OW");
        as400messageID.put("PW");
        as400messageID.put("SV");
        JSONArray as400messages = new JSONArray();
        as400messages.put("Logons");
        as400messages.put("Logoffs");
        as400messages.put("Authorization Failure");
        as400messages.put("Change Authority");
        as400messages.put("Change User Profile");
        as400messages.put("Delete Object");
        as400messages.put("Job Change");
        as400messages.put("Ownership Change");
        as400messages.put("Invalid Password");
        as400messages.put("System Value Changes");
        // The mail format is read once and passed down, so the edit data and the default mail
        // content use the same HTML or plain variant.
        boolean isHTMLFormat=AlertUtil.getAlertMailFormat().equalsIgnoreCase("html");
        boolean isFim = false;
        boolean isAs400 = false;
        boolean fromSearch = false;
        // OPERATION must be present. optString returns null for a missing key, and calling
        // equalsIgnoreCase on that throws NullPointerException. Only get_edit_data, in any letter
        // case, loads a stored profile.
        boolean isEdit = requestJsonObject.optString("OPERATION", null).equalsIgnoreCase("get_edit_data");
        JSONObject returnJson = new JSONObject();
        if(isEdit && requestJsonObject.has("PROFILE") && requestJsonObject.get("PROFILE")!=null)
        {
            // PROFILE is read as text and then parsed, so both a JSON number and a numeric string
            // work. Anything else throws NumberFormatException out of this method.
            Long profileId=Long.parseLong(requestJsonObject.optString("PROFILE"));
            
            // Access is checked before any profile data is read. On failure the response carries
            // only the fixed failure status.
            if(!AlertUtil.validateProfiles(profileId,userID, TechnicianUtil.isAdministrator(userID))){
        		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                return;
            }

            // getEditAlertData adds STATUS_CODE only when the profile has no stored rows. That
            // case is answered with status 1 and the object's remaining MESSAGE entry, and the
            // rest of the option lists is skipped.
            JSONObject editObject = getEditAlertData(profileId,locale,isHTMLFormat);
            if(editObject.has("STATUS_CODE")){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                editObject.remove("STATUS_CODE");
                responseBuilder.setResponse(editObject);
                return;
            }
            // getEditAlertData only ever puts these keys with the value true, so their presence
            // alone is enough to set the flags.
            if(editObject.has("isAS400")) isAs400 = true;
            if(editObject.has("isFim")) isFim = true;
            returnJson.put("editData", editObject);
        }

        // The request's own isFim is used only when the edit data did not already mark the profile
        // as FIM.
        if(requestJsonObject.has("isFim") && !isFim){
            isFim = requestJsonObject.getBoolean("isFim");
        }
        // The AS/400 lists are sent when the request merely has an isAS400 key, whatever its
        // value, or when the edited profile is AS/400. The request's boolean is read only if the
        // edit data did not already set the flag.
        if(requestJsonObject.has("isAS400") || isAs400){
            returnJson.put("as400messageID", as400messageID);
            returnJson.put("as400message", as400messages);
            if(!isAs400){
                isAs400 = requestJsonObject.getBoolean("isAS400");
            }
        }
        if(requestJsonObject.has("isFromSearch")) {
            fromSearch = requestJsonObject.getBoolean("isFromSearch");
            JSONArray hostids = requestJsonObject.has("hostID") ? requestJsonObject.getJSONArray("hostID") : null;
            // The key spelling userCriteraForSearch must match the request as written. The
            // criteria go through three steps in order: alterUserCriteria escapes backslashes and
            // colons, ConvertToLuceneSyntax rewrites the text, and JSONCriteriaHandler produces a
            // JSON string that is parsed into criteriaForSearch. Any failure along the way leaves
            // criteriaForSearch out and puts an empty testSearch instead.
            if(fromSearch && requestJsonObject.has("userCriteraForSearch")) {
                try {
                    String userCriteria = requestJsonObject.optString("userCriteraForSearch", null);
                    if(userCriteria!=null && !userCriteria.isEmpty()) {
                        userCriteria = alterUserCriteria(userCriteria);
                        userCriteria = ConvertToLuceneSyntax.getInstance().convert(userCriteria);
                        JSONCriteriaHandler jsonCritStr = new JSONCriteriaHandler(userCriteria);
                        String critStr = jsonCritStr.getJSONString();
                        returnJson.put("criteriaForSearch", new JSONObject(critStr));
                    }
                } catch (Exception e) {
                    returnJson.put("testSearch", "");
                }
            }
            // Counts the selected devices per device group. For hostID [5, 6, 7], where the first
            // two belong to group 2 and the last to group 3, deviceGroupCount becomes {"2": 2,
            // "3": 1}. A null group ID is counted under the key "null", because String.valueOf
            // turns null into that text.
            if( ! (hostids == null || hostids.length()<=0)) {
                JSONObject countObject = new JSONObject();
                for(int i=0;i<hostids.length();i++){
                    Long groupID = AlertUtil.getGroupIDForDeviceID(hostids.getLong(i));
                    if(countObject.has(String.valueOf(groupID))){
                        int count = countObject.getInt(String.valueOf(groupID));
                        countObject.remove(String.valueOf(groupID));
                        countObject.put(String.valueOf(groupID), count+1);
                    }
                    else{
                        countObject.put(String.valueOf(groupID), 1);
                    }

                }
                returnJson.put("deviceGroupCount", countObject);
            }
        }

        // Order matters here: High, Medium and Low sit at indexes 0, 1 and 2. These are the same
        // numbers that getEditAlertData writes as criticality.
        JSONArray severity=new JSONArray();
        severity.put(bundle.getString("AddAlert.High"));
        severity.put(bundle.getString("AddAlert.Medium"));
        severity.put(bundle.getString("AddAlert.Low"));
        returnJson.put("severityList", severity);
        JSONObject serverSettings=NotificationSettingsUtil.getServerConfigurationSettings();
        // The user's mail ID is offered as the admin address only when it is set and is neither of
        // two fixed addresses. The comparison ignores letter case.
        String mailID = LaUtil.getInstance().getUserMailId(userID);
        
        if(mailID != null && (mailID == null || (!mailID.equalsIgnoreCase("domain@domain.com") && !mailID.equalsIgnoreCase("aaaadmin@vendor.example")))){
            returnJson.put("adminMailID", mailID);
        }
        // Only the mail and sms parts of the server configuration are passed on. get throws
        // JSONException if either key is missing.
        returnJson.put("mail", serverSettings.get("mail"));
        returnJson.put("sms", serverSettings.get("sms"));
        
        // Workflow templates are reduced to title and value pairs. A template without TEMPLATE_ID
        // makes getLong throw.
        JSONArray incidenceWFTemplateList = IMUtil.getTemplateListJSON(userID, new JSONObject(), false, locale);
        JSONArray templateList = new JSONArray();
        for(int i=0; i<incidenceWFTemplateList.length(); i++){
        	JSONObject templateObj = incidenceWFTemplateList.getJSONObject(i);
        	JSONObject temp = new JSONObject();
        	temp.put("title", templateObj.optString("TEMPLATE_NAME",null));
        	temp.put("value", templateObj.getLong("TEMPLATE_ID"));
        	templateList.put(temp);
        }
        returnJson.put("templateList", templateList);
        JSONArray arr = new JSONArray();
        // Hour values 0 to 23, sent under the time key.
        for(int i=0;i<24;i++)
        {
            arr.put(i);
        }

        returnJson.put("time", arr);
        // Working and non-working hours are sent as range strings built by LaUtil.getRanges from
        // the department hour lists.
        String workingHours=LaUtil.getRanges(DepartmentUtil.getWorkHourList());
        String nonWorkingHours=LaUtil.getRanges(DepartmentUtil.getNonWorkHourList());
        JSONObject workingHourDetails=new JSONObject();
        workingHourDetails.put("workingHours", workingHours);
        workingHourDetails.put("nonWorkingHours", nonWorkingHours);
        returnJson.put("workHourDetails", workingHourDetails);
        
        JSONArray body = new JSONArray();
        
        // Each body option pairs a translated label with the raw field key. For example, the
        // bundle text for IENAME becomes the title and IENAME itself the value.
        String[] bodyContent = {"IENAME","MESSAGE","ALERTSEVERITY"};
        for(int i=0;i<bodyContent.length;i++) {
        	JSONObject obj = new JSONObject();
        	obj.put("title", bundle.getString(bodyContent[i]));
        	obj.put("value", (bodyContent[i]));
        	body.put(obj);
        }
        returnJson.put("bodyContent", body);

        returnJson.put("IS_HTML_FORMAT", isHTMLFormat);
        // New alerts get the default mail content here. An edit gets its stored or default content
        // inside editData instead.
        if(!isEdit) {
			returnJson.put("defMailContent", AlertUtil.getDefaultAlertMailContent(null, isHTMLFormat));
		}

        responseBuilder.setResponse(returnJson);
    }

    /**
     * Backslashes must be doubled before colons are escaped; in the other order, the backslash
     * added in front of each colon would be doubled too. For example, a:b\c becomes a\:b\\c.
     * &quot; is turned back into a double quote last, so those quotes are never escaped.
     */
    public static String alterUserCriteria(String userCriteria) {
		if(userCriteria.contains("\\")){
			userCriteria= userCriteria.replace("\\", "\\\\");
		}
		if(userCriteria.contains(":")){
			userCriteria= userCriteria.replace(":", "\\:");
		}
		userCriteria = userCriteria.replace("&quot;","\"");
		return userCriteria;
	}

    /**
     * Builds the choices for report-based and compliance alerts: report categories with their log
     * type keys, report groups per category, indexed fields per named log type, predefined
     * compliance policies with their component groups, and the threshold limit. Any exception is
     * printed and leaves responseBuilder without a response.
     */
    public static void getReportData(JSONObject requestJson, Long userID,
        ResponseBuilder responseBuilder) 
    { 
    
    requestJson.has("isFim");
    ProductBundle i18n=ProductBundle.getInstance();
    try {
 		// QueryConstructor joins the tables in list order. Index 1, ITSAlertVsReportMapping, is
 		// the only entry not marked as a left join below, so the flags array must stay aligned
 		// with this list.
 		List<String> tables = new ArrayList<String>();
 		tables.add("FwReports");
 		tables.add("ITSAlertVsReportMapping");
 		tables.add("FwReportsGroups");
 		tables.add("FwReportsCategories");
 		tables.add("FwReportsModules");
 		tables.add("FwReportsCategoriesToDeviceTypeMapping");
 		Criteria reportCrit = new Criteria(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"), true, 0);
 		reportCrit = reportCrit.and(new Criteria(Column.getColumn("ITSAlertVsReportMapping", "REPORT_TYPE"), "PRE_DEFINED", 0));
        // Boolean.parseBoolean gives false for an unset property. So unless IS_SERVERREPORTS_SHOW
        // reads true in any letter case, the IDs from ELAReportsUtil.getADReportIds are added as a
        // criterion on REPORT_ID. An empty ID list adds nothing.
        if(!(Boolean.parseBoolean(System.getProperty("IS_SERVERREPORTS_SHOW")))) {
			ArrayList<Long> adReportIds=ELAReportsUtil.getADReportIds();
			if(!adReportIds.isEmpty()) {
				reportCrit=reportCrit.and(new Criteria(Column.getColumn("FwReports", "REPORT_ID"),adReportIds.toArray(), 9));
			}
		}
 		boolean[] isLeftJoins = new boolean[tables.size()];
 		Arrays.fill(isLeftJoins, true);
 		isLeftJoins[1] = false;
 		SelectQuery rql = QueryConstructor.get(tables, isLeftJoins, reportCrit);
 		// Sorting by module priority first and then by category priority sets the row order that
 		// the query returns.
 		rql.addSortColumn(new SortColumn(Column.getColumn("FwReportsModules", "PRIORITY"), true));
 		rql.addSortColumn(new SortColumn(Column.getColumn("FwReportsCategories", "PRIORITY"), true));
 		JSONObject obbb = new JSONObject();
 		DataObject dobj = PersistenceDBUtil.getPersistence().get(rql);
        
        JSONArray logTypelist=new JSONArray();
		JSONArray newFields=new JSONArray();
         // Adds one logTypeList entry per report category. The key is the mapped LOG_TYPE, the
         // title is the translated category name and logName is the raw name. The category's
         // report groups go into report under the category ID as a string, so category 12 is
         // stored under "12".
         Iterator it = dobj.getRows("FwReportsCategories");
         while (it.hasNext()) {

                Row formatRow = (Row) it.next();
                String rawLogType=(String)formatRow.get("CATEGORY_NAME");
                Long formatID=(Long)formatRow.get("CATEGORY_ID");
                String logType=i18n.getString(rawLogType);
        		Row logTypeRow= dobj.getRow("FwReportsCategoriesToDeviceTypeMapping", new Criteria(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping","CATEGORY_ID"), (Object) formatID, 0));		
         		String logTypeKey = (String) logTypeRow.get("LOG_TYPE");
                JSONObject logTypeObj=new JSONObject();
                logTypeObj.put("key",logTypeKey);                
                logTypeObj.put("title",logType);
                logTypeObj.put("logName",rawLogType);
                logTypeObj.put("categoryID", formatID);
                logTypelist.put(logTypeObj);
                JSONArray js=new JSONArray();
         		Iterator<?> itt = dobj.getRows("FwReportsGroups",new Criteria(Column.getColumn("FwReportsGroups","CATEGORY_ID"), (Object) formatID, 0));         		
         		while(itt.hasNext()) {
         			Row r = (Row) itt.next();
         			JSONObject groupDetail=new JSONObject();
                    groupDetail.put("GROUP_NAME", r.get("GROUP_NAME"));
                    String repname=(String) r.get("DISPLAY_NAME");
                    groupDetail.put("DISPLAY_NAME", i18n.getString(repname));
                    js.put(groupDetail);
         		}
         		obbb.put(String.valueOf(formatID), js);
         }
        
     // Builds newFields from the field repository. Each entry's key is a log type name, and its
     // value is the first element of the map value, read as the set of indexed fields. Keys that
     // parse as numbers, such as "12", are skipped, and MESSAGE, IENAME and TIME are dropped from
     // each set.
     Map<?, ?> map = FieldRepository.get_instance().getAllTypeVsColsMap();
     Set<?> keys = map.keySet();
     Iterator<?> keysIT = keys.iterator();
     while (keysIT.hasNext()) {
             String rawLogType=(String)keysIT.next();
             if(NumberUtils.isNumber(rawLogType)) {
                 continue;
             }
             JSONObject fieldObj=new JSONObject();            
             List tempList = (ArrayList) map.get(rawLogType);
             fieldObj.put("key",rawLogType);
             LinkedHashSet indexedFieldSet=(LinkedHashSet)tempList.get(0);
             indexedFieldSet.remove("MESSAGE");
             indexedFieldSet.remove("IENAME");
             indexedFieldSet.remove("TIME");
             fieldObj.put("value",new JSONArray(indexedFieldSet));
             newFields.put(fieldObj);
     }

     JSONArray complianceArray = new JSONArray();
     JSONObject complianceReportGroup = new JSONObject();

     ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();

     // Loads the predefined compliance policies together with their layouts and components in one
     // query, sorted by layout name.
     SelectQuery selectQuery1 = ComplianceUtils.getSelectQueryWithAllComplianceTables();
     selectQuery1.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
     selectQuery1.setCriteria(new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true, 0));
     selectQuery1.addSortColumn(new SortColumn(Column.getColumn("ADSLayout", "LAYOUT_NAME"), true));
     selectQuery1.addSelectColumn(Column.getColumn(null, "*"));
     DataObject policyDataObject = CommonUtil.getPersistence().get(selectQuery1);

     Iterator policyIterator = policyDataObject.getRows("CompliancePolicy");
     while (policyIterator.hasNext()) {

         Row policyRow = (Row) policyIterator.next();
         Long layoutID = (Long) policyRow.get("LAYOUT_ID");
         Long policyID = (Long) policyRow.get("POLICY_ID");
         Row layoutRow = policyDataObject.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutID, 0));
         String layoutName = (String) layoutRow.get("LAYOUT_NAME");
         // The layout name is translated before the SecurityEvents test, so the exclusion is
         // compared against the translated text.
         layoutName = resourceBundle.getString(layoutName);

 
         if (!"SecurityEvents".equals(layoutName) ) {
            // Each kept policy becomes one wrapper in complianceList, {option: [{value: policyID,
            // title, disabled: false}]}. Its component names go into complianceReportGroup under
            // the policy ID as a string.
            JSONObject innerObject = new JSONObject();
            innerObject.put("value", policyID);
            innerObject.put("title", layoutName);
            innerObject.put("disabled", false);
            JSONArray innerArray = new JSONArray();
            innerArray.put(innerObject);
            JSONObject outerObject = new JSONObject();
            outerObject.put("option", innerArray);
            complianceArray.put(outerObject);


            JSONArray groupsArray = new JSONArray();
            // getDataObject with the layout row narrows the loaded rows to those linked to this
            // layout, so only its own ADSModuleVsComponent rows are listed. Each entry's value is
            // the translated component name and its key the raw name.
            DataObject groupsDO = policyDataObject.getDataObject(policyDataObject.getTableNames(), layoutRow);
            Iterator iterator = groupsDO.getRows("ADSModuleVsComponent");
            while (iterator.hasNext()) {
                JSONObject keyValueOfGroup = new JSONObject();
                Row row = (Row) iterator.next();
                keyValueOfGroup.put("value", resourceBundle.getString(String.valueOf(row.get("COMPONENT_NAME"))));
                keyValueOfGroup.put("key", row.get("COMPONENT_NAME"));
                groupsArray.put(keyValueOfGroup);

            }
         complianceReportGroup.put(String.valueOf(policyID),groupsArray);
            

         }

     }

     JSONObject alertDataObj = new JSONObject();
     // The threshold limit comes from system configuration, with 99 as the default. A non-numeric
     // value makes parseInt throw; the outer catch swallows that, so no response is set.
     alertDataObj.put("thresHoldLimit", Integer.parseInt((String) com.adventnet.sa.server.util.CommonUtil.optSysConfiguration("THRESHOLD_LIMIT", "99")));



     JSONObject finaljsonobj = new JSONObject();
     finaljsonobj.put("logTypeList",logTypelist);
     finaljsonobj.put("report",obbb);
     finaljsonobj.put("complianceList",complianceArray);
     finaljsonobj.put("complianceReportGroup",complianceReportGroup);
     finaljsonobj.put("newFields",newFields);
     finaljsonobj.put("predifinedData",alertDataObj);
 	 responseBuilder.setResponse(finaljsonobj);
     } catch (Exception e) {
             e.printStackTrace();
     }


    } 
    
    /**
     * Returns a map from display name to log type, in insertion order. Search log types are loaded
     * first, filtered by comparing LOGTYPE with FIM through a comparator that depends on fim. With
     * premium features, application formats, add-on host groups and SECURITYAPP formats follow.
     * Each source has its own try, so a failing query drops only its own entries. A later entry
     * with the same display name replaces the earlier value but keeps the earlier position, as
     * LinkedHashMap does.
     */
    public static Map getLogTypeMap(boolean fim, ResourceBundle bundle) {
		
		 LinkedHashMap map = new LinkedHashMap();
		 try {
			 SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Search_LogTypes"));
			 sql.addSelectColumn(Column.getColumn("Search_LogTypes", "*"));
			 Criteria fimCriteria;
			 if(!fim) { 
				 fimCriteria = new Criteria(Column.getColumn("Search_LogTypes", "LOGTYPE"), "FIM", 1);
			 }
			 else {
				 fimCriteria = new Criteria(Column.getColumn("Search_LogTypes", "LOGTYPE"), "FIM", 0);
			 }
			 sql.setCriteria(fimCriteria);
			 DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
			 Iterator itr = dobj.getRows("Search_LogTypes");
			 while(itr.hasNext()) {
				 Row r = (Row)itr.next();
				 String logType = (String) r.get("LOGTYPE");
				 String viewName = (String)  r.get("VIEW_NAME");
				 // Keys are translated view names, and values are the raw LOGTYPE strings.
				 map.put(getI18NJString(viewName, bundle),logType);
			 }
		 } catch (Exception exp) {
			 exp.printStackTrace();
		 }
		 
		 if(EAService.showPremiumFeatures()) {
		 
			 try {
				 
				 SelectQueryImpl sql = LogFormatHandler.getApplicationSQ();
				 DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
				 Iterator itr = dobj.getRows("ELALogFormatDetails");
				 while(itr.hasNext()) {
					 Row r = (Row) itr.next();
					 Long formatId = (Long) r.get("FORMAT_ID");
					 String formatDesc = (String) r.get("FORMAT_DESCRIPTION");
					 // Application formats map to their FORMAT_ID as a string, so 12 becomes "12".
					 // getCustomFields looks up their fields in the field repository by that
					 // string.
					 map.put(getI18NJString(formatDesc, bundle), String.valueOf(formatId));
				 }
			 } catch (Exception exp) {
				 exp.printStackTrace();
			 }
			
			try {
				SelectQueryImpl query  = new SelectQueryImpl(Table.getTable("AddOnHostGroup"))	;
				query.addSelectColumn(Column.getColumn("AddOnHostGroup", "*"));
				DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
				Iterator itr = dobj.getRows("AddOnHostGroup");
				while(itr.hasNext()) {
					Row r = (Row) itr.next();
					String type = (String) r.get("NAME");
				    // Add-on host group names are not translated, and each maps to itself.
				    map.put(type,type);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			 try { 	
		  	 SelectQueryImpl addonQuery =  LogFormatHandler.getApplicationSQ(false,new String[]{"SECURITYAPP"}, null);
		  	 DataObject dObj = PersistenceDBUtil.getPersistence().get(addonQuery);
		  	 Iterator iterator = dObj.getRows("ELALogFormatDetails"); 
		  	 while(iterator.hasNext()) {
		  		 Row row = (Row) iterator.next();	 
		  		 // SECURITYAPP formats are keyed by their translated display name and map to
		  		 // FORMAT_IDENTITY as stored.
		  		 map.put(getI18NJString((String)row.get("FORMAT_DISPLAYNAME"), bundle), (Object)row.get("FORMAT_IDENTITY"));
		  	 }
			 }catch(Exception e) {
				 e.printStackTrace();
			 }
		}
		return map;
	}
    
    
    /**
     * Maps each application format ID, as a string, to its FORMAT_DESCRIPTION; a null description
     * becomes the text "null" through String.valueOf. It returns null rather than an empty map
     * when premium features are off, and getCustomFields checks for that before use. A query
     * failure gives an empty or partial map.
     */
    private static Map logTypeNameVsId() {
		
		 LinkedHashMap map = new LinkedHashMap();
		 
		 if(EAService.showPremiumFeatures()) {
		 
			 try {
				 
				 SelectQueryImpl sql = LogFormatHandler.getApplicationSQ();
				 DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
				 Iterator itr = dobj.getRows("ELALogFormatDetails");
				 while(itr.hasNext()) {
					 Row r = (Row) itr.next();
					 String formatId = Long.toString((Long) r.get("FORMAT_ID"));
					 String formatName = (String) r.get("FORMAT_DESCRIPTION");
					 map.put(formatId, String.valueOf(formatName));
				 }
			 } catch (Exception exp) {
				 exp.printStackTrace();
			 }
		
		}
		else return null;
		return map;
	}
    
    
    
    
    /**
     * Any lookup failure, such as a missing key or a null input, returns the input unchanged, so a
     * null input yields null.
     */
    public static String getI18NJString(String input, ResourceBundle bundle) {
		String toReturn = input;
		try {
			toReturn = bundle.getString(input);
		} catch(Exception exp) {
			toReturn = input;
		}
		return toReturn;
	}
    
    /**
     * For each log type from getLogTypeMap(false, ...), adds a key and value pair to
     * customLogTypes. When the field repository knows that type, it also adds a list of its fields
     * with titles, runtime type, value options and a CustomField flag. A field name is listed only
     * under the first log type that has it, because checkList spans all log types. The result also
     * holds format-message fields, format ID to description pairs, special alert fields and FIM
     * fields.
     */
    public static JSONObject getCustomFields(boolean isFormatMsg) throws Exception{
        DataObject dataObject = AlertUtil.getFieldTypeDataobject();
        ResourceBundle bundle = ProductBundle.getInstance().getBundle();
        Map logTypeDescVsTypeOrId = getLogTypeMap(false, bundle);
        Map logTypeNameVsId = logTypeNameVsId();
        Map<String, List<List>> logTypeVsFieldsMap 
        = FieldRepository.get_instance().getAllTypeVsColsMap();
        Iterator<Map.Entry<String, String>> logTypeMapItr = logTypeDescVsTypeOrId.entrySet().iterator();
        JSONArray crtArray = new JSONArray();
        JSONArray logTypeArray = new JSONArray();
        JSONArray logTypeNameVsIdArray = new JSONArray();
        List checkList = new ArrayList();
        Map<String, String> fieldMap = new HashMap<>();
        Map<String, String> nameToDisplayNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();

        while(logTypeMapItr.hasNext()) {
            JSONObject crtFld = new JSONObject();
            Map.Entry<String, String> entry = logTypeMapItr.next(); 
            String logTypeI18NStr = entry.getKey();
            String logTypeOrFormatId = entry.getValue();
            crtFld.put("key", logTypeI18NStr);
            crtFld.put("value", logTypeOrFormatId);
            logTypeArray.put(crtFld);
            crtFld = new JSONObject();
            // Log types missing from the field repository still appear in customLogTypes but get
            // no customFields entry.
            List<List> fieldNameList = logTypeVsFieldsMap.get(logTypeOrFormatId);
            if(null==fieldNameList){
                continue;
            }
            // The first element of the repository value is the field list. Copying it into a new
            // ArrayList keeps the removals and reordering below on this copy.
            List<String> fieldNames = new ArrayList<>(fieldNameList.get(0));
            fieldNameList = null;
            LinkedHashSet<String> customFieldsMap =FieldRepository.get_instance().getCustomFieldsForLogType(logTypeOrFormatId);
            
            fieldNames.remove("TIME");
            fieldNames.remove("SOURCE_ID");
            String [] missingFields = {"MESSAGE","LOGTYPE"};
            int i;
            String fieldName;
            JSONObject obj;
            // MESSAGE and LOGTYPE always come first
            for(i = 0 ; i < missingFields.length; i++){
            	// Removing before inserting both moves a field that is present and adds one that
            	// is missing. For [HOST, LOGTYPE, MESSAGE, USER], the first pass gives [MESSAGE,
            	// HOST, LOGTYPE, USER] and the second gives [MESSAGE, LOGTYPE, HOST, USER].
            	fieldNames.remove(missingFields[i]);
            	fieldNames.add(i,missingFields[i]);
            }
            JSONArray arr = new JSONArray();
            for(i = 0;i<fieldNames.size();i++) {
                fieldName = fieldNames.get(i);
                // checkList is shared by all log types: if two types both have USERNAME, only the
                // one earlier in map order lists it. fieldMap is filled in the same pass and later
                // feeds getFormatMessageFields, so each name appears there once.
                if(checkList.contains(fieldName))
                	continue;
                checkList.add(fieldName);
                fieldMap.put(fieldName, getI18NJString(fieldName, bundle));
                obj = new JSONObject();
                obj.put("value", fieldName);
                // A custom display name from LogtypeFieldUtil takes priority over the translated
                // field name. fieldMap keeps the translated name either way.
                obj.put("title", nameToDisplayNameMap.getOrDefault(fieldName, getI18NJString(fieldName, bundle)));
                // The keys from getFieldTypeAndOptions, runtimetype and possibly options, are
                // copied onto the entry. A field missing from ADSFields adds nothing.
                JSONObject fieldOptions = getFieldTypeAndOptions(dataObject,fieldName);
                Iterator<String> keys = fieldOptions.keys();
                while( keys.hasNext() ){
                    String key = keys.next();
                    obj.put ( key,fieldOptions.get(key));
                }
                // customFieldsMap may be null, in which case no field is flagged.
                if(customFieldsMap!=null && customFieldsMap.contains(fieldName)){
                    obj.put("CustomField", true);
                }
                arr.put(obj);
            }
            crtFld.put(logTypeI18NStr, arr);
            crtArray.put(crtFld);
        }
        if(logTypeNameVsId!=null){
            Iterator<Map.Entry<String, String>> logTypeNameVsIdItr = logTypeNameVsId.entrySet().iterator();
            while(logTypeNameVsIdItr.hasNext()) {
                JSONObject crtFld = new JSONObject();
                Map.Entry<String, String> entry = logTypeNameVsIdItr.next(); 
                String logTypeId = entry.getKey();
                String logTypeName = entry.getValue();
                crtFld.put("key", logTypeId);
                crtFld.put("value", logTypeName);
                logTypeNameVsIdArray.put(crtFld);
            }
        }
        // fieldMap is complete only after the loop above, so the format-message fields must be
        // built after it.
        JSONArray formatMessageArr = getFormatMessageFields(fieldMap, bundle, isFormatMsg);
        // FIM fields come straight from the repository's indexed FIM list and are not checked
        // against checkList.
        List FimlogTypeVsFieldsMap=FieldRepository.get_instance().getIndexedFields("FIM");
        JSONArray fimFieldsArr=new JSONArray();
        
        for(int i=0;i<FimlogTypeVsFieldsMap.size();i++) {
            JSONObject obj=new JSONObject();
            obj.put("value", FimlogTypeVsFieldsMap.get(i));
            String fieldName=FimlogTypeVsFieldsMap.get(i).toString();
            obj.put("title", nameToDisplayNameMap.getOrDefault(fieldName, getI18NJString(fieldName, bundle)));
            JSONObject fieldOptions = getFieldTypeAndOptions(dataObject,fieldName);
            Iterator<String> keys = fieldOptions.keys();
            while( keys.hasNext() ){
                String key = keys.next();
                obj.put ( key,fieldOptions.get(key));
            }
            fimFieldsArr.put(obj);   
        }
            
        JSONObject retObject = new JSONObject();
        retObject.put("customFields", crtArray);
        retObject.put("customLogTypes", logTypeArray);
        retObject.put("customLogTypeNameVsId", logTypeNameVsIdArray);
        /**
         * formatMessageFields;(value-->fieldname, title-->display_name)
         * SPECIAL_FIELDS ;(field details of special alert fields)
         * 
         */
        retObject.put("formatMessageFields", formatMessageArr);
        retObject.put("SPECIAL_FIELDS", getSepcialAlertFields(bundle,dataObject));
        retObject.put("FIM_FIELDS",fimFieldsArr);
        return retObject;
    }
    
    /**
     * Returns the field runtime types and comparators. When UEM integration is not enabled,
     * options with the values 22, 23 and 24 are removed from the options of the
     * STRING_WITH_VULN_OPERATORS runtime type, which is found by its id. adsComparators is added
     * afterwards in either case.
     */
    public static JSONObject getComparatorDetails(Locale locale) throws Exception {
		JSONObject retObject=FieldUtils.getADSFieldDetails(locale);
        if(!UEMELACommonDataUtil.isIntegratedAndEnabled()) {
			String stringWithVulnOperatorsId = retObject.getJSONObject("adsFieldRunTimeTypes").getJSONObject("STRING_WITH_VULN_OPERATORS").get("id").toString();
			JSONArray stringWithVulnOperators = retObject.getJSONObject("adsFieldRunTimeTypesVsComparator").getJSONObject(stringWithVulnOperatorsId).getJSONArray("options");
			for(int i = 0; i < stringWithVulnOperators.length(); i++) {
				int comparator = stringWithVulnOperators.getJSONObject(i).getInt("value");
				if(comparator==22 || comparator==23 || comparator==24){
					// remove(i--) steps the index back, so the element that slides into slot i is
					// checked next. For the values [21, 22, 23, 25], 22 is removed at i=1, then 23
					// sits at index 1 and is removed too, leaving [21, 25].
					stringWithVulnOperators.remove(i--);
				}
			}
		}
        retObject.put("adsComparators", FieldUtils.getADSComparators(locale));
        return retObject;
    }
    
    /**
     * To get the details of special alert fields
     */
    public static JSONArray getSepcialAlertFields(ResourceBundle bundle, DataObject adsfieldsdo)throws Exception{

        // Returns a single-element array that wraps {SPECIAL_ALERT_FIELDS: [...]}. Each row of
        // SpecialAlertFieldDetails gets a translated title, its name as value, and its type and
        // options from the ADSFields data passed in. An empty table still yields the wrapper with
        // an empty list.
        JSONArray specialFieldArr=new JSONArray();
        JSONObject singleFieldObj=new JSONObject();
        JSONArray resultArr=new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SpecialAlertFieldDetails"));
        selectQuery.addSelectColumn(Column.getColumn("SpecialAlertFieldDetails","*"));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        JSONObject specialAlertObj=null;
        Iterator it = dataObject.getRows("SpecialAlertFieldDetails");
        while(it.hasNext()){
            Row row = (Row)it.next();
            String criteriaName=row.get("FIELD_NAME").toString();
            specialAlertObj=new JSONObject();
            specialAlertObj.put("title", getI18NJString(criteriaName, bundle));
            specialAlertObj.put("value", criteriaName);
            JSONObject fieldOptions = getFieldTypeAndOptions(adsfieldsdo,criteriaName);
            Iterator<String> keys = fieldOptions.keys();
            while( keys.hasNext() ){
                String key = keys.next();
                specialAlertObj.put ( key,fieldOptions.get(key));
            }
            resultArr.put(specialAlertObj);
        }
        singleFieldObj.put("SPECIAL_ALERT_FIELDS",resultArr);
        specialFieldArr.put(singleFieldObj);
        return specialFieldArr;
    }

    /**
     * Lists the default columns first, titled by their custom display name or else the translated
     * DISPLAY_KEY. Then it lists each fieldMap entry, titled by its custom display name or else
     * the map value; getCustomFields passes a HashMap, so that second part has no fixed order.
     * With isFormatMsg, STATE and EXECUTION_ID are dropped from the defaults and STATE from
     * fieldMap. An exception midway is printed, and the entries gathered so far are returned.
     */
    public static JSONArray getFormatMessageFields(Map<String, String> fieldMap, ResourceBundle bundle, boolean isFormatMsg) throws JSONException{
        JSONArray resultArr=new JSONArray();
        try {
            Iterator defaultListIt = AlertUtils.getDefaultColumn();
            JSONObject temp = null;
            Map<String, String> nameToDisplayNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
            while (defaultListIt.hasNext()) {
                Row row = (Row) defaultListIt.next();
                temp = new JSONObject();
                String value = row.get("COLUMNNAME").toString();
                temp.put("value", value);
                temp.put("title", nameToDisplayNameMap.getOrDefault(value, getI18NJString(row.get("DISPLAY_KEY").toString(), bundle)));
                
                if(isFormatMsg && (temp.getString("value").equals(STATE) || temp.getString("value").equals("EXECUTION_ID"))) {
                    continue;
                }
                resultArr.put(temp);
            }
            for(String key : fieldMap.keySet()){
                JSONObject tempObj=new JSONObject();
                tempObj.put("value", key);
                tempObj.put("title", nameToDisplayNameMap.getOrDefault(key,fieldMap.get(key)));
                
                if(isFormatMsg && key.equals(STATE)) {
                    continue;
                }
                resultArr.put(tempObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultArr;
    }

	
	
	/**
	 * Reads one stored alert profile and turns it into the edit payload: name, criticality, groups
	 * and devices, alert type flags, threshold and time-range settings, criteria and expression
	 * values, and mail, SMS, script and workflow settings. An empty profile returns only
	 * STATUS_CODE and MESSAGE, which getDetails checks for. Most values come from rows already in
	 * the profile's DataObject; the format pattern, report fields and workflow inputs need further
	 * queries.
	 */
	public static JSONObject getEditAlertData(Long notifId,Locale locale, boolean isHTMLFormat) throws Exception {

		Set<String> alertExcludeFields=AlertUtil.getAlertExcludeFields();
		boolean isDefaultThreat = false;
		boolean isFim = false;
		boolean isAS400 = false;
        boolean isCorrelationProfile = false;
		JSONObject returnJSON = new JSONObject();
		JSONArray groupList = new JSONArray();
		JSONArray deviceList = new JSONArray();
		JSONArray displayList = new JSONArray();

		DataObject predoo =  AlertUtil.getDOForProfileID(notifId);

		if(predoo.isEmpty()) {
			returnJSON.put("STATUS_CODE", 1);
			returnJSON.put("MESSAGE", "ember_edit_profile_failure");
			return returnJSON;
		}
		String alertName = (String)predoo.getFirstValue("NotificationType", "NOTIFNAME");
		// When ISRESOLVENEEDED is true, the stored name is a bundle key and is translated. A null
		// flag would throw on unboxing.
		if((Boolean)predoo.getFirstValue("NotificationType", "ISRESOLVENEEDED")) {
			alertName = bundle.getString(alertName);
		}
		returnJSON.put("alertName",alertName );
		String criticality=(String) predoo.getFirstValue("NotificationType", "CRITICALITY");
		// Criticality becomes an index: high gives 0, medium gives 1, and anything else, low
		// included, gives 2. This matches the order of severityList in getDetails. A null
		// criticality throws NullPointerException.
		if(criticality.equalsIgnoreCase("high")) {
			returnJSON.put("criticality", 0);
		} else if(criticality.equalsIgnoreCase("medium")) {
			returnJSON.put("criticality", 1);
		} else {
			returnJSON.put("criticality", 2);
		}
		Iterator hgIt = predoo.getRows("HostGroup");
		while(hgIt.hasNext()) {
			Row hgRow = (Row) hgIt.next();
			// Groups with no devices are left out. Group names and then device names share
			// displayList, so displayText lists the selected groups before the devices.
			if(((Long) DeviceGroupUtil.getDeviceCount(hgRow.get("ID"))).longValue() != 0L) {
				groupList.put(hgRow.get("ID"));
				displayList.put((String)hgRow.get("NAME"));
			}		
		}

		returnJSON.put("groups", groupList);
		JSONObject countObject = new JSONObject();
		Iterator hIt = predoo.getRows("Hosts");
		// Device-group counts use the same scheme as in getDetails, so a profile with devices 5
		// and 6 in group 2 gets {"2": 2}.
		while(hIt.hasNext()) {
			Row hRow = (Row) hIt.next();
			Long hostID = (Long)hRow.get("HOST_ID");
			deviceList.put(hostID);
			displayList.put((String)hRow.get("DISPLAY_NAME"));
			Long groupID = AlertUtil.getGroupIDForDeviceID(hostID);

			if(countObject.has(String.valueOf(groupID))){
				int count = countObject.getInt(String.valueOf(groupID));
				countObject.remove(String.valueOf(groupID));
				countObject.put(String.valueOf(groupID), count+1);
			}
			else{
				countObject.put(String.valueOf(groupID), 1);
			}
		}
		returnJSON.put("devices", deviceList);
		returnJSON.put("displayText", displayList);
		returnJSON.put("deviceGroupCount", countObject);

		if(isDefaultThreat) {
			long groupcount = AlertUtil.getGroupCount();
			if(groupcount == groupList.length()){
				returnJSON.put("selectAll", true);
			}
		}


		Long tempLogtype = (Long) predoo.getFirstValue("NotificationType", "TYPE");
		// The type codes compared here choose the profile kind. -1000 marks a default profile
		// whose name is translated again, with the raw name as fallback. -1002 marks a correlation
		// profile with body and subject macros, and -1004 marks another default alert profile.
		if(tempLogtype == -1000L) {
		    
	            alertName = (String)returnJSON.remove("alertName");
	            try {
	                returnJSON.put("alertName",bundle.getString(alertName) );
	            }
	            catch(Exception e) {
	                returnJSON.put("alertName",alertName );
	            }
			isDefaultThreat = true;
			// isDefaultThreat is reported only when the profile has no
			// EnabledPredefinedAlertsVsDeviceTypes rows loaded.
			if(!predoo.containsTable("EnabledPredefinedAlertsVsDeviceTypes"))
			{
				returnJSON.put("isDefaultThreat", true);
			}
			returnJSON.put("isDefaultAlertProfile", true);
		}else if(tempLogtype == -1002L) {
            returnJSON.put("isCorrelationProfile",true);
            isCorrelationProfile = true;
            JSONObject correlationData = new JSONObject();
            // Macros are fetched twice, with false for the list stored under BODY_MACROS and true
            // for the list under SUBJECT_MACROS.
            correlationData.put("BODY_MACROS", CorrelationUtil.getCorrelationActionsAndFieldsList(notifId, locale, false));
            correlationData.put("SUBJECT_MACROS", CorrelationUtil.getCorrelationActionsAndFieldsList(notifId, locale, true));
            returnJSON.put("CorrelationData", correlationData);
        }else if(tempLogtype == -1004L){
			returnJSON.put("isDefaultAlertProfile", true);
		}

		NotificationManager nfManager = NotificationManager.getInstance();
		// Only type -1 profiles are checked for AS/400. isAS400 then feeds the alert type chosen
		// below.
		if(tempLogtype == -1L) {
			if(nfManager.isAS400Profile(notifId)) {
				isAS400 = true;
				returnJSON.put("isAS400", true);
			}

		}
		boolean isDeviceAutoAddEnabled = false;
		// Auto device addition is read from the first EnabledPredefinedAlertsVsDeviceTypes row.
		// Without that table the flag stays false.
		if(predoo.containsTable("EnabledPredefinedAlertsVsDeviceTypes")) {
			Row enabledAlertVsDeviceType = predoo.getRow("EnabledPredefinedAlertsVsDeviceTypes");
			isDeviceAutoAddEnabled = (Boolean) enabledAlertVsDeviceType.get("AUTO_ADD_DEVICE");

		}
		returnJSON.put("isDeviceAutoAdditionEnabled", isDeviceAutoAddEnabled);

		String alertType ="";
		// The checks run in order: 1 is compliance, 257 predefined, 256 fim, -1006 sigma, then
		// AS/400, and anything else custom. The fim case also sets isFim, which the criteria loop
		// reads. A -1 profile that is not AS/400 counts as custom.
		if(tempLogtype == 1L) {
			alertType = "compliance";	
		}
		else if(tempLogtype == 257L) {
			alertType= "predefined";	
		}
		else if(tempLogtype == 256L) {
			returnJSON.put("isFim", true);
			alertType= "fim";	
		}
		else if(tempLogtype.equals(-1006L)){
			alertType = "sigma";
			returnJSON.put("isSigma", true);
		}
		else if(isAS400 == true) {
			alertType = "as400";
		}
		else {
			alertType = "custom";
		}

		returnJSON.put("alertType", alertType);

		try {
			// A failure while reading the format pattern is printed and the key is left out, and
			// the rest still runs. A profile without additional options gets an empty pattern.
			returnJSON.put("formatPattern", getFormatMessagePattern(notifId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList startEndArray = new ArrayList();


		Integer occurrances=(Integer) predoo.getFirstValue("NotificationType", "NOOFOCCURRENCE");
		Integer interval=(Integer) predoo.getFirstValue("NotificationType", "NOTIFINTERVAL");
		Integer triggerTime=(Integer) predoo.getFirstValue("NotificationType", "TRIGGERTIME");
		// interval is divided by 60 with integer division, so 300 gives 5 and 90 gives 1.
		// Threshold values are sent only when occurrences differ from 1. Null stored values throw
		// on unboxing.
		int timeint = interval/60;
		if(occurrances==1) {
			returnJSON.put("isThreshold", false);
		} else {
			returnJSON.put("isThreshold", true);
			returnJSON.put("occurances", occurrances);
			returnJSON.put("interval", timeint);
		}
		// Trigger time 0 means no range, 1 working hours, 2 non-working hours and 3 a custom
		// range.
		if(triggerTime==0) {
			returnJSON.put("isTimeRange", false);
		} else if(triggerTime==1) {
			returnJSON.put("isTimeRange", true);
			returnJSON.put("timeRangeType", "Working");
		} else if(triggerTime==2) {
			returnJSON.put("isTimeRange", true);
			returnJSON.put("timeRangeType", "Non Working");
		} else if(triggerTime==3) {
			returnJSON.put("isTimeRange", true);
			returnJSON.put("timeRangeType", "Custom");

			// A custom range needs a CustomTriggerStartEnd row whose value holds start and end
			// separated by a comma; "9,17" gives startFrom "9" and endAt "17". Without such a row,
			// get(0) throws IndexOutOfBoundsException, and a value without a comma throws
			// ArrayIndexOutOfBoundsException. With several rows, the first row's pair is used.
			Iterator itr = predoo.getRows("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "CustomTriggerStartEnd", 0));
			while(itr.hasNext()) {

				Row rw = (Row)itr.next();
				String colName = (String) rw.get("COLUMN_NAME");
				if(colName.equalsIgnoreCase("CustomTriggerStartEnd"))
				{
					String startEndValue= (String) rw.get("VALUE");
					startEndArray.add(startEndValue.split(",")[0]);
					startEndArray.add(startEndValue.split(",")[1]);

				}
			}
			returnJSON.put("startFrom", startEndArray.get(0));
			returnJSON.put("endAt", startEndArray.get(1));
		}

		Iterator jsonNotifItr = predoo.getRows("LAExpression");
		String advnotifAlert = "";
		String notiftimertype = "";
		String notifdays = "";
		String notifhours = "";
		String notifminutes = "";
		Boolean notifstatus = false;
		// Only the first JSONNotifTimer row is read, and then the loop breaks. When notifstatus is
		// false, notificationtype is overwritten with all. Days, hours and minutes are copied only
		// for an enabled custom timer.
		while (jsonNotifItr.hasNext()) {
			Row alertrow = (Row) jsonNotifItr.next();
			String column = (String) alertrow.get("COLUMN_NAME");
			if(column.equals("JSONNotifTimer")){
				advnotifAlert = (String) alertrow.get("VALUE");
				JSONObject jsonNotifAlert = new JSONObject(advnotifAlert);
				notifstatus = (Boolean) jsonNotifAlert.get("notifstatus");
				returnJSON.put("notifStatus", notifstatus);			
				notiftimertype = (String) jsonNotifAlert.get("notiftimertype");
				returnJSON.put("notificationtype", notiftimertype);
				if(!notifstatus)
					returnJSON.put("notificationtype", "all");
				if("custom".equals(notiftimertype) && notifstatus)
				{
					notifdays = (String) jsonNotifAlert.get("notifdays");
					notifhours = (String) jsonNotifAlert.get("notifhours");
					notifminutes = (String) jsonNotifAlert.get("notifminutes");
					returnJSON.put("notifdays", notifdays);
					returnJSON.put("notifhours", notifhours);
					returnJSON.put("notifminutes", notifminutes);
				}
				break;
			}
		}

		// Field type data is loaded once and reused for every alert field below.
		DataObject dataObject = AlertUtil.getFieldTypeDataobject();
		Iterator itr = predoo.getRows("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONNotifTimer", 1));

		String colName = null;
		StringBuffer rqlCrit = new StringBuffer();
		JSONArray severityArray = new JSONArray();
		String advJsonCritStr = "";
		String jsonStrCustom = "";
		String jsonAlertTxtVal = "";
		String eventids = "";
		int sevCount = 0;
		while(itr.hasNext()) {
			Row rw = (Row)itr.next();
			colName = (String) rw.get("COLUMN_NAME");
			// Compliance profiles, type 1, read only JSONAlertTxtVal. All other profiles go
			// through the column-name branches below.
			if(tempLogtype == 1L) {


				if ("JSONAlertTxtVal".equalsIgnoreCase(colName)) {
					jsonAlertTxtVal = (String) rw.get("VALUE");
					JSONObject alertTxtVal = new JSONObject(jsonAlertTxtVal);
					// complianceID is looked up with the stored, untranslated name before
					// complianceName is replaced by its translation. Swapping these two lines
					// would pass the translated name to the lookup.
					alertTxtVal.put("complianceID", ComplianceUtil.getPolicyDetail(alertTxtVal.optString("complianceName",null), "ADSLayout", "LAYOUT_NAME", "CompliancePolicy", "POLICY_ID"));
					alertTxtVal.put("complianceName", I18N.getInstance().getBundle().getString(alertTxtVal.optString("complianceName",null)));
					returnJSON.put("alertTextVal", alertTxtVal);
					returnJSON.put("selectedComplianceReports", alertTxtVal.optString("impIdList", null));
				}

			} else {

				if ("JSONAlertCrit".equals(colName) ||  "JSONAlertCritCustom".equalsIgnoreCase(colName) || "JSONAlertTxtVal".equalsIgnoreCase(colName)) {

					if("JSONAlertCrit".equals(colName))
					{
						advJsonCritStr = (String) rw.get("VALUE");
						// isFim was set before this loop for type 256, so logtypeForFim is
						// reported only for FIM profiles. It is true when the criteria text
						// contains logtype in any letter case.
						if(returnJSON.has("isFim") && returnJSON.getBoolean("isFim"))
						{				
							if(advJsonCritStr.toLowerCase().indexOf("logtype")==-1 ) {
								returnJSON.put("logtypeForFim", false);
							}
							else {
								returnJSON.put("logtypeForFim", true);
							}	
						}
						// Stored criteria are decoded by handleSpecialCharacters. A parse failure
						// there is not caught, so the whole edit request fails.
						returnJSON.put("alertCriteria", handleSpecialCharacters(advJsonCritStr));
					}
					
					if("JSONAlertCritCustom".equalsIgnoreCase(colName)) {

						jsonStrCustom = (String) rw.get("VALUE");
						// An empty custom criteria string leaves customCrit out.
						if(! jsonStrCustom.equals("")) {
							returnJSON.put("customCrit", new JSONObject(jsonStrCustom));
						}
					}
					if("".equals(jsonStrCustom))	{
						jsonStrCustom = "''";
					}

					if("JSONAlertTxtVal".equalsIgnoreCase(colName)) {

						jsonAlertTxtVal = (String) rw.get("VALUE");
						JSONObject alertTxtVal = new JSONObject(jsonAlertTxtVal);
						returnJSON.put("alertTextVal", alertTxtVal);

						// The stored hostID value is used as a REPORT_NAME to find the predefined
						// report and its ADSFields. Only the first alert mapping row is used: its
						// ALERT_NAME is translated, and fields in the exclude set are skipped.
						String reportName = alertTxtVal.getString("hostID");
						String adsFieldTableName = "ADSFields";
						String alertVsReportMapping = "ITSAlertVsReportMapping";

						List<String> tables = Arrays.asList("FwReports",alertVsReportMapping, "FwReportsVsADSFields", adsFieldTableName);
						Criteria cri = new Criteria(Column.getColumn("FwReports", "REPORT_NAME"), reportName,0);
						boolean[] isLeftJoins = new boolean[tables.size()];
						Arrays.fill(isLeftJoins, true);

						SelectQuery sql = QueryConstructor.get(tables, isLeftJoins, cri);
						sql.addSelectColumn(Column.getColumn(alertVsReportMapping, "*"));
						sql.addSelectColumn(Column.getColumn(adsFieldTableName, "*"));
						DataObject obj = PersistenceDBUtil.getPersistence().get(sql);
						Iterator repItr = obj.getRows(alertVsReportMapping);
						if(repItr.hasNext()) {
							Row r = (Row) repItr.next();
							String i18nName = bundle.getString((String)r.get("ALERT_NAME"));
							JSONArray alertFieldsList = new JSONArray();
							Iterator fieldItr = obj.getRows(adsFieldTableName);
							while(fieldItr.hasNext()) {
								Row fieldRow = (Row) fieldItr.next();
								String field = (String)fieldRow.get("NAME");
								if(!alertExcludeFields.contains(field)) {
									JSONObject jsonObj = new JSONObject();
									jsonObj.put("value", field);
									// bundle.getBundle() hands the underlying ResourceBundle to
									// getI18NJString, so an unknown field keeps its raw name.
									jsonObj.put("title",getI18NJString(field, bundle.getBundle()));

									JSONObject fieldOptions = getFieldTypeAndOptions(dataObject,field);
									Iterator<String> keys = fieldOptions.keys();
									while( keys.hasNext() ){
										String key = keys.next();
										jsonObj.put ( key,fieldOptions.get(key));
									}
									alertFieldsList.put(jsonObj);
								}
							}
							returnJSON.put("alertFields", alertFieldsList);
							returnJSON.put("selectedPredefinedAlert", (Long) r.get("REPORT_ID"));
							returnJSON.put("predefinedAlertName", i18nName);
						}
					}
				} else if("SigmaRuleName".equalsIgnoreCase(colName)){
					returnJSON.put("SigmaRuleName", (String) rw.get("VALUE"));
				}
				else if("SigmaCriteria".equalsIgnoreCase(colName)){
					returnJSON.put("SigmaCriteria", (String) rw.get("VALUE"));
					returnJSON.put("ALERT_DISPLAY_CRITERIA", com.calvodex.itsf.common.alert.util.AlertUtil.constructAlertDisplayCriteria(new JSONObject((rw.get("VALUE")).toString())));
				}
				else if("sigmaLogTypes".equalsIgnoreCase(colName)){
					returnJSON.put("sigmaLogTypes", (String) rw.get("VALUE"));
				}
				else {
					if (colName.equals("EXCLUDEEVENTID")) {
	
						eventids = (String) rw.get("VALUE");
						returnJSON.put("excludeEventIds", eventids);
					}
	
					// Each SEVERITY row adds one value. The collected list is written after the
					// loop.
					if(colName.equals("SEVERITY")) {
	
						severityArray.put((String)rw.get("VALUE"));		
					}
					if(colName.equals("EVENTID")) {
						// The false isSeverity set here is overridden after the loop whenever any
						// SEVERITY row exists.
						returnJSON.put("isSeverity", false);
						returnJSON.put("eventids", (String)rw.get("VALUE"));		
					}
	
					if(colName.equals("AlertMsgType")) {
						returnJSON.put("alertMessageType", (String)rw.get("VALUE"));		
					}
	
					if(colName.equals("MESSAGE")) {
						String mes = (String)rw.get("VALUE");
						String comparator = (String) rw.get("COMPARATOR");
						// A saved MESSAGE of the form contains|except is split at the first bar.
						// For example, fail|test gives contains fail and except test. Double
						// quotes become &quot; only when a bar is present.
						if(mes.indexOf("|")>=0) {
							returnJSON.put("logMessageContains",mes.substring(0, mes.indexOf("|")).replaceAll("\"", "&quot;") );
							returnJSON.put("logMessageExcept", mes.substring(mes.indexOf("|")+1).replaceAll("\"", "&quot;") );
						} else {
							returnJSON.put("logMessageContains", mes);
						}
					}
	
	
					if(colName.equals("SOURCE")) {
						returnJSON.put("logMessageSource", (String)rw.get("VALUE"));
					}
					if(colName.equals("USERNAME")) {
						returnJSON.put("logMessageUser", (String)rw.get("VALUE"));
					}
	
					// EnableHostsStatus is used only when isDefaultThreat is already true, which
					// happens for type -1000 above.
					if(colName.equals("EnableHostsStatus") && isDefaultThreat) {
						returnJSON.put("enableHostsForDefault", (String)rw.get("VALUE"));
					}
	
	
					// AS/400 severities are stored as comma-separated codes. 0 to 7 become names
					// and other values pass through, so "0,3,9" gives [Emergency, Error, 9]. If
					// SEVERITY rows also exist, the list collected from them replaces this one
					// after the loop.
					if(colName.equals("AS400SEVERITY")) {
						String value = (String)rw.get("VALUE");
						JSONArray sevArr = new JSONArray();
						String[] sevVal = value.split(",");
						for(int i=0;i<sevVal.length;i++)
						{
							switch (sevVal[i]) {
							case "0":  sevArr.put("Emergency");
							break;
							case "1":  sevArr.put("Alert");
							break;
							case "2":  sevArr.put("Critical");
							break;
							case "3":  sevArr.put("Error");
							break;
							case "4":  sevArr.put("Warning");
							break;
							case "5":  sevArr.put("Notice");
							break;
							case "6":  sevArr.put("Information");
							break;
							case "7":  sevArr.put("Debug");
							break;
							default :  sevArr.put(sevVal[i]);
							break;
	
							}
						}
						returnJSON.put("severityList",sevArr);
					}
	
	
					if(colName.equals("MESSAGEID")) {
						returnJSON.put("messageID", (String)rw.get("VALUE"));
					}
	
					if(colName.equals("JOBNAME")) {
						returnJSON.put("jobname", (String)rw.get("VALUE"));
					}
				}

			}
		}

		if(severityArray.length() > 0)
		{
			returnJSON.put("isSeverity", true);
			returnJSON.put("severityList", severityArray);
		}

		Iterator mailItr = predoo.getRows("NotfnConfiguration");
		// Correlation rule IDs are fetched for every profile but used only for correlation
		// profiles, where the first ID picks the default correlation message. An empty array then
		// makes getLong(0) throw.
		JSONArray corrRuleIds = AlertUtil.getRuleIDForNotifID(notifId);
		if(mailItr.hasNext()) {
			Row r = (Row) mailItr.next();
			returnJSON.put("isMail", true);
			returnJSON.put("mailTo", (String)r.get("MAILID"));
			returnJSON.put("mailSubject", (String)r.get("MAIL_SUBJECT"));
			// HTML and plain text are stored in separate columns, MAIL_CONTENT and
			// MAIL_CONTENT_PLAIN. Content that is null, empty or "-" is replaced by a default. For
			// correlation profiles that is the correlation message, with the description added on
			// a new line when it is neither empty nor "-". For other profiles it is the default
			// alert content built from the description.
			if(isHTMLFormat){
				String mailDesc=(String)r.get("MAIL_DESCRIPTION");
				returnJSON.put("mailDescription",  mailDesc);
				String mailContent=(String)r.get("MAIL_CONTENT");
				if(mailContent==null || mailContent.isEmpty() || (mailContent.equals("-"))) {
                    if(isCorrelationProfile) {
                        mailContent = CorrelationNotificationHandler.getInstance().getDefaultCorrEmailMessage(corrRuleIds.getLong(0), isHTMLFormat);
                        if(!(mailDesc.isEmpty() || mailDesc.equals("-"))) {
                            mailContent=mailContent.concat("\n" + mailDesc);
                        }
                    }
                    else{
                        mailContent=AlertUtil.getDefaultAlertMailContent(mailDesc, isHTMLFormat);
                    }
                }
				returnJSON.put("mailContent",  mailContent);
			} else{
				// Same fallback as the HTML branch, reading MAIL_CONTENT_PLAIN instead.
				String mailDesc=(String)r.get("MAIL_DESCRIPTION");
				returnJSON.put("mailDescription", mailDesc);
				String mailContent=(String)r.get("MAIL_CONTENT_PLAIN");
				if(mailContent==null || mailContent.isEmpty() || (mailContent.equals("-"))) {
                    if(isCorrelationProfile) {
                        mailContent = CorrelationNotificationHandler.getInstance().getDefaultCorrEmailMessage(corrRuleIds.getLong(0), isHTMLFormat);
                        if(!(mailDesc.isEmpty() || mailDesc.equals("-"))) {
                            mailContent=mailContent.concat("\n" + mailDesc);
                        }
                    }
                    else{
                        mailContent=AlertUtil.getDefaultAlertMailContent(mailDesc, isHTMLFormat);
                    }
                }
				returnJSON.put("mailContent", mailContent);
			}
		} else {
            // Without mail configuration, default content is still returned, alongside isMail
            // false.
            if(isCorrelationProfile) {
                returnJSON.put("mailContent", CorrelationNotificationHandler.getInstance().getDefaultCorrEmailMessage(corrRuleIds.getLong(0), isHTMLFormat));
            } else {
                returnJSON.put("mailContent", AlertUtil.getDefaultAlertMailContent(null, isHTMLFormat));
            }
			returnJSON.put("isMail", false);
		}

		// Only the first SMS row is reported; the same holds for the script row below.
		Iterator smsItr = predoo.getRows("NotfnConfigurationSms");
		if(smsItr.hasNext()) {
			Row r = (Row) smsItr.next();
			returnJSON.put("isSMS",true);
			returnJSON.put("smsNumber", (String)r.get("SMSID"));
			returnJSON.put("smsDescription", (String)r.get("SMS_DESCRIPTION"));
		} else {
			returnJSON.put("isSMS",false);
		}

		Iterator scriptItr = predoo.getRows("ScriptDetails");
		if(scriptItr.hasNext()) {
			Row r = (Row) scriptItr.next();

			returnJSON.put("isScript", true);
			returnJSON.put("scriptLocation", (String)r.get("LOCATION"));
			returnJSON.put("scriptArguments", (String)r.get("ARGUMENTS"));

		} else {
			returnJSON.put("isScript", false);
		}
		Iterator workflowItr = predoo.getRows("ELAIncidentWFDetails");
		if(workflowItr.hasNext()) {
			ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
			Row r = (Row) workflowItr.next();
			// A workflow whose template no longer exists is reported as isWorkflow false.
			if(IMUtil.checkTemplateExists((Long)r.get("IM_WF_TEMPLATE_ID"), null)) {
				Boolean isInputModified = false;
				returnJSON.put("isWorkflow", true);
				returnJSON.put("selectedTemplateId", (Long)r.get("IM_WF_TEMPLATE_ID"));
				predoo.getRows("ELAIncidentWFInputs");
				JSONArray wfInput = new JSONArray();
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSIMDataBlock"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.setCriteria(new Criteria(Column.getColumn("ADSIMDataBlock", "TEMPLATE_ID"), (Long)r.get("IM_WF_TEMPLATE_ID"), 0));
				DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
				Iterator it = dobj.getRows("ADSIMDataBlock");
				while(it.hasNext()) {
					JSONObject blockObj = new JSONObject();
					Row row = (Row) it.next();
					blockObj.put("NAME", rb.getString((String)row.get("DATA_BLOCK_NAME")));
					blockObj.put("ID", (Long)row.get("DATA_BLOCK_ID"));
					// isInputModified is passed into each block and replaced by the value
					// returned. Once any input differs from its template value, the flag stays
					// true for later blocks, unless a webhook input sets it back to false.
					HashMap map = getBlockDataInput((Long)row.get("DATA_BLOCK_ID"), rb, notifId, (Long)r.get("IM_WF_TEMPLATE_ID"), isInputModified);
					blockObj.put("INPUT", (JSONArray)map.get("blockInput"));
					isInputModified = (Boolean) map.get("isInputModified");
					wfInput.put(blockObj);
				}
				returnJSON.put("wfInput", wfInput);
				returnJSON.put("isInputModified", isInputModified);     
			} else {
				returnJSON.put("isWorkflow", false);
			}
		} else {
			returnJSON.put("isWorkflow", false);
		}

		return returnJSON;
	}

	/**
	 * The captured group is split on real commas and each piece is wrapped in escaped quotes
	 * before &comma; is decoded, so an encoded comma stays inside its own value. For example, the
	 * group a&comma;b,c becomes \"a&comma;b\",\"c\" and then \"a,b\",\"c\". Only groups that
	 * contain &comma; are rewritten. The matcher keeps scanning the string as it was before any
	 * replacement. &space; is decoded in every case, and the result must parse as a JSON object.
	 */
	private static JSONObject handleSpecialCharacters(String advJsonCritStr) {

		// Strings without &comma; skip the matcher and go straight to the &space; decoding.
		if(advJsonCritStr.contains("&comma;")) {

			Matcher matcher = AlertUtils.alertSpecialCriteriaEncryptionPattern.matcher(advJsonCritStr);
			String val;
			while(matcher.find()) {
				val  = matcher.group(1);
				if(val.contains("&comma;")) {
					String[] splitCriteria = val.split(",");
					StringBuilder formedString = new StringBuilder();
					for(int i=0;i<splitCriteria.length-1;i++) {
						formedString.append("\\\"").append(splitCriteria[i]).append("\\\",");
					}
					formedString.append("\\\"").append(splitCriteria[splitCriteria.length-1]).append("\\\"");
					// String.replace swaps every occurrence of the group text. A later match of
					// identical text, taken from the unchanged scan, finds nothing left to
					// replace.
					advJsonCritStr = advJsonCritStr.replace(val, formedString);
				}
			}
			advJsonCritStr = advJsonCritStr.replaceAll("&comma;", ",");
		}
		advJsonCritStr = advJsonCritStr.replaceAll("&space;", " ");
		return new JSONObject(advJsonCritStr);
	}

	/**
	 * Loads the saved inputs of one data block for one profile and template, each joined with its
	 * input definition. It returns a map with blockInput, the list of input objects, and
	 * isInputModified. Each input carries its saved VALUE, the template default, labels,
	 * validation and display flags, and either select OPTIONS or MACROS.
	 */
	public static HashMap getBlockDataInput(Long dBlockId, ADSResourceBundle rb, Long notifId, Long templateId, Boolean isInputModified) throws Exception {
		HashMap map = new HashMap();
		JSONArray blockInput = new JSONArray();
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELAIncidentWFInputs"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("ELAIncidentWFInputs", "ADSIMBlockTypeInput", new String[]{"INPUT_TYPE_ID"}, new String[]{"BLOCK_TYPE_INPUT_ID"}, 2));
		Criteria crit = new Criteria(Column.getColumn("ELAIncidentWFInputs", "NOTIFID"), notifId, 0);
		crit = crit.and(new Criteria(Column.getColumn("ELAIncidentWFInputs", "DATA_BLOCK_ID"), dBlockId, 0));
		crit = crit.and(new Criteria(Column.getColumn("ELAIncidentWFInputs", "IM_WF_TEMPLATE_ID"), templateId, 0));
		query.setCriteria(crit);
		DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
		if(!dobj.isEmpty()) {
			Iterator it = dobj.getRows("ELAIncidentWFInputs");
			while(it.hasNext()) {
				Row dataBlockRow = (Row)it.next();
				if(dataBlockRow!=null) {
					JSONObject dataBlockObj = new JSONObject();
					String value = (String) dataBlockRow.get("ATTRIB_VALUE");
		            dataBlockObj.put("VALUE", value);
					Row row = dobj.getRow("ADSIMBlockTypeInput", new Criteria(Column.getColumn("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID"), (Long)dataBlockRow.get("INPUT_TYPE_ID"), 0));
					
		            String templateValue = IMUtil.getTemplateValue(dBlockId, (Long) row.get("BLOCK_TYPE_INPUT_ID"),rb);
		            // The flag only moves from false to true here; a saved value Urgent against
		            // the template value Normal sets it.
		            if(!isInputModified && !value.equals(templateValue)){
		                isInputModified = true;
		            }
		            dataBlockObj.put("TEMPLATE_VALUE", templateValue);
		            dataBlockObj.put("ID", (Long) row.get("BLOCK_TYPE_INPUT_ID"));
		            String atrtibName =(String) row.get("ATTRIBUTE_NAME");
		            dataBlockObj.put("ATTRIB_NAME", atrtibName);
		       		dataBlockObj.put("LABEL", rb.getString((String) row.get("LABEL")));
		            dataBlockObj.put("VALIDATION_IDS",IMUtil.getValidationIds((Long) row.get("BLOCK_TYPE_INPUT_ID"), (Boolean) row.get("IS_MANDATORY")));
		            dataBlockObj.put("IS_EDITABLE",(Boolean) row.get("IS_EDITABLE") );
		            dataBlockObj.put("IS_VISIBLE",(Boolean) row.get("IS_VISIBLE") );
		            dataBlockObj.put("IS_MANDATORY",(Boolean) row.get("IS_MANDATORY"));
		            dataBlockObj.put("MAX_LENGTH",(Integer) row.get("MAX_LENGTH"));
		            dataBlockObj.put("MIN_VALUE",(Integer) row.get("MIN_VALUE"));
		            // MAX_LEN_TEXT fills the label_max_length message with the translated label
		            // and the maximum length. A null MAX_LENGTH throws on toString.
		            dataBlockObj.put("MAX_LEN_TEXT", rb.handleGetObject("ads.incident_workflow.label_max_length", new String[]{rb.getString((String) row.get("LABEL")),row.get("MAX_LENGTH").toString()}));
		            dataBlockObj.put("INPUT_TYPE",(String) row.get("INPUT_TYPE"));
		            // Select inputs get their options from IMUtil.getInputOptions, and allOptions
		            // is then expected on dataBlockObj; get throws JSONException if it is absent.
		            // When allOptions is true, OPTIONS is set to every field from the workflow
		            // handler. Other input types get macros instead.
		            if(((String) row.get("INPUT_TYPE")).equalsIgnoreCase("select")){
		            	IMUtil.getInputOptions((Long) row.get("BLOCK_TYPE_INPUT_ID"),rb,dataBlockObj);  
		                if((Boolean) dataBlockObj.get("allOptions")){
		                	ELAIncidentWFHandler elaIncidentWFHandler = new ELAIncidentWFHandler();
		                	dataBlockObj.put("OPTIONS",  elaIncidentWFHandler.getInputOptions("ALL_FIELDS"));
		                }    
		            }else{
		                dataBlockObj.put("MACROS", IMUtil.getInputMacros((Long) row.get("BLOCK_TYPE_INPUT_ID"),rb));
		            }
		            if(row.get("HELP_TEXT")!=null){
		              dataBlockObj.put("HELP_TEXT", rb.getString((String)row.get("HELP_TEXT")));
		            }
		            // A webhookId input holds a numeric webhook ID. Its template details are
		            // added, and isInputModified is set back to false whatever earlier inputs set.
		            // A non-numeric value throws NumberFormatException.
		            if(atrtibName.equalsIgnoreCase("webhookId")) {
		            	WebhookTemplate webhookTemplate = new WebhookTemplate(Long.parseLong(value));
		            	dataBlockObj.put("WEBHOOK_DETAILS", webhookTemplate.serializeToJson());
		            	isInputModified = false;
		            }
		            blockInput.put(dataBlockObj);
				}
			}
		}
		map.put("blockInput", blockInput);
		map.put("isInputModified", isInputModified);
		return map;
	}
	
	/**
	 * Responds with the distinct USERNAME values from Users that the criteria matches against the
	 * trimmed input, in query order. Failures, including a null value, are printed and leave no
	 * response set.
	 */
	public static void getUserName(String value, ResponseBuilder responseBuilder) {
		try {

			SelectQueryImpl uSql = new SelectQueryImpl(Table.getTable("Users"));
			uSql.addSelectColumn(Column.getColumn("Users", "*"));
			Column uCol = Column.getColumn("Users", "USERNAME");
			uSql.addSelectColumn(uCol);
			uSql.setCriteria(new Criteria(Column.getColumn("Users", "USERNAME"), value.trim(),12));

			Set userListSet=new LinkedHashSet();
			DataObject dobj = PersistenceDBUtil.getPersistence().get(uSql);
			Iterator uItr = dobj.getRows("Users");
			while (uItr.hasNext()) {
				Row r = (Row) uItr.next();
				userListSet.add((String)r.get("USERNAME"));
			}
			responseBuilder.setResponse(new JSONArray(userListSet));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the FORMAT_MESSAGE of the profile's additional options row, or an empty string when
	 * the profile has no such row.
	 */
	public static String getFormatMessagePattern(Long notifid) throws DataAccessException {
		String pattern = "";
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AlertProfileAdditionalOptions"));
		selectQuery.addSelectColumn(new Column(null,"*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AlertProfileAdditionalOptions", "NOTIFID"), notifid, 0));
		DataObject dob = PersistenceDBUtil.getPersistence().get(selectQuery);
		if(dob.getRows("AlertProfileAdditionalOptions").hasNext()) {
			pattern = dob.getFirstRow("AlertProfileAdditionalOptions").get("FORMAT_MESSAGE").toString();	
		}
		return pattern;
	}

    /**
     * Treats a value as a search for unassigned entries when it is a prefix of unassigned in any
     * letter case, such as Un or UNASS but not unassignedX. It then adds an OR of two wildcard
     * terms on key, the escaped value and an escaped dash, wrapped in parentheses, and returns
     * true. Otherwise it adds nothing and returns false.
     */
    public static boolean addCriteriaForName(String key,String value,ADSClientIndexTableDataAdapter emberTableAdapter) throws BaseStatusCode{
        if("unassigned".startsWith(value.toLowerCase())){
            StringBuilder Crit=new StringBuilder();

            Crit=emberTableAdapter.addORQueryString(Crit,key,"*"+LogIndexingAPI.escapeQuery(value)+"*");
            Crit=emberTableAdapter.addORQueryString(Crit,key,"*"+LogIndexingAPI.escapeQuery("-")+"*");
            emberTableAdapter.addQueryString("("+Crit+")");
            return true;
        }
        return false;
    }
    
    /**
     * Looks the field up by NAME in the given DataObject, without a new query, and returns
     * runtimetype plus, when the field has a value provider, options. The provider class is loaded
     * by name and instantiated through reflection, and only the value under the first key its
     * result iterates is kept. An unknown field returns an empty object. A known field without a
     * runtime type row throws NullPointerException.
     */
    public static JSONObject getFieldTypeAndOptions(DataObject dataObject,String fieldName) throws Exception {
        JSONObject returnJSON = new JSONObject();
        Row adsFieldRow = dataObject.getRow("ADSFields",new Criteria(Column.getColumn("ADSFields","NAME"), (Object)fieldName,0));
        if(adsFieldRow != null){
            Long fieldId = (Long) adsFieldRow.get("FIELD_ID");
            Row adsFieldvalueprovidersRow = dataObject.getRow("ADSFieldsVsValueProviders",new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, 0));
            Row adsFieldruntimetypesRow = dataObject.getRow("ADSFieldRunTimeTypes",new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, 0));
            returnJSON.put("runtimetype", adsFieldruntimetypesRow.get("RUN_TIME_TYPE"));
            if(adsFieldvalueprovidersRow != null){
                JSONObject FieldValues = new JSONObject();
                String className = (String) adsFieldvalueprovidersRow.get("VALUE_PROVIDER_CLASS");
                FieldValueProvider valueProviderClass = (FieldValueProvider) Class.forName(className).newInstance();
                FieldValues = valueProviderClass.getValueList(fieldId);
                
                Iterator FieldValuesKey = FieldValues.keys();
                if(FieldValuesKey.hasNext()){
                    String keyName =(String) FieldValuesKey.next();
                    returnJSON.put("options",FieldValues.get(keyName));
                }
            }
        }

        return returnJSON;
    }

	/**
	 * Returns only STATUS false when the user may not access the profile. Otherwise it gives
	 * STATUS true and the profile name, translated when ISRESOLVENEEDED is set, as in
	 * getEditAlertData. TEMPLATE_ID is added only when a workflow is configured and its template
	 * still exists.
	 */
	public static JSONObject getConfiguredWFTemplateId(Long notifid, Long userId,Boolean isAdmin) throws Exception {
		JSONObject result = new JSONObject();
		if(!AlertUtil.validateProfiles(notifid, userId, isAdmin)) {
			result.put("STATUS", false);
			return result;		}
		result.put("STATUS", true);
		DataObject DO =  AlertUtil.getDOForProfileID(notifid);
		String alertName = (String)DO.getFirstValue("NotificationType", "NOTIFNAME");
		if((Boolean)DO.getFirstValue("NotificationType", "ISRESOLVENEEDED")) {
			alertName = bundle.getString(alertName);
		}
		result.put("PROFILE_NAME", alertName);
		Iterator workflowItr = DO.getRows("ELAIncidentWFDetails");
		if(workflowItr.hasNext()) {
			Row r = (Row) workflowItr.next();
			if(IMUtil.checkTemplateExists((Long)r.get("IM_WF_TEMPLATE_ID"), null)) {
				result.put("TEMPLATE_ID", (Long) r.get("IM_WF_TEMPLATE_ID"));
			}
		}
		return result;		
	}

}
