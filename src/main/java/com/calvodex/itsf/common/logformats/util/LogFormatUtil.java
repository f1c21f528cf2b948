/*
 * Static helpers that answer questions about log formats by querying the persistence layer, plus
 * string functions that derive node, file and custom names from a format name. No state is shared
 * between methods; each builds its own SelectQuery or Criteria over tables such as
 * Parser_LogFormats, Parser_Locale2FormatMapping, Parser_Rules, ELALogFormatCategory,
 * LogTypeMapping and HostDetails, runs it, and reshapes the rows into a boolean, id, map or
 * JSONArray. Locale-dependent queries are pinned to en_US, and getFormatToCustomRulesCount calls
 * getLocaleId for that id before running its own query. xmlNodeNameForFormat depends on the
 * private isValidXMLNodeName check.
 */
package com.calvodex.itsf.common.logformats.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.logformats.constants.LogFormatConstants;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.StringReader;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * This utility class contains common helper function for various operation
 * related to Log Formats
 * 
 * 
 */
public class LogFormatUtil {

    /**
     * checks whether the formatDisplayName has been used in adsLogType or log Format
     * already.
     * 
     * @param formatDisplayName Format Display Name
     * @param excludeFormatName fmt - display name will not be compared to this fmt
     *            (for editing)
     * @return formatDispName is available or not
     * @throws DataAccessException error while retrieving data
     */
    public static Boolean isFormatDisplayNamePresent (String formatDisplayName, String excludeFormatName) throws DataAccessException {

        // Two lookups decide the answer: ADSLogTypes matched on NAME or SERVER_VALUE, and
        // Parser_LogFormats matched on FORMAT_NAME or FORMAT_DESC; a hit in either table means the
        // display name is already taken.
        Persistence per = CommonUtil.getPersistence();

        SelectQuery adsLogTypeSQ = new SelectQueryImpl (Table.getTable("ADSLogTypes"));
        adsLogTypeSQ.addSelectColumn(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"));
        adsLogTypeSQ.addSelectColumn(Column.getColumn("ADSLogTypes", "NAME"));

        Criteria serverName = new Criteria(new Column("ADSLogTypes", "SERVER_VALUE"), formatDisplayName, QueryConstants.EQUAL, false);
        Criteria name = new Criteria(new Column("ADSLogTypes", "NAME"), formatDisplayName, QueryConstants.EQUAL, false);
        Criteria adsLogTypeCriteria = name.or(serverName);
        // When editing, rows whose SERVER_VALUE equals excludeFormatName are filtered out so the
        // format being edited does not collide with its own entry; a null or empty exclude name
        // applies no exclusion.
        if (StringUtil.isNotNullAndNotEmpty(excludeFormatName)) {
            adsLogTypeCriteria = adsLogTypeCriteria.and(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), excludeFormatName, QueryConstants.NOT_EQUAL);
        }

        adsLogTypeSQ.setCriteria(adsLogTypeCriteria);

        SelectQuery logFormatSQ = new SelectQueryImpl (Table.getTable("Parser_LogFormats"));
        logFormatSQ.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_ID"));
        logFormatSQ.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_DESC"));

        Criteria formatNameCrit = new Criteria(new Column("Parser_LogFormats", "FORMAT_NAME"), formatDisplayName, QueryConstants.EQUAL);
        Criteria formatDescCrit = new Criteria(new Column("Parser_LogFormats", "FORMAT_DESC"), formatDisplayName, QueryConstants.EQUAL);
        Criteria parserLogFormatCriteria = formatDescCrit.or(formatNameCrit);
        // Here the exclusion compares against FORMAT_NAME, so in both tables excludeFormatName is
        // matched against the internal name column, not the display text.
        if (StringUtil.isNotNullAndNotEmpty(excludeFormatName)) {
            parserLogFormatCriteria = parserLogFormatCriteria.and(new Column("Parser_LogFormats", "FORMAT_NAME"), excludeFormatName, QueryConstants.NOT_EQUAL);
        }
        logFormatSQ.setCriteria(parserLogFormatCriteria);

        // Because && short-circuits, the Parser_LogFormats query runs only when ADSLogTypes
        // returned nothing; the result is true when either query returns at least one row.
        return !(per.get(adsLogTypeSQ).isEmpty() && per.get(logFormatSQ).isEmpty());
    }

