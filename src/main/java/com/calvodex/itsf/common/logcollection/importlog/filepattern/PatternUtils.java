/*
 * Static helpers that link a dynamic file-name pattern to its row in the
 * ITSImportDynamicFileNamePatternResolver table and act on it. DynamicPattern gets its resolver id
 * from getDynamicPatternResolverId, and getPatternHandler and getPatternName then map that id to a
 * handler class name or a pattern name, caching each map through CacheHandler. getHandler
 * instantiates the handler class, generateNewFileName uses it to build a file name, and
 * getNewFileList lists matching files through a protocol handler. The other methods match star
 * patterns, order weekday-named files, test for weekday tokens and escape regex characters.
 */
package com.calvodex.itsf.common.logcollection.importlog.filepattern;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFileNameBean;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.filter.DynamicFileNameFilter;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.handler.PatternHandler;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.protocols.BaseProtocolHandler;
import com.calvodex.itsf.common.logcollection.importlog.protocols.ImportProtocolBean;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

public class PatternUtils {
    private static final Logger LOGGER = Logger.getLogger(PatternUtils.class.getName());
    /**
     * Handler names compared against the PATTERN_NAME values that getPatternName returns.
     */
    private static final String SIMPLE_DATE_PATTERN = "SimpleDatePatternHandler";
    private static final String DATE_PATTERN = "DatePatternHandler";
    private static final String INCREMENT_PATTERN = "IncrementPatternHandler";
    private static final String DATE_INCREMENT_PATTERN = "DateAndIncrementPatternHandler";
    // characters escaped by escapeDynamicPattern: ( ) [ ] . + * ? ^ \ |
    private static final Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[()\\[\\].+*?^\\\\|]");

    /**
     * Both accessors return the shared precompiled patterns from ImportConstants rather than
     * compiling new ones.
     */
    public static Pattern getDynamicDateFilePatternRegex() {
        return ImportConstants.DYNAMIC_DATE_FILE_PATTERN_REGEX;
    }

    public static Pattern getDynamicKeywordFilePatternRegex() {
        return ImportConstants.DYNAMIC_KEYWORD_FILE_PATTERN_REGEX;
    }

    /**
     * Without pattern text the old name comes back unchanged; with a handler, its locale is set
     * before resolvePattern runs, and without one the raw pattern text itself is returned as the
     * name.
     */
    public static String generateNewFileName(DynamicPattern dynamicPattern, String oldName, Locale locale, PatternHandler patternHandler) throws Exception {
        if (dynamicPattern == null || StringUtil.isNullOrEmpty(dynamicPattern.getDynamicPattern())) {
            return oldName;
        }
        String dynamicPatternValue = dynamicPattern.getDynamicPattern();
        if (patternHandler != null) {
            patternHandler.setLocale(locale);
            return patternHandler.resolvePattern(dynamicPattern, oldName);
        }
        return dynamicPatternValue;
    }

    /**
     * Each star stands for exactly one character and the lengths must be equal, so "app_*.log"
     * matches "app_1.log" but not "app_12.log"; the first matching pattern returns true, and an
     * empty list gives false.
     */
    public static boolean matchAnyStarPattern(ArrayList<String> starPatterns, String fileName) {
        for (String starPattern : starPatterns) {
            boolean status = false;
            if (starPattern.length() == fileName.length()) {
                status = true;
                // Having status in the loop condition stops the scan at the first non-star
                // character that differs.
                for (int i = 0; i < starPattern.toCharArray().length && status; i++) {
                    if (starPattern.charAt(i) != '*') {
                        status = starPattern.charAt(i) == fileName.charAt(i);
                    }
                }
            }
            if (status) {
                return true;
            }
        }
        return false;
    }

