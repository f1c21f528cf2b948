/*
 * Supplies default behaviour for the integration interface: most methods return null, false, zero,
 * empty collections or fixed values, so a concrete integration overrides only what it needs. A few
 * defaults do real work: formatting a date, checking whether an app configuration has a module
 * that allows host details, building an OAuth user-info object from user attributes, and keeping a
 * per-day ticket counter in the shared cache. The counter methods share one cache entry per tool
 * id and label, stored as a JSON string with DAILY_TIME, TICKET_COUNT and optionally
 * IS_NOTIFICATION_SENT. updateDailyTicket writes that entry, while getDailyTicketCreatedCount and
 * isNotifiedToday only read it, removing it when it is from an earlier day. All three are
 * synchronized on the instance.
 */
package com.calvodex.wsmfw.apf.integration.impl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.util.lock.APFLockUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFEntityAssignmentInterface;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.ticketingtool.handler.APFTicketingToolHandler;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class APFAbstractIntegrationImpl implements APFIntegrationInterface {
    private static final Logger LOGGER = Logger.getLogger(APFAbstractIntegrationImpl.class.getName());
    /**
     * Appended to the redirect form of the product access URL to build the OAuth credential
     * callback URI.
     */
    private static final String CREDENTIAL_OAUTH_CALLBACK_PATH = "/access-management-cb";
    private static final String STATUS = "STATUS";
    private static final String PRIMARY_EMAIL = "PRIMARY_EMAIL";
    private static final String FIRST_NAME = "FIRST_NAME";

    @Override
    public String getProductName() {
        return null;
    }

    @Override
    public String getProductAccessURL() {
        // Delegates with false so that the plain access URL and the redirect-URI form built in
        // getCredentialOauthCallbackURI go through one overridable method.
        return getProductAccessURL(Boolean.FALSE);

    }

    @Override
    public String getCredentialOauthCallbackURI(HttpServletRequest httpServletRequest) {
        // Works only once a subclass overrides getProductAccessURL(boolean); with the default null
        // base, string concatenation puts the text null in front of the path.
        return getProductAccessURL(Boolean.TRUE) + CREDENTIAL_OAUTH_CALLBACK_PATH;
    }

    @Override
    public String getProductAccessURL(boolean isRedirectURI) {
        return null;
    }

    @Override
    public JSONObject getProxySettings() {
        return null;
    }

    @Override
    public String getSamlURLPath(String productName, String urlKey, String productNameValue) {
        return null;
    }

    @Override
    public Integer getDefaultSamlCertVal() {
        return 1;
    }

    @Override
    public boolean checkDomainNameValidation() {
        return true;
    }

    @Override
    public boolean assignPolicyWhileAppAddition() {
        return false;
    }

    @Override
    public boolean isBulkAssignmentSupported() {
        return true;
    }

    @Override
    public boolean isHttpsEnabledInAccessUrl() {
        return true;
    } // Application supported url will be HTTPS or HTTP

    @Override
    public ArrayList getMappedAppConfigIds(String groupName, Long orgId) {
        return null;
    }

    @Override
    public Criteria getAppConfigListCritForEntityMapping() {
        return null;
    }

    @Override
    public Long getDefaultDirectoryTypeId() {
        return null;
    }

    @Override
    public boolean isDirectoriesConfigured(Long directoryTypeID) {
        // Boolean.FALSE is auto-unboxed to the primitive false, so this behaves the same as
        // returning false.
        return Boolean.FALSE;
    }

    @Override
    public String getDefaultDirSrcAttributesforApp() {
        return null;
    }

    @Override
    public JSONObject getMappedADUserDetails(Long dirId, String email, ArrayList list) {
        return null;
    }

    @Override
    public JSONObject getMultiADDomainList() {
        return null;
    }

    @Override
    public String getDefaultDirSrcAttributeName(Long appType) {
        return null;
    }

    @Override
    public void linkAccount(JSONObject message) throws Exception {

    }

    @Override
    public void unLinkAccount(Long dirId, Long userId) throws Exception {

    }

    @Override
    public String getCustomizedDate(Long dateInMillis) {
        // A null dateInMillis throws NullPointerException here when it is unboxed for the Date
        // constructor.
        Date date = new Date(dateInMillis);
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe and
        // must not be shared. The pattern uses a 12-hour clock with an AM/PM marker and the
        // default locale and time zone, so 0 in UTC with an English locale gives "01 Jan 1970
        // 12:00:00 AM".
        Format format = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a");
        return format.format(date);
    }

    @Override
    public boolean isAccountLinked(Long louginId, Long configId) {
        return Boolean.FALSE;
    }

    @Override
    public String getLinkedAccountUserName(Long loginId, Long configId) {
        return null;
    }

    @Override
    public boolean isAppAssignedForEntity(Long loginId, Long resId) {
        return false;
    }

    @Override
    public JSONObject getSSORediectUrls() {
        return null;
    }

    @Override
    public JSONObject getUserLoginDetails(Long appId, HttpServletRequest reqObj) {
        return null;
    }

    @Override
    public void postActionOfSAMLLogin(HttpServletRequest reqObj, JSONObject userDetails) {

    }

    @Override
    public void postOAuthLogin(HttpServletRequest reqObj) {

    }

    @Override
    public org.json.JSONArray getAvailableAssignmentModules() {
        return new JSONArray();
    }

    @Override
    public APFEntityAssignmentInterface getInstanceForEntity(String groups) {
        return null;
    }

    @Override
    public boolean isValidOAuthReqUri(String requestURI) {
        return false;
    }

    @Override
    public void handlePersistence(String requestURI) {
        // Do nothing.

    }

    @Override
    public void addOAuthCookieSession(Long userID, String oAuthState, HttpServletRequest reqObj, HttpServletResponse resObj) {
        // Do nothing.

    }

    @Override
    public void deleteOAuthCookieSession(HttpServletRequest reqObj, HttpServletResponse resObj) {
        // Do nothing.

    }

    @Override
    public boolean isAllowHostDetails(JSONObject details) {
        try {
            // A missing APP_CONFIG_ID makes getLong throw, which the catch below turns into a
            // false result.
            DataObject moduleConfDO = APFAppHandler.getAppConfigEnabledModulesDO(details.getLong("APP_CONFIG_ID"));
            Iterator<?> moduleItr = moduleConfDO.getRows("APFModules");
            while (moduleItr.hasNext()) {
                Row moduleRow = (Row) moduleItr.next();
                // Returns on the first enabled module whose name maps to true in ALLOW_HOST_LIST.
                // optBoolean gives false for names that are not listed, so a configuration with no
                // enabled modules, or only unlisted ones, ends at the false below.
                if (APFAppHandler.ALLOW_HOST_LIST.optBoolean((String) moduleRow.get("MODULE_NAME"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure while loading or reading the modules is logged and reported as not
            // allowed instead of being thrown.
            LOGGER.log(Level.SEVERE, "Error while deleting isAllowHostDetails :: " + e.getMessage(), e);
        }
        return false;
    }

    @Override
    public JSONObject getUserDetails(Long configId) {
        return null;
    }

    @Override
    public Long getCurrentUserId() {
        // Returns 0 rather than null, so callers that unbox the result do not fail on the default.
        return 0L;
    }

    @Override
    public String getProductHome() {
        return null;
    }

    @Override
    public boolean validateCapabilityCheck(Set<String> restrictedCapabilities, boolean isDelete) {

        return true;
    }

    @Override
    public void handlePostConfigDisable(Long apfAppConfigId) {
        // do nothing
    }

    @Override
    public boolean isUserLicensed(Long userId) {
        return false;
    }

    @Override
    public SelectQuery getAppUserAssignmentQuery(SelectQuery appUserAssignmentQuery, String  tableName, String baseTableCol) {
        // Hands back the caller's query unchanged, so the default adds no joins or criteria.
        return appUserAssignmentQuery;
    }

    @Override
    public void updateTicketingToolConfig(Long ticketingToolID, Long apfAppConfigID) {

    }

    @Override
    public JSONObject getOauthUserInfo(Long aaaUserId, Long configId, JSONObject scopeAttributes, JSONObject callbackUrlAttrDetails) {
        JSONObject userObject = new JSONObject();
        try {
            JSONObject userDetails = new JSONObject();
            // User attributes come from whatever implementation the object factory registers under
            // APF_APPLICATIONS, not from this instance's own getUserAttributeValues.
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            if (scopeAttributes != null) {
                // In scopeAttributes, each key is the claim name to return and each value is the
                // user attribute to read. For example {"email":"PRIMARY_EMAIL"} requests
                // PRIMARY_EMAIL and, if it is found, puts its value under "email".
                ArrayList attrList = new ArrayList();
                Iterator itr = scopeAttributes.keys();
                while (itr.hasNext()) {
                    attrList.add(scopeAttributes.optString(itr.next().toString(), null));
                }
                String[] attrNames = new String[attrList.size()];
                attrList.toArray(attrNames);
                userDetails = integrationImpl.getUserAttributeValues(aaaUserId, attrNames);
                Iterator<String> iterator = scopeAttributes.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Claims whose attribute was not returned are left out rather than set to
                    // null.
                    if (userDetails.has(scopeAttributes.optString(key, null))) {
                        userObject.put(key, userDetails.get(scopeAttributes.optString(key, null)));
                    }
                }
            } else {
                // Without scope attributes, a fixed default claim set is built from the user id,
                // primary email and first name. optString gives an empty string for any attribute
                // that is missing.
                userDetails = integrationImpl.getUserAttributeValues(aaaUserId, new String[]{PRIMARY_EMAIL, STATUS, FIRST_NAME});
                userObject.put("uid", aaaUserId);
                userObject.put("email", userDetails.optString(PRIMARY_EMAIL));
                userObject.put("name", userDetails.optString(FIRST_NAME));
            }
            // For each callback attribute whose name already appears as a claim, that claim is
            // overwritten with the primary email. callbackUrlAttrDetails must not be null, or the
            // NullPointerException skips every step below.
            Iterator<String> keys = callbackUrlAttrDetails.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String attribute = callbackUrlAttrDetails.optString(key);
                if (userObject.has(attribute)) {
                    userObject.put(attribute, userDetails.get(PRIMARY_EMAIL));
                }
            }
            // get throws when PRIMARY_EMAIL is absent, for example when the scope attributes did
            // not request it. The exception is caught below, and the partly built object is
            // returned without sub, preferred_username or STATUS.
            userObject.put("sub", userDetails.get(PRIMARY_EMAIL));
            userObject.put("preferred_username", userDetails.get(PRIMARY_EMAIL));

            // STATUS becomes a boolean that is true only for the value ACTIVE in any letter case.
            // A missing status reads as an empty string and gives false.
            userObject.put(STATUS, userDetails.optString(STATUS).equalsIgnoreCase("ACTIVE"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        // Errors are only logged, so callers always get a JSONObject, possibly empty, and never an
        // exception.
        return userObject;
    }

    @Override
    public void preProcessConnectionProps(JSONObject requestJson, String methodName) {

    }

    @Override
    public List<String> getSupportedEntitiesList() {
        return new ArrayList<>();
    }

    @Override
    public List<Long> fetchCurrentUserGroupIds() {
        return null;
    }

    @Override
    public boolean needTicketingToolConfigFromCache(){
        return false;
    }

    /**
     *
     * Removes ticketing tool config which is cached in cache server
     *
     * @param apfAppConfigId
     */
    @Override
    public void deleteConfigurationFromCache(Long apfAppConfigId) {
        // Delegates to clearTicketingToolDetailsFromCache, so a subclass that overrides that
        // method also changes what this one does.
        clearTicketingToolDetailsFromCache(apfAppConfigId);
    }

    /**
     * 
     * Removes ticketing tool config which is cached in cache server
     * @param apfAppConfigId
     */
    @Override
    public void clearTicketingToolDetailsFromCache(Long apfAppConfigId) {
        APFTicketingToolHandler.removeConfigurationCache(apfAppConfigId);
    }

    // used for cache
    @Override
    public synchronized Long getDailyTicketCreatedCount(Long ticketToolId, String comment) {
        // The cache key joins the tool id and the label with an underscore, so tool 42 with
        // "DAILY" reads the entry "42_DAILY", the same key updateDailyTicket writes.
        String cacheName = ticketToolId + "_" + comment;
        Object Dailythreshold = CacheHandler.get(cacheName);
        if (Dailythreshold != null) {
            Long getDayStartTime = APFTicketingToolHandler.getDayStartTime();
            JSONObject DailythresholdValue = new JSONObject(Dailythreshold.toString());
            Long getDailyThreadTime = DailythresholdValue.getLong("DAILY_TIME");
            // An entry stamped with an earlier day start is removed, so the next update begins a
            // fresh count. Both this case and a missing entry return -1, meaning no count exists
            // for today.
            if (!getDayStartTime.equals(getDailyThreadTime)) {
                CacheHandler.removeCache(cacheName);
                return -1L;
            } else {
                // optLong returns 0 when the entry has today's stamp but no TICKET_COUNT.
                return DailythresholdValue.optLong("TICKET_COUNT");
            }
        }
        return -1L;
    }

    //used for cache
    @Override
    public synchronized boolean isNotifiedToday(Long ticketToolId, String comment) {
        boolean isAdminNotifiedToday = false;
        String cacheName = ticketToolId + "_" + comment;
        Object Dailythreshold = CacheHandler.get(cacheName);
        // DAILY_TIME is not compared here, so the flag reflects whatever entry is cached, and a
        // missing entry or missing flag gives false.
        if (Dailythreshold != null) {   
        	JSONObject DailythresholdValue = new JSONObject(Dailythreshold.toString());
            if(DailythresholdValue.has("IS_NOTIFICATION_SENT")) {
            	isAdminNotifiedToday = DailythresholdValue.optBoolean("IS_NOTIFICATION_SENT", false);
            }
        }
        return isAdminNotifiedToday;
    }

    // used for cache
    @Override
    public synchronized void updateDailyTicket(Long ticketToolId, String threshold, Long ticketCreatedCount, Long failureCount,int updateThreshold) {

        try {
            Long getDayStartTime = APFTicketingToolHandler.getDayStartTime();
            String cacheName = ticketToolId + "_" + threshold;
            JSONObject jsonPayLoad = new JSONObject();
            final Object existingDailythreshold = CacheHandler.get(cacheName);
            // updateThreshold 0 adds created tickets, and 1 subtracts failed ones. A new entry is
            // started only when adding and nothing is cached yet.
            if (updateThreshold == 0 && existingDailythreshold == null) {
                jsonPayLoad.put("DAILY_TIME", getDayStartTime);
                jsonPayLoad.put("TICKET_COUNT", ticketCreatedCount);
            } else {
                // With no cached entry and updateThreshold other than 0, toString throws
                // NullPointerException. The catch below logs it, and nothing is written.
                jsonPayLoad = new JSONObject(existingDailythreshold.toString());

                // check threshold is updated with same day or next day
                Long getDailyThreadTime = jsonPayLoad.getLong("DAILY_TIME");
                // An entry from an earlier day is reset to today's start and the new count only
                // when adding. For any other mode it is rewritten unchanged.
                if (!getDayStartTime.equals(getDailyThreadTime)) {
                    if (updateThreshold == 0) {
                        jsonPayLoad.put("DAILY_TIME", getDayStartTime);
                        jsonPayLoad.put("TICKET_COUNT", ticketCreatedCount);
                    }
                } else if (updateThreshold == 0) {
                    // On the same day the created count is added to the stored one, so a stored 3
                    // plus 2 gives 5.
                    jsonPayLoad.put("TICKET_COUNT", jsonPayLoad.getLong("TICKET_COUNT") + ticketCreatedCount);
                }else if(updateThreshold == 1) {
                    // Subtracting failures never takes the count below zero: stored 5 minus 2
                    // gives 3, but stored 2 minus 5 would give -3, so the stored 2 is kept. Any
                    // updateThreshold other than 0 or 1 leaves the payload as read.
                    Long count = jsonPayLoad.getLong("TICKET_COUNT") - failureCount; 
                     
                        if(count < 0) { 
                            count = jsonPayLoad.getLong("TICKET_COUNT");
                        }
                    jsonPayLoad.put("TICKET_COUNT", count);
                }
            }
            // Copied into an effectively final local so the lambda below can capture it.
            JSONObject finalJsonPayLoad = jsonPayLoad;
            // The remove and put run under a named lock shared across callers of that key, in
            // addition to the instance monitor. The cast of null to Long selects the cache
            // overload that takes a Long third argument.
            APFLockUtil.synchronize("TICKET_THRESHOLD_LOCK_KEY", () -> {
                if (CacheHandler.containsKey(cacheName)) {
                    CacheHandler.removeCache(cacheName);
                }
                CacheHandler.put(cacheName, finalJsonPayLoad.toString(), (Long) null);
            });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while updating the ticket count :: " + e.getMessage(), e);
        }
    }

    @Override
    public void addCredentialRotationJob() {

    }

    @Override
     public String getTicketingToolVersion() {
        return "1.0";
    }
    
    @Override
    public Long getToolIdForGetTicket(JSONObject msg) throws Exception {
    	// optString gives an empty string when TOOL_ID is missing, and parseLong then throws
    	// NumberFormatException to the caller.
    	return Long.parseLong(msg.optString("TOOL_ID"));
    };

    @Override
    public JSONObject preDeleteCheck(Long configurationId) throws Exception {
        // Returns an empty object rather than null, so callers can read keys from it without a
        // null check.
        return new JSONObject();
    }

    @Override
    public void setDefaultAccountLinkingSettings(Long configurationId) throws Exception {
        return;
    }

    @Override
    public JSONObject initiateAccessMgmtTask(Long appconfigid, Long templateid, JSONArray requestJsonArray, JSONObject requestInfo, String accesstype) {
        return null;
    }

    @Override
    public Set<Long> getConfiguredAppIds() throws Exception {
        // Collections.emptySet is immutable, so a caller that tries to add to the returned set
        // gets UnsupportedOperationException.
        return Collections.emptySet();
    }

    @Override
    public void updateValidStatusForApp(Long configurationId) throws Exception {

    }

    @Override
    public JSONObject getAttributeProps(Long attrId) {
        return null;
    }

    @Override
    public Long getAttributeID(Long dirDomainId, String attrName) {
        return 0L;
    }

    @Override
    public Long getZohoDirectoryId() {
        return 0L;
    }

    @Override
    public JSONArray getAMProvisionedApps() {
        return null;
    }

    @Override
    public JSONObject getApplicationsTemplates(JSONObject accountProvisions) throws Exception {
        return null;
    }

    @Override
    public JSONObject getDirectoryUserAttributes() {
        return null;
    }

    @Override
    public JSONObject initiateAccessMgmtTask(JSONObject callBackDetails) {
        return null;
    }

    @Override
    public Long getUniversalDirectoryAppConfigId() throws Exception {
        return 0L;
    }

    @Override
    public JSONObject getUserAttributeValues(Long userId, String[] attributeList) {
        return null;
    }

    @Override
    public String getCurrentUserPrimaryEmail() {
        // Returns an empty string rather than null, so string methods called on the result do not
        // throw.
        return "";
    }

    @Override
    public JSONObject getAMURLKeys(Long aLong) throws Exception {
        return null;
    }

    @Override
    public JSONObject validateTFAResponse(JSONObject body) throws Exception {
        return null;
    }

    @Override
    public JSONObject getMappedUserAttrDetails(String loginName, ArrayList attributeList) throws Exception {
        return null;
    }

    @Override
    public void preActionCheck(Long aLong, APFAppHandler.APFAppAction apfAppAction) throws Exception {

    }

    @Override
    public void sendTicketThresholdNotification(Long ticketToolId, String comment , Long ticketCreatedCount) { 
    }

    @Override
    public String generatePassword(JSONObject msg) {
        return null;
    }

    @Override
    public Boolean isTechnicianAuthorizedForApp(Long configurationId, JSONObject subRequest) {
        // The false literal is autoboxed to Boolean.FALSE, so callers unboxing the default never
        // see null.
        return false;
    }

    @Override
    public boolean isUpdateUserAllowedWhileCreateUser() {
        return false;
    }
    
    @Override
    public String getMappedUserName(JSONObject userDetails) {
        return null;
    }

    @Override
    public boolean isScimAdvConfigSupported(Long appId){
        return false;
    }

    @Override
    public boolean isSSOLoginRequest(HttpServletRequest reqObj) {
        return false;
    }

    @Override
    public long auditApplicationAccess(HttpServletRequest request, JSONObject details) {
        return 1;
    }

    @Override
    public String getDefaultValueForKey(String attributeKey) {
        return null;
    }

    @Override
    public boolean isUserDeleted(long aorgUserId) {
        return false;
    }
}
