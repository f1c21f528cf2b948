/*
 * Builds a display timeline of the actions behind one correlation success-history record.
 * getCorrIndexTimeLineView loads localized action descriptions from the database and passes them
 * to getCorrHistoryESTimeLineView. That method reads the history document from the corr_
 * Elasticsearch indices, parses its stored rule logs and groups them by action ID and time.
 * getIndexResponseResult turns each log into a display object, and it calls normalizeFieldNames to
 * strip internal fields from the log map first. Failures are printed and swallowed, so callers get
 * a partial or empty array rather than an exception.
 */
package com.calvodex.ela.server.correlation.auditdata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONObject;

public class CorrelationNosqlData {
	private static final Logger LOGGER = Logger.getLogger(CorrelationNosqlData.class.getName());
	/**
	 * Fields kept out of every COMPLETE_DATA list; normalizeFieldNames also strips them from the
	 * log map.
	 */
	private static final ArrayList<String> EXCLUDE_EVENT_HISTORY_FIELDS= new ArrayList<>(Arrays.asList("RAWLOG_NS","SOURCE_ID"));

	/**
	 * Maps each configured action's CONFIG_ID to its CorrActionInfo description, translated
	 * through the locale's I18N bundle. A row whose lookup throws is logged and left out of the
	 * map, so looking up that key later yields a null ACTION_NAME.
	 */
	public static JSONArray getCorrIndexTimeLineView(String historyID, TimeZone timezone, Locale locale, TimePack pack) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrConfiguredActions"));
		selectQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
		selectQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "*"));
		selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "ACTION_ID"));
		selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "DESCRIPTION"));
		DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(selectQuery);
		Map<Long, String> actionDisplayName = new HashMap<Long, String>();
		Iterator<?> allActions = dataObject.getRows("CorrConfiguredActions");
		while (allActions.hasNext()) {
			Row action = (Row) allActions.next();
			Row actionInfoRow = dataObject.getRow("CorrActionInfo", action);
			try {
				actionDisplayName.put((Long) action.get("CONFIG_ID"), I18N.getInstance().getBundle(locale).getString((String) actionInfoRow.get("DESCRIPTION")));
			} catch (Exception ex) {
				LOGGER.info("Unable to get ADS I18N Instance");
				ex.printStackTrace();
			}
		}
		return getCorrHistoryESTimeLineView(historyID, actionDisplayName, timezone, locale, pack);
	}

	public static JSONArray getCorrHistoryESTimeLineView(String historyID, Map<Long, String> actionDisplayName, TimeZone timezone, Locale locale, TimePack pack) {
		TreeMap<Long, TreeMap<Long, List<JSONObject>>> orderedMap = new TreeMap<>();
		try {
			Client client = Node.getClient();
			// The pack's millisecond bounds are divided by 1000 into seconds, and archived corr_
			// indices in that range are restored so the search below can cover them.
			ArchiveManager.unArchiveIndices(client, Long.valueOf(pack.getStartTimeInLong() / 1000L), Long.valueOf(pack.getEndTimeInLong() / 1000L), true, "corr_");
			SearchResponse response = (SearchResponse) client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, pack))
					.setQuery(QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("HISTORY_ID", historyID))
							.must(QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory"))
							).execute().get();
			List<Map<String, Object>> historyList = CorrelationUtil.getListFromSearchResponse(response);
			// Only the first hit is read, and its CORRELATION_SUCCESS_RULES holds the JSON array
			// of rule logs. With no hits, get(0) throws, the outer catch prints it, and an empty
			// array is returned.
			JSONArray rules = new JSONArray(String.valueOf(historyList.get(0).get("CORRELATION_SUCCESS_RULES")));
			List<Map<String, Object>> ruleList = new ArrayList<>();
			for (int i = 0; i < rules.length(); i++) {
				ruleList.add(JSONUtil.jsonToMap(rules.getJSONObject(i)));
			}
			List<Map<String, Object>> logList = ruleList;
			if (response != null) {
				try {
					logList.forEach(list -> {
						Long time = Long.valueOf(list.get("TIME").toString());
						Long actionID = Long.valueOf(String.valueOf(list.get("ACTION_ID")));
						JSONObject formattedResponse = getIndexResponseResult(actionDisplayName, time, actionID, list, timezone, locale);
						// Groups by action ID and then by TIME, with one list for logs that share
						// both keys. For example, two logs of action 5 at time 1000 land in one
						// list in arrival order.
						TreeMap<Long, List<JSONObject>> actionGroups = orderedMap.get(actionID);
						if (actionGroups == null) {
							actionGroups = new TreeMap<Long, List<JSONObject>>();
							orderedMap.put(actionID, actionGroups);
						}
						List<JSONObject> docIDs = actionGroups.get(time);
						if (docIDs == null) {
							docIDs = new ArrayList<JSONObject>();
							actionGroups.put(time, docIDs);
						}
						docIDs.add(formattedResponse);
					});
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		JSONArray result = new JSONArray();
		// Output is ordered by descending action ID, then by descending time within each action.
		// Actions 7 and 5, each with times 100 and 200, give 7@200, 7@100, 5@200, 5@100.
		orderedMap.descendingMap().values().stream().forEach(actionmap -> {
			actionmap.descendingMap().values().stream().forEach(list -> {
				list.forEach(result::put);
			});
		});
		return result;
	}
	
	/**
	 * Builds one entry with TIME as a display string, DISPLAY_TEXT, ACTION_NAME and COMPLETE_DATA.
	 * COMPLETE_DATA is a NAME/VALUE list that starts with TIME, then holds the remaining log
	 * fields and ends with MESSAGE.
	 */
	private static JSONObject getIndexResponseResult(Map<Long, String> actionDisplayName, Long time, Long actionID, Map<String, Object> response, TimeZone timezone, Locale locale) {
		JSONObject info = new JSONObject();
		try {
			info.put("TIME", DateFormatUtil.getDisplayDateString(new Date(time), timezone));
			// The message is read before normalizeFieldNames strips fields from this same map.
			String message = CorrNosqlIndexHandler.getMessageField(response);
			if (message != null) {
				// The preview keeps at most 100 characters: a 250-character message keeps its
				// first 100, and a 40-character one stays whole.
				info.put("DISPLAY_TEXT", message.length() < 100 ? message : message.substring(0, 100));
			}
			info.put("ACTION_NAME", actionDisplayName.get(actionID));
			JSONArray completeData = new JSONArray();
			normalizeFieldNames(response, locale);
			completeData.put(new JSONObject().put("NAME", "TIME").put("VALUE", info.get("TIME")));
			response.forEach((key, value) -> {
				try {
					if (!EXCLUDE_EVENT_HISTORY_FIELDS.contains(key)) {
						completeData.put(new JSONObject().put("NAME", key).put("VALUE", value));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			});
			completeData.put(new JSONObject().put("NAME", "MESSAGE").put("VALUE", message));
			info.put("COMPLETE_DATA", completeData);

		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return info;
	}
	
    /**
     * Removes keys in place, so the map must be mutable and the caller's map loses them. The
     * ACTION prefix rule also drops ACTION_ID. The map is then passed to
     * CorrCustomDataHandler.processCustomTextEntries.
     */
    public static void normalizeFieldNames(Map<String, Object> response, Locale locale) {
        List<String> valuesToRemove = Arrays.asList("cor_action_id", "ESID", "cor_rule_id", "ACT_FLAG", "$id$", "HOSTID", "FILE_NAME", "TIME", "DATE", "APPID", "FORMATID");
        response.keySet().removeAll(valuesToRemove);
        response.keySet().removeIf(fieldName -> fieldName.startsWith("ACTDATA"));
        response.keySet().removeIf(fieldName -> fieldName.startsWith("ACTION"));
        response.keySet().removeAll(EXCLUDE_EVENT_HISTORY_FIELDS);
        CorrCustomDataHandler.processCustomTextEntries(response, locale);
    }
}
