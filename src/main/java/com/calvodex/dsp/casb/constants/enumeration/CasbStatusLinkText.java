/*
 * Three link labels, each holding an i18n key. text() fetches the I18N instance and translates the
 * key on every call, and CasbAdsStatusCodes.linkText() uses it for its labels.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

public enum CasbStatusLinkText {
        UPGRADE("dsp.webgateway.server.config.listserver.upgrade_link"),
        MORE_INFO("dsp.webgateway.server.config.listserver.more_info_link"),
        TROUBLESHOOT("dsp.webgateway.server.config.listserver.troubleshoot_link");


    String link_text;

    CasbStatusLinkText(String link_text){
        this.link_text = link_text;
    }

    public String text(){
        AdapterI18NBase rb = I18NUtils.getInstance();
        return rb.getString(this.link_text);
    }
}
