package com.calvodex.wsmfw.apf.common.util;

public class APFConstants {

	/**
	 * Values of REQUEST_STATUS in APFEventActionRequest. They are boxed Long constants; compare
	 * them with equals, or unbox one side.
	 */
	public static class RequestResponseStatus {
		public static final Long SUCCESS = 1L;
		public static final Long FAILURE = 2L;
		public static final Long RUNNING = 3L;
		public static final Long PARTIAL_SUCCESS = 4L;
	}
}
