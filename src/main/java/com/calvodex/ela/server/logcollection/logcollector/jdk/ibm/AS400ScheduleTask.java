/*
 * Collects logs from one AS400 host per run and passes each parsed entry, as a Log map, to a
 * RecordReader. fetchAS400Logs loads the host's configuration, credentials and last-message
 * watermarks. storeLogsToDB then connects with the IBM Toolbox and runs CL commands that put the
 * history log (below release 7.3), the BRMS log and eight audit journal entry types into temporary
 * files on the host, and it copies their rows over JDBC into text files under server.dir/data
 * named by host ID. ProcessJournalLogs merges the per-type journal exports into one dspjrn.txt
 * with the fixed field layout that processJournal expects. parseLogs and parseBRMSLogs turn each
 * line into a record with regexes, apply LogPreProcessor filtering and advance the watermarks that
 * fetchAS400Logs saves back. The steps share instance state (patterns, date parser, dump writers,
 * journal buffer) plus the static version and job-name cache, so they must run in the order
 * fetchAS400Logs calls them.
 */
package com.calvodex.ela.server.logcollection.logcollector.jdk.ibm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.Log;
import com.adventnet.sa.server.lc.RecordReader;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400JDBCDriver;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.SecureAS400;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.load.sanitizer.AS400LogSanitizer;
import com.calvodex.ela.server.log.LogPreProcessor;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.server.security.constants.SecurityConstants;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.common.Strings;

	public class AS400ScheduleTask{
	private static final Logger LOGGER = Logger.getLogger(AS400ScheduleTask.class.getName());
	private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistence();
	private static boolean mysqlDB = "mysql".equals(System.getProperty("DBType","mysql"));
	/**
	 * True both when DBType is "postgres" and when DBType is unset, because the default passed to
	 * getProperty is "postgres".
	 */
	private static boolean isPostgres= "postgres".equals(System.getProperty("DBType","postgres"));
	/**
	 * Slot separator for the SEVERITY_CNT strings that getSeverityCountString builds: "~" under
	 * the postgres setting, otherwise "|**|".
	 */
	private static final String DELIMITER = (isPostgres ? "~" : "|**|");
	/**
	 * Matches any character outside ASCII letters, digits and underscore. malformedDataCheck uses
	 * it on the library and file names that are spliced into CL commands and SQL text.
	 */
	private static final Pattern MALFORMED_PATTERN = Pattern.compile("[^a-zA-Z0-9_]");
	/**
	 * Combined version and release of the host, set by storeLogsToDB on each connection. Because
	 * it is static, the value is shared by all instances and holds whatever the most recent
	 * connection produced. Every below-7.3 branch in fetchAS400Logs, storeLogsToDB,
	 * fetchLogsFromDB and parseLogs reads it.
	 */
	private static Double version;
	private static final String RECORDDELIMITER = "|**|**|";
    /**
     * Accumulates the rebuilt journal lines from the eight Journal methods until WriteFile writes
     * them out and ClearBuff replaces the buffer.
     */
    private StringBuffer logjrndata = new StringBuffer();
    /**
     * Field terminator for merged journal lines. It matches the separator journallogs writes and
     * the one processJournal splits on.
     */
    private String delim = "~~";
    /**
     * Joins several export columns into the single MESSAGE field of a merged journal line.
     */
    private String split = ":";
    /**
     * fstream and br are shared by all Journal methods; each method reopens both and closes them
     * in its finally block.
     */
    private FileInputStream fstream;
    private BufferedReader br;
    private FileOutputStream jrn = null;
    private boolean isWinAuthType = "true".equals(System.getProperty("isWinAuthType", "false"));
    private String hostName = null;
    private String dnsName = null;
    private String hostType = null;
    private String userName = null;
    private Boolean isSSL = false;
    private String password = null;
    /**
     * Epoch milliseconds held as strings. The first is the watermark for the history and BRMS
     * logs, the second for the audit journal. Both are read at the start of a run, advanced by the
     * parse steps and written back by fetchAS400Logs.
     */
    private String str_last_msg_time = null;
    private String str_journal_last_msg_time = null;
    private String dateFormat = null;
    private String dateDelim = null;
    private String jobname = null;
    private String separator = File.separator;
    /**
     * Every temporary file is named dataDir + hostId + a fixed suffix, so each host has its own
     * set of files in the same directory.
     */
    private String dataDir = System.getProperty("server.dir") + separator + "data" + separator;
	private String binDir = System.getProperty("server.dir") + separator + "bin" + separator;
    /**
     * One comma-separated SELECT column list per journal entry type, in the same order as
     * logtypes. The Journal methods pick values from split rows by position in these lists, so
     * reordering or inserting a column shifts every index used there.
     */
    private String[] jrnfields = {"AFENTT,AFTSTP,AFJOB,AFNBR,AFUSER,AFPGM,AFPGMLIB,AFUSPF,AFRADR,AFVIOL,AFONAM,AFOLIB,AFOTYP,AFJNME,AFUNME,AFJNBR,AFPNAM,AFPLIB,AFUSEP,AFWSNT,AFFLDN,AFOPVL,AFPNM", 
    		"CAENTT,CATSTP,CAJOB,CANBR,CAUSER,CAPGM,CAPGMLIB,CAUSPF,CARADR,CAETYP,CAONAM,CAOLIB,CAOTYP,CAUNAM,CAAUTL,CAOBJE,CAOBJM,CAOBJO,CAAUTM,CAALST,CAREAD,CAADD,CAUPD,CADLT,CAEXCL,CAEXEC,CAOBJA,CAOBJR,CAATTR,CAOACC,CAPNM,CACMDT", 
    		"CPENTT,CPTSTP,CPJOB,CPNBR,CPUSER,CPPGM,CPPGMLIB,CPUSPF,CPRADR,CPETYP,CPONAM,CPOLIB,CPOTYP,CPCMDN,CPPCHG,CPPNON,CPPEXP,CPSALO,CPSJBC,CPSSVS,CPSSEC,CPSSPL,CPSSRV,CPSAUD,CPSIOS,CPGPRF,CPGOWN,CPCURL,CPSTAT,CPUID,CPGID", 
    		"DOENTT,DOTSTP,DOJOB,DONBR,DOUSER,DOPGM,DOPGMLIB,DOUSPF,DORADR,DOETYP,DOONAM,DOOLIB,DOOTYP,DOPNM", 
    		"JSENTT,JSTSTP,JSJOB,JSNBR,JSUSER,JSPGM,JSPGMLIB,JSUSPF,JSRADR,JSETYP,JSJTYP,JSSTYP,JSJNAM,JSJUSR,JSJNUM,JSDEVD,JSUSRP,JSJBD,JSJBQ,JSOTQ,JSEJNUMB", 
    		"OWENTT,OWTSTP,OWJOB,OWNBR,OWUSER,OWPGM,OWPGMLIB,OWUSPF,OWRADR,OWETYP,OWONAM,OWOLIB,OWOTYP,OWOOWN,OWNOWN,OWPNM", 
    		"PWENTT,PWTSTP,PWJOB,PWNBR,PWUSER,PWPGM,PWPGMLIB,PWUSPF,PWRADR,PWTYPE,PWUSRN,PWDEVN", 
    		"SVENTT,SVTSTP,SVJOB,SVNBR,SVUSER,SVPGM,SVPGMLIB,SVUSPF,SVRADR,SVETYP,SVSYSV,SVNVAL,SVOVAL,SVNCVL,SVOCVL"};
    /**
     * Column count of each jrnfields entry, in the same order: AF has 23 columns, CA 32 and so on.
     * journallogs writes exactly this many values per row.
     */
    private List jrnlength = Arrays.asList(23,32,31,14,21,16,12,15);
    /**
     * Entry-type codes. Index i pairs with jrnfields[i] and jrnlength[i], and the codes are also
     * used in the CL object names (QASY<code>J5, <code>_ELA) and in the dspjrn<code>.txt file
     * names.
     */
    private String[] logtypes = {"AF","CA","CP","DO","JS","OW","PW","SV"};
    private Long hostId = null;
    private Long instrumentID = null;
    private Long mon_interval = null;
    private Pattern logPattern = null;
    private Matcher logMatcher = null;
    private Pattern logBRMSPattern = null;
    private Matcher logBRMSMatcher = null;
    /**
     * Built by parseLogs from the device date format and used by both getParams and getBRMSParams.
     * parseLogs must therefore run before either of them.
     */
    private SimpleDateFormat logDF = null;
    /**
     * Truncates a record's time to the hour for the HOUR field, so a time of 14:37:05 is written
     * with 14:00:00.
     */
    private SimpleDateFormat hourDf = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
    private FileWriter sysFWriter = null;
    private FileWriter compSysFWriter = null;
    private FileWriter unparsedLogFWriter = null;
    private PrintWriter sysWriter = null; 
    private PrintWriter compSysWriter = null;
    private PrintWriter unparsedLogPWriter = null;
    private int recordCount = 0;
    private LogPreProcessor logPreProcessor = null;
    /**
     * Static cache keyed by host name that survives between runs. It holds the job qualifier used
     * by CPYSPLF and DLTSPLF, and as400Command may prefix it with a job number. clearCache removes
     * an entry.
     */
    private static HashMap jobNameMap = new HashMap();
    /**
     * Decides whether LogPreProcessor filtering happens before or after a record moves the
     * watermark. It is reset from the filtBeforeArch property at the start of every fetch.
     */
    private boolean filterBeforeArchive=false;
    private String dsplogLibrary = null;
    private String dspjrnLibrary = null;
    /**
     * Overwritten from the CCSID column on every run. fetchLogsFromDB uses it in both varchar
     * casts.
     */
    private int dsplogCCSID = 37;
    private String dsplog_file = null;
    private String brmslog_file = null;
    private String timeZone = null;
    /**
     * Receives every record that survives parsing and filtering, from all three log sources.
     */
    RecordReader recordReader = new RecordReader();

    /**
     * Entry point for one collection run on the named host. It loads the host's rows through
     * IBMCollectorUtil, resolves credentials and the job qualifier, validates the four library and
     * file names, and makes sure the audit watermark row exists. It then runs storeLogsToDB,
     * parseLogs and parseBRMSLogs in that order and saves status and watermarks. Every exception
     * is logged and swallowed here, so callers never see a failure. A failure during collection or
     * parsing only sets hostStatus to false.
     */
    public void fetchAS400Logs(String hostName) throws Exception{
        try{
            this.hostName = hostName;
            // Read on every run, so a change to filtBeforeArch takes effect on the next fetch.
            filterBeforeArchive="true".equals(System.getProperty("filtBeforeArch"));
            LOGGER.log(Level.INFO, "Fetch Logs for the AS400 host ::::::: {0}", this.hostName);
            DataObject hostDO=null;
            try{
            	hostDO = IBMCollectorUtil.getIBMRelatedDBObj(this.hostName);
            }catch(Exception exp){
            	LOGGER.info("Exception occurred while fetchAS400Logs , exception details : "+exp.getMessage());
            }
            LOGGER.log(Level.FINER, "AS400 hostDO ::::::: {0}", hostDO);
            // The host must have a row in each of these five tables, because the fields below read
            // from all of them.
            Row hostRow = hostDO.getFirstRow("Hosts");
            Row hostDetailsRow = hostDO.getFirstRow("HostDetails");
            Row ibmDeviceDetailsRow = hostDO.getFirstRow("IBMDeviceConfigurations");
            Row configurationDetailsRow = hostDO.getFirstRow("DBLogStoreConfig");
            Row collectionConfigurationRow = hostDO.getFirstRow("ELAConfiguredLogCollection");
            hostId = (Long) hostRow.get("HOST_ID");
            dnsName = (String) hostRow.get("DNS_NAME");
            hostType = (String) hostDetailsRow.get("TYPE");
            instrumentID = (Long) collectionConfigurationRow.get("COLLECTION_CONFIG_ID");               
            // Without a CREDENTIAL_ID, userName and password stay null, and the job qualifier
            // built below then starts with "null".
            if (hostDetailsRow.get("CREDENTIAL_ID")!= null){
                HostCredential crd = HostCredentialHandler.getADSCredential((Long)hostDetailsRow.get("CREDENTIAL_ID"));
                userName=crd.getUserName();
    			password=crd.getPassword();
    		}
            isSSL = (Boolean) configurationDetailsRow.get("IS_SSL");
            mon_interval = (Long)hostDetailsRow.get("MON_INTERVAL");
            str_last_msg_time = (String) hostDetailsRow.get("LAST_MSG_TIME");
            timeZone = (String) hostDetailsRow.get("TIMEZONE");
            dateFormat = (String) ibmDeviceDetailsRow.get("DATE_FORMAT");
            dateDelim = (String) ibmDeviceDetailsRow.get("DATE_DELIMITER");
            LOGGER.log(Level.FINER, "Date Format ::::::: {0} Delimiter ::::::::: {1} last_msg_time :::::::::: {2}", new Object[]{dateFormat, dateDelim, str_last_msg_time});
            // The first run for a host caches userName + "/QPRTJOB". Later runs keep the cached
            // value while it still contains the current user name, which preserves a job number
            // that as400Command may have prefixed. Otherwise the cache is reset to the bare user
            // name.
            if (!jobNameMap.containsKey(this.hostName)){
            	jobNameMap.put(this.hostName, userName + "/QPRTJOB");
            	LOGGER.log(Level.INFO,"jobNameMap is getting updated ---> jobNameMap : "+jobNameMap);
            }else{
            	String tempjob = (String)jobNameMap.get(hostName);
            	jobNameMap.put(this.hostName, tempjob.indexOf(userName)!=-1 ? tempjob: userName);
            	LOGGER.log(Level.INFO," ---> jobNameMap : "+jobNameMap);
            }
            jobname = (String)jobNameMap.get(this.hostName);
            dsplogLibrary = (String)ibmDeviceDetailsRow.get("DSPLOG_LIB");
            dspjrnLibrary = (String)ibmDeviceDetailsRow.get("JOURNALLOG_LIB");
            dsplogCCSID = (Integer)ibmDeviceDetailsRow.get("CCSID");
            dsplog_file = (String)ibmDeviceDetailsRow.get("DSPLOG_FILE");
            brmslog_file = (String)ibmDeviceDetailsRow.get("BRMSLOG_FILE");
            ArrayList arrayList = new ArrayList();
            arrayList.add(dsplogLibrary);
            arrayList.add(dspjrnLibrary);
            arrayList.add(dsplog_file);
            arrayList.add(brmslog_file);
            // All four values end up inside CL commands and SQL text. If any of them contains a
            // character other than a letter, digit or underscore, the run stops here: nothing is
            // collected and no watermark or status is updated.
            if(!malformedDataCheck(arrayList)){
            	return;
            }
            // Creates the AUDIT_LAST_MESSAGE_TIME row with value "0" for a new host, so the read
            // below and the update at the end have a row to work on. The existence check matches
            // HOST_ID only, so the insert happens only when the host has no ExtendedHostDetails
            // rows at all.
            DataObject dobj = DataAccess.get("ExtendedHostDetails", new Criteria(Column.getColumn("ExtendedHostDetails", "HOST_ID"), hostId, 0));
            if (dobj.isEmpty())
            {
            	Row row = new Row("ExtendedHostDetails");
                row.set("HOST_ID", hostId);
                row.set("CONF_NAME", "AUDIT_LAST_MESSAGE_TIME");
                row.set("CONF_VALUE", "0");
                dobj.addRow(row);
                DataAccess.update(dobj);
            }
            SelectQueryImpl exthostSql = new SelectQueryImpl(Table.getTable("ExtendedHostDetails"));
            exthostSql.addSelectColumn(Column.getColumn("ExtendedHostDetails", "*"));
            Criteria cri1 = new Criteria(Column.getColumn("ExtendedHostDetails", "HOST_ID"), hostId, 0);
            cri1 = cri1.and(new Criteria(Column.getColumn("ExtendedHostDetails", "CONF_NAME"), "AUDIT_LAST_MESSAGE_TIME", 0));
            exthostSql.setCriteria(cri1);
            DataObject exthostSqlhostDO = DataAccess.get(exthostSql);
            // With a freshly inserted row this is "0". storeLogsToDB treats 0 as older than
            // logTimeOut and starts the journal window at now minus the timeout.
            str_journal_last_msg_time =(String) exthostSqlhostDO.getFirstValue("ExtendedHostDetails", "CONF_VALUE");
            long current_time = System.currentTimeMillis();
            long next_scan_time = current_time + mon_interval*60*1000;

            Boolean hostStatus = true;
            logPreProcessor = new LogPreProcessor();
            try
            {
            	// Remote collection runs only when the demo property is "false" or unset. In demo
            	// mode the parse steps below work on whatever files are already in dataDir.
            	if("false".equals(System.getProperty("demo", "false"))){
                    storeLogsToDB();   
            	}
                // parseLogs must come first: it builds logDF and logBRMSMatcher, which
                // parseBRMSLogs reuses.
                parseLogs();
        		parseBRMSLogs();
        		// The stored value is used unchanged when no parsed record replaced it. If it is
        		// still empty, the current time is used, so the next run starts no earlier than
        		// now.
        		if(str_last_msg_time == null || "".equals(str_last_msg_time))
        		{
        			str_last_msg_time = ""+System.currentTimeMillis();
        		}
        		LOGGER.info("Last Message time : "+str_last_msg_time);
                // parseLong throws on a non-numeric watermark; that lands in the catch below and
                // marks the host status false.
                LOGGER.info("Last Message time : "+new Date(Long.parseLong(str_last_msg_time)));
                if(str_journal_last_msg_time == null || "".equals(str_journal_last_msg_time))
        		{
        			str_journal_last_msg_time = ""+System.currentTimeMillis();
        		}
        		LOGGER.info("Last Audit Log Message time : "+str_journal_last_msg_time);
                LOGGER.info("Last Audit Log Message time : "+new Date(Long.parseLong(str_journal_last_msg_time)));
            }
            catch(Exception e)
            {
            	hostStatus = false;
            	e.printStackTrace();
            }
            // Device status and the general last-message time are saved only below release 7.3,
            // where the history log path runs.
            if(version < 7.3){
            	ELADeviceUtil.deviceUpdateStatus(hostStatus, instrumentID);
            	IBMCollectorUtil.updateLastMsgTimeForAS400(instrumentID, str_last_msg_time);
            }
            // The audit watermark is written back on every run, including failed ones. It holds
            // the largest journal TIME parseLogs reached, or the value read at the start.
            UpdateQuery jrnquery = new UpdateQueryImpl("ExtendedHostDetails");
            Criteria cri2 = new Criteria(Column.getColumn("ExtendedHostDetails", "HOST_ID"), hostId, 0);
            cri2 = cri2.and(new Criteria(Column.getColumn("ExtendedHostDetails", "CONF_NAME"), "AUDIT_LAST_MESSAGE_TIME", 0));
            jrnquery.setCriteria(cri2);
            jrnquery.setUpdateColumn("CONF_VALUE", str_journal_last_msg_time);
            DataAccess.update(jrnquery);
         
        }
        catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while fetching logs from AS400 :::::: {0}", e);
            e.printStackTrace();
        }    
    }
    
    /**
     * Connects to the host and runs the CL command sequence that turns each log source into a
     * database file on the host. It copies the rows to local text files over JDBC, drops the
     * remote objects, and merges the per-type journal files into dspjrn.txt through
     * ProcessJournalLogs. It also sets the static version that every later below-7.3 check reads.
     * CL failures are only logged by as400Command, while connection and sign-on errors propagate
     * to fetchAS400Logs.
     */
    private void storeLogsToDB() throws Exception{
    	LOGGER.log(Level.FINER, "Fetching the logs from AS400 and storing to AS400 Database");
        // logTimeOut is given in hours. The default "1" gives 1 * 60 * 60 * 1000 = 3,600,000 ms,
        // which is both the largest look-back and the window used when there is no usable
        // watermark.
        long logTimeOut = Long.parseLong(System.getProperty("logTimeOut", "1")) * 60 * 60 * 1000; //1hr in miliseconds
        long last_msg_time = 0;
        if (str_last_msg_time != null && !"".equals(str_last_msg_time)){
            last_msg_time = Long.parseLong(str_last_msg_time);
            // A watermark older than logTimeOut is discarded. With the default, a watermark three
            // hours old becomes 0 and collection restarts one hour back, while one twenty minutes
            // old is kept as the start.
            last_msg_time = (System.currentTimeMillis() ) - ( last_msg_time) > logTimeOut ? 0 : last_msg_time;
        }
        long journal_last_msg_time = 0;
        if (str_journal_last_msg_time != null && !"".equals(str_journal_last_msg_time)){
            journal_last_msg_time = Long.parseLong(str_journal_last_msg_time);
            journal_last_msg_time = (System.currentTimeMillis() ) - ( journal_last_msg_time) > logTimeOut ? 0 : journal_last_msg_time;
        }
        long start_time = (last_msg_time != 0 ? last_msg_time : System.currentTimeMillis() - logTimeOut );
        // The journal uses its own watermark, so the history/BRMS logs and the audit journal can
        // resume from different points.
        long journal_start_time = (journal_last_msg_time != 0 ? journal_last_msg_time : System.currentTimeMillis() - logTimeOut );
        // The device date pattern formats the CL PERIOD and FROMTIME dates; times use HHmmss.
        SimpleDateFormat fromDateFormat = new SimpleDateFormat(dateFormat);
        SimpleDateFormat fromTimeFormat = new SimpleDateFormat("HHmmss");
        DateFormat journal_dateFormat = new SimpleDateFormat(dateFormat);
        DateFormat journal_timeFormat = new SimpleDateFormat("HHmmss");        
        if(!Strings.isNullOrEmpty(timeZone)){
        // Only the second space-separated token of the stored timezone is used, and it must be a
        // valid ZoneId, otherwise ZoneId.of throws before any connection is made. The field is
        // overwritten with that token, but fetchAS400Logs reloads the full value at the start of
        // each run.
        timeZone =timeZone.split(" ")[1];
        TimeZone tz = TimeZone.getTimeZone(ZoneId.of(timeZone));
        journal_timeFormat.setTimeZone(tz);
        journal_dateFormat.setTimeZone(tz);
        fromTimeFormat.setTimeZone(tz);
        fromDateFormat.setTimeZone(tz);
        }
        String from_jrndate = journal_dateFormat.format(new Date(journal_start_time));
        String from_jrntime = journal_timeFormat.format(new Date(journal_start_time));
        String from_date = fromDateFormat.format(new Date(start_time));
        String from_time = fromTimeFormat.format(new Date(start_time));
        LOGGER.log(Level.INFO, "start_time : {0} {1}", new Object[]{from_date, from_time});
        LOGGER.log(Level.INFO, "journal start_time : {0} {1}", new Object[]{from_jrndate, from_jrntime});
        AS400 as400 = null;
        // isSSL selects SecureAS400 for the Toolbox services. The same flag adds secure=true to
        // the JDBC URLs in journallogs and fetchLogsFromDB.
        if(isSSL)
        {
        	as400 = new SecureAS400(hostName, userName, password);
        }
        else
        {
        	as400 = new AS400(hostName, userName, password);
        }
        as400.setGuiAvailable(false);
        // If validateSignon rejects the sign-on, the return code is logged and authenticate is
        // tried once with the same credentials. An exception from that second attempt propagates
        // up and marks the host status false.
        try{
        as400.validateSignon();
        }catch(AS400SecurityException ase1){
        LOGGER.log(Level.INFO, "First Validation failed and AS400SecurityException Code :::::::: " + ase1.getReturnCode());
        as400.authenticate(userName, password);
        }
        // version and release combined as a decimal, e.g. 7 and 3 give 7.3
        version = as400.getVersion() + Double.valueOf(as400.getRelease())/(10*(String.valueOf(as400.getRelease()).length()));
        // Saved against the collection config ID.
        IBMCollectorUtil.saveVersion(instrumentID, version);
        LOGGER.log(Level.FINER, "Successfully connected to the IBM AS400 Server");
        CommandCall command = new CommandCall(as400);
        // Below release 7.3 the history log is printed to a spooled file, copied into the physical
        // file eventlog in dsplogLibrary, and the spooled file is deleted. From 7.3 on this source
        // is skipped entirely.
        if(version < 7.3){
            as400Command(command, "DSPLOG PERIOD((" + from_time + " " + from_date + ")) OUTPUT(*PRTWRAP)");
            // as400Command never throws. If eventlog already exists, the CRTPF failure is only
            // logged and the copy goes into the existing file with MBROPT(*REPLACE).
            as400Command(command, "CRTPF FILE("+ dsplogLibrary + "/eventlog) RCDLEN(256) SIZE(*NOMAX) IGCDTA(*YES)");
            // SPLNBR(*LAST) picks the newest spooled file with this name in jobname. Deleting it
            // right after keeps the next run from seeing it as *LAST again. When a command reports
            // CPF0906, as400Command can rewrite jobname for the commands that follow.
            as400Command(command, "CPYSPLF FILE("+ dsplog_file + ") TOFILE("+ dsplogLibrary + "/eventlog) JOB("+ jobname + ") SPLNBR(*LAST) MBROPT(*REPLACE)");
            as400Command(command, "DLTSPLF FILE(" + dsplog_file + ") JOB("+ jobname +") SPLNBR(*LAST)");
        }
        // The BRMS log runs for every version and uses the same start date and time as the history
        // log.
        as400Command(command, "DSPLOGBRM PERIOD((" + from_time + " " + from_date + ")) OUTPUT(*PRINT)");
        as400Command(command, "CRTPF FILE("+ dsplogLibrary + "/eventbrm) RCDLEN(256) SIZE(*NOMAX) IGCDTA(*YES)");
        as400Command(command, "CPYSPLF FILE(" + brmslog_file + ") TOFILE("+ dsplogLibrary + "/eventbrm) JOB("+ jobname +") SPLNBR(*LAST) MBROPT(*REPLACE)");
        as400Command(command, "DLTSPLF FILE(" + brmslog_file + ") JOB("+ jobname +") SPLNBR(*LAST)");
        // Must run while eventlog and eventbrm still exist; the two DLTF commands after it remove
        // them.
        fetchLogsFromDB();
        as400Command(command, "DLTF FILE("+ dsplogLibrary + "/eventlog)");
        as400Command(command, "DLTF FILE("+ dsplogLibrary + "/eventbrm)");
		// For each type in logtypes order, the loop duplicates the QSYS file QASY<type>J5 as
		// <type>_ELA in dspjrnLibrary and fills it with DSPJRN entries of that type since the
		// journal start. It then exports the file with journallogs, using the same index i for the
		// column list, and deletes it.
		for(int i = 0; i < logtypes.length; i++){
	        String jrntyp = logtypes[i];
   		 	as400Command(command,"CRTDUPOBJ  OBJ(QASY"+jrntyp+"J5) FROMLIB(QSYS) OBJTYPE(*FILE)  TOLIB("+dspjrnLibrary+") NEWOBJ("+jrntyp+"_ELA)");
		 	as400Command(command,"DSPJRN JRN(QAUDJRN) RCVRNG(*CURRENT) ENTTYP("+jrntyp+") FROMTIME('"+from_jrndate+"' '"+from_jrntime+"') OUTPUT(*OUTFILE) OUTFILFMT(*TYPE5) OUTFILE("+dspjrnLibrary+"/"+jrntyp+"_ELA) OUTMBR(*FIRST *REPLACE)");
		 	journallogs(jrntyp,i);
		 	as400Command(command, "DLTF FILE(" + dspjrnLibrary + "/" + jrntyp+"_ELA)");
		}
        // Only the command service is disconnected; the JDBC connections are closed by journallogs
        // and fetchLogsFromDB.
        as400.disconnectService(AS400.COMMAND);
        LOGGER.log(Level.FINER, "Disconnecting the IBM AS400 Server");
        // Runs after all eight exports, because it reads every dspjrn<type>.txt file.
        ProcessJournalLogs();
    }
    
    /**
     * Exports one journal outfile to dataDir/<hostId>dspjrn<type>.txt. It selects the columns in
     * jrnfields[val] and writes the first jrnlength[val] of them per row, each followed by "~~",
     * one row per line. val must be the logtypes index of jrntyp so that the column list and count
     * match. Any failure is logged and leaves whatever was already written.
     */
    private void journallogs(String jrntyp,int val) throws Exception{
        LOGGER.log(Level.FINER, "Fetching stored journal from AS400 database and writing to a file");  
        Connection con = null;
        ResultSet rs = null;
        Statement st = null;
        String cols = jrnfields[val];
        int len = (Integer) jrnlength.get(val);
        FileOutputStream as400File = null;
        try{
        	// The Toolbox JDBC driver is registered with DriverManager on every call before
        	// connecting.
        	DriverManager.registerDriver(new AS400JDBCDriver());
            String secureText = "";
            if(isSSL){
                secureText = "secure=true;";
            }
            con = DriverManager.getConnection("jdbc:as400://" + hostName + ";user=" + userName + ";password=" + password + ";prompt=false;errors=full;" + secureText);
            LOGGER.log(Level.INFO, "Connection to the DB is successfull");
            // The table name is built from dspjrnLibrary and the type code, matching the OUTFILE
            // name given to DSPJRN.
            String formedQuery = "SELECT " + cols + " from " + dspjrnLibrary + "." + jrntyp + "_ELA";
            st = con.createStatement();
            rs = st.executeQuery(formedQuery);
            as400File = SecurityFileUtil.getFileOutputStream(dataDir + hostId + "dspjrn" + jrntyp + ".txt", SecurityConstants.WHITELISTED_PATHS);
            OutputStreamWriter as400Writer = new OutputStreamWriter(as400File, "UTF8");
            PrintWriter as400PWriter = new PrintWriter(as400Writer, false);
            while (rs.next()) {
                for (int i=1;i<=len;i++){
                    // A SQL NULL becomes the text "null" through string concatenation. Values keep
                    // their padding here; trimming happens later in the Journal methods and
                    // processJournal.
                    as400PWriter.print(rs.getString(i)+"~~");
                }
                as400PWriter.print("\n");
            }
            rs.close(); st.close(); con.close();
            as400PWriter.flush(); as400PWriter.close(); as400Writer.close(); as400File.close();  
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Unable to load IBM Toolbox for Java JDBC driver ::::::: {0}", e);
            e.printStackTrace();
        }finally{
                try{
                        if(rs!=null) rs.close();
                        if(st!=null) st.close();
                        if(con!=null) con.close();
                        if(as400File!=null) as400File.close();
                }catch(SQLException e){
                    LOGGER.log(Level.INFO, "Exception while closing the DB connections ::::::: {0}", e);
                }				
        }
    }
    
    /**
     * Runs one CL command and never throws. A failed command is logged with every message it
     * returned, and an exception from run is caught and logged, so callers continue their sequence
     * after a failed step. Besides logging, the only effect is the CPF0906 case, which updates
     * jobname and its jobNameMap entry.
     */
    private void as400Command(CommandCall command, String commandString) {
        try{
            if (command.run(commandString) != true){
                LOGGER.log(Level.INFO, commandString + " <-> Command failed");
                AS400Message[] messagelist = command.getMessageList();
                ArrayList msgIDList = new ArrayList();
                for (int i = 0; i < messagelist.length; ++i){
                    String errorMsgID = messagelist[i].getID();
                    String errorMsg = messagelist[i].getText();
                    LOGGER.log(Level.INFO, "{0} : {1}", new Object[]{errorMsgID, errorMsg});
                	// msgIDList makes sure each message ID is acted on once per command, so
                	// repeated CPF0906 messages prefix the job number only once.
                	if(!msgIDList.contains(errorMsgID)){
                        msgIDList.add(errorMsgID);
                        if ("CPF0906".equals(errorMsgID)){
                            // Captures the digits before the first slash of a qualified job name
                            // in the message text. With jobname "USER1/QPRTJOB" and text
                            // containing "123456/USER1/QPRTJOB", jobname becomes
                            // "123456/USER1/QPRTJOB" and is cached for later commands and runs.
                            Pattern errorPattern = Pattern.compile("(\\d*)/\\w*/\\w*");
                            Matcher errorMatcher = errorPattern.matcher("");
                            errorMatcher.reset(errorMsg);
                            if (errorMatcher.find()){
                                jobname = errorMatcher.group(1)+"/"+jobname;
                                jobNameMap.put(hostName,jobname);
                                LOGGER.info("Fully qualified jobname is created <-> " + jobname);
                            }
                        }
                	}
                }
            }else{
                LOGGER.log(Level.FINER, commandString + " <-> Command successful");
            }
    	}
        catch (Exception e){
            LOGGER.log(Level.INFO, "Command {0} didn't run", command.getCommand());
            e.printStackTrace();
        }
    }
    
    /**
     * Copies the one-column physical files eventlog (below 7.3 only) and eventbrm into dsplog.txt
     * and dsplogbrm.txt under dataDir, written as UTF-8. Any failure is logged and swallowed, so
     * later steps may find a missing or partial file. parseBRMSLogs checks for a missing file
     * before reading.
     */
    private void fetchLogsFromDB() throws Exception{
        LOGGER.log(Level.FINER, "Fetching stored logs from AS400 database and writing to a file");
        String formedQuery;
        Connection con = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        OutputStreamWriter as400Writer;
        PrintWriter as400PWriter;
        FileOutputStream as400BRMSFile = null;
        FileOutputStream as400File = null;
        OutputStreamWriter as400BRMSWriter;
        PrintWriter as400BRMSPWriter;
        try {
            DriverManager.registerDriver(new AS400JDBCDriver());
            String secureText = "";
            if (isSSL) {
                secureText = "secure=true;";
            }
            con = DriverManager.getConnection("jdbc:as400://" + hostName + ";user=" + userName + ";password=" + password + ";prompt=false;errors=full;" + secureText);
            LOGGER.log(Level.FINER, "Connection to the DB is successfull");
            if (version < 7.3){
                // The cast to varchar(256), matching the RCDLEN(256) of the CRTPF, uses the
                // configured CCSID so the 256-byte records come back as text decoded in that
                // character set.
                formedQuery = "SELECT cast(eventlog as varchar(256) CCSID " +  dsplogCCSID + ") FROM "+dsplogLibrary+".eventlog";
                preparedStatement = con.prepareStatement(formedQuery);
                // Asks the driver to fetch 2000 rows per round trip.
                preparedStatement.setFetchSize(2000);
                rs = preparedStatement.executeQuery();
                as400File = SecurityFileUtil.getFileOutputStream(dataDir + hostId + "dsplog.txt", SecurityConstants.WHITELISTED_PATHS);
                as400Writer = new OutputStreamWriter(as400File, "UTF8");
                as400PWriter = new PrintWriter(as400Writer, false);
                while (rs.next()) {
                    // Rows are printed with no separator, so the whole report becomes one long
                    // line. collectGenLogs depends on this: it reads only the first line and
                    // splits it again by message ID.
                    as400PWriter.print(rs.getString(1));
                }
                as400PWriter.flush();
                as400PWriter.close();
                as400Writer.close();
                as400File.close();
            }
            // The BRMS file is read for every version, with the same CCSID cast as the history
            // log.
            formedQuery = "SELECT cast(eventbrm as varchar(256) CCSID "+ dsplogCCSID + ") FROM "+dsplogLibrary+".eventbrm";
            preparedStatement = con.prepareStatement(formedQuery);
            preparedStatement.setFetchSize(2000);
            rs = preparedStatement.executeQuery();
            as400BRMSFile = SecurityFileUtil.getFileOutputStream(dataDir + hostId + "dsplogbrm.txt", SecurityConstants.WHITELISTED_PATHS);
            as400BRMSWriter = new OutputStreamWriter(as400BRMSFile, "UTF8");
            as400BRMSPWriter = new PrintWriter(as400BRMSWriter, false); 
            while (rs.next()) {
                as400BRMSPWriter.print(rs.getString(1));
            }
            rs.close();
            as400BRMSPWriter.flush();
            as400BRMSPWriter.close();
            as400BRMSWriter.close();
            as400BRMSFile.close();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to load IBM Toolbox for Java JDBC driver ::::::: {0}", e);
            e.printStackTrace();
        } finally {
            try{
                if (rs != null) {
                    rs.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
                if (con != null) {
                    con.close();
                }
                if (as400File != null) {
                    as400File.close();
                }
                if (as400BRMSFile != null) {
                    as400BRMSFile.close();
                }
            }catch (SQLException e) {
                LOGGER.log(Level.INFO, "Exception while closing the DB connections ::::::: {0}", e);
            }				
        }
    }
    
    /**
     * Builds the shared date parser and BRMS pattern, and below 7.3 parses the history log. It
     * then reads the merged dspjrn.txt, turning each line into a record with processJournal. It
     * keeps str_journal_last_msg_time at the largest TIME seen and hands accepted records to
     * recordReader. An exception on any journal line is caught outside the loop, so the rest of
     * the file is skipped.
     */
    private void parseLogs() throws Exception{
        LOGGER.log(Level.FINER, "Parsing the AS400 logs and dumping to Eventlog Analyzer DB");
        // Groups: 1 date, 2 time, 3 message ID, 4 message type for getSeverity, 5 message text, 6
        // job name, 7 user, and 8 the token after an asterisk.
        logBRMSPattern = Pattern.compile(".*?(\\d{1,2}[/\\.-]\\d{2}[/\\.-]\\d{2})\\s+(\\d{1,2}:\\d{2}:\\d{2})\\s+(\\S+)\\s+(\\d+)\\s+(.*?)\\s+(\\S+)\\s+(\\S+)\\s+\\*(\\S+).*");
        logBRMSMatcher = logBRMSPattern.matcher("");
        String[] index = new String[3];
        // An 8-character format is expected to contain its delimiter: "MM/dd/yy" with "/" gives
        // MM, dd and yy. A 6-character one such as "MMddyy" is cut into three pairs. dateDelim is
        // passed to split as a regex.
        if (dateFormat.length() == 8) {
            index = dateFormat.split(dateDelim);
        } else if (dateFormat.length() == 6) {
            index[0] = dateFormat.substring(0, 2);
           index[1] = dateFormat.substring(2, 4);
            index[2] = dateFormat.substring(4, 6);
        }
        LOGGER.fine("DATE FORMAT for logs: " + index[0] + dateDelim + index[1] + dateDelim + index[2] + " HH:mm:ss");
        // Both examples give "MM/dd/yy HH:mm:ss" when dateDelim is "/". This pattern must match
        // the timestamps printed inside the history and BRMS logs.
        logDF = new SimpleDateFormat(index[0] + dateDelim + index[1] + dateDelim + index[2] + " HH:mm:ss");
        if(version < 7.3){
        collectGenLogs();
        }
		BufferedReader bread = null;
		FileInputStream fstr = null;
        LOGGER.log(Level.FINER, "Writing the content of AS400 database to the file :::::: {0}{1}dspjrn.txt", new Object[]{dataDir, hostId});
        try {
            // Opens the dump writers used by unparsedLog. The finally block closes them and
            // deletes the sys and compsys files.
            createDumpFiles();
            Hashtable jrnmap = new Log();
            recordCount = 0;
            String data = null;
            long date2 = 0;
            long date1 = 0;
            String path = dataDir + hostId + "dspjrn.txt";
            fstr = SecurityFileUtil.getFileInputStream(path, SecurityConstants.WHITELISTED_PATHS);
        	bread = new BufferedReader(new InputStreamReader(fstr));
            while ((data = bread.readLine()) != null){                   		
                jrnmap = processJournal(data);
                // With filterBeforeArchive, filtered records are dropped before they can move the
                // watermark. Otherwise the filter runs after the watermark update, so records that
                // are filtered out still advance it.
                if(filterBeforeArchive){
                    if(LogPreProcessor.doFilter(jrnmap)){
                        jrnmap = new Log();
                        continue;
                    }
                }
                // date2 starts at 0, so the first record always sets the watermark and later ones
                // move it only forward: TIMEs 500, 300 and 800 leave 800.
                date1 = (Long)jrnmap.get("TIME");
                if(date1>date2){        			     
                    str_journal_last_msg_time = jrnmap.get("TIME") + "";
                    date2 = (Long)jrnmap.get("TIME");
                }
                if(!filterBeforeArchive){
                    if(LogPreProcessor.doFilter(jrnmap)){
                        jrnmap = new Log();
                        continue;
                    }
                }
                if (!jrnmap.isEmpty()){
                    jrnmap.put("HOSTID", hostId);
                    jrnmap.put("HOSTNAME", dnsName);
                    jrnmap.put("HOSTTYPE", hostType);
                    // Counts each accepted journal record per host type and host for the log
                    // flow-rate cache.
                    ELALFCacheHandler.incrementCount(hostType, hostId);
                    recordReader.processLogs(jrnmap); 
                }
            }
            LOGGER.info("Total Number of journal    Logs: " + recordCount);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
            	if(bread!=null) bread.close();
            	if(fstr!=null) fstr.close();
                closeDumpFiles();
                deleteTempFiles();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }    
    }
    
    /**
     * Parses the history log file dsplog.txt, which exists below 7.3. It decodes the file as
     * UTF-16 when it starts with a byte order mark, otherwise as UTF-8. It strips header text from
     * the single long line, splits it into one entry per message ID and parses each entry with
     * getParams. Unmatched entries go to unparsedLog, and matched ones are filtered and passed to
     * recordReader. Every exception is logged and swallowed, so parseLogs continues with the
     * journal.
     */
    private void collectGenLogs(){
        try{
            // Groups: 1 message ID, 2 two-digit facility, 3 message type for getSeverity, 4
            // message text, 5 job name, 6 source, 7 job number, 8 date and time with any
            // fractional seconds left outside the group, and 9 an optional trailing user that
            // getParams prefers as USERNAME.
            logPattern = Pattern.compile("(\\w+)\\s+(\\d{2})\\s+(\\S+)\\s+(.+)\\s+(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+(\\d{2}[/\\.-]\\d{2}[/\\.-]\\d{2}\\s\\d{2}:\\d{2}:\\d{2})(?:[\\.,]\\d+)?\\s(\\S+)?");
            logMatcher = logPattern.matcher("");
            BufferedReader dsplogfile = null;
            boolean dspl = true;
            boolean isUTF16 = isUTF16File(new File(dataDir + hostId + "dsplog.txt"));
            LOGGER.log(Level.FINE, "isUTF16 :::  " + isUTF16);
            if(isUTF16){
            	dsplogfile = new BufferedReader(new InputStreamReader(SecurityFileUtil.getFileInputStream(dataDir + hostId + "dsplog.txt", SecurityConstants.WHITELISTED_PATHS),"UTF-16"));
            }else{
            	dsplogfile = new BufferedReader(new InputStreamReader(SecurityFileUtil.getFileInputStream(dataDir + hostId + "dsplog.txt", SecurityConstants.WHITELISTED_PATHS),"UTF8"));
            }
            Hashtable map = new Log();
            // Only the first line is read; it holds the whole report because fetchLogsFromDB
            // writes rows without separators. An empty or missing first line means there are no
            // records.
            String dspLog = dsplogfile.readLine();
            if(dspLog == null || "".equals(dspLog)){
                LOGGER.info("No records retrived for the host <-> " + hostName);
                dspl = false;
            }
            // The preallocated array is replaced by the split result when there is data; otherwise
            // dspl is false and the loop is skipped.
            String logs[] = new String[500000];
            if (dspl == true){
                // Removes every span matching this header pattern, including its optional date and
                // time groups, so that text is not glued onto the entry before it.
                dspLog = dspLog.replaceAll("\\w* V\\w* \\d*\\s*\\w* \\w*\\s*(\\s*\\w*\\s*(\\d{1,2}[/\\.-]\\d{1,2}[/\\.-]\\d{1,2})\\s*(\\d{1,2}:\\d{1,2}:\\d{1,2})\\s*)?P\\w*\\W*\\w*\\s*\\w*\\s*\\w*\\s*\\w*\\s*\\w*\\s*","");
                // Inserts a newline before each "CP" followed by five word characters, two spaces
                // and two digits, then splits there. For example, "...CPF1124  00 ... CPI1127  00
                // ..." becomes one element per message.
                logs = dspLog.replaceAll("CP\\w{5}  \\d{2}", "\n$0").split("\n");
            }
            if ( logs.length >= 1 && dspl == true){
                for (int i = 0; i < logs.length; i++){
                    if (logs[i].length() > 0){
                        LOGGER.log(Level.FINEST, "RAW LOG :: {0}", new Object[]{logs[i]});                                           
                        map = getParams(logs[i]);
                        if(map.isEmpty()){
                            if (logs[i].trim().length() > 0){
                                unparsedLog(logs[i]);
                            }
                        }else{
                            if(filterBeforeArchive){
                                if(LogPreProcessor.doFilter(map)) {
                                    map = new Log();
                                    continue;
                                }
                            }
                            // Set from each accepted record in file order, so the watermark ends
                            // at the TIME of the last record reached, not necessarily the largest.
                            // When filterBeforeArchive is false, filtered records set it too.
                            str_last_msg_time = map.get("TIME") + "";
                            if(!filterBeforeArchive){
                                if(LogPreProcessor.doFilter(map)) {
                                    map = new Log();
                                    continue;
                                }
                            }
                            if (!map.isEmpty()){
                                map.put("HOSTID", hostId);
                                map.put("HOSTNAME", dnsName);
                                map.put("HOSTTYPE", hostType);
                                recordReader.processLogs(map); 
                            }
                            if(recordCount > 0 && recordCount % 20000 == 0){
                                closeDumpFiles();
                                deleteTempFiles();
                                createDumpFiles();
                            }
                        } 
                    } 
                }
            }
        } catch (Exception ex){
            LOGGER.log(Level.INFO, "Exception while collecting command executed historic logs" + ex.getMessage());
        }	
    }
    
    /**
     * Parses dsplogbrm.txt in the same way collectGenLogs parses the history log, using the
     * logBRMSMatcher and logDF that parseLogs built. It splits the text by entry date, sanitizes
     * each entry with AS400LogSanitizer and parses it with getBRMSParams. Unmatched entries go to
     * unparsedLog. It returns early when fetchLogsFromDB produced no file, and errors are logged
     * and swallowed.
     */
    private void parseBRMSLogs() throws Exception{  
        File f = new File(dataDir + hostId + "dsplogbrm.txt");
        if (!f.exists()){
            LOGGER.log(Level.INFO,"BRMS Logs not collected for host : {0}",hostId );
            return;
        }
        BufferedReader dsplogfile = null;
        LOGGER.log(Level.FINER, "Writing the content of AS400 database to the file :::::: {0}{1}dsplogbrm.txt", new Object[]{dataDir, hostId});
        try {
            createDumpFiles();
            boolean dspl = true;
            boolean isUTF16 = isUTF16File(f);
            LOGGER.log( Level.FINE, "isUTF16 :::  "+ isUTF16);
            if (isUTF16){
                dsplogfile = new BufferedReader(new InputStreamReader(SecurityFileUtil.getFileInputStream(dataDir + hostId + "dsplogbrm.txt", SecurityConstants.WHITELISTED_PATHS), "UTF-16"));
            }else{
            	dsplogfile = new BufferedReader(new InputStreamReader(SecurityFileUtil.getFileInputStream(dataDir + hostId + "dsplogbrm.txt", SecurityConstants.WHITELISTED_PATHS), "UTF8"));
            }
            Hashtable map = new Log();
            // Reset here and logged at the end as the BRMS total.
            recordCount = 0;
            String dspLog = dsplogfile.readLine();
            if (dspLog == null || "".equals(dspLog)){
                LOGGER.info("No records retrived for the host <-> " + hostName);
                dspl = false;
            }
            String logs[] = new String[500000];
            if (dspl == true){        
                // Strips every span matching this header pattern, including its optional date and
                // time groups, before the text is split into entries.
                dspLog = dspLog.replaceAll("\\w* V\\w* \\d*\\s*B\\w*\\s*R\\w*\\s*a\\w*\\s*M\\w*\\s*S\\w*\\s*L\\w*\\s*(\\w*\\s*(\\d{1,2}[/\\.-]\\d{2}[/\\.-]\\d{2})\\s*(\\d{1,2}\\:\\d{2}\\:\\d{2}))?\\s*P\\w*\\s*\\d*\\s*D\\w*\\s*T\\w*\\s*M\\w*\\s*S\\w*\\s*T\\w*\\s*P\\w*\\s*U\\w*\\s*T\\w*\\s*","");
                // Splits before each date of the form d/dd/dd or dd/dd/dd, so every element starts
                // with the date that logBRMSPattern expects first. Only the slash form is split
                // on.
                logs = dspLog.replaceAll("\\d{1,2}\\/\\d{2}\\/\\d{2}", "\n$0").split("\n");
                
            }
            if ( logs.length >= 1 && dspl == true){
                for (int i = 0; i < logs.length; i++){
                    if (logs[i].length() > 0){
                    	// The sanitized text is what gets matched, and it is also what unparsedLog
                    	// writes.
                    	logs[i] = AS400LogSanitizer.getInstance().sanitizeWriteLog(logs[i]);
                        map = getBRMSParams(logs[i]);
                        if(map.isEmpty()){
                            if (logs[i].trim().length() > 0){
                                unparsedLog(logs[i]);
                            }
                        }else{
                            if(filterBeforeArchive){
                                if(LogPreProcessor.doFilter(map)) {
                                    map = new Log();
                                    continue;
                                }
                            }
                            // As in collectGenLogs, this ends at the last record reached rather
                            // than the largest TIME.
                            str_last_msg_time = map.get("TIME") + "";
                            if(!filterBeforeArchive){
                                if(LogPreProcessor.doFilter(map)) {
                                    map = new Log();
                                    continue;
                                }
                            }
                            if (!map.isEmpty()){
                                map.put("HOSTID", hostId);
                                map.put("HOSTNAME", dnsName);
                                map.put("HOSTTYPE", hostType);
                                ELALFCacheHandler.incrementCount(hostType, hostId);
                                recordReader.processLogs(map); 
                            }
                        }
                    } 
                }
            }
            LOGGER.info("Total Number of BRMS Logs: " + recordCount );
        } catch (Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(dsplogfile!=null) dsplogfile.close();
                closeDumpFiles();
                deleteTempFiles();
            }catch (Exception e){
                e.printStackTrace();
            }
        } 
    }
    
    /**
     * Turns one merged journal line into a record. Every Journal method writes the same leading
     * fields: 0 goes to JOBNUMBER, 1 to JOBNAME, 2 to USERNAME, 3 to SOURCE, 4 is the type code
     * used as MSGID, 5 is the joined MESSAGE and 6 the timestamp. Type-specific fields start at
     * index 7, and the type code selects which of them are mapped. A short line throws
     * ArrayIndexOutOfBoundsException and an unparsable timestamp throws ParseException; both reach
     * parseLogs' catch.
     */
    private Hashtable processJournal(String dat)throws ParseException{
        Hashtable map = new Log();
        // Fields are trimmed before use, so padding from the JDBC export is removed here.
        String[] jrnData = dat.split("~~");
       	for (int i = 0; i < jrnData.length; i++) {
       		jrnData[i] = jrnData[i].trim();
       	}
        map.put("MSGID", jrnData[4]);
        // Every journal record gets the ESCAPE severity and facility "00", whatever its entry
        // type.
        getSeverity("ESCAPE", map);
        map.put("FACILITY", "00");
        String msg = jrnData[5];
        map.put("TYPESOURCE", getSource(jrnData[4]));
        map.put("MESSAGE", msg);
        map.put("JOBNAME", jrnData[1]);
        map.put("USERNAME", jrnData[2]);
        map.put("JOBNUMBER", jrnData[0]);
        map.put("SOURCE", jrnData[3]);
        // The AF, DO, OW and CA branches build OBJECTLIB as field 9, a slash, then field 8.
        if (jrnData[4].equals("AF"))
        {
        	map.put("TYPEENTRY", jrnData[7]);
            map.put("OBJECTLIB", jrnData[9]+"/"+jrnData[8]);
        	map.put("OBJECTTYPE", jrnData[10]); 
        }
        else if (jrnData[4].equals("DO"))
        {
        	map.put("TYPEENTRY", jrnData[7]);
            map.put("OBJECTLIB", jrnData[9]+"/"+jrnData[8]);
        	map.put("OBJECTTYPE", jrnData[10]);
        }
        else if (jrnData[4].equals("OW"))
        {
        	map.put("TYPEENTRY", jrnData[7]);
            map.put("OBJECTLIB", jrnData[9]+"/"+jrnData[8]);
        	map.put("OBJECTTYPE", jrnData[10]);
        	map.put("OLDOWN", jrnData[11]);
        	map.put("NEWOWN", jrnData[12]);
        }
        else if (jrnData[4].equals("PW"))
        {
        	map.put("TYPEENTRY", jrnData[7]);
        	map.put("DEVICENAME", jrnData[8]);
        }
        else if (jrnData[4].equals("SV"))
        {
        	map.put("TYPEENTRY", jrnData[7]);
        	map.put("SYSTEMVALUE", jrnData[8]);
        	// Per JournalSV's layout, OLDVALUE comes from field 10 and NEWVALUE from field 9.
        	map.put("OLDVALUE", jrnData[10]);
        	map.put("NEWVALUE", jrnData[9]);
        }
        else if (jrnData[4].equals("CA"))
        {
        	map.put("TYPEENTRY", jrnData[7]);
            map.put("OBJECTLIB", jrnData[9] + "/" + jrnData[8]);
        	map.put("OBJECTTYPE", jrnData[10]);
        	map.put("TARGETUSER", jrnData[11]);
        	map.put("OBJEXIST", jrnData[12]);
        	map.put("OBJMGMT", jrnData[13]);
        	map.put("OBJOPER", jrnData[14]);
        	map.put("AUTLM", jrnData[15]);
        	map.put("AUTLAUTH", jrnData[16]);
        	map.put("READ", jrnData[17]);
        	map.put("ADD", jrnData[18]);
        	map.put("UPDATE", jrnData[19]);
        	map.put("DELETE", jrnData[20]);
        	map.put("EXCLUDE", jrnData[21]);
        	map.put("EXECUTE", jrnData[22]);
        	map.put("OBJALT", jrnData[23]);
        	map.put("OBJREF", jrnData[24]);
        	map.put("OBJATTR", jrnData[25]);
        	map.put("ACCESSCODE", jrnData[26]);
        	map.put("AUTLNAME", jrnData[27]);
        	map.put("CMDNAME", jrnData[28]);
        }
        else if (jrnData[4].equals("CP"))
        {
        	map.put("TYPEENTRY", jrnData[7]);
        	map.put("TARGETUSER", jrnData[8]);
        	map.put("LIBRARY", jrnData[9]);
        	map.put("OBJECTTYPE", jrnData[10]);
        	map.put("CMDNAME", jrnData[11]);
        	map.put("PWDCHG", jrnData[12]);
        	map.put("PWDNONE", jrnData[13]);
        	map.put("PWDEXP", jrnData[14]);
        	map.put("ALLOBJ", jrnData[15]);
        	map.put("JOBCTL", jrnData[16]);
        	map.put("SAVSYS", jrnData[17]);
        	map.put("SECADM", jrnData[18]);
        	map.put("SPLCTL", jrnData[19]);
        	map.put("SERVICE", jrnData[20]);
        	map.put("AUDIT", jrnData[21]);
        	map.put("IOSYSCFG", jrnData[22]);
        	map.put("STAT", jrnData[23]);
        }
        else if (jrnData[4].equals("JS"))
        {
        	map.put("TYPEENTRY", jrnData[7]);
        	map.put("TYPEJOB", jrnData[8]);
        	map.put("SUBTYPEJOB", jrnData[9]);
        	// JOBDESC comes from field 15. Rows whose code JournalJS changed to SI or EI match
        	// none of these branches and carry only the common fields.
        	map.put("JOBDESC", jrnData[15]);
        }
		Calendar cal = new GregorianCalendar();
                
        // The timestamp pattern comes from DateFormatUtil and is parsed in the JVM's default time
        // zone; a new parser is built for each line.
        SimpleDateFormat dd = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
        cal.setTime(dd.parse(jrnData[6]));                  
    	map.put("TIME", cal.getTimeInMillis());
    	map.put("HOUROFDAY", "" + cal.get(Calendar.HOUR_OF_DAY));
    	map.put("HOUR", hourDf.format(cal.getTime()));
        return map;
    }
    
    /**
     * Reports whether the file begins with a UTF-16 byte order mark in either byte order (FF FE or
     * FE FF). An empty file leaves the buffer zeroed and yields false, and a read error is logged
     * and also yields false.
     */
    private boolean isUTF16File (File location) throws BaseStatusCode{
    	FileInputStream fis = null;
    	boolean isUTF16 = false;
    	try {
			fis = SecurityFileUtil.getFileInputStream(location, SecurityConstants.WHITELISTED_PATHS);
			byte buffer[] = new byte[128];
			fis.read(buffer);		
			isUTF16 = ((buffer[0] == -1 && buffer[1] == -2)||(buffer[0] == -2 && buffer[1] == -1))?true:false;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting fileinputstream ",e);
		}finally{
			try {
				fis.close();
			} catch (IOException e) {	
			}
		}
		return isUTF16;
    }

    /**
     * Parses one history-log entry with logMatcher, which collectGenLogs builds. find() lets the
     * match start anywhere in the entry. No match returns an empty map, which the caller treats as
     * unparsed. The message is lower-cased, and an unparsable timestamp throws ParseException to
     * collectGenLogs' catch, which ends processing of that file.
     */
    private Hashtable getParams(String log) throws ParseException {
        logMatcher.reset(log);
        Hashtable map = new Log();
    	if (logMatcher.find()){
            map.put("MSGID", logMatcher.group(1));
            getSeverity(logMatcher.group(3), map);
            map.put("FACILITY", logMatcher.group(2));
            String msg = logMatcher.group(4).trim().toLowerCase();
            map.put("TYPESOURCE",getSource(logMatcher.group(1)));
            map.put("MESSAGE", msg);
            map.put("JOBNAME", logMatcher.group(5));
            // USERNAME takes the optional trailing group 9 when present, otherwise the same value
            // stored as SOURCE.
            map.put("USERNAME", logMatcher.group(9)==null?logMatcher.group(6).trim():logMatcher.group(9).trim());
            map.put("JOBNUMBER", logMatcher.group(7));
            map.put("SOURCE",logMatcher.group(6).trim());
            
            Calendar cal = new GregorianCalendar();
            // logDF parses in the default time zone, and the hour fields below use the same
            // calendar.
            cal.setTime(logDF.parse(logMatcher.group(8)));
            
            map.put("TIME", cal.getTimeInMillis());
            map.put("HOUROFDAY", "" + cal.get(Calendar.HOUR_OF_DAY));
            map.put("HOUR", hourDf.format(cal.getTime()));
    	}
        LOGGER.finest("MAP:: " + map.toString());
        return map;
    }
    
    /**
     * Parses one sanitized BRMS entry. SOURCE is fixed to "BRMS", and the separate date and time
     * groups are joined with a space to fit logDF's "<date> HH:mm:ss" pattern. No match returns an
     * empty map.
     */
    private Hashtable getBRMSParams(String log) throws ParseException {    	
        logBRMSMatcher.reset(log);
        Hashtable map = new Log();
    	if (logBRMSMatcher.find()){
            map.put("MSGID", logBRMSMatcher.group(3));
            // Group 8, the token after the asterisk, fills both FACILITY and JOBNUMBER.
            map.put("FACILITY", logBRMSMatcher.group(8));
            getSeverity(logBRMSMatcher.group(4), map);
            map.put("TYPESOURCE",getSource(logBRMSMatcher.group(3)));
        	String msg = logBRMSMatcher.group(5).trim().toLowerCase();
            map.put("MESSAGE", msg);
            map.put("JOBNAME", logBRMSMatcher.group(6));
            map.put("USERNAME", logBRMSMatcher.group(7).trim());
            map.put("JOBNUMBER", logBRMSMatcher.group(8));
            map.put("SOURCE", "BRMS");
            
            Calendar cal = new GregorianCalendar();
            cal.setTime(logDF.parse(logBRMSMatcher.group(1) + " " + logBRMSMatcher.group(2)));
            
            map.put("TIME", cal.getTimeInMillis());
            map.put("HOUROFDAY", "" + cal.get(Calendar.HOUR_OF_DAY));
            map.put("HOUR", hourDf.format(cal.getTime()));	
    		
    	}
        LOGGER.finest("MAP:: " + map.toString());
        return map;
    }
    
    /**
     * Maps a message ID or journal code to a category label. It checks the rules in order and
     * returns the first match. matches() requires the whole ID to match, so "CPF1124X" is not a
     * logon. An ID that matches no rule gets a single space.
     */
    private String getSource(String msgId){  
    	String source =" ";
    	if(msgId.matches("(CPF1124)"))   //logon 
        {
            source= "Successful Logons";
        }
        else if(msgId.matches("(CPC1125)|(CPC1126)|(CPF1164)")) //logoff
        {
            source= "Successful Logoffs";
        }
        else if(msgId.matches("(CPF2234)")) //logon attempt
        {
            source= "Unsuccessful Logons";
        }
        else if(msgId.matches("(CPC116[23])|(CPC1236)|(CPC1611)|(CPI1127)|(CPI2417)|(CPI3E34)|(CPIAD0[9B])|(CPF1240)|(CPF2528)|(CPFAF98)")) //job logs
        {
            source= "Job Logs";
        }
        else if(msgId.matches("(CPC260[25679])|(CPC261[03])|(CPC262[12])|(CPC2630)|(CPF5140)|(CPF5418)|(CPF590A)|(CPD2609)|(CPD2639)|(CPD26D6)|(CPD2896)"))
        {
            source= "Device Configuration";
        }
        else if(msgId.matches("(CPD1689)"))
        {
            source= "System Time Changed";
        }
        else if(msgId.matches("(CPC7011)|(CPF7020)|(CPC2191)|(CPF7010)|(CPI70E3)"))
        {
            source= "Journal Logs";
        }
        else if(msgId.matches("(CPPEA02)|(CPP8988)"))
        {
            source= "Hardware Errors";
        }
        else if(msgId.equals("AF"))
        {
            source= "Authorization Failure";
        }
        else if(msgId.equals("CA"))
        {
            source= "Change Authority";
        }
        else if(msgId.equals("CP"))
        {
            source= "Change User Profile";
        }
        else if(msgId.equals("DO"))
        {
            source= "Delete Object";
        }
        else if(msgId.equals("JS"))
        {
            source= "Job Change";
        }
        else if(msgId.equals("OW"))
        {
            source= "Ownership Change";
        }
        else if(msgId.equals("PW"))
        {
            source= "Invalid Password";
        }
        else if(msgId.matches("(SV)|(CPF1806)|(CPF1832)|(CPF1805)|(CPF1815)|(CPF180F)|(CPF0915)"))
        {
            source= "System Value Changes";
        }
        else if(msgId.equals("SI"))
        {
            source= "User Logons as400";
        }
        else if(msgId.equals("EI"))
        {
            source= "User Logoffs as400";
        }
    	return source;
    }
    
    /**
     * Opens writers for dsplog_sys.txt, dsplog_compsys.txt and unparseddsplog.txt under dataDir;
     * unparsedLog writes to the third. Each call replaces all six writer fields, so it must be
     * paired with closeDumpFiles before it is called again, or the earlier writers stay open.
     */
    private void createDumpFiles() throws IOException, BaseStatusCode{
    	sysFWriter = SecurityFileUtil.getFileWriter(dataDir+hostId+"dsplog_sys.txt", SecurityConstants.WHITELISTED_PATHS);
	    sysWriter = new PrintWriter (new BufferedWriter (sysFWriter), false);
	    compSysFWriter = SecurityFileUtil.getFileWriter(dataDir+hostId+"dsplog_compsys.txt", SecurityConstants.WHITELISTED_PATHS);
	    compSysWriter = new PrintWriter(new BufferedWriter(compSysFWriter), false);
	    unparsedLogFWriter = SecurityFileUtil.getFileWriter(dataDir + hostId + "unparseddsplog.txt",SecurityConstants.WHITELISTED_PATHS,null,true);
	    unparsedLogPWriter = new PrintWriter(new BufferedWriter(unparsedLogFWriter), false);    	
    }
    
    /**
     * Converts the message type into SEVERITY and a one-hot SEVERITY_CNT string. ESCAPE gives "2"
     * with slot 5, DIAGNOSTIC "3" with slot 0, INQUIRY, NOTIFY or REPLY "5" with slot 6, and
     * REQUEST "7" with slot 7. Anything else, including null, gives "6" with slot 2.
     */
    private void getSeverity(String as400Sev, Hashtable paramMap) {
        LOGGER.finest("SEV::" + as400Sev);
    	if("ESCAPE".equals(as400Sev))
    	{
    		paramMap.put("SEVERITY_CNT", getSeverityCountString(5));
    		paramMap.put("SEVERITY",  "2");
    	}
    	else if("DIAGNOSTIC".equals(as400Sev))
    	{
    		paramMap.put("SEVERITY_CNT", getSeverityCountString(0));
    		paramMap.put("SEVERITY",  "3");
    	}   	
    	else if("INQUIRY".equals(as400Sev) || "NOTIFY".equals(as400Sev) || "REPLY".equals(as400Sev))
    	{
    		paramMap.put("SEVERITY_CNT", getSeverityCountString(6));
    		paramMap.put("SEVERITY",  "5");
    	}
    	else if("REQUEST".equals(as400Sev))
    	{
    		paramMap.put("SEVERITY_CNT", getSeverityCountString(7));
    		paramMap.put("SEVERITY",  "7");
    	}    
    	else
    	{
    		paramMap.put("SEVERITY_CNT", getSeverityCountString(2));
    		paramMap.put("SEVERITY",  "6");
    	}
    }
        
    /**
     * Builds eight slots, each preceded by DELIMITER, with "1" at position sev and "0" everywhere
     * else. With DELIMITER "~", sev 5 gives "~0~0~0~0~0~1~0~0" and sev 0 gives "~1~0~0~0~0~0~0~0".
     * Callers pass only 0, 2, 5, 6 and 7.
     */
    private String getSeverityCountString(int sev){
        String sevString = "";
        int i=0;
        for (i=0; i<sev; i++){
            sevString += DELIMITER + "0";
        }
        sevString += DELIMITER + "1";
        i++;
        for( ;i<8; i++){
            sevString += DELIMITER + "0";
        }
        return sevString;			
    }
    
    /**
     * Flushes and closes all three dump writers. createDumpFiles must have run first, otherwise
     * the null writer fields throw.
     */
    private void closeDumpFiles()throws IOException { 
    	sysWriter.flush();
        sysWriter.close();
        sysFWriter.close();
        compSysWriter.flush();
        compSysWriter.close();
        compSysFWriter.close();
        unparsedLogPWriter.flush();
        unparsedLogPWriter.close();
        unparsedLogFWriter.close();
    }
    
    /**
     * Deletes only the sys and compsys dump files; unparseddsplog.txt is kept.
     */
    private void deleteTempFiles()throws IOException, BaseStatusCode{
    	SecurityFileUtil.deleteIfExists(dataDir+hostId+"dsplog_sys.txt", SecurityConstants.WHITELISTED_PATHS);
        SecurityFileUtil.deleteIfExists(dataDir+hostId+"dsplog_compsys.txt", SecurityConstants.WHITELISTED_PATHS);		
    }
    
    /**
     * Writes one line through the unparsed-log writer that createDumpFiles opens.
     */
    private void unparsedLog(String log) {
        unparsedLogPWriter.println(log);
    }
    
    /**
     * Drops the cached job qualifier for the host, so the next fetchAS400Logs rebuilds it from the
     * user name.
     */
    public static void clearCache(String hostname)
    {    	    
    	jobNameMap.remove(hostname);
    }
    
    /**
     * Merges the eight per-type export files into one buffer, writes it as dspjrn.txt, empties the
     * buffer and deletes the per-type files. The order of the Journal calls only sets the order of
     * lines in dspjrn.txt. A missing type file is logged by its own method and skipped. It depends
     * on dataDir and hostId as set by fetchAS400Logs.
     */
    public void ProcessJournalLogs(){
    	JournalAF();
    	JournalCA();
    	JournalCP();
    	JournalDO();
    	JournalJS();
    	JournalOW();
    	JournalPW();
    	JournalSV();
    	WriteFile();
    	ClearBuff();
    	deletejrnTempFiles();
    }
    
    /**
     * Reads dspjrnAF.txt and appends one merged line per row to logjrndata, in processJournal's
     * layout. Fields 0 to 4 come from export columns 3, 2, 18, 6 and 0. Field 5 is columns 9 to 12
     * joined by ":", field 6 is column 1, and fields 7 to 10 are columns 9 to 12. Every field ends
     * with "~~".
     */
    private void JournalAF(){
        try{
			int l=0;
			// Holds at most 50000 lines. A larger file throws while it is being read, the generic
			// catch logs it, and no rows of this type are appended because appending starts only
			// after reading.
			String logs[] = new String[50000];
            String path = dataDir + hostId + "dspjrnAF.txt";    
            fstream = SecurityFileUtil.getFileInputStream(path, SecurityConstants.WHITELISTED_PATHS);
            br = new BufferedReader(new InputStreamReader(fstream));
            String data = null;
			while ((data = br.readLine()) != null){
				logs[l] = data.trim();
                l++;
			}
			for (int i=0;i<l;i++){
				// Only whole lines were trimmed, so inner fields keep their padding until
				// processJournal trims them.
				String[] jlogs = logs[i].split("~~");
                logjrndata.append(jlogs[3]+delim);
                logjrndata.append(jlogs[2]+delim); 
                logjrndata.append(jlogs[18]+delim); 
                logjrndata.append(jlogs[6]+delim);
                logjrndata.append(jlogs[0]+delim);
                String msg = jlogs[9]+split+jlogs[10]+split+jlogs[11]+split+jlogs[12]+delim;
                logjrndata.append(msg);
                logjrndata.append(jlogs[1]+delim);  
                logjrndata.append(jlogs[9]+delim);
                logjrndata.append(jlogs[10]+delim);
                logjrndata.append(jlogs[11]+delim);
                logjrndata.append(jlogs[12]+delim);
                logjrndata.append("\n");
			}
        }catch (FileNotFoundException e){
            LOGGER.log(Level.INFO, "Journal AF File not found::::::: {0}");
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while appending journal logs AF AS400 :::::: {0}", e);
            e.printStackTrace();
        }finally{
       	try{
        	if(fstream!=null) fstream.close();
	    	if(br!=null) br.close();
       	 }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while Closing AF file  :::::: {0}", e);
        		e.printStackTrace();
        	}
        }
    }
    
    /**
     * Reads dspjrnCA.txt. Fields 0 to 4 come from columns 3, 2, 4, 6 and 0. Field 5 joins columns
     * 9 to 29 and 31 with ":", field 6 is column 1, fields 7 to 11 are columns 9 to 13, fields 12
     * to 26 are columns 15 to 29, field 27 is column 14 and field 28 is column 31.
     * processJournal's CA branch reads fields 7 to 28.
     */
    private void JournalCA(){
        try{
	    	int l=0;
	    	String logs[] = new String[50000];
		    String path = dataDir + hostId + "dspjrnCA.txt";    
            fstream = SecurityFileUtil.getFileInputStream(path, SecurityConstants.WHITELISTED_PATHS);
            br = new BufferedReader(new InputStreamReader(fstream));
            String data = null;
            while ((data = br.readLine()) != null){
                logs[l] = data.trim();
                l++;
            }
            for (int i=0;i<l;i++){
                String[] jlogs = logs[i].split("~~");
                logjrndata.append(jlogs[3]+delim);
                logjrndata.append(jlogs[2]+delim);
                logjrndata.append(jlogs[4]+delim);
                logjrndata.append(jlogs[6]+delim);
                logjrndata.append(jlogs[0]+delim);
                String msg = jlogs[9]+split+jlogs[10]+split+jlogs[11]+split+jlogs[12]+split+jlogs[13]+split+jlogs[14]+split+jlogs[15]+split+jlogs[16]+split+jlogs[17]+split+jlogs[18]+split+jlogs[19]+split+jlogs[20]+split+jlogs[21]+split+jlogs[22]+split+jlogs[23]+split+jlogs[24]+split+jlogs[25]+split+jlogs[26]+split+jlogs[27]+split+jlogs[28]+split+jlogs[29]+split+jlogs[31]+delim;
                logjrndata.append(msg);
                logjrndata.append(jlogs[1]+delim); 
                logjrndata.append(jlogs[9]+delim);
                logjrndata.append(jlogs[10]+delim);
                logjrndata.append(jlogs[11]+delim);
                logjrndata.append(jlogs[12]+delim);
                logjrndata.append(jlogs[13]+delim);
                // A value of exactly one space in columns 15 to 27 becomes "-", which survives
                // processJournal's trim instead of turning into an empty field. The joined message
                // above was built before this replacement and keeps the spaces.
                for (int j=15;j<=27;j++){
                	jlogs[j] = jlogs[j].equals(" ")?"-":jlogs[j];
                }
                logjrndata.append(jlogs[15]+delim);
                logjrndata.append(jlogs[16]+delim);
                logjrndata.append(jlogs[17]+delim);
                logjrndata.append(jlogs[18]+delim);
                logjrndata.append(jlogs[19]+delim);
                logjrndata.append(jlogs[20]+delim);
                logjrndata.append(jlogs[21]+delim);
                logjrndata.append(jlogs[22]+delim);
                logjrndata.append(jlogs[23]+delim);
                logjrndata.append(jlogs[24]+delim);
                logjrndata.append(jlogs[25]+delim);
                logjrndata.append(jlogs[26]+delim);
                logjrndata.append(jlogs[27]+delim);
                logjrndata.append(jlogs[28]+delim);
                logjrndata.append(jlogs[29]+delim);
                logjrndata.append(jlogs[14]+delim);
                logjrndata.append(jlogs[31]+delim);
                logjrndata.append("\n");
            }
        }catch (FileNotFoundException e){
            LOGGER.log(Level.INFO, "Journal CA File not found::::::: {0}");
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while appending journal logs CA AS400 :::::: {0}", e);
            e.printStackTrace();        	
        }finally{
            try{
                if(fstream!=null) fstream.close();
                if(br!=null) br.close();
            }catch(Exception e){
                LOGGER.log(Level.INFO, "Exception while Closing CA file  :::::: {0}", e);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads dspjrnCP.txt. Fields 0 to 4 come from columns 3, 2, 4, 6 and 0. Field 5 joins columns
     * 9 to 24 and 28, field 6 is column 1, fields 7 to 11 are columns 9 to 13, fields 12 to 22 are
     * columns 14 to 24 and field 23 is column 28, matching processJournal's CP fields 7 to 23.
     */
    private void JournalCP(){
        try{
	    	int l = 0;
	    	int i;
            int j;
	    	String logs[] = new String[50000];
	    	String path = dataDir + hostId + "dspjrnCP.txt";    
            fstream = SecurityFileUtil.getFileInputStream(path, SecurityConstants.WHITELISTED_PATHS);
            br = new BufferedReader(new InputStreamReader(fstream));
            String data = null;
            while ((data = br.readLine()) != null){
                logs[l] = data.trim();
                l++;
            }
            for (i=0;i<l;i++){
                String[] jlogs = logs[i].split("~~");
                logjrndata.append(jlogs[3]+delim);
                logjrndata.append(jlogs[2]+delim);
                logjrndata.append(jlogs[4]+delim);    
                logjrndata.append(jlogs[6]+delim);
                logjrndata.append(jlogs[0]+delim);
                String msg = jlogs[9]+split+jlogs[10]+split+jlogs[11]+split+jlogs[12]+split+jlogs[13]+split+jlogs[14]+split+jlogs[15]+split+jlogs[16]+split+jlogs[17]+split+jlogs[18]+split+jlogs[19]+split+jlogs[20]+split+jlogs[21]+split+jlogs[22]+split+jlogs[23]+split+jlogs[24]+split+jlogs[28]+delim;
                logjrndata.append(msg);
                logjrndata.append(jlogs[1]+delim); 
                logjrndata.append(jlogs[9]+delim);
                logjrndata.append(jlogs[10]+delim);
                logjrndata.append(jlogs[11]+delim);
                logjrndata.append(jlogs[12]+delim);
                logjrndata.append(jlogs[13]+delim);
                // Single-space values in columns 14 to 24 become "-" for the separate fields, but
                // not in the joined message already built.
                for (j=14;j<=24;j++){
                	jlogs[j] = jlogs[j].equals(" ")?"-":jlogs[j];
                }
                logjrndata.append(jlogs[14]+delim);
                logjrndata.append(jlogs[15]+delim);
                logjrndata.append(jlogs[16]+delim);
                logjrndata.append(jlogs[17]+delim);
                logjrndata.append(jlogs[18]+delim);
                logjrndata.append(jlogs[19]+delim);
                logjrndata.append(jlogs[20]+delim);
                logjrndata.append(jlogs[21]+delim);
                logjrndata.append(jlogs[22]+delim);
                logjrndata.append(jlogs[23]+delim);
                logjrndata.append(jlogs[24]+delim);
                logjrndata.append(jlogs[28]+delim);
                logjrndata.append("\n");
            }
        }catch (FileNotFoundException e){
            LOGGER.log(Level.INFO, "Journal CP File not found::::::: {0}");
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while appending journal logs CP AS400 :::::: {0}", e);
            e.printStackTrace();
        }
        finally{
            try{
                if(fstream!=null) fstream.close();
	    		if(br!=null) br.close();
	    	}catch(Exception e){
	    	    LOGGER.log(Level.INFO, "Exception while Closing CP file  :::::: {0}", e);	
	            e.printStackTrace();
	    	}
        }
    }
    
    /**
     * Reads dspjrnDO.txt. Fields 0 to 4 come from columns 3, 2, 7, 6 and 0, field 5 joins columns
     * 9 to 12, field 6 is column 1, and fields 7 to 10 are columns 9 to 12.
     */
    private void JournalDO(){
       	try{

	    	int l = 0;
	    	int i;
            String logs[] = new String[50000];
            String path = dataDir + hostId + "dspjrnDO.txt";    
            fstream = SecurityFileUtil.getFileInputStream(path, SecurityConstants.WHITELISTED_PATHS);
            br = new BufferedReader(new InputStreamReader(fstream));
            String data = null;
            while ((data = br.readLine()) != null){
                logs[l] = data.trim();
                l++;
            }
            for (i=0;i<l;i++){
                String[] jlogs = logs[i].split("~~");
                logjrndata.append(jlogs[3]+delim);
                logjrndata.append(jlogs[2]+delim);
                logjrndata.append(jlogs[7]+delim);    
                logjrndata.append(jlogs[6]+delim);
                logjrndata.append(jlogs[0]+delim);
                String msg = jlogs[9]+split+jlogs[10]+split+jlogs[11]+split+jlogs[12]+delim;
                logjrndata.append(msg);
                logjrndata.append(jlogs[1]+delim); 
                logjrndata.append(jlogs[9]+delim);
                logjrndata.append(jlogs[10]+delim);
                logjrndata.append(jlogs[11]+delim);
                logjrndata.append(jlogs[12]+delim);
                logjrndata.append("\n");
            }
        }catch (FileNotFoundException e){
            LOGGER.log(Level.INFO, "Journal DO File not found::::::: {0}");
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while appending journal logs DO AS400 :::::: {0}", e);
            e.printStackTrace();
        }
        finally{
            try{
                if(fstream!=null) fstream.close();
                if(br!=null) br.close();
            }catch(Exception e){
                LOGGER.log(Level.INFO, "Exception while Closing DO file  :::::: {0}", e);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads dspjrnJS.txt and keeps only rows whose column 9 is "S" or "E". Fields 0 to 3 come from
     * columns 3, 2, 7 and 6, and field 4 is the type code. Field 5 joins columns 9 to 17, field 6
     * is column 1, and fields 7 to 15 are columns 9 to 17. processJournal's JS branch reads fields
     * 7, 8, 9 and 15.
     */
    private void JournalJS(){
       	try{
	    	int l = 0;
	    	String logs[] = new String[50000];
            String path = dataDir + hostId + "dspjrnJS.txt";    
            fstream = SecurityFileUtil.getFileInputStream(path, SecurityConstants.WHITELISTED_PATHS);
            br = new BufferedReader(new InputStreamReader(fstream));
            String data = null;
            while ((data = br.readLine()) != null){
                logs[l] = data.trim();
                l++;
            }
            for (int i=0;i<l;i++){
                String[] jlogs = logs[i].split("~~");
                if("S".equals(jlogs[9]) || "E".equals(jlogs[9])){
                    logjrndata.append(jlogs[3]+delim);
                    logjrndata.append(jlogs[2]+delim);
                    logjrndata.append(jlogs[7]+delim);    
                    logjrndata.append(jlogs[6]+delim);
                    // When column 10 is "I", the code becomes "SI" or "EI", which getSource labels
                    // as user logons or logoffs. These rows skip the JS branch in processJournal.
                    if("S".equals(jlogs[9]) && "I".equals(jlogs[10])){
                        logjrndata.append("SI"+delim);
                    }else if("E".equals(jlogs[9]) && "I".equals(jlogs[10])){
                        logjrndata.append("EI"+delim);
                    }else{
                        logjrndata.append(jlogs[0] + delim);
                    }
                    // Column 11 is reduced to letters and digits before both the joined message
                    // and field 9 use it.
                    jlogs[11] = jlogs[11].replaceAll("[^a-zA-Z0-9]", "");
                    String msg = jlogs[9]+split+jlogs[10]+split+jlogs[11]+split+jlogs[12]+split+jlogs[13]+split+jlogs[14]+split+jlogs[15]+split+jlogs[16]+split+jlogs[17]+delim;
                    logjrndata.append(msg);
                    logjrndata.append(jlogs[1]+delim); 
                    logjrndata.append(jlogs[9]+delim);
                    logjrndata.append(jlogs[10]+delim);
                    logjrndata.append(jlogs[11]+delim);
                    logjrndata.append(jlogs[12]+delim);
                    logjrndata.append(jlogs[13]+delim);
                    logjrndata.append(jlogs[14]+delim);
                    logjrndata.append(jlogs[15]+delim);
                    logjrndata.append(jlogs[16]+delim);
                    logjrndata.append(jlogs[17]+delim);
                    logjrndata.append("\n");
                }
            }
        }catch (FileNotFoundException e){
            LOGGER.log(Level.INFO, "Journal JS File not found::::::: {0}");
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while appending journal logs JS AS400 :::::: {0}", e);
            e.printStackTrace();        	
        }finally{
            try{
                if(fstream!=null) fstream.close();
                if(br!=null) br.close();
            }catch(Exception e){
                LOGGER.log(Level.INFO, "Exception while Closing JS file  :::::: {0}");
            	e.printStackTrace();
        	}
        }
    }
    
    /**
     * Reads dspjrnOW.txt. Fields 0 to 4 come from columns 3, 2, 4, 6 and 0, field 5 joins columns
     * 9 to 14, field 6 is column 1, and fields 7 to 12 are columns 9 to 14. processJournal reads
     * fields 7 to 12, including the old and new owner.
     */
    private void JournalOW(){
       	try{
	    	int l = 0;
	    	String logs[] = new String[50000];
            String path = dataDir + hostId + "dspjrnOW.txt";    
            fstream = SecurityFileUtil.getFileInputStream(path, SecurityConstants.WHITELISTED_PATHS);
            br = new BufferedReader(new InputStreamReader(fstream));
            String data = null;
            while ((data = br.readLine()) != null){
                logs[l] = data.trim();
                l++;
            }
            for (int i=0;i<l;i++){
                String[] jlogs = logs[i].split("~~");
                logjrndata.append(jlogs[3]+delim);
                logjrndata.append(jlogs[2]+delim);
                logjrndata.append(jlogs[4]+delim);    
                logjrndata.append(jlogs[6]+delim);
                logjrndata.append(jlogs[0]+delim);
                String msg = jlogs[9]+split+jlogs[10]+split+jlogs[11]+split+jlogs[12]+split+jlogs[13]+split+jlogs[14]+delim;
                logjrndata.append(msg);
                logjrndata.append(jlogs[1]+delim); 
                logjrndata.append(jlogs[9]+delim);
                logjrndata.append(jlogs[10]+delim);
                logjrndata.append(jlogs[11]+delim);
                logjrndata.append(jlogs[12]+delim);
                logjrndata.append(jlogs[13]+delim);
                logjrndata.append(jlogs[14]+delim);
                logjrndata.append("\n");
            }
        }catch (FileNotFoundException e){
            LOGGER.log(Level.INFO, "Journal OW File not found::::::: {0}");
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while appending journal logs OW AS400 :::::: {0}", e);
            e.printStackTrace();
        }finally{
            try{
                if(fstream!=null) fstream.close();
                if(br!=null) br.close();
            }catch(Exception e){
                LOGGER.log(Level.INFO, "Exception while Closin OW file  :::::: {0}", e);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads dspjrnPW.txt. Fields 0 to 4 come from columns 3, 2, 10, 6 and 0, field 5 joins columns
     * 9 and 11, field 6 is column 1, field 7 is column 9 and field 8 is column 11. processJournal
     * reads field 7 as TYPEENTRY and field 8 as DEVICENAME.
     */
    private void JournalPW(){
       	try{
	    	int l = 0;
	    	String logs[] = new String[50000];
            String path = dataDir + hostId + "dspjrnPW.txt";    
            fstream = SecurityFileUtil.getFileInputStream(path, SecurityConstants.WHITELISTED_PATHS);
            br = new BufferedReader(new InputStreamReader(fstream));
            String data = null;
            while ((data = br.readLine()) != null){
                logs[l] = data.trim();
                l++;
            }
            for (int i=0;i<l;i++){
                String[] jlogs = logs[i].split("~~");
                logjrndata.append(jlogs[3]+delim);
                logjrndata.append(jlogs[2]+delim);
                logjrndata.append(jlogs[10]+delim);    
                logjrndata.append(jlogs[6]+delim);
                logjrndata.append(jlogs[0]+delim);
                String msg = jlogs[9]+split+jlogs[11]+delim;
                logjrndata.append(msg);
                logjrndata.append(jlogs[1]+delim); 
                logjrndata.append(jlogs[9]+delim);
                logjrndata.append(jlogs[11]+delim);
                logjrndata.append("\n");
            }
        }catch (FileNotFoundException e){
            LOGGER.log(Level.INFO, "Journal PW File not found::::::: {0}");
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while appending journal logs PW AS400 :::::: {0}", e);
            e.printStackTrace();
        }finally{
            try{
                if(fstream!=null) fstream.close();
                if(br!=null) br.close();
            }catch(Exception e){
                LOGGER.log(Level.INFO, "Exception while Closing PW file  :::::: {0}", e);
            	e.printStackTrace();
        	}
        }
    }
    
    /**
     * Reads dspjrnSV.txt. Fields 0 to 4 come from columns 3, 2, 4, 6 and 0, field 5 joins columns
     * 9 to 12, field 6 is column 1, and fields 7 to 10 are columns 9 to 12. processJournal takes
     * SYSTEMVALUE from field 8, NEWVALUE from 9 and OLDVALUE from 10.
     */
    private void JournalSV(){
        try{
	    	int l = 0;
	    	String[] logs = new String[50000];
            String path = dataDir + hostId + "dspjrnSV.txt";    
            fstream = SecurityFileUtil.getFileInputStream(path, SecurityConstants.WHITELISTED_PATHS);
            br = new BufferedReader(new InputStreamReader(fstream));
            String data = null;
            while ((data = br.readLine()) != null){
                logs[l] = data.trim();
                l++;
            }
            for (int i=0;i<l;i++){
                String[] jlogs = logs[i].split("~~");
                logjrndata.append(jlogs[3]+delim);
                logjrndata.append(jlogs[2]+delim);
                logjrndata.append(jlogs[4]+delim);    
                logjrndata.append(jlogs[6]+delim);
                logjrndata.append(jlogs[0]+delim);
                String msg = jlogs[9]+split+jlogs[10]+split+jlogs[11]+split+jlogs[12]+delim;
                logjrndata.append(msg);
                logjrndata.append(jlogs[1]+delim); 
                logjrndata.append(jlogs[9]+delim);
                logjrndata.append(jlogs[10]+delim);
                logjrndata.append(jlogs[11]+delim);
                logjrndata.append(jlogs[12]+delim);
                logjrndata.append("\n");
            }
        }catch (FileNotFoundException e){
            LOGGER.log(Level.INFO, "Journal SV File not found::::::: {0}");
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while appending journal logs SV AS400 :::::: {0}", e);
            e.printStackTrace();
        }finally{
            try{
                if(fstream!=null) fstream.close();
                if(br!=null) br.close();
            }catch(Exception e){
                LOGGER.log(Level.INFO, "Exception while Closing SV file  :::::: {0}", e);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes the whole buffer as UTF-8 to dspjrn.txt, the file parseLogs reads next. It runs once
     * after all eight Journal methods, even when the buffer is empty.
     */
    private void WriteFile(){
    	try{
    		LOGGER.log(Level.INFO, " writing dspjrn.txt :::::::");
            jrn = SecurityFileUtil.getFileOutputStream(dataDir + hostId + "dspjrn.txt", SecurityConstants.WHITELISTED_PATHS);
            OutputStreamWriter as400Writer = new OutputStreamWriter(jrn, "UTF8");
            PrintWriter as400jrn = new PrintWriter(as400Writer, false);
            as400jrn.print(logjrndata.toString());
            as400Writer.flush(); as400Writer.close();as400jrn.close();jrn.close();    
    	}catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while writing dspjrn.txt ::::::: {0}", e);
            e.printStackTrace();
        }finally{
            try{
                if(jrn!=null) jrn.close();
            }catch(Exception e){
                LOGGER.log(Level.INFO, "Exception while closing dspjrn.txt ::::::: {0}", e);
                e.printStackTrace();
            }
        }    	
    }
    
    /**
     * Replacing the buffer keeps the next run on this instance from writing this run's journal
     * lines again.
     */
    private void ClearBuff(){
      logjrndata = new StringBuffer();
    }
    
    /**
     * Deletes dspjrn<type>.txt for every code in logtypes. dspjrn.txt itself stays for parseLogs
     * to read.
     */
    private void deletejrnTempFiles(){
        try{
        	for(int i=0; i<logtypes.length; i++){
        		SecurityFileUtil.deleteIfExists(dataDir + hostId + "dspjrn" + logtypes[i] + ".txt", SecurityConstants.WHITELISTED_PATHS);
        	}
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Exception while deleting temp files ::::::: {0}", e);               
            e.printStackTrace();
        }
    }
    
    /**
     * Returns false at the first element containing anything other than ASCII letters, digits or
     * underscore, after logging it; an empty string passes. Each element is cast to CharSequence,
     * so the list must hold strings.
     */
    private boolean malformedDataCheck(ArrayList value) {
		Iterator iterator = value.iterator();
		while (iterator.hasNext()) {
			Object data = iterator.next();
			Matcher matcher = MALFORMED_PATTERN.matcher((CharSequence) data);
			if (matcher.find()) {
				LOGGER.info("Malformed Data Found:"+data+" :Brms and Journal collection Failed");
				return false;
			}
		}
		return true;
	}
}
