/*
 * Implements the mobile-app multi-factor authenticator, which has four modes: push notification,
 * fingerprint, QR code and TOTP. Each mode is one bit in a per-device ENROLLED_MODES value.
 * Enrollment writes one SSPMobileOneAuthEnrollment row per user and device token, and reads OR the
 * bits of those rows together. An attempt spans calls to doAuthenticate: the first creates an
 * SSPMobileOneAuthBuffer row whose REQUEST_ID is kept in the session's MFA_PROPS, and later calls
 * read that row's STATUS to validate. Outcomes go back in a result JSON or as an ADSSPException
 * carrying a status key, and finished requests lose their buffer row and QR image.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;
import com.calvodex.ads.fw.mobile.pushnotification.SendPushNotification;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.reports.enrollment.EnrollmentReportHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.ImageUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state apart from the logger. Per-attempt state lives in the database tables and in the
 * HTTP session, which requestObject carries under SESSION.
 */
public class SSPMobileAppAuthenticator implements MultiFactAuthenticatorInterface
{
	private static Logger logger = Logger.getLogger(SSPMobileAppAuthenticator.class.getName());

	public static final String SSPPCMOBILEONEAUTH = "SSPPolicyVsOneAuthModes";
	/**
	 * Table with one row per user and device token, holding that device's ENROLLED_MODES bits,
	 * DEVICE_ID and enrollment times.
	 */
	public static final String SSPMOBILEONEAUTH = "SSPMobileOneAuthEnrollment";
	public static final String SSPMOBILEONEAUTHMODES = "SSPMobileOneAuthModes";
	/**
	 * Table of pending authentication requests keyed by REQUEST_ID, holding STATUS, PUSH_STATUS,
	 * EXPIRY_TIME, REQUEST_NUMBER and the comma-joined tokens of the devices allowed to answer.
	 */
	public static final String SSPMOBILEONEAUTHBUFFER = "SSPMobileOneAuthBuffer";
	public static final String SSPMOBILEONEAUTH_ENROLLED_MODES = "ENROLLED_MODES";

	/**
	 * Status strings compared with the buffer row's STATUS. Success checks ignore case. The DENY
	 * checks for push, QR and TOTP use exact equals, while the fingerprint check ignores case.
	 */
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	public static final String FAIL = "fail";
	public static final String DENY = "deny";
	public static final String LATER = "later";

	/**
	 * These mode names double as request parameter keys during enrollment, where the value 1
	 * enrolls the mode. They are also the keys of the map built by getMobileAppAuthRegValues.
	 */
	public static final String PUSH_NOTIFICATION_AUTH = "PUSH_NOTIFICATION_AUTH";
	public static final String FINGER_PRINT_AUTH = "FINGER_PRINT_AUTH";
	public static final String QR_CODE_AUTH = "QR_CODE_AUTH";
	public static final String TOTP_AUTH = "TOTP_AUTH";

	/**
	 * One bit per mode inside ENROLLED_MODES, at bits 6, 7, 8 and 9. For example, 0x40 | 0x200 =
	 * 0x240 means push and TOTP are enrolled on that device.
	 */
	public static final long PUSH_NOTIFICATION_ID = 0x0000000000000040L;
	public static final long FINGERPRINT_ID = 0x0000000000000080L;
	public static final long QR_CODE_ID = 0x0000000000000100L;
	public static final long TOTP_ID = 0x0000000000000200L;

	public static final int TOTP_CODE_LENTH = 6;

	/**
	 * IDENTITIES, modeIds and modeNames are parallel arrays: one index gives the authenticator id,
	 * its ENROLLED_MODES bit and its name. getModeId, getOneAuthProps and
	 * getMobileAppAuthRegValues all rely on the three arrays keeping the same order.
	 */
	public static final Long IDENTITIES[] = { MFAConfigurationHandler.PN_VERIFICATION_ID ,
			MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID, MFAConfigurationHandler.QR_CODE_VERIFICATION_ID,
			MFAConfigurationHandler.TOTP_VERIFICATION_ID};

	public static Long modeIds[] = { PUSH_NOTIFICATION_ID, FINGERPRINT_ID, QR_CODE_ID, TOTP_ID };


	public static String modeNames[] = { PUSH_NOTIFICATION_AUTH,
			FINGER_PRINT_AUTH, QR_CODE_AUTH, TOTP_AUTH };


	/**
	 * User-level enrollment-type bits in the same mode order as modeIds, at bits 8 to 11, unlike
	 * the ENROLLED_MODES bits. disenrollMobileOneAuth subtracts them from ENROLLMENT_TYPE, and
	 * disEnroll uses their index to pick a mode.
	 */
	public static final Long MOBILE_ENROLLMENT_AUTH_IDS[] = { 256L, 512L, 1024L, 2048L };

	/**
	 * Audit display-name keys, indexed like MOBILE_ENROLLMENT_AUTH_IDS.
	 */
	public static final String[] MOBILE_ENROLLMENT_AUTHS_CONFIG_NAME = {"adssp.enrollment.push_notification_auth.heading", "adssp.enrollment.finger_print_auth.heading",  "adssp.enrollment.qr_code_auth.heading",  "adssp.enrollment.totp_auth.heading"};

