/*
 * Serves the AJAX requests of a log search web page, choosing a handler by the "action" request
 * parameter; each handler writes plain text or JSON straight to the response, and execute returns
 * null. Handlers read their state from the HTTP session: the user id, the client time zone, saved
 * start and end dates, the report DataObject under "_RDO" and the allowed host group list.
 * Time-bound actions first build a TimePack from the request or the session, then pass its bounds
 * to LogSearchAPI. Most handlers catch and print their exceptions, so a failing handler can leave
 * the response empty.
 */
package com.adventnet.sa.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.TimePack;
import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.logsearch.search.SearchSessionChecker;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.tag.TagCriteria;
import com.calvodex.itsf.common.settings.customparser.util.ClpApi;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * This class is responsible for handling all new search related operations.
 */
public class NewSearchHandler {
	private static HashMap<String, String> ibmAS400Severities = new HashMap<String, String>();

	private static final Logger LOGGER = Logger.getLogger(NewSearchHandler.class.getName());

	static {
		ibmAS400Severities.put("escape", "2");
		ibmAS400Severities.put("diagnostic", "3");
		ibmAS400Severities.put("inquiry", "5");
		ibmAS400Severities.put("request", "7");
	}

	private Long userID = null;
	private String userType = null;

	/**
	 * Every branch returns null because the output has already been written to the response;
	 * "rptHeaders" and "nS" write nothing, and an unknown or missing action also falls through to
	 * null.
	 */
	public String execute(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		String action = request.getParameter("action");
		userID = (Long) session.getAttribute("USERID");
		userType = (String) session.getAttribute("USER_TYPE");
		if ("pCols".equals(action)) {
			initSearchColumns(request, response);
			return null;
		} else if ("stopPrevSearch".equals(action)) {
			String prevFlagId = request.getParameter("prevFlagId");
			if (prevFlagId != null) {
				// The flag key is the session id, an underscore and the client's id, so session
				// ABC with prevFlagId 3 clears flag "ABC_3".
				prevFlagId = session.getId() + "_" + prevFlagId;
				SearchSessionChecker.getInstance().clearFlag(prevFlagId);
			}
			return null;
		} else if ("sSrchUCols".equals(action)) { // Simple Search User Col
			fetchUserDefinedColumnsForSimpleSearch(request, response);
			return null;
		} else if ("rptHeaders".equals(action)) {
			return null;
		} else if ("search".equals(action)) {
			fetchHostAndGroupDetailsFor(request, response);
			return null;
		} else if ("nS".equals(action)) {
			return null;
		} else if ("topN".equals(action)) {
			String fieldName = request.getParameter("fName");
			// The two flags read their defaults differently: isTop stays true unless the parameter
			// is exactly "false", while isGraph is true only when it is exactly "true".
			boolean isTop = !"false".equals(request.getParameter("isTop"));
			boolean isGraph = "true".equals(request.getParameter("isGraph"));
			LOGGER.log(Level.INFO, "NewSearchHandler.topN fieldName=" + fieldName);
			// The row count comes from a JVM system property with a default of 10; a non-numeric
			// value throws NumberFormatException, which execute does not catch.
			int topCount = Integer.parseInt(System.getProperty("EC_showRowsTopN", "10"));
			if (fieldName != null) {
				TimePack pack = getTimePack(request);
				LOGGER.log(Level.INFO, "NewSearchHandler.topN ... field Name =" + fieldName);
				populateDistinctFieldValues(request, pack.getStartTimeInLong(), pack.getEndTimeInLong(),
						pack.getTimeZone(), fieldName, topCount, isTop, isGraph, response);
			}
			return null;
		} else if ("suggest".equals(action)) {
			suggestFieldValues(request, response);
			return null;
		}
		return null;
	}

