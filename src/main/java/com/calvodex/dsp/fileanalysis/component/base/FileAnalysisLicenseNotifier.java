/*
 * Enforces the file-analysis license by enabling and disabling analysis servers, and reports
 * license usage through the framework's LicenseNotifier contract. A license is either size-based
 * or count-based. Size-based: the licensed size is the DataSize property plus a fixed allowance
 * per licensed file server. Count-based: the NumberOfFileServers property caps the number of
 * enabled servers. updateLicense applies the limit to the servers from FileAnalysisServerManager
 * in id order: it disables the excess, then re-enables servers that were disabled for licensing
 * once room exists. The check methods answer whether one more server or size still fits, and every
 * internal call goes through the single lazily built instance.
 */
package com.calvodex.dsp.fileanalysis.component.base;

import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObjectUtil;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.base.LicenseDetails;
import com.calvodex.dsp.framework.component.base.LicenseNotifier;
import com.calvodex.dsp.framework.component.base.LicenseType;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.notification.NotificationMailManager;
import com.calvodex.dsp.framework.component.ntfs.DriveHandler;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.dsp.framework.utils.LicenseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAnalysisLicenseNotifier implements LicenseNotifier {
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");
    private static volatile FileAnalysisLicenseNotifier INSTANCE = null;
    /**
     * GB added to the licensed size for each file server counted in the license; both
     * getLicensedDataSize and getFANComplementaryLicense multiply by it.
     */
    private final Long FREESIZE_FOR_ONE_FILESERVER_IN_GB = 1024L;

    /**
     * Double-checked locking on the volatile field ensures concurrent first calls share one
     * instance.
     */
    public static FileAnalysisLicenseNotifier getInstance() {
        if (INSTANCE == null) {
            synchronized(FileAnalysisLicenseNotifier.class) {
                if(INSTANCE == null) {
                    INSTANCE = new FileAnalysisLicenseNotifier();
                }
            }
        }
        return INSTANCE;
    }

    private FileAnalysisLicenseNotifier() {

    }

    @Override
    public Boolean updateLicense() throws Exception {
        return updateFileServerLicense();
    }

    /**
     * Reports in-use and purchased values in bytes for size-based licenses, or as server counts
     * otherwise. In the size branch, a registered edition splits the allowance into the DataSize
     * part and the per-server complementary part. Other editions report only the combined total
     * from getLicensedDataSize.
     */
    @Override
    public LicenseDetails getLicenseDetial() {
        long noofpurchasedData = 0;
        Long sizeorcount = null;
        LicenseDetails licenseDetails = null;
        LicenseType licenseType = null;
        Long complemenatry = null;

        if (LicenseUtil.isFileAnalysisSizeBased()) {
            sizeorcount = LicenseUtil.convertGBtoBytes(FileAnalysisServerObjectUtil.getTotalConfiguredSize());
            licenseType = LicenseType.SIZE;
            licenseDetails = new LicenseDetails(FileAnalysisProductNotification.getInstance().getModuleId() ,licenseType);
            licenseDetails.setInUseValue(sizeorcount);
            if (LicenseUtil.isRegisteredEdition()) {
                noofpurchasedData = LicenseUtil.convertGBtoBytes(FileAnalysisLicenseNotifier.getInstance().getFANLicenseOnly());
                complemenatry = LicenseUtil.convertGBtoBytes(FileAnalysisLicenseNotifier.getInstance().getFANComplementaryLicense());
                licenseDetails.setPurchasedValue(noofpurchasedData);
                licenseDetails.setComplementaryValueForRegisteredEdn(complemenatry);
            }
            else {
                Long totalSize = FileAnalysisLicenseNotifier.getInstance().getLicensedDataSize();
                noofpurchasedData = LicenseUtil.convertGBtoBytes(totalSize);
                licenseDetails.setValueforFreeOrTrialEdn(noofpurchasedData);
            }
        }
        else {
            String noofpurchasedserver = LicenseUtil.getLicenseProperty("FileServer", "NumberOfFileServers");
            // A missing, empty or non-numeric property counts as zero purchased servers, so the
            // parse below only sees digits.
            if(noofpurchasedserver==null || noofpurchasedserver.isEmpty() || (!noofpurchasedserver.matches("[0-9]+"))) {
                noofpurchasedserver = "0";
            }
            noofpurchasedData = Long.parseLong(noofpurchasedserver);
            sizeorcount = (long)FileAnalysisServerManager.getInstance().noOfLicensedServers().intValue();
            licenseType = LicenseType.COUNT;
            licenseDetails = new LicenseDetails(FileAnalysisProductNotification.getInstance().getModuleId(), licenseType);
            licenseDetails.setPurchasedValue(noofpurchasedData);
            licenseDetails.setInUseValue(sizeorcount);
        }
        return licenseDetails;
    }

    /**
     * Size mode is handed to updateConfiguredSpace. Count mode walks the servers in id order and
     * keeps a running tally of enabled servers that hold a license slot. The method always returns
     * TRUE, and exceptions from the server objects or the mail step propagate to the caller.
     */
    private boolean updateFileServerLicense() throws Exception {
        if(FileAnalysisLicenseNotifier.getInstance().isSizeBasedLicense()) {
            updateConfiguredSpace();
        }
        else {
            String noOfServers = FileAnalysisLicenseNotifier.getInstance().getFileServersTextFromLicense();
            int licenseCount = noOfServers != null ? Integer.parseInt(noOfServers) : 0;
            Integer licensedServers = 0;
            Long[] serverIDLongArray = FileAnalysisServerManager.getInstance().getServerIds();
            if(serverIDLongArray!=null)
            {
                for (Long serverID : serverIDLongArray )
                {
                    FileAnalysisServerObject analysisServerObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
                    // A server is left alone when it is already disabled, or when a slot is still
                    // free outside the free edition. In the free edition, every enabled server
                    // reaches the disable step. Enabled cluster CAP servers pass without taking a
                    // slot. Example: with 2 licensed slots and three enabled ordinary servers, the
                    // first two raise the tally to 2, and the third fails 2 > 2 and is disabled.
                    if((licenseCount > licensedServers && !LicenseUtil.isFreeEdition()) || !analysisServerObj.isEnabled()) {
                        if(analysisServerObj.isEnabled() && !analysisServerObj.isClusterCAPServer()) {
                            licensedServers++;
                        }
                        continue;
                    }
                    // Disabling also sends the license-exceeded mail under that server's name and
                    // logs both counts.
                    analysisServerObj.disableFileServerDueToLicensing();
                    AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
                    NotificationMailManager.getInstance().sendMail(analysisServerObj.getServerName(), RB.getString("dsp.fileanalysis.license_exceed_subject"), RB.getString("dsp.fileanalysis.license_exceed_message"));
                    logger.log(Level.SEVERE, "Server - " + analysisServerObj.getServerName() + " (Id - " + serverID + ") is disabled as Licensed File Analysis Servers is " + licenseCount + " and currently enabled servers is " + licensedServers);
                }
                // This second pass runs only when slots remain. It re-enables servers disabled for
                // licensing in id order, each taking a slot, until the count is reached. Servers
                // disabled for other reasons stay off.
                if(licenseCount > licensedServers)
                {
                    for (Long serverID : serverIDLongArray )
                    {
                        FileAnalysisServerObject analysisServerObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
                        if((analysisServerObj.isDisabledDueToLicensing()) && (licenseCount > licensedServers))
                        {
                            analysisServerObj.enableFileServer();
                            licensedServers++;
                            logger.log(Level.SEVERE, "Server - " + analysisServerObj.getServerName() + " (ID - " + serverID + ") is enabled as licensed File Analysis Servers is " + licenseCount + " and currently enabled servers is " + licensedServers);
                        }
                    }
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * A greedy size check. Enabled servers, in id order, add their used space to a running total.
     * A server whose space would push the total above the licensed size is disabled and mailed
     * about instead of being added. Example with 1000 licensed and used spaces 600, 300 and 200:
     * the first two bring the total to 900, and 900 + 200 > 1000 disables the third.
     */
    private void updateConfiguredSpace() throws Exception {
        Long[] serverIDLongArray = FileAnalysisServerManager.getInstance().getServerIds();
        Long licensedDataSize = FileAnalysisLicenseNotifier.getInstance().getLicensedDataSize();
        if(licensedDataSize != null) {
            long configuredDataSize = 0;
            if(serverIDLongArray!=null)
            {
                for (Long serverID : serverIDLongArray )
                {
                    long usedSpace = 0;
                    FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
                    // Servers that are already disabled contribute zero, so they never trip the
                    // limit in this pass.
                    if(cObj.isEnabled()) {
                        usedSpace = getUsedSpace(cObj, serverID);
                    }
                    if(licensedDataSize < (configuredDataSize + usedSpace)) {
                        cObj.disableFileServerDueToLicensing();
                        logger.log(Level.SEVERE, "Server - " + cObj.getServerName() + " ( ID - " + serverID + ") is disabled as Licensed Data Size is " + licensedDataSize + " and currently enabled file servers use " + configuredDataSize);
                        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
                        NotificationMailManager.getInstance().sendMail(cObj.getServerName(), RB.getString("dsp.fileanalysis.license_exceed_subject"), RB.getString("dsp.fileanalysis.license_exceed_message"));
                        continue;
                    }
                    configuredDataSize += usedSpace;
                }
                // Spare room lets servers disabled for licensing come back in id order, each only
                // if its own used space still fits. In the example above the third server stays
                // off, because 1100 exceeds 1000.
                if(licensedDataSize > configuredDataSize) {
                    for (Long serverID : serverIDLongArray )
                    {
                        FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
                        if(cObj.isDisabledDueToLicensing()) {
                            long usedSpace = getUsedSpace(cObj, serverID);
                            if(licensedDataSize >= (configuredDataSize + usedSpace)) {
                                cObj.enableFileServer();
                                configuredDataSize += usedSpace;
                                logger.log(Level.SEVERE, "Server - " + cObj.getServerName() + " ( ID - " + serverID + ") is enabled as Licensed Data Size is " + licensedDataSize + " and currently enabled file servers use " + configuredDataSize);
                            }
                        }
                    }
                }
            }
        }
        else {
            logger.severe("Expected Size based license but dataSize is null");
        }
    }

    /**
     * Sums Size minus FreeSpace over the server's drives; for example, Size 500 with FreeSpace 200
     * adds 300. A missing or null key counts as 0, and a drive reporting more free space than
     * total space is skipped. A value that is not a whole number makes Long.parseLong throw
     * NumberFormatException to the caller.
     */
    private static Long getUsedSpace(FileAnalysisServerObject cObj, Long serverID) throws Exception  {
        long usedSpace = 0;
        List<Object> drivesList = FileAnalysisServerObjectUtil.getConfiguredDrives(serverID);
        // Fall back to the disk usage report, then to the drives read from the server itself.
        if(drivesList.isEmpty()) {
            drivesList = FileAnalysisServerObjectUtil.getDrivesFromDiskUsageReport(serverID);
        }
        if (drivesList.isEmpty()) {
            drivesList = DriveHandler.getDrives(cObj.getSourceID(), cObj.getServerName(), true);
        }
        for(Object drive: drivesList) {
            HashMap driveMap = (HashMap)drive;
            Long totalSpace = 0L;
            if(driveMap.containsKey("Size") && driveMap.get("Size")!=null) {
                totalSpace = Long.parseLong(driveMap.get("Size").toString());
            }
            Long freeSpace = 0L;
            if(driveMap.containsKey("FreeSpace") && driveMap.get("FreeSpace")!=null) {
                freeSpace = Long.parseLong(driveMap.get("FreeSpace").toString());
            }
            if(freeSpace <= totalSpace) {
                usedSpace += (totalSpace - freeSpace);
            }
        }
        return usedSpace;
    }

    /**
     * Runs the same first pass as the count mode of updateFileServerLicense, including disabling
     * servers beyond the limit, but sends no mail and re-enables nothing. It returns true only
     * when at least one slot is still free afterwards: 3 licensed with 2 counted gives true, while
     * 2 and 2 gives false.
     */
    private boolean checkFileServerLicenseServerBased() throws Exception {
        Boolean status = Boolean.FALSE;
        String noOfServers = FileAnalysisLicenseNotifier.getInstance().getFileServersTextFromLicense();
        int licenseCount = noOfServers != null ? Integer.parseInt(noOfServers) : 0;
        Integer licensedServers = 0;
        Long[] serverIDLongArray = FileAnalysisServerManager.getInstance().getServerIds();
        if(serverIDLongArray!=null)
        {
            for (Long serverID : serverIDLongArray)
            {
                FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
                if((licenseCount > licensedServers && !LicenseUtil.isFreeEdition()) || !cObj.isEnabled()) {
                    if(cObj.isEnabled() && !cObj.isClusterCAPServer()) {
                        licensedServers++;
                    }
                    continue;
                }
                logger.log(Level.SEVERE, "licenseCount<=licensedServers");
                cObj.disableFileServerDueToLicensing();
            }
        }
        if(licensedServers < licenseCount) {
            status=Boolean.TRUE;
        }
        return status;
    }

    /**
     * Size mode compares the server's configured size with the free licensed space. Count mode
     * asks whether a slot is free, which can disable excess servers as a side effect.
     */
    public Boolean canEnableFileServerLicense(Long serverId) throws Exception {
        boolean status = false;
        if(FileAnalysisLicenseNotifier.getInstance().isSizeBasedLicense()) {
            Long dataSize = FileAnalysisServerObjectUtil.getConfiguredSize(serverId);
            Long availableDataSize = FileAnalysisLicenseNotifier.getInstance().getFreeLicensedSpace();
            if(dataSize <= availableDataSize) {
                status = true;
            }
        }
        else {
            status = checkFileServerLicenseServerBased();
        }
        return status;
    }

    /**
     * Under a size-based license, a null dataSize always passes.
     */
    public FANLicenseVerification checkFileServerLicense(Long dataSize) throws Exception {
        FANLicenseVerification licenseVerification = new FANLicenseVerification(LicenseAction.LICENSE_CHECK);
        licenseVerification.requestedDataSize = dataSize;
        Boolean result = Boolean.FALSE;
        if(FileAnalysisLicenseNotifier.getInstance().isSizeBasedLicense()) {
            if(dataSize == null) {
                licenseVerification.result = LicenseSpecificResult.SUCCESS;
                result = Boolean.TRUE;
            }
            else {
                Long availableDataSize = FileAnalysisLicenseNotifier.getInstance().getFreeLicensedSpace();
                if(dataSize <= availableDataSize) {
                    licenseVerification.result = LicenseSpecificResult.SUCCESS;
                    result = Boolean.TRUE;
                }
            }
        }
        else {
            licenseVerification.result = LicenseSpecificResult.SUCCESS;
            result = checkFileServerLicenseServerBased();
        }
        // Overwrites any result set above: true maps to SUCCESS and false to LIMIT_EXCEEDED, and
        // the boolean itself becomes actionSpecificResult.
        licenseVerification.result = result? LicenseSpecificResult.SUCCESS : LicenseSpecificResult.LIMIT_EXCEEDED;
        licenseVerification.actionSpecificResult = result;
        return licenseVerification;
    }

    /**
     * Subtracts the total configured size from the licensed size without clamping. The result goes
     * negative when servers are configured beyond the license, for example 1524 - 2000 = -476, and
     * size checks against it then fail for any non-negative request.
     */
    public Long getFreeLicensedSpace() {
        Long totalSizeInGb = FileAnalysisLicenseNotifier.getInstance().getLicensedDataSize();
        long configuredSpace = FileAnalysisServerObjectUtil.getTotalConfiguredSize();
        long availableSpace = totalSizeInGb - configuredSpace;
        logger.info("Available space - " + availableSpace);
        return availableSpace;
    }
    public boolean isSizeBasedLicense() {
        return LicenseUtil.isFileAnalysisSizeBased();
    }

    public String getDataSizeTextFromLicense() {
        String dataSize = LicenseUtil.getLicenseProperty("FileAnalysis", "DataSize");
        return dataSize;
    }

    /**
     * True only when the IsServerBased property equals "true", ignoring case; a missing property
     * or any other value gives false.
     */
    public Boolean getBoolIsServerBased() {
        Boolean returnVal = Boolean.FALSE;
        String isServerBased = LicenseUtil.getLicenseProperty("FileAnalysis", "IsServerBased");
        if (isServerBased != null) {
            returnVal = isServerBased.equalsIgnoreCase("true");
        }
        return returnVal;
    }

    /**
     * Trims the property and returns it only if it is one or more digits. Anything else, including
     * null or blank, becomes "0", so callers never receive null.
     */
    public String getFileServersTextFromLicense() {
        String numberOfFileServers = LicenseUtil.getLicenseProperty("FileServer", "NumberOfFileServers");
        if (numberOfFileServers != null && numberOfFileServers.trim().length() > 0 && numberOfFileServers.trim().matches("^[0-9]*$")) {
            return numberOfFileServers.trim();
        }
        return "0";
    }

    /**
     * Multiplies the DataSize figure by 1024, truncated by the cast, and adds 1024 per licensed
     * file server before the free-edition override. Example: if getSizeLimitInFloat yields 2.5 and
     * the license has 3 servers, the result is 2560 + 3072 = 5632.
     */
    public Long getLicensedDataSize() {
        String dataSizeStr = FileAnalysisLicenseNotifier.getInstance().getDataSizeTextFromLicense();
        Float dataSize = 0f;
        if (dataSizeStr != null) {
            dataSize = LicenseUtil.getSizeLimitInFloat(dataSizeStr);
        }
        String numberOfFileServersString = FileAnalysisLicenseNotifier.getInstance().getFileServersTextFromLicense();
        long numberOfFileServers = Integer.parseInt(numberOfFileServersString);
        long totalSizeInGb = (long) (dataSize * 1024) + (numberOfFileServers * FREESIZE_FOR_ONE_FILESERVER_IN_GB);
        // Free edition always gets a fixed size.
        if(LicenseUtil.isFreeEdition()) {
            totalSizeInGb = 500;
        }
        return totalSizeInGb;
    }

    /**
     * Only the DataSize part of getLicensedDataSize, without the per-server allowance or the
     * free-edition override.
     */
    public Long getFANLicenseOnly() {
        String dataSizeStr = FileAnalysisLicenseNotifier.getInstance().getDataSizeTextFromLicense();
        Float dataSize = 0f;
        if (dataSizeStr != null) {
            dataSize = LicenseUtil.getSizeLimitInFloat(dataSizeStr);
        }
        return (long) (dataSize * 1024);
    }

    /**
     * Only the per-server allowance part. Outside the free edition, this and getFANLicenseOnly sum
     * to getLicensedDataSize.
     */
    public Long getFANComplementaryLicense() {
        String numberOfFileServersString = FileAnalysisLicenseNotifier.getInstance().getFileServersTextFromLicense();
        long numberOfFileServers = Integer.parseInt(numberOfFileServersString);
        return (numberOfFileServers * FREESIZE_FOR_ONE_FILESERVER_IN_GB);
    }

    public Long getFreeSizeForOneFileServer() {
        return FREESIZE_FOR_ONE_FILESERVER_IN_GB;
    }

    /**
     * Falls back to NOT_CONFIGURED when the id is null or the manager has no object for it.
     */
    @Override
    public ConfigurationStatus getServerStatus(Long serverID) throws Exception {
        ConfigurationStatus status = ConfigurationStatus.NOT_CONFIGURED;
        if(serverID != null) {
            FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
            if(cObj != null) {
                status = cObj.getStatus();
            }
        }
        return status;
    }
}
