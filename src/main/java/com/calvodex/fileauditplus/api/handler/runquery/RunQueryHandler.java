/*
 * Takes a query string from a request's DATA_OBJECT JSON and sends it to several back ends, and
 * also writes a JVM heap dump on demand; both entry points always answer with a JSON object
 * through JsonResponse. The request-level executeQuery may delete data-engine data, pass
 * brace-wrapped queries to the data engine, start a crunch run, and finally hand the same string
 * to CommandManager. Static state is a lazily built singleton and a cached HotSpot diagnostic
 * proxy reused across heap dumps.
 */
package com.calvodex.fileauditplus.api.handler.runquery;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dsp.fileanalysis.component.datacollection.CrunchManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisDataTableUtil;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.cmdprocessor.CommandManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.api.JsonResponse;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RunQueryHandler
{
    private static Logger logger = Logger.getLogger(RunQueryHandler.class.getName());

    private static volatile RunQueryHandler instance = null;

    private static volatile Object hotspotMBean = null;

    public static RunQueryHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (RunQueryHandler.class)
            {
                if (instance == null)
                {
                    instance = new RunQueryHandler();
                }
            }
        }

        return instance;
    }

    private RunQueryHandler()
    {

    }

    public static void executeQuery(HttpServletRequest request, HttpServletResponse response) {
	
    	JSONObject ret = new JSONObject();
       
        try
        {
        	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        	JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        	String query = jsonData.get("query").toString();
        	
        	// The error message is the default; it survives only if the query has 6 or fewer
        	// characters or an exception is thrown before the overload call replaces ret.
        	ret.put("errorMessage", rb.getString("adap.RunQuery.Error_in_query"));
        	// Only a prefix test on the whole string; deleteDEData then demands that the first
        	// space-separated token equal the keyword exactly.
        	if(query.toLowerCase().startsWith("deletededata")){
        		deleteDEData(query);
        	}
            // For "runcrunch 12 34" (13 characters) ret becomes the overload's empty object, since
            // that text is not brace-wrapped, so the error message is dropped.
            if(query.length()>6){
        		ret = executeQuery(query, request, response);
        	}
        	if(query.toLowerCase().startsWith("runcrunch"))
        	{
        		String[] queryparams = query.split(" ");
        		// Needs exactly three tokens, e.g. "runcrunch 12 34" gives ids 12 and 34; a
        		// non-numeric id throws, so the command below is skipped.
        		if(queryparams.length == 3){
        			CrunchManager.getInstance().runCrunchForCrunchId(Long.parseLong(queryparams[1]), Long.parseLong(queryparams[2]));
        		}
        	}
        	// Runs for every query that got this far, including ones already handled above.
        	CommandManager.getInstance().runCommand(query);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Sent whether or not an exception occurred.
        JsonResponse.getInstance().sendResponse(response, ret.toString()); 
    
    }
    /**
     * Uses the second token and, if present, the third; further tokens are ignored, and a lone
     * keyword makes queryparams[1] throw, which the caller catches.
     */
    private static boolean deleteDEData(String query){
    	String[] queryparams = query.split(" ");
    	if(queryparams[0].toLowerCase().equals("deletededata")){
    		if(queryparams.length>2){
    			return FileAnalysisDataTableUtil.deleteDEdata(queryparams[1], queryparams[2]);
    		}else{
    			return FileAnalysisDataTableUtil.deleteDEdata(queryparams[1], null);
    		}
    	}
    	return false;
    }
    public static JSONObject executeQuery(String query, HttpServletRequest request, HttpServletResponse response) {
    	
	    JSONObject ret = new JSONObject();
	    
	    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	    
	    try
	    {				
	        logger.log(Level.INFO,"Going to executeQuery : " + query );
	
	        // Only text whose trimmed form starts with "{" and ends with "}" reaches the data
	        // engine; anything else returns an empty object.
	        if (query.trim().startsWith("{") && query.trim().endsWith("}"))    //Passing only JSON not as a json string
	        {
	            ret = DE.queryConsoleViewActions().executeQuery(query);
	        }
	    }
	    catch (Exception exp1)
	    {
	        exp1.printStackTrace();
	        
	        try
	        {
	        	// The exception's own message is appended to the localized prefix.
	        	ret.put("errorMessage", rb.getString("adap.RunQuery.Error_executing_query") +" "+ exp1.getMessage());
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
	    }
	    
	    return ret;
	}
    public static void createHeapdump(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject ret = new JSONObject();
        
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        
        try
        {
            // The proxy is built once and kept in the static field for later dumps.
            if (hotspotMBean == null)
            {
                final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
                Class clazz;

                clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, clazz);
            }

            // Goes to a logs folder one level above the working directory; the millisecond
            // timestamp keeps repeated dumps from sharing a name.
            String fileName = System.getProperty("user.dir") + File.separator + File.separator + ".." + File.separator + "logs" + File.separator + "java_pid_manual_" + System.currentTimeMillis() + ".hprof";

            // With live set, HotSpot first collects garbage and dumps only reachable objects.
            boolean live = true;
            Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            // Called by reflection because the proxy is held as a plain Object.
            Method m = clazz.getMethod("dumpHeap", String.class, boolean.class);
            m.invoke(hotspotMBean, fileName, live);

            ret.put("success", true);
            ret.put("message", rb.getString("adap.support.heap_dump_successfull"));

        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            try
            {
                // On failure the result has no "success" key, only this message.
                ret.put("message", "Error : " + e.getMessage());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        JsonResponse.getInstance().sendResponse(response, ret.toString());
    }  
}
