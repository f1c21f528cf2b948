/*
 * Defines what a SCIM connector supplies: user properties for an app, a check of API details,
 * sending a request to an endpoint, an error message built from an HTTP result, schemas per
 * version, and license-count answers.
 */
package com.calvodex.idmf.fw.iamapps.server.scim;

import com.calvodex.ads.fw.common.util.HttpUtil;

import org.json.JSONObject;

public interface IDMSCIMInterface
{
    public JSONObject getUserProps(Long appId);

    public boolean verifySCIMApiDetails(JSONObject scimDetails) throws Exception;

    public HttpUtil.HttpResult processSCIMHttpRequest(JSONObject scimDetails, String endPoint, JSONObject params) throws Exception;

    public String getSCIMApiErrorMessage(HttpUtil.HttpResult result, boolean isCreateUser) throws Exception;

    public String[] getSCIMSchemas(String version);

    public boolean isSAMLRequiredForSCIMConfig();

    public long getConsumedLicenseCount(Long appConfigId);

    public boolean hasMaxLicenseCountField();
}
