/*
 * Turns a policy's per-rule violation counts into a score from 0 to 100. Only rules whose count
 * falls inside their occurrence range are counted. These are sorted into European country ID,
 * secondary ID or credit card, and minor buckets. Four capped shares are then weighted 40, 20, 30
 * and 10, summed and capped at 100.
 */
package com.calvodex.dsp.riskanalysis.analyzer.policy;

import com.calvodex.dsp.riskanalysis.analyzer.RARuleAnalyzerUtil;
import com.calvodex.dsp.riskanalysis.server.dlp.Rule;
import com.calvodex.fap.common.server.dlp.Policy;
import com.calvodex.fap.common.server.dlp.PolicyBroker;

public class GDPRAnalyzer extends RAPolicyAnalyzer{

	private Policy policy=null;
	private static int countryIdCountLimit;
	GDPRAnalyzer()
	{
		// Recomputed on each construction and static, so all instances share the latest value;
		// with 40 country ID rules the limit is 2.
		countryIdCountLimit=RARuleAnalyzerUtil.countryIDNumbersCount()/20;
	}

	private static Integer piiViolationLimit					=	3;
	private Integer riskScore = 0;

	private static int primaryRuleCountRiskScoreParition					=	20;
	private static int primaryPiiCountRiskScoreParition						=	40;
	private static int secondaryPiiCountRiskScoreParition					=	30;
	private static int minorPiiCountRiskScoreParition						=	10;

	@Override
	public Integer getRiskScore(Policy policy,PolicyBroker policyBrokerObject) {
		int primaryPiiCount=0;
		int secondaryPiiCount=0;
		int minorPiiCount=0;
		int primaryRuleCount=0;
		riskScore=0;

		for(Rule rule:policy.getRules())
		{
			Integer size=policyBrokerObject.getViolatonCount(policy.getId(), rule.getId());
			// An upper bound of -1 means there is no upper limit.
			if(size!=null && size>=rule.getOccurencesFrom() && (rule.getOccurencesTo()==-1 || size<=rule.getOccurencesTo())) {
				Long ruleId=(Long)rule.getId();
				if(RARuleAnalyzerUtil.isEuropeanCountryIdNumber(ruleId))
				{
					// A country ID rule always counts toward primaryRuleCount, but its violations
					// add to primaryPiiCount only when there are more than three.
					if(size>piiViolationLimit)
					{
						primaryPiiCount=primaryPiiCount+size;
					}
					primaryRuleCount++;
				}
				else if(RARuleAnalyzerUtil.isEuropeanSecondaryIdNumber(ruleId))
				{
					secondaryPiiCount=secondaryPiiCount+size;
				}
				else if(RARuleAnalyzerUtil.isCreditCard(ruleId))
				{
					secondaryPiiCount=secondaryPiiCount+size;
				}
				else if(RARuleAnalyzerUtil.isNonEuropeanID(ruleId))
				{
					minorPiiCount=minorPiiCount+size;
				}
				else
				{
					minorPiiCount=minorPiiCount+size;
				}
			}
		}

		//calculating the overall risk score
		if(primaryRuleCount>=countryIdCountLimit) {
			primaryRuleCount=countryIdCountLimit;
		}
		// Needs countryIDNumbersCount() of at least 5, or the divisor is zero. With 40 rules, a
		// capped count of 2 gives 2*100/8 = 25, weighted 40 to 10 points.
		Integer primaryRuleCountRiskScore=primaryRuleCount*100/(RARuleAnalyzerUtil.countryIDNumbersCount()/5);
		riskScore=riskScore+(primaryRuleCountRiskScore*primaryPiiCountRiskScoreParition)/100;
		int primaryMax=25;
		if(primaryPiiCount>primaryMax)
		{
			primaryPiiCount=primaryMax;
		}
		// Each count is capped at 25 so its share runs from 0 to 100; 10 hits give 40, weighted 20
		// to 8 points.
		Integer primaryPiiRiskScore=primaryPiiCount*100/primaryMax;
		riskScore=riskScore+(primaryPiiRiskScore*primaryRuleCountRiskScoreParition)/100;

		int secondaryMax=25;
		if(secondaryPiiCount>secondaryMax)
		{
			secondaryPiiCount=secondaryMax;
		}
		Integer secondaryPiiRiskScore=secondaryPiiCount*100/secondaryMax;
		riskScore=riskScore+(secondaryPiiRiskScore*secondaryPiiCountRiskScoreParition)/100;

		int minorMax=25;
		if(minorPiiCount>minorMax)
		{
			minorPiiCount=minorMax;
		}
		Integer minorPiiRiskScore=minorPiiCount*100/minorMax;
		riskScore=riskScore+(minorPiiRiskScore*minorPiiCountRiskScoreParition)/100;
		if(riskScore>100)
		{
			riskScore=100;
		}
		return riskScore;
	}

}
