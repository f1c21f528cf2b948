/*
 * Builds the soon-to-expire password report. start (from a request) or executeTask (scheduled)
 * turns a day count into a millisecond window, where zero days means the time left today, and
 * launches an Action thread. For every container and filter value, that thread queries ADHandler
 * either with the domain's password settings objects or with the domain-wide maximum password age.
 * Results go through the inherited queue via updateQueue, and completedAction ends the thread.
 * executeTask waits on isCompleted before closing the generation record, and both entry points set
 * the stepNoOfDays and desc fields.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoonToPasswordExpireListener extends AbstractListener {

	private static Logger reportLogger=Logger.getLogger("ReportLogger");

	public void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList,NativeListener listener)throws Exception{}//do nothing

	public void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList,NativeListener listener, long maxtime, long time, Properties searchFilters)throws Exception{
		// Query bounded by two absolute epoch-millisecond values, computed in run from the domain
		// maximum password age.
		ADHandler.getSoonToPasswordExpireUsers(domainName, loginId, distinguishedName,attributeList,listener,maxtime,time,searchFilters);
	}
	
	/**
	 * PSO-aware query; domMaxPwdAgeTime and reportTime are in 100-nanosecond units, converted in
	 * run.
	 */
	public void doAction(String domainName, Long loginId, String dn,ArrayList attributeList, ArrayList psoList, long domMaxPwdAgeTime,long reportTime, NativeListener listener, Properties searchFilters)throws Exception{
		ADHandler.getSoonToPasswordExpireUsersForW2K8(domainName, loginId, dn,attributeList,psoList,domMaxPwdAgeTime,reportTime,listener,searchFilters);
	}

	public void start(ArrayList attributeList, HttpServletRequest request, JSONObject requestObj){
		try{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			checkAttributeList(attributeList);
			Map inputParams = new HashMap();
			// Falls back to 7 days when the parameter is missing or unparsable.
			long day=7;
			if(request.getParameter("day") != null){
				try{
					day=Long.parseLong(request.getParameter("day"));
				}catch(Exception e){
					day=7;
					e.printStackTrace();
				}
			}
			// Day count in milliseconds, for example 7 becomes 604,800,000; day=0 is replaced by
			// the time remaining today.
			long time = day*24*60*60*1000;
			if(day==0)
				time=TimeZoneUtil.getRemainingTimeToday();
			ArrayList containerList = getContainerList(request, requestObj);
			JSONObject dnDomainNameMap = (JSONObject) requestObj.get("dnDomainNameMap");
			String domainList[]=request.getParameterValues("DOMAINS");
			inputParams.put("domain", StringUtil.getStringFromArray(domainList));
			// Keeps the requested day count with the report inputs as text.
			inputParams.put("STEPDays", String.valueOf(day));
			requestObj.put("inputParams", inputParams);
			desc = getDescription("adssp.reports.adreport.step.domain_desc", day, domainList, dnDomainNameMap);
			// The interactive path stores the day count as given, while executeTask stores one
			// less.
			stepNoOfDays = String.valueOf(day);
			Properties searchFilters = new Properties();
			// Uses the inherited domainName field as it stands at this moment, not the DOMAINS
			// parameter.
			if(requestObj.has("DONT_INHERIT_OUS") && requestObj.getBoolean("DONT_INHERIT_OUS")) {
				searchFilters.put("DOMAIN_VS_DONT_INHERIT_OUS",new JSONArray().put(domainName));
			}
			Action action = new Action(loginId,containerList,attributeList,time,this, dnDomainNameMap,searchFilters);
			action.start();
		}catch(Exception e){e.printStackTrace();}
	}
	
	public class Action extends Thread{
		private ArrayList containerList=null;
		private ArrayList attributeList=null;
		private NativeListener listener=null;
		private long time=-1;//in milliseconds
		private JSONObject dnDomainNameMap = null;
		private Long loginId=null;
		/**
		 * Empty by default so run needs no null check on the filters.
		 */
		private Properties searchFilters = new Properties();

		public Action(Long loginId, ArrayList list, ArrayList attributeList, long time, NativeListener li, JSONObject dnDomainNameMap){
			this.loginId = loginId;
			this.containerList=list;
			this.attributeList=attributeList;
			this.listener=li;
			this.dnDomainNameMap = dnDomainNameMap;
			this.time = time;
		}

		public Action(Long loginId, ArrayList list, ArrayList attributeList, long time, NativeListener li, JSONObject dnDomainNameMap, Properties searchFilters){
			this.loginId = loginId;
			this.containerList=list;
			this.attributeList=attributeList;
			this.listener=li;
			this.dnDomainNameMap = dnDomainNameMap;
			this.time = time;
			this.searchFilters = searchFilters;

		}

		public void run(){
				
			// Null unless a domain list was supplied; then no entry gets DONT_INHERIT_OUS.
			JSONArray dontInheritDomainlist = (JSONArray)searchFilters.get("DOMAIN_VS_DONT_INHERIT_OUS");
			guidList = new ArrayList();
			Hashtable tableProps = getQueueProps();
			for(int i=0;i<containerList.size();i++){
				try{
					List<String> filterValues=new ArrayList<String>();
					String dn = (String)containerList.get(i);
					boolean isGroup = "memberOf".equalsIgnoreCase(dn);
					String attribute = "";
					// A filtered entry's JSON gives the real containerDN and its filterValues,
					// with one query per value; an unfiltered entry gets one empty value and so
					// one query.
					if(searchFilters.containsKey(dn)){
						JSONObject filterProps=new JSONObject((String)searchFilters.get(dn));
						attribute=dn;
						dn=filterProps.optString("containerDN");
						filterValues=JSONUtil.convertJSONArrayToList(filterProps.optJSONArray("filterValues"));
					}else{
						filterValues.add("");
					}
					for(String value:filterValues){
						domainName = (String)dnDomainNameMap.get(dn);
						Properties props = new Properties();
						if(value!= null && !value.equals("")){
							value = StringUtil.ldapEscape(value);
							props.setProperty(attribute, value);
							// tableProps is shared, so after one filtered query all later queries
							// keep addOrUpdate handling.
							tableProps.put("resultHandling","addOrUpdate");
						}
						// Group filter entries are excluded from the DONT_INHERIT_OUS flag.
						if(!isGroup && dontInheritDomainlist != null && JSONUtil.hasObject(dontInheritDomainlist, domainName)){
							props.setProperty("DONT_INHERIT_OUS", "true");	
						}		
						queue.setTableProps(tableProps);
						JSONObject policy = DomainHandler.getPolicies(domainName, loginId);
						String domMaxPwdAge = policy.optString("maxPwdAge");	
						// Parsed before the null and "0" checks, so an empty or non-numeric age
						// throws and skips this container.
						long domMaxPwdAgeTime = Long.parseLong(domMaxPwdAge) * 24 * 60 * 60 * 10000000L;
						ArrayList psoList=DomainHandler.getPSObjects(domainName);
						// Any non-empty PSO list selects the PSO query, with no check of the
						// domain functional level.
						if(psoList!=null && !psoList.isEmpty()){
							// Milliseconds times 10,000 gives 100-nanosecond units, for example 7
							// days becomes 6,048,000,000,000.
							long reportTime = time*10000;
							//do the W2k8 changes for sopl
							doAction(domainName, loginId, dn, attributeList,psoList,domMaxPwdAgeTime,reportTime, listener, props);
							updateQueue();
						}else if(domMaxPwdAge!=null && !domMaxPwdAge.equals("0")){
							long currTime = System.currentTimeMillis();
							long pwdAge = Long.parseLong(domMaxPwdAge) * 24 * 60 * 60 * 1000L;
							long l = currTime - pwdAge;
							// With a 42-day age and a 7-day window, l = now-42d and tt = now-35d;
							// a window longer than the age holds tt at now.
							long tt = (pwdAge < time) ? currTime : (currTime - (pwdAge - time));
							doAction(domainName, loginId, dn, attributeList,listener,l,tt,props);
							updateQueue();
						}else {
							errorMessage = rb.getString("adssp.reports.adreport.step.error_desc");
						}					
					}
				}catch(NativeException ne){
					errorMessage = ne.getExceptionMsg();	
				}catch(Exception e){
					e.printStackTrace();
					errorMessage = e.getMessage();
				}
			}
			// completedAction always runs once all containers are processed.
			updatedCount = 0;
			totalCount = 0;
			completedAction();
		}
	}
	@Override
	public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap,
			JSONObject defaultTaskInput) {
		try{
			// Cleared so a previous run's error does not carry over.
			errorMessage = null;
			int noOfDays=7;
			Properties searchFilters = new Properties();
			try{
				if(defaultTaskInput!=null){
					for(Iterator it = defaultTaskInput.keys();it.hasNext();){
						String key=(String)it.next();
						Object value=defaultTaskInput.get(key);
						// Either key sets the day count; both are matched ignoring case.
						if(key.equalsIgnoreCase("noOfDays") || key.equalsIgnoreCase("PWD_EXPIRY_DAYS")){
							noOfDays=Integer.parseInt(value.toString());
						}else if(key.equalsIgnoreCase("searchFilters")){
							JSONObject searchValue = defaultTaskInput.getJSONObject(key);
							searchFilters.put("memberOf", searchValue.getJSONObject("memberOf").toString());
						}else if(key.equalsIgnoreCase("DOMAIN_VS_DONT_INHERIT_OUS")){
							searchFilters.put("DOMAIN_VS_DONT_INHERIT_OUS",value);
						}
					}
				}
			}catch(Exception ex){
				reportLogger.log(Level.INFO," Exception in SoonToPasswordExpireListener-executeTask-inputs, Container List : "+containerList +", DNVsDomainMap : "+dnDomainNameMap );
				ex.printStackTrace();
				// A read failure forces the default of 7 days, even if another value was already
				// read.
				noOfDays=7;
			}
			// Stored as one less than the configured days, for example 7 becomes "6".
			stepNoOfDays = String.valueOf(noOfDays-1);
			reportLogger.log(Level.INFO,"Execute Task Started for SoonToPasswordExpire Report stepNoOfDays = "+stepNoOfDays);
			isCompleted=false;
			desc = MessageFormat.format(rb.getString("adssp.reports.adreport.step.domain_desc"),noOfDays,dnDomainNameMap.get((String)containerList.get(0)));
			// Replaces the literal placeholders left after MessageFormat with the day count and
			// the first container's domain.
			desc=desc.replace("%days%", String.valueOf(noOfDays));
			desc=desc.replace("%domainName%",((String)dnDomainNameMap.get((String)containerList.get(0))));
			Hashtable reportProps=new Hashtable();
			reportProps.put("REPORT_ID",reportId);
			reportProps.put("LOGIN_ID",loginId);
			reportProps.put("DOMAIN_NAME",dnDomainNameMap.get((String)containerList.get(0)));
			reportProps.put("DESCRIPTION",title+"_"+desc);
			reportProps.put("STATUS",new Long(0));
			generationId=ReportHandler.addReportGenerationDetails(reportProps);
			long value=noOfDays*24*60*60*1000l;
			// Zero days limits the window to the time remaining today.
			if(noOfDays==0)
				value = TimeZoneUtil.getRemainingTimeToday();
			// Scheduled runs always use login id 1.
			Action action = new Action(Long.valueOf(1),containerList,getAttributeList(),value,this,dnDomainNameMap,searchFilters);
			action.start();
			// Polls every 200 ms with no timeout until the thread's completion sets isCompleted.
			while(!isCompleted){
				try{
					Thread.sleep(200);
				}catch(Exception e){e.printStackTrace();}
			}
			ReportHandler.updateReportGenerationDetails(generationId,1,title+"_"+desc,loginId);
			reportLogger.log(Level.INFO,"Execute Task Completed for SoonToPasswordExpire Report with generationId = "+generationId);
		}catch(Exception e){e.printStackTrace();}
	}


}
