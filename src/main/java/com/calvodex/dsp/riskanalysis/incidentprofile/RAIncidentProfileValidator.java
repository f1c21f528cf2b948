/*
 * Decides whether a file event described by a PolicyBroker matches any incident profile and sends
 * an alert for each profile that matches. isForwardShareFileIncident fetches the profile list and
 * skips any profile whose type id (10 or 11) does not agree with the broker's data source. It then
 * folds each remaining profile's ruleSet left to right into one boolean. Each rule is sent by its
 * variable name to a private checker that compares one attribute of the event (policy id, file
 * name, location, file type or owner) under the rule's condition. Every profile that ends true
 * triggers entityAnalyzer.alertResponse, and the method reports whether any did.
 */
package com.calvodex.dsp.riskanalysis.incidentprofile;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.incidents.DspIncidentsHandler;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.analyzer.RAEntityAnalyzer;
import com.calvodex.fap.common.server.dlp.Policy;
import com.calvodex.fap.common.server.dlp.PolicyBroker;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAIncidentProfileValidator
{
	public static boolean isForwardShareFileIncident(PolicyBroker policyBrokerObject, Policy policy, RAEntityAnalyzer entityAnalyzer)
	{
		try
		{
			ResourceBundleMgr.getInstance().getBundle();

			DspIncidentsHandler dspIncidentsHandlerObject = DspIncidentsHandler.getInstance();
			// Details are requested for module id 3 with the flag set to true. The result must
			// hold an "incidentProfiles" array, or getJSONArray throws and the catch below returns
			// false.
			JSONObject incidentProfilesDetails = dspIncidentsHandlerObject.getIncidentDetailsForModule(new Long(3L), true);

			JSONArray incidentProfiles = incidentProfilesDetails.getJSONArray("incidentProfiles");

			JSONObject eachProfile = null;

			// These ids are compared with each profile's PROFILE_TYPE_ID. The Long operands unbox,
			// so == compares numbers, not references.
			Long fileServerProfileTypeId = 10L;
			Long oneDriveProfileTypeId = 11L;

			int dataSource = RAConstants.DataSource.FILE_SERVER_SHARE;

			long profileTypeId = 0;

			boolean isIncidentRaised = false;

			for (int eachProfileIndex = 0; eachProfileIndex < incidentProfiles.length(); eachProfileIndex++)
			{
				eachProfile = incidentProfiles.getJSONObject(eachProfileIndex);

				long incidentId = eachProfile.getLong("incidentId");

				fileServerProfileTypeId = 10L;
				oneDriveProfileTypeId = 11L;

				// Each profile starts at the file-server source, and only type 11 switches it to
				// OneDrive. A profile of any other type keeps the file-server value, but neither
				// branch below runs for it because both also test the type id.
				dataSource = RAConstants.DataSource.FILE_SERVER_SHARE;
				profileTypeId = eachProfile.getLong("PROFILE_TYPE_ID");
				if (profileTypeId == oneDriveProfileTypeId)
				{
					dataSource = RAConstants.DataSource.ONE_DRIVE;
				}
				// The broker's own source must equal the source implied by the profile type. This
				// means a file-server profile is judged only for file-server events, and a
				// OneDrive profile only for OneDrive events.
				int orginalDS = policyBrokerObject.getDataSource();

				JSONArray criteriaSet;

				if (profileTypeId == fileServerProfileTypeId && orginalDS == dataSource)
				{
					// PROF_TYPE_MAP is keyed by the type id as a string, here "10". In org.json a
					// missing key makes getJSONObject throw, which ends the whole scan with false,
					// including any profiles still left.
					JSONObject fileServerOptions = eachProfile.getJSONObject("PROF_TYPE_MAP").getJSONObject(fileServerProfileTypeId.toString());

					if (fileServerOptions != null)
					{
						criteriaSet = fileServerOptions.getJSONObject("PROFILE_INFO").getJSONObject("includeRuleVariables").getJSONArray("ruleSet");

						// The fold starts at false, so an empty ruleSet never raises an alert.
						boolean criteriaSetTorF = false;
						boolean criteriaResult;
						for (int i = 0; i < criteriaSet.length(); i++)
						{
							JSONObject eachCriteria = criteriaSet.getJSONObject(i);

							// A rule counts as AND only when its interRuleCondition has OBJECT_ID
							// 2. An absent interRuleCondition, or any other id, makes it OR. The
							// (int) cast needs that value to be stored as an Integer.
							boolean interRuleConditionAND = false;
							if (eachCriteria.has("interRuleCondition"))
							{
								if( (int) eachCriteria.getJSONObject("interRuleCondition").get("OBJECT_ID")==2 )
									interRuleConditionAND = true;
							}

							// A rule whose variable name matches none of the five names below
							// evaluates to false.
							criteriaResult = false ;
							if ( eachCriteria.getJSONObject("variableID").get("OBJECT_NAME").toString().equals("fap.risk_analysis.config.edit_incident.criteria.policy") ){

								criteriaResult = isPolicyCriteriaSatisfied(eachCriteria, policy);

							} else if ( eachCriteria.getJSONObject("variableID").get("OBJECT_NAME").toString().equals("fap.risk_analysis.config.edit_incident.criteria.file_name") ){

								criteriaResult = isFileNameCriteriaSatisfied(eachCriteria, policyBrokerObject);

							} else if ( eachCriteria.getJSONObject("variableID").get("OBJECT_NAME").toString().equals("fap.risk_analysis.config.edit_incident.criteria.location") ){

								criteriaResult = isLocationCriteriaSatisfied(eachCriteria, policyBrokerObject);

							} else if ( eachCriteria.getJSONObject("variableID").get("OBJECT_NAME").toString().equals("fap.risk_analysis.config.edit_incident.criteria.file_type") ){
								criteriaResult = isFileTypeCriteriaSatisfied(eachCriteria, policyBrokerObject);

							} else if ( eachCriteria.getJSONObject("variableID").get("OBJECT_NAME").toString().equals("fap.risk_analysis.config.edit_incident.criteria.file_owner") ){

								criteriaResult = isFileOwnerCriteriaSatisfied(eachCriteria, policyBrokerObject);
							}

							// Rules fold left to right: an AND rule counts only while the set is true, an OR rule only while it is false
							if( (criteriaSetTorF==false && interRuleConditionAND==false) || (criteriaSetTorF && interRuleConditionAND) ){
								// Worked example: rules [A=true, OR B=false, AND C=true] give true
								// after A, skip B because the set is already true, and stay true
								// after C. Rules [A=false, AND B=true] stay false. A first rule
								// marked AND is never applied, because the set is still false when
								// it is reached.
								criteriaSetTorF = criteriaResult;
							}
						}

						if( criteriaSetTorF ){
							isIncidentRaised = true;
							// Each matching profile sends its own alert with its incidentId, so
							// two matching profiles produce two alerts for one event.
							entityAnalyzer.alertResponse(incidentId, policy);
						}
					}
				}
				// This is the same evaluation as above, for OneDrive profiles keyed "11" in
				// PROF_TYPE_MAP. Any change to rule handling must be made in both blocks to keep
				// them in step.
				if (profileTypeId == oneDriveProfileTypeId && orginalDS == dataSource)
				{
					JSONObject onedriveOptions = eachProfile.getJSONObject("PROF_TYPE_MAP").getJSONObject(oneDriveProfileTypeId.toString());

					if (onedriveOptions != null)
					{
						criteriaSet = onedriveOptions.getJSONObject("PROFILE_INFO").getJSONObject("includeRuleVariables").getJSONArray("ruleSet");

						boolean criteriaSetTorF = false;
						boolean criteriaResult;
						for (int i = 0; i < criteriaSet.length(); i++)
						{
							JSONObject eachCriteria = criteriaSet.getJSONObject(i);

							boolean interRuleConditionAND = false;
							if (eachCriteria.has("interRuleCondition"))
							{
								if( (int) eachCriteria.getJSONObject("interRuleCondition").get("OBJECT_ID")==2 )
									interRuleConditionAND = true;
							}

							criteriaResult = false ;
							if ( eachCriteria.getJSONObject("variableID").get("OBJECT_NAME").toString().equals("fap.risk_analysis.config.edit_incident.criteria.policy") ){

								criteriaResult = isPolicyCriteriaSatisfied(eachCriteria, policy);

							} else if ( eachCriteria.getJSONObject("variableID").get("OBJECT_NAME").toString().equals("fap.risk_analysis.config.edit_incident.criteria.file_name") ){

								criteriaResult = isFileNameCriteriaSatisfied(eachCriteria, policyBrokerObject);

							} else if ( eachCriteria.getJSONObject("variableID").get("OBJECT_NAME").toString().equals("fap.risk_analysis.config.edit_incident.criteria.location") ){

								criteriaResult = isLocationCriteriaSatisfied(eachCriteria, policyBrokerObject);

							} else if ( eachCriteria.getJSONObject("variableID").get("OBJECT_NAME").toString().equals("fap.risk_analysis.config.edit_incident.criteria.file_type") ){
								criteriaResult = isFileTypeCriteriaSatisfied(eachCriteria, policyBrokerObject);

							} else if ( eachCriteria.getJSONObject("variableID").get("OBJECT_NAME").toString().equals("fap.risk_analysis.config.edit_incident.criteria.file_owner") ){

								criteriaResult = isFileOwnerCriteriaSatisfied(eachCriteria, policyBrokerObject);
							}

							// Rules fold left to right: an AND rule counts only while the set is true, an OR rule only while it is false
							if( (criteriaSetTorF==false && interRuleConditionAND==false) || (criteriaSetTorF && interRuleConditionAND) ){
								criteriaSetTorF = criteriaResult;
							}
						}

						if( criteriaSetTorF ){
							isIncidentRaised = true;
							entityAnalyzer.alertResponse(incidentId, policy);
						}
					}
				}
			}
			// The result is true when at least one profile sent an alert.
			return isIncidentRaised;
		}
		catch (Exception e)
		{
			// Alerts already sent for earlier profiles stay sent, even though an exception here
			// makes the method return false.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The rule's values are an array of policy ids stored as strings. Each is parsed with
	 * Long.parseLong, so a non-string entry fails the cast and a non-numeric one fails the parse,
	 * and either exception reaches the caller's catch. Example: values ["4","7"] with policy id 7
	 * give isContains=true, which does_not_equal turns into false. Any condition other than
	 * does_not_equal is treated as a membership test.
	 */
	private static boolean isPolicyCriteriaSatisfied(JSONObject criteriaDetails, Policy policy) throws Exception{
		boolean isContains = false;
		JSONArray values = criteriaDetails.getJSONArray("values");
		for(int i=0; i<values.length(); i++)
		{
			Long eachPolicyId = Long.parseLong((String)values.get(i));
			if(eachPolicyId.equals(policy.getId()))
			{
				isContains = true;
				break;
			}
		}
		if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_equal") ){

			return !isContains;

		}else {

			return isContains;
		}

	}

	private static boolean isFileNameCriteriaSatisfied(JSONObject criteriaDetails, PolicyBroker policyBrokerObject) throws Exception{
		// The rule value is read in its string form, and both it and the file name are lowercased,
		// so all eight conditions ignore case. Example: file name "Report.PDF" under ends_with
		// ".pdf" gives true. A null file name throws on toLowerCase, and an unrecognised condition
		// gives false.
		String values = criteriaDetails.get("values").toString();
		values = values.toLowerCase();

		String filename = policyBrokerObject.getFilename();
		filename = filename.toLowerCase();

		if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.equals") ){

			return filename.equals(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_equal") ){

			return !filename.equals(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.contains") ){

			return filename.contains(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_contain") ){

			return !filename.contains(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.starts_with") ){

			return filename.startsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_start_with") ){

			return !filename.startsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.ends_with") ){

			return filename.endsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_end_with") ){

			return !filename.endsWith(values);

		}else {
			return false;
		}
	}

	/**
	 * The location compared here is the broker's full entity name, lowercased like the rule value.
	 * Example: "C:\Data\HR\plan.txt" under contains "hr" gives true, and under does_not_contain
	 * gives false. An unrecognised condition name returns false.
	 */
	private static boolean isLocationCriteriaSatisfied(JSONObject criteriaDetails, PolicyBroker policyBrokerObject) throws Exception{
		String values = criteriaDetails.get("values").toString();
		values = values.toLowerCase();

		String location = policyBrokerObject.getFullEntityName();
		location = location.toLowerCase();

		if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.equals") ){

			return location.equals(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_equal") ){

			return !location.equals(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.contains") ){

			return location.contains(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_contain") ){

			return !location.contains(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.starts_with") ){

			return location.startsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_start_with") ){

			return !location.startsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.ends_with") ){

			return location.endsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_end_with") ){

			return !location.endsWith(values);

		}else {
			return false;
		}
	}

	/**
	 * The same eight case-insensitive conditions are applied to the broker's file type. Because
	 * each negated condition is the exact inverse of its positive one, a type either matches
	 * equals or does_not_equal, never both. An unrecognised condition returns false.
	 */
	private static boolean isFileTypeCriteriaSatisfied(JSONObject criteriaDetails, PolicyBroker policyBrokerObject) throws Exception{
		String values = criteriaDetails.get("values").toString();
		values = values.toLowerCase();

		String fileType = policyBrokerObject.getFileType();
		fileType = fileType.toLowerCase();

		if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.equals") ){

			return fileType.equals(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_equal") ){

			return !fileType.equals(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.contains") ){

			return fileType.contains(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_contain") ){

			return !fileType.contains(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.starts_with") ){

			return fileType.startsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_start_with") ){

			return !fileType.startsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.ends_with") ){

			return fileType.endsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_end_with") ){

			return !fileType.endsWith(values);

		}else {
			return false;
		}
	}

	/**
	 * The same eight case-insensitive conditions are applied to the broker's file owner name.
	 * Example: owner "Admin" under starts_with "ad" gives true. A null owner name throws on
	 * toLowerCase, which ends the caller's evaluation with false.
	 */
	private static boolean isFileOwnerCriteriaSatisfied(JSONObject criteriaDetails, PolicyBroker policyBrokerObject) throws Exception{
		String values = criteriaDetails.get("values").toString();
		values = values.toLowerCase();

		String fileOwnerName = policyBrokerObject.getFileOwner();
		fileOwnerName = fileOwnerName.toLowerCase();

		if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.equals") ){

			return fileOwnerName.equals(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_equal") ){

			return !fileOwnerName.equals(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.contains") ){

			return fileOwnerName.contains(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_contain") ){

			return !fileOwnerName.contains(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.starts_with") ){

			return fileOwnerName.startsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_start_with") ){

			return !fileOwnerName.startsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.ends_with") ){

			return fileOwnerName.endsWith(values);

		}else if ( criteriaDetails.getJSONObject("conditionId").get("OBJECT_NAME").toString().equals("fap.condition.does_not_end_with") ){

			return !fileOwnerName.endsWith(values);

		}else {
			return false;
		}
	}

}
