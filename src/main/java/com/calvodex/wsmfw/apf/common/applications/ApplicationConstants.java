/*
 * Defines the enums and constants that describe applications: app types, entity types, sync
 * levels, capabilities, statuses, entity actions and modules. Most enums carry a string or int
 * code and fill a static HashMap from that code to the constant, which a static lookup method
 * reads, throwing when the code is unknown. Each static block runs after all the enum's constants
 * have been constructed, so values() is complete when the map is filled. Lookups match the stored
 * code exactly, not the constant name, so its case and spelling matter.
 */
package com.calvodex.wsmfw.apf.common.applications;

import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.HashMap;
import java.util.Map;

public class ApplicationConstants {

	/**
	 * Codes mix upper-case and lower-case forms: FRESHSERVICE is keyed "freshservice", so
	 * getAppType("FRESHSERVICE") throws while getAppType("freshservice") returns FRESHSERVICE.
	 */
	public enum APFAppType {
		AD_DIRECTORY("AD_DIRECTORY"),
		AZURE_DIRECTORY("AZURE_DIRECTORY"),
		SLACK_DIRECTORY("SLACK_DIRECTORY"),
		ZENDESK_DIRECTORY("ZENDESK_DIRECTORY"),
		GOOGLE("GOOGLE"),
		ZOHO_DIRECTORY("ZOHO_DIRECTORY"),
		SALESFORCE("SALESFORCE"),
		FRESHSERVICE("freshservice"),
		FRESHDESK("freshdesk"),
		ZOHO_PEOPLE("zoho_people"),
		serviceOnDemand("serviceOnDemand"),
		JIRA("jira"),
		ULTIPRO("ultipro"),
		HUBSPOT("hubspot"),
		VELPIC("velpic");
		;

		private final String appType;
		/**
		 * Shared by all constants; if two constants carried the same code, the later one in
		 * declaration order would win, because put overwrites.
		 */
		private static final Map<String, APFAppType> LOOKUP;

		static {
			LOOKUP = new HashMap<>();
			for (APFAppType entityType : APFAppType.values()) {
				LOOKUP.put(entityType.getAppTypeName(), entityType);
			}
		}

		APFAppType(String appType) {
			this.appType = appType;
		}

		public String getAppTypeName() {
			return appType;
		}

		/**
		 * A null or unknown code finds nothing in the map and raises a plain Exception; nothing is
		 * trimmed or case-folded first.
		 */
		public static APFAppType getAppType(String appType) throws Exception {
			APFAppType currentAppType = LOOKUP.get(appType);
			if (currentAppType == null) {
				throw new Exception("No App Type found");
			}
			return currentAppType;
		}
	}

	public static final Long DIRECTORY_APP_TYPE = 1L;
	public static final Long APPLICATION_APP_TYPE = 2L;

	/**
	 * Codes vary in casing and may contain spaces: PERMISSION_SET is "Permission Set" and PROFILE
	 * is "Profile", so getEntityType("profile") throws.
	 */
	public enum APFEntityType {
		USER("user"),
		GROUP("group"),
		DOMAIN("domain"),
		LICENSE("license"),
		MAILBOX("mailbox"),
		DIRECTORY_ROLE("directoryRole"),
		ADDRESS_BOOK_POLICY("addressBookPolicy"),
		RETENTION_POLICY("retentionPolicy"),
		SHARING_POLICY("sharingPolicy"),
		ROLE_ASSIGNMENT_POLICY("roleAssignmentPolicy"),
		ORGANIZATION("organization"),
		APPLICATION("application"),
		SERVICE_PRINCIPAL("servicePrincipal"),
		APPLICATION_ROLE("applicationRole"),
		PROFILE("Profile"),
		ROLE("Role"),
		PERMISSION_SET("Permission Set"),
		PERMISSION_SET_ASSIGNMENT("Permission Set Assignment"),
		EXCHANGE("exchange"),
		MEMBER("member"),
		PRIVILEGE("Privilege"),
		ROLE_ASSIGNMENT("RoleAssignment"), 
		DEPARTMENT("department"),
		DESIGNATION("designation"), 
		ACCOUNT("account"),
		TEAM("team"),
		CONTACT("contact"),
		PROJECT("project"),
		PROJECT_ROLES("projectRole"), 
		PERMISSION_SCHEME("permissionScheme"), 
		FILE("file"),
		MANUAL_PEOPLE_SET("ManualPeopleSet"),
		SKILL("skill"),
		TICKET("ticket"),
		DYNAMIC_PRIORITY("dynamic_priority"),
		DYNAMIC_IMPACT("dynamic_impact"),
		DYNAMIC_URGENCY("dynamic_urgency");
		
