/*
 * Serves dashboards and widgets that are embedded and opened through an access token, through the
 * hooks of an EmbedDashboardAdapter. preProcess finds the user behind the accessToken parameter
 * and rejects inactive users. It then resets session attributes, stores the default view name and
 * the time range, and installs a credential for that user. fillResponse reports whether archived
 * indices must be restored for the item's time range, postProcess counts each use per tab or
 * widget container, and setResponse puts the user's locale, time format and time zone on the
 * request. Failures become BaseStatusCode errors.
 */
package com.calvodex.ela.server.dashboard;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.METrackerUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.EmbedDashboardAdapter;
import com.calvodex.ads.fw.common.layout.EmbedDashboardUtils;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ela.server.settings.util.DashboardProfilesUtil;
import com.zoho.za.dae.schedule.PreArchiveHandler;
import com.zoho.za.dae.utils.ArchiveUtils;

import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmbedDashboardImpl extends EmbedDashboardAdapter {

	@Override
	public void fillResponse(JSONObject requestParams) throws BaseStatusCode {
		if (requestParams.has("isDashboard")) {
			requestParams.put("IS_UNARCHIVE_NEEDED", getArchiveRequiredDetails(requestParams.getLong("UNIQUE_ID"), requestParams.getBoolean("isDashboard")));
		}
	}

	/**
	 * Resolves the owner of an embed link. The dashboard table is read when isDashBoard is true
	 * and the widget table otherwise, filtered on ACCESS_TOKEN. The USER_ID of the first matching
	 * row is returned, and a data access failure becomes status 7429.
	 */
	public long getUserId(String groupShareToken, boolean isDashBoard) throws BaseStatusCode {
		String tableName = isDashBoard ? "ADSEmbedDashboardDetails" : "ADSEmbedWidgetDetails";
		SelectQuery getUserId = new SelectQueryImpl(Table.getTable(tableName));
		getUserId.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
		getUserId.addSelectColumn(Column.getColumn(tableName, "USER_ID"));
		getUserId.setCriteria(new Criteria(Column.getColumn(tableName, "ACCESS_TOKEN"), groupShareToken,
				0));
		try {
			DataObject dO = CommonUtil.getPersistence().get(getUserId);
			return (Long) dO.getFirstRow(tableName).get("USER_ID");
		} catch (DataAccessException e) {
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Returns the name of the user's default view, or "All Group" when no name is stored for that
	 * view.
	 */
	public String getViewName(Long userId) throws BaseStatusCode {
		try {
			Long defaultViewId = DashboardProfilesUtil.getDefaultViewId(userId);
			String viewName = DashboardProfilesUtil.getValueFromDBForColumn(userId, defaultViewId, "VIEW_NAME");
			return viewName == null ? "All Group" : viewName;
		} catch (DataAccessException e) {
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	@Override
	public void preProcess(HttpServletRequest req, JSONObject jsonDetails) throws BaseStatusCode {
		try {
			Long userId = getUserId(req.getParameter("accessToken"), jsonDetails.getBoolean("isDashboard"));
			if (!TechnicianUtil.isUserActive(userId)) {
				throw BaseStatusCode.getBaseStatusCode(Long.valueOf(2L));
			}
			// The session is reused or created. The old credential and the dynamic-source view id
			// are removed before the new credential is set, so values from an earlier user do not
			// remain. lastSelectedViewName is set to the embed owner's default view.
			HttpSession session = req.getSession();
			session.removeAttribute("com.adventnet.authentication.Credential");
			session.removeAttribute("NEWMODEL_DYNAMICSOURCE_VIEWID");
			session.setAttribute("lastSelectedViewName", getViewName(userId));

			// The time range derived from jsonDetails is written back under DATE for the handlers
			// that run later.
			JSONObject range = EmbedDashboardUtils.getTimeRange(jsonDetails);
			jsonDetails.put("DATE", range);

			// The credential carries only the user id; every other field is null.
			AuthUtil.setUserCredential(new Credential(userId, null, null, null, null, null, null, null, null, null, null));
		} catch (Exception e) {
			throw BaseStatusCode.getBaseStatusCode(-1);
		}
	}

	@Override
	public void postProcess(JSONObject responseResult) throws BaseStatusCode {
		// A response that still holds UNIQUE_ID is left untouched and is not counted.
		if (responseResult.has("UNIQUE_ID")) {
			return;
		}
		boolean isDashboard = responseResult.getBoolean("isDashboard");
		HashMap<String, String> map = new HashMap<>();
		if (isDashboard) {
			try {
				String lang = String.valueOf(I18NUtil.getLocale(I18NUtil.getLocaleId(UserHandler.getUserId())));
				ADSResourceBundle bundle = null;
				if (lang != null) {
					bundle = I18N.getInstance().getBundle(I18NUtil.getLocale(lang));
				} else {
					bundle = I18N.getInstance().getBundle();
				}
				// The tab name is resolved through a bundle picked from the current user's locale,
				// so the tracked TAB_NAME is localized.
				String tabName = TabsHandler.getTabName(responseResult.getLong("tabId"), bundle);
				map.put("TAB_ID", String.valueOf(responseResult.getLong("tabId")));
				map.put("TAB_NAME", tabName);
				// Increments COUNT of METrackerEmbedDashboard for this tab id and name; any
				// failure in this branch becomes status 7431.
				METrackerUtil.getInstance().updateCount(map, "METrackerEmbedDashboard", "COUNT");
			} catch (Exception e) {
				throw BaseStatusCode.getBaseStatusCode(7431);
			}
		} else {
			// containerId is required here, while optString gives an empty name when containerName
			// is absent.
			map.put("CONTAINER_ID", String.valueOf(responseResult.getLong("containerId")));
			map.put("CONTAINER_NAME", responseResult.optString("containerName"));
			METrackerUtil.getInstance().updateCount(map, "METrackerEmbedWidget", "COUNT");
		}
	}

	@Override
	public void setResponse(HttpServletRequest req, HttpServletResponse res) throws BaseStatusCode {
		try {
			// The userId attribute must already be set on the request as a Long.
			Long userID = (Long) req.getAttribute("userId");
			if (!TechnicianUtil.isUserActive(userID)) {
				throw BaseStatusCode.getBaseStatusCode(Long.valueOf(2L));
			}
			Locale userLocale = UserHandler.getUserAdapter().getLocale(userID);
			JSONObject dateTimeDetails = PersonalizeUtil.getDateTimeFormat(userID, userLocale, null);
			req.setAttribute("locale", userLocale);
			// Two pattern letters are upper-cased for the client, for example "dd/MM/yyyy HH:mm"
			// becomes "DD/MM/YYYY HH:mm".
			req.setAttribute("TIME_FORMAT", dateTimeDetails.getString("TIME_FORMAT").replace("yyyy", "YYYY").replace("dd", "DD"));
			req.setAttribute("TIME_ZONE", dateTimeDetails.getString("TIME_ZONE_STRING"));
		} catch (Exception e) {
			throw BaseStatusCode.getBaseStatusCode(-1);
		}
	}

	/**
	 * Fetches the archive details for embed dashboard
	 */
	public boolean getArchiveRequiredDetails(long id, boolean isDashboard) throws BaseStatusCode {
		// Getting start and end time of the dashboard or widget
		JSONObject unarchConstants = new JSONObject();
		unarchConstants.put("isDashboard", isDashboard);
		unarchConstants.put("uniqueId", id);
		JSONObject unarchDetails = new JSONObject();
		// The startTime and endTime of the item's range drive both checks and the per-prefix
		// lookups below.
		JSONObject timeRangeDetails = EmbedDashboardUtils.getTimeRange(unarchConstants);
		Long indexArchivalDays = ArchiveUtils.getIndexArchiveDays();
		boolean isUnarchNeeded = PreArchiveHandler.isUnarchiveNeeded(timeRangeDetails.getLong("startTime"), indexArchivalDays);
		boolean isUnarchRunning = PreArchiveHandler.isUnarchiveRunning();
		if (isUnarchNeeded && !isUnarchRunning) { // When unarchive is needed and not running, then move to respective archive
			JSONArray indexPrefixDetails = new JSONArray();
			indexPrefixDetails.put("logs_");
			indexPrefixDetails.put("alert_");
			for (int i = 0; i < indexPrefixDetails.length(); i++) {
				// Each call receives the details gathered so far and returns them, so the results
				// for the logs_ and alert_ prefixes end up combined in one object.
				unarchDetails = PreArchiveHandler.getUnarchiveDetails(timeRangeDetails.getLong("startTime"), timeRangeDetails.getLong("endTime"), indexPrefixDetails.optString(i), indexArchivalDays, unarchDetails);
			}
		}
		// A missing TOTAL_FILES_COUNT reads as 0. The result is therefore false when an unarchive
		// is already running or no archived files were found, and otherwise equals isUnarchNeeded.
		return (unarchDetails.optInt("TOTAL_FILES_COUNT") == 0 ? false : isUnarchNeeded); // If any indices are archived
		
	}

}
