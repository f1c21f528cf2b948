/*
 * Collects the log types known for one device. getAllLogTypesOfDevice extends a query supplied by
 * the caller with joins from Hosts to the device's configured log formats, their categories and
 * its vulnerable-application rows. It restricts that query to the chosen host and to predefined
 * formats, then runs it. To one list it appends, in order, the HostDetails device type, the format
 * identities in application or security-app categories, and the SECAPPTYPE of each SecurityDetails
 * row found by a second query.
 */
package com.calvodex.ela.server.devices.snapshot.data.query.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.device.adapter.DeviceSummaryAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class DeviceSummaryAdapterImpl implements DeviceSummaryAdapter {

    private static final Logger LOGGER = Logger.getLogger(DeviceSummaryAdapterImpl.class.getName());

    /**
     * @param deviceSelectQuery  This is the passed selectquery from the summary position
     * @param selectedHostId This is the host id which we are using for fetching the details
     * @return This returns the log types in an ArrayList, logtypes like ApacheAccess etc
     */
    public ArrayList<String> getAllLogTypesOfDevice(SelectQuery deviceSelectQuery, Long selectedHostId) throws Exception {
        // These joins start from Hosts, and a HostDetails column is selected without being joined
        // here, so the caller's query must already include both tables. The passed query object is
        // modified in place.
        deviceSelectQuery.addJoin(new Join("Hosts","ELAConfiguredLogFormats",new String[]{"HOST_ID"},new String[]{"DEVICE_ID"},Join.LEFT_JOIN));
        deviceSelectQuery.addJoin(new Join("ELAConfiguredLogFormats","ELALogFormatDetails",new String[]{"FORMAT_ID"},new String[]{"FORMAT_ID"},Join.LEFT_JOIN));
        deviceSelectQuery.addJoin(new Join("ELALogFormatDetails","ELALogFormatCategory",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},Join.LEFT_JOIN));
        deviceSelectQuery.addJoin(new Join("Hosts","VulnAppDetails",new String[]{"HOST_ID"},new String[]{"HOSTID"},Join.LEFT_JOIN));

        deviceSelectQuery.addSelectColumn(Column.getColumn("HostDetails","TYPE"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory","CATEGORY_ID"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory","CATEGORY_NAME"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","FORMAT_ID"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails","FORMAT_ID"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails","FORMAT_IDENTITY"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails","CATEGORY_ID"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails","IS_PREDEFINED"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("VulnAppDetails","HOSTID"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("VulnAppDetails","VULAPPID"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("VulnAppDetails","SECURITYID"));

        Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), selectedHostId, QueryConstants.EQUAL);
        // Only predefined log formats are kept, and this filter is applied in the database
        // together with the host match.
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatDetails", "IS_PREDEFINED"), true, QueryConstants.EQUAL));
        deviceSelectQuery.setCriteria(criteria);

        ArrayList<String> logTypes = new ArrayList<>();
        DataObject deviceDataObject = DBHandler.getPersistenceObject().get(deviceSelectQuery);
        // The null check leaves the device type out when the result holds no HostDetails row.
        Row deviceDetailsRow = deviceDataObject.getRow("HostDetails");
        if(null != deviceDetailsRow) {
            logTypes.add((String) deviceDetailsRow.get("TYPE"));
        }

        // This category filter runs in memory over the fetched rows. Only formats in the
        // APPLICATION, ME_APPLICATION or SECURITYAPP categories add their FORMAT_IDENTITY.
        Criteria categoryCriteria = new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), new String[]{"APPLICATION", "ME_APPLICATION", "SECURITYAPP"}, QueryConstants.IN);
        Iterator<Row> formatDetailsRows = deviceDataObject.getRows("ELALogFormatDetails", categoryCriteria);
        while (formatDetailsRows.hasNext()) {
            Row formatDetailsRow = formatDetailsRows.next();
            logTypes.add((String) formatDetailsRow.get("FORMAT_IDENTITY"));
        }

        ArrayList<Long> securityIds = new ArrayList<>();
        Iterator<Row> vulnAppDetails = deviceDataObject.getRows("VulnAppDetails");
        while (vulnAppDetails.hasNext()){
            Row row = vulnAppDetails.next();
            securityIds.add((Long) row.get("SECURITYID"));
        }

        // The variable is reused for a separate query against SecurityDetails, keyed by the
        // SECURITYID values gathered above. Because IN matches each row once, repeated IDs do not
        // repeat result rows.
        deviceSelectQuery = new SelectQueryImpl(Table.getTable("SecurityDetails"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("SecurityDetails","SECURITYID"));
        deviceSelectQuery.addSelectColumn(Column.getColumn("SecurityDetails","SECAPPTYPE"));

        deviceSelectQuery.setCriteria(new Criteria(Column.getColumn("SecurityDetails","SECURITYID"),securityIds.toArray(),QueryConstants.IN));
        deviceDataObject = DBHandler.getPersistenceObject().get(deviceSelectQuery);
        Iterator<Row> securityDetailsRows = deviceDataObject.getRows("SecurityDetails");
        while (securityDetailsRows.hasNext()) {
            Row securityDetailsRow = securityDetailsRows.next();
            // Entries are not deduplicated, so the same text can appear more than once, for
            // example when a format identity equals the device type.
            logTypes.add((String) securityDetailsRow.get("SECAPPTYPE"));
        }
        return logTypes;
    }
}
