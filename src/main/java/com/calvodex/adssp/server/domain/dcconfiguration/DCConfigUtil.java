/*
 * Reads and deletes the domain-controller rows kept per domain in the DC configuration table, and
 * returns them as plain name lists, per-DC property sets or JSON. Each read filters on DOMAIN_NAME
 * and orders rows by PRIORITY_ID, so callers get controllers in priority order. The JSON variants
 * support an optional name search and paging driven by a caller-supplied navigation object. Errors
 * are printed and swallowed, so every method hands back whatever it had built so far (an empty
 * list, partial list, null or empty JSON) instead of throwing.
 */
package com.calvodex.adssp.server.domain.dcconfiguration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCConfigUtil {

    private static Logger logger = Logger.getLogger(DCConfigUtil.class.getName());

    public static final String DC_TABLE = "ADSMDCConfiguration";
    
    public static final String OU_DC_MAPPING_TABLE = "SSPOUDCMapping";
    
    public static final String OU_CONFIG_TABLE = "SSPOUConfiguration";
    
    public static final Integer DEF_DCS_COUNT = 3;

    /**
     * Returns the DOMAIN_CONTROLLER_NAME values for the domain in PRIORITY_ID order; the result is
     * empty both when no row matches and when the query fails.
     */
    public static ArrayList getDCNames(String domainName) {
        ArrayList dcNameList = new ArrayList();
        try {
            SelectQuery selQuery = new SelectQueryImpl(Table.getTable(DC_TABLE));
            selQuery.addSelectColumn(Column.getColumn(DC_TABLE, "*"));
            Criteria criteria = new Criteria(Column.getColumn(DC_TABLE, "DOMAIN_NAME"), domainName, 0);
            selQuery.setCriteria(criteria);
            SortColumn srtCol = new SortColumn(Column.getColumn(DC_TABLE, "PRIORITY_ID"), true);
            selQuery.addSortColumn(srtCol);
            DataObject dcDataObj = CommonUtil.getPersistence().get(selQuery);
            if (dcDataObj.isEmpty()) {
                return dcNameList;
            }
            Iterator ite = dcDataObj.getRows(DC_TABLE);
            Row rw;
            while (ite.hasNext()) {
                rw = (Row) ite.next();
                dcNameList.add((String) rw.get("DOMAIN_CONTROLLER_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dcNameList;
    }

    /**
     * Appends one Properties object per DC (keys MESSAGE, DCS, PRIORITY_ID, DC_ID) to the caller's
     * list and returns the name of the first row whose PRIORITY_ID is 1, or null if there is none.
     */
    public static String getDCDetails(String domainName, ArrayList dcsList) {
        String dcName;
        String firstDC = null;
        try {
            SelectQuery selQuery = new SelectQueryImpl(Table.getTable(DC_TABLE));
            selQuery.addSelectColumn(Column.getColumn(DC_TABLE, "*"));
            Criteria criteria = new Criteria(Column.getColumn(DC_TABLE, "DOMAIN_NAME"), domainName, 0);
            selQuery.setCriteria(criteria);
            SortColumn srtCol = new SortColumn(Column.getColumn(DC_TABLE, "PRIORITY_ID"), true);
            selQuery.addSortColumn(srtCol);
            DataObject dcDataObj = CommonUtil.getPersistence().get(selQuery);
            Row rw;

            // Rows are filtered again with the same criteria on the fetched DataObject; an
            // exception mid-loop leaves dcsList holding only the rows already added.
            Iterator ite = dcDataObj.getRows(DC_TABLE, criteria);
            while (ite.hasNext()) {
                rw = (Row) ite.next();
                dcName = (String) rw.get("DOMAIN_CONTROLLER_NAME");
                if (firstDC == null) {
                    // The cast assumes PRIORITY_ID is stored as a Long; any other type throws and
                    // ends the loop through the catch below.
                    if (((Long) rw.get("PRIORITY_ID")).longValue() == 1) {
                        firstDC = dcName;
                    }
                }
                Properties dcProps = new Properties();
                String msg = (String) rw.get("MESSAGE");
                // Properties is a Hashtable and rejects null values, so a missing message is
                // stored as the text "null" rather than left out.
                if (msg == null) {
                    dcProps.put("MESSAGE", "null");
                } else {
                    dcProps.put("MESSAGE", msg);
                }
                dcProps.put("DCS", dcName);
                dcProps.put("PRIORITY_ID", rw.get("PRIORITY_ID"));
                dcProps.put("DC_ID", rw.get("DOMAIN_CONTROLLER_ID"));
                dcsList.add(dcProps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstDC;
    }

    /**
     * Requests a one-row range from the ranged getDCsOfDomain and takes element 0; for a domain
     * with no DCs the array is empty, get(0) throws a JSONException, and the method returns null.
     */
    public static String getFirstDC(String domainName) {
        String dcName = null;
        try {
            Range range = new Range(0,1);
            JSONArray dcArray = getDCsOfDomain(domainName, range);
            dcName = (String) dcArray.get(0);
            } catch (Exception e) {
            e.printStackTrace();
        }
        return dcName;
    }

    /**
     * Removes every configuration row for the domain in one criteria-based delete; failures are
     * only printed.
     */
    public static void deleteDCDetails(String domainName) {
        try {
            Criteria dcCriteria = new Criteria(Column.getColumn(DC_TABLE, "DOMAIN_NAME"), domainName, 0);
            CommonUtil.getPersistence().delete(dcCriteria);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * With a null range all matching DCs are returned; otherwise the query is limited to that
     * range after ordering by PRIORITY_ID, which is what lets getFirstDC pick the top entry.
     */
    public static JSONArray getDCsOfDomain(String domainName,Range range)
    {
        JSONArray dcList = new JSONArray();
        try {
            SelectQuery dcQuery = new SelectQueryImpl(Table.getTable(DC_TABLE));
            Criteria crit = new Criteria(Column.getColumn(DC_TABLE, "DOMAIN_NAME"),domainName,0,false);
            dcQuery.setCriteria(crit);        
            dcQuery.addSortColumn(new SortColumn(Column.getColumn(DC_TABLE, "PRIORITY_ID"), true));
            dcQuery.addSelectColumn(Column.getColumn(DC_TABLE, "*"));
            if (range != null) {
                dcQuery.setRange(range);
            }
            // The generated SQL is built and logged only at FINE level, for tracing which rows
            // were selected.
            logger.log(Level.FINE, "SEL QUERY TO GET ALL DCS :: "+ RelationalAPI.getInstance().getSelectSQL(dcQuery));
            DataObject dObj= CommonUtil.getPersistence().get(dcQuery);
            if (!dObj.isEmpty()) {
                Iterator iter = dObj.getRows(DC_TABLE);
                
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    String dcName = (String) row.get("DOMAIN_CONTROLLER_NAME");
                    dcList.put(dcName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
            return dcList;
    }
    
    /**
     * Convenience entry for the unpaged, unfiltered case: without navigationDetails no count or
     * range is applied.
     */
    public static JSONObject getDefaultDCsOfDomain(String domainName) {
        JSONObject navigationAndSearchData = new JSONObject();
        navigationAndSearchData.put("isSearchMode", false);
        return getDCsOfDomain(domainName, navigationAndSearchData);
    }
    
    public static JSONObject getDCsOfDomain(String domainName, JSONObject navigationAndSearchData) {
        JSONObject jsonObject = new JSONObject();
        // isSearchMode is read with getBoolean outside the try, so a missing or non-boolean value
        // throws to the caller instead of yielding an empty result.
        boolean isSearchMode = navigationAndSearchData.getBoolean("isSearchMode");
        String searchData = navigationAndSearchData.optString("searchData", null);
        String navigation = navigationAndSearchData.optString("navigationDetails", null);
        try {
            JSONArray dclist = new JSONArray();
            JSONObject navigationDetails = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(DC_TABLE));
            Criteria crit = new Criteria(Column.getColumn(DC_TABLE, "DOMAIN_NAME"), domainName, 0, false);
            if (isSearchMode) {
                // In search mode the name filter is added to the domain filter, with the search
                // text wrapped in asterisks on both sides.
                crit = crit.and(new Criteria(Column.getColumn(DC_TABLE, "DOMAIN_CONTROLLER_NAME"), "*" + searchData + "*", 2, false));
            }
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(DC_TABLE, "PRIORITY_ID"), true));
            selectQuery.addSelectColumn(Column.getColumn(DC_TABLE, "*"));
            selectQuery.setCriteria(crit);
            int endCount = 0;
            int totalCount = 0;
            if (navigation != null) {
                navigationDetails = new JSONObject(navigation);
            }
            if (navigationDetails != null) {
                // The total is counted with the final criteria before the range is set, so the
                // helper can fit START_COUNT and RECORDS_PER_PAGE to the number of matches.
                totalCount += QueryUtil.getQueryResultCount(selectQuery);
                com.calvodex.adssp.server.util.CommonUtil.getRangeforNavData(navigationDetails, totalCount);
                selectQuery.setRange(new Range(navigationDetails.getInt("START_COUNT"), navigationDetails.getInt("RECORDS_PER_PAGE")));
            }
            // Unlike the other reads, this one goes through the cached persistence.
            DataObject dObj = com.calvodex.adssp.server.util.CommonUtil.getCachedPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {
                Iterator iter = dObj.getRows(DC_TABLE);

                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    String dcName = (String) row.get("DOMAIN_CONTROLLER_NAME");
                    dclist.put(dcName);
                    endCount++;
                }
            }
            jsonObject.put("ALL_DCs", dclist);
            if (navigationDetails != null) {
                // endCount is the number of rows actually returned for this page, written back
                // into navigationDetails alongside the adjusted start values.
                com.calvodex.adssp.server.util.CommonUtil.setEndCntForNavData(navigationDetails, endCount);
                jsonObject.put("NAVIGATION_DETAILS", navigationDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
