package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * /RestAPI/EmbedDashboard and /RestAPI/EmbedGraph: the dashboard tab or the widget that a link
 * shares by its access token (parameter accessToken; see {@link com.calvodex.ads.fw.layout.Layout}),
 * answered without a sign-in, as the link's owner, by the dashboard's own requests of
 * {@link LayoutAPI}, around the hooks of the product's {@link EmbedDashboardAdapter} (ObjectFactory
 * key EMBED_DASHBOARD_ADAPTER_IMPL). A tab's link loads its tab (loadContainers) and the containers
 * of that tab (loadComponent with containerId); a widget's link loads its container
 * (loadComponent). An unknown token, or a container the link does not share, is refused as the
 * REST API refuses a user who is not authorized; a hook's status is answered as its error.
 */
public class EmbedDashboardAPI extends LayoutAPI {

    private static final Logger LOGGER = Logger.getLogger(EmbedDashboardAPI.class.getName());
    private static final String EMBED_PARAMS = "EMBED_PARAMS";

    /**
     * The link's columns (not its token or owner) with the product's details (fillResponse) and
     * the owner's locale and time format (setResponse).
     */
    public String getEmbedDetails(HttpServletRequest request, HttpServletResponse response) {
        Row link = EmbedDashboardUtils.getEmbedRow(isDashboard(request), request.getParameter("accessToken"));
        if (link == null) {
            refuse(response);
            return null;
        }
        try {
            EmbedDashboardAdapter adapter = getAdapter();
            JSONObject details = DBUtil.getRowAsJSON(link).put("isDashboard", isDashboard(request));
            details.remove("ACCESS_TOKEN");
            details.remove("USER_ID");
            adapter.fillResponse(details);
            request.setAttribute("userId", link.get("USER_ID"));
            adapter.setResponse(request, response);
            for (String name : new String[] {"locale", "TIME_FORMAT", "TIME_ZONE"}) {
                if (request.getAttribute(name) != null) {
                    details.put(name, request.getAttribute(name).toString());
                }
            }
            adapter.postProcess(details);
            CommonUtil.setResponseJSON(response, details.toString());
        } catch (BaseStatusCode e) {
            refuse(request, response, e);
        }
        return null;
    }

    /**
     * The containers of the tab that the link shares.
     */
    @Override
    public String loadContainers(HttpServletRequest request, HttpServletResponse response) {
        JSONObject params = prepare(request, response, true);
        if (params != null) {
            super.loadContainers(request, response);
            postProcess(request, new JSONObject().put("isDashboard", true).put("tabId", params.get("tabId")));
        }
        return null;
    }

    /**
     * The component of the widget that the link shares, or of the container containerId of the
     * shared tab.
     */
    @Override
    public String loadComponent(HttpServletRequest request, HttpServletResponse response) {
        JSONObject params = prepare(request, response, false);
        if (params != null) {
            super.loadComponent(request, response);
            if (!params.getBoolean("isDashboard")) {
                postProcess(request, new JSONObject().put("isDashboard", false).put("containerId", params.get("containerId"))
                        .put("containerName", params.opt("containerName")));
            }
        }
        return null;
    }

    @Override
    protected JSONObject getParams(HttpServletRequest request) {
        Object params = request.getAttribute(EMBED_PARAMS);
        return params != null ? (JSONObject) params : super.getParams(request);
    }

    /**
     * The request's params for the link of the token, as its owner (the adapter's preProcess
     * adds DATE): the shared tab, or the shared container; null when refused.
     */
    private JSONObject prepare(HttpServletRequest request, HttpServletResponse response, boolean isTab) {
        boolean isDashboard = isDashboard(request);
        Row link = EmbedDashboardUtils.getEmbedRow(isDashboard, request.getParameter("accessToken"));
        JSONObject params = super.getParams(request);
        long containerId = isDashboard ? params.optLong("containerId") : link == null || link.get("CONTAINER_ID") == null ? 0 : ((Number) link.get("CONTAINER_ID")).longValue();
        if (link == null || (isTab ? !isDashboard : containerId == 0)
                || (!isTab && isDashboard && getValue("ADSTabVsContainer", "CONTAINER_ID", new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), link.get("TAB_ID"), 0)
                        .and(new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"), containerId, 0))) == null)) {
            refuse(response);
            return null;
        }
        try {
            JSONObject details = new JSONObject().put("isDashboard", isDashboard).put("UNIQUE_ID", link.get("UNIQUE_ID"));
            getAdapter().preProcess(request, details);
            params.put("userId", link.get("USER_ID")).put("isEmbedDashboard", true).put("DATE", details.opt("DATE"))
                    .put("domainName", link.get("DOMAIN_NAME")).put("locale", link.get("LOCALE"));
            if (isTab) {
                params.put("tabId", link.get("TAB_ID"))
                        .put("LAYOUT_ID", getValue("ADSLayoutTabs", "LAYOUT_ID", new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), link.get("TAB_ID"), 0)));
            } else {
                params.put("containerId", containerId)
                        .put("LAYOUT_ID", getValue("ADSLayoutContainers", "LAYOUT_ID", new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, 0)));
            }
            params.put("isDashboard", isDashboard).put("containerName", isDashboard ? null : link.get("CONTAINER_NAME"));
            request.setAttribute(EMBED_PARAMS, params);
            return params;
        } catch (BaseStatusCode e) {
            refuse(request, response, e);
            return null;
        }
    }

    private void postProcess(HttpServletRequest request, JSONObject result) {
        try {
            getAdapter().postProcess(result);
        } catch (BaseStatusCode e) {
            LOGGER.log(Level.INFO, "Embed answer of " + request.getPathInfo() + " not counted", e);
        }
    }

    private static boolean isDashboard(HttpServletRequest request) {
        return !"/EmbedGraph".equals(request.getPathInfo());
    }

    private static EmbedDashboardAdapter getAdapter() {
        Object adapter = ObjectFactory.getInstance().getImpl("EMBED_DASHBOARD_ADAPTER_IMPL");
        return adapter instanceof EmbedDashboardAdapter ? (EmbedDashboardAdapter) adapter : new EmbedDashboardAdapter();
    }

    private static Object getValue(String table, String column, Criteria criteria) {
        try {
            return DBHandler.getPersistenceObject().get(table, criteria).getFirstValue(table, column);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, table + " could not be read", e);
            return null;
        }
    }

    /**
     * Refuses the request as the REST API refuses a user who is not authorized (the product's
     * error handler, REST_API_ERROR_HANDLER_IMPL, else the framework's).
     */
    private static void refuse(HttpServletResponse response) {
        Object handler = ObjectFactory.getInstance().getImpl("REST_API_ERROR_HANDLER_IMPL");
        Properties status = handler instanceof RestAPIErrorHandler ? ((RestAPIErrorHandler) handler).getErrorProperties(RestAPIErrorHandlerImpl.USER_NOT_AUTH) : null;
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        CommonUtil.setResponseJSON(response, new JSONObject(status != null ? status : new RestAPIErrorHandlerImpl().getErrorProperties(RestAPIErrorHandlerImpl.USER_NOT_AUTH)).toString());
    }

    private static void refuse(HttpServletRequest request, HttpServletResponse response, BaseStatusCode status) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        CommonUtil.setResponseJSON(response, status.getErrorJson(request.getLocale()).toString());
    }
}
