/*
 * Adds two values to a services table page: the distinct primary categories found in the services
 * table, each with its display name, and the status of one review row in CASBDomainsReviewList.
 * Both lookups read their table and review type through servicesTable() and reviewType(). A
 * subclass that overrides those two methods therefore reuses the same queries for another list.
 * One shared instance is created lazily by getInstance().
 */
package com.me.dsp.casb.op.component.embertable.aa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Additions to the sanctioned applications table: the categories of its applications to filter
 * by, and the state of a domain review (CASBDomainsReviewList) started for it.
 */
public class AppAuthorizedEmberUtil {

    /**
     * Volatile so that the double-checked locking in getInstance gives other threads a fully
     * constructed object.
     */
    private static volatile AppAuthorizedEmberUtil instance;

    public static AppAuthorizedEmberUtil getInstance() {
        // The unlocked check skips synchronizing once the instance exists; the second check under
        // the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (AppAuthorizedEmberUtil.class) {
                if (instance == null) {
                    instance = new AppAuthorizedEmberUtil();
                }
            }
        }
        return instance;
    }

    /**
     * The table getCategoriesForUI reads; subclasses override it to read their own services table.
     */
    protected String servicesTable() {
        return "CASBAuthorizedServices";
    }

    /**
     * The REVIEW_TYPE value matched when the request names no REVIEW_ID.
     */
    protected String reviewType() {
        return "aa";
    }

    /** categories: id and name of the primary category of each application in the table. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void getCategoriesForUI(HashMap tableData, EmberTable emberTable) throws Exception {
        if (tableData == null) {
            return;
        }
        // A TreeSet drops repeated category ids and keeps them ascending, so rows with 7, 3, 7
        // give the list 3, 7.
        TreeSet<Integer> ids = new TreeSet<Integer>();
        // Null criteria reads every row of the table.
        Iterator<?> rows = DBUtils.getPersistence().get(servicesTable(), (Criteria) null).getRows(servicesTable());
        while (rows.hasNext()) {
            Object id = ((Row) rows.next()).get("PRIMARY_CATEGORY");
            if (id != null) {
                ids.add(((Number) id).intValue());
            }
        }
        JSONArray categories = new JSONArray();
        for (Integer id : ids) {
            categories.put(new JSONObject().put("id", id)
                    .put("name", ImplSwitcher.getInstance(AdapterThreatFeedsBase.class).getStringForCategoryID(id.toString())));
        }
        // toList turns the JSON objects into plain Lists and Maps before they go into the map.
        tableData.put("categories", categories.toList());
    }

    /**
     * REVIEW_STATUS and FAILURE_REASON of the review given as REVIEW_ID in the request, or of the
     * latest review of this list.
     */
    public JSONObject getReviewStatus(EmberTable emberTable) throws Exception {
        JSONObject input = emberTable.getClientInput();
        // A given REVIEW_ID selects that one review; without it every review of this type matches
        // and the sort below picks one.
        Criteria criteria = input != null && input.has("REVIEW_ID")
                ? new Criteria(Column.getColumn("CASBDomainsReviewList", "REVIEW_ID"), Long.valueOf(input.get("REVIEW_ID").toString()), QueryConstants.EQUAL)
                : new Criteria(Column.getColumn("CASBDomainsReviewList", "REVIEW_TYPE"), reviewType(), QueryConstants.EQUAL);
        DataObject reviews = DBUtils.getPersistence().get("CASBDomainsReviewList", criteria);
        // Sorting REVIEW_ID descending puts the largest id first, so getFirstRow returns the
        // review with the highest id.
        reviews.sortRows("CASBDomainsReviewList", new SortColumn("CASBDomainsReviewList", "REVIEW_ID", false));
        Row review = reviews.getFirstRow("CASBDomainsReviewList");
        JSONObject status = new JSONObject();
        // With no matching review the status is completed and FAILURE_REASON is an empty string.
        status.put("REVIEW_STATUS", review == null ? "completed" : String.valueOf(review.get("REVIEW_STATUS")));
        status.put("FAILURE_REASON", review == null || review.get("FAILURE_REASON") == null ? "" : review.get("FAILURE_REASON"));
        return status;
    }
}
