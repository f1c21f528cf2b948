/*
 * Defines a fixed set of named log formats, each tagged with a LogFormatType, and resolves them to
 * and from database format IDs. Every constructed instance registers itself in a shared static
 * set, which getCriteriaForLogFormatType later walks to build query criteria by type. IDs are
 * never held in the objects: getFormatID looks each name up in a cache and, on a miss, asks
 * LogFormatHandler and caches the answer. Name and ID lookups that match no constant fall through
 * to a query for user-defined formats in Parser_LogFormats, which produces new SYSLOGS-typed
 * instances.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts like an extensible enum: the constants are fixed, but user-defined formats can be created
 * at runtime. Identity for equals and hashCode is the format name alone.
 */
public class LogFormats {

	/**
	 * Must stay declared above every constant: static initializers run in source order, and each
	 * constructor adds to this set, so moving it lower would leave it null when the first constant
	 * is built. Duplicate names collapse into one entry because equality is by name.
	 */
	private static final Set<LogFormats> LOG_FORMATS = new HashSet<>();

	public static final LogFormats WINDOWS = new LogFormats("Windows", LogFormatType.WINDOWS);
	public static final LogFormats FIM = new LogFormats("FIM", LogFormatType.OTHERLOGS);
	public static final LogFormats UNIX = new LogFormats("Unix", LogFormatType.SYSLOGS);
	public static final LogFormats CISCO = new LogFormats("Cisco Device", LogFormatType.SYSLOGS);
	public static final LogFormats SONICWALL = new LogFormats("SonicWall Device", LogFormatType.SYSLOGS);
	public static final LogFormats JUNIPER = new LogFormats("Juniper Device", LogFormatType.SYSLOGS);
	public static final LogFormats PALOALTO = new LogFormats("PaloAlto Device", LogFormatType.SYSLOGS);
	public static final LogFormats FORTINET = new LogFormats("Fortinet Device", LogFormatType.SYSLOGS);
	public static final LogFormats CHECKPOINT = new LogFormats("CheckPoint Device", LogFormatType.SYSLOGS);
	public static final LogFormats NETSCREEN = new LogFormats("NetScreen Device", LogFormatType.SYSLOGS);
	public static final LogFormats WATCHGUARD = new LogFormats("WatchGuard Device", LogFormatType.SYSLOGS);
	public static final LogFormats SOPHOS = new LogFormats("Sophos Device", LogFormatType.SYSLOGS);
	public static final LogFormats BARRACUDA = new LogFormats("Barracuda Device", LogFormatType.SYSLOGS);
	public static final LogFormats HUAWEI = new LogFormats("Huawei Device", LogFormatType.SYSLOGS);
	public static final LogFormats MERAKI = new LogFormats("Meraki Device", LogFormatType.SYSLOGS);
	public static final LogFormats HP = new LogFormats("HP Device", LogFormatType.SYSLOGS);
	public static final LogFormats ARISTA = new LogFormats("Arista Device", LogFormatType.SYSLOGS);
	public static final LogFormats F5 = new LogFormats("F5 Device", LogFormatType.SYSLOGS);
	public static final LogFormats STORMSHIELD = new LogFormats("Stormshield Device", LogFormatType.SYSLOGS);
	public static final LogFormats DELL = new LogFormats("Dell Device", LogFormatType.SYSLOGS);
	public static final LogFormats FORCEPOINT = new LogFormats("ForcePoint Device", LogFormatType.SYSLOGS);
	public static final LogFormats TOPSEC = new LogFormats("Topsec Device", LogFormatType.SYSLOGS);
	public static final LogFormats SANGFOR = new LogFormats("Sangfor Device", LogFormatType.SYSLOGS);
	public static final LogFormats PFSENSE = new LogFormats("pfSense Device", LogFormatType.SYSLOGS);
	public static final LogFormats FIREPOWER = new LogFormats("FirePower Device", LogFormatType.SYSLOGS);
	public static final LogFormats H3C = new LogFormats("H3C Device", LogFormatType.SYSLOGS);
	/**
	 * The constant name and the stored name differ here, so lookups must use "Hypervisor". The
	 * same holds for several others below, such as PRINTER with "PrintServer" and MYSQL with
	 * "mysql_logs".
	 */
	public static final LogFormats ESXI = new LogFormats("Hypervisor", LogFormatType.OTHERLOGS);
	public static final LogFormats SYSLOG = new LogFormats("Syslog Device", LogFormatType.SYSLOGS);
	public static final LogFormats VCENTER = new LogFormats("VCenter", LogFormatType.OTHERLOGS);
	public static final LogFormats AS400 = new LogFormats("IBM AS/400", LogFormatType.OTHERLOGS);
	public static final LogFormats ORACLE = new LogFormats("Oracle", LogFormatType.OTHERLOGS);
	public static final LogFormats MSSQL = new LogFormats("MSSQL", LogFormatType.OTHERLOGS);
	public static final LogFormats TERMINAL = new LogFormats("Terminal", LogFormatType.OTHERLOGS);
	public static final LogFormats IISCONFIGURATION = new LogFormats("iis_w3cweb", LogFormatType.OTHERLOGS);
	public static final LogFormats PRINTER = new LogFormats("PrintServer", LogFormatType.OTHERLOGS);
	/**
	 * No constant below is typed LogFormatType.UNKNOWN; this one is OTHERLOGS.
	 */
	public static final LogFormats UNKNOWN = new LogFormats("Unknown", LogFormatType.OTHERLOGS);
	public static final LogFormats PMP = new LogFormats("PMP", LogFormatType.SYSLOGS);
	public static final LogFormats OPM = new LogFormats("OPM", LogFormatType.OTHERLOGS);
	public static final LogFormats SYSLOGAPP = new LogFormats("SyslogApp", LogFormatType.SYSLOGS);
	public static final LogFormats ADAP = new LogFormats("ADAP", LogFormatType.OTHERLOGS);
	public static final LogFormats MYSQL = new LogFormats("mysql_logs", LogFormatType.OTHERLOGS);
	public static final LogFormats SYSMON = new LogFormats("Sysmon", LogFormatType.OTHERLOGS);
	public static final LogFormats AWS_CLOUD_TRAIL = new LogFormats("aws cloudtrail", LogFormatType.OTHERLOGS);
	public static final LogFormats AWS_S3 = new LogFormats("aws s3", LogFormatType.OTHERLOGS);
	public static final LogFormats AWS_ELB = new LogFormats("aws elb", LogFormatType.OTHERLOGS);
	public static final LogFormats AWS_ALB = new LogFormats("aws alb", LogFormatType.OTHERLOGS);
	public static final LogFormats AWS_NLB = new LogFormats("aws nlb", LogFormatType.OTHERLOGS);
	public static final LogFormats M365_AUDIT = new LogFormats("m365 audit", LogFormatType.OTHERLOGS);
	public static final LogFormats M365_AAD = new LogFormats("azure_active_directory", LogFormatType.OTHERLOGS);
	public static final LogFormats M365_EXCHANGE = new LogFormats("exchange_online", LogFormatType.OTHERLOGS);
	public static final LogFormats M365_SHAREPOINT = new LogFormats("sharepoint_online", LogFormatType.OTHERLOGS);
	public static final LogFormats M365_GENERAL = new LogFormats("m365_general", LogFormatType.OTHERLOGS);
	public static final LogFormats ADSSP = new LogFormats("ADSSP", LogFormatType.OTHERLOGS);
	public static final LogFormats ADMP = new LogFormats("ADMP", LogFormatType.OTHERLOGS);
	public static final LogFormats UEM = new LogFormats("UEM", LogFormatType.SYSLOGS);
	public static final LogFormats ERP = new LogFormats("ERP", LogFormatType.OTHERLOGS);
	public static final LogFormats SNMP = new LogFormats("SNMP Trap", LogFormatType.OTHERLOGS);
	public static final LogFormats IIS_FTP = new LogFormats("iis_w3cftp", LogFormatType.OTHERLOGS);
	public static final LogFormats SAP_ERP_AUDIT = new LogFormats("sap_erp_audit_logs", LogFormatType.OTHERLOGS);
	public static final LogFormats APACHE = new LogFormats("apache_logs", LogFormatType.OTHERLOGS);
	public static final LogFormats DHCP_WINDOWS = new LogFormats("dhcp_windows", LogFormatType.OTHERLOGS);
	public static final LogFormats DB2 = new LogFormats("db2_logs", LogFormatType.OTHERLOGS);
	public static final LogFormats DHCP_LINUX = new LogFormats("dhcp_linux", LogFormatType.OTHERLOGS);
	public static final LogFormats POSTGRESQL = new LogFormats("pgsql_logs", LogFormatType.OTHERLOGS);
	public static final LogFormats FIREEYE = new LogFormats("FireEye", LogFormatType.OTHERLOGS);
	public static final LogFormats SYMANTEC = new LogFormats("Symantec", LogFormatType.OTHERLOGS);
	public static final LogFormats SYMANTEC_DLP = new LogFormats("SYMANTEC_DLP", LogFormatType.OTHERLOGS);
	public static final LogFormats MALWAREBYTES = new LogFormats("Malwarebytes", LogFormatType.OTHERLOGS);
	public static final LogFormats CEF_FORMAT = new LogFormats("CEF Format", LogFormatType.OTHERLOGS);
	public static final LogFormats MCAFEE = new LogFormats("McAfee", LogFormatType.OTHERLOGS);
	public static final LogFormats THREAT_ANALYTICS = new LogFormats("Threat Analytics", LogFormatType.OTHERLOGS);
	public static final LogFormats TREND_MICRO = new LogFormats("Trend Micro", LogFormatType.OTHERLOGS);
	public static final LogFormats SALESFORCE_EVENT_LOG = new LogFormats("sf_eventlog", LogFormatType.OTHERLOGS);
	public static final LogFormats SALESFORCE_SAT_LOG = new LogFormats("sf_satlog", LogFormatType.OTHERLOGS);
	public static final LogFormats DARKWEB = new LogFormats("DARKWEB", LogFormatType.OTHERLOGS);
	public static final LogFormats UEM_CLOUD = new LogFormats("UEM_CLOUD", LogFormatType.OTHERLOGS);
	/**
	 * Enums to differentiate between the types of logs.
	 * */
	public enum LogFormatType{
		/**
		 * Each typeID is the number returned by getTypeID. UNKNOWN is 0 and is not used by any
		 * constant in this class.
		 */
		WINDOWS(1),
		SYSLOGS(2),
		OTHERLOGS(3),
		UNKNOWN(0);

