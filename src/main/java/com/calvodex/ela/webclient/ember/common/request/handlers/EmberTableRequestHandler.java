/*
 * Turns a table-view request JSON into paging values and query pieces for a relational data
 * source: columns, sort order, search, OU filter and custom criteria. The constructor reads
 * paging, autocomplete, search type and an optional partial column list once. The getters later
 * build Column, SortColumn and Criteria objects on demand from the inherited reqJsonObject and
 * tableUniqueIdentifier. When the partial column list is present, it narrows the column lists
 * fetched from ClientDBDataFormatter. JSON read failures in the constructor and in the OU filter
 * builder surface as BaseStatusCode 7427.
 */
package com.calvodex.ela.webclient.ember.common.request.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.client.datasource.ClientDBDataFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see BaseJSONTableRequestHandler
 */

public class EmberTableRequestHandler extends BaseJSONTableRequestHandler
{
	/**
	 * Stays 0 when LIMIT is absent and the request is not autocomplete; setLimit clamps negatives
	 * to 0.
	 */
	private int limit = 0;

	/**
	 * Defaults to 1, though setOffset accepts 0 as its lowest value.
	 */
	private int offset = 1;

	private boolean isAutoComplete = false;

	private Integer searchType = null;

	/**
	 * Null means no PARTIAL list was sent, which makes both column getters ask the formatter for
	 * every column of the table.
	 */
	private ArrayList<Column> columnArrayList = null;

