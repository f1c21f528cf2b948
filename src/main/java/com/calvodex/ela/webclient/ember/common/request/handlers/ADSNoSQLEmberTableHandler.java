/*
 * Turns a table request JSON into paging, time-range, NoSQL document-ID and partial-column
 * settings, all read once in the constructor from the inherited reqJsonObject. Any parsing failure
 * there is reported as status 7427. The resulting fields are then read through getters. The
 * getNOSQLColumnList and getAllNOSQLColumns methods pass the table identifier to the shared
 * ADSClientIndexDataFormatter instance, adding the parsed partial columns when the request named
 * any.
 */
package com.calvodex.ela.webclient.ember.common.request.handlers;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ela.server.common.client.datasource.ADSClientIndexDataFormatter;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSNoSQLEmberTableHandler extends BaseClientTableRequestHandler {

    /**
     * Filled from the IS_BACKWARD_SEARCH flag, default true; when true the previous-page window is
     * placed below the start point, otherwise above it.
     */
    private boolean isFrwdSearch = true;
    private boolean isLastPage = false;
    private long startTime = -1;
    private long endtime = -1;
    private int prestart = -1;
    private int preEnd = -1;
    private int pageLength = 0;
    private long startPoint = -1;
    /**
     * Stays null unless the request carries NOSQL_DOCID_DETAILS.
     */
    private HashMap<String, ArrayList<String>> docDetailsMap = null;
    /**
     * Null means no PARTIAL_INDEXCOLUMN was given, which makes the column getters use the full
     * column list.
     */
    private ArrayList<FieldInfo<String>> indexColumns = null;
    /**
     * Kept at 2 unless INDEXTYPE is present in the request.
     */
    private int noSQLIndexType = 2;

    /**
     * method to construct.
     *
     * @param request
     * @param locale
     * @throws BaseStatusCode
     */
    public ADSNoSQLEmberTableHandler(JSONObject request, Locale locale) throws BaseStatusCode {
        super(request, locale);
        try {
            prestart = reqJsonObject.optInt("PRE_START", -1);
            preEnd = reqJsonObject.optInt("PRE_END", -1);
            // PAGE_LENGTH wins when present, even if LIMIT is also sent; with neither key the page
            // length stays 0.
            if (reqJsonObject.has("PAGE_LENGTH")) {
                pageLength = reqJsonObject.optInt("PAGE_LENGTH", 0);
            } else {
                pageLength = reqJsonObject.optInt("LIMIT", 0);
            }

            // The nested DATE object is used only for non-count requests; otherwise
            // START_TIME/END_TIME are read, and the lowercase startTime/endTime keys are tried
            // only when both of those are missing.
            if (reqJsonObject.optJSONObject("DATE") != null && !reqJsonObject.optBoolean("COUNT_ONLY_REQUEST")) {
                startTime = reqJsonObject.getJSONObject("DATE").optLong("startTime", -1);
                endtime = reqJsonObject.getJSONObject("DATE").optLong("endTime", -1);
            } else {
                startTime = reqJsonObject.optLong("START_TIME", -1);
                endtime = reqJsonObject.optLong("END_TIME", -1);
                if ((startTime == -1) && (endtime == -1)) {
                    startTime = reqJsonObject.optLong("startTime", -1);
                    endtime = reqJsonObject.optLong("endTime", -1);
                }
            }

            isFrwdSearch = reqJsonObject.optBoolean("IS_BACKWARD_SEARCH", true);
            startPoint = reqJsonObject.optLong("STARTFROM", -1);
            isLastPage = reqJsonObject.optBoolean("isLastPage", false);
            // Any start point other than 1 enters this branch on a non-last page, including the -1
            // default when STARTFROM is absent. It overrides PRE_START/PRE_END: with STARTFROM 51,
            // page length 25 and the flag true, startPoint becomes 50, prestart 25 and preEnd 49;
            // with the flag false, prestart is 75 and preEnd 51.
            if ((startPoint != 1) && (!isLastPage)) {
                startPoint = startPoint - 1;
                prestart = (isFrwdSearch == true) ? ((int) startPoint) - pageLength : ((int) startPoint) + pageLength;
                preEnd = (isFrwdSearch == true) ? ((int) startPoint) - 1 : ((int) startPoint) + 1;
            }
            // isNull is true both for a missing key and for a JSON null, so either leaves
            // docDetailsMap null.
            if (!reqJsonObject.isNull("NOSQL_DOCID_DETAILS")) {
                setDocIDDetails(reqJsonObject.getJSONObject("NOSQL_DOCID_DETAILS"));
            }
            if (!reqJsonObject.isNull("INDEXTYPE")) {
                noSQLIndexType = reqJsonObject.getInt("INDEXTYPE");
            }
            if (!reqJsonObject.isNull("PARTIAL_INDEXCOLUMN")) {
                JSONArray partialList = reqJsonObject.getJSONArray("PARTIAL_INDEXCOLUMN");
                indexColumns = new ArrayList();

                // Every COLUMN_LIST of every entry is flattened, in order, into one list of field
                // keys; duplicate keys are kept.
                for (int index = 0; index < partialList.length(); index++) {
                    JSONObject jsonObject = partialList.getJSONObject(index);
                    JSONArray columnArray = jsonObject.getJSONArray("COLUMN_LIST");

                    for (int colIndex = 0; colIndex < columnArray.length(); colIndex++) {
                        indexColumns.add(new FieldInfo().setFieldKey(columnArray.optString(colIndex, null)));
                    }
                }
            }
        } catch (Exception exp) {
            // Wrong-typed values (for example a non-object DATE or a non-integer INDEXTYPE) and
            // any other exception all end up as this status.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

    }

    /**
     * method to getnosqlindextype
     */
    public int getNoSQLIndexType() {
        return this.noSQLIndexType;
    }

    /**
     * method to getPrestart
     *
     * @return int
     */
    public int getPrestart() {
        return prestart;
    }

    /**
     * method to getPreEnd
     *
     * @return int
     */
    public int getPreEnd() {
        return preEnd;
    }

    /**
     * method to setPrestart
     *
     * @param prestart
     */
    public void setPrestart(int prestart) {
        this.prestart = prestart;
    }

    /**
     * method to setPreEnd
     *
     * @param preEnd
     */
    public void setPreEnd(int preEnd) {
        this.preEnd = preEnd;
    }

    /**
     * method to setPageLength
     *
     * @param pageLength
     */
    public void setPageLength(int pageLength) {
        this.pageLength = pageLength;
    }

    /**
     * method to getisFrwdSearch
     *
     * @return boolean
     */
    public boolean isFrwdSearch() {
        return isFrwdSearch;
    }

    /**
     * isLastPage .
     *
     * @return boolean.
     */
    public boolean isLastPage() {
        return isLastPage;
    }

    /**
     * getStartTime.
     *
     * @return long.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * getEndTime.
     *
     * @return long.
     */
    public long getEndtime() {
        return endtime;
    }

    /**
     * getPageLength.
     *
     * @return int.
     */
    public int getPageLength() {
        return pageLength;
    }

    /**
     * getStartPoint.
     *
     * @return long.
     */
    public long getStartPoint() {
        return startPoint;
    }

    /**
     * setDocIDDetails.
     *
     * @param docIDDetails
     */
    private void setDocIDDetails(JSONObject docIDDetails) throws JSONException {
        // Built in a local map and assigned only after every key is converted, so a failing entry
        // leaves the field unchanged.
        HashMap<String, ArrayList<String>> docDetailsMap = new HashMap();
        Iterator<?> itr = docIDDetails.keys();
        while (itr.hasNext()) {
            String indexFile = (String) itr.next();
            docDetailsMap.put(indexFile, jsonArrayToStringList(docIDDetails.getJSONArray(indexFile)));
        }
        this.docDetailsMap = docDetailsMap;
    }

    public HashMap<String, ArrayList<String>> getDocIDDetails() {
        return docDetailsMap;
    }

    private static ArrayList<String> jsonArrayToStringList(JSONArray array)
            throws JSONException {
        // Presized to the array length; missing entries are stored as null rather than skipped.
        ArrayList<String> result = new ArrayList(array.length());
        for (int index = 0; index < array.length(); index++) {
            result.add(array.optString(index, null));
        }

        return result;
    }

    /**
     * getNOSQLColumnList.
     *
     * @return ArrayList<FieldInfo<String>>
     */
    public ArrayList<FieldInfo<String>> getNOSQLColumnList() throws BaseStatusCode {
        // Without partial columns the formatter resolves columns from the table identifier alone.
        if (this.indexColumns == null) {
            return ADSClientIndexDataFormatter.getInstence().getColumnList(this.tableUniqueIdentifier);
        }

        return ADSClientIndexDataFormatter.getInstence().getColumnList(this.tableUniqueIdentifier, this.indexColumns);
    }

    /**
     * getAllNOSQLColumns.
     *
     * @return Map<String, ArrayList<FieldInfo<String>>>
     */
    public Map<String, ArrayList<FieldInfo<String>>> getAllNOSQLColumns() throws BaseStatusCode {
        // Same choice as getNOSQLColumnList: the overload with indexColumns is used only when the
        // request listed partial columns.
        if (this.indexColumns == null) {
            return ADSClientIndexDataFormatter.getInstence().getAllColumns(this.tableUniqueIdentifier);
        }

        return ADSClientIndexDataFormatter.getInstence().getAllColumns(this.tableUniqueIdentifier, this.indexColumns);
    }
}