    public static String getPatternHandler(DynamicPattern dynamicPattern) throws DataAccessException {
        // May start the database lookup of the resolver id when the pattern has none yet.
        Long patternResolverId = dynamicPattern.getPatternResolverId();
        HashMap<Long, String> patternHandlerClass = (HashMap<Long, String>) CacheHandler.get("PATTERN_HANDLER_CLASS_MAP_CACHE");
        // The cache map is created on first use and written back with put after each addition.
        if (patternHandlerClass == null) {
            patternHandlerClass = new HashMap<Long, String>();
            CacheHandler.createCache("PATTERN_HANDLER_CLASS_MAP_CACHE", patternHandlerClass);
        }
        // Only a missing or null entry reaches the database; when no row matches, nothing is
        // cached and null is returned, so the same query runs again on the next call.
        if (!patternHandlerClass.containsKey(patternResolverId) || patternHandlerClass.get(patternResolverId) == null) {
            Criteria criteria = new Criteria(Column.getColumn("ITSImportDynamicFileNamePatternResolver", "RESOLVER_ID"),
                    patternResolverId, QueryConstants.EQUAL);
            DataObject dataObject = PersistenceHandler.getPersistence().get("ITSImportDynamicFileNamePatternResolver", criteria);
            if (!dataObject.isEmpty()) {
                String patternHandler = (String) dataObject.getFirstValue("ITSImportDynamicFileNamePatternResolver", "PATTERN_RESOLVE_HANDLER");
                patternHandlerClass.put(patternResolverId, patternHandler);
                CacheHandler.put("PATTERN_HANDLER_CLASS_MAP_CACHE", patternHandlerClass);
            }
        }
        return patternHandlerClass.get(patternResolverId);
    }

    public static String getPatternName(Long resolverId) throws DataAccessException {
        HashMap<Long, String> resolverIdPatternNameMap = (HashMap<Long, String>) CacheHandler.get("RESOLVER_ID_PATTERN_NAME_MAP_CACHE");
        if (resolverIdPatternNameMap == null) {
            resolverIdPatternNameMap = new HashMap<Long, String>();
            CacheHandler.createCache("RESOLVER_ID_PATTERN_NAME_MAP_CACHE", resolverIdPatternNameMap);
        }
        // A cached null counts as a miss, so such ids are queried again on every call.
        if (resolverIdPatternNameMap.containsKey(resolverId) && resolverIdPatternNameMap.get(resolverId) != null) {
            return resolverIdPatternNameMap.get(resolverId);
        }

        Criteria criteria = new Criteria(Column.getColumn("ITSImportDynamicFileNamePatternResolver", "RESOLVER_ID"),
                resolverId, QueryConstants.EQUAL);
        DataObject dataObject = PersistenceHandler.getPersistence().get("ITSImportDynamicFileNamePatternResolver", criteria);

        String patternName = (String) dataObject.getFirstValue("ITSImportDynamicFileNamePatternResolver", "PATTERN_NAME");
        resolverIdPatternNameMap.put(resolverId, patternName);
        CacheHandler.put("RESOLVER_ID_PATTERN_NAME_MAP_CACHE", resolverIdPatternNameMap);
        return patternName;
    }

