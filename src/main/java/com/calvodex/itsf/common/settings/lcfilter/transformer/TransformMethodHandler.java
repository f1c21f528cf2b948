/*
 * Turns a row's stored user ID into a display name for a log collection filter. Predefined filters
 * get a localized label instead of an owner name. A missing user ID or a failed lookup yields the
 * mask "****".
 */
package com.calvodex.itsf.common.settings.lcfilter.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.lcfilter.util.LogFilterUtils;

import java.util.Map;
import java.util.logging.Logger;

public class TransformMethodHandler 
{
    private static final Logger LOGGER = Logger.getLogger(TransformMethodHandler.class.getName());

    public String getUserName(Object val, Map<Column, Object> row, Map<Object, Object> arguments) {
        // The "defaultargs" entry must hold at least two columns: the user ID column first and the
        // filter ID column second.
        Column[] defaultArgs = (Column[]) arguments.get("defaultargs");

        Long dbUserId = (Long)row.get(defaultArgs[0]);
        Long filterId = (Long)row.get(defaultArgs[1]);
        String userName;
        try {
            // The predefined check runs before the null user check, so a predefined filter gets
            // the label even when it has no user ID.
            if(LogFilterUtils.isPredefinedFilter(filterId)) {
                ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
                return resourceBundle.getString("itsf.logcollectionfilter.predfined");
            }
            if(dbUserId == null) {
                return "****";
            }
            userName = ImplProvider.getFilterImpl().getUserName(dbUserId);
        } catch (Exception e) {
            userName = "****";
            LOGGER.info("Exception in finding user name "+e);
        }
        return userName;
    }
    
    
}
