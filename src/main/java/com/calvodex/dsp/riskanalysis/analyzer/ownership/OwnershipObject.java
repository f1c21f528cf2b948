/*
 * Exposes an account name and an entity risk score for an ownership entry.
 */
package com.calvodex.dsp.riskanalysis.analyzer.ownership;

public interface OwnershipObject {

	public String getAccountName();
	public Integer getEntityRiskScore();
}
