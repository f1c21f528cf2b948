/*
 * Reports whether central archiving is switched on by checking SystemConfigurations for a
 * centralArchiveStatus entry.
 */
package com.calvodex.ela.server.enterprise.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Customized for ELA product
 */
public class ELADataSynchronizer extends DefaultDataSynchronizer
{
    
    protected boolean getCentralArchiveStatus()
    {
        boolean status = false;
        try
        {
            // Both criteria must match, so the result is true only when some row named
            // centralArchiveStatus has CONF_VALUE exactly "true"; any query error is printed and
            // treated as false.
            Criteria nameCrit = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "centralArchiveStatus", 0);
            Criteria valueCrit = new Criteria(new Column("SystemConfigurations", "CONF_VALUE"), "true", 0);
            DataObject sysConfigDO= DataAccess.get("SystemConfigurations", nameCrit.and(valueCrit));
            if(sysConfigDO.size("SystemConfigurations") > 0)
            {
                status = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return status;
    }
}
