/*
 * Holds the form names that MeTrackerUtil passes to METrack when it sends tracking data, one
 * public static String per form. The fields are not final, so any code can reassign one and change
 * which form every later call targets.
 */
package com.calvodex.rmp.metracker;

public class MeTrackFormName {

    public static String environmentInfo = "EnvironmentInfo";
    public static String licenseDetails = "LicenseDetails";
    public static String input_configurations = "input_configurations";
    public static String recovery = "recovery";
    public static String backupArchive = "BackupArchiveInfo";
    public static String azureRecoveryDetails = "AzureRecoveryDetails";
    public static String azureBackupDetails = "AzureBackupDetails";
    public static String inputGoogleDetails = "input_GoogleDetails";
    public static String inputload = "inputload";
    public static String login = "login";
    public static String virtualEnvironment ="input_vm_configurations";
    public static String exchange = "input_ExchangeDetails";
    public static String sharepoint = "input_SharePointDetails";
    public static String failedEexchangeConfiguration ="Failed_Exchange_Configurations";
    /**
     * The five OperationsInfo forms and backupArchive are selected only through the numeric module
     * id in MeTrackerUtil.updateOperationsInfoToMeTracker.
     */
    public static String activeDirectoryOperationsInfo 	= "ActiveDirectoryOperationsInfo";
    public static String azureOperationsInfo 			= "AzureOperationsInfo";
    public static String exchangeOperationsInfo 		= "ExchangeOperationsInfo";
    public static String sharePointOperationsInfo 		= "SharePointOperationsInfo";
    public static String gSuiteOperationsInfo 			= "GSuiteOperationsInfo";

}
