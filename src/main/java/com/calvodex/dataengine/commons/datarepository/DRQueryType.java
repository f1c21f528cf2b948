package com.calvodex.dataengine.commons.datarepository;

/**
 * The kinds of data repository query: a plain search, or a terms aggregation with counts, with a
 * statistic, or with a summary.
 */
public enum DRQueryType {
    AGGR_TERMS_COUNT, AGGR_TERMS_STATS, AGGR_TERMS_SUMMARY, SEARCH_ONLY;
}
