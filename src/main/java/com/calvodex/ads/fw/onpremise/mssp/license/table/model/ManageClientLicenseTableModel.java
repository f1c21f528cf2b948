/*
 * Serves the rows of the manage client license table. execute answers only requests whose
 * TABLE_NAME is MANAGE_CLIENT_LICENSE: it queries license details joined with client rows,
 * optionally narrowed by addSearchCriteria and paged by STARTFROM and LIMIT, builds a
 * ClientLicenseDetails per row for expiry and allocation status, keeps clients the current user is
 * delegated to and enabled for, and attaches the latest audit entry from getLastUpdatedDetails.
 * The rows and a total count go into the response builder.
 */
package com.calvodex.ads.fw.onpremise.mssp.license.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.onpremise.mssp.license.CommonLicenseUtils;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.table.TableModel;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageClientLicenseTableModel extends ClientTableModel {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Other table names leave the response builder untouched. Any exception, including one from a
     * single row, is logged at INFO without its stack trace and ends the call before the response
     * is set, so no partial list is returned.
     */
    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject request, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(requestHandler.getLocale());
            String tableName = request.getString("TABLE_NAME");
            if(tableName.equalsIgnoreCase("MANAGE_CLIENT_LICENSE")) {
                Integer startIdx = (request.has("STARTFROM")) ? request.getInt("STARTFROM") : null;
                Integer limit = (request.has("LIMIT")) ? request.getInt("LIMIT") : null;
                JSONObject retJson = new JSONObject();
                Long userId = UserHandler.getUserId();
                JSONArray objList = new JSONArray();
                // The total comes from the count of clients delegated to the user, not from this
                // query, so it ignores search criteria.
                long totalCount = TableModel.getUserDelegatedClientsCount();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwMSSPClientLicenseDetails"));
                Join Join1 = new Join(Table.getTable("FwMSSPClientLicenseDetails"),
                        Table.getTable("fwmsspclients"),
                        new String[]{"CLIENT_ID"},
                        new String[]{"CLIENT_ID"},
                        1);
                selectQuery.addJoin(Join1);
                selectQuery.addSelectColumn(new Column("fwmsspclients", "*"));
                selectQuery.addSelectColumn(new Column("FwMSSPClientLicenseDetails", "CLIENT_ID", "CLIENT_PRODUCT_ID"));
                selectQuery.addSelectColumn(new Column("FwMSSPClientLicenseDetails", "LICENSE_ID"));
                selectQuery.addSelectColumn(new Column("FwMSSPClientLicenseDetails", "EXPIRY_DATE"));
                addSearchCriteria(selectQuery, request);
                // Sorting by CLIENT_ID ascending gives consecutive ranges one fixed order.
                SortColumn sortColumn = new SortColumn(new Column("FwMSSPClientLicenseDetails", "CLIENT_ID"), true);
                selectQuery.addSortColumn(sortColumn);
                // Paging applies only when both STARTFROM and LIMIT are present; with either
                // missing all matching rows are returned.
                if (startIdx != null && limit != null) {
                    selectQuery.setRange(new Range(startIdx, limit));
                }
                DataObject dao = CommonUtil.getPersistenceLite().get(selectQuery);
                if (!dao.isEmpty()) {
                    Iterator iter = dao.getRows("FwMSSPClientLicenseDetails");
                    while(iter.hasNext()) {
                        Row MSSPSubLicenseDetailsRow = (Row) iter.next();
                        // Built before the delegation check, so a row that fails to build aborts
                        // the call even for a client the user cannot see.
                        ClientLicenseDetails clientLicenseDetails = new ClientLicenseDetails(MSSPSubLicenseDetailsRow, rb);
                        Long clientId = (Long) MSSPSubLicenseDetailsRow.get("CLIENT_ID");
                        // This filter runs after the range is applied, so a page can hold fewer
                        // rows than LIMIT. Example: LIMIT 10 with 3 undelegated clients in range
                        // returns 7 rows.
                        if(!OnPremMSSPTechnicianUtil.isUserDelegatedAndEnabled(userId, clientId)) {
                            continue;
                        }
                        // The displayed client name comes from this joined row, matched by
                        // CLIENT_ID, not from ClientLicenseDetails.
                        Row clientDetailsRow = dao.getRow("fwmsspclients", new Criteria(Column.getColumn("fwmsspclients", "CLIENT_ID"), clientId, 0));
                        JSONObject customer = new JSONObject();
                        customer.put("FwMSSPClientLicenseDetails_CLIENT_ID", clientLicenseDetails.getClientID());
                        customer.put("FwMSSPClientLicenseDetails_LICENSE_ID", clientLicenseDetails.getLicenseID());
                        customer.put("ClientDetails_CLIENT_NAME", clientDetailsRow.get("NAME"));
                        customer.put("ManageClientLicenseTable_LastUpdatedBy", getLastUpdatedDetails(clientLicenseDetails.getClientID()));
                        customer.put("FwMSSPClientLicenseDetails_EXPIRY_DATE", clientLicenseDetails.getExpiryDate());
                        // This is the same object getClientLicenseStatus returns, so ON_HOVER,
                        // added when no license is purchased, also appears under
                        // ALLOCATION_DETAILS below.
                        JSONObject licenseStatus = clientLicenseDetails.getClientLicenseStatus();
                        if (!LicenseHandler.isLicensePurchased()) {
                            licenseStatus.put("ON_HOVER", "ads.mssp.integration.manageclientlicense.need_mssp_license");
                        }
                        customer.put("ManageClientLicense_ALLOCATION_STATUS", licenseStatus);
                        customer.put("ManageClientLicense_ALLOCATION_DETAILS", clientLicenseDetails.getClientLicenseStatus());
                        objList.put(customer);
                    }
                }
                retJson.put("POLICY_LIST", objList);
                retJson.put("TOTAL_COUNT", totalCount);
                responseBuilder.setResponse(retJson.getJSONArray("POLICY_LIST"));
                responseBuilder.setTotalCount(retJson.getLong("TOTAL_COUNT"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error Occured in ManageClientLicenseTableModel.execute()");
        }
    }
    /**
     * Returns TECHNICIAN_NAME and LAST_UPDATED_TIME from the newest audit row for the client: rows
     * are sorted by UPDATED_DATE descending, the range keeps the first one, and the join to
     * AaaLogin supplies the login NAME. Without an audit table in the result both fields are "-".
     */
    public JSONObject getLastUpdatedDetails(Object clientID) throws JSONException, DataAccessException {

        JSONObject lastUpdatedDetails = new JSONObject();
        Table table = Table.getTable("FwMSSPClientLicenseAudit");
        SelectQuery sqy = new SelectQueryImpl(table);
        Criteria clientIDCriteria = new Criteria(new Column("FwMSSPClientLicenseAudit", "CLIENT_ID"), clientID, 0);
        SortColumn scol = new SortColumn(new Column("FwMSSPClientLicenseAudit", "UPDATED_DATE"),false);
        sqy.setCriteria(clientIDCriteria);
        ArrayList<Column> colList = new ArrayList<>();
        colList.add(Column.getColumn("FwMSSPClientLicenseAudit", "*"));
        colList.add(Column.getColumn("AaaLogin", "NAME"));
        colList.add(Column.getColumn("AaaLogin", "USER_ID", "TECHNICIAN_ID"));
        colList.add(Column.getColumn("AaaLogin", "DOMAINNAME"));
        colList.add(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sqy.addJoin(new Join(Table.getTable("FwMSSPClientLicenseAudit"), Table.getTable("AaaLogin"), new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        sqy.addSelectColumns(colList);
        sqy.addSortColumn(scol);
        sqy.setRange(new Range(0,1));
        DataObject dob = DataAccess.get(sqy);
        if(dob.containsTable("FwMSSPClientLicenseAudit")){
            Row lastUpdatedRow = dob.getFirstRow("FwMSSPClientLicenseAudit");
            Object uptime = lastUpdatedRow.get("UPDATED_DATE");

            Row operatorNameRow = dob.getFirstRow("AaaLogin");
            Object name = operatorNameRow.get("NAME");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CommonLicenseUtils.getDefaultDateTimeFormat());

            lastUpdatedDetails.put("TECHNICIAN_NAME",name);
            // UPDATED_DATE is read through its string form as a millisecond timestamp and shown in
            // the default license date-time format.
            lastUpdatedDetails.put("LAST_UPDATED_TIME",simpleDateFormat.format(new Date(Long.parseLong(String.valueOf(uptime)))));
        }else{
            lastUpdatedDetails.put("TECHNICIAN_NAME","-");
            lastUpdatedDetails.put("LAST_UPDATED_TIME","-");
        }
        return lastUpdatedDetails;
    }


    /**
     * Builds criteria only when IS_SEARCH_REQUEST is true, from the SEARCH_DATA entries under
     * SEARCH. Only the ID ClientDetails_CLIENT_NAME is recognized, mapping to the NAME column of
     * fwmsspclients; other IDs are ignored. Recognized entries are combined with AND, so two name
     * entries give name1 AND name2. With none recognized, the query's criteria is left as it was.
     */
    private void addSearchCriteria(SelectQuery selectQuery, JSONObject requestJSON) {

        Criteria criteria = null;
        if(requestJSON.has("IS_SEARCH_REQUEST") && requestJSON.getBoolean("IS_SEARCH_REQUEST")) {
            JSONArray searchArray = requestJSON.getJSONObject("SEARCH").getJSONArray("SEARCH_DATA");

            for(Object o : searchArray) {
                JSONObject searchData = (JSONObject) o;
                String searchValue = searchData.getString("VALUE");
                Criteria searchCriteria = null;
                switch(searchData.getString("ID")) {
                    case "ClientDetails_CLIENT_NAME":
                        searchCriteria = new Criteria(new Column("fwmsspclients", "NAME"), searchValue, 12);
                        break;
                }
                if(searchCriteria != null) {
                    if(criteria == null) {
                        criteria = searchCriteria;
                        continue;
                    }
                    criteria = criteria.and(searchCriteria);
                }
            }

        }
        if(criteria != null) {
            selectQuery.setCriteria(criteria);
        }

    }

}
