/*
 * Builds the JSON for an "ads-table-field-dropdown" component, whose menu can hold a search entry,
 * a go-to-incident-workbench entry and entries supplied by the caller. Every getComponentData
 * overload only fills in defaults and delegates, in the end, to the 17-argument version. The
 * defaults are FALSE flags, null layout options and the analysis-type-vs-fields DataObject fetched
 * from AnalysisDBDataHandler. That version looks up the field's analysis type in the DataObject,
 * fills PARAMS and calls getDropdownContent to build the menu. isFieldDropdownNeeded asks the
 * handler whether a field has an analysis, and getCustomExpression wraps component data with
 * search and tooltip settings.
 */
package com.calvodex.itsf.common.incident.workbench.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalysisFieldDropdownUtil {
	
	private static final Logger LOGGER = Logger.getLogger(AnalysisFieldDropdownUtil.class.getName());
	
	/**
	 * Pass-through to the handler, so callers can fetch the DataObject once and reuse it with the
	 * DataObject overloads across several fields.
	 */
	public static DataObject getAnalysisTypeVsFieldsDO() {
		return AnalysisDBDataHandler.getAnalysisTypeVsFieldsDO();
	}
	
	/**
	 * Fetches the DataObject on every call; the two-argument overload accepts one that was already
	 * fetched.
	 */
	public static boolean isFieldDropdownNeeded(String fieldName) {
		return isFieldDropdownNeeded(fieldName, AnalysisDBDataHandler.getAnalysisTypeVsFieldsDO());
	}
	
	/**
	 * Returns false when either argument is null or when the handler check throws; the exception
	 * is logged, not rethrown.
	 */
	public static boolean isFieldDropdownNeeded(String fieldName, DataObject dO) {
		
		boolean result = Boolean.FALSE;
		
		if(fieldName != null && dO != null) {
			
			try {
				result = AnalysisDBDataHandler.checkAnalysisAvailable(fieldName, dO);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while checking Incident Workbench Field dropdown: ", e);
			}
		}
		
		return result;
	}
	
	/**
	 * Same as the three-argument version but never adds TOOLTIP_TRUNCATE.
	 */
	public static JSONObject getCustomExpression(JSONObject componentData , Boolean isSearchNeeded) {
		return getCustomExpression(componentData, isSearchNeeded, null);
	}
	
	/**
	 * Returns null when componentData is null. Otherwise it returns an object with COMPONENT, plus
	 * SEARCH {IS_SEARCHABLE: true} when isSearchNeeded is true and TOOLTIP_TRUNCATE when a limit
	 * is given. isSearchNeeded is unboxed, so a null value throws inside the try, and the caught
	 * result holds only COMPONENT.
	 */
	public static JSONObject getCustomExpression(JSONObject componentData , Boolean isSearchNeeded, Integer tooltipTruncateLimit) {

		JSONObject customExpression = null;
		
		if(componentData != null) {
		
			try {
				customExpression = new JSONObject();
				customExpression.put("COMPONENT", componentData);
				
				if(isSearchNeeded) {
					JSONObject temp = new JSONObject();
					temp.put("IS_SEARCHABLE", Boolean.TRUE);
					customExpression.put("SEARCH", temp);
				}
				
				if(tooltipTruncateLimit != null) {
					customExpression.put("TOOLTIP_TRUNCATE", tooltipTruncateLimit);
				}
				
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while getting Incident Workbench Field dropdown data: ", e);
			}
		}
		
		return customExpression;
	}
	
	/**
	 * Defaults useCommonCallBackAction to false.
	 */
	public static JSONObject getComponentData(String fieldName, String fieldValue, Boolean isCompareNeeded, String container, String ttContainer, JSONArray addDropdownContents) {
		return getComponentData(fieldName, fieldValue, isCompareNeeded, container, ttContainer, addDropdownContents, Boolean.FALSE);
	}
	
	/**
	 * Fetches the analysis-type DataObject from the handler on each call.
	 */
	public static JSONObject getComponentData(String fieldName, String fieldValue, Boolean isCompareNeeded, String container, String ttContainer, JSONArray addDropdownContents, Boolean useCommonCallBackAction) {
		return getComponentData(fieldName, fieldValue, isCompareNeeded, container, ttContainer, addDropdownContents, AnalysisDBDataHandler.getAnalysisTypeVsFieldsDO(), useCommonCallBackAction);
	}
	
        /**
         * Passes container and ttContainer through and sets isHighlighted and isSearchNeeded to
         * false. It sets the left and scroll adjustments, scroll container, column and search
         * values to null.
         */
        public static JSONObject getComponentData(String fieldName, String fieldValue, Boolean isCompareNeeded, String container, String ttContainer, JSONArray addDropdownContents, DataObject dO, Boolean useCommonCallBackAction) {
            return getComponentData(fieldName, fieldValue, isCompareNeeded, Boolean.FALSE, container, null, null, null, null, null, ttContainer, Boolean.FALSE, null, null, addDropdownContents, dO, useCommonCallBackAction);
        }
        
	/**
	 * No search entry and no common callback; the DataObject comes from the handler.
	 */
	public static JSONObject getComponentData(String fieldName, String fieldValue, Boolean isCompareNeeded, Boolean isHighlighted, String container, Integer customLeftAdj, String scrollContainer, Integer scrollAdj, String columnKey, String columnDisplayName, String ttContainer, JSONArray addDropdownContents) {
		return getComponentData(fieldName, fieldValue, isCompareNeeded, isHighlighted, container, customLeftAdj, scrollContainer, scrollAdj, columnKey, columnDisplayName, ttContainer, Boolean.FALSE, null, null, addDropdownContents, AnalysisDBDataHandler.getAnalysisTypeVsFieldsDO(), Boolean.FALSE);
	}
	
	/**
	 * Same as the previous overload, but the caller supplies the DataObject.
	 */
	public static JSONObject getComponentData(String fieldName, String fieldValue, Boolean isCompareNeeded, Boolean isHighlighted, String container, Integer customLeftAdj, String scrollContainer, Integer scrollAdj, String columnKey, String columnDisplayName, String ttContainer, JSONArray addDropdownContents, DataObject dO) {
		return getComponentData(fieldName, fieldValue, isCompareNeeded, isHighlighted, container, customLeftAdj, scrollContainer, scrollAdj, columnKey, columnDisplayName, ttContainer, Boolean.FALSE, null, null, addDropdownContents, dO, Boolean.FALSE);
	}
	
	/**
	 * Search-oriented entry point that fetches the DataObject and hands everything to the next
	 * overload.
	 */
	public static JSONObject getComponentData(String fieldName, String fieldValue, Boolean isCompareNeeded, Boolean isHighlighted, Boolean isSearchNeeded, String searchClientValue, String searchCustomAction, JSONArray addDropdownContents) {
            return getComponentData(fieldName, fieldValue, isCompareNeeded, isHighlighted, isSearchNeeded, searchClientValue, searchCustomAction, addDropdownContents, AnalysisDBDataHandler.getAnalysisTypeVsFieldsDO());
	}
        
        /**
         * All container, adjustment, column and tooltip options are null here. PARAMS therefore
         * holds at most TITLE, COMPARE_NEEDED, DROPDOWN_WITH_ICON, IS_HIGHLIGHTED and
         * DROPDOWN_CONTENT.
         */
        public static JSONObject getComponentData(String fieldName, String fieldValue, Boolean isCompareNeeded, Boolean isHighlighted, Boolean isSearchNeeded, String searchClientValue, String searchCustomAction, JSONArray addDropdownContents, DataObject dO) {
            return getComponentData(fieldName, fieldValue, isCompareNeeded, isHighlighted, null, null, null, null, null, null, null, isSearchNeeded, searchClientValue, searchCustomAction, addDropdownContents, dO, Boolean.FALSE);
	}
        
        /**
         * Full option set except the DataObject, which is fetched from the handler.
         */
        public static JSONObject getComponentData(String fieldName, String fieldValue, Boolean isCompareNeeded, Boolean isHighlighted, String container, Integer customLeftAdj, String scrollContainer, Integer scrollAdj, String columnKey, String columnDisplayName, String ttContainer, Boolean isSearchNeeded, String searchClientValue, String searchCustomAction, JSONArray addDropdownContents, Boolean useCommonCallBackAction) {
            return getComponentData(fieldName, fieldValue, isCompareNeeded, isHighlighted, container, customLeftAdj, scrollContainer, scrollAdj, columnKey, columnDisplayName, ttContainer, isSearchNeeded, searchClientValue, searchCustomAction, addDropdownContents, AnalysisDBDataHandler.getAnalysisTypeVsFieldsDO(), useCommonCallBackAction);
	}
	
    /**
     * Returns a JSONObject even when fieldName or dO is null; analysisType then stays null and the
     * menu gets no workbench entry. If anything throws, the partly filled object is still
     * returned. PARAMS is attached last, so such an object can lack PARAMS.
     */
    public static JSONObject getComponentData(String fieldName, String fieldValue, Boolean isCompareNeeded, Boolean isHighlighted, String container, Integer customLeftAdj, String scrollContainer, Integer scrollAdj, String columnKey, String columnDisplayName, String ttContainer, Boolean isSearchNeeded, String searchClientValue, String searchCustomAction, JSONArray addDropdownContents, DataObject dO, Boolean useCommonCallBackAction) {
    		
    		String analysisType = null;
    		JSONObject componentData = null;
    		
    		try {
    			
    			componentData = new JSONObject();
    			
                if(fieldName != null && dO != null) {
                    // A null type returned here also leaves out the workbench entry.
                    analysisType = AnalysisDBDataHandler.getAnalysisTypeName(fieldName, dO);
    			}
                
    			componentData.put("NAME", "ads-table-field-dropdown");
    			
    			JSONObject params = new JSONObject();
    			
    			// These go through org.json's put(String, Object), which removes the key for a
    			// null value, so a null title or flag leaves that key out.
    			params.put("TITLE", fieldValue);
    			params.put("COMPARE_NEEDED", isCompareNeeded);
    			params.put("DROPDOWN_WITH_ICON", Boolean.TRUE);
    			params.put("IS_HIGHLIGHTED", isHighlighted);
    			
    			// Optional layout settings are added only when non-null, so the client receives
    			// just the options the caller set.
    			if(container != null) {
    				params.put("CONTAINER", container);
    			}
    			
    			if(customLeftAdj != null) {
    				params.put("DROPDOWN_MENU_CUSTOM_LEFT_ADJUSTMENT", customLeftAdj);
    			}
    			
    			if(scrollContainer != null) {
    				params.put("SCROLL_CONTAINER", scrollContainer);
    			}
    			if(scrollAdj != null) {
    				params.put("SCROLL_ADJUSTMENT", scrollAdj);
    			}
    			if (columnKey != null) {
    				params.put("COLUMN_KEY", columnKey);
    			}
    			if (columnDisplayName != null) {
    				params.put("COLUMN_DISPLAY_NAME",columnDisplayName);
    			}
    			if(ttContainer != null) {
                                params.put("TOOLTIP_CONTAINER", ttContainer);
    			}
    			
    			// The menu is built even without an analysis type and can then be an empty array.
    			params.put("DROPDOWN_CONTENT", getDropdownContent(analysisType, isSearchNeeded, searchClientValue, searchCustomAction, addDropdownContents, useCommonCallBackAction));
    			
    			componentData.put("PARAMS", params);
            } catch(Exception e) {
    	    	LOGGER.log(Level.SEVERE, "Exception occurred while getting Incident Workbench Field dropdown data: ", e);
    		}
    		
    		return componentData;
    	}
    	
    	/**
    	 * Entries are added in a fixed order: search, then workbench, then the caller's extras.
    	 * isSearchNeeded is always unboxed, and useCommonCallBackAction only when extras are
    	 * given. A null for either throws, and getComponentData then returns its object without
    	 * PARAMS.
    	 */
    	private static JSONArray getDropdownContent(String analysisType, Boolean isSearchNeeded, String searchClientValue, String searchCustomAction, JSONArray addDropdownContents, Boolean useCommonCallBackAction) {
    		
    		JSONArray dropdownContents = new JSONArray();
    		JSONObject temp = new JSONObject();
    		
    		if(isSearchNeeded) {
    			temp.put("SERVER_VALUE", "SEARCH");
   				temp.put("CLIENT_VALUE", searchClientValue);
   				temp.put("CUSTOM_ACTION", searchCustomAction);
   				temp.put("ICON_CLASS", "fw-inline-icon fw-icn-search2 fw-mt-m2 fw-ml-m2");
   				
   				dropdownContents.put(temp);
   				// A fresh object is needed because temp is already stored in the array. Reusing it
   				// would let the workbench keys overwrite the search entry.
   				temp = new JSONObject();
    		}
    		
            // The workbench entry carries the analysis type as PARAMS and names
            // hasIncidentWorkbenchAccess as its DELEGATION_ACTION.
            if(analysisType != null) {
                
            	temp.put("SERVER_VALUE", "INCIDENT_WORKBENCH");
                temp.put("CLIENT_VALUE", "its.incident.workbench.go_to_incident_workbench");
                temp.put("CUSTOM_ACTION", "triggerIncidentWorkbench");
                temp.put("isDropDown", Boolean.TRUE);
                temp.put("DELEGATION_ACTION", "hasIncidentWorkbenchAccess");
                temp.put("ICON_CLASS", "fw-inline-icon fw-icn-computer-search fw-mt-m2 fw-ml-m2");
                temp.put("PARAMS", analysisType);
                temp.put("USE_COMMON_CALL_BACK", useCommonCallBackAction);

                dropdownContents.put(temp);
            }
            
            if (addDropdownContents != null) {
                if(useCommonCallBackAction) {	// Set useCommonCallBackAction param as true for the additional options too
                	
                	// The flag is written into the caller's own objects, so the passed array is
                	// changed as well. An element that is not a JSONObject yields null from
                	// optJSONObject, and the put then throws.
                	for(int i = 0; i < addDropdownContents.length(); i++) {
                		
                		addDropdownContents.optJSONObject(i).put("USE_COMMON_CALL_BACK", Boolean.TRUE);
                	}
                }
            	
	    		// dropdownContents is returned afterwards, so the extras appear in the menu only
	    		// if this call adds them to it in place.
	    		JSONUtil.mergeJSONArray(dropdownContents, addDropdownContents);
            }
            
            return dropdownContents;
        }
}
