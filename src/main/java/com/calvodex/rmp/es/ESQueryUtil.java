/*
 * Thin static wrappers over the Elasticsearch QueryBuilders factory that build term, terms, id and
 * one-sided numeric range queries for callers to pass to a search such as ESRetriever.setQuery.
 * Each call returns a new builder, which the caller may combine further.
 */
package com.calvodex.rmp.es;

import java.util.List;

import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;

public class ESQueryUtil {

    public static TermQueryBuilder getTermQueryBuilder(String field, Object value) {
        return QueryBuilders.termQuery(field, value);
    }

    public static TermsQueryBuilder getTermsQueryBuilder(String field, List<String> values) {
        return QueryBuilders.termsQuery(field, values);
    }

    public static IdsQueryBuilder getIdsQueryBuilder(String[] ids) {
        return QueryBuilders.idsQuery().addIds(ids);
    }

    /**
     * Strict upper bound, so a document whose field equals value is left out. The gte counterpart
     * below includes it, so the two split a range at value with no overlap or gap.
     */
    public static RangeQueryBuilder getLessThanRangeQueryBuilder(String field, long value) {
        return QueryBuilders.rangeQuery(field).lt(value);
    }

    public static RangeQueryBuilder getGreaterThanOrEqualToRangeQueryBuilder(String field, long value) {
        return QueryBuilders.rangeQuery(field).gte(value);
    }
}
