/*
 * Creates, reads, updates, deletes and enables or disables alert profiles, which are stored as a
 * configuration row plus child rows for additional settings, named criteria expressions, the
 * creating user and source and source-group mappings. Create and update share private helpers, and
 * a boolean flag makes each helper either add fresh rows or find and change the rows already
 * loaded into the DataObject. Create and update only fill the DataObject and return it, while
 * delete and enable/disable persist their changes through the feature adapter's limit check. An
 * alert adapter from AlertProfileDataRetriever is called at fixed points: after the rows are
 * built, when reading notification data, and after a delete.
 */
package com.calvodex.itsf.common.alert.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.alert.configuration.AlertProfile;
import com.calvodex.itsf.common.alert.constant.AlertProfileSeverity;
import com.calvodex.itsf.common.alert.constant.AlertType;
import com.calvodex.itsf.common.alert.data.provider.AlertProfileDataRetriever;
import com.calvodex.itsf.common.alert.util.AlertUtil;
import com.calvodex.itsf.common.correlation.constants.CorrelationConstants;
import com.calvodex.itsf.common.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.settings.application.handler.ApplicationDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state apart from the logger and constants, so a single shared instance serves
 * every caller.
 */
public class AlertProfileDBHandler {

	private static final Logger LOGGER = Logger.getLogger(AlertProfileDBHandler.class.getName());
	private static final AlertProfileDBHandler INSTANCE = new AlertProfileDBHandler();
	/**
	 * Name of the CorrRuleInfo status column, which enable/disable both reads (to refuse a change)
	 * and writes (to follow the profile's state).
	 */
	public static final String CORR_STATUS_COLUMN = "STATUS";
	/**
	 * A sigma criteria string whose length is at or above this value is rejected: a
	 * 10000-character string throws, while a 9999-character one is stored.
	 */
	private static final int ALERT_CRITERIA_MAX_LENGTH = 10000;

	/**
	 * Private so that INSTANCE stays the only object of this class.
	 */
	private AlertProfileDBHandler() {
	}

	public static AlertProfileDBHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Create a new alert profile with its additional configuration, sources and
	 * source group
	 * 
	 * @param alertProfile - POJO object for the alert profile
	 * @param dataObject - DO to add the rows to; a new one is constructed when null
	 * @return the DO holding the created rows
	 */
	public DataObject createNewAlertProfile(AlertProfile alertProfile, DataObject dataObject) throws DataAccessException,
	JSONException, BaseStatusCode {

		// Create path: every helper below builds new rows instead of looking up existing ones.
		boolean isProfileUpdateRequest = false;
		// A DataObject passed in lets the profile rows join a larger batch of rows; otherwise the
		// rows go into a new, empty one.
		if(dataObject == null)
		{
			dataObject = DBHandler.getPersistenceObject().constructDataObject();
		}

		// The configuration row must be built first, because its ALERT_PROFILE_ID value, read back
		// from the row after it is added, is handed to every child-row helper so they all
		// reference the same profile.
		Row alertProfileConfigurationRow = createOrUpdateAlertProfileConfigurationRow(alertProfile, dataObject,
				isProfileUpdateRequest);
		createOrUpdateAdditionalConfigurationRows(alertProfile, alertProfileConfigurationRow.get("ALERT_PROFILE_ID"),
				dataObject, isProfileUpdateRequest);
		createOrUpdateAlertCriteriaExpressionRows(alertProfile, alertProfileConfigurationRow.get("ALERT_PROFILE_ID"),
				dataObject, isProfileUpdateRequest);
		// Only the create path writes the creator mapping, so an update never changes who owns a
		// profile.
		createProfileCreatedUserRow(alertProfile, alertProfileConfigurationRow.get("ALERT_PROFILE_ID"), dataObject);
		createOrUpdateSourceAndSourceGroupRow(alertProfile, alertProfileConfigurationRow.get("ALERT_PROFILE_ID"),
				dataObject, isProfileUpdateRequest);
		// The adapter calls come last so that they see every row already placed in the DataObject:
		// first the notification setup, then the generic post-create action.
		AlertProfileDataRetriever.getAlertAdapter().createNewNotificationConfiguration(alertProfile,
				alertProfileConfigurationRow, dataObject);
		AlertProfileDataRetriever.getAlertAdapter().postAlertProfileCreateOrUpdateAction(alertProfile,
				alertProfileConfigurationRow, dataObject, isProfileUpdateRequest);
		// No persistence call is made here; the returned DataObject holds the new rows.
		return dataObject;
	}

	/**
	 * Returns the profile details for editing, after checking that the user may
	 * edit it
	 * 
	 * @param alertProfileId
	 * @param userId
	 * @param isAdmin
	 * @param adsResourceBundle
	 * @return the profile JSON Object to edit
	 * @throws Exception
	 */
	public JSONObject editAlertProfile(Long alertProfileId, Long userId, Boolean isAdmin,
			ADSResourceBundle adsResourceBundle) throws Exception {

		// The shared alert-table query from AlertUtil is narrowed to the one profile id, so the
		// fetched DataObject holds this profile's configuration and related rows.
		SelectQuery selectQuery = AlertUtil.getAlertTablesSelectQuery();
		selectQuery.setCriteria(new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"),
				alertProfileId, 0));
		DataObject editDataObject = DBHandler.getPersistenceObject().get(selectQuery);

