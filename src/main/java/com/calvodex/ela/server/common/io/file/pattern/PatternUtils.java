package com.calvodex.ela.server.common.io.file.pattern;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.ela.server.common.constants.RegularExpressionConstants;
import com.calvodex.ela.server.common.io.file.pattern.filter.DynamicFileNameFilter;
import com.calvodex.ela.server.common.io.file.pattern.handler.PatternHandler;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.protocols.BaseProtocolHandler;
import com.calvodex.ela.server.importlog.protocols.ImportFileNameBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.elasticsearch.common.Strings;
import org.json.JSONObject;

/**
 * Resolves dynamic file-name patterns to handler classes stored in the ELAFileNamePatternResolver
 * table, and uses them to generate concrete or star-wildcard file names. It also lists the files
 * in a source directory that match the patterns, and sorts or tests names for weekday patterns.
 * Handler class names and pattern names are cached per resolver id in two static caches. A handler
 * is created by reflection with its no-argument constructor on every call. Helpers cover numeric
 * suffix extraction and regex escaping of patterns.
 */
public class PatternUtils {
    /**
     * Resolver id to handler class name. A missing or null entry triggers a database read in
     * getPatternHandler.
     */
    private static Cache<Long,String> patternHandlerClass =new Cache<Long,String>();
    /**
     * Resolver id to the PATTERN_NAME column, filled by getPatternName.
     */
    private static Cache<Long,String> resolverIdPatternNameMap =new Cache<Long,String>();
    private static final String SIMPLE_DATE_PATTERN="SimpleDatePatternHandler";
    private static final String DATE_PATTERN="DatePatternHandler";
    private static final String INCREMENT_PATTERN="IncrementPatternHandler";
    private static final String DATE_INCREMENT_PATTERN="DateAndIncrementPatternHandler";
    private static final String REGEX_PATTERN = "RegexPatternHandler";
    private static final Logger LOGGER = Logger.getLogger(PatternUtils.class.getName());

    public static Pattern getDynamicDateFilePatternRegex(){
        return RegularExpressionConstants.dynamicDateFilePatternRegex;
    }
    public static Pattern getRegexHandlerPattern() {
        return RegularExpressionConstants.REGEX_HANDLER_PATTERN;
    }
    public static Pattern getDynamicKeywordFilePatternRegex(){
        return RegularExpressionConstants.dynamicKeywordFilePatternRegex;
    }
    
    /**
     * Matches the characters ( ) [ ] . + * ? ^ \ and |, which are each escaped in
     * escapeDynamicPattern.
     */
    private static final Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[()\\[\\].+*?^\\\\|]");

    public static String generateNewFileName(DynamicPattern dynamicPattern, String oldName) throws Exception{
        return generateNewFileName(dynamicPattern,oldName,null);
    }
    
     /**
      * Returns oldName when there is no pattern, and the raw pattern text when the resolver has no
      * handler class. Otherwise a new handler instance gets the locale and resolves the name. Any
      * failure, including one inside the handler, surfaces as an Exception with the message
      * "Invalid Dynamic Pattern".
      */
     public static String generateNewFileName(DynamicPattern dynamicPattern, String oldName, Locale locale ) throws Exception{
         if ( dynamicPattern==null || Strings.isNullOrEmpty(dynamicPattern.getDynamicPattern())){
            return oldName;
         }
        String dynamicPatternValue = dynamicPattern.getDynamicPattern();
        try {
            
            String patternHandler = getPatternHandler(dynamicPattern);
            if (patternHandler==null) return dynamicPatternValue;
            Class<?> dynamicClass = Class.forName(patternHandler);
            PatternHandler handler = (PatternHandler) dynamicClass.getConstructor().newInstance();
            handler.setLocale(locale);
            return (handler.resolvePattern(dynamicPattern, oldName));
        }catch (Exception e){
            throw new Exception("Invalid Dynamic Pattern");
        }
    }
     /**
      * Each '*' stands for exactly one character, and names must have the same length as the
      * pattern. For example, "log_**.txt" matches "log_01.txt" but not "log_1.txt". The first
      * matching pattern returns true, and an empty list returns false.
      */
     public static boolean matchAnyStarPattern(ArrayList<String> starPatterns,String fileName){
         
         for(String starPattern:starPatterns){
             boolean status=false;
             if(starPattern.length() == fileName.length()){
                 status=true;
                 for(int i=0; i < starPattern.toCharArray().length && status; i++){
                     if(starPattern.charAt(i)=='*'){
                         continue;
                     }else{
                         status= starPattern.charAt(i) == fileName.charAt(i);
                     }
                 }
             }
             if(status){
                 return true;
             }
         }
         return false;
     }
     
