/*
 * Translates stored identifiers in report and search data into readable values and memoizes the
 * results in static caches: host id to device display name, and log format id and name in both
 * directions. The format lookups fill both format caches together, so a pair resolved one way is
 * also served by the reverse lookup. The remove methods drop only the forward entry they are
 * given. convertSearchResult applies the host conversion and a timestamp reformat to search rows
 * in place.
 */
package com.calvodex.ela.server.adsreports.converter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.ADSCache;
import com.calvodex.ela.server.log.converters.DeviceDisplayNameConverter;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;

public class ReportConverter {

    // HOSTID to DISPLAYNAME Cache
    private static final ADSCache<Long, String> CACHE_DISPLAYNAME = new ADSCache<>();
    // FORMATID to FORMATNAME Cache
    private static final ADSCache<Long, String> CACHE_FORMATNAME = new ADSCache<>();
    // FORMATNAME to FORMATID Cache
    private static final ADSCache<String, Long> CACHE_FORMATID = new ADSCache<>();

    public static String getDisplayName(long hostid) throws DataAccessException, JSONException {

        // Do cache lookup
        String dname = (String) CACHE_DISPLAYNAME.get(hostid);
        // Cache not found
        if (dname == null) {
            // On a miss, the value comes from DeviceDisplayNameConverter and is stored exactly as
            // returned.
            dname = DeviceDisplayNameConverter.getDisplayName(hostid);
            // Store in cache
            CACHE_DISPLAYNAME.put(hostid, dname);
        }

        return dname;
    }

    public static void removeDisplayNameCache(Long hostid) {
        CACHE_DISPLAYNAME.remove(hostid);
    }

    public static String getFormatName(long formatid) throws DataAccessException, JSONException {

        // Do cache lookup
        String dname = (String) CACHE_FORMATNAME.get(formatid);
        // Cache not found
        if (dname == null) {
            DataObject dobj = PersistenceDBUtil.getPersistenceLite().get("ELALogFormatDetails", new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), formatid, 0));
            // If entry found then get the format name else return '-'
            if (!dobj.isEmpty()) {
                dname = (String) dobj.getFirstValue("ELALogFormatDetails", "FORMAT_DESCRIPTION");
            } else {
                dname = "-";
            }

            // Store in cache's
            CACHE_FORMATNAME.put(formatid, dname);
            // Registering the reverse pair lets a later getFormatId for this name answer from the
            // cache.
            CACHE_FORMATID.put(dname, formatid);
        }

        return dname;
    }

    public static Long getFormatId(String formatName) throws DataAccessException, JSONException {

        // Do cache lookup
        Long formatId = (Long) CACHE_FORMATID.get(formatName);
        // Cache not found
        if (formatId == null) {
            try {
                formatId = LogFormatHandler.getAppFormatID(formatName);
            }
            catch(DataAccessException exp){
                // A DataAccessException from the handler becomes -1, which is cached like a real
                // id. Later calls for this name return -1 without retrying, and getFormatName(-1)
                // then returns this name.
                formatId = -1L;
            }
            // Store in cache's
            CACHE_FORMATID.put(formatName, formatId);
            CACHE_FORMATNAME.put(formatId, formatName);
        }

        return formatId;
    }

    public static void removeFormatNameCache(Long formatid) {
        CACHE_FORMATNAME.remove(formatid);
    }

    /*
     * Search result converter to convert HOSTID into DISPLAYNAME
     * and to reformat LASTLOGINTIME
     *
     * @param searchResultList List - List of search results.
     * @param searchResultFormat LuceneConstants.ResultFormat - List of List or
     * List of Map
     * @param viewFields List - View columns list
     *
     */
    public static List convertSearchResult(List searchResultList, LuceneConstants.ResultFormat searchResultFormat, List viewFields) {
        // LIST_OF_LIST rows are positional, and viewFields gives the column index; for example,
        // viewFields ["TIME","HOSTID"] means element 1 of each row holds the host id as a decimal
        // string. Formats other than the two handled here return the list untouched.
        if (searchResultFormat == LuceneConstants.ResultFormat.LIST_OF_LIST) {
            // perform conversion on HOSTID
            int indexOfID = viewFields.indexOf("HOSTID");
            if (indexOfID != -1) {
                for (int i = 0; i < searchResultList.size(); i++) {
                    List result = (List) searchResultList.get(i);
                    try {
                        // A value that fails to parse or resolve is printed via printStackTrace
                        // and left as it was, and the loop moves on to the next row.
                        result.set(indexOfID, getDisplayName(Long.parseLong((String) result.get(indexOfID))));
                    } catch (NumberFormatException | DataAccessException | JSONException e) {
                        e.printStackTrace();
                    }
                    // The row was modified in place, so this set stores the same object back and
                    // leaves the list's contents as they already are.
                    searchResultList.set(i, result);
                }
            }

            // perform conversion on LASTLOGINTIME
            int index = viewFields.indexOf("LASTLOGINTIME");
            if (index != -1) {
                for (int i = 0; i < searchResultList.size(); i++) {
                    List result = (List) searchResultList.get(i);
                    try {
                        // Only NumberFormatException is caught here. The source text is read with
                        // the pattern "yyyy-MM-dd HH:mm:ss.SS" and rewritten in the display
                        // pattern from DateFormatUtil.
                        String s = DateFormatUtil.convertToFormat((String) result.get(index), "yyyy-MM-dd HH:mm:ss.SS", DateFormatUtil.getDisplayDateformat());
                        result.set(index, s);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    searchResultList.set(i, result);
                }
            }
        } else if (searchResultFormat == LuceneConstants.ResultFormat.LIST_OF_MAP) {

            for (int i = 0; i < searchResultList.size(); i++) {
                // Each LIST_OF_MAP entry is a list whose first element is the row's LinkedHashMap
                // of field name to value.
                List listOfList = (List) searchResultList.get(i);

                LinkedHashMap mapData = (LinkedHashMap) listOfList.get(0);

                // Perform conversion on 'hostID'
                String hostID = (String) mapData.get("HOSTID");
                if (hostID != null) {
                    // Search highlighting wraps matched text in em tags, so "<em
                    // class='searchNewHighLight'>12</em>" becomes "12" before parsing; on failure,
                    // the highlighted original stays in the map.
                    hostID = hostID.replace("<em class='searchNewHighLight'>", "").replace("</em>", "");
                    try {
                        mapData.put("HOSTID", getDisplayName(Long.parseLong(hostID)));
                    } catch (NumberFormatException | DataAccessException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                listOfList.set(0, mapData);
                searchResultList.set(i, listOfList);
            }
        }
        // Returns the same list instance that was passed in, now holding the converted values.
        return searchResultList;
    }
}
