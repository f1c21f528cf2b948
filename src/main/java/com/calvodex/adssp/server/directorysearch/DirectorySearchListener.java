package com.calvodex.adssp.server.directorysearch;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.listener.AbstractListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The employee search: finds the users of the searched domains whose name, display name, logon
 * name or mail contains the search text, stores them as a report generation (report 10001) through
 * the search queue, and pages through the stored result. One listener serves one session.
 */
public class DirectorySearchListener extends AbstractListener
{
	private static final Logger LOGGER = Logger.getLogger(DirectorySearchListener.class.getName());
	private static final Integer DIRECTORY_SEARCH_REPORT_ID = 10001;
	private static final String[] SEARCHED_ATTRIBUTES = {"cn", "displayName", "sAMAccountName", "mail"};

	private String searchFilter = null;

	public DirectorySearchListener()
	{
		reportId = DIRECTORY_SEARCH_REPORT_ID;
		baseTableName = "ADSMUserGeneralDetails";
		resultTableName = "ADSMUserReportResult";
		title = "adssp.directory_search.title";
	}

	public void init(HttpServletRequest request)
	{
		queue = new DirectorySearchQueue();
		rb = ResourceBundleMgr.getInstance().getBundle(request);
		Object sessionLoginId = request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		loginId = sessionLoginId == null ? 1L : (Long) sessionLoginId;
	}

	/**
	 * Starts a search for SEARCH_STRING in the domains of DOMAIN_LIST (else DOMAIN_NAME, else the
	 * default domain) on a background thread; a search still running is left to finish.
	 */
	public void start(final JSONObject requestParams)
	{
		if (!isCompleted) {
			return;
		}
		isCompleted = false;
		continueAction = true;
		String text = ADHandler.escapeFilterValue(requestParams.optString("SEARCH_STRING", "").trim());
		StringBuilder filter = new StringBuilder("(&(objectCategory=person)(objectClass=user)(|");
		for (String attribute : SEARCHED_ATTRIBUTES) {
			filter.append('(').append(attribute).append("=*").append(text).append("*)");
		}
		searchFilter = filter.append("))").toString();
		final List<String> domains = new ArrayList<String>();
		JSONArray domainList = requestParams.optJSONArray("DOMAIN_LIST");
		for (int i = 0; domainList != null && i < domainList.length(); i++) {
			domains.add(domainList.getString(i));
		}
		if (domains.isEmpty()) {
			domains.add(requestParams.optString("DOMAIN_NAME", DomainHandler.getDefaultDomain(loginId)));
		}
		Hashtable reportProps = new Hashtable();
		reportProps.put("REPORT_ID", reportId);
		reportProps.put("LOGIN_ID", loginId);
		reportProps.put("DOMAIN_NAME", domains.get(0));
		reportProps.put("DESCRIPTION", title);
		reportProps.put("STATUS", Long.valueOf(0));
		generationId = ReportHandler.addReportGenerationDetails(reportProps);
		queue.setTableProps(getQueueProps());
		final ArrayList attributeList = getAttributeList();
		new Thread(() -> {
			try {
				for (String domain : domains) {
					if (!continueAction) {
						break;
					}
					domainName = domain;
					try {
						doAction(domain, loginId, DomainHandler.getDefaultNamingContext(domain), attributeList, this);
					} catch (Exception e) {
						errorMessage = e.getMessage();
						LOGGER.log(Level.WARNING, "Directory search in " + domain + " failed: " + e);
					}
				}
			} finally {
				completedAction();
			}
		}, "DirectorySearch").start();
	}

	@Override
	protected void doAction(String domain, Long loginId, String domainDN, ArrayList attributeList, NativeListener listener) throws Exception
	{
		// the directory is read with the domain's configured account, which the default administrator's
		// login uses: a domain user signed in to the portal keeps no directory password here
		ADHandler.getObjects(domain, TechnicianUtil.getDefaultAdminLoginId(), domainDN, attributeList, searchFilter, listener, null);
	}

