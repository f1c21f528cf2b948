/*
 * Returns the technician-audit adapter that ImplSwitcher picks for AdapterCpTechnicianAuditBase,
 * cast to that base type.
 */
package com.calvodex.dsp.casb.utils;

import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;

public class TechnicianAuditUtils {
    public static AdapterCpTechnicianAuditBase getInstance() {
        return (AdapterCpTechnicianAuditBase) ImplSwitcher.getInstance(AdapterCpTechnicianAuditBase.class);
    }
}