	/*
		Getting all enrolled modes from SSPMobileOneAuthEnrollment table
	 */
	public static long getOneAuthEnrolledModes(JSONObject requestObject, Long loginId, boolean checkNativeApp)
	{
		// Starts at 0, so a user with no device rows, or a failed query, reports no modes at all.
		Long enrolledValue = 0L;
		try
		{
			// Selects every device row of the user. The native-app branch below narrows this to
			// the calling device's token.
			Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, 0);
			if( checkNativeApp ){
				// Only native app requests filter by device. A browser request, or one with
				// checkNativeApp false, sees the union of all the user's devices.
				boolean isNativeApp = requestObject.optBoolean("IS_NATIVE_APP");
				if (isNativeApp)
				{
					String oneAuthUniqueToken = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN", null);
					cri = cri.and(new Criteria(new Column(SSPMOBILEONEAUTH, "UNIQUE_TOKEN"), oneAuthUniqueToken, 0));
				}
			}
			DataObject d = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);
			if (!d.isEmpty()) {
				Iterator it = d.getRows(SSPMOBILEONEAUTH);
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					Long bitValue = (Long) r.get(SSPMOBILEONEAUTH_ENROLLED_MODES);
					// OR-ing merges devices: a phone with 0x40 and a tablet with 0x200 yield
					// 0x240.
					enrolledValue = enrolledValue | bitValue;
				}
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while getting oneAuth Enrolled Modes. Error:" + e.getMessage());
		}
		return enrolledValue;
	}

	/*
		Checking whether the particular mode value is set in the given enrolled value
	 */
	public static boolean isModeBitSet(Long enrolledValue,Long modeId)
	{
		// getModePos turns the flag into a bit index, so for 0x100 the index is 8 and the test is
		// enrolledValue & (1L << 8), the same as testing the flag. A value that is not a single
		// bit, such as -1 from getModeId, maps to position 0 and tests bit 0.
		if (((enrolledValue) & (1L<<(int)getModePos(modeId))) != 0) {
			return true;
		}
		else
		{
			return false;
		}
	}

	/*
		Checking whether push notification value is set in the given value
	 */
	public static boolean isPushNotificationSet(Long bitValue)
	{

		// Each of the four set-checks needs the whole flag present. The Long is unboxed, so a null
		// value throws NullPointerException, which callers in this class catch and log.
		if(((bitValue & (PUSH_NOTIFICATION_ID)) == PUSH_NOTIFICATION_ID))
		{
			return true;
		}
		return false;
	}

	/*
		Checking whether fingerprint value is set in the given value
	 */
	public static boolean isFingerprintSet(Long bitValue)
	{

		if(((bitValue & (FINGERPRINT_ID)) == FINGERPRINT_ID))
		{
			return true;
		}
		return false;
	}

	/*
		Checking whether qr code value is set in the given value
	 */
	public static boolean isQRCodeSet(Long bitValue)
	{

		if(((bitValue & (QR_CODE_ID)) == QR_CODE_ID))
		{
			return true;
		}
		return false;

	}

	/*
		Checking whether TOTP value is set in the given value
	 */
	public static boolean isTOTPSet(Long bitValue) {

		if (((bitValue & (TOTP_ID)) == TOTP_ID))
		{
			return true;
		}
		return false;
	}

	/*
		Getting unique device list of a particular mode for an user
	 */
	public static List<String> getUniqueTokenList(Long modeId, Long loginId)
	{
		// Returned empty, never null, when the user has no rows or the query fails, so callers can
		// call contains() on it directly.
		List<String> uniqueList = new ArrayList<>();

		try
		{
			Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, 0);
			DataObject d = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);
			if (d.isEmpty())
			{
				return uniqueList;
			}
			Iterator it = d.getRows(SSPMOBILEONEAUTH);

			while (it.hasNext())
			{
				Row row = (Row) it.next();
				Long enrolledModes = (Long) row.get(SSPMOBILEONEAUTH_ENROLLED_MODES);
				// The test is made per row, so only devices whose own ENROLLED_MODES has the mode
				// add their token.
				boolean isModeSet = isModeBitSet(enrolledModes, modeId);

				if(isModeSet)
				{
					uniqueList.add((String)row.get("UNIQUE_TOKEN"));
				}

			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while getting unique token list. Error:" + e.getMessage());
		}
		return uniqueList;
	}

	/*
		Updating oneAuth enrollment status
	 */
	public static void updateOneAuthEnrollmentStatus(JSONObject requestObject, String uniqueToken, Long loginId, Long bitVal) throws Exception
	{
		// This may be replaced below by a newly generated token, and that token is what the caller
		// receives through requestObject.
		String oneAuthUniqueToken = uniqueToken;
		try
		{
			String deviceId = requestObject.optString("DEVICE_ID", null);
			// Looks up the row for this exact user and device token. Any token without such a row
			// leads to inserting a new row.
			Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "UNIQUE_TOKEN"), oneAuthUniqueToken, 0);
			cri = cri.and(new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, 0));

			DataObject d = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);
			Long currentTime = System.currentTimeMillis();
			// For a new device a fresh token is generated rather than the passed one being reused,
			// so the app must keep the token written back to ONE_AUTH_UNIQUE_TOKEN.
			if (d.isEmpty())
			{
				d = CommonUtil.getPersistence().constructDataObject();
				oneAuthUniqueToken = StringUtil.getUniqueToken();
				Row r = new Row(SSPMOBILEONEAUTH);
				r.set("USER_LOGIN_ID", loginId);
				r.set("UNIQUE_TOKEN", oneAuthUniqueToken);
				r.set(SSPMOBILEONEAUTH_ENROLLED_MODES, bitVal);
				r.set("DEVICE_ID", deviceId);
				r.set("ENROLLED_TIME", currentTime);
				d.addRow(r);
				CommonUtil.getPersistence().add(d);
			}
			else if(!d.isEmpty())
			{
				Iterator it = d.getRows(SSPMOBILEONEAUTH);
				// ENROLLED_TIME is read from the existing row and written back, so the first
				// enrollment time survives updates while MODIFIED_TIME records this change.
				Long enrolledTime = 0l;
				if (it.hasNext())
				{
					Row r = (Row) it.next();
					enrolledTime = (Long) r.get("ENROLLED_TIME");
				}
				// A new Row with the same key values goes to updateRow instead of the fetched row.
				// bitVal replaces the stored modes as a whole and is not OR-ed with them.
				Row r = new Row(SSPMOBILEONEAUTH);
				r.set("USER_LOGIN_ID", loginId);
				r.set("UNIQUE_TOKEN", oneAuthUniqueToken);
				r.set("DEVICE_ID", deviceId);
				r.set(SSPMOBILEONEAUTH_ENROLLED_MODES, bitVal);
				r.set("ENROLLED_TIME", enrolledTime);
				r.set("MODIFIED_TIME", currentTime);
				d.updateRow(r);
				CommonUtil.getPersistence().update(d);
			}
		}

		catch (Exception e)
		{
			logger.severe("Exception while updating oneauth enrollment status. Error:" + e.getMessage());
		}
		// This runs even after a logged failure, so the request always carries a token afterwards.
		// doEnrollmentAction reads it with getString.
		requestObject.put("ONE_AUTH_UNIQUE_TOKEN", oneAuthUniqueToken);
	}

	/*
		Updating Expiry Time
	 */
	public static void updateExpiryTime(String requestID, int sessionTime)
	{
		try
		{
			// Converts minutes to milliseconds: 30 becomes 1,800,000. The product is computed in
			// int, so values above 35791 minutes overflow before the cast to long.
			Long sessionTimeinMillis = (long)(sessionTime * 60 * 1000);
			Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID"), requestID, 0);
			DataObject d = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, cri);

			if (!d.isEmpty())
			{
				Iterator it = d.getRows(SSPMOBILEONEAUTHBUFFER);
				if (it.hasNext())
				{
					Row row = (Row) it.next();
					// The expiry restarts from the current time rather than adding to the old
					// expiry. Only the first matching row is changed.
					Long expiryTime = System.currentTimeMillis() + sessionTimeinMillis;
					row.set("EXPIRY_TIME", expiryTime);
					d.updateRow(row);
					CommonUtil.getPersistence().update(d);
				}
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while updating Expiry time. Error:" + e.getMessage());
		}
	}

	/*
		Getting mode id corresponding to auth id
	 */
	public static Long getModeId(Long authId)
	{
		// Linear search over the parallel arrays. Any authenticator id other than the four mobile
		// ones returns -1, which isEnrolled treats as not enrolled.
		for (int i = 0; i < IDENTITIES.length; i++)
		{
			if (IDENTITIES[i].equals(authId))
			{
				return modeIds[i];
			}
		}

		return  -1L;
	}

	/**
	 * Maps the authenticator id to its bit and checks that the merged device value contains it.
	 * checkNonSup is passed on as the native-app filter, so a native app sending its token is
	 * checked against that device alone.
	 */
	public static boolean isEnrolled(Long authId, Long loginId, Long policyId, boolean checkNonSup, JSONObject requestObject)
	{
		Long authMode = getModeId(authId);
		if (authMode != -1)
		{
			Long enrolledValues = getOneAuthEnrolledModes(requestObject, loginId, checkNonSup);
			if ((enrolledValues & authMode) == authMode)
			{
				return true;
			}
		}
		return false;
	}

	/*
		Getting Previous Enrolled Value
	 */
	public static Long getPrevEnrolledValue(String uniqueToken, Long loginId)
	{
		try
		{
			// Returns one device's stored modes. A null or empty token, an unknown token or a
			// failed query gives 0, which register treats as a device with nothing enrolled.
			if (uniqueToken != null && !uniqueToken.equals(""))
			{
				Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, 0);
				cri = cri.and(new Criteria(new Column(SSPMOBILEONEAUTH, "UNIQUE_TOKEN"), uniqueToken, 0));

				DataObject dataObj = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);
				if(!dataObj.isEmpty())
				{
					Iterator it = dataObj.getRows(SSPMOBILEONEAUTH);
					if(it.hasNext())
					{
						Row row = (Row) it.next();
						return (Long) row.get(SSPMOBILEONEAUTH_ENROLLED_MODES);
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while getting previous Enrolled value. Error:" + e.getMessage());
		}

		return 0L;
	}

	/*
		Checking whether the given value is power of two or not
	 */
	private static boolean isPowerOfTwo(long number)
	{
		// number & -number isolates the lowest set bit, so it equals number only for a single bit:
		// 0x100 passes and 0x140 does not. Zero is accepted explicitly.
		if(number == 0 || (number & -number) == number)
		{
			return true;
		}
		return false;
	}

	/*
		Getting index of mode in the enrolled bitvalue
	 */
	public static long getModePos(Long modeIdValue)
	{
		if(isPowerOfTwo(modeIdValue))
		{
			// Gets the bit's index from the length of the binary string: 0x40 is 1000000, seven
			// characters, so position 6. Zero gives "0" and also position 0, as do values that are
			// not a single bit.
			return Long.toBinaryString(modeIdValue).length() - 1;
		}
		return 0;
	}

	/*
		returns mode enrollment status in response - mobileAppAuthReg
	 */
	public static JSONObject getMobileAppAuthRegValues(JSONObject requestObject, Long loginId, boolean checkNativeApp)
	{
		// Values are the strings true and false rather than booleans, which is what
		// disenrollMobileOneAuth compares against. After a failure the map may hold only some
		// modes.
		JSONObject mobileAppAuthReg = new JSONObject();
		try
		{
			Long enrolledValues = getOneAuthEnrolledModes(requestObject, loginId, checkNativeApp);
			for (int i = 0; i < modeNames.length; i++)
			{
				// Mode i counts as enrolled when all bits of modeIds[i] are present in the merged
				// value of the devices.
				boolean isModeEnrolled = (enrolledValues & (modeIds[i])) == modeIds[i];
				mobileAppAuthReg.put(modeNames[i], String.valueOf(isModeEnrolled));
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while getting Mobile App Auth Reg value. Error:" + e.getMessage());
		}
		return mobileAppAuthReg;
	}

	/*
		Checking whether mobile one auth is enabled in any of the policy
	 */
	public static boolean isMobileAppAuthEnabled()
	{

		try
		{
			// Reads the policy-to-module rows of the ID_VERIFICATIONS module and tests their
			// FLAG_BIT_VALS with the same four mode-bit helpers used for ENROLLED_MODES.
			Criteria cri = new Criteria(Column.getColumn("SSPPCPOLICYVSMODULES", "PC_MODULE_ID"), APCModuleHandler.getModuleId("ID_VERIFICATIONS"), 0);
			DataObject dataobject = CommonUtil.getPersistence().get("SSPPCPOLICYVSMODULES", cri);
			if (!dataobject.isEmpty()) {
				Iterator it = dataobject.getRows("SSPPCPOLICYVSMODULES");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Long enabledBitValues =  (Long) r.get("FLAG_BIT_VALS");
					if (isPushNotificationSet(enabledBitValues) || isFingerprintSet(enabledBitValues) || isQRCodeSet(enabledBitValues) || isTOTPSet(enabledBitValues)) {
						// The first policy row with any mobile mode bit ends the search with true.
						// No rows, no match or a failure all give false.
						return true;
					}
				}
			} else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while checking Mobile Auth Enabled. Error:" + e.getMessage());
		}
		return false;
	}

	/*
		Removing enrolled Mode from the enrolled bitvalues of an user
	 */
	public static void removeEnrolledMode(Long loginId, Long enrolledMode)
	{
		try
		{
			// Checks every device row of the user, so one call clears the mode from all of them.
			Criteria criteria = new Criteria(Column.getColumn(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, criteria);

			if(!dataObject.isEmpty())
			{
				Iterator rowsIterator = dataObject.getRows(SSPMOBILEONEAUTH);
				while (rowsIterator.hasNext())
				{
					Row row = (Row)rowsIterator.next();
					Long mode = (Long)row.get(SSPMOBILEONEAUTH_ENROLLED_MODES);
					// XOR runs only after checking that the bits are present, so it can only
					// clear: 0x240 ^ 0x40 gives 0x200. Rows without the mode are left untouched.
					if((mode & enrolledMode) == enrolledMode)
					{
						row.set(SSPMOBILEONEAUTH_ENROLLED_MODES, (mode ^ enrolledMode));
						dataObject.updateRow(row);
						// The whole data object is written once for each changed row.
						CommonUtil.getPersistence().update(dataObject);
					}
				}

			}
		}
		catch(Exception e)
		{
			logger.severe("Exception while removing Enrolled Mode. Error:" + e.getMessage());
		}
	}

	/*
		Getting all oneauth props
	 */
	public static JSONArray getOneAuthProps()
	{
		JSONArray oneAuthProps = new JSONArray();
		try
		{
			// Builds MODE_ID and MODE_NAME pairs from the parallel arrays in index order. register
			// walks this list to read each mode's request value.
			for (int i=0 ; i<modeNames.length ; i++)
			{
				JSONObject mode = new JSONObject();
				mode.put("MODE_ID",modeIds[i]);
				mode.put("MODE_NAME",modeNames[i]);
				oneAuthProps.put(mode);
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while getting oneAuth props. Error:" + e.getMessage());
		}
		return oneAuthProps;
	}

	/*
		Getting Bit value based on flag position
	 */
	public static String getBitValue(long flagPos, long bitValue)
	{
		// Shifts the wanted bit down to position 0 and masks it. For position 6 and value 0x240,
		// 0x240 >> 6 is 9 and 9 & 1 is 1, giving "1".
		if (((bitValue >> (int)flagPos) & 1) == 0)
		{
			return "0";
		}
		return "1";
	}

	/*
		Deleting QR Image
	 */
	public static void deleteQRImage(String imageName)
	{
		// QR images live under the server.home system property, in webapps/adssp/temp/mfa, named
		// after the request id with a .png suffix.
		String imageDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adssp" + File.separator + "temp" + File.separator + "mfa" + File.separator;
		String imageNam = imageName + ".png";
		String imagePath = imageDir + imageNam;
		try
		{
			File file = new File(imagePath);
			// Deletes only a regular file whose canonical path, with links and .. segments
			// resolved, FileUtil accepts for the MOBILE_MFA white-listed location. A missing file
			// is skipped silently.
			if(file.isFile() && FileUtil.isWritePermitted(file.getCanonicalPath(), FileUtil.WHITE_LISTED_FILE_PATHS.MOBILE_MFA))
			{
				file.delete();
			}
		}
		catch(Exception e)
		{
			logger.severe("Exception while deleting QR Image. Error:" + e.getMessage());
		}
	}

	/*
		Deleting one auth record
	 */
	public static void deleteOneAuthRecord(String tableName, String columnName, String uniquetoken, String columnValue)
	{
		try
		{
			// Deletes only rows where the given column matches and the buffer's UNIQUE_TOKEN also
			// meets the comparator-12 criterion against uniquetoken. The second criterion always
			// names SSPMobileOneAuthBuffer, whatever tableName is.
			Criteria cri = new Criteria(new Column(tableName,columnName), columnValue, 0);
			Criteria uniquetokenCrit = new Criteria(Column.getColumn(SSPMOBILEONEAUTHBUFFER, "UNIQUE_TOKEN"), uniquetoken, 12);
			cri = cri.and(uniquetokenCrit);
			CommonUtil.getPersistence().delete(cri);
		}
		catch(Exception e)
		{
			logger.severe("Exception while deleting oneAuth Record. Error:" + e.getMessage());
		}
	}

	/*
		Deleting one auth record
	 */
	public static void deleteOneAuthRecord(String tableName, String columnName, String columnValue)
	{
		try
		{
			// Deletes every row of the given table whose column matches the value, with no further
			// filter.
			Criteria cri = new Criteria(new Column(tableName,columnName), columnValue, 0);
			CommonUtil.getPersistence().delete(cri);
		}
		catch(Exception e)
		{
			logger.severe("Exception while deleting oneAuth Record. Error:" + e.getMessage());
		}
	}

	/*
		Deleting status from SSPMobileOneAuthBuffer
	 */
	public static void deleteStatus(String requestId)
	{
		try
		{
			// Clears STATUS but keeps the row, its REQUEST_ID and its expiry, so a failed attempt
			// can be answered again. validateOneAuthResult accepts a new native-app result only
			// while STATUS is null.
			Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID"), requestId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, cri);
			if (!dataObject.isEmpty())
			{
				Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
				if (it.hasNext())
				{
					Row r = (Row)it.next();
					r.set("STATUS", null);
					dataObject.updateRow(r);
					CommonUtil.getPersistence().update(dataObject);
				}
			}
		}
		catch(Exception e)
		{
			logger.severe("Exception while deleting oneAuth status. Error:" + e.getMessage());
		}
	}

	/*
		Deleting request for an user
	 */
	public static void deleteRequest(String requestId)
	{
		// Ends a request by removing its buffer row and any QR image named after its id.
		deleteOneAuthRecord(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID", requestId);
		deleteQRImage(requestId);
	}

	/**
	 * Removes the buffer row only when the device-token criterion also matches. The QR image is
	 * deleted either way.
	 */
	public static void deleteRequest(String requestId, String uniquetoken)
	{
		deleteOneAuthRecord(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID",uniquetoken, requestId);
		deleteQRImage(requestId);
	}

	/**
	 * Polling answer: writes the buffer's raw STATUS, or an empty string for a missing row, into
	 * ONE_AUTH_STATUS without changing the request.
	 */
	public static void checkOneAuthStatus(String requestId, JSONObject responseObject) throws Exception
	{
		String status = getStatusForRequest(requestId);
		if (status == null)
		{
			status = "";
		}
		responseObject.put("ONE_AUTH_STATUS", status);
	}

	/*
		Getting status for a request
	 */
	public static String getStatusForRequest(String requestId)
	{
		String status = null;
		try
		{
			Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID"), requestId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, cri);
			if (!dataObject.isEmpty())
			{
				Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
				if (it.hasNext())
				{
					Row row = (Row) it.next();
					status = (String) row.get("STATUS");
				}
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while getting status from request. Error:" + e.getMessage());
		}
		// Returns an empty string, never null, for a missing row, a null STATUS or a failed query,
		// so validators can call string methods on the result directly.
		return (status != null ? status : "");
	}

	/*
		Getting code length for TOTP
	 */
	public static int getTOTPCodeLength(Long policyId)
	{
		// Falls back to 8 digits when the configured length is outside 1 to 10 or its lookup
		// throws.
		int totpLength = 8;
		try
		{
			totpLength = MFAConfigurationHandler.getVerificationCodeLength(policyId);
			if (totpLength <= 0 || totpLength > 10)
			{
				totpLength = 8;
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while getting TOTP Code length. Error:" + e.getMessage());
		}
		return totpLength;
	}

	/*
		Getting code for TOTP
	 */
	private static long getCode(byte[] secret, long timeUnit, String crypto, int noDigits)
	{
		try
		{
			// The counter is the time step as an 8-byte big-endian value, fed to the HMAC as in
			// standard HOTP/TOTP.
			ByteBuffer buffer = ByteBuffer.allocate(8).putLong(timeUnit);
			byte[] timeBytes = buffer.array();
			Mac hmac = Mac.getInstance(crypto);
			SecretKeySpec macKey =
					new SecretKeySpec(secret, "RAW");
			hmac.init(macKey);
			byte[] hash = hmac.doFinal(timeBytes);
			// Dynamic truncation: the low 4 bits of the last hash byte pick an offset from 0 to
			// 15. The four bytes starting there form a 31-bit number, with the first byte masked
			// by 0x7f to drop the sign bit.
			int offset = hash[hash.length - 1] & 0xf;
			long truncatedHash = hash[offset] & 0x7f;
			for (int i = 1; i < 4; i++) {
				truncatedHash <<= 8;
				truncatedHash |= hash[offset + i] & 0xff;
			}
			// Keeps the last noDigits decimal digits: 1234567890 mod 10^6 is 567890. The value is
			// below 2^31, so a length of 10 leaves it unchanged. Leading zeros are not kept, so
			// codes are compared as numbers.
			truncatedHash %= power(0xA, noDigits);
			return (truncatedHash);
		}
		catch (Exception e)
		{
			logger.severe("Exception while getting code:" + e.getMessage());
		}
		return 0;
	}

	/*
		calculating power
	 */
	private static long power(long a , long b)
	{
		// Exponentiation by squaring: power(10, 6) becomes power(100, 3), then 100 * power(10000,
		// 1), which is 1,000,000.
		if(b == 0)     return 1;
		else if(b == 1)
			return a;
		else if(b%2 == 0)
			return power(a*a, b/2);
		else
			return a * power(a*a, (b/2));
	}

	/*
		Verifying TOTP Code
	 */
	public static boolean verifyTotpCode(String secretKey, String code , Long time, String crypto,int noDigits) throws NumberFormatException
	{
		// Converts milliseconds to 30-second steps: 90,000 ms is step 3.
		long timeUnit = (time / 1000 / 30);
		// Upper-casing makes the key ignore case. getBytes uses the platform default charset.
		secretKey = secretKey.toUpperCase();
		byte[] secretBytes = secretKey.getBytes();
		// A non-numeric code throws NumberFormatException to the caller. Because parsing is
		// numeric, an entered 012345 matches a generated 12345.
		long _code = Long.parseLong(code);
		// Accepts the current step and five steps on either side, about 150 seconds of clock drift
		// each way, at the cost of up to eleven HMACs.
		for (int i = -5; i <= 5; i++)
		{
			long gCode = getCode(secretBytes, timeUnit + i, crypto, noDigits);
			if (gCode == _code)
			{
				return true;
			}
		}
		return false;
	}

	/*
		Getting push enrolled device list. Used for broadcasting push to all devices
	 */
	public static ArrayList getPushEnrolledDeviceList(Long loginId)
	{
		// Collects the DEVICE_ID of every row of the user that has the push bit. This raw list
		// goes to the push sender as the broadcast target.
		ArrayList pushEnrolledDeviceList = new ArrayList();
		try
		{
			Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);

			if (!dataObject.isEmpty())
			{
				Iterator it = dataObject.getRows(SSPMOBILEONEAUTH);
				while (it.hasNext())
				{
					Row row = (Row) it.next();
					String deviceId = (String) row.get("DEVICE_ID");
					Long enrolledValue = (Long) row.get(SSPMOBILEONEAUTH_ENROLLED_MODES);
					if (isPushNotificationSet(enrolledValue))
					{
						pushEnrolledDeviceList.add(deviceId);
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while getting push enrolled device list. Error:" + e.getMessage());
		}
		return pushEnrolledDeviceList;
	}

	/*
		Getting push enrolled device list for a particular oneauth unique token
	 */
	public static ArrayList getPushEnrolledDevice(String oneAuthToken)
	{
		// Same filter as the per-user list, but keyed by a single device token. It returns the
		// device ids of rows with that token whose push bit is set.
		ArrayList pushEnrolledDeviceList = new ArrayList();
		try
		{
			Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "UNIQUE_TOKEN"), oneAuthToken, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);

			if (!dataObject.isEmpty())
			{
				Iterator it = dataObject.getRows(SSPMOBILEONEAUTH);
				while (it.hasNext())
				{
					Row row = (Row) it.next();
					String deviceId = (String) row.get("DEVICE_ID");
					Long enrolledValue = (Long) row.get(SSPMOBILEONEAUTH_ENROLLED_MODES);
					if (isPushNotificationSet(enrolledValue))
					{
						pushEnrolledDeviceList.add(deviceId);
					}
				}
			}

		}
		catch (Exception e)
		{
			logger.severe("Exception while getting push enrolled devices. Error:" + e.getMessage());
		}
		return pushEnrolledDeviceList;
	}

	/*
		Getting Request Number for a request id
	 */
	public static Long getRowNumber(String requestId)
	{
		// REQUEST_NUMBER is shown to the user alongside the request. It is 0 when the row is
		// missing or the read fails.
		Long rowNumber = 0L;
		try
		{
			Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID"), requestId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, cri);
			if (!dataObject.isEmpty())
			{
				Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
				if (it.hasNext())
				{
					Row row = (Row) it.next();
					rowNumber = (Long) row.get("REQUEST_NUMBER");
				}
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while getting row number. Error:" + e.getMessage());
		}
		return rowNumber;
	}

	/*
		Updating Buffer which temporarily stores the the status of an authentication request
	 */
	public static String updateBuffer(Long modeId, Long loginId, int sessionTime)
	{
		String uniqueId = null;
		try
		{
			// The next request number is one more than the highest in the whole buffer table: rows
			// numbered 4 and 7 give 8.
			Long maxRefNum = getMaxReferenceNumber();
			// The random UUID is both the request key and, with hyphens stripped, the TOTP secret
			// used by validateTotp.
			uniqueId = UUID.randomUUID().toString();
			List<String> tokenList = getUniqueTokenList(modeId, loginId);
			String uniqueTokenList = "";
			Iterator<String> it = tokenList.iterator();
			while (it.hasNext())
			{
				String token = it.next();
				// Each token is followed by a comma, as in tok1,tok2,. An empty list stores an
				// empty string, which no device token can match in validateOneAuthResult.
				uniqueTokenList = uniqueTokenList + token;
				uniqueTokenList = uniqueTokenList + ",";
			}
			Long sessionTimeinMillis = (long)(sessionTime * 60 * 1000);
			Long expiryTime = System.currentTimeMillis() + sessionTimeinMillis;
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(SSPMOBILEONEAUTHBUFFER);
			row.set("REQUEST_ID", uniqueId);
			row.set("REQUEST_NUMBER", maxRefNum + 1);
			row.set("MODE_ID", modeId);
			row.set("UNIQUE_TOKEN", uniqueTokenList);
			row.set("USER_LOGIN_ID", loginId);
			row.set("EXPIRY_TIME", expiryTime);
			// Every request starts with PUSH_STATUS set to fail. sendPushNotification changes it
			// to success only after a push reaches a device.
			row.set("PUSH_STATUS", FAIL);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e)
		{
			logger.severe("Exception while updating buffer. Error:" + e.getMessage());
		}
		// Returns null when the insert fails, and callers still store that value as REQUEST_ID.
		return uniqueId;
	}

	/*
		Getting max reference number
	 */
	public static Long getMaxReferenceNumber() {
		Long maxReferenceNum = 0L;
		try {
			// Reads every buffer row to find the maximum, so the cost grows with the number of
			// stored requests.
			DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, (Criteria) null);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
				while (it.hasNext())
				{
					Row row = (Row) it.next();
					Long refNum = (Long) row.get("REQUEST_NUMBER");
					if (refNum > maxReferenceNum)
					{
						maxReferenceNum = refNum;
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.severe("Exception while getting Max Ref Number. Error:" + e.getMessage());
		}
		return maxReferenceNum;
	}

	/*
		Adding push notification audit
	 */
	public static void addPushNotificationAudit(JSONObject pushJSON)
	{
		try
		{
			if(pushJSON != null)
			{
				Hashtable notificationProps = new Hashtable();
				notificationProps.put("ACTION_NAME", "adssp.reports.audit_report.notification_delivery_report.mfa_notificaiton");
				notificationProps.put("NOTIFICATION_FROM", "MFA_NOTIFICATION");
				// STATUS is turned into a string so any value type can be compared. A missing key
				// throws, and the exception is only logged.
				String returnValue = pushJSON.get("STATUS") + "";

				if(returnValue.equals("success"))
				{
					JSONArray notifiedUserList = pushJSON.getJSONArray("DELIVERY_DETAILS");
					EnrollmentNotifyHandler.auditProcess(notifiedUserList, notificationProps);
				}
			}
		}
		catch(Exception e)
		{
			logger.severe("Exception while adding push notification audit. Error:" + e.getMessage());
		}
	}

	/*
		Setting push notification status
	 */
	public static void setPushNotificationStatus(String requestId)
	{
		try
		{
			Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID"), requestId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, cri);

			if (!dataObject.isEmpty())
			{
				Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
				if (it.hasNext())
				{
					Row row = (Row) it.next();
					row.set("PUSH_STATUS", SUCCESS);
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);

				}
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while updating push notification status. Error:" + e.getMessage());
		}
	}

	/*
		Checking whether push is successfully sent to mobile or not
	 */
	public static boolean isPushSuccess(JSONObject pushResponse)
	{
		try
		{
			// A push counts as successful when at least one device entry carries the
			// push-sent-success message key. A missing DELIVERY_DETAILS array, or no such entry,
			// gives false.
			JSONArray pnDetails = pushResponse.optJSONArray("DELIVERY_DETAILS");
			if (pnDetails != null)
			{
				for (int i=0 ; i<pnDetails.length(); i++)
				{
					JSONObject cMobile = pnDetails.optJSONObject(i);
					if(cMobile != null)
					{
						String status = cMobile.optString("STATUS");
						if (status != null && status.equals("ads.push_notification.pn_sent_success_txt"))
						{
							return true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while checking push success. Error:" + e.getMessage());
		}
		return false;
	}

	/*
		Sending push notification
	 */
	public static boolean sendPushNotification(Long loginId, String domain, String operation, String userName, String timerStr, JSONObject requestObject)
	{
		boolean isPushSuccess = false;
		try
		{
			// Needs SESSION with MFA_PROPS. The new REQUEST_ID is written into that map, which
			// both phases of doAuthenticate read.
			HttpSession session = (HttpSession)requestObject.get("SESSION");
			JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
			String oneAuthToken = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN", null);
			// timerStr is in minutes. A non-numeric value throws here, is logged, and the method
			// returns false before any buffer row exists.
			int timer = new Integer(timerStr);
			String uniqueId = null;
			// The buffer row is created before sending, so the request exists by the time any
			// device receives the push.
			uniqueId = updateBuffer(PUSH_NOTIFICATION_ID, loginId, timer);
            
			mfaProps.put("REQUEST_ID", uniqueId);
			List<String> tokenList = getUniqueTokenList(PUSH_NOTIFICATION_ID, loginId);
			ArrayList mobUserList = new ArrayList();
			int notificationId = -1;
			// If the caller's device token is among the push-enrolled tokens, only that device is
			// notified, with notification id 512. Otherwise every push-enrolled device of the user
			// is notified, with id 8.
			if (oneAuthToken != null && !oneAuthToken.equals("") && tokenList.contains(oneAuthToken))
			{
				mobUserList = getPushEnrolledDevice(oneAuthToken);
				notificationId = 512;
			}
			else
			{
				mobUserList = getPushEnrolledDeviceList(loginId);
				notificationId = 8;
			}
			JSONObject customAttribs = new JSONObject();

			customAttribs.put("NA", notificationId);
            
			JSONObject domainDetails = DomainHandler.getConfiguredDomains();
            		
            String domainDisplayName="";
            // Finds the configured domain whose DOMAIN_NAME equals domain. If several match, the
            // last one wins, and no match or an empty display name falls back to the domain name
            // itself.
            Iterator iterator = domainDetails.keys();
            while (iterator.hasNext()) {
                    String distinName = (String) iterator.next();
                    JSONObject domainDetail = domainDetails.getJSONObject(distinName);
                    String domainName = domainDetail.optString("DOMAIN_NAME", null);
                    String domainDispName = domainDetail.optString("DOMAIN_DISPLAY_NAME", null);
                    if(domainName.equals(domain))
                    {
                    	domainDisplayName = domainDispName;
                    }
                }
            if(domainDisplayName == null || domainDisplayName.equals(""))
            {
            	domainDisplayName = domain;
            }
			
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
			String pushNotificationText = "";
			pushNotificationText = rb.getString("adssp.reset_unlock.accounts.mobile_one_auth.push_notification.reset.mssg");
			String subject = rb.getString("adssp.common.text.reset_password");
			// The reset-password subject and text are the default. The operations unlock and
			// TWOFACTOR, matched ignoring case, swap in their own subject and message.
			if (operation.equalsIgnoreCase("unlock"))
			{
				subject = rb.getString("adssp.common.text.unlock");
				pushNotificationText = rb.getString("adssp.reset_unlock.accounts.mobile_one_auth.push_notification.unlock.mssg");
			}
			else if (operation.equalsIgnoreCase("TWOFACTOR"))
			{
				subject = rb.getString("adssp.common.text.login_request");
				pushNotificationText = rb.getString("adssp.reset_unlock.accounts.mobile_one_auth.push_notification.login.mssg");
			}
			// Fills the placeholders for user name, domain display name, domain and current date
			// and time. The account's display and full names and the requester's IP and host
			// follow below, with each null turned into an empty string.
			pushNotificationText = pushNotificationText.replace("%sAMAccountName%", userName);
            pushNotificationText = pushNotificationText.replace("%domainDisplayName%", domainDisplayName);
            pushNotificationText = pushNotificationText.replace("%domainName%", domain);
            pushNotificationText = pushNotificationText.replace("%dateTime%", TimeZoneUtil.getPresentDateTime(requestObject, 1L));
            // Needs an AaaUser row for the account. Any failure from here on is logged, and the
            // method returns false.
            DataObject accountDO = ADAuthHandler.getAccountDO(userName, domain, "System");
            Row aaaUser = accountDO.getRow("AaaUser");
            String displayName = (String)aaaUser.get("DISPLAY_NAME");
            String fullName = (String)aaaUser.get("FULL_NAME");
            String ipAddress = requestObject.optString("IP_ADDRESS", null);
            // The host lookup replaces the request's IP address with the one it returns.
            JSONObject hostDetails = CommonUtil.getHostDetails(requestObject, ipAddress);
            String hostName = hostDetails.optString("host");
            ipAddress = hostDetails.optString("ip");
            displayName = displayName==null?"":displayName;
            fullName = fullName==null?"":fullName;
            ipAddress = ipAddress==null?"":ipAddress;
            hostName = hostName==null?"":hostName;
            pushNotificationText = pushNotificationText.replaceAll("%displayName%", displayName); 
            pushNotificationText = pushNotificationText.replaceAll("%fullName%", fullName); 
            pushNotificationText = pushNotificationText.replaceAll("%ipAddress%", ipAddress); 
            pushNotificationText = pushNotificationText.replaceAll("%hostName%", hostName); 

			JSONObject returnValueJSON = new JSONObject();
			returnValueJSON = SendPushNotification.getInstance().sendBulkNotificationToDevices(subject,pushNotificationText,customAttribs,mobUserList, domain);
			String status = returnValueJSON.optString("STATUS");

			// The delivery audit depends on the sender's overall STATUS, while the outcome below
			// depends on the per-device results.
			addPushNotificationAudit(returnValueJSON);

			isPushSuccess = isPushSuccess(returnValueJSON);
			// A failed push ends the request at once: the row is deleted and REQUEST_ID removed,
			// so the next doAuthenticate call starts a new request.
			if(!isPushSuccess)
			{
				deleteRequest(uniqueId);
				mfaProps.remove("REQUEST_ID");
			}
			else
			{
				setPushNotificationStatus(uniqueId);
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while sending push notification. Error:" + e.getMessage());
		}

		return isPushSuccess;
	}

	/*
		Validating push notification
	 */
	public static JSONObject validatePushNotification(Long loginId, Long policyId, JSONObject requestObject, JSONObject result, Long authId) throws Exception
	{
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
		try
		{
			JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
			String operation = mfaProps.optString("OPERATION",null);
			boolean isGina = mfaProps.getBoolean("IS_GINA");
			String status = null;
			String requestID = null;
			String uniquetoken = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN", null);
			// When MFA_PROPS does not show a sent notification, the result is marked as an error
			// and the auth token is invalidated, but the status check below still runs.
			if(!mfaProps.optBoolean("IS_NOTIFICATION_SENT"))
			{
				mfaProps.remove("REQUEST_ID");
				result.put("eSTATUS", "adssp.reset_unlock.accounts.push_notification.device_fail");
				result.put("ERROR", true);
				AuthTokenHandler.invalidateAuthToken(session);
			}
			requestID = mfaProps.optString("REQUEST_ID");

			// A native app sending its device token has that token checked against the request and
			// takes its answer from the request's RESULT. Other clients read the stored STATUS.
			if(requestObject.optBoolean("IS_NATIVE_APP") && !StringUtil.isEmpty(uniquetoken)){
				status = validateOneAuthResult(requestID, uniquetoken, requestObject); 
			} else {
				status = getStatusForRequest(requestID);
			}
			// validateOneAuthResult returns null for an unlisted device, an already set STATUS or
			// a missing row, so native apps then fall back to the stored STATUS.
			if(requestObject.optBoolean("IS_NATIVE_APP") && status==null)
			{
			  status = getStatusForRequest(requestID);
			}
			// status cannot be null here, because every null path above ends in
			// getStatusForRequest, which returns at least an empty string.
			boolean isPushValid = status.equalsIgnoreCase(SUCCESS);
			// Module blocking counts as enabled when the session has no IS_MODULE_BLOCKING_ENABLED
			// attribute.
			Boolean isModuleEnabled = (session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null) ? (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
			if(isPushValid)
			{
				// On success the attempt is audited with result 1, then the row and image are
				// deleted and REQUEST_ID is dropped so the next call starts fresh.
				MFAAudit.addMFAAccessAuthenticatorAudit(authId,"adssp.enrollment.push_notification_auth.heading",1,"adssp.common.text.success");
				deleteRequest(requestID);
				mfaProps.remove("REQUEST_ID");
			}
			else
			{
				// A denial ends the request and invalidates the auth token. Any other status,
				// including an empty one before the user answers, only clears STATUS so the same
				// request can be answered again.
				if(status.equals(DENY))
				{
					result.put("ERROR", true);
					result.put("eSTATUS", status.equals(DENY) ? "adssp.reset_unlock.accounts.push_notification_denied" : "adssp.configuration.enrollment_notificaiton.push_notification.request_expired");
					deleteRequest(requestID);
					mfaProps.remove("REQUEST_ID");
					AuthTokenHandler.invalidateAuthToken(session);
				}
				else
				{
					result.put("eSTATUS", "adssp.reset_unlock.accounts.push_notification_fail");
					deleteStatus(requestID);
				}
				// A failure is audited with result 2 when module blocking is enabled and 6 when it
				// is not, using the status key mapped by getAuditStatus.
				MFAAudit.addMFAAccessAuthenticatorAudit(authId,"adssp.enrollment.push_notification_auth.heading", ( isModuleEnabled ? 2 : 6),getAuditStatus(result));
			}
			if(!isModuleEnabled)
				return result;
			// enrollBlocking records the attempt, whether it succeeded or failed. Only its
			// account-blocked message turns the result into a blocking error and ends the request.
			JSONObject prop = MFAUtil.enrollBlocking(loginId, policyId, isPushValid, requestObject);
			String statusMsg = prop.optString("statusMsg");
			if (!statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")) {
				return result;
			}
			result.put("blockStatus", statusMsg);
			result.put("ERROR", true);
			deleteRequest(requestID);
			mfaProps.remove("REQUEST_ID");
			return result;
		}
		catch (Exception e)
		{
			// An exception without a message becomes the generic authentication-failed key. The
			// message of any other exception is used directly as the status key.
			String errMsg = StringUtil.isEmpty(e.getMessage()) ? "adssp.mfa.common.error.authentication_failed" : e.getMessage();
			logger.severe("Exception while validating push notification. Error:" + errMsg);
			result.put("eSTATUS", errMsg);
		}
		return result;
	}

	/**
	 * Maps an eSTATUS key to an audit message. The four invalid-code keys share one message, QR
	 * and fingerprint failures get their own, and any other key is audited unchanged, or as an
	 * empty string when no key is set.
	 */
	private static String getAuditStatus(JSONObject result)
	{
		String auditStatus = result.optString("eSTATUS",null) != null ? result.optString("eSTATUS",null) : "";
		if(auditStatus.equals("adssp.reset_unlock.accounts.status_msg.totp.enter_valid_ver_code") || "adssp.domain_user.enrollment.auth.invalid_numb".equals(auditStatus) || "adssp.mfa.domain_user.mobile_app_authenticator.enter_code_here".equals(auditStatus) || "adssp.domain_user.enrollment.auth.invalid_code".equals(auditStatus))
		{
			auditStatus = "adssp.login.tfa.audit_invalid_verification_code";
		}
		else if(auditStatus.equals("adssp.reset_unlock.accounts.qr_code_fail"))
		{
			auditStatus = "adssp.login.tfa.audit_invalid_qr_code";
		}
		else if(auditStatus.equals("adssp.reset_unlock.accounts.finger_print_fail"))
		{
			auditStatus = "adssp.login.tfa.audit_invalid_finger_print";
		}

		return auditStatus;
	}

	/*
		Validating QR code
	 */
	public static void validateQRCode(Long loginId,Long policyId,JSONObject requestObject, JSONObject result,Long authId) throws Exception
	{
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
		try
		{
			JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
			String operation = mfaProps.optString("OPERATION",null);
			boolean isGina = mfaProps.getBoolean("IS_GINA");
			// The code generated when the request started is kept in MFA_PROPS under OneAuthCode.
			String requestID = mfaProps.optString("REQUEST_ID");
			String code = mfaProps.optString("OneAuthCode");
			String uniquetoken = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN", null);
			String status = getStatusForRequest(requestID);

			// Valid when the stored STATUS equals that code, ignoring case. An empty STATUS can
			// match only an empty code.
			boolean isQRValid = status.equalsIgnoreCase(code);
            Boolean isModuleEnabled = (session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null)?(Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
			if (isQRValid)
			{
				MFAAudit.addMFAAccessAuthenticatorAudit(authId,"adssp.enrollment.qr_code_auth.heading",1,"adssp.common.text.success");
				// Success and denial also remove OneAuthCode, so the next start generates a new
				// code.
				deleteRequest(requestID);
				mfaProps.remove("REQUEST_ID");
				mfaProps.remove("OneAuthCode");
			}
			else
			{
				if(status.equals(DENY))
				{
					result.put("eSTATUS", "adssp.reset_unlock.accounts.qr_code_denied");
					result.put("ERROR", true);
					deleteRequest(requestID);
					mfaProps.remove("REQUEST_ID");
					mfaProps.remove("OneAuthCode");
					AuthTokenHandler.invalidateAuthToken(session);
				}
				else
				{
					result.put("eSTATUS", "adssp.reset_unlock.accounts.qr_code_fail");
					// A wrong or missing answer keeps the request and its code and only clears
					// STATUS for another try.
					deleteStatus(requestID);
				}
				MFAAudit.addMFAAccessAuthenticatorAudit(authId,"adssp.enrollment.qr_code_auth.heading", ( isModuleEnabled ? 2 : 6),getAuditStatus(result));
			}
			if(!isModuleEnabled)
				return;
			JSONObject prop = MFAUtil.enrollBlocking(loginId, policyId, isQRValid, requestObject);
			String statusMsg = prop.optString("statusMsg");
			if (!statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")) {
				return;
			}
			deleteRequest(requestID);
			mfaProps.remove("REQUEST_ID");
			mfaProps.remove("OneAuthCode");
			result.put("ERROR", true);
			result.put("eSTATUS", statusMsg);
		}
		catch (Exception e)
		{
			String errMsg = StringUtil.isEmpty(e.getMessage()) ? "adssp.mfa.common.error.authentication_failed" : e.getMessage();
			logger.severe("Exception while validating QR code. Error" + errMsg);
			result.put("eSTATUS", errMsg);
		}
	}

	/**
	 * Native-app answer path: finds the request row, also filtered by the device token, splits its
	 * comma-joined token list and looks for an exact match. A listed device on a row with no
	 * STATUS yet gets back the app's RESULT from requestObject. An existing STATUS, an unlisted
	 * device or no row returns null. Unlike the other readers, it uses the adsm CommonUtil
	 * persistence and lets exceptions propagate.
	 */
	public static String validateOneAuthResult(String requestID, String uniquetoken, JSONObject requestObject) throws Exception
	{
		Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTHBUFFER,"REQUEST_ID"), requestID, 0);
		Criteria uniquetokenCrit = new Criteria(Column.getColumn(SSPMOBILEONEAUTHBUFFER, "UNIQUE_TOKEN"), uniquetoken, 12);
		cri = cri.and(uniquetokenCrit);
		DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, cri);
		if(!dataObject.isEmpty())
		{
			Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
			if (it.hasNext())
			{
				Row row = (Row)it.next();
				String statusDB = (String) row.get("STATUS");
				String s = (String) row.get("UNIQUE_TOKEN");
				// split(",") drops trailing empty strings, so tok1,tok2, becomes [tok1, tok2].
				List<String> tokenList = new ArrayList<String>(Arrays.asList(s.split(",")));
				Iterator<String> itToken = tokenList.iterator();
				while (itToken.hasNext())
				{
					String token = itToken.next();
					if(token.equals(uniquetoken)){
						if(statusDB == null){
							return requestObject.optString("RESULT", null); 
						}
						else{
							return null;
						}
					}
				}
			}
		}
		return null;
	}

	/*
		Validating Fingerprint
	 */
	public static void validateFingerprint (Long loginId, Long policyId, JSONObject requestObject, JSONObject result,Long authId) throws Exception
	{
		try
		{
			HttpSession session = (HttpSession) requestObject.get("SESSION");
			JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
			String operation = mfaProps.optString("OPERATION",null);
			boolean isGina = mfaProps.getBoolean("IS_GINA");
			String status = null;
			String requestID = null;
			String uniquetoken = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN", null);
			boolean isFingerprintValid = false;
			
			  requestID = mfaProps.optString("REQUEST_ID");
				// Picks the answer as the push check does: a native app with its token uses its
				// own RESULT, and every other case, fallbacks included, reads the stored STATUS.
				if (requestObject.optBoolean("IS_NATIVE_APP",false) && !StringUtil.isEmpty(uniquetoken))
				{
					status = validateOneAuthResult(requestID, uniquetoken, requestObject);
				}
				else
				{
					status = getStatusForRequest(requestID);
				}
				if(requestObject.optBoolean("IS_NATIVE_APP") && status==null)
				{
				  status = getStatusForRequest(requestID);
				}
				isFingerprintValid = status.equalsIgnoreCase(SUCCESS);
			
				Boolean isModuleEnabled = (session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null)?(Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
			if (isFingerprintValid)
			{
				MFAAudit.addMFAAccessAuthenticatorAudit(authId,"adssp.enrollment.finger_print_auth.heading",1,"adssp.common.text.success");
				if (requestID != null)
				{
				  deleteRequest(requestID);
				  mfaProps.remove("REQUEST_ID");
				} 
			}
			else
			{
				// Each final answer ends the request with its own key. deny also invalidates the
				// auth token; later (too many failures) and disable (fingerprint unavailable) do
				// not.
				if (status.equalsIgnoreCase(DENY))
				{
					result.put("eSTATUS", "adssp.reset_unlock.accounts.finger_print_deny");
					if (requestID != null)
					{
					    deleteRequest(requestID);
					    mfaProps.remove("REQUEST_ID");
					}
					AuthTokenHandler.invalidateAuthToken(session);
					result.put("ERROR", true);
				}
				else if(status.equalsIgnoreCase(LATER))
				{
					result.put("eSTATUS", "adssp.reset_unlock.accounts.mobile_one_auth.too_many_failures");
					if (requestID != null)
					{
					    deleteRequest(requestID);
					    mfaProps.remove("REQUEST_ID");
					}
					result.put("ERROR", true);
				}
				else if(status.equalsIgnoreCase("disable"))
				{
					result.put("eSTATUS", "adssp.mobile.enrollment.touch_id.not_available");
					if (requestID != null)
					{
					    deleteRequest(requestID);
					    mfaProps.remove("REQUEST_ID");
					}
					result.put("ERROR", true);
				}
				else
				{
					// A plain failure ends the attempt for native apps, with token invalidation,
					// while browsers keep the request and only clear STATUS.
					result.put("eSTATUS", "adssp.reset_unlock.accounts.finger_print_fail");
					if(requestObject.optBoolean("IS_NATIVE_APP"))
					{
						if (requestID != null)
						{
						    deleteRequest(requestID);
						    mfaProps.remove("REQUEST_ID");
						}
						AuthTokenHandler.invalidateAuthToken(session);
						result.put("ERROR", true);
					}
					else if (requestID != null)
					{ deleteStatus(requestID);}
				}
				MFAAudit.addMFAAccessAuthenticatorAudit(authId,"adssp.enrollment.finger_print_auth.heading", ( isModuleEnabled ? 2 : 6),getAuditStatus(result));
			}
			if(!isModuleEnabled)
				return;
                       JSONObject prop = MFAUtil.enrollBlocking(loginId, policyId, isFingerprintValid, requestObject);
			String statusMsg = prop.optString("statusMsg");
			if (!statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")) {
				return;
			}
			if (requestID != null)
			{
			    deleteRequest(requestID);
			    mfaProps.remove("REQUEST_ID");
			}
			result.put("ERROR", true);
			result.put("blockStatus", statusMsg);
		}
		catch (Exception e)
		{
			logger.severe("Exception while validating fingerprint. Error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Checks a code typed into the page against the request's secret, with captcha and the stored
	 * STATUS deciding whether the code is checked at all. A non-empty STATUS skips both captcha
	 * and code, so the attempt fails, and it ends if STATUS is deny. The catch block reports
	 * errors through eSTATUS, including the enter-code key thrown for empty or non-numeric input.
	 */
	public static void validateTotp(Long loginId, Long policyId, JSONObject requestObject, JSONObject result, Long authId) throws Exception
	{
		try
		{
			HttpSession session = (HttpSession)requestObject.get("SESSION");
			JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
			Long captchaBitValueForTOTP = MFAUtil.getDefaultCaptchaBitValues().getLong("TOTP_AUTHENTICATOR");
			String operation = mfaProps.optString("OPERATION",null);
			boolean isGina = mfaProps.getBoolean("IS_GINA");
			String requestID = mfaProps.optString("REQUEST_ID");
			String status = getStatusForRequest(requestID);
			String secretKey = "" , enteredCode = "";
			boolean isValidCode = false;
			String uniquetoken = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN", null);
			Long time = 0l;
			// A captcha is required unless the TOTP bit is set in HIDE_CAPTCHA, and only while no
			// STATUS is stored. A failed captcha returns at once, before any audit or blocking
			// count.
			if (((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForTOTP) == 0))
			{
				if (status.length() == 0)
				{
					if (!SelfServiceUtil.validateCaptcha(requestObject, result))
					{
						return;
					}
				}
			}
			if (status.length() == 0)
			{
				enteredCode = requestObject.optString("CONFIRMATION_CODE", null);
				if (!StringUtil.isEmpty(enteredCode))
				{
					// The TOTP secret is the request id without hyphens
					secretKey = requestID.replaceAll("-", "");
					time = System.currentTimeMillis();
					try
					{
						// Codes are HMAC-SHA1 with the digit count of the policy.
						isValidCode = verifyTotpCode(secretKey, enteredCode, time, "HmacSHA1", getTOTPCodeLength(policyId));
					}
					catch(NumberFormatException nfe)
					{
						throw new Exception("adssp.mfa.domain_user.mobile_app_authenticator.enter_code_here");
					}
				}
				else
				{
					throw new Exception("adssp.mfa.domain_user.mobile_app_authenticator.enter_code_here");
				}
			}

			JSONObject prop = new JSONObject();
			Boolean isModuleEnabled = (session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null)?(Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
			// When backup verification for VPN applies, account blocking is skipped after the
			// audit.
			Boolean isVPNBackupVCEnabled = MFAUtil.isBackupVerificationEnabledForVPN(session,mfaProps.optBoolean("IS_BACKUP_VC_CONFIGURED"),requestObject.optString("mfa_code"));
			if(isValidCode)
			{
				MFAAudit.addMFAAccessAuthenticatorAudit(authId,"adssp.enrollment.totp_auth.heading",1,"adssp.common.text.success");
				deleteRequest(requestID);
				mfaProps.remove("REQUEST_ID");
			}
			else
			{
				if(status.equals(DENY))
				{
					result.put("eSTATUS", "adssp.reset_unlock.accounts.totp_denied");
					result.put("ERROR", true);
					deleteRequest(requestID);
					mfaProps.remove("REQUEST_ID");
					AuthTokenHandler.invalidateAuthToken(session);
				}
					else
				{
					// A wrong code, or any STATUS other than deny, is reported as an invalid code,
					// and the request is kept for retry.
					String statusMessage = "adssp.domain_user.enrollment.auth.invalid_code";
					result.put("eSTATUS", statusMessage);
				}
				MFAAudit.addMFAAccessAuthenticatorAudit(authId,"adssp.enrollment.totp_auth.heading", ( isModuleEnabled ? 2 : 6),getAuditStatus(result));
			}
			if (!isModuleEnabled || isVPNBackupVCEnabled)
			{
				return;
			}
			prop = MFAUtil.enrollBlocking(loginId, policyId, isValidCode, requestObject);
			String statusMsg = prop.optString("statusMsg");
			if (!statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")) {
				return;
			}
			deleteRequest(requestID);
			result.put("ERROR", true);
			result.put("blockStatus", statusMsg);
		}
		catch (Exception e)
		{
			String errMsg = StringUtil.isEmpty(e.getMessage()) ? "adssp.mfa.common.error.authentication_failed" : e.getMessage();
			logger.severe("Exception while validating TOTP. Error:" + errMsg);
			result.put("eSTATUS", errMsg);
		}
	}

	/**
	 * Clears the mode bit matching verificationId from every device of the user. Ids outside 1 to
	 * 20, or not one of the four mobile ids, change nothing and still return true. false comes
	 * only from an exception reaching this catch, such as a null verificationId being unboxed.
	 */
	public boolean remove(Long loginId, Long verificationId)
	{
		try
		{
			if (verificationId > 0 && verificationId <= 20)
			{
				if (verificationId == MFAConfigurationHandler.PN_VERIFICATION_ID) {
					removeEnrolledMode(loginId, PUSH_NOTIFICATION_ID);
				} else if (verificationId == MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID) {
					removeEnrolledMode(loginId, FINGERPRINT_ID);
				} else if (verificationId == MFAConfigurationHandler.QR_CODE_VERIFICATION_ID) {
					removeEnrolledMode(loginId, QR_CODE_ID);
				} else if (verificationId == MFAConfigurationHandler.TOTP_VERIFICATION_ID) {
					removeEnrolledMode(loginId, TOTP_ID);
				}
			}

			return true;
		}
		catch (Exception e)
		{
			logger.severe("Exception while removing enrolled mode. Error:" + e.getMessage());
		}
		return false;
	}

	/*
		getting Enrolled Time
	 */
	public static Long getEnrolledTime(Long loginId)
	{
		try
		{
			// Uses only the first device row returned: its MODIFIED_TIME if set, otherwise
			// ENROLLED_TIME. No rows, or a failure, gives 0.
			Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);

			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(SSPMOBILEONEAUTH);
				if(row.get("MODIFIED_TIME") != null)
				{
					return (Long)row.get("MODIFIED_TIME");
				}
				return (Long)row.get("ENROLLED_TIME");
			}

		}
		catch (Exception e)
		{
			logger.severe("Exception while getting Enrolled Time. Error:" + e.getMessage());
		}
		return 0l;
	}

	/**
	 * Interface form of isEnrolled. It checks the merged modes of all devices, without native-app
	 * filtering, and answers with the strings TRUE or FALSE.
	 */
	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject)
	{
		return(isEnrolled(authId,loginId,policyId,false, requestObject) ? "TRUE" : "FALSE");
	}

	/**
	 * Dispatches an enrollment request by its keys, in this order: IS_EDIT with ACTION REMOVE,
	 * then checkStatus, then MOBILE_ONE_AUTH, otherwise loading the page. A successful remove or a
	 * finished registration is signalled by throwing ADSSPException with SUCCESS or
	 * REGISTRATION_SUCCESS, so callers must treat those as normal outcomes. Needs SESSION holding
	 * an ENROLLMENT_TOKEN.
	 */
	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
		String attributeAction = requestObject.optString("ACTION");
		boolean isEdit = requestObject.optBoolean("IS_EDIT");
		Long verificationId = enrollmentToken.getCurrentAuthId();
		// The authenticator defaults to the token's current one. A user already enrolled, or one
		// with nothing left to enroll, may name another through AUTH_ID.
		if(enrollmentToken.isEnrolled() || !enrollmentToken.containsEnrollableAuths())
		{
			if(requestObject.has("AUTH_ID"))
			{
				verificationId = requestObject.optLong("AUTH_ID");
			}
		}
		if (isEdit && attributeAction.equalsIgnoreCase("REMOVE"))
		{
			if(remove(enrollmentToken.getLoginId(), verificationId))
			{
				responseObject.put("sSTATUS", "Success");
				throw new ADSSPException("SUCCESS");
			}
			else {
				responseObject.put("eSTATUS","Failure");
			}
		}
		else if(requestObject.has("checkStatus"))
		{
			// Passes true, so a native app sending its device token counts only that device's
			// enrollment.
			if(isEnrolled(verificationId , enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), true, requestObject))
			{
				requestObject.remove("checkStatus");
				throw new ADSSPException("REGISTRATION_SUCCESS");
			}
			else
			{
				responseObject.put("eSTATUS", "Enroll for Mobile App Authenticator");
			}
		}
		else if(requestObject.has("MOBILE_ONE_AUTH"))
		{
			ArrayList disEnrollment = new ArrayList();
			// register writes the device row first, creating a token if needed, so the
			// disenrollment check below reads the device's new bits.
			register(requestObject, enrollmentToken.getLoginId());
			if(requestObject.has(PUSH_NOTIFICATION_AUTH))
			{
				// Only the value 1 enrolls a mode. Any other value marks it for disenrollment, and
				// absent keys are left alone. Push enrollment also registers the app with the push
				// service.
				if(requestObject.optString(PUSH_NOTIFICATION_AUTH).equals("1"))
				{
					enrollAppForPushNotification(requestObject, enrollmentToken.getLoginId());
					// Each enrolled mode overwrites SOURCE, so the last one in this order wins.
					requestObject.put("SOURCE", "adssp.enrollment.push_notification_auth.heading");
					responseObject.put("sSTATUS", "Success");
				}
				else
				{
					disEnrollment.add(PUSH_NOTIFICATION_AUTH);
				}
			}
			if(requestObject.has(FINGER_PRINT_AUTH))
			{
				if(requestObject.optString(FINGER_PRINT_AUTH).equals("1"))
				{
					requestObject.put("SOURCE", "adssp.enrollment.finger_print_auth.heading");
					responseObject.put("sSTATUS", "Success");
				}
				else
				{
					disEnrollment.add(FINGER_PRINT_AUTH);
				}
			}
			if(requestObject.has(QR_CODE_AUTH))
			{
				if(requestObject.optString(QR_CODE_AUTH).equals("1"))
				{
					requestObject.put("SOURCE", "adssp.enrollment.qr_code_auth.heading");
					responseObject.put("sSTATUS", "Success");
				}
				else
				{
					disEnrollment.add(QR_CODE_AUTH);
				}
			}
			if(requestObject.has(TOTP_AUTH))
			{
				if(requestObject.optString(TOTP_AUTH).equals("1"))
				{
					requestObject.put("SOURCE", "adssp.enrollment.totp_auth.heading");
					responseObject.put("sSTATUS", "Success");
				}
				else
				{
					disEnrollment.add(TOTP_AUTH);
				}
			}
			// User-level enrollment bits are dropped only for listed modes that the device map no
			// longer shows as enrolled.
			disenrollMobileOneAuth(requestObject, disEnrollment, enrollmentToken.getLoginId());
			// updateOneAuthEnrollmentStatus puts this key during register; getString would throw
			// if it were absent.
			String oneAuthUniqueToken = requestObject.getString("ONE_AUTH_UNIQUE_TOKEN");
			if (oneAuthUniqueToken != null)
			{
				responseObject.put("ONE_AUTH_UNIQUE_TOKEN", oneAuthUniqueToken);
			}
		}
		else
		{
			// Page load: the authenticator's enrollment component, icon class and display name
			// come from its getAuthenticatorDetails entry, keyed by the id as a string.
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(verificationId)).optString("VERIFICATION_ENROLL_COMPONENT", null));
			responseObject.put("ICON_CLASS",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(verificationId)).optString("AUTHENTICATOR_ICON_CLASS", null));
			responseObject.put("AUTH_DISPLAY_NAME",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(verificationId)).optString("AUTHENTICATOR_DISPLAY_NAME", null));

			responseObject.put("AUTH_ID", verificationId);
			if(requestObject.optBoolean("IS_NATIVE_APP"))
			{
				// Native apps also learn whether this authenticator, and whether the user as a
				// whole, is enrolled.
				responseObject.put("IS_Enrolled", enrollmentToken.isEnrolled(verificationId));
				responseObject.put("IS_USER_ENROLLED",enrollmentToken.isEnrolled());
			}
			String oneAuthUniqueToken = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN", null);
			if (!StringUtil.isEmpty(oneAuthUniqueToken))
			{
				responseObject.put("ONE_AUTH_UNIQUE_TOKEN", oneAuthUniqueToken);
			}
		}

	}

	/*
		Enrolling for Mobile One Auth
	 */
	public static void register(JSONObject request, Long loginId)
	{
		try
		{
			JSONArray modeProps = getOneAuthProps();
			// optString gives an empty string when no token was sent, so getPrevEnrolledValue
			// returns 0 and a new row and token are created.
			String uniqueToken = request.optString("ONE_AUTH_UNIQUE_TOKEN");
			Long prevValue =  getPrevEnrolledValue(uniqueToken ,loginId);
			Long bitVal = 0l;
			for (int i = 0; i < modeProps.length(); i++)
			{
				JSONObject mode = modeProps.getJSONObject(i);
				String modeName = mode.getString("MODE_NAME");
				Long modeId = mode.getLong("MODE_ID");
				// Each mode's bit position comes from its flag: QR_CODE_ID 0x100 gives 8.
				Long modePos = getModePos(modeId);
				String modeVal = (request.optString(modeName)!=null ? (request.optString(modeName).equals("1") ? "1" : "0" ) : getBitValue(modePos, prevValue));
				if (modeVal.equals("1"))
				{
					bitVal = prevValue | 1 << (int) modePos.longValue();
				}
			}
			updateOneAuthEnrollmentStatus(request, uniqueToken, loginId, bitVal);
		}
		catch(Exception e)
		{
			logger.severe("Exception while registering oneauth enrollment status. Error:" + e.getMessage());
		}
	}

	/*
		Enrolling App for push notification
	 */
	public static boolean enrollAppForPushNotification(JSONObject request, Long loginId)
	{
		boolean result = false;
		Boolean mAppEnrolled = false;
		String loginStatus = null;
		try
		{
			String oldAppToken = request.optString("oldAppToken");
			String newAppToken = request.optString("newAppToken");
			String appBundleId = request.optString("appBundleId");
			String deviceModel = request.optString("DEVICE_MODEL");
			String osVersion = request.optString("OS_VERSION");
			String platform = request.optString("USER_AGENT");
			// Only the user agent NAPP_Android maps to ANDROID. Every other value, including a
			// missing one, is treated as IOS.
			if (platform.equals("NAPP_Android")){
				platform = "ANDROID";
			}else{
				platform = "IOS";
			}
			String deviceId = request.optString("DEVICE_UNIQUE_ID");
			HttpSession session = (HttpSession) request.opt("SESSION");
			// The old and new app tokens are also stored in the session as strings.
			session.setAttribute("appToken", request.optString("oldAppToken") + "");
			session.setAttribute("newAppToken", request.optString("newAppToken") + "");
			if(loginId != null){
				loginStatus = "true";
			}

			if(loginStatus.equals("true"))
			{
				session = (HttpSession)request.opt("SESSION");
				// Device enrollment uses the session's ADMP_SESSION_LOGIN_ID. The loginId
				// parameter only decides whether to go on.
				loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				if(!newAppToken.equals("") && newAppToken != null){
					// A device is registered only when a new app token is present, and the result
					// is true only when PNEnrollmentHandler reports success.
					mAppEnrolled = PNEnrollmentHandler.enrollDevice(loginId, oldAppToken , newAppToken, platform , deviceId, deviceModel, osVersion, appBundleId);
				}
				if(mAppEnrolled)
				{
					result = true;
				}else{
					result = false;
				}
			}
		}
		catch (Exception e)
		{
			result = false;
			logger.severe("Exception while enrolling App for push notification. Error:" + e.getMessage());
		}
		return result;
	}

	/*
		Disenrolling for Mobile One Auth
	 */
	public static void disenrollMobileOneAuth(JSONObject requestObject, ArrayList disEnrollmentList, Long loginId)
	{
		boolean deleteUser = false;
		try
		{
			// Reads the modes with native-app filtering after register has run, so a native
			// request sees the calling device's current modes.
			JSONObject mobileAppAuth = getMobileAppAuthRegValues(requestObject, loginId, true);

			Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, 0);

			DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap",c);

			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("SSPUserPropertyMap");
				if (it.hasNext())
				{

					Row row = (Row) it.next();
					// ENROLLMENT_TYPE holds the user-level bits 256, 512, 1024 and 2048 for the
					// mobile modes. A listed mode is subtracted only when the device map says
					// false: 0x900 minus 2048 for TOTP leaves 256.
					Long enrollmentType = (Long) row.get("ENROLLMENT_TYPE");

					if (disEnrollmentList.contains(PUSH_NOTIFICATION_AUTH) && mobileAppAuth.getString(PUSH_NOTIFICATION_AUTH).equals("false"))
					{
						enrollmentType = enrollmentType - 256L;
					}

					if (disEnrollmentList.contains(FINGER_PRINT_AUTH) && mobileAppAuth.getString(FINGER_PRINT_AUTH).equals("false"))
					{
						enrollmentType = enrollmentType - 512L;
					}

					if (disEnrollmentList.contains(QR_CODE_AUTH) && mobileAppAuth.getString(QR_CODE_AUTH).equals("false"))
					{
						enrollmentType = enrollmentType - 1024L;
					}
					if (disEnrollmentList.contains(TOTP_AUTH) && mobileAppAuth.getString(TOTP_AUTH).equals("false"))
					{
						enrollmentType = enrollmentType - 2048L;
					}
					row.set("ENROLLMENT_TYPE", enrollmentType);
					// A user left with no enrollment bits loses the whole SSPUserPropertyMap row.
					// Otherwise the reduced value is saved.
					if(enrollmentType.equals(0L))
					{
						deleteUser = true;
					}

					obj.updateRow(row);
				}
				if(deleteUser)
				{
					Criteria cri = new Criteria(new Column("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, 0);
					CommonUtil.getPersistence().delete(cri);
				}
				else {
					CommonUtil.getPersistenceLite().update(obj);
				}
			}
		}
		catch (Exception e)
		{
			logger.severe("Exception while disenroll mobile oneauth. Error:" + e.getMessage());
		}
	}

	/**
	 * Drives an authentication attempt across calls. With no pending request for the current
	 * authenticator, or with init=true, it records CURR_AUTH_ID, creates or refreshes the buffer
	 * row and returns what the page needs. With a pending request it either reports the polled
	 * status or validates the answer. Outcomes that end the step are thrown as ADSSPException:
	 * VERIFICATION_SUCCESS, CHOOSE_VERIFY or an error key.
	 */
	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
		JSONObject mfaClientProps = (JSONObject)session.getAttribute("MFA_CLIENT_PROPS");
		Long captchaBitValueForTOTP = MFAUtil.getDefaultCaptchaBitValues().getLong("TOTP_AUTHENTICATOR");
		Long authId = requestObject.getLong("CURR_AUTH_ID");
		String sessionExpiryTime = mfaProps.optString("SESSION_EXPIRY_TIME");
		// A missing, 0 or -1 expiry falls back to the session timeout in minutes, so 1800 seconds
		// gives 30. A session that never expires also gives 30.
		if( sessionExpiryTime.equalsIgnoreCase("-1") || sessionExpiryTime.equalsIgnoreCase("0") || sessionExpiryTime.equalsIgnoreCase("") )
		{

			if(session.getMaxInactiveInterval()<0){
				sessionExpiryTime="30";
			}else{
				sessionExpiryTime=Integer.toString(session.getMaxInactiveInterval()/60);
			}
		}
		// The validation phase needs an authenticator already chosen, a call without init=true and
		// a stored REQUEST_ID.
		if(mfaProps.has("CURR_AUTH_ID") && !requestObject.optString("init").equalsIgnoreCase("true") && mfaProps.optString("REQUEST_ID").length() > 0)
		{
			JSONObject result = new JSONObject();
			// checkAuthStatus is a poll: it only reports STATUS, records a denial in MFA_PROPS and
			// returns.
			if(requestObject.has("checkAuthStatus"))
			{
				checkOneAuthStatus(mfaProps.optString("REQUEST_ID"), responseObject);
				if(responseObject.optString("ONE_AUTH_STATUS").equalsIgnoreCase("deny")){
					mfaProps.put("IS_AUTH_DENIED", true);
				}
				return;
			}
			else if (authId.equals(MFAConfigurationHandler.PN_VERIFICATION_ID))
			{
				validatePushNotification(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(),requestObject,result,authId);
			}
			else if(authId.equals(MFAConfigurationHandler.QR_CODE_VERIFICATION_ID))
			{
				validateQRCode(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(),requestObject,result,authId);
			}
			else if(authId.equals(MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID))
			{
				validateFingerprint(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(),requestObject,result,authId);
			}
			else if(authId.equals(MFAConfigurationHandler.TOTP_VERIFICATION_ID))
			{
				validateTotp(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(),requestObject,result,authId);
			}
			if(!requestObject.has("checkAuthStatus"))
			{
				// IS_NOTIFICATION_SENT is reset after every validation attempt.
				mfaProps.put("IS_NOTIFICATION_SENT", false);

				// A blocking message replaces eSTATUS. Errors are thrown to end the step. Plain
				// failures go back in eSTATUS so the page can retry, and native apps also get the
				// request's REQUEST_ID echoed back.
				if(result.has("eSTATUS") || result.optBoolean("ERROR"))
				{
					if(result.has("blockStatus"))
					{
						result.put("eSTATUS", result.getString("blockStatus"));
					}
					if(result.optBoolean("ERROR"))
					{
						responseObject.put("eSTATUS", result.optString("eSTATUS"));
						throw new ADSSPException(result.optString("eSTATUS"));
					}
					responseObject.put("eSTATUS", result.optString("eSTATUS"));
					if(requestObject.optBoolean("IS_NATIVE_APP"))
					{
						responseObject.put("REQUEST_ID", requestObject.optString("REQUEST_ID"));
					}
				}
				else
				{
					// Success clears CURR_AUTH_ID, so the next call for this user starts a new
					// attempt.
					mfaProps.remove("CURR_AUTH_ID");
					throw new ADSSPException("VERIFICATION_SUCCESS");
				}
			}
		}
		else
		{
			mfaProps.put("CURR_AUTH_ID", authId);
			mfaProps.put("IS_AUTH_DENIED", false);
            
			// A new buffer row is created only when no REQUEST_ID is pending. A reloaded page
			// reuses the pending request, and for every mode except push its expiry is moved
			// forward.
			if(mfaProps.optString("REQUEST_ID").length() == 0)
			{
				if (authId.equals(MFAConfigurationHandler.PN_VERIFICATION_ID))
				{
					if (requestObject.optBoolean("IS_NATIVE_APP"))
					{
						getIsEnrolledDevice(requestObject, responseObject,mfaProps,PUSH_NOTIFICATION_ID);
					}
					// A push failure is audited with result 3 and ends the step. It is thrown as
					// CHOOSE_VERIFY when the user may pick another authenticator, and as the
					// device-failure key otherwise.
					boolean isPushSuccess = sendPushNotification(enrollmentToken.getLoginId(),	enrollmentToken.getDomainName(), mfaProps.optString("OPERATION", null), enrollmentToken.getLoginName(), sessionExpiryTime, requestObject);
					if (!isPushSuccess)
					{
                                                responseObject.put("IS_PUSH_SUCCESS", false);
						if (mfaProps.optBoolean("CHOOSE_VERIFICATION"))
						{
							responseObject.put("eSTATUS", "adssp.reset_unlock.accounts.status.mobile_one_auth.push_send_failed");
							MFAAudit.addMFAAccessAuthenticatorAudit(authId,"adssp.enrollment.push_notification_auth.heading", 3,(String)responseObject.get("eSTATUS"));
                                                	throw new ADSSPException("CHOOSE_VERIFY");
                                                }
						else {
                                                	MFAAudit.addMFAAccessAuthenticatorAudit(authId,"adssp.enrollment.push_notification_auth.heading", 3,"adssp.reset_unlock.accounts.push_notification.device_fail");
							responseObject.put("eSTATUS", "adssp.reset_unlock.accounts.push_notification.device_fail");
							throw new ADSSPException("adssp.reset_unlock.accounts.push_notification.device_fail");
						}
					}
					responseObject.put("IS_PUSH_SUCCESS", true);
					mfaProps.put("IS_NOTIFICATION_SENT", true);
				}
				else if(authId.equals(MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID))
				{
					if (requestObject.optBoolean("IS_NATIVE_APP"))
					{
						getIsEnrolledDevice(requestObject, responseObject,mfaProps,FINGERPRINT_ID);
					}
					// Fingerprint, QR and TOTP rows use the LOGIN_ID from MFA_PROPS, while push
					// uses the enrollment token's login id.
					String uniqueId = updateBuffer(FINGERPRINT_ID, mfaProps.getLong("LOGIN_ID"), new Integer(sessionExpiryTime));
					mfaProps.put("REQUEST_ID", uniqueId);
				}

				else if(authId.equals(MFAConfigurationHandler.QR_CODE_VERIFICATION_ID))
				{
					String uniqueId = updateBuffer(QR_CODE_ID, mfaProps.getLong("LOGIN_ID"), new Integer(sessionExpiryTime));
					// The QR code is kept in both the session and MFA_PROPS. The session copy is
					// rendered below on every start call, and the MFA_PROPS copy is the one
					// validateQRCode compares.
					String code = MFAConfigurationHandler.generateVerificationCode(enrollmentToken.getPolicyId(), ResourceBundleMgr.getInstance().getBundle(requestObject));
					session.setAttribute("OneAuthCode",code);
					mfaProps.put("OneAuthCode",code);
					mfaProps.put("REQUEST_ID", uniqueId);
				}
				else if(authId.equals(MFAConfigurationHandler.TOTP_VERIFICATION_ID))
				{
					String uniqueId = updateBuffer(TOTP_ID, mfaProps.getLong("LOGIN_ID"), new Integer(sessionExpiryTime));
					mfaProps.put("REQUEST_ID", uniqueId);
				}
			}
			else
			{
				if (!authId.equals(MFAConfigurationHandler.PN_VERIFICATION_ID)) {
					updateExpiryTime(mfaProps.optString("REQUEST_ID"), new Integer(sessionExpiryTime));
				}
			}
			String requestId = mfaProps.optString("REQUEST_ID");
			if(authId.equals(MFAConfigurationHandler.QR_CODE_VERIFICATION_ID))
			{
				String code = (String) session.getAttribute("OneAuthCode");
				// The QR image is rebuilt from the session code on each call, so a reused request
				// shows the same code.
				responseObject.put("QR_CODE_STRING", ImageUtil.generateQRCodeForMFA(code));
			}
			else if(authId.equals(MFAConfigurationHandler.TOTP_VERIFICATION_ID))
			{
				int totpCodeLength = getTOTPCodeLength(enrollmentToken.getPolicyId());
				responseObject.put("TOTP_CODE_LENGTH", totpCodeLength);
				// CAPTCHA tells the page to show a captcha when the TOTP bit is clear in
				// HIDE_CAPTCHA, matching the check in validateTotp.
				responseObject.put("CAPTCHA",((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForTOTP) == 0));
			}
			if(requestObject.optBoolean("IS_NATIVE_APP"))
			{
				responseObject.put("REQUEST_ID", requestId);
			}
			// REQUEST_NUMBER is 0 if the request row could not be created or read.
			responseObject.put("REQUEST_NUMBER", getRowNumber(requestId));
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authId)).optString("VERIFICATION_AUTH_COMPONENT", null));

		}
		responseObject.put("CURR_AUTH_ID", authId);
	}

	/**
	 * Tells a native app whether its own token is enrolled for the mode. Apps that support token
	 * hashes get a boolean. Older apps get their own token back when enrolled and a random
	 * 10-character string otherwise, and apps without a token get nothing.
	 */
	private void getIsEnrolledDevice(JSONObject requestObject, JSONObject responseObject, JSONObject mfaProps, long authID)
	{
		try {
			String oneAuthUniqueToken      = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN", null);
			List<String> tokenList         = getUniqueTokenList(authID, mfaProps.getLong("LOGIN_ID"));
			boolean isRegisteredDevice     = tokenList.contains(oneAuthUniqueToken);
			if (MobileUtil.isOneAuthTokenHashSupportedNativeApp(requestObject)) {
				responseObject.put("IS_ENROLLED_DEVICE", isRegisteredDevice);
			} else if (oneAuthUniqueToken != null) {
				responseObject.put("UNIQUE_TOKEN_LIST", isRegisteredDevice ? oneAuthUniqueToken : StringUtil.generateRandomString(10));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception :: SSPMobileAppAuthenticator :: getIsEnrolledDevice "+e.getMessage(), e);
		}
		
	}

	/**
	 * The answer depends only on whether mobile app access is restricted, whatever the policy or
	 * authenticator ids.
	 */
	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		responseObject.put("IS_MOBILE_APP_RESTRICTED",MobileUtil.isMobileAppAccessRestricted());
	}

	/**
	 * Shows the first device row's time, its modification time if set, in the user's format for
	 * the request LOCALE.
	 */
	@Override
	public void loadListViewData(JSONObject requestObject,JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
		responseObject.put("ENROLLED_TIME", TimeZoneUtil.getTimeInCustomFormat(getEnrolledTime(enrollmentToken.getLoginId()),enrollmentToken.getLoginId(), (Locale)requestObject.get("LOCALE")));
	}

	/**
	 * Removes one mobile mode for the selected users in bulk. enrollmentTypeId is looked up in
	 * MOBILE_ENROLLMENT_AUTH_IDS, and its index picks the ENROLLED_MODES bit: 1024 gives index 2
	 * and QR_CODE_ID. EnrollmentReportHandler clears the bit in the enrollment table. Each user
	 * whose enrollment type had the bit is audited with result 1, or with result 3 and the error
	 * message when a step throws.
	 */
	@Override
	public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeId, JSONObject disEnrollData) throws Exception
	{
		JSONObject usersEnrollmentType = disEnrollData.optJSONObject("USERS_VS_ENROLLMENT_TYPE");
		int authIndex = Arrays.asList(MOBILE_ENROLLMENT_AUTH_IDS).indexOf(enrollmentTypeId);
		try
		{
			Long authMods = modeIds[authIndex];
			DerivedColumn userIDColumn = MFAUtil.getDerivedColumnForDisenrollment(domainName, users, loginId);
			EnrollmentReportHandler.updateDisEnrollmentValue(authMods, SSPMOBILEONEAUTH, "ENROLLED_MODES",userIDColumn);

			for (int i=0 ; i<users.length ; i++)
			{
				// USERS_VS_ENROLLMENT_TYPE maps each user name to enrollment-type bits. Users
				// without the bit, or missing from the map (optLong gives 0), get no audit.
				if ((MOBILE_ENROLLMENT_AUTH_IDS[authIndex]&usersEnrollmentType.optLong(users[i]))==MOBILE_ENROLLMENT_AUTH_IDS[authIndex])
				{
					MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), PolicyHandler.getPolicyName(PolicyHandler.getPolicyId(domainName, users[i])),disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"),MOBILE_ENROLLMENT_AUTH_IDS[authIndex], MOBILE_ENROLLMENT_AUTHS_CONFIG_NAME[authIndex], System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"),disEnrollData.optString("USER_AGENT"), 1, "adssp.common.text.success");
				}
			}
			// This delete is not limited to the selected users: it uses only the criterion on
			// ENROLLED_MODES with value 0.
			Criteria criteria = new Criteria(Column.getColumn(SSPMOBILEONEAUTH, SSPMOBILEONEAUTH_ENROLLED_MODES),0l,0);
			DBUtil.delete(criteria);
		}
		catch(Exception e)
		{
			for (int i=0 ; i<users.length ; i++)
			{
				if ((MOBILE_ENROLLMENT_AUTH_IDS[authIndex]&usersEnrollmentType.optLong(users[i]))==MOBILE_ENROLLMENT_AUTH_IDS[authIndex])
				{
					MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), PolicyHandler.getPolicyName(PolicyHandler.getPolicyId(domainName, users[i])),disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"),MOBILE_ENROLLMENT_AUTH_IDS[authIndex], MOBILE_ENROLLMENT_AUTHS_CONFIG_NAME[authIndex], System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"),disEnrollData.optString("USER_AGENT"), 3, e.getMessage());
				}
			}
			logger.log(Level.SEVERE, "Exception in SSPMobileAppAuthenticator disEnroll method.",e);
		}
	}

	/**
	 * Stores no policy settings for this authenticator and always reports success.
	 */
	@Override
	public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		return true;
	}

	/**
	 * Always throws INVALID_AUTH_ID, so this authenticator's configuration cannot be removed
	 * through this call.
	 */
	@Override
	public void removeConfiguration(Long policyId,Long authId) throws Exception
	{
		throw new Exception("INVALID_AUTH_ID");
	}

	/**
	 * Going back from the MFA step deletes the pending buffer row and forgets REQUEST_ID, so the
	 * next start creates a new request. Other operations do nothing. Unlike deleteRequest, this
	 * leaves any QR image file in place.
	 */
	@Override
	public void handleBack(JSONObject requestObject,String operation) throws Exception
	{
		if(operation.equals("MFA"))
		{
			HttpSession session = (HttpSession)requestObject.opt("SESSION");
			JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
			DBUtil.delete(new Criteria(Column.getColumn(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID"), mfaProps.optString("REQUEST_ID",null) ,0));
			mfaProps.remove("REQUEST_ID");
		}
	}
}
