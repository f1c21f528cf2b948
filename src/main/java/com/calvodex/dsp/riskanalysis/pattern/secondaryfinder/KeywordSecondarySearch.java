/*
 * Produces a KeywordFinder for a secondary search over a keyword list, either directly or through
 * a class named at construction.
 */
package com.calvodex.dsp.riskanalysis.pattern.secondaryfinder;

import com.calvodex.dsp.riskanalysis.pattern.Finder;
import com.calvodex.dsp.riskanalysis.pattern.KeywordFinder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class KeywordSecondarySearch implements SecondarySearch {

	/**
	 * The initial empty list is replaced by the constructor's argument, which is held by
	 * reference, so later changes to that list are seen when getFinder runs.
	 */
	private ArrayList<String>	keywords	= new ArrayList<String>();
	private String				className;

	public KeywordSecondarySearch(ArrayList<String> keywords) {
		setKeywords(keywords);
	}

	public KeywordSecondarySearch(ArrayList<String> keywords, String className) {
		this(keywords);
		this.className = className;
	}

	public ArrayList<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(ArrayList<String> keywords) {
		this.keywords = keywords;
	}

	@Override
	public Finder getFinder() throws Exception {
		KeywordFinder finder = null;
		if (className != null) {
			Class clazz = Class.forName(className);
			// getConstructor matches parameter types exactly, so the named class needs a public
			// constructor declared as (ArrayList, Boolean, Boolean); both flags are passed as
			// TRUE, as on the direct path below.
			Constructor constructor = clazz.getConstructor(ArrayList.class, Boolean.class, Boolean.class);
			finder = (KeywordFinder) constructor.newInstance(keywords, Boolean.TRUE, Boolean.TRUE);
			return finder;
		}
		finder = new KeywordFinder(keywords, Boolean.TRUE, Boolean.TRUE);
		return finder;
	}

}
