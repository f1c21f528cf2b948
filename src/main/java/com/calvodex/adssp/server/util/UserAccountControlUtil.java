package com.calvodex.adssp.server.util;

import java.sql.Types;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class UserAccountControlUtil {

	/**
	 * Bit flags of the Active Directory userAccountControl attribute; values are tested with a
	 * bitwise AND.
	 */
	public static final int ADS_UF_SCRIPT = 0x00000001;					// logon script will be run
	public static final int ADS_UF_ACCOUNTDISABLE = 0x00000002;				// user account disabled
	public static final int ADS_UF_HOMEDIR_REQUIRED = 0x00000008;				// home directory required
	public static final int ADS_UF_LOCKOUT = 0x00000010;					// account locked out
	public static final int ADS_UF_PASSWD_NOTREQD = 0x00000020;				// no password required
	public static final int ADS_UF_PASSWD_CANT_CHANGE = 0x00000040;				// user cannot change password
	public static final int ADS_UF_ENCRYPTED_TEXT_PASSWORD_ALLOWED = 0x00000080;	// encrypted text password is allowed
	public static final int ADS_UF_TEMP_DUPLICATE_ACCOUNT = 0x00000100;			// this is an account for users whose primary account is in another domain
	public static final int ADS_UF_NORMAL_ACCOUNT = 0x00000200;				// this is a default account type that represents a typical user
	public static final int ADS_UF_INTERDOMAIN_TRUST_ACCOUNT = 0x00000800;			// this is a permit to trust account for a system domain that trusts other domains
	public static final int ADS_UF_WORKSTATION_TRUST_ACCOUNT = 0x00001000;			// this is a computer account for a computer that is a member of this domain
	public static final int ADS_UF_SERVER_TRUST_ACCOUNT = 0x00002000;			// this is a computer account for a system backup domain controller that is a member of this domain
	public static final int ADS_UF_DONT_EXPIRE_PASSWD = 0x00010000;				// the password for this account will never expire
	public static final int ADS_UF_MNS_LOGON_ACCOUNT = 0x00020000;				// this is an MNS logon account
	public static final int ADS_UF_SMARTCARD_REQUIRED = 0x00040000;				// the user must log on using a smartcard
	public static final int ADS_UF_TRUSTED_FOR_DELEGATION = 0x00080000;			// the service account (user or computer account), under which a service runs,
	// is trusted for Kerberos delegation
	public static final int ADS_UF_NOT_DELEGATED = 0x00100000;				// the security context of the user will not be delegated to a service even
	// if the service account is set as trusted for Kerberos delegation
	public static final int ADS_UF_USE_DES_KEY_ONLY = 0x00200000;				// restrict this principal to use only Data Encrypton Standard (DES) encryption types for keys
	public static final int ADS_UF_DONT_REQUIRE_PREAUTH = 0x00400000;				// this account does not require Kerberos preauthentication for logon
	public static final int ADS_UF_PASSWORD_EXPIRED = 0x00800000;				// the user's password has expired
	public static final int ADS_UF_TRUSTED_TO_AUTHENTICATE_FOR_DELEGATION = 0x01000000;	// the account is enabled for delegation. This is a security-sensitive setting;
														// accounts with this option enabled should be strictly controlled.
														// This setting enables a service running under the account to assume a client identity
														// and authenticate as that user to other remote servers on the network.
	public static final int[] ACCOUNT_ENABLED_UAC_VALS = {512, 66048};
	/**
	 * Active Directory stores both 0 and 0x7FFFFFFFFFFFFFFF in accountExpires for an account that
	 * never expires.
	 */
	public static final long[] ACCOUNT_NEVER_EXPIRES_VALS = {0l, Long.MAX_VALUE};


	/**
	 * Returns a resource key, not display text. Only the disable bit is looked at, so a locked-out
	 * account still reports enabled.
	 */
	public static String getAccountStatus(int val) {
		StringBuffer status = new StringBuffer();
		if((val & ADS_UF_ACCOUNTDISABLE) == ADS_UF_ACCOUNTDISABLE) {
			if(status.length() > 0) {
				status.append(",");
			}

			status.append("adssp.admin.common.text.disabled");
		}

		if(status.length() == 0) {
			status.append("adssp.admin.common.text.enabled");
		}

		return status.toString();
	}
	
	/**
	 * Reports enabled only when the smart card bit is set; the result is a resource key.
	 */
	public static String getSmartcardStatus(int val){
		StringBuffer status = new StringBuffer();
		if((val & ADS_UF_SMARTCARD_REQUIRED) != ADS_UF_SMARTCARD_REQUIRED) {
			status.append("adssp.admin.common.text.disabled");
		}else{
			status.append("adssp.admin.common.text.enabled");
		}

		return status.toString();
	}
	
	public static String delegationTrust(int val){
		StringBuffer status = new StringBuffer();
		if((val & ADS_UF_TRUSTED_FOR_DELEGATION) == ADS_UF_TRUSTED_FOR_DELEGATION){
			status.append("adssp.common.text.yes");
		}else{
			status.append("adssp.common.text.no");
		}
		
		return status.toString();
	}

	public static Criteria getCriteriaForEnabledUsers(String usersTableName) {
		// The value list covers the two common enabled values. The OR term tests the disable bit
		// on any other value and differs from getCriteriaForDisabledUsers only in its comparison
		// code.
		Criteria criteria = new Criteria(Column.getColumn(usersTableName,"USER_ACCOUNT_CONTROL"), ACCOUNT_ENABLED_UAC_VALS, 8);

		Column bitwiseANDFunc = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(usersTableName,"USER_ACCOUNT_CONTROL"), UserAccountControlUtil.ADS_UF_ACCOUNTDISABLE});
		bitwiseANDFunc.setType(Types.BIGINT);
		criteria = criteria.or(new Criteria(bitwiseANDFunc, UserAccountControlUtil.ADS_UF_ACCOUNTDISABLE, 1));
		return criteria;
	}

	public static Criteria getCriteriaForDisabledUsers(String usersTableName) {

		Column bitwiseANDFunc = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(usersTableName,"USER_ACCOUNT_CONTROL"), UserAccountControlUtil.ADS_UF_ACCOUNTDISABLE});
		bitwiseANDFunc.setType(Types.BIGINT);
		Criteria criteria = new Criteria(bitwiseANDFunc, UserAccountControlUtil.ADS_UF_ACCOUNTDISABLE, 0);
		return criteria;
	}

	public static Criteria getCriteriaForUnExpiredUsers(String usersTableName) {
		// The current time is converted to FILETIME ticks so it is compared in the same unit as
		// ACCOUNT_EXPIRY_DATE.
		Long curTime = com.adventnet.sym.adsm.common.server.util.CommonUtil.getFileTimeFromSystemTime(System.currentTimeMillis());
		// Either never-expires marker matches here; any other stored value is compared against the
		// current time.
		Criteria criteria = new Criteria(Column.getColumn(usersTableName, "ACCOUNT_EXPIRY_DATE"), ACCOUNT_NEVER_EXPIRES_VALS, 8);
		criteria = criteria.or(new Criteria(Column.getColumn(usersTableName, "ACCOUNT_EXPIRY_DATE"), curTime, 4));
		return criteria;
	}

}
