/*
 * Serves the admin dashboard's scheduler screens: listing schedules, showing one schedule's
 * settings, enabling or disabling one, and saving its timing and input parameters. Every read or
 * change of a single schedule is first checked against the fixed list in dashboardSchedulers, and
 * a name outside it is refused with the not_authorized key. The list view passes each schedule's
 * Properties through setCustomPropsForSchList, which in turn calls getLastRunErrorList to turn raw
 * last-run status tables into localized messages. Each public handler catches its own exceptions,
 * logs them and still writes whatever JSON it has built, so callers always get a response body.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardUpdaterServlet {
    private static final Logger LOGGER = Logger.getLogger(DashboardUpdaterServlet.class.getName());
    private static String defBackupDir = new File(System.getProperty("server.home")).getAbsolutePath();
    
    /**
     * The only schedule names these handlers will read or change; the name lookups in
     * getSchedulersList, enableDisableScheduler and saveScheduler all use exact, case-sensitive
     * matches against this list.
     */
    private static ArrayList<String> dashboardSchedulers=new ArrayList<String>(Arrays.asList(new String[] {"adssp.xml.schedule.name.adupdate","adssp.xml.schedule.name.dashboard_lockedoutuser","adssp.xml.schedule.name.dashboard_pwdexpireduser","adssp.xml.schedule.name.dashboard_soontoexpireuser"}));
    
    /**
     * Held in a volatile field so that the double-checked locking in getInstance never hands out a
     * half-built object; only the first caller that finds it null creates the instance.
     */
    private static volatile DashboardUpdaterServlet instance = null;

    public static DashboardUpdaterServlet getInstance(){
        if ( instance == null ){
            synchronized( DashboardUpdaterServlet.class )
            {
                if ( instance == null ){
                    instance= new DashboardUpdaterServlet(  );
                }
            }
        }
        return instance;
    }

    private DashboardUpdaterServlet() {

    }

    /**
     * With a scheduleName parameter this returns that schedule's timing, input parameters and
     * name; without one it returns every default schedule, formatted for display. Both paths add
     * the schedule period choices for the client's locale.
     */
    public void getSchedulersList(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	JSONObject props = new JSONObject();
        try {
        	String scheduleName = request.getParameter("scheduleName");
            if (!StringUtil.isEmpty(scheduleName)) {
            	if(!dashboardSchedulers.contains(scheduleName))
            	{
            		// eSTATUS is set before throwing, so the catch below logs the error and the
            		// response still carries the not_authorized key to the client.
            		props.put("eSTATUS", "adssp.common.error.not_authorized.title");
                	throw new Exception("adssp.common.error.not_authorized.title");
            	}
            	Properties p=SchedulerHandler.getSchedulerProps(scheduleName);
            	HashMap map = (HashMap)p.get("SCHEDULED_AT");
                props.put("SCHEDULED_AT", map);
                props.put("inputParams", p.get("inputParams"));
                props.put("SCHEDULE_NAME", scheduleName);
                
            } else {
            	ArrayList scheduleList = SchedulerHandler.getDefaultSchedulerProps();
            	props.put("scheduleList", setCustomPropsForSchList(request, scheduleList));
            }
            Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
            props.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods(locale));
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, ":: Exception in getSchedulersList ::"+e.getMessage(), e );
        }
        CommonUtil.setResponseJSON(response, props.toString());
    }
    
    /**
     * Each Properties entry is changed in place and added to the returned list. If any entry
     * throws, for example on a null DOMAIN_NAME, the loop stops and only the entries already
     * processed are returned.
     */
    public static ArrayList setCustomPropsForSchList(HttpServletRequest request, ArrayList scheduleList){
    	ArrayList finalScheduleList = new ArrayList();
    	try{
   		 for(int i=0;i<scheduleList.size();i++)
            {
                Properties map=(Properties)scheduleList.get(i);
                HashMap prop = (HashMap)map.get("SCHEDULED_AT");
                String scheduledAt = SchedulerHandler.getScheduledTimeFormat(request, prop);
                String scheduleType = (String)prop.get("SCHEDULE_TYPE");
                String domains  = (String)map.get("DOMAIN_NAME");
                // The full domain list is kept as a JSON array in DOMAIN_NAMES before DOMAIN_NAME
                // is shortened below for display.
                String[] domNames = domains.split(",");
                JSONArray domainNames=new JSONArray();
                for(String domainName:domNames)
                {
                	domainNames.put(domainName);
                }
                // Lists longer than 20 characters are cut to their first 20 plus "...", so a
                // 25-character list shows as 23 characters.
                if(domains.length()>20)
                {
                	domains=domains.substring(0,20)+"...";
                	map.put("DOMAIN_NAME", domains);
                }
                Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
                // SCHEDULE_TIME is read as a Long here and then replaced by this formatted string
                // for the logged-in user, so each map can go through this method only once.
                String nextRunTime = TimeZoneUtil.getTimeInCustomFormat((Long)map.get("SCHEDULE_TIME"), AuthUtil.getUserCredential().getLoginId(), locale);
                
                map.put("DOMAIN_NAMES", domainNames);
                map.put("SCHEDULED_AT_CUSTOM", scheduledAt);
                map.put("SCHEDULE_TYPE", scheduleType);
                map.put("SCHEDULE_TIME", nextRunTime);
                map.put("LAST_RUN_STATUS", getLastRunErrorList(request, (ArrayList)map.get("LAST_STATUS")));
                finalScheduleList.add(map);
            }
    	}
        catch(Exception e)
        {
        	LOGGER.log(Level.SEVERE, ":: Exception in setCustomPropsForSchList ::"+e.getMessage(), e );
        }
   	 return finalScheduleList;
    }
    
    /**
     * Builds ERROR_MSG, a single summary line, and ERROR_LIST, every message, from a list of
     * Hashtables. In each Hashtable the key is a name passed into the message text and the value
     * is either a JSON object of errors or a single status key.
     */
    public static JSONObject getLastRunErrorList(HttpServletRequest request, ArrayList statusList)
    {
    	JSONObject err=new JSONObject();
    	String lastStatus="";
    	ArrayList<String> valList=new ArrayList<String>();
    	ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    	try
    	{
	    	boolean errorOccurance=false;
	    	for(int k=0; k<statusList.size();k++)
	    	{
	    		Hashtable hash=(Hashtable) statusList.get(k);
				for(Enumeration e=hash.keys(); e.hasMoreElements(); )
	            {
				    String key = (String) e.nextElement();
				    String val=(String) hash.get(key);				    
					{
						ArrayList avoidDuplicateList = new ArrayList();
						// A value containing "{" is treated as JSON; any other value is handled as
						// one resource key below.
						if(val.indexOf("{") != -1)
						{
							// JSON status: group the error names sharing the same value
							JSONObject jo = new JSONObject(val);
						    Object[] firstOrderKeyNames = JSONObject.getNames(jo);
						    Hashtable errorListMap = new Hashtable();
						    for (Object firstOrderName : firstOrderKeyNames)
						    {
						    	Object firstOrderValue = jo.get(firstOrderName.toString());
						    	// Groups error names by their shared value: for {"a":"x","b":"x"}
						    	// the map ends with x mapped to the localized text for a, then ",
						    	// ", then the localized text for b.
						    	if(!avoidDuplicateList.contains(firstOrderValue))
						        {
						        	errorListMap.put(firstOrderValue,rb.getString(firstOrderName.toString()));
						    		avoidDuplicateList.add(firstOrderValue);
						        }
						    	else
						        {
						        	String keyName = (String)errorListMap.get(firstOrderValue);
						        	errorListMap.put(firstOrderValue, keyName+", "+rb.getString(firstOrderName.toString()));
						        }					    	
						    }
						    
						    for (Enumeration enumer = errorListMap.keys(); enumer.hasMoreElements();)
					        {
						    	String nextKey = (String) enumer.nextElement();
						    	String keyOccurance = (String)errorListMap.get(nextKey);
						    	
						    	// This native error key is shown with the clearer domain admin
						    	// credentials message instead.
						    	if(nextKey.equals("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong"))
						    	{
						    		nextKey="adssp.custom.error.text.domain_admin_credentials_incorrect";
						    	}						    							    		
						    	valList.add(MessageFormat.format(rb.getString("adssp.admin.schedulelist.update_ad_failed.message"),rb.getString(keyOccurance),rb.getString(nextKey),key));
					        }
						    errorOccurance=true;
						}
						else
						{
							// An empty value becomes the localized yet-to-run text. That text
							// differs from the success key, so it also sets errorOccurance.
							if(StringUtil.isEmpty(val))
							  val=rb.getString("adssp.admin.schedulelist.column.status_msg_yet_to_run");
							  
							if(!"adssp.admin.schedulelist.column.status_msg_success".equalsIgnoreCase(val)) 
							{  
								errorOccurance=true;
								
							}
						  	if (val.equalsIgnoreCase("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong"))
						  	{
						  		val="adssp.custom.error.text.domain_admin_credentials_incorrect";
						  	}	
						  	valList.add(MessageFormat.format(rb.getString("adssp.admin.schedulelist.column.status_msg_fail"),rb.getString(val),key));
						}
					
					}
			    
	            }
	    	}
	    	// No messages means nothing has run; any error picks the first message as the summary;
	    	// otherwise the summary is the success key itself, not localized text.
	    	if(valList.isEmpty())
	    	{
	    		lastStatus=rb.getString("adssp.admin.schedulelist.column.status_msg_yet_to_run");
	    	}
	    	else if(errorOccurance)
	    	{
	    		lastStatus=valList.get(0);
	    	}
	    	else
	    	{
	    		lastStatus = "adssp.admin.schedulelist.column.status_msg_success";
	    	}
	    	
	    	err.put("ERROR_MSG", lastStatus);
	    	err.put("ERROR_LIST", valList);
    	}
    	catch(Exception e)
        {
        	LOGGER.log(Level.SEVERE, ":: Exception in getLastRunErrorList ::"+e.getMessage(), e);
        }
    	return err;
    }
    
    /**
     * Finds the schedule's name from its id and refuses ids whose schedule is not in
     * dashboardSchedulers. Otherwise it passes the id to changeAdminStatus and reports the
     * status-changed key.
     */
    public void enableDisableScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	JSONObject statusJSON = new JSONObject();
        try {
            String schId = request.getParameter("scheduleId");
            
            if(!dashboardSchedulers.contains(SchedulerHandler.getSchedulerProp(schId, "SCHEDULE_NAME")))
        	{
        		statusJSON.put("eSTATUS","adssp.common.error.not_authorized.title");
            	throw new Exception("adssp.common.error.not_authorized.title");
        	}
            
            SchedulerHandler.changeAdminStatus(schId);
            statusJSON.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, ":: Exception in enableDisableScheduler ::"+e.getMessage(), e );
        }
        CommonUtil.setResponseJSON(response, statusJSON.toString());
    }

   
    /**
     * Builds a JSON description of the schedule from request parameters and hands it to
     * SchedulerHandler.updateScheduler. A missing or non-numeric time parameter makes Long.valueOf
     * or Integer.valueOf throw; the error is logged and the response is sent without sSTATUS.
     */
    public void saveScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject();
        try {
            JSONObject map = new JSONObject();
            Long minOfHour = 0L;
            String schType = request.getParameter("SCHEDULE_TYPE");
            String schName = request.getParameter("SCHEDULE_NAME");
            
            if(!dashboardSchedulers.contains(schName))
        	{
        		json.put("eSTATUS","adssp.common.error.not_authorized.title");
            	throw new Exception("adssp.common.error.not_authorized.title");
        	}
            
            map.put("SCHEDULE_NAME", schName);
            map.put("SCHEDULE_TYPE", schType);

            // Hourly schedules take TIME_OF_DAY from the TIME_PERIOD parameter. Only the adupdate
            // schedule also stores a minute-of-hour value with Minutes as its unit.
            if("Hourly".equalsIgnoreCase(schType)) {
                map.put("TIME_OF_DAY", Long.valueOf(request.getParameter("TIME_PERIOD")));
                
                if("adssp.xml.schedule.name.adupdate".equalsIgnoreCase(schName))
                {
                	minOfHour = Long.valueOf(request.getParameter("HOURLY_MINS_OF_HOUR"));
                	map.put("P_UNIT_OF_TIME", "Minutes");
                	map.put("HOURLY_MINS_OF_HOUR", minOfHour);
                }

            } else {
                map.put("DAY_OF_WEEK",Integer.valueOf(request.getParameter("DAY_OF_WEEK")));
                map.put("DATE_OF_MONTH",Integer.valueOf(request.getParameter("DATE_OF_MONTH")));
                map.put("TIME_OF_DAY", Long.valueOf(request.getParameter("TIME_OF_DAY")));
            }
            // each input parameter arrives as "key||value"
            String[] inputParamsArray= request.getParameterValues("ipParams");
            Hashtable ht=new Hashtable();
            if(inputParamsArray!=null){
            	for(String ip:inputParamsArray)
            	{
            		// Splits at the first "||", so "a||b||c" gives key "a" and value "b||c". A
            		// value with no "||" makes substring throw, and the whole save is abandoned.
            		String key=ip.substring(0,ip.indexOf("||"));
            		String val=ip.substring(ip.indexOf("||")+2,ip.length());
            		ht.put(key,val);
            	}
            }
            map.put("inputParams",ht);
            SchedulerHandler.updateScheduler(map);
            LOGGER.log(Level.INFO," The scheduler "+schName+" is modified by "+AuthUtil.getUserCredential().getLoginName()+" of domain "+AuthUtil.getUserCredential().getDomainName());
            json.put("sSTATUS", "adssp.common.text.success_update");
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, ":: Exception in saveScheduler ::"+e.getMessage(), e );
        }
        CommonUtil.setResponseJSON(response, json.toString());
    }
}
