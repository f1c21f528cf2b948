/*
 * Serves requests about report exports: listing a user's export progress as JSON, clearing history
 * entries, flagging a running export to stop, and streaming finished export files inline or as
 * attachments. Each public action first calls shouldRequestRemoteMachines; on an admin server it
 * rebuilds a query string and forwards the call to a managed server over HTTP, copying the reply
 * back, and otherwise it runs the matching local method against the shared ExportHistory
 * singleton. Local actions that touch a single export compare the session user with the export's
 * owner unless the user is an administrator. Entry through unspecified picks the public method
 * named by the "method" request parameter through reflection.
 */
package com.adventnet.sa.webclient;

import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.webclient.util.ReportUtils;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ela.server.adsreports.export.handler.ELAReportExportUtil;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.ManagedServerProperties;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportExportListener 
{
	private static final Logger LOGGER = Logger.getLogger(ReportExportListener.class.getName());
	
	/**
	 * Marked volatile so the double-checked locking in getInstance cannot hand another thread a
	 * reference to a partly constructed object.
	 */
	private static volatile ReportExportListener instance = null;

	private ReportExportListener()
	{	
	}
	
	/**
	 * The unlocked check avoids taking the class lock once the instance exists, and the second
	 * check inside the lock stops two threads that both saw null from each creating an instance.
	 */
	public static ReportExportListener getInstance()
	{
		if(instance==null)
		{	
			synchronized (ReportExportListener.class)
			{
				if(instance==null)
				{
					instance = new ReportExportListener();
				}
			}
		}	
		return instance;
	}

	/**
	 * getMethod finds only public methods with exactly the (HttpServletRequest,
	 * HttpServletResponse) signature. A missing "method" parameter (getMethod throws
	 * NullPointerException on a null name), an unknown name, or an exception thrown by the target
	 * (wrapped as InvocationTargetException) is only logged, and nothing is written to the
	 * response.
	 */
	public void unspecified(HttpServletRequest request,HttpServletResponse response) throws JSONException, ServletException

	{	
		try
		{
			String methodToCall= request.getParameter("method");
			Method method = this.getClass().getMethod(methodToCall,HttpServletRequest.class,HttpServletResponse.class);
			method.invoke(this,request,response);				
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Exception while invoking method ",ex);
		}
	}
	public void updateStatus(HttpServletRequest request,HttpServletResponse response) throws JSONException, ServletException
	{	
		if(shouldRequestRemoteMachines(request)){
			// The limit is copied as it stands, so a missing parameter is sent as "limit=null",
			// which the receiving side's checkForNullstatus treats as absent.
			requestRemoteMachines(request,response,"method=updateStatus&limit="+request.getParameter("limit"),null);
		}else{
			updateStatusLocal(request,response);
		}
	}
	public void updateStatusLocal(HttpServletRequest request,HttpServletResponse response) throws JSONException, ServletException
	{	
		final ClientRequestHandler requestH = new ClientRequestHandler(request,response);
		// Default page size, kept when the limit is missing, the literal text "null", or not a
		// number.
		long listLimit = 10;
		
		try
		{
			final ExportHistory instance = ExportHistory.getInstance();
			
			final String exportLimit = request.getParameter("limit");
			if(checkForNullstatus(exportLimit)){
				try{
					listLimit = Long.parseLong( exportLimit );
				}catch(Exception ex){
				}
			}
			
			// The emptiness test takes no user ID, while getExportsData filters by user and limit,
			// so a user with no entries of their own can still get an empty JSON array instead of
			// no_data_found.
			if(!instance.isEmpty())
			{
				JSONArray json = new JSONArray();
				Map<Long, ExportStatusUpdater> reportsData = instance.getExportsData(requestH.getUserID(),listLimit);
				reportsData.forEach((key, value) ->
				{					
					collectReportDetails(value, json);	
				});
				setResponseText(response,"json/application",json);
			}
			else{
				setResponseText(response,"text/plain","no_data_found");
			}
		}catch(Exception exp)
		{
			// Failures are only printed, so the client may receive an empty response.
			exp.printStackTrace();
		}
	}
	public void clear(HttpServletRequest request,HttpServletResponse response)
	{	
		try{
			if(shouldRequestRemoteMachines(request)){
				String cnd=request.getParameter("reportid");
				// When forwarding, reportid is checked before clearall; clearAction checks them in
				// the opposite order.
				if(checkForNullstatus(cnd)){
					cnd = "reportid="+cnd;
				}else if(checkForNullstatus(request.getParameter("clearall"))){
					cnd ="clearall="+request.getParameter("clearall"); 
				}
				requestRemoteMachines(request,response,"method=clear&"+cnd,null);
			}else{
				clearAction(request,response);
			}
			
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	public void clearAction(HttpServletRequest request,HttpServletResponse response) throws ServletException
	{
		final ClientRequestHandler requestH = new ClientRequestHandler(request,response);
		final ResourceBundle rb = ProductBundle.getInstance().getBundle();
		String selection=request.getParameter("clearall");
		
		ExportHistory instance = ExportHistory.getInstance();
		// Locally, clearall wins: if it is present, every entry for the user is removed and any
		// reportid is ignored.
		if(checkForNullstatus(selection)){
			instance.removeAll(requestH.getUserID());
		}else{
			selection=request.getParameter("reportid");
			if(checkForNullstatus(selection)){
				// reportid may hold several IDs joined by colons; for "12:15:x", entries 12 and 15
				// are removed, and "x" fails Long.valueOf and is skipped silently.
				for (String id : selection.split(":")){ 
					try
					{
						instance.remove(Long.valueOf(id),requestH.getUserID());
					}catch(Exception ex){						
					}
				 }			
			}
		}		
		// The success text is sent whatever was removed, including when no selection parameter was
		// given or no ID matched.
		setResponseText(response,"text/plain",rb.getString("eventlog.report.export.status.remove.entries.success"));
	}
	public void stop(HttpServletRequest request,HttpServletResponse response)
	{
		try{
			if(shouldRequestRemoteMachines(request)){				
				String reportid=request.getParameter("reportid");	
				// Without a reportid only "method=stop&" is forwarded, leaving the remote
				// stopLocal with nothing to do.
				if(checkForNullstatus(reportid)){
					reportid = "reportid="+reportid;
				}else{
					reportid = "";
				}
				requestRemoteMachines(request,response,"method=stop&"+reportid,null);
			}else{
				stopLocal(request,response);
			}
			
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	/**
	 * On success this only sets the force-stop flag on the tracked status object and writes no
	 * response body; a missing reportid also writes nothing. A non-numeric reportid makes
	 * Long.valueOf throw, which reaches the catch in stop.
	 */
	public void stopLocal(HttpServletRequest request,HttpServletResponse response) throws ServletException
	{
		final ClientRequestHandler requestH = new ClientRequestHandler(request,response);
		final String selection=request.getParameter("reportid");
			
		if(checkForNullstatus(selection)){
			final Long reportId = Long.valueOf(selection);								
			final ExportStatusUpdater details = ExportHistory.getInstance().get(reportId);
			
			if(details == null){
				setResponseText(response,"text/plain","no_data_found");	
			}else if(!requestH.isAdministrator() && !requestH.getUserID().equals(details.getUserId())){
				// A non-administrator asking about another user's export receives the display text
				// of status code 7426, and the flag is left untouched.
				setResponseText(response,"text/plain",BaseStatusCode.getBaseStatusCode(7426).getDisplayText());
			}else{
				details.setForceStop( true );
			}			
		}
	}
	
	public void downLoadFile(HttpServletRequest request,HttpServletResponse response) 
	{
		try{
			// Log360 requests are forwarded even when this is not an admin server; both optional
			// IDs carry their own leading "&" so either or both can be appended after the method
			// name.
			if(shouldRequestRemoteMachines(request) || ReportUtils.isLog360Request(request)){				
				String reportid = request.getParameter("reportid");	
				if(checkForNullstatus(reportid)){
					reportid = "&reportid="+reportid;
				}else{
					reportid = "";
				}
				String scheduledHistoryID = request.getParameter("scheduledHistoryID");
				if(checkForNullstatus(scheduledHistoryID)){
					scheduledHistoryID = "&scheduledHistoryID="+scheduledHistoryID;
				}else{
					scheduledHistoryID = "";
				}
				// Passing "attachment" as the type makes requestRemoteMachines treat the reply as
				// a file when it carries a REPORT_FILEPATH header.
				requestRemoteMachines(request,response,"method=downLoadFile"+reportid+scheduledHistoryID,"attachment");
			}else{
				downLoadFileLocal(request,response);
			}
			
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	public void loadFile(HttpServletRequest request,HttpServletResponse response) 
	{
		try{
			if(shouldRequestRemoteMachines(request)){
				String reportid=request.getParameter("reportid");	
				if(checkForNullstatus(reportid)){
					reportid = "reportid="+reportid;
				}else{
					reportid = "";
				}
				// Only reportid is forwarded here, so inline viewing of scheduled-history files
				// goes through the local path.
				requestRemoteMachines(request,response,"method=loadFile&"+reportid,"inline");
			}else{
				loadFileLocal(request,response);
			}
			
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	/**
	 * Differs from loadFileLocal only in the Content-Disposition type; when the lookup returns
	 * null it has already written the error text.
	 */
	public void downLoadFileLocal(HttpServletRequest request,HttpServletResponse response) throws  ServletException
	{   
		ClientRequestHandler requestH = new ClientRequestHandler(request,response);
		File file = getOutputFilefromreportID(request, response, requestH.getUserID(),requestH.isAdministrator());
		if(file!=null)
		{
			handleServletResponse(file,"attachment", request, response);
		}
	
	}
	
	public void loadFileLocal(HttpServletRequest request,HttpServletResponse response) throws FileNotFoundException, ServletException
	{
		ClientRequestHandler requestH = new ClientRequestHandler(request,response);
		File file = getOutputFilefromreportID(request, response, requestH.getUserID(), requestH.isAdministrator());
		if(file!=null)
		{
			handleServletResponse(file,"inline",request, response);
		}
	}

	
	/**
	 * Headers and content length must be set before fillServletresponse starts writing, because
	 * the response may be committed once body bytes flow.
	 */
	private void handleServletResponse(File file,String type, HttpServletRequest request,HttpServletResponse response)
	{
		setResponseHeaders(file,request,response,type);
		response.setContentLength((int)file.length());
		try
		{
			fillServletresponse(file,response);
		}catch(IOException exp)
		{
			exp.printStackTrace();
		}
	}	

	/**
	 * Resolves the file either from the in-memory ExportHistory (reportid) or from the
	 * schedule-history table (scheduledHistoryID), with reportid taking precedence. On any refusal
	 * or missing file it writes a plain-text reason itself and returns null, so callers only
	 * stream when a File comes back. A technician audit entry is committed only when the file
	 * exists, just before returning it.
	 */
	private File getOutputFilefromreportID(HttpServletRequest request,HttpServletResponse response, Long usrId, boolean isAdmin)
	{   
		final String selection=request.getParameter("reportid");
		if(checkForNullstatus(selection)){
			// This parse is outside any try here, so a non-numeric reportid propagates to the
			// caller's catch.
			final Long reportId = Long.valueOf(selection);
			final ExportStatusUpdater reportStatusUpdater = ExportHistory.getInstance().get(reportId);
			
			if(reportStatusUpdater == null){
				setResponseText(response,"text/plain","no_data_found");
			}
			else if(!isAdmin && !usrId.equals(reportStatusUpdater.getUserId()))
			{
				setResponseText(response,"text/plain",BaseStatusCode.getBaseStatusCode(7426).getDisplayText());
			}
			else
			{
				// This branch builds the File directly from the stored path, while the schedule
				// branch goes through SecurityFileUtil.
				final File file = new File(reportStatusUpdater.getFilePath());
				
				if(file.exists()){
					new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.EXPORT, ELATechnicianAuditEntry.AuditActions.DOWNLOAD, "AUDIT_DOWNLOAD_EXPORT",
							reportStatusUpdater.getFilePath(), "ads.technician_audit.success.message").commitEntry();
					return file;
				}else{					
					setResponseText(response,"text/plain","file Not found");
					LOGGER.info("File Not found : "+ reportStatusUpdater.getFilePath());
				}
			}			
		}
		else
		{			
			final String historyID = request.getParameter("scheduledHistoryID");
			
			if(checkForNullstatus(historyID))
			{
				try {
					Table table  = new Table("ELATableExportScheduleHistory");
					SelectQueryImpl query = new SelectQueryImpl(table);
				    query.addSelectColumn(Column.getColumn( "ELATableExportScheduleHistory", "HISTORY_ID"));
				    query.addSelectColumn(Column.getColumn( "ELATableExportScheduleHistory", "DOWNLOAD_PATH"));
				    query.addSelectColumn(Column.getColumn( "ELATableExportScheduleHistory", "EXPORT_ID"));
				    // Joins each history row to its schedule on EXPORT_ID so the schedule's AUTHOR
				    // can serve as the owner for the permission check.
				    query.addJoin(new Join("ELATableExportScheduleHistory", "ELATableExportSchedules", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 2));
				    query.addSelectColumn(Column.getColumn( "ELATableExportSchedules", "AUTHOR"));
				    query.addSelectColumn(Column.getColumn( "ELATableExportSchedules", "EXPORT_ID"));
					// Selects the single history row whose HISTORY_ID equals the parsed
					// scheduledHistoryID; a non-numeric value throws and lands in the catch below.
					Criteria criteria = new Criteria(Column.getColumn("ELATableExportScheduleHistory","HISTORY_ID"),Long.valueOf(Long.parseLong(historyID)),0);
					query.setCriteria(criteria);
					final DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
					final Long reportUserID = (Long) dObj.getFirstValue("ELATableExportSchedules", "AUTHOR");					
					if(!isAdmin && !reportUserID.equals(usrId))
					{
						setResponseText(response,"text/plain",BaseStatusCode.getBaseStatusCode(7426).getDisplayText());
					}
					else
					{
						final String filePath = dObj.getFirstValue("ELATableExportScheduleHistory", "DOWNLOAD_PATH").toString();
						// Resolves the stored DOWNLOAD_PATH with the report export location passed
						// as the list of base directories.
						File file = SecurityFileUtil.getFile(filePath, new String[]{ELAReportExportUtil.getReportExportLocation()});
						if(file.exists())
						{
							new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.EXPORT, ELATechnicianAuditEntry.AuditActions.DOWNLOAD, "AUDIT_DOWNLOAD_EXPORT",
									filePath, "ads.technician_audit.success.message").commitEntry();
							return file;
						}else{					
							setResponseText(response,"text/plain","file Not found");
							LOGGER.info("File Not found : "+ filePath);
						}
					}
				} catch (Exception e) {
					// Exceptions here are only printed, so the method falls through to return null
					// with no response text.
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Copies the file to the servlet output in 4096-byte chunks and closes both streams in
	 * finally, so nothing else can be written to the response afterwards.
	 */
	private void fillServletresponse(File file,HttpServletResponse response) throws IOException
	{
		OutputStream outStream = null;
        FileInputStream inStream = null;
		try
		{
			outStream = response.getOutputStream();
            inStream = new FileInputStream(file);

            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inStream.read(buffer)) != -1)
            {
                outStream.write(buffer, 0, bytesRead);
            }
            
		}finally{
			
			closeOutputsTream(inStream, outStream);
		}
	}
	private void setResponseHeaders(File file,HttpServletRequest request,HttpServletResponse response,String type)
	{
		try
		{
			String fileName = ExportHandler.formReadableFileName(file.getName());
			// The file name is URL-encoded so that characters outside ASCII or header-breaking
			// characters survive in the header value.
			response.setHeader("Content-Disposition", type+";filename="+URLEncoder.encode(fileName, "UTF-8"));
			ServletContext context    =  request.getSession().getServletContext();
			String mimeType = context.getMimeType(file.getAbsolutePath());
			LOGGER.info("MIME type from ServletContext : "+ mimeType);
			// requestRemoteMachines on the admin server reads this header to rebuild its own
			// headers from the remote file, and only the name and path string are used there.
			response.setHeader("REPORT_FILEPATH", file.getAbsolutePath());
			// A null MIME type means the servlet context does not know the extension, so a generic
			// binary type is used.
			if(mimeType == null)
			{
				response.setContentType("application/octet-stream");
			}
			else
			{
				response.setContentType(mimeType);
			}
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	/**
	 * Closes the writer after one write, so this must be the last output of the request; the
	 * second close in finally has no effect on a PrintWriter already closed.
	 */
	private void setResponseText(HttpServletResponse response,String type,Object value)
	{
		response.setContentType(type); 
		PrintWriter PW = null;
		try{
			PW =(response.getWriter());
			PW.write(value.toString());
			PW.close();
		}catch(IOException exp)
		{
			exp.printStackTrace();
		}finally{
			if(PW!=null)
				PW.close();
		}
	}
	/**
	 * A JSONException while filling the object is swallowed, so a partly filled object is still
	 * appended; false is returned only for a null status.
	 */
	private boolean collectReportDetails(ExportStatusUpdater details,JSONArray json)
	{	
		
		if(details!=null)
		{	
			final JSONObject data = new JSONObject();
			
			try 
			{
				loadJsonObjectData(details,data);
				
			} catch (JSONException e1) 
			{
				
			}
			json.put(data);
			return true;			
		}
		return false;
	}
	/**
	 * "-" is shown to the client in place of a missing value.
	 */
	private Object skipNullvalue(Object object)
	{
		if(object!= null) return object;		
		return "-";
	}
	/**
	 * Returns true only when a value is present; the literal text "null" in any case also counts
	 * as absent, because forwarded query strings turn missing parameters into "null".
	 */
	private boolean checkForNullstatus(Object object)
	{
		if(object==null || object.toString().equalsIgnoreCase("null"))
		{
			return false;
		}
		return true;
	}
	/**
	 * Forwarding happens only when the session attribute ISADminServer equals "TRUE" ignoring case
	 * and the first centralizedArchive value is not "true"; a missing session attribute means
	 * local handling.
	 */
	private boolean shouldRequestRemoteMachines(HttpServletRequest request){
		final String isAdminserver=(String)request.getSession().getAttribute("ISADminServer");
		final Map s=request.getParameterMap();
		String centralizedArchive = "";
		
		if(s.containsKey("centralizedArchive")){
			centralizedArchive=((String[])s.get("centralizedArchive"))[0];
		}
		return "TRUE".equalsIgnoreCase(isAdminserver) && ! "true".equalsIgnoreCase(centralizedArchive);
	}
	
	/**
	 * A non-null type marks a file request: when the remote reply carries REPORT_FILEPATH, local
	 * disposition and MIME headers are built from that path and the bytes are copied as they are.
	 * Otherwise, for example when the remote side returned no_data_found, the body is copied as
	 * text. A null reply writes nothing.
	 */
	public void requestRemoteMachines(HttpServletRequest request,HttpServletResponse response,String parameters,String type) throws JSONException{		
		try{
			final HTTPResponse rsp = connectRemoteServer(request,parameters);			
			if(rsp != null ) {
				if(type != null && rsp.getHeader("REPORT_FILEPATH") != null ){
					File file = new File(rsp.getHeader("REPORT_FILEPATH"));
					setResponseHeaders(file, request, response, type);
					procesResponseBinaryContent(response,rsp);
				}else{
					procesResponseContent(response,rsp);
				}
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/**
	 * readLine drops line terminators, so a multi-line remote body arrives as one joined line; the
	 * writer is left open here.
	 */
	private void procesResponseContent(HttpServletResponse response,HTTPResponse rsp) throws UnsupportedEncodingException, IOException, ModuleException {
		BufferedReader br = null;		
		try {
			br =new BufferedReader(new InputStreamReader(rsp.getInputStream(),"UTF-8"));
			String line = null;
			PrintWriter writer = response.getWriter();
			while ((line=br.readLine())!=null)
			{
				writer.write(line);
			}
		} finally{
			if(br != null ) br.close();
		}
	}
	/**
	 * Copies the remote body in 4096-byte chunks and closes both the remote stream and the servlet
	 * output afterwards.
	 */
	private void procesResponseBinaryContent(HttpServletResponse response,HTTPResponse rsp) throws UnsupportedEncodingException, IOException, ModuleException {
		OutputStream outPut = null;
		InputStream input = null;
        try
        {
            input = rsp.getInputStream();
            int intNextByte = -1;
            byte[] buffer = new byte[4096];
            outPut = response.getOutputStream();
            while ((intNextByte = input.read(buffer)) != -1)
            {
                outPut.write(buffer,0,intNextByte);
            }
        } finally
        {
        	closeOutputsTream(input, outPut);
        }       
	}
	
	/**
	 * Each close has its own try, so a failure closing the output stream still lets the input
	 * stream be closed.
	 */
	private void closeOutputsTream(InputStream input, OutputStream outPut) {
		
		if ( outPut != null ){
			try
			{
				outPut.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}				
		}
		if ( input != null ){
			try
			{
				input.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the managed-server URL from a base plus this request's URI, removes the first
	 * "/RestAPI", and ensures the ".do" action name. For example, base + "/RestAPI/exportlistener"
	 * becomes base + "/exportlistener.do?method=stop&reportid=5". It returns null when no base URL
	 * is known or the Log360 lookup fails, and then nothing is forwarded.
	 */
	private HTTPResponse connectRemoteServer(HttpServletRequest request,String parameters) throws BaseStatusCode {
		final String localeSetInHeader = request.getHeader("Accept-Language");
		
		// Falls back to en-us when the browser sent no Accept-Language, so the remote side still
		// gets a locale header.
		String localeString= "en-us";
		if(localeSetInHeader != null)  localeString=localeSetInHeader;
		
		String basicUrl = (String) request.getSession().getAttribute("ManagedServerURL");

		if(ReportUtils.isLog360Request(request)){
			try{
				// For Log360 the base comes from the selected component's managed-server
				// properties, with this request's context path stripped, since getRequestURI below
				// adds it again.
				basicUrl = ManagedServerProperties.getManagedServerProperties(new Long(request.getParameter("log360SelectedProdComp"))).getBaseURL().replaceFirst(request.getContextPath(),"");
			}catch (Exception e) {
				LOGGER.severe("Exception occurred while processing export request from log360 to MS  : "+e.getMessage());
				return null;
			}
		}
		
		if(basicUrl == null) return null;		
		
		basicUrl = basicUrl+ request.getRequestURI();
		
		basicUrl = basicUrl .replaceFirst("/RestAPI","");
		if(!basicUrl.contains("/exportlistener.do")){
			basicUrl = basicUrl.replaceFirst("/exportlistener","/exportlistener.do");
		}
		basicUrl = basicUrl+"?"+parameters;
		
		final NVPair headerList = new NVPair("Accept-Language", localeString);
		NVPair headers[] = new NVPair[]{headerList};
		String cid;
		// The component ID parameter takes precedence over the session CID. A session without CID
		// throws NullPointerException, which requestRemoteMachines catches and prints.
		if (request.getParameter("log360SelectedProdComp") != null) {
			cid = request.getParameter("log360SelectedProdComp");
		} else {
			cid = request.getSession().getAttribute("CID").toString();
		}
		
		return DistributedSystemServletHandler.managedServerPostRequestWithCSRF(new Long(cid), basicUrl, headers, false);
		
	}

	/**
	 * Fills the progress record for one export. The derived fields are elapsed time, percentage
	 * and remaining estimate, and getExportStatus must not return null.
	 */
	private void loadJsonObjectData(ExportStatusUpdater details,JSONObject data)throws JSONException
	{
		final String filePath = details.getFilePath();

		data.put("REPORT_SERIALID", details.getExportId());
		
		// Long.valueOf never yields null, so skipNullvalue always passes this value through.
		data.put("REPORTID",skipNullvalue(Long.valueOf(details.getExportId())));
		
		data.put("REPORT_NAME",skipNullvalue(details.getExportName()));
		
		data.put("IS_COMPLETED", details.isCompleted());
		
		data.put("STARTED_TIME", details.getStartedTime());
		
		data.put("COMPLETED_TIME", details.getCreatedTime());
		
		data.put("TOTAL_ENTRIES", details.getTotalEntries());			
		
		data.put("COMPLETED_ENTRIES", details.getExportedEntries());
		
		// Despite the name, this is the elapsed milliseconds since the export started, or 0 when
		// the start time is 0.
		long avg_timeTaken = details.getStartedTime() != 0 ? (System.currentTimeMillis()-details.getStartedTime())  :0L;
	
		data.put("AVGTIME_TAKEN",avg_timeTaken);
		
		// Float division, then rounded and capped at 100. For 250 of 1000 entries: 0.25 × 100 =
		// 25. With a total of 0, 0/0 gives NaN, which rounds to 0, while a positive count gives
		// Infinity, which rounds to Integer.MAX_VALUE and is capped to 100.
		float temp = (float)details.getExportedEntries() / (float)details.getTotalEntries() *100 ;							
		int percentageValue = Math.round(temp);
		
		data.put("COMPLETED_INPER",percentageValue < 100 ? percentageValue : 100);  
		
		// Integer arithmetic that truncates. For example, 750 entries left with an elapsed value
		// of 4,000,000 gives 750 × 4,000,000 / 1,000,000,000 = 3.
		long TimeRemaining = (details.getTotalEntries() - details.getExportedEntries())* avg_timeTaken/1000000000;
		data.put("REMAINING_TIME",TimeRemaining);
		
		data.put("ISFORCESTOP",details.isForceStop());
		
		data.put("REPORT_STATUS",details.getExportStatus().getStatus());
		
		data.put("FILE_TYPE",skipNullvalue(details.getType()));
		
		// DOWNLOAD_PATH is added only once a file path exists, so clients should treat the key as
		// optional.
		if(filePath != null)
		{
			data.put("DOWNLOAD_PATH",details.getFilePath());
		}
	}

}
