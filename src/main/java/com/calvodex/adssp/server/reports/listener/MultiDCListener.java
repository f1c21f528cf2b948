/*
 * Base for reports that query several domain controllers per domain. It groups the selected
 * containers by domain into ReportDomain objects, keeps the controller list of the domain being
 * processed so status can be read, and records progress in each controller's Hashtable:
 * IS_STARTED, plus COUNT, which updateUI raises as results arrive. Subclasses must set dcName and
 * currentDCHash before a query, since the controller-name column and progress use them.
 */
package com.calvodex.adssp.server.reports.listener;

import com.calvodex.adssp.server.reports.ReportDomain;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class MultiDCListener extends AbstractListener{

	protected String dcName =  null;
	private Hashtable reportDomain = null;
	private ArrayList dcList = null;
	protected Hashtable currentDCHash = null;
	
	public Hashtable getReportDomains(HttpServletRequest request,JSONObject requestObj, Long loginId) throws Exception{
		ArrayList containerList = super.getContainerList(request,requestObj);
 		JSONObject dnDomainNameMap = (JSONObject)requestObj.get("dnDomainNameMap");
 		return getReportDomains(loginId,containerList,dnDomainNameMap);
	}
		
	/**
	 * Containers sharing a domain go into one ReportDomain: OU=A and OU=B both mapped to corp give
	 * a single corp entry holding both. Each call replaces the stored reportDomain table.
	 */
	public Hashtable getReportDomains(Long loginId,ArrayList containerList,JSONObject dnDomainNameMap) throws Exception{
		reportDomain = new Hashtable();
		for(int i=0;i<containerList.size();i++){
			String container = (String)containerList.get(i);
			String domName = dnDomainNameMap.optString(container, null);
			if(reportDomain.get(domName) == null){
				ReportDomain domain = new ReportDomain();
				domain.setDomainDetails(domName,loginId);
	 			domain.addContainer(container);
	 			reportDomain.put(domName,domain);
			}
			else{
				ReportDomain domain = (ReportDomain)reportDomain.get(domName);
				domain.addContainer(container);
			}
		}
		return reportDomain;
	}

	public ArrayList getDBCustomizedValues(String columnName,String ldapName,Properties prop){
		ArrayList ret = super.getDBCustomizedValues(columnName, ldapName, prop);
		// Replaces the controller-name column with the controller now being queried, whatever the
		// base class returned.
		if(columnName.equalsIgnoreCase("DOMAIN_CONTROLLER_NAME")) {
			ret = new ArrayList();
			ret.add(dcName);
		}
		return ret;
	}
	
	public void updateStatus(Hashtable dc){
		dc.put("IS_STARTED", true);
	}
	
	public void updateCompletionStatus(Hashtable dc){
		dc.put("COUNT", updatedCount);
	}
	
	/**
	 * Each call adds one to updatedCount and copies it into the current controller's COUNT, so
	 * currentDCHash must be set first.
	 */
	public void updateUI(){
		updatedCount++;
		currentDCHash.put("COUNT", updatedCount);
	}
	
	public Hashtable getReportDomains(){
		return reportDomain;
	}
	
	/**
	 * Stores the list reference itself, so later changes to its controller tables show through
	 * getDCStatus.
	 */
	public void updateDCStatus(ArrayList dcList){
		this.dcList = dcList;
	}
	
	public ArrayList getDCStatus(){
		return dcList;
	}

}
