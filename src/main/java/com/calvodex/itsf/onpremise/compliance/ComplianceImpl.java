/*
 * For the one product whose ID is resolved from a fixed product name, adds that product's extra
 * compliance field details to the default details JSON; all other product IDs are left unchanged.
 */
package com.calvodex.itsf.onpremise.compliance;

import com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.itsf.common.util.ComplianceUtil;

import org.json.JSONObject;

public class ComplianceImpl extends OnPremComplianceImpl {
  
    @Override
    public void addAdditionalFieldDetails(long productID, JSONObject defaultDetails) {
        if(productID==CommonUtil.getProductId("CalvoDex EventLog Analyzer").longValue()){
            ComplianceUtil.addAdditionalFieldDetails(defaultDetails);
        }
    }
    
}
