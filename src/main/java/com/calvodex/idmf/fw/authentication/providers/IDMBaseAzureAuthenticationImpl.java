/*
 * Implements an Azure Active Directory OAuth authorization-code login. requestAuthorization saves
 * a new IDMFDataStore row with the login name, an optional relay state and directory ids as
 * params, then builds a Microsoft login URL whose state is "<datastoreId>-<loginName>".
 * handleAuthorization takes the callback, finds that data store by state and records the code so
 * it is used only once. It then exchanges the code for a Graph access token and checks the Graph
 * /me user against either the discovered directory user's object id or the login name, writing the
 * result and login audit properties into the returned JSON. Subclasses must supply CLIENT_ID,
 * CLIENT_SECRET and REDIRECT_URI through getAuthenticationProperties, because the base version
 * throws.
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
import com.calvodex.ads.fw.common.response.BaseStatusCode;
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

/**
 * Base authentication provider for Azure Active Directory OAuth login.
 */
public class IDMBaseAzureAuthenticationImpl extends IDMBaseAuthenticationImpl
{
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(IDMBaseAzureAuthenticationImpl.class.getName());
    /**
     * Returned by getTagName and used in handleAuthorization to look up this provider's
     * authenticator details for a directory.
     */
    public static final String TAG_NAME = "AzureActiveDirectory";
    /**
     * Relative path appended to the login host in getAuthorizationURL to start the
     * authorization-code grant.
     */
    public static final String AZURE_OAUTH_GRANT_URL =  "common/oauth2/authorize";
    /**
     * Relative path on the same login host where handleAuthorization posts the code to get an
     * access token.
     */
    public static final String AZURE_OAUTH_TOKEN_URL =  "common/oauth2/token";
    /**
     * Graph endpoint queried with the access token to read the id and userPrincipalName of the
     * signed-in user.
     */
    public static final String AZURE_USER_ENDPOINT_URL =  "https://graph.microsoft.com/v1.0/me/";

    @Override
    public String getTagName() throws Exception
    {
        return TAG_NAME;
    }

    /**
     * Returns a JSON object with only DIRECTORY_ID and DIRECTORY_NAME when the named directory
     * matches the app config of the discovered AAD user for this login name, otherwise null.
     */
    @Override
    public JSONObject getUserDirectories(long directoryId, String loginName)
    {
        try
        {
            // Proxy addresses are stored as a JSON array of "SMTP:<address>" entries
            String smtp = "[\"SMTP:"+loginName+"\"]";
            ArrayList<String> tablesList = new ArrayList<String>();
            tablesList.add("IDMFDirectories");
            tablesList.add("IDMFDirectoryTypes");
            // QueryConstructor needs one join flag per table, so every table in the list is
            // left-joined.
            boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);

            Criteria azureUserCriteria = new Criteria(Column.getColumn("APFDiscAADUserDetails","USER_PRINCIPAL_NAME"),loginName,0,false).or(new Criteria(Column.getColumn("APFDiscAADUserDetails","PROXY_ADDRESSES"),smtp,0,false));

            // Joins each discovered user to its app config on APP_CONFIG_ID so the config name can
            // be compared with the directory name below.
            SelectQuery apfDirectoryQuery = DBUtil.getJoinQuery("APFDiscAADUserDetails","APFAppConfig","APP_CONFIG_ID","APP_CONFIG_ID", 2,azureUserCriteria);

            apfDirectoryQuery.addSelectColumn(Column.getColumn("APFDiscAADUserDetails","UNIQUE_ID"));
            apfDirectoryQuery.addSelectColumn(Column.getColumn("APFAppConfig","APP_CONFIG_ID"));
            apfDirectoryQuery.addSelectColumn(Column.getColumn("APFAppConfig","APP_CONFIG_NAME"));

            DataObject apfDirectoryDetailsObject = CommonUtil.getPersistence().get(apfDirectoryQuery);

            SelectQuery directoryQuery = QueryConstructor.get(tablesList, isLeftJoins, new Criteria(Column.getColumn("IDMFDirectories", "DIRECTORY_ID"),directoryId,0));

            DataObject directoriesDO = CommonUtil.getPersistence().get(directoryQuery);

            // Both lookups must yield rows; if the directory or the user's app config is absent,
            // no directory is returned.
            if(directoriesDO == null || directoriesDO.isEmpty() || !directoriesDO.containsTable("IDMFDirectories")  || apfDirectoryDetailsObject==null || apfDirectoryDetailsObject.isEmpty() || !apfDirectoryDetailsObject.containsTable("APFAppConfig")){
                return null;
            }

            JSONObject directory = null;

            // Only the first row of each result is compared, so when several users match only one
            // app config is checked.
            Row idmfDirectoryRow = directoriesDO.getFirstRow("IDMFDirectories");
            Row apfDirectoryRow = apfDirectoryDetailsObject.getFirstRow("APFAppConfig");

            // Objects.equals keeps a null directory or config name from throwing; two null names
            // count as a match.
            if(Objects.equals(idmfDirectoryRow.get("DIRECTORY_NAME"), apfDirectoryRow.get("APP_CONFIG_NAME")))
            {
                directory = new JSONObject();
                JSONObject directoryRow = com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(idmfDirectoryRow);
                directory.put("DIRECTORY_ID", directoryRow.getLong("DIRECTORY_ID"));
                directory.put("DIRECTORY_NAME", directoryRow.getString("DIRECTORY_NAME"));
            }
            return directory;
        }
        catch (Exception e)
        {
            // Any query or JSON failure is logged and the method falls through to return null.
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return null;
    }

