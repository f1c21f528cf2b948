/*
 * Reads share records from the DspShareGeneralDetails table. When the table holds nothing for a
 * server, or a refresh is asked for, it first fetches the server's shares through ADHandler and
 * stores them through FAPSharesHandler, then reads the table again. One lazily created instance
 * serves every caller and keeps no per-call state. The list-returning getSharesForServer puts a
 * status map first and share maps after it. The map-returning overload adds paging data from
 * FrameworkTableUtil, sized by getSharesCount. Most methods catch and print exceptions and return
 * empty, null or zero results instead of throwing.
 */
package com.calvodex.dsp.framework.component.ntfs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.ADHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the backend API class for all the NTFS
 * related methods.
 * 
 */

public class FileSystemAPI {

	/**
	 * Declared volatile so the double-checked locking in getInstance gives other threads a fully
	 * constructed instance rather than a partly built one.
	 */
	private static volatile FileSystemAPI api = null;
	private static Logger logger = Logger.getLogger("ReportLogger");
	private static int serversCount = 0;
	
	
	/**
	 * Checks api once without locking and again inside the class lock, so only the first of
	 * several racing callers constructs the instance and later calls skip synchronization
	 * entirely.
	 */
	public static FileSystemAPI getInstance(){
		
			if (api == null)
			{
				synchronized (FileSystemAPI.class)
		      {
		        if (api == null)
		        {
		        	api = new FileSystemAPI();
		        }
		      }
		    }
			return api;
	}

	private FileSystemAPI() {
		//do nothing - private constructor
	}
	
	
	public JSONObject updateNativeSharesForServer(Long serverId) throws JSONException {
		JSONObject result = new JSONObject();
		return result;	
	}
		
	/**
	 * Get Available shares for given Server
	 * 
	 * @return An Array List containing shares
	 */
	public ArrayList<HashMap<String, Object>> getSharesForServer(Object domainId, String hostName, boolean refresh, Criteria searchCriteria, SortColumn sortColumn, boolean onlyShares){
		
		// Passes null for selectedIds, so no SHARE_ID filter is added and every share of the
		// server or source is eligible.
		return getSharesForServer(domainId, hostName, refresh, searchCriteria, sortColumn, onlyShares, null);
	}	
	
