/*
 * Creates a finder by loading the named class through reflection and calling its public
 * no-argument constructor.
 */
package com.calvodex.dsp.riskanalysis.pattern.secondaryfinder;

import com.calvodex.dsp.riskanalysis.pattern.Finder;

import java.lang.reflect.Constructor;

public class DevCustomSecondarySearch implements SecondarySearch {

	private String className;

	public DevCustomSecondarySearch(String className) {
		this.className = className;
	}

	@Override
	public Finder getFinder() throws Exception {
		Finder finder = null;
		// A load or construction failure, or a class that is not a Finder, is thrown to the
		// caller.
		Class clazz = Class.forName(className);
		Constructor constructor = clazz.getConstructor();
		finder = (Finder) constructor.newInstance();

		return finder;
	}

}