	/** Writes one user found: its rows in the search's tables, then its GUID into the result. */
	@Override
	public void addRow(Properties prop)
	{
		try {
			String guid = getGuid(prop);
			if (guid == null) {
				return;
			}
			Hashtable tableRowMap = new Hashtable();
			Hashtable relationalRowMap = new Hashtable();
			for (Object table : ReportAttributeHandler.getInstance().getTableNames(reportId)) {
				String tableName = (String) table;
				Row row = new Row(tableName);
				row.set(tableKey, guid);
				ArrayList multipleRows = new ArrayList();
				for (Object attribute : ReportAttributeHandler.getInstance().getAttributes(tableName, reportId)) {
					Properties p = (Properties) attribute;
					String column = p.getProperty("ATTRIB_COLUMN_NAME");
					ArrayList values = getDBCustomizedValues(column, p.getProperty("ATTRIB_LDAP_NAME"), prop);
					if (Integer.valueOf(1).equals(p.get("RELATIONAL_TYPE"))) {
						for (int k = 0; values != null && k < values.size(); k++) {
							Row valueRow = new Row(tableName);
							valueRow.set(tableKey, guid);
							valueRow.set(column, values.get(k));
							multipleRows.add(valueRow);
						}
					} else if (!tableKey.equals(column)) {
						row.set(column, values == null || values.isEmpty() ? "-" : values.get(0));
					}
				}
				ArrayList rows = new ArrayList();
				rows.add(row);
				if (multipleRows.isEmpty()) {
					tableRowMap.put(tableName, rows);
				} else {
					relationalRowMap.put(tableName, multipleRows);
				}
			}
			totalCount++;
			queue.addToQueue("user", guid, tableRowMap, relationalRowMap);
			updatedCount++;
			queue.checkForNextUpdate();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Search result not stored", e);
		}
	}

	@Override
	public void updateUI()
	{
	}

	/** True once the search has stored results for its generation or has ended. */
	public boolean isDataFetched(JSONObject requestParams)
	{
		return generationId != null && (isCompleted || getResultCount() > 0);
	}

	public boolean isDataCompletelyFetched()
	{
		return isCompleted;
	}

	/**
	 * Puts the page of results that START_INDEX and RANGE (default 25) ask for into the request
	 * parameters as REPORT_ROWS, with TOTAL_COUNT and any ERROR_MESSAGE of the search.
	 */
	public void setReportRows(JSONObject requestParams)
	{
		ArrayList attributeList = new ArrayList();
		for (Object table : ReportAttributeHandler.getInstance().getTableNames(reportId)) {
			attributeList.addAll(ReportAttributeHandler.getInstance().getAttributes((String) table, reportId));
		}
		int startIndex = requestParams.optInt("START_INDEX", 0);
		int range = requestParams.optInt("RANGE", 25);
		ArrayList rows = getRows(generationId, resultTableName, attributeList, null, true, startIndex, range, new Hashtable(), null, new JSONObject(), requestParams, "-");
		requestParams.put("REPORT_ROWS", new JSONArray(rows));
		requestParams.put("TOTAL_COUNT", getResultCount());
		requestParams.putOpt("ERROR_MESSAGE", errorMessage);
	}

	/**
	 * The attributes (of allAttributes, each with ATTRIB_DISP_NAME) whose display names are listed,
	 * in the order of the list.
	 */
	public ArrayList getDisplayColumnNames(ArrayList allAttributes, ArrayList<String> displayNames)
	{
		ArrayList columns = new ArrayList();
		for (String displayName : displayNames) {
			for (Object attribute : allAttributes) {
				JSONObject details = attribute instanceof JSONObject ? (JSONObject) attribute : new JSONObject((java.util.Map) attribute);
				if (displayName.equals(details.optString("ATTRIB_DISP_NAME"))) {
					columns.add(details);
					break;
				}
			}
		}
		return columns;
	}
}
