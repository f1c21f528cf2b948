package com.calvodex.idmf.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for authentication providers. Every hook returns null or false here, so a subclass
 * overrides only what its provider supports. getTagName has no default and must be overridden.
 */
public class IDMBaseAuthenticationImpl implements IDMAuthentication {
    private static Logger logger = Logger.getLogger(IDMBaseAuthenticationImpl.class.getName());

    /**
     * constructDirectoryInfo looks up the provider by this tag, so a subclass that does not
     * override it logs an error there and adds no entries.
     */
    public String getTagName() throws Exception{
        throw new Exception("getTagName must be defined in the base authentication class of the authenticator");
    }

    /**
     * Adds the enabled authenticators of this provider, along with details, to the given array
     *
     * @param userAuthenticators (JSONArray) Authenticator details
     * @param userName           (String) UserName
     */
    public void constructDirectoryInfo(JSONArray userAuthenticators, String userName) {
        ADSResourceBundle rb = null;
        try {
            rb = I18N.getInstance().getBundle();
            JSONObject providerDetails = IDMAuthenticationHandler.getAuthenticationProviderForTagName(getTagName());
            Criteria criteria = new Criteria(new Column("IDMFAuthenticatorDetails", "AUTHENTICATOR_ID"), providerDetails.getLong("AUTHENTICATOR_ID"), QueryConstants.EQUAL);
            // Only enabled authenticator rows that belong to this provider's AUTHENTICATOR_ID are
            // read.
            DataObject dataObject = CommonUtil.getPersistence().get("IDMFAuthenticatorDetails", criteria.and(new Criteria(new Column("IDMFAuthenticatorDetails", "IS_ENABLED"), true, QueryConstants.EQUAL)));
            if (dataObject.containsTable("IDMFAuthenticatorDetails")) {
                Iterator<Row> itr = dataObject.getRows("IDMFAuthenticatorDetails");
                while (itr.hasNext()) {
                    Row r = itr.next();
                    JSONObject authenticatorDetails = DBUtil.getRowAsJSON(r);
                    // getUserDirectories returns null in this class, so a row is listed only when
                    // a subclass returns directory details for the user. A null result skips the
                    // row.
                    JSONObject directoryDetails = getUserDirectories(authenticatorDetails.getLong("DIRECTORY_ID"), userName);
                    if (directoryDetails != null) {
                        JSONObject loginDirectory = new JSONObject();
                        loginDirectory.put("IS_DIRECTORY_AUTHENTICATOR", true);
                        loginDirectory.putOpt("UNIQUE_ID", authenticatorDetails.getLong("UNIQUE_ID"));
                        loginDirectory.put("DIRECTORY_ID", authenticatorDetails.getLong("DIRECTORY_ID"));
                        // The provider's AUTHENTICATOR_DISPLAY_NAME is a resource key, which the
                        // current bundle turns into the shown text.
                        loginDirectory.put("AUTHENTICATOR_DISPLAY_NAME", rb.getString(providerDetails.getString("AUTHENTICATOR_DISPLAY_NAME")));
                        loginDirectory.put("TAG_NAME", providerDetails.getString("TAG_NAME"));
                        loginDirectory.put("DIRECTORY_NAME", directoryDetails.getString("DIRECTORY_NAME"));
                        loginDirectory.put("AUTHENTICATOR_NAME", authenticatorDetails.getString("AUTHENTICATOR_NAME"));
                        loginDirectory.put("LOGO_CLASS", providerDetails.getString("LOGO_CLASS"));
                        loginDirectory.put("GRANT_TYPE", providerDetails.getLong("GRANT_TYPE"));
                        // True only when the stored GRANT_TYPE object equals PASSWORD_GRANT under
                        // equals().
                        loginDirectory.put("IS_PASSWORDGRANT", providerDetails.get("GRANT_TYPE").equals(IDMAuthenticationHandler.GRANT_TYPE.PASSWORD_GRANT));
                        userAuthenticators.put(loginDirectory);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops the loop, but entries already added to userAuthenticators stay in
            // the array.
            logger.log(Level.SEVERE, " Exception while getting DirectoryInfo :: " + e.getMessage(), e);
        }
    }

    /**
     * Default null means the user has no directory under this provider.
     */
    public JSONObject getUserDirectories(long directoryId, String userName) {
        return null;
    }

    public JSONObject getDirectoryInfo(Long directoryId) {
        return IDMDirectoryHandler.getDirectoryParams(directoryId);
    }

    /**
     * Builds the authorization request for the authenticator
     *
     * @param authenticatorDetails   Authenticator details
     * @return request URL
     */
    public String requestAuthorization(JSONObject authenticatorDetails) {
        // Default null means this provider has no authorization URL.
        return null;
    }

    public JSONObject handleAuthorization(JSONObject request) {
        return null;
    }

    /**
     * This method will be used for Verifying the User
     *
     * @param directoryId (Long) Directory ID
     * @param username    (String) UserName
     * @param accessToken (String) Access token
     * @param extraParams (JSONOBject) Extra parameters
     * @return if success return true otherwise return false
     */
    public boolean verifyAuthenticatedDirectoryUser(Long directoryId, String username, String accessToken, JSONObject extraParams) {
        // Default false means no directory user is verified unless a subclass overrides this.
        return false;
    }

    /**
     * This method will be used for verifying the IDMF User
     *
     * @param username    (String) UserName
     * @param accessToken (String) Access token
     * @param extraParams (JSONObject) Extra parameters
     * @return if success return true otherwise return false
     */
    public boolean verifyAuthenticatedUser(String username, String accessToken, JSONObject extraParams) {
        // Default false means no user is verified unless a subclass overrides this.
        return false;
    }

    public JSONObject getAuthenticationProperties() throws Exception{
        return null;
    }

    /**
     * Default false rejects every login for a provider that does not override it.
     */
    public boolean authenticate(String loginName, String password, Long directoryId, String ipAddress, String userAgent) throws Exception {
        return false;
    }
}
