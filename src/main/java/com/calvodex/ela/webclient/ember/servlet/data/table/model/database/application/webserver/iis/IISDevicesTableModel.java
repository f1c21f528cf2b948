/*
 * Limits the devices table to ELADomainComputerDetails rows whose OS_TYPE is tested with
 * comparison code 8 against the two codes 2561 and 2576. Its only override is the default
 * criteria; all other table behavior comes from BaseClientDBTableModel.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.application.webserver.iis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class IISDevicesTableModel extends BaseClientDBTableModel
{

  @Override
  protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode
  {
    Long windowsOsType[]={2561L,2576L};
    Criteria criteria=new Criteria(
        Column.getColumn("ELADomainComputerDetails", "OS_TYPE" ),
        windowsOsType, 8);
    return criteria;
  }
}
