/*
 * Two certificate kinds, each holding an i18n key; certType() fetches the I18N instance and
 * returns the translated text on each call.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

public enum CKCertType {
     DEFAULT("dsp.webgateway.ck.default_cert"),
     USER("dsp.webgateway.ck.user_cert");

    String certType;

    CKCertType(String certType) {
        this.certType = certType;
    }

    public String certType(){
        AdapterI18NBase rb = I18NUtils.getInstance();
        return rb.getString(certType);
    }
}
