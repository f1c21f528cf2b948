package com.adventnet.sym.adsm.common.server.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * A directory object class of the reports (user, group, computer, ...) with the range of attribute
 * ids that belong to it, read from its ADSMObjects row.
 */
public class ObjectClass {

    private Integer startRange = null;
    private Integer endRange = null;

    public ObjectClass(String objClass, DataObject obj) throws Exception {
        Row r = obj.getRow("ADSMObjects", new Criteria(Column.getColumn("ADSMObjects", "OBJECT_CLASS"), objClass, 0, false));
        if (r != null) {
            startRange = (Integer) r.get("START_ATTRIB_ID");
            endRange = (Integer) r.get("END_ATTRIB_ID");
        }
    }

    public Integer getStartRange() {
        return startRange;
    }

    public Integer getEndRange() {
        return endRange;
    }
}