     /**
      * Works like generateNewFileName without a locale, but asks the handler for a star pattern of
      * the kind matchAnyStarPattern accepts.
      */
     public static String generateStarPattern(DynamicPattern dynamicPattern, String oldName) throws Exception{
         if ( dynamicPattern==null || Strings.isNullOrEmpty(dynamicPattern.getDynamicPattern())){
            return oldName;
         }
        String dynamicPatternValue = dynamicPattern.getDynamicPattern();
        try {
            
            String patternHandler = getPatternHandler(dynamicPattern);
            if (patternHandler==null) return dynamicPatternValue;
            Class<?> dynamicClass = Class.forName(patternHandler);
            PatternHandler handler = (PatternHandler) dynamicClass.getConstructor().newInstance();
            return (handler.generateStarPattern(dynamicPattern, oldName));
        }catch (Exception e){
            throw new Exception("Invalid Dynamic Pattern");
        }
     }
    
    /**
     * When no row exists for the resolver id, nothing is cached and null is returned, so each
     * later call queries the table again. The id may be 0 when getDynamicPatternResolverId found
     * no match.
     */
    public static String getPatternHandler(DynamicPattern dynamicPattern) throws DataAccessException {
        Long patternResolverId = dynamicPattern.getPatternResolverId();

        if (!patternHandlerClass.containsKey(patternResolverId) || patternHandlerClass.get(patternResolverId) == null) {
            Criteria criteria = new Criteria(Column.getColumn("ELAFileNamePatternResolver", "RESOLVER_ID"), patternResolverId, 0);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get("ELAFileNamePatternResolver", criteria);
            if (!dataObject.isEmpty()) {
                String patternHandler = (String) dataObject.getFirstValue("ELAFileNamePatternResolver", "PATTERN_RESOLVE_HANDLER");
                patternHandlerClass.put(patternResolverId, patternHandler);
            }
        }
        return patternHandlerClass.get(patternResolverId);
    }

    /**
     * Uses the same cache-or-query scheme as getPatternHandler. A missing row returns null and is
     * not cached.
     */
    public static String getPatternName(Long resolverId) throws DataAccessException {
        if(resolverIdPatternNameMap.containsKey(resolverId) && resolverIdPatternNameMap.get(resolverId) != null){
            return resolverIdPatternNameMap.get(resolverId);
        }
        Criteria criteria = new Criteria(Column.getColumn("ELAFileNamePatternResolver", "RESOLVER_ID"), resolverId, 0);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get("ELAFileNamePatternResolver", criteria);
        String patternName = null;
        if(!dataObject.isEmpty()) {
            patternName = (String) dataObject.getFirstValue("ELAFileNamePatternResolver", "PATTERN_NAME");
            resolverIdPatternNameMap.put(resolverId, patternName);
        }
        return patternName;
    }

