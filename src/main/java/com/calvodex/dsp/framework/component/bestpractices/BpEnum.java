/*
 * Fixed catalogue of best-practice checks, each pairing an identifier, a feature key and the name
 * of the matching BpManager check method; getenumvalues maps a check number to its constant.
 */
package com.calvodex.dsp.framework.component.bestpractices;

public enum BpEnum {
	
	
/**
 * Fallback constant with empty feature and method names, returned for any number outside 1 to 12.
 */
B_P("Dsp_B_P", "", ""),
B_P_1("Dsp_B_P_1", "mail_server", "isMailServerEnabled"),
B_P_2("Dsp_B_P_2", "notification_feature", "isNotificationEnabled"),
B_P_3("Dsp_B_P_3", "https", "isHttpsEnabled"),
B_P_4("Dsp_B_P_4", "tfa", "isTfaEnabled"),
B_P_5("Dsp_B_P_5", "change_password", "isPasswordChanged"),
B_P_6("Dsp_B_P_6", "archive_feature", "isArchiveEnabled"),
B_P_7("Dsp_B_P_7", "password_policy", "isPasswordPolicyEnabled"),
B_P_8("Dsp_B_P_8", "account_lockout_policy", "isAccountLockoutPolicyEnabled"),
B_P_9("Dsp_B_P_9", "run_as_service", "isRunAsService"),
B_P_10("Dsp_B_P_10", "non_os_drive", "isNonOsDrive"),
B_P_11("Dsp_B_P_11", "export_protection", "isExportProtected"),
B_P_12("Dsp_B_P_12", "32bit_to_64bit", "is64Bit");

	private String id;
	private String featurename;
    private String methodname;
	
	//constructor
	private BpEnum(String id, String featurename, String methodname) {
		this.id = id;
		this.featurename = featurename;
		this.methodname = methodname;

	}

	public String getfeaturename() {
		return featurename;
	}
	
	public String getmethodname() {
		return methodname;
	}

	public String getid() {
		return id;
	}
	
	/**
	 * Counts every constant including B_P, so this returns 13 rather than the 12 numbered checks.
	 */
	public static int getsize() {
		return values().length;
	}

	/**
	 * Each number maps to the constant with the same suffix, so 5 gives B_P_5; 0, negatives and
	 * anything above 12 give B_P.
	 */
	public static BpEnum getenumvalues(int log) {
		if (log == 1) {
			return B_P_1;
		}
		if (log == 2) {
			return B_P_2;
		}
		if (log == 3) {
			return B_P_3;
		}
		if (log == 4) {
			return B_P_4;
		}
		if (log == 5) {
			return B_P_5;
		}
		if (log == 6) {
			return B_P_6;
		}
		if (log == 7) {
			return B_P_7;
		}
		if (log == 8) {
			return B_P_8;
		}
		if (log == 9) {
			return B_P_9;
		}
		if (log == 10) {
			return B_P_10;
		}
		if (log == 11) {
			return B_P_11;
		}
		if (log == 12) {
			return B_P_12;
		}
		 else {
			return B_P;
		}

	}

}
