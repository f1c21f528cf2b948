/*
 * Reads, saves, copies and deletes self-update layouts: named layouts of ordered sections whose
 * fields carry display text, validation, choice lists and, for the manager field, per-domain
 * search containers, plus per-layout non-custom toggles and photo upload settings.
 * getLayoutDetails loads one layout with a single joined query and reshapes it into JSON, and
 * saveLayout takes that same shape back, rewrites the section and field rows and then hands the
 * rules to ModificationRuleHandler. Policies point at layouts through the PolicySULayout table,
 * which getLayoutID, getLayoutsGeneralDetails, updatePolicyVsLayout and the delete checks read or
 * change. setAdvanceLayoutDetails also pushes the union of all layouts' allowed photo extensions
 * into the URL definition of the profile photo servlet path.
 */
package com.calvodex.adssp.server.configuration.layout;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.LayoutHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.usermanagement.UserMgmtUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and constants, so the methods share no state beyond the logger; each
 * one reads or writes the database on its own.
 */
public class SULayoutHandler {
    
    private static Logger logger=Logger.getLogger("serverout");
    
    //field id types
    public static final int TEXT_BOX    = 1;
    public static final int TEXT_AREA   = 2;
    public static final int DROP_DOWN   = 3;
    public static final int CHECK_BOX   = 4;
    public static final int RADIO_BUTTON = 5;
    /**
     * Value stored in FIELD_ID for built-in controls; getLayoutDetails attaches COUNTRY_LIST only
     * to a BUILD_IN field whose action id is COUNTRY_FIELD, and isManagerSearchAllowed requires
     * BUILD_IN on the MANAGER_FIELD row.
     */
    public static final int BUILD_IN    = 6;
    
    //non-custom attributes
    public static final int PHOTO_UPLOAD_ATTRIB = 1956;
    /**
     * These ids are stored as ATTRIB_ACTION_ID in SUNonCustomFields, one row per layout and id;
     * addAdvanceLayoutDetails enables PHOTO_UPLOAD_ATTRIB, SHOW_REPORTING_TO and
     * SHOW_DIRECT_REPORTS for each new layout.
     */
    public static final int UPDATE_JPEG_ATTRIB = 1957;
    public static final int FORCE_UPDATE = 1958;
    public static final int READ_ONLY_LAYOUT    = 1959;
    public static final int SHOW_REPORTING_TO   = 1960;
    public static final int SHOW_DIRECT_REPORTS = 1961;
    
    //validation flag
    public static final int EMAIL_VALIDATION = 0x0002;
    /**
     * Bits OR-ed into SUFields.VALIDATION_FLAG; updateValidationFlag writes only NUMBER_VALIDATION
     * or 0, while getLayoutDetails reports a single bit per field through getValidationFlag.
     */
    public static final int MOBILE_NUM_VALIDATION = 0x0004;
    public static final int NUMBER_VALIDATION = 0x0008;
    public static final int LETTER_VALIDATION = 0x0010;
    
    //tables
    public static final String SU_LAYOUT_TABLE = "SULayout";
    public static final String SU_SECTIONS_TABLE = "SUSections";
    public static final String POLICY_SU_LAYOUT_TABLE = "PolicySULayout";
    public static final String SU_FIELDS_TABLE = "SUFields";
    /**
     * A manager field has one mapping row per domain, linked to its SUFields row by UNIQUE_ID and
     * to its search container rows by CONFIG_ID; getLayoutDetails joins the tables along that
     * chain.
     */
    public static final String SU_FIELDS_VS_DOMAIN_MAPPING = "SUFieldVsDomainMapping";    //for manager container   
    public static final String SU_FIELD_SEARCH_CONTAINERS = "SUFieldSearchContainers";   //for manager container
    /**
     * Holds the same table name as POLICY_SU_LAYOUT_TABLE; every policy-to-layout lookup and
     * update in this class goes through this constant.
     */
    public static final String POLICY_VS_SUL_TABLE = "PolicySULayout";
    public static final String SU_NON_CUSTOM_FIELDS = "SUNonCustomFields";
    public static final String SU_PHOTO_UPLOAD_CONFIG = "SUPhotoUploadConfig";    
    
    //columns
    public static final String LAYOUT_ID = "LAYOUT_ID";
    public static final String LAYOUT_NAME = "LAYOUT_NAME";
    public static final String CREATED_TIME = "CREATED_TIME";
    public static final String MODIFIED_TIME = "MODIFIED_TIME";
    public static final String ATTRIB_ACTION_ID = "ATTRIB_ACTION_ID";
    public static final String ATTRIB_ACTION_NAME = "ATTRIB_ACTION_NAME";
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String SIZE = "SIZE";
    public static final String WIDTH = "WIDTH";
    public static final String HEIGHT = "HEIGHT";
    public static final String EXTENSIONS = "EXTENSIONS";
    
    //object types
    public static final Integer GROUP_OBJECT_TYPE_ID = 1;
    public static final Integer USER_OBJECT_TYPE_ID = 2;
    public static final Integer OU_OBJECT_TYPE_ID = 3;
    public static final Integer COMPUTER_OBJECT_TYPE_ID = 4;
	public static final Integer DOMAIN_OBJECT_TYPE_ID = 5;
    
    public static final String SECTION_NAME = "SECTION_NAME";
    public static final String SECTION_SEQ = "SECTION_SEQ";
    public static final String SECTION_ID = "SECTION_ID";
    public static final String FIELD_ID = "FIELD_ID";
    public static final String ATTRIB_SEQ = "ATTRIB_SEQ";
    public static final String POSITION = "POSITION";
    public static final String ATTRIB_DISPLAY_TEXT = "ATTRIB_DISPLAY_TEXT";
    public static final String DEFAULT_VALUE = "DEFAULT_VALUE";
    public static final String ISMANDATORY = "ISMANDATORY";
    public static final String ISREADONLY = "ISREADONLY";
    public static final String MINLEN = "MINLEN";
    public static final String MAXLEN = "MAXLEN";
    public static final String HELPTEXT = "HELPTEXT";
    public static final String VALIDATION_FLAG = "VALIDATION_FLAG";
    public static final String PHONE_FORMAT = "PHONE_FORMAT";
    
    /**
     * Only a field with this action id gets DEFAULT_MANAGER_TEXT and MANAGER_CONTAINERS in
     * getLayoutDetails, and the same id is appended to actionList there even when no section holds
     * the field.
     */
    public static final int MANAGER_FIELD = 1213;
    public static final int COUNTRY_FIELD = 1219;
    
    public static final int CUSTOM_ATT_STARTS = 1350;
	public static final int CUSTOM_ATT_ENDS = 1400;
    
    /**
     * Whitelist of SUFields columns that saveLayout copies from a field's JSON; keys are
     * upper-cased before the check, so other keys the UI object carries, such as
     * ATTRIB_ACTION_NAME or DEFAULT_MANAGER_TEXT, are not written.
     */
    public static final List<String> SUFIELDS_REQUIRED_COLUMNS = Arrays.asList(ATTRIB_ACTION_ID,
            FIELD_ID,
            ATTRIB_SEQ,
            POSITION,
            ATTRIB_DISPLAY_TEXT,
            DEFAULT_VALUE,
            ISMANDATORY,
            ISREADONLY,
            MINLEN,
            MAXLEN,
            HELPTEXT,
            VALIDATION_FLAG,
            PHONE_FORMAT);
    
