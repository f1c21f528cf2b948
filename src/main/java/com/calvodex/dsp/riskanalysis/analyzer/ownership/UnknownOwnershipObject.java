/*
 * Represents an unresolved owner, with a fixed key string as its name and zero risk.
 */
package com.calvodex.dsp.riskanalysis.analyzer.ownership;

public class UnknownOwnershipObject implements OwnershipObject{

	@Override
	public String getAccountName() {
		return "dsp.risk_analysis.ownership_analysis.unknown_fileowner";
	}

	@Override
	public Integer getEntityRiskScore() {
		return 0;
	}
}
