package com.calvodex.itsf.common.credential;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public abstract class BaseCredentialHandler {

    /**
     * Gets a default instance of HostCredentialHandler.
     *
     * @return HostCredentialHandler default instance
     */
    public static BaseCredentialHandler getCredentialHandler() {
        return new HostCredentialHandler();
    }

    /**
     * Gets a instance of credential handler for the given credential type.
     *
     * @param type type of the credential to get the instance
     * @return HostCredentialHandler with the instance
     */
    public static BaseCredentialHandler getCredentialHandler(String type) {
        return new HostCredentialHandler();
    }


    public abstract BaseCredential getCustomCredential(JSONObject requestJSON) throws JSONException;

    public abstract void updateCredentialEntry(BaseCredential credential) throws Exception;

    public abstract void createNewCredentialEntry(BaseCredential credential, boolean updateAssociatedEntities)throws Exception;

}