    /**
     * Starts a login: records a data store entry, saves the values the callback will need, and
     * returns the URL the user is sent to.
     */
    @Override
    public String requestAuthorization(JSONObject authenticatorDetails)
    {
        try
        {
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("IDMFDataStore");
            row.set("DATASTORE_TYPE", authenticatorDetails.getString("TAG_NAME"));
            dataObject.addRow(row);
            // The row must be persisted first, because its generated UNIQUE_ID is read right after
            // and becomes the data store id in the state and in the params.
            CommonUtil.getPersistence().add(dataObject);

            // In this base class this call throws, which the catch turns into a null URL;
            // subclasses supply the client settings.
            JSONObject azureAuthDetails = getAuthenticationProperties();

            azureAuthDetails.put("DATASTORE_ID", row.get("UNIQUE_ID"));
            azureAuthDetails.put("LOGINNAME", authenticatorDetails.getString("loginName"));

            // USERNAME, RELAY_STATE and DIRECTORY_ID saved here are read back by
            // handleAuthorization from IDMFDataStoreParams.
            JSONObject datastoreParams = new JSONObject().put("USERNAME",authenticatorDetails.getString("loginName"));

            if(authenticatorDetails.has("RELAY_STATE"))
            {
                datastoreParams.put("RELAY_STATE", authenticatorDetails.getString("RELAY_STATE"));
            }

            // getBoolean throws if IS_DIRECTORY_AUTHENTICATOR is missing, so callers must always
            // supply it.
            if(authenticatorDetails.getBoolean("IS_DIRECTORY_AUTHENTICATOR"))
            {
                datastoreParams.put("DIRECTORY_ID",authenticatorDetails.getLong("DIRECTORY_ID"));
                datastoreParams.put("AUTHENTICATOR_DETAILS_ID",authenticatorDetails.getLong("UNIQUE_ID"));
                authenticatorDetails.optJSONObject("directoryDetails");
            }
            IDMDirectoryHandler.updateDataStoreParams((Long) row.get("UNIQUE_ID"),datastoreParams);
            return getAuthorizationURL(azureAuthDetails);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception :: ",e);
        }
        return null;
    }

