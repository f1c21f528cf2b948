/*
 * Checks whether a user may open a report tab by looking for a row in the ADSReportsTabs table
 * that matches both the tab id and the login id.
 */
package com.calvodex.log360.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportsHandler
{

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns true only when the query finds at least one matching row; a DataAccessException is
     * logged and yields false, so a failed lookup reads as not authorized.
     */
    public static Boolean isAuthorized(Long userId, Long tabId)
    {
        Boolean isAuthorized = false;
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), tabId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSReportsTabs", "LOGIN_ID"), userId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSReportsTabs", criteria);
            if (!dataObject.isEmpty())
            {
                isAuthorized = true;
            }
        }
        catch (DataAccessException dae)
        {
            logger.log(Level.SEVERE, "Exception in ReportsHandler.isAuthorized:" + dae.getMessage());
        }
        return isAuthorized;
    }
}
