/*
 * Kinds of threat feed; URL is the only kind defined.
 */
package com.calvodex.dsp.casb.constants.threat;

public enum ThreatFeedType
{
	URL;
}
