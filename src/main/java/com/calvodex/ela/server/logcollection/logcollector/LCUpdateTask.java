/*
 * A background thread that re-evaluates two-way communication for each remote native collector and
 * pushes the server's web protocol, port and database type to the collectors that allow it. run
 * loads the collectors in one query joined to the node, extended-info and type tables. For each
 * row it fetches LCDetails, stores the two-way flag in the extended row and persists the data
 * object, and only then contacts the agent. getWebPort supplies the port by reading the server.xml
 * found under the server.home system property.
 */
package com.calvodex.ela.server.logcollection.logcollector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.LAClientUtil;
import com.adventnet.la.util.LAInstallUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.linaccess.LinFimHandler;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCBaseCommandHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LCUpdateTask extends Thread {

    private static final Logger LOGGER = Logger.getLogger(LCUpdateTask.class.getName());

    @Override
    public void run() {
        LinFimHandler.initServerDetails();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));//NO I18N
        selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[]{"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, 2));//NO I18N
        selectQuery.addJoin(new Join("ELALogCollectors", "ELALogCollectorExtndInfo", new String[]{"COLLECTOR_ID"}, new String[]{"COLLECTOR_ID"}, 2));//NO I18N
        selectQuery.addJoin(new Join("ELALogCollectors", "ELALogCollectorType", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, 2));//NO I18N
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"), "REMOTENATIVECOLLECTOR", 0);//NO I18N
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));//NO I18N
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorType", "*"));//NO I18N
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));//NO I18N
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "*"));//NO I18N
        selectQuery.setCriteria(criteria);
        String serverProtocol = LAClientUtil.getWebProtocol();
        // Falls back to "postgresql" when the DBType system property is unset.
        String serverDbType = System.getProperty("DBType", "postgresql");//NO I18N
        String serverPort = getWebPort();
        LOGGER.log(Level.INFO, "Going to update server details for Windows agents, serverProtocol: {0}, serverPort: {1}, serverDbType: {2}", new Object[] { serverProtocol, serverPort, serverDbType });
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator<?> collectorRows = dataObject.getRows("ELALogCollectors");
            while (collectorRows.hasNext()) {
                Row collectorRow = (Row) collectorRows.next();
                Long colId = (Long) collectorRow.get("COLLECTOR_ID");
                // The extended-info row is found through the joined data object from the collector
                // row, so it comes from the same query result rather than from a new read.
                Row collectorExtendedRow = dataObject.getRow("ELALogCollectorExtndInfo", collectorRow);
                LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(colId);
                boolean is2WayCommAllowed = LogCollectorUtil.updateCollectorCommunicationStatus(lcDetails);
                collectorExtendedRow.set("TWOWAY_COM_ENABLED", is2WayCommAllowed);
                dataObject.updateRow(collectorRow);
                // The whole data object is written back once per collector, so N collectors mean N
                // update calls.
                PersistenceDBUtil.getPersistence().update(dataObject);
                if (is2WayCommAllowed) {
                    // A failure for one agent is logged, and the loop moves on to the next
                    // collector.
                    try{
                        RLCBaseCommandHandler.updateAgent(serverProtocol, serverPort, serverDbType, lcDetails);
                    }
                    catch(Exception e){
                        LOGGER.log(Level.INFO, "Exception occurred while updating the agent {0}", e.getMessage());
                    }
                }
            }
        }
        catch (DataAccessException e)
        {
            // A DataAccessException from the query or from any update ends the loop, so the
            // collectors after the failing one are neither re-flagged nor sent server details.
            e.printStackTrace();
        }
    }

    private String getWebPort()
    {
        // Builds <server.home>/conf/server.xml with the platform separator; if the property is
        // unset, the path starts with the text "null".
        String homeDir = System.getProperty("server.home")+ File.separator+"conf"+File.separator+"server.xml";//NO I18N
        int port = LAInstallUtil.getWebServerPort(homeDir);
        // The port comes back as an int and is turned into text, which run then passes along with
        // the protocol and database type.
        return Integer.toString(port);
    }
}
