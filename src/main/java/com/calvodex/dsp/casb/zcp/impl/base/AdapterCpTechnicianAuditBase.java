/*
 * Abstract hook recording a technician audit log action for a servlet request, tagged by a nested
 * enum with values DSP, ADS and BOTH.
 */
package com.calvodex.dsp.casb.zcp.impl.base;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;

import javax.servlet.http.HttpServletRequest;

public abstract class AdapterCpTechnicianAuditBase {
	
	public abstract void updateTechnicianAuditing(TechnicianAuditLog action,
			HttpServletRequest request, TechnicianAuditTypes auditType);

	public enum TechnicianAuditTypes {
		DSP, ADS, BOTH;
	}
	
}
