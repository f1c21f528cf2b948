/*
 * Builds the threat analytics promotion for reports. When ThreatIntegrationDataHandler says the
 * banner should show, it returns the stored promotion details marked visible and carrying the id;
 * otherwise it returns only IS_VISIBLE false.
 */
package com.calvodex.ela.server.common.promotion.modules;

import com.calvodex.ads.fw.common.reports.adapter.DefaultPromotionAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;

import org.json.JSONObject;

public class ELAThreatAnalyticsReportsPromotion implements DefaultPromotionAdapter {

	@Override
	public JSONObject getPromotionDetails(JSONObject promo) throws Exception {
		JSONObject promoDetails = new JSONObject();
		promoDetails.put("IS_VISIBLE", false);
		if (ThreatIntegrationDataHandler.showThreatAnalyticsBanner()) {
			promoDetails = ReportsUtil.getPromotionDetails(promo.optLong("PROMOTION_ID"));
			promoDetails.put("IS_VISIBLE", true);
			// Through optLong, a missing PROMOTION_ID gives 0 instead of throwing.
			promoDetails.put("PROMOTION_ID", promo.optLong("PROMOTION_ID"));
		}
		return promoDetails;
	}

}
