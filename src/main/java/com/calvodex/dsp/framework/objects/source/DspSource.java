/*
 * Abstract base for a configured source. The constructor stores the source ID and immediately
 * loads the source's name and type, plus its stored user name, password and credential ID, so
 * these are ready before a subclass constructor continues. The setters are private, which fixes
 * these values after construction. Subclasses turn them into credential objects through the
 * abstract methods.
 */
package com.calvodex.dsp.framework.objects.source;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class DspSource {

    private Long sourceID = null;
    private String sourceName = null;
    private Long sourceTypeId = null;
    private Long credentialID = null;
    private String userName = null;
    private String password = null;
    private JSONObject otherCredInfo = null;
    
    /**
     * Shared by all subclasses, which use it to log failures while building credentials.
     */
    protected static Logger logger = Logger.getLogger(DspSource.class.getName());

    public DspSource(Long sourceID) throws Exception {
        setSourceID(sourceID);
        // An ID with no matching rows yields empty maps, so the fields simply stay null; a cast
        // below fails only if a column holds a value of another type.
        initialize(sourceID);
    }

    private void initialize(Long id) throws Exception {
        HashMap<String, Object> sourceDetail = DspSourceUtil.getSourceDetail(id);
        setSourceName((String) sourceDetail.get("SOURCE_NAME"));
        setSourceTypeId((Long) sourceDetail.get("SOURCE_TYPE_ID"));
        
        // Credentials are looked up by the same source ID, not by a separate credential ID.
        HashMap<String, Object> credDetail = DspSourceUtil.getCredentialDetails(id);
        setCredentialID((Long) credDetail.get("CREDENTIAL_ID"));
        setUserName((String) credDetail.get("USER_NAME"));
        setPassword((String) credDetail.get("PASSWORD"));
    }

    public Long getSourceID() {
        return sourceID;
    }

    private void setSourceID(Long sourceID) {
        this.sourceID = sourceID;
    }

    public String getSourceName() {
        return sourceName;
    }

    private void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public Long getSourceTypeId() {
        return sourceTypeId;
    }

    private void setSourceTypeId(Long sourceTypeId) {
        this.sourceTypeId = sourceTypeId;
    }

    public Long getCredentialID() {
        return credentialID;
    }

    private void setCredentialID(Long credentialID) {
        this.credentialID = credentialID;
    }

    public String getUserName() {
        return userName;
    }

    private void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    private void setPassword(String password) {
        this.password = password;
    }

    public JSONObject getOtherCredInfo() {
        return otherCredInfo;
    }

    private void setOtherCredInfo(JSONObject otherCredInfo) {
        this.otherCredInfo = otherCredInfo;
    }

    /**
     * Returns credentials for accessing the source in Json format.
     *
     * @return credentials as Json object.
     * @throws Exception
     */
    public abstract JSONObject getCredential() throws Exception;
    
    /**
     * Gives the same credential data as getCredential, but as Properties.
     */
    abstract public Properties getCredentialAsProp() throws Exception;

    /**
     * Applies the given changes to the source.
     *
     * @param sourceDetail - Changes that are to be updated, passed as a
     * json object.
     * @throws Exception
     */
    abstract public Boolean updateSource(JSONObject sourceDetail) throws Exception;

    public abstract JSONObject getEncryptedCredential() throws Exception;
}
