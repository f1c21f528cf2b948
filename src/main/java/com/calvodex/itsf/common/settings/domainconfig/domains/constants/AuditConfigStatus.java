package com.calvodex.itsf.common.settings.domainconfig.domains.constants;

/**
 * Audit configuration status of a domain
 *
 */
public enum AuditConfigStatus {

	/**
	 * These numbers are what gets stored as the status, so renumbering a constant changes how
	 * existing rows read back.
	 */
	NOT_CONFIGURED(1), // Audit is not configured
	CONFIGURING_LEGACYSET(2), // Audit configuration is in progress in AUDIT_LEGACY set
	CONFIGURING_ADVSET(3), // Audit configuration is in progress in AUDIT_ADVSET set
	CONFIG_ERROR(4), // Audit configuration failed
	CONFIGURED(5); // Audit configuration successful,completed.
	
	private final int status;
	
	private AuditConfigStatus(int status) {
		this.status = status;
	}
	
	public int getStatus(){
		return status;
	}
	
	
	/**
	 * Any number without a match, such as 0 or 6, returns def, which may itself be null.
	 */
	public static AuditConfigStatus getStatus(int status,AuditConfigStatus def) {
		AuditConfigStatus toReturn = def;
		
		for(AuditConfigStatus statusEn : AuditConfigStatus.values()) {
			if (statusEn.getStatus() == status) {
				toReturn = statusEn;
				break;
			}
		}
		
		return toReturn;
	}
}
