package com.calvodex.ela.server.correlation.auditdata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.diagnostics.CorrelationDiagnosticsDataContainer;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.settings.util.ServerInfoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <code>CorrelationDiagnosticsData</code> is used to construct memory diagnostics data for correlation rules and actions
*/

public class CorrelationDiagnosticsData {

	
	private static final Logger LOGGER = Logger.getLogger(CorrelationDiagnosticsData.class.getName());

	/**
     * Public method Used To fetch diagnostics data for both correlation and actions
     * Parameters -
    * @param  forStats - A boolean value which  represents whether it is needed for statistics view.
     *
     * Returns - A JSONObject of datas which are needed for corr diagnostics
     */
	public static JSONObject getDiagnosticsData(boolean forStats) {

		// The map is cleared first so that it holds only what this call computes. Without the
		// clear, entries from an earlier call would carry over.
		CorrelationDiagnosticsDataContainer.getJunkRatioMap().clear();

		CorrelationDiagnosticsDataContainer.computeJunkRatioMap(CorrelationDiagnosticsDataContainer.getInsertedRuleMap(), CorrelationDiagnosticsDataContainer.getRemovedRuleMap(), CorrelationDiagnosticsDataContainer.getJunkRatioMap());
		JSONArray resultArray = new JSONArray();
		JSONObject finalResponseObj = new JSONObject();
		Map<Long, Map<Long, String>> JUNKRATIOMAP = CorrelationDiagnosticsDataContainer.getJunkRatioMap();
		Map<Long, Map<Long, Long>> REMOVEDRULEMAP = CorrelationDiagnosticsDataContainer.getRemovedRuleMap();
		Map<Long, Map<Long, Long>> INSERTEDRULEMAP = CorrelationDiagnosticsDataContainer.getInsertedRuleMap();
		try {
			// MAXMEMORY is read as megabytes and scaled to bytes, so 2048 becomes 2147483648.
			// Every percentage below is a share of this heap size.
			Long MAXHEAPSIZE=(Long) ServerInfoUtil.getJVMMemoryInfo().get("MAXMEMORY") * 1024 * 1024;
			for (Long ruleID : JUNKRATIOMAP.keySet()) {
				JSONObject ruleDataObj = new JSONObject();
				ruleDataObj.put("RULE_NAME", CorrelationUtil.getRuleName(ruleID));
				Long ruleStatus = getRuleStatus(ruleID);
				if (ruleStatus == CorrelationStatus.DISABLE.getValue()) {
					ruleDataObj.put("IsDeactivated", true);
				} else {
					ruleDataObj.put("IsDeactivated", false);
				}
				Long totalMemoryUsedByRule = 0l;
				JSONArray actionData = new JSONArray();
				for (Long actionID : JUNKRATIOMAP.get(ruleID).keySet()) {
					String junkRatio = (String) JUNKRATIOMAP.get(ruleID).get(actionID);
					JSONObject actionObj = new JSONObject();
					String actionDescription =  CorrelationUtil.getActionDescription(actionID);

					if (!"".equals(actionDescription)) {
						actionObj.put("ACTION_NAME", actionDescription);
					} else {
						actionObj.put("ACTION_NAME", CorrelationUtil.getActionName(actionID));
					}
					actionObj.put("MISS_RATIO", junkRatio);
					String actionmemory = "";
					Long actionSize = 0l;
					Long docSize = 208l; //per Document average size
					Long insertedCount, deletedCount;
					Map<Long, Long> removedMap = REMOVEDRULEMAP.get(ruleID);
					Map<Long, Long> insertedMap = INSERTEDRULEMAP.get(ruleID);
					insertedCount = insertedMap.get(actionID);
					deletedCount = 0L;
					if (removedMap != null) {
						deletedCount = removedMap.get(actionID);
						if (deletedCount != null) {
							// When removals exceed insertions, the shared container counters are
							// reset: inserted drops to 0 and the removed entry is deleted. This
							// means building the diagnostics also changes state that later calls
							// will see.
							if (deletedCount > insertedCount) {
								// To avoid negative operation
								INSERTEDRULEMAP.get(ruleID).put(actionID, 0l);
								REMOVEDRULEMAP.get(ruleID).remove(actionID);
								actionSize = 0l;
								insertedCount = 0l;
								deletedCount = 0l;
							}
							// Estimated memory is 208 bytes per live document. For example, 1000
							// inserted and 200 removed gives 208 * 800 = 166400 bytes, which
							// getSize shows as "162.50 KB".
							actionSize = docSize * (insertedCount - deletedCount);
						}
					} else {
						if (insertedCount > 0L) {
							actionSize = docSize * insertedCount;
						} else {
							actionSize = 0l;
						}
					}
					totalMemoryUsedByRule = totalMemoryUsedByRule + actionSize;
					actionmemory = getSize(actionSize);
					/*
					* Warning icons and hover datas are needed only for diagnostics view not for stats view
					* Hence used forStats parameter
					*/
					if(!forStats){
						// Thresholds are 40% and above for danger and 20% and above for warning.
						// For example, 166400 bytes against a 2 GB heap is about 0.0077%, so it
						// gets no icon.
						float actionMemoryPercentage=(float) actionSize / MAXHEAPSIZE *100f;
						if(actionMemoryPercentage>=40){
							actionObj.put("WARNING", "fw-inline-icon fw-icn-danger-sm");
							actionObj.put("HOVERDATA", CorrelationDiagnosticConstants.SEVEREHOVERDATA);
						} else if(actionMemoryPercentage>=20){
							actionObj.put("WARNING", "fw-inline-icon fw-icn-warning-info");
							actionObj.put("HOVERDATA", CorrelationDiagnosticConstants.MILDHOVERDATA);
						} else {
							actionObj.put("WARNING", "");
						}
					}
					
					actionObj.put("MEMORY_CONSUME", actionmemory);
					String totalActionMemory="(";
					// This is computed for both views and formatted to two decimals in brackets,
					// such as "(0.01%)".
					Float ActionMemoryPercentage= ((float)actionSize / MAXHEAPSIZE) *100;
					totalActionMemory+=String.format("%.2f",ActionMemoryPercentage)+"%)";
					actionObj.put("MEMORY_PERCENTAGE", totalActionMemory);
					// MEMORY_PER_VALUE exists only as the sort key. getMemoryBasedSortedArray
					// removes it again.
					actionObj.put("MEMORY_PER_VALUE", actionSize);
					actionData.put(actionObj);
				}
				JSONArray sortedActionData = getMemoryBasedSortedArray(actionData, "MEMORY_PER_VALUE");
				ruleDataObj.put("ACTIONSLIST", sortedActionData);
				String totalRuleMemory = getSize(totalMemoryUsedByRule);
				ruleDataObj.put("RULE_PER_VALUE", totalMemoryUsedByRule);
				ruleDataObj.put("RULE_ID", ruleID);
				if(!forStats){
					ruleDataObj.put("RULE_MEMORY_CONSUME", CorrelationDiagnosticConstants.TOTALMEM+totalRuleMemory);
					ruleDataObj.put("ACTION_KEY_HREF", "#"+String.valueOf(ruleID)+"_actions");
					ruleDataObj.put("ACTION_KEY",String.valueOf(ruleID)+"_actions");
					// The rule total uses the same 20% and 40% thresholds as each action, but only
					// sets the icon and no hover text.
					float tempval=(float) totalMemoryUsedByRule / MAXHEAPSIZE *100f;
					if(tempval>=40){
						ruleDataObj.put("RULE_WARNING", "fw-inline-icon fw-icn-danger-sm");
					} else if(tempval>=20){
						ruleDataObj.put("RULE_WARNING", "fw-inline-icon fw-icn-warning-info");
					} else {
						ruleDataObj.put("RULE_WARNING", "");
					}
				} else {
					ruleDataObj.put("RULE_MEMORY_CONSUME", totalRuleMemory);
				}
				resultArray.put(ruleDataObj);
			}

			// Rules are ordered by total memory, largest first, and RULE_PER_VALUE is dropped from
			// each object.
			JSONArray sortedResultArray = getMemoryBasedSortedArray(resultArray, "RULE_PER_VALUE");
			
			/*To add disclaimer content and to structure the data*/
			if(!forStats){
				finalResponseObj.put("DATA", sortedResultArray);
				finalResponseObj.put("DISCLAIMER_DATA",ProductBundle.getInstance().getString("ela.correlation.diagnostics.disclaimer"));
				
				/*To add table structure data*/  
				JSONArray tableStructureArray=new JSONArray();
				JSONObject tableStructureObj = new JSONObject();
				tableStructureObj.put("COLUMN_NAME",ProductBundle.getInstance().getString("ela.correlation.diagnostics.table.column1"));
				tableStructureObj.put("TOOLTIP",false);
				tableStructureArray.put(tableStructureObj);
				tableStructureObj = new JSONObject();
				tableStructureObj.put("COLUMN_NAME",ProductBundle.getInstance().getString("ela.correlation.diagnostics.table.column2"));
				tableStructureObj.put("TOOLTIP",false);
				tableStructureArray.put(tableStructureObj);
				tableStructureObj = new JSONObject();
				tableStructureObj.put("COLUMN_NAME",ProductBundle.getInstance().getString("ela.correlation.diagnostics.table.column3"));
				tableStructureObj.put("TOOLTIP",true);
				tableStructureObj.put("TOOLTIP_TEXT",ProductBundle.getInstance().getString("ela.correlation.diagnostics.table.column3.hover"));
				tableStructureArray.put(tableStructureObj);
				finalResponseObj.put("TABLE_STRUCTURE", tableStructureArray);

			}else{
				finalResponseObj.put("CORRELATION_STATS", sortedResultArray);
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception in getDiagnosticsData : {0}", e);
		}

		return finalResponseObj;
	}

		
	/**
     * Public method Used to convert byte size to corresponding major units
     * Parameters -
     * @param  sizeInBytes - A long representing actual byte
     *
     * Returns - A String which contains converted size with corresponding major units
     */
	public static String getSize(long sizeInBytes) {

		long n = 1024;
		String size = "";
		double kb = (double) sizeInBytes / n;
		double mb = kb / n;
		double gb = mb / n;
		double tb = gb / n;
		// Boundaries use powers of 1024. For example, 1023 gives "1023 Bytes" and 1536 gives "1.50
		// KB". A negative size also takes this branch. String.format follows the default locale,
		// so the decimal separator may differ.
		if (sizeInBytes < n) {
			size = sizeInBytes + " Bytes";
		} else if (sizeInBytes >= n && sizeInBytes < (n * n)) {
			size = String.format("%.2f", kb) + " KB";
		} else if (sizeInBytes >= (n * n) && sizeInBytes < (n * n * n)) {
			size = String.format("%.2f", mb) + " MB";
		} else if (sizeInBytes >= (n * n * n) && sizeInBytes < (n * n * n * n)) {
			size = String.format("%.2f", gb) + " GB";
		} else if (sizeInBytes >= (n * n * n * n)) {
			size = String.format("%.2f", tb) + " TB";
		}

		return size;
	}
	
	/**
     * Public method Used To get rule status for a correlation rule(To check whether rules are disabled or not)
     * Parameters -
     * @param  ruleID -  A Long which represents rule ID
     *
     * Returns - The STATUS value of the rule, or 0 if it could not be read
     */
	public static Long getRuleStatus(Long ruleID) {
		Long status;
		try {
			// Any exception is logged and 0 is returned, so callers cannot tell a failed read from
			// a stored status of 0.
			SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
			query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
			query.addSelectColumn(Column.getColumn("CorrRuleInfo", "STATUS"));
			// 0 : equality comparison
			Criteria crt = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0);
			query.setCriteria(crt);
			Row row;
			row = PersistenceDBUtil.getPersistence().get(query).getRow("CorrRuleInfo");
			status = (Long) row.get("STATUS");
			return status;
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception in getRuleStatus : {0} ", e);
		}
		return 0L;
	}

