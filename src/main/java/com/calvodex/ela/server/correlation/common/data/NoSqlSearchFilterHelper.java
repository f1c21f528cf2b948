package com.calvodex.ela.server.correlation.common.data;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Filter clauses for the activity searches.
 */
public class NoSqlSearchFilterHelper {

    private NoSqlSearchFilterHelper() {
    }

    /**
     * Logs that have the field with one of the values: the values are should clauses.
     */
    public static BoolQueryBuilder takeIfExistsAndEquals(String field, Object[] values) {
        BoolQueryBuilder query = QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(field));
        for (Object value : values) {
            query.should(QueryBuilders.termQuery(field, value));
        }
        return query;
    }

    /**
     * Logs that have the field with none of the values.
     */
    public static BoolQueryBuilder takeIfExistsAndNotEquals(String field, Object[] values) {
        return QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(field)).mustNot(QueryBuilders.termsQuery(field, values));
    }
}
