/*
 * Builds report-category queries over DspFileAuditReportCategoryMapping, with the search type
 * supplying the joins, base criteria, count column and default sort. Callers start from
 * builder(searchType), set the optional fields, build, and then call getSelectQuery or
 * getCountQuery. Both share getAbstractSelectQuery, so they filter the same rows.
 */
package com.calvodex.dsp.fileaudit.objects.search.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditReportSearchType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder(builderClassName = "AuditReportSearchQueryBuilder")
public class AuditReportSearchQuery {

    @NonNull
    private AuditReportSearchType searchType;
    private Long serverID;
    private Long userID;
    private Range range;
    private SortColumn sortColumn;
    private Criteria criteria;

    public static AuditReportSearchQueryBuilder builder(AuditReportSearchType searchType) {
        return new AuditReportSearchQueryBuilder().searchType(searchType);
    }

    public SelectQuery getCountQuery() throws Exception {
        SelectQuery selectQuery = getAbstractSelectQuery();
        selectQuery.addSelectColumn(getSearchType().getCountColumn());
        return selectQuery;
    }

    public SelectQuery getSelectQuery() throws Exception {
        SelectQuery selectQuery = getAbstractSelectQuery();
        if (getSortColumn() != null) {
            selectQuery.addSortColumn(getSortColumn());
        }
        // The search type's default sort comes after any caller sort, so it only breaks ties.
        selectQuery.addSortColumn(getSearchType().getDefaultSortColumn());

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Paging applies only to the select query. The count query has no range, so it reports the
        // full total.
        if (getRange() != null) {
            selectQuery.setRange(range);
        }
        return selectQuery;
    }

    private SelectQuery getAbstractSelectQuery() throws Exception {
        Table baseTable = Table.getTable("DspFileAuditReportCategoryMapping");

        SelectQuery sq = new SelectQueryImpl(baseTable);

        for (Join join : getSearchType().getJoin()) {
            sq.addJoin(join);
        }
        // Any caller criteria are ANDed onto the search type's criteria, so that result must not
        // be null.
        Criteria searchCriteria = getSearchType().getCriteria(this);
        if (getCriteria() != null) {
            searchCriteria = searchCriteria.and(getCriteria());
        }
        sq.setCriteria(searchCriteria);
        return sq;
    }
}
