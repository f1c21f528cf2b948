/*
 * Static helpers shared across the application: cached lookups of persistence beans, conversion
 * between database Rows, Hashtables and Properties, and date, file-time, escaping and
 * search-pattern formatting. Install details come from conf files under the product home and are
 * cached in installProp after the first load. System parameters are read and written as name/value
 * rows in the DspSystemParams table through getPersistence. Most methods catch their own
 * exceptions, print or log them, and return null, zero, an empty list or an empty Optional.
 */
package com.calvodex.dsp.framework.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;

/**
 * All members are static, so every cached field below is shared by every caller in the process.
 */
public final class CommonUtil {
    /**
     * Shared by getPersistencePrem and getPersistenceNT, so whichever of them fills it first
     * decides the bean that both return afterwards.
     */
    private static Persistence persistence = null;
    private static Persistence persistenceLite = null;
    private static ReadOnlyPersistence cachedPersistence = null;
    private static Persistence dbSyncPersistence = null;
    private static String isDemo = null;    
    
    /**
     * Characters that escapedTableName replaces with an underscore; the apostrophe appears twice,
     * which only repeats a replacement that has already been done.
     */
    private static String[] specialChars = {"~","!","@","#","$","%","^","&","*","(",")","-","+","=","{","}","|","[","]","'","\\",":","?",">","<",",",".","/","'",";","`"}; 
    /**
     * Regex matching one brace-enclosed token of letters, digits and hyphens, such as "{AB-12}".
     */
    public static String patternStr="[{][0-9A-Za-z-]*[}]";
    /**
     * Filled from product.conf by getPropertyValue and then updated by replaceAgentBuildNumber; it
     * stays empty until the first property lookup.
     */
    private static Properties installProp = new Properties();
    private static Logger logger        = Logger.getLogger("ReportLogger");
    
    public static RelationalAPI getRelationAPI() throws Exception {
        return RelationalAPI.getInstance();
    }

