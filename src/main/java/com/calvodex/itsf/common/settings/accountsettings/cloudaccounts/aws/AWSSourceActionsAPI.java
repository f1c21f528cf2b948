/*
 * Sets up AWS log sources: auto-configuring a CloudTrail trail, and adding CloudTrail, S3 bucket
 * and load balancer sources. The three add methods share one path: copy request parameters into a
 * JSON object, wrap it in a LogStoreInfo with a log format, and pass it to the LogStore that
 * LogStoreHandler picks for DeviceCategory.AWS and that format. Each endpoint calls validate
 * first, sets a thrown BaseStatusCode as the response status, maps any other exception to code
 * 65535 with a log entry, writes one response and returns null. The class is a lazily created
 * singleton using the same double-checked locking as the other API classes.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSDataSourceHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.cloudsources.aws.AutoConfigure;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStore;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Class for handling actions related to aws source
 */
public class AWSSourceActionsAPI
{
	private static final Logger LOGGER = Logger.getLogger(AWSSourceActionsAPI.class.getName());
	private static volatile AWSSourceActionsAPI instance=null;
	private AWSSourceActionsAPI ()
	{
		super();
	}
	public static AWSSourceActionsAPI getInstance()
	{
		if (instance == null)
		{
			synchronized ( AWSSourceActionsAPI.class )
			{
				if (instance == null)
				{
					instance = new AWSSourceActionsAPI();
				}
			}
		}
		return instance;
	}
	/**
	 * Service method for autoconfiguring aws cloud trail source
	 */
	public String autoConfigureAWSCloudTrail(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		// Created before the try so a response can still be written when validate or a later step
		// throws.
		ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
		ResponseBuilder responseBuilder= new ResponseBuilder();
		try
		{
			// Runs before any credential is decrypted or AutoConfigure is built, so a demo or
			// read-only rejection does no work.
			validate();
			String trailARN = req.getParameter("trailARN");
			String region = req.getParameter("region");
			String hostId = req.getParameter("hostId");
			// The two keys are read through decryptRequestParameter, unlike every other parameter
			// here, which is read as plain text.
			String accessKey = requestHandler.decryptRequestParameter("accesskey");
			String secretKey = requestHandler.decryptRequestParameter("secretkey");
			String accountId = req.getParameter("accountID");
			String logMode = req.getParameter("logMode");
			AutoConfigure autoConfigure = new AutoConfigure(region, accessKey, secretKey, hostId, trailARN, accountId, logMode);
			JSONObject autoConfigureResult = autoConfigure.init();
			// getBoolean throws a JSONException when "status" is absent or not a boolean; that
			// exception falls to the generic catch and gives code 65535.
			if(autoConfigureResult.getBoolean("status"))
			{
				// optString with a null default adds a null value when a key is missing; the
				// result keys are renamed, for example queueURL goes out as "url" and bucketName
				// as "bucketname".
				responseBuilder.addKeyPair("trailARN",autoConfigureResult.optString("trailARN", null));
				responseBuilder.addKeyPair("url",autoConfigureResult.optString("queueURL", null));
				responseBuilder.addKeyPair("bucketname",autoConfigureResult.optString("bucketName", null));
				// Echoes the request's region parameter, not a value from the auto-configure
				// result.
				responseBuilder.addKeyPair("s3region", req.getParameter("region"));
			}
			else
			{
				// On a false status the error text from the result goes out under code 1; a
				// missing "ErrorMessage" makes getString throw into the generic catch.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1,autoConfigureResult.getString("ErrorMessage")));
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
		}
		catch(Exception e)
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			LOGGER.log(Level.SEVERE,"Exception occurred while performing the operation",e);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	/**
	 * Service method for adding aws cloud trail source as datasource
	 */
	public String addAWSCloudTrail(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
		ResponseBuilder responseBuilder= new ResponseBuilder();
		try
		{
			validate();
			JSONObject request = new JSONObject();
			request.put("hostId", req.getParameter("hostId"));
			// The queue URL is resolved from the "sqs" parameter and the cloud account id looked
			// up from hostId, with two null arguments; the resolved value is stored under both
			// "url" and "source".
			String url = AWSDataSourceHandler.getQueueUrl(req.getParameter("sqs"), CommonFunctions.getCloudAccountId(req.getParameter("hostId")), null, null, req.getParameter("trailARN"), req.getParameter("s3region"));
			request.put("url",url);
			request.put("trailARN",req.getParameter("trailARN"));
			request.put("source",url);
			request.put("s3region",req.getParameter("s3region"));
			request.put("logMode",req.getParameter("logMode"));
			// The parameter "bucketname" is stored under the key "bucketName" here, while addAWSS3
			// keeps the lowercase key "bucketname".
			request.put("bucketName",req.getParameter("bucketname"));
			request.put("subscriptionARN",req.getParameter("subscriptionARN"));
			LogStoreInfo logStoreInfo = new LogStoreInfo();
			logStoreInfo.setRequestInfo(request);
			logStoreInfo.setLogFormat(LogFormats.AWS_CLOUD_TRAIL);
			// The store is chosen by the device category and the format set just above, so the
			// format must be set before this lookup.
			LogStore logStore= LogStoreHandler.getLogStore(DeviceCategory.AWS, logStoreInfo.getLogFormat());
			logStore.configure(logStoreInfo);
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
		}
		catch(Exception e)
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			LOGGER.log(Level.SEVERE,"Exception occurred while performing the operation",e);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	/**
	 * Service method for adding aws s3 bucket as datasource
	 */
	public String addAWSS3(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
		ResponseBuilder responseBuilder= new ResponseBuilder();
		try
		{
			validate();
			JSONObject request = new JSONObject();
			// The S3 request carries only the host id and bucket name, with the format fixed to
			// AWS_S3.
			request.put("hostId", req.getParameter("hostId"));
			request.put("bucketname",req.getParameter("bucketname"));
			LogStoreInfo logStoreInfo = new LogStoreInfo();
			logStoreInfo.setRequestInfo(request);
			logStoreInfo.setLogFormat(LogFormats.AWS_S3);
			LogStore logStore= LogStoreHandler.getLogStore(DeviceCategory.AWS, logStoreInfo.getLogFormat());
			logStore.configure(logStoreInfo);
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
		}
		catch(Exception e)
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			LOGGER.log(Level.SEVERE,"Exception occurred while performing the operation",e);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	/**
	 * Service method for adding aws elastic load balancer as datasource
	 */
	public String addAWSElb(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
		ResponseBuilder responseBuilder= new ResponseBuilder();
		try
		{
			validate();
			JSONObject request = new JSONObject();
			request.put("hostId", req.getParameter("hostId"));
			request.put("lbname",req.getParameter("lbname"));
			request.put("region",req.getParameter("region"));
			// The one lbtype value is both stored in the request and mapped by
			// LogFormats.getFormat to the log format, so it also decides which LogStore configures
			// the source.
			String elbType=req.getParameter("lbtype");
			request.put("lbtype",elbType);
			LogStoreInfo logStoreInfo = new LogStoreInfo();
			logStoreInfo.setRequestInfo(request);
			logStoreInfo.setLogFormat(LogFormats.getFormat(elbType));
			LogStore logStore= LogStoreHandler.getLogStore(DeviceCategory.AWS, logStoreInfo.getLogFormat());
			logStore.configure(logStoreInfo);
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
		}
		catch(Exception e)
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			LOGGER.log(Level.SEVERE,"Exception occurred while performing the operation",e);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	/**
	 * Common validation method for checking if the operation can continue
	 */
	private void validate() throws Exception
	{
		// Same checks, in the same order, as RequestPreExecutor.getResult in the schedule API:
		// demo mode first, then read-only access; the thrown BaseStatusCode reaches each caller's
		// BaseStatusCode catch and is written as the response status.
		if(CommonUtil.isDemo())
		{
			throw BaseStatusCode.getBaseStatusCode(1030014);
		}
		if(ObjectFactory.getInstance().getUserAdapter().isReadOnlyUser())
		{
			throw BaseStatusCode.getBaseStatusCode(1030015); 
		}
	}
}
