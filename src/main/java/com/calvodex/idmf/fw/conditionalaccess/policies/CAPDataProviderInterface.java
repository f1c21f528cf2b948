/*
 * Contract through which the conditional-access framework reaches product-specific data and
 * behavior: request-scoped user details, time zone and request wrapper, extended report columns
 * and their data, record permissions, license details, device authorization, and the handling of
 * checked and denied requests. CAPFilter and CAPAnalyzer get an implementation from IDMAPIFactory.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import java.util.Hashtable;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CAPDataProviderInterface{

    public Hashtable getAssociatedUserDetails(HttpServletRequest request);

    public TimeZone getTimeZone(HttpServletRequest request);

    public JSONArray getExtendedReportColumns();

    public void constructExtendedColumnsQuery(SelectQuery query);

    public JSONObject getExtendedColumnsData(int recordId, DataObject pldataObj, JSONObject userDetails);

    public DataObject getExtendedColumnsDataObject(int recordId);

    public boolean hasUpdatePermission(int recordId);

    public boolean isReorderAllowed();

    public void setExtendedColumnsData(Object obj, boolean bool);

    public JSONObject getFeatureLicenseDetails();

    /**
     * CAPFilter calls this with the resolved feature id and normalized URI; false lets the request
     * through unchecked.
     */
    public boolean isPermissionCheckNeeded(HttpServletRequest request, Integer integer, String accessURI);

    public boolean isFeatureLicensed(Integer integer);

    /**
     * Called by CAPFilter in place of the filter chain when a policy denies access.
     */
    public void handleErrorResponse(HttpServletRequest request, HttpServletResponse response, Integer integer, String accessURI);

    public ConditionalAccessRequestWrapper getRequestWrapper(HttpServletRequest request);

    public boolean isAuthorizedForAccessDevice(JSONObject jsonObject);
}
