/*
 * Chooses the scoring strategy for a policy: policy id 1 gets GDPRAnalyzer, any other id gets
 * GenericPolicyAnalyzer, and each call builds a new analyzer.
 */
package com.calvodex.dsp.riskanalysis.analyzer.policy;

import com.calvodex.fap.common.server.dlp.Policy;
import com.calvodex.fap.common.server.dlp.PolicyBroker;

public abstract class RAPolicyAnalyzer {

	public abstract  Integer getRiskScore(Policy policy,PolicyBroker policyBrokerObject);

	public static RAPolicyAnalyzer getInstance(Policy policy)
	{
		//corresponds to GDPR policy
		if(policy.getId().equals(1L))
		{
			GDPRAnalyzer instance=new GDPRAnalyzer();
			return instance;
		}
		else
		{
			GenericPolicyAnalyzer instance=new GenericPolicyAnalyzer();
			return instance;
		}
	}

}
