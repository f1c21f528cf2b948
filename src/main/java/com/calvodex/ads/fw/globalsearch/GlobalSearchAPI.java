package com.calvodex.ads.fw.globalsearch;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.metrack.METrackerAdapter;
import com.calvodex.ads.fw.common.metrack.METrackerUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The web client's global search (/RestAPI/WC/search): the tree of tabs, sub-tabs and actions
 * built by the product's implementation (GLOBAL_SEARCH_IMPL), answered as {"treeList": [...]}.
 */
public class GlobalSearchAPI {

    private static final Logger LOGGER = Logger.getLogger(GlobalSearchAPI.class.getName());

    private static final GlobalSearchAPI INSTANCE = new GlobalSearchAPI();

    public static GlobalSearchAPI getInstance() {
        return INSTANCE;
    }

    /**
     * The "params" parameter may name one tab in TAB_BASED_RESULT (as an admin server asks its
     * managed server); otherwise every tab of the user is listed. Params with TAB_NAME and
     * EVENT_TYPE are counted as the search's usage.
     */
    public void getGlobalSearchData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        JSONArray treeList = new JSONArray();
        try {
            String params = requestHandler.getRequestParameter("params");
            JSONObject details = params == null || params.isEmpty() ? new JSONObject() : new JSONObject(params);
            Object impl = ObjectFactory.getInstance().getImpl("GLOBAL_SEARCH_IMPL");
            GlobalSearchDefaultImpl globalSearch = impl instanceof GlobalSearchDefaultImpl ? (GlobalSearchDefaultImpl) impl : new GlobalSearchDefaultImpl();
            if (details.has("TAB_BASED_RESULT")) {
                treeList = globalSearch.getTabBasedTreeList(requestHandler, details.getString("TAB_BASED_RESULT"));
            } else {
                treeList = globalSearch.getSearchTabsTreeList(requestHandler);
            }
            if (details.has("TAB_NAME") && details.has("EVENT_TYPE")) {
                METrackerUtil.updateDetailsInMETracker(METrackerAdapter.Modules.GLOBAL_SEARCH, details);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Global search data could not be built", e);
        }
        requestHandler.writeResponse(new JSONObject().put("treeList", treeList == null ? new JSONArray() : treeList).toString());
    }
}
