/*
 * Builds the profile listing and count queries over DspReportProfileDetails. A caller starts from
 * queryBuilder, which sets the search type, defaults the three flags to false and sets the profile
 * type to ALL_PROFILE, then builds and calls getSelectQuery for rows or getCountQuery for a total.
 * Both go through getAbstractSelectQuery, so they use the same joins and the same combined filter.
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
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditProfileType;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditProfileSearchType;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;
import lombok.ToString;

/**
 * Instances come only from the builder, because the all-args constructor is private.
 */
@Builder(builderClassName = "AuditProfileSearchQueryBuilder", builderMethodName = "")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@ToString
@Getter
public class AuditProfileSearchQuery {

    private static final Logger log = Logger.getLogger(AuditProfileSearchQuery.class.getName());
    @NonNull
    private AuditProfileSearchType profileSearchType;
    private Long serverId;
    private Range range;
    private SortColumn sortColumn;
    private Criteria criteria;
    private AuditProfileType profileType;
    private Boolean addFilterDetail;
    private Boolean addResponseDetail;
    private Boolean syncData;
    @Singular
    private List<Long> reportProfileIds;


    public static AuditProfileSearchQueryBuilder queryBuilder(AuditProfileSearchType profileList) {
        return new AuditProfileSearchQueryBuilder()
                .profileSearchType(profileList)
                .addFilterDetail(Boolean.FALSE)
                .addResponseDetail(Boolean.FALSE)
                .syncData(Boolean.FALSE)
                .profileType(AuditProfileType.ALL_PROFILE);
    }

    public SelectQuery getCountQuery() {
        SelectQuery selectQuery = getAbstractSelectQuery();
        // Counts distinct profile ids because the two mapping joins can yield more than one row
        // per profile. For example, a profile matched by three rule-mapping rows would otherwise
        // be counted three times.
        selectQuery.addSelectColumn(Column.getColumn("DspReportProfileDetails", "REPORTPROFILE_ID").distinct().count());
        log.log(Level.FINE, "ProfileSearchQuery's count query is" + selectQuery.toString());
        return selectQuery;
    }

    public SelectQuery getSelectQuery() {
        SelectQuery selectQuery = getAbstractSelectQuery();
        if (getSortColumn() != null) {
            selectQuery.addSortColumn(getSortColumn());
        }
        // Ascending profile id is appended after any caller sort. Rows with equal caller sort
        // values therefore come back in a fixed order.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("DspReportProfileDetails", "REPORTPROFILE_ID"), Boolean.TRUE.booleanValue()));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        log.log(Level.FINE, "ProfileSearchQuery's select query is" + selectQuery.toString());
        return selectQuery;
    }

    private SelectQuery getAbstractSelectQuery() {
        Table baseTable = Table.getTable("DspReportProfileDetails");
        SelectQuery sq = new SelectQueryImpl(baseTable);

        // The join kind comes from the search type, so whether profiles without a server mapping
        // are kept depends on the chosen search.
        Join join = new Join("DspReportProfileDetails", "DspGlobalProfileServerMapping", new String[]{"REPORTPROFILE_ID"}, new String[]{"REPORTPROFILE_ID"}, getProfileSearchType().getJoinType());
        // join type 1: left join on the profile rule mapping
        Join ruleJoin = new Join("DspReportProfileDetails", "DSPProfileRuleMapping", new String[]{"REPORTPROFILE_ID"}, new String[]{"PROFILE_ID"}, 1);

        sq.addJoin(join);
        sq.addJoin(ruleJoin);

        // The search type builds its criteria from this query's fields. It must not return null,
        // because the caller criteria and then the profile-type criteria are ANDed onto it.
        Criteria searchCriteria = getProfileSearchType().getCriteria(this);

        if (getCriteria() != null) {
            searchCriteria = searchCriteria.and(getCriteria());
        }

        if (getProfileType() != null) {
            searchCriteria = searchCriteria.and(getProfileType().getCriteria());
        }


        sq.setCriteria(searchCriteria);

        return sq;
    }
}
