/*
 * Serves three JSON endpoints for an organization chart: getAllManagers builds the opening chart,
 * getDirectReports expands one manager's reports, and getUserProperties returns one user's
 * details. All three read the login id and policy id from the HTTP session. getAllManagers stores
 * a manager-to-count object in the session under MANAGER_VS_COUNT, which getDirectReports reads
 * back, so the counts are only present after getAllManagers has run in that session.
 * getAllManagers also rewrites the static photo attribute and attribute list of
 * OrganizationChartHandler, which the later queries use. Each method catches its own errors and
 * still writes a JSON response.
 */
package com.calvodex.adssp.client.directorysearch;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.directorysearch.OrganizationChartHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.NativeException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class servers all the user requests for the Organization Chart
 */
public class OrganizationChartServlet {
    private static Logger logger = Logger.getLogger(OrganizationChartServlet.class.getName());

    /**
     * Must stay volatile for the double-checked locking in getInstance; without it another thread
     * could see a reference to a partly constructed instance.
     */
    private static volatile OrganizationChartServlet instance = null;

    /**
     * The second null check inside the lock means two threads that both pass the first check still
     * create only one instance.
     */
    public static OrganizationChartServlet getInstance() {
        if (instance == null) {
            synchronized (OrganizationChartServlet.class) {
                if (instance == null) {
                    instance = new OrganizationChartServlet();
                }
            }
        }
        return instance;
    }


