/*
 * Builds the per-user personalization data the portal shows and saves: theme, locale, time zone,
 * date and time formats, logo and logon-page branding, and the welcome name made from directory
 * attributes. Reads go through ADMPUsersPersonal, trying the user's own row first and then the row
 * of login ID 1, whose values act as the fallback for anything the user has not set. The welcome
 * name is built by taking a naming-format template from SSPNamingFormats, collecting its
 * %attribute% tokens, fetching those attributes for the user through UserUtil and substituting
 * them, with fallbacks to the default format and then the login name. setUserPersonal writes
 * settings back, and when login ID 1 saves its CSS the shared logon-page stylesheet file is
 * rewritten too.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CollectionsUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no instance state; every database access goes through
 * CommonUtil.getPersistence(), and most methods log failures and return what they have built so
 * far instead of throwing.
 */
public class PersonalizeHandler {

    /**
     * Table of per-login personalization rows, keyed by LOGIN_ID; the row for login ID 1 supplies
     * the fallback values.
     */
    public static final String SSP_USERPERSONAL_TABLE = "ADMPUsersPersonal";
    /**
     * Matches a naming-format token such as %givenName%: one percent sign, one or more word
     * characters, one percent sign; the percent signs are stripped later to get the attribute
     * name.
     */
    private static final Pattern PATTERN = Pattern.compile("%{1}\\w+%{1}");
    private static Logger logger = Logger.getLogger(PersonalizeHandler.class.getName());

    /**
     * Adds to the user's settings the choice lists a personalize screen needs, and removes the
     * TEMP_PWD and PASSWORD_LAST_SET columns that the row merge may have copied in, so they never
     * reach the caller. If the lookup itself throws, an empty object is returned; if a later step
     * throws, the keys added before it remain.
     */
    public static JSONObject getPersonalizeSettings(Long userId) {
        JSONObject personalizeSettings = new JSONObject();
        try {
            personalizeSettings = getUserPersonalizedSettings(userId);
            personalizeSettings.remove("TEMP_PWD");
            personalizeSettings.remove("PASSWORD_LAST_SET");
            // USER_LOCALE holds a java.util.Locale object put there by
            // getUserPersonalizedSettings, not a string, so the cast works only on settings built
            // by that method.
            Locale locale = (Locale) personalizeSettings.get("USER_LOCALE");

            personalizeSettings.put("AVAILABLE_TIME_ZONES", TimeZoneUtil.getAvailableTimeZones(locale));

            // getAvailableFormats returns null for an empty table, and org.json's put with a null
            // value removes the key, so an empty format table leaves these keys absent rather than
            // empty.
            personalizeSettings.put("AVAILABLE_DATE_FORMATS", getAvailableFormats("SSPDateFormats"));
            personalizeSettings.put("AVAILABLE_TIME_FORMATS", getAvailableFormats("SSPTimeFormats"));

            // The raw format names are shown only to admins; non-admin AD users get resolved names
            // under the same key from getUserPersonalizedSettings.
            if (ADSSPRoleHandler.isAdminUser(userId)) {
                personalizeSettings.put("NAMING_FORMATS", getWelcomeNameFormats());
            }

            personalizeSettings.put("LANGUAGE_LIST", getLocaleDetails());

        } catch (Exception ex) {
            logger.log(Level.SEVERE, ":: Exception occurred in getPersonalizeSettings :: " + ex.getMessage(), ex);
        }

        return personalizeSettings;
    }

    /**
     * Same choice lists as getPersonalizeSettings, but on top of getUserDisplaySettings, which
     * reads only the display columns, so no password columns need removing.
     */
    public static JSONObject getDisplaySettings(Long loginId) {
        JSONObject personalizeSettings = new JSONObject();
        try {
            personalizeSettings = getUserDisplaySettings(loginId);
            Locale locale = (Locale) personalizeSettings.get("USER_LOCALE");
            personalizeSettings.put("AVAILABLE_TIME_ZONES", TimeZoneUtil.getAvailableTimeZones(locale));

            personalizeSettings.put("AVAILABLE_DATE_FORMATS", getAvailableFormats("SSPDateFormats"));
            personalizeSettings.put("AVAILABLE_TIME_FORMATS", getAvailableFormats("SSPTimeFormats"));

            if (ADSSPRoleHandler.isAdminUser(loginId)) {
                personalizeSettings.put("NAMING_FORMATS", getWelcomeNameFormats());
            }

            personalizeSettings.put("LANGUAGE_LIST", getLocaleDetails());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ":: Exception occurred in getDisplaySettings :: " + ex.getMessage(), ex);
        }

