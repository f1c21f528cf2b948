/*
 * Callback contract for resolving field values of documents: values are set per document id, log
 * type and field, then read back as a map keyed by document id.
 */
package com.calvodex.ela.server.common.callback;

import com.calvodex.itsf.common.callback.CommonCallBack;

import java.util.LinkedHashMap;
import java.util.Map;

public interface DocIdsResolvedCallBack extends CommonCallBack {
    public void setResolvedValues(Long docId, String logType, String field, Object value);

    public Map<Long, LinkedHashMap<String, Object>> getDocDetails();

    public boolean isEverythingIndexed();

}
