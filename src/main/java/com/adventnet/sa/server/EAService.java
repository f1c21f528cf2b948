/*
 * Runs the lifecycle of the log analyzer server as a framework service: create() does memory
 * housekeeping, start() runs a long ordered startup sequence, and stop() tears the running pieces
 * down again. start() reloads license state, loads archive settings, decides from enterprise.txt
 * whether this is an admin server, runs one-time cold-start work while the ColdStart configuration
 * is 0, and runs upgrade migration work while a regenerateSQL row exists. Admin servers return
 * early after archive, SSH and sync setup; other servers go on to configure indexing, open the
 * three syslog listeners, start log collection and schedule the hourly tasks. Most state passes
 * between steps through System properties and rows of the SystemConfigurations table, plus a few
 * static fields such as the listeners, the premium flag and the SSH process.
 */
package com.adventnet.sa.server;

import EDU.oswego.cs.dl.util.concurrent.ClockDaemon;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.archive.TableArchiverUtil;
import com.adventnet.db.util.CreateSchema;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.ExportCleanup;
import com.adventnet.la.LuceneUtil;
import com.adventnet.la.RawTableModel;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.tray.ProductStarter;
import com.adventnet.la.tray.ProductTrayIcon;
import com.adventnet.la.tray.StartupUtil;
import com.adventnet.la.util.ELAPortCheckerUtil;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.api.MigrateIndex;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sa.server.agent.AgentUtil;
import com.adventnet.sa.server.agent.DataQueueHandler;
import com.adventnet.sa.server.audit.ELAAuditImpl;
import com.adventnet.sa.server.audit.ELAAuditMessageSubscriber;
import com.adventnet.sa.server.fieldgen.LogFormatHandlerImpl;
import com.adventnet.sa.server.imp.AbstractEncryptionHandler;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.lc.RecordStore;
import com.adventnet.sa.server.lc.SyslogServer;
import com.adventnet.sa.server.logcollector.LogCollectorProcess;
import com.adventnet.sa.server.logcollector.LogCollectorStatus;
import com.adventnet.sa.server.logcollector.ZipLogCollectorLogAfterQuit;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBDiagnostics;
import com.adventnet.sa.server.util.HostDBHandler;
import com.adventnet.sa.server.util.RegistryUtil;
import com.google.common.collect.ImmutableMap;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ela.server.adsreports.handler.ADSReportMigrationHandler;
import com.calvodex.ela.server.adsreports.handler.ReportsPermissionHandler;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.archive.config.ArchiveConfigurationManager;
import com.calvodex.ela.server.archive.config.CentralizedArchiveSSHConfiguration;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.load.ArchiveLoadManager;
import com.calvodex.ela.server.archive.scheduler.ArchiveScheduler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.data.conversion.util.TransformerUtil;
import com.calvodex.ela.server.common.discovery.DiscoveryHandler;
import com.calvodex.ela.server.common.io.file.ELAFileHandler;
import com.calvodex.ela.server.common.license.LicenseComponents;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.common.logforwarder.ForwarderProfileHandler;
import com.calvodex.ela.server.common.logforwarder.LogForwarderFilter;
import com.calvodex.ela.server.common.push.PushSocket;
import com.calvodex.ela.server.common.schedule.monitor.DiskSpaceMonitor;
import com.calvodex.ela.server.compliance.LocaleBasedComplianceHandler;
import com.calvodex.ela.server.correlation.config.CorrelationRuleHandler;
import com.calvodex.ela.server.correlation.session.ActivityHandler;
import com.calvodex.ela.server.customparser.MitreToggle;
import com.calvodex.ela.server.dataenrichment.uem.util.UEMInitUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.distributed.ManagedServerSyncStateReset;
import com.calvodex.ela.server.distributed.SyncScheduler;
import com.calvodex.ela.server.distributed.device.Log360DeviceManagementUtil;
import com.calvodex.ela.server.enterprise.startup.StartUPUtil;
import com.calvodex.ela.server.ha.HACheck;
import com.calvodex.ela.server.importlog.ImportScheduler;
import com.calvodex.ela.server.logcollection.logcollector.LCServerStartupTasks;
import com.calvodex.ela.server.logcollection.logcollector.schedule.LogCollectionFailureAlert;
import com.calvodex.ela.server.logsource.datasource.config.CTLogStoreHandler;
import com.calvodex.ela.server.logsource.datasource.config.CloudSourceLicenseHandler;
import com.calvodex.ela.server.logsource.device.discovery.InitialDeviceConfiguration;
import com.calvodex.ela.server.migration.OEMRebrandHandler;
import com.calvodex.ela.server.migration.manager.DataMigrationManager;
import com.calvodex.ela.server.ns.syslog.TLSSyslogPortUtils;
import com.calvodex.ela.server.performance.PerformanceUtil;
import com.calvodex.ela.server.performance.audit.PerformanceAudit;
import com.calvodex.ela.server.performance.jvm.MemDumpCleaner;
import com.calvodex.ela.server.performance.memory.MemoryUtil;
import com.calvodex.ela.server.security.encryption.ELAEncryptionAPI;
import com.calvodex.ela.server.security.encryption.ScharKeyHandler;
import com.calvodex.ela.server.settings.client.ProductConfigurationManager;
import com.calvodex.ela.server.settings.client.ProductNotificationManager;
import com.calvodex.ela.server.settings.systemdiagnostics.SystemDiagnosticsHandler;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.composite.ELALFStoreScheduler;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor.FlowRateDataHandler;
import com.calvodex.ela.server.settings.vcenter.VCenterTaskScheduler;
import com.calvodex.ela.server.settings.vulnerability.VulnerabilityInput;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.config.ThreatManagementConfigHandler;
import com.calvodex.ela.server.threat.util.ThreatInitUtil;
import com.calvodex.ela.server.threat.util.ThreatManagementUtil;
import com.calvodex.ela.server.ueba.UEBALogForwarderHandler;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.lcfilter.util.LogFilterUtils;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.me.tools.zcutil.METrack;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.log360.agent.service.AgentService;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Framework service for the server; getInstance() builds one shared instance on first use, but the
 * lifecycle methods work on whichever instance the framework created, and most cross-method state
 * is static or in System properties.
 */
public class EAService implements Service{

	private static final Logger LOGGER = Logger.getLogger(EAService.class.getName());
	/**
	 * Created by startListener() as TCP or UDP servers and stopped and joined by stopListener();
	 * null until start() reaches the listener step, which admin servers never do.
	 */
	static SyslogServer sysListener=null;
	static SyslogServer eventListener=null;
	static SyslogServer oracleListener=null;
	/**
	 * Never assigned in this class, so stopListener() checks it for null before stopping and
	 * joining it.
	 */
	static SyslogServer evtSubsListener=null;
	/**
	 * Holder for the instance returned by getInstance(); it is created lazily on the first call.
	 */
	private static EAService elLic = null;
	/**
	 * Created near the end of start() on non-admin servers; stop() calls stopCleanUp() on it only
	 * on that same path, because admin servers return from stop() earlier.
	 */
	private ExportCleanup cleanup;
	/**
	 * Starts true and is rewritten by getLicenseDetails() on every resetLicense(); start() reads
	 * it through showPremiumFeatures() to decide whether to delete customized premium report tabs.
	 */
	private static boolean showPremiumFeatures = true;
	
	/**
	 * Runs once when the class loads, before any lifecycle call, so the log collection failure
	 * alert measures from class load time.
	 */
	static 
	{
		LogCollectionFailureAlert.setStartTime();
		setMailProperties();
	}
	
    public static EAService getInstance()
    {
        if(elLic == null)
        {
        	elLic = new EAService();
        }
        
        return elLic;
    }

	public static void setMailProperties()
	{
		java.security.Security.setProperty("jdk.tls.disabledAlgorithms","");
	}
	
	   private boolean isServerShutdown = false;
	   private static boolean diskspaceaction =false;
	/**
	 * Set in regenerateSQLForMigration() from the isConverted key of enterprise.txt, and only when
	 * that key is present.
	 */
	private boolean isConverted = false;
    /**
     * Holds the SSH server process only when startSSHServer() launched it on Windows;
     * stopSSHServer() falls back to the pid file and stop scripts when it is null.
     */
    private static Process sshProcess = null;
    public static Object onceTaskId = null;
    public static Object periodicTaskId = null;
    private Persistence persistence = null;
	/**
	 * One thread shared by the performance audit, threat usage and threat count tasks, so a slow
	 * run of one task delays the other two.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private MigrateIndexThread migrateIndexThread=null;
    
    /**
     * The order matters: the cache is reloaded first so the category read by getLicenseDetails()
     * is current, and getLicenseDetails() sets the isPremium property that changeLiveULP() reads
     * next.
     */
    public void resetLicense(){
    	LOGGER.info("Reloading license cache");
    	LicenseHandler.getInstance().reLoadLicenseCache();
    	getLicenseDetails();
    	changeLiveULP();
    	serverReportsCheck();
    	ThreatInitUtil.updateLicenseID(LicenseHandler.getInstance().getLicenseID());
    }
    
    /**
     * Defaults to true, so when the license lookup throws, the server reports section is still
     * shown; the result is stored as the string "true" or "false" in IS_SERVERREPORTS_SHOW.
     */
    private void serverReportsCheck() {
    	boolean isServerReportsCOnfigured = true;
    	try {
    		isServerReportsCOnfigured = LicenseHandler.getInstance().isADServerReportsEnabled();
    	} catch(Exception exp) {
    		exp.printStackTrace();
    	}
		System.setProperty("IS_SERVERREPORTS_SHOW", ""+isServerReportsCOnfigured );
    }

    /**
     * Exactly two license categories count as non-premium; every other category, including any
     * added later, turns premium features on. The boolean and the isPremium property are always
     * set together.
     */
    private void getLicenseDetails() {
    		
    		LicenseComponents.LicenseCategory licenseCat = LicenseHandler.getInstance().getLicenseCategory();
    		
    		if(licenseCat == LicenseComponents.LicenseCategory.PROFESSIONALNG || licenseCat == LicenseComponents.LicenseCategory.FREEEDITION){
    			showPremiumFeatures = false;
    			System.setProperty("isPremium", "false");
    		}else{
        		showPremiumFeatures = true;
        		System.setProperty("isPremium", "true");
        	}
	}

