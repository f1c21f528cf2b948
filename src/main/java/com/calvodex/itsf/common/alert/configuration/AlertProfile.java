/*
 * Holds one alert profile's settings, built either from stored rows in a DataObject or from a
 * request JSON. Both constructors route values through the setters, which turn strings into enums,
 * JSON objects and source sets. Threshold values are kept only in pairs and only when valid, and
 * isThresholdProfile checks them again. Setting the additional configurations also derives
 * allDevicesSelected. isSourceConfigured consults that flag before it checks the source id set.
 */
package com.calvodex.itsf.common.alert.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.alert.configuration.notification.NotificationProfile;
import com.calvodex.itsf.common.alert.constant.AlertProfileSeverity;
import com.calvodex.itsf.common.alert.constant.AlertType;
import com.calvodex.itsf.common.alert.core.AlertCriteriaValidator;
import com.calvodex.itsf.common.alert.data.provider.AlertInformationDataRetriever;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertProfile {
	
	/**
	 * Neither constructor sets this field, so it stays null until setAlertCriteriaValidator is
	 * called.
	 */
	private AlertCriteriaValidator alertCriteriaValidator;
	
	/**
	 * Builds a profile from stored rows. The profile configuration row is read unconditionally.
	 * The criteria, additional-configuration and created-by rows are optional and are checked
	 * before use. Source sets are not filled here.
	 */
	public AlertProfile(
						DataObject prfDO,
						NotificationProfile notificationProfile
						) throws DataAccessException, JSONException {
		Row alertProfileConfigurationRow = prfDO.getRow("ITSAlertProfileConfigurations");
		Long alertProfileId = (Long) alertProfileConfigurationRow.get("ALERT_PROFILE_ID");
		setAlertProfileId( alertProfileId );
		String alertProfileName = (String) alertProfileConfigurationRow.get("ALERT_PROFILE_NAME");
		setAlertProfileName( alertProfileName );
		String alertSeverity = (String) alertProfileConfigurationRow.get("ALERT_SEVERITY");
		setAlertProfileSeverity(alertSeverity);
		String alertType = (String) alertProfileConfigurationRow.get("ALERT_TYPE");
		setAlertType( alertType );
		// The Boolean is unboxed when passed to the primitive setIsTranslationNeeded(boolean), so
		// the column needs a non-null value.
		Boolean isTranslationNeeded = (Boolean) alertProfileConfigurationRow.get("IS_TRANSLATION_NEEDED");
		setIsTranslationNeeded( isTranslationNeeded);
		Integer thresholdOccurrence =(Integer) alertProfileConfigurationRow.get("NO_OF_OCCURRENCE");
		Integer thresholdInterval = (Integer) alertProfileConfigurationRow.get("THRESHOLD_INTERVAL");
		// Both values must be present and positive, or neither is set and both fields stay null.
		// No upper bound is applied here, so a stored interval of 150 is kept, but
		// isThresholdProfile still returns false for it.
		if ( thresholdOccurrence != null && thresholdInterval != null && thresholdOccurrence > 0 && thresholdInterval > 0 ) {
			setThresholdOccurrence( thresholdOccurrence );
			setThresholdInterval( thresholdInterval );
		}
		// The two criteria rows are told apart by EXPRESSION_NAME. The predefined one is parsed
		// into a JSONObject, while the custom one further down is kept as a raw string.
		Row alertPredefinedCriteriaExpressionRow = prfDO.getRow("ITSAlertCriteriaExpressions",  new Criteria( Column.getColumn("ITSAlertCriteriaExpressions", "EXPRESSION_NAME"),  "jsonAlertCriteria", QueryConstants.EQUAL) );
		if ( alertPredefinedCriteriaExpressionRow != null ) {
			String expressionValue = (String) alertPredefinedCriteriaExpressionRow.get("EXPRESSION_VALUE");
			setPredefinedCriteria(expressionValue);
		}
		
		Row ALertCustomCriteriaExpressionRow = prfDO.getRow("ITSAlertCriteriaExpressions", new Criteria( Column.getColumn("ITSAlertCriteriaExpressions", "EXPRESSION_NAME"),  "jsonAlertCustomCriteria", QueryConstants.EQUAL) );
		if ( ALertCustomCriteriaExpressionRow != null ) {
			String expressionValue = (String) ALertCustomCriteriaExpressionRow.get("EXPRESSION_VALUE");
			setCustomCriteria(expressionValue);
		}
		Boolean enabledStatus = (Boolean) alertProfileConfigurationRow.get("IS_ENABLED");
		setIsEnabled(enabledStatus);
		// Each row for this profile id becomes a name-to-value string entry. With a duplicate
		// CONFIGURATION_NAME the later row overwrites the earlier one. With no rows the object
		// stays null.
		Iterator<Row> additionalConfigurationsIterator = prfDO.getRows("ITSAlertProfileAdditionalConfigurations", new Criteria( Column.getColumn("ITSAlertProfileAdditionalConfigurations", "ALERT_PROFILE_ID"),  alertProfileId, QueryConstants.EQUAL) );
		JSONObject additionalConfigurations = null;
		while(additionalConfigurationsIterator.hasNext()) {
			Row additionalConfiguration = additionalConfigurationsIterator.next();
			String configurationName = (String) additionalConfiguration.get("CONFIGURATION_NAME");
			String configurationValue = (String) additionalConfiguration.get("CONFIGURATION_VALUE");
			if ( additionalConfigurations == null ) {
				additionalConfigurations = new JSONObject();
			}
			additionalConfigurations.put(configurationName, configurationValue);
		}
		// The variable is typed JSONObject, so this binds to the private overload, which also
		// recomputes allDevicesSelected. A null value leaves that flag false.
		setAdditionalConfigurations(additionalConfigurations);
		
		// Only one created-by row is read; if it is absent, profileCreatedUserId stays null.
		Row profileCreatedUserId = prfDO.getRow("ITSAlertProfileCreatedByUserMapping");
		if ( profileCreatedUserId != null ) {
			Long userId = (Long) profileCreatedUserId.get("USER_ID");
			setProfileCreatedUserId( userId );
		}
		
		// Only this constructor stores a NotificationProfile; the JSON constructor stores raw
		// notification details instead.
		setNotificationProfile(notificationProfile);
	}
	
	

	public AlertCriteriaValidator getAlertCriteriaValidator() {
		return alertCriteriaValidator;
	}



	public void setAlertCriteriaValidator(AlertCriteriaValidator alertCriteriaValidator) {
		this.alertCriteriaValidator = alertCriteriaValidator;
	}



	/**
	 * Builds a profile from request JSON. ALERT_PROFILE_NAME, ALERT_SEVERITY, ALERT_TYPE and
	 * ADDITIONAL_CONFIGURATIONS are read with getString, so each must be present or a
	 * JSONException is thrown. Every other key is optional.
	 */
	public AlertProfile( 
						 JSONObject alertDetailsJSON , 
						 Long createdUserId
						 ) throws JSONException, BaseStatusCode {
		String alertProfileName = alertDetailsJSON.getString("ALERT_PROFILE_NAME");
		// An empty name fails with the status code built from 1002004 before any other field is
		// set.
		if ( StringUtil.isNullOrEmpty( alertProfileName ) ) {
			throw BaseStatusCode.getBaseStatusCode( 1002004 );
		}
		setAlertProfileName( alertProfileName );
		String alertSeverity = alertDetailsJSON.getString("ALERT_SEVERITY");
		setAlertProfileSeverity(alertSeverity);
		String alertType = alertDetailsJSON.getString("ALERT_TYPE");
		setAlertType(alertType);
		String alertCriteriaText = alertDetailsJSON.optString("ALERT_CRITERIA_TEXT");
		if ( StringUtil.isNotNullAndNotEmpty(alertCriteriaText) ) {
			setAlertCriteriaText( alertCriteriaText );
		}
		// The import flag decides the set type. Imported profiles keep source and group entries as
		// name strings. Otherwise the entries are parsed into Long ids, and only the id sets feed
		// isSourceConfigured.
		Boolean isImportRequest = alertDetailsJSON.optBoolean("IS_IMPORT_REQUEST");
		String selectedSources = alertDetailsJSON.optString("SELECTED_SOURCES");
		if ( StringUtil.isNotNullAndNotEmpty( selectedSources ) ) {
			if ( isImportRequest ) {
				setSourceNameSet( selectedSources );
			} else {
				setSourceSet( selectedSources );
			}
		}
		String selectedSourceGroups = alertDetailsJSON.optString("SELECTED_SOURCE_GROUPS");
		if ( StringUtil.isNotNullAndNotEmpty( selectedSourceGroups ) ) {
			if ( isImportRequest ) {
				setSourceGroupNameSet( selectedSourceGroups );
			} else {
				setSourceGroupSet( selectedSourceGroups );
			}
		}
		String predefinedCriteria = alertDetailsJSON.optString("ALERT_CRITERIA");
		if ( StringUtil.isNotNullAndNotEmpty( predefinedCriteria ) ) {
			setPredefinedCriteria( predefinedCriteria );
		}
		String customCriteria = alertDetailsJSON.optString("ALERT_CUSTOM_CRITERIA");
		if ( StringUtil.isNotNullAndNotEmpty( customCriteria ) ) {
			setCustomCriteria( customCriteria );
		}
		Boolean enabledStatus = alertDetailsJSON.optBoolean("IS_ENABLED");
		setIsEnabled(enabledStatus);
		String additionalConfigurations = alertDetailsJSON.getString("ADDITIONAL_CONFIGURATIONS");
		setAdditionalConfigurations( additionalConfigurations );
		
		setProfileCreatedUserId( createdUserId );
		// A missing key defaults to "-1", which leaves the id null as for a new profile. A present
		// but non-numeric value, such as an empty string, makes Long.parseLong throw
		// NumberFormatException.
		String alertProfileIdStr =  alertDetailsJSON.optString("ALERT_PROFILE_ID", "-1");
		Long alertProfileId =  Long.parseLong(alertProfileIdStr);
		if ( alertProfileId != null && alertProfileId > -1 ) {
			setAlertProfileId( alertProfileId );
		}
		String notificationString = alertDetailsJSON.optString("NOTIFICATION_DETAILS");
		if ( StringUtil.isNotNullAndNotEmpty(notificationString) ) {
			JSONArray notificationDetails = new JSONArray( notificationString );
			setNotificationDetails(notificationDetails);
		}
		// The interval must be 1 to 99 and the occurrence 1 to the maximum from
		// AlertInformationDataRetriever. Both are set together or not at all. For example,
		// interval 100 with occurrence 3 sets neither.
		if ( alertDetailsJSON.optBoolean("IS_THRESHOLD_CONFIGURED")) {
			Integer thresholdInterval =  alertDetailsJSON.optInt("THRESHOLD_INTERVAL", 0);
			if ( thresholdInterval > 0 &&  thresholdInterval < 100 ) {
				Integer thresholdOccurrence =  alertDetailsJSON.optInt("THRESHOLD_OCCURRENCE", 0);
				if ( thresholdOccurrence > 0 &&  thresholdOccurrence <= AlertInformationDataRetriever.getMaxThresholdCount() ) {
					setThresholdInterval( thresholdInterval );
					setThresholdOccurrence( thresholdOccurrence );
				}
			} 
			
		}

		// The sigma rule name, criteria and log types are read only for SIGMA profiles; for any
		// other type they stay null.
		if (getAlertType().equals(AlertType.SIGMA)) {
			String sigmaLogTypes = alertDetailsJSON.optString("sigmaLogTypes");
			String sigmaRuleName = alertDetailsJSON.optString("sigmaRuleName");
			if (StringUtil.isNotNullAndNotEmpty(sigmaRuleName)) {
				setSigmaRuleName(sigmaRuleName);
			}
			// sigma criteria is a JSON object, so it is only set when the object has entries
			JSONObject sigmaCriteria = new JSONObject(alertDetailsJSON.optString("sigmaCriteria", "{}"));
			// A missing key falls back to "{}", which parses to an empty object and leaves
			// sigmaCriteria null; a malformed value throws JSONException. The stored value is the
			// original string, not the parsed object.
			if (!JSONUtil.isEmpty(sigmaCriteria)) {
				setSigmaCriteria(alertDetailsJSON.optString("sigmaCriteria"));
			}
			if (StringUtil.isNotNullAndNotEmpty(sigmaLogTypes)) {
				setsigmaLogTypes(sigmaLogTypes);
			}
		}
		// This key is optional and defaults to false, unlike the stored-row path, where the value
		// is unboxed directly.
		Boolean isTranslationNeeded =  alertDetailsJSON.optBoolean("IS_TRANSLATION_NEEDED",false);
		setIsTranslationNeeded( isTranslationNeeded);
	}
	
	
	private String alertProfileName = null;

	public String getAlertProfileName() {
		return alertProfileName;
	}

	public void setAlertProfileName(String alertProfileName) {
		this.alertProfileName = alertProfileName;
	}
	
	private Integer thresholdInterval = null;
	

	public Integer getThresholdInterval() {
		return thresholdInterval;
	}

	public void setThresholdInterval(Integer thresholdInterval) {
		this.thresholdInterval = thresholdInterval;
	}
	
	private Integer thresholdOccurrence = null;

	public Integer getThresholdOccurrence() {
		return thresholdOccurrence;
	}

	public void setThresholdOccurrence(Integer thresholdOccurrence) {
		this.thresholdOccurrence = thresholdOccurrence;
	}
	
	public boolean isThresholdProfile() {
		// Repeats the range checks so a profile loaded from rows with an out-of-range interval is
		// not treated as a threshold profile. For example, occurrence 5 with interval 30 gives
		// true, while interval 100 gives false.
		return ( getThresholdOccurrence() != null && getThresholdInterval() != null && getThresholdOccurrence() > 0 && getThresholdInterval() > 0 && getThresholdInterval() < 100 ) ;
	}



	private AlertProfileSeverity alertProfileSeverity = null;
	
	
	public AlertProfileSeverity getAlertProfileSeverity() {
		return alertProfileSeverity;
	}

	public void setAlertProfileSeverity(String alertProfileSeverity) {
		// The string is converted through AlertProfileSeverity.getAlertProfileSeverity, so only
		// the enum value is kept.
		this.alertProfileSeverity = AlertProfileSeverity.getAlertProfileSeverity( alertProfileSeverity );
	}
	
	private JSONObject predefinedCriteria = null;
	

	public JSONObject getPredefinedCriteria() {
		return predefinedCriteria;
	}

	public void setPredefinedCriteria(String predefinedCriteria) throws JSONException {
		// The string must be a JSON object; invalid text throws JSONException and leaves the
		// previous value unchanged.
		JSONObject predefinedCriteriaArray = new JSONObject(predefinedCriteria);
		this.predefinedCriteria = predefinedCriteriaArray;
	}

	
	private String customCriteria = null;
	/**
	 * Id sets are sorted TreeSets of Long, while name sets are unordered HashSets of String. The
	 * JSON constructor fills only one of each pair, and the stored-row constructor fills none.
	 */
	private TreeSet<Long> sourceSet; 
	private HashSet<String> sourceNameSet; 
	private TreeSet<Long> sourceGroupSet;
	private HashSet<String> sourceGroupNameSet;
	/**
	 * Boxed, so it can be null when the stored IS_ENABLED column is null.
	 */
	private Boolean isEnabled;
	private AlertType alertType;
	private JSONObject alertCriteriaText;
	private JSONObject additionalConfigurations;
	private Long profileCreatedUserId;
	private Long alertProfileId;
	private JSONArray notificationDetails;
	private NotificationProfile notificationProfile;
	private boolean isTranslationNeeded;
	public String getCustomCriteria() {
		return customCriteria;
	}

	public void setCustomCriteria(String customCriteria) {
		this.customCriteria = customCriteria;
	}

	public TreeSet<Long> getSourceSet() {
		return sourceSet;
	}

	/**
	 * Each element's toString is parsed as a Long, so numbers and numeric strings both work, and
	 * duplicates collapse. For example, ["12",5,12] gives {5, 12}. A non-numeric entry throws
	 * NumberFormatException.
	 */
	public void setSourceSet( String selectedSources ) throws JSONException {
		TreeSet<Long> selectedSourcesSet = new TreeSet<Long>();
		JSONArray sourceArr = new JSONArray(selectedSources);
		for(int i = 0; i < sourceArr.length(); i++) {
			Object selectedSource = sourceArr.get(i);
			selectedSourcesSet.add(Long.parseLong(selectedSource.toString()));
		}
		this.sourceSet = selectedSourcesSet;
	}
	
	/**
	 * Stores the given set itself, so later changes to the caller's set show through this profile.
	 */
	public void setSourceSet( TreeSet<Long> selectedSources ) {
		this.sourceSet = selectedSources;
	}

	public HashSet<String> getSourceNameSet() {
		return sourceNameSet;
	}

	/**
	 * Entries are kept as their toString text, so the number 7 and the string "7" end up as the
	 * same name.
	 */
	public void setSourceNameSet( String selectedSources ) throws JSONException {
		HashSet<String> selectedSourcesSet = new HashSet<String>();
		JSONArray sourceArr = new JSONArray(selectedSources);
		for(int i = 0; i < sourceArr.length(); i++) {
			Object selectedSource = sourceArr.get(i);
			selectedSourcesSet.add( selectedSource.toString() );
		}
		this.sourceNameSet = selectedSourcesSet;
	}
	
	public TreeSet<Long> getSourceGroupSet() {
		return sourceGroupSet;
	}

	/**
	 * Group ids are parsed the same way as setSourceSet parses source ids, with the same sorting,
	 * duplicate and parse-failure behaviour.
	 */
	public void setSourceGroupSet( String selectedSourceGroups ) throws JSONException {
		TreeSet<Long> selectedSourceGroupSet = new TreeSet<Long>();
		JSONArray sourceGroupArr = new JSONArray(selectedSourceGroups);
		for(int i = 0; i < sourceGroupArr.length(); i++) {
			Object selectedSourceGroup = sourceGroupArr.get(i);
			selectedSourceGroupSet.add(Long.parseLong(selectedSourceGroup.toString()));
		}
		this.sourceGroupSet = selectedSourceGroupSet;
	}
	
	public HashSet<String> getSourceGroupNameSet() {
		return sourceGroupNameSet;
	}

	public void setSourceGroupNameSet( String selectedSourceGroups ) throws JSONException {
		HashSet<String> selectedSourceGroupSet = new HashSet<String>();
		JSONArray sourceGroupArr = new JSONArray(selectedSourceGroups);
		for(int i = 0; i < sourceGroupArr.length(); i++) {
			Object selectedSourceGroup = sourceGroupArr.get(i);
			selectedSourceGroupSet.add(selectedSourceGroup.toString());
		}
		this.sourceGroupNameSet = selectedSourceGroupSet;
	}

	public Boolean isEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(Boolean enabledStatus) {
		this.isEnabled = enabledStatus;
	}
	
	public AlertType getAlertType() {
		return alertType;
	}

	public void setAlertType(String alertType) {
		this.alertType = AlertType.getAlertType( alertType );
	}

	
	public JSONObject getAlertCriteriaText() {
		return alertCriteriaText;
	}

	public void setAlertCriteriaText(String alertCriteriaText) throws JSONException {
		// The text must be a JSON object or a JSONException is thrown.
		this.alertCriteriaText = new JSONObject(alertCriteriaText);
	}

	public JSONObject getAdditionalConfigurations() {
		return additionalConfigurations;
	}

	/**
	 * Parses the text and hands it to the private overload, so allDevicesSelected is recomputed on
	 * every public update.
	 */
	public void setAdditionalConfigurations(String additionalConfigurations) throws JSONException {
		JSONObject additionalConfigurationsJSON = new JSONObject(additionalConfigurations);
		setAdditionalConfigurations( additionalConfigurationsJSON );
	}

	private void setAdditionalConfigurations(JSONObject additionalConfiguration) {
		this.additionalConfigurations = additionalConfiguration;
		setAllDevicesSelected();
	}
	
	public Long getProfileCreatedUserId() {
		return profileCreatedUserId;
	}

	public void setProfileCreatedUserId(Long profileCreatedUserId) {
		this.profileCreatedUserId = profileCreatedUserId;
	}
	
	

	public Long getAlertProfileId() {
		return alertProfileId;
	}

	public void setAlertProfileId(Long alertProfileId) {
		this.alertProfileId = alertProfileId;
	}

	public JSONArray getNotificationDetails() {
		return notificationDetails;
	}

	public void setNotificationDetails(JSONArray notificationDetails) {
		this.notificationDetails = notificationDetails;
	}
	
	public NotificationProfile getNotificationProfile() {
		return notificationProfile;
	}

	public void setNotificationProfile(NotificationProfile notificationProfile) {
		this.notificationProfile = notificationProfile;
	}

	public void setIsTranslationNeeded( boolean isTranslationNeeded ) {
		this.isTranslationNeeded = isTranslationNeeded;
	}
	
	public boolean isTranslationNeeded() {
		return isTranslationNeeded;
	}
	
	/**
	 * Set only through setAlertDisabledFeatures; neither constructor fills it.
	 */
	private String disabledFeaturesList = null;
	
	public void setAlertDisabledFeatures(String disabledFeaturesList) {
		this.disabledFeaturesList = disabledFeaturesList;
	}
	
	public String getAlertDisabledFeatures() {
		return disabledFeaturesList;
	}
	
	private boolean allDevicesSelected = false;

	public boolean isAllDevicesSelected() {
		return allDevicesSelected;
	}

	/**
	 * With null configurations the flag keeps its previous value. org.json's optBoolean also
	 * accepts the string "true", which matters because stored values arrive as strings.
	 */
	private void setAllDevicesSelected() {
		if ( getAdditionalConfigurations() != null ) {
			allDevicesSelected = getAdditionalConfigurations().optBoolean( "selectAllDevices", false );
		}
	}
	
	/**
	 * When all devices are selected, the source set is never consulted. Otherwise sourceSet must
	 * be non-null, because it stays null unless ids were set. For example, with {5, 12}, device 12
	 * gives true and device 7 gives false.
	 */
	public boolean isSourceConfigured( long deviceId ) {
		return allDevicesSelected || sourceSet.contains( deviceId );
	}

	private String sigmaCriteria;

	public void setSigmaCriteria(String sigmaCriteria) {
		this.sigmaCriteria = sigmaCriteria;
	}

	public String getSigmaCriteria() {
		return sigmaCriteria;
	}
	private String sigmaLogTypes;

	/**
	 * Filled only by the JSON constructor for SIGMA profiles, and only when the text is non-empty.
	 */
	public void setsigmaLogTypes(String sigmaLogTypes) {
		this.sigmaLogTypes = sigmaLogTypes;
	}

	public String getsigmaLogTypes() {
		return sigmaLogTypes;
	}
   
    private String sigmaRuleName;
	
	public void setSigmaRuleName(String sigmaRuleName) {
		this.sigmaRuleName = sigmaRuleName;
	}

	public String getSigmaRuleName() {
		return sigmaRuleName;
	}
}
