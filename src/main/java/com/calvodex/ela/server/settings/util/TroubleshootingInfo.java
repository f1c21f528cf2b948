/*
 * Builds the server's troubleshooting bundle step by step and reports its progress. A client calls
 * createLogZip once per SUB_OPERATION (build, server, heap, thread, agent, then COMPRESS) and
 * polls getTroubleshootStatus in between. The public static status fields are the only link
 * between those calls, so every request sees the same shared progress. The build step writes a
 * plain-text report assembled from other info classes. The agent step copies logs from remote
 * Windows agents over admin shares, using stored credentials. The last generation type and time
 * are kept in a single-row table, so a later poll can tell whether today's result exists.
 */
package com.calvodex.ela.server.settings.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.winaccess.AgentInstaller;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.performance.cpu.CPUUtil;
import com.calvodex.ela.server.performance.memory.MemoryUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.schedule.ESClusterStats;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TroubleshootingInfo implements ServerInfoInterface {

    private static final Logger LOGGER = Logger.getLogger(TroubleshootingInfo.class.getName());
    /**
     * Holds the localized message bundle used for titles, labels and result texts in both the
     * report file and the JSON replies.
     */
    public static ProductBundle bundle = ProductBundle.getInstance();
    /**
     * Overall job state shown to pollers: "COMPRESSING" while the zip is built, then "COMPLETED"
     * or "FAILED". It starts as "COMPLETED" so that a fresh server reports the stored last result.
     */
    public static String troubleshootStatus = "COMPLETED";
    /**
     * Uses 0 for a manual run and 1 for an auto upload, the same codes stored as
     * LAST_GENERATED_TYPE. An unrecognised TYPE leaves the previous value in place.
     */
    public static int logsGeneratedType = 0;
    /**
     * The per-step status fields start as "NA". createLogZip moves a step to "running" and then
     * "completed", and the agent step moves to "failed" when any host was unreachable.
     */
    public static String buildStatus= "NA";
    public static String serverStatus="NA";
    public static String agentStatus="NA";
    /**
     * Host names from the latest agent step whose Windows directory lookup threw. The whole array
     * is replaced on each agent step and is not appended to.
     */
    public static JSONArray unreachableAgents=new JSONArray();
    public static String heapStatus="NA";
    public static String threadStatus="NA";
    public static String compressStatus="NA";
    /**
     * Resolved once, when the class loads, from the server.dir system property. Changing that
     * property later does not move these paths.
     */
    static String pageDataPath = System.getProperty("server.dir") + File.separator + "logs" + File.separator + "buildInfo" + File.separator + "General_Build_Information.txt";
    static String buildFolderPath = System.getProperty("server.dir") + File.separator + "logs" + File.separator + "buildInfo";
    static String agentFolderPath = System.getProperty("server.dir") + File.separator + "logs" + File.separator + "agent";
    static String serverSupportDir = System.getProperty("server.dir") + File.separator + "server" + File.separator + "support";
    static File buildFolder = new File(buildFolderPath);
    static File agentFolder = new File(agentFolderPath);
    static File pageDataFile = new File(pageDataPath);
    /**
     * Log paths chosen in the latest createLogZip request. Every call replaces this array, and the
     * COMPRESS step zips whatever it holds at that moment.
     */
    public static JSONArray selectedLogs=new JSONArray();

    /**
     * Returns the dialog's title, the support directory path and an OS flag. Any os.name starting
     * with "Win", such as "Windows Server", gives WINDOWS, and every other name gives UNIX.
     */
    public static JSONObject generateTroubleshootingInfo() {

        JSONObject trb_data = new JSONObject();
        trb_data.put("TITLE",  "Generate Troubleshooting Data");
        trb_data.put("serverLog", serverSupportDir);

        String osName = System.getProperty("os.name");
        if (osName.startsWith("Win")) {
            trb_data.put("OS_TYPE","WINDOWS");
        } else {
            trb_data.put("OS_TYPE","UNIX");
        }

        return trb_data;
    }

    /**
     * Builds the polling reply from the shared status fields and the persisted last-run details.
     * The selected logs and compressed result are reported only when the stored time falls within
     * today.
     */
    public static JSONObject getTroubleshootStatus(){
        JSONObject troubleshootData = new JSONObject();
        HashMap generatedDetails = getGeneratedDetails();
        troubleshootData.put("troubleshootStatus",troubleshootStatus);
        // While a job is still compressing or has failed, the in-memory type is reported, because
        // the stored row may already have been rewritten by the current run.
        if(troubleshootStatus =="COMPLETED"){
        troubleshootData.put("type",generatedDetails.get("LAST_GENERATED_TYPE"));
        troubleshootData.put("time",generatedDetails.get("LAST_GENERATED_TIME"));
        } else {
            troubleshootData.put("type",logsGeneratedType);
            }
        troubleshootData.put("buildStatus",buildStatus);
        troubleshootData.put("serverStatus",serverStatus);
        troubleshootData.put("agentStatus",agentStatus);
        troubleshootData.put("heapStatus",heapStatus);
        troubleshootData.put("threadStatus",threadStatus);
        troubleshootData.put("unreachableAgents",unreachableAgents);
        try {
            // Only report the last result if it was generated today
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat formatter= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // Calendar.MONTH is zero-based, hence the +1. Parsing this string back gives one
            // second past today's local midnight.
            String midNight = calendar.get(Calendar.DATE) + "/" + (calendar.get(Calendar.MONTH)+1) + "/" + calendar.get(Calendar.YEAR)+" 00:00:01";
            Date date = formatter.parse(midNight);
            // getGeneratedDetails puts both keys on every return, with zeros when the table can't
            // be read. A time of 0 falls outside today's window, so the reply then shows "NA".
            long genertedTime = (long)generatedDetails.get("LAST_GENERATED_TIME");
            // The window runs from 00:00:01 today through 00:00:01 tomorrow, both ends inclusive.
            if(date.getTime()+24*60*60*1000 >= genertedTime && genertedTime >= date.getTime()) {
                troubleshootData.put("selectedLogs",selectedLogs);
                if((long)generatedDetails.get("LAST_GENERATED_TYPE")==0) {
                troubleshootData.put("compressedResult", bundle.getString("Server.ManuallyCompressed"));
                } else if ((long)generatedDetails.get("LAST_GENERATED_TYPE")==1) {
                    troubleshootData.put("compressedResult", bundle.getString("Server.AutoUpload"));
                } else {
                    troubleshootData.put("compressedResult", "NA");
                }
                troubleshootData.put("compressedResultTime", generatedDetails.get("LAST_GENERATED_TIME"));
                // Uppercases the year and day tokens of the display pattern. For example,
                // dd/MM/yyyy becomes DD/MM/YYYY, while the month token is left unchanged.
                troubleshootData.put("compressedResultFormat", DateFormatUtil.getDisplayDateformat().replace("yyyy", "YYYY").replace("dd", "DD"));
            } else {
                troubleshootData.put("selectedLogs",new JSONArray());
                troubleshootData.put("compressedResult", "NA");
            }
        } catch (ParseException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return troubleshootData;
    }

    /**
     * Satisfies the ServerInfoInterface contract by returning the same static payload as
     * generateTroubleshootingInfo.
     */
    @Override
    public JSONObject getInfo() {
        return generateTroubleshootingInfo();
    }

        /**
         * No issue check is done for this section, so null is returned rather than a count.
         */
        @Override
    public Integer isIssueExists() {
        return(null);
    }

    /**
     * Runs one step of the bundle, chosen by SUB_OPERATION, and returns that step's result. Steps
     * are separate requests, and COMPRESS zips the paths sent in SELECTED_LOGS. An unknown or
     * missing sub-operation still stores the generated details and replaces selectedLogs, but does
     * no other work. Any exception is logged, and the keys added so far are returned.
     */
    public static JSONObject createLogZip(HttpServletRequest request, JSONObject reqJsonObject) {

        JSONObject trb_data = new JSONObject();
        // One timestamp is taken per request, and it is reused for the stored details and for
        // compressedResultTime.
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

        trb_data.put("TITLE",  bundle.getString("Server.GenerateTroubleshootingData"));
        trb_data.put("serverLog", serverSupportDir);

        String type = reqJsonObject.get("TYPE").toString();

        if (type.equals("manual")) {
            logsGeneratedType = 0;
        }else if (type.equals("auto")) {
            logsGeneratedType = 1;
        }
        // Records the type and time before any step runs. A poll made during the work therefore
        // already sees this run as today's.
        updateGeneratedDetails(logsGeneratedType,date.getTime());

        String subOperation = reqJsonObject.optString("SUB_OPERATION",null);
        compressStatus="running";
        selectedLogs = reqJsonObject.getJSONArray("SELECTED_LOGS");
        try {
            if ("build".equals(subOperation)) {
                buildStatus="running";
                    trb_data.put("subOperation",subOperation);
                    writeDataToFile();
                buildStatus="completed";
            } else if("server".equals(subOperation)) {
                serverStatus="running";
                    trb_data.put("subOperation",subOperation);
                serverStatus="completed";
            }else if("heap".equals(subOperation)) {
                    heapStatus="running";
                    trb_data.put("subOperation",subOperation);
                    try
                    {
                        String heap = System.getProperty("server.dir") + File.separator + "logs" + File.separator + "heapDumps";
                        File heapDir = new File(heap);
                        // Empties the heap dump folder first, so that the bundle holds only the
                        // new dump. A missing folder or any other failure is only logged, and the
                        // dump is generated anyway.
                        FileUtils.cleanDirectory(heapDir);
                    }
                    catch(Exception e)
                    {
                        LOGGER.log(Level.INFO,"Unable to clear Heapdump directory");
                    }
                    MemoryUtil.GenerateHeapDump();
                heapStatus="completed";
            } else if ("thread".equals(subOperation)) {
                    threadStatus="running";
                    trb_data.put("subOperation",subOperation);
                    try
                    {
                        String thread = System.getProperty("server.dir") + File.separator + "logs" + File.separator + "threadDumps";
                        File threadDir = new File(thread);
                        // Clears old thread dumps first, the same way as the heap step. A failure
                        // here does not stop the new dumps from being generated.
                        FileUtils.cleanDirectory(threadDir);
                    }
                    catch(Exception e)
                    {
                        LOGGER.log(Level.INFO,"Unable to clear Threaddump directory");
                    }
                    CPUUtil.generateThreadDump(3, 5, false);
                threadStatus="completed";
            } else if ("agent".equals(subOperation)) {
                    agentStatus="running";
                    trb_data.put("subOperation",subOperation);
                    // The agent step's outcome depends on this list. It ends as "completed" when
                    // every host was reached, and as "failed" when the list is non-empty. In that
                    // case the host names are also returned as errorMsg.
                    unreachableAgents=CopyAgentLogFiles(reqJsonObject);
                agentStatus="completed";
                    if(!unreachableAgents.isEmpty()){
                agentStatus="failed";
                        trb_data.put("errorMsg",unreachableAgents);
                    }
            } else if ("COMPRESS".equals(subOperation)){
                troubleshootStatus="COMPRESSING";
                    trb_data.put("subOperation",subOperation);
                ArrayList<String> fileToZip    = new ArrayList<String>(5);
                String download_link = "";
                List licenseDetails = new ArrayList();
                // The license user type, user name and company name are passed to createSupportZip
                // in that order.
                Wield w = Wield.getInstance();
                String userType = w.getUserType();
                String userName = w.getUserName();
                String companyName = w.getCompanyName();
                licenseDetails.add(userType);
                licenseDetails.add(userName);
                licenseDetails.add(companyName);
                String fileName = SupportFileZipUtil.getFileName();
                String home = System.getProperty("server.home");
                String realPath = System.getProperty("server.home")+File.separator+"server";
                // Copies the shared selectedLogs array into the list of paths to zip. The zip
                // therefore covers exactly what the current request sent.
                for(int i=0; i<selectedLogs.length(); i++){
                    fileToZip.add(selectedLogs.getString(i));
                }
                download_link = SupportFileZipUtil.createSupportZip(fileName,home,realPath,licenseDetails,fileToZip);

                    // A manual run finishes once the zip exists. It stores type 0 with this
                    // request's timestamp again.
                    if (type.equals("manual")) {
                        trb_data.put("compressedResult", bundle.getString("Server.ManuallyCompressed"));
                            troubleshootStatus="COMPLETED";
                            updateGeneratedDetails(0,date.getTime());
                    } else if (type.equals("auto")) {
                        // The upload uses the file found in the support directory, and it needs
                        // EMAIL and TICKETID in the request. A missing key throws, and the outer
                        // catch then only logs it.
                        String supportFileName=getSupportFileName();
                        String email = reqJsonObject.get("EMAIL").toString();
                        String comments = reqJsonObject.optString("COMMENTS", "-");
                        String ticketid = reqJsonObject.get("TICKETID").toString();
                        String logURL = BonitasUpload.uploadFilesToBonitas(email, "support@vendor.example", supportFileName, comments, Boolean.valueOf(true), ticketid, "EventLog Analyzer");

                        // A null or empty URL counts as a failed upload. Type 0 is then stored, so
                        // today's result reads as manually compressed rather than uploaded.
                        if (logURL == null || logURL.length() == 0) {
                            trb_data.put("compressedResult",bundle.getString("Server.AutoFailed1"));
                            trb_data.put("failed",true);
                            updateGeneratedDetails(0,date.getTime());
                                troubleshootStatus="FAILED";
                        } else {
                            trb_data.put("compressedResult", bundle.getString("Server.AutoUpload"));
                            trb_data.put("failed",false);
                            updateGeneratedDetails(1,date.getTime());
                                troubleshootStatus="COMPLETED";
                        }
                        LOGGER.log(Level.INFO, "Log Url : " + logURL);
                    }
                trb_data.put("compressedResultTime",date.getTime());
                trb_data.put("compressedResultFormat", DateFormatUtil.getDisplayDateformat().replace("yyyy", "YYYY").replace("dd", "DD"));
                compressStatus="completed";
            }

        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return trb_data;
    }

    /**
     * Writes the build report. It creates the buildInfo folder and points both the PrintStream and
     * System.out at the report file. Sections are written in a fixed order: JVM, system, log
     * sources, features, resource use, the search cluster, and then device counts per category.
     * Any failure is logged, and the stream is closed in the finally block.
     */
    public static void writeDataToFile() throws FileNotFoundException {

        PrintStream toFile = null;
        try {
            buildFolder.mkdirs();
            toFile = new PrintStream(pageDataFile);
            // Redirects the JVM's standard output to the report file, so anything printed while
            // the sections are gathered also ends up there.
            System.setOut(toFile);

            JVMInfo jvm = new JVMInfo();
            SystemInfo sys = new SystemInfo();
            LogSourcesInfo log = new LogSourcesInfo();
            FeaturesInfo fea = new FeaturesInfo();
            ResourceUtilInfo res = new ResourceUtilInfo();

            // Results with a TITLE object plus columnArray and rowArray go to the table writer.
            // Flat results with a string TITLE go to the key/value writer.
            writeDataToFileHierarchyStructure(toFile, jvm.getInfo());
            writeDataToFileNormalStructure(toFile, sys.getInfo());
            writeDataToFileHierarchyStructure(toFile, log.getInfo());
            writeDataToFileNormalStructure(toFile, fea.getInfo());
            writeDataToFileHierarchyStructure(toFile, res.getInfo());
            writeESDataToFile(toFile);

            writeDeviceDataToFile(toFile, LogSourcesInfo.getSysLogTypeAndCount(LogSourcesInfo.getCategoryId("SYSLOG")), "SysLog");

            writeDeviceDataToFile(toFile, LogSourcesInfo.getDeviceTypeAndCount(LogSourcesInfo.getCategoryId("APPLICATION")), "Application");
            writeDeviceDataToFile(toFile, LogSourcesInfo.getDeviceTypeAndCount(LogSourcesInfo.getCategoryId("ME_APPLICATION")), "ME_APPLICATION");

            writeDeviceDataToFile(toFile, LogSourcesInfo.getDeviceTypeAndCount(LogSourcesInfo.getCategoryId("SECURITYAPP")), "SECURITYAPP");

            writeDeviceDataToFile(toFile, LogSourcesInfo.getDeviceTypeAndCount(LogSourcesInfo.getCategoryId("OTHERS")), "Other Devices");

            toFile.flush();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        } finally {
            if (toFile != null) {
                toFile.close();
            }
        }

    }

    /**
     * Prints one category's NAME and COUNT pairs as a two-column list. An empty array prints
     * nothing, not even the heading.
     */
    public static void writeDeviceDataToFile(PrintStream toFile, JSONArray deviceData, String logSource) {

        // The name column starts 30 characters wide. A name at least as long as the current width
        // widens it to that length plus 2. After the loop every name is shorter than the width, so
        // each row gets at least one space before the bar. For example, names of 12, 30 and 31
        // characters move the width from 30 to 32, giving pads of 20, 2 and 1.
        int keyLength = 30;
        if (!deviceData.isEmpty()) {

            toFile.println(logSource+"\n");

            for (int i = 0; i < deviceData.length(); i++) {
                if (deviceData.getJSONObject(i).get("NAME") != null && deviceData.getJSONObject(i).get("NAME").toString().length() >= keyLength) {
                    keyLength = deviceData.getJSONObject(i).get("NAME").toString().length() + 2;
                }
            }

            for (int i = 0; i < deviceData.length(); i++) {
                // Entries missing a NAME or a COUNT are skipped, but a long name among them still
                // widens the column in the loop above.
                if (deviceData.getJSONObject(i).get("NAME") != null && deviceData.getJSONObject(i).get("COUNT") != null) {
                    toFile.println(deviceData.getJSONObject(i).get("NAME") + getSpace(keyLength - deviceData.getJSONObject(i).get("NAME").toString().length()) + "| " + deviceData.getJSONObject(i).get("COUNT"));
                }
            }

            // Each section ends with a rule of 100 dashes, made by turning getSpace's padding into
            // hyphens.
            toFile.println("\n" + getSpace(100).replace(" ", "-") + "\n");
        }
    }

    /**
     * Prints a flat result as key/value rows padded to 30 characters. TITLE is printed as the
     * heading and also as a row, because it is not in the skip list.
     */
    public static void writeDataToFileNormalStructure(PrintStream toFile, JSONObject widget) {

        String widgetTitle = widget.get("TITLE").toString();
        toFile.println(widgetTitle+"\n");

        for (String key : widget.keySet()) {
            if(key.equals("TIMEFORMAT") || key.equals("HOSTNAME") || key.equals("HOSTADDRESS")){
                continue;
            }
            if (key.equals("TIME")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
                // TIME is cast to Long, so it must hold epoch milliseconds. It is shown in the
                // product's display date format.
                toFile.println(key + getSpace(30 - key.length()) + "| " + dateFormat.format(new Date((Long) widget.get(key))));
            } else if(widget.get(key) instanceof JSONObject){
                // Nested objects contribute only their fullMessage value.
                toFile.println(key + getSpace(30 - key.length()) + "| " + widget.getJSONObject(key).get("fullMessage"));
                } else{
                // Underscores become spaces in the label. This changes no lengths, so the padding
                // still lines up.
                toFile.println(key.replace("_", " ") + getSpace(30 - key.length()) + "| " + widget.get(key));
            }
        }

        toFile.println("\n" + getSpace(100).replace(" ", "-") + "\n");
    }

    /**
     * Prints a table result using 25-character cells, each followed by "| ". The header comes from
     * columnArray text. Each cell takes rowArray[i][column key].text.
     */
    public static void writeDataToFileHierarchyStructure(PrintStream toFile, JSONObject widget) {

        int flag = 0;
        String widgetTitle = widget.getJSONObject("TITLE").get("text").toString();
        toFile.println(widgetTitle+"\n");

        int rowLen = widget.getJSONArray("rowArray").length();
        int colLen = widget.getJSONArray("columnArray").length();

        // The JVM memory table is recognised by its localized title. It gets an extra leading
        // column that has a blank header and reads each row's "title" entry.
        boolean isJVM = widgetTitle.equals(bundle.getString(ProductBundle.getInstance().getBundle().getLocale(), "Server.JVMMem"));

        if (isJVM) {
            toFile.print(getSpace(25) + "| ");
        }

        for (int i = 0; i < colLen; i++) {
            String subTitle1 = widget.getJSONArray("columnArray").getJSONObject(i).get("text").toString();
            toFile.print(subTitle1 + getSpace(25 - subTitle1.length()) + "| ");
        }

        // Width of the dashed rule under the header: 25 per column plus one. For three columns
        // that is 78 dashes, or 104 when the JVM column is added.
        colLen = (isJVM) ? colLen + 1 : colLen;
        toFile.print("\n" + getSpace(25 * colLen + colLen).replace(" ", "-") + "\n");

        for (int i = 0; i < rowLen; i++) {
            for (int j = 0; j < colLen; j++) {

                String subTitleKey;

                if (j == 0 && isJVM) {
                    subTitleKey = "title";
                } else if (isJVM) {
                    // In the JVM table, column j maps to columnArray[j-1], because index 0 is
                    // taken by the row title.
                    subTitleKey = widget.getJSONArray("columnArray").getJSONObject(j - 1).get("key").toString();
                } else {
                    subTitleKey = widget.getJSONArray("columnArray").getJSONObject(j).get("key").toString();
                }

                String value = widget.getJSONArray("rowArray").getJSONObject(i).getJSONObject(subTitleKey).get("text").toString();
                toFile.print(value + getSpace(25 - value.length()) + "| ");
            }
            toFile.print("\n");
        }

        toFile.println("\n" + getSpace(100).replace(" ", "-") + "\n");
    }

    /**
     * Writes one block per live search node, showing its name, its network path and the store size
     * from the cluster stats, looked up by NODENAME. Every live node must have a SEGMENT_STATS
     * entry there, or the lookup throws.
     */
    public static void writeESDataToFile(PrintStream toFile) {

        JSONArray liveNodeDetails = ESNodeDetails.getLiveNodeDetails();
        JSONObject esStats = ESClusterStats.getESStats();

        toFile.println(bundle.getString("Server.ESInformation"));
        for (int i = 0; i < liveNodeDetails.length(); i++) {
            String nodeName = liveNodeDetails.getJSONObject(i).get("NODENAME").toString();
            String displayName = liveNodeDetails.getJSONObject(i).get("DISPLAYNAME").toString();
            String path = liveNodeDetails.getJSONObject(i).get("PATH").toString();
            // In source, this literal is a colon followed by two backslashes, placed between the
            // display name and the data path.
            String networkPath = displayName + ":\\\\" + path;

            String size = esStats.getJSONObject(nodeName).getJSONObject("SEGMENT_STATS").get("TOTAL_STORE_SIZE").toString();
            toFile.println("\n" + bundle.getString("Server.NodeName") + getSpace(30 - bundle.getString("Server.NodeName").length()) + "| " + nodeName);
            toFile.println(bundle.getString("Server.Path") + getSpace(30 - bundle.getString("Server.Path").length()) + "| " + networkPath);
            toFile.println(bundle.getString("Server.DataSize") + getSpace(30 - bundle.getString("Server.DataSize").length()) + "| " + size);
            // Only the node whose display name equals this server's customised name gets
            // CachedRecord details. Its folder is then checked on the local disk.
            if(displayName.equals(ServerDetailsBean.getInstance().getCustomisedServerName())){
                String cachedRecord = path+File.separator+"CachedRecord";
                File cachedRecordFolder = new File(cachedRecord);
                if(cachedRecordFolder.exists()) {
                    toFile.println(bundle.getString("Server.CachedRecordSize") + getSpace(30 - bundle.getString("Server.CachedRecordSize").length()) + "| " + GenericHandlerUtil.convertSizeForDisplay(String.valueOf(com.calvodex.ela.server.common.io.file.FileUtils.sizeOfDirectory(cachedRecordFolder)), "0.0"));
                    // Counts only the entries directly inside CachedRecord, not the files in its
                    // subfolders.
                    toFile.println(bundle.getString("Server.CachedRecordCount") + getSpace(30 - bundle.getString("Server.CachedRecordCount").length()) + "| " + cachedRecordFolder.listFiles().length);
                }
            }
        }

        toFile.println("\n" + getSpace(100).replace(" ", "-") + "\n");
    }

    /**
     * Returns the full path of the support zip in server/support under server.dir.
     */
    public static String getSupportFileName(){

        String producthome = System.getProperty("server.dir");
        String supportFile = SupportFileZipUtil.getSupportFileName();
        String supportFileURL = producthome + File.separator + "server" + File.separator + "support";
        String supportFileName = supportFileURL + File.separator + supportFile;

        // When the zip utility returns the generic supportInfo.zip name, the directory's real
        // contents are used instead. The loop leaves the last entry that list() returned, and
        // File.list gives no ordering guarantee.
        if (supportFile.equalsIgnoreCase("supportInfo.zip")) {
            File supportDir = new File(supportFileURL);
            if (supportDir.exists()) {
                String[] fileContents = supportDir.list();

                for (int fi = 0; fi < fileContents.length; ++fi) {
                    supportFile = fileContents[fi];
                    supportFileName = supportFileURL + File.separator + supportFile;
                }
            }
        }
        return supportFileName;
    }

    /**
     * Collects remote agent logs into logs/agent. The target set comes from AGENT_TYPE:
     * customAgent uses the SELECTED_AGENTS host names, inactiveAgent adds the STATUS criterion,
     * and any other value keeps the base query. It returns the hosts that could not be reached, or
     * an empty array if the query itself failed.
     */
    public static JSONArray CopyAgentLogFiles(JSONObject reqJsonObject) {
        JSONArray unreachableAgents =new JSONArray();
        try {
            String agentType = reqJsonObject.get("AGENT_TYPE").toString();
            if(reqJsonObject.get("AGENT_TYPE").equals(null)) {
                agentType = "allAgent";
            }
            if (agentFolder.exists()) {
                // Empties logs/agent before copying, so that folders from earlier runs don't end
                // up in the new bundle.
                FileUtils.cleanDirectory(agentFolder);
            }
            agentFolder.mkdirs();
            SelectQuery agentQuery = getAgentDetailsSql();
            if (agentType.equals("customAgent"))
            {
                JSONArray selectedAgents = reqJsonObject.getJSONArray("SELECTED_AGENTS");
                Criteria selectedAgentsCriteria = new Criteria(new Column("Hosts", "HOST_NAME"), JSONUtil.toStringArray(selectedAgents), 8);
                // Adds to the base Windows agent criteria with and(), instead of replacing them.
                agentQuery.setCriteria(agentQuery.getCriteria().and(selectedAgentsCriteria));
            }
            else if(agentType.equals("inactiveAgent"))
            {
                Criteria inactiveAgent = new Criteria(new Column("ELALogCollectors", "STATUS"),0,1);
                agentQuery.setCriteria(agentQuery.getCriteria().and(inactiveAgent));
            }
            unreachableAgents=getAgentLogs(agentQuery,unreachableAgents);
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return unreachableAgents;
    }

    /**
     * For each log collector row, it finds the joined host, domain and credential rows, and works
     * out a login. It then resolves the host's system drive and copies the agent's logs folder
     * into a per-host directory. Any error is confined to one host, so the loop moves on. Only a
     * failed directory lookup adds the host to the returned list.
     */
    public static JSONArray getAgentLogs(SelectQuery sql, JSONArray unreachableAgents) throws DataAccessException {
        DataObject doo = DataAccess.get(sql);
        AgentInstaller agentInstall = AgentInstaller.getInstance();


        Iterator elcItr = doo.getRows("ELALogCollectors");
        while (elcItr.hasNext()) {
            try {

                Row elcRow = (Row) elcItr.next();
                // The table names passed to getRow must match the tables and aliases set in
                // getAgentDetailsSql.
                Row hostRow = doo.getRow("Hosts", elcRow);
                Row hostDetailRow = doo.getRow("HostDetails", hostRow);
                Row elanetworkNodeInfoRow = doo.getRow("ELANetworkNodeInfo", elcRow);
                Row domainRow = doo.getRow("ADSDomainConfiguration", elanetworkNodeInfoRow);
                Row hostDetailCredRow = doo.getRow("HOSTDETAILSADSCREDENTIALS", hostDetailRow);
                Row elaLogCollectorCredRow = doo.getRow("ELALOGCOLLECTORSADSCREDENTIALS", elcRow);
                Row adsDomainConfigurationCredRow = doo.getRow("ADSDOMAINCONFIGURATIONADSCREDENTIALS", domainRow);

                String agentMachineName = (String) hostRow.get("HOST_NAME");
                String agentUName = "";
                String agentDName = "";
                String agentPwd = "";

                // Credentials are taken from the first source that exists: the collector's own,
                // then the host details', then the domain configuration's. When none exists, the
                // user, domain and password stay empty strings.
                if (elaLogCollectorCredRow != null) {
                    agentUName = (String) elaLogCollectorCredRow.get("USER_NAME");
                    agentDName = (String) elaLogCollectorCredRow.get("DOMAIN_NAME");
                    EnDecryptImplSingleton.getInstance();
                    agentPwd = CryptoUtil.decrypt((String) elaLogCollectorCredRow.get("PASSWORD"));
                } else if (hostDetailCredRow != null) {
                    agentUName = (String) hostDetailCredRow.get("USER_NAME");
                    agentDName = (String) hostDetailCredRow.get("DOMAIN_NAME");
                    EnDecryptImplSingleton.getInstance();
                    agentPwd = CryptoUtil.decrypt((String) hostDetailCredRow.get("PASSWORD"));
                } else if (adsDomainConfigurationCredRow != null) {
                    agentUName = (String) adsDomainConfigurationCredRow.get("USER_NAME");
                    agentDName = (String) adsDomainConfigurationCredRow.get("DOMAIN_NAME");
                    EnDecryptImplSingleton.getInstance();
                    agentPwd = CryptoUtil.decrypt((String) adsDomainConfigurationCredRow.get("PASSWORD"));
                }
                if (agentUName != null) {
                    if (agentUName.contains("\\")) {
                        agentUName = agentUName.split("\\\\")[1];
                    }
                }
                if (agentDName == null || agentDName.trim().equals("")) {
                    // A blank domain falls back to the machine name, which targets a local account
                    // on that host.
                    agentDName = agentMachineName;
                }
                Hashtable hTable = null;
                try {
                    hTable = AgentInstaller.getWindowsDirectory(agentMachineName, agentDName, agentUName, agentPwd);
                }
                catch (Exception ex) {
                    // Hosts whose directory lookup throws are recorded as unreachable and skipped
                    // before any copy. Failures in the later copy are only logged.
                    unreachableAgents.put(agentMachineName);
                    LOGGER.log(Level.INFO, "Exception occured while getting WINDOWS directory for : "+ agentMachineName);
                    LOGGER.log(Level.INFO, "Exception : " + ex);
                    continue;
                }
                String installDir;
                if (hTable != null) {
                    installDir = (String) hTable.get("SystemDrive");
                    // A 64-bit OS places the agent under "Program Files (x86)". The colon is then
                    // replaced by '$' to address the drive's admin share, so "C:" becomes "C$".
                    if (hTable.get("OSArchitecture") != null && "64-bit".equals(hTable.get("OSArchitecture"))) {
                        installDir = installDir + "\\Program Files (x86)";
                    } else {
                        installDir = installDir + "\\Program Files";
                    }
                    installDir = installDir + "\\EventLogAnalyzer_Agent\\logs\\";
                    installDir = installDir.replace(":", "$");
                } else {
                    // When no directory details come back, the default C$ x86 location is assumed.
                    installDir = "C$\\Program Files (x86)\\EventLogAnalyzer_Agent\\logs\\";
                }
                // Forms a UNC path such as \\host\C$\...\logs\ from the machine name and share
                // path.
                String srcDir = "\\\\" + agentMachineName + "\\" + installDir;
                String destDir = System.getProperty("server.home") + "\\logs\\agent\\" + agentMachineName + "_agentlogs\\";
                File dir = new File(destDir);
                // mkdir creates only the last folder, so logs\agent under server.home must already
                // exist.
                if (!dir.exists()) {
                    dir.mkdir();
                }
                agentInstall.CopyAgentLogDirectory(agentMachineName, agentDName, agentUName, agentPwd, srcDir, destDir);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Execption in getAgentLogs()", e);
            }
        }
        return unreachableAgents;
    }

    /**
     * Builds the query for Windows remote native collectors whose STATUS is compared with the
     * already-installed status. Hosts, host details, node info and domain rows are joined in, and
     * one credential row is attached to each of three owners. Callers may add more criteria with
     * and().
     */
    public static SelectQuery getAgentDetailsSql() {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ELALogCollectors"));
        sql.addSelectColumn(new Column("ELALogCollectors", "*"));
        sql.addSelectColumn(new Column("HostDetails", "*"));
        sql.addSelectColumn(new Column("Hosts", "*"));
        sql.addSelectColumn(new Column("ADSDomainConfiguration", "*"));
        sql.addSelectColumn(new Column("ELANetworkNodeInfo", "*"));
        sql.addSelectColumn(new Column("ADSDOMAINCONFIGURATIONADSCREDENTIALS", "*"));
        sql.addSelectColumn(new Column("ELALOGCOLLECTORSADSCREDENTIALS", "*"));
        sql.addSelectColumn(new Column("HOSTDETAILSADSCREDENTIALS", "*"));
        Criteria agentCriteria = new Criteria(new Column("ELALogCollectors", "TYPE_ID"), LCCommonDataProvider.getRemoteNativeCollectorTypeID(), 0);
        agentCriteria = agentCriteria.and(new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), (Object)"WINDOWS", 0).and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), (Object)LCStatus.AGENT_ALREADY_INSTALLED.getStatus(), 1)));
        sql.setCriteria(agentCriteria);
        sql.addJoin(new Join("ELALogCollectors", "Hosts", new String[] { "MACHINE_IDENTITY" }, new String[] { "NODE_INFO_ID" }, 1));
        sql.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 1));
        sql.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[] { "MACHINE_IDENTITY" }, new String[] { "NODE_INFO_ID" }, 1));
        sql.addJoin(new Join("ELANetworkNodeInfo", "ADSDomainConfiguration", new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, 1));
        // The credential table is joined three times under different aliases. getAgentLogs can
        // then read the host, collector and domain credentials separately under those alias names.
        sql.addJoin(new Join("HostDetails", "adscredentials", new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, "HostDetails", "HOSTDETAILSADSCREDENTIALS", 1));
        sql.addJoin(new Join("ELALogCollectors", "adscredentials", new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, "ELALogCollectors", "ELALOGCOLLECTORSADSCREDENTIALS", 1));
        sql.addJoin(new Join("ADSDomainConfiguration", "adscredentials", new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, "ADSDomainConfiguration", "ADSDOMAINCONFIGURATIONADSCREDENTIALS", 1));
        return sql;
    }

    /**
     * Reads the stored last generation type and time. On any failure, including an empty table,
     * both are set to 0, so callers can always unbox both entries.
     */
    public static HashMap<String,Long> getGeneratedDetails() {

        HashMap<String,Long> generatedDetails=new HashMap<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TroubleshootingInfoDetails"));
        sq.addSelectColumn(Column.getColumn("TroubleshootingInfoDetails", "*"));
        Row row = null;
        try {
            row =DataAccess.get(sq).getRow("TroubleshootingInfoDetails");
            long type = (long)row.get("LAST_GENERATED_TYPE");
            long time = (long)row.get("LAST_GENERATED_TIME");
            generatedDetails.put("LAST_GENERATED_TYPE",type);
            generatedDetails.put("LAST_GENERATED_TIME",time);
            } catch (Exception e) {
                generatedDetails.put("LAST_GENERATED_TYPE",(long)0);
                generatedDetails.put("LAST_GENERATED_TIME",(long)0);
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }

            return generatedDetails;
    }

    /**
     * Keeps the table at one row by deleting every row and then adding the new one.
     * Synchronization keeps two requests from interleaving those steps. The delete and the add are
     * separate persistence calls, so if the add fails the table stays empty and readers get zeros.
     */
    public static synchronized void updateGeneratedDetails(int type,long time) {

        try {

            SelectQuery sql = new SelectQueryImpl(new Table("TroubleshootingInfoDetails"));
            sql.addSelectColumn(Column.getColumn("TroubleshootingInfoDetails", "*"));
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(sql);

            dataObject.deleteRows("TroubleshootingInfoDetails",(Criteria)null);
            DataAccess.update(dataObject);

            DataObject dobj1 = PersistenceDBUtil.getPersistence().constructDataObject() ;

            Row row = new Row("TroubleshootingInfoDetails");
            row.set("LAST_GENERATED_TYPE", type);
            row.set("LAST_GENERATED_TIME", time);
            dobj1.addRow(row);
            dobj1 = PersistenceDBUtil.getPersistence().add(dobj1);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
    }

    public static String getDate(long milliSec) {
        Date date = new Date(milliSec);
        // Uses a 12-hour clock with an AM/PM marker, unlike the 24-hour pattern parsed in
        // getTroubleshootStatus.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm aa");
        return formatter.format(date);
    }

    /**
     * Right-aligns a single space within a field of count characters, which yields count spaces.
     * For example, getSpace(5) returns five spaces. Callers pad columns with it, and they turn its
     * output into dashes for rules.
     */
    public static String  getSpace(int count) {
        return String.format("%" + count + "s", " ");
    }
}