        return personalizeSettings;
    }

    public static JSONObject getUserPersonalizedSettings(Long loginId) throws Exception {
        return getUserPersonalizedSettings(loginId, null);
    }

    /**
     * A non-null policyId makes the hide-personalization check use that policy; with null it uses
     * the check keyed by login. When personalization is hidden, the user's own row is skipped and
     * only login ID 1's values are used.
     */
    public static JSONObject getUserPersonalizedSettings(Long loginId, Long policyId) throws Exception {
        JSONObject personalizeSettings = new JSONObject();

        boolean hidePersonalize = false;
        // Accounts for which either role check returns true never have personalization hidden,
        // whatever their policy says.
        if (ADSSPRoleHandler.isADSSPUser(loginId) || ADSSPRoleHandler.isAdminUser(loginId)) {
            hidePersonalize = false;
        } else {
            if (policyId!=null) {
                hidePersonalize = AdvancedPolicyHandler.isHidePersonalizationEnabledForPolicy(policyId);  //When policyId is provided check if hide personalization is checked in that policy
            } else {
                hidePersonalize = AdvancedPolicyHandler.isHidePersonalizationEnabled(loginId);
            }
        }

        // Lookup order matters: the user's row is merged first and login ID 1's second. For
        // example, login 57 with hiding off reads row 57 and then row 1; with hiding on, it reads
        // row 1 only.
        Long[] userIds = (hidePersonalize) ? new Long[]{(long) 1} : new Long[]{loginId, (long) 1};

        for (Long userId : userIds) {

            Criteria criteria = new Criteria(Column.getColumn(SSP_USERPERSONAL_TABLE, "LOGIN_ID"), userId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSP_USERPERSONAL_TABLE, criteria);

            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(SSP_USERPERSONAL_TABLE);
                List<String> columns = row.getColumns();
                // Every column of the row is merged into the result, not just theme columns, which
                // is why callers may need to remove unwanted ones such as TEMP_PWD.
                DBUtil.getRowAsJSONSupressOverwrite(row, personalizeSettings, columns);

                // The loop stops after the user's own row only when all three theme keys are
                // already present; otherwise it goes on to merge login ID 1's row so missing theme
                // values can be filled from it. Reaching row 1 ends the loop anyway, since it is
                // last.
                if (personalizeSettings.has("FLAT_UI_THEME") && personalizeSettings.has("FLAT_UI_CSS") && personalizeSettings.has("THEME_COLOR") && personalizeSettings.length()!=0 && userId!=(long) 1) {
                    break;
                }
            }
        }

        Locale locale = null;
        // A USER_LOCALE value already merged from the row is kept as is; only when it is absent is
        // the locale resolved through ResourceBundleMgr.
        if (!personalizeSettings.has("USER_LOCALE")) {

            Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);

            if (localeId==-1 && (loginId==null || !loginId.equals((long)1))){      //no locale for this user, so fall back to the admin's locale
                localeId = ResourceBundleMgr.getInstance().getUserLocaleId((long)1);
            }

            // A locale ID of -1 means none was found, even after the login ID 1 fallback, and 0
            // selects the bundle manager's default locale. For example, user -1 and admin 3 gives
            // locale 3, while both -1 gives 0 and the default locale.
            if (localeId==-1) {
               localeId = (long)0;
            }

            locale = (localeId == 0) ? ResourceBundleMgr.getInstance().getDefaultLocale() : ResourceBundleMgr.getInstance().getLocale(localeId);

            personalizeSettings.put("USER_LOCALE", locale);
            personalizeSettings.put("SELECTED_LANGUAGE", localeId);
        } else {
            locale = (Locale) personalizeSettings.get("USER_LOCALE");
        }

        if (!personalizeSettings.has("TIME_ZONE")) {
            // Without a stored zone, the JVM's default time zone ID is used, so the reported zone
            // follows the server's setting.
            personalizeSettings.put("TIME_ZONE", TimeZone.getDefault().getID());
        }

        JSONObject logoProps = ADSSPPersUtil.getLogoProps();
        // Local-user policies get the variant that takes policyId, so the display name follows
        // that policy; every other case uses the lookup keyed only by login.
        JSONObject welcomeNameJson = PolicyHandler.isLocalUserPolicyID(policyId) ? getUserDisplayName(loginId, policyId):getUserDisplayName(loginId);
        
        personalizeSettings.put("LANGUAGE_LIST", getLocaleDetails());

