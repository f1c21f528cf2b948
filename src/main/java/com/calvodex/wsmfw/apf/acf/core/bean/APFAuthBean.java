/*
 * Holds the identifiers needed to look up an app's authentication credential and, after
 * initCredentials, the resolved BaseCredential itself. An explicit authCredentialId takes
 * precedence; otherwise the lookup goes by appConfigId, optionally with an endpoint id.
 * getCredential returns null until initCredentials or setCredential has run.
 */
package com.calvodex.wsmfw.apf.acf.core.bean;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.io.Serializable;

public class APFAuthBean implements Serializable{
    private Long appId=null;
    private Long appConfigId=null;
    private BaseCredential credential=null;
    private Long authCredentialId=null;

    public APFAuthBean(){

    }

    public APFAuthBean(Long appId, Long appConfigId, Long authCredentialId) {
        this.appConfigId = appConfigId;
        this.authCredentialId = authCredentialId;
        this.appId=appId;
    }

    public void initCredentials() throws Exception {
        // appId plays no part in either lookup; only a null authCredentialId sends the lookup to
        // appConfigId.
        credential = authCredentialId != null ? APFCredentialUtil.getAuthCredential(authCredentialId)
                : APFCredentialUtil.getAuthCredentialForAppConfig(appConfigId);
    }

    public void initCredentials(Long endPointId) throws Exception {
        // endPointId reaches only the app-config lookup and is ignored whenever authCredentialId
        // is set.
        credential = authCredentialId != null ? APFCredentialUtil.getAuthCredential(authCredentialId)
                : APFCredentialUtil.getAuthCredentialForAppConfig(appConfigId, endPointId);
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public void setAppConfigId(Long appConfigId) {
        this.appConfigId = appConfigId;
    }

    public void setCredential(BaseCredential credential) {
        this.credential = credential;
    }

    public void setAuthCredentialId(Long authCredentialId) {
        this.authCredentialId = authCredentialId;
    }

    public Long getAppId() {
        return appId;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public BaseCredential getCredential() {
        return credential;
    }

    public Long getAuthCredentialId() {
        return authCredentialId;
    }
    
}
