/*
 * Decides whether to show a report promotion banner for the product named by
 * PromotionConstants.ADAP. The banner is visible only when the suite integration is on, the
 * license is trial or free, the setup is not distributed, and that product is not yet activated.
 * In every other case the result carries just IS_VISIBLE false and the promotion id.
 */
package com.calvodex.ela.server.common.promotion.modules;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.reports.adapter.DefaultPromotionAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.license.LicenseComponents;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.common.promotion.PromotionConstants;
import com.calvodex.ela.server.common.util.IntegrationUtil;

import org.json.JSONObject;

public class ADAPWindowsReportsPromotion implements DefaultPromotionAdapter {

    @Override
    public JSONObject getPromotionDetails(JSONObject promo) throws Exception {
        JSONObject promoDetails = new JSONObject();
        promoDetails.put("IS_VISIBLE", false);
        promoDetails.put("PROMOTION_ID", promo.getLong("PROMOTION_ID"));
        if (CommonUtil.isLog360Integrated()) {
            if (LicenseHandler.getInstance().getLicenseType() == LicenseComponents.LicenseType.TRIAL || LicenseHandler.getInstance().getLicenseType() == LicenseComponents.LicenseType.FREE) {
                if (!ServerDetailsBean.getInstance().isDistributedSetup()) {
                    boolean isADAPInstalled = IntegrationUtil.isProductActivated(PromotionConstants.ADAP);
                    if (!isADAPInstalled) {
                        // The stored details replace the default object, so the id and the
                        // visibility flag must be put back on it afterwards.
                        promoDetails = ReportsUtil.getPromotionDetails(promo.optLong("PROMOTION_ID"));
                        promoDetails.put("PROMOTION_ID", promo.getLong("PROMOTION_ID"));
                        promoDetails.put("IS_VISIBLE", true);
                        String baseURL = com.calvodex.ads.fw.util.CommonUtil.getProductURL(PromotionConstants.LOG360);
                        // If no product URL is registered, the link falls back to the local
                        // promotion page. Otherwise it points at that URL's Promotion.do page with
                        // a product name parameter.
                        baseURL = (baseURL == null) ? PromotionConstants.LOG360_PROMOTION : baseURL + "/Promotion.do?pName=ADAudit%20Plus";
                        promoDetails.put("PROMO_LINKURL", baseURL);
                    }
                }
            }
        }
        return promoDetails;
    }
}
