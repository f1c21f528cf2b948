/*
 * Resolves the organisation time zone from the CasbSystemParams TIME_ZONE entry and falls back to
 * the JVM default zone when that entry is missing or unreadable; it also caches a value per
 * thread. The cache is an InheritableThreadLocal, so threads started after a value is set inherit
 * it. Callers set it before use and clear it afterwards, since getFromThreadLocal throws when
 * nothing is set. The stored parameter is only ever inserted, never replaced.
 */
package com.calvodex.dsp.casb.component.time;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.casb.constants.enumeration.CasbSystemParams;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbOrgTimeZone {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private static final InheritableThreadLocal<String>TIME_ZONE = new InheritableThreadLocal<String>();

    public static void setInThreadLocal() {
        TIME_ZONE.set(get());
    }

    public static void setInThreadLocal(String tz) {
        LOGGER.log(Level.INFO, "Casb - CasbOrgTimeZone - setInThreadLocal - {0}", tz);
        TIME_ZONE.set(tz);
    }

    /**
     * Throws NullPointerException rather than returning null, so a missing setInThreadLocal call
     * shows up at the read.
     */
    public static String getFromThreadLocal() throws Exception {
        String tz = TIME_ZONE.get();
        if (tz == null) {
            throw new NullPointerException("CasbOrgTimeZone - getFromThreadLocal");
        }
        return tz;
    }

    public static void clearFromThreadLocal() {
        LOGGER.log(Level.INFO, "Casb - CasbOrgTimeZone - clearFromThreadLocal");
        // remove() drops only this thread's value; child threads that already inherited a copy
        // keep theirs.
        TIME_ZONE.remove();
    }

    public static String get () {
        String timezone;
        try {
            timezone = (String) CasbCommonUtils.getSysParams(CasbSystemParams.TIME_ZONE, false);
            if (timezone == null) {
                // Both the missing case and the exception case fall back to the server zone, so
                // get() returns a zone ID either way.
                timezone = CasbServerTimeZone.get();
                LOGGER.log(Level.INFO, "Casb - CasbOrgTimeZone - get - null - return default - {0}", timezone);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            timezone = CasbServerTimeZone.get();
            LOGGER.log(Level.INFO, "Casb - CasbOrgTimeZone - get - ex - return default - {0}", timezone);
        }
        return timezone;
    }

    public static void set (String tzNew) {
        try {
            String timezone = (String) CasbCommonUtils.getSysParams(CasbSystemParams.TIME_ZONE, false);
            // Inserts only when no value exists; an existing value, even a different one, is kept
            // and the new one is ignored apart from a log line.
            if (timezone == null) {
                Row sysParam = new Row("CasbSystemParams");
                sysParam.set("PARAM_NAME", CasbSystemParams.TIME_ZONE);
                sysParam.set("PARAM_VALUE", tzNew);
                DataObject dataObject = new WritableDataObject();
                dataObject.addRow(sysParam);
                DBUtils.getPersistence().add(dataObject);
                LOGGER.log(Level.INFO, "Casb - CasbOrgTimeZone - set - {0}", tzNew);
            } else {
                if (timezone.equals(tzNew)) {
                    LOGGER.log(Level.INFO, "Casb - CasbOrgTimeZone - set - already same value set - {0} - {1}", new Object[] {timezone, tzNew});
                } else {
                    LOGGER.log(Level.INFO, "Casb - CasbOrgTimeZone - set - already set - {0} - skipping - {1}", new Object[] {timezone, tzNew});
                }
            }
        } catch (Exception e) {
            // Errors, including a failed insert, are logged and not rethrown.
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }
}
