/*
 * Public entry point for CASB source records. The lookup methods pass straight through to
 * CasbSourceUtil, while addORUpdateSource checks the incoming JSON, decides by source name whether
 * the record is new, and hands off to addSource or updateSource. Both of those build a Properties
 * bag and, when authentication is required, check credentials through the adapter that
 * ImplSwitcher supplies. Only after that check do they ask CasbSourceUtil to persist.
 */
package com.calvodex.dsp.casb.component.config.src;

import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerCredentialBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class CasbSourceManager {

    public static JSONObject getSourceDetails(Long sourceID) {
        return CasbSourceUtil.getSourceDetails(sourceID);
    }

    /**
     * A source counts as existing when its ID maps to a CASB source name; a null from the lookup
     * means no DspCasbSource row has that ID.
     */
    public static Boolean isSourceExist(Long sourceID) throws Exception {
        return (CasbSourceUtil.sourceNameFromSourceID(sourceID) != null);
    }

    public static Boolean isSourceExist(String sourceName) throws Exception {
        return (CasbSourceUtil.sourceIdFromSourceName(sourceName) != null);
    }

    public static Long sourceIdFromSourceName(String sourceName) throws Exception {
        return CasbSourceUtil.sourceIdFromSourceName(sourceName);
    }

    protected static String sourceNameFromSourceID(Long sourceID) throws Exception {
        return CasbSourceUtil.sourceNameFromSourceID(sourceID);
    }

    public static Long sourceIdFromGUID(String sourceName) throws Exception {
        return CasbSourceUtil.sourceIdFromGUID(sourceName);
    }

    public static Map<String, Object> sourceConfigForUI(Long sourceID) throws Exception {
        return CasbSourceUtil.sourceConfigForUI(sourceID);
    }

    /**
     * Existence is decided by SOURCE_NAME alone, so for a new name any SOURCE_ID in the input is
     * ignored and a new row is added. Example: input {SOURCE_NAME: "Box"}, where Box is stored as
     * ID 7, gets SOURCE_ID 7 written into the caller's JSON and goes to updateSource, which
     * returns 7.
     */
    public static Long addORUpdateSource(JSONObject sourceDetail) throws Exception {
        //checking null
        if (sourceDetail == null) {
            throw new Exception("Casb Source details is empty");
        }
        Long sourceID = null;
        String sourceName = null;
        //get source id and source name from input json object
        if (sourceDetail.has("SOURCE_ID")) {
            sourceID = sourceDetail.getLong("SOURCE_ID");
        }
        if (sourceDetail.has("SOURCE_NAME")) {
            sourceName = sourceDetail.get("SOURCE_NAME").toString();
        }
        if (sourceName == null) {
            throw new Exception("Casb Source name is Empty");
        }
        // check whether a source with this name already exists
        if (sourceName != null && CasbSourceManager.isSourceExist(sourceName)) {
            //if the source id not in the input json object get the sourceId from sourceName
            if (sourceID == null) {
                // updateSource throws without SOURCE_ID, so the looked-up ID is put into the same
                // JSON object, and the caller sees that change afterwards.
                sourceDetail.put("SOURCE_ID", CasbSourceManager.sourceIdFromSourceName(sourceName));
            }
            sourceID = updateSource(sourceDetail); // update the existing source
        } else {
            sourceID = addSource(sourceDetail); // add source
        }
        return sourceID;// return the added/updated
    }

    /**
     * When IS_AUTHENTICATION_REQUIRED is true, USER_NAME and PASSWORD must both be present and
     * OTHER_INFO is optional. When the flag is false or absent, all three stay empty and no
     * credential check runs. Returns null without writing anything if the credential check rejects
     * the values.
     */
    private static Long addSource(JSONObject casbSourceDetail) throws Exception {
        AdapterI18NBase rb = I18NUtils.getInstance();
        String userName = "";
        String passWord = "";
        JSONObject otherInfo = new JSONObject();
        Boolean isAuthenticationRequired = Boolean.FALSE;
        Long sourceID = null;
        Properties prop = new Properties();
        String sourceName = casbSourceDetail.get("SOURCE_NAME").toString();
        if (casbSourceDetail.has("IS_AUTHENTICATION_REQUIRED")) {
            isAuthenticationRequired = casbSourceDetail.getBoolean("IS_AUTHENTICATION_REQUIRED");
        }
        if (isAuthenticationRequired && casbSourceDetail.has("USER_NAME")) {
            userName = casbSourceDetail.get("USER_NAME").toString();
        } else if (isAuthenticationRequired) {
            throw new Exception("user name is Empty for Casb Source -" + sourceName);
        }
        if (isAuthenticationRequired && casbSourceDetail.has("PASSWORD")) {
            passWord = casbSourceDetail.get("PASSWORD").toString();
        } else if (isAuthenticationRequired) {
            throw new Exception("Password is Empty for Casb Source -" + sourceName);
        }
        if (isAuthenticationRequired && casbSourceDetail.has("OTHER_INFO")) {
            otherInfo = casbSourceDetail.getJSONObject("OTHER_INFO");
        }
        // IS_AUTHENTICATION_REQUIRED goes in as the string "true" or "false" because
        // CasbSourceUtil reads it with getProperty, which returns null for non-String values;
        // IS_DEFAULT_CASB_SOURCE and OTHER_INFO stay objects since they are read back with get.
        prop.put("SOURCE_NAME", sourceName);
        prop.put("USER_NAME", userName);
        prop.put("PASSWORD", passWord);
        prop.put("IS_AUTHENTICATION_REQUIRED", isAuthenticationRequired.toString());
        prop.put("IS_DEFAULT_CASB_SOURCE", Boolean.FALSE);
        prop.put("OTHER_INFO", otherInfo);

        boolean canUpdate = true;

        if (isAuthenticationRequired) {
            // The credential adapter is resolved at call time through ImplSwitcher; a false result
            // leaves canUpdate false and skips the insert.
            canUpdate = ((AdapterCpServerCredentialBase) ImplSwitcher.getInstance(AdapterCpServerCredentialBase.class)).validateCredentials(userName, passWord, sourceName, otherInfo);
        }

        if (canUpdate) {
            sourceID = CasbSourceUtil.addSourceDetails(prop);
            // A null ID from the insert becomes an exception with a localized message, so a null
            // return from this method only means the credential check failed.
            if (sourceID == null) {
                throw new Exception(rb.getString("dsp.casb.Problem_while_Adding_CasbSourceDetails"));
            }
        }
        return sourceID;
    }

    /**
     * Unlike addSource, a missing USER_NAME or PASSWORD is tolerated when a non-empty OTHER_INFO
     * is supplied, which is why OTHER_INFO is read first. Example: with authentication true,
     * OTHER_INFO {"k":1} and no USER_NAME, the user name stays empty and no exception is thrown.
     * The same input with OTHER_INFO absent throws.
     */
    private static Long updateSource(JSONObject casbSourceDetail) throws Exception {
        String userName = "";
        String passWord = "";
        JSONObject otherInfo = new JSONObject();
        Boolean isAuthenticationRequired = Boolean.FALSE;
        Properties prop = new Properties();
        String sourceName = casbSourceDetail.get("SOURCE_NAME").toString();
        Long sourceID = null;
        if (casbSourceDetail.has("SOURCE_ID")) {
            sourceID = casbSourceDetail.getLong("SOURCE_ID");
            if (casbSourceDetail.has("IS_AUTHENTICATION_REQUIRED")) {
                isAuthenticationRequired = casbSourceDetail.getBoolean("IS_AUTHENTICATION_REQUIRED");
            }
            if (isAuthenticationRequired && casbSourceDetail.has("OTHER_INFO")) {
                otherInfo = casbSourceDetail.getJSONObject("OTHER_INFO");
            }
            if (isAuthenticationRequired && casbSourceDetail.has("USER_NAME")) {
                userName = casbSourceDetail.get("USER_NAME").toString();
            } else if (isAuthenticationRequired && otherInfo.length() <= 0) {
                throw new Exception("user name is Empty for CasbSource -" + sourceName);
            }
            if (isAuthenticationRequired && casbSourceDetail.has("PASSWORD")) {
                passWord = casbSourceDetail.get("PASSWORD").toString();
            } else if (isAuthenticationRequired && otherInfo.length() <= 0) {
                throw new Exception("Password is Empty for CasbSource -" + sourceName);
            }
            prop.put("SOURCE_ID", sourceID);
            prop.put("SOURCE_NAME", sourceName);
            prop.put("IS_AUTHENTICATION_REQUIRED", isAuthenticationRequired.toString());
            prop.put("IS_DEFAULT_CASB_SOURCE", Boolean.FALSE);
            prop.put("USER_NAME", userName);
            prop.put("PASSWORD", passWord);
            prop.put("OTHER_INFO", otherInfo);

            boolean canUpdate = true;
            if (isAuthenticationRequired) {
                canUpdate = ((AdapterCpServerCredentialBase) ImplSwitcher.getInstance(AdapterCpServerCredentialBase.class)).validateCredentials(userName, passWord, sourceName, otherInfo);
            }

            // When the credential check fails nothing is written, yet the existing sourceID is
            // still returned.
            if (canUpdate) {
                CasbSourceUtil.updateSourceDetails(prop);
            }
            return sourceID;
        } else {
            throw new Exception("CasbSource Id is empty");
        }
    }

    public static List<Long> getAllSourceIds() throws Exception   {
        return CasbSourceUtil.getAllSourceIds();
    }

}
