/*
 * Supplies the database query and result shaping for a client table of SNMP credentials.
 * selectColumnsForTable builds a select over ADSSNMPAuthCredentials joined to ADSAuthCredentials
 * on AUTH_CREDENTIAL_ID and hands it to the data adapter. The search, default criteria and default
 * sort hooks then narrow and order that query by credential name and version. After rows come
 * back, customizeSearchResults walks each result object and adds a display version key derived
 * from the numeric SNMP version, turning any failure into status code 9002.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNMPCredentialTableModel extends ClientTableDBModel implements Serializable{
    
    private static final Logger LOGGER= Logger.getLogger(SNMPCredentialTableModel.class.getName());
    private static final String CRED_NAME_COLUMN_NAME="ADSAuthCredentials_CRED_NAME";
    private static final String DESCRIPTION_COLUMN_NAME="ADSAuthCredentials_DESCRIPTION";
    
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException {
        // The SNMP table is the base of the query; the credential name and description come from
        // the joined ADSAuthCredentials rows.
        String tableName = "ADSSNMPAuthCredentials";
        SelectQuery snmpSelectQuery = new SelectQueryImpl(Table.getTable(tableName));
        // Both sides join on AUTH_CREDENTIAL_ID, so each SNMP row pairs with its matching
        // credential row; the last argument is the join type code passed to the query library.
        Join credentialJoin = new Join(tableName, "ADSAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1);
        snmpSelectQuery.addJoin(credentialJoin);
        snmpSelectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"));
        snmpSelectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "DESCRIPTION"));
        snmpSelectQuery.addSelectColumn(Column.getColumn(tableName, "AUTH_CREDENTIAL_ID"));
        // VERSION must stay selected, because updateVersion reads it back from each result and
        // getDefaultSortColumn orders by it.
        snmpSelectQuery.addSelectColumn(Column.getColumn(tableName, "VERSION"));
        snmpSelectQuery.addSelectColumn(Column.getColumn(tableName, "SECURITY_LEVEL"));
        snmpSelectQuery.addSelectColumn(Column.getColumn(tableName, "ENGINE_ID"));
        snmpSelectQuery.addSelectColumn(Column.getColumn(tableName, "PORT"));
        ((ClientTableDBDataAdapter)clientTableDataAdapter).setSelectQuery(snmpSelectQuery);
    }
    
    protected void addSearchCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableRequestHandler, ClientTableDBDataAdapter clientTableDataAdapter, SearchType searchType) throws IllegalAccessError, JSONException {
        // The search text comes from the SEARCH_VALUE key of the JSON held in the request
        // parameter. It is trimmed, and it stays null when the key is absent.
        JSONObject reqJsonObject = new JSONObject(clientRequestHandler.getRequestParameter("request"));
        String searchValue = reqJsonObject.has("SEARCH_VALUE") ? reqJsonObject.optString("SEARCH_VALUE").trim() : null;
        // The criterion always targets the credential name column of the joined table, and the
        // comparator code and false flag are passed straight to the query library.
        clientTableDataAdapter.addCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), searchValue, 12,false));
    }  
    
    public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        // The result array is rewritten in place and the same instance is returned. Any exception,
        // including the status code updateVersion throws for an unknown version, is logged and
        // replaced by status code 9002, so one bad row fails the whole result.
        try {
            JSONObject currentObj;
            for (int i=0;i<resultJsonArray.length();i++) {
                currentObj=resultJsonArray.getJSONObject(i);
                updateVersion(currentObj);
            }
            return resultJsonArray;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while customizing results ", ex);
            throw BaseStatusCode.getBaseStatusCode(9002);
        }
    } 
    
    private void updateVersion(JSONObject resultObj) throws BaseStatusCode, JSONException { 
        // The key is the table name and column name of the selected VERSION column. Versions 1, 2
        // and 3 map to i18n keys: a row with 2 gets ads.ember_snmp_v2c under
        // ADSSNMPAuthCredentials_DISPLAY_VERSION, and any other number throws.
        int versionNumber=resultObj.getInt("ADSSNMPAuthCredentials_VERSION");
        String versionName;
        switch(versionNumber){
            case 1:
                versionName="ads.ember_snmp_v1";
                break;
            case 2:
                versionName="ads.ember_snmp_v2c";
                break;
            case 3:
                versionName="ads.ember_snmp_v3";
                break;
            default:
                throw BaseStatusCode.getBaseStatusCode(9002);
        }
        resultObj.put("ADSSNMPAuthCredentials_DISPLAY_VERSION",versionName); 
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler,ClientTableDBRequestHandler clientTableRequestHandler){
        // The default order is by SNMP version, with the ascending flag set to false.
        return new SortColumn(Column.getColumn("ADSSNMPAuthCredentials", "VERSION"),false);
    }
    
    protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableRequestHandler) throws BaseStatusCode {
        try {
            // Builds a name criterion with a null value and comparator code 1; a failure while
            // building it is logged and reported as status code 7427.
            return new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), null, 1);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while setting default criteria ", ex);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
