/*
 * Supplies MSSP-specific answers to the product data hooks: extra REST parameters, whether any
 * product is integrated, license property options, new-license request fields and the SSO ticket
 * check. Each method either branches on CommonUtil.isMSSP() or hands the work to an MSSP utility
 * class.
 */
package com.calvodex.ads.fw.onpremise.mssp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.mssp.integration.MSSPIntegrationUtil;
import com.calvodex.ads.fw.onpremise.mssp.license.CommonLicenseUtils;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.net.URLEncoder;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSSPProductDataProvider extends ProductDataProvider {

    @Override
    public Properties getAdditionalRestAPIParams(Long productId,Long apiId) {
        if (!CommonUtil.isMSSP() && MSSPIntegrationUtil.isMSSP(productId)) {
            Properties params = new Properties();
            params.put("SEQUENCE_ID", URLEncoder.encode(ProductUniqueSeqGenerator.getCurrentSeqNumber()));
            return params;	
        }
        return null;
    }

    @Override
    public boolean isAnyProductIntegrated() {
        return (CommonUtil.isMSSP() || OnPremMSSPClientUtil.isMSSPIntegrated());
    }

    @Override
    public JSONArray addAdditionalLicensePropertyOptions() {
        return CommonLicenseUtils.getLicenseComponentAndPropertyDetails();
    }

    @Override
    /* Parent Product -> Getting primary, CC and secondary mail */
    public void generateNewLicenseRequestParams(JSONObject requestJSON, int clientID) throws Exception {
        // The lookups up to the license row all run before the first put, so an exception from any
        // of them propagates and leaves requestJSON unchanged.
        Wield licenseObj = Wield.getInstance();
        Properties licenseProperties = licenseObj.getModuleProperties("LicenseDetails");
        /* Getting client mail */
        String clientMail = OnPremMSSPClientUtil.getClientDetails((long) clientID).getString("EMAIL");
        /* Getting technician mail */
        OnPremUserImpl onPremUser = new OnPremUserImpl();
        String technicianMail = onPremUser.getUserMail(UserHandler.getUserId());
        /* Getting license type and category */
        Criteria criteria = new Criteria(new Column("FwMSSPLicenseGroupDetails", "PRODUCT_ID"), CommonUtil.getProductId(), 0);
        Row licenseDetails = DBUtil.getFirstRow("FwMSSPLicenseGroupDetails", criteria);
        /* Putting license details*/
        requestJSON.put("UserMail", licenseProperties.getProperty("PrimaryContact"));
        requestJSON.put("LicenseType", licenseDetails.get("LICENSE_TYPE"));
        requestJSON.put("LicenseCategory", licenseDetails.get("CATEGORY"));
        requestJSON.put("ToMail", clientMail);
        // When the logged-in user has no mail, the client mail is reused as CC, so ToMail and
        // CCMail are then the same.
        requestJSON.put("CCMail", technicianMail == null ? clientMail : technicianMail);
        requestJSON.put("SecondaryMail", licenseProperties.getProperty("SecondaryContact"));
        requestJSON.put("CompanyName", licenseObj.getCompanyName());
        requestJSON.put("UserName", licenseObj.getUserName());
        requestJSON.put("Country", licenseProperties.getProperty("country"));
    }

    @Override
    /* Parent Product -> Checking whether the incoming ticket belongs to a delegated and enabled technician. */
    public boolean isAuthorizedSSOTicket(Long userId,Long productId) {
        // On a non-MSSP install every ticket is accepted, and on MSSP the answer comes from
        // OnPremMSSPTechnicianUtil.isUserDelegatedAndEnabled for this user and productId.
        return CommonUtil.isMSSP() ? OnPremMSSPTechnicianUtil.isUserDelegatedAndEnabled(userId, productId) : true;
    }
}
