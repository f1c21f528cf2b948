/*
 * Runs the smartcard accounts search for a container through ADHandler, with DONT_INHERIT_OUS set
 * when child OUs are excluded.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Properties;

public class SmartcardUsersListener extends AbstractListener {
	
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
		Properties searchFilters = new Properties();
		if (dontInheritChildOus) {
			// The flag is stored as a Boolean object rather than the string "true".
			searchFilters.put("DONT_INHERIT_OUS", true);
		}
		ADHandler.getSmartcardAccounts(domainName,loginId,distinguishedName,attributeList,listener, searchFilters);
	}

}
