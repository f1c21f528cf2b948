/*
 * Turns a comma-separated list of object categories into tab descriptors for a filter component,
 * and stamps an object-type label onto query result rows. getComponentData reads
 * FILTER_COMPONENT.param.FILTER_CATEGORIES from the response and builds one seven-entry map per
 * recognised category through addToMap. It stores the list as FILTER_COMPONENT.data and then drops
 * the category string, editing the response in place. The table models call the static
 * processObjectType after their queries run, each passing its own type label and search table.
 */
package com.calvodex.itsf.common.filter.ad;

import com.calvodex.ads.fw.common.customcomponent.ComponentAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides default modifyQuery implementation and handles the json response for the ObjectFilter
 */
public class ObjectFilterHandler implements ComponentAdapter {

    /**
     * Used only by processObjectType, to report failures at SEVERE level.
     */
    private static final Logger LOGGER = Logger.getLogger(ObjectFilterHandler.class.getName());

    /**
     * Leaves the query untouched; neither argument is read.
     */
    public void modifyQuery(JSONObject reqJSON, Object reports) throws Exception {
    }

    /**
     * Throws JSONException if the response has no FILTER_COMPONENT object or that object has no
     * param object; both lookups happen before the response is changed.
     */
    public void getComponentData(JSONObject response) throws Exception {
        JSONObject filterComponent = response.getJSONObject("FILTER_COMPONENT");
        ArrayList tableDetails = new ArrayList();

        JSONObject param = filterComponent.getJSONObject("param");
        // optString yields an empty string when the key is absent, which splits into one empty
        // entry that matches no case, so data ends up as an empty list.
        String filterCategories = param.optString("FILTER_CATEGORIES");
        String[] objFilterTabs = filterCategories.split(",");

        // Entries are matched exactly as split, with no trimming or case folding, so "DC, Users"
        // gives "DC" and " Users" and adds only the DC tab. Unknown names are skipped silently,
        // repeated names add repeated maps, and output order follows input order.
        for (String tab : objFilterTabs) {
            switch (tab) {
                case "DC":
                    tableDetails.add(addToMap(ObjectFilterHandlerConstants.DC_TABLENAME, ObjectFilterHandlerConstants.DC_SEARCHTABLENAME,
                            ObjectFilterHandlerConstants.DC_TABNAME, ObjectFilterHandlerConstants.COMPUTERS_TITLE,
                            ObjectFilterHandlerConstants.SEARCHBY_NAME, ObjectFilterHandlerConstants.DC_MS_WS_CRITERIAID,
                            ObjectFilterHandlerConstants.DC_CRITERIATITLE));
                    break;
                case "MemberServers":
                    tableDetails.add(addToMap(ObjectFilterHandlerConstants.MS_TABLENAME, ObjectFilterHandlerConstants.MS_SEARCHTABLENAME,
                            ObjectFilterHandlerConstants.MS_TABNAME, ObjectFilterHandlerConstants.COMPUTERS_TITLE,
                            ObjectFilterHandlerConstants.SEARCHBY_NAME, ObjectFilterHandlerConstants.DC_MS_WS_CRITERIAID,
                            ObjectFilterHandlerConstants.MS_CRITERIATITLE));
                    break;
                case "WorkStations":
                    tableDetails.add(addToMap(ObjectFilterHandlerConstants.WS_TABLENAME, ObjectFilterHandlerConstants.WS_SEARCHTABLENAME,
                            ObjectFilterHandlerConstants.WS_TABNAME, ObjectFilterHandlerConstants.COMPUTERS_TITLE,
                            ObjectFilterHandlerConstants.SEARCHBY_NAME, ObjectFilterHandlerConstants.DC_MS_WS_CRITERIAID,
                            ObjectFilterHandlerConstants.WS_CRITERIATITLE));
                    break;
                case "Users":
                    tableDetails.add(addToMap(ObjectFilterHandlerConstants.USERS_TABLENAME, ObjectFilterHandlerConstants.USERS_SEARCHTABLENAME,
                            ObjectFilterHandlerConstants.USERS_TABNAME, ObjectFilterHandlerConstants.USERS_TITLE,
                            ObjectFilterHandlerConstants.SEARCHBY_NAME, ObjectFilterHandlerConstants.USERS_CRITERIAID,
                            ObjectFilterHandlerConstants.USERS_CRITERIATITLE));
                    break;
                // Both names yield the same groups descriptor, so "Groups,GroupBasedUsers" adds
                // two identical maps.
                case "Groups":
                case "GroupBasedUsers":
                    tableDetails.add(addToMap(ObjectFilterHandlerConstants.GROUPS_TABLENAME, ObjectFilterHandlerConstants.GROUPS_SEARCHTABLENAME,
                            ObjectFilterHandlerConstants.GROUPS_TABNAME, ObjectFilterHandlerConstants.GROUPS_TITLE,
                            ObjectFilterHandlerConstants.SEARCHBY_NAME, ObjectFilterHandlerConstants.GROUPS_CRITERIAID,
                            ObjectFilterHandlerConstants.GROUPS_CRITERIATITLE));
                    break;
                // As with the groups pair, both OU names map to one descriptor.
                case "OU":
                case "OUBasedUsers":
                    tableDetails.add(addToMap(ObjectFilterHandlerConstants.OU_TABLENAME, ObjectFilterHandlerConstants.OU_SEARCHTABLENAME,
                            ObjectFilterHandlerConstants.OU_TABNAME, ObjectFilterHandlerConstants.OU_TITLE,
                            ObjectFilterHandlerConstants.SEARCHBY_NAME, ObjectFilterHandlerConstants.OU_CRITERIAID,
                            ObjectFilterHandlerConstants.OU_CRITERIATITLE));
                    break;
                case "Computers":
                    tableDetails.add(addToMap(ObjectFilterHandlerConstants.COMPUTERS_TABLENAME, ObjectFilterHandlerConstants.COMPUTERS_SEARCHTABLENAME,
                            ObjectFilterHandlerConstants.COMPUTERS_TABNAME, ObjectFilterHandlerConstants.COMPUTERS_TITLE,
                            ObjectFilterHandlerConstants.SEARCHBY_NAME, ObjectFilterHandlerConstants.COMPUTERS_CRITERIAID,
                            ObjectFilterHandlerConstants.COMPUTERS_CRITERIATITLE));
                    break;
            }
        }
        filterComponent.put("data", tableDetails);
        // Removed only after the loop has read it; afterwards the response carries data but no
        // FILTER_CATEGORIES.
        param.remove("FILTER_CATEGORIES");
    }

