/*
 * Names the two maps that hold reputation and category ids per URL hash.
 */
package com.calvodex.dsp.casb.constants.threat;

public enum MapDBMapName
{
	URLHASH_REPUTATION, URLHASH_CATEGORY_IDS;
}
