/*
 * Reads and updates the Office 365 mailbox records in RMPO365Mailboxes and the backup-object rows
 * that license them. The methods cover paged listings for the UI, counts, license usage, group
 * members and owners, per-tenant refresh status and unlicensing. Most of them build a SelectQuery
 * from Criteria and Joins and run it through CommonUtil.getPersistence() or RelationalAPI. The
 * licensing methods share one rule: a mailbox counts when its backup-object row joins to a backup
 * schedule and scheduled task and passes getMailboxInactiveCriteria. manageMailboxes deletes those
 * rows, then clears search-index and repository data on a background thread.
 */
package com.calvodex.rmp.office365;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so each call works from the current database state and
 * callers share nothing between calls.
 */
public class MailboxManagerServer {

	/**
	 * Returns one page of mailboxes for an account as JSON objects with MAILBOX_ID, DISPLAY_NAME,
	 * UPN, IS_DELETED and a display name for the recipient type. Filters are ANDed onto the
	 * account criteria in a fixed order. Some later branches replace the whole criteria, so the
	 * order of the steps decides which filters survive. displayName, smtp, selectedMailboxes and,
	 * in the integrated mode, domainIds must be non-null.
	 */
	public static JSONArray getMailboxes(
			Long accountId,
			int pageNo,
			int tableLimit,
			String sortColumn,
			boolean isAscending,
			String displayName,
			String smtp,
			JSONArray selectedMailboxes,
			boolean onlyLiveMbxs,
			int mailboxType,
			boolean forTargetRestore,
			boolean onlyDeletedMbxs,
			boolean selectAll,
                        JSONArray domainIds,
                        boolean isVTenantEnabled
	) throws Exception {
		// Stays empty when no row matches, and is returned as is in that case.
		JSONArray mailboxes = new JSONArray();
		
		try {
			SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
			// Base criteria that every later filter is ANDed onto through getCriteria().and(...).
			Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","O365_ACCOUNT_ID"),accountId, 0);
			// Both text filters pass the user text through O365BackupUtil.mickeyCriteriaEscape
			// before it goes into the criteria. They are built up front because the deleted-only
			// and non-integrated branches below reuse them even when the text is empty.
			Criteria displayNameCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","DISPLAY_NAME"),O365BackupUtil.mickeyCriteriaEscape(displayName),12,false);
			Criteria upnCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","PRIMARY_SMTP_ADDRESS"),O365BackupUtil.mickeyCriteriaEscape(smtp),12,false);
			mailboxQuery.setCriteria(accountNameCriteria);
			// A mailboxType of -1 means no single-type restriction.
			if(mailboxType != -1) {
				Criteria mbxTypeCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_TYPE"),mailboxType,0);
				mailboxQuery.setCriteria(mailboxQuery.getCriteria().and(mbxTypeCriteria));
			}
			// Adds the name and address filters only when text was given, so an empty string
			// leaves the query unrestricted on that column here.
			if(!displayName.isEmpty()) {
				mailboxQuery.setCriteria(mailboxQuery.getCriteria().and(displayNameCriteria));
			}
			if(!smtp.isEmpty()) {
				mailboxQuery.setCriteria(mailboxQuery.getCriteria().and(upnCriteria));
			}
			
			// Target-restore pickers use a different list of hidden mailbox types from the normal
			// listing, chosen from the forTargetRestore flag.
			Criteria unshowableMbxsCrit = new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_TYPE"),forTargetRestore?O365Constants.UNSHOWABLE_TARGET_MAILBOX_TYPES:O365Constants.UNSHOWABLE_MAILBOX_TYPES,9);
			mailboxQuery.setCriteria(mailboxQuery.getCriteria().and(unshowableMbxsCrit));
			
			// An empty selectedMailboxes array adds no id restriction rather than matching
			// nothing.
			if(selectedMailboxes.length() > 0) {
				Criteria selectedMbxsCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"),JSONArrayUtil.toLongArray(selectedMailboxes),8);
				mailboxQuery.setCriteria(mailboxQuery.getCriteria().and(selectedMbxsCriteria));
			}
			// onlyLiveMbxs wins over onlyDeletedMbxs: if both are true, only the live condition is
			// added.
			if(onlyLiveMbxs) {
				Criteria liveMbxCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","IS_DELETED"),false,0);
				mailboxQuery.setCriteria(mailboxQuery.getCriteria().and(liveMbxCriteria));
			}
			else if(onlyDeletedMbxs) {
				// This branch sets a new criteria from the account, name, address and deleted
				// conditions alone. The type, hidden-type and selected-id conditions added above
				// are not carried into it.
				Criteria deletedMbxCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","IS_DELETED"),true,0);
				mailboxQuery.setCriteria(accountNameCriteria.and(displayNameCriteria.and(upnCriteria.and(deletedMbxCriteria))));
			}
			else if(!GeneralUtil.isRMPIntegratedToOMP()) {
				mailboxQuery.setCriteria(accountNameCriteria.and(displayNameCriteria.and(upnCriteria)));
			}
			if(!selectAll) {
				// The first row of the page is (pageNo * tableLimit) + 1. For example, pageNo 2
				// with tableLimit 25 gives Range(51, 25), so pageNo is zero-based.
				mailboxQuery.setRange(new Range( ( pageNo * tableLimit ) + 1, tableLimit));
			}
			// sortColumn is used directly as a column name of RMPO365Mailboxes, so it must name an
			// existing column.
			SortColumn sortCol = new SortColumn("RMPO365Mailboxes", sortColumn, isAscending);
			mailboxQuery.addSortColumn(sortCol);
                        Criteria domainIdCriteria = new Criteria();  
                        // The domain restriction applies only in the integrated mode and never to
                        // target-restore listings.
                        if(GeneralUtil.isRMPIntegratedToOMP() && !forTargetRestore){
                            JSONArray guids = new JSONArray();
                            // With the virtual-tenant option on and a first domain id other than
                            // 1, results are limited to the GUIDs that
                            // O365Util.getDelegatedMailboxes returns for that first id. Any
                            // further ids in domainIds are ignored. An empty domainIds array makes
                            // getLong(0) throw here.
                            if(isVTenantEnabled && domainIds.getLong(0) != 1L){  
                                guids = O365Util.getDelegatedMailboxes(domainIds.getLong(0));
                                domainIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "GUID"),JSONArrayUtil.toStringArray(guids),8);
                                mailboxQuery.setCriteria(mailboxQuery.getCriteria().and(domainIdCriteria));
                            }else if(!isVTenantEnabled){
                                // Without virtual tenants, mailboxes are matched to O365Mailboxes
                                // by primary SMTP address equal to MAILBOX_EMAIL, so the domain
                                // ids can be checked on the joined table.
                                Criteria joinCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","PRIMARY_SMTP_ADDRESS"), Column.getColumn("O365Mailboxes","MAILBOX_EMAIL"), 0);
                                Join join = new Join("RMPO365Mailboxes", "O365Mailboxes", joinCriteria, 2);
                                mailboxQuery.addJoin(join);
                                // Every id in domainIds is passed as a string to the
                                // O365_DOMAIN_ID condition.
                                domainIdCriteria = new Criteria(Column.getColumn("O365Mailboxes","O365_DOMAIN_ID"), JSONArrayUtil.toStringArray(domainIds), 8);
                                mailboxQuery.setCriteria(mailboxQuery.getCriteria().and(domainIdCriteria));
                            }                                    
                    }
			mailboxQuery.setRange(new Range( ( pageNo * tableLimit ) + 1, tableLimit));
			
			// A single persistence read returns the selected page; rows come back in the sort
			// order set above.
			DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
			
