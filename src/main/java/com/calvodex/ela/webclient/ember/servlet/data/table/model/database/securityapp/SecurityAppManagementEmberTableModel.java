/*
 * Serves a table of security-application syslog add-ons, listing each with its host display name,
 * security app type and family, and last message time. getDefaultSelectQuery builds the base query
 * and getDefaultCriteria limits rows by the session's device access. The table is sorted by host
 * display name. postAction adds a placeholder report column to each returned row.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.securityapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityAppManagementEmberTableModel extends ClientTableDBModel {

	@Override
	public SelectQuery getDefaultSelectQuery() {
		// Both joins are inner joins, so an add-on with no matching SecurityDetails row or Hosts
		// row is left out of the table.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SyslogAddons"));
		selectQuery.addJoin(new Join("SyslogAddons","SecurityDetails", new String[]{"SECURITYID"}, new String[]{"SECURITYID"}, Join.INNER_JOIN ));
		// The host key has different column names on each side, HOSTID in SyslogAddons and HOST_ID
		// in Hosts.
		selectQuery.addJoin(new Join("SyslogAddons","Hosts", new String[]{"HOSTID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN ));
		selectQuery.addSelectColumn(Column.getColumn("SyslogAddons","ADDONID"));
		selectQuery.addSelectColumn(Column.getColumn("SyslogAddons","HOSTID"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts","DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("SecurityDetails","SECAPPTYPE"));
		selectQuery.addSelectColumn(Column.getColumn("SecurityDetails","SECAPPFAMILY"));
		selectQuery.addSelectColumn(Column.getColumn("SyslogAddons","LASTMSGTIME"));
		return selectQuery;
	}

	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
		// The framework handler is wrapped in the product's own request handler because the
		// session and delegation lookups below are made through that type.
		com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler proxyRequestHandler = null;
		try{
			proxyRequestHandler =
					new com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler(clientRequestHandler.getRequest(), clientRequestHandler.getResponse());
		}catch (ServletException e){
			e.printStackTrace();
		}
		// Null means this method adds no host restriction; each branch that finds limited access
		// replaces it with a HOSTID IN criteria.
		Criteria criteria = null;
		// Only a distributed setup on a non-admin server checks the session's admin-server access
		// map first; every other setup uses the plain delegation check at the end.
		if(ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer()){
			String adminServerID = (String) proxyRequestHandler.getSessionAttribute("adminServerAccessMap");
			if (adminServerID  != null)   {
				Map<String,Collection<?>> accessMap = LaUtil.getAccessMap(proxyRequestHandler.getSession());
				// A HOSTID entry is used only if it is a Set, and its devices are resolved through
				// DelegationUtil before filtering. Any other value falls through to the
				// full-access check.
				Object checkThis = accessMap != null ? accessMap.get("HOSTID") : null;
				if (checkThis != null && checkThis instanceof Set) {
					Set<Object> allowedDevice = DelegationUtil.getResolvedDeviceList((Set) checkThis, proxyRequestHandler);
					// For example, a resolved set {3, 7} keeps only add-ons whose
					// SyslogAddons.HOSTID is 3 or 7.
					criteria = new Criteria(Column.getColumn("SyslogAddons", "HOSTID"),allowedDevice.toArray(new Object[allowedDevice.size()]),QueryConstants.IN);
				}
				else if(!DelegationUtil.checkItHasFullDataAccess(proxyRequestHandler)) {
					Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(proxyRequestHandler);
					criteria = new Criteria(Column.getColumn("SyslogAddons", "HOSTID"),allowedDevices.toArray(),QueryConstants.IN);
				}
			}
			else if(!DelegationUtil.checkItHasFullDataAccess(proxyRequestHandler))
			{
				Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(proxyRequestHandler);
				criteria = new Criteria(Column.getColumn("SyslogAddons", "HOSTID"),allowedDevices.toArray(),QueryConstants.IN);
			}
		}
		else if(!DelegationUtil.checkItHasFullDataAccess(proxyRequestHandler)) {
			Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(proxyRequestHandler);
			criteria = new Criteria(Column.getColumn("SyslogAddons", "HOSTID"),allowedDevices.toArray(),QueryConstants.IN);
		}
		return criteria;
	}

	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
		// The true flag sorts ascending by host display name.
		return new SortColumn(Column.getColumn("Hosts","DISPLAY_NAME"),true);
	}

	public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
		ProductBundle.getInstance();
		try {
			JSONObject responseObject = responseBuilder.getResponseJson();
			// isNull is true both when "response" is absent and when it is JSON null, so such
			// responses are returned unchanged.
			if(responseObject.isNull("response"))
			{
				return;
			}
			JSONArray resultJsonArray = responseObject.getJSONArray("response");
			for (int i=0;i<resultJsonArray.length();i++){
				// Every row gets the literal "-" under SyslogAddons_VIEW_REPORT.
				resultJsonArray.getJSONObject(i).put("SyslogAddons_VIEW_REPORT", "-");
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, so rows already updated keep the new value and the
			// response still goes out.
			e.printStackTrace();
		}
	}
}
