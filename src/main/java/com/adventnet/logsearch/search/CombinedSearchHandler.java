package com.adventnet.logsearch.search;

import com.zoho.za.dae.utils.DAEUtils;

/**
 * Paged search over the log indices, or over the indices of another kind.
 */
public class CombinedSearchHandler extends BaseSearchHandler {

    public CombinedResult getSearchResults(CombinedCriteria criteria) {
        return search(criteria, DAEUtils.IndexType.LOGINDEX);
    }

    public CombinedResult getSearchResults(CombinedCriteria criteria, DAEUtils.IndexType indexType) {
        return search(criteria, indexType);
    }
}
