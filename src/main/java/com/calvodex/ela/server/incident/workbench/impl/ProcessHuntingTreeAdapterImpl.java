/*
 * Builds process-hunting views from process creation and exit log records held in Elasticsearch: a
 * single process's details, its chain of ancestors, a tree of its descendants and a timeline of
 * its own and its children's events. Every search starts with resultQueryBuilder (a TIME range)
 * and setDomainForQuery, then runs through executeQuery, which opens a scroll that
 * executeQueryWithScroll can continue. getProcessTree picks one of two tree builders. With at most
 * 1000 creation records it uses the in-memory recursion of buildProcessTree; otherwise it uses the
 * level-by-level, batched queries of buildProcessTreeByLevel and checkChildAvailable. Windows
 * records are linked by PROCESSID/PARENTPROCESSID and clipped to the parent's lifetime using exit
 * records, while SYSMON records are linked by GUID. Tree lists end with a count map that callers
 * strip before use.
 */
package com.calvodex.ela.server.incident.workbench.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ela.server.common.log.CommonSeverityConverter;
import com.calvodex.ela.server.incident.workbench.data.util.AnalysisESDataUtil;
import com.calvodex.itsf.common.incident.workbench.adapter.ProcessHuntingTreeAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.IENameUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only instance state is the batch size es_max_count, which the batching loops read and never
 * change. All other working data is built inside each call.
 */
