package com.calvodex.ads.fw.common.incident.data.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.incident.adapter.IncidentTabDataAdapter;

/**
 * The tabs of an incident (ADSIncidentUITabDetails: TAB_NAME, DATA_HANDLER, PRIORITY) and the
 * class that holds each tab's data.
 */
public class IncidentTabDetailsRepository {

    private static final IncidentTabDetailsRepository INSTANCE = new IncidentTabDetailsRepository();

    private IncidentTabDetailsRepository() {
    }

    public static IncidentTabDetailsRepository getInstance() {
        return INSTANCE;
    }

    /** A new data handler of the tab; throws when the tab is unknown. */
    public IncidentTabDataAdapter getTabDataAdapter(String tabName) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIncidentUITabDetails",
                new Criteria(Column.getColumn("ADSIncidentUITabDetails", "TAB_NAME"), tabName, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            throw new IllegalArgumentException("Unknown incident tab " + tabName);
        }
        return (IncidentTabDataAdapter) Class.forName((String) dataObject.getFirstValue("ADSIncidentUITabDetails", "DATA_HANDLER")).newInstance();
    }
}
