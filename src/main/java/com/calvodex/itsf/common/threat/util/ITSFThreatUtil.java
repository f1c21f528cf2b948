/*
 * Classifies a threat indicator string as an IP, URL or domain, and for analysis types also as an
 * email, by testing the patterns in ITSThreatConstants in a fixed order; it also masks access
 * tokens for logging. Each test uses find(), so a match on any part of the string counts, and the
 * first pattern that matches decides the result. The classifiers differ only in what they return:
 * a relationship/tab constant, an analysis type string, a boolean or an indicator type name.
 * Unclassifiable input raises a BaseStatusCode, with a separate code per method, except in the
 * boolean check, which returns false.
 */
package com.calvodex.itsf.common.threat.util;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.analytics.virustotal.constants.IndicatorTypeVsRelationshipsVsTabs;

public class ITSFThreatUtil {

	public static IndicatorTypeVsRelationshipsVsTabs getVTIndicatorTypeVsRelationshipsVsTabs(String indicator) throws BaseStatusCode {

		// Order matters: input that both the IP and URL patterns match is reported as IP, and URL
		// wins over domain the same way.
		if(ITSThreatConstants.IP_ADDRESS.matcher(indicator).find()) {
			return IndicatorTypeVsRelationshipsVsTabs.IP;
		}
		else if(ITSThreatConstants.URL_ADDRESS.matcher(indicator).find()) {
			return IndicatorTypeVsRelationshipsVsTabs.URL;
		}
		else if(ITSThreatConstants.DOMAIN_ADDRESS.matcher(indicator).find()) {
			
			return IndicatorTypeVsRelationshipsVsTabs.DOMAIN;
		}
		else {
			
			throw BaseStatusCode.getBaseStatusCode(1112009);
		}
	}

	public static String getAnalysisTypeForIndicator(String indicator) throws BaseStatusCode {
		
		if(ITSThreatConstants.IP_ADDRESS.matcher(indicator).find()) {
			return ITSThreatConstants.IndicatorTypeVSAnalysisType.IP.getAnalysisType();
		}
		else if(ITSThreatConstants.URL_ADDRESS.matcher(indicator).find()) {
			return ITSThreatConstants.IndicatorTypeVSAnalysisType.URL.getAnalysisType();
		} 
		else if(ITSThreatConstants.DOMAIN_ADDRESS.matcher(indicator).find()) {
			return ITSThreatConstants.IndicatorTypeVSAnalysisType.DOMAIN.getAnalysisType();
		}
		else if(ITSThreatConstants.EMAIL_PATTERN.matcher(indicator).find()) {
			return ITSThreatConstants.IndicatorTypeVSAnalysisType.EMAIL.getAnalysisType();
		}
		else {
			throw BaseStatusCode.getBaseStatusCode(7427);			
		}
	}

	/**
	 * Masking access token to omit displaying them in log
	 * @param token access token
	 * @return masked token
	 */
	public static String getMaskedAccessToken(String token) {
		
		int tokenLength = token.length();
		
		// Tokens of 12 characters or fewer are returned unchanged; longer ones keep their first 8
		// and last 5 characters around 18 asterisks, e.g. abcdefghijklmnopqrst (20 characters)
		// becomes abcdefgh, 18 asterisks, then pqrst.
		if(tokenLength < 13) {
			return token;	
		}
		else {
			return token.substring(0, 8) + "******************" + token.substring(tokenLength - 5);
		}	
	}

	/**
	 * Runs the same three tests as getIndicatorType but reports failure as false rather than
	 * throwing; an email is accepted only if one of these patterns matches it.
	 */
	public static boolean evaluateThreatSourceRegex(String indicator) {
		
		if(ITSThreatConstants.IP_ADDRESS.matcher(indicator).find()) {
			return Boolean.TRUE;
		}
		else if(ITSThreatConstants.URL_ADDRESS.matcher(indicator).find()) {
			return Boolean.TRUE;
		}
		else if(ITSThreatConstants.DOMAIN_ADDRESS.matcher(indicator).find()) {
			return Boolean.TRUE;
		}
		else {
			return Boolean.FALSE;
		}
	}

	/**
	 * Returns the enum constant's name, e.g. IP, rather than a value held by the constant.
	 */
	public static String getIndicatorType(String indicator) throws BaseStatusCode {

		if(ITSThreatConstants.IP_ADDRESS.matcher(indicator).find()) {
			return ITSThreatConstants.IndicatorType.IP.name();
		}
		else if(ITSThreatConstants.URL_ADDRESS.matcher(indicator).find()) {
			return ITSThreatConstants.IndicatorType.URL.name();
		}
		else if(ITSThreatConstants.DOMAIN_ADDRESS.matcher(indicator).find()) {
			return ITSThreatConstants.IndicatorType.DOMAIN.name();
		}
		else {
			throw BaseStatusCode.getBaseStatusCode(1111016);
		}
	}
	
}
