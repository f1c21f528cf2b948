/*
 * Backs a client table of notification settings rows drawn from ITSFProductUserNotifications, with
 * NAME as the default sort, search and key-search column. The framework builds the page query from
 * getDefaultSelectQuery plus the columns added in selectColumnsForTable. customizeSearchResults
 * then runs its own query over notifications, their modes and the available notification types,
 * and rewrites every result row. Each row gets a localized name, localized EMAIL_ENABLED and
 * SMS_ENABLED status text, and a blank CONFIGURE entry. JSON keys follow the pattern table name,
 * underscore, column name. Data access failures and other failures are both logged and rethrown as
 * BaseStatusCode, each with its own code.
 */
package com.calvodex.itsf.common.notification.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.notification.NotificationAdapter;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTableDataHandler extends ClientTableDBModel
{
	private static Logger logger=Logger.getLogger(NotificationTableDataHandler.class.getName());
	/**
	 * Prefix for keys in the result JSON, so the NAME column is read and written as
	 * "ITSFProductUserNotifications_NAME".
	 */
	private static String itsNotification = "ITSFProductUserNotifications"+"_";
	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		return new SortColumn(Column.getColumn("ITSFProductUserNotifications", "NAME"), true);
	}

	@Override
	protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		return Column.getColumn("ITSFProductUserNotifications", "NAME");
	}

	@Override
	public SelectQuery getDefaultSelectQuery()
	{
		// Only the base table is set here; the selected columns are added separately by
		// selectColumnsForTable.
		SelectQuery notificationQuery = new SelectQueryImpl(Table.getTable("ITSFProductUserNotifications"));


		try
		{
			// The adapter implementation is looked up by key at call time; any failure in lookup,
			// cast or addCustomCriteria is swallowed, and the query is returned without custom
			// criteria.
			NotificationAdapter notificationAdapter = (NotificationAdapter) ObjectFactory.getInstance().getImpl("NOTIFICATION_SETTINGS_IMPL");
			notificationAdapter.addCustomCriteria(notificationQuery);
		}
		catch (Exception ex)
		{
		}
		return notificationQuery;
	}
	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter clienttabledataadapter) throws BaseStatusCode, JSONException
	{
		ArrayList<Column> selectedColumns = new ArrayList<Column>();
		selectedColumns.add(Column.getColumn("ITSFProductUserNotifications","NOTIFICATION_ID"));
		selectedColumns.add(Column.getColumn("ITSFProductUserNotifications","NAME"));
		selectedColumns.add(Column.getColumn("ITSFProductUserNotifications","TEMPLATE_ID"));
		selectedColumns.add(Column.getColumn("ITSFProductUserNotifications","NOTIFICATION_TEMPLATE_MODULE_ID"));
		selectedColumns.add(Column.getColumn("ITSFProductUserNotifications","ENABLED"));
		selectedColumns.add(Column.getColumn("ADSNotificationTemplatesModules","MODULE_ID"));
		selectedColumns.add(Column.getColumn("ADSNotificationTemplatesModules","MODULE_NAME"));

		((ClientTableDBDataAdapter)clienttabledataadapter).addSelectColumn(selectedColumns);
	}

	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler request_handler, BaseClientTableRequestHandler tableRequestHandler, JSONArray result_json_array) throws BaseStatusCode
	{

		try
		{
			ADSResourceBundle adsResourceBundle=I18N.getInstance().getBundle(request_handler.getLocale());
			// This query is independent of the page query and has no criteria, so it loads every
			// notification with all its modes. The LEFT joins keep notifications that have no mode
			// rows.
			SelectQuery notificationQuery = new SelectQueryImpl(Table.getTable("ITSFProductUserNotifications"));
			notificationQuery.addJoin(new Join("ITSFProductUserNotifications", "ITSFProductUserNotificationModes", new String[]{"NOTIFICATION_ID"}, new String[]{"NOTIFICATION_ID"}, Join.LEFT_JOIN));
			notificationQuery.addJoin(new Join("ITSFProductUserNotificationModes", "ITSAvailableNotificationTypes", new String[]{"NOTIFICATION_TYPE_ID"}, new String[]{"NOTIFICATION_TYPE_ID"}, Join.LEFT_JOIN));
			notificationQuery.addSelectColumn(Column.getColumn("ITSFProductUserNotifications", "*"));
			notificationQuery.addSelectColumn(Column.getColumn("ITSFProductUserNotificationModes", "*"));
			notificationQuery.addSelectColumn(Column.getColumn("ITSAvailableNotificationTypes", "*"));
			// From here on, all lookups filter this in-memory DataObject instead of going back to
			// the database once per row.
			DataObject notificationDO = DBHandler.getPersistenceObject().get(notificationQuery);


			// The MAIL and SMS type ids are resolved by their NOTIFICATION_TYPE text once, before
			// the loop, and reused for every row.
			Long mailModeId=(Long)notificationDO.getRow("ITSAvailableNotificationTypes",new Criteria(Column.getColumn("ITSAvailableNotificationTypes", "NOTIFICATION_TYPE"),"MAIL",QueryConstants.EQUAL)).get("NOTIFICATION_TYPE_ID");
			Long smsModeId=(Long)notificationDO.getRow("ITSAvailableNotificationTypes",new Criteria(Column.getColumn("ITSAvailableNotificationTypes", "NOTIFICATION_TYPE"),"SMS",QueryConstants.EQUAL)).get("NOTIFICATION_TYPE_ID");
			Row notificationStatusRow;
			for(int i=0;i<result_json_array.length();i++)
			{
				JSONObject row=result_json_array.getJSONObject(i);
				Long notificationId= row.getLong(itsNotification+"NOTIFICATION_ID");
				String notificationName = row.getString(itsNotification+"NAME");

				// The stored NAME is used as a resource key, and the row gets the translated text
				// for the request locale in its place.
				row.put( itsNotification+"NAME",adsResourceBundle.getString(notificationName));

				// Picks the mode row matching both this notification and the mail type; its
				// ENABLED flag becomes localized status text. The SMS lookup below repeats this
				// with smsModeId.
				notificationStatusRow = notificationDO.getRow("ITSFProductUserNotificationModes", new Criteria(Column.getColumn("ITSFProductUserNotificationModes", "NOTIFICATION_TYPE_ID"), mailModeId,QueryConstants.EQUAL).and(Column.getColumn("ITSFProductUserNotificationModes", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL));
				row.put(itsNotification+"EMAIL_ENABLED",getStatusString((Boolean) notificationStatusRow.get("ENABLED")));

				notificationStatusRow = notificationDO.getRow("ITSFProductUserNotificationModes", new Criteria(Column.getColumn("ITSFProductUserNotificationModes", "NOTIFICATION_TYPE_ID"), smsModeId,QueryConstants.EQUAL).and(Column.getColumn("ITSFProductUserNotificationModes", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL));
				row.put(itsNotification+"SMS_ENABLED",getStatusString((Boolean) notificationStatusRow.get("ENABLED")));
				// A single space fills the CONFIGURE column so the key is present in every row.
				row.put(itsNotification+"CONFIGURE"," ");
			}
		}
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE,"Exception while getting tag Details  ",e);
			// DataAccessException is caught first and mapped to status 7429; every other exception
			// falls to the next catch and becomes status 65535, with the message kept in both
			// cases.
			throw BaseStatusCode.getBaseStatusCode(7429,e.getMessage());
		}
		catch (Exception e1)
		{
			logger.log(Level.SEVERE,"Exception while getting tag details  ",e1);
			throw BaseStatusCode.getBaseStatusCode(65535,e1.getMessage());
		}
		return result_json_array;}
	@Override
	protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		return Column.getColumn("ITSFProductUserNotifications","NAME");
	}
	/**
	 * Reads the default bundle rather than the request locale's bundle used for the name; the
	 * Boolean passed by the caller is unboxed into this primitive.
	 */
	private String getStatusString(boolean status) throws Exception {

		if ( status ) {
			return I18N.getInstance().getBundle().getString("its.settings.notificationsettings.table.status.enabled");
		}else{
			return I18N.getInstance().getBundle().getString("its.settings.notificationsettings.table.status.disabled");
		}

	}

}
