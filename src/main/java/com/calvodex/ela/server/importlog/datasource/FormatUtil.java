/*
 * Works out which log format an imported file uses, and keeps the format rows behind it. An
 * instance reads up to six non-empty header lines from a marked reader, decrypting them when the
 * file path ends in "_enc", then resets the reader so the caller can read the file again from the
 * start. getFormatId() tests those lines against header rules in PRIORITY order and passes the
 * first match to a subformat identifier. Static helpers look up format columns by id or name,
 * keeping non-null results in per-field caches. createNewFormat builds a custom APPLICATION format
 * named after the device and file when none exists yet.
 */
package com.calvodex.ela.server.importlog.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.imp.AbstractEncryptionHandler;
import com.adventnet.sa.server.imp.Encryption256Bit;
import com.adventnet.sa.server.imp.EncryptionAPI;
import com.adventnet.sa.server.parser.DbUtil;
import com.adventnet.sa.server.univlogparser.FormatIdentifier;
import com.google.code.regexp.NamedPattern;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.logsource.LogSourceCallBackFactory;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.logformats.util.LogFormatUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.elasticsearch.common.Strings;
import org.json.JSONObject;

/**
 * Instance state is limited to the header lines gathered by the constructor. All other members are
 * static and share the caches below across threads.
 */
public class FormatUtil {
	private static final Logger LOGGER = Logger.getLogger(FormatUtil.class.getName());

	private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();

	/**
	 * Caches keyed by format id (the LOCALEMAP_ID of Parser_Locale2FormatMapping). The getters
	 * only put non-null values, so an id with no row is queried again on every call.
	 */
	private static Cache<Long, String> formatIdNameCache = new Cache<>();
	private static Cache<Long, String> formatIdReportTableCache = new Cache<>();
	private static Cache<Long, String> formatIdDescCache = new Cache<>();
	private static Cache<Long, Long> formatReportIdCache = new Cache<>();
	private static Cache<Long, String> formatIdReportName = new Cache<>();
	private static Cache<Long, Boolean> formatIdUserDefined = new Cache<>();
	private static Cache<Long, Integer> formatIdMultiLineCountCache = new Cache<>();
	/**
	 * Filled only by the constructor. The loop checks size() <= MAX_CHECK_LINE before each add, so
	 * sizes 0 to 5 admit a line and the list tops out at 6 entries.
	 */
	private ArrayList<String> headerLines = new ArrayList<String>();


	/**
	 * Read once at class load. Integer.parseInt throws on a missing property, so class
	 * initialization fails unless READ_AHEAD_LIMIT is set. The value is the mark limit for every
	 * mark/reset pair here; reading past it can make reset fail.
	 */
	private static final int READ_AHEAD_LIMIT = Integer.parseInt(System.getProperty("READ_AHEAD_LIMIT"));
	public static final long CSV_FORMAT=101;
	/**
	 * Same value that getFormatId(String) returns when no mapping row is found.
	 */
	public static final long UNSUPPORTED_FORMAT = -4;

	/**
	 * Stays null if the category query in the static block throws DataAccessException.
	 */
	private static Long applicationCategoryId = null;

