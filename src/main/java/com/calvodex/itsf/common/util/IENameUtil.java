/*
 * Turns an event name into its localized display text. The name's string form is looked up in the
 * list that IENameFieldValueProvider returns for id 0, and the value found there serves as the key
 * into the I18N bundle. Any exception, a null name included, is logged and yields null.
 */
package com.calvodex.itsf.common.util;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.itsf.common.fields.IENameFieldValueProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IENameUtil {

    private static final Logger LOGGER = Logger.getLogger(IENameUtil.class.getName());

    public static String getDisplayName(Object ieName) {
        try {
            IENameFieldValueProvider fieldValueProvider = new IENameFieldValueProvider();
            JSONObject valueList = fieldValueProvider.getValueList(0L);
            if (valueList == null) return null;
            String value = valueList.optString(ieName.toString());
            if (value != null) {
                return I18N.getInstance().getBundle().getString(value);
            }
            return null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception in getDisplayName", e);
        }

        return null;
    }
}
