/*
 * Lists the configured IIS sites of one web server. getDefaultCriteria first loads the
 * IISApplicationInfo row for the WEBSERVER_ID request parameter through the lite persistence
 * handle and takes its UNIQUE_ID. It then limits IISConfiguredSites rows to that APPID, while
 * search and sort use SITE_NAME.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.application.webserver.iis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class IISConfiguredSitesTableModel extends BaseClientDBTableModel
{
  /**
   * Lite persistence handle fetched once when the class loads and shared by all instances.
   */
  private final static Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
  @Override
  protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
  {
    Long webserverId = requestHandler.getLong("WEBSERVER_ID");
    Criteria criteria = new Criteria(Column.getColumn("IISApplicationInfo","WEBSERVER_ID"), webserverId, 0);

    // Stays 0 if the lookup throws DataAccessException, so the returned criteria then compares
    // APPID with 0.
    Long appId = 0L;
    try
    {
      DataObject dataObject = PERSISTENCELITE.get("IISApplicationInfo", criteria);
      // The UNIQUE_ID of this IISApplicationInfo row is the application ID whose configured sites
      // the table shows.
      Row iisApplicationInfoRow = dataObject.getRow("IISApplicationInfo");
      appId = (Long) iisApplicationInfoRow.get("UNIQUE_ID");
    }
    catch (DataAccessException e)
    {
      e.printStackTrace();
    }

    Criteria defaultCriteria = new Criteria(Column.getColumn("IISConfiguredSites","APPID"), appId, 0);
    return defaultCriteria;
  }

  @Override
  protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler)
  {
    return Column.getColumn("IISConfiguredSites","SITE_NAME");
  }

  @Override
  protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
    return new SortColumn(Column.getColumn("IISConfiguredSites","SITE_NAME"), true);
  }
}