		private final String entityType;
		private static final Map<String, APFEntityType> LOOKUP;

		static {
			LOOKUP = new HashMap<>();
			for (APFEntityType entityType : APFEntityType.values()) {
				LOOKUP.put(entityType.getEntityTypeName(), entityType);
			}
		}

		APFEntityType(String entityType) {
			this.entityType = entityType;
		}

		public String getEntityTypeName() {
			return entityType;
		}

		public static APFEntityType getEntityType(String entityType) throws Exception {
			APFEntityType currentEntityType = LOOKUP.get(entityType);
			if (currentEntityType == null) {
				throw new Exception("No Entity Type found");
			}
			return currentEntityType;
		}

		/**
		 * Prints the code, not the constant name, so DIRECTORY_ROLE shows as "directoryRole" and
		 * valueOf(toString()) does not round-trip; use getEntityType to map back.
		 */
		@Override
		public String toString() {
			return getEntityTypeName();
		}
	}


	/**
	 * Plain enum with no code and no lookup map; only the constant names identify its values.
	 */
	public enum DomainDeletionObjectChangeBehavior {
		DELETE_ALL_OBJECT,
		CHANGE_PRIMARY_SOURCE_ALONE
	}

	public enum APFSyncLevel {
		NOT_SUPPORTED(0),
		DISCOVERY_ONLY(1),
		UD_PROVISIONING(2),
		SYNC_SETTING_EDITABLE(3);
		
		private final int syncLevelCode;
		private static final Map<Integer, APFSyncLevel> LOOKUP;

		static {
			LOOKUP = new HashMap<>();
			for (APFSyncLevel syncLevel : APFSyncLevel.values()) {
				LOOKUP.put(syncLevel.getSyncLevelCode(), syncLevel);
			}
		}

		APFSyncLevel(int syncLevelCode) {
			this.syncLevelCode = syncLevelCode;
		}
		
		public int getSyncLevelCode() {
			return syncLevelCode;
		}
		
		/**
		 * The int key is autoboxed for the map: getSyncLevel(2) returns UD_PROVISIONING, while 4
		 * or -1 throws APFException rather than a plain Exception.
		 */
		public static APFSyncLevel getSyncLevel(int syncLevelCode) throws APFException {
			APFSyncLevel apfSyncLevel = LOOKUP.get(syncLevelCode);
			if (apfSyncLevel == null) {
				throw new APFException("Invalid sync level code");
			}
			return apfSyncLevel;
		} 
		
	}

	/**
	 * The code differs from the constant name for IMPORT_SYNC, which is keyed "IMPORTSYNC" while
	 * its module is "IMPORT_SYNC", so getCapability("IMPORT_SYNC") throws; "SCIM" is listed under
	 * both PROVISIONING and ACCESS_MANAGEMENT, so a module does not map back to a single
	 * capability.
	 */
	public enum APFCapability {

		SSO("SSO", new String[]{"SAML_SSO", "OAUTH_SSO", "BOOKMARK"}),
		PROVISIONING("PROVISIONING", new String[]{"SCIM"}),
		IMPORT_SYNC("IMPORTSYNC", new String[]{"IMPORT_SYNC"}),
		ACCESS_MANAGEMENT("ACCESS_MANAGEMENT", new String[]{"SCIM"}),
		TICKETING_TOOL("TICKETING_TOOL", new String[]{"TICKETING_TOOL"});

		private final String capability;
		private final String[] associatedModules;
		private static final Map<String, APFCapability> LOOKUP;