	public EmberTableRequestHandler(JSONObject request, Locale locale) throws BaseStatusCode
	{
		super(request, locale);
		try
		{
			// Autocomplete is true only when the key exists and holds true; getBoolean throws for
			// non-boolean values, which ends in status 7427.
			isAutoComplete = reqJsonObject.has("IS_AUTOCOMPLETE") && reqJsonObject.getBoolean("IS_AUTOCOMPLETE");
			searchType = reqJsonObject.has("SEARCH_TYPE")?reqJsonObject.getInt("SEARCH_TYPE"):null;
            // Autocomplete ignores LIMIT and STARTFROM and always pages 7 rows from offset 1.
            if (isAutoComplete)
            {
                limit = 7;
                offset = 1;
            }
            else
            {
                if (reqJsonObject.has("LIMIT"))
                {
                    limit = reqJsonObject.getInt("LIMIT");
                }
                
                if (reqJsonObject.has("STARTFROM"))
                {
                    offset = reqJsonObject.getInt("STARTFROM");
                }
            }
            if(reqJsonObject.has("PARTIAL"))
            {
                JSONArray partialList = reqJsonObject.getJSONArray("PARTIAL");
                columnArrayList = new ArrayList<>();
                for(int index = 0 ; index < partialList.length() ; index++)
                {
                    // Each PARTIAL entry supplies one table name shared by every name in its
                    // COLUMN_LIST; a missing TABLE_NAME yields a null table for those columns.
                    JSONObject jsonObject = (JSONObject) partialList.getJSONObject(index);
                    String tableName = jsonObject.optString("TABLE_NAME", null);
                    JSONArray columnArray = jsonObject.getJSONArray("COLUMN_LIST");
                    for(int colIndex = 0 ; colIndex< columnArray.length() ; colIndex++)
                    {
                        Column column = Column.getColumn(tableName, columnArray.optString(colIndex,null));
                        columnArrayList.add(column);
                    }
                }
            }
		}
		catch (JSONException e)
		{
			// Any malformed key read above becomes this status code, so callers never see the raw
			// JSONException.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Chooses the full or narrowed column list by whether PARTIAL was sent; an empty PARTIAL array
	 * still counts as sent and takes the narrowed call.
	 */
	public ArrayList<Column> getSQLColumnList() throws BaseStatusCode
	{
		if(columnArrayList == null)
		{
			return ClientDBDataFormatter.getInstence().getColumnList(tableUniqueIdentifier);
		}
		return ClientDBDataFormatter.getInstence().getColumnList(tableUniqueIdentifier,columnArrayList);
	}

	/**
	 * Makes the same full-or-narrowed choice as getSQLColumnList, returning the formatter's map
	 * form instead of a flat list.
	 */
	public Map<String, ArrayList<Column>> getAllSQLColumns() throws BaseStatusCode
	{
		if(columnArrayList == null)
		{
			return ClientDBDataFormatter.getInstence().getAllColumns(tableUniqueIdentifier);
		}
		return ClientDBDataFormatter.getInstence().getAllColumns(tableUniqueIdentifier,columnArrayList);
	}

    /**
     * Returns the request value for the key as a list, or null both when the key is absent and
     * when reading it fails; tableName and columnName are not used here.
     */
    public List<?> getCustomValues(String customCriteriaKey,String tableName,String columnName,boolean isMultivalue)
    {
        try
        {
            if (!containsParameter(customCriteriaKey))
            {
                return null;
            }
            if (isMultivalue)
            {
                // String.split drops trailing empty parts, so "a,b," gives [a, b], and nothing is
                // trimmed, so "a, b" keeps the leading space on b.
                String[] lisValue = getString(customCriteriaKey).split(",");
                return Arrays.asList(lisValue);
            }
            else
            {
                String value=getString(customCriteriaKey);
                return Arrays.asList(value);
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            return null;
        }
    }

	public int getLimit()
	{
		return limit;
	}

	/**
	 * Insert the value for this to change limit.Minimum value is 0
	 *
	 * @param limit
	 */
	public void setLimit(int limit)
	{
		// Clamps the argument in place, so setLimit(-5) stores 0.
		if (limit < 0)
		{
			limit = 0;
		}
		this.limit = limit;
	}

	public void setOffset(int offset)
	{
		if (offset < 0)
		{
			offset = 0;
		}
		this.offset = offset;
	}

	public int getOffset()
	{
		return offset;
	}

	public boolean isAutoComplete()
	{
		return isAutoComplete;
	}


	/**
	 * Null in gives null out; elements that are missing become empty strings through optString.
	 */
	private static String[] getStringArray(JSONArray jsonArray)
	{
		String[] stringArray = null;
		if (jsonArray != null)
		{
			int length = jsonArray.length();
			stringArray = new String[length];
			for (int i = 0; i < length; i++)
			{
				stringArray[i] = jsonArray.optString(i);
			}
		}
		return stringArray;
	}

    public Criteria getSQLOUFilterCriteria(String tableName,String columnName) throws BaseStatusCode
	{
        Criteria criteria = null;
		try
		{
			// isNull is true for an absent key as well as for JSON null, so either case skips that
			// filter.
			JSONArray filterListJsonArray = reqJsonObject.isNull("OU_CHILD_FILTER") ? null : reqJsonObject.getJSONArray("OU_CHILD_FILTER");
			if (filterListJsonArray != null && filterListJsonArray.length()>0)
			{
                // All child values go into a single criteria on the given column.
                criteria =  new Criteria(Column.getColumn(tableName, columnName),getStringArray(filterListJsonArray),8);
			}
            filterListJsonArray = reqJsonObject.isNull("OU_PARENT_FILTER") ? null : reqJsonObject.getJSONArray("OU_PARENT_FILTER");

            if(filterListJsonArray != null && filterListJsonArray.length()>0)
            {
                // Each parent value becomes its own criteria prefixed with "*" and is ORed onto
                // the result. For child [A] and parent [B, C], the result is the A criteria OR *B
                // OR *C. It stays null when both lists are empty or absent.
                for(int index = 0 ; index < filterListJsonArray.length() ; index++)
                {
                    if(criteria == null)
                    {
                        criteria = new Criteria(Column.getColumn(tableName, columnName),"*" + filterListJsonArray.optString(index,null),2);
                    }
                    else
                    {
                        criteria = criteria.or(new Criteria(Column.getColumn(tableName, columnName),"*" + filterListJsonArray.optString(index,null),2));
                    }
                }
            }

            return criteria;
		}
		catch (Exception exp)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}


	public Column getSQLSearchByColumn() throws JSONException
	{
		// SEARCHBY and SEARCH_TABLE must both be present and non-null to get a column; otherwise
		// null is returned.
		String searchColumn = reqJsonObject.isNull("SEARCHBY")?null:reqJsonObject.optString("SEARCHBY", null);
		String searchTable = reqJsonObject.isNull("SEARCH_TABLE")?null:reqJsonObject.optString("SEARCH_TABLE", null);

		if (searchColumn != null && searchTable != null)
		{
			return Column.getColumn(searchTable, searchColumn);
		}
		return null;
	}

	public String getSQLSearchActionValue() throws JSONException
	{
		return reqJsonObject.optString("SEARCH_VALUE", null);
	}

	@Deprecated
	public boolean isSearchRequest() throws JSONException
	{
		// True on key presence alone, even when the value is empty or JSON null.
		return reqJsonObject.has("SEARCH_VALUE");
	}

	public List<SortColumn> getSQLSortColumns() throws JSONException
	{
		ArrayList<SortColumn> sortColumns = new ArrayList<>();
		String sortBy = reqJsonObject.has("SORTBY") ? reqJsonObject.optString("SORTBY", null) : null;
		String sortByTable = reqJsonObject.has("SORTBY_TABLE") ? reqJsonObject.optString("SORTBY_TABLE", null) : null;
		// Ascending when SORTTYPE is absent or equal to "1"; any other value, such as "0", sorts
		// descending.
		Boolean isAscending = reqJsonObject.has("SORTTYPE") == false || reqJsonObject.optString("SORTTYPE", null).equals("1");
		// Missing or empty sort names give an empty list rather than null.
		if (sortBy != null && sortByTable != null && !sortBy.equals("") && !sortByTable.equals(""))
		{
			SortColumn sortColumn = new SortColumn(Column.getColumn(sortByTable, sortBy), isAscending);
			sortColumns.add(sortColumn);
		}
		return sortColumns;
	}

	public Criteria getSQLSearchCriteria() throws JSONException
	{
		String searchColumn = reqJsonObject.has("SEARCHBY") ? reqJsonObject.optString("SEARCHBY", null) : null;
		String searchTable = reqJsonObject.has("SEARCH_TABLE") ? reqJsonObject.optString("SEARCH_TABLE", null) : null;
		String searchValue = reqJsonObject.has("SEARCH_VALUE") ? reqJsonObject.optString("SEARCH_VALUE", null) : null;
		int comparator = 12;

		if (searchColumn != null && searchTable != null)
		{
			// Backslashes are doubled before the criteria is built, so a search for a\b is passed
			// on as a\\b.
			searchValue = searchValue.replace("\\", "\\\\");
			return new Criteria(Column.getColumn(searchTable, searchColumn), searchValue, comparator);
		}
		return null;
	}

    /**
     * Builds a criteria on tableName.columnName from the request value: a comma-split array for
     * multivalue keys, a single value otherwise. Returns null when the key is absent or on any
     * error.
     */
    public Criteria getSQLCustomCriteria(String customCriteriaKey,String tableName,String columnName,boolean isMultivalue)
    {
        try
        {
            if (!containsParameter(customCriteriaKey))
            {
                return null;
            }
            if (isMultivalue)
            {
                String[] lisValue = getString(customCriteriaKey).split(",");
                return new Criteria(Column.getColumn(tableName, columnName), lisValue, 8);
            }
            else
            {
                String value=getString(customCriteriaKey);
                return new Criteria(Column.getColumn(tableName, columnName), value, 0);
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            return null;
        }
    }

    /**
     * Returns SEARCH_TYPE from the request when it was sent, otherwise the caller's default.
     */
    public Integer getoptSearchType(Integer defaultType){
		if(searchType==null)
			return defaultType;
		return searchType;
	}
}
