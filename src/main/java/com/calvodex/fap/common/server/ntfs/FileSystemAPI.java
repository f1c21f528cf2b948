/*
 * Reads and refreshes the share records of host computers kept in the DspShareGeneralDetails
 * table, through a lazily created singleton. The list and paged lookups first query the stored
 * rows. When nothing is stored or a refresh is requested, they fetch the live shares through
 * ADHandler, write them back with FAPSharesHandler.updateSharesForServer and query again, so the
 * rows read afterwards reflect that write. Results come back as maps of share columns, and most
 * failures are printed and turned into messages or partial results instead of being thrown. The
 * count helpers build SQL text with single quotes doubled, and the paged lookup uses them to size
 * its navigation.
 */
package com.calvodex.fap.common.server.ntfs;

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
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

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
 * 
 * <br>
 * <b>Class Description : </b>This class is for Getting 
 * setting Shares, folders & File of Domain and Machines,And also provides update and get methods for Shares 
 * <br>
 *
 * 
 *
 */
public class FileSystemAPI {
    
    /**
     * Double-checked locking: volatile makes the instance built inside the lock visible to threads
     * that read the field outside the lock.
     */
    private static volatile FileSystemAPI api = null;
    private static Logger logger = Logger.getLogger("ReportLogger");
    private static int serversCount = 0;
    
    public static FileSystemAPI getInstance() {
        if (api == null) {
            synchronized (FileSystemAPI.class) {
            	if (api == null) {
            		api = new FileSystemAPI();
		}
            }
        }
        
        return api;
    }
    
    private FileSystemAPI() {
    }
    
