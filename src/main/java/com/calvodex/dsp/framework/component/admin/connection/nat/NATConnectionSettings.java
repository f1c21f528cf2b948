/*
 * Checks and stores NAT server settings through one lazily created shared instance.
 * testNATSettings asks the given host and port for the status path and maps the reply, or any
 * exception, to a localized message. saveNATSettings replaces the NatServer and NatPort rows in
 * DspSecureServerParams. Both methods return a map whose ERROR entry is a Boolean and whose
 * MESSAGE entry is text; they start with the success values, overwrite them on failure, and catch
 * every exception rather than throwing to the caller.
 */
package com.calvodex.dsp.framework.component.admin.connection.nat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.component.admin.connection.ConnectionConstants;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerConnectionSettings;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerConnectionUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class NATConnectionSettings {

	private static final Logger LOGGER = Logger.getLogger("AdminLogger");
	/**
	 * volatile makes the double-checked creation in getInstance publish a fully built object to
	 * other threads.
	 */
	private static volatile NATConnectionSettings instance = null;

	/**
	 * The second null check inside the lock stops two threads that both saw null from creating two
	 * instances.
	 */
	public static NATConnectionSettings getInstance() {
		if (instance == null) {
			synchronized (NATConnectionSettings.class) {
				if (instance == null) {
					instance = new NATConnectionSettings();
				}
			}
		}
		return instance;
	}
	
	public HashMap<Object, Object> testNATSettings(JSONObject jsonData) {
		AdapterI18NBase rb = I18NUtils.getInstance();
		HashMap testNAT_dataMap = new HashMap();
		// Success values are set first, so only the failure paths need to write to the map.
		testNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.FALSE);
		testNAT_dataMap.put(ConnectionConstants.MESSAGE, rb.getString("fap.admin.nat.connection_success"));
		// The catches below run from specific IOException subclasses to IOException and then to
		// Exception; this order is required, since a subclass catch placed after its superclass
		// would not compile.
		try{
			String natPort = jsonData.getString(ConnectionConstants.NATPORT) ;
			String natServer = jsonData.getString(ConnectionConstants.NATSERVER);
			String serverAccessURL = ConnectionConstants.CHECKNATSTATUSURL;
			// The last argument is passed as null; this call may throw any of the exceptions
			// caught below.
			String runningStatus = SecureServerConnectionSettings.getResponseFromServer(natServer,natPort,serverAccessURL,null);
			// A null status would throw NullPointerException here, which the final catch maps to
			// connection_failed.
			if(!runningStatus.equalsIgnoreCase(ConnectionConstants.NATSERVER_RUNNING)){
				testNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
				testNAT_dataMap.put(ConnectionConstants.MESSAGE,  rb.getString("fap.admin.nat.connection_failed"));
			}
		}
		catch (MalformedURLException e) {
			LOGGER.log(Level.SEVERE, "Exception while test NAT Settings Invalid URL: : ", e);
			testNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
			testNAT_dataMap.put(ConnectionConstants.MESSAGE,  rb.getString("fap.admin.nat.MalformedURLException"));
		}
		catch (UnknownHostException e) {
			LOGGER.log(Level.SEVERE, "Exception while test NAT Settings Unknown Host:: ", e);
			testNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
			testNAT_dataMap.put(ConnectionConstants.MESSAGE,  rb.getString("fap.admin.nat.UnknownHostException"));
		}
		catch (ProtocolException e) {
			LOGGER.log(Level.SEVERE, "Exception while test NAT Settings ProtocolException Error:: ", e);
			testNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
			testNAT_dataMap.put(ConnectionConstants.MESSAGE,  rb.getString("fap.admin.nat.ProtocolException"));
		}
		catch (SSLHandshakeException e) {
			LOGGER.log(Level.SEVERE, "Exception while test NAT Settings SSL Handshake Error:: ", e);
			testNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
			testNAT_dataMap.put(ConnectionConstants.MESSAGE,  rb.getString("fap.admin.nat.SSLHandshakeException"));
		}
		catch (ConnectException e) {
			LOGGER.log(Level.SEVERE, "Exception while test NAT Settings Connection Error:: ", e);
			testNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
			testNAT_dataMap.put(ConnectionConstants.MESSAGE,  rb.getString("fap.admin.nat.ConnectException"));
		}
		catch (SocketTimeoutException e) {
			LOGGER.log(Level.SEVERE, "Exception while test NAT Settings Socket Timeout Error:: ", e);
			testNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
			testNAT_dataMap.put(ConnectionConstants.MESSAGE,  rb.getString("fap.admin.nat.SocketTimeoutException"));
		}
		catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception while test NAT Settings IOException:: ", e);
			testNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
			testNAT_dataMap.put(ConnectionConstants.MESSAGE,  rb.getString("fap.admin.nat.IOException"));
		}
		catch (Exception e) {
			// Anything not caught above, including errors from missing JSON keys, gets the generic
			// connection_failed message.
			LOGGER.log(Level.SEVERE, "Exception while test NAT Settings : ", e);
			testNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
			testNAT_dataMap.put(ConnectionConstants.MESSAGE,  rb.getString("fap.admin.nat.connection_failed"));
		}
		return testNAT_dataMap;
	}
	
	/**
	 * On success the message reports the settings as configured, or as removed when isnatSaved
	 * returns false after the write.
	 */
	public HashMap<Object, Object> saveNATSettings(JSONObject jsonData) {
		HashMap<Object, Object> saveNAT_dataMap = new HashMap<Object, Object>();
		AdapterI18NBase rb = I18NUtils.getInstance();
		saveNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.FALSE);
		saveNAT_dataMap.put(ConnectionConstants.MESSAGE, rb.getString("fap.Admin.Successfully_Configured_NAT_Settings"));
		try {
			// Deletes the old rows and may write new ones.
			handleNatServerPort(jsonData);
			if(!SecureServerConnectionUtil.isnatSaved()) {
				saveNAT_dataMap.put(ConnectionConstants.MESSAGE, rb.getString("fap.Admin.Successfully_Removed_NAT_Settings"));
			}
		} catch (Exception ex) {
			saveNAT_dataMap.put(ConnectionConstants.ERROR, ConnectionConstants.TRUE);
			saveNAT_dataMap.put(ConnectionConstants.MESSAGE, ex.getMessage());
			LOGGER.log(Level.WARNING, "Exception while setting the NAT SERVER or PORT for proxy Config", ex);
		}
		return saveNAT_dataMap;
	}

	/**
	 * Deletes both parameter rows first and then adds new ones only when the JSON holds both keys,
	 * so a request missing either key clears the NAT settings.
	 */
	private void handleNatServerPort(JSONObject jsonData) throws Exception {
		Criteria inetCriteria = new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), ConnectionConstants.NATSERVER, 0);
		CommonUtil.getPersistence().delete(inetCriteria);
		Criteria inPortCriteria = new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), ConnectionConstants.NATPORT, 0);
		CommonUtil.getPersistence().delete(inPortCriteria);
		if (jsonData.has(ConnectionConstants.NATSERVER) && jsonData.has(ConnectionConstants.NATPORT)) {
			// optString returns the value as text, so a numeric NatPort is stored as its string
			// form.
			String natServer = jsonData.optString(ConnectionConstants.NATSERVER);
			String natPort = jsonData.optString(ConnectionConstants.NATPORT);
			// Both rows go into one data object and are added with a single call.
			DataObject inetDO = new WritableDataObject();
			Row inServerRow = new Row("DspSecureServerParams");
			inServerRow.set("PARAM_NAME", ConnectionConstants.NATSERVER);
			inServerRow.set("PARAM_VALUE", natServer);
			inetDO.addRow(inServerRow);
			Row inPortRow = new Row("DspSecureServerParams");
			inPortRow.set("PARAM_NAME", ConnectionConstants.NATPORT);
			inPortRow.set("PARAM_VALUE", natPort);
			inetDO.addRow(inPortRow);
			CommonUtil.getPersistence().add(inetDO);
		}
	}

}
