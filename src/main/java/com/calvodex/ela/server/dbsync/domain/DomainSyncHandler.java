/*
 * Database helpers for domain and host synchronization. deleteAssociatedHosts removes inherited
 * hosts of a configured domain, optionally limited to one source product, through HostDBHandler,
 * and getHostEntriesCount counts HostDetails rows for a source product with a raw count query. The
 * other methods resolve domain names, domain IDs and collector IDs from AaaLogin, the
 * ADSDomainHandler table and ASCollectorDomainMapping. Most mapping lookups return empty results
 * unless ServerDetailsBean reports an admin server, and where a non-admin branch exists it falls
 * back to the local domain table. Reads go through the shared persistenceLite, a fresh
 * getPersistenceLite call or getPersistence, depending on the method.
 */
package com.calvodex.ela.server.dbsync.domain;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainSyncHandler {
    
    /**
     * Shared by deleteAssociatedHosts and getDomainDetailsFromCredentialId and set once when the
     * class loads.
     */
    private static Persistence persistenceLite = PersistenceDBUtil.getPersistenceLite();
    /**
     * Messages from this class are logged under HostDBHandler's logger name.
     */
    private static final Logger LOGGER = Logger.getLogger(HostDBHandler.class.getName());
	
    /**
     * Builds a filter of domain ID and inherited flag, plus the source product when a stamp is
     * given, fetches the three joined tables, and deletes each Hosts row together with its node
     * info and details rows. A failure on one host is logged and the loop goes on. Any other
     * failure, including the unknown-domain exception thrown below, is caught by the outer handler
     * and printed, so callers see false.
     */
    public static boolean deleteAssociatedHosts(String domainName, String sourceStamp) throws Exception {
		boolean flag = false;
                try {
                    // A null stamp only logs a warning; the delete still runs, now across every
                    // source product.
                    if (sourceStamp == null) {
                        LOGGER.info("WARNING : Request processed based on Old ADAP request  deleteAssociatedHosts");
                        LOGGER.info("Source Stamp Not found for domain delete Operation of : " + domainName);
                    }
                    Object domainID = DomainHandler.getDomainID(domainName);
                    if(domainID == null) {
                        throw new Exception("No such domain configured : "+domainName);
                    }
                    Criteria crit = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainID, 0);
                    if(sourceStamp != null) {
                        Criteria temp = new Criteria(Column.getColumn("HostDetails","SOURCE_PRODUCT"),sourceStamp,0);
                        // Hosts with no source product are matched along with the stamp's own
                        // hosts.
                        temp = temp.or(new Criteria(Column.getColumn("HostDetails","SOURCE_PRODUCT"),null,0));
                        crit = crit.and(temp);
                    }
                 	// Only inherited hosts with ISINHERITED 1 are deleted; local hosts of the
                 	// domain are left in place.
                 	crit = crit.and(new Criteria(Column.getColumn("HostDetails", "ISINHERITED"), 1, 0));
                    DataObject doo = persistenceLite.get(Arrays.asList("ELANetworkNodeInfo", "Hosts","HostDetails"), crit);
                    LOGGER.info("Total device to be deleted : " + doo.size("EventlogHostDomainMapping") );
                    Iterator itr = doo.getRows("Hosts");
                    while (itr.hasNext()) {
                        Row row=(Row)itr.next();
                        Row deviceDetailsRow = doo.getRow("HostDetails", row);
			 try {
                                // The node info row is picked from the fetched rows by the host
                                // row's NODE_INFO_ID, and the details row by its link to the host
                                // row.
                                Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo","NODE_INFO_ID" ),row.get("NODE_INFO_ID"),0);
                                Row nodeinfo = doo.getRow("ELANetworkNodeInfo", criteria);
                                HostDBHandler.deletedevice(nodeinfo,row,deviceDetailsRow);
                        }
                         catch (Exception exp) {
                        LOGGER.info("Unable to Delete device : " + row.get("HOST_NAME") + "   Reason : " + exp.getMessage());
                        }
                    }
                    // flag is set after the loop even when some hosts failed to delete.
                    flag = true;
                } catch(Exception e) {
                    e.printStackTrace();
                }
		return flag;
	}
	
        /**
         * Runs a count over HostDetails filtered by SOURCE_PRODUCT and returns it, or 0 when the
         * query yields no row.
         */
        public static int getHostEntriesCount(String sourceStamp) throws SQLException, QueryConstructionException {
		int rowCount=0;
                SelectQueryImpl query =  new SelectQueryImpl(Table.getTable("HostDetails"));
		Criteria crit = new Criteria(Column.getColumn("HostDetails", "SOURCE_PRODUCT"), sourceStamp, 0);
                query.addSelectColumn(new Column(null,"*").count());
		query.setCriteria(crit);
		RelationalAPI relAPI = RelationalAPI.getInstance();
		DataSet dataSet = relAPI.executeQuery(query, relAPI.getConnection());
		while (dataSet.next()) {
			// The count is cast to Integer, and if more than one row came back the last value read
			// would be returned.
			rowCount = (Integer)dataSet.getValue(1);
		}
		dataSet.close();
		return rowCount;
	}
        
        /**
         * Looks up the login by NAME and copies its DOMAINNAME into the result. An unknown login
         * gives an empty Properties, and a null DOMAINNAME makes setProperty throw, which is
         * caught and printed, also leaving it empty.
         */
        public static Properties getDomainFromAAALogin(String loginName) {
        Properties properties = new Properties();
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), (Object)loginName, 0, false);
            DataObject dataObject = DataAccess.get("AaaLogin", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("AaaLogin");
                String domainName = (String)row.get("DOMAINNAME");
                properties.setProperty("DOMAINNAME", domainName);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return properties;
    }
        /**
         * Resolves the name through getDomainDetailsRow, so a DNS, flat or full name all match. If
         * DOMAIN_FLAT_NAME is null, setProperty throws after DOMAIN_NAME is stored, so only
         * DOMAIN_NAME comes back.
         */
        public static Properties getDomainDetails(String aaaLoginDomainNAme) {
        Properties properties = new Properties();
        try {
            Row row = DomainSyncHandler.getDomainDetailsRow(aaaLoginDomainNAme);
            if (row != null) {
                String domainName = (String)row.get("DOMAIN_NAME");
                properties.setProperty("DOMAIN_NAME", domainName);
                String domainFlatName = (String)row.get("DOMAIN_FLAT_NAME");
                properties.setProperty("DOMAIN_FLAT_NAME", domainFlatName);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return properties;
    }
        /**
         * Matches the name against DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME or DOMAIN_NAME. When several
         * rows match, the first row of the DataObject is returned; null comes back when none match
         * or the read fails.
         */
        public static Row getDomainDetailsRow(String domainName) {
        Row result = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_DNS_NAME"), (Object)domainName, 0, false);
            criteria = criteria.or(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_FLAT_NAME"),(Object) domainName, 0, false);
            criteria = criteria.or(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_NAME"), (Object)domainName,0 , false);
            DataObject dataObject = DataAccess.get(ADSDomainHandler.tableName, criteria);
            if (!dataObject.isEmpty()) {
                result = dataObject.getFirstRow(ADSDomainHandler.tableName);
            }
        } catch (Exception exp) {
            LOGGER.info("Exception in DomainDetails Row: " + exp.getMessage());
        }
        return result;
    }
	
    /**
     * On an admin server, collects every DOMAIN_ID that ASCollectorDomainMapping maps to this
     * synced domain ID; on any other server the list is empty.
     */
    public static List<Long> getMSDomainIds(Long syncedDomainId) throws DataAccessException {
        List<Long> domainIdList = new ArrayList<>();
        if(ServerDetailsBean.getInstance().isAdminServer()) {
            Criteria cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "SYNCED_DOMAIN_ID"), syncedDomainId, 0);
            DataObject dao = PersistenceDBUtil.getPersistence().get("ASCollectorDomainMapping", cri);
            if (!dao.isEmpty()) {
                Iterator<Row> iter = dao.getRows("ASCollectorDomainMapping");
                while(iter.hasNext()) {
                    Row row = iter.next();
                    domainIdList.add((Long)row.get("DOMAIN_ID"));
                }
            }
        }
        return domainIdList;
    }
    
    /**
     * On an admin server it loads the whole mapping table, reads the DEFAULT_NAMING_CONTEXT of a
     * row whose DOMAIN_NAME matches, and returns the DOMAIN_ID of every row sharing that context,
     * so the same domain seen by several collectors is found. With no context found, only rows
     * matching DOMAIN_NAME are used. On other servers it returns one element, the local domain ID,
     * which can be null.
     */
    public static List<Long> getMSDomainIds(String domainName) throws DataAccessException {
        List<Long> domainIdList = new ArrayList<>();
        if(ServerDetailsBean.getInstance().isAdminServer()) {
            DataObject dao = PersistenceDBUtil.getPersistenceLite().get("ASCollectorDomainMapping", (Criteria)null);
            if (!dao.isEmpty()) {
                Criteria cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "DOMAIN_NAME"), domainName, 0,false);
                Object defaultNamingContext = dao.getValue("ASCollectorDomainMapping", "DEFAULT_NAMING_CONTEXT", cri);
                if(defaultNamingContext != null) {
                    cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, 0);
                }
                Iterator<Row> iter = dao.getRows("ASCollectorDomainMapping", cri);
                while(iter.hasNext()) {
                    Row row = iter.next();
                    domainIdList.add((Long)row.get("DOMAIN_ID"));
                }
            }
        } else {
            domainIdList.add(DomainHandler.getDomainID(domainName));
        }
        return domainIdList;
    }
    
    /**
     * Uses the same name-to-naming-context resolution as getMSDomainIds but runs on any server and
     * groups the DOMAIN_IDs by CID. Example: rows (CID 1, domain 10), (CID 1, domain 11) and (CID
     * 2, domain 20) sharing one context give {1=[10, 11], 2=[20]}.
     */
    public static Map<Long,List<Long>> getCIdVsDomainIds(String domainName) throws DataAccessException {
        Map<Long,List<Long>> map = new HashMap<>();
        DataObject dao = PersistenceDBUtil.getPersistenceLite().get("ASCollectorDomainMapping", (Criteria)null);
        if (!dao.isEmpty()) {
            Criteria cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "DOMAIN_NAME"), domainName, 0,false);
            Object defaultNamingContext = dao.getValue("ASCollectorDomainMapping", "DEFAULT_NAMING_CONTEXT", cri);
            if(defaultNamingContext != null) {
                cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, 0);
            }
            Iterator<Row> iter = dao.getRows("ASCollectorDomainMapping", cri);
            while(iter.hasNext()) {
                Row row = iter.next();
                map.computeIfAbsent((Long)row.get("CID"), i->new ArrayList<>()).add((Long)row.get("DOMAIN_ID"));
            }
        }
        return map;
    }
    
    /**
     * Returns DOMAIN_ID and DOMAIN_NAME of the first mapping row for the synced domain, limited to
     * one collector when cId is given. The object is empty when nothing matches or when this is
     * not an admin server.
     */
    public static JSONObject getMSDomainDetails(Long cId, Long syncedDomainId) throws DataAccessException, JSONException {
        JSONObject retJson = new JSONObject();
        if(ServerDetailsBean.getInstance().isAdminServer()) {            
            Criteria cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "SYNCED_DOMAIN_ID"), syncedDomainId, 0);
            if(cId != null) {
                cri= cri.and(new Criteria(Column.getColumn("ASCollectorDomainMapping", "CID"), cId, 0));
            }
            DataObject dao = PersistenceDBUtil.getPersistence().get("ASCollectorDomainMapping", cri);
            if (!dao.isEmpty()) {
                Row row = dao.getFirstRow("ASCollectorDomainMapping");
                retJson.put("DOMAIN_ID", row.get("DOMAIN_ID"));
                retJson.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
            }
        }
        return retJson;
    }

    public static Long getDomainId(JSONObject domainDetails) throws BaseStatusCode, JSONException {
        // The name is taken from DOMAIN_NAME, then DOMAIN_DNS_NAME, then DOMAIN_FLAT_NAME, chosen
        // by key presence only; an unknown domain raises BaseStatusCode 6913.
        String domainName = domainDetails.has("DOMAIN_NAME")?domainDetails.optString("DOMAIN_NAME"):(domainDetails.has("DOMAIN_DNS_NAME")?domainDetails.optString("DOMAIN_DNS_NAME"):domainDetails.optString("DOMAIN_FLAT_NAME"));
        Long domainId = DomainHandler.getDomainID(domainName);
        if(domainId == null) {
            throw BaseStatusCode.getBaseStatusCode(6913);
        }
        return domainId;
    }
    
    public static Long getUniqueASDomainId(String domainName) throws DataAccessException {
        // Delegates with no collector restriction, so any CID's mapping row can match.
        return getUniqueASDomainId(null, domainName);
    }
    
    /**
     * On an admin server it returns SYNCED_DOMAIN_ID of the first mapping row whose DNS, flat or
     * full name matches, optionally for one CID. On other servers it returns DOMAIN_ID from the
     * local domain table, matched the same three ways. Null when nothing matches.
     */
    public static Long getUniqueASDomainId(Long cId, String domainName) throws DataAccessException {
        if(ServerDetailsBean.getInstance().isAdminServer()) {
            Criteria cri = getUniqueASDomainNameCriteria(domainName);
            if(cId != null) {
                cri = cri.and(new Criteria(Column.getColumn("ASCollectorDomainMapping", "CID"), cId, 0));
            }
            DataObject dao = PersistenceDBUtil.getPersistence().get("ASCollectorDomainMapping", cri);
            if (!dao.isEmpty()) {
                Row row = dao.getFirstRow("ASCollectorDomainMapping");
                return (Long)row.get("SYNCED_DOMAIN_ID");
            }
        } else {
            DataObject dao = PersistenceDBUtil.getPersistence().get(ADSDomainHandler.tableName, getDomainNameCriteria(domainName));
            if(!dao.isEmpty()) {
                Row row = dao.getFirstRow(ADSDomainHandler.tableName);
                return (Long)row.get("DOMAIN_ID");
            }
        }
        return null;
    }
    
    /**
     * This builder and getUniqueASDomainNameCriteria OR the same three name columns and differ
     * only in the table, so a change to one matching rule has to be made in both.
     */
    private static Criteria getDomainNameCriteria(String domainName) {
        Criteria cri = new Criteria(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_DNS_NAME"), domainName, 0, false);
        cri = cri.or(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_FLAT_NAME"), domainName, 0, false);
        return cri.or(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_NAME"), domainName, 0, false);
    }
    
    private static Criteria getUniqueASDomainNameCriteria(String domainName) {
        Criteria cri = new Criteria(Column.getColumn("ASCollectorDomainMapping","DOMAIN_DNS_NAME"), domainName, 0, false);
        cri = cri.or(Column.getColumn("ASCollectorDomainMapping","DOMAIN_FLAT_NAME"), domainName, 0, false);
        return cri.or(Column.getColumn("ASCollectorDomainMapping","DOMAIN_NAME"), domainName, 0, false);
    }
    
    /**
     * On an admin server, lists the CID of every collector whose mapping row carries this synced
     * domain ID; elsewhere the list is empty.
     */
    public static List<Long> getCIdListFromSyncedDomainId(Long syncedDomainId) throws DataAccessException {
        List<Long> retList = new ArrayList<>();
        if(ServerDetailsBean.getInstance().isAdminServer()) {
            Criteria cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "SYNCED_DOMAIN_ID"), syncedDomainId, 0, false);
            DataObject dao = PersistenceDBUtil.getPersistence().get("ASCollectorDomainMapping", cri);
            if (!dao.isEmpty()) {
                Iterator<Row> iter = dao.getRows("ASCollectorDomainMapping");
                while(iter.hasNext()) {
                    Row row = iter.next();
                    retList.add((Long)row.get("CID"));
                }
            }
        }
        return retList;
    }
    
    /**
     * Works on a DataObject the caller has already loaded with ASCollectorDomainMapping rows. It
     * finds the row for this domain on this collector, then returns the DOMAIN_ID of every row
     * sharing its SYNCED_DOMAIN_ID, the given domain included. Any exception is printed and the
     * list collected so far is returned.
     */
    public static List<Long> getSameDomainsIdForMS(DataObject dao,Long cId,Long domainId){
        List<Long> list = new ArrayList<>();
        try{
            if(!dao.isEmpty()) {
                Criteria cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "DOMAIN_ID"),domainId,0);
                cri = cri.and(new Criteria(Column.getColumn("ASCollectorDomainMapping", "CID"),cId,0));
                Row row = dao.getRow("ASCollectorDomainMapping",cri);
                cri = new Criteria(Column.getColumn("ASCollectorDomainMapping", "SYNCED_DOMAIN_ID"),row.get("SYNCED_DOMAIN_ID"),0);
                Iterator<Row> iter = dao.getRows("ASCollectorDomainMapping", cri);
                while(iter.hasNext()){
                    Row row2 = iter.next();
                    list.add((Long)row2.get("DOMAIN_ID"));
                }
            }
        }
        catch(Exception ex){
          ex.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the first domain table row linked to the credential ID, read through the shared
     * persistenceLite, or null when none matches or the read fails.
     */
    public static Row getDomainDetailsFromCredentialId(Long credentialId){
        Row row=null;
        Criteria criteria=new Criteria(Column.getColumn(ADSDomainHandler.tableName, "CREDENTIAL_ID"),credentialId,0);
        try {
            DataObject dataObject = persistenceLite.get(ADSDomainHandler.tableName, criteria);
            if(!dataObject.isEmpty()){
                row=dataObject.getFirstRow(ADSDomainHandler.tableName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting domain details - {0}", e);
        }
        return row;
    }
    
}
