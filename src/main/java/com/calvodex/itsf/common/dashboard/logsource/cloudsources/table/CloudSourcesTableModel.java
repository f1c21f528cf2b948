/*
 * Builds the cloud sources dashboard table from host, host detail, log format, log collection and
 * store parameter tables. The table framework calls selectColumnsForTable to set the base query on
 * the data adapter, and addSortColumnsForTable to add sorting and a store-parameter filter.
 * loadResult adds search, source, cloud and device criteria, pages the query and turns rows into
 * JSON. postProcessResult passes those rows to the cloud sources adapter for log counts.
 * Per-collection settings such as interval, source and custom status are read from a store-config
 * DataObject loaded once per loadResult call.
 */
package com.calvodex.itsf.common.dashboard.logsource.cloudsources.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudDataSourceHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class is used for generating Table Layout details for the
 * CLOUDSOURCES_ALL_DASHBOARD Table.
 * </p>
 */
public class CloudSourcesTableModel extends ClientTableDBModel {

	private static final Logger LOGGER = Logger.getLogger(CloudSourcesTableModel.class.getName());

	/**
	 * Prefix for most keys of each row JSON, so a column reaches the client as, for example,
	 * CLOUDSOURCES_ALL_DASHBOARD_HOST_ID.
	 */
	private static final String TABLE_NAME_PREFIX = "CLOUDSOURCES_ALL_DASHBOARD_";

