/*
 * Checks an incoming SAML SSO login, stores its data and parses SAML AuthnRequest XML.
 * isValidToSAMLLogin takes the application name and configuration identifier from the request path
 * and checks that the SSO module is enabled. It then treats the login as IdP- or SP-initiated and
 * saves the collected attributes, exposing the stored id as the SAML_REQ_ID request attribute.
 * Before saving, setRequestAttribs copies the raw SAML parameters into the same JSON map. On
 * failure it sets a "saml_error" request attribute and calls auditAppAccess. parseAuthnRequest
 * unmarshals AuthnRequest XML with OpenSAML and returns its issuer, ID and an ACS URL checked
 * against the configured one.
 */
package com.calvodex.idmf.fw.iamapps.server.saml;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppConfigurationHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SSOSAMLRequestHandler extends SSOSAMLConstants
{
	private static final Logger LOGGER = Logger.getLogger(SSOSAMLRequestHandler.class.getName());
	
	/**
	 * Checks whether the request can proceed with SAML SSO login and stores the SAML request data.
	 * 
	 * @param request
	 * @param samlSSOAttribs
	 * @return
	 */
	public static Boolean isValidToSAMLLogin(HttpServletRequest request, JSONObject samlSSOAttribs)
	{
		// Starts at 0 so that auditAppAccess writes no audit record when a failure happens before
		// the configuration id is looked up.
		Long appConfigId 	= 0L;
		String samlRequest  = null;
		
		try
		{
			String servletPath	= request != null ? request.getServletPath() : null;
			String contextPath	= request != null ? request.getContextPath() : null;
			
			if(servletPath != null && !servletPath.equals(""))
			{
				String uri = request.getRequestURI(); //context path + servlet path + mapped URL
				// Leaves only the mapped part of the path, e.g. URI "/ctx/saml/myapp/42" with
				// context "/ctx" and servlet "/saml" becomes "myapp/42".
				String iamAppLocatePath = uri.replace(contextPath+servletPath+"/", ""); //appname/configId
				
				String[] iamAppPathLocation = iamAppLocatePath.split("/");
				
				String iamAppName = iamAppPathLocation[0];
				// A path with no second segment throws ArrayIndexOutOfBoundsException here, which
				// the catch below turns into the generic unable_to_process error.
				String iamURLConfigId = iamAppPathLocation[1];
				
				LOGGER.log(Level.INFO, "SAMLSSO Login for {0} of configuration {1}", new Object[] { iamAppName, iamURLConfigId });
				
				if(iamAppName != null && !iamAppName.equals(""))
				{
					iamAppName  = (StrUtil.queryEscape(iamAppName));
					appConfigId = SSOSAMLHandler.getAppConfigIdForSSOApp(iamURLConfigId);
					samlRequest	= request.getParameter("SAMLRequest");
					
					if(SSOSAMLHandler.isSSOModuleEnabledForSamlApp(iamURLConfigId))
					{
						// Raw parameters are copied before the flow is chosen, so both IdP- and
						// SP-initiated logins store them.
						setRequestAttribs(request, samlSSOAttribs);
						
						String authMethod = "idpInitiatedSSO";
						
						// Only treated as IdP-initiated when no SAMLRequest parameter was sent and
						// the configuration allows it; any other case goes through the
						// SP-initiated decode check.
						if(samlRequest == null && SSOSAMLHandler.isIDPInitiateSSO(appConfigId)) //Handle it as a IDP Initiated SSO
						{
							/** No need to do further validation */
						}				     
						else //Handle SAML Request as a SP Initiated SSO
						{
							authMethod = "spInitiatedSSO";
							
							String decodedSAMLRequest = SSOSAMLUtil.decode(samlRequest);
							
							// An empty decode result marks the request as invalid; the method
							// returns before anything is stored.
							if(decodedSAMLRequest.equals(""))
							{
								auditAppAccess(request, appConfigId, "idmf.iamapps.sso.saml.error.sso_request_invalid", samlRequest);
								request.setAttribute("saml_error", "idmf.iamapps.sso.saml.error.sso_request_invalid");
								return false;
							}
						}
						
						samlSSOAttribs.put("APP_NAME", iamAppName);
						samlSSOAttribs.put("APP_CONFIG_ID", appConfigId);
						samlSSOAttribs.put("CONFIG_IDENTIFIER", iamURLConfigId);
						samlSSOAttribs.put("AUTHENTICATION_METHOD", authMethod);
						samlSSOAttribs.put("SAML_SSO_LOGIN", true);
						
						// The map now holds the copied parameters plus the app, configuration and
						// method keys, and the returned id is how later steps find this data.
						String samlReqID = SSOSAMLHandler.storeRequestData(samlSSOAttribs);
						request.setAttribute("SAML_REQ_ID", samlReqID); 
						
						return true;
					}
					else //SSO module disabled for this provider
					{
						auditAppAccess(request, appConfigId, "idmf.iamapps.sso.saml.error.sso_app_not_enabled", samlRequest);
						request.setAttribute("saml_error", "idmf.iamapps.sso.saml.error.sso_app_not_enabled");
						return false;
					}
				}
				else //No application name in the request path
				{
					// Falls through to the generic failure handling below after logging.
					LOGGER.log(Level.INFO, "SAMLSSOLogin is not enable for this provider");
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while checking valid SAML login or not :: "+e.getMessage(), e);
		}
		
		// Reached for an empty servlet path, an empty application name, or any exception above.
		auditAppAccess(request, appConfigId, "idmf.iamapps.sso.saml.error.unable_to_process_sso_req", samlRequest);
		request.setAttribute("saml_error", "idmf.iamapps.sso.saml.error.unable_to_process_sso_req");
		
		return false;
	}
	
	/**
	 * Copies the SAML request and relay state parameters into the given attribute map.
	 * 
	 * @param request
	 * @param samlSSOAttribs
	 */
	public static void setRequestAttribs(HttpServletRequest request, JSONObject samlSSOAttribs)
	{
		try
		{
			//Pairs of request parameter name and attribute key
			String[] requestParams = new String[] { "SAMLRequest", "SAML_RESPONSE", "RelayState", "RELAY_STATE" };
			
			// Walks the array in pairs: even index is the parameter name, the next one the
			// attribute key, so "RelayState" is stored as "RELAY_STATE"; parameters that are
			// absent leave the map unchanged.
			for(int i = 0; i < requestParams.length; i += 2)
			{
				String requestKey = requestParams[i];
				String requestValue = request.getParameter(requestKey) != null ? request.getParameter(requestKey) : null;
				
				if(requestValue != null)
				{
					samlSSOAttribs.put(requestParams[i+1], requestValue);
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
	}
	
	/**
	 * Parse the SAML Request to get Audience and ACS url
	 * @param samlRequest
	 * @param request
	 * @param appConfigId
	 * @return
	 */
	public static JSONObject parseAuthnRequest(String samlRequest, HttpServletRequest request, Long appConfigId)
	{
		JSONObject issuerProps = new JSONObject();
		try
		{
			// Initialises OpenSAML's configuration, which Configuration.getUnmarshallerFactory
			// below relies on to find registered unmarshallers.
			DefaultBootstrap.bootstrap();
			String acs_Url = null;
			String requestId = null;
			String audienceRestriction = null;
			 
			ByteArrayInputStream is = new ByteArrayInputStream(samlRequest.getBytes());
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness lets OpenSAML pick the unmarshaller from the root element's
			// qualified name.
			documentBuilderFactory.setNamespaceAware(true);
			// With DOCTYPE declarations refused and entity references not expanded, input that
			// carries a DTD fails to parse and ends in the catch below.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = docBuilder.parse(is);
			Element element = document.getDocumentElement();
			UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
			Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
			XMLObject responseXmlObj = unmarshaller.unmarshall(element);
			// A root element that is not an AuthnRequest throws ClassCastException here, and the
			// method returns the still-empty map.
			AuthnRequest samlRequestObject = (AuthnRequest) responseXmlObj;
	
			requestId = samlRequestObject.getID();
			acs_Url=samlRequestObject.getAssertionConsumerServiceURL();
	
			RequestAbstractType reqAbstType = (RequestAbstractType) responseXmlObj;
			// The issuer value is what is returned as "Audience"; a request without an Issuer
			// throws NullPointerException, caught below.
			audienceRestriction = reqAbstType.getIssuer().getValue();
			if(audienceRestriction != null && !audienceRestriction.equals(""))
			{
				issuerProps.put("Audience", audienceRestriction);
			}
			
			JSONObject samlConfigProps = SSOSAMLHandler.getSamlConfigProps(appConfigId);
			String configuredAcsUrl = samlConfigProps != null ? samlConfigProps.optString("ACS_URL", null) : null;
			
			if (acs_Url == null || acs_Url.equals("")) //ACS URL not sent in SAMLRequest
			{
				acs_Url = configuredAcsUrl;
			}
			else if (configuredAcsUrl != null && !configuredAcsUrl.equals("") && !acs_Url.replaceAll(",","").equals(configuredAcsUrl.replaceAll(",",""))) //ACS URL in SAMLRequest differs from the configured one
			{
				LOGGER.log(Level.WARNING, "ACS URL in SAMLRequest {0} does not match the configured ACS URL, using the configured one", acs_Url);
				acs_Url = configuredAcsUrl;
			}

			// If neither the request nor the configuration gives an ACS URL, acs_Url is null here
			// and the exception leaves only "Audience" in the result.
			acs_Url=acs_Url.replaceAll(",","");
			request.setAttribute("SERVICE_URL", acs_Url);
			issuerProps.put("AssertionConsumerServiceURL", acs_Url);
			issuerProps.put("ID", requestId);
			LOGGER.log(Level.INFO, "Audience_restriction : {0} Consumer_service : {1}", new Object[] { audienceRestriction, acs_Url });
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured while parsing AuthnRequest :: ", e);
		}
		// On any failure, callers get only the keys put before the exception, possibly none.
		return issuerProps;
	}
	
	/**
	 * Audits a failed SAML SSO application access for the current user.
	 * 
	 * @param request
	 * @param appConfigId
	 * @param errMsg
	 * @param samlRequest
	 */
	public static void auditAppAccess(HttpServletRequest request, Long appConfigId, String errMsg, String samlRequest)
	{
		IDMApplicationsInterface idmAppImpl	= IDMAPIFactory.getIdmApplicationsImpl();
		Long userId	= idmAppImpl.getCurrentUserId();
		
		// Audit records are only written when both a configuration id and a logged-in user id are
		// known and non-zero.
		if(appConfigId != null && appConfigId != 0L && userId != null && userId != 0L)
		{
			JSONObject userDetails = idmAppImpl.getUserLoginDetails(request);
			JSONObject auditParams = new JSONObject();
			
			auditParams.put("APP_CONFIG_ID", appConfigId);
			auditParams.put("USER_ID", userDetails.optLong("LOGIN_ID"));
			auditParams.put("USER_NAME", userDetails.optString("USERNAME"));
			auditParams.put("TIMESTAMP", System.currentTimeMillis());
			// Every caller in this class reaches it on a failure path, so access is always
			// recorded as denied.
			auditParams.put("ACCESS_STATUS", false);
			auditParams.put("REMARKS", errMsg);
			auditParams.put("CLIENT_DETAILS", CommonUtil.getClientDetails(request).toString());
			// Same IdP-initiated rule as the login check: no SAMLRequest and IdP-initiated SSO
			// allowed for the configuration.
			auditParams.put("IS_IDP_INITIATED", (samlRequest == null && SSOSAMLHandler.isIDPInitiateSSO(appConfigId)));
			auditParams.put("MODULE", "idmf.iamapps.module.sso.saml");
			auditParams.put("MODULE_NAME", "SAML_SSO");
			auditParams.put("APPLICATION_NAME", IDMAppConfigurationHandler.getAppConfigDetails(appConfigId).optString("APPLICATION_NAME"));
			
			idmAppImpl.auditApplicationAccess(request, auditParams);
		}
	}
}
