/*
 * Holds static worker-thread counts with defaults of 5, 3 and 2. A static initializer runs once at
 * class load and replaces only the first count with the configured JDK collector thread count, so
 * the other two always keep their defaults.
 */
package com.calvodex.ela.server.common.executors.processor;

import com.calvodex.itsf.common.util.ITSFCommonUtil;

public class ELAMaxProcessorInfo {

	private static int jdkapi_schedule_static=5;
	private static int jdkapi_schedule_static_scannow=3;
    private static int ipvalidator_static=2;

    static {
        init();
    }

    public static int getJdkapi_schedule_static(){

		return jdkapi_schedule_static;
	}
    public static int getJdkapi_schedule_static_scannow(){
		return jdkapi_schedule_static_scannow;
	}

    public static int getIpvalidator_static(){

		return ipvalidator_static;
	}

    private static void init()
    {
		Object value=ITSFCommonUtil.getConfValueFromConfTable("ELAWorkerThreadConfiguration", "JDK_COLLECTOR_WORKER_THREADS");
		if(value!=null)
		{
			// A non-numeric configured value makes parseInt throw inside the static initializer,
			// so the class fails to load.
			jdkapi_schedule_static=Integer.parseInt(value.toString());

		}
	}
}
