/*
 * Finds a user's OBJECT_GUID in two lookups. The domain name is first resolved to a DOMAIN_ID
 * through ADSDomainHandler, then ELADomainUserDetails is queried for that ID and the
 * SAMACCOUNTNAME. Each step yields null when nothing is found, and getADUserGUID turns that into
 * an empty JSON object.
 */
package com.calvodex.itsf.common.incident.workbench.tab.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;

public class DomainUserUtil {

    /**
     * The result holds only OBJECT_GUID, and only when both lookups succeed.
     */
    public static JSONObject getADUserGUID(String domainName,String userName) throws Exception{

        JSONObject result = new JSONObject();
        Long domainID = getDomainID(domainName);

        if(domainID!= null){
            String objectGUID  = getUserObjectGUID(domainID,userName);
            if(objectGUID != null) {
                result.put("OBJECT_GUID",objectGUID);
            }
        }
        return result;
    }

    /**
     * Null when no details come back or when they lack DOMAIN_ID.
     */
    public static Long getDomainID(String domainName) {

        Long domainID = null;
        JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
        if (domainDetails != null && domainDetails.has("DOMAIN_ID")) {
            domainID = domainDetails.getLong("DOMAIN_ID");
        }
        return domainID;
    }

    public static String  getUserObjectGUID(Long domainID,String userName) throws DataAccessException {

        String objectGUID = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainUserDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainUserDetails","*"));
        // 0 is the EQUAL comparator
        Criteria criteria = new Criteria(Column.getColumn("ELADomainUserDetails","DOMAIN_ID"),domainID,0);
        // Both conditions must hold, so the user name is matched only within the resolved domain.
        criteria=criteria.and(Column.getColumn("ELADomainUserDetails","SAMACCOUNTNAME"),userName,0,false);
        selectQuery.setCriteria(criteria);

        DataObject dataObject= CommonUtil.getPersistence().get(selectQuery);
    	// With several matching rows, getFirstValue reads OBJECT_GUID from the first; a null or
    	// empty result returns null.
    	if(dataObject != null && !dataObject.isEmpty()){
            objectGUID = (String)dataObject.getFirstValue("ELADomainUserDetails","OBJECT_GUID");
        }
        return objectGUID;
    }
}
