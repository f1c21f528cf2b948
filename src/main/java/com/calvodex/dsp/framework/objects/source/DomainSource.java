package com.calvodex.dsp.framework.objects.source;

import com.calvodex.dsp.framework.agent.authentication.AesBase64Wrapper;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class DomainSource extends DspSource {

    private String domainName = null;
    private Long domainID = null;
    private String domainDNSName = null;
    private String domainFlatName = null;
    private String objectGUID = null;
    private String sidString = null;
    private String defaultNamingContext = null;

    /**
     * Starts empty, but initialize replaces it with whatever the lookup returned, which is null
     * when no domain row matched the ID.
     */
    private ArrayList<String> dcList = new ArrayList();
    /**
     * Both flags are FALSE only until initialize runs; a missing column there sets them to null,
     * and the unboxing in the credential methods then throws NullPointerException.
     */
    private Boolean isAuthenticationRequired = Boolean.FALSE;
    private Boolean isDefaultDomain = Boolean.FALSE;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public Long getDomainID() {
        return domainID;
    }

    public void setDomainID(Long domainID) {
        this.domainID = domainID;
    }

    public String getDomainDNSName() {
        return domainDNSName;
    }

    public void setDomainDNSName(String domainDNSName) {
        this.domainDNSName = domainDNSName;
    }

    public String getDomainFlatName() {
        return domainFlatName;
    }

    public void setDomainFlatName(String domainFlatName) {
        this.domainFlatName = domainFlatName;
    }

    public String getObjectGUID() {
        return objectGUID;
    }

    public void setObjectGUID(String objectGUID) {
        this.objectGUID = objectGUID;
    }

    public String getSidString() {
        return sidString;
    }

    public void setSidString(String sidString) {
        this.sidString = sidString;
    }

    public ArrayList<String> getDcList() {
        return dcList;
    }

    public void setDcList(ArrayList<String> dcList) {
        this.dcList = dcList;
    }

    public Boolean getIsAuthenticationRequired() {
        return isAuthenticationRequired;
    }

    public void setIsAuthenticationRequired(Boolean isAuthenticationRequired) {
        this.isAuthenticationRequired = isAuthenticationRequired;
    }

    public Boolean getIsDefaultDomain() {
        return isDefaultDomain;
    }

    public void setIsDefaultDomain(Boolean isDefaultDomain) {
        this.isDefaultDomain = isDefaultDomain;
    }

    
    public String getDefaultNamingContext() {
        return defaultNamingContext;
    }

    public void setDefaultNamingContext(String defaultNamingContext) {
        this.defaultNamingContext = defaultNamingContext;
    }

    /**
     * super(sourceId) runs first and loads the source and credential data; this class's field
     * initializers run next, and only then does initialize overwrite those fields with the domain
     * row.
     */
    public DomainSource(Long domainId, Long sourceId) throws Exception {
        super(sourceId);
        initialize(domainId);
    }

    private void initialize(Long domainID) throws Exception {
        // An unknown domain ID yields an empty map, so every field below becomes null instead of
        // failing here.
        HashMap<String, Object> domainDetail = DspSourceUtil.getDomainDetails(domainID);
        setDomainID((Long) domainDetail.get("DOMAIN_ID"));
        setDomainName((String) domainDetail.get("DOMAIN_NAME"));
        setDomainDNSName((String) domainDetail.get("DOMAIN_DNS_NAME"));
        setDomainFlatName((String) domainDetail.get("DOMAIN_FLAT_NAME"));
        setIsDefaultDomain((Boolean) domainDetail.get("IS_DEFAULT_DOMAIN"));
        setIsAuthenticationRequired((Boolean) domainDetail.get("IS_AUTHENTICATION_REQUIRED"));
        // The lookup uses a left join, so a domain with no controller rows still gets an empty
        // list rather than null.
        setDcList((ArrayList) domainDetail.get("DOMAIN_CONTROLLER_LIST"));
        setObjectGUID((String) domainDetail.get("OBJECT_GUID"));
        setSidString((String) domainDetail.get("SID_STRING"));
        setDefaultNamingContext((String) domainDetail.get("DEFAULT_NAMING_CONTEXT"));
    }

    @Override
    public JSONObject getCredential() throws Exception {

        JSONObject credentialObj = new JSONObject();

        // With org.json, putting a null value removes the key, so domain fields that are null
        // simply do not appear in the result.
        credentialObj.put("IS_AUTHENTICATION_REQUIRED", getIsAuthenticationRequired());
        credentialObj.put("DOMAIN_NAME", getDomainName());
        credentialObj.put("DOMAIN_DNS_NAME", getDomainDNSName());
        credentialObj.put("DOMAIN_FLAT_NAME", getDomainFlatName());
        // Defaults to the configured domain name; the authentication branch below replaces it with
        // the domain taken from the user name.
        credentialObj.put("USER_DOMAIN_NAME", getDomainName());
        credentialObj.put("DEFAULT_NAMING_CONTEXT", getDefaultNamingContext());
        // The cast makes the compiler pick the put(String, Object) overload for the list.
        credentialObj.put("DOMAIN_CONTROLLER_LIST", (Object) getDcList());
        credentialObj.put("SOURCE_ID", (Long) getSourceID());

        // Unboxes the Boolean, so a null flag throws NullPointerException here and no object is
        // returned.
        if (getIsAuthenticationRequired()) {
            credentialObj.put("USER_DISTINGUISHED_NAME", getUserName());
            credentialObj.put("PASSWORD", getPassword());

            String userName = getUserName();
            String domainName = getDomainName();
            int backSlashindex = userName.indexOf("\\");
            int atIndex = userName.indexOf("@");
            if (backSlashindex != -1) {
                domainName = userName.substring(0, backSlashindex);
                userName = userName.substring(backSlashindex + 1);
            } else if (atIndex != -1) {
                domainName = userName.substring(atIndex + 1);
                userName = userName.substring(0, atIndex);
            }

            credentialObj.put("USER_NAME", userName);
            credentialObj.put("USER_DOMAIN_NAME", domainName);
        }

        return credentialObj;
    }

    @Override
    public Boolean updateSource(JSONObject sourceDetails) throws Exception {
        return null;
    }

    @Override
    public Properties getCredentialAsProp() throws Exception {
        // Properties is a Hashtable, so any null value passed to put below throws
        // NullPointerException; the JSON variant drops such keys instead.
        Properties prop = new Properties();

        prop.put("IS_AUTHENTICATION_REQUIRED", getIsAuthenticationRequired() ? "true" : "false");
        prop.put("DOMAIN_NAME", getDomainName());
        prop.put("DOMAIN_DNS_NAME", getDomainDNSName());
        prop.put("DOMAIN_FLAT_NAME", getDomainFlatName());
        prop.put("DEFAULT_NAMING_CONTEXT", getDefaultNamingContext());
        prop.put("USER_DOMAIN_NAME", getDomainName());
        // The list and the Long below are stored as objects, and getProperty returns null for
        // non-string values, so readers must use get for these keys.
        prop.put("DOMAIN_CONTROLLER_LIST", getDcList());
        prop.put("SOURCE_ID", (Long) getSourceID());

        if (getIsAuthenticationRequired()) {
            prop.put("USER_DISTINGUISHED_NAME", getUserName());
            prop.put("PASSWORD", getPassword());

            String userName = getUserName();
            String domainName = getDomainName();
            int backSlashindex = userName.indexOf("\\");
            int atIndex = userName.indexOf("@");
            if (backSlashindex != -1) {
                domainName = userName.substring(0, backSlashindex);
                userName = userName.substring(backSlashindex + 1);
            } else if (atIndex != -1) {
                domainName = userName.substring(atIndex + 1);
                userName = userName.substring(0, atIndex);
            }

            prop.put("USER_NAME", userName);
            prop.put("USER_DOMAIN_NAME", domainName);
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
            // Any exception, including a null flag or user name, is caught below, so callers can
            // receive a partly filled or empty object instead of an error.
            if (getIsAuthenticationRequired()) {
                credentialObj.put("CredsAvailable", Boolean.TRUE);
                // Only the password goes through encryptAndEncode; the user name is returned
                // unencrypted.
                credentialObj.put("PASSWORD", AesBase64Wrapper.getInstance().encryptAndEncode(getPassword(), AgentServerAuthentication.passkey));
                String userName = getUserName();
                int backSlashindex = userName.indexOf("\\");
                int atIndex = userName.indexOf("@");
                // Uses the same split as getCredential, but the domain part is discarded and no
                // USER_DOMAIN_NAME key is written.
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
