package com.calvodex.dataengine.commons.datarepository;

/**
 * The kinds of data repository query: a plain search, or a terms aggregation with a summary.
 */
public enum DRQueryType {
    AGGR_TERMS_SUMMARY, SEARCH_ONLY;
}
