/*
 * Deprecated bridge that keeps the old default-value entry points. Each call builds a new domain
 * or workgroup helper and returns that helper's result for the same three arguments, so nothing is
 * held between calls.
 */
package com.calvodex.itsf.common.discovery.windows;

import com.calvodex.itsf.common.settings.domainconfig.domains.util.WindowsDomainDefaultValuesImpl;
import com.calvodex.itsf.common.settings.domainconfig.workgroups.util.WindowsWorkgroupDefaultValuesImpl;

import java.util.Map;

/**
 * Use {@link com.calvodex.itsf.common.settings.domainconfig.domains.util.WindowsDomainDefaultValuesImpl}
 * for domain related default values and
 * Use {@link com.calvodex.itsf.common.settings.domainconfig.workgroups.util.WindowsWorkgroupDefaultValuesImpl}
 * for workgroup related default values.
 */
@Deprecated
public class WindowsDefaultValuesImpl{
	
	public Object getDomainID(Object data, Map<String, Object> args , Map<Object, Object> additionalArgs) {
		WindowsDomainDefaultValuesImpl windowsDomainDefaultValuesImpl = new WindowsDomainDefaultValuesImpl();
		return windowsDomainDefaultValuesImpl.getDomainID(data, args, additionalArgs);
	}
	
	public Object getWorkgroupID(Object data, Map<String, Object> args , Map<Object, Object> additionalArgs) {
		WindowsWorkgroupDefaultValuesImpl windowsWorkgroupDefaultValuesImpl = new WindowsWorkgroupDefaultValuesImpl();
		return windowsWorkgroupDefaultValuesImpl.getWorkgroupID(data, args, additionalArgs);
	}

}