    /**
     * Packs the seven values under fixed upper-case keys; a HashMap keeps no key order.
     */
    protected HashMap<String, String> addToMap(String tableName, String searchTableName, String tabName, String objectTitle,
                                               String searchBy, String criteriaId, String criteriTitle) {
        HashMap<String, String> map = new HashMap<>();
        map.put("TABLENAME", tableName);
        map.put("SEARCHTABLENAME", searchTableName);
        map.put("TABNAME", tabName);
        map.put("OBJECTTITLE", objectTitle);
        map.put("SEARCHBY", searchBy);
        map.put("CRITERIAID", criteriaId);
        map.put("CRITERIATITLE", criteriTitle);
        return map;
    }

    /**
     * Adds a key of the form tableName_OBJECTTYPE to every row in place, e.g. table
     * ELADomainGroupDetails with type Group sets ELADomainGroupDetails_OBJECTTYPE to Group. A null
     * array is left alone.
     */
    public static void processObjectType(JSONArray resultJSONArray, String type, String tableName) {
        try {
            if (resultJSONArray != null) {

                for (int i = 0; i < resultJSONArray.length(); i++) {
                    JSONObject currObj = resultJSONArray.getJSONObject(i);

                    currObj.put(tableName + "_" + ObjectFilterHandlerConstants.OBJECTTYPE_STRING, type);
                }
            }

        } catch (Exception e) {
            // Any failure, such as an element that is not a JSON object, is logged and swallowed;
            // rows before the failing one keep their new key and later rows get none.
            LOGGER.log(Level.SEVERE, "Exception Occured at processObjectType : " + e);
        }
    }
}
