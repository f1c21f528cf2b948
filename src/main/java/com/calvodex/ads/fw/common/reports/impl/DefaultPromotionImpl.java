/*
 * Chooses which adapter describes a promotion and also serves as the default one. getInstance
 * reads the promotion's FwPromotions row: with no row or no IMPL_CLASS it returns this class,
 * otherwise it loads the named class through WhitelistedReflectionHandler, passing the adapter
 * interface's name, and creates an instance.
 */
package com.calvodex.ads.fw.common.reports.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.adapter.DefaultPromotionAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import org.json.JSONObject;

/**
 * Gives the promotion's details as stored (FwPromotions), unless the promotion names its own
 * adapter class (IMPL_CLASS).
 */
public class DefaultPromotionImpl implements DefaultPromotionAdapter {

    /**
     * The adapter of the promotion.
     */
    public static DefaultPromotionAdapter getInstance(Long promotionId) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get("FwPromotions", new Criteria(Column.getColumn("FwPromotions", "PROMOTION_ID"), promotionId, 0));
        // A missing row also gives null here, so an unknown id gets the default adapter.
        Object implClass = dataObject.isEmpty() ? null : dataObject.getFirstRow("FwPromotions").get("IMPL_CLASS");
        if (implClass == null) {
            return new DefaultPromotionImpl();
        }
        WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
        reflectionHandler.forName(implClass.toString(), DefaultPromotionAdapter.class.getName());
        // The cast throws ClassCastException if the created object does not implement
        // DefaultPromotionAdapter.
        return (DefaultPromotionAdapter) reflectionHandler.newInstance();
    }

    @Override
    public JSONObject getPromotionDetails(JSONObject promotion) throws Exception {
        // optLong gives 0 when PROMOTION_ID is absent, so the lookup then runs with 0. The id and
        // IS_VISIBLE true then overwrite whatever the stored details hold under those keys.
        JSONObject details = ReportsUtil.getPromotionDetails(promotion.optLong("PROMOTION_ID"));
        details.put("PROMOTION_ID", promotion.optLong("PROMOTION_ID"));
        details.put("IS_VISIBLE", true);
        return details;
    }
}
