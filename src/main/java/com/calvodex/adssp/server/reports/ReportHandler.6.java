package com.calvodex.adssp.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.reports.export.ReportExporter;
import com.calvodex.adssp.server.reports.listener.AbstractListener;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.sql.Connection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler {

  private static final Logger LOGGER = Logger.getLogger(ReportHandler.class.getName());

  public static String getSSPReportName(String reportIdStr) 
  {
  	try
  	{
  		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
  		String tableName = "ADSMReports";
  		String reportName = (String)DBUtil.getColumnValue(tableName, "REPORT_NAME", new Criteria(Column.getColumn(tableName, "REPORT_ID"), Integer.parseInt(reportIdStr), 0));
  		return rb.getString(reportName);
  	}
  	catch(Exception e)
  	{
  		LOGGER.log(Level.SEVERE,	" Exception in getSSPReportName method ::" ,e);
  		return "ADSSPReport";
  	}
  }

  public static Long getRecentlyGeneratedReports(Integer reportId,Long loginId){
  	Long ret = null; 	
  	try{  

  		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
  		sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
  		Column col = Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID");
  		Criteria criteria = new Criteria(col, reportId, 0);
  		Column col1 = Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID");
  		criteria = criteria.and(new Criteria(col1, loginId, 0));
  		Column column = Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME");
  		SortColumn sortCol = new SortColumn(column, false);        
  		sq.addSortColumn(sortCol);
  		sq.setCriteria(criteria);

  		DataObject dataObj = DBUtil.getPersistence().get(sq);

  		if(!dataObj.isEmpty())
  		{
  			Row r = dataObj.getRow("ADSMObjectGenerationDetails");
  			ret = (Long)r.get("REPORT_GENERATION_ID"); 			
  		}
  	}catch(Exception e)
  	{
  		LOGGER.log(Level.SEVERE,"Exception in getRecentlyGeneratedReports method :: "+e.getMessage(),e);
  	}
  	return ret;
  }

  public static Long getRecentlyGeneratedReports(String domainName, Integer reportId, Long loginId) {
      Long ret = null;
      try {
          SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
          Criteria c = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "DOMAIN_NAME"), domainName, 0);
          c = c.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), reportId, 0));
          c = c.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID"), loginId, 0));
          query.setCriteria(c);
          query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
          Column column = Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME");
          SortColumn sortCol = new SortColumn(column, false);
          query.addSortColumn(sortCol);
          query.setCriteria(c);

          DataObject dataObj = DBUtil.getPersistence().get(query);
          if (!dataObj.isEmpty()) {
              Row r = dataObj.getRow("ADSMObjectGenerationDetails");
              ret = (Long) r.get("REPORT_GENERATION_ID");
          }
      }
      catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Exception in getRecentlyGeneratedReports method :: " + e.getMessage(), e);
      }
      return ret;
  }

  public static Properties getAttributeProp(Integer attributeId,ArrayList list)
  {
  	Properties p=null;
  	for(int i=0;i<list.size();i++){
  		if(((Properties)list.get(i)).get("ATTRIB_ID").equals(attributeId)) {
  			p=(Properties)list.get(i);
  		}
  	}
		return p;
		
  }

  public static Integer getSIDReportCount(Long generationId,String resultTableName) {
  	return getSIDReportCount(generationId, resultTableName, null);
  }

  public static Integer getSIDReportCount(Long generationId, String resultTableName, Criteria c){
  	Connection connection = null;  
  	DataSet dataSet       = null;	
  	Integer ret = null;
  	try{
  		Column countColumn  = Column.getColumn(null, "*");
  		Criteria crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
  		if(c!=null){
  			crit = crit.and(c);
  		}
  		SelectQuery sq = new SelectQueryImpl(Table.getTable(resultTableName));
  		sq.addSelectColumn(countColumn.count());      
  		sq.setCriteria(crit);
  		RelationalAPI relationalAPI = RelationalAPI.getInstance();
  		connection = relationalAPI.getConnection();
  		dataSet    = relationalAPI.executeQuery(sq,connection);
  		while(dataSet.next()){
  			ret = (Integer) dataSet.getValue(1);
  		}
  	}catch(Exception e){
  		LOGGER.log(Level.SEVERE,"Exception in getSIDReportCount method :: "+e.getMessage(),e);
  	}
  	finally
  	{
  		DBUtil.closeQuietly(connection, dataSet);
  	}
  	return ret;
  }

  public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids){
  	getMultipleValues(attributeList, multipleValuesSids, "OBJECT_GUID");
  }

  public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey){
  	try{
  		ArrayList checkList = new ArrayList();
  		for(int i=0; i<attributeList.size(); i++){
  			Properties attributeProp = (Properties) attributeList.get(i);
  			Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
  			if(!relationalType.equals(new Integer(0))){
  				String tableName           = attributeProp.getProperty("TABLE_NAME");
  				attributeProp.getProperty("ATTRIB_COLUMN_NAME");
  				Integer attributeId        = (Integer)attributeProp.get("ATTRIB_ID");
  				if(!checkList.contains(tableName))
  				{
  					SelectQuery sq             = new SelectQueryImpl(Table.getTable(tableName));
  					String[] guids             = new String[multipleValuesSids.size()];
  					int j = 0;
  					Enumeration e = multipleValuesSids.keys();
  					while(e.hasMoreElements())
  					{
  						guids[j] = (String)e.nextElement();
  						j++;
  					}
  					Criteria crit              = new Criteria(Column.getColumn(tableName, tableKey), guids, 8);
  					sq.setCriteria(crit);
  					sq.addSelectColumn(Column.getColumn(tableName,"*"));
  					DataObject dataObj = DBUtil.getPersistence().get(sq);
  					if(!dataObj.isEmpty())
  					{
  						Iterator it = dataObj.getRows(tableName);
  						while(it.hasNext())
  						{
  							Row r = (Row)it.next();
  							String s = (String) r.get(tableKey);
  							ArrayList tableValues = getTableAttributes(attributeList, tableName);
  							Hashtable attributeIds = (Hashtable)multipleValuesSids.get(s);
  							for(int k=0;k<tableValues.size();k++)
  							{
  								Properties props = (Properties)tableValues.get(k);
  								ArrayList values = (ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
  								if(values == null)
  								{
  									values = new ArrayList();
  									attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
  								}
  								values.add( r.get((String)props.get("COLUMN_NAME")));
  							}
  						}//while
  					}
  					checkList.add(tableName);

  				}
  			}
  		}
  	}catch(Exception e){
  		LOGGER.log(Level.SEVERE,"Exception in getMultipleValues method :: "+e.getMessage(),e);
  	}
  }


  public static Row getGeneratedReportDetails(Long generationId, Long loginId){
  	Row desc = null;
  	try{
  		Column col = Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID");
  		Criteria criteria = new Criteria(col, generationId, 0);
  		DataObject dataObj = DBUtil.getPersistence().get("ADSMObjectGenerationDetails", criteria);
  		desc = dataObj.getRow("ADSMObjectGenerationDetails");
  	}catch(Exception e){
  		LOGGER.log(Level.SEVERE,"Exception in getGeneratedReportDetails method :: "+e.getMessage(),e);
  	}
  	return desc;
  }

  public static void getCustomizedMultipleValues(Hashtable multipleValuesSids){
  	Enumeration e = multipleValuesSids.keys();
  	while(e.hasMoreElements())
  	{
  		Object guid = e.nextElement();
  		Hashtable colVsValues = (Hashtable)multipleValuesSids.get(guid);
  		Enumeration e1 = colVsValues.keys();
  		while(e1.hasMoreElements())
  		{
  			Integer attributeId           = (Integer)e1.nextElement();
  			ArrayList values = (ArrayList)colVsValues.get(attributeId);
  			colVsValues.put(attributeId, values);
  		}
  	}
  }

  public static ArrayList getTableAttributes(ArrayList attributeList, String tableName)
  {
  	ArrayList tableValues = new ArrayList();
  	try
  	{
  		String baseTable = "ADSMAttributeDetails";    
  		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(baseTable));
  		sq.addSelectColumn(Column.getColumn(baseTable, "*"));
  		sq.setCriteria(new Criteria(Column.getColumn(baseTable, "TABLE_NAME"), tableName, 0));
  		DataObject obj = DBUtil.getPersistence().get(sq);
  		if(!obj.isEmpty())
  		{
  			Iterator it = obj.getRows(baseTable);
  			while(it.hasNext())
  			{
  				Row r = (Row)it.next();
  				Properties p = new Properties();
  				p.put("ATTRIB_ID", (Integer)r.get("ATTRIB_ID"));
  				p.put("COLUMN_NAME", (String)r.get("ATTRIB_COLUMN_NAME"));
  				tableValues.add(p);
  			}
  		}
  	}catch(Exception e){
  		LOGGER.log(Level.SEVERE,"Exception in getTableAttributes method :: "+e.getMessage(),e);
  	}
  	return tableValues;
  }

  public static String sendReportMail(HttpServletRequest request , HttpServletResponse response)throws Exception{
  		
  		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
  		String status = "adssp.common.text.mail_sent_success";
  		JSONObject requestObject=new JSONObject();
  		CommonUtil.parseRequest(request,requestObject);
  		String dir=requestObject.optString("STORAGE_PATH", null);
  		dir=FileUtil.unmaskInstallationDir(dir);
  		String[] params =     {"MAIL_IDS","AD_SUB","AD_MSG","PRIORITY"};
  		String[] keys =       {"EMAIL_ID","MAIL_SUBJECT","MAIL_CONTENT","ADMIN_MAIL_PRIORITY"};
  		JSONObject mailProps = new JSONObject();
  		for(int i=0;i<params.length;i++){
  			mailProps.put(keys[i],requestObject.optString(params[i],null));
  		}
  		String fileFormat=requestObject.optString("FILE_FORMAT",null);
  		requestObject.put("REPORT_TYPE", fileFormat);
  		String reportIdStr = requestObject.optString("REPORT_ID",null);
  		Integer reportId = Integer.parseInt(reportIdStr);
  		String isZip = requestObject.optString("IS_ZIP",null);
  		mailProps.put("ATTACHMENT_TYPE","FILE");
  		String fileName="ADSSPReports";
  		DataObject obj = getReportDetails(reportId);
  		Row r = obj.getFirstRow("ADSMReports");
  		if(reportId >= 10 && (reportId<=300 || reportId>=310 || reportId==306)){  
  				if(reportId==306) {
  					String[] domains=(String[])request.getParameterValues("domains");
  					if(domains!= null && domains.length>0){
  			    	JSONObject domainOUList=(JSONObject)requestObject.get("domainOUList");
  			    	request.setAttribute("ouList", (JSONArray)domainOUList.get(domains[0]));
  					}
  				 } 	
  				String domainName=requestObject.optString("DOMAIN_NAME",null);
					fileName=getSSPReportName(reportIdStr) +(domainName!=null && !"111".equals(reportIdStr)?"_"+domainName:"");
					if(fileName.contains("/")){
					  fileName = fileName.replace("/", "_");	
					}
					request.setAttribute("reportFileName",fileName);
					dir=SchedulerHandler.makeDirectory(fileName, dir);
					request.setAttribute("STORAGE_PATH", dir);
					mailProps.put("STORAGE_PATH",dir);
					ReportExporter.getInstance().generateReport(request, response, reportIdStr, fileFormat, requestObject);
					String reportName=(String)r.get("REPORT_NAME");
					mailProps.put("SCHEDULE_NAME",rb.getString(reportName));
				
			}
			else
			{ 
					JSONObject exportSettings=new JSONObject();				
				  HttpSession session=request.getSession();
				  Long loginId =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
				  AbstractListener listener = (AbstractListener)session.getAttribute("REPORT_LISTENER");	
				  Long generationId = listener.getGenerationId();			
				  Map inputParams = getReportParams(generationId);
					
					getGeneratedReportDetails(generationId, loginId);
					if(reportId!=null)
					{
						exportSettings = ReportExportUtil.getExportSettings(fileFormat, reportId);
						inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
						inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
						inputParams.put("reportType", fileFormat);
						String exsDescription = exportSettings.optString("EXS_DESCRIPTION",null);	
						inputParams.put("EXS_DESCRIPTION", exsDescription);		
						inputParams.put("date", ((SimpleDateFormat)TimeZoneUtil.getCustomDateFormat(requestObject).get("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
            
						if(rb.getString(exsDescription)!=null)
						{   
                if(reportId==2)
								{ 
									String STEPDays = "7"; 
									String  STEPDomain = "";
									if(inputParams.get("STEPDays") != null){
										STEPDays = (String)inputParams.get("STEPDays");
									}
									if(requestObject.has("DOMAIN_NAME") ) {
										STEPDomain = requestObject.optString("DOMAIN_NAME",null);
									}
									exsDescription = MessageFormat.format(rb.getString(exsDescription), new String[]{STEPDays,STEPDomain});
									if(exsDescription.indexOf("%days%") != -1){
										exsDescription = exsDescription.replace("%days%", STEPDays);
									}
									if(exsDescription.indexOf("%domainName%") != -1){
										exsDescription = exsDescription.replace("%domainName%", STEPDomain);
									}
									inputParams.put("EXS_DESCRIPTION", exsDescription);
								}
								else
								{
									inputParams.put("EXS_DESCRIPTION",rb.getString(exsDescription));
								}
						}
					}	
					ArrayList attributelist = null;
					attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
					for(int i=0; i<attributelist.size(); i++){
					  if(((String)((Properties)attributelist.get(i)).get("ATTRIB_COLUMN_NAME")).equals("LOGON_HOURS")){
					  	attributelist.remove(i);
					  }
					}
					if(fileFormat==null){
						fileFormat="";
					}		
					String reportFileName=(String)r.get("REPORT_FILE_NAME");
					String reportName=(String)r.get("REPORT_NAME");
					String basepath = request.getSession().getServletContext().getRealPath("/");
					reportFileName=basepath+"resources"+File.separator+"jasperreports"+ File.separator+"jrxml"+File.separator+reportFileName;
					request.setAttribute("reportFileName",fileName);	
					
					dir=SchedulerHandler.makeDirectory(fileName, dir);
					request.setAttribute("STORAGE_PATH", dir);
					
					listener.exportReport(reportFileName, fileFormat, attributelist, inputParams, request, response, "true");
					mailProps.put("SCHEDULE_NAME",rb.getString(reportName));
			} 
  		mailProps.put("DIRECTORY_PATH",dir);
  		String attachmentType = isZip.equalsIgnoreCase("true") ? "ZIP" : "FILE";
  		ReportExporter.checkAndProtectReportAttachment(mailProps, dir, attachmentType, fileFormat);
  		mailProps.put("actionName", "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_sendmail").put("scheduleName", (Object)mailProps.get("SCHEDULE_NAME")).put("DOMAIN_NAME", "ADSelfService Plus Authentication");
  		mailToAdmin(mailProps, true);
  		LOGGER.log(Level.INFO,"mailProps in MailReportAction" + mailProps );
  		if(!mailProps.optString("MAIL_STATUS").equalsIgnoreCase("adssp.common.text.mail_sent_success")){
  			throw new Exception(mailProps.optString("MAIL_STATUS"));
  		}
  		return status;
  }
  
  public static void exportReport(HttpServletRequest request, HttpServletResponse response){
  	try{
			JSONObject requestObject=new JSONObject();
			CommonUtil.parseRequest(request,requestObject);
  		Integer reportId=Integer.parseInt(requestObject.optString("REPORT_ID",null));
  		String reportIdStr=requestObject.optString("REPORT_ID",null);
  		String reportType=requestObject.optString("REPORT_TYPE",null);
  		requestObject.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
  		if(reportId==1 || reportId==2 || reportId==3){
  			HttpSession session=request.getSession();
  			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
  			Long loginId =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
  			AbstractListener listener = (AbstractListener)session.getAttribute("REPORT_LISTENER");
  			Long generationId = listener.getGenerationId();
  			Row row = getGeneratedReportDetails(generationId, loginId);
  			Long time = (Long)row.get("CREATION_TIME");
  			Map inputParams = getReportParams(generationId);
  			inputParams.put("date", ((SimpleDateFormat)TimeZoneUtil.getCustomDateFormat(requestObject).get("simpleDateFormat")).format(new Date(time)));
  			if(reportId!=null)
  			{
  				JSONObject exportSettings = ReportExportUtil.getExportSettings(reportType, reportId);
  				inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
  				inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
  				inputParams.put("reportType", reportType);
  				String exsDescription = exportSettings.optString("EXS_DESCRIPTION",null);
  				inputParams.put("EXS_DESCRIPTION", exsDescription);
  				if(rb.getString(exsDescription)!=null)
  				{
  					if(reportId==2) {
  						String STEPDays = "7"; 
  						String  STEPDomain = "";
  						if(inputParams.get("STEPDays") != null){
  							STEPDays = (String)inputParams.get("STEPDays");	
  						}
  						if(requestObject.optString("DOMAIN_NAME",null) != null) {
  							STEPDomain = requestObject.optString("DOMAIN_NAME",null);								
  						}
  						exsDescription = MessageFormat.format(rb.getString(exsDescription), new String[]{STEPDays,STEPDomain});
  						if(exsDescription.indexOf("%days%") != -1){
  							exsDescription = exsDescription.replace("%days%", STEPDays);
  						}
  						if(exsDescription.indexOf("%domainName%") != -1){
								exsDescription = exsDescription.replace("%domainName%", STEPDomain);
  						}
							inputParams.put("EXS_DESCRIPTION", exsDescription);	
  					}
  					else	
  					{
  					inputParams.put("EXS_DESCRIPTION",rb.getString(exsDescription));
  					}
  				}
  			}
  			ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
  			for(int i=0; i<attributelist.size(); i++){
				  if(((String)(String)((Properties)(Properties)attributelist.get(i)).get("ATTRIB_COLUMN_NAME")).equals("LOGON_HOURS")){
				    	attributelist.remove(i);
				  }
				}
  			if(reportType==null){
  				reportType="";
  			}
  			DataObject obj = getReportDetails(reportId);
  			Row r = obj.getFirstRow("ADSMReports");
  			String reportFileName=(String)r.get("REPORT_FILE_NAME");
  			String basepath = request.getSession().getServletContext().getRealPath("/");
  			reportFileName=basepath+"resources"+File.separator+"jasperreports"+ File.separator+"jrxml"+File.separator+reportFileName;
  			listener.exportReport(reportFileName, reportType, attributelist, inputParams, request, response, "true");
  		}
  		else{
  			ReportExporter.getInstance().generateReport(request, response, reportIdStr, reportType, requestObject);
  		}
  }
  catch(Exception e){
    LOGGER.log(Level.SEVERE, "Exception in exportReport method :: "+ e.getMessage(), e);
	}
}

}
