/*
 * Collects the names shared by MFA audit code: integer status types, message keys, module, access
 * mode and endpoint names, and table and column names. Top-level fields of an interface are
 * implicitly public static final, and its nested classes and enum are implicitly public and
 * static, so each value is reached as MFAAuditConstants.X or MFAAuditConstants.SSPMFAAuditTable.X.
 * Many column names appear both at top level and inside a table class with identical values, so
 * either reference yields the same string. MigrationProcessStatus is the only member with
 * behaviour.
 */
package com.calvodex.adssp.server.mfa.audit;

/*
 * Constants related to MFA auditing
 */

public interface MFAAuditConstants {
	/**
	 * The status type codes run from 0 through 6 with no gaps or repeats, so each int maps back to
	 * exactly one constant; a new type needs an unused number.
	 */
	int FAILURE_STATUS_TYPE = 0;
	int SUCCESS_STATUS_TYPE = 1;
	int USER_FAILURE_TYPE = 2;
	int AUTH_CONFIG_FAILURE_TYPE = 3;
	int MFA_ACCESS_INITIATED_TYPE = 4;
	int MFA_ACCESS_PARTIALLY_COMPLETED_TYPE = 5;
	int BLOCKING_NOT_CONSIDERED_USER_FAILURE_TYPE = 6;

	/**
	 * These values are dotted keys, not sentences; success and failure sit under
	 * adssp.common.text, while the three STATUES keys sit under adssp.report.audit.
	 */
	String SUCCESS_STATUS_MESSAGE = "adssp.common.text.success";
	String FAILURE_STATUS_MESSAGE = "adssp.common.text.failure";
	String INITIATED_STATUES_MESSAGE = "adssp.report.audit.mfa_initiated";
	String PARTIALLY_COMPLETED_STATUES_MESSAGE = "adssp.report.audit.mfa_partially_completed";
	String MFA_FAILURE_STATUES_MESSAGE = "adssp.report.audit.mfa_failed";

	String ENROLL = "Enroll";
	String DIS_ENROLL = "DisEnroll";
	String IDENTITY_VERIFICATION = "Identity Verification";
	String BACKUP_CODE_GEN = "Backup Code Generation";
	String BACKUP_CODE_VERIFICATION = "Backup Code Verification";
	String WINDOWS_AGENT = "WinAgent";
	String LINUX_AGENT = "LinuxAgent";
	String MAC_AGENT = "MACAgent";
	String VPN_AGENT = "RadiusApp_VPN";
	String ANDROID_MODE = "NApp_Android";
	String IOS_MODE = "NApp_IOS";
	String MOB_WEB_APP_MODE = "MWebApp";
	String DESKTOP = "Desktop";
	String PRODUCT_ENDPOINT = "PRODUCT";
	String MACHINE_ENDPOINT = "MACHINE";
	String VPN_ENDPOINT = "VPN";
	String OWA_ENDPOINT = "OWA";
	String SSO_APPLICATIONS = "SSO_APPLICATIONS";
	String DEFAULT_MODULE = "DEFAULT_MODULE";
	String MFA_ACCESS_MODULE_NAME = "MFA_ACCESS_MODULE_NAME";
	String RESET_PASSWORD = "RESET_PASSWORD";
	String UNLOCK_ACCOUNT = "UNLOCK_ACCOUNT";
	String LOGIN = "LOGIN";

	// Enrollment audit modules
	String ADMIN_AUTO_ENROLLMENT_CSV = "ADMIN_AUTO_ENROLLMENT_CSV";
	String ADMIN_AUTO_ENROLLMENT_DB = "ADMIN_AUTO_ENROLLMENT_DB";
	String SELF_ENROLLMENT = "SELF_ENROLLMENT";
	String SELF_DISENROLLMENT = "SELF_DISENROLLMENT";
	String ADMIN_ENROLLMENT_REPORT = "ADMIN_ENROLLMENT_REPORT";
	String ADMIN_DISENROLLMENT = "ADMIN_DISENROLLMENT";

	/**
	 * Apart from SSP_MFA_ENDPOINT, the names in this group repeat column names found in the nested
	 * classes, such as MODULE_ID and ENDPOINT_ID in SSPMFAEndpointModule.
	 */
	String SSP_MFA_ENDPOINT = "SSPMFAEndpoint";
	String ENDPOINT_ID = "ENDPOINT_ID";
	String ENDPOINT_NAME = "ENDPOINT_NAME";
	String MODULE_ID = "MODULE_ID";
	String ENDPOINT_MODULE_ID = "ENDPOINT_MODULE_ID";
	String ENROLLMENT_MODULE_ID = "ENROLLMENT_MODULE_ID";
	String MODULE_NAME = "MODULE_NAME";
	String MODULE_DISPLAY_NAME = "MODULE_DISPLAY_NAME";
	String ACCESS_MODE_DISPLAY_NAME = "ACCESS_MODE_DISPLAY_NAME";
	String ACCESS_MODE_NAME = "ACCESS_MODE_NAME";

