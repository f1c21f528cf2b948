/*
 * Maintains log format definitions and their per-device configuration in the persistence layer. It
 * resolves format IDs and names, builds queries for application formats, and creates, renames and
 * deletes user-defined formats across the parser, ELA, ADS and device-type tables. It also writes
 * parser definitions out as XML files. Custom format creation gathers every new row in one
 * DataObject and commits it through the log type cache adapter, then notifies the LogFormatAdapter
 * resolved once at class load. The create, rename, delete and host-reassignment methods are static
 * synchronized, so they serialize on the class lock.
 */
package com.calvodex.itsf.common.logformats.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.logtypefields.LogType;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.logformats.adapter.LogFormatAdapter;
import com.calvodex.itsf.common.logformats.util.LogFormatUtil;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.customparser.util.ClpDbUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.SecurityConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.dom.DOMSource;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * All members are static; the only shared state is the logger and the adapter resolved in the
 * static block below.
 */
public class LogFormatHandler {

	private static final Logger LOGGER = Logger.getLogger(LogFormatHandler.class.getName());
	/**
	 * Supplies the name case convention, ADS field sets and the add, update, delete and
	 * device-change callbacks used below; it is shared by every call and fixed for the life of the
	 * class.
	 */
	private static final LogFormatAdapter LOG_FORMAT_ADAPTER;

	static {
		// A local is used so the final field can be assigned exactly once in the finally block,
		// whether the lookup succeeds or throws.
		LogFormatAdapter logFormatAdapter = null;
		try {
			// The empty boolean array is passed as the factory's varargs; the result is cast, so
			// an implementation of another type fails here and is logged like any other lookup
			// failure.
			logFormatAdapter = ((LogFormatAdapter) ObjectFactory.getInstance().getImpl("CUSTOM_LOG_FORMAT_UPDATE_IMPL_CLASS", new boolean[0]));
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting settings adapter : ", e);
		} finally {
			// When the lookup failed, the field is left null rather than keeping the class from
			// loading.
			LOG_FORMAT_ADAPTER = logFormatAdapter;
		}
	}

