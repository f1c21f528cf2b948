/*
 * Builds the device and device-group data that report screens use to pick and show the hosts a
 * report runs on, with queries that are always limited to the hosts the current user may access.
 * getDevicesSQ() builds that access-limited host-and-group query, and getDevicesSQ(Long) narrows
 * it further by the source type and log type mapped to a report, or else to the report's category.
 * getAllDeviceGroups and getAllDevices turn the query's rows into JSON lists. getSelectedDevices
 * reads the groups and hosts saved for a report and falls back to every matching accessible host
 * when none are saved. Its result carries either the selection and its display names, or a
 * localized "no devices" message with an optional link.
 */
package com.calvodex.ela.server.adsreports.devices;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsDeviceHandler
{

	/**
	 * Returns one JSON object per group found by getDevicesSQ(reportId). Each object holds the
	 * group's mapping-row count, and TOTAL_COUNT and SELECTED_COUNT both hold that same count.
	 */
	public static JSONArray getAllDeviceGroups( Long reportId ) throws DataAccessException, JSONException
	{
		JSONArray groups = new JSONArray();
		
		DataObject dObj = PersistenceDBUtil.getPersistence().get( getDevicesSQ( reportId ) );
		
		Iterator<?> it = dObj.getRows( "HostGroup" );

		while( it.hasNext() )
		{
			Row row = ( Row )it.next();

			// Rows of HostGroupMapping that belong to this group in the fetched DataObject. Only
			// these are counted, so hosts outside the user's access or outside the report's device
			// type are never counted.
			Iterator<?>  deviceGroupMappingIt = dObj.getRows( "HostGroupMapping", row );
			
			int count = 0;
			
			while( deviceGroupMappingIt.hasNext() )
			{
				deviceGroupMappingIt.next();

				count++;
			}
			
			JSONObject group = new JSONObject();
			
			group.put( "GROUP_ID", row.get( "ID" ) );
			
			group.put( "GROUP_NAME", row.get( "NAME" ) );

			group.put( "TOTAL_COUNT", count );
			
			group.put( "SELECTED_COUNT", count );
			
			groups.put( group );
		}

		return groups;
	}

	/**
	 * Lists the accessible hosts that match the report's device type, sorted by display name, with
	 * one JSON object per Hosts row. A null groupId means every group is included.
	 */
	public static JSONArray getAllDevices( Long reportId, Long groupId ) throws DataAccessException, JSONException
	{
		JSONArray devices = new JSONArray();

		SelectQuery query = getDevicesSQ( reportId );

		if(groupId != null)
		{
			// The group filter is ANDed onto the access and device-type criteria already set by
			// getDevicesSQ, so it narrows the result and does not replace it.
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("HostGroup", "ID"), groupId, 0)));
		}

		query.addSortColumn(new SortColumn(Column.getColumn("Hosts", "DISPLAY_NAME"), true));

		DataObject dObj = PersistenceDBUtil.getPersistence().get( query );	
		
		Iterator<?> it = dObj.getRows( "Hosts" );															
		
		while( it.hasNext() )
		{																							
			Row deviceRow = ( Row )it.next();
			
			Object hostId = deviceRow.get( "HOST_ID" );
			
			Row deviceDetailsRow = dObj.getRow( "HostDetails", deviceRow );
			
			JSONObject device = new JSONObject();
			
			// When groupId is null, org.json's put removes the key, so each device then has no
			// GROUP_ID entry.
			device.put( "GROUP_ID", groupId );
			
			device.put( "ELEMENT_ID", hostId );
			
			// The backup ID is the same host ID as ELEMENT_ID.
			device.put( "ELEMENT_BACKUP_ID", hostId );
			
			device.put( "ELEMENT_NAME", deviceRow.get( "HOST_NAME" ) );
			
			device.put( "ELEMENT_DISPLAY_NAME", deviceRow.get( "DISPLAY_NAME" ) );
			
			device.put( "ELEMENT_IMAGE", deviceDetailsRow.get( "IMAGE" ) );
			device.put( "ELEMENT_TYPE", deviceDetailsRow.get( "TYPE" ) );
			
			devices.put( device );
		}
		
		return devices;
	}
	
	/**
	 * Returns IS_AVAILABLE plus either the selected group IDs, host IDs and their display names,
	 * or a no-device TITLE, DESCRIPTION and optional LINK. A null or empty allowedGroups means no
	 * group restriction.
	 */
	public static JSONObject getSelectedDevices( long reportId, JSONArray allowedGroups ) throws Exception
	{
		JSONObject result = new JSONObject();
		

		final JSONArray selectedGroups = new JSONArray();
		final JSONArray selectedDevices = new JSONArray();
		final JSONArray deviceDisplayText = new JSONArray();
		Long userId = UserHandler.getUserId();
		ADSResourceBundle i18n = I18N.getInstance().getBundle( userId );

		Row catOrRepToDevRow = null;

		SelectQuery deviceQuery = getSelectedDevicesSQ( reportId );

		DataObject deviceDO = PersistenceDBUtil.getPersistence().get( deviceQuery );
		// Because of the left joins, the report row comes back even with nothing saved. A saved
		// selection therefore shows up only as HostGroup or Hosts rows, and with neither the code
		// falls back to all matching devices.
		if( !deviceDO.containsTable( "HostGroup" ) && !deviceDO.containsTable( "Hosts" ) )
		{
			
			deviceQuery = getDevicesSQ(  );

			Integer sourceType = null;
			
			String logType = null;
			
			DataObject dObj = PersistenceDBUtil.getPersistence().get( getReportsToDeviceSQ( reportId) );			

			// A mapping set on the report itself takes precedence, and the report's category
			// mapping is read only when there is none. In both cases only the first mapping row is
			// used.
			if(dObj.size( "FwReportsToDeviceTypeMapping" ) > 0)
			{
				catOrRepToDevRow = dObj.getFirstRow( "FwReportsToDeviceTypeMapping" );
				sourceType = ( Integer )catOrRepToDevRow.get( "SOURCE_TYPE" );
				logType = ( String )catOrRepToDevRow.get( "LOG_TYPE" );
			}
			else
			{
				dObj = PersistenceDBUtil.getPersistence().get( getCategoriesToDeviceSQ( reportId ) );
			
				if(dObj.size( "FwReportsCategoriesToDeviceTypeMapping" ) > 0)
				{
					catOrRepToDevRow = dObj.getFirstRow( "FwReportsCategoriesToDeviceTypeMapping" );
					sourceType = ( Integer )catOrRepToDevRow.get( "SOURCE_TYPE" );
					logType = ( String )catOrRepToDevRow.get( "LOG_TYPE" );
				}
			}

			// With no mapping found, logType stays null and deviceQuery keeps only the user-access
			// restriction.
			if(logType != null)
			{
				ELADeviceUtil.getDeviceSourceTypeSelectQuery( deviceQuery, sourceType, logType );

				deviceQuery.setCriteria( ELADeviceUtil.getDeviceSourceTypeCriteria( deviceQuery.getCriteria(), sourceType, logType ) );
			}
			// In this fallback branch no groups are added, so selectedGroups stays empty and only
			// hosts can be selected.
			deviceDO = PersistenceDBUtil.getPersistence().get( deviceQuery );

		}
		else
		{
			// True when no group restriction applies, so every saved group is kept as it is.
			boolean isAllowed = ( allowedGroups == null || allowedGroups.length() <= 0 );
			for( Iterator<?> it = deviceDO.getRows( "HostGroup" );it.hasNext(); )
			{
				Row row = (Row)it.next();

				Long groupId = ( Long )row.get( "ID" );
				if( isAllowed )
				{
					selectedGroups.put( groupId );
					deviceDisplayText.put( row.get( "NAME" ) );
				}
				else
				{
					for(int i = 0; i < allowedGroups.length(); i++)
					{
						if( allowedGroups.optLong( i ) == groupId )
						{
							selectedGroups.put( groupId );
							deviceDisplayText.put( row.get( "NAME" ) );
							break;
						}
					}
				}
			}
		}
		
		// allowedGroups is expanded into host IDs. If a non-empty allowedGroups expands to no
		// hosts, hostIds stays empty and the check below then rejects every host.
		List<Long> hostIds = new ArrayList<>();
		if(allowedGroups != null && !allowedGroups.isEmpty())
		{
			Long[] hostIDArray = DeviceGroupUtil.collectDeviceIDList( allowedGroups );
			if(hostIDArray.length > 0)				
			{	
				hostIds = Arrays.asList( hostIDArray );
			}	
		}

		for( Iterator<?> it = deviceDO.getRows( "Hosts" );it.hasNext(); )
		{
			Row row = (Row)it.next();
			Long hostID = ( Long )row.get( "HOST_ID" );
			// Host names are appended after the group names, so deviceDisplayText lists groups
			// first and then hosts, in row order.
			if((allowedGroups == null || allowedGroups.isEmpty() )|| ( hostIds.size() > 0 && hostIds.contains( hostID ) ))
			{
				selectedDevices.put( hostID );
				deviceDisplayText.put( row.get( "DISPLAY_NAME" ) );
			}
		}
		
		if(selectedGroups.length() <= 0 && selectedDevices.length() <= 0)
		{
			Object noDeviceMsg = "ember.ela.reports.nodevices.default";
			Object linkType = 1;
			result.put( "IS_AVAILABLE", false );
			result.put( "TITLE", i18n.getString( noDeviceMsg.toString() ) );
			// catOrRepToDevRow is set only in the fallback branch. When a saved selection is
			// filtered down to nothing, the default message key is used and no link is added.
			if( catOrRepToDevRow != null )
			{
				noDeviceMsg = catOrRepToDevRow.get( "NO_DEVICE_MSG" );
				String OS = ServerDetailsBean.getInstance().getsystemOSName();
				// On Linux servers the two IIS message keys get a ".linux" suffix, for example
				// "its.reports.nodevice.iisw3cweb" becomes "its.reports.nodevice.iisw3cweb.linux",
				// and the description and link keys are then built from that.
				if( OS.equalsIgnoreCase( ServerDetailsBean.OsCategory.LINUX.getOsType() ) && ( noDeviceMsg.equals( "its.reports.nodevice.iisw3cweb" ) || noDeviceMsg.equals( "its.reports.nodevice.iisw3cftp" ) ) )
				{
					noDeviceMsg = noDeviceMsg + ".linux";
				}

				linkType = catOrRepToDevRow.get( "LINK_TYPE" );
			}

			
			// The description key is the message key plus ".desc". TITLE above always uses the
			// default key, even when a mapping supplies its own message.
			result.put( "DESCRIPTION", i18n.getString( noDeviceMsg + ".desc" ) );
			

			// The link is added only when a mapping row exists and the user has add access for its
			// log type.
			if( catOrRepToDevRow != null && ELAReportsUtil.hasAddAccess( (String) catOrRepToDevRow.get( "LOG_TYPE" ), userId ) )
			{
				JSONObject link = new JSONObject();

				link.put( "TITLE", i18n.getString( noDeviceMsg + ".link.title" ) );
				link.put( "URL", i18n.getString( noDeviceMsg + ".link.url" ) );
				link.put( "TYPE", linkType );
				result.put( "LINK", link );
			}
		}
		else
		{
			result.put( "IS_AVAILABLE", true );

			result.put( "SELECTED_GROUPS", selectedGroups );

			result.put( "SELECTED_ELEMENTS", selectedDevices );

			result.put( "SELECTED_ELEMENTS_DISPLAY", deviceDisplayText );
		}
		
		return result;
	}
	
	/**
	 * Fetches the report row left-joined to its saved groups and saved hosts. A report with no
	 * saved selection still returns its FwReports row, with no HostGroup or Hosts rows.
	 */
	public static SelectQuery getSelectedDevicesSQ( long reportId )
	{
		SelectQuery query = new SelectQueryImpl( Table.getTable( "FwReports" ) );
        query.addSelectColumn( Column.getColumn( null, "*" ) );

        query.addJoin( new Join( "FwReports", "FwReportsVsHostGroup", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.LEFT_JOIN ) );
        query.addJoin( new Join( "FwReports", "FwReportsVsHosts", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.LEFT_JOIN ) );

        query.addJoin( new Join( "FwReportsVsHostGroup", "HostGroup", new String[] { "GROUP_ID" }, new String[] { "ID" }, Join.LEFT_JOIN ) );
        query.addJoin( new Join( "FwReportsVsHosts", "Hosts", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, Join.LEFT_JOIN ) );
        
        Criteria crit = new Criteria( Column.getColumn( "FwReports", "REPORT_ID" ), Long.valueOf( reportId ), QueryConstants.EQUAL );

        query.setCriteria( crit );
        
        return query;
		
	}

	/**
	 * With a null reportId this returns the plain access-limited query. Otherwise it applies the
	 * same report-first, then category, mapping lookup as the fallback in getSelectedDevices, and
	 * this method queries the database while it builds the query.
	 */
	public static SelectQuery getDevicesSQ( Long reportId ) throws DataAccessException
	{
		final SelectQuery deviceQuery = getDevicesSQ(  );

		if( reportId != null )
		{
			DataObject dObj;
			Row catOrRepToDevRow;

			Integer sourceType = null;

			String logType = null;

			dObj = PersistenceDBUtil.getPersistence().get( getReportsToDeviceSQ( reportId ) );

			if( dObj.size( "FwReportsToDeviceTypeMapping" ) > 0 )
			{
				catOrRepToDevRow = dObj.getFirstRow( "FwReportsToDeviceTypeMapping" );
				sourceType = ( Integer )catOrRepToDevRow.get( "SOURCE_TYPE" );
				logType = ( String )catOrRepToDevRow.get( "LOG_TYPE" );
			}
			else
			{
				dObj = PersistenceDBUtil.getPersistence().get( getCategoriesToDeviceSQ( reportId ) );

				if( dObj.size( "FwReportsCategoriesToDeviceTypeMapping" ) > 0 )
				{
					catOrRepToDevRow = dObj.getFirstRow( "FwReportsCategoriesToDeviceTypeMapping" );
					sourceType = ( Integer )catOrRepToDevRow.get( "SOURCE_TYPE" );
					logType = ( String )catOrRepToDevRow.get( "LOG_TYPE" );
				}
			}

			if( logType != null )
			{
				ELADeviceUtil.getDeviceSourceTypeSelectQuery( deviceQuery, sourceType, logType );
				// The current criteria, which hold the access restriction, are passed in, and the
				// combined result replaces them.
				deviceQuery.setCriteria( ELADeviceUtil.getDeviceSourceTypeCriteria( deviceQuery.getCriteria(), sourceType, logType ) );
			}
		}

		return deviceQuery;
	}
	
	/**
	 * Starts from HostGroupMapping, so only hosts that belong to some group can appear. Each
	 * result row pairs one host with one group.
	 */
	public static SelectQuery getDevicesSQ(  )
	{
		final SelectQuery deviceQuery = new SelectQueryImpl( Table.getTable( "HostGroupMapping" ) );
		
		deviceQuery.addSelectColumn( Column.getColumn( null, "*" ) );
		
		deviceQuery.addJoin( new Join( "HostGroupMapping", "HostGroup", new String[] { "GROUPID" }, new String[] { "ID" }, Join.LEFT_JOIN ) );
		
		deviceQuery.addJoin( new Join( "HostGroupMapping", "Hosts", new String[] { "HOSTID" }, new String[] { "HOST_ID" }, Join.LEFT_JOIN ) );
		
		deviceQuery.addJoin( new Join( "Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, Join.LEFT_JOIN ) );

		// Restrict to the hosts the current user may access
		Object[] allowedDevices = (( Collection<?> ) LaUtil.getAccessMap( UserHandler.getUserId() ).get( "HOSTID" ) ).toArray( new Object[0] );

		// An IN filter on the host IDs from the user's access map under "HOSTID".
		deviceQuery.setCriteria( new Criteria( Column.getColumn( "Hosts", "HOST_ID" ), allowedDevices, QueryConstants.IN ) );

		return deviceQuery;
	}	

	/**
	 * Resolves each report's category through FwReportsGroups and then FwReportsCategories. The
	 * mapping join is a left join, so categories without a device-type mapping still return rows,
	 * and the inner joins drop reports that have no group or no report type.
	 */
	public static SelectQuery getCategoriesToDeviceSQ( Long... reportIds )
	{
		SelectQuery query = new SelectQueryImpl( Table.getTable( "FwReportsCategories" ) );
		query.addSelectColumn( Column.getColumn( null, "*" ) );

		query.addJoin( new Join( "FwReportsCategories", "FwReportsCategoriesToDeviceTypeMapping", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.LEFT_JOIN ) );

		query.addJoin( new Join( "FwReportsCategories", "FwReportsGroups", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.INNER_JOIN ) );
		query.addJoin( new Join( "FwReportsGroups", "FwReports", new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, Join.INNER_JOIN ) );
		query.addJoin( new Join( "FwReports", "FwReportsTypes", new String[] { "REPORT_TYPE_ID" }, new String[] { "REPORT_TYPE_ID" }, Join.INNER_JOIN ) );

		query.setCriteria( new Criteria( Column.getColumn( "FwReports", "REPORT_ID" ), reportIds, QueryConstants.IN ) );

		return query;
	}

	/**
	 * Fetches the reports and any device-type mapping set directly on them. The inner join to
	 * FwReportsTypes drops reports that have no report type row.
	 */
	public static SelectQuery getReportsToDeviceSQ( Long... reportIds )
	{
		SelectQuery query = new SelectQueryImpl( Table.getTable( "FwReports" ) );
		query.addSelectColumn( Column.getColumn( null, "*" ) );

		query.addJoin( new Join( "FwReports", "FwReportsToDeviceTypeMapping", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.LEFT_JOIN ) );

		query.addJoin( new Join( "FwReports", "FwReportsTypes", new String[] { "REPORT_TYPE_ID" }, new String[] { "REPORT_TYPE_ID" }, Join.INNER_JOIN ) );

		query.setCriteria( new Criteria( Column.getColumn( "FwReports", "REPORT_ID" ), reportIds, QueryConstants.IN ) );

		return query;
	}
	
	
	/**
	 * Returns a JSONObject, declared as Object, whose ELEMENTS_DISPLAY_NAME is a comma-joined
	 * string of group names followed by host display names, for example "Servers,web01". The IDs
	 * are matched as strings through JSONUtil.toStringArray.
	 */
	public static Object getDevicesDisplayName( final JSONArray selectedGroups, final JSONArray selectedDevices ) throws JSONException, DataAccessException
	{
		final ArrayList<Object> displayNameList = new ArrayList<>();
		final SelectQuery groupSelectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
		groupSelectQuery.addSelectColumn(Column.getColumn("HostGroup", "*"));
		groupSelectQuery.setCriteria(new Criteria(Column.getColumn("HostGroup", "ID"), JSONUtil.toStringArray(selectedGroups), QueryConstants.IN));
		final DataObject groupDo = PersistenceDBUtil.getPersistence().get(groupSelectQuery);
		if(!groupDo.isEmpty())
		{
			final Iterator<?> groupIt = groupDo.getRows("HostGroup");
			while(groupIt.hasNext())
			{
				final Row row = (Row)groupIt.next();
				displayNameList.add(row.get("NAME"));
			}
		}
		
		final SelectQuery deviceSelectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
		deviceSelectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
		deviceSelectQuery.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_ID"), JSONUtil.toStringArray(selectedDevices), QueryConstants.IN));
		final DataObject deviceDo = PersistenceDBUtil.getPersistence().get(deviceSelectQuery);
		if(!deviceDo.isEmpty())
		{
			final Iterator<?> deviceIt = deviceDo.getRows("Hosts");
			while(deviceIt.hasNext())
			{
				final Row row = (Row)deviceIt.next();
				displayNameList.add(row.get("DISPLAY_NAME"));
			}
		}
		JSONObject result = new JSONObject();
		result.put("ELEMENTS_DISPLAY_NAME", StringUtils.join(displayNameList, ","));
		return result;
	}
}
