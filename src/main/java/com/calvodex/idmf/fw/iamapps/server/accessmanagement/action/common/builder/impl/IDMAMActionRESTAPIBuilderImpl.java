/*
 * Builds a REST request model for an action. It resolves OAuth credentials for the input's app and
 * config, then completes the URL from the token's auth details and any URL values. It adds the
 * access token as a header, appends query parameters and the payload, and stores the combined
 * model on the builder bean. Subclasses either prepare the input before calling this or adjust the
 * body afterwards.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.auth.IDMAMAuthBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder.IDMAMActionBuilderBean;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder.IDMAMActionBuilderInterface;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input.IDMAMActionInput;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.IDMAPIBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.model.IDMAPIModelBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.payload.IDMAPIPayloadHandler;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.url.IDMAPIURLBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.oauth.IDMOAuthTokenManager;

import org.json.JSONObject;

public class IDMAMActionRESTAPIBuilderImpl implements IDMAMActionBuilderInterface {

    @Override
    public void doBuild(IDMAMActionBuilderBean actionBuilderBean) throws Exception {

        IDMAMActionInput actionInput = actionBuilderBean.getActionInput();

        IDMAMAuthBuilder authBuilder = new IDMAMAuthBuilder(actionInput.getAppId(), actionInput.getAppConfigId());
        // This must come before the URL step, because the base URL is filled from the token
        // manager's auth details.
        authBuilder.initOAuthCredentials();
        IDMOAuthTokenManager tokenManager = authBuilder.getTokenManager();

        // complete url
        IDMAPIURLBuilder urlBuilder = new IDMAPIURLBuilder(actionInput.getURLId()).build();
        // With no URL values, only the auth details fill the base URL. Otherwise the URL values
        // are merged in as well.
        if(actionInput.getURLValues() == null) {

            urlBuilder.processBaseURL(tokenManager.getAuthDetails());

        } else {

            urlBuilder.processBaseURLWithData(tokenManager.getAuthDetails(), actionInput.getURLValues());
        }

        // add header auth codes
        JSONObject headers = new JSONObject();
        // The resulting header shape is {"AUTHORIZATION": {"ACCESS_TOKEN": token}}.
        headers.put("AUTHORIZATION", new JSONObject().put("ACCESS_TOKEN", tokenManager.getAccessToken()));

        // now complete the url with query params and body
        IDMAPIBuilder apiBuilder = new IDMAPIBuilder(urlBuilder, headers, actionInput.getParamValues());

        // Query parameters come from apiBuilder, which was built from the input's paramValues.
        // They are appended to the absolute URL before the payload is constructed.
        urlBuilder.setAbsoluteURL(HttpUtil.constructUrl(urlBuilder.getAbsoluteURL(), apiBuilder.getQueryParams()));
        IDMAPIPayloadHandler.constructAPIPayload(actionInput, urlBuilder, apiBuilder);

        // Bundles the auth, token, URL and API parts, so the executor gets everything through
        // getApiModelBuilder.
        IDMAPIModelBuilder apiModelBuilder = new IDMAPIModelBuilder(authBuilder, tokenManager, urlBuilder, apiBuilder);

        actionBuilderBean.setApiModelBuilder(apiModelBuilder);
    }
}