    /**
     * Loads every resolver row, ordered by PRIORITY, and returns the first one whose BASE_PATTERN
     * regex is found anywhere in the dynamic pattern. find is used, so a partial match is enough.
     * Returns 0 when no row matches, and also when RESOLVER_ID cannot be parsed as a long. Each
     * base pattern is compiled anew on every call.
     */
    public static Long getDynamicPatternResolverId(String dynamicPattern) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAFileNamePatternResolver"));
        selectQuery.addSelectColumn(Column.getColumn("ELAFileNamePatternResolver", "*"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ELAFileNamePatternResolver", "PRIORITY"), false));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("ELAFileNamePatternResolver");
            while(iterator.hasNext()){
               Row row = (Row) iterator.next();
               String basePattern = (String) row.get("BASE_PATTERN");
               Pattern pattern = Pattern.compile(basePattern);
               Matcher matcher = pattern.matcher(dynamicPattern);
               if(matcher.find()){
                   return NumberUtils.toLong(String.valueOf(row.get("RESOLVER_ID")));
               }
            }
        }
        return 0L;
    }

    /**
     * Builds one DynamicPattern per ELADynamicPatterns row, with the resolver id preset from the
     * row, so getPatternResolverId does a lookup only when that column is null. An unknown
     * TIME_ZONE gives GMT.
     */
    public static List<DynamicPattern> getDynamicPatternList(DataObject dataObject) throws DataAccessException {
        List<DynamicPattern> dynamicPatterns = new ArrayList<>();
        Iterator importLogDynamicPatternsIterator = dataObject.getRows("ELADynamicPatterns");
        while (importLogDynamicPatternsIterator.hasNext()){
            Row importLogDynamicPatternRow = (Row) importLogDynamicPatternsIterator.next();
            String dynamicPatternStr = (String) importLogDynamicPatternRow.get("DYNAMIC_PATTERN");
            Long patterResolverId = (Long) importLogDynamicPatternRow.get("RESOLVER_ID");
            TimeZone timeZone = TimeZone.getTimeZone((String) importLogDynamicPatternRow.get("TIME_ZONE"));
            DynamicPattern dynamicPattern = new DynamicPattern(dynamicPatternStr,timeZone);
            dynamicPattern.setPatternResolverId(patterResolverId);
            dynamicPatterns.add(dynamicPattern);
        }
        return dynamicPatterns;
    }

    /**
     * Instantiates the protocol handler class named in the import bean by reflection, and lists
     * the file's directory through a DynamicFileNameFilter built with the old name, the patterns
     * and the device locale. If the filter reports a path-based match, the properties are marked
     * for path-based import. Directories and names that ImportUtils rejects as invalid formats are
     * removed from the result.
     */
    public static List<ImportFileNameBean> getNewFileList(ArrayList<DynamicPattern> dynamicPatterns,LogProperties logProperties) throws Exception {
        ImportProtocolBean importProtocolBean = logProperties.getImportProtocolBean();
        JSONObject returnObject = new JSONObject();
        String oldName = logProperties.getFileName();
        String filePath = logProperties.getFileDirectory();
        Class<?> dynamicClass = Class.forName(importProtocolBean.getProtocolHandlerClass());

        BaseProtocolHandler model = (BaseProtocolHandler) dynamicClass.getConstructor(String.class, ImportProtocolBean.class, LogProperties.class).newInstance(filePath, importProtocolBean, null);
        DynamicFileNameFilter dynamicFileNameFilter = new DynamicFileNameFilter(oldName, filePath, dynamicPatterns,DeviceUtil.getDeviceLocale(logProperties.getAttachedDeviceId()));
        ArrayList<ImportFileNameBean> fileList = model.listFiles(logProperties.getLinkedDeviceName(), filePath, returnObject, dynamicFileNameFilter);
        if(dynamicFileNameFilter.isDynamicPathFilter()){
            logProperties.setPathBasedImport(true);
        }
        model.close();

        return fileList.stream().filter(importFileNameBean -> (!importFileNameBean.isDirectory() && !ImportUtils.isInvalidFileFormat(importFileNameBean.getFileName()))).collect(Collectors.toList());
    }

