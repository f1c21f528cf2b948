/*
 * Builds the soon-to-expire account and password reports. start (from a servlet request) or
 * executeTask (scheduled) turns a day count into a millisecond window and launches an Action
 * thread. That thread walks each container, expands optional per-attribute filter values, and
 * picks an ADHandler query through one of the doAction overloads according to reportId. Results
 * flow through the inherited queue via updateQueue, and the thread ends with completedAction.
 * executeTask blocks, polling isCompleted every 200 ms, before it records the finished generation;
 * the thread writes shared inherited fields such as domainName, errorMessage and guidList.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class SoonToExpireListener extends AbstractListener {

	private static Logger reportLogger=Logger.getLogger("ReportLogger");

	public void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList,NativeListener listener)throws Exception{}//do nothing

	/**
	 * Password query in which maxtime and time are absolute epoch-millisecond bounds, computed in
	 * run's non-PSO branch.
	 */
	public void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList,NativeListener listener, long maxtime, long time, Properties searchFilters)throws Exception{
		reportLogger.log(Level.INFO,"Scheduling the Soon-To-Expire Password Report Task............");
		ADHandler.getSoonToPasswordExpireUsers(domainName, loginId, distinguishedName,attributeList,listener,maxtime,time,searchFilters);
	}
	
	/**
	 * Password query for domains with password settings objects; domMaxPwdAgeTime and reportTime
	 * arrive in 100-nanosecond units (seconds times 10,000,000 and milliseconds times 10,000 in
	 * run).
	 */
	public void doAction(String domainName, Long loginId, String dn,ArrayList attributeList, ArrayList psoList, long domMaxPwdAgeTime,long reportTime, NativeListener listener, Properties searchFilters)throws Exception{
		reportLogger.log(Level.INFO,"Scheduling the Soon-To-Expire Password Report Task............");
		ADHandler.getSoonToPasswordExpireUsersForW2K8(domainName, loginId, dn,attributeList,psoList,domMaxPwdAgeTime,reportTime,listener,searchFilters);
	}

	public void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList,NativeListener listener, long time, Properties searchFilters)throws Exception{
		reportLogger.log(Level.INFO,"Scheduling the Soon-To-Expire Account Report Task............");
		// Moves the calendar to today's midnight; milliseconds are not cleared, so up to 999 ms of
		// the current second remain.
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		long currentDayTime=System.currentTimeMillis();
		long maxtimetocheck=cal.getTimeInMillis();
		// Turns the window length into an absolute cutoff: day=7 adds 604,800,000 ms, giving
		// midnight seven days after the start of today.
		time += maxtimetocheck;
		ADHandler.getSoonToExpireUsers(domainName, loginId,distinguishedName,attributeList,listener,time,searchFilters);
	}	
	
	public void start(ArrayList attributeList, HttpServletRequest request, JSONObject requestObj){
		try{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			checkAttributeList(attributeList);
			Map inputParams = new HashMap();
			// Defaults to 7 days when the parameter is absent or not a valid long.
			long day=7;
			if(request.getParameter("day") != null){
				try{
					day=Long.parseLong(request.getParameter("day"));
				}catch(Exception e){
					day=7;
					e.printStackTrace();
				}
			}
			// Day count in milliseconds, for example 7 becomes 604,800,000; the math is done in
			// long because day is long.
			long time = day*24*60*60*1000;
			ArrayList containerList = getContainerList(request, requestObj);
			// Maps each container DN to its domain name; run looks up the domain for every query
			// through it.
			JSONObject dnDomainNameMap = (JSONObject) requestObj.get("dnDomainNameMap");
			String domainList[]=request.getParameterValues("DOMAINS");
			inputParams.put("domain", StringUtil.getStringFromArray(domainList));
			requestObj.put("inputParams", inputParams);
			desc = getDescription("adssp.reports.adreport.stea.domain_desc", day, domainList, dnDomainNameMap);
			// Passes this listener as the NativeListener for ADHandler results; this constructor
			// leaves searchFilters empty, so no filter or DONT_INHERIT_OUS handling applies.
			Action action = new Action(loginId,containerList,attributeList,time,this, dnDomainNameMap);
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
		 * Defaults to an empty set so run works when the constructor without filters is used.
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
			// Null when no such filter was given, in which case DONT_INHERIT_OUS is never set.
			JSONArray dontInheritDomainlist = (JSONArray)searchFilters.get("DOMAIN_VS_DONT_INHERIT_OUS");
			guidList = new ArrayList();
			Hashtable tableProps = getQueueProps();
			for(int i=0;i<containerList.size();i++){
				try{
					List<String> filterValues=new ArrayList<String>();
					String dn = (String)containerList.get(i);
					// A "memberOf" entry stands for a group filter instead of a container DN.
					boolean isGroup = "memberOf".equalsIgnoreCase(dn);
					String attribute = "";
					// An entry that is a searchFilters key holds JSON text with the real
					// containerDN and a filterValues array, and one query runs per value with
					// attribute=value; any other entry gets a single empty value, meaning one
					// unfiltered query.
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
							// tableProps is shared across iterations, so once any filtered query
							// runs, every later query also uses addOrUpdate result handling.
							tableProps.put("resultHandling","addOrUpdate");
						}
						// Group filter entries never get the DONT_INHERIT_OUS flag, even when
						// their domain is listed.
						if(!isGroup && dontInheritDomainlist != null && JSONUtil.hasObject(dontInheritDomainlist, domainName)){
							props.setProperty("DONT_INHERIT_OUS", "true");	
						}
						queue.setTableProps(tableProps);				
						// reportId 2 runs the password queries and 4 the account query; any other
						// id issues no query for the container.
						if(reportId!=null && reportId==2){
							JSONObject policy = DomainHandler.getPolicies(domainName, loginId);
							String domMaxPwdAge = policy.optString("maxPwdAge");	
							// Days converted to 100-nanosecond units; an empty or non-numeric
							// maxPwdAge throws here and ends the loop through the catch below.
							long domMaxPwdAgeTime = Long.parseLong(domMaxPwdAge) * 24 * 60 * 60 * 10000000L;
							ArrayList psoList=DomainHandler.getPSObjects(domainName);
							String domainFuncLevel=DomainUtil.getDomainFunctionalLevel(domainName,loginId);
							// The PSO query is used only for the two Windows Server 2008
							// functional levels and a non-empty PSO list; otherwise the
							// domain-wide age is used.
							if(domainFuncLevel!=null && (domainFuncLevel.equalsIgnoreCase("Windows Server 2008")|| domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2")) && psoList!=null && !psoList.isEmpty()){
								long reportTime = time*10000;
								//do the W2k8 changes for sopl
								doAction(domainName, loginId, dn, attributeList,psoList,domMaxPwdAgeTime,reportTime, listener, props);
								updateQueue();
							}else if(domMaxPwdAge!=null && !domMaxPwdAge.equals("0")){
								long currTime = System.currentTimeMillis();
								long pwdAge = Long.parseLong(domMaxPwdAge) * 24 * 60 * 60 * 1000L;
								long l = currTime - pwdAge;
								// Example: maxPwdAge 42 days and a 7-day window give l = now-42d
								// and tt = now-35d, so passwords set in that span reach 42 days
								// within the next 7; when the window exceeds the age, tt is held
								// at now.
								long tt = (pwdAge < time) ? currTime : (currTime - (pwdAge - time));
								doAction(domainName, loginId, dn, attributeList,listener,l,tt,props);
								updateQueue();
							}else {
								// Reached when the domain maximum password age is "0", so no
								// window can be computed.
								errorMessage = rb.getString("adssp.reports.adreport.step.error_desc");
							}
						}else if(reportId!=null && reportId==4){
							doAction(domainName, loginId, dn, attributeList,listener,time, props);
							updateQueue();
						}				
					}
				}catch(Exception e){
					e.printStackTrace();
					errorMessage = e.getMessage();
					break;
				}
			}
			// Counters are reset and completedAction runs after every loop, including one cut
			// short by a break.
			updatedCount = 0;
			totalCount = 0;
			completedAction();
		}
	}
	@Override
	public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap,JSONObject inputs) {
		try {

			int noOfDays=7;
			Properties searchFilters = new Properties();
			try{
				if(inputs!=null){
					for(Iterator it = inputs.keys();it.hasNext();){
						String key=(String)it.next();
						Object value=inputs.get(key);
						if(key.equalsIgnoreCase("noOfDays") || key.equals("ACC_EXPIRY_DAYS")){
							noOfDays=Integer.parseInt(value.toString());
						}else if(key.equalsIgnoreCase("searchFilters")){
							JSONObject searchValue = inputs.getJSONObject(key);
							searchFilters.put("memberOf", searchValue.getJSONObject("memberOf").toString());
						}else if(key.equalsIgnoreCase("DOMAIN_VS_DONT_INHERIT_OUS")){
							searchFilters.put("DOMAIN_VS_DONT_INHERIT_OUS",value);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			reportLogger.log(Level.INFO,"Execute Task Started for SoonToExpire Report noOfDays = "+noOfDays);
			isCompleted=false;
			// Uses the first container's domain for the description; an empty containerList throws
			// here and is caught at the end.
			desc = MessageFormat.format(rb.getString("adssp.reports.adreport.stea.domain_desc"), noOfDays,dnDomainNameMap.get((String)containerList.get(0)));
			Hashtable reportProps=new Hashtable();
			reportProps.put("REPORT_ID",reportId);
			reportProps.put("LOGIN_ID",loginId);
			reportProps.put("DOMAIN_NAME",dnDomainNameMap.get((String)containerList.get(0)));
			reportProps.put("DESCRIPTION",title+"_"+desc);
			reportProps.put("STATUS",new Long(0));
			generationId=ReportHandler.addReportGenerationDetails(reportProps);
			long value=noOfDays*24*60*60*1000l;
			// The scheduled run always uses login id 1.
			Action action = new Action(Long.valueOf(1),containerList,getAttributeList(),value,this,dnDomainNameMap,searchFilters);
			action.start();
			// Blocks the caller until the thread's completion sets isCompleted, checking every 200
			// ms with no timeout.
			while(!isCompleted){
				try{
					Thread.sleep(200);
				}catch(Exception e){e.printStackTrace();}
			}
			// Marks the generation record with status 1 once the thread has finished.
			ReportHandler.updateReportGenerationDetails(generationId,1,title+"_"+desc,loginId);
			reportLogger.log(Level.INFO,"Execute Task Completed for SoonToExpire Report with generationId = "+generationId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
