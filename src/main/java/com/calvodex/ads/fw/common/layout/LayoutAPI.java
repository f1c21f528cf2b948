/*
 * Serves the dashboard's layout, container, component and widget-edit requests from the JSON in
 * the request parameter params. Each of the three loads first asks the layout adapter to
 * authorise. It then hands the adapter a {params} wrapper before the work and the same wrapper
 * with RESPONSE added after it, and finally writes the JSON answer. Because the params object is
 * shared, values put into it during a load are visible to the post hook. An exception is logged
 * and the method still returns null. getParams is the point a subclass such as EmbedDashboardAPI
 * overrides to answer params it stored on the request.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dashboard requests: each reads the JSON request parameter "params", runs the product's
 * layout adapter ({@link LayoutUtil#getLayoutAdapter()}) around the load and writes the JSON
 * answer. A refused load writes nothing more (the adapter has answered). The methods return the
 * view to forward to, null when the response is written.
 */
public class LayoutAPI {

    private static final Logger LOGGER = Logger.getLogger(LayoutAPI.class.getName());

    /**
     * {LAYOUT, TABS (in order), LOADED_TAB, LHSDATA (the containers of the loaded tab)} of the
     * layout layoutName (the user's dashboard when none) of the user userId (the logged-in user
     * when none). The loaded tab is TAB_ID or tabId when it is in the layout, else the first.
     * With CLONE_IF_EMPTY the user first gets a copy of the layouts of CLONE_USER_ID.
     */
    public String loadLayout(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = getParams(request);
            DefaultLayoutAdapterImpl adapter = LayoutUtil.getLayoutAdapter();
            // A refusal returns before any hook runs or anything is read; the refusing adapter
            // writes its own answer, so nothing more is written here.
            if (!adapter.isLoadLayoutAuthorised(params, request, response)) {
                return null;
            }
            // The params entry of this wrapper is the object read above, and preProcessLayout runs
            // before the user, bundle and layout are read from it, so the hook can change all
            // three.
            JSONObject layoutParams = new JSONObject().put("params", params);
            adapter.preProcessLayout(layoutParams);
            Long userId = getUserId(params);
            ADSResourceBundle rb = getBundle(params, request);
            // parseBoolean accepts only "true", in any case, and a missing flag means no copy.
            // With the flag set but no CLONE_USER_ID, parseLong(null) throws, and the whole load
            // is logged as failed with no answer.
            if (Boolean.parseBoolean(params.optString("CLONE_IF_EMPTY", null))) {
                CustomizationHandler.copyLayout(Long.parseLong(params.optString("CLONE_USER_ID", null)), userId);
            }
            LayoutBean layout = new LayoutBean(request);
            JSONObject layoutDataModel = layout.getLayout(userId, params.optString("layoutName", null));
            JSONObject layoutDetails = new JSONObject();
            layoutDetails.put("LAYOUT", layoutDataModel);
            // A layout model without LAYOUT_ID is answered as LAYOUT alone, with no tabs, loaded
            // tab or containers.
            if (layoutDataModel.has("LAYOUT_ID")) {
                Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
                Long tabId = getLoadedTab(params, layoutId);
                layoutDetails.put("LOADED_TAB", tabId);
                JSONArray tabs = layout.getOrderedJSONArray(layout.getTabs(layoutId, rb));
                if (adapter.isTabVsTemplateMappingNeeded()) {
                    setTemplateNames(tabs);
                }
                layoutDetails.put("TABS", tabs);
                // When getLoadedTab finds no tab, LHSDATA is left out of the answer.
                if (tabId != null) {
                    layoutDetails.put("LHSDATA", layout.getTabContainerDetails(tabId, rb, false, request));
                }
                // LAYOUT_ID and userId go into the shared params only at this point, so
                // postProcessLayout sees them but preProcessLayout did not.
                params.put("LAYOUT_ID", layoutId);
            }
            params.put("userId", userId);
            layoutParams.put("RESPONSE", layoutDetails);
            adapter.postProcessLayout(layoutParams);
            CommonUtil.setResponseJSON(response, layoutDetails.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Layout could not be loaded", e);
        }
        return null;
    }

