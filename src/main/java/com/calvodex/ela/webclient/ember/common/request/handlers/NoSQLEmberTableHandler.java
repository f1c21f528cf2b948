/*
 * Reads a paged request for an index-backed table into a time range, page length, start point,
 * search direction, per-key document id lists and an optional partial field list. All values are
 * parsed once in the constructor and exposed through getters, and the few setters overwrite them
 * without checks. When the partial field list is sent, it narrows what ClientIndexDataFormatter
 * returns for tableUniqueIdentifier; otherwise the full column set is used. Any failure while
 * parsing becomes BaseStatusCode 7427.
 */
package com.calvodex.ela.webclient.ember.common.request.handlers;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.client.datasource.ClientIndexDataFormatter;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoSQLEmberTableHandler extends BaseJSONTableRequestHandler
{
	/**
	 * Taken from IS_BACKWARD_SEARCH and true when that key is absent.
	 */
	private boolean isFrwdSearch = true;
	
	private long startTime = -1;
	
	private long endtime = -1;
	
	/**
	 * The -1 defaults mark values the request did not supply, since optInt and optLong return the
	 * given fallback for absent or unconvertible keys.
	 */
	private int prestart = -1;
	
	private int preEnd = -1;
	
	private int pageLength = 0;

	private long startPoint = -1;
	
	private HashMap<String, ArrayList<String>> docDetailsMap = null;
	
	private ArrayList<FieldInfo<String>> indexColumns = null;
	
	/**
	 * Stays 2 unless INDEXTYPE is sent and not null.
	 */
	private int noSQLIndexType = 2;
	
	public NoSQLEmberTableHandler(JSONObject request, Locale locale) throws BaseStatusCode
	{
		super(request, locale);
		try
		{
			prestart = reqJsonObject.optInt("PRE_START", -1);
			preEnd = reqJsonObject.optInt("PRE_END", -1);
			// PAGE_LENGTH wins over LIMIT when both are sent; with neither, the page length is 0.
			if(reqJsonObject.has("PAGE_LENGTH"))
			{
				pageLength = reqJsonObject.optInt("PAGE_LENGTH", 0);
			}
			else
			{
				pageLength = reqJsonObject.optInt("LIMIT", 0);
			}
			isFrwdSearch = reqJsonObject.optBoolean("IS_BACKWARD_SEARCH", true);
			startTime = reqJsonObject.optLong("START_TIME", -1);
			endtime = reqJsonObject.optLong("END_TIME", -1);
			startPoint = reqJsonObject.optLong("STARTFROM", -1);
			// isNull also covers an absent key, so the map stays null unless details are sent.
			if(!reqJsonObject.isNull("NOSQL_DOCID_DETAILS"))
			{
				setDocIDDetails(reqJsonObject.getJSONObject("NOSQL_DOCID_DETAILS"));
			}
			if(!reqJsonObject.isNull("INDEXTYPE"))
			{
				noSQLIndexType = reqJsonObject.getInt("INDEXTYPE");
			}
			if(!reqJsonObject.isNull("PARTIAL_INDEXCOLUMN"))
			{
				 JSONArray partialList = reqJsonObject.getJSONArray("PARTIAL_INDEXCOLUMN");
				 indexColumns = new ArrayList<>();
		         for(int index = 0 ; index < partialList.length() ; index++)
		         {
		             JSONObject jsonObject = (JSONObject) partialList.getJSONObject(index);
		             // Only field keys are kept; unlike the relational handler, no table name is
		             // read from these entries.
		             JSONArray columnArray = jsonObject.getJSONArray("COLUMN_LIST");
		             for(int colIndex = 0 ; colIndex< columnArray.length() ; colIndex++)
		             {
		            	 indexColumns.add(new FieldInfo<String>().setFieldKey(columnArray.optString(colIndex,null)));
		             }
		         }
			}
		}
		catch (Exception exp)
		{
		    // Catches every exception, not just JSON ones, so a wrongly typed element also ends in
		    // this status code.
		    throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
	
	public int getNoSQLIndexType()
    {
        return noSQLIndexType;
    }

	public int getPrestart()
	{
		return prestart;
	}
	public int getPreEnd()
	{
		return preEnd;
	}

	/**
	 * Setters store values as given, with no clamping.
	 */
	public void setPrestart(int prestart)
	{
		this.prestart = prestart;
	}

	public void setPreEnd(int preEnd)
	{
		this.preEnd = preEnd;
	}

	public void setPageLength(int pageLength)
	{
		this.pageLength = pageLength;
	}

	public boolean isFrwdSearch()
	{
		return isFrwdSearch;
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	public long getEndtime()
	{
		return endtime;
	}
	
	public int getPageLength()
	{
		return pageLength;
	}
	
	public long getStartPoint()
	{
		return startPoint;
	}
	
	/**
	 * Maps each key of the details object to its array of ids. Every value must be a JSON array,
	 * or getJSONArray throws.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
    private void setDocIDDetails(JSONObject docIDDetails) throws JSONException
	{
        docDetailsMap =  new HashMap<>();
		Iterator itr = docIDDetails.keys();
        while (itr.hasNext())
        {
            String indexFile = (String)itr.next();
            docDetailsMap.put(indexFile, jsonArrayToStringList(docIDDetails.getJSONArray(indexFile)));
        }
	}
	
	public HashMap<String, ArrayList<String>> getDocIDDetails()
	{
		return docDetailsMap;
	}
	
	private static ArrayList<String> jsonArrayToStringList(JSONArray  array) throws JSONException
	{
	    ArrayList<String> result = new ArrayList<>(array.length());
	    for (int index = 0 ; index<array.length() ; index++)
	    {
	        // Non-string elements are converted to text, and missing ones become null.
	        result.add(array.optString(index,null));
	    }
	    return result;
	}
	
	/**
	 * A PARTIAL_INDEXCOLUMN list that was sent but is empty still takes the narrowed call.
	 */
	public ArrayList<FieldInfo<String>> getNOSQLColumnList() throws BaseStatusCode
	{
		if(indexColumns == null)
		{
			return ClientIndexDataFormatter.getInstence().getColumnList(tableUniqueIdentifier);
		}
		return ClientIndexDataFormatter.getInstence().getColumnList(tableUniqueIdentifier,indexColumns);
	}

	public Map<String, ArrayList<FieldInfo<String>>> getAllNOSQLColumns() throws BaseStatusCode
	{
		if(indexColumns == null)
		{
			return ClientIndexDataFormatter.getInstence().getAllColumns(tableUniqueIdentifier);
		}
		return ClientIndexDataFormatter.getInstence().getAllColumns(tableUniqueIdentifier,indexColumns);
	}
}
