package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks a user name and password given to an API call against the product's accounts, and
 * whether the account is an administrator (holds the Administrator role). A product may name a
 * subclass as PRODUCT_AUTHENTICATION_CLASS.
 */
public class ADSProductAuthenticator {

    public static final String ADMIN_ROLE = "Administrator";

    /** Whether the password is that of the product account of this name. */
    public boolean isValidProductUser(String loginName, String password) throws Exception {
        return isValidUser(loginName, password, CommonUtil.getApplicationDomainName(), false);
    }

    /** Whether the account exists, is usable and (unless skipped) has this password. */
    public boolean isValidUser(String loginName, String password, String domainName, boolean skipPasswordCheck) throws Exception {
        DataObject accountDO = AuthDBUtil.getAccountDO(loginName, null, domainName);
        ADSAuthenticatorUtil.isValidAccount(accountDO);
        if (skipPasswordCheck) {
            return true;
        }
        Row passwordRow = accountDO.getFirstRow("AaaPassword");
        return password != null && AuthUtil.getEncryptedPassword(password, (String) passwordRow.get("SALT"), (String) passwordRow.get("ALGORITHM"))
                .equals(passwordRow.get("PASSWORD"));
    }

    public Boolean isProductSuperAdmin(String loginName, String password) throws Exception {
        return isSuperAdmin(loginName, password, CommonUtil.getApplicationDomainName(), false);
    }

    /** Whether the signed-in user of the request is a product account with the Administrator role. */
    public Boolean isProductSuperAdmin(HttpServletRequest request) {
        Credential credential = AuthUtil.getUserCredential();
        if (credential == null || !CommonUtil.getApplicationDomainName().equalsIgnoreCase(credential.getDomainName())) {
            return false;
        }
        return credential.getRoles() != null && credential.getRoles().contains(ADMIN_ROLE);
    }

    public Boolean isSuperAdmin(String loginName, String password, String domainName, boolean skipPasswordCheck) throws Exception {
        if (!isValidUser(loginName, password, domainName, skipPasswordCheck)) {
            return false;
        }
        DataObject accountDO = AuthDBUtil.getAccountDO(loginName, null, domainName);
        if (accountDO.containsTable("AaaRole")) {
            for (Iterator<?> rows = accountDO.getRows("AaaRole"); rows.hasNext();) {
                if (ADMIN_ROLE.equals(((Row) rows.next()).get("NAME"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
