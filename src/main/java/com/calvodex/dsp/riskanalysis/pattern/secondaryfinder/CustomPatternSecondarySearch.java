/*
 * Produces the finder for a custom-pattern secondary search from a PatternBuilder, either as a
 * plain CustomPatternFinder or through a class named at construction.
 */
package com.calvodex.dsp.riskanalysis.pattern.secondaryfinder;

import com.calvodex.dsp.riskanalysis.pattern.CustomPatternFinder;
import com.calvodex.dsp.riskanalysis.pattern.Finder;
import com.calvodex.dsp.riskanalysis.pattern.custompattern.construct.PatternBuilder;

import java.lang.reflect.Constructor;

public class CustomPatternSecondarySearch implements SecondarySearch {

	private PatternBuilder		builder;
	private String				className;

	public CustomPatternSecondarySearch(PatternBuilder builder) {
		setBuilder(builder);
	}

	public CustomPatternSecondarySearch(PatternBuilder builder, String className) {
		this(builder);
		this.className = className;
	}

	public PatternBuilder getBuilder() {
		return builder;
	}

	public void setBuilder(PatternBuilder builder) {
		this.builder = builder;
	}

	@Override
	public Finder getFinder() throws Exception {
		CustomPatternFinder finder = null;
		// The named class is loaded by reflection and the first entry of getConstructors, whose
		// order the JDK leaves unspecified, is called with the builder; the result must be a
		// CustomPatternFinder or the cast throws. Reflection and constructor exceptions pass to
		// the caller.
		if (className != null) {
			Class clazz = Class.forName(className);
			Constructor constructor = clazz.getConstructors()[0];
			finder = (CustomPatternFinder) constructor.newInstance(builder);
			return finder;
		}
		finder = new CustomPatternFinder(builder);
		return finder;
	}

}