	/**
	 * These strings equal SSPMFAAuditTable.TABLE and SSPMFAEnrollmentAudit.TABLE, and
	 * SSP_AUTHENTICATOR_AUDIT below equals SSPAuthenticatorAudit.TABLE. A rename must change both
	 * copies, or the two references will name different tables.
	 */
	String SSP_MFA_AUDIT = "SSPMFAAudit";
	String SSP_MFA_ENROLLMENT_AUDIT = "SSPMFAEnrollmentAudit";
	String AUDIT_TYPE_ID = "AUDIT_TYPE_ID";
	String AUDIT_TYPE = "AUDIT_TYPE";
	String ACCESS_MODE_ID = "ACCESS_MODE_ID";
	String AUDIT_ID = "AUDIT_ID";
	String ACCESS_HOST_NAME = "ACCESS_HOST_NAME";
	String ACCESS_IP = "ACCESS_IP";

	String SSP_AUTHENTICATOR_AUDIT = "SSPAuthenticatorAudit";
	String AUTHENTICATOR_ID = "AUTHENTICATOR_ID";

	/**
	 * These values differ from their constant names; for example, BACKUP_CODE_USAGE_TYPE holds
	 * "BACKUP_CODE_USAGE". Comparisons must use the value, not the name.
	 */
	String BACKUP_CODE_USAGE_TYPE = "BACKUP_CODE_USAGE";
	String MFA_USAGE_TYPE = "MFA_USAGE";
	String MFA_ENROLLMENT_TYPE = "MFA_ENROLLMENT";

	String MFA_ACCESS_AUDIT_ID = "MFA_ACCESS_AUDIT_ID";
	String STATUS_TYPE = "STATUS_TYPE";
	String STATUS_MESSAGE = "STATUS_MESSAGE";
	String AUTHENTICATOR_CONFIG_NAME = "AUTHENTICATOR_CONFIG_NAME";

	// Enrollment audit type, access mode and module keys
	String ENROLLMENT_AUDIT_TYPE_ID = "ENROLLMENT_AUDIT_TYPE_ID";
	/**
	 * The ENROLLMENT_ prefix keeps these values apart from the plain AUDIT_TYPE_ID and
	 * ACCESS_MODE_ID strings, which are column names in the audit tables.
	 */
	String ENROLLMENT_ACCESS_MODE_ID = "ENROLLMENT_ACCESS_MODE_ID";
	String ENROLLMENT_AUDIT_MODULE_ID = "ENROLLMENT_AUDIT_MODULE_ID";

	String MFA_ENROLLMENT_AUDIT_TYPE_ID = "MFA_ENROLLMENT_AUDIT_TYPE_ID";
	String MFA_ENROLLMENT_MODULE_ID = "MFA_ENROLLMENT_MODULE_ID";

	String DIS_ENROLL_MODULE_NAME = "DIS_ENROLL_MODULE_NAME";
	String MIGRATE_IDVF_STATE = "MIGRATE_IDVF_STATE";
	String MIGRATE_IDVF_LAST_MIGRATED_TABLE_NAME = "MIGRATE_IDVF_LAST_MIGRATED_TABLE_NAME";
	String MIGRATE_IDVF_COMPLETED_AUDIT_ID = "MIGRATE_IDVF_COMPLETED_AUDIT_ID";

	/**
	 * Column names of the SSPMFAAudit table. The class name carries a Table suffix that the TABLE
	 * value lacks, so the table string must come from TABLE, not from the class name.
	 */
	final class SSPMFAAuditTable {
		public static final String TABLE = "SSPMFAAudit";
		public static final String AUDIT_ID = "AUDIT_ID";
		public static final String NAME = "NAME";
		public static final String DOMAIN_NAME = "DOMAIN_NAME";
		public static final String POLICY_NAME = "POLICY_NAME";
		public static final String AUDIT_TYPE_ID = "AUDIT_TYPE_ID";
		public static final String ENDPOINT_MODULE_ID = "ENDPOINT_MODULE_ID";
		public static final String ACCESS_MODE_ID = "ACCESS_MODE_ID";
		public static final String TIME = "TIME";
		public static final String ACCESS_IP = "ACCESS_IP";
		public static final String ACCESS_HOST_NAME = "ACCESS_HOST_NAME";
		public static final String USER_AGENT = "USER_AGENT";
		public static final String STATUS_TYPE = "STATUS_TYPE";
		public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
	}

