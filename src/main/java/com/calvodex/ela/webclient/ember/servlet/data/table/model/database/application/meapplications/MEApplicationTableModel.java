/*
 * Configures a table of application resources whose AppResources.TYPE is compared with the stored
 * value 2 using comparison code 0. Search runs on Hosts.HOST_NAME, and the default sort uses the
 * same column with the sort flag true.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.application.meapplications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class MEApplicationTableModel extends BaseClientDBTableModel
{

  /**
   * Type value used by getDefaultCriteria on every request. It is static and not final, so a
   * change would affect all instances.
   */
  private static Long meApplictionType = 2L;
  @Override
  protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
  {
    return new Criteria(Column.getColumn("AppResources","TYPE"), MEApplicationTableModel.meApplictionType,0);
  }

  @Override
  protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler)
  {
    return Column.getColumn("Hosts","HOST_NAME");
  }

  @Override
  protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
    return new SortColumn(Column.getColumn("Hosts","HOST_NAME"), true);
  }
}
