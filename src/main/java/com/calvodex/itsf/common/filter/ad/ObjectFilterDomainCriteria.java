package com.calvodex.itsf.common.filter.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filtering based on Domain Id for ObjectFilter Tables
 */
public class ObjectFilterDomainCriteria {

    /**
     * Restricts the results to the requested domain and excludes deleted objects
     * @param requestHandler request carrying the domain id
     * @param criteria existing criteria
     * @param tableName name of the table where this criteria to applied for
     * @return is existing criteria and domain filter criteria (if not all domain)
     * @throws JSONException any JSON parsing exception
     */
    public static Criteria setDomainFilterCriteria(ClientRequestHandler requestHandler, Criteria criteria,
                                                   String tableName) throws JSONException {
        // getString throws JSONException when DOMAIN_ID is absent, so the domain value used below
        // is never null.
        String domains = getDomainId(requestHandler);

        // exclude objects under the deleted objects container
        Criteria delObjectCrit = new Criteria(new Column(tableName, "OBJECTROOT_DN"), "CN=Deleted Objects", 10). negate();
        // A null incoming criteria is allowed; the deleted-objects exclusion then becomes the
        // whole criteria.
        criteria = (criteria != null) ? criteria.and(delObjectCrit) : delObjectCrit;

        // "All_Domains" skips only the domain filter; the deleted-objects exclusion still applies.
        if (!domains.equals("All_Domains")) {
            Criteria domaincrit = new Criteria(new Column(tableName, "DOMAIN_ID"), domains, 2);
            return criteria.and(domaincrit);
        }
        return criteria;
    }

    /**
     * @param requestHandler to extract received parameters from
     * @return domain id for which filtering will take place
     * @throws JSONException any JSON parsing exception
     */
    protected static String getDomainId(ClientRequestHandler requestHandler) throws JSONException {
        String reqString = requestHandler.getRequestParameter("request");
        JSONObject reqObject = new JSONObject(reqString);
        // The "request" parameter must be a JSON object string; malformed text or a missing
        // DOMAIN_ID raises JSONException.
        return reqObject.getString("DOMAIN_ID");
    }
}
