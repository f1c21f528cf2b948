/*
 * Reports whole-machine CPU load as a rounded percentage from the platform MXBean, logging it on
 * each call and returning -1 when the bean throws.
 */
package com.calvodex.dsp.framework.utils;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CPUProperties {
	private final static Logger LOGGER = Logger.getLogger("com.adventnet");
    
	public static int getSystemCpuLoad()
    {                
                // This stays -1 if the call below throws.
                int percentage = -1;
                OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                try
                {    
                    // The bean returns a 0–1 fraction, e.g. 0.237 × 100 = 23.7, rounded to 24. A
                    // negative reading means unavailable and still yields a negative result, which
                    // is logged.
                    percentage = (int)Math.round(operatingSystemMXBean.getSystemCpuLoad()*100);
                    if(percentage < 0)
                    {
                        LOGGER.info("cannot get cpu percentage");                        
                    }
                    LOGGER.info("CPU Percentage: "+percentage+" %");                    
                }
                catch (Exception ex)
                {
                    LOGGER.log(Level.SEVERE, "Exception:", ex);
                }
                return percentage;
    }

}