    /**
     * get the log format category id for a given category name
     * 
     * @param categoryName log format category name
     * @return log format category id
     * @throws DataAccessException error while retrieving data
     */
    public static long getElaLogFormatCategoryId (String categoryName) throws DataAccessException {
        // Finds the CATEGORY_ID whose CATEGORY_NAME equals categoryName; if several rows share the
        // name, the first row of the result is used.
        SelectQuery sq = new SelectQueryImpl (Table.getTable("ELALogFormatCategory"));
        sq.addSelectColumn(Column.getColumn("ELALogFormatCategory", "CATEGORY_ID"));
        sq.setCriteria(new Criteria(new Column("ELALogFormatCategory", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL));

        DataObject dO;
        dO = DBHandler.getPersistenceObject().get(sq);
        Row r = dO.getFirstRow("ELALogFormatCategory");
        return (long)r.get("CATEGORY_ID");
    }

    /**
     * returns log format name to number of custom rules Map
     * 
     * @return log format name to number of custom rules Map
     * @throws Exception error while retrieving data
     */
    public static Map<String, Integer> getFormatToCustomRulesCount () throws Exception {
        // Builds one entry per log format: the key is FORMAT_NAME and the value is the number of
        // user-defined en_US rules mapped to it.
        Map<String, Integer> formatToCount = new HashMap<String, Integer>();
        DataSet dataSet = null;
        Connection conn = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl (Table.getTable("Parser_Rules"));
            // Rules reach formats through their locale mapping: the inner join keeps only rules
            // that have a Parser_Locale2FormatMapping row, and the left join keeps them even when
            // no Parser_LogFormats row matches, in which case FORMAT_NAME is null and those rules
            // are grouped under a null key, which HashMap accepts.
            Join parserRuleLogFormatMappingJoin = new Join ("Parser_Rules", "Parser_Locale2FormatMapping", new String[] { "LOCALEMAP_ID" }, new String[] { "LOCALEMAP_ID" }, Join.INNER_JOIN);
            Join parserLocaleFormatMapJoin = new Join ("Parser_Locale2FormatMapping", "Parser_LogFormats", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, Join.LEFT_JOIN);
            selectQuery.addJoin(parserRuleLogFormatMappingJoin);
            selectQuery.addJoin(parserLocaleFormatMapJoin);

            selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"));

            Criteria userDefinedCriteria = new Criteria(new Column("Parser_Rules", "USER_DEFINED"), true, QueryConstants.EQUAL);
            // getLocaleId runs its own query before this one, and only rules whose mapping carries
            // the en_US locale id are counted.
            Criteria localeCriteria = new Criteria(new Column("Parser_Locale2FormatMapping", "LOCALE_ID"), getLocaleId("en_US"), QueryConstants.EQUAL);

            selectQuery.setCriteria(userDefinedCriteria.and(localeCriteria));
            GroupByClause groupByFormatName = new GroupByClause (Collections.singletonList(new GroupByColumn(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), true)));

            selectQuery.setGroupByClause(groupByFormatName);
            // The count column is added after FORMAT_NAME, which fixes the positions read below:
            // column 1 is the format name, column 2 the count. For example, two user-defined en_US
            // rules on format X give the entry X to 2.
            selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "RULE_NAME").count());

            conn = DBUtilHandler.getRelationalAPI().getConnection();
            dataSet = DBUtilHandler.executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                formatToCount.put((String)dataSet.getValue(1), (Integer)dataSet.getValue(2));
            }
        } finally {
            // Runs whether or not the query throws; dataSet and conn start as null, so this close
            // call is still reached when getConnection itself fails.
            DBUtil.safeClose(null, dataSet, null, null, conn);
        }
        return formatToCount;
    }

    /**
     * Counts hosts per HostDetails TYPE value: TYPE is select column 1 and the HOST_ID count is
     * column 2, matching the getValue indexes read below, so three hosts sharing TYPE X give the
     * entry X to 3. The dataset and connection are closed in the finally block just as in
     * getFormatToCustomRulesCount.
     */
    public static Map<String, Integer> getFormatToAssociatedDeviceCountMap () throws Exception {
        Map<String, Integer> formatToAssociatedDeviceCount = new HashMap<String, Integer>();
        DataSet dataSet = null;
        Connection conn = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl (Table.getTable("HostDetails"));
            GroupByClause groupByFormatName = new GroupByClause (Collections.singletonList(new GroupByColumn(Column.getColumn("HostDetails", "TYPE"), true)));

            selectQuery.setGroupByClause(groupByFormatName);
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID").count());

            conn = DBUtilHandler.getRelationalAPI().getConnection();
            dataSet = DBUtilHandler.executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                formatToAssociatedDeviceCount.put((String)dataSet.getValue(1), (Integer)dataSet.getValue(2));
            }
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, conn);
        }
        return formatToAssociatedDeviceCount;
    }

    /**
     * get locale_id for a given locale
     * 
     * @param locale locale for which LOCALE_ID is to be returned
     * @return LOCALE_ID for the given locale
     * @throws DataAccessException error while retrieving data
     */
    public static long getLocaleId (String locale) throws DataAccessException {
        // Returns the LOCALE_ID of the Parser_Locale row whose LOCALE equals the given string,
        // such as en_US; with duplicate locale rows the first one is used.
        SelectQuery sq = new SelectQueryImpl (Table.getTable("Parser_Locale"));
        sq.addSelectColumn(Column.getColumn("Parser_Locale", "LOCALE_ID"));
        sq.setCriteria(new Criteria(new Column("Parser_Locale", "LOCALE"), locale, QueryConstants.EQUAL));

        DataObject dO = DBHandler.getPersistenceObject().get(sq);
        Row r = dO.getFirstRow("Parser_Locale");
        return (long)r.get("LOCALE_ID");
    }

    /**
     * checks whether the given format is custom format or not.
     * 
     * @param formatName name of the format
     * @return Custom Format or not
     * @throws DataAccessException error while retrieving data
     */
    public static boolean isCustomFormat (String formatName) throws DataAccessException {
        // A format counts as custom only when a row has this exact FORMAT_NAME and USER_DEFINED
        // set to true; a matching row with USER_DEFINED false gives false.
        Persistence per = CommonUtil.getPersistence();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Parser_LogFormats"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatName, QueryConstants.EQUAL);// no i18n
        criteria = criteria.and(new Criteria(Column.getColumn("Parser_LogFormats", "USER_DEFINED"), true, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);

        return !per.get(selectQuery).isEmpty();
    }

    /**
     * check whether the given format supports file import or not
     * 
     * @param formatName name of the format
     * @return support file import or not
     * @throws DataAccessException error while retrieving data
     */
    public static boolean isFormatFileImportType (String formatName) throws DataAccessException {
        // Same shape as isCustomFormat but tests the IS_FILE_IMPORT_SUPPORTED flag, and counts the
        // fetched Parser_LogFormats rows instead of testing for emptiness.
        Criteria criteria = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Parser_LogFormats", "IS_FILE_IMPORT_SUPPORTED"), true, QueryConstants.EQUAL));
        return CommonUtil.getPersistence().get("Parser_LogFormats", criteria).size("Parser_LogFormats") > 0;
    }
  
    /**
     * Checks whether the given nodeName is a valid XML node name or not
     * 
     * @param nodeName name of a xml node which needs to be verified
     * @return valid xml node name or not
     */
    private static boolean isValidXMLNodeName (String nodeName) {
        try {
            DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
            // Validity is tested by parsing a one-element document: apache becomes
            // <apache></apache> and parses, while a name with a space such as my format produces
            // malformed markup and fails.
            String xml = "<" + nodeName + "></" + nodeName + ">";
            builder.parse(new InputSource(new StringReader(xml)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * returns valid Node name for the given format name for maintaining in conf xml
     * 
     * @param formatName Format Name
     * @return valid node name
     * @throws Exception If the given format contains invalid characters
     */
    public static String xmlNodeNameForFormat (String formatName) throws Exception {
        String logFormat = formatName;
        // XML names must not start with a digit or most punctuation, so a name whose first
        // character is not an ASCII letter or underscore gets a leading underscore: 3com becomes
        // _3com. Names starting with a non-ASCII letter are prefixed as well.
        if (!Pattern.compile("^[a-zA-Z_].*").matcher(logFormat).matches()) {// no i18n
            logFormat = "_" + logFormat;// no i18n
        }

        // The prefix only repairs the first character; characters elsewhere, such as spaces, still
        // fail the parse check and raise an exception that quotes the name as it was passed in.
        if (!(isValidXMLNodeName(logFormat))) {
            throw new Exception("Invalid format name - " + formatName);
        }

        return logFormat;
    }

    /**
     * returns log formats table file name
     * 
     * @param formatName Format Name
     * @return table file name
     */
    public static String fileNameWithoutExtForFormat (String formatName) {
        // Both patterns are single literal characters even though replaceAll takes a regex: My
        // Format/v2 becomes My_Format_v2. Every other character, including a backslash, is left
        // unchanged.
        return formatName.replaceAll(" ", "_").replaceAll("/", "_"); // No I18N
    }
    /*
     * returns format name of a given format id
     */
    public static String getParserLogFormatName (Long logFormatId) throws DataAccessException {
        // Looks up the format by FORMAT_ID; getRow yields a Parser_LogFormats row, and the null
        // check returns null when no format has that id.
        Criteria formatNameCriteria = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_ID"), logFormatId, QueryConstants.EQUAL);// No I18N
        DataObject logFormatDataObjects = CommonUtil.getPersistence().get("Parser_LogFormats", formatNameCriteria);// No I18N
        Row logFormatRow = logFormatDataObjects.getRow("Parser_LogFormats");// No I18N
        if (logFormatRow != null) {
            return (String)logFormatRow.get("FORMAT_NAME");// No I18N
        }
        return null;
    }

    /**
     * Appends _custom to the log format name unless it already ends with it
     * 
     * @param succFmtName log format name
     * @return log format name ending with _custom
     */
    public static String changeToCustomFormatConvention (String succFmtName) {
        // The suffix test is case-sensitive, so apache_Custom becomes apache_Custom_custom, while
        // apache_custom is returned unchanged.
        if (!succFmtName.endsWith("_custom")) {
            return succFmtName + "_custom";
        } else {
            return succFmtName;
        }
    }

    /**
     * Resolves the category named by LogFormatConstants.LogFormatCategory.APPLICATION through
     * PersistenceHandler and returns it as a boxed Long, whereas getElaLogFormatCategoryId returns
     * a primitive long for any name.
     */
    public static Long getApplicationCategoryId() throws com.adventnet.persistence.DataAccessException {
        Long categoryId = null;
        Criteria formatCategoryCriteria = new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"),LogFormatConstants.LogFormatCategory.APPLICATION, QueryConstants.EQUAL);
        com.adventnet.persistence.DataObject formatCategoryDataObject = PersistenceHandler.getPersistence().get("ELALogFormatCategory", formatCategoryCriteria);
        categoryId = (Long) formatCategoryDataObject.getFirstValue("ELALogFormatCategory", "CATEGORY_ID");
        return categoryId;
    }

    /**
     * Lists file-import formats that have an en_US locale mapping, sorted on FORMAT_DESC, each as
     * an object with FormatID, FormatName and FormatServerValue.
     */
    public static JSONArray getAllImportSupportedFormatNames() throws com.adventnet.persistence.DataAccessException, JSONException{
        JSONArray formatsList = new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Parser_LogFormats"));

        // Both joins are inner, so a format with no mapping to the en_US Parser_Locale row is left
        // out entirely.
        Join localeFormatMapJoin = new Join ("Parser_LogFormats", "Parser_Locale2FormatMapping",new String[] { "FORMAT_ID" },new String[] { "FORMAT_ID" },Join.INNER_JOIN);
        selectQuery.addJoin(localeFormatMapJoin);
        Join localeJoin = new Join ("Parser_Locale2FormatMapping", "Parser_Locale",new String[] { "LOCALE_ID" },new String[] { "LOCALE_ID" },Join.INNER_JOIN);
        selectQuery.addJoin(localeJoin);

        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_DESC"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "LOCALE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "FORMAT_ID"));

        Criteria criteria = new Criteria(Column.getColumn("Parser_LogFormats", "IS_FILE_IMPORT_SUPPORTED"),true, QueryConstants.EQUAL);// Check with FILE IMPORT SUPPORTED
        Criteria localeCriteria=new Criteria(Column.getColumn("Parser_Locale", "LOCALE"),"en_US",QueryConstants.EQUAL);
        criteria = criteria.and(localeCriteria);
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn("Parser_LogFormats", "FORMAT_DESC", true));

        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        if(dataObject != null){
            Iterator<?> rowIterator = dataObject.getRows("Parser_LogFormats") ;
            while(rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                // The mapping row tied to this format row supplies LOCALEMAP_ID, which is what the
                // output calls FormatID; the format's own FORMAT_ID is not returned.
                Row localeRow = dataObject.getRow("Parser_Locale2FormatMapping",row);
                Object formatId = localeRow.get("LOCALEMAP_ID");
                Object formatName = row.get("FORMAT_DESC");
                Object serverValue = row.get("FORMAT_NAME");
                // Formats without a description or mapping id are skipped. FormatName carries
                // FORMAT_DESC and FormatServerValue carries FORMAT_NAME; a null FORMAT_NAME is
                // still let through, and org.json's put then leaves FormatServerValue out of the
                // object.
                if(formatName != null && formatId  != null){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("FormatID", formatId);
                    jsonObject.put("FormatName", formatName);
                    jsonObject.put("FormatServerValue", serverValue);
                    formatsList.put(jsonObject);
                }
            }
        }
        return formatsList;
    }

    /**
     * Returns the LogTypeMapping rows, sorted on LTYPE, as objects pairing FormatValue, taken from
     * LVALUE, with FormatName, taken from LTYPE.
     */
    public static JSONArray getAllWindowsLogTypes() throws DataAccessException, JSONException {
        JSONArray formatsList = new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LogTypeMapping"));
        selectQuery.addSelectColumn(Column.getColumn("LogTypeMapping", "*"));
        selectQuery.addSortColumn(new SortColumn("LogTypeMapping", "LTYPE", true));

        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        if (dataObject != null) {
            Iterator<?> rowIterator = dataObject.getRows("LogTypeMapping");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                String formatType = (String) row.get("LTYPE");
                Object formatValue = row.get("LVALUE");
                // Rows with a null or empty LTYPE or a null LVALUE are dropped, so the array can
                // hold fewer entries than the table has rows.
                if (formatType != null && !formatType.isEmpty() && formatValue != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("FormatValue", formatValue);
                    jsonObject.put("FormatName", formatType);
                    formatsList.put(jsonObject);
                }
            }
        }

        return formatsList;
    }

    /**
     * Reverse lookup by LVALUE: the LTYPE of a matching row is returned, or null when no row
     * matches.
     */
    public static String getWindowsLogType(final Long lValue) throws DataAccessException, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LogTypeMapping"));
        selectQuery.addSelectColumn(Column.getColumn("LogTypeMapping", "LVALUE"));
        selectQuery.addSelectColumn(Column.getColumn("LogTypeMapping", "LTYPE"));
        Criteria criteria = new Criteria(Column.getColumn("LogTypeMapping", "LVALUE"), lValue, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);

        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        if(dataObject != null) {
            Iterator<?> rowIterator = dataObject.getRows("LogTypeMapping");
            // Only the first matching row is read; if several rows share this LVALUE, which one
            // wins depends on the order in which the query returns them.
            if(rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                return (String) row.get("LTYPE");
            }
        }

        return null;
    }
}
