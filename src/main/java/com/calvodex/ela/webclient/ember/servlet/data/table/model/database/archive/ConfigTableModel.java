/*
 * Supplies the query, default search, default sort and row marking for a table of archive
 * configurations. selectColumnsForTable installs a query on ArchiveConfigurations into the data
 * adapter and then delegates to the superclass. Searches default to CONFIG_NAME, and sorting
 * defaults to CONFIG_PRIORITY. customizeSearchResults then flags rows that are not enabled.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.archive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for Config list table
 */
public class ConfigTableModel extends ClientTableDBModel {

  private static final Logger LOGGER = Logger.getLogger(ConfigTableModel.class.getName());

  /**
   * Specify the default search column
   * 
   * @param requestHandler
   *            ClientRequestHandler
   * @param tableRequestHandler
   *            ClientTableDBRequestHandler
   * @return Search column
   */
  protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler,
      ClientTableDBRequestHandler tableRequestHandler) {
    return Column.getColumn("ArchiveConfigurations", "CONFIG_NAME"); // No i18N
  }

  /**
   * Specify the default sort column
   * 
   * @param requestHandler
   *            ClientRequestHandler
   * @param tableRequestHandler
   *            ClientTableDBRequestHandler
   * @return Sort column.
   */
  protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler,
      ClientTableDBRequestHandler tableRequestHandler)
  {
    return new SortColumn(Column.getColumn("ArchiveConfigurations", "CONFIG_PRIORITY"), true);//No i18N
  }

  /**
   * Select columns to be displayed
   * 
   * @param requestHandler
   *            ClientRequestHandler
   * @param tableRequestHandler
   *            BaseClientTableRequestHandler
   * @param tableDataAdapter
   *            ClientTableDataAdapter
   */
  @Override
  public void selectColumnsForTable(ClientRequestHandler requestHandler,
      BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
      throws BaseStatusCode, JSONException
  {
    // The adapter is cast to ClientTableDBDataAdapter, so any other adapter type throws
    // ClassCastException here.
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ArchiveConfigurations"));// No i18N
    selectQuery.addSelectColumn(Column.getColumn("ArchiveConfigurations", "ID"));// No i18N
    selectQuery.addSelectColumn(Column.getColumn("ArchiveConfigurations", "CONFIG_NAME"));// No i18N
    selectQuery.addSelectColumn(Column.getColumn("ArchiveConfigurations", "CONFIG_PRIORITY"));// No i18N
    selectQuery.addSelectColumn(Column.getColumn("ArchiveConfigurations", "ARCHIVE_ZIPFILES_LOCATION"));// No i18N
    selectQuery.addSelectColumn(Column.getColumn("ArchiveConfigurations", "LOCATION_TYPE"));// No i18N
    selectQuery.addSelectColumn(Column.getColumn("ArchiveConfigurations", "ARCHIVE_STORE_RETENTION_MODE"));// No i18N
    selectQuery.addSelectColumn(Column.getColumn("ArchiveConfigurations", "ARCHIVE_STORE_RETENTION_TIME"));// No i18N
    ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
    // The superclass runs after the query is set, so it works with these columns.
    super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
  }

  public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,
      BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray)
  {
    try
    {
      for (int counter = 0; counter < resultJsonArray.length(); counter++)
      {
        JSONObject jsonObject = resultJsonArray.getJSONObject(counter);
        // optBoolean yields false for a missing or non-boolean value, so any row without a true
        // IS_ENABLED is flagged as disabled.
        if (! jsonObject.optBoolean("ArchiveConfigurations_IS_ENABLED"))
        {
          jsonObject.put("disabledRow", true);
        }
      }
    }
    catch (Exception e)
    {
      LOGGER.log(Level.INFO, "Exception while customize search result : {0}", e.toString());//No i18N
    }
    // The same array is returned after being modified in place; if an exception occurs partway,
    // rows already flagged keep the flag and later rows are left unchanged.
    return resultJsonArray;
  }

}
