/*
 * Provides default behaviour for an import log adapter. It returns no native shares, does no
 * product-specific import, gives empty server details and uses an ImportBufferedReader. Its main
 * work is extractLogFields, which stamps each line with host and application metadata and runs the
 * field extractor. It then drops lines that have no alphanumeric character, that are marked
 * SKIP_THIS_LOG "1", or that match the import filters, and fills defaults for TIME,
 * COMMON_SEVERITY and MESSAGE.
 */
package com.calvodex.itsf.common.logcollection.importlog.adapter;

import com.calvodex.itsf.common.log.parser.extractor.BaseFieldExtractor;
import com.calvodex.itsf.common.logcollection.importlog.file.reader.ImportBufferedReader;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportUtils;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public abstract class DefaultImportLogImpl implements ImportLogAdapter {


    @Override
    public ArrayList<String> listNativeShares(String serverHost, String loginName) {
        // Returns null rather than an empty list, so callers of this default must handle null.
        return null;
    }

    @Override
    public boolean processProductSpecificImport(DefaultImportLogProperties logProperties) throws Exception {
        return false;
    }


    @Override
    public JSONObject getServerDetails() {
        return new JSONObject();
    }

    @Override
    public boolean extractLogFields(String log, BaseFieldExtractor fieldExtractor, Hashtable<String, Object> logHash, DefaultImportLogProperties logProperties) throws Exception {
        Long attachedDeviceId = logProperties.getAttachedDeviceId();
        logHash.put("HOSTID", attachedDeviceId);
        logHash.put("APPID", logProperties.getAppId());
        logHash.put("HOSTNAME", logProperties.getAttachedDeviceName());
        logHash.put("HOSTTYPE", logProperties.getLogFormatName());
        // RAWLOG is stored before extraction, and the MESSAGE fallback at the end of this method
        // is built from it.
        logHash.put("RAWLOG", log);
        fieldExtractor.extractFields(logHash, log);
        // The alphanumeric check comes after extraction, so the extractor still runs on lines that
        // are then dropped.
        if (!ImportUtils.hasAlphanumericCharacter(log)) {
            return false;
        }
        // The flag is compared with the string "1", so an Integer 1 stored by an extractor would
        // not skip the line.
        boolean logLineSkip = logHash.containsKey("SKIP_THIS_LOG") && logHash.get("SKIP_THIS_LOG").equals("1");
        if (logLineSkip) {
            return false;
        }
        if (!logHash.containsKey("TIME")) {
            // Lines with no extracted time are stamped with the current epoch milliseconds.
            logHash.put("TIME", System.currentTimeMillis());
        }
        if(logProperties.isThrowAway()) {
            logHash.put("IS_THROWAWAY", true);
        }
        // HOSTID is written again after extraction, so the attached device id replaces any HOSTID
        // the extractor set before the filters run.
        logHash.put("HOSTID", logProperties.getAttachedDeviceId());
        // Filters see TIME, IS_THROWAWAY and HOSTID already set, but not the severity and message
        // defaults added below.
        if (ImportUtils.isLogFiltered(logProperties.getSourceId(), logProperties.getImportFilters(), logHash)) {
            return false;
        }
        if (!logHash.containsKey("COMMON_SEVERITY") && !logHash.containsKey("SEVERITY")) {
            logHash.put("COMMON_SEVERITY", "information");
        }
        if (!logHash.containsKey("MESSAGE") && logHash.get("RAWLOG") != null) {
            String message = (String) logHash.get("RAWLOG");
            // Each tab, newline, vertical tab, form feed or carriage return becomes one space. For
            // example "a\r\nb" becomes "a  b" with two spaces.
            message = message.replaceAll("\\t|\\n|\\x0B|\\f|\\r", " ");
            logHash.put("MESSAGE", message);
        }
        return true;
    }

    @Override
    public BufferedReader getBufferReader(Reader reader , String logSourcePath) {
        // The source path is not used, and every source gets the same reader type.
        return new ImportBufferedReader(reader);
    }

}
