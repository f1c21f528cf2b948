/*
 * Serves self-service profile update requests. Each public method parses the HTTP request into a
 * JSON request object, passes it to a server-side handler, and writes that handler's filled JSON
 * response back. The layout read and update paths first run doPreValidations, which checks
 * licensing and the session policy's SELF_UPDATE permission and sends an HTTP error when these
 * fail. The photo path has two modes, chosen by request parameter. An upload stores the file
 * temporarily and returns its URL and index, and a crop crops the file and saves it through the
 * handler. Session attributes such as POLICY_ID, objGuid and ADMP_AAA_DETAILS carry the user's
 * context into these methods.
 */
package com.calvodex.adssp.client.selfservice.layout;

import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.selfservice.layout.PhotoUploadHandler;
import com.calvodex.adssp.server.selfservice.layout.SelfUpdateHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.ImageUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SelfUpdateServlet 
{	
	private static Logger logger = Logger.getLogger(SelfUpdateServlet.class.getName());
	
	/**
	 * Lazily created single instance, volatile so that the double-checked locking in getInstance
	 * hands other threads a fully built object.
	 */
	private static volatile SelfUpdateServlet instance = null;

	public static SelfUpdateServlet getInstance()
        {
                if(instance == null)
                {
                    synchronized (SelfUpdateServlet.class)
                    {
                        // The second null check under the class lock stops two threads that both
                        // saw null from each creating an instance.
                        if (instance == null)
                        {
                            instance = new SelfUpdateServlet();
                        }
                    }
                }
                return instance;
        }
	
	/**
	 * Returns true only when the DirectoryUpdate module is licensed, the user is licensed, the
	 * policy lookup gives a permission object, SELF_UPDATE is true and that object carries a
	 * POLICY_ID; every other path has already sent an error response.
	 */
	public boolean doPreValidations(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		HttpSession session        = request.getSession();
		Long loginId                   = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		// The module license is checked before the per-user license, and if either fails the
		// client gets 401 with a Location header pointing to /Unauthorized.do.
		if(LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate") && LicenseUtil.isUserLicensedForSSPR(loginId))
		{
			Long policyId              = (Long) session.getAttribute("POLICY_ID");
			// Permissions are looked up from the session's policy id and login id, and a null
			// result ends in 404.
			JSONObject permit          = PolicyHandler.getUserPermissionsfromPId(policyId, loginId);
			if(permit != null)
			{
				policyId               = (Long) permit.get("POLICY_ID");
				// getBoolean throws if SELF_UPDATE is absent or not a boolean, and that exception
				// leaves this method uncaught; a present false value gives 404.
				Boolean selfUpdate         = permit.getBoolean("SELF_UPDATE");
				if(selfUpdate && policyId != null)
				{
					return true;
				}
				else
				{
					response.sendError(404);
				}
			}
			else
			{
				response.sendError(404);
			}
		}
		else
		{
			response.setHeader("Location","/Unauthorized.do");
			response.sendError(401);
		}
		// A false result tells the caller that an error response was already sent, so the caller
		// writes nothing further.
		return false;
	}
	
	public void getLayoutDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		
		// When validation fails, the error response is already committed and this method returns
		// without a body.
		if(doPreValidations(request, response))
		{
			JSONObject requestObject = new JSONObject(); 
			JSONObject responseObject = new JSONObject();
			try
			{
				CommonUtil.parseRequest(request, requestObject);
				MFAUtil.parseRequestForMFA(request, requestObject);
				Long policyId = (Long)request.getSession().getAttribute("POLICY_ID");
				// Uses the same doSelfUpdate call as updateLayoutDetails, and passes the session's
				// POLICY_ID rather than the one returned by the permission lookup.
				SelfUpdateHandler.doSelfUpdate(policyId, request.getSession() , requestObject, responseObject);
			}
			catch(Exception ex)
			{
				// Any failure puts the exception message under eSTATUS, and a JSON body is still
				// written.
				responseObject.put("eSTATUS", ex.getMessage());
				logger.log(Level.SEVERE,ex.getMessage());
			}
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
			
		}
	}
	
	public void getUsersList(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		
		JSONObject requestObject = new JSONObject(); 
		JSONObject responseObject = new JSONObject();
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			MFAUtil.parseRequestForMFA(request, requestObject);
			// SelfUpdateHandler.getUsersList fills the response from the parsed request, and
			// errors go to eSTATUS as in the layout methods.
			SelfUpdateHandler.getUsersList(requestObject, responseObject);
		}
		catch(Exception ex)
		{
			responseObject.put("eSTATUS", ex.getMessage());
			logger.log(Level.SEVERE,ex.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
		
	}


	public void updateLayoutDetails(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{			
		if(doPreValidations(request, response))
		{
			JSONObject requestObject = new JSONObject(); 
			JSONObject responseObject = new JSONObject();                                  
			try
			{
				CommonUtil.parseRequest(request, requestObject);
				MFAUtil.parseRequestForMFA(request, requestObject);
				Long policyId = (Long)request.getSession().getAttribute("POLICY_ID");
				SelfUpdateHandler.doSelfUpdate(policyId, request.getSession(), requestObject, responseObject);
			}
			catch(Exception ex)
			{
				responseObject.put("eSTATUS",ex.getMessage());
				logger.log(Level.SEVERE,ex.getMessage());
			}
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
		}
	}
		
	public void uploadPhoto(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{	
		JSONObject requestObject  = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			// The bundle is used only to format the size-limit message below.
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
			CommonUtil.parseRequest(request, requestObject);
			MFAUtil.parseRequestForMFA(request, requestObject);
			// Without objGuid in the session neither mode runs and an empty JSON object is
			// returned.
			String guid = (String)request.getSession().getAttribute("objGuid");
			if(guid != null)
			{
				// IS_UPLOAD is checked first, so a request carrying both parameters is treated as
				// an upload.
				if(request.getParameter("IS_UPLOAD")!=null)
				{
					File profilePhotoFile = ClientUtil.getFileFromRequest(request, "UPLOADED_FILE");
					
					JSONObject  imageProps = ImageUtil.getImageDimension(profilePhotoFile);
					// The uploaded image may be at most 10000 pixels on each side.
					long profileWidth = 10000l;
					long profileHeight = 10000l;
					int imageWidth = imageProps.getInt("ImageWidth");
 					int imageHeight = imageProps.getInt("ImageHeight");
					// length()/1024L is whole-number division done before widening to double, so a
					// 2560-byte file counts as 2.
					double imageSize = profilePhotoFile.length()/1024L;
					Hashtable aaaDetails = (Hashtable) request.getSession().getAttribute("ADMP_AAA_DETAILS");
					// The size limit comes from photoUploadConfig inside the layout details kept
					// in the session's ADMP_AAA_DETAILS table, and it is compared with the figure
					// above.
					double allowedImageSize = ((JSONObject)aaaDetails.get("LAYOUTDETAILS")).optJSONObject("photoUploadConfig").optDouble("SIZE");
					if(imageHeight > profileWidth || imageWidth > profileHeight)
					{
						throw new ADSSPException("adssp.client.selfService.layout.image_size_eixt");
					}
					if(imageSize>allowedImageSize)
					{
						// The limit is placed into the localized message so the client sees the
						// allowed size.
						throw new ADSSPException(MessageFormat.format(rb.getString("adssp.domain_user.my_info.photo_upload.note_supported_file_size"), allowedImageSize));
					}
					// The file is stored temporarily under the objGuid only after both checks
					// pass.
					JSONObject  uploadedPhotoDetails = PhotoUploadHandler.temporaryUpload(request, guid);
					String fileName                  = uploadedPhotoDetails.optString("UPLOADED_FILE_NAME");
					String uploadedFileIndex         = uploadedPhotoDetails.optString("UPLOADED_FILE_INDEX");
					// An empty file name leaves PHOTO_URL and the index out, so the client gets an
					// empty object.
					if(!StringUtil.isEmpty(fileName)) // This is the path for PROFILE PHOTO files
					{
						responseObject.put("PHOTO_URL", (request.getContextPath()+"/temp/profilephotos/"+fileName));
						responseObject.put("UPLOADED_FILE_INDEX", uploadedFileIndex);
					}
				}
				else if(request.getParameter("CROP_IMAGE")!=null)
				{					
					// cropPhoto returns the index of the modified file, and
					// SelfUpdateHandler.uploadPhoto uses that index to fill the response.
					String modifiedFileIndex = PhotoUploadHandler.cropPhoto(request, guid);
					SelfUpdateHandler.uploadPhoto(modifiedFileIndex, request, requestObject, responseObject);
				}
			}
		}
		catch(ADSSPException ex)
		{
			// ADSSPException messages, such as the resource keys thrown above, go to eSTATUS
			// unchanged.
			logger.log(Level.SEVERE, ":: Exeption in the uploadPhoto::"+ex.getMessage(), ex);
			responseObject.put("eSTATUS",ex.getMessage());
		}		
		catch(Exception e)
		{
			logger.log(Level.SEVERE, ":: Exeption in the uploadPhoto::"+e.getMessage(), e);
			// An exception whose message is exactly "empty String" is reported as an invalid
			// parameter. Every other failure gets a generic error key instead of its raw message.
			if("empty String".equals(e.getMessage()))
			{
				responseObject.put("eSTATUS","adssp.request.invalid.param.error");
			}
			else
			{
				responseObject.put("eSTATUS","adssp.common.text.unexpected_error");
			}
		}
		// Unlike the other methods, this one writes the result through setResponsePlainText and
		// passes the request along.
		CommonUtil.setResponsePlainText(request, response, responseObject);
	}
	
	public void removePhoto(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject requestObject = new JSONObject(); 
		JSONObject responseObject = new JSONObject(); 
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			MFAUtil.parseRequestForMFA(request, requestObject);
			// The handler fills responseObject, and failures put the exception message in eSTATUS.
			SelfUpdateHandler.removePhoto(requestObject, responseObject);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage());
			responseObject.put("eSTATUS",e.getMessage());
		}
		
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
}