	/*
	 * Load the category id of the APPLICATION log format category
	 */
	static {
		// Only DataAccessException is caught here, so the class still loads when the category
		// lookup fails.
		try {
			SelectQuery categoryQuery = new SelectQueryImpl(Table.getTable("ELALogFormatCategory"));
			categoryQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory", "*"));
			categoryQuery.setCriteria(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"),
					"APPLICATION", QueryConstants.EQUAL));
			DataObject categoryDobj = DataAccess.get(categoryQuery);
			applicationCategoryId = (Long) categoryDobj.getFirstRow("ELALogFormatCategory").get("CATEGORY_ID");
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reader must support mark/reset, and fileSource must map this exact reader object to its
	 * file path. The path decides whether lines are decrypted.
	 */
	public FormatUtil(java.io.BufferedReader localBufferedReader, FileSource fileSource) throws IOException, DataAccessException {
		BufferedReader br = null;
		try {
			br = localBufferedReader;
			// Marks before any read so the reset below can return the caller to the first line.
			br.mark(READ_AHEAD_LIMIT);
			String inline = null;
			
			// The map is keyed by the reader instance itself, not by a name.
			String encPath=(String) fileSource.getFilePathMap().get(br);
			// "_256_enc" is tested before the plain "_enc" case, so such files get the 256-bit
			// handler. Every other "_enc" path uses EncryptionAPI.
			if (encPath!=null && !Strings.isNullOrEmpty(encPath) && encPath.endsWith("_enc")) {
				AbstractEncryptionHandler encryption=null;
				if(encPath.endsWith("_256_enc")) {
					encryption= Encryption256Bit.getInstance(encPath);
				}else {
					encryption = EncryptionAPI.getInstance(encPath);
				}
				// readEncryptedLine pulls one stored line and decryptLog turns it into text. A
				// line that decrypts to empty is dropped and does not count toward the limit.
				while( (inline = encryption.readEncryptedLine(br)) != null && headerLines.size() <= MAX_CHECK_LINE) {
					inline = encryption.decryptLog(inline, false);

					if (!Strings.isNullOrEmpty(inline)) {
						headerLines.add(inline);
					}
				}
			}else {
				// Blank lines are skipped and do not use up one of the six header slots.
				while( (inline = br.readLine()) != null && headerLines.size() <= MAX_CHECK_LINE) {
					if (!Strings.isNullOrEmpty(inline)) {
						headerLines.add(inline);
					}
				}
			}
			// If an IOException is thrown before this point, it is only printed. headerLines keeps
			// what was read, and the reader stays wherever the failure left it.
			br.reset();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	public ArrayList<String> getHeaderLines() {
		return headerLines;
	}

	/**
	 * Get Log Format ID from Log Format Name. If format id not found, -4 is returned
	 * @param formatName LogFormat Name
	 * @return LogFormatID
	 * @throws DataAccessException
	 */
	public static synchronized long getFormatId(String formatName) throws DataAccessException {
		// Synchronized on the class, like createNewFormat and addNewFormat, so a name lookup
		// cannot overlap a format being created. Only the first mapping row is used; with none, -4
		// is returned.
		long formatid = -4;
		Criteria cr = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"),
				formatName, QueryConstants.EQUAL);
		DataObject dataObj = PERSISTENCELITE.get(Arrays.asList(new String[] { "Parser_LogFormats","Parser_Locale2FormatMapping" }), cr);
		Iterator<Row> draItr = dataObj.getRows("Parser_Locale2FormatMapping");
		if (draItr.hasNext()) {
			Row rule = draItr.next();
			formatid = Long.parseLong(rule.get("LOCALEMAP_ID").toString());
		}
		return formatid;
	}

	/**
	 * Get Log Format ID from Report ID. If format id not found, -4 is returned
	 * @param reportid Report ID
	 * @return LogFormatID
	 * @throws DataAccessException
	 */
	public static synchronized long getFormatId(Long reportid) throws DataAccessException {
		// Assumes the report name for the id is also the format name, since it is passed straight
		// to the name lookup.
		return getFormatId(ITSFFormatUtil.getReportName(reportid));
	}

	/**
	 * Get Particular Table Key Column Value For LogFormat ID
	 * @param id
	 * @param column
	 * @return
	 * @throws DataAccessException
	 */
	public static String getFormatKey(Long id, String column) throws DataAccessException {
		// Fetches the format row joined to the mapping id and returns one of its columns. The cast
		// means the column must hold a String.
		Criteria cr = new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"),
				id, QueryConstants.EQUAL);
		DataObject dataObj = PERSISTENCELITE.get(Arrays.asList(new String[] { "Parser_Locale2FormatMapping","Parser_LogFormats" }), cr);
		if (dataObj != null) {
			Iterator<Row> draItr = dataObj.getRows("Parser_LogFormats");
			if (draItr.hasNext()) {
				Row rule = (Row) draItr.next();
				return (String) rule.get(column);
			}
		}
		return null;
	}

	public static String getKey(Criteria cr,String column,String Table) throws DataAccessException {
		
		// Here Table is the String parameter naming the table. Only the first matching row's
		// column is returned, or null when there are no rows.
		DataObject dataObj = PERSISTENCELITE.get(Table, cr);
		if (dataObj != null) {
			Iterator<Row> draItr = dataObj.getRows(Table);
			if (draItr.hasNext()) {
				Row rule = (Row) draItr.next();
				return (String) rule.get(column);
			}
		}
		return null;
	}

	/**
	 * Get LogFormat Description from LogFormatID
	 * @param formatId
	 * @return LogFormat Description
	 * @throws DataAccessException
	 */
	public static String getFormatDesc(Long formatId) throws DataAccessException {
		// A cached desc is returned only when it is non-null. A missing description therefore goes
		// back to the database each time.
		if (formatIdDescCache.containsKey(formatId) && formatIdDescCache.get(formatId) != null) {
			return formatIdDescCache.get(formatId);
		}
		String desc = getFormatKey(formatId, "FORMAT_DESC");
		if(desc!=null){
			formatIdDescCache.put(formatId, desc);
		}
		return desc;
	}

	/**
	 * Get Format Name from Format ID
	 * @param formatId
	 * @return return LogFormat Name
	 * @throws DataAccessException
	 */
	public static String getFormatName(Long formatId) throws DataAccessException {
		if (formatIdNameCache.containsKey(formatId) && formatIdNameCache.get(formatId) != null) {
			return formatIdNameCache.get(formatId);
		}
		String name = getFormatKey(formatId, "FORMAT_NAME");
		if(name!=null){
			formatIdNameCache.put(formatId, name);
		}
		return name;
	}

	/**
	 * Create New Log Format from LogParameters. If format is already created, then creation is not done.
	 * @param logProperties
	 * @param sampleBuffReader
	 * @return Log Format ID
	 * @throws DataAccessException
	 * @throws BaseStatusCode
	 */
	public static synchronized long createNewFormat(LogProperties logProperties,BufferedReader sampleBuffReader) throws DataAccessException, BaseStatusCode {
		// An id already set on the properties wins, and nothing is looked up or created.
		if (logProperties.getLogFormatId() > 0)
			return logProperties.getLogFormatId();

		// Colons in the device name become dashes, and each part is cut to at most 90 characters.
		// For example, device "host:514" and file "IMP_12_app.log" give "host-514_IMP_12_app.log".
		String formatName = Strings.cleanTruncate(logProperties.getLinkedDeviceName().replaceAll(":", "-"), 90)
				.concat("_").concat(Strings.cleanTruncate(logProperties.getFileName(), 90));

		// Strips lowercase UUID-shaped text of the form 8-4-4-4-12 hex digits.
		formatName = formatName.replaceAll("([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8})", "");
		// Strips "IMP_" followed by 1 to 10 digits and an underscore. The example above becomes
		// "host-514_app.log" before the custom naming convention is applied.
		formatName = formatName.replaceAll("(IMP_[0-9]{1,10}_)", "");

		formatName = LogFormatUtil.changeToCustomFormatConvention(formatName);

		// A later import of the same device and file produces the same name, so it reuses the
		// format made the first time.
		long formatId = getFormatId(formatName);
		if (formatId > 0) {
			return formatId;
		}

		String lineTemplate=null;
		/*
		 * Process the first sample lines
		 * Stop when a valid pattern is found
		 */
		try {
			// Marked so the sample lines can be read again by the caller after the reset below.
			sampleBuffReader.mark(READ_AHEAD_LIMIT);
			String temp;
			int count = 0;
			// count++ runs after each successful read, including skipped blank and "#" lines. At
			// most 10 lines are looked at, and the first line that yields a pattern ends the
			// search. If none does, lineTemplate stays null.
			while(((temp = sampleBuffReader.readLine())!= null) && (count++ < 10)) {
				if(Strings.isNullOrEmpty(temp) || temp.startsWith("#")) {
					continue;
				}
				if(ImportUtils.hasAlphanumericCharacter(temp)){
					NamedPattern namedPattern=FormatIdentifier.getInstance().findPatternForUnSupportedLog(temp);
					if(namedPattern!=null) {
						lineTemplate=namedPattern.namedPattern();
						break;
					}
				}
			}
			sampleBuffReader.reset();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed mark, read or reset becomes status 12200. A failure while adding the format
			// becomes 12197 below.
			throw BaseStatusCode.getBaseStatusCode(12200L);
		}
		

		try {
			formatId = addNewFormat(formatName,lineTemplate);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(),e); 
			throw BaseStatusCode.getBaseStatusCode(12197L);
		}
		return formatId;
	}