		private int typeID;

		LogFormatType(int typeID){
			this.typeID = typeID;
		}

		public int getTypeID() {
			return typeID;
		}
	}
	/**
	 * Plain literals rather than getFormatName calls, so they must be kept equal to the names of
	 * the AWS and Salesforce constants by hand. Arrays.asList gives a fixed-size list, so add and
	 * remove throw.
	 */
	public static final List<String> CLOUD_LOG_TYPES = Arrays.asList("aws cloudtrail", "aws s3", "aws elb", "aws alb", "aws nlb", "sf_eventlog", "sf_satlog");
	/**
	 * This works only because DARKWEB is declared, and so initialized, before this line. A
	 * constant moved below it would be null here.
	 */
	public static final List<String> THREAT_LOG_TYPES = Arrays.asList(DARKWEB.getFormatName());
	/**
	 * Public arrays can be changed in place by any caller, and such a change is seen everywhere.
	 */
	public static final String[] CLOUD_ACCOUNT_TYPES = {AWS_CLOUD_TRAIL.getFormatName(), SALESFORCE_EVENT_LOG.getFormatName()};
	public static final String[] FILE_STORAGE_TYPES = {AWS_S3.getFormatName()};

	/**
	 * The logger is initialized after the constants, so it is still null while they are being
	 * constructed.
	 */
	private static final Logger LOGGER = Logger.getLogger(LogFormats.class.getName());

