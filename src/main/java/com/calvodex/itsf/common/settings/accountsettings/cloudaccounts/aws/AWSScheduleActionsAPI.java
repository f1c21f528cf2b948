/*
 * Handles edit, delete, disable and enable actions on AWS data source schedules through one
 * template. Each public method creates an anonymous RequestPreExecutor whose constructor copies
 * the shared request parameters into fields. Its getResult then runs the demo and read-only
 * checks, calls the AWS device handler's preUpdateAction for the log type, and only then runs the
 * subclass's execute, which calls AWSDataSourceHandler. Every outcome caught there is turned into
 * a status on a single response written at the end.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSDataSourceHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Api for handling schedule related actions
 */
public class AWSScheduleActionsAPI
{
	private static final Logger LOGGER = Logger.getLogger(AWSScheduleActionsAPI.class.getName());
	private static volatile AWSScheduleActionsAPI instance=null;
	private AWSScheduleActionsAPI ()
	{
		super();
	}
	public static AWSScheduleActionsAPI getInstance()
	{
		if (instance == null)
		{
			synchronized ( AWSScheduleActionsAPI.class )
			{
				if (instance == null)
				{
					instance = new AWSScheduleActionsAPI();
				}
			}
		}
		return instance;
	}
	/**
	 * Class for handling pre execution activities
	 *
	 */
	abstract static class RequestPreExecutor
	{
		/**
		 * Fields are filled once in the constructor so each execute override reads them directly;
		 * unset request parameters stay null.
		 */
		ClientRequestHandler requestHandler;
		String logType;
		String hostId;
		String collectionConfigId;
		String source;
		String region;
		String logMode;
		String mtCall;
		public RequestPreExecutor(HttpServletRequest req,HttpServletResponse resp)
		{
			requestHandler=new ClientRequestHandler(req, resp);
			logType=req.getParameter("logtype");
			hostId=req.getParameter("hostId");
			collectionConfigId=req.getParameter("collectionConfigId");
			source=req.getParameter("source");
			region=req.getParameter("region");
			logMode=req.getParameter("logMode");
			// Read from the parameter "mTCall"; the value is used only in the error log in
			// getResult.
			mtCall=req.getParameter("mTCall");
		}
		/**
		 * Called only after every check in getResult has passed, so an override can assume the
		 * user may modify data.
		 */
		abstract void execute() throws Exception;

		public void getResult() throws IOException
		{
			ResponseBuilder responseBuilder = new ResponseBuilder();
			try
			{
				// Demo mode is checked before read-only access; either throw skips preUpdateAction
				// and execute and lands in the BaseStatusCode catch below.
				if(CommonUtil.isDemo())
				{
					throw BaseStatusCode.getBaseStatusCode(1030014);
				}
				if(ObjectFactory.getInstance().getUserAdapter().isReadOnlyUser())
				{
					throw BaseStatusCode.getBaseStatusCode(1030015); 
				}
				// preUpdateAction gets only the log type; because it runs before execute, a throw
				// here leaves the data source untouched.
				JSONObject customInfo=new JSONObject();
				customInfo.put("logtype", logType);
				DeviceCategory.AWS.getDeviceConfigHandler().preUpdateAction(customInfo);
				execute();
			}
			catch(BaseStatusCode bsc)
			{
				// For these three codes only the display text is set as a custom message; every
				// other BaseStatusCode becomes the response status as is.
				if(bsc.getOrgStatusCode()==1030047L || bsc.getOrgStatusCode()==1030041L || bsc.getOrgStatusCode()==1030042L)
				{
					responseBuilder.safeSetCustomStatusMsg(bsc.getDisplayText());
				}
				else
				{
					responseBuilder.setStatus(bsc);
				}
			}
			catch(Exception e)
			{
				// The client sees only the generic code 65535, while the log keeps the call name
				// and the exception.
				LOGGER.log(Level.SEVERE,"Exception occurred during operation : {0} - {1}",new Object[]{mtCall,e});
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			}
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
	}
	/**
	 * Service method for editing schedule
	 */
	public String editSchedule(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		new RequestPreExecutor(req, resp){
			@Override
			void execute() throws Exception {
				// Read here rather than in the constructor because only the edit action needs it.
				String scheduleDetails=req.getParameter("schedule_details");
				AWSDataSourceHandler.editDataSource(scheduleDetails,logType,hostId,collectionConfigId,source,region);
			}
		}.getResult();
		return null;
	}
	/**
	 * Service method for deleting schedule
	 */
	public String deleteSchedule(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		new RequestPreExecutor(req, resp){
			@Override
			void execute() throws Exception {
				// Unlike edit, delete also passes logMode.
				AWSDataSourceHandler.deleteDataSource(logType,hostId,collectionConfigId,source,region,logMode);
			}
		}.getResult();
		return null;
	}
	/**
	 * Service method for disabling schedule
	 */
	public String disableSchedule(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		new RequestPreExecutor(req, resp){
			@Override
			void execute() throws Exception {
				// Differs from enableSchedule only in the last three arguments: true, true, false
				// here against null, null, true there.
				AWSDataSourceHandler.enableOrDisableDataSource(logType,hostId,collectionConfigId,source,region,logMode,true, true, false);
			}
		}.getResult();
		return null;
	}
	/**
	 * Service method for enabling schedule
	 */
	public String enableSchedule(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		new RequestPreExecutor(req, resp){
			@Override
			void execute() throws Exception {
				AWSDataSourceHandler.enableOrDisableDataSource(logType,hostId,collectionConfigId,source,region,logMode,null, null, true);
			}
		}.getResult();
		return null;
	}
}
