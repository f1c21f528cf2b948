/*
 * Serves the directory search configuration screen as JSON: one method reads the stored search
 * profile with id 1, and the other saves request data into that profile and reads it back. Both
 * narrow the profile's domain-to-OU maps to the caller's own domain when CommonUtil.isADSSPDomain
 * rejects that domain. Both also add the domains from getUnAuthDomains and write the result with
 * setResponseJSON. The read path also returns the configured domains, policy names and ids, and
 * the access URL. Callers reach the methods through one lazily created shared instance.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.workflow.WFConstants;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectorySearchConfigServlet implements WFConstants{
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile DirectorySearchConfigServlet instance = null;

    public static DirectorySearchConfigServlet getInstance() {
        if (instance == null) {
            synchronized (DirectorySearchConfigServlet.class) {
                // The second null check under the lock stops two threads that both saw null from
                // each creating an instance.
                if (instance == null) {
                    instance = new DirectorySearchConfigServlet();
                }
            }
        }
        return instance;
    }
    
    public void getDirectorySearchConfig(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        HttpSession session = request.getSession();
        session.setAttribute("IS_FROM_SEARCH", true);

        JSONObject searchProfile = DirectorySearchHandler.getInstance().getSearchProfileDetails(1L, request);
        String domainName = AuthUtil.getUserCredential().getDomainName();
        // For such a caller, both maps are replaced by new maps that hold only that domain's
        // entry, so with keys A and B and a caller in B only B remains. If the details map lacks
        // the domain, both maps become empty. JSONObject.get throws when a key is missing, so the
        // plain map must hold the domain whenever the details map does.
        if (! CommonUtil.isADSSPDomain(domainName)) {
            JSONObject domainVsOusDetails = (JSONObject)searchProfile.get("DOMAIN_VS_OUS_DETAILS");
            JSONObject domainVsOus = (JSONObject)searchProfile.get("DOMAIN_VS_OUS");
            JSONObject tempDomainVsOusDetails = new JSONObject();
            JSONObject tempDomainVsOus = new JSONObject();
            if(domainVsOusDetails.has(domainName)){
                tempDomainVsOusDetails.put(domainName, domainVsOusDetails.get(domainName));
                tempDomainVsOus.put(domainName, domainVsOus.get(domainName));
            }

            searchProfile.put("DOMAIN_VS_OUS_DETAILS", tempDomainVsOusDetails);
            searchProfile.put("DOMAIN_VS_OUS", tempDomainVsOus);
        }
        // The same domain list goes to the client and into the unauth lookup, so both reflect one
        // read.
        JSONArray domainList = DomainHandler.getDomainListObject();
        responseObj.put("CONFIGURED_DOMAINS", domainList);

        List unAuthDN = DirectorySearchHandler.getUnAuthDomains(1L,domainList);
        searchProfile.put("UNAUTH_ENABLED_DOMAINS", unAuthDN);
        responseObj.put("SEARCH_PROFILE", searchProfile);
        JSONArray policyDetails = PolicyHandler.getPolicyProps(rb);
        JSONArray policyDetailArray = new JSONArray();
        // Each policy is cut down to its name and id. optString's null default makes org.json's
        // put drop the key, so a policy without POLICY_NAME yields an object with no such field.
        for(int i = 0 ; i<policyDetails.length() ; i++)
        {
            JSONObject policyData = policyDetails.getJSONObject(i);
            JSONObject policyDetail = new JSONObject();
            policyDetail.put("POLICY_NAME",policyData.optString("POLICY_NAME",null));
            policyDetail.put("POLICY_ID",policyData.optString("POLICY_ID",null));
            policyDetailArray.put(policyDetail);
        }
        responseObj.put("ALL_POLICY_DETAIL", policyDetailArray);
        responseObj.put("ACCESS_URL",AccessURLHandler.getAccessURL());
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,responseObj.toString());
    }
    
    public void updateDirectorySearchConfig(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        // The save comes first so that the read below, which uses the overload without the
        // request, returns the values just stored.
        DirectorySearchHandler.getInstance().setSearchProfileDetails(request);
        JSONObject searchProfile = DirectorySearchHandler.getInstance().getSearchProfileDetails(1L);
        String domainName = AuthUtil.getUserCredential().getDomainName();
        if (! CommonUtil.isADSSPDomain(domainName)) {
            JSONObject domainVsOusDetails = (JSONObject)searchProfile.get("DOMAIN_VS_OUS_DETAILS");
            JSONObject domainVsOus = (JSONObject)searchProfile.get("DOMAIN_VS_OUS");
            JSONObject tempDomainVsOusDetails = new JSONObject();
            JSONObject tempDomainVsOus = new JSONObject();
            if(domainVsOusDetails.has(domainName)){
                tempDomainVsOusDetails.put(domainName, domainVsOusDetails.get(domainName));
                tempDomainVsOus.put(domainName, domainVsOus.get(domainName));
            }

            searchProfile.put("DOMAIN_VS_OUS_DETAILS", tempDomainVsOusDetails);
            searchProfile.put("DOMAIN_VS_OUS", tempDomainVsOus);
        }
        JSONArray domainList = DomainHandler.getDomainListObject();
            List unAuthDN = DirectorySearchHandler.getUnAuthDomains(1L,domainList);
            searchProfile.put("UNAUTH_ENABLED_DOMAINS", unAuthDN);
            responseObj.put("SEARCH_PROFILE", searchProfile);
            // sSTATUS carries a message key rather than translated text.
            responseObj.put("sSTATUS", "adssp.config.employee_search.saved_successfully");
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());   
        
    } 
}