    /**
     * Sorts the list in place and returns the same list. Each file name is parsed from its start
     * with the "EEE" weekday format in the default locale, and Calendar numbers the days from 1
     * for Sunday to 7 for Saturday. Taking today as Wednesday (4), comparing Monday (2) with
     * Friday (6) gives 2-6-4+7 = -1, so Monday sorts first. A name that does not parse makes
     * compare return -1. Exceptions thrown by the sort are printed and the list is returned.
     */
    public static List<ImportFileNameBean> sortFileListForWeekDayPattern(List<ImportFileNameBean> fileList){
        Comparator<ImportFileNameBean> fileNameComparator = new Comparator<ImportFileNameBean>() {
            @Override
            public int compare(ImportFileNameBean o1, ImportFileNameBean o2) {
                SimpleDateFormat format = new SimpleDateFormat("EEE");

                try {
                    Date d1 = format.parse(o1.getFileName());
                    Date d2 = format.parse(o2.getFileName());
                    Date d3 = new Date();

                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    Calendar cal3 = Calendar.getInstance();

                    cal1.setTime(d1);
                    cal2.setTime(d2);
                    cal3.setTime(d3);

                    int currentDay = cal3.get(Calendar.DAY_OF_WEEK);

                    if(cal1.get(Calendar.DAY_OF_WEEK) > currentDay){
                        return ((cal1.get(Calendar.DAY_OF_WEEK) - cal2.get(Calendar.DAY_OF_WEEK)) - currentDay);
                    }else{
                        return ((cal1.get(Calendar.DAY_OF_WEEK) - cal2.get(Calendar.DAY_OF_WEEK)) - currentDay + 7);
                    }

                } catch (ParseException e) {
                    return -1;
                }

            }
        };
        try {
            Collections.sort(fileList, fileNameComparator);
        } catch( Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }

    /**
     * The answer comes from the first pattern whose name is null, the simple date pattern, the
     * date pattern or the date-and-increment pattern. Patterns with other names are passed over. A
     * null name, which includes a failed lookup, is treated like the simple date case and only
     * needs "EEE" somewhere in the text. The date cases need a ${EEE} or ${EEEE} placeholder. An
     * empty list gives false.
     */
    public static boolean isWeekDayPattern(List<DynamicPattern> patterns) {
    	
        for(DynamicPattern pattern : patterns){
        	String patternName=null;
            try {
                patternName = getPatternName(pattern.getPatternResolverId());
            } catch (DataAccessException e) {
                patternName = null;
                e.printStackTrace();
            }
            if(patternName == null || Objects.equals(patternName, SIMPLE_DATE_PATTERN)){
                return pattern.getDynamicPattern().contains("EEE");
            }else if(Objects.equals(patternName, DATE_INCREMENT_PATTERN) || Objects.equals(patternName, DATE_PATTERN)){
                return pattern.getDynamicPattern().contains("${EEE}") || pattern.getDynamicPattern().contains("${EEEE}");
            }

        }
        return false;
    }

    /**
     * Returns capture group 1 of the first match as a long, or null when there is no match or the
     * group did not take part. For example, the pattern app(\d+)\.log on "app12.log" gives 12.
     * Group 1 must exist in the pattern and must hold digits that fit in a long, or an exception
     * is thrown.
     */
    public static Long getNumber(String fileName, Pattern fileNamePattern) {
        Matcher patternMatcher = fileNamePattern.matcher(fileName);
        if (patternMatcher.find() && patternMatcher.group(1) != null) {
            return Long.parseLong(patternMatcher.group(1));
        }
        return null;
    }

    /**
     * Puts a backslash before each matched character. "$0" is the whole match, and the doubled
     * backslash in the replacement stands for one literal backslash, so "a.b*" becomes "a\.b\*".
     */
    public static String escapeDynamicPattern(String dynamicPattern) {
            return SPECIAL_REGEX_CHARS.matcher(dynamicPattern).replaceAll("\\\\$0");
    }
}
