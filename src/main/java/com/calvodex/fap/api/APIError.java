/*
 * Builds JSON error replies: an unknown URL gets code 10 with a localized message from the
 * resource bundle, and sendResponse wraps any code and message in JsonResponse's error format.
 */
package com.calvodex.fap.api;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIError {

	public static void unKnownURLErr(HttpServletRequest request,HttpServletResponse response){
		sendResponse(request,response,10,unKnownURLErrMsg());
	}
	
	public static String unKnownURLErrMsg(){
	    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		return rb.getString("dsp.apierror.message");
	}
	
	public static void sendResponse(HttpServletRequest request,HttpServletResponse response,int respCode,String msg){
		JsonResponse resp = JsonResponse.getInstance();
		resp.sendResponse(response,resp.getErrorResponse(respCode,msg));
		return;
	}
	
}