    /**
     * This method loads the root node of the tree
     */
    public void getAllManagers(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Collects every output key; it is written once at the end, or early when the client is
        // told to redirect or no domains are configured.
        JSONObject resultProps = new JSONObject();
        try{
            // Stays "UnAuth" unless the session holds a login id.
            String userType = "UnAuth";
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long policyId = ((Long) session.getAttribute("POLICY_ID"));
            DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
            // Needs the policy's org chart flag; a logged-in user also needs an SSPR license,
            // while anonymous requests (null loginId) skip the license check.
            Boolean isOrgChartEnabled = dirSearchInstance.isOrgChartEnabled(policyId,loginId) && (loginId == null || LicenseUtil.isUserLicensedForSSPR(loginId)); 
            resultProps.put("IS_ORG_CHART_ENABLED",isOrgChartEnabled);
            if(isOrgChartEnabled){
                // Uses search profile 1 directly, whereas the other two methods resolve the
                // profile from the session policy.
                JSONObject searchProfile = dirSearchInstance.getSearchProfileDetails(Long.valueOf(1));
                // Both settings are stored as numeric strings, with "0" meaning not hidden; a
                // non-numeric value throws here and ends up as the eSTATUS error below.
                Long hideDisabledUsers = Long.parseLong((String)searchProfile.get("HIDE_DISABLED_USERS"));
                Long hideUnmanagedUsers = Long.parseLong((String)searchProfile.get("HIDE_UNMANAGED_USERS"));
                resultProps.put("HIDE_UNMANAGED_USERS",!hideUnmanagedUsers.equals(Long.valueOf(0)));
                if(loginId !=null) {
                    // Accounts holding the "SelfService Portal" role are treated as DomainUser;
                    // any other logged-in account is treated as AdminUser.
                    ArrayList adsspRoles = TechnicianUtil.getRolesForId(loginId);
                    if(adsspRoles.contains("SelfService Portal")){
                        userType= "DomainUser";
                    }else{
                        userType= "AdminUser";
                    }
                }
                resultProps.put("USER_TYPE",userType);
                String domainName = request.getParameter("DOMAIN_NAME");
                String userDN = request.getParameter("userDN");

                // Empty parameters become null so later checks only need to test for null; a
                // non-empty userDN is also URI-decoded.
                domainName = (domainName != null && !"".equals(domainName)) ? domainName : null;
                userDN = (userDN != null && !"".equals(userDN)) ? StringUtil.decodeURIComponent(request.getParameter("userDN")) : null;
                // An anonymous request sent with IS_UNAUTH=false is told to redirect: to the login
                // page when SHOW_ON_LOGIN_PAGE is "0", otherwise to the unauthenticated chart URL
                // carrying the domain and the re-encoded DN.
                if("UnAuth".equals(userType)){
                    String isUnAuthDSEnabled = DirectorySearchHandler.getInstance().getReqValues("SHOW_ON_LOGIN_PAGE", 1L);
                    String isUnAuth = request.getParameter("IS_UNAUTH");
                    if("false".equals(isUnAuth)){
                        String fwdToUrl ="0".equals(isUnAuthDSEnabled) ? "/showLogin.cc" : "/unAuth/OrganizationChart?DOMAIN_NAME="+domainName+"&userDN="+(userDN != null ? URLEncoder.encode(userDN,"UTF-8") : "");
                        resultProps.put("FORWARD_TO_URL",fwdToUrl);
                        resultProps.put("FORWARD_TO_UNAUTH",true);
                        CommonUtil.setResponseJSON(response, resultProps.toString());
                        return;
                    }
                }
                resultProps.put("FORWARD_TO_UNAUTH",false);
                boolean isModLicensed = LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate");
                resultProps.put("LICENSE",isModLicensed);

                // Keeps the shared attribute list in step with the configured photo attribute. For
                // example, if it is thumbnailPhoto and the list holds jpegPhoto, thumbnailPhoto is
                // added, jpegPhoto is removed, and removeOldPhotopath becomes true. Any value
                // other than jpegPhoto (ignoring case) causes jpegPhoto to be the one removed.
                String photoAttrib = DirectorySearchHandler.getInstance().getPhotoAttrib(1L);
                Boolean removeOldPhotopath = false;
                if (photoAttrib != null) {
                    ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList(OrganizationChartHandler.attrList));
                    String removePhotoAttrib = ("jpegPhoto".equalsIgnoreCase(photoAttrib)) ? "thumbnailPhoto" : "jpegPhoto";
                    if (!attributeList.contains(photoAttrib)) {
                        attributeList.add(photoAttrib);
                    }
                    if (attributeList.contains(removePhotoAttrib)) {
                        attributeList.remove(removePhotoAttrib);
                        removeOldPhotopath = true;
                    }
                    // These static fields are shared by every request and by the other two
                    // endpoints, so this change affects later queries for all users.
                    OrganizationChartHandler.photoAttrib = photoAttrib;
                    OrganizationChartHandler.attrList = attributeList.toArray(new String[attributeList.size()]);
                }
                // When the photo attribute has just switched, the cached photo directory is
                // deleted. It is then recreated if missing, so photos can still be written to it.
                File path = new File(OrganizationChartHandler.photoPath);
                if(removeOldPhotopath) {
                    FileUtil.deleteDirectory(OrganizationChartHandler.photoPath);
                }
                if (!path.exists()) {
                    path.mkdirs();
                }

                // A logged-in user whose domain is not the built-in authentication label, and who
                // asked for no domain, gets a chart for their own domain that focuses on their own
                // DN.
                String userDomain = DomainHandler.getDomainName(loginId);
                if(userDomain!=null && !userDomain.contains("ADSelfService Plus Authentication") && domainName==null){
                    domainName = DomainHandler.getDomainName(loginId);
                    userDN = UserUtil.getReqUserAttribute(loginId, "DN_STRING");
                }
                Long isPhotoDisabled = searchProfile.getLong("DISABLE_PHOTO");
                resultProps.put("DISABLE_PHOTO",isPhotoDisabled);
                // DOMAIN_VS_OUS maps each configured domain name to the OUs in scope; its keys are
                // the only domains the chart may show.
                JSONObject json = searchProfile.opt("DOMAIN_VS_OUS")!=null ? searchProfile.getJSONObject("DOMAIN_VS_OUS") : new JSONObject();
                String defDomain = DomainHandler.getDefaultDomain();
                Iterator jsonKeys = json.keys();
                List<String > domainNames = new ArrayList<String>();
                while(jsonKeys.hasNext()){
                    String key = (String) jsonKeys.next();
                    domainNames.add(key);
                }
                // With no configured domains the chart is reported as disabled and the method
                // returns at once.
                if(domainNames.size()==0){
                    resultProps.put("IS_ORG_CHART_ENABLED",false);
                    CommonUtil.setResponseJSON(response, resultProps.toString());
                    return;
                }
                // A missing or unconfigured domain falls back to the default domain if it is
                // configured, otherwise to the first key. For example, with keys a.com and b.com,
                // default c.com and request x.com, the result is whichever key org.json's
                // JSONObject yields first.
                if (domainName == null || (domainName != null && !domainNames.contains(domainName))) {
                    domainName = domainNames.contains(defDomain) ? defDomain : domainNames.get(0);
                }
                resultProps.put("DOMAIN_NAME",domainName);
                resultProps.put("DOMAIN_NAMES",domainNames);

                JSONObject managerVsCount = new JSONObject();
                // The OU list for the chosen domain is passed through OUUtil.getParentOUs before
                // any directory query uses it.
                ArrayList domainVsOus = (ArrayList)json.opt(domainName);
                domainVsOus = OUUtil.getParentOUs(domainVsOus);
                // The request's scheme, host, port and context path are handed to every handler
                // call that builds user entries.
                JSONObject urlProps = new JSONObject();
                urlProps.put("PROTOCOL", request.getScheme());
                urlProps.put("HOST", request.getServerName());
                urlProps.put("PORT", request.getServerPort());
                urlProps.put("CONTEXT", request.getContextPath());
                // managerVsCount starts empty and is passed to the handler, which can fill it.
                // ALL_LVL_MANAGERS is an array of levels, and its last element is taken as the top
                // level; with three levels that is index 2, and with none it is an empty array.
                JSONObject managersJson = OrganizationChartHandler.getAllLevelManagers(domainName, domainVsOus, hideDisabledUsers,managerVsCount,urlProps,userDN, isPhotoDisabled);
                JSONArray allLevelManagers = managersJson.getJSONArray("ALL_LVL_MANAGERS");
                JSONArray highLevelManagers = allLevelManagers.length() > 0 ? allLevelManagers.getJSONArray(allLevelManagers.length()-1) : new JSONArray();
                resultProps.put("MANAGERS", highLevelManagers);
                // Saved in the session so getDirectReports can attach counts when a node is
                // expanded.
                session.setAttribute("MANAGER_VS_COUNT", managerVsCount);

                JSONArray unManUsers = new JSONArray();
                // Unmanaged users are only queried when the hide setting is 0, which avoids that
                // directory search otherwise.
                if(hideUnmanagedUsers.equals(Long.valueOf(0))){
                    unManUsers = OrganizationChartHandler.getUnManagedUsers(domainName,OrganizationChartHandler.attrList,domainVsOus,hideDisabledUsers,urlProps,isPhotoDisabled);
                }
                resultProps.put("UNMANAGED_USERS",unManUsers);
                resultProps.put("SHOW_UNMANAGED_USERS",hideUnmanagedUsers.equals(Long.valueOf(0)));
                // The chart is expanded down to userDN only when the handler found no manager loop
                // and the viewer is anonymous, an admin, or a domain user in the same domain. A
                // domain user viewing another domain gets an empty MANAGERS_VS_USERS.
                if(userDN!=null && !managersJson.getBoolean("IS_LOOPED_MANAGER") && ((userDomain!=null && userDomain.equals(domainName)) || "UnAuth".equals(userType) || "AdminUser".equals(userType))){
                    resultProps.put("IS_HIGH_LEVEL_MANAGER",false);
                    OrganizationChartHandler.setNestedDirectReports(userDN,domainName,resultProps,domainVsOus, hideDisabledUsers, urlProps,managerVsCount, isPhotoDisabled);
                    resultProps.put("userDN",userDN);
                }else {
                    resultProps.put("MANAGERS_VS_USERS", new JSONArray());
                }
            }
        }catch (Exception e){
            // Any failure adds a resource key under eSTATUS; the keys already set stay in the
            // response.
            resultProps.put("eSTATUS","adssp.directory.organization_chart.problem_loading_orgchart");
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, resultProps.toString());
    }

    /**
     * Resolves the search profile from the session policy. It falls back to profile 1 for ADSSP
     * users whose policy has none, or for anonymous requests when anonymous search is enabled on
     * profile 1. The profile must then be enabled, and a logged-in user must hold an SSPR license.
     * A failed check sets ERROR and throws; the catch below keeps ERROR in the response.
     */
    public void getDirectReports(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObject = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
            Long searchProfileId = dirSearchInstance.getPolicySearchProfileId((Long) session.getAttribute("POLICY_ID"));
            if (searchProfileId == null && ADSSPRoleHandler.isADSSPUser(loginId)) {
                searchProfileId = 1L;
            } else if (loginId == null && dirSearchInstance.isAnanomousESearchEnabled(1L)) {
                searchProfileId = 1L;
            }
            Boolean isDirectorySearchEnabled = searchProfileId != null ? dirSearchInstance.isSearchProfileEnabled(searchProfileId) && (loginId == null || LicenseUtil.isUserLicensedForSSPR(loginId)) : false;
            if(!isDirectorySearchEnabled){
                responseObject.put("ERROR","INVALID_ACCESS");
                throw new Exception("INVALID_ACCESS");
            }
            JSONObject searchProfile = DirectorySearchHandler.getInstance().getSearchProfileDetails(searchProfileId);
            String domainName = request.getParameter("DOMAIN_NAME");
            String mDN = request.getParameter("MANAGER_DN");

            // The requested domain must be a configured key, which stops reports being fetched for
            // domains outside the profile.
            JSONObject hash = searchProfile.getJSONObject("DOMAIN_VS_OUS");
            if(domainName == null || hash.opt(domainName)==null){
                responseObject.put("ERROR","INVALID_ACCESS");
                throw new Exception("INVALID_ACCESS");
            }
            ArrayList domainVsOus = (ArrayList)hash.opt(domainName);
            domainVsOus = OUUtil.getParentOUs(domainVsOus);

            Long hideDisabledUsers = Long.parseLong((String) searchProfile.get("HIDE_DISABLED_USERS"));

            Long isPhotoDisabled = searchProfile.getLong("DISABLE_PHOTO");
            JSONArray result = new JSONArray();
            JSONObject urlProps = new JSONObject();
            urlProps.put("PROTOCOL",request.getScheme());
            urlProps.put("HOST",request.getServerName());
            urlProps.put("PORT",request.getServerPort());
            urlProps.put("CONTEXT",request.getContextPath());

            // Searches every domain in the requested domain's forest. The requested domain uses
            // its configured OUs, while each other domain is searched from its default naming
            // context, so reports living in another forest domain still appear.
            ArrayList forestDomainDetails = DomainHandler.getForestDomainNames(domainName);
            ArrayList res = new ArrayList();
            for(int i =0;i<forestDomainDetails.size();i++){
                Properties p = (Properties)forestDomainDetails.get(i);
                String domain = (String) p.get("DOMAIN_NAME");
                ArrayList tempDomainVsOus;
                if(domain.equalsIgnoreCase(domainName)){
                    tempDomainVsOus = domainVsOus;
                }else{
                    tempDomainVsOus = new ArrayList();
                    tempDomainVsOus.add(p.get("DEFAULT_NAMING_CONTEXT"));
                }
                res.addAll(UserUtil.getDirectReports(domain,OrganizationChartHandler.attrList,mDN,tempDomainVsOus,hideDisabledUsers));
            }
            for (int j = 0; j < res.size(); j++) {
                Properties p = (Properties)res.get(j);
                JSONObject jsonObj = OrganizationChartHandler.getJSONObjectFromPropertiesOfArrayList(p);
                // The first manager value is replaced by a one-element list holding just its CN
                // when it contains "CN="; otherwise it is left unchanged.
                String cNameCheck = (String) jsonObj.optJSONArray("manager").get(0).toString();
                String cName = cNameCheck.contains("CN=")? StringUtil.getCNFromDN(cNameCheck) : "";
                if(!cName.equals("") ){
                    List cnList = new ArrayList();
                    cnList.add(cName);
                    jsonObj.put("manager",cnList);
                }
                result.put(jsonObj);
            }
            responseObject.put("DATA", result);
            responseObject.put("DN", mDN);
            // Reads the counts that getAllManagers stored; if that never ran in this session, the
            // attribute is null.
            OrganizationChartHandler.setOtherProps(responseObject, ((JSONObject) session.getAttribute("MANAGER_VS_COUNT")), urlProps, isPhotoDisabled);
        } catch(Exception e){
            // NativeException messages are returned to the client in eSTATUS; other exceptions are
            // only printed, leaving any ERROR key already set.
            if(e instanceof NativeException){
                responseObject.put("eSTATUS", ((NativeException)e).getExceptionMsg());
            }else{
                e.printStackTrace();
            }
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Applies the same profile and license check as getDirectReports before returning a single
     * user's display attributes.
     */
    public void getUserProperties(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObject = new JSONObject();
        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
            Long searchProfileId = dirSearchInstance.getPolicySearchProfileId((Long) session.getAttribute("POLICY_ID"));
            if (searchProfileId == null && ADSSPRoleHandler.isADSSPUser(loginId)) {
                searchProfileId = 1L;
            } else if (loginId == null && dirSearchInstance.isAnanomousESearchEnabled(1L)) {
                searchProfileId = 1L;
            }
            Boolean isDirectorySearchEnabled = searchProfileId != null ? dirSearchInstance.isSearchProfileEnabled(searchProfileId) && (loginId == null || LicenseUtil.isUserLicensedForSSPR(loginId)) : false;
            if(!isDirectorySearchEnabled){
                responseObject.put("ERROR","INVALID_ACCESS");
                throw new Exception("INVALID_ACCESS");
            }

            // The domain is derived from the DN's DC components. For example,
            // "CN=Ann,OU=Sales,DC=corp,DC=local" yields "DC=corp,DC=local", which is passed to
            // DomainHandler.getDomainName.
            String dn = request.getParameter("DISTINGUISHED_NAME");
            StringBuilder domainNameBuilder = new StringBuilder();
            String[] distingNamesArr = StringUtil.ldapEscape(dn).split(",");
            int k = 0;
            for(String distingNames : distingNamesArr) {
                if (distingNames.contains("DC=")) {
                    if(k!=0) { domainNameBuilder.append(","); }
                    domainNameBuilder.append(distingNames);
                    k++;
                }
            }
            String domainName = DomainHandler.getDomainName(domainNameBuilder.toString());
            JSONObject searchProfile = dirSearchInstance.getSearchProfileDetails(searchProfileId);
            JSONObject domainVsOus = searchProfile.getJSONObject("DOMAIN_VS_OUS");
            // The user's domain must be configured in the profile, otherwise access is refused.
            if(domainVsOus.opt(domainName)==null){
                responseObject.put("ERROR","INVALID_ACCESS");
                throw new Exception("INVALID_ACCESS");
            }
            // Display columns come from profile 1 for the "user" type. mail and mobile are
            // returned separately as EMAIL and MOBILE and keep "-" when there is no such column.
            // Every other column's name and value are localized through the resource bundle.
            ArrayList displayColumns = OrganizationChartHandler.getDisplayColumns(1L, new String[]{"user"});
            JSONObject props = OrganizationChartHandler.getUserAttributeValues(domainName,dn,displayColumns,request);
            JSONArray userProps = new JSONArray();
            String email = "-";
            String mobile = "-";
            for(int i = 0; i< displayColumns.size(); i++){
                JSONObject p = (JSONObject)displayColumns.get(i);
                String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
                String disName = (String) p.get("ATTRIB_DISP_NAME");
                String colName = (String) p.get("ATTRIB_COLUMN_NAME");
                if(!ldapName.equals("mail") && !ldapName.equals("mobile")) {
                    JSONObject userProp = new JSONObject();
                    userProp.put("ATTRIB_DISP_NAME",rb.getString(disName));
                    userProp.put("ATTRIB_LDAP_VALUE",rb.getString(props.optString(colName, null)));
                    userProp.put("ATTRIB_LDAP_NAME",ldapName);
                    userProps.put(userProp);
                }else if(ldapName.equals("mail")){
                    email = props.optString(colName, null);
                }else{
                    mobile = props.optString(colName, null);
                }
            }
            // objectGUID is only returned when a cached photo file named from the GUID and photo
            // format exists under photoPath.
            String guid = props.optString("objectGUID", null);
            File path = new File(OrganizationChartHandler.photoPath + guid + OrganizationChartHandler.photoFormat);
            if(path.exists()) {
                responseObject.put("objectGUID",guid);
            }
            responseObject.put("EMAIL",email);
            responseObject.put("MOBILE",mobile);
            responseObject.put("USER_PROPS",userProps);
            // The manager DN is shortened to its CN and written into the fifth entry of
            // USER_PROPS, whose order follows the display columns with mail and mobile left out.
            String manager = props.optString("MANAGER").contains("CN=") ? StringUtil.getCNFromDN(props.optString("MANAGER")): "";
            if(!manager.equals("")){
                ((JSONObject)((JSONArray)responseObject.get("USER_PROPS")).get(4)).put("ATTRIB_LDAP_VALUE", manager);
            }
        }catch (Exception e){
            if(e instanceof NativeException){
                responseObject.put("eSTATUS", ((NativeException)e).getExceptionMsg());
            } else{
                e.printStackTrace();
            }
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }
}