	/**
	 * Add a parser in the product
	 * @param formatName Parser Name
	 * @return
	 * @throws Exception
	 */
	public static synchronized Long addNewFormat(String formatName) throws Exception {
			return addNewFormat(formatName, null);
	}

	public static synchronized Long addNewFormat(String formatName, String logLineTemplate) throws Exception {
		// Re-checked here because this overload is public and can be called without
		// createNewFormat's check. A custom format is stored under its custom name, so a name
		// given again finds the format made from it.
		long formatId = Math.max(getFormatId(formatName), getFormatId(LogFormatUtil.changeToCustomFormatConvention(formatName)));
		if (formatId > 0) {
			return formatId;
		}
		JSONObject details = new JSONObject();
		details.put("IS_FILE_IMPORT_SUPPORTED",true);
		
		// Null when no sample line produced a pattern; the value is passed to addCustomFormat as
		// is.
		details.put("LOG_PREFIX",logLineTemplate);

		details.put("GROUP_ID",4);

		// The name that addCustomFormat returns is used from here on, so the id is read back under
		// the name actually stored.
		formatName = LogFormatHandler.addCustomFormat(formatName, "APPLICATION", details);
		// String.valueOf of a long always parses, so this yields the lookup result itself, which
		// is -4 if the new row is not found.
		formatId = new Long(NumberUtils.toLong(String.valueOf(FormatUtil.getFormatId(formatName)), -1));
		LOGGER.info(String.format("IMPLOG : New Format created with name %s and id %d", formatName, formatId));

		// Registers the new format's report id and name in DbUtil's format map.
		DbUtil.get_instance().addToFormatMap(FormatUtil.getReportID(formatId),formatName);
		return formatId;
	}
	