    /**
     * The containers of the tab tabId (see {@link LayoutBean#getTabContainerDetails}).
     */
    public String loadContainers(HttpServletRequest request, HttpServletResponse response) {
        return loadContainers(request, response, false);
    }

    /**
     * The containers of the header of the tab tabId.
     */
    public String loadHeaderContainers(HttpServletRequest request, HttpServletResponse response) {
        return loadContainers(request, response, true);
    }

    /**
     * Shared by both public container loads: isHeader picks the authorisation hook here and the
     * kind of containers read below.
     */
    private String loadContainers(HttpServletRequest request, HttpServletResponse response, boolean isHeader) {
        try {
            JSONObject params = getParams(request);
            DefaultLayoutAdapterImpl adapter = LayoutUtil.getLayoutAdapter();
            boolean authorised = isHeader ? adapter.isLoadHeaderContainersAuthorised(params, request, response)
                    : adapter.isLoadContainersAuthorised(params, request, response);
            if (!authorised) {
                return null;
            }
            JSONObject containerParams = new JSONObject().put("params", params);
            adapter.preProcessContainers(containerParams);
            // A userId from the request or from the pre hook wins; the logged-in user is used only
            // when none is set.
            if (!params.has("userId")) {
                params.put("userId", UserHandler.getUserId());
            }
            // A missing or non-numeric tabId makes getLong throw, so the request is logged and
            // nothing is answered.
            JSONObject containers = new LayoutBean(request).getTabContainerDetails(params.getLong("tabId"), getBundle(params, request), isHeader, request);
            containerParams.put("RESPONSE", containers);
            adapter.postProcessContainers(containerParams);
            CommonUtil.setResponseJSON(response, containers.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Containers could not be loaded", e);
        }
        return null;
    }

    /**
     * The model of the component of the container containerId: the data of its module's
     * DATA_PROVIDER_CLASS, turned by its GENERATOR_CLASS (when there is one and data was found)
     * and passed to the adapter's processComponentData. The provider gets the request params
     * with componentId, COMP_ID and MODULE_ID of the component. IS_DATA_AVAILABLE tells whether
     * data was found; a container without component gets COMPONENT_ERROR_MESSAGE.
     */
    public String loadComponent(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = getParams(request);
            DefaultLayoutAdapterImpl adapter = LayoutUtil.getLayoutAdapter();
            if (!adapter.isLoadComponentAuthorised(params, request, response)) {
                return null;
            }
            JSONObject componentParams = new JSONObject().put("params", params);
            adapter.preProcessComponent(componentParams);
            ADSResourceBundle rb = getBundle(params, request);
            // The id is parsed from its string form, so a containerId sent either as a number or
            // as a string works.
            JSONObject containerComponent = new LayoutBean(request).getContainerComponent(Long.parseLong(params.get("containerId").toString()));
            JSONObject componentModel;
            // When the container has no row, or its component has no data provider, the bundle's
            // message is answered instead of data, and processComponentData is not called.
            if (containerComponent.length() == 0 || !containerComponent.has("DATA_PROVIDER_CLASS")) {
                componentModel = new JSONObject().put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.home.layout.container.component_no_comp_avail"));
            } else {
                // These ids go into the shared params before the provider is built, so both the
                // provider and the post hook see which component is being served.
                params.put("componentId", containerComponent.get("COMPONENT_ID"));
                params.put("COMP_ID", containerComponent.get("COMP_ID"));
                params.put("MODULE_ID", containerComponent.opt("MODULE_ID"));
                if (!params.has("userId")) {
                    params.put("userId", UserHandler.getUserId());
                }
                // The provider and generator classes are named by the container's component data
                // and built by reflection through their no-argument constructors. A bad class
                // name, or a class of the wrong type, throws and ends the load with no answer.
                ComponentDataProvider dataProvider = (ComponentDataProvider) Class.forName(containerComponent.getString("DATA_PROVIDER_CLASS")).newInstance();
                componentModel = dataProvider.getDataModel(request, params);
                boolean isDataAvailable = dataProvider.isDataAvailable();
                // The generator runs only when data was found; otherwise the provider's model is
                // answered as it is.
                if (isDataAvailable && containerComponent.has("GENERATOR_CLASS")) {
                    ComponentGenerator generator = (ComponentGenerator) Class.forName(containerComponent.getString("GENERATOR_CLASS")).newInstance();
                    componentModel = generator.generate(componentModel, rb);
                }
                // A null model from the provider or the generator becomes an empty object, so the
                // flag below can still be added.
                if (componentModel == null) {
                    componentModel = new JSONObject();
                }
                componentModel.put("IS_DATA_AVAILABLE", isDataAvailable);
                // The product sees the final model, flag included, before the post hook runs and
                // the answer is written.
                adapter.processComponentData(componentModel);
            }
            componentParams.put("RESPONSE", componentModel);
            adapter.postProcessComponent(componentParams);
            CommonUtil.setResponseJSON(response, componentModel.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Component could not be loaded", e);
        }
        return null;
    }

    /**
     * The options of the edit dialog of the widget in the container containerId.
     */
    public String getEditWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = getParams(request);
            // Unlike the loads, this calls no adapter hook; a missing containerId throws and is
            // only logged.
            JSONObject details = WidgetsHandler.getEditWidgetDetails(Long.parseLong(params.get("containerId").toString()), getBundle(params, request));
            CommonUtil.setResponseJSON(response, details.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Widget details could not be loaded", e);
        }
        return null;
    }