	/**
     * Public method Used to sort the given json array in descending order according to the memory (rules and actions)
     * The sort key is removed from each object afterwards
     * Parameters -
     * @param  jsonArray - A json array which contains all correlation rules or action details
     * @param  key - A String which is used to call each object of json array
     *
     * Returns - A json array which is sorted according to the memory
     */
	public static JSONArray getMemoryBasedSortedArray(JSONArray jsonArray, String key) {
		List<JSONObject> jsonarrayaslist = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonarrayaslist.add(jsonArray.getJSONObject(i));
			}

			// The sort is stable and ascending; the reverse then makes it descending. Entries with
			// equal values therefore end up in the reverse of their input order. An object without
			// the key compares as equal to everything.
			Collections.sort(jsonarrayaslist, (JSONObject o1, JSONObject o2) -> {
				int compare=0;
				try {
					Long l1 = o1.getLong(key);
					Long l2 = o2.getLong(key);
					compare = Long.compare(l1,l2);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return compare;
			});
			Collections.reverse(jsonarrayaslist);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONArray sortedarray = new JSONArray();
		for (int i = 0; i < jsonarrayaslist.size(); i++) {

			// These objects are the same instances held by the input array, so the key is also
			// removed from the caller's array.
			jsonarrayaslist.get(i).remove(key);
			sortedarray.put(jsonarrayaslist.get(i));
		}
		return sortedarray;
	}
}
