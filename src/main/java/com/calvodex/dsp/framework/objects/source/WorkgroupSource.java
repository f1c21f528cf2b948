package com.calvodex.dsp.framework.objects.source;

import com.calvodex.dsp.framework.agent.authentication.AesBase64Wrapper;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class WorkgroupSource extends DspSource{
    
    private String workgroupName = null;
    private Long workgroupID = null;
    private String objectGUID = null;
    
    /**
     * FALSE only until initialize runs; a missing column makes it null, and the unboxing in the
     * credential methods then throws NullPointerException.
     */
    private Boolean isAuthenticationRequired = Boolean.FALSE;
    private Boolean isDefaultWorkgroup = Boolean.FALSE;

    public String getWorkgroupName() {
        return workgroupName;
    }

    public void setWorkgroupName(String workgroupName) {
        this.workgroupName = workgroupName;
    }

    public Long getWorkgroupID() {
        return workgroupID;
    }

    public void setWorkgroupID(Long workgroupID) {
        this.workgroupID = workgroupID;
    }

    public String getObjectGUID() {
        return objectGUID;
    }

    public void setObjectGUID(String objectGUID) {
        this.objectGUID = objectGUID;
    }

    public Boolean getIsAuthenticationRequired() {
        return isAuthenticationRequired;
    }

    public void setIsAuthenticationRequired(Boolean isAuthenticationRequired) {
        this.isAuthenticationRequired = isAuthenticationRequired;
    }

    public Boolean getIsDefaultWorkgroup() {
        return isDefaultWorkgroup;
    }

    public void setIsDefaultWorkgroup(Boolean isDefaultWorkgroup) {
        this.isDefaultWorkgroup = isDefaultWorkgroup;
    }

    /**
     * super(sourceId) loads the source and credential data before the workgroup lookup runs.
     */
    public WorkgroupSource(Long workgroupId, Long sourceId) throws Exception{
        super(sourceId);
        initialize(workgroupId);
    }
    
    private void initialize (Long workgroupId) throws Exception{
        // An unknown workgroup ID yields an empty map and leaves every field below null.
        HashMap<String, Object> workgroupDetail = DspSourceUtil.getWorkgroupDetails(workgroupId);
        setWorkgroupID((Long) workgroupDetail.get("WORKGROUP_ID"));
        setWorkgroupName((String) workgroupDetail.get("WORKGROUP_NAME"));
        // The default flag is read from the IS_DEFAULT_DOMAIN column of the workgroup row.
        setIsDefaultWorkgroup((Boolean) workgroupDetail.get("IS_DEFAULT_DOMAIN"));
        setIsAuthenticationRequired((Boolean) workgroupDetail.get("IS_AUTHENTICATION_REQUIRED"));
        setObjectGUID((String) workgroupDetail.get("OBJECT_GUID"));
    }
    
    @Override
    public JSONObject getCredential() throws Exception {
        
        JSONObject credObj = new JSONObject();
        
        // Stored as the string "true" or "false", whereas DomainSource.getCredential stores the
        // Boolean itself.
        credObj.put("IS_AUTHENTICATION_REQUIRED", getIsAuthenticationRequired() ? "true" : "false");
        credObj.put("DOMAIN_NAME", getWorkgroupName());
        // Defaults to the workgroup name; the branch below overwrites it when authentication is
        // required.
        credObj.put("USER_DOMAIN_NAME", getWorkgroupName());
        credObj.put("SOURCE_ID", (Long)getSourceID());
        
        // Unboxes the Boolean, so a null flag throws NullPointerException here.
        if(getIsAuthenticationRequired()){
            credObj.put("USER_DISTINGUISHED_NAME", getUserName());
            credObj.put("PASSWORD", getPassword());

            String userName = getUserName();
            String workgroupName = getWorkgroupName();
            int backSlashindex = userName.indexOf("\\");
            int atIndex = userName.indexOf("@");
            if (backSlashindex != -1) {
                workgroupName = userName.substring(0, backSlashindex);
                userName = userName.substring(backSlashindex + 1);
            } else if (atIndex != -1) {
                workgroupName = userName.substring(atIndex + 1);
                userName = userName.substring(0, atIndex);
            }

            credObj.put("USER_NAME", userName);
            credObj.put("USER_DOMAIN_NAME", workgroupName);
        }
        
        return credObj;
    }

    @Override
    public Boolean updateSource(JSONObject sourceDetails) throws Exception {
        return null;
    }

    @Override
    public Properties getCredentialAsProp() throws Exception {
        // Properties rejects null values, so a null workgroup name, user name or password makes
        // put throw NullPointerException.
        Properties prop = new Properties();
        
        prop.put("IS_AUTHENTICATION_REQUIRED", getIsAuthenticationRequired() ? "true" : "false");
        prop.put("DOMAIN_NAME", getWorkgroupName());
        prop.put("USER_DOMAIN_NAME", getWorkgroupName());
        // The Long is stored as an object, and getProperty returns null for non-string values, so
        // readers must use get for this key.
        prop.put("SOURCE_ID", (Long)getSourceID());
        
        if(getIsAuthenticationRequired()){
            prop.put("USER_DISTINGUISHED_NAME", getUserName());
            prop.put("PASSWORD", getPassword());

            String userName = getUserName();
            String workgroupName = getWorkgroupName();
            int backSlashindex = userName.indexOf("\\");
            int atIndex = userName.indexOf("@");
            if (backSlashindex != -1) {
                workgroupName = userName.substring(0, backSlashindex);
                userName = userName.substring(backSlashindex + 1);
            } else if (atIndex != -1) {
                workgroupName = userName.substring(atIndex + 1);
                userName = userName.substring(0, atIndex);
            }

            prop.put("USER_NAME", userName);
            prop.put("USER_DOMAIN_NAME", workgroupName);
        }
        
        return prop;
    }
    
    /*
    Returns the user name and the password, encrypted with the agent passkey
    */
    @Override
    public JSONObject getEncryptedCredential(){
        JSONObject credentialObj = new JSONObject();
        try {
            // Exceptions are logged and swallowed, so a failure can leave CredsAvailable set to
            // true with no PASSWORD or USER_NAME.
            if (getIsAuthenticationRequired()) {
                credentialObj.put("CredsAvailable", Boolean.TRUE);
                credentialObj.put("PASSWORD", AesBase64Wrapper.getInstance().encryptAndEncode(getPassword(), AgentServerAuthentication.passkey));
                String userName = getUserName();
                int backSlashindex = userName.indexOf("\\");
                int atIndex = userName.indexOf("@");
                // Only the user part is kept; the domain part is discarded and not returned.
                if (backSlashindex != -1) {
                    userName = userName.substring(backSlashindex + 1);
                } else if (atIndex != -1) {
                    userName = userName.substring(0, atIndex);
                }
                credentialObj.put("USER_NAME", userName);
            } else {
                credentialObj.put("CredsAvailable", Boolean.FALSE);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting user credentials", e);
        }

        return credentialObj;
    }
    
}
