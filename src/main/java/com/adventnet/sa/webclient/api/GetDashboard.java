/*
 * Answers dashboard requests either by writing JSON straight to the response or by preparing
 * request attributes for a named forward. loadContainers finds the first tab of the dashboard
 * layout. For Ember clients it writes that tab's containers as JSON. For other clients it sets up
 * a LayoutTag for the view. loadComponent works out the user, finds the component, runs its data
 * provider and generator (both named by class in the component record), and writes the result.
 * When it writes nothing it falls back to the parent class. getAllWidgets lists widgets for the
 * requested modules, together with the mapping-key cache that loadComponent fills. The class is
 * used as a lazily created singleton.
 */
package com.adventnet.sa.webclient.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.webclient.util.DashboardUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.Layout;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.taglib.LayoutTag;
import com.calvodex.ads.fw.util.ADSCache;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.license.ProductsAndComponents;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.webclient.ember.servlet.dashboard.ELAComponentGenerator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDashboard extends LayoutAPI {
	Logger                 out               = Logger.getLogger("ADSLogger");

	/**
	 * RBBNAME values whose data model is already in its final form: loadComponent skips the
	 * generator's generate call for these and sends the data model on as the component model.
	 */
	String[]               esLoadedGraphs    = new String[]
                                                 {"AllEventsOverview", "EventsCategoryOverview", "AllHourlyTrendOverview", "AlertCountOverview", "ImportantEventsOverview_All", "SecurityEventsOverview"};
	/**
	 * volatile is what makes the double-checked locking in getInstance publish a fully built
	 * object to other threads.
	 */
	private static volatile GetDashboard   instance          = null;
	/**
	 * Maps a non-numeric MAPPING_KEY to its resolved component ID, so each key is resolved only
	 * once. getAllWidgets also sends a copy of these entries to the client.
	 */
	public static final HashMap<String, Long> UVHCOMPONENTPATTERN_CACHE  = new HashMap<String, Long>();
	/**
	 * One generator instance per module ID, reused across requests. Components without a MODULE_ID
	 * all use key 0, so whichever generator is created first for 0 serves every one of them,
	 * whatever GENERATOR_CLASS they name.
	 */
	public static final ADSCache<Long, ELAComponentGenerator>          MODULE_BASED_DATAGENERATOR_CACHE = new ADSCache<Long, ELAComponentGenerator>();

	private GetDashboard()
	{
	}

	/**
	 * The first null check avoids locking once the instance exists. The second, inside the lock,
	 * stops two threads that both passed the first check from each creating one.
	 */
	public static GetDashboard getInstance()
	{
		if (instance == null) {
			synchronized (GetDashboard.class) {
				if (instance == null) {
					instance = new GetDashboard();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns "lhsContainers", or "lhsContainersflat" for a flat layout, as the forward name.
	 * Returns null when it has written the Ember JSON itself. Any exception is printed and the
	 * current forward name is still returned.
	 */
	public String loadContainers(HttpServletRequest request, HttpServletResponse response) {

		String frwd = "lhsContainers";
		try {
			LayoutTag layoutTag = new LayoutTag();
			JSONObject params = new JSONObject(request.getParameter("params"));
			Layout layout = new Layout();
			LayoutBean layoutBean = new LayoutBean();
			JSONObject layoutDetails = layout.getDataModel(null, "log360ElaDashboard");
			Long layoutId = layoutDetails.getLong("LAYOUT_ID");

			// A locale in params picks the bundle; otherwise the bundle follows the request's
			// locale.
			ADSResourceBundle rb = params.has("locale") ?
					I18N.getInstance().getBundle(I18NUtil.getLocale(params.optString("locale", null))) :
						I18N.getInstance().getBundle(request);

					// Uses the first tab after ordering. Its TAB_ID is put into params, but the
					// non-Ember path later replaces it with 1.
					JSONObject tab = layoutBean.getOrderedJSONArray(layoutBean.getTabs(layoutId,rb)).getJSONObject(0);
					params.put("layoutId", layoutId);
					params.put("tabId", tab.get("TAB_ID"));
					params.put("layoutTagId", layoutTag.getUniqueLayoutTagId());

					if(params.has("isEmber") && params.getBoolean("isEmber")) {
						// Each DATA entry is an array of containers. Every container gets an empty
						// MENUS array and IS_CUSTOMIZABLE false. A failing entry is printed and
						// skipped, so the other entries are still written.
						JSONObject adsLHSContainers = layoutBean.getTabContainerDetails(tab.getLong("TAB_ID"),rb,false,request);
						JSONArray lhsContainersData = adsLHSContainers.getJSONArray("DATA");
						for(int i=0; i<lhsContainersData.length(); i++) {
							try {
								JSONArray containers = lhsContainersData.getJSONArray(i);
								for(int j=0; j<containers.length(); j++) {
									JSONObject containerData = containers.getJSONObject(j);
									containerData.put("MENUS", new JSONArray());
									containerData.put("IS_CUSTOMIZABLE" , false);
								}
							}catch(Exception e) {
								e.printStackTrace();							}
						}
						response.getWriter().write(adsLHSContainers.toString());
						// Null tells the caller the response body has already been written, so no
						// forward follows.
						return null;
					}
					else {
						params.put("tabId", 1L);
					}


					// has() is checked first, so optString returns the stored value rather than
					// its null default.
					if (params.has("layoutType") && params.optString("layoutType",null).equals("flat")) {
						frwd = frwd + "flat";
						params.put("layoutType", "flat");
						layoutTag.setLayoutType("flat");
					}
					request.setCharacterEncoding("UTF-8");
					layoutTag.setContainerMenusSrc("/WEB-INF/jsp/Menu.jsp");
					layoutTag.loadConfiguration();
					layoutTag.setResourceBundleBaseName(
							"resources/MessageResources");
					request.setAttribute("FORCE_LOAD_CONFIGURATION", "false");
					layoutTag.setParams(params);
					request.setAttribute("layoutTag", layoutTag);
					response.setContentType("text/html;charset=UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return frwd;
	}

	@Override
	public String loadComponent(HttpServletRequest request, HttpServletResponse response) {
		String forward = "unavailable";
		try {

			JSONObject responseobj = new JSONObject();
			JSONObject params = new JSONObject(request.getParameter("params"));

			String userName = request.getParameter("userName");
			String domainName = request.getParameter("domainName");
			String domainFlatName = request.getParameter("domainFlatName");
			String isProductUser = request.getParameter("isProductUser");
			long userId;

			// On a distributed server, for a matching product name (case-insensitive), a user who
			// is not a known technician gets the ID from ClientRequestHandler. Every other case
			// looks the user up through CommonUtil.getUserId.
			if(request.getParameter("PRODUCT_NAME").equalsIgnoreCase(ProductsAndComponents.LOG360.getProductName())) {
				if(ServerDetailsBean.getInstance().isDistributedServer()) {
					if(!TechnicianUtil.isTechnicianExists(userName, domainName)) {
						ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
						userId = clientRequestHandler.getUserID();
					}
					else {
						userId = CommonUtil.getUserId(userName, domainName, domainFlatName, isProductUser);
					}
				}
				else {
					userId = CommonUtil.getUserId(userName, domainName, domainFlatName, isProductUser);
				}
			}else {
				userId = CommonUtil.getUserId(userName, domainName, domainFlatName, isProductUser);
			}
			// The same ID is stored in the session and later copied into params as USER_ID for the
			// data provider.
			request.getSession().setAttribute("USER_ID", userId);
			ADSResourceBundle rb = params.has("locale") ?
					I18N.getInstance().getBundle(I18NUtil.getLocale(params.optString("locale"))) :
						I18N.getInstance().getBundle(request);

					if(params.has("isEmber") && params.getBoolean("isEmber")) {
						boolean isFwDashboardRequest = params.optBoolean("isFwDashboardRequest" , Boolean.FALSE);
						JSONObject containerComponent = null;
						// MAPPING_KEY is either a numeric component ID (for example "42" parses to
						// 42) or a key. A key is resolved through the framework's mapped value
						// once and then served from UVHCOMPONENTPATTERN_CACHE.
						if(isFwDashboardRequest) {
							DashboardUtils.setInRequest(params);
							String mappingKey = params.optString("MAPPING_KEY");
							Long componentId;
							try {
								componentId = Long.parseLong(mappingKey);
							}catch(NumberFormatException e) {
								componentId = UVHCOMPONENTPATTERN_CACHE.get(mappingKey);
								if(componentId == null) {
									componentId = Long.valueOf(com.calvodex.ads.fw.common.util.CommonUtil.getMappedValueFromMappingKey(mappingKey));
									UVHCOMPONENTPATTERN_CACHE.put(mappingKey, componentId);
								}
							}
							containerComponent = new LayoutBean(request).getComponentDetails(componentId);
							params.put("containerId", params.getJSONObject("containerDataModel").get("CONTAINER_ID"));
						}else {
							// Ordinary Ember requests name a container instead; its component is
							// looked up by the parsed containerId.
							Long conId = Long.parseLong(params.optString("containerId"));
							containerComponent = new LayoutBean(request).getContainerComponent(conId);
						}
						// An empty component object means nothing is configured for the container,
						// so the code falls through to the parent handler.
						if(containerComponent.length() != 0) {
							Long moduleID = 0l;
							String dataProvider = containerComponent.optString("DATA_PROVIDER_CLASS");
							if(containerComponent.has("COMPONENT_ID")){
								params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
								params.put("COMP_ID", containerComponent.getLong("COMP_ID"));
							}
							if(containerComponent.has("MODULE_ID")) {
								moduleID = containerComponent.getLong("MODULE_ID");
								params.put("MODULE_ID", moduleID);
							}
							params.put("USER_ID", userId);
							// The provider is created by reflection on every request, so the named
							// class needs an accessible no-argument constructor.
							Class classToInvoke = Class.forName(dataProvider);
							ComponentDataProvider componentDataProvider = (ComponentDataProvider) classToInvoke.newInstance();
							// Framework requests send epoch milliseconds; optLong yields 0 for a
							// missing value. Both the raw millis and strings formatted in the
							// server's default time zone go into DATE, marked as a custom range.
							if(isFwDashboardRequest) {
								JSONObject dateObject = new JSONObject();
								Long startTimeinMillis = params.optLong("startDate");
								Long endTimeInMillis = params.optLong("endDate");
								dateObject.put("startTime", startTimeinMillis);
								dateObject.put("endTime", endTimeInMillis);
								dateObject.put("DateTimeFilter", 0);
								dateObject.put("CALENDAR_LABEL","CUSTOM_RANGE");
								DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(startTimeinMillis);
								dateObject.put("startDate",formatter.format(calendar.getTime()));
								calendar.clear();
								calendar.setTimeInMillis(endTimeInMillis);
								dateObject.put("endDate",formatter.format(calendar.getTime()));
								params.put("DATE", dateObject);
							}
							else {
								// Other requests pass date strings. DATE is set only when both are
								// non-empty; otherwise the default range further down applies.
								JSONObject date = new JSONObject();
								String startDate = params.optString("startDate");
								String endDate = params.optString("endDate");
								if(!startDate.isEmpty() && !endDate.isEmpty()) {
									date.put("startDate", startDate);
									date.put("endDate", endDate);
									params.put("DATE", date);
								}
							}
							JSONObject dataModel = componentDataProvider.getDataModel(request, params);
							// If the provider reports no data, nothing is written and the parent
							// handler answers.
							if(componentDataProvider.isDataAvailable()) {
								if(containerComponent.has("GENERATOR_CLASS")) {
									String generator = containerComponent.optString("GENERATOR_CLASS");
									classToInvoke = Class.forName(generator);
									// The generator is looked up by module ID, not by class name,
									// so the first instance stored for a module is reused.
									ELAComponentGenerator componentGenerator = MODULE_BASED_DATAGENERATOR_CACHE.get(moduleID);
									if(componentGenerator == null) {
										componentGenerator = (ELAComponentGenerator) classToInvoke.newInstance();
										MODULE_BASED_DATAGENERATOR_CACHE.put(moduleID, componentGenerator);
									}
									// Framework requests get only the RAW_DATA part of
									// generateRawData's result, wrapped in a new object.
									if(isFwDashboardRequest) {
										JSONObject componentModel = componentGenerator.generateRawData(dataModel);
										response.getWriter().write(new JSONObject().put("RAW_DATA", componentModel.getJSONObject("RAW_DATA")).toString());
										return null;
									}
									JSONObject componentModel = null;
									if(!Arrays.asList(esLoadedGraphs).contains(dataModel.optString("RBBNAME", null))) {
										componentModel = componentGenerator.generate(dataModel, new ADSResourceBundle[] {rb});
									}
									else {
										componentModel = dataModel;
									}
									// Without DATE the range runs from local midnight today up to
									// now. With DATE both strings are parsed as yyyy-MM-dd
									// HH:mm:ss; a missing or malformed string makes parse throw
									// into the outer catch.
									JSONObject date = params.optJSONObject("DATE");
									if (date == null) {
										Calendar calendar = Calendar.getInstance();
										componentModel.put("endtime", calendar.getTimeInMillis());
										calendar.set(Calendar.HOUR_OF_DAY, 0);
										calendar.set(Calendar.MINUTE, 0);
										calendar.set(Calendar.SECOND, 0);
										calendar.set(Calendar.MILLISECOND, 0);
										componentModel.put("starttime", calendar.getTimeInMillis());
									}else {
										String startDate = date.optString("startDate",null);
										String endDate = date.optString("endDate",null);
										SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										Date startdate = format.parse(startDate);
										Long fromtime = startdate.getTime();
										Date enddate = format.parse(endDate);
										Long toTime = enddate.getTime();
										componentModel.put("starttime", fromtime);
										componentModel.put("endtime", toTime);
									}
									if(isFwDashboardRequest) {
										if(componentModel.has("RAW_DATA") && componentModel.getJSONObject("RAW_DATA").isEmpty()) {
											componentModel.remove("RAW_DATA");
											componentModel.put("ERROR_CODE", "00000007");
										}
										response.getWriter().write(componentModel.toString());
										return null;
									}
									// Ember dashboard requests get the component model wrapped by
									// DashboardUtil together with the resource bundle.
									responseobj = DashboardUtil.getresponseforLog360(request, componentModel, rb);
									response.getWriter().write(responseobj.toString());
									return null;
								}
								else {
									// A component with no GENERATOR_CLASS gets a
									// "service-unavailable" payload carrying the localized
									// no-component message.
									JSONObject data = new JSONObject();
									data.put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.home.layout.container.component_no_comp_avail"));
									data.put("PRODUCT_NAME", "Manage Engine Eventlog Analyzer");
									responseobj.put("NAME", "service-unavailable");
									responseobj.put("DATA", data);
									responseobj.put("IS_CUSTOM", true);
									response.getWriter().write(responseobj.toString());
									return null;
								}

							}
						}

					}
		}catch (Exception e) {
			// The exact message "No such host found" becomes an ERROR_CODE 00000004 response. If
			// getMessage is null, equals throws and the inner catch prints the original exception
			// instead. All other exceptions are logged and handed to the parent handler.
			try {
				if (e.getMessage().equals("No such host found")) {
					JSONObject responseData = new JSONObject();
					responseData.put("ERROR_CODE", "00000004");
					response.getWriter().write(responseData.toString());
					return null;

				}
			}
			catch (Exception exp) {
				e.printStackTrace();
			}
			out.log(Level.INFO, "", e);
		}
		return super.loadComponent(request, response);
	}

	/**
	 * Maps REQUIRED_MODULES keys to module names and fetches widgets whose module NAME matches one
	 * of them. LHS_COMPONENTS is enriched in place with graph properties and durations. Always
	 * returns null; on an exception it logs and writes no body.
	 */
	public String getAllWidgets(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray allowedModuleKeys = (JSONArray) new JSONObject(request.getParameter("params")).get("REQUIRED_MODULES");
			Criteria customizableCriteria = new Criteria(Column.getColumn("ADSLayoutModules", "NAME"), DashboardUtils.getEquivalentModuleNames(allowedModuleKeys).toArray(),
					8);
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
			JSONObject widgetResponse = WidgetOptions.getWidgetsBasedOnCriteria(customizableCriteria, resourceBundle);
			JSONObject lhsComponents = (JSONObject) widgetResponse.get("LHS_COMPONENTS");
			DashboardUtils.setGraphPropertiesForPinnedWidgets(lhsComponents);
			DashboardUtils.setDurationsForWidgets(lhsComponents);
			JSONObject responseObject = new JSONObject();
			responseObject.put("LHS_COMPONENTS", lhsComponents);
			// Sends the component IDs resolved so far for mapping keys, so the client can see
			// those key-to-ID mappings.
			responseObject.put("UVHCOMPONENT_CACHE", new JSONObject(UVHCOMPONENTPATTERN_CACHE));
			response.getWriter().write(responseObject.toString());
		} catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return null;
	}
}
