/*
 * Turns audit records and report field metadata into display-ready text and query pieces.
 * RequestAttributes maps each key of audited request JSON to a bundle key, a visibility flag, a
 * display priority and rules for rendering its value. checkForValidRequestAttributes filters and
 * rewrites a JSON object by these rules, and getMapping and getClientDisplayName resolve its
 * labels. parseDataValue drives these steps to render the SUBJECT_ATTRIBUTES, CLIENT_DETAILS and
 * REMARKS columns as localized text. Separately, the resource-field helpers read the
 * IDMFResourceFields and IDMFUsersResourceFieldsMapping tables to pick visible fields and the
 * default sort field, and build Column and date Criteria objects for report queries. Most methods
 * log and swallow exceptions, then return null, their input or partial results.
 */
package com.calvodex.idmf.fw.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.Gson;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IDMReportUtils {
	
    /**
     * Shared logger; every catch block in this class logs here at SEVERE with the exception before
     * falling back to its default result.
     */
    private static Logger logger = Logger.getLogger(IDMReportUtils.class.getName());
    /**
     * Raw values that checkIfChangeRequired turns into localized text; each string is also a
     * RequestAttributes constant name, so getMapping can resolve it to that constant's bundle key.
     * Matching is case-sensitive, and any other value passes through unchanged.
     */
    private static Set<String> mapRequestAttribute = new HashSet<>(Arrays.asList(
            "ACTIVE", "INACTIVE", "OPEN", "SUPER_ADMIN", "ADMINISTRATOR", "USER"));

    /**
     * Import sources, each paired with a bundle key used as its audit remark template; getTemplate
     * returns only the key, so callers must still resolve it through a resource bundle.
     */
    public enum UserImportType {
        MANUALLY ("idmf.admin_audit.remarks.import_manually"), CSV ("idmf.admin_audit.remarks.import_csv"), DIRECTORY ("idmf.admin_audit.remarks.import_directory"), DIRECTORYSYNC ("idmf.admin_audit.remarks.directory_sync");
        private final String template;

        UserImportType(String templ) {
            this.template = templ;
        }
        
        public String getTemplate() {
            return this.template;
        }
    }
    
    
    /**
     * Catalog of keys that may appear in audited request JSON. A constant name must match the JSON
     * key exactly, because lookups go through valueOf and EnumUtils.isValidEnum; keys without a
     * constant, and constants with isVisible false, are left out of audit display.
     * checkForValidRequestAttributes sorts keys by ascending priority, so lower numbers are shown
     * first.
     */
    public enum RequestAttributes 
    {
        //{clientKey,isVisible,defaultValueBundle,parseJSON,dataType,isChecked,unchecked,priority, parseLabel, maskedValue}
        //boolean--> checkbox, JSON, JSON --AppModel
        ENTITYID("idmf.applications.config.fields.entity_id",true,"","","","","",145, "", ""), 
        ACS_URL("idmf.applications.add_application.fields.acs_url",true,"","","","","",147,"",""), 
        APP_NAME("idmf.applications.list_applications.columns.name.application_name",true,"","","","","",142,"",""),
        APPLICATION_NAME("idmf.applications.list_applications.columns.name.application_name",true,"","","","","",141,"",""),
        LOGIN_URL("idmf.applications.idp_info.login_url",true,"","","","","",140,"",""),
        DOMAIN_LABEL("idmf.applications.config.fields.domain_name",false,"","","","","",50,"",""),
        /**
         * parseLabel DOMAIN_LABEL makes getMapping take the heading from the DOMAIN_LABEL entry of
         * the same JSON when that entry exists; DOMAIN_LABEL is not visible, so it never gets a
         * row of its own and its value is not rewritten.
         */
        DOMAIN_IDENTIFIER("idmf.applications.config.fields.domain_id",true,"","","","","",147, "DOMAIN_LABEL",""),
        CUSTOM_LABEL("idmf.applications.config.fields.customdomain",false,"","","","","",148,"",""),
        CUSTOM_IDENTIFIER("idmf.applications.config.fields.customdomain",true,"","","","","",149,"CUSTOM_LABEL",""),
        IS_IDP_INITIATED_FLOW("idmf.applications.config.is_idp_initiated",false,"","","","","",90,"",""),
        /**
         * Checkbox attributes: the raw value goes through Boolean.parseBoolean, so "true" in any
         * case shows the idmf.common.text.enabled text and any other value shows the disabled
         * text.
         */
        IS_SCIM_ENABLED("idmf.applications.config.is_scim_enabled",true,"","","checkbox","idmf.common.text.enabled", "idmf.common.text.disabled",100,"",""),
        IS_CREATE_USER("idmf.applications.config.is_create_user_enabled",true,"","","checkbox","idmf.common.text.enabled", "idmf.common.text.disabled",120,"",""),
        IS_DELETE_USER("idmf.applications.config.is_delete_user_enabled",true,"","","checkbox","idmf.common.text.enabled", "idmf.common.text.disabled",130,"",""), 
        SCIM_IDENTIFIER("idmf.applications.config.fields.scim_id",true,"","","","","",102, "SCIM_IDENTIFIER_LABEL", ""),
        SCIM_API_KEY("idmf.applications.config.fields.scim_api_key",true,"","","","","",105, "SCIM_API_KEY_LABEL", "******"),
        BASE_DOMAIN_NAME("idmf.directory.add_directory.label.tenant_identifier",true,"","","","","",150,"",""), 
        DAILY_SYNC_TIME_MIN("idmf.directory.directory_list.schedule.sync.time_min",true,"","","","","",160,"",""),
        DAILY_SYNC_TIME_HOUR("idmf.directory.directory_list.schedule.sync.time_hour",true,"","","","","",170,"",""),
        LAST_SYNCHED_STATUS("idmf.directory.columns.last_sync_status.name",false,"","","","","",180,"",""),
        SYNC_SETUP("idmf.directory.directory_list.sync_setup",true,"","","","","",190,"",""),
        STATUS("idmf.user.status.text.label",true,"","","","","",200,"",""),
        IS_ENABLED("idmf.applications.config.is_enabled",true,"","","checkbox","idmf.common.text.enabled","idmf.common.text.disabled",205,"",""), 
        
        
        AZURE_AUTH_TOKEN_ID("idmf.directory.add_directory.azure_token_id",false,"","","","","",210,"",""), //hidden fields; not to be displayed at Audit
        LDAP_SSL("idmf.directory.add_directory.label.ldap_ssl",false,"","","","","",220,"",""), //hidden fields; not to be displayed at Audit
        CLIENT_IP("idmf.reports.app_access.columns.client_ip.label",true,"","","","","",230,"",""),
        CLIENT_OS("idmf.reports.app_access.columns.client_os.label",true,"","","","","",240,"",""), 
        CLOSE_ACCOUNT_REASON("idmf.subscriptions.close_account.label.reason",true,"","","","","",250,"",""), 
        CLOSE_ACCOUNT_COMMENTS("idmf.subscriptions.close_account.label.comments",true,"","","","","",260,"",""), 
        CLIENT_BROWSER("idmf.reports.app_access.columns.client_browser.label",true,"","","","","",270,"",""),
        CLIENT_DEVICE("idmf.reports.app_access.columns.client_device.label",true,"","","","","",280,"",""), 
        LDAP_PORT("idmf.directory.add_directory.label.ldap_port",false,"","","","","",290,"",""), //hidden fields; not to be displayed at Audit
        LDAP_SERVER("idmf.directory.add_directory.label.ldap_server",false,"","","","","",300,"",""), //hidden fields; not to be displayed at Audit
        DIRECTORY_NAME("idmf.directory.add_directory.label.directory_name",true,"","","","","",310,"",""), 
        DIRECTORY_DISPLAY_NAME("idmf.directory.add_directory.label.directory_name",true,"","","","","",320,"",""), 
        DIRECTORY_PROVIDER("idmf.directory.add_directory.label.directory_type_name",true,"","","","","",330,"",""), 
        OPEN("idmf.subscription.text.account_restored",true,"","","","","",340,"",""),
        ACTIVE("idmf.common.text.enabled",true,"","","","","",350,"",""),
        INACTIVE("idmf.common.text.disabled",true,"","","","","",360,"",""),
        RELAY_STATE("idmf.applications.edit_application.labels.relay_state",true,"","","","","",370,"",""),
        ROLE("idmf.directory.users.columns.role.name",true,"","","","","",380,"",""),
        SYNCHED_OBJECTS("idmf.directory.columns.synched_objects.name",true,"","","","","",390,"",""),
        LOGOUT_URL("idmf.applications.idp_info.logout_url",true,"","","","","",400,"",""),
        /**
         * A defaultValueBundle replaces the submitted value with that bundle text when the text is
         * non-empty, so an uploaded file is shown as the generic upload message, not as its
         * content.
         */
        ICON("idmf.applications.add_application.update_icon",true, "idmf.common.text.upload_file","","","","",410,"",""), 
        DESCRIPTION("idmf.applications.add_application.fields.description", true,"","","","","",420,"",""), 
        SP_METADATA("idmf.applications.add_application.from_metadata",true, "idmf.common.text.upload_file","","","","",440,"",""), //special case; remove the file data
        /**
         * A non-empty parseJSON sends the attribute through
         * IDMReportsHandler.getCustomSubjectAttributes in parseDataValue; only its emptiness is
         * tested there, and the handler receives the key, not this method name.
         */
        VERIFICATION_MODE("idmf.domains.verification.verify_mode",true,"","parseVerificationMode","","","",470,"",""),
        IS_VERIFYING("idmf.domains.verification.is_verification",false,"","","","","",460,"",""), 
        DOMAIN_NAME("idmf.domains.add_domain.domain_name",true,"","","","","",450,"",""),
        EMAIL_ID("idmf.common.text.email",true,"","","","","",480,"",""),
        FIRST_NAME("idmf.common.text.first_name",true,"","","","","",490,"",""), 
        LAST_NAME("idmf.common.text.last_name",true,"","","","","",500,"",""),
        FULL_NAME("idmf.common.text.full_name",true,"","","","","",510,"",""), 
        SET_ONPREM_LICENSE("idmf.subscription.onprem_license.upload",true, "idmf.common.text.upload_file","","","","",520,"",""),
        LICENSE_XML("idmf.common.text.license_file",false,"","","","","",530,"",""), 
        EXPORT_DESCRIPTION("idmf.reports.export_description.name",true,"","","","","",540,"",""),
        PROFILE_NAME_FORMAT("idmf.personalise_settings.profile_name_format",true,"","parseDropDownList","","","",550,"",""), 
        PRODUCT_LOGO("idmf.personalise_settings.product_logo",true, "idmf.common.text.upload_file","","","","",560,"",""), 
        FAV_ICON("idmf.personalise_settings.fav_icon",true, "idmf.common.text.upload_file","","","","",570,"",""), 
        /**
         * Built with the one-argument constructor: visible, priority -1, and null for every string
         * setting.
         */
        SUPER_ADMIN("idmf.directory.users.role.super_admin"),
        ADMINISTRATOR("idmf.directory.users.role.admin"),
        USER("idmf.directory.users.role.user"),
        LOGO_IN_ALL_HEADER("idmf.reports.export_logo.text",true,"","","checkbox","Enabled","Disabled",590,"",""),
        BROWSER_TITLE("idmf.personalise_settings.browser_title_format",true,"","","","","",580,"",""),
        SCHEDULE_ENABLED("idmf.admin.manage_license.license_scheduler_config.label.scheduler_enabled",true,"","","checkbox", "idmf.common.text.enabled", "idmf.common.text.disabled",590,"",""),
        SCHEDULE_TYPE("idmf.admin.manage_license.license_scheduler_config.label.scheduler_type",true,"","","","","",600,"",""),
        SCHEDULE_DAY_OF_WEEK("idmf.admin.manage_license.license_scheduler_config.label.scheduler_day_of_week",true,"","","","","",605,"",""),
        SCHEDULE_DATE_OF_MONTH("idmf.admin.manage_license.license_scheduler_config.label.scheduler_date_of_month",true,"","","","","",608,"",""),
        SCHEDULE_TIME_HOUR("idmf.admin.manage_license.license_scheduler_config.label.scheduler_time_hour",true,"","","","","",610,"",""),
        SCHEDULE_TIME_MIN("idmf.admin.manage_license.license_scheduler_config.label.scheduler_time_min",true,"","","","","",620,"",""),
        RUN_NOW("idmf.admin.manage_license.license_scheduler_config.label.run_now",true,"","","","","",630,"",""),
        HAS_MANAGE_LICENSE_CRITERIA("idmf.admin.manage_license.license_scheduler_config.label.has_manage_license_criteria",true,"","","","","",640,"",""),
        HAS_UNMANAGE_LICENSE_CRITERIA("idmf.admin.manage_license.license_scheduler_config.label.has_unmanage_license_criteria",true,"","","","","",650,"",""),
        IS_EXPIRATION_ALERT_ENABLED("idmf.admin.manage_license.license_alert_config.label.expiration_alert_status",true,"","","checkbox", "idmf.common.text.enabled", "idmf.common.text.disabled",660,"",""),
        IS_COUNT_ALERT_ENABLED("idmf.admin.manage_license.license_alert_config.label.license_alert_status",true,"","","checkbox", "idmf.common.text.enabled", "idmf.common.text.disabled",670,"",""), 
        DAYS_TO_EXPIRE("idmf.admin.manage_license.license_alert_config.label.days_to_expire",true,"","parseDropDownList","","","",680,"",""), 
        LICENSE_COUNT("idmf.admin.manage_license.license_alert_config.label.remaining_license_count",true,"","","","","",690,"",""),
        ADMIN_EMAILS("idmf.admin.manage_license.license_alert_config.label.admin_email_address",true,"","","","","",700,"",""),
        SUB_DOMAIN("idmf.common.text.sub_domain",true,"","","","","",710,"",""),
        IS_AUTH_PROVIDER_ENABLED("idmf.admin.logon_settings.authentication_provider.status",true,"","","checkbox", "idmf.common.text.enabled", "idmf.common.text.disabled",720,"",""),
        LOGIN_REDIRECT_URI("idm.iamapps.config.fields.login_redirect_uri",true,"","parseOAuthRedirectUrls","","","",740,"",""),
        IDP_INITIATE_URL("idm.iamapps.app_config.fields.idp_initiate_url",true,"","","","","",750,"",""),
        JWKS_URL("idm.iamapps.custom.sso.oauth.jwks_url",true,"","","","","",760,"",""),
        ACCESS_TOKEN_LIFE_TIME("idm.iamapps.custom.sso.oauth.access_token_validity",true,"","","","","",770,"",""),
        OAUTH_AUTH_METHOD("idm.iamapps.custom.sso.oauth.client_auth_mode",true,"","parseAppModules","","","",780,"",""),
        OAUTH_KEY_ALGORITHM("idm.iamapps.custom.sso.oauth.key_algorithm",true,"","","","","",790,"",""),
        OAUTH_GRANT_TYPES("idm.iamapps.custom.sso.oauth.response_type",true,"","parseAppModules","","","",800,"",""),
        REFRESH_TOKEN_STATUS("idm.iamapps.custom.sso.oauth.allow_refresh_token",true,"","","checkbox", "idmf.common.text.enabled", "idmf.common.text.disabled",810,"",""),
        SCOPE("idm.iamapps.config.fields.default_scope",true,"","parseAppModules","","","",820,"",""),
        MODULES("idm.iamapps.app_config.module",true,"","parseAppModules","","","",830,"",""),
        /**
         * These identifiers have an empty client key; parseDataValue names them through
         * IDMAppHandler.getCustomAppAttributeName using the JSON's MODEL_ID, and leaves them out
         * when MODEL_ID is missing or the value is empty.
         */
        AUTH_IDENTIFIER_1("",true,"","parseCustomAppAttributeName","","","",840,"",""),
        AUTH_IDENTIFIER_2("",true,"","parseCustomAppAttributeName","","","",850,"",""),
        AUTH_IDENTIFIER_3("",true,"","parseCustomAppAttributeName","","","",860,"",""),
        SAML_IDENTIFIER_1("",true,"","parseCustomAppAttributeName","","","",870,"",""),
        SAML_IDENTIFIER_2("",true,"","parseCustomAppAttributeName","","","",880,"",""),
        IS_AUTH_AUTHENTICATOR_ENABLED("idmf.admin.logon_settings.authenticator.status",true,"","","checkbox", "idmf.common.text.enabled", "idmf.common.text.disabled",730,"",""),
        /**
         * Shares its bundle key and priority 590 with LOGO_IN_ALL_HEADER and SCHEDULE_ENABLED;
         * keys of equal priority keep their incoming order, since Collections.sort is stable.
         */
        LOGO_IN_ALL_HEADERS("idmf.reports.export_logo.text",true,"","","checkbox","Enabled","Disabled",590,"","");

        /**
         * Shorthand for role names: visible, priority -1 so they sort ahead of every other
         * attribute, and no default, checkbox, parse, label or mask settings.
         */
        RequestAttributes(String clientKey) 
        {
            this(clientKey, true, null, null, null, null, null, -1, null, null);
        }
            
        /**
         * Stores the ten settings in the order given by the comment at the top of the enum;
         * isChecked and unchecked become enabledMsg and disabledMsg, and parseJSON becomes
         * parseMethod.
         */
        RequestAttributes(String clientKey,boolean isVisible,String defaultValueBundle,String parseJSON,String dataType, String isChecked,String unchecked,int priority, String parseLabel, String maskedValue) 
        {
            this.respName = clientKey;
            this.isVisible = isVisible;
            this.defaultMsg = defaultValueBundle;
            this.parseMethod = parseJSON;
            this.dataFieldType = dataType;
            this.enabledMsg = isChecked;
            this.disabledMsg = unchecked;
            this.priority=priority;
            this.parseLabel = parseLabel;
            this.maskedData = maskedValue;
        }
        
        public String getClientMsg() {
            return respName;
        }

        public boolean getVisibility() {
            return this.isVisible;
        }
        
        /**
         * Resolves the stored key through the given bundle on each call;
         * checkForValidRequestAttributes calls it twice for each visible key.
         */
        public String getDefaultMsg(ADSResourceBundle rb) throws Exception{
            return rb.getString(defaultMsg);
        }
        
        public String getParseMethod() throws Exception{
            return this.parseMethod;
        }
        
        public String getDataFieldType(){
            return this.dataFieldType;
        }
        
        /**
         * Used in this class only for attributes whose dataFieldType is checkbox, when the value
         * parses as true; getDisabledMsg covers every other value.
         */
        public String getEnabledMsg(ADSResourceBundle rb) throws Exception{
            return rb.getString(enabledMsg);
        }
         
        public String getDisabledMsg(ADSResourceBundle rb) throws Exception{
            return rb.getString(disabledMsg);
        }
        
        public int getPriority() throws Exception{
            return this.priority;
        }
        
        /**
         * Name of a sibling JSON key whose value supplies the display heading; getMapping uses it
         * when params contain that key.
         */
        public String getLabel() {
        	return this.parseLabel;
        }

        /**
         * Returns the masked data if one is specified by the attribute. 
         * Eg.: To mask the SCIM_API_KEY forcibly
         * @return the masked string configured for this attribute
         */
        public String getMaskedData() {
        	return this.maskedData;
        }
        
        /**
         * Bundle key for the column heading, resolved by getMapping and parseLabel.
         */
        private final String respName;
        private final boolean isVisible;
        private final String defaultMsg;
        /**
         * dataFieldType is "checkbox", empty or null across the constants; enabledMsg and
         * disabledMsg are bundle keys read only for checkbox attributes.
         */
        private final String dataFieldType,parseMethod,enabledMsg,disabledMsg;
        /**
         * Ranges from -1 to 880 across the constants, so the subtraction in the priority
         * comparator cannot overflow.
         */
        private final int priority;
        private final String parseLabel, maskedData;
    }
    
    
    /**
     * Lists the names of a resource's fields that the current user sees. All of the user's mapping
     * rows are loaded, then each field of the named resource is kept when the user has no rows, no
     * row for that field, or a row with IS_VISIBLE true. A user with no preferences therefore sees
     * every field, and hiding a field takes an explicit row with IS_VISIBLE false. Order follows
     * the field query's rows, and any failure returns the names gathered so far.
     */
    public static ArrayList<String> getResourceFieldsList(String resourceName){
    	long userId = IDMCommonUtil.getCurrentUserId();
        ArrayList fieldsList = new ArrayList();
        try {
            SelectQuery userFieldsQuery = new SelectQueryImpl(Table.getTable("IDMFUsersResourceFieldsMapping"));
            userFieldsQuery.setCriteria(new Criteria(Column.getColumn("IDMFUsersResourceFieldsMapping", "USER_ID"), userId, 0));
                       
            userFieldsQuery.addSelectColumn(Column.getColumn("IDMFUsersResourceFieldsMapping", "*"));
            // Fetched once; each field below is matched against it in memory with a FIELD_ID
            // criteria.
            DataObject userFieldsDO = CommonUtil.getPersistence(new boolean[0]).get(userFieldsQuery);
            
            SelectQuery fieldQuery = new SelectQueryImpl(Table.getTable("IDMFResourceFields"));
            fieldQuery.addJoin(new Join("IDMFResourceFields", "IDMFResources", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            fieldQuery.setCriteria(new Criteria(Column.getColumn("IDMFResources", "RESOURCE_NAME"), resourceName, 0, false));
            
            fieldQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "*"));
            DataObject fieldDO = CommonUtil.getPersistence(new boolean[0]).get(fieldQuery);
            Iterator<Row> rows = fieldDO.getRows("IDMFResourceFields");
            while (rows.hasNext()) {
	   			 Row row = rows.next();
				  Criteria fieldCriteria =  new Criteria(Column.getColumn("IDMFUsersResourceFieldsMapping", "FIELD_ID"), row.get("FIELD_ID"), 0);
				  Row fieldRow = userFieldsDO.getRow("IDMFUsersResourceFieldsMapping", fieldCriteria);
				  // An empty mapping means the field is shown; a null IS_VISIBLE fails the Boolean
				  // unboxing in the next branch and ends the loop through the catch.
				  if (userFieldsDO.isEmpty() || fieldRow == null) {
					  fieldsList.add(row.get("FIELD_NAME"));
				  } else if ((Boolean) (fieldRow.get("IS_VISIBLE"))) {
					  fieldsList.add(row.get("FIELD_NAME"));
				 }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return fieldsList;
    }
    
    /**
     * Returns the field row marked IS_DEFAULT_SORT for the named resource, carrying FIELD_ID,
     * FIELD_NAME and IS_ASCENDING, or null when none is marked or the query fails; if several are
     * marked, the first row of the result is used.
     */
    public static Row getDefaultSortColumn(String resourceName) {
        Row defaultSortRow = null;
        Criteria defaultSortCriteria;
        try {
            SelectQuery fieldQuery = new SelectQueryImpl(Table.getTable("IDMFResourceFields"));
            fieldQuery.addJoin(new Join("IDMFResourceFields", "IDMFResources", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            defaultSortCriteria = new Criteria(Column.getColumn("IDMFResources", "RESOURCE_NAME"), resourceName, 0, false);
            defaultSortCriteria = defaultSortCriteria.and(new Criteria(Column.getColumn("IDMFResourceFields", "IS_DEFAULT_SORT"), true, 0));
            fieldQuery.setCriteria(defaultSortCriteria);

            fieldQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_ID"));
            fieldQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "FIELD_NAME"));
            fieldQuery.addSelectColumn(Column.getColumn("IDMFResourceFields", "IS_ASCENDING"));
            DataObject fieldDO = CommonUtil.getPersistence(new boolean[0]).get(fieldQuery);
            // An empty result gives null without reading any row.
            defaultSortRow = fieldDO.isEmpty() ? null : fieldDO.getFirstRow("IDMFResourceFields");
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return defaultSortRow;
    }
    
    
    /**
     * Builds the query Column for one field from a DataObject of IDMFResourceFields rows. A named
     * DB column is aliased to the field name; otherwise the field name itself is the column name.
     * The row's aggregate function is applied next, then a FUNCTION either comes from
     * IDMReportsHandler or wraps the column through Column.createFunction, again aliased to the
     * field name. Returns null when the field has no row (the null row throws and is caught) or
     * when onlyQueryColumn is set and the field is not a query column.
     */
    public static Column getColumnObject(DataObject columnDO, String resourceName,String fieldName, boolean onlyQueryColumn){
        Column column = null;
        try{
            Row r = columnDO.getRow("IDMFResourceFields", new Criteria(Column.getColumn("IDMFResourceFields", "FIELD_NAME"), fieldName, 0));
            
            // The cast runs before the onlyQueryColumn test, so a null IS_QUERY_COLUMN fails
            // unboxing and the method returns null even when onlyQueryColumn is false.
            if(!(Boolean)r.get("IS_QUERY_COLUMN") && onlyQueryColumn) //if only query column return only query columns
                return null; 
            
            String tableName = (String)r.get("TABLE_NAME");
            // Falls back to the field name; for example, field EMAIL_ID with no DB_COLUMN_NAME
            // gives columnName EMAIL_ID. It is read only when an aggregate function is set.
            String columnName = r.get("DB_COLUMN_NAME") != null ? (String)r.get("DB_COLUMN_NAME") : fieldName;
		
            if(r.get("DB_COLUMN_NAME") != null){
                column = new Column(tableName,(String)r.get("DB_COLUMN_NAME"));
                column = IDMReportsHandler.getAggregateColumn(column, r.get("COLUMN_AGGREGATE_FUNCTION"));
                column.setColumnAlias(fieldName);
            }else{
            	column = Column.getColumn(tableName, fieldName);
            	column = IDMReportsHandler.getAggregateColumn(column, r.get("COLUMN_AGGREGATE_FUNCTION"));
            }
            
            if(r.get("COLUMN_AGGREGATE_FUNCTION") != null){ //if aggregated the column name has to be changed
                column.setColumnName(columnName); //for invoking the aggregate function column name must be original db name
            }
            if(r.get("FUNCTION") != null){
                JSONObject resourceParams = new JSONObject();
                resourceParams.put("RESOURCE_NAME",resourceName);
                resourceParams.put("ROW_INFO", r);
                resourceParams.put("FIELD_NAME", fieldName);
                // The handler receives the resource name, the whole row and the field name, and
                // may return its own column; a null result falls back to applying FUNCTION by name
                // to the column built so far.
                Column functionColumn = IDMReportsHandler.getFunctionForColumn(resourceParams);
                column = functionColumn != null ? functionColumn : Column.createFunction((String)r.get("FUNCTION"), new Object[]{column});
                column.setColumnAlias(fieldName);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return column;
    }

    /**
     * Names of the fields whose IS_QUERY_COLUMN is false, in row order; these are the fields that
     * getColumnObject skips when onlyQueryColumn is true.
     */
    public static ArrayList<String> getNonDBColumns(DataObject columnsDO) throws DataAccessException{
        ArrayList<String> columnNames = new ArrayList<String>();
        Iterator<Row> rows = columnsDO.getRows("IDMFResourceFields",new Criteria(Column.getColumn("IDMFResourceFields", "IS_QUERY_COLUMN"), false, 0));
        while(rows.hasNext()){
            Row r = rows.next();
            columnNames.add((String)r.get("FIELD_NAME"));
        }
        return columnNames;
    }
    
    
    /**
     * Overload that resolves the column from its table and column names before delegating.
     */
    public static Criteria getCriteriaForDate(String tableName, String columnName, JSONArray dateRange,int query){
        return getCriteriaForDate(Column.getColumn(tableName, columnName), dateRange, query); 
    }

    
    /**
     * Maps an operator code onto a Criteria for a date column. Codes 0 and 14 both give a
     * comparator-14 criteria over the whole array, and 1 and 15 give a comparator-15 one. Code 5
     * uses only the second element and 7 only the first, each parsed as a long. Any other code, or
     * a failure, gives null. For example, query 7 with ["1700","1800"] builds a comparator-7
     * criteria against 1700L.
     */
    public static Criteria getCriteriaForDate(Column tableCol,JSONArray dateRange,int query) {
        Criteria subCrit = null;
        try {
        	// The whole range goes to the array-valued Criteria below, so its elements are copied
        	// out of the JSONArray first.
        	Object[] dateRangeArr = new Object[dateRange.length()];
        	for ( int i = 0; i < dateRange.length(); i++ ) {
        		dateRangeArr[i] = dateRange.get(i);
        	}
            if ((query == 0) || (query == 14)) {
                subCrit = new Criteria(tableCol, dateRangeArr, 14);
            }
            if ((query == 1) || (query == 15)) {
                subCrit = new Criteria(tableCol, dateRangeArr, 15);
            }
            if (query == 5) {
                // The element must be a JSON string: a number fails the String cast and a missing
                // element fails get, and both end in the catch with a null result.
                Long endDate = Long.parseLong((String) dateRange.get(1));
                subCrit = new Criteria(tableCol, endDate, query);
            }
            if (query == 7) {
                Long startDate = Long.parseLong((String) dateRange.get(0));
                subCrit = new Criteria(tableCol, startDate, 7);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return subCrit;
    }
    
    
    
    
    /**
     * Renders one audit column value for display. SUBJECT_ATTRIBUTES and CLIENT_DETAILS hold a
     * JSON object, which is filtered, localized and returned as a JSON string of heading-to-value
     * pairs in priority order. REMARKS holds either a message-key object or an error array, and it
     * is localized. Any other column is returned untouched. A failure while building the pairs
     * still returns those gathered so far as JSON.
     */
    public static Object parseDataValue(String columnName,Object columnValue,ADSResourceBundle rb){
        LinkedHashMap<String, Object> lhm=new LinkedHashMap();
        JSONObject jsonObject=null;
        try{
            if(columnName.equalsIgnoreCase("SUBJECT_ATTRIBUTES") || columnName.equalsIgnoreCase("CLIENT_DETAILS"))   //for invoking audit
            {
                jsonObject=new JSONObject((String)columnValue);
                // This call also rewrites jsonObject in place, giving each listed key a display
                // string as its value. With no visible keys the method returns null instead of an
                // empty object.
                List<String> requiredList = checkForValidRequestAttributes(jsonObject, null, rb); 
                if(requiredList.size(  ) < 1)
                  return null;
                Iterator<String> keys = requiredList.iterator();
                while(keys.hasNext())
                {
                   String key = keys.next(  );
                   // Resolved before the branch below, which replaces it for custom identifier
                   // keys.
                   String dispColumnName = getClientDisplayName(key, jsonObject, rb);
                   // Each name in requiredList passed EnumUtils.isValidEnum, so valueOf succeeds
                   // here.
                   String parseMethod = RequestAttributes.valueOf(key).getParseMethod();
                   Object value = jsonObject.get(key);
                    
                    
                    if(parseMethod.length()>0) 
                    {
                    	if(key.startsWith("SAML_IDENTIFIER") || key.startsWith("AUTH_IDENTIFIER") || key.equals("SCIM_API_KEY")) { //special case
                    		// Without MODEL_ID there is no app model to name the attribute, so the
                    		// key is dropped. The name from IDMAppHandler is a bundle key resolved
                    		// through rb, and an empty value is dropped too.
                    		if (jsonObject.has("MODEL_ID")) {
									dispColumnName = IDMAppHandler
	                                		.getCustomAppAttributeName(key, String.valueOf(
	                                				jsonObject.get("MODEL_ID")));
									if (value != null && !"".equals(value)) {
										lhm.put(rb.getString(dispColumnName), value);
									} 
                    		}
                    	} else {
                    	// The hook receives the value's string form; for LOGIN_REDIRECT_URI an
                    	// empty result skips the row, and for other keys only a null result does.
                    	Object customValue = IDMReportsHandler.getCustomSubjectAttributes(key, jsonObject.getString(key));
                    	if(key.equalsIgnoreCase("LOGIN_REDIRECT_URI") && customValue.equals(""))
                    		continue;
                    	if(customValue != null) { 
                    		lhm.put(dispColumnName, customValue);
                    		}
                    	}
                    }
                    else
                    {
                        if(value instanceof String)
                        {
                        	// Non-blank text may be a raw status or role name such as ACTIVE,
                        	// which checkIfChangeRequired swaps for its localized text; blank or
                        	// whitespace-only text is shown as a dash.
                        	if(!StringUtils.isBlank((String) value))
                        	{
                        		value =checkIfChangeRequired((String) value,rb);
                        		lhm.put(dispColumnName, value);
                        	}
                        	else
                        		lhm.put(dispColumnName, "-");
                        }
                        else if( value instanceof Boolean)
                        {
                            // Booleans are read as an outcome: true shows the successful text and
                            // false the failed text.
                            String readableValue = rb.getString("idmf.common.text.failed");
                            if((Boolean)value)  
                                readableValue = rb.getString("idmf.common.text.successful");
                            lhm.put(dispColumnName, readableValue);
                        }
                        else
                            lhm.put(dispColumnName, value);
                    }
                }
            }
            
            else if(columnName.equalsIgnoreCase("REMARKS"))
            {
                try{
                String value = (String)columnValue;
                // nextValue decides the shape: an object holds one message key, an array holds
                // error entries, and any other value, such as a plain string or a number, is
                // returned as stored.
                JSONTokener jt = new JSONTokener(value);
                Object obj = jt.nextValue();
                 
                if(obj instanceof JSONObject)
                {
                    JSONObject remarksObj =(JSONObject) obj;
                    jsonObject = remarksObj;
                    // An empty object is shown as a dash.
                    if(jsonObject.length() ==  0)
                     return "-";
                    String[] name = null;
                    if(jsonObject.has("Params"))
                    {
                        // Each Params element must be a JSON string; a number fails the cast, and
                        // the catch then returns the stored text.
                        JSONArray params = jsonObject.optJSONArray("Params");
                        name = new String[params.length()];
                        for(int j=0;j<params.length();j++)
                            name[j] =(String) params.get(j);
                    }
                    // Params fill the message placeholders in order; for example, message text
                    // "{0} users imported" with Params ["12"] gives "12 users imported".
                    value = jsonObject.has("Params") ? MessageFormat.format(rb.getString(jsonObject.getString("key")),name) : rb.getString(jsonObject.getString("key"));
                    return value;
                    
                }
                else if(obj instanceof JSONArray)
                {
                    JSONArray errors = (JSONArray) obj;
                    if(errors.length() == 0)
                        return "-";
                    for(int i=0;i<errors.length();i++)
                    {
                        // Each entry needs a detail key and a source object whose pointer contains
                        // a slash; otherwise a JSON lookup or substring(-1) throws and the whole
                        // column falls back to its stored text.
                        JSONObject errorObject=errors.getJSONObject(i);
                        String details=errorObject.getString("detail");
                        String[] name = null;
                        String pointer = errorObject.getJSONObject("source").getString("pointer");
                        // Keeps the text after the last slash: "/data/attributes/email" becomes
                        // "/email" and then "email", while a pointer ending in a slash gives an
                        // empty string.
                        pointer = pointer.substring(pointer.lastIndexOf("/"));
                        pointer = pointer.length() > 1 ? pointer.substring(1) : "";
                        
                        if(errorObject.has("Params"))
                        {
                            JSONArray params = errorObject.optJSONArray("Params");
                            name = new String[params.length()];
                            for(int j=0;j<params.length();j++)
                                name[j] =(String) params.get(j);
                        }
                        details = errorObject.has("Params") ? MessageFormat.format(rb.getString(details),name) : rb.getString(details);
                        // Each entry is rewritten in place: Params is removed and detail becomes
                        // the localized message, so the returned array keeps every other field,
                        // such as source, unchanged.
                        errorObject.remove("Params");
                        errorObject.put("detail", details);   
                    }
                    return errors.toString();
                }
                else
                    return columnValue;
            
            }
            catch(Exception e)
            {
                // Any parse or bundle failure in the REMARKS branch returns the stored text, so
                // the remark is still shown.
                logger.log(Level.SEVERE, "Error occured while parsing I18N audit data", e);
                return columnValue;
            }
                    
            }
            else
                return columnValue;
            
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        // Reached after the attribute branch ends or fails; Gson writes a LinkedHashMap in
        // insertion order, which is the priority order built above.
        return new Gson().toJson(lhm, LinkedHashMap.class);
    }
    
    
    /**
     * Resolves a constant's heading through the default bundle from I18N; an unknown key makes
     * valueOf throw, and that exception reaches the caller.
     */
    public static String parseLabel(String key) throws Exception 
    {
    ADSResourceBundle rb = I18N.getInstance().getBundle();
        return rb.getString(RequestAttributes.valueOf(key).getClientMsg());
    }
    
    
    /**
     * Returns the names of the visible RequestAttributes present in jsonObject, plus any
     * additionalVisibility names, sorted by ascending priority. As a side effect, each listed
     * key's value in jsonObject is overwritten with a display string: a non-empty default message
     * replaces it, and a checkbox attribute becomes its enabled or disabled text. Keys with no
     * constant or with visibility false stay in jsonObject unchanged but are not listed. A failure
     * returns whatever was listed so far, possibly unsorted.
     */
    public static List<String> checkForValidRequestAttributes(JSONObject jsonObject, String[] additionalVisibility, ADSResourceBundle rb) {
        List<String> requiredList = new ArrayList<String>();
        try {
            Iterator it = jsonObject.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                Object value = jsonObject.get(key);
                if (EnumUtils.isValidEnum(RequestAttributes.class, key)) {
                    RequestAttributes VALUE = RequestAttributes.valueOf(key);
                    if (VALUE.getVisibility()) {
                        requiredList.add(key);
                        String data = value.toString();
                        // The default text is looked up twice, once to test and once to use; for
                        // example, SP_METADATA shows the upload_file bundle text instead of the
                        // metadata it carried, when that text is non-empty.
                        if (!"".equals(VALUE.getDefaultMsg(rb))) {
                            data = VALUE.getDefaultMsg(rb);
                        }
                        // Checked after the default, so for a checkbox attribute the enabled or
                        // disabled text takes precedence over any default message.
                        if ("checkbox".equalsIgnoreCase(VALUE.getDataFieldType())) {
                            Boolean isEnabled = Boolean.parseBoolean(value.toString());
                            data = (isEnabled) ? VALUE.getEnabledMsg(rb) : VALUE.getDisabledMsg(rb);
                        }
                        jsonObject.put(key, data);
                    }
                }
            }
            // Extra names are added without checking that they exist in jsonObject or in the enum,
            // and duplicates are kept.
            if(additionalVisibility!=null){
                for(String key : additionalVisibility){
                    requiredList.add(key);

                }
            }
            // Ascending priority: for example, APPLICATION_NAME (141) comes before ENTITYID (145),
            // which comes before ACS_URL (147), and role constants at -1 come first. A name that
            // is not a constant makes valueOf throw, and the comparator then reports it as equal
            // to the other name.
            Collections.sort(requiredList, new Comparator<String> (){
                @Override
                public int compare(String s,String t1) {
                    try{
                        int sPriority=RequestAttributes.valueOf(s).getPriority();
                        int t1Priority=RequestAttributes.valueOf(t1).getPriority();
                        return sPriority-t1Priority;
                    }catch(Exception e){
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                    return 0;
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return requiredList;
    }


/**
 * Returns the bundle key for an attribute's heading. For a parseLabel attribute whose companion
 * key is present in params, it returns the bundle text of the key stored there instead; for
 * example, DOMAIN_IDENTIFIER with a DOMAIN_LABEL entry resolves that entry's value. A name that is
 * not a constant comes back unchanged, and so does the original key when a lookup fails.
 */
public static String getMapping(String key, JSONObject params, ADSResourceBundle rb) {
 	try {
        if(!EnumUtils.isValidEnum(RequestAttributes.class, key)){
         return key;
        }
        RequestAttributes val = RequestAttributes.valueOf(key);
        String keyLabel = val.getLabel();
        // params is null when called from checkIfChangeRequired, so that path always ends at the
        // client key.
        if (keyLabel != null && keyLabel.length() > 0 && params !=null && params.has(keyLabel)) {
            return rb.getString(params.getString(keyLabel));
        }
        key = val.getClientMsg();
       
    } catch (Exception e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }
    return key;
}


/**
 * Passes getMapping's result through the bundle once more to get display text; a name that is not
 * a constant is itself looked up as a bundle key. On failure the original key is returned.
 */
public static String getClientDisplayName(String key, JSONObject params, ADSResourceBundle rb) {
    try {
        String msgMap = getMapping(key, params, rb);                                
        if (msgMap != null) {
            key = rb.getString(msgMap);
        }
    } catch (Exception e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }
    return key;
}


/**
 * Localizes a stored status or role name: "INACTIVE" becomes the text for
 * idmf.common.text.disabled and "USER" the text for idmf.directory.users.role.user. Any value
 * outside mapRequestAttribute, or one whose lookup fails, is returned as given.
 */
public static String checkIfChangeRequired(String value, ADSResourceBundle rb) {
	try {
		if(mapRequestAttribute.contains(value)) {
			String msgMap = getMapping(value,null,rb);
			if(msgMap!=null) {
				value=rb.getString(msgMap);
			}
			}
		} 
	catch(Exception e) {
			logger.log(Level.SEVERE , e.getMessage(), e);
		}
		return value;
	}
}
