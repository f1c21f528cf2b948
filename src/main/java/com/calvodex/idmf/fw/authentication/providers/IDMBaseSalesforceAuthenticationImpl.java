/*
 * Runs a Salesforce OAuth sign-in on top of the base authentication class. requestAuthorization
 * stores a new IDMFDataStore row with the login name, relay state and directory parameters, then
 * builds an authorize URL whose state is the row's id joined to the login name.
 * handleAuthorization takes the callback for that state and records its code only once. It then
 * exchanges the code for an access token and identity URL, and checks the Salesforce user against
 * either the directory's stored user ID or the login name. On a match it fills a redirect
 * response; login audit properties are built whether the check passes or fails. Client ID, secret
 * and redirect URI come from getAuthenticationProperties, which throws here, so a subclass must
 * supply it.
 */
package com.calvodex.idmf.fw.authentication.providers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationHandler;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationUtil;
import com.calvodex.idmf.fw.authentication.IDMBaseAuthenticationImpl;
import com.calvodex.idmf.fw.authentication.adapter.IDMAuthenticationAdapter;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMBaseSalesforceAuthenticationImpl extends IDMBaseAuthenticationImpl {
    private static Logger logger = Logger.getLogger(IDMBaseSalesforceAuthenticationImpl.class.getName());
    public static final String TAG_NAME = "Salesforce";

    @Override
    public String getTagName() throws Exception {
        return TAG_NAME;
    }

    @Override
    public JSONObject getUserDirectories(long directoryId, String username) {
        try {

            // Both directory tables are fetched together, with every join marked as a left join by
            // the filled array below.
            ArrayList tablesList = new ArrayList();
            tablesList.add("IDMFDirectories");
            tablesList.add("IDMFDirectoryTypes");
            boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);


            // Selects the Salesforce user detail rows for the given username; the join below
            // attaches the app configuration each row belongs to.
            Criteria salesforceUserCriteria = new Criteria(Column.getColumn("APFDiscSalesforceUserDetails", "USERNAME"), username, 
                                                    0, false);

            SelectQuery apfDirectoryQuery = DBUtil.getJoinQuery("APFDiscSalesforceUserDetails", "APFAppConfig", 
                            "APP_CONFIG_ID", "APP_CONFIG_ID", 2, salesforceUserCriteria);

            apfDirectoryQuery.addSelectColumn(Column.getColumn("APFDiscSalesforceUserDetails", "UNIQUE_ID"));
            apfDirectoryQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            apfDirectoryQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));

            // Two separate queries run here: this one finds the user's app configuration, the next
            // one loads the requested directory with its type.
            DataObject apfDirectoryDetailsObject = CommonUtil.getPersistence().get(apfDirectoryQuery);

            SelectQuery directoryQuery = QueryConstructor.get(tablesList, isLeftJoins, new Criteria(Column.getColumn("IDMFDirectories", "DIRECTORY_ID"), 
                                                    directoryId, 0));
            DataObject directoriesDO = CommonUtil.getPersistence().get(directoryQuery);


            // Returns null when either lookup found nothing, so only a user with a configuration
            // and an existing directory can get past this point.
            if(directoriesDO == null || directoriesDO.isEmpty() || !directoriesDO.containsTable("IDMFDirectories")
                    || apfDirectoryDetailsObject == null || apfDirectoryDetailsObject.isEmpty() 
                    || !apfDirectoryDetailsObject.containsTable("APFAppConfig")) {
                return null;
            }
            JSONObject directory = null;
            Row idmfDirectoryRow = directoriesDO.getFirstRow("IDMFDirectories");
            Row apfDirectoryRow = apfDirectoryDetailsObject.getFirstRow("APFAppConfig");

            // Only the first row of each result is compared: the directory belongs to the user
            // when its name equals the app configuration name. For example, directory "Sales Org"
            // and configuration "Sales Org" give {DIRECTORY_ID, DIRECTORY_NAME}, while any other
            // name leaves the result null.
            if(Objects.equals(idmfDirectoryRow.get("DIRECTORY_NAME"), apfDirectoryRow.get("APP_CONFIG_NAME"))) {
                directory = new JSONObject();
                JSONObject directoryRow = com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(idmfDirectoryRow);
                directory.put("DIRECTORY_ID", directoryRow.getLong("DIRECTORY_ID"));
                directory.put("DIRECTORY_NAME", directoryRow.getString("DIRECTORY_NAME"));
            }
            return directory;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public String requestAuthorization(JSONObject authenticatorDetails) {
        try {
            // The datastore row is persisted first so that its UNIQUE_ID, read from the row after
            // the add, can key both the URL state and the stored parameters.
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("IDMFDataStore");
            row.set("DATASTORE_TYPE", authenticatorDetails.getString("TAG_NAME"));
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            // getAuthenticationProperties must return CLIENT_ID and REDIRECT_URI for
            // getAuthorizationURL; in this class it throws, so the catch below makes the method
            // return null.
            JSONObject salesforceAuthDetails = getAuthenticationProperties();
            salesforceAuthDetails.put("DATASTORE_ID", row.get("UNIQUE_ID"));
            salesforceAuthDetails.put("LOGINNAME", authenticatorDetails.getString("loginName"));

            // These parameters are saved against the datastore id, and handleAuthorization later
            // reads them back as authTokenAttrs, taking USERNAME, RELAY_STATE and DIRECTORY_ID
            // from them.
            JSONObject datastoreParams = new JSONObject().put("USERNAME", authenticatorDetails.getString("loginName"));
            if (authenticatorDetails.has("RELAY_STATE")) {
                datastoreParams.put("RELAY_STATE", authenticatorDetails.getString("RELAY_STATE"));
            }
            // getBoolean throws when the key is absent, which ends the method with null through
            // the catch.
            if (authenticatorDetails.getBoolean("IS_DIRECTORY_AUTHENTICATOR")) {
                datastoreParams.put("DIRECTORY_ID", authenticatorDetails.getLong("DIRECTORY_ID"));
                datastoreParams.put("AUTHENTICATOR_DETAILS_ID", authenticatorDetails.getLong("UNIQUE_ID"));
                JSONObject directoryDetails = authenticatorDetails.optJSONObject("directoryDetails");

                // A domain is copied only when it is non-blank; it then replaces the default login
                // host in getAuthorizationURL.
                if (directoryDetails != null && directoryDetails.has("DOMAIN_NAME") && (directoryDetails.getString("DOMAIN_NAME") != null && directoryDetails.getString("DOMAIN_NAME").trim().length() > 0)) {
                    salesforceAuthDetails.put("DOMAIN_NAME", directoryDetails.getString("DOMAIN_NAME"));
                }
            }
            IDMDirectoryHandler.updateDataStoreParams((Long) row.get("UNIQUE_ID"), datastoreParams);

            return getAuthorizationURL(salesforceAuthDetails);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
        }
        return null;
    }

    public String getAuthorizationURL(JSONObject urlDetails) throws Exception {
        // The state value is the datastore id, a hyphen and the login name; for example, id 42 and
        // login "user1" give "42-user1", which is URL-encoded below and returned by Salesforce as
        // the callback's state.
        String id = urlDetails.getLong("DATASTORE_ID") + "-" + urlDetails.getString("LOGINNAME");
        String loginUrl = "https://login.salesforce.com";

        if (urlDetails.has("DOMAIN_NAME")) {
            String domainName = urlDetails.getString("DOMAIN_NAME");
            if (!domainName.contains(".my.salesforce.com")) {
                domainName = domainName + ".my.salesforce.com";
            }
            loginUrl = "https://" + domainName;
        }

        return IDMDirectoryUtils.getAuthorizationUrl(loginUrl, "/services/oauth2/authorize", urlDetails.getString("CLIENT_ID"), URLEncoder.encode(id, "UTF-8"),
                null, null, urlDetails.getString("REDIRECT_URI"));
    }

    @Override
    public JSONObject getAuthenticationProperties() throws Exception {
        throw new Exception("getAuthenticationPropeties method must be defined in product Impl Class");
    }

    @Override
    public JSONObject handleAuthorization(JSONObject request) {
        JSONObject response = new JSONObject();
        String errorString = null;
        String accessToken = null;
        String userURL = null;
        try {
            // The state carries the id built by getAuthorizationURL and locates the stored
            // datastore row; if it is missing, getString throws and an empty response is returned.
            String id = request.getString("state");
            String code = request.optString("code", null);
            String error = request.optString("error", null);

            DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(id);
            if (dataObject.containsTable("IDMFDataStore")) {
                Row r = dataObject.getFirstRow("IDMFDataStore");
                // The code is recorded only while CODE is still empty, so a second callback for
                // the same state fails with code_already_used and the authorization cannot be
                // processed twice.
                if (r.get("CODE") == null) {
                    r.set("CODE", code);
                    dataObject.updateRow(r);
                    CommonUtil.getPersistence().update(dataObject);
                } else {
                    errorString = "code_already_used";
                }

                // This local shadows the class constant and holds the DATASTORE_TYPE written by
                // requestAuthorization; it selects the provider details read below.
                String TAG_NAME = r.get("DATASTORE_TYPE").toString();
                JSONObject authTokenAttrs = new JSONObject();
                if (errorString == null) {
                    // The parameters saved in requestAuthorization are copied into authTokenAttrs
                    // by name.
                    Iterator<Row> pit = dataObject.getRows("IDMFDataStoreParams");
                    while (pit.hasNext()) {
                        Row pr = pit.next();
                        authTokenAttrs.put((String) pr.get("PARAM_NAME"), pr.get("PARAM_VALUE"));
                    }

                    // Token exchange failures are only logged and leave accessToken and userURL
                    // null.
                    if (code != null) {
                        try {
                            JSONObject salesforceAuthDetails = getAuthenticationProperties();
                            String[] queryParams = new String[]{"code", code, "client_id", salesforceAuthDetails.getString("CLIENT_ID"),
                                    "client_secret", salesforceAuthDetails.getString("CLIENT_SECRET"), "redirect_uri", salesforceAuthDetails.getString("REDIRECT_URI"),
                                    "grant_type", "authorization_code"};

                            // The token request always goes to the default login host, even when a
                            // custom domain was used to authorize. The response's access_token and
                            // its id, the identity URL, feed the user check below.
                            JSONObject tokenObject = IDMDirectoryUtils.executePost("https://login.salesforce.com", "/services/oauth2/token", queryParams).getContentAsJSONObject();
                            accessToken = tokenObject.getString("access_token");
                            userURL = tokenObject.getString("id");
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, e.getMessage(), e);
                        }
                    } else {
                        // Without a code, three known Salesforce error values map to status-code
                        // display texts, and any other value is passed on as the error string
                        // unchanged.
                        if (error.equals("OAUTH_APP_BLOCKED")) {
                            errorString = com.calvodex.ads.fw.common.response.BaseStatusCode.getBaseStatusCode(1100250).getDisplayText();
                        } else if (error.equals("access_denied")) {
                            errorString = com.calvodex.ads.fw.common.response.BaseStatusCode.getBaseStatusCode(1100030).getDisplayText();
                        } else if (error.equals("OAUTH_APP_ACCESS_DENIED")) {
                            errorString = com.calvodex.ads.fw.common.response.BaseStatusCode.getBaseStatusCode(1100230).getDisplayText();
                        } else {
                            errorString = error;
                        }
                    }
                }
                // An empty or blank error string counts as success.
                boolean status = errorString == null || errorString.trim().length() == 0;
                response.put("IS_AUTHENTICATED", status);
                boolean isUserAccMatched = false;
                IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
                JSONObject providerDetails = IDMAuthenticationHandler.getAuthenticationProviderForTagName(TAG_NAME);
                if (status) {
                    JSONObject extraParams = new JSONObject().put("userURL", userURL);
                    // Directory authenticators compare the stored Salesforce user ID, while others
                    // compare the login name with the identity's username.
                    if (providerDetails.getBoolean("IS_DIRECTORY_AUTHENTICATOR")) {
                        isUserAccMatched = verifyAuthenticatedDirectoryUser(authTokenAttrs.getLong("DIRECTORY_ID"), authTokenAttrs.getString("USERNAME"), accessToken, extraParams);
                    } else {
                        isUserAccMatched = verifyAuthenticatedUser(authTokenAttrs.getString("USERNAME"), accessToken, extraParams);
                    }
                    response.put("VALID_USER", isUserAccMatched);

                    // On a match the response is flagged for redirection and the authentication
                    // adapter fills in the rest for the loginName and authenticator ID.
                    if (isUserAccMatched) {
                        response.put("hasRedirection", true);
                        response.put("hasResponseRedirection", true);
                        JSONObject userDetails = new JSONObject();
                        userDetails.put("loginName", authTokenAttrs.getString("USERNAME"));

                        JSONObject authenticatorDetails = IDMAuthenticationHandler.getAuthenticatorDetails(authTokenAttrs.getLong("DIRECTORY_ID"), "Salesforce");
                        userDetails.put("authenticatorID", authenticatorDetails.getLong("UNIQUE_ID"));

                        idmAuthenticationAdapter.generateResponse(userDetails, response);

                        // The stored relay state is added only when the adapter produced a SAML
                        // form redirection.
                        if (authTokenAttrs.has("RELAY_STATE") && response.has("hasSamlFormRedirection")) {
                            response.put("RELAY_STATE", authTokenAttrs.getString("RELAY_STATE"));
                        }

                    } else {
                        // A mismatch turns a successful grant into a failure with this message
                        // key, which the audit entry below records.
                        status = false;
                        errorString = "idmf.login.exception.user_not_match";
                    }
                }
                // Audit properties are built for success and failure alike, using the stored
                // username and the final error string.
                JSONObject authenticatorDetails = IDMAuthenticationHandler.getAuthenticatorDetails(authTokenAttrs.getLong("DIRECTORY_ID"), getTagName());
                JSONObject auditProps = IDMAuthenticationUtil.getLoginAuditProps(authenticatorDetails.getLong("UNIQUE_ID"), status, authTokenAttrs.getString("USERNAME"), "idmf.login.remark.oauth_grant", errorString);
                response.put("LOGIN_AUDIT_PROPS", auditProps);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }

    @Override
    public boolean verifyAuthenticatedDirectoryUser(Long directoryId, String username, String accessToken, JSONObject extraParams) {
        boolean result = false;
        try {
            // Only undeleted detail rows for the username are considered, and the first one
            // supplies the expected USER_ID.
            Criteria criteria = new Criteria(Column.getColumn("APFDiscSalesforceUserDetails", "USERNAME"), username, 0, false).and(new Criteria(Column.getColumn("APFDiscSalesforceUserDetails", "IS_DELETED"), false, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("APFDiscSalesforceUserDetails", criteria);
            String userID = null;
            if (dataObject.containsTable("APFDiscSalesforceUserDetails")) {
                Row r = dataObject.getFirstRow("APFDiscSalesforceUserDetails");
                userID = String.valueOf(r.get("USER_ID"));
            }

            // The identity URL from the token response is fetched with the access token, and its
            // user_id field is the value compared.
            JSONObject userDetails = IDMDirectoryUtils.executeGet(extraParams.getString("userURL"), accessToken, null).getContentAsJSONObject();
            String salesforceUserId = null;

            if (userDetails.has("user_id")) {
                salesforceUserId = userDetails.getString("user_id");
            }
            // True only when the stored ID and the returned user_id are equal strings; any
            // exception leaves the result false.
            result = userID.equals(salesforceUserId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public boolean verifyAuthenticatedUser(String username, String accessToken, JSONObject extraParams) {
        boolean result = false;
        try {
            // The identity's username must be non-blank and exactly equal, including case, to the
            // stored login name; otherwise, or on any exception, the result stays false.
            JSONObject userDetails = IDMDirectoryUtils.executeGet(extraParams.getString("userURL"), accessToken, null).getContentAsJSONObject();
            if (userDetails.has("username") && userDetails.getString("username").trim().length() > 0) {
                result = username.equals(userDetails.getString("username"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }
}