    public static Long getDynamicPatternResolverId(String dynamicPattern) throws DataAccessException {
        // All resolver rows are loaded in PRIORITY order and each BASE_PATTERN is compiled as a
        // regex; the first one whose find succeeds anywhere in the pattern text supplies the id,
        // so that order settles overlapping base patterns.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSImportDynamicFileNamePatternResolver"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportDynamicFileNamePatternResolver", "*"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ITSImportDynamicFileNamePatternResolver", "PRIORITY"), false));
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator<?> iterator = dataObject.getRows("ITSImportDynamicFileNamePatternResolver");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String basePattern = (String) row.get("BASE_PATTERN");
                Pattern pattern = Pattern.compile(basePattern);
                Matcher matcher = pattern.matcher(dynamicPattern);
                if (matcher.find()) {
                    // RESOLVER_ID is converted through its string form, and NumberUtils.toLong
                    // yields 0 if that form is not a number.
                    return NumberUtils.toLong(String.valueOf(row.get("RESOLVER_ID")));
                }
            }
        }
        // When there are no rows, or no base pattern matches, resolver id 1 is returned.
        return 1L;
    }

    public static DynamicPattern getDynamicPattern(DataObject dataObject) throws DataAccessException {
        DynamicPattern dynamicPattern = null;
        // Only the first ITSImportDynamicFileNamePattern row is read, and its RESOLVER_ID is set
        // on the result so DynamicPattern need not look one up; null is returned when there is no
        // such row.
        Iterator<?> importLogDynamicPatternsIterator = dataObject.getRows("ITSImportDynamicFileNamePattern");
        if (importLogDynamicPatternsIterator.hasNext()) {
            Row importLogDynamicPatternRow = (Row) importLogDynamicPatternsIterator.next();
            String dynamicPatternStr = (String) importLogDynamicPatternRow.get("DYNAMIC_FILE_PATTERN");
            Long patterResolverId = (Long) importLogDynamicPatternRow.get("RESOLVER_ID");
            TimeZone timeZone = TimeZone.getTimeZone((String) importLogDynamicPatternRow.get("TIME_ZONE"));
            dynamicPattern = new DynamicPattern(dynamicPatternStr, timeZone);
            dynamicPattern.setPatternResolverId(patterResolverId);
            return dynamicPattern;
        }
        return null;
    }

    public static List<String> sortFileListForWeekDayPattern(List<String> fileList) {
        // Each name is parsed with the pattern "EEE" in the default locale, so it must begin with
        // a weekday abbreviation such as "Mon"; parse ignores the text that follows.
        Comparator<String> fileNameComparator = new Comparator<String>() {
            @Override
            public int compare(String fileName1, String fileName2) {
                SimpleDateFormat format = new SimpleDateFormat("EEE");
                try {
                    Date d1 = null;
                    d1 = format.parse(fileName1);
                    Date d2 = format.parse(fileName2);
                    Date d3 = new Date();
                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    Calendar cal3 = Calendar.getInstance();
                    cal1.setTime(d1);
                    cal2.setTime(d2);
                    cal3.setTime(d3);

                    //1  For Sunday
                    //2  For Monday
                    //3  For Tuesday
                    //4  For Wednesday
                    //5  For Thursday
                    //6  For Friday
                    //7  For Saturday
                    int currentDay = cal3.get(Calendar.DAY_OF_WEEK);

                    // The result depends on today's weekday: on a Wednesday (4), a Friday name (6)
                    // against a Monday name (2) gives (6 - 2) - 4 = 0, while Monday against Friday
                    // gives (2 - 6) - 4 + 7 = -1.
                    if (cal1.get(Calendar.DAY_OF_WEEK) > currentDay) {
                        return ((cal1.get(Calendar.DAY_OF_WEEK) - cal2.get(Calendar.DAY_OF_WEEK)) - currentDay);
                    }
                    return ((cal1.get(Calendar.DAY_OF_WEEK) - cal2.get(Calendar.DAY_OF_WEEK)) - currentDay) + 7;
                } catch (ParseException e) {
                    // A name that cannot be parsed makes the comparison return -1, which places
                    // the first argument earlier.
                    return -1;
                }
            }
        };
        try {
            // The list is sorted in place and the same object is returned; an exception from the
            // sort is only logged, and the list keeps whatever order it had reached.
            Collections.sort(fileList, fileNameComparator);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }
        return fileList;
    }

    public static boolean isWeekDayPattern(DynamicPattern pattern) {
        String patternName;
        try {
            patternName = getPatternName(pattern.getPatternResolverId());
        } catch (DataAccessException e) {
            patternName = null;
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }
        // When no name is found, or it is the simple date handler, a plain "EEE" substring is
        // enough, which also covers "EEEE"; the date and date-increment handlers need a ${EEE} or
        // ${EEEE} placeholder, and any other handler gives false.
        if (patternName != null && !Objects.equals(patternName, PatternUtils.SIMPLE_DATE_PATTERN)) {
            if (Objects.equals(patternName, PatternUtils.DATE_INCREMENT_PATTERN) || Objects.equals(patternName, PatternUtils.DATE_PATTERN)) {
                return pattern.getDynamicPattern().contains("${EEE}") || pattern.getDynamicPattern().contains("${EEEE}");
            }
        } else {
            return pattern.getDynamicPattern().contains("EEE");
        }
        return false;
    }

    public static List<String> getNewFileList(DynamicPattern dynamicPattern, DefaultImportLogProperties importLogProperties) throws Exception {
        ImportProtocolBean importProtocolBean = importLogProperties.getImportProtocolBean();
        JSONObject returnObject = new JSONObject();

        // On a first scan, a pattern resolved by the increment handler gets an empty list before
        // any files are listed.
        if (importLogProperties.isFirstScan() && getPatternName(dynamicPattern.getPatternResolverId()).equals(PatternUtils.INCREMENT_PATTERN)) {
            return new ArrayList<>();
        }

        String oldName = importLogProperties.getFileName();
        String filePath = importLogProperties.getFileDirectory();
        WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
        // The protocol handler class named by the bean is loaded through the whitelist check
        // against BaseProtocolHandler, then built with the directory, the bean and null
        // properties.
        Class<?> dynamicClass = whitelistedReflectionHandler.forName(importProtocolBean.getProtocolHandlerClass(), BaseProtocolHandler.class.getName(), "");
        BaseProtocolHandler model = (BaseProtocolHandler) dynamicClass.getConstructor(String.class, ImportProtocolBean.class, DefaultImportLogProperties.class)
                .newInstance(filePath, importProtocolBean, null);
        // The filter gets the old name, the pattern and the locale of the attached device, and
        // listFiles applies it to filePath; the handler is closed once the list comes back.
        DynamicFileNameFilter dynamicFileNameFilter = new DynamicFileNameFilter(oldName, dynamicPattern, DeviceUtil.getDeviceLocale(importLogProperties.getAttachedDeviceId()));
        ArrayList<ImportFileNameBean> fileList = model.listFiles(filePath, returnObject, dynamicFileNameFilter);
        model.close();

        // Beans are sorted by their natural order, then directories are dropped and only the names
        // are kept.
        return fileList.stream().sorted().filter(
                importFileNameBean -> !importFileNameBean.isDirectory()
        ).map(
                ImportFileNameBean::getFileName
        ).collect(Collectors.toList());
    }

    public static PatternHandler getHandler(DynamicPattern dynamicPattern) throws Exception {
        // Returns null for a missing pattern, or when no handler class is recorded for its
        // resolver id.
        if (dynamicPattern == null || StringUtil.isNullOrEmpty(dynamicPattern.getDynamicPattern())) {
            return null;
        }
        try {
            String patternHandler = getPatternHandler(dynamicPattern);
            if (patternHandler == null) {
                return null;
            } else {
                WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
                // forName must run on this same handler object before newInstance, which builds
                // the class loaded there.
                whitelistedReflectionHandler.forName(patternHandler, PatternHandler.class.getName(), "");
                return (PatternHandler) whitelistedReflectionHandler.newInstance();
            }
        } catch (Exception e) {
            // Any failure in the lookup or the instantiation comes out as this one message,
            // without the original exception attached.
            throw new Exception("Invalid Dynamic Pattern");
        }
    }

    public static String escapeDynamicPattern(String dynamicPattern) {
        // $0 is the whole match, so each special character gains a leading backslash and
        // "a.log(1)" becomes "a\.log\(1\)"; braces and $ are left alone, so ${...} tokens pass
        // through unchanged.
        return SPECIAL_REGEX_CHARS.matcher(dynamicPattern).replaceAll("\\\\$0");
    }
}
