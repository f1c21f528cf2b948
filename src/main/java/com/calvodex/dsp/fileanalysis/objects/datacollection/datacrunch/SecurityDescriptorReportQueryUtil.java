/*
 * Checks whether any of a list of drives appears in a server's latest
 * DspFANSecurityDescriptorReport data. A search request is built as JSON around a query string
 * bound to the server ID, the report's last generation ID and the drives joined with OR. The
 * request runs through the data engine's console query actions, and a non-empty dataArray means at
 * least one drive matched.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.framework.objects.dataengine.DspDRGeneralQueryParser;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityDescriptorReportQueryUtil {

    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    /**
     * The placeholders are replaced by plain text substitution in getQueryString, with the joined
     * drive list placed inside the parentheses.
     */
    private static final String QUERY_STRING = "SERVER_ID:$SERVER_ID AND REPORT_GENERATION_ID:$REPORT_GENERATION_ID AND DRIVE_LETTER:($DRIVE_LETTER)";

    private static JSONObject constructQuery(Long serverId, ArrayList drivesList) {
        JSONObject queryJSON = new JSONObject();
        queryJSON.put("dr_name_list", new JSONArray().put("DspFANSecurityDescriptorReport"));
        queryJSON.put("offset", 0);
        // Offset 0 and size 1 ask for at most one hit, which is all an existence check needs;
        // range_from and range_to span the whole Long range.
        queryJSON.put("size", 1);
        queryJSON.put("query", getQueryString(serverId, drivesList));
        queryJSON.put("action", "dr:/dr_search");
        queryJSON.put("select_fields", new JSONArray().put("DRIVE_LETTER"));
        queryJSON.put("range_from", Long.MIN_VALUE);
        queryJSON.put("range_to", Long.MAX_VALUE);
        return queryJSON;
    }

    private static String getQueryString(Long serverId, ArrayList drivesList) {
        // A null generation ID from ScheduleStatusManager makes toString throw, and the public
        // method's catch turns that into true.
        Long generationId = ScheduleStatusManager.getLastGenerationID(serverId, "DspFANSecurityDescriptorReport");
        String driveString = DspDRGeneralQueryParser.parseListToLogicalOperator(drivesList, "OR", true, true);
        String query = QUERY_STRING; //No I18N
        query = query.replace("$SERVER_ID", serverId.toString());    //No I18N
        query = query.replace("$REPORT_GENERATION_ID", generationId.toString());    //No I18N
        query = query.replace("$DRIVE_LETTER", driveString);    //No I18N
        return query;
    }

    public static boolean checkIfMissingDrivesPresentInSecurityDescriptorReport(Long serverId, ArrayList missingDrive) throws Exception {
        try {
            JSONObject queryResponse = DE.queryConsoleViewActions().executeQuery(constructQuery(serverId, missingDrive).toString());
            JSONArray data = queryResponse.getJSONArray("dataArray");
            if (data.length() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting query response", e);
            // On any failure, including while building the query, the method answers true, so
            // callers treat an unanswered check the same as drives being present.
            return true;
        }
    }
}