    protected JSONObject getParams(HttpServletRequest request) {
        String params = request.getParameter("params");
        // A missing or empty parameter gives an empty object; text that is not JSON throws, and
        // the caller's catch logs it.
        return params == null || params.isEmpty() ? new JSONObject() : new JSONObject(params);
    }

    protected Long getUserId(JSONObject params) {
        String userId = params.optString("userId", null);
        // An absent or empty userId means the logged-in user; a non-numeric one throws
        // NumberFormatException.
        return userId == null || userId.isEmpty() ? UserHandler.getUserId() : Long.valueOf(userId);
    }

    protected ADSResourceBundle getBundle(JSONObject params, HttpServletRequest request) {
        String locale = params.optString("locale", null);
        // A locale in params wins over the request's locale; EmbedDashboardAPI sets it to the
        // link's locale, for example.
        return locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
    }

    private Long getLoadedTab(JSONObject params, Long layoutId) {
        // tabId is tried before TAB_ID: with tabId 5 outside the layout and TAB_ID 7 inside it,
        // tab 7 is loaded. A missing or non-numeric value counts as 0 and is skipped.
        for (String key : new String[] {"tabId", "TAB_ID"}) {
            long tabId = params.optLong(key, 0);
            if (tabId != 0 && TabsHandler.isTabInLayout(tabId, layoutId)) {
                return tabId;
            }
        }
        // When neither id names a tab of this layout, the tab given by
        // TabsHandler.getTabIdWithLowestPriority is loaded.
        return TabsHandler.getTabIdWithLowestPriority(layoutId);
    }

    private void setTemplateNames(JSONArray tabs) throws Exception {
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject tab = tabs.getJSONObject(i);
            // Tabs without TEMPLATE_ID, or whose template row is not found, get no TEMPLATE_NAME.
            // Each other tab costs one query, and a failed query aborts the whole layout load.
            if (tab.has("TEMPLATE_ID")) {
                DataObject template = DBHandler.getPersistenceObject().get("ADSTabTemplates",
                        new Criteria(Column.getColumn("ADSTabTemplates", "ID"), tab.get("TEMPLATE_ID"), 0));
                if (!template.isEmpty()) {
                    tab.put("TEMPLATE_NAME", template.getFirstRow("ADSTabTemplates").get("NAME"));
                }
            }
        }
    }
}
