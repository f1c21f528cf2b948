/*
 * Rewrites a filter criteria tree in place before it is stored or shown. A node flagged "isArr" is
 * a group, and the method recurses into each child under "crit". A leaf keyed SEVERITY has its
 * comma-separated values converted one by one through the filter implementation. Every leaf loses
 * its "title".
 */
package com.calvodex.itsf.common.settings.lcfilter.util;

import com.calvodex.itsf.common.provider.ImplProvider;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogFilterCriteriaUtils
{
    public static void formatFilterCriteria(JSONObject criteria, boolean formatData, String logType) throws Exception
    {
        // Groups can nest, so the recursion reaches every leaf at any depth.
        if(criteria.optBoolean("isArr", false))
        {
            JSONArray criArr = (JSONArray) criteria.get("crit");
            for(int index = 0; index < criArr.length(); index++)
            {
                formatFilterCriteria(criArr.getJSONObject(index), formatData, logType);
            }
        }
        else
        {
            String queryKey = criteria.getString("key");
            if("SEVERITY".equalsIgnoreCase(queryKey))
            {
                String queryValue = criteria.getString("value");
                if(queryValue != null)
                {
                    // The set drops repeated values before conversion, so "3,3,5" is converted as
                    // two values, not three. Because the result is a HashSet, the joined output
                    // does not keep the input order.
                    HashSet<String> valueSet =  new HashSet<>(Arrays.asList(queryValue.split(",")));
                    HashSet<String> resultSet =  new HashSet<>();
                    for(String value : valueSet)
                    {
                        resultSet.add(String.valueOf(ImplProvider.getFilterImpl().convertSeverity(value, formatData, logType)));
                    }
                    criteria.put("value", String.join(",", resultSet));
                    JSONArray critArray = new JSONArray();
                    // "value_title" becomes a one-element array holding the whole joined string,
                    // not one element per severity.
                    critArray.put(String.join(",", resultSet));
                    criteria.put("value_title", critArray);
                }
            }
            // The title is removed from every leaf, whatever its key, and not only from severity
            // leaves.
            criteria.remove("title");
        }
    }
}
