/*
 * Turns JSON query-console requests into calls on the data repository node, and reshapes each
 * reply into a table: headerArray, dataArray and, in most paths, a message. executeQuery parses
 * the request and picks a handler from the case-insensitive "action" value. Search requests are
 * split again by whether "aggr" is present and what it contains. The handlers check the keys they
 * need and forward the same request object through DE.DR().nodeActions().executeQuery. They then
 * wrap every returned value as an object under "val" and report the node call's elapsed time in
 * seconds.
 */
package com.calvodex.dsp.framework.objects.dataengine.xnode;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.actions.QueryConsoleViewActions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class XNodeQueryConsoleViewActions extends QueryConsoleViewActions
{
	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

	/**
	 * Table layout shared by all handlers: headerArray holds one {val: name} object per column,
	 * and dataArray holds one array of {val: value} objects per row, in the same column order.
	 */
	private static final String HEADER_ARRAY_KEY = "headerArray";
	private static final String DATA_ARRAY_KEY = "dataArray";
	private static final String VAL_KEY = "val";
	private static final String MESSAGE_KEY = "message";
	private static final String ERROR_MESSAGE_KEY = "errorMessage";

	@Override
	public JSONObject executeQuery(String query) throws Exception
	{
		JSONObject result = null;

		// org.json throws if the text is not a JSON object, and that exception reaches the caller
		// unchanged.
		JSONObject jQuery = new JSONObject(query);

		if(!jQuery.has("action"))
		{
			throw new Exception("Missing 'action' parameter!");
		}

		// toString lets a non-string action value be compared by its text form.
		String action = jQuery.get("action").toString();

		// Matching ignores case, so "ADMIN:/HEALTH" also reaches the health handler.
		if(action.equalsIgnoreCase("admin:/health"))
		{
			result = processHealthQuery(jQuery);
		}
		else if(action.equalsIgnoreCase("dr:/dr_search"))
		{
			result = processSearchQuery(jQuery);
		}
		else if(action.equalsIgnoreCase("dr:/dr_blocks_meta_fetch"))
		{
			result = processDRBlocksMetaFetch(jQuery);
		}
		else if(action.equalsIgnoreCase("dr:/dr_data_add") || action.equalsIgnoreCase("dr:/dr_data_delete"))
		{
			result = processDataActionQuery(jQuery);
		}
		else
		{
			// An unsupported action does not throw; it returns an empty table that carries
			// errorMessage instead of message.
			result = new JSONObject();
			result.put(HEADER_ARRAY_KEY, new JSONArray());
			result.put(DATA_ARRAY_KEY, new JSONArray());
			result.put(ERROR_MESSAGE_KEY, "Specified action not supported!");
		}

		return result;
	}

	private JSONObject processHealthQuery(JSONObject jQuery) throws Exception
	{
		JSONObject result = new JSONObject();
		JSONArray headerArray = new JSONArray();
		JSONArray dataArray = new JSONArray();

		long startTime = System.currentTimeMillis();

		// The whole request object is forwarded as is; the node decides what a health reply
		// contains.
		JSONObject jResp = DE.DR().nodeActions().executeQuery(jQuery);

		// If de_health is absent, the result still has empty header and data arrays plus the time
		// message.
		if(jResp.has("de_health"))
		{
			String healthStatus = jResp.get("de_health").toString();
			headerArray.put(new JSONObject().put(VAL_KEY, "DE_STATE"));
			// One column, DE_STATE, and one row holding the status text.
			dataArray.put(new JSONArray().put(new JSONObject().put(VAL_KEY, healthStatus)));
		}

		result.put(HEADER_ARRAY_KEY, headerArray);
		result.put(DATA_ARRAY_KEY, dataArray);

		result.put(MESSAGE_KEY, "[Time : " + (System.currentTimeMillis() - startTime) / 1000.0 + " secs]");

		return result;
	}

	private JSONObject processDRBlocksMetaFetch(JSONObject jQuery) throws Exception
	{
		JSONObject result = new JSONObject();
		JSONArray headerArray = new JSONArray();
		JSONArray dataArray = new JSONArray();
		ArrayList<String> headerNameArray = new ArrayList<>();

		long startTime = System.currentTimeMillis();

		// Validation runs after the timer starts but before the node call, so a missing
		// dr_name_list never reaches the node.
		if(!jQuery.has("dr_name_list"))
		{
			throw new Exception("Missing mandatory parameters - [dr_name_list]!");
		}

		JSONObject jResp = DE.DR().nodeActions().executeQuery(jQuery);

		// Time is taken right after the node call, so the reshaping below is not counted.
		String message = "[Time : " + (System.currentTimeMillis() - startTime) / 1000.0 + " secs]";

		if(jResp.has("dr_blocks_meta"))
		{
			JSONArray rowList = jResp.getJSONArray("dr_blocks_meta");

			message += " [Total Records : " + rowList.length() + "]";

			// Columns come from the first row's keys, in whatever order keys() yields them.
			if(rowList.length() > 0)
			{
				JSONObject firstRow = rowList.getJSONObject(0);
				Iterator<String> keyIterator = firstRow.keys();

				while(keyIterator.hasNext())
				{
					String headerName = keyIterator.next();
					headerArray.put(new JSONObject().put(VAL_KEY, headerName));
					headerNameArray.add(headerName);
				}
			}

			for(int i = 0; i < rowList.length(); i++)
			{
				JSONObject rowObj = rowList.getJSONObject(i);
				JSONArray rowArr = new JSONArray();

				for(String headerName : headerNameArray)
				{
					// Later rows are read only by the first row's key names. With a first row
					// {a,b} and a second row {a,b,c}, c is dropped; a later row missing a or b
					// makes get throw.
					rowArr.put(new JSONObject().put(VAL_KEY, rowObj.get(headerName)));
				}

				dataArray.put(rowArr);
			}
		}

		result.put(HEADER_ARRAY_KEY, headerArray);
		result.put(DATA_ARRAY_KEY, dataArray);
		result.put(MESSAGE_KEY, message);

		return result;
	}

	private JSONObject processSearchQuery(JSONObject jQuery) throws Exception
	{
		// An aggr containing terms_summary goes to the matrix handler, which also demands
		// terms_count; any other aggr goes to the group handler; no aggr means a plain search.
		if(jQuery.has("aggr"))
		{
			if(jQuery.getJSONObject("aggr").has("terms_summary"))
			{
				return processGroupMatrixQuery(jQuery);
			}
			else
			{
				return processGroupQuery(jQuery);
			}
		}
		else
		{
			return processSimpleSearchQuery(jQuery);
		}
	}

	private JSONObject processSimpleSearchQuery(JSONObject jQuery) throws Exception
	{

		JSONObject result = new JSONObject();
		JSONArray headerArray = new JSONArray();
		JSONArray dataArray = new JSONArray();

		if(!(jQuery.has("query") && jQuery.has("dr_name_list")))
		{
			throw new Exception("Missing mandatory parameters - [query/dr_instances]!");
		}

		// Defaults are written into the caller's request object, so the node receives offset 0 and
		// size 100 when none were given.
		if(!jQuery.has("offset"))
		{
			jQuery.put("offset", 0);
		}

		if(!jQuery.has("size"))
		{
			jQuery.put("size", 100);
		}

		// Without select_fields, the index field names of every listed repository are concatenated
		// in list order, with duplicates kept. For example, repositories with fields [x,y] and
		// [y,z] give [x,y,y,z].
		if(!jQuery.has("select_fields"))
		{
			JSONArray selectFieldList = new JSONArray();
			JSONArray drInstances = jQuery.getJSONArray("dr_name_list");

			for(int instIndex = 0; instIndex < drInstances.length(); instIndex++)
			{
				ArrayList<String> colList = DE.DR().getDataRepositoryIfExists(drInstances.get(instIndex).toString()).getIndexFieldNameList();

				for(int colIndex = 0; colIndex < colList.size(); colIndex++)
				{
					selectFieldList.put(colList.get(colIndex));
				}
			}

			jQuery.put("select_fields", selectFieldList);
		}

		// Headers come from select_fields as sent, and hit values are matched to them by position.
		JSONArray selectFieldArr = jQuery.getJSONArray("select_fields");

		for(int fieldIndex = 0; fieldIndex < selectFieldArr.length(); fieldIndex++)
		{
			headerArray.put(new JSONObject().put(VAL_KEY, selectFieldArr.get(fieldIndex)));
		}

		// Timing starts after field expansion, so only the node call and the message build are
		// measured.
		long startTime = System.currentTimeMillis();

		JSONObject jResp = DE.DR().nodeActions().executeQuery(jQuery);

		// With no search_result or total_hits, the headers built above are replaced by an empty
		// array and no message key is set.
		if(!jResp.has("search_result") || !jResp.has("total_hits"))
		{
			LOGGER.info("QUERY : No results for the query!");

			result.put(HEADER_ARRAY_KEY, new JSONArray());
			result.put(DATA_ARRAY_KEY, dataArray);
			return result;
		}

		JSONArray hitsArr = jResp.getJSONArray("search_result");
		int totalHits = jResp.getInt("total_hits");

		// getInt throws if the reply lacks index_count, even when hits are present.
		String message = "[Hits : " + totalHits + "] [Total Indices : " + jResp.getInt("index_count") + "] [Time : " + ((System.currentTimeMillis() - startTime) / 1000.0) + " secs]";

		LOGGER.info(message);

		if(hitsArr != null)
		{
			int resultSize = hitsArr.length();

			for(int i = 0; i < resultSize; i++)
			{
				// Each hit is an array of column values, copied cell by cell into a row.
				JSONArray resultRowArr = hitsArr.getJSONArray(i);

				JSONArray rowArr = new JSONArray();

				JSONObject cellObj = new JSONObject();

				for(int colIndex = 0; colIndex < resultRowArr.length(); colIndex++)
				{
					cellObj = new JSONObject();
					cellObj.put(VAL_KEY, resultRowArr.get(colIndex));
					rowArr.put(cellObj);
				}

				dataArray.put(rowArr);
			}
		}

		result.put(HEADER_ARRAY_KEY, headerArray);
		result.put(DATA_ARRAY_KEY, dataArray);
		result.put(MESSAGE_KEY, message);

		return result;
	}

	private JSONObject processGroupQuery(JSONObject jQuery) throws Exception
	{
		JSONObject result = new JSONObject();
		JSONArray headerArray = new JSONArray();
		JSONArray dataArray = new JSONArray();

		String message = "";

		JSONObject jAggrObj = jQuery.getJSONObject("aggr");

		// At least one of the four terms kinds must be present alongside query and dr_name_list.
		if(!(jQuery.has("query") && jQuery.has("dr_name_list") && (jAggrObj.has("terms_count") || jAggrObj.has("terms_stats") || jAggrObj.has("terms_date_histogram") || jAggrObj.has("terms_summary"))))
		{
			throw new Exception("Missing mandatory parameters - [query|dr_name_list|terms]!");
		}

		long startTime = System.currentTimeMillis();

		JSONObject jResp = DE.DR().nodeActions().executeQuery(jQuery);

		// A reply with no aggr_result or no total_groups gives an empty table with an empty
		// message.
		if(!jResp.has("aggr_result") || !jResp.getJSONObject("aggr_result").has("total_groups"))
		{
			result.put(HEADER_ARRAY_KEY, headerArray);
			result.put(DATA_ARRAY_KEY, dataArray);
			result.put(MESSAGE_KEY, message);

			return result;
		}

		JSONObject resultAggrObj = jResp.getJSONObject("aggr_result");
		JSONArray jTermsGroupArr = resultAggrObj.getJSONArray("terms");

		int totalGroups = resultAggrObj.getInt("total_groups");
		// The Hits figure uses the node's total_groups, while the number of rows built is the
		// length of terms.
		int totalCount = jTermsGroupArr.length();

		message = "[Hits : " + totalGroups + "] [Time : " + ((System.currentTimeMillis() - startTime) / 1000.0) + " secs]";

		JSONArray jFieldList = null;

		// If several kinds are present, the first match in this order supplies the group field
		// names.
		if(jAggrObj.has("terms_count"))
		{
			jFieldList = jAggrObj.getJSONObject("terms_count").getJSONArray("fields");
		}
		else if(jAggrObj.has("terms_stats"))
		{
			jFieldList = jAggrObj.getJSONObject("terms_stats").getJSONArray("fields");
		}
		else if(jAggrObj.has("terms_date_histogram"))
		{
			jFieldList = jAggrObj.getJSONObject("terms_date_histogram").getJSONArray("fields");
		}
		else if(jAggrObj.has("terms_summary"))
		{
			jFieldList = jAggrObj.getJSONObject("terms_summary").getJSONArray("fields");
		}

		// This appends to the fields array inside the request object itself. For fields ["city"]
		// with stats_field "price" and stats_type "avg", the headers become city, COUNT,
		// price_avg.
		jFieldList.put(jQuery.optString("count_col_alias", "COUNT")); // No I18N

		if(jQuery.has("stats_field") && jQuery.has("stats_type"))
		{
			jFieldList.put(jQuery.get("stats_field").toString() + "_" + jQuery.get("stats_type").toString()); // No I18N
		}

		for(int fieldIndex = 0; fieldIndex < jFieldList.length(); fieldIndex++)
		{
			headerArray.put(new JSONObject().put(VAL_KEY, jFieldList.get(fieldIndex)));
		}

		// Each group is an array of values placed by position under the headers above.
		for(int i = 0; i < totalCount; i++)
		{
			JSONArray resultRowArr = jTermsGroupArr.getJSONArray(i);

			JSONArray rowArr = new JSONArray();
			for(int colIndex = 0; colIndex < resultRowArr.length(); colIndex++)
			{
				rowArr.put(new JSONObject().put(VAL_KEY, resultRowArr.get(colIndex)));
			}

			dataArray.put(rowArr);
		}

		result.put(HEADER_ARRAY_KEY, headerArray);
		result.put(DATA_ARRAY_KEY, dataArray);
		result.put(MESSAGE_KEY, message);

		return result;
	}

	private JSONObject processGroupMatrixQuery(JSONObject jQuery) throws Exception
	{
		JSONObject result = new JSONObject();
		JSONArray headerArray = new JSONArray();
		JSONArray dataArray = new JSONArray();

		String message = "";

		JSONObject jAggrObj = jQuery.getJSONObject("aggr");

		if(!(jQuery.has("query") && jQuery.has("dr_name_list") && jAggrObj.has("terms_count")))
		{
			throw new Exception("Missing mandatory parameters - [query|dr_name_list|terms_count]!");
		}

		long startTime = System.currentTimeMillis();

		JSONObject jResp = DE.DR().nodeActions().executeQuery(jQuery);

		if(!jResp.has("aggr_result") || !jResp.getJSONObject("aggr_result").has("total_groups"))
		{
			result.put(HEADER_ARRAY_KEY, headerArray);
			result.put(DATA_ARRAY_KEY, dataArray);
			result.put(MESSAGE_KEY, message);

			return result;
		}

		JSONObject resultAggrObj = jResp.getJSONObject("aggr_result");
		JSONArray jTermsGroupArr = resultAggrObj.getJSONArray("terms");

		int totalGroups = resultAggrObj.getInt("total_groups");
		int totalCount = jTermsGroupArr.length();

		message = "[Hits : " + totalGroups + "] [Time : " + ((System.currentTimeMillis() - startTime) / 1000.0) + " secs]";

		// Field names are read directly from aggr, not from inside terms_count.
		JSONArray jFieldList = jAggrObj.getJSONArray("fields");

		// put(1, …) overwrites index 1 if it exists, or appends when there is only one field. For
		// example, ["city"] becomes ["city","TOTAL COUNT","COUNT"], and ["city","state"] becomes
		// the same three names. When count_col_alias is given, both count columns take that alias.
		jFieldList.put(1, jQuery.optString("count_col_alias", "TOTAL COUNT")); // No I18N
		jFieldList.put(jQuery.optString("count_col_alias", "COUNT")); // No I18N

		for(int fieldIndex = 0; fieldIndex < jFieldList.length(); fieldIndex++)
		{
			headerArray.put(new JSONObject().put(VAL_KEY, jFieldList.get(fieldIndex)));
		}

		for(int i = 0; i < totalCount; i++)
		{
			// Each group is an object, and its row is built as term, then count, then each summary
			// entry in order.
			JSONObject resultRowObj = jTermsGroupArr.getJSONObject(i);

			JSONArray resultRowArr = resultRowObj.getJSONArray("summary");

			JSONArray rowArr = new JSONArray();

			// term and count are each read as an array and placed whole into a single cell.
			rowArr.put(new JSONObject().put(VAL_KEY, resultRowObj.getJSONArray("term")));
			rowArr.put(new JSONObject().put(VAL_KEY, resultRowObj.getJSONArray("count")));

			for(int colIndex = 0; colIndex < resultRowArr.length(); colIndex++)
			{
				rowArr.put(new JSONObject().put(VAL_KEY, resultRowArr.get(colIndex)));
			}

			dataArray.put(rowArr);
		}

		result.put(HEADER_ARRAY_KEY, headerArray);
		result.put(DATA_ARRAY_KEY, dataArray);
		result.put(MESSAGE_KEY, message);

		return result;
	}

	/**
	 * Processes data add and delete action queries
	 */
	private JSONObject processDataActionQuery(JSONObject jQuery) throws Exception
	{
		JSONObject result = new JSONObject();
		JSONArray headerArray = new JSONArray();
		JSONArray dataArray = new JSONArray();

		long startTime = System.currentTimeMillis();

		// dr_name is required for both actions; add also needs data_file_path or data_doc_list,
		// and delete also needs query.
		if(!jQuery.has("dr_name"))
		{
			throw new Exception("Missing mandatory parameters - [dr_name]!");
		}

		// The action is read again from the request, since add and delete share this handler.
		if(jQuery.get("action").toString().equalsIgnoreCase("dr:/dr_data_add") && !jQuery.has("data_file_path") && !jQuery.has("data_doc_list"))
		{
			throw new Exception("Missing mandatory parameters - [data_file_path|data_doc_list]!");
		}

		if(jQuery.get("action").toString().equalsIgnoreCase("dr:/dr_data_delete") && !jQuery.has("query"))
		{
			throw new Exception("Missing mandatory parameters - [query]!");
		}

		JSONObject jResp = DE.DR().nodeActions().executeQuery(jQuery);

		// Only error_count is shown, as a one-column, one-row table; without it the table is empty
		// and only the time message remains.
		if(jResp.has("error_count"))
		{
			headerArray.put(new JSONObject().put(VAL_KEY, "error_count"));
			dataArray.put(new JSONArray().put(new JSONObject().put(VAL_KEY, jResp.getInt("error_count"))));
		}

		result.put(HEADER_ARRAY_KEY, headerArray);
		result.put(DATA_ARRAY_KEY, dataArray);

		result.put(MESSAGE_KEY, "[Time : " + ((System.currentTimeMillis() - startTime) / 1000.0) + " secs]");

		return result;
	}
}
