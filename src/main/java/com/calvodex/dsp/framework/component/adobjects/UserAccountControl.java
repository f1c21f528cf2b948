/*
 * Turns an integer of single-bit account-control flags into localized text. The ADS_UF_ constants
 * are the masks; UAC_FLAGS and UAC_STRINGS are parallel arrays that getUACString walks by shared
 * index, while the status methods test a few chosen bits directly. Every method fetches the
 * current resource bundle from ResourceBundleMgr on each call and joins the texts of set bits with
 * commas, so output order follows the order of the tests, not the bit values.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

public class UserAccountControl {
	/**
	 * Each mask holds exactly one bit, so (val & mask) == mask below amounts to testing that bit
	 * for non-zero; bits 0x0004 and 0x0400 have no constant here and never show up in any output.
	 */
	public static final int ADS_UF_SCRIPT = 0x0001;
	public static final int ADS_UF_ACCOUNTDISABLE = 0x0002;
	public static final int ADS_UF_HOMEDIR_REQUIRED = 0x0008;
	public static final int ADS_UF_LOCKOUT = 0x0010;
	public static final int ADS_UF_PASSWD_NOTREQD = 0x0020;
	public static final int ADS_UF_PASSWD_CANT_CHANGE = 0x0040;
	public static final int ADS_UF_ENCRYPTED_TEXT_PASSWORD_ALLOWED = 0x0080;
	public static final int ADS_UF_TEMP_DUPLICATE_ACCOUNT = 0x0100;
	public static final int ADS_UF_NORMAL_ACCOUNT = 0x0200;
	public static final int ADS_UF_INTERDOMAIN_TRUST_ACCOUNT = 0x0800;
	public static final int ADS_UF_WORKSTATION_TRUST_ACCOUNT = 0x1000;
	public static final int ADS_UF_SERVER_TRUST_ACCOUNT = 0x2000;
	public static final int ADS_UF_DONT_EXPIRE_PASSWD = 0x10000;
	public static final int ADS_UF_MNS_LOGON_ACCOUNT = 0x20000;
	public static final int ADS_UF_SMARTCARD_REQUIRED = 0x40000;
	public static final int ADS_UF_TRUSTED_FOR_DELEGATION = 0x80000;
	public static final int ADS_UF_NOT_DELEGATED = 0x100000;
	public static final int ADS_UF_USE_DES_KEY_ONLY = 0x200000;
	public static final int ADS_UF_DONT_REQUIRE_PREAUTH = 0x400000;
	public static final int ADS_UF_PASSWORD_EXPIRED = 0x800000;
	public static final int ADS_UF_TRUSTED_TO_AUTHENTICATE_FOR_DELEGATION = 0x1000000;
	public static final int ADS_UF_PARTIAL_SECRETS_ACCOUNT = 0x04000000;

	/**
	 * Order matters: getUACString pairs entry i with UAC_STRINGS[i], so both arrays must keep the
	 * same length (22) and the same order whenever a flag is added or moved.
	 */
	public static final int[] UAC_FLAGS = new int[] { ADS_UF_SCRIPT, ADS_UF_ACCOUNTDISABLE, ADS_UF_HOMEDIR_REQUIRED, ADS_UF_LOCKOUT, ADS_UF_PASSWD_NOTREQD, ADS_UF_PASSWD_CANT_CHANGE,
	          ADS_UF_ENCRYPTED_TEXT_PASSWORD_ALLOWED, ADS_UF_TEMP_DUPLICATE_ACCOUNT, ADS_UF_NORMAL_ACCOUNT, ADS_UF_INTERDOMAIN_TRUST_ACCOUNT,ADS_UF_WORKSTATION_TRUST_ACCOUNT, ADS_UF_SERVER_TRUST_ACCOUNT,ADS_UF_DONT_EXPIRE_PASSWD,
	          ADS_UF_MNS_LOGON_ACCOUNT, ADS_UF_SMARTCARD_REQUIRED, ADS_UF_TRUSTED_FOR_DELEGATION, ADS_UF_NOT_DELEGATED,ADS_UF_USE_DES_KEY_ONLY,ADS_UF_DONT_REQUIRE_PREAUTH,ADS_UF_PASSWORD_EXPIRED,
	          ADS_UF_TRUSTED_TO_AUTHENTICATE_FOR_DELEGATION, ADS_UF_PARTIAL_SECRETS_ACCOUNT };

	// Resource keys, in the same order as UAC_FLAGS
	public static final String[] UAC_STRINGS = new String[] {"adap.UserAccountControl.ADS_UF_SCRIPT", "adap.UserAccountControl.ADS_UF_ACCOUNTDISABLE", "adap.UserAccountControl.ADS_UF_HOMEDIR_REQUIRED",
	        "adap.UserAccountControl.ADS_UF_LOCKOUT", "adap.UserAccountControl.ADS_UF_PASSWD_NOTREQD", "adap.UserAccountControl.ADS_UF_PASSWD_CANT_CHANGE", "adap.UserAccountControl.ADS_UF_ENCRYPTED_TEXT_PASSWORD_ALLOWED",
	        "adap.UserAccountControl.ADS_UF_TEMP_DUPLICATE_ACCOUNT", "adap.UserAccountControl.ADS_UF_NORMAL_ACCOUNT", "adap.UserAccountControl.ADS_UF_INTERDOMAIN_TRUST_ACCOUNT", "adap.UserAccountControl.ADS_UF_WORKSTATION_TRUST_ACCOUNT",
	         "adap.UserAccountControl.ADS_UF_SERVER_TRUST_ACCOUNT", "adap.UserAccountControl.ADS_UF_DONT_EXPIRE_PASSWD", "adap.UserAccountControl.ADS_UF_MNS_LOGON_ACCOUNT", "adap.UserAccountControl.ADS_UF_SMARTCARD_REQUIRED",
	
	        "adap.UserAccountControl.ADS_UF_TRUSTED_FOR_DELEGATION",
	
	        "adap.UserAccountControl.ADS_UF_NOT_DELEGATED",
	
	        "adap.UserAccountControl.ADS_UF_USE_DES_KEY_ONLY",
	
	        "adap.UserAccountControl.ADS_UF_DONT_REQUIRE_PREAUTH",
	
	        "adap.UserAccountControl.ADS_UF_PASSWORD_EXPIRED",
	
	        "adap.UserAccountControl.ADS_UF_TRUSTED_TO_AUTHENTICATE_FOR_DELEGATION", // This flag stands for Trusted to authenticate for Delegation
	
	        "adap.UserAccountControl.ADS_UF_PARTIAL_SECRETS_ACCOUNT"
	                };

	/**
	 * Checks can't-change, expired and don't-expire in that order and joins the matching texts
	 * with commas; when none is set it returns the Active text. Example: val 0x810040 has 0x40,
	 * 0x800000 and 0x10000 set, giving all three texts in that order.
	 */
	public static String getPasswordStatus(int val) {
	    AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		StringBuffer str = new StringBuffer();
		if ((val & ADS_UF_PASSWD_CANT_CHANGE) == ADS_UF_PASSWD_CANT_CHANGE) {
			str.append(rb.getString("adap.UserAccountControl.ADS_UF_PASSWD_CANT_CHANGE"));
		}
		if ((val & ADS_UF_PASSWORD_EXPIRED) == ADS_UF_PASSWORD_EXPIRED) {
			if(str.length() > 0) str.append(",");
			str.append(rb.getString("adap.UserAccountControl.ADS_UF_PASSWORD_EXPIRED"));
		}
		if ((val & ADS_UF_DONT_EXPIRE_PASSWD) == ADS_UF_DONT_EXPIRE_PASSWD) {
			if(str.length() > 0) str.append(",");
			str.append(rb.getString("adap.UserAccountControl.ADS_UF_DONT_EXPIRE_PASSWD"));
		}
		if(str.length() == 0){
			str.append(rb.getString("adap.UserAccountControl.Active"));
		}
		return str.toString();
	}

	/**
	 * Only the disable bit (0x0002) decides the result: set gives the Disabled text, clear gives
	 * Enabled; all other bits are ignored.
	 */
	public static String getAccountStatus(int val) {
	    AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		StringBuffer str = new StringBuffer();
		if ((val & ADS_UF_ACCOUNTDISABLE) == ADS_UF_ACCOUNTDISABLE) {
			if(str.length() > 0) str.append(",");
			str.append(rb.getString("adap.UserAccountControl.Disabled")); 
		}
		if(str.length() == 0){
			str.append(rb.getString("adap.UserAccountControl.Enabled"));
		}
		return str.toString();
	}

	/**
	 * Yes or No text depending only on the trusted-for-delegation bit 0x80000; the buffer only
	 * ever holds one of the two texts.
	 */
	public static String delegationTrust(int val) {
	    AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		StringBuffer str = new StringBuffer();
		if ((val & ADS_UF_TRUSTED_FOR_DELEGATION) == ADS_UF_TRUSTED_FOR_DELEGATION) {
			str.append(rb.getString("adap.DomainConfiguration.Yes"));
		} else {
			str.append(rb.getString("adap.common.text.no"));
		}
		return str.toString();
	}
	
	/**
	 * Lists the text of every known flag set in val, comma-separated in UAC_FLAGS order; val 0
	 * gives an empty string, not a default text. Example: 0x0202 yields the ACCOUNTDISABLE text
	 * followed by the NORMAL_ACCOUNT text.
	 */
	public static String getUACString(int val){
	    AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		StringBuffer str = new StringBuffer();
		try{
			// i tracks the position in UAC_FLAGS so the matching resource key can be read from
			// UAC_STRINGS.
			int i =0;
			for(int uacVal : UAC_FLAGS){
				if ((val & uacVal) == uacVal) {
					if(str.length() > 0) str.append(",");
					str.append(rb.getString(UAC_STRINGS[i]));
				}
				i++;
			}
		}catch(Exception e){
			// Any failure, such as a key lookup error or an index past the end of UAC_STRINGS, is
			// printed and the texts built so far are still returned.
			e.printStackTrace();
		}
		return str.toString();
	}
}