    /**
     * Passing true as the first flag asks for the "DBSyncPersistence" bean; if that lookup throws,
     * the method falls through and returns the regular "Persistence" bean instead. Both beans are
     * cached after their first successful lookup, and null is returned only when the regular
     * lookup fails.
     */
    public static Persistence getPersistencePrem(boolean... flags) {
        if (flags.length > 0 && flags[0]) {
            if (dbSyncPersistence != null) {
                return dbSyncPersistence;
            }
            try {
                dbSyncPersistence = (Persistence) BeanUtil.lookup("DBSyncPersistence");
                return dbSyncPersistence;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (persistence != null) {
            return persistence;
        }
        try {
            persistence = (Persistence) BeanUtil.lookup("Persistence");
            return persistence;
        }
        catch (Exception me) {
            me.printStackTrace();
            return null;
        }
    }

    /**
     * The flags are ignored; the result always comes from DBUtils.getPersistence.
     */
    public static Persistence getPersistence(boolean... flags) {
        return DBUtils.getPersistence();
    }

    /**
     * Looks up the bean once and caches it; a failed lookup returns null and is retried on the
     * next call.
     */
    public static ReadOnlyPersistence getCachedPersistence() {
        if (cachedPersistence != null) {
            return cachedPersistence;
        }
        try {
            cachedPersistence = (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
            return cachedPersistence;
        }
        catch (Exception me) {
            me.printStackTrace();
            return null;
        }
    }

    /**
     * Cached separately from the bean returned by getPersistenceLite, which delegates to DBUtils.
     */
    public static Persistence getPersistenceLitePrem() {
        if (persistenceLite != null) {
            return persistenceLite;
        }
        try {
            persistenceLite = (Persistence) BeanUtil.lookup("PersistenceLite");
            return persistenceLite;
        }
        catch (Exception me) {
            me.printStackTrace();
            return null;
        }
    }

    public static Persistence getPersistenceLite() {
        return DBUtils.getPersistenceLite();
    }

    /**
     * Looks up "PersistenceLite" but stores it in the persistence field, so a later
     * getPersistencePrem() call without flags returns this bean.
     */
    public static Persistence getPersistenceNT() {
        if (persistence != null) {
            return persistence;
        }
        try {
            persistence = (Persistence) BeanUtil.lookup("PersistenceLite");
            return persistence;
        }
        catch (Exception me) {
            me.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns null if the "DBName" configuration value cannot be read.
     */
    public static String getDBServerName() {
        String dbServerName = null;
        try {
            dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return dbServerName;
    }
    
    /**
     * Builds a new row for tableName holding only the columns named in propArray; see updateRow
     * for how missing values are filled.
     */
    public static Row getRowObject(Hashtable prop, String[] propArray, String tableName) {
        Row row = new Row(tableName);
        return updateRow(row, prop, propArray);
    }

    /**
     * Every map key must be a String column name; a key of any other type throws
     * ClassCastException at the cast.
     */
    public static Row getRowObject(Row row, HashMap map) {
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            row.set((String) entry.getKey(), entry.getValue());
        }
        return row;
    }

    /**
     * A column whose value is absent from prop is set to the text "Not Set", so every listed
     * column receives a value.
     */
    public static Row updateRow(Row row, Hashtable prop, String[] propArray) {
        for (int i = 0; i < propArray.length; i++) {
            if (prop.get(propArray[i]) != null) {
                row.set(propArray[i], prop.get(propArray[i]));
            } else {
                row.set(propArray[i], "Not Set");
            }
        }
        return row;
    }

    /**
     * Copies every key of prop into the row; the keys must be String column names.
     */
    public static Row updateRow(Row row, Hashtable prop) {
        Enumeration e = prop.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            row.set(key, prop.get(key));
        }
        return row;
    }

    /**
     * Properties extends Hashtable, so the cast routes the call to the Hashtable overload above.
     */
    public static Row updateRow(Row row, Properties prop) {
        return updateRow(row, ((Hashtable) (prop)));
    }

    /**
     * Returns one Properties per row of tableName, holding only the listed columns that are
     * non-null; Properties rejects null values, which is why they are skipped. Any exception is
     * printed and the rows gathered up to that point are returned.
     */
    public static ArrayList getList(DataObject obj, String[] propArray, String tableName) {
        ArrayList list = new ArrayList();
        try {
            Iterator it = obj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                for (int i = 0; i < propArray.length; i++) {
                    String s = propArray[i];
                    if (r.get(s) != null) {
                        p.put(s, r.get(s));
                    }
                }
                list.add(p);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Works like getList, except that CREATION_TIME and MODIFIED_TIME are converted from file-time
     * Longs into formatted date strings.
     */
    public static ArrayList getCheckList(DataObject obj, String[] propArray, String tableName) {
        ArrayList list = new ArrayList();
        try {
            for (Iterator it = obj.getRows(tableName); it.hasNext();) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                String names[];
                int count = (names = propArray).length;
                for (int i = 0; i < count; i++) {
                    String s = names[i];
                    if (r.get(s) != null) {
                        if (s.equals("CREATION_TIME") || s.equals("MODIFIED_TIME")) {
                            // The cast requires these two columns to hold Long values; any other
                            // type throws, and the catch below ends the loop at that row.
                            p.put(s, getDateFromFileTime((Long) r.get(s)));
                        } else {
                            p.put(s, r.get(s));
                        }
                    }
                }
                list.add(p);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Copies every non-null column of each row, taking the column list from the row itself rather
     * than from a caller-supplied array.
     */
    public static ArrayList getList(DataObject obj, String tableName) {
        ArrayList list = new ArrayList();
        try {
            for (Iterator it = obj.getRows(tableName); it.hasNext();) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                List columnNames = r.getColumns();
                for (int i = 0; i < columnNames.size(); i++) {
                    String columnName = (String) columnNames.get(i);
                    if (r.get(columnName) != null) {
                        p.put(columnName, r.get(columnName));
                    }
                }

                list.add(p);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads only the row that getRow returns for tableName; on an exception the Properties is
     * returned with whatever it held at that point.
     */
    public static Properties getProperties(DataObject obj, String tableName) {
        Properties p = new Properties();
        try {
            Row r = obj.getRow(tableName);
            List columnNames = r.getColumns();
            for (int i = 0; i < columnNames.size(); i++) {
                String columnName = (String) columnNames.get(i);
                if (r.get(columnName) != null) {
                    p.put(columnName, r.get(columnName));
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Turns a search text into a regex. With wildcards, each '*' becomes ".*", e.g. "ab*c" becomes
     * "ab.*c"; without one the text is wrapped, so "abc" becomes ".*abc.*". Other characters are
     * copied unchanged and keep any regex meaning, and a null searchText throws
     * NullPointerException.
     */
    public static String getSearchPattern(String searchText) {
        String searchPattern = null;
        StringBuffer searchBuffer = new StringBuffer();
        boolean flag = false;
        for (int i = 0; i < searchText.length(); i++) {
            if (searchText.charAt(i) == '*') {
                flag = true;
            }
        }

        if (flag) {
            for (int i = 0; i < searchText.length(); i++) {
                if (searchText.charAt(i) == '*') {
                    searchBuffer.append(".*");
                } else {
                    searchBuffer.append(searchText.charAt(i));
                }
            }

            searchPattern = searchBuffer.toString();
        } else {
            searchPattern = ".*" + searchText + ".*";
        }
        return searchPattern;
    }

    public static String formatDate(Long value, String dateFormat) {
            return TimeUtil.formatDate(value, dateFormat);
        }

    public static String formatDate(Long value) {
            return TimeUtil.formatDate(value);
        }

    /**
     * Formats the time as "MMM dd,yyyy" in the default time zone and prefixes "End of ". The date
     * part becomes "Today" when it matches the current date and "Yesterday" when it matches the
     * date one day earlier, giving for example "End of Today".
     */
    public static String formatAccountExpiresDate(Long value) {
        long time = value.longValue();
        Date date = new Date(time);
        String dateFormat = "MMM dd,yyyy";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        String formattedDate = simpleDateFormat.format(date);
        time = System.currentTimeMillis();
        date = new Date(time);
        dateFormat = "MMM dd,yyyy";
        simpleDateFormat = new SimpleDateFormat(dateFormat);
        String formattedCurrentDate = simpleDateFormat.format(date);
        if (formattedDate.startsWith(formattedCurrentDate)) {
            formattedDate = formattedDate.replaceFirst(formattedCurrentDate, "Today");
        } else {
            // Steps the current time back 86400000 ms, one day, to get yesterday's formatted date.
            time -= 86400000L;
            date = new Date(time);
            formattedCurrentDate = simpleDateFormat.format(date);
            if (formattedDate.startsWith(formattedCurrentDate)) {
                formattedDate = formattedDate.replaceFirst(formattedCurrentDate, "Yesterday");
            }
        }
        return "End of " + formattedDate;
    }

    /**
     * Converts epoch milliseconds into 100-nanosecond ticks counted from a 1600-12-31 base: the
     * base's millis are subtracted, then multiplied by 10000. A systemTime equal to the base gives
     * 0, and one second later gives 10,000,000.
     */
    public static Long getFileTimeFromSystemTime(Long systemTime) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so 11 is December; field 14 below is
        // Calendar.MILLISECOND.
        calendar.set(1600, 11, 31, 0, 0, 0);
        calendar.set(14, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Long millis = Long.valueOf(calendar.getTimeInMillis());
        Long fileTime = Long.valueOf((systemTime.longValue() - millis.longValue()) * 10000L);
        return fileTime;
    }

    /**
     * Inverse of getFileTimeFromSystemTime: dividing by 10000 turns ticks into milliseconds, and
     * the 1600-12-31 base millis are then added back.
     */
    public static Long getSystemTimeFromFileTime(Long fileTime) {
        Long systemTime = Long.valueOf(fileTime.longValue() / 10000L);
        Calendar calendar = Calendar.getInstance();
        calendar.set(1600, 11, 31, 0, 0, 0);
        calendar.set(14, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Long millis = Long.valueOf(calendar.getTimeInMillis());
        systemTime = Long.valueOf(systemTime.longValue() + millis.longValue());
        return systemTime;
    }

    /**
     * Converts ticks to milliseconds and adds the millis of a 1601-01-01 base (month 0 is
     * January), then formats the result through TimeUtil.
     */
    public static String getDateFromFileTime(Long fileTime) {
        Long systemTime = Long.valueOf(fileTime.longValue() / 10000L);
        Calendar calendar = Calendar.getInstance();
        calendar.set(1601, 0, 1, 0, 0, 0);
        calendar.set(14, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Long millis = Long.valueOf(calendar.getTimeInMillis());
        systemTime = Long.valueOf(systemTime.longValue() + millis.longValue());
        return formatDate(systemTime);
    }

    public static String getAccountExpiresDateFromFileTime(Long fileTime) {
        return formatAccountExpiresDate(getSystemTimeFromFileTime(fileTime));
    }
    
    
    /**
     * Counts rows of tableName whose MESSAGE column matches "Successfully Modified"; a size of -1
     * and any exception both give 0.
     */
    public static int getUpdatedObjects(String tableName) {
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Column col = Column.getColumn(tableName, "*");
            query.addSelectColumn(col);
            Criteria crit = new Criteria(Column.getColumn(tableName, "MESSAGE"), "Successfully Modified", 0);
            query.setCriteria(crit);
            DataObject dataObject = getPersistence().get(query);
            count = dataObject.size(tableName);
            if (count == -1) {
                count = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public static String getAgentBuildNumber() {
        return getPropertyValue("agent.build_number");
    }

    public static String getAgentVerstion() {
        return getPropertyValue("agent.version");
    }

    public static String getBuildNumber() {
        return getPropertyValue("product.build_number");
    }
    
    public static String getProductVersion(){
        return getPropertyValue("product.version");
    }

    public static String getArchitecture() {
        return getPropertyValue("product.processor_architecture");
    }
    
    /**
     * When the key is not yet cached, product.conf under the product home's conf directory is
     * loaded into installProp, and then the agent build number is overwritten. A key missing from
     * the file reloads the file on every call; null is returned when the file or key is absent.
     */
    public static String getPropertyValue(String propertyName)
    {
        String buildNumber = null;
        try {
            if(!installProp.containsKey(propertyName))
            {
                String fileHome = getProductHome()+File.separator+"conf";
                File installFile = new File(fileHome+File.separator+"product.conf");
                if(installFile.exists()){
                    installProp.load(new FileInputStream(installFile));
                    replaceAgentBuildNumber();
                }
            }
            if(installProp != null)
            {
                buildNumber = installProp.getProperty(propertyName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buildNumber;
    }
    
    /**
     * Parses the agent installer file under the product home with Tika and copies its "dc:subject"
     * metadata into agent.build_number. The path uses backslash separators, and any failure leaves
     * the value loaded from product.conf in place.
     */
    private static void replaceAgentBuildNumber()
    {
        try{
            Tika tika = new Tika();
            BodyContentHandler handler = new BodyContentHandler();
            
            Metadata metadata = new Metadata();
            ParseContext context = new ParseContext();
            
            String filename = getProductHome()+"\\webapps\\fap\\agent\\DataSecurityPlusAgent-x64.msi";
            File file = new File(filename);
            InputStream stream = TikaInputStream.get(file, metadata);
            
            Parser parser =  tika.getParser();
            parser.parse(stream, handler, metadata, context);
            
            if(metadata.get("dc:subject") != null)
                installProp.setProperty("agent.build_number", metadata.get("dc:subject"));
            
            stream.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Falls back to the server.home system property when product.home is unset, and returns null
     * if neither is set.
     */
    public static String getProductHome() {
        String productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        return productHome;
    }

    /**
     * Reads demo.isDemo from conf/demo.conf under server.home and caches the string. If the file
     * or key is missing the cache stays null, so the file is checked again on the next call; only
     * the exact value "true" returns true.
     */
    public static boolean isDemo() {
        if (isDemo == null) {
            try {
                String fileHome = System.getProperty("server.home")+File.separator+"conf";
                // This local Properties shadows the installProp field, so demo.conf is never mixed
                // into the product.conf cache.
                Properties installProp = new Properties();
                File installFile = new File(fileHome+File.separator+"demo.conf");
                if (installFile.exists()) {
                    installProp.load(new FileInputStream(installFile));
                    isDemo =  installProp.getProperty("demo.isDemo");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if ("true".equals(isDemo)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getURL(String user) {
        return getURL(user, true);
    }

    /**
     * Builds a query string from the user flag, the InstallationTime read from
     * conf/customerInfo.txt (default "000000") and the build number. Only "T" and "F" add the
     * leading parameters; any other user gives just "&bn=..." and a null user throws. The clicks
     * flag is not read.
     */
    public static String getURL(String user, boolean clicks) {
        String url = "";
        String fileHome = System.getProperty("server.home")+File.separator+"conf";
        String installTime = "000000";
        try {
            Properties installProp = new Properties();
            File installFile = new File(fileHome+File.separator+"customerInfo.txt");
            if (installFile.exists()) {
                installProp.load(new FileInputStream(installFile));
                installTime = installProp.getProperty("InstallationTime");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (user.equals("T")) {
            
            url = url+"ry=b&fi=96&pi=51&it=" + installTime;
        } else if (user.equals("F")) {
            
            url = url+"ry=c&fi=96&pi=51&it="+installTime;
        }
        url = url+"&bn="+getBuildNumber();
        return url;
    }

    /**
     * Returns 0 when the text is not a valid long; Long.parseLong also throws
     * NumberFormatException for null, so null yields 0 too.
     */
    public static Long getLong(String text) {
        Long parsed = Long.valueOf(0L);
        try {
            parsed = Long.valueOf(Long.parseLong(text));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return parsed;
    }

    /**
     * Rewrites backslash, tab, newline, carriage return, form feed and backspace as two-character
     * Java-style escapes, e.g. a, tab, b becomes a, backslash, t, b. The text is read as bytes in
     * the platform charset and each byte becomes one char.
     */
    public static String getFormattedString(String text) {
        byte bytes[] = text.getBytes();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == 92) {
                builder.append("\\\\");
                continue;
            }
            if (b == 9) {
                builder.append("\\t");
                continue;
            }
            if (b == 10) {
                builder.append("\\n");
                continue;
            }
            if (b == 13) {
                builder.append("\\r");
                continue;
            }
            if (b == 12) {
                builder.append("\\f");
                continue;
            }
            if (b == 8) {
                builder.append("\\b");
                continue;
            }
            builder.append((char) b);
        }
        return builder.toString();
    }

    /**
     * Counts whole calendar days from the file-time date to today, after both are moved to
     * midnight in the default time zone. Calendar fields 1, 2 and 5 are YEAR, MONTH and
     * DAY_OF_MONTH.
     */
    public static long getNoOfDays(Long longObj) {
        longObj = getSystemTimeFromFileTime(longObj);
        Calendar currDate = Calendar.getInstance();
        currDate.setTimeInMillis(System.currentTimeMillis());
    
        Calendar laterDate = new GregorianCalendar();
        laterDate.set(currDate.get(1), currDate.get(2), currDate.get(5), 0, 0, 0); 
    
        Calendar setDate = Calendar.getInstance();
        setDate.setTimeInMillis(longObj.longValue());
        
        Calendar earlierDate = new GregorianCalendar();
        earlierDate.set(setDate.get(1), setDate.get(2), setDate.get(5), 0, 0, 0); 
        
       
        long duration = laterDate.getTimeInMillis() - earlierDate.getTimeInMillis();
        // 0x5265c00 is 86400000, the milliseconds in a day. Adding one hour before the integer
        // division still counts a day as whole when the span falls up to an hour short, e.g.
        // 169200000 ms (two days minus an hour) gives 172800000 / 86400000 = 2.
        long nDays = (duration + 3600000L) / 0x5265c00L;
        return nDays;
    }
    
 
    /**
     * Matches rows whose ACTION_ID is among actionIds, OR-ed with a criterion comparing ACTION_ID
     * against null.
     */
    public static Criteria getActionCriteria(String tableName, Long[] actionIds) {
        Criteria crit = new Criteria(Column.getColumn(tableName, "ACTION_ID"), actionIds, 8);
        crit = crit.or(new Criteria(Column.getColumn(tableName, "ACTION_ID"), null, 0));
        return crit;
    }

    /**
     * Escapes each "/" with a backslash, so "a/b" becomes "a\/b"; null input returns null.
     */
    public static String escapeDN(String text) {
        String DN_ESCAPE_CHARECTERS[] = {
            "/"
        };
        if (text == null) {
            return null;
        }
        else {
            return escapeString(text, DN_ESCAPE_CHARECTERS);
        }
    }

    /**
     * Applies the escape characters in array order. A backslash entry doubles every backslash, and
     * each other entry is passed to replaceAll as a regular expression and prefixed with a
     * backslash wherever it matches.
     */
    public static String escapeString(String text, String escapeChars[]) {
        String escapedString = text;
        String chars[] = escapeChars;
        int count = chars.length;
        for (int i = 0; i < count; i++) {
            String s = chars[i];
            if (escapedString.contains(s)) {
                if (s.equalsIgnoreCase("\\")) {
                    escapedString = escapedString.replaceAll("\\\\", "\\\\\\\\");
                    continue;
                }
                escapedString = escapedString.replaceAll(s, "\\\\" + s);
            }
        }

        return escapedString;
    }

    /**
     * As soon as one backslash is found, every backslash in the string is removed, so "a\/b"
     * becomes "a/b" and a doubled backslash disappears entirely. The escapeChars argument is not
     * read.
     */
    public static String deEscapeString(String text, String escapeChars[]) {
        String escapedString = text;
        for (int i = 0; i < escapedString.length(); i++) {
            Character ch = Character.valueOf(escapedString.charAt(i));
            if (ch.equals('\\')) {
                escapedString = escapedString.replace("\\", "");
            }
        }
        return escapedString;
    }

    /**
     * Replaces every character listed in specialChars with an underscore, e.g. "my-table.1"
     * becomes "my_table_1"; spaces and letters are kept.
     */
    public static String escapedTableName(String text) {
        String escapedString = text;
        String chars[] = specialChars;
        int count = chars.length;
        for (int i = 0; i < count; i++) {
            String s = chars[i];
            if (escapedString.contains(s)) {
                escapedString = escapedString.replace(s, "_");
            }
        }

        return escapedString;
    }
    
    /**
     * Writes the current epoch milliseconds, as text, into PARAM_VALUE of the "SystemTime" row in
     * DspSystemParams; failures are printed and ignored.
     */
    public static void updateSytemTime() {
        try {
            Long systemTime = Long.valueOf(System.currentTimeMillis());
            String tableName = "DspSystemParams";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName,"PARAM_NAME"),"SystemTime",0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            DataObject dataObj = getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (systemTime != null) {
                    row.set("PARAM_VALUE", systemTime.toString());
                }
                dataObj.updateRow(row);
                getPersistence().update(dataObj);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts '*' wildcards into SQL LIKE '%' after escaping special characters, and requires a
     * non-empty value. If escaping leaves the text unchanged, "*abc*" gives "%abc%", "abc*" gives
     * "abc%", "*abc" gives "%abc" and "abc" gives "%abc%". A trailing '%' is kept as the only
     * wildcard.
     */
    public static String getSearchString(String value) throws Exception {
        int len = value.length();
        value = EscapeUtil.escSplCharsAsSQLForLike(value);
        // len was taken before escaping, so these indexes refer to the length of the unescaped
        // text.
        if (value.charAt(0) == '*' && value.charAt(len - 1) == '*') {
            value = value.substring(1, len-1);
            value = "%"+value+"%";
        } else
        if (value.charAt(len - 1) == '*') {
            value = value.substring(0, len-1);
            value = value+"%";
        } else
        if (value.charAt(len - 1) == '%') {
            value = value.substring(0, len-1);
            value = value+"%";
        } else
        if (value.charAt(0) == '*') {
            value = value.substring(1, len);
            value = "%"+value;
        } else {
            value = "%"+value+"%";
        }
        return value;
    }
    
    /**
     * concatenates parts of String passed in as an array parameter
     * @param parts
     * @param strBuilder
     * @return the concatenated string
     * @throws Exception
     */
    public static String constructString(String[] parts, Appendable strBuilder) throws Exception {
        return appendString(parts, strBuilder).toString();
    }
    
    /**
     * Appends the parts in order to the given Appendable, or to a new StringBuilder when it is
     * null, and returns the same instance so calls can be chained.
     */
    public static Appendable appendString(String[] parts, Appendable strBuilder) throws Exception {
        if(strBuilder == null) {
            strBuilder = new StringBuilder();
        }
        for(int i=0; i<parts.length; i++) {
            strBuilder.append(parts[i]);
        }
        return strBuilder;
    }    
            
    /**
     * Maps a Windows version string to a short label by prefix. "5.0" must be tested before "5."
     * or it would fall into that broader branch, and any unmatched version gets the same label as
     * "6.1". A null input is caught and returns null.
     */
    public static String getOSVersion(String windowsVersion){
        String OsVersion=null;
        try{
            if (windowsVersion.startsWith("5.0"))
                OsVersion = "2k";
            else if (windowsVersion.startsWith("5."))
                OsVersion = "2k3";
            else if (windowsVersion.startsWith("6.0"))
                OsVersion = "2k8";
            else if (windowsVersion.startsWith("6.1"))
                OsVersion = "2k8r2";
            else if(windowsVersion.startsWith("6.2"))
                OsVersion = "2k12";
            else
                OsVersion = "2k8r2";

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return OsVersion;
    }
    
    /**
     * Queries tableName by the key column and updates the row when a match exists, otherwise
     * inserts it; the row must already carry the key value, and exceptions go to the caller.
     */
    public static void addOrUpdateRow(String primaryKey, Object primaryKeyValue, Row row, String tableName) throws Exception{
        Criteria crit = new Criteria(Column.getColumn(tableName, primaryKey),primaryKeyValue,0);
        DataObject dObj=getPersistence().get(tableName,crit);
        if(!dObj.isEmpty()){
            dObj.updateRow(row);
            getPersistence().update(dObj);
        }else{
            dObj.addRow(row);
            getPersistence().add(dObj);
        }
    }

    /**
     * Uses commons-lang to render the full stack trace, including causes, as one string.
     */
    public static String getStackTraceToString(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }
    
    
    /**
     * Returns PARAM_VALUE of the first DspSystemParams row whose PARAM_NAME equals paramKey; a
     * missing row, a null value or any exception gives an empty Optional.
     */
    public static Optional<String> getSystemParam(String paramKey) {
        String paramValue = null;
        try{
            Criteria paramKeyCriteria = new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), paramKey, 0);
            DataObject systemParamDO = getPersistence().get("DspSystemParams", paramKeyCriteria);
            if(!systemParamDO.isEmpty()){
                Row systemParamRow = systemParamDO.getFirstRow("DspSystemParams");
                paramValue = (String) systemParamRow.get("PARAM_VALUE");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING, "Caught exception while retrieving Parameter:"+paramKey+" from DB.", ex);
        }
        return Optional.ofNullable(paramValue);
    }

    /**
     * Upserts a DspSystemParams row: a new name/value row is added when none matches paramName,
     * otherwise the first match's value is replaced. Exceptions are logged as warnings and not
     * rethrown.
     */
    public static void updateSyMParameter(String paramName, String paramValue) {
        try {
            Column col = Column.getColumn("DspSystemParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramName, 0);
            DataObject symParamDO = CommonUtil.getPersistence().get("DspSystemParams", criteria);
            if (symParamDO.isEmpty()) {
                Row symParamRow = new Row("DspSystemParams");
                symParamRow.set("PARAM_NAME", paramName);
                symParamRow.set("PARAM_VALUE", paramValue);
                symParamDO.addRow(symParamRow);
                CommonUtil.getPersistence().add(symParamDO);
                logger.log(Level.INFO, "updateSyMParameter: name: " + paramName + " value: " + paramValue);
            } else {
                Row symParamRow = symParamDO.getFirstRow("DspSystemParams");
                symParamRow.set("PARAM_VALUE", paramValue);
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
                logger.log(Level.INFO, "updateSyMParameter: name: " + paramName + "  value: " + paramValue);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter:" + paramName + " in DB.", ex);
        }
    }
    
    /**
     * Decodes hyphen-separated hex byte values as UTF-8, e.g. "48-69" becomes "Hi". Null returns
     * null, blank returns "", and a non-hex part throws NumberFormatException. Each value is cast
     * to a byte, keeping only its low eight bits.
     */
    public static String bytesStringToValueString(String byteString) throws Exception {
        if(byteString == null) {
            return null;
        }
        if(byteString.trim().length() == 0) {
            return "";
        }
        byteString = byteString.trim();
        String[] byteStringArray = byteString.split("-");
        byte[] byteArray = new byte[byteStringArray.length];
        for(int index = 0; index < byteStringArray.length; index++) {
            byteArray[index] = (byte)Integer.parseInt(byteStringArray[index],16);
        }
        String result = new String(byteArray, StandardCharsets.UTF_8);
        return result;
    }

    public static String getExLoggerPrefixText(String msg) {
        // Index 0 of the trace is getStackTrace and index 1 is this method, so index 2 names the
        // caller; called from run with "Sync: " it returns "Sync: run - Exception : ".
        return msg+Thread.currentThread().getStackTrace()[2].getMethodName()+ " - Exception : ";
    }

    /**
     * NumberUtils.isDigits returns false for null or empty input and true only when every
     * character is a digit, so signs and decimal points fail.
     */
    public static boolean isDigits(String v) {
        boolean isDigit = NumberUtils.isDigits(v);
        return isDigit;
    }
    
    /**
     * Replaces angle brackets with HTML entities, so "<b>" becomes "&lt;b&gt;"; ampersands and
     * quotes are left as they are, and null is returned unchanged.
     */
    public static String stringifyHTML(String htmlStr){
        if(htmlStr != null){
            if(htmlStr.contains("<")){
                htmlStr = htmlStr.replaceAll("<", "&lt;");
            }
            if(htmlStr.contains(">")){
                htmlStr = htmlStr.replaceAll(">", "&gt;");
            }
        }
        return htmlStr;
    }
}
