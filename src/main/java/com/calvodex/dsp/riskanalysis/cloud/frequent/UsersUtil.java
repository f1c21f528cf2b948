/*
 * Looks up single fields of a cloud user row in RACloudUserDetails and of a site drive row in
 * RAAllSiteDriveDetails. User rows are keyed by USER_ID, or by MAIL for the reverse lookup, and
 * drive rows by DRIVE_ID. Each lookup method is static and stands alone: it builds an equality
 * Criteria, fetches the matching rows through CommonUtil.getPersistence(), reads one column from
 * the first row, and returns a null or false default when nothing matches. No method here reads
 * the static counters and list that the constructor sets.
 */
package com.calvodex.dsp.riskanalysis.cloud.frequent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;

public class UsersUtil {

	/**
	 * These are static, so they are shared across all instances, and constructing a new UsersUtil
	 * overwrites whatever an earlier one stored.
	 */
	private static long onedriveId, size;
	private static int onedriveCount, exchangeCount;
	private static ArrayList<String> userIds;

	/**
	 * Package-private; it resets every static field by storing the given id, zeroing the size and
	 * both counters, and starting an empty list.
	 */
	UsersUtil(long oneDriveCloudId) {

		onedriveId = oneDriveCloudId;
		size = 0;
		onedriveCount = 0;
		exchangeCount = 0;
		userIds = new ArrayList<>();
	}

	public static String getUserName(String userId) throws IOException, Exception {

		// This is an equality match on USER_ID, and if several rows share the id, only the row
		// returned by getFirstRow is read.
		Criteria criteria = new Criteria(Column.getColumn("RACloudUserDetails", "USER_ID"), userId, QueryConstants.EQUAL);

		DataObject dataObj = CommonUtil.getPersistence().get("RACloudUserDetails", criteria);

		Row mainRow = null;

		String userName = null;

		// An empty result leaves userName null, so callers must handle a null name for an unknown
		// id.
		if (!dataObj.isEmpty()) {

			mainRow = dataObj.getFirstRow("RACloudUserDetails");

			userName = (String) mainRow.get("DISPLAY_NAME");
		}

		return userName;
	}

	public static String getUserMail(String userId) throws IOException, Exception {

		Criteria criteria = new Criteria(Column.getColumn("RACloudUserDetails", "USER_ID"), userId, QueryConstants.EQUAL);

		DataObject dataObj = CommonUtil.getPersistence().get("RACloudUserDetails", criteria);

		Row mainRow = null;

		String userMail = null;

		if (!dataObj.isEmpty()) {

			mainRow = dataObj.getFirstRow("RACloudUserDetails");

			userMail = (String) mainRow.get("MAIL");
		}

		return userMail;
	}

	/**
	 * Returns the boxed USED_BYTES value, or null when the user id has no row.
	 */
	public static Long getUsedBytes(String userId) throws IOException, Exception {

		Criteria criteria = new Criteria(Column.getColumn("RACloudUserDetails", "USER_ID"), userId, QueryConstants.EQUAL);

		DataObject dataObj = CommonUtil.getPersistence().get("RACloudUserDetails", criteria);

		Row mainRow = null;

		Long usedBytes = null;

		if (!dataObj.isEmpty()) {

			mainRow = dataObj.getFirstRow("RACloudUserDetails");

			usedBytes = (Long) mainRow.get("USED_BYTES");
		}

		return usedBytes;
	}

	/**
	 * Uses the same pattern on the drive table, keyed by DRIVE_ID instead of a user id; the Long
	 * read from USED_BYTES is unboxed into the primitive return type.
	 */
	public static long getUsedBytesForSharePoint(String driveId) throws DataAccessException {

		Criteria criteria = new Criteria(Column.getColumn("RAAllSiteDriveDetails", "DRIVE_ID"), driveId, QueryConstants.EQUAL);

		DataObject dataObj = CommonUtil.getPersistence().get("RAAllSiteDriveDetails", criteria);

		Row mainRow = null;

		Long usedBytes = null;

		if (!dataObj.isEmpty()) {

			mainRow = dataObj.getFirstRow("RAAllSiteDriveDetails");

			usedBytes = (Long) mainRow.get("USED_BYTES");
		}

		return usedBytes;
	}

	/**
	 * Reads WEB_URL from the first drive row that matches driveId, and returns null when none
	 * matches.
	 */
	public static String getWebUrlForSharePoint(String driveId) throws DataAccessException {

		Criteria criteria = new Criteria(Column.getColumn("RAAllSiteDriveDetails", "DRIVE_ID"), driveId, QueryConstants.EQUAL);

		DataObject dataObj = CommonUtil.getPersistence().get("RAAllSiteDriveDetails", criteria);

		Row mainRow = null;

		String webUrl = null;

		if (!dataObj.isEmpty()) {

			mainRow = dataObj.getFirstRow("RAAllSiteDriveDetails");

			webUrl = (String) mainRow.get("WEB_URL");
		}

		return webUrl;
	}

