/*
 * Detects hosts whose logs have stopped arriving and emails alerts about them. run(), serialized
 * by a static lock, reads the alert settings and loads each host with its alert row, host details
 * and collector. It sorts each host whose last message is older than the configured interval into
 * a bucket in a static multimap and stores the new status and mail time in LogCollectionAlert. It
 * then builds an HTML mail from the buckets and sends it. Instance fields carry per-run state
 * between run, updateStatusMap and constructEmail. setStartTime marks when the server started, so
 * hosts are not flagged before it has run longer than the interval.
 */
package com.calvodex.ela.server.logcollection.logcollector.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.logcollector.LogCollectorProcess;
import com.adventnet.sa.server.util.CommonUtil;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class LogCollectionFailureAlert {
    private static final Logger LOGGER = Logger.getLogger(LogCollectionFailureAlert.class.getName());
    /**
     * Alert interval in minutes, read from the collectionInterval setting.
     */
    Integer selectedinterval;
    /**
     * MON_INTERVAL of the host being examined, 0 when the column is null.
     */
    int minterval;
    /**
     * Whole minutes since the current host's last message.
     */
    long timeinterval;
    String name =null;
    String toaddress=null;
    String subject=null;
    String endisabled=null;
    /**
     * Repeat mails are enabled only when this holds the exact string "true".
     */
    String isRepeat = "false";
    /**
     * LBulkMail value; "4" disables the contradiction check, and run writes "4" after reporting a
     * contradiction.
     */
    String balert = null;
    /**
     * Formatted start and end of the alert window, used in the mail body.
     */
    String ftime ="";
    String currenttime="";
    /**
     * Plain-text list of hosts put into the last mail, used only for the success log line.
     */
    String sentHosts = "";
    /**
     * Turns the long-waiting and no-log mail sections on or off; both are true when their setting
     * is absent.
     */
    boolean longWait = true;
    boolean nolog = true;
    long timenow;
    /**
     * Server start time in ms; it stays 0 until setStartTime is first called.
     */
    private static long startTime =0;

    /**
     * Guards singleton creation and keeps two runs from overlapping.
     */
    private static final Lock SYNC = new ReentrantLock();

    /**
     * The ordinals are stored in LogCollectionAlert.STATUS and compared with stored values, so
     * reordering the constants changes the meaning of existing rows.
     */
    private enum hostStatus {
        SUCCESS,
        NO_LOG,
        LONG_WAITING,
        FAILED,
        CONTRADICT,
        REPEAT_FAILED,
        UNIX;

    }
    /**
     * Static and shared with the getters below; ArrayListMultimap keeps insertion order and
     * duplicates, so each bucket lists hosts in query order.
     */
    private static Multimap<hostStatus, String> statusMap = ArrayListMultimap.create();

    public static LogCollectionFailureAlert instance = null;

    public static final String ENABLED = "2";
    public static final String DISABLED = "1";

    /**
     * Creates the instance lazily under SYNC, so concurrent first calls get the same object.
     */
    public static LogCollectionFailureAlert getInstance() {
        SYNC.lock();
        try{
        if(instance == null){
           instance = new LogCollectionFailureAlert();
        }
        }catch(Exception exp){
	        exp.printStackTrace();
        }finally{
            SYNC.unlock();
        }
     return instance;
    }

    /**
     * Only the first call takes effect; later calls keep the original start time.
     */
    public static void setStartTime() {
        if(startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns a copy, so a later clear by run does not empty the caller's list.
     */
    public static ArrayList<String> getNewFailedHosts(){
        return new ArrayList<String>(statusMap.get(hostStatus.FAILED));
    }

    public static ArrayList<String> getRepeatedFailedHosts(){
        return new ArrayList<String>(statusMap.get(hostStatus.REPEAT_FAILED));
    }

    public void run(){
        SYNC.lock();
        try{
	       LOGGER.info("Log Alert process started");
            String[] params = {"collectionInterval", "LAlertMail", "LAlertSubject", "LAlertStatus","LBulkMail","LRepeatMail","LAlertNoLog","LAlertLongWaiting"};

            Map<String, String> paramsDetails = CommonUtil.getSysConfigurations(params);
            // If no settings come back, the fields keep the values from the previous run or their
            // defaults.
            if(paramsDetails.size() > 0) {
                endisabled = paramsDetails.get("LAlertStatus");
                selectedinterval = Integer.parseInt(paramsDetails.get("collectionInterval"));
                toaddress = paramsDetails.get("LAlertMail");
                subject = paramsDetails.get("LAlertSubject");
                balert =  paramsDetails.get("LBulkMail");
                isRepeat = paramsDetails.get("LRepeatMail");
                // A missing key means enabled; a present value is false unless it parses as
                // "true", ignoring case.
                nolog = !paramsDetails.containsKey("LAlertNoLog") || Boolean.parseBoolean(paramsDetails.get("LAlertNoLog"));
                longWait = !paramsDetails.containsKey("LAlertLongWaiting") || Boolean.parseBoolean(paramsDetails.get("LAlertLongWaiting"));
            }


            // No host is examined unless all four settings have been read at least once.
            boolean notNullCheck = selectedinterval != null && //No I18N
                    subject != null &&//No I18N
                    endisabled != null &&//No I18N
                    toaddress != null;//No I18N

            if(notNullCheck) {
                SelectQueryImpl query = new SelectQueryImpl(new Table("HostDetails"));
                query.addSelectColumn(new Column("HostDetails", "*"));
                query.addSelectColumn(new Column("Hosts", "*"));
                query.addSelectColumn(new Column("LogCollectionAlert", "*"));
                query.addSelectColumn(new Column("ELALogCollectors", "*"));
                Join join = new Join("HostDetails", "LogCollectionAlert", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2);
                Join join1 = new Join("HostDetails", "Hosts", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2);
                Join join2 = new Join("HostDetails", "ELALogCollectors", new String[]{"SLID"}, new String[]{"COLLECTOR_ID"}, 2);
                query.addJoin(join);
                query.addJoin(join1);
                query.addJoin(join2);


                DataObject obj = DataAccess.get(query);
                timenow = System.currentTimeMillis();

                // Window start, e.g. an interval of 30 gives now minus 1800000 ms.
                long fromtime = timenow - (selectedinterval *60*1000);

                // Whole minutes since startTime; hosts are flagged only once this exceeds the
                // interval.
                long runningTime = (timenow - startTime) / (60 * 1000);

                Calendar calfrom = Calendar.getInstance();
                Calendar calto = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
                calfrom.setTimeInMillis(fromtime);
                calto.setTimeInMillis(timenow);
                ftime=sdf.format(calfrom.getTime());
                currenttime=sdf.format(calto.getTime());

                // Clearing here means the buckets only ever describe the current run.
                statusMap.clear();

                for (Iterator iterator = obj.getRows("LogCollectionAlert"); iterator.hasNext(); ) {

                    Row row = (Row) iterator.next();
                    // Each alert row is matched to its Hosts and HostDetails rows by HOST_ID
                    // within the fetched DataObject.
                    Criteria hostCriteria = new Criteria(new Column("Hosts", "HOST_ID"), row.get("HOST_ID"), 0);
                    Criteria hostDeatilsCriteria = new Criteria(new Column("HostDetails", "HOST_ID"), row.get("HOST_ID"), 0);

                    Row hostDetailsRow = obj.getRow("HostDetails", hostDeatilsCriteria);
                    Row hostsRow = obj.getRow("Hosts", hostCriteria);

                    String lsttimeempty = (String) hostDetailsRow.get("LAST_MSG_TIME");
                    // A null, empty or single-space LAST_MSG_TIME becomes "0", so a host that has
                    // never logged fails the hosttime > 0 test and is skipped.
                    if ("".equals(lsttimeempty) || lsttimeempty == null || " ".equals(lsttimeempty)) {//No I18N
                        lsttimeempty = "0";
                    }
                    long hosttime = Long.parseLong(lsttimeempty);
                    if (hosttime > 0) {
                        Long hostid = (Long) hostDetailsRow.get("HOST_ID");
                        String hosttype = (String) hostDetailsRow.get("TYPE");
                        Integer status = (Integer) row.get("STATUS");
                        Long mailTime = (Long) row.get("MAIL_TIME");

                        // Integer division truncates, e.g. 125000 ms gives 2 minutes.
                        timeinterval = (timenow - hosttime) / (60 * 1000);

                        name = (String) hostsRow.get("DISPLAY_NAME");

                        if (hostDetailsRow.get("MON_INTERVAL") != null) {
                            minterval = ((Long) hostDetailsRow.get("MON_INTERVAL")).intValue();
                        } else {
                            minterval = 0;
                        }
                        LogCollectionStatus lcStatus = LogCollectionStatus.getStatus(((Integer) hostDetailsRow.get("LOG_COLLECTION_STATUS")).intValue());

                        // Example: with an interval of 30, a MON_INTERVAL of 10, a last message 45
                        // minutes ago, 60 minutes of server uptime and status ENABLED, the host is
                        // checked as failing.
                        if ((timeinterval > selectedinterval) && (selectedinterval > minterval) &&
                                (runningTime > selectedinterval) && (lcStatus == LogCollectionStatus.ENABLED || lcStatus == LogCollectionStatus.CONNECTION_FAILED)) {

                            Row isAgentRow = (Row) obj.getFirstRow("ELALogCollectors", hostDetailsRow);

                            // A host is classified only if its collector is the native type or the
                            // local log collector process is running; otherwise its stored status
                            // is left as it is.
                            if (isAgentRow.get("TYPE_ID").equals(LCCommonDataProvider.getNativeCollectorTypeID()) ||
                                LogCollectorProcess.getInstance().isLogCollectorRunning()) {

                                long lastScanTime = 0;
                                if (hostDetailsRow.get("LAST_SCAN_TIME") != null) {
                                    lastScanTime = (Long) hostDetailsRow.get("LAST_SCAN_TIME");
                                }

                                Long hStatus = (Long) hostDetailsRow.get("STATUS");
                                // A nonzero host STATUS is treated as a failure code and its hint
                                // is added to the name; CONNECTION_FAILED without a code uses a
                                // fixed status code.
                                if (hStatus != null && hStatus != 0) {
                                    updateStatusMap(hostid, name + " | " + getHostStatusMessage(hStatus), mailTime, status, hostStatus.FAILED);
                                } else if (lcStatus == LogCollectionStatus.CONNECTION_FAILED) {
                                    updateStatusMap(hostid, name + " | " + getHostStatusMessage(1030008L), mailTime, status, hostStatus.FAILED);
                                } else {
                                    // If the host was scanned within the interval but sent
                                    // nothing, it counts as NO_LOG; otherwise the TYPE decides
                                    // between Windows long waiting and the UNIX bucket.
                                    if (((timenow - lastScanTime) / (60 * 1000)) < selectedinterval) {
                                        updateStatusMap(hostid, name, mailTime, status, hostStatus.NO_LOG);
                                    } else {
                                        if (!hosttype.contains("Windows")) {
                                            updateStatusMap(hostid, name, mailTime, status, hostStatus.UNIX);
                                        } else {
                                            updateStatusMap(hostid, name, mailTime, status, hostStatus.LONG_WAITING);
                                        }
                                    }
                                }
                            }
                        } else if (timeinterval < selectedinterval && !status.equals(hostStatus.SUCCESS.ordinal())) {
                             // The host is logging again, so its alert row is reset to SUCCESS and
                             // its mail time is kept; a gap exactly equal to the interval matches
                             // neither this branch nor the first.
                             updateStatus(hostStatus.SUCCESS.ordinal(), hostid, mailTime);
                        } else if(selectedinterval < minterval && !"4".equals(balert)){
                            // The configured interval is shorter than the host's monitoring
                            // interval; the current time is stored as the mail time.
                            updateStatus(hostStatus.CONTRADICT.ordinal(), hostid, timenow);
                            statusMap.put(hostStatus.CONTRADICT, name);
                        }
                    }
                }
            }
            // A mail goes out when any of the four failure buckets has hosts and an address is
            // set; constructEmail can still return "", which sendMail ignores.
            if( (statusMap.get(hostStatus.FAILED).size() > 0 || statusMap.get(hostStatus.NO_LOG).size() > 0 || statusMap.get(hostStatus.LONG_WAITING).size() > 0 || statusMap.get(hostStatus.UNIX).size() > 0) && !toaddress.isEmpty()){
                sendMail(constructEmail(ftime,currenttime));
            }
            if(statusMap.get(hostStatus.CONTRADICT).size() > 0 && !"4".equals(balert)){
                 // Setting LBulkMail to "4" makes the contradiction branch and this mail stop in
                 // later runs; passing "3" as the time selects the contradiction layout.
                 ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "LBulkMail", "4", true);
                 if(!toaddress.isEmpty()){
                     sendMail(constructEmail(ftime,"3"));
                 }
            }

        }catch(Exception e){
	    // Errors are printed and not rethrown; the finally block releases the lock even then.
	    e.printStackTrace();
        }finally{
            LOGGER.info("Finished Log Alert process");
            SYNC.unlock();
        }
    }
    /**
     * Returns the base message plus a troubleshooting hint for three status codes; any other code
     * gives an empty string, leaving just "name | " in the list.
     */
    private String getHostStatusMessage(long hStatus){

        BaseStatusCode statusCode = BaseStatusCode.getBaseStatusCode(hStatus);
        String message = "";
        switch(statusCode.getStatusCode()) {

            case "80070005":
                message = message + statusCode.getMessage() + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Please verify the login credentials of the device by clicking on 'Verify Credential' to check if the login was successful.<br/>";
                break;

            case "7538" :
                message = message +statusCode.getMessage() + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Please check your internet connection and verify if the credentials of the AWS cloud account is still valid.<br/>";
                break;

            case "800706ba" :
                message = message + statusCode.getMessage()+"<br/>&nbsp;&nbsp;&nbsp;&nbsp;Please check if the machine responds to a ping command.<br/>&nbsp;&nbsp;&nbsp;&nbsp;Please check if the RPC ports are blocked by the firewall.<br/>";
                break;

            default:
                break;
        }
        return message;
    }

    /**
     * If the status is unchanged, the host is listed again only when repeat mail is on and the
     * last mail is at least an interval old or missing; otherwise the old mail time is kept.
     * Example: interval 30 and last mail 20 minutes ago give no repeat, and MAIL_TIME stays. An
     * unchanged FAILED host always goes into REPEAT_FAILED. A changed status is always listed and
     * stamped with the current time.
     */
    private void updateStatusMap(Long hostId, String name, Long mailTime, Integer oldStatus, hostStatus newStatus){

        Long lastMailTime = timenow;

        boolean repeatMail = (isRepeat != null && isRepeat.equals("true")) && (mailTime == null || (((timenow - mailTime) / (60 * 1000)) >= selectedinterval));

        if(oldStatus.equals(newStatus.ordinal())){
            if(repeatMail) {
                statusMap.put(newStatus, name);
            }else{
                lastMailTime = mailTime;
            }
            if(newStatus.equals(hostStatus.FAILED)) {
                statusMap.put(hostStatus.REPEAT_FAILED, name);
            }
        } else {
            statusMap.put(newStatus, name);
        }
        updateStatus(newStatus.ordinal(), hostId, lastMailTime);

    }

    /**
     * Builds a numbered HTML list, e.g. ["a","b"] gives "<br/>1. a<br/>2. b".
     */
    private String getHostStr(List<String> hosts){
        StringBuffer hostsStr = new StringBuffer();
        for(int i=0;i<hosts.size();i++){
            hostsStr.append("<br/>" + (i+1) +". "+hosts.get(i));
        }
        return hostsStr.toString();
    }

    /**
     * Writes status and mail time to every LogCollectionAlert row for the host; failures are
     * printed so the run carries on with other hosts.
     */
    private void updateStatus(Integer status, Long hostid, Long mailTime) {
        try{
            UpdateQueryImpl updatestatus = new UpdateQueryImpl("LogCollectionAlert");
            updatestatus.setCriteria(new Criteria(new Column("LogCollectionAlert", "HOST_ID"), hostid, 0));
            updatestatus.setUpdateColumn("STATUS", status);
            updatestatus.setUpdateColumn("MAIL_TIME", mailTime);
            DataAccess.update(updatestatus);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds one of two layouts, chosen by currentTime: the contradiction notice when it is "3",
     * otherwise the failure report. sentHosts is reset first. An exception leaves whatever text
     * was already built.
     */
    private String constructEmail(String fromTime,String currentTime){
    	StringBuilder message = new StringBuilder();

        try {
            ResourceBundle bundle = ProductBundle.getInstance().getBundle();

            String hostNames = "";

            String instanceName = bundle.getString("ads.common.text.product_name")+" Instance";//No i18N
            sentHosts="";

            if ("3".equals(currentTime)) {
                // ArrayListMultimap.get returns a List, so the cast holds.
                hostNames = getHostStr((List<String>) statusMap.get(hostStatus.CONTRADICT));
                sentHosts += "\nContradict: " + hostNames;
                message.append(instanceName + ServerDetailsBean.getInstance().getServerName() + "<br/><br/>" + bundle.getString("LogAlert.Contradiction") + " " + hostNames + " " + bundle.getString("LogAlert.ScanInterval") + "<br/>");
                message.append("&nbsp;&nbsp;&nbsp;&nbsp;" + bundle.getString("LogAlert.note"));
            } else {
                message.append(bundle.getString("LogAlert.Alert") + instanceName + ServerDetailsBean.getInstance().getServerName() + "<br/><br/>");

                message.append(bundle.getString("pdfHome_FromTime") + ":" + fromTime + "&nbsp;&nbsp;&nbsp;&nbsp;" + bundle.getString("pdfHome_ToTime") + ":" + currentTime + "<br/><br/>");

                if (statusMap.get(hostStatus.FAILED).size() > 0 || statusMap.get(hostStatus.NO_LOG).size() > 0 || statusMap.get(hostStatus.LONG_WAITING).size() > 0) {
                    // The Windows heading appears whenever one of these three buckets has hosts,
                    // even if the matching sections are turned off.
                    message.append(bundle.getString("Windows") + "<br/><br/>");
                }

                if (statusMap.get(hostStatus.FAILED).size() > 0) {
                    hostNames = getHostStr((List<String>) statusMap.get(hostStatus.FAILED));
                    sentHosts += "\nFailed: " + hostNames;
                    message.append(bundle.getString("LogAlert.FailedtoCollectLogs") + " " + bundle.getString("LogAlert.followinghosts") + hostNames + "<br/><br/>");

                }

                // NO_LOG and LONG_WAITING sections depend on their settings, while FAILED and UNIX
                // sections are always added.
                if (nolog && statusMap.get(hostStatus.NO_LOG).size() > 0) {
                    hostNames = getHostStr((List<String>) statusMap.get(hostStatus.NO_LOG));
                    sentHosts += "\nNo log: " + hostNames;
                    message.append(bundle.getString("LogAlert.NoLogsGenerated") + " " + bundle.getString("LogAlert.followinghosts") + hostNames + "<br/><br/>");
                }

                if (longWait && statusMap.get(hostStatus.LONG_WAITING).size() > 0) {
                    hostNames = getHostStr((List<String>) statusMap.get(hostStatus.LONG_WAITING));
                    sentHosts += "\nLong waiting: " + hostNames;
                    message.append(bundle.getString("LogAlert.Logsyettobecollected") + " " + bundle.getString("LogAlert.followinghosts") + hostNames + "<br/>");
                    message.append(bundle.getString("LogAlert.LogsyettobecollectedDescription"));
                }

                if (statusMap.get(hostStatus.UNIX).size() > 0) {
                    hostNames = getHostStr((List<String>) statusMap.get(hostStatus.UNIX));
                    sentHosts += "\nUnix: " + hostNames;
                    message.append(bundle.getString("LogAlert.SyslogNologsgenerated") + hostNames);
                    message.append(bundle.getString("LogAlert.SyslogCheckPing"));
                }
                // Nothing was listed, e.g. only NO_LOG hosts with no-log alerts off, so an empty
                // string tells sendMail to skip.
                if (sentHosts.equals("")) {
                    return "";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return message.toString();
    }

    /**
     * An empty message is dropped; a failed send is not logged.
     */
    private void sendMail(String message) {
	    if(message.equals("")){
	        return;
        }

        Mailer mailer = new Mailer(toaddress, subject, message,true);

        if(mailer.sendMail()){
	        LOGGER.info("Mail send Succesfully for host:::"+sentHosts);
        }
    }

}
