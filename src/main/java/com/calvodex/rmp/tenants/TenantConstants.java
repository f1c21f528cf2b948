/*
 * Groups tenant-level constants as nested enums: service modules with power-of-two ids, regional
 * cloud deployments, account configuration kinds, and configuration outcome statuses with fixed
 * numeric ids. Each region carries an admin-center host suffix and the endpoint hosts for that
 * region. AzureRegion.parse turns a stored numeric id back into a region.
 */
package com.calvodex.rmp.tenants;

public final class TenantConstants {
	
	public static enum Module {
		EXCHANGE_ONLINE, SHAREPOINT_ONLINE_AND_ODFB, AZURE_AD, UNSPECIFIED;
		private int id;
		
		private Module() {
			// The id is 2 raised to the ordinal, so EXCHANGE_ONLINE is 1,
			// SHAREPOINT_ONLINE_AND_ODFB 2, AZURE_AD 4 and UNSPECIFIED 8; no two values share a
			// bit, so several can be OR-ed into one mask. Reordering or inserting constants
			// changes these ids.
			id = (int) Math.pow(2, this.ordinal());
		}
		
		public int getId() {
			return id;
		}
	}
	
	public static enum AzureRegion {
		/**
		 * Region ids run 1 to 5 in declaration order, and parse matches against them; constructor
		 * arguments are id, admin-center suffix, PowerShell endpoint, EWS endpoint, sign-in host,
		 * directory graph host and graph API host, in that order.
		 */
		WORLDWIDE(1, 
				"sharepoint.com", 
				"https://outlook.office365.com/powershell-liveid/",
				"https://outlook.office365.com/EWS/Exchange.asmx",
				"login.microsoftonline.com",
				"graph.windows.net",
				"graph.microsoft.com"), 
		CHINA(2, 
				"sharepoint.cn", 
				"https://partner.outlook.cn/PowerShell-LiveID", 
				"https://partner.outlook.cn/EWS/Exchange.asmx",
				"login.chinacloudapi.cn",
				"graph.chinacloudapi.cn",
				"microsoftgraph.chinacloudapi.cn"), 
		GERMANY(3, 
				"sharepoint.de", 
				"https://outlook.office.de/powershell-liveid/",
				"https://outlook.office.de/EWS/Exchange.asmx",
				"login.microsoftonline.de",
				"graph.cloudapi.de",
				"graph.microsoft.de"), 
		US_GOVT(4, 
				"sharepoint.us", 
				"https://outlook.office365.us/powershell-liveid/",
				"https://outlook.office365.us/EWS/Exchange.asmx",
				"login-us.microsoftonline.com",
				"graph.windows.net",
				"graph.microsoft.com"), 
		US_DOD(5, 
				"sharepoint-mil.us", 
				"https://webmail.apps.mil/powershell-liveid/",
				"https://webmail.apps.mil/EWS/Exchange.asmx",
				"login-us.microsoftonline.com",
				"graph.windows.net",
				"graph.microsoft.com");

		private int id;
		private String adminCenterURLSuffix;
		private String exchangePowershellEndPoint;
		private String ewsEndPoint;
		private String azureADEndPoint;
		private String azureGraphEndPoint;
		private String microsoftGraphEndPoint;

		private AzureRegion(int id, String adminCenterURLSuffix, String exchangePowershellEndPoint, String ewsEndPoint,
				String azureADEndPoint, String azureGraphEndPoint, String microsoftGraphEndPoint) {
			this.id = id;
			this.adminCenterURLSuffix = adminCenterURLSuffix;
			this.exchangePowershellEndPoint = exchangePowershellEndPoint;
			this.ewsEndPoint = ewsEndPoint;
			this.azureADEndPoint = azureADEndPoint;
			this.azureGraphEndPoint = azureGraphEndPoint;
			this.microsoftGraphEndPoint = microsoftGraphEndPoint;
		}

		public int getId() {
			return id;
		}

		/**
		 * Linear search over all constants; an id that matches none, such as 0 or 9, yields
		 * WORLDWIDE rather than null, so a caller cannot tell an unknown id from a worldwide one.
		 */
		public static AzureRegion parse(int id) {
			for (AzureRegion azureRegion : AzureRegion.values()) {
				if (azureRegion.id == id) {
					return azureRegion;
				}
			}
			// default Value
			return WORLDWIDE;
		}
		
		public String getAdminCenterURLSuffix() {
			return adminCenterURLSuffix;
		}
		public String getExchangePowershellEndPoint() {
			return exchangePowershellEndPoint;
		}
		public String getEwsEndPoint() {
			return ewsEndPoint;
		}
		public String getAzureADEndPoint() {
			return azureADEndPoint;
		}
		public String getAzureGraphEndPoint() {
			return azureGraphEndPoint;
		}
		public String getMicrosoftGraphEndPoint() {
			return microsoftGraphEndPoint;
		}
		
	}
	
	public static enum ConfigType {
		NEW_ACCOUNT, UPDATE_ACCOUNT
	}
	
	public static enum ConfigurationStatus {
		/**
		 * The ids are not the ordinals: FAILED is 0 although it is declared second, so store
		 * getId() rather than ordinal().
		 */
		SUCCESS (1), FAILED (0), WARNING (2);
		
		int statusId;
		ConfigurationStatus(int statusId) {
			this.statusId = statusId;
		}
		
		public int getId() {
			return statusId;
		}
	}
}