			Iterator iterator = dObj.getRows("RMPO365Mailboxes");
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				JSONObject mailboxInfo = new JSONObject();
				mailboxInfo.put("MAILBOX_ID", row.get("MAILBOX_ID"));
				mailboxInfo.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
				mailboxInfo.put("UPN", row.get("PRIMARY_SMTP_ADDRESS"));
				mailboxInfo.put("IS_DELETED", row.get("IS_DELETED"));
				// MAILBOX_TYPE is stored as an int code and turned into a readable label by
				// O365Constants.geMailboxTypeDisplayName.
				mailboxInfo.put("RECIPIENT_TYPE", O365Constants.geMailboxTypeDisplayName((int)row.get("MAILBOX_TYPE")));
				mailboxes.put(mailboxInfo);
			}
			
		} catch (Exception ex) {
			// Any failure, including JSON and query errors, reaches callers as a plain Exception
			// that carries only the original message.
			throw new Exception(ex.getMessage());
		}
		
		return mailboxes;
	}
	
	/**
	 * Returns two parallel arrays, FILTERED_MAILBOXES_ID and FILTERED_MAILBOXES_TITLE, for the
	 * mailboxes matched by the schedule's condition filter. Index i of one array belongs with
	 * index i of the other. On failure the error is logged and an object without those keys, or
	 * with only some of them, comes back.
	 */
	public static JSONObject getFilteredMailboxes(JSONObject scheduleParams) {
		JSONObject filteredMailboxesDetails = new JSONObject();
		try {		
			JSONArray filteredMailboxesId = new JSONArray();
			JSONArray filteredMailboxesTitle = new JSONArray();
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			query.addSelectColumn(new Column("RMPO365Mailboxes", "*"));
			// The whole WHERE clause comes from O365BackupUtil.getFilterCriteria with its second
			// argument false; no account or type filter is added here.
			Criteria criteria = O365BackupUtil.getFilterCriteria(scheduleParams,false);
			query.setCriteria(criteria);
	
			DataObject dobj = CommonUtil.getPersistence().get(query);
			Iterator iterator = dobj.getRows("RMPO365Mailboxes");
			while (iterator.hasNext()) 
			{
				Row row = (Row) iterator.next();
				// The cast to long requires MAILBOX_ID to be non-null. A null DISPLAY_NAME on the
				// next line would throw, and that is handled by the catch below.
				filteredMailboxesId.put((long)row.get("MAILBOX_ID"));
				filteredMailboxesTitle.put((row.get("DISPLAY_NAME")).toString());
			}
			filteredMailboxesDetails.put("FILTERED_MAILBOXES_ID", filteredMailboxesId);
			filteredMailboxesDetails.put("FILTERED_MAILBOXES_TITLE", filteredMailboxesTitle);
		} catch (Exception e) {
			LogWriter.office365.severe("Exception while filtering Mailboxes using ConditionFilter "+e);
		}
		return filteredMailboxesDetails;
	}
	
	/**
	 * Lists the mailboxes linked to a policy, one page at a time, for module id 1 only. For any
	 * other moduleId it returns an empty object. The result holds MAILBOXES for the requested page
	 * and COUNT, which is the total number of matching mailboxes, not the page size.
	 */
	public static JSONObject getAssociatedMailboxes(JSONObject params) {
		JSONObject associatedItemsDetails = new JSONObject();
		try {
			JSONArray associatedItems = new JSONArray();
			long policyId = params.getLong("policyId");
			int pageNo = params.getInt("pageNo");
			int tableLimit = params.getInt("tableLimit");
			if(params.getLong("moduleId")==1L)
			{	
				SelectQuery query = new SelectQueryImpl(Table.getTable("RMPExchangePolicyVsMailbox"));
				Criteria criteria = new Criteria(new Column("RMPExchangePolicyVsMailbox","POLICY_ID"),policyId,0);
				query.addSelectColumn(new Column("RMPExchangePolicyVsMailbox","*"));
				query.setCriteria(criteria);
				DataObject exchangeVsMailboxDobj = CommonUtil.getPersistence().get(query);
				// Collects every MAILBOX_ID linked to the policy. These ids feed the id condition
				// of the second query.
				Iterator policyRowsIterator = exchangeVsMailboxDobj.getRows("RMPExchangePolicyVsMailbox");
				List<Long> associatedMailboxesId = new ArrayList<Long>();
				while(policyRowsIterator.hasNext()) 
				{
					Row row = (Row)policyRowsIterator.next();
					long mailboxId = (long)row.get("MAILBOX_ID");
					associatedMailboxesId.add(mailboxId);
				}
				Criteria mailboxCriteria = new Criteria(new Column("RMPO365Mailboxes","MAILBOX_ID"),associatedMailboxesId.toArray(),8);
		    	// The address filter ("url") is looked at only when a "title" filter is also
		    	// present. An address alone is ignored.
		    	if(params.has("title"))
		    	{
		    		mailboxCriteria = mailboxCriteria.and(new Criteria(new Column("RMPO365Mailboxes","DISPLAY_NAME"),params.getString("title"),12,false));
		    		if(params.has("url"))
		    		{
		    			mailboxCriteria = mailboxCriteria.and(new Criteria(new Column("RMPO365Mailboxes","PRIMARY_SMTP_ADDRESS"),params.getString("url"),12,false));
		    		}
		    	}		    	
		    	// Reads all matching mailboxes sorted by display name, then pages in memory. This
		    	// lets the same loop produce both the page and the total count.
		    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
		 		selectQuery.addSelectColumn(new Column("RMPO365Mailboxes","*"));
		 		selectQuery.setCriteria(mailboxCriteria);
		 		selectQuery.addSortColumn(new SortColumn("RMPO365Mailboxes","DISPLAY_NAME",true));
		 		Iterator mailboxRows = CommonUtil.getPersistence().get(selectQuery).getRows("RMPO365Mailboxes");
				// The page covers the zero-based positions from pageStart up to but not including
				// pageEnd. For example, pageNo 1 and tableLimit 10 keep rows 10 through 19. count
				// keeps going past the page so it ends as the total.
				int pageStart = pageNo*tableLimit;
				int pageEnd = (pageNo+1)*tableLimit;
				int count = 0;
				while(mailboxRows.hasNext())
				{
					Row row = (Row) mailboxRows.next();
					if(count>=pageStart && count<pageEnd)
					{
						JSONObject siteObject = new JSONObject();
						siteObject.put("MAILBOX_ID", row.get("MAILBOX_ID"));
						siteObject.put("DISPLAY_NAME", row.get("DISPLAY_NAME").toString());
			    		siteObject.put("UPN", row.get("PRIMARY_SMTP_ADDRESS").toString());
			    		siteObject.put("RECIPIENT_TYPE", O365Constants.geMailboxTypeDisplayName((int)row.get("MAILBOX_TYPE")));
			    		associatedItems.put(siteObject);
					}
					count++;
				}
				associatedItemsDetails.put("MAILBOXES", associatedItems);
				associatedItemsDetails.put("COUNT", count);
			}
		}
		catch(Exception e) {
			LogWriter.office365.severe("Exception Occurred While Getting Associated Mailboxes: "+e);
		}
		return associatedItemsDetails;
	}
        
        /**
         * Returns one page of a group's members with a total COUNT. MEMBERS and COUNT are put in
         * first, so a failure anywhere below still returns an empty list and 0.
         */
        public static JSONObject getGroupMembers(JSONObject params){
            JSONObject groupMembersDetails = new JSONObject();
            groupMembersDetails.put("MEMBERS", new JSONArray());
            groupMembersDetails.put("COUNT", 0);
            
            try{
                JSONArray membersArray = new JSONArray();
                
                long mailboxId = params.getLong("mailboxId");
                // pageNo defaults to 0 and the page size to 25 when the request omits them.
                int pageNo = params.has("pageNo") ? params.getInt("pageNo") : 0;
                int limit = params.has("tableLimit") ? params.getInt("tableLimit") : 25;
                
                // Member rows are the group-link rows whose MAILBOX_ID is the group and whose
                // LINK_TYPE is the MEMBER identifier. LINK_ID points at the member mailbox, as the
                // join below shows.
                Criteria mailboxCriteria = new Criteria(new Column("RMPO365GroupLinks", "MAILBOX_ID"), mailboxId, 0);
                mailboxCriteria = mailboxCriteria.and(new Criteria(new Column("RMPO365GroupLinks", "LINK_TYPE"), 
                        O365Constants.GroupLinkType.MEMBER.getIdentifier(), 0));
		if(params.has("member_name")){
                    mailboxCriteria = mailboxCriteria.and(new Criteria(new Column("RMPO365Mailboxes", "DISPLAY_NAME"),params.getString("member_name"),12,false));
                    // The address filter is applied only when a name filter is also present.
                    if(params.has("member_address"))
                    {
                        mailboxCriteria = mailboxCriteria.and(new Criteria(new Column("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"),params.getString("member_address"),12,false));
                    }
		}
                
                // The same hidden-type list as the normal mailbox listing keeps those recipient
                // types out of the member list.
                mailboxCriteria = mailboxCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_TYPE"),O365Constants.UNSHOWABLE_MAILBOX_TYPES,9));
		
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
		selectQuery.addSelectColumn(new Column("RMPO365Mailboxes", "*"));
		selectQuery.addSortColumn(new SortColumn("RMPO365Mailboxes","DISPLAY_NAME",true));
		selectQuery.setCriteria(mailboxCriteria);
		// Each member row of RMPO365Mailboxes is joined on its MAILBOX_ID equal to the link's
		// LINK_ID.
		Join join = new Join("RMPO365Mailboxes", "RMPO365GroupLinks", new String[]{"MAILBOX_ID"}, new String[]{"LINK_ID"}, 2);
                selectQuery.addJoin(join);
                
		// The total is taken first over the full range through the TableViewManager custom view.
		// Only after that is the same query narrowed to one page, so COUNT is not limited by the
		// page size.
		selectQuery.setRange(DBUtil.FULL_RANGE); 
                CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
                CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
                ViewData viewData = cvManager.getData(cvRequest);
                CVTableModel model = (CVTableModel) viewData.getModel();
                int count = model.getRowCount();
                
                // pageNo 0 with the default limit gives Range(1, 25); pageNo 3 gives Range(76,
                // 25).
                int pageStart = ( pageNo * limit ) + 1;
		selectQuery.setRange(new Range( pageStart, limit));
		DataObject memberDetailsDobj = CommonUtil.getPersistence().get(selectQuery);
                Iterator membersIterator = memberDetailsDobj.getRows("RMPO365Mailboxes");
		while(membersIterator.hasNext())
		{
                    Row memberRow = (Row) membersIterator.next();
                    JSONObject member = new JSONObject();
                    member.put("DISPLAY_NAME", memberRow.get("DISPLAY_NAME").toString());
                    member.put("UPN", memberRow.get("PRIMARY_SMTP_ADDRESS").toString());
                    member.put("RECIPIENT_TYPE",  O365Constants.geMailboxTypeDisplayName((int)memberRow.get("MAILBOX_TYPE")));
                    membersArray.put(member);
		}
                groupMembersDetails.put("MEMBERS", membersArray);
                groupMembersDetails.put("COUNT", count);
            }catch(Exception e){
                LogWriter.office365.severe("Exception Occurred While getting Group Members :"+e);
            }
            return groupMembersDetails; 
        }
	
	/**
	 * Counts an account's mailboxes. The optional extra criteria is combined with the account
	 * condition and the hidden-type condition, and with an exact type unless mailboxType is -1. A
	 * null criteria means only those built-in conditions apply. The count itself comes from
	 * getMailboxCount(Criteria).
	 */
	public static int getMailboxCount(
			Long accountId,
			Criteria criteria,
			int mailboxType
	) throws Exception {
		Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"),accountId, 0);
		if(criteria != null) {
			criteria = criteria.and(accountIdCriteria);
		}
		else {
			criteria = accountIdCriteria;
		}
			
		criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_TYPE"),O365Constants.UNSHOWABLE_MAILBOX_TYPES,9));
		
		if(mailboxType != -1) {
			Criteria mbxTypeCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_TYPE"),mailboxType,0);
			criteria = criteria.and(mbxTypeCriteria);
		}
		return getMailboxCount(criteria);
	}
    /**
     * Counts an account's live mailboxes with a single COUNT(MAILBOX_ID) query on a raw
     * connection. It applies the same integrated-mode domain rules as getMailboxes, without the
     * target-restore exception. It returns 0 when nothing matches or when a JSON, SQL or
     * query-construction error is logged.
     */
    public static int getMailboxCount(Long accountId, Criteria criteria, int mailboxType, JSONArray domainIds, boolean isVTenantEnabled) { 
        Connection connection = null;
        DataSet mailboxData = null;
        int count = 0;
        
        try {

            connection = RelationalAPI.getInstance().getConnection();
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes","MAILBOX_ID").count());
            Criteria liveMbxCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","IS_DELETED"),false,0);
            Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","O365_ACCOUNT_ID"),accountId, 0);
            if(criteria == null){
                mailboxQuery.setCriteria(liveMbxCriteria.and(accountIdCriteria));
            }else{
                mailboxQuery.setCriteria(criteria.and(liveMbxCriteria).and(accountIdCriteria));
            }
            Criteria domainIdCriteria = new Criteria();      
            if(GeneralUtil.isRMPIntegratedToOMP()){
                JSONArray guids = new JSONArray();
                // In virtual-tenant mode only the first domain id is used, and an id of 1 adds no
                // restriction. An empty domainIds array throws, and the catch turns that into a
                // count of 0.
                if(isVTenantEnabled && domainIds.getLong(0) != 1L){                
                    guids = O365Util.getDelegatedMailboxes(domainIds.getLong(0));
                    domainIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "GUID"),JSONArrayUtil.toStringArray(guids),8);
                    mailboxQuery.setCriteria(mailboxQuery.getCriteria().and(domainIdCriteria));          
                }else if(!isVTenantEnabled){
                    Criteria joinCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","PRIMARY_SMTP_ADDRESS"), Column.getColumn("O365Mailboxes","MAILBOX_EMAIL"), 0);
                    Join join = new Join("RMPO365Mailboxes", "O365Mailboxes", joinCriteria, 2);
                    mailboxQuery.addJoin(join);
                    domainIdCriteria = new Criteria(Column.getColumn("O365Mailboxes","O365_DOMAIN_ID"), JSONArrayUtil.toStringArray(domainIds), 8);                            
                    mailboxQuery.setCriteria(mailboxQuery.getCriteria().and(domainIdCriteria));
                }
            }
            if(mailboxType != -1) {
                Criteria mbxTypeCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_TYPE"),mailboxType,0);
                mailboxQuery.setCriteria(mailboxQuery.getCriteria().and(mbxTypeCriteria));
            }
			
            mailboxData = RelationalAPI.getInstance().executeQuery(mailboxQuery, connection);
                
            // The aggregate gives one row; its first column is the count as a long, narrowed to
            // int.
            if(mailboxData.next()) {
                count = mailboxData.getAsLong(1).intValue();
            }
        } catch (JSONException | SQLException | QueryConstructionException ex) { 
            LogWriter.office365.severe("Exception in isCountNeeded for Integration : "+LogWriter.getStackTrace(ex));
        } finally {
            try {
                if(mailboxData != null && !mailboxData.isClosed()) {
                    mailboxData.close();
                    connection.close();
                }
            } catch (SQLException e) {
				e.printStackTrace();
			}
        }
        
		return count;
	}
	
	/**
	 * Counts matching rows by loading them all through persistence and asking the DataObject for
	 * the table size. A size of -1 is reported as 0. Errors are rethrown with their message only.
	 */
	public static int getMailboxCount(Criteria criteria) throws Exception {
		int count = 0;
		try {
			SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes","*"));
			mailboxQuery.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
			count = dObj.size("RMPO365Mailboxes");
			count = count == -1 ? 0 : count;
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
		return count;
	}
	
	/**
	 * Returns how many distinct mailboxes are licensed. A mailbox counts when it is a user mailbox
	 * that is not deleted, has a backup-object row tied to a backup schedule and scheduled task,
	 * and passes getMailboxInactiveCriteria. extraCriteria narrows the set, for example to one
	 * account. An exchangeType other than -1 also limits the count to accounts configured with
	 * that type.
	 */
	public static int getLicensedMailboxCount(Criteria extraCriteria, int exchangeType) {
        Connection connection = null;
        DataSet dataSet = null;
        Integer count = 0;

        try {
            connection = RelationalAPI.getInstance().getConnection();
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
			//Joining with mailbox Table to get only the Managed Mailboxes
			Join join = new Join("RMPO365BackupObjects", "RMPO365Mailboxes", new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, 2);
			query.addJoin(join);
			
			// The join to RMPO365AccountConfiguration is added only when a type is requested,
			// because EXCHANGE_TYPE lives on that table.
			if(exchangeType !=-1) {
				Criteria cri1 = new Criteria(Column.getColumn("RMPO365Mailboxes","O365_ACCOUNT_ID"),Column.getColumn("RMPO365AccountConfiguration","O365_ACCOUNT_ID"),0);
				Join join2 = new Join("RMPO365Mailboxes", "RMPO365AccountConfiguration", cri1, 2);
				query.addJoin(join2);
				if(extraCriteria!=null) {
					extraCriteria = extraCriteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration","EXCHANGE_TYPE"),exchangeType,0));
				}
				else {
					extraCriteria =  new Criteria(Column.getColumn("RMPO365AccountConfiguration","EXCHANGE_TYPE"),exchangeType,0);
				}
			}
			
			// Only the UserMailbox type is counted here, compared by its enum ordinal.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.UserMailbox.ordinal(), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0));
			
			//Join For Backup Schedule and Backup Data.
			Criteria cri = new Criteria(Column.getColumn("RMPO365BackupObjects","BACKUP_ID"),Column.getColumn("RMPO365BackupSchedule","BACKUP_ID"),0);
			join = new Join("RMPO365BackupObjects", "RMPO365BackupSchedule", cri, 2);
			query.addJoin(join);
			
			//Join For Backup Schedule and Scheduled tasks.
			cri = new Criteria(Column.getColumn("RMPO365BackupSchedule","SCHEDULE_ID"),Column.getColumn("SCHEDULED_TASK","SCHEDULE_ID"),0);
	    	// The scheduled-task join uses a different join type code from the other joins.
	    	// Changing it changes which backup objects reach the inactive check.
	    	join = new Join("RMPO365BackupSchedule", "SCHEDULED_TASK", cri, 1);
			query.addJoin(join);
			 
			criteria = criteria.and(getMailboxInactiveCriteria());
			if(extraCriteria != null)
				criteria = criteria.and(extraCriteria);
			query.setCriteria(criteria);
			// COUNT(DISTINCT MAILBOX_ID) keeps a mailbox with several backup schedules from being
			// counted more than once.
			query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID").distinct().count());
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            
            // The loop keeps the value of the last row; the aggregate gives a single row, so this
            // is the total.
            while(dataSet.next()) {
                count = dataSet.getAsLong(1).intValue();
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in getting sites count for tenantId : "+LogWriter.getStackTrace(e));
        } finally {
            try {
                if(dataSet != null && !dataSet.isClosed()) {
                    dataSet.close();
                }
                
                if(connection != null && !connection.isClosed()) {
                    connection.close();
                }
            }
            catch(SQLException e) {
                LogWriter.office365.severe("Exception in closing Dataset and Connection : "+LogWriter.getStackTrace(e));
            }
        }
        
        return count;
    }
	
	/**
	 * Builds an equality condition on one RMPO365Mailboxes column; getLicenseDetails uses it to
	 * narrow license counts to one account.
	 */
	private static Criteria getMailboxCriteria(String columnName, Object columnValue){
		return new Criteria(Column.getColumn("RMPO365Mailboxes", columnName), columnValue, 0);
	}
	/**
	 * Get MailboxInfo from DB
	 * @param mailboxId bigint
	 * @return JSONObject containing the mailbox information
	 */	
	public static JSONObject getMailboxInfoFromId(Long mailboxId) {
            // Comes back empty when the id has no row or the read fails; callers can check for a
            // missing key rather than catch.
            JSONObject mailboxInfo = new JSONObject();
            try {
                SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
                mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes","*"));
                Criteria mailboxIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"),mailboxId, 0);
                mailboxQuery.setCriteria(mailboxIdCriteria);
                DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
                if(!dObj.isEmpty()) {
                    Row mbxRow = dObj.getFirstRow("RMPO365Mailboxes");
                    // Copies each non-null column under its own name. Null columns are left out,
                    // so a missing key means null in the database.
                    List columnNames = mbxRow.getColumns();
                    for(int i = 0; i < columnNames.size(); i++) {
                        String columnName = (String)columnNames.get(i);
                        if(mbxRow.get(columnName) != null) {
                            Object colVal = mbxRow.get(columnName);
                            // Any column name containing PRIMARY_SMTP_ADDRESS is stored under UPN
                            // instead, which matches the key used by the listing methods.
                            if(columnName.contains("PRIMARY_SMTP_ADDRESS")) {
                                columnName = "UPN";
                            }
                            mailboxInfo.put(columnName, colVal);
                        }
                    }
                }
            } catch (Exception ex) {
               LogWriter.office365.severe("Exception in getting mailboxInfoFromId of "+mailboxId+" : "+LogWriter.getStackTrace(ex)); 
            }
            return mailboxInfo;
	}
	/**
	 * Get GUID and MAILBOX_TYPE of the given mailboxes
	 * @param mailboxIds
	 * @return HashMap<Long, JSONObject>
	 */
	public static HashMap<Long, JSONObject> getMailboxProperties(JSONArray mailboxIds) {
		// Converts the JSON id array and delegates with no extra criteria.
		return getMailboxProperties(JSONArrayUtil.toLongArray(mailboxIds), null);
	}
        /**
	 * Get GUID and MAILBOX_TYPE of the given mailboxes, fetched 100 at a time
	 * @param mailboxIds
         * @param crit
	 * @return HashMap<Long, JSONObject>
	 */
	public static HashMap<Long, JSONObject> getMailboxProperties(Long[] mailboxIds, Criteria crit) {
		// Rows are read in pages of 100 ordered by MAILBOX_ID. Each page adds entries to the map,
		// so ids with no matching row are simply absent. On failure the entries gathered so far
		// are returned.
		HashMap<Long, JSONObject> mailboxIdVsProps = new HashMap<Long, JSONObject>();
		try {
			SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
			mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "GUID"));
			mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));
                        
			mailboxQuery.addSortColumn(new SortColumn(new Column("RMPO365Mailboxes", "MAILBOX_ID"), true));
			
			Criteria mailboxIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"),mailboxIds, 8);
			if(crit != null) {
				mailboxIdCriteria = mailboxIdCriteria.and(crit);
			}
			mailboxQuery.setCriteria(mailboxIdCriteria);
			
			// The number of input ids sets how many pages are read. For 250 ids the starts are 1,
			// 101 and 201, and the loop stops at 301. The do-while reads at least one page even
			// for zero ids.
			int mailboxesCount = mailboxIds.length;
			
			int startIndex =  1;
			do {
				 mailboxQuery.setRange(new Range(startIndex, 100));
				 DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
				 if(!dObj.isEmpty()) {
					 Iterator iterator = dObj.getRows("RMPO365Mailboxes");
					 while (iterator.hasNext()) {
						 Row mbxRow = (Row) iterator.next();
						 Long mailboxId = (Long)mbxRow.get("MAILBOX_ID");
                                                 // Each value holds only GUID and MAILBOX_TYPE, since
                                                 // only those columns and the key are selected.
                                                 mailboxIdVsProps.put(mailboxId, new JSONObject()
								.put("GUID", mbxRow.get("GUID"))
                                                                .put("MAILBOX_TYPE", mbxRow.get("MAILBOX_TYPE")));
					 }
				 }
				 startIndex += 100;
			}
			while(startIndex <= mailboxesCount);			
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting getMailboxGuids "+LogWriter.getStackTrace(ex));
		}
		return mailboxIdVsProps;
	}
        
        /**
	 * Get MailboxProperties based on Guids
	 * @param guids arrayList of Guid
         * @param crit
	 * @return Properties for each mailbox, keyed by GUID
	 */
	public static java.util.Properties getMailboxPropertiesbyGuid(ArrayList guids, Criteria crit) {
		// Maps each GUID to a JSONObject of every column of its mailbox row. Rows are read in
		// pages of 100 ordered by GUID. The result is a java.util.Properties used as a general
		// map, so its values are JSONObjects rather than strings.
		java.util.Properties mailboxGuidVsProps = new java.util.Properties();
		try {
			SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
                        
			mailboxQuery.addSortColumn(new SortColumn(new Column("RMPO365Mailboxes", "GUID"), true));	
                        
			Criteria mailboxIdCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "GUID"),guids.toArray(), 8);
			if(crit != null) {
				mailboxIdCriteria = mailboxIdCriteria.and(crit);
			}
			mailboxQuery.setCriteria(mailboxIdCriteria);
			
			// As in getMailboxProperties, the count of input GUIDs decides the pages: 150 GUIDs
			// read Range(1, 100) and Range(101, 100).
			int mailboxesCount = guids.size();
			
			int startIndex =  1;
			do {
                            mailboxQuery.setRange(new Range(startIndex, 100));
                            DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
                            if(!dObj.isEmpty()) {
                                Iterator iterator = dObj.getRows("RMPO365Mailboxes");
                                while (iterator.hasNext()) {
                                    Row mbxRow = (Row) iterator.next();
                                    List<String> cols = mbxRow.getColumns();
                                    JSONObject prop = new JSONObject();
                                    for (String col : cols) {
                                        prop.put(col, mbxRow.get(col));
                                    }
                                    mailboxGuidVsProps.put(mbxRow.get("GUID"), (Object) prop);
                                }
                            }
		

                            startIndex += 100;
			}
			while(startIndex <= mailboxesCount);			
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting getMailboxPropertiesbyGuid "+LogWriter.getStackTrace(ex));
		}
		return mailboxGuidVsProps;
	}
	
	/**
	 * Builds license totals across every account: SUBSCRIPTION_COUNT, TOTAL_LICENSED_MAILBOXES,
	 * REMAINING_LICENSE_COUNT and DAYS_TO_EXPIRE. accountId is used only in the error log.
	 */
	public static JSONObject getLicenseDetails(Long accountId) {
		JSONObject licenseDetails = new JSONObject();
		int subscriptionCount = LicenseUtil.licenseSubscriptionCount(Environment.office365);
		try {
			int totalLicensedMailboxes = getLicensedMailboxCount(null, -1);
			// A subscription count of -1 is passed through as the remaining count instead of being
			// subtracted. Otherwise, 100 subscribed minus 40 licensed leaves 60.
			int remainingLicenseCount = (subscriptionCount == -1) ? subscriptionCount : (subscriptionCount - totalLicensedMailboxes);
			licenseDetails.put("SUBSCRIPTION_COUNT", subscriptionCount);
			licenseDetails.put("TOTAL_LICENSED_MAILBOXES",  totalLicensedMailboxes);
			licenseDetails.put("REMAINING_LICENSE_COUNT", remainingLicenseCount);
			licenseDetails.put("DAYS_TO_EXPIRE", LicenseUtil.getDaysToExpire());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting license details for account id = "+accountId+" :"+LogWriter.getStackTrace(ex));
		}
		return licenseDetails;
	}
	
	/**
	 * Same license summary, plus a per-tenant list that gives each account its total user
	 * mailboxes and licensed mailboxes. It also sets flags telling whether any on-premises or
	 * Office 365 accounts exist. The subscription is read for the integrated environment when the
	 * product runs integrated.
	 */
	public static JSONObject getLicenseDetails(JSONObject allTenants) {
		JSONObject licenseDetails = new JSONObject();
		int totalLicensedMailboxes=0;
		int subscriptionCount = LicenseUtil.licenseSubscriptionCount(GeneralUtil.isRMPIntegratedToOMP()?Environment.rmp_omp:Environment.office365);
		try {
			JSONArray tenantVsLicenseDetails = new JSONArray();
			JSONArray onpremAccounts = allTenants.getJSONArray("ONPREM_ACCOUNTS");
			JSONArray o365Accounts = allTenants.getJSONArray("O365_ACCOUNTS");
			// On-premises and Office 365 account lists are merged and handled alike; each entry
			// must carry O365_ACCOUNT_ID.
			JSONArray tenants = JSONArrayUtil.merge(onpremAccounts, o365Accounts);
			for(int i = 0; i < tenants.length(); i++) {
				JSONObject tenantInfo = tenants.getJSONObject(i);
				Long accountId = tenantInfo.getLong("O365_ACCOUNT_ID");
				int licensedMailboxes = getLicensedMailboxCount(getMailboxCriteria("O365_ACCOUNT_ID", accountId), -1);
				licensedMailboxes = licensedMailboxes == -1 ? 0 : licensedMailboxes;
				// TOTAL_MAILBOXES counts user mailboxes through the three-argument
				// getMailboxCount. That count excludes hidden types but does not check backup
				// rows, so it can exceed LICENSED_MAILBOXES.
				tenantInfo.put("TOTAL_MAILBOXES", MailboxManagerServer.getMailboxCount(accountId,null,O365Constants.RecipientType.UserMailbox.ordinal()));
				tenantInfo.put("LICENSED_MAILBOXES", licensedMailboxes);
				tenantVsLicenseDetails.put(tenantInfo);
				// The overall licensed total is the sum of the per-tenant counts. For example,
				// tenants with 30 and 12 licensed mailboxes give 42, and with 50 subscribed the
				// remaining count is 8.
				totalLicensedMailboxes += licensedMailboxes;
			}
			int remainingLicenseCount = (subscriptionCount == -1) ? subscriptionCount : (subscriptionCount - totalLicensedMailboxes);
			licenseDetails.put("SUBSCRIPTION_COUNT", subscriptionCount);
			licenseDetails.put("TOTAL_LICENSED_MAILBOXES",  totalLicensedMailboxes);
			licenseDetails.put("TENANT_VS_LICENSEDETAILS", tenantVsLicenseDetails);
			licenseDetails.put("REMAINING_LICENSE_COUNT", remainingLicenseCount);
			licenseDetails.put("DAYS_TO_EXPIRE", LicenseUtil.getDaysToExpire());
			licenseDetails.put("ONPREM_ACCOUNTS", onpremAccounts.length() > 0);
			licenseDetails.put("O365_ACCOUNTS", o365Accounts.length() > 0);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting license details : "+LogWriter.getStackTrace(ex));
		}
		return licenseDetails;
		
	}
	
	/**
	 * Builds an optional criteria from the name filter, the address filter, the selected ids and
	 * the target-restore type exclusion. Each piece is added only when it applies. It returns null
	 * when none apply, which the three-argument getMailboxCount accepts.
	 */
	public static Criteria getConfigureBackupMbxCriteria(
			String displayName,
			String smtp, 
			JSONArray selectedMailboxes,
			boolean forTargetRestore
	) {
		Criteria criteria = null;
		if(!displayName.isEmpty()) {
			criteria = new Criteria(Column.getColumn("RMPO365Mailboxes","DISPLAY_NAME"),O365BackupUtil.mickeyCriteriaEscape(displayName),12,false);
		}
		if(!smtp.isEmpty()) {
			Criteria smtpCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","PRIMARY_SMTP_ADDRESS"),O365BackupUtil.mickeyCriteriaEscape(smtp),12,false);
			criteria = criteria == null ? smtpCriteria : criteria.and(smtpCriteria);
		}
		if(selectedMailboxes.length() > 0) {
			Criteria selectedMbxsCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"),JSONArrayUtil.toLongArray(selectedMailboxes),8);
			criteria = criteria == null ? selectedMbxsCriteria : criteria.and(selectedMbxsCriteria);
		}
		if(forTargetRestore) {
			Criteria mailboxTypeCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.UNSHOWABLE_TARGET_MAILBOX_TYPES, 9);
			criteria = criteria == null ? mailboxTypeCriteria : criteria.and(mailboxTypeCriteria);
		}
		return criteria;
	}
	
	/**
	 * Calls manageMailboxes with the licensing mailbox-type condition to unlicense mailboxes under
	 * the free edition. When numberOfLicensesForFreeEdition is non-zero, the first that many
	 * distinct backed-up MAILBOX_IDs in ascending order are read and added as a further condition
	 * on MAILBOX_ID. With 0, the type condition alone is passed on.
	 */
	public static void unmanageMailboxesForFreeEdition(int numberOfLicensesForFreeEdition) {
		Connection connection = null;
		DataSet dataSet = null;

		Criteria mailboxCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9);
        try {
        	if(numberOfLicensesForFreeEdition != 0) {
        		connection = RelationalAPI.getInstance().getConnection();
        		
        		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
        		query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID").distinct());
        		// The range keeps only the lowest ids. For a limit of 25, the 25 smallest
        		// backed-up mailbox ids are chosen, given the ascending sort on the next line.
        		query.setRange(new Range(1, numberOfLicensesForFreeEdition));
        		query.addSortColumn(new SortColumn("RMPO365BackupObjects","MAILBOX_ID",true));
        			
        		dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
        		ArrayList<Long> mailboxesToBeLicensed = new ArrayList<Long>();
        		
        		while(dataSet.next()) {
        			mailboxesToBeLicensed.add(dataSet.getAsLong(1));
        		}
        		// When no backup objects exist, no id condition is added, so the call below works
        		// from the type condition alone.
        		if(mailboxesToBeLicensed.size() > 0) {
        			mailboxCriteria = mailboxCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxesToBeLicensed.toArray(new Long[0]), 9));
        		}
        	}
        	
        	// Passes false, so manageMailboxes deletes only backup-object and policy rows and its
        	// background thread does no per-mailbox index or repository cleanup.
        	manageMailboxes(mailboxCriteria, false);
        } catch (Exception e) {
        	LogWriter.office365.severe("Exception in unmanageMailboxesForFreeEdition : "+LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        
	}
	
	/**
	 * Unlicenses every mailbox matched by criteria. It deletes the mailboxes' backup-object rows
	 * and, when not integrated, their policy links. When isUpdateByUser is true it also deletes
	 * folder rows. A background thread then stops ongoing operations and replaces each mailbox's
	 * search documents with an error note. The method returns once the thread is started, without
	 * waiting for it.
	 */
	public static void manageMailboxes(Criteria criteria, boolean isUpdateByUser) throws Exception {
		try {
			HashMap<Long, ArrayList<Long>> backupIdsMap = new HashMap<>();
			Date date = new Date();
			// The date is formatted once before the thread starts, so the error text and the
			// failed-to-delete list carry the same day.
			String dateString = new SimpleDateFormat("MMM-dd-yyyy").format(date);
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
	    	query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "GUID"));
	    	query.setCriteria(criteria);
			
			DataObject dataObject=CommonUtil.getPersistence().get(query); 
			
			ArrayList<Long> mailboxIds = new ArrayList<>();
			HashMap<Long,String> mailboxguids = new HashMap<>();
			ArrayList<Long> failedMailboxes = new ArrayList<>();
			if(!dataObject.isEmpty()) {
				Iterator rows=dataObject.getRows("RMPO365Mailboxes");
				while(rows.hasNext()) {
					Row row=(Row)rows.next();
					long mailboxId=(long)row.get("MAILBOX_ID");
					String mailboxGuid=row.get("GUID").toString();
					mailboxIds.add(Long.valueOf(mailboxId));
					mailboxguids.put(mailboxId, mailboxGuid);
					// The mailbox's configured backup ids are captured before the backup-object
					// rows are deleted below. The thread needs them to delete repository data
					// afterwards.
					ArrayList<Long> backupIds = O365BackupUtil.getMailboxConfiguredSchedules(mailboxId);
					backupIdsMap.put(mailboxId, backupIds);
				}	
			}
			// An empty id list still reaches the delete call, so whatever persistence does with an
			// empty id condition happens here.
			Criteria deleteCriteria=new Criteria(Column.getColumn("RMPO365BackupObjects","MAILBOX_ID"),mailboxIds.toArray(),8); 
			CommonUtil.getPersistence().delete(deleteCriteria);
			if(isUpdateByUser) {
				Criteria deleteCriteria1 = new Criteria(Column.getColumn("RMPO365MailboxFolders","MAILBOX_ID"),mailboxIds.toArray(),8); 
				CommonUtil.getPersistence().delete(deleteCriteria1);
			}
			if(!GeneralUtil.isRMPIntegratedToOMP()){
                            O365BackupUtil.deleteMailboxesAssociatedWithPolicy(mailboxIds);
                        }
			Thread thread=new Thread() {
				public void run() {

					ESIndexer indexer = null;
					try {
						// The loop body runs only for user-triggered unlicensing; with
						// isUpdateByUser false the thread starts and finds nothing to do.
						for(int i=0;i<mailboxIds.size();i++) {
							if(isUpdateByUser) {
								if(com.calvodex.rmp.office365.flowhandler.mailbox.MailboxManager.getCollectionManager().getMailbox(mailboxIds.get(i))!=null) {
									com.calvodex.rmp.office365.flowhandler.mailbox.MailboxManager.getCollectionManager().getMailbox(mailboxIds.get(i)).deleteOngoingOperations();
								}	
								// The mailbox's own tree documents (TYPE mailbox) are fetched
								// before the delete-by-query below. They can then be written back
								// with an error message, so the mailbox stays visible in search.
								ESRetriever retriever = new ESRetriever("o365mailboxtree_*");
								BoolQueryBuilder bquery = new BoolQueryBuilder();
								bquery.must(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));
								bquery.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxIds.get(i)));
								retriever.setQuery(bquery);
								ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
								if(retriever.isFailed()) 
								{
									failedMailboxes.add(mailboxIds.get(i));
								}
								else 
								{
									// Deletes every document for the mailbox from both the tree
									// and content index patterns, then re-indexes the saved
									// mailbox documents under their original index and id.
									ESIndexer.deleteByQueryWithRetry(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxIds.get(i)), "o365mailboxtree_*", "o365mailboxcontent_*");
									indexer = new ESIndexer(("UnmanageMailbox-" + mailboxIds.get(i)));
									for(SearchHit hit : searchHits) {
										HashMap<String, Object> source = (HashMap<String, Object>) hit.getSourceAsMap();
										// TOTAL_COUNT is cleared and ERROR_MSG records the
										// unlicense date, for example "...on Jan-05-2024." in the
										// MMM-dd-yyyy form.
										source.put("ERROR_MSG", "The backup data of this mailbox was deleted when you unlicensed this mailbox on "+dateString+".");
										source.put("TOTAL_COUNT", null);
										indexer.indexDocument(new ESIndexer.Document(hit.getIndex(), "_doc", hit.getId()).setSource(source));
									}
									indexer.waitForCompletion();
									indexer.close();
									
									ArrayList<Long> backupIds =backupIdsMap.get(mailboxIds.get(i));
									boolean deleteStatus=true;
									for(int j=0;j<backupIds.size();j++) {
										// The && short-circuits: after the first backup id returns
										// false, deleteBackupData is not called for the rest of
										// that mailbox's backup ids.
										deleteStatus=deleteStatus && deleteBackupData(backupIds.get(j), mailboxguids.get(mailboxIds.get(i)));										
									}
									
									// A mailbox counts as failed if the search retrieval, the
									// re-indexing or any repository delete failed. Failed ids are
									// handed to SearchObject once after the loop.
									if(indexer.isFailed() || !deleteStatus) 
									{
										failedMailboxes.add(mailboxIds.get(i));
									}
									
								}
							}
						}
						if(isUpdateByUser && failedMailboxes.size() > 0) 
						{
							SearchObject.addToFailedToDeleteList(failedMailboxes, dateString);
						}
					}
					catch(Exception e) {
					}finally {
						if(indexer != null) {
							indexer.close();
						}
					}
	
				}
			};
			thread.start();
		} catch (Exception e) {
			throw e;
		}		
	}
	
	/**
	 * Reports whether the account's refresh lock is held right now. It assumes the account object
	 * exists in the collection manager.
	 */
	public static boolean isMailboxRefreshRunning(long o365AccountId) {
		return O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId).lock.isLocked();
	}
	
	/**
	 * Blocks until a running refresh ends: taking the lock waits for the current holder, and the
	 * lock is released at once so it is not kept. If the lock is free at the check, it returns
	 * without waiting.
	 */
	public static void waitUntilMbxRefreshCompletion(long o365AccountId) {
		O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);
		if(o365Account.lock.isLocked()) {
			o365Account.lock.lock();
			o365Account.lock.unlock();
		}
	}
			
	/**
	 * Starts mailbox enumeration for an account on a new thread and returns the enumerator's
	 * connectionStatus. When waitUntilCompletion is true, the caller waits for the mailbox pass.
	 * Otherwise the lock handling and follow-up work move to a background thread, and
	 * connectionStatus is read right after the thread starts, holding whatever the enumerator has
	 * set by then.
	 */
	public static JSONObject refreshMailboxes(
			long o365AccountId,
			JSONObject tenantParams,
			boolean isInitialEnumeration,
			int exchangeType,
			boolean waitUntilCompletion
	) {
		// Polls every 5 seconds until data migration finishes, so enumeration never runs alongside
		// it. An interrupt is logged and the polling continues.
		while(com.calvodex.rmp.patch.PatchManager.getDataMigrationStatus()) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        LogWriter.general.log(Level.SEVERE,"Thread interrupted: Waiting for data migration to complete,  exception{0}",e);
                    }
                }
		O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);
		RecipientEnumerator mailboxCollector = new RecipientEnumerator(o365Account, o365AccountId, tenantParams, isInitialEnumeration, exchangeType, false);
		Thread mailboxEnumerationThread = new Thread(mailboxCollector);		
		mailboxEnumerationThread.start();
		if(waitUntilCompletion) {
			// The account lock is taken after the enumeration thread starts and held until it is
			// joined. isMailboxRefreshRunning and waitUntilMbxRefreshCompletion observe this lock.
			o365Account.lockCheck();
			try {
				mailboxEnumerationThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			RecipientEnumerator userCollector = new RecipientEnumerator(o365Account, o365AccountId, tenantParams, false, exchangeType, true);
			// Only exchange type 1 gets a group-link pass. User enumeration is started inside that
			// same branch, so other exchange types get neither.
			Thread groupLinkEnumThread = exchangeType==1 ? new Thread(new GroupLinkEnumerator(o365AccountId)):null;
			if(groupLinkEnumThread!=null) {
				// User enumeration, then group-link enumeration, run under the separate group-link
				// lock on their own thread. They are not waited for, and the main account lock is
				// released without waiting for them.
				new Thread(() -> {
					try {
						o365Account.grLinkEnumLockCheck();
						userCollector.startUserEnumeration();
						groupLinkEnumThread.start();
						groupLinkEnumThread.join();
						o365Account.grLinkLockRelease();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}).start();
			}
			o365Account.lockRelease();
		} 
		else {
			new Thread(() -> {
				o365Account.lockCheck();
				try {
					mailboxEnumerationThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				RecipientEnumerator userCollector = new RecipientEnumerator(o365Account, o365AccountId, tenantParams, false, exchangeType, true);
				Thread groupLinkEnumThread = exchangeType==1 ? new Thread(new GroupLinkEnumerator(o365AccountId)):null;
				if(groupLinkEnumThread!=null) {
					new Thread(() -> {
						try {
							o365Account.grLinkEnumLockCheck();
							userCollector.startUserEnumeration();
							groupLinkEnumThread.start();
							groupLinkEnumThread.join();
							o365Account.grLinkLockRelease();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}).start();
				}
				o365Account.lockRelease();
			}).start();
		}
		return mailboxCollector.connectionStatus;
	}
	
	/**
	 * Stores one JSON object in the SystemParams row IS_MAILBOXES_REFRESH_SUCCESSFUL. It maps the
	 * id of each non-deleted account with EXCHANGE_TYPE 1 to flag. Any earlier content of that
	 * row, including entries for other accounts, is overwritten. Errors are logged at info level
	 * only.
	 */
	public static void setMailboxPPMRefreshStatusFlag(boolean flag) {
		try {
			JSONObject ppmRefreshStatusForAllTenants = new JSONObject();			            
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
			query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 1, 0));
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query); 
	        Iterator iterator = obj.getRows("RMPO365AccountConfiguration");
	        while (iterator.hasNext()) {
	        	Row customAttrRow = (Row) iterator.next();
	        	ppmRefreshStatusForAllTenants.put((customAttrRow.get("O365_ACCOUNT_ID")).toString(), flag);
	        }
			SelectQueryImpl selectSysParamsQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
			selectSysParamsQuery.addSelectColumn(Column.getColumn("SystemParams","*"));
			Criteria crit = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"IS_MAILBOXES_REFRESH_SUCCESSFUL",0);
	    	selectSysParamsQuery.setCriteria(crit);
	    	DataObject dataobj = CommonUtil.getPersistence().get(selectSysParamsQuery);
	    	// Inserts the row the first time and updates its value afterwards, so only one row
	    	// with this name is kept.
	    	if(dataobj.isEmpty())
	    	{
	    		DataObject dobj = new WritableDataObject();
	    		Row row = new Row("SystemParams");
	    		row.set("PARAM_NAME", "IS_MAILBOXES_REFRESH_SUCCESSFUL");
	    		row.set("PARAM_VALUE", ppmRefreshStatusForAllTenants.toString());
	    		dobj.addRow(row);
	    		CommonUtil.getPersistence().add(dobj);
	    	}
	    	else
	    	{
	    		UpdateQuery upquery = new UpdateQueryImpl("SystemParams");
	    	 	upquery.setUpdateColumn("PARAM_VALUE", ppmRefreshStatusForAllTenants.toString());
	    	 	upquery.setCriteria(crit);
	        	CommonUtil.getPersistence().update(upquery);
	    	}
		}
		catch(Exception e) {
			LogWriter.office365.info(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Tells whether the refresh-status row exists. A read failure returns true, so callers treat
	 * an unreadable state as present.
	 */
	public static boolean mailboxRefreshKeyExists() {
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
			query.addSelectColumn(Column.getColumn("SystemParams", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILBOXES_REFRESH_SUCCESSFUL", 0);
			query.setCriteria(criteria);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			return !dobj.isEmpty() ? true:false;
		} catch (DataAccessException e) {
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * Reads the stored refresh status for one account. The integrated mode always returns true. A
	 * missing row or any failure returns false. An account absent from the JSON returns true. A
	 * value that is not a JSON object is read as a plain boolean string, so "true" counts for
	 * every account.
	 */
	public static boolean isMailboxRefreshSuccessful(long o365AccountId) {
		try {
			if(GeneralUtil.isRMPIntegratedToOMP()) {
				return true;
			}
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
			query.addSelectColumn(Column.getColumn("SystemParams", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILBOXES_REFRESH_SUCCESSFUL", 0);
			query.setCriteria(criteria);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if(!dobj.isEmpty()) {
                            String paramValue = dobj.getFirstRow("SystemParams").get("PARAM_VALUE").toString();
        		try {
                            JSONObject ppmStatusForAllTenants = new JSONObject(paramValue);
                            if (!ppmStatusForAllTenants.has(Long.toString(o365AccountId))) {
                                return true;
                            }
                            return ppmStatusForAllTenants.getBoolean(Long.toString(o365AccountId));
                        } catch(Exception ex) {
                            return Boolean.parseBoolean(paramValue);
                        }
			}
			return false;
		} catch(Exception ex) {
			return false;
		}
	}
	
	/**
	 * Sets this account's entry to true in the stored JSON and writes the whole object back,
	 * leaving other accounts' entries as they were. Nothing is written when the row does not exist
	 * or its value is not a JSON object.
	 */
	public static void setMailboxRefreshSuccessful(long o365AccountId) {
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SystemParams"));
			query.addSelectColumn(Column.getColumn("SystemParams", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_MAILBOXES_REFRESH_SUCCESSFUL", 0);
			query.setCriteria(criteria);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if(!dobj.isEmpty()) {
				String paramValue = dobj.getFirstRow("SystemParams").get("PARAM_VALUE").toString();
				try {
					JSONObject ppmStatusForAllTenants = new JSONObject(paramValue);
					ppmStatusForAllTenants.put(Long.toString(o365AccountId), true);
					UpdateQuery upquery = new UpdateQueryImpl("SystemParams");
			    	upquery.setUpdateColumn("PARAM_VALUE", ppmStatusForAllTenants.toString());
			    	upquery.setCriteria(criteria);
			    	CommonUtil.getPersistence().update(upquery);
				} catch (Exception ex) {
					LogWriter.office365.severe(LogWriter.getStackTrace(ex));
				}
			}
		} catch (Exception ex) {
			LogWriter.office365.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Deletes one mailbox's data from the repository of a backup. It returns false when the
	 * repository node is busy with node operations, when the node refresh gives no status, when
	 * the first status is not "rmp.admin.dm.node_successful", or when any step throws. Otherwise
	 * it starts the delete on a new thread and returns true before the delete finishes.
	 */
	public static boolean deleteBackupData(Long backupId,String mailboxGuid) {
        try {
                JSONObject repoDetails = O365BackupServer.getRepositoryDetails(backupId);
                Long repositoryId = repoDetails.getLong("REPOSITORY_ID");
                JSONObject esRepoDetails = RepositoryUtil.getMetaRepositoryDetails(repositoryId);
                RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
                
                if(repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS)) {
                    return false;
                }
                else{
                    JSONArray repoStats = ESClusterDetails.refreshNode(esRepoDetails,false);
                    if (repoStats.length()==0 || (repoStats.length() > 0 && !repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))) {
                            return false;
                    }
                    Thread thread=new Thread() {
                        public void run() {
							// The path is exchangedata/backupId/mailboxGuid with the platform
							// separator, for example exchangedata/7/<guid> on a forward-slash
							// system.
							RepositoryUtil.deleteBackupData(repositoryId,"exchangedata" + File.separator + backupId + File.separator + mailboxGuid);
							LogWriter.office365.info("RepositoryUtil.deleteBackupData Path : exchangedata" + File.separator + backupId + File.separator + mailboxGuid);
                        }
                    };
                    thread.start();
                    
                }
        }catch(Exception ex) {
                LogWriter.office365.severe("Exception in deleting backupData for mailboxGuid="+mailboxGuid+", backupId="+backupId+" ex: "+LogWriter.getStackTrace(ex));
                return false;
        }
        return true;
	}
	
	/**
	 * True only when a row has this id and the GroupMailbox type ordinal. Errors are logged and
	 * give false.
	 */
	public static boolean isOffice365GroupMailbox(long mailboxId) {
        try {
            Criteria selectedMbxsCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"),mailboxId, 0);
            selectedMbxsCriteria = selectedMbxsCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_TYPE"),O365Constants.RecipientType.GroupMailbox.ordinal(),0));
            DataObject dataObject = DataAccess.get("RMPO365Mailboxes", selectedMbxsCriteria);
            return !dataObject.isEmpty() ? true : false;
        }catch(Exception e) {
            LogWriter.office365.severe("Exception in isOffice365GroupMailbox - "+e.toString());
        }
        return false;
    }
	
	/**
	 * Returns one page of 25 licensed user mailboxes, using the same joins and inactive rule as
	 * getLicensedMailboxCount. The name and address conditions are always added, escaped, even for
	 * empty text. An accountId of -1 means every account.
	 */
	public static JSONArray getLicensedMailboxes(
			Long accountId,
			int pageNo,
			String sortColumn,
			boolean isAscending,
			String displayName,
			String smtp
	) throws Exception {
			JSONArray mailboxes = new JSONArray();
			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
				//Joining with mailbox Table to get only the Managed Mailboxes
				Join join = new Join("RMPO365BackupObjects", "RMPO365Mailboxes", new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, 2);
				query.addJoin(join);
				
				Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0);
				
				if(accountId!=-1)
					criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"),accountId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), O365BackupUtil.mickeyCriteriaEscape(displayName), 12, false));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), O365BackupUtil.mickeyCriteriaEscape(smtp), 12, false));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.UserMailbox.ordinal(), 0));
				
				//Join For Backup Schedule.
				Criteria cri = new Criteria(Column.getColumn("RMPO365BackupObjects","BACKUP_ID"),Column.getColumn("RMPO365BackupSchedule","BACKUP_ID"),0);
				join = new Join("RMPO365BackupObjects", "RMPO365BackupSchedule", cri, 2);
				query.addJoin(join);
				
				//Join For Backup Schedule and Scheduled tasks.
				cri = new Criteria(Column.getColumn("RMPO365BackupSchedule","SCHEDULE_ID"),Column.getColumn("SCHEDULED_TASK","SCHEDULE_ID"),0);
		    	join = new Join("RMPO365BackupSchedule", "SCHEDULED_TASK", cri, 1);
				query.addJoin(join);
				 
				criteria = criteria.and(getMailboxInactiveCriteria()); 
				query.setCriteria(criteria);
					
				// Grouping on the backup-object and mailbox columns collapses a mailbox with
				// several backup schedules into one row per mailbox.
				List groupByList=new ArrayList();
				groupByList.add(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"));
				groupByList.add(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
				groupByList.add(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));
				groupByList.add(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
				groupByList.add(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"));
				
				GroupByClause gc = new GroupByClause(groupByList);
				
				query.setGroupByClause(gc);	
				
		 		// The page size is fixed at 25, so pageNo 2 gives Range(51, 25) whatever size the
		 		// caller displays.
		 		query.setRange(new Range(( pageNo * 25 ) + 1, 25));
				
				SortColumn sortCol = new SortColumn("RMPO365Mailboxes", sortColumn, isAscending);
				query.addSortColumn(sortCol);
				// MAILBOX_ID breaks ties in the chosen sort column, so mailboxes with equal names
				// keep a stable order across pages.
				query.addSortColumn(new SortColumn("RMPO365Mailboxes", "MAILBOX_ID", isAscending));
				
				query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
				query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));
				query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
				query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"));
			
				DataObject dObj = CommonUtil.getPersistence().get(query);
				
				Iterator iterator = dObj.getRows("RMPO365Mailboxes");	
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					JSONObject mbxInfo = new JSONObject();
					mbxInfo.put("MAILBOX_ID", row.get("MAILBOX_ID"));
					mbxInfo.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
					mbxInfo.put("PRIMARY_SMTP_ADDRESS", row.get("PRIMARY_SMTP_ADDRESS"));
					mbxInfo.put("IS_DELETED", row.get("IS_DELETED"));
					mailboxes.put(mbxInfo);
				}
			} catch (Exception ex) {
				throw new Exception(ex.getMessage());
			}
				
			return mailboxes;
	}
		
	/**
	 * Unlicenses the mailboxes chosen in SELECT_ALL and returns SUCCESS true or false.
	 * O365_ACCOUNT_ID -1 means no account condition. When isSelectedAll is set, the MAILBOX_ID
	 * condition is built from the "unselected" list with comparator 9. Otherwise it is built from
	 * "selectedSites" with comparator 8. The result then goes through the licensing type condition
	 * and manageMailboxes with isUpdateByUser true.
	 */
	public static JSONObject unmanageSpecificMailbox(JSONObject params) {
		LogWriter.office365.severe("unmanageSpecificSite() called...");
		JSONObject jsonObject = new JSONObject();
		try {	
			JSONObject selectAll = params.getJSONObject("SELECT_ALL");
	    	long accountId = params.getInt("O365_ACCOUNT_ID");
	    	Criteria criteria = null;
	    	
	    	if(accountId != -1) {
	    		criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
	    	}
	    	if (selectAll.getBoolean("isSelectedAll")) {
	    		if(criteria == null) {
	    			criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray((selectAll.getJSONArray("unselected"))), 9);
	    		}
	    		else {
	    			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray((selectAll.getJSONArray("unselected"))), 9));
	    		}
	    	}
	    	else {
	    		if(criteria == null) {
	    			criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray((selectAll.getJSONArray("selectedSites"))), 8);
	    		}
	    		else {
	    			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray((selectAll.getJSONArray("selectedSites"))), 8));
	    		}
	    	}
	    	
	    	// Both branches above leave criteria non-null, so this and() always has a base to
	    	// build on.
	    	criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9));
	    	
	    	MailboxManagerServer.manageMailboxes(criteria, true);
	    	
	    	// SUCCESS reflects only that the rows were deleted and the cleanup thread started;
	    	// index and repository failures later are recorded by manageMailboxes itself.
	    	jsonObject.put("SUCCESS", true);
		}
		catch(Exception e) {
			try {
				jsonObject.put("SUCCESS", false);
				LogWriter.office365.severe("Exception in unmanageSpecificSite() : "+e);
			}
			catch(Exception e1) {
				
			}
		}
		return jsonObject;
	}
	
	/**
	 * Checks whether licensing the given mailboxes fits the subscription. Count is the number of
	 * new mailboxes when it fits, or the number over the limit when it does not. On an exception
	 * the object may lack SUCCESS.
	 */
	public static JSONObject validateMailboxSelection(Long[] allSelectedMailboxes) {
		JSONObject statusMsg = new JSONObject();
		
		Connection connection = null;
        DataSet dataSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
			//Joining with mailbox Table to get only the Managed Mailboxes
			Join join = new Join("RMPO365BackupObjects", "RMPO365Mailboxes", new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, 2);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9));
			
			//Join For Backup Schedule and Backup Data.
			Criteria cri = new Criteria(Column.getColumn("RMPO365BackupObjects","BACKUP_ID"),Column.getColumn("RMPO365BackupSchedule","BACKUP_ID"),0);
			join = new Join("RMPO365BackupObjects", "RMPO365BackupSchedule", cri, 2);
			query.addJoin(join);
			
			//Join For Backup Schedule and Scheduled tasks.
			cri = new Criteria(Column.getColumn("RMPO365BackupSchedule","SCHEDULE_ID"),Column.getColumn("SCHEDULED_TASK","SCHEDULE_ID"),0);
	    	join = new Join("RMPO365BackupSchedule", "SCHEDULED_TASK", cri, 1);
			query.addJoin(join);
			 
			criteria = criteria.and(getMailboxInactiveCriteria()); 
			query.setCriteria(criteria);
			// Licensed ids are found with the same join and inactive rules as
			// getLicensedMailboxCount, limited to the licensing mailbox types.
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID").distinct());	
		
	    	dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
	    	List<Long> licensedMailboxes = new ArrayList<>();
	    	while(dataSet.next()) {
	    		licensedMailboxes.add(dataSet.getAsLong("MAILBOX_ID"));
	    	}
			
	    	SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
	    	mailboxQuery.addSelectColumn(new Column("RMPO365Mailboxes","MAILBOX_ID"));
	    	// Only user mailboxes among the given ids are kept; other types in the selection are
	    	// not checked against the license.
	    	Criteria unselectedCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_TYPE"),O365Constants.RecipientType.UserMailbox.ordinal(),0);
	    	unselectedCriteria = unselectedCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_ID"), allSelectedMailboxes, 8));
	    	mailboxQuery.setCriteria(unselectedCriteria);
	    	mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes","MAILBOX_ID"));
	    	DataObject obj = CommonUtil.getPersistence().get(mailboxQuery);
	    	Iterator iterator1 = obj.getRows("RMPO365Mailboxes");
	    	List<Long> selectedMailboxes = new ArrayList<>();
	    	while(iterator1.hasNext())
	    	{
	    		Row row = (Row) iterator1.next();
	    		selectedMailboxes.add(((long)row.get("MAILBOX_ID")));
	    	}
	    	
	    	// Removing ids already licensed leaves only the newly selected ones.
	    	// newlySelectedMailboxes is the same list object, not a copy.
	    	selectedMailboxes.removeAll(licensedMailboxes);
	    	List<Long> newlySelectedMailboxes = selectedMailboxes;	    	
	    	int exchangeSubCount = LicenseUtil.licenseSubscriptionCount(GeneralUtil.isRMPIntegratedToOMP()?Environment.rmp_omp:Environment.office365);	    	
	    	// -1 means the subscription has no limit. Otherwise, with 50 subscribed and 45
	    	// licensed, 8 new mailboxes fail and Count is 8 - (50 - 45) = 3.
	    	if(exchangeSubCount == -1 || newlySelectedMailboxes.size() <= exchangeSubCount - licensedMailboxes.size()) {
	    		statusMsg.put("SUCCESS", true);
	    		statusMsg.put("Count", newlySelectedMailboxes.size());
	    	}
	    	else {
	    		int count = newlySelectedMailboxes.size()-(exchangeSubCount - licensedMailboxes.size());
	    		statusMsg.put("SUCCESS", false);
	    		statusMsg.put("Count", count);
	    		return statusMsg;
	    	}	    		
		}
		catch(Exception e) {
			LogWriter.office365.severe("Exception in unmanageSpecificSite() : "+e);
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return statusMsg;
	}

	
	/**
	 * Marks as deleted, within one account, the listed mailboxes and also any mailbox of that
	 * account whose GUID is null. An empty collection returns early, so null-GUID rows are then
	 * left alone.
	 */
	public static void updateDeletedMailboxStatus(Long accountId, Collection<Long> deletedMailboxes) throws Exception {
		LogWriter.office365.info("API called MailboxManagerServer::updateDeletedMailboxStatus() "+deletedMailboxes.size());
		if(deletedMailboxes.size() == 0) {
			return;
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365Mailboxes");
        updateQuery.setUpdateColumn("IS_DELETED", true);
        Criteria mailboxIdsCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","MAILBOX_ID"), deletedMailboxes.toArray(),8);
        Criteria guidNullCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes","GUID"), null,0);
        Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes","O365_ACCOUNT_ID"),accountId,0);
        // The OR is grouped inside the account condition, so rows of other accounts are never
        // touched.
        criteria = criteria.and(mailboxIdsCriteria.or(guidNullCriteria));
        updateQuery.setCriteria(criteria);
        CommonUtil.getPersistence().update(updateQuery);
	}
	
	/**
	 * Clears IS_DELETED for every mailbox of the account in one update.
	 */
	public static void updateDeletedFlag(Long accountId) throws Exception {
		LogWriter.office365.info("API called MailboxManagerServer::updateDeletedFlag()");
       
		UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365Mailboxes");
        updateQuery.setUpdateColumn("IS_DELETED", false);
        Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes","O365_ACCOUNT_ID"),accountId,0);
        updateQuery.setCriteria(criteria);
        CommonUtil.getPersistence().update(updateQuery);
	}
        /**
         * Returns the primary address of a group's first owner that is a live mailbox of one of
         * the listed recipient types, or "-" when none matches or the read fails. With several
         * owners, which one comes first depends on the row order returned, since no sort is set.
         */
        public static String getGroupMailboxOwner(long mailboxId){
        try{
            
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365GroupLinks"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365GroupLinks", "*"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
            // The owner's mailbox row is reached by joining the link's LINK_ID to
            // RMPO365Mailboxes.MAILBOX_ID, with OWNER as the link type.
            Join join = new Join("RMPO365GroupLinks", "RMPO365Mailboxes", new String[]{"LINK_ID"}, new String[]{"MAILBOX_ID"}, 2);
            mailboxQuery.addJoin(join);
            
            Criteria mailboxIdCriteria = new Criteria(Column.getColumn("RMPO365GroupLinks", "MAILBOX_ID"),mailboxId, 0);
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365GroupLinks", "LINK_TYPE"),O365Constants.GroupLinkType.OWNER.getIdentifier(), 0));
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), new int[]{O365Constants.RecipientType.UserMailbox.ordinal(),
																															O365Constants.RecipientType.SharedMailbox.ordinal(),
																															O365Constants.RecipientType.MailUser.ordinal(),
																															O365Constants.RecipientType.GroupMailbox.ordinal(),
																															O365Constants.RecipientType.User.ordinal()}, 8));
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0));
            
            
            mailboxQuery.setCriteria(mailboxIdCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
            if(dObj.isEmpty()) {
                return "-";
            }
            Row row = dObj.getFirstRow("RMPO365Mailboxes");
            return row.get("PRIMARY_SMTP_ADDRESS").toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        return "-";
    }
        /**
         * Same owner lookup, with an extra condition on PRIMARY_SMTP_ADDRESS built from ownersList
         * with comparator 9. It also returns "-" when no row matches.
         */
        public static String getGroupMailboxOwner(long mailboxId,Collection<String> ownersList){
        try{
            
            SelectQuery mailboxQuery = new SelectQueryImpl(Table.getTable("RMPO365GroupLinks"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365GroupLinks", "*"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"));
            mailboxQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
            Join join = new Join("RMPO365GroupLinks", "RMPO365Mailboxes", new String[]{"LINK_ID"}, new String[]{"MAILBOX_ID"}, 2);
            mailboxQuery.addJoin(join);
            
            Criteria mailboxIdCriteria = new Criteria(Column.getColumn("RMPO365GroupLinks", "MAILBOX_ID"),mailboxId, 0);
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365GroupLinks", "LINK_TYPE"),O365Constants.GroupLinkType.OWNER.getIdentifier(), 0));
																											
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), new int[]{O365Constants.RecipientType.UserMailbox.ordinal(),
																															O365Constants.RecipientType.SharedMailbox.ordinal(),
																															O365Constants.RecipientType.MailUser.ordinal(),
																															O365Constants.RecipientType.GroupMailbox.ordinal(),
																															O365Constants.RecipientType.User.ordinal()}, 8));
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0));
            mailboxIdCriteria = mailboxIdCriteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), ownersList.toArray(), 9));
            
            
            mailboxQuery.setCriteria(mailboxIdCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
            if(dObj.isEmpty()) {
                return "-";
            }
            Row row = dObj.getFirstRow("RMPO365Mailboxes");
            return row.get("PRIMARY_SMTP_ADDRESS").toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        return "-";
	}
	
	/**
	 * Builds the activity condition shared by the licensing queries. A backup object matches when
	 * its LAST_RUN_TIME compares with comparator 5 against the cutoff, or when its scheduled task
	 * has ADMIN_STATUS 3 and the object is not deleted. The cutoff is the current time minus 31
	 * calendar days, in epoch milliseconds, so a call on March 31 gives February 28 at the same
	 * time of day.
	 */
	public static Criteria getMailboxInactiveCriteria() {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add moves across month and year boundaries, so the cutoff is always 31 whole
		// days back from now.
		calendar.add(Calendar.DATE, -31);

		Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects","LAST_RUN_TIME"),calendar.getTimeInMillis(), 5);
		criteria = criteria.or(new Criteria(Column.getColumn("SCHEDULED_TASK", "ADMIN_STATUS"),3, 0).and(new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, 0)));
		return criteria;
	}
}
