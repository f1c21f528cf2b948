/*
 * Runs an OAuth authorization-code login against a Zendesk subdomain and checks that the account
 * that granted access matches the expected login name. requestAuthorization stores a new
 * IDMFDataStore row with its parameters (username, optional relay state, and for directory
 * authenticators the directory id and subdomain), then builds an authorize URL whose state is the
 * row id joined to the login name. handleAuthorization receives that state on callback, records
 * the code once, exchanges it at /oauth/tokens and calls one of the two verify methods, which
 * compare the user returned by /api/v2/users/me.json with the stored username. The client id,
 * secret and redirect URI come from getAuthenticationProperties, which here only throws, so a
 * subclass must supply them.
 */
package com.calvodex.idmf.fw.authentication.providers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationHandler;
import com.calvodex.idmf.fw.authentication.IDMAuthenticationUtil;
import com.calvodex.idmf.fw.authentication.IDMBaseAuthenticationImpl;
import com.calvodex.idmf.fw.authentication.adapter.IDMAuthenticationAdapter;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.directory.zendesk.IDMZendeskHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMBaseZendeskAuthenticationImpl extends IDMBaseAuthenticationImpl{

    private static Logger logger = Logger.getLogger(IDMBaseZendeskAuthenticationImpl.class.getName());

    public static final String TAG_NAME = "Zendesk";

    public static final String ZENDESK_USER_ENDPOINT = "/api/v2/users/me.json";

    @Override
    public String getTagName() throws Exception {
        return TAG_NAME;
    }

    /**
     * Finds the directory with the given id that has an active Zendesk user with this email, or,
     * when username is blank, any active-user row of the Zendesk directory type. Only DIRECTORY_ID
     * and DIRECTORY_NAME of the first directory row are returned; no match or any exception gives
     * null.
     */
    @Override
    public JSONObject getUserDirectories(long directoryId, String username) {
        try {
            ArrayList<String> tablesList = new ArrayList<>();
            tablesList.add("IDMFDirectories");
            tablesList.add("IDMFDirectoryTypes");
            tablesList.add("IDMFZendeskUsers");
            boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);
            Criteria zendeskCriteria;
            // A non-blank username narrows the match to that email; otherwise the directory type
            // tag is the only extra filter.
            if(username != null && username.trim().length() > 0){
                zendeskCriteria = new Criteria(Column.getColumn("IDMFZendeskUsers", "EMAIL"), username, 0, false);
            } else {
                zendeskCriteria = new Criteria(Column.getColumn("IDMFDirectoryTypes", "TAG_NAME"), TAG_NAME, 0);
            }
            // The active-user criteria is added in both branches, so a blank username still needs
            // at least one active user in the directory.
            zendeskCriteria = zendeskCriteria.and(IDMZendeskHandler.getActiveUsersCriteria(directoryId));
            SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,zendeskCriteria.and(new Criteria(Column.getColumn("IDMFDirectories", "DIRECTORY_ID"), directoryId, 0)));
            DataObject directoriesDO = CommonUtil.getPersistence().get(query);
            // An empty result has no IDMFDirectories table at all, which is how "no matching
            // directory" is detected.
            if (!directoriesDO.containsTable("IDMFDirectories")) {
                return null;
            }
            Row row = directoriesDO.getFirstRow("IDMFDirectories");
            JSONObject directoryRow = DBUtil.getRowAsJSON(row);
            JSONObject directory = new JSONObject();
            directory.put("DIRECTORY_ID", directoryRow.getLong("DIRECTORY_ID"));
            directory.put("DIRECTORY_NAME", directoryRow.getString("DIRECTORY_NAME"));
            return directory;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Creates the datastore row first, so that its UNIQUE_ID can link the later callback to this
     * request; any exception is logged and null is returned instead of a URL.
     */
    @Override
    public String requestAuthorization(JSONObject authenticatorDetails) {
        try {
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("IDMFDataStore");
            row.set("DATASTORE_TYPE", authenticatorDetails.getString("TAG_NAME"));
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);

            JSONObject salesforceAuthDetails = getAuthenticationProperties();
            // UNIQUE_ID is read from the same row object after add, and that value becomes the
            // datastore id inside the state parameter.
            salesforceAuthDetails.put("DATASTORE_ID", row.get("UNIQUE_ID"));
            salesforceAuthDetails.put("LOGINNAME", authenticatorDetails.getString("loginName"));
            // USERNAME saved here is the value handleAuthorization later compares against the
            // Zendesk account.
            JSONObject datastoreParams = new JSONObject().put("USERNAME", authenticatorDetails.getString("loginName"));

            if(authenticatorDetails.has("RELAY_STATE")) {
                datastoreParams.put("RELAY_STATE", authenticatorDetails.getString("RELAY_STATE"));
            }

            // Only directory authenticators record the directory and authenticator ids and the
            // subdomain used to build Zendesk URLs.
            if(authenticatorDetails.getBoolean("IS_DIRECTORY_AUTHENTICATOR")) {
                datastoreParams.put("DIRECTORY_ID", authenticatorDetails.getLong("DIRECTORY_ID"));
                datastoreParams.put("AUTHENTICATOR_DETAILS_ID", authenticatorDetails.getLong("UNIQUE_ID"));

                JSONObject directoryDetails = authenticatorDetails.getJSONObject("directoryDetails");
                // Keep only the sub-domain part if a full zendesk host was configured
                String subDomain = directoryDetails.getString("SUB_DOMAIN").trim().toLowerCase();
                // Example: " Acme.Zendesk.com" is trimmed and lowercased to "acme.zendesk.com",
                // then cut to "acme"; a plain "acme" passes unchanged.
                if(subDomain.contains(".zendesk.com")) {
                    subDomain = subDomain.substring(0, subDomain.indexOf(".zendesk.com"));
                }
                datastoreParams.put("SUB_DOMAIN", subDomain);
                salesforceAuthDetails.put("SUB_DOMAIN", subDomain);
            }

            // Parameters are stored under the datastore id so the callback can read them back as
            // IDMFDataStoreParams rows.
            IDMDirectoryHandler.updateDataStoreParams((Long) row.get("UNIQUE_ID"), datastoreParams);

            return getAuthorizationURL(salesforceAuthDetails);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception :: ",e);
        }
        return null;
    }

    public String getAuthorizationURL(JSONObject urlDetails) throws Exception {
        String id = urlDetails.getLong("DATASTORE_ID") + "-" + urlDetails.getString("LOGINNAME");
        String subDomain =  urlDetails.getString("SUB_DOMAIN");
        String loginUrl = "https://" + subDomain + ".zendesk.com";
        ArrayList<String> scope = new ArrayList<>();
        scope.add("read");
        return IDMDirectoryUtils.getAuthorizationUrl(loginUrl, "/oauth/authorizations/new", urlDetails.getString("CLIENT_ID"), URLEncoder.encode(id, "UTF-8"), scope, null, urlDetails.getString("REDIRECT_URI"));
    }

    /**
     * Always throws; requestAuthorization and handleAuthorization both call it, so a product
     * subclass must override it and return CLIENT_ID, CLIENT_SECRET and REDIRECT_URI.
     */
    @Override
    public JSONObject getAuthenticationProperties() throws Exception {
        throw new Exception("getAuthenticationPropeties method must be defined in product Impl Class");
    }

    /**
     * Fills the response with IS_AUTHENTICATED, VALID_USER, redirect flags from the adapter and
     * LOGIN_AUDIT_PROPS. If no datastore row matches the state, or an exception escapes, the
     * response returned is empty or only partly filled.
     */
    @Override
    public JSONObject handleAuthorization(JSONObject request) {
        JSONObject response = new JSONObject();
        String errorString = null;
        String accessToken = null;
        String loginUrl = null;

        try {
            String id = request.getString("state");
            String code = request.optString("code", null);
            String error = request.optString("error", null);

            // The state is the id built in getAuthorizationURL and is used as-is to load the
            // stored row and its parameters.
            DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(id);
            if(dataObject.containsTable("IDMFDataStore")) {
                Row r = dataObject.getFirstRow("IDMFDataStore");
                // The CODE column is a one-time guard: a second callback for the same state gets
                // code_already_used and skips the token exchange, though it is still audited
                // below.
                if(r.get("CODE") == null) {
                    r.set("CODE", code);
                    dataObject.updateRow(r);
                    CommonUtil.getPersistence().update(dataObject);
                } else {
                    errorString = "code_already_used";
                }
                // This local TAG_NAME shadows the constant and holds the stored datastore type,
                // used to look up the provider.
                String TAG_NAME = r.get("DATASTORE_TYPE").toString();
                JSONObject authTokenAttrs = new JSONObject();

                if(errorString == null) {
                    // Copies the parameters written by requestAuthorization (USERNAME, SUB_DOMAIN,
                    // DIRECTORY_ID, RELAY_STATE and others) into authTokenAttrs.
                    Iterator<Row> pit = dataObject.getRows("IDMFDataStoreParams");
                    while(pit.hasNext()) {
                        Row pr = pit.next();
                        authTokenAttrs.put((String) pr.get("PARAM_NAME"), pr.get("PARAM_VALUE"));
                    }
                    if(code!=null) {
                        // A failed exchange is only logged; accessToken stays null and is still
                        // passed to verification.
                        try {
                            JSONObject zendeskAuthDetails = getAuthenticationProperties();
                            loginUrl = "https://" + authTokenAttrs.getString("SUB_DOMAIN") + ".zendesk.com";
                            // Form fields for the authorization_code grant, given as alternating
                            // name and value entries.
                            String paramsArray[] = {"code",code,"client_id",zendeskAuthDetails.getString("CLIENT_ID"),"client_secret",zendeskAuthDetails.getString("CLIENT_SECRET"),"redirect_uri",zendeskAuthDetails.getString("REDIRECT_URI"),"grant_type","authorization_code"};

                            JSONObject tokenObject = IDMDirectoryUtils.executePost(loginUrl,"/oauth/tokens",paramsArray).getContentAsJSONObject();
                            accessToken=tokenObject.getString("access_token");
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, e.getMessage(), e);
                        }

                    } else {
                        // A user refusal ("access_denied") maps to a status-code display text; any
                        // other error string is kept as sent.
                        if(error.equals("access_denied")) {
                            errorString = BaseStatusCode.getBaseStatusCode(1100030).getDisplayText();
                        } else {
                            errorString = error;
                        }
                    }

                }

                // Success means no error text was set, or only a blank one.
                boolean status = errorString == null || errorString.trim().length() == 0;
                response.put("IS_AUTHENTICATED", status);
                boolean isUserAccMatched = false;
                JSONObject providerDetails = IDMAuthenticationHandler.getAuthenticationProviderForTagName(TAG_NAME);
                IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
                if(status) {
                    JSONObject extraParams = new JSONObject().put("SUB_DOMAIN", authTokenAttrs.getString("SUB_DOMAIN"));
                    // Directory authenticators compare Zendesk user ids against the stored
                    // IDMFZendeskUsers row; others compare the email from the token's user.
                    if(providerDetails.getBoolean("IS_DIRECTORY_AUTHENTICATOR")) {
                        isUserAccMatched = verifyAuthenticatedDirectoryUser(authTokenAttrs.getLong("DIRECTORY_ID"), authTokenAttrs.getString("USERNAME"), accessToken, extraParams);
                    } else {
                        isUserAccMatched = verifyAuthenticatedUser(authTokenAttrs.getString("USERNAME"), accessToken,extraParams);
                    }
                    response.put("VALID_USER", isUserAccMatched);
                    if (isUserAccMatched) {
                        response.put("hasRedirection", true);
                        response.put("hasResponseRedirection", true);

                        JSONObject userDetails = new JSONObject();
                        userDetails.put("loginName",authTokenAttrs.getString("USERNAME"));
                        // The authenticator id for this directory is passed to the adapter, which
                        // writes its login response into the same response object.
                        JSONObject authenticatorDetails = IDMAuthenticationHandler.getAuthenticatorDetails(authTokenAttrs.getLong("DIRECTORY_ID"),"Zendesk");
                        userDetails.put("authenticatorID", authenticatorDetails.getLong("UNIQUE_ID"));
                        idmAuthenticationAdapter.generateResponse(userDetails, response);

                        // Relay state is returned only when the adapter chose SAML form
                        // redirection.
                        if (authTokenAttrs.has("RELAY_STATE") && response.has("hasSamlFormRedirection")) {
                            response.put("RELAY_STATE",authTokenAttrs.getString("RELAY_STATE"));
                        }
                    } else {
                        // status is reset here so the audit entry below records a failure;
                        // IS_AUTHENTICATED was already written, and VALID_USER false reports the
                        // mismatch.
                        status=false;
                        errorString = "idmf.login.exception.user_not_match";
                    }
                }

                // An audit entry is built for every outcome that reaches here, including code
                // reuse, provider errors and user mismatch.
                JSONObject authenticatorDetails = IDMAuthenticationHandler.getAuthenticatorDetails(authTokenAttrs.getLong("DIRECTORY_ID"),getTagName());
                JSONObject auditProps = IDMAuthenticationUtil.getLoginAuditProps(authenticatorDetails.getLong("UNIQUE_ID"), status, authTokenAttrs.getString("USERNAME"), "idmf.login.remark.oauth_grant", errorString);
                response.put("LOGIN_AUDIT_PROPS", auditProps);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return response;
    }

    /**
     * Loads the stored Zendesk user for this directory and email, then asks Zendesk which user
     * owns the token; the result is true only when the stored USER_ID and the returned user.id
     * render to the same string. Any exception gives false.
     */
    @Override
    public boolean verifyAuthenticatedDirectoryUser(Long directoryId, String username, String accessToken, JSONObject extraParams) {
        boolean result = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("IDMFZendeskUsers", "DIRECTORY_ID"), directoryId, 0);
            DataObject dataObject =  CommonUtil.getPersistence().get("IDMFZendeskUsers",criteria.and(new Criteria(Column.getColumn("IDMFZendeskUsers", "EMAIL"), username, 0, false)));
            String userID = null;
            if(dataObject.containsTable("IDMFZendeskUsers")) {
                Row r = dataObject.getFirstRow("IDMFZendeskUsers");
                userID = String.valueOf(r.get("USER_ID"));
            }
            String loginUrl = "https://" + extraParams.getString("SUB_DOMAIN") + ".zendesk.com";
            JSONObject userDetails = IDMDirectoryUtils.executeGet(loginUrl + ZENDESK_USER_ENDPOINT, accessToken,null).getContentAsJSONObject();
            // The id is read as a long and turned into text so it compares with String.valueOf of
            // the stored USER_ID, e.g. 360001 and "360001" match.
            String zendeskUserId = String.valueOf(userDetails.getJSONObject("user").getLong("id"));
            result = userID.equals(zendeskUserId);
        } catch(Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Compares the top-level "email" of the token's user response with username using exact,
     * case-sensitive equality; a missing or blank email, or any exception, gives false.
     */
    @Override
    public boolean verifyAuthenticatedUser(String username, String accessToken, JSONObject extraParams) {
        boolean result = false;
        try {
            String loginUrl = "https://" + extraParams.getString("SUB_DOMAIN") + ".zendesk.com";
            JSONObject userDetails = IDMDirectoryUtils.executeGet(loginUrl + ZENDESK_USER_ENDPOINT, accessToken,null).getContentAsJSONObject();
            if(userDetails.has("email") && userDetails.getString("email").trim().length() > 0) {
                result = username.equals(userDetails.getString("email"));
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }
}
