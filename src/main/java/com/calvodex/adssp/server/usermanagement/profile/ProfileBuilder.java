/*
 * Bulk-enrolls the users of one policy into multi-factor methods from imported rows: security
 * question and answer, secondary mail and mobile, Duo, and TOTP secrets for Google, Microsoft,
 * Zoho OneAuth and a custom authenticator. A caller constructs a ProfileBuilder, sets the default
 * locale (used for users with no stored locale), calls buildProfile, then reads the enrolled count
 * and the failed-user map. buildProfile splits the input into batches of up to 2000 users,
 * validates each row, finds or creates the login account and groups accepted rows by login id.
 * enrollUsers then writes each row through updateEnrollmentDO into DataObjects loaded from the
 * enrollment tables, persists them, merges each user's enrollment-type bits and sends
 * notifications and a bulk audit. Validation and enrollment failures are recorded through
 * addFailedUser, and per-method outcomes also go to the MFA enrollment audit.
 */
package com.calvodex.adssp.server.usermanagement.profile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.authenticators.CustomTOTPAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.MicrosoftAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.MobileAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMailAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMobileAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.ZohoOneAuthenticator;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of one bulk-enrollment run: the policy, the input rows, the overwrite flag, the
 * domain, the shared failure map and in-memory copies of the enrollment tables. The static worker
 * methods take the instance as an explicit argument and read and change these fields directly, so
 * one instance should drive one run at a time.
 */
public class ProfileBuilder
{

	/**
	 * Each import field gets a distinct power of two from 1 to 256, so a set of fields fits in one
	 * int by OR-ing them; for example QUESTION | ANSWER | MAIL is 1 + 2 + 8 = 11.
	 */
	public static final int QUESTION = 1;
	public static final int ANSWER = 2;
	public static final int MOBILE_NUMBER = 4;
	public static final int MAIL_ID = 8;
	public static final int DUO_USERS = 16;
	public static final int GOOGLE_AUTH = 32;
	public static final int MS_AUTH = 64;
	public static final int ZOHO_ONEAUTH = 128;
	public static final int CUSTOM_TOTP = 256;

	/**
	 * The two arrays are parallel, with nine entries each, so index i pairs a bit with a name.
	 * Every name is also a key that buildProfile reads from each row Hashtable, for example
	 * "MAIL", "ENROLL_DUO" and "CUSTOM_TOTP". Keep the order and the lengths in step when adding a
	 * field.
	 */
	public static final int[] IMPORT_NAMES_VALUES = { QUESTION, ANSWER, MOBILE_NUMBER, MAIL_ID, DUO_USERS, GOOGLE_AUTH, MS_AUTH, ZOHO_ONEAUTH, CUSTOM_TOTP };
	public static final String[] IMPORT_NAMES = { "QUESTION", "ANSWER", "MOBILE", "MAIL", "ENROLL_DUO", "GOOGLE_AUTH", "MS_AUTH", "ZOHO_ONEAUTH", "CUSTOM_TOTP" };

	/**
	 * COLUMNS and KEYS both have twelve entries and are passed together to getUserProps.
	 * isUserPermitted reads props by names that appear in KEYS ("distinguishedName", "objectGuid",
	 * "primaryGroupID", "accountExpires", "userAccountControl"), so the position pairing with
	 * COLUMNS must be kept when editing either array.
	 */
	private static final String[] COLUMNS = { "SAM_ACCOUNT_NAME", "NAME", "DISPLAY_NAME", "E_MAIL", "NAME", "NAME", "NAME", "DN_STRING", "OBJECT_GUID", "PRIMARY_GROUP_ID", "ACCOUNT_EXPIRY_DATE", "USER_ACCOUNT_CONTROL" };
	private static final String[] KEYS = { "sAMAccountName", "name", "displayName", "mail", "givenName", "initials", "sn", "distinguishedName", "objectGuid", "primaryGroupID", "accountExpires", "userAccountControl" };

	/**
	 * The logger name adds this instance's hashCode, so each run logs under its own logger name.
	 */
	private Logger logger;
	/**
	 * The caller supplies this map and it is filled in place. Keys are account names as written in
	 * the input. Values are either resource keys or plain text. A later failure for the same name
	 * replaces the earlier message.
	 */
	private Map<String, String> failedUsers;
	/**
	 * Holds local accounts created during this run, mapping name to login id, so that the accounts
	 * of users who end up failed can be deleted again after each batch.
	 */
	HashMap<String, Long> newWorkgroupUser;

	/**
	 * Goes up by one only when a lowercased name is first added to enrolledUsers, so several rows
	 * or batches for one user count once.
	 */
	private Long enrolledUsersCount;

	private Long policyId;
	/**
	 * Each value is the list of row Hashtables for one user. The NAME of the first row in each
	 * list identifies that user in the per-batch account lookup.
	 */
	private Hashtable<String, ArrayList> usersToBeEnrolled;
	private Hashtable enrollmentProperties;
	private boolean isOverWrite;
	private String domainName;
	/**
	 * Stays null for local-user runs. Every use in buildProfile sits behind a
	 * !isLocalUserEnrollment check.
	 */
	private String userTableName;
	/**
	 * Holds the lowercased names of users with at least one row written successfully, accumulated
	 * across all batches. addFailedUser consults it, and it drives notifications and the bulk
	 * audit.
	 */
	private ArrayList<String> enrolledUsers;
	/**
	 * Set once from the policy. When true, each Duo row must also pass
	 * DUOAuthenticator.isDuoAuthApiEnrolled before Duo is accepted.
	 */
	private boolean isDuoAuthAPICheckNeeded;

	/**
	 * These are in-memory copies of whole enrollment tables. updateEnrollmentDO, setEnrolledforDuo
	 * and updateCSVEnrollment add, delete or update rows in them, and nothing reaches the database
	 * until enrollUsers calls update on each one.
	 */
	private DataObject userPropertyMapDataObject;
	private DataObject usersPersonalDataObject;
	private DataObject buildInQuestionsDataObject;
	private DataObject customQuestionsDataObject;
	private DataObject duoEnrollmentDataObject;
	private DataObject sspEnrollmentDetailsDataObject;

	/**
	 * Used for the notification language when a user's stored locale id is zero or negative. It is
	 * read only in enrollUsers, so it must be set before buildProfile runs.
	 */
	private Locale defaultLocale;
	private boolean isLocalUserEnrollment;


	public ProfileBuilder(Long policyId, Hashtable<String, ArrayList> usersToBeEnrolled, boolean isOverWrite, Map<String, String> failedUsers, Hashtable enrollmentProperties) throws DataAccessException
	{
		this.policyId = policyId;
		this.usersToBeEnrolled = usersToBeEnrolled;
		this.enrollmentProperties = enrollmentProperties;
		this.isOverWrite = isOverWrite;
		logger = Logger.getLogger(getClass().getName() + "_" + hashCode());
		enrolledUsersCount = 0L;
		this.failedUsers = failedUsers;
		newWorkgroupUser = new HashMap<>();
		// The key must be present and true. A missing key means a domain run, which resolves the
		// domain and its user table from the policy.
		isLocalUserEnrollment = enrollmentProperties.containsKey("IS_LOCAL_USER_ENROLLMENT") && (Boolean) enrollmentProperties.get("IS_LOCAL_USER_ENROLLMENT");
		if (isLocalUserEnrollment)
		{
			// Local users are all filed under this fixed domain name, and it is used both for
			// AaaLogin lookups and for the accounts created through ADSSPUserHandler.addLocalUser.
			this.domainName = "localusers.domain";
		}
		else
		{
			this.domainName = CommonUtil.getDomainName(policyId);
			this.userTableName = DomainUtil.getDomainUserTableName(this.domainName);
		}
		enrolledUsers = new ArrayList<>();
		isDuoAuthAPICheckNeeded = DUOAuthenticator.isAuthAPIConfigured(policyId);
		userPropertyMapDataObject = CommonUtil.getPersistenceLite().get("SSPUserPropertyMap", (Criteria) null);
		usersPersonalDataObject = CommonUtil.getPersistenceLite().get("ADMPUsersPersonal", (Criteria) null);
		buildInQuestionsDataObject = CommonUtil.getPersistenceLite().get("SSPBuildInQAMap", (Criteria) null);
		customQuestionsDataObject = CommonUtil.getPersistenceLite().get("SSPCustomQAMap", (Criteria) null);
		duoEnrollmentDataObject = CommonUtil.getPersistenceLite().get("SSPDuoAuthenticator", (Criteria) null);
		sspEnrollmentDetailsDataObject = CommonUtil.getPersistenceLite().get("SSPEnrollmentDetails", (Criteria) null);
	}

	public void setDefaultLocale(Locale defaultLocale)
	{
		this.defaultLocale = defaultLocale;
	}

	public Locale getDefaultLocale()
	{
		return defaultLocale;
	}

	public Map<String, String> getFailedUsers()
	{
		return failedUsers;
	}

	public Long getEnrolledUsersCount()
	{
		return enrolledUsersCount;

	}

	public Hashtable<String, ArrayList> getUsersToBeEnrolled()
	{
		return usersToBeEnrolled;
	}

