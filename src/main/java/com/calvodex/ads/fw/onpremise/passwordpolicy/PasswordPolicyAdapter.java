package com.calvodex.ads.fw.onpremise.passwordpolicy;

import com.adventnet.ds.query.Criteria;

/**
 * Which password profile and policy apply to the product's technicians.
 */
public interface PasswordPolicyAdapter {

    Criteria getMickeyPwdProfileCriteria();

    Criteria getPwdPolicyCriteria();

    boolean skipExpiryNotifier();
}
