package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.adapter.ExportStartChecker;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Starts exports: checks that the user may start it, records it and hands it to the
 * ExportAdapter to run.
 */
public class ExportHandler {

    private static final Logger LOGGER = Logger.getLogger(ExportHandler.class.getName());

    private static final ExportHandler INSTANCE = new ExportHandler();

    public static ExportHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Records the request as an export of the user and runs it in the background; gives the
     * export's id. A refused request throws the checker's status.
     */
    public long export(Long userId, Locale locale, JSONObject request) throws Exception {
        request.put("USER_ID", userId);
        if (!request.has("LOCALE") && locale != null) {
            request.put("LOCALE", locale.toString());
        }
        ExportStartChecker startChecker = getStartChecker();
        if (startChecker != null && !startChecker.canStartExport(request)) {
            throw BaseStatusCode.getBaseStatusCode(startChecker.getStatusCode(), startChecker.getstatusMsg());
        }
        ExportAdapter adapter = ObjectFactory.getInstance().getExportAdapter();
        long exportId = adapter.addToHistory(userId, request);
        adapter.setExportParams(exportId, request);
        adapter.scheduleExport(userId, exportId, true);
        return exportId;
    }

    private static ExportStartChecker getStartChecker() {
        try {
            return (ExportStartChecker) ObjectFactory.getInstance().getImpl("EXPORT_START_CHECKER_IMPL_CLASS");
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No export start checker", e);
            return null;
        }
    }

    /**
     * The name of an output file without its unique part: "Report-2024_01_02_!uuid.csv" becomes
     * "Report-2024_01_02.csv".
     */
    public static String formReadableFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int uniquePart = fileName.lastIndexOf("_!");
        if (uniquePart < 0) {
            return fileName;
        }
        int extension = fileName.lastIndexOf('.');
        return fileName.substring(0, uniquePart) + (extension > uniquePart ? fileName.substring(extension) : "");
    }
}
