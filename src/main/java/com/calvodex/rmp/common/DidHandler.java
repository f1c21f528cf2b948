/*
 * Reads the installation id from the SystemParams row RMP_DID once, and when that row is absent
 * creates a random UUID and stores it there.
 */
package com.calvodex.rmp.common;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.UUID;

/**
 * The installation's own identifier (SystemParams RMP_DID), made on first use.
 */
public class DidHandler {

    /**
     * Set during class initialisation, so the lookup and any insert run on the first use of the
     * class.
     */
    public static String rmpDid = loadDid();

    private static String loadDid() {
        String did = GeneralUtil.getSystemParamsValue("RMP_DID");
        if (did == null) {
            did = UUID.randomUUID().toString();
            try {
                DataObject dataObject = new WritableDataObject();
                Row row = new Row("SystemParams");
                row.set("PARAM_NAME", "RMP_DID");
                row.set("PARAM_VALUE", did);
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
            } catch (Exception e) {
                // A failed insert is only logged; the new UUID is still returned and used for this
                // run.
                LogWriter.general.severe("Exception in DidHandler: " + LogWriter.getStackTrace(e));
            }
        }
        return did;
    }
}
