/*
 * Reads and updates IDM authentication settings kept in two tables: IDMFAuthenticators holds one
 * row per provider and IDMFAuthenticatorDetails holds one row per authenticator, for example a
 * directory, under a provider. The request-level methods verifyUsername,
 * getUserAuthenticators(JSONObject) and authenticateUser hand user checks to the
 * IDMAuthenticationAdapter from IDMAPIFactory. They return JSON:API style objects that hold either
 * "data" or "errors". Provider rows and detail rows each have their own enabled flag;
 * getAuthenticatorDetails(Long) combines the two, and authenticateUser goes on only when both are
 * true. addDirectoryToIDMA and removeDirectoryFromIDMA switch the provider flag as detail rows are
 * added and removed, and most methods log the exceptions they catch and fall back to a default
 * value instead of rethrowing.
 */
package com.calvodex.idmf.fw.authentication;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.authentication.adapter.IDMAuthenticationAdapter;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides the method for used for handling authentication related
 * actions via IDM.
 */

public class IDMAuthenticationHandler {
    private static Logger logger = Logger.getLogger(IDMAuthenticationHandler.class.getName());

    /**
     * Returns the saml configuration as JSONObject
     *
     * @return JSONObject
     */

    public static JSONObject getIDMSAMLConfiguration() {
        // Stays null when the table has no row or the read fails, so callers must handle null.
        // handleIDMAuthentication then ends in its own catch block without calling the adapter.
        JSONObject idmSamlAttrs = null;
        try {
            // No criteria is given, so the read is not filtered. Only the first row is turned into
            // JSON, which treats the table as holding a single configuration.
            DataObject dataObject = CommonUtil.getPersistence().get("IDMFSamlConfiguration", (Criteria) null);
            if (dataObject.containsTable("IDMFSamlConfiguration")) {
                Row r = dataObject.getFirstRow("IDMFSamlConfiguration");
                idmSamlAttrs = DBUtil.getRowAsJSON(r);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : ", e);
        }
        return idmSamlAttrs;
    }

    /**
     * Returns true or false based on idm authentication is configured or not
     *
     * @return boolean
     */

    public static boolean isIDMAConfigured() {
        // Falls back to false when the adapter cannot be obtained or its check throws, so an error
        // reads the same as "not configured".
        boolean isIDMAConfigured = false;
        try {
            IDMAuthenticationAdapter authenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
            isIDMAConfigured = authenticationAdapter.isIDMAConfigured(null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : ", e);
        }
        return isIDMAConfigured;
    }

    /**
     * updates the idm authentication configuration
     *
     * @param data        JSONObject
     * @param errorsArray JSONArray
     * @return JSONObject
     */

    public static JSONObject updateIDMAConfiguration(JSONObject data, JSONArray errorsArray) {
        try {
            // Expects data to hold an "attributes" object with a boolean IS_IDMA_CONFIGURED. The
            // requested value is replaced by the value
            // IDMAuthenticationUtil.handleIDMAuthentication returns, so the echoed object carries
            // that returned value.
            JSONObject attributes = data.getJSONObject("attributes");
            attributes.put("IS_IDMA_CONFIGURED", IDMAuthenticationUtil.handleIDMAuthentication(attributes.getBoolean("IS_IDMA_CONFIGURED")));
            data.put("attributes", attributes);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return data;
    }

    /**
     * fetches the IDM Authentication Provider details based on tagname.
     * Returns null unless the provider is a directory authenticator.
     *
     * @param tagName String
     * @return JSONObject
     */

    public static JSONObject getAuthenticationProviderForTagName(String tagName) {
        JSONObject provider = null;
        try {
            // Only the first row with this TAG_NAME is used, even if several rows match.
            DataObject providerTypesDO = CommonUtil.getPersistence().get("IDMFAuthenticators", new Criteria(Column.getColumn("IDMFAuthenticators", "TAG_NAME"), tagName, QueryConstants.EQUAL, false));
            if (!providerTypesDO.isEmpty() && providerTypesDO.containsTable("IDMFAuthenticators")) {
                Row row = providerTypesDO.getFirstRow("IDMFAuthenticators");
                // The cast unboxes IS_DIRECTORY_AUTHENTICATOR, so a null value throws and is
                // logged, and provider stays null. A provider that is not a directory provider
                // also gives null; addDirectoryToIDMA and removeDirectoryFromIDMA check for that
                // null before they touch any detail rows.
                if ((boolean) row.get("IS_DIRECTORY_AUTHENTICATOR")) {
                    provider = DBUtil.getRowAsJSON(row);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return provider;
    }

    /**
     * fetches the IDM Authentication Provider details based on provider id
     *
     * @param providerId long
     * @return JSONObject
     */

    public static JSONObject getAuthenticationProvider(long providerId) {
        JSONObject provider = null;
        try {
            // Unlike the tag-name lookup, this returns the provider whatever its directory flag
            // is. It gives null only when no row matches or the query fails.
            DataObject providerTypesDO = CommonUtil.getPersistence().get("IDMFAuthenticators", new Criteria(Column.getColumn("IDMFAuthenticators", "AUTHENTICATOR_ID"), providerId, QueryConstants.EQUAL));
            if (!providerTypesDO.isEmpty() && providerTypesDO.containsTable("IDMFAuthenticators")) {
                Row row = providerTypesDO.getFirstRow("IDMFAuthenticators");
                provider = DBUtil.getRowAsJSON(row);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return provider;
    }

    /**
     * Get the IDM Authentication provider details,
     * Returns the list of providers configured, sorted by priority
     *
     * @return JSONArray
     */

    public static JSONArray getAuthenticationProviders() {
        JSONArray authenticationProviders = new JSONArray();
        try {
            // Only the columns below are requested. PRIORITY orders the rows through the sort
            // column but is not among the selected columns.
            SelectQuery authenticationProviderQuery = new SelectQueryImpl(Table.getTable("IDMFAuthenticators"));
            authenticationProviderQuery.addSelectColumn(Column.getColumn("IDMFAuthenticators", "AUTHENTICATOR_ID"));
            authenticationProviderQuery.addSelectColumn(Column.getColumn("IDMFAuthenticators", "AUTHENTICATOR_DISPLAY_NAME"));
            authenticationProviderQuery.addSelectColumn(Column.getColumn("IDMFAuthenticators", "COMPONENT_PATH"));
            authenticationProviderQuery.addSelectColumn(Column.getColumn("IDMFAuthenticators", "IS_ENABLED"));
            authenticationProviderQuery.addSelectColumn(Column.getColumn("IDMFAuthenticators", "TAG_NAME"));
            authenticationProviderQuery.addSortColumn(new SortColumn(Column.getColumn("IDMFAuthenticators", "PRIORITY"), true));
            DataObject authenticationProviderDO = CommonUtil.getPersistence().get(authenticationProviderQuery);
            // With no provider rows the table is absent and the empty array is returned.
            if (authenticationProviderDO.containsTable("IDMFAuthenticators")) {
                // The resource type and the resource bundle are fetched once, before the loop, and
                // used for every row.
                String TYPE = IDMResources.ResourceType.IDM_AUTHENTICATOR.getResType();
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                Iterator<Row> authenticationProviderItr = authenticationProviderDO.getRows("IDMFAuthenticators");
                while (authenticationProviderItr.hasNext()) {
                    Row authenticationProviderRow = authenticationProviderItr.next();
                    JSONObject providerAttrs = DBUtil.getRowAsJSON(authenticationProviderRow);
                    // AUTHENTICATOR_DISPLAY_NAME is stored as a resource-bundle key and is
                    // replaced here by its localized text before the row is returned.
                    providerAttrs.put("AUTHENTICATOR_DISPLAY_NAME", rb.getString(providerAttrs.getString("AUTHENTICATOR_DISPLAY_NAME")));
                    JSONObject authenticationProvider = new JSONObject();
                    // Each provider becomes an API resource: id is AUTHENTICATOR_ID, type is the
                    // IDM_AUTHENTICATOR resource type, and attributes holds the converted row.
                    authenticationProvider.put("id", providerAttrs.get("AUTHENTICATOR_ID"));
                    authenticationProvider.put("type", TYPE);
                    authenticationProvider.put("attributes", providerAttrs);
                    authenticationProviders.put(authenticationProvider);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred getting authentication providers details :: " + e.getMessage(), e);
        }
        return authenticationProviders;
    }

    /**
     * Updates the enabled state of an authentication provider.
     *
     * @param data JSONObject - Authenticator attributes
     * @return JSONObject - Same attributes to API
     */
    public static JSONObject updateAuthenticationProvider(JSONObject data) {
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            // Only IS_ENABLED is applied; other attributes are ignored. data is returned as
            // received, also when id or IS_ENABLED is missing and the resulting exception is only
            // logged.
            updateAuthenticationProvider(data.getLong("id"), attributes.getBoolean("IS_ENABLED"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return data;
    }

    /**
     * Update Authentication provider entries.
     *
     * @param providerId long
     * @param status     boolean
     */

    public static void updateAuthenticationProvider(long providerId, boolean status) {
        try {
            // Reads the provider row by AUTHENTICATOR_ID. When no row matches, the table is absent
            // and nothing is written.
            DataObject authenticationProviderDo = CommonUtil.getPersistence()
                    .get("IDMFAuthenticators",
                            new Criteria(new Column("IDMFAuthenticators", "AUTHENTICATOR_ID"), providerId, QueryConstants.EQUAL));
            if (authenticationProviderDo.containsTable("IDMFAuthenticators")) {
                Row r = authenticationProviderDo.getFirstRow("IDMFAuthenticators");
                // The changed row is registered with the DataObject through updateRow before
                // update writes that DataObject back.
                r.set("IS_ENABLED", status);
                authenticationProviderDo.updateRow(r);
                CommonUtil.getPersistence().update(authenticationProviderDo);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Get the configured authenticator details which are configured under
     * the authentication providers.
     *
     * @return JSONArray
     */
    public static JSONArray getIDMAuthenticators() {
        // Resource type used for every entry; it differs from the provider-level type used in
        // getAuthenticationProviders.
        String TYPE = IDMResources.ResourceType.IDM_AUTHENTICATOR_DETAIL.getResType();
        JSONArray idmAuthenticators = new JSONArray();
        Connection connection = null;
        DataSet authenticatorsDataSet = null;
        try {
            // The inner join on AUTHENTICATOR_ID leaves out detail rows whose provider row is
            // missing. The result has one entry per joined detail row, with the provider's
            // TAG_NAME added.
            SelectQuery authenticatorsQuery = com.calvodex.ads.fw.common.db.DBUtil.getJoinQuery("IDMFAuthenticatorDetails", "IDMFAuthenticators", "AUTHENTICATOR_ID", "AUTHENTICATOR_ID", Join.INNER_JOIN, null);
            authenticatorsQuery.addSelectColumn(Column.getColumn("IDMFAuthenticatorDetails", "UNIQUE_ID"));
            authenticatorsQuery.addSelectColumn(Column.getColumn("IDMFAuthenticatorDetails", "IS_ENABLED"));
            authenticatorsQuery.addSelectColumn(Column.getColumn("IDMFAuthenticatorDetails", "AUTHENTICATOR_NAME"));
            authenticatorsQuery.addSelectColumn(Column.getColumn("IDMFAuthenticators", "TAG_NAME"));
            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            // Runs through the relational API on a connection it opens itself, not through the
            // persistence layer. That is why the DataSet and the connection are closed in the
            // finally block.
            connection = relationalAPI.getConnection();
            authenticatorsDataSet = relationalAPI.executeQuery(authenticatorsQuery, connection);
            while (authenticatorsDataSet.next()) {
                // Converts the current DataSet row. The resource id comes from the details table's
                // UNIQUE_ID, not from AUTHENTICATOR_ID, and that id is what updateIDMAuthenticator
                // expects.
                JSONObject authenticatorAttrs = JSONUtil.datasetToJson(authenticatorsDataSet);
                JSONObject authenticator = new JSONObject();
                authenticator.put("id", authenticatorAttrs.get("UNIQUE_ID"));
                authenticator.put("type", TYPE);
                authenticator.put("attributes", authenticatorAttrs);
                idmAuthenticators.put(authenticator);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred getting authenticators details :: " + e.getMessage(), e);
        } finally {
            // Closes the DataSet and the connection whether the query succeeded or threw; nulls
            // are passed for the other arguments.
            DBUtil.safeClose(null, authenticatorsDataSet, null, null, connection);
        }
        return idmAuthenticators;
    }

    /**
     * Update the authenticator which configured under the authentication providers
     *
     * @param data JSONObject
     * @return JSONObject
     */
    public static JSONObject updateIDMAuthenticator(JSONObject data) {
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            // Targets one detail row by UNIQUE_ID and changes only its own IS_ENABLED. The
            // provider's flag is left as it is, and getAuthenticatorDetails(Long) counts the
            // authenticator as enabled only when both flags are true.
            DataObject authenticatorDo = CommonUtil.getPersistence()
                    .get("IDMFAuthenticatorDetails",
                            new Criteria(new Column("IDMFAuthenticatorDetails", "UNIQUE_ID"), data.getLong("id"), QueryConstants.EQUAL));
            // When no detail row has this id, nothing is written and data is still returned.
            if (!authenticatorDo.isEmpty()) {
                Row r = authenticatorDo.getFirstRow("IDMFAuthenticatorDetails");
                r.set("IS_ENABLED", attributes.getBoolean("IS_ENABLED"));
                authenticatorDo.updateRow(r);
                CommonUtil.getPersistence().update(authenticatorDo);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return data;
    }

    /**
     * Passes the stored saml configuration to the authentication adapter
     * when idm authentication is configured.
     *
     * @param isAccountActive boolean
     */

    public static void handleIDMAuthentication(boolean isAccountActive) {
        try {
            // The configured check runs first, so the SAML row is read only when IDM
            // authentication is configured.
            if (IDMAuthenticationHandler.isIDMAConfigured()) {
                JSONObject authObj = IDMAuthenticationHandler.getIDMSAMLConfiguration();
                IDMAuthenticationAdapter authenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
                // LOGIN_URL_PATH, LOGOUT_URL_PATH, CERTIFICATE and ALGORITHM must all be present
                // in the stored SAML row. A missing key or a null configuration throws, is logged,
                // and the adapter is not called.
                authenticationAdapter.handleIDMAuthentication(isAccountActive, authObj.getString("LOGIN_URL_PATH"), authObj.getString("LOGOUT_URL_PATH"), authObj.getString("CERTIFICATE"), authObj.getString("ALGORITHM"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Returns the list of authenticator details for the given account login name.
     * If account login name is IDM enabled user then it will return the details
     * of the enabled non-primary directory providers for the given login name.
     * Otherwise it will return an empty list.
     *
     * @param loginName       String
     * @param isIDMAEnabledUser boolean
     * @return JSONArray
     */
    public static JSONArray getUserAuthenticators(String loginName, boolean isIDMAEnabledUser) {
        // Stays empty when isIDMAEnabledUser is false, when no provider matches, or when an error
        // occurs early. An exception partway through keeps the entries added before it.
        JSONArray userAuthenticators = new JSONArray();
        ADSResourceBundle rb = null;
        try {
            rb = I18N.getInstance().getBundle();
            if (isIDMAEnabledUser) {
                Criteria providersCrit;
                // Together with the two criteria that follow, this selects only enabled,
                // non-primary directory providers, so the primary authenticator is never offered
                // by this method.
                providersCrit = new Criteria(new Column("IDMFAuthenticators", "IS_PRIMARY_AUTHENTICATOR"), false, QueryConstants.EQUAL);
                providersCrit = providersCrit.and(new Criteria(Column.getColumn("IDMFAuthenticators", "IS_DIRECTORY_AUTHENTICATOR"), true, QueryConstants.EQUAL));
                DataObject authenticationProviderDO = CommonUtil.getPersistence().get("IDMFAuthenticators", providersCrit.and(new Criteria(new Column("IDMFAuthenticators", "IS_ENABLED"), true, QueryConstants.EQUAL)));
                if (authenticationProviderDO.containsTable("IDMFAuthenticators")) {
                    Iterator<Row> it = authenticationProviderDO.getRows("IDMFAuthenticators");
                    while (it.hasNext()) {
                        Row r = it.next();
                        JSONObject providerDetails = DBUtil.getRowAsJSON(r);
                        if ((boolean) r.get("IS_DIRECTORY_AUTHENTICATOR")) {
                            // Each provider names its IDMAuthentication implementation in
                            // IMPL_CLASS. A new instance is created by reflection for every row
                            // and is given the shared userAuthenticators array and the login name.
                            // A class that cannot be loaded or created stops the whole loop.
                            IDMAuthentication authenticationImpl = ((IDMAuthentication) Class.forName(providerDetails.getString("IMPL_CLASS")).newInstance());
                            authenticationImpl.constructDirectoryInfo(userAuthenticators, loginName);
                        } else {
                            JSONObject loginAuthenticator = new JSONObject();
                            loginAuthenticator.put("IS_DIRECTORY_AUTHENTICATOR", false);
                            loginAuthenticator.put("AUTHENTICATOR_DISPLAY_NAME", (rb != null ? rb.getString(providerDetails.getString("AUTHENTICATOR_DISPLAY_NAME")) : providerDetails.getString("AUTHENTICATOR_DISPLAY_NAME")));
                            loginAuthenticator.put("TAG_NAME", providerDetails.getString("TAG_NAME"));
                            loginAuthenticator.put("LOGO_CLASS", providerDetails.getString("LOGO_CLASS"));
                            loginAuthenticator.put("GRANT_TYPE", providerDetails.getLong("GRANT_TYPE"));
                            // The comparison is true only when the stored GRANT_TYPE is a Long
                            // equal to PASSWORD_GRANT.
                            loginAuthenticator.put("IS_PASSWORDGRANT", providerDetails.get("GRANT_TYPE").equals(GRANT_TYPE.PASSWORD_GRANT));
                            userAuthenticators.put(loginAuthenticator);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return userAuthenticators;
    }

    /**
     * Returns the authenticator details of the give authenticator id.
     * If id is less than 1 then it will return the primary authenticator details.
     * Otherwise it will return the details of the given id.
     *
     * @param authenticatorId Long
     * @return JSONObject
     */
    public static JSONObject getAuthenticatorDetails(Long authenticatorId) {
        try {
            ArrayList<String> tablesList = new ArrayList<>();
            tablesList.add("IDMFAuthenticators");
            tablesList.add("IDMFAuthenticatorDetails");
            // Both tables are joined as left joins, so a provider row with no detail rows can
            // still come back. That is why the details table is checked on its own below.
            boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);
            Criteria authenticatorCriteria;
            // authenticatorId is unboxed here, so null throws and the method returns an empty
            // object. Any id below 1, such as 0 or the -1 from getBaseAuthenticatorID, selects the
            // primary authenticator instead of one detail row.
            if (authenticatorId < 1) {
                authenticatorCriteria = new Criteria(Column.getColumn("IDMFAuthenticators", "IS_PRIMARY_AUTHENTICATOR"), true, QueryConstants.EQUAL);
            } else {
                authenticatorCriteria = new Criteria(Column.getColumn("IDMFAuthenticatorDetails", "UNIQUE_ID"), authenticatorId, QueryConstants.EQUAL);
            }
            // In both branches the provider must be a directory authenticator, otherwise the
            // result is empty.
            authenticatorCriteria = authenticatorCriteria.and(new Criteria(Column.getColumn("IDMFAuthenticators", "IS_DIRECTORY_AUTHENTICATOR"), true, QueryConstants.EQUAL));
            SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, authenticatorCriteria);
            DataObject authenticatorsDO = CommonUtil.getPersistence().get(query);
            if (!authenticatorsDO.isEmpty()) {
                // Only the first provider row and the first detail row are used. Under the primary
                // criteria, any further detail rows are ignored.
                Row authenticatorRow = authenticatorsDO.getFirstRow("IDMFAuthenticators");
                JSONObject authenticatorDetails = DBUtil.getRowAsJSON(authenticatorRow);
                if (authenticatorsDO.containsTable("IDMFAuthenticatorDetails")) {
                    Row authenticatorDetailsRow = authenticatorsDO.getFirstRow("IDMFAuthenticatorDetails");
                    // Detail columns are written into the same JSON object that already holds the
                    // provider columns.
                    DBUtil.getRowAsJSON(authenticatorDetailsRow, authenticatorDetails);
                    // Both tables have an IS_ENABLED column, so the combined flag is read from the
                    // two Row objects rather than from the merged JSON. For example, provider true
                    // and detail false gives false.
                    authenticatorDetails.put("IS_AUTHENTICATOR_ENABLED", (boolean) authenticatorRow.get("IS_ENABLED") && (boolean) authenticatorDetailsRow.get("IS_ENABLED"));
                }
                return authenticatorDetails;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        // An empty object, which has no IS_AUTHENTICATOR_ENABLED key, stands for no match or
        // failure. authenticateUser's getBoolean on it throws.
        return new JSONObject();
    }

    /**
     * Returns IDMFAuthenticatorDetails details of the given directory.
     *
     * @param directoryId long
     * @param tagName     String
     * @return JSONObject
     */
    public static JSONObject getAuthenticatorDetails(long directoryId, String tagName) {
        try {
            // providerAttrs is null unless tagName names a directory provider. In that case
            // getLong below throws and the method returns null, the same value as "no detail row".
            JSONObject providerAttrs = getAuthenticationProviderForTagName(tagName);
            // A directoryId of 0 is passed to the criteria as null instead of as the number 0.
            Criteria criteria = new Criteria(new Column("IDMFAuthenticatorDetails", "DIRECTORY_ID"), directoryId == 0 ? null : directoryId, QueryConstants.EQUAL);
            DataObject dataObject =
                    CommonUtil.getPersistence()
                            .get("IDMFAuthenticatorDetails",
                                    criteria.and(new Criteria(new Column("IDMFAuthenticatorDetails", "AUTHENTICATOR_ID"), providerAttrs.getLong("AUTHENTICATOR_ID"), QueryConstants.EQUAL)));
            // A null return is how addDirectoryToIDMA learns that no detail row exists for this
            // directory yet.
            if (!dataObject.containsTable("IDMFAuthenticatorDetails")) {
                return null;
            }
            Row r = dataObject.getFirstRow("IDMFAuthenticatorDetails");
            // Re-reads the row through getAuthenticatorDetails(Long) by its UNIQUE_ID, so callers
            // get the merged provider and detail fields plus IS_AUTHENTICATOR_ENABLED.
            return getAuthenticatorDetails((Long) r.get("UNIQUE_ID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the directory information of the given directory id and tagname.
     *
     * @param directoryId Long
     * @param tagName     String
     * @return JSONObject
     */
    public static JSONObject getDirectoryInfo(Long directoryId, String tagName) {
        // Starts as an empty object, which is returned when the provider is not a directory
        // provider, when its IMPL_CLASS cannot be created, or when the implementation call throws.
        JSONObject directoryDetails = new JSONObject();
        try {
            JSONObject providerDetails = getAuthenticationProviderForTagName(tagName);
            IDMAuthentication authenticationImpl = ((IDMAuthentication) Class.forName(providerDetails.getString("IMPL_CLASS")).newInstance());
            // A new IDMAuthentication instance is created for each call and supplies the directory
            // data for the given id.
            directoryDetails = authenticationImpl.getDirectoryInfo(directoryId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return directoryDetails;
    }

    /**
     * Verify that the given account name is IDM Authentication enabled user or not
     *
     * @param request JSONObject - Login name
     * @return JSONObject - {"data": { "attributes": {"isIDMAEnabled": boolean, "hasRedirection": boolean, "LOGIN_REDIRECT_URL": string}}}
     */
    public static JSONObject verifyUsername(JSONObject request) {
        // Runs before the try block. A missing loginName becomes an empty string, and surrounding
        // spaces are trimmed.
        String loginName = request.optString("loginName", "").trim();
        JSONObject resp = new JSONObject();
        JSONArray errorsArray = new JSONArray();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject attributes = new JSONObject();
            // A blank name produces the localized "enter email" error, and the adapter is never
            // called.
            if (loginName.trim().length() == 0) {
                errorsArray.put(JSONAPIUtil.getErrorObject(rb.getString("idmf.login.tooltip.enter_email")));
            } else {
                IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
                try {
                    // Both checks always run. A user gets isIDMAEnabled only when verifyUser and
                    // isAccountConfiguredForIDMAuthn are both true; every other user gets
                    // hasRedirection with the base login redirect URL.
                    boolean isVerifiedUser = idmAuthenticationAdapter.verifyUser(loginName);
                    boolean isAccountConfiguredForIDMAuthn = idmAuthenticationAdapter.isAccountConfiguredForIDMAuthn(loginName);
                    if (isVerifiedUser && isAccountConfiguredForIDMAuthn) {
                        attributes.put("isIDMAEnabled", true);
                    } else {
                        String loginRedirectUrl = idmAuthenticationAdapter.getBaseLoginRedirectUrl(loginName);
                        attributes.put("hasRedirection", true)
                                .put("LOGIN_REDIRECT_URL", loginRedirectUrl);
                    }
                } catch (Exception e) {
                    // Any adapter exception is audited as a failed login with no authenticator id.
                    // Its message is then used as a resource-bundle key for the error shown to the
                    // user.
                    IDMAuthenticationUtil.auditLoginActivity(null, false, loginName, idmAuthenticationAdapter.getHttpRequest(), rb.getString("idmf.login.exception.unlicensed_or_disabled_or_unverified"), rb.getString("idmf.login.exception.userlogin_not_allowed"));
                    errorsArray.put(JSONAPIUtil.getErrorObject(rb.getString(e.getMessage())));
                }
            }
            // The response holds either errors or data, never both. A failure outside the inner
            // try returns an empty object.
            if (errorsArray.length() > 0) {
                resp.put("errors", errorsArray);
            } else {
                JSONObject data = new JSONObject()
                        .put("attributes", attributes);
                resp.put("data", data);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Returns the list of configured authenticator and directory details object for
     * the given login name
     *
     * @param request JSONObject - Login name
     * @return JSONObject - {"data": [{"attributes": object}]}
     */
    public static JSONObject getUserAuthenticators(JSONObject request) {
        JSONObject resp = new JSONObject();
        JSONArray errorsArray = new JSONArray();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            String loginName = request.getString("loginName").trim();
            IDMAuthenticationAdapter authenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
            // handlePersistence receives the login name before any other adapter check, as it also
            // does in authenticateUser.
            authenticationAdapter.handlePersistence(loginName);
            JSONArray userAuthenticators;
            boolean isAccountConfiguredForIDMAuthn = authenticationAdapter.isAccountConfiguredForIDMAuthn(loginName);
            // When the account is not configured for IDM authentication this list is empty, which
            // leads to the no-authenticator error below.
            userAuthenticators = IDMAuthenticationHandler.getUserAuthenticators(loginName, isAccountConfiguredForIDMAuthn);
            JSONArray data = new JSONArray();
            // Each authenticator entry is wrapped as the "attributes" of its own data item.
            for (int i = 0; i < userAuthenticators.length(); i++) {
                JSONObject authenticator = new JSONObject();
                authenticator.put("attributes", userAuthenticators.getJSONObject(i));
                data.put(authenticator);
            }
            if (userAuthenticators.length() > 0) {
                resp.put("data", data);
            } else {
                // An empty list produces an error for the user plus a failed-login audit entry
                // with no authenticator id.
                errorsArray.put(JSONAPIUtil.getErrorObject(rb.getString("idmf.login.exception.no_authenticator_enabled.contact_admin")));
                resp.put("errors", errorsArray);
                IDMAuthenticationAdapter idmAuthenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
                IDMAuthenticationUtil.auditLoginActivity(null, false, loginName, idmAuthenticationAdapter.getHttpRequest(), rb.getString("idmf.login.exception.no_authenticator_enabled"), null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Authenticates the user with the given authenticator.
     * For password grant the password is validated and a response is generated on success;
     * otherwise the authorization url of the authenticator is returned.
     *
     * @param request JSONObject -  Login name, Password, authenticatorID, relayState
     * @return JSONObject - {"data": { "attributes": {"IS_AUTHENTICATED": boolean, "hasRedirection": boolean, "AUTHORIZATION_URL": string}}}
     */
    public static JSONObject authenticateUser(JSONObject request) {
        JSONObject resp = new JSONObject();
        JSONArray errorsArray = new JSONArray();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            // loginName and authenticatorID are required. authenticatorID is parsed from
            // toString(), so a number or a numeric string both work: "42" becomes 42, and a value
            // below 1 selects the primary authenticator.
            String loginName = request.getString("loginName").trim();
            long authenticatorId = Long.parseLong(request.get("authenticatorID").toString());
            // The NO_RELAY_STATE marker maps to null. Any other value is read with getString, so
            // the relayState key must be present for the request to go on.
            String relayState = request.optString("relayState").equals("NO_RELAY_STATE") ? null : request.getString("relayState").trim();
            IDMAuthenticationAdapter authenticationAdapter = IDMAPIFactory.getIDMAuthenticationAdapter().getInstance();
            authenticationAdapter.handlePersistence(loginName);
            // Returns the merged provider and detail fields. An empty result has no
            // IS_AUTHENTICATOR_ENABLED, so getBoolean at the next check throws and the response
            // stays empty.
            JSONObject authenticator = getAuthenticatorDetails(authenticatorId);
            // loginName is added so that requestAuthorization receives it along with the
            // authenticator fields.
            authenticator.put("loginName", loginName);
            JSONObject attributes = new JSONObject();
            if (authenticator.getBoolean("IS_AUTHENTICATOR_ENABLED")) {
                // True only when the stored GRANT_TYPE is a Long equal to PASSWORD_GRANT; every
                // other value takes the authorization-redirect branch.
                boolean IS_PASSWORDGRANT = authenticator.get("GRANT_TYPE").equals(GRANT_TYPE.PASSWORD_GRANT);
                if (IS_PASSWORDGRANT) {
                    String password = request.getString("password");
                    boolean IS_AUTHENTICATED = false;
                    try {
                        // passwordAuthenticate receives the detail row's id and the provider
                        // TAG_NAME. If it throws, its message becomes an error and
                        // IS_AUTHENTICATED stays false, so the invalid-credentials error below is
                        // added too, giving two errors.
                        IS_AUTHENTICATED = IDMAuthenticationUtil.passwordAuthenticate(loginName, password, authenticatorId, authenticator.getString("TAG_NAME"), null, null);
                    } catch (Exception e) {
                        errorsArray.put(JSONAPIUtil.getErrorObject(e.getMessage()));
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                    attributes.put("IS_AUTHENTICATED", IS_AUTHENTICATED);
                    if (IS_AUTHENTICATED) {
                        // A success is audited with the authenticator id. The redirection flags
                        // are then set before generateResponse receives the original request and
                        // the attributes object.
                        IDMAuthenticationUtil.auditLoginActivity(authenticatorId, true, loginName, authenticationAdapter.getHttpRequest(), null, "User attempted to login using username and password");
                        attributes.put("hasRedirection", true);
                        attributes.put("hasResponseRedirection", true);
                        authenticationAdapter.generateResponse(request, attributes);
                    } else {
                        IDMAuthenticationUtil.auditLoginActivity(authenticatorId, false, loginName, authenticationAdapter.getHttpRequest(), rb.getString("idmf.login.exception.invalid_username_password"), "User attempted to login using username and password");
                        errorsArray.put(JSONAPIUtil.getErrorObject(rb.getString("idmf.login.exception.invalid_username_password")));
                    }
                } else {
                    if (authenticator.getBoolean("IS_DIRECTORY_AUTHENTICATOR")) {
                        // Directory authenticators get their directory data attached under
                        // directoryDetails, using the DIRECTORY_ID from the merged detail row,
                        // before the authorization request is built.
                        JSONObject directoryDetails = IDMAuthenticationHandler.getDirectoryInfo(authenticator.getLong("DIRECTORY_ID"), authenticator.getString("TAG_NAME"));
                        authenticator.put("directoryDetails", directoryDetails);
                    }
                    // An empty relay state is dropped rather than forwarded.
                    if (relayState != null && relayState.length() > 0) {
                        authenticator.put("RELAY_STATE", relayState);
                    }
                    // requestAuthorization receives the whole authenticator object, and the URL it
                    // returns is sent back under AUTHORIZATION_URL for the client to follow.
                    String authorizationUrl = IDMAuthenticationUtil.requestAuthorization(authenticator);
                    attributes.put("hasRedirection", true);
                    attributes.put("hasAuthRedirection", true);
                    attributes.put("AUTHORIZATION_URL", authorizationUrl);
                }
            } else {
                // A provider or detail row that is disabled stops the login with this error, and
                // no grant handling runs.
                errorsArray.put(JSONAPIUtil.getErrorObject(rb.getString("idmf.login.exception.authenticator_not_enabled")));
            }
            if (errorsArray.length() > 0) {
                resp.put("errors", errorsArray);
            } else {
                JSONObject data = new JSONObject()
                        .put("attributes", attributes);
                resp.put("data", data);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Add the directory to IDM Manager using the directory ID,
     * Directory Name and authentication provider tag name.
     *
     * @param directoryId   long
     * @param directoryName String
     * @param tagName       String
     */
    public static void addDirectoryToIDMA(long directoryId, String directoryName, String tagName) {
        try {
            // Nothing happens unless tagName names a directory provider.
            JSONObject providerAttrs = getAuthenticationProviderForTagName(tagName);
            if (providerAttrs != null) {
                // A non-null result means a detail row already exists for this directory and
                // provider, so only its name is updated in the else branch.
                JSONObject authenticatorDetails = getAuthenticatorDetails(directoryId, tagName);
                if (authenticatorDetails == null) {
                    // Counts only the enabled detail rows of this provider. With none, the
                    // provider is switched on before the new row is added, so the first directory
                    // turns the provider on.
                    Criteria authCrit = new Criteria(new Column("IDMFAuthenticatorDetails", "AUTHENTICATOR_ID"), providerAttrs.getLong("AUTHENTICATOR_ID"), QueryConstants.EQUAL);
                    authCrit = authCrit.and(new Criteria(new Column("IDMFAuthenticatorDetails", "IS_ENABLED"), true, QueryConstants.EQUAL));
                    DataObject dataObject =
                            CommonUtil.getPersistence()
                                    .get("IDMFAuthenticatorDetails",
                                            authCrit);
                    if (!dataObject.containsTable("IDMFAuthenticatorDetails")) {
                        updateAuthenticationProvider(providerAttrs.getLong("AUTHENTICATOR_ID"), true);
                    }
                    DataObject authenticatorDO = new WritableDataObject();
                    // The new detail row sets only these four columns. IS_DIRECTORY copies the
                    // provider's flag, which is true here because providerAttrs came from the
                    // directory-only lookup.
                    Row r = new Row("IDMFAuthenticatorDetails");
                    r.set("AUTHENTICATOR_ID", providerAttrs.getLong("AUTHENTICATOR_ID"));
                    r.set("DIRECTORY_ID", directoryId);
                    r.set("IS_DIRECTORY", providerAttrs.getBoolean("IS_DIRECTORY_AUTHENTICATOR"));
                    r.set("AUTHENTICATOR_NAME", directoryName);
                    authenticatorDO.addRow(r);
                    CommonUtil.getPersistence().add(authenticatorDO);
                } else {
                    // The row is read again by UNIQUE_ID because authenticatorDetails is a JSON
                    // copy, not a Row that can be updated.
                    DataObject authenticatorDO =
                            CommonUtil.getPersistence()
                                    .get("IDMFAuthenticatorDetails",
                                            new Criteria(new Column("IDMFAuthenticatorDetails", "UNIQUE_ID"), authenticatorDetails.getLong("UNIQUE_ID"), QueryConstants.EQUAL));
                    if (authenticatorDO.containsTable("IDMFAuthenticatorDetails")) {
                        Row r = authenticatorDO.getFirstRow("IDMFAuthenticatorDetails");
                        r.set("AUTHENTICATOR_NAME", directoryName);
                        authenticatorDO.updateRow(r);
                        CommonUtil.getPersistence().update(authenticatorDO);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Removes the given directory id from IDM Manager
     *
     * @param directoryId long
     * @param tagName     String
     */
    public static void removeDirectoryFromIDMA(long directoryId, String tagName) {
        try {
            JSONObject providerAttrs = getAuthenticationProviderForTagName(tagName);
            if (providerAttrs != null) {
                // Only the first detail row that matches both this directory and this provider is
                // deleted.
                Criteria criteria = new Criteria(new Column("IDMFAuthenticatorDetails", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL);
                DataObject dataObject =
                        CommonUtil.getPersistence()
                                .get("IDMFAuthenticatorDetails",
                                        criteria.and(new Criteria(new Column("IDMFAuthenticatorDetails", "AUTHENTICATOR_ID"), providerAttrs.getLong("AUTHENTICATOR_ID"), QueryConstants.EQUAL)));
                if (dataObject.containsTable("IDMFAuthenticatorDetails")) {
                    Row r = dataObject.getFirstRow("IDMFAuthenticatorDetails");
                    CommonUtil.getPersistence().delete(r);
                }
                // Runs after the delete. The provider is disabled only when it has no detail rows
                // left at all, counting every remaining row whatever its IS_ENABLED.
                DataObject providerDO =
                        CommonUtil.getPersistence()
                                .get("IDMFAuthenticatorDetails",
                                        new Criteria(new Column("IDMFAuthenticatorDetails", "AUTHENTICATOR_ID"), providerAttrs.getLong("AUTHENTICATOR_ID"), QueryConstants.EQUAL));
                if (!providerDO.containsTable("IDMFAuthenticatorDetails")) {
                    updateAuthenticationProvider(providerAttrs.getLong("AUTHENTICATOR_ID"), false);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Get the unique id of the primary authenticator, or -1 if there is none.
     *
     * @return Long
     */
    public static Long getBaseAuthenticatorID() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("IDMFAuthenticators"));
            query.addSelectColumn(Column.getColumn("IDMFAuthenticators", "AUTHENTICATOR_ID"));
            query.addSelectColumn(Column.getColumn("IDMFAuthenticatorDetails", "UNIQUE_ID"));
            // The inner join combined with the primary filter means a primary provider without a
            // detail row gives -1. When there are several detail rows, the first one is used.
            query.addJoin(new Join("IDMFAuthenticators", "IDMFAuthenticatorDetails", new String[]{"AUTHENTICATOR_ID"}, new String[]{"AUTHENTICATOR_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("IDMFAuthenticators", "IS_PRIMARY_AUTHENTICATOR"), true, QueryConstants.EQUAL));
            DataObject baseAuthenticatorDO = CommonUtil.getPersistence().get(query);
            if (baseAuthenticatorDO.containsTable("IDMFAuthenticatorDetails")) {
                Row baseAuthenticatorRow = baseAuthenticatorDO.getFirstRow("IDMFAuthenticatorDetails");
                return (Long) baseAuthenticatorRow.get("UNIQUE_ID");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception :: " + e.getMessage(), e);
        }
        // -1 is below 1, so passing it to getAuthenticatorDetails(Long) takes the
        // primary-authenticator branch.
        return -1L;
    }

    /**
     * Grant type values of an authenticator,
     * such as password grant and authorization code grant.
     */
    public static class GRANT_TYPE {
        /**
         * Stored GRANT_TYPE values are compared with these constants through equals, so a match
         * needs both the same value and the Long type.
         */
        public static final Long AUTHORIZATION_CODE_GRANT = 3000L;
        public static final Long PASSWORD_GRANT = 3001L;
    }
}
