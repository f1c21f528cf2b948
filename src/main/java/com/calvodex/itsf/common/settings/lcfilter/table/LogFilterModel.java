/*
 * Backs the log collection filter table by supplying its base query, default criteria, default
 * sort and search column, then adding to each returned row before it is sent. The select query
 * reads filter IDs and predefined flags from ITSLCFilterLogFilter, joined through ITSLCFilterUser
 * to AaaUser. It is installed on the data adapter only when the adapter has no query yet, and the
 * parent class then builds the rest. customizeSearchResults walks the result rows, translating
 * predefined filter names, marking rows whose STATUS is 0 as disabled, and filling
 * DBFILTER_DEVICES with the names of the device groups and devices each filter covers. Errors
 * while enriching a row are logged and leave that row with fallback values rather than failing the
 * request.
 */
package com.calvodex.itsf.common.settings.lcfilter.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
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
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.lcfilter.util.LogFilterUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogFilterModel extends ClientTableDBModel
{

  private static final Logger LOGGER = Logger.getLogger(LogFilterModel.class.getName());

  @Override
  public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
  {
    SelectQuery query = new SelectQueryImpl(Table.getTable("ITSLCFilterLogFilter"));
    query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "ID", "ID"));
    query.addSelectColumn(Column.getColumn("ITSLCFilterLogFilter", "IS_PREDEFINED", "IS_PREDEFINED"));
    query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    // The joins link each filter to its ITSLCFilterUser row by ID and from there to AaaUser by
    // USER_ID, which lets AaaUser.USER_ID be selected next to the filter columns.
    query.addJoin(new Join("ITSLCFilterLogFilter", "ITSLCFilterUser", new String[] { "ID" }, new String[] { "ID" }, 1));
    query.addJoin(new Join("ITSLCFilterUser", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
    LOGGER.log(Level.FINE, "Query for DBFilter table : " + query);

    // An adapter that already carries a query keeps it, so this query acts only as a default; the
    // parent call then runs with whichever query is installed.
    if (((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery() == null) {
      ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(query);
    }

    super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
  }

  protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
  {
    // The default criteria come entirely from the filter implementation's predefined-filters
    // criteria.
    return ImplProvider.getFilterImpl().getPredefinedFilters();
  }

  protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
  {
    // Rows are ordered by filter ID by default, with the sort flag set to true.
    return new SortColumn(Column.getColumn("ITSLCFilterLogFilter", "ID", "ID"), true);
  }
  
  protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode{
	  // Key-based searches are matched against the IS_PREDEFINED column.
	  return Column.getColumn("ITSLCFilterLogFilter", "IS_PREDEFINED");
  }

  public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJSONArray) throws BaseStatusCode
  {
    // filterIDs keeps every ID seen so far across the loop, so the query built for row i covers
    // rows 0 to i; the criteria further down then picks out only the current filter's rows.
    HashSet<Long> filterIDs = new HashSet<>();
    JSONObject singleRowData;
    LOGGER.log(Level.INFO, "resultJsonArray : " + resultJSONArray);
    try {
      // A failure to get the bundle, or to read a row from the array, drops to the outer catch,
      // which ends the loop and returns the array with only the rows handled so far enriched.
      ADSResourceBundle i18N = I18N.getInstance().getBundle();
      for (int i = 0; i < resultJSONArray.length(); i++) {
        singleRowData = resultJSONArray.getJSONObject(i);
        try {
          /* Applying name attribute in case of predefined filter*/
          final String DBFILTER_NAME_COLUMNNAME_WITH_TABLE = "ITSLCFilterLogFilter_NAME";
          String dbFilterName = (String) singleRowData.get(DBFILTER_NAME_COLUMNNAME_WITH_TABLE);
          // get throws for a missing key and a non-Boolean value fails the cast; either way this
          // block's catch skips adding the ID and the disabled marker for this row.
          final Boolean dbFilterIsPredefined = (Boolean) singleRowData.get("ITSLCFilterLogFilter_IS_PREDEFINED");
          
          if(dbFilterIsPredefined) {
        	  	/* Predefined filter name comes as string key from DB*/
				try {
					// Predefined names are stored as resource keys; if a key has no translation,
					// the exception is logged and the raw key stays as the displayed name.
					singleRowData.put(DBFILTER_NAME_COLUMNNAME_WITH_TABLE, i18N.getString(dbFilterName));
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Exception while getting i18N value for predeined filter profile's name, ket : "+dbFilterName);
				}
          }
          
          final Long dbFilterID = (Long) singleRowData.get("ITSLCFilterLogFilter_ID");
          filterIDs.add(dbFilterID);
          // A STATUS of 0 adds the disabledRow class under CUSTOM_CLASSES; other values leave the
          // row unmarked.
          if(singleRowData.getInt("ITSLCFilterLogFilter_STATUS") == 0){
            singleRowData.put("CUSTOM_CLASSES", "disabledRow");
          }
        }
        catch (Exception e) {
          LOGGER.log(Level.FINE, "Exception occurred while applying disable row parameter : ", e);
        }

        try {
          // The joins start from ITSLCFilterLogSourceGroup and ITSLCFilterLogSource, so they rely
          // on the base query from getFilterQuery already containing those tables.
          SelectQuery query = LogFilterUtils.getFilterQuery(filterIDs.toArray(new Long[filterIDs.size()]));
          query.addSelectColumn(Column.getColumn("HostGroup", "*"));
          query.addSelectColumn(Column.getColumn("Hosts", "*"));
          query.addJoin(new Join("ITSLCFilterLogSourceGroup", "HostGroup", new String[] { "GROUPID" }, new String[] { "ID" }, 1));
          query.addJoin(new Join("ITSLCFilterLogSource", "Hosts", new String[] { "DEVICEID" }, new String[] { "HOST_ID"}, 1));

          // A single fetch returns every selected row for the accumulated IDs in one DataObject,
          // which is then filtered in memory for this filter.
          DataObject filterDO = DBHandler.getPersistenceObject().get(query);

          List<String> dbFilterDeviceAndGroupNames = new ArrayList<>();

          final Long filterID = (Long) singleRowData.get("ITSLCFilterLogFilter_ID");
          Criteria criteria = new Criteria(new Column("ITSLCFilterLogFilter", "ID"), filterID, 0);
          // Group names are collected before device names, so the joined text always lists groups
          // first, then devices.
          Iterator<?> deviceGroupRows = filterDO.getRows("ITSLCFilterLogSourceGroup", criteria);
          while (deviceGroupRows.hasNext()) {
            Long groupID = (Long) ((Row) deviceGroupRows.next()).get("GROUPID");
            // Any failure while looking up a group or host name sends control to the catch below,
            // which sets "-" for the whole row instead of a partial list.
            Row groupRow = filterDO.getRow("HostGroup", new Criteria(new Column("HostGroup", "ID"), groupID, 0));
            dbFilterDeviceAndGroupNames.add((String) groupRow.get("NAME"));
          }

          Iterator<?> deviceRows = filterDO.getRows("ITSLCFilterLogSource", criteria);
          while (deviceRows.hasNext()) {
            Long deviceID = (Long) ((Row) deviceRows.next()).get("DEVICEID");
            Row deviceRow = filterDO.getRow("Hosts", new Criteria(new Column("Hosts", "HOST_ID"), deviceID, 0));
            dbFilterDeviceAndGroupNames.add((String) deviceRow.get("DISPLAY_NAME"));
          }

          // For example, groups Servers and Routers plus device web01 give
          // "Servers,Routers,web01", while a filter with neither gives "-".
          if(dbFilterDeviceAndGroupNames.size() > 0) {
            singleRowData.put("DBFILTER_DEVICES", StringUtils.join(dbFilterDeviceAndGroupNames, ','));
          }
          else {
            singleRowData.put("DBFILTER_DEVICES", "-");
          }
        }
        catch (Exception e) {
          // On failure the column still gets "-", so the table has a value to show for this row.
          singleRowData.put("DBFILTER_DEVICES", "-");
          LOGGER.log(Level.WARNING, "Exception occurred while applying device and group names : ", e);
        }
      }
    }
    catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception occurred while getting device and group names! : ", e);
    }
    // The same array is returned, with its row objects changed in place.
    return resultJSONArray;

  }

}
