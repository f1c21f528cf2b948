package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The hooks a product gives the serving of an embedded dashboard or widget (one shared by its
 * access token, tables ADSEmbedDashboardDetails and ADSEmbedWidgetDetails). By default each does
 * nothing: the adapter of a product that adds none.
 */
public class EmbedDashboardAdapter {

    /**
     * Adds the product's details to the embed details before they are answered.
     */
    public void fillResponse(JSONObject requestParams) throws BaseStatusCode {
    }

    /**
     * Prepares the request of the embed (isDashboard, UNIQUE_ID...) before its data is read, e.g.
     * by acting as the owner of the access token.
     */
    public void preProcess(HttpServletRequest request, JSONObject jsonDetails) throws BaseStatusCode {
    }

    /**
     * Runs after an embed has been answered (isDashboard, tabId or containerId and
     * containerName).
     */
    public void postProcess(JSONObject responseResult) throws BaseStatusCode {
    }

    /**
     * Sets the request attributes (locale, time format...) of the page that shows the embed.
     */
    public void setResponse(HttpServletRequest request, HttpServletResponse response) throws BaseStatusCode {
    }
}
