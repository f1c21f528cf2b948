/*
 * Builds the query, filters and row post-processing for a table of archived log files.
 * getDefaultSelectQuery reads SysArchivedFiles joined to Hosts and left-joined to a filtered
 * ArchiveLoader subquery. getDefaultCriteria narrows those rows by date overlap, selected devices
 * or groups capped by the user's allowed devices, size, status, explicit AFIDs and, on an admin
 * server with centralized archiving, a per-collector AFID window. customizeSearchResults flags
 * disabled rows and enriches rows with status 2, while postAction adds response keys. The
 * startTime and endTime fields are written by getDefaultCriteria and read by postAction, so
 * postAction reports whatever the last criteria call on the same instance stored.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.archive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.ssh.ScpFileUploader;
import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for Archived logs table
 *
 */
public class ArchivedLogsTableModel extends BaseClientDBTableModel
{

	/**
	 * Set only when the request asks for the default range (both times 0) and the archive start
	 * time is nonzero; otherwise it stays 0L or keeps the value from an earlier call on this
	 * instance.
	 */
	private Long startTime = 0L; //No i18N

	private Long endTime = 0L; //No i18N

	private static final Logger LOGGER = Logger.getLogger(ArchivedLogsTableModel.class.getName());

	/**
	 * Specify the default sort column
	 */
	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler)
	{
		return new SortColumn(Column.getColumn("SysArchivedFiles", "AFID"), true); //No i18N
	}

	/**
	 * Specify the default filter criteria.
	 */
	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler)
	{
		// An empty set means no device restriction is added later; it is filled only from a
		// resolved HOSTID set or when the user lacks full data access.
		Set<Long> allowedDevices = new HashSet<Long>();
		// Only a non-admin server in a distributed setup consults the adminServerAccessMap session
		// attribute; every other branch falls back to the full-data-access check.
		if (ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer())
		{
			String adminServerID = (String) elarequestHandler.getSessionAttribute("adminServerAccessMap");
			if (adminServerID != null)
			{
				Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(elarequestHandler.getSession());
				Object checkThis = (accessMap != null) ? accessMap.get("HOSTID") : null;
				// A HOSTID set in the session access map takes precedence and becomes the allowed
				// list even if the user has full data access.
				if (checkThis != null && checkThis instanceof Set)
				{
					Set<Object> devices = DelegationUtil.getResolvedDeviceList((Set) checkThis, elarequestHandler);
					for (Object device : devices)
					{
						// This runs outside the try below, so a resolved element that is not a
						// Long throws ClassCastException to the caller instead of being logged.
						allowedDevices.add((Long) device);
					}
				}
				else
				{
					if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler))
					{
						allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
					}
				}
			}
			else
			{
				if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler))
				{
					allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
				}
			}
		}
		else
		{
			if (!DelegationUtil.checkItHasFullDataAccess(elarequestHandler))
			{
				allowedDevices = DelegationUtil.getAllAllowedDevices(elarequestHandler);
			}
		}
		// Any exception from here on is logged and null is returned, so the table then gets no
		// default criteria at all.
		try
		{
			Criteria criteria = null;

			// A time criterion is added only when DATE carries both startTime and endTime.
			if (requestHandler.containsParameter("DATE") && requestHandler.getJSONObject("DATE").has("startTime") && requestHandler.getJSONObject("DATE").has("endTime"))  //No i18N
			{
				Long selectedStartTime = requestHandler.getJSONObject("DATE").getLong("startTime"); //No i18N
				Long selectedEndTime = requestHandler.getJSONObject("DATE").getLong("endTime"); //No i18N

				// Both times zero asks for the default range from ArchiveUtil; if the archive
				// start time is 0, no time criterion is added.
				if (selectedStartTime == 0 && selectedEndTime == 0)
				{
					this.startTime = ArchiveUtil.getArchiveFileStartTime();
					if (this.startTime != 0)
					{
						this.endTime = ArchiveUtil.getArchiveFileEndTime();
						// Overlap test: a file is kept when END_TIME >= range start and START_TIME
						// <= range end, so a file spanning 100 to 300 matches a range of 250 to
						// 400.
						criteria = new Criteria(Column.getColumn("SysArchivedFiles", "END_TIME"), this.startTime, QueryConstants.GREATER_EQUAL); //No i18N
						criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "START_TIME"), this.endTime, QueryConstants.LESS_EQUAL)); //No i18N
					}
				}
				else
				{
					criteria = new Criteria(Column.getColumn("SysArchivedFiles", "END_TIME"), selectedStartTime, QueryConstants.GREATER_EQUAL); //No i18N
					criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "START_TIME"), selectedEndTime, QueryConstants.LESS_EQUAL)); //No i18N
				}

			}

			if (requestHandler.containsParameter("selectedDeviceList"))  //No i18N
			{
				JSONObject selectedDeviceList = requestHandler.getJSONObject("selectedDeviceList"); //No i18N
				JSONArray jsonDeviceIds = selectedDeviceList.getJSONArray("selectedDevices"); //No i18N
				if (ServerDetailsBean.getInstance().isAdminServer() && Container.getCentralizedConfig().isCentralizedArchivingEnabled())
				{
					jsonDeviceIds = deviceIDUpdateForAS(jsonDeviceIds, elarequestHandler.getRequestAttribute("COLLECTOR_START_ID").toString()); //To change displayed Device IDs to admin server corresponding IDs.
				}
				JSONArray jsonGroupIds = selectedDeviceList.getJSONArray("selectedGroups"); //No i18N
				Criteria deviceIdCrit = null;
				// With nothing selected, rows are limited to allowedDevices only when that set is
				// non-empty; a user with full access gets no device filter.
				if (jsonDeviceIds.length() == 0 && jsonGroupIds.length() == 0)
				{
					if (!allowedDevices.isEmpty())
					{
						deviceIdCrit = new Criteria(Column.getColumn("SysArchivedFiles", "HOST_ID"), allowedDevices.toArray(new Long[allowedDevices.size()]), QueryConstants.IN); //No i18N
						if (criteria != null)
						{
							criteria = criteria.and(deviceIdCrit);
						}
						else
						{
							criteria = deviceIdCrit;
						}
					}
				}
				else
				{
					// Selected devices and devices from selected groups are ORed, then ANDed with
					// the allowed set, so selected ids outside that set return no rows.
					if (jsonDeviceIds.length() != 0)
					{
						deviceIdCrit = new Criteria(Column.getColumn("SysArchivedFiles", "HOST_ID"), jsonArrayToLongarray(jsonDeviceIds), QueryConstants.IN); //No i18N
					}
					if (jsonGroupIds.length() != 0)
					{
						Long[] deviceIdsFromGroup = DeviceGroupUtil.collectDeviceIDList(jsonGroupIds);
						if (deviceIdCrit != null)
						{
							deviceIdCrit = deviceIdCrit.or(new Criteria(Column.getColumn("SysArchivedFiles", "HOST_ID"), deviceIdsFromGroup, QueryConstants.IN)); //No i18N
						}
						else
						{
							deviceIdCrit = new Criteria(Column.getColumn("SysArchivedFiles", "HOST_ID"), deviceIdsFromGroup, QueryConstants.IN); //No i18N
						}
					}
					if (deviceIdCrit != null)
					{
						if (!allowedDevices.isEmpty())
						{
							deviceIdCrit = deviceIdCrit.and(new Criteria(Column.getColumn("SysArchivedFiles", "HOST_ID"), allowedDevices.toArray(new Long[allowedDevices.size()]), QueryConstants.IN)); //No i18N
						}
						if (criteria != null)
						{
							criteria = criteria.and(deviceIdCrit);
						}
						else
						{
							criteria = deviceIdCrit;
						}
					}
				}
			}
			if (requestHandler.containsParameter("FILTER_BY_SIZE"))
			{
				Criteria sizeFilterCrit = null;
				JSONObject sizeFilter = requestHandler.getJSONObject("FILTER_BY_SIZE");
				// getLong throws if SIZE_VALUE is missing, which sends control to the catch and
				// drops every criterion.
				Long sizeValue = sizeFilter.getLong("SIZE_VALUE");
				String sizeMode = sizeFilter.optString("SIZE_MODE", null);
				String sizeComparator = sizeFilter.optString("SIZE_COMPARATOR", null);

				// Converts the value from the unit named by SIZE_MODE into bytes before comparing
				// with the SIZE column.
				Long sizeInBytes = ArchiveUtil.getFileSizeInBytes(sizeValue, sizeMode);

				// Only the exact string LESS_THAN gives an inclusive upper bound; any other
				// comparator value gives an inclusive lower bound.
				if (sizeComparator.equals("LESS_THAN"))
				{
					sizeFilterCrit = new Criteria(Column.getColumn("SysArchivedFiles", "SIZE"), sizeInBytes, QueryConstants.LESS_EQUAL);
				}
				else
				{
					sizeFilterCrit = new Criteria(Column.getColumn("SysArchivedFiles", "SIZE"), sizeInBytes, QueryConstants.GREATER_EQUAL);
				}
				if (sizeFilterCrit != null)
				{
					if (criteria != null)
					{
						criteria = criteria.and(sizeFilterCrit);
					}
					else
					{
						criteria = sizeFilterCrit;
					}
				}

			}

			if (requestHandler.containsParameter("FILTER_BY_STATUS"))
			{
				Criteria statusFilterCrit = null;
				JSONObject statusFilter = requestHandler.getJSONObject("FILTER_BY_STATUS");
				String status = statusFilter.optString("STATUS", null);
				// Check the status based on the status from UI and passed to the DB
				if ("unloaded".equalsIgnoreCase(status))
				{
					// The UI status names map to 0, 1 and 2, compared without regard to case; any
					// other status string adds no filter.
					statusFilterCrit = new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), Integer.valueOf(0), QueryConstants.EQUAL);
				}
				else if ("loading".equalsIgnoreCase(status))
				{
					statusFilterCrit = new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
				}
				else if ("loaded".equalsIgnoreCase(status))
				{
					statusFilterCrit = new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
				}

				if (statusFilterCrit != null)
				{
					if (criteria != null)
					{
						criteria = criteria.and(statusFilterCrit);
					}
					else
					{
						criteria = statusFilterCrit;
					}
				}

			}
			if (requestHandler.containsParameter("SOURCE_ID")) //No i18N
			{
				Criteria liveListFilterCrit = null;
				JSONArray sourceID = requestHandler.getJSONArray("SOURCE_ID"); // No i18N
				// SOURCE_ID is a list of archive file ids, and the rows are restricted to exactly
				// those AFIDs.
				liveListFilterCrit = new Criteria(Column.getColumn("SysArchivedFiles", "AFID"), jsonArrayToLongarray(sourceID), QueryConstants.IN); //No i18N
				if (liveListFilterCrit != null)
				{
					if (criteria != null)
					{
						criteria = criteria.and(liveListFilterCrit);
					}
					else
					{
						criteria = liveListFilterCrit;
					}
				}
			}

			// Restricts AFIDs to the inclusive window from COLLECTOR_START_ID to that value plus
			// ENTERPRISE_INCREMENT_COUNT; for example, a start of 1000 and an increment of N give
			// 1000 to 1000+N.
			if (ServerDetailsBean.getInstance().isAdminServer() && Container.getCentralizedConfig().isCentralizedArchivingEnabled() && elarequestHandler.getRequestAttribute("COLLECTOR_START_ID") != null)
			{
				Long startID = Long.parseLong(elarequestHandler.getRequestAttribute("COLLECTOR_START_ID").toString());
				Long endID = startID + ArchiveConstants.ENTERPRISE_INCREMENT_COUNT;
				Criteria afidBetweenCrit = null;
				afidBetweenCrit = new Criteria(Column.getColumn("SysArchivedFiles", "AFID"), startID, QueryConstants.GREATER_EQUAL); //No i18N

				afidBetweenCrit = afidBetweenCrit.and(new Criteria(Column.getColumn("SysArchivedFiles", "AFID"), endID, QueryConstants.LESS_EQUAL)); //No i18N

				if (criteria != null)
				{
					criteria = criteria.and(afidBetweenCrit);
				}
				else
				{
					criteria = afidBetweenCrit;
				}
			}

			return criteria;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while getting default criteria : {0}", e.toString()); //No i18N
		}
		return null;
	}

	/**
	 * Perform post action
	 */
	@Override
	protected void postAction(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode
	{
		try
		{
			ArrayList<Long> importingList = new ArrayList<Long>();
			JSONObject responseJson = responseBuilder.getResponseJson();
			// Added before the response check, so the flag is present even when there are no rows.
			responseBuilder.addKeyPair("CENTRALIZED_ARCHIVE", Boolean.valueOf(ScpFileUploader.isCentralArchiveEnabled)); //No i18N
			// LIVE_LIST, startTime and endTime are added only when the response array is present
			// and non-null.
			if (!responseJson.isNull("response"))  //No i18N
			{
				JSONArray rows = responseJson.getJSONArray("response"); //No i18N
				for (int index = 0; index < rows.length(); index++)
				{
					JSONObject row = rows.getJSONObject(index);
					Long archiveId = row.getLong("SysArchivedFiles_AFID"); //No i18N
					JSONObject status = row.getJSONObject("SysArchivedFiles_STATUS"); //No i18N
					// The ids of rows whose STATUS is 1, 21 or 31 are collected into LIVE_LIST.
					if ((status.getLong("STATUS") == 1) || (status.getLong("STATUS") == 21) || (status.getLong("STATUS") == 31))
					{ //No i18N
						importingList.add(archiveId);
					}
				}
				responseBuilder.addKeyPair("LIVE_LIST", importingList); //No i18N
				responseBuilder.addKeyPair("startTime", startTime); //No i18N
				responseBuilder.addKeyPair("endTime", endTime); //No i18N
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// Any JSON read failure, such as a row missing AFID or its STATUS object, is turned
			// into status code 7427.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Customize search result
	 */
	@Override
	protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode
	{
		JSONArray resultArray = new JSONArray();
		List<JSONObject> tempList = new ArrayList<>();
		// A row is disabled only when its status is in this list and LOAD_AVAILABLE equals the
		// string FALSE; a Boolean false would not match equals.
		List<Integer> statusOfRowsToBeDisabled = Arrays.asList(new Integer[] { 0, 3, 31, 8 });
		try
		{
			for (int i = 0; i < resultJsonArray.length(); i++)
			{
				JSONObject tempObject = resultJsonArray.getJSONObject(i);
				if (statusOfRowsToBeDisabled.contains(tempObject.getJSONObject("SysArchivedFiles_STATUS").getInt("STATUS")) && tempObject.getJSONObject("SysArchivedFiles_STATUS").has("LOAD_AVAILABLE") && tempObject.getJSONObject("SysArchivedFiles_STATUS").get("LOAD_AVAILABLE").equals("FALSE"))
				{// No i18N
					tempObject.put("disabledRow", true); //No i18N
				}
				// Rows with status 2 get a reports URL and their display-format start and end
				// times parsed into milliseconds.
				if (tempObject.getJSONObject("SysArchivedFiles_STATUS").getInt("STATUS") == 2) //No i18N
				{
					tempObject.getJSONObject("SysArchivedFiles_STATUS").put("reportsURL", ArchiveUtil.getReportsURL(tempObject, ServerDetailsBean.getInstance().isAdminServer())); //No i18N
					tempObject.getJSONObject("SysArchivedFiles_STATUS").put("startTime", DateFormatUtil.getMillisFromDateFormat(tempObject.optString("SysArchivedFiles_START_TIME", null), DateFormatUtil.getDisplayDateformat())); //No i18N
					tempObject.getJSONObject("SysArchivedFiles_STATUS").put("endTime", DateFormatUtil.getMillisFromDateFormat(tempObject.optString("SysArchivedFiles_END_TIME", null), DateFormatUtil.getDisplayDateformat())); //No i18N
				}

				tempList.add(tempObject);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while customize search result : {0}", e.toString()); //No i18N
		}
		for (int i = 0; i < tempList.size(); i++)
		{
			resultArray.put(tempList.get(i));
		}
		return resultArray;
	}

	private static Long[] jsonArrayToLongarray(JSONArray array) throws JSONException
	{
		// Each element goes through getLong, which throws JSONException for a non-numeric entry;
		// an empty array yields an empty Long[].
		Long[] result = new Long[array.length()];
		for (int index = 0; index < array.length(); index++)
		{
			result[index] = array.getLong(index);
		}
		return result;
	}

	/**
	 * Maps each id into the collector's range as (id % startID) + startID; with startID 1000, both
	 * 42 and 3042 become 1042. A null startID returns the array unchanged, and a startID of 0
	 * throws ArithmeticException.
	 */
	private static JSONArray deviceIDUpdateForAS(JSONArray array, String startID) throws JSONException
	{
		if (startID != null)
		{
			JSONArray updatedList = new JSONArray();
			Long id = null, sid = Long.parseLong(startID);
			for (int index = 0; index < array.length(); index++)
			{
				id = (array.getLong(index) % sid);
				id = id + sid;
				updatedList.put(id);
			}
			return updatedList;
		}
		return array;
	}

	@Override
	public SelectQuery getDefaultSelectQuery()
	{
		// The loader subquery keeps only one load type: INDEX normally and DATABASE on an admin
		// server.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ArchiveLoader", "ArchiveLoader")); //No i18N
		Criteria subCrit = new Criteria(Column.getColumn("ArchiveLoader", "LOAD_TYPE"), ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX, QueryConstants.EQUAL);
		if (ServerDetailsBean.getInstance().isAdminServer())
		{
			subCrit = new Criteria(Column.getColumn("ArchiveLoader", "LOAD_TYPE"), ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE, QueryConstants.EQUAL);
		}
		subQuery.addSelectColumn(Column.getColumn("ArchiveLoader", "REF_ID")); //No i18N
		subQuery.addSelectColumn(Column.getColumn("ArchiveLoader", "LOAD_STATUS")); //No i18N
		subQuery.addSelectColumn(Column.getColumn("ArchiveLoader", "LOAD_PERCENTAGE")); //No i18N
		subQuery.setCriteria(subCrit);

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
		// The inner join drops archive files whose HOST_ID has no Hosts row.
		selectQuery.addJoin(new Join("SysArchivedFiles", "Hosts", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, Join.INNER_JOIN));
		// The left join keeps files with no matching loader row, and for those files LOAD_STATUS
		// and LOAD_PERCENTAGE come back null.
		selectQuery.addJoin(new Join(Table.getTable("SysArchivedFiles"), new DerivedTable("ArchiveLoader", subQuery), new String[] { "AFID" }, new String[] { "REF_ID" }, Join.LEFT_JOIN));

		selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "AFID"));
		selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "FILE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "START_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "END_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "ARCHIVED_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "SIZE"));
		selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "STATUS"));
		selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "FILE_STATUS"));
		selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "UNCOMPRESSED_SIZE"));

		selectQuery.addSelectColumn(Column.getColumn("ArchiveLoader", "LOAD_STATUS")); //No i18N
		selectQuery.addSelectColumn(Column.getColumn("ArchiveLoader", "LOAD_PERCENTAGE")); //No i18N

		return selectQuery;

	}

}