    /**
     * Returns the layout mapped to the policy, read through the cached persistence bean; it
     * returns 0 both when the policy has no mapping and when the lookup throws, so callers see the
     * two cases alike.
     */
    public static Long getLayoutID(Long policyId){
        try{
            Criteria lC = new Criteria(Column.getColumn(POLICY_VS_SUL_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            Object layoutId = DBUtil.getColumnValue(POLICY_VS_SUL_TABLE, LAYOUT_ID, lC, PersistenceFactory.SSPPersistenceBean.Cached);
            if(layoutId!=null){
                return (Long)layoutId;
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in the getLayoutID ::"+e.getMessage(), e);
        }
        return 0l;
	}
    /**
     * Builds the full JSON for one layout from the LAYOUT_ID and ADMIN_VIEW props. One joined
     * query fetches the layout with its sections, fields, choice values, manager mappings,
     * containers, OU rows and domain group rows, and everything after it only filters that
     * DataObject in memory. On an exception it logs and returns what was put so far, which is an
     * empty object unless the failure happens in the final puts.
     */
    public static JSONObject getLayoutDetails(JSONObject layoutProps, ADSSPResourceBundle rb){
		JSONObject layoutDetails = new JSONObject();
		try{
            // The current credential wins; LOGIN_ID from the props is used only when AuthUtil
            // returns none, and if that is null too the manager container filter below is skipped.
            Long loginId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getLoginId() : (Long) layoutProps.get("LOGIN_ID");
            Long layoutID = layoutProps.optLong("LAYOUT_ID");
            boolean adminView = layoutProps.optBoolean("ADMIN_VIEW");
			// Keyed by lower-cased LDAP name; consulted only for attributes whose ATTRIB_ID lies
			// between 1501 and 2000.
			Hashtable customAttribDataTypeMap  = ReportAttributeHandler.getCustomAttributesDataType();
           
			// actionList collects the action id of every field in section and field order,
			// followed by the four defaults appended near the end; mandatoryAttribs holds the
			// subset whose ISMANDATORY is true.
			ArrayList actionList = new ArrayList();
            ArrayList mandatoryAttribs = new ArrayList();
            
			// The whole ADSMAttributeDetails table is loaded once so that each field's name,
			// handler type and LDAP name are found in memory by MODIFY_ID rather than with one
			// query per field.
			DataObject aNameObj = com.calvodex.adssp.server.db.util.DBUtil.getPersistence().get("ADSMAttributeDetails", (Criteria)null);
			
			String layoutName = "";
			String layoutNameKey = "";
            // Every join is a LEFT join rooted at SULayout, so a layout with no sections, fields
            // or containers still brings back its SULayout row and lObj is not empty.
            Criteria lC = new Criteria(Column.getColumn("SULayout", "LAYOUT_ID"),layoutID,QueryConstants.EQUAL);
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SULayout"));
            sq.addJoin(new Join(Table.getTable("SULayout"),Table.getTable("SUSections"),new String[]{"LAYOUT_ID"},
                          new String[]{"LAYOUT_ID"},Join.LEFT_JOIN));
			 sq.addJoin(new Join(Table.getTable("SULayout"),Table.getTable("SUNonCustomFields"),new String[]{"LAYOUT_ID"},
                          new String[]{"LAYOUT_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SULayout"),Table.getTable("SUPhotoUploadConfig"),new String[]{"LAYOUT_ID"},
                          new String[]{"LAYOUT_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUSections"),Table.getTable("SUDropDownVals"),new String[]{"SECTION_ID"},
                          new String[]{"SECTION_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUSections"),Table.getTable("SUCheckBoxVals"),new String[]{"SECTION_ID"},
                          new String[]{"SECTION_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUSections"),Table.getTable("SURadioButVals"),new String[]{"SECTION_ID"},
                          new String[]{"SECTION_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUSections"),Table.getTable("SUFields"),new String[]{"SECTION_ID"},
                          new String[]{"SECTION_ID"},Join.LEFT_JOIN));
            // The chain runs from the field to its per-domain mapping by UNIQUE_ID, to that
            // mapping's containers by CONFIG_ID, and to OU rows by matching OBJECT_VALUE with
            // OBJECT_GUID.
            sq.addJoin(new Join(Table.getTable("SUFields"),Table.getTable("SUFieldVsDomainMapping"),new String[]{"UNIQUE_ID"},
                          new String[]{"UNIQUE_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUFieldVsDomainMapping"),Table.getTable("SUFieldSearchContainers"),new String[]{"CONFIG_ID"},
                          new String[]{"CONFIG_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUFieldSearchContainers"),Table.getTable("ADSMOUDetails"),new String[]{"OBJECT_VALUE"},
                          new String[]{"OBJECT_GUID"},Join.LEFT_JOIN));
           // Adds one LEFT join per domain from PolicyHandler.getSUDomains to that domain's group
           // table, so group containers can be named from lObj later; a group whose domain table
           // is not joined here gets no entry in CONTAINER_DETAILS.
           Set<String> domainSet = PolicyHandler.getSUDomains();
            Iterator<String> domainsItr = domainSet.iterator();
            while(domainsItr.hasNext())
            {
                String domainName = domainsItr.next();
                String grpTable = DomainUtil.getDomainGroupTableName(domainName);
                sq.addJoin(new Join(Table.getTable("SUFieldSearchContainers"),Table.getTable(grpTable),new String[]{"OBJECT_VALUE"},
                              new String[]{"OBJECT_GUID"},Join.LEFT_JOIN));
            }
            sq.setCriteria(lC);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("SUSections", "SECTION_SEQ"), true));
            sq.addSortColumn(new SortColumn(Column.getColumn("SUFields", "ATTRIB_SEQ"), true));
			DataObject lObj = com.calvodex.adssp.server.db.util.DBUtil.getPersistence().get(sq);
			if(!lObj.isEmpty()){
				// The localized name is shown, while the raw resource key is returned separately
				// as layoutNameKey.
				Row r = lObj.getFirstRow(SULayoutHandler.SU_LAYOUT_TABLE);
				layoutName = rb.getString((String)r.get(LAYOUT_NAME));
				layoutNameKey = (String)r.get(LAYOUT_NAME);
				// sIdArr, groups and fields are parallel: entry n of each describes the nth
				// section read, holding its SECTION_SEQ as a string, its name object and its grid
				// of fields.
				JSONArray sIdArr = new JSONArray();
				JSONArray groups = new JSONArray();
				JSONArray fields = new JSONArray();
				Iterator sIt = lObj.getRows(SULayoutHandler.SU_SECTIONS_TABLE);
				while(sIt.hasNext()){
					JSONObject sN = new JSONObject();
					Row sR = (Row)sIt.next();
					sN.put(SECTION_NAME, rb.getString((String)sR.get(SECTION_NAME)));
					sN.put(SECTION_NAME+"_KEY", (String)sR.get(SECTION_NAME));
                    sN.put(SECTION_SEQ, (Object)sR.get(SECTION_SEQ));
                    sIdArr.put(((Long)sR.get(SECTION_SEQ)).toString());
					groups.put(sN);
					// Fields are picked from the rows already in lObj by SECTION_ID, so no further
					// query runs for them.
					Criteria fC = new Criteria(Column.getColumn(SULayoutHandler.SU_FIELDS_TABLE, SULayoutHandler.SECTION_ID),sR.get(SULayoutHandler.SECTION_ID),QueryConstants.EQUAL);
					JSONArray fieldsArray = new JSONArray();
					Iterator fIt = lObj.getRows(SULayoutHandler.SU_FIELDS_TABLE,fC);
					while(fIt.hasNext()){
						Row fR = (Row)fIt.next();
						List cL = fR.getColumns();
						actionList.add(fR.get(SULayoutHandler.ATTRIB_ACTION_ID));
                        if((Boolean)fR.get(SULayoutHandler.ISMANDATORY)){
                            mandatoryAttribs.add(fR.get(SULayoutHandler.ATTRIB_ACTION_ID));
                        }
						JSONObject fA = new JSONObject();
						// Every column of the field row is copied into fA, with three transformed
						// on the way: display text is localized and its key kept as
						// ATTRIB_TXT_KEY, the validation flag is narrowed to one bit, and help
						// text has newlines replaced by <br> for HTML.
						for(int i=0;i<cL.size();i++){
							if(cL.get(i).equals(SULayoutHandler.ATTRIB_DISPLAY_TEXT)){
								fA.put((String)cL.get(i),rb.getString((String)fR.get((String)cL.get(i))));
								fA.put("ATTRIB_TXT_KEY",(Object)fR.get((String)cL.get(i)));
							}
                            else if(cL.get(i).equals(VALIDATION_FLAG)){
                                // The Long value goes through its string form to an int; for
                                // example a stored 0x0018 is reported as 0x0008, because
                                // NUMBER_VALIDATION is tested before LETTER_VALIDATION.
                                int validationFlag = new Integer(((Long)fR.get((String)cL.get(i))).toString());
                                fA.put((String)cL.get(i), getValidationFlag(validationFlag));
                            }
                            else if(cL.get(i).equals(SULayoutHandler.HELPTEXT)){
                                String helpTextVal = (String)fR. get((String)cL.get(i));
                                helpTextVal = helpTextVal.replaceAll("\n","<br>");
                                fA.put((String)cL.get(i), helpTextVal);
                            }
							else{
								fA.put((String)cL.get(i),(Object)fR.get((String)cL.get(i)));
							}
							
							// Matching on the DEFAULT_VALUE column makes the manager extras run
							// once per manager field row, since each column name appears once in
							// cL.
							if ((((Long) fR.get(SULayoutHandler.ATTRIB_ACTION_ID)) == SULayoutHandler.MANAGER_FIELD) && SULayoutHandler.DEFAULT_VALUE.equals(cL.get(i))) {
								String managerDN = (String)fR.get(SULayoutHandler.DEFAULT_VALUE);
								String managerText = "";
								try {
									// The DN from its first DC= onward names the domain; for
									// CN=A,OU=B,DC=x,DC=y the domain is looked up for DC=x,DC=y
									// and its users are searched by DN_STRING to show the
									// manager's SAM_ACCOUNT_NAME.
									if(managerDN != null && managerDN.indexOf("DC=")!=-1)
									{
										String getDNCfromManagerDN = managerDN.substring(managerDN.indexOf("DC="));
										String dName = DomainHandler.getDomainName(getDNCfromManagerDN);
										if(dName != null)
										{
											Hashtable queryData = new Hashtable();
												queryData.put("SEARCH_STRING", managerDN);
												queryData.put("SEARCH_COLUMNS", new String[]{"DN_STRING"});
												queryData.put("DOMAIN_NAME", dName);
											ArrayList objectList = UserUtil.getUsersList(queryData);
											if(!objectList.isEmpty()) {
												Properties userProp =(Properties)objectList.get(0);
												managerText = (String) userProp.get("SAM_ACCOUNT_NAME");
											}
										}
									}
								} catch(Exception e){
									logger.log(Level.SEVERE, ":: Exception in the getLayoutDetails ::"+e.getMessage(), e);
								}
								// managerText stays empty when the DN has no DC= part, the domain
								// is not found, no user matches or the lookup throws; the rest of
								// the layout is still built.
								fA.put("DEFAULT_MANAGER_TEXT", managerText);
								JSONObject managerContainers = new JSONObject();
								Criteria domainCrit = null;
								// Mappings are filtered by domain only for a login that
								// isADSSPUser reports false for: in admin view to the login's own
								// domain, otherwise to every domain of the login's forest, found
								// from its root naming context. In other cases, or when the forest
								// list is empty, domainCrit stays null and getRows gets no filter.
								if (loginId != null && !ADSSPRoleHandler.isADSSPUser(loginId)) {
									if(adminView)
									{
										domainCrit = new Criteria(Column.getColumn(SULayoutHandler.SU_FIELDS_VS_DOMAIN_MAPPING, "DOMAIN_NAME"), DomainHandler.getDomainName(loginId), QueryConstants.EQUAL, false);
									}
									else
									{
									String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME", DomainHandler.getDomainName(loginId), "ROOT_DOMAIN_NAMING_CONTEXT");
									ArrayList<Properties> domainList = DomainHandler.getForestDomains(rootDomainNamingcontext, loginId);
										for (Properties domainProp : domainList) {
										String domName =domainProp.get("DOMAIN_NAME").toString();
											if (domainCrit == null) {
												domainCrit = new Criteria(Column.getColumn(SULayoutHandler.SU_FIELDS_VS_DOMAIN_MAPPING, "DOMAIN_NAME"), domName, QueryConstants.EQUAL, false);
											} else {
												domainCrit = domainCrit.or(new Criteria(Column.getColumn(SULayoutHandler.SU_FIELDS_VS_DOMAIN_MAPPING, "DOMAIN_NAME"), domName, QueryConstants.EQUAL, false));
											}
									}
								}
                                }
								// Each mapping row yields one entry in managerContainers keyed by
								// its domain name, holding OU details under "3", group GUIDs under
								// "1", the domain under "5" when present, and a combined
								// CONTAINER_DETAILS list for display.
								Iterator cItr = lObj.getRows(SULayoutHandler.SU_FIELDS_VS_DOMAIN_MAPPING,domainCrit);
								while(cItr.hasNext()){
									JSONObject containers = new JSONObject();
									JSONArray ouObjArr = new JSONArray();
                                    Row cRow = (Row)cItr.next();
									String domName = (String) cRow.get("DOMAIN_NAME");
									String grpTable = DomainUtil.getDomainGroupTableName(domName);
									Long configId = (Long)cRow.get("CONFIG_ID");
									Criteria c = new Criteria(Column.getColumn(SULayoutHandler.SU_FIELD_SEARCH_CONTAINERS,"CONFIG_ID"),configId,QueryConstants.EQUAL);
									Criteria ouCrit = new Criteria(Column.getColumn(SULayoutHandler.SU_FIELD_SEARCH_CONTAINERS, "OBJECT_TYPE_ID"), SULayoutHandler.OU_OBJECT_TYPE_ID, QueryConstants.EQUAL);
									Criteria grpCrit = new Criteria(Column.getColumn(SULayoutHandler.SU_FIELD_SEARCH_CONTAINERS, "OBJECT_TYPE_ID"), SULayoutHandler.GROUP_OBJECT_TYPE_ID, QueryConstants.EQUAL);
									Criteria domCrit = new Criteria(Column.getColumn(SULayoutHandler.SU_FIELD_SEARCH_CONTAINERS, "OBJECT_TYPE_ID"), SULayoutHandler.DOMAIN_OBJECT_TYPE_ID, QueryConstants.EQUAL);
									ArrayList<String> ouGuids = new ArrayList<String>();
									ArrayList<String> grpGuids = new ArrayList<String>();
									JSONArray contDetails = new JSONArray();

									Iterator itr = lObj.getRows(SULayoutHandler.SU_FIELD_SEARCH_CONTAINERS, c.and(ouCrit));
									while (itr.hasNext()) {
										JSONObject cont = new JSONObject();
										Row contRow = (Row) itr.next();
										String objGuid = (String) contRow.get("OBJECT_VALUE");
										ouGuids.add(objGuid);
										Criteria guidCrit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), objGuid, QueryConstants.EQUAL, false);
										// An OU GUID is kept in ouGuids even when no ADSMOUDetails
										// row was joined for it; only CONTAINER_DETAILS leaves it
										// out.
										if (lObj.getRow("ADSMOUDetails", guidCrit) != null) {
											Row ouRow = lObj.getRow("ADSMOUDetails", guidCrit);
											cont.put("OBJECT_CLASS", "ou");
											cont.put("OBJECT_GUID", objGuid);
											cont.put("OBJECT_NAME", (Object) ouRow.get("NAME"));
											contDetails.put(cont);
										}
									}
									Iterator itr1 = lObj.getRows(SULayoutHandler.SU_FIELD_SEARCH_CONTAINERS, c.and(grpCrit));
									while (itr1.hasNext()) {
										JSONObject cont = new JSONObject();
										Row contRow = (Row) itr1.next();
										String objGuid = (String) contRow.get("OBJECT_VALUE");
										grpGuids.add(objGuid);
										// Group names are looked up in the group table of this
										// mapping row's own domain, so the name is found only if
										// that table was among the joins added above.
										Criteria guidCrit = new Criteria(Column.getColumn(grpTable, "OBJECT_GUID"), objGuid, QueryConstants.EQUAL, false);
										if (lObj.getRow(grpTable, guidCrit) != null) {
											Row ouRow = lObj.getRow(grpTable, guidCrit);
											cont.put("OBJECT_CLASS", "group");
											cont.put("OBJECT_GUID", objGuid);
											cont.put("OBJECT_NAME", (Object) ouRow.get("DISPLAY_NAME"));
											contDetails.put(cont);
										}
									}
									Iterator itr2 = lObj.getRows(SULayoutHandler.SU_FIELD_SEARCH_CONTAINERS, c.and(domCrit));
									JSONArray domDetails = new JSONArray();
									// Only the first domain-type container is read, so each
									// mapping gives at most one domain entry.
									if(itr2.hasNext()) {
										Row contRow = (Row) itr2.next();
										String domainName = (String) contRow.get("OBJECT_VALUE");
										domDetails.put(domainName);
										JSONObject cont = new JSONObject();
										cont.put("OBJECT_CLASS", "domain");
										cont.put("OBJECT_GUID", domainName);
										cont.put("OBJECT_NAME", domainName);
										contDetails.put(cont);
									}
									if(domDetails.length() > 0) {
										containers.put(SULayoutHandler.DOMAIN_OBJECT_TYPE_ID.toString(), domDetails);
									}
									
									ArrayList requiredColumns = new ArrayList();
									requiredColumns.add("DISTINGUISHED_NAME");
									requiredColumns.add("OBJECT_GUID");

									// OU properties are fetched again through OUUtil with only the
									// DN and GUID columns, so key "3" carries objects while key
									// "1" carries bare GUIDs; saveLayout reads OBJECT_GUID from
									// these objects when it saves type 3.
									String[] ouGuidsStrArray = ouGuids.toArray(new String[ouGuids.size()]);
									JSONArray ouProp = OUUtil.getOUProp(domName, "OBJECT_GUID", ouGuidsStrArray, requiredColumns, 1L);
									containers.put(OU_OBJECT_TYPE_ID.toString(), ouProp);
									containers.put(GROUP_OBJECT_TYPE_ID.toString(), grpGuids);
									containers.put("CONTAINER_DETAILS", contDetails);
									managerContainers.put(domName, containers);
                                }
								fA.put("MANAGER_CONTAINERS", managerContainers);
							}
							
							//to add attributes present in attributedetails to layout details
							if(cL.get(i).equals(SULayoutHandler.ATTRIB_ACTION_ID)) {
								// Matches the field's action id against MODIFY_ID in the preloaded
								// attribute rows to add the localized attribute name and its data
								// handler type.
								Criteria aNC = new Criteria(Column.getColumn("ADSMAttributeDetails", "MODIFY_ID"),fR.get((String)cL.get(i)),QueryConstants.EQUAL);
								Row aNR = aNameObj.getRow("ADSMAttributeDetails", aNC);
								fA.put("ATTRIB_ACTION_NAME", rb.getString((String)aNR.get("ATTRIB_COLUMN_NAME")));
								fA.put("ATTRIB_DATA_HANDLER_TYPE", (Object)aNR.get("DATA_HANDLER_TYPE"));
								Integer attribId = (Integer)aNR.get("ATTRIB_ID");
								if((attribId > 1500) && (attribId <= 2000)) {		//indicates custom attrib from ADSMAttributeDetails
									String ldapName = (String)aNR.get("ATTRIB_LDAP_NAME");
									// The data type can be null when the map has no entry for the
									// lower-cased LDAP name; the LDAP name itself is always added
									// for these ids.
									String dataType = (String)customAttribDataTypeMap.get(ldapName.toLowerCase());
									fA.put("ATTRIB_DATA_TYPE", dataType);
									fA.put("ATTRIB_LDAP_NAME", ldapName);
								}
							}
						}
                        //to get mulitValues fields if present.
						Long fId = (Long)fR.get(SULayoutHandler.FIELD_ID);
						// Choice fields take their options from the table that matches their type,
						// filtered by both action id and section; the options go under the table
						// name as key, which is the same key saveLayout looks for when writing
						// them back.
						if(fId==SULayoutHandler.DROP_DOWN || fId==SULayoutHandler.CHECK_BOX || fId==SULayoutHandler.RADIO_BUTTON) {
							JSONArray mulVal = new JSONArray();
							String tN = "SUDropDownVals";
							if(fId==SULayoutHandler.CHECK_BOX) {
                                tN = "SUCheckBoxVals";
                            }
							else if(fId==SULayoutHandler.RADIO_BUTTON) {
                                tN = "SURadioButVals";
                            }
                            Criteria mVC = new Criteria(Column.getColumn(tN,SULayoutHandler.ATTRIB_ACTION_ID),fR.get(SULayoutHandler.ATTRIB_ACTION_ID),QueryConstants.EQUAL);
                            mVC = mVC.and(Column.getColumn(tN,SULayoutHandler.SECTION_ID),sR.get(SULayoutHandler.SECTION_ID),QueryConstants.EQUAL);
							// Sorting by UNIQUE_ID reorders that table's rows inside lObj, so
							// options come out in UNIQUE_ID order for this field and for later
							// ones.
							lObj.sortRows(tN, new SortColumn[]{new SortColumn(Column.getColumn(tN, "UNIQUE_ID"), true)});
							Iterator mVIt = lObj.getRows(tN,mVC);
							while(mVIt.hasNext()){
								Row mVR = (Row)mVIt.next();
								String orgVal = (String)mVR.get("ORIGINAL_VAL");
								String disVal = (String)mVR.get("DISPLAY_VAL");
								Boolean selected = (Boolean)mVR.get("ISSELECTED");
								JSONObject vals = new JSONObject();
								vals.put("ORIGINAL_VAL",orgVal);
								vals.put("DISPLAY_VAL",disVal);
								vals.put("ISSELECTED",selected);
								mulVal.put(vals);
							}
							fA.put(tN,mulVal);
						}
						// Only a built-in field whose action id is COUNTRY_FIELD gets
						// COUNTRY_LIST, with the first entry of the list from UserMgmtUtil removed
						// before it is attached.
						if(fId == SULayoutHandler.BUILD_IN && (((Long)fR.get(SULayoutHandler.ATTRIB_ACTION_ID)) == SULayoutHandler.COUNTRY_FIELD)) {
							List countryList = UserMgmtUtil.getCountriesList();
							countryList.remove(0);
							fA.put("COUNTRY_LIST", countryList);
						}
						// Fields are placed by their 1-based ATTRIB_SEQ into rows of fieldsArray,
						// so fields sharing a sequence sit side by side in one inner array; for
						// sequences 1, 1, 2 the grid is [[f1, f2], [f3]]. A field with sequence 0
						// or none is left out of the grid but stays in actionList.
						int attribSeq = fA.optInt(SULayoutHandler.ATTRIB_SEQ);
						if(attribSeq>0) { //to avoid position being null
							attribSeq -= 1;	// for 0 offset index
							if(fieldsArray.opt(attribSeq)==null) {
								fieldsArray.put(attribSeq, new JSONArray());
							}
							fieldsArray.getJSONArray(attribSeq).put(fA);	//2D array
						}
					}
					fields.put(fieldsArray);
				}
                
                JSONObject nonCustomFields = new JSONObject();
                // When lObj holds no SUNonCustomFields table, a placeholder key is put so the
                // object is never empty; photoUploadConfig below follows the same rule.
                if(lObj.containsTable(SU_NON_CUSTOM_FIELDS)){
                    Iterator fIt = lObj.getRows(SU_NON_CUSTOM_FIELDS);
					while(fIt.hasNext()){
						Row fR = (Row)fIt.next();
                        nonCustomFields.put(((Long)fR.get(ATTRIB_ACTION_ID)).toString(),(Object)fR.get(IS_ENABLED));
                    }
                }
                else{
                    nonCustomFields.put("EMPTY_ELEMENT","TO_AVOID_NULLABLE_JSON");
                }
                
                JSONObject photoUploadConfig = new JSONObject();
                if(lObj.containsTable(SU_PHOTO_UPLOAD_CONFIG)){
                    Iterator fIt = lObj.getRows(SU_PHOTO_UPLOAD_CONFIG);
					while(fIt.hasNext()){
						Row fR = (Row)fIt.next();
                        // Each row writes the same four keys, so if several rows exist the last
                        // one read wins.
                        photoUploadConfig.put(SIZE,(Object)fR.get(SIZE));
                        photoUploadConfig.put(WIDTH,(Object)fR.get(WIDTH));
                        photoUploadConfig.put(HEIGHT,(Object)fR.get(HEIGHT));
                        photoUploadConfig.put(EXTENSIONS,(Object)fR.get(EXTENSIONS));
                    }
                }
                else{
                    photoUploadConfig.put("EMPTY_ELEMENT","TO_AVOID_NULLABLE_JSON");
                }
                
               // contains is called with Long values, matching the boxed Long ids added from the
               // rows, so an id that is already present is not appended a second time.
               if (!actionList.contains(1205L)) {		//to add this attrib by default
                    actionList.add(Long.valueOf(1205L));
                }
                if (!actionList.contains(1211L)) {    //to add this attrib by default
                    actionList.add(Long.valueOf(1211L));
                }
                if (!actionList.contains(1210L)) {   //to add this attrib by default
                    actionList.add(Long.valueOf(1210L));
                }
                if (!actionList.contains(1213L)) {
                    actionList.add(Long.valueOf(1213L));
                }
                
				layoutDetails.put("layoutName",layoutName);
				layoutDetails.put("layoutNameKey",layoutNameKey);
				layoutDetails.put("seqIds",sIdArr);
				layoutDetails.put("groups",groups);
				layoutDetails.put("fields",fields);
				layoutDetails.put("actionList",actionList);
                layoutDetails.put("mandatoryAttribs",mandatoryAttribs);
                layoutDetails.put("nonCustomFields",nonCustomFields);
                layoutDetails.put("photoUploadConfig",photoUploadConfig);
                // Rules come from ModificationRuleHandler for the same layout and view; outside
                // admin view, layoutFields also indexes every placed field by its action id.
                layoutDetails.put("rules",ModificationRuleHandler.getLayoutRules(layoutID, adminView, rb));
                if(!adminView) {
                    layoutDetails.put("layoutFields", getLayoutFields(fields));
                }
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, ":: Exception in the getLayoutDetails ::"+e.getMessage(), e);
		}
		return layoutDetails;
	}
    
    /**
     * Flattens the field grid from getLayoutDetails into one object keyed by each field's
     * ATTRIB_ACTION_ID as a string. The outer loop walks sections, the middle one the rows of
     * equal ATTRIB_SEQ and the inner one the fields of a row; when two fields share an action id,
     * the one reached later replaces the earlier one.
     */
    public static JSONObject getLayoutFields(JSONArray fields) {
        JSONObject layoutFields = new JSONObject();
        for (int fieldsIndex = 0; fieldsIndex < fields.length(); fieldsIndex++) {
            JSONArray groups = fields.getJSONArray(fieldsIndex);
            for (int groupsIndex = 0; groupsIndex < groups.length(); groupsIndex++) {
                JSONArray sections = groups.getJSONArray(groupsIndex);
                for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
                    JSONObject field = sections.getJSONObject(sectionIndex);
                    layoutFields.put(field.optString(ATTRIB_ACTION_ID), field);
                }
            }
        }
        return layoutFields;
    }
    
    /**
     * Returns the first of the mobile, email, number and letter flags whose bit is set, testing
     * them in that order, or 0 if none is set; for example 0x0006 gives 0x0004 and 0x0001 gives 0.
     */
    public static int getValidationFlag(int validationFlag){
        List<Integer> flags = Arrays.asList(MOBILE_NUM_VALIDATION, EMAIL_VALIDATION, NUMBER_VALIDATION, LETTER_VALIDATION);
        for(int flag:flags){
            if((flag & validationFlag)==flag){
                return flag;
            }
        }
        return 0;
    }
    
    /**
     * True only when one of the layout's sections holds the manager field as a BUILD_IN field; a
     * query failure is logged and reported as false.
     */
    public static boolean isManagerSearchAllowed(Long layoutID){
        boolean isManagerSearchAllowed = false;
        try{
            SelectQueryImpl sq = new SelectQueryImpl(new Table(SU_SECTIONS_TABLE));
            sq.addJoin(new Join(Table.getTable(SU_SECTIONS_TABLE),Table.getTable(SU_FIELDS_TABLE),new String[]{"SECTION_ID"},
                          new String[]{"SECTION_ID"},Join.LEFT_JOIN));
            Criteria crit = new Criteria(Column.getColumn(SU_SECTIONS_TABLE, LAYOUT_ID), layoutID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(SU_FIELDS_TABLE, ATTRIB_ACTION_ID), Long.valueOf(SULayoutHandler.MANAGER_FIELD), QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(SU_FIELDS_TABLE, FIELD_ID), Long.valueOf(SULayoutHandler.BUILD_IN), QueryConstants.EQUAL));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject obj = DBUtil.getPersistenceLite().get(sq);
            if(!obj.isEmpty()){
                isManagerSearchAllowed = true;
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in the isManagerSearchAllowed ::"+e.getMessage(), e);
        }
        return isManagerSearchAllowed;
    }
    
    //util methods for admin view
    
    public static JSONObject getLayoutsGeneralDetails() throws Exception{
        // Lists every layout in LAYOUT_ID order with the names of its policies joined by commas,
        // and builds POLICY_VS_LAYOUT, which maps each policy id string to its layout id string.
        // PolicyHandler.getPolicyName runs once per mapping row, and exceptions propagate to the
        // caller.
        JSONArray layoutDetails = new JSONArray();
        JSONObject policyVsLayoutDetails = new JSONObject();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(SU_LAYOUT_TABLE));
        sq.addSortColumn(new SortColumn(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_ID), true));
        sq.addSelectColumn(new Column(null, "*"));
        sq.addJoin(new Join(Table.getTable(SU_LAYOUT_TABLE), Table.getTable(POLICY_VS_SUL_TABLE),new String[] {LAYOUT_ID},new String[] {LAYOUT_ID},Join.LEFT_JOIN));
        DataObject obj = DBUtil.getPersistenceLite().get(sq);
        Iterator it = obj.getRows(SU_LAYOUT_TABLE);
        while(it.hasNext()){
            JSONObject layoutObject = new JSONObject();
            Row r = (Row)it.next();
            Long layoutId = (Long)r.get(LAYOUT_ID);
            layoutObject.put(LAYOUT_ID, layoutId);
            layoutObject.put(LAYOUT_NAME, r.get(LAYOUT_NAME));
            layoutObject.put(CREATED_TIME, (Object)r.get(CREATED_TIME));
            layoutObject.put(MODIFIED_TIME, (Object)r.get(MODIFIED_TIME));
            Criteria crit = new Criteria(Column.getColumn(POLICY_VS_SUL_TABLE, LAYOUT_ID), layoutId, QueryConstants.EQUAL);
            StringBuilder policiesTxt = new StringBuilder();
            // Policy rows come from the LEFT join already in obj, so a layout without policies
            // gets an empty APPLIED_POLICIES.
            Iterator itr = obj.getRows(POLICY_VS_SUL_TABLE, crit);    //to get policies associated to layouts
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                Long policyId = (Long)row.get("POLICY_ID");
                String policyName = PolicyHandler.getPolicyName(policyId);
                policiesTxt.append(policyName);
                // The comma is written only while more rows follow, so policies A and B give A,B
                // with no trailing comma.
                if(itr.hasNext()){
                    policiesTxt.append(",");
                }
                policyVsLayoutDetails.put(policyId.toString(),layoutId.toString());
            }
            layoutObject.put("APPLIED_POLICIES",policiesTxt);
            layoutDetails.put(layoutObject);
        }
        JSONObject returnObject = new JSONObject();
        returnObject.put("ALL_LAYOUTS", layoutDetails);
        returnObject.put("POLICY_VS_LAYOUT", policyVsLayoutDetails);
        return returnObject;
    }
    
    public static void deleteLayout(Long layoutID) throws Exception{
        // Deletes only when no policy maps to the layout, removing its modification rules before
        // its SULayout row; otherwise it throws ADSSPException with the layout id and deletes
        // nothing.
        Criteria c = new Criteria(Column.getColumn(POLICY_VS_SUL_TABLE,LAYOUT_ID),layoutID,QueryConstants.EQUAL);
        DataObject obj = DBUtil.getPersistence().get(POLICY_VS_SUL_TABLE,c);
        if(obj.isEmpty()){        
            ModificationRuleHandler.deleteModificationRules(layoutID);
            DBUtil.delete(SU_LAYOUT_TABLE,LAYOUT_ID,layoutID,QueryConstants.EQUAL);
        }
        else{
            throw new ADSSPException("Unable to delete. This layout is assigned to a policy/policies. Layout ID:"+layoutID);
        }
    }
    
    /**
     * Unlike getLayoutDetails, leaves both objects empty, with no placeholder key, when the layout
     * has no rows, which lets addClonedAdvanceLayoutDetails treat the keys of NON_CUSTOM_FIELDS as
     * the ids to copy. Errors are logged and the object built so far is returned.
     */
    public static JSONObject getAdvanceLayoutDetails(Long layoutID){
        JSONObject advancedLayoutDetails = new JSONObject();
        try{
            JSONObject nonCustomFields = new JSONObject();
            Criteria nCFC = new Criteria(Column.getColumn("SUNonCustomFields", LAYOUT_ID),layoutID,QueryConstants.EQUAL);
            DataObject nCFObj = DBUtil.getPersistence().get("SUNonCustomFields", nCFC);
            if(!nCFObj.isEmpty()){
                Iterator fIt = nCFObj.getRows(SU_NON_CUSTOM_FIELDS);
                while(fIt.hasNext()){
                    Row fR = (Row)fIt.next();
                    nonCustomFields.put(fR.get(ATTRIB_ACTION_ID).toString(),(Object)fR.get(IS_ENABLED));
                }
            }
            
            JSONObject photoUploadConfig = new JSONObject();
            Criteria pUCC = new Criteria(Column.getColumn("SUPhotoUploadConfig", LAYOUT_ID),layoutID,QueryConstants.EQUAL);
            DataObject pUCObj = DBUtil.getPersistence().get("SUPhotoUploadConfig", pUCC);
            if(!pUCObj.isEmpty()){
                Iterator fIt = pUCObj.getRows(SU_PHOTO_UPLOAD_CONFIG);
                while(fIt.hasNext()){
                    Row fR = (Row)fIt.next();
                    photoUploadConfig.put(SIZE,(Object)fR.get(SIZE));
                    photoUploadConfig.put(WIDTH,(Object)fR.get(WIDTH));
                    photoUploadConfig.put(HEIGHT,(Object)fR.get(HEIGHT));
                    photoUploadConfig.put(EXTENSIONS,(Object)fR.get(EXTENSIONS));
                }
            }
            
            advancedLayoutDetails.put("NON_CUSTOM_FIELDS", nonCustomFields);
            advancedLayoutDetails.put("PHOTO_UPLOAD_CONFIG", photoUploadConfig);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in the getLayoutsGeneralDetails ::"+e.getMessage(), e);
        }
        return advancedLayoutDetails;
    }
    
    /**
     * Stamps MODIFIED_TIME, then replaces the layout's non-custom rows with one enabled row per id
     * in enabledNonCustomFields and its photo config with one row when photoUploadConfig is not
     * empty. The old rows are deleted before the new ones are added in a single add, so an empty
     * array leaves the layout with no non-custom rows.
     */
    public static void setAdvanceLayoutDetails(Long layoutId, JSONArray enabledNonCustomFields, JSONObject photoUploadConfig) throws Exception{
        DataObject layoutObject = DBUtil.getPersistence().get(SU_LAYOUT_TABLE, new Criteria(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
        Row r = layoutObject.getFirstRow(SU_LAYOUT_TABLE);
        r.set(MODIFIED_TIME,System.currentTimeMillis());
        layoutObject.updateRow(r);
        DBUtil.getPersistence().update(layoutObject);

        DataObject obj = DBUtil.getPersistence().constructDataObject();
        // The criteria name only the table and the layout, so all of this layout's rows go,
        // whatever their ATTRIB_ACTION_ID.
        DBUtil.getPersistence().delete(new Criteria(Column.getColumn(SU_NON_CUSTOM_FIELDS, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
        for(int i=0;i<enabledNonCustomFields.length();i++){
            Row r1 = new Row(SU_NON_CUSTOM_FIELDS);
            r1.set(LAYOUT_ID,r.get(LAYOUT_ID));
            r1.set(ATTRIB_ACTION_ID,new Long(enabledNonCustomFields.getLong(i)));
            r1.set(IS_ENABLED,new Long(1));
            obj.addRow(r1);
        }
        
        DBUtil.getPersistence().delete(new Criteria(Column.getColumn(SU_PHOTO_UPLOAD_CONFIG, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
        // SIZE, WIDTH and HEIGHT are read with getLong, so all three must be present whenever the
        // object has any key; EXTENSIONS is optional and stored as null when absent.
        if(photoUploadConfig.length()>0){
            Row r2 = new Row(SU_PHOTO_UPLOAD_CONFIG);
            r2.set(LAYOUT_ID,r.get(LAYOUT_ID));
            r2.set(SIZE,new Long(photoUploadConfig.getLong(SIZE)));
            r2.set(WIDTH,new Long(photoUploadConfig.getLong(WIDTH)));
            r2.set(HEIGHT,new Long(photoUploadConfig.getLong(HEIGHT)));
			r2.set(EXTENSIONS,(String)photoUploadConfig.optString(EXTENSIONS,null));
            obj.addRow(r2);
        }
        DBUtil.getPersistence().add(obj);
        // The extension list is computed after the add, so it already includes this layout's new
        // EXTENSIONS; it is written as the allowed-extensions property of the file child node of
        // the updateProfilePhoto servlet URL.
        JSONObject allURLProps = new JSONObject();
        JSONObject urlProps = new JSONObject();
        urlProps.put("CHILD_NODE_NAME","file");
        urlProps.put("CHILD_NODE_VALUE","UPLOADED_FILE");
        urlProps.put("CHILD_NODE_PROP_NAME","allowed-extensions");
        urlProps.put("CHILD_NODE_PROP_VALUE", getAllowedFileExtensions());
        allURLProps.put("/ServletAPI/selfservice/updateProfilePhoto",urlProps);
        ADSMPersUtil.updateUrlDefinition(allURLProps);
    }
    
    /**
     * Unions the comma-separated EXTENSIONS of every photo config row, trimming each piece; rows
     * "jpg, png" and "png,gif" give jpg, png and gif once each, in HashSet order, joined by
     * commas. It returns an empty string when no row has extensions or on error.
     */
    public static String getAllowedFileExtensions(){
        try{
            Set<String> extensions = new HashSet<String>();
            DataObject dO = DBUtil.getPersistence().get(SU_PHOTO_UPLOAD_CONFIG, (Criteria) null);
            if(!dO.isEmpty()){
                Iterator it = dO.getRows(SU_PHOTO_UPLOAD_CONFIG);
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    String layoutExtension = (String)row.get(EXTENSIONS);
                    if(layoutExtension != null && !layoutExtension.isEmpty()){
                        String[] extensions1 = layoutExtension.split(",");
                        for(String extension : extensions1){
                            extensions.add(extension.trim());
                        }
                    }
                }
            }
            return StringUtils.join(extensions, ",");
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in getAllowedFileExtensions ::"+e.getMessage(), e);
        }
        return "";
    }
    
    /**
     * Points existing PolicySULayout rows at the layout ids given as values, keyed by policy id
     * strings; a policy without an existing row gets no new row. A failure such as a non-numeric
     * key is logged before the update, and nothing is changed.
     */
    public static void updatePolicyVsLayout(JSONObject policyVsLayout){
        try{
            Long[] policyIds = new Long[policyVsLayout.length()];
            Iterator policyIdsIterator = policyVsLayout.keys();
            int i = 0;
            while(policyIdsIterator.hasNext()){
                policyIds[i++] = Long.parseLong(policyIdsIterator.next().toString());
            }
            Criteria crit = new Criteria(Column.getColumn(POLICY_VS_SUL_TABLE, "POLICY_ID"), policyIds, QueryConstants.IN);
            DataObject obj = DBUtil.getPersistence().get(POLICY_VS_SUL_TABLE, crit);
            Iterator itr = obj.getRows(POLICY_VS_SUL_TABLE);
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                Long policyId = (Long)row.get("POLICY_ID");
                // The row's policy id is looked up again in the input by its string form, which
                // matches the keys parsed above.
                Long layoutId = policyVsLayout.getLong(policyId.toString());
                row.set(LAYOUT_ID, layoutId);
                obj.updateRow(row);
            }
            DBUtil.getPersistence().update(obj);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in the updatePolicyVsLayout ::"+e.getMessage(), e);
        }
    }
    
    /**
     * Never returns false: it returns true or throws ADSSPException with a resource key as
     * message, for layout id 1, which that key calls the default layout, or for a layout still
     * mapped to a policy.
     */
    public static boolean isAbleToDelete(Long layoutId) throws Exception{
        if(layoutId == 1){
            throw new ADSSPException("adssp_admin_selfupdate_layout_sorry_cant_del_default_lay");
        }
        else if(DBUtil.getColumnValue(POLICY_VS_SUL_TABLE, LAYOUT_ID, new Criteria(Column.getColumn(POLICY_VS_SUL_TABLE, LAYOUT_ID), layoutId, QueryConstants.EQUAL))!=null){
            throw new ADSSPException("adssp_admin_selfupdate_layout_unable_del_lay_assigned_policy");
        }
        return true;
    }
    
    /**
     * Builds a two-level tree from ADMPActionDetails: the children of parent ids 8000 and 8800
     * become groups, and each group's own children become its ATTRIBUTES, each given as ACTION_ID
     * and ACTION_NAME. Groups under 8000 come first, and one extra query runs per group; errors
     * are logged and the groups built so far are returned.
     */
    public static JSONArray getSUAttributeDetails(){
        JSONArray attributeGroups = new JSONArray();
        try{
            String actionsTable = "ADMPActionDetails";
            Long[] parentAttribs = {8000L, 8800L};
            for(Long parentAttribId : parentAttribs){
                Criteria parentCriteria = new Criteria(new Column(actionsTable, "PARENT_ID"), parentAttribId, QueryConstants.EQUAL);
                DataObject groupsDataObject = DBUtil.getPersistenceLite().get(actionsTable, parentCriteria);
                Iterator groupsIterator = groupsDataObject.getRows(actionsTable, parentCriteria);
                while(groupsIterator.hasNext()){
                    JSONObject group = new JSONObject();
                    JSONArray groupAttributes = new JSONArray();
                    Row groupRow = (Row)groupsIterator.next();
                    Long groupActionId = (Long)groupRow.get("ACTION_ID");
                    String groupName = (String)groupRow.get("ACTION_NAME");
                    group.put("ACTION_ID", groupActionId);
                    group.put("ACTION_NAME", groupName);
                    Criteria groupAttributesCriteria = new Criteria(new Column(actionsTable, "PARENT_ID"), groupActionId, QueryConstants.EQUAL);
                    DataObject groupAttributesDataObject = DBUtil.getPersistenceLite().get(actionsTable, groupAttributesCriteria);
                    Iterator attributesIterator = groupAttributesDataObject.getRows(actionsTable);
                    while(attributesIterator.hasNext()){
                        JSONObject attribute = new JSONObject();
                        Row attributeRow = (Row)attributesIterator.next();
                        Long attribActionId = (Long)attributeRow.get("ACTION_ID");
                        String attribActionName = (String)attributeRow.get("ACTION_NAME");
                        attribute.put("ACTION_ID", attribActionId);
                        attribute.put("ACTION_NAME", attribActionName);
                        groupAttributes.put(attribute);
                    }
                    group.put("ATTRIBUTES", groupAttributes);
                    attributeGroups.put(group);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in the getSUAttributeDetails ::"+e.getMessage(), e);
        }
        return attributeGroups;
    }
    
    /**
     * Finds a layout whose stored name equals the trimmed input, with the criteria's case flag set
     * to false, and skips layoutId when it is positive so a layout being renamed does not match
     * itself. Returns the first match's id, name and times, or null when none matches or on error.
     */
    public static JSONObject getLayoutsByName(String layoutName, Long layoutId){
        JSONObject layoutDetails = null;
        try{
            Criteria layoutCriteria = new Criteria(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_NAME), layoutName.trim(), QueryConstants.EQUAL, false);
            if((layoutId != null) && (layoutId > 0L)){
                layoutCriteria = layoutCriteria.and(new Criteria(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_ID), layoutId, QueryConstants.NOT_EQUAL));
            }
            DataObject dataObject = DBUtil.getPersistence().get(SU_LAYOUT_TABLE, layoutCriteria);
            if(!dataObject.isEmpty()){
                layoutDetails = new JSONObject();
                Row r = dataObject.getFirstRow(SU_LAYOUT_TABLE);
                layoutDetails.put(LAYOUT_ID, r.get(LAYOUT_ID));
                layoutDetails.put(LAYOUT_NAME, r.get(LAYOUT_NAME));
                layoutDetails.put(CREATED_TIME, r.get(CREATED_TIME));
                layoutDetails.put(MODIFIED_TIME, r.get(MODIFIED_TIME));
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in the getLayoutsByName ::"+e.getMessage(), e);
        }
        return layoutDetails;
    }
    
    /**
     * True only when another layout still stores the default-layout resource key as its name and
     * layoutName equals that key's localized text, ignoring case; so a name equal to the localized
     * default text counts as taken while the default layout exists.
     */
    public static boolean isDefaultLayoutNameExist(String layoutName, Long layoutId, ADSSPResourceBundle rb){
        try{
            Criteria layoutCriteria = new Criteria(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_NAME), "adssp.xml.sulayout.default_layout", QueryConstants.EQUAL, false);
            if((layoutId != null) && (layoutId > 0L)){
                layoutCriteria = layoutCriteria.and(new Criteria(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_ID), layoutId, QueryConstants.NOT_EQUAL));
            }
            DataObject dataObject = DBUtil.getPersistence().get(SU_LAYOUT_TABLE, layoutCriteria);
            if(dataObject.isEmpty()){
                return false;
            }
            else{
                if(layoutName.equalsIgnoreCase(rb.getString("adssp.xml.sulayout.default_layout"))){
                    return true;
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in the isDefaultLayoutNameExist ::"+e.getMessage(), e);
        }
        return false;
    }
    
    /**
     * Saves the JSON shape of a layout. LAYOUT_ID 0 creates a new SULayout row; otherwise the row
     * is renamed and stamped and all its sections are deleted by LAYOUT_ID. Sections, fields,
     * options and container rows are then built from GROUP_SEQ_VS_NAME and GROUP_SEQ_VS_FIELDS,
     * child rows copying ids from their parent Row objects, and all of them are written by one add
     * at the end.
     */
    public static void saveLayout(JSONObject layoutDetails, ADSSPResourceBundle rb) throws Exception{
        DataObject obj = DBUtil.getPersistence().constructDataObject();
        Long layoutID = layoutDetails.optLong(LAYOUT_ID);
        String layoutName = layoutDetails.optString(LAYOUT_NAME, null);
        JSONObject groupSeqVsName = layoutDetails.getJSONObject("GROUP_SEQ_VS_NAME");
        JSONObject groupSeqVsFields = layoutDetails.getJSONObject("GROUP_SEQ_VS_FIELDS");
        JSONArray rules = layoutDetails.getJSONArray("RULES");
        Row r = null;
        DataObject searchContainersObj = null;
        
        if(layoutID==0){
            r = new Row(SU_LAYOUT_TABLE);
            r.set(LAYOUT_NAME,layoutName);
            r.set(CREATED_TIME,System.currentTimeMillis());
            r.set(MODIFIED_TIME,System.currentTimeMillis());
            obj.addRow(r);
        }
        else{
            DataObject layoutDO = DBUtil.getPersistence().get(SU_LAYOUT_TABLE, new Criteria(Column.getColumn(SU_LAYOUT_TABLE,LAYOUT_ID),layoutID,QueryConstants.EQUAL));
            r = layoutDO.getFirstRow(SU_LAYOUT_TABLE);
            r.set(LAYOUT_NAME, layoutName);
            r.set(MODIFIED_TIME,System.currentTimeMillis());
		    layoutDO.updateRow(r);
		    DBUtil.getPersistence().update(layoutDO);
            
			Criteria deleteCriteria = new Criteria(Column.getColumn(SU_SECTIONS_TABLE,LAYOUT_ID),layoutID,QueryConstants.EQUAL);
			
           // For a login that isADSSPUser reports false for, the layout's section, field, mapping
           // and container rows are read before the delete, so mappings for domains not sent again
           // can be carried over to the new manager field below.
           if (!ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId())) {
               searchContainersObj = DBUtil.getPersistence().get(new ArrayList(Arrays.asList(SU_SECTIONS_TABLE, SU_FIELDS_TABLE, SU_FIELDS_VS_DOMAIN_MAPPING, SU_FIELD_SEARCH_CONTAINERS)), deleteCriteria);
           }
			DBUtil.getPersistence().delete(deleteCriteria);
		}
		
        Iterator groupSequenceIterator = groupSeqVsName.keys();
        while(groupSequenceIterator.hasNext()){
            String groupSequence = (String)groupSequenceIterator.next();
            Row r1 = new Row(SU_SECTIONS_TABLE);
            r1.set(LAYOUT_ID,r.get(LAYOUT_ID));
			r1.set(SECTION_NAME,groupSeqVsName.optString(groupSequence, null));
			// The key of GROUP_SEQ_VS_NAME is the section sequence and must be numeric; key "2"
			// becomes SECTION_SEQ 2, and on read SECTION_SEQ rather than key order decides the
			// section order.
			r1.set(SECTION_SEQ,new Long(groupSequence));
			obj.addRow(r1);
			JSONArray fields = groupSeqVsFields.getJSONArray(groupSequence);
            for(int j=0;j<fields.length();j++){
                JSONObject fieldObject = fields.getJSONObject(j);
                Long fieldActionId = fieldObject.getLong(ATTRIB_ACTION_ID);
                Row r2 = new Row(SU_FIELDS_TABLE);
				r2.set(SECTION_ID,r1.get(SECTION_ID));	
                
				Iterator fieldKeys = fieldObject.keys();
				while(fieldKeys.hasNext()){
					String keyName = (String)fieldKeys.next();
					// Options are stored in the table whose name is the key, one row per option
					// tied to the section and the field's action id; ISSELECTED is false when
					// missing.
					if(keyName.equals("SUDropDownVals") || keyName.equals("SUCheckBoxVals") || keyName.equals("SURadioButVals")){
						JSONArray choices = fieldObject.getJSONArray(keyName);
						for(int choiceIndex=0;choiceIndex<choices.length();choiceIndex++){
							JSONObject choice = choices.getJSONObject(choiceIndex);
							Row dDRow = new Row(keyName);
							dDRow.set(SECTION_ID,r1.get(SECTION_ID));
							dDRow.set(ATTRIB_ACTION_ID,fieldActionId);
							dDRow.set("DISPLAY_VAL",choice.optString("DISPLAY_VAL", null));
							dDRow.set("ORIGINAL_VAL",choice.optString("ORIGINAL_VAL", null));
							dDRow.set("ISSELECTED",choice.optBoolean("ISSELECTED"));
							obj.addRow(dDRow);
						}
					}
					else if(keyName.equals("MANAGER_CONTAINERS")){
						JSONObject fieldContainers = fieldObject.getJSONObject(keyName);
						Iterator domains = fieldContainers.keys();
						while (domains.hasNext()) {
							String domainName = (String) domains.next();
                            // The old mapping for this domain and its containers are dropped from
                            // the snapshot, so only mappings of other domains remain to be carried
                            // over.
                            if (searchContainersObj != null && !searchContainersObj.isEmpty()) {
                                Row suFDMOldRow = searchContainersObj.getRow(SU_FIELDS_VS_DOMAIN_MAPPING, new Criteria(Column.getColumn(SU_FIELDS_VS_DOMAIN_MAPPING, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
                                searchContainersObj.deleteRows(SU_FIELD_SEARCH_CONTAINERS, new Criteria(Column.getColumn(SU_FIELD_SEARCH_CONTAINERS, "CONFIG_ID"), suFDMOldRow.get("CONFIG_ID"), QueryConstants.EQUAL, false));
                                searchContainersObj.deleteRow(suFDMOldRow);
                            }
							// Each domain's value is parsed again from its string form; its keys
							// are object type ids such as "3" for OUs and "1" for groups, as
							// getLayoutDetails produces them.
							JSONObject containers = new JSONObject(fieldContainers.optString(domainName, null));
							Row r3 = new Row(SU_FIELDS_VS_DOMAIN_MAPPING);
							r3.set("UNIQUE_ID",r2.get("UNIQUE_ID"));
							r3.set("DOMAIN_NAME",domainName);
							obj.addRow(r3);

							Iterator objectTypeIds = containers.keys();
							while (objectTypeIds.hasNext()) {
								String objectTypeIdStr = (String) objectTypeIds.next();
								// CONTAINER_DETAILS is display data from getLayoutDetails; the
								// scan of this domain's keys stops there, so keys the iterator
								// yields after it are not saved.
								if(objectTypeIdStr.equals("CONTAINER_DETAILS")){
									break;
								}
								Integer objectTypeId = new Integer(objectTypeIdStr);
								JSONArray guids = (JSONArray) containers.get(objectTypeId.toString());
								for (int l = 0; l < guids.length(); l++) {
									Row r4 = new Row(SU_FIELD_SEARCH_CONTAINERS);
									r4.set("CONFIG_ID", r3.get("CONFIG_ID"));
									r4.set("OBJECT_TYPE_ID", objectTypeId);
                                    // OU entries arrive as objects from OUUtil and give their
                                    // OBJECT_GUID; group GUIDs and domain names arrive as plain
                                    // values and are stored as strings.
                                    if(OU_OBJECT_TYPE_ID.equals(objectTypeId)){
                                        r4.set("OBJECT_VALUE", ((JSONObject)guids.get(l)).get("OBJECT_GUID").toString());
                                    }
                                    else{
                                        r4.set("OBJECT_VALUE", guids.get(l).toString());
                                    }
									obj.addRow(r4);
								}
							}
                            // Remaining mapping rows of domains not sent again are moved to the
                            // new field's UNIQUE_ID and added back together with their container
                            // rows, so they outlive the section delete above.
                            if (searchContainersObj != null) {
                                Iterator<Row> oldSUFDMRows = searchContainersObj.getRows(SU_FIELDS_VS_DOMAIN_MAPPING);
                                while (oldSUFDMRows.hasNext()) {
                                    Row oldSUFDMRow = oldSUFDMRows.next();
                                    oldSUFDMRow.set("UNIQUE_ID", r2.get("UNIQUE_ID"));
                                    obj.addRow(oldSUFDMRow);
                                }
                                Iterator<Row> oldSUFSCRows = searchContainersObj.getRows(SU_FIELD_SEARCH_CONTAINERS);
                                while (oldSUFSCRows.hasNext()) {
                                    Row oldSUFSCRow = oldSUFSCRows.next();
                                    obj.addRow(oldSUFSCRow);
                                }
                            }
						}
					}
					else if(!keyName.equals("ATTRIB_TXT_KEY") && SUFIELDS_REQUIRED_COLUMNS.contains(keyName.toUpperCase())){
						// Each whitelisted value is converted from its string form to the column
						// type of SUFields before it is set on the row.
						String columnType = r2.getColumnType(keyName);
						String columnValueStr = fieldObject.optString(keyName, null);
						// Display text is kept as a resource key when it can be: if the submitted
						// text equals the localized ACTION_NAME of the action, that name is
						// stored; then, if the current value equals the localized ATTRIB_TXT_KEY,
						// that key is stored; otherwise the literal text stays.
						if(keyName.equals(ATTRIB_DISPLAY_TEXT)){
							String dispalyName="";
							Criteria c = new Criteria(Column.getColumn("ADMPactionDetails","ACTION_ID"),fieldActionId,QueryConstants.EQUAL);
							DataObject dObj = DBUtil.getPersistence().get("ADMPactionDetails",c);
							if(dObj != null && !dObj.isEmpty()){
							 Row row = dObj.getFirstRow("ADMPactionDetails");
							 dispalyName = (String)row.get("ACTION_NAME");
							}
							if(columnValueStr.equals(rb.getString(dispalyName))){
								columnValueStr = dispalyName;
							}
							String attribTxtKey = fieldObject.optString("ATTRIB_TXT_KEY", null);
							if(columnValueStr.equals(rb.getString(attribTxtKey))){
								columnValueStr = attribTxtKey;
							}
						}
						else if(keyName.equals(PHONE_FORMAT)){
							columnValueStr = columnValueStr.toLowerCase();
						}
						Object columnValue = com.adventnet.sym.adsm.common.server.util.DBUtil.convert(columnValueStr, columnType);
						r2.set(keyName, columnValue);
					}
				}
                obj.addRow(r2);
            }
        }
        // After the single add, r carries the layout id, the generated one for a new layout; a new
        // layout gets default advanced settings, a copy then has them replaced by its parent's,
        // and the rules are saved last.
        DBUtil.getPersistence().add(obj);
        Long newLayoutId = (Long) r.get(LAYOUT_ID);
        if(layoutID==0){
            addAdvanceLayoutDetails(newLayoutId);
        }
        if(layoutDetails.optBoolean("IS_COPY")) {
            addClonedAdvanceLayoutDetails(newLayoutId, layoutDetails.getLong("PARENT_LAYOUT_ID"));
        }
        ModificationRuleHandler.saveModificationRules(newLayoutId, rules);
    }
    
    /**
     * Copies the parent's non-custom ids and photo config onto the new layout by passing them to
     * setAdvanceLayoutDetails, which replaces whatever the new layout had.
     */
    public static void addClonedAdvanceLayoutDetails(Long newLayoutId, Long layoutID)throws Exception{
        JSONObject parentAdvancedLayoutDetails = getAdvanceLayoutDetails(layoutID);
        JSONObject enabledNonCustomFields = parentAdvancedLayoutDetails.getJSONObject("NON_CUSTOM_FIELDS");
        JSONArray NonCustomFieldsArray = new JSONArray();
        // Only the keys of NON_CUSTOM_FIELDS are passed on, so each id stored for the parent is
        // written as enabled, whatever its IS_ENABLED value.
        Iterator<String> keys = enabledNonCustomFields.keys();
        while(keys.hasNext()) {
            NonCustomFieldsArray.put(keys.next());
        }
        setAdvanceLayoutDetails(newLayoutId, NonCustomFieldsArray, parentAdvancedLayoutDetails.getJSONObject("PHOTO_UPLOAD_CONFIG"));
    }
    
    /**
     * Seeds a new layout with three enabled non-custom ids and a photo config holding only SIZE,
     * leaving WIDTH, HEIGHT and EXTENSIONS unset. All rows go in one add, so a failure is logged
     * and the layout keeps no advanced rows.
     */
    public static void addAdvanceLayoutDetails(Long layoutID){
        try{
            DataObject obj = DBUtil.getPersistence().constructDataObject();

            Row r1 = new Row(SU_NON_CUSTOM_FIELDS);
            r1.set(LAYOUT_ID,layoutID);
            r1.set(ATTRIB_ACTION_ID,SULayoutHandler.PHOTO_UPLOAD_ATTRIB);
            r1.set(IS_ENABLED,new Long(1));
            obj.addRow(r1);

            r1 = new Row(SU_NON_CUSTOM_FIELDS);
            r1.set(LAYOUT_ID,layoutID);
            r1.set(ATTRIB_ACTION_ID,SULayoutHandler.SHOW_REPORTING_TO);
            r1.set(IS_ENABLED,new Long(1));
            obj.addRow(r1);
            
            r1 = new Row(SU_NON_CUSTOM_FIELDS);
            r1.set(LAYOUT_ID,layoutID);
            r1.set(ATTRIB_ACTION_ID,SULayoutHandler.SHOW_DIRECT_REPORTS);
            r1.set(IS_ENABLED,new Long(1));
            obj.addRow(r1);
            
            Row r2 = new Row(SU_PHOTO_UPLOAD_CONFIG);
            r2.set(LAYOUT_ID,layoutID);
            r2.set(SIZE,new Long(100L));
            obj.addRow(r2);

            DBUtil.getPersistence().add(obj);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in the addAdvanceLayoutDetails ::"+e.getMessage(), e);
        }
    }
    
    /**
     * Builds a name for a copy from a layout name key. The localized name gets " - " and the
     * localized copy text appended when it is already taken or differs from the key, and then a
     * counter from 2 upward if that name is also taken. With the copy text read as Copy and names
     * Default and Default - Copy present, Default gives Default - Copy (2).
     */
    public static String getUniqueLayoutName(String layoutNameKey,ADSSPResourceBundle rb) {
		String layoutName = rb.getString(layoutNameKey);
		List<String> layoutNames =new ArrayList<String>();
		try {
			JSONObject layoutGeneralDetails = getLayoutsGeneralDetails();
			JSONArray allLayouts = layoutGeneralDetails.getJSONArray("ALL_LAYOUTS");
			for(int i=0;i<allLayouts.length();i++){
				JSONObject layoutDetail = allLayouts.getJSONObject(i);
				layoutNames.add(layoutDetail.optString(LAYOUT_NAME, null));
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in the getUniqueLayoutName ::" + e.getMessage(), e);
		}
		// Stored names are compared as they are, so a stored resource key only clashes with text
		// equal to that key.
		if(layoutNames.contains(layoutName) || !layoutName.equals(layoutNameKey))
		{
			layoutName = layoutName+" - "+rb.getString("adssp.common.text.copy");
		}
		if(layoutNames.contains(layoutName))
		{
			int i=2;
			while(layoutNames.contains(layoutName+" ("+i+")"))
				{
				i++;
			}
				layoutName =layoutName+" ("+i+")";
		}
		return layoutName;
	}
    
    /**
     * True when a SUFields row in any layout uses this action id; false when none does or on
     * error.
     */
    public static boolean isFieldPresent(Long actionId){
        try{
            Criteria crit = new Criteria(Column.getColumn(SU_FIELDS_TABLE, ATTRIB_ACTION_ID), actionId, QueryConstants.EQUAL);
            DataObject obj = DBUtil.getPersistence().get(SU_FIELDS_TABLE, crit);
            return !obj.isEmpty();
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in the isFieldPresent ::"+e.getMessage(), e);
        }
        return false;
    }
    
    //resets the validation flag of the field based on its data type
    public static void updateValidationFlag(Long actionId, String dataType){
        // Every SUFields row of this action id, across all layouts, gets NUMBER_VALIDATION for
        // INTEGER or BIGINT in any case and 0 for any other type, which clears the email, mobile
        // and letter bits.
        int validationFlag = 0;
        try{
            Criteria crit = new Criteria(Column.getColumn(SU_FIELDS_TABLE, ATTRIB_ACTION_ID), actionId, QueryConstants.EQUAL);
            DataObject obj = DBUtil.getPersistence().get(SU_FIELDS_TABLE, crit);
            if(!obj.isEmpty()){
                if(dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("BIGINT")){
                    validationFlag = NUMBER_VALIDATION;
                }
                Iterator itr = obj.getRows(SU_FIELDS_TABLE);
                while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    row.set(VALIDATION_FLAG, validationFlag);
                    obj.updateRow(row);
                }
                DBUtil.getPersistence().update(obj);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in the updateValidationFlag ::"+e.getMessage(), e);
        }
    }
    
    //assigns the requested layout to the policy
    public static void customizeLayout(HttpServletRequest request, Long policyId){
        try{
            // LAYOUT_ID must be a numeric request parameter; a missing or non-numeric value throws
            // before LayoutHandler is called, is logged, and leaves the policy's layout as it was.
            Long layoutId = new Long(request.getParameter("LAYOUT_ID"));
            LayoutHandler.updatePSULayout(policyId, layoutId);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception in the customizeLayout ::"+e.getMessage(), e);
        }
    }
}
