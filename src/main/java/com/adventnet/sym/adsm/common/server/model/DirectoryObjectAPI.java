/*
 * Hands out one shared instance whose getObjectClass builds a new ObjectClass on every call. It
 * passes along the ADSMObjects rows from the cached persistence, so the ObjectClass constructor
 * can pick out the row of the named class.
 */
package com.adventnet.sym.adsm.common.server.model;

import com.adventnet.ds.query.Criteria;
import com.calvodex.adssp.server.util.CommonUtil;

/**
 * The directory object classes known to the reports.
 */
public class DirectoryObjectAPI {

    private static final DirectoryObjectAPI INSTANCE = new DirectoryObjectAPI();

    public static DirectoryObjectAPI getInstance() {
        return INSTANCE;
    }

    public ObjectClass getObjectClass(String objectClass) throws Exception {
        return new ObjectClass(objectClass, CommonUtil.getCachedPersistence().get("ADSMObjects", (Criteria) null));
    }
}
