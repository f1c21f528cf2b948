/*
 * Lists discovery schedules whose CATEGORY_ID is 101, searched and sorted ascending by schedule
 * name, and stamps every result row with a localized run-now label.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.schedules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADUserImportScheduleTableModel extends BaseClientDBTableModel {

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        // This fixed CATEGORY_ID test, with comparator 0, is the only default filter, so schedules
        // of other categories never reach this table.
        Criteria categoryIDCriteria = new Criteria(Column.getColumn("ELADiscoveryScheduleConfig", "CATEGORY_ID"), 101, 0);
        return categoryIDCriteria;
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("Schedule", "SCHEDULE_NAME");
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"), true);
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        for(int index = 0; index < resultJsonArray.length(); index++) {
            ProductBundle i18n = ProductBundle.getInstance();
            try {
                JSONObject jsonObject = resultJsonArray.getJSONObject(index);
                // Every row gets the same localized text under Schedule_RUN_NOW. If a row fails,
                // the error is printed and the loop goes on, so the other rows still get the
                // label.
                jsonObject.put("Schedule_RUN_NOW", i18n.getString("ela.schedule.runnow"));
            } catch (Exception exp) {
                //skip
                exp.printStackTrace();
            }
        }
        // The same array is returned, changed in place.
        return resultJsonArray;
    }
}
