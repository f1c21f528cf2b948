/*
 * Base for storing UEM results: each manager creates its own UEMCommonConnectionUtil on the given
 * common util, and persistPagedResponse calls persistResponse(JSONObject) once for each page it
 * fetches.
 */
package com.calvodex.itsf.common.data.collection.uem;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import org.json.JSONObject;

public abstract class UEMPersistenceManager {

    protected final UEMCommonUtil commonUtil;

    protected final UEMCommonConnectionUtil connectionUtil;

    protected UEMPersistenceManager(UEMCommonUtil commonUtil) {
        this.commonUtil = commonUtil;
        this.connectionUtil = new UEMCommonConnectionUtil(commonUtil);
    }

    public abstract void persistResponse() throws BaseStatusCode;

    /**
     * Declares no checked exception, so implementations cannot throw BaseStatusCode from it.
     */
    public abstract void persistResponse(JSONObject response);
}
