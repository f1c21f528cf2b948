package com.calvodex.ela.server.settings.admin.general;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.onpremise.passwordpolicy.PasswordPolicyAdapter;

/**
 * Supplies fixed name-based lookups for the password profile and policy.
 */
public class PasswordPolicyImpl implements PasswordPolicyAdapter {
    
    /**
     * Criteria selecting the AaaPasswordProfile used for the current account.
     */
    public Criteria getMickeyPwdProfileCriteria() {
        return new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", QueryConstants.EQUAL); 
    }
    
    /**
     * Criteria selecting the ADSPasswordPolicyConfiguration used for the current account.
     */
    public Criteria getPwdPolicyCriteria() {
        return new Criteria(Column.getColumn("ADSPasswordPolicyConfiguration", "PASSWORD_POLICY_NAME"), "ELA_PASSWORD_POLICY", QueryConstants.EQUAL); 
    }
    
    /**
     * Returns true if the logged in user is a RADIUS user or does not belong to the ADS authentication domain.
     */
    public boolean skipExpiryNotifier(){
        
    	// Expiry notices are skipped for the "RadiusAuthenticator" rule and for any domain other
    	// than ADS_AUTHENTICATION. Both comparisons ignore case.
    	if(AuthUtil.getUserCredential().getAuthRuleName().equalsIgnoreCase("RadiusAuthenticator")|| !AuthUtil.getUserCredential().getDomainName().equalsIgnoreCase(ADSAuthenticator.ADS_AUTHENTICATION)){
           return true;   
        }else{
            return false;
        }
    }
}