	/**
	 * Looks up the ELALogFormatDetails row whose FORMAT_IDENTITY equals the name and returns its
	 * FORMAT_ID; any exception is logged at SEVERE and turned into a null return.
	 */
	public static Long getFormatID(String formatName) {
		try{
			Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), formatName, QueryConstants.EQUAL);
			DataObject dobj = PersistenceHandler.getPersistence().get("ELALogFormatDetails", criteria);
			return  (Long) dobj.getFirstValue("ELALogFormatDetails", "FORMAT_ID");
		} catch(Exception exp) {
			LOGGER.log(Level.SEVERE, exp.getMessage()+" for formatName "+formatName);
		}
		return null;
	}

	/**
	 * Reverse of getFormatID: matches on FORMAT_ID and returns FORMAT_IDENTITY, or null after
	 * logging if the lookup throws.
	 */
	public static String getFormatName(Long formatId){
		try{
			Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), formatId, QueryConstants.EQUAL);
			DataObject dobj = PersistenceHandler.getPersistence().get("ELALogFormatDetails", criteria);
			return  (String) dobj.getFirstValue("ELALogFormatDetails", "FORMAT_IDENTITY");
		} catch(Exception exp) {
			LOGGER.log(Level.SEVERE, exp.getMessage()+" for formatId "+formatId);
		}
		return null;
	}	

	/**
	 * An explicit name always wins; only a null name falls back to the category's default format,
	 * so the category is dereferenced only in that case.
	 */
	public static LogFormats findLogFormat(DeviceCategory categorty, String formatName){		
		if(formatName != null) {
			return LogFormats.getFormat(formatName);
		} else {
			return categorty.getDefaultLogFormat();
		}		
	}	

	/**
	 * Notifies the collector(s) of the deletion before touching the database, then removes the
	 * device's source-file settings and finally its ELAConfiguredLogFormats row. Any failure is
	 * logged with the format id and rethrown, so the caller sees the original exception.
	 */
	public static void deleteFormatConfig(Long deviceId, Long formatId,LCModifiedCategory modifiedCategory) throws Exception{
		/*
		 * deleting the deviceformat details and notifying the collectors.
		 */
		try{
			// The collector is looked up before any rows are removed, since the lookup is keyed on
			// the device and format that are about to be deleted.
			Long collectorId = RLCDataUtil.getCollectorIdForSysApp(deviceId,formatId);
			LCModifiedData modifiedData = new LCModifiedData(deviceId,modifiedCategory,LCModifiedOperation.DELETE).setCollectorId(collectorId);			
			// Add-on deletions carry the id as an add-on id; every other category carries it as a
			// format id.
			ImplProvider.getLCUpdateImpl().handleUpdateRequest(modifiedCategory == LCModifiedCategory.ADDON ? modifiedData.setAddOnId(formatId) :modifiedData.setFormatId(formatId));
			
			// A second notice goes to the default native collector only when the device's
			// collector exists, is not that native collector, collector handling is not required,
			// and the system app is associated with that remote collector.
			if(collectorId != null && !collectorId.equals(LCCommonDataProvider.getDefaultnativeCollectorID()) &&
					!(DeviceUtil.isCollectorHandlingRequired()) && RLCDataUtil.isSysAppAssocaitedRemoteCollector(collectorId,deviceId, formatId)){
				// APPLICATION maps to REMOTE_APP_DEVICE and any other category to
				// REMOTE_ADDON_DEVICE for the notice sent to the native collector.
				LCModifiedData modifiedDataRemote = new LCModifiedData(deviceId,(modifiedCategory == LCModifiedCategory.APPLICATION)? LCModifiedCategory.REMOTE_APP_DEVICE : LCModifiedCategory.REMOTE_ADDON_DEVICE,LCModifiedOperation.DELETE);
				modifiedDataRemote.setCollectorId(LCCommonDataProvider.getDefaultnativeCollectorID());
				ImplProvider.getLCUpdateImpl().handleUpdateRequest(modifiedCategory == LCModifiedCategory.ADDON ? modifiedDataRemote.setAddOnId(formatId) :modifiedDataRemote.setFormatId(formatId));

			}
			Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, QueryConstants.EQUAL));
			// Must run before the configured-format rows are deleted, because its delete queries
			// reach the source-file rows only by joining through ELAConfiguredLogFormats on this
			// device and format.
			handleSourceFileDeletion(deviceId, formatId);
			ITSFDBUtil.deleteExistingRows("ELAConfiguredLogFormats",criteria);
		}
		catch (Exception exp) {
			LOGGER.log(Level.WARNING,"Error while deleting configured format id {0}, {1}",new Object[] { formatId, exp.getMessage() });
			throw exp;
		}	
	}

	/**
	 * Clears source-file settings reached through ELAEvtStoreExtendedFormats and the device's
	 * ELAConfiguredLogFormats row for the given format.
	 */
	private static void handleSourceFileDeletion(Long deviceId, Long formatId) throws DataAccessException {
		DeleteQuery sourceFileDeleteQuery = new DeleteQueryImpl("ELAEVTSourceFileConfig");
		sourceFileDeleteQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEvtStoreExtendedFormats",
				new String[] { "EXT_CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
		sourceFileDeleteQuery.addJoin(new Join("ELAEvtStoreExtendedFormats", "ELAConfiguredLogFormats",
				new String[] { "FORMAT_ID" }, new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, QueryConstants.EQUAL));
		// The first pass deletes only non-Windows source-file rows; the result of and() is passed
		// inline, so the variable still holds just the format and device match.
		sourceFileDeleteQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("ELAEVTSourceFileConfig", "IS_WINDOWS_SOURCE"), false, QueryConstants.EQUAL)));
		PersistenceHandler.getPersistence().delete(sourceFileDeleteQuery);

		// From here on the match is narrowed to Windows sources, so the two following deletes
		// remove the event-ID and provider rows that hang off Windows source files.
		criteria = criteria.and(new Criteria(Column.getColumn("ELAEVTSourceFileConfig", "IS_WINDOWS_SOURCE"), true, QueryConstants.EQUAL));
		// Event-ID rows are joined through the source-file, extended-format and configured-format
		// tables, so they match only when all three links exist.
		DeleteQuery eventIdDeleteQuery = new DeleteQueryImpl("ELAEVTLogEventIDConfig");
		eventIdDeleteQuery.addJoin(new Join("ELAEVTLogEventIDConfig", "ELAEVTSourceFileConfig",
				new String[] { "SOURCE_FILE_ID" }, new String[] { "SOURCE_FILE_ID" }, Join.INNER_JOIN));
		eventIdDeleteQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEvtStoreExtendedFormats",
				new String[] { "EXT_CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
		eventIdDeleteQuery.addJoin(new Join("ELAEvtStoreExtendedFormats", "ELAConfiguredLogFormats",
				new String[] { "FORMAT_ID" }, new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));
		eventIdDeleteQuery.setCriteria(criteria);
		PersistenceHandler.getPersistence().delete(eventIdDeleteQuery);

		// Same join chain and criteria as the event-ID delete, applied to provider rows.
		DeleteQuery providerDeleteQuery = new DeleteQueryImpl("ELAEVTLogProviderConfig");
		providerDeleteQuery.addJoin(new Join("ELAEVTLogProviderConfig", "ELAEVTSourceFileConfig",
				new String[] { "SOURCE_FILE_ID" }, new String[] { "SOURCE_FILE_ID" }, Join.INNER_JOIN));
		providerDeleteQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEvtStoreExtendedFormats",
				new String[] { "EXT_CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
		providerDeleteQuery.addJoin(new Join("ELAEvtStoreExtendedFormats", "ELAConfiguredLogFormats",
				new String[] { "FORMAT_ID" }, new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));
		providerDeleteQuery.setCriteria(criteria);
		PersistenceHandler.getPersistence().delete(providerDeleteQuery);
	}

	/**
	 * Removes everything attached to one extended-format FORMAT_ID in child-to-parent order.
	 * Event-ID and provider rows go first, then source files, then the extended-format rows. Each
	 * delete locates its rows by joining through the tables deleted later, so reordering would
	 * leave children unmatched.
	 */
	public static void deleteSourceFilesForExtendedFormats(Long configFormatId) throws DataAccessException {
		// Every delete in this method is filtered on the extended-format FORMAT_ID, never on a
		// device.
		Criteria criteria = new Criteria(Column.getColumn("ELAEvtStoreExtendedFormats", "FORMAT_ID"), configFormatId,
				QueryConstants.EQUAL);

		DeleteQuery eventIdDeleteQuery = new DeleteQueryImpl("ELAEVTLogEventIDConfig");
		eventIdDeleteQuery.addJoin(new Join("ELAEVTLogEventIDConfig", "ELAEVTSourceFileConfig",
				new String[] { "SOURCE_FILE_ID" }, new String[] { "SOURCE_FILE_ID" }, Join.INNER_JOIN));
		eventIdDeleteQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEvtStoreExtendedFormats",
				new String[] { "EXT_CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
		eventIdDeleteQuery.setCriteria(criteria);
		PersistenceHandler.getPersistence().delete(eventIdDeleteQuery);

		DeleteQuery providerDeleteQuery = new DeleteQueryImpl("ELAEVTLogProviderConfig");
		providerDeleteQuery.addJoin(new Join("ELAEVTLogProviderConfig", "ELAEVTSourceFileConfig",
				new String[] { "SOURCE_FILE_ID" }, new String[] { "SOURCE_FILE_ID" }, Join.INNER_JOIN));
		providerDeleteQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEvtStoreExtendedFormats",
				new String[] { "EXT_CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
		providerDeleteQuery.setCriteria(criteria);
		PersistenceHandler.getPersistence().delete(providerDeleteQuery);

		// This delete also requires an inner join to ELAConfiguredLogFormats, so only source files
		// whose extended format links to a configured format are removed.
		DeleteQuery sourceFileDeleteQuery = new DeleteQueryImpl("ELAEVTSourceFileConfig");
		sourceFileDeleteQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEvtStoreExtendedFormats",
				new String[] { "EXT_CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
		sourceFileDeleteQuery.addJoin(new Join("ELAEvtStoreExtendedFormats", "ELAConfiguredLogFormats",
				new String[] { "FORMAT_ID" }, new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));
		sourceFileDeleteQuery.setCriteria(criteria);
		PersistenceHandler.getPersistence().delete(sourceFileDeleteQuery);

		// Parent rows are removed last, after nothing still needs to join through them.
		DeleteQuery extendedFormatDeleteQuery = new DeleteQueryImpl("ELAEvtStoreExtendedFormats");
		extendedFormatDeleteQuery.setCriteria(criteria);
		PersistenceHandler.getPersistence().delete(extendedFormatDeleteQuery);
	}


	/**
	 * Regenerates parser XML files under a whitelisted directory. Predefined rules go to the
	 * directory itself and user-defined or custom rules to its custom subdirectory. lcFormatNames
	 * must hold at least one element: a first element of "*" selects every format, otherwise only
	 * the listed names. Any exception is logged at INFO and swallowed, so a failure leaves
	 * whatever files were already written.
	 */
	public static void formXmlForAgentLogFormats(String path,boolean isAgent,Persistence persistence, String[] lcFormatNames) {
		DataObject tempDO ;
		try{
			// Nothing is written, deleted or logged when the path fails the whitelist check.
			if(SecurityFileUtil.isFilePathMatched(path,SecurityConstants.whiteListedPaths))
			{
				File pathfile = new File(path);
				File customPathFile = new File(path,"custom");
				if(pathfile.exists()){
					// File.delete removes a directory only when it is empty, so existing XML files
					// may survive; each format's file is then overwritten or deleted by
					// formXmlFromLogFormatDO.
					pathfile.delete();
				}
				// mkdirs creates both the custom subdirectory and any missing parent, including
				// the path itself.
				customPathFile.mkdirs();												
				Table table = new Table("Parser_LogFormats");
				SelectQueryImpl query = new SelectQueryImpl(table);                                
				query.addSelectColumn(Column.getColumn("Parser_LogFormats", "*"));                                
				if(!lcFormatNames[0].equals("*")){
					query.setCriteria(new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"),lcFormatNames,QueryConstants.IN));
				}												
				tempDO = persistence.get(query);
				Iterator<?> keyIT = tempDO.getRows("Parser_LogFormats");            
				while(keyIT.hasNext()){            
					Row row = (Row) keyIT.next();
					String logFormat = (String) row.get("FORMAT_NAME");
					// The column is cast straight to int, so it must hold a non-null integer;
					// formats whose value is not 1 are skipped only for agent output.
					int isAgentSupported = (int) row.get("IS_AGENT_SUPPORTED");
					if ((isAgentSupported != 1) && isAgent) { 
						continue; 
					    }
						Boolean userDefined = (Boolean) row.get("USER_DEFINED");
						// USER_DEFINED is unboxed here, so a null value in that column throws and
						// ends the whole run through the outer catch.
						if (userDefined) {						
							// A user-defined format is written once, with all its enabled rules,
							// into the custom directory.
							formXmlFromLogFormatDO(customPathFile.getAbsolutePath(),
									logFormat,
									LogFormatHandler.getformatDOByName(persistence,logFormat,ITSFCommonUtil.addLogFormatEntryIfEmpty(logFormat))
									);
						} else {
							
							// For a predefined format, only rules not marked user-defined go to
							// the main directory.
							Criteria preDefinedCriteria = new Criteria(Column.getColumn("Parser_Rules", "USER_DEFINED"),false,QueryConstants.EQUAL);
							
							formXmlFromLogFormatDO(path,
									logFormat,
									LogFormatHandler.getformatDOByName(persistence,logFormat, ITSFCommonUtil.addLogFormatEntryIfEmpty(logFormat),preDefinedCriteria)
									);
							
							// The same predefined format is written a second time into the custom
							// directory, limited to the rules matched by the CLP criteria, so the
							// two files split one format's rules.
							formXmlFromLogFormatDO(customPathFile.getAbsolutePath(),
									logFormat,
									LogFormatHandler.getformatDOByName(persistence,logFormat, ITSFCommonUtil.addLogFormatEntryIfEmpty(logFormat),ClpDbUtil.getClpCriteria()));
						}
				}
			}
		} catch(Exception e){
			LOGGER.log(Level.INFO,"Exception occurred while creating xml from Data Object - {0}",e.getMessage());			
		}
	}
	
	/**
	 * Writes one format's DataObject as an XML file named after the format, or deletes that file
	 * when the DataObject is empty so no stale definition is left behind.
	 */
	public static void formXmlFromLogFormatDO(String path, String logFormat, DataObject formatDO) throws Exception {
		// The file name is derived from the format name, and that derived name is also the one
		// used for the XML root node below.
		logFormat = LogFormatUtil.fileNameWithoutExtForFormat(logFormat);
		String outputPath = path + File.separator+logFormat+".xml";		
		if (formatDO.isEmpty()) {
			File file = new File(outputPath);
			if (file.exists()) {
				file.delete();
			}
			return;
		}	
		// The DataObject is converted to a DOM element and then run through the
		// LogFormatFormatter.xml stylesheet under the server.home conf directory to produce the
		// output file.
		Element element = Do2XmlConverter.getXmlFromDO(formatDO,LogFormatUtil.xmlNodeNameForFormat(logFormat),true);
		DOMSource xmlSource = new DOMSource(element);
		ITSFCommonUtil.transformXmlDocument(xmlSource,System.getProperty("server.home") + File.separator + "conf" + File.separator + "LogFormatFormatter.xml",outputPath);
	}
	
	/**
	 * Convenience overload with no extra rule filter.
	 */
	public static DataObject getformatDOByName(Persistence persistence, String logFormat,Boolean addLogFormatEntryIfEmpty) throws Exception {		
		return getformatDOByName(persistence, logFormat, addLogFormatEntryIfEmpty, null);
	}

	/**
	 * Loads a format with its locale mappings, enabled rules and all rule children through left
	 * joins, ordered by rule PRIORITY via a descending-flagged sort column. The IS_ENABLE filter
	 * applies to the joined rule columns, so a format with no enabled rule rows yields an empty
	 * result. addLogFormatEntryIfEmpty is unboxed and must not be null; when true, an empty result
	 * is replaced by the bare Parser_LogFormats row.
	 */
	public static DataObject getformatDOByName(Persistence persistence, String logFormat,Boolean addLogFormatEntryIfEmpty,Criteria additionalCriteria) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Parser_LogFormats"));
		selectQuery.addJoin(new Join("Parser_LogFormats", "Parser_Locale2FormatMapping",new String[] { "FORMAT_ID" },new String[] { "FORMAT_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Parser_Locale2FormatMapping", "Parser_Rules",new String[] { "LOCALEMAP_ID" },new String[] { "LOCALEMAP_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Parser_Rules", "Parser_Attributes_Lookup",new String[] { "RULE_ID" },new String[] { "RULE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Parser_Rules", "Parser_Attributes_Transform",new String[] { "RULE_ID" },new String[] { "RULE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Parser_Rules", "Parser_Attributes",new String[] { "RULE_ID" },new String[] { "RULE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Parser_Rules", "Parser_RuleType",new String[] { "RULE_ID" },new String[] { "RULE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Parser_Rules", "Parser_ApplyWhen",new String[] { "RULE_ID" },new String[] { "RULE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Parser_Locale2FormatMapping", "Parser_Locale",new String[] { "LOCALE_ID" },new String[] { "LOCALE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Parser_Locale2FormatMapping", "Parser_Lookup_Group",new String[] { "LOCALEMAP_ID" },new String[] { "LOCALEMAP_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Parser_Lookup_Group", "Parser_Lookup",new String[] { "LOOKUP_GROUP_ID" },new String[] { "LOOKUP_GROUP_ID" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "*"));
		// Only selected Parser_Rules columns are loaded, so the resulting XML carries no other
		// rule columns.
		selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "RULE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "LOCALEMAP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "RULE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "RULE_CATEGORY"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "APPLY_ON"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "PRIORITY"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "USER_DEFINED"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "IS_ENABLE"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes_Lookup", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes_Transform", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_ApplyWhen", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_RuleType", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Locale", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Lookup_Group", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_Lookup", "*"));
		selectQuery.addSortColumn(new SortColumn( Column.getColumn("Parser_Rules", "PRIORITY"), false));

		Criteria cri = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), logFormat, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("Parser_Rules", "IS_ENABLE"), true, QueryConstants.EQUAL));
		// Extra criteria are ANDed onto the name and enabled-rule filter, which is how
		// formXmlForAgentLogFormats splits predefined and custom rules.
		if(additionalCriteria != null){cri = cri.and(additionalCriteria);}
		selectQuery.setCriteria(cri);

		DataObject dObj = persistence.get(selectQuery);

		// The fallback fetches the format row by name alone, so the caller still gets the format
		// header when no rule qualifies.
		if (addLogFormatEntryIfEmpty && dObj.isEmpty()) {
			dObj = persistence.get("Parser_LogFormats", new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"),logFormat, QueryConstants.EQUAL));
		}
		return dObj;
	}

	/**
	 * Resolves a format id only among application-category formats outside the exclusion list;
	 * unlike getFormatID, exceptions from the lookup propagate.
	 */
	public static Long getAppFormatID(String formatName) throws DataAccessException{
		SelectQueryImpl selectQuery = getApplicationSQ();
		Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails",
				"FORMAT_IDENTITY"), formatName, QueryConstants.EQUAL);
		// The name match is ANDed onto the category and exclusion criteria already on the query,
		// rather than replacing them.
		selectQuery.setCriteria(selectQuery.getCriteria().and(criteria));

		DataObject dobj = PersistenceHandler.getPersistence().get(selectQuery);
		return (Long) dobj.getFirstValue("ELALogFormatDetails", "FORMAT_ID");
	}

	/**
	 * Defaults to exclusion on, the two application categories, and no extra excluded names.
	 */
	public static SelectQueryImpl getApplicationSQ(){
		return getApplicationSQ(true,null,null);
	}

	/**
	 * Builds an ELALogFormatDetails query inner-joined to its category, so formats without a
	 * category row never appear. A null categoryNames means APPLICATION and ME_APPLICATION, and
	 * the exclusion list is added only when isExcludeNeeded is true.
	 */
	public static SelectQueryImpl getApplicationSQ(boolean isExcludeNeeded ,String[] categoryNames ,String[] excludeFormats){
		if(categoryNames == null){
			categoryNames = new String[]{"APPLICATION", "ME_APPLICATION"};
		}
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELALogFormatDetails"));
		selectQuery.addJoin(new Join("ELALogFormatDetails",
				"ELALogFormatCategory", new String[] { "CATEGORY_ID" },
				new String[] { "CATEGORY_ID" }, Join.INNER_JOIN));

		selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"),categoryNames,QueryConstants.IN);
		if(isExcludeNeeded){
			criteria = criteria.and(getAppExcludeCriteria(excludeFormats) );
		}
		selectQuery.setCriteria(criteria);
		return selectQuery;
	}	
	
	public static Criteria getAppExcludeCriteria(){
		return getAppExcludeCriteria(null);
	}

	/**
	 * Always excludes the fixed set of built-in identities and adds a second NOT_IN over the
	 * caller's names when they are given; both filters must pass.
	 */
	public static Criteria getAppExcludeCriteria(String[] excludeFormats) {
		String[] formatName = new String[] { "cisco_archive",
				"syslog", "sys_archive", "Unknown", "VCenter", "win_archive" };
		Criteria criteria = new Criteria(Column.getColumn(
				"ELALogFormatDetails", "FORMAT_IDENTITY"), formatName,
				QueryConstants.NOT_IN);
		if (excludeFormats != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatDetails",
							"FORMAT_IDENTITY"), excludeFormats,QueryConstants.NOT_IN));
		}
		return criteria ;
	}
	/**
	 * Creates a user-defined format and commits all its rows in one update through the log type
	 * cache adapter. It fails fast with a status code when the feature limit is reached. SYSLOG
	 * formats receive copies of the Unix parser rules and field mappings; other categories get the
	 * configured default ADS fields. Returns the stored name after both naming conventions are
	 * applied.
	 */
	public static synchronized String addCustomFormat(String formatName, String categoryName, JSONObject otherDetails)
			throws Exception {
		checkAllowedLogFormatLimit();
		LogTypeCacheAdapter logTypeCacheAdapter = (LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL", new boolean[0]);
		DataObject dataObject = PersistenceHandler.getPersistence().constructDataObject();

		// The display name keeps the result of the custom-format convention, while the stored
		// identity also gets the adapter's case convention, so the two can differ in case.
		formatName = LogFormatUtil.changeToCustomFormatConvention(formatName);
		String formatDisplayName = formatName;
		// This dereferences the adapter resolved at class load, before any row is written.
		formatName = LOG_FORMAT_ADAPTER.toLogFormatNameCaseConvention(formatName);

		long categoryId = LogFormatUtil.getElaLogFormatCategoryId(categoryName);

		// Log Format Row
		Row parserLogFormatRow = new Row("Parser_LogFormats");
		parserLogFormatRow.set("FORMAT_NAME", formatName);
		parserLogFormatRow.set("FORMAT_DESC", formatDisplayName);
		parserLogFormatRow.set("USER_DEFINED", true);

		// Each of these columns is set only if the caller's JSON holds the key; otherwise the row
		// keeps its column default.
		setColumnValue("IS_FILE_IMPORT_SUPPORTED", parserLogFormatRow, otherDetails);
		setColumnValue("IS_AGENT_SUPPORTED", parserLogFormatRow, otherDetails);
		setColumnValue("LOG_PREFIX", parserLogFormatRow, otherDetails);

		dataObject.addRow(parserLogFormatRow);

		// ELA Log Format Details Row
		Row formatDetailsRow = new Row("ELALogFormatDetails");
		formatDetailsRow.set("FORMAT_IDENTITY", formatName);
		formatDetailsRow.set("FORMAT_DISPLAYNAME", formatDisplayName);
		formatDetailsRow.set("FORMAT_DESCRIPTION", formatDisplayName);
		formatDetailsRow.set("CATEGORY_ID", categoryId);
		dataObject.addRow(formatDetailsRow);

		// Locale to LogFormat Map Row
		Criteria criteria = new Criteria(Column.getColumn("Parser_Locale", "LOCALE"), "en_US", QueryConstants.EQUAL);
		DataObject parserLocaleDataObject = PersistenceHandler.getPersistence().get("Parser_Locale", criteria);
		Row parserLocaleFirstRow = parserLocaleDataObject.getFirstRow("Parser_Locale");
		
		Row localeFormatMappingRow = new Row("Parser_Locale2FormatMapping");
		localeFormatMappingRow.set("LOCALE_ID", parserLocaleFirstRow.get("LOCALE_ID"));
		// Links the mapping to the format row added above within the same DataObject.
		localeFormatMappingRow.set("FORMAT_ID", parserLogFormatRow.get("FORMAT_ID"));
		// The mapping id is generated now rather than at commit, because the copied SYSLOG rules
		// and the lookup group below must reference it.
		localeFormatMappingRow.set("LOCALEMAP_ID", DBUtilHandler.generateUniqueId("Parser_Locale2FormatMapping", "LOCALEMAP_ID"));
		dataObject.addRow(localeFormatMappingRow);

		// ADS Specific Rows
		LogType adsLogType = new LogtypeFieldHandler().addLogtype(formatDisplayName, false, formatName);
		Row deviceTypeDetailsRow = new Row("DeviceTypeDetails");
		deviceTypeDetailsRow.set("DISPLAY_NAME", formatDisplayName);
		deviceTypeDetailsRow.set("DEVICE_NAME", formatName);
		deviceTypeDetailsRow.set("IMAGE_NAME", "icons/unknown.gif");
		setColumnValue("GROUP_ID", deviceTypeDetailsRow, otherDetails);

		dataObject.addRow(deviceTypeDetailsRow);

		// Collects the field names passed to onFormatAdd; for SYSLOG it ends up holding only the
		// syslog fields that are not defaults.
		Set<String> fields = new HashSet<>(); //specific fields required for adding a new format
		if(categoryName.equals("SYSLOG")){
			// Copy the Unix parser rows
            Long localeFormatMapId = (Long)localeFormatMappingRow.get("LOCALEMAP_ID");
			List<String> parserTables = new ArrayList<String>(Arrays.asList("Parser_LogFormats",
                    "Parser_Locale2FormatMapping",
                    "Parser_Rules",
                    "Parser_Attributes",
                    "Parser_Attributes_Lookup",
                    "Parser_Lookup_Group",
                    "Parser_Lookup",
                    "Parser_RuleType"));

			// The source is the predefined Unix format: only rule category 1 and rules whose
			// USER_DEFINED is not true are copied.
			Criteria parserCriteria = new Criteria(Column.getColumn("Parser_LogFormats","FORMAT_NAME"),"Unix",QueryConstants.EQUAL);
			parserCriteria = parserCriteria.and(new Criteria(Column.getColumn("Parser_Rules","RULE_CATEGORY"),1,QueryConstants.EQUAL));
			parserCriteria = parserCriteria.and(new Criteria(Column.getColumn("Parser_Rules","USER_DEFINED"),true,QueryConstants.NOT_EQUAL));

			// The first table is the query base; every later table is left-joined, so rules with
			// no attributes, lookups or rule types are still returned.
			boolean[] isLeftJoin = new boolean[] {false, true, true, true, true, true, true, true};
			
			SelectQuery parserSQ = QueryConstructor.get(parserTables, isLeftJoin, parserCriteria);
			DataObject parserLogFormatDo = DBHandler.getPersistence().get(parserSQ);
			
			Iterator<?> parserRulesIterator = parserLogFormatDo.getRows("Parser_Rules");
			while (parserRulesIterator.hasNext()) {
				// Each source rule becomes a new rule under the new locale map with a freshly
				// generated RULE_ID. Its attribute, lookup and rule-type children are then copied
				// under that new id.
				Row parserRulesRow = (Row) parserRulesIterator.next();
				Row newParserRulesRow = new Row("Parser_Rules");
				newParserRulesRow.set("LOCALEMAP_ID", localeFormatMapId);
				newParserRulesRow.set("USER_DEFINED", parserRulesRow.get("USER_DEFINED"));
				newParserRulesRow.set("RULE_NAME", parserRulesRow.get("RULE_NAME"));
				newParserRulesRow.set("APPLY_ON", parserRulesRow.get("APPLY_ON"));
				newParserRulesRow.set("IS_ENABLE", parserRulesRow.get("IS_ENABLE"));
				newParserRulesRow.set("PRIORITY", parserRulesRow.get("PRIORITY"));
				newParserRulesRow.set("RULE_CATEGORY", parserRulesRow.get("RULE_CATEGORY"));
				newParserRulesRow.set("SAMPLE_LOG", parserRulesRow.get("SAMPLE_LOG"));
				newParserRulesRow.set("RULE_ID", DBUtilHandler.generateUniqueId("Parser_Rules", "RULE_ID"));
				dataObject.addRow(newParserRulesRow);
				Long ruleId = (Long) newParserRulesRow.get("RULE_ID");

				// Parser Attributes row
				Iterator<?> attributesIterator = parserLogFormatDo.getRows("Parser_Attributes", parserRulesRow);
				while (attributesIterator.hasNext()) {
					Row attributesRow = (Row) attributesIterator.next();
					Row newAttributesRow = new Row("Parser_Attributes");
					newAttributesRow.set("RULE_ID", ruleId);
					newAttributesRow.set("KEY", attributesRow.get("KEY"));
					newAttributesRow.set("VALUE", attributesRow.get("VALUE"));
					newAttributesRow.set("GROUP_NUMBER", attributesRow.get("GROUP_NUMBER"));
					dataObject.addRow(newAttributesRow);
				}

				// Parser Attributes Lookup
				Iterator<?> attributesLookupIterator = parserLogFormatDo.getRows("Parser_Attributes_Lookup", parserRulesRow);
				while (attributesLookupIterator.hasNext()) {
					Row attributesLookupRow = (Row) attributesLookupIterator.next();
					Row newAttributesLookupRow = new Row("Parser_Attributes_Lookup");
					newAttributesLookupRow.set("RULE_ID", ruleId);
					// The lookup group id is copied as it stands in the source row, not remapped
					// to the group created below.
					newAttributesLookupRow.set("LOOKUP_GROUP_ID", attributesLookupRow.get("LOOKUP_GROUP_ID"));
					newAttributesLookupRow.set("INPUT_KEY", attributesLookupRow.get("INPUT_KEY"));
					newAttributesLookupRow.set("REGEX", attributesLookupRow.get("REGEX"));
					dataObject.addRow(newAttributesLookupRow);
				}
				// Parser RuleType
				Iterator<?> ruleTypeIterator = parserLogFormatDo.getRows("Parser_RuleType", parserRulesRow);
				while (ruleTypeIterator.hasNext()) {
					Row ruleTypeRow = (Row) ruleTypeIterator.next();
					Row newRuleTypeRow = new Row("Parser_RuleType");
					newRuleTypeRow.set("RULE_ID", ruleId);
					newRuleTypeRow.set("TYPE", ruleTypeRow.get("TYPE"));
					newRuleTypeRow.set("RAW_PATTERN", ruleTypeRow.get("RAW_PATTERN"));
					newRuleTypeRow.set("REGEX_PATTERN", ruleTypeRow.get("REGEX_PATTERN"));
					newRuleTypeRow.set("VALUE_SEPARATOR", ruleTypeRow.get("VALUE_SEPARATOR"));
					newRuleTypeRow.set("KEY_SEPARATOR", ruleTypeRow.get("KEY_SEPARATOR"));
					dataObject.addRow(newRuleTypeRow);
				}
			}

			//Parser_Lookup_Group 
			Row newLookupGroupRow = new Row("Parser_Lookup_Group");
			newLookupGroupRow.set("LOCALEMAP_ID", localeFormatMapId);
			dataObject.addRow(newLookupGroupRow);

			newLookupGroupRow.set("LOOKUP_GROUP_ID", DBUtilHandler.generateUniqueId("Parser_Lookup_Group", "LOOKUP_GROUP_ID"));
			Long lookupGroupId = (Long) newLookupGroupRow.get("LOOKUP_GROUP_ID");
			
			//Parser Lookup
			Iterator<?> parserLookupIterator = parserLogFormatDo.getRows("Parser_Lookup");
			
			while (parserLookupIterator.hasNext()) {
				Row parserLookupRow = (Row) parserLookupIterator.next();
				Row newParserLookupRow = new Row("Parser_Lookup");
				newParserLookupRow.set("LOOKUP_GROUP_ID", lookupGroupId);
				newParserLookupRow.set("KEY", parserLookupRow.get("KEY"));
				newParserLookupRow.set("VALUE", parserLookupRow.get("VALUE"));
				dataObject.addRow(newParserLookupRow);
			}
			
			// ADS Specific Rows
			List<String> adsTable = new ArrayList<String>(Arrays.asList("ADSFields",
                    "ADSLogTypeVsFields",
                    "ADSLogTypes"));
			boolean[] isjoin = {false, true, true};
			// The default fields are part of the database filter but are removed from the set
			// afterwards, so only the extra syslog fields reach onFormatAdd.
			Collection<String> defaultFields = LOG_FORMAT_ADAPTER.getDefaultAdsFieldName();
			fields.addAll(defaultFields);
			fields.addAll(LOG_FORMAT_ADAPTER.getSyslogAdsFields());

			Criteria adsCrit = new Criteria(Column.getColumn("ADSFields","NAME"),fields.toArray(),QueryConstants.IN,true);
			fields.removeAll(defaultFields); // Removing default fields
			// Only field mappings of the existing unix log type are copied, keeping their view,
			// index and priority flags but pointing them at the new log type.
			adsCrit = adsCrit.and(new Criteria(Column.getColumn("ADSLogTypes","SERVER_VALUE"),"unix",QueryConstants.EQUAL));

			SelectQuery adsFieldsSQ = QueryConstructor.get(adsTable, isjoin, adsCrit);
			DataObject adsFieldsDO = PersistenceHandler.getPersistence().get(adsFieldsSQ);
		
			Iterator<?> adsFieldsVsLogtypeMap = adsFieldsDO.getRows("ADSLogTypeVsFields");
			while (adsFieldsVsLogtypeMap.hasNext()) {
				Row adsFieldsVsLogtype = (Row) adsFieldsVsLogtypeMap.next();
				Row newAdsFieldsVsLogtype = new Row("ADSLogTypeVsFields");
				newAdsFieldsVsLogtype.set("FIELD_ID", adsFieldsVsLogtype.get("FIELD_ID"));
				newAdsFieldsVsLogtype.set("LOGTYPE_ID", adsLogType.getLogTypeId());
				newAdsFieldsVsLogtype.set("IS_VIEW_FIELD", adsFieldsVsLogtype.get("IS_VIEW_FIELD"));
				newAdsFieldsVsLogtype.set("IS_INDEXED_FIELD", adsFieldsVsLogtype.get("IS_INDEXED_FIELD"));
				newAdsFieldsVsLogtype.set("PRIORITY", adsFieldsVsLogtype.get("PRIORITY"));
				dataObject.addRow(newAdsFieldsVsLogtype);
			}
		}else{
			// ADS Specific Rows
			fields.addAll(Arrays.asList(ObjectFactory.getServiceProperty("ads.search.fields.fieldSelection.defaultFields", "").split(",")));
			Criteria adsCrit = new Criteria(Column.getColumn("ADSFields","NAME"),fields.toArray(),QueryConstants.IN,true);
			adsCrit = adsCrit.and(new Criteria(Column.getColumn("ADSFields","IS_PREDEFINED"),true,QueryConstants.EQUAL));
			SelectQuery adsFieldsSQ = new SelectQueryImpl(Table.getTable("ADSFields"));
			adsFieldsSQ.setCriteria(adsCrit);
			adsFieldsSQ.addSelectColumn(Column.getColumn("ADSFields", "*"));
			// This query goes through the log type cache adapter rather than direct persistence.
			Iterator<?> adsFields = logTypeCacheAdapter.getDataObject(adsFieldsSQ).getRows("ADSFields");
			while (adsFields.hasNext()) {
				 Row adsField = (Row) adsFields.next();
				 Row newAdsFieldsVsLogtype = new Row("ADSLogTypeVsFields");
				 newAdsFieldsVsLogtype.set("FIELD_ID", adsField.get("FIELD_ID"));
				 newAdsFieldsVsLogtype.set("LOGTYPE_ID", adsLogType.getLogTypeId());
				 // Every mapped default field is made both a view field and an indexed field, with
				 // no priority set.
				 newAdsFieldsVsLogtype.set("IS_VIEW_FIELD", true);
				 newAdsFieldsVsLogtype.set("IS_INDEXED_FIELD", true);
				 dataObject.addRow(newAdsFieldsVsLogtype);
			}
		} 
		// All rows built above are committed in this single call; nothing is written to these
		// tables before it.
		logTypeCacheAdapter.update(dataObject);
		LOG_FORMAT_ADAPTER.onFormatAdd(adsLogType,fields);
		// Both caches are set to null after the commit so that later reads do not use log type
		// data from before the new format.
		SearchUtil.setPredefinedLogTypeData(null);
		logTypeCacheAdapter.setLogTypeFieldDetails(null);
		LOGGER.log(Level.INFO,"New custom log format created: {0}",formatName);
		return formatName;
	}

	/**
	 * Runs only when the CUSTOM_LOG_FORMAT feature is enabled. Any exception from the limit check
	 * is replaced by a base status code carrying the format-limit message key, so the original
	 * cause is not passed on.
	 */
	private static void checkAllowedLogFormatLimit() throws Exception {
        FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
        String featureName = "CUSTOM_LOG_FORMAT";
        if (featureAdapter.isEnabled(featureName)) {
            try {
                featureAdapter.validateFeatureLimit(featureName, new Object[0]);
            } catch (Exception e) {
                throw BaseStatusCode.getBaseStatusCode(4097, "its.clp.formatLimitReached");
            }
        }
    }

    /**
     * JSONObject.opt returns null only for a missing key, so absent keys leave the row untouched
     * while present values, including JSON null, are set.
     */
    private static void setColumnValue(String columnName, Row row, JSONObject details) {
		Object columnValue = details.opt(columnName);
		if(columnValue != null) {
			row.set(columnName, columnValue);
		}
	}

	/**
	 * Renames a format in four tables, each matched by the old name, and sets the new display name
	 * as both identity and display text. The stored name is not passed through the case convention
	 * used at creation. Each update is issued separately, and the adapter is told the old name
	 * afterwards.
	 */
	public static synchronized void updateFormat(String formatName,String formatDisplayName,String categoryName,JSONObject otherDetails) throws Exception {
		long categoryId = LogFormatUtil.getElaLogFormatCategoryId(categoryName);

		UpdateQuery logFormatUQ = new UpdateQueryImpl("Parser_LogFormats");
		logFormatUQ.setUpdateColumn("FORMAT_DESC", formatDisplayName);
		logFormatUQ.setUpdateColumn("FORMAT_NAME", formatDisplayName);
		// otherDetails.get throws when the key is missing, so IS_FILE_IMPORT_SUPPORTED is
		// required; this happens before any update is issued.
		logFormatUQ.setUpdateColumn("IS_FILE_IMPORT_SUPPORTED", otherDetails.get("IS_FILE_IMPORT_SUPPORTED"));
		logFormatUQ.setCriteria(new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"),formatName, QueryConstants.EQUAL));
		CommonUtil.getPersistence().update(logFormatUQ);

		UpdateQuery logFormatDetailsUQ = new UpdateQueryImpl("ELALogFormatDetails");
		logFormatDetailsUQ.setUpdateColumn("FORMAT_IDENTITY", formatDisplayName);
		logFormatDetailsUQ.setUpdateColumn("FORMAT_DISPLAYNAME", formatDisplayName);
		logFormatDetailsUQ.setUpdateColumn("FORMAT_DESCRIPTION", formatDisplayName);
		logFormatDetailsUQ.setUpdateColumn("CATEGORY_ID", categoryId);
		logFormatDetailsUQ.setCriteria(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"),formatName, QueryConstants.EQUAL));
		CommonUtil.getPersistence().update(logFormatDetailsUQ);

		UpdateQuery adsLogtypeUQ = new UpdateQueryImpl("ADSLogTypes");
		adsLogtypeUQ.setUpdateColumn("NAME", formatDisplayName);
		adsLogtypeUQ.setUpdateColumn("SERVER_VALUE", formatDisplayName);
		adsLogtypeUQ.setCriteria(new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"),formatName, QueryConstants.EQUAL));
		CommonUtil.getPersistence().update(adsLogtypeUQ);

		UpdateQuery deviceTypeUQ = new UpdateQueryImpl("DeviceTypeDetails");
		deviceTypeUQ.setUpdateColumn("DISPLAY_NAME", formatDisplayName);
		deviceTypeUQ.setUpdateColumn("DEVICE_NAME", formatDisplayName);
		// GROUP_ID is also required, but it is read only after three tables have already been
		// updated.
		deviceTypeUQ.setUpdateColumn("GROUP_ID", otherDetails.get("GROUP_ID"));
		deviceTypeUQ.setCriteria(new Criteria(Column.getColumn("DeviceTypeDetails", "DEVICE_NAME"),formatName, QueryConstants.EQUAL));
		CommonUtil.getPersistence().update(deviceTypeUQ);

		LOG_FORMAT_ADAPTER.onFormatUpdate(formatName);

		LOGGER.log(Level.INFO,"Log format updated successfully: {0}",formatName);
	}

	/**
	 * Removes a format's detail row, its parser format row (joined to its locale mappings), its
	 * ADS log type through the cache adapter, and its device type row, in that order, then
	 * notifies the adapter.
	 */
	public static synchronized void deleteFormat(String formatName) throws Exception {

		DeleteQuery elaLogFormatDQ = new DeleteQueryImpl("ELALogFormatDetails");
		elaLogFormatDQ.setCriteria(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"),formatName, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(elaLogFormatDQ);

		DeleteQuery logFormatDQ = new DeleteQueryImpl("Parser_LogFormats");
		logFormatDQ.addJoin(new Join("Parser_LogFormats", "Parser_Locale2FormatMapping",new String[] { "FORMAT_ID" },new String[] { "FORMAT_ID" },Join.LEFT_JOIN));
		logFormatDQ.setCriteria(new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"),formatName, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(logFormatDQ);

		LogTypeCacheAdapter logtypeCacheImpl = (LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL", new boolean[0]);
		// The log type is deleted through the cache adapter, so its cache stays consistent with
		// the table.
		logtypeCacheImpl.delete(new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"),formatName, QueryConstants.EQUAL));

		DeleteQuery deviceTypeDQ = new DeleteQueryImpl("DeviceTypeDetails");
		deviceTypeDQ.setCriteria(new Criteria(Column.getColumn("DeviceTypeDetails", "DEVICE_NAME"),formatName, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(deviceTypeDQ);

		LOG_FORMAT_ADAPTER.onFormatDelete(formatName);
		LOGGER.log(Level.INFO,"Log format deleted successfully: {0}",formatName);
	}

	/**
	 * Finds every host whose HostDetails TYPE equals the format name, through an inner join to
	 * Hosts, and reassigns each one to the Unix format. Each reassignment is logged; the first
	 * exception stops the loop, leaving later hosts unchanged.
	 */
	public static synchronized void resetToDefaultFormat(String formatName, String type, ResponseBuilder responseBuilder) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(
				new Table("HostDetails"));
		selectQuery.addSelectColumn(Column.getColumn(
				"HostDetails", "HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn(
				"HostDetails", "TYPE"));
		selectQuery.addJoin(new Join(new Table("HostDetails"),
				new Table("Hosts"),
				new String[] { "HOST_ID" },
				new String[] { "HOST_ID" }, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("Hosts",
				"HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts",
				"HOST_NAME"));
		Criteria criteria = new Criteria(Column.getColumn(
				"HostDetails", "TYPE"), formatName,
				QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);

		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		Iterator<Row> hostsRows = (Iterator<Row>) dataObject
				.getRows("Hosts");
		while (hostsRows.hasNext()) {
			String hostName = (String) hostsRows.next().get(
					"HOST_NAME");
			updateHostToUnix(hostName, responseBuilder);
			LOGGER.log(Level.INFO,
					"Devices associated with {0} assigned to default log format",
					formatName);
		}
	}

	/**
	 * Rebuilds the host's device record from the node cache and submits it to the UNIX category's
	 * config handler as a Unix-format source. A false result sets status 7432 on the response;
	 * only a successful update triggers the adapter's device log type callback.
	 */
	public static synchronized void updateHostToUnix(String hostName,
			ResponseBuilder responseBuilder) throws Exception {
		Long userId = UserHandler.getUserId();
		DeviceCategory category = DeviceCategory.UNIX;
		NetworkNodeInfo nodeInfo = NodeCacheHandler
				.getNetworkNodeInfo(hostName);
		JSONObject deviceInfo = new JSONObject();
		deviceInfo.put("NAME", nodeInfo.getName());
		deviceInfo.put("DISPLAYNAME", nodeInfo.getDisplayname());
		deviceInfo.put("NODE_INFO_ID", nodeInfo.getSerialID());
		deviceInfo.put("SITE_ID", nodeInfo.getSiteID());
		deviceInfo.put("IPADDRESS", nodeInfo.getIpaddress());
		deviceInfo.put("REFRESH_ENABLED", nodeInfo.isRefeshEnabled());
		deviceInfo.put("USER_ID", userId);
		// The device id is looked up under the SYSLOG format for this node, and that id identifies
		// the record being updated.
		deviceInfo.put("DEVICE_ID", DeviceUtil.getDeviceId(nodeInfo.getSerialID(), LogFormats.SYSLOG));
		deviceInfo.put("DEVICE_CATEGORY", category.getCategoryName());
		deviceInfo.put("LOG_FORMAT", LogFormats.UNIX.getFormatName());
		boolean updateStatus = category.getDeviceConfigHandler().updateSingleSource(deviceInfo, responseBuilder, category);
		if (!updateStatus) {
			responseBuilder.setStatus(BaseStatusCode
					.getBaseStatusCode(7432));
		} else {
			// The device id is read back from the JSON built above, so the callback receives the
			// same id that was submitted.
			LOG_FORMAT_ADAPTER.onDeviceLogTypeChange(deviceInfo.getLong("DEVICE_ID"));
		}
	}
}
