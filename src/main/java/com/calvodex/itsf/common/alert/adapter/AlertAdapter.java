/*
 * Defines what a host product must supply so the alert module can work. It covers the names of its
 * source tables, localized lists for building profiles, notification settings, alert details and
 * counts, threshold data, and the contents of import files. Each method is abstract except
 * isValidProfile. That default method checks that a profile's name is unique by counting rows in
 * ITSAlertProfileConfigurations with that exact name. Profile create and update calls receive the
 * AlertProfile together with the DataObject being persisted, so implementations can add their own
 * rows to it.
 */
package com.calvodex.itsf.common.alert.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.alert.configuration.AlertProfile;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Need to be implemented by the component/product which is going to use ITSF
 * Alert module
 * 
 *
 */
public interface AlertAdapter {

	String getDefaultSourceTableName();

	String getDefaultSourceGroupTableName();

	String getDefaultSourceVsGroupMappingTableName();

	/*
	 * Alert Profile Dependent Methods
	 */

	JSONArray getPredefinedReportCategories( Locale locale ) throws Exception;

	JSONArray getLogTypes( Locale locale ) throws Exception;

	JSONArray getPredefinedReportGroups( Long customerId, Locale locale ) throws Exception;

	JSONArray getComplianceAlertPolicies( Locale locale ) throws Exception;

	JSONArray getAllAlertFields( Locale locale ) throws BaseStatusCode;

	JSONArray getCategorisedAlertFields( Locale locale, Long customerId ) throws BaseStatusCode;

	JSONArray getCustomFields( Locale locale ) throws Exception;

	JSONArray getLogTypeList( Locale locale ) throws Exception;

	JSONObject getDefaultNotificationData( Locale locale ) throws Exception;

	/*
	 * Alert Notification Dependent Methods
	 */

	JSONObject getNotificationConfiguration( Long alertProfileId ) throws Exception;

	/**
	 * Receives the profile with its configuration row and the related DataObject; persistence
	 * failures surface as DataAccessException and rule failures as BaseStatusCode.
	 */
	void createNewNotificationConfiguration( AlertProfile alertProfile, Row alertConfigurationRow, DataObject relatedDataObject )
			throws BaseStatusCode, DataAccessException;

	/**
	 * Unlike the create variant, no configuration row is passed, so an implementation works only
	 * from the profile and the related DataObject.
	 */
	void updateNotificationConfiguration( AlertProfile alertProfile, DataObject relatedDataObject ) throws DataAccessException,
			BaseStatusCode;

	/*
	 * Alert Admin Dependent Methods
	 */
	boolean isAlertAdmin( Long userId ) throws Exception;

	/**
	 * The isNewAlertCreated flag tells the implementation whether it is reacting to a create
	 * (true) or an update (false) of the same profile and rows.
	 */
	void postAlertProfileCreateOrUpdateAction( AlertProfile alertProfile, Row alertConfigurationRow, DataObject relatedDataObject, boolean isNewAlertCreated )
			throws DataAccessException, BaseStatusCode;

	void postAlertAction( Long customerId, String actionHandlerName ) throws BaseStatusCode;

	/*
	 * Alert Information Dependent Methods
	 */

	JSONObject getAlert( String alertCategory, Long alertId, Long sourceId, Locale locale, TimeZone timeZone, String actionHandlerName, HashMap<String, Object> additionalParamsMap )
			throws Exception;

	JSONObject getMoreDetails( JSONObject alertInformationJSONObject, String alertCategory, Long alertId, String eventInformation, Long sourceId, Long epoch, Locale locale, TimeZone timeZone,
			String actionHandlerName, HashMap<String, Object> additionalParamsMap ) throws Exception;

	/*
	 * Alert List Dependent Methods
	 */

	public JSONArray getCategoryBasedCount( String alertCategory, Long alertId, Long sourceId, TimeZone timeZone, Long epoch, HashMap<String,Object> additionalParamsMap ) throws Exception;

	/*
	 * Threshold Dependent Methods
	 */

	JSONObject getThresholdData( JSONObject alertInformationJSON, Long alertId, TimeZone timeZone, Locale locale, String thresholdType )
			throws Exception;

	/**
	 * This method and getFileNameFromImportFile both read the uploaded file from the same
	 * HttpServletRequest.
	 */
	InputStream getInputStreamFromImportFile(HttpServletRequest request) throws Exception;

	String getFileNameFromImportFile(HttpServletRequest request) throws Exception;

	/**
	 * The count is not narrowed by ALERT_PROFILE_ID, so any stored row with the same name makes
	 * this false, including a row for the same profile. Implementations can override it with their
	 * own rule.
	 */
	default boolean isValidProfile( AlertProfile alertProfile ) throws BaseStatusCode {
		Criteria nameCriteria = new Criteria( Column.getColumn( "ITSAlertProfileConfigurations", "ALERT_PROFILE_NAME" ),
				alertProfile.getAlertProfileName(), QueryConstants.EQUAL );
		// Any match, even one, rejects the name; only a count of zero returns true.
		if ( DBUtilHandler.getTotalCount( "ITSAlertProfileConfigurations", nameCriteria ) > 0 ) {
			return false;
		}
		return true;
	}

	boolean isValidThresholdProfile( AlertProfile alertProfile );

	void postDeleteAction( Long[] alertIds ) throws BaseStatusCode;

	public Integer getMaxThresholdCount();

	/**
	 * The method returns nothing, so extra conditions must be added to the SelectQuery passed in.
	 */
	public void addCustomCriteria( SelectQuery sq );

	public String[] getAlertIgnoredFields();

	/**
	 * Takes a stored criteria string and its category and returns the string to use in its place.
	 */
	String updateReportCriteria( String reportCriteria, String category );

}
