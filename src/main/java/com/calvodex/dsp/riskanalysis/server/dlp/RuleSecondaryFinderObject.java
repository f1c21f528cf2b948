/*
 * Pairs a secondary finder with its confidence level and proximity size. A null or negative
 * confidence becomes 50 and a null or negative proximity becomes 300, so (-1, null) is stored as
 * (50, 300). RuleCheckObject sorts these objects by confidence.
 */
package com.calvodex.dsp.riskanalysis.server.dlp;

import com.calvodex.dsp.riskanalysis.pattern.SecondaryFinder;

public class RuleSecondaryFinderObject
{
	private SecondaryFinder secondaryFinder = null;
	private Integer confidenceLevel = null;
	private Integer proximitySize = null;

	RuleSecondaryFinderObject(SecondaryFinder secondaryFinder, Integer confidenceLevel, Integer proximitySize)
	{
		this.secondaryFinder = secondaryFinder;
		this.confidenceLevel = confidenceLevel;
		this.proximitySize = proximitySize;
		if (this.confidenceLevel == null || this.confidenceLevel < 0)
		{
			this.confidenceLevel = 50;
		}
		if (this.proximitySize == null || this.proximitySize < 0)
		{
			this.proximitySize = 300;
		}
	}

	public SecondaryFinder getSecondaryFinder()
	{
		return this.secondaryFinder;
	}

	public Integer getConfidenceLevel()
	{
		return this.confidenceLevel;
	}

	public Integer getProximitySize()
	{
		return this.proximitySize;
	}

}