	/**
	 * Joins each collection configuration to its host, host details, log format and store
	 * parameters. loadResult later narrows, counts and pages the query set here.
	 */
	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
		selectQuery.addJoin(new Join("Hosts","HostDetails", new String[] {"HOST_ID"},new String[]{"HOST_ID"},2));
		selectQuery.addJoin(new Join("Hosts","ELAConfiguredLogFormats", new String[] {"HOST_ID"},new String[]{"DEVICE_ID"},2));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats","ELAConfiguredLogCollection",new String[] {"FORMAT_CONFIG_ID"},new String[]{"FORMAT_CONFIG_ID"},2));
		selectQuery.addJoin(new Join("ELAConfiguredLogCollection","ITSStoreConfigParams",new String[] {"COLLECTION_CONFIG_ID"},new String[]{"COLLECTION_CONFIG_ID"},2));

		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID","HOSTID"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"));
        selectQuery.addSelectColumn( Column.getColumn("HostDetails","IMAGE"));
        selectQuery.addSelectColumn( Column.getColumn("HostDetails","TYPE"));
        selectQuery.addSelectColumn( Column.getColumn("HostDetails","HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID","FORMATCONFIGID"));
		
		((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
	}

	/**
	 * Sorts by host display name by default, and a SORTBY of TOTAL_COUNT keeps that default.
	 */
	@Override
	public void addSortColumnsForTable(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
		String paramName;
		JSONObject request = new JSONObject(requestHandler.getRequestParameter("request"));
		SortColumn sortColumn = new SortColumn(Column.getColumn("Hosts", "DISPLAY_NAME"),true);
		// Store config parameter name used to filter the joined ITSStoreConfigParams rows
		paramName = "DATASOURCE_TYPE";
		if(request.has("SORTBY") && !request.opt("SORTBY").equals("TOTAL_COUNT")) {
			String columnName = request.optString("SORTBY");
			String sortType = request.optString("SORTTYPE","");
			String tableName;
			// Matches when the requested name is a substring of DATASOURCE, such as SOURCE. The
			// sort then uses the value of the SOURCE store parameter instead of a table column.
			if("DATASOURCE".contains(columnName)) {
				tableName = "ITSStoreConfigParams";
				columnName = "PARAM_VALUE";
				paramName = "SOURCE";
			}
			else if("DISPLAY_NAME".equalsIgnoreCase(columnName)) {
				tableName = "Hosts";
			}
			else {
				tableName = "ELAConfiguredLogCollection";
			}
			// The order flag is true only when SORTTYPE is the string 1. A missing or other
			// SORTTYPE therefore gives the opposite order to the default sort, which passes true.
			sortColumn = new SortColumn(Column.getColumn(tableName,columnName),"1".equals(sortType));
		}
		((ClientTableDBDataAdapter)tableDataAdapter).addSortColumn(sortColumn);
		
		// Filters the joined store parameter rows by PARAM_NAME against paramName. This is
		// DATASOURCE_TYPE by default and SOURCE for a data source sort, so the join keeps only
		// rows of the parameter in use.
		Criteria cri = new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"), paramName, 0);
		((ClientTableDBDataAdapter)tableDataAdapter).addCriteria(cri);

	}

	/**
	 * Left empty, so this hook adds no search criteria; loadResult applies SEARCH_VALUE itself by
	 * matching the SOURCE store parameter.
	 */
	protected void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler,
			ClientTableDBDataAdapter tableDataAdapter, SearchType filter) throws IllegalAccessError, JSONException {
	}

	/**
	 * Narrows the query from selectColumnsForTable, counts it, applies the page range, fetches it
	 * and emits one JSON object per collection configuration, grouped under each host. SQL errors
	 * become status 7429 and any other exception becomes 65535.
	 */
	public JSONArray loadResult(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
		JSONArray responseArray = new JSONArray();
		try {
			ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
			// Loaded once here so that each row's interval, custom status and source can be looked
			// up without another query per row.
			DataObject storeDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject()
					.get(LogStoreUtil.getStoreConfigQuery());
			JSONObject requestJSON = new JSONObject(requestHandler.getRequestParameter("request"));
			String searchValue = requestJSON.optString("SEARCH_VALUE", "").trim();
			// A blank or missing SEARCH_VALUE adds no filter. Otherwise only the collection ids
			// that LogStoreUtil.searchStoreConfig returns for the SOURCE parameter are kept.
			if (!"".equalsIgnoreCase(searchValue)) {
				Criteria customParamValueCriteria = new Criteria(
						Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"),
						LogStoreUtil.searchStoreConfig(storeDO, "SOURCE", searchValue, "COLLECTION_CONFIG_ID").toArray(), 8);
				((ClientTableDBDataAdapter) tableDataAdapter).addCriteria(customParamValueCriteria);
			}
			SelectQuery selectQuery = ((ClientTableDBDataAdapter)tableDataAdapter).getSelectQuery();
			// Counted before the page range is set, so the total is not limited to one page.
			long totalCount = DBUtilHandler.getTotalCount(selectQuery,"ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID", true);
			responseBuilder.setTotalCount(totalCount);
			// When GET_TOTAL_COUNT is true, the offset is reset to 0 so the page starts at the
			// first row, and the same total is also set as the custom total count.
			boolean iscustomTotalCount = requestJSON.optBoolean("GET_TOTAL_COUNT");
			if(iscustomTotalCount) {
				tableRequestHandler.setOffset(0);
				responseBuilder.setCustomTotalCount(totalCount);
			}
			// Cloud source filter, optionally narrowed to the requested source ids and the user's accessible devices
			Criteria cri = CommonFunctions.getCloudSourceFilterCriteria(true);
			// SOURCE_ID narrows the rows to the requested collection ids; the HashSet drops
			// duplicate ids before they become the array of values.
			if(requestJSON.has("SOURCE_ID")) {
				Set<Object> source_IDs = new HashSet<>(((ClientTableDBRequestHandler)tableRequestHandler).getCustomValues("SOURCE_ID", "ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID", true));
				cri = cri.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"),source_IDs.toArray(new Object[source_IDs.size()]),8));
			}
			Criteria hostFilterCri = ImplProvider.getUserAccessImpl().getDeviceCriteria(requestHandler, (ClientTableDBRequestHandler)tableRequestHandler);
			// A null result from the user access implementation adds no device restriction.
			cri = hostFilterCri == null ? cri : cri.and(hostFilterCri);
			((ClientTableDBDataAdapter)tableDataAdapter).addCriteria(cri);
			selectQuery.setRange(new Range(tableRequestHandler.getOffset(), tableRequestHandler.getLimit()));
			DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
			// Walks the host rows and, for each host, the collection rows whose format's DEVICE_ID
			// is that host. A host with several collections therefore yields several JSON rows.
			Iterator<?> azure_HostDetails_Iterator = dataObject.getRows("Hosts");

			while(azure_HostDetails_Iterator.hasNext()) {

				Row azureAlldashboardRow = (Row)azure_HostDetails_Iterator.next();
				Row hostDetailRow = dataObject.getRow("HostDetails",new Criteria(Column.getColumn("HostDetails","HOST_ID"),azureAlldashboardRow.get("HOST_ID"),0));
				Iterator<?> iterator = dataObject.getRows("ELAConfiguredLogCollection",new Criteria(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"),azureAlldashboardRow.get("HOST_ID"),0));			
				LOGGER.log(Level.FINER, "Formed Query : {0}", new Object[] {selectQuery});
				while(iterator.hasNext()) {
					Row allDashBoardRow = (Row)iterator.next();
					// The collection id as a string is the key for each store parameter lookup
					// below, and it is sent back as SOURCE_ID.
					String configId = allDashBoardRow.get("COLLECTION_CONFIG_ID").toString();
					Row configRow = dataObject.getRow("ELAConfiguredLogFormats",new Criteria(Column.getColumn("ELAConfiguredLogFormats","FORMAT_CONFIG_ID"),allDashBoardRow.get("FORMAT_CONFIG_ID"),0));

	                JSONObject responseJson = new JSONObject();			
					responseJson.put(TABLE_NAME_PREFIX+ "HOST_ID",azureAlldashboardRow.get("HOST_ID"));
					responseJson.put(TABLE_NAME_PREFIX+ "DISPLAY_NAME",azureAlldashboardRow.get("DISPLAY_NAME"));
					String interval = (String) LogStoreUtil.getStoreConfigParam(storeDO,configId,"INTERVAL");
					// A non-numeric interval throws here and is reported as status 65535 by the
					// general catch.
					int Interval_ = Integer.parseInt(interval);
					ADSResourceBundle i18n = I18N.getInstance().getBundle();
					// Intervals of -1 and -2 show a fixed localized label in both time columns and
					// in the interval field. Any other value becomes text such as every 2 hours
					// and 15 mins. These labels come from the bundle fetched without a locale,
					// while the interval text uses the request-locale bundle.
					if(Interval_ == -1) { 
						interval = i18n.getString("its.cs.cloudsources.aws.cloudtrail.interval.realtime");
						responseJson.put(TABLE_NAME_PREFIX+ "LAST_SCAN_TIME", interval);
						responseJson.put(TABLE_NAME_PREFIX+ "LAST_MSG_TIME", interval);
					} else if(Interval_ == -2) {
						interval = i18n.getString("its.cs.cloudsources.aws.cloudtrail.interval.nearrealtime");
						responseJson.put(TABLE_NAME_PREFIX+ "LAST_SCAN_TIME", interval);
						responseJson.put(TABLE_NAME_PREFIX+ "LAST_MSG_TIME", interval);
					} else {
						interval = formatIntervalMessage(interval,adsResourceBundle); 
						// A null LAST_SCAN_TIME or LAST_MSG_TIME is shown as the yet-to-fetch
						// text; otherwise the millis are formatted in the client's date format and
						// time zone.
						responseJson.put(TABLE_NAME_PREFIX+ "LAST_SCAN_TIME",allDashBoardRow.get("LAST_SCAN_TIME") != null ? TimeUtil.getMillisAsDateString(Long.parseLong(allDashBoardRow.get("LAST_SCAN_TIME").toString()), requestHandler.getDateFormat(), requestHandler.getTimeZone())
	                                : I18N.getInstance().getBundle().getString("itsf.statuscode.displaytext.cloudsource.yettofetch"));
						responseJson.put(TABLE_NAME_PREFIX+ "LAST_MSG_TIME", allDashBoardRow.get("LAST_MSG_TIME") != null ? TimeUtil.getMillisAsDateString(Long.parseLong(allDashBoardRow.get("LAST_MSG_TIME").toString()), requestHandler.getDateFormat(), requestHandler.getTimeZone())
	                                : I18N.getInstance().getBundle().getString("itsf.statuscode.displaytext.cloudsource.yettofetch"));  
					}
					responseJson.put("AWSDataSources_INTERVAL", interval);
					String _customStatus = (String) LogStoreUtil.getStoreConfigParam(storeDO, configId, "CUSTOM_STATUS");
					// The shown status combines the collection's last status and status code, the
					// host's log collection status, the request locale and the CUSTOM_STATUS store
					// parameter.
					responseJson.put(TABLE_NAME_PREFIX+ "LAST_COLLECTION_STATUS",CloudDataSourceHandler.getDataSourceStatus(allDashBoardRow.get("LAST_COLLECTION_STATUS"),allDashBoardRow.get("STATUS_CODE"),hostDetailRow.get("LOG_COLLECTION_STATUS"),requestHandler.getLocale(),_customStatus));
					responseJson.put(TABLE_NAME_PREFIX+ "IMAGE",hostDetailRow.get("IMAGE"));
					responseJson.put("HostDetails_TYPE",hostDetailRow.get("TYPE"));
					responseJson.put(TABLE_NAME_PREFIX+ "LOGTYPE",LogFormats.getFormat((Long)configRow.get("FORMAT_ID")).getFormatName());
	                responseJson.put(TABLE_NAME_PREFIX + "DATASOURCE",LogStoreUtil.getStoreConfigParam(storeDO,configId,"SOURCE"));
					responseJson.put(TABLE_NAME_PREFIX+ "SOURCE_ID",configId);
                    // True when STATUS_CODE equals the DISABLED status value. STATUS_CODE must be
                    // present, since its string form is parsed as an int.
                    responseJson.put("disabledRow",Integer.parseInt(allDashBoardRow.get("STATUS_CODE").toString()) == LogCollectionStatus.DISABLED.getStatus());
					responseArray.put(responseJson);
				}
			}

		} catch(SQLException exception) {

            // SQL failures map to status 7429. Every other exception, including JSON and number
            // parsing errors, maps to 65535, and either one is thrown to the caller.
            LOGGER.log(Level.SEVERE, "Exception while getting CloudSources Details  ", exception);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch(Exception e) {

            LOGGER.log(Level.SEVERE, "Exception while getting CloudSources details  ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return responseArray;

    }

	/**
	 * Passes the rows built by loadResult to the cloud sources adapter, together with the client
	 * time zone and three request values: START_TIME, END_TIME, and DATE_TIME_FILTER as the event
	 * count argument. Missing keys become 0 through optLong. The array it received is returned,
	 * and any adapter failure becomes status 65535.
	 */
	@Override
	public JSONArray postProcessResult(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder,
			JSONArray JSONArray) throws BaseStatusCode, JSONException {
		
		JSONObject requestJSON = new JSONObject(requestHandler.getRequestParameter("request"));
		try {
			ImplProvider.getCloudSourcesAdapter().getTotalLogCount(JSONArray, requestJSON.optLong("START_TIME"), requestJSON.optLong("END_TIME"), requestJSON.optLong("DATE_TIME_FILTER"), requestHandler.getTimeZone());
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while fetching cloudsources log count  ", e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}

		return JSONArray;
	}
	
	/**
	 * Turns a minute count into localized text. For example, 135 gives hour 2 and mins 15, so
	 * every 2 hours and 15 mins; 45 gives every 45 mins. Because mins is always appended, 60 gives
	 * every 1 hours and 0 mins.
	 */
	private String formatIntervalMessage(Object intervalObj,ADSResourceBundle adsResourceBundle)
	{
		int intervalMins = Integer.parseInt(intervalObj.toString());
		StringBuilder message = new StringBuilder();
		
		message.append(adsResourceBundle.getString("its.cloudsources.table.interval.every")).append(" ");
	
		int hour = intervalMins/60;
		int mins = intervalMins % 60;
		
		if(hour > 0)
		{
			message.append(hour).append(" ").append(adsResourceBundle.getString("its.cloudsources.table.interval.hours")).append(" ").append(adsResourceBundle.getString("its.cloudsources.table.interval.and")).append(" ");
		}
	
		message.append(mins).append(" ").append(adsResourceBundle.getString("its.cloudsources.table.interval.mins"));
	
		return message.toString();
	}
}
