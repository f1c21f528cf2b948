/*
 * Collects secondary searches into groups and turns them into one SecondaryFinder. Searches added
 * one at a time go into a single group that needs all of them to match, while groups built by the
 * caller are kept as given. build asks each non-empty group for its finders, the all-match group
 * first, then the other groups in the order added.
 */
package com.calvodex.dsp.riskanalysis.pattern.secondaryfinder;

import com.calvodex.dsp.riskanalysis.pattern.SecondaryFinder;
import com.calvodex.dsp.riskanalysis.pattern.SecondaryFinderGroups;

import java.util.ArrayList;

public class SecondarySearchBuilder {

	private String							name;

	private ArrayList<SecondarySearchGroup>	anySearchList	= null;
	private SecondarySearchGroup			search			= null;
	private int								additionalSearchCount;

	public SecondarySearchBuilder(String name) {
		setName(name);
		search = new SecondarySearchGroup(name + "_ALL_MATCH");
		anySearchList = new ArrayList<SecondarySearchGroup>();
		additionalSearchCount = 0;
	}

	public String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	// every search added here must match
	public void addSecondarySearch(SecondarySearch search) {
		this.search.addSearch(search);
		additionalSearchCount++;
		// The minimum tracks the count, so with three searches added the group needs three
		// matches; the maximum stays at its default.
		this.search.setNoOfMinMatch(additionalSearchCount);
	}

	public void addMultiSecondarySearch(SecondarySearchGroup anySearch) {
		anySearchList.add(anySearch);
	}

	public SecondaryFinder build() throws Exception {
		ArrayList<SecondaryFinderGroups> additionalSubFinders = new ArrayList<SecondaryFinderGroups>();
		SecondaryFinderGroups[] finderList = null;
		SecondaryFinderGroups allMatch;
		if (additionalSearchCount > 0) {
			allMatch = search.build();
			additionalSubFinders.add(allMatch);
		}
		SecondarySearchGroup subFinder;
		// Groups with no searches are skipped.
		for (int index = 0; index < anySearchList.size(); index++) {
			subFinder = anySearchList.get(index);
			if (subFinder.getTotalCount() > 0) {
				additionalSubFinders.add(subFinder.build());
			}
		}
		// With nothing added, finderList stays null and SecondaryFinder receives null rather than
		// an empty array.
		if (additionalSubFinders.size() > 0) {
			finderList = new SecondaryFinderGroups[additionalSubFinders.size()];
			for (int index = 0; index < additionalSubFinders.size(); index++) {
				finderList[index] = additionalSubFinders.get(index);
			}
		}
		SecondaryFinder additionalFinder = new SecondaryFinder(finderList);
		return additionalFinder;
	}

}
