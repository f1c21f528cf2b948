/*
 * Narrows report select queries. Without a request it ANDs the AD-reports criteria onto the query.
 * With a request it branches on MODULE. It may first add per-user criteria, then filters out
 * report types: quicklink for every module, plus summary, multi and matrix for customreports. For
 * globalsearch it also joins the category-to-user mapping and keeps only enabled mappings for the
 * user. A missing or unrecognised MODULE yields null.
 */
package com.calvodex.ela.server.adsreports.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.reports.adapter.ReportsQueryAdapter;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;

import org.json.JSONObject;

public class PredefinedReportFilterAdapter implements ReportsQueryAdapter {

    @Override
    public SelectQuery getModifiedQuery(SelectQuery selectQuery) throws Exception {
        // If the query has existing criteria, the AD-reports criteria is ANDed onto it. Otherwise
        // it is set alone.
        Criteria criteria =  selectQuery.getCriteria();
        Criteria adReportCrit = ELAReportsUtil.getADReportsCriteria();
        if(criteria != null){
            selectQuery.setCriteria(criteria.and(adReportCrit));
        }else{
            selectQuery.setCriteria(adReportCrit);
        }
        return selectQuery;
    }

    @Override
    public SelectQuery getModifiedQuery(JSONObject reqJSONObject, SelectQuery selectQuery) throws Exception {
        // A null default makes a missing MODULE fall through to the null return.
        String module = reqJSONObject.optString("MODULE", null);
        if (module != null) {
            // Defaults to -1, so per-user criteria are added only for a positive id. The
            // globalsearch branch still filters on userId even when it is -1.
            Long userId = reqJSONObject.optLong("USER_ID", -1);
            if (userId > 0){
               ELAReportsUtil.addReportsUserCriteria(selectQuery, userId);
            }
            // Read after the user-criteria call, so each branch builds on whatever criteria the
            // query holds at that point.
            Criteria criteria =  selectQuery.getCriteria();
            // Each type filter compares FwReportsTypes.REPORT_TYPE with one type name using
            // comparator 1. Every branch also ANDs in the AD-reports criteria.
            Criteria quickLinkExclude = new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), "quicklink", 1),
            tpReportExclude,
            multiReportExclude,
            matrixReportExclude,
            userCriteria,
            adReportCrit = ELAReportsUtil.getADReportsCriteria();
            switch (module){
                case "schedule":
                    if (criteria == null){
                        criteria = quickLinkExclude.and(adReportCrit);
                    }else{
                        criteria = criteria.and(quickLinkExclude).and(adReportCrit);
                    }
                    selectQuery.setCriteria(criteria);
                    return selectQuery;
                case "customreports":
                    tpReportExclude = new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), "summary", 1);
                    multiReportExclude = new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), "multi", 1);
                    matrixReportExclude = new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), "matrix", 1);
                    if(criteria == null){
                        criteria = quickLinkExclude.and(tpReportExclude).and(multiReportExclude).and(matrixReportExclude).and(adReportCrit);
                    }else{
                        criteria = criteria.and(quickLinkExclude).and(tpReportExclude).and(multiReportExclude).and(matrixReportExclude).and(adReportCrit);
                    }
                    selectQuery.setCriteria(criteria);
                    return selectQuery;
                case "globalsearch":
                    // Adds the category-to-user mapping, sorted by its PRIORITY, so the user
                    // filter below can restrict categories.
                    selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
                    selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsCategoriesVsUsers","PRIORITY"),true));
                    userCriteria = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId, 0);
                    userCriteria = userCriteria.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "IS_ENABLED"), true, 0));
                    if(criteria == null){
                        criteria = quickLinkExclude.and(adReportCrit).and(userCriteria);
                    }else{
                        criteria = criteria.and(quickLinkExclude).and(adReportCrit).and(userCriteria);
                    }
                    selectQuery.setCriteria(criteria);
                    return selectQuery;
            }
        }
        // Returned when MODULE is missing or is not one of the three handled values.
        return null;
    }

    @Override
    public DataObject getModifiedDataObject(DataObject dataObject) throws Exception {
        // Always null for this adapter.
        return null;
    }
}
