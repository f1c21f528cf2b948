package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Attribute descriptions used when users' attributes are written, read from ADSMAttributeDetails
 * and kept until the attributes change.
 */
public class AddUserHandler {

    private static final AddUserHandler INSTANCE = new AddUserHandler();
    private final Map<String, Hashtable> cache = new ConcurrentHashMap<String, Hashtable>();

    public static AddUserHandler getInstance() {
        return INSTANCE;
    }

    /**
     * A new table with the description (UserMgmtUtil.attributeProp columns) of the attribute with
     * the given ATTRIB_COLUMN_NAME (and MODIFY_ID when given); empty when there is none.
     */
    public Hashtable getAttributeDetails(Hashtable keys) throws Exception {
        String column = (String) keys.get("ATTRIB_COLUMN_NAME");
        Object modifyId = keys.get("MODIFY_ID");
        String cacheKey = column + "/" + modifyId;
        Hashtable details = cache.get(cacheKey);
        if (details == null) {
            details = new Hashtable();
            Criteria c = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), column, QueryConstants.EQUAL, false);
            if (modifyId != null) {
                c = c.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "MODIFY_ID"), Long.valueOf(modifyId.toString()), QueryConstants.EQUAL));
            }
            DataObject dobj = CommonUtil.getPersistence().get("ADSMAttributeDetails", c);
            if (!dobj.isEmpty()) {
                Row r = dobj.getFirstRow("ADSMAttributeDetails");
                for (String prop : UserMgmtUtil.attributeProp) {
                    if (r.get(prop) != null) {
                        details.put(prop, r.get(prop));
                    }
                }
            }
            cache.put(cacheKey, details);
        }
        return new Hashtable(details);
    }

    /** Forgets the descriptions read so far, after attributes were added or changed. */
    public void resetAttributes() {
        cache.clear();
    }
}