		static {
			LOOKUP = new HashMap<>();
			for (APFCapability capability : APFCapability.values()) {
				LOOKUP.put(capability.getCapabilityName(), capability);
			}
		}

		APFCapability(String capability, String[] associatedModules) {
			this.capability = capability;
			this.associatedModules=associatedModules;
		}

		public String getCapabilityName() {
			return capability;
		}
		
		/**
		 * Returns the constant's own array, not a copy, so any element change a caller makes is
		 * seen by every later caller.
		 */
		public String[] getAssociatedModules() {
			return associatedModules;
		}

		public static APFCapability getCapability(String capability) throws Exception {
			APFCapability currentCapability = LOOKUP.get(capability);
			if (currentCapability == null) {
				throw new Exception("No Capability found");
			}
			return currentCapability;
		}

		/**
		 * IMPORT_SYNC prints as "IMPORTSYNC", the lookup code, which getCapability accepts.
		 */
		@Override
		public String toString() {
			return getCapabilityName();
		}
	}

	public enum APFDiscoveryDataFetchInitiationStatus {
		DATA_FETCH_INITIATED_SYNCHRONOUS,
		DATA_FETCH_INITIATED_ASYNCHRONOUS
	}

	/**
	 * Lookup is by name only; the int value (1 for ENABLED, 0 for DISABLED) is read through
	 * getStatusValue and has no reverse lookup.
	 */
	public enum APFApplicationStatus {
		ENABLED("ENABLED", 1),
		DISABLED("DISABLED", 0);

		private final String statusName;
		private final int statusValue;
		private static final Map<String, APFApplicationStatus> LOOKUP;

		static {
			LOOKUP = new HashMap<>();
			for (APFApplicationStatus statusValue : values()) {
				LOOKUP.put(statusValue.getStatusName(), statusValue);
			}
		}

		APFApplicationStatus(String statusName, int statusValue) {
			this.statusName = statusName;
			this.statusValue = statusValue;
		}

		public static APFApplicationStatus getStatus(String statusName) throws Exception {
			APFApplicationStatus currentStatus = LOOKUP.get(statusName);
			if (currentStatus == null) {
				throw new Exception("No Status found");
			}
			return currentStatus;
		}

		public String getStatusName() {
			return statusName;
		}

		public int getStatusValue() {
			return statusValue;
		}
	}

	public enum APFEntityAction {
		CREATE(0),
		MODIFY(1),
		DELETE(2),
		DISABLE(3);

		private final int actionId;
		private static final Map<Integer, APFEntityAction> LOOKUP;

		static {
			LOOKUP = new HashMap<>();
			for (APFEntityAction action : APFEntityAction.values()) {
				LOOKUP.put(action.getActionId(), action);
			}
		}

		APFEntityAction(int actionId) {
			this.actionId = actionId;
		}

		/**
		 * Maps an id back to its action: getAction(3) returns DISABLE, and any id outside 0 to 3
		 * throws.
		 */
		public static APFEntityAction getAction(int actionId) throws Exception {
			APFEntityAction entityAction = LOOKUP.get(actionId);
			if (entityAction == null) {
				throw new Exception("No action found");
			}
			return entityAction;
		}

		public int getActionId() {
			return actionId;
		}

	}

	public enum APFApplicationModule {
		IMPORT(0), ORCHESTRATION(1);

		private final int moduleId;
		private static final Map<Integer, APFApplicationModule> LOOKUP;

		static {
			LOOKUP = new HashMap<>();
			for (APFApplicationModule applicationModule : APFApplicationModule.values()) {
				LOOKUP.put(applicationModule.getModuleId(), applicationModule);
			}
		}

		APFApplicationModule(int moduleId) {
			this.moduleId = moduleId;
		}

		/**
		 * Resolves a module id: getAction(1) returns ORCHESTRATION, and any id other than 0 or 1
		 * throws.
		 */
		public static APFApplicationModule getAction(int moduleId) throws Exception {
			APFApplicationModule applicationModule = LOOKUP.get(moduleId);
			if (applicationModule == null) {
				throw new Exception("No module found");
			}
			return applicationModule;
		}

		public int getModuleId() {
			return moduleId;
		}
	}
}
