/*
 * Loads one notification profile by its NOTIFID and builds the set of notifiers that deliver it.
 * The constructor, updateProfile and refreshNotifiers all run setProfileDetails. That method reads
 * the NotificationType row together with its email, SMS, script and incident-workflow rows in one
 * joined query. It copies the profile fields, then calls setNotifiers and setOtherNotifiers to
 * fill the notifiers set. Callers read the set through getNotifiers and pass the profile back to
 * each Notifier.
 */
package com.adventnet.sa.server.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.incident.IncidentNotifier;
import com.adventnet.sa.server.nf.incident.workflow.ELAIncidentWFNotifier;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationProfile {

	private static final Logger LOGGER = Logger.getLogger(NotificationProfile.class.getName());
	
	private Long notifId = null;
	private Long expid = null;	
	private JSONObject jsonadvanceNotifier = null;
	private String resolvedProfileName = null;
	private String unresolvedProfileName = null;
	/**
	 * Starts true and is overwritten from STATUS on each load; enableNotification and
	 * disableNotification change it in memory until the next load.
	 */
	private boolean isNotifEnabled = true;
	private String criticality = null;
	private Integer occurances = null;
	private Long type = null;
	/**
	 * Holds the notifiers built by the last load; setProfileDetails only adds to it, so the reload
	 * methods clear it first.
	 */
	private Set<Notifier> notifiers = new HashSet<>();
	/**
	 * Set only when a load finds ISRESOLVENEEDED true; no branch here assigns false.
	 */
	private boolean isResNeeded = false;
	

	public NotificationProfile(Long notifId, Long expid, final JSONObject jsonadvanceNotifier) {
		this.notifId = notifId;
		this.expid = expid;		
		this.jsonadvanceNotifier = jsonadvanceNotifier;
		// Loads at once, so a new profile is populated, or keeps null fields if the query throws a
		// DataAccessException.
		setProfileDetails();
	}
	
	/**
	 * Does the same as refreshNotifiers; clearing first keeps notifiers from earlier loads from
	 * piling up in the set.
	 */
	public void updateProfile() {
		notifiers.clear();
                setProfileDetails();
	}
	
	public JSONObject getJSonNotifTimer () {
		return this.jsonadvanceNotifier;
	}
	
	public Long getExpId() {
		return this.expid;
	}
	
	private void setProfileDetails(){
		try {
		    String[] notifIdArray = {"NOTIFID"};
		    SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationType"));
		    query.addSelectColumn(Column.getColumn(null, "*"));
		    query.addJoin(new Join("NotificationType","NotfnConfiguration",notifIdArray,notifIdArray,1));
		    query.addJoin(new Join("NotificationType","NotfnConfigurationSms",notifIdArray,notifIdArray,1));
		    query.addJoin(new Join("NotificationType","ScriptDetails",notifIdArray,notifIdArray,1));
		    query.addJoin(new Join("NotificationType","ELAIncidentWFDetails",notifIdArray,notifIdArray,1));
		    query.addJoin(new Join("NotificationType","ELAIncidentWFInputs",notifIdArray,notifIdArray,1));
		    // Restricts the joined query to this profile's NOTIFID; setNotifiers later reads the
		    // joined tables back by name from the returned DataObject.
		    query.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifId, 0));
		    		    
		    DataObject doo = PersistenceDBUtil.getPersistence().get(query);
		    Row r = doo.getRow("NotificationType");
		    Boolean isResolveNeeded = (Boolean) r.get("ISRESOLVENEEDED");
		    String unresolvedProfileName = (String) r.get("NOTIFNAME"); 
		    // When the flag is set, NOTIFNAME is used as a resource key and looked up in the
		    // product bundle for the server locale; otherwise getResolvedProfileName falls back to
		    // the raw name.
		    if(isResolveNeeded != null && isResolveNeeded)
		    {
		    	this.resolvedProfileName = ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale() , unresolvedProfileName);
		    	this.isResNeeded = Boolean.TRUE;
		    }
		    this.unresolvedProfileName = unresolvedProfileName;
		    // A STATUS of 1 enables the profile; any other value disables it.
		    isNotifEnabled = (Integer) r.get("STATUS") == 1 ? Boolean.TRUE : Boolean.FALSE;   
		    criticality = (String) r.get("CRITICALITY");   
		    occurances = (Integer) r.get("NOOFOCCURRENCE");	    
		    type = (Long) r.get("TYPE");
		    // Must run after the fields above are assigned, because the email notifier is set up
		    // from getOccurances, getCriticality and getResolvedProfileName.
		    setNotifiers(doo);
		    setOtherNotifiers();
		} 
		catch (DataAccessException dae) {
		    dae.printStackTrace();
		}		
	}

	
	
	/**
	 * Adds incident-tool notifiers. The DEFAULT_CONFIGURATION entry maps a profile id to a set of
	 * ids, and one IncidentNotifier is built for each id but kept only if isConfigured is true.
	 * Any exception is logged, and the notifiers that setNotifiers already added stay in place.
	 */
	private void setOtherNotifiers() {
		
		try {
			Map<String, Map<?, ?>> toolDetailsMap = IncidentToolConstants.getInstance()
	                .getToolConfigMap();
			
			ArrayList<Long> apiID = null;
			Map<Long, Set<Long>> apiIDMap = (Map<Long, Set<Long>>) toolDetailsMap.get("DEFAULT_CONFIGURATION");
			if(apiIDMap.containsKey(this.notifId))
			{
				apiID = new ArrayList<>(apiIDMap.get(this.notifId));
				for(int i=0; apiID!=null && i<apiID.size(); i++){
					IncidentNotifier notifier = new IncidentNotifier(apiID.get(i));	
					if(notifier.isConfigured())
					{
						notifiers.add(notifier);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred while setting notifiers", e);
		}
	}
	
	/**
	 * Turns each optional joined row into a notifier: email from NotfnConfiguration, SMS from
	 * NotfnConfigurationSms and incident workflow from ELAIncidentWFDetails; a missing row simply
	 * means no notifier of that kind.
	 */
	private void setNotifiers(final DataObject doo) throws DataAccessException {
		Row r = doo.getRow("NotfnConfiguration");
		
		if (r != null) {
		    Map<String, String> profileDetails = new HashMap<>();
		    // The toString call here needs NOOFOCCURRENCE to be non-null whenever an email
		    // configuration row exists.
		    profileDetails.put("NoOfOccurances", getOccurances().toString());
		    profileDetails.put("Criticality", getCriticality());
		    profileDetails.put("AlertName", this.getResolvedProfileName());
		    EMailNotifier notifier = new EMailNotifier(r);
		    notifier.init(profileDetails);
		    this.notifiers.add(notifier);		    
		}
		r = doo.getRow("NotfnConfigurationSms");			
		if (r != null) {
			SmsNotifier notifier = new SmsNotifier(r);
		   this.notifiers.add(notifier);
		}		
		
		r = doo.getRow("ELAIncidentWFDetails");
		Iterator it= doo.getRows("ELAIncidentWFInputs");

		if(r != null) {			
			Long templateId = (Long)r.get("IM_WF_TEMPLATE_ID"); 
			// workflow inputs grouped by data block id
			HashMap input = new HashMap();
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				HashMap inputMap = new HashMap();
				// Reuses the map of a block already seen, so rows sharing a DATA_BLOCK_ID collect
				// into one inner map. For example, rows (block 5, type A, "x") and (block 5, type
				// B, "y") give {"5": {nameOfA: "x", nameOfB: "y"}}. A repeated type within one
				// block keeps the last value.
				if(input.containsKey(row.get("DATA_BLOCK_ID").toString()))
				{
					inputMap = (HashMap) input.get(row.get("DATA_BLOCK_ID").toString());
				}
		
				inputMap.put(IMUtil.getAttribName((Long) row.get("INPUT_TYPE_ID")), (String) row.get("ATTRIB_VALUE"));		
				input.put(row.get("DATA_BLOCK_ID").toString(), inputMap);
			}
			ELAIncidentWFNotifier notifier = new ELAIncidentWFNotifier(templateId, input, this.notifId);			
			this.notifiers.add(notifier);
		}
	}

	Long getNotifId() {
		return this.notifId;
	}
	
	/**
	 * Falls back to the unresolved name and caches it, so from then on this getter returns
	 * whatever name is stored.
	 */
	public String getResolvedProfileName() {
		if(resolvedProfileName==null)
		{
			resolvedProfileName = unresolvedProfileName;
		}
		return resolvedProfileName;
	}
	
	public String getUnresolvedProfileName() {
		return this.unresolvedProfileName;
	}
	
	public String getCriticality() {
		return criticality;
	}
	
	Integer getOccurances() {
		return occurances;
	}
	
	/**
	 * Returns the live set, not a copy, so a reload or clear changes what callers already hold.
	 */
	Set<Notifier> getNotifiers() {
		return notifiers;
	}
	
	public void refreshNotifiers() {
		this.notifiers.clear();
		setProfileDetails();
	}

	public boolean isNotifEnabled() {
		return isNotifEnabled;
	}

	/**
	 * Changes only the in-memory flag; the next load resets it from STATUS.
	 */
	public void enableNotification() {
		this.isNotifEnabled = true;		
	}	
	
	public void disableNotification() {
		this.isNotifEnabled = false;
	}	
	
	public Long getNotificationType() {
		return this.type;
	}
	public boolean getIsResolveNeeded(){
		return this.isResNeeded;
	}
}
