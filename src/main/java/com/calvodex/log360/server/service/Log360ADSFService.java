/*
 * Runs product-specific preparation before the framework service starts. On a cold start it
 * regenerates the secret keys. After a product upgrade it resets the DB sync log file path and
 * runs the DB sync log clearance.
 */
package com.calvodex.log360.server.service;

import com.calvodex.ads.fw.dbsync.DBSyncLogClearance;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.service.ADSFService;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.log360.server.util.Log360Util;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log360ADSFService extends ADSFService
{

    private static Logger out = Logger.getLogger(Log360ADSFService.class.getName());

    @Override
    public void start() throws Exception
    {
        preADSFService();
        super.start();
    }

    /**
     * A failure in key regeneration is caught and logged, so the upgrade check still runs.
     * initializeFilePath shares a try block with the clearance task, so if it throws, the
     * clearance is skipped.
     */
    public void preADSFService()
    {
        try
        {
            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            if (dataProvider.isColdStart())
            {
                dataProvider.regenerateADSSecretKeys();
            }
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Exception occurred in while regenerateADSSecretKeys", e);
        }
        if (CommonUtil.isProductUpgraded())
        {

            try
            {
                DBSyncLogHandler.initializeFilePath();
                out.log(Level.INFO, "Initiating DB Sync log clearance");
                // The clearance task runs synchronously on this thread with a null argument, so
                // start waits for it to finish before super.start() runs.
                new DBSyncLogClearance().executeTask(null);
            }
            catch (Exception e)
            {
                out.log(Level.INFO, "Exception occurred in postProductUpgradeAction - {0}", e);
            }
            
            // Unused files to be removed from the installation on upgrade
            HashSet<String> filesToBeRemoved = new HashSet<String>();

            CommonUtil.getProductParamValue("PRODUCT_BUILD_NO");
            if (!filesToBeRemoved.isEmpty())
            {
                Log360Util.removePPMPatchFiles(filesToBeRemoved);
            }

        }
    }
}
