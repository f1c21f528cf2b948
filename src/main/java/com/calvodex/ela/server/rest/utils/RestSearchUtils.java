package com.calvodex.ela.server.rest.utils;

import com.adventnet.la.DefaultDataFormatter;
import com.adventnet.la.LuceneUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.sa.server.fieldgen.LogFormatHandlerImpl;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ela.server.log.converters.DeviceDisplayNameConverter;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestSearchUtils {
	
	private static final Logger LOGGER = Logger.getLogger(RestSearchUtils.class.getName());

	public static JSONObject processResponse(Pair<String, SearchHits> response, String... fields) {
		JSONObject json = new JSONObject();
		SearchHits hits = response.getRight();
		if (hits != null && hits.getHits().length == 0) {
			json.put("results", getHitsAsJSON(hits));
		}
		json.put("cursor", response.getLeft());
		json.put("results", getHitsAsJSON(response.getRight(), fields));
		return json;
	}

	public static JSONObject getHitsAsJSON(SearchHits searchHits, String... fields) {
		JSONObject json = new JSONObject();
		SearchHit[] hits = searchHits.getHits();
		ProductBundle i18n = ProductBundle.getInstance();
		json.put("total_hits", searchHits.getTotalHits());
		json.put("hits_count_in_current_page", hits.length);
		List<Map<String, Object>> records = new ArrayList<>();
		JSONArray array = new JSONArray();
		for(SearchHit hit : hits) {
			Map<String, Object> source = hit.getSource();
			source.remove("host_id");
			records.add(source);
		}
		List<LinkedHashMap<String, String>> normalizedRecords = RestSearchUtils.normalizeRecords(records, null, false, null, null, fields);
		for(LinkedHashMap<String, String> normalizedRecord : normalizedRecords) {
			String hostID = normalizedRecord.get("HOSTID");
			if(hostID != null && !hostID.equals("-")) {
				normalizedRecord.put("HOSTDISPLAYNAME", DeviceDisplayNameConverter.convert(Long.parseLong(hostID)));
			}
			JSONObject log = new JSONObject();
			for (Map.Entry<String,String> entry : normalizedRecord.entrySet())
			{
				String key = entry.getKey();
				if(!"RAWLOG".equals(key) && !"Search Type".equals(key) && !(normalizedRecord.keySet().contains("RAWLOG_NS") && "MESSAGE".equals(key))) {
					log.put(i18n.getString(key), entry.getValue());
				}
			}
			array.put(log);
		}
		json.put("hits", array);
		return json;
	}
	
	public static List<LinkedHashMap<String, String>> normalizeRecords(List<Map<String, Object>> records, Map<String, List<String>> customTypeVsFieldsMap, boolean includeRowIdAndUnixTime,
			HashMap<String, List<String>> fieldNamesAliasesParam, String[] logTypeFieldNamesParam, String... fields) {

		ADSResourceBundle adsResourceBundle = null;

		try {
			adsResourceBundle = I18N.getInstance().getBundle(TechnicianUtil.getDefaultAdminuserId());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		HashMap<String, HashSet<String>> allFieldNamesForKVP = new HashMap<String, HashSet<String>>();
		HashMap<String, List<String>> apiPairs = LogIndexingAPI.getInstance().getAliasFieldNamesMap();
		for(Map.Entry<String, List<String>> e : apiPairs.entrySet()) {
			allFieldNamesForKVP.put(e.getKey(), new HashSet<String>(e.getValue()));
		}
		Set<String> logTypeAlias = allFieldNamesForKVP.containsKey("LOGTYPE")? allFieldNamesForKVP.get("LOGTYPE"): Collections.emptySet();
		logTypeAlias = new HashSet<>(logTypeAlias);
		logTypeAlias.add("LOGTYPE");
		Map<Long, String> formatIdVsTypeNameMap = LogFormatHandlerImpl.getInstance().getIdVsLogTypeNameMap();
		List<LinkedHashMap<String,String>> normalizedRecords = LogSearchUtils.normalizeRecords(records, customTypeVsFieldsMap, LuceneUtil.getELAExcludeFields(), includeRowIdAndUnixTime,
				fieldNamesAliasesParam, logTypeFieldNamesParam, fields);
		for(LinkedHashMap<String,String> normalizedRecord: normalizedRecords) {
			for(String field: logTypeAlias) {
				if(normalizedRecord.containsKey(field)) {
					String value = normalizedRecord.get(field);
					try {
						Long valueLong = Long.valueOf(value);
						if(formatIdVsTypeNameMap!=null && formatIdVsTypeNameMap.containsKey(valueLong)) {
							value = formatIdVsTypeNameMap.get(valueLong);
							normalizedRecord.put(field, value);
						}
						normalizedRecord.put("FORMATID", valueLong.toString());
					} catch (NumberFormatException nfe) {
						// value is not a numeric format id; keep it as it is
					}
				}
			}
			if (normalizedRecord.containsKey("MESSAGE")) {
				/*
				 * Strip NUL characters from the log message.
				 */
				normalizedRecord.put("MESSAGE",
						normalizedRecord.get("MESSAGE").replaceAll("\\u0000", ""));
			}
			if (normalizedRecord.containsKey("RAWLOG_NS")
			        && JSONUtil.isJSONValid(normalizedRecord.get("RAWLOG_NS"))) {
			    JSONObject log = new JSONObject(normalizedRecord.get("RAWLOG_NS"));
			    DefaultDataFormatter.maskCredentials(log);
			    normalizedRecord.put("RAWLOG_NS", log.toString());
			}
			
			/*
			 * Map the alert fields NF_NAME, ALERTSEVERITY and STATE to their
			 * localized display names.
			 */
			String resolvedAlert = adsResourceBundle.getString("ads.option.alert");;

			if (normalizedRecord.containsKey("NF_NAME")) {
				normalizedRecord.put(adsResourceBundle.getString("AddAlert.AlertProfileName").replaceAll(" ", "_"),
						normalizedRecord.get("NF_NAME"));
				normalizedRecord.remove("NF_NAME");
				if (normalizedRecord.containsKey("ALERTSEVERITY")) {
					normalizedRecord.put(resolvedAlert + "_" + adsResourceBundle.getString("SEVERITY"),
							RestAlertUtils.ESAlertSeverity.resolveToClient(
									normalizedRecord.get("ALERTSEVERITY"), adsResourceBundle));
					normalizedRecord.remove("ALERTSEVERITY");
				}
				if (normalizedRecord.containsKey("STATE")) {
					normalizedRecord.put(resolvedAlert + "_" + adsResourceBundle.getString("STATUS"),
							RestAlertUtils.ESAlertStatus.resolveToClient(normalizedRecord.get("STATE"),
									adsResourceBundle));
				}
			}
		}
		return normalizedRecords;
	}

	public static JSONObject getResult(Pair<String, SearchHits> scrollIDAndHitsPair, DAEUtils.IndexType... indexTypes) {
		if (Arrays.asList(indexTypes).contains(DAEUtils.IndexType.ALERTINDEX)) {
			return processResponse(scrollIDAndHitsPair, "NF_NAME", "ALERTSEVERITY", "STATE");
		}
		return processResponse(scrollIDAndHitsPair);
	}
}