	public static Long getCloudId(String userId) throws IOException, Exception {

		Criteria criteria = new Criteria(Column.getColumn("RACloudUserDetails", "USER_ID"), userId, QueryConstants.EQUAL);

		DataObject dataObj = CommonUtil.getPersistence().get("RACloudUserDetails", criteria);

		Row mainRow = null;

		// This local shadows the static onedriveId field, so the lookup never changes the shared
		// value set by the constructor.
		Long onedriveId = null;

		if (!dataObj.isEmpty()) {

			mainRow = dataObj.getFirstRow("RACloudUserDetails");

			onedriveId = (Long) mainRow.get("ONEDRIVE_ID");

		}
		return onedriveId;
	}

	/**
	 * The reverse of getUserMail: it filters on the MAIL column with QueryConstants.EQUAL and
	 * returns that row's USER_ID, or null when no row matches.
	 */
	public static String getUserId(String userMail) throws IOException, Exception {

		Criteria criteria = new Criteria(Column.getColumn("RACloudUserDetails", "MAIL"), userMail, QueryConstants.EQUAL);

		DataObject dataObj = CommonUtil.getPersistence().get("RACloudUserDetails", criteria);

		Row mainRow = null;

		String userId = null;

		if (!dataObj.isEmpty()) {

			mainRow = dataObj.getFirstRow("RACloudUserDetails");

			userId = (String) mainRow.get("USER_ID");

		}
		return userId;

	}

	/**
	 * Defaults to false when no row matches; otherwise the stored IS_ONEDRIVE value is cast to
	 * Boolean and unboxed.
	 */
	public static boolean getIsOnedrive(String userId) throws IOException, Exception {

		Criteria criteria = new Criteria(Column.getColumn("RACloudUserDetails", "USER_ID"), userId, QueryConstants.EQUAL);

		DataObject dataObj = CommonUtil.getPersistence().get("RACloudUserDetails", criteria);

		Row mainRow = null;

		boolean isOnedrive = false;

		if (!dataObj.isEmpty()) {

			mainRow = dataObj.getFirstRow("RACloudUserDetails");

			isOnedrive = (Boolean) mainRow.get("IS_ONEDRIVE");

		}
		return isOnedrive;

	}

	/**
	 * Has the same shape as getIsOnedrive, but reads the IS_EXCHANGE column.
	 */
	public static boolean getIsExchange(String userId) throws IOException, Exception {

		Criteria criteria = new Criteria(Column.getColumn("RACloudUserDetails", "USER_ID"), userId, QueryConstants.EQUAL);

		DataObject dataObj = CommonUtil.getPersistence().get("RACloudUserDetails", criteria);

		Row mainRow = null;

		boolean isExchange = false;

		if (!dataObj.isEmpty()) {

			mainRow = dataObj.getFirstRow("RACloudUserDetails");

			isExchange = (Boolean) mainRow.get("IS_EXCHANGE");

		}
		return isExchange;

	}

	/**
	 * Reads IS_ONEDRIVE_ENABLED, a separate column from the IS_ONEDRIVE read by getIsOnedrive;
	 * returns false when the id has no row.
	 */
	public static boolean isOnedriveUserEnabled(String userId) throws IOException, Exception {

		Criteria criteria = new Criteria(Column.getColumn("RACloudUserDetails", "USER_ID"), userId, QueryConstants.EQUAL);

		DataObject dataObj = CommonUtil.getPersistence().get("RACloudUserDetails", criteria);

		Row mainRow = null;

		boolean isEnabled = false;

		if (!dataObj.isEmpty()) {

			mainRow = dataObj.getFirstRow("RACloudUserDetails");

			isEnabled = (Boolean) mainRow.get("IS_ONEDRIVE_ENABLED");

		}
		return isEnabled;

	}

	/**
	 * The Exchange counterpart of isOnedriveUserEnabled, reading IS_EXCHANGE_ENABLED.
	 */
	public static boolean isExchangeUserEnabled(String userId) throws IOException, Exception {

		Criteria criteria = new Criteria(Column.getColumn("RACloudUserDetails", "USER_ID"), userId, QueryConstants.EQUAL);

		DataObject dataObj = CommonUtil.getPersistence().get("RACloudUserDetails", criteria);

		Row mainRow = null;

		boolean isEnabled = false;

		if (!dataObj.isEmpty()) {

			mainRow = dataObj.getFirstRow("RACloudUserDetails");

			isEnabled = (Boolean) mainRow.get("IS_EXCHANGE_ENABLED");

		}
		return isEnabled;

	}

}
