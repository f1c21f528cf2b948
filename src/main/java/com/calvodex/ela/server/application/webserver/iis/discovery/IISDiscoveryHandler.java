/*
 * Runs IIS site discovery for one device and turns the outcome into a BaseStatusCode. The static
 * discoverSites clears the device's earlier discovery rows, resolves a user name and password,
 * then tries the native handler for HTTP (type 1) and FTP (type 2) sites. When both native passes
 * fail, a remote registry status either picks an error code or leads to registering the server. A
 * JDK-based handler, feeding an IISDiscoveryListener, then repeats whichever site types the native
 * passes missed. Instances only forward requests to the shared IISDiscoveryManager singleton.
 */
package com.calvodex.ela.server.application.webserver.iis.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.server.application.webserver.iis.constants.IISApplicationConstants;
import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;
import com.calvodex.itsf.common.credential.BaseCredentialHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IISDiscoveryHandler {
	
    public static final Logger LOGGER = Logger.getLogger(IISDiscoveryHandler.class.getName());
    
    /**
     * Shared by all instances and set by the first constructor call; it starts null, so
     * addToDiscoveryQueue depends on a constructor having run.
     */
    public static IISDiscoveryManager iisDiscoveryManager = null;
    
    public IISDiscoveryHandler() throws IllegalAccessException {
        if (iisDiscoveryManager==null) {
            iisDiscoveryManager = IISDiscoveryManager.getInstance();
        }
    }
    
    /**
     * Passes the request unchanged to the shared manager.
     */
    public void addToDiscoveryQueue(final JSONObject requestJsonObject) throws Exception {
        iisDiscoveryManager.discoverSites(requestJsonObject);
    }
    
    /**
     * Most outcomes are returned rather than thrown: a BaseStatusCode raised during discovery is
     * caught and returned, other exceptions become 7683, and 0 means at least one site is stored
     * for the server.
     */
    public static BaseStatusCode discoverSites(JSONObject requestJsonObject) throws DataAccessException, JSONException {
    	boolean isDefaultAuthentication=requestJsonObject.getBoolean("IS_DEFAULT_AUTHENTICATION");
    	String userName=null,password=null,domain=null;
		Long serverID;
		String deviceName = requestJsonObject.optString("DEVICE_NAME");
		serverID = IISUtil.getServerID(deviceName);
		// -1 is the not-found value from getServerID; a known server's ELADiscoveredIISServers
		// rows are removed so that results from an earlier run are not kept.
		if(serverID!=-1L) {
			final Criteria delCriteria = new Criteria(Column.getColumn("ELADiscoveredIISServers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			DBUtil.deleteExistingRows("ELADiscoveredIISServers", delCriteria);
		}
		Long deviceID = DeviceUtil.getDeviceID(deviceName);
		// Explicit credentials come from the request itself; a missing domain falls back to the
		// device name so the user name still gets a prefix below.
		if(!isDefaultAuthentication) {
			BaseCredentialHandler hostCredentialHandler = BaseCredentialHandler.getCredentialHandler();
			HostCredential credential=(HostCredential)hostCredentialHandler.getCustomCredential(requestJsonObject);
			credential.resolveDomainAndUserName();
			userName=credential.getUserName();
			password=credential.getPassword();
			domain=credential.getDomain();
			domain = (domain==null)?deviceName:domain;
		}
		else {
	    	// Default authentication tries three sources in turn: the credential stored for the
	    	// configured webserver, then the device's own credential, then the credential of the
	    	// device's domain from ELANetworkNodeInfo.
	    	if(requestJsonObject.has("WEBSERVER_ID")) {
				Long confWebServerId   = requestJsonObject.getLong("WEBSERVER_ID");
				final Criteria credCriteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), confWebServerId, QueryConstants.EQUAL);
				final DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get("WebServerConfiguration", credCriteria);
				final Row row = dataObject.getRow("WebServerConfiguration");
				Long credentialId = (Long) row.get("CREDENTIAL_ID");
				HostCredential credential = IISUtil.getCredential(credentialId,deviceID);
				if(credential!=null) {
					userName  =credential.getUserName();
					password = credential.getPassword();
					domain = credential.getDomain();
				}
		    }
	    	if(deviceID!=null && userName==null) {
    			HostCredential credential=HostCredentialHandler.getDeviceCredential(deviceID);
    			if(credential==null || credential.getUserName()==null) {
    				Long domainId = (Long)DeviceUtil.getDeviceDetailsDO(deviceName).getFirstValue("ELANetworkNodeInfo","DOMAIN_ID");
    				credential = HostCredentialHandler.getCredentialFromDomainID(domainId);	    				
    				userName  = credential.getUserName();
					password = credential.getPassword();
					domain = credential.getDomain();
    			}
    			else {
    				userName=credential.getUserName();
					password=credential.getPassword();
					domain=credential.getDomain();
    			}
    			// If no source yields a user name, the run ends with 7426, the same code used for
    			// access denied.
    			if(userName==null) {
					return BaseStatusCode.getBaseStatusCode(7426);
				}
	    	}
		}
        // A resolved user name switches the registry query to explicit authentication. An
        // unqualified name gets a prefix: user admin with domain CORP becomes CORP\admin, and with
        // no domain on device WEB01 it becomes WEB01\admin.
        if(userName!=null) {
        	isDefaultAuthentication = false;
        	if(!userName.contains("\\")) {
	        if(domain!=null && !domain.isEmpty()) {
	            userName = domain+"\\"+userName;
	        }else if(deviceName!=null) { 
	            userName = deviceName+"\\"+userName;
	        }
        }
        	
		}
    	BaseStatusCode b;
        try {
        	NativeIISDiscoveryHandler nativeHandler = new NativeIISDiscoveryHandler(deviceName,userName,password);
        	boolean httpSite = nativeHandler.discoverSites(1, null);
        	// FTP discovery always runs; when the HTTP pass succeeded it is given TABLE_UPDATED
        	// instead of null.
        	boolean ftpSite = !httpSite ? nativeHandler.discoverSites(2, null) : nativeHandler.discoverSites(2, IISApplicationConstants.TABLE_UPDATED);
        	if(!httpSite && !ftpSite) {
	        	// The registry status is consulted only when neither native pass found sites,
	        	// either to pick an error code or to confirm that IIS is present.
	        	int retVal = getIISStatus(deviceName, userName, password,isDefaultAuthentication);
				// Case 5 registers the server and uses the returned server ID for the JDK pass;
				// every other outcome throws a status that the catch below returns.
				switch (retVal) {
					case 0: LOGGER.log(Level.INFO,"Access Denied");
						throw BaseStatusCode.getBaseStatusCode(7426);
					case 1: LOGGER.log(Level.INFO,"Sites cannot be discovered for "+deviceName+" Invalid Credentials");
						throw BaseStatusCode.getBaseStatusCode(Long.valueOf(16132L));
					case 2: LOGGER.log(Level.INFO,"IIS not installed in "+deviceName);
						throw BaseStatusCode.getBaseStatusCode(Long.valueOf(16133L));
					case 4:LOGGER.log(Level.INFO,"unable to connect registry : "+deviceName);
						if(!IISUtil.isConfigFileExists(deviceName, userName, password)) {
							throw BaseStatusCode.getBaseStatusCode(Long.valueOf(16137L));
						}
						// the configuration file is still reachable, so continue as if IIS was found
					case 5:
						LOGGER.log(Level.INFO,"IIS is running. Fetching site details..");
						if(!IISUtil.isConfigFileExists(deviceName,userName,password)) {
							throw BaseStatusCode.getBaseStatusCode(Long.valueOf(16129L));
						}
						serverID = IISUtil.addDiscoveredIISServer(deviceName);
						break;
					default: LOGGER.log(Level.INFO,"Unable to Query the Registry To check for IIS");
						throw BaseStatusCode.getBaseStatusCode(Long.valueOf(16134L));
				}
    		}else {
    			// At least one native pass succeeded, so the server is looked up rather than
    			// added.
    			serverID = IISUtil.getServerID(deviceName);
    		}
    		IISDiscoveryListener listener = new IISDiscoveryListener();
    		// The JDK pass needs a readable configuration file and only repeats the site types the
    		// native handler did not find; a failed repeat raises 16129.
    		if(IISUtil.isConfigFileExists(deviceName, userName, password)) {
        		JDKIISDiscoveryHandler jdkIISDiscoveryHandler;
        		try {
    				jdkIISDiscoveryHandler = new JDKIISDiscoveryHandler(deviceName, userName, password, listener);
    			}catch (Exception e) {
    				e.printStackTrace();
    				// A constructor failure returns 16146 for a known server and 7683 otherwise.
    				if(serverID>=0) {
    					return BaseStatusCode.getBaseStatusCode(Long.valueOf(16146L));
    				}
    				else {
    					return BaseStatusCode.getBaseStatusCode(7683);
    				}
				}
				if(!httpSite) {
					final boolean temp = jdkIISDiscoveryHandler.discoverSites(1,serverID);
	    			if(!temp) {
	        			throw BaseStatusCode.getBaseStatusCode(Long.valueOf(16129L));
	        		}
				}
				if(!ftpSite) {
					final boolean temp = jdkIISDiscoveryHandler.discoverSites(2,serverID);
	    			if(!temp) {
	        			throw BaseStatusCode.getBaseStatusCode(Long.valueOf(16129L));
	        		}
				}
    		}
    		// Success is judged by what is stored for the server, not by the pass results, so a
    		// run that stores nothing returns 16144.
    		if(IISUtil.getNumberOfDiscoveredSites(serverID) == 0) {
                b = BaseStatusCode.getBaseStatusCode(Long.valueOf(16144L));
            }else {
            	b = BaseStatusCode.getBaseStatusCode(0);
            }
            
        }catch (BaseStatusCode e) {
			e.printStackTrace();
			b = e;
		} catch (Exception e) {
			e.printStackTrace();
			b = BaseStatusCode.getBaseStatusCode(7683);
		}
        
        return b;
    }
    
    /**
     * Reads the IIS version value over the remote registry and returns only its QUERY_STATUS_CODE.
     * NumberUtils.toInt turns a missing or non-numeric code into 0, which the caller treats as
     * access denied.
     */
    private static int getIISStatus(String deviceName, String userName, String password,boolean isDefault) {
    	Properties registryVal = ELANativeHandler.queryRegistry(deviceName, userName, password, isDefault, "SOFTWARE\\Microsoft\\InetStp", "versionstring");
    	return NumberUtils.toInt(registryVal.getProperty("QUERY_STATUS_CODE"));
    }
}