	/**
	 * DateRange "false" selects a relative timeFrame; otherwise explicit dates are used. With
	 * excludeFromSession, startTime and endTime replace startDate and endDate. A bound that is
	 * still null falls back to the startDate or endDate request parameter and then to the session.
	 * If either bound is still missing, the TimePack built from the zone alone supplies the range.
	 */
	private TimePack getTimePack(HttpServletRequest request) {
		TimePack pack = null;
		HttpSession session = request.getSession();
		String zoneID = (String) session.getAttribute("clientTimeZoneID");
		// A session without a client zone id uses the server's default zone.
		TimeZone timeZone = zoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID);
		if ("false".equals(request.getParameter("DateRange"))) {
			pack = new TimePack(request.getParameter("timeFrame"), timeZone);
		} else {
			String start = request.getParameter("startDate");
			String end = request.getParameter("endDate");
			if (Boolean.valueOf(request.getParameter("excludeFromSession"))) {
				start = request.getParameter("startTime");
				end = request.getParameter("endTime");
			}
			start = start == null ? getAttributeFromRequestOrSession("startDate", request, request.getSession()) : start;
			end = end == null ? getAttributeFromRequestOrSession("endDate", request, request.getSession()) : end;
			LOGGER.log(Level.INFO, "NewSearchHandler ...from REQUEST::: start date=" + start + " and end date=" + end);
			if (start != null && end != null) {
				pack = new TimePack(start, end, timeZone);
			} else {
				pack = new TimePack(timeZone);
			}
		}
		LOGGER.log(Level.INFO, "Start Time is ::::::::: " + pack.getStartTimeInLong() + " and END time is ------->"
				+ pack.getEndTimeInLong());
		return pack;
	}

	/**
	 * Pulls the saved search text from the report DataObject in the session and strips it down to
	 * its criteria part. It returns null when there is no report or no SQLSTRING, and callers then
	 * skip the search.
	 */
	private String getCriteriaFromSqlString(HttpServletRequest request) {
		String query = null;
		DataObject inSession = (DataObject) request.getSession().getAttribute("_RDO");
		if (inSession != null) {
			try {
				query = (String) inSession.getFirstValue("ReportBuildingBlock", "SQLSTRING");
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		LOGGER.log(Level.INFO, "NewSearchHandler.getCriteriaFromSqlString() Query String in DO is " + query);
		if (query == null) {
			LOGGER.log(Level.WARNING, "NewSearchHandler ... Seems query is NULL, hence returning ...");
			return null;
		}

		int whereIndex = query.indexOf("where:");
		// The prefix is cut only when "where:" appears after position 0; six is the length of
		// "where:", so "x where:host=a" becomes "host=a", while a string that starts with "where:"
		// is kept whole.
		if (whereIndex > 0) {
			String defaultCriteria = query.substring(whereIndex + 6);
			query = defaultCriteria;
		}
		// When the marker appears anywhere in the text, the first as many characters as the marker
		// has are dropped, which removes the marker itself only when the text begins with it.
		if (query.indexOf("_|_|combined|") > -1) {
			query = query.substring("_|_|combined|".length());
		}
		LOGGER.log(Level.INFO,
				"NewSearchHandler.getCriteriaFromSqlString() ... before returning final value of query is -->" + query);
		return query;
	}

	/**
	 * Writes the indexed field names without TIME, followed by the user's tag names, each tag
	 * prefixed with "#". For example, fields HOST and SEVERITY with tag web give
	 * "HOST,SEVERITY,#web". Nothing is written when there are no indexed fields, even if tags
	 * exist.
	 */
	private void initSearchColumns(HttpServletRequest request, HttpServletResponse response) {
		try {
			ArrayList<String> allCols = (ArrayList<String>) FieldRepository.get_instance().getAllIndexedFields(true);
			HashSet<String> tagNames = (HashSet<String>) TagCriteria.getInstance()
					.getTagNames((Long) request.getSession().getAttribute("USERID"));
			if (allCols.size() == 0) {
				return;
			}
			allCols.remove("TIME");
			StringBuilder sb = null;
			for (String temp : allCols) {
				// The first element creates the builder; each later element adds a comma before
				// itself.
				sb = sb == null ? new StringBuilder("") : sb.append(",");
				sb = sb.append(temp);
			}
			for (String tag : tagNames) {
				sb = sb == null ? new StringBuilder("") : sb.append(",");
				sb.append("#" + tag);
			}
			sb = sb.append("");
			LOGGER.finer("NewSearchHandler: Output is ------------> " + sb.toString());
			response.getWriter().write(sb.toString());
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Maps each field name to itself and writes the map as a JSON object; duplicate names collapse
	 * into one key, and an empty list writes nothing.
	 */
	private void fetchUserDefinedColumnsForSimpleSearch(HttpServletRequest request, HttpServletResponse response) {
		try {
			HashMap allIndexedFields = new HashMap();

			List<String> fieldNames = ClpApi.getFields();
			for (String fName : fieldNames) {
				allIndexedFields.put(fName, fName);
			}

			LOGGER.finer("NewSearchHandler.sSrchUCols() Map of user defined Columns are <--->  " + allIndexedFields);
			if (allIndexedFields.size() > 0) {
				JSONObject userCols = new JSONObject(allIndexedFields);
				response.getWriter().write(userCols.toString());
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Runs two lookups, hosts and then host groups, and merges both result sets into one JSON
	 * array for the client.
	 */
	private void fetchHostAndGroupDetailsFor(HttpServletRequest request, HttpServletResponse response) {
		StringBuilder sb = null;
		Iterator itr = null;
		try {
			String hostGroupCriteriaAsStr = (String) request.getSession().getAttribute("groupList");
			// The group filter applies only when the session holds a group list that is not "-1".
			boolean shdAppendHostGroupCrt = !("-1".equals(hostGroupCriteriaAsStr)) && hostGroupCriteriaAsStr != null;
			String parameterToSearch = request.getParameter("term");
			// "DISPLAYNAME" restricts the host match to the display name
			String type = request.getParameter("type");
			// range "no" means exact match on the comma separated terms, without a row limit
			boolean applyRange = !("no".equals(request.getParameter("range")));
			LOGGER.finer("NewSearchHandler: ParameterToSearch is :::::::::::: " + parameterToSearch);
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Hosts"));
			sql.addSelectColumn(new Column("Hosts", "*"));
			// In range mode the term is wrapped in "*" on both sides. Host rows are capped by
			// Range(1, 150) and group rows by Range(0, 100), each sorted by id.
			if (applyRange) {
				if (type != null && type.equals("DISPLAYNAME")) {
					Criteria displayName = new Criteria(new Column("Hosts", "DISPLAY_NAME"),
							"*" + parameterToSearch + "*", 2);
					sql.setCriteria(displayName);
				} else {
					Criteria hostName = new Criteria(new Column("Hosts", "HOST_NAME"), "*" + parameterToSearch + "*", 2);
					Criteria displayName = new Criteria(new Column("Hosts", "HOST_IPADDRESS"),
							"*" + parameterToSearch + "*", 2);
					sql.setCriteria(hostName.or(displayName));
				}
				sql.setRange(new Range(1, 150));
				sql.addSortColumn(new SortColumn("Hosts", "HOST_ID", true));
			} else {
				// Each comma-separated term is trimmed and the per-term criteria are ORed, so "a,
				// b" matches HOST_NAME or HOST_IPADDRESS equal to "a", or either equal to "b".
				// split always yields at least one element, so finalCriteria is never null here.
				String[] multipleTerms = parameterToSearch.split(",");
				Criteria finalCriteria = null;
				for (String term : multipleTerms) {
					if (type != null && type.equals("DISPLAYNAME")) {
						Criteria dName = new Criteria(new Column("Hosts", "DISPLAY_NAME"), term.trim(), 0);
						finalCriteria = finalCriteria == null ? dName : finalCriteria.or(dName);
					} else {
						Criteria hostName = new Criteria(new Column("Hosts", "HOST_NAME"), term.trim(), 0);
						Criteria dName = new Criteria(new Column("Hosts", "HOST_IPADDRESS"), term.trim(),
								0);
						finalCriteria = finalCriteria == null ? hostName.or(dName)
								: finalCriteria.or(hostName.or(dName));
					}
				}
				sql.setCriteria(finalCriteria);
			}
			Criteria hostGroupCriteria = null;
			if (shdAppendHostGroupCrt) {
				String[] groupIds = hostGroupCriteriaAsStr.split(",");
				Long[] longGroupIds = new Long[groupIds.length];
				// An id that fails to parse leaves a null in its slot and logs a warning; the
				// remaining ids are still used.
				for (int i = 0; i < longGroupIds.length; i++) {
					try {
						longGroupIds[i] = new Long(groupIds[i]);
					} catch (NumberFormatException nfe) {
						LOGGER.log(Level.WARNING,
								"NumberFormatException thrown while converting HostGroup ID's to Long");
					}
				}
				// Joins Hosts to HostGroupMapping on HOST_ID = HOSTID and ANDs the group filter
				// onto the term criteria set above, so only hosts in the allowed groups match.
				Join hostsToHGMapping = new Join("Hosts", "HostGroupMapping", new String[] { "HOST_ID" },
						new String[] { "HOSTID" }, 2);
				sql.addJoin(hostsToHGMapping);
				hostGroupCriteria = new Criteria(new Column("HostGroupMapping", "GROUPID"), longGroupIds, 8);
				Criteria alreadySet = sql.getCriteria();
				sql.setCriteria(alreadySet.and(hostGroupCriteria));
			}
			LOGGER.finer("NewSearchHandler.search() SQL Formed is ::::::::::::::::::::: " + sql);
			DataObject dobj = DataAccess.get(sql);
			if (!dobj.isEmpty()) {
				itr = dobj.getRows("Hosts");
				sb = populateValues(sb, itr, "DISPLAY_NAME", "HOST_ID", "H");
			}

			SelectQueryImpl sqlGroup = new SelectQueryImpl(new Table("HostGroup"));
			sqlGroup.addSelectColumn(new Column("HostGroup", "*"));
			if (applyRange) {
				sqlGroup.setCriteria(new Criteria(new Column("HostGroup", "NAME"), "*" + parameterToSearch + "*", 2));
				sqlGroup.setRange(new Range(0, 100));
				sqlGroup.addSortColumn(new SortColumn("HostGroup", "ID", true));
			} else {
				sqlGroup.setCriteria(
						new Criteria(new Column("HostGroup", "NAME"), parameterToSearch.split(","), 8));
			}
			if (shdAppendHostGroupCrt) {
				// The group query reuses the Long array built for the host query, so both lookups
				// are limited to the same groups.
				Object value = hostGroupCriteria.getValue();
				Criteria hgCrt = new Criteria(new Column("HostGroup", "ID"), (Long[]) value, 8);
				Criteria alreadySet = sqlGroup.getCriteria();
				sqlGroup.setCriteria(alreadySet.and(hgCrt));
			}
			LOGGER.finer("NewSearchHandler.search() SQL Formed is ::::::::::::::::::::: " + sqlGroup);
			dobj = DataAccess.get(sqlGroup);
			if (!dobj.isEmpty()) {
				itr = dobj.getRows("HostGroup");
				sb = populateValues(sb, itr, "NAME", "ID", "G");
			}
			// A null builder means neither query returned rows, so the plain text "No Data" is
			// sent; otherwise the closing bracket ends the array that populateValues opened.
			// println adds a line break after either output.
			if (sb != null) {
				sb = sb.append("]");
				response.getWriter().println(sb);
			} else {
				response.getWriter().println("No Data");
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Appends one object per row, and the first row opens the array with "[{". Host id 5 named
	 * web1 of type H gives [{"value":5,"label":"web1","type":"H"}; the caller must append "]". The
	 * label is JSON-quoted, and a null name becomes the text "null".
	 */
	private StringBuilder populateValues(StringBuilder sb, Iterator itr, String name, String id, String type) {
		while (itr.hasNext()) {
			Row r = (Row) itr.next();
			String hostName = (String) r.get(name);
			Long hostID = (Long) r.get(id);
			sb = sb == null ? new StringBuilder("[{") : sb.append(",{");
			sb.append("\"value\":");
			sb.append(hostID);
			sb.append(",");
			sb.append("\"label\":");
			sb.append(JSONObject.quote(String.valueOf(hostName)));
			sb.append(",");
			sb.append("\"type\":");
			sb.append("\"" + type + "\"");
			sb.append("}");
		}
		return sb;
	}

	/**
	 * A request value wins, is URL-decoded with the platform default charset, and is stored in the
	 * session, so later requests that omit it reuse it; otherwise the session value, possibly
	 * null, is returned.
	 */
	private String getAttributeFromRequestOrSession(String key, HttpServletRequest request, HttpSession session) {
		String toReturn = request.getParameter(key);
		if (toReturn != null) {
			toReturn = URLDecoder.decode(toReturn);
			session.setAttribute(key, toReturn);
		}
		toReturn = toReturn == null ? (String) session.getAttribute(key) : toReturn;
		return toReturn;
	}

	private void populateDistinctFieldValues(HttpServletRequest request, long startTime, long endTime,
			TimeZone timeZone, String fieldName, int topCount, boolean isTop, boolean isGraph,
			HttpServletResponse response) {
		// The search criteria come from the report saved in the session, not from this request;
		// with no saved query the method only logs a warning and writes nothing.
		String luceneQuery = getCriteriaFromSqlString(request);
		if (luceneQuery != null && fieldName != null) {
			LOGGER.log(Level.INFO, "NewSearchHandler.populateDistinctFieldValues() entering with Criteria="
					+ luceneQuery + ", fieldName=" + fieldName);
			Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(request.getSession());
			MEFacetResult facetResult = LogSearchAPI.getUniqueValueFacetResult(luceneQuery, startTime, endTime,
					timeZone, accessMap, fieldName, null, topCount);
			// The facet rows are ordered as the most or the least frequent values, depending on
			// isTop, and limited to topCount.
			List<List> resultData = facetResult.getResultsListForExport(
					isTop ? MEFacetResult.FacetResultOrder.TOP : MEFacetResult.FacetResultOrder.LEAST, topCount, false,
					true);
			try {
				JSONArray resJson = formDistinctFieldValuesJsonArr(resultData, facetResult.getSearchTotal());
				LOGGER.log(Level.INFO, "Result Data to send is  " + resJson.toString());
				response.getWriter().write(resJson.toString());
			} catch (Exception exp) {
				LOGGER.log(Level.WARNING, "Error occurred while sending top n field values for lucene query="
						+ luceneQuery + " and for field name " + fieldName);
				exp.printStackTrace();
			}
		} else {
			LOGGER.log(Level.WARNING,
					" NewSearchHandler.populateDistinctFieldValues() Called with empty query/field name. Returning without porcessing.");
		}
	}

	/**
	 * Builds an array of "key:value" strings. The first entry holds the search total, and each
	 * later entry joins a row's first two columns, so a total of 42 and a row [ERROR, 30] give
	 * ["totalRecords:42","ERROR:30"].
	 */
	private JSONArray formDistinctFieldValuesJsonArr(List<List> resultData, long searchTotal) {
		JSONArray resJsonArr = new JSONArray();
		resJsonArr.put("totalRecords" + ":" + searchTotal);
		for (List row : resultData) {
			resJsonArr.put(row.get(0) + ":" + row.get(1));
		}
		return resJsonArr;
	}

	private void suggestFieldValues(HttpServletRequest request, HttpServletResponse response) {
		try {
			TimePack pack = getTimePack(request);
			JSONStringer suggestData = null;
			String fieldName = request.getParameter("fieldName");
			String typedValue = request.getParameter("typedValue");
			// A missing or non-numeric suggestCount throws here; the catch below prints it and
			// nothing is written.
			int suggestCount = Integer.parseInt(request.getParameter("suggestCount"));

			Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(request.getSession());
			// A typed value longer than one character asks for matching suggestions; an empty or
			// one-character value asks for distinct field values instead. A null typedValue throws
			// before either call.
			if (typedValue.length() > 1) {
				suggestData = LogSearchAPI.getFieldValueSuggestion("basic", pack.getStartTimeInLong(),
						pack.getEndTimeInLong(), accessMap, fieldName, typedValue, suggestCount);
			} else {
				suggestData = LogSearchAPI.getDistinctFieldValues("basic", pack.getStartTimeInLong(),
						pack.getEndTimeInLong(), accessMap, fieldName, suggestCount);
			}

			if (suggestData != null) {
				response.getWriter().write(suggestData.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
