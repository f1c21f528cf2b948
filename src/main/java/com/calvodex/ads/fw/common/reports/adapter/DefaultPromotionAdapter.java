package com.calvodex.ads.fw.common.reports.adapter;

import org.json.JSONObject;

/**
 * Gives the details of one promotion shown among the reports (FwReportsPromotions.CLASS_NAME).
 */
public interface DefaultPromotionAdapter {

    JSONObject getPromotionDetails(JSONObject promotion) throws Exception;
}
