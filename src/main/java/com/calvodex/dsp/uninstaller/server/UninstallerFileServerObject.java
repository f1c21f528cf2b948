/*
 * Holds the name and login details of one file server and passes them to UninstallerManager to
 * remove its agent. The constructor takes a merged column map and copies the server id and name.
 * When the map has a non-null DOMAIN_ID, it fetches user name, password and domain from the domain
 * cache. Otherwise it fetches them from the workgroup cache by FILE_SERVER_ID.
 */
package com.calvodex.dsp.uninstaller.server;

import com.calvodex.dsp.uninstaller.constants.UninstallerConstants;
import com.calvodex.dsp.uninstaller.uninstallagent.UninstallerManager;

import java.util.HashMap;
import java.util.logging.Logger;

public class UninstallerFileServerObject {
	private static Logger logger = Logger.getLogger(UninstallerFileServerObject.class.getName());
	private Long serverId= null;
	private String serverName=null;
	private String userName=null;
	private String domainName=null;
	/**
	 * Holds the PASSWORD value from the credential map.
	 */
	private String key=null;
	
	public UninstallerFileServerObject(HashMap<String, Object> dataMap) {
		
		// A null map leaves every field null.
		if(dataMap!=null) {
			setServerId((Long)dataMap.get(UninstallerConstants.FILE_SERVER_ID));
			setServerName((String)dataMap.get(UninstallerConstants.SERVER_NAME));
			
			setDomainCredDetails(dataMap);
			
		}
	}

	private void setDomainCredDetails(HashMap<String, Object> dataMap) {
		HashMap<String, Object> domainDetail = null; 
		UninstallerWorkGroupObject wObj = null; 
		UninstallerDomainObject dobj = null; 		
		// A DOMAIN_ID key with a null value counts as no domain and takes the workgroup branch.
		if(dataMap.containsKey(UninstallerConstants.DOMAIN_ID) && dataMap.get(UninstallerConstants.DOMAIN_ID)!=null) {
			dobj = UninstallerDomainObject.getInstance();
			domainDetail = dobj.getDomainDetails((Long)dataMap.get(UninstallerConstants.DOMAIN_ID));
			// An id missing from the cache leaves user name, key and domain name null.
			if(domainDetail!=null) {
				setUserName((String)domainDetail.get(UninstallerConstants.USER_NAME));
				setKey((String)domainDetail.get(UninstallerConstants.PASSWORD));
				setDomainName((String)domainDetail.get(UninstallerConstants.DOMAIN_NAME));
			}
		}else {
			
			wObj = UninstallerWorkGroupObject.getInstance();
			// Workgroup details are looked up with this server's FILE_SERVER_ID.
			domainDetail = wObj.getServerDetails((Long)dataMap.get(UninstallerConstants.FILE_SERVER_ID));
			if(domainDetail!=null) {
				setUserName((String)domainDetail.get(UninstallerConstants.USER_NAME));
				setKey((String)domainDetail.get(UninstallerConstants.PASSWORD));
				// In this branch the workgroup entry's SERVER_NAME fills domainName.
				setDomainName((String)domainDetail.get(UninstallerConstants.SERVER_NAME));
			}
		}
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public void unInstallAgent() {
		// Packs the four values under the UninstallerConstants keys, and any field still null is
		// passed on as a null value.
		HashMap<String,Object> dataMap = new HashMap<String, Object>();
		dataMap.put(UninstallerConstants.USER_NAME, getUserName());
		dataMap.put(UninstallerConstants.PASSWORD, getKey());
		dataMap.put(UninstallerConstants.SERVER_NAME, getServerName());
		dataMap.put(UninstallerConstants.DOMAIN_NAME, getDomainName());
		
		UninstallerManager.getInstance().execute(dataMap);
		
	}

}
