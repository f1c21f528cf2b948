package com.calvodex.itsf.common.settings.domainconfig.domains.constants;

/**
 * Audit configuration status of a domain
 *
 */
public enum ObjectAuditConfigStatus {

	NOT_CONFIGURED(1), // Audit is not configured
	CONFIGURING(2), // Audit configuration is in progress
	CONFIG_ERROR(3), // Audit configuration failed 
	CONFIGURED(4); // Audit configuration successful,completed.
	
	private final int status;
	
	private ObjectAuditConfigStatus(int status) {
		this.status = status;
	}
	
	public int getStatus(){
		return status;
	}
	
	
	/**
	 * Works like AuditConfigStatus.getStatus, but CONFIG_ERROR is 3 and CONFIGURED is 4 here, so
	 * numbers from the two enums cannot be mixed.
	 */
	public static ObjectAuditConfigStatus getStatus(int status, ObjectAuditConfigStatus def) {
		ObjectAuditConfigStatus toReturn = def;
		
		for(ObjectAuditConfigStatus statusEn : ObjectAuditConfigStatus.values()) {
			if (statusEn.getStatus() == status) {
				toReturn = statusEn;
				break;
			}
		}
		
		return toReturn;
	}
}