		// If the user may not edit this profile, the method falls through to the 7432 status at
		// the end and builds nothing.
		if (AlertUtil.isValidEditAction(userId, editDataObject, isAdmin)) {

			JSONObject editProfileJSON = new JSONObject();

			Row alertProfileConfigurationRow = editDataObject.getRow("ITSAlertProfileConfigurations");
			editProfileJSON.put("ALERT_PROFILE_ID", alertProfileConfigurationRow.get("ALERT_PROFILE_ID"));
			String alertName = (String) alertProfileConfigurationRow.get("ALERT_PROFILE_NAME");
			Boolean isTranslationNeeded = (Boolean) alertProfileConfigurationRow.get("IS_TRANSLATION_NEEDED");
			// When the translation flag is set, the stored name is a resource-bundle key and is
			// replaced by its localized text; otherwise the stored name is returned unchanged.
			editProfileJSON.put("ALERT_PROFILE_NAME", isTranslationNeeded ? adsResourceBundle.getString(alertName) : alertName);
			editProfileJSON.put("IS_ENABLED", alertProfileConfigurationRow.get("IS_ENABLED"));
			Object thresholdInterval = alertProfileConfigurationRow.get("THRESHOLD_INTERVAL");
			Object thresholdOccurrence = alertProfileConfigurationRow.get("NO_OF_OCCURRENCE");
			// The threshold fields are reported only when both columns are set, which matches the
			// row builder: it writes both values for a threshold profile and clears both
			// otherwise.
			if(thresholdInterval != null && thresholdOccurrence != null)
			{
				editProfileJSON.put("IS_THRESHOLD_CONFIGURED", true);
				editProfileJSON.put("THRESHOLD_INTERVAL", (Integer) thresholdInterval);
				editProfileJSON.put("THRESHOLD_OCCURRENCE", (Integer) thresholdOccurrence);
			}

			String alertSeverity = (String) alertProfileConfigurationRow.get("ALERT_SEVERITY");
			AlertProfileSeverity alertProfileSeverity = AlertProfileSeverity.getAlertProfileSeverity(alertSeverity);
			// An unrecognized severity value makes the lookup return null, and the ALERT_SEVERITY
			// key is then left out of the response.
			if (alertProfileSeverity != null) {
				JSONObject selectedProfileSeverity = new JSONObject();
				selectedProfileSeverity.put("SEVERITY", alertProfileSeverity.getValue());
				selectedProfileSeverity.put("DISPLAY_TEXT", adsResourceBundle.getString(alertProfileSeverity.getI18NText()));
				editProfileJSON.put("ALERT_SEVERITY", selectedProfileSeverity);
			}

			String alertType = (String) alertProfileConfigurationRow.get("ALERT_TYPE");
			AlertType alertProfileType = AlertType.getAlertType(alertType);
			if (alertProfileType != null) {
				JSONObject selectedProfileType = new JSONObject();
				selectedProfileType.put("ALERT_TYPE", alertProfileType.getValue());
				selectedProfileType.put("DISPLAY_TEXT", adsResourceBundle.getString(alertProfileType.getI18NText()));
				editProfileJSON.put("ALERT_TYPE", selectedProfileType);
			}

			// Criteria are stored as rows keyed by EXPRESSION_NAME; "jsonAlertText" holds the
			// serialized criteria-text JSON written by createOrUpdateAlertCriteriaExpressionRows.
			Row alertCriteriaExpressionRow = editDataObject.getRow("ITSAlertCriteriaExpressions", 
					new Criteria(Column.getColumn("ITSAlertCriteriaExpressions", "EXPRESSION_NAME"),
							"jsonAlertText", 0));
			if (alertCriteriaExpressionRow != null) {
				JSONObject alertCriteriaTextObject = new JSONObject((String) alertCriteriaExpressionRow.get("EXPRESSION_VALUE"));
				JSONArray alertNames = alertCriteriaTextObject.optJSONArray("ALERT_REPORT_NAMES");
				// ALERT_REPORT_NAMES and ALERT_REPORT_IDS are read as parallel arrays, so name i
				// belongs to report id i; the mapping rows for all ids are fetched in one query
				// and then matched in memory.
				if(alertNames != null)
				{
					SelectQuery alertVsReportQuery = new SelectQueryImpl(Table.getTable("ITSAlertVsReportMapping"));
					alertVsReportQuery.setCriteria(new Criteria(Column.getColumn("ITSAlertVsReportMapping", "REPORT_ID"),
							JSONUtil.toLongArray(alertCriteriaTextObject.getJSONArray("ALERT_REPORT_IDS")), 8));
					alertVsReportQuery.addSelectColumn(Column.getColumn("ITSAlertVsReportMapping", "REPORT_ID"));
					alertVsReportQuery.addSelectColumn(Column.getColumn("ITSAlertVsReportMapping", "IS_TRANSLATION_NEEDED"));
					alertVsReportQuery.addSelectColumn(Column.getColumn("ITSAlertVsReportMapping", "ALERT_NAME"));
					alertVsReportQuery.addSelectColumn(Column.getColumn("ITSAlertVsReportMapping", "MAPPING_ID"));
					DataObject alertObj = DBHandler.getPersistenceObject().get(alertVsReportQuery);
					JSONArray alertIds = alertCriteriaTextObject.getJSONArray("ALERT_REPORT_IDS");
					for (int i =0;i<alertNames.length();i++) 
					{
						Row alertVsReportRow =  alertObj.getRow("ITSAlertVsReportMapping", 
								new Criteria(Column.getColumn("ITSAlertVsReportMapping", "REPORT_ID"),
										alertIds.get(i), 0));
						// Only names whose mapping row carries the translation flag are replaced,
						// at index i, by the localized ALERT_NAME; the rest keep their stored
						// text.
						if((Boolean) alertVsReportRow.get("IS_TRANSLATION_NEEDED"))
						{
							alertNames.put(i, adsResourceBundle.getString(alertVsReportRow.get("ALERT_NAME").toString()));
						}
					}	
					// The array was changed in place, so this put stores the same object with its
					// translated entries.
					alertCriteriaTextObject.put("ALERT_REPORT_NAMES", alertNames);
				}
				editProfileJSON.put("ALERT_CRITERIA_TEXT", alertCriteriaTextObject);
				// The disabled-feature list is derived by AlertUtil from the criteria text object,
				// after translation.
				editProfileJSON.put("DISABLED_FEATURES", AlertUtil.getAlertDisabledFeatures(alertCriteriaTextObject));
			}

			Row alertCriteriaRow = editDataObject.getRow("ITSAlertCriteriaExpressions",
					new Criteria(Column.getColumn("ITSAlertCriteriaExpressions", "EXPRESSION_NAME"),
							"jsonAlertCriteria", 0));
			if (alertCriteriaRow != null) {
				String criteria = (String) alertCriteriaRow.get("EXPRESSION_VALUE");
				// The predefined criteria (built from report criteria on save, or taken from the
				// request) is returned as parsed JSON.
				editProfileJSON.put("ALERT_CRITERIA", new JSONObject(criteria));
			}

			Row alertCustomCriteriaRow = editDataObject.getRow("ITSAlertCriteriaExpressions", 
					new Criteria(Column.getColumn("ITSAlertCriteriaExpressions", "EXPRESSION_NAME"),
							"jsonAlertCustomCriteria", 0));
			if (alertCustomCriteriaRow != null) {
				String criteria = (String) alertCustomCriteriaRow.get("EXPRESSION_VALUE");
				editProfileJSON.put("ALERT_CUSTOM_CRITERIA", new JSONObject(criteria));
			}

			Row alertSigmaRuleNameRow = editDataObject.getRow("ITSAlertCriteriaExpressions", 
					new Criteria(Column.getColumn("ITSAlertCriteriaExpressions", "EXPRESSION_NAME"),
							"sigmaRuleName", 0));
			if (alertSigmaRuleNameRow != null) {
				String sigmaRuleName = (String) alertSigmaRuleNameRow.get("EXPRESSION_VALUE");
				editProfileJSON.put("ALERT_SIGMA_RULE_NAME", sigmaRuleName);
			}

			Row alertsigmaLogTypeRow = editDataObject.getRow("ITSAlertCriteriaExpressions", 
					new Criteria(Column.getColumn("ITSAlertCriteriaExpressions", "EXPRESSION_NAME"),
							"sigmaLogTypes", 0));
			if (alertsigmaLogTypeRow != null) {
				String sigmaLogType = (String) alertsigmaLogTypeRow.get("EXPRESSION_VALUE");
				editProfileJSON.put("ALERT_SIGMA_LOG_TYPES", sigmaLogType);
			}

			Row alertSigmaCriteriaRow = editDataObject.getRow("ITSAlertCriteriaExpressions",
					new Criteria(Column.getColumn("ITSAlertCriteriaExpressions", "EXPRESSION_NAME"),
							"jsonSigmaCriteria", 0));
			// The sigma criteria is returned twice: as its stored string, and as a display form
			// built by AlertUtil from the parsed JSON.
			if (alertSigmaCriteriaRow != null) {
				String sigmaCriteria = (String) alertSigmaCriteriaRow.get("EXPRESSION_VALUE");
				editProfileJSON.put("ALERT_SIGMA_CRITERIA", sigmaCriteria);
				editProfileJSON.put("ALERT_DISPLAY_CRITERIA", AlertUtil.constructAlertDisplayCriteria(new JSONObject(sigmaCriteria)));
			}

			JSONObject additionalConfiguration = new JSONObject();
			// Each name/value pair of additional configuration becomes one key of a flat object;
			// the values were saved as strings by the row builder.
			Iterator<Row> additionalConfigurationRowIterator = editDataObject.getRows("ITSAlertProfileAdditionalConfigurations",
					new Criteria(Column.getColumn("ITSAlertProfileAdditionalConfigurations", "ALERT_PROFILE_ID"),
							alertProfileId, 0));
			while (additionalConfigurationRowIterator.hasNext()) {
				Row additionalConfigurationRow = additionalConfigurationRowIterator.next();
				additionalConfiguration.put((String) additionalConfigurationRow.get("CONFIGURATION_NAME"),
						additionalConfigurationRow.get("CONFIGURATION_VALUE"));
			}
			editProfileJSON.put("ADDITIONAL_CONFIGURATIONS", additionalConfiguration);

			// Each source is sent as a SERVER_VALUE id with a CLIENT_VALUE name, and source groups
			// below use the same pair shape.
			JSONArray selectedSource = new JSONArray();
			Iterator<Row> selectedSourcesRowIterator = editDataObject.getRows("ITSSourceToAlertProfileMapping",
					new Criteria(Column.getColumn("ITSSourceToAlertProfileMapping", "ALERT_PROFILE_ID"),
							alertProfileId, 0));
			while (selectedSourcesRowIterator.hasNext()) {
				Row selectedSourceRow = selectedSourcesRowIterator.next();
				JSONObject selectedSourceObject = new JSONObject();
				selectedSourceObject.put("SERVER_VALUE", selectedSourceRow.get("SOURCE_ID"));
				selectedSourceObject.put("CLIENT_VALUE", selectedSourceRow.get("SOURCE_NAME"));
				selectedSource.put(selectedSourceObject);
			}
			editProfileJSON.put("SELECTED_SOURCES", selectedSource);

			JSONArray selectedSourceGroup = new JSONArray();
			Iterator<Row> selectedSourceGroupsRowIterator = editDataObject.getRows("ITSSourceGroupToAlertProfileMapping",
					new Criteria(Column.getColumn("ITSSourceGroupToAlertProfileMapping", "ALERT_PROFILE_ID"),
							alertProfileId, 0));
			while (selectedSourceGroupsRowIterator.hasNext()) {
				Row selectedSourceGroupRow = selectedSourceGroupsRowIterator.next();
				JSONObject selectedSourceGroupObject = new JSONObject();
				selectedSourceGroupObject.put("SERVER_VALUE", selectedSourceGroupRow.get("SOURCE_GROUP_ID"));
				selectedSourceGroupObject.put("CLIENT_VALUE", selectedSourceGroupRow.get("SOURCE_GROUP_NAME"));
				selectedSourceGroup.put(selectedSourceGroupObject);
			}
			editProfileJSON.put("SELECTED_SOURCE_GROUPS", selectedSourceGroup);
			// Correlation and correlation-action profiles also get macro lists; the final flag of
			// the two CorrelationUtil calls selects body macros (false) or subject macros (true).
			if (alertType.equals(AlertType.CORRELATION.getValue())||
					alertType.equals(AlertType.CORRELATIONACTION.getValue()))
			{
				JSONObject correlationData = new JSONObject();
				correlationData.put("BODY_MACROS",CorrelationUtil.getCorrelationActionsAndFieldsList(alertProfileId,adsResourceBundle,false));
				correlationData.put("SUBJECT_MACROS",CorrelationUtil.getCorrelationActionsAndFieldsList(alertProfileId,adsResourceBundle,true));
				editProfileJSON.put("CorrelationData", correlationData);	
				editProfileJSON.put("isCorrelationProfile", true);
			}
			JSONObject notificationData = AlertProfileDataRetriever.getAlertAdapter().getNotificationConfiguration(alertProfileId);
			// Notification data is added only when the adapter returns a non-empty object; the put
			// fetches it a second time.
			if(notificationData!=null && notificationData.length()>0)
			{
				editProfileJSON.put("NOTIFICATION_DATA", AlertProfileDataRetriever.getAlertAdapter().getNotificationConfiguration(alertProfileId));
			}
			return editProfileJSON;
		} else {
			throw BaseStatusCode.getBaseStatusCode(7432, "itsf.alert.invalid_action");
		}
	}

	/**
	 * update the alert profile Configuration row and its additional configurations,
	 * criteria expressions, source and source group
	 * 
	 * @param profile - POJO for the alert profile
	 * @param isAdmin
	 * @return the updated DO and, when the enabled state changed, the change count
	 */
	public JSONObject updateAlertProfile(AlertProfile profile, Boolean isAdmin) throws DataAccessException,
	BaseStatusCode, JSONException {
		// The result holds the updated DataObject and, when the enabled state changes, an
		// alertChangeCount entry.
		JSONObject result = new JSONObject();
		boolean isProfileUpdateRequest = true;
		SelectQuery selectQuery = AlertUtil.getAlertTablesSelectQuery();
		selectQuery.setCriteria(new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"),
				profile.getAlertProfileId(), 0));
		DataObject updateDataObject = DBHandler.getPersistenceObject().get(selectQuery);
		Row row=updateDataObject.getRow("ITSAlertProfileConfigurations");
		// The change count is worked out against the stored row before anything is modified. For
		// example, stored IS_ENABLED true and a request with false gives alertChangeCount 1, while
		// equal states add no key.
		if(row!=null &&profile.isEnabled().booleanValue()!=((Boolean)row.get("IS_ENABLED")).booleanValue())
		{	
			result.put("alertChangeCount",1);
		}
		// The permission check runs on the loaded rows; if it fails, status 7432 is thrown and
		// nothing in the DataObject is changed.
		if (AlertUtil.isValidUpdateAction(profile, updateDataObject, isAdmin)) {

			// Update mode reuses the single loaded configuration row, so the profile name and
			// alert type, which are set only on create, stay as stored.
			createOrUpdateAlertProfileConfigurationRow(profile, updateDataObject, isProfileUpdateRequest);
			createOrUpdateAdditionalConfigurationRows(profile, profile.getAlertProfileId(), updateDataObject,
					isProfileUpdateRequest);
			createOrUpdateAlertCriteriaExpressionRows(profile, profile.getAlertProfileId(), updateDataObject,
					isProfileUpdateRequest);
			createOrUpdateSourceAndSourceGroupRow(profile, profile.getAlertProfileId(), updateDataObject,
					isProfileUpdateRequest);
			AlertProfileDataRetriever.getAlertAdapter().updateNotificationConfiguration(profile, updateDataObject);
			// In the update path no configuration row is passed to the post action; the adapter
			// gets the whole DataObject instead.
			AlertProfileDataRetriever.getAlertAdapter().postAlertProfileCreateOrUpdateAction(profile, null,
					updateDataObject, isProfileUpdateRequest);
			// The caller receives the DataObject itself inside the JSON; nothing is persisted
			// here.
			result.put("updateDataObject",updateDataObject);
			return result;
		} else {
			throw BaseStatusCode.getBaseStatusCode(7432, "itsf.alert.invalid_update_action");
		}
	}

	/**
	 * Delete the operation on single alert profile and interface uses the delete
	 * methods of multiple alert profile
	 * 
	 * @param alertProfileIds
	 * @param userId
	 * @param isAdmin
	 * @throws DataAccessException
	 * @throws BaseStatusCode
	 * @throws JSONException
	 * @throws NoSuchMethodException
	 */
	public boolean deleteAlert(String alertProfileIds, Long userId, Boolean isAdmin) throws DataAccessException,
	BaseStatusCode, JSONException, NoSuchMethodException {
		// A comma-separated id list is wrapped into JSON array text. For example, "12,15" becomes
		// "[12,15]", which parses to a two-element array.
		alertProfileIds = "[" + alertProfileIds + "]";
		JSONArray alertProfileIdArr = new JSONArray(alertProfileIds);
		return deleteAlert(alertProfileIdArr, userId, isAdmin);
	}

	/**
	 * Delete the operation on the alert profile table on the alert profile id and
	 * the criteria expression on the mapping table and then finally in the criteria
	 * expression table
	 * 
	 * @param alertProfileIds
	 * @param userId
	 * @param isAdmin
	 * @throws DataAccessException
	 * @throws BaseStatusCode
	 * @throws JSONException
	 * @throws NoSuchMethodException
	 */
	public boolean deleteAlert(JSONArray alertProfileIds, Long userId, Boolean isAdmin)
			throws DataAccessException, BaseStatusCode, JSONException, NoSuchMethodException {
		ArrayList<Long> alertProfileIdList = new ArrayList<Long>();
		// Each element is turned into text and then parsed as a long, so numbers and numeric
		// strings are both accepted; any other text throws NumberFormatException.
		for (int i = 0; i < alertProfileIds.length(); i++) {
			alertProfileIdList.add(Long.parseLong(alertProfileIds.get(i).toString()));
		}

		Long[] alertProfileIdsArray = alertProfileIdList.toArray(new Long[0]);
		String[] alertProfileIdString = { "ALERT_PROFILE_ID" };
		String[] criteriaExpIdString = { "CRITERIA_EXP_ID" };
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSAlertProfileConfigurations"));
		// For non-admins the creator mapping is joined in, so ownership can be checked against the
		// rows in this DataObject.
		if(!isAdmin) {
			selectQuery.addJoin(new Join("ITSAlertProfileConfigurations", "ITSAlertProfileCreatedByUserMapping",
					alertProfileIdString, alertProfileIdString, 2));
		}
		// The criteria mapping and expression tables are joined in so that each profile's
		// expression rows are already loaded and can be deleted in the same update.
		selectQuery.addJoin(new Join("ITSAlertProfileConfigurations", "ITSAlertVsCriteriaExpressionsMapping",
				alertProfileIdString, alertProfileIdString, 1));
		Join criteriaExpressionJoin = new Join("ITSAlertVsCriteriaExpressionsMapping", "ITSAlertCriteriaExpressions",
				criteriaExpIdString, criteriaExpIdString, 1);
		selectQuery.addJoin(criteriaExpressionJoin);

		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"),
				alertProfileIdsArray, 8));
		DataObject deleteDataObject = DBHandler.getPersistenceObject().get(selectQuery);

		// If none of the requested ids matched a profile, status 7430 is thrown.
		if (deleteDataObject.containsTable("ITSAlertProfileConfigurations")) {
			Iterator<Row> alertProfileRowIterator = deleteDataObject.getRows("ITSAlertProfileConfigurations");
			ArrayList<Row> rowsToDelete = new ArrayList<Row>();
			int numberProfilesToDelete =0;
			// Admins skip the ownership check, but the protected-type rule below still applies to
			// them.
			if (isAdmin) {
				while (alertProfileRowIterator.hasNext()) {
					Row alertProfileRow = alertProfileRowIterator.next();
					String alertType = (String) alertProfileRow.get("ALERT_TYPE");
					// Correlation, correlation-action and default-threat profiles cannot be
					// deleted, and the first one found aborts the whole batch before any row is
					// deleted or persisted.
					if (alertType.equalsIgnoreCase(AlertType.CORRELATION.getValue()) ||
							alertType.equalsIgnoreCase(AlertType.CORRELATIONACTION.getValue()) ||
							alertType.equalsIgnoreCase(AlertType.DEFAULT_THREAT.getValue())) {
						throw BaseStatusCode.getBaseStatusCode(7433, "itsf.alert.cannot_delete_correlation_default_threat");
						}
					else {
						numberProfilesToDelete++;
					rowsToDelete.add(alertProfileRow);
					// Each mapping row of this profile leads to its expression row, which is
					// queued for deletion together with the profile row.
					Iterator<Row> criteriaMappingIterator = deleteDataObject.getRows("ITSAlertVsCriteriaExpressionsMapping",
							new Criteria(Column.getColumn("ITSAlertVsCriteriaExpressionsMapping", "ALERT_PROFILE_ID"),
									alertProfileRow.get("ALERT_PROFILE_ID"), 0));
					while (criteriaMappingIterator.hasNext()) {
						Row criteriaMappingRow = criteriaMappingIterator.next();
						Row criteriaRow = deleteDataObject.getRow("ITSAlertCriteriaExpressions",
								new Criteria(Column.getColumn("ITSAlertCriteriaExpressions", "CRITERIA_EXP_ID"),
										criteriaMappingRow.get("CRITERIA_EXP_ID"), 0));
						rowsToDelete.add(criteriaRow);
					}
				}
				}
			}
			else {
				while (alertProfileRowIterator.hasNext()) {
					Row alertProfileRow = alertProfileRowIterator.next();
					String alertType = (String) alertProfileRow.get("ALERT_TYPE");
					if (alertType.equalsIgnoreCase(AlertType.CORRELATION.getValue()) ||
							alertType.equalsIgnoreCase(AlertType.CORRELATIONACTION.getValue()) ||
							alertType.equalsIgnoreCase(AlertType.DEFAULT_THREAT.getValue())) {
						throw BaseStatusCode.getBaseStatusCode(7433, "itsf.alert.cannot_delete_correlation_default_threat");

					} else {
						// Non-admin path: a profile with no creator row throws 7430, and one
						// created by another user throws 7426. Either case aborts the whole batch.
						Long alertProfileId = (Long) alertProfileRow.get("ALERT_PROFILE_ID");
						Row alertCreatedUserRow = deleteDataObject.getRow("ITSAlertProfileCreatedByUserMapping",
								new Criteria(Column.getColumn("ITSAlertProfileCreatedByUserMapping", "ALERT_PROFILE_ID"), alertProfileId,
										0));
						if (alertCreatedUserRow == null) {
							throw BaseStatusCode.getBaseStatusCode(7430, "itsf.alert.no_alert_profiles_created_by_user_to_delete");
						}

						Long createdUserId = (Long) alertCreatedUserRow.get("USER_ID");
						if (!createdUserId.equals(userId)) {
							throw BaseStatusCode.getBaseStatusCode(7426, "itsf.alert.alert_profile_not_created_by_user");
						}
						numberProfilesToDelete++;
						rowsToDelete.add(alertProfileRow);
						Iterator<Row> criteriaMappingIterator = deleteDataObject.getRows("ITSAlertVsCriteriaExpressionsMapping",
								new Criteria(Column.getColumn("ITSAlertVsCriteriaExpressionsMapping", "ALERT_PROFILE_ID"),
										alertProfileRow.get("ALERT_PROFILE_ID"), 0));
						while (criteriaMappingIterator.hasNext()) {
							Row criteriaMappingRow = criteriaMappingIterator.next();
							Row criteriaRow = deleteDataObject.getRow("ITSAlertCriteriaExpressions",
									new Criteria(Column.getColumn("ITSAlertCriteriaExpressions", "CRITERIA_EXP_ID"),
											criteriaMappingRow.get("CRITERIA_EXP_ID"), 0));
							rowsToDelete.add(criteriaRow);
						}
					}
				}
			}
				// Rows are removed only after every row iterator over the DataObject has finished,
				// so deletions do not change the collections being walked.
				for (Row deleteRow: rowsToDelete) {
					deleteDataObject.deleteRow(deleteRow);
				}
				try {
					// The feature adapter receives the number of removed profiles and applies the
					// DataObject through Persistence.update, invoked reflectively;
					// enableOrDisableAlertProfiles makes the same call with its new enabled state
					// in place of false.
					ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("ALERT_PROFILES", false, numberProfilesToDelete,
							Persistence.class.getMethod("update", DataObject.class), DBHandler.getPersistenceObject(), deleteDataObject);
				}
				catch (BaseStatusCode bsc) {
					throw bsc;
				}
				catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while persisting changes: ", e);
					throw BaseStatusCode.getBaseStatusCode();
				}

				// The post-delete action receives every requested id, including ids that matched
				// no profile, and runs only after persistence succeeds.
				AlertProfileDataRetriever.getAlertAdapter().postDeleteAction(alertProfileIdsArray);
				return true;

			} else {
				throw BaseStatusCode.getBaseStatusCode(7430, "itsf.alert.no_alert_profiles_to_delete");

			}
		}

	/**
	 * Loads the requested profiles together with their correlation rule rows, sets IS_ENABLED on
	 * the profiles the caller may change, counts the real state changes, and persists everything
	 * in one update through the feature adapter.
	 */
	public boolean enableOrDisableAlertProfiles(JSONArray alertProfileIds, Boolean enableStatus, Long userId, Boolean isAdmin)
			throws DataAccessException, BaseStatusCode, JSONException, NoSuchMethodException {
		DataObject allAlertsDO=null;
		ArrayList<Long> alertProfileIdList = new ArrayList<Long>();
		// Ids are parsed the same way as in deleteAlert, so numeric strings are accepted.
		for (int i = 0; i < alertProfileIds.length(); i++) {
			alertProfileIdList.add(Long.parseLong(alertProfileIds.get(i).toString()));
		}
		String[] alertProfileIdString ={"ALERT_PROFILE_ID"};
		Table table = Table.getTable("ITSAlertProfileConfigurations");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		if(!isAdmin) {
			selectQuery.addJoin(new Join("ITSAlertProfileConfigurations" , "ITSAlertProfileCreatedByUserMapping",
					alertProfileIdString, alertProfileIdString,2));
		}
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		Criteria alertProfileListMatchCrit = new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"),
				alertProfileIdList.toArray(new Long[0]), 8);

		selectQuery.setCriteria(alertProfileListMatchCrit);
		// The profile id is joined to NOTIFID in CorrNotificationMapping, and from there to
		// CorrRuleInfo by RULE_ID, so correlation rule rows and their STATUS are in the same
		// DataObject.
		Join join=new Join(table,Table.getTable("CorrNotificationMapping"), new String[] {"ALERT_PROFILE_ID"}, new String[] {"NOTIFID"}, 1);
		selectQuery.addJoin(join);
		Join ruleinfoJoin =new Join(Table.getTable("CorrNotificationMapping"), Table.getTable("CorrRuleInfo"),new String[] {"RULE_ID"},new String[] {"RULE_ID"},1);
		selectQuery.addJoin(ruleinfoJoin);
		allAlertsDO = DBHandler.getPersistenceObject().get(selectQuery);
		// The same id criteria is used again to pick only the configuration rows from the joined
		// result.
		Iterator<Row> alertProfileRowIterator = allAlertsDO.getRows("ITSAlertProfileConfigurations", alertProfileListMatchCrit);
		// An empty match throws 7430, using the same message key as the delete path.
		if(!alertProfileRowIterator.hasNext())
		{
			throw BaseStatusCode.getBaseStatusCode(7430, "itsf.alert.no_alert_profiles_to_delete");
		}
		int changedAlertsCount=0;
		if(isAdmin) {
			while(alertProfileRowIterator.hasNext())
			{
				Row alertProfileRow=alertProfileRowIterator.next();
				String alertType = (String) alertProfileRow.get("ALERT_TYPE");
				// For correlation profiles, every linked rule is checked, and one rule whose
				// STATUS is DISABLE aborts the whole request, whether enabling or disabling. These
				// profiles are not added to changedAlertsCount.
				if(alertType.equalsIgnoreCase(AlertType.CORRELATION.getValue()) || alertType.equalsIgnoreCase(AlertType.CORRELATIONACTION.getValue()))
				{
					Iterator<Row> corrStatusIterator = allAlertsDO.getRows("CorrNotificationMapping", 
							new Criteria(
									Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"),alertProfileRow.get("ALERT_PROFILE_ID"),0));
					while(corrStatusIterator.hasNext()) {
						Row corrStatusRow =corrStatusIterator.next();
						Long ruleId =(Long)corrStatusRow.get("RULE_ID");
						Row corrRuleInfoRow = allAlertsDO.getRow("CorrRuleInfo", 
								new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleId, 0));
						Long corrStatus=(Long)corrRuleInfoRow.get(CORR_STATUS_COLUMN);
						if(corrStatus.equals(CorrelationConstants.CorrelationStatus.DISABLE.getValue()))
						{
							throw BaseStatusCode.getBaseStatusCode(7432, "ember_profile_correlation_enable_failure");
						}
					}
					alertProfileRow.set("IS_ENABLED", enableStatus);
					allAlertsDO.updateRow(alertProfileRow);
				}
				else
				{
					// For any other type except default threat, the helper sets the status of the
					// type-3 correlation rule rows loaded into this DataObject to follow the
					// requested state.
					if(!alertType.equalsIgnoreCase(AlertType.DEFAULT_THREAT.getValue())) {
						setCorrelationRuleInfoStatusForAlertRule(allAlertsDO,enableStatus);
					}
					// Only a real change is counted. For example, three admin-selected
					// non-correlation profiles with two already at the target state give a count
					// of 1.
					if(!alertProfileRow.get("IS_ENABLED").equals(enableStatus))
					{
						changedAlertsCount++;
					}
					alertProfileRow.set("IS_ENABLED", enableStatus);
					allAlertsDO.updateRow(alertProfileRow);	
				}

			}
		}
		else
		{
			while(alertProfileRowIterator.hasNext())
			{
				Row alertProfileRow=alertProfileRowIterator.next();
				String alertType = (String) alertProfileRow.get("ALERT_TYPE");
				// Non-admin path: profiles already in the requested state are skipped entirely,
				// including the ownership check.
				if(!enableStatus.equals(alertProfileRow.get("IS_ENABLED")))
				{
					Long alertProfileId =(Long)alertProfileRow.get("ALERT_PROFILE_ID");
					Row alertCreatedUserRow = allAlertsDO.getRow("ITSAlertProfileCreatedByUserMapping", 
							new Criteria(Column.getColumn("ITSAlertProfileCreatedByUserMapping", "ALERT_PROFILE_ID"),
									alertProfileId, 0));
					// A missing creator row throws 7430, and another user's profile throws 7426;
					// either aborts the request before anything is persisted.
					if(alertCreatedUserRow!=null)
					{
						Long createdUserId = (Long) alertCreatedUserRow.get("USER_ID");
						if(createdUserId.equals(userId))
						{
							if(!alertType.equalsIgnoreCase(AlertType.DEFAULT_THREAT.getValue())) {
								setCorrelationRuleInfoStatusForAlertRule(allAlertsDO,enableStatus);
							}
							if(!alertProfileRow.get("IS_ENABLED").equals(enableStatus))
							{
								changedAlertsCount++;
							}
							alertProfileRow.set("IS_ENABLED", enableStatus);
							allAlertsDO.updateRow(alertProfileRow);
						}
						else
						{
							throw BaseStatusCode.getBaseStatusCode(7426, "itsf.alert.alert_profile_not_created_by_user");
						}

					}
					else
					{
						throw BaseStatusCode.getBaseStatusCode(7430, "itsf.alert.no_alert_profiles_created_by_user_to_update_status");
					}
				}
			}
		}
		try {
			// The new state and the count of changed profiles go to the feature adapter's limit
			// check, which persists the DataObject through Persistence.update, called
			// reflectively.
			ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("ALERT_PROFILES", enableStatus,changedAlertsCount,
					Persistence.class.getMethod("update", DataObject.class), DBHandler.getPersistenceObject(), allAlertsDO);
			return true;
		}
		catch (BaseStatusCode bsc) {
			throw bsc;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while persisting changes: ", e);
			throw BaseStatusCode.getBaseStatusCode();
		}

	}



	private void setCorrelationRuleInfoStatusForAlertRule(DataObject enableStatusDataObject,Boolean enableStatus) throws DataAccessException
	{
		// correlation rules of type 3 follow the enabled state of the alert profile
		Criteria alertTypeCriteria=new Criteria(Column.getColumn("CorrRuleInfo", "TYPE"), 3, 0);
		// Only the CorrRuleInfo rows already present in the given DataObject are changed, and each
		// one is marked for update so that the single persist writes it along with the profile
		// rows.
		Iterator<Row> corrRuleInfoIterator= enableStatusDataObject.getRows("CorrRuleInfo", alertTypeCriteria);
		while(corrRuleInfoIterator.hasNext()) 
		{
			Row corrRuleInfoRow=corrRuleInfoIterator.next();
			if(enableStatus)
				corrRuleInfoRow.set(CORR_STATUS_COLUMN, CorrelationConstants.CorrelationStatus.ENABLE.getValue());
			else
				corrRuleInfoRow.set(CORR_STATUS_COLUMN, CorrelationConstants.CorrelationStatus.DISABLE.getValue());
			enableStatusDataObject.updateRow(corrRuleInfoRow);
		}
	}

	/**
	 * Incorporate the edit and update methods in the newly created row or the already created row
	 * 
	 * @param alertProfile - POJO for the alert profile
	 * @param dataObject - this DO has the rows to be updated when it is not create new profile
	 * @param isProfileUpdateRequest - to differentiate update or edit creation request
	 * @return the alert profile configuration row
	 */
	private Row createOrUpdateAlertProfileConfigurationRow(AlertProfile alertProfile, DataObject dataObject,
			boolean isProfileUpdateRequest) throws DataAccessException {
		Row alertProfileRow;
		// On create, a new row gets the name and alert type; on update, the one configuration row
		// already loaded is reused, and its name and type are not touched.
		if (!isProfileUpdateRequest) {
			alertProfileRow = new Row("ITSAlertProfileConfigurations");
			alertProfileRow.set("ALERT_PROFILE_NAME", alertProfile.getAlertProfileName());
			alertProfileRow.set("ALERT_TYPE", alertProfile.getAlertType().getValue());
		} else {
			alertProfileRow = dataObject.getRow("ITSAlertProfileConfigurations");
		}
		// Severity, enabled state and thresholds are written on both paths, so an update always
		// replaces them with the request's values.
		alertProfileRow.set("ALERT_SEVERITY", alertProfile.getAlertProfileSeverity().getValue());
		alertProfileRow.set("IS_ENABLED", alertProfile.isEnabled());
		if(alertProfile.isThresholdProfile())
		{
			alertProfileRow.set("NO_OF_OCCURRENCE", alertProfile.getThresholdOccurrence());
			alertProfileRow.set("THRESHOLD_INTERVAL", alertProfile.getThresholdInterval());
		}
		else
		{
			// A profile without thresholds clears both columns, which makes the edit view stop
			// reporting a threshold.
			alertProfileRow.set("NO_OF_OCCURRENCE", null); 
			alertProfileRow.set("THRESHOLD_INTERVAL", null); 
		}
		// The translation flag is written only when the request marks it true; a false request
		// leaves the stored value as it is.
		if(alertProfile.isTranslationNeeded())
		{
			alertProfileRow.set("IS_TRANSLATION_NEEDED", alertProfile.isTranslationNeeded());
		}
		// An existing row is marked for update, while a new row is added to the DataObject.
		if (isProfileUpdateRequest) {
			dataObject.updateRow(alertProfileRow);
		} else {
			dataObject.addRow(alertProfileRow);
		}
		return alertProfileRow;
	}

	/**
	 * Incorporate the edit and update methods in the newly created 
	 * alert profile additional configuration rows or the already created row
	 * 
	 * @param alertProfile - POJO for the alert profile
	 * @param alertProfileId - Id of the alert profile
	 * @param dataObject - this DO has the rows to be updated when it is not create new profile
	 * @param isProfileUpdateRequest - to differentiate update or edit creation request
	 */
	private void createOrUpdateAdditionalConfigurationRows(AlertProfile alertProfile, Object alertProfileId,
			DataObject dataObject, boolean isProfileUpdateRequest) throws DataAccessException {
		// Each key of the request's additional configuration becomes one row whose value is stored
		// as a string through optString.
		JSONObject additionalConfigurationJSON = alertProfile.getAdditionalConfigurations();
		Iterator<String> configurationNameIterator = additionalConfigurationJSON.keys();
		while (configurationNameIterator.hasNext()) {
			String configurationName = configurationNameIterator.next();
			String configurationValue = additionalConfigurationJSON.optString(configurationName);
			Row additionalConfigurationRow = null;
			boolean isNewRow = false;
			// On update, an existing row is found by configuration name alone within the loaded
			// DataObject; keys missing from the request leave their stored rows untouched.
			if (isProfileUpdateRequest) {
				additionalConfigurationRow = dataObject.getRow("ITSAlertProfileAdditionalConfigurations",
						new Criteria(Column.getColumn("ITSAlertProfileAdditionalConfigurations", "CONFIGURATION_NAME"),
								configurationName, 0));
			}
			// A name not found, or any name on create, gets a new row.
			if (additionalConfigurationRow == null) {
				additionalConfigurationRow = new Row("ITSAlertProfileAdditionalConfigurations");
				additionalConfigurationRow.set("CONFIGURATION_NAME", configurationName);
				isNewRow = true;
			}
			additionalConfigurationRow.set("CONFIGURATION_VALUE", configurationValue);
			// The profile id is set on both paths, so new rows added during an update are also
			// linked to the profile.
			additionalConfigurationRow.set("ALERT_PROFILE_ID", alertProfileId);
			if (!isNewRow) {
				dataObject.updateRow(additionalConfigurationRow);
			} else {
				dataObject.addRow(additionalConfigurationRow);
			}
		}
	}

	/**
	 * Incorporate the edit and update methods in the newly created 
	 * alert profile criteria expression rows or the already created row
	 * 
	 * @param alertProfile - POJO for the alert profile
	 * @param alertProfileId - Id of the alert profile
	 * @param dataObject - this DO has the rows to be updated when it is not create new profile
	 * @param isProfileUpdateRequest - to differentiate update or edit creation request
	 */
	private void createOrUpdateAlertCriteriaExpressionRows(AlertProfile alertProfile, Object alertProfileId,
			DataObject dataObject, boolean isProfileUpdateRequest) throws DataAccessException, JSONException, BaseStatusCode {
		// A non-empty custom criteria is upserted. An empty one on update deletes the stored
		// custom-criteria expressions, but only when the DataObject holds exactly one profile, so
		// the name-only delete cannot reach another profile's rows.
		if (alertProfile.getCustomCriteria() != null && alertProfile.getCustomCriteria().length() > 0) {
			createOrUpdateCriteriaExpressionRows(dataObject, "jsonAlertCustomCriteria",
					alertProfile.getCustomCriteria(), alertProfileId, isProfileUpdateRequest);
		} else if (isProfileUpdateRequest && dataObject.size("ITSAlertProfileConfigurations") == 1) {
			dataObject.deleteRows("ITSAlertCriteriaExpressions",
					new Criteria(Column.getColumn("ITSAlertCriteriaExpressions", "EXPRESSION_NAME"),
							"jsonAlertCustomCriteria", 0));
		}

		if(alertProfile.getSigmaCriteria() != null && alertProfile.getSigmaCriteria().length() > 0)
		{
			// The length limit is checked before any row is written, so an oversized sigma
			// criteria leaves the DataObject unchanged for that expression and aborts with status
			// 1002008.
			if(alertProfile.getSigmaCriteria().length() >= ALERT_CRITERIA_MAX_LENGTH)
			{
				throw BaseStatusCode.getBaseStatusCode(1002008, "itsf.alert.sigma.unsupported_criteria_length_exceeded");
			}
			createOrUpdateCriteriaExpressionRows(dataObject, "jsonSigmaCriteria", alertProfile.getSigmaCriteria(), alertProfileId, isProfileUpdateRequest);
		}

		// The sigma rule name and log types are written only when non-empty; an empty value on
		// update keeps whatever row is stored.
		if(alertProfile.getSigmaRuleName() != null && alertProfile.getSigmaRuleName().length() > 0)
		{
			createOrUpdateCriteriaExpressionRows(dataObject, "sigmaRuleName", alertProfile.getSigmaRuleName(), alertProfileId, isProfileUpdateRequest);
		}


		if(alertProfile.getsigmaLogTypes() != null && alertProfile.getsigmaLogTypes().length() > 0)
		{
			createOrUpdateCriteriaExpressionRows(dataObject, "sigmaLogTypes", alertProfile.getsigmaLogTypes(), alertProfileId, isProfileUpdateRequest);
		}

		// The criteria text is always saved when present. When it names report ids, the predefined
		// criteria is rebuilt from those reports' stored criteria instead of being taken from the
		// request.
		if(alertProfile.getAlertCriteriaText() != null) {
			JSONObject alertCriteriaText=alertProfile.getAlertCriteriaText();
			createOrUpdateCriteriaExpressionRows(dataObject, "jsonAlertText", alertCriteriaText.toString(),
					alertProfileId, isProfileUpdateRequest);
			JSONArray alertReportIdsArray = alertCriteriaText.optJSONArray("ALERT_REPORT_IDS");
			if(alertReportIdsArray != null && alertReportIdsArray.length() > 0)
			{
				ArrayList<Long> reportIdsList = new ArrayList<Long>();
				for(int i = 0; i<alertReportIdsArray.length(); i++)
				{
					reportIdsList.add(alertReportIdsArray.getLong(i));
				}

				Long[] reportIdsArray = reportIdsList.toArray(new Long[0]);
				DataObject reportCriteriaDataObject = AlertUtil.getAlertVsReportDO(reportIdsArray);
				// Report ids are mapped to log types so that the adapter can adjust each report's
				// criteria for its log type.
				HashMap<Long , String> reportidVslogType = new ApplicationDataHandler().getApplicationlogType(reportIdsArray);
				// If no report rows were found, status 1002005 is thrown before any predefined
				// criteria is written.
				if(!reportCriteriaDataObject.containsTable("FwReports"))
				{
					throw BaseStatusCode.getBaseStatusCode(1002005);
				}
				Iterator<Row> reportCriteriaRows= reportCriteriaDataObject.getRows("FwReports");
				JSONArray criteriaArray = new JSONArray();
				while(reportCriteriaRows.hasNext())
				{
					Row reportCriteriaRow = reportCriteriaRows.next();
					String criteria = (String) reportCriteriaRow.get("CRITERIA");
					Long reportId = (Long) reportCriteriaRow.get("REPORT_ID");
					criteria = AlertProfileDataRetriever.getAlertAdapter().updateReportCriteria(reportidVslogType.get(reportId), criteria);
					criteriaArray.put(new JSONObject(criteria));
				}
				JSONObject criteriaObject = new JSONObject();
				// Two or more report criteria are wrapped as
				// {"isArr":true,"logic":100,"crit":[c1,c2,...]}, while a single criteria is stored
				// as it is.
				if(criteriaArray.length()>1)
				{
					criteriaObject.put("isArr", true);
					criteriaObject.put("logic" , 100);
					criteriaObject.put("crit" ,criteriaArray);
				}
				else if(criteriaArray.length() == 1)
				{
					criteriaObject = criteriaArray.getJSONObject(0);
				}
				// The rebuilt criteria is also set on the POJO, so the adapter calls made
				// afterwards with this profile see the same value that is stored.
				alertProfile.setPredefinedCriteria(criteriaObject.toString());
				createOrUpdateCriteriaExpressionRows(dataObject, "jsonAlertCriteria", criteriaObject.toString(),
						alertProfileId, isProfileUpdateRequest);
			}
			else if(alertProfile.getPredefinedCriteria() != null) {
				createOrUpdateCriteriaExpressionRows(dataObject, "jsonAlertCriteria", alertProfile.getPredefinedCriteria().toString(),
						alertProfileId, isProfileUpdateRequest);
			}
		}
		else if(alertProfile.getPredefinedCriteria() != null) {
			createOrUpdateCriteriaExpressionRows(dataObject, "jsonAlertCriteria", alertProfile.getPredefinedCriteria().toString(),
					alertProfileId, isProfileUpdateRequest);
		}
	}


	/**
	 * Creates always add a new expression row. Updates look for the row with this expression name
	 * in the loaded DataObject and change its value, adding a new one only when none is found.
	 */
	private void createOrUpdateCriteriaExpressionRows(DataObject dataObject,
			String expressionName, String expressionValue, Object alertProfileId, boolean isProfileUpdateRequest) throws DataAccessException {
		if (!isProfileUpdateRequest) {
			createNewCriteriaExpressionRows(dataObject, expressionName, expressionValue, alertProfileId);
		} else {
			Row alertCriteriaExpressionRow = dataObject.getRow("ITSAlertCriteriaExpressions",
					new Criteria(Column.getColumn("ITSAlertCriteriaExpressions", "EXPRESSION_NAME"),
							expressionName, 0));
			if (alertCriteriaExpressionRow == null) {
				createNewCriteriaExpressionRows(dataObject, expressionName, expressionValue, alertProfileId);
			} else {
				alertCriteriaExpressionRow.set("EXPRESSION_VALUE", expressionValue);
				dataObject.updateRow(alertCriteriaExpressionRow);
			}
		}
	}

	private void createNewCriteriaExpressionRows(DataObject dataObject, String expressionName, String expressionValue,
			Object alertProfileId) throws DataAccessException {
		// The expression row is added before the mapping row so that the mapping can copy
		// CRITERIA_EXP_ID from it, which links the two in the same DataObject.
		Row alertCriteriaExpressionRow = new Row("ITSAlertCriteriaExpressions");
		alertCriteriaExpressionRow.set("EXPRESSION_NAME", expressionName);
		alertCriteriaExpressionRow.set("EXPRESSION_VALUE", expressionValue);
		dataObject.addRow(alertCriteriaExpressionRow);
		Row alertCriteriaExpressionVsProfileRow = new Row("ITSAlertVsCriteriaExpressionsMapping");
		alertCriteriaExpressionVsProfileRow.set("CRITERIA_EXP_ID", alertCriteriaExpressionRow.get("CRITERIA_EXP_ID"));
		alertCriteriaExpressionVsProfileRow.set("ALERT_PROFILE_ID", alertProfileId);
		dataObject.addRow(alertCriteriaExpressionVsProfileRow);

	}

	/**
	 * To create the row which gives which user create the alert respectively
	 * @param alertProfile - POJO for the alert profile
	 * @param alertProfileId - Id of the newly created alert profile
	 * @param dataObject - DO to add the row to
	 */
	private void createProfileCreatedUserRow(AlertProfile alertProfile, Object alertProfileId, DataObject dataObject)
			throws DataAccessException {
		// Records the creator's user id against the profile; delete and enable/disable later
		// compare against this row for non-admin callers.
		Row profileCreatedUserRow = new Row("ITSAlertProfileCreatedByUserMapping");
		profileCreatedUserRow.set("USER_ID", alertProfile.getProfileCreatedUserId());
		profileCreatedUserRow.set("ALERT_PROFILE_ID", alertProfileId);
		dataObject.addRow(profileCreatedUserRow);
	}

	/**
	 * Incorporate the edit and update methods in the newly created 
	 * source table and source group table rows or the already created row
	 * 
	 * @param alertProfile - POJO for the alert profile
	 * @param alertProfileId - Id of the alert profile
	 * @param dataObject - this DO has the rows to be updated when it is not create new profile
	 * @param isProfileUpdateRequest - to differentiate update or edit creation request
	 */
	private void createOrUpdateSourceAndSourceGroupRow(AlertProfile alertProfile, Object alertProfileId, 
			DataObject dataObject, boolean isProfileUpdateRequest) throws DataAccessException {
		// Every source and source-group mapping row carries the id of the default available source
		// table.
		Long defaultSourceTableId = AlertUtil.getDefaultAvailableSourceTableId();
		// On update, all source and source-group mappings of the profile are removed and rebuilt
		// from the request, so empty sets in the request leave the profile with none.
		if (isProfileUpdateRequest) {
			dataObject.deleteRows("ITSSourceToAlertProfileMapping",
					new Criteria(Column.getColumn("ITSSourceToAlertProfileMapping", "ALERT_PROFILE_ID"),
							alertProfileId, 0));
			dataObject.deleteRows("ITSSourceGroupToAlertProfileMapping",
					new Criteria(Column.getColumn("ITSSourceGroupToAlertProfileMapping", "ALERT_PROFILE_ID"),
							alertProfileId, 0));
		}
		if ((alertProfile.getSourceSet() != null && alertProfile.getSourceSet().size()> 0)
				|| (alertProfile.getSourceNameSet() != null && alertProfile.getSourceNameSet().size() > 0)) {
			HashMap<String, Column> sourceTableColumnNameVsColumnMap = AlertUtil.getDefaultSourceTableColumn(false);
			Set sourceSet = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(AlertUtil.getDefaultSourceTableName()));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			// Source names take priority over source ids when both sets are given, and the default
			// source table is then matched on its name column.
			if (alertProfile.getSourceNameSet() != null && alertProfile.getSourceNameSet().size() > 0) {
				sourceSet = alertProfile.getSourceNameSet();
				selectQuery.setCriteria(new Criteria(sourceTableColumnNameVsColumnMap.get("SOURCE_TABLE_NAME_COLUMN"),
						sourceSet.toArray(new String[0]), 8));
			} else {
				sourceSet = alertProfile.getSourceSet();
				selectQuery.setCriteria(new Criteria(sourceTableColumnNameVsColumnMap.get("SOURCE_TABLE_ID_COLUMN"),
						sourceSet.toArray(new Long[0]), 8));
			}

			// Only sources found in the default table get mapping rows; unknown names or ids
			// produce no row and no error.
			DataObject sourceTableDO = DBHandler.getPersistenceObject().get(selectQuery);
			Iterator<Row> sourceTableDOIterator = sourceTableDO.getRows(AlertUtil.getDefaultSourceTableName());
			while (sourceTableDOIterator.hasNext()) {
				Row sourceTableRow = sourceTableDOIterator.next();

				// Column names come from AlertUtil's column map, so the same code works for
				// whichever table is configured as the default source table.
				String sourceName = (String) sourceTableRow
						.get(sourceTableColumnNameVsColumnMap.get("SOURCE_TABLE_NAME_COLUMN").getColumnName());
				Long sourceId = (Long) sourceTableRow
						.get(sourceTableColumnNameVsColumnMap.get("SOURCE_TABLE_ID_COLUMN").getColumnName());
				Row sourceVsProfileRow = new Row("ITSSourceToAlertProfileMapping");
				sourceVsProfileRow.set("SOURCE_ID", sourceId);
				sourceVsProfileRow.set("AVAILABLE_SOURCE_TABLE_ID", defaultSourceTableId);
				sourceVsProfileRow.set("ALERT_PROFILE_ID", alertProfileId);
				sourceVsProfileRow.set("SOURCE_NAME", sourceName);
				dataObject.addRow(sourceVsProfileRow);
			}
		}

		// Source groups follow the same rules as sources: names take priority over ids, and only
		// groups found in the default group table are mapped.
		if (alertProfile.getSourceGroupSet() != null && alertProfile.getSourceGroupSet().size() > 0
				|| (alertProfile.getSourceGroupNameSet() != null && alertProfile.getSourceGroupNameSet().size() > 0)) {
			HashMap<String, Column> sourceGroupTableColumnNameVsColumnMap = AlertUtil
					.getDefaultSourceTableColumn(true);
			Set sourceGroupSet = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(AlertUtil.getDefaultSourceGroupTableName()));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			if (alertProfile.getSourceGroupNameSet() != null && alertProfile.getSourceGroupNameSet().size() > 0) {
				sourceGroupSet = alertProfile.getSourceGroupNameSet();
				selectQuery.setCriteria(new Criteria(
						sourceGroupTableColumnNameVsColumnMap.get("SOURCE_GROUP_TABLE_NAME_COLUMN"),
						sourceGroupSet.toArray(new String[0]), 8));
			} else {
				sourceGroupSet = alertProfile.getSourceGroupSet();
				selectQuery.setCriteria(new Criteria(
						sourceGroupTableColumnNameVsColumnMap.get("SOURCE_GROUP_TABLE_ID_COLUMN"),
						sourceGroupSet.toArray(new Long[0]), 8));
			}

			DataObject sourceGroupTableDO = DBHandler.getPersistenceObject().get(selectQuery);
			Iterator<Row> sourceGroupTableDOIterator = sourceGroupTableDO
					.getRows(AlertUtil.getDefaultSourceGroupTableName());
			while (sourceGroupTableDOIterator.hasNext()) {
				Row sourceGroupTableRow = sourceGroupTableDOIterator.next();
				String sourceGroupName = (String) sourceGroupTableRow
						.get(sourceGroupTableColumnNameVsColumnMap.get("SOURCE_GROUP_TABLE_NAME_COLUMN").getColumnName());
				Long sourceGroupId = (Long) sourceGroupTableRow
						.get(sourceGroupTableColumnNameVsColumnMap.get("SOURCE_GROUP_TABLE_ID_COLUMN").getColumnName());
				Row sourceGroupVsProfileRow = new Row("ITSSourceGroupToAlertProfileMapping");
				sourceGroupVsProfileRow.set("SOURCE_GROUP_ID", sourceGroupId);
				sourceGroupVsProfileRow.set("AVAILABLE_SOURCE_TABLE_ID", defaultSourceTableId);
				sourceGroupVsProfileRow.set("ALERT_PROFILE_ID", alertProfileId);
				sourceGroupVsProfileRow.set("SOURCE_GROUP_NAME", sourceGroupName);
				dataObject.addRow(sourceGroupVsProfileRow);
			}
		}
	}

	/*
	 * Removes the alert profile mappings of the given sources
	 * 
	 * @param sourceIds
	 * @param sourceTableName
	 */
	public static void deleteAlertSources(Long[] sourceIds, String sourceTableName) {
		// Passes FALSE to select source mappings; deleteAlertSourceGroups passes TRUE for group
		// mappings.
		AlertUtil.deleteAlertProfileSourceOrSourceGroup(sourceIds, sourceTableName, Boolean.FALSE);
	}

	/*
	 * Removes the alert profile mappings of the given source groups
	 * 
	 * @param sourceGroupIds
	 * @param sourceGroupTableName
	 */
	public static void deleteAlertSourceGroups(Long[] sourceGroupIds, String sourceGroupTableName) {
		AlertUtil.deleteAlertProfileSourceOrSourceGroup(sourceGroupIds, sourceGroupTableName, Boolean.TRUE);
	}

}
