/*
 * Builds a dashboard chart from a JSON component description. It runs the named report through
 * SQLConstructor with the request's report context and turns the result into a JFreeChart pie,
 * area or bar chart. The chart is written as a PNG, and its clickable image map as an HTML file,
 * under the web app's chart folder, and the same dataModel comes back enriched with the data,
 * image path and tooltip map. For the AppGroupOverview report it first works out which application
 * IDs the caller may see and passes them in the context as an SQL-style "(a, b)" list.
 * resolveAlertName swaps flagged alert names for localized text while keeping the raw value.
 */
package com.adventnet.sa.webclient.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.ChartUtil;
import com.adventnet.la.LaUtil;
import com.adventnet.la.RSDatasetModel;
import com.adventnet.la.SQLConstructor;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ela.webclient.ember.servlet.dashboard.ELAComponentGenerator;
import com.calvodex.itsf.common.util.JSONUtil;

import java.awt.Color;
import java.awt.Paint;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphGenerator implements ELAComponentGenerator
{

	/**
	 * Expects dataModel to hold RBBNAME, reportCtxt, graphtype and componentId, while XCOLUMN,
	 * YCOLUMN and SOURCE may be absent. Returns null when the report yields no data, and any
	 * failure is printed and rethrown wrapped in a new Exception.
	 */
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle...rb) throws Exception {
    try
    {
      
      String rbbName = dataModel.optString("RBBNAME", null);   //SQLConstructor rbb
      String xcolumn=dataModel.optString("XCOLUMN", null);
      String ycolumn=dataModel.optString("YCOLUMN", null);
      String source= dataModel.optString("SOURCE", null);
      
      Map reportCtxt = JSONUtil.jsonToHashMap((JSONObject) dataModel.get("reportCtxt"));
      String graphtype = (String) dataModel.get("graphtype");
      Long graphId = dataModel.getLong("componentId");

      RSDatasetModel data=null;
      String imageMap="";
      String readLine;
      // For example, RBBNAME "AppGroupOverview" with componentId 12 gives "AppGroupOverview_12",
      // so the files become "AppGroupOverview_12_Data.png" and ".html". The shorter name is also
      // the chartId and the image map name.
      String filename=rbbName+"_"+graphId;
      JFreeChart chart=null;
      String fullName=filename+"_"+"Data";
      String path = System.getProperty("server.home");
      // The context folder falls back to "event" when the "context" system property is unset.
      String subpath = path +File.separator+ "webapps"+ File.separator +  System.getProperty("context","event")+ File.separator +"cewolf_charts";
      File fileToPutImageMap=new File(subpath+File.separator+fullName+".html");
      // Both output paths are canonicalised and must resolve strictly below the chart folder.
      // Because rbbName feeds the file name, a value whose ".." segments climb out is rejected
      // before any report runs.
      if (!isInsideFolder(new File(subpath), fileToPutImageMap)
          || !isInsideFolder(new File(subpath), new File(subpath + File.separator + fullName + ".png")))
      {
         throw new IllegalArgumentException("Invalid chart name");
      }
   
      reportCtxt.put("chartId", filename);
      // A missing RBBNAME reaches here as null and throws NullPointerException, which the outer
      // catch wraps and rethrows.
      if(rbbName.equals("AppGroupOverview")) { 
           String appIDsStr;
           // With adminHostIDs the visible apps are derived from those hosts. Otherwise they come
           // from the user's access map.
           if(dataModel.has("adminHostIDs")) {
          	 JSONArray adminHostIDs = new JSONArray(dataModel.get("adminHostIDs").toString());
             Set<Long> adminHostIdsSet = new HashSet<Long>();
                  
               for(int i=0;i<adminHostIDs.length();i++) {
                  adminHostIdsSet.add(Long.parseLong(adminHostIDs.get(i).toString()));
               }
                  
               Set<Long> dualHostIDs=null ;
               Set<Long> appIds=null;
               dualHostIDs=LaUtil.getDualHostIds(adminHostIdsSet);
               appIds=LaUtil.getDistinctAppIDsFor(dualHostIDs);
               if(appIds.isEmpty()) {
                  // The -1 placeholder keeps the list from rendering as "()". For example, {3, 7}
                  // prints as "[3, 7]" and becomes "(3, 7)" after the bracket swap.
                  appIds.add(-1L);
               }
               appIDsStr = appIds.toString().replaceAll("\\[", "\\(").replaceAll("\\]", "\\)");
           }else {
               Long userId = dataModel.getLong("userId");
               Map<String,Collection<?>> accessMap = LaUtil.getAccessMap(userId);
               HashSet appIDs = new HashSet();
               Collection appIDsCollections=(Collection)accessMap.get("APPID");
               if(appIDsCollections!=null && appIDsCollections.size()>0) {
                   appIDs.addAll(appIDsCollections);
               }else{
                   // Here the placeholder is an Integer rather than a Long, but only its printed
                   // form "(-1)" reaches the context.
                   appIDs.add(-1);
               }
               appIDsStr = appIDs.toString().replaceAll("\\[", "\\(").replaceAll("\\]", "\\)");
           }
           reportCtxt.put("accessibleAppIDs", appIDsStr);
      }
      data=(RSDatasetModel)SQLConstructor.generateReport(rbbName,reportCtxt);
         
     // With no report data, no chart files are written.
     if(data==null) {
          return null;
      }
     
      JSONObject DATAJSON = data.getResultSetAsJSON();
      if (rbbName.equals("AlertCountOverview"))
      {
         resolveAlertName(DATAJSON);
      }
      dataModel.put("DATAJSON",DATAJSON);
      dataModel.put("XCOLUMN",xcolumn);
      data.setXYColumn(xcolumn,ycolumn);
      data.setType(graphtype);
      data.setReportContext(reportCtxt);
      Object dataset =data.produceDataset(reportCtxt);
      dataModel.put("DATA", data);
     
      // Any graphtype containing "vertical" gives vertical orientation and everything else
      // horizontal. For example, "verticalBar" is vertical and "horizontalBar" is horizontal.
      PlotOrientation plotOrient = (graphtype.indexOf("vertical") > -1) ? PlotOrientation.VERTICAL
          : PlotOrientation.HORIZONTAL;

      // "pie" and "area" pick their own factories, and every other type becomes a bar chart.
      // produceDataset must therefore return a PieDataset for pie and a CategoryDataset otherwise,
      // or the cast fails. Each chart has no legend but has tooltips and URLs.
      chart = "pie".equals(graphtype) ? ChartFactory.createPieChart("", (PieDataset) dataset,
          false, true, true)
          : "area".equals(graphtype) ? ChartFactory.createAreaChart("", "", "", (CategoryDataset) dataset,
              plotOrient, false, true, true) : ChartFactory.createBarChart("", "", "",
              (CategoryDataset) dataset, plotOrient, false, true, true);
      
      chart.setBackgroundPaint(Color.white);

      // The generator registered under the report name supplies tooltips and item links.
      DashboardGraphs dashgraph = (DashboardGraphs) DashboardGraphs.getDashGraphs().get(rbbName);

      // Only area and verticalBar get this styling, so other bar types keep the default renderer
      // colours and generators.
      if ("area".equals(graphtype) || "verticalBar".equals(graphtype))
      {
         CategoryPlot plot = chart.getCategoryPlot();
         ChartUtil.process(chart, graphtype, rbbName);
         plot.setNoDataMessage(data.getNoDataMessage());
         Map itMap = data.getColorMap();
       
         AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer) plot
             .getRenderer();

         renderer.setToolTipGenerator(dashgraph);
         // For these sources the links come from the AllHourlyTrendOverview generator, while
         // tooltips still come from the report's own generator.
         if("LOG360".equals(source) || "INTEGRATED_SOLUTIONS".equals(source)) {
        	 DashboardGraphs graph = (DashboardGraphs) DashboardGraphs.getDashGraphs().get("AllHourlyTrendOverview");
        	renderer.setItemURLGenerator(graph);  
         }else {
        	renderer.setItemURLGenerator(dashgraph);  
         }
         
         // Colours are keyed by series index as strings "0", "1" and so on. Keys at or beyond the
         // map size are never read, and missing keys are skipped. Color.decode accepts forms like
         // "#FF0000" or "0xFF0000".
         for (int i = 0; i < itMap.size(); i++)
         {
            String colorStr = (String) itMap.get(String.valueOf(i));
            if (colorStr != null)
            {
               Paint paint = Color.decode(colorStr);
               renderer.setSeriesPaint(i, paint);
            }

         }

      }
      else if ("pie".equals(graphtype))
      {
         Map itMap = data.getColorMap();
         PiePlot plot = (PiePlot) chart.getPlot();
         ChartUtil.process(chart, graphtype);
         plot.setURLGenerator(dashgraph);

         for (int i = 0; i < itMap.size(); i++)
         {
            String colorStr = (String) itMap.get(String.valueOf(i));
            if (colorStr != null)
            {
               // For pie charts the colour map sets section outlines, not fills.
               plot.setSectionOutlinePaint(i, Color.decode(colorStr));
            }
         }
      }

      File subdir = new File(subpath);
      if (!subdir.exists())
      {
         subdir.mkdirs();
      }
      if (!subdir.exists())
      {
         subdir.mkdirs();
      }
      File image = new File(subpath + File.separator + fullName + ".png");
      // This object collects each plotted item's clickable area while the PNG is saved, and the
      // image map is built from it afterwards, so the same instance must be passed to both calls.
      ChartRenderingInfo info1 = new ChartRenderingInfo( new StandardEntityCollection());
      
      try
      {
         // A failed save is only printed, and the HTML map is still written.
         ChartUtilities.saveChartAsPNG(image, chart, 450, 270, info1);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      String filename1 = fullName + ".html";
      File f1 = new File(subpath + File.separator + filename1);
      OutputStream out = new BufferedOutputStream(new FileOutputStream(f1));
      PrintWriter pwd = new PrintWriter(out);
      // The map is named with filename, without the "_Data" suffix, so it matches IMAGE_NAME.
      imageMap = ImageMapUtilities.getImageMap(filename, info1);
      pwd.println(imageMap);
      
      pwd.close();
      
      // The file just written is read back and appended to imageMap. IMAGE_SRC and IMAGE_TOOLTIP
      // are set only when the file exists, while IMAGE_NAME below is always set.
      if(fileToPutImageMap.exists()) {
        BufferedReader br = new BufferedReader(new FileReader(fileToPutImageMap));
               
        while((readLine = br.readLine()) != null) {
          imageMap += readLine;
         }
        br.close();
        
        dataModel.put("IMAGE_SRC", "cewolf_charts/" + fullName + ".png");
        dataModel.put("IMAGE_TOOLTIP", imageMap);
      }
      
      dataModel.put("IMAGE_NAME", filename);
      
      return dataModel;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new Exception(e);
    }
  }