	/**
	 * Upserts the liveULP row: when isPremium is not "true" (including when it is unset) the
	 * stored value is forced to "false", otherwise the liveULP property is used with "true" as
	 * default. For example, isPremium "true" and no liveULP property stores "true". Errors are
	 * printed and leave the table unchanged.
	 */
	public void changeLiveULP() {
	        try {
	        DataObject doo = DataAccess.get("SystemConfigurations", new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "liveULP", 0));
	        String conf = null;
	        if(("false").equals(System.getProperty("isPremium", "false"))){
	        	 conf = "false";
	        }else{
	        	 conf = System.getProperty("liveULP", "true");
	        }
	        Row newRow = new Row("SystemConfigurations");
		    newRow.set("CONF_NAME", "liveULP");
		    newRow.set("CONF_VALUE", conf);
		    // An empty result means no liveULP row yet, so the row is added; otherwise the
		    // existing row is replaced with the new value.
		    if(doo.isEmpty()) {
		    	doo.addRow(newRow);
		    	DataAccess.add(doo);
		    } else {
		    	doo.updateRow(newRow);
		    	DataAccess.update(doo);
		    }
	    } catch(Exception excpn) {
	    	excpn.printStackTrace();
	    }
    }
    
    /**
     * Fails only for a FREE license whose configured devices plus application devices exceed the
     * license count; for example 4 devices plus 2 applications against 5 licenses returns false.
     * Any exception also returns false. In start() the result is only logged.
     */
    public boolean licenseCheck(){
    	try{
    		LicenseHandler handler=LicenseHandler.getInstance();
   			int noOfLicense = handler.getTotalLicensesForOldCheck();
    		int noOfHosts=(handler.getTotalConfiguredELADevice()+handler.getTotalConfiguredELAApplicationDevice());
    		if(handler.getLicenseType()==LicenseComponents.LicenseType.FREE && noOfHosts > noOfLicense){
    			return false;
    		}
    		return true;
    	}catch(Exception e){
    		
    		e.printStackTrace();
    	}
    	return false;
    }
	/**
	 * Called before start(); it may turn off heap dumps on out-of-memory when too many dumps
	 * already exist, then deletes old memory dumps.
	 */
	public void create(DataObject lics) {
		LOGGER.log(Level.FINER,"event analyzer Service.createService invoked");

        if (MemoryUtil.checkAndDisableHeapDump()) {
            LOGGER.info("Disabled Heap Dump on OOM as dump count is more than max count allowed");
		}
        new MemDumpCleaner().clean();
	}
	public void start() throws Exception {
		LOGGER.log(Level.FINER,"EventLog Analyzer Service.startService Invoked");
		LOGGER.log(Level.INFO, "EAService.start() :: Build Number = " + ServerDetailsBean.getInstance().getProductbuildNumber());
		// The presence of Patch/sum.bat is the trigger on every OS; updateSumScript() then picks
		// the batch or the shell script to move by OS name.
		File newSumScriptFile = new File(System.getProperty("server.home") + File.separator + "Patch" + File.separator + "sum.bat");
		if(newSumScriptFile.exists()){
			updateSumScript();
		}

		PerformanceUtil.init();
		/*to start corr and activity engine before perform runtime Migration*/
		checkAndStartCorrActivityEngine();
		// The tray is considered only when the showtray property is exactly "true". If
		// LAUNCH_TRAY_ICON is false in client_params.conf it is rewritten to true for later
		// starts, but the tray is not shown on this start; if the file cannot be read, showTray
		// stays true and the tray is started.
		if (System.getProperty("com.adventnet.la.showtray")!=null && "true".equals(System.getProperty("com.adventnet.la.showtray"))) {
			boolean showTray = true;
			String confFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "client_params.conf";
			try {
				Properties props = StartupUtil.getProperties(confFileName);
				showTray = Boolean.parseBoolean(props.getProperty("LAUNCH_TRAY_ICON"));
				LOGGER.log(Level.INFO, "LAUNCH_TRAY_ICON = " + showTray);
				if (!showTray) {
					props.setProperty("LAUNCH_TRAY_ICON", "true");
					StartupUtil.storeProperties(props, confFileName);
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Problem in reading client params" + e.getMessage());
			}
			if (showTray) {
				initializeTray();
			}
		}
		
		// Any value of disableDropTableFix, even "false", skips recreating the module schemas.
		if(System.getProperty("disableDropTableFix")==null)
			createTables();

		resetLicense();
		
		// Archive settings are chosen from ServerDetailsBean here, before isAdminServer is
		// computed from enterprise.txt on the next line, so the two decisions come from different
		// sources.
		if(ServerDetailsBean.getInstance().isAdminServer()) {
			ArchiveConfigurationManager.loadCentralizedArchiveConfigurations();
		} else {
			ArchiveConfigurationManager.loadDefaultArchiveConfigurations();
		}
		
		// checkInstallationType() returns false without touching the distributed setup when
		// enterprise.txt is missing; later steps branch on this field.
		isAdminServer = checkInstallationType();
		
		// getColdStartStauts() returns 1 when the row is missing or cannot be read, so the
		// cold-start-only work runs only when the stored value is exactly 0.
		if(!isAdminServer && getColdStartStauts()==0) {
		    LOGGER.info("LocaleBasedReportsChanges is to be called in Cold start");
		    ELAReportsUtil.localeBasedReportsChanges();
		}
		
		// Runs on both cold and warm starts; it may reassign isAdminServer from the isAdminServer
		// system property while it works.
		regenerateSQLForMigration();
		
		// Read once here and used later to pick the Lucene analyzer for the indexing API.
		String lang = getLanguage();
		
		// One-time work for a fresh installation; updateColdStartStatus() writes 1 partway
		// through, so a later start skips this whole block even if a step after that write threw.
		if(getColdStartStauts()==0){
			startScannerSearch();
			updateSeqGenState();
			if(ProductBundle.isOEMRebranded()) {
				OEMRebrandHandler.removeTabs();
				OEMRebrandHandler.changeMailSetting();
				OEMRebrandHandler.removeAdsCreatorEntry();
				OEMRebrandHandler.replaceOEMRebrandImages();
			}
			updateColdStartStatus();
			updateBuildProperties();
			// Matching "indows" accepts the OS name whether or not its first letter is
			// capitalised.
			if(System.getProperty("os.name").contains("indows")) { 
				ELSInitializer.createDblink();
			}
			deleteUnwantedXML();
			LCServerStartupTasks.handleColdStartTasks();
			CommonUtil.addPortProtocolDbTypeToConConfigurations();
			ReportsPermissionHandler.initialize();
			if(!isAdminServer) {
				LOGGER.info("LocaleBasedComplianceHandler.java is to be called in Cold start");
				LocaleBasedComplianceHandler.localeBasedComplianceChanges();
				LOGGER.log(Level.INFO, "Populating Enabled alerts Vs device types table");
				AlertUtil.populateDeviceTypesForEnabledAlerts();
			}
			LOGGER.info("Updating the Creator Schedule Time");
			ThreatConfigInfo.reinitializeTheCreatorSchedule();
			LOGGER.info("Creator Schedule Time is updated");
			updateDBToken();
		}
		TechnicianUtil.publishTechnicianSyncModules();
		LCServerStartupTasks.handleWarmStartTasks();
		CommonUtil.portProtocolChangeCallBack();
		// DBType defaults to postgres, so only an explicit "mssql" takes the SQL Server
		// authentication step.
		boolean isMssql = "mssql".equals(System.getProperty("DBType", "postgres"));
		if (isMssql) {
		   setSQLAuthenticationType();
		}
		boolean updateScharValues = false;
		// The key is checked before initializeELAED() runs, so the schar values are repopulated
		// only when the key was missing beforehand, and never on SQL Server.
		if (ELAEncryptionAPI.getSecureKey(null, 3) == null) {
			LOGGER.info("getSecureKey is null so need to update schar values");
			updateScharValues = true;
		}
		ELAEncryptionAPI.initializeELAED();
		if(updateScharValues && !isMssql) {
			LOGGER.info("getSecureKey is null update schar values method called");
			ScharKeyHandler.handleScharXmlPopulatedValues();
		}
		// setHighFlowParams() may rewrite maxFlowRate from the JVM heap size before the
		// configuration rows below are copied into System properties.
		setHighFlowParams();
		insertSystemConfigurations();

		// Loading System Configuartions into System Properties
		getELAConfigurationDetails();
		getELAProductConfigurationDetails();
		// Must run after the configuration loaders above; together they fill the System properties
		// that later steps read, such as EC_MitreParserEnabled.
		getProductNotificationDetails(isAdminServer);
		LOGGER.log(Level.INFO, "EAService.startService() Finished calling EnterpriseStartUpUtil........");
		setDynamicEncryption();
		startSQLServerDiscovery();
		startSystemDiagnostics();
		initializeResourceCalculator();
		invokePerformanceAudit();
    	// Archive loading and scheduling run on every managed server and on an admin server only
    	// when centralized archiving is on.
    	if(!isAdminServer || Container.getCentralizedConfig().isCentralizedArchivingEnabled()){		
    		ArchiveLoadManager.get_instance().initPausedLoader();
    		ArchiveScheduler.getInstance().init();
    	}
		// Admin servers stop here, so indexing, listeners, log collection and the hourly threat
		// tasks never start on them; stop() returns early for admin servers in the same way.
		if(isAdminServer){
			checkForCentralArchive();
			LOGGER.log(Level.INFO, "EAService inside isAdminServer check ....... and returning !! ");
			initMETracker();
			DistributedSystemUtil.updateServerStartStatus();
			Log360DeviceManagementUtil.updateInheritDevicesIfNotInteg();
			SyncScheduler.getInstance().startScheduler();
			return;
		}
	
		// Separators handed to the indexing API for splitting batched records.
		LogIndexingAPI.getInstance().setBatchDelimiters("<-->", "<__>","<-->");
        

        // getLanguage() lower-cases the value, so "JA" or "ZH" in install_lang.txt also selects
        // the CJK analyzer.
        if("ja".equals(lang) || "zh".equals(lang)){
			   LOGGER.info("Setting CJK Analyzer for ja/zh");
			   LogIndexingAPI.getInstance().setAnalyzer(LuceneConstants.CJK_ANALYZER);
		}else{
			    LogIndexingAPI.getInstance().setAnalyzer(LuceneConstants.PER_FIELD_ANALYZER);
		}
        LuceneUtil.initForELA();
        FieldRepository.get_instance().addIndexFields();
        // Runs before startListener() binds the same three ports, so the check sees whether
        // anything else already holds them.
        checkportStatus();
        RawTableModel.setLogFormatHandler(LogFormatHandlerImpl.getInstance());
        NotificationManager.getInstance().init();
        UEBALogForwarderHandler.getInstance();
        TransformerUtil.init();
        TLSSyslogPortUtils.init();
        LogFilterUtils.populateFilterProfileMap();
        ForwarderProfileHandler.populateForwarderProfileMap();
		startListener();
        populateLogType(); 
        startHAalertThread();
        if(!showPremiumFeatures()){
        	LOGGER.log(Level.INFO, "Customized Premium report tabs are deleted in Non premium edition");
        	deleteReportSelectedTab();
        }
        // Only logs the outcome; nothing in this method stops collection or import when the check
        // fails.
        if(!licenseCheck()){
        	LOGGER.log(Level.INFO, "Log Collection & Import stopped, due to License Expiry ");
        }
        ThreatInitUtil.init();
        UEMInitUtil.init();
        // The collector is started off the startup thread, and the disk-space check runs only
        // after it has started, because that check may stop the collector again when space is low.
        new Thread(() -> {
            LOGGER.log(Level.INFO, "LogCollector: Starting Log Collector process.");
            LogCollectorProcess.getInstance().start();
            populateFreeSpace();
    	}).start();
        resetDiscoveryStatusTable();
        startDomainDiscovery();
        invokeSubscribe();
        ELAAuditImpl.init();
        LOGGER.log(Level.INFO, "Calling ExportCleanup Thread frm startService()");
		// Must be created before stop() runs on a non-admin server, since stop() calls
		// stopCleanUp() on it without a null check.
		cleanup = new ExportCleanup();
		LogForwarderFilter.getInstance().init();
		DataQueueHandler.getInstance();
		VulnerabilityInput.getInstance();	
		VCenterTaskScheduler.getInstance().shutdown();
		TableArchiverUtil.reinitialiseArchive();
		initMETracker();
		
		initPromotioninELA();
		
		// isAdminServer is always false here because admin servers returned earlier; the two tasks
		// run in a background thread so startup does not wait for them.
		if(!isAdminServer){
		    DBDiagnostics.getInstance().runPeriodically();
		    new Thread(new Runnable() {
			
			@Override
			public void run() {
			    	resolveCorrRuleName();
				updateRuleReportToUserConfiguration();
			}
		    }).start();
		}
		invokeThreatUsageCheck();
		invokeThreatCount();
	
		// The migration thread starts when either properties file exists; the thread checks each
		// file again and migrates hot before warm.
		if(!new File(LogIndexingAPI.getInstance().getIndexDirPath()+File.separator+"cold.properties").exists() && !new File(LogIndexingAPI.getInstance().getIndexDirPath()+File.separator+"hot.properties").exists()){
			LOGGER.info("No migration properties found, not starting the thread");
		}else {
			try{
				migrateIndexThread=new MigrateIndexThread();
				new Thread(migrateIndexThread , "luceneMigrateIndexThread").start();
			}catch(Exception ex){
				LOGGER.warning("Exception while starting migrateIndex thread at startup");
			}
		}
		
        serviceInstallAlert();

		// Relies on getELAProductConfigurationDetails() having set EC_MitreParserEnabled; any
		// value other than "Enabled" (ignoring case) turns the MITRE rules off.
		boolean mitreToggleCurrentState = System.getProperty("EC_MitreParserEnabled").equalsIgnoreCase("Enabled");
		MitreToggle mitreToggle = new MitreToggle();
		mitreToggle.toggleMitreRules(mitreToggleCurrentState); 

		DistributedSystemUtil.updateServerStartStatus();
        // isConvertedMS() deletes the flag it reads, so the sync reset and domain rediscovery
        // happen only on the first start after a conversion.
        if(isConvertedMS()){
        	ManagedServerSyncStateReset.resetSyncStatus(DistributedSystemConstants.RequestFrom.DISTRIBUTED_STARTUP);
        	DistributedSystemUtil.ManagedServerUtil.reDiscoverDomainThread();
        }
        if (!isAdminServer) {
            DataMigrationManager migrationManager = DataMigrationManager.getInstance();
            migrationManager.run();
        }
        // Runs only when the stored value is "true" in any case; after publishing, the
        // configuration call logged as removing the flag is made.
        if("true".equalsIgnoreCase(String.valueOf(ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations","forcePublishDBSyncOnStartUp")))) {
            HostDBHandler.forcePublish("Force publishing events to Log360. Since PPM is applied");
            LOGGER.log(Level.INFO, "Removing forcePublishDBSyncOnStartUp");
            ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations","forcePublishDBSyncOnStartUp","true",false);
        }
        CloudSourceLicenseHandler.checkAndUpdateCloudSourcesStatus();
        CTLogStoreHandler.startSchedule();

		createWorkflowScriptDirectory();

		AgentUtil.processZipLogs();
	}

	/**
	 * Copies the product display name, and the LeadProduct value found under that name in the
	 * registry, into System properties; each is set only when non-null, and any exception is
	 * logged and leaves both unset.
	 */
	private void initPromotioninELA() {
		try {
			JSONObject productDetails = com.calvodex.ads.fw.util.CommonUtil.getADSProductDetails(com.calvodex.ads.fw.util.CommonUtil.getProductName());
			String displayName = (String)productDetails.get("DISPLAY_NAME");
			String leadProduct = RegistryUtil.getValueByKey(displayName, "LeadProduct");
			if( displayName != null ) {
				System.setProperty("ADS_PRODUCT_DISPLAY_NAME", displayName);
			}
			if( null != leadProduct ){
				System.setProperty("LeadProduct", leadProduct);
			}
			LOGGER.log(Level.INFO,"Lead product value found from registry is : "+leadProduct);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"An exception occured while reading lead product from registry");
		}
	}
	
	/**
	 * Subscribes the audit message listener; a failure is printed and startup continues without
	 * it.
	 */
	private void invokeSubscribe() {
		try {
			new ELAAuditMessageSubscriber().subscribeAudit();
		} catch (Exception ae) {
			ae.printStackTrace();
		}
	}

	/**
	 * 60 * 60 = 3600 seconds, so the first audit runs one hour after start and then every hour on
	 * the shared scheduler.
	 */
	private void invokePerformanceAudit() {
		long initDelay = 60 * 60;
        scheduler.scheduleAtFixedRate(PerformanceAudit.getInstance(),initDelay, initDelay, TimeUnit.SECONDS);
	}
	
	/**
	 * Task to check threature feature usage and disable the profiles if needed
	 */
	private void invokeThreatUsageCheck(){
		// Same one-hour initial delay and period as the other hourly tasks, on the same single
		// scheduler thread.
		long initDelay = 60 * 60;
		scheduler.scheduleAtFixedRate(new ThreatUsageCheckScheduler(), initDelay, initDelay, TimeUnit.SECONDS);
	}

	/**
	 * Tracking is on by default; when an isMETrackerEnabled row exists, only the value "true"
	 * keeps it on, and anything else disables it. The tracker runs in its own thread, and any
	 * failure is logged without stopping startup.
	 */
	private void initMETracker() {
		try {
			boolean isMETrackEnabled = true;
			String confDir = System.getProperty("server.home") + File.separator + "server" + File.separator + "conf";
			METrack me = new METrack(confDir,
					System.getProperty("server.home"), "mickeylite", null);
			DataObject dobj = DataAccess.get("SystemConfigurations", new Criteria(new Column("SystemConfigurations","CONF_NAME"), "isMETrackerEnabled", 0));
			if(!dobj.isEmpty()){
				isMETrackEnabled = "true".equals(dobj.getFirstValue("SystemConfigurations", "CONF_VALUE"));
			}
			if(isMETrackEnabled){
				Thread metrack = new Thread(me);
				metrack.start();
			}else{
				METrack.disable();
			}

		} catch (Exception exp) {
			LOGGER.log(Level.WARNING, " Exception while initializing ME Tracker ",
					exp);
		}
	}
	

	/**
	 * Records which of the three listener ports are already taken in a failedPorts row; the old
	 * row is deleted first so an earlier result never lingers, and any exception is ignored, which
	 * can leave the row deleted and unreplaced.
	 */
	private void checkportStatus() {
		try {
			DataAccess.delete(new Criteria(new Column(
					"SystemConfigurations", "CONF_NAME"),
					"failedPorts", 0));

			// Same port properties and defaults (5000, 5001, 5002) that startListener() uses.
			int udpport[] = new int[3];
			udpport[0] = Integer.parseInt(System.getProperty("sysPort", "5000"));
			udpport[1] = Integer.parseInt(System.getProperty("evtPort", "5001"));
			udpport[2] = Integer.parseInt(System.getProperty("orclPort", "5002"));
			String failedPorts = "";
			ELAPortCheckerUtil udpforwdport = new ELAPortCheckerUtil();
			

			DataObject udpDO = DataAccess.constructDataObject();

				for (int i = 0; i < udpport.length; i++) {
		
					if (udpforwdport.checkPortAvailability(udpport[i],
							false) == false) {
						// Each failed port is appended with a trailing space, so ports 5000 and
						// 5002 in use give "5000 5002 ".
						failedPorts += udpport[i] + " ";
		
					}
				}
				// A row is written only when at least one port failed, so no failedPorts row means
				// all three ports were free.
				if (!"".equals(failedPorts)) {

					Row fprow = new Row("SystemConfigurations");
					fprow.set("CONF_NAME", "failedPorts");

					fprow.set("CONF_VALUE", failedPorts);
					udpDO.addRow(fprow);

					DataAccess.add(udpDO);
				}

		} catch (Exception e) {

		}

	}
	/**
	 * Starts the record store processing before any listener exists, then opens one server each
	 * for syslog, event and Oracle traffic on the configured ports; a non-numeric port property
	 * throws out of start().
	 */
	private void startListener() throws IOException {
		RecordStore.getInstance().processRecord();
        int sysPort = Integer.parseInt(System.getProperty("sysPort", "5000"));
        int evtPort = Integer.parseInt(System.getProperty("evtPort", "5001"));
        int orclPort =  Integer.parseInt(System.getProperty("orclPort", "5002"));
        String connectionPreference = (String) CommonUtil.getLCConfiguration("SYSLOGSERVER_LOGTOJAVA");
        // Only "TCP" (any case) selects TCP; a null or any other preference falls back to UDP for
        // all three listeners.
        if("TCP".equalsIgnoreCase(connectionPreference)) {
        	sysListener = SyslogServer.createTCPServer(sysPort);
        	eventListener = SyslogServer.createTCPServer(evtPort);
        	oracleListener = SyslogServer.createTCPServer(orclPort);
        }
        else {
        	sysListener = SyslogServer.createUDPServer(sysPort);
        	eventListener = SyslogServer.createUDPServer(evtPort);
        	oracleListener = SyslogServer.createUDPServer(orclPort);
        }
	}


	
	/**
	 * getAndReset clears each counter as it is read, so every log line covers only the hour since
	 * the previous run.
	 */
	private void invokeThreatCount() {
		long initDelay = 60 * 60;
        scheduler.scheduleAtFixedRate(()->{
        	LOGGER.log(Level.INFO,"Threat flagging stats: "+ThreatManagementUtil.getAndResetThreatFlaggedCount());
        	LOGGER.log(Level.INFO,"Threat processing stats (Processed in the previous hour): "+ThreatManagementUtil.getAndResetThreatProcessedCount());
        },initDelay, initDelay, TimeUnit.SECONDS);

    }
	/**
	 * For every non-custom tab template, replaces each literal tab character in CONF_FILE_PATH
	 * with a backslash followed by "t"; for example a path holding a tab between "conf" and "x"
	 * becomes "conf\tx" as plain text. Every row is marked updated, even rows without a tab. It is
	 * called from regenerateSQLForMigration() without a check of the database type.
	 */
	private void handleDashboardConfPathValueForMSSQL() throws DataAccessException {
		   Persistence persistence = PersistenceDBUtil.getPersistence();
		   Criteria criteria = new Criteria(Column.getColumn("ADSTabTemplates", "IS_CUSTOM"),false,0);
		   DataObject dataObject = persistence.get("ADSTabTemplates", criteria);

		   Iterator<Row> iterator = dataObject.getRows("ADSTabTemplates");
		   while (iterator.hasNext()) {
			   Row auditRow = iterator.next();
			   if (auditRow.get("CONF_FILE_PATH").toString().contains("\t")) {
				   auditRow.set("CONF_FILE_PATH", auditRow.get("CONF_FILE_PATH").toString().replaceAll("\\t", "\\\\t"));
			   }
			   dataObject.updateRow(auditRow);
		   }
		   persistence.update(dataObject);
	   }

	
	/**
	 * Starts the tray in its own thread so startup does not block on it; the configuration path is
	 * relative to the working directory, and any failure is printed inside the thread.
	 */
	private void initializeTray(){
    	LOGGER.log(Level.INFO, "TRAYICON:::::initializing TrayIconThread");
    	Thread trayIconThread = new Thread("TrayIconThread"){
    		public void run(){
    			try
    			{
    				if(!CommonUtil.isELAInstallation()){
    					LOGGER.log(Level.INFO, " TRAYICON::::::Starting ADSF Tray Icon");
    					ProductStarter productStarter = new ProductStarter("../server/conf/TrayIconInfo.xml");
    					productStarter.executeProcess("StartTrayIcon");
    				}
    				else{
    					LOGGER.log(Level.INFO, " TRAYICON::::::Starting ELA Tray Icon");
    					ProductTrayIcon opcTrayIcon = new ProductTrayIcon("../server/conf/TrayIconInfo.xml");
    					opcTrayIcon.startAndRun();
    				}
    			}
    			catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	};
    	trayIconThread.start();
    }

	/**
	 * Setting importdiskcheck to "false" makes low-disk handling leave import and archive loading
	 * running; otherwise both are suspended until startELALogThread() resumes them.
	 */
	public static void stopImport() {
		String importKey = System.getProperty("importdiskcheck", "true");
		if("false".equals(importKey)) {
			return;
		}
		ImportScheduler.setIsSuspended(true);
		ArchiveLoadManager.setSuspendLoadArchive(true, 1);
	}
	
	/**
	 * Recreates the schema for both modules in this order; a failure in one module is logged and
	 * does not stop the other.
	 */
	private void createTables(){
		String[] module = { "EventLogAnalyzer", "Correlation" };
		for (String moduleName : module) {
			createTables(moduleName);
		}
	}

	/**
	 * Builds server.home/conf/<module>/<DBType>/DatabaseSchema.conf, for example
	 * conf/Correlation/postgres/DatabaseSchema.conf, loads the schema definitions from it and
	 * creates that module's tables.
	 */
	private void createTables(String moduleName) {
		try {
			String DBType = System.getProperty("DBType", "postgres");
			LOGGER.log(Level.FINER, "Executing drop table fix for module : " + moduleName);
			CreateSchema cs = new CreateSchema(RelationalAPI.getInstance().getDataSource());
			StringBuffer sb = new StringBuffer();
			sb.append(System.getProperty("server.home"));
			sb.append(File.separator);
			sb.append("conf");
			sb.append(File.separator);
			sb.append(moduleName);
			sb.append(File.separator);
			sb.append(DBType);
			sb.append(File.separator);
			sb.append("DatabaseSchema.conf");
			File f = new File(sb.toString());
			cs.createSchemas(true, true, new FileInputStream(f));
			cs.createTables(moduleName);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while executing drop table fix for module : " + moduleName);
			e.printStackTrace();
		}
	}
    
	/**
	 * Post-upgrade work gated by a regenerateSQL row: the large block runs only when its value is
	 * "true", while patch-management tasks and deletion of the row run whenever the row exists.
	 * When a DatabaseMigration row is also present, both rows are deleted and the method returns
	 * before the alert, report and patch steps.
	 */
	private void regenerateSQLForMigration() throws Exception{
		
		DataObject regenSqlDO = DataAccess.get("SystemConfigurations", new Criteria(new Column("SystemConfigurations","CONF_NAME"), "regenerateSQL", 0));
		if(regenSqlDO.size("SystemConfigurations") > 0){
			String confValue =  (String) regenSqlDO.getFirstValue("SystemConfigurations", "CONF_VALUE");
			if("true".equals(confValue)){	
				LOGGER.log(Level.INFO,"Inside Queries Regenerate:");
				
				// Overwrites the field from the system property; start() has already set it from
				// checkInstallationType() and uses this new value from here on.
				isAdminServer = "true".equals(System.getProperty("isAdminServer","false"));
				LOGGER.log(Level.INFO,"isAdminServer:  "+isAdminServer);
				
				if(!isAdminServer){
					ADSReportMigrationHandler.init();
					ReportsPermissionHandler.initialize();
				    handleDashboardConfPathValueForMSSQL();
				}
				
				boolean isDatabaseMigration = false;
				DataObject dbMigrationDO = DataAccess.get("SystemConfigurations", new Criteria(new Column("SystemConfigurations","CONF_NAME"), "DatabaseMigration", 0));
				if(dbMigrationDO.size("SystemConfigurations") > 0){
					isDatabaseMigration = true;
				}
				LOGGER.log(Level.INFO,"isDatabaseMigration:  "+isDatabaseMigration);
				
   			    // Rewrites the build version rows before sendMail() reads prevBuildNumber for the
   			    // upgrade mail.
   			    updateBuildProperties();
				ZipLogCollectorLogAfterQuit.getInstance().deleteAllFiles();
				
				handleJPCommunityLogin();

				if(!isDatabaseMigration){
					// getInstallProperties() returns null for a missing or empty file, so
					// isConverted is changed only when the key exists.
					Properties eProps = getInstallProperties(new File(System.getProperty("server.home")+File.separator,"enterprise.txt"));
					if(eProps != null && eProps.getProperty("isConverted") != null){
						isConverted = "true".equals(eProps.getProperty("isConverted"));
					 
						
					}
					// The upgrade mail goes out from admin servers or from non-distributed
					// installs, and only when the upgrade notification is enabled; it is sent in a
					// background thread.
					if((isAdminServer || !ServerDetailsBean.getInstance().isDistributedSetup()) && Boolean.parseBoolean(ProductNotificationManager.getProductNotificationDetail("ElaUpgradeNotification", "IS_ENABLED"))){
						sendMail("upgraded", true, "Upgrade Mail notification");
					}else{ 
						LOGGER.log(Level.INFO,"EventLogAnalyzer Upgrade mail is not send as notification is disabled");
					}
				}

				if(isDatabaseMigration){
     				 DataAccess.delete(new Criteria(new Column("SystemConfigurations","CONF_NAME"), "regenerateSQL", 0).or(new Criteria(new Column("SystemConfigurations","CONF_NAME"), "DatabaseMigration", 0)));
					 LOGGER.log(Level.INFO,"Database Migration done hence returning ..........");
     				return; 
     			}
				// Managed servers copy old alert audit rows in the background; admin servers drop
				// the old table right away and clear three alert tables in another background
				// thread.
				if(!isAdminServer){
				try{
					new Thread( new Runnable() {
						public void run() {
						    try {
								migrateAlerts();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} ).start();

				} catch(Exception e) {
					LOGGER.log(Level.WARNING,"Error while migrating alerts "+e.getMessage());
				}
				} else {
					  try{			       
	   						PersistenceDBUtil.getPersistence().dropTable("LAAlertAudit_old"); 
			    		} catch (Exception e) {
			    			LOGGER.log(Level.WARNING,"Error while dropping  LAAlertAudit_old table"+e.getMessage());
			    		}
				}
				if(isAdminServer){
					try{
						new Thread( new Runnable() {
							public void run() {
								LOGGER.info("Deleting admin server entries for alert related tables");
								try{
									DeleteQuery query = new DeleteQueryImpl("LAAlertAudit");
									query.setCriteria(null);
									DataAccess.delete(query);
	
									query = new DeleteQueryImpl("ELA_AlertComments");
									query.setCriteria(null);
									DataAccess.delete(query);
	
									query = new DeleteQueryImpl("ELA_AlertAssignMapping");
									query.setCriteria(null);
									DataAccess.delete(query);
								}catch(Exception e){
									LOGGER.info("Error while deleting alert tables "+e.getMessage());
								}
							}
						} ).start();
	
					} catch(Exception e) {
						LOGGER.info("Error while deleting alert tables "+e.getMessage());
					}
				}
		    
				if(!(isAdminServer)){
					AgentService.rescheduleFullSync();
					checkForIncidentMigration();
				}

				// Selects the predefined views of the custom SQL Server report groups so their
				// display names can be turned from bundle keys into translated text.
				SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.addJoin(new Join(Table.getTable("FwReports"), Table.getTable("FwReportsGroups"), new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
				query.addJoin(new Join(Table.getTable("FwReports"), Table.getTable("FwReportsViews"), new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
				Criteria crit = new Criteria(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"), false, 0);
				crit = crit.and(new Criteria(Column.getColumn("FwReportsGroups", "GROUP_NAME"), "SQL Server Reports Group*", 2));
				crit = crit.and(new Criteria(Column.getColumn("FwReportsGroups", "DISPLAY_NAME"), "its.reportgroups.SQLServer_Events", 0));
				crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "IS_PREDEFINED"), true, 0));
				query.setCriteria(crit);
				try {
					DataObject viewDO = DataAccess.get(query);
					LOGGER.info("Migrated report views : viewDO: " + viewDO);
					for (Iterator<Row> views = viewDO.getRows("FwReportsViews"); views.hasNext();) {
						Row view = views.next();
						try {
							// getString runs before either set, so when the key lookup throws, the
							// row keeps both its old display name and its predefined flag.
							view.set("DISPLAY_NAME", ProductBundle.getInstance().getBundle().getString((String) view.get("DISPLAY_NAME")));
							view.set("IS_PREDEFINED", false);
						} catch (Exception e) {
							LOGGER.log(Level.WARNING, "Exception in getting i18n of predefined view's display name. Setting display name directly : ", e);
						}
						viewDO.updateRow(view);
					}
					LOGGER.info("Migrated report views : updated viewDO : " + viewDO);
					DataAccess.update(viewDO);
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Exception in setting i18n of predefined view's display name.", e);
				}
				
				// Also run in the cold-start block; it only rewrites the token when it still looks
				// like plain letters.
				updateDBToken();
			}				
			//contains patch management changes related to enterprise tasks
			if(!isAdminServer) {
				LCServerStartupTasks.handlePatchManagementTasks();
			}
				// Reached whenever the row exists and no database migration returned early, so the
				// post-upgrade work runs once per upgrade.
				DataAccess.delete(new Criteria(new Column("SystemConfigurations","CONF_NAME"), "regenerateSQL", 0));
		}	
	}
	/**
	 * Prepares two files in conf for incident migration; each is created only when absent, so an
	 * existing list is never rebuilt. The all-indices file maps 1, 2, 3 and so on to alerts_ index
	 * names, live indices first and then archived zips not already listed.
	 */
	private void checkForIncidentMigration() {
		LOGGER.log(Level.INFO,"checking for incident migration index lists");
		String allIndicesPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "IncidentMigration_AllIndices.txt";
		String migratedIndicesPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "IncidentMigration_MigratedIndices.txt";
		File allIndicesFile = new File(allIndicesPath);
		File migratedIndicesFile = new File(migratedIndicesPath);
		if (!allIndicesFile.exists()){
			try {
				LOGGER.log(Level.INFO,"creating IncidentMigration_AllIndices.txt");
				if(allIndicesFile.createNewFile()){
					LOGGER.log(Level.INFO,"IncidentMigration_AllIndices.txt created");
				}
				Properties allIndicesProp = FileHandler.fileToProperties(allIndicesFile);
				HashSet<String> indicesSet = ElasticUtils.getIndicesSet(Node.getClient(), "alerts_");
				int count = 1;
				// The set has no fixed order, so the numbers given to live indices can differ
				// between runs.
				for (String index : indicesSet){
					allIndicesProp.put(String.valueOf(count),index);
					count++;
				}
				// check for archive indices
				File archiveFolder = ArchiveManager.getArchiveFolder();
				FileFilter archiveFileFilter = FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter("alerts_"), FileFilterUtils.suffixFileFilter(".zip"));
				// listFiles returns null when the archive folder is missing, and requireNonNull
				// then throws a NullPointerException, which the IOException handler does not
				// catch.
				for (File archiveFile : Objects.requireNonNull(archiveFolder.listFiles(archiveFileFilter))){
					String archiveFileName = archiveFile.getName();
					// The extension is cut at the last dot, so alerts_b.zip is listed as alerts_b
					// and is skipped when a live index has that name; live alerts_a plus archives
					// alerts_a.zip and alerts_b.zip give 1=alerts_a and 2=alerts_b.
					String index = archiveFileName.substring(0, archiveFileName.lastIndexOf("."));
					if (!indicesSet.contains(index)){
						allIndicesProp.put(String.valueOf(count), index);
						count++;
					}
				}
				FileHandler.propertiesToFile(allIndicesProp, allIndicesFile);
				LOGGER.log(Level.INFO, "IncidentMigration_AllIndices.txt populated");
			}catch (IOException e){
				LOGGER.log(Level.INFO,"error occurred while creating Incident migration all indices file");
				e.printStackTrace();
			}
		}
		// Created empty here; only its existence is ensured.
		if (!migratedIndicesFile.exists()){
			try {
				LOGGER.log(Level.INFO,"creating IncidentMigration_MigratedIndices.txt");
				if(migratedIndicesFile.createNewFile()){
					LOGGER.log(Level.INFO,"IncidentMigration_MigratedIndices.txt created");
				}
			}catch (IOException e){
				LOGGER.log(Level.INFO,"error occurred while creating Incident migration migrated indices file");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies rows of LAAlertAudit_old into LAAlertAudit in pages of 100, keeping ten columns and
	 * dropping the rest, then drops the old table. The offset grows by 100 after each non-empty
	 * page and the loop ends at the first empty page, so 250 rows take three pages plus one empty
	 * read.
	 */
	protected void migrateAlerts() throws DataAccessException, SQLException {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LAAlertAudit_old"));
		sql.addSelectColumn(Column.getColumn("LAAlertAudit_old", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("LAAlertAudit_old", "AUDIT_ID"),false));
		// The select query is reused, and only its range changes between pages.
		int start = 0;
		int limit = 100;
		
		boolean isProcess = true;
		Long group = 0l;
		Long count = 0l;
		while(isProcess) {
			group++;
			isProcess = false;
			LOGGER.log(Level.INFO,"Processing Alerts group: "+group + " Range : "+limit);
			sql.setRange(new Range(start, limit));
			DataObject doo = PersistenceDBUtil.getPersistence().get(sql);
			Iterator it = doo.getRows("LAAlertAudit_old");
			DataObject ob = DataAccess.constructDataObject();
		while (it.hasNext()) {
				isProcess = true;
				Row r = (Row)it.next();
				Row r1 = new Row("LAAlertAudit");
				r1.set("NF_ID", r.get("NF_ID"));
				r1.set("NOTIFIEDTIME",r.get("NOTIFIEDTIME"));
				r1.set("TYPE",r.get("TYPE"));                                                                                      
				r1.set("SOURCE",r.get("SOURCE"));
				r1.set("STATUS",r.get("STATUS"));
				r1.set("CRITICALITY",r.get("CRITICALITY"));
				r1.set("ERROR_DETAILS",r.get("ERROR_DETAILS"));
				r1.set("RECORD_COLUMN",r.get("RECORD_COLUMN"));
				r1.set("RECORD_ID",r.get("RECORD_ID"));
				r1.set("OWNERNAME",r.get("OWNERNAME"));
				ob.addRow(r1);
				count++;
	    }
		// Each page is written before the next read; when writing throws, the exception leaves the
		// method and the old table is not dropped.
		if(isProcess) {
		  LOGGER.log(Level.INFO,"Processing Row Count : "+count);
		  PersistenceDBUtil.getPersistence().update(ob);
		  start = start+100;
		}
	}
		PersistenceDBUtil.getPersistence().dropTable("LAAlertAudit_old"); 
}

	/**
	 * Admin servers only stop the SSH server, because start() returned before creating the
	 * listeners, collector and cleanup on them. On other servers the intake side (data queue,
	 * cleanup, collector, listeners) is shut before indexing, archiving and messaging.
	 */
	public void stop() throws Exception{
		LOGGER.log(Level.INFO,"event analyzer Service.stopService invoked");
		isAdminServer = "true".equals(System.getProperty("isAdminServer","false"));
		if(isAdminServer){
			stopSSHServer();
			LOGGER.log(Level.INFO, "EAStopService inside isAdminServer check ....... and returning !! ");
			return;
		}
		DataQueueHandler.getInstance().shutdown();
		VulnerabilityInput.getInstance().shutdown();
		cleanup.stopCleanUp();
		LOGGER.log(Level.INFO,"Called ExportCleanup() stopCleanUp()");
		LogCollectorProcess.getInstance().stop(LogCollectorStatus.STOPPED_SHUTDOWN);
		stopListener();
		// Stores "2" for SQL_Discovery; startSQLServerDiscovery() resumes discovery only on "3".
		ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "SQL_Discovery", "2", true);
		LogIndexingAPI.getInstance().handleShutDown();
		ArchiveScheduler.getInstance().shutdown();
		PushSocket.shutdown();
		UEBALogForwarderHandler.closeActiveMQ();
	}

	/**
	 * Signals all listeners to stop first, then destroys the record store and notification
	 * manager, and then waits for each listener thread to end. An interrupt during the waits is
	 * only logged, and the remaining joins are skipped.
	 */
	private void stopListener(){
		sysListener.stopServer();
		eventListener.stopServer();
		oracleListener.stopServer();
		if(evtSubsListener!=null)
			evtSubsListener.stopServer();
		try
		{
			RecordStore.getInstance().destroy();
			NotificationManager.getInstance().destroy();
			sysListener.join();
			eventListener.join();
			oracleListener.join();
			if(evtSubsListener!=null)
				evtSubsListener.join();
		}
		catch (InterruptedException e)
		{
			LOGGER.info("Exception while waiting for thread to close");
		}
	}

	/**
	 * Clears every discovery row still flagged as in progress, giving it the status code of one
	 * fixed BaseStatusCode parsed as hexadecimal and that code's display text key. Rows are read
	 * through the lite persistence and written through the regular one; a null STATUS_FLAG fails
	 * when unboxed.
	 */
	private void resetDiscoveryStatusTable() throws DataAccessException {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ELADiscoveryStatus"));
		sql.addSelectColumn(Column.getColumn("ELADiscoveryStatus", "*"));
		DataObject dobj = (DataObject)PersistenceDBUtil.getPersistenceLite().get(sql);
		BaseStatusCode status = BaseStatusCode.getBaseStatusCode(9734);
		for(Iterator<?> itr = dobj.getRows("ELADiscoveryStatus"); itr.hasNext();){
			Row row = (Row)itr.next();
			if((Boolean)row.get("STATUS_FLAG")){
				row.set("STATUS_FLAG", false);
				row.set("STATUS_CODE", Long.valueOf(status.getStatusCode(), 16));
				row.set("STATUS_MESSAGE", status.getDisplayTextKey());
				dobj.updateRow(row);
			}
		}
		PersistenceDBUtil.getPersistence().update(dobj);
	}

	/**
	 * Returns the configuration result, or false after printing any exception; start() ignores the
	 * value.
	 */
	private boolean startDomainDiscovery() {
		try {
			return InitialDeviceConfiguration.startConfiguration();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return false;
	}

	/**
	 * Resumes SQL Server discovery only when SQL_Discovery holds "3"; a missing value does
	 * nothing, and a non-numeric one is printed and ignored.
	 */
	private void startSQLServerDiscovery() {
		try {
			String flag = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "SQL_Discovery");
			if (null != flag && Integer.parseInt(flag) == 3) {
				LOGGER.info("SQL Discovery aaramchiten !");
				DiscoveryHandler.startSQLServerDiscovery();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void startScheduledImportTask() throws Exception {
            if (licenseCheck()) {
	        LOGGER.log(Level.INFO, "Inside startScheduledImportTask() for OS:"+System.getProperty("os.name"));
		try{
		    if(System.getProperty("os.name").indexOf("indows")<0)
	            {
	    	        LOGGER.log(Level.INFO, "Importing EVT files is not supported for the OS ["+System.getProperty("os.name")+"]");
				 
	            }
		   
		       
		}catch(Exception e){
			LOGGER.log(Level.FINER, "In EAService: Exception while starting the scheduled imported tasks:" + e);
			e.printStackTrace();
		}
            }
	}

	
	/**
	 * Seeds LogTypeMapping only when it is empty; names and values pair by position, so "DNS
	 * Server" gets 27 and "Directory Service" gets 29.
	 */
	private void populateLogType() {
		String[] logTypes = new String[] {"Application","Security","System","DNS Server","File Replication Service","Directory Service"};
		List logTypeValues = new ArrayList();
		logTypeValues.add(new Integer(0));
		logTypeValues.add(new Integer(1));
		logTypeValues.add(new Integer(2));
		logTypeValues.add(new Integer(27));
		logTypeValues.add(new Integer(28));
		logTypeValues.add(new Integer(29));
		DataObject dobj;
		try {
			dobj = DataAccess.constructDataObject();
			SelectQueryImpl sql = new SelectQueryImpl(new Table("LogTypeMapping"));
			sql.addSelectColumn(new Column("LogTypeMapping","*"));
			dobj = DataAccess.get(sql);
			if(dobj.isEmpty()) {
				dobj = DataAccess.constructDataObject();
				for(int i=0; i<logTypes.length;i++) {
					Row lrow = new Row("LogTypeMapping");
					lrow.set("LTYPE",logTypes[i]);
					lrow.set("LVALUE",logTypeValues.get(i));
					dobj.addRow(lrow);
				}
				DataAccess.add(dobj);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the integer stored in the ColdStart row, or 1 when the row is missing or anything
	 * fails, so a database error makes start() treat the run as a warm start.
	 */
	public static int getColdStartStauts() throws Exception{
	     int coldStartStatus = 1;
	     DataObject configDO = null;
	    try{
					SelectQueryImpl sql = new SelectQueryImpl(new Table("SystemConfigurations"));
					sql.addSelectColumn(new Column("SystemConfigurations","*"));
					sql.setCriteria(new Criteria(new Column("SystemConfigurations","CONF_NAME"), "ColdStart", 0));
					configDO = DataAccess.get(sql);
			
			LOGGER.log(Level.FINER,"SystemConfigurans ::::::::  " +configDO);
		    if(configDO.size("SystemConfigurations") > 0){
		     
		      coldStartStatus =  Integer.parseInt((String)configDO.getFirstValue("SystemConfigurations", "CONF_VALUE"));
		    }	
			LOGGER.log(Level.INFO,"ColdStart Status <-> "+ coldStartStatus);
		}catch(Exception err){
		   err.printStackTrace();
		}
		return coldStartStatus;	
	}
	
	
	 
   /**
    * Sets ColdStart to "1" with an update query, which changes only an existing row; with no row,
    * getColdStartStauts() reports 1 anyway.
    */
   public void updateColdStartStatus() throws Exception{
	   try{
		   UpdateQueryImpl uq = null;
				uq = new UpdateQueryImpl("SystemConfigurations");
			   uq.setCriteria(new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "ColdStart", 0));
			   uq.setUpdateColumn("CONF_VALUE", "1");
			   DataAccess.update(uq);
		   
	   } catch(Exception e){
		  LOGGER.log(Level.INFO,"Exception while update cold start status");
		   e.printStackTrace();
	   }
	    
   }
   
   /**
    * On servers whose enterprise.txt has server.type DS, makes sure the three listed sequences
    * exist, starting a missing one at server.startidrange. Existing sequence rows are left
    * untouched, and a missing or non-numeric start id throws and is printed.
    */
   private void updateSeqGenState() throws Exception{
     try{
       File enterpriseTxtFile = new File(System.getProperty("server.home")+File.separator+"enterprise.txt");
       if(enterpriseTxtFile.exists()){
          Properties enterpriseProp = new Properties();
          enterpriseProp.load(new FileInputStream(enterpriseTxtFile));
         
          String serverType = enterpriseProp.getProperty("server.type");
          String startId = enterpriseProp.getProperty("server.startidrange");
          
          if("DS".equals(serverType)){
	      	SelectQueryImpl sql = new SelectQueryImpl(new Table("SeqGenState"));
	      	sql.addSelectColumn(new Column("SeqGenState","*"));
	      	DataObject seqDO = DataAccess.get(sql);
	      	String seqName[] = {"Hosts.HOST_ID","LAAlertAudit.AuditID","SysArchivedFiles.AFID"};
	      	for(int i=0;i<seqName.length;i++){
	      	  Row seqRow = seqDO.getRow("SeqGenState", new Criteria(new Column("SeqGenState","SEQNAME"),seqName[i],0));
	      	  if(seqRow == null){
	      	    seqRow = new Row("SeqGenState");
	      	    seqRow.set("SEQNAME",seqName[i]);
	      	    seqRow.set("CURRENTBATCHEND",new Long(startId));
	      	    seqDO.addRow(seqRow);
	      	  }
	      	}
	      	DataAccess.update(seqDO);	
          }
       }
      }catch(Exception err){
		 err.printStackTrace();
	  }
   }
   
   /**
    * On DS servers, searches every alerts_ index for documents whose NF_ID is not a NOTIFID in
    * NotificationType and rewrites those ids by adding server.startidrange. Each pass runs the
    * search request, updates its hits, then issues a scroll call whose hit count decides whether
    * to loop again. The elapsed time is logged even after a failure.
    */
   public void changeManagedServerNotifid() {
	   long start=System.currentTimeMillis();
	   try {
        
		   File enterpriseTxtFile = new File(System.getProperty("server.home")+File.separator+"enterprise.txt");
		   if(enterpriseTxtFile.exists()){
			   Properties enterpriseProp = new Properties();
			   enterpriseProp.load(new FileInputStream(enterpriseTxtFile));
			   
			   String serverType = enterpriseProp.getProperty("server.type");
			   String startId = enterpriseProp.getProperty("server.startidrange");
			   if("DS".equals(serverType)){
				   SelectQuery query = new SelectQueryImpl(new Table("NotificationType"));
				   query.addSelectColumn(Column.getColumn("NotificationType", "*"));
				   Iterator itr = PersistenceDBUtil.getPersistence().get(query).getRows("NotificationType");
				   ArrayList<Long> notifIdList = new ArrayList<Long>();
				     while (itr.hasNext()) {
				    	 Row  r = (Row) itr.next();
				    	 notifIdList.add((Long)r.get("NOTIFID"));
				     }
				     LOGGER.log(Level.FINE, "idlist: " +notifIdList.toString());
				     
				     Client client = Node.getClient();
				     HashSet<String> indicesSet = ElasticUtils.getIndicesSet(client, "alerts_");
				     String[] indices =  indicesSet.toArray(new String[indicesSet.size()]);
				     
				   // Documents whose NF_ID matches a known notification type are excluded, so only
				   // ids that are not yet known are rewritten.
				   QueryBuilder queryBuilder = QueryBuilders.boolQuery().mustNot(QueryBuilders.termsQuery("NF_ID",notifIdList.stream().mapToLong(l -> l).toArray()));
				   SearchRequestBuilder request = client.prepareSearch().setIndices(indices).setQuery(queryBuilder)
		                  .setScroll(TimeValue.timeValueMillis(30 * 1000))
		                  .setSize(5000);
		          SearchResponse response = null;
		          do {
		        	  response = request.execute().actionGet();
		              SearchHits hits = response.getHits();
		              int total = hits.getHits().length;
		             
		              /**
		               * Operations performed on hits
		               */
		             for (SearchHit hit : hits.getHits()) {
		            	String id = hit.getSource().get("NF_ID").toString();
		            	// The skip test is on text, not on numbers: an id whose digits contain the
		            	// start id is left alone; otherwise start id 100000 and NF_ID 42 become
		            	// 100042 in both NF_ID and NOTIFID.
		            	if(!id.contains(startId)) {
		            		Long nfid = Long.parseLong(id);
		            		Long resultId = Long.parseLong(startId)+nfid;
		            		
					    	LogIndexer.updateIndexedRecord(new UpdateRequest(hit.getIndex(), hit.getType(), hit.getId())
							.doc(XContentFactory.jsonBuilder()
							.startObject()
							.field("NF_ID", resultId)
							.field("NOTIFID", resultId.toString())
							.endObject()));
		            	}
				    	
		             }
		             LOGGER.log(Level.FINE,"processed a loop with " + total + " hits");
		             /** Setting up scroll for next loop **/
		             response = client.prepareSearchScroll(response.getScrollId())
		                     .setScroll(TimeValue.timeValueMillis(30 * 1000))
		                     .execute().actionGet();
		            
		         } while (response.getHits().getHits().length != 0);
				  
				 }  //if("DS".equals(serverType)){
		   } //if(enterpriseTxtFile.exists()){
	     }catch(Exception e){
		   e.printStackTrace();   
			 
		 }finally {
			 LOGGER.log(Level.INFO, "notifid changer completed in "+(System.currentTimeMillis()-start)+" ms");  
		 }
	    
	   
}// End Of change Managed Server NOTIFID
   
   
   
   /**
    * Reads the scanner process output line by line until end of stream, which keeps the caller
    * waiting until the process closes its output; a null process returns at once.
    */
   public void startScannerSearch() throws Exception{
	     try{  
	    Process pr = ELSInitializer.startScannerSearch();
   	    if(pr == null){
   	      return;
   	    }
   		BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
   		String line;
   		do{
   		  line = input.readLine();
   		}while(line != null);
   		input.close(); 
	     }catch(Exception err){
			 err.printStackTrace();
		  }
	 }

	public void destroy() throws Exception{}
	
	/* 
	 * Migrates the hot and warm Lucene indices when their
	 * properties files are present in the index directory
	 */
	class MigrateIndexThread implements Runnable {

		/**
		 * Hot indices are migrated before warm ones; each step runs only if its properties file
		 * exists when the thread reaches it.
		 */
		public void run() {
				LOGGER.info("MigrateIndexThread invoked..");
			
				String hotPropertiesFile=LogIndexingAPI.getInstance().getIndexDirPath()+File.separator+"hot.properties";
				String coldPropertiesFile=LogIndexingAPI.getInstance().getIndexDirPath()+File.separator+"cold.properties";

				if(new File(hotPropertiesFile).exists()){
					LOGGER.info("Hot properties exists and I am starting hot thread migration");
					MigrateIndex.migrateFromHot(LogIndexingAPI.getInstance().getBaseIndexDirName("batch"));
					LOGGER.info("Done with hot thread migration");

				}
				if(new File(coldPropertiesFile).exists()){
					LOGGER.info("Cold properties exists and I am starting warm thread migration");
					MigrateIndex.migrateFromWarm(LogIndexingAPI.getInstance().getBaseIndexDirName("batch"));
					LOGGER.info("Done with warm thread migration");
				}
			
		}
		
	}
	/**
	 * When there are no logs_ and no corr_ indices yet, the trigger is set 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms later; when either kind exists it is set at once.
	 */
	private void serviceInstallAlert() {
		if (ElasticUtils.getIndicesSet(Node.getClient(), "logs_").isEmpty() && ElasticUtils.getIndicesSet(Node.getClient(), "corr_").isEmpty()) {
	        LOGGER.fine("Will set trigger after 24 hrs :86400000");
	   	 	ClockDaemon scheduleServiceAlert1 = new ClockDaemon();
	   	 	scheduleServiceAlert1.executeAfterDelay(24*60*60*1000 ,new scheduleServiceAlert());
		}
		else {
	        LOGGER.fine("serviceInstallAlertTrigger is set while checking indexset");
			serviceInstallAlertTrigger = true;
		} 	
	}
	
	public static final String ME_LOG360 = "CalvoDex Log360";
	/**
	 * Static flag that stays false until serviceInstallAlert() or the delayed task sets it;
	 * nothing in this class resets it.
	 */
	public static boolean serviceInstallAlertTrigger=false; 
	/**
	 * Scheduled through ClockDaemon, which only calls run(); TimerTask is used here just as a
	 * Runnable.
	 */
	class scheduleServiceAlert extends TimerTask {

		@Override
		public void run() {
	        LOGGER.fine("serviceInstallAlertTrigger is set while running clockdaemon");

			serviceInstallAlertTrigger = true;
		}
		
	}

	/**
	 * Reflects the most recent getLicenseDetails() call, true before the first one.
	 */
	public static boolean showPremiumFeatures(){
		return showPremiumFeatures;
	}
	
	private class ThreatUsageCheckScheduler implements Runnable {

		@Override
		public void run() {
			ThreatManagementConfigHandler.checkThreatUsage();
		}
	}
	
	/**
	 * Returns the language key of install_lang.txt in lower case, and "en" when the file is
	 * missing, cannot be read or lacks the key; for example "JA" gives "ja".
	 */
	private String getLanguage() {
		String fileName = System.getProperty("server.home") + File.separator + "server" +File.separator+ "conf" + File.separator+"install_lang.txt";
		File file = new File(fileName);
		String installedLang = null;
		if(file.exists()) {
			FileInputStream fi = null;
			Properties installProp = new Properties();
			try {
				fi = new FileInputStream(file);
				installProp.load(fi);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(fi != null) {
						fi.close();
					}
				} catch(Exception e) {
				}
			}
			installedLang = (String) installProp.get("language");
			if(installedLang == null) {
				installedLang = "en";
			}
		}
		return installedLang != null ? installedLang.toLowerCase() : "en";
	}
	
	/**
	 * Copies each listed configuration row that exists into a System property of the same name;
	 * names with no row leave their property as it was. A null CONF_VALUE makes setProperty throw,
	 * which ends the loop in the catch and skips the remaining rows.
	 */
	private void getELAConfigurationDetails()
	{
	    String params[] = {"GDPRCompliant","sysEnableArchiving",
	    		"sysEnableArchiveEncrypt","filtBeforeArch",
	    		"mvWarmFiles","Correlation_dailyMailLimit","Correlation_dailySMSLimit",
	    		"CorrelationEngine","Correlation_Operator",
	    		"Correlation_Guest","Correlation_Email",
	    		"Correlation_SMS",
	    		"IS_ADAP_ACTIVATED",
	    		"EC_AddOPMHost",
	    		"CorrelationNetworkLogonType",
	    		"DataPoller_MaxThread",
	    		"DataPoller_DynamicTiming",
	    		"Activity_ppm_upd_time",
	    		"ES_SCROLLTIME",
	    		"Skip_Base_Trend_Tables",
	    		"EC_exportInitTimeOut",
	    		"INCIDENT_RULE_LIMIT",
				"INCIDENT_CREATION_LIMIT_PER_RULE",
				"READ_AHEAD_LIMIT"
	    };
	    
	    try {
		    SelectQuery query = new SelectQueryImpl(new Table("SystemConfigurations"));
		    query.addSelectColumn(new Column("SystemConfigurations","*"));
		    Criteria cri =  new  Criteria(new Column("SystemConfigurations", "CONF_NAME"), params,  8);
		    query.setCriteria(cri);
		    DataObject obj = DataAccess.get(query);
		    Iterator iter = obj.getRows("SystemConfigurations");
		    while(iter.hasNext()) {
		    	Row row = (Row)iter.next();
			    String confName  = (String) row.get("CONF_NAME"); 
			    String confValue = (String) row.get("CONF_VALUE");
			    System.setProperty(confName, confValue);
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}
	/**
	 * Copies the listed product configurations into System properties; there is no catch here, so
	 * a null value or a lookup failure propagates out of start().
	 */
	private void getELAProductConfigurationDetails() {
		String params[] = { 
				"EC_range",
				"EC_showRowsTopN",
				"EC_pdfCompliance",
				"EC_pdfDirect",
				"EC_pdfReport",
				"EC_reportTimeOut",
				"EC_dailyMailLimit",
				"EC_dailySMSLimit",
				"mailLimitStatus",
				"EC_ReportSave",
				"EC_reportSavePath",
				"EC_AlertMailFormat",
				"EC_RunQuery",
				"EC_Attachment",
				"EC_dailySmsSent",
				"EC_dailyMailSent",
				"EMPTY_REPORT_MAIL_OPTIONS",
				"EC_MitreParserEnabled",
				"ALERT_CREATION_LIMIT_PER_PROFILE"
		};

		Map<String, String> details = ProductConfigurationManager.getProductConfigurations(params);

		for (Map.Entry entry : details.entrySet()) {
			String confName = (String) entry.getKey();
			String confValue = (String) entry.getValue();
			System.setProperty(confName, confValue);
		}
		LOGGER.info("ELA Product Configuration Details are added in system Property in EAService");
	}
	/**
	 * Static so it can be called outside start(); only non-admin servers get the cached record
	 * threshold and have both cached record mail flags reset to "false". All servers refresh the
	 * low-disk threshold and enabled flag and reset diskAlertStatus to "false"; a null detail
	 * value makes setProperty throw.
	 */
	public static void getProductNotificationDetails(boolean isAdminServer) 
	{
		final String CACHED_THRESHOLD = "DataPoller_CachedRecordCount";
		final String LOW_DISK_SPACE_THRESHOLD = "EC_diskSpace";
		final String LOW_DISK_SPACE_ENABLED = "lowDiskAlert";
		final String DISK_ALERT_STATUS = "diskAlertStatus";
		final String CACHED_MAIL = "CachedRecordMail";
		final String CACHED_MAIL_SEVERE = "CachedRecordMailSevere";
		if(!isAdminServer){
			String cacheRecordThreshold = ProductNotificationManager.getProductNotificationDetail("CacheRecordNotification", "THRESHOLD");
			System.setProperty(CACHED_THRESHOLD, cacheRecordThreshold);
			System.setProperty(CACHED_MAIL, "false");
			System.setProperty(CACHED_MAIL_SEVERE, "false");
		}

		//updating the low disk space prop
		String lowDiskSpaceThreshold = ProductNotificationManager.getProductNotificationDetail("LowDiskSpaceNotification", "THRESHOLD");
		String isEnabled = ProductNotificationManager.getProductNotificationDetail("LowDiskSpaceNotification", "IS_ENABLED");
		System.setProperty(LOW_DISK_SPACE_THRESHOLD, lowDiskSpaceThreshold);
		System.setProperty(LOW_DISK_SPACE_ENABLED, isEnabled);
		System.setProperty(DISK_ALERT_STATUS, "false");

		LOGGER.info("Updated Product Notification Details in EAService");
	}
	
	/**
	 * Marks Windows authentication when the JDBC URL holds "Domain=" or the file has no username
	 * key; a missing url key throws and is printed, leaving isWinAuthType unset.
	 */
	private void setSQLAuthenticationType() {
	     try {
		   String dbConFile = System.getProperty("server.home")+File.separator+"conf"+File.separator+"database_params.conf";
		   File dbFile = new File(dbConFile);
		   if(dbFile.exists()) {
		   	   Properties dbProp = getDBProperies(dbFile);
		   	   String connectionUrl = dbProp.getProperty("url");
		   	   if(connectionUrl.indexOf("Domain=") != -1 || !dbProp.containsKey("username")) {
		   	   	   System.setProperty("isWinAuthType","true");
		   	   } else {
		   	   	   System.setProperty("isWinAuthType","false");
		   	   }
		    }
	     } catch(Exception e) {
	   	     e.printStackTrace();
	     }
	}
	
     /**
      * Returns whatever was loaded, which is an empty Properties when the file cannot be read.
      */
     private Properties getDBProperies(File dbConfFile) {
          Properties dbProp = new Properties();
     	 FileInputStream fi = null;
			try {
				fi = new FileInputStream(dbConfFile);
				dbProp.load(fi);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(fi != null) {
						fi.close();
					}
				} catch(Exception ee) {
					ee.printStackTrace();
				}
			}
			return dbProp;
     }

    /**
     * Written by checkInstallationType(), regenerateSQLForMigration() and stop(); start() branches
     * on its value at several points.
     */
    boolean isAdminServer = false;
	 /**
	  * Without enterprise.txt the result is false and the field is left as it was; with it, the
	  * distributed startup is initialized and the field takes its admin flag. If initialization
	  * throws, the field keeps its earlier value and that value is returned.
	  */
	 private boolean checkInstallationType() {
		 long start = System.currentTimeMillis();
		 LOGGER.log(Level.INFO, "EAService: Inside checkInstallationType() ....");
    	  String enterpriseTxt = System.getProperty("server.home") + File.separator + "enterprise.txt";
	      File enterpriseTxtFile = new File(enterpriseTxt);
          if(enterpriseTxtFile.exists()){
         	 try {
				StartUPUtil.getInstance().initialize();
				isAdminServer=DistributedSystemProperties.getInstance().isAdminServer();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
           }else{
        	   return false;
           }
          long totalTimeTaken = System.currentTimeMillis()-start;
          LOGGER.log(Level.INFO, "total time consumed for checking installation type is "+totalTimeTaken);
          
           return isAdminServer;
	 }
    
	/**
	 * Starts the SSH server only when centralized archiving is on and the configured port is free;
	 * a taken port is just logged.
	 */
	private void checkForCentralArchive() {
		try{
			if(!Container.getCentralizedConfig().isCentralizedArchivingEnabled()){
				return;
			}
			ELAPortCheckerUtil pc = new ELAPortCheckerUtil();
			if( pc.checkPortAvailability(CentralizedArchiveSSHConfiguration.getInstance().getSSHPort(),true)){
			    startSSHServer();
			}else{
				LOGGER.log(Level.INFO, "SSH Server is not started port {0} is already in use ..............", CentralizedArchiveSSHConfiguration.getInstance().getSSHPort());
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while Check for Central Archive status  {0}", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * On Windows, launches the bundled JRE with the SSH server jars on the class path, passing the
	 * configured SSH settings, the archive location and server home, keeps the Process and
	 * registers a shutdown hook that stops it. Elsewhere it runs startSSHServer.sh with the same
	 * six arguments and keeps no Process, so stopSSHServer() must use the pid file.
	 */
	public static void startSSHServer(){
		try{
			String os = System.getProperty("os.name", "Windows");
			if(os.startsWith("Win")) {
                 String serverDefaultDir = System.getProperty("server.home");
             	 String java1 = System.getProperty("server.home") + File.separator + "jre" + File.separator + "bin" + File.separator + "java";
                 ArrayList<String> args = new ArrayList<String>();
                 args.add("-cp");
                 args.add(serverDefaultDir + File.separator+ "lib"+ File.separator+ "sshd"+ File.separator+ "maverick-sshd.jar"+ File.pathSeparator+ serverDefaultDir + File.separator+ "lib"+ File.separator+ "LAClientUtil.jar"+ File.pathSeparator+ serverDefaultDir + File.separator+ "lib"+ File.separator+ "commons-logging-1.1.3.jar");
                 args.add("com.adventnet.la.ssh.SSHDServer");
                 args.add(CentralizedArchiveSSHConfiguration.getInstance().getSSHServerName());
                 args.add(CentralizedArchiveSSHConfiguration.getInstance().getSSHUserName());
                 args.add(CentralizedArchiveSSHConfiguration.getInstance().getSSHPassword());
                 args.add(CentralizedArchiveSSHConfiguration.getInstance().getSSHPort().toString());
                 args.add(Container.getCentralizedConfig().getArchiveLocation());
             	 args.add(System.getProperty("server.home"));
             	 
             	 sshProcess = ProcessBuilderWrapper.executeCommand(java1, args);
             	 
             	 // A new hook is added on every Windows call, so the server is also stopped when
             	 // the JVM exits without stop() being called.
             	 Runtime.getRuntime().addShutdownHook(new Thread(){
                     public void run(){
                            LOGGER.log(Level.INFO, "Add Shutdown hood called forSSH Server..............");
                     		try{
                     			  LOGGER.log(Level.INFO, "Going to stopping the SSH Server..............");
                     		      stopSSHServer();
                     		}catch(Exception e){
                     			LOGGER.log(Level.INFO, "Exception while Stopping the SSH Server {0}", e);
           			            e.printStackTrace();
                     		}
                     	  }
             		 });
			} else {
                 ArrayList<String> arguments = new ArrayList<String>();
                 arguments.add(CentralizedArchiveSSHConfiguration.getInstance().getSSHServerName());
                 arguments.add(CentralizedArchiveSSHConfiguration.getInstance().getSSHUserName());
                 arguments.add(CentralizedArchiveSSHConfiguration.getInstance().getSSHPassword());
                 arguments.add(CentralizedArchiveSSHConfiguration.getInstance().getSSHPort().toString());
                 arguments.add(Container.getCentralizedConfig().getArchiveLocation());
                 arguments.add(System.getProperty("server.home"));
                 ProcessBuilderWrapper.executeCommand("./startSSHServer.sh", arguments);
			}
		}catch(Exception e){
			LOGGER.log(Level.INFO, "Exception while starting SSH Server  {0}", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Destroys the kept process and deletes sshServer.pid when a process is held; otherwise it
	 * runs the OS stop script only if the pid file exists. Script names are relative to the
	 * working directory.
	 */
	public static void stopSSHServer(){
		try{
			File sshPidFile = new File(System.getProperty("server.home") + File.separator + "sshServer.pid");
			if(sshProcess != null){
		        LOGGER.log(Level.INFO, "Stopping the SSH Server Process..............");
				sshProcess.destroy();
				if(sshPidFile.exists()){
				   LOGGER.log(Level.INFO, "Deleting PID file ::::: "+sshPidFile.delete());
				}
			}else{
		        LOGGER.log(Level.INFO, "Stopping the SSH Server using PID ..............");
		        if(sshPidFile.exists()){
					String os = System.getProperty("os.name", "Windows");
					if(os.startsWith("Win")) {
						CommonUtil.executeBatch("stopSSHServer.bat","");
					}else{
						ProcessBuilderWrapper.executeCommand("./stopSSHServer.sh",(ArrayList<String>)null);
					}
		        }
			}
		}catch(Exception e){
			LOGGER.log(Level.INFO, "Exception while stopping SSH Server  {0}", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when centralized archiving is off or the check fails, 1 when sshServer.pid exists,
	 * and 2 when it does not.
	 */
	public static int getSSHServerStatus(){
		int sshServerStatus = 0;
		try{	
			if(Container.getCentralizedConfig().isCentralizedArchivingEnabled()){
				File pidFile = new File(System.getProperty("server.home") + File.separator + "sshServer.pid");
				if(pidFile.exists()){ 
					sshServerStatus = 1;
				}else{
					sshServerStatus = 2;
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.INFO, "Exception while getting SSH Server Status {0}", e);
			e.printStackTrace();
		}
		return sshServerStatus;
	}
	
	
	/**
	 * Runs as the first startup step, before resetLicense() reloads the license cache, and boots
	 * the engines only on non-admin servers with premium features allowed and rules not yet
	 * loaded. The logged time is in nanoseconds, and a failure is printed without stopping
	 * startup.
	 */
	public static void checkAndStartCorrActivityEngine() {
		if (!ServerDetailsBean.getInstance().isAdminServer() && (!CorrelationRuleHandler.isCorrelationRulesInitialized()) && LicenseHandler.getInstance().isPremiumFeaturesAllowed()) {
            try {
		LOGGER.log(Level.INFO,"Booting Correlation Engine");
		long time = System.nanoTime();
		CorrelationRuleHandler.initializeCorrelationRules();
                LOGGER.log(Level.INFO, "Booting Correlation Engine finished in : {0}", (System.nanoTime() - time));
                LOGGER.log(Level.FINER, "Booting Session Activity Engine");
                ActivityHandler.initializeActivities();
            } catch (Exception exp) {
		LOGGER.log(Level.INFO,"Correlation Engine failed to boot");
                exp.printStackTrace();
            }
        }
	}
    /**
     * Raises maxFlowRate from the -Xmx heap size, but only while the current value is 5000 or
     * less; a larger configured value is kept. For example a configured 3000 with -Xmx3072m
     * becomes 20000, and a non-numeric value throws out of start().
     */
    private void setHighFlowParams() {
		if(Integer.parseInt(System.getProperty("maxFlowRate", "5000")) <= 5000) {
			RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
			String cmdList = bean.getInputArguments().toString();
			int maxMemorySet = 1024;
			// Only sizes given in megabytes match, and the last match wins; with -Xmx2g or no -Xmx
			// the heap counts as 1024 and the rate stays 5000.
			Pattern pattern = Pattern.compile("-Xmx(\\d+)m");
			Matcher matcher = pattern.matcher(cmdList);
			while (matcher.find()) {
				maxMemorySet = Integer.parseInt(matcher.group(1));
				LOGGER.log(Level.INFO, "Max Memory Set is {0} MB", maxMemorySet);
			}
			String logRate = "5000";
			// The bounds are strict: -Xmx2048m gives 10000 and -Xmx1024m gives 5000.
			if (maxMemorySet > 2048) {
				logRate = "20000";
			} else if (maxMemorySet > 1024) {
				logRate = "10000";
			}
			LOGGER.log(Level.INFO, "Setting maxFlowRate property as {0} logs/sec", logRate);
			System.setProperty("maxFlowRate", logRate);
		}
	}
	/**
	 * Adds filtBeforeArch as "false" only when no row exists, so an existing choice is kept. When
	 * the OOMException row is "true", a notice mail is sent in a background thread, and the row is
	 * then always set to "false" so each out-of-memory event is mailed once.
	 */
	public void insertSystemConfigurations() throws Exception {
		DataObject dobj = DataAccess
		.get("SystemConfigurations", new Criteria(new Column(
				"SystemConfigurations", "CONF_NAME"),
				"filtBeforeArch", 0));
		Row row = new Row("SystemConfigurations");
		row.set("CONF_NAME", "filtBeforeArch");
		row.set("CONF_VALUE", "false");
		if(dobj.isEmpty())
		{
			dobj.addRow(row);
			DataAccess.update(dobj);
		}
		
		DataObject dobj1 = DataAccess
		.get("SystemConfigurations", new Criteria(new Column(
				"SystemConfigurations", "CONF_NAME"),
				"OOMException", 0));
		
		if(!dobj1.isEmpty()) 
		{
			String val = (String) dobj1.getFirstValue("SystemConfigurations", "CONF_VALUE");
			if ("true".equals(val)) {
					sendMail("OOMException", true, "OOM Exception mail notification");
			} 
		}
		try{		
			Criteria Crit1 = null;
			UpdateQueryImpl uq = null;
			uq = new UpdateQueryImpl("SystemConfigurations");
			Crit1 = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "OOMException", 0);
			uq.setCriteria(Crit1);
			uq.setUpdateColumn("CONF_VALUE", "false");
			DataAccess.update(uq);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Returns the built-in native collector id, or 1 when the lookup throws.
	 */
	public static Long getSLID(){
		try{
			return LCCommonDataProvider.getInbuildNativeCollector();
		}catch(Exception e){
			LOGGER.log(Level.INFO, " Exception while getting SLID : {0}", e);
			e.printStackTrace();
		}
		return 1L;
	}
	
	/**
	 * Reads and then deletes the isMSConversion row, so it returns true at most once per
	 * conversion; a failure returns false.
	 */
	private boolean isConvertedMS(){
		boolean isMSConversion = false;
		try{
			DataObject isMSConversionDO = DataAccess.get("SystemConfigurations", new Criteria(new Column("SystemConfigurations","CONF_NAME"), "isMSConversion", 0));
			if(isMSConversionDO.size("SystemConfigurations") > 0){
				isMSConversion = true;
			}
			DataAccess.delete(new Criteria(new Column("SystemConfigurations","CONF_NAME"), "isMSConversion", 0));
			LOGGER.log(Level.INFO,"deleting the flag isMSConversion..........");
		}catch(Exception e){
			e.printStackTrace();
		}
		return isMSConversion;
	}

	/**
	 * Called on low disk space: suspends import and archive loading unless importdiskcheck is
	 * "false", stops the collector with the no-free-space status and records the stop in
	 * logthread_stopped.
	 */
	public static void stopELALogThreads() throws Exception{
		LOGGER.log(Level.INFO,"EventLog Analyzer stopELALogThreads invoked , due to low disk space");
		stopImport();
		LogCollectorProcess.getInstance().stop(LogCollectorStatus.STOPPED_NOFREESPACE);
		System.setProperty("logthread_stopped", "true");
	}

	/**
	 * Reverses stopELALogThreads(), resuming import and archive loading even when importdiskcheck
	 * had kept them running.
	 */
	public static void startELALogThread() {

		LOGGER.log(Level.INFO,"startELALogThread invoked");
		ImportScheduler.setIsSuspended(false);
		ArchiveLoadManager.setSuspendLoadArchive(false, null);
		LogCollectorProcess.getInstance().start();
		System.setProperty("logthread_stopped", "false");
	}

	/**
	 * Reads the flag written by the stop, start and free-space methods; it counts as not stopped
	 * when unset.
	 */
	public static boolean isLogThreadStopped() {
		return System.getProperty("logthread_stopped", "false").equals("true");
	} 

	/**
	 * Runs in the collector thread right after the collector starts; the flag is cleared first so
	 * the disk check starts from a running state and can set it again.
	 */
	private void populateFreeSpace() {
		try {
			LOGGER.log(Level.INFO, "DiskSpaceInit Thread Invoked");
			System.setProperty("logthread_stopped", "false");
			DiskSpaceMonitor.handleDiskSpaceConditions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a secondary server runs the HA check, every 15 * 60 * 1000 = 900,000 ms.
	 */
	private void startHAalertThread(){
		  if("true".equals(System.getProperty("Secondary", "false")))
		  {
			ClockDaemon cd = new ClockDaemon();
			cd.executePeriodically(15 * 60 * 1000, new HACheck(), true);
		  }
	}
	
	/**
	 * es.home is the normalized parent of the bundled search engine path, so a path of
	 * /srv/elastic/bin gives /srv/elastic; otherwise server.dir is used. Disk usage is scheduled
	 * on every server, while performance counters and log flow storage run only on non-admin
	 * servers.
	 */
	private void startSystemDiagnostics() {
		if(DAEUtils.isBundled) {
			System.setProperty("es.home",Paths.get(DAEUtils.getESPath()+File.separator+".."+File.separator).normalize().toString());
		} else {
			System.setProperty("es.home",System.getProperty("server.dir"));
		}
		SystemDiagnosticsHandler.startDiskUsageSchedule();
		if(!ServerDetailsBean.getInstance().isAdminServer()){
			SystemDiagnosticsHandler.startPerfCounterSchedule();
			
			new ELALFStoreScheduler().startLFSchedule();
		}
	}
	/**
	 * Looks for upgrade failure signs in two log files under server.dir, built with backslash
	 * separators, and returns when the first file is missing. A match on "Exception " in the main
	 * log or the file-lock message in the update log sends the failure mail in the background and
	 * adds a migrationFailed row only when none exists.
	 */
	public void migExceptionChecker(){
		Scanner scan = null;
    	boolean isMigrated=true;
    	try{
    		StringBuffer buffer = new StringBuffer();
    		StringBuffer updateBuffer = new StringBuffer();
    	  	File logfFile = new File(System.getProperty("server.dir")+"\\logs\\Log.txt");
    	  	if(!logfFile.exists()){
    	  		isMigrated=false;
    	  		return;
    	  	}
    	  	scan = new Scanner(logfFile, "UTF-8");
    	  	String readdata = "";
    	  	while(scan.hasNext() && (readdata = scan.nextLine()) != null) {
    	  		buffer.append(readdata).append('\n');
    	  	}
    	  	scan =  new Scanner(new File(System.getProperty("server.dir")+"\\server\\default\\log\\updatemgrlog0.txt"), "UTF-8");
    	  	readdata = "";
    	  	while(scan.hasNext() && (readdata = scan.nextLine()) != null) {
    	  		updateBuffer.append(readdata).append('\n');
    	  	}
    	  	String logtxt = buffer.toString();
    	  	String updatetxt = updateBuffer.toString();
    	  	if( logtxt.contains("Exception ") || updatetxt.contains("Unable to access the file. The file is being used by another process")  ){
    	     	sendMail("exception", true, "Migration failed mail notification");
    	     	DataObject doo  = DataAccess.get("SystemConfigurations", new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "migrationFailed", 0));
    	     	Row newRow = new Row("SystemConfigurations");
	    	    newRow.set("CONF_NAME", "migrationFailed");
	    	    newRow.set("CONF_VALUE","true");
	    	    if(doo.isEmpty()) {
			    	    	doo.addRow(newRow);
				    	DataAccess.add(doo);
				   	    } 
    	  	}
    	}catch(Exception e){
    	 e.printStackTrace();
    	}finally{
             if(scan != null){
                 scan.close();
                 scan = null;
             }
    	}
	}
	
	/**
	 * Returns the stored prevBuildNumber, or -1 when it is missing or not a number.
	 */
	private int getPreviousBuildNumber(){
		int buildNumber = -1;
		try{
			String buildNo = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "prevBuildNumber");
			if (buildNo != null) {
				buildNumber = Integer.parseInt(buildNo);
			}
		}
		catch(Exception e){
			LOGGER.log(Level.WARNING,"Error while obtaining previous buildnumer",e);

		}
		return buildNumber;
	}
	
	/**
	 * Reads buildnumber from troubleshooting/build.properties; a missing file or key leads to a
	 * NumberFormatException that reaches the caller.
	 */
	public int getNewBuildNumber(){
		String buildFile = System.getProperty("server.home") + File.separator + "troubleshooting" + File.separator + "build.properties";
		FileInputStream fi = null;
		Properties buildProp = new Properties();
		try {
			fi = new FileInputStream(new File(buildFile));
			buildProp.load(fi);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fi != null) {
					fi.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		String buildNo = (String) buildProp.get("buildnumber");
		int buildNumber = Integer.parseInt(buildNo);
		return buildNumber;
	}
	
	/**
	 * Copies buildversion into basebuildversion when the latter is missing, so the first recorded
	 * version becomes the base; if the file cannot be read, the returned Properties is empty or
	 * only partly filled.
	 */
	private Properties getBuildProperties() {
		String buildFile = System.getProperty("server.home") + File.separator + "troubleshooting" + File.separator + "build.properties";
		FileInputStream fi = null;
		Properties buildProp = new Properties();
		try {
			fi = new FileInputStream(new File(buildFile));
			buildProp.load(fi);
			if (!buildProp.containsKey("basebuildversion")) {
				buildProp.setProperty("basebuildversion", buildProp.getProperty("buildversion"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fi != null) {
					fi.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return buildProp;
	}
	
	/**
	 * Inserts any missing build row, and on update refreshes buildversion and buildnumber while
	 * never overwriting basebuildversion (index 0); so an existing base stays as it was after an
	 * upgrade. An empty properties file skips the database entirely.
	 */
	private void updateBuildProperties(){
		try{
			Properties prop = getBuildProperties();
			if(!prop.isEmpty()){
				String build[] ={"basebuildversion", "buildversion", "buildnumber"};
				DataObject dobj = DataAccess.get("SystemConfigurations", new Criteria(new Column("SystemConfigurations","CONF_NAME"), build, 8));
				for(int i=0;i<build.length;i++){
					Row row = null;
					
					row = dobj.getRow("SystemConfigurations", new Criteria(new Column("SystemConfigurations","CONF_NAME"), build[i], 0));
					if(row != null){
						if(i!=0){
							row.set("CONF_VALUE", prop.getProperty(build[i]));
							dobj.updateRow(row);
						}
					}else{
						row = new Row("SystemConfigurations");
						row.set("CONF_NAME" , build[i]);
						row.set("CONF_VALUE" , prop.getProperty(build[i]));
						dobj.addRow(row);
					}
				}
				DataAccess.update(dobj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends synchronously on the calling thread.
	 */
	public boolean sendMail(String val) {
		return sendMail(val, false, null);
	}

    /**
     * Builds the subject and HTML body for one of five mail kinds and sends it only when mail is
     * configured, returning true once the send call returns without an exception. Admin addresses
     * are the default recipients; the upgrade and cached record kinds use their notification's own
     * list. An unrecognised kind leaves subject and body null.
     */
    public boolean sendMail(String val, boolean isNewThreadNeeded, String threadName) {
        String subject = null;
	    String message = null;
	    String status = null;
	    String msg = null;
	    String hostname = null;
		String prodname =  ProductBundle.getInstance().getRebrandingString("ads.common.text.product_name");
		String upOrDown = null;
		boolean result = false;
				int prevBuildNo = 0;
		int newBuildNo = 0;
		// Build numbers are read before the try block, so a build.properties failure escapes this
		// method; an equal build number counts as a downgrade, while previous 100 and new 101 give
		// the upgrade wording.
		if("upgraded".equals(val)){
			prevBuildNo = getPreviousBuildNumber();
			newBuildNo = getNewBuildNumber();
			upOrDown = newBuildNo > prevBuildNo ? "Upgrade.mail":"Degrade.mail";
		}
		ResourceBundle bundle = null;
		bundle = ProductBundle.getInstance().getBundle();
		try{			
			hostname = ServerDetailsBean.getInstance().getServerName();
			if(MailHandler.isMailConfigured()){
				String toAddress = getAdminAdress();
		if("upgraded".equals(val)){
					toAddress = ProductNotificationManager.getMailIdsforNotification("ElaUpgradeNotification");
					if(newBuildNo > prevBuildNo) {
		   			subject = prodname + " Upgraded - " + hostname;
			   		}else{
			   		    subject = prodname + " Degraded - " + hostname;
			   		}
			   		 message = "<span style='font-size:13px;'>" + bundle.getString("AlertMail.Head1") + ",<br><br> " +
		   		       bundle.getString("reportmail.resultof") + " " + bundle.getString("Product.Title") + " <b>" + bundle.getString(upOrDown) + "</b> "+
		   		       bundle.getString("pdfHome_FromTime") + "<b> "+ bundle.getString("old_version") + prevBuildNo +"  "+ "</b>"+ bundle.getString("pdf_To")+ "<b> "
		                +bundle.getString("new_version")+" "+newBuildNo+ "</b><br><br><br><br>"+
		             	bundle.getString("Regards")+ "<br> "+ bundle.getString("Product.Title") + "<br><br><br>" + bundle.getString("Upgrade.Note") + "</span>";
		   
		   			
			   	} else if("OOMException".equals(val)) {
			   		 	subject = prodname + " Out Of Memory - " + hostname;
			   		 	message = "<span style='font-size:13px;'>" + bundle.getString("AlertMail.Head1") + ",<br><br> " +
			   		            bundle.getString("reportmail.resultof") + " " +  bundle.getString("Upgrade.oom")+ "</b>" +
			   		             "<br><br><br><br>"+ bundle.getString("Regards") + "<br> "+ bundle.getString("Product.Title") +"<br><br><br> </span>" + bundle.getString("Upgrade.Note");
			   		          
			   	} else if("exception".equals(val)){
			   		    subject = "Exception during "+ prodname + " Upgrade - " + hostname;
			   		 	message = "<span style='font-size:13px;'>" + bundle.getString("AlertMail.Head1") + ",<br><br> " +
			   		            bundle.getString("reportmail.resultof") + " " +  bundle.getString("Upgrade.Issue")
			   		             +"<br><br> "+ bundle.getString("Upgrade.Help") + "</b>" +
			   		             "<br><br><br><br>"+ bundle.getString("Regards") + "<br> "+ bundle.getString("Product.Title") +"<br><br><br> </span>" + bundle.getString("Upgrade.Note");
			   		 	          
			   	} else if("CachedRecordGrowthSevere".equals(val)){
					toAddress = ProductNotificationManager.getMailIdsforNotification("CacheRecordNotification");
					LOGGER.info("Setting Severe msg in cachedRecordGrowth");
					subject = bundle.getString("AlertMail.CachedRecordSubjectSevere")+" - " + hostname;
					message = "<span style='font-size:13px;'>" + bundle.getString("AlertMail.Head1") + ",<br><br> " +
		   		       bundle.getString("NewTop.alert20") + "<br><br>" + bundle.getString("NewTop.alert19") + "</b>" +
		                "<br><br><br>"+ bundle.getString("Regards") + "<br> "+ bundle.getString("Product.Title") +"<br><br><br> </span>";
				} else if("CachedRecordGrowth".equals(val)){
					toAddress = ProductNotificationManager.getMailIdsforNotification("CacheRecordNotification");
					LOGGER.info("Setting msg in cachedRecordGrowth");
					subject = bundle.getString("AlertMail.CachedRecordSubject")+" - " + hostname;
					message = "<span style='font-size:13px;'>" + bundle.getString("AlertMail.Head1") + ",<br><br> " +
		   		       bundle.getString("NewTop.alert18") + "<br><br>" + bundle.getString("NewTop.alert19") + "</b>" +
		                "<br><br><br>"+ bundle.getString("Regards") + "<br> "+ bundle.getString("Product.Title") +"<br><br><br> </span>";
				}
					  
				if(toAddress != null){
					Mailer mailer = new Mailer(toAddress, subject, message , true);
					try	{
						if(isNewThreadNeeded){
							mailer.sendMailInBackground(threadName);
						}else{
							mailer.sendMail();
						}
					    result = true;
					} catch (Exception e) {
        					LOGGER.log(Level.INFO, "", e );
					}
				} else {
					LOGGER.log(Level.INFO,"Unable to send ELA mail, as email-id not present");
				}
					
		    		// msg is used only in the log line; when no recipient exists, result stays
		    		// false and the failure line is logged as well.
		    		if(((("upgraded".equals(val)) && newBuildNo > prevBuildNo) )){
		    			msg ="Upgrade";
		    			}
		   			else if(((("upgraded".equals(val)) && newBuildNo <= prevBuildNo) )){
		   			    msg = "Degrade";
		   			}
		   		    else if("exception".equals(val)){
		    			    msg = "Upgrade Issue";
		   			  }
		   			  else{
		   			    msg = val;
		   			  }
					  if(result) {
			       		LOGGER.log(Level.INFO,"ELA mail regarding {0} sent to : {1}", new String[]{ msg, toAddress } );
					  } else {
			       		LOGGER.log(Level.INFO,"Unable to send ELA mail to : {0}", toAddress);
					  }
			}
    	} catch(Exception e) {
    		LOGGER.log(Level.INFO,"Exception while sending mail");
    		e.printStackTrace();
    	}
    	return result;
	}

    /**
     * Returns the comma-joined EMAILID values of users whose first name matches the userType
     * property (default Administrator), further filtered on EMAILID against a fixed literal, or
     * null when no row matches.
     */
    public static String getAdminAdress() throws Exception{
	   String[] userType = {System.getProperty("userType", "Administrator") };                  
       String toaddress = null;
       SelectQueryImpl sql_aaaUser = new SelectQueryImpl(new Table("AaaUser"));
       sql_aaaUser.addSelectColumn(new Column("AaaUser","*"));
       sql_aaaUser.addSelectColumn(new Column("AaaUserContactInfo","*"));
       sql_aaaUser.addSelectColumn(new Column("AaaContactInfo","*"));
       sql_aaaUser.addJoin(new Join(new Table("AaaUser"),new Table("AaaUserContactInfo"),new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
       sql_aaaUser.addJoin(new Join(new Table("AaaUserContactInfo"),new Table("AaaContactInfo"),new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 1));
       sql_aaaUser.setCriteria(new Criteria(new Column("AaaUser", "FIRST_NAME"), (Object)userType, 8).and(new Criteria(new Column("AaaContactInfo", "EMAILID"), "aaaadmin@adventnet.com", 1)));
       DataObject obj = DataAccess.get(sql_aaaUser);
       if(!obj.isEmpty()) {
        Iterator getEMail = obj.getRows("AaaContactInfo");
            while(getEMail.hasNext()){
               Row emailRow = (Row)getEMail.next();
               if( toaddress == null ){
                  toaddress =   (String)emailRow.get("EMAILID");
               }
               else{
                  toaddress =  toaddress+","+emailRow.get("EMAILID");
               }
            }
        }
        return toaddress;
    }

	private void updatePassword(String tableName){
	 try{	
	    String plainPass = null;		
		Table table = new Table(tableName);                                                                                                      
	    SelectQueryImpl query = new SelectQueryImpl(table);                                                                                      
	    query.addSelectColumn(new Column(tableName, "*"));                                                                                              
	    DataObject passDao = DataAccess.get(query);                                                                                            
	    Iterator pIter = passDao.getRows(tableName);                                                                                       
		while(pIter.hasNext()){
		  Row pRow = (Row)pIter.next();			
		  String pass = (String)(String)pRow.get("PASSWORD");
		  if((pass != null) && (!"".equals(pass.trim()))){
		     LOGGER.log(Level.INFO,"Old scheme password found in table :: "+tableName);
		     plainPass = decryptOldPassword(pass);
		     EnDecryptImplSingleton.getInstance();
		     String newPass =  CryptoUtil.encrypt(plainPass);
			 LOGGER.log(Level.INFO,"Password re-encrypted with new scheme");
			 UpdateQueryImpl uq = new UpdateQueryImpl(tableName);
			 uq.setCriteria(new Criteria(new Column(tableName, "PASSWORD"), pass, 0));
			 uq.setUpdateColumn("PASSWORD", newPass);
    	     DataAccess.update(uq);
		  }                       
		}
	 } catch(Exception e){
	    LOGGER.log(Level.INFO,"New Scheme Password encryption failed for table :: "+tableName);
		e.printStackTrace();
	 }
  }

  private String decryptOldPassword(String password){
    String input = password;
	char c[] = input.toCharArray();
	for(int i=0;i<c.length;i++){
	   if(c[i] != '0'){
	     c[i] = (char)(c[i] ^ '0');
	   }
	   else{
	     c[i] = c[i];
	   }
	}
	String out = new String(c);
	password = out;
    return password;
  }
  
  /**
   * Removes two leftover configuration files on cold start if present; a failed delete is not
   * reported.
   */
  private void deleteUnwantedXML() throws Exception{
      String sa_path = System.getProperty("server.home")+File.separator+"conf"+File.separator+"EventLogAnalyzer"+File.separator;
	  File xmlToDel = new File(sa_path+"report-configuration_postgres_9000.xml");
      if(xmlToDel.exists()){
         xmlToDel.delete();
    	 LOGGER.log(Level.INFO,"Removed report-configuration_postgres_9000.xml from conf during start");
      }	  
	  
      File xmlToDel1 = new File(sa_path+"mssqlauditActionsAndFields_9000.xml");
      if(xmlToDel1.exists()){
         xmlToDel1.delete();
    	 LOGGER.log(Level.INFO,"Removed mssqlauditActionsAndFields_9000.xml from conf during start");
      }	
  }
  
    
  /**
   * Returns null both for a missing file and for one that loaded no keys, so callers need only a
   * null check.
   */
  private static Properties getInstallProperties(File enterpriseTxtFile){
      if(enterpriseTxtFile.exists()){
         Properties eProps = new Properties();
		 
		 try{ 
		   eProps.load(new FileInputStream(enterpriseTxtFile)); 
		 } catch(Exception exp){
		   exp.printStackTrace();
		 }
		 return (eProps.size() > 0) ? eProps : null;
	  }               
	  return null;
  }

    /**
     * Deletes every row of UsertoSelGroupType; start() calls it only in non-premium editions.
     */
    private void deleteReportSelectedTab() {
	try {
		DataObject d = DataAccess.get("UsertoSelGroupType", (Criteria) null);
		d.deleteRows("UsertoSelGroupType", (Criteria) null);
		DataAccess.update(d);
	}
	catch(Exception e) {
		e.printStackTrace();
	}

    }
	
	/**
	 * Resolves whether archive files use a dynamic key. An existing EncryptedKey.enc turns it on;
	 * without it, a missing DynamicKey.properties turns it off; otherwise a 16-character
	 * EncryptionKey is copied into EncryptedKey.enc so later starts take the first branch, and any
	 * other length turns it off. A read IOException leaves the flag true from the first line, and
	 * a missing key property throws out of start().
	 */
	private static void setDynamicEncryption() throws IOException, BaseStatusCode {
        AbstractEncryptionHandler.setDynamicEncryption(true);
		String archiveLocation;
		if(ServerDetailsBean.getInstance().isAdminServer()) {
			archiveLocation = Container.getCentralizedConfig().getArchiveLocation();
		} else {
			archiveLocation = Container.getDefaultConfig().getArchiveFlatFilesLocation();
		}
        if(archiveLocation!=null) {
	        SecurityFileUtil.getPath(archiveLocation,null,
	                Container.getBlacklistedPaths());
        }
        
        //Encrypted Key storage, end user chosen key storage location of 16 characters. 
	    File encryptedKeyFile = new File(archiveLocation+File.separator+"EncryptedKey.enc");
	    if(encryptedKeyFile.exists()) { //Dynamic encryption activated
	    	AbstractEncryptionHandler.setDynamicEncryption(true);
	    	return;
	    }
	    
	    File userKeyFile = new File(archiveLocation+File.separator+"DynamicKey.properties");
	    if(!userKeyFile.exists()) { //If user key File doesn't exist, Dynamic encryption not activated
	    	AbstractEncryptionHandler.setDynamicEncryption(false);
	    	return;
	    }
	    FileInputStream fis = null;
	    try {
	        fis = new FileInputStream(userKeyFile);
		    Properties prop = new Properties();
		    prop.load(fis);
		    String dynamicKey = (String)prop.getProperty("EncryptionKey");
		    if(dynamicKey.length()!=16) {
		    	LOGGER.log(Level.SEVERE,"User supplied encryption key should be of 16 chars length. Dynamic encryption not activated");
		    	AbstractEncryptionHandler.setDynamicEncryption(false);
		    	return;
		    }
		    PrintWriter writer = new PrintWriter(encryptedKeyFile);
		    writer.print(dynamicKey);
		    if (writer!=null) { writer.close(); }
	    	AbstractEncryptionHandler.setDynamicEncryption(true);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
		  if (fis != null) { try { fis.close(); } catch (IOException ex) { ex.printStackTrace(); } }
		}	
	}

	/**
	 * Inserts one User_RuleExclude row for every pair of rule in RuleData.xml and user, writing in
	 * batches once more than 5000 rows build up. For 40 rules and 200 users the batch is flushed
	 * after rule 26 (5200 rows) and the other 2800 at the end. The file is deleted in finally, so
	 * it is processed at most once even after a failure.
	 */
	private void updateRuleReportToUserConfiguration() {
	    Long time = System.currentTimeMillis();
	    String filePath = System.getProperty("server.home") + File.separator + "server" + File.separator
		    + "RuleData.xml";
	    File file = new File(filePath);
	    if(file.exists()) {
			try {
				DataObject rulesDobj = Xml2DoConverter.transform(filePath);
				DataObject ruleReportDobj = PersistenceDBUtil.getPersistence().constructDataObject();
				DataObject usersDobj = PersistenceDBUtil.getPersistence().get("AaaUser", (Criteria) null);
				Iterator rulesItr = rulesDobj.getRows("CorrRuleInfo");
				LOGGER.info("started loop");
				while (rulesItr.hasNext()) {
					Row ruleRow = (Row) rulesItr.next();
					Row ruleToReportRow;
					for (Iterator usersItr = usersDobj.getRows("AaaUser"); usersItr.hasNext();) {
						Row userRow = (Row) usersItr.next();
						ruleToReportRow = new Row("User_RuleExclude");
						ruleToReportRow.set("RULE_ID", ruleRow.get("RULE_ID"));
						ruleToReportRow.set("USER_ID", userRow.get("USER_ID"));
						ruleReportDobj.addRow(ruleToReportRow);
					}
					if (ruleReportDobj.size("User_RuleExclude") > 5000) {
						PersistenceDBUtil.getPersistenceNT().update(ruleReportDobj);
						ruleReportDobj = PersistenceDBUtil.getPersistence().constructDataObject();
					}
				}
				if (ruleReportDobj.size("User_RuleExclude") > 0) {
					PersistenceDBUtil.getPersistenceNT().update(ruleReportDobj);
				}
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DataAccessException e) {
				e.printStackTrace();
			} finally {
				file.delete();
				LOGGER.log(Level.INFO,
						"Time taken for correlation report handling " + (System.currentTimeMillis() - time));
			}
	    }
	}
	
	/**
	 * Renames the correlation rules listed in the backupRules file to the localized "ela.Modified"
	 * prefix plus their localized name, on the rule, its notification type and its criteria, using
	 * the default admin's locale or US English. A missing or empty list returns before the file is
	 * deleted; only DataAccessException is caught, so other failures end the calling thread.
	 */
	public static void resolveCorrRuleName(){
		   try{
			   Locale locale = ResourceBundleMgr.getInstance().getUserLocale(TechnicianUtil.getDefaultAdminUserID());
			   List<Long> ruleList = null;
			   if( locale == null ){
				   locale = Locale.US;
			   }
			   
			   String fileName = System.getProperty("server.home") + File.separator + "server" + File.separator +"correlation"+ File.separator + "backupRules";
			   File file = new File(fileName);
			   if( file.exists() ){
				   ruleList = (List<Long>) FileHandler.readObjectFromFile(file);
			   }
			   
			   if( ruleList == null || ruleList.isEmpty() ){
				   LOGGER.log(Level.INFO, "No Rules found for resolving");
				   return;
			   }

			   SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrRuleInfo"));
			   selectQuery.addJoin(new Join("CorrRuleInfo", "CorrRuleCategory", new String [] {"CATEGORY_ID"}, new String [] {"CATEGORY_ID"}, 1));
			   selectQuery.addJoin(new Join(new Table ("CorrRuleInfo"), new Table ("CorrNotificationMapping"), new String [] {"RULE_ID"}, new String [] {"RULE_ID"}, 1));
			   selectQuery.addJoin(new Join(new Table ("CorrNotificationMapping"), new Table ("NotificationType"),new String [] {"NOTIFID"}, new String [] {"NOTIFID"}, 1));
			   selectQuery.addJoin(new Join(new Table ("NotificationType"), new Table ("LACriteria"),new String [] {"NOTIFID"}, new String [] {"CRIT_ID"}, 1));
			   selectQuery.addSelectColumn(new Column("CorrRuleInfo", "*"));
			   selectQuery.addSelectColumn(new Column("CorrNotificationMapping", "*"));
			   selectQuery.addSelectColumn(new Column("NotificationType", "*"));
			   selectQuery.addSelectColumn(new Column("LACriteria", "*"));
			   
			   Criteria criteria = new Criteria(Column.getColumn("CorrRuleCategory", "DISPLAY_NAME"),"ela.correlation.categories.rule.0",0);
			   
			   criteria = criteria.and(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleList.toArray(),8));
			   selectQuery.setCriteria(criteria);
			   
			   DataObject dataObject = DataAccess.get(selectQuery);
			   Iterator<?> rowItr = dataObject.getRows("CorrRuleInfo");
			   ProductBundle pb = ProductBundle.getInstance();
			   while (rowItr.hasNext()) {
				   
					Row row = (Row)rowItr.next();
				    Row notifMap = dataObject.getRow("CorrNotificationMapping",row);
					Row notificationRow = dataObject.getRow("NotificationType",notifMap);
					// Each rule needs a mapping, a notification type and a criteria row; a missing
					// link leaves a null row here and the set calls below throw.
					Row criteriaRow = dataObject.getRow("LACriteria",notificationRow);
					String ruleName = pb.getString(locale,"ela.Modified")+pb.getString(locale,(String)row.get("RULE_DISPLAY_NAME"));
					String description = (String)row.get("DESCRIPTION");
					if(description != null){
					description = pb.getString(locale,description);
					}
					row.set("RULE_DISPLAY_NAME", ruleName);
					row.set("DESCRIPTION", description);
					notificationRow.set("NOTIFNAME", ruleName);
					notificationRow.set("ISRESOLVENEEDED", false);
					dataObject.updateRow(notificationRow);
					criteriaRow.set("CRITERIA_NAME", ruleName);
					dataObject.updateRow(criteriaRow);
					dataObject.updateRow(row);
			   }
			   
			   DataAccess.update(dataObject);
			   LOGGER.log(Level.INFO,"Successfully updated the resolved correlation rules");
			   FileHandler.deleteFile(file);
			   LOGGER.log(Level.INFO,"Correlation rules list file is deleted successfully");
			   
		   }catch(DataAccessException e){
			   e.printStackTrace();
		   }
	   }
	
    private void addHotFixProperty() {
	String buildFilePath = System.getProperty("server.home") + File.separator + "troubleshooting" +File.separator+ "build.properties";
	File buildFile = new File(buildFilePath);
	try
	{
		Properties buildDetails=new Properties();
		buildDetails.setProperty("hotfix","1");
		PropertiesHandler.updateProperties(buildFile.toPath(), buildDetails);
		LOGGER.log(Level.INFO, "EventLogPostProcess.addHotFixProperty - hotfix=1 added");
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	
    }
    
    /**
     * Creates server.dir/data/imworkflow/script with any missing parents when it does not exist
     * yet.
     */
    private void createWorkflowScriptDirectory() {
    	File workflowScriptDirectory = new File(System.getProperty("server.dir") + File.separator + "data" + File.separator + "imworkflow"+ File.separator + "script" + File.separator);
		if (!workflowScriptDirectory.exists()) {
			if (workflowScriptDirectory.mkdirs()) {
				LOGGER.info("Created IMWorkflow script directory");
			}
		}
	}
	
    /**
     * Keeps only the script for this OS: on Windows the patched sum.bat replaces bin/sum.bat and
     * sum.sh is deleted, elsewhere the reverse. This test needs "Windows" exactly, unlike the
     * "indows" check in start().
     */
    private void updateSumScript() {
		LOGGER.log(Level.FINE, "Updating sum script file");
		String home = System.getProperty("server.home");
		File newSumBatchScriptFile = new File(home + File.separator + "Patch" + File.separator + "sum.bat");
		File newSumShellScriptFile = new File(home + File.separator + "Patch" + File.separator + "sum.sh");
		if(System.getProperty("os.name").contains("Windows")){
			File oldSumBatchScriptFile = new File(home + File.separator + "bin" + File.separator + "sum.bat");
			FileHandler.deleteFile(newSumShellScriptFile);
			ELAFileHandler.moveFile(newSumBatchScriptFile, oldSumBatchScriptFile, true);
		}
		else{
			File oldSumShellScriptFile = new File(home + File.separator + "bin" + File.separator + "sum.sh");
			FileHandler.deleteFile(newSumBatchScriptFile);
			ELAFileHandler.moveFile(newSumShellScriptFile, oldSumShellScriptFile, true);
		}
    }
    
    /**
     * On a JVM whose default locale contains ja_JP, flips the first matching Community support
     * link from "disable" to "enable"; other locales change nothing.
     */
    private void handleJPCommunityLogin() throws DataAccessException {
        String locale = Locale.getDefault().toString();
        LOGGER.info("handleJPCommunityLogin - JavaDefaultString" + Locale.getDefault().toString());
        if (locale != null && !(locale.equals("")) && locale.contains("ja_JP")) {

            Criteria criteria = new Criteria(Column.getColumn("SupportLinks", "PRODUCT_NAME"), "eventlog_analyzer", 0)
                    .and(new Criteria(Column.getColumn("SupportLinks", "TAB_NAME"), "Community", 0))
                    .and(new Criteria(Column.getColumn("SupportLinks", "CUSTOM_TEXT"), "disable", 0));

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SupportLinks"));
            selectQuery.addSelectColumn(Column.getColumn("SupportLinks", "*"));
            selectQuery.setCriteria(criteria);

            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if(dataObject!=null) {
                Row communityLoginRow = dataObject.getRow("SupportLinks");
                if (communityLoginRow != null) {
                    communityLoginRow.set("CUSTOM_TEXT", "enable");
                    dataObject.updateRow(communityLoginRow);
                    PersistenceDBUtil.getPersistence().update(dataObject);
                    LOGGER.info("Updated CUSTOM_TEXT in SupportLinks value to 'enable' for JP Installation");
                }
            }

        }
    }

	private static void updateNewMappingsInExistingIndex(){
		try {
			Client nativeClient = Node.getClient();
			String[] newFields = {"TURNAROUNDTIME", "SENT_BYTES_I", "RECEIVED_BYTES_I", "TIMETAKEN_I", "ERRORCOUNT", "RESPONSE_PROCESSING_TIME", "BACKEND_PROCESSING_TIME", "REQUEST_PROCESSING_TIME", "SIZE_I", "HTTPSTATUS", "BACKENDSTATUS", "PORT_I", "COUNT_I", "RANK", "EVENT_COUNT_I", "TOTAL_SIZE", "MATCH_COUNT_I"};
			HashMap<String, Map<?,?>> fieldMap = new HashMap<>();
			for(String field : newFields){
				fieldMap.put(field, ImmutableMap.of("type", "long"));
			}
			Map<String, Object> mapping = ImmutableMap.of("properties", fieldMap);
			nativeClient.admin().indices().preparePutMapping("*").setType("logs").setSource(mapping).get();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception while updating new mapping for existing indices. Exception: ",e);
		}
	}

	/**
	 * Rewrites postgres.conf.token in db_migration.conf in encrypted form when it is shorter than
	 * 15 characters and only letters, so a value that already holds other characters is left
	 * alone; for example "abcDEF" is encrypted and "abc123" is kept. A missing token makes the
	 * length call throw to the caller.
	 */
	private static void updateDBToken() throws Exception{
		String token = com.calvodex.ads.fw.util.CommonUtil.getProperty(System.getProperty("server.home") + File.separator + "conf" + File.separator + "db_migration.conf","postgres.conf.token");
		if(token.length() < 15 && StringUtils.isAlpha(token)){
			String encryptedValue = CryptoUtil.encrypt(token, 2);
			JSONObject property=new JSONObject();
			property.put("postgres.conf.token", encryptedValue);
			com.calvodex.ads.fw.util.CommonUtil.updateProperties(System.getProperty("server.home")+File.separator+"conf"+File.separator+"db_migration.conf", property);
		}
	}
	
	/**
	 * Updates the flow rate domain status in its own thread so startup does not wait; failures are
	 * logged inside that thread.
	 */
	private void initializeResourceCalculator(){
    	LOGGER.log(Level.INFO, "Resource Calculator:::::initializing resourceCalculatorThread");
    	Thread resourceCalculatorThread = new Thread("resourceCalculatorThread"){
    		public void run(){
    			try
    			{
    				FlowRateDataHandler.updateDomainStatus();		
    			}
    			catch(Exception e){    				
    				LOGGER.log(Level.INFO, "Exception in initializeResourceCalculator", e);
    			}
    		}
    	};
    	resourceCalculatorThread.start();
    }
	
	}
