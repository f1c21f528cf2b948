/*
 * Static helpers shared by the web client's request handlers. One method marks entries of a JSON
 * result array whose device name already exists in the database: it collects the names, queries
 * with an IN condition and flags each entry. The time-pack methods keep the selected date range in
 * session attributes. storeTimePack writes startDate and endDate as calendar strings in the
 * handler's time zone, and getTimePack reads them back or, when either is missing, derives the
 * range from the request and caches it. getCombinedCriteria ANDs two criteria while tolerating
 * nulls.
 */
package com.calvodex.ela.webclient.ember.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.la.HtmlTimePack;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.elasticsearch.common.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

    public static final String CHECKED_AND_DISABLED = "isCheckedDisabled";
    public static final String DISABLED = "isDisabled";

    /**
     * Returns the same array it was given, changed in place. Matching ignores case: each database
     * value is lowercased and passed through InetAddressHandler.getNameFromFQDN, while each
     * entry's sourceKey value is only lowercased. An entry therefore matches only if it already
     * holds the form that reduction produces.
     */
    public static JSONArray findConflictOverDiscoveryObject(JSONArray resultJsonArray, String sourceKey, String dbKey,
                                                            Column condnColumn, SelectQueryImpl query){
        // A set, so duplicate names in the array yield one value in the IN list.
        HashSet<String> deviceSet = new HashSet<>();
        for(int index =0; index<resultJsonArray.length(); index++) {
            try {
                JSONObject jsonObject = resultJsonArray.getJSONObject(index);
                if (jsonObject.has(sourceKey)) {
                    deviceSet.add(jsonObject.optString(sourceKey, null));
                }
            } catch(Exception exp) {
                exp.printStackTrace();
            }
        }
        try {
            // 8: IN comparator
            Criteria criteria = new Criteria(condnColumn, deviceSet.toArray(new String[deviceSet.size()]), 8);
            // Combines with the criteria already on the query, so its existing conditions still
            // narrow the lookup.
            if(query.getCriteria() != null) {
                criteria = query.getCriteria().and(criteria);
                query.setCriteria(criteria);
            }
            DataObject dobj = PersistenceDBUtil.getPersistenceLite().get(query);
            // With no matching rows nothing is flagged, so entries carry no isCheckedDisabled key
            // at all rather than false.
            if(!dobj.isEmpty()) {
                Iterator iterator = dobj.getRows(condnColumn.getTableAlias());
                HashSet<String> alreadyAdded = new HashSet<>();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // A row whose dbKey value is null throws here, which jumps to the outer catch
                    // before any entry is flagged.
                    alreadyAdded.add(InetAddressHandler.getNameFromFQDN(row.get(dbKey).toString().toLowerCase()));
                }
                for (int index = 0; index < resultJsonArray.length(); index++) {
                    try {
                        JSONObject jsonObject = resultJsonArray.getJSONObject(index);
                        String deviceName = jsonObject.optString(sourceKey, null);
                        // Every entry gets true or false. An entry without sourceKey gives a null
                        // name and throws; it is left unflagged while the loop continues.
                        jsonObject.put(CHECKED_AND_DISABLED, alreadyAdded.contains(deviceName.toLowerCase()));
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            }
        } catch(Exception exp){
            exp.printStackTrace();
        }
        return resultJsonArray;
    }
    /**
     * Both attributes must be present to reuse the session range. If only one is set, the range is
     * recomputed from the request and both are overwritten.
     */
    public static TimePack getTimePack(ClientRequestHandler elarequestHandler){
        Object start = elarequestHandler.getSessionAttribute("startDate");
        Object end = elarequestHandler.getSessionAttribute("endDate");
        if(start != null && end != null){
                return new TimePack(start.toString(),end.toString(),elarequestHandler.getTimeZone());
        }
        else{
            HtmlTimePack hPack = new HtmlTimePack(elarequestHandler.getRequest());
            TimePack pack = hPack.getTimePack();
            elarequestHandler.setSessionAttribute("startDate", pack.getStartDate());
            elarequestHandler.setSessionAttribute("endDate", pack.getEndDate());
            return pack;
        }
    }

    /**
     * Both null gives null, and one null gives the other unchanged.
     */
    public static Criteria getCombinedCriteria(Criteria source, Criteria newCriteria){
        if(source != null) {
            if(newCriteria != null) {
                return source.and(newCriteria);
            }
            return source;
        }
        return newCriteria;
    }

    /**
     * Writes only the two date strings that getTimePack reads, formatted in the handler's time
     * zone.
     */
    public static void storeTimePack(ClientRequestHandler elarequestHandler, long startTime, long endTime) throws JSONException {
        elarequestHandler.setSessionAttribute("startDate", DateFormatUtil.getCalendarDateString(new Date(startTime), elarequestHandler.getTimeZone()));
        elarequestHandler.setSessionAttribute("endDate", DateFormatUtil.getCalendarDateString(new Date(endTime), elarequestHandler.getTimeZone()));
    }

    /**
     * Stores the same date strings plus the raw millisecond values and the filter details. An
     * empty or null label leaves any earlier CALENDAR_LABEL in place, while the filter value and
     * type are always overwritten, even with null.
     */
    public static void storeTimePack(ClientRequestHandler elarequestHandler, long startTime, long endTime, String label, String timeFilterValue, String timeFilterType) throws JSONException {
        elarequestHandler.setSessionAttribute("startDate", DateFormatUtil.getCalendarDateString(new Date(startTime), elarequestHandler.getTimeZone()));
        elarequestHandler.setSessionAttribute("endDate", DateFormatUtil.getCalendarDateString(new Date(endTime), elarequestHandler.getTimeZone()));
        elarequestHandler.setSessionAttribute("startTime", startTime);
        elarequestHandler.setSessionAttribute("endTime", endTime);
        if(!Strings.isNullOrEmpty(label)) {
            elarequestHandler.setSessionAttribute("CALENDAR_LABEL", label);
        }
        elarequestHandler.setSessionAttribute("TIME_FILTER_VALUE", timeFilterValue);
        elarequestHandler.setSessionAttribute("TIME_FILTER_TYPE", timeFilterType);
    }

}