	/**
	 * Element 0 of the returned list is a status map, either empty or holding ERROR_MESSAGE, once
	 * the query has run without failing. Each later element describes one share, with an index
	 * counting from 0 in query order. That order follows sortColumn when one is given.
	 */
	public ArrayList<HashMap<String, Object>> getSharesForServer(Object sourceID, String hostName, boolean isRefreshRequired, Criteria searchCriteria, SortColumn sortColumn, boolean onlyShares, List selectedIds){
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
		ArrayList<HashMap<String, Object>> shareList = new ArrayList<HashMap<String, Object>>();
		Table table = Table.getTable("DspShareGeneralDetails");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		selectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "OBJECT_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "OBJECT_TYPE"));		
		selectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "LOCAL_PATH"));
		selectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "LOCATION"));
		selectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"));
		selectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"));
		
		try{
			// Only rows not marked deleted are read. hostName takes precedence: sourceID is
			// filtered on only when hostName is null.
			Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_DELETED"), false, 0);
            if(hostName != null){
            	criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), hostName, 0));
    		} else {
        		criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "SOURCE_ID"), sourceID, 0));
        	}
            if(onlyShares){
            	criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"), true, 0));
            }
            if(selectedIds != null){
            	// The list is turned into an array for a multi-value match on SHARE_ID, limiting
            	// the result to the caller's chosen shares.
            	criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), selectedIds.toArray(), 8));
            }
            if(searchCriteria != null){
                criteria = criteria.and(searchCriteria);
            }
            
            selectQuery.setCriteria(criteria);
            
            if(sortColumn != null){
            	selectQuery.addSortColumn(sortColumn);
            }
            
            DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
            Properties shareProperities = null;
            Properties spList = null;
            LinkedHashMap<String, Object> firstRow = new LinkedHashMap<>();
            
            // A live fetch needs three things: no search filter, a stored query that found no rows
            // or a refresh flag, and a non-null hostName. For example, hostName "fs01" with no
            // search and an empty table triggers ADHandler, while any searchCriteria always skips
            // it.
            if(searchCriteria == null && (dobj.isEmpty() || isRefreshRequired)){
            		if(hostName != null){
            			try{
            			shareProperities = ADHandler.getSharesForServer(sourceID, hostName);
            			}catch (Exception e) {
            				// If the plain host name fails, the lookup is retried once with the
            				// DNS name stored for that computer, unless sourceID is a JSONObject.
            				// The error text kept comes from the last attempt that ran.
            				if(!(sourceID instanceof JSONObject)){
            					String fqdn = getServerFQDN(hostName); 		
        						if(fqdn != null){
        							try{
        							shareProperities = ADHandler.getSharesForServer(sourceID, fqdn);
        							} catch (Exception ex) {
	            						firstRow.put("ERROR_MESSAGE", ex.getMessage());
	            					}
        						} else {
        							firstRow.put("ERROR_MESSAGE", e.getMessage());
        						}
            					
            				} else {
            					firstRow.put("ERROR_MESSAGE", e.getMessage());
            				}
        					
            			}
            			// A fetch that succeeds but returns no shares reports the localized
            			// no-shares text. A non-empty fetch reports success. An error message
            			// already recorded is never overwritten.
            			if(shareProperities!=null && shareProperities.isEmpty() && !firstRow.containsKey("ERROR_MESSAGE")){
        					firstRow.put("ERROR_MESSAGE", rb.getString("fap.server.no_shares"));
            			} else if(shareProperities!=null && !shareProperities.isEmpty() && !firstRow.containsKey("ERROR_MESSAGE")){
        					firstRow.put("ERROR_MESSAGE", "Share(s) refreshed successfully");
        				}
            			
            			// The DataObject returned by FAPSharesHandler replaces the earlier query
            			// result. If it comes back null, the query is run again below.
            			dobj = FAPSharesHandler.updateSharesForServer(sourceID, shareProperities, hostName);
            			
            		}
            }
            shareList.add(firstRow);

    		// Re-runs the same query after a refresh, so the listed rows are those
    		// FAPSharesHandler stored rather than the stale first read.
    		if(dobj == null || isRefreshRequired){
    			dobj = CommonUtil.getPersistence().get(selectQuery);
    		}
            Iterator iter = dobj.getRows("DspShareGeneralDetails");
            int shareIndex = 0;
            while (iter.hasNext()) {
               Row containerRow = (Row) iter.next();
               LinkedHashMap<String, Object> firstRow1 = new LinkedHashMap<>();
               firstRow1.put("SHARE_ID", (Long)containerRow.get("SHARE_ID"));
               firstRow1.put("SHARE_NAME", (String)containerRow.get("SHARE_NAME"));
               firstRow1.put("LOCATION", (String)containerRow.get("LOCATION"));
               firstRow1.put("LOCAL_PATH", (String)containerRow.get("LOCAL_PATH"));
               firstRow1.put("HOST_COMPUTER", (String)containerRow.get("HOST_COMPUTER"));
               // index numbers shares from 0 and starts after the status map, so a share's list
               // position is index + 1.
               firstRow1.put("index", shareIndex++);
               shareList.add(firstRow1);
            }
		}catch(Exception ex){
			// Any failure is printed, and whatever was already added to shareList is returned,
			// possibly an empty list.
			ex.printStackTrace();
		}
        
        return shareList;
	}

	/**
	 * Returns a map with three keys. Shares holds one page of share maps, matched on both
	 * HOST_NAME and SOURCE_ID from domainMap and sorted by SHARE_NAME ascending. navigationData
	 * holds the paging properties. message is present only when some step failed.
	 */
	public HashMap getSharesForServer(HashMap domainMap, String shareSearch, JSONArray navigationInfo) {

            HashMap responseMap = new HashMap();
            ArrayList<HashMap> shareList = new ArrayList();

            ArrayList navigationData = new ArrayList();
            String errorMsg = null;
            String shareRefresh = "";
            try {
                boolean isSearch = false;
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspShareGeneralDetails"));
                Column allColumns = Column.getColumn("DspShareGeneralDetails", "*");
                selectQuery.addSelectColumn(allColumns);
                Criteria crit = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), (String)domainMap.get("HOST_NAME"), 0);
                Criteria crit3 = new Criteria(Column.getColumn("DspShareGeneralDetails", "SOURCE_ID"), domainMap.get("SOURCE_ID"), 0);
                crit = crit.and(crit3);
                // An empty shareSearch counts as no search, so no name filter is added and the
                // refresh below may still run.
                if ((shareSearch != null) && (!"".equalsIgnoreCase(shareSearch))) {
                    Criteria crit1 = new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_NAME"), shareSearch, 12, false);
                    crit = crit.and(crit1);
                    isSearch = true;
                }
                selectQuery.setCriteria(crit);

                // getSharesCount may itself fetch and store shares before counting. Its count
                // filters on host name and search text only, not SOURCE_ID, and it sizes the
                // paging.
                int searchCount = getSharesCount(domainMap, shareSearch);
                Object emberId = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:5");
                // Only the first element of navigationInfo is read. An empty array makes
                // getJSONObject throw, which the outer catch reports as message.
                Properties navProp = FrameworkTableUtil.getNavigationInfo(emberId, navigationInfo.getJSONObject(0), searchCount);
                FrameworkTableUtil.getNavigationActionInfo(emberId, navProp);
				navigationData.add(navProp);
				responseMap.put("navigationData", navigationData);
                if ((domainMap != null) && (!domainMap.isEmpty())) {
                    // Paging applies only when domainMap has entries. START_VALUE and endPageRange
                    // come from the navigation properties built above.
                    int fromIndex = ((Integer)navProp.get("START_VALUE")).intValue();
                    int endRange = ((Integer)navProp.get("endPageRange")).intValue();
                    int maxResult = fromIndex - 1 + endRange;
                    Range range = new Range(Integer.valueOf(fromIndex).intValue(), Integer.valueOf(endRange).intValue());
                    selectQuery.setRange(range);
                }

                selectQuery.addSortColumn(new SortColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_NAME"), true));

                DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
                try {
                    // shareRefresh stays empty, so this condition holds whenever no search text
                    // was given. The server's shares are then fetched through ADHandler, stored,
                    // and the page is queried again. REFRESH is not read in that case.
                    if ((!isSearch) && ((!shareRefresh.equals("ADD")) || (((String)domainMap.get("REFRESH")).equals("true"))))
                    {
                        Long domainId = (Long)domainMap.get("DOMAIN_ID");
                        Properties shareProp = ADHandler.getSharesForServer(domainId, (String)domainMap.get("HOST_NAME"));
                        dobj = FAPSharesHandler.updateSharesForServer(domainId, shareProp, (String)domainMap.get("HOST_NAME"));
                        dobj = CommonUtil.getPersistence().get(selectQuery);
                    }
                }
                catch (Exception ex) {
                    // A fetch failure keeps the earlier query result and records its message, so
                    // the stored shares are still listed.
                    ex.printStackTrace();
                    errorMsg = ex.getMessage();
                }

                // INDEX counts from 0 within this page, not across pages.
                int i = 0;
                Iterator iter = dobj.getRows("DspShareGeneralDetails");
                while (iter.hasNext()) {
                    Row selectedRow = (Row)iter.next();
                    LinkedHashMap shareData = new LinkedHashMap();
                    shareData.put("SHARE_ID", (Long)selectedRow.get("SHARE_ID"));
                    shareData.put("INDEX", Integer.valueOf(i++));
                    shareData.put("SHARE_NAME", (String)selectedRow.get("SHARE_NAME"));
                    shareData.put("LOCATION", (String)selectedRow.get("LOCATION"));
                    shareData.put("LOCAL_PATH", (String)selectedRow.get("LOCAL_PATH"));
                    shareList.add(shareData);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // Outer failures still return Shares with whatever was collected, plus the failure
                // text as message.
                errorMsg = ex.getMessage();
            }
            if (errorMsg != null) {
                responseMap.put("message", errorMsg);
            }
           
            responseMap.put("Shares", shareList);
            return responseMap;
	}

        
	/**
	 * Matches rows on hostName and domainId whose SHARE_NAME is any of the given names. Returns
	 * null when nothing matches or the lookup fails, so callers must check before iterating.
	 */
	public Iterator getShareRows(Long domainId, ArrayList selectedSharesList, String objClassName, String hostName) throws Exception {
		Iterator iter = null;
		try{
			logger.log(Level.INFO, "***************Inside getShareRows of FileSystemAPI*****************");
			String[] shareNames = new String[selectedSharesList.size()];
			String dbName = CommonUtil.getDBServerName();
			for(int k=0; k < selectedSharesList.size(); k++){
				String selectedShareName = (String)selectedSharesList.get(k);
				logger.log(Level.INFO, "selectedShareName in FileSystemAPI "+selectedShareName);
				// Names are escaped with EscapeUtil only when the database server name equals
				// mssql, ignoring case. They are used unchanged for any other database.
				if(dbName.equalsIgnoreCase("mssql")){
					selectedShareName = EscapeUtil.escSplCharsAsMSSQL(selectedShareName);
				}
				shareNames[k]= selectedShareName;
			}
	        String tableName = "DspShareGeneralDetails";
	        Criteria crit = new Criteria(Column.getColumn(tableName, "SHARE_NAME"), shareNames, 8);
            Criteria crit1 = new Criteria(Column.getColumn(tableName, "HOST_COMPUTER"), hostName, 0);
            Criteria crit2 = new Criteria(Column.getColumn(tableName, "SOURCE_ID"), domainId, 0);
            crit = crit.and(crit1);
            crit = crit.and(crit2);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
            if(!dataObj.isEmpty()){
            	iter = dataObj.getRows(tableName);
            }
            logger.log(Level.INFO, "***************Leaving getShareRows of FileSystemAPI*****************");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return iter;
	}
	
	// Counts the DspShareGeneralDetails rows matching the given criteria
	private static int countShareRows(Criteria criteria) {
		int count = 0;
		try {
			DataObject dobj = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria);
			// Counts by walking the fetched rows, so every matching row is loaded. A failure
			// returns the count reached so far, usually 0.
			Iterator iter = dobj.getRows("DspShareGeneralDetails");
			while (iter.hasNext()) {
				iter.next();
				count++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Counts rows for the host name alone, regardless of SOURCE_ID or whether a row is marked
	 * deleted.
	 */
	public static int getSharesCount(String hostName) {
        Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), hostName, 0);
        int count = countShareRows(criteria);
        return count;
    }


	
	/**
	 * Before counting, this fetches and stores the host's shares if none are stored or domainMap
	 * REFRESH equals true, ignoring case. Failures in that step propagate to the caller. REFRESH
	 * must be present whenever rows already exist, because it is read only then.
	 */
	public static int getSharesCount(HashMap domainMap, String shareSearch) throws Exception {
            logger.log(Level.INFO, "***************Inside getSharesCount*****************");
            if ((getSharesCount((String)domainMap.get("HOST_NAME")) == 0) || 
                    (((String)domainMap.get("REFRESH")).equalsIgnoreCase("true"))) {
                Long domainId = (Long)domainMap.get("DOMAIN_ID");
                Properties shareProp = ADHandler.getSharesForServer(domainId, (String)domainMap.get("HOST_NAME"));
                FAPSharesHandler.updateSharesForServer(domainId, shareProp, (String)domainMap.get("HOST_NAME"));
            }

            int count = 0;
            try {
                Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), (String)domainMap.get("HOST_NAME"), 0);
                if(shareSearch != null) {
                    // Any non-null shareSearch, including an empty one, adds a SHARE_NAME filter
                    // to the count.
                    criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_NAME"), shareSearch, 2));
                }
                logger.log(Level.INFO, "Query is"+criteria);
                count = countShareRows(criteria);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            logger.log(Level.INFO, "***************Leaving getSharesCount*****************");
            return count;
    }

	/**
	 * Selects rows whose value in the caller-named shareIdColumn is any of shareIds. Returns null
	 * if the lookup fails.
	 */
	public static DataObject getShareDO(Object[] shareIds, String shareIdColumn){
		DataObject dobj = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", shareIdColumn), shareIds, 8);
			dobj = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return dobj;
	}
	
	/**
	 * Matches COMMON_NAME against serverName and returns DNS_NAME from the first row. A missing
	 * row or any failure ends in null, which getSharesForServer treats as no retry target.
	 */
	public String getServerFQDN(String serverName){
		try {
			Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "COMMON_NAME"), serverName, 2);
			DataObject dObj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
			Row cRow = dObj.getFirstRow("DspComputerGeneralDetails");
			return (String)cRow.get("DNS_NAME");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
