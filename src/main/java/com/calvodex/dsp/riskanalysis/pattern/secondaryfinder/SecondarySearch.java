/*
 * Common contract for secondary searches: each supplies a Finder and may throw while creating it.
 */
package com.calvodex.dsp.riskanalysis.pattern.secondaryfinder;

import com.calvodex.dsp.riskanalysis.pattern.Finder;

public interface SecondarySearch {

	public Finder getFinder() throws Exception;

}
