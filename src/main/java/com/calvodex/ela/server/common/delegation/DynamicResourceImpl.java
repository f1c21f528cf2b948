/*
 * Supplies the generic delegation adapter with this application's tables. It fetches a
 * technician's dynamic resource through ELARoleInfoUtil and reads view configuration, the role
 * row, the view ID and device mappings from a DataObject holding ELATechnicianViewConfig and
 * ELAViewDeviceMapping rows.
 */
package com.calvodex.ela.server.common.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.delegation.info.ELARoleInfoUtil;
import com.calvodex.itsf.common.delegation.adapter.DynamicResourceAdapter;

import java.util.Iterator;
import java.util.Set;

public class DynamicResourceImpl implements DynamicResourceAdapter
{
    @Override
    public DataObject getTechnicianDynamicResource(Long userID, Long viewID) throws DataAccessException {
        return ELARoleInfoUtil.getTechnicianDynamicResource(userID, viewID);
    }

    @Override
    public boolean isDynamicViewConfigPresent(DataObject dobj) throws DataAccessException {
        return dobj.containsTable("ELATechnicianViewConfig");
    }

    @Override
    public Row getRole(DataObject dobj) throws DataAccessException {
        // Picks the view-config row by comparing its IS_FULLACCESS column with true.
        Criteria fullAccessCriteria = new Criteria(Column.getColumn("ELATechnicianViewConfig","IS_FULLACCESS"), true,0);
        return dobj.getRow("ELATechnicianViewConfig",fullAccessCriteria);
    }

    @Override
    public Long getViewID(DataObject dobj) throws DataAccessException {
        // Takes the first VIEW_ID found; the cast requires the stored value to be a Long.
        return (Long) dobj.getFirstValue("ELATechnicianViewConfig","VIEW_ID");
    }

    @Override
    public void setDeviceRoleInfoDataSet(DataObject dobj, Set<Long> tempSet) throws DataAccessException
    {
        Iterator<?> itr = null;
        // Adds every mapped DEVICE_ID into the caller's set; a device that appears twice is kept
        // once by the Set.
        itr = dobj.getRows("ELAViewDeviceMapping");
        while (itr.hasNext())
        {
            tempSet.add((Long)((Row)itr.next()).get("DEVICE_ID"));
        }
    }
}