	private String formatName = null;
	private LogFormatType formatType = null;

	/**
	 * Public, so any caller can create and register a new format. An instance whose name matches
	 * an existing one is not added again to the set. A null name is stored, but equals would then
	 * throw.
	 */
	public LogFormats(String name, LogFormatType type){
		this.formatName = name;
		this.formatType = type;
		LOG_FORMATS.add(this);
	}
	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(o == null || getClass() != o.getClass()) {
			return false;
		}
		LogFormats that = (LogFormats) o;
		// Only the name is compared. Two instances with the same name but different types count as
		// equal, so the first one registered stays in LOG_FORMATS.
		return formatName.equals(that.formatName);
	}
	@Override
	public int hashCode() {
		return Objects.hash(formatName);
	}
	/**
	 * A cache hit avoids calling LogFormatHandler. On a miss, the handler's result is stored under
	 * the same name in "LOGFORMATSCACHE", so the next call for that name is served from the cache.
	 * Every instance with an equal name shares one cache entry.
	 */
	public Long getFormatID(){
		Long formatId = ITSFFormatUtil.collectFromCache(this.formatName, "LOGFORMATSCACHE");
		if(formatId == null) {
			formatId = LogFormatHandler.getFormatID(this.formatName);
			ITSFFormatUtil.addToCache(this.formatName, formatId, "LOGFORMATSCACHE");
		}
		return formatId;
	}
	public String getFormatName(){
		return this.formatName;
	}
	public LogFormatType getFormatType(){
		return this.formatType;
	}
	/**
	 * This is used to get the LogFormats object for the given format name
	 * @param formatName for which the object is needed
	 * @return  LogFormat object associated with the format name given as parameter
	 * */
	public static LogFormats getFormat(String formatName){
		// A null formatName throws NullPointerException here, because a switch on a String
		// dereferences it. Matching is exact and case-sensitive.
		switch (formatName){
			// Several cases add aliases that are not stored names, such as this one,
			// "mssqlauditlogs", "Printer" and "Application". Each maps to the constant it returns.
			case "Windows":
			case "Extended Application Windows":
				return WINDOWS;
			case "Unix":
				return UNIX;
			case "Cisco Device":
				return CISCO;
			case "IBM AS/400":
				return AS400;
			case "Hypervisor":
				return ESXI;
			case "Fortinet Device":
				return FORTINET;
			case "PaloAlto Device":
				return PALOALTO;
			case "Juniper Device":
				return JUNIPER;
			case "SonicWall Device":
				return SONICWALL;
			case "Arista Device":
				return ARISTA;
			case "F5 Device":
				return F5;
			case "HP Device":
				return HP;
			case "Huawei Device":
				return HUAWEI;
			case "Meraki Device":
				return MERAKI;
			case "Barracuda Device":
				return BARRACUDA;
			case "WatchGuard Device":
				return WATCHGUARD;
			case "Sophos Device":
				return SOPHOS;
			case "NetScreen Device":
				return NETSCREEN;
			case "pfSense Device":
				return PFSENSE;
			case "FirePower Device":
				return FIREPOWER;
			case "H3C Device":
				return H3C;
			case "Stormshield Device":
				return STORMSHIELD;
			case "Dell Device":
				return DELL;
			case "ForcePoint Device":
				return FORCEPOINT;
			case "Topsec Device":
				return TOPSEC;
			case "Sangfor Device":
				return SANGFOR;
			case "CheckPoint Device":
				return CHECKPOINT;
			case "FIM":
				return FIM;
			case "VCenter":
				return VCENTER;
			case "mssqlauditlogs":
			case "MSSQL":
				return MSSQL;
			case "Oracle":
				return ORACLE;
			case "Terminal":
				return TERMINAL;
			case "iis_w3cweb":
				return IISCONFIGURATION;
			case "iis_w3cftp":
				return IIS_FTP;
			case "Printer":
			case "PrintServer":
				return PRINTER;
			case "Sysmon":
				return SYSMON;
			case "SNMP Trap":
				return SNMP;
			case "PMP":
				return PMP;
			case "OPM":
				return OPM;
			case "ADAP":
				return ADAP;
			case "ADSSP":
				return ADSSP;
			case "ADMP":
				return ADMP;
			case "UEM":
				return UEM;
			case "UEM_CLOUD":
				return UEM_CLOUD;
			case "ERP":
				return ERP;
			case "SyslogApp":
				return SYSLOGAPP;
			case "mysql_logs":
				return MYSQL;
			case "Unknown":
			case "Application":
				return UNKNOWN;
			case "aws cloudtrail":
				return AWS_CLOUD_TRAIL;
			case "aws s3":
				return AWS_S3;
			case "aws elb":
				return AWS_ELB;
			case "aws alb":
				return AWS_ALB;
			case "aws nlb":
				return AWS_NLB;
			case "m365 audit":
				return M365_AUDIT;
			case "azure_active_directory":
				return M365_AAD;
			case "exchange_online":
				return M365_EXCHANGE;
			case "sharepoint_online":
				return M365_SHAREPOINT;
			case "m365_general":
				return M365_GENERAL;
			case "FireEye":
				return FIREEYE;
			case "Symantec":
				return SYMANTEC;
			case "SYMANTEC_DLP":
				return SYMANTEC_DLP;
			case "Malwarebytes":
				return MALWAREBYTES;
			case "CEF Format":
				return CEF_FORMAT;
			case "McAfee":
				return MCAFEE;
			case "Threat Analytics":
				return THREAT_ANALYTICS;
			case "Trend Micro":
				return TREND_MICRO;
			case "sap_erp_audit_logs":
				return SAP_ERP_AUDIT;
			case "apache_logs":
				return APACHE;
			case "dhcp_windows":
				return DHCP_WINDOWS;
			case "dhcp_linux":
				return DHCP_LINUX;
			case "db2_logs":
				return DB2;
			case "pgsql_logs":
				return POSTGRESQL;
			case "sf_eventlog":
				return SALESFORCE_EVENT_LOG;
			case "sf_satlog":
				return SALESFORCE_SAT_LOG;
			case "DARKWEB":
				return DARKWEB;
			// Reached by any name without a case, including "Syslog Device", which is SYSLOG's own
			// name. It first looks for a user-defined format with that exact name.
			default:
				LogFormats logFormats = null;
				try{
					// A database failure is logged and swallowed, so the method still returns a
					// value, SYSLOG, instead of throwing.
					logFormats = getFormatIfCustom("FORMAT_NAME", formatName);
				}catch (Exception e){
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}

				if (logFormats != null) {
					return logFormats;
				}
				// Unrecognised names, for example "MyCustomApp" with no user-defined row, resolve
				// to SYSLOG rather than null. The Long overload instead returns null when it finds
				// nothing.
				return SYSLOG;
		}
	}
	/**
	 * Used to get the LogFormats Object for the given formatId
	 * @param formatId id of the log format
	 * @return LogFormat object for the given formatId
	 * */
	public static LogFormats getFormat(Long formatId){

		// Stays null if the reflective scan or the custom lookup throws, or if neither finds a
		// match.
		LogFormats logFormats = null;

		try {
			// Using reflection to iterate over all LogFormat fields
			Field[] fields = LogFormats.class.getDeclaredFields();
			// Class.getDeclaredFields returns fields in no specified order. If two constants
			// resolved to the same ID, which one is returned is not fixed.
			for (Field field : fields) {
				// The type check keeps only the format constants. LOG_FORMATS, the lists, arrays,
				// LOGGER and the instance fields have other types and are skipped.
				if (field.getType() == LogFormats.class) {
					// The null receiver works because every LogFormats-typed field here is static.
					LogFormats logFormat = (LogFormats) field.get(null);
					// getFormatID is called twice. The first call may reach LogFormatHandler and
					// fill the cache, so the second is served from the cache. A scan can therefore
					// trigger one handler lookup for each constant not yet cached.
					if (logFormat.getFormatID() != null && logFormat.getFormatID().equals(formatId)) {
						return logFormat;
					}
				}
			}

			// Runs only after no constant matched. It returns a new SYSLOGS-typed instance for a
			// user-defined ID, or null.
			logFormats =  getFormatIfCustom("FORMAT_ID", formatId);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		return logFormats;
	}
	/**
	 * Used to get all the Extended Application type of logs.
	 * <p></p>
	 * These are the logs which doesn't come in normal way log in or log out etc., Which need special format like Printer, etc.,
	 * @return String array that contains the formats that comes under extended application.
	 * */
	public static String[] getInternalApplication(){
		// Holds the same six formats that isExtendedApplication tests. A format added to one must
		// be added to the other to keep them in step.
		return new String[]{MSSQL.formatName, PRINTER.formatName, TERMINAL.formatName, ORACLE.formatName, IISCONFIGURATION.formatName, SYSMON.formatName};
	}
	/**
	 * Used to check whether the user selected app is a syslog app or not.
	 * @return true if the app is syslog app and false if it is not
	 * */
	public static boolean isApplicationSyslog(LogFormats format){
		// Equality is by name, so any instance named like one of these nine, such as one built by
		// getFormatIfCustom, also matches. A null format gives false.
		return ADAP.equals(format) || OPM.equals(format) || PMP.equals(format) || SYSLOGAPP.equals(format) || ADSSP.equals(format) || ADMP.equals(format) || UEM.equals(format) || ERP.equals(format) || SNMP.equals(format);
	}
	/**
	 * Used to check whether the current LogFormat is extended application(MSSQL, ORACLE)
	 * @return true if this is extended application else false
	 * */
	public boolean isExtendedApplication(){
		// The receiver is passed as the argument to each constant's equals, so an instance created
		// elsewhere with a matching name also counts.
		return MSSQL.equals(this) || PRINTER.equals(this) || TERMINAL.equals(this) || ORACLE.equals(this) || IISCONFIGURATION.equals(this) || SYSMON.equals(this);
	}
	/**
	 * Used to check whether the current LogFormat is extended applications that are syslog applications
	 * @return true if this is extended application syslog else false
	 * */
	public boolean isExtendedSyslogApplication(){
		// This set is wider than isApplicationSyslog: it adds ORACLE and the security vendor
		// formats on top of the same nine application formats.
		return ORACLE.equals(this) || PMP.equals(this) || OPM.equals(this) || SYSLOGAPP.equals(this) || ADAP.equals(this) || ADSSP.equals(this) || ADMP.equals(this) || UEM.equals(this) || ERP.equals(this) || SNMP.equals(this)
				|| FIREEYE.equals(this)
				|| SYMANTEC.equals(this)
				|| SYMANTEC_DLP.equals(this)
				|| MALWAREBYTES.equals(this)
				|| CEF_FORMAT.equals(this)
				|| MCAFEE.equals(this)
				|| TREND_MICRO.equals(this);
	}
	
	/**
	 * Returns a new fixed-size list of two names on each call.
	 */
	public static List<String> getDataEnrichmentApplications() {
		return Arrays.asList(UEM.getFormatName(), UEM_CLOUD.getFormatName());
	}
	/**
	 * This is used to get the Criteria for the selecting the LogFormats of type SYSLOG.
	 * @return 	Criteria to select LogFormats of type Syslog
	 * */
	public static Criteria getSyslogCriteria(){
		// The criteria are built from a fixed list of 23 device formats, not from formatType. This
		// differs from getCriteriaForLogFormatType(SYSLOGS), which also picks up PMP, UEM,
		// SyslogApp and any registered user-defined format. Each getFormatID call may reach
		// LogFormatHandler on a cache miss.
		Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), SYSLOG.getFormatID(), 0);
		// Criteria.or returns the combined criterion, so the result must be reassigned. Otherwise
		// the added format would be lost.
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), UNIX.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), CISCO.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), BARRACUDA.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), FORTINET.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), SONICWALL.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), NETSCREEN.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), CHECKPOINT.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), WATCHGUARD.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), MERAKI.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), HP.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), ARISTA.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), F5.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), HUAWEI.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), JUNIPER.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), PALOALTO.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), SOPHOS.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), H3C.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), FIREPOWER.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), PFSENSE.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), STORMSHIELD.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), DELL.getFormatID(), 0));
		criteria = criteria.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), FORCEPOINT.getFormatID(), 0));
		// Any row whose FORMAT_ID equals one of the listed format IDs is matched.
		return criteria;
	}

	/**
	 * This is used to get the LogFormats Object if the format is custom created one
	 *
	 * @param columnName  The name of column either format name or format id
	 * @param formatValue The value of the column that is format id or format name
	 * @return LogFormats object if it is available for the given format id or format name
	 */
	private static LogFormats getFormatIfCustom(String columnName, Object formatValue) throws Exception {
		// columnName decides how formatValue is read: "FORMAT_NAME" pairs with a String and
		// "FORMAT_ID" with a Long, as the two getFormat overloads pass them.
		Criteria criteria = new Criteria(Column.getColumn("Parser_LogFormats", columnName), formatValue, 0);
		// Restricting the query to USER_DEFINED rows means built-in formats stored in the same
		// table are never returned from here.
		criteria = criteria.and(new Criteria(Column.getColumn("Parser_LogFormats", "USER_DEFINED"), true, 0));
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Parser_LogFormats"));
		// All columns are selected, but only FORMAT_NAME is read below.
		selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "*"));
		selectQuery.setCriteria(criteria);
		// Exceptions from the persistence layer are not caught here. Both callers catch and log
		// them.
		DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
		if (!dataObject.isEmpty()) {
			// If several rows match, only the row getRow returns is used.
			Row row = dataObject.getRow("Parser_LogFormats");
			String formatName = (String) row.get("FORMAT_NAME");
			// Every custom format is given the SYSLOGS type, whatever kind of log it holds. The
			// constructor also registers it in LOG_FORMATS, so it then takes part in
			// getCriteriaForLogFormatType(SYSLOGS). Repeated lookups of the same name do not grow
			// the set.
			return new LogFormats(formatName, LogFormatType.SYSLOGS);
		}
		// No user-defined row matched, so each getFormat overload falls back in its own way.
		return null;
	}
	
	/*
	 * Returns the criteria of all Defined formats for the provided log format type.
	 * */
	public static Criteria getCriteriaForLogFormatType(LogFormatType formatType) {

		// Returns null when no registered format has the requested type. That is the case for
		// LogFormatType.UNKNOWN, which no constant or custom format uses, so callers must handle
		// null.
		Criteria crit = null;

		// HashSet iteration order is unspecified, so the order of the OR terms can vary between
		// runs, but the set of IDs matched does not. The result also depends on which custom
		// formats have been registered so far.
		for(LogFormats logFormat : LOG_FORMATS) {

			if(logFormat.formatType == formatType) {
					// The first match seeds the criterion, because there is nothing yet to or
					// with. For WINDOWS, only the WINDOWS constant qualifies, so the result is
					// that single equality criterion.
					if(crit == null) {
						crit = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), logFormat.getFormatID(), 0);
					}
					else {
						crit = crit.or(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), logFormat.getFormatID(), 0));
					}
				}
		}
		// For SYSLOGS this covers every device constant plus PMP, SyslogApp and UEM, one OR term
		// for each.
		return crit;
	}
}
