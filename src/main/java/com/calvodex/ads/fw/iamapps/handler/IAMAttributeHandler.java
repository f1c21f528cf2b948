package com.calvodex.ads.fw.iamapps.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;

/**
 * The directory attributes that identify a user in each application
 * (ADSIAMAppDefaultAttribute: APP_ID, ATTRIBUTE_NAME).
 */
public class IAMAttributeHandler {

    private IAMAttributeHandler() {
    }

    /** The directory attribute matched with the application's user name; null when none is set. */
    public static String getDefaultAppAttribute(Long appId) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIAMAppDefaultAttribute",
                new Criteria(Column.getColumn("ADSIAMAppDefaultAttribute", "APP_ID"), appId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("ADSIAMAppDefaultAttribute", "ATTRIBUTE_NAME");
    }
}
