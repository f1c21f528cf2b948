/*
 * Provides command-line troubleshooting actions for risk analysis: changing scan settings stored
 * in the RAParams table, importing a keyword rule from a CSV file, and resetting risk analysis
 * data. The three setting updates validate their input, share updateRaParams to rewrite one
 * parameter row, and report the outcome through the shared IOHandler. The factory reset refuses to
 * run unless both the product web server and the data engine are found to be stopped. It then
 * clears a table, four temporary folders and three data engine repositories through
 * deleteFileOrFolder and deleteRepoData.
 */
package com.calvodex.dsp.riskanalysis.utils.commandline;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.datatable.curd.DECurdOperation;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.commandline.CmdUtil;
import com.calvodex.dsp.framework.utils.commandline.IOHandler;
import com.calvodex.fap.common.server.dlp.DLPRulesUtil;
import com.calvodex.fap.service.DataEngineService;
import com.calvodex.fap.start.util.FAPClientUtil;
import com.calvodex.fap.start.util.FAPInstallUtil;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class RATroubleshootTools {
    private static final Logger LOGGER = Logger.getLogger("Troubleshooting"); // No I18N    
    private static IOHandler ioHandler = CmdUtil.ioHandler();
    
    /**
     * Rewrites PARAM_VALUE in the first RAParams row found for paramName and persists it, storing
     * the value as the given string. It returns false without writing when no row is found, and
     * callers report that as the parameter being missing from the database.
     */
    private static Boolean updateRaParams(String paramName, String paramValue) throws Exception
    {
        Boolean updateStatus = false;
        Criteria raParamsCriteria = new Criteria(new Column("RAParams", "PARAM_NAME"), paramName, 0);
        DataObject dataObj = CommonUtil.getPersistenceLite().get("RAParams",raParamsCriteria);
        if(!dataObj.isEmpty())
        {
            Row raParamsRow = dataObj.getFirstRow("RAParams");
            raParamsRow.set("PARAM_VALUE", paramValue);
            dataObj.updateRow(raParamsRow);
            CommonUtil.getPersistenceLite().update(dataObj);
            updateStatus = true;
        }
        return updateStatus;
    }

    public static void updateFileScanThreadSleepTime(String sleepTime)
    {
        try{
            Boolean status = false;
            String paramName = "risk_assessment_thread_sleep_time"; // No I18N
            // Validation happens before the database is touched, so input that fails the digit
            // check never reaches RAParams.
            if(CommonUtil.isDigits(sleepTime))
            {
                status = updateRaParams(paramName, sleepTime);
                if(status)
                {
                    ioHandler.print(LOGGER,"Successfully updated file scan thread sleep time to "+sleepTime+" milliseconds. Enter 'exit' and restart the product to reflect the changes.\n"); // No I18N
                }
                else
                {
                    ioHandler.println(LOGGER,"Param Name - "+paramName+" not found in DB...failed to update file scan thread sleep time.\n");  // No I18N
                }
            }
            else
            {
                ioHandler.print(LOGGER,"Invalid number...Please enter a number as a parameter for sleep time.\n"); // No I18N
            }            
        }
        catch(Exception ex)
        {
            ioHandler.println("Exception caught while updating file scan thread sleep time...refer logs.\n"); // No I18N
            LOGGER.log(Level.SEVERE, "Exception caught while updating file scan thread sleep time - ", ex);
        }
    }

    public static void updateFileScanThreadCount(String threadCount)
    {
        try
        {
            Boolean status = false;
            String paramName = "risk_assessment_thread_count"; // No I18N
            // Uses the same flow as the sleep-time update, differing only in parameter name and
            // messages.
            if(CommonUtil.isDigits(threadCount))
            {
                status = updateRaParams(paramName, threadCount);
                if(status)
                {
                    ioHandler.print(LOGGER,"Successfully updated file scan thread count to "+threadCount+". Enter 'exit' and restart the product to reflect the changes.\n"); // No I18N
                }
                else
                {
                    ioHandler.println(LOGGER,"Param Name - "+paramName+" not found in DB...failed to update file scan thread count.\n"); // No I18N
                }
            }
            else
            {
                ioHandler.print(LOGGER,"Invalid number...Please enter a number as a parameter for thread count.\n"); // No I18N
            }            
        }
        catch(Exception ex)
        {
            ioHandler.println("Exception caught while updating file scan thread count...refer logs"); // No I18N
            LOGGER.log(Level.SEVERE, "Exception caught while updating file scan thread count - ", ex);
        }
    }    

    public static void updateParseLinks(String isParseLinks)
    {
        try
        {
            Boolean status = false;
            String paramName = "risk_assessment_parse_links"; // No I18N
            // The comparison is case-sensitive, so "True" is rejected. A null argument throws and
            // is reported by the catch below.
            if(isParseLinks.equals("true") || isParseLinks.equals("false"))
            {
                status = updateRaParams(paramName, isParseLinks);
                if(status)
                {
                    ioHandler.print(LOGGER,"Successfully updated parse links to "+isParseLinks+". Enter exit to close cmdUtil.\n"); // No I18N
                }
                else
                {
                    ioHandler.println(LOGGER,"Param Name - "+paramName+" not found in DB...failed to update parse links.\n"); // No I18N
                }
            }
            else
            {
                ioHandler.print(LOGGER,"Invalid value...Please enter true or false as a parameter for parse links.\n"); // No I18N
            }            
        }
        catch(Exception ex)
        {
            ioHandler.println("Exception caught while updating parse links...refer logs"); // No I18N
            LOGGER.log(Level.SEVERE, "Exception caught while updating parse links - ", ex);
        }
    }

    public static void raImportKeywordRule(String ruleName, String filePath) throws Exception
    {
        // The bundle translates exception messages in the catch below, which uses each message as
        // a resource key.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<JSONObject> keywordList = new ArrayList<JSONObject>();
        //To check Type of File
        if(!filePath.toLowerCase().endsWith(".csv")){
            throw new Exception("Not a valid CSV file.");
        }
        //To Check Special Characters in Rule Name / Max Length Has exceeded
        Pattern pattern = Pattern.compile("[#^{}<>/;'!=*+~`$?|\\\"]"); //Special Characters that are restricted
        Matcher matcher = pattern.matcher(ruleName);
        // Names of 100 or more characters, or names containing any character in the pattern, are
        // rejected; a plain 99-character name passes.
        if(ruleName.length()>=100 || matcher.find()){
            throw new Exception("The rule name cannot contain # ^ { } < > / \\ ; \" ' ! = * + ~ ` $ ? | and must not exceed 100 characters.");
        }
        // BOMInputStream drops a leading byte order mark so it does not end up in the first
        // keyword, and try-with-resources closes the reader on every path.
        try(CSVReader csvReader = new CSVReader(new InputStreamReader(new BOMInputStream(new FileInputStream(filePath)))))
        {
            String line[] = null;
            // Only the first column of each row becomes a keyword; any other columns are ignored.
            while ((line=csvReader.readNext()) != null)
            {
                JSONObject keyword = new JSONObject();
                keyword.put("keywordValue", line[0]);
                keywordList.add(keyword);
            }
            LOGGER.info("Imported Keywords"+keywordList.toString());
            // The rule is saved as a single JSON object with all rows' keywords in one array, and
            // OCCURRENCE_FROM is fixed at "1".
            JSONObject ruleData = new JSONObject(); 
            ruleData.put("RULE_NAME", ruleName);
            ruleData.put("DESCRIPTION", "keyword Rule Imported through cmdUtil");
            ruleData.put("OCCURRENCE_FROM", "1");
            ruleData.put("RULE_TYPE", "KeywordsSet");
            ruleData.put("KEYWORDS_LIST",new JSONArray(keywordList));
            DLPRulesUtil.addRuleToDB(ruleData);
            ioHandler.println("Rule Imported Successfully");
            LOGGER.info("Successfully Imported Keyword Rule to RiskAnalysis using CmdUtil");
        }catch(Exception ex){ 
            // Errors from reading the file or saving the rule are printed and logged but not
            // rethrown.
            ioHandler.println("Exception while Importing Rule - "+ rb.getString(ex.getMessage()));   
            LOGGER.info("Exception while Importing Rule - "+ ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static void raFactoryReset() throws Exception
    {
        LOGGER.log(Level.INFO, "Risk Analysis Factory Reset started");
        // Both flags start as true, so a check that throws counts as running and blocks the reset.
        boolean isProductRunning = true;
        try {
            String urlStr = "http://localhost:";
            FAPClientUtil fapClientUtil = new FAPClientUtil();
            int webPort = FAPInstallUtil.getWebServerPort(null);
            urlStr = urlStr + webPort;
            isProductRunning = fapClientUtil.isServerAlreadyRunning(urlStr);
        }catch (Exception ex) {
            LOGGER.log(Level.INFO, "RAFactoryReset - exception caught during product running check", ex); 
        }
        boolean isDataEngineRunning = true;
        
        try{
            String status = DataEngineService.getServiceState();
            // Only the state "RED" counts as stopped; any other value, including null, keeps the
            // flag true.
            if("RED".equals(status))
            {
                isDataEngineRunning = false;
            }
        }catch (Exception ex) {
            LOGGER.log(Level.INFO, "RAFactoryReset - exception caught during dataengine running check", ex); 
        }
        if(!isProductRunning && !isDataEngineRunning)
        {   
            // All four temporary folders sit under the Tmp directory of the server.home system
            // property.
            String raTemp = System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "raTemp"; // No I18N
            String raTempOld = System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "raTempOld"; // No I18N
            String raViolationTemp = System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "raViolationTemp"; // No I18N
            String raOldViolationTemp = System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "raOldViolationTemp"; // No I18N
            // The table deletion has its own try block, so a failure here is reported and the file
            // and repository cleanup below still runs.
            try {
                Criteria criteria = new Criteria(new Column("RAOwnershipAccountDetails", 1), new Long(0), 1);
                CommonUtil.getPersistenceLite().delete(criteria);
                ioHandler.println(LOGGER, "Successfully deleted all data from RAOwnershipAccountDetails DB table");
            }catch(Exception ex){
                LOGGER.log(Level.INFO, "RAFactoryReset - exception caught during db delete operation", ex);
                ioHandler.println("RAFactoryReset - exception caught during db delete operation...Contact Support."); // No I18N
            }
            try {
                // The data engine is started here because the repository deletions run through it.
                // If start throws, none of the deletions in this block run, and the finally block
                // stops the engine again on every path.
                DE.controller().start();
                deleteFileOrFolder(raTemp);
                deleteFileOrFolder(raTempOld);
                deleteFileOrFolder(raViolationTemp);
                deleteFileOrFolder(raOldViolationTemp);
                deleteRepoData("RAIncidents", "*"); // No I18N
                deleteRepoData("RAViolationRecords", "*"); // No I18N
                deleteRepoData("RAAlertHistory", "*"); // No I18N
            }catch(Exception ex){
                LOGGER.log(Level.INFO, "RAFactoryReset - exception caught while deleting all the data - "+ex);
                ioHandler.println("RAFactoryReset - exception caught while deleting all the data...Contact Support."); // No I18N
            } finally {
                DE.controller().stop();
                ioHandler.println(LOGGER, "Risk Analysis Factory Reset completed");
            }
        }
        else
        {
            ioHandler.println(LOGGER,"RAFactoryReset - product or dataengine is running...stop both the product and dataengine service to perform factory reset for risk analysis. Enter 'exit' and run cmdUtil.bat again after stopping both the product and dataengine service."); // No I18N
        }
        
    }

    /**
     * Reports success only when the response's error_code is 0; otherwise the code and error_count
     * are logged. Exceptions are printed and swallowed, so one failed repository does not stop the
     * factory reset's remaining deletions.
     */
    public static void deleteRepoData(String repoName, String query)
    {
        try
        {
            JSONObject deleteOperation = DECurdOperation.deleteData(repoName, query);
            Integer deleteOperationErrCode = deleteOperation.getInt("error_code");
            Integer deleteOperationErrCount = deleteOperation.getInt("error_count");
            if(deleteOperationErrCode == 0)
            {
                ioHandler.println(LOGGER,"Successfully deleted data from "+repoName+" Repo."); // No I18N
            }
            else
            {
                ioHandler.println(LOGGER,"Failed to delete data from "+repoName+" Repo...Contact Support"); // No I18N
                LOGGER.log(Level.INFO, "Error Code : "+deleteOperationErrCode+" , Error Count : "+deleteOperationErrCount); // No I18N
            }
        }
        catch(Exception ex)
        {
            ioHandler.println(LOGGER, "Failed to delete data from "+repoName+" Repo...Contact Support."); // No I18N
            LOGGER.log(Level.INFO, "Delete data from repo exception : "+ex); // No I18N
        }
    }

    /**
     * Missing paths are skipped without a message, and FileUtils.forceDelete removes a directory
     * together with its contents. Only IOException is caught here.
     */
    public static void deleteFileOrFolder(String filePath)
    {
        try {
            File file = new File(filePath);
            if(file.exists())
            {
                FileUtils.forceDelete(file);
                ioHandler.println(LOGGER, "Successfully deleted "+filePath); // No I18N
            }
                       
        }catch (IOException ex) {
            ioHandler.println("Failed to delete "+filePath); // No I18N
            LOGGER.log(Level.INFO, "Failed to delete exception - "+ex);
        }
    }
}
