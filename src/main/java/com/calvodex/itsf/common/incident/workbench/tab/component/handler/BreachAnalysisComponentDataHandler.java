/*
 * Builds the JSON for the four dark web insight widgets of a breach incident from the component
 * state cState. getData maps the widget name to one builder. Each builder lists the cState fields
 * to show, with an optional component-parameter JSON string and client template per field, and
 * getProcessedComponentData turns those lists into labelled rows. Labels and risk texts come from
 * the static resourceBundle, which getData loads before any builder runs. The recommendation
 * widget also reads the last mail time for the incident's email from the
 * ITSThreatBreachMAILDetails table.
 */
package com.calvodex.itsf.common.incident.workbench.tab.component.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.itsf.common.incident.workbench.tab.component.AnalysisTabComponentDataInterface;
import com.calvodex.itsf.common.incident.workbench.tab.component.constants.WidgetConstants;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class BreachAnalysisComponentDataHandler implements AnalysisTabComponentDataInterface
{

	/**
	 * Shared by all instances and the static helpers; it is set once, from the locale of the first
	 * getData call, and reused for every later call whatever that call's locale.
	 */
	private static ADSResourceBundle      resourceBundle                = null;
	/**
	 * JSON text, parsed anew for each row that uses it, that attaches a triggerIncidentWorkbench
	 * action for THREAT_ANALYSIS, with its styling, to a row.
	 */
	private static final String           IWB_COMPONENT_PARAM           = "{" +
																			"\"ACTION\" : \"triggerIncidentWorkbench\"," +
																			"\"ANALYSIS_TYPE\":\"THREAT_ANALYSIS\"," +
																			"\"CLASS_NAME\":\"fw-bg-e4 fw-br-3 fw-p-5 fw-pt-2 fw-pb-2 cursor-pointer\"," +
																			"\"ICON_CLASS\":\"fw-s2-inline-icon fw-icn-computer-search-sm fw-mt-m4 fw-mb-m2\"," +
																			"\"ORDER_BY\" : \"icon\"" +
																		"}";
	                                                                    
	                                                                    
	/**
	 * Returns null when anything throws, such as a name outside Widgets or a missing EMAIL in
	 * cState. Returns an empty object for a Widgets constant with no case below.
	 */
	@Override                                                           
	public JSONObject getData(Long componentID, String componentName, JSONObject cState, String resourceKey, TimeZone timezone, Locale locale) throws Exception
	{
		JSONObject componentData = new JSONObject();
		
		if(resourceBundle == null)
		{
			resourceBundle = I18N.getInstance().getBundle(locale);
		}
		try
		{
			WidgetConstants.Widgets widget = WidgetConstants.Widgets.valueOf(componentName);
			switch(widget)
			{
				case DARK_WEB_INSIGHTS_INFO :
					return getDescriptionInfo(cState);
				
				case DARK_WEB_INSIGHTS_ADDITIONAL_INFO :
					return getAdditionalInfo(cState);
					
				case DARK_WEB_INSIGHTS_PERSONAL_INFO :
					return getPersonalInfo(cState);
					
				case DARK_WEB_INSIGHTS_RECOMMENDATION :
					return getRecommendationInfo(cState);
			}
		}
		catch(Exception e) 
		{
			return null;
		}
		return componentData;
	}

	private JSONObject getDescriptionInfo(JSONObject cState)
	{
		JSONObject componentData = new JSONObject();
		// When cState lacks DESCRIPTION, opt gives null and org.json put with null leaves the key
		// out.
		componentData.put("DESCRIPTION", cState.opt("DESCRIPTION"));
		
		String[] fields = {"SOURCE", "DOMAIN", "PASSWORD"};
		// Entries pair with fields by index, so only DOMAIN gets the workbench action.
		String[] componentParams = {null , IWB_COMPONENT_PARAM, null};

		componentData.put("data", getProcessedComponentData(cState, fields, componentParams, null));
		
		return componentData;
	}
	
	private JSONObject getAdditionalInfo(JSONObject cState)
	{
		JSONObject componentData = new JSONObject();
		
		// The null default keeps a missing ENCRYPTIONTYPE as null, which getSeverityLevelKey reads
		// as no encryption. SEVERITYLEVEL has no such default, so a missing level arrives as an
		// empty string.
		JSONObject passwordComponentParam = getSeverityLevelKey(cState.optString("SEVERITYLEVEL"), cState.optString("ENCRYPTIONTYPE", null));   
		
		String deviceComponentParam = "{\"ACTION\" : \"copyToClipboard\",\"ICON_CLASS\":\"fw-inline-icon fw-icn-clipboard-copy cursor-pointer\",\"ORDER_BY\" : \"text\"}";
		String passwordComponent = "incident-workbench/tabs/constella-analysis/password-template";
		String[] fields = {"REQUEST_URI", "ENCRYPTIONTYPE", "SERIALNUMBER"};
		// The password parameters are serialised here and parsed back in
		// getProcessedComponentData, since all parameters travel as JSON strings.
		String[] componentParams = {IWB_COMPONENT_PARAM,  passwordComponentParam.toString(), deviceComponentParam};
		// Only the ENCRYPTIONTYPE row is rendered with the password template; the other two rows
		// get no CLIENT_COMPONENT.
		String[] clientComponent = {null, passwordComponent, null};     

		componentData.put("data", getProcessedComponentData(cState, fields, componentParams, clientComponent));
		
		return componentData;
	}
	
	private JSONObject getPersonalInfo(JSONObject cState)
	{
		JSONObject componentData = new JSONObject();
		
		String[] fields = {"USERNAME", "IPADDRESS", "CARD_NUMBER"};
		String[] componentParams = {null , IWB_COMPONENT_PARAM, null};

		componentData.put("data", getProcessedComponentData(cState, fields, componentParams, null));
		
		return componentData;  
	}
	
	private JSONObject getRecommendationInfo(JSONObject cState) throws DataAccessException
	{
		JSONObject componentData = new JSONObject();
		String[] fields = {"RECOMMENDATION"};
		String[] componentParams = {IWB_COMPONENT_PARAM};

		componentData.put("data", getProcessedComponentData(cState, fields, componentParams, null));
		// getString throws if EMAIL is absent, so the whole widget comes back null from getData.
		componentData.put("last_mailed_time", getLastMailedDateAndTime(cState.getString("EMAIL")));
		componentData.put("RECOMMENDATION", cState.opt("RECOMMENDATION"));
		
		return componentData;
	}
	
	private JSONObject getSeverityLevelKey(String severityLevel, String encryptionType)
	{
		JSONObject passwordComponentParams = new JSONObject();
		String severity, iconClass, className;
		// Encryption type wins over severity: a row with ENCRYPTIONTYPE "sha1" is MediumRisk
		// whatever SEVERITYLEVEL says. Otherwise a null level, or one containing "Low", is
		// LowRisk, and everything else, the empty string included, is HighRisk.
		if(encryptionType != null)
		{
			severity = "MediumRisk";
			iconClass = "fw-s2-inline-icon fw-icn-alert-warning-md";
			className = "badge-mediumrisk";
		}
		else if(severityLevel == null || severityLevel.contains("Low"))
		{
			severity = "LowRisk";
			iconClass = "fw-s2-inline-icon fw-icn-alert-low-md";
			className = "badge-lowrisk";
		}
		else
		{
			severity = "HighRisk";
			iconClass = "fw-inline-icon fw-icn-alert-danger-md";
			className = "badge-highrisk";
		}
		
		// The risk name is the suffix of three bundle keys. For MediumRisk the TYPE text also gets
		// the upper-cased type appended, e.g. " SHA1".
		passwordComponentParams.put("TYPE", resourceBundle.getString("its.analysis.tabs.component.dark_web_insights.password."+severity)+(encryptionType != null ? " "+encryptionType.toUpperCase() : ""));
		passwordComponentParams.put("SEVERITYLEVEL", resourceBundle.getString("its.analysis.tabs.component.dark_web_insights.severity.name."+severity));
		passwordComponentParams.put("DESCRIPTION", resourceBundle.getString("its.analysis.tabs.component.dark_web_insights.severity.description."+severity));
		passwordComponentParams.put("CLASS_NAME", className );
		passwordComponentParams.put("ICON_CLASS", iconClass );
		
		return passwordComponentParams;
	}
	
	/**
	 * Returns one row per field with a localized name and the raw cState value. componentParams
	 * must match fields in length; clientComponent may be null or shorter.
	 */
	private static JSONArray getProcessedComponentData( JSONObject cState, String[] fields, String[] componentParams, String[] clientComponent)
	{
		// A length mismatch yields null, so the caller's put leaves no "data" entry.
		if(fields.length != componentParams.length)
		{
			return null;
		}
		JSONArray res = new JSONArray();
		for(int i = 0 ; i < fields.length; i++)
		{
			JSONObject row = new JSONObject();
			// The label key is the fixed prefix plus the field name, e.g. ending in
			// dark_web_insights.DOMAIN.
			row.put("name",  resourceBundle.getString("its.analysis.tabs.component.dark_web_insights."+fields[i]));
			row.put("value", cState.opt(fields[i]));
			if(componentParams[i] != null)
			{
				// Each row gets its own parsed object, so no two rows share parameter instances.
				row.put("COMPONENT_PARAMS", new JSONObject(componentParams[i]));
			}
			if(clientComponent != null && clientComponent.length > i && clientComponent[i] != null)
			{
				row.put("CLIENT_COMPONENT", clientComponent[i]);
			}
			res.put(row);
		}
		return res;
	}
	
	/**
	 * Returns the localized "never" text when no mail row exists for the address. Otherwise it
	 * returns the first row's LAST_MAIL_TIME in the display date format.
	 */
	private static String getLastMailedDateAndTime(String meailId) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("ITSThreatBreachMAILDetails", "EMAIL"), meailId, QueryConstants.EQUAL);
		DataObject dataObj = CommonUtil.getPersistence().get("ITSThreatBreachMAILDetails", criteria);
		String lastUpdatedMailTime = resourceBundle.getString("its.common.never");
		if(!dataObj.isEmpty())
		{
			Row row = dataObj.getFirstRow("ITSThreatBreachMAILDetails");
			// LAST_MAIL_TIME is taken as epoch milliseconds, the unit new Date(long) expects.
			Long timestamp = (Long) row.get("LAST_MAIL_TIME");
			Date date = new Date(timestamp);
			SimpleDateFormat sdf = TimeUtil.getUserLocaleDateFormatter(ImplProvider.getDateFormatAdapter().getDisplayDateFormat());
			lastUpdatedMailTime = sdf.format(date);
		}
		return lastUpdatedMailTime;
	}
	
	
}
