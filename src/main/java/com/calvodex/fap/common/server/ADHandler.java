/*
 * Bridges Java callers to a native Windows library for directory queries, file shares, file moves
 * and deletes, impersonated callbacks, remote service control and WMI queries. Most wrappers
 * resolve a source's credentials into Properties, create a fresh NativeError, call one native
 * method, and then often pass that NativeError to handleError. handleError throws an Exception
 * only when the entry under the chosen key has SEVERE severity. The static initializer loads the
 * library and calls InitializeClassIDs when the class is initialized, so every native call here
 * comes after that setup. Results return as the Properties, ArrayList or Hashtable objects the
 * native side builds.
 */
package com.calvodex.fap.common.server;

import com.calvodex.dsp.fileanalysis.component.scan.TriggerScan;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.domain.ServerHandler;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.objects.impersonation.Impersonatable;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.fap.common.server.datasearch.DataSearchHandler;
import com.calvodex.fap.common.server.datasearch.FileSearchTask;
import com.calvodex.fap.common.server.model.NativeListener;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class ADHandler { 
	/**
	 * Shared by log(), getWindowsDirectory and handleError, so native-side messages and error
	 * handling all land in the "ADSMLogger" logger.
	 */
	private static Logger nativeLogger	 = Logger.getLogger("ADSMLogger");
	private static Logger admangLogger	 = Logger.getLogger("ADMangLogger");
	private static Logger delegLogger	 = Logger.getLogger("DelegLogger");
	private static Logger reportLogger   = Logger.getLogger("ReportLogger");
	private static Logger logger = Logger.getLogger(ADHandler.class.getName());
	/**
	 * Name given to System.loadLibrary in the static block, so the platform resolves it to that
	 * library's file name on the library path.
	 */
	private static final String LIBRARY_NAME = "FAPSecurity";
	private static final String MANAGED_LIBRARY_NAME = "ADSMManaged";
	/**
	 * Action codes passed as the actionType argument of ManageAgentService by startService,
	 * stopService, deleteService and queryService.
	 */
	private static final int START_SERVICE = 1;
	private static final int STOP_SERVICE = 2;
	private static final int DELETE_SERVICE = 3;
	private static final int QUERY_SERVICE = 4;

	private static ADHandler handler = null;
	private static boolean dllLoaded = false;
	static {
		// System.loadLibrary reports a missing library with UnsatisfiedLinkError, which is an
		// Error rather than an Exception, so this catch does not intercept it and it propagates
		// out of class initialization.
		try {
			logger.log(Level.INFO,"Thread.....");
			System.loadLibrary(LIBRARY_NAME);
			logger.log(Level.INFO,"Calling Initialize classIDs from java in Static Block..");
			logger.log(Level.INFO,"Build Number : "+CommonUtil.getBuildNumber());
			// Runs once, when the class is initialized and right after the library loads, so the
			// native side is set up before any other native method of this class can be called.
			InitializeClassIDs();
		}catch (Exception e) {
			logger.log(Level.INFO,"Exception.....");
			e.printStackTrace();
		}
	}
	/**
	 * Returns true only when FAPPersUtil.getCurrentLogLevel() equals "DEBUG" in any letter case.
	 * Any exception, including a NullPointerException from a null level, is printed and the result
	 * stays false.
	 */
	public static boolean isdebugLogLevel(){

		String loglevel = "";
		boolean isdebug = false;
		try{
			loglevel=FAPPersUtil.getCurrentLogLevel();

			if(loglevel.equalsIgnoreCase("DEBUG")){
				isdebug = true;
			}
			else{
				isdebug = false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return isdebug;
	}
	/**
	 * Maps an integer level to a logging level (1 to INFO, 2 to WARNING, 3 to FINE) and writes the
	 * message to nativeLogger.
	 */
	public static void log(int level, String message) {
		java.util.logging.Level l = null;
		if(level == 1)
			l = Level.INFO;
		else if(level == 2)
			l = Level.WARNING;
		else if(level == 3) 
			l = Level.FINE;
		nativeLogger.log(l, message);
	}

	/**
	 * Same level mapping as log(), written to the "ADMangLogger" logger instead.
	 */
	public static void admanglog(int level, String message) {
		java.util.logging.Level l = null;
		if(level == 1)
			l = Level.INFO;
		else if(level == 2)
			l = Level.WARNING;
		else if(level == 3)
			l = Level.FINE;
		admangLogger.log(l, message);
	}
	/**
	 * Same level mapping as log(), written to the "DelegLogger" logger instead.
	 */
	public static void deleglog(int level, String message) {
		java.util.logging.Level l = null;
		if(level == 1)
			l = Level.INFO;
		else if(level == 2)
			l = Level.WARNING;
		else if(level == 3)
			l = Level.FINE;
		delegLogger.log(l, message);
	}
	public static native String GetServiceStartupType(String startType,NativeError exceptionName);
	public static native void SetServiceStartupType(String startType,boolean status,NativeError exceptionName);

	/**
	 * Returns whatever startup type the native call gives, or null if it throws. The NativeError
	 * is never inspected, so errors the native side records there do not reach the caller.
	 */
	public static String getServiceStartupType(String serviceName) throws Exception {
		String type = null;
		try{
			NativeError errHdlr = new NativeError();
			type = GetServiceStartupType(serviceName,errHdlr);
		}catch(Exception e){
			e.printStackTrace();
		}
		return type;
	}

	/**
	 * Passes the boolean straight to the native setter. Exceptions are printed and swallowed, and
	 * the NativeError is not checked afterwards.
	 */
	public static void setServiceStartupType(String serviceName,boolean type) throws Exception {
		try{
			NativeError errHdlr = new NativeError();
			SetServiceStartupType(serviceName,type,errHdlr);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Native lookups take credentials as Properties plus a NativeError that the native side fills
	 * in; the Java wrappers read it back through getErrorMessage, getSeverityLevel or getErrors.
	 */
	private static native Properties GetSharesForServer(Properties propertyObj, NativeError exceptionName, String hostName, boolean hidden);

	private static native Properties GetUsersForServer(Properties propertyObj, NativeError exceptionName, String hostName,String sourceSID);

	private static native Properties GetGroupsForServer(Properties propertyObj, NativeError exceptionName, String hostName,String sourceSID);

	private static native Properties ImpersonateAndCallback(Properties domainDetails, DataSearchHandler dataSearchHandler, NativeError errHdlr, String s1, String s2);

	private static native Properties ImpersonateAndCallFileSearchHandler(Properties domainDetails, FileSearchTask dataSearchHandler, NativeError errHdlr);
	
	private static native Properties GetFolderSize(Properties domainDetails, String path, NativeError errHdlr);
	private static native Properties ImpersonateAndCallDoAction(Properties domainDetails, Impersonatable dataSearchHandler, NativeError errHdlr);

	private static native boolean IsReparsePoint(Properties domainDetails, NativeError errHdlr, String location);

	private static native boolean IsReparsePointWithoutImpersnation(Properties domainDetails, NativeError errHdlr, String location);

	private static native ArrayList GetserverDrives(Properties domainDetails, NativeError errHdlr, String hostname);
	
	private static native Hashtable DeleteFolder(Properties properties);

	private static native Hashtable DeleteFileList(ArrayList<String> fileList, String domainName);

	private static native void ImpersonateAndMoveFile(Properties domainDetails, NativeError errHdlr, String fromPath, String toPath);

	private static native void ImpersonateAndDeleteFile(Properties domainDetails, NativeError errHdlr, String fromPath);

	/**
	 * Looks up the source's credentials (the constant login id 1 is ignored by getDomainDetails)
	 * and returns the native drive list for the named server. No error check follows.
	 */
	public static ArrayList getserverDrives(Long domainId, String serverName) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainId, Long.valueOf(1L));
		return GetserverDrives(domainDetails,errHdlr, serverName);
	}

	/**
	 * Same native callback as impersonate(), but afterwards runs handleError keyed by the
	 * credentials' DOMAIN_NAME value, so a SEVERE error recorded under the domain name is thrown
	 * to the caller.
	 */
	public static void impersonateForDLP(Long domainId,DataSearchHandler handler) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainId, Long.valueOf(1L));
		ImpersonateAndCallback(domainDetails,handler,errHdlr,"","");	
		handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
	}

	/**
	 * Runs the DataSearchHandler callback through the native impersonation call with two empty
	 * strings. Errors recorded in the NativeError are not checked.
	 */
	public static void impersonate(Long domainId,DataSearchHandler handler) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainId, Long.valueOf(1L));
		ImpersonateAndCallback(domainDetails,handler,errHdlr,"","");
	}

	/**
	 * Impersonates with the source's credentials, hands control to the FileSearchTask through
	 * native code, then throws if a SEVERE error is recorded under the domain name.
	 */
	public static void impersonateForFileSearch(Long domainId,FileSearchTask handler) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainId, Long.valueOf(1L));
		ImpersonateAndCallFileSearchHandler(domainDetails,handler,errHdlr);
		handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
	}
	
	/**
	 * Returns the native size Properties for the folder path, but only after handleError finds no
	 * SEVERE entry keyed by the domain name.
	 */
	public static Properties getShareSize(Long domainId, String folderPath) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainId, Long.valueOf(1L));
		Properties result = GetFolderSize(domainDetails,folderPath, errHdlr);
		handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
		return result;
	}

	/**
	 * Accepts either a JSONObject or a Long. A JSONObject that has USER_NAME already holds
	 * credentials and is converted directly. One without USER_NAME is resolved through its
	 * SOURCE_ID. Any other value is cast to Long, and a different type fails with
	 * ClassCastException.
	 */
	public static Properties getSharesForServer(Object sourceID, String serverName) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails=new Properties();

		if(sourceID instanceof JSONObject){
			if(((JSONObject)sourceID).has("USER_NAME")){
				domainDetails = ServerHandler.convertserverDataToProperties((JSONObject)sourceID) ;
			}else{
				domainDetails = getServerDetails((JSONObject)sourceID, Long.valueOf(1L));
			}
		}else {
			DspSource source = DspSourceManager.getInstance().getSource((Long)sourceID);
			domainDetails = source.getCredentialAsProp();
		}
		
		// Hidden shares are included only when the parameter is exactly "true". A null value, or a
		// different case such as "TRUE", leaves them excluded.
		String takeHiddenShares = FAPPersUtil.getSyMParameter("TakeHiddenShares");
		Boolean hiddenShares = false;
		if (takeHiddenShares != null && "true".equals(takeHiddenShares)) {
			hiddenShares = true;
		}
		Properties shareList = GetSharesForServer(domainDetails,errHdlr, serverName, hiddenShares);

		// Picks the error key. If the native side recorded a message under the source identifier
		// it is used; otherwise the server name is checked. Either way handleError throws only for
		// SEVERE entries.
		if (errHdlr.getErrorMessage(sourceID)!= null) {
			handleError(errHdlr,sourceID);
		} else {
			handleError(errHdlr, serverName);
		}
		return shareList;
	}

   /** 
    * Gets the shares of the given computer name, including hidden shares.
    */
	public static Properties getHiddenSharesForServer(Object domainId, String serverName) throws Exception {
		// Resolves credentials like getSharesForServer, except a non-JSON identifier goes through
		// getDomainDetails. The hidden flag sent to the native call is always true and does not
		// depend on the TakeHiddenShares parameter.
		NativeError errHdlr = new NativeError();
		Properties domainDetails=new Properties();

		if(domainId instanceof JSONObject){
			if(((JSONObject)domainId).has("USER_NAME")){
				domainDetails = ServerHandler.convertserverDataToProperties((JSONObject)domainId) ;
			}else{
				domainDetails = getServerDetails((JSONObject)domainId, Long.valueOf(1L));
			}
		}else {
			domainDetails = getDomainDetails((Long)domainId, Long.valueOf(1L));
		}
		Properties shareList = GetSharesForServer(domainDetails,errHdlr, serverName, true);

		if (errHdlr.getErrorMessage(domainId)!= null) {
			handleError(errHdlr,domainId);
		} else {
			handleError(errHdlr, serverName);
		}
		return shareList;
	}

	/**
	 * Skips domain controllers and only logs for them. For other servers it fetches local users,
	 * tags each user Properties with a "serverName" list holding just this server, and passes each
	 * one to listener.addRow. If the native result has no "users" list, no rows are added.
	 */
	public static void getUsersForServer(JSONObject manifestedServerObj, NativeListener listener) throws Exception {

		NativeError errHdlr = new NativeError();
		// JSONObject.get throws JSONException when DOMAIN_NAME is absent, so both DOMAIN_NAME and
		// SOURCE_ID must be present in the manifested object.
		String serverName = manifestedServerObj.get("DOMAIN_NAME").toString();
		Properties serverDetails = getServerDetails(manifestedServerObj, Long.valueOf(1L));
		if (!ServerHandler.isDomainController(serverName)) {
			logger.log(Level.INFO,"Local user update started for server -{0}",new String[]{serverName});

			Properties users  = GetUsersForServer(serverDetails, errHdlr, serverName,manifestedServerObj.get("SOURCE_ID").toString());
			logger.log(Level.INFO,"Users : {0}",users.toString());
			ArrayList userList = (ArrayList) users.get("users");
			logger.log(Level.INFO,"UserList : {0}",userList);
			
			if( userList != null){
				for (int i = 0; i < userList.size(); i++) {
					Properties userProp = (Properties)userList.get(i);
					ArrayList serverNameList = new ArrayList();
					serverNameList.add(serverName);
					// Each row gets its own new single-element list, so a listener that changes
					// one row's list does not affect the others.
					userProp.put("serverName", serverNameList);
					listener.addRow(userProp);
				}
			}

			// Checks for an error keyed by the JSON SOURCE_ID first, and otherwise uses the
			// SOURCE_ID property of the resolved credentials.
			if (errHdlr.getErrorMessage(manifestedServerObj.get("SOURCE_ID")) != null) {
				handleError(errHdlr,manifestedServerObj.get("SOURCE_ID"));
			} else {
				handleError(errHdlr, serverDetails.getProperty("SOURCE_ID"));
			}
		} else {
			logger.log(Level.INFO,"{0} server is an domain controller. There is no local user for domain controller",new String[]{serverDetails.getProperty("SERVER_NAME")});

		}
	}

	/**
	 * Mirrors getUsersForServer for local groups, but the host passed to the native call is the
	 * DOMAIN_NAME property of the resolved credentials, while each row is tagged with the JSON
	 * DOMAIN_NAME.
	 */
	public static void getGroupsForServer(JSONObject manifestedServerObj, NativeListener listener) throws Exception {

		NativeError errHdlr = new NativeError();
		String serverName = manifestedServerObj.get("DOMAIN_NAME").toString();
		Properties serverDetails = getServerDetails(manifestedServerObj, Long.valueOf(1L));
		if (!ServerHandler.isDomainController(serverName)) {
			logger.log(Level.INFO,"Local groups update started for server -{0}",new String[]{serverName});
			
			Properties groups  = GetGroupsForServer(serverDetails, errHdlr, serverDetails.getProperty("DOMAIN_NAME"),manifestedServerObj.get("SOURCE_ID").toString());
			ArrayList groupList = (ArrayList) groups.get("groups");

			for (int i = 0; i < groupList.size(); i++) {
				Properties groupProp = (Properties)groupList.get(i);
				ArrayList serverNameList = new ArrayList();
				serverNameList.add(serverName);
				groupProp.put("serverName", serverNameList);
				listener.addRow(groupProp);
			}

			if (errHdlr.getErrorMessage(manifestedServerObj.get("SOURCE_ID")) != null) {
				handleError(errHdlr,manifestedServerObj.get("SOURCE_ID"));
			} else{
				
				handleError(errHdlr, serverDetails.getProperty("SOURCE_ID"));
			}
		} else {
			logger.log(Level.INFO,"{0} server is an domain controller. There is no local groups for domain controller",new String[]{serverDetails.getProperty("SERVER_NAME")});
		}
	}



	/**
	 * Converts the JSON straight to credential Properties and verifies the host named by
	 * SERVER_NAME. The native boolean is returned as is, and the NativeError is not consulted.
	 */
	public static boolean verifyServer(JSONObject serverData)throws Exception{
		NativeError errHdlr = new NativeError();
		Properties p = ServerHandler.convertserverDataToProperties(serverData) ;
		boolean res = VerifyServer(p, errHdlr,serverData.get("SERVER_NAME").toString());
		return res;
	}
	private static native boolean VerifyServer(Properties serverDetails, NativeError exceptionName,String hostName);

	public static native boolean InstallAgent(String srcAgentDir,String userName,String password,String destDirPath,String hostname,String domainName);

	public static native boolean UninstallAgent(String userName,String password,String destDirPath,String hostname);

	public static native ArrayList GetAgentRegistry(String serverName, String userName, String password,String srcAgentRegistryDir,String domainName);

	public static native boolean SetUSBStatusRegistry(String serverName, String userName, String password,String blockedStatus,String domainName);
	
	public static native Hashtable<String,Object> ManageAgentService(String serverName, String userName, String password,String serviceName,String domainName, int actionType);

	
	
	/**
	 * Returns the integer in the map's "Error" entry. For example, {"Error":"5"} gives 5. It
	 * returns -1 when the native map is null or has no "Error" key, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public static int startService(String computerName, String userName, String password, String serviceName,String domainName) throws Exception{
		Hashtable<String,Object> startServiceMap = ManageAgentService(computerName, userName, password, serviceName, domainName,START_SERVICE);
		if(startServiceMap != null && startServiceMap.containsKey("Error")){
	             int errorCode = Integer.parseInt(startServiceMap.get("Error").toString());
	             return errorCode;
	     }
		return -1;
	}
	
	/**
	 * Same result rule as startService, sent with the STOP_SERVICE action code.
	 */
	public static int stopService(String computerName, String userName, String password, String serviceName,String domainName) throws Exception{
		Hashtable<String,Object> stopServiceMap =  ManageAgentService(computerName, userName, password, serviceName, domainName,STOP_SERVICE);
		if(stopServiceMap != null && stopServiceMap.containsKey("Error")){
            int errorCode = Integer.parseInt(stopServiceMap.get("Error").toString());
            return errorCode;
    }
		return -1;
	}
	
	/**
	 * Same result rule as startService, sent with the DELETE_SERVICE action code.
	 */
	public static int deleteService(String computerName, String userName, String password, String serviceName,String domainName) throws Exception{
		Hashtable<String,Object> deleteServiceMap =  ManageAgentService(computerName, userName, password, serviceName,domainName ,DELETE_SERVICE);
		if(deleteServiceMap != null && deleteServiceMap.containsKey("Error")){
            int errorCode = Integer.parseInt(deleteServiceMap.get("Error").toString());
            return errorCode;
       }
		return -1;
	}
	
	/**
	 * Returns the native map unchanged, so callers must read the query result keys themselves.
	 */
	public static Hashtable<String,Object> queryService(String computerName, String userName, String password, String serviceName,String domainName) throws Exception{
		return   ManageAgentService(computerName, userName, password, serviceName, domainName,QUERY_SERVICE);
	}
	
	public static native boolean StartService(String serverName, String serviceName);
	
	public static native boolean StartServiceWithAuthentication(String serverName, String serviceName, String userName, String password);
	
	public static native long   GetSystemRAMSizeInBytes();
 
	/**
	 * Passes its four arguments straight to UninstallAgent in the order received and returns the
	 * native result.
	 */
	public static boolean uninstallAgent(String serverName,String userName,String password,String srcAgentRegistryDir) throws Exception {
		return UninstallAgent(serverName,userName,password,srcAgentRegistryDir);
	}
	
	/**
	 * Passes its six arguments straight to InstallAgent in the order received and returns the
	 * native result.
	 */
	public static boolean installAgent(String serverName,String userName,String password,String srcAgentDir,String destAgentDir,String domainName) throws Exception {
		return InstallAgent(serverName,userName,password,srcAgentDir,destAgentDir,domainName);
	}
	
	public static boolean startServiceWithAuthentication(String serverName, String serviceName, String userName, String password) throws Exception {
		return StartServiceWithAuthentication(serverName,serviceName,userName,password);
	}
	
	public static boolean startService(String serverName, String serviceName)throws Exception{
		return StartService(serverName,serviceName);
	}
	
	/**
	 * Private, and invoked only from the static initializer; CleanupClassIDs is public, so callers
	 * that need the matching teardown call it themselves.
	 */
	private static native void InitializeClassIDs();
	public static native void CleanupClassIDs();
	private static native long GetLocaleID(int primarylangId, int sublangId,NativeError exceptionName);

	private static native void GetValidDomains();

	public static native ArrayList GetDCName(String domainName);

	public static native Properties GetDomainDetails(Properties propertyObj,NativeError exceptionName);

	/**
	 * Returns the native locale id for the language pair. The NativeError is created but not
	 * checked.
	 */
	public static long getLocaleID(int primarylangId, int sublangId) throws Exception{
		NativeError errHdlr = new NativeError();
		logger.log(Level.INFO,"ADHandler ADHandler ADHandler ADHandler ");
		return GetLocaleID(primarylangId, sublangId,errHdlr);
	}

	private static native Properties GetObjectProperties(Properties domainDetails, String objDN,ArrayList attributeList, NativeError errHdlr);

	/**
	 * Escapes the distinguished name with CommonUtil.escapeDN before the native lookup.
	 * handleError runs keyed by the source id, and it throws only when that entry is SEVERE with a
	 * message.
	 */
	public static Properties getObjectProperties(Long sourceID,Long loginId, String objDN,ArrayList attributeList) throws Exception{
		NativeError errHdlr = new NativeError();
		Properties properties =  GetObjectProperties(getDomainDetails(sourceID, loginId), CommonUtil.escapeDN(objDN), attributeList, errHdlr);
		if (errHdlr != null) {
			handleError(errHdlr, sourceID);
		}

		return properties;
	}

	private static native Properties GetObjectFromGUID(Properties domainDetails, String objGUID,ArrayList attributeList, NativeError errHdlr);

	/**
	 * Unlike getObjectProperties, this takes its credentials from
	 * DomainHandler.getConfiguredValues with the given domain controller name rather than from the
	 * source manager, and the GUID is passed unescaped.
	 */
	public static Properties getObjectFromGUID(Long sourceID,Long loginId, String guid,ArrayList attributeList,String dcName) throws Exception{
		NativeError errHdlr = new NativeError();
		
		Properties properties =  GetObjectFromGUID(DomainHandler.getConfiguredValues(sourceID,loginId, dcName), guid, attributeList, errHdlr);

		if (errHdlr != null) {
			handleError(errHdlr, sourceID);
		}
		return properties;
	}

	private static native Properties GetUserObjectForSid(Properties domainDetails,String objectSid, NativeError errHdlr);

	/**
	 * Looks up a user object by SID with the source's credentials, then applies the same SEVERE
	 * check keyed by the source id.
	 */
	public static Properties getObjectFromSid(Long sourceID,Long loginId, String sid) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties properties =  GetUserObjectForSid(getDomainDetails(sourceID, loginId),sid, errHdlr);
		if (errHdlr != null) {
			handleError(errHdlr, sourceID);
		}
		return properties;
	}

	public static void getValidDomains() throws Exception{
		GetValidDomains();
	}

	/**
	 * The loginId argument is not used. The result is whatever credential Properties the DspSource
	 * registered under sourceID returns.
	 */
	public static  Properties getDomainDetails(Long sourceID,Long loginId) throws Exception{
		DspSource source = DspSourceManager.getInstance().getSource(sourceID);
		Properties domainDetails = source.getCredentialAsProp();
		return domainDetails;	
	}

	/**
	 * Reads SOURCE_ID with getLong, which throws JSONException when the key is absent or not
	 * numeric. loginId is not used.
	 */
	public static  Properties getServerDetails(JSONObject sourceObj,Long loginId) throws Exception{
		Long sourceId = sourceObj.getLong("SOURCE_ID");
		DspSource source = DspSourceManager.getInstance().getSource(sourceId);
		return source.getCredentialAsProp();
	}

	/**
	 * Streams matching objects to the listener. The error key is the DOMAIN_ID entry, cast to
	 * Long, so it must be stored as a Long in the Properties or the cast throws
	 * ClassCastException.
	 */
	public static void getObjects(Properties domainDetails, String distinguishedName,ArrayList attributeList,String searchString, NativeListener listener) throws Exception{
		NativeError errHdlr = new NativeError();
		GetObjects(domainDetails,CommonUtil.escapeDN(distinguishedName), attributeList, searchString, listener, errHdlr);
		Long domainId = (Long)domainDetails.get("DOMAIN_ID");
		handleError(errHdlr, domainId);
	}

	/**
	 * Returns the native list, or null if anything throws. Errors recorded in the NativeError are
	 * not checked.
	 */
	public static ArrayList getObjectsWithOutListener(Properties domainDetails, String distinguishedName,ArrayList attributeList,String searchString) {
		ArrayList list = null;
		try{
			NativeError errHdlr = new NativeError();
			list = GetObjectsWithOutListener(domainDetails,CommonUtil.escapeDN(distinguishedName), attributeList, searchString, errHdlr);
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns the native registry list, or null if the call throws; the local NativeError is not
	 * passed to the native method.
	 */
	public static ArrayList getAgentRegistry(String serverName, String userName, String password,String srcAgentRegistryDir,String domainName){
		ArrayList list = null;
		try{
			NativeError errHdlr = new NativeError();
			list = GetAgentRegistry(serverName,userName,password,srcAgentRegistryDir,domainName);

		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns null rather than false when the native call throws, so callers must tell null apart
	 * from a false result.
	 */
	public static Boolean setUSBStatusRegistry(String serverName, String userName, String password,String blockedStatus,String domainName){
		Boolean regEditStatus = null;
		try{
			regEditStatus = SetUSBStatusRegistry(serverName,userName,password,blockedStatus,domainName);
		}catch(Exception e){
			e.printStackTrace();
		}
		return regEditStatus;
	}

	/**
	 * Searches from the DEFAULT_NAMING_CONTEXT property of the source's credentials. Any failure,
	 * including credential lookup, is printed and null is returned.
	 */
	public static ArrayList getDomainObjectProps(Long domainId, ArrayList attributeList,String searchString){
		ArrayList list = null;
		try{
			Properties domainDetails = getDomainDetails(domainId, 1L);
			String distinguishedName = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
			NativeError errHdlr = new NativeError();
			list = GetObjectsWithOutListener(domainDetails,CommonUtil.escapeDN(distinguishedName), attributeList, searchString, errHdlr);
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Same search as the Long overload, but uses the credential Properties the caller supplies.
	 */
	public static ArrayList getDomainObjectProps(Properties domainDetails, ArrayList attributeList, String searchString){
		ArrayList list = null;
		try{
			String distinguishedName = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
			NativeError errHdlr = new NativeError();
			list = GetObjectsWithOutListener(domainDetails, CommonUtil.escapeDN(distinguishedName), attributeList, searchString, errHdlr);
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}

	private static native void GetObjects(Properties domainDetails, String distinguishedName,ArrayList attributeList,String searchString, NativeListener listener, NativeError errHdlr);

	private static native ArrayList GetObjectsWithOutListener(Properties domainDetails, String distinguishedName,ArrayList attributeList,String searchString, NativeError errHdlr);

	private static native void GetGroupBasedUsers(Properties domainDetails, String distinguishedName,String grpdName,ArrayList attributeList,NativeListener listener, NativeError errHdlr);

	private static native void GetAllGroups(Properties domainDetails, String distinguishedName,ArrayList attributeList,NativeListener listener, NativeError errHdlr);

	private static native void GetUsers(Properties domainDetails, String distinguishedName,ArrayList attributeList,NativeListener listener, NativeError errHdlr);

	private static native ArrayList GetGroups(Properties domainDetails, ArrayList attrB, NativeError errHdlr);

	private static native void GetAllComputers(Properties domainDetails,String distinguishedName, ArrayList attrB, NativeListener listener, NativeError errHdlr);

	private static native void GetAllOUs(Properties domainDetails, String distinguishedName, ArrayList attrB,NativeListener listener, NativeError errHdlr);

	private static native void GetFilesAndFolders(Properties domainDetails, String directoryPath,String directoryLocalPath,String fileCreatedTime,long updateCount,ArrayList attributeList, NativeListener listener, NativeError errHdlr);

	private static native ArrayList GetFolderPermissions(Properties domainDetails, String directoryPath,String directoryLocalPath,boolean recursive,NativeError errHdlr);

	private static native String GetValidDcName(Properties domainDetails, NativeError errHdlr);

	//WMI
	public static native ArrayList GetWindowsDirectory(String serverName,String domainName, String user, String pass, String winPropertyName[],String query,Hashtable retHash,int ptType,int isGPO, String array2D[][],int hashKey[][], NativeError error);

	/**
	 * Getting the DC name for a particular domain.
	 */
	public static String getValidDcName(Properties domainDetails){
		// Returns the native domain controller name, or null if the call throws. The NativeError
		// is not checked.
		String dcName = null;
		try {
			NativeError error = new NativeError();
			dcName = GetValidDcName(domainDetails,error);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dcName;
	}

	/**
	 * Used to get the WMI Entries
	 */
	public static ArrayList getWindowsDirectory(String serverName, String domainName, String userName, String password, String[] prop, String query, Hashtable retHash, int ptType, int isGPO) throws Exception {
		// Sends null for both two-dimensional array arguments of the native WMI call. Elapsed time
		// is logged in whole seconds by integer division, so 2500 ms logs as "2.".
		NativeError errHdlr = new NativeError();
		long x=System.currentTimeMillis();
		ArrayList winProp = GetWindowsDirectory(serverName, domainName, userName, password, prop, query, retHash, ptType, isGPO, null, null, errHdlr);
		long y=System.currentTimeMillis();
		nativeLogger.log(Level.INFO,"Time Taken by["+serverName+"] WMI Mode----> " + (y-x)/1000+".");

		nativeLogger.log(Level.INFO,"WMI ERROR -> "+errHdlr);
		// Errors are keyed by the server name, so only a SEVERE entry recorded under that name
		// causes an exception after the result was fetched.
		handleError(errHdlr, serverName);
		return winProp;
	}

	/**
	 * To handle the error message and Exceptions
	 */
	private static void handleError(NativeError errHdlr, Object objectName) throws Exception {
		// Throws a plain Exception carrying the recorded message only when the severity under
		// objectName equals "SEVERE" and a message exists. Other severities, a missing entry or a
		// null message return silently.
		nativeLogger.log(Level.FINE,"NativeLogger ErrorHandler -> "+errHdlr);
		String errorSeverity = errHdlr.getSeverityLevel(objectName);
		if ((errorSeverity != null) && (errorSeverity.equals("SEVERE"))) {
			nativeLogger.log(Level.FINE,"ObjectName -> "+objectName);
			String message = errHdlr.getErrorMessage(objectName);
			nativeLogger.log(Level.FINE,"Message -> "+message);
			if (message != null)
				throw new Exception(message);
		}
	}

	/**
	 * The search base comes from DomainDetailsAPI.getUserDistinguishedName for the domain and is
	 * escaped before the native call. Users stream to the listener, then errors keyed by domain id
	 * are checked.
	 */
	public static void getUsers(Long domainId, Long loginId, ArrayList attrB,NativeListener listener)throws Exception {
		NativeError errHdlr = new NativeError();
		GetUsers(getDomainDetails(domainId, loginId), CommonUtil.escapeDN(DomainDetailsAPI.getUserDistinguishedName(domainId)), attrB,listener, errHdlr);
		handleError(errHdlr, domainId);
	}

	/**
	 * Returns the native group list only if no SEVERE error is recorded under the domain id.
	 */
	public static ArrayList getGroups(Long domainId, Long loginId, ArrayList attrB) throws Exception {
		NativeError errHdlr = new NativeError();
		ArrayList list = GetGroups(getDomainDetails(domainId, loginId), attrB, errHdlr);
		handleError(errHdlr, domainId);
		return list;
	}

	/**
	 * Streams computers from the escaped user distinguished name base to the listener, then checks
	 * errors keyed by the source id.
	 */
	public static void getAllComputers(Long sourceID, Long loginId, ArrayList attrB,NativeListener listener)throws Exception {
		NativeError errHdlr = new NativeError();
		GetAllComputers(getDomainDetails(sourceID, loginId),CommonUtil.escapeDN(DomainDetailsAPI.getUserDistinguishedName(sourceID)), attrB, listener, errHdlr);
		handleError(errHdlr, sourceID);
	}

	/**
	 * Same pattern as getAllComputers, for organizational units.
	 */
	public static void getAllOUs(Long sourceID, Long loginId, ArrayList attrB,NativeListener listener)throws Exception {
		NativeError errHdlr = new NativeError();
		GetAllOUs(getDomainDetails(sourceID, loginId),CommonUtil.escapeDN(DomainDetailsAPI.getUserDistinguishedName(sourceID)), attrB, listener, errHdlr);
		handleError(errHdlr, sourceID);
	}

	/**
	 * lastFileCreatedTime is sent as its string form, so a null value throws NullPointerException
	 * before the native call.
	 */
	public static void getFilesAndFolders(Long domainId, String directoryPath, String directoryLocalPath,Long lastFileCreatedTime,long updateCount, Long loginId,ArrayList attributeList, NativeListener listener) throws Exception {
		NativeError errHdlr = new NativeError();
		GetFilesAndFolders(getDomainDetails(domainId, loginId),directoryPath, directoryLocalPath, lastFileCreatedTime.toString(), updateCount, attributeList, listener, errHdlr);
		handleError(errHdlr, domainId);
	}

	/**
	 * Passes the three trailing arguments to GetFolderPermissions in the order received and
	 * returns its list without checking the NativeError.
	 */
	public static ArrayList getFolderPermissions(Long domainId, String machineName,String folderPath, boolean isImpersonationNeeded) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainId, Long.valueOf(1L));
		return GetFolderPermissions(domainDetails,machineName, folderPath, isImpersonationNeeded, errHdlr);
	}

	private static native void GetObjectsWithSid(Properties domainDetails,String sid, ArrayList attributeList,String objectCategory, NativeListener listener, NativeError errHdlr);

	/**
	 * Builds the filter by plain concatenation: objectClass "user" becomes
	 * "(objectcategory=user)". The NativeError is not checked afterwards.
	 */
	public static void getObjectsWithSid(Long sourceID, String sid, String objectClass,ArrayList attributeList, NativeListener listener) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(sourceID, Long.valueOf(1L));
		GetObjectsWithSid(domainDetails, sid, attributeList, "(objectcategory=" + objectClass + ")", listener, errHdlr);
	}

	private static native void GetInactiveUsers(Properties domainDetails,String distinguishedName, Long interval,ArrayList attributeList, NativeListener listener,NativeError errHdlr);

	private static native boolean CheckServerStatus(Properties domainDetails,NativeError errHdlr);

	/**
	 * Starts at true, so a failure while resolving credentials or calling the native check reports
	 * the server as running.
	 */
	public static boolean checkServerStatus(Long sourceID,Long loginId){
		NativeError errHdlr = new NativeError();
		boolean serverRunning = true;
		try{
			serverRunning = CheckServerStatus(getDomainDetails(sourceID, loginId),errHdlr);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return serverRunning;
	}
	
	/**
	 * Same default-to-true rule as checkServerStatus, with credentials resolved from the JSON
	 * SOURCE_ID.
	 */
	public static boolean checkWorkgroupServerStatus(JSONObject serverData,Long loginId){
		NativeError errHdlr = new NativeError();
		boolean serverRunning = true;

		try{
			serverRunning = CheckServerStatus(getServerDetails(serverData, loginId),errHdlr);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return serverRunning;
	}

	private static native Properties GetPermissions(Properties domainDetails,String fileName, String userName, NativeError errHdlr);

	/**
	 * The group's distinguished name is escaped but grpdName is passed as given. Errors are
	 * checked under the source id.
	 */
	public static void getGroupBasedUsers(Long sourceID,Long loginId, String distinguishedName,String grpdName, ArrayList attrB, NativeListener listener) throws Exception {
		NativeError errHdlr = new NativeError();
		GetGroupBasedUsers(getDomainDetails(sourceID, loginId),CommonUtil.escapeDN(distinguishedName), grpdName, attrB, listener, errHdlr);
		handleError(errHdlr, sourceID);
	}

	/**
	 * Streams every group found under the escaped user distinguished name base, then checks errors
	 * keyed by the source id.
	 */
	public static void getAllGroups(Long sourceID, Long loginId, ArrayList attributeList, NativeListener listener)throws Exception {
		NativeError errHdlr = new NativeError();
		GetAllGroups(getDomainDetails(sourceID, loginId),CommonUtil.escapeDN(DomainDetailsAPI.getUserDistinguishedName(sourceID)),attributeList, listener, errHdlr);
		handleError(errHdlr, sourceID);
	}

	/**
	 * Returns the native permission Properties for the path and guid without checking the
	 * NativeError.
	 */
	public static Properties getPermissions(Long domainId, Long loginId,String adsPath, String guid) throws Exception {
		NativeError errHdlr = new NativeError();
		return GetPermissions(getDomainDetails(domainId, loginId), adsPath, guid, errHdlr);
	}

	/**
	 * Picks a WMI query by cluster class. Any class other than the three listed leaves the query
	 * empty. The request goes through getWindowsDirectory, so SEVERE errors keyed by clusterName
	 * are thrown.
	 */
	public static ArrayList getClusterInfo(Long sourceID,String clusterName, String clusterClass) throws Exception {
		String domainName = DomainDetailsAPI.getDomainNameFromSourceId(sourceID);
		StringBuilder wmiQuery = new StringBuilder();
		if (clusterClass.equals("MSCluster_Resource")) {
			wmiQuery.append("select * from MSCluster_Resource where Type='Network Name'");
		} else if (clusterClass.equals("MSCluster_Node")) {
			wmiQuery.append("Select * from MSCluster_Node");
		} else if (clusterClass.equals("MSCluster_Cluster")) {
			wmiQuery.append("select * from MSCluster_Cluster");
		}
		logger.log(Level.INFO,"Wmi Query for "+clusterClass+" of clusterName:"+clusterName+" is:"+wmiQuery);
		String userName = null;
		String passwd = null;
		logger.log(Level.INFO,"Inside setting username details..");

		DspSource source = DspSourceManager.getInstance().getSource(sourceID);
		Properties credentialsMap = source.getCredentialAsProp();

		// Credentials are sent when IS_AUTHENTICATION_REQUIRED is absent or equals "true" in any
		// case. Any other value sends null user name and password to the WMI call.
		if (!credentialsMap.containsKey("IS_AUTHENTICATION_REQUIRED") || credentialsMap.getProperty("IS_AUTHENTICATION_REQUIRED").equalsIgnoreCase("true")) {	
			userName = credentialsMap.getProperty("USER_DISTINGUISHED_NAME");
			passwd 	 = credentialsMap.getProperty("PASSWORD");
		}

		String prop[] = { "Name", "Description", "PrivateProperties" };
		ArrayList<HashMap> clusterDetails = ADHandler.getWindowsDirectory(clusterName, domainName, userName, passwd, prop,wmiQuery.toString(),null, 0, 0);
		logger.log(Level.INFO,"WMI Return :"+clusterDetails);

		return clusterDetails;

	}

	/**
	 * Resolves credentials twice, once for the query and once for the error key, which is the
	 * DOMAIN_NAME value. interval is passed to the native side as given.
	 */
	public static void getInActiveUsers(Long domainID,Long loginId,Long time,ArrayList attributeList,NativeListener listener)throws Exception{
		NativeError errHdlr = new NativeError();
		GetInactiveUsers(getDomainDetails(domainID, loginId), CommonUtil.escapeDN(DomainDetailsAPI.getUserDistinguishedName(domainID)), time, attributeList, listener, errHdlr);
		handleError(errHdlr, getDomainDetails(domainID, loginId).get("DOMAIN_NAME"));
	}

	/**
	 * Runs the Impersonatable's action under its source's credentials through native code. Errors
	 * are not checked; impersonateAndCalldoActionWithReturnValue reports them instead.
	 */
	public static void impersonateAndCalldoAction(Impersonatable impersonatable) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(impersonatable.getSourceId(), Long.valueOf(1L));
		ImpersonateAndCallDoAction(domainDetails,impersonatable,errHdlr);
	}

	/**
	 * Returns the native reparse-point answer for the location using the domain's credentials,
	 * without checking errors.
	 */
	public static boolean isReparsePoint(String location, Long domainID) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainID, Long.valueOf(1L));
		return IsReparsePoint(domainDetails, errHdlr, location);
	}

	/**
	 * Same lookup as isReparsePoint through the native variant without impersonation.
	 */
	public static boolean isReparsePointWithoutImpersnation(String location, Long domainID) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainID, Long.valueOf(1L));
		return IsReparsePointWithoutImpersnation(domainDetails, errHdlr, location);
	}

	/**
	 * Any non-null error table, even an empty one, sets errOccured to TRUE. Entries join as
	 * "key:message" for the first and ", key : message" after, so keys A and B give "A:m1, B : m2"
	 * in the Hashtable's iteration order.
	 */
	public static HashMap impersonateAndCalldoActionWithReturnValue(Impersonatable impersonatable ) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(impersonatable.getSourceId(), Long.valueOf(1L));
		ImpersonateAndCallDoAction(domainDetails,impersonatable,errHdlr);
		HashMap err = new HashMap();
		if (errHdlr.getErrors() != null) {
			Hashtable error=errHdlr.getErrors();
			String errMessage="";
			Set<String> keys = error.keySet();
			for (String key : keys) {
				if (errMessage.equals("")) {
					errMessage = key + ":" + errHdlr.getErrorMessage(key);
				} else {
					errMessage = errMessage + ", " + key + " : " + errHdlr.getErrorMessage(key);
				}
			}
			err.put("error", errMessage);
			err.put("errOccured",Boolean.TRUE);
			return err;
		}
		err.put("errOccured",Boolean.FALSE);
		return err;
	}

	/**
	 * Calls DeleteFolder repeatedly until its "isCompleted" string parses as true. Any value other
	 * than "true" in any case counts as incomplete. Each incomplete pass adds its deletedFile and
	 * deletedFolder counts, triggers a scan and forces impersonation on. Passes of 10/2 then 3/1
	 * return 13 files and 3 folders.
	 */
	public static Hashtable deleteFolders(String dir, String serverName, Long serverId, Long sourceID, boolean needImpersonation, JSONObject scanObj) throws Exception {
		NativeError errHdlr = new NativeError();
		Boolean isCompleted = false;
		Properties domainDetails = getDomainDetails(sourceID, Long.valueOf(1L));
		Hashtable status = null;
		int deletedFile = 0;
		int deletedFolder= 0;
		while(!isCompleted){
			Properties inputObj = new Properties();
			// The input Properties are rebuilt on every pass, so the needImpersonation value
			// changed after a scan reaches the next DeleteFolder call. The same NativeError goes
			// into each pass.
			inputObj.put("needImpersonation",needImpersonation);
			inputObj.put("domainDetails", domainDetails);
			inputObj.put("serverName",serverName);
			inputObj.put("dir", dir);
			inputObj.put("errHdlr", errHdlr);
			status = DeleteFolder(inputObj);
			isCompleted = Boolean.parseBoolean((String)status.get("isCompleted"));
			if(!isCompleted){
				deletedFile+= (Integer)status.get("deletedFile");
				deletedFolder += (Integer)status.get("deletedFolder");
				try{
					// A failing scan is printed and the loop still continues with the next
					// DeleteFolder pass.
					TriggerScan.triggerScan(scanObj, false);
					needImpersonation = true;

				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		// The completing pass's counts are added here, because the loop adds counts only for
		// incomplete passes, and the totals overwrite that pass's own entries in the returned
		// status.
		deletedFile+= (Integer)status.get("deletedFile");
		deletedFolder += (Integer)status.get("deletedFolder");
		status.put("deletedFile", deletedFile);
		status.put("deletedFolder", deletedFolder);
		return status;
	}

	/**
	 * Returns the native status table unchanged. No NativeError is involved.
	 */
	public static Hashtable deleteFiles(ArrayList<String> fileList, String serverName) {
		Hashtable status = DeleteFileList(fileList, serverName);
		return status;
	}

	/**
	 * Moves the file under the domain's credentials and builds the result from the NativeError via
	 * moveOrDeleteResponseHandler.
	 */
	public static HashMap impersonateAndMove(Long domainId, String srcPath, String destPath) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainId, Long.valueOf(1L));
		ImpersonateAndMoveFile(domainDetails,errHdlr,srcPath, destPath);
		return moveOrDeleteResponseHandler(errHdlr,srcPath,domainDetails.getProperty("DOMAIN_NAME"));
	}

	/**
	 * Deletes the file under the domain's credentials and reports through
	 * moveOrDeleteResponseHandler with the same key rules as impersonateAndMove.
	 */
	public static HashMap impersonateAndDelete(Long domainId, String srcPath) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainId, Long.valueOf(1L));
		ImpersonateAndDeleteFile(domainDetails,errHdlr,srcPath);
		return moveOrDeleteResponseHandler(errHdlr,srcPath,domainDetails.getProperty("DOMAIN_NAME"));
	}

	/**
	 * Looks up error entries under the path first and then under the domain name, and reads only
	 * the first entry. ERROR_CODE "0", after trimming, gives errorOccurred FALSE and any other
	 * code gives TRUE. An empty first entry yields an empty map.
	 */
	private static HashMap moveOrDeleteResponseHandler(NativeError errHdlr, String key, String domainName) {
		HashMap result = new HashMap();
		ArrayList<Hashtable> errorData = (ArrayList)errHdlr.getErrors().get(key);
		if(errorData == null){
			errorData = (ArrayList)errHdlr.getErrors().get(domainName);
		}
		Hashtable errorList = errorData.get(0);
		if(errorList != null && !errorList.isEmpty()){
			String errorCode = (String)errorList.get("ERROR_CODE");
			if(!errorCode.trim().equals("0")){
				result.put("errorOccurred", Boolean.TRUE);
			}else {
				result.put("errorOccurred", Boolean.FALSE);
			}
			result.put("errorCode", errorCode);
			result.put("errorMessage", (String)errorList.get("ERROR_MESSAGE"));
		}
		return result;
	}

}
