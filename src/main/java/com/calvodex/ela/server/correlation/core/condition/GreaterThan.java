/*
 * Implements a match condition that is true when the log value is greater than the criterion
 * value. The comparison depends on the shape of the values: strings that both contain a dot, or
 * both contain a colon, are compared as IP addresses octet by octet. Two Numbers are compared as
 * longs, and any other string log value is compared lexicographically. All remaining cases yield
 * false.
 */
package com.calvodex.ela.server.correlation.core.condition;

import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.matcher.MatchType;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;

import java.net.InetAddress;

public class GreaterThan implements MatchType 
{	
	@Override
	public boolean check(FieldCriteria.FieldCriterion criterion,Object field, Object fieldOrgValue) 
	{
		String value = field.toString();
		String fieldValue = null;
    	
		if(fieldOrgValue instanceof String)
		{
    		fieldValue = fieldOrgValue.toString();
		}
		
		// The address path is taken whenever both strings share a dot or a colon. If the log
		// string then fails the address check, for example "2.5" against "1.5", the result is
		// false instead of a string comparison.
		if(fieldValue != null && (value.contains(".") && fieldValue.contains(".") || (value.contains(":") && fieldValue.contains(":"))))
    	{
    		if(InetAddressHandler.isInetAddress(fieldValue))
    		{
    			InetAddress ip = InetAddressHandler.getInetAddress(value);
    			InetAddress ipValue = InetAddressHandler.getInetAddress(fieldValue);
    			
    			if(ip != null && ipValue != null)
    			{
    				byte[] storedOctets = ip.getAddress();
    				byte[] logOctets = ipValue.getAddress();
    				
    				for (int i = 0; i < storedOctets.length; i++) 
    				{
    					if ((storedOctets[i] & 0xFF) < (logOctets[i] & 0xFF)) 
    					{
    						return true;
    					} 
    					else if ((storedOctets[i] & 0xFF) > (logOctets[i] & 0xFF))
    					{
    						return false;
    					}
    				}
    				
    				// Identical addresses are not greater, so false.
    				return false;
    			}
    		}
    		
    		return false;
    	}
    	else if(fieldOrgValue instanceof Number && field instanceof Number)
		{
	    	// Fractions are dropped before comparing, so 2.9 against 2.1 compares 2 with 2 and
	    	// yields false.
	    	return ((Number)fieldOrgValue).longValue() > ((Number)field).longValue();
		}
	    else if(fieldValue != null)
	    {
	    	return fieldValue.compareTo(value) > 0;
	    }
		
		return false;
    }
}
