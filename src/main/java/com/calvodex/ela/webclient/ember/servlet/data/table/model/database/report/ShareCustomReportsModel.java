/*
 * Table model that lists users for the sharing of custom reports. The base query joins AaaLogin to
 * AaaUser and ADSTechnicianDelegatedRoles and is sorted by login NAME. The TYPE request parameter
 * drives two of the methods: getFilterCriteria builds the filter from it, and finalizeSelectQuery
 * adds the FwReportsVsUsers join only when TYPE is SHARED_USERS. customizeSearchResults then drops
 * every row whose user is an administrator.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.delegation.info.ELARoleInfoUtil;

import org.json.JSONArray;

public class ShareCustomReportsModel extends ClientTableDBModel{

	protected Criteria getFilterCriteria(ClientRequestHandler requestHandler,ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{

		Criteria criteria = null;
		Long userID = requestHandler.getUserID();
		// Any exception while reading parameters is printed, and whatever criteria was built so
		// far is returned. If reading TYPE fails, that is null.
		try {
			String type = tableRequestHandler.getString("TYPE");
			criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), (Object)userID,1);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), (Object)ELARoleInfoUtil.getAdministratorRoleId(),1));
			// TECH_LIST narrows the list by the ownerId parameter. Any other type narrows it by
			// the REPORTID parameter and by FwReportsVsUsers rows whose IS_OWNER is false.
			if(type.equals("TECH_LIST"))
			{
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), (Object)tableRequestHandler.getString("ownerId"),1));
			}
			else
			{
				criteria = criteria.and(new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), (Object)tableRequestHandler.getLong("REPORTID"),0));
				criteria = criteria.and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_OWNER"), (Object)false,0));
			}
		}
		catch (Exception exprt)
		{
			exprt.printStackTrace();
		}
		return  criteria;
	}

	@Override
	public SelectQuery getDefaultSelectQuery()
	{
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
		selectQuery.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
		selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"},new String[]{"USER_ID"},1));
		return selectQuery;

	}

	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler,ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		return new SortColumn(Column.getColumn("AaaLogin",  "NAME"), true);
	}

	public void finalizeSelectQuery(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter,ResponseBuilder responseBuilder)
	{
        try {

			String type = tableRequestHandler.getString("TYPE");
			// If reading TYPE throws BaseStatusCode, the error is printed and the query runs
			// without the extra join.
			if(type.equals("SHARED_USERS"))
			{
				((ClientTableDBDataAdapter) tableDataAdapter).addJoin(new Join("AaaUser","FwReportsVsUsers",new String[]{"USER_ID"},new String[]{"USER_ID"},1));
			}


		} catch (BaseStatusCode baseStatusCode) {
			baseStatusCode.printStackTrace();
		}
    }

	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler,JSONArray resultJsonArray) throws BaseStatusCode
	{
		for(int i=0;i<resultJsonArray.length();i++)
		{
			// optLong gives 0 when the row has no AaaLogin_USER_ID, and that 0 is what
			// isAdministrator is asked about.
			if(TechnicianUtil.isAdministrator(resultJsonArray.getJSONObject(i).optLong("AaaLogin_USER_ID")))
			{
				resultJsonArray.remove(i);
				// Stay on this index, the next row has shifted into it
				i--;
			}
		}
		return resultJsonArray;
	}
}