/**
 * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator keeps
 * a sibling folder whose name merely starts with the base name from matching, and it means the
 * base folder itself does not count as inside.
 */
private static boolean isInsideFolder(File base, File file) throws IOException
  {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    return filePath.startsWith(basePath + File.separator);
  }
/**
 * Finds the real spelling of the NAME column case-insensitively and adds IS_KEY and ACTUAL_VALUE
 * columns. It then loads the NotificationType rows for all result names in one query. Rows whose
 * type has ISRESOLVENEEDED get IS_KEY true, the raw name in ACTUAL_VALUE, and the ProductBundle
 * text as the name. Errors are printed, and a per-row error leaves only that row unchanged.
 */
private void resolveAlertName(JSONObject data)
  {
    JSONArray results;
    try {
      results = data.getJSONArray("Results");
      String nameColumn="NAME";
      try
      {
        // If the column list is missing or cannot be converted, nameColumn stays "NAME" and the
        // columns are left as they were.
        List<String> columns = com.calvodex.ads.fw.common.util.JSONUtil.convertJSONArrayToList((JSONArray) data.get("columns"));
        for(int i=0;i<columns.size();i++)
        {
          if(columns.get(i).equalsIgnoreCase(nameColumn))
          {
            nameColumn=columns.get(i);
            break;
          }
        }
        columns.add("IS_KEY");
        columns.add("ACTUAL_VALUE");
        data.put("columns",columns);
      }
      catch(Exception exp)
      {
        exp.printStackTrace();
      }

      String[] arr=new String[results.length()];
      for (int i = 0; i < results.length(); i++)
      {
        JSONObject obj=results.getJSONObject(i);
        // A row without a name contributes a null entry to the IN list.
        arr[i]=obj.optString(nameColumn, null);
      }
      // 8 = IN comparator
      Criteria criteria=new Criteria(Column.getColumn("NotificationType","NOTIFNAME"),arr,8);
      DataObject dobj=PersistenceDBUtil.getPersistence().get("NotificationType",criteria);
      for (int i = 0; i < results.length(); i++)
      {
        try {
          JSONObject obj = results.getJSONObject(i);
          // 0 = EQUAL comparator
          Criteria criteria1 = new Criteria(Column.getColumn("NotificationType", "NOTIFNAME"), obj.optString(nameColumn, null), 0);
          // Each row is matched against the fetched DataObject in memory rather than queried
          // again. If no matching row comes back, the resulting exception is caught below and the
          // result row stays as is.
          Row row = dobj.getRow("NotificationType", criteria1);
          if ((boolean) row.get("ISRESOLVENEEDED")) {
            obj.put("IS_KEY", Boolean.TRUE);
            obj.put("ACTUAL_VALUE", obj.optString(nameColumn, null));
            obj.put(nameColumn, ProductBundle.getInstance().getString(obj.optString(nameColumn, null)));
          }
        }
        catch(Exception exp)
        {
          exp.printStackTrace();
        }
      }
    } catch (JSONException | DataAccessException ex) {
      ex.printStackTrace();
    }
    

  }
}
