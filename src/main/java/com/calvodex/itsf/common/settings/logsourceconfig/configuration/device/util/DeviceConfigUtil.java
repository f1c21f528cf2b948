/*
 * Static helpers used when configuring devices as log sources. They probe a device against a fixed
 * set of common ports to decide whether it is reachable, decide whether a syslog port can be used,
 * and resolve a device name to an address. A port counts as usable when it is one of the default
 * syslog ports, when a HostDetails row already uses it, or when the port check reports it as not
 * taken. Failures are logged and reported as false or null rather than thrown.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.google.common.collect.ImmutableList;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.network.status.DeviceStatusValidator;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.net.InetAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceConfigUtil
{
	/**
	 * Probed in this order; both isValidMachine overloads stop at the first port the status check
	 * accepts.
	 */
	private static int commonPorts[] = {21,22,80,135,137,139,161,443,445,3389,4567,8080};
	private static List<Integer> defaultSyslogPort = null;
	
	private static final Logger LOGGER = Logger.getLogger(DeviceConfigUtil.class.getName());
	
	/**
	 * Returns true as soon as any common port passes the check. For example, a host that accepts
	 * only 443 fails 21 through 161 and then returns true at 443. If no port passes, all twelve
	 * are tried before it returns false.
	 */
	public static boolean isValidMachine(String deviceName)
	{
		for(int port : commonPorts)
			if(DeviceStatusValidator.checkPortstatus(deviceName, port , true))
				return true;
		
		return false;
	}
	
	public static boolean isValidMachine(InetAddress address)
	{
		for(int port : commonPorts)
			if(DeviceStatusValidator.checkPortstatus(address, port , true , 2000))
				return true;
		
		return false;
	}
	
	public static boolean isValidSyslogPort(String sysLogPort)
	{
		try
		{
			// A non-numeric value such as "abc" throws here and ends up as false.
			int port = Integer.parseInt(sysLogPort);
		
			return isValidSyslogPort(port);
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
			
			return false;
		}
	}
	
	// A port is usable if it is already a configured syslog port or is not in use
	public static boolean isValidSyslogPort(int port)
	{
		try
		{
			if(isPortAlreadyAvailable(port))
				return true;			
			// Only reached for ports that are neither default nor configured, and a true result
			// from the check makes the port unusable.
			boolean status = DeviceStatusValidator.checkPortstatus(port);			
			if(status)
				return false;				
			return true;
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
			
			return false;
		}
	}
	
	/**
	 * The list is built on the first call and then reused. It cannot be changed, so callers cannot
	 * add to the defaults.
	 */
	public static List<Integer> getDefaultSyslogPorts()
	{
		if(defaultSyslogPort == null)
			defaultSyslogPort = ImmutableList.of(513, 514);
		
		return defaultSyslogPort;
	}
	
	public static boolean isPortAlreadyAvailable(Integer port)
	{
		// The default ports 513 and 514 are accepted without a database query.
		if(getDefaultSyslogPorts().contains(port))
			return true;
		
		Criteria criteria = new Criteria(Column.getColumn("HostDetails", "SYSLOG_PORT"), port, 0);
		try
		{
			DataObject dataObject = PersistenceHandler.getPersistenceLite().get("HostDetails", criteria);
			
			// Any HostDetails row that has this SYSLOG_PORT counts as a match. If the query fails,
			// the method returns false, and the caller then falls back to the port check.
			return   !dataObject.isEmpty();
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
			
			return false;
		}
	}
	
	public static boolean isValidDevice(String deviceIdentity)
	{
			return resolveDNSForDevice(deviceIdentity) != null;
	}
	
	public static InetAddress resolveDNSForDevice(String deviceIdentity)
	{
		// Null input is logged and returns null, which isValidDevice reports as false.
		if(deviceIdentity == null)
		{
			LOGGER.info("Invalid Device Identity : "+deviceIdentity);
			
			return null;
		}
		
		// The resolved address may be null, and a null address is returned unchanged.
		InetAddress address = InetAddressHandler.getInetAddress(deviceIdentity);
		// Loopback and wildcard addresses are mapped to the local host
		if(address != null && (address.isLoopbackAddress() || address.isAnyLocalAddress()))
			return InetAddressHandler.getLocalHost();
		
		return address;
	}
	
}
