/*
 * Backs the cloud accounts table. One query joins each host to its details and to the cloud
 * account linked to it, filtered by cloud type and by the devices the user may access. The sort
 * comes from the request or defaults to display name. Each returned row is then enriched with its
 * data source count, a formatted configured time and a localized type name. Result keys are
 * table-prefixed column names such as Hosts_HOST_ID, which postProcessResult reads back.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudAccountTableModel extends ClientTableDBModel {

	private static final Logger LOGGER = Logger.getLogger(CloudAccountTableModel.class.getName());
	private static final String CLOUD_ACCOUNTS_PREFIX = "ITSCloudAccounts_";
	private static final String DEVICEDETAILS_PREFIX = "HostDetails_";

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
			throws BaseStatusCode, JSONException {
		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		SelectQuery accountsQuery = new SelectQueryImpl(Table.getTable("Hosts"));

		// All three joins are inner joins, so a host appears only if it has a HostDetails row and
		// is linked to a cloud account.
		accountsQuery.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, Join.INNER_JOIN));
		accountsQuery.addJoin(new Join("Hosts", "ITSCloudAccountsVsHosts", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, Join.INNER_JOIN));
		accountsQuery.addJoin(new Join("ITSCloudAccountsVsHosts", "ITSCloudAccounts", new String[] { "CLOUD_ACCOUNT_UID" }, new String[] { "UID" }, Join.INNER_JOIN));

		ArrayList<Column> selectedColumns = new ArrayList<Column>();
		selectedColumns.add(Column.getColumn("Hosts", "DISPLAY_NAME"));
		selectedColumns.add(Column.getColumn("Hosts", "HOST_ID"));
		selectedColumns.add(Column.getColumn("ITSCloudAccounts", "UID"));
		selectedColumns.add(Column.getColumn("ITSCloudAccounts", "CONFIGURED_TIME"));
		selectedColumns.add(Column.getColumn("HostDetails", "TYPE"));
		selectedColumns.add(Column.getColumn("HostDetails", "STATUS"));
		tableHandler.getAllSQLColumns();
		accountsQuery.addSelectColumns(selectedColumns);
		
		((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(accountsQuery);
	}

	/**
	 * A CLOUDTYPE of "all", in any letter case, uses the shared cloud source filter. Any other
	 * value keeps only hosts whose HostDetails.TYPE equals it exactly.
	 */
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		String cloudTypeString = tableRequestHandler.getString("CLOUDTYPE");
		Criteria criteria;
		if ( ! "all".equalsIgnoreCase(cloudTypeString)) {
			criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), cloudTypeString, QueryConstants.EQUAL);
		}
		else {
			criteria = CommonFunctions.getCloudSourceFilterCriteria(true);
		}
		Criteria hostIdCriteria = ImplProvider.getUserAccessImpl().getDeviceCriteria(requestHandler, tableRequestHandler);
		// A null device criteria adds no access restriction; otherwise it is ANDed with the type
		// filter.
		return (hostIdCriteria == null) ? criteria : criteria.and(hostIdCriteria);
	}

	@Override
	public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
		for (int i=0; i < resultJSONArray.length(); i++) {
			JSONObject jsonObject = resultJSONArray.getJSONObject(i);
			// The host id is read from the Hosts_HOST_ID key that the adapter produced for the
			// selected HOST_ID column.
			jsonObject.put(CLOUD_ACCOUNTS_PREFIX + "DATA_SOURCES_COUNT", CommonFunctions.getDataSourceCount(Long.valueOf(jsonObject.getLong("Hosts_HOST_ID")), null));
			// The raw millis value is overwritten in place by a date string in the requesting
			// user's date format and time zone.
			jsonObject.put(CLOUD_ACCOUNTS_PREFIX + "CONFIGURED_TIME", TimeUtil.getMillisAsUserLocaleDateString(jsonObject.getLong(CLOUD_ACCOUNTS_PREFIX + "CONFIGURED_TIME"), requestHandler.getDateFormat(), requestHandler.getTimeZone()));
			// A missing TYPE gives null here rather than an empty string.
			String hostType = jsonObject.optString( DEVICEDETAILS_PREFIX + "TYPE", null ); //To add Display name of the type
			try
			{
				jsonObject.put( DEVICEDETAILS_PREFIX + "TYPE_DISPLAY_NAME", I18N.getInstance().getBundle().getString( hostType ) );
			}
			catch( Exception e )
			{
				// If the bundle lookup fails for any reason, including a null type, the raw type
				// value is shown as the display name and the error is logged.
				jsonObject.put( DEVICEDETAILS_PREFIX + "TYPE_DISPLAY_NAME", hostType );
				LOGGER.log( Level.SEVERE, "Exception in postProcessResult", e );
			}
		}
		return resultJSONArray;
	}

	@Override
	public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
		SortColumn sortColumn;
		// This is a substring test on the raw request text, not a parsed key check. When it
		// matches, the JSON must also hold SORTBY_TABLE and SORTBY, and SORTTYPE 0 means
		// ascending. Otherwise rows sort by host display name, ascending.
		if (requestHandler.getRequestParameter("request").contains("SORTTYPE")) {
			JSONObject jsonObject = new JSONObject(requestHandler.getRequestParameter("request"));
			sortColumn = new SortColumn(Column.getColumn(jsonObject.getString("SORTBY_TABLE"), jsonObject.getString("SORTBY")), (jsonObject.getLong("SORTTYPE") == 0 ? true : false));
		}
		else {
			sortColumn = new SortColumn(Column.getColumn("Hosts", "DISPLAY_NAME"), true);
		}
		((ClientTableDBDataAdapter) tableDataAdapter).addSortColumn(sortColumn);
	}

}
