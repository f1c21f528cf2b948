/*
 * Serves the dashboard layout through one lazily created shared instance. When no client is
 * integrated, it builds the layout JSON itself: layout model, ordered tabs, the chosen tab, and a
 * left-hand custom container for the empty-clients page with a redirect path from
 * ADSProductParams. Otherwise it hands the request to LayoutAPI. Any failure is logged at INFO
 * level, and output goes only through the response.
 */
package com.calvodex.ads.fw.onpremise.mssp.dashboard.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.common.layout.LayoutBean;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSSPDashboardAPI extends LayoutAPI {
	private static final Logger LOGGER = Logger.getLogger("ADSLayoutLogger");
	/**
	 * The field is volatile so that the double-checked locking in getInstance hands other threads
	 * a fully built object.
	 */
	private static volatile MSSPDashboardAPI instance = null;

	private MSSPDashboardAPI() {
	}

	public static MSSPDashboardAPI getInstance() {
		if (instance == null) {
			synchronized (MSSPDashboardAPI.class) {
				if (instance == null) {
					instance = new MSSPDashboardAPI();
				}
			}
		}
		return instance;
	}

	@Override
	public String loadLayout(HttpServletRequest request, HttpServletResponse response) {
		// With no clients integrated, show the empty clients dashboard with a redirect path
		try {
			if (!OnPremMSSPClientUtil.isClientIntegrated()) {
				// The params request parameter must hold JSON, and userId must be numeric, or the
				// parse throws and the catch only logs it.
				JSONObject params = new JSONObject(request.getParameter("params"));
				String userId = params.optString("userId", null);
				String locale = params.optString("locale", null);
				String layoutName = params.optString("layoutName", null);
				// An explicit locale parameter wins; otherwise the resource bundle is resolved
				// from the request.
				ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale))
						: I18N.getInstance().getBundle(request);
				// A missing CLONE_IF_EMPTY becomes parseBoolean(null), which is false, so no copy
				// happens.
				boolean cloneIfEmpty = Boolean.parseBoolean(params.optString("CLONE_IF_EMPTY", null));
				if (cloneIfEmpty) {
					Long cloneUserId = Long.parseLong(params.optString("CLONE_USER_ID", null));
					// The copy runs before getLayout so the returned layout already holds the
					// cloned content.
					CustomizationHandler.copyLayout(cloneUserId, Long.parseLong(userId));
				}
				LayoutBean layout = new LayoutBean();
				JSONObject layoutDetails = new JSONObject();
				JSONObject layoutDataModel = layout.getLayout(Long.parseLong(userId), layoutName);
				JSONObject lhsData = new JSONObject();
				layoutDetails.put("LAYOUT", layoutDataModel);
				Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
				Long tabId;
				// TAB_ID is used only if it belongs to this layout; otherwise the tab with the
				// lowest priority is loaded.
				tabId = params.has("TAB_ID") && TabsHandler.isTabInLayout(params.getLong("TAB_ID"), layoutId)
						? params.getLong("TAB_ID")
						: TabsHandler.getTabIdWithLowestPriority(layoutId);
				// A lowercase tabId overrides that choice when it is non-zero and in the layout.
				// For example, TAB_ID 5 outside the layout and tabId 7 inside it loads tab 7. A
				// bad tabId is logged and the earlier choice stays.
				if (params.has("tabId")) {
					try {
						if (params.getLong("tabId") != 0
								&& TabsHandler.isTabInLayout(params.getLong("tabId"), layoutId)) {
							tabId = params.getLong("tabId");
						}
					} catch (Exception ex) {
						LOGGER.log(Level.INFO, " ", ex);
					}
				}
				layoutDetails.put("LOADED_TAB", tabId);
				JSONObject tabDetails = layout.getTabs(layoutId, rb);
				layoutDetails.put("TABS", layout.getOrderedJSONArray(tabDetails));
				lhsData.put("CONTAINER_NAME", "dashboard/mssp/empty-clients-dashboard");
				lhsData.put("IS_CUSTOM", true);
				DataObject productParams = CommonUtil.getPersistenceLite().get("ADSProductParams",
						new Criteria(new Column("ADSProductParams", "PARAM_NAME"), "EMPTY_CLIENTS_PAGE_REDIRECT",
								0));
				// The redirect path is the PARAM_VALUE of the first row matching
				// EMPTY_CLIENTS_PAGE_REDIRECT.
				lhsData.put("DATA", new JSONObject().put("redirectPath",
						productParams.getFirstRow("ADSProductParams").get("PARAM_VALUE")));
				layoutDetails.put("LHSDATA", lhsData);
				CommonUtil.setResponseJSON(response, layoutDetails.toString());
			}
			else {
				super.loadLayout(request, response);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, " ", e);
		}
		// It always returns null because the JSON has already been written to the response.
		return null;
	}
}
