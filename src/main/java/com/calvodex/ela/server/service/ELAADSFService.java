/*
 * Extends the framework service start-up with a pre-step that clears DBSync logs. The pre-step
 * runs only when CommonUtil reports the product as both integrated and upgraded. It takes the log
 * index from the last non-"0" distributed event id and adds 100 to build a ".dat" file name. If
 * that file exists, the logs are reset. Any failure in this step is logged and swallowed, so the
 * parent start always follows.
 */
package com.calvodex.ela.server.service;

import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.service.ADSFService;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ELAADSFService extends ADSFService{

    private static Logger logger = Logger.getLogger(ELAADSFService.class.getName());

    @Override
    public void start() throws Exception {
        // The reset has to happen before super.start() so the framework service starts on the
        // cleared logs.
        preADSFService();
        //Invoking super service method during service start.
        super.start();
    }

    private void preADSFService() {

        logger.log(Level.INFO, "Inside preADSFService");

        try {
            CommonUtil.isAnyProductIntegrated();
            if (CommonUtil.isProductIntegrated() && CommonUtil.isProductUpgraded()) {
                DBSyncLogHandler.initializeFilePath();
                List<String> lastDistributedEventIdList = DBSyncModulesContainer.getDistributedEventIdList();
                int logIndex = 0;
                JSONObject logConfiguration = DBSyncModulesContainer.getLogFileConfiguration();
                String filePath = logConfiguration.optString("LOG_FILE_PATH", null);
                String logFileName = logConfiguration.optString("LOG_FILE_NAME", null);
                String fileExtension = ".dat";
                //"0" entries are skipped; others hold the file index after a comma
                for (String eventId : lastDistributedEventIdList) {
                    // Later entries overwrite logIndex, so the last non-"0" entry wins. For
                    // example, ["0", "a,5", "b,9"] gives 9. An empty list or an all-"0" list
                    // leaves logIndex at 0.
                    if (!eventId.equals("0")) {
                        String[] eventIdData = eventId.split(",");
                        logIndex = Integer.parseInt(eventIdData[1]);
                    }
                }
                // With logIndex 9 and the name "dbsync", the file is "dbsync109.dat" under
                // filePath.
                File file = new File(filePath + File.separator + logFileName + (logIndex + 100) + fileExtension);
                if (file.exists()) {
                    DBSyncLogHandler.resetLog();
                    logger.log(Level.INFO, "DBSync logs reset");
                }
            }
        } catch (Exception e) {
            // This also catches a missing comma or a non-numeric index in an event id.
            logger.log(Level.INFO, "Exception occurred while clearing logs - ", e);
        }
    }
}
