/*
 * Serves activity-history lookups for the provider row whose ActivityRuleProviders TYPE matches 2.
 * A session ID is first turned into a history ID by an Elasticsearch search over the correlation
 * indices. That ID, together with the provider and profile IDs read from the database, is placed
 * in REQUEST_FIELDS and answered by a DataLoader. getActivityHistoryInfo and
 * getActivityHistoryData both call getPMPProfileProviderDetails and then getHistoryId, and they
 * turn status code 65535 into 41002. getRawLogData skips the session lookup and asks the default
 * loader for one log document by time and doc ID.
 */
package com.calvodex.ela.server.correlation.session.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.session.dataloader.DataLoader;
import com.calvodex.ela.server.correlation.session.dataloader.DataLoaderController;
import com.calvodex.ela.server.correlation.session.dataloader.DefaultDataLoader;
import com.calvodex.ela.server.correlation.session.dataloader.PMPSessionDataLoader;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PMPSessionDataHandler {

	private static final Logger LOGGER = Logger.getLogger(PMPSessionDataHandler.class.getName());

	public static String getHistoryId(String sessionId, TimePack timePack) throws BaseStatusCode {
		try {
			Client client = Node.getClient();
			// Indices archived for the requested window are restored first so the search below can
			// reach them. The TimePack bounds are divided by 1000 to turn milliseconds into
			// seconds; for example, 5000 becomes 5.
			ArchiveManager.unArchiveIndices(client, Long.valueOf(timePack.getStartTimeInLong()/1000), Long.valueOf(timePack.getEndTimeInLong()/1000), true, "corr_");
			// Only HISTORY_ID is fetched from the source. Both match clauses must hold, so a hit
			// is an ActivityHistory document for this session.
			SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, timePack))
					.setFetchSource(new String[]{"HISTORY_ID"}, null).setQuery(
							new BoolQueryBuilder()
							.must(QueryBuilders.matchQuery("SESSION_ID", sessionId))
							.must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory")))
					.execute().get();
			if (response.getHits().totalHits <= 0) {
				throw BaseStatusCode.getBaseStatusCode(41001);
			}
			// When several documents match, the first hit is taken; no sort order is set on the
			// search.
			return (String) response.getHits().getAt(0).getSource().get("HISTORY_ID");
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(41001);
		}
	}

	public static JSONObject getActivityHistoryInfo(JSONObject requestInfoParams) throws JSONException, BaseStatusCode {
		try{
		JSONObject requestInfo = getPMPProfileProviderDetails(); 
		TimePack timePack = new TimePack(TimeZone.getTimeZone(requestInfoParams.optString("timezone", null)));
		DataLoader loader = PMPSessionDataLoader.get();
		// getHistoryId runs before the loader call. Its 41001 is not 65535, so the catch below
		// rethrows it unchanged.
		requestInfo.put("REQUEST_FIELDS", new JSONObject().put("HISTORY_ID", getHistoryId(requestInfoParams.optString("SESSION_ID", null), timePack)));
		JSONObject sessionInfo = loader.getActivityHistoryInfo(requestInfo, Locale.ENGLISH, timePack);
		return sessionInfo;
		}catch(BaseStatusCode e){
			// Only code 65535 is remapped to 41002. Any other status, such as 41001 from
			// getHistoryId or 41002 from the provider lookup, is rethrown as it came.
			if(e.getStatusCode().equals(65535)){
				throw BaseStatusCode.getBaseStatusCode(41002);
			}
			throw e;
		}
	}

	public static JSONObject getActivityHistoryData(JSONObject requestInfoParams) throws JSONException, BaseStatusCode {
		try{
			JSONObject requestInfo = getPMPProfileProviderDetails(); 
			TimePack timePack = new TimePack(TimeZone.getTimeZone(requestInfoParams.optString("timezone", null)));
			// Unlike getActivityHistoryInfo, the loader here is chosen by the PROVIDER_ID read
			// from the database rather than being fixed.
			DataLoader loader = DataLoaderController.getLoader(requestInfo.getLong("PROVIDER_ID"));
			// CONF_FIELDS names the four columns to return. EXCL_SEVERITIES is required, since
			// getJSONArray throws JSONException when it is absent, and that exception passes
			// outside the catch. Without REQUEST_PARAMS, paging defaults to a forward search of
			// 1000 entries with LAST_LOG_TIME -1 and an empty LAST_DOC_ID.
			requestInfo.put("REQUEST_FIELDS",
					new JSONObject().put("HISTORY_ID", getHistoryId(requestInfoParams.optString("SESSION_ID", null), timePack))
					.put("CONF_FIELDS",
							new JSONArray().put("PMP_SERVER_NAME")
							.put("LOGGED_IN_USERNAME")
							.put("RESOURCE_NAME")
							.put("PMP_ACCOUNT_NAME"))
							.put("EXCL_SEVERITIES", requestInfoParams.getJSONArray("EXCL_SEVERITIES"))
							.put("REQUEST_PARAMS", requestInfoParams.has("REQUEST_PARAMS") ? (requestInfoParams.getJSONObject("REQUEST_PARAMS")) :
								new JSONObject().put("IS_FORWARD_SEARCH", true).put("COUNT", 1000).put("LAST_LOG_TIME", -1).put("LAST_DOC_ID", "")));
			JSONObject sessionData = loader.getActivityHistory(requestInfo, null, null, timePack);
			return sessionData;
		}catch(BaseStatusCode e){
			if(e.getStatusCode().equals(65535)){
				throw BaseStatusCode.getBaseStatusCode(41002);
			}
			throw e;
		}
	}

	public static JSONObject getPMPProfileProviderDetails() throws BaseStatusCode{
		try {
			// Rows are selected by value 2 on the TYPE column; when several rows match, only the
			// first is used.
			Criteria criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "TYPE"), Integer.valueOf(2), 0);
			DataObject dobj = PersistenceDBUtil.getPersistence().get("ActivityRuleProviders", criteria);
			if(dobj.isEmpty()){
				// An empty result is thrown as a plain Exception so that it reaches the catch and
				// surfaces, like any database error, as status 41002.
				throw new Exception("Cannot fetch Provider and profile details for pmp session ");
			}
			Row ruleinfo = dobj.getFirstRow("ActivityRuleProviders");
			// Only PROVIDER_ID and PROFILE_ID are returned; the callers add REQUEST_FIELDS to this
			// same object.
			return new JSONObject().put("PROVIDER_ID", ruleinfo.get("PROVIDER_ID")).put("PROFILE_ID", ruleinfo.get("PROFILE_ID"));
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(41002);
		}
	}
	
	/**
	 * REQUEST_FIELDS must hold TIME, because getLong throws when it is absent. A missing DOCID
	 * passes null to the loader. No status-code remapping is done here.
	 */
	public static JSONObject getRawLogData(JSONObject requestInfoParams) throws JSONException, BaseStatusCode {
		JSONObject requestFields = requestInfoParams.getJSONObject("REQUEST_FIELDS");
		TimePack timePack = new TimePack(TimeZone.getTimeZone(requestInfoParams.optString("timezone", null)));
		JSONObject rawLogs = new JSONObject();
		rawLogs.put("LOGDATA", DefaultDataLoader.get().getLogData(Long.valueOf(requestFields.getLong("TIME")), requestFields.optString("DOCID", null), Locale.ENGLISH, timePack));
		return rawLogs;
	}
}
