/*
 * Reports failed log imports to a user as one critical notification that names the affected files.
 * isNotificationAvailable extends the default import select query with a join to the audit table.
 * It compares each AUDIT_ID with the highest AUDIT_ID per source from a grouped subquery and adds
 * criteria on STATUS, IMPORT_STATUS and CONFIG_SOURCE. Users without full data access are further
 * limited to their allowed devices. Matching file names are cleaned and joined into the message
 * under key "0". With no match, or on demo and admin servers, key "0" is replaced by a disabled
 * entry.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class ImportDownStatusNotifier extends ELANotifier {

	private static final String IMPORT_STATUS = "0";
	private static String notificationName = "IMPORT_STATUS_NOTIFIER";
	
	
	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception {
		Boolean isNotificationAvailable = false;
		if(!"true".equals(System.getProperty("demo")) && !"true".equals(System.getProperty("isAdminServer"))) {
		
		JSONObject obj = new JSONObject();
		
		SelectQuery selectQuery = ImportUtils.getDefaultImportSelectQuery();
		
		// The join links configurations to audit rows by SOURCE_ID. Columns from both tables are
		// selected so that the audit rows can be read from the result.
		selectQuery.addJoin(new Join("ELAImportLogConfigurations", "ELAImportLogAudit", new String[] { "SOURCE_ID" }, new String[] { "SOURCE_ID" }, 2));    	
		selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAImportLogConfigurations", "*"));
		
		// The subquery yields the highest AUDIT_ID for each SOURCE_ID.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ELAImportLogAudit"));
		Column col = Column.getColumn("ELAImportLogAudit", "AUDIT_ID").maximum();
		subQuery.addSelectColumn(col);
		GroupByColumn groupByColumn = new GroupByColumn(Column.getColumn("ELAImportLogAudit", "SOURCE_ID"), true);
		ArrayList<GroupByColumn> groupByColumns = new ArrayList<>();
		groupByColumns.add(groupByColumn);
		subQuery.setGroupByClause(new GroupByClause(groupByColumns));
		DerivedColumn column=  new DerivedColumn("DERIVED_MAX_AUDIT_COLUMN",subQuery);
		
		// AUDIT_ID is aliased AUDIT_ID_PK and compared with the derived subquery column.
		Criteria criteria2 = new Criteria(Column.getColumn("ELAImportLogAudit", "AUDIT_ID", "AUDIT_ID_PK") ,column ,8);
		
		Criteria criteria1 = new Criteria(Column.getColumn("ELAImportLogAudit", "STATUS"), Long.valueOf(12197L), 0);
		
		Criteria criteria3 = new Criteria(Column.getColumn("ELAImportLogConfigurations", "IMPORT_STATUS"), Long.valueOf(12193L), 1);
		
		Criteria meappcriteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "CONFIG_SOURCE"), "ME_APPS_IMPORT", 1);

		
		// All four criteria must hold together.
		Criteria criteria = criteria1.and(criteria2).and(criteria3).and(meappcriteria);

		
		UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId, null);
		// Users with full data access see imports from every source. Everyone else has criteria4
		// added.
		if(!userAccessResource.checkItHasFullDataAccess()){
			
			Set<Long> allowedDevices = userAccessResource.getAllAllowedDevices(); 
	    	// Uses the same operator code as the AUDIT_ID comparison, with the allowed device ids
	    	// as an array. The criterion is added even when the set is empty.
	    	Criteria criteria4 = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "ATTACHED_DEVICE_ID") ,allowedDevices.toArray() ,8); // attached device under elasource configurations table
	    	criteria = criteria.and(criteria4);
		}	    
	    
		selectQuery.setCriteria(criteria);
		
		
		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

		String fileNames = null;
		if(!dataObject.isEmpty())
		{
			Iterator<?> importLogAuditIterator = dataObject.getRows("ELAImportLogAudit");
			
			while (importLogAuditIterator.hasNext()) {
						// Any returned audit row counts. fileNames is non-null after the first
						// row, so the message is built whenever at least one row exists.
						isNotificationAvailable = true;
						Row r = (Row) importLogAuditIterator.next();
						String file = ((String)r.get("FILE_NAME"));
						// Strips runs of lowercase hex shaped like a UUID (8-4-4-4-12 digits) from
						// the stored name.
						file = file.replaceAll("([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8})","");
						// Then strips an IMP_<digits>_ prefix, so IMP_42_app.log becomes app.log.
						file = file.replaceAll("(IMP_[0-9]{1,10}_)", "");
						// Each name is added to the front, so rows A then B give "B, A".
						fileNames = fileNames == null ? file : file + ", " + fileNames;
				
			}
			
			if(fileNames!=null)
			{	
				obj.put("ICON", NotificationConstants.Icon.CRITICAL);
				// The translated prefix is joined directly to the list of names.
				obj.put("MESSAGE", ProductBundle.getInstance().getString("ela.notification_center.import_failed") + fileNames);
				obj.put("ACTION_TEXT", "ela.notification_center.check_now");
				obj.put("ACTION", "importLogFailed");
				obj.put("NOTIFICATION_NAME", notificationName);
				obj.put("NOTIFICATION_ID", Integer.parseInt(IMPORT_STATUS));
				obj.put("IS_DISMISSABLE", true);
				obj.put("IS_ENABLED", true);
				obj.put("IS_CRITICAL", true);
				isNotificationAvailable = true;
				notifications.put("0", obj);
			}
			
		}
		
		// Reached when no rows were returned. Key "0" is replaced with a disabled entry.
		if(!isNotificationAvailable)
		{
			notifications.put("0", new JSONObject().put("IS_ENABLED", false));
		}
		}
		else
		{
			notifications.put("0", new JSONObject().put("IS_ENABLED", false));
			
		}
	
		return isNotificationAvailable;
	}
	

}
