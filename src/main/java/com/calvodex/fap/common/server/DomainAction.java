/*
 * Reads and deletes the DspDomainConfiguration entry for a source id through the shared
 * persistence helpers. Fields are returned as Properties, and errors are logged or printed instead
 * of thrown.
 */
package com.calvodex.fap.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainAction {
    private static Logger logger = Logger.getLogger(DomainAction.class.getName());

    public static Properties addDomainGeneralDetails(Long domainId) {
        Properties domainProps = new Properties();

        return domainProps;
    }

    public static Properties getDomainGeneralDetails(Long sourceID) {
        Properties domainProps = new Properties();
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "SOURCE_ID"), sourceID, 0);
            //Main Query
            DataObject dataObject = CommonUtil.getPersistence().get("DspDomainConfiguration", criteria);
            // Only the first matching row is read; with none, the Properties come back empty.
            if (dataObject.size("DspDomainConfiguration") > 0) {
                Row row = dataObject.getRow("DspDomainConfiguration");
                // Properties is a Hashtable and rejects null values. A null column here throws, is
                // logged at INFO, and leaves only the fields put before it.
                domainProps.put("SOURCE_ID", sourceID);
                domainProps.put("DOMAIN_ID", (Long) row.get("DOMAIN_ID"));
                domainProps.put("SID_STRING", (String) row.get("SID_STRING"));
                domainProps.put("OBJECT_GUID", (String) row.get("OBJECT_GUID"));
                domainProps.put("CANONICAL_NAME", (String) row.get("CANONICAL_NAME"));
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception From getDomainGeneralDetails : {0}", e);
        }
        return domainProps;
    }

    /**
     * Deletes the DspDomainConfiguration rows that the SOURCE_ID criteria selects. Failures are
     * printed, not passed to the caller.
     */
    public static void deleteDomainDatas(Long sourceID) {
        try {
            //Delete From Domain Configuration
            Column column = Column.getColumn("DspDomainConfiguration", "SOURCE_ID");
            Criteria criteria = new Criteria(column, sourceID, 0);
            CommonUtil.getPersistenceLite().delete(criteria);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
