/*
 * Default REST builder. It finds the URL definition, gets a credential, fills the base URL with
 * credential-specific keys, merges the credential fields into the headers, adds an auth header
 * built from getAccessToken, and then creates the API bean and its payload. Subclasses override
 * getAccessToken to change how the token is formed, or doBuild to add steps after this one.
 * Failures are logged and stored on the builder bean instead of thrown, and in that case this call
 * sets no URL or API builder.
 */
package com.calvodex.wsmfw.apf.acf.core.builder.impl;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAuthBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderInterface;
import com.calvodex.wsmfw.apf.acf.core.payload.APFAPIPayloadHandler;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.processor.APFBaseCredentialProcessor;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFActionRESTAPIBuilderImpl implements APFActionBuilderInterface
{
	private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIBuilderImpl.class.getName());
	
	/**
	 * Looks up a credential processor by the credential's auth credential id and asks it for the
	 * token. Any failure is logged and an empty string is returned, so doBuild goes on with an
	 * empty token.
	 */
	public String getAccessToken(BaseCredential credential)
	{
		try
		{
			APFBaseCredentialProcessor apfCredentialAuthProcessor = APFCredentialUtil.getCredentialProcessor(credential.getAuthCredentialId());
			return apfCredentialAuthProcessor.getAuthorizationToken(credential);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while initializing ");
		}
		return "";
	}
	
	@Override
	public void doBuild(APFActionBuilderBean actionBuilderBean) throws Exception
	{
		try
		{
			BaseCredential baseCredential;
			APFActionInput actionInput = actionBuilderBean.getActionInput();
			
			APFAPIURLBean urlBuilder = new APFAPIURLBean(actionInput.getURLId()).build();
			
			// A credential already on the input is used as it is. Otherwise one is loaded from the
			// app, app config and credential ids, limited to the URL's endpoint when the URL has
			// one.
			if(actionInput.getBaseCredential() == null)
			{
				APFAuthBean authBuilder = new APFAuthBean(actionInput.getAppId(), actionInput.getAppConfigId(), actionInput.getCredentialId());
				if(urlBuilder.getEndpointId()!=null)
				{
					authBuilder.initCredentials(urlBuilder.getEndpointId());
				}
				else
				{
					authBuilder.initCredentials();
				}
				baseCredential = authBuilder.getCredential();
			}
			else
			{
				baseCredential = actionInput.getBaseCredential();
			}
			// Writes the chosen credential's id back onto the input, so the URL-key lookup below
			// and later readers of the input see the credential that was actually used.
			actionInput.setCredentialId(baseCredential.getAuthCredentialId());
			
			JSONObject urlKeys = APFCredentialUtil.getURLKeys(actionInput.getCredentialId(), actionInput.getAppConfigId());
			
			HashMap<Object, Object> urlValues = actionInput.getURLValues();
			
			// When the caller gave no URL values, only the credential's URL keys fill the base
			// URL.
			if(urlValues == null)
			{
				urlBuilder.processBaseURL(urlKeys);				//URL Builder - Actual Processing
			}
			else
			{
				urlBuilder.processBaseURLWithData(urlKeys, urlValues);
			}
			
			JSONObject credentialJson = baseCredential.credentialJson(Boolean.FALSE);
			// The credential JSON becomes the header values. If the input already has headers,
			// those are merged with the credential JSON through JSONUtil.mergeJSON, and the result
			// replaces the input's header map.
			actionInput.setHeaderValues(APFCommonUtil.convertJSONToHashMap((actionInput.getHeaderValues() == null) ? credentialJson : JSONUtil.mergeJSON(new JSONObject(actionInput.getHeaderValues()), credentialJson, true)));
			
			// The token is computed here through the overridable getAccessToken, so each
			// subclass's token form ends up in the auth header.
			HashMap<Object, Object> headers = APFAPIBean.getAuthHeaderValue(urlBuilder, getAccessToken(baseCredential), actionInput.getHeaderValues());
			
			// A US_CUSTOMER_API_KEY URL key is copied into a header whose name uses hyphens
			// instead of underscores.
			if(urlKeys.has("US_CUSTOMER_API_KEY"))
			{
				headers.put("US-CUSTOMER-API-KEY", urlKeys.get("US_CUSTOMER_API_KEY"));
			}
			
			APFAPIBean apiBuilder = new APFAPIBean(urlBuilder, headers, actionInput.getParamValues());
			
			APFAPIPayloadHandler.constructAPIPayload(actionInput, urlBuilder, apiBuilder);		//APFAPI Builder - Actual Processing
			
			actionBuilderBean.setURLBuilder(urlBuilder);
			actionBuilderBean.setApiBuilder(apiBuilder);
		}
		catch (Exception exception)
		{
			// Only Errors escape this method, because every Exception is caught here and stored on
			// the bean.
			LOGGER.log(Level.SEVERE, "Exception occurred in builder :: "+exception.getMessage(), exception);
			
			actionBuilderBean.setException(exception);
		}
	}
}
