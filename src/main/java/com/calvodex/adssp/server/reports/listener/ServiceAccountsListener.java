/*
 * Limits the service-accounts report to chosen computers and OUs. The search always starts at the
 * domain's default naming context, and doAction queries only when compList has entries. addRow
 * keeps a returned row only if its distinguishedName ends with one of the selected OU DNs.
 * getContainerList fills compList and selectedOuList for interactive runs, and executeTask does so
 * from stored inputs before handing the root DN to the base task.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.adssp.server.domain.DomainUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceAccountsListener extends AbstractListener {

	private ArrayList selectedOuList=null;
	private ArrayList compList = new ArrayList();
	
	public void addRow(Properties prop)
	{
		try
		{
			// With no OUs recorded, every row is dropped; by suffix match,
			// CN=svc,OU=Sales,DC=ex,DC=com passes for OU=Sales,DC=ex,DC=com, and the first match
			// adds the row once.
			if(selectedOuList != null) 
			{
				String userDN=getPropValue(prop,"distinguishedName");
				if(userDN!=null)
				{
					for(int i=0;i<selectedOuList.size();i++)
					{
						String dn=(String)selectedOuList.get(i);
						if(userDN.endsWith(dn))
						{
							super.addRow(prop);
							return;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public Hashtable getQueueProps()
	{
		Hashtable tableProps=new Hashtable();
		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		// Every result is written with addOrUpdate handling.
		tableProps.put("resultHandling", "addOrUpdate");
		return tableProps;
	}

	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
		if(compList!=null && !compList.isEmpty()){
			Properties searchFilters = new Properties();
			if (dontInheritChildOus) {
				searchFilters.setProperty("DONT_INHERIT_OUS", "true");
			}
			ADHandler.getServiceAccounts(domainName, loginId, distinguishedName, attributeList, compList, listener, searchFilters);
		}
	}
	
	public ArrayList getContainerList(HttpServletRequest request ,JSONObject requestObj)
	{
		try{
			this.domainName = requestObj.optString("DOMAIN_NAME",null);
			
			String selectedComputers= request.getParameter("SELECTED_COMPUTERS_LIST");
			// Computer names are the values of the decoded JSON object and are collected only when
			// OBJECT_TYPE is computer; otherwise compList stays empty and doAction searches
			// nothing.
			if(!"".equals(selectedComputers)) {
				compList=new ArrayList();
				JSONObject compObj = new JSONObject(URLDecoder.decode(selectedComputers,"UTF-8"));
				if("computer".equals(requestObj.optString("OBJECT_TYPE")))
				{
					for(Iterator objIterator = compObj.keys();objIterator.hasNext();)
					{
						String computerName =compObj.optString((String)objIterator.next(),null);						
						compList.add(computerName);
					}	
				}
			}
			selectedOuList=super.getContainerList(request, requestObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// The OUs the user chose become the row filter, while the search itself runs from the root
		// DN.
		return getRootDN(this.domainName);
	}

	public ArrayList getRootDN(String domainName)
	{
		ArrayList list=new ArrayList();
		// The list is empty when the domain or its naming context is unknown.
		if(domainName!=null) {
			String dn=DomainUtil.getDomainData(domainName,"DEFAULT_NAMING_CONTEXT");
			if(dn!=null) {
				list.add(dn);
			}
		}
		return list;
	}

	@Override
        public void executeTask(ArrayList containerList,
                                JSONObject dnDomainNameMap, JSONObject inputs) {
           try
           {
        	   JSONArray computerArr = inputs.optJSONArray("COMPUTER_LIST");
        	   for(int i=0; i<computerArr.length(); i++)
        	   {
        		   // compList is not cleared, so entries from earlier calls stay.
        		   compList.add(computerArr.get(i));
        	   }
        	   if(compList.size()>0){
        		   String domainName=dnDomainNameMap.optString((String)containerList.get(0),null);
        		   selectedOuList=containerList;
        		   JSONObject rootDNDomainNameMap=new JSONObject();
        		   ArrayList rootDN = getRootDN(domainName);
        		   // If getRootDN returns an empty list, get(0) throws and the catch ends the
        		   // task.
        		   rootDNDomainNameMap.put((String)rootDN.get(0),domainName);
        		   super.executeTask(rootDN,rootDNDomainNameMap,inputs);
        	   }   

           }
           catch(Exception e)
           {
              e.printStackTrace();
           }
        }
}
