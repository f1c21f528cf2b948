/*
 * Tests whether a log value lies between the FROM_CRITERIA_STRING and TO_CRITERIA_STRING bounds,
 * which are read from a JSON object in the criterion value. IP addresses are turned into
 * fixed-width digit strings by ipToString and compared as text with inclusive bounds. Numbers are
 * compared as longs with inclusive bounds, and other strings lexicographically with exclusive
 * bounds. A malformed JSON criterion yields false.
 */
package com.calvodex.ela.server.correlation.core.condition;

import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.matcher.MatchType;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class InRange implements MatchType 
{
	@Override
	public boolean check(FieldCriteria.FieldCriterion criterion,Object fieldValue, Object fieldOrgValue) 
	{
		try 
		{
			JSONObject value = new JSONObject(fieldValue.toString());
			String startValue = value.optString("FROM_CRITERIA_STRING",null);
			String endValue = value.optString("TO_CRITERIA_STRING",null);
			String fieldOrgVal = null;
			
			if(fieldOrgValue instanceof String)
			{
				fieldOrgVal = fieldOrgValue.toString();
			}
			
			// Both bounds and the log string must all contain dots, or all contain colons, to be
			// treated as addresses. A non-address log string on this path gives false.
			if(fieldOrgVal != null && 
					(startValue.contains(".") && endValue.contains(".") && fieldOrgVal.contains(".") || 
							(startValue.contains(":") && endValue.contains(":") && fieldOrgVal.contains(":"))))
	    	{
	    		if(InetAddressHandler.isInetAddress(fieldOrgVal))
	    		{
	    			InetAddress fromIP = InetAddressHandler.getInetAddress(startValue);
	    			InetAddress toIP = InetAddressHandler.getInetAddress(endValue);
	    			InetAddress logIP = InetAddressHandler.getInetAddress(fieldOrgVal);
	    			
	    			if(fromIP != null && toIP != null && logIP != null)
	    			{
	    				String fromValue = ipToString(fromIP);
	    				String toValue = ipToString(toIP);
	    				String logValue = ipToString(logIP);
	    			
	    				return logValue.compareTo(fromValue) >= 0 && logValue.compareTo(toValue) <= 0 ? true:false;
	    			}
	    			
	    		}
	    		
	    		return false;
	    	}
			else if(fieldOrgValue instanceof Number && (value.get("FROM_CRITERIA_STRING") instanceof Number && value.get("TO_CRITERIA_STRING") instanceof Number))
			{
				return ((Number)fieldOrgValue).longValue() >= ((Number)value.get("FROM_CRITERIA_STRING")).longValue() &&
						((Number)fieldOrgValue).longValue() <= ((Number)value.get("TO_CRITERIA_STRING")).longValue();
			}
		    else if(fieldOrgVal != null)
		    {
		    	// Unlike the address and numeric paths, both ends are excluded here, so a value
		    	// equal to either bound does not match.
		    	return fieldOrgVal.compareTo(startValue) > 0 && fieldOrgVal.compareTo(endValue) < 0;
		    }
			
			return false;
		} 
		catch (JSONException e)
		{
			// The stack trace is printed and the check reports no match.
			e.printStackTrace();
			return false;
		}
	}
	
	// Zero-pads every octet to three digits so that addresses can be compared as strings
	private static String ipToString(InetAddress ip)
	{
		// For IPv4, getAddress gives 4 bytes and the result is 12 digits; for IPv6 it gives 16
		// bytes and 48 digits.
		byte[] octets = ip.getAddress();
		String result = "";
		
		String addDigits[] = {"0","00"};
		
		for(byte octet : octets)
		{
			if(result.length() % 3 != 0)
			{
				int pos = result.length() - (result.length() % 3); 
				result = result.substring(0,pos)+addDigits[3-(result.length() % 3)-1]+result.substring(pos);
			}
			result = result + (octet & 0xFF);
		}
		
		if(result.length() % 3 != 0)
		{
			int pos = result.length() - (result.length() % 3);
			result = result.substring(0,pos)+addDigits[3-(result.length())%3-1]+result.substring(pos);
		}
		
		return result;
	}
}
