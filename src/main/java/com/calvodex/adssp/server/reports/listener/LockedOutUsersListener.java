/*
 * Builds a locked-out-users report. start, from an HTTP request, and executeTask, scheduled and
 * blocking until done, both hand containers to an Action thread, which for each container and each
 * optional filter value calls doAction and then updateQueue. doAction reads the domain lockout
 * duration from stored policies or from AD and, when it parses as a number, asks ADHandler for
 * locked-out accounts with the domain's password settings objects and the filter properties.
 * Search filters can replace a container entry with a real containerDN plus attribute values, and
 * a don't-inherit list adds DONT_INHERIT_OUS for chosen domains.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.reports.ReportHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LockedOutUsersListener extends AbstractListener{
	
	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	
	/**
	 * Unfiltered variant: searches with empty filter properties and flushes the queue itself.
	 */
	public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener) throws Exception{
		Properties props = new Properties();
		doAction(domainName,loginId,distinguishedName,attributeList,listener,props);
		updateQueue();
	}
		
	public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener,Properties filterProps) throws Exception{
		//getting domain policy
		JSONObject prop = DomainHandler.getPolicies(domainName,loginId);
		String lckPolicy = prop.optString("lockoutDuration");
		// Falls back to reading the policy from AD; if that throws, the empty Properties yields a
		// null duration.
		if(lckPolicy == null){
			Properties property = new Properties();
			try{
				property = ADHandler.getAccountLockOutPolicy(domainName,loginId);
			}catch(NativeException ne){
				ne.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			lckPolicy = property.getProperty("lockoutDuration");
		}
		// -1 marks an unusable duration: a null or non-numeric value ends here, and the search is
		// skipped with only a log line.
		long domLockDur = -1;
		try{
			domLockDur = Long.parseLong(lckPolicy);
		}catch(Exception e){
			e.printStackTrace();
			domLockDur = -1;
		}
		if(domLockDur != -1){
			// The domain's password settings objects are passed along with the domain-wide
			// duration.
			ArrayList psoList = DomainHandler.getPSObjects(domainName);
			ADHandler.getLockedOutAccounts(domainName,loginId,distinguishedName,attributeList,psoList, domLockDur,listener,filterProps);
		}
		else{
			reportLogger.log(Level.INFO, "Error in Getting Locked Out Accounts");
		}
	}
	
	public void start(ArrayList attributeList, HttpServletRequest request, JSONObject requestObj) {
			try{
				HttpSession session	= request.getSession();
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				checkAttributeList(attributeList);
				ArrayList containerList = getContainerList(request,requestObj);
				JSONObject dnDomainNameMap = (JSONObject)requestObj.get("dnDomainNameMap");
				Properties searchFilters = new Properties();
	 			// The don't-inherit list is built only when the request sets DONT_INHERIT_OUS
	 			// true, and it holds the inherited domainName value.
	 			if(requestObj.has("DONT_INHERIT_OUS") && requestObj.getBoolean("DONT_INHERIT_OUS")){
	 				searchFilters.put("DOMAIN_VS_DONT_INHERIT_OUS", (new JSONArray()).put(domainName));
	 			}
	 			// Starts the worker and returns at once; unlike executeTask it does not wait.
	 			Action action = new Action(loginId,containerList,attributeList,this,dnDomainNameMap,searchFilters);
				action.start();
			}catch(Exception e) {
				e.printStackTrace();
			}
	}
	
	public class Action extends Thread{
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private JSONObject dnDomainNameMap = null;
		private Long loginId = null;
		private Properties searchFilters = new Properties();
		
		public Action(Long loginId,ArrayList list,ArrayList attributeList,NativeListener li,JSONObject map,Properties searchFilters){
			this.loginId = loginId;
			containerList = list;
			this.attributeList = attributeList;
			listener = li;
			dnDomainNameMap = map;
			this.searchFilters = searchFilters;
		}
		
		public void run() {
			guidList = new ArrayList();
			Hashtable tableProps = getQueueProps();
			for(int i=0;i<containerList.size();i++){
				try{
					List<String> filterValues = new ArrayList<String>();
					String dn = (String)containerList.get(i);
					// attribute stays empty unless a filter entry replaces this container.
					String attribute ="";
					// A container entry that is also a key in searchFilters, such as the memberOf
					// key executeTask adds, names an attribute; its JSON string gives the real
					// containerDN and the filterValues, and the search repeats once per value.
					if(searchFilters.containsKey(dn)){
						JSONObject filterProps = new JSONObject((String)searchFilters.get(dn));
						attribute = dn;
						dn = filterProps.optString("containerDN");
						filterValues = JSONUtil.convertJSONArrayToList(filterProps.optJSONArray("filterValues"));
					}
					else{
						// A single empty value means one unfiltered pass.
						filterValues.add("");
					}
					for(String value : filterValues){
						domainName = (String)dnDomainNameMap.get(dn);
						// Searches run only when reportId equals 1; otherwise nothing happens for
						// this container.
						if(reportId != null && reportId == 1)
						{
							Properties props = new Properties();
							if(value != null && !value.equals("")){
								props.setProperty(attribute,value);
								// Filtered passes switch result handling to addOrUpdate, and the
								// shared tableProps keeps that value for later passes.
								tableProps.put("resultHandling","addOrUpdate");
							}
							queue.setTableProps(tableProps);
							JSONArray dontInheritDomainlist = (JSONArray)searchFilters.get("DOMAIN_VS_DONT_INHERIT_OUS");
							if(dontInheritDomainlist != null  && JSONUtil.hasObject(dontInheritDomainlist, domainName)){
								props.setProperty("DONT_INHERIT_OUS", "true");
							}
							doAction(domainName,loginId,dn,attributeList,listener,props);
							updateQueue();
						}
					}
				}catch(Exception e){
					// Any failure ends the whole loop, leaving later containers unsearched and
					// errorMessage set.
					e.printStackTrace();
					errorMessage = e.getMessage();
					break;
				}
			}
			// Resets the counters before signalling completion.
			updatedCount = 0;
			totalCount=0;
			completedAction();
		}
	}
	
	/**
	 * Scheduled entry: collects memberOf and don't-inherit settings from inputs, creates the
	 * generation record, then polls the worker every 200 ms until isCompleted is true.
	 */
	public void executeTask(ArrayList containerList,JSONObject dnDomainNameMap,JSONObject inputs){
		try{
			Properties searchFilters = new Properties();
			try{
				if(inputs != null){
					Iterator it = inputs.keys();
					while(it.hasNext()){
						String key = (String)it.next();
						Object value = inputs.get(key);
						if(key.equalsIgnoreCase("searchFilters")){
							JSONObject searchValue = inputs.getJSONObject(key);
		 					// Stored as a JSON string because Action.run parses it back with new
		 					// JSONObject.
		 					searchFilters.put("memberOf", searchValue.getJSONObject("memberOf").toString());
						}
						else if(key.equalsIgnoreCase("DOMAIN_VS_DONT_INHERIT_OUS")){
							searchFilters.put("DOMAIN_VS_DONT_INHERIT_OUS", value);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			reportLogger.log(Level.INFO,"Execute Task Started ");
			isCompleted = false;
			Hashtable reportProps = new Hashtable();
			reportProps.put("REPORT_ID",reportId);
			reportProps.put("LOGIN_ID",loginId);
			reportProps.put("DOMAIN_NAME",dnDomainNameMap.get((String)containerList.get(0)));
			reportProps.put("DESCRIPTION",title+"_"+desc);
			reportProps.put("STATUS",new Long(0));
 			generationId = ReportHandler.addReportGenerationDetails(reportProps);
 			// The worker runs with login id 1L, while the generation record uses the loginId
 			// field.
 			Action action = new Action(1L,containerList,getAttributeList(),this,dnDomainNameMap,searchFilters);
 			action.start();
			while(!isCompleted) {
				try {
					Thread.sleep(200);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Status 1 is written even when the worker set errorMessage.
			ReportHandler.updateReportGenerationDetails(generationId,1,title+"_"+desc,loginId);
			reportLogger.log(Level.INFO,"Execute Task Completed");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
