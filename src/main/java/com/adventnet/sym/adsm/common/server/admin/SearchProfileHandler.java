/*
 * Hands out one shared instance that builds an ObjectClass for a class name.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.calvodex.adssp.server.util.CommonUtil;

/**
 * Search profiles of the reports: the object classes they search.
 */
public class SearchProfileHandler {

    private static final SearchProfileHandler INSTANCE = new SearchProfileHandler();

    public static SearchProfileHandler getInstance() {
        return INSTANCE;
    }

    public ObjectClass getObjectClass(String objectClass) throws Exception {
        // Each call reads the whole ADSMObjects table from the cached persistence and gives it,
        // with the name, to ObjectClass.
        return new ObjectClass(objectClass, CommonUtil.getCachedPersistence().get("ADSMObjects", (Criteria) null));
    }
}
