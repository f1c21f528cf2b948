/*
 * Turns a search request's JSON into a SearchQueryParams object and attaches it to the request.
 * The user's query text, the selected devices and the selected log types become one Lucene-style
 * criteria string, plus an access map of allowed host and app ids. preProcessRequest drives the
 * flow. It calls finalizeCriteria first, which checks the chosen hosts against the user's access
 * map, resolves log types into format ids and host types, and fills a shared TreeSet of host
 * types; getCriteriaMap then reuses that set when it parses the same query again. Queries
 * containing "contains" are first rewritten by preprocessCriteria through an ANTLR parse, and when
 * an HTTP request is present a report data object built from the criteria is stored in the
 * session.
 */
package com.calvodex.ela.server.search.implementations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.parser.DbUtil;
import com.calvodex.ads.fw.common.antlr.common.parser.SyntaxErrorListener;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryBaseListener;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryLexer;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryParser;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.adapters.LogSearchPreprocessAdapter;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.search.listener.ELAQueryListener;
import com.calvodex.ela.server.search.util.SearchQuery;
import com.calvodex.ela.server.search.util.SearchQueryBuilder;
import com.calvodex.ela.server.search.util.SearchUtil;
import com.zoho.za.dae.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.lucene.search.Query;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPreprocessImpl implements LogSearchPreprocessAdapter {
    private static final Logger LOGGER = Logger.getLogger(SearchPreprocessImpl.class.getName());
    /**
     * Static, so it holds the field settings loaded for whichever user last went through
     * constructDOAndSetItInSession; getSQLStringBasedOnSelectColumns reads it straight after that
     * method sets it.
     */
    private static JSONObject fieldValues = null;

    public void preProcessRequest(SearchRequest searchRequest) throws Exception {
        TreeSet hostTypesCollection = new TreeSet();
        SearchQueryParams sqp = new SearchQueryParams();
        JSONObject requestJSON = searchRequest.getRequestJSON();
        Long userId = null;
        HttpServletRequest httpRequest = searchRequest.getHttpRequest();
        // The JSON's USER_ID is used only when there is no HTTP request; in every other case the
        // id comes from UserHandler, even if USER_ID is present.
        if (httpRequest == null && requestJSON.has("USER_ID")) {
            userId = Long.parseLong(requestJSON.get("USER_ID").toString());
        } else {
            userId = UserHandler.getUserId();
        }
        if (httpRequest != null) {
            sqp.setSessionID(httpRequest.getSession().getId());
        }
        sqp.setDate(requestJSON.getJSONObject("DATE"), searchRequest.getTimeZone());
        // finalizeCriteria must run before getCriteriaMap because it fills hostTypesCollection,
        // which getCriteriaMap hands to the Lucene conversion.
        sqp.setCriteria(finalizeCriteria(requestJSON, httpRequest, sqp, hostTypesCollection, userId),null);
        sqp.setCriteriaMap(getCriteriaMap(searchRequest.getRequestJSON(), httpRequest, hostTypesCollection));
        if (searchRequest.getRequestType() == 1) {
            sqp.setLimit(searchRequest.getLimit().intValue());
            // A start index of 0 stays 0 and any other value is made zero-based, so a start index
            // of 11 becomes offset 10.
            int startindex = searchRequest.getStartIndex().intValue() == 0 ? searchRequest.getStartIndex().intValue() : searchRequest.getStartIndex().intValue() - 1;
            sqp.setStartLimit(startindex);
            sqp.setCustomTypeVsFieldsMap(SearchUtil.getCustomTypeVsFieldsMap(userId));
        }

        if(searchRequest.getRequestType() == 3){
            sqp.setField(searchRequest.getViewField());
        }
        searchRequest.setAdditionalParam(sqp);
    }

    /**
     * Returns null when the query, after any "contains" rewrite, has no "=" anywhere; otherwise it
     * converts the query to a Lucene query for the selected log types and host types and turns
     * that into a map through Utils.
     */
    public Map<String,String> getCriteriaMap(JSONObject request, HttpServletRequest req,TreeSet hostTypesCollection) throws Exception{
        String criteria = preprocessCriteria(request.getString("QUERY"),ELAQueryListener.class);
        if(!criteria.matches(".*=.*")) return null;
        JSONArray selectedLogtypeArray = request.optJSONArray("LOGTYPE");
        String selectedLogTypesString = "";
        // Log types are joined with commas in reverse order, so ["a","b","c"] becomes "c,b,a", the
        // same string finalizeCriteria builds for its own conversion.
        for(int i = 0;i< selectedLogtypeArray.length();i++){
            if(selectedLogTypesString.isEmpty()){
                selectedLogTypesString = selectedLogtypeArray.getString(i);
            }
            else{
                selectedLogTypesString = selectedLogtypeArray.getString(i)+","+selectedLogTypesString;
            }
        }
        Query query = SearchQuery.getLuceneQuery(criteria,selectedLogTypesString,hostTypesCollection);
        return Utils.getCriteriaMapFromQuery(query);
    }
        
    /**
     * Returns "(userCriteria)" or "(userCriteria) AND (logTypeCriteria)". Along the way it stores
     * the access map in searchQueryParams, fills hostTypesCollection, and, when req is not null,
     * puts a report data object in the session.
     */
    public String finalizeCriteria(JSONObject request, HttpServletRequest req,SearchQueryParams searchQueryParams,  TreeSet hostTypesCollection, Long userId) throws Exception{
        StringBuilder finalCriteria = new StringBuilder();
        LOGGER.finer("Entered finalizeCriteria()");
        Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(userId);
        JSONObject devices = request.getJSONObject("DEVICES");
        if(devices != null){
            // Copies the device and group arrays under the camel-case keys as well, before the
            // object is passed to SearchQueryBuilder.getDevicesSet.
            devices.put("selectedDevices",devices.optJSONArray("SELECTED_DEVICES"));
            devices.put("selectedGroups",devices.optJSONArray("SELECTED_GROUPS"));
        }

        Set accessMapHostIdList  = (Set)accessMap.get("HOSTID");
        Set<Long> hostIDList = SearchQueryBuilder.getDevicesSet(devices);
        // Host types are gathered before the access check, so the set is already filled even when
        // the check below throws.
        populateHostTypes(hostIDList, hostTypesCollection);
        //Access control - Validation : Sombody has tampered the hostIDList
        if((accessMapHostIdList != null) &&(accessMapHostIdList.size()<hostIDList.size())) throw new IllegalArgumentException("Invalid host found");
        // A null host list in the access map means no host restriction is applied here; otherwise
        // every selected host must be in it.
        if(accessMapHostIdList!=null) {
            Iterator<Long> iterator = hostIDList.iterator();
            while(iterator.hasNext())  {
                if(!accessMapHostIdList.contains(iterator.next())) throw new IllegalArgumentException("Invalid host found");
            }
        }
        // With no hosts selected, the access map keeps its own host list; otherwise it is narrowed
        // to the selection.
        if(!hostIDList.isEmpty()) {
            accessMap.put("HOSTID", hostIDList);
        }
        
        // Stays true unless a log type reaches the resolution steps, which only happens when
        // ALL_LOGTYPES is present and false.
        boolean isAllLogType = true;
        List<Long> formatIdList = new ArrayList<Long>();
        List<String> hostTypeList = new ArrayList<String>();
        JSONArray selectedLogtypeArray = request.optJSONArray("LOGTYPE");
        String[] logTypes = new String[selectedLogtypeArray.length()];
        String selectedLogTypes = "";
        for(int i = 0;i< selectedLogtypeArray.length();i++){
            logTypes[i] = selectedLogtypeArray.getString(i);
            if(selectedLogTypes.isEmpty()){
                selectedLogTypes = logTypes[i];
            }
            else{
                selectedLogTypes = logTypes[i] + "," + selectedLogTypes;
            }
        }
        DataObject logTypeDO = LogtypeFieldUtil.getLogtypesDO(false, null);
        for(String logType : logTypes){
            // ALL_LOGTYPES defaults to true when absent, so every log type is skipped, both lists
            // stay empty and no log-type clause is added.
            if(request.optBoolean("ALL_LOGTYPES", true)){
                continue;
            }
                isAllLogType = false;
                Long formatId = null;
                try{
                    // The log type is first treated as a numeric SERVER_VALUE whose NAME gives the
                    // format; a non-numeric value throws NumberFormatException and falls through
                    // to the name lookups below.
                    String foramtName= (String) logTypeDO.getRow("ADSLogTypes",new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), (Object)Long.parseLong(logType), 0)).get("NAME");
                    formatId = DbUtil.get_instance().getFormatId(foramtName);
                }catch(NumberFormatException nfe){
                    LOGGER.finest("given logtype is not a format id :"+logType);
                }
                if(formatId != null){
                    formatIdList.add(formatId);
                }else{
                LOGGER.info("getEssentialCriteria() Log Type obtained is "+logType);
                // Next, the value itself is tried as a format name.
                formatId = DbUtil.get_instance().getFormatId(logType);
                LOGGER.info("getEssentialCriteria() its corresponding formatId is "+formatId);
                if (formatId == null) {
                    // With no format of that name, the value is matched as a host type, and every
                    // format id listed for it in the comma-separated FieldRepository string is
                    // added.
                    hostTypeList.add(logType);
                    String formatNames = FieldRepository.get_instance().getFormatName(logType);
                    LOGGER.info("getEssentialCriteria() format names obtained for log type is "+logType);
                    if (formatNames != null) {
                        String[] names = formatNames.split(",");
                        for (String name : names) {
                            Long id = DbUtil.get_instance().getFormatId(name);
                            if(id != null){
                                formatIdList.add(id);
                            }
                        }
                    }
                } else {
                    // For a known format, the first entry of the host-type string may be matched
                    // as a host type and the remaining entries are format names resolved to ids;
                    // for example "H,f1,f2" adds the ids of f1 and f2.
                    String hostTypesStr = FieldRepository.get_instance().getHostType(logType);
                    LOGGER.info("getEssentialCriteria() Host type obtained for format id is ::::::: "+hostTypesStr);
                    if (hostTypesStr != null) {
                        String[] hostTypes = hostTypesStr.split(",");
                        formatIdList.add(formatId);
                        if(hostTypes.length>0){
                            //if the log type is not in the format details table, also match it as a host type
                            if(!SearchUtil.checkLogTypeInFormatDetails(formatId, hostTypesStr) || "SNMP Trap".equals(logType) ){
                                hostTypeList.add(hostTypes[0]);
                            }
                            for (int i=1; i<hostTypes.length; i++) {
                                Long id = DbUtil.get_instance().getFormatId(hostTypes[i]);
                                LOGGER.finer("getEssentialCriteria() formatid obtained for log type" + hostTypes[i] + " is"+id );
                                if (id != null) {
                                    formatIdList.add(id);
                                }
                            }
                        }
                    } else {
                        // Without host-type information, only the format id itself is used.
                        formatIdList.add(formatId);
                    }
                }
                }
        }
        Set<Long> appIds = new HashSet<Long>();
        // App ids are set only when hosts were selected: either all app ids of those hosts, or
        // only those matching the resolved format ids. If specific log types resolve to no format
        // ids, APPID becomes an empty set.
        if (hostIDList.size() > 0){
            if (isAllLogType) {
                appIds = SearchUtil.getDistinctAppIDsFor(hostIDList);
            }
            else {
                LOGGER.finer("User has chosen specific log type. So processing it. FormatId list is ::: "+formatIdList);
                if (formatIdList.size()>0){
                    LOGGER.finer("About to retrieve matching application ids for hosts"+ hostIDList + " with formatids" +formatIdList);
                    TreeMap<Long, List> hostVsAppId = SearchUtil.getDistinctAppIDsFor(hostIDList, formatIdList);
                    for(Long id : hostIDList){
                        List<Long> appIDList = hostVsAppId.get(id);
                        if(appIDList != null){
                            for(Long appID : appIDList){
                                appIds.add(appID);
                            }
                        }
                    }
                }
            }
            accessMap.put("APPID", appIds);
        }
        searchQueryParams.setAccessMap(accessMap);

        // With formatIdList [5,7] and hostTypeList ["Windows","SNMP Trap"], this builds FORMATID:5
        // OR FORMATID:7 OR HOSTTYPE:Windows OR HOSTTYPE:"SNMP Trap".
        StringBuilder logTypeCriteria = new StringBuilder();
        for(Long formatID : formatIdList){
            if(logTypeCriteria.length()>0){
                logTypeCriteria.append(" OR ");
            }
            logTypeCriteria.append("FORMATID:").append(formatID);
        }
        for(String type : hostTypeList){
            if(logTypeCriteria.length()>0){
                logTypeCriteria.append(" OR ");
            }
            logTypeCriteria.append("HOSTTYPE:");
            // Host types with spaces are quoted so the phrase stays one term.
            if(type.split(" ").length >1 ){
                logTypeCriteria.append("\"").append(type).append("\"");
            }else{
                logTypeCriteria.append(type);
            }
        }
        TagHandler tagHandler = new TagHandler();
        // Tags are replaced before parsing, but emptiness is tested on the raw query. An empty
        // query becomes the match-all "*:*", giving for example "(*:*) AND (FORMATID:5)".
        String query = tagHandler.checkAndReplace(request.getString("QUERY"));
        String userCriteria = request.getString("QUERY").isEmpty() ? "*:*" :  SearchQuery.getLuceneQuery(preprocessCriteria(query,ELAQueryListener.class), selectedLogTypes,hostTypesCollection).toString();
        finalCriteria.append("(").append(userCriteria).append(")");
        if (logTypeCriteria.length() > 0) {
            finalCriteria.append(" AND ").append("(").append(logTypeCriteria).append(")");
        }
        // The session copy receives only the user part of the criteria; the log types and host ids
        // travel separately in this JSON.
        JSONObject criteriaAsJson = new JSONObject();
        criteriaAsJson.put("Log_Type", selectedLogTypes);
        criteriaAsJson.put("User_Crt", userCriteria);
        criteriaAsJson.put("Host_ID", new JSONArray(hostIDList));
        if(req != null) {
            constructDOAndSetItInSession(req, userCriteria, criteriaAsJson.toString());
        }
        LOGGER.log(Level.INFO,"Final Query Criteria is:"+finalCriteria.toString());
        return finalCriteria.toString();
    }

    /**
     * Only queries containing "contains" in any letter case are rewritten; any other query,
     * including null, is returned unchanged. The listener class must declare a constructor taking
     * a StringBuilder, which the listener fills during the walk.
     */
    public static String preprocessCriteria(String query,Class classInstance) throws Exception{
        if(query != null && query.toLowerCase().contains("contains")) {
            CharStream charStream = CharStreams.fromString(query);
            StringBuilder translatedQuery = new StringBuilder();
            SearchQueryBaseListener listener = (SearchQueryBaseListener) classInstance.getDeclaredConstructor(StringBuilder.class).newInstance(translatedQuery);
            SearchQueryLexer lexer = new SearchQueryLexer(charStream);
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            SearchQueryParser parser = new SearchQueryParser(tokens);
            SyntaxErrorListener errorListener = new SyntaxErrorListener();
            parser.addErrorListener(errorListener);
            SearchQueryParser.QueryContext context = parser.query();
            String syntaxErrors = errorListener.toString();
            // All syntax errors are reported as one Exception before the tree is walked, so a
            // partial translation is never returned.
            if(!syntaxErrors.isEmpty()) throw new Exception(syntaxErrors);
            ParseTreeWalker.DEFAULT.walk(listener, (ParseTree) context);
            return translatedQuery.toString();
        }
        return query;
    }

    private void populateHostTypes(Set<Long> hostIds, TreeSet hostTypesCollection) {
        try {
            // The ids are copied into a long array to form a single HostDetails criteria over all
            // selected hosts.
            long ids[] = new long[hostIds.size()];
            int index = 0;
            Iterator iter = hostIds.iterator();
            while (iter.hasNext()) {
                long hostid = (Long) iter.next();
                ids[index++] = hostid;
            }
            populateHostTypes(new Criteria(new Column("HostDetails", "HOST_ID"), ids, 8), hostTypesCollection);
        } catch (Exception exp) {
            // Failures are only logged, so the search goes on with whatever host types were added.
            LOGGER.log(Level.INFO, "Exception at populatehosttypes", exp);
        }
    }

    /**
     * Adds the TYPE of each matching HostDetails row; the TreeSet drops duplicates and keeps the
     * types sorted.
     */
    private void populateHostTypes(Criteria hostIDsCriteria, TreeSet hostTypesCollection) {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("HostDetails"));
            sql.addSelectColumn(new Column("HostDetails", "HOST_ID"));
            sql.addSelectColumn(new Column("HostDetails", "TYPE"));
            sql.setCriteria(hostIDsCriteria);

            DataObject dobj = DataAccess.get(sql);
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("HostDetails");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    String type = (String) r.get("TYPE");
                    hostTypesCollection.add(type);
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Exception at populatehosttypes", exp);
        }
    }

    /**
     * Builds a report group row, a report building block row whose SQLSTRING is the search string,
     * and an expression row holding the criteria JSON, then stores them in the session under
     * "_RDO". The user id is read from the session's USERID, not from the userId passed to
     * finalizeCriteria.
     */
    private void constructDOAndSetItInSession(HttpServletRequest request, String luceneCriteria, String criteriaAsJsonStr) throws Exception {
        try {

            Long userId = (Long)request.getSession().getAttribute("USERID");
            // Must be set before the next call, which reads fieldValues to pick the columns.
            fieldValues = FieldRepository.populateFields(userId);

            String sqlString = getSQLStringBasedOnSelectColumns(userId, luceneCriteria);
            LOGGER.finer("NewSearchAction: Final Lucene Criteria is :::::::::::::::::::::::::: " + sqlString);
            DataObject searchDO = new WritableDataObject();
            //creating row for RBBGroup
            Row rbbgRow = new Row("ReportBuildingBlockGroup");
            rbbgRow.set("RBBGNAME", "New Advanced Search View");
            rbbgRow.set("REPORTTYPE", "SYSTEM");
            searchDO.addRow(rbbgRow);
            //creating row for RBB
            Row rbbRow = new Row("ReportBuildingBlock");
            rbbRow.set("RBBNAME", "newSearchDetails");
            rbbRow.set("SQLTYPE", new Integer("4"));
            rbbRow.set("SQLSTRING", sqlString);
            rbbRow.set("DISPLAYTYPE", "TABLE");
            rbbRow.set("JASPERNAME", "report1_table.jasper");
            rbbRow.set("HANDLER", "com.adventnet.la.DefaultSyslogLuceneHandler");
            rbbRow.set("DESCRIPTION", "Search Details");
            rbbRow.set("TITLE", "Search Details For Selected Criteria");
            searchDO.addRow(rbbRow);
            
            if(criteriaAsJsonStr != null){
                Row laExp = new Row("LAExpression");
                laExp.set("TABLE_NAME","Search_UDC");
                laExp.set("COLUMN_NAME","COMP_CRT");
                laExp.set("COMPARATOR","=");
                laExp.set("VALUE",criteriaAsJsonStr);
                searchDO.addRow(laExp);
            }
            
            LOGGER.finer("NewSearchAction.execute() Inside table block, Session is " + request.getSession() + " and DO to set is " + searchDO);
            request.getSession().setAttribute("_RDO", searchDO);

        } catch (Exception exp) {
            // The exception is rethrown, so a failure here also fails the whole preprocessing.
            exp.printStackTrace();
            throw exp;
        }
    }

    /**
     * With no saved columns for the user, "-" becomes "*" and the result is
     * "*:where:_|_|combined|" plus the trimmed criteria; saved columns "a,b" give
     * "a,b:where:_|_|combined|...". A whitespace-only value has length 0, not below 0, so it is
     * kept as is.
     */
    private String getSQLStringBasedOnSelectColumns(Long userId, String luceneCriteria) throws Exception {
        String selectedCols = "-";
        if(fieldValues != null){
            selectedCols = fieldValues.optString(userId.toString(), "-");
        }
        int length = selectedCols!=null && !"-".equals(selectedCols) ? selectedCols.trim().length() : -1;
        selectedCols = length < 0 ? "*" : selectedCols;
        LOGGER.finer("NewSearchAction.getSQLStringBasedOnSelectColumns() ... selectedCols is :::::::::::::::: " + selectedCols);
        String baseQuery = "where:_|_|combined|";
        StringBuilder sqlString = new StringBuilder();
        sqlString.append(selectedCols);
        sqlString.append(":");
        sqlString.append(baseQuery);
        // A null criteria is replaced by "-(FORMATID:0)".
        sqlString.append(luceneCriteria == null ? "-(FORMATID:0)" : luceneCriteria.trim());
        return sqlString.toString();
    }
}
