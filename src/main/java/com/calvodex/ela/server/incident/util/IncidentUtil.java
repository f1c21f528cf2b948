/*
 * Reads and prunes incident rows in ADSIncidents through the persistence layer, and builds an
 * average-closing-time query for a caller to run. deleteOldIncident turns a day count into a
 * millisecond cutoff and collects matching IDs with getOldIncidentIds. It then passes those IDs to
 * the tab-data updater and afterwards to the basic-data updater. getEarliestIncidentCreationTime
 * reads creation times for given IDs, and the class keeps no state between calls apart from its
 * logger.
 */
package com.calvodex.ela.server.incident.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentBasicDataUpdater;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentTabDataUpdater;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IncidentUtil {

    private static final Logger LOGGER = Logger.getLogger(IncidentUtil.class.getName());

    /**
     * Returns CREATED_TIME from the first row under the CREATED_TIME sort for the given IDs, or
     * null when the result holds no ADSIncidents rows, for example when no ID matches. A
     * DataAccessException is logged and rethrown as BaseStatusCode 7429.
     */
    public static Long getEarliestIncidentCreationTime(Long[] incidentIds) throws BaseStatusCode {

        Long incidentCreatedTime = null;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "INCIDENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "CREATED_TIME"));

        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentIds, 8));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSIncidents", "CREATED_TIME"), true));

        DataObject dataObject;
        try {
            dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (dataObject.containsTable("ADSIncidents")) {
                incidentCreatedTime = (Long) dataObject.getFirstValue("ADSIncidents", "CREATED_TIME");
            }

        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting incident created time : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        return incidentCreatedTime;
    }

    /**
     * Collects INCIDENT_ID from each row whose CREATED_TIME passes the comparison against
     * startTimeToCheck. A null or empty result gives an empty list, never null, and persistence
     * errors propagate to the caller.
     */
    public static List<Long> getOldIncidentIds(long startTimeToCheck) throws DataAccessException {
        List<Long> incidentIdArr = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "INCIDENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "CREATED_TIME"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidents", "CREATED_TIME"), startTimeToCheck, 7));

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator it = dataObject.getRows("ADSIncidents");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long incidentId = (Long) row.get("INCIDENT_ID");
                incidentIdArr.add(incidentId);
            }
        }
        return incidentIdArr;
    }

    public static void deleteOldIncident(int deleteDays) {

        // A day count of zero or less deletes nothing.
        if (deleteDays < 1) {
            return;
        }
        long deleteDaysInMillis = TimeUnit.DAYS.toMillis(deleteDays);
        // For deleteDays 30, 30 × 86,400,000 = 2,592,000,000 ms is subtracted from the current
        // time to form the cutoff.
        long startTimeToCheck = System.currentTimeMillis() - deleteDaysInMillis;
        Long[] incidentids = null;
        try {
            List<Long> incidentIdArr = getOldIncidentIds(startTimeToCheck);
            if(incidentIdArr != null && !incidentIdArr.isEmpty()) {
                incidentids = incidentIdArr.toArray(new Long[incidentIdArr.size()]);
                IncidentTabDataUpdater.deleteIncidents(incidentids);
                IncidentBasicDataUpdater.deleteIncident(incidentids);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Error occurred while deleting incidents",e);
        }
    }

    /**
     * Builds, without running, a query that averages CLOSED_TIME minus CREATED_TIME over incidents
     * joined to ADSIncidentVsUser on INCIDENT_ID, under the alias AVERAGE. Extra columns follow
     * the average in the order given, and with none only AVERAGE is selected. For two incidents
     * taking 3,000 and 2,000 the average is 2,500.
     */
    public static SelectQuery getAverageClosingTimeQuery(Criteria selectCriteria, Column... additionalSelectColumns) {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
        String[] incidentIdArray = new String[]{"INCIDENT_ID"};
        selectQuery.addJoin(new Join("ADSIncidents", "ADSIncidentVsUser", incidentIdArray, incidentIdArray, 1));

        Column closedTimeColumn = Column.getColumn("ADSIncidents", "CLOSED_TIME");
        Column createdTimeColumn = Column.getColumn("ADSIncidents", "CREATED_TIME");
        Column timeTaken = Column.createOperation(Operation.operationType.SUBTRACT, closedTimeColumn, createdTimeColumn);
        // Both the difference and its average are typed BIGINT, so the result column holds a whole
        // number.
        timeTaken.setType(Types.BIGINT);
        Column averageColumn = timeTaken.average();
        averageColumn.setColumnAlias("AVERAGE");

        averageColumn.setType(Types.BIGINT);

        selectQuery.addSelectColumn(averageColumn);
        for (Column selectColumn : additionalSelectColumns) {
            selectQuery.addSelectColumn(selectColumn);
        }

        // Only incidents with a recorded closing time (CLOSED_TIME other than -1)
        Criteria closingCriteria = new Criteria(Column.getColumn("ADSIncidents", "CLOSED_TIME"), -1L, 1);

        // The caller's criteria is ANDed onto the closing filter rather than replacing it, so rows
        // with CLOSED_TIME -1 stay excluded.
        if (selectCriteria != null) {
            closingCriteria = closingCriteria.and(selectCriteria);
        }

        selectQuery.setCriteria(closingCriteria);
        selectQuery.addSortColumn(new SortColumn(averageColumn, true));

        return selectQuery;
    }

}