public class ProcessHuntingTreeAdapterImpl implements ProcessHuntingTreeAdapter{
    /**
     * Maximum number of parent ids put into one terms query; the batching loops step through
     * parent lists in slices of this size.
     */
    int es_max_count = 100;
    /**
     * Scroll keep-alive in milliseconds, read once at class load; the default 600000 is ten
     * minutes. A non-numeric system property makes Long.parseLong throw while the class
     * initialises.
     */
    private static final long ES_SCROLLTIME = Long.parseLong(System.getProperty("ES_SCROLLTIME","600000"));
    /**
     * Source keys left out of each timeline record built by getProcessTimeLine.
     */
    private static ArrayList<String> excludedField = new ArrayList<String>(Arrays.asList("HOSTID"));
    public  static final Logger LOGGER = Logger.getLogger(ProcessHuntingTreeAdapterImpl.class.getName());
    /**
     * Returns the PROCESSGUID of the SYSMON record that matches a hex process id, host and exact
     * log time, or null. It returns null when no SYSMON format is configured, when the id can't be
     * parsed, or when nothing matches. On a match it first passes the GUID to
     * updateProcessAnalysisDetails for the given analysis.
     */
    public String getSysmonGuidForProcess(Long startTime, Long endTime, String id, Long logTime, Long hostId, int eventId, Long analysisId, Boolean isExport, String domain) throws Exception{
        SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl((Table) Table.getTable("ELAConfiguredLogFormats"));
        // Join type 2 joins the configured formats to their details, so the criteria on
        // FORMAT_IDENTITY can filter configured formats by the SYSMON format name.
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 2));
	    selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"));
        Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"),LogFormats.SYSMON.getFormatName(),0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(selectQuery);
        // The search is done only when at least one configured format row matches SYSMON;
        // otherwise the method falls through to return null.
        if(dataObject != null && dataObject.size("ELAConfiguredLogFormats") >0)
        {
            String windowsId = null;
            String sysmonId = null;
            if(id!=null){
                try{
                    // The first two characters of the id are dropped and the rest is read as base
                    // 16. For example, "0x1A4" becomes "1A4" and then the decimal string "420",
                    // which is matched against PROCESSID. A short or non-hex id throws, which is
                    // logged and turns into a null result.
                    windowsId = id.substring(2);
                    sysmonId = String.valueOf(Integer.parseInt(windowsId,16));
                }catch(Exception e){                    
                    LOGGER.log(Level.SEVERE, "Exception in getSysmonGuidForProcess method ", e);
                    return null;
                }
            }
            
            BoolQueryBuilder resultQueryBuilder = resultQueryBuilder(startTime, endTime);
            resultQueryBuilder = setDomainForQuery(resultQueryBuilder, domain);
            resultQueryBuilder.must(QueryBuilders.termQuery("PROCESSID", sysmonId));
            resultQueryBuilder.must(QueryBuilders.termQuery("TIME", logTime));
            resultQueryBuilder.must(QueryBuilders.termQuery("HOSTID", hostId));
            // Size 1 with descending TIME fetches only the newest matching record, so at most one
            // GUID is considered.
            SearchResponse resultData = executeQuery(resultQueryBuilder, 0, 1, SortOrder.DESC);
            SearchHits resultHits = resultData.getHits();
            if (resultHits.getTotalHits() > 0) {
                SearchHit firstHit = resultHits.getAt(0);
                Map<String, Object> hitMap = firstHit.getSourceAsMap();
                String processGUID = (String) hitMap.get("PROCESSGUID");
                // Records the GUID against the analysis before it is returned, so callers get it
                // only after that update has succeeded.
                updateProcessAnalysisDetails(analysisId, processGUID);
                return processGUID;
            }            
        }
        return null;
    }
    /**
     * Returns the newest creation record for one process on one host as a JSON array of 0 or 1
     * source maps. For "Windows" it matches PROCESSID with event 4688; for any other log type it
     * matches PROCESSGUID with event 1.
     */
    public JSONArray getProcessDetails(Long startTime, Long endTime, Long logTime, String id, String logtype, Long hostId, Boolean isExport, String domain) {
        String key;
        int eventId;
        if(logtype.equals("Windows"))
        {
            key = "PROCESSID";
            eventId = 4688;
        }
        else{
            key = "PROCESSGUID";
            eventId = 1;
        }
        BoolQueryBuilder resultQueryBuilder = resultQueryBuilder(startTime, endTime);
        resultQueryBuilder = setDomainForQuery(resultQueryBuilder, domain);
        resultQueryBuilder.must(QueryBuilders.termQuery(key, id));
        resultQueryBuilder.must(QueryBuilders.termQuery("EVENTID", eventId));
        resultQueryBuilder.must(QueryBuilders.termQuery("HOSTID", hostId));
        // Size 1 with DESC sort keeps only the latest record by TIME, so the loop below adds at
        // most one entry.
        SearchResponse resultData = executeQuery(resultQueryBuilder, 0, 1, SortOrder.DESC);
        SearchHits resultHits = resultData.getHits();
        JSONArray resultArray = new JSONArray();
        for(SearchHit hit : resultHits){            
            resultArray.put(hit.getSourceAsMap());
        }
        return resultArray;
    }
    /**
     * Builds the descendant tree for data's ID on data's host and time window. It first counts
     * matching records with a size-0 query. When the count is 1000 or less it loads them all and
     * recurses in memory through buildProcessTree. Above 1000 it switches to batched,
     * level-limited queries through buildProcessTreeByLevel using the analysis's expansion
     * criteria and child limits. Both paths return node maps followed by a trailing count map.
     */
    public ArrayList getProcessTree(JSONObject data, Long analysisId, Boolean isExport, String domain, Boolean isSingleLevelProcess, Boolean childCountNeeded) throws Exception {
        BoolQueryBuilder resultQueryBuilder = resultQueryBuilder(data.getLong("START_TIME"), data.getLong("END_TIME"));
        resultQueryBuilder = setDomainForQuery(resultQueryBuilder, domain);
        resultQueryBuilder.must(QueryBuilders.termQuery("EVENTID", data.getInt("EVENTID")));
        resultQueryBuilder.must(QueryBuilders.termQuery("HOSTID", data.getLong("HOSTID")));
        // Size 0 returns no hits, only the total, which decides which tree builder is used.
        SearchResponse response = executeQuery(resultQueryBuilder, 0, 0, SortOrder.ASC);
        Long countHit = response.getHits().getTotalHits();
        ArrayList<HashMap<String,Object>> pTree = null;
        // At or under 1000, one page of 1000 holds every matching record, so the in-memory
        // grouping below sees the whole set.
        if(countHit<=1000)
        {
            SearchResponse result = executeQuery(resultQueryBuilder, 0, 1000, SortOrder.ASC);
            SearchHits hitsList = result.getHits();
            BoolQueryBuilder resultQuery = resultQueryBuilder(data.getLong("START_TIME"), data.getLong("END_TIME"));
            resultQuery = setDomainForQuery(resultQuery, domain);
            resultQuery.must(QueryBuilders.termQuery("HOSTID", data.getLong("HOSTID")));
            resultQuery.must(QueryBuilders.termQuery("EVENTID", 4689));
            // Exit records (event 4689) for the whole host, up to 1000 in ascending TIME.
            // buildProcessTree scans them to clip Windows children to the parent's lifetime.
            SearchResponse searchResponse = executeQuery(resultQuery, 0, 1000, SortOrder.ASC);
            SearchHits responseHits = searchResponse.getHits();
            // A one-element list used as a mutable counter shared by every level of the
            // buildProcessTree recursion, which stops adding nodes once it passes 1000.
            ArrayList<Integer> counter = new ArrayList<Integer>();
            counter.add(0);
            Map<String,List<SearchHit>> responseMap = new HashMap<String,List<SearchHit>>();
            Map<String,HashSet<Long>> responseTimeMap = new HashMap<String,HashSet<Long>>();
            for (SearchHit resHit : hitsList) {
                Map<String, Object> hitMap = resHit.getSourceAsMap();
                // String.valueOf turns a missing PARENTPROCESSID into the text "null", so such
                // records are grouped under that key rather than skipped.
                String parentProcessID = String.valueOf(hitMap.get("PARENTPROCESSID"));
                if(parentProcessID != null && responseMap.containsKey(parentProcessID)){
                    responseMap.get(parentProcessID).add(resHit);
                }
                else{
                    List<SearchHit> tempMap = new ArrayList<SearchHit>();
                    tempMap.add(resHit);
                    responseMap.put(parentProcessID,tempMap);
                }
                // Alongside the grouping, each parent key collects the set of distinct creation
                // times of its records. buildProcessTree removes times from this set to emit
                // records with repeated times only once.
                Object timeObj = hitMap.get("TIME");
                Long timeValue = null;
                if(timeObj != null)
                {
                    timeValue = Long.valueOf(timeObj.toString());
                }
                if(timeValue !=null)
                {
                    if(responseTimeMap.containsKey(parentProcessID)){
                        responseTimeMap.get(parentProcessID).add(timeValue);
                    }
                    else
                    {
                        HashSet<Long> timeSet = new HashSet<Long>();
                        timeSet.add(timeValue);
                        responseTimeMap.put(parentProcessID,timeSet);
                    }
                }
            }
            // The root's TIME becomes the logTime of the first level, so Windows children created
            // before the root process are excluded.
            pTree = buildProcessTree(data.optString("ID"), responseMap, responseHits, data.optLong("TIME"), data.getLong("HOSTID"), data.getLong("START_TIME"), data.getLong("END_TIME"), data.getString("LOGTYPE"), isExport, domain, counter, responseTimeMap);
        }
        else{
            
                // Large result path: the root id starts the level list, with its own TIME recorded
                // as its creation time. This lets the first level apply the creation-time check to
                // its children.
                ArrayList<String> root = new ArrayList<String> ();
                root.add(data.optString("ID"));
                HashMap<String,Long> processCreateTime = new HashMap<String,Long>();
                processCreateTime.put(data.optString("ID"), data.optLong("TIME"));
                ArrayList<String> expandedProcessList = new ArrayList<String>();
                // The keys of the "CHILDREN" expansion criteria become the list of processes whose
                // children should be opened further; their values are passed along to
                // getChildExpandedProcess.
                HashMap<String, Long> expandedProcess = getExpandedCriteria(analysisId, "CHILDREN");
                for(String key: expandedProcess.keySet())
                {
                    expandedProcessList.add(key);
                }
                JSONObject maxChildLimit = getProcessChildLimit(analysisId);
                // Subtrees for the already expanded processes are built first.
                // buildProcessTreeByLevel then attaches them to matching parents by
                // PARENTPROCESSID.
                ArrayList<HashMap<String, Object>> subChildTree = getChildExpandedProcess(expandedProcessList,expandedProcess,data.getLong("HOSTID"), data.getLong("START_TIME"), data.getLong("END_TIME"), data.getString("LOGTYPE"), maxChildLimit, isExport, domain, isSingleLevelProcess, childCountNeeded);
            // Starting at level 0 with maxLevel 1, the builder queries the root's children and one
            // level of grandchildren. The call at level 2 returns an empty list at once.
            pTree = buildProcessTreeByLevel(expandedProcessList, root,processCreateTime, data.getLong("HOSTID"), data.getLong("START_TIME"), data.getLong("END_TIME"), 0, 1, data.getString("LOGTYPE"), maxChildLimit, false, isExport, domain, subChildTree, isSingleLevelProcess, childCountNeeded);
        }
        return pTree; 
    }
    /**
     * Returns one page of events for a process and its direct children, using data's FROM and
     * LIMIT. For Windows, events outside the window from the root's TIME to its first exit time
     * are dropped. Each kept event becomes a flat record with display DESCRIPTION, DATE,
     * FORMATTED_TIME and converted SEVERITY. The isScroll flag tells whether more pages should be
     * requested.
     */
    public JSONObject getProcessTimeLine(JSONObject data, Long limit, Boolean isExport, String domain) throws JSONException {
        Long hostId =  data.getLong("HOSTID");
        Long logTime = data.optLong("TIME");  
        BoolQueryBuilder resultQueryBuilder = resultQueryBuilder(data.getLong("START_TIME"), data.getLong("END_TIME"));
        resultQueryBuilder = setDomainForQuery(resultQueryBuilder, domain);
        resultQueryBuilder.must(QueryBuilders.termQuery("HOSTID", hostId));
        BoolQueryBuilder orQuery = QueryBuilders.boolQuery();
        // The should clauses with minimumNumberShouldMatch(1) match records where the id is either
        // the process itself or its parent. Windows uses PIDs and other log types use GUIDs.
        if(data.optString("LOGTYPE").equals("Windows"))
        {            
            orQuery.should(QueryBuilders.termQuery("PROCESSID", data.optString("ID")));
            orQuery.should(QueryBuilders.termQuery("PARENTPROCESSID", data.optString("ID")));
        }
        else{
            orQuery.should(QueryBuilders.termQuery("PROCESSGUID", data.optString("ID")));
            orQuery.should(QueryBuilders.termQuery("PARENTPROCESSGUID", data.optString("ID")));
        }
        orQuery.minimumNumberShouldMatch(1);
        resultQueryBuilder.must(orQuery);
        Client client = com.zoho.za.dae.elastic.Node.getClient();
        HashSet<String> indicesSet = ElasticUtils.getIndicesSet(client, "logs");
        String[] indices = indicesSet.toArray(new String[indicesSet.size()]);
        // This search is built directly rather than through executeQuery so no scroll is opened.
        // Paging comes from data's FROM and LIMIT, sorted by ascending TIME.
        SearchResponse resHits =  (SearchResponse) client.prepareSearch(new String[0])
            .setIndices(indices)
            .setQuery(resultQueryBuilder)
            .addSort("TIME", SortOrder.ASC).setFrom(data.getInt("FROM"))
            .setSize(data.getInt("LIMIT"))
            .execute().actionGet();
        Long hitCount = resHits.getHits().totalHits;
        SearchHits hits = resHits.getHits();
        Long exitTime = 0L;
        // Only Windows looks up an exit time. For other log types exitTime stays 0, which disables
        // the window filter below.
        if(data.optString("LOGTYPE").equals("Windows"))
        {
            BoolQueryBuilder resultQuery = resultQueryBuilder(logTime, data.getLong("END_TIME"));
            resultQuery = setDomainForQuery(resultQuery, domain);
            resultQuery.must(QueryBuilders.termQuery("HOSTID", hostId));
            // termsQuery with a single value matches just this process id. The range starts at
            // logTime, so only exits at or after the root's creation are returned.
            resultQuery.must(QueryBuilders.termsQuery("PROCESSID", data.optString("ID")));
            resultQuery.must(QueryBuilders.termQuery("EVENTID", 4689));
            SearchResponse response = executeQuery(resultQuery, 0, 1000, SortOrder.ASC); 
            SearchHits responseHits = response.getHits();
            for (SearchHit exitHit : responseHits) {
                Map<String, Object> exitSource = exitHit.getSourceAsMap();
                Long terminatedTime = (Long) exitSource.get("TIME");
                // Exit hits come in ascending TIME, so the first one at or after logTime is the
                // earliest exit after creation.
                if (logTime <= terminatedTime) {
                    exitTime = terminatedTime;
                    break;
                }
            }
        }
        JSONArray historyDetails = new JSONArray();
        for (SearchHit hit : hits) {
            Map<String, Object> hitMap = hit.getSourceAsMap();
            Boolean isChildProcess = true;
            Long createdTime = (Long) hitMap.get("TIME");
            // With exitTime 0 every event is kept. Otherwise, with logTime 100 and exitTime 500,
            // an event at 300 is kept while events at 50 or 600 are dropped.
            if(exitTime != 0 && (createdTime < logTime || createdTime > exitTime))
            {
                isChildProcess = false;
            }
            if(isChildProcess)
            {
                JSONObject returnHistory = new JSONObject();
                Object desc = null;
                // The description fallback is taken from the first present key in the order
                // RAWLOG, MSGFIELD, MESSAGE.
                if(hitMap.containsKey("RAWLOG")){desc = hitMap.get("RAWLOG");}
                else if(hitMap.containsKey("MSGFIELD")){desc = hitMap.get("MSGFIELD");}
                else if(hitMap.containsKey("MESSAGE")){desc = hitMap.get("MESSAGE");}
                for (Map.Entry<String, Object> entry : hitMap.entrySet()) {
                    String key1 = entry.getKey();
                    Object value1 = entry.getValue();
                    if (!excludedField.contains(key1) && value1 != null) {
                        // EVENTID gets a display name from IENameUtil. If that name is null or
                        // empty, the first 100 characters of the fallback text are used; a
                        // 250-character message keeps only its first 100. The raw EVENTID is still
                        // copied by the put below.
                        if(key1.equals("EVENTID")){                        
                            String name = IENameUtil.getDisplayName(value1);                        
                            if ((name == null || name.isEmpty()) && desc != null)
                            {
                                String description = desc.toString();
                                name = description.length() < 100 ? description : description.substring(0, 100);
                            }
                        returnHistory.put("DESCRIPTION", name != null ? name : "");
                        }
                        if (key1.equals("TIME")) 
                        {
                            Date d = new Date((Long) value1);
                            // Both formats use the JVM's default time zone, so DATE and
                            // FORMATTED_TIME depend on where the server runs.
                            SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            SimpleDateFormat outputTimeFormat = new SimpleDateFormat("HH:mm:ss");
                            String date = outputDateFormat.format(d);
                            String time = outputTimeFormat.format(d);
                            returnHistory.put("DATE", date);
                            returnHistory.put("FORMATTED_TIME", time);
                        }
                        if (key1.equals("SEVERITY")) 
                        {
                            String hosttype = null;
                            if(hitMap.containsKey("HOSTTYPE")){
                                hosttype = hitMap.get("HOSTTYPE").toString();
                            }
                            // The raw severity is replaced by CommonSeverityConverter's value for
                            // the record's HOSTTYPE; a null host type is passed when the key is
                            // absent.
                            value1 = CommonSeverityConverter.convert(value1.toString(),hosttype,null);
                        }
                        returnHistory.put(key1, value1);
                    }
                }
                historyDetails.put(returnHistory);
            }
        }
        JSONObject processDetails = new JSONObject();
        processDetails.put("DATA",historyDetails);
        // More pages are flagged only when the total exceeds limit and this page kept at least 100
        // records. A page shortened by the Windows window filter can therefore report false even
        // when more hits exist.
        if(hitCount>limit && historyDetails.length()>=100)
        {
            processDetails.put("isScroll",true);
        }
        else{
            processDetails.put("isScroll",false);
        }
        return processDetails;
    }
    /**
     * Builds one level of the tree below parentList and recurses for deeper levels until level
     * passes maxLevel. Parents are handled in batches of es_max_count. For each batch it fetches
     * child creation records, keeps children created within the parent's lifetime (Windows) or all
     * of them (SYSMON), caps how many are kept per parent, and decides which children recurse and
     * which only get a child count. The result is a list of node maps followed by a map from each
     * parent to its accepted child total.
     */
    public ArrayList<HashMap<String, Object>> buildProcessTreeByLevel(ArrayList<String> criteriaList, ArrayList<String> parentList, HashMap<String,Long> processCreateTime, Long hostId, Long startTime, Long endTime, int level, int maxLevel, String logType, JSONObject maxChildLimit, Boolean isExpanded, Boolean isExport, String domain, ArrayList<HashMap<String, Object>> subChildTree, Boolean isSingleLevelProcess, Boolean childCountNeeded) throws Exception
    {
      // Stops the recursion: an empty parent list or a level past maxLevel gives an empty list
      // with no trailing count map.
      if (parentList.isEmpty() || level > maxLevel)
      return new ArrayList<HashMap<String, Object>>();
    // processNode, expandedProcessList and actualExpandedProcessCount live across all batches.
    // Each parent starts with an empty child list and a zero count so later get calls never return
    // null for a queried parent.
    ArrayList<HashMap<String, Object>> processNode = new ArrayList<HashMap<String, Object>>();
    HashMap<String, ArrayList<String>> expandedProcessList = new HashMap<String, ArrayList<String>>();
    HashMap<String, Object> actualExpandedProcessCount = new HashMap<String, Object>();
    for (String key : parentList) {
      expandedProcessList.put(key, new ArrayList<String>());
      actualExpandedProcessCount.put(key, Integer.valueOf(0));
    } 
    // Batches keep each terms query to at most es_max_count parent ids; 250 parents give batches
    // of 100, 100 and 50.
    for (int i = 0; i < parentList.size(); i += this.es_max_count) {
      int endIndex = Math.min(i + this.es_max_count, parentList.size());
      List<String> parentProcessIdList = parentList.subList(i, endIndex);
      BoolQueryBuilder resultQueryBuilder = resultQueryBuilder(startTime, endTime);
      resultQueryBuilder = setDomainForQuery(resultQueryBuilder, domain);
      resultQueryBuilder.must(QueryBuilders.termQuery("HOSTID", hostId));
      String getId = null;
      // "SYSMON" links children by PARENTPROCESSGUID with event 1; every other log type uses
      // PARENTPROCESSID with event 4688.
      if (logType.equals("SYSMON")) {
        getId = "PROCESSGUID";
        resultQueryBuilder.must(QueryBuilders.termsQuery("PARENTPROCESSGUID", parentProcessIdList));
        resultQueryBuilder.must(QueryBuilders.termQuery("EVENTID", Integer.valueOf(1)));
      } else {
        getId = "PROCESSID";
        resultQueryBuilder.must(QueryBuilders.termsQuery("PARENTPROCESSID", parentProcessIdList));
        resultQueryBuilder.must(QueryBuilders.termQuery("EVENTID", Integer.valueOf(4688)));
      } 
      SearchResponse res = executeQuery(resultQueryBuilder, 0, 1000, SortOrder.ASC);
      List<SearchHits> searchHits = new ArrayList<SearchHits>();
      ArrayList<String> childList = new ArrayList<String>();
      ArrayList<String> oneLevelChildList = new ArrayList<String>();
      HashMap<String, Long> childProcessCreateTime = new HashMap<String, Long>();
      Map<String, Long> processTerminated = new HashMap<String, Long>();
      // Only for Windows, the parents' exit records are loaded so children started after a parent
      // ended can be rejected.
      if (logType.equals("Windows")) {
        BoolQueryBuilder resultQuery = resultQueryBuilder(startTime, endTime);
        resultQuery = setDomainForQuery(resultQuery, domain);
        resultQuery.must(QueryBuilders.termQuery("HOSTID", hostId));
        resultQuery.must(QueryBuilders.termsQuery("PROCESSID", parentProcessIdList));
        resultQuery.must(QueryBuilders.termQuery("EVENTID", Integer.valueOf(4689)));
        SearchResponse response = executeQuery(resultQuery, 0, 1000, SortOrder.ASC);
        SearchHits responseHits = response.getHits();
        for (SearchHit hit : responseHits) {
          Map<String, Object> source = hit.getSourceAsMap();
          String processId = (String)source.get("PROCESSID");
          Long time = (Long)source.get("TIME");
          // Exits come in ascending TIME, and only the first exit later than the parent's recorded
          // creation time is kept. This ignores exits from an earlier process that used the same
          // PID.
          Long createTime = processCreateTime.get(processId);
          if (!processTerminated.containsKey(processId) && createTime.longValue() < time.longValue())
            processTerminated.put(processId, time); 
        } 
      } 
      // Reads at most five pages: the first page plus up to four scroll continuations, each up to
      // 1000 hits.
      for (int j = 0; j < 5; j++) {
        SearchHits hits = res.getHits();
        if (hits.getTotalHits() <= 0L)
          break; 
        searchHits.add(hits);
        for (SearchHit hit : hits) {
          Map<String, Object> source = hit.getSourceAsMap();
          String pid = (String)source.get(getId);
          Long time = (Long)source.get("TIME");
          String ppid = null;
          if (logType.equals("Windows")) {
            ppid = (String)source.get("PARENTPROCESSID");
          } else {
            ppid = (String)source.get("PARENTPROCESSGUID");
          } 
          // A record whose own id equals its parent id is skipped, so a process never becomes its
          // own child.
          if (!pid.equals(ppid)) {
            Long createTime = processCreateTime.get(ppid);
            ArrayList<String> childProcess = expandedProcessList.get(ppid);
            int childCount = ((Integer)actualExpandedProcessCount.get(ppid)).intValue();
            int size = 0;
            // Per-parent storage cap: 50 plus the parent's entry in maxChildLimit, if any. With a
            // limit of 20, up to 70 children are stored.
            if (maxChildLimit.has(ppid)) {
              size = 50 + ((Integer)maxChildLimit.get(ppid)).intValue();
            } else {
              size = 50;
            } 
            Boolean isChildAdd = Boolean.valueOf(false);
            // SYSMON children are always accepted. For Windows, a parent with a known exit accepts
            // children created between its creation and exit, and a parent without one accepts
            // children created at or after its creation. When no parent in the batch has an exit,
            // a missing creation time rejects the child.
            if (logType.equals("SYSMON")) {
              isChildAdd = Boolean.valueOf(true);
            } else if (!processTerminated.isEmpty()) {
              Long terminatedTime = processTerminated.get(ppid);
              if (terminatedTime != null) {
                if (terminatedTime.longValue() >= time.longValue() && createTime.longValue() <= time.longValue())
                  isChildAdd = Boolean.valueOf(true); 
              } else if (createTime.longValue() <= time.longValue()) {
                isChildAdd = Boolean.valueOf(true);
              } 
            } else if (createTime != null && createTime.longValue() <= time.longValue()) {
              isChildAdd = Boolean.valueOf(true);
            } 
            // The stored list stops growing at the cap, but the count keeps rising for every
            // accepted child. The difference later feeds CHILDREN_COUNT.
            if (isChildAdd.booleanValue()) {
              if (childProcess.size() < size) {
                childProcess.add(pid);
                expandedProcessList.put(ppid, childProcess);
                childProcessCreateTime.put(pid, time);
              } 
              childCount++;
              actualExpandedProcessCount.put(ppid, Integer.valueOf(childCount));
            } 
          } 
        } 
        // Another page is read if any parent with a limit still holds no more than its limit of
        // children, or if any parent in criteriaList holds 50 or fewer. Otherwise paging stops.
        Boolean scrollQueryNeeded = Boolean.valueOf(false);
        for (String key : expandedProcessList.keySet()) {
          List<String> values = expandedProcessList.get(key);
          if (maxChildLimit.has(key)) {
            if (values.size() <= maxChildLimit.getInt(key))
              scrollQueryNeeded = Boolean.valueOf(true); 
            continue;
          } 
          if (criteriaList.contains(key) && values.size() <= 50)
            scrollQueryNeeded = Boolean.valueOf(true); 
        } 
        if (scrollQueryNeeded.booleanValue()) {
          res = executeQueryWithScroll(res);
          continue;
        } 
        break;
      } 
      ArrayList<HashMap<String, Object>> returnChild = new ArrayList<HashMap<String, Object>>();
      ArrayList<String> remainingOneLevelChild = new ArrayList<String>();
      Boolean isExceptionRaised = Boolean.valueOf(false);
      HashMap<String, Integer> remainingOneLevelChildList = new HashMap<String, Integer>();
      HashMap<String, Object> childCount = new HashMap<String, Object>();
      // Single-level mode: unexpanded parents show the first 50 children (or limit plus 50 when a
      // limit is set), and expanded parents show only the children beyond their limit.
      if (isSingleLevelProcess) {
        for (String key : expandedProcessList.keySet()) {
          List<String> values = expandedProcessList.get(key);
          if (!values.isEmpty()) {
            if (!isExpanded) {
              if (maxChildLimit.has(key)) {
                childList.addAll(values.subList(0, Math.min(((Integer)maxChildLimit.get(key)).intValue() + 50, values.size())));
                continue;
              } 
              childList.addAll(values.subList(0, Math.min(values.size(), 50)));
              continue;
            }  
            // An expanded parent shows just the children past its earlier limit. A parent with 80
            // stored children and a limit of 50 yields children 51 to 80.
            if (values.size() > maxChildLimit.getInt(key))
              childList.addAll(values.subList(((Integer)maxChildLimit.get(key)).intValue(), values.size())); 
          }
        } 
      } else {
        // Tree mode: the first 50 children of each parent go to childList. Children from 51 up to
        // the limit plus 50 go to oneLevelChildList; they are shown but not expanded, only checked
        // for having children.
        for (String key : expandedProcessList.keySet()) {
          List<String> values = expandedProcessList.get(key);
          if (!values.isEmpty()) {
            if (!isExpanded) {
              childList.addAll(values.subList(0, Math.min(50, values.size())));
              if (values.size() > 50)
                oneLevelChildList.addAll(values.subList(50, Math.min(((Integer)maxChildLimit.get(key)).intValue() + 50, values.size()))); 
              continue;
            }  
            childList.addAll(values.subList(((Integer)maxChildLimit.get(key)).intValue(), values.size()));
          }
        } 
        try {
          // Splitting applies only when a further level is allowed and some criteria or limits
          // exist; otherwise every listed child recurses.
          if (level <= maxLevel - 1 && (!criteriaList.isEmpty() || !maxChildLimit.isEmpty())) {
            // openedChild is taken before the one-level children in the criteria are appended.
            // Those appended children therefore stay in unOpenedChild and recurse, while first-50
            // children in the criteria are kept out of the recursion.
            ArrayList<String>  openedChild = (ArrayList<String>)childList.stream().filter(child -> criteriaList.contains(child)).collect(Collectors.toCollection(java.util.ArrayList::new)); 
            ArrayList<String>  openOneLevelChild = (ArrayList<String>)oneLevelChildList.stream().filter(child -> criteriaList.contains(child)).collect(Collectors.toCollection(java.util.ArrayList::new)); 
            childList.addAll(openOneLevelChild);
            // One-level children not in the criteria only get a child-count check, not a recursive
            // subtree.
            remainingOneLevelChild = (ArrayList<String> )oneLevelChildList.stream().filter(child -> !openOneLevelChild.contains(child)).collect(Collectors.toCollection(java.util.ArrayList::new));
            ArrayList<String>  unOpenedChild = (ArrayList<String>)childList.stream().filter(child -> !openedChild.contains(child)).collect(Collectors.toCollection(java.util.ArrayList::new)); 
            returnChild = buildProcessTreeByLevel(criteriaList, unOpenedChild, childProcessCreateTime, hostId, startTime, endTime, level + 1, maxLevel,logType, maxChildLimit, false, isExport, domain, subChildTree, isSingleLevelProcess, childCountNeeded);
          } else {
            returnChild = buildProcessTreeByLevel(criteriaList, childList, childProcessCreateTime, hostId, startTime, endTime, level + 1, maxLevel,logType, maxChildLimit, false, isExport, domain, subChildTree, isSingleLevelProcess, childCountNeeded);
          } 
        } catch (StackOverflowError|org.elasticsearch.client.transport.NoNodeAvailableException e) {
          // A stack overflow or lost Elasticsearch node during recursion leaves returnChild empty.
          // It also makes every tree-mode node at this level report hasNextLevel false.
          isExceptionRaised = Boolean.valueOf(true);
        } 
        // Counts children for the one-level entries so each can report whether it has a next
        // level; an empty list returns an empty map.
        remainingOneLevelChildList = checkChildAvailable(remainingOneLevelChild, childProcessCreateTime, hostId, startTime, endTime, logType, isExport, domain);
        // The deeper call's last element is its count map, moved into childCount here so only
        // process nodes stay in returnChild.
        if (returnChild.size() != 0) {
          childCount = returnChild.get(returnChild.size() - 1);
          returnChild.remove(returnChild.size() - 1);
        } 
      } 
      // A copy of the creation times is used so each emitted pid can be removed. A second hit with
      // the same pid and time in this batch is then not emitted again.
      HashMap<String, Long> childProcessCreateTimeTemp = new HashMap<String, Long>(childProcessCreateTime);
      for (SearchHits searchHit : searchHits) {
        for (SearchHit hit : searchHit) {
          String pid;
          Map<String, Object> source = hit.getSourceAsMap();
          if (logType.equals("Windows")) {
            pid = (String)source.get("PROCESSID");
          } else {
            pid = (String)source.get("PROCESSGUID");
          } 
          HashMap<String, Object> parent = new HashMap<String, Object>();
          // One-level children get a flat node whose hasNextLevel is true only when
          // checkChildAvailable found at least one child for them.
          if (remainingOneLevelChild.contains(pid)) {
            parent.put("LOG_UUID", hit.getIndex() + "###" + hit.getId());
            parent.put("PARENTPROCESSID", IAMEncoder.encodeHTML((String)source.get("PARENTPROCESSID")));
            parent.put("PROCESSID", IAMEncoder.encodeHTML(pid));
            parent.put("PROCESSNAME", IAMEncoder.encodeHTML(splitOf((String)source.get("PROCESSNAME"))));
            if (source.containsKey("COMMANDLINE"))
              parent.put("COMMANDLINE", IAMEncoder.encodeHTML((String)source.get("COMMANDLINE"))); 
            parent.put("TIME", source.get("TIME"));
            parent.put("EVENTID", source.get("EVENTID"));
            if(((Integer)remainingOneLevelChildList.get(pid)).intValue() == 0){
              parent.put("hasNextLevel", Boolean.FALSE);
            } else {
              parent.put("hasNextLevel", Boolean.TRUE);
            } 
            processNode.add(parent);
          } 
          if (childList.contains(pid)) {
            Long timeVal = childProcessCreateTimeTemp.get(pid);
            // A hit is emitted only when its TIME equals the creation time recorded for that pid,
            // which picks the record that was accepted above.
            if (timeVal != null && timeVal.equals(Long.valueOf(source.get("TIME").toString()))) {
              parent.put("LOG_UUID", hit.getIndex() + "###" + hit.getId());
              parent.put("PARENTPROCESSID", IAMEncoder.encodeHTML((String)source.get("PARENTPROCESSID")));
              parent.put("PROCESSID", IAMEncoder.encodeHTML(pid));
              parent.put("PROCESSNAME", IAMEncoder.encodeHTML(splitOf((String)source.get("PROCESSNAME"))));
              if (source.containsKey("COMMANDLINE"))
                parent.put("COMMANDLINE", IAMEncoder.encodeHTML((String)source.get("COMMANDLINE"))); 
              parent.put("TIME", source.get("TIME"));
              parent.put("EVENTID", source.get("EVENTID"));
              ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
              // Children come from this call's deeper level and from the pre-built expanded
              // subtrees, both matched on the encoded PARENTPROCESSID.
              for (HashMap<String, Object> child : returnChild) {
                if (child.containsKey("PARENTPROCESSID") && child.get("PARENTPROCESSID").equals(pid))
                  children.add(child); 
              } 
              for (HashMap<String, Object> child : subChildTree) {
                if (child.containsKey("PARENTPROCESSID") && child.get("PARENTPROCESSID").equals(pid))
                  children.add(child); 
              } 
              // In single-level mode every emitted node reports hasNextLevel true. CHILDREN_COUNT
              // is true when children exist and the node has a limit or at least 50 children.
              if (isSingleLevelProcess) {
                if (children.size() > 0)
                  if (maxChildLimit.has(pid)) {
                    parent.put("CHILDREN_COUNT", Boolean.valueOf(true));
                  } else if (children.size() >= 50) {
                    parent.put("CHILDREN_COUNT", Boolean.valueOf(true));
                  }  
                if (!children.isEmpty())
                  parent.put("CHILDREN", children); 
                parent.put("hasNextLevel", Boolean.TRUE);
              } else {
                String processId = (String)source.get("PROCESSGUID");
                processId = (processId != null) ? processId : (String)source.get("PROCESSID");
                // Children are attached below the last level or for processes in the criteria. The
                // id is PROCESSGUID when present, else PROCESSID.
                if ((level < maxLevel - 1 || criteriaList.contains(processId)) && children.size() > 0) {
                  parent.put("CHILDREN", children);
                  int count = 0;
                  // Hidden children count: with no limit, 73 accepted children give 73 - 50 = 23.
                  // With a limit of 20 and 90 accepted, 90 - 70 = 20. Below the threshold the
                  // count stays 0 and no CHILDREN_COUNT is written.
                  if (childCount.containsKey(pid))
                    if (maxChildLimit.has(pid)) {
                      int pidCount = ((Integer)childCount.get(pid)).intValue();
                      if (pidCount >= ((Integer)maxChildLimit.get(pid)).intValue())
                        count = pidCount - (((Integer)maxChildLimit.get(pid)).intValue() + 50); 
                    } else {
                      int actualPidCount = ((Integer)childCount.get(pid)).intValue();
                      if (actualPidCount >= 50)
                        count = actualPidCount - 50; 
                    }  
                  if (count != 0)
                    parent.put("CHILDREN_COUNT", Integer.valueOf(count)); 
                } 
                // In tree mode, hasNextLevel is true only when some children were matched and the
                // deeper call didn't fail.
                if (!children.isEmpty() && !isExceptionRaised) {
                  parent.put("hasNextLevel", Boolean.TRUE);
                } else {
                  parent.put("hasNextLevel", Boolean.FALSE);
                } 
              } 
              processNode.add(parent);
              childProcessCreateTimeTemp.remove(pid);
            } 
          } 
        } 
      } 
    } 
    // The trailing count map is added only when there are nodes. Callers read the last element as
    // this map and must remove it before treating the list as nodes.
    if (processNode.size() != 0)
      processNode.add(actualExpandedProcessCount); 
    return processNode;
  }
    /**
     * Counts children for each listed parent with the same acceptance rules as
     * buildProcessTreeByLevel. It reads only the first 1000 creation hits per batch and stores no
     * ids. Each parent maps to its count, and 0 means no accepted child.
     */
    public HashMap<String, Integer> checkChildAvailable(ArrayList<String> parentList,HashMap<String,Long> processCreateTime, Long hostId, Long startTime, Long endTime, String logType, Boolean isExport, String domain) {
        if (parentList.isEmpty()) {
            return new HashMap<String, Integer>();
        }
        HashMap<String, Integer> childrenCount = new HashMap<String, Integer>();
        for (String key : parentList) {
            childrenCount.put(key, 0);
        }
        // Batches of es_max_count parent ids, as in buildProcessTreeByLevel; every parent is
        // pre-seeded with 0, so the increments below always find an entry.
        for (int i = 0; i < parentList.size(); i += this.es_max_count) {
            int endIndex = Math.min(i + this.es_max_count, parentList.size());
            List<String> parentProcessIdList = parentList.subList(i, endIndex);
            BoolQueryBuilder resultQueryBuilder = resultQueryBuilder(startTime, endTime);
            resultQueryBuilder = setDomainForQuery(resultQueryBuilder, domain);
            resultQueryBuilder.must(QueryBuilders.termQuery("HOSTID", hostId));
            String getId = null;
            if(logType.equals("SYSMON")){
                getId = "PROCESSGUID";
                resultQueryBuilder.must(QueryBuilders.termsQuery("PARENTPROCESSGUID", parentProcessIdList));
                resultQueryBuilder.must(QueryBuilders.termQuery("EVENTID", 1));
            }
            else{
                getId = "PROCESSID";
                resultQueryBuilder.must(QueryBuilders.termsQuery("PARENTPROCESSID", parentProcessIdList));
                resultQueryBuilder.must(QueryBuilders.termQuery("EVENTID", 4688));
            }
            SearchResponse res = executeQuery(resultQueryBuilder, 0, 1000, SortOrder.ASC);                       
            SearchHits hits = res.getHits();
            Map<String,Long> processTerminated = new HashMap<String,Long>();
            if(logType.equals("Windows")){
                BoolQueryBuilder resultQuery = resultQueryBuilder(startTime, endTime);
                resultQuery = setDomainForQuery(resultQuery, domain);
                resultQuery.must(QueryBuilders.termQuery("HOSTID", hostId));
                resultQuery.must(QueryBuilders.termsQuery("PROCESSID", parentProcessIdList));
                resultQuery.must(QueryBuilders.termQuery("EVENTID", 4689));
                SearchResponse response = executeQuery(resultQuery, 0, 1000, SortOrder.ASC);     
                SearchHits responseHits = response.getHits();
                for(SearchHit hit : responseHits)
                {
                    Map<String, Object> source = hit.getSourceAsMap();
                    String processId = (String) source.get("PROCESSID");
                    Long time = (Long) source.get("TIME");
                    Long createTime = processCreateTime.get(processId);
                    // Keeps the earliest exit after the parent's recorded creation time, as hits
                    // are sorted by ascending TIME.
                    if(!processTerminated.containsKey(processId) && createTime < time){
                        processTerminated.put(processId,time);
                    }
                }
            }
            for(SearchHit hit : hits){
                Map<String, Object> source = hit.getSourceAsMap();
                Long time = (Long) source.get("TIME");
                String ppid = null;
                if(logType.equals("Windows")){
                    ppid = (String) source.get("PARENTPROCESSID");
                }
                else{
                    ppid = (String) source.get("PARENTPROCESSGUID");
                }
                Long createTime = processCreateTime.get(ppid);
                // SYSMON counts every child. For Windows, children outside the parent's
                // creation-to-exit window are left out; when no exits were found, a missing
                // creation time also leaves the child out.
                if(logType.equals("SYSMON")){
                    childrenCount.put(ppid,childrenCount.get(ppid)+1);
                }
                else{
                    if(!processTerminated.isEmpty()){
                        Long terminatedTime = processTerminated.get(ppid);
                        if(terminatedTime!= null){
                            if(terminatedTime>=time && createTime <= time){
                                childrenCount.put(ppid,childrenCount.get(ppid)+1);
                            }
                        }
                        else{
                            if(createTime <= time){
                                childrenCount.put(ppid,childrenCount.get(ppid)+1);
                            }
                        }
                    }
                    else{
                        if(createTime!= null && createTime <= time){
                            childrenCount.put(ppid,childrenCount.get(ppid)+1);
                        }
                    }
                }
            }
        } 
        return childrenCount;
    }
    /**
     * Fetches the next page of the scroll opened by executeQuery, renewing its keep-alive to
     * ES_SCROLLTIME. The response passed in must come from a scrolled search.
     */
    public SearchResponse executeQueryWithScroll(SearchResponse response) {
        Client client = com.zoho.za.dae.elastic.Node.getClient();
        response =  client.prepareSearchScroll(response.getScrollId()).setScroll(new TimeValue(ES_SCROLLTIME))
                .setScrollId(response.getScrollId()).execute().actionGet();
        return response;
    }
    /**
     * Every query starts from this bool query with a TIME range from startTime to endTime, both
     * ends included.
     */
    public BoolQueryBuilder resultQueryBuilder(Long startTime, Long endTime){
        BoolQueryBuilder resultQueryBuilder = QueryBuilders.boolQuery();
        RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery("TIME").from(startTime).to(endTime);
        resultQueryBuilder.must(timeRangeQueryBuilder);
        return resultQueryBuilder;
    }

    /**
     * A null or empty domain leaves the query unchanged; the same builder is returned either way.
     */
    public BoolQueryBuilder setDomainForQuery(BoolQueryBuilder resultQueryBuilder, String domain){
        if (domain != null && !domain.isEmpty()) {
            resultQueryBuilder.must(QueryBuilders.termQuery("HOSTID", domain));
        }
        return resultQueryBuilder;
    }

    /**
     * Runs the query over every index in the set ElasticUtils returns for "logs". Results are
     * sorted by TIME in the given order and paged by from and limit. Each call opens a scroll, so
     * the response can be continued with executeQueryWithScroll.
     */
    public SearchResponse executeQuery(BoolQueryBuilder resultQuery, int from, int limit, SortOrder sortOrder){
        Client client = com.zoho.za.dae.elastic.Node.getClient();
        HashSet<String> indicesSet = ElasticUtils.getIndicesSet(client, "logs");
        String[] indices = indicesSet.toArray(new String[indicesSet.size()]);
        SearchResponse res =  (SearchResponse) client.prepareSearch(new String[0])
            .setIndices(indices)
            .setQuery(resultQuery)
            .addSort("TIME", sortOrder).setFrom(from)
            .setSize(limit).setScroll(new TimeValue(ES_SCROLLTIME))
            .execute().actionGet();
        return res;
    }
    /**
     * Recursively builds the tree below parentPid from the grouped creation records, with no
     * further searches. Each accepted child becomes a node whose CHILDREN come from a recursive
     * call keyed by its PID (Windows) or GUID (SYSMON). The returned list ends with a count map
     * when it holds any node.
     */
    public ArrayList<HashMap<String,Object>> buildProcessTree(String parentPid, Map<String,List<SearchHit>> responseMap,SearchHits terminatedHits, Long logTime, Long hostId, Long startTime, Long endTime, String logType, Boolean isExport, String domain, ArrayList<Integer> counter, Map<String,HashSet<Long>> responseTimeMap){
        ArrayList<HashMap<String,Object>> parent = new ArrayList<HashMap<String,Object>>();
        HashMap<String, Object> actualExpandedProcessCount = new HashMap<String, Object>();
        actualExpandedProcessCount.put(parentPid, 0);
        List<SearchHit> parentprocessList = responseMap.get(parentPid);
        if(parentprocessList != null)
        {
            for(int i = 0;i < parentprocessList.size(); i += 1){   
                // The shared counter rises for each record visited at any depth; once it passes
                // 1000 this level stops and every later level stops at its first record.
                int countervalue = counter.get(0)+1;
                counter.set(0,countervalue);
                if(countervalue > 1000 ){
                    break;
                }
                HashSet<Long> responseTimeList = responseTimeMap.get(parentPid);
                // Each handled record removes its TIME from the parent's time set. When the set is
                // empty, remaining records under that parent share already-used times and are
                // skipped.
                if(!responseTimeList.isEmpty()){
                    SearchHit parentHit = parentprocessList.get(i);
                    Map<String, Object> source = parentHit.getSourceAsMap();
                    String id = null;
                    if(logType.equals("SYSMON")){
                        id = (String) source.get("PARENTPROCESSGUID");    
                    }
                    else{
                        id = (String) source.get("PARENTPROCESSID");    
                    }
                    String pid = (String) source.get("PROCESSID");
                    String ppid = (String) source.get("PARENTPROCESSID");
                    String pName = splitOf((String) source.get("PROCESSNAME"));
                    String cmdLine = (String) source.get("COMMANDLINE");
                    Long time = (Long) source.get("TIME");
                    String pGuid = (String) source.get("PROCESSGUID");
                    Long exitTime = (long) 0;
                    Boolean isChildProcess = true;
                    responseTimeList.remove(time);
                    if(!pid.equals(ppid)){                
                        if(logType.equals("Windows"))
                        {
                            // Takes the first exit record in terminatedHits with a TIME after
                            // logTime as the exit time, and stops scanning there.
                            for(SearchHit exitHit : terminatedHits)
                            {
                                Map<String, Object> exitSource = exitHit.getSourceAsMap();
                                Long terminatedTime = (Long) exitSource.get("TIME");
                                if(logTime < terminatedTime){
                                    exitTime = terminatedTime;
                                    break;
                                }
                            }
                            // With logTime 100 and exitTime 500, a child at 300 is kept and one at
                            // 600 is dropped. Without an exit time, only children created before
                            // logTime are dropped.
                            if(exitTime != 0 && (time < logTime || time > exitTime))
                            {
                                isChildProcess = false;
                            }else if(time < logTime){
                                isChildProcess = false;
                            }
                        }
                        // The child must name parentPid in its parent field and pass the lifetime
                        // check. Only then is a node built and the recursion continued from it.
                        if(id!=null && id.equals(parentPid) && isChildProcess)
                        {
                            HashMap<String,Object> processNode = new  HashMap<String,Object>();
                            processNode.put("LOG_UUID",parentHit.getIndex()+"###"+parentHit.getId());
                            processNode.put("PARENTPROCESSID",IAMEncoder.encodeHTML(ppid));
                            processNode.put("PROCESSID",IAMEncoder.encodeHTML(pid));
                            processNode.put("PROCESSNAME",IAMEncoder.encodeHTML(pName));
                            if(source.containsKey("COMMANDLINE")){                        
                                processNode.put("COMMANDLINE",IAMEncoder.encodeHTML(cmdLine));
                            }                    
                            processNode.put("TIME",time);
                            ArrayList<HashMap<String,Object>> children = null;
                            // The child's own TIME is the next level's logTime, so grandchildren
                            // created before their parent are excluded.
                            if(logType.equals("SYSMON")){
                                children = buildProcessTree(pGuid,responseMap,terminatedHits,time, hostId, startTime, endTime, logType, isExport, domain, counter, responseTimeMap);
                            }
                            else{
                                children = buildProcessTree(pid,responseMap,terminatedHits,time, hostId, startTime, endTime, logType, isExport, domain, counter, responseTimeMap);
                            }                   
                            if(children != null && !children.isEmpty()){
                                // the last entry holds the child count map, not a process node
                                children.remove(children.size()-1);
                                processNode.put("CHILDREN",children);
                            }
                            parent.add(processNode);
                        }
                    }
                }
            }
        }
        // Appended only when nodes exist, matching the trailing-map layout that callers strip.
        if(parent.size() != 0){
            parent.add(actualExpandedProcessCount);
        }
        return parent;
    }
     /**
      * Returns the document data for a log UUID. Ids in the "index###id" form this class builds
      * are looked up with a null time; other ids pass logTime along.
      */
     public Map<String,Object> getLogDataForUuid(String moduleName, Long startTime, Long endTime, String logUUID, Long logTime) throws Exception{
        Long time = logTime;
        if(logUUID.contains("###")){
            time = null;
        }
        Map<String,Object> logData =  AnalysisESDataUtil.getESDocData(logUUID, time);
        return logData;
    }
    /**
     * Looks up creation records between startTime and logTime for the given ids. In the initial
     * case it returns details of the newest one. Otherwise it links records whose TIME equals the
     * known creation time into a nested chain and returns its outermost node.
     */
    public JSONObject getParentDetails(List<String> parentList,Long startTime, Long logTime, Long hostId, String logType, String domain, HashMap<String,Long> processCreatedTime, Boolean isInitial) throws Exception{
        BoolQueryBuilder queryBuilder = resultQueryBuilder(startTime,logTime);
        queryBuilder = setDomainForQuery(queryBuilder, domain);
        queryBuilder.must(QueryBuilders.termQuery("HOSTID", hostId));
        if(logType.equals("SYSMON")){
            queryBuilder.must(QueryBuilders.termsQuery("PROCESSGUID", parentList));
            queryBuilder.must(QueryBuilders.termQuery("EVENTID", 1));
        }
        else{
            queryBuilder.must(QueryBuilders.termsQuery("PROCESSID", parentList));
            queryBuilder.must(QueryBuilders.termQuery("EVENTID", 4688));
        }
        // Size 1 DESC gives at most one hit, so the result is getHitDetails of that single record
        // with its LOG_UUID added, or an empty object.
        if(isInitial){
            SearchResponse resultData = executeQuery(queryBuilder, 0, 1, SortOrder.DESC);
            SearchHits resultHits = resultData.getHits();
            JSONArray resultArray = new JSONArray();
            JSONObject processNode = new JSONObject();
            for(SearchHit hit : resultHits){            
                resultArray.put(hit.getSourceAsMap());
                processNode = getHitDetails(resultArray);
                processNode.put("LOG_UUID",hit.getIndex()+"###"+hit.getId());
            }
            return processNode;
        }else{
            // Later records come first. Each further match wraps the previous result as its only
            // CHILDREN entry, so the returned node is the last match in descending order. For ids
            // matched at TIMEs 300, 200 and 100, the node at 100 contains 200, which contains 300.
            SearchResponse res = executeQuery(queryBuilder, 0, 1000, SortOrder.DESC);
            JSONObject processNode = new JSONObject();
            JSONObject processList = new JSONObject();
            for (SearchHit hit : res.getHits().getHits()) {
                Map<String, Object> source = hit.getSource();
                String processId = "";
                if(logType.equals("Windows")){
                    processId = (String)source.get("PROCESSID");
                }
                else{
                    processId = (String) source.get("PROCESSGUID");
                }
                Long time = (Long) source.get("TIME");
                // A record is used only when its TIME equals the creation time recorded for that
                // process, which picks one record per known process.
                if(processCreatedTime.containsKey(processId) && processCreatedTime.get(processId).equals(time)){
                    JSONObject parentTree = new JSONObject();
                    parentTree.put("LOG_UUID",hit.getIndex()+"###"+hit.getId());
                    // PARENTPROCESSGUID is preferred when present, so SYSMON chains carry GUIDs in
                    // PARENTPROCESSID.
                    if(source.containsKey("PARENTPROCESSGUID")){
                        parentTree.put("PARENTPROCESSID",IAMEncoder.encodeHTML((String)source.get("PARENTPROCESSGUID")));
                    }
                    else{
                        parentTree.put("PARENTPROCESSID",IAMEncoder.encodeHTML((String)source.get("PARENTPROCESSID")));
                    }    
                    parentTree.put("PROCESSID",IAMEncoder.encodeHTML(processId));
                    parentTree.put("PROCESSNAME",IAMEncoder.encodeHTML(splitOf((String)source.get("PROCESSNAME"))));
                    if(source.containsKey("COMMANDLINE")){
                        parentTree.put("COMMANDLINE",IAMEncoder.encodeHTML((String)source.get("COMMANDLINE")));
                    }                    
                    parentTree.put("TIME",time);
                    // processNode only tracks whether a match was already seen; the first match
                    // starts the chain without children.
                    if(processNode.length()>=1){
                        processNode.put(processId,parentTree);
                        ArrayList<JSONObject> subChild = new ArrayList<JSONObject>();
                        subChild.add(processList);
                        parentTree.put("hasNextLevel", Boolean.TRUE);
                        parentTree.put("CHILDREN",subChild);
                        processList = parentTree;
                    }else{
                        processNode.put(processId,parentTree);
                        processList = parentTree;
                    }
                }
            }
            return processList;
        }
    }
    /**
     * Returns true when the process has an exit record (4689 for Windows, 5 otherwise) between
     * logTime and endTime on the host, else false.
     */
    public Boolean checkParentTerminated(Long logTime, Long endTime, String domain, Long hostId, String id, String logtype){
        String key;
        int eventId;
        if(logtype.equals("Windows"))
        {
            key = "PROCESSID";
            eventId = 4689;
        }
        else{
            key = "PROCESSGUID";
            eventId = 5;
        }
        BoolQueryBuilder resultQuery = resultQueryBuilder(logTime, endTime);
        resultQuery = setDomainForQuery(resultQuery, domain);
        resultQuery.must(QueryBuilders.termQuery("HOSTID", hostId));
        resultQuery.must(QueryBuilders.termsQuery(key, id));
        resultQuery.must(QueryBuilders.termQuery("EVENTID", eventId));
        SearchResponse response = executeQuery(resultQuery, 0, 1000, SortOrder.ASC); 
        SearchHits responseHits = response.getHits();
        for (SearchHit exitHit : responseHits) {
            Map<String, Object> exitSource = exitHit.getSourceAsMap();
            Long terminatedTime = (Long) exitSource.get("TIME");
            // The range already starts at logTime, so any returned hit satisfies this check and
            // the first hit decides the result.
            if (logTime <= terminatedTime) {
                return Boolean.TRUE;
            }
        }
        return false;
    }
}
