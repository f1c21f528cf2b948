package com.calvodex.ads.fw.dashboard;

import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * The hooks a product gives a dashboard that shows the widgets of integrated products: each
 * changes the request sent to a product's API (apiProperties) or the answer taken from it.
 */
public interface FwDashboardAdapter {

    /**
     * Adds entries to the headers (HEADER_LIST) of a tab that shows the products.
     */
    void addCustomHeaders(JSONObject headerDetails, Set<Long> productsInTab);

    /**
     * Changes the parameters of a widget load sent to the product WIDGET_PRODUCT_ID.
     */
    void customizeWidgetLoadRequest(JSONObject widgetRequestParams, Properties apiProperties);

    /**
     * Changes the duration options (durations) of a widget container of the product PRODUCT_ID.
     */
    void handleDurationsForWidgetContainer(JSONObject widgetRequestParams);

    /**
     * Changes the parameters of a widget addition sent to a product.
     */
    void customizeWidgetAdditionRequest(JSONObject widgetRequestParams, Properties apiProperties);

    /**
     * Fills the containers (DATA) of the product's tab when the product needs its own reading.
     */
    void getProductWidgets(JSONObject productDetails, JSONObject containerResponse, Properties apiProperties);

    /**
     * Appends the name the product's container is shown under to the builder.
     */
    void getContainerName(JSONObject productDetails, JSONObject containerData, StringBuilder widgetName);
}