//        naming formats are only offered to non-admin AD users
        if((AuthUtil.getUserCredential() != null) && !"ADSelfService Plus Authentication".equals(AuthUtil.getUserCredential().getDomainName())) {
            if(!ADSSPRoleHandler.isAdminUser(loginId)) {
                // Domain and login name come from the current request's credential, not from
                // loginId, so the formats are resolved against the caller's own directory
                // attributes.
                personalizeSettings.put("NAMING_FORMATS", getNamingFormats(loginId,AuthUtil.getUserCredential().getDomainName(),AuthUtil.getUserCredential().getLoginName()));
            }
        }
        
        // optString turns missing logo properties into empty strings, so these keys are always
        // present, even when no branding is set.
        personalizeSettings.put("LOGO_PATH", logoProps.optString("LOGO_PATH"));
        personalizeSettings.put("LOGO_WIDTH", logoProps.optString("LOGO_WIDTH"));
        personalizeSettings.put("LOGO_HEIGHT", logoProps.optString("LOGO_HEIGHT"));
        personalizeSettings.put("WELCOME_NAME", welcomeNameJson.optString("WELCOME_NAME"));
        personalizeSettings.put("SELECTED_FORMAT_ID", welcomeNameJson.optString("SELECTED_FORMAT_ID"));
        personalizeSettings.put("TITLE", logoProps.optString("TITLE"));
        personalizeSettings.put("FAVICON_PATH", logoProps.optString("FAVICON_PATH"));
        personalizeSettings.put("EDIT_PWD_POLICY", ADSSPPersUtil.getSyMParameter("editPwdPolicy"));

        return personalizeSettings;
    }
    
    /**
     * Unlike getUserPersonalizedSettings, only four display columns are read and no
     * hide-personalization policy is checked; the user's row is tried first and login ID 1's row
     * second.
     */
    public static JSONObject getUserDisplaySettings(Long loginId) throws Exception {
        JSONObject displaySettings = new JSONObject();
        // When the caller is login ID 1 itself, only that one row is read, so the same row is not
        // fetched twice.
        Long [] userIds= (new Long(1)).equals(loginId) ? new Long[]{ Long.valueOf("1")}:new Long[]{loginId, Long.valueOf("1")};
        for (Long userId : userIds) {
            Criteria criteria = new Criteria(Column.getColumn(SSP_USERPERSONAL_TABLE, "LOGIN_ID"), userId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSP_USERPERSONAL_TABLE, criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(SSP_USERPERSONAL_TABLE);
                // The column list sets which fields are copied; a column added to the table
                // appears in display settings only if it is listed here.
                final ArrayList<String> columns = new ArrayList<String>() {
                    {
                        add("NAMING_FORMAT_ID");
                        add("TIME_ZONE");
                        add("DATE_FORMAT");
                        add("TIME_FORMAT");
                    }
                };
                DBUtil.getRowAsJSON(row, displaySettings, columns);
                if (displaySettings.length()!=0 && userId!=(long) 1) {
                    break;                           //  the user's own settings were found, so the admin defaults are skipped
                }
            }
        }

        // Ensures the result always carries LOGIN_ID, even when neither row exists.
        displaySettings.put("LOGIN_ID", loginId);
        Locale locale = null;
         // Here the locale is always resolved through ResourceBundleMgr, with the same -1 and 0
         // rules as getUserPersonalizedSettings, because USER_LOCALE is not among the columns read
         // above.
         Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);

            if (localeId==-1 && (loginId==null || !loginId.equals((long)1))){      //no locale for this user, so fall back to the admin's locale
                localeId = ResourceBundleMgr.getInstance().getUserLocaleId((long)1);
            }

            if (localeId==-1) {
               localeId = (long)0;
            }

            locale = (localeId == 0) ? ResourceBundleMgr.getInstance().getDefaultLocale(): ResourceBundleMgr.getInstance().getLocale(localeId);
            displaySettings.put("USER_LOCALE", locale);
            displaySettings.put("SELECTED_LANGUAGE", localeId);

        if (!displaySettings.has("TIME_ZONE")) {
            displaySettings.put("TIME_ZONE", TimeZone.getDefault().getID());
        }

        JSONObject welcomeNameJson = getUserDisplayName(loginId);

        displaySettings.put("LANGUAGE_LIST", getLocaleDetails());