    public JSONObject updateNativeSharesForServer(Long serverId) throws JSONException {
        JSONObject result = new JSONObject();
        
        return result;
    }
    
    
	/**
	 * <br>
	 * <b>Method Description : </b>This method is used to get Shares details of a particular computer
	 * @param sourceId Domain ID
	 * @param computerName Name of the Computer
	 * @param refresh true or false
	 * @param searchCriteria
	 * @param sortOrder
	 * @return ArrayList of shares details of a Computer
	 */
        public ArrayList<HashMap<String, Object>> getSharesForServer(Object sourceId, String computerName, boolean refresh, Criteria searchCriteria, SortColumn sortOrder,boolean sharesOnly) {
            // Delegates with no share-id filter, so every share matching the other conditions is
            // returned.
            return getSharesForServer(sourceId, computerName, refresh, searchCriteria, sortOrder,sharesOnly,null);
    }
	/**
	 * <br>
	 * <b>Method Description : </b>
	 * @param sourceID Source ID
	 * @param hostComputer Name of the Computer
	 * @param refresh true or false
	 * @param criteria
	 * @param columnSort
	 * @param sharesOnly
	 * @param selectedSharesList shares list
	 * @return shares details of the computer
	 */
	public synchronized ArrayList<HashMap<String, Object>> getSharesForServer(Object sourceID, String hostComputer,
			boolean refresh, Criteria criteria, SortColumn columnSort, boolean sharesOnly, List selectedSharesList) {
		// Calls on the singleton run one at a time because the method is synchronized. Whenever
		// the first query succeeds, the returned list starts with a status map, either empty or
		// holding ERROR_MESSAGE, followed by one map per share. For example, three matching rows
		// give a list of four entries, with share indexes 0, 1 and 2. Any exception is printed,
		// and whatever was gathered up to that point is returned.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		ArrayList<HashMap<String, Object>> shares = new ArrayList<HashMap<String, Object>>();
		
		Table dspShareGeneralDetails = Table.getTable("DspShareGeneralDetails");
		SelectQuery query = new SelectQueryImpl(dspShareGeneralDetails);
		//Selecting Share info from DspShareGeneralDetails table
		query.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"));
		query.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_NAME"));
		query.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "OBJECT_NAME"));
		query.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "OBJECT_TYPE"));
		query.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "LOCAL_PATH"));
		query.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "LOCATION"));
		query.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"));
		query.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"));

		try {
			// Deleted shares are always excluded. A host name, when given, is used as the second
			// filter in place of the source id, and the remaining filters are added only when
			// their arguments are set.
			Criteria shareCriteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_DELETED"), Boolean.FALSE, 0);
			if(hostComputer != null) {
				shareCriteria = shareCriteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), hostComputer, 0));
			} else {
				shareCriteria = shareCriteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "SOURCE_ID"), sourceID, 0));
			}
			if (sharesOnly) {
				shareCriteria = shareCriteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"), Boolean.TRUE, 0));
			}
			if (selectedSharesList != null) {
				shareCriteria = shareCriteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), selectedSharesList.toArray(), 8));
			}
			if (criteria != null) {
				shareCriteria = shareCriteria.and(criteria);
			}

			query.setCriteria(shareCriteria);

			if(columnSort != null) {
				query.addSortColumn(columnSort);
			}

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			Properties shareProperties = null;
			Properties userProperties = null;
			LinkedHashMap<String, Object> hashMap = new LinkedHashMap<String, Object>();
			// Live shares are fetched only when the host is named, the caller gave no extra
			// criteria, and the stored result is empty or a refresh was requested.
			if (criteria == null && (dataObject.isEmpty() || refresh) && hostComputer != null) {
				try {
					shareProperties = ADHandler.getSharesForServer(sourceID, hostComputer);
				} catch (Exception ex) {
					// trying if fqdn is available
					if (!(sourceID instanceof JSONObject)) {
						// If the first lookup fails and the source is not a JSONObject, the host
						// is retried by its DNS name from the computer table. If no DNS name is
						// found or the retry fails, the matching exception message becomes the
						// status.
						String serverFQDN = getServerFQDN(hostComputer);
                        if (serverFQDN != null) {
                            try {
                                shareProperties = ADHandler.getSharesForServer(sourceID, serverFQDN);
                            } catch (Exception ex1) {
                                hashMap.put("ERROR_MESSAGE", ex1.getMessage());
                            }
                        } else {
                            hashMap.put("ERROR_MESSAGE", ex.getMessage());
                        }
                    } else {
                        hashMap.put("ERROR_MESSAGE", ex.getMessage());
                    }
                }
				
				// A lookup that succeeded but found nothing reports the localized no-shares text,
				// and one that found shares reports a successful refresh. An error message set
				// earlier is never overwritten.
				if(shareProperties != null && shareProperties.isEmpty() && !hashMap.containsKey("ERROR_MESSAGE")) {
					hashMap.put("ERROR_MESSAGE", rb.getString("fap.server.no_shares"));
				} else if(shareProperties != null && !shareProperties.isEmpty() && !hashMap.containsKey("ERROR_MESSAGE")) {
					hashMap.put("ERROR_MESSAGE","Share(s) refreshed successfully");
				}
				// Runs even when both lookups failed, in which case it is passed a null share
				// list; its result replaces the rows fetched earlier.
				dataObject = FAPSharesHandler.updateSharesForServer(sourceID, shareProperties, hostComputer);
			}
			
			shares.add(hashMap);

			// The query is run again when the update returned nothing or a refresh was requested,
			// so the rows returned reflect what was just written.
			if (dataObject == null || refresh) {
				dataObject = CommonUtil.getPersistence().get(query);
			}

			Row shareRow;
			LinkedHashMap<String, Object> shareMap;
			Iterator iterator = dataObject.getRows("DspShareGeneralDetails");
			int count = 0;
			while (iterator.hasNext()) {
				shareRow = (Row) iterator.next();
				shareMap = new LinkedHashMap<String, Object>();
				shareMap.put("SHARE_ID", (Long) shareRow.get("SHARE_ID"));
				shareMap.put("SHARE_NAME", (String) shareRow.get("SHARE_NAME"));
				shareMap.put("LOCATION", (String) shareRow.get("LOCATION"));
				shareMap.put("LOCAL_PATH", (String) shareRow.get("LOCAL_PATH"));
				shareMap.put("HOST_COMPUTER", (String) shareRow.get("HOST_COMPUTER"));
				// Counts share rows only, starting at 0, separately from the status map that sits
				// first in the list.
				shareMap.put("index", count++);
				shares.add(shareMap);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return shares;
	}
	
	/**
	 * <br>
	 * <b>Method Description : </b>This Method is used in getting paginated Shares for the server Searched by Search Parameters
	 * @param params
	 * @param searchPattern
	 * @param navigationJSON
	 * @return
	 */
	public HashMap getSharesForServer(HashMap params, String searchPattern, JSONArray navigationJSON) {
			// Expects params to hold HOST_NAME, SOURCE_ID and DOMAIN_ID, plus REFRESH when the
			// host already has stored shares, and reads navigation settings from the first element
			// of navigationJSON. Returns a map with navigationData, the page of shares under
			// Shares, and message when any step threw.
			HashMap hashMap = new HashMap();
			ArrayList<HashMap> servers = new ArrayList<HashMap>();
			ArrayList<Properties> navigationData = new ArrayList();
			String message = null;
			String action = "";
			try {
				boolean isSearch = false;
				//Selecting Share info from DspShareGeneralDetails table
				SelectQuery query1 = (SelectQuery) new SelectQueryImpl(Table.getTable("DspShareGeneralDetails"));
				Column col = Column.getColumn("DspShareGeneralDetails", "*");
				query1.addSelectColumn(col);
				Criteria c = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), (String) params.get("HOST_NAME"), 0);
				Criteria d = new Criteria(Column.getColumn("DspShareGeneralDetails", "SOURCE_ID"), params.get("SOURCE_ID"), 0);
				c = c.and(d);
				// A non-empty search pattern adds a name match and also turns off the live refresh
				// further down.
				if (searchPattern != null && !"".equalsIgnoreCase(searchPattern)) {
					Criteria sc = new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_NAME"), searchPattern, 12, false);
					c = c.and(sc);
					isSearch = true;
				}
				query1.setCriteria(c);
				// The total comes from getSharesCount, which may itself reload shares from the
				// directory before it counts.
				int totalrows = getSharesCount(params, searchPattern);
				Range range = null;
				Object tableId = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:9");
				Properties navigation = FrameworkTableUtil.getNavigationInfo(tableId, navigationJSON.getJSONObject(0), totalrows);
				FrameworkTableUtil.getNavigationActionInfo(tableId, navigation);
				navigationData.add(navigation);
				hashMap.put("navigationData", navigationData);
				// The page window is taken from START_VALUE and endPageRange in the navigation
				// info; an empty params map leaves the query without a range.
				if (params != null && params.isEmpty()==false) {
					Integer start = (Integer) navigation.get("START_VALUE");
					Integer end = (Integer) navigation.get("endPageRange");
					Integer end1 = start-1+end;
					range = new Range(start, end);
					query1.setRange(range);
				}
				query1.addSortColumn(new SortColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_NAME"), true));
				DataObject dataObject1 = CommonUtil.getPersistence().get((SelectQuery) query1);
				try {
					// action is never changed from empty, so every call without a search pattern
					// refreshes shares from the directory for DOMAIN_ID and runs the page query
					// again. A failure here only records its message, and the share loop then runs
					// on whichever result was last assigned.
					if(!isSearch && (!action.equals("ADD") || ((String)params.get("REFRESH")).equals("true"))){
				Long domainId = (Long) params.get("DOMAIN_ID");
				Properties shareProperties = ADHandler.getSharesForServer(domainId,(String)params.get("HOST_NAME"));
				dataObject1 = FAPSharesHandler.updateSharesForServer(domainId, shareProperties,(String)params.get("HOST_NAME"));
				dataObject1 = CommonUtil.getPersistence().get((SelectQuery) query1);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					message = ex.getMessage();
				}
				Row rows1;
				LinkedHashMap<String, Object> servers1;
				Iterator iterator = dataObject1.getRows("DspShareGeneralDetails");
				int index=0;

				while (iterator.hasNext()) {
					rows1 = (Row) iterator.next();
					servers1 = new LinkedHashMap<String, Object>();
					servers1.put("SHARE_ID", (Long) rows1.get("SHARE_ID"));
					// INDEX restarts at 0 on every page, so it gives a position within the page,
					// not within the full list.
					servers1.put("INDEX",index++);
					servers1.put("SHARE_NAME", (String) rows1.get("SHARE_NAME"));
					servers1.put("LOCATION", (String) rows1.get("LOCATION"));
					servers1.put("LOCAL_PATH", (String) rows1.get("LOCAL_PATH"));
					servers.add(servers1);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				message = ex.getMessage();
			}
			if(message != null) {
				hashMap.put("message", message);
			}
			hashMap.put("Shares", servers);
			return hashMap;
		}	
	/**
	 * <br>
	 * <b>Method Description : </b>This method is used to get the Rows of Shares List using a set of Shares
	 * @param sourceID
	 * @param selectedSharesList
	 * @param className
	 * @param hostComputer
	 * @return Iterator for Shares selected
	 * @throws Exception
	 */
	public Iterator getShareRows(Long sourceID, ArrayList selectedSharesList, String className, String hostComputer) throws Exception {
		// Returns an iterator over stored rows whose SHARE_NAME is one of the given names on the
		// given host and source. It returns null when nothing matches or when any step throws.
		Iterator shareRows = null;
		try {
			logger.log(Level.INFO, "***************Inside getShareRows of FileSystemAPI*****************");
			String[] selectedShareNameArray = new String[selectedSharesList.size()];
			
				String tmpSelectedShareName = null;
				String serverName = CommonUtil.getDBServerName();
				for (int k = 0; k < selectedSharesList.size(); k++) {
					tmpSelectedShareName = (String) selectedSharesList.get(k);
					logger.log(Level.INFO, "selectedShareName in FileSystemAPI " + tmpSelectedShareName);
					// When the database server name is mssql, each name is passed through the
					// framework's special-character escaping first, so the escaped forms are what
					// get compared.
					if (serverName.equalsIgnoreCase("mssql")) {
						tmpSelectedShareName = EscapeUtil.escSplCharsAsMSSQL(tmpSelectedShareName);
					}
					selectedShareNameArray[k] = tmpSelectedShareName;
			}
			
			String tableName = "DspShareGeneralDetails";

			Criteria shareCriteria = new Criteria(Column.getColumn(tableName, "SHARE_NAME"), selectedShareNameArray, 8);
			Criteria computerCriteria = new Criteria(Column.getColumn(tableName, "HOST_COMPUTER"), hostComputer, 0);
			Criteria sourceCriteria = new Criteria(Column.getColumn(tableName, "SOURCE_ID"), sourceID, 0);

			shareCriteria = shareCriteria.and(computerCriteria);
			shareCriteria = shareCriteria.and(sourceCriteria);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, shareCriteria);
			if (!dataObject.isEmpty()) {
				shareRows = dataObject.getRows(tableName);
			}
			logger.log(Level.INFO, "***************Leaving getShareRows of FileSystemAPI*****************");
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return shareRows;
	}
	
	/**
	 * <br>
	 * <b>Method Description : </b>This method gives the count of the Rows which has same host name as passed as parameter
	 * @param hostName
	 * @return returns the count of the Rows
	 */
	public static int getSharesCount(String hostName) {
		// Counts every stored row for the host, whatever its source or deletion flag. Quotes in
		// the name are doubled, so Q'A is written as 'Q''A' inside the literal.
		String query = "SELECT COUNT(*) FROM DSPSHAREGENERALDETAILS WHERE HOST_COMPUTER='" + escapeSqlLiteral(hostName) + "'";
		int rowCount = QueryUtil.getRowsCount(query);
		return rowCount;
	}
	
	/**
	 * <br>
	 * <b>Method Description : </b>This method is used to get count of Shares by Host Computer & Search String
	 * @param params Host Computer and Domain ID
	 * @param searchPattern
	 * @return Count of shares
	 * @throws Exception
	 */
	public static int getSharesCount(HashMap params, String searchPattern) throws Exception {
		// Before counting, shares are reloaded from the directory when the host has no stored rows
		// or when REFRESH equals true, ignoring case. A host that has stored rows but no REFRESH
		// entry throws a NullPointerException out of the method, and failures of the reload also
		// propagate.
		logger.log(Level.INFO, "***************Inside getSharesCount*****************");
		int rowCount = 0;
		if (getSharesCount((String)params.get("HOST_NAME")) == 0||((String)params.get("REFRESH")).equalsIgnoreCase("true")) {
			Long domainId = (Long) params.get("DOMAIN_ID");
			Properties shareProperties = ADHandler.getSharesForServer(domainId,(String)params.get("HOST_NAME"));
			FAPSharesHandler.updateSharesForServer(domainId, shareProperties,(String)params.get("HOST_NAME"));
		}
		String query = "SELECT COUNT(*) FROM DSPSHAREGENERALDETAILS WHERE HOST_COMPUTER=${hostName} AND SHARE_NAME LIKE '${SCRITERIA}'";
		try {
			// The pattern goes into LIKE as given, so any wildcards must come with it: host srv
			// and pattern fin% give WHERE HOST_COMPUTER='srv' AND SHARE_NAME LIKE 'fin%'. A null
			// pattern drops the name clause, while an empty one matches only empty names.
			if (searchPattern != null) {
				query = query.replace("${SCRITERIA}", escapeSqlLiteral(searchPattern));
			} else
				query = query.replace("AND SHARE_NAME LIKE '${SCRITERIA}'", "");
				// Despite the indentation, only the clause removal belongs to the else; this host
				// substitution and the count run in both cases.
				query = query.replace("${hostName}","'"+ escapeSqlLiteral((String)params.get("HOST_NAME"))+"'");
				logger.log(Level.INFO, "Query is"+query);
				rowCount = QueryUtil.getRowsCount(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "***************Leaving getSharesCount*****************");
		return rowCount;
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		// A null value passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Fetches every row whose named column matches any of the supplied values, and returns null
	 * when the fetch throws.
	 */
	public static DataObject getShareDO(Object[] shareIds,String columnName) {
		DataObject dataObject = null;
		
		try {
				Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", columnName), shareIds, 8);
				dataObject = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dataObject;
	}
	
	public String getServerFQDN(String shortName) {
		try {
			// Looks computers up by COMMON_NAME and returns the DNS_NAME of the first row. Any
			// exception is printed and gives null, which the share lookup treats as having no
			// fallback name.
			Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "COMMON_NAME"), shortName, 2);
			DataObject dataObject = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
			Row row = dataObject.getFirstRow("DspComputerGeneralDetails");
			return (String) row.get("DNS_NAME");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
