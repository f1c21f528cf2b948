/*
 * Works out which log format a list of header lines belongs to, or registers a new custom format
 * for them. identifyAndGetFormatId runs a format-detecting extractor line by line until a FORMAT
 * value appears. A sub-format identifier, picked through a database mapping and loaded by
 * ChildFormatExtractor, may then replace that format with a child format. createNewFormat reuses
 * an existing id when it can; otherwise it scans the lines for a known prefix pattern and adds an
 * application format around it.
 */
package com.calvodex.itsf.common.log.parser.format;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.code.regexp.NamedPattern;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.itsf.common.log.parser.custom.FormatIdentifier;
import com.calvodex.itsf.common.log.parser.extractor.LogFieldExtractor;
import com.calvodex.itsf.common.log.parser.format.subformat.BaseSubFormatIdentifier;
import com.calvodex.itsf.common.log.parser.format.subformat.ChildFormatExtractor;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ParserFormatIdentifier {

    private static final Logger LOGGER = Logger.getLogger(ParserFormatIdentifier.class.getName());

    /**
     * Returned by identifyAndGetFormatId when no format is found or detection throws.
     */
    public static final long UNSUPPORTED_FORMAT = -4;

    /**
     * Creates a new format for the given log header if it does not already exist.
     *
     * @param logFormatId      The ID associated with the log format.
     * @param customFormatName The custom name for the log format.
     * @param headerLines      An ArrayList containing the header lines of the log.
     * @return The parser ID of the existing or newly created format.
     * @throws Exception If an exception occurs during the process.
     */
    public static long createNewFormat(Long logFormatId, String customFormatName, ArrayList<String> headerLines) throws Exception {
        // A positive id from the caller is returned at once; zero or below falls through to the
        // name lookup and the scan.
        if (logFormatId>0) {
            return logFormatId;
        }
        // Reuses a format already registered under this custom name instead of adding a second
        // one.
        Long formatId=ITSFFormatUtil.getFormatIdFromFromDesc(customFormatName);
        if (formatId>0) {
            return formatId;
        }
        // Stays null when no line matches a known pattern, and the format is then created with a
        // null LOG_PREFIX.
        String prefix = null;
        try {
            int lineIndex = 0;
            if (headerLines.size() > 0) {
                do {
                    String line = headerLines.get(lineIndex);
                    // Blank lines, lines starting with '#', and lines with no letter or digit are
                    // skipped without being matched.
                    if (!StringUtil.isNullOrEmpty(line) && !line.startsWith("#") && hasAlphanumericCharacter(line)) {
                        NamedPattern namedPattern = FormatIdentifier.getInstance().findPatternForUnSupportedLog(line);
                        if (namedPattern != null) {
                            prefix = namedPattern.namedPattern();
                            break;
                        }
                        lineIndex++;
                    } else {
                        lineIndex++;
                    }
                } while (lineIndex < ImportConstants.MAX_CHECK_LINE && lineIndex < headerLines.size());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while creating new format", e);
            // A scan failure is logged and rethrown as a status-code exception, so no format is
            // added.
            throw BaseStatusCode.getBaseStatusCode(1200010L);
        }
        JSONObject customFormatDetails=new JSONObject();
        customFormatDetails.put("IS_FILE_IMPORT_SUPPORTED", true);
        customFormatDetails.put("LOG_PREFIX", prefix);
        customFormatDetails.put("IS_AGENT_SUPPORTED", 0);
        customFormatDetails.put("GROUP_ID", 4);
        // The format is registered under the APPLICATION type, and its id is then looked up from
        // the name that addCustomFormat returns.
        String formatName =LogFormatHandler.addCustomFormat(customFormatName,"APPLICATION",customFormatDetails);
        formatId = ITSFFormatUtil.getFormatId(formatName);
        return formatId;
    }

    /**
     * Identifies and returns the log format ID for the given header lines of a log file.
     *
     * @param headerLines The header lines of the log file.
     * @return The identified log format ID, or UNSUPPORTED_FORMAT if the format cannot be determined or is not supported.
     */
    public static Long identifyAndGetFormatId(ArrayList<String> headerLines) {
        int lineIndex = 0;
        Long parserFormatId = null;
        Map<String, Object> dataObject = new Hashtable<>();
        String logFormat;
        try {
            String logString = null;
            if (headerLines.size() > 0) {
                do {
                    logString = headerLines.get(lineIndex);
                    // A fresh map for each line means the loop condition and the later FORMAT
                    // lookup see only the latest line's fields.
                    dataObject = new Hashtable<>();
                    // Applies the rules of the format named ImportFormatIdentifier; a FORMAT entry
                    // in the result ends the loop.
                    LogFieldExtractor fieldExtractor = new LogFieldExtractor(ITSFFormatUtil.getFormatId("ImportFormatIdentifier", true), logString);
                    fieldExtractor.extractFields(dataObject, logString);
                    // On exit, lineIndex is one past the line that produced FORMAT, and the
                    // sub-format identifier starts reading there.
                    lineIndex++;
                } while (lineIndex < ImportConstants.MAX_CHECK_LINE && !dataObject.containsKey("FORMAT") && lineIndex < headerLines.size());
            }
            logFormat = (String) dataObject.get("FORMAT");
            if(logFormat!=null){
                parserFormatId = ITSFFormatUtil.getFormatId(logFormat, true);
                // A row for the detected format names the handler class that can narrow it to a
                // child format; with no row, the detected format is final.
                DataObject itSImportSubFormatIdentifierMappingDO = DBUtil.getDataObject("ITSImportSubFormatIdentifierMapping", "FORMAT_ID", parserFormatId);
                if(itSImportSubFormatIdentifierMappingDO != null && !itSImportSubFormatIdentifierMappingDO.isEmpty()){
                    Row itsImportSubFormatIdentifierMappingRow = itSImportSubFormatIdentifierMappingDO.getRow("ITSImportSubFormatIdentifierMapping");
                    String childFormatHandler = (String) itsImportSubFormatIdentifierMappingRow.get("HANDLER_CLASS");
                    BaseSubFormatIdentifier childFormatIdentifier = ChildFormatExtractor.getChildFormatIdentifier(childFormatHandler);
                    String subFormatName = childFormatIdentifier.getChildFormatName(lineIndex,parserFormatId,headerLines);
                    if (subFormatName != null)
                        logFormat = subFormatName;
                }
            }
            if (logFormat != null) {
                LOGGER.log(Level.INFO, "IMPORT: Format identified from the logs: " + logFormat);
                // The name is resolved again because it may now be the child format's name.
                return ITSFFormatUtil.getFormatId(logFormat, true);
            }
        } catch (Exception e) {
            // Any exception is logged, and UNSUPPORTED_FORMAT is returned instead of throwing.
            LOGGER.log(Level.INFO, "Exception while finding format: ", e);
        }
        return UNSUPPORTED_FORMAT;
    }

    /**
     * True on the first Unicode letter or digit: "a-" gives true, while "----" or "" gives false.
     */
    public static boolean hasAlphanumericCharacter(String line) {
        for (char c : line.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                return true;
            }
        }
        return false;
    }

}
