/*
 * Builds the data behind the admin dashboard: the left-hand container layout, the output of each
 * container's component, Highcharts configurations, summary widget counts, PDF exports of SVG
 * charts and the reply to the forced admin prompt. The getContainerData overloads narrow step by
 * step from a raw request parameter to a layout, its default tab and a locale bundle, then reshape
 * the tab's container rows either for this product or for AD360. loadDashboardComponent resolves
 * one container to a data-provider class and an optional generator class, both loaded by name. It
 * then either writes JSON straight to the response and returns null, or returns a view name with
 * its models set as request attributes. All members are static and the logger is the only field,
 * so calls share no state; several methods catch their own exceptions and return an empty, partial
 * or null result instead of throwing.
 */
package com.calvodex.adssp.server.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.scheduler.ScheduleReportsHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.taglib.LayoutTag;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.enrollment.EnrolledUsersReportUtil;
import com.calvodex.adssp.server.reports.enrollment.NonEnrolledUsersReportUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Dashboard specific operations are handled in this class.
 */
public class DashboardHandler implements DashboardConstants
{
    /**
     * Shared logger; loadDashboardComponent logs component models and failures at INFO level
     * through it.
     */
    private static Logger out = Logger.getLogger(DashboardHandler.class.getName());


    /**
     * Entry point for a plain request: the whole parameter set arrives as one JSON string in
     * "dashboardparams", and a malformed or missing value throws from the JSONObject constructor.
     * This path always uses the ADSSP layout formatting, never the AD360 one.
     */
    public static JSONObject getContainerData(HttpServletRequest request) throws Exception
    {
        JSONObject params = new JSONObject(request.getParameter("dashboardparams"));   //No I18N
        return getContainerData(request, params, false);
    }
    /**
     * Loads the layout saved for params.userId and picks that layout's default tab, so a missing
     * or non-numeric "userId" throws JSONException before any layout work is done.
     */
    public static JSONObject getContainerData(HttpServletRequest request, JSONObject params, boolean formatLHSForAD360) throws Exception
    {
        LayoutBean layout = new LayoutBean();

        JSONObject layoutDataModel = layout.getLayout(params.getLong("userId"), null);

        Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
        Long tabId = TabsHandler.getDefaultTabId(layoutId);

        return getContainerData(layout, request, params, tabId, formatLHSForAD360);
    }
    /**
     * Uses an explicit "locale" parameter when one is given and otherwise falls back to the
     * request's locale. Only the first row of the tab's containers is kept on the ADSSP path; the
     * AD360 path keeps every row.
     */
    public static JSONObject getContainerData(LayoutBean layout, HttpServletRequest request, JSONObject params, Long tabId, boolean formatLHSForAD360) throws Exception
    {
        ADSResourceBundle rb = params.has("locale") ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.optString("locale",null))):I18N.getInstance().getBundle(request);
        JSONObject adsLHSContainers = layout.getTabContainerDetails(tabId, rb, false, request);
        if(formatLHSForAD360)
        {
        	formatLHSContainerDataForAD360(adsLHSContainers, params.optString("domainName"));
        }
        else
        {
        	formatLHSForADSSP(adsLHSContainers, params.optString("domainName"));//No I18N
        }
        return adsLHSContainers;
    }

    /**
     * Widens or removes containers in place, working only on the first row of DATA, and afterwards
     * stores that row itself as DATA, so the result holds container objects directly rather than
     * rows of them. Containers default to width 6 and container 3 always gets 12. For the
     * local-users domain every container except id 2 is dropped and the remaining one gets 12, so
     * a row [1,2,3] becomes just [2] with width 12.
     */
    private static void formatLHSForADSSP(JSONObject adsLHSContainers, String domainName) throws Exception 
        {
            JSONArray lhsContainersData = adsLHSContainers.getJSONArray("DATA");//No I18N
            // getJSONArray(0) throws when DATA is empty, and the exception propagates to the
            // getContainerData caller.
            JSONArray lhsData = lhsContainersData.getJSONArray(0);
            
            for(int index = 0 ; index < lhsData.length(); index++)
            {
                JSONObject eachData = lhsData.optJSONObject(index);
                String containerWidth = "6";//No I18N
                // optLong yields 0 when CONTAINER_ID is absent, so for the local-users domain such
                // a container counts as "not 2" and is removed.
                Long containerId = eachData.optLong("CONTAINER_ID");
                    if("localusers.domain".equalsIgnoreCase(domainName))//No I18N
                    {
                        containerWidth = "12";//No I18N
                        
                        if(containerId != 2)
                        {
                            // Stepping the index back after removal makes the element that slid
                            // into this slot get examined on the next pass instead of being
                            // skipped.
                            lhsData.remove(index);
                            index--;
                            continue;
                        }
                    }

                    // The check for container 3 runs after the local-users branch, so under that
                    // domain it is never reached for id 3, which has already been removed.
                    if(eachData.optLong("CONTAINER_ID") == 3)
                {
                    containerWidth = "12";//No I18N
                }

                eachData.put("CONTAINER_WIDTH",containerWidth);//No I18N
            }
        adsLHSContainers.put("DATA",lhsData);//No I18N
        }

    /**
     * Regroups the containers into rows of two for AD360, clearing their menus and disabling customization.
     * @param adsLHSContainers
     * @param domainName
     * @throws Exception
     */
    private static void formatLHSContainerDataForAD360(JSONObject adsLHSContainers, String domainName) throws Exception
        {
    	// Builds a new row list instead of editing rows in place. Each container gets an empty
    	// MENUS array, IS_CUSTOMIZABLE false and WIDTH "50". The first two containers of a source
    	// row form one output row, and each later container gets a row of its own. A row [a,b,c]
    	// therefore becomes [a,b],[c], a one-container row [a] stays [a], and an empty row adds
    	// nothing.
    	JSONArray lhsContainersData = adsLHSContainers.getJSONArray("DATA");//No I18N
            JSONArray lhsData = new JSONArray();
    	JSONArray lhsContainersRowData = new JSONArray();
    	
    	for(int i=0;i<lhsContainersData.length();i++){
    		// A row that is not an array throws before anything is buffered; that row is skipped
    		// with a printed stack trace, and the loop goes on to the next row.
    		try {
			JSONArray containers = lhsContainersData.getJSONArray(i);
		        for(int j=0;j<containers.length();j++){
		        	JSONObject containerData = containers.getJSONObject(j);
		        	containerData.put("MENUS", new JSONArray());
		        	containerData.put("IS_CUSTOMIZABLE", false);
		        	containerData.put("WIDTH", "50");
		        	lhsContainersRowData.put(containerData);
		        	// The buffer is flushed once it holds the first two containers, or at once
		        	// when the source row has only one container. After index 1, every later index
		        	// flushes a buffer that holds a single container.
		        	if(j>0 || containers.length()==1){
		        		lhsData.put(lhsContainersRowData);
		        		lhsContainersRowData = new JSONArray();
		        	}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	}
    	
    	adsLHSContainers.put("DATA",lhsData);//No I18N
        }
    
    
    /**
     * Get the Charts Data to all the components and set it to request scope.
     * @param request
     * @param response 
     * @return String componentHompage
     */
    public static String loadDashboardComponent(HttpServletRequest request,HttpServletResponse response){
        // The content type is set up front because some branches write JSON straight to the
        // response writer, while the rest forward to an HTML view.
        response.setContentType("text/html;charset=UTF-8");//No I18N

        String status = null;
        // Stays "unavailable" unless the container's component has data and a NAME; the outer
        // catch also returns this value, so any failure below falls back to the unavailable view.
        String forward = "unavailable";

        try
        {
            JSONObject responseobj = new JSONObject();
            // The params arrive HTML-escaped and must be unescaped before they can be parsed as
            // JSON.
            String paramsStr = StringUtil.htmlUnescape(request.getParameter("params"));//No I18N
            JSONObject params = new JSONObject(paramsStr);
            Boolean isEmbedDashboard = params.optBoolean("isEmbedDashboard");
            String selectedDomain = params.optString("domainName");
            // Embedded dashboards skip the domain permission check. Otherwise a local-users domain
            // needs the local-user permission in the session roles, and any other domain must be
            // in the login's allowed list.
            if(!isEmbedDashboard && selectedDomain != null && !selectedDomain.isEmpty()) // No I18N
            {
                Long currentLoginId = AuthUtil.getUserCredential().getLoginId();
                ArrayList<String> allowedDomainList = DomainHandler.getAllowedDomainList(currentLoginId);
                Boolean isLocalUserDomain = "localusers.domain".equalsIgnoreCase(selectedDomain);
                
                if((isLocalUserDomain && !ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList)request.getSession().getAttribute("ROLES"))) || (!isLocalUserDomain && !allowedDomainList.contains(selectedDomain)))//No I18N
                {
                    // A disallowed domain is silently swapped for the first allowed one. If that
                    // list is empty, get(0) throws and the outer catch returns "unavailable".
                    params.put("domainName",allowedDomainList.get(0));//No I18N
                }
            }
            // A missing containerId reaches parseLong as null and throws NumberFormatException,
            // which the outer catch turns into the "unavailable" view.
            Long conId =  Long.parseLong(params.optString("containerId",null));//No I18N
            // Falls back to layout tag 1 when none is given; the tag carries the params and is
            // exposed to the view as the "layoutTag" request attribute.
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1L;//No I18N
            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag", layoutTag);
            
            ADSResourceBundle rb = params.has("locale") ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.optString("locale",null))):I18N.getInstance().getBundle(request);//No I18N

            LayoutBean layoutBean = new LayoutBean(request);
            // An empty result means no component is configured for this container and leads to the
            // "no component available" branch below.
            JSONObject containerComponent = layoutBean.getContainerComponent(conId);
            if(containerComponent.length()!=0)
            {
                String dataProvider = containerComponent.optString("DATA_PROVIDER_CLASS",null);//No I18N
                // The component id is added to params before the data provider runs, so
                // getDataModel can read it.
                if(containerComponent.has("COMPONENT_ID"))//No I18N
                params.put("componentId",containerComponent.getLong("COMPONENT_ID"));//No I18N
                
                // The provider is created by reflection, so its class needs a public no-argument
                // constructor. If DATA_PROVIDER_CLASS is missing, forName receives null and
                // throws, and the outer catch takes over.
                Class classToInvoke = Class.forName(dataProvider); 
                ComponentDataProvider componentDataProvider = (ComponentDataProvider)classToInvoke.newInstance();
                JSONObject dataModel = componentDataProvider.getDataModel(request, params);

                // Checked only after getDataModel has run on this same provider instance.
                if(componentDataProvider.isDataAvailable())
                {
                    if(containerComponent.has("NAME"))//No I18N
                    {
                        // The component NAME becomes the returned view name, and only when data is
                        // available.
                        forward = (String)containerComponent.optString("NAME",null);//No I18N
                    }
                    

                    if(containerComponent.has("GENERATOR_CLASS"))//No I18N
                    {
                        try
                        {
                            String generator = containerComponent.optString("GENERATOR_CLASS",null);//No I18N
                            classToInvoke = Class.forName(generator); 
                            ComponentGenerator componentGenerator = (ComponentGenerator)classToInvoke.newInstance();
                            // The generator takes the data model along with the resolved bundle,
                            // passed as a one-element array of the framework's common bundle type.
                            JSONObject componentModel = componentGenerator.generate(dataModel, new com.calvodex.ads.fw.common.i18n.ADSResourceBundle[] {rb});
                            
                            // Ember clients get the model converted to a Highcharts config; null
                            // is returned because the response is already written and the caller
                            // must not forward.
                            if(params.has("isEmber") && params.getBoolean("isEmber")){//No I18N
                                responseobj = getHighChartData(componentModel, params.optString("type", null),params.getLong("containerId"), rb);//No I18N
                                response.getWriter().write(responseobj.toString());//No I18N
                                return null;//No I18N
                            }
                            else if(componentModel.has("responseType") && componentModel.optString("responseType",null).equalsIgnoreCase("JSON"))//No I18N
                            {
                            	response.getWriter().write(componentModel.toString());//No I18N
                                return null;//No I18N
                            }
                            else    
                            {
                                request.setAttribute("COMPONENT_MODEL",componentModel);//No I18N
                                out.log(Level.INFO,"COMPONENT_MODEL "+componentModel);//No I18N
                            }
                            
                        }
                        catch (Exception e)
                        {
                            // A generator failure downgrades to the unavailable view with a status
                            // key. DATA_MODEL is still set below, because that step runs after
                            // this catch.
                            forward = "unavailable";//No I18N
                            out.log(Level.INFO,"Error in Generating the Component!"); //No I18N
                            status = "ads.home.layout.container.component_no_comp_avail";//No I18N
                            if(params.has("isEmber") && params.getBoolean("isEmber")){//No I18N
                                JSONObject data = new JSONObject();
                                data.put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.home.layout.container.component_no_comp_avail"));//No I18N
                                data.put("PRODUCT_NAME", CommonUtil.getProductName());//No I18N
                                responseobj.put("NAME","service-unavailable");//No I18N
                                responseobj.put("DATA", data);//No I18N
                                responseobj.put("IS_CUSTOM",true);//No I18N
                                response.getWriter().write(responseobj.toString());//No I18N
                                return null;//No I18N
                            }
                        }
                    }
                    request.setAttribute("DATA_MODEL",dataModel);//No I18N
                }
                else{
                    // With no data, Ember clients get an inline HTML placeholder carrying the
                    // localized "no data" text, and other clients get the "no report available"
                    // status key.
                    if(params.has("isEmber") && params.getBoolean("isEmber")){//No I18N
                    	responseobj.put("NAME", "html-component");//No I18N
                    	responseobj.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("ads.home.layout.container.component_no_data_avail")+"</span></p></div>");//No I18N
                    	response.getWriter().write(responseobj.toString());//No I18N
                        return null;//No I18N
                    }
                    status = "ads.home.layout.container.component_no_rep_avail";//No I18N
                }
                
                
            }
            else
            {
                // With no configured component, Ember clients get a service-unavailable JSON
                // payload marked IS_CUSTOM, the same shape as the generator-failure branch.
                if(params.has("isEmber") && params.getBoolean("isEmber")){//No I18N
                    JSONObject data = new JSONObject();
                    data.put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.home.layout.container.component_no_comp_avail"));//No I18N
                    data.put("PRODUCT_NAME", CommonUtil.getProductName());//No I18N
                    responseobj.put("NAME","service-unavailable");//No I18N
                    responseobj.put("DATA", data);//No I18N
                    responseobj.put("IS_CUSTOM",true);//No I18N
                    response.getWriter().write(responseobj.toString());//No I18N
                    return null;//No I18N
                }
                else
                    status = "ads.home.layout.container.component_no_comp_avail";//No I18N
            }

            // STATUS holds a resource key, not text, and is set only when one of the failure or
            // empty branches chose it.
            if(status != null)
            {
                request.setAttribute("STATUS", status);//No I18N
            }

            // Only these two fallback views have flat variants: with layoutType "flat",
            // "unavailable" becomes "unavailableflat". Because the match ignores case, the suffix
            // is appended to whatever casing the name already has.
            if((forward.equalsIgnoreCase("unavailable")) || (forward.equalsIgnoreCase("quicklinks"))) //No I18N
            {
                if(params.has("layoutType") && params.optString("layoutType",null).equals("flat"))//No I18N
                {
                    forward = forward + "flat";//No I18N
                }
            }
            return forward;
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ",e);//No I18N
        }
        return forward;
    }


    /**
     * Get the Highchart Json data and return it as JSON object.
     * @param input
     * @param type
     * @param containerId
     * @return JSONObject
     */
    public static JSONObject getHighChartData(JSONObject input, String type, Long containerId, ADSResourceBundle rb){
        // Returns an empty object if anything below throws. For example, a null type fails at
        // type.equals, and a null containerId fails when it is unboxed for the Bar comparison.
        JSONObject series = new JSONObject();
        JSONObject chartData = new JSONObject();
        try{
            // Base total width in pixels that is shared out among the bars of a Bar chart.
            int colWidth = 120;
            JSONObject yAxis = new JSONObject();
            JSONObject title = new JSONObject();
            JSONObject credits = new JSONObject();
            JSONObject chart = new JSONObject();
            JSONObject xAxis = new JSONObject();
            JSONObject toolTip = new JSONObject();

            // The same localized column-name key titles the y axis and names the series.
            title.put("text",rb.getString("adssp.dashboard.column_name"));//No I18N
            title.put("align","middle");//No I18N
            yAxis.put("title",title);//No I18N
            credits.put("enabled",false);//No I18N
            chart.put("height",270);//No I18N
            if(type.equals("Bar")){//No I18N
                // Container 3 is drawn with horizontal bars; every other Bar container gets
                // vertical columns.
                if(containerId == 3)
                    chart.put("type","bar");//No I18N
                else
                    chart.put("type","column");//No I18N
                
                xAxis.put("type","category");//No I18N
            }
            else if(type.equals("Pie")){//No I18N
                chart.put("type","pie");//No I18N
            }

            toolTip.put("useHTML",true);//No I18N
            // Clips long category names in the tooltip header to one line of at most 35em with an
            // ellipsis.
            toolTip.put("headerFormat","<span style=\"display:inline-block;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;max-width:35em;font-size: 10px\">{point.key}</span><br>");//No I18N
            series.put("yAxis",yAxis);//No I18N
            series.put("title","");//No I18N
            series.put("credits",credits);//No I18N
            series.put("chart",chart);//No I18N
            series.put("xAxis",xAxis);//No I18N
            series.put("tooltip",toolTip);//No I18N


            JSONObject plotOptions = new JSONObject();
            JSONArray seriesJSONArray = new JSONArray();
            // Without LEGEND_ITEM, or for a type other than Bar or Pie, the chart is returned with
            // empty plotOptions and an empty series array.
            if(input.has("LEGEND_ITEM") && type.equals("Bar")){//No I18N

                JSONArray seriesArrayData = new JSONArray();            // To carry the  report count with name.
                JSONObject seriesJSONData = new JSONObject();                   // To carry the array of serieses.

                JSONObject legendItem = input.getJSONObject("LEGEND_ITEM");//No I18N
                JSONObject reportCounts = legendItem.getJSONObject("REPORT_COUNTS");//No I18N
                JSONObject reportsOrder = legendItem.getJSONObject("REPORT_ORDER");//No I18N
                // REPORT_ORDER maps "1", "2" and so on to report names, so points follow that
                // order. Each point is a [name, count] pair looked up in REPORT_COUNTS. A gap in
                // the numbering gives a null key, getLong throws, and the caller receives an empty
                // object.
                for(int i=1;i<=reportCounts.length();i++)
                {
                    JSONArray seriesData = new JSONArray();
                    String key = reportsOrder.optString(Integer.toString(i),null);/* Here the key is Report name that is in report files*/
                    seriesData.put(key);
                    seriesData.put(reportCounts.getLong(key));
                    seriesArrayData.put(seriesData);
                }
                // The width is split evenly and floored at 15px. For example, 4 reports give 120/4
                // = 30, and 10 reports give 12, which is raised to 15. Zero reports divide by
                // zero, and the catch returns an empty object.
                colWidth = colWidth/(reportCounts.length());
                if(colWidth < 15){
                    colWidth = 15;
                }
                JSONObject dataLabels = new JSONObject();
                JSONObject plotBarData = new JSONObject();
                dataLabels.put("enabled",true);//No I18N
                plotBarData.put("pointWidth",colWidth);//No I18N
                plotBarData.put("dataLabels",dataLabels);//No I18N
                // Point width and data labels are registered under the "column" plot-type key.
                plotOptions.put("column",plotBarData);//No I18N

                seriesJSONData.put("name",rb.getString("adssp.dashboard.column_name"));//No I18N
                seriesJSONData.put("data",seriesArrayData);//No I18N
                seriesJSONArray.put(seriesJSONData);
            }
            else if(input.has("LEGEND_ITEM") && type.equals("Pie")){//No I18N

                JSONObject seriesJSONData = new JSONObject();                   // To carry the array of serieses.
                JSONArray seriesArrayData = new JSONArray();

                JSONObject legendItem = input.getJSONObject("LEGEND_ITEM");//No I18N
                JSONObject reportCounts = legendItem.getJSONObject("REPORT_COUNTS");//No I18N
                // Pie slices follow the order that keys() yields, not REPORT_ORDER, because the
                // loop below iterates REPORT_COUNTS directly.
                Iterator iterator = reportCounts.keys();

                seriesJSONData.put("name",rb.getString("adssp.dashboard.column_name"));//No I18N
                while (iterator.hasNext()){
                    JSONArray seriesData = new JSONArray();
                    String key = (String) iterator.next();      /* Here the key is Report name that is in report files*/
                    seriesData.put(key);
                    seriesData.put(reportCounts.getLong(key));
                    seriesArrayData.put(seriesData);
                }
                seriesJSONData.put("data",seriesArrayData);//No I18N
                seriesJSONArray.put(seriesJSONData);


                JSONObject plotSeriesData = new JSONObject();
                JSONObject plotPieData = new JSONObject();
                JSONObject dataLables = new JSONObject();
                dataLables.put("enabled",true);//No I18N
                plotSeriesData.put("cursor","pointer");//No I18N
                plotPieData.put("dataLabels",dataLables);//No I18N
                // The pie is drawn at 75% of its plot area, with a pointer cursor and data labels
                // on.
                plotPieData.put("size","75%");//No I18N
                plotOptions.put("series",plotSeriesData);//No I18N
                plotOptions.put("pie",plotPieData);//No I18N
                plotOptions.put("size","100%");//No I18N
            }
            series.put("plotOptions",plotOptions);//No I18N
            series.put("series",seriesJSONArray);//No I18N
            series.put("USE_OFFSET_HEIGHT",true);//No I18N
            // Wrapped as DATA with responseType "JSON" and NAME "chart-component", the same shape
            // that loadDashboardComponent writes for Ember clients.
            chartData.put("DATA",series);//No I18N
            chartData.put("responseType","JSON");//No I18N
            chartData.put("NAME","chart-component");//No I18N
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
        return chartData;
    }
    
    /**
     * Each widget holds a "x / y" content string plus resource keys for its heading and text and a
     * CSS icon class. A failure part way returns whatever widgets were built before it.
     */
    public static JSONObject getDashboardWidgetData(Long loginId, String domainName)
    {
        JSONObject dashboardWidgetData = new JSONObject();
        try
        {
            // The daily report results are keyed by domain. A domain with no results leaves both
            // password counts at 0.
            Hashtable userRepProps = ReportHandler.getDailyReportResults(domainName,loginId);
            Hashtable resCount = (Hashtable)userRepProps.get(domainName);
            int soonToExpirePwdCount = 0, expiredPwdCount = 0;
            int usedLicensesCount = 0,unusedLicenseCount = 0;
            boolean isLocalUserDomain = "localusers.domain".equalsIgnoreCase(domainName);
            
            if(resCount!=null && !resCount.isEmpty())
            {
                Properties reportCountProp = (Properties)resCount.get("count");
                Properties reportProps = (Properties)resCount.get("generationIds");
                // A report missing from the count properties counts as 0; present values are
                // expected to be Integers.
                soonToExpirePwdCount = reportCountProp.get("adssp.xml.reports.soon_to_expire_pwd") != null ? (Integer)reportCountProp.get("adssp.xml.reports.soon_to_expire_pwd") : 0;//No I18N
                expiredPwdCount = reportCountProp.get("adssp.xml.reports.pwd_expired") != null ? (Integer)reportCountProp.get("adssp.xml.reports.pwd_expired"):0;//No I18N
            }
            
            // Local-users accounts get no password-expiry widget; its content is "soon-to-expire /
            // expired", for example "5 / 2".
            if(!isLocalUserDomain)
            {
                JSONObject userAccountWidgetData = new JSONObject();
                userAccountWidgetData.put("WIDGET_CONTENT",soonToExpirePwdCount+" / "+expiredPwdCount);//No I18N
                userAccountWidgetData.put("WIDGET_TEXT","adssp.dashboard.widget.user_account_data.text");//No I18N
                userAccountWidgetData.put("WIDGET_HEADING","adssp.dashboard.widget.user_account_data.heading");//No I18N
                userAccountWidgetData.put("WIDGET_ICON","db_tile db-tile-1");//No I18N
    
                dashboardWidgetData.put("USER_ACCOUNT_WIDGET_DATA", userAccountWidgetData);//No I18N
            }
            /**
             * Get the enrolled and non enrolled user count from Live Report
             */
            JSONObject userEnrollmentData = getUserEnrollmentData(loginId,domainName);
            JSONObject enrollUserWidgetData = new JSONObject();
            // optInt gives 0 for a missing count, so the content reads "enrolled / non-enrolled",
            // for example "40 / 10".
            enrollUserWidgetData.put("WIDGET_CONTENT",(userEnrollmentData.optInt("ENROLLED_USERS_COUNT"))+" / "+(userEnrollmentData.optInt("NON_ENROLLED_USERS_COUNT")));//No I18N
            enrollUserWidgetData.put("WIDGET_TEXT","adssp.dashboard.widget.enroll_user_data.text");//No I18N
            enrollUserWidgetData.put("WIDGET_HEADING","adssp.dashboard.widget.enroll_user_data.heading");//No I18N
            enrollUserWidgetData.put("WIDGET_ICON","db_tile db-tile-2");//No I18N
    
            dashboardWidgetData.put("ENROLL_USER_WIDGET_DATA", enrollUserWidgetData);//No I18N


            // The SSPR license widget is shown only for non-enterprise licenses. Its content is
            // "used / remaining", with remaining clamped at zero: 100 purchased and 120 used gives
            // "120 / 0".
            if(!LicenseManager.isEnterprise())
            {
            	usedLicensesCount = LicenseUtil.getUsedSSPRLicenseCount();
            	unusedLicenseCount = LicenseUtil.getPurchasedUserCountForSSPR() - usedLicensesCount;
                JSONObject licenseUserWidgetData = new JSONObject();
                licenseUserWidgetData.put("WIDGET_CONTENT",usedLicensesCount+" / "+(unusedLicenseCount <= 0 ? 0 : unusedLicenseCount));//No I18N
                licenseUserWidgetData.put("WIDGET_HEADING","adssp.dashboard.widget.license_user_data.heading");//No I18N
                licenseUserWidgetData.put("WIDGET_TEXT","adssp.dashboard.widget.license_user_data.text");//No I18N
                licenseUserWidgetData.put("WIDGET_ICON","db_tile db-tile-3");//No I18N
    
                dashboardWidgetData.put("LICENSE_USER_WIDGET_DATA", licenseUserWidgetData);//No I18N
            }
            
            LicenseManager licenseManager = LicenseManager.getInstance();
            // The endpoint MFA widget needs a non-enterprise license with that module licensed,
            // plus either product version 6.0 or later or the IS_EMFA_USER_UNITS_ENABLED parameter
            // set to true. It reuses the count variables and applies the same clamp to the
            // remaining count.
            if(!LicenseManager.isEnterprise() && licenseManager.isModuleLicensed("ENDPOINT_MFA") && (licenseManager.getLicenseProductVersion(null) >= 6.0 || Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("IS_EMFA_USER_UNITS_ENABLED")) )){//No I18N

            	usedLicensesCount = LicenseComponentUtil.getUsedLicenseCountForComponent(LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());//No I18N
            	unusedLicenseCount = LicenseUtil.getPurchasedUserCountforEMFA() - usedLicensesCount;
                JSONObject licenseUserWidgetData = new JSONObject();
                licenseUserWidgetData.put("WIDGET_CONTENT",usedLicensesCount+" / "+(unusedLicenseCount <= 0 ? 0 : unusedLicenseCount));//No I18N
                licenseUserWidgetData.put("WIDGET_HEADING","adssp.dashboard.widget.emfa_license_user_data.heading");//No I18N
                licenseUserWidgetData.put("WIDGET_TEXT","adssp.dashboard.widget.license_user_data.text");//No I18N
                licenseUserWidgetData.put("WIDGET_ICON","db_tile db-tile-7");//No I18N
    
                dashboardWidgetData.put("LICENSE_USER_WIDGET_EMFA_DATA", licenseUserWidgetData);//No I18N
	        }
            
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dashboardWidgetData;
    }
    
    public static JSONObject getUserEnrollmentData(Long loginId,String domainName) throws Exception
    {
        // One request object is shared by both counts and changed between them, so the order of
        // the steps below matters.
        JSONObject reportData = new JSONObject();
        reportData.put("DOMAIN_NAME",domainName);//No I18N
        reportData.put("OU_LIST",new ArrayList());//No I18N
        reportData.put("SHOW_NOTIFIED",false);//No I18N
        reportData.put("SEARCH_STRING","");//No I18N

        // The OU scope comes from the login's OU mapping for the non-enrollment report; with no
        // mapping, OU_LIST stays the empty list set above.
        HashMap<String, String> techOuMap = com.calvodex.adssp.server.reports.ReportHandler.getUserVsReportOUMapping(loginId, ScheduleReportsHandler.NON_ENROLL_REP.intValue(),domainName);
        ArrayList techOuList = new ArrayList(techOuMap.values());
        if(!techOuList.isEmpty())
        {
            boolean inheritChildOus = com.calvodex.adssp.server.reports.ReportHandler.isChildOUsInherited(loginId,ScheduleReportsHandler.NON_ENROLL_REP,domainName);
            // When child OUs are inherited, the list is reduced to its parent OUs, which then
            // stand for their subtrees.
            techOuList = inheritChildOus ? OUUtil.getParentOUs(techOuList) : techOuList;
            reportData.put("OU_LIST",techOuList);//No I18N
            reportData.put("INHERIT_CHILD_OUS",inheritChildOus);//No I18N
        }
        int nonEnrolledUsers = NonEnrolledUsersReportUtil.getNonEnrolledUsersCount(reportData);
        
        // The enrolled count uses its own report's OU mapping, looked up the same way.
        techOuMap = com.calvodex.adssp.server.reports.ReportHandler.getUserVsReportOUMapping(loginId, ScheduleReportsHandler.ENROLLED_USER_REP.intValue(),domainName);
        techOuList = new ArrayList(techOuMap.values());
        if(!techOuList.isEmpty())
        {
            boolean inheritChildOus = com.calvodex.adssp.server.reports.ReportHandler.isChildOUsInherited(loginId,ScheduleReportsHandler.ENROLLED_USER_REP,domainName);
            techOuList = inheritChildOus ? OUUtil.getParentOUs(techOuList) : techOuList;
            reportData.put("OU_LIST",techOuList);//No I18N
            reportData.put("INHERIT_CHILD_OUS",inheritChildOus);//No I18N
        }
        else
        {
            // Resetting the list keeps the non-enrolled report's OU scope from carrying over into
            // the enrolled count.
            reportData.put("OU_LIST",new ArrayList());//No I18N
        }
        // Both flags are added only after the non-enrolled count, so they reach the enrolled query
        // alone.
        reportData.put("SELECT_PARTIALLY_ENROLLED_USERS",true);//No I18N
        reportData.put("SELECT_FULLY_ENROLLED_USERS",true);//No I18N
        int enrolledUsers = EnrolledUsersReportUtil.getEnrolledUsersCount(reportData);
        JSONObject userEnrollmentData = new JSONObject();
        userEnrollmentData.put("NON_ENROLLED_USERS_COUNT",nonEnrolledUsers);//No I18N
        userEnrollmentData.put("ENROLLED_USERS_COUNT",enrolledUsers);//No I18N
        
        return userEnrollmentData;
    }
    
    private static String getExportFilePath() {
        // The path ends with a separator so a file name can be appended directly. If "server.home"
        // is unset, string concatenation puts the literal text "null" at the start of the path.
        String fileExportFolderPath = System.getProperty("server.home")+ File.separator
                + "webapps"+ File.separator+ "adssp"+ File.separator
                +"temp"+ File.separator+"export"+ File.separator;

        if(!new File(fileExportFolderPath).exists()) {
            new File(fileExportFolderPath).mkdirs();
        }
        return fileExportFolderPath;
    }
    
    /**
     * Writes the SVG to a new PDF in the export folder and returns its full path, or null when
     * unescaping, parsing or transcoding fails.
     */
    public static String getExportedFileProps(String svgParam)
    {
        try
        {
            String dirPath = getExportFilePath();

            // A random UUID with its hyphens removed gives each export its own file name, so
            // concurrent exports do not overwrite each other.
            String fileName = UUID.randomUUID().toString().replace("-", "")+ ".pdf";
            String  filePath = dirPath+fileName;

            String svgString = StringUtil.htmlUnescape(svgParam);
            // htmlUnescape turns &quot; back into a double quote. Inside a double-quoted style
            // attribute that quote would end the attribute and break XML parsing, so this font
            // list is escaped again.
            svgString = svgString.replace("font-family:\"Lucida Grande\", \"Lucida Sans Unicode\"","font-family:&quot;Lucida Grande&quot;, &quot;Lucida Sans Unicode&quot;");
                // The document is parsed from UTF-8 bytes, matching the encoding the SVG text is
                // decoded into here.
                InputStream inputStream = new ByteArrayInputStream(svgString.getBytes(Charset.forName("UTF-8")));
        Transcoder transcoder = new PDFTranscoder();
        
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the SVG namespace on the parsed elements. The features below
        // stop the parser from resolving external entities, loading external DTDs or processing
        // XInclude.
        documentBuilderFactory.setNamespaceAware(true);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);//No I18N
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);//No I18N
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);//No I18N
        documentBuilderFactory.setXIncludeAware(false);
        Document svgDocument = documentBuilderFactory.newDocumentBuilder().parse(inputStream);
        
        TranscoderInput transcoderInput = new TranscoderInput(svgDocument);
        // The PDF is written straight to the file at filePath, the same path that is returned.
        TranscoderOutput transcoderOutput = new TranscoderOutput( new FileOutputStream(new File(filePath)));

        transcoder.transcode(transcoderInput, transcoderOutput);
            return filePath;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    public static JSONObject forceAdminAction(JSONObject requestObj)
    {
        JSONObject responseObj = new JSONObject();
        try{
            String action = requestObj.optString("ACTION",null);//No I18N
            // The popup flag is cleared before the action is read, so it ends up false whatever
            // the answer. A missing ACTION then throws at equalsIgnoreCase, and the catch returns
            // an empty object.
            ADSMPersUtil.updateSyMParameter("FORCE_ADMIN_POPUP", "false");//No I18N
            if(action.equalsIgnoreCase("ACCEPT")){//No I18N
                // Accepting turns off the customized HTML login and returns the migration message
                // key. Any other action returns only the generic success key.
                ADSSPPersUtil.updateSyMParameter("CUSTOMIZED_HTML_LOGIN_ENABLED", "false");//No I18N
                responseObj.put("sSTATUS","adssp.login.admin_page.successfully_migrated_new_gui");//No I18N
            } else {
                responseObj.put("sSTATUS","adssp.common.text.success_update");
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return responseObj;
    }
}
