/*
 * Base model for the table of data sources under one cloud account, with subclasses supplying the
 * row key prefix and the sort names kept as store config params. addCriteriaForTable reads the
 * request, stores the search text and a store-config query for the host UID in fields, and limits
 * the main query to that host. selectColumnsForTable joins the host through its log formats and
 * collections to ITSStoreConfigParams. addSortColumnsForTable pins PARAM_NAME so each collection
 * joins a single param row. loadResult depends on those fields being set for the same request: it
 * applies the search, counts, pages and builds one JSON object per collection.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler.CloudDataSourceHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CloudDataSourcesTableModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(CloudDataSourcesTableModel.class.getName());

    /**
     * Set by addCriteriaForTable and run by loadResult to read each collection's store config
     * params, such as INTERVAL, SOURCE and REGION.
     */
    protected SelectQuery storeConfigQuery;
    /**
     * Trimmed search text from the request; an empty string means no search filter is applied.
     */
    protected String searchValue;

    protected abstract String getDataSourcesPrefix ();
    protected abstract ArrayList<String> getStoreConfigTableSortColumns ();

    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {

        JSONArray dataSources = new JSONArray();
        try
        {
            DataObject storeConfigDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get( storeConfigQuery );
            if( ! "".equalsIgnoreCase( searchValue ) )
            {
                // The search matches against each collection's SOURCE param and keeps only the
                // COLLECTION_CONFIG_IDs returned, through an IN criterion on the main query.
                Criteria criteria = new Criteria( Column.getColumn( "ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID" ), LogStoreUtil.searchStoreConfig( storeConfigDO, "SOURCE", searchValue, "COLLECTION_CONFIG_ID" ).toArray( new Object[0] ), QueryConstants.IN );
                ( (ClientTableDBDataAdapter) tableDataAdapter ).addCriteria( criteria );
            }
            SelectQuery datasourceQuery = ( (ClientTableDBDataAdapter) tableDataAdapter ).getSelectQuery();
            // The total is counted on COLLECTION_CONFIG_ID before the range is set, so the
            // response reports all matching collections, not just the current page.
            long totalCount = DBUtilHandler.getTotalCount( datasourceQuery, "ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID", true );
            responseBuilder.setTotalCount( totalCount );

            // The page window is applied only after the count, using the offset and limit from the
            // table request.
            datasourceQuery.setRange( new Range( tableRequestHandler.getOffset(), tableRequestHandler.getLimit() ) );
            DataObject datasourceDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get( datasourceQuery );
            // A single Hosts and HostDetails row is expected because addCriteriaForTable limits
            // the query to one host. The loop reads them only when at least one collection row
            // exists.
            Row cloudAccountRow = datasourceDO.getRow( "Hosts" );
            Row hostDetailsRow = datasourceDO.getRow( "HostDetails" );
            Iterator<?> datasourceIterator = datasourceDO.getRows( "ELAConfiguredLogCollection" );
            LOGGER.log( Level.FINER, "Formed Query : {0}", datasourceQuery );
            while( datasourceIterator.hasNext() )
            {
                Row row = (Row) datasourceIterator.next();
                String collectionConfigId = row.get( "COLLECTION_CONFIG_ID" ).toString(); //No I18N
                Row formatRow = datasourceDO.getRow( "ELALogFormatDetails", new Criteria( Column.getColumn( "ELAConfiguredLogFormats", "FORMAT_CONFIG_ID" ), row.get( "FORMAT_CONFIG_ID" ), QueryConstants.EQUAL ) );  //No I18N
                JSONObject dataSource = new JSONObject();
                dataSource.put( getDataSourcesPrefix() + "HOST_ID", cloudAccountRow.get( "HOST_ID" ) );
                dataSource.put( getDataSourcesPrefix() + "DISPLAY_NAME", cloudAccountRow.get( "DISPLAY_NAME" ) );
                String intervalString = (String) LogStoreUtil.getStoreConfigParam( storeConfigDO, collectionConfigId, "INTERVAL" );
                // INTERVAL must be an integer string; a missing or non-numeric value ends in the
                // generic catch and status code 65535.
                int interval = Integer.parseInt(intervalString);
                ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
                // -1 is realtime and -2 is near realtime collection
                if( interval == -1 || interval == -2 )
                {
                    // The key suffix is chosen by value: -1 gives "...interval.realtime" and -2
                    // gives "...interval.nearrealtime". That localized label also fills the scan
                    // time, message time and interval columns.
                    intervalString = adsResourceBundle.getString( "its.cs.cloudsources.aws.cloudtrail.interval.".concat( ( interval == -1 ) ? "realtime" : "nearrealtime" ) );  //No I18N
                    dataSource.put( getDataSourcesPrefix() + "LAST_SCAN_TIME", intervalString );
                    dataSource.put( getDataSourcesPrefix() + "LAST_MSG_TIME", intervalString );
                }
                else
                {
                    // A stored millis value is formatted in the user's date format and time zone.
                    // A null scan or message time shows the localized "yet to fetch" text instead.
                    dataSource.put(getDataSourcesPrefix() + "LAST_SCAN_TIME", (row.get("LAST_SCAN_TIME") != null) ? TimeUtil.getMillisAsDateString(Long.parseLong(row.get("LAST_SCAN_TIME").toString()), requestHandler.getDateFormat(), requestHandler.getTimeZone()) : I18N.getInstance().getBundle().getString("itsf.statuscode.displaytext.cloudsource.yettofetch"));
                    dataSource.put(getDataSourcesPrefix() + "LAST_MSG_TIME", (row.get("LAST_MSG_TIME") != null) ? TimeUtil.getMillisAsDateString(Long.parseLong(row.get("LAST_MSG_TIME").toString()), requestHandler.getDateFormat(), requestHandler.getTimeZone()) : I18N.getInstance().getBundle().getString("itsf.statuscode.displaytext.cloudsource.yettofetch"));
                }
                // This is either the localized realtime label or the raw INTERVAL param text, for
                // example "60" stays "60".
                dataSource.put( getDataSourcesPrefix() + "INTERVAL", intervalString );

                String customStatus = (String) LogStoreUtil.getStoreConfigParam( storeConfigDO, collectionConfigId, "CUSTOM_STATUS" );
                // The shown status combines the collection's last status and status code, the
                // host's log collection status, the request locale and the CUSTOM_STATUS param.
                dataSource.put( getDataSourcesPrefix() + "LAST_COLLECTION_STATUS", CloudDataSourceHandler.getDataSourceStatus( row.get( "LAST_COLLECTION_STATUS" ), row.get( "STATUS_CODE" ), hostDetailsRow.get( "LOG_COLLECTION_STATUS" ), requestHandler.getLocale(), customStatus ) );

                // STATUS_CODE must be present and numeric. STATUS is true only for ENABLED, and
                // ACTION_STATUS is false while the code is DISABLING, DELETING or ENABLING.
                int dataSourceStatus = Integer.parseInt( row.get( "STATUS_CODE" ).toString() );
                dataSource.put( getDataSourcesPrefix() + "STATUS", ( dataSourceStatus == LogCollectionStatus.ENABLED.getStatus() ) ? true : false );
                dataSource.put( getDataSourcesPrefix() + "ACTION_STATUS", ( dataSourceStatus == LogCollectionStatus.DISABLING.getStatus() || dataSourceStatus == LogCollectionStatus.DELETING.getStatus() || dataSourceStatus == LogCollectionStatus.ENABLING.getStatus() ) ? false : true );
                dataSource.put( getDataSourcesPrefix() + "COLLECTION_CONFIG_ID", collectionConfigId );
                dataSource.put( getDataSourcesPrefix() + "LOGTYPE", formatRow.get( "FORMAT_IDENTITY" ) );
                dataSource.put( getDataSourcesPrefix() + "DATASOURCE", LogStoreUtil.getStoreConfigParam( storeConfigDO, collectionConfigId, "SOURCE" ) );
                dataSource.put( getDataSourcesPrefix() + "REGION", LogStoreUtil.getStoreConfigParam( storeConfigDO, collectionConfigId, "REGION" ) );  //NO I18N
                dataSource.put(getDataSourcesPrefix() + "DATASOURCE_TYPE", LogStoreUtil.getStoreConfigParam( storeConfigDO, collectionConfigId, "DATASOURCE_TYPE" ) );

                dataSources.put( dataSource );
            }
        }
        catch( SQLException e )
        {
            LOGGER.log(Level.SEVERE, "Exception while getting DataSource Details  ", e);
            // SQL failures are reported as status code 7429 and every other failure as 65535, each
            // after logging.
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch ( Exception e )
        {
            LOGGER.log(Level.SEVERE, "Exception while getting DataSource details  ", e);
            throw BaseStatusCode.getBaseStatusCode( 65535 );
        }

        // With no matching collections this is an empty array, while the total count has still
        // been set.
        return dataSources;
    }

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // The joins are inner, so only hosts with configured formats, collections and store config
        // params appear. The ITSStoreConfigParams join gives one row per param, which
        // addSortColumnsForTable narrows to a single PARAM_NAME.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[] { "HOST_ID" }, new String[] { "DEVICE_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "COLLECTION_CONFIG_ID" }, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
        // The aliases give these Hosts and ELAConfiguredLogFormats columns names apart from the
        // same-named columns selected from HostDetails, ELALogFormatDetails and
        // ELAConfiguredLogCollection.
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID", "HOSTID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID", "FORMATID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID", "FORMATCONFIGID"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
	}

    /**
     * The request JSON must contain UID; request.get throws a JSONException without it. The UID is
     * matched as a string against ELAConfiguredLogFormats.DEVICE_ID in the store-config query, and
     * as the raw value against Hosts.HOST_ID in the main query.
     */
    public void addCriteriaForTable( ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode
    {
        JSONObject request = new JSONObject( requestHandler.getRequestParameter( "request" ) );
        searchValue = request.optString( "SEARCH_VALUE", "" ).trim(); //No I18N
        storeConfigQuery = LogStoreUtil.getStoreConfigQuery();
        storeConfigQuery.setCriteria( new Criteria( Column.getColumn( "ELAConfiguredLogFormats", "DEVICE_ID" ), request.get( "UID" ).toString(), QueryConstants.EQUAL ) ); //No I18N
        Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), request.get("UID"), QueryConstants.EQUAL);
        ((ClientTableDBDataAdapter) tableDataAdapter).addCriteria(criteria);
    }
    
    @Override
    public void addSortColumnsForTable( ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter ) throws BaseStatusCode, JSONException
    {
        JSONObject request = new JSONObject( requestHandler.getRequestParameter( "request" ) );
        // This param name is always added as a PARAM_NAME criterion at the end, even without
        // SORTBY. By default it keeps only the DATASOURCE_TYPE param row for each collection.
        String commonLogStoreParamNameCriteriaValue = "DATASOURCE_TYPE"; //No I18N
        SortColumn sortColumn = new SortColumn( Column.getColumn( "Hosts", "DISPLAY_NAME" ), true );
        if( request.has( "SORTBY" ) )
        {
            String sortColumnName = request.getString( "SORTBY" );
            String sortTableName;

            // Names in the subclass list sort on PARAM_VALUE, and the PARAM_NAME criterion
            // switches to that param. For example, SORTBY "INTERVAL" keeps the INTERVAL rows and
            // orders by their value, while other names sort an ELAConfiguredLogCollection column
            // directly.
            if( getStoreConfigTableSortColumns().contains( sortColumnName ) )
            {
                commonLogStoreParamNameCriteriaValue = "DATASOURCE".equals( sortColumnName ) ? "SOURCE" : sortColumnName;
                sortTableName = "ITSStoreConfigParams"; //No I18N
                sortColumnName = "PARAM_VALUE"; //No I18N
            }
            else
            {
                sortTableName = "ELAConfiguredLogCollection"; //No I18N
            }

            // When SORTBY is given, SORTTYPE must also be present. "1" sorts ascending and any
            // other value descending, whereas CloudAccountTableModel treats 0 as ascending.
            sortColumn = new SortColumn( Column.getColumn( sortTableName, sortColumnName ), ( "1".equals( request.get( "SORTTYPE" ).toString() ) ) );
        }
        ((ClientTableDBDataAdapter) tableDataAdapter).addSortColumn( sortColumn );
        ((ClientTableDBDataAdapter) tableDataAdapter).addCriteria( new Criteria( Column.getColumn( "ITSStoreConfigParams", "PARAM_NAME" ), commonLogStoreParamNameCriteriaValue, QueryConstants.EQUAL ) );
    }
}
