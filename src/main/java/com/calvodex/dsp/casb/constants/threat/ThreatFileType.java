/*
 * Kinds of threat feed file: a full set or an update.
 */
package com.calvodex.dsp.casb.constants.threat;

public enum ThreatFileType
{
	FULL, UPDATE;
}
