/*
 * Serves as the base for queries over configured log collections in one log format category, with
 * each subclass naming the category through getCategoryName. getDefaultQuery joins the collection,
 * format, format details and category tables and selects all their columns. appendAllCriteria then
 * filters by category name and, unless FULL_DATA_ACCESS is true, by the request's allowed devices.
 */
package com.calvodex.ela.server.dashboard.data.handlers.db.query.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base.BaseQueryHandler;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SummaryDataSourceCountQueryHandler extends BaseQueryHandler {

    public abstract String getCategoryName();

    @Override
    public Query getDefaultQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        // Each join uses join type 2 on the named id column, chaining collection to format to
        // details to category so that CATEGORY_NAME can be filtered.
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
        selectQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory", "*"));
        return selectQuery;
    }

    @Override
    public void appendAllCriteria(Query query, JSONObject json) throws JSONException {
        Criteria criteria = new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), getCategoryName(), 0);
        // FULL_DATA_ACCESS defaults to false, so ALLOWED_DEVICES must then be present as a JSON
        // array, or get and the cast throw. The set drops duplicate ids before they become the
        // comparator 8 list for DEVICE_ID.
        if(!json.optBoolean("FULL_DATA_ACCESS", false)) {
            Set<Long> allowedDevices = JSONUtil.jsonArrayToSet((JSONArray) json.get("ALLOWED_DEVICES"));
            criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevices.toArray(new Long[0]), 8));
        }
        ((SelectQuery)query).setCriteria(criteria);
    }
}
