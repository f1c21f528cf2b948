/*
 * Holds a named list of secondary searches with a minimum and maximum match count and turns them
 * into a SecondaryFinderGroups. Searches keep their insertion order, and build creates one finder
 * per search in that order. build is package-private and is called by SecondarySearchBuilder.
 */
package com.calvodex.dsp.riskanalysis.pattern.secondaryfinder;

import com.calvodex.dsp.riskanalysis.pattern.Finder;
import com.calvodex.dsp.riskanalysis.pattern.SecondaryFinderGroups;

import java.util.ArrayList;

public class SecondarySearchGroup {

	private String				name;
	private int					noOfMinMatch;
	private int					noOfMaxMatch;
	private int					totalMatches;
	private ArrayList<SecondarySearch>	searchList	= null;

	public SecondarySearchGroup(String name) {
		setName(name);
		searchList = new ArrayList<SecondarySearch>();
		// Both limits default to -1 and are passed to SecondaryFinderGroups as they are when not
		// set.
		noOfMinMatch = -1;
		noOfMaxMatch = -1;
		totalMatches = 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNoOfMinMatch() {
		return noOfMinMatch;
	}

	public void setNoOfMinMatch(int noOfMinMatch) {
		this.noOfMinMatch = noOfMinMatch;
	}

	public int getNoOfMaxMatch() {
		return noOfMaxMatch;
	}

	public void setNoOfMaxMatch(int noOfMaxMatch) {
		this.noOfMaxMatch = noOfMaxMatch;
	}

	public ArrayList<SecondarySearch> getSearchList() {
		return searchList;
	}

	public void addSearch(SecondarySearch search) {
		searchList.add(search);
		// totalMatches counts the searches added here; SecondarySearchBuilder checks it to skip
		// empty groups.
		totalMatches++;
	}

	public int getTotalCount() {
		return totalMatches;
	}

	SecondaryFinderGroups build() throws Exception {
		Finder[] finderList = null;
		int length = searchList.size();
		finderList = new Finder[length];
		SecondarySearch search;
		for (int index = 0; index < length; index++) {
			search = searchList.get(index);
			// Each build creates new finders, and an exception from any getFinder aborts the whole
			// build.
			finderList[index] = search.getFinder();
		}
		SecondaryFinderGroups finderSubGroup = new SecondaryFinderGroups(finderList, getNoOfMinMatch(), getNoOfMaxMatch());
		return finderSubGroup;
	}
}
