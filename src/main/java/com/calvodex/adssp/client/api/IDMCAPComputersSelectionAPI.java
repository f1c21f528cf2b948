/*
 * Ties conditional-access device factor tags to directory computers through SSPCAMappedComputers
 * rows, each holding a tag, a domain name and a computer GUID. storeSelectedDevices only queues
 * such rows on a DataObject the caller passes, and getSelectedDevices and getSelectedDevicesCount
 * read them back per tag. isDeviceMapped turns a host name into a computer GUID through each
 * domain's computer table, then looks for a mapping row. getDevicesViewData and
 * getDevicesReportData feed the selection screen, paging computer lists through
 * LogonAgentInstallationHandler.
 */
package com.calvodex.adssp.client.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.db.PersistenceFactory.SSPPersistenceBean;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPDevicesAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDMCAPComputersSelectionAPI implements CAPDevicesAPI
{
	private static Logger logger = Logger.getLogger(IDMCAPComputersSelectionAPI.class.getName());

	/**
	 * Table and column names shared by every mapping-row write and query below; they must match
	 * the table's schema.
	 */
	private static final String SSP_CA_COMPUTERS   = "SSPCAMappedComputers";
	private static final String OBJECT_GUID        = "OBJECT_GUID";
	private static final String DOMAIN_NAME        = "DOMAIN_NAME";
	private static final String CA_FACTOR_TAG      = "CA_FACTOR_TAG_ID";

	@Override
	public boolean isAccessRestrictionEnabled()
	{
		// Returns true unconditionally; no configuration is consulted.
		return true;
	}

	@Override
	public JSONObject getSelectedDevices(Object deviceFactorTagId)
	{
		JSONObject domainVsDevices = new JSONObject();

		try
		{
			Criteria factorTagCriteria = new Criteria(Column.getColumn(SSP_CA_COMPUTERS, CA_FACTOR_TAG), deviceFactorTagId, QueryConstants.EQUAL);

			// Loads every mapping row for the tag in one query; the per-domain loop below filters
			// these rows in memory rather than querying again.
			DataObject dataObject = DBUtil.getDataObject(SSP_CA_COMPUTERS, factorTagCriteria);

			JSONArray domains = DomainHandler.getDomainListObject();

			// Every configured domain gets an entry keyed by its GUID, even one with no selected
			// computers, whose SELECTED_DEVICES is then an empty list.
			for(int domainIndex = 0; domainIndex < domains.length(); domainIndex++)
			{
				JSONObject domainDetails = domains.getJSONObject(domainIndex);
				String domainName = domainDetails.optString(DOMAIN_NAME, null);
				String domainGUID = domainDetails.optString(OBJECT_GUID, null);

				JSONObject directoryDevices = new JSONObject();
				directoryDevices.put(DOMAIN_NAME, domainName);
				directoryDevices.put(OBJECT_GUID, domainGUID);

				List<String> devices = new ArrayList<String>();

				// Rows are matched to a domain by name, so mapping rows stored under a name that
				// is no longer in the domain list are never returned here.
				Iterator rowsIterator = dataObject.getRows(SSP_CA_COMPUTERS, new Criteria(Column.getColumn(SSP_CA_COMPUTERS, DOMAIN_NAME), domainName, QueryConstants.EQUAL));

				while(rowsIterator.hasNext())
				{
					devices.add(((Row) rowsIterator.next()).get(OBJECT_GUID).toString());
				}

				directoryDevices.put("SELECTED_DEVICES", devices);

				// Example: mapping rows g1 and g2 for domain D give SELECTED_DEVICES [g1, g2] and
				// SELECTED_DEVICES_INFO {g1: its NAME, g2: its NAME}, read from D's computer
				// table.
				directoryDevices.put("SELECTED_DEVICES_INFO", this.getSelectedDevicesInfo(domainName, devices));

				domainVsDevices.put(domainGUID, directoryDevices);
			}

		}
		catch (Exception e)
		{
			// A failure ends the loop, and the domains filled before it are still returned.
			e.printStackTrace();
		}

		return domainVsDevices;
	}

	/**
	 * Maps each selected GUID to the NAME column of the domain's own computer table; a GUID with
	 * no row there is left out, so this map can hold fewer entries than the selection.
	 */
	private JSONObject getSelectedDevicesInfo(String domainName, List<String> selectedGUIDs)
	{
		JSONObject devicesInfo = new JSONObject();
		try
		{
			String computerTableName = DomainUtil.getDomainComputerTableName(domainName);

			Criteria devicesCriteria = new Criteria(Column.getColumn(computerTableName, OBJECT_GUID), selectedGUIDs.toArray(), QueryConstants.IN);

			DataObject dataObject = DBUtil.getDataObject(computerTableName, devicesCriteria);

			if (!dataObject.isEmpty())
			{
				Iterator rows = dataObject.getRows(computerTableName);

				while (rows.hasNext())
				{
					Row deviceRow = (Row) rows.next();

					devicesInfo.put(deviceRow.get(OBJECT_GUID).toString(), deviceRow.get("NAME"));

				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return devicesInfo;
	}

	@Override
	public int getSelectedDevicesCount(Object deviceFactorTagId)
	{
		Criteria factorTagCriteria = new Criteria(Column.getColumn(SSP_CA_COMPUTERS, CA_FACTOR_TAG), deviceFactorTagId, QueryConstants.EQUAL);

		// Counts mapping rows for the tag across all domain names in the database, without
		// checking them against the configured domain list as getSelectedDevices does.
		return DBUtil.getRowsCount(SSP_CA_COMPUTERS, factorTagCriteria);
	}

	/**
	 * Adds one mapping row per selected GUID to the caller's DataObject. Nothing here writes to
	 * the database or removes earlier rows, so committing and clearing old mappings are left to
	 * the caller. Input has the getSelectedDevices shape: domain GUID keys, each holding
	 * DOMAIN_NAME and a SELECTED_DEVICES array; the domain GUID key itself is not stored. A null
	 * map adds nothing.
	 */
	@Override
	public void storeSelectedDevices(Object deviceFactorTagId, DataObject dataObject, JSONObject directoryVsSelectedDevices) throws DataAccessException
	{
		try
		{
			if(directoryVsSelectedDevices != null)
			{
				Iterator<String> iterator = directoryVsSelectedDevices.keys();

				while(iterator.hasNext())
				{
					String domainGUID = iterator.next();

					JSONObject selectionInfo = directoryVsSelectedDevices.getJSONObject(domainGUID);

					String directoryName = selectionInfo.optString("DOMAIN_NAME", null);

					JSONArray devices = selectionInfo.getJSONArray("SELECTED_DEVICES");

					for(int deviceIndex = 0; deviceIndex < devices.length(); deviceIndex++)
					{
						Row row = new Row(SSP_CA_COMPUTERS);

						row.set(DOMAIN_NAME, directoryName);
						row.set(OBJECT_GUID, devices.getString(deviceIndex));
						row.set(CA_FACTOR_TAG, deviceFactorTagId);

						dataObject.addRow(row);
					}
				}
			}
		}
		catch (DataAccessException e)
		{
			// DataAccessException goes on to the caller; any other error, such as a missing
			// SELECTED_DEVICES array, is only printed and leaves the rows added before it in the
			// DataObject.
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the host by DNS_NAME in each domain's computer table and returns true at the first
	 * domain whose matching computer has a mapping row with that domain name and tag. The request
	 * parameter is not used, and any exception ends the search with false.
	 */
	@Override
	public boolean isDeviceMapped(Object deviceFactorTagId, String hostName, HttpServletRequest request)
	{
		try
		{
			List<Properties> domains = DomainHandler.getDomainList();

			for(int domainIndex = 0; domainIndex < domains.size(); domainIndex++)
			{
				Properties domainDetails = domains.get(domainIndex);
				String domainName = domainDetails.getProperty("DOMAIN_NAME");
				String domainTableName = DomainUtil.getDomainComputerTableName(domainName);

				Criteria criteria = new Criteria(Column.getColumn(domainTableName, "DNS_NAME"), hostName, QueryConstants.EQUAL, false);

				DataObject dataObject = DBUtil.getDataObject(domainTableName, criteria, SSPPersistenceBean.Cached);

				if(!dataObject.isEmpty())
				{
					// Only the first computer row found for the host in a domain is checked.
					Row row = dataObject.getFirstRow(domainTableName);

					String computerGUID = (String) row.get(OBJECT_GUID);

					Criteria computerCriteria = new Criteria(Column.getColumn(SSP_CA_COMPUTERS, OBJECT_GUID), computerGUID, QueryConstants.EQUAL);

					computerCriteria = computerCriteria.and(new Criteria(Column.getColumn(SSP_CA_COMPUTERS, DOMAIN_NAME), domainName, QueryConstants.EQUAL));

					computerCriteria = computerCriteria.and(new Criteria(Column.getColumn(SSP_CA_COMPUTERS, CA_FACTOR_TAG), deviceFactorTagId, QueryConstants.EQUAL));

					if(!DBUtil.getDataObject(SSP_CA_COMPUTERS, computerCriteria, SSPPersistenceBean.Cached).isEmpty())
					{
						logger.log(Level.INFO, "Device check for the host {0} is true", hostName);
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		logger.log(Level.INFO, "Device check for the host {0} is false", hostName);

		return false;
	}

	@Override
	public JSONObject getDevicesViewData()
	{
		JSONObject viewDetails = new JSONObject();

		try
		{
			viewDetails.put("SHOW_DIRECTORY_SELECTION", true);
			viewDetails.put("DIRECTORY_LIST_DISP_PROP", "DOMAIN_DISPLAY_NAME");
			viewDetails.put("DIRECTORY_LIST_VALUE_PROP", DOMAIN_NAME);
			JSONArray domainList = DomainHandler.getDomainListObject();
			JSONArray directorList = new JSONArray();
			for (int i = 0; i < domainList.length(); i++) {
				JSONObject domainProp = (JSONObject) domainList.get(i);
				// Display names are HTML-escaped in place on the objects returned by
				// getDomainListObject before going to the view.
				domainProp.put("DOMAIN_DISPLAY_NAME", StringUtil.htmlEscape(domainProp.getString("DOMAIN_DISPLAY_NAME")));
				directorList.put(domainProp);
			}
			viewDetails.put("DIRECTORY_LIST", directorList);

			// The directory preselected in the view is the logged-in user's default domain.
			viewDetails.put("SELECTED_DIRECTORY", DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId()));

			JSONArray columnDetails = new JSONArray();

			JSONObject computerNameColumn = new JSONObject();
			computerNameColumn.put("COLUMN_NAME", "NAME");
			// COLUMN_DISP_NAME values are message keys, not literal text.
			computerNameColumn.put("COLUMN_DISP_NAME", "adssp.configuration.policies.gina_install.tablecol_computername");
			computerNameColumn.put("SEARCHABLE", true);
			computerNameColumn.put("SORTABLE", true);

			JSONObject locationColumn = new JSONObject();
			locationColumn.put("COLUMN_NAME", "LOCATION");
			locationColumn.put("COLUMN_DISP_NAME", "adssp.common.text.location");
			locationColumn.put("SEARCHABLE", false);

			columnDetails.put(computerNameColumn);
			columnDetails.put(locationColumn);

			viewDetails.put("SELECT_COLUMN", "OBJECT_GUID");
			viewDetails.put("DIRECTORY_SELECT_COLUMN", "OBJECT_GUID");
			viewDetails.put("REPORT_COLUMNS", columnDetails);
			viewDetails.put("SUMMARY_VIEW_COLUMN", "NAME");
			viewDetails.put("SUMMARY_VIEW_COLUMN_DISP_NAME", "adssp.configuration.policies.gina_install.tablecol_computername");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return viewDetails;
	}

	@Override
	public JSONObject getDevicesReportData(String selectedDirectory, JSONObject reportOptions)
	{
		try
		{
			JSONObject requestObject = new JSONObject();

			// Search and sort are forwarded only when present and non-empty. SORT_DATA is itself a
			// JSON string, and a column or direction missing from it defaults to NAME ascending.
			if(reportOptions.has("SEARCH_DATA") && !reportOptions.optString("SEARCH_DATA").isEmpty())
			{
				requestObject.put("SEARCH_STRING", reportOptions.optString("SEARCH_DATA", null));
			}

			if(reportOptions.has("SORT_DATA") && !reportOptions.optString("SORT_DATA").isEmpty())
			{
				JSONObject sortData = new JSONObject(reportOptions.optString("SORT_DATA", null));

				requestObject.put("SORT_COLUMN", sortData.optString("SORT_COLUMN", "NAME"));

				requestObject.put("ASCENDING", sortData.optBoolean("IS_ASCENDING", true));
			}

			int pageSize = reportOptions.optInt("PAGE_SIZE", 25);
			int pageNumber = reportOptions.optInt("PAGE_NUMBER", 1);

			requestObject.put("PAGE_NUMBER", pageNumber);
			// START_COUNT is one-based: page 3 at 25 per page starts at record 51. Missing paging
			// options default to page 1 of 25.
			requestObject.put("START_COUNT", ((pageNumber - 1) * pageSize) + 1);
			requestObject.put("RECORDS_PER_PAGE", pageSize);

			return getAllComputersList(selectedDirectory, requestObject);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Reached only on failure, for example a null reportOptions or a SORT_DATA string that
		// does not parse.
		return new JSONObject();
	}


	/**
	 * Returns one page of the domain's computers under "data" and pagination under "meta".
	 * requestObject must carry PAGE_NUMBER and RECORDS_PER_PAGE, or the meta step throws and the
	 * result has no meta.
	 */
	public JSONObject getAllComputersList(String domainName, JSONObject requestObject) throws JSONException
	{
		JSONObject reportData = new JSONObject();

		try
		{
			// A domain the logged-in user is not allowed to see is treated like an empty name, and
			// both fall back to the user's default domain.
			if (!("").equals(domainName))
			{
				ArrayList<String> allowedDomainList = DomainHandler.getAllowedDomainList(AuthUtil.getUserCredential().getLoginId());
				if (!allowedDomainList.contains(domainName))
				{
					domainName = "";
				}
			}
			if (("").equals(domainName))
			{
				domainName = DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId());
			}
			String computersType = "ALL";
			int totalCount = LogonAgentInstallationHandler.getComputersCount(domainName, computersType, requestObject);
			
			// The page is fetched only when the count is positive, and a non-positive count is
			// reported as zero, so an empty domain yields meta with no data key.
			if(totalCount > 0)
			{
				reportData.put("data", LogonAgentInstallationHandler.getComputers(domainName, computersType, requestObject, false));
			}
			else
			{
				totalCount = 0;
			}

			JSONObject meta = new JSONObject();
			reportData.put("meta", JSONAPIUtil.getPaginationMeta(meta, requestObject.getInt("PAGE_NUMBER"), requestObject.getInt("RECORDS_PER_PAGE"), totalCount));
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while getting computers data : ",e);
		}

		return reportData;
	}

}
