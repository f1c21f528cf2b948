/*
 * Receives directory objects during a scheduled domain discovery and creates a technician for each
 * account name not yet known in that domain. preDiscovery loads the disabled domain users for the
 * schedule run. addRow either adds a technician and records it against the run's history row, or
 * re-enables an existing one in that loaded data object. postDiscovery writes the data object back
 * when discovery succeeded.
 */
package com.calvodex.ela.server.common.config.technician;

import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.discovery.listener.ScheduleObjectDiscoveryListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianDiscoveryListener implements ScheduleObjectDiscoveryListener {
	private static final Logger LOGGER = Logger.getLogger(TechnicianDiscoveryListener.class.getName());

	/**
	 * Template for every new technician; null when no additional input was given, in which case no
	 * technician is created.
	 */
	private TechnicianProperties commonProperties = null;
	private JSONObject domainDetails = null;
	private Row historyInfo = null;
	
	/**
	 * Loaded in preDiscovery only when a history row exists; existing technicians are re-enabled
	 * in it only when it is non-null.
	 */
	private DataObject domainUserStatusDO = null; 

	public TechnicianDiscoveryListener(JSONObject domainDetails, JSONObject additionalInput, Row historyInfo) throws JSONException {
		this.domainDetails = domainDetails;
		this.historyInfo = historyInfo;
		if(additionalInput!=null) {
			// Directory technicians are never local, so the domain branch of TechnicianProperties
			// init applies.
			commonProperties = TechnicianProperties.getUserProperties(additionalInput, false);
		}
	}
	
	public TechnicianDiscoveryListener(JSONObject domainDetails, TechnicianProperties commonProperties, Row historyInfo) {
		this.domainDetails = domainDetails;
		this.commonProperties = commonProperties;
		this.historyInfo = historyInfo;
	}

	public void addRow(Properties adProperties) {

		// Directory attributes may arrive as single values or as lists; getOriginalString reduces
		// either to one string.
		Object samAcntName = adProperties.get("sAMAccountName");
		Object mailid = adProperties.get("mail");
		if(samAcntName != null) {
			
			String sAMAccountName = getOriginalString(samAcntName);
			String mail = getOriginalString(mailid);
			
			checkAndConfigureTechnician(sAMAccountName, mail);
		}
		else {
			LOGGER.info("Invalid object retured or mandatory attribute missing");
		}
	}

	private void checkAndConfigureTechnician(String name, String mail) {
		try {
			String domain = domainDetails.optString("DOMAIN_FLAT_NAME", null);
            if(!TechnicianUtil.isTechnicianExists(name, domain)) {
            	if(this.commonProperties!=null) {
	                // The same properties object is overwritten for each account, so fields from
	                // the additional input carry over while domain, name, email and a fixed
	                // password are set per account.
	                commonProperties.setDomainName(domainDetails.optString("DOMAIN_FLAT_NAME", null));
	                commonProperties.setTechnicianName(name);
	                commonProperties.setTechnicianEmail(mail);
	                commonProperties.setPassword("Firewall12");
	                AddOrUpdateTechnician.addNewTechnician(commonProperties);
	                registerImportedTechnicianInfo(commonProperties);
            	}
            }
            else {
            	if(domainUserStatusDO!=null) {
            		domainUserStatusDO = TechnicianUtil.enablePresentUserDO(name, domainUserStatusDO);
            	}
            	LOGGER.log(Level.FINE, "Technician already exists {0}", name);
            }
		}catch(Exception exp) {
			// Failures are logged at FINE with the account name only, and processing goes on with
			// the next row.
			LOGGER.log(Level.FINE, "Exception occurred while processing techician {0}", name);
		}
	}

	private String getOriginalString(Object originalValue) {
		if(originalValue==null) {
			return null;
		}
		else if(originalValue instanceof List) {
			// Takes the first value of a multi-valued attribute, e.g. ["jdoe", "x"] gives "jdoe";
			// an empty list throws IndexOutOfBoundsException out of addRow.
			return ((List)originalValue).get(0).toString();
		}
		
		return originalValue.toString();
	}

	@Override
	public boolean isCompleted() {
		// Always false, so the listener never reports itself finished.
		return false;
	}

	private void registerImportedTechnicianInfo(TechnicianProperties commonProperties) {
		try {
			if(historyInfo!=null) {
				DataObject dobj =  PersistenceDBUtil.getPersistence().constructDataObject();
				// Links the new user ID to the schedule history entry; skipped when there is no
				// history row.
				Row row  =new Row("ELAUserScheduleImportHistory");
				row.set("SCHEDULE_HISTORY_ID", historyInfo.get("SCHEDULE_HISTORY_ID"));
				row.set("USER_ID", commonProperties.getUserID());
				dobj.addRow(row);
				PersistenceDBUtil.getPersistence().add(dobj);
			}
		}
		catch(Exception exp) {
			LOGGER.log(Level.FINE, "Exception occurred while adding techician import history {0}", exp);
		}
	}

	@Override
	public void preDiscovery() {
		if(historyInfo!=null) {
			domainUserStatusDO = TechnicianUtil.getDisabledDomainUsersDO(historyInfo);
		}
	}

	@Override
	public void postDiscovery(boolean discoveryStatus) {
		if(discoveryStatus) {
			try {
				// Persists the re-enable changes made during addRow; nothing is written when
				// discovery failed.
				PersistenceDBUtil.getPersistence().update(domainUserStatusDO);
			}catch (DataAccessException dae) {
				LOGGER.log(Level.FINE, "Exception occurred while disabling deleted technicians {0}", dae);
			}
		}
	}
	
	public ArrayList<String> getOUToTriggerFullSync() {
		// Returns a new empty list, so no OU triggers a full sync.
		return new ArrayList<String>();
	}
}
