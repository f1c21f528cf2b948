package com.calvodex.adssp.server.reports;

import com.calvodex.adssp.server.domain.dcconfiguration.DCConfigUtil;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A domain of a report run over several domain controllers: the containers to search in it and
 * its controllers, each as dcName with a status (0 to be queried).
 */
public class ReportDomain
{
	private final ArrayList containerList = new ArrayList();
	private final ArrayList dcList = new ArrayList();

	/** Takes the domain's configured controllers in priority order, or the domain name itself when none is configured. */
	public void setDomainDetails(String domainName, Long loginId)
	{
		dcList.clear();
		ArrayList dcNames = DCConfigUtil.getDCNames(domainName);
		if (dcNames.isEmpty() && domainName != null) {
			dcNames.add(domainName);
		}
		for (Object dcName : dcNames) {
			Hashtable dc = new Hashtable();
			dc.put("dcName", dcName);
			dc.put("status", Integer.valueOf(0));
			dcList.add(dc);
		}
	}

	public void addContainer(String container)
	{
		containerList.add(container);
	}

	public ArrayList getContainerList()
	{
		return containerList;
	}

	public ArrayList getDCList()
	{
		return dcList;
	}
}
