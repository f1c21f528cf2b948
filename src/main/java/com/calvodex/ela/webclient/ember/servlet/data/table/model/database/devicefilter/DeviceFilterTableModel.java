/*
 * Narrows a group-based device table using request flags. getDefaultCriteria picks a device-type
 * filter when GROUP_ID is present and adds a source-type/format filter. finalizeSelectQuery adds a
 * FIM or explicit host-ID filter, plus the joins that the source-type filter needs.
 * customizeSearchResults then either drops groups with no matching devices, using per-group counts
 * from getCount, or reshapes device rows into group-element objects. getCount repeats the same
 * flag-to-criteria choice, so the two chains must stay in step. Each failure is printed and its
 * step is skipped.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.devicefilter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.agent.AgentUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.client.adapters.ClinetDBTableDataAdapter;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.group.GroupBasedTableModel;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.sql.Connection;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFilterTableModel extends GroupBasedTableModel
{
	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler)
	{
		Criteria criteria = super.getDefaultCriteria(elarequestHandler, requestHandler);
		// With GROUP_ID present the rows are devices, so a type filter is added. The flags are
		// checked in order and only the first true one applies. When none is set, AS/400 devices
		// are excluded unless IS_AS400_REQUIRED is true.
		if (requestHandler.containsParameter("GROUP_ID"))
		{
			Criteria temp;
			try
			{
				if(requestHandler.getOptBoolean("IS_WINDOWS"))
				{
					temp = new Criteria(Column.getColumn("HostDetails", "TYPE"),DeviceCategory.WINDOWS.getCategoryName(),QueryConstants.EQUAL);
					// A null parent criteria means there is no filter yet, so the new one is used
					// alone instead of being combined with and().
					if(criteria==null)
					{
						criteria=temp;
					}
					else
					{
						criteria=criteria.and(temp);
					}
				}
				else if(requestHandler.getOptBoolean("IS_SYSLOGS"))
				{
					temp = DeviceUtil.getAllSyslogCriteria();
					if(criteria==null)
					{
						criteria=temp;
					}
					else
					{
						criteria=criteria.and(temp);
					}
				}
				else if(requestHandler.getOptBoolean("IS_AS400"))
				{
					criteria =criteria.and(new Criteria(Column.getColumn("HostDetails","TYPE"), "IBM AS/400",QueryConstants.EQUAL));
				}
				else if(requestHandler.getOptBoolean("IS_APPLICATION"))
				{
					// Keeps only hosts whose ID is returned by the subquery of devices configured
					// with an internal application log format in the APPLICATION category.
					criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), getConfiguredDeviceDerivedColumn("APPLICATION"), QueryConstants.IN));
				}
				else if(requestHandler.getOptBoolean("IS_CLOUD_SOURCES"))
				{
					// The supported cloud platforms come as one comma-separated string, and
					// splitting it gives the IN values. For example, "A,B" becomes the two values
					// A and B.
					criteria = criteria.and(new Criteria(Column.getColumn("HostDetails","TYPE"), PropertyHandler.getInstance().getSupportedCloudPlatforms().split(","),QueryConstants.IN));
				}
				else if(!requestHandler.getOptBoolean("IS_AS400_REQUIRED"))
				{
					criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), "IBM AS/400",QueryConstants.NOT_EQUAL));

				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Both SOURCE_TYPE and FORMAT must be present. finalizeSelectQuery adds the source-type
		// joins under the same condition.
		if (requestHandler.containsParameter("SOURCE_TYPE") && requestHandler.containsParameter("FORMAT"))
		{
			try {
				criteria = ELADeviceUtil.getDeviceSourceTypeCriteria(criteria,requestHandler.getInt("SOURCE_TYPE"),requestHandler.getString("FORMAT"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return criteria;
	}

	@Override
	protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray)
	{
		try
		{
			// Without GROUP_ID the rows are groups. Each group is kept only if getCount reports a
			// positive count for its HostGroup_ID, and that count is written to HostGroup_COUNT.
			// For example, groups 5 and 7 with counts {"5":3} leave only group 5, carrying
			// HostGroup_COUNT 3. Groups missing from the counts are dropped.
			if (!requestHandler.containsParameter("GROUP_ID"))
			{
				JSONArray resultArray = new JSONArray();
				JSONObject countObject = getCount(requestHandler);
				for (int i = 0; i < resultJsonArray.length(); i++)
				{
					JSONObject tempObject = resultJsonArray.getJSONObject(i);
					String groupID = tempObject.optString("HostGroup_ID", null);
					if (countObject.has(groupID))
					{
						Long count = countObject.getLong(groupID);
						if (count > 0)
						{
							tempObject.put("HostGroup_COUNT", count);
							resultArray.put(tempObject);
						}
					}
				}
				return resultArray;
			}
			else if(requestHandler.getOptBoolean("USE_GROUP_ELEMENT_FORMAT"))
			{
				// Device rows are mapped to a generic element shape, and ELEMENT_ID and
				// ELEMENT_BACKUP_ID both take the host ID. Missing numbers become 0 through
				// optLong. A missing string leaves its key out, because org.json's put with a null
				// value removes the key.
				JSONArray resultArray = new JSONArray();
				for (int i = 0; i < resultJsonArray.length(); i++)
				{
					JSONObject elementObject = resultJsonArray.getJSONObject(i);
					JSONObject tempObject = new JSONObject();
					tempObject.put("ELEMENT_ID",elementObject.optLong("Hosts_HOST_ID"));
					tempObject.put("ELEMENT_BACKUP_ID",elementObject.optLong("Hosts_HOST_ID"));
					tempObject.put("ELEMENT_IMAGE",elementObject.optString("HostDetails_IMAGE",null));
					tempObject.put("ELEMENT_NAME",elementObject.optString("Hosts_HOST_NAME",null));
					tempObject.put("ELEMENT_DISPLAY_NAME",elementObject.optString("Hosts_DISPLAY_NAME",null));
					tempObject.put("GROUP_ID",elementObject.optLong("HostGroup_ID"));
					tempObject.put("ELEMENT_TYPE",elementObject.optString("HostDetails_TYPE",null));

					resultArray.put(tempObject);
				}
				resultJsonArray = resultArray;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// With GROUP_ID but without the element format, the rows come back unchanged. They also
		// come back unchanged when an exception stops either branch.
		return resultJsonArray;
	}

	@Override
	protected void finalizeSelectQuery(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder)
	{
		// The FIM filter restricts rows to HostDetails SLID values from AgentUtil. When GROUP_ID
		// and IS_FIM are both set, any HOST_ID parameter is ignored.
		if (requestHandler.containsParameter("GROUP_ID") && requestHandler.getOptBoolean("IS_FIM") )
		{
			Set<Long> slIDs = AgentUtil.getSLIdsForFIM();
			emberTableAdapter.addCriteria(new Criteria(Column.getColumn("HostDetails", "SLID"), slIDs.toArray(new Long[slIDs.size()]), QueryConstants.IN));
		}
		else if(requestHandler.containsParameter("HOST_ID"))
		{
			JSONArray array;
			try
			{
				// HOST_ID is a JSON array of IDs copied into a Long array for the IN criteria. One
				// unreadable entry aborts the loop, so no host restriction is added at all.
				array = requestHandler.getJSONArray("HOST_ID");
				Long[] lArray = new Long[array.length()];
				for (int i=0;i<array.length();i++)
				{
					lArray[i] = array.getLong(i);
				}
				emberTableAdapter.addCriteria(new Criteria(Column.getColumn("Hosts", "HOST_ID"), lArray, QueryConstants.IN));
			} catch (BaseStatusCode e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		if (requestHandler.containsParameter("FORMAT") && requestHandler.containsParameter("SOURCE_TYPE"))
		{
			try {
				// For any table ID other than 1002, the chain HostGroup → HostGroupMapping → Hosts
				// → HostDetails is left-joined first. This matters because the source-type joins
				// below start from Hosts.
				if(emberTableAdapter.getTableID().intValue()!= 1002){
					emberTableAdapter.addJoin(new Join("HostGroup", "HostGroupMapping", new String[]{"ID"}, new String[]{"GROUPID"}, Join.LEFT_JOIN));
					emberTableAdapter.addJoin(new Join("HostGroupMapping", "Hosts", new String[]{"HOSTID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
					emberTableAdapter.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
				}

				addDeviceSourceTypeSelectQuery(emberTableAdapter,requestHandler.getInt("SOURCE_TYPE"),requestHandler.getString("FORMAT"));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	/**
	 * Builds a subquery of DEVICE_ID values from configured log formats whose category name equals
	 * the given category and whose format identity is in LogFormats.getInternalApplication().
	 * Because the joins are inner, a configuration with no matching format or category row
	 * contributes nothing. The result is used as the operand of an IN criteria.
	 */
	private DerivedColumn getConfiguredDeviceDerivedColumn(String category) {

		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
		subQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));

		subQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails",new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
		subQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory",new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));

		subQuery.setCriteria(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), LogFormats.getInternalApplication(), QueryConstants.IN)));

		DerivedColumn dc = new DerivedColumn("DEVICE_IDS", subQuery);

		return dc;
	}

	/**
	 * Returns a JSON object that maps each group ID, as a string, to the number of hosts in that
	 * group passing the same filters as the device list. For example, result rows (3, 5) and (1,
	 * 7) give {"5":3,"7":1}. Only groups with at least one matching host appear.
	 */
	private JSONObject getCount(EmberTableRequestHandler requestHandler) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("HostGroupMapping"));
		// The column order matters: the count is read as value 1 and the group ID as value 2
		// below.
		query.addSelectColumn(Column.getColumn("HostGroupMapping","GROUPID").count());
		query.addSelectColumn(Column.getColumn("HostGroupMapping","GROUPID"));

		query.addGroupByColumn(Column.getColumn("HostGroupMapping","GROUPID"));

		Join join = new Join("HostGroupMapping", "Hosts", new String[]{"HOSTID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN);
		Join join1 = new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN);
		
		query.addJoin(join);
		query.addJoin(join1);
		
		Criteria crt1 = null ;
		Criteria crt2 = null ;

		// Uses the same flag order as getDefaultCriteria, so each count matches what the group's
		// device list would show.
		if(requestHandler.getOptBoolean("IS_WINDOWS"))
		{
			crt1 = new Criteria(Column.getColumn("HostDetails", "TYPE"),DeviceCategory.WINDOWS.getCategoryName(),QueryConstants.EQUAL);
		}
		else if(requestHandler.getOptBoolean("IS_SYSLOGS"))
		{
			crt1 = DeviceUtil.getAllSyslogCriteria();
		}
		else if(requestHandler.getOptBoolean("IS_AS400"))
		{
			crt1 =new Criteria(Column.getColumn("HostDetails","TYPE"), "IBM AS/400",QueryConstants.EQUAL);
		}
		else if(requestHandler.getOptBoolean("IS_APPLICATION"))
		{
			crt1 = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), getConfiguredDeviceDerivedColumn("APPLICATION"), QueryConstants.IN);
		}
		else if(requestHandler.getOptBoolean("IS_CLOUD_SOURCES"))
		{
			crt1 = new Criteria(Column.getColumn("HostDetails","TYPE"), PropertyHandler.getInstance().getSupportedCloudPlatforms().split(","),QueryConstants.IN);
		}
		else if(!requestHandler.getOptBoolean("IS_AS400_REQUIRED"))
		{
			crt1 = new Criteria(Column.getColumn("HostDetails", "TYPE"), "IBM AS/400",QueryConstants.NOT_EQUAL);
		}
		
		if(requestHandler.getOptBoolean("IS_FIM"))
		{
			Set<Long> slIDs = AgentUtil.getSLIdsForFIM();
			crt2 = new Criteria(Column.getColumn("HostDetails", "SLID"), slIDs.toArray(new Long[slIDs.size()]), QueryConstants.IN);
			// The FIM SLID restriction is combined with whichever type criteria was chosen above.
			crt1=crt2.and(crt1);
		}
		if (requestHandler.containsParameter("SOURCE_TYPE") && requestHandler.containsParameter("FORMAT")) {
			try {
				// getDeviceSourceTypeSelectQuery returns the query to use, so it is reassigned
				// before the criteria is set on it.
				query = ELADeviceUtil.getDeviceSourceTypeSelectQuery(query, requestHandler.getInt("SOURCE_TYPE"), requestHandler.getString("FORMAT"));
				crt1 = ELADeviceUtil.getDeviceSourceTypeCriteria(crt1,requestHandler.getInt("SOURCE_TYPE"),requestHandler.getString("FORMAT"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The criteria is set only after every filter has been combined, so none of them is lost.
		query.setCriteria(crt1);

		Connection conn = null;
		Object count = null;
		Object value = null;
		DataSet ds = null;

		JSONObject groupIDCount = new JSONObject();

		try
		{
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn =  relapi.getConnection();
			ds = relapi.executeQuery(query, conn);
			while (ds.next())
			{
				count = ds.getValue(1);
				value = ds.getValue(2);
				// Keys are built with String.valueOf so that they match the HostGroup_ID strings
				// that customizeSearchResults looks up.
				groupIDCount.put(String.valueOf(value), count);
			}
		}
		catch (Exception e)
		{
			// On failure, the counts read so far are returned, possibly none.
			// customizeSearchResults then drops every group without an entry.
			e.printStackTrace();
		}
		finally {
			// The data set is closed before the connection, and both are closed in finally so they
			// are released even after a query failure.
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return groupIDCount;
	}
	
	/**
	 * Adds the left joins, starting from Hosts, that each source type needs. Type 2 joins
	 * configured log formats and their details, 3 joins syslog add-ons and security details, 4
	 * joins vulnerability app details and security details, and 5 joins add-on hosts and their
	 * details. Any other value adds nothing. A null sourceType throws on unboxing in the switch,
	 * which is caught and printed.
	 */
	public static void addDeviceSourceTypeSelectQuery(ClinetDBTableDataAdapter emberTableAdapter, Integer sourceType,String logFormat) {
		try
		{
			switch (sourceType) {
				case 2: {
					emberTableAdapter.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, Join.LEFT_JOIN));
					emberTableAdapter.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails",new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.LEFT_JOIN));
					break;
				}
				case 3: {
					emberTableAdapter.addJoin(new Join("Hosts", "SyslogAddons", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
					emberTableAdapter.addJoin(new Join("SyslogAddons", "SecurityDetails", new String[]{"SECURITYID"}, new String[]{"SECURITYID"}, Join.LEFT_JOIN));
					break;
				}
				case 4: {
					emberTableAdapter.addJoin(new Join("Hosts", "VulnAppDetails", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
					emberTableAdapter.addJoin(new Join("VulnAppDetails", "SecurityDetails", new String[]{"SECURITYID"}, new String[]{"SECURITYID"}, Join.LEFT_JOIN));
					break;
				}
				case 5: {
					emberTableAdapter.addJoin(new Join("Hosts", "AddOnHosts", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
					emberTableAdapter.addJoin(new Join("AddOnHosts", "AddOnHostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
					break;
				}
				default: {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