	/**
	 * Get ReportID from Log Format ID
	 * @param formatID Log Format ID
	 * @return Report ID
	 * @throws DataAccessException
	 */
	public static long getReportID(Long formatID) throws DataAccessException {
		// Only positive report ids are cached, so a zero or negative result is looked up again
		// next time.
		if (formatReportIdCache.containsKey(formatID) && formatReportIdCache.get(formatID) != null && formatReportIdCache.get(formatID) > 0 ) {
			return formatReportIdCache.get(formatID);
		}
		// Resolves id to format name, then name to report id, so both caches in the chain can
		// serve it.
		long reportId = ITSFFormatUtil.getReportID(FormatUtil.getFormatName(formatID));
		if(reportId > 0){
			formatReportIdCache.put(formatID, reportId);
		}
		return reportId;
	}
	
	/**
	 * Subformat identification is identified using the Header rules defined for the log format
	 * @return LogFormatID
	 * @throws DataAccessException
	 * @throws IOException
	 */
	public Long getFormatId() throws DataAccessException, IOException {
		// Each header rule is inner-joined to its format mapping, so a rule with no mapping row is
		// never returned.
		SelectQuery rule_join = new SelectQueryImpl(Table.getTable("ELAImportHeaderIdentityRules"));
		rule_join.addJoin(
				new Join("ELAImportHeaderIdentityRules", "Parser_Locale2FormatMapping",
						new String[] { "LOCALE_FORMAT_MAP_ID" }, new String[] { "LOCALEMAP_ID" }, Join.INNER_JOIN));
		
		rule_join.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "*"));
		rule_join.addSelectColumn(Column.getColumn("ELAImportHeaderIdentityRules", "*"));
		// Rules come back ordered by PRIORITY, and the first rule that matches wins.
		rule_join.addSortColumn(new SortColumn(Column.getColumn("ELAImportHeaderIdentityRules", "PRIORITY"), true));
		
		DataObject draDobj = PERSISTENCELITE.get(rule_join);
		
		if (!draDobj.isEmpty()) {
			//To match Regex Pattern
			if(headerLines.size() >0){
				Iterator<Row> draItr = draDobj.getRows("ELAImportHeaderIdentityRules");
				
				int line_num = 0;
				// Only the first header line is tested against the header rules. Later lines are
				// left to the subformat identifier.
				String inline = headerLines.get(line_num);
				
				while (draItr.hasNext()) {
					Row draRow = draItr.next();
					Row formatMapRow = draDobj.getRow("Parser_Locale2FormatMapping", draRow);

					Long rule_id = Long.parseLong(draRow.get("RULE_ID").toString());
					Long formatid = Long.parseLong(formatMapRow.get("LOCALEMAP_ID").toString());

					String pattern = (String) draRow.get("HEADER_REGEX_PATTERN");
					String class_name_to_invoke = (String) draRow.get("CLASS_NAME");

					// Each rule's regex is compiled on every call. find(0) looks for a match
					// anywhere in the line, not a match of the whole line.
					Pattern r = Pattern.compile(pattern);
					Matcher m = r.matcher(inline);
					if (m.find(0)) {
						Criteria sub_rule_criteria = new Criteria(Column.getColumn("ELAImportSubIdentityRules","HEADER_RULE_ID"), rule_id, QueryConstants.EQUAL);
						// The class named in the rule's CLASS_NAME does the deeper matching. It
						// gets every header line, the cap MAX_CHECK_LINE, the rule's sub-rule
						// criteria, the next line number (1) and the parent format id.
						BaseSubFormatIdentifier cls = ChildFormatExtractor.getChildFormatIdentifer(class_name_to_invoke);
						cls.setDefaults(headerLines, MAX_CHECK_LINE);
						Long child_formatID = cls.getChildFormatId(sub_rule_criteria, ++line_num, formatid);
						return child_formatID;
					}
				}
			}
		}
		return UNSUPPORTED_FORMAT;
	}

	/**
	 * Caps header lines read in the constructor and also bounds the recursion depth of
	 * getChildFormatId.
	 */
	private static final Long MAX_CHECK_LINE = 5l;
	/**
	 * Walks sub-rules downward. Each call reads headerLines at line_num + 1 and tries the
	 * sub-rules chosen by rule_criteria in PRIORITY order. A match recurses with that rule as
	 * PARENT_RULE_ID and the matched format id; no match retries the same criteria on a later
	 * line. For example, starting at 1 it reads index 2, and a match recurses at 3, which reads
	 * index 4. A match there recurses at 5, which fails the < 5 check and returns the last matched
	 * format id.
	 */
	private Long getChildFormatId(Criteria rule_criteria, Integer line_num, Long formatId) throws DataAccessException {
		if(line_num != null && line_num >=1 && line_num < MAX_CHECK_LINE && rule_criteria != null){
			SelectQuery sub_rule_join = new SelectQueryImpl(Table.getTable("ELAImportSubIdentityRules"));
			sub_rule_join.addJoin(
					new Join("ELAImportSubIdentityRules", "Parser_Locale2FormatMapping",
							new String[] { "FORMATMAP_ID" }, new String[] { "LOCALEMAP_ID" }, Join.INNER_JOIN));
			
			sub_rule_join.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "*"));
			sub_rule_join.addSelectColumn(Column.getColumn("ELAImportSubIdentityRules", "*"));
			sub_rule_join.addSortColumn(new SortColumn(Column.getColumn("ELAImportSubIdentityRules", "PRIORITY"), true));
			sub_rule_join.setCriteria(rule_criteria);
			
			DataObject sub_dobj = PERSISTENCELITE.get(sub_rule_join);
			if (!sub_dobj.isEmpty()) {
				Iterator<Row> subDraItr = sub_dobj.getRows("ELAImportSubIdentityRules");

				//To match Regex Pattern
				String inline = headerLines.get(++line_num);
				while (subDraItr.hasNext()) {
					Row subDraRow = subDraItr.next();
					Row formatMapRow = sub_dobj.getRow("Parser_Locale2FormatMapping", subDraRow);
					Long rule_id = Long.parseLong(subDraRow.get("RULE_ID").toString());
					Long formatid = Long.parseLong(formatMapRow.get("LOCALEMAP_ID").toString());
					String pattern = (String) subDraRow.get("REGEX_PATTERN");

					Pattern r = Pattern.compile(pattern);
					Matcher m = r.matcher(inline);
					if (m.find(0)) {
						Criteria sub_rule_criteria = new Criteria(Column.getColumn("ELAImportSubIdentityRules","PARENT_RULE_ID"), rule_id, QueryConstants.EQUAL);
						return getChildFormatId(sub_rule_criteria,++line_num,formatid);
					}
				}
				// No sub-rule matched, so the same criteria move on to the next line while keeping
				// the parent's format id.
				return getChildFormatId(rule_criteria, ++line_num, formatId);
			}else{
				// No sub-rules exist under these criteria, so the current format id is final.
				return formatId;
			}
		}
		return formatId;
	}

	/**
	 * cache for logformat prefix
	 */
	private static Cache<Long,String> formatIdPrefixCache = new Cache<>();
		public static String getFormatLogPrefix(long logFormatId) throws DataAccessException {
		// Only non-null prefixes are cached, so a format without LOG_PREFIX is queried on every
		// call.
		if(formatIdPrefixCache.containsKey(logFormatId) && formatIdPrefixCache.get(logFormatId) != null) {
			return formatIdPrefixCache.get(logFormatId);
		}
		Criteria cr = new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"),
				logFormatId, QueryConstants.EQUAL);
		DataObject dataObj = PERSISTENCELITE.get(Arrays.asList(new String[] { "Parser_Locale2FormatMapping","Parser_LogFormats" }), cr);
		if(dataObj != null) {
			Iterator<Row> draItr = dataObj.getRows("Parser_LogFormats");
			if(draItr.hasNext()) {
				Row rule = (Row) draItr.next();
				String logPrefix = (String)rule.get("LOG_PREFIX");
				if(logPrefix != null){
					formatIdPrefixCache.put(logFormatId, logPrefix);
				}
				return logPrefix;
			}
		}
		return null;
	}


		private static Cache<Long,String> formatIdSuffixCache = new Cache<>();

		public static String getFormatLogSuffix(long logFormatId) throws DataAccessException {
			// Same lookup as the prefix, but for LOG_SUFFIX, kept in its own cache.
			if(formatIdSuffixCache.containsKey(logFormatId) && formatIdSuffixCache.get(logFormatId) != null) {
				return formatIdSuffixCache.get(logFormatId);
			}
			Criteria cr = new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"),
					logFormatId, QueryConstants.EQUAL);
			DataObject dataObj = PERSISTENCELITE.get(Arrays.asList(new String[] { "Parser_Locale2FormatMapping","Parser_LogFormats" }), cr);
			if(dataObj != null) {
				Iterator<Row> draItr = dataObj.getRows("Parser_LogFormats");
				if(draItr.hasNext()) {
					Row rule = (Row) draItr.next();
					String logSuffix = (String)rule.get("LOG_SUFFIX");
					if(logSuffix != null) {
						formatIdSuffixCache.put(logFormatId, logSuffix);
					}
					return logSuffix;
				}
			}
			return null;
		}
		
		public static Integer getMultiLineCount(long formatId) throws DataAccessException {
			// MULTILINE is cast to Integer, and a null column value is returned without being
			// cached.
			if(formatIdMultiLineCountCache.containsKey(formatId) && formatIdMultiLineCountCache.get(formatId) != null) {
				return formatIdMultiLineCountCache.get(formatId);
			}
			Criteria cr = new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"),
					formatId, QueryConstants.EQUAL);
			DataObject dataObj = PERSISTENCELITE.get(Arrays.asList(new String[] { "Parser_Locale2FormatMapping","Parser_LogFormats" }), cr);
			if(dataObj != null) {
				Iterator<Row> draItr = dataObj.getRows("Parser_LogFormats");
				if(draItr.hasNext()) {
					Row rule = (Row) draItr.next();
					Integer lineCount =  (Integer)rule.get("MULTILINE");
					if(lineCount != null) {
						formatIdMultiLineCountCache.put(formatId, lineCount);
					}
					return lineCount;
				}
			}
			return null;
		}

		public static boolean isUserDefined(Long logFormatId) throws DataAccessException {
			// A cached true or false answers at once. Only a missing or null entry goes to the
			// database.
			if(formatIdUserDefined.containsKey(logFormatId) && formatIdUserDefined.get(logFormatId) != null) {
				return formatIdUserDefined.get(logFormatId);
			}
			
			Criteria cr = new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"),
					logFormatId, QueryConstants.EQUAL);
			DataObject dataObj = PERSISTENCELITE.get(Arrays.asList(new String[] { "Parser_Locale2FormatMapping","Parser_LogFormats" }), cr);
			if(dataObj != null) {
				Iterator<Row> draItr = dataObj.getRows("Parser_LogFormats");
				if(draItr.hasNext()) {
					Row rule = (Row) draItr.next();
					// The row's value is cached as read, before it is returned.
					formatIdUserDefined.put(logFormatId, (Boolean)rule.get("USER_DEFINED"));
					return (Boolean)rule.get("USER_DEFINED");
				}
			}
			// With no matching format row, the id is treated as user defined, and that default is
			// also put in the cache.
			formatIdUserDefined.put(logFormatId, true);
			return true;
		}

		/**
		 *  Retreives The CallBack Class 
		 * @param formatID
		 * @return returns the Call back class instance from LogSourceCallBackFactory
		 * @throws DataAccessException
		 * @throws ClassNotFoundException
		 * @throws IllegalAccessException
		 * @throws InstantiationException
		 * @throws NoSuchMethodException
		 * @throws InvocationTargetException
		 */
		public static CommonCallBack getCallBackClass(Long formatID) throws DataAccessException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
			// The format id goes through the report-name lookup, and the callback instance is
			// chosen by that name.
			String formatName = ITSFFormatUtil.getReportName(formatID);
			return LogSourceCallBackFactory.getCallBackClassInstance(formatName);
		}
}
