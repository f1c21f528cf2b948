/*
 * Names of the database tables for threat vendors, their authentication credentials and VirusTotal
 * accounts; ThreatTPIVendors.getVendorId queries the vendors table by one of these names.
 */
package com.calvodex.itsf.common.threat.analytics;

public class ITSTableNameConstants {

	public static final String THREAT_AUTH_CREDENTIALS_TABLE_NAME = "ITSThreatAnalyticsVendorsVsADSAuthCredentials";
	public static final String THREAT_TPI_VENDORS_TABLE_NAME = "ITSThreatAnalyticsVendors";
	public static final String VIRUSTOTAL_ACCOUNT_TABLE_NAME = "ITSVirusTotalAccount";
	
}
