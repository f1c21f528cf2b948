/*
 * Lists the configured domains with their audit-policy and object-level audit status, and flags
 * domains whose configuration is in progress or has stalled. selectColumnsForTable always replaces
 * the adapter query with one on the domain table, left-joined to ITSAuditPolicyStatus and
 * ITSObjectLevelAuditStatus by DOMAIN_ID. postProcessResult walks the returned rows and collects
 * live domain ids. It marks audit-policy runs that have stayed in a configuring state over two
 * minutes, and object-audit runs over five, as failed and stores them as CONFIG_ERROR. It then
 * writes configured and total DC counts into each row and adds LIVE_LIST to the response.
 * customizeSearchResults passes search rows to the discovery implementation.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.domainconfig.domains.constants.AuditConfigStatus;
import com.calvodex.itsf.common.settings.domainconfig.domains.constants.ObjectAuditConfigStatus;
import com.calvodex.itsf.common.settings.domainconfig.domains.handlers.AuditPolicyHandler;
import com.calvodex.itsf.common.settings.domainconfig.domains.handlers.ObjectAuditHandler;
import com.calvodex.itsf.common.settings.domainconfig.domains.util.DomainAuditPolConfigUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainEmberTableModel extends ClientTableDBModel implements Serializable {

    private static final Logger LOGGER                = Logger.getLogger(DomainEmberTableModel.class.getName());
    /**
     * Milliseconds an audit policy may stay in a CONFIGURING state after its SET_TIME before it is
     * marked failed: 120000 ms is two minutes.
     */
    private static final Long   TIME_LIMIT            = 120000L;
    /**
     * Same limit for object-level audit: 300000 ms is five minutes.
     */
    private static final Long   OBJECT_AUDIT_TIME_LIMIT = 300000L;

    @Override
    public void selectColumnsForTable(final ClientRequestHandler requestHandler,
            final BaseClientTableRequestHandler tableRequestHandler,
            final ClientTableDataAdapter tableDataAdapter)
            throws BaseStatusCode, JSONException {
        // Unlike the discovery models, this always overwrites any query the adapter already holds.
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
        selectQuery.addJoin(new Join(ADSDomainHandler.tableName, "ITSAuditPolicyStatus", new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(ADSDomainHandler.tableName, "ITSObjectLevelAuditStatus", new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID", "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSAuditPolicyStatus", "SET_TIME", "AUDIT_POLICY_SET_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSAuditPolicyStatus", "STATUS", "AUDIT_POLICY_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ITSObjectLevelAuditStatus", "SET_TIME", "OBJECT_AUDIT_SET_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSObjectLevelAuditStatus", "STATUS", "OBJECT_AUDIT_STATUS"));
        ((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    protected Column getDefaultSearchColumn(final ClientRequestHandler clientRequestHandler, final ClientTableDBRequestHandler requestHandler) {
        return Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME");
    }

  
   
    protected SortColumn getDefaultSortColumn(final ClientRequestHandler clientRequestHandler, final ClientTableDBRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), true);
    }
    
    /**
     * Rows use "<Table>_<COLUMN>" keys and are changed in place, and the same array is returned.
     * Any exception during the pass is logged and the array is returned as it stands, possibly
     * with only some rows updated and without LIVE_LIST.
     */
    @Override
    public JSONArray postProcessResult(final ClientRequestHandler requestHandler, final BaseClientTableRequestHandler tableRequestHandler, final ClientTableDataAdapter tableDataAdapter, final ResponseBuilder responseBuilder, final JSONArray resultJsonArray) {
        try {
        // A null or empty result produces no status updates and no LIVE_LIST.
        if(resultJsonArray != null && resultJsonArray.length() > 0) {
            List<Long> liveList = new ArrayList<>();
            Map<Long,JSONObject> domainIdVsRow = new HashMap<>();
            List<Long>  domainIdsArray = new ArrayList<>();
            List<Long>  objectDomainIdsArray = new ArrayList<>();
            Long current_time = System.currentTimeMillis();
            
            // Both handlers are looked up by key from ObjectFactory and cast. They are used for
            // the cache marks inside the loop and for the batched status writes after it.
            AuditPolicyHandler auditPolicyHandler = (AuditPolicyHandler) ObjectFactory.getInstance().getImpl("AUDIT_POLICY_HANDLER_IMPL");
            ObjectAuditHandler objectAuditHandler = (ObjectAuditHandler) ObjectFactory.getInstance().getImpl("OBJECT_AUDIT_HANDLER_IMPL");
            
            for(int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject currentObj = resultJsonArray.getJSONObject(i);
                // Statuses default to 0 when their column is absent, so the timeout checks below
                // can fire only for rows whose status column shows a configuring state.
                int auditpolicyStatus = 0;
                int objectAuditStatus = 0;
                Long domainId = null;
                
                if(currentObj.has("ITSAuditPolicyStatus_STATUS")) 
                {
                    // The cast assumes the JSON holds the status as an Integer. Any other type
                    // throws and ends the whole pass through the outer catch.
                    auditpolicyStatus = (Integer) currentObj.get("ITSAuditPolicyStatus_STATUS");
                    if(auditpolicyStatus == AuditConfigStatus.CONFIGURING_LEGACYSET.getStatus() || auditpolicyStatus == AuditConfigStatus.CONFIGURING_ADVSET.getStatus())
                    {
                            // liveList is a List, so a domain that meets several conditions
                            // appears once for each of them.
                            liveList.add((Long)currentObj.get("ADSDomainConfiguration_DOMAIN_ID"));
                    }
                }
                if(currentObj.has("ITSObjectLevelAuditStatus_STATUS")) 
                {
                    objectAuditStatus = (Integer) currentObj.get("ITSObjectLevelAuditStatus_STATUS");
                    if(objectAuditStatus == ObjectAuditConfigStatus.CONFIGURING.getStatus())
                    {
                            liveList.add((Long)currentObj.get("ADSDomainConfiguration_DOMAIN_ID"));
                    }
                
                }
                // Only rows that carry DOMAIN_ID are indexed for the DC-count step. If two rows
                // share an id, the later row replaces the earlier one.
                if(currentObj.has("ADSDomainConfiguration_DOMAIN_ID"))
                {
                   domainId =  (Long)currentObj.get("ADSDomainConfiguration_DOMAIN_ID");
                   // Objects.equals returns false for a missing cache entry. The key is the prefix
                   // joined with the id, for example "INITIAL_COMPUTER_DISCOVERY5" for domain 5.
                   if(Objects.equals(CacheHandler.get("INITIAL_COMPUTER_DISCOVERY" + domainId),true))
                   {
                       liveList.add((Long)currentObj.get("ADSDomainConfiguration_DOMAIN_ID"));
                       currentObj.put("INITIAL_COMPUTER_DISCOVERY",true);
                   }
                   domainIdVsRow.put(domainId, currentObj);
                }
                if(currentObj.has("ITSAuditPolicyStatus_SET_TIME"))
                {
                   Long update_time =  (Long)currentObj.get("ITSAuditPolicyStatus_SET_TIME");
                   // Example: SET_TIME 1,000,000 and now 1,130,000 give 130,000 elapsed. That
                   // exceeds 120,000, so a CONFIGURING_ADVSET domain is queued for CONFIG_ERROR
                   // and marked failed in the cache. With now 1,100,000, the elapsed 100,000
                   // leaves it live.
                   if(current_time - update_time > TIME_LIMIT && (auditpolicyStatus == AuditConfigStatus.CONFIGURING_LEGACYSET.getStatus() || auditpolicyStatus == AuditConfigStatus.CONFIGURING_ADVSET.getStatus()))
                   {
                       domainIdsArray.add(domainId);
                       auditPolicyHandler.setProcessFailedInCache(domainId);
                   }
                }
                if(currentObj.has("ITSObjectLevelAuditStatus_SET_TIME"))
                {
                   Long updateTime =  (Long)currentObj.get("ITSObjectLevelAuditStatus_SET_TIME");
                   // Same test against the five-minute limit, applied only to rows whose
                   // object-audit status is CONFIGURING.
                   if(current_time - updateTime > OBJECT_AUDIT_TIME_LIMIT && objectAuditStatus == ObjectAuditConfigStatus.CONFIGURING.getStatus())
                   {
                       objectDomainIdsArray.add(domainId);
                       objectAuditHandler.setProcessFailedInCache(domainId);
                   }
                }
            }
            // Failed domains are written in one batch after the loop, and only when there is at
            // least one.
            if(domainIdsArray.size() > 0)
            {
                auditPolicyHandler.setAuditStatus(domainIdsArray.toArray(new Long[domainIdsArray.size()]), AuditConfigStatus.CONFIG_ERROR, null);
            }
            if(objectDomainIdsArray.size() > 0)
            {
                objectAuditHandler.setObjectAuditStatus(objectDomainIdsArray.toArray(new Long[objectDomainIdsArray.size()]), ObjectAuditConfigStatus.CONFIG_ERROR, null);
            }
            int size = domainIdVsRow.size();
            Long[] domainIds = domainIdVsRow.keySet().toArray(new Long[size]);
            // DC details are fetched once for every indexed domain instead of once per row.
            Map<Long, JSONObject> domainVsDCsDetails = DomainAuditPolConfigUtil.getDomainVsDCsDetails(domainIds);
        
            Iterator  iterator = domainVsDCsDetails.entrySet().iterator();
            while(iterator.hasNext())
            {
               Map.Entry pair = (Map.Entry) iterator.next();
               JSONObject jsonObject = (JSONObject) pair.getValue();
               Long domainIdKey = (Long)pair.getKey();
               // The row is looked up by the returned key, so every key in the DC map is expected
               // to be one of the requested domain ids.
               JSONObject row =  domainIdVsRow.get(domainIdKey);
               
               // getInt throws if a count is missing. The outer catch then skips the remaining
               // rows and LIVE_LIST.
               row.put("ADSDomainConfiguration_CONFIGURED_DCS",jsonObject.getInt("CONFIGURED_DC_COUNT"));
               row.put("ADSDomainConfiguration_TOTAL_DCS",jsonObject.getInt("TOTAL_DC_COUNT"));
            }
            // LIVE_LIST is added only after every DC count has been written.
            responseBuilder.addKeyPair("LIVE_LIST", liveList);
         }
        } catch(Exception e) {
          LOGGER.log(Level.SEVERE, "Exception occured at postProcessResult:",e);  
        }
        return resultJsonArray;
    }
    /**
     * Returns the same array it passed to domainCustomizeSearchResults, so any changes that
     * implementation makes must be made in place.
     */
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode
    {
       ImplProvider.getDiscoveryImpl().domainCustomizeSearchResults(resultJsonArray);
       return resultJsonArray;
    }  
   
}
