/*
 * Names seven fields of a URL threat lookup, from the URL hash through the found flag.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum ThreatAnlyticsEnum
{
    URL_HASH,
    ORIGINAL_URL,
    TRIMMED_URL,
    REPUTATION,
    PRIMARY_CATEGORY,
    CATEGORIES,
    IS_FOUND_DATA;
}
