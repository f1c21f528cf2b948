/*
 * Contract for a log collector plus default helpers that keep its audit records in the database. A
 * collector runs preActions for a collection config, then execute, and may override process.
 * addDBEntry inserts a new audit row in ITSLogCollectionDetails when a run starts, and updateDB
 * later refreshes that audit row together with the collection's last scan and message times. Both
 * helpers keep the data object they build in CommonLogProperties, and commitDo writes whichever
 * data object is held there.
 */
package com.calvodex.itsf.common.logcollection.logcollector.jdk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.credential.CredentialsManager;
import com.calvodex.itsf.common.logcollection.common.properties.CommonLogProperties;

import org.json.JSONObject;

public interface JDKCommonCollector<E, T> {

    /**
     * Perform any pre-actions/validation required before processing logs
     */
    boolean preActions(final Long collectionConfigId, final DataObject configDo, final JSONObject hostObj)
            throws Exception;

    /**
     * Process logs
     * @return - results, if any
     */
    default E process(final T t) throws Exception {
        return null;
    }

    default void addDBEntry(final CommonLogProperties commonLogProperties) throws Exception {
        // Adding new row to ITSLogCollectionDetails table to store the log collection details of this collection config id
        final DataObject logAuditDo = new WritableDataObject();
        final Row logAuditRow = new Row("ITSLogCollectionDetails");
        logAuditRow.set("COLLECTION_CONFIG_ID", commonLogProperties.getCollectionConfigId());
        logAuditRow.set("AUDIT_TYPE", commonLogProperties.getAuditType().getType());
        logAuditRow.set("MARKER_TYPE", commonLogProperties.getMarkerType().getType());
        logAuditRow.set("STATUS", commonLogProperties.getStatus());
        // The start time is taken when this row is built, which updateDB overwrites later if the
        // properties carry their own scan start time.
        logAuditRow.set("SCAN_START_TIME", System.currentTimeMillis());
        logAuditDo.addRow(logAuditRow);
        // The data object is stored on the properties before committing because commitDo reads it
        // from there rather than taking a parameter.
        commonLogProperties.setLogCollectionDo(logAuditDo);
        commitDo(commonLogProperties);
    }

    /**
     * A progress update writes only the processed line count. A final update also writes each
     * timestamp that is present: null times are skipped, a time taken of zero is skipped, and log
     * times must be above zero. Example: a logEndsTime of 0 leaves both LOG_END_TIME and
     * LAST_MSG_TIME unchanged. Scan end time is copied to LAST_SCAN_TIME and log end time to
     * LAST_MSG_TIME on the collection row. The method returns false on every path that returns.
     */
    default boolean updateDB(final CommonLogProperties commonLogProperties, boolean isProgressUpdate) throws Exception {
        final Persistence persistence = ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence();
        final SelectQuery selectQuery = getAuditSelectQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"),
                commonLogProperties.getCollectionConfigId(), QueryConstants.EQUAL));
        // The audit query sorts ITSLogCollectionDetails by UID descending, so the audit row taken
        // below is the first in that order for this config id.
        final DataObject auditDO = persistence.get(selectQuery);
        final Row tableRow = auditDO.getRow("ELAConfiguredLogCollection");
        final Row auditRow = auditDO.getRow("ITSLogCollectionDetails");
        auditRow.set("NUMBER_OF_LOGS_PROCESSED", commonLogProperties.getCurrentLineCount());
        if (!isProgressUpdate) {
            if (commonLogProperties.getScanStartTime() != null) {
                auditRow.set("SCAN_START_TIME", commonLogProperties.getScanStartTime());
            }
            if (commonLogProperties.getScanEndTime() != null) {
                auditRow.set("SCAN_END_TIME", commonLogProperties.getScanEndTime());
                tableRow.set("LAST_SCAN_TIME", commonLogProperties.getScanEndTime());
            }
            if (commonLogProperties.getTimeTaken() != 0) {
                auditRow.set("TIME_TAKEN", commonLogProperties.getTimeTaken());
            }
            if (commonLogProperties.getLogStartsTime() != null && commonLogProperties.getLogStartsTime() > 0) {
                auditRow.set("LOG_START_TIME", commonLogProperties.getLogStartsTime());
            }
            if (commonLogProperties.getLogEndsTime() != null && commonLogProperties.getLogEndsTime() > 0) {
                auditRow.set("LOG_END_TIME", commonLogProperties.getLogEndsTime());
                tableRow.set("LAST_MSG_TIME", commonLogProperties.getLogEndsTime());
            }
            auditRow.set("STATUS", commonLogProperties.getStatus());
        }
        // Both rows are marked updated even on a progress update, where the collection row itself
        // is left unchanged.
        auditDO.updateRow(auditRow);
        auditDO.updateRow(tableRow);
        commonLogProperties.setLogCollectionDo(auditDO);
        commitDo(commonLogProperties);
        return false;
    }

    void setCredentialsManager(final CredentialsManager credentialsManager);

    void execute(final JSONObject params) throws Exception;

    default SelectQuery getAuditSelectQuery() {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        final Join join = new Join("ELAConfiguredLogCollection", "ITSLogCollectionDetails",
                new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "COLLECTION_CONFIG_ID" }, Join.INNER_JOIN);
        query.addJoin(join);
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_MSG_TIME"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_SCAN_TIME"));
        query.addSelectColumn(Column.getColumn("ITSLogCollectionDetails", "*"));
        // The descending UID sort decides which audit row comes first when a config id has several
        // runs recorded.
        final SortColumn sc = new SortColumn(Column.getColumn("ITSLogCollectionDetails", "UID"), false);
        query.addSortColumn(sc);
        return query;
    }

    default void commitDo(final CommonLogProperties commonLogProperties) throws Exception {
        // The cached write persistence is asked for on each commit instead of being held by the
        // collector.
        ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence().update(commonLogProperties.getLogCollectionDo());
    }
}