//        naming formats are only offered to non-admin AD users
        if((AuthUtil.getUserCredential() != null) && !"ADSelfService Plus Authentication".equals(AuthUtil.getUserCredential().getDomainName())) {
            if(!ADSSPRoleHandler.isAdminUser(loginId)) {
                //get all the naming format available for a user
                displaySettings.put("NAMING_FORMATS", getNamingFormats(loginId,AuthUtil.getUserCredential().getDomainName(), AuthUtil.getUserCredential().getLoginName()));
            }
        }
        displaySettings.put("WELCOME_NAME", welcomeNameJson.optString("WELCOME_NAME"));
        displaySettings.put("SELECTED_FORMAT_ID", welcomeNameJson.optString("SELECTED_FORMAT_ID"));
        displaySettings.put("EDIT_PWD_POLICY", ADSSPPersUtil.getSyMParameter("editPwdPolicy"));

        return displaySettings;
    }

    /**
     * Combines the user's theme columns with the global logo and logon-page properties.
     * LOGON_BUTTON_PROPERTIES must hold a JSON array string; when it is missing, optString yields
     * an empty string, the JSONArray constructor throws, and the exception leaves this method.
     */
    public static JSONObject getUserRebrandingSettings(Long loginId, ADSSPResourceBundle rb) throws Exception {
        JSONObject rebrandingSettings = getThemeProps(loginId);

        JSONObject logoProps = ADSSPPersUtil.getLogoProps();
        rebrandingSettings.put("LOGO_PATH", logoProps.optString("LOGO_PATH"));
        rebrandingSettings.put("LOGO_WIDTH", logoProps.optString("LOGO_WIDTH"));
        rebrandingSettings.put("LOGO_HEIGHT", logoProps.optString("LOGO_HEIGHT"));
        rebrandingSettings.put("TITLE", logoProps.optString("TITLE"));
        rebrandingSettings.put("FAVICON_PATH", logoProps.optString("FAVICON_PATH"));
        
        JSONObject logonPageProps = ADSSPPersUtil.getLogonPageProps();
        String logonButtonPropStr = logonPageProps.optString("LOGON_BUTTON_PROPERTIES");
        JSONArray logonButtonProps = new JSONArray(logonButtonPropStr);
        // The parsed array is changed in place, so the array stored on the next line already
        // carries TEXT_VALUE entries in the bundle's language.
        setTextValueForLogonButtonProps(logonButtonProps, rb);
        rebrandingSettings.put("LOGON_BUTTON_PROPERTIES",logonButtonProps);
        rebrandingSettings.put("LOGIN_BG_IMAGE_PATH", logonPageProps.optString("LOGIN_BG_IMAGE_PATH"));
        
        return rebrandingSettings;
    }
    
    /**
     * For each button entry, looks up its TEXT_KEY in the bundle and stores the text as
     * TEXT_VALUE, changing the given array in place and returning it. An exception ends the loop;
     * entries handled before it keep their TEXT_VALUE and later ones get none.
     */
    public static JSONArray setTextValueForLogonButtonProps(JSONArray logonBtnProps,ADSSPResourceBundle rb){
        try {
            for(int i=0; i<logonBtnProps.length(); i++){
                JSONObject logonBtnProp = logonBtnProps.getJSONObject(i);
                String textKey = logonBtnProp.optString("TEXT_KEY",null);
                logonBtnProp.put("TEXT_VALUE", rb.getString(textKey));                
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in setTextValueForLogonButtonProps :: "+e.getMessage(), e);
        }
        return logonBtnProps;
    }
    
    /**
     * Reverses setTextValueForLogonButtonProps before saving. If the edited text, trimmed, still
     * equals the bundle string for the key, the key is kept; otherwise the text itself becomes the
     * TEXT_KEY. For example, key k with bundle text "Sign in" and value " Sign in " keeps k, while
     * value "Log on" sets TEXT_KEY to "Log on". TEXT_VALUE is then removed in both cases.
     */
    public static JSONArray alterTextKeyForLogonButtonProps(JSONArray logonBtnProps, ADSSPResourceBundle rb){
        try {
            for(int i=0; i<logonBtnProps.length(); i++){
                JSONObject logonBtnProp = logonBtnProps.getJSONObject(i);
                String textKey = logonBtnProp.optString("TEXT_KEY",null);
                String textValue = logonBtnProp.optString("TEXT_VALUE",null);
                if(!textValue.trim().equals(rb.getString(textKey))){
                    // The stored value is the untrimmed text, even though the comparison above
                    // used the trimmed form.
                    logonBtnProp.put("TEXT_KEY", textValue);
                }
                logonBtnProp.remove("TEXT_VALUE");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in setTextValueForLogonButtonProps :: "+e.getMessage(), e);
        }
        return logonBtnProps;
    }
   
    public static JSONObject getUserDisplayName(Long loginId) {
        return getUserDisplayName(loginId, null);
    }
    //method to get the naming format of loginId or logged in user
    public static JSONObject getUserDisplayName(Long loginId, Long policyId) {
        String displayName = null;
        JSONObject json = new JSONObject();
        boolean hidePersonalize = false;
        try {
            // Local users, whether by role or by local-user policy, get their login name as is,
            // with no naming format and no SELECTED_FORMAT_ID in the result.
            if (ADSSPRoleHandler.isADSSPUser(loginId) || PolicyHandler.isLocalUserPolicyID(policyId)) {
                Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
                String loginName = domainDetails.getProperty("LOGIN_NAME");
                displayName = loginName;
            } else {

                Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
                String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
                String loginName = domainDetails.getProperty("LOGIN_NAME");

                if (ADSSPRoleHandler.isAdminUser(loginId)) {
                    hidePersonalize = false;
                } else {
                    if (policyId!=null) {
                        hidePersonalize = AdvancedPolicyHandler.isHidePersonalizationEnabledForPolicy(policyId);
                    } else {
                        hidePersonalize = AdvancedPolicyHandler.isHidePersonalizationEnabled(loginName,domainName);   // When policyId value is null check for overAll hide personalize
                    }
                }

                String tableName = "ADMPUsersPersonal";
                // Same lookup order as the settings methods: the user's row, then login ID 1's, or
                // login ID 1's only when personalization is hidden for this user.
                Long[] userIds = (hidePersonalize) ? new Long[]{(long) 1} : new Long[]{loginId, (long) 1};
                Long formatId = null;
                DataObject dataObject = null;
                try {
                    for (Long userId : userIds) {
                        
                        Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), userId, QueryConstants.EQUAL);
                        dataObject = CommonUtil.getPersistence().get(tableName, criteria);
                        if (!dataObject.isEmpty()) {
                            Row row = dataObject.getFirstRow(tableName);
                            formatId = (Long) row.get("NAMING_FORMAT_ID");
                            
                        }

                        // formatId carries over between passes, so a format found in the user's
                        // row ends the search, while a missing user row or a null NAMING_FORMAT_ID
                        // lets login ID 1's format apply.
                        if (formatId != null && userId != (long) 1) {
                            break;
                        }
                    }

                    if (formatId == null) {
                        // If no row gave a format, the default format's ID is used; this can still
                        // be null when no row is flagged default.
                        formatId = (Long) getDefaultNamingFormat("FORMAT_ID"); //get the default format ID
                    }

                    Criteria criteria = new Criteria(Column.getColumn("SSPNamingFormats", "FORMAT_ID"), formatId, QueryConstants.EQUAL);
                    // A single query fetches the chosen format together with the default row, so
                    // the directory attributes for both are gathered in one call and the fallback
                    // below needs no second fetch.
                    criteria = criteria.or(new Criteria(Column.getColumn("SSPNamingFormats", "IS_DEFAULT"), "1", QueryConstants.EQUAL));
                    dataObject = CommonUtil.getPersistence().get("SSPNamingFormats", criteria);

                    // Token names are collected from every fetched format value, both the chosen
                    // and the default, so attribValues also covers the fallback template.
                    Properties attribDetails = getNamingProperties(loginName, domainName, dataObject);
                    Properties attribValues = (Properties) attribDetails.get("attribValues");
                    String[] allAttrib = (String[]) attribDetails.get("attribList");

                    if (!dataObject.isEmpty()) {
                        // The chosen format is picked out of the combined result by ID; if it is
                        // not present, for instance because formatId is null, the login name is
                        // used.
                        Row row = dataObject.getRow("SSPNamingFormats", new Criteria(Column.getColumn("SSPNamingFormats", "FORMAT_ID"), formatId, QueryConstants.EQUAL));
                        if (row != null) {
                            displayName = (row.get("FORMAT_VALUE") != null) ? (String) row.get("FORMAT_VALUE") : "1";   //a format without a value falls back to "1"
                            displayName = replaceNames(allAttrib, attribValues, displayName);

                            // replaceNames returns null when a token's attribute has no value for
                            // this user. The default template is then tried; if it resolves, the
                            // reported format ID switches to the default, and otherwise the login
                            // name is used while the chosen ID stays.
                            if (displayName == null) {
                                displayName = (String) getDefaultNamingFormat("FORMAT_VALUE");
                                displayName = replaceNames(allAttrib, attribValues, displayName);
                                if (displayName == null) {
                                    displayName = loginName;
                                } else {
                                    formatId = (Long) getDefaultNamingFormat("FORMAT_ID");
                                }
                            }
                        } else {
                            displayName = loginName;
                        }
                    } else {
                        displayName = loginName;
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, ":: Exception occurred in getUserDisplayName :: " + e.getMessage(), e);
                }
                // SELECTED_FORMAT_ID is written even after a caught lookup error, and may be null
                // in that case.
                json.put("SELECTED_FORMAT_ID", formatId);
            }
            json.put("WELCOME_NAME", displayName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in getUserDisplayName :: " + e.getMessage(), e);
        }
        return json;
    }

    //method to get all the namingformats available in DB
    public static JSONArray getWelcomeNameFormats() {
        // Lists every stored naming format by ID and template name, without resolving any
        // attributes, so the list does not depend on who is asking.
        JSONArray namingFormats = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("SSPNamingFormats", (Criteria) null);
            Iterator iterator = dataObject.getRows("SSPNamingFormats");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject namingFormat = new JSONObject();
                namingFormat.put("SERVER_VALUE", row.get("FORMAT_ID"));
                namingFormat.put("CLIENT_VALUE", row.get("FORMAT_NAME"));
                namingFormat.put("isDefault", row.get("IS_DEFAULT"));
                namingFormats.put(namingFormat);

            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in getWelcomeNameFormats :: " + e.getMessage(), e);
        }
        return namingFormats;
    }

    //method to get the default naming fromat from DB
    public static Object getDefaultNamingFormat(String column) {
        Object defaulNamingDetails = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPNamingFormats", "IS_DEFAULT"), 1, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPNamingFormats", crit);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("SSPNamingFormats");
                defaulNamingDetails = row.get(column);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in getDefaultNamingFormat :: " + e.getMessage(), e);
        }

        return defaulNamingDetails;
    }

    // method to get the properties of all values from Domain
    public static Properties getNamingProperties(String loginName, String domainName, DataObject dataObject) {
        // Returns a Properties with attribValues, the fetched directory values, and attribList,
        // the String array of token names. If an error occurs, one or both entries are missing,
        // and callers get null for them.
        StringBuffer allFormatValue = new StringBuffer();
        Properties attributeDetails = new Properties();
        try {
            Iterator ite = dataObject.get("SSPNamingFormats", "FORMAT_VALUE");

            while (ite.hasNext()) {
                // All FORMAT_VALUE strings in the given data object are joined so one regex pass
                // finds the tokens of every format. For example, "%givenName% %sn%" and
                // "%displayName%" give givenName, sn and displayName.
                allFormatValue.append((String) ite.next());
            }

            Matcher matcher = PATTERN.matcher(allFormatValue);
            Properties attribValues = null;
            ArrayList allAttribList = new ArrayList();

            while (matcher.find()) {
                // The start and end offsets are moved in by one to drop the surrounding percent
                // signs, leaving only the attribute name for the directory lookup.
                String attribute = allFormatValue.substring(matcher.start() + 1, matcher.end() - 1);
                allAttribList.add(attribute);
            }

            // A token used in several formats appears more than once in this array; it is passed
            // to UserUtil as collected.
            final String[] allAttrib = (String[]) allAttribList.toArray(new String[allAttribList.size()]);
            attribValues = UserUtil.getUserObjectDetails(loginName, domainName, allAttrib);
            attributeDetails.put("attribValues", attribValues);
            attributeDetails.put("attribList", allAttrib);

        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in getNamingProperties :: " + e.getMessage(), e);
        }

        return attributeDetails;
    }

    /**
     * Substitutes each %attrib% in the template with its value and returns null when a needed
     * value is missing. For example, with givenName=Ann and no sn, "%givenName%" becomes "Ann",
     * but "%givenName% %sn%" becomes null. A token absent from the template is skipped, since
     * replaceAll finds nothing to replace.
     */
    public static String replaceNames(String[] allAttrib, Properties attribValues, String displayName) {
        for (String attrib : allAttrib) {
            Pattern attribPattern = Pattern.compile("%" + attrib + "%");
            Matcher matcher = attribPattern.matcher(displayName);
            String value = (String) attribValues.get(attrib);

            // The presence test uses the bare attribute name, without percent signs, so a template
            // that has that name anywhere in its text counts as needing the value.
            if ((value == null) && (displayName.indexOf(attrib) != -1)) {
                displayName = null;

                break;
            }
            // quoteReplacement keeps characters such as $ or \ in directory values from being read
            // as regex group references.
            displayName = matcher.replaceAll(Matcher.quoteReplacement(attribValues.getProperty(attrib, "")));

        }


        return displayName;

    }

    //method to update the user's personal settings
    public static void setUserPersonal(Long loginId, JSONObject props) {
        try {
            Criteria crit = new Criteria(Column.getColumn(SSP_USERPERSONAL_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSP_USERPERSONAL_TABLE, crit);

            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(SSP_USERPERSONAL_TABLE);
                Iterator keys = props.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // The font size and family are written only while the stored column is still
                    // null, so once set they are not replaced through this path.
                    if(key.equals("THEME_FONT_SIZE") || key.equals("THEME_FONT_FAMILY")){
                        if(row.get(key) == null){
                            row.set(key, props.get(key));
                        }
                    } else if (key.equals("LOCALE_ID")) {
                        // LOCALE_ID is not stored in this table
                    } else if(props.get(key) == JSONObject.NULL){
                        row.set(key, null);
                    } else {
                        row.set(key, props.get(key));
                    }
                }
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
                
            } else {
                // The new row holds only the columns named in props; LOGIN_ID is not filled in
                // from the loginId argument here.
                Row row = new Row(SSP_USERPERSONAL_TABLE);
                Iterator keys = props.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (key.equals("LOCALE_ID")) {
                        // LOCALE_ID is not stored in this table
                    } else {
                        row.set(key, props.get(key));
                    }

                }
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
            }

            // Only login ID 1 saving FLAT_UI_CSS rewrites the shared logon-page stylesheet,
            // because the logon page is not tied to any one user's row.
            if ((loginId == 1) && props.has("FLAT_UI_CSS")) {
                updateLoginPageCSS(props.optString("FLAT_UI_CSS", null));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in setUserPersonal :: " + e.getMessage(), e);
        }
    }

    //method to update login css
    public static void updateLoginPageCSS(String cssString) {
        // Rewrites the whole logon-page stylesheet with the given CSS, but only when FileUtil
        // permits writing to its canonical path under the personalize-portal white list; otherwise
        // nothing is written.
        String loginPageThemeFilePath = FileUtil.WEBAPP_HOME+File.separator+"styles"+File.separator+"loginPageTheme.css";
        try{
            if (FileUtil.isWritePermitted((new File(loginPageThemeFilePath)).getCanonicalPath(),FileUtil.WHITE_LISTED_FILE_PATHS.PERSONALIZE_PORTAL)) {
                // Both null and the literal text "null", as optString can yield it from a JSON
                // null, empty the file instead of writing that text.
                cssString = ((cssString != null) && !"null".equals(cssString)) ? cssString : "";
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(loginPageThemeFilePath), StandardCharsets.UTF_8));
                bufferedWriter.write(cssString);
                bufferedWriter.close();
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in updateLoginPageCSS :: " + e.getMessage(), e);
        }
    }

    // method to get all the Formats from the Database
    public static JSONArray getAvailableFormats(String tableName) throws Exception {
        JSONArray formats = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);

            if (!dataObject.isEmpty()) {
                formats = new JSONArray();
                Iterator it = dataObject.getRows(tableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    JSONObject formatList = new JSONObject();
                    formatList.put("UNIQUE_ID", row.get("UNIQUE_ID"));
                    formatList.put("SERVER_VALUE", row.get("SERVER_VALUE"));
                    formatList.put("CLIENT_VALUE", row.get("CLIENT_VALUE"));
                    formats.put(formatList);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in getAvailableFormats :: " + e.getMessage(), e);
        }
        return formats;
    }

    //method to get LOcale Details from LocaleDetails
    public static JSONArray getLocaleDetails() throws Exception {
        JSONArray languageList = new JSONArray();
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("LocaleDetails"));
            selectQuery.addSelectColumn(Column.getColumn("LocaleDetails", "*"));
            selectQuery.setCriteria((Criteria) null);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("LocaleDetails", "LOCALE_ID"), true));
            Criteria criteria = null;
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows("LocaleDetails");
                JSONObject locale;
                while (it.hasNext()) {
                    locale = new JSONObject();
                    Row r = (Row) it.next();
                    locale.put("CLIENT_VALUE", r.get("LOCALE_DISPLAY"));
                    locale.put("SERVER_VALUE", r.get("LOCALE_ID"));
                    locale.put("LOCALE_LANG_COUNTRY", r.get("LOCALE_LANGUAGE")+"_"+r.get("LOCALE_COUNTRY"));
                    languageList.put(locale);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in getLocaleDetails :: " + e.getMessage(), e);
        }
        return languageList;
    }

    // method to get all the fonts from the Database, sorted by client value
    public static JSONArray getAvailableFonts(String tableName) throws Exception {
        JSONArray formats = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);

            if (!dataObject.isEmpty()) {
                SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, "CLIENT_VALUE"), true);
                dataObject.sortRows(tableName, new SortColumn[]{sortColumn});
                formats = new JSONArray();
                Iterator it = dataObject.getRows(tableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    JSONObject formatList = new JSONObject();
                    formatList.put("UNIQUE_ID", row.get("UNIQUE_ID"));
                    formatList.put("SERVER_VALUE", row.get("SERVER_VALUE"));
                    formatList.put("CLIENT_VALUE", row.get("CLIENT_VALUE"));
                    formats.put(formatList);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in getAvailableFonts :: " + e.getMessage(), e);
        }

        return formats;
    }

    /**
     * Sets TITLE_ICON on the first SSPASCustomValues row whose AGENT_ID is "-1"; when no such row
     * exists, no row is changed.
     */
    public static void setTitleIcon(String imagePath) {
        try {
            Criteria crit = new Criteria(new Column("SSPASCustomValues", "AGENT_ID"), "-1", QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPASCustomValues", crit);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("SSPASCustomValues");
                r.set("TITLE_ICON", imagePath);
                obj.updateRow(r);
            }
            CommonUtil.getPersistence().update(obj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in setTitleIcon :: " + e.getMessage(), e);
        }
    }

    //method to get the naming format details of user
    public static JSONArray getNamingFormats(Long loginId, String domainName, String loginName) {
        JSONArray namingFormats = new JSONArray();
        try {
            
            DataObject dataObject = CommonUtil.getPersistence().get("SSPNamingFormats", (Criteria) null);
            // Loading all formats before collecting tokens means one directory lookup covers the
            // attributes of every format.
            Properties attribDetails = getNamingProperties(loginName, domainName, dataObject);
            Properties attribValues = (Properties) attribDetails.get("attribValues");
            String[] allAttrib = (String[]) attribDetails.get("attribList");

            Iterator iterator = dataObject.getRows("SSPNamingFormats");
            try {
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String name = (String) row.get("FORMAT_VALUE");
                    name = replaceNames(allAttrib, attribValues, name);
                    if (name != null) {
                        JSONObject namingFormat = new JSONObject();

                        namingFormat.put("SERVER_VALUE", row.get("FORMAT_ID"));
                        namingFormat.put("CLIENT_VALUE", name);
                        namingFormat.put("isDefault", row.get("IS_DEFAULT"));
                        namingFormats.put(namingFormat);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, ":: Exception occurred in getNamingFormats :: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception occurred in getNamingFormats :: " + e.getMessage(), e);
        }

        return namingFormats;

    }

    /**
     * Always includes LOGIN_ID, then merges THEME_COLOR, FLAT_UI_THEME and FLAT_UI_CSS from the
     * user's row and, where those three are not all present, from login ID 1's row; for login ID 1
     * only its own row is read.
     */
    public static JSONObject getThemeProps(Long loginId) throws Exception {
        JSONObject rebrandingSettings = new JSONObject();
        rebrandingSettings.put("LOGIN_ID", loginId);
        Long[] userIds = (new Long(1)).equals(loginId) ? new Long[]{(long) 1} : new Long[]{loginId, (long) 1};
        for (Long userId : userIds) {
            Criteria criteria = new Criteria(Column.getColumn(SSP_USERPERSONAL_TABLE, "LOGIN_ID"), userId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSP_USERPERSONAL_TABLE, criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(SSP_USERPERSONAL_TABLE);
                final ArrayList<String> columns = new ArrayList<String>() {
                    {
                        add("THEME_COLOR");
                        add("FLAT_UI_THEME");
                        add("FLAT_UI_CSS");
                    }
                };
                DBUtil.getRowAsJSONSupressOverwrite(row, rebrandingSettings, columns);
                if (rebrandingSettings.has("FLAT_UI_THEME") && rebrandingSettings.has("FLAT_UI_CSS") && rebrandingSettings.has("THEME_COLOR") && rebrandingSettings.length()!=0 && userId!=(long) 1) {
                    break;                           //  the user's own theme is complete, so the admin defaults are skipped
                }
            }
        }

        return rebrandingSettings;
    }

    /**
     * Checks a mobile home-view layout before it is stored. An entry with IS_SORTABLE false or
     * missing must sit in the last N positions, where N is the length of
     * MobileUtil.mobileHomeViewNonSortableActionKeys; otherwise ADSSPException is thrown.
     */
    public static void validateMobileHomeViewProps(JSONArray homeViewProps) throws ADSSPException {

        ArrayList<String> actionList = new ArrayList<>();
        ArrayList<String> nonSortableActionList = new ArrayList<>();

        for (int i = 0; i < homeViewProps.length(); i++) {

            JSONObject jsonObject = homeViewProps.getJSONObject(i);

            if(!jsonObject.optBoolean("IS_SORTABLE")){
                
                // For example, with 6 entries and N = 2, non-sortable entries are allowed only at
                // indexes 4 and 5, and one at index 3 fails this test.
                if(i < (homeViewProps.length() - MobileUtil.mobileHomeViewNonSortableActionKeys.length)){

                    throw new ADSSPException("adssp.common.error.inavlid_request");
                }
                nonSortableActionList.add(jsonObject.optString("ACTION"));
            }
            actionList.add(jsonObject.optString("ACTION"));
        }

        // All actions, sortable or not, go to the duplicate check; afterwards only the
        // non-sortable actions, in array order, are compared with the fixed key list.
        CollectionsUtil.checkForDuplicates(actionList);

        CollectionsUtil.checkForOrder(nonSortableActionList, MobileUtil.mobileHomeViewNonSortableActionKeys);
    }
}
