/*
 * Produces a RegexFinder for a secondary search from a regular-expression string, either directly
 * or through a class named at construction.
 */
package com.calvodex.dsp.riskanalysis.pattern.secondaryfinder;

import com.calvodex.dsp.riskanalysis.pattern.Finder;
import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;

import java.lang.reflect.Constructor;

public class RegexSecondarySearch implements SecondarySearch {

	private String	regex;
	private String	className;

	public RegexSecondarySearch(String regex) {
		setRegex(regex);
	}

	public RegexSecondarySearch(String regex, String className) {
		this(regex);
		this.className = className;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	@Override
	public Finder getFinder() throws Exception {
		RegexFinder finder = null;
		if (className != null) {
			Class clazz = Class.forName(className);
			// Calls the first public constructor from getConstructors with the regex alone; the
			// JDK does not specify that order, and a class that is not a RegexFinder fails the
			// cast.
			Constructor constructor = clazz.getConstructors()[0];
			finder = (RegexFinder) constructor.newInstance(regex);
			return finder;
		}
		finder = new RegexFinder(regex);
		return finder;
	}

}
