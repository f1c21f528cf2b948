/*
 * Builds the SearchQueryParams for a log search from a JSON request: session id, access map, date
 * range, the final criteria string and a criteria map. finalizeCriteria turns the LOGTYPE
 * selection into FORMATID and HOSTTYPE clauses and ANDs them with the user's parsed query. It also
 * puts HOSTID and APPID restrictions into the access map and, when a servlet request is given,
 * stores a report data object in the session. populateHostTypes fills hostTypesCollection from the
 * selected hosts; both query parses use it, so it must run first. Results are fetched through a
 * SearchDataModel that callers set before calling getResponse.
 */
package com.calvodex.ela.webclient.ember.servlet.search;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.parser.DbUtil;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.search.datamodel.SearchDataModel;
import com.calvodex.ela.server.search.implementations.SearchPreprocessImpl;
import com.calvodex.ela.server.search.listener.ELAQueryListener;
import com.calvodex.ela.server.search.util.SearchQuery;
import com.calvodex.ela.server.search.util.SearchQueryBuilder;
import com.calvodex.ela.server.search.util.SearchUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.zoho.za.dae.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.lucene.search.Query;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchRequest {
    private static final Logger         LOGGER              = Logger.getLogger(SearchRequest.class.getName());
    /**
     * Default parameter holder; the constructor taking a SearchQueryParams replaces it with the
     * caller's instance.
     */
    private SearchQueryParams           sqp                 = new SearchQueryParams();
    /**
     * Sorted, de-duplicated TYPE values of the selected hosts, filled during finalizeCriteria and
     * passed to every getLuceneQuery call.
     */
    private TreeSet<String>             hostTypesCollection = new TreeSet();
    private SearchDataModel             searchDataModel;
    /**
     * Static, so one value is shared by all instances; each constructDOAndSetItInSession call
     * overwrites it, and getSQLStringBasedOnSelectColumns reads it.
     */
    private static JSONObject           fieldValues         = null;

    public SearchRequest(JSONObject request, HttpServletRequest req, ClientRequestHandler elaRequestHandler)throws Exception {
        this(request, req, elaRequestHandler.getTimeZone());
    }

    /**
     * The access map is set before setCriteria because finalizeCriteria puts HOSTID and APPID
     * entries into it. finalizeCriteria runs before getCriteriaMap, so hostTypesCollection is
     * already populated when the query is parsed a second time.
     */
    public SearchRequest(JSONObject request, HttpServletRequest req, TimeZone timeZone) throws Exception {
        sqp.setSessionID(req.getSession().getId());
        sqp.setAccessMap(LaUtil.getAccessMap(req.getSession()));
        sqp.setDate(request.getJSONObject("DATE"), timeZone);
        sqp.setCriteria(finalizeCriteria(request, req), null);
        sqp.setCriteriaMap(getCriteriaMap(request, req));
        sqp.setTimeZone(timeZone);
    }

    /**
     * Here req is null, so finalizeCriteria stores nothing in the session and modifies the access
     * map of the supplied sqp.
     */
    public SearchRequest(JSONObject request, SearchQueryParams sqp)  throws Exception{
        this.sqp = sqp;
        sqp.setCriteria(finalizeCriteria(request, null),null);
    }

    public void setLimit(int limit) {
        sqp.setLimit( limit );
    }

    public void setStartLimit(int startLimit) {
        sqp.setStartLimit( startLimit );
    }

    public void setField(String field) {
        sqp.setField( field );
    }

    public void setCustomTypeVsFieldsMap(Map<String, List<String>> customTypeVsFieldsMap) {
        sqp.setCustomTypeVsFieldsMap( customTypeVsFieldsMap );
    }

    public SearchQueryParams getSearchQueryParams() {
        return sqp;
    }

    public void setSearchDataModel(SearchDataModel searchDataModel){
        this.searchDataModel=searchDataModel;
    }

    public SearchDataModel getSearchDataModel(){
        return searchDataModel;
    }

    /**
     * setSearchDataModel must be called first; with a null model this call throws
     * NullPointerException.
     */
    public JSONObject getResponse() throws Exception{
        return searchDataModel.getClientData(sqp);
    }

    public Map<String,String> getCriteriaMap(JSONObject request, HttpServletRequest req) throws Exception {

        String criteria=null;
        // QUERY is expected to be present, because matches is called on the result directly.
        criteria=request.optString("QUERY", null);

        // Only queries containing '=' yield a map; for example "error" returns null while
        // "user=admin" is parsed.
        if (!criteria.matches(".*=.*")) {
            return null;
        }

        Query query = SearchQuery.getLuceneQuery(criteria,request.optString("LOGTYPE", null),hostTypesCollection);

        return Utils.getCriteriaMapFromQuery(query);
    }

    // modify the criteria based on additional parameters
    private String finalizeCriteria(JSONObject request, HttpServletRequest req) throws Exception{

        StringBuilder finalCriteria = new StringBuilder();
        final String methodName = "finalizeCriteria()";
        LOGGER.finer("Entered "+methodName);

        // HOSTID and APPID restrictions below are put into the map returned by sqp.getAccessMap().
        Map<String, Collection<?>> accessMap = sqp.getAccessMap();
        JSONObject devices = request.getJSONObject("DEVICES");
        Set<Long>  hostIDList = SearchQueryBuilder.getDevicesSet(devices);
        // Runs before any query parsing so the host types of the selected devices are available to
        // getLuceneQuery.
        populateHostTypes(hostIDList);
        
        // HOSTID is restricted only when AllDevices is present and false; if it is absent or true,
        // the map's HOSTID entry is left untouched.
        if(devices.has("AllDevices")){
               
            if(!devices.getBoolean("AllDevices")){
               accessMap.put("HOSTID", hostIDList);
            }    
        }  

        boolean isAllLogType = true;
        List<Long> formatIdList = new ArrayList<Long>();
        List<String> hostTypeList = new ArrayList<String>();
        
       

        // LOGTYPE must be an array here; optJSONArray returns null when it is not, and length()
        // would then throw.
        JSONArray selectedLogtypeArray  = request.optJSONArray("LOGTYPE");
        String[] logTypes = new String[selectedLogtypeArray.length()];
        String selectedLogTypes = "";
        
        for(int i=0;i< selectedLogtypeArray.length();i++){
            
            
            logTypes[i] = selectedLogtypeArray.getString(i);
            
            // New names are prepended, so ["A","B","C"] gives "C,B,A"; this string is stored only
            // as the session's Log_Type.
            selectedLogTypes = (selectedLogTypes.isEmpty()) ? logTypes[i] : (logTypes[i]+","+selectedLogTypes);
            
        }
        

        for(String logType:logTypes){


            // ALL_LOGTYPES defaults to true, and while it is true every log type is skipped and
            // isAllLogType stays true; only an explicit false resolves types to format ids.
            if(request.optBoolean("ALL_LOGTYPES", true)){     //user has not specified any types.  Here already initialized boolean value is not changed
                //To handle the code format
            }else{
                isAllLogType = false;
                LOGGER.finer("getEssentialCriteria() Log Type obtained is " + logType);
                Long formatId = null;

                //	When user does not choose any application then we assume that either he chooses " All " or he chooses device types.
                formatId = DbUtil.get_instance().getFormatId(logType);
                LOGGER.finer("getEssentialCriteria() its corresponding formatId is " + formatId);

                //	For packaged applications, we will have valid id. But for device types, null is returned. 
                if(formatId == null){

                    //Here it is device type. We have to retrieve the child types and add it to format id list.

                    hostTypeList.add(logType);


                    // For a device type, each comma-separated format name that resolves to an id
                    // joins formatIdList, in addition to the HOSTTYPE entry added above.
                    String formatNames = FieldRepository.get_instance().getFormatName(logType);

                    LOGGER.finer("getEssentialCriteria() format names obtained for log type is " + logType);

                    if(formatNames  != null){
                        String[] names = formatNames.split(",");



                        for(String name : names){

                            Long id = DbUtil.get_instance().getFormatId(name);

                            if(id != null){//some invalid format names may exist in db. So we need to add only valid ones

                                formatIdList.add(id);

                            }

                        }

                    }

                }else{




                    // For a packaged format, the format id is always added, either in the branch
                    // below or in the else branch. The host-type string is read as a list: the
                    // first entry becomes a HOSTTYPE unless checkLogTypeInFormatDetails returns
                    // true, and later entries are looked up as format names. For example, "A,B,C"
                    // adds the format id, possibly "A" as a host type, and the ids of B and C
                    // where found.
                    String hostTypesStr = FieldRepository.get_instance().getHostType(logType);

                    LOGGER.finer("getEssentialCriteria() Host type obtained for format id is ::::::: " + hostTypesStr);

                    if(hostTypesStr != null){

                        String[] hostTypes = hostTypesStr.split(",");

                        formatIdList.add(formatId);

                        if(hostTypes.length > 0){

                            if(!SearchUtil.checkLogTypeInFormatDetails(formatId,
                                hostTypesStr)) {
                                hostTypeList.add(hostTypes[0]);
                            }

                            for(int i = 1; i < hostTypes.length; i++){

                                Long id = DbUtil.get_instance().getFormatId(hostTypes[i]);

                                LOGGER.finer("getEssentialCriteria() formatid obtained for log type"
                                    + hostTypes[i] + " is" + id);

                                if(id != null){//some invalid format names may exist in db. So we need to add only valid ones

                                    formatIdList.add(id);

                                }

                            }

                        }

                    }else{
                        formatIdList.add(formatId);
                    }

                }
            }
        }
        Set<Long> appIds = new HashSet<>();
        
        // APPID is restricted only when hosts were selected; the key is put even when appIds ends
        // up empty, for example when no format ids were resolved.
        if(hostIDList.size() > 0){

                    if(isAllLogType){
                        appIds = SearchUtil.getDistinctAppIDsFor(hostIDList);
                    }else{


                        LOGGER.finer("User has chosen specific log type. So processing it. FormatId list is ::: " + formatIdList);
                        if(formatIdList.size() > 0){

                            LOGGER.finer("About to retrieve matching application ids for hosts" + hostIDList + " with formatids" + formatIdList);
                            // Per-host application id lists are merged into one set, so an id
                            // shared by several hosts appears once.
                            TreeMap<Long, List> hostVsAppId = SearchUtil.getDistinctAppIDsFor(hostIDList, formatIdList);

                            for(Long id:hostIDList){
                                List<Long> appIDList = hostVsAppId.get(id);
                                if(appIDList != null){
                                    for(Long appID:appIDList){
                                        appIds.add(appID);
                                    }    
                                }          
                            }
                        }         
                    }
                  
                   accessMap.put("APPID", appIds);            
                   
        }

        
        
        StringBuilder logTypeCriteria = new StringBuilder();

        // All FORMATID clauses come first and the HOSTTYPE clauses continue the same OR chain, for
        // example "FORMATID:12 OR FORMATID:15 OR HOSTTYPE:\"My Type\"".
        for(Long formatID : formatIdList) {

            if(logTypeCriteria.length() > 0){
                logTypeCriteria.append(" OR ");
            }
            logTypeCriteria.append("FORMATID:");
            logTypeCriteria.append(formatID);
        }

        for(String type : hostTypeList) {

            if(logTypeCriteria.length() > 0){
                logTypeCriteria.append(" OR ");
            }
            logTypeCriteria.append("HOSTTYPE:");
            // A host type containing a space is quoted so it stays one phrase term.
            if(type.split(" ").length > 1) {
                logTypeCriteria.append("\"");
                logTypeCriteria.append(type);
                logTypeCriteria.append("\"");
            } else {
                logTypeCriteria.append(type);
            }

        }

        TagHandler tagHandler = new TagHandler();
      
        // QUERY is required here, since getString throws if it is absent; tag placeholders are
        // replaced before parsing.
        String query = tagHandler.checkAndReplace(request.getString("QUERY"));

        // An empty raw QUERY becomes the match-all "*:*". Otherwise the tag-replaced query is
        // preprocessed, parsed with the collected host types, and the string form of the parsed
        // query is used.
        String userCriteria = request.optString("QUERY", null).isEmpty() ? "*:*" : SearchQuery.getLuceneQuery(SearchPreprocessImpl.preprocessCriteria(query, ELAQueryListener.class), request.optString("LOGTYPE", null), hostTypesCollection).toString();

        // The result has the form "(user) AND (logtype)", for example "(*:*) AND (FORMATID:12)";
        // without log-type clauses it is only "(user)".
        finalCriteria.append("(").append(userCriteria).append(")");
        if(logTypeCriteria.length() > 0){
            finalCriteria.append(" AND ").append("(").append(logTypeCriteria).append(")");
        }
        
        JSONObject criteriaAsJson =  new JSONObject();

        // Only the servlet constructors pass a request, so only they store the report data object
        // in the session.
        if(req != null){
            criteriaAsJson.put("Log_Type", selectedLogTypes);
            criteriaAsJson.put("User_Crt", userCriteria);
            criteriaAsJson.put("Host_ID", new JSONArray(hostIDList));
            constructDOAndSetItInSession(req, userCriteria,criteriaAsJson.toString());
        }

        LOGGER.log(Level.INFO, "Final Query Criteria is:" + finalCriteria.toString());

        return finalCriteria.toString();

    }

    private void populateHostTypes(Set<Long> hostIds){
        try{
            // Copies the host ids into a long array for the HostDetails criteria; any exception is
            // logged and swallowed, leaving hostTypesCollection possibly empty while the search
            // continues.
            long[] ids = new long[hostIds.size()];
            int index = 0;
            for(Long l : hostIds) {
                long hostid = l;            
                ids[index++] = hostid;
            }
            
            populateHostTypes(new Criteria(new Column("HostDetails", "HOST_ID"),ids,8));



        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Exception at populatehosttypes", exp);
        }
    }
    
    private void populateHostTypes(Criteria hostIDsCriteria){

        try{
            // Selects HOST_ID and TYPE for the given hosts but keeps only TYPE; failures are
            // logged and swallowed, as in the caller.
            SelectQueryImpl sql = new SelectQueryImpl(new Table("HostDetails"));

            sql.addSelectColumn(new Column("HostDetails", "HOST_ID"));
            sql.addSelectColumn(new Column("HostDetails", "TYPE"));
            sql.setCriteria(hostIDsCriteria);


            DataObject dobj = DataAccess.get(sql);
            if(!dobj.isEmpty()){
                Iterator itr = dobj.getRows("HostDetails");
                while(itr.hasNext()){

                    Row r = (Row) itr.next();
                    String type= (String)r.get("TYPE");
                    hostTypesCollection.add(type);


                }

            }    

        }
        catch(Exception exp){
            LOGGER.log(Level.INFO, "Exception at populatehosttypes", exp);
        }
    }

    private void constructDOAndSetItInSession(HttpServletRequest request, String luceneCriteria,String criteriaAsJsonStr)throws DataAccessException {

        // Refreshes the static fieldValues for the session's USERID before building the SQL
        // string, which reads it.
        Long userId =(Long) request.getSession().getAttribute("USERID");
        fieldValues = FieldRepository.populateFields(userId);

        
        String sqlString = getSQLStringBasedOnSelectColumns(userId, luceneCriteria);
        LOGGER.finer("NewSearchHandler: Final Lucene Criteria is :::::::::::::::::::::::::: "+sqlString);
        DataObject searchDO = new WritableDataObject();

        // The data object holds a report group row, a building block row carrying the SQL string,
        // and, when criteria JSON is given, an LAExpression row holding it.
        Row rbbgRow = new Row("ReportBuildingBlockGroup");
        rbbgRow.set("RBBGNAME", "New Advanced Search View");
        rbbgRow.set("REPORTTYPE", "SYSTEM");
        searchDO.addRow(rbbgRow);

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

        if (criteriaAsJsonStr !=null){
            Row laExp = new Row("LAExpression");
            laExp.set("TABLE_NAME","Search_UDC");
            laExp.set("COLUMN_NAME","COMP_CRT");
            laExp.set("COMPARATOR","=");
            laExp.set("VALUE",criteriaAsJsonStr);
            searchDO.addRow(laExp);
        }


        LOGGER.finer("NewSearchHandler.execute() Inside table block, Session is "  + request.getSession() + " and DO to set is " + searchDO);
        // Replaces any "_RDO" object already in the session with this search's data object.
        request.getSession().setAttribute("_RDO", searchDO);

    }

    private String getSQLStringBasedOnSelectColumns(Long userId, String luceneCriteria){
        String selectedCols = "-";
        if (fieldValues != null) {
            // A user with no entry in fieldValues keeps the "-" default.
            selectedCols = fieldValues.optString(userId.toString(), "-");
        }
        // Only the sign of length is used: null or "-" become "*", while a blank value such as "
        // " has length 0 and is kept.
        int length = (selectedCols == null || "-".equals(selectedCols)) ? -1 : selectedCols.trim().length();
        selectedCols = (length < 0) ? "*" : selectedCols;
        LOGGER.finer("NewSearchHandler.getSQLStringBasedOnSelectColumns() ... selectedCols is :::::::::::::::: "+selectedCols);
        String baseQuery = "where:_|_|combined|";
        StringBuilder sqlString = new StringBuilder();
        sqlString.append(selectedCols);
        sqlString.append(":");
        sqlString.append(baseQuery);
        // For example, with no selected columns and criteria "*:*" the result is
        // "*:where:_|_|combined|*:*"; null criteria append "-(FORMATID:0)".
        sqlString.append(luceneCriteria == null ? "-(FORMATID:0)" : luceneCriteria.trim());
        return sqlString.toString();
    }
}
