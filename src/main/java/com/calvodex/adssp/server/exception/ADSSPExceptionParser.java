/*
 * Error-page servlet that turns a failed request into a response suited to the caller. It reads
 * the exception the container stored on the request and picks a branch by its type:
 * IAMSecurityException, ADSSPException, or an IDMException whose code is ACCESS_DENIED. Within
 * that branch it picks again by path prefix, then writes JSON, sets a status or forwards to a JSP,
 * and returns at once. Message keys come from the static error-code table through
 * getResponseForErrorCode. Any case that does not return, and any exception thrown inside the try,
 * ends in the shared fallback that includes the generic exceptions page.
 */
package com.calvodex.adssp.server.exception;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.idmf.fw.error.IDMErrorCode;
import com.calvodex.idmf.fw.error.IDMException;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSSPExceptionParser extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ADSSPExceptionParser.class.getName());

	/**
	 * Maps error codes to resource-bundle message keys, and several codes can share one key: both
	 * file-type codes map to the photo upload format message. Hashtable rejects null keys and
	 * values, so a null in any put throws.
	 */
	private static final Hashtable<String,String> ERROR_CODE_VS_RESPONSE = new Hashtable<String, String>();
    
	static {
        // A failing put is logged and the entries after it are not added, so lookups for those
        // codes then fail with NO_MATCH_FOUND.
        try{
        	ERROR_CODE_VS_RESPONSE.put("INVALID_CSRF_TOKEN", "adssp.security.exception.invalid_csrf");
        	ERROR_CODE_VS_RESPONSE.put("INVALID_FILE_EXTENSION", "adssp_photo_upload_invalid_format");
        	ERROR_CODE_VS_RESPONSE.put("UNMATCHED_FILE_CONTENT_TYPE", "adssp_photo_upload_invalid_format");
        	ERROR_CODE_VS_RESPONSE.put("FILE_SIZE_MORE_THAN_ALLOWED_SIZE", "adssp.security.exception.file_size_more_than_allowed_size");
        	ERROR_CODE_VS_RESPONSE.put("DEMO_RESTRICTION","adssp.common.exception.demo_mode_failure");
        	ERROR_CODE_VS_RESPONSE.put("LICENSE_RESTRICTION", "adssp.common.text.license_msg_components");
        	ERROR_CODE_VS_RESPONSE.put(IDMErrorCode.ACCESS_DENIED.getMessage(), "idmf.exception.conditional_access.access.denied");
			ERROR_CODE_VS_RESPONSE.put("PATTERN_NOT_MATCHED", "adssp.security.exception.pattern_not_matched");
			ERROR_CODE_VS_RESPONSE.put("INVALID_VALUE_NOT_ALLOWED", "adssp.security.exception.invalid_value_found");

		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "ERROR_CODE_VS_RESPONSE Population failed :: "+e.getMessage(), e);
		}
	}

	/**
	 * Returns the message key for a known code, e.g. DEMO_RESTRICTION gives
	 * adssp.common.exception.demo_mode_failure. A null or unmapped code throws NO_MATCH_FOUND.
	 * Inside service that exception is caught and the request ends on the generic exceptions page,
	 * even if a status was already set.
	 */
	private static String getResponseForErrorCode(String errorCode) throws Exception {
		if(errorCode == null || !ERROR_CODE_VS_RESPONSE.containsKey(errorCode)) {
			throw new Exception("NO_MATCH_FOUND");
		}
		return ERROR_CODE_VS_RESPONSE.get(errorCode);
	}
    
    /**
     * Overriding service handles every HTTP method the same way, so the error response does not
     * depend on the request method.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try{
        	// This is the container's standard error attribute; when it is null, none of the
        	// instanceof branches match.
        	Throwable exception = (Throwable)request.getAttribute("javax.servlet.error.exception");
        	// Read up front but used only at the end, when no exception-type branch has already
        	// written a response.
        	IAMSecurityException iamSecurityException = (IAMSecurityException) request.getAttribute("com.adventnet.iam.security.IAMSecurityException");
        	if(exception instanceof IAMSecurityException){
        		JSONObject responseObject = new JSONObject();
        		IAMSecurityException iamException = ((IAMSecurityException)exception);
        		String errorCode = iamException.getErrorCode();
        		String uri = IDMCommonUtil.getNormalizedURI(iamException.getUri());
        		if(uri != null){
            		String contextPath = request.getContextPath();
                    // Strips the context path so prefixes can be compared, e.g. /ctx/ServletAPI/x
                    // under context /ctx becomes /ServletAPI/x.
                    uri = uri.substring(contextPath.length());
            		if(uri.startsWith("/ServletAPI") && !MobileUtil.isMobileForward(request)){
            			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        // Here eSTATUS carries the untranslated message key, unlike the
                        // ADSSPException branch, which also resolves it through the request's
                        // bundle.
                        responseObject.put("eSTATUS",getResponseForErrorCode(errorCode));
                        responseObject.put("ERROR_CODE",errorCode);
                        responseObject.put("ERROR_TITLE",errorCode);
                        CommonUtil.setResponseText(response, responseObject.toString());
                        return;
            		}
            		else if(uri.startsWith("/accounts/SessionExpiry"))
            		{
            			response.setContentType("text/html");
            			request.getRequestDispatcher("/jsp/accounts/SessionExpire.jsp").include(request, response);
            			return;
            		}
        		}
        	}
        	else if(exception instanceof ADSSPException){
        		JSONObject responseObject = new JSONObject();
        		String errorCode = ((ADSSPException)exception).getErrorCode();
        		String uri = ((ADSSPException)exception).getURI(request);
        		String contextPath = request.getContextPath();
                uri = uri.substring(contextPath.length());
        		if(uri.startsWith("/ServletAPI") && !MobileUtil.isMobileForward(request)){
        			// An ACCESS_DENIED message, matched case-insensitively, answers 401 with a
        			// Location header and no body.
        			if(exception.getMessage().equalsIgnoreCase("ACCESS_DENIED")){
        				response.setStatus(401);
        				response.setHeader("Location", "/errorPage.do");
        				return;
        			}
        			// Other ServletAPI errors still answer 200 and carry the failure in the JSON:
        			// eSTATUS_KEY holds the key and eSTATUS the text from the request's locale
        			// bundle.
        			response.setStatus(200);
					String errorStatusMsgKey = getResponseForErrorCode(errorCode);
        			responseObject.put("eSTATUS_KEY",errorStatusMsgKey);
        			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
					responseObject.put("eSTATUS", rb.getString(errorStatusMsgKey));
                    CommonUtil.setResponseText(response, responseObject.toString());
                    return;
        		}else if(uri.startsWith("/api/json")){
        			JSONObject resp = new JSONObject();
        			JSONArray errorsArray = new JSONArray();
        			if(exception.getMessage().equalsIgnoreCase("ACCESS_DENIED")){
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        				JSONObject errObj = JSONAPIUtil.getBaseErrorObject("errorPage");
        				errObj.put("status", HttpServletResponse.SC_UNAUTHORIZED);
						errorsArray.put(errObj);
        				resp.put("errors",errorsArray);
        			}else {
        				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						errorsArray.put(JSONAPIUtil.getBaseErrorObject("idm.common.exception.demo_mode_failure"));
        				resp.put("errors",errorsArray);
        			}
                    JSONAPIUtil.setResponseJSON(response, resp);
                    return;
        		}else if(uri.startsWith("/RestAPI/WC/Clustering") && "LICENSE_RESTRICTION".equals(errorCode)) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
        	}else if(exception instanceof IDMException && ((IDMException)exception).getErrorCode().equals(IDMErrorCode.ACCESS_DENIED)) {
        		JSONObject responseObject = new JSONObject();
        		String errorCode = String.valueOf(((IDMException) exception).getErrorCode());
        		// Unlike the branches above, the path comes from the request itself and the
        		// context path is not stripped.
        		String uri = IDMCommonUtil.getNormalizedURI(IDMCommonUtil.getRequestURI(request));
        		// Mobile RestAPI calls are answered first because the broader check below also
        		// matches /RestAPI/ paths.
        		if(uri.startsWith("/RestAPI/") && MobileUtil.isMobileAccess(request)) {
					Properties statusProps = new Properties();
					statusProps.put("STATUS",ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp.common.error.not_authorized","SEVERITY_HIGH","ERROR","ACTIVE DIRECOTRY")));
					String resultResponse = CommonUtil.getJSONString(statusProps);
					CommonUtil.setResponseText(response, resultResponse);
					return;
				}
        		// The loadwebclient, EmbedGraph, EmbedDashboard and GetDashboard prefixes are kept
        		// out of this JSON reply so they reach the later GetDashboard, mobile or page
        		// branches.
        		if((uri.startsWith("/ServletAPI") && !MobileUtil.isMobileForward(request)) || uri.startsWith("/CheckEnrollment") || (uri.startsWith("/RestAPI/") && !uri.startsWith("/RestAPI/logonagent/mfa/loadwebclient") && !uri.startsWith("/RestAPI/EmbedGraph") && !uri.startsWith("/RestAPI/EmbedDashboard") && !uri.startsWith("/RestAPI/GetDashboard")) || uri.startsWith("/servlet/")){
					ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
					// There is no return here, so the 403 JSON below is also written to the same
					// response after this one.
					if(uri.startsWith("/ServletAPI/mfa/radius/")){
						responseObject.put("result",	"failure");
						responseObject.put("status_msg", rb.getString("adssp.mfa.endpoint.api.status_msg.access_denied"));
						responseObject.put("status",	"failure");
						CommonUtil.setResponseText(response, responseObject.toString());
					}
            		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					String errorStatusMsgKey = getResponseForErrorCode(errorCode);
            		responseObject.put("eSTATUS_KEY",errorStatusMsgKey);
					responseObject.put("eSTATUS", rb.getString(errorStatusMsgKey));
                    CommonUtil.setResponseText(response, responseObject.toString());
                    return;
            	}else if (uri.startsWith("/api/json")) {
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					JSONObject resp = new JSONObject();
					JSONArray errorsArray = new JSONArray();
					JSONObject errorsObj = new JSONObject();
					// In this branch the base error object is nested under detail, with the status
					// beside it.
					errorsObj.put("detail",JSONAPIUtil.getBaseErrorObject("idmf.exception.conditional_access.access.denied"));
					errorsObj.put("status", HttpServletResponse.SC_FORBIDDEN);
					errorsArray.put(errorsObj);
					resp.put("errors",errorsArray);
					JSONAPIUtil.setResponseJSON(response, resp);
					return;
				}else if(uri.startsWith("/RestAPI/") && MobileUtil.isMobileAccess(request)) {
            		Properties statusProps = new Properties();
            		statusProps.put("STATUS",ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp.common.error.not_authorized","SEVERITY_HIGH","ERROR","ACTIVE DIRECOTRY")));
            		String resultResponse = CommonUtil.getJSONString(statusProps);
            		CommonUtil.setResponseText(response, resultResponse);
            		return;
            	}else if(uri.startsWith("/RestAPI/GetDashboard")) {
            		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            		responseObject.put("STATUS_MESSAGE", "ads.restapi.access.denied");
            		responseObject.put("ERROR_CODE", "00000018");
            		responseObject.put("SEVERITY", "SEVERE");
            		CommonUtil.setResponseJSON(response, responseObject.toString());
					return;
            	}else if ((request.getHeader("User-Agent")!=null && MobileUtil.isUserAgentMobile(request.getHeader("User-Agent").toLowerCase())) || uri.startsWith("/m/") || MobileUtil.isMobileAccess(request) ){
            		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            		request.getRequestDispatcher("/jsp/mobile/mapp/AccessDenied.jsp").forward(request, response);
            		return;
            	}
            	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				String errorStatusMsgKey = getResponseForErrorCode(errorCode);
            	// Set as request attributes rather than JSON so the forwarded AccessDenied.jsp can
            	// render them.
            	request.setAttribute("eSTATUS_KEY",errorStatusMsgKey);
        		request.setAttribute("eSTATUS", rb.getString(errorStatusMsgKey));
        		request.getRequestDispatcher("/jsp/AccessDenied.jsp").forward(request, response);
        		return;
        	}
			if(iamSecurityException!=null)
			{
				JSONObject responseObject = new JSONObject();
				String wafErrorCode = iamSecurityException.getErrorCode();
				// Only the file-size code gets a JSON reply; other codes from this attribute fall
				// through to the fallback page.
				if(wafErrorCode.equals("FILE_SIZE_MORE_THAN_ALLOWED_SIZE"))
				{
					responseObject.put("eSTATUS", "ads.common.text.unexpected_error");
					CommonUtil.setResponseText(response, responseObject.toString());
					return;
				}
			}
        }catch(Exception e){
        	// Logged and swallowed so that every failure, including an unmapped error code, still
        	// ends on the fallback page below.
        	LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        response.setContentType("text/html");
        // Security headers are applied before the generic page is included.
        com.adventnet.sym.adsm.common.server.security.SecurityManager.getInstance().setHeader(response);
        request.getRequestDispatcher("/jsp/Exceptions.jsp").include(request, response);
    }
}
