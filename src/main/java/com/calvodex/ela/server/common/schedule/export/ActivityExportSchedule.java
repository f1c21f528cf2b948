/*
 * Export schedule for session activity history. export tags the request with the
 * SESSION_ACTIVITY_HISTORY table and ACTIVITY module and passes it to the shared ExportHandler for
 * the given user in the default locale. customizeRequest reads the saved criteria groups of an
 * export ID and adds them to the request as a search query, following the same steps as the
 * table-based schedule.
 */
package com.calvodex.ela.server.common.schedule.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.onpremise.export.schedule.ClientTableExportScheduleTask;
import com.calvodex.ela.server.common.export.utils.TableScheduleUtil;
import com.calvodex.ela.server.common.schedule.criteria.ScheduleCriteria;
import com.calvodex.ela.server.common.schedule.criteria.ScheduleCriteriaEntry;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityExportSchedule extends ClientTableExportScheduleTask {

    private static final Logger LOGGER = Logger.getLogger(ActivityExportSchedule.class.getName());

    /**
     * Any failure, whether from JSON or from the handler, is printed and swallowed, so the caller
     * sees no error.
     */
    public void export(Long userId, Long exportID, JSONObject request) {
        try {
            request.put("TABLE_NAME", "SESSION_ACTIVITY_HISTORY");
            request.put("EXPORT_MODULE", "ACTIVITY");
            ExportHandler.getInstance().export(userId, Locale.getDefault(), request);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each ScheduleCriteriaGroups row becomes one group keyed by its LINK_TO_PREV code. Its
     * ScheduleCriteria rows are matched by GROUP_ID, and each FIELD_ID is resolved to a
     * FIELD_INDEX_NAME from NoSqlIndexFields in the same data object.
     */
    protected void customizeRequest(Long exportID,JSONObject request) {
        List<Map.Entry<Integer, List<ScheduleCriteriaEntry>>> criteriaList = new ArrayList<>();
        try {
            DataObject dataObject = TableScheduleUtil.getScheduleCriteriaDO(exportID);
            Iterator iterator = dataObject.getRows("ScheduleCriteriaGroups");
            while (iterator.hasNext()) {
                Row group = (Row) iterator.next();
                Long groupID = (Long) group.get("GROUP_ID");
                Integer groupLinkType = (Integer) group.get("LINK_TO_PREV");
                Criteria criteria = new Criteria(Column.getColumn("ScheduleCriteria", "GROUP_ID"),
                        groupID, QueryConstants.EQUAL);
                Iterator criteriaIterator = dataObject.getRows("ScheduleCriteria", criteria);
                List<ScheduleCriteriaEntry> groupContents = new ArrayList<>();
                while (criteriaIterator.hasNext()) {
                    Row schCriteria = (Row) criteriaIterator.next();
                    Long fieldID = (Long) schCriteria.get("FIELD_ID");
                    Criteria fieldSelectionCriteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"),
                            fieldID, QueryConstants.EQUAL);
                    String fieldIndexName = (String) dataObject.getValue("NoSqlIndexFields", "FIELD_INDEX_NAME",
                            fieldSelectionCriteria);
                    String fieldVal = (String) schCriteria.get("FIELD_VAL");
                    // These casts unbox the stored values, so a null OPERATION, LINK_TO_PREV or
                    // CRITERIA_ORDER throws and the catch below ends the whole customization.
                    int operation = (int) schCriteria.get("OPERATION");
                    int linkType = (int) schCriteria.get("LINK_TO_PREV");
                    int order = (Integer) schCriteria.get("CRITERIA_ORDER");
                    // An unknown operation or link code throws from get, which also lands in the
                    // catch and leaves the request without criteria.
                    ScheduleCriteriaEntry scheduleCriteria = new ScheduleCriteriaEntry(fieldIndexName, fieldVal,
                            ScheduleCriteria.ScheduleCriteriaOperation.get(operation),
                            ScheduleCriteria.ScheduleCriteriaLink.get(linkType), order);
                    groupContents.add(scheduleCriteria);
                }
                // Groups with no criteria are skipped, so they never emit empty parentheses in the
                // query.
                if (!groupContents.isEmpty()) {
                    criteriaList.add(new AbstractMap.SimpleEntry<Integer, List<ScheduleCriteriaEntry>>(groupLinkType, groupContents));
                }
            }
            if (!criteriaList.isEmpty()) {
                // prepareSearchRequest fills the same object that is passed in, so the change
                // reaches the caller even though only the local variable is reassigned.
                request = ScheduleCriteria.prepareSearchRequest(request, criteriaList);
                LOGGER.log(Level.FINE, "Criteria for export {0} = {1}", new Object[]{exportID, request});
            }
        } catch (Exception exp) {
            // Failures are logged as warnings and swallowed, so nothing propagates to the caller
            // and the request keeps whatever it already held.
            LOGGER.log(Level.WARNING, "Error occurred during updating schedule report request for {0} - {1}",
                    new Object[]{exportID, exp.getMessage()});
        }
    }

}
