/*
 * Supplies product-specific data to the shared ProductDataProvider framework. It provides admin
 * mail addresses and cold-start status from EAService, a one-entry list describing the built-in
 * admin account, and a fixed header-size setting for connection rows. Its access-restriction check
 * applies only while the default admin user is active. Most failures are swallowed and become null
 * or false, but isColdStart rethrows them as unchecked exceptions.
 */
package com.calvodex.ela.server.common.data.provider;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.EAService;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELAProductDataProvider extends ProductDataProvider {

    private static final Logger LOGGER = Logger.getLogger(ELAProductDataProvider.class.getName());

    /**
     * @return mail addresses of the product's admins, or null on failure
     */
    public String getAllAdminsMailAddress() {
        try {
            return EAService.getAdminAdress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return Default Account Details of the product as a JSONArray
     */
    public JSONArray getAllDefaultAccounts() {
        // The array is created before the admin entry is built, so a failure while building it
        // returns an empty array rather than null.
        JSONArray defaultAccounts = null;
        try {
            defaultAccounts = new JSONArray();
            JSONObject admin = new JSONObject();
            admin.put("USER_NAME", "admin");
            admin.put("SERVICE_NAME", "System");
            admin.put("DOMAIN_NAME", CommonUtil.getApplicationDomainName());
            admin.put("DEFAULT_PASSWORD", "admin");
            admin.put("IS_DEFAULT_ADMIN", true);
            admin.put("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED", true);
            // IS_ACTIVE reflects the default admin user's current state; the other fields are
            // constants or the application domain name.
            admin.put("IS_ACTIVE", TechnicianUtil.isUserActive(TechnicianUtil.getDefaultAdminuserId()));
            defaultAccounts.put(admin);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception occurred while trying to fetch default accounts", e);
        }
        return defaultAccounts;
    }

    public void updateConnectionRow(JSONObject conRow){
        // Overwrites any existing maxHttpHeaderSize entry, storing the value as a string.
        conRow.put("maxHttpHeaderSize", "655360");
    }

    @Override
    public boolean isAccessRestricted(String loginName, String domainName) {
        boolean isUserAccessRestricted = false;
        try {
            // The check short-circuits: if the default admin is inactive, the parent check is
            // skipped and the result is false. A DataAccessException also yields false.
            isUserAccessRestricted = TechnicianUtil.isUserActive(TechnicianUtil.getDefaultAdminuserId())
                    && super.isAccessRestricted(loginName, domainName);
        } catch (DataAccessException dataAccessException) {
            LOGGER.log(Level.INFO, "Exception Occurred in isAccessRestricted:", dataAccessException);
        }
        return isUserAccessRestricted;
    }
        /**
     * return cold start status from ea service
     */
    public boolean isColdStart()
    {
        try 
        {
        	// Only a status of 0 counts as a cold start, and any exception from the lookup
        	// surfaces as a RuntimeException.
        	if(EAService.getColdStartStauts() == 0) {return true;}
        	else {return false;}
        }
        catch (Exception e)
        {
        	throw new RuntimeException(e);
        }
    }
}