	/**
	 * Records a failure unless the lowercased name is already in enrolledUsers. A user who
	 * succeeded on an earlier row or batch is therefore not reported failed by a later row. The
	 * log message is always written, and any exception here is printed and swallowed so the
	 * caller's loop keeps going.
	 */
	private void addFailedUser(String samAccountName, String errorMessage, String logMessage)
	{
		try
		{
			logger.log(Level.INFO, logMessage);
			if (!enrolledUsers.contains(samAccountName.toLowerCase()))
			{
				failedUsers.put(samAccountName, errorMessage);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs the whole enrollment synchronously and returns nothing. Results are read afterwards
	 * through getEnrolledUsersCount and getFailedUsers.
	 */
	public void buildProfile()
	{
		buildProfile(this);
	}

	/**
	 * Everything runs inside one try block. An exception that escapes the per-user handling, for
	 * example from the audit id lookups or a batch query, is printed and ends the run, and any
	 * batches not yet processed are skipped.
	 */
	private static void buildProfile(ProfileBuilder profileBuilderInstance)
	{
		try
		{
			Long policyId = profileBuilderInstance.policyId;
			Hashtable<String, ArrayList> usersToBeEnrolled = profileBuilderInstance.usersToBeEnrolled;
			String userTableName = profileBuilderInstance.userTableName;
			String domainName = profileBuilderInstance.domainName;

			// These audit ids, the local host address and name, and the policy name are worked out
			// once and stored in enrollmentProperties. Every later MFAAudit call reads them from
			// there, so they must be in place before the batch loop starts.
			profileBuilderInstance.enrollmentProperties.put("ENROLLMENT_AUDIT_TYPE_ID", MFAAudit.getMFAAuditTypeId("Enroll"));
			profileBuilderInstance.enrollmentProperties.put("ENROLLMENT_AUDIT_MODULE_ID", MFAAudit.getMFAEnrollmentModuleId((String) profileBuilderInstance.enrollmentProperties.get("ENROLL_MODULE_NAME"), MFAAudit.getMFAAccessEndPointID("PRODUCT")));
			profileBuilderInstance.enrollmentProperties.put("ENROLLMENT_ACCESS_MODE_ID", MFAAudit.getMFAAccessModeId("Desktop"));
			profileBuilderInstance.enrollmentProperties.put("IP_ADDRESS", InetAddress.getLocalHost().getHostAddress());
			profileBuilderInstance.enrollmentProperties.put("HOST", InetAddress.getLocalHost().getHostName());
			profileBuilderInstance.enrollmentProperties.put("POLICY_NAME", PolicyHandler.getPolicyName(profileBuilderInstance.policyId));
			// A caller that did not start the run from a schedule gets "-" as the schedule name in
			// the audit rows.
			if (!profileBuilderInstance.enrollmentProperties.containsKey("SCHEDULE_NAME"))
			{
				profileBuilderInstance.enrollmentProperties.put("SCHEDULE_NAME", "-");
			}

			// Holds the rows of restricted accounts. It is loaded once and passed to
			// isUserPermitted for each domain user.
			DataObject staleAccDO = CommonUtil.getPersistenceLite().get("StaleAccountUsers", (Criteria) null);
			//Enrolling each user
			ArrayList quesList = SQAAuthenticator.getQuestionDetails(policyId);
			JSONObject needToEnroll = new JSONObject();

			// users are processed in batches of at most 2000
			int size = usersToBeEnrolled.size();
			int poolSize = size > 2000 ? 2000 : size;
			String[] samAccountNames = new String[poolSize];

			// One enumerator runs through all batches, so each pass of the inner loop continues
			// from the point where the previous batch stopped.
			Enumeration<ArrayList> usersEnumerator = usersToBeEnrolled.elements();
			ArrayList tempList = new ArrayList();

			JSONArray contactColumnNames = new JSONArray();
			contactColumnNames.put("DENY_DUPLICATE_EMAILID_ENROLLMENT");
			contactColumnNames.put("DENY_DUPLICATE_MOBILENO_ENROLLMENT");
			contactColumnNames.put("SEC_MAIL_MAX_LIMIT");
			contactColumnNames.put("SEC_MOBILE_MAX_LIMIT");
			// Reads the duplicate-contact flags and the secondary mail and mobile limits from the
			// policy's SSPSecurity settings in a single call.
			JSONObject contactColumnData = MFAUtil.getRequiredPCValues(policyId, contactColumnNames, "SSPSecurity");

			boolean isDuplicateMailRestricted = contactColumnData.optBoolean("DENY_DUPLICATE_EMAILID_ENROLLMENT");
			boolean isDuplicateMobileRestricted = contactColumnData.optBoolean("DENY_DUPLICATE_MOBILENO_ENROLLMENT");
			int secMailLimit = contactColumnData.optInt("SEC_MAIL_MAX_LIMIT");
			int secMobileLimit = contactColumnData.optInt("SEC_MOBILE_MAX_LIMIT");

			while (usersEnumerator.hasMoreElements())
			{
				int strIndex = 0;
				DataObject mailDuplicateDO = null;
				DataObject mobileDuplicateDO = null;

				// These sets and lists are rebuilt for every batch. Duplicates inside a batch are
				// caught through the sets. Duplicates against stored data are caught through the
				// DataObjects fetched from the CSV lists.
				Set<String> enrolledMailData = new HashSet();
				Set<String> enrolledMobileData = new HashSet();
				List<String> csvMailList = new ArrayList();
				List<String> csvMobileList = new ArrayList();

				// Gathers up to poolSize users and flattens all their rows into tempList. The
				// names go into samAccountNames, and strIndex counts the users taken, which later
				// shrinks size.
				for (int i = 0; i < poolSize; i++)
				{
					ArrayList userPropList = usersEnumerator.nextElement();

					for (int uPL = 0; uPL < userPropList.size(); uPL++)
					{
						Hashtable userProp = (Hashtable) userPropList.get(uPL);
						tempList.add(userProp);

						// Only the first row of a user adds the name, so a user with three rows
						// fills one slot in samAccountNames.
						if (uPL == 0)
						{
							String userName = ((String) userProp.get("NAME")).trim();
							samAccountNames[strIndex++] = userName;

						}
						String mailId = ((String) userProp.get("MAIL")).trim();
						String mobileNo = ((String) userProp.get("MOBILE")).trim();

						if (mailId != null && !mailId.isEmpty() && !"-".equals(mailId) && isDuplicateMailRestricted)
						{
							csvMailList.add(mailId);
						}
						if (mobileNo != null && !mobileNo.isEmpty() && !"-".equals(mobileNo) && isDuplicateMobileRestricted)
						{
							csvMobileList.add(mobileNo);
						}
					}
				}

				if (csvMailList.size() > 0)
				{
					// Fetches stored verification-code enrollments whose values are among this
					// batch's mails, in one query per batch. The per-row checks below search this
					// DataObject in memory.
					mailDuplicateDO = UserUtil.fetchVCBulkEnrollmentDO("MAIL", csvMailList);
				}

				if (csvMobileList.size() > 0)
				{
					mobileDuplicateDO = UserUtil.fetchVCBulkEnrollmentDO("MOBILE", csvMobileList);
				}

				// Loads the AaaLogin rows for every name in the batch within this domain.
				// getUserLoginId and getUserLoginInfo search this DataObject instead of querying
				// for each user.
				Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), samAccountNames, 8, false);
				DataObject accountDO = CommonUtil.getPersistenceLite().get("AaaLogin", crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false)));

				// This value is fetched once per batch. When it is false, the serial number is
				// taken as "-" and is not validated.
				Boolean isHardwareToken = TOTPUtil.isHardwareToken(policyId);
				for (int i = 0; i < tempList.size(); i++)
				{
					Hashtable enrollProps = (Hashtable) tempList.get(i);
					// A row is skipped without any failure entry only when ALLOW_PARTIAL_EMPTY is
					// explicitly false and the row is flagged IS_PARTIAL_EMPTY true. Every other
					// combination, including either key missing, processes the row.
					if (profileBuilderInstance.enrollmentProperties.get("ALLOW_PARTIAL_EMPTY") == null || ((Boolean) profileBuilderInstance.enrollmentProperties.get("ALLOW_PARTIAL_EMPTY")) || (enrollProps.get("IS_PARTIAL_EMPTY") == null) || (!((Boolean) enrollProps.get("IS_PARTIAL_EMPTY"))))
					{
						String name = ((String) enrollProps.get("NAME")).trim();
						String que = ((String) enrollProps.get("QUESTION")).trim();
						String ans = ((String) enrollProps.get("ANSWER")).trim();
						String mailId = ((String) enrollProps.get("MAIL")).trim();
						String mobileNo = ((String) enrollProps.get("MOBILE")).trim();
						Boolean needToEnrollDuo = (Boolean) enrollProps.get("ENROLL_DUO");
						String customTotpSecret = ((String) enrollProps.get("CUSTOM_TOTP")).trim();
						String googleAuthSecret = ((String) enrollProps.get("GOOGLE_AUTH")).trim();
						String msAuthSecret = ((String) enrollProps.get("MS_AUTH")).trim();
						String zohoOneAuthSecret = ((String) enrollProps.get("ZOHO_ONEAUTH")).trim();
						String hardwareTokenSerialNumber = isHardwareToken ? ((String) enrollProps.get("HARDWARE_TOKEN_SERIAL_NUMBER")).trim() : "-";
						Long queId = enrollProps.get("QUESTION_ID") == null ? 0 : (Long) enrollProps.get("QUESTION_ID");
						List<Long> methodsChosen = new ArrayList<>();

						// The question method is chosen when either a built-in id or question text
						// is present and the answer is neither blank nor "-". "-" is treated as an
						// empty cell throughout.
						if ((queId != 0 || ((que != null && !que.isEmpty()) && !"-".equals(que))) && (ans != null && !ans.isEmpty() && !"-".equals(ans)))
						{
							methodsChosen.add(MFAConfigurationHandler.SQA_VERIFICATION_ID);
						}
						// Mail goes through three checks in order: a general address pattern, the
						// policy's allowed mail format, then duplicates. The first check that
						// fails records the failure, writes an audit with status 0 and skips the
						// whole row, including its other methods.
						if (mailId != null && !mailId.isEmpty() && !("-".equals(mailId)))
						{
							if (!isValidMailAddress(mailId))
							{
								profileBuilderInstance.addFailedUser(name, "adssp.admin.policies.import_enroll_data.invalid_emailid", "Email ID of the user " + name + " is not valid.");

								MFAAudit.addMFAEnrollmentAudit(name, profileBuilderInstance.domainName, (String) profileBuilderInstance.enrollmentProperties.get("INITIATED_BY"), (String) profileBuilderInstance.enrollmentProperties.get("INITIATOR_DOMAIN_NAME"), (String) profileBuilderInstance.enrollmentProperties.get("POLICY_NAME"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_TYPE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_MODULE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.MAIL_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), (String) profileBuilderInstance.enrollmentProperties.get("IP_ADDRESS"), (String) profileBuilderInstance.enrollmentProperties.get("HOST"), (String) profileBuilderInstance.enrollmentProperties.get("USER_AGENT"), (String) profileBuilderInstance.enrollmentProperties.get("SCHEDULE_NAME"), 0, "adssp.admin.policies.import_enroll_data.invalid_emailid");

								continue;
							}
							else if (!VCMailAuthenticator.isMailFormatAllowed(policyId, mailId))
							{
								profileBuilderInstance.addFailedUser(name, "adssp.mfa.enrollment.mail_domain_csv.restricted", "Email ID of the user " + name + " is not in valid format.");

								MFAAudit.addMFAEnrollmentAudit(name, profileBuilderInstance.domainName, (String) profileBuilderInstance.enrollmentProperties.get("INITIATED_BY"), (String) profileBuilderInstance.enrollmentProperties.get("INITIATOR_DOMAIN_NAME"), (String) profileBuilderInstance.enrollmentProperties.get("POLICY_NAME"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_TYPE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_MODULE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.MAIL_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), (String) profileBuilderInstance.enrollmentProperties.get("IP_ADDRESS"), (String) profileBuilderInstance.enrollmentProperties.get("HOST"), (String) profileBuilderInstance.enrollmentProperties.get("USER_AGENT"), (String) profileBuilderInstance.enrollmentProperties.get("SCHEDULE_NAME"), 0, "adssp.mfa.enrollment.mail_domain_csv.restricted");

								continue;
							}
							else
							{
								// An existing user's lookup adds a condition on the user's own
								// LOGIN_ID to the value match. A user with no account yet is
								// checked on the value alone.
								boolean isDuplicateMailId = false;
								if (mailDuplicateDO != null && !mailDuplicateDO.isEmpty())
								{
									Long loginId = getUserLoginId(name, accountDO, profileBuilderInstance);
									Criteria mailCrit = new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", "REGISTERED_CONTACT_VALUE"), mailId, 0);

									if (loginId == null)
									{
										isDuplicateMailId = mailDuplicateDO.getRow("SSPVerificationCodeEnrollment", mailCrit) != null;
									}
									else
									{
										Criteria mailOverwriteCrit = mailCrit;
										mailOverwriteCrit = mailOverwriteCrit.and(Column.getColumn("SSPVerificationCodeEnrollment", "LOGIN_ID"), loginId, 1);
										isDuplicateMailId = mailDuplicateDO.getRow("SSPVerificationCodeEnrollment", mailOverwriteCrit) != null;
									}
								}
								// The set check catches a second row in the same batch that reuses
								// a mail already accepted, as long as duplicate mails are denied.
								// The lookup result catches stored enrollments.
								if ((isDuplicateMailRestricted && enrolledMailData.contains(mailId)) || isDuplicateMailId)
								{
									profileBuilderInstance.addFailedUser(name, "adssp_domain_user_enrollment_ver_code_duplicate_email_id", "Email ID of the user " + name + " is already enrolled.");

									MFAAudit.addMFAEnrollmentAudit(name, profileBuilderInstance.domainName, (String) profileBuilderInstance.enrollmentProperties.get("INITIATED_BY"), (String) profileBuilderInstance.enrollmentProperties.get("INITIATOR_DOMAIN_NAME"), (String) profileBuilderInstance.enrollmentProperties.get("POLICY_NAME"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_TYPE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_MODULE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.MAIL_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), (String) profileBuilderInstance.enrollmentProperties.get("IP_ADDRESS"), (String) profileBuilderInstance.enrollmentProperties.get("HOST"), (String) profileBuilderInstance.enrollmentProperties.get("USER_AGENT"), (String) profileBuilderInstance.enrollmentProperties.get("SCHEDULE_NAME"), 0, "adssp_domain_user_enrollment_ver_code_duplicate_email_id");

									continue;
								}
								// The value is added to the set only after it passes, so a
								// rejected row does not block the same mail in a later row.
								enrolledMailData.add(mailId);
								methodsChosen.add(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
							}
						}

						// Mobile numbers follow the same order as mail: the pattern in
						// isValidMobileNumber, the policy's allowed format, then the in-batch and
						// stored duplicate checks. The audits carry the SMS method id.
						if (mobileNo != null && !mobileNo.isEmpty() && !("-".equals(mobileNo)))
						{
							if (!isValidMobileNumber(mobileNo))
							{
								profileBuilderInstance.addFailedUser(name, "adssp.admin.policies.import_enroll_data.invalid_mobile_number", "Mobile Number of the user " + name + " is not valid.");

								MFAAudit.addMFAEnrollmentAudit(name, profileBuilderInstance.domainName, (String) profileBuilderInstance.enrollmentProperties.get("INITIATED_BY"), (String) profileBuilderInstance.enrollmentProperties.get("INITIATOR_DOMAIN_NAME"), (String) profileBuilderInstance.enrollmentProperties.get("POLICY_NAME"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_TYPE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_MODULE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.SMS_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), (String) profileBuilderInstance.enrollmentProperties.get("IP_ADDRESS"), (String) profileBuilderInstance.enrollmentProperties.get("HOST"), (String) profileBuilderInstance.enrollmentProperties.get("USER_AGENT"), (String) profileBuilderInstance.enrollmentProperties.get("SCHEDULE_NAME"), 0, "adssp.admin.policies.import_enroll_data.invalid_mobile_number");

								continue;
							}
							else if (!VCMobileAuthenticator.isMobileFormatAllowed(policyId, mobileNo))
							{
								profileBuilderInstance.addFailedUser(name, "adssp.mfa.enrollment.mobile_format_csv.restricted", "Mobile Number of the user " + name + " is not in the valid format.");

								MFAAudit.addMFAEnrollmentAudit(name, profileBuilderInstance.domainName, (String) profileBuilderInstance.enrollmentProperties.get("INITIATED_BY"), (String) profileBuilderInstance.enrollmentProperties.get("INITIATOR_DOMAIN_NAME"), (String) profileBuilderInstance.enrollmentProperties.get("POLICY_NAME"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_TYPE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_MODULE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.SMS_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), (String) profileBuilderInstance.enrollmentProperties.get("IP_ADDRESS"), (String) profileBuilderInstance.enrollmentProperties.get("HOST"), (String) profileBuilderInstance.enrollmentProperties.get("USER_AGENT"), (String) profileBuilderInstance.enrollmentProperties.get("SCHEDULE_NAME"), 0, "adssp.mfa.enrollment.mobile_format_csv.restricted");

								continue;
							}
							else
							{
								boolean isDuplicateMobileNo = false;
								if (mobileDuplicateDO != null && !mobileDuplicateDO.isEmpty())
								{
									Criteria mobileCrit = new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", "REGISTERED_CONTACT_VALUE"), mobileNo, 0);
									Long loginId = getUserLoginId(name, accountDO, profileBuilderInstance);

									if (loginId == null)
									{
										isDuplicateMobileNo = mobileDuplicateDO.getRow("SSPVerificationCodeEnrollment", mobileCrit) != null;
									}
									else
									{
										Criteria mobileOverwriteCrit = mobileCrit;
										mobileOverwriteCrit = mobileOverwriteCrit.and(Column.getColumn("SSPVerificationCodeEnrollment", "LOGIN_ID"), loginId, 1);
										isDuplicateMobileNo = mobileDuplicateDO.getRow("SSPVerificationCodeEnrollment", mobileOverwriteCrit) != null;
									}
								}
								if ((isDuplicateMobileRestricted && enrolledMobileData.contains(mobileNo)) || isDuplicateMobileNo)
								{
									profileBuilderInstance.addFailedUser(name, "adssp_domain_user_enrollment_ver_code_duplicate_mob_num", "Mobile Number of the user " + name + " is already enrolled.");

									MFAAudit.addMFAEnrollmentAudit(name, profileBuilderInstance.domainName, (String) profileBuilderInstance.enrollmentProperties.get("INITIATED_BY"), (String) profileBuilderInstance.enrollmentProperties.get("INITIATOR_DOMAIN_NAME"), (String) profileBuilderInstance.enrollmentProperties.get("POLICY_NAME"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_TYPE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_MODULE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.SMS_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), (String) profileBuilderInstance.enrollmentProperties.get("IP_ADDRESS"), (String) profileBuilderInstance.enrollmentProperties.get("HOST"), (String) profileBuilderInstance.enrollmentProperties.get("USER_AGENT"), (String) profileBuilderInstance.enrollmentProperties.get("SCHEDULE_NAME"), 0, "adssp_domain_user_enrollment_ver_code_duplicate_mob_num");

									continue;
								}
								enrolledMobileData.add(mobileNo);
								methodsChosen.add(MFAConfigurationHandler.SMS_VERIFICATION_ID);

							}
						}

						// A null ENROLL_DUO means no Duo. When the Auth API check is on and the
						// user is not confirmed there, the row is skipped with a failure entry.
						if (needToEnrollDuo != null && needToEnrollDuo)
						{
							if ((profileBuilderInstance.isDuoAuthAPICheckNeeded) && !DUOAuthenticator.isDuoAuthApiEnrolled(name, profileBuilderInstance.domainName, profileBuilderInstance.policyId, null))
							{
								profileBuilderInstance.addFailedUser(name, "adssp.admin.policies.import_enroll_data.invalid_duo_security", "Duo Security enrollment is not valid for the user " + name + " in accordance with AuthAPI.");
								continue;
							}
							methodsChosen.add(MFAConfigurationHandler.DUO_VERIFICATION_ID);
						}

						// The secret must be valid for the custom authenticator. On a
						// hardware-token policy the serial number must also pass. Failure messages
						// are built from the localized text and the configured authenticator name,
						// escaped for HTML.
						if (!StringUtil.isEmpty(customTotpSecret) && !"-".equals(customTotpSecret))
						{
							JSONObject configDeatils = new JSONObject();
							configDeatils = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
							String customTOTPAuthenticatorName = configDeatils.getString("AUTHENTICATOR_NAME");
							ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
							if (!TOTPUtil.isValidSecretKey(customTotpSecret, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID))
							{
								profileBuilderInstance.addFailedUser(name, MessageFormat.format(rb.getString("adssp.config.quick_enroll.custom_totp_auth.error.invalid_key"), StringEscapeUtils.escapeHtml(customTOTPAuthenticatorName)), "Custom TOTP secret key for the user " + name + " is not valid.");
								continue;
							}
							else if (isHardwareToken && !TOTPUtil.isValidHardwareSerialNumber(hardwareTokenSerialNumber))
							{
								profileBuilderInstance.addFailedUser(name, MessageFormat.format(rb.getString("adssp.config.quick_enroll.custom_totp_auth.error.invalid_serial_number"), StringEscapeUtils.escapeHtml(customTOTPAuthenticatorName)), "Hardware token serial number for the user " + name + " is not valid.");
								profileBuilderInstance.logger.log(Level.INFO, "The length of the of the CustomTOTP Hardware Serial Number is" + hardwareTokenSerialNumber.length() + "The excpeted length of Custom TOTP Hardware Serial Number must be greater than 4 and less than 50");

								continue;
							}

							customTotpSecret = TOTPUtil.parseSecretKey(customTotpSecret).toUpperCase();
							methodsChosen.add(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
						}

						// The Google, Microsoft and Zoho OneAuth secrets each follow one pattern:
						// validate against that method's id, record a failure and skip the row if
						// invalid, otherwise normalize and choose the method.
						if (!StringUtil.isEmpty(googleAuthSecret) && !"-".equals(googleAuthSecret))
						{
							if (!TOTPUtil.isValidSecretKey(googleAuthSecret, MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID))
							{
								profileBuilderInstance.addFailedUser(name, "adssp.config.quick_enroll.google_auth.error.invalid_key", "Google Authenticator secret key for the user " + name + " is not valid.");
								continue;
							}

							googleAuthSecret = TOTPUtil.parseSecretKey(googleAuthSecret).toUpperCase();
							methodsChosen.add(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID);
						}

						if (!StringUtil.isEmpty(msAuthSecret) && !"-".equals(msAuthSecret))
						{
							if (!TOTPUtil.isValidSecretKey(msAuthSecret, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID))
							{
								profileBuilderInstance.addFailedUser(name, "adssp.config.quick_enroll.ms_auth.error.invalid_key", "Microsoft Authenticator secret key for the user " + name + " is not valid.");
								continue;
							}

							msAuthSecret = TOTPUtil.parseSecretKey(msAuthSecret).toUpperCase();
							methodsChosen.add(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);

						}

						if (!StringUtil.isEmpty(zohoOneAuthSecret) && !"-".equals(zohoOneAuthSecret))
						{
							if (!TOTPUtil.isValidSecretKey(zohoOneAuthSecret, MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID))
							{
								profileBuilderInstance.addFailedUser(name, "adssp.config.quick_enroll.zoho_auth.error.invalid_key", "Zoho OneAuth secret key for the user " + name + " is not valid.");
								continue;
							}
							zohoOneAuthSecret = TOTPUtil.parseSecretKey(zohoOneAuthSecret).toUpperCase();
							methodsChosen.add(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
						}

						// A row that reaches this point with no method chosen fails with the
						// empty-values key. A row whose cells are all "-" or blank ends up here.
						if (methodsChosen.isEmpty())
						{
							profileBuilderInstance.addFailedUser(name, "adssp.admin.policies.import_enroll_data.empty_values", "Some of the values are empty : " + name);
						}
						else
						{
							try
							{

								boolean isUserHasPermission = false;
								Properties props = new Properties();
								if (!profileBuilderInstance.isLocalUserEnrollment)
								{
									// Loads the user-table rows for the whole batch's names.
									// getUserProps then picks this user's attributes under the
									// names in KEYS.
									DataObject usersDO = DBUtil.getPersistenceLite().get(userTableName, new Criteria(Column.getColumn(userTableName, "SAM_ACCOUNT_NAME"), samAccountNames, 8, false)); //No I18N
									props = com.adventnet.sym.adsm.common.server.util.UserUtil.getUserProps(usersDO, userTableName, name, COLUMNS, KEYS); //To get users props
									isUserHasPermission = isUserPermitted(props, name, staleAccDO, profileBuilderInstance);//No I18N
								}

								if (isUserHasPermission || profileBuilderInstance.isLocalUserEnrollment)
								{
									Long loginId = null;
									if (!profileBuilderInstance.isLocalUserEnrollment)
									{
										Hashtable loginInfo = getUserLoginInfo(name, accountDO, props, profileBuilderInstance);
										loginId = (Long) loginInfo.get("loginId");
									}
									else
									{
										// Local users are looked up by name in accountDO. A
										// missing local account is created with only the name set.
										loginId = getUserLoginId(name, accountDO, profileBuilderInstance);
										if (loginId == null)
										{
											Properties prop = new Properties();
											prop.put("name", name);
											try
											{
												loginId = ADSSPUserHandler.addLocalUser(prop, domainName);
												// The account DataObject is fetched again with the
												// batch criteria, so later rows for this name find
												// the new account instead of creating a second one.
												accountDO = DBUtil.getPersistenceLite().get("AaaLogin", crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false)));
												profileBuilderInstance.newWorkgroupUser.put(name, loginId);
											}
											catch (ADSSPException e)
											{
												// An ADSSPException from account creation is
												// reported as license exhaustion. Any other
												// exception reports its own message, and the row is
												// skipped in both cases.
												profileBuilderInstance.addFailedUser(name, "adssp.admin.policies.import_enroll_data.license_count_exceed", "License Count Exceeded! User skipped from enrollment : " + name);
												continue;
											}
											catch (Exception e)
											{
												String errMsg = e.getMessage();
												profileBuilderInstance.addFailedUser(name, errMsg, "User creation failed kindly check your inputs for: " + name);
												continue;
											}
										}
									}
									if (loginId == null)
									{
										// Keeps any message already recorded for this name.
										// Otherwise the license-exceeded key is used.
										String errorMessage = profileBuilderInstance.failedUsers.containsKey(name) ? profileBuilderInstance.failedUsers.get(name) : "adssp.admin.policies.import_enroll_data.license_count_exceed";
										profileBuilderInstance.addFailedUser(name, errorMessage, "User skipped from enrollment : " + name);
									}
									else
									{
										Hashtable hash = new Hashtable();
										// With no built-in id but some question text, the text is
										// matched against the policy's built-in questions. A match
										// turns it into that question's id. No match keeps the
										// text under "Que", which updateEnrollmentDO stores as a
										// custom question.
										if (queId == 0 && !que.equals(""))
										{

											Long questionId = getBuildInQuestionId(quesList, que);
											if (questionId.equals(0L))
											{
												hash.put("Que", que);

											}
											else
											{
												queId = questionId;
											}
										}
										// This Hashtable carries everything updateEnrollmentDO
										// needs for one row. Its keys must match the names read
										// there, for example "QId", "samAccName" and
										// "methodsChosen".
										hash.put("Answer", ans);
										hash.put("QId", queId);
										hash.put("LoginId", loginId);
										hash.put("samAccName", name);
										hash.put("Mobile", mobileNo);
										hash.put("MailId", mailId);
										hash.put("enrollDuo", needToEnrollDuo);
										hash.put("customTOTP", customTotpSecret);
										hash.put("googleAuth", googleAuthSecret);
										hash.put("msAuth", msAuthSecret);
										hash.put("zohoOneAuth", zohoOneAuthSecret);
										hash.put("hardwareTokenSerialNumber", hardwareTokenSerialNumber);
										hash.put("methodsChosen", methodsChosen);
										// append groups rows under the login id. A user with two
										// CSV rows gets a JSONArray of two Hashtables under one
										// key, and the limit check and enrollUsers both walk that
										// array.
										needToEnroll.append(Long.toString(loginId), hash);
									}
								}
							}
							catch (Exception e)
							{
								// A failure in permission checks, account creation or hash
								// building fails only this row. The message falls back to "-" when
								// the exception has none.
								String message = (e.getMessage() != null) ? e.getMessage() : "-";
								profileBuilderInstance.addFailedUser(name, message, message);
							}
						}
					}
				}

				// Secondary limits are applied only when something is left to enroll and at least
				// one limit is not -1. -1 switches the matching check off.
				if (needToEnroll.length() != 0 && (secMailLimit != -1 || secMobileLimit != -1))
				{
					ArrayList<String> keysToRemove = new ArrayList<String>();
					boolean isOverWrite = profileBuilderInstance.isOverWrite;

					for (String key : needToEnroll.keySet())
					{
						JSONArray userEnrollDetails = needToEnroll.optJSONArray(key);
						JSONArray computedDetails = new JSONArray();

						Integer mailCount = 0;
						Integer mobileCount = 0;
						// When not overwriting, counting starts from the contacts the user already
						// has stored. In overwrite mode it starts at 0, since enrollUsers clears
						// the old values first.
						if (!isOverWrite)
						{
							mailCount = UserUtil.getMailMobileData(Long.valueOf(key), "MAIL", false).length();
							mobileCount = UserUtil.getMailMobileData(Long.valueOf(key), "MOBILE", false).length();
						}
						for (int i = 0; i < userEnrollDetails.length(); i++)
						{
							Hashtable<String, String> hash = (Hashtable<String, String>) userEnrollDetails.get(i);
							String mailId = (String) hash.get("MailId");
							String mobile = (String) hash.get("Mobile");
							String name = (String) hash.get("samAccName");
							name = name.trim();
							// Example: a limit of 2 and one stored mail give a starting count of
							// 1. The user's first row with a mail raises it to 2 and passes. A
							// second such row raises it to 3, which is above 2, so that row fails
							// and is dropped. Rows with "-" do not count.
							if (secMailLimit != -1 && !mailId.equals("-") && ((mailCount = mailCount + 1) > secMailLimit))
							{
								profileBuilderInstance.addFailedUser(name, "adssp.admin.policies.import_enroll_data.secondary_mail_count_exceed", "Secondary email enrollment limit exceeded. User skipped from enrollment. : " + name);

								MFAAudit.addMFAEnrollmentAudit(name, profileBuilderInstance.domainName, (String) profileBuilderInstance.enrollmentProperties.get("INITIATED_BY"), (String) profileBuilderInstance.enrollmentProperties.get("INITIATOR_DOMAIN_NAME"), (String) profileBuilderInstance.enrollmentProperties.get("POLICY_NAME"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_TYPE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_MODULE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.MAIL_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), (String) profileBuilderInstance.enrollmentProperties.get("IP_ADDRESS"), (String) profileBuilderInstance.enrollmentProperties.get("HOST"), (String) profileBuilderInstance.enrollmentProperties.get("USER_AGENT"), (String) profileBuilderInstance.enrollmentProperties.get("SCHEDULE_NAME"), 0, "adssp.admin.policies.import_enroll_data.secondary_mail_count_exceed");
							}
							else if (secMobileLimit != -1 && !mobile.equals("-") && ((mobileCount = mobileCount + 1) > secMobileLimit))
							{
								profileBuilderInstance.addFailedUser(name, "adssp.admin.policies.import_enroll_data.secondary_mobile_count_exceed", "Secondary mobile number enrollment limit exceeded. User skipped from enrollment. : " + name);

								MFAAudit.addMFAEnrollmentAudit(name, profileBuilderInstance.domainName, (String) profileBuilderInstance.enrollmentProperties.get("INITIATED_BY"), (String) profileBuilderInstance.enrollmentProperties.get("INITIATOR_DOMAIN_NAME"), (String) profileBuilderInstance.enrollmentProperties.get("POLICY_NAME"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_TYPE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_MODULE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.SMS_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), (String) profileBuilderInstance.enrollmentProperties.get("IP_ADDRESS"), (String) profileBuilderInstance.enrollmentProperties.get("HOST"), (String) profileBuilderInstance.enrollmentProperties.get("USER_AGENT"), (String) profileBuilderInstance.enrollmentProperties.get("SCHEDULE_NAME"), 0, "adssp.admin.policies.import_enroll_data.secondary_mobile_count_exceed");
							}
							else
							{
								computedDetails.put(userEnrollDetails.get(i));
							}
						}
						// Surviving rows replace the user's array. A user with no rows left is
						// collected for removal, and removal waits until after the loop because
						// removing keys while iterating keySet would break the iteration.
						if (!computedDetails.isEmpty())
						{
							needToEnroll.put(key, computedDetails);
						}
						else
						{
							keysToRemove.add(key);
						}

					}
					for (String key : keysToRemove)
					{
						needToEnroll.remove(key);
					}
				}

				if (needToEnroll.length() != 0)
				{
					enrollUsers(needToEnroll, profileBuilderInstance);
				}
				// Local accounts created in this run for names that ended up in failedUsers are
				// deleted, so a failed row does not leave an unused account. The failed list is
				// copied first, so the loop does not walk the live map while deletions run.
				if (profileBuilderInstance.isLocalUserEnrollment)
				{
					List<String> failedUserList = new ArrayList<String>(profileBuilderInstance.failedUsers.keySet());
					for (String userName : failedUserList)
					{
						if (profileBuilderInstance.newWorkgroupUser.containsKey(userName))
						{
							Table aaaLoginTable = new Table("AaaLogin"); //No i18N
							SelectQuery failedUserSelectQuery = new SelectQueryImpl(aaaLoginTable);
							failedUserSelectQuery.addSelectColumn(new Column(null, "*")); //No i18N
							Criteria failedUsercrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), profileBuilderInstance.newWorkgroupUser.get(userName), 0, false);
							failedUsercrit = failedUsercrit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));//No i18N
							failedUserSelectQuery.setCriteria(failedUsercrit);
							DataObject failedUserAccountDO = DBUtil.getPersistenceLite().get(failedUserSelectQuery);
							if (!failedUserAccountDO.isEmpty())
							{
								Row failedUserRow = failedUserAccountDO.getFirstRow("AaaLogin");
								ADSSPUserHandler.deleteADSSPUser((Long) failedUserRow.get("LOGIN_ID"));
							}
						}
					}
				}

				// Example: size 4500 with 2000 users taken leaves 2500. The next batch size is
				// min(2000, 2500) = 2000, and when size reaches 0, the enumerator has no more
				// elements and the loop ends.
				size = size - strIndex;
				poolSize = size > 2000 ? 2000 : size;

				samAccountNames = new String[poolSize];
				tempList = new ArrayList();
				// The per-batch buffers are replaced with empty ones. Otherwise rows and names
				// from the previous batch would be processed again.
				needToEnroll = new JSONObject();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes one batch: optional overwrite clearing, per-row writes through updateEnrollmentDO,
	 * persisting the changed DataObjects, merging each user's enrollment-type bits, then
	 * notifications and a bulk audit. Any exception is printed and ends the call, and nothing
	 * after the failing step runs.
	 */
	private static void enrollUsers(JSONObject enrollList, ProfileBuilder profileBuilderInstance)
	{

		try
		{

			// The table copies are reloaded at the start of each call. Each batch therefore starts
			// from the current database contents rather than the snapshot taken in the constructor
			// or by the previous batch.
			profileBuilderInstance.userPropertyMapDataObject = CommonUtil.getPersistenceLite().get("SSPUserPropertyMap", (Criteria) null);
			profileBuilderInstance.usersPersonalDataObject = CommonUtil.getPersistenceLite().get("ADMPUsersPersonal", (Criteria) null);
			profileBuilderInstance.buildInQuestionsDataObject = CommonUtil.getPersistenceLite().get("SSPBuildInQAMap", (Criteria) null);
			profileBuilderInstance.customQuestionsDataObject = CommonUtil.getPersistenceLite().get("SSPCustomQAMap", (Criteria) null);
			profileBuilderInstance.duoEnrollmentDataObject = CommonUtil.getPersistenceLite().get("SSPDuoAuthenticator", (Criteria) null);
			profileBuilderInstance.sspEnrollmentDetailsDataObject = CommonUtil.getPersistenceLite().get("SSPEnrollmentDetails", (Criteria) null);

			JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1L);
			Iterator keys = enrollList.keys();
			List<Long> loginIds = new ArrayList();
			List<Long> methodsChosen = new ArrayList();
			boolean isOverWrite = profileBuilderInstance.isOverWrite;
			Long policyId = profileBuilderInstance.policyId;
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				JSONArray list = (JSONArray) enrollList.get(key);

				for (int j = 0; j < list.length(); j++)
				{
					Hashtable hash = (Hashtable) list.get(j);
					Long loginId = (Long) hash.get("LoginId");
					methodsChosen = (List<Long>) hash.get("methodsChosen");
					String sAN = (String) hash.get("samAccName");

					// With overwrite on, the user's old questions, mails and mobiles are cleared,
					// but only while the login id is not yet in loginIds. A later row for the same
					// user, after an earlier row succeeded, does not wipe what that row stored.
					if (isOverWrite && !loginIds.contains(loginId))
					{
						if (hash.containsKey("Answer") && !("-".equals(hash.get("Answer"))))
						{
							profileBuilderInstance.buildInQuestionsDataObject.deleteRows("SSPBuildInQAMap", new Criteria(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"), Long.valueOf(key), 0));
							profileBuilderInstance.customQuestionsDataObject.deleteRows("SSPCustomQAMap", new Criteria(Column.getColumn("SSPCustomQAMap", "USER_LOGIN_ID"), Long.valueOf(key), 0));
						}

						if (hash.containsKey("MailId") && !"-".equals(hash.get("MailId")))
						{
							UserUtil.removeMailMobData(loginId, "MAIL", null, true);
						}

						if (hash.containsKey("Mobile") && !"-".equals(hash.get("Mobile")))
						{
							UserUtil.removeMailMobData(loginId, "MOBILE", null, true);
						}
					}

					// A login id is added to loginIds only when its row succeeds. The user counts
					// once in enrolledUsers and enrolledUsersCount, whatever their number of rows.
					if (updateEnrollmentDO(hash, profileBuilderInstance))
					{
						loginIds.add(loginId);
						if (!profileBuilderInstance.enrolledUsers.contains(sAN.toLowerCase()))
						{
							profileBuilderInstance.enrolledUsers.add(sAN.toLowerCase());
							profileBuilderInstance.enrolledUsersCount++;
						}
					}

				}

			}
			// The table DataObjects are persisted in a fixed order after all rows of the batch are
			// processed, so the batch's additions, updates and deletions are written together.
			CommonUtil.getPersistenceLite().update(profileBuilderInstance.buildInQuestionsDataObject);
			CommonUtil.getPersistenceLite().update(profileBuilderInstance.usersPersonalDataObject);
			CommonUtil.getPersistenceLite().update(profileBuilderInstance.customQuestionsDataObject);

			CommonUtil.getPersistenceLite().update(profileBuilderInstance.duoEnrollmentDataObject);
			CommonUtil.getPersistenceLite().update(profileBuilderInstance.sspEnrollmentDetailsDataObject);

			for (int i = 0; i < loginIds.size(); i++)
			{
				updateCSVEnrollment(profileBuilderInstance.userPropertyMapDataObject, loginIds.get(i), policyId, methodsChosen);
			}

			CommonUtil.getPersistenceLite().update(profileBuilderInstance.userPropertyMapDataObject);

			String domainName = profileBuilderInstance.domainName;
			Hashtable keyPairValue = new Hashtable();
			// The time, access URL and blank IP and host are shared by every notification. The
			// authenticator name and action text are overwritten for each user inside the loop.
			keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(System.currentTimeMillis(), dateFormatMap));
			keyPairValue.put("ipAddress", " ");
			keyPairValue.put("hostName", " ");
			keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
			ArrayList nIds = new ArrayList();

			// These three notification ids go to sendNotification for every enrolled user.
			nIds.add(13L); //No I18N
			nIds.add(14L); // No I18N
			nIds.add(19L); // No I18N

			HashMap<String, List> authenticatorNameHash = new HashMap();
			List<String> authDisplayNames = EnrollmentHandler.getAuthenticatorDisplayNames(methodsChosen,policyId);

			for (int i = 0; i < profileBuilderInstance.enrolledUsers.size(); i++)
			{
				// A stored locale id of zero or below falls back to defaultLocale, which therefore
				// has to be set before the run.
				Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginIds.get(i));
				Locale locale;
				if (localeId <= 0)
				{
					locale = profileBuilderInstance.getDefaultLocale();
				}
				else
				{
					locale = ResourceBundleMgr.getInstance().getLocale(new Long(localeId));
				}
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
				String lang = locale.toString();

				List authenticatorList = null;
				// Localized authenticator names are cached by locale string. Each language's list
				// is built once per call, however many users share it.
				if (authenticatorNameHash.containsKey(lang))
				{
					authenticatorList = authenticatorNameHash.get(lang);
				}
				else
				{
					authenticatorList = EnrollmentHandler.getLocalizedAuthenticatorNames(authDisplayNames, rb);
					authenticatorNameHash.put(lang, authenticatorList);
				}
				String authenticatorName = EnrollmentHandler.constructAuthDisplayName(authenticatorList);
				keyPairValue.put("authenticatorName", authenticatorName);
				keyPairValue.put("EnrollmentAction", rb.getString("adssp.admin.policies.adv_policy_config.new_user_enrollment"));

				PolicyNotifications.sendNotification(domainName, profileBuilderInstance.enrolledUsers.get(i), policyId, nIds, keyPairValue);
			}
			// One audit record lists every enrolled user and, under FAILURE_USERS_LIST, the whole
			// failure map. LogForwarderAPI then forwards it.
			JSONObject jsonLog = AuditAPI.getInstance().setBulkAuditProps(domainName, profileBuilderInstance.enrolledUsers.toString(), "adssp.congig.enrollment.bulk_enrollment", System.currentTimeMillis());
			jsonLog.put("FAILURE_USERS_LIST", profileBuilderInstance.failedUsers.toString());
			LogForwarderAPI.getInstance().sendMessage(jsonLog);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fills the fixed audit fields from enrollmentProperties, set up at the start of buildProfile.
	 * Callers pass only the method, its display name and the outcome. In this code, status 1 comes
	 * with the success key and 3 with the already-enrolled keys.
	 */
	private static void addMFAEnrollmentAudit(String name, ProfileBuilder profileBuilderInstance, Long authId, String authConfigName, int statusType, String statusMessage)
	{
		MFAAudit.addMFAEnrollmentAudit(name, profileBuilderInstance.domainName, (String) profileBuilderInstance.enrollmentProperties.get("INITIATED_BY"), (String) profileBuilderInstance.enrollmentProperties.get("INITIATOR_DOMAIN_NAME"), (String) profileBuilderInstance.enrollmentProperties.get("POLICY_NAME"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_TYPE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_AUDIT_MODULE_ID"), (Integer) profileBuilderInstance.enrollmentProperties.get("ENROLLMENT_ACCESS_MODE_ID"), authId, authConfigName, System.currentTimeMillis(), (String) profileBuilderInstance.enrollmentProperties.get("IP_ADDRESS"), (String) profileBuilderInstance.enrollmentProperties.get("HOST"), (String) profileBuilderInstance.enrollmentProperties.get("USER_AGENT"), (String) profileBuilderInstance.enrollmentProperties.get("SCHEDULE_NAME"), statusType, statusMessage);
	}

	/**
	 * Writes one row's chosen methods for one login id and returns true only if every chosen
	 * method is written. With overwrite on, each chosen method is written without checks.
	 * Otherwise each method is checked for an existing enrollment in the order mail, mobile,
	 * custom TOTP, Google, Microsoft and Zoho OneAuth, then question and Duo, and the first one
	 * found already present records a failure and returns false.
	 */
	private static Boolean updateEnrollmentDO(Hashtable hash, ProfileBuilder profileBuilderInstance)
	{
		try
		{

			Long policyId = profileBuilderInstance.policyId;
			boolean isOverwrite = profileBuilderInstance.isOverWrite;

			Long loginId = (Long) hash.get("LoginId");
			Long qId = (Long) hash.get("QId");
			String que = (String) hash.get("Que");
			String ans = (String) hash.get("Answer");
			String mobile = (String) hash.get("Mobile");
			String mailId = (String) hash.get("MailId");
			Boolean enrollDuo = (Boolean) hash.get("enrollDuo");
			String googleAuthSecret = (String) hash.get("googleAuth");
			String msAuthSecret = (String) hash.get("msAuth");
			String zohoOneAuthSecret = (String) hash.get("zohoOneAuth");
			String customTotpSecret = (String) hash.get("customTOTP");
			String hardwareTokenSerialNumber = (String) hash.get("hardwareTokenSerialNumber");
			String name = (String) hash.get("samAccName");
			List<Long> methodsChosen = (List<Long>) hash.get("methodsChosen");

			Criteria userPerCriteria = new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, 0);
			Row row = profileBuilderInstance.usersPersonalDataObject.getRow("ADMPUsersPersonal", userPerCriteria);
			// The user's stored mail and mobile values come back as comma-separated strings.
			// isDuplicateExists splits them on commas to test the new value.
			JSONObject contactDetails = UserUtil.getMailMobileData(loginId, false);
			String userMail = contactDetails.optString("EMAIL_ADDRESSES", "");
			String userMobile = contactDetails.optString("MOBILE_NUMBERS", "");

			if (isOverwrite)
			{
				if (methodsChosen.contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID))
				{
					UserUtil.setMailMobileStringData(loginId, "MAIL", new JSONArray().put(mailId));
					addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.MAIL_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
				}

				if (methodsChosen.contains(MFAConfigurationHandler.SMS_VERIFICATION_ID))
				{
					UserUtil.setMailMobileStringData(loginId, "MOBILE", new JSONArray().put(mobile));
					addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.SMS_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
				}
				// In overwrite mode the custom TOTP enrollment stores the serial number only on
				// hardware-token policies and passes null otherwise.
				if (methodsChosen.contains(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID))
				{
					Boolean isHardwareToken = TOTPUtil.isHardwareToken(policyId);
					String authenticatorName = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", null); //No i18N
					if (isHardwareToken)
					{
						CustomTOTPAuthenticator.addEnrollment(loginId, customTotpSecret, "SSPCustomTOTPEnrollment", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, policyId), hardwareTokenSerialNumber);
					}
					else
					{
						CustomTOTPAuthenticator.addEnrollment(loginId, customTotpSecret, "SSPCustomTOTPEnrollment", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, policyId), null);
					}
					addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, authenticatorName, 1, "adssp.common.text.success");
				}

				if (methodsChosen.contains(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID))
				{
					TOTPUtil.addEnrollment(loginId, googleAuthSecret, "SSPMobileAuthenticator", MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID);
					addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
				}
				if (methodsChosen.contains(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID))
				{
					TOTPUtil.addEnrollment(loginId, msAuthSecret, "SSPMicrosoftAuthenticator", MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
					addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
				}
				if (methodsChosen.contains(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID))
				{
					TOTPUtil.addEnrollment(loginId, zohoOneAuthSecret, "SSPZohoOneAuthenticator", MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
					addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
				}
			}

			else
			{
				// Without overwrite, a mail equal to one of the user's stored mails counts as
				// already enrolled. The row fails with audit status 3 and the method returns false
				// at once.
				if (methodsChosen.contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID))
				{
					if (isDuplicateExists(userMail, mailId))
					{
						profileBuilderInstance.addFailedUser(name, "adssp.config.quick_enroll.mail_auth.error.user_already_enrolled", "User " + name + "has already enrolled this Mail ID; check 'overwrite' if desired.");
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.MAIL_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 3, "adssp.config.quick_enroll.mail_auth.error.user_already_enrolled");
						return false;
					}
					else
					{
						UserUtil.setMailMobileStringData(loginId, "MAIL", new JSONArray().put(mailId));
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.MAIL_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
					}
				}

				if (methodsChosen.contains(MFAConfigurationHandler.SMS_VERIFICATION_ID))
				{
					if (isDuplicateExists(userMobile, mobile))
					{
						profileBuilderInstance.addFailedUser(name, "adssp.config.quick_enroll.sms_auth.error.user_already_enrolled", "User " + name + "has already enrolled this Mobile number; check 'overwrite' if desired.");
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.SMS_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 3, "adssp.config.quick_enroll.sms_auth.error.user_already_enrolled");
						return false;
					}
					else
					{
						UserUtil.setMailMobileStringData(loginId, "MOBILE", new JSONArray().put(mobile));
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.SMS_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
					}
				}
				// Without overwrite, custom TOTP checks for a row with this policy's config id and
				// the login id. An existing enrollment fails the row. A new one is added with the
				// serial number on hardware-token policies and with null otherwise.
				if (methodsChosen.contains(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID))
				{
					Long configId = MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, policyId);
					String authenticatorName = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", null); //No i18N
					boolean isEnrolled = com.calvodex.adssp.server.db.util.DBUtil.isRowExist(new String[]
					{ "CONFIG_ID", "LOGIN_ID" }, new Long[]
					{ configId, loginId }, new int[]
					{ 0, 0 }, new boolean[]
					{ true }, "SSPCustomTOTPEnrollment");
					Boolean isHardwareToken = TOTPUtil.isHardwareToken(policyId);
					if (!isEnrolled && isHardwareToken)
					{
						CustomTOTPAuthenticator.addEnrollment(loginId, customTotpSecret, "SSPCustomTOTPEnrollment", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, policyId), hardwareTokenSerialNumber);
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, authenticatorName, 1, "adssp.common.text.success");
					}
					else
					{
						if (isEnrolled)
						{
							JSONObject configDeatils = new JSONObject();
							configDeatils = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
							String customTOTPAuthenticatorName = configDeatils.getString("AUTHENTICATOR_NAME");
							ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
							profileBuilderInstance.addFailedUser(name, MessageFormat.format(rb.getString("adssp.config.quick_enroll.custom_totp_auth.error.user_already_enrolled"), StringEscapeUtils.escapeHtml(customTOTPAuthenticatorName)), "Enrollment had already done for the user" + name);
							addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, authenticatorName, 3, "adssp.config.quick_enroll.custom_totp_auth.error.user_already_enrolled");
							return false;
						}
						else
						{
							CustomTOTPAuthenticator.addEnrollment(loginId, customTotpSecret, "SSPCustomTOTPEnrollment", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, policyId), null);
							addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, authenticatorName, 1, "adssp.common.text.success");
						}
					}
				}

				// Google, Microsoft and Zoho OneAuth each check their own table for any row with
				// this login id, with no config id. An existing row fails the row, and a missing
				// one leads to a new enrollment.
				if (methodsChosen.contains(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID))
				{
					boolean isEnrolled = DBUtil.isRowExist(new String[]
					{ "LOGIN_ID" }, new Long[]
					{ loginId }, new int[]
					{ 0 }, new boolean[]
					{ true }, "SSPMobileAuthenticator"); // No I18N
					if (isEnrolled)
					{
						profileBuilderInstance.addFailedUser(name, "adssp.config.quick_enroll.google_auth.error.user_already_enrolled", "Enrollment had already done for the user : " + name); //No i18N
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 3, "adssp.config.quick_enroll.google_auth.error.user_already_enrolled");
						return false;
					}
					else
					{
						TOTPUtil.addEnrollment(loginId, googleAuthSecret, "SSPMobileAuthenticator", MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID);
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
					}
				}
				if (methodsChosen.contains(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID))
				{

					boolean isEnrolled = com.calvodex.adssp.server.db.util.DBUtil.isRowExist(new String[]
					{ "LOGIN_ID" }, new Long[]
					{ loginId }, new int[]
					{ 0 }, new boolean[]
					{ true }, "SSPMicrosoftAuthenticator"); // No I18N

					if (isEnrolled)
					{
						profileBuilderInstance.addFailedUser(name, "adssp.config.quick_enroll.ms_auth.error.user_already_enrolled", "Enrollment had already done for the user : " + name);
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 3, "adssp.config.quick_enroll.ms_auth.error.user_already_enrolled");
						return false;
					}

					else
					{
						TOTPUtil.addEnrollment(loginId, msAuthSecret, "SSPMicrosoftAuthenticator", MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
					}
				}

				if (methodsChosen.contains(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID))
				{

					boolean isEnrolled = com.calvodex.adssp.server.db.util.DBUtil.isRowExist(new String[]
					{ "LOGIN_ID" }, new Long[]
					{ loginId }, new int[]
					{ 0 }, new boolean[]
					{ true }, "SSPZohoOneAuthenticator"); // No I18N

					if (isEnrolled)
					{
						profileBuilderInstance.addFailedUser(name, "adssp.config.quick_enroll.zoho_auth.error.user_already_enrolled", "Enrollment had already done for the user : " + name);
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 3, "adssp.config.quick_enroll.zoho_auth.error.user_already_enrolled");
						return false;
					}
					else
					{
						TOTPUtil.addEnrollment(loginId, zohoOneAuthSecret, "SSPZohoOneAuthenticator", MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
					}
				}
			}
			//Setting Questions
			if (methodsChosen.contains(MFAConfigurationHandler.SQA_VERIFICATION_ID))
			{

				// A non-zero qId goes to the built-in table keyed by login id and question id.
				// Zero goes to the custom table keyed by login id and question text. An existing
				// pair fails the row, which in overwrite mode cannot happen because enrollUsers
				// has already deleted that user's question rows.
				if (qId != 0)
				{
					Criteria crit = new Criteria(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"), loginId, 0);//No i18N
					crit = crit.and(Column.getColumn("SSPBuildInQAMap", "QUESTION_ID"), qId, 0);//No i18N
					Row r = profileBuilderInstance.buildInQuestionsDataObject.getRow("SSPBuildInQAMap", crit);
					if (r != null)
					{
						profileBuilderInstance.addFailedUser(name, "adssp.admin.policies.import_ans.user_already_enrolled", "User " + name + "has already answered this question; check 'overwrite' if desired.");
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.SQA_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 3, "adssp.admin.policies.import_ans.user_already_enrolled");
						return false;
					}
					else
					{
						r = new Row("SSPBuildInQAMap");
						r.set("USER_LOGIN_ID", loginId);
						r.set("QUESTION_ID", qId);
						// The answer and the new row go to SQAAuthenticator.addAnswer with the
						// policy id before the row is added, so the policy's answer handling
						// applies before storage.
						SQAAuthenticator.addAnswer(policyId, ans, r);
						profileBuilderInstance.buildInQuestionsDataObject.addRow(r);
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.SQA_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
					}
				}
				else
				{
					Criteria crit = new Criteria(Column.getColumn("SSPCustomQAMap", "USER_LOGIN_ID"), loginId, 0);//No i18N
					crit = crit.and(Column.getColumn("SSPCustomQAMap", "QUESTION_TEXT"), que, 0);//No i18N
					Row r = profileBuilderInstance.customQuestionsDataObject.getRow("SSPCustomQAMap", crit);
					if (r != null)
					{
						profileBuilderInstance.addFailedUser(name, "adssp.admin.policies.import_ans.user_already_enrolled", "User " + name + "has already answered this question; check 'overwrite' if desired.");
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.SQA_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 3, "adssp.admin.policies.import_ans.user_already_enrolled");
						return false;
					}
					else
					{
						r = new Row("SSPCustomQAMap");
						r.set("USER_LOGIN_ID", loginId);
						r.set("QUESTION_TEXT", que);
						SQAAuthenticator.addAnswer(policyId, ans, r);
						profileBuilderInstance.customQuestionsDataObject.addRow(r);
						addMFAEnrollmentAudit(name, profileBuilderInstance, MFAConfigurationHandler.SQA_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), 1, "adssp.common.text.success");
					}
				}
				// Registers the question method for the user in the SSPEnrollmentDetails copy,
				// which enrollUsers persists with the other tables.
				EnrollmentHandler.register(loginId, MFAConfigurationHandler.SQA_VERIFICATION_ID, profileBuilderInstance.sspEnrollmentDetailsDataObject);
			}

			//Updating the user's personal row

			if (!profileBuilderInstance.isLocalUserEnrollment)
			{
				// Only domain users have their ADMPUsersPersonal row marked for update. For local
				// users no row is written.
				profileBuilderInstance.usersPersonalDataObject.updateRow(row);
			}

			//Setting Duo Users

			if (enrollDuo)
			{
				// Duo runs last, and its result becomes the method's return value. An existing Duo
				// row without overwrite records a failure and returns false.
				boolean enrolledStatus = setEnrolledforDuo(loginId, profileBuilderInstance.duoEnrollmentDataObject, isOverwrite);
				if (!enrolledStatus)
				{
					profileBuilderInstance.addFailedUser(name, "adssp.config.quick_enroll.duo_security.error.user_already_enrolled", "Enrollment had already done for the user : " + name); //No i18N
				}
				return enrolledStatus;
			}
			return true;
		}
		catch (Exception e)
		{
			// Any exception fails the row under its samAccName, with "-" when the exception has no
			// message, and returns false so enrollUsers does not count the user.
			e.printStackTrace();
			String message = e.getMessage();
			if (message == null)
			{
				message = "-";
			}
			profileBuilderInstance.addFailedUser(hash.get("samAccName").toString(), message, message);
			return false;
		}
	}

	public static boolean isValidMailAddress(String mailId)
	{
		String mailRegex = "^[a-zA-Z0-9]([\\w\\-\\.\\+\\']*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,8}(\\.[a-zA-Z]{2}){0,2})$";
		return mailId.matches(mailRegex);
	}

	/**
	 * The pattern comes from the ALLOWED_MOBILE_CHARS system parameter. When that is unset, the
	 * default accepts one or more digits, plus signs, parentheses, hyphens and spaces, so "+44
	 * (20) 1234-567" passes and an empty string fails.
	 */
	public static boolean isValidMobileNumber(String mobile)
	{
		String mobRegex = ADSSPPersUtil.getSyMParameter("ALLOWED_MOBILE_CHARS");
		if (mobRegex == null)
		{
			mobRegex = "[0-9+\\(\\)\\- ]+";
		}
		return mobile.matches(mobRegex);
	}

	/**
	 * Splits the stored list on commas and looks for an exact, case-sensitive match, with no
	 * trimming. An empty stored string splits into a single empty element.
	 */
	private static boolean isDuplicateExists(String parentStr, String subStr)
	{
		String[] strArray = parentStr.split(",");
		List list = Arrays.asList(strArray);
		return list.contains(subStr);
	}

	/**
	 * Adds a distinct power of two for each chosen method that its authenticator confirms as
	 * enrolled: question 2, mail 4, mobile 8, Google 16, Duo 32, Microsoft 16384, Zoho OneAuth
	 * 65536 and custom TOTP 262144. Because the values never overlap, adding them equals OR-ing
	 * them. Changes stay in the passed DataObject until the caller updates it, and exceptions are
	 * printed and ignored.
	 */
	public static void updateCSVEnrollment(DataObject obj, Long loginId, Long policyId, List<Long> methodsChosen)
	{
		try
		{

			Long enrollmentType = 0L;

			if (methodsChosen.contains(MFAConfigurationHandler.SQA_VERIFICATION_ID) && SQAAuthenticator.isUserQuestionExist(loginId))
			{
				enrollmentType = enrollmentType + 2;
			}

			if (methodsChosen.contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID) && VCMailAuthenticator.isSecondaryMailRegistered(loginId))
			{
				enrollmentType = enrollmentType + 4;
			}

			if (methodsChosen.contains(MFAConfigurationHandler.SMS_VERIFICATION_ID) && VCMobileAuthenticator.isSecondaryMobileRegistered(loginId))
			{
				enrollmentType = enrollmentType + 8;
			}

			if (methodsChosen.contains(MFAConfigurationHandler.DUO_VERIFICATION_ID) && new DUOAuthenticator().isEnrolled(MFAConfigurationHandler.DUO_VERIFICATION_ID, loginId, policyId, "", "", new JSONObject()).equalsIgnoreCase("TRUE"))
			{
				enrollmentType = enrollmentType + 32;
			}
			if (methodsChosen.contains(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID) && new MobileAuthenticator().isEnrolled(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, loginId, policyId, "", "", new JSONObject()).equalsIgnoreCase("TRUE"))
			{
				enrollmentType = enrollmentType + 16;
			}

			if (methodsChosen.contains(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID) && new MicrosoftAuthenticator().isEnrolled(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, loginId, policyId, "", "", new JSONObject()).equalsIgnoreCase("TRUE"))
			{

				enrollmentType = enrollmentType + 16384;
			}

			if (methodsChosen.contains(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID) && new ZohoOneAuthenticator().isEnrolled(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, loginId, policyId, "", "", new JSONObject()).equalsIgnoreCase("TRUE"))
			{

				enrollmentType = enrollmentType + 65536;
			}

			if (methodsChosen.contains(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID) && new CustomTOTPAuthenticator().isEnrolled(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, loginId, policyId, "", "", new JSONObject()).equalsIgnoreCase("TRUE"))
			{

				enrollmentType = enrollmentType + 262144;
			}
			Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, 0);//No i18N
			Row row = obj.getRow("SSPUserPropertyMap", c);
			long currentTime = System.currentTimeMillis();
			// A total of 0 leaves the table untouched. With no row yet, a new row starts with both
			// times set to now and status 1.
			if (row == null && enrollmentType != 0L)
			{
				row = new Row("SSPUserPropertyMap");
				row.set("ENROLLED_TIME", currentTime);
				row.set("MODIFIED_TIME", currentTime);
				row.set("USER_LOGIN_ID", loginId);
				row.set("REGISTRATION_STATUS", 1);
				row.set("ENROLLMENT_TYPE", enrollmentType);
				obj.addRow(row);
			}
			else if (enrollmentType != 0L)
			{
				// Example: a stored value of 2 with a newly confirmed mail bit of 4 gives 4 | 2 =
				// 6. ENROLLED_TIME is set only when the stored value was 0, so a user's first
				// enrollment time is kept.
				Long enrollmentTypeValue = ((Long) row.get("ENROLLMENT_TYPE"));
				row.set("REGISTRATION_STATUS", 1);
				enrollmentType = enrollmentType | ((Long) row.get("ENROLLMENT_TYPE"));
				row.set("ENROLLMENT_TYPE", enrollmentType);
				row.set("MODIFIED_TIME", currentTime);
				if (enrollmentTypeValue == 0L)
				{
					row.set("ENROLLED_TIME", currentTime);
				}
				obj.updateRow(row);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only for a user found in the domain who falls under this run's policy and is
	 * not restricted, expired or disabled. Each rejection records its own reason, and an exception
	 * records its message and returns false.
	 */
	private static Boolean isUserPermitted(Properties props, String samAccountName, DataObject staleAccDO, ProfileBuilder profileBuilderInstance)
	{
		try
		{
			String userDN = props != null && !props.isEmpty() ? ((String) props.get("distinguishedName")).toLowerCase() : null;//No I18N
			String objGuid = props != null && !props.isEmpty() ? (String) props.get("objectGuid") : null;

			if (userDN != null)
			{
				ArrayList groupsDN = GroupUtil.getAllGroupsOfUser(profileBuilderInstance.domainName, objGuid, (String) props.get("primaryGroupID"));

				Hashtable hash = PolicyHandler.checkUserPermission(profileBuilderInstance.domainName, userDN, groupsDN);

				// The user has to be permitted by some policy, and that policy has to be the one
				// this run enrolls for. A user governed by another policy is rejected.
				if ((Boolean) hash.get("status") && (hash.get("policyId").equals(profileBuilderInstance.policyId)))
				{

					// user account restricted check
					if (PolicyHandler.isAccountRestricted(staleAccDO, objGuid))
					{
						profileBuilderInstance.addFailedUser(samAccountName, "adssp.admin.policies.import_enroll_data.restricted_account", "User " + samAccountName + " is not permitted to enroll! Reason : Restricted from Product");
						return false;
					}
					// user account expire check
					if ((props.get("accountExpires") != null) && UserUtil.isUserAccountExpired(Long.valueOf(Long.parseLong((String) props.get("accountExpires")))))
					{
						profileBuilderInstance.addFailedUser(samAccountName, "adssp.admin.policies.import_enroll_data.account_expired", "User " + samAccountName + " is not permitted to enroll! Reason : Expired from AD");
						return false;
					}

					// user account is disabled check
					if ((props.get("userAccountControl") != null) && UserUtil.isUserAccountDisabled(Long.valueOf(Long.parseLong((String) props.get("userAccountControl")))))
					{
						profileBuilderInstance.addFailedUser(samAccountName, "adssp.admin.policies.import_enroll_data.account_disabled", "User " + samAccountName + " is not permitted to enroll! Reason : Disabled from AD");
						return false;
					}
					return true;
				}
			}
			// Reached when the user was not found or belongs to a different policy. The same
			// message covers both cases.
			profileBuilderInstance.addFailedUser(samAccountName, "adssp.admin.policies.import_ans.user_might_not_belong_policy", "User " + samAccountName + " is not permitted to enroll! Reason : not in domain or user not under selected policy");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			profileBuilderInstance.addFailedUser(samAccountName, e.getMessage(), e.getMessage());
		}
		return false;
	}

	/**
	 * Declared static synchronized, so all runs in the JVM take turns through the license check
	 * and domain account creation. Returns a table with "loginId" and "isLicensed"; isLicensed is
	 * false only for a new account. On any exception, including license exhaustion, the table
	 * comes back empty.
	 */
	private static synchronized Hashtable getUserLoginInfo(String sAN, DataObject accountDO, Properties props, ProfileBuilder profileBuilderInstance)
	{
		Long userLoginId = null;
		Hashtable userLoginInfo = new Hashtable();
		Boolean isLicensed = true;
		try
		{
			userLoginId = getUserLoginId(sAN, accountDO, profileBuilderInstance);
			if (userLoginId == null)
			{
				// check for user licensed still or not
				try
				{
					// Any exception from the license check is turned into the license-exceeded
					// ADSSPException. The outer catch then swallows it, so the caller sees a
					// missing loginId.
					LicenseUtil.isUserCountExceeded();
				}
				catch (Exception e)
				{
					throw new ADSSPException("adssp.exception.java.license.license_exceeded_contact_admin");
				}
				userLoginId = ADSSPUserHandler.addDomainUser(props, profileBuilderInstance.domainName);
				isLicensed = false;
				// The new account is also added to the batch's in-memory accountDO. A later row
				// for the same name in this batch then finds it and does not create another.
				Row r = new Row("AaaLogin");
				r.set("LOGIN_ID", userLoginId);
				r.set("USER_ID", userLoginId);
				r.set("NAME", sAN);
				r.set("DOMAINNAME", profileBuilderInstance.domainName);
				accountDO.addRow(r);

			}
			else
			{
				profileBuilderInstance.logger.log(Level.INFO, "User Name already exist, updating it : " + sAN);

			}
			userLoginInfo.put("loginId", userLoginId);
			userLoginInfo.put("isLicensed", isLicensed);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return userLoginInfo;
	}

	/**
	 * Searches only the supplied DataObject for a row with this name in this run's domain. Returns
	 * null when no row is found or the lookup throws.
	 */
	private static Long getUserLoginId(String sAN, DataObject accountDO, ProfileBuilder profileBuilderInstance)
	{
		Long userLoginId = null;
		try
		{
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), sAN, 0, false);
			c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), profileBuilderInstance.domainName, 0, false));//No i18N
			Row r = accountDO.getRow("AaaLogin", c);
			userLoginId = r == null ? null : (Long) r.get("LOGIN_ID");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return userLoginId;
	}

	/**
	 * A built-in question matches when the row's text equals either its localized text or its raw
	 * QUESTION_TEXT, ignoring case. The first match wins, and 0 means none, which the caller
	 * treats as a custom question.
	 */
	private static Long getBuildInQuestionId(ArrayList questions, String question)
	{
		Long questionId = 0L;
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			for (int i = 0; i < questions.size(); i++)
			{
				JSONObject questionDetails = (JSONObject) questions.get(i);

				if (rb.getString(questionDetails.optString("QUESTION_TEXT", null)).equalsIgnoreCase(question) || (questionDetails.optString("QUESTION_TEXT", null)).equalsIgnoreCase(question))
				{
					return questionDetails.getLong("QUESTION_ID");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return questionId;
	}

	/**
	 * Adds an SSPDuoAuthenticator row with the enrollment time and returns true for a user who has
	 * none. An existing row returns false unless overwrite is on, in which case only MODIFIED_TIME
	 * changes. The change stays in the DataObject until enrollUsers persists it, and an exception
	 * returns false.
	 */
	public static boolean setEnrolledforDuo(Long loginId, DataObject dataObject, boolean shouldOverwriteEnrollment)
	{
		try
		{

			Long time = System.currentTimeMillis();
			Criteria c = new Criteria(Column.getColumn("SSPDuoAuthenticator", "USER_LOGIN_ID"), loginId, 0);//No i18N
			Row row = dataObject.getRow("SSPDuoAuthenticator", c);
			if (row == null)
			{
				row = new Row("SSPDuoAuthenticator");
				row.set("ENROLLED_TIME", time);
				row.set("USER_LOGIN_ID", loginId);
				dataObject.addRow(row);
				return true;

			}
			else
			{
				if (!shouldOverwriteEnrollment)
				{
					return false;
				}
				row.set("MODIFIED_TIME", time);
				dataObject.updateRow(row);
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

}
