/*
 * Builds the anomaly section of a user analysis from an integrated UEBA product. getAnomalyDetails
 * first calls getUEBADetails to get integration flags and download links, and makes remote calls
 * only when that integration exists and is not flagged down. Trend data that arrives as a JSON
 * array becomes a risk-score widget, with card data added when its own call succeeds. A JSON
 * object carrying a recognised status becomes a no-data placeholder. A failed trend call still
 * yields a widget, built from empty data and the call's error message.
 */
package com.calvodex.ela.server.incident.workbench.data.util;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.itsf.common.incident.workbench.tab.component.constants.WidgetConstants;
import com.calvodex.itsf.common.incident.workbench.tab.component.util.WidgetUtil;
import com.calvodex.itsf.common.incident.workbench.tab.util.AnalysisTabDataUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEBAIntegrationUtil {

    /**
     * IS_INTEGRATED and IS_PRODUCT_DOWN are always set, with the latter false by default;
     * IS_PARENT_INTEGRATED and DOWNLOAD_URL appear only when the UEBA integration is absent, so
     * callers should read them with opt lookups.
     */
    private static JSONObject getUEBADetails(Locale locale) throws Exception {

        JSONObject result = new JSONObject();

        ADSResourceBundle rb = I18N.getInstance().getBundle(locale);

        JSONObject details = IntegrationUtil.getIntegratedDetails("CalvoDex Log360 UEBA");
        result.put("IS_INTEGRATED", details.optBoolean("IS_INTEGRATED"));
        result.put("IS_PRODUCT_DOWN",Boolean.FALSE);

        // Without the UEBA integration, the parent product is checked instead so the view can
        // offer the right download link; the parent's PRODUCT_URL is added only when the parent is
        // integrated, and getJSONObject throws if PRODUCT_DETAILS is missing.
        if(!details.optBoolean("IS_INTEGRATED")) {
            details = IntegrationUtil.getIntegratedDetails("CalvoDex Log360");
            result.put("IS_PARENT_INTEGRATED", details.optBoolean("IS_INTEGRATED"));
            if(details.optBoolean("IS_INTEGRATED")) {
                result.put("DOWNLOAD_URL", rb.getString("integration.promotions.log360_ueba.url"));
                result.put("PRODUCT_URL", details.getJSONObject("PRODUCT_DETAILS").optString("URL"));
            } else {
                result.put("DOWNLOAD_URL", rb.getString("integration.promotions.log360.url"));
            }
        } else if(!details.optString("STATUS").equalsIgnoreCase("00000000")) {
            result.put("IS_PRODUCT_DOWN",Boolean.TRUE);
        }

        return result;
    }

    public static JSONObject getAnomalyDetails(JSONObject request, Locale locale, JSONObject chartDisplayCustomization) throws Exception {

        JSONObject result = getUEBADetails(locale);

        // When not integrated or down, the result holds only the flags from getUEBADetails and no
        // remote call is made.
        if(result.optBoolean("IS_INTEGRATED") && !result.optBoolean("IS_PRODUCT_DOWN")) {
            JSONObject chartData = new JSONObject();

            JSONObject temp =  IntegrationUtil.executeAPI("CalvoDex Log360 UEBA", "FETCH_ANOMALY_TRENDS_DATA_FROM_UEBA", request);

            // Here STATUS is the call's boolean success flag, and DATA is a JSON string that may
            // hold either an array or an object.
            if(temp.optBoolean("STATUS")) {

                if(JSONUtil.isValidJSONArray(temp.optString("DATA"))) {
                    chartData.put("VALUE_DATA", new JSONArray(temp.optString("DATA")));

                    // Card data is requested only after the trend data proved to be an array; if
                    // this call fails, CARD_DATA is left out but the graph is still built.
                    JSONObject cardData = IntegrationUtil.executeAPI("CalvoDex Log360 UEBA", "FETCH_ANOMALY_CARD_DATA_FROM_UEBA", request);

                    if(cardData.optBoolean("STATUS")) {
                        // DATA is re-parsed from its string form, and the request's DOMAIN is
                        // copied in for the card.
                        cardData = new JSONObject(cardData.optString("DATA"));
                        cardData.put("DOMAIN", request.optString("DOMAIN"));
                        result.put("CARD_DATA", cardData);

                    }

                    result.put("GRAPH_DATA", WidgetUtil.processWidgetData(chartData, WidgetConstants.Widgets.RISK_SCORE, locale, chartDisplayCustomization));

                } else if(JSONUtil.isValidJSONObject(temp.optString("DATA"))) {

                    // An object response is read for its status; only the two values below set
                    // GRAPH_DATA, so any other status leaves it absent.
                    JSONObject data = new JSONObject(temp.optString("DATA"));
                    if(data.optString("status").equalsIgnoreCase("no_anomalies")) {
                        result.put("GRAPH_DATA", AnalysisTabDataUtil.getNoDataContent(I18N.getInstance().getBundle(locale)
                            .getString("its.incident.workbench.user_analysis.no_data.no_anomalies_found")));
                    }

                    // A baseline in progress shows the same no-anomalies message but adds
                    // IS_UEBA_PROCESSING, so the view can tell it apart from a truly empty result.
                    if(data.optString("status").equalsIgnoreCase("base_line_creation")) {
                        JSONObject noData = AnalysisTabDataUtil.getNoDataContent(I18N.getInstance().getBundle(locale)
                            .getString("its.incident.workbench.user_analysis.no_data.no_anomalies_found"));
                        noData.put("IS_UEBA_PROCESSING", Boolean.TRUE);
                        result.put("GRAPH_DATA", noData);
                    }

                }

            } else {
                // On a failed call, empty chart data is passed together with the error message,
                // which is null when the response has none.
                String  errorMessage = temp.optString("ERROR_MESSAGE",null);
                result.put("GRAPH_DATA", WidgetUtil.processWidgetData(chartData, WidgetConstants.Widgets.RISK_SCORE, locale, chartDisplayCustomization, errorMessage));
            }

        }

        return result;
    }

}
