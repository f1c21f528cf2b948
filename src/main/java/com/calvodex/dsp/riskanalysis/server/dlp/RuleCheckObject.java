package com.calvodex.dsp.riskanalysis.server.dlp;

import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.pattern.Finder;
import com.calvodex.dsp.riskanalysis.pattern.SecondaryFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * It composes of primary and secondary pattern finder and its confidence level
 */
public class RuleCheckObject
{
	private Finder primaryFinder = null;
	private ArrayList<RuleSecondaryFinderObject> secondaryFinderObjectList = null;
	private Long ruleId;
	private Integer proximitySize = 300;

	RuleCheckObject(Long ruleId, Finder primaryFinder, Integer proximitySize)
	{
		this.primaryFinder = primaryFinder;
		this.secondaryFinderObjectList = new ArrayList<>();
		this.proximitySize = proximitySize;
		this.ruleId = ruleId;

	}

	// This is used for getting an instance of (non secondary) finder object
	public Finder getPrimaryFinder()
	{
		return primaryFinder;
	}

	public void addSecondaryFinderAndConfidenceLevel(SecondaryFinder secondaryFinder, Integer confidenceLevel) throws Exception
	{
		// The secondary entry takes the global proximity size, not this object's proximitySize.
		RuleSecondaryFinderObject secondaryFinderObject = new RuleSecondaryFinderObject(secondaryFinder, confidenceLevel, RaParams.getProximitySize());
		this.secondaryFinderObjectList.add(secondaryFinderObject);
		// The list is re-sorted after every add, so it stays in descending confidence order.
		// Collections.sort is stable, so equal levels keep their insertion order.
		Collections.sort(this.secondaryFinderObjectList, new Comparator<RuleSecondaryFinderObject>()
		{

			@Override
			public int compare(RuleSecondaryFinderObject obj1, RuleSecondaryFinderObject obj2)
			{
				return obj2.getConfidenceLevel() - obj1.getConfidenceLevel();
			}
		});

	}

	/**
	 * It returns list of all the secondary finder objects in the descending order of confidence level
	 */
	public ArrayList<RuleSecondaryFinderObject> getSecondaryFinderObjectList()
	{
		return this.secondaryFinderObjectList;
	}

	public Long getId()
	{
		return this.ruleId;
	}

	public Integer getProximitySize()
	{
		return this.proximitySize;
	}


	/**
	 * Always returns true.
	 **/
	public Boolean preValidation()
	{
		return true;
	}

	/**
	 * Performs post validation for the result. Checks for secondary pattern near each result and raises
	 * its confidence level to that of the first matching secondary finder.
	 */
	public Boolean postValidation(ArrayList<ViolationResult> resultList)
	{
		// Each result's search window is its match widened by the proximity size on both sides. It
		// is clamped to 0 and to result.getEndIndex(). For example, a match at 1000–1010 with
		// proximity 300 searches 700–1310.
		for (int index = 0; index < resultList.size(); index++)
		{
			ViolationResult result = resultList.get(index);
			int startIndex = result.getPatternStartIndex();
			int endIndex = result.getPatternEndIndex();

			startIndex = startIndex - this.getProximitySize();
			endIndex = endIndex + this.getProximitySize();

			if (startIndex < 0)
			{
				startIndex = 0;
			}

			if (endIndex > result.getEndIndex())
			{
				endIndex = result.getEndIndex();
			}
			Boolean isMatched = false;
			ArrayList<RuleSecondaryFinderObject> secondaryFinderObjectList = this.getSecondaryFinderObjectList();
			int x = 15;
			int secondaryIndex = 0;
			while (secondaryIndex < secondaryFinderObjectList.size())
			{
				RuleSecondaryFinderObject secondaryFinderObject = secondaryFinderObjectList.get(secondaryIndex);
				SecondaryFinder secondaryFinder = secondaryFinderObject.getSecondaryFinder();
				boolean status = secondaryFinder.findSecondaryPattern(result.getArr(), startIndex, endIndex);
				if (status)
				{
					isMatched = true;
					// A match never lowers the confidence level. It only raises it when the
					// secondary level is higher.
					if (result.getConfidenceLevel() < secondaryFinderObject.getConfidenceLevel())
					{
						result.setConfidenceLevel(secondaryFinderObject.getConfidenceLevel());
					}
					/**
					 * Secondary finders are ordered by descending confidence level, so the first match is the best one.
					 */
					break;
				}
				else
				{
					x = x - 5;
				}
				secondaryIndex++;
			}
		}
		// Returns true whenever there is at least one result, whether or not any secondary pattern
		// matched.
		if (resultList.size() > 0)
			return true;
		return false;
	}
}
