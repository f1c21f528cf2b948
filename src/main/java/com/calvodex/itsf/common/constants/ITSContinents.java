/*
 * Seven continent constants, each holding a dotted key string in continentName that is fixed when
 * the constant is built.
 */
package com.calvodex.itsf.common.constants;

public enum ITSContinents {

	AF("itsf.continents.africa"),
	AN("itsf.continents.antartica"),
	AS("itsf.continents.asia"),
	EU("itsf.continents.europe"),
	NA("itsf.continents.north_america"),
	OC("itsf.continents.oceania"),
	SA("itsf.continents.south_america");

	public final String continentName;

	private ITSContinents(String continentName) {
		this.continentName = continentName;
	}
}
