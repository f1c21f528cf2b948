/*
 * Builds the settings-menu tree used by global search from a settings DataObject and an optional
 * product-supplied SettingsAdapter. getSettingsDataForGlobalSearch walks group actions (SUBTAB),
 * their categories (CATEGORY) and the setting actions under each category (CHILDMENU), reading
 * extra options from ITSSettingsAdditionalData rows. formatSettingsChildForGlobalSearch filters
 * each setting by handler visibility and adapter access. formatSubSettingsChildForGlobalSearch
 * then appends linked resources and deeper descendants into the same flat list. Each menu entry
 * carries a comma-joined SEARCH_TAG of its ancestors' display names. All access checks go through
 * the one adapter resolved at class load, so with no adapter no setting entry is produced.
 */
package com.calvodex.itsf.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.settings.SettingsAdapter;
import com.calvodex.itsf.common.settings.SettingsHandler;
import com.calvodex.itsf.common.settings.handlers.SettingsDataHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsUtil {
	private static final Logger LOGGER = Logger.getLogger(SettingsUtil.class.getName());
    /**
     * Resolved once in the static block; stays null when no implementation class is configured or
     * loading fails, and every use below checks for that or is reached only after such a check.
     */
    private static final SettingsAdapter SETTINGS_ADAPTER;

    static {
        SettingsAdapter settingsAdapter = null;
        try {
        	// The implementation class name comes from configuration, and the reflection handler
        	// loads it only if it implements SettingsAdapter.
        	String cls = ObjectFactory.getImplClass("ITSF_SETTINGS_IMPL_CLASS"); 
            WhitelistedReflectionHandler handler = new WhitelistedReflectionHandler();
            HashSet<String> allowedInterfaces = new HashSet<String>() { {
                add("com.calvodex.itsf.common.settings.SettingsAdapter");
                } };
            // An empty class name means no adapter, so the field stays null without any reflection
            // attempt.
            if(!"".equals(cls))
            {
            	settingsAdapter = (SettingsAdapter)handler.forName(null, allowedInterfaces, cls).newInstance();
            }
        } catch (Exception e) {
            // Loading errors are only logged, so a bad configuration leaves the adapter null
            // instead of failing class initialisation.
            LOGGER.log(Level.INFO, "Exception while getting settings adapter : ", e);
        } finally {
            // Assigned in finally so the static final field gets exactly one value on every path,
            // including the exception path.
            SETTINGS_ADAPTER = settingsAdapter;
        }
    }

    /**
     * Starts from the default settings query and lets the adapter change it; the adapter's return
     * value is not used, so only changes it makes to the passed query object take effect.
     */
    public static SelectQuery globalSearchSettingsQuery(SelectQuery selectQuery) {
        selectQuery = SettingsHandler.getDefaultSettingsQuery(selectQuery);
        if (SETTINGS_ADAPTER != null) {
            SETTINGS_ADAPTER.getModifiedSettingsQuery(selectQuery);
        }
        return selectQuery;
    }
	
    public static JSONArray getSettingsDataForGlobalSearch(ClientRequestHandler clientRequestHandler, DataObject settingsDo) throws Exception {
        JSONArray resultArray = new JSONArray();
        Long userId = clientRequestHandler.getUserID();
        ADSResourceBundle bundle = I18N.getInstance().getBundle(clientRequestHandler.getRequest());
        if (SETTINGS_ADAPTER != null) {
            // The adapter is initialised for the requesting user before any of the per-action
            // access checks made further down.
            SETTINGS_ADAPTER.initializeConfigurations(userId);
        }
        // Group rows are the ADSActions rows linked to the ADSActionTypes row whose TYPE_NAME is
        // SETTINGS_GROUP; each becomes one SUBTAB entry.
        Iterator it = settingsDo.getRows("ADSActions", settingsDo.getRow("ADSActionTypes",new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "SETTINGS_GROUP", 0)));
        while (it.hasNext()) {
            Row row = (Row) it.next();
            String actionName = (String) row.get("ACTION_NAME");
            JSONObject subTabGlobalSearch = new JSONObject();
            String subTabName = bundle.getString((String) row.get("DISPLAY_NAME"));
            Iterator addSettingsDataIterator = settingsDo.getRows("ITSSettingsAdditionalData", row);
            // Defaults to false; if several HAS_NO_CATEGORY rows exist, the last one read decides.
            Boolean hasNoCategory = Boolean.FALSE;
            while(addSettingsDataIterator.hasNext()) {
                Row addSettingsRow = (Row) addSettingsDataIterator.next();
                if(((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("HAS_NO_CATEGORY")) {
                    hasNoCategory = Boolean.valueOf(((String) addSettingsRow.get("CONF_VALUE")));
                }
            }
                subTabGlobalSearch.put("DISPLAYNAME", subTabName);
                JSONArray categoryArray = new JSONArray();
                // A group without categories gets one category object built from the adapter's
                // name lookup, and its settings are looked up directly under the group row.
                if (hasNoCategory) {
                    JSONObject categoryGlobalSearch = new JSONObject();
                    JSONObject getSettingsCategoryNames = SETTINGS_ADAPTER.getSettingsCategoryName(actionName, bundle);
                    String settingsCategoryDisplayName = (String) getSettingsCategoryNames.get("DISPLAY_NAME");
                    categoryGlobalSearch.put("DISPLAYNAME", settingsCategoryDisplayName);
                    categoryGlobalSearch.put("TYPE", "CATEGORY");
                    categoryGlobalSearch.put("NAME",getSettingsCategoryNames.get("NAME"));
                    String searchTag = subTabName + "," + settingsCategoryDisplayName;
                    categoryGlobalSearch.put("LIST", formatSettingsChildForGlobalSearch(clientRequestHandler, settingsDo, row,searchTag));
                    categoryArray.put(categoryGlobalSearch);
                } else {
                    // Categories are child actions of the group whose action type is
                    // SETTINGS_CATEGORY; the type id is looked up in the same DataObject.
                    Iterator categoriesItr = settingsDo.getRows("ADSActions", new
                            Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), row.get("ACTION_ID"), 0)
                            .and(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), settingsDo.getValue("ADSActionTypes", "TYPE_ID", new
                                    Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "SETTINGS_CATEGORY", 0)), 0)));
                    while (categoriesItr.hasNext()) {
                        Row categoryRow = (Row) categoriesItr.next();
                        String categoryActionName = (String) categoryRow.get("ACTION_NAME");
                        String settingsCategoryName = "";
                        // A DISPLAY_NAME option, localised through the bundle, overrides the
                        // category row's own DISPLAY_NAME, which is used below when no option
                        // replaced the initial value.
                        Iterator addSettingsCategoryIterator = settingsDo.getRows("ITSSettingsAdditionalData", categoryRow);
                        while(addSettingsCategoryIterator.hasNext()) {
                            Row addSettingsRow = (Row) addSettingsCategoryIterator.next();
                            if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("DISPLAY_NAME")) {
                                settingsCategoryName = bundle.getString((String) addSettingsRow.get("CONF_VALUE"));
                            }
                        }
                        JSONObject categoryGlobalSearch = new JSONObject();
                        if(settingsCategoryName == "") {
                            settingsCategoryName = bundle.getString((String) categoryRow.get("DISPLAY_NAME"));
                        }
                        categoryGlobalSearch.put("DISPLAYNAME", settingsCategoryName);
                    	categoryGlobalSearch.put("TYPE", "CATEGORY");
                    	categoryGlobalSearch.put("NAME", categoryActionName);
                    	// Tags join display names with commas, for example subtab "General" and
                    	// category "Email" give "General,Email".
                    	String searchTag = subTabName + "," + settingsCategoryName;
                        categoryGlobalSearch.put("LIST", formatSettingsChildForGlobalSearch(clientRequestHandler, settingsDo, categoryRow,searchTag));
                        categoryArray.put(categoryGlobalSearch);
                    }
                }
                // Each SUBTAB holds its CATEGORY list, and each CATEGORY holds the flat CHILDMENU
                // list returned by formatSettingsChildForGlobalSearch.
                subTabGlobalSearch.put("LIST", categoryArray);
                subTabGlobalSearch.put("TYPE", "SUBTAB");
                subTabGlobalSearch.put("NAME", actionName);
                resultArray.put(subTabGlobalSearch);
        }
        return resultArray;
    }

    /**
     * Returns the CHILDMENU entries for the SETTINGS_ACTION children of parentActionRow, followed
     * in order by the resource and descendant entries that formatSubSettingsChildForGlobalSearch
     * adds for each visible child.
     */
    private static JSONArray formatSettingsChildForGlobalSearch(ClientRequestHandler clientRequestHandler, DataObject settingsDo, Row parentActionRow,String searchTag) throws Exception {
        JSONArray resultArray = new JSONArray();
        ADSResourceBundle bundle = I18N.getInstance().getBundle(clientRequestHandler.getRequest());
        Iterator settingItr = settingsDo.getRows("ADSActions",new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionRow.get("ACTION_ID"), 0).and(new
                Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), settingsDo.getValue("ADSActionTypes", "TYPE_ID", new
                Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "SETTINGS_ACTION", 0)), 0)));
        while (settingItr.hasNext()) {
            Row row = (Row) settingItr.next();
            String childActionName= (String) row.get("ACTION_NAME");
            JSONObject childGlobalSearch = new JSONObject();
            Iterator addSettingsDataIterator = settingsDo.getRows("ITSSettingsAdditionalData", row);
            String settingHandlerClassName = null;
            String settingHandlerClassParams = null;
            String settingsName = null;
            String globalSearchSettingsName = null;
            SettingsDataHandler settingsDataHandler = null;
            // True only when the action has at least one additional-data row; such actions get
            // their own entry, others contribute only their sub-resources and descendants.
            Boolean isGsChild = Boolean.FALSE;
            while (addSettingsDataIterator.hasNext()) {
                isGsChild = Boolean.TRUE;
                Row addSettingsRow = (Row) addSettingsDataIterator.next();
                // Option names are matched case-insensitively; a later row with the same name
                // overwrites an earlier one.
                if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("HANDLER_CLASS")) {
                    settingHandlerClassName = (String) addSettingsRow.get("CONF_VALUE");
                } else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("HANDLER_CLASS_PARAMS")) {
                    settingHandlerClassParams = (String) addSettingsRow.get("CONF_VALUE");
                } else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("GLOBAL_SEARCH_DISPLAY_NAME")) {
                    globalSearchSettingsName = bundle.getString((String) addSettingsRow.get("CONF_VALUE"));
                } else if (((String) addSettingsRow.get("CONF_NAME")).equalsIgnoreCase("DISPLAY_NAME")) {
                    settingsName = bundle.getString((String) addSettingsRow.get("CONF_VALUE"));
                }
            }
            if(settingHandlerClassName != null) {
                settingsDataHandler = (SettingsDataHandler) SettingsHandler.getHandlerClass(settingHandlerClassName);
            }
            // Without an adapter this is false, so no child and none of its sub-resources is
            // listed.
            Boolean isActionAccessible = SETTINGS_ADAPTER != null && SETTINGS_ADAPTER.checkIfSettingsActionAccessible(settingsDo, row);
            // The handler decides visibility from its parameters and the request; a null handler
            // is passed when no HANDLER_CLASS option exists.
            if (SettingsHandler.checkIfVisible(settingsDataHandler,settingHandlerClassParams, clientRequestHandler.getRequest()) && isActionAccessible) {
                if(isGsChild) {
                    if (settingsName == null) {
                        settingsName = bundle.getString((String) row.get("DISPLAY_NAME"));
                    }
                    String actionURL = (String) row.get("ACTION_URL");
                    // Display name precedence: GLOBAL_SEARCH_DISPLAY_NAME option, then
                    // DISPLAY_NAME option, then the action row's DISPLAY_NAME.
                    if (globalSearchSettingsName != null) {
                        childGlobalSearch.put("DISPLAYNAME", globalSearchSettingsName);
                    } else {
                        childGlobalSearch.put("DISPLAYNAME", settingsName);
                    }
                    childGlobalSearch.put("LINKTO", actionURL);
                    // A URL containing a query string such as "a?b=1" is marked OPEN_NEW; one
                    // without "?" is OPEN_SAME.
                    childGlobalSearch.put("URL_TYPE", actionURL.contains("?") ? "OPEN_NEW" : "OPEN_SAME");
                    childGlobalSearch.put("TYPE", "CHILDMENU");
                    childGlobalSearch.put("SEARCH_TAG",searchTag);
                    childGlobalSearch.put("NAME",childActionName);
                    resultArray.put(childGlobalSearch);
                    // Sub-entries of a listed child get the child's display name appended to their
                    // tag.
                    formatSubSettingsChildForGlobalSearch(resultArray, settingsDo, row, bundle,searchTag,(String) childGlobalSearch.get("DISPLAYNAME"));
                } else {
                    // Unlisted children still expose their sub-resources, tagged only with subtab
                    // and category.
                    formatSubSettingsChildForGlobalSearch(resultArray, settingsDo, row, bundle,searchTag,null);
                }
            }
        }
        return resultArray;
    }

    /**
     * Appends, into the caller's array, an entry for each accessible search resource linked to
     * settingsRow, then recurses into every child action of settingsRow, so the output stays flat
     * however deep the action tree goes.
     */
    private static void formatSubSettingsChildForGlobalSearch(JSONArray resultArray, DataObject settingsDo, Row settingsRow, ADSResourceBundle bundle,String searchTag,String childDisplayName) throws Exception {
        Iterator actionVsResource = settingsDo.getRows("ADSActionVsEmberResource", settingsRow);
        while (actionVsResource.hasNext()) {
            Row actionVsResourceRow = (Row) actionVsResource.next();
            Row resourcesRow = settingsDo.getRow("ADSEmberResource", actionVsResourceRow);
            // Access is checked on the action-to-resource mapping row; a null adapter gives false.
            Boolean isActionAccessible = SETTINGS_ADAPTER != null && SETTINGS_ADAPTER.checkIfSettingsActionAccessible(settingsDo, actionVsResourceRow);
            Iterator gsResourcesItr = settingsDo.getRows("ADSSearchEmberResource", resourcesRow);
            // The access flag is part of the loop condition, so an inaccessible mapping skips all
            // its search resources; this also ensures the adapter is non-null inside the loop.
            while (gsResourcesItr.hasNext() && isActionAccessible) {
                Row gsResourcesRow = (Row) gsResourcesItr.next();
                if (SETTINGS_ADAPTER.checkIfSubSettingsAccessibleForGlobalSearch((String) gsResourcesRow.get("RESOURCE_NAME"))) {
                    JSONObject childGlobalSearch = new JSONObject();
                    childGlobalSearch.put("DISPLAYNAME", bundle.getString((String) gsResourcesRow.get("DISPLAY_NAME")));
                    // LINKTO is the linked ember resource's name, while NAME is the search
                    // resource's own RESOURCE_NAME.
                    childGlobalSearch.put("LINKTO", resourcesRow.get("RESOURCE_NAME"));
                    childGlobalSearch.put("TYPE", "CHILDMENU");
                    if(childDisplayName != null) {
                        // For example tag "General,Email" with child "Mail Server" becomes
                        // "General,Email,Mail Server".
                        childGlobalSearch.put("SEARCH_TAG", searchTag+","+childDisplayName);
                    } else {
                        childGlobalSearch.put("SEARCH_TAG", searchTag);
                    }
                    childGlobalSearch.put("NAME", gsResourcesRow.get("RESOURCE_NAME"));
                    resultArray.put(childGlobalSearch);
                }
            }
        }
        // Children are taken regardless of action type, and each level reuses the same tag and
        // child display name.
        Iterator subSettingsItr = settingsDo.getRows("ADSActions", new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), settingsRow.get("ACTION_ID"), 0));
        while (subSettingsItr.hasNext()) {
            Row subSettingsRow = (Row) subSettingsItr.next();
            formatSubSettingsChildForGlobalSearch(resultArray, settingsDo, subSettingsRow, bundle,searchTag,childDisplayName);
        }
    }
}
