/*
 * Works out the layout of a log line and builds regular expressions that locate its date and time.
 * A line is tested first as key-value pairs and then as a comma-separated header. Key-value lines
 * can be split into a table of trimmed keys and values. For unsupported logs, date and time
 * patterns from the DateTimePatternScanner are searched in the sample and joined, in the order
 * they appear, into one pattern. A single shared instance holds the scanner and a map of learned
 * custom patterns.
 */
package com.adventnet.sa.server.univlogparser;

import com.adventnet.la.univlogparser.DateTimePatternScanner;
import com.adventnet.la.univlogparser.UniversalLogParserConstants;
import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class FormatIdentifier {

    /**
     * Learned custom patterns, filled by updateCustomLearning, emptied by removeCustomLearning and
     * read by getCustomPatternFor; it lives as long as the singleton does.
     */
    private HashMap<String, NamedPattern> customFormatMapping = new HashMap<String, NamedPattern>();
    private static FormatIdentifier identifier = null;
    private static final Logger LOGGER = Logger.getLogger(FormatIdentifier.class.getName());
    /**
     * Source of the "dateFormats" and "timeFormats" pattern lists; it stays null if its
     * constructor throws inside init.
     */
    private DateTimePatternScanner dScanner;

    private FormatIdentifier() {
        init();
    }

    private void init() {
        try {
            LOGGER.log(Level.FINE, " FormatIdentifier.init() Called .. about to initialize the DateTimePattern xml ");
            // Any exception here is only printed, so a failed load shows up later, when
            // findPatternForUnSupportedLog reads the pattern lists.
            dScanner = new DateTimePatternScanner();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Lazily creates the one shared instance; synchronized so that two first callers cannot each
     * build a scanner.
     */
    public static synchronized FormatIdentifier getInstance() {
        if (identifier == null) {
            identifier = new FormatIdentifier();
        }
        return identifier;
    }

    public int identifyFormat(String line) {
        // The header list is thrown away, so callers get only the code: 1, 2 or -1.
        return identifyFormat(line, new ArrayList());
    }

    /**
     * Identify the format.
     * Key value pair format is tried first, then the comma separated header format.
     * @return 1 for key value pair, 2 for comma separated, -1 if no format matches
     */
     private int identifyFormat(String line, ArrayList logHeaders) {
        LOGGER.log(Level.FINE, " FormatIdentifier.identifyFormat() line to parse is ::: "+line);
        Matcher m = null;
        int toReturn = -1;
        // trying to match Key Value pair
        LOGGER.log(Level.FINE, " about to match KV Pair !! ");
        // Key-value is tried first and must match the whole line, so a line that fits both forms
        // is reported as 1.
        m = UniversalLogParserConstants.KEY_VALUE_PAIR_MATCH.matcher(line);
        if (m.matches()) {
            toReturn = 1;
            LOGGER.log(Level.FINE, " KV Pair Match successfull ");
        } else {
            LOGGER.log(Level.FINE, "FormatIdentifier.identifyFormat() Comma Separated, called with line :::::::: "+line);
            m = UniversalLogParserConstants.COMMA_SEPARATED_HEADER_MATCHER.matcher(line);
            LOGGER.log(Level.FINE, "FormatIdentifier.identifyFormat() ... trying to match with comma separated format and status is " + m.matches());
            // A line fitting the header pattern still returns -1 below if it has no comma, since a
            // one-field split is not taken as a header.
            toReturn = ((m.matches()) ? 2 : -1);
            if (m.matches()) {
                String[] tempHeaders = line.split(",");
                if (tempHeaders.length <= 1) {
                    return -1;
                } else {
                    // Only accepted header lines reach the caller's list.
                    logHeaders.add(line);
                    LOGGER.log(Level.FINE, "FormatIdentifier.identifyFormat() .... line is ::::::::  " +line);
                }
            } 
        }
        return toReturn;
    }

    public int identifyFormat(BufferedReader iReader) {
        return identifyFormat(iReader, new ArrayList());
    }

    /**
     * Classifies a stream by its first line only; mark and reset aim to leave the reader where it
     * started.
     */
    private int identifyFormat(BufferedReader iReader, ArrayList logHeaders) {
        int toReturn = -1;
        String line = null;
        int linesRead = 0;
        try {
            markOrResetPosition(iReader, true);
            while ((line = iReader.readLine()) != null) {
                line = (line != null ? line.trim() : null);
                // readLine gave a non-null line, so trimming keeps it non-null and the loop always
                // stops at the first line, even a blank one.
                if (line != null) {
                    linesRead++;
                    toReturn = identifyFormat(line, logHeaders);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after the try block, so reset is attempted even when reading failed.
        markOrResetPosition(iReader, false);
        return toReturn;
    }

    /**
     * Method to parse Key Value Pair Log
     * @param line
     */
    public Hashtable parseKeyValuePairLog(String line) {
        Matcher toParse = UniversalLogParserConstants.KEY_VALUE_PAIR_MATCH.matcher(line);
        // The whole-line check guards the find loop below, which would otherwise pick pairs out of
        // any text.
        if (!toParse.matches()) {
            LOGGER.info("FormatIdentifier.parseKeyValuePairLog() Key Value pair match failed. Hence unable to parse the log");
            return null;
        } else {
            LOGGER.info("FormatIdentifier.parseKeyValuePairLog() Match successfull and now trying to parse the log !! ");
            toParse = UniversalLogParserConstants.KEY_VALUE_PAIR_FORMAT.matcher(line);
            String key = null;
            String value = null;
            Hashtable parsedContents = new Hashtable();
            // Each find yields one pair; for "a=1 b=2" the table gets a and b, and a key seen
            // twice keeps its last value.
            while (toParse.find()) {
                // group 1 contains Key, group 2 , 3 contains Value
                key = toParse.group(1);
                value = toParse.group(2);
                // The two value groups are alternatives, so whichever one took part in the match
                // supplies the value.
                value = (value == null ? toParse.group(3) : value);
                // Hashtable rejects null keys and values, so pairs with a missing part are
                // dropped.
                if (key != null && value != null) {
                    parsedContents.put(key.trim(), value.trim());
                }
            }
            LOGGER.info("FormatIdentifier.parseKeyValuePairLog() :::: Parsed Contents is ::::::::::: " + parsedContents);
            // An empty result is reported as null, the same as a failed match.
            return (parsedContents.size() > 0 ? parsedContents : null);
        }
    }

    protected NamedPattern getCustomPatternFor(String key) {
        return this.customFormatMapping.get(key);
    }

    /**
     * Method to update Custom Learning
     * Maps the given key to a custom pattern.
     */
    protected void updateCustomLearning(String key, NamedPattern np) {
        LOGGER.info("RegExPopulator.updateCustomLearning() Updating mapping for Key ::: " + key + " with Pattern " + np);
        // An existing key is replaced, so the latest learned pattern wins.
        this.customFormatMapping.put(key, np);
        LOGGER.info("RegExPopulator.updateCustomLearning() " + this.customFormatMapping);
    }

    protected void removeCustomLearning(String key) {
        LOGGER.info("RegExPopulator.updateCustomLearning() Updating mapping for Key ::: " + key);
        this.customFormatMapping.remove(key);
        LOGGER.info("RegExPopulator.removeCustomLearning() "+this.customFormatMapping);
    }

    /**
     * Returns null when neither a date nor a time is found. It returns a fixed fallback when both
     * start at the same index. Otherwise it returns "(?s)", an optional lazy prefix, the
     * first-occurring pattern, a separator, the second pattern and a trailing ".*".
     */
    public NamedPattern findPatternForUnSupportedLog(String sampleLog){
        NamedPattern finalPatternForThisLog = null;
        NamedPattern finalDateFormat = null;
        NamedPattern finalTimeFormat = null;
        NamedMatcher matching = null;
        int timeStart = -1;
        int timeEnd = -1;
        int dateStart = -1;
        int dateEnd = -1;
        List formats = (List)dScanner.getAvailablePatternList().get("dateFormats");
        finalDateFormat = findMatchingFormat(sampleLog, formats);
        LOGGER.info("RegExPopulator.identifyFormat() FinalDateFormat is ::::::: "+finalDateFormat);
        if(finalDateFormat != null){
            matching = finalDateFormat.matcher(sampleLog);
            // The first match of the chosen pattern sets the date span; the time span is found the
            // same way below.
            if(matching.find()){
                dateStart = matching.start();
                dateEnd = matching.end();
                matching = null;
            }
        }

        formats = null;
        formats = (List)dScanner.getAvailablePatternList().get("timeFormats");
        LOGGER.info("FormatIdentifier:::: going to check if the following time formats match .......... "+formats);
        finalTimeFormat = findMatchingFormat(sampleLog, formats);
        LOGGER.info("RegExPopulator.identifyFormat() FinalTimeFormat is ::::::: "+finalTimeFormat);
        if(finalTimeFormat != null){
            matching = finalTimeFormat.matcher(sampleLog);
            if(matching.find()){
                timeStart = matching.start();
                timeEnd = matching.end();
            }
        }

        if(finalDateFormat == null && finalTimeFormat == null){
            LOGGER.info(" Both Time and Date format is null, so returing null .... ");
            return null;
        }
        LOGGER.info("RegExPopulator.identifyFormat() date start is --> "+dateStart+" and time start is -->"+timeStart);
        StringBuilder sb = new StringBuilder();
        sb.append("(?s)");
        // A format found but unmatched would leave its start at -1; the prefix "^.*?" is added
        // unless both starts are 0.
        if(dateStart < 0 && timeStart < 0){
            return null;
        }else{
            if(dateStart != 0 || timeStart != 0){
                sb.append("^.*?");
            }
        }

        // Equal starts mean both patterns hit the same text, often one date-time token, so joining
        // them would match it twice.
        if(dateStart == timeStart){
            LOGGER.log(Level.WARNING, "Seems both dateStart and timeStart is same. So using the pattern UniversalLogParserConstants.PATTERN_IF_NO_DATE_OR_TIME_EXISTS");
            return UniversalLogParserConstants.PATTERN_IF_NO_DATE_OR_TIME_EXISTS;
        }
        // A missing part has start -1: with dateStart -1 and timeStart 5, isDateFirst is true and
        // only the time pattern is written.
        boolean isDateFirst = ((dateStart == 0) ? true : (dateStart < timeStart));
        LOGGER.info("RegExPopulator.identifyFormat() date start : "+dateStart+" , time start : "+ timeStart+" , date end : "+ dateEnd +" , time end : "+timeEnd);
        if(isDateFirst){
            // Example: date 19 to 29 and time from 30 gives a gap of 1, so only "\\W*" joins them;
            // a wider gap adds ".*?" to skip text between them.
            boolean shdAppendWildCardMatch = (Math.abs(dateEnd - timeStart) > 1);
            if(finalDateFormat != null){
                sb.append(finalDateFormat.namedPattern());
            }
            if(finalTimeFormat != null){
                // No separator is added when the date pattern's text ends in "T", so an ISO-style
                // "dateTtime" stays joined.
                sb = ( (finalDateFormat != null) && (finalDateFormat.toString().endsWith("T")) ? sb : sb.append(( (shdAppendWildCardMatch) ? "\\W*.*?" : "\\W*")));
                sb.append(finalTimeFormat.namedPattern());
            }
        }else{
            boolean shdAppendWildCardMatch = (Math.abs(timeEnd - dateStart) > 1);
            if(finalTimeFormat != null){
                sb.append(finalTimeFormat.namedPattern());
            }
            if(finalDateFormat != null){
                sb.append(( (shdAppendWildCardMatch) ? "\\W*.*?" : "\\W*"));
                sb.append(finalDateFormat.namedPattern());
            }
        }
        // The trailing ".*" lets the pattern match the whole line, not just its start.
        sb.append(".*");
        LOGGER.info(" Finally Pattern Found to parse the log :::: "+sampleLog+" \n is ::::: "+sb.toString());
        finalPatternForThisLog = NamedPattern.compile(sb.toString());
        return finalPatternForThisLog;
    }

    /**
     * Returns the first pattern in list order that occurs anywhere in the sample, so list order
     * decides which format wins.
     */
    private NamedPattern findMatchingFormat(String sampleLog, List formats){
            boolean matchFound = false;
            int size = formats.size();
            LOGGER.info(" SIZE IS ::::::::::: "+size);
            NamedMatcher nm = null;
            NamedPattern matchingPattern = null;
            for(int i = 0; i < size; i++){
                NamedPattern np = (NamedPattern) formats.get(i);
                nm = np.matcher(sampleLog);
                if(nm.find()){
                    matchFound = true;
                    LOGGER.info(" Match Found Pattern is ::::: "+np.namedPattern());
                    matchingPattern = np;
                    break;
                }else{
                    LOGGER.info(" Match Failed for Pattern ::::: "+np.namedPattern());
                }
            }
            return ((matchFound) ? matchingPattern : null);
    }

    /**
     * Marks when isMark is true and resets otherwise, doing nothing on readers without mark
     * support; errors are only printed.
     */
    private void markOrResetPosition(BufferedReader bReader, boolean isMark) {
        try {
            if (bReader.markSupported()) {
                if (isMark) {
                    bReader.mark(1);
                } else {
                    bReader.reset();
                }
            }
        } catch (Exception ioExp) {
            ioExp.printStackTrace();
        }
    }

    public static void main(String[] args) {
        // Sample line with a bar-separated date and time, passed to findPatternForUnSupportedLog
        // on a new instance.
        String sampleLog = "STATUS | wrapper  | 2011/09/27 15:50:58 | CalvoDex Firewall Analyzer 7.0 installed.";
        FormatIdentifier fi = new FormatIdentifier();
        fi.findPatternForUnSupportedLog(sampleLog);
    }
}
