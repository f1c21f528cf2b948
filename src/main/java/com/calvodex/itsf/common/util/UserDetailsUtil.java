/*
 * Turns a flat JSON object of user directory attributes into a JSON array of five sections in a
 * fixed order: user, contact, terminal server, account and object. Each section is an object keyed
 * by a localized heading, holding a list of {name, value} rows. The static key lists decide which
 * attributes appear and in what order. processUserJSONData walks those lists one after another,
 * builds the labels from "itsf.user.details." plus the attribute name, and replaces raw flags,
 * codes and durations with localized text. Any exception ends the walk, and the sections finished
 * so far are returned.
 */
package com.calvodex.itsf.common.util;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetailsUtil {
    private static final Logger LOGGER = Logger.getLogger(UserDetailsUtil.class.getName());

    /**
     * The attribute order in each list is the row order in its section. An attribute can appear in
     * more than one list, as profilePath and PrimaryGroup do.
     */
    static ArrayList<String> userDetailsKeyList = new ArrayList<String>() {{
        add("displayName");
        add("userPrincipalName");
        add("accountDisabled");
        add("profilePath");
        add("scriptPath");
        add("PrimaryGroup");
    }};
    static ArrayList<String> contactDetailsKeyList = new ArrayList<String>() {{
        add("name");
        add("physicalDeliveryOfficeName");
        add("lastName");
        add("mail");
        add("displayName");
        add("streetAddress");
        add("postOfficeBox");
        add("postalCode");
        add("st");
        add("co");
        add("homePhone");
        add("mobile");
        add("facsimileTelephoneNumber");
        add("pager");
        add("ipPhone");
        add("company");
        add("department");
        add("title");

    }};
    static ArrayList<String> objectKeyList = new ArrayList<String>() {{
        add("msNPAllowDialIn");
        add("msRASSavedFramedIPAddress");
        add("PrimaryGroup");
        add("canonicalName");
        add("whenCreated");
        add("whenChanged");
        add("objectClass");
        add("uSNCreated");
        add("uSNChanged");
        add("profilePath");
        add("scriptPath");
        add("homeDrive");
    }};
    static ArrayList<String> terminalServerDetailsKeyList = new ArrayList<String>() {{
        add("tsInitialProgram");
        add("tsWorkingDir");
        add("tsDeviceClientDrives");
        add("tsDeviceClientPrinters");
        add("tsDeviceClientDefaultPrinter");
        add("tsTimeOutSettingsDisConnections");
        add("tsTimeOutSettingsConnections");
        add("tsTimeOutSettingsIdle");
        add("tsReConnectSettings");
        add("tsBrokenTimeOutSettings");
        add("enableRemoteControl");
        add("requiresUserPermission");
        add("levelOfControl");
    }};
    static ArrayList<String> accountDetailsKeyList = new ArrayList<String>() {{
        add("userPrincipalName");
        add("accountExpirationDate");
        add("changePasswordNextLogon");
        add("passwordExpired");
        add("dontExpirePassword");
        add("encryptTextPasswordAllowed");
        add("accountDisabled");
        add("smartCardRequired");
        add("trustedForDelegation");
        add("notDelegated");
        add("useDESKeyOnly");
        add("requirePreAuthentication");
    }};

    public static JSONArray processUserJSONData(JSONObject processData, ADSResourceBundle adsResourceBundle){
        // Maps "1" and "0" to two localized labels that every flag-style row below uses for its
        // two states.
        Map<String, String> booleanValueMap = new HashMap<String, String>() {{
            put("1",adsResourceBundle.getString("itsf.table.1.hostdetails.log_collection_status"));
            put("0",adsResourceBundle.getString("itsf.statuscode.displaytext.device.disabled"));
        }};
        JSONObject jsonObject;
        JSONArray resultArray = new JSONArray();
        JSONArray jsonArray = new JSONArray();
        JSONObject resultObject;
        try {
            /*Converting data to json array, which will have detail fields pair*/
            for (String value : userDetailsKeyList) {
                jsonObject = new JSONObject();
                if (value.equals("accountDisabled")) {
                    jsonObject.put("name", adsResourceBundle.getString("itsf.user.details.accountStatus"));
                    // The flag is inverted: "true" in any letter case picks the "0" label, and any
                    // other text picks "1". getString throws when the key is absent, and since
                    // this is the first section, the result would then be an empty array.
                    jsonObject.put("value", booleanValueMap.get(Boolean.parseBoolean(processData.getString(value)) ? "0" : "1"));
                } else {
                    // PrimaryGroup uses the memberOf label. Every other name comes from the
                    // attribute, for example displayName becomes "itsf.user.details.displayName".
                    jsonObject.put("name", value.equals("PrimaryGroup")? adsResourceBundle.getString("itsf.user.details.memberOf"):adsResourceBundle.getString("itsf.user.details."+value));
                    // A missing or empty attribute is shown as the not-applicable text instead of
                    // being left out, so each section always has one row per listed key.
                    jsonObject.put("value", processData.has(value) && !(processData.getString(value)).isEmpty() ? processData.getString(value) : adsResourceBundle.getString("itsf.user.details.not_applicable"));
                }
                jsonArray.put(jsonObject);
            }
            resultObject = new JSONObject();
            // The localized heading is used as the section's key, so readers of the result must
            // look it up under the same bundle text.
            resultObject.put(adsResourceBundle.getString("itsf.user.details.user"), jsonArray);
            resultArray.put(resultObject);
            // A new list is started so that the next section does not add its rows to the one just
            // stored.
            jsonArray = new JSONArray();

            for (String value : contactDetailsKeyList) {
                jsonObject = new JSONObject();
                jsonObject.put("name", adsResourceBundle.getString("itsf.user.details."+value));
                jsonObject.put("value", processData.has(value) && !(processData.getString(value)).isEmpty() ? processData.getString(value) : adsResourceBundle.getString("itsf.user.details.not_applicable"));
                jsonArray.put(jsonObject);
            }
            resultObject = new JSONObject();
            resultObject.put(adsResourceBundle.getString("itsf.user.details.contact"), jsonArray);
            resultArray.put(resultObject);
            jsonArray = new JSONArray();

            for (String value : terminalServerDetailsKeyList) {
                jsonObject = new JSONObject();
                jsonObject.put("name", adsResourceBundle.getString("itsf.user.details."+value));
                if(value.equals("tsDeviceClientDrives")){
                    // Only the exact string "1" counts as connected. A missing value defaults to
                    // "0" and shows the not-connected text.
                    jsonObject.put("value","1".equals(processData.optString(value, "0")) ? booleanValueMap.get("1") : adsResourceBundle.getString("itsf.user.details.client_not_connected"));
                }
                else if(value.equals("tsDeviceClientPrinters")){
                    jsonObject.put("value","1".equals(processData.optString(value, "0")) ? booleanValueMap.get("1") : adsResourceBundle.getString("itsf.user.details.client_printers_not_connected"));
                }
                else if(   value.equals("tsDeviceClientDefaultPrinter")){
                    jsonObject.put("value","1".equals(processData.optString(value, "0")) ? booleanValueMap.get("1") : adsResourceBundle.getString("itsf.user.details.default_printer_not_connected"));
                }
                else if(value.equals("tsTimeOutSettingsDisConnections") || value.equals( "tsTimeOutSettingsConnections")  || value.equals("tsTimeOutSettingsIdle")){
                    // The value is read as milliseconds and turned into whole minutes by integer
                    // division. For example, 900000 gives 15 mins, while 0 or anything under 60000
                    // gives the never text. Text that is not numeric throws NumberFormatException,
                    // which ends processing.
                    Integer result = Integer.parseInt(processData.optString(value, "0"));
                    result /= 60000;
                    jsonObject.put("value",result != 0 ? result.toString()+" "+adsResourceBundle.getString("itsf.discovery.display.unit.mins") : adsResourceBundle.getString("itsf.user.details.never"));
                }
                else if(value.equals("tsReConnectSettings")){
                    String val = processData.optString(value, "");
                    // "1" and "0" each map to their own label, and any other value, including a
                    // missing one, shows not applicable.
                    jsonObject.put("value", val.equals("1") ? adsResourceBundle.getString("itsf.user.details.from_originating_client") : val.equals("0") ? adsResourceBundle.getString("itsf.user.details.allow_any_client") : adsResourceBundle.getString("itsf.user.details.not_applicable"));
                }
                else if(value.equals("tsBrokenTimeOutSettings")){
                    String val = processData.optString(value, "");
                    jsonObject.put("value",val.equals("1") ? adsResourceBundle.getString("itsf.user.details.end_session") : val.equals("0") ? adsResourceBundle.getString("itsf.user.details.disconnect_session") : adsResourceBundle.getString("itsf.user.details.not_applicable"));
                }
                else if(value.equals("enableRemoteControl")){
                    // This row and the two after it are all derived from tsShadowSettings, not
                    // from an attribute with their own name. Here only "1" selects the "1" label.
                    jsonObject.put("value",booleanValueMap.get("1".equals(processData.optString("tsShadowSettings", "0")) ? "1" : "0"));
                }
                else if(value.equals("requiresUserPermission")){
                    // Codes 1 and 3 give the "1" label, 2 and 4 give the "0" label, and any other
                    // code gives not applicable. Non-numeric text throws and ends processing.
                    int i = Integer.parseInt(processData.optString("tsShadowSettings", "0"));
                    if (i == 1 || i == 3) {
                        jsonObject.put("value",booleanValueMap.get("1"));
                    } else if (i == 2 || i == 4) {
                        jsonObject.put("value",booleanValueMap.get("0"));
                    } else {
                        jsonObject.put("value",adsResourceBundle.getString("itsf.user.details.not_applicable"));
                    }
                }
                else if(value.equals("levelOfControl")){
                    int i = Integer.parseInt(processData.optString("tsShadowSettings", "0"));
                    // Codes 3 and 4 give the view label. Code 4 never reaches the next test, so
                    // only code 2 gives the interact label, and 0, 1 and other codes give not
                    // applicable.
                    if (i == 3 || i == 4) {
                        jsonObject.put("value",adsResourceBundle.getString("itsf.user.details.view_user_session"));
                    } else if (i == 2 || i == 4) {
                        jsonObject.put("value",adsResourceBundle.getString("itsf.user.details.interact_session"));
                    } else {
                        jsonObject.put("value",adsResourceBundle.getString("itsf.user.details.not_applicable"));
                    }
                }
                else{
                    jsonObject.put("value", processData.has(value) && !(processData.getString(value)).isEmpty() ? processData.getString(value) : adsResourceBundle.getString("itsf.user.details.not_applicable"));
                }
                jsonArray.put(jsonObject);
            }
            resultObject = new JSONObject();
            resultObject.put(adsResourceBundle.getString("itsf.user.details.terminalserver"), jsonArray);
            resultArray.put(resultObject);
            jsonArray = new JSONArray();

            for (String value : accountDetailsKeyList) {
                jsonObject = new JSONObject();
                jsonObject.put("name", adsResourceBundle.getString("itsf.user.details."+value));
                // Only these two account attributes are shown as plain text. The rest are read as
                // booleans, so those keys must be present or getString throws, and only the user,
                // contact and terminal server sections are returned.
                if(value.equals("accountExpirationDate") || value.equals("userPrincipalName")){
                    jsonObject.put("value", processData.has(value) && !(processData.getString(value)).isEmpty() ? processData.getString(value) : adsResourceBundle.getString("itsf.user.details.not_applicable"));
                }
                else {
                    // Unlike accountDisabled above, this mapping is not inverted: "true" picks the
                    // "1" label.
                    jsonObject.put("value", booleanValueMap.get(Boolean.parseBoolean(processData.getString(value)) ? "1" : "0"));
                }
                jsonArray.put(jsonObject);
            }
            resultObject = new JSONObject();
            resultObject.put(adsResourceBundle.getString("itsf.user.details.account"), jsonArray);
            resultArray.put(resultObject);
            jsonArray = new JSONArray();

            for (String value : objectKeyList) {
                jsonObject = new JSONObject();
                jsonObject.put("name", adsResourceBundle.getString("itsf.user.details."+value));
                // The presence check comes first, so the two coded attributes are only translated
                // when they hold a non-empty value. Otherwise the row shows not applicable.
                if(processData.has(value) && !(processData.getString(value)).isEmpty()){
                    if(  value.equals("msNPAllowDialIn")){
                        // Exactly "1" shows allow access, and any other non-empty value shows deny
                        // access.
                        jsonObject.put("value","1".equals(processData.optString(value, "0"))? adsResourceBundle.getString("itsf.user.details.allow_access") : adsResourceBundle.getString("itsf.user.details.deny_access"));
                    }
                    else if(  value.equals("msRASSavedFramedIPAddress")){
                        jsonObject.put("value","1".equals(processData.optString(value, "0"))? adsResourceBundle.getString("itsf.user.details.ip_address_assigned") : adsResourceBundle.getString("itsf.user.details.not_applicable"));
                    }
                    else{
                        jsonObject.put("value", processData.getString(value));
                    }
                }
                else {
                    jsonObject.put("value", adsResourceBundle.getString("itsf.user.details.not_applicable"));
                }
                jsonArray.put(jsonObject);
            }
            resultObject = new JSONObject();
            resultObject.put(adsResourceBundle.getString("itsf.user.details.object"), jsonArray);
            resultArray.put(resultObject);
        }    catch(Exception e) {
            LOGGER.log(Level.WARNING,"Exception while process UserDetails data",e);
        }
        return resultArray;
    }
}
