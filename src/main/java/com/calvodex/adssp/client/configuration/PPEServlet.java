/*
 * Backs the password policy enforcer screens with handlers that each read request parameters,
 * check the caller's rights for the policy where they take one, call PPEHandler to load, save or
 * validate, and write one JSON reply. Most handlers catch every exception and turn it into an
 * "eSTATUS" key, so callers get an error string instead of a failed request. doPost routes only
 * "/validatePPE" URIs to validatePPE, which checks a user's new password against the policy id
 * kept in the session. The other handlers are public methods reached through getInstance. The
 * class keeps no per-request state, so one shared instance serves all calls.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPEServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(PPEServlet.class.getName());
	/**
	 * Volatile so that a thread taking the unlocked path in getInstance sees a fully built
	 * instance.
	 */
	private static volatile PPEServlet instance = null;
 
	/**
	 * Double-checked locking: the lock is taken only while the instance is still null, and the
	 * second null check inside stops two racing threads from each creating one.
	 */
	public static PPEServlet getInstance()
	{
		if(instance == null)
		{
			synchronized (PPEServlet.class)
			{
				if(instance == null)
				{
					instance = new PPEServlet();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Builds the settings view. It lists the policies that allow change or reset of passwords,
	 * picks which of them to show, and adds that policy's rules plus the mobile and licence flags.
	 */
	public void getCustomPPESettings(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			boolean isSelectedPolicyPresent = false;
			// With no POLICY_ID parameter the default domain policy is used. A non-numeric value
			// throws NumberFormatException, which the generic catch turns into "unexpected_error".
			Long policyId = request.getParameter("POLICY_ID") != null ? Long.parseLong(request.getParameter("POLICY_ID"))  : PolicyHandler.getDefaultDomainPolicyID().longValue();
			if(!PrivilegeAuthorizer.isAuthorizedForPolicy(policyId))
			{
				throw new ADSSPException("adssp.common.error.not_authorized.title");
			}
			
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONArray policyDetails = PolicyHandler.getPolicyProps(rb);
			JSONObject selectPolicyData = new JSONObject();
			// One pass does two jobs: it collects id-to-name pairs for every policy with
			// CHANGE_PASSWORD or RESET_PASSWORD true, and it notes whether the requested id is
			// among them.
			for(int i=0; i< policyDetails.length(); i++)
			{
				JSONObject policyData = policyDetails.getJSONObject(i);
				if  ((policyData.getBoolean("CHANGE_PASSWORD") || policyData.getBoolean("RESET_PASSWORD"))  && policyId.longValue() == policyData.optLong("POLICY_ID"))
				{
					isSelectedPolicyPresent = true;
				}
				
				if (policyData.getBoolean("CHANGE_PASSWORD") || policyData.getBoolean("RESET_PASSWORD")) 
				{
					selectPolicyData.put(policyData.optString("POLICY_ID",null),policyData.optString("POLICY_NAME",null));
				}
			}
			
			// If the requested policy allows neither operation, whichever id the key iterator
			// returns first is shown instead. If no policy qualifies, the requested id is kept.
			if (!isSelectedPolicyPresent)
			{
				Iterator iterator = selectPolicyData.keys();
				if(iterator.hasNext())
				{
					policyId = Long.parseLong((String)iterator.next());
				}
			}
		
			responseObj.put("POLICY_NAMES_LIST",selectPolicyData);	
			responseObj.put("SELECTED_POLICY_ID",policyId);
			responseObj.put("DEFAULT_DICTIONARY_NAME", "defaultDictionary.txt");
			JSONObject passwordPolicyDetails = new JSONObject();
			PPEHandler.getPasswordPolicyDetails(policyId,passwordPolicyDetails);
			responseObj.put("PASSWORD_POLICY_DETAILS",passwordPolicyDetails);
			responseObj.put("IS_MOB_SITE_PERMITTED",!MobileUtil.isMobileSiteAccessRestricted("").booleanValue());
			responseObj.put("IS_MOB_APP_PERMITTED", !MobileUtil.isMobileAppAccessRestricted().booleanValue());
			LicenseManager licenseMgr = LicenseManager.getInstance();
			// The module counts as licensed when the user type is "T" or no licence message is
			// needed. The reply carries the negation, so true means restricted.
			Boolean isModuleLicensed = "T".equals(licenseMgr.getUserType()) || ! LicenseUtil.isLicenseMessageNeeded();
			responseObj.put("RP_UA_LICENSE_RESTRICT", !isModuleLicensed);
		}
		catch (ADSSPException e)
		{
			// An ADSSPException message is a resource key such as the not-authorized title, passed
			// to the client as is. An empty message falls back to the generic error key.
			LOGGER.log(Level.SEVERE,"Exception occurred in getCustomPPESettings :: "+e.getMessage(),e);
			responseObj.put("eSTATUS", StringUtil.isEmpty(e.getMessage()) ? "adssp.common.text.unexpected_error" : e.getMessage());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in getCustomPPESettings :: "+e.getMessage(),e);
			responseObj.put("eSTATUS","adssp.common.text.unexpected_error");
		}
		CommonUtil.setResponseJSON(response,responseObj.toString());
	}

	/**
	 * Saves the enforcer values for one policy and returns the stored details. Nothing is saved
	 * and an empty JSON object is returned when ADSSPRoleHandler does not allow the operation.
	 */
	public void saveCustomPPESettings(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));
			if(!PrivilegeAuthorizer.isAuthorizedForPolicy(policyId))
			{
				throw new ADSSPException("adssp.common.error.not_authorized.title");
			}
			JSONObject ppeParams = new JSONObject(request.getParameter("PPE_PARAMS"));
			if(ADSSPRoleHandler.isOperationAllowed(policyId))
			{
				JSONObject passwordPolicyDetails = new JSONObject();
				// For the policy named "SystemPolicy", a "0" in any one of SHOW_POLICY,
				// WEB_ENFORCE or MOB_ENFORCE makes all three "1", so that policy always stays
				// shown and enforced on web and mobile.
				if(com.adventnet.sym.adsm.common.server.admin.PolicyHandler.getPolicyName(policyId).equals("SystemPolicy") && (ppeParams.optString("SHOW_POLICY").equals("0") || ppeParams.optString("WEB_ENFORCE").equals("0") ||  ppeParams.optString("MOB_ENFORCE").equals("0" )) ) 
				{
					ppeParams.remove("SHOW_POLICY");
					ppeParams.put("SHOW_POLICY","1");
					ppeParams.remove("WEB_ENFORCE");
					ppeParams.put("WEB_ENFORCE","1");
					ppeParams.remove("MOB_ENFORCE");
					ppeParams.put("MOB_ENFORCE","1");
				}
				// Runs before savePPEValues so that invalid values can throw an ADSSPException,
				// which skips the save and reaches the client as its message key.
				PPEHandler.isValidPPEValues(ppeParams, policyId);
				// savePPEValues builds the response object, and an "eSTATUS" key in it marks a
				// failed save.
				responseObj = PPEHandler.savePPEValues(policyId,ppeParams);
				PPEHandler.getPasswordPolicyDetails(policyId,passwordPolicyDetails);
				// Details are added only after a clean save. For SystemPolicy, PASSWORD_STRENGTH
				// is also stored under "SSPSecurity" through MFAUtil; getLong throws if that key
				// is absent, which the generic catch reports as "unexpected_error".
				if(!responseObj.has("eSTATUS") )
				{
					if(com.adventnet.sym.adsm.common.server.admin.PolicyHandler.getPolicyName(policyId).equals("SystemPolicy")) 
					{
						JSONObject advancedPolicyDetails = new JSONObject();
						advancedPolicyDetails.put("PASSWORD_STRENGTH",ppeParams.getLong("PASSWORD_STRENGTH"));
						MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", advancedPolicyDetails);
						passwordPolicyDetails.put("PASSWORD_STRENGTH",ppeParams.getLong("PASSWORD_STRENGTH"));
					}
					responseObj.put("PASSWORD_POLICY_DETAILS",passwordPolicyDetails);
				}
			}
		}
		catch (ADSSPException e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in saveCustomPPESettings :: "+e.getMessage(),e);
			responseObj.put("eSTATUS", StringUtil.isEmpty(e.getMessage()) ? "adssp.common.text.unexpected_error" : e.getMessage());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in saveCustomPPESettings :: "+e.getMessage(),e);
			responseObj.put("eSTATUS","adssp.common.text.unexpected_error");
		}
		CommonUtil.setResponseJSON(response,responseObj.toString());
	}
	
	/**
	 * Passes "ALL" so that every custom message of the policy is added to the response, localised
	 * with the request's bundle.
	 */
	public void getCustomPPEMessage(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));
			if(!PrivilegeAuthorizer.isAuthorizedForPolicy(policyId))
			{
				throw new ADSSPException("adssp.common.error.not_authorized.title");
			}
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			PPEHandler.getCustomMsgText(policyId, "ALL", responseObj, rb);
		}
		catch (ADSSPException e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in getCustomPPEMessage :: "+e.getMessage(),e);
			responseObj.put("eSTATUS", StringUtil.isEmpty(e.getMessage()) ? "adssp.common.text.unexpected_error" : e.getMessage());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in getCustomPPEMessage :: "+e.getMessage(),e);
			responseObj.put("eSTATUS","adssp.common.text.unexpected_error");
		}
		CommonUtil.setResponseJSON(response,responseObj.toString());
	}
	
	/**
	 * Returns the default message for the given MSG_MODE. There is no policy check, and the
	 * response is written inside the try, so an exception is only logged and leaves the response
	 * body unwritten.
	 */
	public void getDefCustomPPEMessage(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			String msgMode = request.getParameter("MSG_MODE");
			responseObj = PPEHandler.getDefaultCustomMsg(msgMode);
			CommonUtil.setResponseJSON(response,responseObj.toString());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in getDefCustomPPEMessage:: "+e.getMessage(),e);
		}
	}
	
	/**
	 * Both parameters must be JSON object text; a missing or malformed one throws and the reply is
	 * "unexpected_error". The message and its priority settings are saved together through
	 * PPEHandler.
	 */
	public void saveCustomPPEMessage(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));
			if(!PrivilegeAuthorizer.isAuthorizedForPolicy(policyId))
			{
				throw new ADSSPException("adssp.common.error.not_authorized.title");
			}
			JSONObject ppeCustomMsg = new JSONObject(request.getParameter("PPE_CUSTOM_MESSAGE"));
			JSONObject ppeCustomMsgPriority = new JSONObject(request.getParameter("PPE_CUSTOM_MSG_PRIORITY"));
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			responseObj = PPEHandler.savePPECustomMessage(policyId,ppeCustomMsg,ppeCustomMsgPriority,rb);
		}
		catch (ADSSPException e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in saveCustomPPEMessage:: "+e.getMessage(),e);
			responseObj.put("eSTATUS", StringUtil.isEmpty(e.getMessage()) ? "adssp.common.text.unexpected_error" : e.getMessage());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in saveCustomPPEMessage:: "+e.getMessage(),e);
			responseObj.put("eSTATUS","adssp.common.text.unexpected_error"); 
		}
		
		CommonUtil.setResponseJSON(response, responseObj.toString());	   	
	}
	
	/**
	 * Stores an uploaded dictionary under the webapp's resources/dictionaries folder, with the
	 * policy id added to its name. The reply goes out as plain text instead of through
	 * setResponseJSON.
	 */
	public void saveDictFile(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			String policyId = request.getParameter("POLICY_ID");
			if(!PrivilegeAuthorizer.isAuthorizedForPolicy(Long.parseLong(policyId)))
			{
				throw new ADSSPException("adssp.common.error.not_authorized.title");
			}
			File dictFile = ClientUtil.getFileFromRequest(request,"DICT_FILE");
			String dictFileName = ClientUtil.getUploadedFileName(request, "DICT_FILE");
			// With no uploaded file name nothing is stored, yet the reply still reports success
			// with the policy id.
			if( dictFileName != null && !dictFileName.isEmpty() ) 
	    	{
				// While the cluster forbids file changes, the handler replies with a localised
				// error and returns before storing anything.
				if (!ClusterUtil.isFileUpdateAllowed())
		        {
		            responseObj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
		            CommonUtil.setResponseText(response, responseObj.toString());
		            return;
		        }
	    		// Drops the last four characters, taken as the extension, and adds "___" plus the
	    		// policy id: "words.txt" for policy 3 becomes "words___3.txt". Dictionaries of
	    		// different policies thus keep apart.
	    		dictFileName = dictFileName.substring(0, dictFileName.length() - 4)+"___"+policyId+".txt";
				String dictDirectory = FileUtil.WEBAPP_HOME + File.separator + "resources" + File.separator + "dictionaries";
				FileUtil.storeFile(dictFile, dictDirectory, dictFileName, FileUtil.WHITE_LISTED_FILE_PATHS.PASSWORD_POLICY_ENFORCER);
	    	}
			responseObj.put("sSTATUS","Success");
			responseObj.put("POLICY_ID",policyId);
		}
		catch (ADSSPException e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in saveDictFile:: "+e.getMessage(),e);
			responseObj.put("eSTATUS", StringUtil.isEmpty(e.getMessage()) ? "adssp.common.text.unexpected_error" : e.getMessage());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in saveDictFile:: "+e.getMessage(),e);
			responseObj.put("eSTATUS","adssp.common.text.unexpected_error");
		}
		com.calvodex.adssp.server.util.CommonUtil.setResponsePlainText(request, response, responseObj);
	}
	
	/**
	 * Deletes a dictionary file named by an HTML-escaped parameter, after checking the caller's
	 * domain against the file's.
	 */
	public void deleteDictFile(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			String dictToDelete = request.getParameter("DICTIONARY_TO_DEL");
			dictToDelete = StringUtil.htmlUnescape(dictToDelete);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String domainName = "";
			// For an ADSSP user the domain stays empty and any dictionary may be deleted. Other
			// logins may delete only files whose domain matches their own.
			if(!ADMPRoleHandler.isADSSPUser(loginId))
			{
				domainName = DomainHandler.getDomainName(loginId);
			}
			if( domainName.equals("") || domainName.equals(PPEHandler.getDomainNameForDictionaryFile(dictToDelete)))
			{
				PPEHandler.deleteDict(dictToDelete);
				responseObj.put("status","success");
			}	
			else
			{
				responseObj.put("status","adssp.common.error.access_denied");
			}					
		}
		catch(ADSSPException adsspException)
		{
			responseObj.put("status","adssp.common.error.access_denied");
		}
		catch(Exception e)
		{
			responseObj.put("status","failed");
			LOGGER.log(Level.SEVERE,"Exception occurred in deleteDictFile :: "+e.getMessage(),e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	/**
	 * Any other URI gets no response body from this method. Exceptions from validatePPE are logged
	 * here and not rethrown.
	 */
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException
	{		
		if (request.getRequestURI().contains("/validatePPE"))
		{	
			try
			{
				validatePPE(request,response);			
			}	
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE,"Exception occurred :: "+e.getMessage(),e);
			}
		}   
    }
	
	/**
	 * The POLICY_ID parameter only switches validation on. The policy actually used comes from the
	 * session's "POLICY_ID" attribute, or else from the "PSS_PROPS" JSON object in the session,
	 * where optLong gives 0 when the key is absent.
	 */
	public void validatePPE(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			if (request.getParameter("POLICY_ID") != null)
			{
				HttpSession session = request.getSession();
				Long policyId;
				if(session.getAttribute("POLICY_ID")!=null)
				{
					policyId = Long.parseLong(request.getSession().getAttribute("POLICY_ID").toString());
				}
				else
				{
					policyId =((JSONObject) session.getAttribute("PSS_PROPS")).optLong("POLICY_ID");				
				}
				
				String pwd = "";
				String oldPwd = "";
				String loginName = request.getParameter("LOGIN_NAME");
				pwd = request.getParameter("NEW_PASSWORD");
				// Each password is HTML-unescaped, decrypted with ClientEncryptionHandler, then
				// URI-decoded. This undoes the encoding layers in the reverse order of how they
				// were applied, so changing the order would corrupt the plain text passed on.
				pwd = StringUtil.htmlUnescape(pwd);
				oldPwd = request.getParameter("OLD_PASSWORD");
				oldPwd = StringUtil.htmlUnescape(oldPwd);
				oldPwd = StringUtil.decodeURIComponent(ClientEncryptionHandler.getPlainText(oldPwd));
				pwd = StringUtil.decodeURIComponent(ClientEncryptionHandler.getPlainText(pwd));
				// Checks the new password against the policy rules, with the old password and
				// login name supplied as well, and returns PPEHandler's result as the reply. With
				// no POLICY_ID parameter the reply is an empty JSON object.
				responseObj = PPEHandler.validatePasswordPolicy(policyId,pwd,oldPwd,loginName);	
			}	
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in validatePPE:: "+e.getMessage(),e);
			responseObj.put("eSTATUS","adssp.common.text.unexpected_error");
		}
		CommonUtil.setResponseJSON(response,responseObj.toString());		
	}
}
