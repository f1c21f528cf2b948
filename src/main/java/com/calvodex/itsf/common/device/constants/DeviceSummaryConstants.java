/*
 * Collects the string keys used by device-summary code: top-level values describing the
 * device-summary dropdown entry, nested groups of device detail field names, a request key, and
 * the table and column names of ADSLayoutTabToDeviceTypeMapping. getDeviceSummaryDropdownContent
 * assembles the dropdown entry from those top-level values.
 */
package com.calvodex.itsf.common.device.constants;

import org.json.JSONObject;

public class DeviceSummaryConstants {

	public static final String DEVICE_SUMMARY_DATA_ADAPTER_IMPL = "DEVICE_SUMMARY_DATA_ADAPTER_IMPL";


	public static final String ICON = "ICON";

	/**
	 * Device_Summary
	 */
	public static final String DEVICE_SUMMARY = "Device_Summary";

	//its.devicesummary.title
	public static final String DEVICE_SUMMARY_TITLE = "its.devicesummary.title";

	//showDeviceSummary
	public static final String DEVICE_SUMMARY_ACTION = "showDeviceSummary";

	//fw-inline-icon fw-icn-device-snapshot
	public static final String DEVICE_SUMMARY_ICON_CLASS = "fw-inline-icon fw-icn-device-snapshot";

	//hasDeviceSummary
	public static final String DEVICE_SUMMARY_DELEGATION_ACTION = "hasDeviceSummary";





	/**
	 * An inner final class can still declare these compile-time String constants, so they are read
	 * as DeviceSummaryConstants.DeviceDetails.NAME without an instance.
	 */
	public final class DeviceDetails {

		public static final String ALL_DEVICE_DETAILS = "ALL_DEVICE_DETAILS";

		public static final String HOST_NAME = "HOST_NAME";

		public static final String HOST_ID = "HOST_ID";

		public static final String DISPLAY_NAME = "DISPLAY_NAME";

		public static final String IP_ADDRESS = "IP_ADDRESS";

		public static final String OS = "OS";

		public static final String TYPE = "TYPE";

		public static final String ICON = "ICON";

		public static final String IS_AGENT_INSTALLED = "IS_AGENT_INSTALLED";
	}

	public static class RequestResponseConstants {
		public static final String TAB_DETAILS = "TAB_DETAILS";
	}

	public static class TableNameConstants {
		public final class ADSLAYOUTTABTODEVICETYPEMAPPING{
			public static final String TABLE = "ADSLayoutTabToDeviceTypeMapping";

			public static final String LAYOUT_TAB_VS_DEVICE_TYPE_ID = "LAYOUT_TAB_VS_DEVICE_TYPE_ID";

			public static final String TAB_ID = "TAB_ID";

			public static final String LOG_TYPE = "LOG_TYPE";

			public static final String PRIORITY = "PRIORITY";

			/**
			 * The constant name drops the _TAB suffix that the column name carries.
			 */
			public static final String IS_DEFAULT = "IS_DEFAULT_TAB";
		}
	}



	/**
	 * Builds a new JSONObject on each call, chaining put because each put returns the same object;
	 * changing any constant above changes this payload.
	 */
	public static JSONObject getDeviceSummaryDropdownContent(){
		return new JSONObject()
				.put("SERVER_VALUE", DEVICE_SUMMARY)
				.put("CLIENT_VALUE", DEVICE_SUMMARY_TITLE)
				.put("DELEGATION_ACTION",DEVICE_SUMMARY_DELEGATION_ACTION)
				.put("isDropDown", Boolean.TRUE)
				.put("CUSTOM_ACTION", DEVICE_SUMMARY_ACTION)
				.put("ICON_CLASS", DEVICE_SUMMARY_ICON_CLASS)
				;
	}

}
