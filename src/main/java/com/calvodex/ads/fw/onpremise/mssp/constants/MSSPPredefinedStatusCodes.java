/*
 * Integer status codes added to the shared predefined set, covering role, technician and
 * delegation changes and the outcomes of client license actions.
 */
package com.calvodex.ads.fw.onpremise.mssp.constants;

import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

public class MSSPPredefinedStatusCodes extends PredefinedStatusCodes {

	/**
	 * Codes 9500 to 9503 report role, technician, component and delegation changes.
	 */
	public static final int MODIFIED_ROLE = 9500;
	public static final int TECHNICIAN_NOT_FOUND = 9501;
	public static final int NEWLY_ADDED_COMPONENT = 9502;
	public static final int NEW_DELEGATIONS_AVAILABLE = 9503;

	/**
	 * The 700xx range reports client license results.
	 */
	public static final int INVALID_LICENSE_FILE = 70001;
	public static final int ERROR_APPLYING_CLIENT_LICENSE = 70002;
	public static final int ERROR_FETCHING_LICENSE_DETAILS = 70003;
	/**
	 * Success is 0, which sits outside the 700xx range used for license failures.
	 */
	public static final int APPLIED_SUCCESSFULLY = 0;
	public static final int REQUESTED_RESOURCE_COUNT_EXCEEDS = 70005;
	public static final int AVAILABLE_TO_APPLY = 70006;
	public static final int FAILED_TO_GENERATE_CLIENT_LICENSE = 70007;
	public static final int ERROR_DOWNLOADING_CLIENT_LICENSE = 70008;
	public static final int FAILED_TO_APPLY_CLIENT_LICENSE = 70009;
	public static final int NO_INTERNET = 70010;
	public static final int UNABLE_TO_REACH_LICENSE_SERVER = 70011;
	public static final int UNABLE_TO_REACH_CLIENT = 70012;
	public static final int UNABLE_TO_DELETE_CLIENT_LICENSE  = 70013;
	public static final int ERROR_APPLYING_LICENSE  = 70014;
	public static final int TECHNICIAN_LIMIT_EXCEEDED = 70015;
	public static final int LESS_RESOURCE_PURCHASED = 70016;

}
