/*
 * Supplies the query, filter and default sort for a table of the requesting user's dashboard
 * views, then fills in extra fields on each returned row. The select reads UserResourceView
 * columns. On an admin server it also left-joins CollectorToURVMapping so that views mapped to a
 * collector carry its CID and display name. The criteria keep the requesting user's views. On an
 * admin server they also keep only views whose resources fall in the session collector's range, or
 * all-resources views mapped to that collector. postAction loads every HostGroup row once, then
 * adds to each response row a list of group names, action flags and the name to display.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.dashboardprofiles;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.enterprise.AdminServerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardProfilesEmberTableModel extends ClientTableDBModel{
    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {

        // Sorts by VIEW_ID with the true flag when the request gives no other sort.
        SortColumn sc = new SortColumn("UserResourceView","VIEW_ID",true);
        return sc;
    }

    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserResourceView"));

        selectQuery.addSelectColumn(Column.getColumn("UserResourceView", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UserResourceView", "VIEW_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UserResourceView", "VIEW_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("UserResourceView", "VIEW_RESOURCE"));
        selectQuery.addSelectColumn(Column.getColumn("UserResourceView", "DEFAULT_VIEWID"));

        // The join and the mapping columns are added only on an admin server. getDefaultCriteria
        // uses CollectorToURVMapping.CID under the same condition, so the two conditions must stay
        // in step.
        if(ServerDetailsBean.getInstance().isAdminServer()){
            selectQuery.addSelectColumn(Column.getColumn("CollectorToURVMapping", "CID"));
            selectQuery.addSelectColumn(Column.getColumn("CollectorToURVMapping", "DISPLAYNAME"));
            // The alias lets postAction read this as CollectorToURVMapping_VIEW_ID. Because it
            // comes from a left join, its presence tells whether the view has a mapping row.
            selectQuery.addSelectColumn(Column.getColumn("CollectorToURVMapping", "VIEW_ID","CollectorToURVMapping_VIEW_ID"));
            selectQuery.addJoin(new Join("UserResourceView", "CollectorToURVMapping", new String[] {"VIEW_ID"}, new String[] {"VIEW_ID"}, Join.LEFT_JOIN));
        }
        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
        Criteria crteria = new Criteria(Column.getColumn("UserResourceView","USER_ID"), clientRequestHandler.getUserID(), QueryConstants.EQUAL);
        if(ServerDetailsBean.getInstance().isAdminServer()) {
            // The session attribute "CID" is cast to Long. The or branch lets in views whose
            // VIEW_RESOURCE is literally "1=1" only when their mapping row has the session CID.
            crteria=crteria.and(AdminServerUtil.getRangeCriteria((Long) clientRequestHandler.getRequest().getSession().getAttribute("CID"),"UserResourceView","VIEW_RESOURCE").or(new Criteria(Column.getColumn("UserResourceView", "VIEW_RESOURCE"), "1=1", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CollectorToURVMapping", "CID"), clientRequestHandler.getRequest().getSession().getAttribute("CID"), QueryConstants.EQUAL))));
        }
        return crteria;
    }

    public void postAction(ClientRequestHandler clientRequestHandler,BaseClientTableRequestHandler requestHandler, ResponseBuilder response) throws BaseStatusCode {
        JSONObject responseObject = response.getResponseJson();
        try {
            // When the response key is missing or null there are no rows to enrich.
            if(responseObject.isNull("response"))
            {
                return;
            }
            JSONArray rows = responseObject.getJSONArray("response");
            DataObject hgDO = null;
            SelectQuery hgSelectQuery = new SelectQueryImpl(Table.getTable("HostGroup"));
            hgSelectQuery.addSelectColumn(Column.getColumn("HostGroup", "*"));
            // Host groups are fetched in one query before the loop and then filtered in memory for
            // each row, rather than queried once per view.
            hgDO = PersistenceDBUtil.getPersistence().get(hgSelectQuery);
            for (int index=0; index<rows.length(); index++){
                JSONObject resultRow = rows.getJSONObject(index);
                long viewId = resultRow.getLong("UserResourceView_VIEW_ID");
                long defaultViewId = resultRow.getLong("UserResourceView_DEFAULT_VIEWID");
                String viewName1 = resultRow.getString("UserResourceView_VIEW_NAME");
                String viewResourceIds = resultRow.getString("UserResourceView_VIEW_RESOURCE");

                String viewResources = "";
                String displayName = "";
                Criteria criteria=null;
                // VIEW_RESOURCE holds comma-separated host group IDs, so "3,7" gives ID IN (3,7).
                // The "1=1" value builds no ID filter here.
                if(!"1=1".equals(viewResourceIds)) {
                     criteria= new Criteria(Column.getColumn("HostGroup","ID"), viewResourceIds.split(","), QueryConstants.IN);
                }
                Long collectorID=null;
                // opt returns null when the key is absent. For a mapped view, the collector's
                // range criteria on HostGroup.ID are added, joined by AND to the ID list when both
                // exist.
                if(resultRow.opt("CollectorToURVMapping_VIEW_ID")!=null){
                    displayName=resultRow.getString("CollectorToURVMapping_DISPLAYNAME");
                     collectorID = resultRow.getLong("CollectorToURVMapping_CID");
                    Criteria asCriteria = AdminServerUtil.getRangeCriteria(collectorID, "HostGroup", "ID");

                    criteria = (criteria != null) ? criteria.and(asCriteria) : asCriteria;

                }
                // On an admin server, an administrator's all-resources view with no collector
                // mapping gets no groups, flags or renaming. Its array entry is overwritten
                // through the Collection overload of put.
                if (ServerDetailsBean.getInstance().isAdminServer() && TechnicianUtil.isAdministrator(clientRequestHandler.getUserID()) && ("1=1").equals(viewResourceIds)&& collectorID==null) {
                    rows.put(index, (Collection) null);
                } else {
                    Iterator hgItr = hgDO.getRows("HostGroup", criteria);
                    List<String> resourcesList = new ArrayList<>();
                    while (hgItr.hasNext()) {
                        Row hgRow = (Row) hgItr.next();
                        // Group names are HTML-escaped before being joined with ", " into
                        // UserResourceView_GROUPS.
                        resourcesList.add(StringEscapeUtils.escapeHtml4((String) hgRow.get("NAME")));
                    }
                    viewResources = resourcesList.stream().collect(Collectors.joining(", "));
                    resultRow.put("UserResourceView_GROUPS", viewResources);

                    // The flags start as deletable, updatable and not default. The user's default
                    // view becomes non-deletable and default. A view named exactly "All Devices"
                    // becomes non-deletable.
                    JSONObject viewConditionObject = new JSONObject();
                    viewConditionObject.put("IS_DELETE", true);
                    viewConditionObject.put("IS_DEFAULT", false);
                    viewConditionObject.put("IS_UPDATE", true);

                    if (!(viewId != defaultViewId)) {
                        viewConditionObject.put("IS_DELETE", false);
                        viewConditionObject.put("IS_DEFAULT", true);
                    } else if(("All Devices").equals(viewName1)) {
                        viewConditionObject.put("IS_DELETE", false);
                    }
                    // This check ignores case, unlike the exact match above. So a non-default view
                    // named "all devices" loses IS_UPDATE and is renamed, but stays deletable.
                    if(resultRow.getString("UserResourceView_VIEW_NAME").equalsIgnoreCase("All Devices")){
                        viewConditionObject.put("IS_UPDATE", false);
                        // Without a collector display name, the localized label from ProductBundle
                        // is shown. A mapped view shows the collector's display name instead.
                        if(displayName == ""){
                            resultRow.put("UserResourceView_VIEW_NAME", ProductBundle.getInstance().getString("DeviceList.AllDevices"));
                        }else {
                            resultRow.put("UserResourceView_VIEW_NAME", displayName);
                        }
                    }else {
                        resultRow.put("UserResourceView_VIEW_NAME",viewName1);
                    }

                    resultRow.put("UserResourceView_CONDITIONS", viewConditionObject);
                }

            }
        } catch (JSONException | DataAccessException ex) {
            // Any JSON or data access failure while enriching rows is rethrown as status code
            // 7427.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
