/*
 * Declares token creation and update plus authentication-property lookup for implementing
 * directory types.
 */
package com.calvodex.idmf.fw.directory;

import org.json.JSONObject;

public interface IDMCloudDirectory {

    JSONObject createToken(JSONObject attributes);
    void updateToken(JSONObject attributes);
    JSONObject getAuthenticationProperties() throws Exception;
}
