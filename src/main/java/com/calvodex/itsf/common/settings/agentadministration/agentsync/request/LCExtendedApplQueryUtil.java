/*
 * Builds the per-source-file event settings for one format. A single select query joins the
 * AgentExtendedApplication rows whose FORMAT_ID matches to their source-file mappings, and joins
 * each source file to its event-ID and provider mapping rows. The fetched DataObject is then
 * walked one source-file row at a time. Each row's event-ID and provider rows become
 * EvtEventIDConfig and EvtProviderConfig lists attached to a new EvtSourceFileDetails. The result
 * holds one entry per source-file row and is empty when no application has the given format.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.windows.EvtEventIDConfig;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.windows.EvtProviderConfig;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.windows.EvtSourceFileDetails;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LCExtendedApplQueryUtil {

    /**
     * DataAccessException from the fetch propagates, as does a ClassCastException when a column
     * holds a type other than the casts below expect.
     */
    public static List<EvtSourceFileDetails> getSourceFileDetails(Long formatId) throws DataAccessException {
        List<EvtSourceFileDetails> evtSourceFileDetailsList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AgentExtendedApplication"));
        // The mapping table joins on APPL_ID, and both child tables match the mapping's UID to
        // their SOURCE_FILE_ID, so child rows hang off the source-file row they reference.
        selectQuery.addJoin(new Join("AgentExtendedApplication", "ApplicationToSourceFileMapping", new String[]{"APPL_ID"}, new String[]{"APPL_ID"}, 2));
        selectQuery.addJoin(new Join("ApplicationToSourceFileMapping", "SourceFileToEventIdMapping", new String[]{"UID"}, new String[]{"SOURCE_FILE_ID"}, 1));
        selectQuery.addJoin(new Join("ApplicationToSourceFileMapping", "SourceFileToProviderMapping", new String[]{"UID"}, new String[]{"SOURCE_FILE_ID"}, 1));
        selectQuery.setCriteria(new Criteria(Column.getColumn("AgentExtendedApplication", "FORMAT_ID"), formatId, 0));
        // Only the mapping tables' columns are selected; the application table serves just the
        // join and the FORMAT_ID filter.
        selectQuery.addSelectColumn(Column.getColumn("ApplicationToSourceFileMapping", "*"));
        selectQuery.addSelectColumn(Column.getColumn("SourceFileToEventIdMapping", "*"));
        selectQuery.addSelectColumn(Column.getColumn("SourceFileToProviderMapping", "*"));
        // All data comes from this one fetch; everything after works on the in-memory DataObject.
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        Iterator sourceFileRows = dataObject.getRows("ApplicationToSourceFileMapping");
        while (sourceFileRows.hasNext()) {
            Row sourceFileRow = (Row) sourceFileRows.next();
            String sourceFile = (String)sourceFileRow.get("SOURCE_FILE");
            EvtSourceFileDetails evtSourceFileDetails = new EvtSourceFileDetails(sourceFile);
            evtSourceFileDetails.setWindowsSource((Boolean)sourceFileRow.get("IS_WINDOWS_SOURCE"));
            // Passing the current source-file row restricts the iterator to the event-ID rows
            // joined to it, so settings from other source files do not mix in.
            Iterator eventIdRows = dataObject.getRows("SourceFileToEventIdMapping", sourceFileRow);
            List<EvtEventIDConfig> evtEventIDConfigList = new ArrayList<>();
            while (eventIdRows.hasNext()) {
                EvtEventIDConfig evtEventIDConfig = new EvtEventIDConfig();
                Row eventIdRow = (Row) eventIdRows.next();
                evtEventIDConfig.setEventID((Long)eventIdRow.get("EVENT_ID"));
                evtEventIDConfig.setCondn((Integer)eventIdRow.get("CONDITION"));
                evtEventIDConfigList.add(evtEventIDConfig);
            }
            Iterator providerDetailRows = dataObject.getRows("SourceFileToProviderMapping", sourceFileRow);
            List<EvtProviderConfig> evtProviderConfigList = new ArrayList<>();
            while (providerDetailRows.hasNext()) {
                EvtProviderConfig providerConfig = new EvtProviderConfig();
                Row providerDetailRow = (Row) providerDetailRows.next();
                providerConfig.setProviderName((String)providerDetailRow.get("PROVIDER_NAME"));
                providerConfig.setCondn((Integer)providerDetailRow.get("CONDITION"));
                evtProviderConfigList.add(providerConfig);
            }
            // Both lists are set even when empty, so a source file with no event-ID or provider
            // rows carries empty lists.
            evtSourceFileDetails.setEventIDDetails(evtEventIDConfigList);
            evtSourceFileDetails.setProviderDetails(evtProviderConfigList);
            evtSourceFileDetailsList.add(evtSourceFileDetails);
        }
        return evtSourceFileDetailsList;
    }
}
