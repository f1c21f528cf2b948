/*
 * Builds the password-expired users report: start or executeTask gathers containers and search
 * filters and launches an Action thread, whose run loop resolves each container's domain, reads
 * its maxPwdAge policy and picks one of two ADHandler searches. Domains with password settings
 * objects use the W2K8 search with the domain maximum age in 100-nanosecond ticks; other domains
 * use the older search with a millisecond cutoff, and only when maxPwdAge is not zero. Results
 * come back through this listener into the shared queue, and updateQueue runs after each search.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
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

public class PwdExpiredUsersListener extends AbstractListener
{
	private static Logger reportLogger=Logger.getLogger("ReportLogger");
	
	/**
	 * Left empty: the run loop calls only the seven- and eight-argument overloads.
	 */
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
		
	}
	/**
	 * currentALLUsersTime is the millisecond cutoff computed in run; filterProps carries the
	 * per-value attribute filter and the DONT_INHERIT_OUS flag.
	 */
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener,long currentALLUsersTime,Properties filterProps) throws Exception
	{
		ADHandler.getPasswordExpiredUsers(domainName, loginId, distinguishedName, attributeList, listener,currentALLUsersTime,filterProps);
	}

	/**
	 * ADHandler receives the PSO list together with the domain maximum age in 100-nanosecond
	 * ticks.
	 */
	public void doAction(String domainName, Long loginId, String dn, ArrayList attributeList, ArrayList psoList, long domMaxPwdAgeTime, NativeListener listener, Properties filterProps) throws Exception
	{
		ADHandler.getPasswordExpiredUsersForW2K8(domainName, loginId, dn, attributeList, psoList, domMaxPwdAgeTime, listener, filterProps);
	}
	
	public void start(ArrayList attributeList, HttpServletRequest request, JSONObject requestObj)
	{
    	HttpSession session=request.getSession();
	    // The session login id is passed to the Action and on to every DomainHandler and ADHandler
	    // call.
	    Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    	try
        {
    		checkAttributeList(attributeList);
    		HashMap inputParams=new HashMap();
    		ArrayList containerList=getContainerList(request,requestObj);
    		
    		JSONObject dnDomainNameMap=(JSONObject)requestObj.get("dnDomainNameMap");
    		
        	String[] domainList = request.getParameterValues("DOMAINS");
        	inputParams.put("domain", StringUtil.getStringFromArray(domainList));
        	requestObj.put("inputParams",inputParams);
    		desc=getDescription("adssp.reports.common.text.report_generated",null,domainList,dnDomainNameMap);
    		
        	Properties searchFilters = new Properties();

        	// Only a true flag adds the list; run then sets DONT_INHERIT_OUS on searches in a
        	// listed domain unless the container is the memberOf filter.
        	if (requestObj.has("DONT_INHERIT_OUS") && requestObj.getBoolean("DONT_INHERIT_OUS")) {
        		searchFilters.put("DOMAIN_VS_DONT_INHERIT_OUS", new JSONArray().put(domainName));
        	}

    		// Any exception before this point is printed, and no Action is started.
    		Action action=new Action(loginId,containerList,attributeList,this,dnDomainNameMap, searchFilters);
    		action.start();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	public class Action extends Thread
	{
		private ArrayList containerList=null;
		private ArrayList attributeList=null;
		private NativeListener listener=null;
		private JSONObject dnDomainNameMap=null;
		private Long loginId=null;
		private Properties searchFilters = new Properties();
		
		/**
		 * Leaves searchFilters empty, so run finds no filter entries and no DONT_INHERIT_OUS
		 * domain list.
		 */
		public Action(Long loginId,ArrayList list,ArrayList attributeList,NativeListener li,JSONObject dnDomainNameMap)
		{
			this.loginId=loginId;
			this.containerList=list;
			this.attributeList=attributeList;
			this.listener=li;
			this.dnDomainNameMap=dnDomainNameMap;
		}

		public Action(Long loginId,ArrayList list,ArrayList attributeList,NativeListener li,JSONObject dnDomainNameMap, Properties searchFilers)
		{
			this.loginId=loginId;
			this.containerList=list;
			this.attributeList=attributeList;
			this.listener=li;
			this.dnDomainNameMap=dnDomainNameMap;
			this.searchFilters = searchFilers;
		}

		public void run()
		{
			JSONArray dontInheritDomainlist = (JSONArray) searchFilters.get("DOMAIN_VS_DONT_INHERIT_OUS");
			// tableProps is fetched once and shared by every container and filter value, so
			// changes made inside the loop persist.
			guidList=new ArrayList();
			Hashtable tableProps=getQueueProps();
			for(int i=0;i<containerList.size();i++)
			{
				try
				{
					List<String> filterValues = new ArrayList();
					String dn=(String)containerList.get(i);
					// The literal entry memberOf marks a group filter: its searchFilters value is
					// a JSON string holding containerDN and filterValues, and each value becomes
					// one search under that DN.
					boolean isGroup = "memberOf".equalsIgnoreCase(dn);
					String attribute = "";
					if(searchFilters.containsKey(dn)) {
						JSONObject filterProps = new JSONObject((String) searchFilters.get(dn));
						attribute = dn;
						dn = filterProps.optString("containerDN");
						filterValues = JSONUtil.convertJSONArrayToList(filterProps.optJSONArray("filterValues"));
					} else {
						// Without a filter entry, a single empty value gives exactly one
						// unfiltered pass for the container.
						filterValues.add("");
					}
					for (String value : filterValues) {
						domainName=(String)dnDomainNameMap.get(dn);
						Properties props = new Properties();
						if(value != null && !value.equals("")) {
							value = StringUtil.ldapEscape(value);
							props.setProperty(attribute, value);
							// Once set, addOrUpdate stays in the shared tableProps for all later
							// passes.
							tableProps.put("resultHandling", "addOrUpdate");
						}

						if (!isGroup && dontInheritDomainlist != null && JSONUtil.hasObject(dontInheritDomainlist, domainName))
						{
							props.setProperty("DONT_INHERIT_OUS", "true");
						}

						queue.setTableProps(tableProps);
						
						reportLogger.log(Level.INFO,"Getting the Pwd Expired User Reports for the domain "+domainName);
						
						JSONObject policy = DomainHandler.getPolicies(domainName, loginId);
						String domMaxPwdAge = policy.optString("maxPwdAge");
						// Days become 100-nanosecond ticks: 42 days gives 42 * 86400 * 10000000 =
						// 36,288,000,000,000. An empty maxPwdAge makes parseLong throw, and the
						// generic catch records the message for this container.
						long domMaxPwdAgeTime = Long.parseLong(domMaxPwdAge) * 24 * 60 * 60 * 10000000;

						ArrayList psoList = DomainHandler.getPSObjects(domainName);
						// With password settings objects present, this search runs even when
						// maxPwdAge is 0.
						if((psoList != null) && ! psoList.isEmpty())
						{
							doAction(domainName, loginId, dn, attributeList, psoList, domMaxPwdAgeTime, listener, props);
							updateQueue();
						}
						else
						{
							if((domMaxPwdAge != null) && (!domMaxPwdAge.equals("0")))//a maxPwdAge of 0 means passwords never expire
							{
								long l=System.currentTimeMillis();
								
								// For a maxPwdAge of 42, this subtracts 42 * 86400 * 1000 =
								// 3,628,800,000 ms from the current time.
								l=l-(Long.parseLong(domMaxPwdAge)*24*60*60*1000);
								
								reportLogger.log(Level.INFO,"The pass expired time : "+l);
								doAction(domainName,loginId,dn,attributeList,listener,l,props);
								updateQueue();
							}
							else if(updateDetails)
							{
								// With no expiry policy and no PSOs, no search runs; this message
								// is set only when updateDetails is true.
								errorMessage=rb.getString("adssp.reports.adreport.pwd_expired.error_desc");
							}
						}
					}	
				}
				catch(NativeException ne)
				{
					// Errors are handled per container: the message is kept and the loop moves on,
					// so a later failure replaces an earlier message.
					errorMessage = ne.getExceptionMsg();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMessage=e.getMessage();
				}
			}
			// executeTask keeps polling isCompleted after this point.
			updatedCount=0;
			totalCount=0;
			completedAction();
		}
	}
	
	public void executeTask(ArrayList containerList,JSONObject dnDomainNameMap,JSONObject inputs)
	{
		try
		{
			Properties searchFilters = new Properties();
			
			try
			{
				if(inputs != null) {
					Iterator it = inputs.keys();
					while(it.hasNext()) {
						String key = (String) it.next();
						Object value = inputs.get(key);
						if(key.equalsIgnoreCase("searchFilters")) {
							JSONObject searchValue = inputs.getJSONObject(key);
							// The memberOf filter is stored as a JSON string because run rebuilds
							// it with new JSONObject(String); a parse error here is printed, and
							// the task continues with the filters gathered so far.
							searchFilters.put("memberOf", searchValue.getJSONObject("memberOf").toString());
						} else if(key.equalsIgnoreCase("DOMAIN_VS_DONT_INHERIT_OUS")) {
							searchFilters.put("DOMAIN_VS_DONT_INHERIT_OUS", value);
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			this.errorMessage=null;
			reportLogger.log(Level.INFO,"Execute Task Started called for the Pwd Expired Report");
			this.isCompleted=false;
			// The description and the report domain both come from the first container's domain;
			// an empty containerList throws, and the outer catch ends the task.
			this.desc = MessageFormat.format(this.rb.getString("adssp.reports.common.text.report_generated"),new Object[]{dnDomainNameMap.get((String)containerList.get(0))});

			Hashtable reportProps = new Hashtable();
			reportProps.put("REPORT_ID", reportId);
			reportProps.put("LOGIN_ID", this.loginId);
			reportProps.put("DOMAIN_NAME", dnDomainNameMap.get((String)containerList.get(0)));
			reportProps.put("DESCRIPTION",this.title+"_"+this.desc);
			// The generation is recorded with STATUS 0 and updated to 1 once the polling loop
			// ends.
			reportProps.put("STATUS",new Long(0L));
			this.generationId=ReportHandler.addReportGenerationDetails(reportProps);
			// Scheduled runs pass login id 1 instead of a session login.
			Action action=new Action(1L,containerList,this.getAttributeList(),this,dnDomainNameMap, searchFilters);
			action.start();
			// Blocks the calling thread, checking every 200 ms.
			while(!this.isCompleted)
			{
				try
				{
					Thread.sleep(200L);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			ReportHandler.updateReportGenerationDetails(this.generationId,1,this.title+"_"+this.desc,this.loginId);
			reportLogger.log(Level.INFO,"Execute Task Completed for the Pwd Expired Report with generationId = "+this.generationId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