    /**
     * Gets authorization url.
     *
     * @param urlDetails the url details
     * @return the authorization url
     * @throws Exception the exception
     */
    public String getAuthorizationURL(JSONObject urlDetails) throws Exception
    {
        String id =  urlDetails.getLong("DATASTORE_ID")+"-"+urlDetails.getString("LOGINNAME");
        String loginUrl = "https://login.microsoftonline.com/";
        try
        {
            return IDMDirectoryUtils.getAuthorizationUrl(loginUrl, AZURE_OAUTH_GRANT_URL, urlDetails.getString("CLIENT_ID"), URLEncoder.encode(id,"UTF-8"), null, null, urlDetails.getString("REDIRECT_URI"));
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return null;
    }

    @Override
    public JSONObject getAuthenticationProperties() throws Exception {
        // Forces product subclasses to override; no client id, secret or redirect URI exists at
        // this level.
        throw new Exception("getAuthenticationPropeties method must be defined in product Impl Class");
    }

    @Override
    public JSONObject handleAuthorization(JSONObject request)
    {
        JSONObject response = new JSONObject();
        String errorString = null;
        String accessToken= null;
        try
        {
            String id = request.getString("state");
            String code = request.optString("code", null);
            String error = request.optString("error", null);

            DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(id);

            if(dataObject.containsTable("IDMFDataStore"))
            {
                Row r = dataObject.getFirstRow("IDMFDataStore");

                // The first callback for a data store stores the code; any later callback finds
                // CODE set, gets code_already_used and skips the token exchange.
                if(r.get("CODE")==null)
                {
                    r.set("CODE",code);
                    dataObject.updateRow(r);
                    CommonUtil.getPersistence().update(dataObject);
                }
                else
                {
                    errorString = "code_already_used";
                }

                String TAG_NAME = r.get("DATASTORE_TYPE").toString();

                JSONObject authTokenAttrs = new JSONObject();
                if(errorString==null)
                {
                    // Copies every stored param into authTokenAttrs, so the values saved in
                    // requestAuthorization become available by name.
                    Iterator<Row> pit = dataObject.getRows("IDMFDataStoreParams");
                    while ( pit.hasNext() )
                    {
                        Row pr = pit.next();
                        authTokenAttrs.put((String)pr.get("PARAM_NAME"),pr.get("PARAM_VALUE"));
                    }

                    if(code!=null)
                    {
                        try
                        {
                        	// A failure here is only logged: accessToken stays null while no error
                        	// is set, so the verify step below decides the outcome.
                        	JSONObject azureAuthDetails = getAuthenticationProperties();

                            // Form fields are given as alternating name and value; resource asks
                            // for a token valid for Microsoft Graph.
                            String[] paramsArray = {
                                "code",
                                code,
                                "client_id",
                                azureAuthDetails.getString("CLIENT_ID"),
                                "client_secret",
                                azureAuthDetails.getString("CLIENT_SECRET"),
                                "redirect_uri",
                                azureAuthDetails.getString("REDIRECT_URI"),
                                "grant_type",
                                "authorization_code",
                                "resource",
                                "https://graph.microsoft.com"
                            };

                            JSONObject tokenResponse = IDMDirectoryUtils.executePost("https://login.microsoftonline.com/", AZURE_OAUTH_TOKEN_URL,paramsArray).getContentAsJSONObject();
                            accessToken = tokenResponse.getString("access_token");
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE,e.getMessage(),e);
                        }

                    }
                    else if(error.equals("access_denied"))
                    {
                        errorString = BaseStatusCode.getBaseStatusCode(1100030).getDisplayText();
                    }else{
                        errorString = error;
                    }

                }

                // Authentication counts as successful when no error was recorded or the error is
                // blank.
                boolean status = errorString==null || errorString.trim().length() == 0;
                response.put("IS_AUTHENTICATED", status);

                boolean isUserAccMatched = false;
                IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.<IDMAuthenticationAdapter>getIDMAuthenticationAdapter().getInstance();

                // The provider found by the stored DATASTORE_TYPE decides whether the directory or
                // the plain user check runs.
                JSONObject providerDetails  = IDMAuthenticationHandler.getAuthenticationProviderForTagName(TAG_NAME);

                if(status)
                {
                    if(providerDetails.getBoolean("IS_DIRECTORY_AUTHENTICATOR"))
                    {
                        // The stored DIRECTORY_ID is passed as the first argument of the directory
                        // check.
                        isUserAccMatched = verifyAuthenticatedDirectoryUser(authTokenAttrs.getLong("DIRECTORY_ID"),authTokenAttrs.getString("USERNAME"),accessToken,null);
                    }
                    else
                    {
                        isUserAccMatched = verifyAuthenticatedUser(authTokenAttrs.getString("USERNAME"),accessToken,null);
                    }

                    response.put("VALID_USER", isUserAccMatched);

                    if(isUserAccMatched)
                    {
                        response.put("hasRedirection", true);
                        response.put("hasResponseRedirection", true);

                        JSONObject userDetails = new JSONObject();
                        userDetails.put("loginName", authTokenAttrs.getString("USERNAME"));

                        JSONObject authenticatorDetails = IDMAuthenticationHandler.getAuthenticatorDetails(authTokenAttrs.getLong("DIRECTORY_ID"), IDMBaseAzureAuthenticationImpl.TAG_NAME);

                        userDetails.put("authenticatorID", authenticatorDetails.getLong("UNIQUE_ID"));

                        idmAuthenticationAdapter.generateResponse(userDetails,response);

                        // The relay state is forwarded only when the adapter's response asks for a
                        // SAML form redirect.
                        if(authTokenAttrs.has("RELAY_STATE") && response.has("hasSamlFormRedirection"))
                        {
                            response.put("RELAY_STATE",authTokenAttrs.getString("RELAY_STATE"));
                        }
                    }
                    else{
                        // A token that does not belong to the expected user turns the attempt into
                        // a failure for the audit entry.
                        status = false;
                        errorString = "idmf.login.exception.user_not_match";
                    }
                }

                // Audit properties are built for success and failure alike, using the
                // authenticator found for the stored directory and this provider's tag.
                JSONObject authenticatorDetails = IDMAuthenticationHandler.getAuthenticatorDetails(authTokenAttrs.getLong("DIRECTORY_ID"), getTagName());

                JSONObject auditProps = IDMAuthenticationUtil.getLoginAuditProps(authenticatorDetails.getLong("UNIQUE_ID"),status,authTokenAttrs.getString("USERNAME"),"idmf.login.remark.oauth_grant",errorString);

                response.put("LOGIN_AUDIT_PROPS",auditProps);
            }
        }
        catch (Exception e)
        {
            // On any exception the response is returned with only the fields set before it.
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return response;
    }

    /**
     * Verify authenticated directory user boolean.
     *
     * @param appConfigId the app config id
     * @param username the username
     * @param accessToken the access token
     * @param extraParams the extra params
     * @return the boolean
     */
    @Override
    public boolean verifyAuthenticatedDirectoryUser(Long appConfigId, String username, String accessToken, JSONObject extraParams)
    {
        boolean result = false;
        try
        {
			String smtp = "[\"SMTP:"+username+"\"]";
            // The criteria chain to (principal name matches AND IS_DELETED is false) OR proxy
            // address matches, in that order of application.
            Criteria userCriteria = new Criteria(Column.getColumn("APFDiscAADUserDetails","USER_PRINCIPAL_NAME"),username,0,false).and(new Criteria(Column.getColumn("APFDiscAADUserDetails","IS_DELETED"),false,0)).or(new Criteria(Column.getColumn("APFDiscAADUserDetails","PROXY_ADDRESSES"),smtp,0,false));

            DataObject dataObject = CommonUtil.getPersistence().get("APFDiscAADUserDetails",userCriteria);
            String userID = null;
            if(dataObject.containsTable("APFDiscAADUserDetails"))
            {
                Row r = dataObject.getFirstRow("APFDiscAADUserDetails");

                // With no matching row userID stays null, so the equals call below throws and the
                // catch leaves the result false.
                userID    = String.valueOf(r.get("OBJECT_ID"));
            }

            JSONObject userDetails = IDMDirectoryUtils.executeGet(AZURE_USER_ENDPOINT_URL, accessToken, null).getContentAsJSONObject();
            String azureUserId = null;
            // A missing or blank id leaves azureUserId null, which never equals a stored object
            // id.
            if(userDetails.has("id") && userDetails.optString("id").trim().length() > 0)
            {
                azureUserId = userDetails.getString("id");
            }

            result = userID.equals(azureUserId);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return result;
    }

    /**
     * True only when the Graph userPrincipalName exactly matches the username, case included; a
     * missing or blank name, or a failed request, gives false.
     */
    @Override
    public boolean verifyAuthenticatedUser(String username, String accessToken, JSONObject extraParams)
    {
        boolean result = false;
        try
        {
            JSONObject userDetails = IDMDirectoryUtils.executeGet(AZURE_USER_ENDPOINT_URL, accessToken, null).getContentAsJSONObject();
            if(userDetails.has("userPrincipalName") && userDetails.getString("userPrincipalName").trim().length() > 0)
            {
                result = username.equals(userDetails.getString("userPrincipalName"));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return result;
    }
}
