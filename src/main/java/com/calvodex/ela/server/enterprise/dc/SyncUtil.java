/*
 * Tracks which collectors still need the license pushed to them, through one lazily created shared
 * instance. While the product user type is "R", isApplyLicense answers true for a collector until
 * updateLicenseStatus records it. reApplyLicense empties that record and restarts the collector
 * task, so every collector is served again.
 */
package com.calvodex.ela.server.enterprise.dc;

import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;

import java.util.HashSet;
import java.util.logging.Level;

public class SyncUtil
{
    private static SyncUtil sUtil = null;
    private boolean upgradeLicense = false;
    private HashSet licenseAppliedCollectors = null;

    public synchronized static SyncUtil getInstance()
    {
        if (sUtil == null)
        {
            sUtil = new SyncUtil();
        }
        return sUtil;
    }

    private SyncUtil()
    {
        // The upgrade flag is set here and by reApplyLicense; nothing in this class sets it back
        // to false.
        licenseAppliedCollectors = new HashSet();
        String licenseType = Wield.getInstance().getUserType();
        if ("R".equals(licenseType))
        {
            upgradeLicense = true;
        }
    }

    public void reApplyLicense()
    {
        String licenseType = Wield.getInstance().getUserType();
        if ("R".equals(licenseType))
        {
            upgradeLicense = true;
            // Clearing the set before the restart lets each collector count as not yet licensed
            // when the task runs again; a restart failure is only logged.
            licenseAppliedCollectors.clear();
            try
            {
                DistributedSystemProperties.LOGGER.log(Level.INFO, "SyncUtil.reApplyLicense :: Applying licence to Managed server");
                DCManager.getInstance().restartCollectorTask();
            }
            catch (Exception e)
            {
                DistributedSystemUtil.log(e);
            }
        }
    }

    boolean isApplyLicense(long collectorID)
    {
        if (upgradeLicense && !licenseAppliedCollectors.contains(new Long(collectorID)))
        {
            return true;
        }
        return false;
    }
    void updateLicenseStatus(long collectorID)
    {
        licenseAppliedCollectors.add(new Long(collectorID));
    }
}