	// Enrollment audit table
	final class SSPMFAEnrollmentAudit {
		/**
		 * Compared with SSPMFAAuditTable, this table adds ENROLLED_BY, ENROLLED_BY_DOMAIN_NAME,
		 * AUTHENTICATOR_ID, AUTHENTICATOR_CONFIG_NAME and SCHEDULE_NAME, and it has MODULE_ID
		 * where that table has ENDPOINT_MODULE_ID.
		 */
		public static final String TABLE = "SSPMFAEnrollmentAudit";
		public static final String AUDIT_ID = "AUDIT_ID";
		public static final String NAME = "NAME";
		public static final String DOMAIN_NAME = "DOMAIN_NAME";
		public static final String ENROLLED_BY = "ENROLLED_BY";
		public static final String ENROLLED_BY_DOMAIN_NAME = "ENROLLED_BY_DOMAIN_NAME";
		public static final String POLICY_NAME = "POLICY_NAME";
		public static final String AUDIT_TYPE_ID = "AUDIT_TYPE_ID";
		public static final String MODULE_ID = "MODULE_ID";
		public static final String AUTHENTICATOR_ID = "AUTHENTICATOR_ID";
		public static final String AUTHENTICATOR_CONFIG_NAME = "AUTHENTICATOR_CONFIG_NAME";
		public static final String ACCESS_MODE_ID = "ACCESS_MODE_ID";
		public static final String TIME = "TIME";
		public static final String ACCESS_IP = "ACCESS_IP";
		public static final String ACCESS_HOST_NAME = "ACCESS_HOST_NAME";
		public static final String USER_AGENT = "USER_AGENT";
		public static final String SCHEDULE_NAME = "SCHEDULE_NAME";
		public static final String STATUS_TYPE = "STATUS_TYPE";
		public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
	}

	final class SSPAuthenticatorAudit {
		// Columns in table SSPAuthenticatorAudit
		public static final String TABLE = "SSPAuthenticatorAudit";
		/**
		 * AUTH_AUDIT_ID appears in no other class, while AUDIT_ID is the same column name that
		 * SSPMFAAuditTable and SSPMFAEnrollmentAudit use.
		 */
		public static final String AUTH_AUDIT_ID = "AUTH_AUDIT_ID";
		public static final String AUDIT_ID = "AUDIT_ID";
		public static final String AUTHENTICATOR_ID = "AUTHENTICATOR_ID";
		public static final String AUTHENTICATOR_CONFIG_NAME = "AUTHENTICATOR_CONFIG_NAME";
		public static final String TIME = "TIME";
		public static final String ACCESS_MODE_ID = "ACCESS_MODE_ID";
		public static final String ACCESS_IP = "ACCESS_IP";
		public static final String ACCESS_HOST_NAME = "ACCESS_HOST_NAME";
		public static final String USER_AGENT = "USER_AGENT";
		public static final String STATUS_TYPE = "STATUS_TYPE";
		public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
	}

	/**
	 * This class and SSPMFAEnrollmentAuditModule list the same four columns and differ only in
	 * TABLE, so a column change in one is not carried over to the other.
	 */
	final class SSPMFAEndpointModule {
		// Columns in table SSPMFAEndpointModule
		public static final String TABLE = "SSPMFAEndpointModule";
		public static final String MODULE_ID = "MODULE_ID";
		public static final String MODULE_NAME = "MODULE_NAME";
		public static final String MODULE_DISPLAY_NAME = "MODULE_DISPLAY_NAME";
		public static final String ENDPOINT_ID = "ENDPOINT_ID";
	}

	final class SSPMFAEnrollmentAuditModule {
		// Columns in table SSPMFAEnrollmentAuditModule
		public static final String TABLE = "SSPMFAEnrollmentAuditModule";
		public static final String MODULE_ID = "MODULE_ID";
		public static final String MODULE_NAME = "MODULE_NAME";
		public static final String MODULE_DISPLAY_NAME = "MODULE_DISPLAY_NAME";
		public static final String ENDPOINT_ID = "ENDPOINT_ID";
	}

	/**
	 * Audit types and access modes each pair an id column with a name column and a display-name
	 * column.
	 */
	final class SSPMFAAuditType {
		// Columns in table SSPMFAAuditType
		public static final String TABLE = "SSPMFAAuditType";
		public static final String AUDIT_TYPE_ID = "AUDIT_TYPE_ID";
		public static final String AUDIT_TYPE = "AUDIT_TYPE";
		public static final String AUDIT_TYPE_DISPLAY_NAME = "AUDIT_TYPE_DISPLAY_NAME";
	}

	final class SSPMFAAccessMode {
		// Columns in table SSPMFAAccessMode
		public static final String TABLE = "SSPMFAAccessMode";
		public static final String ACCESS_MODE_ID = "ACCESS_MODE_ID";
		public static final String ACCESS_MODE_NAME = "ACCESS_MODE_NAME";
		public static final String ACCESS_MODE_DISPLAY_NAME = "ACCESS_MODE_DISPLAY_NAME";
	}

	/**
	 * Each constant's statusMessage equals its own name, so getStatusMessage() returns the same
	 * text as name(); for STARTED it returns "STARTED".
	 */
	enum MigrationProcessStatus {
		YET_TO_START("YET_TO_START"),
		STARTED("STARTED"),
		COMPLETED("COMPLETED");

		String statusMessage;

		/**
		 * Enum constructors are implicitly private, so only the three constants above call this
		 * one.
		 */
		MigrationProcessStatus(String statusMessage) {
			this.statusMessage = statusMessage;
		}

		public String getStatusMessage() {
			return this.statusMessage;
		}
	}

}
