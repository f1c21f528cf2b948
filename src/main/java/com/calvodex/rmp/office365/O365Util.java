/*
 * Static helpers for a backup add-on. They look up service endpoints, falling back to stored
 * defaults; build localized step text from JSON message keys; count and check licenses against the
 * add-on license; query mailboxes, tenants and delegated virtual tenants; stream CSV files; and
 * check an app registration against the msGraph API. Many methods build SelectQuery or UpdateQuery
 * objects and run them either through the persistence layer from CommonUtil or through
 * RelationalAPI with an explicit Connection and DataSet, which are closed in finally blocks. The
 * license methods first call getAddonLicenseType: mailbox-based licenses count and release per
 * mailbox, otherwise per tenant schedule. Errors are mostly logged and turned into a default
 * return value such as an empty string, an empty JSON value, null or false.
 */
package com.calvodex.rmp.office365;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.office365.backup.O365BackupScheduler;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.configuration.modernauth.Environment;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;
import com.calvodex.rmp.office365.configuration.modernauth.token.TokenVendor;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so callers share no state through this class; the only
 * shared state is in the database tables the queries read and write.
 */
public class O365Util {
	
	/**
	 * Reads PS_END_POINT from the account's endpoint row. Any exception while reading is logged;
	 * then a row holding both default endpoints for azureEnvironment is inserted and the default
	 * PS endpoint from O365Constants is returned. azureEnvironment must be non-null whenever the
	 * fallback runs, because it is unboxed into the int parameter of addConnectionUriToTable.
	 */
	public static String getPSEndPoint(Long o365AccountID, Integer azureEnvironment){
		String endPointUri = "";
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365EndPointUriDetails"));
			query.addSelectColumn(Column.getColumn("RMPO365EndPointUriDetails", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365EndPointUriDetails", "O365_ACCOUNT_ID"), o365AccountID, QueryConstants.EQUAL));
			// Only the first matching row is read, so any further rows for the same account have
			// no effect.
			endPointUri = CommonUtil.getPersistence().get(query).getFirstRow("RMPO365EndPointUriDetails").get("PS_END_POINT").toString();
		} catch(Exception e) {
			LogWriter.office365.severe("Exception in O365Util.getPSEndPoint(): "+e);
			// The insert comes before the default is returned, so on the next call the lookup
			// normally finds the row and skips this branch.
			addConnectionUriToTable(o365AccountID, azureEnvironment);
			endPointUri = O365Constants.getPSEndPoint(azureEnvironment);
		}
		return endPointUri;
	}

	/**
	 * Same lookup and fallback as getPSEndPoint, but reads EWS_END_POINT. Either fallback inserts
	 * a full row holding both defaults, so whichever runs first seeds the row the other one later
	 * reads.
	 */
	public static String getEWSEndPoint(Long o365AccountID, Integer azureEnvironment){
		String endPointUri = "";
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365EndPointUriDetails"));
			query.addSelectColumn(Column.getColumn("RMPO365EndPointUriDetails", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365EndPointUriDetails", "O365_ACCOUNT_ID"), o365AccountID, QueryConstants.EQUAL));
			endPointUri = CommonUtil.getPersistence().get(query).getFirstRow("RMPO365EndPointUriDetails").get("EWS_END_POINT").toString();
		} catch(Exception e) {
			LogWriter.office365.severe("Exception in O365Util.getEWSEndPoint(): "+e);
			addConnectionUriToTable(o365AccountID,azureEnvironment);
			endPointUri = O365Constants.getEwsEndPoint(azureEnvironment);
		}
		return endPointUri;
	}
	
	/**
	 * Stores one row with the PS and EWS defaults for azureEnvironment. Any failure of the insert
	 * is logged with its stack trace and swallowed, so the calling getter still returns its
	 * default endpoint.
	 */
	public static void addConnectionUriToTable(Long o365AccountID, int azureEnvironment){
		try{
			String psEndPointUri = O365Constants.getPSEndPoint(azureEnvironment);
			String ewsEndPointUri = O365Constants.getEwsEndPoint(azureEnvironment);
			DataObject dObj = new WritableDataObject();
			Row row = new Row("RMPO365EndPointUriDetails");
	        
			row.set("O365_ACCOUNT_ID", o365AccountID);
			row.set("PS_END_POINT", psEndPointUri);
			row.set("EWS_END_POINT", ewsEndPointUri);
	        dObj.addRow(row);
	        CommonUtil.getPersistence().add(dObj);
		}
		catch(Exception e){
			LogWriter.office365.severe("Exception in O365Util.addConnectionUriToTable(): "+LogWriter.getStackTrace(e));
		}
	}
	
    /**
     * Turns stored step details into display text. Text that parses as a JSON array goes through
     * parseJSONToString, and anything else is shown as it stands. Status 3 appends the localized
     * interrupted message. Example: "Copying" with status 3 fails to parse and becomes "Copying. "
     * followed by that message. A null stepDetails with a null status fails to parse and gives "".
     */
    public static String getStep(String stepDetails, Integer status)
    {
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            // status is tested against null before the comparison with 3, so a null Integer is
            // never unboxed.
            return parseJSONToString(new JSONArray(stepDetails))+ (status != null && status == 3 ? ". "+resBundle.handleGetObject("rmp.mail.common.operation_interrupted").toString() : "");
        } catch (Exception ex) {
        	// The trim removes the trailing space left when there is text but no interrupted
        	// suffix: "Done" with status 1 becomes "Done. ", which is trimmed to "Done.".
        	return ((!(stepDetails == null || stepDetails.equalsIgnoreCase(""))? stepDetails+". ":"") + (status != null && status == 3 ? resBundle.handleGetObject("rmp.mail.common.operation_interrupted").toString() : "")).trim();
        }
    }
    
    /**
     * Element 0 is a resource-bundle key and the other elements are its arguments, each resolved
     * to localized text first. An argument containing spaces is split, and each word is looked up
     * and the results joined with no separator. A nested JSONArray is formatted recursively, and
     * any other value is looked up as one key. Example: ["k", "a b", ["m"]] becomes the message
     * for k with the arguments text(a)+text(b) and text(m).
     */
    public static String parseJSONToString(JSONArray array) {
        try {
            int arrayLength = array.length();
            // An empty array yields an empty string instead of an error.
            if (arrayLength <= 0) return "";
            String key = array.getString(0);
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
            // A lone key has no arguments, so its plain localized text is returned.
            if (arrayLength == 1) return resBundle.handleGetObject(key).toString();
            String[] values = new String[arrayLength - 1];
            for (int i=1; i<arrayLength; ++i) {
                 // The split is on a single space, so a multi-word argument is treated as several
                 // keys whose texts are concatenated.
                 String[] subValues = array.get(i).toString().split(" ");
                if (subValues.length > 1){
                	String val = "";
                	for (int itr=0;itr<subValues.length;itr++)
                		val = val+resBundle.handleGetObject(subValues[itr]).toString();
                	values[i - 1] = val;
                }else{
                	if (array.get(i) instanceof JSONArray) {
                		values[i - 1] = parseJSONToString(array.getJSONArray(i));
	            	}
	            	else {
	                	values[i - 1] = resBundle.handleGetObject(array.get(i).toString()).toString();
	            	}
                }
                
            }
            // The resolved argument texts go, in array order, to the bundle's two-argument
            // handleGetObject together with the key.
            return resBundle.handleGetObject(key,values);
        }
        catch (Exception ex) {
        	// Any failure while reading the array or resolving a key is logged, and the method
        	// then falls through to return an empty string.
        	LogWriter.office365.severe("Exception in O365Util.parseJSONToString(): "+LogWriter.getStackTrace(ex));
        }
        return "";
    }

	/**
	 * Enforces a tenant count. Accounts whose EXCHANGE_TYPE is 1 are walked in the order given by
	 * the ascending O365_ACCOUNT_ID sort: the first licenseCount of them are left alone and each
	 * later one is disabled. Every account with EXCHANGE_TYPE 2 is disabled regardless of the
	 * count. Example: licenseCount 2 with type-1 accounts 5, 7 and 9 disables 9.
	 */
	public static void disableTenantsForOMPLicense(long licenseCount) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), true));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			// getRows applies the EXCHANGE_TYPE criteria in memory to the fetched DataObject; the
			// query itself is not filtered.
			Iterator rows = dataObject.getRows("RMPO365AccountConfiguration", new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 1, QueryConstants.EQUAL));
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// The post-decrement tests the old value, so exactly licenseCount rows are
				// skipped; with 0 or a negative count none are skipped.
				if (licenseCount-- > 0) { continue; }
				TenantConfigurationServer.enableDisableAccount((Long) row.get("O365_ACCOUNT_ID"), false, true);
			}
			Iterator onPremRows = dataObject.getRows("RMPO365AccountConfiguration", new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 2, QueryConstants.EQUAL));
			while (onPremRows.hasNext()) {
				Row row = (Row) onPremRows.next();
				TenantConfigurationServer.enableDisableAccount((Long) row.get("O365_ACCOUNT_ID"), false, true);
			}
		} catch (DataAccessException e) {
			LogWriter.general.severe("Exception in disableTenantsForOMPLicense - > "+ LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Returns false as soon as any tenant detail object for accId carries the
	 * AAD_APP_UPDATE_CONSENT key, and true otherwise. If loading the details throws, the error is
	 * printed and logged and true is returned.
	 */
	public static boolean isAppPermissionUpdated(long accId) {
		try {
			JSONArray tenantsList = TenantConfigUtil.getTenantsDetails(accId, false, false);
			for (int i = 0; i < tenantsList.length(); i++) {
				JSONObject tenantDetails = tenantsList.getJSONObject(i);
				if (tenantDetails.has("AAD_APP_UPDATE_CONSENT")) {
					return false;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			LogWriter.general.info("ProductNotifierUtil.getBackupDetails(): " + exception);
		}
		return true;
	}

	/**
	 * Streams a bundled sample CSV chosen by the module request parameter: "o365" and "sharepoint"
	 * each map to a fixed file name under resources/sample_csv, and no file name is appended for
	 * any other value. A null module makes the String switch throw NullPointerException.
	 */
	public static void downloadSampleFile(HttpServletRequest request, HttpServletResponse resp) throws Exception {

		String module = request.getParameter("module");

		String filePath = RmpPaths.RMP_ROOT_DIR + File.separator + "resources" + File.separator + "sample_csv" + File.separator;

		switch (module) {
		case "o365":
			filePath = filePath + "sampleO365MailboxSelection.csv";
			break;
		case "sharepoint":
			filePath = filePath + "sampleSiteSelection.csv";
			break;
		default:
			break;
		}

		File file = new File(filePath);
		String encodedFilename;
		if (file.exists())
		{
			try{
				// URLEncoder uses form encoding, which turns spaces into '+'. Replacing '+' with
				// %20 gives percent-encoded spaces. If encoding fails, the raw file name is used.
				encodedFilename = URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
			} catch (Exception e) {
				encodedFilename = file.getName();
			}

			// Only a "csv" extension sets the content type and the attachment header; with any
			// other extension the bytes are still copied but no headers are set by this method.
			switch (filePath.substring(filePath.lastIndexOf('.')+1))
			{
			case "csv":
				resp.setContentType("application/msexcel-comma");
				resp.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename+ "\"");
				break;
			}
			
			// Files.copy writes the whole file to the response output stream and does not close
			// it.
			Files.copy(Paths.get(filePath), resp.getOutputStream());
		}
		else{
			// When the file is absent, nothing has been written to the response yet, and the
			// caller gets a plain Exception.
			throw new Exception("File Not Found");
		}
	}
	
	/**
	 * Writes all headers on one line, then one line per data row, each ended by "\n". No
	 * separators or quoting are added between values, so each header and cell string must already
	 * carry its own commas. Headers use the platform default charset and data values use
	 * ISO-8859-1, where characters outside Latin-1 become '?'.
	 */
	public static void downloadCSV(ArrayList<String> headers, ArrayList<ArrayList<String>> data, OutputStream outputStream) throws IOException{
		for(String header : headers){
			outputStream.write(header.getBytes());
		}
		outputStream.write("\n".getBytes());
		for(ArrayList<String> dataItem :  data){
			for(String dataValue : dataItem) {
				outputStream.write(dataValue.getBytes(Charset.forName("ISO-8859-1")));
			}
			outputStream.write("\n".getBytes());
		}
		outputStream.flush();
		// The stream is flushed and closed here, so the caller cannot write to it after this
		// returns.
		outputStream.close();
	}

	/**
	 * Reads the add-on limit from the license. The COMPONENT_DETAILS entry O365BackupAddon holds a
	 * JSON string, and its NumberOfTenants, or else NumberOfMailboxes, gives the count.
	 * "unlimited" in any case maps to -1. With no add-on entry or neither key, the default of 10
	 * stays. A JSONException keeps whatever value was set before it: for example, a non-numeric
	 * count other than "unlimited" makes getLong throw and leaves 10.
	 */
	public static Long getTotalLicenseCount() {
		JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		JSONObject componentDetails = null;
		Long result = 10L;
		try {
			componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
			if(componentDetails.has("O365BackupAddon")) {
				JSONObject addonMailboxes = new JSONObject(componentDetails.getString("O365BackupAddon"));
				if(addonMailboxes.has("NumberOfTenants")) {
					// NumberOfTenants wins when both keys are present, which agrees with
					// getAddonLicenseType reporting TENANT_BASED in that case.
					result = addonMailboxes.get("NumberOfTenants").toString().equalsIgnoreCase("unlimited") ? -1L : addonMailboxes.getLong("NumberOfTenants");
				}
				else if(addonMailboxes.has("NumberOfMailboxes")) {
					result = addonMailboxes.get("NumberOfMailboxes").toString().equalsIgnoreCase("unlimited") ? -1L : addonMailboxes.getLong("NumberOfMailboxes");
				}
			}
		}
		catch (JSONException e) {
			LogWriter.office365.severe("Exception in getTotalLicenseCount - > "+ LogWriter.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Mailbox-based licenses are counted by getUsedLicenseCountForMbxsBased. Otherwise the used
	 * count is the number of distinct O365_ACCOUNT_ID values among RMPO365BackupSchedule rows with
	 * IS_DELETED false, that is, tenants holding at least one schedule that is not deleted.
	 */
	public static Long getUsedLicenseCount() throws SQLException {
		// getAddonLicenseType returns a Long, and equals compares the numeric values, which == on
		// two Long objects does not reliably do.
		if (getAddonLicenseType().equals(O365Constants.MBXS_BASED))
			return getUsedLicenseCountForMbxsBased();
		Connection connection = null;
		DataSet dataSet = null;
		Long licensedCount = 0L;
		try {
			connection =  RelationalAPI.getInstance().getConnection();
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("RMPO365BackupSchedule"));
			Criteria isDeletedCriteria = new Criteria(
					Column.getColumn("RMPO365BackupSchedule", "IS_DELETED"),
					false,
					QueryConstants.EQUAL);

			selectQuery.setCriteria(isDeletedCriteria);
			selectQuery.addSelectColumn(Column
					.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID").distinct().count());

			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			// The aggregate query yields a single row. The loop keeps the last value read, and 0
			// remains if no row comes back.
			while (dataSet.next()) {
				licensedCount = dataSet.getAsLong(1);
			}
		} catch (SQLException | QueryConstructionException ex) {
			LogWriter.office365.severe("Exception in getUsedLicenseCount : "+ LogWriter.getStackTrace(ex));
			return licensedCount;
		} finally {
			if (dataSet != null && !dataSet.isClosed()) {
				dataSet.close();
				connection.close();
			}
		}
		return licensedCount;
	}
	
	/**
	 * Counts distinct MAILBOX_ID values in RMPO365BackupObjects joined to RMPO365Mailboxes. Only
	 * user mailboxes are kept, and neither the backup-object row nor the mailbox row may be marked
	 * deleted. A mailbox held by several backup objects counts once.
	 */
	public static Long getUsedLicenseCountForMbxsBased () throws SQLException {
		Connection connection = null;
		DataSet dataSet = null;
		Long licensedCount = 0L;
		try {
			connection =  RelationalAPI.getInstance().getConnection();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
			
			Criteria cri = new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"),Column.getColumn("RMPO365Mailboxes","MAILBOX_ID"),QueryConstants.EQUAL);
			Join join = new Join("RMPO365BackupObjects", "RMPO365Mailboxes",cri,Join.INNER_JOIN);
			selectQuery.addJoin(join);
			// MAILBOX_TYPE is compared with the enum ordinal, so reordering the RecipientType
			// constants would change which rows match.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.UserMailbox.ordinal(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, QueryConstants.EQUAL));

			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID").distinct().count());

			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				licensedCount = dataSet.getAsLong(1);
			}
		} catch (SQLException | QueryConstructionException ex) {
			LogWriter.office365.severe("Exception in getUsedLicenseCount : "+ LogWriter.getStackTrace(ex));
			return licensedCount;
		} finally {
			if (dataSet != null && !dataSet.isClosed()) {
				dataSet.close();
				connection.close();
			}
		}
		return licensedCount;
	}
	
	private static void updateLicense(Long licenseCount) throws SQLException{
		Long.valueOf(getUsedLicenseCount()+licenseCount);
	}
	

	/**
	 * Collects mailbox GUIDs for the users of one virtual tenant. It first reads the primary GUID
	 * of each mailbox whose EXT_OBJECT_ID matches a user OBJECT_ID listed for vTenantId in
	 * o365vtenantsusers, then the ARCHIVE_GUID of their archive mailboxes, other than the
	 * emptyGuid constant. Both go into one flat array, primaries first, and duplicates are not
	 * removed. On any failure it logs and returns what was collected so far.
	 */
	public static JSONArray getDelegatedMailboxes(long vTenantId) {
		JSONArray result = new JSONArray();
		String emptyGuid = "00000000-0000-0000-0000-000000000000";
		try {
        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("o365mailboxes"));

        	Criteria joinCriteria = new Criteria(Column.getColumn("o365mailboxes", "EXT_OBJECT_ID"),Column.getColumn("o365vtenantsusers", "OBJECT_ID"),QueryConstants.EQUAL);
        	Join join = new Join("o365mailboxes", "o365vtenantsusers", joinCriteria, Join.INNER_JOIN);
        	Criteria vTenantCriteria = new Criteria(Column.getColumn("o365vtenantsusers", "VIRTUAL_TENANT_ID"),vTenantId,QueryConstants.EQUAL);
        	selectQuery.addJoin(join);
        	selectQuery.setCriteria(vTenantCriteria);

        	selectQuery.addSelectColumn(Column.getColumn("o365mailboxes", "OBJECT_ID"));
        	selectQuery.addSelectColumn(Column.getColumn("o365mailboxes", "GUID"));

        	DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

        	Iterator rows = dataObject.getRows("o365mailboxes");
        	while(rows.hasNext()) {
			// Collect the mailbox GUIDs
				Row row = (Row) rows.next();
				result.put(row.get("GUID").toString());
        	}

        	// The archive query repeats the user join, going from archive to mailbox to
        	// virtual-tenant user, so the same vTenantCriteria can filter it.
        	SelectQuery archiveQuery = new SelectQueryImpl(Table.getTable("o365archivemailboxes"));

        	Criteria objectIdJoinCrit = new Criteria(Column.getColumn("o365archivemailboxes", "OBJECT_ID"),Column.getColumn("o365mailboxes", "OBJECT_ID"),QueryConstants.EQUAL);
        	Criteria extObjectIdJoinCrit = new Criteria(Column.getColumn("o365mailboxes", "EXT_OBJECT_ID"),Column.getColumn("o365vtenantsusers", "OBJECT_ID"),QueryConstants.EQUAL);
        	Join objectIdJoin = new Join("o365archivemailboxes", "o365mailboxes", objectIdJoinCrit, Join.INNER_JOIN);
        	Join extObjectIdJoin = new Join("o365mailboxes", "o365vtenantsusers", extObjectIdJoinCrit, Join.INNER_JOIN);
        	archiveQuery.addJoin(objectIdJoin);
        	archiveQuery.addJoin(extObjectIdJoin);

        	archiveQuery.addSelectColumn(Column.getColumn("o365archivemailboxes", "OBJECT_ID"));
        	archiveQuery.addSelectColumn(Column.getColumn("o365archivemailboxes", "ARCHIVE_GUID"));

        	Criteria guidCriteria = new Criteria(Column.getColumn("o365archivemailboxes", "ARCHIVE_GUID"), emptyGuid, QueryConstants.NOT_EQUAL);
        	// The tenant filter and the emptyGuid filter are applied together in SQL, so excluded
        	// archives never reach the loop below.
        	archiveQuery.setCriteria(vTenantCriteria.and(guidCriteria));

        	dataObject = CommonUtil.getPersistenceLite().get(archiveQuery);

			/* Parse list of archive objects and get the archive guid from the object.
			   Entries with the all-zero guid are filtered out by the query.*/
			rows = dataObject.getRows("o365archivemailboxes");
			while(rows.hasNext()) {
				Row row = (Row) rows.next();
				result.put(row.get("ARCHIVE_GUID").toString());
        	}

		} catch (Exception e) {
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
		}
		return result;

	}

	/**
	 * Overload keyed by domain ids. It fetches the mailboxes in any of the given O365_DOMAIN_ID
	 * values together with their archive rows, and returns the primary GUIDs followed by the
	 * archive GUIDs other than emptyGuid. Because the join is inner, a mailbox with no
	 * o365archivemailboxes row is absent from the result. Failures are logged, and what was
	 * collected so far is returned.
	 */
	public static JSONArray getDelegatedMailboxes(JSONArray domainIds) {
		JSONArray result = new JSONArray();
        String emptyGuid = "00000000-0000-0000-0000-000000000000";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("o365mailboxes"));

            Criteria joinCriteria = new Criteria(Column.getColumn("o365mailboxes", "OBJECT_ID"),Column.getColumn("o365archivemailboxes", "OBJECT_ID"),QueryConstants.EQUAL);
            Join join = new Join("o365mailboxes", "o365archivemailboxes", joinCriteria, Join.INNER_JOIN);
            selectQuery.addJoin(join);

            Criteria domainCriteria =  new Criteria(Column.getColumn("o365mailboxes", "O365_DOMAIN_ID"),JSONArrayUtil.toLongArray(domainIds), QueryConstants.IN);
            selectQuery.setCriteria(domainCriteria);

            selectQuery.addSelectColumn(Column.getColumn("o365mailboxes", "OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("o365archivemailboxes", "OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("o365mailboxes", "GUID"));
            selectQuery.addSelectColumn(Column.getColumn("o365archivemailboxes", "ARCHIVE_GUID"));

            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

            Iterator rows = dataObject.getRows("o365mailboxes");
			/* Parse list of mailbox objects and get the mailbox guid from the
			   objects.*/
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                result.put(row.get("GUID").toString());
            }

            // The emptyGuid filter runs in memory on the archive rows only, so a mailbox's primary
            // GUID is kept even when its archive GUID is filtered out.
            rows= dataObject.getRows("o365archivemailboxes", new Criteria(Column.getColumn("o365archivemailboxes", "ARCHIVE_GUID"), emptyGuid, QueryConstants.NOT_EQUAL ));

            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                result.put(row.get("ARCHIVE_GUID").toString());
            }
        }
        catch(Exception ex)
        {
			LogWriter.office365.severe("Exception in getAllMailboxesForDomainIds -> "+ LogWriter.getStackTrace(ex));
        }
		return result;
	}

	/**
	 * Checks whether the selected mailboxes fit in the remaining license. It returns true when
	 * none of them is unlicensed, throws when the unlicensed ones exceed total minus used, and
	 * otherwise calls updateLicense and returns false. Example: total 10, used 8 and 3 unlicensed
	 * gives 3 > 2, so it throws; with 2 unlicensed it returns false. If the state lookup failed
	 * and left out UNLICENSED, getLong throws.
	 */
	public static Boolean addLicenseForSchedule(JSONArray mailboxIds) throws Exception {
		JSONObject licenseState = getLicenseStateForMailboxes(mailboxIds);
		Long totalLicenseCount = getTotalLicenseCount();
		Long usedLicenseCount = getUsedLicenseCount();
		Long unManagedMailboxesCount = licenseState.getLong("UNLICENSED");
		// The Long is unboxed for the numeric comparison with 0.
		if (unManagedMailboxesCount == 0){
			return true;
		}
		if(unManagedMailboxesCount > totalLicenseCount - usedLicenseCount) {
			throw new Exception("License count Exceeded");
		}
		else {
			updateLicense(unManagedMailboxesCount);
		}
		return false;
	}

	/**
	 * Counts how many of the given mailbox ids already appear in a backup object that is not
	 * deleted, under a schedule that is not deleted. LICENSED is that distinct count, and
	 * UNLICENSED is the input length minus it. Example: 5 ids with 3 found gives LICENSED 3 and
	 * UNLICENSED 2; [1,1] with 1 found gives 1 and 1, since duplicates count in the length but
	 * once in the count. On an error the stack trace is printed and neither key is set.
	 */
	private static JSONObject getLicenseStateForMailboxes(JSONArray mailboxIds) throws SQLException {
		JSONObject result = new JSONObject();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			connection =  RelationalAPI.getInstance().getConnection();
			Long[] mailboxIdArray = JSONArrayUtil.toLongArray(mailboxIds);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
	            Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, QueryConstants.EQUAL);
	            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"),mailboxIdArray, QueryConstants.IN));
	            Criteria joinCriteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"),Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"),QueryConstants.EQUAL);
	            Join join = new Join("RMPO365BackupObjects", "RMPO365BackupSchedule", joinCriteria, Join.INNER_JOIN);
	            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "IS_DELETED"), false, QueryConstants.EQUAL));
	            selectQuery.addJoin(join);
	            selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID").distinct().count());
	            selectQuery.setCriteria(criteria);
	            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			Integer used = 0;
			while (dataSet.next()) {
				used = dataSet.getAsLong(1).intValue();
			}
			result.put("LICENSED",used);
			result.put("UNLICENSED",mailboxIds.length()-used);
		} catch (JSONException | SQLException | QueryConstructionException ex) {
			ex.printStackTrace();
		} finally {
			if (dataSet != null && !dataSet.isClosed()) {
				dataSet.close();
				connection.close();
			}
		}
		return result;
	}

	/**
	 * Returns, in their original order, the entries of oldMailboxes that do not occur in
	 * newMailboxes. A HashSet of the new ids gives constant-time membership checks. Duplicates in
	 * oldMailboxes are kept: old [1,1,3] with new [3] gives [1,1].
	 */
	static ArrayList findMissing(Long[] oldMailboxes, Long[] newMailboxes) {
		ArrayList result = new ArrayList();
	    HashSet<Long> hashSet = new HashSet<Long>();
	    for(int i=0;i<newMailboxes.length;i++)
	    	hashSet.add(newMailboxes[i]);
	    for(int i=0;i<oldMailboxes.length;i++) {
	        if(!hashSet.contains(oldMailboxes[i]))
	            result.add(oldMailboxes[i]);
	    }
	    return result;
	  }

	/**
	 * Decides whether an edited schedule fits the license. The unlicensed count of newMailboxes is
	 * compared with the total minus the used count and minus deSelectedCountWithNoOccurrence.
	 * isSuccess is true when nothing unlicensed is selected or the count fits; otherwise it is
	 * false and errorMsg is set. Example: total 10, used 7, counter 0 and 4 new gives 4 > 3, so
	 * the result is false.
	 */
	public static JSONObject checkLicenseForUpdateSchedule(JSONObject mailboxParams) throws SQLException, JSONException {
		JSONObject result = new JSONObject();
		Long usedLicenseCount = getUsedLicenseCount();
		Long totalLicenseCount = getTotalLicenseCount();
		Long availableLicenseCount = totalLicenseCount-usedLicenseCount;
		// getJSONArray throws JSONException, which this method declares, when oldMailboxes or
		// newMailboxes is missing.
		JSONArray oldMailboxes = mailboxParams.getJSONArray("oldMailboxes");
		JSONArray newMailboxes = mailboxParams.getJSONArray("newMailboxes");
		JSONObject licenseState = getLicenseStateForMailboxes(newMailboxes);
		Long selectedCountNotInTable = licenseState.getLong("UNLICENSED");
		ArrayList deSelected = findMissing(JSONArrayUtil.toLongArray(oldMailboxes), JSONArrayUtil.toLongArray(newMailboxes));
		// Count the de-selected mailboxes that are not already licensed
		Long deSelectedCountWithNoOccurrence = 0L;
		for (int i=0;i<deSelected.size();i++) {
			if(!isAlreadyLicensed(deSelected.indexOf(i)))
				deSelectedCountWithNoOccurrence++;
		}
		// When nothing unlicensed is selected the edit succeeds whatever the current usage.
		if(selectedCountNotInTable == 0){
			result.put("isSuccess",true);
			return result;
		}
		if(selectedCountNotInTable > (totalLicenseCount - (usedLicenseCount+deSelectedCountWithNoOccurrence))){
			result.put("isSuccess", false);
			result.put("errorMsg", "License limit exceeded");
		}
		else {
			result.put("isSuccess",true);
		}
		return result;
	}

	/**
	 * Returns true only when the distinct MAILBOX_ID count over RMPO365BackupObjects rows that are
	 * not deleted comes out as exactly 1. A count of 0, any larger count, or a query failure that
	 * leaves the count at 0 all give false.
	 */
	private static boolean isAlreadyLicensed(long mailboxId) throws SQLException {
		Connection connection = null;
		DataSet dataSet = null;
		Long licensedCount = 0L;
		try {
			connection =  RelationalAPI.getInstance().getConnection();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false, QueryConstants.EQUAL);
			selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID").distinct().count());
			selectQuery.setCriteria(criteria);
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				licensedCount = dataSet.getAsLong(1);
			}
		} catch (SQLException | QueryConstructionException ex) {
			LogWriter.office365.severe("Exception in isAlreadyLicensed : "+ LogWriter.getStackTrace(ex));
		} finally {
			if (dataSet != null && !dataSet.isClosed()) {
				dataSet.close();
				connection.close();
			}
		}
		if(licensedCount == 1)
			return true;
		return false;
	}

	/**
	 * Gathers the used and total counts, the license type code from LicenseManager and the add-on
	 * type into one object. A total of -1 stands for unlimited.
	 */
	public static JSONObject getLicenseDetails() throws SQLException, JSONException {
		JSONObject result = new JSONObject();
		result.put("USED_LICENSE_COUNT",getUsedLicenseCount());
		result.put("TOTAL_LICENSE_COUNT",getTotalLicenseCount());
		result.put("LICENSE_TYPE",LicenseManager.getLicenseDetails().get("LICENSE_TYPE_CODE"));
		result.put("OMP_LICENSE_TYPE", getAddonLicenseType());
		return result;
	}


	/**
	 * Lists the accounts joined to at least one RMPO365BackupSchedule row that is not deleted,
	 * with O365_ACCOUNT_ID, ACCOUNT_NAME and O365_ACCOUNT for each. On a data or JSON error it
	 * returns null rather than an empty array, so callers must check for null.
	 */
	public static JSONArray getLicensedTenants() {
		JSONArray returnArray = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
			Criteria joinCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), QueryConstants.EQUAL);
			Join join = new Join("RMPO365AccountConfiguration", "RMPO365BackupSchedule", joinCriteria, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "IS_DELETED"), false, QueryConstants.EQUAL);
			selectQuery.setCriteria(isDeletedCriteria);
			selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID").distinct());
			selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "ACCOUNT_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"));
			DataObject tenantData = CommonUtil.getPersistenceLite().get(selectQuery);
			Iterator rows = tenantData.getRows("RMPO365AccountConfiguration");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject result = new JSONObject();
				result.put("O365_ACCOUNT_ID",row.get("O365_ACCOUNT_ID"));
				result.put("ACCOUNT_NAME",row.get("ACCOUNT_NAME"));
				result.put("O365_ACCOUNT",row.get("O365_ACCOUNT"));
				returnArray.put(result);
			}
		} catch (DataAccessException | JSONException e) {
			LogWriter.office365.severe("Exception in getLicensedTenants: "+ LogWriter.getStackTrace(e));
			return null;
		}
		return returnArray;
	}
	/**
	 * Pages through the user mailboxes of one account that sit in a backup object, where neither
	 * the object nor the mailbox is deleted. The mailboxes are filtered by CONTAINS matches on
	 * display name and primary SMTP address, both escaped by mickeyCriteriaEscape, and by
	 * MailboxManagerServer's inactive-mailbox criteria, which is added after the schedule and
	 * SCHEDULED_TASK joins. Grouping by mailbox lists each mailbox once. MAILBOXES holds the page
	 * and COUNT holds the total. A missing parameter or any other error is logged and null is
	 * returned.
	 */
	public static JSONObject getLicensedMailboxes(JSONObject tenantParams) {
		Long o365AccountId = null;
		JSONObject returnObject = new JSONObject();
		JSONArray mailboxes = new JSONArray();
		try {
			
			String displayName = tenantParams.getString("displayName");
			String smtp = tenantParams.getString("smtp");
			o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
			int pageNo = tenantParams.getInt("pageNo");
			int tableLimit = tenantParams.getInt("tableLimit");
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
			Join join = new Join("RMPO365BackupObjects", "RMPO365Mailboxes",new String[] { "MAILBOX_ID" }, new String[] { "MAILBOX_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "IS_DELETED"), false ,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"),false, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), O365BackupUtil.mickeyCriteriaEscape(displayName), QueryConstants.CONTAINS,false));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), O365BackupUtil.mickeyCriteriaEscape(smtp),QueryConstants.CONTAINS,false));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.UserMailbox.ordinal(),QueryConstants.EQUAL));
			
			// mailbox license check
			Criteria cri = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), QueryConstants.EQUAL);
			join = new Join("RMPO365BackupObjects", "RMPO365BackupSchedule", cri, Join.INNER_JOIN);
			query.addJoin(join);
			cri = new Criteria(Column.getColumn("RMPO365BackupSchedule", "SCHEDULE_ID"), Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"),QueryConstants.EQUAL);
			join = new Join("RMPO365BackupSchedule", "SCHEDULED_TASK", cri, Join.LEFT_JOIN);
			query.addJoin(join);
			criteria = criteria.and(MailboxManagerServer.getMailboxInactiveCriteria());
			query.setCriteria(criteria);
			List groupByList = new ArrayList();
			
			groupByList.add(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"));
			groupByList.add(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"));
			groupByList.add(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"));
			groupByList.add(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"));
			groupByList.add(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"));
			GroupByClause groupByClause = new GroupByClause(groupByList);
			query.setGroupByClause(groupByClause);
			// The range start is 1-based: tableLimit 25 with pageNo 0 starts at row 1 and with
			// pageNo 2 at row 51, and each page holds up to tableLimit rows.
			query.setRange(new Range(pageNo * tableLimit + 1, tableLimit));
			query.addSortColumn(new SortColumn("RMPO365Mailboxes","MAILBOX_ID", true));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes","MAILBOX_ID"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes","DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes","PRIMARY_SMTP_ADDRESS"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes","IS_DELETED"));
			
			DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
			Iterator iterator = dataObject.getRows("RMPO365Mailboxes");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				mailboxes.put(row.getAsJSON());
			}
			returnObject.put("MAILBOXES",mailboxes);
			// The same query is re-run with a new Range(1, -1) through getPersistence, and the
			// number of RMPO365Mailboxes rows in that result becomes COUNT.
			query.setRange(new Range(1, -1));
			dataObject = CommonUtil.getPersistence().get(query);
			int totalCount = dataObject.size("RMPO365Mailboxes");
			returnObject.put("COUNT",totalCount);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getting mailboxes for tenantId : "+o365AccountId+" - "+ LogWriter.getStackTrace(ex));
			return null;
		}
		return returnObject;
	}

    /**
     * Releases an add-on license. Mailbox-based licensing passes the request to
     * unManageAddonLicenseForMbxsBased, which uses mailbox_id. Tenant-based licensing marks every
     * RMPO365BackupSchedule row of O365_ACCOUNT_ID as deleted, which removes the account from
     * getUsedLicenseCount and isTenantLicensed. Failures inside the try are reported as the
     * exception message under msg. A JSONException from getAddonLicenseType, which runs before the
     * try, still reaches the caller.
     */
    public static JSONObject unManageAddonLicense(JSONObject params) throws JSONException {
		if (getAddonLicenseType().equals(O365Constants.MBXS_BASED))
			return unManageAddonLicenseForMbxsBased(params);
    	JSONObject retVal = new JSONObject();
    	try{
			Long o365AccountId = params.getLong("O365_ACCOUNT_ID");
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365BackupSchedule");
			Criteria updateCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
			updateQuery.setCriteria(updateCriteria);
			updateQuery.setUpdateColumn("IS_DELETED", true);
			CommonUtil.getPersistence().update(updateQuery);
			retVal.put("msg", "Success");
    	}
		catch(Exception ex){
			LogWriter.office365.severe("Exception in getting unManageAddonLicense"+ LogWriter.getStackTrace(ex));
			retVal.put("msg",ex.getMessage());
		}
    	return retVal;
	}
    
    /**
     * Releases the single mailbox named by mailbox_id by passing a MAILBOX_ID criteria, with true,
     * to MailboxManagerServer.manageMailboxes. msg holds "Success" or the exception message.
     */
    public static JSONObject unManageAddonLicenseForMbxsBased(JSONObject params) throws JSONException {
    	JSONObject retVal = new JSONObject();
    	try{
			Long mailboxId = params.getLong("mailbox_id");
			Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
			
			MailboxManagerServer.manageMailboxes(criteria, true);
			retVal.put("msg", "Success");
    	}
		catch(Exception ex){
			LogWriter.office365.severe("Exception in getting unManageAddonLicense"+ LogWriter.getStackTrace(ex));
			retVal.put("msg",ex.getMessage());
		}
    	return retVal;
	}

	/**
	 * Sets status 4 on the schedule of every RMPO365BackupSchedule row, whether the row is marked
	 * deleted or not. The first SCHEDULE_ID that is null or fails to parse stops the loop and
	 * leaves the remaining schedules unchanged; the error is logged.
	 */
	public static void disableAllBackupSchedules() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "SCHEDULE_ID"));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			Iterator iterator = dataObject.getRows("RMPO365BackupSchedule");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				O365BackupScheduler.setStatus(Long.parseLong(row.get("SCHEDULE_ID").toString()), 4);
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in disableAllBackupSchedules ->" + LogWriter.getStackTrace(e));
		}

	}

	/**
	 * Bulk form of unManageAddonLicenseForMbxsBased: all ids in mailboxIds go into one IN criteria
	 * and a single manageMailboxes call. msg holds "Success" or the exception message.
	 */
	public static JSONObject bulkUnmanageAddonLicense(JSONObject params) throws JSONException {
		JSONObject retVal = new JSONObject();
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), JSONArrayUtil.toLongArray(params.getJSONArray("mailboxIds")), QueryConstants.IN);
			MailboxManagerServer.manageMailboxes(criteria, true);
			retVal.put("msg", "Success");
		}
		catch(Exception ex){
			LogWriter.office365.severe("Exception in bulkManageAddonLicense: "+ LogWriter.getStackTrace(ex));
			retVal.put("msg",ex.getMessage());
		}
		return retVal;
	}

	/**
	 * True when the account has at least one RMPO365BackupSchedule row that is not deleted. Any
	 * failure is logged and reported as false.
	 */
	public static boolean isTenantLicensed(long o365AccountId) throws SQLException {
		boolean result = false;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
			Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "IS_DELETED"), false, QueryConstants.EQUAL);
			Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
			selectQuery.setCriteria(isDeletedCriteria.and(accountIdCriteria));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			result = !dataObject.isEmpty();
		}
		catch (Exception e) {
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Returns {"isSuccess": true} whatever params holds.
	 */
	public static JSONObject refreshMbxsForAddon(JSONObject params) {
		JSONObject result = new JSONObject();
		try {
			result.put("isSuccess", true);
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in refreshMbxsForAddon : " + LogWriter.getStackTrace(e));
		}
		return result;
	}
	
	/**
	 * Defaults to MBXS_BASED, and only a NumberOfTenants key in the add-on entry switches the
	 * result to TENANT_BASED. Unlike getTotalLicenseCount, this method does not catch a
	 * JSONException, for example for a missing COMPONENT_DETAILS, so it reaches the caller.
	 */
	public static Long getAddonLicenseType() {
		Long result = O365Constants.MBXS_BASED;
		JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
		if(componentDetails.has("O365BackupAddon")) {
			JSONObject addonMailboxes = new JSONObject(componentDetails.getString("O365BackupAddon"));
			if(addonMailboxes.has("NumberOfTenants"))
				result = O365Constants.TENANT_BASED;
			else if(addonMailboxes.has("NumberOfMailboxes"))
				result = O365Constants.MBXS_BASED;
		}
		return result;
	}
	
	/**
	 * Resolves the class registered as RMP_INTEGRATION, calls its static isReportRunning(Long,
	 * Long) by reflection, and parses the string form of the returned object as JSON. The listed
	 * reflection failures are logged and an empty object is returned. A null return value or text
	 * that is not JSON throws out of this method.
	 */
	public static JSONObject isReportRunning(Long jobId, Long o365AccountId) {
		JSONObject result = new  JSONObject();
		String o365handlerClassName = ObjectFactory.getImplClass("RMP_INTEGRATION");
        try {
            Class<?> o365handlerClass = Class.forName(o365handlerClassName);
            Class<?>[] argTypes = {Long.class, Long.class};
            Method isReportRunningMethod = o365handlerClass.getMethod("isReportRunning", argTypes);
            // invoke is given a null receiver, which works only because the target method is
            // static.
            JSONObject isRunning = new JSONObject(isReportRunningMethod.invoke(null, jobId, o365AccountId).toString());
            return isRunning;
        }
        catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        	LogWriter.office365.severe("Exception in isReportRunning:: " + LogWriter.getStackTrace(e));
        }
        return result;
	}

	/**
	 * Same reflection path as isReportRunning, calling the static refreshMailboxesForAddon(Long).
	 * The listed reflection failures leave an empty object.
	 */
	public static JSONObject refreshMailboxesForAddon(Long o365AccountId) {
		JSONObject result = new JSONObject();
		String o365handlerClassName = ObjectFactory.getImplClass("RMP_INTEGRATION");
		try {
			Class<?> o365handlerClass = Class.forName(o365handlerClassName);
			Class<?>[] argTypes = { Long.class };
			Method refreshMailboxesForAddonMethod = o365handlerClass.getMethod("refreshMailboxesForAddon", argTypes);
			result = new JSONObject(refreshMailboxesForAddonMethod.invoke(null, o365AccountId).toString());
		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
			LogWriter.office365.severe("Exception in refreshMailboxesForAddonMethod:: " + LogWriter.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Works in two steps on one connection. First it reads the VIRTUAL_TENANT_ID values delegated
	 * to userId for the account whose O365_ACCOUNT_ID is accountId, joining DELEGATED_TENANT to
	 * O365_ACCOUNT. Then it reads all columns of those rows in O365VirtualTenantDetails, each
	 * turned into a JSON object keyed by column name. A null userId returns an empty array without
	 * any query. Failures are logged, and the rows added so far are returned.
	 */
	public static JSONArray getDelegatedVTenants(Long userId, Long accountId) {
		JSONArray delegatedVTenants = new JSONArray(), resultArray = new JSONArray();
		if(userId == null)
			return resultArray;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
			selectQuery.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"));
			// The join is a left join, but the criteria on
			// O365AccountConfiguration.O365_ACCOUNT_ID keeps only rows that found a matching
			// account.
			selectQuery.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[] {"DELEGATED_TENANT"}, new String[] {"O365_ACCOUNT"}, Join.LEFT_JOIN ));
			Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration","O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
			crit=crit.and(Column.getColumn("O365DelegatedVTenants","USER_ID"),userId,QueryConstants.EQUAL);
			selectQuery.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			while(dataSet.next()) {
				delegatedVTenants.put(dataSet.getAsLong("VIRTUAL_TENANT_ID"));
			}
			// The first DataSet is closed before the variable is reused, because the finally block
			// closes only the last DataSet assigned.
			dataSet.close();
			selectQuery = new SelectQueryImpl(Table.getTable("O365VirtualTenantDetails"));
			selectQuery.addSelectColumn(Column.getColumn("O365VirtualTenantDetails", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("O365VirtualTenantDetails","VIRTUAL_TENANT_ID"),JSONArrayUtil.toLongArray(delegatedVTenants),QueryConstants.IN));
			dataSet = relationalAPI.executeQuery(selectQuery,connection);
			while(dataSet.next()){
				JSONObject row = new JSONObject();
				// DataSet columns are 1-based, so the loop runs from 1 to getColumnCount
				// inclusive.
				for( int i=1;i<=dataSet.getColumnCount();i++){
					// With org.json, putting a null value removes the key, so null columns are
					// absent from the row object.
					row.put(dataSet.getColumnName(i),dataSet.getValue(i));
				}
				resultArray.put(row);
			}
		}
		catch (Exception e) {
			LogWriter.office365.log(Level.SEVERE,"Exception " + e);
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return resultArray;
	}
	/**
	 * Builds one JSON object per O365AccountConfiguration row, or for every row when o365AccountId
	 * is -1. Each object holds a single flag derived from AZURE_AD_APP_STATUS, compared ignoring
	 * case: REQUIRE_CONSENT, UPDATE_CONSENT, SUCCESS, or NO_AAD_APP for any other non-null value.
	 * A null status gives an empty object, which is still added so the array keeps one entry per
	 * row.
	 */
	public static JSONArray getTenantsDetailsFromOMP(long o365AccountId, boolean retrieveSensitiveInfo, boolean fromDataMigration) {
        JSONArray retArr = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            query.addSelectColumn(new Column("O365AccountConfiguration", "*"));
            Criteria criteria = null;
            if (o365AccountId != -1) {
                criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
            }
            // A null criteria leaves the query unfiltered, which is how -1 selects every account.
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("O365AccountConfiguration");
            while (iterator.hasNext()) {
                Row customAttrRow = (Row) iterator.next();
                JSONObject accountInfo = new JSONObject();
                if(customAttrRow.get("AZURE_AD_APP_STATUS") != null){
                    String appStatus = customAttrRow.get("AZURE_AD_APP_STATUS").toString();
                    if(appStatus.equalsIgnoreCase("REQUIRE_CONSENT")){
                        accountInfo.put("AAD_APP_GRANT_CONSENT", true);
                    }
                    else if(appStatus.equalsIgnoreCase("UPDATE_CONSENT")){
                        accountInfo.put("AAD_APP_UPDATE_CONSENT", true);
                    }
                    else if(appStatus.equalsIgnoreCase("SUCCESS")){
                        accountInfo.put("AAD_APP_ENABLED", true);
                    }
                    else{
                        accountInfo.put("NO_AAD_APP", true);
                    }
                }
                retArr.put(accountInfo);

            }
        }
        catch (Exception ex) {
            LogWriter.general.severe("Exception in O365Util.getTenantsDetailsFromOMP() : " + LogWriter.getStackTrace(ex));
        }
		return retArr;
	}
	
	/**
	 * Checks an app registration. It reads the application object id, client id and secret, then
	 * the tenant name and azure environment, gets an app token for the environment's msGraph base
	 * URL, and fetches the application object. status becomes "true" only when
	 * requiredResourceAccess has the entry with the expected resourceAppId and, inside it, the
	 * expected permission id. A token failure gives "false" with ERROR_MSG. An error body gives
	 * INVALID_OBJECT_ID. With no status set, the result is "false" with a permission-update
	 * message key.
	 */
	public static HashMap<String, String> connectToOrganization(Long accountID){
		HashMap<String, String> connectionStatus = new HashMap<>();
		LogWriter.office365.info("O365Util.connectToOrganization called!!!");
		try {
			String tableName = "RMPO365RestAPIDetails";
			// When integrated, the credentials come from O365RestAPIDetails instead; the tenant
			// settings are read from RMPO365AccountConfiguration in both cases.
			if(GeneralUtil.isRMPIntegratedToOMP()) {
				tableName = "O365RestAPIDetails";
			}

			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			query.setCriteria(criteria);
			Row row = CommonUtil.getPersistence().get(query).getFirstRow(tableName);

			// A missing row or null column throws here, and the outer catch reports it as status
			// "false" with the exception message.
			String applicationObjectId = row.get("APPLICATION_OBJECT_ID").toString();
			String applicationClientId = row.get("APPLICATION_ID").toString();
			String applicationClientSecret = row.get("APPLICATION_SECRET").toString();

			tableName = "RMPO365AccountConfiguration";
			query = new SelectQueryImpl(Table.getTable(tableName));
			criteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			query.setCriteria(criteria);
			row = CommonUtil.getPersistence().get(query).getFirstRow(tableName);

			String tenantName = row.get("O365_ACCOUNT").toString();
			String azureEnvironment = row.get("AZURE_ENVIRONMENT").toString();
			// AZURE_ENVIRONMENT is stored as number text; it is parsed to find the environment
			// name and that environment's msGraph base URL, which is also passed to the token
			// request.
			String environment = Environment.getEnvNamefromId(Integer.parseInt(azureEnvironment));
			String msGraph = Environment.getEnvironmentName(environment).msGraph();

			JSONObject authInfo = TokenVendor.getAppToken(tenantName,applicationClientId,applicationClientSecret,msGraph,environment);
			if (!authInfo.has("access_token")) {
				LogWriter.office365.info("Exception while getting accessToken in O365Util.connectToOrganization()");
				connectionStatus.put("status", "false");
				connectionStatus.put("errorMsg", authInfo.optString("ERROR_MSG",""));
			}
			else{
				String authToken = authInfo.optString("access_token", null);
				// The path is appended with no separator, so msGraph must end with '/'.
				String urlString = msGraph + "v1.0/applications/" + applicationObjectId;
				HttpResponse getApp = RequestHandler.makeRequest(urlString, authToken, "GET", null, null, null);
				JSONObject appResp;
				// The body is parsed in both branches. On a non-200 status, only a body with an
				// error member returns early; any other body falls through to the permission check
				// below.
				if(getApp.getStatusLine().getStatusCode() == 200) {
					String str = EntityUtils.toString(getApp.getEntity());
					appResp = new JSONObject(str);
				}
				// Request failed; report the error returned for the application object
				else{
					String str = EntityUtils.toString(getApp.getEntity());
					appResp = new JSONObject(str);
					if (appResp.has("error")) {
						JSONObject error = appResp.getJSONObject("error");
						// Both branches set INVALID_OBJECT_ID. They differ only in errorMsg: a
						// fixed message key for the two known texts, or the raw message otherwise.
						if (error.optString("message", null).contains("Invalid object identifier") || error.optString("message", null).contains("does not exist")) {
							connectionStatus.put("status", "INVALID_OBJECT_ID");
							connectionStatus.put("errorMsg", "aad.config.error.invalid_object_id");
						}
						else {
							connectionStatus.put("status", "INVALID_OBJECT_ID");
							connectionStatus.put("errorMsg", error.optString("message", "aad.config.error.invalid_object_id"));
						}
						return connectionStatus;
					}
				}
				// Without requiredResourceAccess nothing is put here, and the final empty-map
				// check supplies the permission-update message.
				if(appResp.has("requiredResourceAccess")){
					int appRoleIndex = -1;
					JSONArray requiredResourceAccess = appResp.getJSONArray("requiredResourceAccess");
					for(int itr=0; itr<requiredResourceAccess.length(); itr++){
						// toMap turns nested objects into HashMaps and arrays into ArrayLists,
						// which the casts below depend on.
						HashMap appRoleGuid = new HashMap(requiredResourceAccess.getJSONObject(itr).toMap());
						String appRoleID = appRoleGuid.get("resourceAppId").toString();
						// The first entry with the expected resourceAppId is used, and any later
						// match is ignored.
						if(appRoleID.equalsIgnoreCase("00000002-0000-0ff1-ce00-000000000000")){
							appRoleIndex = itr;
							break;
						}
					}
					if(appRoleIndex!=-1){
						HashMap appRoleGuid = new HashMap(requiredResourceAccess.getJSONObject(appRoleIndex).toMap());
						ArrayList resourceApp = (ArrayList) appRoleGuid.get("resourceAccess");
						for(int itr=0; itr<resourceApp.size(); itr++){
							HashMap resourceAccess = (HashMap)resourceApp.get(itr);
							String appRoleType = resourceAccess.get("id").toString();
							// The permission id is compared ignoring case, and the loop stops at
							// the first match.
							if(appRoleType.equalsIgnoreCase("dc890d15-9560-4a4c-9b7f-a736ec74ec40")){
								LogWriter.office365.info("Successfully connected to organization");
								connectionStatus.put("status", "true");
								break;
							}
						}
					}
				}
			}
		} catch (Exception exception) {
			LogWriter.office365.info("Exception occurred in O365Util.connectToOrganization(), exception: " + LogWriter.getStackTrace(exception));
			connectionStatus.put("status", "false");
			connectionStatus.put("errorMsg", exception.getMessage());
		}
		// An empty map means no step set a status, for example when the application was fetched
		// but the expected permission was not found.
		if(connectionStatus.isEmpty()){
			connectionStatus.put("status", "false");
			connectionStatus.put("errorMsg", "rmp.o365.app_permission_need_update");
		}
		return connectionStatus;
	}
}
